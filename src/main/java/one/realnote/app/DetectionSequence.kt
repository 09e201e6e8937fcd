package one.realnote.app

internal class DetectionSequence(detection: Detection) {
    private var sequenceId:Int = detection.getId()

    private var middleDetection:Detection = detection

    private var latestDetection:Detection = detection

    private var baseDetection:Detection = detection

    fun getBaseDetection(): Detection { return baseDetection }

    fun getSequenceId():Int { return sequenceId }

    fun setSequenceId(value:Int) {
        sequenceId = value
    }

    fun push(detection: Detection) {
        detection.mergeFrom(getLatestDetection())

        middleDetection.setId(detection.getId())
        latestDetection.setId(detection.getId())
        baseDetection.setId(detection.getId())

        latestDetection.updateDistances(detection)

        if (middleDetection.getTotalDistance() < baseDetection.getTotalDistance() * 0.9)
            baseDetection = middleDetection

        middleDetection = latestDetection
        latestDetection = detection

        if (middleDetection.isRecycled() || latestDetection!!.isRecycled() || baseDetection.isRecycled())
            AppLogger.instance.logWarning("AiDetectionFrameSequence", "(BITNULL) DETECTION WAS RECYCLED")
    }

    fun recycleAll() {
        baseDetection.recycle()
        middleDetection.recycle()
        latestDetection.recycle()
    }

    fun getLatestDetection(): Detection { return latestDetection }
}
