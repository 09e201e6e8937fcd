package one.realnote.app.ReactNativeInterface

import com.beust.klaxon.JsonObject

internal object DistanceComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        // "distance" is a String in getNearContents and an Int in getNotesForCarousel; a missing
        // one counts as 0. Sorts nearest first.
        return distanceOf(a).compareTo(distanceOf(b))
    }

    private fun distanceOf(entry: JsonObject): Double = entry["distance"]?.toString()?.toDouble() ?: 0.0
}
