/*
 * Pauses the scene view, blocks touch input on the UI, and then resolves the promise with true, so
 * the JavaScript caller knows the pause has finished.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.MainActivity
import one.realnote.app.RealnoteSceneViewFragment

class PauseSceneAction(private val promise: Promise):()->Unit {

    override fun invoke() {
        RealnoteSceneViewFragment.instance?.onPause()

        MainActivity.getInstance()?.setTouchBlockedOnUi(true)

        promise.resolve(true)

    }
}
