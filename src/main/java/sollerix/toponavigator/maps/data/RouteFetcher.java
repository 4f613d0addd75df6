/*
 * Runs one request to a routing server on its own thread, using the public fields set before
 * start. In route mode it builds a URL from profile, time option, toll flag, both end points and
 * file type, then parses the XML reply into a Track through CoordinateXmlHandler. It ends that
 * track with a waypoint at the exact destination, saves it as a route, adds it to the MapView and
 * shows any error text as a toast. In length-only mode it fetches the reply as plain text and
 * hands it to the callback. Both fetch methods record failures in errorMessage instead of
 * throwing.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.views.MapView;

import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RouteFetcher extends Thread {
    /**
     * Indexed by profileIndex together with ROUTE_COLORS and ROUTE_TYPE_LABELS, so all three must
     * keep the same length and order, and profileIndex must be 0 to 5.
     */
    public static final String[] ROUTE_PROFILES = new String[]{"FASTEST", "SHORTEST", "SUV", "4X4", "EXTREME", "HIKING"};
	/**
	 * The host comes from Preferences with a built-in fallback and is read once per instance, when
	 * the field is initialized. run fills the placeholders in this order: profile, time option,
	 * toll flag, start lon, start lat, end lon, end lat, file type.
	 */
	final private String routeUrlTemplate ="http://" + Preferences.getServerHost("203.0.113.10") + "/navtest/nav.php?profile=%s&height=%s&notols=%d&lon1=%s&lat1=%s&lon2=%s&lat2=%s&filetype=%s";
	final private String lengthUrlTemplate = "http://" + Preferences.getServerHost("203.0.113.10") + "/navtest/nav_length.php?height=%s&notols=%d&lon1=%s&lat1=%s&lon2=%s&lat2=%s";
	/**
	 * Indexed by timeIndex and sent as the height parameter of both URLs.
	 */
	public static final String[] TIME_OPTIONS = new String[]{"0000", "0500", "1000", "1500"};
    /**
     * ARGB colours with alpha 0x80, so each route line is drawn about half transparent.
     */
    public final int[] ROUTE_COLORS = new int[] {0x80004A91, 0x8000A3E4, 0x80AF4F87, 0x80DD137B, 0x80DA251D, 0x8084C225};
    public final int[] ROUTE_TYPE_LABELS = new int[] {R.string.route_type_1, R.string.route_type_2, R.string.route_type_3,
            R.string.route_type_4, R.string.route_type_5, R.string.route_type_6};
    public int profileIndex = 0;
    public int timeIndex = 0;
    public String fileType = "TML";
    public boolean noTolls = false;
	public double startLat = 0.0;
	public double endLat = 0.0;
	public double startLon = 0.0;
	public double endLon = 0.0;
	public KeyValueListener callback = null;
	public boolean lengthOnly = false;

    /**
     * Holds the last failure text from fetchRoute or fetchText; in route mode run shows it as a
     * toast when it is not empty.
     */
    String errorMessage = "";
	private final String routeName;

	public RouteFetcher(String routeName) {
		super();
		this.routeName = routeName;
	}

	/**
	 * Formats with five decimals, turns a locale comma into a dot and appends fixed digits:
	 * 23.7275 becomes "23.72750" and then "23.72750000001".
	 */
	private String formatCoordinate(double point) {
		return String.format("%.05f", point).replace(',', '.') + "000001";
	}

	/*
	 * fetchRoute downloads a route and parses it into a track
	 */
	Track fetchRoute(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		Track newLayer = null;
		try {
			urlConnection =	(HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(300000);
			urlConnection.setReadTimeout(300000);
			urlConnection.connect();
			try {
				inStream = urlConnection.getInputStream();
				if (inStream != null) {
					DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
					// Line width in pixels grows by one for every 40 dpi above 100: xdpi 420 gives
					// 15 + 8 = 23.
					int lineWidth = (15 + (int)((dm.xdpi - 100) / 40.0)); // custom band
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true); // as Android's default reader: handlers match localName
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					try {
						// keep external entities from being resolved
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						// parser does not support these features
					}
					// The handler builds the Track while parsing, so setKeepAll and the style
					// fields must be set before parse, and currentLayer is read only after parse
					// returns.
					CoordinateXmlHandler xmlHandler = new CoordinateXmlHandler();
					xmlHandler.setKeepAll(true);
					xmlHandler.lineWidth = lineWidth;
					xmlHandler.lineColor = ROUTE_COLORS[profileIndex];
					xmlHandler.layerName = this.routeName;
                    xmlHandler.layerOrder = profileIndex;
					reader.setContentHandler(xmlHandler);
					InputSource is = new InputSource(inStream);
					reader.parse(is);
					inStream.close();
					// newLayer stays null on any failure, so the caller tests for null and relies
					// on errorMessage for the reason.
					newLayer = xmlHandler.currentLayer;
				}
			} catch (OutOfMemoryError e) {
				System.gc();
                errorMessage = "Out of memory";
			} catch (IOException e) {
				e.printStackTrace();
                errorMessage = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
                errorMessage = e.getMessage();
			}
			urlConnection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
            errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
            errorMessage = e.getMessage();
		}
		return newLayer;
	}

	/**
	 * Reads the whole reply as UTF-8 text in 2048-character chunks until end of stream, with
	 * one-minute timeouts. On failure it returns the empty string and sets errorMessage.
	 */
	String fetchText(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConnection = null;
		String result = "";
		try {
			urlConnection =	(HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(60000);
			urlConnection.connect();
			try {
				final InputStream inStream = urlConnection.getInputStream();
				if (inStream != null) {
					final char[] buffer = new char[2048];
					final Reader in = new InputStreamReader(inStream, "UTF-8");
					final StringBuilder out = new StringBuilder();
					for (;;) {
						int rsz = in.read(buffer);
						if (rsz < 0)
							break;
						out.append(buffer, 0, rsz);
					}
					result = out.toString();
				}
			} catch (OutOfMemoryError e) {
				System.gc();
                errorMessage = "Out of memory";
			} catch (IOException e) {
				e.printStackTrace();
                errorMessage = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
                errorMessage = e.getMessage();
			}
			urlConnection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
            errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
            errorMessage = e.getMessage();
		}
		return result;
	}

	public void run() {
		if (!lengthOnly) {
			String urlString = String.format(routeUrlTemplate, ROUTE_PROFILES[profileIndex], TIME_OPTIONS[timeIndex], noTolls ? 1 : 0, formatCoordinate(startLon), formatCoordinate(startLat), formatCoordinate(endLon), formatCoordinate(endLat), fileType);
			Track newLayer = fetchRoute(urlString);
			if (newLayer != null) {
                // The destination point copies the last parsed point's altitude, uses icon type 2
                // and takes the requested end coordinates, so the saved route ends exactly where
                // asked.
                Waypoint lastPoint = newLayer.getPoint(newLayer.getPointCount() - 1);
                Waypoint destPoint = new Waypoint();
                destPoint.setLatitude(endLat);
                destPoint.setLongitude(endLon);
                destPoint.setAltitude(lastPoint.getAltitude());
                destPoint.setIconType(2);
                newLayer.appendPoint(destPoint);
                newLayer.setLineStyle(profileIndex); // saveAsRoute stores it as the route's level
                // Stats are recomputed after appending, so they include the destination point.
                newLayer.recalculateStats();
                // The saved name is the route name followed by the profile label in parentheses.
                newLayer.saveAsRoute(routeName + " (" + App.getContext().getString(ROUTE_TYPE_LABELS[profileIndex]) + ")", false, 0);
                MapView.getInstance().addTrackLayer(newLayer);
			}
			// The toast is shown whenever an error was recorded, even if a track was still
			// returned.
			if (errorMessage.length() > 0) {
                MapView.getInstance().showToast(errorMessage);
			}
		}
		else {
			// The length URL carries no profile or file type, only time option, toll flag and the
			// two end points.
			String urlString = String.format(lengthUrlTemplate, TIME_OPTIONS[timeIndex], noTolls ? 1 : 0, formatCoordinate(startLon), formatCoordinate(startLat), formatCoordinate(endLon), formatCoordinate(endLat));
			String lengthReply = fetchText(urlString);
			if (callback != null) {
				// The reply text is passed as the key with an empty value. It is empty when the
				// fetch failed, and no toast is shown in this mode.
				callback.onKeyValue(lengthReply, "");
			}
		}
	}
}
