/*
 * Intersects a line with a plane given by a point and a normal. The line direction is normalised
 * first, and the function returns null when the line and plane are close to parallel.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.math.Vector3
import kotlin.math.abs

object PlaneLineIntersector {
    fun intersectLine(
        planePoint: Vector3,
        planeNormal: Vector3,
        linePoint: Vector3,
        lineDirection: Vector3
    ): Vector3? {
        val dotProduct = Vector3.dot(planeNormal, lineDirection.normalized())
        // The cutoff applies to n·d̂, so it also depends on the length of planeNormal, which is
        // not normalised here.
        if (abs(dotProduct) < 0.1f) {
            // Линия параллельна плоскости
            return null
        }
        val t = (Vector3.dot(planeNormal, planePoint) - Vector3.dot(planeNormal, linePoint)) /
                Vector3.dot(planeNormal, lineDirection.normalized())
        // t may be negative, which gives a point behind linePoint. Example: plane y = 0 with
        // normal (0,1,0), and a line from (0,2,0) along (0,-1,1): t = -2 / -0.707 ≈ 2.83, so the
        // point is (0,0,2).
        val intersectionPoint = Vector3.add(linePoint, lineDirection.normalized().scaled(t))

        return intersectionPoint
    }
}
