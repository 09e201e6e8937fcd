package one.realnote.app.ReactNativeInterface

import com.beust.klaxon.JsonObject

internal object DistanceComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        // A missing "distance" counts as "0". Non-numeric strings make parseFloat throw.
        return java.lang.Float.parseFloat(a.getOrDefault("distance", "0") as String).compareTo(
            java.lang.Float.parseFloat(
                b.getOrDefault("distance", "0") as String
            )
        )
    }
}
