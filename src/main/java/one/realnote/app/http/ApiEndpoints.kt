/*
 * Holds a fixed list of server base URLs, one of which serves as the default. The URL in effect is
 * read from ServerConfig on every access rather than cached here.
 */
package one.realnote.app.http

import one.realnote.app.network.ServerConfig

class ApiEndpoints {
    companion object {

        private val baseUrls = arrayOf("http://localhost:9000/api/", "http://192.168.1.133:9000/api/", "http://192.168.3.13:9000/api/", "https://backend.example/api/", "http://192.168.1.184:9000/api/", "http://192.168.3.56:9000/api/", "http://192.168.0.66:9000/api/", "http://192.168.3.49:9000/api/", "http://192.168.3.37:9000/api/", "http://192.168.0.104:9000/api/", "http://192.168.0.102:9000/api/", "http://192.168.178.47:9000/api/", "http://192.168.0.100:9000/api/", "http://192.168.178.64:9000/api/", "http://192.168.2.230:9000/api/", "http://192.168.0.57:9000/api/", "http://192.168.3.26:9000/api/", "http://192.168.3.25:9000/api", "http://192.168.3.32:9000/api")

        fun getDefaultUrl(): String {
            // Picks the default by position, so inserting or removing an entry before index 3
            // changes the default without any other edit.
            return baseUrls[3]
        }

        /**
         * The base URL in use: ServerConfig's setting, which defaults to getDefaultUrl().
         */
        val azureUrl: String
            get() = ServerConfig.instance.getBaseUrl()
    }
}
