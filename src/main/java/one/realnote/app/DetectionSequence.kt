/*
 * Follows one tracked object across frames by holding three detections: the newest, the one before
 * it, and a base chosen for the lowest total distance. Each pushDetection merges the new detection
 * with the latest one, gives its id to every held detection and shifts the window along by one.
 */
package one.realnote.app

class DetectionSequence(detection: Detection) {
    var sequenceId:Int = detection.id

    private var middleDetection:Detection = detection

    private var latestDetection:Detection = detection

    var baseDetection:Detection = detection
        private set

    fun pushDetection(detection: Detection) {
        detection.mergeFrom(getLatestDetection())

        middleDetection.id = detection.id
        latestDetection.id = detection.id
        baseDetection.id = detection.id

        latestDetection.updateDistances(detection)

        // The middle detection replaces the base only when it is clearly better. A base total of
        // 100 and a middle of 85 gives 85 < 90, so the middle becomes the base, while a middle of
        // 95 would not.
        if (middleDetection.getTotalDistance() < baseDetection.getTotalDistance() * 0.9)
            baseDetection = middleDetection

        middleDetection = latestDetection
        latestDetection = detection

        if (middleDetection.recycled || latestDetection.recycled || baseDetection.recycled)
            AppLogger.instance.logWarning("AiDetectionFrameSequence", "(BITNULL) DETECTION WAS RECYCLED")
    }

    fun recycleAll() {
        baseDetection.recycle()
        middleDetection.recycle()
        latestDetection.recycle()
    }

    fun getLatestDetection(): Detection { return latestDetection }
}
