package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.ModelManager
import one.realnote.app.Util

fun checkModelDownload(modelName: String, promise: Promise): Any {
    // The catch only sees exceptions thrown while starting ensureDownloaded; a failure inside the
    // returned future rejects the promise there.
    return try {
        ModelManager.ensureDownloaded(modelName).thenAccept { result ->
            promise.resolve(result)
        }.exceptionally { e ->
            promise.reject(e)
            null
        }
    } catch (e: Exception) {
        Util.logException(e)
        promise.reject(e)
    }
}
