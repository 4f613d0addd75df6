/*
 * Runs the map screen with a Herrco client licence set through App.setLicense and checks survey
 * recording end to end. Menu items start and stop a survey, drive feeds GPS fixes through the
 * shadow location manager, and nmea sends GSA sentences whose DOP values gate the add button. The
 * bin dialogs opened by pressAdd write item rows, which rows, count, bins and mapPoint read back
 * with SQL from HerrcoTrackDatabase and TrackDatabase. Later tests open the survey list and export
 * DBK, KML and GPX files, reading each written file through the path in the result toast.
 */
package sollerix.toponavigator.maps.herrco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.StubServerRule;
import sollerix.toponavigator.maps.data.GpsTracker;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.views.MapView;
import sollerix.toponavigator.maps.views.StateButton;

/** The Herrco client's survey jobs, from behind the client-type check (App.setLicense as after a valid licence file). */
@RunWith(RobolectricTestRunner.class)
public class HerrcoSurveyTest {
	/**
	 * A single static rule instance serves the whole class; setUp still points each test's
	 * application at it.
	 */
	@ClassRule
	public static StubServerRule stubs = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private MapActivity map;
	private ShadowLocationManager gps;
	/**
	 * Fix timestamps start from this epoch value in milliseconds and grow by 5000 per fix.
	 */
	private long time = 1700000000000L;
	/**
	 * Counts fixes across drive calls, so the latitude keeps rising when a later call continues
	 * the route.
	 */
	private int fixes;
	private Location last;
	/**
	 * Sum of distanceTo between consecutive fixes, compared with the distance stored for the
	 * survey.
	 */
	private float driven;
	/**
	 * Longitude offset in degrees for the zigzag: 0.0002° at latitude 38 is about 17.5 m.
	 */
	private double zigzag = 0.0002;

	@Before
	public void setUp() throws Exception {
		setStatic(HerrcoTrackDatabase.class, "instance", null); // its file lives in the previous test's storage
		// Cleared as well, so the tracker from the previous test is not reused.
		setStatic(GpsTracker.class, "instance", null);
		stubs.pointAppAt(app);
		// Fine location is granted so the app can register for the simulated fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
	}

	@After
	public void tearDown() throws Exception {
		// The client type is static and outlives the test, so it is reset to Normal for whatever
		// test runs next.
		setStatic(App.class, "clientType", App.ClientType.Normal);
	}

	private void open(String license) {
		App.setLicense(license); // what LicenseManager does after a valid licence file
		map = Robolectric.buildActivity(MapActivity.class).setup().visible().get();
	}

	/** n GPS fixes along a zigzag (a straight line with zigzag 0), 20 m apart, 5 s apart */
	private void drive(int n) {
		for (int i = 0; i < n; i++, fixes++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			// Each fix moves 0.00018° north, about 20 m.
			l.setLatitude(37.98 + fixes * 0.00018);
			// fixes % 4 gives 0, 0, zigzag, zigzag, …, so the route steps sideways every two
			// fixes.
			l.setLongitude(23.72 + (fixes % 4 < 2 ? 0 : zigzag));
			l.setAltitude(100);
			l.setSpeed(4);
			l.setAccuracy(5);
			l.setTime(time += 5000);
			// The L suffix keeps the product in long arithmetic: 5000000000 is already beyond int
			// range.
			l.setElapsedRealtimeNanos(fixes * 5000000000L);
			if (last != null)
				driven += l.distanceTo(last);
			gps.simulateLocation(last = l);
			// Runs the listeners posted for this fix before the next one arrives.
			ShadowLooper.idleMainLooper();
		}
	}

