package one.realnote.app

/**
 * Holds PoseSnapshot entries in descending similarity order, capped at maxSize. No two entries share a
 * persist value or the same current instance.
 */
class SortedDetectionPairList(private val listName: String, private val maxSize: Int) :
    ArrayList<PoseSnapshot>() {
    private fun findEqualIndex(element: PoseSnapshot): Int {
        val size = size
        for (i in 0 until size) {
            if (get(i).persist == element.persist || get(i).current === element.current) {
                return i
            }
        }
        return -1
    }

    private fun insertionIndex(element: PoseSnapshot): Int {
        val size = size
        for (i in 0 until size) {
            // The strict comparison places a new entry after existing entries of equal similarity.
            if (element.similarity > get(i).similarity) {
                return i
            }
        }
        return size
    }

    fun insertSorted(newElement: PoseSnapshot) {
        val duplicateIndex = findEqualIndex(newElement)
        if (duplicateIndex >= 0) {
            // A duplicate is replaced only by a strictly larger similarity. On equal similarity the stored
            // entry wins.
            if (!(newElement.similarity > get(duplicateIndex).similarity)) {
                if (DEBUG) {
                    AppLogger.instance.logVerbose(
                        TAG,
                        "dont insert duplicate " + listName
                    )
                }
                return
            }
            if (DEBUG) {
                AppLogger.instance.logVerbose(
                    TAG,
                    "remove duplicate at " + listName + " " + duplicateIndex
                )
            }
            removeAt(duplicateIndex)
            // One new element can match several entries, one by persist and another by current.
            // Removal therefore repeats until nothing matches.
            do {
                val dupIndex = findEqualIndex(newElement)
                if (dupIndex >= 0) {
                    removeAt(dupIndex)
                }
            } while (findEqualIndex(newElement) >= 0)
        }
        val index = insertionIndex(newElement)
        add(index, newElement)
        if (DEBUG) {
            AppLogger.instance.logVerbose(
                TAG,
                "insert at " + listName + " " + index
            )
        }
        // Each call adds at most one element, so removing the last, smallest entry brings size
        // back to maxSize.
        if (size > maxSize) {
            removeAt(size - 1)
            if (DEBUG) {
                AppLogger.instance.logVerbose(TAG, "shrink size $listName")
            }
        }
    }

    companion object {
        private const val DEBUG = false
        private const val TAG = "SortedAiDetectionPairArray"
    }

    init {
        if (DEBUG) {
            AppLogger.instance.logInfo(TAG, "init $listName")
        }
    }
}
