/*
 * Holds a named location with coordinates and address parts, and builds display text from those
 * parts. getDisplayName joins street, town and country with comma separators, adds Greek
 * abbreviation prefixes when greekLetters is set, and leaves out a country of GREECE in any letter
 * case.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.projection.GeoMath;

public class Place {
    public double longitude;
    public double latitude;
    public int category;
    public int ordinal = -1;
    public boolean greekLetters = false;
    public String name;
    public String street;
    public String town;
    public String country;
    public int postCode;
    /**
     * A negative value marks the distance as not yet computed, since any real distance is zero or
     * more.
     */
    private double cachedDistance = -1.0f;

    /**
     * Skips an empty value and puts the separator only between parts, so "" plus "Main" gives
     * "Main" and "Main" plus "Athens" gives "Main, Athens".
     */
    private String appendPart(String current, String value) {
        String output = current;
        if (value.length() != 0) {
            if (output.length() > 0) {
                output += ", " + value;
            }
            else {
                output = value;
            }
        }
        return output;
    }

    public double distanceTo(double fromLat, double fromLon) {
		/*
		 * The distance is computed on the first call only; later calls return
		 * the cached value.
		 */
        if (this.cachedDistance < 0) {
            this.cachedDistance = GeoMath.distance( this.latitude, this.longitude, fromLat, fromLon);
        }
        return this.cachedDistance;
    }

    public CharSequence getDisplayName() {
        String result = "";
        if (street != null) {
            result = appendPart(result, greekLetters ? "\u0394. " + street : street);
        }
        if (town != null) {
            result = appendPart(result, greekLetters ? "\u039d. " + town : town);
        }
        // Example: street Main, town Athens and country greece give "Main, Athens", while country
        // Italy gives "Main, Athens, Italy".
        if (country != null && country.compareToIgnoreCase("GREECE") != 0) {
            result = appendPart(result, country);
        }
        return result;
    }

    @Override
    public String toString() {
        String result = this.name;
        if (street != null) {
            if (greekLetters) {
                result += ",\u0394.";
            }
            result += street;
        }
        if (town != null) {
            if (greekLetters) {
                result += ",\u039d.";
            }
            result += town;
        }
        if (country != null) {
            result += "," + country;
        }
        return result;
    }
}
