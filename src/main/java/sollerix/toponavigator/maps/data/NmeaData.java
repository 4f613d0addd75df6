/*
 * Splits one NMEA sentence into a message kind and its comma-separated fields; input that is
 * empty, shorter than seven characters or not starting with '$' gives Unknown and no fields.
 */
package sollerix.toponavigator.maps.data;

import android.text.TextUtils;

public class NmeaData {

	private NmeaType type; 
	private String[] fields;

	public NmeaData(String nmeaSentence) {
		
		if (TextUtils.isEmpty(nmeaSentence)) 		{ reset(); return; } 	// empty or null input
		if (nmeaSentence.length() < 7) 				{ reset(); return; } 	// too short
		if (!nmeaSentence.startsWith("$")) 			{ reset(); return; } 	// not NMEA data
		
		String msg = nmeaSentence.substring(1, 6); 							// message type
		
		if (msg.equals("GPGGA")) 		{ type = NmeaType.GGA; } 
		else if (msg.equals("GPRMC")) 	{ type = NmeaType.RMC; }
		else if (msg.equals("GPGSA")) 	{ type = NmeaType.GSA; }
		else 							{ type = NmeaType.Other; }
	     
		// Skips "$", the five-character message id and the comma after it, as in "$GPRMC,".
		String value = nmeaSentence.substring(7);  							// the rest after skipping the message type field

		// remove checksum if present
		
		int k = value.lastIndexOf("*");
		
		// k > 0 keeps a '*' at index 0; split drops trailing empty fields, so "1,2,,*4A" yields
		// just "1" and "2".
		if (k > 0) {
			value = value.substring(0,k);
		}
		
		fields = value.split(",");

	}

	/**
	 * Empty or unparsable text gives -1; value must not be null.
	 */
	public static double parseDoubleOrMinusOne(String value) {
		double d = -1;
		if (value.equals("")) return d;
		try { 
			d = Double.parseDouble(value);
		} catch (Exception ex) {
			
		}
		return d;
	}	
	
	private void reset() {
		type = NmeaType.Unknown;
		fields = new String[0];
	}
	
	// properties
	
	public NmeaType getType() {
		return type;
	}

	public String[] getFields() {
		return fields;
	}
	
	public enum NmeaType {
		Unknown,
		GGA,
		RMC,
		GSA,
		Other
	}
}
