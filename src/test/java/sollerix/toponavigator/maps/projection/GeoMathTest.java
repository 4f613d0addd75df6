package sollerix.toponavigator.maps.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;

public class GeoMathTest {

	@Test
	public void tileCoordinatesOfKnownPlace() {
		// Chicago (41.85, -87.65): world coordinate (65.67, 95.17) in a 256 px world, tile (2, 2) at zoom 3
		assertEquals(65.6711, 256 * GeoMath.lonToTileX(0, -87.65), 0.001);
		assertEquals(95.1749, 256 * GeoMath.latToTileY(0, 41.85), 0.001);
		assertEquals(2, (int) GeoMath.longitudeToTileX(3, -87.65));
		assertEquals(2, (int) GeoMath.latitudeToTileY(3, 41.85));
		assertEquals(1.0, GeoMath.toTileX(1.0f, 0.0), 1e-12);
		assertEquals(1.0, GeoMath.toTileY(1.0f, 0.0), 1e-12);
		assertEquals(1024.0, GeoMath.tileCount(10), 0.0);
	}

	@Test
	public void tileToDegreesRoundTrip() {
		int zoom = 14;
		float tx = (float) GeoMath.longitudeToTileX(zoom, 23.7275);
		float ty = (float) GeoMath.latitudeToTileY(zoom, 37.9838);
		assertEquals(23.7275, GeoMath.worldXToLongitude(GeoMath.tileXToWorldX(zoom, tx)), 1e-4);
		assertEquals(37.9838, GeoMath.worldYToLatitude(GeoMath.tileYToWorldY(zoom, ty)), 1e-4);
	}

	@Test
	public void distanceAthensThessaloniki() {
		double d = GeoMath.distance(37.9838, 23.7275, 40.6401, 22.9444);
		assertEquals(302000, d, 3000);
		assertEquals(d, GeoMath.distanceBetween(40.6401, 22.9444, 37.9838, 23.7275), 1e-6);
	}

	@Test
	public void perpendicularDistanceIsSquaredMetersOrDegrees() {
		// 0.001 degree of latitude is about 111.2 m
		double metersSquared = GeoMath.perpendicularDistance(true, 0.001, 0.0005, 0.0, 0.0005);
		assertEquals(111.2 * 111.2, metersSquared, 20);
		assertEquals(0.005, GeoMath.perpendicularDistance(false, 0.0, 0.0, 0.003, 0.004), 1e-12);
	}

	@Test
	public void crossingOfSegmentWithTileEdge() {
		float[] out = new float[2];
		// line (0,0)-(512,256) crosses the edge x=256 at y=128
		assertNotEquals(0, GeoMath.crossingOnLine(0, 0, 512, 256, 256f, 0f, 256f, 512f, false, out));
		assertEquals(256f, out[0], 1e-3);
		assertEquals(128f, out[1], 1e-3);
		// the lines cross outside the segment: only found when not limited to the segments
		assertNotEquals(0, GeoMath.crossingOnLine(0, 0, 100, 50, 256f, 0f, 256f, 512f, false, out));
		assertEquals(0, GeoMath.crossingOnLine(0, 0, 100, 50, 256f, 0f, 256f, 512f, true, out));
		// parallel
		assertEquals(0, GeoMath.crossingOnLine(0, 0, 0, 100, 256f, 0f, 256f, 512f, false, out));
	}

	@Test
	public void pathClippedAtTheRightEdgeKeepsEachPointOnce() {
		PolygonClipper path = new PolygonClipper();
		path.addPoint(new PointF(10, 10));
		path.addPoint(new PointF(50, 20));
		path.addPoint(new PointF(150, 30));
		path.clipToRect(true, new RectF(0, 0, 100, 100));
		// the two inside points and the crossing of x = 100 at y = 25
		assertEquals(3, path.getPointCount());
		assertEquals(50f, path.getPoint(1).x, 1e-3);
		assertEquals(100f, path.getPoint(2).x, 1e-3);
		assertEquals(25f, path.getPoint(2).y, 1e-3);
	}
}
