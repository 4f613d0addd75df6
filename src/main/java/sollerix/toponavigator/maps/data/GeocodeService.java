/*
 * Geocodes free text against two XML location services and returns the matches as Place objects.
 * geocode first posts a street-address request, then a place-of-interest request. Both requests
 * are built from the same template, and each reply is parsed by one shared GeocodeXmlHandler,
 * whose list collects the results of both searches in turn. geocode empties that list first, tags
 * street matches with postCode 16 and the later matches with 14, and returns them together.
 * Network and parse failures are printed and swallowed, so a failed search simply adds nothing.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GeocodeService {
	final String typePoi = "PositionOfInterest";
	final String typeStreet = "StreetAddress";

	/**
	 * The template has two %s slots. The first, in the Address countryCode attribute, receives
	 * typePoi or typeStreet. The second receives the escaped search text inside freeFormAddress.
	 * Each request asks for at most 20 responses.
	 */
	final String requestTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r"
			+ "<XLS \r"
			+ " xmlns:xls=\"http://www.opengis.net/xls\"\r"
			+ " xmlns:gml=\"http://www.opengis.net/gml\"\r"
			+ " xmlns=\"http://www.opengis.net/xls\"\r"
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r"
			+ " version=\"1.2\"\r"
			+ " xsi:schemaLocation=\"http://www.opengis.net/xls\thttp://schemas.opengis.net/ols/1.2/olsAll.xsd\">\r"
			+ " <RequestHeader/>\r"
			+ " <Request requestID=\"1\" version=\"1.2\" methodName=\"LocationUtilityService\" maximumResponses=\"20\">\r"
			+ " <GeocodeRequest returnFreeForm=\"false\">\r"
			+ " <Address countryCode=\"%s\">\r"
			+ " <freeFormAddress>%s</freeFormAddress>\r"
			+ " </Address>\r" + " </GeocodeRequest>\r" + " </Request>\r"
			+ "</XLS>\r";

	final String gazetteerUrl = "http://" + Preferences.getServerHost("wxs.ign.fr") + "/YOUR_API_KEY/geoportail/gazetteer?";
	final String olsUrl = "http://" + Preferences.getServerHost("wxs.ign.fr") + "/YOUR_API_KEY/geoportail/ols?";

	/**
	 * Shared by both searches and by every geocode call on this instance. Its list is emptied only
	 * at the start of geocode, so one geocode call must finish before the next begins.
	 */
	GeocodeXmlHandler handler = new GeocodeXmlHandler();

	// Échappement du texte saisi avant insertion dans la requête XML
	private static String escapeXml(String value) {
		// Null passes through unchanged. The ampersand is replaced first so that the ampersands
		// produced for &lt; and &gt; are not escaped a second time: a<b&c becomes a&lt;b&amp;c.
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	// Pas d'entités externes dans la réponse du serveur
	private static void disableExternalEntities(XMLReader reader) {
		// A reader that rejects a feature throws SAXException, which is ignored so parsing goes on
		// with the reader's defaults. A failure on the first feature also skips the second.
		try {
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
			// Option non gérée par l'analyseur
		}
	}

	/**
	 * Posts a PositionOfInterest request to the gazetteer URL and parses the reply in reverse
	 * mode. In that mode the handler ignores Street text and fills street from Commune places.
	 * Matches are appended to the handler's list, and the returned string stays empty.
	 */
	private String searchPois(String text) {
		String response = "";
		try {
			String requestText = String.format(requestTemplate, typePoi,
					escapeXml(text));
			StringEntity requestEntity = new StringEntity(requestText, "UTF-8");
			requestEntity.setContentType("text/xml");
			HttpPost post = new HttpPost(gazetteerUrl);
			post.setHeader("User-Agent", "Android");
			post.setEntity(requestEntity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(post);
			HttpEntity entity = null;
			InputStream content = null;
			try {
				entity = resp.getEntity();
				if (entity != null) {
					content = entity.getContent();
				}
				if (content != null) {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					disableExternalEntities(xr);
					handler.setReverseMode(true);
					xr.setContentHandler(handler);
					xr.parse(new InputSource(content)); // parse xml
					content.close();
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError raised while reading or parsing stops this search, but
				// entries already appended stay in the handler's list.
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return response;
	}

	/**
	 * Same exchange as searchPois, but StreetAddress is posted to the OLS URL with reverse mode
	 * off. Street elements then supply the name, and Commune places are skipped.
	 */
	private String searchStreets(String text) {
		String response = "";
		try {
			String requestText = String.format(requestTemplate, typeStreet,
					escapeXml(text));
			StringEntity requestEntity = new StringEntity(requestText, "UTF-8");
			requestEntity.setContentType("text/xml");
			HttpPost post = new HttpPost(olsUrl);
			post.setHeader("User-Agent", "Android");
			post.setEntity(requestEntity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(post);
			HttpEntity entity = null;
			InputStream content = null;
			try {
				entity = resp.getEntity();
				if (entity != null) {
					content = entity.getContent();
				}
				if (content != null) {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					disableExternalEntities(xr);
					handler.setReverseMode(false);
					xr.setContentHandler(handler);
					xr.parse(new InputSource(content)); // parse xml
					content.close();
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return response;
	}

	public Place[] geocode(String text) {
		// Both searches append to this one list, so clearing it here drops the previous call's
		// results.
		handler.getAddresses().clear();
		searchStreets(text);
		ArrayList<Place> addresses = handler.getAddresses();
		// count marks where the street matches end, so the POI pass tags only what it appended.
		// With 3 street hits and 2 POI hits, indices 0 to 2 get 16 and indices 3 and 4 get 14.
		int count = addresses.size();

		// Jeu d'adresses associées aux adresses postales
		if (count > 0) {
			for (int index = 0; index < count; index++) {
				addresses.get(index).postCode = 16;
			}
		}

		// Maintenant on recherche les POI et les noms de lieu
		searchPois(text);
		ArrayList<Place> places = handler.getAddresses();
		int total = places.size();
		if (total > count) {
			for (int index = count; index < total; index++) {
				places.get(index).postCode = 14;
			}
		}

		// Récupération des adresses
		Place[] allAddresses = null;
		// When neither search finds anything, the result is null rather than an empty array.
		if (total > 0) {
			allAddresses = new Place[total];
			places.toArray(allAddresses);
		}
		return allAddresses;
	}
}
