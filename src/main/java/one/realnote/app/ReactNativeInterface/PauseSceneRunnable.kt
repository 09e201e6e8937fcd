/*
 * When run, pauses the scene view fragment, or does nothing if no instance exists.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.RealnoteSceneViewFragment

object PauseSceneRunnable:Runnable {
    override fun run() {
        RealnoteSceneViewFragment.instance?.onPause()
    }
}
