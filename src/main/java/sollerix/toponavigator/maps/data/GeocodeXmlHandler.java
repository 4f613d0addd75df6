/*
 * Builds Place objects from a geocoding XML reply as SAX events arrive. startElement opens a Place
 * for each GeocodedAddress and turns on text collection for the elements it reads. characters
 * buffers that text, and endElement copies it into the current Place and then resets the buffer.
 * Finished Places go to a list that outlives each parse until the caller clears it. reverseMode
 * decides which elements supply the name and the street.
 */
package sollerix.toponavigator.maps.data;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public class GeocodeXmlHandler extends DefaultHandler {
	/**
	 * Kept across parses. GeocodeService reads and clears it directly through getAddresses.
	 */
	ArrayList<Place> addresses = new ArrayList<Place>();
	boolean reverseMode = false;
	Place current = null;
	boolean collecting = false;
	String placeType = "";
	StringBuilder text = new StringBuilder();

	public ArrayList<Place> getAddresses() {
		return addresses;
	}

	public void setReverseMode(boolean active) {
		reverseMode = active;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (collecting) {
			String value = new String(ch, start, length);
			text.append(value);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// A Place is stored only when its GeocodedAddress closes. The pos, Street, Place and
		// PostalCode branches below expect to run inside one, where current is set.
		if (localName.equalsIgnoreCase("GeocodedAddress")) {
			// Boucle terminée
			if (current != null) {
				addresses.add(current);
			}
			current = null;
		}
		if (localName.equalsIgnoreCase("pos")) {
			// Position dans le format "LATITUDE LONGITUDE"
			String[] coordinates = text.toString().split(" ");
			// Split on a single space, latitude first: 48.85 2.35 gives latitude 48.85 and
			// longitude 2.35.
			current.latitude = Double.parseDouble(coordinates[0]);
			current.longitude = Double.parseDouble(coordinates[1]);
		}
		if (localName.compareToIgnoreCase("Street") == 0) {
			// Balise de type de lieu
			if (text.toString().length() > 0) {
				if (!reverseMode) {
					current.name = text.toString();
				}
			}
		}
		// placeType was taken from the type attribute when Place opened. Municipality text is
		// appended to any name already set, so name Rue A plus municipality B becomes Rue A B.
		if (localName.equalsIgnoreCase("Place")) {
			// Motif
			if (placeType.compareToIgnoreCase("Municipality") == 0) {
				if (current.name != null && current.name.length() > 0) {
					current.name += " " + text.toString();
				} else {
					current.name = text.toString();
				}
			} else {
				if (placeType.compareToIgnoreCase("Departement") == 0) {
					current.town = text.toString();
				} else {
					if (placeType.compareToIgnoreCase("Commune") == 0) {
						if (reverseMode) {
							current.street = text.toString();
						}
					} else {
						if (placeType.compareToIgnoreCase("BBox") == 0) {
							current.postCode = 14;
						}
					}
				}
			}
		}
		if (localName.equalsIgnoreCase("PostalCode")) {
			// Code postal
			if (current.street != null && current.street.length() > 0) {
				// The postal code is appended to any street already set: street Z with code 12345
				// becomes Z - P.C. 12345.
				current.street += " - P.C. " + text.toString();
			} else {
				current.street = "P.C. " + text.toString();
			}
		}
		text.setLength(0);
		collecting = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			org.xml.sax.Attributes attributes) {
		if (localName.equalsIgnoreCase("GeocodedAddress")) {
			// Bloque d'information pour une adresse trouvée (potentiellement
			// plusieurs)
			collecting = true;
			current = new Place();
			current.postCode = 14;// Par défaut on donne le niveau de précision
									// d'une ville
			current.country = "France";
		}
		if (localName.equalsIgnoreCase("pos")) {
			// Position (latitude et longitude)
			collecting = true;
		}
		if (localName.equalsIgnoreCase("PostalCode")) {
			// Code postal
			collecting = true;
		}
		if (localName.equalsIgnoreCase("Place")) {
			// Motif générique, on caractérise le type, mais pas le lieu
			placeType = attributes.getValue("type");
			collecting = true;
		}
		if (localName.equalsIgnoreCase("Street")) {
			// Bloque d'adresse dans une enveloppe geocodedAddress
			placeType = "Street";
			collecting = true;
		}
		// Each start clears the buffer, so the text read at an element's end is only what followed
		// the last opening tag.
		text.setLength(0);
	}
}
