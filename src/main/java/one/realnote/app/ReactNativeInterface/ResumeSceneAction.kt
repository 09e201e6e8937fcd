/*
 * Resumes the scene view, turns touch input back on for the given activity, and resolves the
 * promise with true once both are done.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.MainActivity
import one.realnote.app.RealnoteSceneViewFragment

class ResumeSceneAction(private val activity: MainActivity, private val promise: Promise) : () -> Unit {
    override fun invoke() {
        RealnoteSceneViewFragment.instance?.onResume()

        activity.setTouchBlockedOnUi(false)

        promise.resolve(true)

    }
}
