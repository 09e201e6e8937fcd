/*
 * Turns a failed Task into a logged exception and a promise resolved with false rather than
 * rejected.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnFailureListener
import one.realnote.app.Util

class BooleanFailureListener(private val promise: Promise) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Util.logException(e)
        promise.resolve(false)
    }
}
