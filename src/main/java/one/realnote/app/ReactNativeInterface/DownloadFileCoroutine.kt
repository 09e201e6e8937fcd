/*
 * Downloads a file through HttpManager, then resolves the promise with the result or rejects it
 * with the thrown exception.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import one.realnote.app.http.HttpManager

suspend fun downloadFile(endpoint: String, fileName: String, params: ReadableMap, promise: Promise) {
    try {
        // toHashMap turns the bridge map into a plain map for the HTTP layer.
        val file = HttpManager.getInstance().downloadFile(endpoint, fileName, 0L, params.toHashMap())
        promise.resolve(file)
    } catch (e: Exception) {
        promise.reject(e)
    }
}
