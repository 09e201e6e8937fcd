/*
 * Watches ARCore tracking each time checkTracking is called and reacts to failures: it toasts a
 * reason to the user, or restarts the AR session when tracking stays lost. lastTrackingLossTime is
 * the loss clock shared by checkTracking and resetTrackingLoss. A restart pauses the scene
 * fragment at once and resumes it through a one-second Timer. The first restart also sends a
 * device-info analytics event through reportArcoreError.
 */
package one.realnote.app

import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import one.realnote.app.ReactNativeInterface.RealnoteManager
import java.util.Timer
import java.util.TimerTask

object ArCoreTracker {
    /**
     * Exposes the singleton to Java callers as a static field.
     */
    @JvmField val instance = this
    private var resumeTimer: Timer? = null
    /**
     * -2 means the loss clock is not armed, -1 means it was armed by a TRACKING frame, and a
     * positive value is the elapsedRealtime in ms when tracking was lost. Because both the start
     * value and resetTrackingLoss use -2, no restart can happen until tracking has been seen at
     * least once.
     */
    private var lastTrackingLossTime: Long = -2
    /**
     * Never cleared by this object, so the ArCore_not_working event is sent at most once per
     * process.
     */
    private var arcoreErrorReported = false

    /**
     * Schedules a resume one second later on the UI thread, unless one is already scheduled;
     * resumeTimer is cleared when it fires, so a later restart schedules its own.
     */
    private fun scheduleResume() {
        if (resumeTimer == null) {
            resumeTimer = Timer()
            resumeTimer?.schedule(object : TimerTask() {
                override fun run() {
                    resumeTimer = null
                    try {
                        // The TimerTask runs on the Timer's own thread, so the fragment resume is
                        // posted to the UI thread.
                        KotlinUtils.runOnUiThread("doResume") {
                            RealnoteSceneViewFragment.instance?.onResume()
                        }
                    } catch (ex: Exception) {
                        Util.logException(ex)
                    }
                }

            }, 1000)
        }
    }

    /**
     * Returns an empty string when the invite was clicked or the reason has no text. checkTracking
     * treats that empty result as the cue to start the loss clock instead of toasting.
     */
    private fun trackingFailureMessage(reason: TrackingFailureReason): String {
        var msg = ""
        if (!Global.dataStore.isInviteClicked()) {
            if (reason == TrackingFailureReason.EXCESSIVE_MOTION) {
                msg = MainActivity.getInstance().getString(R.string.too_much_motion_text)
            } else if (reason == TrackingFailureReason.INSUFFICIENT_LIGHT) {
                msg = MainActivity.getInstance().getString(R.string.too_dark_text)
            } else if (reason == TrackingFailureReason.INSUFFICIENT_FEATURES) {
                msg = MainActivity.getInstance().getString(
                    R.string.unexpressive_features_text
                )
            }
        }
        return msg
    }

    fun checkTracking() {
        val camera: Camera? = RealnoteSceneViewFragment.instance?.getArCamera()
        val frame: Frame? =
            RealnoteSceneViewFragment.instance?.getArSceneView()?.getArFrame()
        val session: Session? =
            RealnoteSceneViewFragment.instance?.getArSceneView()?.getSession()
        // Restart ARCore when tracking has not recovered for more than 10 seconds
        if (ArCoreTracker.lastTrackingLossTime > 0 && SystemClock.elapsedRealtime() - ArCoreTracker.lastTrackingLossTime > 10000 && (session != null)) {
            AppLogger
                .logWarning("checkIfArcoreIsTracking", "restart ArCore")
            RealnoteSceneViewFragment.instance?.onPause()
            scheduleResume()
            if (!arcoreErrorReported) {
                arcoreErrorReported = true
                reportArcoreError("ArCore_not_working")
            }
        } else if (frame != null && (camera != null) && (session != null)) {
            if (camera.getTrackingState() == TrackingState.PAUSED && Global.trackingEnabled && !RealnoteGlRenderer.getInstance()
                    .isDisabled
            ) {
                AppLogger
                    .logVerbose("checkIfArcoreIsTracking", "TrackingState.PAUSED")
                var reason = camera.trackingFailureReason
                val msg: String = trackingFailureMessage(reason)
                // A reason that has a message only toasts, and only once the tooltips preference
                // is set; it never starts the loss clock.
                if (msg.length > 0) {
                    if (Global.getPreferenceBoolean("one.realnote.app.tooltipsAlreadyShown")) {
                        RealnoteManager.getInstance()
                            ?.sendNewToastEvent("trackingFailure", msg, "")
                    }
                } else {
                    // Only the -1 state arms the clock, so the first loss time is kept across
                    // later PAUSED checks.
                    if (ArCoreTracker.lastTrackingLossTime == -1L) {
                        ArCoreTracker.lastTrackingLossTime = SystemClock.elapsedRealtime()
                    }
                }
            } else {
                // The toast is hidden for every state that reaches this branch, but the loss clock
                // is reset only on TRACKING. So STOPPED, or PAUSED while tracking or the renderer
                // is disabled, keeps any running loss time.
                if (camera.getTrackingState() == TrackingState.TRACKING) {
                    ArCoreTracker.lastTrackingLossTime = -1
                }
                RealnoteManager.getInstance()?.sendHideToastEvent("trackingFailure")
            }
        }
    }

    fun resetTrackingLoss() {
        ArCoreTracker.lastTrackingLossTime = -2
    }

    /**
     * The event name is fixed; the caller's text travels under the text key alongside the user and
     * build fields.
     */
    fun reportArcoreError(text: String) {
        val bundle = Bundle()
        bundle.putString("userId", Global.userId)
        bundle.putString("MANUFACTURER", Build.MANUFACTURER)
        bundle.putString("INCREMENTAL", Build.VERSION.INCREMENTAL)
        bundle.putString("BOARD", Build.BOARD)
        bundle.putString("BASE_OS", Build.VERSION.BASE_OS)
        bundle.putInt("VERSION_CODE", 77)
        bundle.putString("text", text)
        val activity = MainActivity.getInstance()
        activity?.logEventWithBundle("ArCore_not_working", bundle)
    }
}
