/*
 * Logs a failed short-link request and resolves the promise with "error" instead of rejecting it.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnFailureListener
import one.realnote.app.Util

class ShareLinkFailureListener(
    private val promise: Promise
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        Util.logException(e)
        promise.resolve("error")
    }
}
