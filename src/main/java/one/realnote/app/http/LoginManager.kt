/*
 * Logs a user in against the server, or falls back to an offline login that keeps a known user id
 * with an empty session id when the network is down or a request times out. Successful and offline
 * outcomes are written into Global's shared session fields and logged-in flags. Each outcome is
 * also returned as a JSON string: either the raw server response or a locally built object with a
 * message field. login handles named accounts, and unregisteredLogin uses an id as the account
 * name. retryAutoSignUpOrUnregisteredLogin tries unregisteredLogin first and falls back to server
 * auto-registration, while doAutoReconnect replays login with the credentials already held in
 * Global.
 */
package one.realnote.app.http

import com.beust.klaxon.JsonObject
import one.realnote.app.AppLogger
import one.realnote.app.ContentTemplates
import one.realnote.app.Global
import one.realnote.app.JsonParser
import one.realnote.app.MainActivity
import one.realnote.app.RealnoteGlRenderer
import one.realnote.app.Util
import one.realnote.app.WelcomeScenes
import org.json.JSONObject

class LoginManager {

    companion object {
        @JvmField val instance = LoginManager()

        fun getInstance(): LoginManager {
            return instance
        }
    }

    /**
     * Builds a one-field JSON object by plain string interpolation with no escaping, so callers
     * pass only fixed words; e.g. "failed" gives {"message":"failed"}.
     */
    private fun buildMessageJson(message: String): String {
        return "{\"message\":\"$message\"}"
    }

    // Hides the session id of a server response before it is logged
    private fun maskSessionId(response: String): String {
        // Matches a "sessionId" key with any spacing around the colon and any string value without
        // inner quotes, so {"sessionId" : "abc"} becomes {"sessionId":"***"} while other fields
        // pass through unchanged.
        return response.replace(Regex("\"sessionId\"\\s*:\\s*\"[^\"]*\""), "\"sessionId\":\"***\"")
    }

