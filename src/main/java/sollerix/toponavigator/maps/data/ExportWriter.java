/*
 * Reads GPX into an in-memory document model, imports that model or SAX-parsed files through
 * Track, Waypoint and TrackDatabase, and writes the model back out as GPX, KML, KMZ or TML.
 * parseGpx walks the XML with a pull parser and a stack of open parents, filling ExportDocument
 * with tracks, segments, routes and waypoints, each with an optional map of extension values. The
 * exporters each open a serializer on the target file and emit elements in a fixed order, sharing
 * helpers for coordinates, colors, times and extensions. A static aborted flag, shared by every
 * caller, lets a running parse or import stop early and return what it has so far.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.projection.CoordinateConverter;
import sollerix.toponavigator.maps.projection.FileZipper;
import sollerix.toponavigator.maps.projection.LogFactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressLint("SimpleDateFormat")
public class ExportWriter {
	public static final Log log = LogFactory.getLog(ExportWriter.class);

	/**
	 * Set from outside to stop work: parseGpx checks it before handling each parser event, and
	 * importGpx checks it before each segment, point and waypoint; both then return partial
	 * results. Nothing here clears it, so it stays set until a caller resets it.
	 */
	public static boolean aborted = false;

	/**
	 * Root of a parsed or to-be-exported file; error stays null on success and holds a short
	 * message when reading failed or was aborted, in which case the lists hold whatever was parsed
	 * before that point.
	 */
	public static class ExportDocument extends Extensible {
		public String creator;
		public List<ExportPlacemark> tracks = new ArrayList<ExportPlacemark>();
		public List<ExportWaypoint> waypoints = new ArrayList<ExportWaypoint>();
		public List<Route> routes = new ArrayList<Route>();
		public String error = null;
		/**
		 * Set by readGpxFile to the file's absolute path; the empty default remains when parseGpx
		 * is called directly.
		 */
		public String name = "";
		public List<List<ExportWaypoint>> waypointGroups = new ArrayList<List<ExportWaypoint>>();

		/**
		 * True when the gpx root's creator attribute matches, ignoring case; a missing attribute
		 * leaves creator null and gives false.
		 */
		public boolean isCloudmade() {
			return "cloudmade".equalsIgnoreCase(creator);
		}

	}

	/**
	 * One track: each of its segments becomes a separate line in KML and TML, and color and width
	 * feed the line style there; the defaults apply because GPX parsing never sets them.
	 */
	public static class ExportPlacemark extends Extensible {
		public String name = null;
		public String source = "";
		public String description = null;
		public List<SegmentData> segments = new ArrayList<SegmentData>();
		public int color = Color.YELLOW;
		public boolean visible = true;
		public int width = 5;
		public long timestamp;
		public long id;
		public String uid;
	}

	/**
	 * A single point used for wpt, rtept and trkpt alike. NaN in elevation and horizontalDop, and
	 * 0 in time and speed, mean the value is absent, and writeWaypoint leaves such values out.
	 */
	public static class ExportWaypoint extends Extensible {
		public double latitude;
		public double longitude;
		public String name = "";
		public String symbol = "";
		public String description = "";
		public boolean visible = true;
		public long time = 0;
		public double elevation = Double.NaN;
		public String photoPath;
		public double speed = 0;
		public double radius = Double.NaN;
		public double horizontalDop = Double.NaN;
		public long sequence;
		public long lastModified;
		public boolean selected;
		public long id;
		public long trackId;
		public boolean hasBin;
	}

	public static class SegmentData extends Extensible {
		public List<ExportWaypoint> points = new ArrayList<ExportWaypoint>();
	}

	public static class Route extends Extensible {
		public String name = null;
		public String comment = null;
		public List<ExportWaypoint> points = new ArrayList<ExportWaypoint>();
	}

	/**
	 * Base for every element that may carry a GPX extensions block; keys are child tag names and
	 * values their text, kept in insertion order so they are written back in the order read.
	 */
	public static class Extensible {
		Map<String, String> extensions = null;

		/**
		 * Returns a shared empty map when nothing was stored, so callers must use
		 * ensureExtensions, not this, to add entries.
		 */
		public Map<String, String> getExtensions() {
			return extensions == null ? Collections.<String, String> emptyMap() : extensions;
		}

		/**
		 * Creates the map lazily on the first write; a repeated put with the same key replaces the
		 * value instead of adding a second entry.
		 */
		public Map<String, String> ensureExtensions() {
			if (extensions == null) {
				extensions = new LinkedHashMap<String, String>();
			}
			return extensions;
		}
	}

	/**
	 * Opens the file, drops a leading marker when the first byte isn't '<', and hands the stream
	 * to parseGpx. Failures never return null: a document named after the file and carrying a
	 * short error message comes back instead.
	 */
	public static ExportDocument readGpxFile(Context context, File file, boolean skipFirst) {
		try {
			FileInputStream input = new FileInputStream(file);
			// The first byte decides the start point: a '<' means the XML starts at byte 0, so the
			// stream is reopened; otherwise two more bytes are skipped, three in all, the length
			// of a UTF-8 byte order mark.
			int flag = input.read();
			input.mark(3);
			if (flag != '<') {
				// probably byte order marker
				input.skip(2);
			} else {
				// does not skip
				input.close();
				input = new FileInputStream(file);
			}

			ExportDocument doc = parseGpx(context, input, skipFirst);
			// Set for successful as well as failed or aborted parses, since parseGpx itself
			// returns a document in every case.
			doc.name = file.getAbsolutePath();
			return doc;
		} catch (FileNotFoundException e) {
			ExportDocument doc = new ExportDocument();
			doc.name = file.getAbsolutePath();
			log.error("Error reading gpx", e);
			doc.error = "Error reading gpx";
			return doc;
		} catch (IOException e) {
			ExportDocument doc = new ExportDocument();
			doc.name = file.getAbsolutePath();
			log.error("Error reading gpx", e);
			doc.error = "IO exception";
			return doc;
		}
	}

	/**
	 * Pull-parses GPX text as UTF-8 into a new document. The stack holds the innermost open
	 * element that matters: the document, then a track or route, a segment, and a point; start
	 * tags are interpreted by the type on top, and only the six container end tags pop it. Child
	 * values such as name, cmt or ele are read whole with readElementText, which consumes their
	 * end tags, so they never reach the pop logic. Parse errors and runtime failures are caught
	 * and stored in error, leaving the partly filled document.
	 */
	public static ExportDocument parseGpx(Context context, InputStream input, boolean skipFirst) {
		ExportDocument doc = new ExportDocument();
		Stack<Object> parents = new Stack<Object>();
		// Timestamps must match this pattern in UTC; a value that doesn't parse leaves the point's
		// time at 0.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(input, "UTF-8"));
			parents.push(doc);
			// True between the start and end of an extensions element whose owner is on top of the
			// stack; every child start tag in that range is taken as one key/value pair.
			boolean extension = false;
			while (true) {
				int next = parser.next();
				if (next == XmlPullParser.END_DOCUMENT) {
					break;
				}
				// Checked after each event, so an abort takes effect within one element.
				if (aborted) { //return what's already parsed 
					doc.error = "Aborted";
					return doc;
				}
				if (next == XmlPullParser.START_TAG) {
					Object parent = parents.peek();
					String name = parser.getName();
					// Example: inside a trkpt's extensions, a speed element with text 3.5 adds the
					// entry speed=3.5 and sets the point's speed field to 3.5; a non-numeric value
					// keeps the entry but leaves speed unchanged. Elements with no text are not
					// stored.
					if (extension && parent instanceof Extensible) {
						String value = readElementText(parser, name);
						if (value != null) {
							((Extensible) parent).ensureExtensions().put(name, value);
							if(name.equals("speed") && parent instanceof ExportWaypoint)
							{
								try
								{
									((ExportWaypoint)parent).speed = Float.parseFloat(value);
								}
								catch(NumberFormatException e)
								{
									
								}
							}
						}
						// The child's end tag was consumed by readElementText, so the loop goes
						// straight on to the next sibling.
						continue;
					} else if (parent instanceof Extensible && name.equals("extensions")) {
						extension = true;
						continue;
					}

					// Tags that match no case for the current parent are ignored, but their
					// children are still seen with the same parent on top.
					if (parent instanceof ExportDocument) {
						ExportDocument tdoc = (ExportDocument) parent;
						if (parser.getName().equals("gpx")) {
							tdoc.creator = parser.getAttributeValue("", "creator");
						}
						if (parser.getName().equals("trk")) {
							ExportPlacemark trk = new ExportPlacemark();
							tdoc.tracks.add(trk);
							parents.push(trk);
						}
						if (parser.getName().equals("rte")) {
							Route trk = new Route();
							tdoc.routes.add(trk);
							parents.push(trk);
						}

						if (parser.getName().equals("wpt")) {
							// parseWaypoint must run while the parser is still on the start tag,
							// because lat and lon are attributes of it.
							ExportWaypoint pt = parseWaypoint(parser);
							tdoc.waypoints.add(pt);
							parents.push(pt);
						}
					} else if (parent instanceof Route) {
						Route route = (Route) parent;
						if (parser.getName().equals("name")) {
							route.name = readElementText(parser, "name");
						}
						// cmt always overwrites the comment, while desc fills it only if it is
						// still empty, so a desc after a cmt is ignored but a cmt after a desc
						// replaces it; tracks and points follow the same rule below.
						if (parser.getName().equals("cmt")) {
							route.comment = readElementText(parser, "cmt");
						}
						if (parser.getName().equals("desc")) {
							if (TextUtils.isEmpty(route.comment)) {
								route.comment = readElementText(parser, "desc");
							}
						}
						if (parser.getName().equals("rtept")) {
							ExportWaypoint pt = parseWaypoint(parser);
							route.points.add(pt);
							parents.push(pt);
						}
					} else if (parent instanceof ExportPlacemark) {
						ExportPlacemark track = (ExportPlacemark) parent;
						if (parser.getName().equals("name")) {
							track.name = readElementText(parser, "name");
						}
						if (parser.getName().equals("cmt")) {
							track.description = readElementText(parser, "cmt");
						}
						if (parser.getName().equals("desc")) {
							if (TextUtils.isEmpty(track.description)) {
								track.description = readElementText(parser, "desc");
							}
						}
						if (parser.getName().equals("trkseg")) {
							SegmentData segment = new SegmentData();
							track.segments.add(segment);
							parents.push(segment);
						}
					} else if (parent instanceof SegmentData) {
						if (parser.getName().equals("trkpt")) {
							ExportWaypoint pt = parseWaypoint(parser);
							((SegmentData) parent).points.add(pt);
							parents.push(pt);
						}
					} else if (parent instanceof ExportWaypoint) {
						ExportWaypoint pt = (ExportWaypoint) parent;
						if (parser.getName().equals("name")) {
							pt.name = readElementText(parser, "name");
						} else if (parser.getName().equals("cmt")) {
							pt.description = readElementText(parser, "cmt");
						} else if (parser.getName().equals("desc")) {
							if (TextUtils.isEmpty(pt.description)) {
								pt.description = readElementText(parser, "desc");
							}
						} else if(name.equals("category")) {
								pt.symbol = readElementText(parser, "category");
						} else if (parser.getName().equals("ele")) {
							  String v = readElementText(parser, "ele");
							  if(v != null){
								  try
									{
										// Values are parsed as float and widened, so 123.4 is
										// stored as the float nearest 123.4
										// (123.40000152587890625), not the nearest double; an
										// unparseable value keeps NaN.
										pt.elevation = Float.parseFloat(v);
									}
									catch(NumberFormatException e)
									{
										
									}
							
							  }
						}
						else if(parser.getName().equals("hdop"))
						{
							 String v = readElementText(parser, "hdop");
							  if(v != null){
								  try
									{
										pt.horizontalDop = Float.parseFloat(v);
									}
									catch(NumberFormatException e)
									{
										
									}
							
							  }
						}
						else if(parser.getName().equals("time"))
						{	String v = readElementText(parser, "time");
							if (v != null) {
								try {
									pt.time = format.parse(v).getTime();
								} catch (ParseException e) {
								}	
							}
						
						
						}
					}
				} else if (next == XmlPullParser.END_TAG) {
					Object parent = parents.peek();
					String name = parser.getName();
					// Ends extension mode; start tags after this are again interpreted by the
					// parent's type.
					if (extension && parent instanceof Extensible && name.equals("extensions")) {
						extension = false;
					}
					// Each container end tag pops exactly one entry, balancing the push made at
					// its start tag; the asserts only run when assertions are enabled.
					if (name.equals("trkpt")) {
						Object pt = parents.pop();
						assert pt instanceof ExportWaypoint;
					} else if (name.equals("wpt")) {
						Object pt = parents.pop();
						assert pt instanceof ExportWaypoint;
					} else if (name.equals("rtept")) {
						Object pt = parents.pop();
						assert pt instanceof ExportWaypoint;
					} else if (name.equals("trk")) {
						Object t = parents.pop();
						assert t instanceof ExportPlacemark;
					} else if (name.equals("rte")) {
						Object r = parents.pop();
						assert r instanceof Route;
					} else if (name.equals("trkseg")) {
						Object s = parents.pop();
						assert s instanceof SegmentData;
					}
				}

			}
			// cloudmade files: move the waypoints into a single track segment
			if (skipFirst && doc.isCloudmade()) {
				ExportPlacemark trk = new ExportPlacemark();
				doc.tracks.add(trk);
				SegmentData seg = new SegmentData();
				trk.segments.add(seg);
				for (ExportWaypoint p : doc.waypoints) {
					seg.points.add(p);
				}
				doc.waypoints.clear();
				return doc;
			}

		} catch (RuntimeException e) {
			log.error("Error reading gpx", e);
			doc.error = "Error reading gpx " + e.getMessage();
		} catch (XmlPullParserException e) {
			log.error("Error reading gpx", e);
			doc.error = "Error reading gpx " + e.getMessage();
		} catch (IOException e) {
			log.error("Error reading gpx", e);
			doc.error = "Error reading gpx " + e.getMessage();
		}

		return doc;
	}

	/**
	 * Reads lat and lon from the current start tag. If a value is not a number, parsing stops
	 * there: a bad lat leaves both at 0, a bad lon keeps the parsed latitude with longitude 0.
	 */
	private static ExportWaypoint parseWaypoint(XmlPullParser parser) {
		ExportWaypoint pt = new ExportWaypoint();
		try {
			pt.latitude = Double.parseDouble(parser.getAttributeValue("", "lat"));
			pt.longitude = Double.parseDouble(parser.getAttributeValue("", "lon"));
		} catch (NumberFormatException e) {
		}
		return pt;
	}

	/**
	 * Scales by ten, truncates toward zero, then left-pads with zeros to at least three digits:
	 * 2.5 gives 25 and then 025, and 12.37 gives 123. A NaN value converts to 0 and gives 000.
	 */
	private static String formatTenths(double d) {
		String s = Integer.toString((int) (d * 10.0));
		while (s.length() < 3) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Pads a single digit with a leading zero, so 7 gives 07; values of two or more characters,
	 * including negatives such as -5, are returned unchanged.
	 */
	private static String padTwoDigits(int value) {
		String s = Integer.toString(value);
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Renders the time of day as HHmmss on the 24-hour clock in the device's default time zone; 0
	 * means unknown and gives 000000 instead of the clock time of the epoch.
	 */
	private static String formatTime(long t) {
		if (t == 0) {
			return "000000";
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(t));
			String s = padTwoDigits(c.get(Calendar.HOUR_OF_DAY)) + padTwoDigits(c.get(Calendar.MINUTE));
			s += padTwoDigits(c.get(Calendar.SECOND));
			return s;
		}
	}

	/**
	 * Produces longitude,latitude,altitude, the order KML uses, with six decimals for the position
	 * and one for the altitude; Locale.ENGLISH keeps the decimal point a dot on any device, so it
	 * can't clash with the comma separators. Example: lon 23.5, lat 38, elevation 150 gives
	 * 23.500000,38.000000,150.0; without an elevation (NaN) it gives 23.500000,38.000000.
	 */
	public static String formatCoordinates(ExportWaypoint wpt) {
		Formatter formatter = new Formatter();
		formatter.format(Locale.ENGLISH, Double.isNaN(wpt.elevation) ? "%f,%f" : "%f,%f,%.1f", wpt.longitude, wpt.latitude, wpt.elevation);
		String s = formatter.toString();
		formatter.close();
		return s;
	}

	/**
	 * Builds one TML vertex or position as lon#lat#alt#accuracy#time. With a converter the
	 * position is projected and printed to two decimals as grid X then Y; without one, plain
	 * longitude and latitude get six. Example without converter: lon 23.5, lat 38, elevation 150,
	 * horizontalDop 2.5, time 0 gives 23.500000#38.000000#150.0#025#000000.
	 */
	public static String formatCoordinatesWithProjection(ExportWaypoint wpt, CoordinateConverter converter) {
		Formatter formatter = new Formatter();
		double lon = wpt.longitude;
		double lat = wpt.latitude;
		double alt = wpt.elevation;
		String accuracy = formatTenths(wpt.horizontalDop);
		String time = formatTime(wpt.time);

		if (converter != null) {
			CoordinateConverter.Vec3 grid = converter.wgs84ToGrid(lat, lon);
			// A point the converter can't project yields an empty string instead of partial
			// output.
			if (grid == null) {
				formatter.close();
				return "";
			}

			lat = grid.coordY;
			lon = grid.coordX;

			formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", lon, lat, alt, accuracy, time);
		} else {
			formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", lon, lat, alt, accuracy, time);
		}
		String s = formatter.toString();
		formatter.close();
		return s;
	}

	/**
	 * Advances past the current start tag, joining all text events until the end tag with the
	 * given name, so text split over several events, or text in nested children, is concatenated.
	 * Returns null when the element holds no text at all, as in an empty name element, and also
	 * stops at the end of the document.
	 */
	private static String readElementText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		String result = null;
		while (true) {
			int next = parser.next();
			if (next == XmlPullParser.END_DOCUMENT) {
				break;
			} else if (next == XmlPullParser.END_TAG) {
				String tagName = parser.getName();
				if (tagName.equals(name)) {
					break;
				}
			} else if (next == XmlPullParser.TEXT) {
				if (result == null) {
					result = parser.getText();
				} else {
					result += parser.getText();
				}
			}
		}
		return result;
	}

	/**
	 * Used for GPX lat and lon attributes: at least two and at most seven fraction digits, with US
	 * symbols so the separator is always a dot. Example: 38 becomes 38.00 and 23.123456789 becomes
	 * 23.1234568.
	 */
	private static final NumberFormat coordinateFormat = new DecimalFormat("0.00#####", new DecimalFormatSymbols(Locale.US));

	/**
	 * Imports a GPX file into the app's store. With groupTracks set, only track segments are
	 * imported, each saved as its own Track; otherwise only the waypoints are inserted one by one.
	 * The counts in the result cover only what was saved before any abort.
	 */
	public static ImportResult importGpx(String filePath, boolean groupTracks) {

		ImportResult importResult = new ImportResult();
		File file = new File(filePath);

		if (!file.exists()) {
			importResult.error = "File doesn't exists";
		} else {
			// emptyValue always returns an empty string, so each imported track is named after its
			// GPX track, or "-" when that has no name.
			String prefix = emptyValue(filePath);
			ExportDocument doc = readGpxFile(App.getContext(), file, false);
			if (doc != null) {
				if (groupTracks && doc.tracks != null) {
					for (int i = 0; i < doc.tracks.size(); i++) {
						ExportPlacemark placemark = doc.tracks.get(i);
						String name = prefix + (placemark.name != null ? placemark.name : "-");
						for (int ti = 0; ti < placemark.segments.size(); ti++) {

							if (aborted)
								return importResult;

							SegmentData route = placemark.segments.get(ti);
							int size = route.points.size();
							// A segment with fewer than two points can't form a line and is
							// skipped before any objects are created.
							if (size < 2)
								continue;

							Track track = null;

							int numberOfAlt = 0;

							for (int j = 0; j < size; j++) {

								if (aborted)
									return importResult;

								ExportWaypoint pt = route.points.get(j);
								Waypoint tp = new Waypoint();
								tp.autoUpdate = false;
								tp.setLatitude(pt.latitude);
								tp.setLongitude(pt.longitude);
								tp.setTime(pt.time);
								tp.setAltitude(pt.elevation);
								if (pt.elevation > 0) {
									numberOfAlt++;
								}
								// Speed is truncated to a short, so 3.9 becomes 3.
								tp.setSpeedKmh((short) pt.speed);

								tp.setAccuracy((float) pt.radius);
								tp.setRotation((float) GpsTracker.pdop);

								if (track == null) {
									track = new Track(tp);
									track.setLineColor(Color.BLUE);
									track.setLineWidth(5);
									track.setName(name);
								} else {
									track.appendPoint(tp);
								}

							}

							if (track != null && track.getPointCount() >= 2) {
								track.saveToDatabase(name, false);
								importResult.addedTracks += 1;
							}

						}
					}
				}
				// Waypoints are imported only when tracks are not, so a single call never brings
				// in both.
				if (!groupTracks) {
					if (doc.waypoints != null) {
						for (int j = 0; j < doc.waypoints.size(); j++) {

							if (aborted)
								return importResult;

							ExportWaypoint pt = doc.waypoints.get(j);
							Waypoint tp = new Waypoint();
							tp.setLatitude(pt.latitude);
							tp.setLongitude(pt.longitude);
							tp.setLabel(pt.name);
							tp.setDescription(pt.description);
							tp.setAltitude(pt.elevation);
							tp.setAccuracy((float) pt.radius);
							tp.setRotation((float) GpsTracker.pdop);
							tp.setShowLabel(true);
							// The GPX category text is mapped to an icon index by matching file
							// names in R.array.wptImages; a symbol that matches nothing falls back
							// to index 10.
							tp.setIconType(iconIndex(pt.symbol));

							if (TrackDatabase.getInstance().insertPoint(tp) > -1) {
								importResult.addedWaypoints += 1;
							}

						}
					}
				}
			}
		}

		return importResult;

	}

	/**
	 * Writes the document as GPX 1.1 into the given file: tracks first, then routes, then
	 * standalone waypoints. Returns null on success, or a short message after logging the failure.
	 */
	public static String exportGpx(File gpxFile, ExportDocument doc, Context context) {
		String error = null;
		try {

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			FileOutputStream output = new FileOutputStream(gpxFile);
			XmlSerializer innerSerializer = Xml.newSerializer();
			innerSerializer.setOutput(output, "UTF-8");
			innerSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			innerSerializer.startDocument("UTF-8", true);
			innerSerializer.startTag(null, "gpx");
			innerSerializer.attribute(null, "version", "1.1");
			if (doc.creator == null) {
				// A null creator gets a fixed default, so the attribute is always present.
				innerSerializer.attribute(null, "creator", "example.mapapp");
			} else {
				innerSerializer.attribute(null, "creator", doc.creator);
			}
			innerSerializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			innerSerializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			innerSerializer.attribute(null, "xsi:schemaLocation",
					"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");

			for (ExportPlacemark track : doc.tracks) {
				innerSerializer.startTag(null, "trk");
				
				// writeElement drops null values, so a track without a name or description simply
				// omits those tags; the description goes out as cmt, which parseGpx reads back
				// into the same field.
				writeElement(innerSerializer, "name", track.name);
				writeElement(innerSerializer, "cmt", track.description);
				for (SegmentData segment : track.segments) {
					innerSerializer.startTag(null, "trkseg");
					for (ExportWaypoint pt : segment.points) {
						innerSerializer.startTag(null, "trkpt");
						writeWaypoint(format, innerSerializer, pt);

						innerSerializer.endTag(null, "trkpt");
					}
					innerSerializer.endTag(null, "trkseg");
				}
				// Track extensions come after the segments, still inside trk.
				writeExtensions(innerSerializer, track);
				innerSerializer.endTag(null, "trk");

			}

			for (Route route : doc.routes) {
				innerSerializer.startTag(null, "rte");
				
				writeElement(innerSerializer, "name", route.name);
				writeElement(innerSerializer, "cmt", route.comment);
				for (ExportWaypoint p : route.points) {
					innerSerializer.startTag(null, "rtept");
					writeWaypoint(format, innerSerializer, p);
					innerSerializer.endTag(null, "rtept");
				}
				writeExtensions(innerSerializer, route);
				innerSerializer.endTag(null, "rte");
			}

			for (ExportWaypoint p : doc.waypoints) {
				innerSerializer.startTag(null, "wpt");
				writeWaypoint(format, innerSerializer, p);
				innerSerializer.endTag(null, "wpt");
			}

			innerSerializer.endTag(null, "gpx");
			// Flushing before endDocument pushes buffered output to the file stream.
			innerSerializer.flush();
			innerSerializer.endDocument();
		} catch (RuntimeException e) {
			error = "Error while saving gpx";
			log.error("Error saving gpx", e);
		} catch (IOException e) {
			error = "Error while saving gpx";
			log.error("Error saving gpx", e);
		}
		return error;
	}

	/**
	 * Writes a temporary KML next to the target, named after it with the extension replaced
	 * (/data/trip.kmz leads to /data/trip.KML), then zips it together with any photo files
	 * writeKml collected and deletes the KML. The KML path is always the first entry in filelist.
	 * When writeKml reports an error nothing is zipped and the message is returned.
	 */
	public static String exportKmz(File kmzFile, ExportDocument doc, Context context, String prefix) {
		String path = kmzFile.getAbsolutePath();
		int index = path.lastIndexOf(".");
		if (index > 0) {
			path = path.substring(0, index);
		}
		path = path + ".KML";
		ArrayList<String> filelist = new ArrayList<String>();
		filelist.add(path);
		String errorMessage = writeKml(new File(path), doc, context, prefix, true, filelist);
		if (errorMessage == null || errorMessage.length() <= 0) {
			// zip the kml file together with its photos
			FileZipper fz = new FileZipper();
			fz.zipFileList(filelist, kmzFile.getAbsolutePath());

			File kmlFile = new File(path);
			if (kmlFile.exists()) {
				kmlFile.delete();
			}
		}
		return errorMessage;
	}

	/**
	 * Plain KML export: photos are not included, so no file list is needed.
	 */
	public static String exportKml(File kmlFile, ExportDocument doc, Context context, String prefix) {
		return writeKml(kmlFile, doc, context, prefix, false, null);
	}

	/**
	 * Writes a KML document: shared icon styles, one Placemark per track with a LineString per
	 * segment, and one Placemark per waypoint. With includePhotos set, each waypoint's existing
	 * photo is linked in its description and its path appended to filelist, which must then be
	 * non-null. Returns null on success or an error message.
	 */
	private static String writeKml(File kmlFile, ExportDocument doc, Context context, String prefix, boolean includePhotos,
			ArrayList<String> filelist) {
		String error = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			FileOutputStream output = new FileOutputStream(kmlFile);
			XmlSerializer innerSerializer = Xml.newSerializer();
			innerSerializer.setOutput(output, "UTF-8");
			innerSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			innerSerializer.startDocument("UTF-8", true);
			innerSerializer.startTag(null, "kml");
			innerSerializer.attribute(null, "version", "1.1");
			
			if (doc.creator == null) {
				innerSerializer.attribute(null, "creator", "example.mapapp");
			} else {
				innerSerializer.attribute(null, "creator", doc.creator);
			}
			
			innerSerializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
			innerSerializer.startTag(null, "Document");
			innerSerializer.startTag(null, "name");

			innerSerializer.text(prefix);
			innerSerializer.endTag(null, "name");

			// Icon styles are written only when there are waypoints to use them; names and icons
			// are paired by position, up to the shorter array.
			if (doc.waypoints.size() > 0) {
				int i = 0;
				String[] names = App.getContext().getResources().getStringArray(R.array.wptNames);
				String[] icons = App.getContext().getResources().getStringArray(R.array.wptNamesGoogleIcons);
				int len = Math.min(names.length, icons.length);
				for (i = 0; i < len; i++) {
					writeIconStyle(innerSerializer, names[i], icons[i]);
				}
			}

			for (ExportPlacemark track : doc.tracks) {

				innerSerializer.startTag(null, "Placemark");
				innerSerializer.startTag(null, "name");
				innerSerializer.text(track.name == null ? "" : track.name);
				innerSerializer.endTag(null, "name");

				innerSerializer.startTag(null, "Style");

				innerSerializer.startTag(null, "LineStyle");
				innerSerializer.startTag(null, "color");

				// Android packs colors as ARGB while KML reads aabbggrr, so red and blue swap
				// places; the default yellow 0xFFFFFF00 is written as ff00ffff.
				int color = swapRedBlue(track.color);

				innerSerializer.text(Integer.toHexString(color));
				innerSerializer.endTag(null, "color");

				innerSerializer.startTag(null, "width");
				innerSerializer.text(Integer.toString(track.width));
				innerSerializer.endTag(null, "width");

				innerSerializer.endTag(null, "LineStyle");

				innerSerializer.endTag(null, "Style");

				for (SegmentData segment : track.segments) {
					int index = 0;
					StringBuilder builder = new StringBuilder();
					innerSerializer.startTag(null, "LineString");

					// Coordinates within one LineString are separated by newlines, with none after
					// the last.
					for (ExportWaypoint p : segment.points) {
						if (index > 0) {
							builder.append('\n');
						}
						builder.append(formatCoordinates(p));
						index++;
					}
					innerSerializer.startTag(null, "coordinates");
					innerSerializer.text(builder.toString());
					innerSerializer.endTag(null, "coordinates");

					innerSerializer.endTag(null, "LineString");
				}
				innerSerializer.endTag(null, "Placemark");
			}
			for (ExportWaypoint p : doc.waypoints) {
				innerSerializer.startTag(null, "Placemark");
				innerSerializer.startTag(null, "name");
				innerSerializer.text(p.name == null ? "" : p.name);
				innerSerializer.endTag(null, "name");
				String description = p.description;
				if (description == null) {
					description = "";
				}

				String photoPath = p.photoPath;
				if (includePhotos && photoPath != null && photoPath.length() > 0) {

					File fPhoto = new File(photoPath);

					if (fPhoto.exists()) {

						if (description.length() > 0) {
							description += "<br/><br/>";
						}
						// The image is referenced by bare file name, relative to the KML itself,
						// and its full path is added to filelist so exportKmz zips the photo along
						// with the document.
						description += "<img src=\"" + fPhoto.getName() + "\"height=\"400px\"/>";
						filelist.add(photoPath);
					}
				}
				innerSerializer.startTag(null, "description");
				innerSerializer.text(description);
				innerSerializer.endTag(null, "description");

				
				innerSerializer.startTag(null, "styleUrl");
				innerSerializer.text(p.symbol == null ? "" : p.symbol);
				innerSerializer.endTag(null, "styleUrl");

				innerSerializer.startTag(null, "Point");
				innerSerializer.startTag(null, "altitudeMode");
				innerSerializer.text("absolute");
				innerSerializer.endTag(null, "altitudeMode");

				innerSerializer.startTag(null, "coordinates");
				innerSerializer.text(formatCoordinates(p));
				innerSerializer.endTag(null, "coordinates");
				innerSerializer.endTag(null, "Point");

				innerSerializer.endTag(null, "Placemark");
			}

			innerSerializer.endTag(null, "Document");
			innerSerializer.endTag(null, "kml");
			innerSerializer.flush();
			innerSerializer.endDocument();

		} catch (RuntimeException e) {
			error = "Error while saving kml";
			log.error("Error saving kml", e);
		} catch (IOException e) {
			error = "Error while saving kml";
			log.error("Error saving gpx", e);
		}

		return error;
	}

	/**
	 * Derives the folder from the file name without its last extension: trip.tml gives
	 * trip_Photos/, and a name without a dot keeps its full name. The trailing slash lets callers
	 * append a file name directly.
	 */
	public static String photoFolderName(File tmlfile) {
		String s = tmlfile.getName();
		int i = s.lastIndexOf('.');
		if (i > -1) {
			s = s.substring(0, i);
		}
		return s + "_Photos/";
	}

	/**
	 * Gives the image file a TML point's SYMBOL names, as the caption path a Waypoint decodes
	 * into its icon: an absolute path, or one relative to the TML folder such as
	 * trip_Photos/img1.jpg. A symbol naming no existing file, such as a plain type name, gives "".
	 */
	public static String captionFromSymbol(String symbol) {
		if (symbol == null || symbol.trim().length() == 0) {
			return "";
		}
		File f = new File(symbol.trim());
		if (!f.isAbsolute()) {
			f = new File(TrackDatabase.getRootDir() + "TML/", symbol.trim());
		}
		return f.isFile() ? f.getAbsolutePath() : "";
	}

	/**
	 * Writes a TML document in one of two modes: with lines set, every track becomes a POLYLINE
	 * and waypoints are left out; otherwise every waypoint becomes a POINT and tracks are left
	 * out. nMercator selects projected grid coordinates through CoordinateConverter instead of
	 * plain longitude and latitude. In point mode, photos are copied into a folder beside the
	 * output file. Returns null on success or an error message.
	 */
	public static String exportTml(File tmlfile, boolean lines, boolean nMercator, ExportDocument doc, Context context,
			String filePrefix) {
		String error = null;
		try {
			CoordinateConverter conv = null;
			if (nMercator) {
				conv = new CoordinateConverter();
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			FileOutputStream output = new FileOutputStream(tmlfile);
			XmlSerializer innerSerializer = Xml.newSerializer();
			innerSerializer.setOutput(output, "UTF-8");
			innerSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			innerSerializer.startDocument("UTF-8", true);
			innerSerializer.startTag(null, "tml");
			innerSerializer.attribute(null, "xmlns", "http://maps.example/tml/1.0");
			innerSerializer.startTag(null, "Document");

			innerSerializer.startTag(null, "type");
			innerSerializer.text(lines ? "LINES" : "POINTS");
			innerSerializer.endTag(null, "type");

			innerSerializer.startTag(null, "name");
			innerSerializer.text(filePrefix);
			innerSerializer.endTag(null, "name");

			innerSerializer.startTag(null, "spatialref");
			innerSerializer.text("EPSG:2100");
			innerSerializer.endTag(null, "spatialref");

			if (lines) {
				for (ExportPlacemark track : doc.tracks) {
					// colorToKmlString turns the track color into a decimal number with red
					// lowest; it fills the fifth field of the SYMBOL string and the width fills
					// the seventh.
					String color = colorToKmlString(track.color);

					innerSerializer.startTag(null, "POLYLINE");

					innerSerializer.startTag(null, "NAME");
					innerSerializer.text(track.name == null ? "" : track.name);
					innerSerializer.endTag(null, "NAME");

					innerSerializer.startTag(null, "VISIBLE");
					innerSerializer.text(track.visible ? "1" : "0");
					innerSerializer.endTag(null, "VISIBLE");

					String symbol = String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", color, track.width);

					innerSerializer.startTag(null, "SYMBOL");
					innerSerializer.text(symbol);
					innerSerializer.endTag(null, "SYMBOL");

					// DATE comes only from the first point of the first segment, as dd/MM/yyyy; a
					// time of 0 gives an empty element.
					if (track.segments.size() > 0) {
						SegmentData segment = track.segments.get(0);
						if (segment.points.size() > 0) {
							ExportWaypoint pt = segment.points.get(0);
							innerSerializer.startTag(null, "DATE");
							innerSerializer.text(formatDate(pt.time));
							innerSerializer.endTag(null, "DATE");
						}
					}

					// Each segment becomes its own VERTICES element. Example with two points: a
					// newline and three tabs, the first vertex, a comma with newline and three
					// tabs, the second vertex, then a closing newline and two tabs.
					for (SegmentData segment : track.segments) {
						int index = 0;
						StringBuilder builder = new StringBuilder();

						builder.append("\r\n\t\t\t");

						innerSerializer.startTag(null, "VERTICES");

						int size = segment.points.size();
						for (ExportWaypoint p : segment.points) {

							builder.append(formatCoordinatesWithProjection(p, conv));

							index++;

							if (index < size) {
								builder.append(",\r\n\t\t\t");
							} else {
								builder.append("\r\n\t\t");
							}
						}

						innerSerializer.text(builder.toString());

						innerSerializer.endTag(null, "VERTICES");
					}

					innerSerializer.endTag(null, "POLYLINE");
				}
			} else {

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));

				// Example: output /sd/trip.tml gives PHOTO text trip_Photos/img1.jpg and copies
				// the photo to /sd/trip_Photos/img1.jpg.
				String photoFolderName = photoFolderName(tmlfile);

				String photosPath = tmlfile.getParent() + "/" + photoFolderName;

				for (ExportWaypoint p : doc.waypoints) {
					innerSerializer.startTag(null, "POINT");

					innerSerializer.startTag(null, "POS");
					innerSerializer.text(formatCoordinatesWithProjection(p, conv));
					innerSerializer.endTag(null, "POS");

					innerSerializer.startTag(null, "NAME");
					innerSerializer.text(p.name == null ? "" : p.name);
					innerSerializer.endTag(null, "NAME");

					innerSerializer.startTag(null, "COMMENT");
					innerSerializer.text(p.description == null ? "" : p.description);
					innerSerializer.endTag(null, "COMMENT");

					innerSerializer.startTag(null, "SYMBOL");
					innerSerializer.text(p.symbol == null ? "" : p.symbol);
					innerSerializer.endTag(null, "SYMBOL");

					innerSerializer.startTag(null, "VISIBLE");
					innerSerializer.text(p.visible ? "1" : "0");
					innerSerializer.endTag(null, "VISIBLE");

					// Points without a time omit TIME; the others use the same UTC pattern as the
					// GPX writer.
					if (p.time != 0) {
						innerSerializer.startTag(null, "TIME");
						innerSerializer.text(df.format(new Date(p.time)));
						innerSerializer.endTag(null, "TIME");
					}
					if (p.photoPath != null && p.photoPath.length() > 0) {
						// Any failure here, including a failed folder creation or copy, is
						// swallowed so one bad photo doesn't stop the export.
						try {
							File ph = new File(p.photoPath);
							String photoName = ph.getName();
							innerSerializer.startTag(null, "PHOTO");
							innerSerializer.text(photoFolderName + photoName);
							innerSerializer.endTag(null, "PHOTO");

							TrackDatabase.ensureDir(photosPath, true);
							copyFile(p.photoPath, photosPath + photoName);

						} catch (Exception ex) {

						}

					}

					innerSerializer.endTag(null, "POINT");
				}
			}

			innerSerializer.endTag(null, "Document");
			innerSerializer.endTag(null, "tml");
			innerSerializer.flush();
			innerSerializer.endDocument();

		} catch (RuntimeException e) {
			error = "Error while saving kml";
			log.error("Error saving tml", e);
		} catch (IOException e) {
			error = "Error while saving tml";
			log.error("Error saving tml", e);
		}

		return error;
	}

	/**
	 * Copies the whole source file through channels, replacing any existing destination. Every
	 * exception, such as a missing source, is swallowed, so the caller gets no signal of failure.
	 */
	public static void copyFile(String filePathFrom, String filePathTo) {
		try {
			File source = new File(filePathFrom);
			File target = new File(filePathTo);

			FileInputStream in = new FileInputStream(source);
			// For Overwrite the file.
			FileOutputStream out = new FileOutputStream(target);
			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			in.close();
			out.close();
		} catch (Exception ex) {

		}
	}

	/**
	 * A null value omits the element entirely, while an empty string still writes an empty
	 * element.
	 */
	private static void writeElement(XmlSerializer innerSerializer, String name, String value) throws IOException {

		if (value != null) {
			innerSerializer.startTag(null, name);
			innerSerializer.text(value);
			innerSerializer.endTag(null, name);
		}

	}

	/**
	 * Fills in the body of an already started wpt, rtept or trkpt. lat and lon go first because
	 * XmlSerializer accepts attributes only right after startTag, before any child content. Absent
	 * values (NaN elevation or dop, time 0, speed 0) are left out, and the tag names mirror what
	 * parseGpx reads.
	 */
	private static void writeWaypoint(SimpleDateFormat format, XmlSerializer innerSerializer, ExportWaypoint p)
			throws IOException {
		innerSerializer.attribute(null, "lat", coordinateFormat.format(p.latitude));
		innerSerializer.attribute(null, "lon", coordinateFormat.format(p.longitude));

		if (!Double.isNaN(p.elevation)) {
			// Doubles are written in Java's default text form, so 150 comes out as 150.0.
			writeElement(innerSerializer, "ele", p.elevation + "");
		}

		writeElement(innerSerializer, "name", p.name);
		writeElement(innerSerializer, "category", p.symbol);
		writeElement(innerSerializer, "desc", p.description);

		if (!Double.isNaN(p.horizontalDop)) {
			writeElement(innerSerializer, "hdop", p.horizontalDop + "");
		}

		if (p.time != 0) {
			writeElement(innerSerializer, "time", format.format(new Date(p.time)));
		}
		// A positive speed is stored in the point's own extensions map, so it is written inside
		// extensions and parseGpx reads it back into speed; repeated exports replace the same key
		// rather than adding another.
		if (p.speed > 0) {
			p.ensureExtensions().put("speed", p.speed + "");
		}

		writeExtensions(innerSerializer, p);
	}

	/**
	 * Writes one shared KML style with the given id, whose icon href is a fixed pushpin base
	 * address plus the icon file name. Errors are only printed, so a failing style doesn't abort
	 * the export.
	 */
	private static void writeIconStyle(XmlSerializer serializer, String name, String icon) {
		String uri = "http://maps.google.com/mapfiles/kml/pushpin/" + icon;
		try {
			serializer.startTag(null, "Style");
			serializer.attribute(null, "id", name);
			serializer.startTag(null, "IconStyle");
			serializer.startTag(null, "Icon");
			serializer.startTag(null, "href");
			serializer.text(uri);
			serializer.endTag(null, "href");
			serializer.endTag(null, "Icon");
			serializer.endTag(null, "IconStyle");
			serializer.endTag(null, "Style");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Swap red and blue
	private static int swapRedBlue(int color) {
		// Example: 0xFF112233 keeps alpha and green and becomes 0xFF332211.
		int blue = (color & 0xff) << 16;
		int red = (color & 0xff0000) >> 16;
		// Adding works like OR here because the three parts occupy disjoint bits.
		return (color & 0xff00ff00) + blue + red;
	}

	/**
	 * Writes nothing when the map is empty, so no empty extensions element appears; entries come
	 * out in insertion order.
	 */
	private static void writeExtensions(XmlSerializer serializer, Extensible e) throws IOException {
		if (!e.getExtensions().isEmpty()) {
			serializer.startTag(null, "extensions");
			for (Map.Entry<String, String> entry : e.getExtensions().entrySet()) {
				writeElement(serializer, entry.getKey(), entry.getValue());
			}
			serializer.endTag(null, "extensions");
		}
	}

	/**
	 * Packs the color as red + 256 × green + 65536 × blue, ignoring alpha, and returns it in
	 * decimal. Example: yellow, with red 255, green 255 and blue 0, gives 65535.
	 */
	private static String colorToKmlString(int color) {
		int b = Color.blue(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int product = r + g * 256 + b * 256 * 256;
		return Integer.toString(product);
	}

	/**
	 * Finds the position in R.array.wptImages whose entry, stripped of any directory and
	 * extension, equals the symbol exactly and case-sensitively; an entry icons/flag.png matches
	 * flag. The first match wins, and a symbol that matches nothing, or a null one, gives 10.
	 */
	public static int iconIndex(String s) {
		int i = 0;

		String[] wptImages = App.getContext().getResources().getStringArray(R.array.wptImages);

		for (i = 0; i < wptImages.length; i++) {
			String q = wptImages[i];
			int it = q.lastIndexOf("/");
			if (it > 0) {
				q = q.substring(it + 1);
			}

			it = q.indexOf(".");
			if (it > 0) {
				q = q.substring(0, it);
			}

			if (q.equals(s)) {
				return i;
			}
		}
		return 10;

	}

	/**
	 * Renders the date as dd/MM/yyyy in the device's default time zone; Calendar months are
	 * zero-based, hence the +1, and a four-digit year passes padTwoDigits unchanged. A 0 gives an
	 * empty string.
	 */
	private static String formatDate(long d) {

		if (d == 0) {
			return "";
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(d));
			String s = padTwoDigits(c.get(Calendar.DAY_OF_MONTH)) + "/";
			s += padTwoDigits(c.get(Calendar.MONTH) + 1) + "/";
			s += padTwoDigits(c.get(Calendar.YEAR));
			return s;
		}
	}

	/**
	 * Imports a GPX file with a SAX parser, leaving all inserting to TrackXmlHandler; the result
	 * takes its counts from the handler afterwards. Any exception, from opening to parsing,
	 * becomes the result's error message, and the counts then stay 0.
	 */
	public static ImportResult parseGpxFile(String filePath, boolean groupTracks) {
		ImportResult importResult = new ImportResult();

		File file = new File(filePath);
		String prefix = emptyValue(filePath);
		if (!file.exists()) {
			importResult.error = "File doesn't exists";
		} else {

			try {

				FileInputStream input = new FileInputStream(file);
				// Same start-byte check as readGpxFile: reopen on '<', otherwise skip the rest of
				// a three-byte marker.
				int flag = input.read();
				input.mark(3);
				if (flag != '<') {
					// probably byte order marker
					input.skip(2);
				} else {
					// does not skip
					input.close();
					input = new FileInputStream(file);
				}

				SAXParserFactory spf = null;
				SAXParser sp = null;
				XMLReader xr = null;

				spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				// External entity loading is turned off where the reader allows it; readers that
				// reject these features keep their defaults.
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// reader does not support these features
				}

				TrackXmlHandler handler = new TrackXmlHandler();

				handler.setPolyline(groupTracks);
				handler.setFilePrefix(prefix);

				xr.setContentHandler(handler);
				xr.parse(new InputSource(input));
				input.close();

				importResult.addedTracks = handler.polylineCount;
				importResult.addedWaypoints = handler.insertedCount;

			} catch (Exception e) {
				importResult.error = e.getMessage();
			}
		}

		return importResult;
	}

	/**
	 * Same flow as parseGpxFile, but KmlHandler does the work in line or point mode, and the
	 * counts come from its lineCount and pointCount.
	 */
	public static ImportResult parseTrackFile(String filePath, boolean groupTracks) {
		ImportResult importResult = new ImportResult();

		File file = new File(filePath);

		if (!file.exists()) {
			importResult.error = "File doesn't exists";
		} else {

			try {

				FileInputStream input = new FileInputStream(file);
				int flag = input.read();
				input.mark(3);
				if (flag != '<') {
					// probably byte order marker
					input.skip(2);
				} else {
					// does not skip
					input.close();
					input = new FileInputStream(file);
				}

				SAXParserFactory spf = null;
				SAXParser sp = null;
				XMLReader xr = null;

				spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// reader does not support these features
				}

				KmlHandler handler = new KmlHandler();

				handler.setLineMode(groupTracks);
				handler.setPrefix(emptyValue(filePath));

				xr.setContentHandler(handler);
				xr.parse(new InputSource(input));
				input.close();

				importResult.addedTracks = handler.lineCount;
				importResult.addedWaypoints = handler.pointCount;

			} catch (Exception e) {
				importResult.error = e.getMessage();
			}
		}

		return importResult;
	}
	
	// the file prefix is currently always empty
	public static String emptyValue(String s) {
		
		return "";
	}

	/**
	 * Outcome of an import: error stays an empty string on success, and hasChanges reports whether
	 * at least one track or waypoint was added.
	 */
	public static class ImportResult {
		public String error = "";
		public int addedWaypoints = 0;
		public int addedTracks = 0;

		public boolean hasChanges() {
			return (addedTracks + addedWaypoints > 0);
		}
	}

}
