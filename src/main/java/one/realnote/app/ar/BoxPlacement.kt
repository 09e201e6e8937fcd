/*
 * Finds where a ray meets one face of the anchor model's box collision shape, clamps that point
 * onto the box and returns it as a surface hit. The face depends on the anchor's isFacingUp: the
 * face offset by the box's y extent, or the one offset by its z extent. All transforms go through
 * the geometry node's first child, and the hit's rotation is that child's world rotation. A shape
 * that is not a Box, or a missing renderable, geometry node or position node, gives null.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

open class BoxPlacement(model: ArModelNode) : SurfaceSelector(model)
{
    /**
     * This selector's constraint is always None.
     */
    private val hitType: SurfaceConstraint = SurfaceConstraint.None
    override val constraint: SurfaceConstraint get()
    {
        return hitType
    }


    override fun hitTest(ray: Ray, reach: Float, startPointDelta: Vector3): SurfaceHit?
    {
        val renderable = anchor.modelRenderable
        val collisionShape = renderable?.collisionShape
        val geometryNode = anchor.geometryNode
        val posNode = anchor.positionNode
        if (collisionShape == null || geometryNode == null || posNode == null)
            return null


        if (collisionShape is Box)
        {
            val box = collisionShape
            val useSurfaceUp = this.anchor.isFacingUp
            // Needs the geometry node to have at least one child; its transform maps between the
            // box's local space and world space.
            val rotationNode = geometryNode.children[0]
            var boxPlaneNormal: Vector3
            // The plane goes through the middle of the chosen face: the box centre moved by the
            // half-extent along that face's axis.
            val boxPlaneCenter = box.center
            if (useSurfaceUp)
            {
                boxPlaneCenter.y += box.extents.y
                boxPlaneNormal = Vector3.up()
            }
            else
            {
                boxPlaneCenter.z += box.extents.z
                boxPlaneNormal = Vector3.forward()
            }


            var planeCentre = rotationNode.localToWorldPoint(boxPlaneCenter)
            var planeNormal = Quaternion.rotateVector(rotationNode.worldRotation, boxPlaneNormal)
            val rotation = rotationNode.worldRotation

            // The line starts one unit along the ray and runs in the ray's direction; when no
            // intersection is found there is no hit.
            val intersectionPoint = PlaneLineIntersector.intersectLine(
                planeCentre, planeNormal, ray.getPoint(1f), ray.direction
            ) ?: return null


            // The point is taken relative to the box centre in local space, so each axis can be
            // clamped to plus or minus its extent. For example, with extents.x = 0.5 a local x
            // offset of 0.8 becomes 0.5, which puts the hit on the box's edge.
            val point = Vector3.subtract(rotationNode.worldToLocalPoint(intersectionPoint), box.center)

            if (point.x > box.extents.x)
            {
                point.x = box.extents.x
            }
            else if (point.x < -box.extents.x)
            {
                point.x = -box.extents.x
            }

            if (point.y > box.extents.y)
            {
                point.y = box.extents.y
            }
            else if (point.y < -box.extents.y)
            {
                point.y = -box.extents.y
            }

            if (point.z > box.extents.z)
            {
                point.z = box.extents.z
            }
            else if (point.z < -box.extents.z)
            {
                point.z = -box.extents.z
            }

            val hit = SurfaceHit()
            // The box centre is added back before converting to world space, which undoes the
            // subtraction made before clamping.
            hit.point = rotationNode.localToWorldPoint(Vector3.add(point, box.center))
            hit.rotation = rotation
            return hit
        }
        else
        {
            return null
        }
    }
}
