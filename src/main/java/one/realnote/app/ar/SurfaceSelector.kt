/*
 * Base for strategies that turn a pick ray into a point and orientation on a model's surface.
 * Subclasses state their placement constraint and implement hitTest, returning null when nothing
 * is hit.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.collision.RayHit
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AnchorPose

abstract class SurfaceSelector(val model: ArModelNode) {
    protected val anchor: ArModelNode get() = model

    /**
     * Adds an orientation to the RayHit point. The rotation stays identity until a selector sets
     * it.
     */
    class SurfaceHit: RayHit() {
        var rotation: Quaternion = Quaternion.identity();

        fun setSurfaceType(sType: SurfaceType) {}

        /**
         * Packs the hit point and the rotation into an AnchorPose.
         */
        fun toPose(): AnchorPose {
            return AnchorPose(point, rotation);
        }
    }

    enum class SurfaceType {
        None,
        Plane,
        Cylinder
    }

    enum class SurfaceConstraint {
        None,
        RestrictedToAttachableSurface
    }

    abstract val constraint: SurfaceSelector.SurfaceConstraint;

    abstract fun hitTest(ray: Ray, distanceFwd: Float, startPointDelta: Vector3): SurfaceHit?;
}
