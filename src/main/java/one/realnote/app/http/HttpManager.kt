/*
 * Sends each server call as a multipart form POST through one shared OkHttp client, whose cookie
 * jar keeps session cookies between calls, and wraps the outcome in a ServerResponse that flags a
 * timeout, a server error or a client error. fetchFormInner builds and runs the request and
 * reports the connection state to Global. fetchForm wraps it, and on a 403 starts one background
 * re-login; while that runs, it refuses every call whose endpoint does not contain "login" or
 * "Register". The download, string, JSON and async helpers all go through fetchForm and turn its
 * response into a DownloadResult, a body string, a parsed object or the raw ServerResponse. One
 * instance is shared through the companion object, so the cookie store and the pending-login flag
 * are process-wide.
 */
package one.realnote.app.http

import com.beust.klaxon.JsonObject
import com.facebook.react.bridge.WritableNativeMap

import java.io.File
import java.io.FileNotFoundException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import one.realnote.app.AppLogger
import one.realnote.app.Global
import one.realnote.app.JsonParser
import one.realnote.app.KotlinUtils
import one.realnote.app.Util
import one.realnote.app.network.ServerConfig

import org.joda.time.DateTime

class HttpManager {

    /**
     * Outcome of one call: response is set whenever the server answered, even with an error code,
     * and exception keeps the caught cause. fetchFormInner sets serverError for a non-2xx answer
     * and serverTimeout for a caught exception. clientError is set for a missing upload file and
     * for calls that fetchForm refused or failed on.
     */
    data class ServerResponse(
        val response: Response? = null,
        val serverTimeout: Boolean,
        private val serverError: Boolean,
        val clientError: Boolean,
        private val exception: Exception? = null
    ) {

        /**
         * Matches only the exception fetchFormInner creates for a missing FileReference path, and
         * it matches by exact message text, so changing either string breaks this check.
         */
        val isFileNotFound: Boolean
            get() = exception != null && exception is FileNotFoundException && exception.message == "File was not found for upload"

        /**
         * A 403 or 500 answer carries a response but has serverError set, so it is not a success.
         */
        val isSuccess: Boolean
            get() = !serverTimeout && !serverError && !clientError && exception == null

        /**
         * Settled without a failure, also where the caller built the result itself (a 404 on a
         * deletion, a deleted content handled by deleteContent).
         */
        val isResolved: Boolean
            get() = isSuccess

        /**
         * Checks the exception alone, so a server error answer, or a call fetchForm refused,
         * reports no error here.
         */
        fun hasError(): Boolean = exception != null
    }

    /**
     * downloadFile returns Failed for a missing response or a caught exception, NotFound for a
     * 404, Downloaded for a 200 and NoSuccessOnServer for any other code. LocalUpToDate comes from
     * a 204 or from a local check that skipped the call.
     */
    enum class DownloadResult {
        Failed,
        NotFound,
        NoSuccessOnServer,
        Downloaded,
        LocalUpToDate
    }

    /**
     * A params value of this type is uploaded from the local path in filename with the given media
     * type, under the file name after the last slash.
     */
    data class FileReference(val filename: String = "", val mediaType: String = "")

    /**
     * Set when a 403 starts the background re-login and cleared when that task ends; while it is
     * set, fetchForm refuses calls to other endpoints.
     */
    private var loginRetryPending: Boolean = false
    /**
     * Shared with the client through JavaNetCookieJar, so cookies set by any response are sent on
     * later calls and can be read by connectSid.
     */
    private val cookieManager: CookieManager
    private val client: OkHttpClient

    /**
     * Scans the stored cookies for connect.sid and returns its value, or an empty string if no
     * such cookie has been received.
     */
    val connectSid: String
        get() {
            val cookieStore = cookieManager.cookieStore
            for (cookie in cookieStore.cookies) {
                if (cookie.name == "connect.sid") {
                    return cookie.value
                }
            }
            return ""
        }

    init {
        cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        val b = OkHttpClient.Builder()
        b.cookieJar(JavaNetCookieJar(cookieManager))

        // Lets OkHttp retry a request on some connection failures before execute throws.
        b.retryOnConnectionFailure(true)

        client = b.build()
    }

