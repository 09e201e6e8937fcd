/*
 * Serializable enum of two location modes; toString returns each mode's label string.
 */
package one.realnote.app

import java.io.Serializable

enum class LocationMode(private val mode: String) : Serializable {
    GPS("GPS"),
    MATCHING("MATCHING");

    override fun toString(): String {
        return mode
    }
}
