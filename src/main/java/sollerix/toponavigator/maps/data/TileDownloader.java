package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.views.MapTile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads the image of one map tile: from the tile cache when it holds it, else (when download is set) from the
 * map type's server into the cache first. The image always comes out of the cache through
 * TrackDatabase.loadTile, which keeps the tiles outside the licensed area out.
 * Run it in its own thread (as a tile's loader thread) or call run() directly.
 */
public class TileDownloader extends Thread {

	/** Loader threads started for tiles and not yet ended or stopped */
	public static int activeCount = 0;

	private final int timeoutMs = 15000;

	private final MapTile tile;
	private final boolean download;

	/** True when the tile got its image */
	public boolean loaded = false;

	/** download: fetch from the server a tile the cache lacks (false = cache only) */
	public TileDownloader(MapTile tile, boolean download) {
		this.tile = tile;
		this.download = download;
	}

	/**
	 * URL of a tile: R.array.MapTypesUrls[mapType] filled with one host of R.array.MapTypesServers[mapType]
	 * (picked by (x + y), through Preferences.getServerHost), the map type's folder name, z, x and y.
	 */
	public static String buildTileUrl(int mapType, int z, int x, int y) {
		Resources res = App.getContext().getResources();
		String[] servers = res.getStringArray(R.array.MapTypesServers)[mapType].split(",");
		String server = Preferences.getServerHost(servers[Math.abs(x + y) % servers.length].trim());
		String dirName = res.getStringArray(R.array.MapTypesDirNames)[mapType];
		return String.format(Locale.US, res.getStringArray(R.array.MapTypesUrls)[mapType], server, dirName, z, x, y);
	}

	@Override
	public void run() {
		int type = tile.getMapType(), z = tile.getZoom(), x = tile.getTileX(), y = tile.getTileY();
		try {
			TrackDatabase db = TrackDatabase.getInstance();
			if (x < 0 || y < 0 || db == null)
				return;
			Bitmap bitmap = null;
			if (db.hasTile(type, z, x, y)) {
				bitmap = db.loadTile(type, z, x, y);
			} else if (download) {
				byte[] image = fetch(buildTileUrl(type, z, x, y));
				if (image != null && !isInterrupted() && db.writeTile(image, type, z, x, y, 0))
					bitmap = db.loadTile(type, z, x, y);
			}
			// A stopped loader, or one whose tile now shows another place, hands nothing over
			if (bitmap != null && !isInterrupted() && tile.getMapType() == type && tile.getZoom() == z
					&& tile.getTileX() == x && tile.getTileY() == y) {
				tile.setBitmap(bitmap);
				loaded = true;
			}
		} finally {
			tile.loaderFinished(this);
		}
	}

	/** The image bytes of a tile, or null when the server gives no image */
	private byte[] fetch(String urlString) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			byte[] image = out.toByteArray();
			// Only an image goes into the cache, so that an error page is asked for again next time
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image, 0, image.length, options);
			return options.outWidth > 0 ? image : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
