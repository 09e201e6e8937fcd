package one.realnote.app

import java.util.UUID

/**
 * Each instance gets a new random UUID. mode is read from Global once, at construction.
 */
abstract class IdentifiedItem {
    protected var mode: Int = Global.retries
    var uuid: String = UUID.randomUUID().toString()

    fun currentVersion() = mode

    fun setVersion(version: Int) {
        mode = version
    }
}
