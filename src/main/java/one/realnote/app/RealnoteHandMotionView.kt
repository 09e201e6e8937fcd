/*
 * Image view that plays a repeating orbit animation while attached to a window. The animation gets
 * both this view and the hand layout found in the hosting activity.
 */
package one.realnote.app

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import one.realnote.app.render3D.ux.OrbitAnimation

class RealnoteHandMotionView : ImageView {
    private var handAnimation: OrbitAnimation? = null

    /**
     * Two-argument constructor used when the view is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    /**
     * The context must be an `Activity` whose layout contains `realnote_hand_layout` as a
     * `FrameLayout`, or the casts throw.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clears any earlier animation, so each attach starts a single fresh animation.
        this.clearAnimation()
        handAnimation = OrbitAnimation(
            (context as Activity).findViewById<View>(R.id.realnote_hand_layout) as FrameLayout,
            this
        )
        // Repeats forever. Each cycle lasts 2500 ms, and the first starts after a 1000 ms offset.
        handAnimation!!.repeatCount = Animation.INFINITE
        handAnimation!!.duration = 2500
        handAnimation!!.startOffset = 1000
        this.startAnimation(handAnimation)
    }
}
