package one.realnote.app

/**
 * Holds two detections and a scale; there are no setters, so values stay fixed after construction.
 */
class PoseSnapshot(private var persist: Detection, private var current: Detection, private var scale: Float) {
    fun getPersist(): Detection {
        return persist
    }

    fun getCurrent(): Detection {
        return current
    }

    fun getScale(): Float {
        return scale
    }
}