    /**
     * Success and error answers come back unchanged from fetchFormInner; any exception caught here
     * becomes a clientError result that keeps the exception.
     */
    suspend fun fetchForm(endpoint: String, params: MutableMap<String, Any?>): ServerResponse {
        var e: Exception? = null

        try {
            // while a reconnect is pending only login and registration calls go through
            if (loginRetryPending && endpoint.indexOf("login") < 0 && endpoint.indexOf("Register") < 0) {
                // A refused call has no response and no exception, so hasError is false and
                // download callers see Failed.
                return ServerResponse(null, false, false, true)
            }

            var cr = fetchFormInner(endpoint, params)

            AppLogger.instance.logInfo("HttpManager", "fetchFormInner done")

            if (cr.response != null) {
                if (cr.response?.isSuccessful == false) {
                    // The retry starts only on a 403 while Global reports a connection; a 403 from
                    // an endpoint containing "login" is only logged and starts nothing.
                    if (Global.checkConnectionState() && cr.response != null) {
                        if (cr.response?.code() == 403) {
                            val lCS = endpoint.toLowerCase()

                            if (lCS.indexOf("login") >= 0) {
                                Util.instance.logMessage("login call return 403")
                            } else if (!loginRetryPending) {
                                this.loginRetryPending = true

                                // The flag is cleared after both login steps whether they succeed
                                // or throw, so other calls go through again even when reconnecting
                                // fails.
                                KotlinUtils.asyncWithoutResult(3) {
                                    try {
                                        LoginManager.getInstance().doAutoReconnect()
                                        LoginManager.getInstance().retryAutoSignUpOrUnregisteredLogin()
                                    } catch (lrEx: Exception) {
                                        Util.instance.logException(lrEx)
                                    }

                                    setLoginRetryPending(false)
                                }
                            }
                        }
                    }
                }
            }

            // The 403 response itself is still returned to the caller; the call is not repeated
            // after the reconnect.
            return cr

        } catch (ex: Exception) {
            Util.instance.logException(ex)

            e = ex
        }

        return ServerResponse(null, false, false, true, e)
    }


    fun setLoginRetryPending(pending: Boolean) {
        loginRetryPending = pending
    }

    // returns Failed on error
    suspend fun downloadAssets(guid: String, filePath: String, useTimestamp: Boolean = false): DownloadResult {
        // The guid is sent as a form field. With useTimestamp and an existing file, the file's
        // modification time is added as a Joda DateTime string, and a 204 answer then maps to
        // LocalUpToDate.
        val params = WritableNativeMap()

        params.putString("guid", guid)

        if (useTimestamp) {
            val f = File(filePath)
            if (f.exists()) {
                params.putString("timestamp", DateTime(f.lastModified()).toString())
            }
        }

        // Passing 0L leaves the downloaded file with its write time as modification time.
        return downloadFile("public/downloadAssets", filePath, 0L, params.toHashMap())
    }

    /**
     * Maps a null response (a refused or failed call) to Failed, 404 to NotFound, 204 to
     * LocalUpToDate and 200 to a written file. Any other code is logged and gives
     * NoSuccessOnServer.
     */
    suspend fun downloadFile(
        endpoint: String,
        filePath: String,
        serverTimestamp: Long,
        params: MutableMap<String, Any?>
    ):
            DownloadResult {
        var fileContent: ByteArray?

        AppLogger.instance.logInfo("HttpManager","DownloadFile started");

        val sr: ServerResponse = try {
            fetchForm(endpoint, params)
        } catch (e: Exception) {
            Util.instance.logException(e)
            return DownloadResult.Failed
        }

        var lResp = sr.response

        try {
            if (lResp == null) {
                Util.instance.logMessage("http post failed")
                return DownloadResult.Failed
            }

            if ((lResp.code() == 404)) {
                Util.instance.logMessage("http resource not found: '$filePath'")
                return DownloadResult.NotFound
            }

            if (lResp.code() == 200) {
                // bytes() reads and closes the body, so the later log line only prints the body
                // object.
                fileContent = lResp.body()!!.bytes()

                AppLogger.instance.logInfo("HttpManager","response body: " + lResp.body())

                val file = File(filePath)

                // createNewFile returns false for an existing file and writeBytes then replaces
                // its contents. A missing parent directory throws, which gives Failed.
                file.createNewFile()

                file.writeBytes(fileContent)

                // Stamping the server time is what downloadFileIfNewer compares later. For
                // example, serverTimestamp 6000 sets lastModified to 6000, though the file system
                // may round it.
                if (serverTimestamp > 0) {
                    file.setLastModified(serverTimestamp)
                }

                return DownloadResult.Downloaded
            } else  if (lResp.code() == 204) {
                //the file is current
                return DownloadResult.LocalUpToDate
            } else{
                Util.instance.logMessage(sr.toString())

                return DownloadResult.NoSuccessOnServer}
        } catch (e: Exception) {
            Util.instance.logException(e)

            return DownloadResult.Failed
        }
    }

    // returns Failed on error; without a server time the file keeps its write time
    suspend fun downloadFile(endpoint: String, filePath: String, params: MutableMap<String, Any?>): DownloadResult {
        return downloadFile(endpoint, filePath, 0L, params)
    }

