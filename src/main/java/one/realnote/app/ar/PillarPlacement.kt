/*
 * Places content on the side of a cylindrical pillar model. The hit lies on a circle of radius
 * 0.44 × scale × reach around the anchor's position. Its angle is the camera ray's heading plus a
 * sideways offset angle limited to ±60°, and its height comes from where the ray crosses a
 * vertical plane through the pillar. It answers only when the display model name is "pillar" and
 * the collision shape and position node exist, and otherwise returns null. Each hit is marked
 * Cylinder, and its distance is the radius.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sin
import one.realnote.app.AppLogger
import one.realnote.app.Util

class PillarPlacement(model: ArModelNode) : SurfaceSelector(model)
{
    private val hitType: SurfaceConstraint = SurfaceConstraint.RestrictedToAttachableSurface
    override val constraint: SurfaceConstraint get()
    {
        return hitType
    }

    /**
     * Gives the heading of the vector's x/z projection, mapped from atan2's range to [0, 2π). For
     * example, x=0, z=-1 gives -π/2, which becomes 3π/2.
     */
    private fun angleOf(vector:Vector3):Double {
        var angle = atan2(vector.z.toDouble(),vector.x.toDouble())

        if(angle >= 0f) {
            return angle
        }
        return angle.plus(PI*2f)
    }

    override fun hitTest(ray: Ray, reach: Float, startPointDelta: Vector3): SurfaceHit?
    {
        val renderable = anchor.modelRenderable
        val collisionShape = renderable?.collisionShape
        val posNode = anchor.positionNode




        // Other display models are logged and rejected before any geometry is computed.
        if(!(this.anchor.display.displayModelName == "pillar")) {
            Util.instance.logMessage("displayModelName != pillar")
            return null
        }


        val hit = SurfaceHit()

        if (collisionShape == null || anchor == null || posNode == null)
        {
            return null

        } else {

            val positionOfAnchor = posNode.worldPosition

            // The ray's horizontal direction is the normal of a vertical plane through the anchor,
            // so the intersection supplies the hit's height.
            val pillarEdge = ray.direction.let {
                Vector3(
                    it.x,0f,it.z
                )
            }.normalized()

            val intersectionPoint = PlaneLineIntersector.intersectLine(
                positionOfAnchor, pillarEdge, ray.getPoint(1f), ray.direction
            )

            if(intersectionPoint == null) { return null }



            // The heading is turned a quarter turn, wrapped back into range and negated. Example:
            // a ray along +x gives 0, then π/2, then -π/2.
            var cameraViewAngle = angleOf(ray.direction)
            cameraViewAngle += Math.PI/2f
            if(cameraViewAngle > 2*PI) {
                cameraViewAngle = cameraViewAngle.minus(2*PI)
            }
            cameraViewAngle = -cameraViewAngle

            val pillarRadius = anchor.currentScale*0.44f

            val intersectionPointMinusPillarPos = Vector3.subtract(intersectionPoint,posNode.worldPosition)
            // This is the signed distance of the intersection from the pillar axis, measured along
            // the horizontal direction perpendicular to the ray, so it tells which side of the
            // axis the ray passes.
            val intersectionPointCrossProduct = Vector3.dot(Vector3.cross(ray.direction, Vector3.up()),intersectionPointMinusPillarPos)


            // Beyond ±hitRadius·sin 60° the offset saturates at ±60°. Otherwise asin(offset /
            // hitRadius) is used, and its argument then stays within ±0.866. Example: hitRadius 1
            // and offset 0.5 give 30°.
            var maxValue = Math.toRadians(60.0)
            val hitRadius = pillarRadius*reach
            val deltaMaxValue = hitRadius * sin(maxValue)

            val outputValue = if (intersectionPointCrossProduct > deltaMaxValue)
            {
                maxValue
            }
            else if (intersectionPointCrossProduct < -deltaMaxValue)
            {
                maxValue = -maxValue
                maxValue
            }
            else
            {
                asin((intersectionPointCrossProduct / hitRadius).toDouble())
            }

            // axisAngle takes degrees, so the summed radians are converted.
            val angle = Math.toDegrees(cameraViewAngle+outputValue).toFloat()
            hit.rotation = Quaternion.axisAngle(Vector3.up(), angle)

            // The point starts at the anchor's x/z, takes the plane height plus startPointDelta.y,
            // and is then pushed hitRadius out along the rotated forward axis, so it lands on the
            // circle around the pillar.
            hit.point = (intersectionPoint.y+startPointDelta.y).let{ deltaY ->
                Vector3(positionOfAnchor.x,deltaY, positionOfAnchor.z).let { planePos->
                    Vector3.add(
                        Quaternion.rotateVector(hit.rotation,Vector3.forward().scaled(-hitRadius)),
                        planePos
                    )
                }
            }

            hit.setSurfaceType(SurfaceType.Cylinder)

            hit.distance = hitRadius

            AppLogger.instance.logInfo("AttachablePillarSurface","attachableSurfaceHitTest a=${Math.toDegrees(cameraViewAngle+outputValue)}  ${Math.toDegrees(outputValue)}+${Math.toDegrees(cameraViewAngle)} p=${hit.point} r=${hit.rotation}")
            return hit
        }


    }


}
