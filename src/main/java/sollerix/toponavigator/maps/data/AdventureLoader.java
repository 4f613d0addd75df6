/*
 * Background thread that runs one HTTP GET against the adventure service, either for adventures
 * inside a bounding box or for one adventure by name, and hands the parsed JSON object to a
 * listener. A constructor fixes the query kind in mode, run builds the URL from it and calls
 * fetchJson, and fetchJson downloads, parses and reports. Each callback carries mode and the
 * caller's userData back unchanged, and runs on this loader thread, not on the caller's.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.Preferences;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AdventureLoader extends Thread {

	/**
	 * The host is read from Preferences once, when the instance is created; %s receives the
	 * URL-encoded adventure name.
	 */
	private final String adventureUrl = "http://" + Preferences.getServerHost("203.0.113.10") + "/service/php/read_adventure.php?name=%s";
	/**
	 * %s receives four comma-separated coordinates in west, south, east, north order.
	 */
	private final String bboxUrl = "http://" + Preferences.getServerHost("203.0.113.10") + "/service/php/get_adventures_in_bbox.php?bbox=%s";
	
	private double south = 0;
	private double north = 0;
	private double west = 0;
	private double east = 0;
	private Object userData = null;
	private String adventureName = "";
	
	// query: 0 - by bounding box 1 - by name
	
	private int mode = 0;
	
	// caller can set this to be notified when data is loaded
	
	public JsonResultListener listener = null;

	/**
	 * Last failure text; fetchJson sends an error callback when it is non-empty at the end.
	 */
	String errorMessage = "";
	
	// constructor for query by bbox
	
	public AdventureLoader(JsonResultListener f, double west, double south, double east, double north, Object ud) {
		listener = f;
		userData = ud;
		this.south = south;
		this.north = north;
		this.west = west;
		this.east = east;
		// mode picks the URL in run and is passed back in every callback, so one listener can tell
		// the two query kinds apart.
		mode = 0;
	}
	
	// constructor for query by name
	
	public AdventureLoader(JsonResultListener f, String adventureName, Object ud) {
		listener = f;
		userData = ud;
		this.adventureName = adventureName;
		mode = 1;
	}
	
	/**
	 * Five decimals with any locale comma turned into a dot, then "000001" appended, so 23.7 gives
	 * "23.70000" and then "23.70000000001".
	 */
	private String formatCoordinate(double value) {
		return String.format("%.05f", value).replace(',', '.') + "000001";
	}

	/**
	 * URLEncoder turns spaces into '+', so "Old Mill" becomes "Old+Mill"; a null name becomes the
	 * text "null".
	 */
	private String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	// used by the run method
	
	@SuppressLint("DefaultLocale") JsonObject fetchJson(String urlString) {
		
		// Returns the parsed object or null; the listener gets either the object with an empty
		// message or null with an error text.
		URL url = null;
		HttpURLConnection urlConnection = null;
		
		// attempt to connect to the url and download any response
		
		try {
			// On a malformed URL, url stays null and openConnection below throws, which the outer
			// handler reports as an error.
			url = new URL(urlString);
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		InputStream urlStream = null;
		JsonObject json = null;
		
		try {
			
			int timeout = 30000;
		    
			urlConnection = (HttpURLConnection) url.openConnection();
		    urlConnection.setDoInput(true);
		    urlConnection.setConnectTimeout(timeout);
		    urlConnection.setReadTimeout(timeout);
		    urlConnection.connect();
			
			try {
				
				// HttpURLConnection throws an IOException here for HTTP error statuses, which the
				// IOException handler below turns into the error text.
				urlStream = urlConnection.getInputStream();
				
				if (urlStream != null) { 										// otherwise no response received
				
					String jsonString = "";									// read downloaded string into jsonString
					
					if (urlStream != null) {

						char[] buf = new char[2048];
						Reader reader = new InputStreamReader(urlStream, "UTF-8");
						
					    StringBuilder s = new StringBuilder();
					    
					    while (true) {
					        int n = reader.read(buf);
					        if (n < 0) {
					            break;
					        }
					        s.append(buf, 0, n);
					    }
					    
					    jsonString = s.toString();
					}
					
					if (jsonString.length() > 0) { 						// otherwise empty response received

						// Text before the first '{' is dropped, so OK{"a":1} is parsed as {"a":1};
						// with no '{' at all the invalid-response callback fires and errorMessage
						// stays empty, so no second callback follows.
						int p = jsonString.indexOf('{');
						
						if (p < 0) {
							if (listener != null) listener.onResult (null, mode, "Invalid response from server", userData);  					// error in server response - missing { before data
						}
						else {
							if (p > 0) jsonString = jsonString.substring(p);
													
					        // Gson signals malformed JSON with a runtime exception, caught by the
					        // generic handler and reported as an error callback.
					        json = new Gson().fromJson(jsonString, JsonObject.class); 							// parse the downloaded string into JsonObject
					        
					        if (listener != null) listener.onResult (json, mode, "", userData);  		// call the original caller
						}
					}
					else errorMessage = "Empty response from server";
				}
			}
			
			catch (OutOfMemoryError ex1) {
				System.gc();
				errorMessage ="Out of memory";
			}
			catch (IOException ex2) {
				ex2.printStackTrace();
				errorMessage = ex2.getMessage();
			}
			
			catch (Exception ex3) {
				ex3.printStackTrace();
				errorMessage = ex3.getMessage();
			} 

			// close http connection

			urlConnection.disconnect();
		}
		catch (IOException ex2) {
			ex2.printStackTrace();
			errorMessage = ex2.getMessage();
		}
		catch (Exception ex3) {
			ex3.printStackTrace();
			errorMessage = ex3.getMessage();
		}
		
		// String.valueOf turns an exception without a message into the text "null".
		if ((!"".equals(errorMessage)) && (listener != null)) listener.onResult (null, mode, String.valueOf(errorMessage), userData); // notify the caller about the error
		
		return json;
	}

	// thread's run method
	
	@SuppressLint("DefaultLocale") @Override
	public void run() { 
		String url = "";
		if (mode == 0) {
			String bbox = "";
			bbox = formatCoordinate(west) + "," + formatCoordinate(south) + "," + formatCoordinate(east) + "," + formatCoordinate(north);
			url = String.format(bboxUrl, bbox);
		}
		else url = String.format(adventureUrl, encodeQueryValue(adventureName));
		// The return value is not used; results reach the caller only through the listener.
		fetchJson(url);
	}
}
