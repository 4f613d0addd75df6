/*
 * Runs the waypoint, track and route screens under Robolectric and checks what their clicks store.
 * Every test starts the map activity against the stub server rule, stores data through
 * TrackDatabase or the Track save methods, opens a tab screen from a main-menu item, then clicks
 * rows, menu items and dialog buttons. Shared helpers build tracks from flat coordinate triples,
 * lay views out at a fixed 480 by 800 size, and find a view inside a shown list row. Dialogs are
 * fetched as the latest one shown, so each lookup must follow the click that opened it, and the
 * main looper is idled after saving buttons so posted work runs before the asserts.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.views.GraphDialog;
import sollerix.toponavigator.maps.views.MapView;

/** The data screens: waypoint, track and route lists with their rows, header buttons, menus and dialogs */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
	/**
	 * Each test passes this rule to startMap, which points the application at it before the map
	 * activity is built.
	 */
	@Rule
	public StubServerRule stubs = new StubServerRule();

	/** The map screen laid out at 480x800, as the tests of the data screens start from it */
	static MapActivity startMap(StubServerRule stubs) {
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		// setup takes the activity through creation and resume, and visible attaches its window,
		// so the decor view exists for layOut to size.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().visible().get();
		// Without this layout pass the later screens and the map view would have no size.
		layOut(map);
		return map;
	}

	static void layOut(Activity activity) {
		layOut(activity.getWindow().getDecorView());
	}

	static void layOut(View decor) {
		// Idling first runs posted work such as adapter updates; the EXACTLY specs then force the
		// decor to 480 by 800 whatever its content wants.
		ShadowLooper.idleMainLooper();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Measuring alone sets no positions; layout gives the views bounds, so a ListView creates
		// rows that getChildAt can return.
		decor.layout(0, 0, 480, 800);
	}

	/** The tab screen a main-menu item starts, shown on the given tab */
	static ActivityController<? extends TabActivity> openTabs(MapActivity map, int menuItem, int tab) throws Exception {
		shadowOf(map).clickMenuItem(menuItem);
		// The menu click must have started an activity; with none, next is null and getComponent
		// throws.
		Intent next = shadowOf(map).getNextStartedActivity();
		// The class named in the intent is loaded and narrowed with asSubclass, which throws
		// ClassCastException if it is not a TabActivity; the intent itself is handed on so the
		// screen sees its extras.
		ActivityController<? extends TabActivity> tabs = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(TabActivity.class), next).setup().visible();
		// The tab is switched after setup, and only then laid out, so the rows of the chosen tab's
		// list are the ones created.
		tabs.get().getTabHost().setCurrentTab(tab);
		layOut(tabs.get());
		return tabs;
	}

	/** A track saved as the recorder saves one, through the given (lon, lat, alt) triples */
	static Track track(String name, double... lonLatAlt) {
		// At least one triple is needed, as the first creates the Track and setName follows; a
		// length not divisible by three runs past the array.
		Track track = null;
		for (int i = 0; i < lonLatAlt.length; i += 3) {
			Waypoint point = new Waypoint(lonLatAlt[i], lonLatAlt[i + 1]);
			point.setAltitude(lonLatAlt[i + 2]);
			// i grows by 3, so points are 60 s apart: the second gets the base plus 60000 ms, the
			// third plus 120000 ms.
			point.setTime(1700000000000L + i * 20000L);
			if (track == null)
				track = new Track(point);
			else
				track.appendPoint(point);
		}
		track.setName(name);
		return track;
	}

	/** Two stored tracks: Walk (4 points, 100-200 m) and Ride (3 points, 250-300 m) */
	static void saveTwoTracks() {
		// Walk's altitudes 100, 150, 120, 200 give the 100 m range and 130 m ascent (50 + 80) that
		// the properties test expects.
		track("Walk", 23.70, 37.97, 100, 23.71, 37.98, 150, 23.72, 37.975, 120, 23.73, 37.99, 200).saveToDatabase("Walk", false);
		track("Ride", 23.80, 38.00, 300, 23.82, 38.01, 250, 23.84, 38.03, 280).saveToDatabase("Ride", false);
	}

	/** Three stored waypoints, as the waypoint dialog stores them: Spring, Chapel, Peak */
	static void saveThreeWaypoints() {
		// The order here is the list order the waypoints test relies on, with Chapel in row 1.
		String[] names = { "Spring", "Chapel", "Peak" };
		for (int i = 0; i < 3; i++) {
			// Each further point lies 0.01 degrees further in both coordinates and 100 m higher,
			// with icon types 1 to 3.
			Waypoint point = new Waypoint(23.75 + i * 0.01, 37.96 + i * 0.01);
			point.setLabel(names[i]);
			point.setAltitude(400 + i * 100);
			point.setIconType(i + 1);
			TrackDatabase.getInstance().insertPoint(point);
		}
	}

	static View row(ListView list, int position, int id) {
		// getChildAt counts only shown children, so the adapter position is shifted by the first
		// visible position; a row off screen gives null and findViewById throws.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	static PointStyle[] storedTracks() {
		// A null result becomes an empty array so callers can read its length, as the delete test
		// does after removing a track.
		PointStyle[] tracks = TrackDatabase.getInstance().getTracks(false, true);
		return tracks == null ? new PointStyle[0] : tracks;
	}

	@Test
	public void waypointsTabHidesRemembersSelectionAndDeletesChecked() throws Exception {
		MapActivity map = startMap(stubs);
		saveThreeWaypoints();
		ActivityController<? extends TabActivity> tabs = openTabs(map, R.id.mnu_main_id_MngWaypoints, 0);
		WayPointsManager wpts = WayPointsManager.getInstance();
		ListView list = wpts.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Chapel", ((TextView) row(list, 1, R.id.trackList_desc)).getText().toString());

		row(list, 1, R.id.trackList_track_btn_Visible).performClick();
		// getPoints(true) keeps insertion order, so index 1 is Chapel, the row whose button was
		// clicked.
		assertFalse(TrackDatabase.getInstance().getPoints(true).get(1).getShowLabel());

		// all checked when the screen is left: all checked when it comes back
		tabs.pause().resume();
		// A null stored selection goes with every row being checked.
		assertNull(Preferences.getSelectionWpt());
		layOut(tabs.get());
		row(list, 0, R.id.trackList_track_btn_Check).performClick();
		tabs.pause().resume();
		// After Spring's check box is clicked the stored selection holds only Spring's group id,
		// and the delete below removes the two others and keeps Spring.
		int springId = TrackDatabase.getInstance().getPoints(true).get(0).getGroupId();
		assertArrayEquals(new int[] { springId }, Preferences.getSelectionWpt());

		shadowOf(wpts).clickMenuItem(R.id.data_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete 2 waypoints?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion finishes only after the looper runs, so the database and adapter are read
		// afterwards.
		ShadowLooper.idleMainLooper();
		ArrayList<Waypoint> left = TrackDatabase.getInstance().getPoints(true);
		assertEquals(1, left.size());
		assertEquals("Spring", left.get(0).getLabel());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void tracksTabHidesAndLocatesTheTrackOfTheRow() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		TracksManager trks = TracksManager.getCurrent();
		ListView list = trks.getListView();
		// The header shows the number of stored tracks; row 1 is Ride because tracks list in
		// saving order.
		assertEquals("Tracks (2)", trks.headerText.getText().toString());
		assertEquals("Ride", ((TextView) row(list, 1, R.id.trackList_desc)).getText().toString());

		row(list, 0, R.id.trackList_track_btn_Visible).performClick();
		assertFalse(storedTracks()[0].visible);
		assertTrue(storedTracks()[1].visible);

		// The expected centre is the middle of Ride's bounds: latitude between 38.00 and 38.03
		// gives 38.015, longitude between 23.80 and 23.84 gives 23.82.
		row(list, 1, R.id.trackList_track_btn_locate).performClick();
		assertTrue(trks.isFinishing());
		MapView view = MapView.getInstance();
		assertEquals(38.015, view.getLatitude(), 0.001);
		assertEquals(23.82, view.getLongitude(), 0.001);
	}

	@Test
	public void trackPropertiesShowStatisticsAndSaveNameColourRampAndWidth() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		PointStyle before = storedTracks()[0];
		row(TracksManager.getCurrent().getListView(), 0, R.id.trackList_desc).performClick();
		AlertDialog props = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Walk", ((EditText) props.findViewById(R.id.inputName)).getText().toString());
		// Walk's four points give count 4, a 200 - 100 = 100 m range and a 130 m ascent.
		assertEquals("4", ((TextView) props.findViewById(R.id.ptcount)).getText().toString());
		assertEquals("100 m", ((TextView) props.findViewById(R.id.alt_diff)).getText().toString());
		assertEquals("130 m", ((TextView) props.findViewById(R.id.alt_asc)).getText().toString());

		((EditText) props.findViewById(R.id.inputName)).setText("Morning walk");
		props.findViewById(R.id.btnColor1).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker must be laid out before the touch, or the wheel has no size and the touch
		// point is meaningless.
		layOut(picker.getWindow().getDecorView());
		View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// The touch lands 10 px right of the root's centre, half way down the wheel less a few
		// pixels; the colour it picks is the one asserted after saving.
		float x = wheel.getRootView().getWidth() / 2f + 10, y = (wheel.getHeight() - 5) / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		((Spinner) props.findViewById(R.id.spinnerColor)).setSelection(3);
		ShadowLooper.idleMainLooper();
		props.findViewById(R.id.btn_size_minus).performClick();
		// The negative-position button is the one that saves, as the asserts below show.
		props.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		PointStyle after = storedTracks()[0];
		assertEquals("Morning walk", after.label);
		assertEquals(0xFFFF0000, after.color);
		assertEquals(3, after.colorMode);
		// One press of the minus button lowers the stored width by exactly one.
		assertEquals(before.size - 1, after.size);

		// OK with the name emptied keeps the track's name
		row(TracksManager.getCurrent().getListView(), 0, R.id.trackList_desc).performClick();
		props = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) props.findViewById(R.id.inputName)).setText("");
		props.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Morning walk", storedTracks()[0].label);

		// a style whose track is not loaded, stored with a colour ramp, shows no range labels
		TrackPropertiesDialog noTrack = new TrackPropertiesDialog();
		// With a null track only the stored style is known, so the range labels stay empty.
		noTrack.setTrack(null, storedTracks()[0], false);
		noTrack.show(TracksManager.getCurrent(), storedTracks()[0], false);
		// The dialog is laid out before reading so its label text has been filled in.
		layOut(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertEquals("", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnLabel0)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartButtonPlotsTheCheckedTracks() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		View chartButton = TracksManager.getCurrent().chartButton;
		assertEquals(View.VISIBLE, chartButton.getVisibility());
		chartButton.performClick();
		Dialog graph = ShadowDialog.getLatestDialog();
		assertTrue(graph instanceof GraphDialog && graph.isShowing());
		layOut(graph.getWindow().getDecorView());
		ShadowLooper.idleMainLooper();
		View chart = graph.findViewById(R.id.chart);
		// The chart must have a non-zero size from the layout above, or createBitmap throws.
		Bitmap plot = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(plot));
		int lineColor = storedTracks()[0].color;
		// Only pixels exactly equal to the first track's colour are counted.
		assertTrue("the tracks' altitude lines are drawn", pixels(plot, lineColor) > 100);

		// resized, the grid keeps its horizontal target: 30 scaled by the plot's width to height
		chart.layout(0, 0, 403, 303);
		chart.layout(0, 0, 303, 403);
		// The checked value is 30 * 300 / 400 = 22.5; the two layouts in turn make sure the size
		// really changes before the read.
		assertEquals(30 * 300f / 400, ReflectionHelpers.<Float>getField(chart, "xStep"), 0.01);
		// a checked track that no longer loads is left out; the ones after it are still drawn
		TrackDatabase.getInstance().deleteTrack(storedTracks()[0].index, false);
		// Clearing to zero means the count comes only from the new drawing; the layout back to the
		// bitmap's size restores the first plot size.
		plot.eraseColor(0);
		chart.layout(0, 0, plot.getWidth(), plot.getHeight());
		chart.draw(new Canvas(plot));
		assertTrue("the other track's line is drawn", pixels(plot, lineColor) > 50);
	}

	private static int pixels(Bitmap plot, int color) {
		// Counts exact ARGB matches only, so blended edge pixels are not included.
		int n = 0;
		for (int px = 0; px < plot.getWidth(); px++)
			for (int py = 0; py < plot.getHeight(); py++)
				if (plot.getPixel(px, py) == color)
					n++;
		return n;
	}

	@Test
	public void deleteAsksForTheCheckedTrackAndDeletesIt() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		TracksManager trks = TracksManager.getCurrent();
		// Unchecking everything first leaves Ride as the only checked track, so the prompt names
		// that single track.
		shadowOf(trks).clickMenuItem(R.id.data_set_uncheck);
		row(trks.getListView(), 1, R.id.trackList_track_btn_Check).performClick();
		int rideId = storedTracks()[1].index;

		shadowOf(trks).clickMenuItem(R.id.data_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the track Ride?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, storedTracks().length);
		assertEquals("Walk", storedTracks()[0].label);
		// The deleted id no longer loads, and the header count drops to 1.
		assertNull(TrackDatabase.getInstance().loadTrack(rideId));
		assertEquals("Tracks (1)", trks.headerText.getText().toString());
	}

	@Test
	public void routesTabHidesLocatesEditsAndDeletesRoutes() throws Exception {
		MapActivity map = startMap(stubs);
		// Routes are stored with saveAsRoute and are listed on tab 1 of the screen the find item
		// opens.
		track("Coast", 23.70, 37.97, 0, 23.75, 37.90, 10, 23.80, 37.85, 5).saveAsRoute("Coast", false, 0);
		track("Hills", 23.90, 38.10, 500, 23.95, 38.15, 700, 24.00, 38.20, 650).saveAsRoute("Hills", false, 0);
		openTabs(map, R.id.mnu_find, 1);
		RoutesManager routes = RoutesManager.getInstance();
		ListView list = routes.getListView();
		assertEquals("Routes (2)", routes.headerText.getText().toString());

		row(list, 0, R.id.trackList_track_btn_Visible).performClick();
		// Route 0 is Coast; only its stored visibility changes.
		assertFalse(TrackDatabase.getInstance().getRoutes(false)[0].visible);

		row(list, 1, R.id.trackList_desc).performClick();
		AlertDialog props = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) props.findViewById(R.id.inputName)).setText("Hill road");
		props.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Hill road", TrackDatabase.getInstance().getRoutes(false)[1].label);

		row(list, 1, R.id.trackList_track_btn_locate).performClick();
		assertTrue(routes.isFinishing());
		// The map centres on the middle of Hills' bounds: latitude 38.10 to 38.20 gives 38.15,
		// longitude 23.90 to 24.00 gives 23.95.
		assertEquals(38.15, MapView.getInstance().getLatitude(), 0.001);
		assertEquals(23.95, MapView.getInstance().getLongitude(), 0.001);

		row(list, 0, R.id.trackList_track_btn_Check).performClick();
		shadowOf(routes).clickMenuItem(R.id.data_delete);
		// Coast, row 0, is checked for the delete and Hill road keeps its new name, so only
		// Coast's label is expected in the asserts below, leaving Coast as the only stored route.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		PointStyle[] left = TrackDatabase.getInstance().getRoutes(false);
		assertEquals(1, left.length);
		assertEquals("Coast", left[0].label);
	}

	@Test
	public void propertiesMenuSetsTheWidthOfAllCheckedTracks() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		int width = storedTracks()[0].size;
		narrowFromMenu(TracksManager.getCurrent());
		// Both tracks start checked here, so both lose one unit of width.
		assertEquals(width - 1, storedTracks()[0].size);
		assertEquals(width - 1, storedTracks()[1].size);
		assertEquals("names stay", "Ride", storedTracks()[1].label);

		// with no track checked the dialog and its OK cover all tracks, or the one there is
		shadowOf(TracksManager.getCurrent()).clickMenuItem(R.id.data_set_uncheck);
		narrowFromMenu(TracksManager.getCurrent());
		assertEquals(width - 2, storedTracks()[0].size);
		assertEquals(width - 2, storedTracks()[1].size);
		TrackDatabase.getInstance().deleteTrack(storedTracks()[1].index, false);
		// The screen's list is reloaded so it no longer holds the deleted Ride before the menu is
		// used.
		TracksManager.getCurrent().reloadTracks();
		shadowOf(TracksManager.getCurrent()).clickMenuItem(R.id.data_set_uncheck);
		narrowFromMenu(TracksManager.getCurrent());
		// With Ride gone the one stored track has now been narrowed three times in all.
		assertEquals(width - 3, storedTracks()[0].size);

		// so do the routes' ones
		track("Coast", 23.70, 37.97, 0, 23.75, 37.90, 10).saveAsRoute("Coast", false, 0);
		track("Hills", 23.90, 38.10, 500, 23.95, 38.15, 700).saveAsRoute("Hills", false, 0);
		openTabs(map, R.id.mnu_find, 1);
		shadowOf(RoutesManager.getInstance()).clickMenuItem(R.id.data_set_uncheck);
		// The width is read again because routes have their own stored size.
		width = TrackDatabase.getInstance().getRoutes(false)[0].size;
		narrowFromMenu(RoutesManager.getInstance());
		assertEquals(width - 1, TrackDatabase.getInstance().getRoutes(false)[0].size);
		assertEquals(width - 1, TrackDatabase.getInstance().getRoutes(false)[1].size);
	}

	/** The properties item of a data screen's menu, then the width one less and OK */
	private static void narrowFromMenu(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.data_prop);
		// The latest alert dialog must be the properties dialog the menu item just opened.
		AlertDialog props = ShadowAlertDialog.getLatestAlertDialog();
		props.findViewById(R.id.btn_size_minus).performClick();
		props.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The save runs only after the looper is idled, so the caller can read the stored sizes at
		// once.
		ShadowLooper.idleMainLooper();
	}
}
