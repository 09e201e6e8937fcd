package one.realnote.app.ReactNativeInterface

import com.beust.klaxon.JsonObject
import java.util.Comparator

object DistanceComparator : Comparator<JsonObject> {
    override fun compare(first: JsonObject, second: JsonObject): Int {
        // Both objects must hold an Int under "distance", or the cast throws. Sorts nearest first.
        val d1 = first.get("distance") as Int
        val d2 = second.get("distance") as Int
        return d1.compareTo(d2)
    }
}
