/*
 * Sceneform node that plays its model's animation on each frame update once initAnimator has
 * created an AnimationPlayer; until then onUpdate does nothing.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node

class AnimatedModelNode() : Node() {
    /**
     * Call this on the UI thread after the renderable is set, because AnimationPlayer collects its
     * tracks only once, in its constructor.
     */
    fun initAnimator(): Unit { animator = AnimationPlayer(this)    }

    private var animator: AnimationPlayer? = null

    // plays single animation at the moment
    override fun onUpdate(frameTime: FrameTime) {
        animator?.advance()
    }
}
