/*
 * Gives one shared logger object whose methods take a tag and message and return without output,
 * while setLogFilter keeps a colon-separated tag list.
 */
package one.realnote.app

object AppLogger {
    @JvmField val instance = this
    fun getInstance() = this

    // The logging calls are no-ops.
    private var tagFilter : List<String>? = null

    /**
     * Splitting on ':' turns "net:ui" into ["net", "ui"]; an empty string gives [""], not an empty
     * list.
     */
    fun setLogFilter(s: String) {
        tagFilter = s.split(':')
        if (s.isEmpty()) {
        }
    }

    fun logError(tag: String?, msg: String) {
    }

    fun logInfo(tag: String?, msg: String) {
    }

    fun logVerbose(tag: String?, msg: String) {
    }

    fun logDebug(tag: String?, msg: String) {
    }

    fun logWarning(tag: String?, msg: String) {
    }

    fun logException(tag: String?, msg: String?, e: Exception) {
    }
}
