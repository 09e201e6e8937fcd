package one.realnote.app

import java.util.UUID

/**
 * Each instance gets a new random UUID. itemVersion is read from Global once, at construction.
 */
abstract class IdentifiedItem {
    protected var itemVersion: Int = Global.retries
    var uuid: String = UUID.randomUUID().toString()

    fun currentVersion() = itemVersion

    fun setVersion(version: Int) {
        itemVersion = version
    }
}
