/*
 * Ensures a model is downloaded, then resolves the promise with its model file from
 * RealnoteManager.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import java.util.function.Consumer
import one.realnote.app.AppLogger
import one.realnote.app.ModelManager

fun getModelFileCoroutine(manager: RealnoteManager, modelName: String, modelGuid: String, promise: Promise) {
    AppLogger.logInfo(manager.TAG, "download Model with name: $modelName and guid: $modelGuid")
    // The downloaded flag is ignored, so the promise resolves once the future completes.
    ModelManager.ensureDownloaded(modelGuid)
        .thenAccept(Consumer { downloaded: Boolean? -> promise.resolve(manager.getModelFileInternal(modelGuid)) })
}
