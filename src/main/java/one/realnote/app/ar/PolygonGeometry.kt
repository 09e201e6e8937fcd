/*
 * Tests whether a 2D point lies inside a polygon and finds the nearest point on its boundary. The
 * polygon is an ordered vertex list, closed from the last vertex back to the first. The inside
 * test casts a horizontal ray and counts edge crossings found through orientation checks; the
 * nearest-point search clamps the point onto every edge.
 */
package one.realnote.app.ar

import one.realnote.app.Util
import one.realnote.app.geometry.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PolygonGeometry {

    /**
     * Segments cross when each one's end points lie on opposite sides of the other; collinear
     * touching is then caught by the bounding-box checks.
     */
    private fun segmentsIntersect(a: Vector2, b: Vector2, c: Vector2, d: Vector2): Boolean {
        val o1 = orientation(a, b, c);
        val o2 = orientation(a, b, d);
        val o3 = orientation(c, d, a);
        val o4 = orientation(c, d, b);
        if (o1 != o2 && o3 != o4) return true;
        // Special cases (segment endpoints on segments).
        if (o1 == 0 && isOnSegment(a, c, b)) return true;
        if (o2 == 0 && isOnSegment(a, d, b)) return true;
        if (o3 == 0 && isOnSegment(c, a, d)) return true;
        if (o4 == 0 && isOnSegment(c, b, d)) return true;
        return false;
    }

    // Projects c onto the segment a-b, clamped to the segment's end points.
    private fun findIntersection(a: Vector2, b: Vector2, c: Vector2): Vector2 {
        val ab = b.copy();
        ab.subtract(a);
        val l = ab.length();
        ab.normalize();
        val ac = c.copy();
        ac.subtract(a);
        val dot = ac.dot(ab);
        if (dot < 0) {
            // The end point itself is returned, not a copy. With a=(0,0) and b=(4,0), c=(6,3)
            // gives dot 6 > 4, so b is returned; c=(2,3) gives (2,0).
            return a;
        }
        if (dot > l) {
            return b;
        }
        val v = a.copy();
        ab.scale(dot);
        v.add(ab);
        return v;
    }

    /**
     * Checks only the bounding box, so it is meaningful just for points already known to be
     * collinear; every caller first requires orientation 0.
     */
    private fun isOnSegment(a: Vector2, b: Vector2, c: Vector2): Boolean {
        return (b.x <= max(a.x, c.x) && b.x >= min(a.x, c.x) &&
            b.y <= max(a.y, c.y) && b.y >= min(a.y, c.y));
    }

    /**
     * Sign of the cross product: a=(0,0), b=(1,0), c=(1,1) gives -1, hence 2. A magnitude below
     * 0.01 counts as collinear.
     */
    private fun orientation(a: Vector2, b: Vector2, c: Vector2): Int {
        val value: Double =
            (b.y - a.y) * (c.x - b.x) -
                (b.x - a.x) * (c.y - b.y);
        if (abs(value) < .01) return 0; // Collinear
        return if (value > 0) 1 else 2;
    }

    fun isInsidePolygon(polygon: ArrayList<Vector2>, p: Vector2): Boolean {
        val n: Int = polygon.size;
        if (n < 3) return false; // There must be at least 3 vertices in polygon[].
        val c = Vector2(Double.MAX_VALUE, p.y);
        var count = 0;
        var i = 0;
        do {
            val next = (i + 1) % n;
            // Check if the line segment from 'p' to 'c' intersects with the line segment from 'i' to 'next'.
            if (segmentsIntersect(polygon[i], polygon[next], p, c)) {
                // A point collinear with a crossed edge is decided at once: it is inside only if
                // it lies on that edge.
                if (orientation(polygon[i], p, polygon[next]) == 0) return (isOnSegment(polygon[i], p, polygon[next]));
                count++;
            }
            i = next;
        } while (i != 0);
        return (count % 2 == 1);
    }

    fun nearestPointOnPolygon(polygon: ArrayList<Vector2>, p: Vector2): Vector2 {
        val n = polygon.size;
        // Needs at least two vertices; with fewer, the assertion fails and p is returned
        // unchanged.
        val valid = n >= 2;
        Util.instance.assertTrue(valid);
        if (!valid) return p;
        var point = p;
        var dist = Double.MAX_VALUE;
        var i = 0;
        do {
            val next = (i + 1) % n;
            val v = findIntersection(polygon[i], polygon[next], p);
            val d = v.distanceTo(p);
            // The strict comparison keeps the first edge found among equally close ones.
            if (d < dist) {
                dist = d;
                point = v.copy();
            }
            i = next;
        } while (i != 0);
        return point;
    }
}
