/*
 * Lists survey tracks in a TrackListAdapter and handles the menu actions for checking, showing,
 * deleting and exporting them. Check and visibility changes are written to the Herrco "tracks"
 * table, and visibility is also mirrored into TrackDatabase points and tracks. Export runs in this
 * order: showExportDialog, then onExportChosen stores the format and name in static fields, then
 * runExport starts a worker thread that calls exportTml, exportKml or exportGpx. The worker then
 * signals the static handler, whose showExportResult shows a toast and can open a send chooser.
 * Results pass between the threads only through static fields.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.ExportDialog;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.TrackDatabase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for selecting which database items will be included in an exported tracks and also to select whether tracks will be deleted.
 */
public class HerrcoTracksActivity extends FragmentActivity implements TrackListAdapter.TrackListener
{
	/**
	 * Set in onCreate; showExportResult is static and uses it to start the send chooser.
	 */
	private static HerrcoTracksActivity instance;
	
	/**
	 * Format code chosen in the dialog: 0 writes TML, 1 KML and 3 GPX; any other value writes
	 * nothing.
	 */
	private static int exportType = 0;
	private static String exportName = "";
	/**
	 * A null value is reported as success by showExportResult; the exporters store their writer's
	 * return value here.
	 */
	private static String exportResult = null;
	private static String exportedPath = null;
	private static boolean sendAfterExport = false;
	
