/*
 * Watches whether the AR scene view keeps producing frames while the app is in the foreground.
 * onResume starts a Timer whose HealthCheckTask calls tick, which runs checkSceneform on the
 * timer's thread, and onPause cancels it. Each check is skipped unless Global.allowedFlag is true
 * and a RealnoteSceneViewFragment instance exists; sceneformFailed records whether an outage has
 * already been reported.
 */
package one.realnote.app

import java.util.Timer
import java.util.TimerTask
import one.realnote.app.ReactNativeInterface.RealnoteManager

object HealthMonitor {
    private var timer: Timer? = null
    private var sceneformFailed: Boolean = false
    internal class HealthCheckTask : TimerTask() {
        override fun run() {
            tick()
        }
    }



    private fun checkSceneform() {
        if (!Global.allowedFlag) {
            return
        }
        if (
            RealnoteSceneViewFragment.instance != null) {
            // While frames stay missing, the error is reported once; when frames come again, the
            // toast is hidden and sceneformFailed cleared.
            if (!RealnoteSceneViewFragment.instance!!.hasFrameTimestamp()) {
                if (!sceneformFailed) {
                    sceneformFailed = true
                    AppLogger.instance.logWarning("HealthMonitor","Sceneform is not running")

                    ArCoreTracker.instance.reportArcoreError("Sceneform_not_working")
                }
            } else if (sceneformFailed) {
                RealnoteManager.getInstance()?.sendHideToastEvent("SceneformError")

                sceneformFailed = false
            }
        }
    }

    fun onPause() {
        try {
            AppLogger.instance.logVerbose("HealthMonitor", "onPause")

            if (timer != null) {
                timer!!.cancel()
            }

            timer = null
        }   catch (ex : Exception) {
            Util.instance.logException(ex)
        }
    }

    fun onResume() {
        try {
            AppLogger.instance.logVerbose("HealthMonitor", "onResume")
            // Cleared so that missing frames after resuming are reported afresh.
            sceneformFailed = false
            // Stop the old timer
            if (timer != null) {
                timer!!.cancel()
            }

            // Start a new timer
            timer = Timer()
            // The first check runs 2000 ms after resume, then every 5000 ms: at 2 s, 7 s, 12 s and
            // so on.
            timer!!.schedule(HealthCheckTask(), 2000, 5000)
        }   catch (ex : Exception) {
            Util.instance.logException(ex)
        }
    }

    fun tick() {
        checkSceneform()
    }
}
