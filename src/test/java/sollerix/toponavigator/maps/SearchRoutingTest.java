/*
 * Robolectric tests that drive place search, route calculation and adventure loading through the
 * app's own menus, with the app's outside hosts pointed at the local server that StubServerRule
 * starts for each test. Each test opens MapActivity laid out on a 480x800 screen. It then reaches
 * FindPlace, Routing or RoutesManager by clicking menu items and building the next screen with
 * Robolectric, from the intent the previous one started where there is one. Searches and fetches
 * finish asynchronously, so waitFor polls a condition while draining the main looper. Results are
 * read back through the shared MapView.getInstance(), TrackDatabase.getInstance() and the static
 * Preferences getters, so what one screen writes is checked from another.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;

import sollerix.toponavigator.maps.data.AdventureLoader;
import sollerix.toponavigator.maps.data.CoordinateXmlHandler;
import sollerix.toponavigator.maps.data.GeocodeService;
import sollerix.toponavigator.maps.data.Place;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.RouteFetcher;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;

/** Search, routing and adventures (jobs 39, 40, 43), started from their menu items with the stub server behind them. */
@RunWith(RobolectricTestRunner.class)
public class SearchRoutingTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	private MapActivity map;

	@Before
	public void openMap() {
		// Done before the activity is built, so requests sent from any screen in the test go to
		// the local server.
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Measuring and laying out the decor view at exactly 480x800 pixels gives the map's views
		// that size instead of zero.
		View decor = map.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/**
	 * Main menu "find" starts SearchRouteMng, whose first tab is FindPlace. Robolectric cannot start an activity inside a
	 * TabActivity (LocalActivityManager needs a real ActivityThread), so the tab's activity is started as the tab would.
	 */
	private FindPlace openSearch() {
		shadowOf(map).clickMenuItem(R.id.mnu_find);
		assertEquals(SearchRouteMng.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// FindPlace is built without the SearchRouteMng intent, so it starts with no extras, as
		// the first tab would.
		return Robolectric.buildActivity(FindPlace.class).setup().get();
	}

	/** Types the text, presses the find button and waits for the result list */
	private static ListAdapter search(FindPlace find, String text) throws InterruptedException {
		ListView list = (ListView) find.findViewById(R.id.listViewResults);
		// Clearing the adapter first lets waitFor tell this search's result from the previous one,
		// because the list only gets an adapter again when results arrive.
		list.setAdapter(null);
		find.getSearchEdit().setText(text);
		find.findViewById(R.id.buttonFind).performClick();
		// If no result arrives within the time waitFor allows, this returns null and the caller's
		// next use of the adapter fails.
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter();
	}

	/** Taps the result row, as the user picks a place */
	private static Place pick(FindPlace find, int row) {
		ListView list = (ListView) find.findViewById(R.id.listViewResults);
		// With a null view and the row used as both position and id, the click reaches the list's
		// item-click listener; the Place returned is read from the adapter, not from the listener.
		list.performItemClick(null, row, row);
		return (Place) list.getAdapter().getItem(row);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s, idling the main looper each round so posted
		// results run; on time-out it returns quietly and leaves the caller's assertions to fail.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static List<String> names(ListAdapter places) {
		// Names are kept in adapter order, and every item is cast to Place.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < places.getCount(); i++)
			names.add(((Place) places.getItem(i)).name);
		return names;
	}

	@SuppressWarnings("unchecked")
	private static List<Track> routeLayers() {
		// MapView's private "layers" field, read by reflection, holds the tracks drawn on the map.
		return (List<Track>) ReflectionHelpers.getField(MapView.getInstance(), "layers");
	}

	@Test
	public void searchByNameListsPlacesAndWaypointsKeepsTheHistoryAndTheChosenPlaceMovesTheMap() throws Exception {
		// A stored waypoint whose label holds "Athens", so the name search must list database
		// waypoints next to the geocoded places.
		Waypoint spring = new Waypoint(23.70, 37.90);
		spring.setLabel("Athens spring");
		spring.setIconType(1);
		TrackDatabase.getInstance().insertPoint(spring);
		FindPlace find = openSearch();

		List<String> found = names(search(find, "athen"));
		assertTrue(found.toString(), found.contains("ATHENS") && found.contains("Athens spring"));
		assertEquals("accents dropped, Greek table", "ΑΘΗΝΑ", ((Place) search(find, "αθήνα").getItem(0)).name);
		// History keeps the texts upper-cased, newest first: "αθήνα" becomes "ΑΘΗΝΑ" and comes
		// before "ATHEN" from the first search.
		assertArrayEquals(new String[] {"ΑΘΗΝΑ", "ATHEN"}, Preferences.getSearchHistory());

		// Row 0 comes from the last search, the Greek one.
		Place athens = pick(find, 0);
		shadowOf(find).clickMenuItem(R.id.mnu_route_view);
		assertEquals(athens.latitude, MapView.getInstance().getLatitude(), 1e-9);
		assertEquals(athens.longitude, MapView.getInstance().getLongitude(), 1e-9);
		// The expected zoom is the Place's postCode field plus 2, capped at the maximum zoom; for
		// example postCode 10 with a maximum of 18 gives 12.
		assertEquals(Math.min(athens.postCode + 2, Preferences.getMaxZoom()), MapView.getInstance().getZoom());
		assertTrue(find.isFinishing());
	}

	@Test
	public void anEmptyTextIsNotSearchedAndCoordinatesGiveOnePlaceInDegreesOrOnTheGreekGrid() throws Exception {
		FindPlace find = openSearch();
		// An empty text is pressed once, with no waiting, because no result is expected.
		find.getSearchEdit().setText("");
		find.findViewById(R.id.buttonFind).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(((ListView) find.findViewById(R.id.listViewResults)).getAdapter());
		// The empty text is still recorded, as the single history entry.
		assertArrayEquals(new String[] {""}, Preferences.getSearchHistory());

		// The letters choose the axis and the sign, not the order: "3.7w" becomes longitude -3.7
		// and "40.4s" becomes latitude -40.4.
		Place west = (Place) search(find, "3.7w, 40.4s").getItem(0);
		assertEquals(-3.7, west.longitude, 1e-9);
		assertEquals(-40.4, west.latitude, 1e-9);
		Place grid = (Place) search(find, "476000 4205000").getItem(0); // GGRS87 x, y in central Athens
		// A tolerance of 0.01 degree is about 1 km on the ground.
		assertEquals(23.73, grid.longitude, 0.01);
		assertEquals(37.99, grid.latitude, 0.01);
	}

	@Test
	public void inTheIgnAreaPlacesAreGeocodedThroughIgn() throws Exception {
		// The map centre decides which geocoder answers, so the map is moved to 48.85, 2.35 before
		// the search opens.
		MapView.getInstance().moveTo(48.85, 2.35, 12);
		FindPlace find = openSearch();
		ListAdapter found = search(find, "marseille");
		assertNotNull(found);
		Place marseille = (Place) found.getItem(0);
		assertEquals(43.2965, marseille.latitude, 1e-4);
		assertEquals(5.3698, marseille.longitude, 1e-4);
		GeocodeService ign = new GeocodeService();
		// Two calls on one GeocodeService instance must return the same number of places, so the
		// service keeps working after its first request.
		assertEquals("a second search on the same service", ign.geocode("marseille").length, ign.geocode("marseille").length);
	}

	/** From the search screen: the map centre as start, the first result for the text as end, then "route" */
	private Routing openRouting(String endText) throws Exception {
		FindPlace find = openSearch();
		search(find, endText);
		pick(find, 0);
		// The picked place becomes the end of the route; the start is the map centre.
		shadowOf(find).clickMenuItem(R.id.mnu_route_setend);
		shadowOf(find).clickMenuItem(R.id.mnu_route_route);
		Intent next = shadowOf(find).getNextStartedActivity();
		assertEquals(Routing.class.getName(), next.getComponent().getClassName());
		// Routing is built from the started intent, so it receives the start and the end chosen on
		// the search screen.
		Routing routing = Robolectric.buildActivity(Routing.class, next).setup().get();
		waitFor(() -> km(routing.distance1) > 0); // the height spinner's first selection sends the preview
		return routing;
	}

	private static double km(TextView distance) {
		String text = distance.getText().toString();
		// Text such as "12.3km" gives 12.3; any other text, such as an empty field before the
		// preview arrives, gives 0, which openRouting treats as not ready yet.
		return text.endsWith("km") ? Double.parseDouble(text.substring(0, text.length() - 2)) : 0;
	}

	/** Chooses "route" in the Routing menu and waits until the checked profiles are fetched */
	private static void calculate(Routing routing) throws InterruptedException {
		shadowOf(routing).clickMenuItem(R.id.mnu_route_route);
		// Routing finishes itself once the checked profiles are fetched, so isFinishing marks the
		// end of the work.
		waitFor(routing::isFinishing);
		assertTrue(routing.isFinishing());
	}

	@Test
	public void routingPreviewsTheSixProfilesDrawsAndStoresTheCheckedOnes() throws Exception {
		Routing routing = openRouting("patras");
		// Profile 1's distance before the tolls box is checked, kept to compare with the new
		// preview.
		double withTolls = km(routing.distance1);
		String shortest = routing.distance2.getText().toString();
		routing.tollsCheckBox.setChecked(true);
		waitFor(() -> km(routing.distance1) != withTolls);
		// For example, 200 km with tolls must become 210 km within 0.11 km.
		assertEquals("no toll roads: a longer fastest route", withTolls * 1.05, km(routing.distance1), 0.11);
		String time = routing.time2.getText().toString();
		// Spinner item 3 is expected to change profile 2's time while its distance stays the same.
		routing.altSpinner.setSelection(3);
		waitFor(() -> !routing.time2.getText().toString().equals(time));
		assertNotEquals("the height option slows the route", time, routing.time2.getText().toString());
		assertEquals(shortest, routing.distance2.getText().toString());
		// The sixth profile's distance stays hidden and its box disabled when the route is longer
		// than 100 km.
		assertEquals("no hiking route over 100 km", View.INVISIBLE, routing.distance6.getVisibility());
		assertFalse(routing.routeCheck6.isEnabled());

		// Checking two profiles should give exactly two drawn layers and two stored routes.
		routing.routeCheck1.setChecked(true);
		routing.routeCheck2.setChecked(true);
		calculate(routing);
		List<Track> layers = routeLayers();
		assertEquals(2, layers.size());
		// A RouteFetcher with an empty string is made only to read its colour and label tables.
		RouteFetcher colours = new RouteFetcher("");
		// Layers and stored rows are both in profile order, so index 0 is the first profile and
		// index 1 the second.
		for (int profile = 0; profile < 2; profile++) {
			Track route = layers.get(profile);
			assertEquals(colours.ROUTE_COLORS[profile], route.getLineColor());
			Waypoint dest = route.getPoint(route.getPointCount() - 1); // the end place, appended to the fetched line
			assertEquals(21.7346, dest.getLongitude(), 1e-6);
			assertEquals(38.2466, dest.getLatitude(), 1e-6);
			// stored in Routings under its profile, with the computed points and length
			PointStyle row = TrackDatabase.getInstance().getRoutes(false)[profile];
			assertEquals(profile, row.level);
			assertEquals(routing.routeName + " (" + routing.getString(colours.ROUTE_TYPE_LABELS[profile]) + ")", row.label);
			Waypoint start = route.getPoint(0);
			// The stored length must match the straight-line distance from the first to the last
			// point within 20 units of GeoMath.distance.
			assertEquals(GeoMath.distance(start.getLatitude(), start.getLongitude(), dest.getLatitude(), dest.getLongitude()), row.distance, 20);
			Track stored = TrackDatabase.getInstance().loadRoute(row.index);
			assertEquals(route.getPointCount(), stored.getPointCount());
			assertNotEquals("no point twice", start.getLongitude(), stored.getPoint(1).getLongitude(), 1e-6);
		}
		assertEquals(2, TrackDatabase.getInstance().getRoutes(false).length);
	}

	/** The line the route server sends: the first point absolute, then offsets in steps of the multiplier */
	private static Track routeLine(String xyzm) throws Exception {
		CoordinateXmlHandler handler = new CoordinateXmlHandler();
		// The keep-all setting is switched on before parsing, and the test reads every parsed
		// point of the line.
		handler.setKeepAll(true);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Each offset is multiplied by 0.00001, so 1000 adds 0.01 degree.
		factory.newSAXParser().parse(new InputSource(new StringReader(
				"<route><multiplier>0.00001</multiplier><XYZM>" + xyzm + "</XYZM></route>")), handler);
		// A line whose first point is malformed leaves this field null.
		return handler.currentLayer;
	}

	@Test
	public void routeLinesTakeCommasAndEndAtAMalformedPoint() throws Exception {
		// Each "1000#2000#5" adds 0.01 to longitude, 0.02 to latitude and 5 to altitude, so point
		// 2 is 23.52, 38.04 and 110 m.
		Track line = routeLine("23.5#38.0#100, 1000#2000#5, 1000#2000#5");
		assertEquals(3, line.getPointCount());
		assertEquals(23.52, line.getPoint(2).getLongitude(), 1e-6);
		assertEquals(38.04, line.getPoint(2).getLatitude(), 1e-6);
		assertEquals(110, line.getPoint(2).getAltitude(), 0.5);
		// later offsets build on a malformed point, so the line ends before it
		assertEquals(2, routeLine("23.5#38.0 1000#2000 1000#x 1000#2000").getPointCount());
		// A malformed first point gives no line at all.
		assertNull(routeLine("x#38.0 1000#2000 1000#2000"));
	}

	@Test
	public void profilesThreeToSixAreRefusedWithoutTheLicenceBit() throws Exception {
		Routing routing = openRouting("piraeus");
		// Without the licence bit the box unchecks itself at once and a toast explains why.
		routing.routeCheck3.setChecked(true);
		assertFalse(routing.routeCheck3.isChecked());
		assertEquals(routing.getString(R.string.available_only_in_fullVer), ShadowToast.getTextOfLatestToast());

		routing.featureFlags = 2; // behind the check: the licence value read after a valid key has bit 1
		routing.routeCheck4.setChecked(true);
		assertTrue(routing.routeCheck4.isChecked());
		calculate(routing);
		// routeCheck4 is profile index 3, so its layer takes ROUTE_COLORS[3].
		assertEquals(1, routeLayers().size());
		assertEquals(new RouteFetcher("").ROUTE_COLORS[3], routeLayers().get(0).getLineColor());
	}

	private static List<String> routeLabels() {
		List<String> labels = new ArrayList<String>();
		PointStyle[] routes = TrackDatabase.getInstance().getRoutes(false);
		// A null array is read as no routes.
		for (int i = 0; routes != null && i < routes.length; i++)
			labels.add(routes[i].label);
		return labels;
	}

	@Test
	public void adventuresInTheVisibleAreaAreLoadedAsRoutes() throws Exception {
		MapView.getInstance().moveTo(38.0, 23.0, 6); // all of Greece
		RoutesManager routes = Robolectric.buildActivity(RoutesManager.class).setup().get();
		// The data menu hides the item (RoutesManager.onPrepareOptionsMenu); the loader it would start is run as it would.
		shadowOf(routes).clickMenuItem(R.id.mnuDnldAdventures);
		// Waits until six adventures are stored, or for up to about 10 s.
		waitFor(() -> routeLabels().size() == 6);
		assertTrue(routes.isFinishing());
		List<String> labels = routeLabels();
		assertEquals(6, labels.size());
		// Each label joins a name and a path with '|'.
		assertTrue(labels.toString(), labels.contains("Λυκαβηττός|greece/lycabettus"));
		assertFalse("activity type 210 is not loaded", labels.toString().contains("milos"));
	}

	@Test
	public void anEmptyAdventureAnswerIsReportedAsAnError() throws Exception {
		// A second server on a free port answers every path with 200 and no body, since a length
		// of -1 sends none.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		empty.start();
		try {
			// This overrides, for this test only, the host that pointAppAt stored under the same
			// key.
			PreferenceManager.getDefaultSharedPreferences(map).edit()
					.putString("server_203.0.113.10", "127.0.0.1:" + empty.getAddress().getPort()).commit();
			List<String> errors = new ArrayList<String>();
			// run() is called on the test thread, so the loader finishes before the assertions;
			// the callback keeps only the error argument.
			new AdventureLoader((json, mode, error, tag) -> errors.add(error), "greece/lycabettus", null).run();
			assertEquals(1, errors.size());
			assertFalse(errors.get(0).isEmpty());
		} finally {
			// stop(0) in finally frees the port even when an assertion fails.
			empty.stop(0);
		}
	}
}
