package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
		TopoMapsActivity launcher = Robolectric.buildActivity(TopoMapsActivity.class).setup().get();
		Intent service = shadowOf(launcher).getNextStartedService();
		assertEquals(SplashScreen.class.getName(), service.getComponent() != null ? service.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0).serviceInfo.name);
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

	/** Whether the tile under the map's centre is in the tile cache */
	private static boolean hasTiles() {
		MapView view = MapView.getInstance();
		int zoom = view.getZoom();
		return TrackDatabase.getInstance().hasTile(Preferences.getMapType(), zoom,
				(int) GeoMath.lonToTileX(zoom, view.getLongitude()), (int) GeoMath.latToTileY(zoom, view.getLatitude()));
	}
}
