/*
 * Spins a model once about the up axis per run: progress 0.5 gives 180 degrees, and 1.0 gives 360,
 * which matches the start pose.
 */
package one.realnote.app.animation

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

class RotateYAnimation : Animation(5000) {
    override fun computePose(progress: Double): Transform {
        val rotation = Quaternion.axisAngle(Vector3.up(), (progress * 360).toFloat())
        val translation = Vector3.zero()
        val scale = Vector3.one()
        return Transform(translation, rotation, scale)
    }
}
