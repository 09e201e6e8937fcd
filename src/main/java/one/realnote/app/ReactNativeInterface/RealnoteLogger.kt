/*
 * Exposes a native module named RealnoteLogger to React Native JavaScript. It forwards each call
 * to AppLogger with the tag prefixed by "RN-" and a null message replaced by "-null-". Only v
 * takes a promise, and it resolves it with true after logging.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import one.realnote.app.AppLogger

class RealnoteLogger(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "RealnoteLogger"
    }

    @ReactMethod
    fun v(tag: String, message: String?, promise: Promise) {
        AppLogger.instance.logVerbose("RN-" + tag, message?: "-null-")
        promise.resolve(true)
    }
    @ReactMethod
    fun d(tag: String, message: String?) {

        AppLogger.instance.logInfo("RN-" + tag, message?: "-null-")

    }
    @ReactMethod
    fun i(tag: String, message: String?) {

        AppLogger.instance.logDebug("RN-" + tag, message?: "-null-")

    }
    @ReactMethod
    fun e(tag: String, message: String?) {

        AppLogger.instance.logWarning("RN-" + tag, message?: "-null-")

    }
}
