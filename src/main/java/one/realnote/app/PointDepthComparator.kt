package one.realnote.app

import java.util.Comparator

// Orders features by ascending index
object PointDepthComparator : Comparator<Feature>{

    /**
     * Ascending index. For features from getPointsInRect this puts the smallest screen distance
     * first.
     */
    override fun compare(first: Feature, second: Feature): Int {
        return first.index.compareTo(second.index);
    }

}
