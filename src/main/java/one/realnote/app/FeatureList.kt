package one.realnote.app

import android.graphics.Point

/**
 * A plain ArrayList of Feature; every list operation is inherited unchanged.
 */
class FeatureList : java.util.ArrayList<Feature>() {

    init {
        // Created and discarded; it has no effect on the list
        Point(0, 0)
    }
}
