/*
 * Records GPS fixes for a survey track in a SQLite database and links bin survey entries to points
 * along that track. Accepted fixes are buffered in memory, written in batches to points_temp, and
 * when the track stops they are thinned by PolylineSimplifier and copied into points. Bin dialogs
 * report back through onSave and onSaveWithTrack, which write items rows and create or retag map
 * points in TrackDatabase. A lazily created singleton holds the recording state, so calls are
 * expected in the order startTrack, addLocation and showTrackDialog, stopTrack, then setTrackId.
 * Export code reads tracks, points and items back as ExportWriter objects and XML tags.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.GpsTracker;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.VersionedDatabaseHelper;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.data.table.Record;
import sollerix.toponavigator.maps.data.table.Table;
import sollerix.toponavigator.maps.data.table.TableList;
import sollerix.toponavigator.maps.projection.PolylineSimplifier;
import sollerix.toponavigator.maps.storage.StorageFile;
import sollerix.toponavigator.maps.storage.TrackSource;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as the callback target for both bin dialogs and as a TrackSource for export, so
 * recording, editing and export all share the same instance state.
 */
public class HerrcoTrackDatabase extends VersionedDatabaseHelper implements
		BinListDialog.BinListListener, BinAddDialog.BinResultListener,
		TrackSource {

	/**
	 * Created by getInstance on first use; every static entry point below delegates to it.
	 */
	private static HerrcoTrackDatabase instance;
	/**
	 * Number of accepted fixes held in pendingLocations before recordLocation writes them out;
	 * public and mutable.
	 */
	public static int batchSize = 10;
	/**
	 * Last accepted fix, used for the one-metre distance filter and as a fallback for
	 * currentPoint; finishTrack clears it so the next track does not measure from it.
	 */
	private Location lastLocation;
	/**
	 * Built from the newest written fix by flushPendingLocations(true); onSave inserts it as the
	 * map point, so showRecordDialog must have set it beforehand.
	 */
	private Waypoint currentPoint;
	/**
	 * Null until initTrack runs, and recordLocation drops every fix while it is null.
	 */
	private ArrayList<Location> pendingLocations;
	/**
	 * Sum in metres of distanceTo between consecutive accepted fixes; finishTrack stores it as
	 * tracks.distance.
	 */
	private float trackDistance;
	/**
	 * Row id returned when the tracks row was inserted; zero means no open track, and
	 * updateTrackId resets it to zero.
	 */
	private long currentTrackId;
	/**
	 * track_id read from items by showPointEditDialog and written into the rebuilt items rows by
	 * onSaveWithTrack.
	 */
	private long editTrackId;
	/**
	 * Row id of the latest points_temp insert, returned by flushPendingLocations when a call
	 * inserts nothing.
	 */
	private long lastPointId;
	/**
	 * points_temp row id that onSave last attached bins to; compared with lastPointId so the same
	 * point is not offered twice.
	 */
	private long lastItemPointId;
	/**
	 * While true, deleteItemsForPoint returns without deleting, because deleteTrackRecords removes
	 * that track's items in bulk afterwards.
	 */
	private boolean deletingTrack;

	/**
	 * Tables in the order that onCreate runs their create statements and onUpgrade runs their
	 * records.
	 */
	private TableList schemaSteps;

	private HerrcoTrackDatabase(String fileName) {
		super(fileName, "herrco", null, 1);
		currentTrackId = 0;
		schemaSteps = new TableList();
		schemaSteps.add(new TrackTable());
		schemaSteps.add(new PointTable());
		schemaSteps.add(new TempPointTable());
		schemaSteps.add(new ItemsTableSchema());
	}

	// 18 when any bin is not organic, 19 otherwise
	private int pointTypeCode(ArrayList<HerrcoItem> itemList) {
		// Stops at the first bin that is not organic; an empty list falls through and yields 19.
		Iterator<HerrcoItem> it = itemList.iterator();
		while (it.hasNext()) {
			if (it.next().getBinType() != HerrcoItem.BinTypeEnum.Organic)
				return 18;
		}
		return 19;
	}

	/**
	 * Writes every buffered fix as a points_temp row for currentTrackId with has_bin 0, and
	 * returns the row id of the last insert. The buffer is swapped for an empty list first, so
	 * later fixes start a new batch. pdop is read from GpsTracker when the row is written, so all
	 * rows in a batch get the same value.
	 */
	private long flushPendingLocations(boolean keepLast) {
		long result = 0;
		ArrayList<Location> original = pendingLocations;
		pendingLocations = new ArrayList<Location>();
		SQLiteDatabase db = super.getWritableDatabase();
		Location pending = null;
		Iterator<Location> it = original.iterator();
		while (it.hasNext()) {
			pending = it.next();
			ContentValues values = new ContentValues();
			values.put("track_id", currentTrackId);
			values.put("lat", pending.getLatitude());
			values.put("lon", pending.getLongitude());
			values.put("alt", pending.getAltitude());
			values.put("speed", pending.getSpeed());
			values.put("pdop", GpsTracker.pdop);
			values.put("time", pending.getTime());
			values.put("has_bin", 0);
			result = db.insert("points_temp", null, values);
		}
		db.close();
		// With keepLast, currentPoint comes from the last fix written, or from lastLocation when
		// the buffer was already empty, for example right after a full batch was flushed.
		if (keepLast) {
			if (pending == null)
				pending = lastLocation;
			if (pending != null)
				currentPoint = new Waypoint(pending);
		}
		// When nothing was inserted, result is still 0 and the previous lastPointId is returned,
		// so showRecordDialog can still find a point.
		if (result == 0)
			result = lastPointId;
		else
			lastPointId = result;
		return result;
	}

	public static String exportDataBook(File file, int[] trackIds) {
		return getInstance().buildDataBook(file, trackIds);
	}

	/**
	 * Builds year, month, day, hour, minute and second with no separators. Calendar months start
	 * at 0, so 1 is added. A four-digit year gives 14 characters.
	 */
	public static String formatTimestamp(Calendar cal) {
		String result = padTwoDigits(cal.get(Calendar.YEAR));
		result = result + padTwoDigits(cal.get(Calendar.MONTH) + 1);
		result = result + padTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
		result = result + padTwoDigits(cal.get(Calendar.HOUR_OF_DAY));
		result = result + padTwoDigits(cal.get(Calendar.MINUTE));
		return result + padTwoDigits(cal.get(Calendar.SECOND));
	}

	/**
	 * Only acts for the Herrco client type; otherwise the call does nothing.
	 */
	public static void removeTrack(int trackId) {
		if (App.getClientType() == App.ClientType.Herrco)
			getInstance().deleteTrackRecords(trackId);
	}

	public static void setTrackId(long trackId) {
		getInstance().updateTrackId(trackId);
	}

	public static void setAltitude(long pointId, double alt) {
		getInstance().updateAltitude(pointId, alt);
	}

	public static void setCoordinates(long pointId, double lat, double lon) {
		getInstance().updateCoordinates(pointId, lat, lon);
	}

	public static void showTrackDialog(Context context) {
		getInstance().showRecordDialog(context);
	}

	public static void showPointEditor(long itemPointId) {
		if (App.getClientType() == App.ClientType.Herrco)
			getInstance().showPointEditDialog(MapActivity.getInstance(),
					itemPointId);
	}

	/**
	 * Looks up the point_id and track_id stored with the items of this map point. If none are
	 * found, pointId stays 0 and editTrackId keeps its earlier value, but the dialog still opens.
	 */
	private void showPointEditDialog(Context context, long itemPointId) {
		if (context == null)
			return;
		long pointId = 0;
		SQLiteDatabase db = super.getReadableDatabase();

		Cursor c = db.rawQuery(
				"select distinct point_id,track_id from items where db_point_id = "
						+ itemPointId, null);
		if (c.moveToFirst()) {
			pointId = c.getLong(0);
			editTrackId = c.getLong(1);
		}
		c.close();
		db.close();

		new BinListDialog(context, this, pointId, itemPointId).show();
	}

	public static void removePoint(int pointId) {
		if (App.getClientType() == App.ClientType.Herrco)
			getInstance().deleteItemsForPoint(pointId);
	}

	public static void addLocation(Location location) {
		getInstance().recordLocation(location);
	}

	public static int[] getTrackRowIds(int[] trackIds) {
		return getInstance().queryTrackRowIds(trackIds);
	}

	/**
	 * Maps each external track_id to the RAWID of its tracks row, using the first match. Missing
	 * rows and zero ids are skipped, so the result can be shorter than the input.
	 */
	private int[] queryTrackRowIds(int[] trackIds) {
		ArrayList<Integer> rowIds = new ArrayList<Integer>();
		SQLiteDatabase db = super.getReadableDatabase();
		int m = trackIds.length;
		for (int i = 0; i < m; i++) {
			Cursor c = db.rawQuery(
					"select RAWID from tracks where track_id = " + trackIds[i], null);
			if (c.moveToFirst()) {
				int rowId = c.getInt(0);
				if (rowId != 0)
					rowIds.add(rowId);
			}
			c.close();
		}
		db.close();
		int[] result = new int[rowIds.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = rowIds.get(i);
		return result;
	}

	/**
	 * Accepts only fixes whose provider is "gps", and only after initTrack has created the buffer.
	 * A fix under 1 m from the last accepted one is dropped without replacing lastLocation, so
	 * slow drift adds up until it reaches a metre. With batchSize 10, the tenth buffered fix
	 * triggers a flush and returns its row id; every other call returns 0.
	 */
	private long recordLocation(Location location) {
		long result = 0;
		if (!"gps".equals(location.getProvider()))
			return result;
		if (pendingLocations == null)
			return result;
		if (lastLocation != null) {
			float d = location.distanceTo(lastLocation);
			if (d < 1)
				return result;
			trackDistance += d;
		}
		lastLocation = location;
		pendingLocations.add(location);
		if (pendingLocations.size() >= batchSize)
			result = flushPendingLocations(false);

		return result;
	}

	/**
	 * Passes the RAWIDs of all points rows for the given ids to the DataBook export. Returns null
	 * when exportFile reports true, otherwise the StorageFile's text.
	 */
	private String buildDataBook(File dataDir, int[] trackIds) {
		StorageFile df = StorageFile.create(this,
				StorageFile.FileTypeEnum.TML);
		if (df.exportFile(StorageFile.ExportTypeEnum.DataBook, dataDir,
				trackIds, queryPointRowIds(trackIds), true))
			return null;
		return df.getText();
	}

	/**
	 * The file name argument comes from TrackDatabase.getRootDir().
	 */
	public static HerrcoTrackDatabase getInstance() {
		if (instance == null)
			instance = new HerrcoTrackDatabase(TrackDatabase.getRootDir());
		return instance;
	}

	/**
	 * Pads only one-character results: 7 becomes "07", while 2024 and -5 are returned unchanged.
	 */
	public static String padTwoDigits(int value) {
		String result = Integer.toString(value);
		if (result.length() < 2)
			result = "0" + result;
		return result;
	}

	/**
	 * Resolves the external track_id to the tracks RAWID, or 0 if there is none. It then has
	 * TrackDatabase delete each map point referenced by that track's items, removes the local
	 * items, points and tracks rows, and finally deletes the track in TrackDatabase.
	 */
	private void deleteTrackRecords(int trackId) {
		long rowId;
		SQLiteDatabase db = super.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select RAWID from tracks where track_id = " + trackId, null);
		if (cursor.moveToFirst())
			rowId = cursor.getLong(0);
		else
			rowId = 0;
		cursor.close();
		// Set around the loop so that point deletions reaching deleteItemsForPoint leave the items
		// for the bulk delete below.
		deletingTrack = true;
		cursor = db.rawQuery(
				"select distinct db_point_id from items where track_id = " + rowId,
				null);
		while (cursor.moveToNext())
			TrackDatabase.getInstance().deletePoint(cursor.getInt(0));
		cursor.close();
		deletingTrack = false;

		// The row deletes run only when a tracks row was found.
		if (rowId > 0) {
			db.execSQL("delete from items where track_id = " + rowId);
			db.execSQL("delete from points where track_id = " + rowId);
			db.execSQL("delete from tracks where RAWID = " + rowId);
		}
		db.close();
		TrackDatabase.getInstance().deleteTrack(trackId, true);
	}

	public static void startTrack() {
		getInstance().initTrack();
	}

	private void deleteItemsForPoint(int pointId) {
		if (deletingTrack)
			return;
		SQLiteDatabase db = super.getWritableDatabase();
		db.execSQL("delete from items where db_point_id = " + pointId);
		db.close();
	}

	public static void stopTrack() {
		getInstance().finishTrack();
	}

	/**
	 * Matches the external track_id column, not RAWID.
	 */
	private boolean trackExists(long trackId) {
		boolean result = false;
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select RAWID from tracks where track_id = " + trackId, null);
		result = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return result;
	}

	public static boolean hasTrack(long trackId) {
		return App.getClientType() == App.ClientType.Herrco
				&& getInstance().trackExists(trackId);
	}

	public static int[] getTrackIds() {
		return getInstance().queryTrackIds();
	}

	/**
	 * Runs only when no track is open. It gives a fresh buffer and a zero distance, and inserts an
	 * open tracks row whose id becomes currentTrackId. A second call while recording leaves the
	 * buffer untouched.
	 */
	@SuppressLint("DefaultLocale")
	private void initTrack() {
		if (currentTrackId <= 0) {
			pendingLocations = new ArrayList<Location>();
			trackDistance = 0;
			SQLiteDatabase db = super.getWritableDatabase();
			currentTrackId = createTrack(db, false);
			db.close();
		}
	}

	/**
	 * Writes the remaining fixes, moves the temp points into points with simplification, then
	 * marks the track closed with its distance. currentTrackId stays set until updateTrackId
	 * clears it.
	 */
	private void finishTrack() {
		flushPendingLocations(false);
		SQLiteDatabase db = super.getWritableDatabase();
		moveTempPointsToPoints(db);
		ContentValues values = new ContentValues();
		values.put("distance", trackDistance);
		values.put("closed", 1);
		db.update("tracks", values, "RAWID" + "=" + currentTrackId, null);
		db.close();
		lastLocation = null;
	}

	/**
	 * Returns the distinct track_id values found in points, which are the currentTrackId values
	 * that moveTempPointsToPoints wrote.
	 */
	private int[] queryTrackIds() {
		ArrayList<Integer> trIds = new ArrayList<Integer>();
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor c = db.rawQuery("select distinct track_id from points", null);
		while (c.moveToNext()) {
			trIds.add(c.getInt(0));
		}
		c.close();
		db.close();
		int[] result = new int[trIds.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = trIds.get(i);
		return result;

	}

	/**
	 * track_id starts at 0 and gets the external id later through updateTrackId; distance starts
	 * at 0, and visible and checked start at 1.
	 */
	public long insertTrack(SQLiteDatabase db, String name, String trackUid,
			long timestamp, boolean closed) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time", timestamp);
		values.put("track_id", 0);
		values.put("track_uid", trackUid);
		values.put("distance", 0);
		values.put("closed", closed ? 1 : 0);
		values.put("visible", 1);
		values.put("checked", 1);
		return db.insert("tracks", null, values);
	}

	/**
	 * The name ("dd/MM/yyyy HH:mm") and the uid (formatTimestamp) come from the same Calendar
	 * instance, so both describe the same moment.
	 */
	public long createTrack(SQLiteDatabase db, boolean closed) {
		Calendar cal = Calendar.getInstance();
		String timeLabel = padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "/"
				+ padTwoDigits(cal.get(Calendar.MONTH) + 1) + "/"
				+ padTwoDigits(cal.get(Calendar.YEAR)) + " "
				+ padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ padTwoDigits(cal.get(Calendar.MINUTE));
		return insertTrack(db, timeLabel, formatTimestamp(cal),
				cal.getTimeInMillis(), closed);
	}

	/**
	 * Collects the RAWID of every points row for each given id, in query order.
	 */
	private int[] queryPointRowIds(int[] trackIds) {
		ArrayList<Integer> rowIds = new ArrayList<Integer>();
		SQLiteDatabase db = super.getReadableDatabase();
		int m = trackIds.length;
		for (int i = 0; i < m; i++) {
			Cursor c = db.rawQuery(
					"select RAWID from points where track_id = " + trackIds[i], null);
			while (c.moveToNext())
				rowIds.add(c.getInt(0));
			c.close();
		}
		db.close();
		int[] result = new int[rowIds.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = rowIds.get(i);
		return result;
	}

	/**
	 * Loads a tracks row by RAWID. If it is missing and tempTracks is set, a placeholder is built:
	 * its name is Double.toString of the id (42 becomes "42.0") and its uid is the current time.
	 * Only rows already in points are read, not points_temp, and they go into a single segment.
	 */
	@Override
	public ExportWriter.ExportPlacemark getTrack(long trackId, boolean tempTracks) {
		ExportWriter.ExportPlacemark track;
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor c = db
				.rawQuery("select * from tracks where RAWID = " + trackId, null);
		if (c.moveToFirst()) {
			track = new ExportWriter.ExportPlacemark();
			track.id = trackId;
			track.name = c.getString(c.getColumnIndex("name"));
			track.uid = c.getString(c.getColumnIndex("track_uid"));
			track.color = Color.BLUE;
			track.visible = true;
		} else if (tempTracks) {
			track = new ExportWriter.ExportPlacemark();
			track.id = trackId;
			track.name = Double.toString(trackId);
			track.uid = formatTimestamp(Calendar.getInstance());
			track.color = Color.BLUE;
			track.visible = true;
		} else
			track = null;
		c.close();

		if (track != null) {
			ExportWriter.SegmentData segment = new ExportWriter.SegmentData();
			c = db.rawQuery(
					"select * from points where track_id = " + trackId, null);
			while (c.moveToNext()) {
				ExportWriter.ExportWaypoint wp = new ExportWriter.ExportWaypoint();
				wp.id = c.getLong(c.getColumnIndex("RAWID"));
				wp.time = c.getLong(c.getColumnIndex("time"));
				wp.latitude = c.getDouble(c.getColumnIndex("lat"));
				wp.longitude = c.getDouble(c.getColumnIndex("lon"));
				wp.elevation = c.getDouble(c.getColumnIndex("alt"));
				wp.horizontalDop = c.getDouble(c.getColumnIndex("pdop"));
				wp.speed = c.getDouble(c.getColumnIndex("speed"));
				wp.hasBin = c.getInt(c.getColumnIndex("has_bin")) == 1;
				segment.points.add(wp);
			}
			c.close();
			track.segments.add(segment);
		}
		db.close();
		return track;
	}

	/**
	 * Runs each table's create statement in schemaSteps order.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		for (Table table : schemaSteps) {
			database.execSQL(table.getCreateStatement());
		}
	}

	/**
	 * Runs every schema record newer than prevVersion, table by table. Each statement's exception
	 * is swallowed, so one failing statement does not stop the rest.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion) {
		for (Table table : schemaSteps) {
			Iterator<Record> recIt = table.filterRecordsAbove(prevVersion)
					.iterator();
			while (recIt.hasNext()) {
				try {
					db.execSQL(recIt.next().getSql());
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Receives the bins for the points_temp row dbPointId. It inserts currentPoint into
	 * TrackDatabase as a map point whose icon code comes from the bins, then writes one items row
	 * per bin with pointer numbered from 1. Finally it flags the temp row has_bin so
	 * simplification keeps it. Storing lastItemPointId stops showRecordDialog from reopening for
	 * the same point.
	 */
	@Override
	public void onSave(ArrayList<HerrcoItem> itemList, long dbPointId) {
		lastItemPointId = dbPointId;
		long mapPointId;
		SQLiteDatabase db = super.getWritableDatabase();
		currentPoint.setLabel("");
		currentPoint.setIconType(pointTypeCode(itemList));
		currentPoint.setClientType(App.getClientType());
		mapPointId = TrackDatabase.getInstance().insertPoint(currentPoint);

		int pointer = 0;
		Iterator<HerrcoItem> it = itemList.iterator();
		while (it.hasNext()) {
			HerrcoItem item = it.next();
			ContentValues values = new ContentValues();
			pointer++;
			values.put("point_id", dbPointId);
			values.put("track_id", currentTrackId);
			values.put("pointer", pointer);
			values.put("direction", item.getPosition().getValue());
			values.put("db_point_id", mapPointId);
			values.put("bin_type", item.getBinType().getCode());
			values.put("complete", item.getQuantity());
			values.put("quality", item.getBins());
			values.put("clean", item.getCleanliness());
			values.put("dam_cap", item.getDamageCap() ? 1 : 0);
			values.put("dam_body", item.getDamageBody() ? 1 : 0);
			values.put("dam_hidge", item.getDamageHinge() ? 1 : 0);
			values.put("dam_lever", item.getDamageLever() ? 1 : 0);
			values.put("dam_wheel", item.getDamageWheel() ? 1 : 0);
			values.put("dam_stick", item.getDamageStick() ? 1 : 0);
			db.insert("items", null, values);
		}
		// has_bin becomes the flagged mark that moveTempPointsToPoints passes to the simplifier.
		db.execSQL("update points_temp set has_bin = 1 where RAWID = "
				+ dbPointId);
		db.close();
		MapView.getInstance().onResume();
	}

	/**
	 * Replaces every items row for this point_id with the edited list, tagging them with
	 * editTrackId from showPointEditDialog. It then updates pttype of the map point in
	 * TrackDatabase's point table so the icon matches the new bins.
	 */
	@Override
	public void onSaveWithTrack(ArrayList<HerrcoItem> itemList, long dbPointId,
			long mapPointId) {
		SQLiteDatabase db = super.getWritableDatabase();
		db.execSQL("delete from items where point_id = " + dbPointId);

		int pointer = 0;
		Iterator<HerrcoItem> it = itemList.iterator();
		while (it.hasNext()) {
			HerrcoItem item = it.next();
			ContentValues values = new ContentValues();
			pointer++;
			values.put("point_id", dbPointId);
			values.put("track_id", editTrackId);
			values.put("pointer", pointer);
			values.put("direction", item.getPosition().getValue());
			values.put("db_point_id", mapPointId);
			values.put("bin_type", item.getBinType().getCode());
			values.put("complete", item.getQuantity());
			values.put("quality", item.getBins());
			values.put("clean", item.getCleanliness());
			values.put("dam_cap", item.getDamageCap() ? 1 : 0);
			values.put("dam_body", item.getDamageBody() ? 1 : 0);
			values.put("dam_hidge", item.getDamageHinge() ? 1 : 0);
			values.put("dam_lever", item.getDamageLever() ? 1 : 0);
			values.put("dam_wheel", item.getDamageWheel() ? 1 : 0);
			values.put("dam_stick", item.getDamageStick() ? 1 : 0);
			db.insert("items", null, values);
		}
		db.close();
		// The second update goes to TrackDatabase's own database, not this helper's.
		db = TrackDatabase.getInstance().getWritableDatabase();
		db.execSQL("update point set pttype = " + pointTypeCode(itemList)
				+ " where ROWID = " + mapPointId);
		db.close();
	}

	@Override
	public void onCancel(ArrayList<HerrcoItem> itemList, long dbPointId) {
	}

	/**
	 * Emits one BIN element per items row of the point, with text "pointer$direction$code". For
	 * any bin type except organic, it then adds "$" and quality, complete, clean and the six
	 * damage values, all written with no separators between them. An exception on one row is
	 * swallowed, and the loop moves on to the next row.
	 */
	@Override
	public void writeWaypoint(XmlSerializer serializer, long dbPointId) {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from items where point_id = " + dbPointId, null);
		while (cursor.moveToNext()) {
			try {
				serializer.startTag(null, "BIN");
				serializer.text(Integer.toString(cursor.getInt(cursor
						.getColumnIndex("pointer")))
						+ "$");
				serializer.text(Integer.toString(cursor.getInt(cursor
						.getColumnIndex("direction")))
						+ "$");
				// The stored code is converted to the enum and back, so the written value is the
				// enum's own code.
				HerrcoItem.BinTypeEnum binType = HerrcoItem.BinTypeEnum.fromCode(cursor.getInt(cursor
						.getColumnIndex("bin_type")));
				serializer.text(Integer.toString(binType.getCode()));
				if (binType != HerrcoItem.BinTypeEnum.Organic) {
					serializer.text("$");
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("quality"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("complete"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("clean"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_body"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_cap"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_hidge"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_lever"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_stick"))));
					serializer.text(Integer.toString(cursor.getInt(cursor
							.getColumnIndex("dam_wheel"))));
				}
				serializer.endTag(null, "BIN");
			} catch (Exception ex) {
			}
		}
		cursor.close();
		db.close();
	}

	@Override
	public void writeTrack(XmlSerializer serializer, long dbPointId) {
		try {
			serializer.startTag(null, "TRACK_ID");
			serializer.text(Long.toString(dbPointId));
			serializer.endTag(null, "TRACK_ID");
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the external id on the open tracks row when both ids are positive, then always sets
	 * currentTrackId to 0 so the next initTrack creates a new row. When trackId is 0 or less, the
	 * row keeps track_id 0.
	 */
	public void updateTrackId(long trackId) {
		if (trackId > 0 && currentTrackId > 0) {
			SQLiteDatabase db = super.getWritableDatabase();
			try {
				db.execSQL("update tracks set track_id = " + trackId
						+ " where RAWID = " + currentTrackId);
			} catch (Exception ex) {
			}
			db.close();
		}
		currentTrackId = 0;
	}

	/**
	 * pointId is a map point id. The points rows changed are those whose RAWID appears as point_id
	 * in that map point's items. This works because moveTempPointsToPoints keeps the points_temp
	 * RAWID.
	 */
	private void updateAltitude(long pointId, double alt) {
		SQLiteDatabase db = super.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("alt", alt);
		db.update("points", values, "RAWID in (select point_id from items where db_point_id = ?)",
				new String[] { String.valueOf(pointId) });
		db.close();
	}

	/**
	 * Same lookup as updateAltitude, but it writes lat and lon.
	 */
	private void updateCoordinates(long pointId, double lat, double lon) {
		SQLiteDatabase db = super.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);
		db.update("points", values, "RAWID in (select point_id from items where db_point_id = ?)",
				new String[] { String.valueOf(pointId) });
		db.close();
	}

	/**
	 * Writes the buffered fixes and keeps the last one as currentPoint. It opens nothing when no
	 * point row exists yet or no fix has been seen. The license type decides which dialog opens;
	 * both get the new points_temp row id.
	 */
	private void showRecordDialog(Context context) {
		if (context == null)
			return;
		long pointId = flushPendingLocations(true);
		if (pointId == 0 || currentPoint == null)
			return;
		// no dialog again for a point that already has its bins saved
		if (lastPointId == lastItemPointId)
			return;
		if (HerrcoLicense.getLicenseType() == HerrcoLicense.LicenseTypeEnum.Glass)
			new BinAddDialog(context, this, pointId, 0).show();
		else
			new BinListDialog(context, this, pointId, 0).show();
	}

	@Override
	public ExportWriter.ExportWaypoint getWaypoint(long trackPointId) {
		return null;
	}

	@Override
	public boolean hasWaypoints() {
		return true;
	}

	/**
	 * Takes the distinct point_id values from items, either for one track or for all when trackId
	 * is 0, and looks each one up in points. Points still only in points_temp have no row there
	 * and are skipped. The name is hour and minute without padding, so 9:05 shows as "9:5".
	 */
	public List<ExportWriter.ExportWaypoint> listPoints(long trackId) {
		ArrayList<ExportWriter.ExportWaypoint> result = new ArrayList<ExportWriter.ExportWaypoint>();
		SQLiteDatabase db = super.getReadableDatabase();
		String sql;
		if (trackId != 0)
			sql = "select distinct point_id from items where track_id = "
					+ trackId;
		else
			sql = "select distinct point_id from items";
		Cursor c1 = db.rawQuery(sql + " order by RAWID", null);
		while (c1.moveToNext()) {
			long pointId = c1.getLong(0);
			Calendar cal = Calendar.getInstance();
			Cursor c2 = db.rawQuery("select * from points where RAWID = "
					+ pointId, null);
			if (c2.moveToFirst()) {
				ExportWriter.ExportWaypoint wp = new ExportWriter.ExportWaypoint();
				long timeMillis = c2.getLong(c2.getColumnIndex("time"));
				cal.setTimeInMillis(timeMillis);
				String timeLabel = cal.get(Calendar.HOUR_OF_DAY) + ":"
						+ cal.get(Calendar.MINUTE);
				wp.id = c2.getLong(c2.getColumnIndex("RAWID"));
				wp.trackId = c2.getLong(c2.getColumnIndex("track_id"));
				wp.name = timeLabel;
				wp.time = timeMillis;
				wp.latitude = c2.getDouble(c2.getColumnIndex("lat"));
				wp.longitude = c2.getDouble(c2.getColumnIndex("lon"));
				wp.elevation = c2.getDouble(c2.getColumnIndex("alt"));
				wp.horizontalDop = c2.getDouble(c2.getColumnIndex("pdop"));
				wp.speed = c2.getDouble(c2.getColumnIndex("speed"));
				result.add(wp);
			}
			c2.close();
		}
		c1.close();
		db.close();
		return result;
	}

	@Override
	public List<ExportWriter.ExportWaypoint> listWaypoints() {
		return listPoints(0);
	}

	/**
	 * Reads the open track's temp rows into Waypoints, simplifies them with tolerance 8, and
	 * inserts the survivors into points. Keeping RAWID there keeps items.point_id valid. Speed is
	 * truncated to a short, and pdop travels in the rotation field.
	 */
	private void moveTempPointsToPoints(SQLiteDatabase db) {
		ArrayList<Waypoint> points = new ArrayList<Waypoint>();
		Cursor cursor = db.rawQuery("select * from points_temp where track_id = "
				+ currentTrackId, null);
		while (cursor.moveToNext()) {
			Waypoint wp = new Waypoint();
			wp.rowId = cursor.getLong(cursor.getColumnIndex("RAWID"));
			wp.dbPointId = cursor.getLong(cursor.getColumnIndex("db_point_id"));
			wp.hasBin = cursor.getInt(cursor.getColumnIndex("has_bin")) == 1;
			wp.flagged = wp.hasBin; // the simplifier keeps flagged points
			wp.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
			wp.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
			wp.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
			wp.setSpeedKmh((short) cursor.getFloat(cursor
					.getColumnIndex("speed")));
			wp.setRotation(cursor.getFloat(cursor.getColumnIndex("pdop")));
			wp.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			points.add(wp);

		}
		cursor.close();
		// Only the returned points are copied; rows dropped here are lost when points_temp is
		// cleared below.
		points = PolylineSimplifier.simplify(8, points, true);
		Iterator<Waypoint> it = points.iterator();
		while (it.hasNext()) {
			Waypoint wp = it.next();
			ContentValues values = new ContentValues();
			values.put("RAWID", wp.rowId);
			values.put("db_point_id", wp.dbPointId);
			values.put("track_id", currentTrackId);
			values.put("lat", wp.getLatitude());
			values.put("lon", wp.getLongitude());
			values.put("alt", wp.getAltitude());
			values.put("speed", wp.getSpeedKmh());
			values.put("pdop", wp.getRotation());
			values.put("time", wp.getTime());
			values.put("has_bin", wp.hasBin ? 1 : 0);
			db.insert("points", null, values);
		}
		// Removes every row in points_temp, not only this track's rows.
		db.execSQL("delete from points_temp");
	}

}
