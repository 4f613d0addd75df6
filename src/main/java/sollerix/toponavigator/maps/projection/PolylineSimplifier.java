/*
 * Reduces a waypoint track with the Douglas–Peucker method, run iteratively over an IntStack of
 * index spans instead of by recursion. Both entry points allocate the stack and a flag array sized
 * to the list, seed the stack with the whole range and let simplifyRange flag the points to drop.
 * simplify returns a new list of the unflagged points plus every waypoint with flagged set, while
 * simplifyAndExport passes the flags to MapActivity.storeTrackPoints. A list of fewer than three
 * points passes through unchanged.
 */
package sollerix.toponavigator.maps.projection;

import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.data.Waypoint;

import java.util.ArrayList;

public class PolylineSimplifier {
    public static ArrayList<Waypoint> simplify(float tolerance, ArrayList<Waypoint> coords, boolean meters) {
        int first = 0;
        int last = coords.size() - 1;
        IntStack stack = new IntStack();
        ArrayList<Waypoint> filteredPoints = new ArrayList<Waypoint>();

        if ((last - first) <= 1) { //Trivial case - no simplification at all
            // Returns the same list object, not a copy.
            return coords;
        }

        boolean[] markers = new boolean[last + 1];
        stack.starts = new int[last + 1];
        stack.ends = new int[last + 1];
        stack.top = 0;
        // bottom sits one below the first slot, so the stack counts as empty only once the seeded
        // span has been popped.
        stack.bottom = stack.top - 1;
        stack.starts[stack.top] = first;
        stack.ends[stack.top] = last;
        if (meters) {
            // In meter mode the tolerance is squared before it is compared with the distances
            // GeoMath returns.
            tolerance *= tolerance;
        }
        simplifyRange(markers, coords, stack, tolerance, meters);

        for (int i = 0; i <= last; ++i) {
            Waypoint currentPoint = coords.get(i);
            // A waypoint with flagged set is kept even if the algorithm marked it.
            if (currentPoint.flagged || !markers[i]) {
                filteredPoints.add(currentPoint);
            }
        }
        return filteredPoints;
    }

    private static void simplifyRange(boolean[] marked, ArrayList<Waypoint> coords, IntStack stack, float atolerance, boolean meters) {
        float tolerance = atolerance;
        while (!stack.isEmpty()) {
            IntStack.Span span = stack.pop();
            final int end = span.end;
            final int start = span.start;
            // Spans whose ends are adjacent have no interior point to test.
            if (end - start <= 1) {
                continue;
            }
            int index = 0;
            double maxDist = 0;
            double startX = coords.get(start).getLongitude();
            double startY = coords.get(start).getLatitude();
            double endX = coords.get(end).getLongitude();
            double endY = coords.get(end).getLatitude();
            // When both ends coincide the line has no direction and the divisor would be zero, so
            // the end point is marked and the span shrinks by one: span 0..5 becomes 0..4.
            if (endX - startX == 0 && endY - startY == 0) {
                marked[end] = true;
                stack.push(start, end - 1);
                continue;
            }
            double denominator = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
            denominator = 1.0 / denominator;

            // calculate maximum distance
            double dist = 0;
            for (int i = start + 1; i <= end - 1;) {
                double currentX = coords.get(i).getLongitude();
                double currentY = coords.get(i).getLatitude();
                // r is the point's projection onto the start-to-end line as a fraction of its
                // length: start (0,0), end (2,0) and point (1,1) give r = 0.5, so the nearest
                // point on the line is (1,0).
                double r = ((currentX - startX) * (endX - startX) + (currentY - startY) * (endY - startY)) * denominator;
                // If r is below 0 or above 1, the nearest point of the segment is an end, so the
                // distance is measured to that end.
                if (r < 0) {
                    dist = GeoMath.perpendicularDistance(meters, currentY, currentX, startY, startX);
                } else if (r > 1) {
                    dist = GeoMath.perpendicularDistance(meters, endY, endX, currentY, currentX);
                } else {
                    //calculate the closest point on the line segment to the current point
                    double x = startX + r * (endX - startX);
                    double y = startY + r * (endY - startY);
                    //distance between this point and current point
                    dist = GeoMath.perpendicularDistance(meters, currentY, currentX, y, x);
                }
                if (dist > maxDist) {
                    maxDist = dist;
                    index = i;
                }
                ++i;
            }

            // push the subdivisions if the maximum distance found is greater
            // than the current tolerance.
            if (tolerance == 0) {
                // The local tolerance outlives this iteration, so every later span uses the value
                // taken from the first: a first maximum of 50 gives 5.
                tolerance = (float)(maxDist / 10.0);
            } //Without a tolerance, derive one from the first section's maximum distance

            if (maxDist < tolerance) {
                for (int i = start + 1; i <= end - 1; i++) {
                    marked[i] = true;
                }
            } else {
                // Otherwise the farthest point stays and both halves are tested in turn.
                stack.push(start, index);
                stack.push(index, end);
            }
        }
    }

    public static boolean simplifyAndExport(float tolerance, ArrayList<Waypoint> coords, boolean meters, long trackId, boolean bKeepTimestamp) {
        int first = 0;
        int last = coords.size() - 1;
        IntStack stack = new IntStack();

        if ((last - first) <= 1) { //Trivial case - no simplification at all, the points are stored as they are
            MapActivity.getInstance().storeTrackPoints(trackId, coords, null, last, 0, bKeepTimestamp);
            return true;
        }

        boolean[] boolDeleted = new boolean[last + 1];
        stack.starts = new int[last + 1];
        stack.ends = new int[last + 1];
        stack.top = 0;
        stack.bottom = stack.top - 1;
        stack.starts[stack.top] = first;
        stack.ends[stack.top] = last;
        // A tolerance of 0 skips simplification and null is passed instead of the flags below.
        if (tolerance > 0) {
            simplifyRange(boolDeleted, coords, stack, meters ? tolerance * tolerance : tolerance, meters);
        }

        MapActivity.getInstance().storeTrackPoints(trackId, coords, (tolerance == 0) ? null : boolDeleted, last, 0, bKeepTimestamp);

        return true;
    }
}
