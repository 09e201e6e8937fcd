/*
 * Applies the same decaying sine rocking about the up axis; create uses it for focusY, and with
 * its defaults for RotationBounce1.
 */
package one.realnote.app.animation

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

class RotationBounceUpAnimation(private val amplitude: Int = 45, duration: Int = 10000) : Animation(duration) {
    private val tag = "RotationBounce1"
    override fun computePose(progress: Double): Transform {
        // With the defaults, 10000 ms gives 10·4 = 40 cycles per run, with the angle bounded by
        // 45·e^(-4·progress), about 0.82 at the end.
        val phase = duration / 1000 * 4 * progress * PI * 2
        val y = sin(phase) / exp(4 * progress)
        val angle = (amplitude * y).toFloat()
        AppLogger.logInfo(tag, "progress=$progress h=$phase y=$y a=$angle")
        val rotation = Quaternion.axisAngle(Vector3.up(), angle)
        val translation = Vector3.zero()
        val scale = Vector3.one()
        return Transform(translation, rotation, scale)
    }
}
