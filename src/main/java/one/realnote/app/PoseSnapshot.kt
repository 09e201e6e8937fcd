package one.realnote.app

/**
 * Holds two detections and a scale; there are no setters, so values stay fixed after construction.
 */
class PoseSnapshot(val persist: Detection, val current: Detection, val scale: Float)
