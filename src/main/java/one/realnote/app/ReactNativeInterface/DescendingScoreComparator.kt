/*
 * Orders detections by similarity, highest first, by swapping the operands to Float.compare.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.Detection

internal object DescendingScoreComparator : Comparator<Detection> {
    override fun compare(o1: Detection, o2: Detection): Int {
        return java.lang.Float.compare(o2.similarity, o1.similarity)
    }
}
