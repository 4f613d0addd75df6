/*
 * Drives the map screen through synthetic touch events, its long-press popup menu, dialogs and the
 * find panel, then checks what TrackDatabase holds afterwards. Each test gets a fresh map from
 * DataScreensTest.startMap, and the helpers turn screen pixels into longitude and latitude with
 * map.screenToLatLon, so expected coordinates follow whatever centre and zoom the map has.
 * Background work such as place lists, elevations and reloads posts its results to the main
 * looper, so the helpers sleep and idle that looper until a condition holds. Touches share one
 * event clock, and content written straight to the database is only hit-testable after reload.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import sollerix.toponavigator.maps.data.Place;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.herrco.BinListDialog;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;
import sollerix.toponavigator.maps.views.PlaceFinderFragment;

/** The jobs that start on the map: long-press menu, waypoints, find-on-map, navigation points, track editing, legend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActionsTest {
	/**
	 * Its host() is where stubHeight asks for elevations, and startMap receives it, so the map's
	 * network requests reach the same stubs.
	 */
	@Rule
	public StubServerRule stubs = new StubServerRule();

	private MapActivity activity;
	private MapView map;
	/**
	 * Every drawFrame call draws here, as on a device's surface; 480x800 matches the screen size
	 * in LaunchTest.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	/**
	 * Event clock for touch: each event adds 20 ms to time, and down keeps the time of the last
	 * ACTION_DOWN, because MotionEvent.obtain needs the gesture's down time. A tap that starts at
	 * t+20 ends at t+40.
	 */
	private long time = SystemClock.uptimeMillis(), down;

	@Before
	public void openMapScreen() {
		// Drawing once before any touch means the first gesture meets a map that has drawn a
		// frame.
		activity = DataScreensTest.startMap(stubs);
		map = MapView.getInstance();
		map.drawFrame(canvas);
	}

	@After
	public void normalClient() {
		// One test switches to HERRCO01 partway through, so the licence is set back after every
		// test and the next test starts as a normal client.
		App.setLicense("NORMAL00");
	}

	@Test
	public void longPressSavesWaypointsAndAnEmptyNameTakesTheHint() throws Exception {
		double[] at1 = saveWaypointAt(150, 300, "Spring");
		// The empty name makes the dialog keep its hint as the label, which is WPT0002 for this
		// second point.
		double[] at2 = saveWaypointAt(150, 500, "");
		ArrayList<Waypoint> stored = TrackDatabase.getInstance().getPoints(false);
		assertEquals(2, stored.size());
		assertEquals("Spring", stored.get(0).getLabel());
		assertEquals("WPT0002", stored.get(1).getLabel());
		// Index 0 of the returned pair is longitude and index 1 is latitude; 1e-5 degrees is about
		// a metre.
		assertEquals(at1[1], stored.get(0).getLatitude(), 1e-5);
		assertEquals(at1[0], stored.get(0).getLongitude(), 1e-5);
		assertEquals(at2[1], stored.get(1).getLatitude(), 1e-5);
		assertEquals(at2[0], stored.get(1).getLongitude(), 1e-5);
	}

	@Test
	public void tapOnAWaypointEditsItOrShowsItOnTheMap() throws Exception {
		// The points sit 0.01 degrees either side of the centre, so they land at distinct screen
		// spots and a tap hits only one of them.
		map.addWaypoint(1, "Spring", "", map.getLongitude() - 0.01, map.getLatitude(), 0, "");
		map.addWaypoint(1, "Hut", "", map.getLongitude() + 0.01, map.getLatitude() - 0.01, 0, "");
		// The new points are drawn before the tap that has to find them.
		map.drawFrame(canvas);
		ArrayList<Waypoint> stored = TrackDatabase.getInstance().getPoints(false);
		// This takes longitude first, the same order as addWaypoint.
		PointF spring = map.latLonToScreen(stored.get(0).getLongitude(), stored.get(0).getLatitude(), true);
		tap(spring.x, spring.y);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Spring", field(dialog, R.id.inputText).getText().toString());
		field(dialog, R.id.inputText).setText("Cold spring");
		field(dialog, R.id.inputTextComment).setText("water all year");
		// The dialogs here save on the negative button, as saveWaypointAt does too.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Waypoint edited = TrackDatabase.getInstance().getPoints(false).get(0);
		assertEquals("Cold spring", edited.getLabel());
		assertEquals("water all year", edited.getDescription());

		Waypoint hut = stored.get(1);
		PointF at = map.latLonToScreen(hut.getLongitude(), hut.getLatitude(), true);
		tap(at.x, at.y);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hut", field(dialog, R.id.inputText).getText().toString());
		// Show on map closes the dialog and puts the map's centre exactly on the point, to 1e-9.
		dialog.findViewById(R.id.buttonShowOnMap).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(hut.getLatitude(), map.getLatitude(), 1e-9);
		assertEquals(hut.getLongitude(), map.getLongitude(), 1e-9);

		// a Herrco bin point opens its bin editor instead
		App.setLicense("HERRCO01");
		// 0.01 degrees north of the hut, so the tap cannot hit the hut instead.
		Waypoint bin = new Waypoint(hut.getLongitude(), hut.getLatitude() + 0.01);
		bin.setClientType(App.ClientType.Herrco);
		bin.setIconType(18); // as HerrcoTrackDatabase stores its bin points
		// Written straight to the database, so the map only knows about it after reload.
		TrackDatabase.getInstance().insertPoint(bin);
		reload();
		at = map.latLonToScreen(bin.getLongitude(), bin.getLatitude(), true);
		tap(at.x, at.y);
		// The bin editor is not an AlertDialog, so the generic dialog shadow is queried.
		assertTrue(ShadowDialog.getLatestDialog() instanceof BinListDialog);
	}

	@Test
	public void aLabelledWaypointWhoseIconDoesNotDecodeIsStillDrawn() {
		Waypoint spring = new Waypoint(map.getLongitude(), map.getLatitude());
		spring.setLabel("Spring");
		spring.setIconType(1);
		ReflectionHelpers.setField(spring, "icon", null); // as when the icon resource fails to decode
		// There is no assertion: the test passes if drawing a label without its icon throws
		// nothing.
		spring.draw(map, canvas, 0, 1, true);
	}

	@Test
	public void moveButtonSetsTheMapCentreAndItsElevation() throws Exception {
		longPress(200, 400);
		clickMenuItem(R.drawable.data_wpt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// moveTo takes latitude first, unlike addWaypoint.
		map.moveTo(39.5, 21.5, 0); // the user pans to another place meanwhile
		field(dialog, R.id.inputTextLat).setText(String.valueOf(37.97123456789012)); // as many decimals as a point shows
		// Move takes the map's current centre, not the long-press point and not the latitude typed
		// above. The elevation then arrives in the background, and the field shows "0" until it
		// does.
		dialog.findViewById(R.id.buttonMove).performClick();
		final EditText alt = field(dialog, R.id.inputTextAlt);
		waitFor(() -> !alt.getText().toString().equals("0"));
		assertEquals(39.5, Double.parseDouble(field(dialog, R.id.inputTextLat).getText().toString()), 1e-6);
		assertEquals(21.5, Double.parseDouble(field(dialog, R.id.inputTextLon).getText().toString()), 1e-6);
		// The expected height comes from the stub itself, so the test holds for whatever number
		// the stub returns.
		assertEquals(stubHeight(39.5, 21.5), Double.parseDouble(alt.getText().toString()), 1e-9);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Waypoint stored = TrackDatabase.getInstance().getPoints(false).get(0);
		assertEquals(stubHeight(39.5, 21.5), stored.getAltitude(), 1e-9);
		assertEquals(39.5, stored.getLatitude(), 1e-6);

		// a point's elevation asked by latitude and longitude opens the dialog there
		activity.addWaypointAt(38.25, 21.75);
		// A new dialog appears only after the elevation lookup for this point answers.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog at = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(38.25, Double.parseDouble(field(at, R.id.inputTextLat).getText().toString()), 1e-6);
		assertEquals(21.75, Double.parseDouble(field(at, R.id.inputTextLon).getText().toString()), 1e-6);
		assertEquals(stubHeight(38.25, 21.75), Double.parseDouble(field(at, R.id.inputTextAlt).getText().toString()), 1e-9);
	}

	@Test
	public void findOnMapListsNearbyPlacesByDistanceAndMovesThere() throws Exception {
		PlaceFinderFragment finder = finder();
		longPress(240, 400);
		clickMenuItem(R.drawable.find_nav);
		// Under the NORMAL00 licence the menu item leaves the panel hidden.
		assertTrue("without a full licence the panel stays closed", finder.isHidden());

		// what showFindOnMapAt does behind its licence gate
		double[] ll = showFinderAt(finder, 240, 400);
		// showFinderAt opens the panel without the licence check, so the list can be checked
		// anyway.
		ListView list = (ListView) finder.getView().findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		String[] names = { "Athens", "Acropolis of Athens", "Piraeus" };
		for (int i = 0; i < 3; i++) {
			Place place = (Place) list.getAdapter().getItem(i);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.place_desc)).getText().toString());
			// GeoMath.distance takes latitude, longitude pairs. The 50 m tolerance covers label
			// rounding: "8.1 km" stands for anything from 8050 to 8150 m.
			assertEquals(GeoMath.distance(ll[1], ll[0], place.latitude, place.longitude),
					metres(((TextView) row.findViewById(R.id.distance)).getText().toString()), 50);
		}
		// Row 2 is Piraeus; picking it centres the map there at zoom 12.
		list.performItemClick(null, 2, 0);
		assertEquals(37.942, map.getLatitude(), 1e-6);
		assertEquals(23.6465, map.getLongitude(), 1e-6);
		assertEquals(12, map.getZoom());

		// a single place near the point: its distance is shown right too
		map.moveTo(36.40, 28.20, 0);
		// Around this centre the stub lists a single place.
		ll = showFinderAt(finder, 240, 400);
		assertEquals(1, list.getAdapter().getCount());
		Place rhodes = (Place) list.getAdapter().getItem(0);
		assertEquals(GeoMath.distance(ll[1], ll[0], rhodes.latitude, rhodes.longitude),
				metres(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance)).getText().toString()), 50);

		// asked for again while the places of another point still load: the point asked for last is listed
		finder.loadPlaces(37.94, 23.65);
		// The loop spins for up to a second until the first request is actually loading, so the
		// second request overlaps it.
		for (int i = 0; i < 100 && !ReflectionHelpers.<Boolean>getStaticField(PlaceFinderFragment.class, "placesLoading"); i++)
			Thread.sleep(10);
		finder.loadPlaces(ll[1], ll[0]);
		Thread.sleep(300);
		// After the sleep the late Athens answer, with three rows, must not replace the single row
		// asked for last.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(rhodes.name, ((Place) list.getAdapter().getItem(0)).name);
	}

	@Test
	public void navigationPointsAndRoutesFromTheFindPanel() throws Exception {
		PlaceFinderFragment finder = finder();
		View panel = finder.getView();
		Location fix = new Location("gps");
		fix.setLatitude(38.0);
		fix.setLongitude(23.8);
		map.onLocationChanged(fix);
		showFinderAt(finder, 240, 400);
		panel.findViewById(R.id.btnSetStartGPS).performClick();
		// The start point takes the last fix from onLocationChanged and gets the label from the
		// route_curGPSLocation string.
		assertEquals(activity.getString(R.string.route_curGPSLocation), map.get_nav_start().getLabel());
		assertEquals(38.0, map.get_nav_start().getLatitude(), 1e-6);
		panel.findViewById(R.id.btnClearRoute).performClick();
		assertNull(map.get_nav_start());

		// Auto-centre is switched off before the row click and the moveTo below set the centre.
		map.setAutoCenter(false);
		((ListView) panel.findViewById(R.id.listView1)).performItemClick(null, 2, 0);
		// Clicking row 2 picks Piraeus before the start button is pressed.
		panel.findViewById(R.id.btnSetStart).performClick(); // takes the tapped row
		assertEquals("Piraeus", map.get_nav_start().getLabel());
		map.moveTo(38.25, 21.74, 0);
		showFinderAt(finder, 240, 400);
		// No row has been tapped since the list reloaded, and the destination is Patras, the place
		// listed for this centre.
		panel.findViewById(R.id.btnSetDest).performClick();
		assertEquals("Patras", map.get_nav_dest().getLabel());
		map.drawFrame(canvas);
		// the length preview of every profile comes from the routing stub
		final View options = panel.findViewById(R.id.routingButtons);
		// The routing buttons appear once the length previews arrive from the routing stub.
		waitFor(() -> options.getVisibility() == View.VISIBLE);
		assertTrue(((TextView) panel.findViewById(R.id.routing_fast_dist)).getText().toString().endsWith("km"));
		panel.findViewById(R.id.routing_fast).performClick();
		// Both the fast and the short profile are chosen, so two routes are requested.
		panel.findViewById(R.id.routing_short).performClick();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.btnGetRoute).getVisibility());
		panel.findViewById(R.id.btnGetRoute).performClick();
		// both routes are shown over the map, which then shows them whole
		waitFor(() -> Math.abs(map.getLongitude() - (23.6465 + 21.7346) / 2) < 0.01);
		assertEquals((37.942 + 38.2466) / 2, map.getLatitude(), 0.01);
		map.drawFrame(canvas);

		longPress(240, 400);
		clickMenuItem(R.drawable.del_nav_points);
		assertNull(map.get_nav_start());
		assertNull(map.get_nav_dest());
		// Get route with the points gone: the wait ends at once
		panel.findViewById(R.id.btnGetRoute).performClick();
		// With both points gone, the progress dialog that Get route opens must close on its own.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		Track line = DataScreensTest.track("Line", 23.7, 37.9, 0, 23.8, 38.0, 0); // a line of one part
		line.setNavDest(new Waypoint(23.9, 38.1));
		// The track arguments are longitude, latitude and altitude triples. Two points plus the
		// navigation destination make three.
		assertEquals(3, line.getPointCount());
	}

	/** Shows the find-on-map panel and loads the places around the screen point, as MapActivity.showFindOnMapAt does */
	private double[] showFinderAt(PlaceFinderFragment finder, float x, float y) throws Exception {
		// commitNow shows the fragment at once, so its view and list are there for the lines
		// below.
		activity.getSupportFragmentManager().beginTransaction().show(finder).commitNow();
		double[] ll = new double[2];
		map.screenToLatLon(x, y, ll);
		// Unlike screenToLatLon's output, loadPlaces takes latitude first.
		finder.loadPlaces(ll[1], ll[0]);
		final ListView list = (ListView) finder.getView().findViewById(R.id.listView1);
		// This waits only until an adapter is set, so callers check the row count themselves.
		waitFor(() -> list.getAdapter() != null);
		return ll;
	}

	private PlaceFinderFragment finder() {
		return (PlaceFinderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.findonmap_holder);
	}

	/** "850 m" or "8.1 km" in metres */
	private static double metres(String label) {
		String[] parts = label.split(" ");
		// "850 m" gives 850 and "8.1 km" gives 8100; a label without a space throws
		// ArrayIndexOutOfBoundsException.
		return Double.parseDouble(parts[0]) * (parts[1].equals("km") ? 1000 : 1);
	}

	@Test
	public void editsAStoredTrackAtItsVertices() throws Exception {
		// Six vertices that zigzag down the screen, far enough apart that each touch below hits a
		// single vertex.
		float[][] xy = { { 100, 150 }, { 300, 220 }, { 120, 320 }, { 340, 420 }, { 130, 520 }, { 330, 640 } };
		Track track = null;
		for (float[] p : xy) {
			// Each vertex is stored at the map position under its pixel, so later touches at these
			// pixels find it while the centre stays put.
			Waypoint vertex = new Waypoint(lonLat(p[0], p[1])[0], lonLat(p[0], p[1])[1]);
			if (track == null)
				track = new Track(vertex);
			else
				track.appendPoint(vertex);
		}
		assertTrue(track.saveToDatabase("Ridge", false));
		reload();
		// Tapping the first vertex selects the track, which makes its vertices draggable and adds
		// vertex items to the menu.
		tap(100, 150); // selects the track

		// drag vertex 1 to a new place
		touch(MotionEvent.ACTION_DOWN, 300, 220);
		// The drag moves vertex 1 in 10-pixel steps from (300, 220) to (340, 260); the point count
		// must stay 6.
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, 300 + 10 * i, 220 + 10 * i);
		touch(MotionEvent.ACTION_UP, 340, 260);
		Track stored = storedTracks().get(0);
		assertEquals(6, stored.getPointCount());
		assertEquals(lonLat(340, 260)[1], stored.getPoint(1).getLatitude(), 1e-5);

		// delete vertex 2
		longPress(120, 320);
		// With vertex 2 deleted, five points remain, and the old vertex 3 at (340, 420) moves to
		// index 2.
		clickMenuItem(R.drawable.del_vertex);
		stored = storedTracks().get(0);
		assertEquals(5, stored.getPointCount());
		assertEquals(lonLat(340, 420)[1], stored.getPoint(2).getLatitude(), 1e-5);

		// split at the (new) vertex 2: two tracks of three points
		longPress(340, 420);
		// The split shares the cut vertex: indices 0 to 2 and 2 to 4 of five points make two
		// tracks of three.
		clickMenuItem(R.drawable.split_vertex);
		ArrayList<Track> parts = storedTracks();
		assertEquals(2, parts.size());
		assertEquals(3, parts.get(0).getPointCount());
		assertEquals(3, parts.get(1).getPointCount());

		// join them again: select the first, long-press on the second
		reload();
		// reload makes the map show both parts, and the tap selects the first part at (100, 150).
		tap(100, 150);
		longPress(330, 640);
		clickMenuItem(R.drawable.union_lines);
		ArrayList<Track> joined = storedTracks();
		assertEquals(1, joined.size());
		// Joining gives 3 + 3 - 1 = 5, with the shared vertex kept once, from (100, 150) to (330,
		// 640).
		assertEquals(5, joined.get(0).getPointCount()); // the shared vertex once
		assertEquals(lonLat(100, 150)[1], joined.get(0).getPoint(0).getLatitude(), 1e-5);
		assertEquals(lonLat(330, 640)[1], joined.get(0).getPoint(4).getLatitude(), 1e-5);
	}

	@Test
	public void digitizesATrackAndTurnsAVertexIntoAWaypoint() throws Exception {
		longPress(100, 200);
		// The new line starts at the long-press point (100, 200), and each later tap adds a
		// vertex.
		clickMenuItem(R.drawable.digitize_n);
		tap(300, 300);
		tap(150, 450);
		longPress(150, 450);
		// Finishing at (150, 450) saves three points: (100, 200), (300, 300) and (150, 450).
		clickMenuItem(R.drawable.digitize_p);
		ArrayList<Track> stored = storedTracks();
		assertEquals(1, stored.size());
		assertEquals(3, stored.get(0).getPointCount());
		assertEquals(lonLat(300, 300)[0], stored.get(0).getPoint(1).getLongitude(), 1e-5);

		reload();
		tap(100, 200);
		longPress(300, 300);
		// The waypoint dialog opens at the middle vertex's coordinates.
		clickMenuItem(R.drawable.vertex_to_wpt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Waypoint point = TrackDatabase.getInstance().getPoints(false).get(0);
		assertEquals(lonLat(300, 300)[1], point.getLatitude(), 1e-5);
		assertEquals(lonLat(300, 300)[0], point.getLongitude(), 1e-5);

		longPress(150, 450);
		// Deleting the selected line leaves no stored track.
		clickMenuItem(R.drawable.del_lines);
		assertEquals(0, storedTracks().size());
	}

	@Test
	public void legendOpensFromSettingsAndShowsItsPage() {
		shadowOf(activity).clickMenuItem(R.id.mnu_main_id_Settings);
		// The settings screen is built from the intent the menu item started.
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent open = settings.findPreference("legend").getIntent();
		assertEquals(LegendView.class.getName(), open.getComponent().getClassName());
		LegendView legend = Robolectric.buildActivity(LegendView.class, open).setup().get();
		// The base dir is concatenated without a separator, so it is expected to end with one.
		File page = new File(TrackDatabase.getBaseDir() + "Legend/Legend.htm");
		assertTrue(page.isFile());
		assertTrue(page.length() > 0);
		assertEquals("file://" + page.getPath(), shadowOf(legend.webView).getLastLoadedUrl());
	}

	private double[] lonLat(float x, float y) {
		// Returns longitude then latitude for the pixel under the map's current centre and zoom.
		double[] ll = new double[2];
		map.screenToLatLon(x, y, ll);
		return ll;
	}

	/** The stored tracks, as the map loads them */
	private static ArrayList<Track> storedTracks() {
		ArrayList<Track> result = new ArrayList<Track>();
		PointStyle[] styles = TrackDatabase.getInstance().getTracks(false, false);
		// A null array from getTracks gives an empty list; each entry's index is the key loadTrack
		// takes.
		for (int i = 0; styles != null && i < styles.length; i++)
			result.add(TrackDatabase.getInstance().loadTrack(styles[i].index));
		return result;
	}

	/** Lets the map load the stored content again, as it does in its background thread */
	private void reload() throws InterruptedException {
		// reloadTracks works in the background, so a fixed second's wait and an idle looper come
		// before drawing.
		map.reloadTracks();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		map.drawFrame(canvas);
	}

	/** The elevation stub's answer for the point */
	private double stubHeight(double lat, double lon) throws Exception {
		// Points are given as latitude,longitude; the body is a single number, trimmed before it
		// is parsed.
		java.net.URL url = new java.net.URL("http://" + stubs.host() + "/service/php/elevation.php?points=" + lat + "," + lon);
		try (java.io.InputStream in = url.openStream()) {
			return Double.parseDouble(new String(in.readAllBytes(), "UTF-8").trim());
		}
	}

	/** Runs the main looper until the condition holds (background threads post their results there) */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// This waits at most 100 rounds of 100 ms, about ten seconds, and then fails with an
		// AssertionError instead of hanging.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Long-press at (x, y), the menu's waypoint item, then OK with the name typed; returns the point's lon, lat */
	private double[] saveWaypointAt(float x, float y, String name) throws Exception {
		// Besides saving, this checks that the dialog opens at the long-press point to 1e-6
		// degrees.
		longPress(x, y);
		clickMenuItem(R.drawable.data_wpt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		double[] ll = new double[2];
		map.screenToLatLon(x, y, ll);
		assertEquals(ll[1], Double.parseDouble(field(dialog, R.id.inputTextLat).getText().toString()), 1e-6);
		assertEquals(ll[0], Double.parseDouble(field(dialog, R.id.inputTextLon).getText().toString()), 1e-6);
		field(dialog, R.id.inputText).setText(name);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		return ll;
	}

	private static EditText field(AlertDialog dialog, int id) {
		// An id missing from the dialog gives null.
		return (EditText) dialog.findViewById(id);
	}

	/** Holds a finger at (x, y) until the long-press menu opens */
	private void longPress(float x, float y) throws InterruptedException {
		// Any later popup counts as the long-press menu, so the one already open is recorded
		// first.
		final PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The event clock advances only 20 ms before the UP, yet the menu opens during this real
		// wait, so detecting the long press does not depend on the events' timestamps.
		Thread.sleep(1000);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Clicks the row of the open context menu that shows the icon */
	private void clickMenuItem(int iconRes) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		// The icon is matched by drawable constant state, which drawables loaded from the same
		// resource share through the resource cache.
		Object icon = activity.getResources().getDrawable(iconRes).getConstantState();
		for (int i = 0; i < rows.getChildCount(); i++) {
			ImageView image = (ImageView) rows.getChildAt(i).findViewById(R.id.iv_icon);
			if (image != null && image.getDrawable() != null && image.getDrawable().getConstantState() == icon) {
				rows.getChildAt(i).performClick();
				ShadowLooper.idleMainLooper();
				// A click has to close the menu as well as run the item.
				assertFalse(popup.isShowing());
				return;
			}
		}
		// The error names the icon's resource entry so a missing item is easy to find.
		throw new AssertionError("no menu item with icon " + activity.getResources().getResourceEntryName(iconRes));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Drawing after the tap lets the next touch meet a frame that shows the selection or
		// change.
		map.drawFrame(canvas);
	}

	private void touch(int action, float x, float y) {
		time += 20;
		if (action == MotionEvent.ACTION_DOWN)
			down = time;
		// Meta state is 0, with no modifier keys.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		map.dispatchTouchEvent(event);
		event.recycle();
		// The looper is idled after every event so work the view posted, such as a long-press
		// callback or an opening dialog, runs before the next step.
		ShadowLooper.idleMainLooper();
	}
}

