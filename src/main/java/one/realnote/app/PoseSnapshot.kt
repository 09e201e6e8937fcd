package one.realnote.app

/**
 * Holds two detections and their similarity; there are no setters, so values stay fixed after construction.
 */
class PoseSnapshot(val persist: Detection, val current: Detection, val similarity: Float)
