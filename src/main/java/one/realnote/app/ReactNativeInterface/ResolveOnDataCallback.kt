/*
 * Handles a string result by clearing the global busy flag and resolving the promise with the
 * data. An empty result resolves with an empty string.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.Global
import one.realnote.app.ResultHandler

class ResolveOnDataCallback(private val promise: Promise) : ResultHandler<String> {
    override fun onResult(data: String) {
        Global.setBusy(false);
        if (data.length > 0) {
            promise.resolve(data);
        } else {
            promise.resolve("");
        }
    }
}
