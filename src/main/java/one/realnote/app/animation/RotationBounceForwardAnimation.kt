/*
 * Rocks a model about the forward axis with a decaying sine, logging every pose.
 */
package one.realnote.app.animation

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

class RotationBounceForwardAnimation(private val amplitude: Int, duration: Int) : Animation(duration) {
    private val tag = "RotationBounce1"
    override fun computePose(progress: Double): Transform {
        // Integer seconds times four set the number of cycles. At 1000 ms and progress 1/16 the
        // phase is π/2, y = 1/e^0.25 ≈ 0.78, so amplitude 10 gives about 7.8.
        val phase = duration / 1000 * 4 * progress * PI * 2
        val y = sin(phase) / exp(4 * progress)
        val angle = (amplitude * y).toFloat()
        AppLogger.logInfo(tag, "progress=$progress h=$phase y=$y a=$angle")
        val rotation = Quaternion.axisAngle(Vector3.forward(), angle)
        val translation = Vector3.zero()
        val scale = Vector3.one()
        return Transform(translation, rotation, scale)
    }
}
