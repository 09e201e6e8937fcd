/*
 * Sends a rewards notification request for an email and settles a promise with the response or
 * error.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import one.realnote.app.Global
import one.realnote.app.Util
import one.realnote.app.http.HttpManager

suspend fun redeemPointsCoroutine(recipientEmail: String, promise: Promise) {
    try {
        // The request parameters are the recipient email and the current Global.userId.
        val params = WritableNativeMap()
        params.putString("recipientEmail", recipientEmail)
        params.putString("userid", Global.userId)
        val httpManager = HttpManager.getInstance()
        val response = httpManager.fetchString("note/notifyAboutRewards", params.toHashMap())
        promise.resolve(response)
    } catch (e: Exception) {
        Util.logException(e)
        promise.reject(e)
    }
}
