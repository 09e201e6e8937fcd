/*
 * Finds where a ray meets a bounded plane attached to a model, and returns that point with an
 * orientation facing out of the plane. The plane is described in the local space of the first
 * child of the model's geometry node, by an origin, two in-plane axes and a normal. Its outline is
 * a polygon in (u, v) coordinates. hitTest intersects the ray with the plane in world space, moves
 * to local space to clamp the point into the polygon, then converts it back.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.geometry.Vector2

open class PlaneSurfaceSelector(model: ArModelNode) : SurfaceSelector(model) {

    override val constraint = SurfaceConstraint.RestrictedToAttachableSurface;

    var origin = Vector3()
    var axisU = Vector3(1f, 0f, 0f)
    var axisV = Vector3(0f, 1f, 0f)
    /**
     * Computed once from the starting axes, so assigning axisU or axisV later does not update it.
     */
    var normal = Vector3.cross(axisU, axisV)

    /**
     * Outline in plane coordinates, where (u, v) means origin + u * axisU + v * axisV. The default
     * is the unit square.
     */
    var polygon: ArrayList<Vector2> = arrayListOf(
        Vector2(0.0, 0.0),
        Vector2(1.0, 0.0),
        Vector2(1.0, 1.0),
        Vector2(0.0, 1.0),
    )

    // Projects the point onto the plane's (u, v) axes and pulls it back inside the polygon if it lies outside.
    private fun clampToPolygon(local: Vector3): Vector3 {
        var local = local
        val localRel = Vector3.subtract(local, origin);
        // Dot products give plane coordinates only when axisU and axisV are unit length and
        // perpendicular. With the default axes and origin, local point (1.5, 0.5, 0) becomes uv
        // (1.5, 0.5), which lies outside the unit square and is replaced.
        val uv = Vector2(Vector3.dot(axisU, localRel).toDouble(), Vector3.dot(axisV, localRel).toDouble())

        if (!PolygonGeometry.isInsidePolygon(polygon, uv)) {
            val clamped = PolygonGeometry.nearestPointOnPolygon(polygon, uv)
            val u = axisU.scaled(clamped.x.toFloat())
            val v = axisV.scaled(clamped.y.toFloat())

            local = Vector3.add(Vector3.add(origin, u), v)
        }

        return local
    }


    override fun hitTest(ray: Ray, distanceFwd: Float, startPointDelta: Vector3): SurfaceHit? {
        val shape = model.modelRenderable?.collisionShape
        val parent = model.geometryNode;
        val positionNode = model.positionNode;

        // No hit is returned unless the collision shape is a Box and all three nodes exist.
        if (shape == null || parent == null || positionNode == null || shape !is Box) {
            return null;
        }

        val box = shape;
        val surfaceNode = parent.children[0] as Node;
        box.center.z += box.extents.z;

        val surfaceOrigin = surfaceNode.localToWorldPoint(origin);
        val surfaceNormal = surfaceNode.localToWorldDirection(normal);
        // The line used for the intersection starts one unit along the ray, not at the ray's
        // origin.
        val rayStartPointDelta = ray.getPoint(1f);
        val rayNormal = ray.direction;

        val intersection = PlaneLineIntersector.intersectLine(surfaceOrigin, surfaceNormal, rayStartPointDelta, rayNormal)

        if (intersection != null) {
            val local = surfaceNode.worldToLocalPoint(intersection)
            val clamped = clampToPolygon(local)
            val finalPos = surfaceNode.localToWorldPoint(clamped);
            val result = SurfaceHit();

            result.point = finalPos;
            // Turns +Z (Vector3.back) onto the local normal, then composes that with the surface
            // node's world rotation, so the hit faces out of the plane in world space.
            val surfaceRot = Quaternion.rotationBetweenVectors(Vector3.back(), normal)
            result.rotation = Quaternion.multiply(surfaceNode.worldRotation, surfaceRot)
            return result;
        }

        return null;
    }
}