    // returns Failed on error
    suspend fun downloadFileIfMissing(
        endpoint: String,
        filePath: String,
        params: MutableMap<String, Any?>
    ):
            DownloadResult {
        // Only existence is checked, so a stale or partial file still counts as up to date.
        if (File(filePath).exists()) {
            return DownloadResult.LocalUpToDate
        }

        return downloadFile(endpoint, filePath, 0L, params)
    }

    // returns Failed on error
    suspend fun downloadFileIfNewer(
        endpoint: String,
        filePath: String,
        serverTimestamp: Long,
        params: MutableMap<String, Any?>
    ): DownloadResult {
        // Example: a local lastModified of 5000 against a server time of 4000 returns
        // LocalUpToDate without a call, while 6000 downloads the file and stamps it 6000. A server
        // time of zero or less always downloads.
        if (serverTimestamp > 0) {
            val file = File(filePath)

            if (file.exists()) {
                AppLogger.instance.logInfo("HttpManager","Local file time: ${file.lastModified()} server time: ${serverTimestamp}")
                if (file.lastModified() >= serverTimestamp) {
                    return DownloadResult.LocalUpToDate
                }
            }
        }

        return downloadFile(endpoint, filePath, serverTimestamp, params)
    }


    // returns null on error
    suspend fun fetchString(endpoint: String, params: MutableMap<String, Any?>): String? {
        val sr: ServerResponse = try {

            AppLogger.instance.logVerbose("HttpManager", "params = $params")

            fetchForm(endpoint, params)
        } catch (e: Exception) {
            Util.instance.logException(e)
            return null
        }

        var lResp = sr.response

        try {
            AppLogger.instance.logInfo("HttpManager", "fetchForm done")

            if (lResp != null) {
                val body = lResp.body()
                if (body != null) {
                    val str = body.string()

                    // For a 500 answer the request params are logged with the body to help find
                    // the failing input.
                    if (lResp.code() == 500) {

                        var paramsText = ""

                        for (k in params.entries) {
                            paramsText += k.key + "=" + k + ".value}\n"
                        }

                        AppLogger.instance.logInfo(
                            "HttpManager",
                            "ServerError in fetchString ($endpoint):\n Result $str Params: $paramsText"
                        )
                    } else {
                        AppLogger.instance.logInfo(
                            "HttpManager",
                            "fetchString ($endpoint): " + lResp.code() + "  " + str
                        )
                    }

                    return str
                } else {
                    AppLogger.instance.logWarning("HttpManager", "fetchString ($endpoint): body == null")
                }
            } else {
                AppLogger.instance.logWarning("HttpManager", "fetchString ($endpoint): response == null")
            }
        } catch (e: Exception) {
            Util.instance.logException(e)

            return null
        }

        return null
    }

    // returns null on error or when the body is not a JSON object
    suspend fun fetchJson(endpoint: String, params: MutableMap<String, Any?>): JsonObject? {
        // Any non-null text, including an error page, goes to the parser; a parse failure is
        // logged and gives null.
        val str = fetchString(endpoint, params) ?: return null
        return try {
            JsonParser.parse(str)
        } catch (e: Exception) {
            Util.instance.logException(e)
            null
        }
    }

    /**
     * Runs fetchString on a GlobalScope worker thread that is not tied to any lifecycle. It lowers
     * that pool thread's priority, which stays lowered for whatever runs on the thread afterwards.
     */
    fun fetchStringAsync(endpoint: String, params: MutableMap<String, Any?>): CompletableFuture<String?> {

        var result = GlobalScope.future {
            val ct = Thread.currentThread()
            ct.priority = Thread.MIN_PRIORITY

            fetchString(endpoint, params)
        }

        return result
    }


    /**
     * Returns the whole ServerResponse so the caller can check the code and flags. The body is not
     * read here, so reading and closing it is left to the caller.
     */
    suspend fun fetchStringWithCompleteResultObject(endpoint: String, params: MutableMap<String, Any?>): ServerResponse {
        val sr: ServerResponse = try {

            AppLogger.instance.logVerbose("HttpManager", "params = $params")

            fetchForm(endpoint, params)
        } catch (e: Exception) {
            Util.instance.logException(e)
            return ServerResponse(null, false, false, true, e)
        }

        var lResp = sr.response

        try {
            AppLogger.instance.logInfo("HttpManager", "fetchForm done")

            if (lResp != null) {
                val body = lResp.body()

                if (body != null) {

                    if (lResp.code() == 500) {
                        var paramsText = ""
                        for (k in params.entries) {
                            paramsText += k.key + "=" + k + ".value}\n"
                        }
                        AppLogger.instance.logInfo(
                            "HttpManager",
                            "ServerError in fetchString ($endpoint):\n Params: $paramsText"
                        )
                    } else {
                        AppLogger.instance.logInfo(
                            "HttpManager",
                            "fetchString ($endpoint): " + lResp.code()
                        )
                    }

                    // Whether or not the body is null, the same ServerResponse is returned; only
                    // an exception changes it into a clientError result.
                    return sr
                } else {
                    AppLogger.instance.logWarning("HttpManager", "fetchString ($endpoint): body == null")
                }
            } else {
                AppLogger.instance.logWarning("HttpManager", "fetchString ($endpoint): response == null")
            }
        } catch (e: Exception) {
            Util.instance.logException(e)

            return ServerResponse(null, false, false, true, e)
        }

        return sr
    }

