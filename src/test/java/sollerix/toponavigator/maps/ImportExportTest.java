/*
 * Robolectric tests of GPX, KML and TML import and export through the map's and data screens'
 * menus, the file chooser and the export dialog, plus direct ExportWriter and TrackData calls.
 * Input files are written under the emulated external storage. importFrom picks one in the chooser
 * and nextToast waits for the toast that reports the result. Exports are checked by the reported
 * path, the share intent and the file contents, and by deleting everything and importing the file
 * back to compare trackLines or the waypoint fields. DataScreensTest helpers start the map, open
 * the data tabs and store sample points and tracks.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.toponavigator.maps.DataScreensTest.openTabs;
import static sollerix.toponavigator.maps.DataScreensTest.saveThreeWaypoints;
import static sollerix.toponavigator.maps.DataScreensTest.saveTwoTracks;
import static sollerix.toponavigator.maps.DataScreensTest.startMap;
import static sollerix.toponavigator.maps.DataScreensTest.storedTracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.TrackData;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.projection.GeoMath;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	/**
	 * Three named waypoints (Peak has an empty category), a 4-point track "Walk" with elevations,
	 * and a 2-point track "Short" without them.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ " <wpt lat=\"37.96\" lon=\"23.75\"><ele>400</ele><name>Spring</name></wpt>\n"
			+ " <wpt lat=\"37.97\" lon=\"23.76\"><ele>500</ele><name>Chapel</name></wpt>\n"
			+ " <wpt lat=\"37.98\" lon=\"23.77\"><ele>600</ele><name>Peak</name><category></category></wpt>\n"
			+ " <trk><name>Walk</name><trkseg>\n"
			+ "  <trkpt lat=\"37.97\" lon=\"23.70\"><ele>100</ele></trkpt>\n"
			+ "  <trkpt lat=\"37.98\" lon=\"23.71\"><ele>150</ele></trkpt>\n"
			+ "  <trkpt lat=\"37.975\" lon=\"23.72\"><ele>120</ele></trkpt>\n"
			+ "  <trkpt lat=\"37.99\" lon=\"23.73\"><ele>200</ele></trkpt>\n"
			+ " </trkseg></trk>\n"
			+ " <trk><name>Short</name><trkseg><trkpt lat=\"37.90\" lon=\"23.60\"/><trkpt lat=\"37.91\" lon=\"23.61\"/></trkseg></trk>\n"
			+ "</gpx>\n";

	/**
	 * Two point placemarks and two lines, each point given as lon,lat[,alt]: "Ride" has altitudes
	 * and "Pair" has none.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
			+ " <Placemark><name>Spring</name><Point><coordinates>23.75,37.96,400</coordinates></Point></Placemark>\n"
			+ " <Placemark><name>Chapel</name><Point><coordinates>23.76,37.97,500</coordinates></Point></Placemark>\n"
			+ " <Placemark><name>Ride</name><LineString><coordinates>23.80,38.00,300 23.82,38.01,250 23.84,38.03,280"
			+ "</coordinates></LineString></Placemark>\n"
			+ " <Placemark><name>Pair</name><LineString><coordinates>23.90,38.10 23.91,38.11</coordinates></LineString></Placemark>\n"
			+ "</Document></kml>\n";

	/**
	 * The file is the external storage root plus folder plus name, so folder must end with "/".
	 * Missing parent folders are created, and the text is written as UTF-8.
	 */
	static File write(String folder, String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Runs the main looper until the next toast (the import's or export's report) shows; returns its text */
	static String nextToast(int shownBefore) throws InterruptedException {
		// Polls up to 400 × 50 ms, about 20 s, idling the main looper each time so a toast posted
		// from other work can show. If none appears, the latest older toast is returned.
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shownBefore; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the file in the import chooser that the given menu item of the given screen opens; returns the report */
	static String importFrom(Activity screen, int menuItem, File file) throws InterruptedException {
		// The count is taken before the click, so only a toast shown after it counts as the
		// report.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(screen).clickMenuItem(menuItem);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Chooser items are paths below the storage root: a root R and a file R/Download/trip.gpx
		// give the item "/Download/trip.gpx".
		int skip = Environment.getExternalStorageDirectory().getPath().length();
		int index = Arrays.asList(shadowOf(chooser).getItems()).indexOf(file.getPath().substring(skip));
		assertTrue(file + " listed", index >= 0);
		shadowOf(chooser).clickOnItem(index);
		return nextToast(toasts);
	}

	static String[] pointNames() {
		ArrayList<Waypoint> points = TrackDatabase.getInstance().getPoints(true);
		// getPoints can return null when nothing is stored; that counts as no names.
		String[] names = new String[points == null ? 0 : points.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = points.get(i).getLabel();
		return names;
	}

	@Test
	public void mainMenuImportTakesOnlyTheWaypointsOfAGpx() throws Exception {
		MapActivity map = startMap(stubs);
		File gpx = write("Download/", "trip.gpx", GPX);
		// From the main menu only the three waypoints are imported; both tracks of the file are
		// skipped.
		assertEquals("Imported " + gpx.getPath() + ": 0 tracks, 3 points", importFrom(map, R.id.mnu_import, gpx));
		assertEquals(Arrays.asList("Spring", "Chapel", "Peak"), Arrays.asList(pointNames()));
		// The first point's altitude comes from its ele of 400.
		assertEquals(400, TrackDatabase.getInstance().getPoints(true).get(0).getAltitude(), 0.5);
		assertEquals(0, storedTracks().length);
	}

	@Test
	public void tracksTabImportTakesOnlyTheTracksOfGpxAndKml() throws Exception {
		MapActivity map = startMap(stubs);
		// These files sit in the app's own GPX and KML folders, which the tracks tab's chooser
		// lists.
		File gpx = write("sollerix/GPX/", "trip.gpx", GPX);
		File kml = write("sollerix/KML/", "trip.kml", KML);
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		TracksManager tracks = TracksManager.getCurrent();
		// Each file yields its two tracks and none of its points.
		assertTrue(importFrom(tracks, R.id.mnu_import, gpx).endsWith(": 2 tracks, 0 points"));
		assertTrue(importFrom(tracks, R.id.mnu_import, kml).endsWith(": 2 tracks, 0 points"));
		assertEquals(0, pointNames().length);
		assertEquals("Tracks (4)", tracks.headerText.getText().toString());
		String[] names = { "Walk", "Short", "Ride", "Pair" };
		int[] sizes = { 4, 2, 3, 2 };
		PointStyle[] stored = storedTracks();
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], stored[i].label);
			// Tracks are stored in import order, with 4, 2, 3 and 2 points.
			assertEquals(names[i], sizes[i], TrackDatabase.getInstance().loadTrack(stored[i].index).getPointCount());
		}
		ArrayList<Waypoint> ride = TrackDatabase.getInstance().loadTrack(stored[2].index).getPoints();
		// Ride's last coordinate is "23.84,38.03", so 38.03 being read as the latitude shows the
		// lon,lat order is kept.
		assertEquals(38.03, ride.get(ride.size() - 1).getLatitude(), 1e-6);
	}

	@Test
	public void emptyFileImportReportsFailure() throws Exception {
		MapActivity map = startMap(stubs);
		// A gpx with no waypoints or tracks is reported as a failure.
		File empty = write("sollerix/GPX/", "empty.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\"></gpx>\n");
		assertEquals("Import failed\n" + empty.getPath(), importFrom(map, R.id.mnu_import, empty));
		assertEquals(0, pointNames().length);
	}

	@Test
	public void fileOpenedFromAnotherAppImportsItsWaypoints() throws Exception {
		// No startMap here, so the stubs are pointed at the application directly.
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		File kml = write("sollerix/KML/", "shared trip.kml", KML);
		Activity opener = Robolectric.buildActivity(HandleAssociations.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(kml))).setup().get();
		// The handler finishes and forwards to MapActivity, which carries out the import.
		assertTrue(opener.isFinishing());
		Intent next = shadowOf(opener).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		int toasts = ShadowToast.shownToastCount();
		Robolectric.buildActivity(MapActivity.class, next).setup();
		// An opened file gives its points only, not its lines.
		assertEquals("Imported " + kml.getPath() + ": 0 tracks, 2 points", nextToast(toasts));
		assertEquals(Arrays.asList("Spring", "Chapel"), Arrays.asList(pointNames()));
		assertEquals(0, storedTracks().length);
	}

	/** The export dialog a data screen's export item opens, with the given format button and name, shared or not */
	static String exportFrom(Activity screen, int formatButton, String name, boolean share) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		shadowOf(screen).clickMenuItem(R.id.data_export);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This is checked on every export the helper runs.
		assertEquals("TML only with a full licence", View.GONE, dialog.findViewById(R.id.btn_tmlExport).getVisibility());
		dialog.findViewById(formatButton).performClick();
		EditText fileName = (EditText) dialog.findViewById(R.id.editTextFName);
		// An empty name is allowed; the dialog then fills in a default.
		fileName.setText(name);
		((CheckBox) dialog.findViewById(R.id.checkSendEmail)).setChecked(share);
		// The negative button confirms the export, as in the record dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		nextToast(toasts);
		// Returns the name the field holds after the export, e.g. "pts" becomes "pts.GPX" and ""
		// becomes 14 digits plus ".KML".
		return fileName.getText().toString();
	}

	@Test
	public void waypointsExportToGpxIsSharedAndImportsBackTheSamePoints() throws Exception {
		MapActivity map = startMap(stubs);
		saveThreeWaypoints();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 0);
		WayPointsManager wpts = WayPointsManager.getInstance();
		assertEquals("pts.GPX", exportFrom(wpts, R.id.btn_gpxExport, "pts", true));
		File gpx = new File(TrackDatabase.getRootDir() + "GPX/pts.GPX");
		assertEquals("Export finished\n" + gpx.getPath(), ShadowToast.getTextOfLatestToast());
		// Sharing starts a chooser that wraps an ACTION_SEND carrying the exported file as its
		// stream.
		Intent chooser = shadowOf(wpts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(gpx), send.getParcelableExtra(Intent.EXTRA_STREAM));

		ArrayList<Waypoint> before = TrackDatabase.getInstance().getPoints(true);
		String written = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		// Times are written in the ISO-8601 UTC form that Instant.toString gives.
		assertTrue(written.contains("<time>" + Instant.ofEpochMilli(before.get(0).getTime()) + "</time>"));
		for (Waypoint point : before)
			TrackDatabase.getInstance().deletePoint(point.getGroupId());
		assertTrue(importFrom(wpts, R.id.mnu_import, gpx).endsWith(": 0 tracks, 3 points"));
		ArrayList<Waypoint> after = TrackDatabase.getInstance().getPoints(true);
		assertEquals(3, after.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(before.get(i).getLabel(), after.get(i).getLabel());
			assertEquals(before.get(i).getLatitude(), after.get(i).getLatitude(), 1e-6);
			assertEquals(before.get(i).getLongitude(), after.get(i).getLongitude(), 1e-6);
			assertEquals(before.get(i).getAltitude(), after.get(i).getAltitude(), 0.5);
			assertEquals(before.get(i).getIconType(), after.get(i).getIconType());
		}
		// The waypoints list shows the three imported points.
		assertEquals(3, wpts.getListView().getAdapter().getCount());
	}

	/** Each stored track's label and points, as lines "label: lat,lon,alt ..." (repeated points once) */
	static ArrayList<String> trackLines() {
		ArrayList<String> lines = new ArrayList<>();
		for (PointStyle style : storedTracks()) {
			StringBuilder line = new StringBuilder(style.label + ":");
			String last = "";
			for (Waypoint point : TrackDatabase.getInstance().loadTrack(style.index).getPoints()) {
				// Rounding to 5 decimals and whole metres makes equal points compare equal after a
				// round trip.
				String at = String.format(Locale.US, " %.5f,%.5f,%.0f", point.getLatitude(), point.getLongitude(), point.getAltitude());
				// Only consecutive repeats are dropped: two points that both read "
				// 37.97000,23.70000,100" appear once.
				if (!at.equals(last))
					line.append(at);
				last = at;
			}
			lines.add(line.toString());
		}
		return lines;
	}

	static void deleteAll() {
		ArrayList<Waypoint> points = TrackDatabase.getInstance().getPoints(true);
		// The null check covers a database with no points.
		for (int i = 0; points != null && i < points.size(); i++)
			TrackDatabase.getInstance().deletePoint(points.get(i).getGroupId());
		for (PointStyle track : storedTracks())
			TrackDatabase.getInstance().deleteTrack(track.index, false);
	}

	@Test
	public void tracksExportWithEmptyNameTakesTheDefaultNameAndImportsBack() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		TracksManager tracks = TracksManager.getCurrent();
		ArrayList<String> before = trackLines();
		String name = exportFrom(tracks, R.id.btn_kmlExport, "", false);
		// An empty name becomes a 14-digit number with the format's extension.
		assertTrue(name, name.matches("\\d{14}\\.KML"));
		File kml = new File(TrackDatabase.getRootDir() + "KML/" + name);
		assertEquals("Export finished\n" + kml.getPath(), ShadowToast.getTextOfLatestToast());

		assertEquals("both.KMZ", exportFrom(tracks, R.id.btn_kmzExport, "both", false));
		try (ZipFile kmz = new ZipFile(TrackDatabase.getRootDir() + "KML/both.KMZ")) {
			// The first entry of the KMZ archive must be a KML holding both track names.
			ZipEntry doc = kmz.entries().nextElement();
			assertTrue(doc.getName().endsWith(".KML"));
			String text = new String(kmz.getInputStream(doc).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text.contains("Walk") && text.contains("Ride"));
		}

		deleteAll();
		assertTrue(importFrom(tracks, R.id.mnu_import, kml).endsWith(": 2 tracks, 0 points"));
		// Importing the KML back must give the same labels and points as before the export.
		assertEquals(before, trackLines());
	}

	@Test
	public void fullLicenceTmlExportImportsBackPointsAndTracks() throws Exception {
		MapActivity map = startMap(stubs);
		saveThreeWaypoints();
		saveTwoTracks();
		ActivityController<? extends TabActivity> tabs = openTabs(map, R.id.mnu_main_id_MngWaypoints, 0);
		WayPointsManager wpts = WayPointsManager.getInstance();
		ArrayList<Waypoint> points = TrackDatabase.getInstance().getPoints(true);
		ArrayList<String> lines = trackLines();
		// what the export dialog's TML button (shown with a full licence only) starts
		wpts.exportTo(0, "pts.TML");
		tabs.get().getTabHost().setCurrentTab(1);
		TracksManager tracks = TracksManager.getCurrent();
		int toasts = ShadowToast.shownToastCount();
		tracks.startExport(0, "trk.TML");
		File tml = new File(TrackDatabase.getRootDir() + "TML/trk.TML");
		assertEquals("Export finished\n" + tml.getPath(), nextToast(toasts));

		deleteAll();
		assertTrue(importFrom(tracks, R.id.mnu_import, tml).endsWith(": 2 tracks, 0 points"));
		assertEquals(lines, trackLines());
		ArrayList<Waypoint> ride = TrackDatabase.getInstance().loadTrack(storedTracks()[1].index).getPoints();
		double metres = GeoMath.distance(ride.get(0).getLatitude(), ride.get(0).getLongitude(), ride.get(1).getLatitude(), ride.get(1).getLongitude());
		// A point 600 m after the first, a minute later, gives 600 × 3.6 / 60 = 36 km/h; the check
		// allows 3 km/h either way.
		assertEquals("km/h over the minute between the points", metres * 3.6 / 60, ride.get(1).getSpeedKmh(), 3);
		tabs.get().getTabHost().setCurrentTab(0);
		File pts = new File(TrackDatabase.getRootDir() + "TML/pts.TML");
		// The points file is imported from the waypoints tab, which gives points only.
		assertTrue(importFrom(wpts, R.id.mnu_import, pts).endsWith(": 0 tracks, 3 points"));
		ArrayList<Waypoint> after = TrackDatabase.getInstance().getPoints(true);
		for (int i = 0; i < 3; i++) {
			assertEquals(points.get(i).getLabel(), after.get(i).getLabel());
			assertEquals(points.get(i).getLatitude(), after.get(i).getLatitude(), 1e-6);
			assertEquals(points.get(i).getAltitude(), after.get(i).getAltitude(), 0.5);
		}
	}

	@Test
	public void oneTrackExportsToKmlAndGpxFromItsProperties() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		// Clicking the description of row 1, which is Ride, opens its properties dialog.
		DataScreensTest.row(TracksManager.getCurrent().getListView(), 1, R.id.trackList_desc).performClick();
		AlertDialog props = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		props.findViewById(R.id.trackList_btn_kmlExport).performClick();
		String kml = nextToast(toasts);
		// A single-track export is named after the track plus a 14-digit number, with a lower-case
		// extension.
		assertTrue(kml, kml.matches(Pattern.quote("Export finished\n" + TrackDatabase.getRootDir() + "KML/Ride_") + "\\d{14}\\.kml"));
		props.findViewById(R.id.trackList_btn_gpxExport).performClick();
		// toasts + 1 skips the KML export's toast, which was already shown.
		String gpx = nextToast(toasts + 1);
		assertTrue(gpx, gpx.matches(Pattern.quote("Export finished\n" + TrackDatabase.getRootDir() + "GPX/Ride_") + "\\d{14}\\.gpx"));

		// The exported path is the toast text after its first newline.
		ExportWriter.ExportDocument doc = ExportWriter.readGpxFile(map, new File(gpx.substring(gpx.indexOf('\n') + 1)), false);
		assertEquals(1, doc.tracks.size());
		List<ExportWriter.ExportWaypoint> ride = doc.tracks.get(0).segments.get(0).points;
		assertEquals(3, ride.size());
		assertEquals(38.03, ride.get(2).latitude, 1e-6);
		assertEquals(280, ride.get(2).elevation, 0.5);

		// A track of one point has no line to write, so the export reports failure under the given
		// name.
		DataScreensTest.track("Dot", 23.7, 37.9, 0).startGpxExport("dot", "Dot", "Dot"); // one point: no line to export
		assertEquals("Export failed\ndot", nextToast(toasts + 2));
	}

	@Test
	public void unnamedTracksAndPointsOfAGpxExportToKmlAndTml() throws Exception {
		Activity map = startMap(stubs);
		// Dropping the "Walk" and "Spring" names leaves one track and one point without a name.
		String gpx = GPX.replace("<name>Walk</name>", "").replace("<name>Spring</name>", "");
		ExportWriter.ExportDocument doc = ExportWriter.parseGpx(map, new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), false);
		File kml = TrackDatabase.getInstance().getKmlFile("unnamed.kml");
		assertNull(ExportWriter.exportKml(kml, doc, map, "unnamed"));
		String text = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
		// Short's points have no elevation, so each coordinate is written as lon,lat with six
		// decimals.
		assertTrue(text, text.contains("<coordinates>23.600000,37.900000\n") && !text.contains("NaN")); // Short has no elevations
		assertNull(ExportWriter.exportTml(TrackDatabase.getInstance().getTmlFile("lines.tml"), true, true, doc, map, "lines"));
		assertNull(ExportWriter.exportTml(TrackDatabase.getInstance().getTmlFile("points.tml"), false, true, doc, map, "points"));
	}

	@Test
	public void kmlTrackTimesAreUtcOnAnyDevice() {
		TimeZone zone = TimeZone.getDefault();
		// A zone away from UTC makes any parsing in local time give a different instant.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		try {
			TrackData track = new TrackData();
			track.addPosition("23.7 37.9 100");
			// The trailing Z marks UTC, so this time must parse to exactly 1700000000000 ms.
			track.addTime("2023-11-14T22:13:20.000Z");
			assertEquals(1700000000000L, track.getPoints().get(0).getTime());
		} finally {
			// Restoring the zone keeps it from affecting other tests.
			TimeZone.setDefault(zone);
		}
	}
}
