/*
 * Wraps a request to take a new image for the given scene in a suspend function. It hands the
 * reset flag and the promise on to CommandExecutor and does not resolve the promise here.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.CommandExecutor
import one.realnote.app.Scene

class TakeNewNoteImageCoroutine(private val scene: Scene, private val reset: Boolean, private val promise: Promise) {
    suspend fun invokeSuspend() {
        CommandExecutor.getInstance().takeNewNoteImage(scene,reset,promise);
    }
}