    /**
     * Blocks the calling thread during execute, so it runs inside the suspend callers on whatever
     * thread they use. Only String and FileReference values become form parts; null and other
     * types are skipped.
     */
    private fun fetchFormInner(endpoint: String, params: MutableMap<String, Any?>): ServerResponse {
        val url = ServerConfig.instance.getBaseUrl() + endpoint
        AppLogger.instance.logInfo("HttpManager", "fetchFormInner $url")


        try {
            val b = MultipartBody.Builder().setType(MultipartBody.FORM)

            // Writes into the caller's map, replacing any existing Version entry with
            // Global.retries as a string, so the entry stays in the map after the call.
            params["Version"] = Global.retries.toString()

            /*it has the RequestBody overload by default, so you don't need to specify it around the String*/
            for (e in params.entries) {
                val name = e.key
                val value = e.value

                if (value is String) {
                    b.addFormDataPart(name, value)
                } else if (value is FileReference) {
                    val f = File(value.filename)
                    // A missing file stops the call before any network access, with the exception
                    // that isFileNotFound recognizes.
                    if (!f.exists()) {

                        Util.instance.logMessage("File to upload (" + endpoint + ") doesn't exist: " + value.filename)

                        return ServerResponse(null, false, false, true, java.io.FileNotFoundException("File was not found for upload"))
                    }

                    val mediaType: String = value.mediaType

                    // MediaType.parse returns null for a string it cannot parse, and the part is
                    // then sent without a content type.
                    b.addFormDataPart(name, value.filename.substringAfterLast("/"), RequestBody.create(MediaType.parse(mediaType), f))
                }
            }

            val rBody = b.build()

            AppLogger.instance.logInfo("HttpManager", "fetchString: $url")

            val ct = Thread.currentThread()
            AppLogger.instance.logVerbose("HttpManager", "ThreadPriority: " + ct.priority)

            val startTime = System.currentTimeMillis()

            val request = Request.Builder()
                .url(url)
                .post(rBody)
                .build()

            AppLogger.instance.logInfo("HttpManager", "Inner request: $request")

            // execute returns once the headers arrive; the body stays open for the callers to
            // read.
            val response = client.newCall(request).execute()

            AppLogger.instance.logInfo("HttpManager", "Inner response: $response")

            AppLogger.instance.logInfo("HttpManager", "Response Headers: " + response.headers().toString())

            // Non-2xx answers return with serverError set and do not call Global.onConnected.
            if (!response.isSuccessful) {
                // code might be = 403
                AppLogger.instance.logWarning("HttpManager", "Http failed " + url + ":  " + response.code() + " " + response.message() + " ")

                return ServerResponse(response, false, true, false)
            }

            // Only a successful answer marks the app as connected.
            Global.onConnected()

            val time = System.currentTimeMillis() - startTime

            val threadPrio = Thread.currentThread().priority

            AppLogger.instance.logVerbose("HttpManager","call: " + endpoint + " with params = " + params + ": " + time + " ms prio: " + threadPrio);

            return ServerResponse(response, false, false, false)

        } catch (uhEx: SocketTimeoutException) { //timeout
            AppLogger.instance.logWarning("HttpManager", "Server timeout for call: $url")

            Global.onDisconnected()

            return ServerResponse(null, true, false, false, uhEx)
        } catch (scEx: java.net.ConnectException) {
            AppLogger.instance.logWarning("HttpManager", "Server connection exception for call: $url")

            Global.onDisconnected()

            return ServerResponse(null, true, false, false, scEx)
        } catch (ex: Exception) {
            AppLogger.instance.logWarning("HttpManager", "Other exception cached")
            Util.instance.logException(ex)

            return ServerResponse(null, true, false, false, ex)
        }
    }

    companion object {
        /**
         * Created once with the companion, so every caller shares one client, one cookie store and
         * one pending-login flag.
         */
        private val instance = HttpManager()

        fun getInstance(): HttpManager {
            return instance
        }
    }
}
