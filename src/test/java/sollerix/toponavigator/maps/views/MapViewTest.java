package sollerix.toponavigator.maps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.StubServerRule;

/** The map screen's touch handling: drag and pinch move and zoom the map, the on-map buttons do their jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapViewTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	private MapActivity activity;
	private MapView map;
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	private long time = SystemClock.uptimeMillis(), down;
	/** How far below the screen's top the map stands, as under a status bar */
	private float viewTop = 0;

	@Before
	public void openMapScreen() {
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(MapActivity.class).setup().visible().get();
		map = MapView.getInstance();
		map.drawFrame(canvas);
	}

	@Test
	public void dragMovesAndPinchZoomsTheMap() {
		float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
		double lon = map.getLongitude(), lat = map.getLatitude();
		int zoom = map.getZoom();
		// one finger drags the map 100 px right and 100 px down: the centre goes west and north
		touch(MotionEvent.ACTION_DOWN, cx, cy);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, cx + 10 * i, cy + 10 * i);
		touch(MotionEvent.ACTION_UP, cx + 100, cy + 100);
		assertEquals(lon - 100 / (256 * Math.pow(2, zoom) * map.getScaleDraw()) * 360, map.getLongitude(), 1e-9);
		assertTrue(map.getLatitude() > lat);
		assertEquals(zoom, map.getZoom());

		// two fingers about the middle spread from 200 px apart to 400 px: about twice the scale, one level in
		lon = map.getLongitude();
		lat = map.getLatitude();
		touch(MotionEvent.ACTION_DOWN, cx - 100, cy);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, cy, cx + 100, cy);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, cx - 100 - 10 * i, cy, cx + 100 + 10 * i, cy);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 200, cy, cx + 200, cy);
		touch(MotionEvent.ACTION_UP, cx - 200, cy);
		assertEquals(zoom + 1, map.getZoom());
		assertEquals(lon, map.getLongitude(), 1e-9);
		assertEquals(lat, map.getLatitude(), 1e-9);
	}

	@Test
	public void twoFingersDraggedUpTiltTheMapThatStandsBelowAStatusBar() {
		viewTop = 50;
		float cx = map.getWidth() / 2f;
		touch(MotionEvent.ACTION_DOWN, cx - 100, 40);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, 40, cx + 100, 45);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, cx - 100, 40 - 3 * i, cx + 100, 45 - 3 * i);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, 10, cx + 100, 15);
		touch(MotionEvent.ACTION_UP, cx - 100, 10);
		assertTrue(map.getTilt() > 0);
	}

	@Test
	public void onMapButtonsDoTheirJobs() {
		// positions as MapView.layoutButtons places them: a strip on the right, and compass, charts, controls on the left
		float s = 48 * map.getResources().getDisplayMetrics().density, m = s / 4;
		float right = map.getWidth() - m - s / 2, bottom = map.getHeight() - m - s / 2;
		int zoom = map.getZoom();
		tap(right, m + s / 2);
		assertEquals("zoom in", zoom + 1, map.getZoom());
		tap(right, m + (s + m) + s / 2);
		assertEquals("zoom out", zoom, map.getZoom());

		boolean gps = Preferences.isGpsEnabled();
		tap(right, m + 2.5f * (s + m) + s / 2);
		assertEquals("GPS on/off", !gps, Preferences.isGpsEnabled());

		Location fix = new Location("gps");
		fix.setLongitude(map.getLongitude() + 0.01);
		fix.setLatitude(map.getLatitude() + 0.01);
		touch(MotionEvent.ACTION_DOWN, 200, 400); // a drag stops following the position
		touch(MotionEvent.ACTION_MOVE, 260, 400);
		touch(MotionEvent.ACTION_UP, 260, 400);
		map.onLocationChanged(fix);
		assertFalse(map.getAutoCenter());
		tap(right, m + 3.5f * (s + m) + s / 2);
		assertTrue("locate", map.getAutoCenter());
		assertEquals(fix.getLongitude(), map.getLongitude(), 1e-9);
		assertEquals(fix.getLatitude(), map.getLatitude(), 1e-9);

		// charts: the side panel slides in, then the left buttons stand beside it
		Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		assertTrue(panel.isHidden());
		tap(m + s / 2, m + s + m + s / 2);
		assertFalse("side panel shown", panel.isHidden());
		animate();
		float side = (int) (map.getWidth() * Preferences.getChartsWidthPrc());
		tap(side + m + s / 2, m + s + m + s / 2);
		animate();
		assertTrue("side panel hidden", panel.isHidden());

		// controls: the next mode hides the right strip
		int mode = Preferences.nextControlsMode();
		tap(m + s / 2, bottom);
		assertEquals(mode % 4 + 1, Preferences.nextControlsMode());
		map.drawFrame(canvas);
		tap(right, m + s / 2);
		assertEquals("zoom in hidden", zoom, map.getZoom());
	}

	/** Draws the screen through the side panel's 500 ms animation, as the device's frames would */
	private void animate() {
		View decor = activity.getWindow().getDecorView();
		for (int i = 0; i < 8; i++) {
			decor.draw(canvas);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		map.drawFrame(canvas);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		map.drawFrame(canvas);
	}

	/** Sends the event with the pointers at (x0, y0), (x1, y1) ... to the map view */
	private void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1] + viewTop;
			coords[i].pressure = coords[i].size = 1;
		}
		time += 20;
		if (action == MotionEvent.ACTION_DOWN)
			down = time;
		MotionEvent event = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		event.offsetLocation(0, -viewTop); // the raw positions stay on the screen
		map.dispatchTouchEvent(event);
		event.recycle();
		ShadowLooper.idleMainLooper();
	}
}
