/*
 * Robolectric tests of tile downloading: the visible area for a zoom range from the main menu, the
 * tiles along a checked track from the tracks tab, a forced update, aborting, collecting the tiles
 * a track crosses, reloading after a TileLoader reset and deleting cached tiles by zoom range from
 * settings. The map and tracks screens are opened with DataScreensTest helpers, and tiles are
 * fetched from the local server that StubServerRule starts. Downloads finish asynchronously, so
 * the tests wait for the progress dialog to close while draining the main looper. Results are read
 * through TrackDatabase.hasTile for the current map type, at tile indices from GeoMath.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.toponavigator.maps.DataScreensTest.openTabs;
import static sollerix.toponavigator.maps.DataScreensTest.row;
import static sollerix.toponavigator.maps.DataScreensTest.saveTwoTracks;
import static sollerix.toponavigator.maps.DataScreensTest.startMap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.toponavigator.maps.data.TileLoader;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;

/**
 * Native graphics make Bitmap encoding and pixel reads real, which blackPng and the pixel check
 * after a forced update rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileDownloadTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	/** Sets the download dialog's zoom range, starts the download and waits for its progress dialog to close */
	static ProgressDialog download(AlertDialog dialog, int fromZoom, int toZoom) throws InterruptedException {
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_max)).setProgress(toZoom - Preferences.getMinZoom());
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_min)).setProgress(fromZoom - Preferences.getMinZoom());
		// The positive button starts the download.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the progress dialog be shown, so it is the latest dialog.
		ShadowLooper.idleMainLooper();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntilClosed(progress);
		return progress;
	}

	static void waitUntilClosed(Dialog dialog) throws InterruptedException {
		// At most 600 rounds of 100 ms, about 60 s, before the assertion fails.
		for (int i = 0; i < 600 && dialog.isShowing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertFalse("finished", dialog.isShowing());
	}

	static boolean cached(int zoom, double lon, double lat) {
		// Tile indices are truncated to whole tiles.
		return TrackDatabase.getInstance().hasTile(Preferences.getMapType(), zoom,
				(int) GeoMath.lonToTileX(zoom, lon), (int) GeoMath.latToTileY(zoom, lat));
	}

	/** How many tiles of the 16x16 block holding (lon, lat) are cached */
	static int cachedInBlock(int zoom, double lon, double lat) {
		// The cast applies before the division, so the block start rounds down to a multiple of
		// 16; for example x 2337 gives 2336.
		int x0 = (int) GeoMath.lonToTileX(zoom, lon) / 16 * 16, y0 = (int) GeoMath.latToTileY(zoom, lat) / 16 * 16, count = 0;
		for (int x = x0; x < x0 + 16; x++)
			for (int y = y0; y < y0 + 16; y++)
				if (TrackDatabase.getInstance().hasTile(Preferences.getMapType(), zoom, x, y))
					count++;
		return count;
	}

	@Test
	public void mainMenuDownloadsTheVisibleAreaForTheZoomRange() throws Exception {
		MapActivity map = startMap(stubs);
		MapView view = MapView.getInstance();
		int zoom = view.getZoom();
		shadowOf(map).clickMenuItem(R.id.mnu_download_tiles);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ProgressDialog progress = download(dialog, zoom, zoom + 1);
		// Both zoom levels hold the whole 16x16 block, 256 tiles.
		assertEquals(256, cachedInBlock(zoom, view.getLongitude(), view.getLatitude()));
		assertEquals(256, cachedInBlock(zoom + 1, view.getLongitude(), view.getLatitude()));
		// Nothing past the chosen range is fetched.
		assertFalse(cached(zoom + 2, view.getLongitude(), view.getLatitude()));
		// The last message names the last zoom level downloaded.
		assertEquals("Downloading zoom level " + (zoom + 1), shadowOf(progress).getMessage());
	}

	static byte[] blackPng() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 256x256 black tile; PNG is lossless, so the quality value of 100 has no effect.
		Bitmap black = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		black.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void forceUpdateFetchesCachedTilesAgainAndAbortStops() throws Exception {
		MapActivity map = startMap(stubs);
		MapView view = MapView.getInstance();
		int zoom = view.getZoom(), type = Preferences.getMapType();
		int x = (int) GeoMath.lonToTileX(zoom, view.getLongitude()), y = (int) GeoMath.latToTileY(zoom, view.getLatitude());
		// A black tile is stored at the map centre first, so a fetch that replaces it shows a
		// pixel that is not black.
		TrackDatabase.getInstance().writeTile(blackPng(), type, zoom, x, y, 0);
		shadowOf(map).clickMenuItem(R.id.mnu_download_tiles);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkForceUpdate)).setChecked(true);
		download(dialog, zoom, zoom);
		assertNotEquals(Color.BLACK, TrackDatabase.getInstance().readTile(type, zoom, x, y).getPixel(128, 128));
		assertEquals(256, cachedInBlock(zoom, view.getLongitude(), view.getLatitude()));

		shadowOf(map).clickMenuItem(R.id.mnu_download_tiles);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_max)).setProgress(zoom + 3 - Preferences.getMinZoom());
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_min)).setProgress(zoom + 1 - Preferences.getMinZoom());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Aborting right after the start leaves zoom+1 incomplete and zoom+3 untouched.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntilClosed(progress);
		assertTrue(cachedInBlock(zoom + 1, view.getLongitude(), view.getLatitude()) < 256);
		assertFalse(cached(zoom + 3, view.getLongitude(), view.getLatitude()));
	}

	@Test
	public void tracksTabDownloadsTheTilesAlongTheCheckedTrack() throws Exception {
		MapActivity map = startMap(stubs);
		saveTwoTracks();
		openTabs(map, R.id.mnu_main_id_MngWaypoints, 1);
		TracksManager tracks = TracksManager.getCurrent();
		// Only row 0, the first saved track, is checked.
		row(tracks.getListView(), 0, R.id.trackList_track_btn_Check).performClick();
		shadowOf(tracks).clickMenuItem(R.id.mnu_download_tiles);
		download(ShadowAlertDialog.getLatestAlertDialog(), 14, 14);
		assertTrue(cached(14, 23.80, 38.00) && cached(14, 23.82, 38.01) && cached(14, 23.84, 38.03));
		assertFalse("Walk is not checked", cached(14, 23.70, 37.97));
	}

	@Test
	public void aTrackRunningNorthThenWestGetsTheTilesAlongIt() {
		startMap(stubs);
		CoordinateSet tiles = new CoordinateSet();
		// Runs north along longitude 23.801 from 37.90 to 38.00, then west to 23.70; the values
		// come in longitude, latitude, altitude triples.
		DataScreensTest.track("Back", 23.801, 37.90, 0, 23.801, 38.00, 0, 23.70, 38.00, 0).collectTiles(14, 0, tiles);
		// Rows are counted from the tile row at 37.90 minus the row at 38.00, plus one.
		int rows = (int) GeoMath.latToTileY(14, 37.90) - (int) GeoMath.latToTileY(14, 38.00) + 1;
		int columns = (int) GeoMath.lonToTileX(14, 23.801) - (int) GeoMath.lonToTileX(14, 23.70) + 1;
		// The L-shaped path shares its corner tile, so for example 10 rows and 5 columns give 14
		// tiles.
		assertEquals(rows + columns - 1, tiles.size());
	}

	@Test
	public void aResetTileLoaderLoadsTilesAgain() throws Exception {
		startMap(stubs);
		TileLoader loader = new TileLoader(1);
		// The loader is reset before the request, and must still load it.
		loader.reset();
		int x = (int) GeoMath.lonToTileX(14, 23.7), y = (int) GeoMath.latToTileY(14, 37.9);
		loader.requestTile(new TileLoader.TileRequest(14, x, y, 0)); // zoom, x, y, as the download dialogs pass them
		// Polls processedCount for up to about 10 s.
		for (int i = 0; i < 100 && loader.processedCount == 0; i++)
			Thread.sleep(100);
		assertEquals(1, loader.loadedCount);
		assertTrue(cached(14, 23.7, 37.9));
	}

	@Test
	public void settingsDeleteCachedTilesOfTheZoomRange() throws Exception {
		MapActivity map = startMap(stubs);
		int type = Preferences.getMapType();
		// The same place at zoom 12 and zoom 13, whose x and y are twice those at 12.
		TrackDatabase.getInstance().writeTile(blackPng(), type, 12, 2330, 1580, 0);
		TrackDatabase.getInstance().writeTile(blackPng(), type, 13, 4660, 3160, 0);
		shadowOf(map).clickMenuItem(R.id.mnu_main_id_Settings);
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(map).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();
		int item = 0;
		// The clear-cache item is found by its position in the list and clicked through the list,
		// as a user's tap would be.
		while (list.getAdapter().getItem(item) != settings.findPreference("buttonClearCache"))
			item++;
		list.performItemClick(null, item, list.getAdapter().getItemId(item));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_min)).setProgress(13 - 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitUntilClosed(ShadowDialog.getLatestDialog());
		// The zoom 12 tile lies below the range and stays.
		assertTrue(TrackDatabase.getInstance().hasTile(type, 12, 2330, 1580));
		assertFalse(TrackDatabase.getInstance().hasTile(type, 13, 4660, 3160));
	}
}
