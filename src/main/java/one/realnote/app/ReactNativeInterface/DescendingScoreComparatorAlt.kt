/*
 * Same as DescendingScoreComparator: sorts detections by similarity descending, swapping
 * Float.compare's arguments.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.Detection

internal object DescendingScoreComparatorAlt : Comparator<Detection> {
    override fun compare(o1: Detection, o2: Detection): Int {
        return java.lang.Float.compare(o2.similarity, o1.similarity)
    }
}