    /**
     * Does nothing when no MainActivity exists. Otherwise it pairs the user id stored by the
     * native layer with the username and password kept in Global from an earlier successful login,
     * and discards the login result.
     */
    suspend  fun doAutoReconnect() {
        if (MainActivity.getInstance() != null) {
            val nativeInterface = MainActivity.getInstance().getNativeInterface()
            val userId = nativeInterface.getValue("@data:userId")
            AppLogger.getInstance().logInfo("LoginManager", "doAutoReconnect was called")
            val username = Global.username
            val password = Global.password
            // An empty user id still allows an online attempt, but it makes login report noNetwork
            // when offline.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                AppLogger.getInstance().logInfo("LoginManager", "There are credentials to log in")
                login(userId, username, password);
            } else {
                AppLogger.getInstance().logInfo("LoginManager", "No credentials to log user in")
            }
        }
    }

    /**
     * Returns a JSON string whose message is "failed", "noNetwork", "offlineLoggedIn" or whatever
     * the server sent. rememberMe gates the stored logged-in flags, the welcome-scene setting,
     * device token registration and template loading. With false, the session fields are still
     * updated and pending intents are still dispatched.
     */
    suspend fun login(userId:String, username: String, password: String, rememberMe: Boolean = true): String {
        // Stays the result if parsing throws, or if the server gives no body without a qualifying
        // timeout.
        var returnVal = buildMessageJson("failed")
        // Without a user id there is nothing to fall back to offline, so the call ends with
        // noNetwork.
        if (userId.isEmpty() && !Global.isNetworkConnected()) {
            returnVal = buildMessageJson("noNetwork")
            if (rememberMe) Global.isLoggedInStored = false
        } else if (userId.isNotEmpty() && !Global.isNetworkConnected()) {
            Global.userId = userId
            Global.username = username
            // Cleared because no server session was created.
            Global.sessionId = ""
            val json = JsonObject()
            json.put("message", "offlineLoggedIn")
            json.put("userId", userId)
            returnVal = json.toJsonString()
            if (rememberMe) {
                Global.isLoggedInStored = true
                Global.isLoggedIn = true
            }
        } else {
            val parameters = HashMap<String, Any?>()
            parameters["password"] = password
            // Only the username is trimmed; the password is sent exactly as typed.
            parameters["username"] = username.trim()
            parameters["appVersion"] = 77.toString()

            // The complete result object is used, not just the body, so an empty answer can later
            // be told apart as a server timeout or a client error.
            val result = HttpManager.getInstance().fetchStringWithCompleteResultObject("account/loginLocal", parameters)
            // Null when there was no response or no body, which sends control to the timeout check
            // below.
            val response = result.response?.body()?.string()

            AppLogger.getInstance().logInfo("LoginManager", "fetchString done")

            try {
                if (response != null) {
                    val loadedData = JsonParser.parse(response)
                    // A missing message counts as "Error" and so as a rejection. A non-string
                    // value makes the cast throw, and the catch then leaves the "failed" result in
                    // place.
                    val message = loadedData.getOrDefault("message", "Error") as String

                    if (message == "success") {

                        val loggedInUserId = loadedData.getOrDefault("userId", "") as String
                        val sessionId = loadedData.getOrDefault("sessionId", "") as String
                        val userState = loadedData.getOrDefault("userstate", "User") as String

                        if (rememberMe) {
                            // The server can turn welcome scenes off; a sequence already running
                            // is then stopped and reset at once.
                            val showWelcomeScenes = loadedData.getOrDefault("showWelcomeScenes", true) as Boolean
                            WelcomeScenes.setShowWelcomeScenes(showWelcomeScenes)
                            if (!showWelcomeScenes && WelcomeScenes.isActive()) {
                                WelcomeScenes.stop()
                                WelcomeScenes.reset()
                            }
                            AppLogger.getInstance().logVerbose("LoginManager", "logged in, showWelcomeScenes = ${WelcomeScenes.isShowWelcomeScenes()}")
                        }

                        RealnoteGlRenderer.setFrameReady(false);

                        Global.userId = loggedInUserId
                        Global.username = username
                        // Kept so that doAutoReconnect can replay this login later.
                        Global.password = password
                        Global.sessionId = sessionId
                        Global.userRole = userState
                        AppLogger.getInstance().logInfo("LoginManager", "logIn success")

                        if (rememberMe) {
                            Global.isLoggedInStored = true
                            Global.isLoggedIn = true
                            MainActivity.getInstance()?.registerDeviceToken()
                            ContentTemplates.getInstance().loadFromSdCardAsync()
                        }
                        // Pending intents are dispatched on any successful login, remembered or
                        // not, and only after Global holds the new user.
                        MainActivity.getInstance()?.dispatchPendingIntent()
                    } else {
                        AppLogger.getInstance().logInfo("LoginManager", "logIn failed")
                        if (rememberMe) {
                            // On a rejected login, welcome scenes are turned back on and the
                            // stored flag is cleared, while Global's other fields keep their
                            // earlier values.
                            WelcomeScenes.setShowWelcomeScenes(true)
                            Global.isLoggedInStored = false
                        }
                    }
                    // The raw server text is returned on both success and rejection, session id
                    // included; only the log line below masks it.
                    returnVal = response
                } else {
                    AppLogger.getInstance().logInfo("LoginManager", "ServerRepnse carried not string answer -> check for simple timeout")
                    // Offline fallback needs all three conditions: a known user id, a server
                    // timeout and no client-side error. Any other empty answer keeps the "failed"
                    // result.
                    if (userId.isNotEmpty() && result.serverTimeout && !result.clientError) {
                        AppLogger.getInstance().logInfo("LoginManager", "Server timeouted but there was no client error -> offline login")
                        Global.userId = userId
                        Global.username = username
                        Global.sessionId = ""
                        val json = JsonObject()
                        json.put("message", "offlineLoggedIn")
                        json.put("userId", userId)
                        returnVal = json.toJsonString()
                        if (rememberMe) {
                            Global.isLoggedInStored = true
                            Global.isLoggedIn = true
                        }
                    }
                }
            } catch (e: Exception) {
                Util.getInstance().logException(e)
                AppLogger.getInstance().logWarning("LoginManager", "loginRes: $returnVal")
            }
        }
        AppLogger.getInstance().logInfo("LoginManager", "loginRes: ${maskSessionId(returnVal)}")
        return returnVal
    }

    suspend fun retryAutoSignUpOrUnregisteredLogin() {
        // Uses the stored userId preference, or the device id when that preference is unset or
        // empty.
        val deviceId = if (Global.getPreferenceString("one.realnote.app.userId").isNullOrEmpty()) Global.getDeviceId() else Global.getPreferenceString("one.realnote.app.userId")
        AppLogger.getInstance().logInfo("LoginManager", "retryAutoSignUpOrUnregisteredLogin was called")
        // Because && binds tighter than ||, this skips when the id is empty or when Global holds a
        // real username (non-empty, without "@realnoteuser" and not "offline"); e.g. a username of
        // "" or "offline" proceeds.
        if (deviceId == "" || Global.username.isNotEmpty() && !Global.username.contains("@realnoteuser")  && Global.username != "offline") {
            AppLogger.getInstance().logInfo("LoginManager", "No credentials to log user in")
        } else {
            val unregisteredLoginResult = unregisteredLogin(deviceId)

            // Only "success" counts. An "offlineLoggedIn" or "failed" result falls through to
            // auto-registration, with the same id sent as adId.
            if (JSONObject(unregisteredLoginResult).get("message") == "success") Global.isLoggedInStored = true else {
                val parameters = HashMap<String, Any?>()
                parameters["adId"] = deviceId
                val registrationResponse = HttpManager.getInstance().fetchString("account/autoRegisterLocal", parameters)
                if (registrationResponse != null) {
                    val loadedData = JsonParser.parse(registrationResponse)
                    val autoRegisterMessage = loadedData.get("message")
                    // A failed or empty registration answer leaves the stored flag as
                    // unregisteredLogin set it.
                    if (autoRegisterMessage == "success") Global.isLoggedInStored = true
                }
            }
        }
    }

    /**
     * Defaults rememberMe to false, the reverse of login. Unlike login, it always updates the
     * welcome-scene setting and the stored logged-in flag. Here rememberMe only decides whether
     * welcome scenes are re-enabled offline and whether an unanswered request falls back to an
     * offline login.
     */
    suspend fun unregisteredLogin(userId: String, rememberMe: Boolean = false): String {

        var loginRes = ""
        AppLogger.getInstance().logInfo("LoginManager", "unregisteredLogin $userId")
        loginRes = buildMessageJson("failed")
        // While offline the server is never asked, and the result depends only on whether an id is
        // present.
        if (!Global.isNetworkConnected()) {
            if (userId.isEmpty()) {
                AppLogger.getInstance().logInfo("LoginManager", "kein internet")
                loginRes = buildMessageJson("noNetwork")
                Global.isLoggedInStored = false
            } else {
                Global.userId = userId
                // This username is one that retryAutoSignUpOrUnregisteredLogin treats as not a
                // real account, so a later retry still runs.
                Global.username = "offline"
                Global.sessionId = ""
                val json = JsonObject()
                json.put("message", "offlineLoggedIn")
                json.put("userId", userId)
                json.put("username", Global.username)
                loginRes = json.toJsonString()
                Global.isLoggedInStored = true
                if (!rememberMe) WelcomeScenes.setShowWelcomeScenes(true)
            }
            AppLogger.getInstance().logInfo("LoginManager", "loginRes: $loginRes")
            return loginRes
        }
        AppLogger.getInstance().logInfo("LoginManager", "else");
        val parameters = HashMap<String, Any?>()
        // The id doubles as the username and is paired with a constant password, so the server
        // account is identified by the id alone.
        parameters["password"] = "password"
        parameters["username"] = userId
        parameters["appVersion"] = 77.toString()

        // Unlike login, only the body string is fetched, so a timeout cannot be told apart from
        // other failures here.
        val result = HttpManager.getInstance().fetchString("account/loginLocal", parameters)

        AppLogger.getInstance().logInfo("LoginManager", "fetchString done: ${result?.let { maskSessionId(it) }}")

        try {
            if (result != null) {
                val loadedData = JsonParser.parse(result)
                val message = loadedData.getOrDefault("message", "Error") as String

                if (message == "success") {

                    // The username comes from the server; Global.userId below gets the id passed
                    // in, not a server value.
                    val username = loadedData.getOrDefault("username", "") as String
                    val sessionId = loadedData.getOrDefault("sessionId", "") as String
                    val userState = loadedData.getOrDefault("userstate", "User") as String

                    val showWelcomeScenes = loadedData.getOrDefault("showWelcomeScenes", true) as Boolean
                    WelcomeScenes.setShowWelcomeScenes(showWelcomeScenes)
                    AppLogger.getInstance().logVerbose("LoginManager", "logged in, showWelcomeScenes = ${WelcomeScenes.isShowWelcomeScenes()}")

                    RealnoteGlRenderer.setFrameReady(false);

                    Global.username = username
                    Global.sessionId = sessionId
                    Global.userId = userId
                    Global.userRole = userState
                    AppLogger.getInstance().logInfo("LoginManager", "logIn success")

                    Global.isLoggedInStored = true
                    // dispatch pending intent here
                    MainActivity.getInstance()?.dispatchPendingIntent()
                    // Unlike login, these run regardless of rememberMe, and the pending intent is
                    // dispatched before the device token is registered.
                    MainActivity.getInstance()?.registerDeviceToken()
                    ContentTemplates.getInstance().loadFromSdCardAsync()

                } else {
                    AppLogger.getInstance().logInfo("LoginManager", "logIn failed 1")
                    WelcomeScenes.setShowWelcomeScenes(true)
                    Global.isLoggedInStored = false
                }
                loginRes = result
            } else if (!rememberMe) {
                Global.userId = userId
                Global.username = "offline"
                Global.sessionId = ""
                val json = JsonObject()
                json.put("message", "offlineLoggedIn")
                json.put("username", Global.username)
                json.put("userId", userId)
                loginRes = json.toJsonString()
                Global.isLoggedInStored = true
            }
        } catch (e: Exception) {
            Util.getInstance().logException(e)
            AppLogger.getInstance().logWarning("LoginManager", "loginRes: $loginRes")
        }
        AppLogger.getInstance().logInfo("LoginManager", "loginRes: ${maskSessionId(loginRes)}")
        return loginRes
    }
}