	private void menu(int id) {
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(map).clickMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	private void nmea(String pdop, String vdop) {
		// pdop and vdop fill the PDOP and VDOP fields of a GSA sentence, with six satellites used
		// and HDOP fixed at 1.0.
		gps.simulateNmeaMessage("$GPGSA,A,3,01,02,03,04,05,06,,,,,,," + pdop + ",1.0," + vdop + "*00", time);
		ShadowLooper.idleMainLooper();
	}

	/** The add button, once the DOP values allow it: the dialog it opens */
	private Dialog pressAdd() {
		StateButton add = (StateButton) map.findViewById(R.id.imgHercoAdd);
		// DOP 2.5/3.1 enables the button, whereas the DOP test shows that 8.0/3.0 and 2.0/10.0
		// both disable it.
		nmea("2.5", "3.1");
		assertTrue(add.getEnabled());
		assertTrue(add.performClick());
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int... ids) {
		for (int id : ids) {
			// Each click is asserted and the looper idled, so a dialog opened by one click exists
			// before the next id is clicked.
			assertTrue(dialog.findViewById(id).performClick());
			ShadowLooper.idleMainLooper();
		}
	}

	/** One survey from the menu: fixes, a point with two blue bins, fixes */
	private void survey() {
		// Twelve fixes before and twelve after the bin point, so the point sits inside the
		// recorded route.
		menu(R.id.mnu_herco_start);
		drive(12);
		click(pressAdd(), R.id.imgLeftBlue, R.id.imgRightBlue, R.id.btnOk);
		drive(12);
		menu(R.id.mnu_herco_stop);
	}

	/** "bin_type/direction/quality" of each item row of the latest point, in order */
	private static String bins() {
		// The latest point is the highest point_id; its rows come back ordered by pointer, for
		// example "9/2/1 9/1/1".
		return rows("select bin_type, direction, quality from items where point_id = (select max(point_id) from items) order by pointer");
	}

	private static String rows(String sql) {
		SQLiteDatabase db = HerrcoTrackDatabase.getInstance().getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		// Columns are joined by "/" and rows by a space; the trailing space is trimmed, and count
		// parses the result of a single-value query.
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "/" : " ");
		c.close();
		db.close();
		return s.toString().trim();
	}

	/** pttype and client of the map point of the latest items */
	private static String mapPoint() {
		// The TrackDatabase row id of the map point linked to the newest items; "none" is returned
		// when no such row exists.
		long id = count("select max(db_point_id) from items");
		TrackDatabase.getInstance().acquire(); // the map reads its points in the background
		Cursor c = TrackDatabase.getInstance().getWritableDatabase().rawQuery("select pttype, client from point where ROWID = ?",
				new String[] { Long.toString(id) });
		String s = c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : "none";
		c.close();
		TrackDatabase.getInstance().release();
		return s;
	}

