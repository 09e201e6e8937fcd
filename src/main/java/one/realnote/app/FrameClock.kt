package one.realnote.app

/**
 * The current frame index: the detector's frame counter, the same count that stamps each frozen
 * scene (and so a detection's lastSeenFrame and anchorFrame).
 */
object FrameClock {
    fun currentFrame(): Int = RealnoteObjectDetector.frameCounter
}
