package sollerix.toponavigator.maps.projection;

/**
 * Web-Mercator tile maths (256 pixel tiles, 2^zoom tiles per side) and distances on the earth.
 * Coordinates are in decimal degrees, distances in meters.
 */
public class GeoMath {

	/** Mean earth radius in meters */
	public static final double EARTH_RADIUS = 6371008.8;

	/** Number of tiles along one side of the world at the zoom */
	public static double tileCount(int zoom) {
		return Math.pow(2.0, zoom);
	}

	/** Fractional tile x of a longitude */
	private static double tileX(double zoom, double lon) {
		return (lon + 180.0) / 360.0 * Math.pow(2.0, zoom);
	}

	/** Fractional tile y of a latitude */
	private static double tileY(double zoom, double lat) {
		double latRad = Math.toRadians(lat);
		double worldY = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0;
		return worldY * Math.pow(2.0, zoom);
	}

	public static double lonToTileX(int zoom, double lon) {
		return tileX(zoom, lon);
	}

	public static double latToTileY(int zoom, double lat) {
		return tileY(zoom, lat);
	}

	public static double toTileX(float zoom, double lon) {
		return tileX(zoom, lon);
	}

	public static double toTileY(float zoom, double lat) {
		return tileY(zoom, lat);
	}

	public static double longitudeToTileX(int zoom, double lon) {
		return tileX(zoom, lon);
	}

	public static double latitudeToTileY(int zoom, double lat) {
		return tileY(zoom, lat);
	}

	/** Tile x at the zoom to world x (0..1 from 180W to 180E) */
	public static double tileXToWorldX(int zoom, float tileX) {
		return tileX / tileCount(zoom);
	}

	/** Tile y at the zoom to world y (0..1 from north to south) */
	public static double tileYToWorldY(int zoom, float tileY) {
		return tileY / tileCount(zoom);
	}

	public static double worldXToLongitude(double worldX) {
		return worldX * 360.0 - 180.0;
	}

	public static double worldYToLatitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
	}

	/** Great-circle (haversine) distance in meters */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2.0 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
	}

	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		return distance(lat1, lon1, lat2, lon2);
	}

	/**
	 * Distance between a point and its foot on a line, as PolylineSimplifier compares it with its tolerance:
	 * the square of the distance in meters when meters is set (the tolerance is squared too), else the plain
	 * distance in degrees.
	 */
	public static double perpendicularDistance(boolean meters, double lat1, double lon1, double lat2, double lon2) {
		if (meters) {
			double d = distance(lat1, lon1, lat2, lon2);
			return d * d;
		}
		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;
		return Math.sqrt(dLat * dLat + dLon * dLon);
	}

	/**
	 * Crossing of the line (x1,y1)-(x2,y2) with the line (x3,y3)-(x4,y4). With segOnly the crossing must lie on
	 * both segments. Returns 0 when there is none (parallel lines), else 1 with the point in out[0], out[1].
	 */
	public static char crossingOnLine(int x1, int y1, int x2, int y2, float x3, float y3, float x4, float y4, boolean segOnly, float[] out) {
		double dx1 = (double) x2 - x1, dy1 = (double) y2 - y1;
		double dx2 = (double) x4 - x3, dy2 = (double) y4 - y3;
		double d = dx1 * dy2 - dy1 * dx2;
		if (d == 0)
			return 0;
		double ex = (double) x3 - x1, ey = (double) y3 - y1;
		double t = (ex * dy2 - ey * dx2) / d;
		double u = (ex * dy1 - ey * dx1) / d;
		if (segOnly && (t < 0 || t > 1 || u < 0 || u > 1))
			return 0;
		out[0] = (float) (x1 + t * dx1);
		out[1] = (float) (y1 + t * dy1);
		return 1;
	}
}
