/*
 * Immutable latitude and longitude pair with value equality. equals and hashCode use the bit
 * patterns from Double.doubleToLongBits, so two NaN coordinates are equal while 0.0 and -0.0 are
 * not, and equal objects always hash alike.
 */
package sollerix.toponavigator.maps.projection;

public class LatLng  {
    private final double lat;
    private final double lon;

    public LatLng(double la, double lo) {
        lat = la;
        lon = lo;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LatLng other = (LatLng)obj;
        if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
            return false;
        if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon))
            return false;
        return true;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    public String toString() {
        // Prints, for example, Lat 41.5 Lon 2.1.
        return "Lat " + lat + " Lon " + lon;
    }

}