	/** The survey list, started from the Herrco menu */
	private HerrcoTracksActivity openList() {
		menu(R.id.mnu_herco_data);
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(HerrcoTracksActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric records the started intent without launching it, so the list activity is
		// built from that intent.
		return Robolectric.buildActivity(HerrcoTracksActivity.class, next).setup().visible().get();
	}

	/** Waits for the export thread's result toast and returns the written file's text */
	private static String exported() throws Exception {
		int shown = ShadowToast.shownToastCount();
		// Polls for up to 100 × 50 ms, five seconds, until the export thread shows a new toast.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Line one of the toast is the export_OK text and line two is the path of the written
		// file.
		String[] toast = ShadowToast.getTextOfLatestToast().split("\n");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.export_OK), toast[0]);
		return new String(Files.readAllBytes(Paths.get(toast[1])), StandardCharsets.UTF_8);
	}

	/** Export through the list's menu and ExportDialog: format button, file name, share box, OK */
	private static String export(HerrcoTracksActivity list, int button, boolean share) throws Exception {
		assertTrue(shadowOf(list).clickMenuItem(R.id.mnu_export));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("no KMZ here", View.GONE, dialog.findViewById(R.id.btn_kmzExport).getVisibility());
		// Button 0 keeps the dialog's default format, which the DBK/KML/GPX test shows to be KML.
		if (button != 0)
			dialog.findViewById(button).performClick();
		((EditText) dialog.findViewById(R.id.editTextFName)).setText("survey");
		((CheckBox) dialog.findViewById(R.id.checkSendEmail)).setChecked(share);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the dialog's OK
		return exported();
	}

	private static int occurrences(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so "a<P>b<P>" splits into three and counts
		// two.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private static long count(String sql) {
		return Long.parseLong(rows(sql));
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		// The fields are private statics, so they are opened by reflection before being set.
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void startAndStopFromTheMenuRecordsASurvey() {
		open("HERRCO01");
		menu(R.id.mnu_herco_start);
		assertTrue(MapView.getInstance().isRecording());
		StateButton add = (StateButton) map.findViewById(R.id.imgHercoAdd);
		assertEquals(View.VISIBLE, add.getVisibility());
		// Disabled until an NMEA sentence with acceptable DOP has arrived.
		assertFalse(add.getEnabled());
		drive(25);
		// After 25 fixes, 20 are in points_temp: two full batches of 10, with the last five still
		// unwritten.
		assertEquals("fixes stored in batches of 10", 20, count("select count(*) from points_temp"));
		menu(R.id.mnu_herco_stop);
		assertFalse(MapView.getInstance().isRecording());
		SQLiteDatabase db = HerrcoTrackDatabase.getInstance().getReadableDatabase();
		Cursor c = db.rawQuery("select RAWID, track_id, closed, distance from tracks", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long rowId = c.getLong(0), mapTrackId = c.getLong(1);
		assertEquals(1, c.getInt(2));
		// The stored distance must match the summed fix-to-fix distances within 0.1 m.
		assertEquals(driven, c.getDouble(3), 0.1);
		c.close();
		db.close();
		assertTrue(mapTrackId > 0 && TrackDatabase.getInstance().loadTrack((int) mapTrackId) != null);
		long points = count("select count(*) from points where track_id = " + rowId);
		// Simplification must drop some of the zigzag's fixes while keeping more than five.
		assertTrue("zigzag simplified: " + points, points > 5 && points < 25);
		// Stopping moves all fixes out of points_temp.
		assertEquals(0, count("select count(*) from points_temp"));
	}

	@Test
	public void addButtonFollowsDopAndOpensTheLicencesBinDialog() {
		open("HERRCO01");
		menu(R.id.mnu_herco_start);
		drive(5);
		StateButton add = (StateButton) map.findViewById(R.id.imgHercoAdd);
		// PDOP too high with VDOP fine, then the reverse; either one keeps the button disabled.
		nmea("8.0", "3.0");
		assertFalse(add.getEnabled());
		nmea("2.0", "10.0");
		assertFalse(add.getEnabled());

		Dialog blue = pressAdd(); // Blue: left/right blue bins, no green ones
		assertTrue(blue instanceof BinListDialog);
		assertEquals(View.GONE, blue.findViewById(R.id.frameBinsGreen).getVisibility());
		click(blue, R.id.imgLeftBlue, R.id.imgRightBlue, R.id.btnOk);
		// Left blue is stored with direction 2 and right blue with direction 1, both with bin type
		// 9 and quality 1.
		assertEquals("9/2/1 9/1/1", bins());
		assertEquals("18/1", mapPoint());
		// A second press at the same point returns the dialog already shown rather than a new one.
		assertSame("no second dialog for the same point", blue, pressAdd());

		// The licence changes without a restart, and the next add opens the dialog for the new
		// type.
		App.setLicense("HERRCO99"); // Glass: glass colours
		drive(3);
		Dialog glass = pressAdd();
		assertTrue(glass instanceof BinAddDialog);
		click(glass, R.id.imgAdd1, R.id.imgAdd3, R.id.btnOk);
		assertEquals("6/0/1 6/0/3", bins());

		App.setLicense("HERRCO00"); // BlueFull: details per blue bin, green bins too
		drive(3);
		Dialog full = pressAdd();
		click(full, R.id.imgLeftGreen, R.id.imgRightBlue);
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details instanceof PointDetailsDialog);
		click(details, R.id.imgBinTypePaper, R.id.imgBinQualityMinus, R.id.btnOk);
		click(full, R.id.btnOk);
		// The left green bin is type 0 with direction 2; the right blue one, set to paper with
		// quality minus in its details dialog, becomes type 1 with quality 3.
		assertEquals("0/2/1 1/1/3", bins());
		// Three points in all: one from each licence's dialog.
		assertEquals(3, count("select count(distinct db_point_id) from items"));
		assertEquals(3, count("select count(*) from points_temp where has_bin = 1"));
	}

	@Test
	public void tapOnABinPointEditsItsBins() throws Exception {
		open("HERRCO00");
		menu(R.id.mnu_herco_start);
		drive(6);
		Dialog added = pressAdd();
		click(added, R.id.imgLeftGreen, R.id.imgRightBlue);
		click(ShadowDialog.getLatestDialog(), R.id.imgBinTypePaper, R.id.imgDamageCap, R.id.btnOk);
		click(added, R.id.btnOk);
		menu(R.id.mnu_herco_stop);

		View decor = map.getWindow().getDecorView();
		// A 480×800 layout gives MapView a size, so latLonToScreen returns a usable position on
		// the screen.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		MapView view = MapView.getInstance();
		view.centerOn(last.getLatitude(), last.getLongitude());
		PointF at = view.latLonToScreen(last.getLongitude(), last.getLatitude(), true);
		Dialog editor = added;
		// Up to 50 rounds of 100 ms, each tapping down and up at the last fix's position, until a
		// dialog other than the add dialog opens.
		for (int i = 0; i < 50 && editor == added; i++) { // the map loads its points in the background
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
			view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y, 0));
			ShadowLooper.idleMainLooper();
			editor = ShadowDialog.getLatestDialog();
		}
		assertTrue(editor instanceof BinListDialog);
		ListView list = (ListView) editor.findViewById(R.id.lstBins);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the right blue bin, and it shows the damage cap icon set when the point was
		// added.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgDamageCap).getVisibility());
		list.performItemClick(null, 1, 1);
		click(ShadowDialog.getLatestDialog(), R.id.imgBinTypeMetal, R.id.imgBinDirty, R.id.btnOk);
		click(editor, R.id.btnOk);
		// The edited bin becomes type 4 with quality 1, while the green one stays as it was, and
		// the map point keeps pttype 18 and client 1.
		assertEquals("0/2/1 4/1/1", bins());
		assertEquals("1", rows("select clean from items where bin_type = 4"));
		assertEquals("18/1", mapPoint());

		menu(R.id.mnu_herco_start); // the edit leaves no survey open: a new one starts
		drive(3);
		menu(R.id.mnu_herco_stop);
		// The edit closed nothing, so the second start and stop record a second survey.
		assertEquals(2, count("select count(distinct track_id) from tracks"));
	}

	@Test
	public void surveyListChecksAndDeletes() throws Exception {
		open("HERRCO01");
		survey();
		survey();
		HerrcoTracksActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		assertTrue(shadowOf(list).clickMenuItem(R.id.mnu_check_none));
		assertEquals(0, count("select count(*) from tracks where checked = 1"));
		assertTrue(shadowOf(list).clickMenuItem(R.id.mnu_check_all));
		assertEquals(2, count("select count(*) from tracks where checked = 1"));
		// Both items are taken before the delete, so their ids can be checked afterwards.
		Track kept = (Track) rows.getAdapter().getItem(0), gone = (Track) rows.getAdapter().getItem(1);
		// Tapping row 0's check image unchecks it, leaving only the second survey checked for the
		// delete.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgCheck).performClick();
		assertEquals(1, count("select count(*) from tracks where checked = 1"));

		assertTrue(shadowOf(list).clickMenuItem(R.id.mnu_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(Long.toString(kept.getId()), rows("select RAWID from tracks"));
		assertTrue(TrackDatabase.getInstance().loadTrack((int) kept.getTrackId()) != null);
		// Deleting a survey also removes its linked track from TrackDatabase.
		assertTrue(TrackDatabase.getInstance().loadTrack((int) gone.getTrackId()) == null);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgCheck).performClick();
		// Row 0 is checked again first, so the DBK export covers only the kept survey.
		list.onExportChosen(0, "left.DBK"); // the deleted survey's bins are gone from the data book too
		String dbk = exported();
		assertEquals(1, occurrences(dbk, "<POLYLINE>"));
		assertEquals(1, occurrences(dbk, "<POINT>"));
	}

	@Test
	public void binsBetweenStraightStretchesKeepTheirVertex() throws Exception {
		open("HERRCO01");
		// With zigzag 0 all fixes lie on one line, so simplification would keep only the ends if
		// the bin point did not keep its vertex.
		zigzag = 0;
		survey();
		assertEquals(1, count("select count(*) from points where has_bin = 1"));
		openList().onExportChosen(0, "straight.DBK");
		exported();
		// The export adds no row to tracks.
		assertEquals("no made-up survey", 1, count("select count(*) from tracks"));
	}

	@Test
	public void exportOfEverySurveyKeepsTheTrackMadeOfAnOpenSurveysPoint() throws Exception {
		open("HERRCO01");
		survey();
		menu(R.id.mnu_herco_start); // its bin point is not yet among the stored survey points
		drive(12);
		click(pressAdd(), R.id.imgLeftBlue, R.id.imgRightBlue, R.id.btnOk);
		HerrcoTracksActivity list = openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.mnu_check_all)); // every stored survey in the export set
		list.onExportChosen(0, "open.DBK");
		// The stored survey gives one polyline, and the open survey's bin point gives the second.
		assertEquals("the stored survey and the one made of the open one's point", 2, occurrences(exported(), "<POLYLINE>"));
	}

	@Test
	public void editingABinPointsHeightOrPlaceChangesOnlyItsSurveyPoint() {
		open("HERRCO01");
		survey();
		long mapPointId = count("select max(db_point_id) from items");
		// Only the one survey point linked to this map point changes: every other point keeps the
		// altitude of 100 that drive sets.
		TrackDatabase.getInstance().updatePointAltitude(App.ClientType.Herrco, mapPointId, 555);
		assertEquals("555", rows("select alt from points where alt <> 100"));
		HerrcoTrackDatabase.setCoordinates(mapPointId, 38.5, 23.5);
		// After the move, the point at latitude 38.5 is the bin point.
		assertEquals("1", rows("select has_bin from points where lat = 38.5"));
	}

	@Test
	public void glassBinsOfTwoStoredRowsKeepTheirCounts() {
		open("HERRCO99");
		SQLiteDatabase db = HerrcoTrackDatabase.getInstance().getWritableDatabase();
		// Two rows for point 7, with complete values 5 and 3.
		db.execSQL("insert into items (point_id, pointer, bin_type, direction, quality, complete) values (7, 1, 6, 0, 1, 5), (7, 2, 6, 0, 1, 3)");
		db.close();
		GlassBinListAdapter bins = new GlassBinListAdapter(map, 7);
		assertEquals(1, bins.getCount());
		// Same type, direction and quality merge into one row, whose quantity is 5 + 3 = 8.
		assertEquals(8, ((HerrcoItem) bins.getItem(0)).getQuantity());
	}

	@Test
	public void surveyListExportsDbkKmlGpxAndShares() throws Exception {
		open("HERRCO01");
		survey();
		survey();
		HerrcoTracksActivity list = openList();

		list.onExportChosen(0, "survey.DBK"); // the dialog's TML/DBK choice, which it offers with a full licence only
		String dbk = exported();
		assertTrue(dbk.contains("<tml xmlns=\"http://maps.example/tml/1.0\">"));
		assertTrue(dbk.contains("<type>DATABOOK</type>") && dbk.contains("<client>HERRCO</client>") && dbk.contains("<clientID>1</clientID>"));
		assertEquals(2, occurrences(dbk, "<POLYLINE>"));
		assertEquals(2, occurrences(dbk, "<POINT>"));
		// Two surveys with one left and one right blue bin each give four BIN elements.
		assertEquals(4, occurrences(dbk, "<BIN>1$2$9$100000000</BIN>") + occurrences(dbk, "<BIN>2$1$9$100000000</BIN>"));
		for (String item : rows("select track_id, point_id from items group by point_id").split(" ")) {
			String[] ids = item.split("/"); // each bin point names its survey and its vertex, which carries its id
			// The TRACK_ID must be followed by the VERTEX_ID of the same point, and that vertex
			// must appear elsewhere as "#id," ending in CRLF.
			assertTrue(Pattern.compile("<TRACK_ID>" + ids[0] + "</TRACK_ID>\\s*<VERTEX_ID>" + ids[1] + "<").matcher(dbk).find());
			assertTrue(dbk.contains("#" + ids[1] + ",\r\n"));
		}

		String kml = export(list, 0, false);
		assertEquals(2, occurrences(kml, "<LineString>"));
		String gpx = export(list, R.id.btn_gpxExport, true);
		// The share box makes the export start a chooser, which wraps an ACTION_SEND carrying the
		// written file.
		assertEquals(2, occurrences(gpx, "<trk>"));
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The file name is the typed "survey" plus the upper-case GPX extension.
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("survey.GPX"));
	}
}
