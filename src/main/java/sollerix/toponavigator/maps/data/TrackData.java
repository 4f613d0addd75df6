package sollerix.toponavigator.maps.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one track's times, positions and extra values as separate lists filled in arrival order.
 * getPoints pairs them by index into Waypoints.
 */
public class TrackData {
	private ArrayList<Long> times = new ArrayList<Long>();
	private ArrayList<TrackPosition> positions = new ArrayList<TrackPosition>();
	private ArrayList<Short> extras = new ArrayList<Short>();
	private SimpleDateFormat isoMillisFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
	private SimpleDateFormat isoHundredthsFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.ENGLISH);

	// Z marks UTC
	{
		isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		isoHundredthsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private class TrackPosition {
		public double longitude = 0;
		public double latitude = 0;
		public double altitude = 0;

		/**
		 * Reads space-separated longitude, latitude and altitude: 2.35 48.85 35 gives longitude
		 * 2.35, latitude 48.85 and altitude 35. Missing or unparsable parts stay 0.
		 */
		private TrackPosition(String text) {
			String[] parts = text.split(" ");
			if (parts.length > 0) {
				longitude = parseDouble(parts[0]);
			}
			if (parts.length > 1) {
				latitude = parseDouble(parts[1]);
			}
			if (parts.length > 2) {
				altitude = parseDouble(parts[2]);
			}
		}
	}

	private double parseDouble(String text) {
		double result = 0;
		try {
			result = Double.parseDouble(text);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	private short parseShort(String text) {
		short result = 0;
		try {
			result = Short.parseShort(text);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * The number of positions sets the count. A point without a matching time or extra simply has
	 * none set, and surplus times or extras are ignored.
	 */
	public ArrayList<Waypoint> getPoints() {
		ArrayList<Waypoint> items = new ArrayList<Waypoint>();
		for (int index = 0; index < positions.size(); index++) {
			Waypoint point = new Waypoint();
			TrackPosition position = positions.get(index);
			point.setLatitude(position.latitude);
			point.setLongitude(position.longitude);
			point.setAltitude(position.altitude);
			if (index < times.size()) {
				point.setTime(times.get(index));
			}
			if (index < extras.size()) {
				// The extra value is used as the speed in km/h.
				point.setSpeedKmh(extras.get(index));
			}
			items.add(point);
		}
		return items;
	}

	public void addTime(String textValue) {
		long value = 0;
		try {
			// Tries three-digit fractional seconds first, then two-digit, both in UTC. The second
			// format is tried only when the first fails or gives 0. Text that neither accepts is
			// stored as 0, so each call still adds exactly one time.
			Date date = isoMillisFormat.parse(textValue);
			value = date.getTime();
		} catch (Exception e) {
			value = 0;
		}
		if (value == 0) {
			// Autre format de date
			try {
				Date date = isoHundredthsFormat.parse(textValue);
				value = date.getTime();
			} catch (Exception e2) {
				value = 0;
			}
		}
		times.add(value);
	}

	public void addPosition(String text) {
		positions.add(new TrackPosition(text));
	}

	/**
	 * A value that is not a short integer, such as 12.5 or 40000, is stored as 0.
	 */
	public void addExtra(String text) {
		extras.add(parseShort(text));
	}
}
