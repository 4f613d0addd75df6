/*
 * SAX handler that imports points or polylines from an XML map file, storing waypoints in
 * TrackDatabase or saving each polyline as a Track. startElement switches on collection for
 * recognised tags, characters appends their text to textBuffer, and endElement copies it into
 * state such as name, comment, spatialref, coordinate mode, SYMBOL and DATE. When POINT or
 * POLYLINE closes, parsePoint or parsePolyline turns the pending POS or VERTICES text into
 * waypoints using that state, so settings tags must close before their enclosing element does.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.projection.CoordinateConverter;

import android.graphics.Color;
import android.location.Location;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// -----------------------------------------------------------------------------------------
// parses XML files with points and polylines into waypoints and tracks
// -----------------------------------------------------------------------------------------

public class TrackXmlHandler extends DefaultHandler {
	
	/**
	 * A name closed before any POINT or POLYLINE is cut to its file part and prefixed; later names
	 * are used as they are.
	 */
	String name = "";
	/**
	 * Holds POS or VERTICES text until the enclosing element closes; the parse methods set it to
	 * null after reading it.
	 */
	String textValue = "";		// for XML inner text handling
	/**
	 * True only from the start of a recognised tag to the next closing tag; characters ignores
	 * text otherwise.
	 */
	boolean collecting = false;
	boolean pending = false;
	StringBuilder textBuffer = new StringBuilder();		// used to collect characters after a tag opening

	// prefix added to the names of inserted points and tracks
	
	String filePrefix = "";
	
	// count of the inserted points
	
	public int insertedCount = 0;
	
	// count of the parsed polylines
	
	public int polylineCount = 0;
	
	// line style
	
	public int lineColor = 0xff0000ff;
	/**
	 * FOREOPACITY is a percentage scaled to 0..255, so 50 gives 127.
	 */
	public int lineOpacity = 255;
	public int lineWidth = 5;
	
	private boolean polyline = false;
	/**
	 * True when spatialref is EPSG:2100; coordinates then go through converter before use.
	 */
	private boolean isUtm = false;
	/**
	 * Set unless coordinates is ABS; vertices after the first are then offsets divided by
	 * multiplier.
	 */
	private boolean relCoord = false;
	private double multiplier = 1;
	private boolean type = false;
	private boolean visible = true;
	private String comment = "";
	private String symbol = "";
	/**
	 * Filled from DATE and combined with each vertex time in parseTime; zero until DATE is seen.
	 */
	private int year, month, day;
	CoordinateConverter converter = null;
	
	// what kind of element is currently parsed 
	
	// 0 - unknown
	// 1 - POINT element
	// 2 - POLYLINE element
	
	private int elementKind = 0;
	
	public void setFilePrefix(String value) {
		filePrefix = value;
	}
	
	public void setPolyline(boolean value) {
		polyline = value;
	}
	
	public TrackXmlHandler() {
	
	}
		
	private Location toLocation(Waypoint p) {
    	Location l = new Location("gps");
    	l.setLatitude(p.getLatitude());
    	l.setLongitude(p.getLongitude());
    	l.setAltitude(p.getAltitude());
    	return l;
    }
    
    private float distanceBetween(Waypoint p1, Waypoint p2) {
    	if (p2 == null) return 0;
    	return toLocation(p1).distanceTo(toLocation(p2));
	}

    /**
     * Returns the last index of the whitespace run after the token at index, the last index for
     * the final token, or -1 when nothing is left. For "1#2 3#4": index 0 gives 3 (token "1#2 "),
     * index 4 gives 6, index 7 gives -1.
     */
    private static int findTokenEnd(String cstring, int index) {
    	
        boolean spaceFound = false;
        int tokenEnd = -1;
        
        int i = cstring.length();
        int pos;

        // the token ends at the last whitespace before the next non-whitespace character
        
        for (pos = index; pos < i; pos++) {
            if (cstring.charAt(pos) <= ' ') {
                spaceFound = true;
                tokenEnd = pos;
            }
            else if (spaceFound) return tokenEnd;
        }

        // the last token ends at the end of the string
        
        if (pos != index && pos == i)
            tokenEnd = i - 1;

        return tokenEnd;
    }

    /**
     * Any failure, such as a missing index, null or non-numeric text, yields defaultValue.
     */
    private int parseIntOrDefault(String[] a, int ordinal, int defaultValue) {
    	int result = defaultValue;
    	try {
    		result = Integer.parseInt(a[ordinal]);
    	} catch (Exception ex) {
    		
    	}
    	return result;
    }
    
    private int parseIntOrZero(String s) {
    	return parseIntOrDefault(new String[] { "0", s }, 1, 0);
    }
    
    /**
     * Expects day/month/year; fewer than three parts keeps the previous values.
     */
    private void parseDate(String value) {
    	if (value != null) {
			String[] fields = value.split("/");
			if (fields.length >= 3) {
				year = parseIntOrZero(fields[2]);
				month = parseIntOrZero(fields[1]);
				day = parseIntOrZero(fields[0]);
			}
		}
	}

    /**
     * Reads hhmmss on the date from DATE, so "093015" is 9:30:15; Calendar months are zero-based,
     * hence month - 1, and milliseconds keep the current clock's value.
     */
    private Date parseTime(String value) {
    	if (value == null) return null;
    	if (value.length() < 6) return null;
    	Date d = null;
    	try {
    		Calendar c = Calendar.getInstance();
    		c.set(year, month - 1, day, parseIntOrZero(value.substring(0, 2)), parseIntOrZero(value.substring(2, 4)), parseIntOrZero(value.substring(4)));
    		d = c.getTime();
    	} catch (Exception ex) {
    		
    	}
		return d;
	}
	
	/**
	 * SYMBOL is split on '#' and needs at least eight parts; part 4 is an integer whose low byte
	 * ends up as red, so 255 gives pure red, and part 7 is alpha, defaulting to 255.
	 */
	private int getSymbolColor() {
		int result = 0xff0000ff;
		
		if (symbol != null) {
			String[] a = symbol.split("#");
			if (a.length >= 8) {
				int c = parseIntOrDefault(a, 4, 0);
				int r = (c & 0xff0000) >> 16;
				int g = (c & 0x00ff00) >> 8;
				int b = c & 0x0000ff;
				int alpha = parseIntOrDefault(a, 7, 255);
				try {
					result = Color.argb(alpha, b, g, r);
				} catch (Exception ex) {
					
				}
			}
		}
		
		return result;
	}

	/**
	 * Part 6 of SYMBOL is the line width; 5 when SYMBOL has fewer than eight parts or that part is
	 * not an integer.
	 */
	private int getSymbolSize() {
		int result = 5;
		if (symbol != null) {
			String[] a = symbol.split("#");
			if (a.length >= 8) result = parseIntOrDefault(a, 6, 5);
		}
		return result;
	}

	// called by endElement when '</POLYLINE>' is found
	
    private void parsePolyline() {
    	    	
    if (!polyline) return;
    if (textValue == null) return;
    
	String s = textValue.trim();
	// Cleared so the same vertex text is not imported again by a later POLYLINE without its own
	// VERTICES.
	textValue = null;
	
	int startTokenEnd = 0;
	double x = 0;
	double y = 0;
	double z = 0;
	boolean ok = true;
	s = s.trim();
	Waypoint previous = null;
	boolean isFirstPoint = true;
	int elevationCount = 0;
	Track currentTrack = null;
    float trackLength = 0;
    String currentTrackName = name == null ? "-" : name;
	
	while (true) {
		
    	int tokenEnd = findTokenEnd(s, startTokenEnd);
    	
	    if (tokenEnd != -1)	{
	    	
	    	// An abort returns at once, so the partial track is neither saved nor counted.
	    	if (ExportWriter.aborted) return;
	    			    		    
	    	String token = s.substring(startTokenEnd, tokenEnd + 1);
	    	// Commas become spaces and are trimmed, so "1#2#3," yields "1#2#3"; fields inside a
	    	// token are separated by '#'.
	    	token = token.replace(',', ' ').trim();
			String[] a = token.split("#");
			
			if (a != null && a.length >= 2) {
				try {
					// In relative mode the first vertex is absolute and later ones add offset /
					// multiplier: with multiplier 100, "2000#3000" then "50#-20" gives 2000.5,
					// 2999.8.
					if (relCoord && !isFirstPoint) {
						x += Double.parseDouble(a[0]) / multiplier;
						y += Double.parseDouble(a[1]) / multiplier;
						z += a.length >= 3 ? Double.parseDouble(a[2]) / multiplier : 0;
					}
					else {
						x = Double.parseDouble(a[0]);
						y = Double.parseDouble(a[1]);
						z = a.length >= 3 ? Double.parseDouble(a[2]) : 0;
					} 
					// Reached only after a full parse, so a bad first token leaves the next one
					// absolute.
					isFirstPoint = false;
				}
				catch (NumberFormatException e) {
					ok = false;
				}
					
				// A vertex with bad numbers is skipped and ok is reset for the next token.
				if (ok) {
					
					double lon = x;
					double lat = y;
					
					if (isUtm) {
						CoordinateConverter.GeoPoint geoCoords = converter.gridToWgs84(x, y);
						lon = geoCoords.longitude;
						lat = geoCoords.latitude;
					}

					Waypoint w = new Waypoint();
					w.autoUpdate = false;
					w.setLatitude(lat);
					w.setLongitude(lon);
					w.setAltitude(z);
					if (z > 0) elevationCount++;
					if (a.length > 3) {
						int bearing = parseIntOrDefault(a, 3, 0);
						// Part 3 is the bearing in tenths of a degree, so 1234 becomes 123.4.
						w.setRotation((float)bearing / 10);
					}
					else w.setRotation(0);
					
					if (a.length > 4) {
						Date d = parseTime(a[4]);
						if (d != null) w.setTime(d.getTime());
						// calculate the speed in km/h from the distance to the previous point
						float distance = distanceBetween(w, previous);
						// Speed and length are worked out only when part 4 is present; 100 m in 20
						// s gives 3.6 * 100 / 20 = 18 km/h.
						if (distance > 0) {
							long timeDiff = (w.getTime() - previous.getTime()) / 1000;
							w.setSpeedKmh((short)(timeDiff > 0 ? (int)(3.6 * distance / timeDiff) : 0));
							trackLength += distance;
						}
						else w.setSpeedKmh((short)0);
					}
					else {
						w.setTime(0);
						w.setSpeedKmh((short)0);
					}
					
					// The first valid vertex creates the track; its colour and width come from
					// SYMBOL, not from FORECOLOR or FOREWIDTH.
					if (currentTrack == null) {
						currentTrack = new Track(w);
						currentTrack.setLineColor(getSymbolColor());
						currentTrack.setLineWidth(getSymbolSize());
						currentTrack.setName(currentTrackName);
					}
					else currentTrack.appendPoint(w);
					previous = w;
				}
				else ok = true;
			}

	    }
	    else break;
	    startTokenEnd = tokenEnd + 1;
	}
	
	if (currentTrack != null) {
		// The summed distance is stored only for more than two points, but the track is saved even
		// with one.
		if (currentTrack.getPointCount() > 2) {
			currentTrack.setTotalDistance(trackLength);
		}
		currentTrack.saveToDatabase(currentTrackName, false);
	}

	// Counted even when no vertex was valid; the style fields return to their defaults for the
	// next polyline.
	polylineCount++;
	lineColor = 0xff0000ff;
	lineWidth = 5;

	}

    private void parsePoint() {
    	    	
    // Runs only in point mode and only when a POS text is pending, given as x#y with an optional
    // #z.
    if (polyline) return;
    if (textValue == null) return;
    
    boolean ok = true;
	String s = textValue.replace(',', ' ').trim();
	textValue = null;
		
	String[] a = s.trim().split("#");
	
	if (a != null && a.length >= 2) {

		double x,y,z;
		
		try {
			x = Double.parseDouble(a[0]);
			y = Double.parseDouble(a[1]);
			z = a.length >= 3 ? Double.parseDouble(a[2]) : 0;				
			Waypoint w = new Waypoint();
			double lon = x;
			double lat = y;							
			if (isUtm) {
				CoordinateConverter.GeoPoint geoCoords = converter.gridToWgs84(x, y);
				lon = geoCoords.longitude;
				lat = geoCoords.latitude;
			}
			w.setLatitude(lat);
			w.setLongitude(lon);
			w.setLabel(name == null ? "-" : name);
			w.setDescription(comment);
			w.setAltitude(z);
			w.setShowLabel(visible);
			w.setIconType(ExportWriter.iconIndex(symbol));
			w.setCaption(ExportWriter.captionFromSymbol(symbol));
			
			if (TrackDatabase.getInstance().insertPoint(w) > -1) insertedCount++;
		}
		catch (NumberFormatException e) {
			ok = false;
		}
		if (!ok) return;
	}
}

	@Override
    public void characters(char[] ch, int start, int length) {

		if (ExportWriter.aborted) return;
			if (!collecting) return;
			String s = new String(ch, start, length);
			textBuffer.append(s);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
            if (ExportWriter.aborted) return;
			// Tags are matched on localName ignoring case; SAX fills localName only when namespace
			// processing is on.
			if (localName.equalsIgnoreCase("POLYLINE")) {
		    	parsePolyline();
		    	comment = "";
			}
			else if (localName.equalsIgnoreCase("POINT")) {
				parsePoint();
		    	comment = "";
			}
			else if (localName.equalsIgnoreCase("VERTICES")) textValue = textBuffer.toString();
			else if (localName.equalsIgnoreCase("POS")) textValue = textBuffer.toString();
			else if (localName.equalsIgnoreCase("name")) {
				String s = textBuffer.toString();
				// elementKind never returns to 0, so only a name before the first POINT or
				// POLYLINE is a file name: with prefix "A_", "C:\maps\trip.xml" becomes
				// "A_trip.xml".
				if (elementKind == 0) {
					int p = s.lastIndexOf('\\');
					if (p < 0) p = s.lastIndexOf('/');
					if (p >= 0) s = s.substring(p + 1);
					name = filePrefix + s;
				}
				else name = s;
			}
			else if (localName.equalsIgnoreCase("spatialref")) {
				String s = textBuffer.toString();
				s = s.toUpperCase().trim();
				// Only an exact EPSG:2100 after upper-casing and trimming turns conversion on; any
				// other value leaves x and y as longitude and latitude.
				isUtm = s.compareTo("EPSG:2100") == 0;
				
				// create a converter for EPSG:2100 coordinates
				
				if (isUtm) converter = new CoordinateConverter();
			}
			else if (localName.equalsIgnoreCase("type")) {
				String s = textBuffer.toString();
				s = s.toUpperCase().trim();
				type = s.compareTo("POINTS") == 0;
			}
			else if (localName.equalsIgnoreCase("FORECOLOR")) {
				String s = textBuffer.toString();
				// Integer.valueOf throws on non-numeric or padded text, and that exception leaves
				// the handler and ends the parse.
				lineColor = Integer.valueOf(s);
			}
			else if (localName.equalsIgnoreCase("FOREWIDTH")) {
				String s = textBuffer.toString();
				lineWidth = Integer.valueOf(s);
			}
			else if (localName.equalsIgnoreCase("FOREOPACITY")) {
				String s = textBuffer.toString();
				lineOpacity = 255 * Integer.valueOf(s) / 100;
			}
			else if (localName.equalsIgnoreCase("VISIBLE")) {
				String s = textBuffer.toString();
				visible = Integer.valueOf(s) == 1;
			}
			else if (localName.equalsIgnoreCase("COMMENT")) {
				comment = textBuffer.toString();
			}
			else if (localName.equalsIgnoreCase("coordinates")) {
				String s = textBuffer.toString();
				// Any value other than ABS, empty text included, selects relative coordinates.
				relCoord = (s.compareToIgnoreCase("ABS") != 0);
			}
			else if (localName.equalsIgnoreCase("multiplier")) {
				String s = textBuffer.toString();
				multiplier = Double.parseDouble(s);
			}
			else if (localName.equalsIgnoreCase("SYMBOL")) symbol = textBuffer.toString();
			else if (localName.equalsIgnoreCase("DATE")) parseDate(textBuffer.toString());
			// Every closing tag, recognised or not, empties the buffer and ends collection, so
			// collected text cannot span child elements.
			textBuffer.setLength(0);
			collecting = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (ExportWriter.aborted) return;
			if (localName.equalsIgnoreCase("type")) collecting = true;
			else if (localName.equalsIgnoreCase("name")) collecting = true;
			else if (localName.equalsIgnoreCase("COMMENT")) collecting = true;
			else if (localName.equalsIgnoreCase("date")) collecting = true;
			else if (localName.equalsIgnoreCase("FORECOLOR")) collecting = true;
			else if (localName.equalsIgnoreCase("FOREWIDTH")) collecting = true;
			else if (localName.equalsIgnoreCase("FOREOPACITY")) collecting = true;
			else if (localName.equalsIgnoreCase("spatialref")) collecting = true;
			else if (localName.equalsIgnoreCase("VISIBLE")) collecting = true;
			else if (localName.equalsIgnoreCase("POS")) collecting = true;
			else if (localName.equalsIgnoreCase("VERTICES")) collecting = true;
			else if (localName.equalsIgnoreCase("coordinates")) collecting = true;
			else if (localName.equalsIgnoreCase("multiplier")) collecting = true;
			else if (localName.equalsIgnoreCase("SYMBOL")) collecting = true;
			else if (localName.equalsIgnoreCase("POLYLINE")) elementKind = 2;
			else if (localName.equalsIgnoreCase("POINT")) { 
				elementKind = 1;
				// Only POINT resets symbol, so a polyline without SYMBOL keeps the last symbol
				// seen.
				symbol = "";
			}
	}
}
