package one.realnote.app.network

import one.realnote.app.http.ApiEndpoints

/**
 * Where the app finds its backend. Each address comes from a setting (a Java system property), so a run or a
 * test can point the app at another server; without the setting it is the address the code gives.
 */
class ServerConfig {

    /** The REST base URL, ending in "/api/": setting realnote.baseUrl, else entry 3 of ApiEndpoints' list. */
    fun getBaseUrl(): String {
        return System.getProperty("realnote.baseUrl") ?: ApiEndpoints.getDefaultUrl()
    }

    /** The socket.io server: setting realnote.socketUrl, else the given default. */
    fun getSocketUrl(defaultUrl: String): String {
        return System.getProperty("realnote.socketUrl") ?: defaultUrl
    }

    /** The host LogUdp sends to: setting realnote.logUdpHost, else this machine. */
    fun getLogUdpHost(): String {
        return System.getProperty("realnote.logUdpHost") ?: "127.0.0.1"
    }

    companion object {
        @JvmField
        val instance = ServerConfig()
    }
}
