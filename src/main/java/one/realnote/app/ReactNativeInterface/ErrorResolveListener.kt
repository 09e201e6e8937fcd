/*
 * Logs a failed Task and resolves the promise with the string "error", so JavaScript callers must
 * check the value instead of catching.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnFailureListener
import one.realnote.app.Util

class ErrorResolveListener(private val promise: Promise) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Util.logException(e)
        promise.resolve("error")
    }
}
