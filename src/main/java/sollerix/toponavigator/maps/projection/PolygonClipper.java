/*
 * Clips an ordered list of PointF vertices in place to an axis-aligned rectangle. It runs four
 * stages in turn, keeping x ≤ right, then x ≥ left, then y ≤ bottom, then y ≥ top, each feeding
 * the next. Each stage walks the edges from an old vertex to a new one, keeps vertices on the
 * inside and inserts an interpolated point wherever an edge crosses the boundary. Temporary
 * PolygonClipper instances serve only as point lists whose list then replaces points.
 */
package sollerix.toponavigator.maps.projection;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class PolygonClipper {
	/**
	 * Replaced by a new list after each stage: kept vertices are the same PointF objects, and
	 * crossing points are new ones.
	 */
	ArrayList<PointF> points = new ArrayList<PointF>();
	
	public int getPointCount() {
		return points.size();
	}
	
	public PointF getPoint( int index ) {
		return points.get( index );
	}
	
	public void addPoint(PointF p) {
		points.add(p);
	}
	
	// An open path starts at its first point; otherwise the last point is joined back to the first.
	public void clipToRect( boolean isOpenPath, RectF rect ) {
		// Expects left ≤ right and top ≤ bottom; points lying exactly on an edge count as inside.
		float minX=rect.left, minY=rect.top, maxX=rect.right, maxY=rect.bottom;
		
		{
			//Clip to vertical line X = maxX
			PolygonClipper clippedPolygon = new PolygonClipper();
            // For an open path the first edge runs from point 0 to point 1, so no edge closes the
            // shape; a closed path starts with the last point as old vertex, which adds the
            // closing edge.
            int first = isOpenPath ? 1 : 0;
            int pointCount = getPointCount();
            // With fewer than two points the stage leaves points unchanged, so once a stage
            // empties the list the later stages do nothing.
            if (pointCount >= 2) {
            	PointF oldVertex = getPoint((isOpenPath ? 0 : pointCount - 1));
            	for (int i = first; i < pointCount; ++i) {
            		PointF newVertex = getPoint(i);
            		boolean oldInside = (oldVertex.x <= maxX);
            		boolean newInside = (newVertex.x <= maxX);
            		// The first inside old vertex seeds the output, which is how point 0 of an
            		// open path gets kept.
            		if (oldInside && clippedPolygon.getPointCount() == 0) {
            			clippedPolygon.addPoint(oldVertex);
            		}
            		if (oldInside != newInside) {
        				float x = maxX;
        				// Edge (0,0)→(10,10) with maxX 5 gives y = 0 + 10·5/10 = 5, so (5,5) is
        				// added; the x values lie on opposite sides here, so the divisor is never
        				// zero.
        				float y = oldVertex.y + (newVertex.y - oldVertex.y) * (maxX - oldVertex.x) / (newVertex.x - oldVertex.x);
        				clippedPolygon.addPoint(new PointF(x, y));
            		}
            		if (newInside) {
        				clippedPolygon.addPoint(newVertex);
            		}
            		oldVertex = newVertex;
            	}
            	// If every point lay outside, points becomes an empty list.
            	points = clippedPolygon.points;
            }
		}
		{
			//Clip to vertical line X = minX
			PolygonClipper clippedPolygon = new PolygonClipper();
            int first = isOpenPath ? 1 : 0;
            int pointCount = getPointCount();
            if (pointCount >= 2) {
            	PointF oldVertex = getPoint((isOpenPath ? 0 : pointCount - 1));
            	for (int i = first; i < pointCount; ++i) {
            		PointF newVertex = getPoint(i);
            		boolean oldInside = (oldVertex.x >= minX);
            		boolean newInside = (newVertex.x >= minX);
            		if (oldInside && clippedPolygon.getPointCount() == 0) {
            			clippedPolygon.addPoint(oldVertex);
            		}
            		if (oldInside != newInside) {
        				float x = minX;
        				// Same interpolation against minX: edge (−4,2)→(4,6) with minX 0 gives
        				// (0,4).
        				float y = oldVertex.y + (newVertex.y - oldVertex.y) * (minX - oldVertex.x) / (newVertex.x - oldVertex.x);
        				clippedPolygon.addPoint(new PointF(x, y));
            		}
            		if (newInside) {
        				clippedPolygon.addPoint(newVertex);
            		}
            		oldVertex = newVertex;
            	}
            	points = clippedPolygon.points;
            }
		}
		{
			//Clip to horizontal line Y = maxY
			PolygonClipper clippedPolygon = new PolygonClipper();
            int first = isOpenPath ? 1 : 0;
            int pointCount = getPointCount();
            if (pointCount >= 2) {
            	PointF oldVertex = getPoint((isOpenPath ? 0 : pointCount - 1));
            	for (int i = first; i < pointCount; ++i) {
            		PointF newVertex = getPoint(i);
            		boolean oldInside = (oldVertex.y <= maxY);
            		boolean newInside = (newVertex.y <= maxY);
            		if (oldInside && clippedPolygon.getPointCount() == 0) {
            			clippedPolygon.addPoint(oldVertex);
            		}
            		if (oldInside != newInside) {
        				// Here the roles swap and x is interpolated along the edge at y = maxY.
        				float x = oldVertex.x + (newVertex.x - oldVertex.x) * (maxY - oldVertex.y) / (newVertex.y - oldVertex.y);
        				float y = maxY;
        				clippedPolygon.addPoint(new PointF(x, y));
            		}
            		if (newInside) {
        				clippedPolygon.addPoint(newVertex);
            		}
            		oldVertex = newVertex;
            	}
            	points = clippedPolygon.points;
            }
		}
		{
			//Clip to horizontal line Y = minY
			PolygonClipper clippedPolygon = new PolygonClipper();
            int first = isOpenPath ? 1 : 0;
            int pointCount = getPointCount();
            if (pointCount >= 2) {
            	PointF oldVertex = getPoint((isOpenPath ? 0 : pointCount - 1));
            	for (int i = first; i < pointCount; ++i) {
            		PointF newVertex = getPoint(i);
            		boolean oldInside = (oldVertex.y >= minY);
            		boolean newInside = (newVertex.y >= minY);
            		if (oldInside && clippedPolygon.getPointCount() == 0) {
            			clippedPolygon.addPoint(oldVertex);
            		}
            		if (oldInside != newInside) {
        				float x = oldVertex.x + (newVertex.x - oldVertex.x) * (minY - oldVertex.y) / (newVertex.y - oldVertex.y);
        				float y = minY;
        				clippedPolygon.addPoint(new PointF(x, y));
            		}
            		if (newInside) {
        				clippedPolygon.addPoint(newVertex);
            		}
            		oldVertex = newVertex;
            	}
            	// The final list, inside the rectangle, is what getPointCount and getPoint now
            	// return.
            	points = clippedPolygon.points;
            }
		}
	}
}
