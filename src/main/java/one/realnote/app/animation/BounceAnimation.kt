/*
 * Hops a model up along Y in shrinking bounces, with no rotation and unit scale. With duration
 * 2000, sin(8π·progress) gives eight humps, capped at 0.5 and damped by e^(4·progress).
 */
package one.realnote.app.animation

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

class BounceAnimation : Animation(2000) {
    override fun computePose(progress: Double): Transform {
        val height = (abs(sin(duration / 1000 * 2 * progress * Math.PI * 2)) / exp(4 * progress) * 0.5).toFloat()
        val translation = Vector3(0.0f, height, 0.0f)
        val rotation = Quaternion.identity()
        val scale = Vector3.one()
        return Transform(translation, rotation, scale)
    }
}
