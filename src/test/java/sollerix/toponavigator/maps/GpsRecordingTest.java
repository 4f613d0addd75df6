/*
 * Robolectric tests that drive the map screen with simulated GPS fixes, taps on on-map buttons,
 * compass sensor events and dialog buttons, then check the map centre, the recording state, saved
 * tracks, chart statics and window flags. grantGps runs before each test and clears the GpsTracker
 * singleton and the chart statics, so every test starts from a fresh state. openMap must run
 * before tap, fix or walk are used, because it sets activity and mapView. fix moves a shared clock
 * and the main looper forward 5 s per fix, and walk counts steps so that later walks go on from
 * the last point.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import sollerix.toponavigator.maps.data.GpsTracker;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.AltitudeFragment;
import sollerix.toponavigator.maps.views.ChartViewRawData;
import sollerix.toponavigator.maps.views.MapButton;
import sollerix.toponavigator.maps.views.MapView;
import sollerix.toponavigator.maps.views.PdopFragment;
import sollerix.toponavigator.maps.views.SlopeFragment;
import sollerix.toponavigator.maps.views.SpeedFragment;

/** Jobs of jobs.md §C: GPS position, track recording, the live charts panel, compass and keep-screen-on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsRecordingTest {
	/**
	 * Its pointAppAt is called on the application in grantGps before each test.
	 */
	@Rule
	public StubServerRule stubs = new StubServerRule();

	private Application app;
	private LocationManager locationManager;
	/**
	 * controller, activity and mapView stay null until openMap sets them.
	 */
	private ActivityController<MapActivity> controller;
	private MapActivity activity;
	private MapView mapView;
	/**
	 * Time stamp of the last simulated fix in ms: it starts at the wall clock in grantGps and each
	 * fix adds 5000.
	 */
	private long fixTime;
	/**
	 * Fixes made by walk so far in this test, so a later walk goes on from the last point: after
	 * walk(6) and walk(2) the next fix uses step 8, at latitude 45 + 8 × 0.00009.
	 */
	private int steps = 0;

	@Before
	public void grantGps() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stubs.pointAppAt(app);
		// Without these grants the activity cannot register for location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// gpsOffOffersTheLocationSettings disables the provider again before openMap.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// a fresh process, as on a device: the tracker of an earlier test held that test's LocationManager,
		// and the charts keep their samples in statics
		Field tracker = GpsTracker.class.getDeclaredField("instance");
		tracker.setAccessible(true);
		tracker.set(null, null);
		SpeedFragment.valuesCount = 0;
		AltitudeFragment.valuesCount = 0;
		// windowCount is not reachable like valuesCount, so it is reset to 0 through reflection.
		Field window = SpeedFragment.class.getDeclaredField("windowCount");
		window.setAccessible(true);
		window.set(null, 0);
		// The first fix of a test is then stamped 5 s after setup.
		fixTime = System.currentTimeMillis();
	}

	/** Opens the map screen as the launcher does and lets it become active (500 ms after resuming) */
	private void openMap() {
		// setup runs create, start and resume; visible attaches the window.
		controller = Robolectric.buildActivity(MapActivity.class).setup().visible();
		activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		// A fixed 480×800 layout gives mapView a size, so its buttons have bounds that tap can
		// hit.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// 600 ms covers the 500 ms delay after resuming.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		mapView = MapView.getInstance();
	}

	/** One GPS fix, 5 s after the last one, through the shadow LocationManager */
	private Location fix(double lat, double lon, float speed, double altitude) {
		// The fix clock and the looper, which also drives SystemClock, both move 5 s, so time
		// stamps and elapsed time agree.
		fixTime += 5000;
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setAltitude(altitude);
		// A 4 m accuracy on every fix is what the pdop tab's "4 m" average expects.
		l.setAccuracy(4);
		// A bearing of 0 gives a course due north, which the compass test relies on while moving.
		l.setBearing(0);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(l);
		// Runs the listener callbacks posted for the simulated location.
		ShadowLooper.idleMainLooper();
		return l;
	}

	/** Taps the on-map button held in the MapView field of that name */
	private void tap(String button) throws Exception {
		Field f = MapView.class.getDeclaredField(button);
		f.setAccessible(true);
		MapButton b = (MapButton) f.get(mapView);
		float x = b.getBounds().centerX(), y = b.getBounds().centerY();
		// DOWN and UP at the same point 10 ms apart make a tap, not a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The next fixes of a walk north from (45, 6) in 10 m steps that turn a little, so that no point is simplified away */
	private Location[] walk(int count, float speed) {
		Location[] fixes = new Location[count];
		for (int i = 0; i < count; i++, steps++)
			fixes[i] = fix(45.0 + steps * 0.00009, 6.0 + (steps % 2) * 0.00005, speed, 1000 + 2 * steps);
		return fixes;
	}

	@Test
	public void gpsOnTheCursorFollowsTheFixAndBackFollowsItAgain() throws Exception {
		openMap();
		// Once the map is open, the tracker is registered for GPS updates.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(GpsTracker.getInstance()));
		// The first tap turns GPS off and removes the listener; the second turns it back on.
		tap("gps");
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		tap("gps");
		Location[] fixes = walk(2, 1.5f);
		// After two fixes the GPS location and the map centre both equal the second fix.
		assertEquals(fixes[1].getLatitude(), mapView.getGPSLocation().getLatitude(), 1e-9);
		assertEquals(fixes[1].getLatitude(), mapView.getLatitude(), 1e-9);
		assertEquals(fixes[1].getLongitude(), mapView.getLongitude(), 1e-9);

		// a drag stops following; the first back follows again, the next one asks to exit
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 200, 400, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 400, 0));
		assertTrue(Math.abs(mapView.getLatitude() - fixes[1].getLatitude()) > 1e-5);
		// A new fix no longer moves the centre while following is off.
		Location next = fix(45.001, 6.0, 1.5f, 1000);
		assertTrue(Math.abs(mapView.getLatitude() - next.getLatitude()) > 1e-5);
		activity.onBackPressed();
		assertEquals(next.getLatitude(), mapView.getLatitude(), 1e-9);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.promptExit_Message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * The provider is off before the map opens, so the prompt shows when the map starts up.
	 */
	@Test
	public void gpsOffOffersTheLocationSettings() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openMap();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gps_not_enabled), shadowOf(dialog).getMessage());
		// The positive button opens the system location settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void recordsTheWalkAndSavesItUnderTheGivenName() throws Exception {
		openMap();
		// The first tap starts recording.
		tap("record");
		assertTrue(mapView.isRecording());
		Location[] fixes = walk(6, 1.5f);
		// Tapping record while recording opens a dialog instead of stopping at once.
		tap("record");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // continue
		ShadowLooper.idleMainLooper();
		assertTrue(mapView.isRecording());
		// The array grows to 8 so that the two later fixes join the first six in order.
		fixes = Arrays.copyOf(fixes, 8);
		System.arraycopy(walk(2, 1.5f), 0, fixes, 6, 2);
		tap("record");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputName)).setText("Morning walk");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // ok: save
		ShadowLooper.idleMainLooper();
		assertFalse(mapView.isRecording());

		PointStyle[] list = TrackDatabase.getInstance().getTracks(false, true);
		assertEquals(1, list.length);
		assertEquals("Morning walk", list[0].label);
		// Distance expected along the 7 legs between the 8 fixes, each about 10 m with a small
		// sideways offset, matched to within 1 cm.
		double distance = 0;
		for (int i = 1; i < fixes.length; i++)
			distance += GeoMath.distance(fixes[i - 1].getLatitude(), fixes[i - 1].getLongitude(), fixes[i].getLatitude(), fixes[i].getLongitude());
		assertEquals(distance, list[0].distance, 0.01);
		Track saved = TrackDatabase.getInstance().loadTrack(list[0].index);
		// All 8 fixes are kept, because walk's turns keep any point from being simplified away.
		assertEquals(fixes.length, saved.getPointCount());
		assertEquals(fixes[7].getLatitude(), saved.getPoint(7).getLatitude(), 1e-9);
		// After one saved track, the next default name is numbered 2.
		assertEquals("Track0002", Preferences.nextTrackName());
	}

	@Test
	public void aTooSmallOrDeletedRecordingIsNotSaved() throws Exception {
		openMap();
		// This one fix comes before recording starts; the two taps that follow enclose no fix, so
		// the recording is too small to save.
		walk(1, 1.5f);
		tap("record");
		tap("record");
		assertFalse(mapView.isRecording());
		assertEquals(activity.getString(R.string.recording_to_small_Msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		tap("record");
		// Three fixes are recorded this time; the stop dialog's positive button then deletes them.
		walk(3, 1.5f);
		tap("record");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // delete
		ShadowLooper.idleMainLooper();
		assertFalse(mapView.isRecording());
		// When no track is stored, the list comes back as null.
		assertNull(TrackDatabase.getInstance().getTracks(false, true));
	}

	@Test
	public void theChartsPanelShowsTheFedSpeedsAndAltitudes() throws Exception {
		openMap();
		// The charts button opens the panel that holds the chart tabs.
		tap("charts");
		View panel = activity.findViewById(R.id.fragment_holder);
		Fragment speedTab = activity.getSupportFragmentManager().findFragmentByTag("speed");
		assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView().getVisibility());
		// Four fixes at 1.5 m/s (5.4 km/h) and then four at 3 m/s (10.8 km/h).
		walk(4, 1.5f);
		walk(4, 3f);
		// speeds are averaged over the last 5 fixes, so the first 4 give no sample
		assertEquals(4, SpeedFragment.valuesCount);
		// Sample 3 belongs to the 8th fix and averages fixes 4 to 8: (5.4 + 4 × 10.8) / 5 = 9.72
		// km/h.
		assertEquals((5.4f + 4 * 10.8f) / 5, SpeedFragment.yValues[3], 0.01f);
		// Altitude takes one sample per fix; the 8th is step 7, so 1000 + 2 × 7 = 1014.
		assertEquals(8, AltitudeFragment.valuesCount);
		assertEquals(1014f, AltitudeFragment.yValues[7], 0.01f);
		// With the last fixes at 10.8 km/h, the speed tab reads "10 kph".
		assertEquals("10 kph", ((TextView) speedTab.getView().findViewById(R.id.curValue)).getText().toString());

		// the process is recreated from the saved state while walking: the next fix goes on from where the walk was
		for (Class<?> tab : new Class<?>[] { SpeedFragment.class, AltitudeFragment.class, PdopFragment.class, SlopeFragment.class })
			recreate(tab.asSubclass(Fragment.class));
		walk(1, 3f);
		assertEquals(5, SpeedFragment.valuesCount);
		// Fixes are 5 s apart, so a gap under 60 shows that the x axis went on from the restored
		// position instead of starting over.
		assertTrue(SpeedFragment.xValues[4] - SpeedFragment.xValues[3] < 60);
		assertTrue(PdopFragment.xValues[PdopFragment.valuesCount - 1] - PdopFragment.xValues[PdopFragment.valuesCount - 2] < 60);
		// The altitude spacing is the same across the recreation as before it.
		assertEquals(AltitudeFragment.xValues[7] - AltitudeFragment.xValues[6], AltitudeFragment.xValues[8] - AltitudeFragment.xValues[7], 1f);
		assertEquals(SlopeFragment.xValues[SlopeFragment.valuesCount - 2] - SlopeFragment.xValues[SlopeFragment.valuesCount - 3],
				SlopeFragment.xValues[SlopeFragment.valuesCount - 1] - SlopeFragment.xValues[SlopeFragment.valuesCount - 2], 1f);

		// Reset clears the speed samples.
		panel.findViewById(R.id.buttonReset).performClick();
		assertEquals(0, SpeedFragment.valuesCount);
		// the accuracy (4 m a fix) and slope tabs average what they were fed since their reset
		assertEquals("4 m", averageAfterReset("pdop", 2));
		assertEquals("14.9 %", averageAfterReset("inclination", 10));
		// the first slope after a reset has no distance behind it, so it is level; each slope is smoothed once, as it comes
		assertEquals(0, SlopeFragment.yValues[0], 0);
		// Copy of the first ten slope samples, which the next fix must leave unchanged.
		float[] slopes = Arrays.copyOf(SlopeFragment.yValues, 10);
		walk(1, 3f);
		assertArrayEquals(slopes, Arrays.copyOf(SlopeFragment.yValues, 10), 0);
		panel.findViewById(R.id.buttonSetWidth_4).performClick();
		// The quarter-width button stores 0.25 as the panel width fraction.
		assertEquals(0.25f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("chartsWidthPrc", 0), 0);
		// Runs a second of main-looper time before the layout is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("the resized panel stays at the left edge", 0, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).leftMargin);
		// Collapse hides the panel's fragment view after the same second of looper time.
		panel.findViewById(R.id.buttonCollapse).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView().getVisibility());
	}

	/** Opens the charts tab of that tag, resets it, walks on and returns the average it shows */
	private String averageAfterReset(String tag, int fixes) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		ShadowLooper.idleMainLooper();
		// The reset applies to the tab just selected, so the average covers only the fixes walked
		// next.
		activity.findViewById(R.id.buttonReset).performClick();
		walk(fixes, 3f);
		View tab = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
		return ((TextView) tab.findViewById(R.id.avgValue)).getText().toString();
	}

	/** What a recreated process holds for that charts tab: what the tab saved, its statics back at their start */
	private void recreate(Class<? extends Fragment> tab) throws Exception {
		Bundle saved = new Bundle();
		// The bundle is filled before the statics are cleared, so it carries the tab's state as it
		// stood.
		tab.newInstance().onSaveInstanceState(saved);
		// Each non-final static is cleared: primitives to 0, and any other type to a zeroed float
		// array of the same length. Every such non-primitive field must be a float[], or the cast
		// throws.
		for (Field f : tab.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, f.getType().isPrimitive() ? (Object) 0 : new float[((float[]) f.get(null)).length]);
			}
		// A fresh instance gets the saved bundle in onCreateView, as after the process is
		// recreated.
		tab.newInstance().onCreateView(LayoutInflater.from(activity), null, saved);
	}

	@Test
	public void aLiveChartKeepsItsTickTargetItsDataInRangeAndLabelsItsXAxisFromItsStart() throws Exception {
		// The chart view is built directly, with no activity or layout file.
		ChartViewRawData chart = new ChartViewRawData(app, null);
		// resized twice: the x tick target is 30 scaled by the last plot's width to height
		chart.layout(0, 0, 403, 303);
		chart.layout(0, 0, 303, 403);
		// The expected value treats a 303×403 view as a 300×400 plot: 30 × 300 / 400 = 22.5.
		assertEquals(30 * 300f / 400, ReflectionHelpers.<Float>getField(chart, "targetXTicks"), 0.01);
		chart.layout(0, 0, 403, 303);
		// a negative minimum is rounded down, below the data
		chart.setValues(new float[] { 100, 110 }, new float[] { -7.3f, 3 }, 2);
		assertTrue(ReflectionHelpers.<Double>getField(chart, "yMin") <= -7.3);
		// the x axis of half steps is labelled from where it starts
		final ArrayList<String> texts = new ArrayList<>();
		// The canvas records each drawText string instead of drawing it, so the axis labels can be
		// checked.
		chart.draw(new Canvas(Bitmap.createBitmap(403, 303, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		// The x axis starts at 100, so "100.0" must be among the labels.
		assertTrue(texts.toString(), texts.contains("100.0"));
	}

	@Test
	public void theCompassTurnsTheMapWhileStandingAndNotNorthUp() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the map opens, so the map can find and listen to
		// it.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		openMap();
		float[] north = new float[2];
		// At an azimuth of 90 the point to the north lies level with the centre, so the y offset
		// is 0 to within 1 px.
		turnCompass(sensors, compass, 90);
		assertEquals(0, northOfCentre(north)[1], 1); // north now lies to the side
		// In north-up mode the same azimuth leaves the north point straight above, so the x offset
		// is 0.
		tap("compass"); // north up
		turnCompass(sensors, compass, 90);
		assertEquals(0, northOfCentre(north)[0], 1);
		// The second tap leaves north-up mode, so the compass would turn the map again.
		tap("compass");

		walk(2, 1.5f); // moving: the course (0, north up) wins over the compass
		turnCompass(sensors, compass, 90);
		assertEquals(0, northOfCentre(north)[0], 1);
	}

	private void turnCompass(SensorManager sensors, Sensor compass, float azimuth) {
		// values[0] is the azimuth in degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] { azimuth, 0, 0 }).build());
	}

	/** Screen offset from the map's centre of a point 100 m north of it */
	private float[] northOfCentre(float[] out) {
		// 0.0009° of latitude is about 100 m; the screen x and y are written into out.
		mapView.latLonToScreenInto(mapView.getLongitude(), mapView.getLatitude() + 0.0009, true, out);
		out[0] -= mapView.getWidth() / 2f;
		out[1] -= mapView.getHeight() / 2f;
		return out;
	}

	@Test
	public void keepScreenOnWhileTheMapIsOpenAndNoNotificationWhenPaused() throws Exception {
		// The preference is committed and reloaded before the map opens, so the window flag is set
		// on start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keepScreenOn", true).commit();
		Preferences.loadSettings();
		openMap();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Pausing the map must post no notification.
		controller.pause();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		controller.resume();
		// Back shows the exit prompt; its positive button leaves the map.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After leaving, the keep-on flag is cleared and GPS updates have stopped.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
