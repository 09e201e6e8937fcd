/*
 * Wraps an optional ARCore Anchor with an AnchorType and reads its pose, position and tracking
 * state. Each getter falls back to a neutral value when no anchor is held: the identity pose, a
 * zero vector or STOPPED. No anchor is held after detach or when the constructor receives null.
 */
package one.realnote.app

import com.google.ar.core.Anchor
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.math.Vector3

class ArAnchor(anchor: Anchor?, type: AnchorType) {

    /**
     * Releases the ARCore anchor and then clears the reference, so every later getter returns its
     * fallback.
     */
    fun detach()
    {
        anchor?.detach()
        anchor = null
    }

    var anchor: Anchor? = null
        private set

    val pose: Pose
        get() {
            if (anchor != null) {
                return anchor!!.pose
            }

            return Pose.IDENTITY
        }

    val position: Vector3
        get() {
            if (anchor != null) {
                val pose = anchor!!.pose
                val translation = pose.translation

                // Pose translation is ordered x, y, z and is copied into a Sceneform vector.
                return Vector3(translation[0], translation[1], translation[2])
            } else {
                return Vector3()
            }
        }

    val trackingState: TrackingState
        get() {
            if (anchor != null) {
                return anchor!!.trackingState
            }
            return TrackingState.STOPPED
        }

    var type: AnchorType = AnchorType.FreeAchor
        private set


    init {

        this.anchor = anchor
        this.type = type

    }
}
