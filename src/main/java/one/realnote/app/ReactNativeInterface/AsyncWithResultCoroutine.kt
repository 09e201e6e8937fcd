package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.coroutineScope
import one.realnote.app.Util

// Runs block at the given thread priority and settles the promise with its result.
suspend fun asyncWithResult(priority: Int, block: suspend () -> Any?, promise: Promise) {
    coroutineScope {
        // Sets the priority on the thread running this block; it is not restored afterwards.
        Thread.currentThread().priority = priority
        try {
            val result = block()
            // A Unit result is only logged; the promise gets neither resolve nor reject.
            if (result is Unit) {
                Util.logException(Exception("asyncWithResult without value"))
            } else {
                promise.resolve(result)
            }
        } catch (e: Exception) {
            Util.logException(e)
            promise.reject(e)
        }
    }
}
