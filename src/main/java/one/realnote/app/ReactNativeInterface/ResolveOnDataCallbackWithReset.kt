/*
 * Clears the global busy flag and resolves the promise with the received string. Both branches do
 * the same thing, so an empty result also resolves with an empty string.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.Global
import one.realnote.app.ResultHandler

class ResolveOnDataCallbackWithReset(private val promise: Promise) : ResultHandler<String> {
    override fun onResult(data: String) {
        if (data.length > 0) {
            Global.setBusy(false);
            promise.resolve(data);
        } else {
            Global.setBusy(false);
            promise.resolve("");
        }
    }
}
