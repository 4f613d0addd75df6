package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Thread that asks the elevation service for the height of one point, or fills the heights of a track's points
 * and then stores them, and reports to its callback.
 * Service: GET /service/php/elevation.php?points=LAT,LON;LAT,LON;... gives one height in meters per line.
 */
public class ElevationFetcher extends Thread {

	private static final String serviceUrl = "http://%s/service/php/elevation.php?points=";

	/** Points asked in one request */
	private static final int pointsPerRequest = 100;

	private final int timeoutMs = 30000;

	private ElevationCallback callback;
	private double lon;
	private double lat;
	private double height = 0;

	// Track to fill: its points, the points left out (true = skip), the first and last index to store
	private long trackId = -1;
	private ArrayList<Waypoint> points = null;
	private boolean[] skip = null;
	private int firstSeg;
	private int currSeg;

	// Request tag, point id and client type, handed back to the callback
	private int zoom = 0;
	private int mapType = 0;
	private App.ClientType clientType = App.ClientType.Normal;

	/** Asks for the height of one point */
	public ElevationFetcher(ElevationCallback callback, double lon, double lat) {
		this.callback = callback;
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * Fills the altitudes of the track points and stores points currSeg..firstSeg of the track as
	 * MapActivity.storeTrackPoints does; the callback gets the height of the last point.
	 */
	public ElevationFetcher(ElevationCallback callback, long trackId, ArrayList<Waypoint> points, boolean[] skip, int firstSeg, int currSeg) {
		this.callback = callback;
		this.trackId = trackId;
		this.points = points;
		this.skip = skip;
		this.firstSeg = firstSeg;
		this.currSeg = currSeg;
	}

	@Override
	public void run() {
		boolean ok;
		if (points == null) {
			double[] heights = fetchHeights(new double[] { lat }, new double[] { lon });
			ok = heights != null;
			if (ok)
				height = heights[0];
		} else {
			ok = fillTrack();
			TrackDatabase.getInstance().insertTrackPoints(trackId, points, skip, currSeg, firstSeg);
		}
		if (callback != null)
			callback.onHeightResult(this, ok, height);
	}

	private boolean fillTrack() {
		List<Waypoint> asked = new ArrayList<Waypoint>();
		for (int i = currSeg; i <= firstSeg && i < points.size(); i++) {
			if (skip == null || !skip[i])
				asked.add(points.get(i));
		}
		if (asked.isEmpty())
			return false;
		for (int start = 0; start < asked.size(); start += pointsPerRequest) {
			int n = Math.min(pointsPerRequest, asked.size() - start);
			double[] lats = new double[n], lons = new double[n];
			for (int i = 0; i < n; i++) {
				lats[i] = asked.get(start + i).getLatitude();
				lons[i] = asked.get(start + i).getLongitude();
			}
			double[] heights = fetchHeights(lats, lons);
			if (heights == null)
				return false;
			for (int i = 0; i < n; i++)
				asked.get(start + i).setAltitude(heights[i]);
		}
		Waypoint last = asked.get(asked.size() - 1);
		lon = last.getLongitude();
		lat = last.getLatitude();
		height = last.getAltitude();
		return true;
	}

	/** One request to the elevation service: the heights in the order of the points, or null on failure */
	private double[] fetchHeights(double[] lats, double[] lons) {
		StringBuilder url = new StringBuilder(String.format(serviceUrl, Preferences.getServerHost("203.0.113.10")));
		for (int i = 0; i < lats.length; i++) {
			if (i > 0)
				url.append(';');
			url.append(String.format(Locale.US, "%.6f,%.6f", lats[i], lons[i]));
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			double[] heights = new double[lats.length];
			int count = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				if (count == heights.length)
					break;
				heights[count++] = Double.parseDouble(line);
			}
			reader.close();
			return count == heights.length ? heights : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getZoom() {
		return zoom;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setClientType(App.ClientType clientType) {
		this.clientType = clientType;
	}

	public App.ClientType getClientType() {
		return clientType;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getHeight() {
		return height;
	}
}
