/*
 * Each frame, moves a Sceneform node to the pose its running Animation gives for the current
 * elapsed-realtime clock.
 */
package one.realnote.app.ar

import android.os.SystemClock
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import one.realnote.app.animation.Animation

class AnimatedNode : Node() {
    var animation: Animation? = null
    override fun onUpdate(frameTime: FrameTime) {
        // A local copy allows the smart cast, which the mutable property cannot get.
        val animation: Animation? = animation
        if (animation?.isRunning == true) {
            val pose = animation.poseAt(SystemClock.elapsedRealtime())
            localPosition = pose.translation
            localScale = pose.scale
            localRotation = pose.rotation
        }
    }
}