	/**
	 * Receives the worker thread's empty message so the result toast is shown from the handler's
	 * thread, not from the export thread.
	 */
	private static Handler exportHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			showExportResult();
		}		
	};
	
	private TrackList tracks;
	private TrackListAdapter trackAdapter;
	private ProgressDialog progressDialog;
	
	/**
	 * The progress dialog is indeterminate and not cancelable, so the user waits until the worker
	 * thread dismisses it.
	 */
	private void runExport(final int []trackIds)
	{
		progressDialog = ProgressDialog.show(this,
									getString(R.string.exporting_title),
									getString(R.string.please_wait),
									true,
									false);
		new Thread()
		{
			@Override
			public void run()
			{
				switch (exportType)
				{
				case 0:
					exportTml(exportName, trackIds);
					break;
				case 1:
					exportKml(exportName, trackIds);
					break;
				case 3:
					exportGpx(exportName, trackIds);
					break;
				default:
					break;
				}
				// Sent before the dialog is dismissed; showExportResult reads exportResult and
				// exportedPath, which the export call has just set.
				exportHandler.sendEmptyMessage(0);
				
		    	progressDialog.dismiss();
		    	// Resets the static format to TML so a later export does not reuse the previous
		    	// choice.
		    	exportType = 0;
			}
		}.start();
	}
	
	/**
	 * Collects database points of items, which have no stored point, into a new track and moves each track
	 * outside the export set into a new track.
	 * @param exportTrackIds The visible track ids to be added to the export set
	 * @param allTrackIds All track ids
	 * @return The track row ids for the export tracks.
	 */
	private int []createExportTracks(int[] exportTrackIds, int[] allTrackIds)
	{
		// Returned unchanged when no TrackDatabase point had to be copied.
		int []trackRowIds = exportTrackIds;
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		SQLiteDatabase trackDb = TrackDatabase.getInstance().getWritableDatabase();
		boolean dbPointsAdded = false;
		
		// Start a new track, where all single points will be added
		Calendar calendar = Calendar.getInstance();
		// Builds "day/month/year hour:minute" with two-digit fields; Calendar.MONTH is zero-based,
		// hence the +1.
		String trackName = HerrcoTrackDatabase.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
				HerrcoTrackDatabase.padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
				HerrcoTrackDatabase.padTwoDigits(calendar.get(Calendar.YEAR)) + " " +
				HerrcoTrackDatabase.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
				HerrcoTrackDatabase.padTwoDigits(calendar.get(Calendar.MINUTE));
		String trackUid = HerrcoTrackDatabase.formatTimestamp(calendar);
		long dateCreated = calendar.getTimeInMillis();
    	
    	// Track "#1" receives the copied points; it is deleted again further down if nothing is
    	// copied.
    	long trackId = HerrcoTrackDatabase.getInstance().insertTrack(herrcoDb,
    																 trackName + " (#1)",
    																 trackUid,
    																 dateCreated,
    																 true);
    	final String POINTS_TABLE = "points";
    	
    	// Find items whose points are missing from the points table
    	Cursor curItems = herrcoDb.rawQuery("select * from items", null);    	
    	// For each item, checks whether its point_id exists in the points table; only when it is
    	// missing is the linked TrackDatabase point (db_point_id) copied in.
    	while (curItems.moveToNext())
    	{
    		int itemPointId = curItems.getInt(curItems.getColumnIndex("point_id"));
    		Cursor curPoints = herrcoDb.rawQuery("select * from " + POINTS_TABLE + " where RAWID = " + itemPointId, null);
    		
    		if (!curPoints.moveToFirst())
    		{
    			// Not found
    			int pointId = curItems.getInt(curItems.getColumnIndex("db_point_id"));
    			
    			Cursor curDbPoints = trackDb.rawQuery("select * from point where ROWID = " + pointId, null);
    			
    			if (curDbPoints.moveToFirst())
    			{
    				// Copy the database point into the new track
    				dbPointsAdded = true;
    				
        			ContentValues values = new ContentValues();
        			
        			// Reuses the item's point_id as the new row's RAWID so the item's reference
        			// resolves after the copy.
        			values.put("RAWID", itemPointId);
        			values.put("track_id", trackId);
        			values.put("db_point_id", pointId);
        			values.put("lat", curDbPoints.getDouble(curDbPoints.getColumnIndex("lat")));
        			values.put("lon", curDbPoints.getDouble(curDbPoints.getColumnIndex("lon")));
        			values.put("alt", curDbPoints.getDouble(curDbPoints.getColumnIndex("altitude")));
        			values.put("speed", 0);
        			values.put("pdop", 0);
        			values.put("time", Double.valueOf(curDbPoints.getDouble(curDbPoints.getColumnIndex("date"))));
        			values.put("has_bin", 1);
        			
        			herrcoDb.insert(POINTS_TABLE, null, values);
    			}
    			curDbPoints.close();
    		}
    		curPoints.close();
    	}
    	curItems.close();
    	// Only the track database is closed here; herrcoDb is still needed for the track moves
    	// below.
    	trackDb.close();
    	
    	// With nothing copied, the empty "#1" track is removed and the input ids are returned as
    	// they came in.
    	if (!dbPointsAdded)
    	{
    		// No records added
    		herrcoDb.execSQL("delete from tracks where RAWID = " + trackId);
    		herrcoDb.close();
        	return trackRowIds;
    	}
    	
    	List<Integer> exportTrackIdList = new ArrayList<Integer>();
    	for (int trackRowId: exportTrackIds)
    	{
    		// A zero entry means the track is not in the export set, so it is skipped.
    		if (0 != trackRowId)
    		{
    			// Track included
    			exportTrackIdList.add(trackRowId);
    		}
    	}
    	
    	// Move each track outside the export set into a new track
    	int count = 1;
    	List<Integer> trackIds = new ArrayList<Integer>();
    	// Every track not in the export list gets a new track named "#2", "#3" and so on, and its
    	// points and items are moved to it. For example, all ids {4,5,6} with export {4,0,6} give
    	// the list {4,6}, and track 5 moves to "#2".
    	for (int trackRowId: allTrackIds)
    	{
    		boolean found = false;
    		for (int expTrackId: exportTrackIdList)
    		{
    			if (trackRowId == expTrackId)
    			{
    				found = true;
    				break;
    			}
    		}
    		
    		if (!found)
    		{
            	count++;
            	long newTrackId = HerrcoTrackDatabase.getInstance().insertTrack(herrcoDb,
            																	trackName + " (#" + count + ")",
            																	trackUid,
            																	dateCreated,
            																	true);
            	herrcoDb.execSQL("update " + POINTS_TABLE + " set track_id = " + newTrackId +
            						" where track_id = " + trackRowId);
            	herrcoDb.execSQL("update items set track_id = " + newTrackId +
            						" where track_id = " + trackRowId);
            	trackIds.add((int)newTrackId);
    		}
    	}
    	
    	{
    		// Create output array containing track row ids to be exported
    		trackRowIds = new int[exportTrackIdList.size() + trackIds.size() + 1];
    		// The output holds the export ids, then the new tracks, then the collected track last.
    		// For example, list {4,6}, new {12} and trackId 11 give {4,6,12,11}.
    		for (int i = 0; i < exportTrackIdList.size(); i++)
    		{
    			trackRowIds[i] = exportTrackIdList.get(i);
    		}
    		for (int i = 0; i < trackIds.size(); i++)
    		{
    			trackRowIds[exportTrackIdList.size() + i] = trackIds.get(i);
    		}
    		trackRowIds[trackRowIds.length - 1] = (int)trackId;
    		
    		herrcoDb.close();
    	}
    	
		return trackRowIds;
	}
	
	private void exportTml(String exportName, int[] trackIds)
	{
		// A null file skips the export entirely, leaving exportResult and exportedPath as they
		// were.
		File exportFile = TrackDatabase.getInstance().getTmlFile(exportName);
		
		if (null != exportFile)
		{
			exportedPath = exportFile.getAbsolutePath();
			
			// The Herrco client converts the ids to row ids, splits tracks through
			// createExportTracks and writes a data book; other clients go through the shared
			// ExportWriter path.
			if (App.getClientType() == App.ClientType.Herrco)
			{
				trackIds = HerrcoTrackDatabase.getTrackRowIds(trackIds);
				trackIds = createExportTracks(trackIds, HerrcoTrackDatabase.getTrackIds());
				
				// An empty id array writes nothing, although exportedPath has already been set
				// above.
				if (0 < trackIds.length)
				{
					exportResult = HerrcoTrackDatabase.exportDataBook(exportFile, trackIds);
				}
			}
			else
			{
				ExportWriter.ExportDocument doc = collectExportData(exportName, trackIds);
				if (null != doc)
				{
					exportResult = ExportWriter.exportTml(exportFile, true, true, doc, App.getContext(), exportName);
				}
			}
		}
	}

	/**
	 * For each track, updates the tracks row, then every TrackDatabase point its items reference,
	 * then the TrackDatabase track, then the in-memory model before refreshing the list. Returns
	 * true so the menu event counts as handled.
	 */
	private boolean setAllVisible(boolean visible)
	{
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		TrackDatabase trackDb = TrackDatabase.getInstance();
		
		for (Track track: tracks)
		{
			herrcoDb.execSQL("update tracks set visible = " + (visible ? 1 : 0) +
							 " where RAWID = " + track.getId());
			
			// Set database points visibility
			Cursor cursor = herrcoDb.rawQuery("select distinct db_point_id from items where track_id = " + track.getId(), null);
			
			while (cursor.moveToNext())
			{
				trackDb.setPointVisible(cursor.getInt(0), visible);
			}
			cursor.close();
			
			trackDb.setTrackVisible((int)track.getTrackId(), visible);
			
			track.setVisible(visible);
		}
		
		herrcoDb.close();
		trackAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * exportedPath is set only after the KML writer has run, unlike the Herrco TML branch.
	 */
	private void exportKml(String exportName, int[] trackIds)
	{
		File exportFile = TrackDatabase.getInstance().getKmlFile(exportName);
		
		if (null != exportFile)
		{
			ExportWriter.ExportDocument doc = collectExportData(exportName, trackIds);
			if (null != doc)
			{
				exportResult = ExportWriter.exportKml(exportFile, doc, App.getContext(), exportName);
				exportedPath = exportFile.getAbsolutePath();
			}
		}
	}

	/**
	 * Persists the checked flag for every listed track and mirrors it into the model; no
	 * TrackDatabase data changes.
	 */
	private boolean setAllChecked(boolean checked)
	{
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		
		for (Track track: tracks)
		{
			herrcoDb.execSQL("update tracks set checked = " + (checked ? 1 : 0) +
							 " where RAWID = " + track.getId());
			track.setChecked(checked);
		}
		
		herrcoDb.close();
		trackAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	private void exportGpx(String exportName, int[] trackIds)
	{
		File exportFile = TrackDatabase.getInstance().getGpxFile(exportName);
		
		if (null != exportFile)
		{
			ExportWriter.ExportDocument doc = collectExportData(exportName, trackIds);
			if (null != doc)
			{
				exportResult = ExportWriter.exportGpx(exportFile, doc, App.getContext());
				exportedPath = exportFile.getAbsolutePath();
			}
		}
	}
	
	/**
	 * Returns true right away; the deletion itself runs only if the user taps Yes.
	 */
	private boolean confirmDelete()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.herrco_delete_tracks));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deleteCheckedTracks();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		return true;
	}
	
	/**
	 * For each checked track, the TrackDatabase points referenced by its items are read first,
	 * because the items rows that name them are deleted afterwards. Those points and the
	 * TrackDatabase track are deleted, then the Herrco rows. Finally the list is reloaded.
	 */
	private void deleteCheckedTracks()
	{
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		TrackDatabase trackDb = TrackDatabase.getInstance();

		for (Track track: tracks)
		{
			if (track.isChecked())
			{
				// Delete database points
				Cursor cursor = herrcoDb.rawQuery("select distinct db_point_id from items where track_id = " + track.getId(), null);
				
				while (cursor.moveToNext())
				{
					trackDb.deletePointAndSync(cursor.getInt(0), true);
				}
				cursor.close();
				
				// Delete database track
				trackDb.deleteTrack((int)track.getTrackId(), true);				
	
				// the survey's bins and vertices go with it, as in HerrcoTrackDatabase.deleteTrackRecords
				herrcoDb.delete("items", "track_id = ?", new String[] { Long.toString(track.getId()) });
				herrcoDb.delete("points", "track_id = ?", new String[] { Long.toString(track.getId()) });
				herrcoDb.execSQL("delete from tracks where RAWID = " + track.getId());
			}
		}
		
		herrcoDb.close();		
		tracks.reload();
		trackAdapter.notifyDataSetChanged();		
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean showExportDialog()
	{
    	ExportDialog dlg = new ExportDialog(".DBK");
    	// Seconds are multiplied by 1000 because SimpleDateFormat.format expects milliseconds; the
    	// result is the default file name in the form yyyyMMddHHmmss.
    	long timeStampInSeconds = PlaceRecord.currentTimeSeconds();
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    	String filename = formatter.format(timeStampInSeconds * 1000L);
    	
    	dlg.setConfirmListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				// The tag holds the export type in bits 8-15 and the send flag in bit 1
				Integer tag = (Integer)view.getTag();
				// For example, tag 0x0102 gives send = true (0x0102 & 2 = 2) and type 1, which is
				// KML ((0x0102 >> 8) & 0xFF = 1).
				sendAfterExport = 2 == (tag.intValue() & 2);
				EditText editText = (EditText)view.findViewById(R.id.editTextFName);
				onExportChosen ((tag.intValue() >> 8) & 0x000000FF, editText.getText().toString());
			}
		});
    	
    	dlg.show(this, filename);
    	dlg.kmzButton.setVisibility(View.GONE); // runExport writes no KMZ
		return true;
	}
	
	private static void showExportResult()
    {
    	// The path is appended whether the export succeeded or failed.
    	String txtRes = null == exportResult ? App.getContext().getString(R.string.export_OK) :
    										   App.getContext().getString(R.string.export_Failed);
    	txtRes += "\n" + exportedPath;
    	Toast result = Toast.makeText(App.getContext(), txtRes, Toast.LENGTH_LONG);
    	result.setGravity(Gravity.CENTER, 0, 0);
    	result.show();
    	
    	if (sendAfterExport)
    	{
    		// Offers the exported file through ACTION_SEND in a chooser, started from the static
    		// instance because this method has no activity of its own.
    		Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_SEND);
    		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(exportedPath)));
    		intent.setType("text/plain");
    		instance.startActivity(Intent.createChooser(intent, instance.getResources().getText(R.string.send_to)));
    	}
    }

	private boolean importTracks()
	{
		return true;
	}
	
	@SuppressLint("SimpleDateFormat")
	ExportWriter.ExportDocument collectExportData(String name, int[] trackIds)
    {
    	// Returns null when TrackDatabase has no tracks. A null trackIds array includes every
    	// track; otherwise a track is kept only if its index appears in the array, checked by a
    	// linear scan.
    	PointStyle tracks[] = TrackDatabase.getInstance().getTracks(false, false);
    	int tracksCount = null != tracks ? tracks.length : 0;
    	if (0 >= tracksCount)
    	{
    		// No tracks
    		return null;
    	}
    	
    	ExportWriter.ExportDocument doc = new ExportWriter.ExportDocument();
    	ExportWriter.ExportPlacemark placemark;
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	for (int i = 0; i < tracks.length; i++)
    	{
    		boolean include = null == trackIds;
    		
    		if (!include)
    		{
	    		for (int j = 0; j < trackIds.length; j++)
	    		{
	    			if (trackIds[j] == tracks[i].index)
	    			{
	    				include = true;
	    				break;
	    			}
	    		}
    		}
    		
    		if (include)
    		{
        		sollerix.toponavigator.maps.data.Track trackData = TrackDatabase.getInstance().loadTrack(tracks[i].index);
        		if (null != trackData)
        		{
            		// The track's timestamp is in seconds, so it is multiplied by 1000 before
            		// formatting as yyyy-MM-dd HH:mm:ss for the placemark.
            		placemark = trackData.toPlacemark(formatter.format(tracks[i].timestamp * 1000L));
            		if (null != placemark)
            		{
            			// Copies the stored visibility onto the placemark so the written file
            			// keeps it.
            			placemark.visible = tracks[i].visible;
            			doc.tracks.add(placemark);
            		}
        		}
    		}
    	}	
    	
    	doc.creator = "TopNavigator Android";    	
    	return doc;
   }
	
    public void onExportChosen(int exportType, String name)
    {
    	// Stores the choice in the static fields that the worker thread reads, then exports the
    	// ids of the visible tracks.
    	HerrcoTracksActivity.exportType = exportType;
    	exportName = name;
    	
    	int []trackIds = this.tracks.getVisibleTrackIds();
    	runExport(trackIds);
    }
    
	/**
	 * Persists only the checked flag in the Herrco tracks table; the adapter has already updated
	 * the Track object.
	 */
	@Override
	public void onTrackCheckChanged(Track track)
	{
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		herrcoDb.execSQL("update tracks set checked = " + (track.isChecked() ? 1 : 0) +
				 		 " where RAWID = " + track.getId());
		herrcoDb.close();
	}

	/**
	 * Same steps as setAllVisible for a single track, using the visibility the adapter has already
	 * set on the Track object; the list is not refreshed here.
	 */
	@Override
	public void onTrackVisibilityChanged(Track track)
	{
		SQLiteDatabase herrcoDb = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		
		TrackDatabase trackDb = TrackDatabase.getInstance();  
		boolean isVisible = track.isVisible();
		herrcoDb.execSQL("update tracks set visible = " + (isVisible ? 1 : 0) +
						 " where RAWID = " + track.getId());
		
		// Set database point visibility
		Cursor cursor = herrcoDb.rawQuery("select distinct db_point_id from items where track_id = " + track.getId(), null);
		
		while (cursor.moveToNext())
		{
			trackDb.setPointVisible((int) cursor.getLong(0), isVisible);
		}
		
		cursor.close();	
		herrcoDb.close();
		
		trackDb.setTrackVisible((int)track.getTrackId(), isVisible);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assigned before anything else so showExportResult can reach this activity once an export
		// finishes.
		instance = this;
		
		super.setContentView(R.layout.herrco_tracks);
				
		tracks = new TrackList();
		trackAdapter = new TrackListAdapter(this, tracks);
		trackAdapter.setListener(this);
		
		ListView listView = (ListView)super.findViewById(R.id.list);
		listView.setAdapter(trackAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mnu_herrco_data, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean res = false;
		
		// Every branch here returns true except the default, which defers to the superclass.
		switch (itemId)
		{
			case R.id.mnu_import:
				res = importTracks();
				break;
			case R.id.mnu_export:
				res = showExportDialog();
				break;
			case R.id.mnu_check_all:
				res = setAllChecked(true);
				break;
			case R.id.mnu_check_none:
				res = setAllChecked(false);
				break;
			case R.id.mnu_show_all:
				res = setAllVisible(true);
				break;
			case R.id.mnu_show_none:
				res = setAllVisible(false);
				break;
			case R.id.mnu_delete:
				res = confirmDelete();
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Every condition uses the visible-track count: Export, Check none and Delete appear when
		// at least one track is visible, and Check all appears while fewer than all tracks are
		// visible. Show all and Show none are always hidden.
		menu.findItem(R.id.mnu_export).setVisible(tracks.countVisibleTracks() > 0);
		menu.findItem(R.id.mnu_show_all).setVisible(false);
		menu.findItem(R.id.mnu_show_none).setVisible(false);
		menu.findItem(R.id.mnu_check_all).setVisible(tracks.countVisibleTracks() < tracks.size());
		menu.findItem(R.id.mnu_check_none).setVisible(tracks.countVisibleTracks() > 0);

		menu.findItem(R.id.mnu_delete).setVisible(tracks.countVisibleTracks() > 0);
		
		return true;
	}
}
