/*
 * Turns elapsed time into a pose: start stamps the clock, poseAt maps the time since then to a
 * progress from 0 to 1, and a subclass's computePose builds the Transform from it.
 */
package one.realnote.app.animation

import android.os.SystemClock
import one.realnote.app.Util

open class Animation(var duration: Int) {
    private var name = ""
    private var pose: Transform = Transform.identity()
    private var startTime: Long = -1
    private var notStarted = true
    private var running = false

    open fun computePose(_progress: Double): Transform {
        return Transform.identity()
    }

    /**
     * Duration must be above zero, as the Long remainder by zero throws. With duration 2000, 500
     * ms after start gives progress 0.25. From 2000 ms on, progress is 1.0, that last pose is
     * computed once, running goes false, and the cached pose is returned after that.
     */
    fun poseAt(now: Long): Transform {
        val timeOffset = now - startTime
        val periodElapsed: Boolean = timeOffset >= duration
        var progress = (timeOffset % duration).toDouble() / duration
        if (!notStarted && periodElapsed) progress = 1.0
        if (running) {
            pose = computePose(progress)
            if (periodElapsed && !notStarted) running = false
        }
        return pose
    }

    val isRunning: Boolean
        get() = running

    val isFocusing: Boolean
        get() = name == "focusZ" || name == "focusY" || name == "found"

    fun reset() {
    }

    fun start(next: Animation? = null) {
        startTime = SystemClock.elapsedRealtime()
        running = true
        notStarted = false
    }

    companion object Factory {
        /**
         * Unknown names log and fall back to DefaultAnimation; a duration of zero or less keeps
         * the subclass's own duration.
         */
        fun create(name: String, duration: Int = -1, ds: DoubleArray? = null): Animation {
            val animation = when (name) {
                "focusZ" -> RotationBounceForwardAnimation(10, 1000)
                "focusY" -> RotationBounceUpAnimation(10, 1000)
                "bounceY", "found" -> BounceAnimation()
                "RotationBounce1" -> RotationBounceUpAnimation()
                "rotateY" -> RotateYAnimation()
                else -> run {
                    Util.logMessage("unkown animation: $name")
                    DefaultAnimation()
                }
            }
            animation.name = name
            if (duration > 0) animation.duration = duration
            return animation
        }
    }
}
