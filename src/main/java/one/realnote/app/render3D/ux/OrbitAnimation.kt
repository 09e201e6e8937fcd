package one.realnote.app.render3D.ux

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The hand hint: each cycle moves the hand once around an ellipse centred in its container,
 * twice as wide as it is high, like a phone being waved to find a surface.
 */
class OrbitAnimation(private val container: View, private val hand: View) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val angle = 2 * PI * interpolatedTime
        val radius = 25f * hand.resources.displayMetrics.density
        hand.x = container.width / 2f + 2 * radius * sin(angle).toFloat() - hand.width / 2f
        hand.y = container.height / 2f + radius * cos(angle).toFloat() - hand.height / 2f
        hand.invalidate()
    }
}
