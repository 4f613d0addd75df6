package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.notification.SplashScreen;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;

/** The start of the app, as Android does it; also the README's start command, which saves the main screen to a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	@Test
	public void launcherOpensTheMapScreenWithTiles() throws Exception {
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		Field running = MapActivity.class.getDeclaredField("instance"); // a fresh process: no map screen from an earlier test
		running.setAccessible(true);
		running.set(null, null);
		TopoMapsActivity launcher = Robolectric.buildActivity(TopoMapsActivity.class).setup().get();
		Intent service = shadowOf(launcher).getNextStartedService();
		assertEquals(SplashScreen.class.getName(), service.getComponent() != null ? service.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0).serviceInfo.name);
		// the splash overlay shows the version, and goes after 5 s
		SplashScreen splash = Robolectric.buildService(SplashScreen.class, service).create().startCommand(0, 1).get();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) splash.getSystemService(Context.WINDOW_SERVICE));
		View overlay = windows.getViews().get(windows.getViews().size() - 1); // after the launcher's own window
		assertEquals("6.0", ((TextView) overlay.findViewById(R.id.txtVersion)).getText().toString());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(windows.getViews().contains(overlay));
		assertTrue(shadowOf(splash).isStoppedBySelf());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().visible().get();
		View decor = map.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		MapView mapView = MapView.getInstance();
		assertNotNull(mapView);

		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		int[] at = new int[2];
		for (int i = 0; i < 100 && !hasTiles(); i++) {
			mapView.drawFrame(canvas); // what the render thread does on a device's surface
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("tiles fetched from the tile server into the cache", hasTiles());
		ShadowLooper.idleMainLooper();
		decor.draw(canvas);
		mapView.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		mapView.drawFrame(canvas);

		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen saved to " + png.getAbsolutePath());
	}

	/** An uncaught exception is written to log/errors.txt under the app's root, then passed on to the handler before */
	@Test
	public void crashIsWrittenToTheErrorLog() throws Exception {
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash 42"));
		} catch (RuntimeException passedOn) {
			// passed on to the handler before (on a device the runtime's, which ends the process)
		}
		String log = new String(Files.readAllBytes(new File(TrackDatabase.getRootDir(), "log/errors.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("crash 42\njava.lang.IllegalStateException: crash 42\n\tat " + getClass().getName()));
	}

	/** Without external storage the app keeps its cache in its own folder */
	@Test
	public void startsWithoutExternalStorage() {
		Context noCard = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}

			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		};
		TrackDatabase.init(noCard);
		assertEquals(noCard.getCacheDir().getAbsolutePath(), TrackDatabase.getExternalCacheDir());
	}

	/** Whether the tile under the map's centre is in the tile cache */
	private static boolean hasTiles() {
		MapView view = MapView.getInstance();
		int zoom = view.getZoom();
		return TrackDatabase.getInstance().hasTile(Preferences.getMapType(), zoom,
				(int) GeoMath.lonToTileX(zoom, view.getLongitude()), (int) GeoMath.latToTileY(zoom, view.getLatitude()));
	}
}
