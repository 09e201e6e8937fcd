/*
 * Groups detections from successive camera frames into sequences, keyed by the id of the detection
 * that last joined each sequence. addDetections starts one sequence per detection. The two merge
 * methods append a frame's detections to existing sequences, either by matching id or by best
 * overlap, and remove each matched detection from the list passed in, so only unmatched ones
 * remain there. The remove methods prune sequences that cannot be cropped, that stay on screen too
 * long without being seen, or that are far away or unseen for many frames. Every method reads or
 * changes the map itself, with no locking.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Rect

class DetectionSequenceMap : HashMap<Int, DetectionSequence>() {
    /**
     * The result is at least 40 and otherwise twice the current accuracy: accuracy 10 gives 40,
     * while accuracy 25 gives 50.
     */
    private fun computeDistanceThreshold():      Float = maxOf(40f, LocationService.getInstance().getCurrentLocation().accuracy * 2)

    class OverlapMatch(
        val sequence: DetectionSequence,
        val distance: Float
    )

    /**
     * Compares the detection with every sequence's latest detection and keeps the largest overlap.
     * An overlap must be strictly above 0 to count, so an empty map or no positive overlap returns
     * null. On a tie, the first sequence found wins, and HashMap order is not defined.
     */
    private fun findBestOverlap(detection: Detection): OverlapMatch? {
        var bestDistance = 0.0f
        var bestSequence: DetectionSequence? = null

        for ((_, sequence) in entries) {
            val sequenceDetection = sequence.baseDetection
            // This is an identity check, so it skips only the sequence whose base detection is
            // this very object.
            if (sequenceDetection === detection) continue
            val overlapDistance = detection.computeOverlap(sequence.getLatestDetection())
            if (overlapDistance > bestDistance) {
                bestDistance = overlapDistance
                bestSequence = sequence
            }
        }
        return if (bestSequence != null) OverlapMatch(bestSequence, bestDistance) else null
    }

    /**
     * A detection whose id is already a key replaces that whole sequence.
     */
    fun addDetections(detections: AiDetections) {
        for (detection in detections) {
            val key = detection.id
            put(key, DetectionSequence(detection))
        }
    }

    /**
     * Collects each sequence's base detection, not its latest one.
     */
    fun getDetections(): AiDetections {
        val detections = AiDetections()

        for ((_, sequence) in entries) {
            detections.add(sequence.baseDetection)
        }

        return detections
    }

    fun calculateAlexVectors() {
        // One try wraps the whole loop, so the first exception skips every remaining sequence. The
        // done message is logged either way.
        try {
            for (sequence in values) {
                sequence.baseDetection.computeFeatures()
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
        AppLogger.logInfo("AiDetectionFrameSequences", "calcAlexVectors done")
    }

    fun removeUncroppableDetections(cameraImage: Bitmap, cropSize: Int) {
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val sequence = iterator.next().value
            val detection = sequence.baseDetection

            val cropped = detection.cropDetection(cameraImage, cropSize)
            if (!cropped) {
                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "(A) cropDetectionBitmap failed remove: " + detection.id
                )

                // Removing through the iterator keeps the loop valid, whereas calling remove on
                // the map during the loop would throw ConcurrentModificationException.
                iterator.remove()
                continue
            }
        }
    }

    fun mergeDetectionsWithOverlap(
        currentDetections: AiDetections,
        minOverlap: Float) {
    
        // With an empty list, nothing is logged and the map is left unchanged.
        if (currentDetections.size == 0) return

        AppLogger.logInfo(
            "AiDetectionFrameSequences",
            "(A) mergeDetectionsOfTwoFramesWithOverlap curr: " + currentDetections.size + " total: " + size + " "
        )

        val iterator = currentDetections.iterator()

        while (iterator.hasNext()) {
            val currentDetection = iterator.next()
            // The map is not being iterated here, so the re-keying below does not disturb later
            // calls.
            val overlapMatch = findBestOverlap(currentDetection)

            if (overlapMatch != null) {
                val sequence = overlapMatch.sequence

                if (overlapMatch.distance > minOverlap) {
                    AppLogger.logInfo(
                        "AiDetectionFrameSequences",
                        "(A) mergeDetectionsOfTwoFramesWithOverlap found: "
                                + currentDetection.id + "/" + sequence.sequenceId
                    )
                    overlapMatch.sequence.pushDetection(currentDetection)

                    // The sequence must be removed under its old id before sequenceId changes, or
                    // the old key would be left behind. If another sequence already uses the new
                    // id, the put below replaces it.
                    remove(overlapMatch.sequence.sequenceId)
                    overlapMatch.sequence.sequenceId = currentDetection.id
                    put(overlapMatch.sequence.sequenceId, overlapMatch.sequence)

                    // A merged detection leaves currentDetections, so it will not also become a
                    // new sequence.
                    iterator.remove()
                    continue
                }

                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "(A) mergeDetectionsOfTwoFramesWithOverlap NOTHING found: "
                            + currentDetection.id + "/" + sequence.sequenceId
                            + " "
                            + overlapMatch.distance
                )
                
                // If the best overlap is at or below minOverlap, the detection stays in
                // currentDetections unmerged.
                continue
            }

            AppLogger.logInfo(
                "AiDetectionFrameSequences",
                "(A) mergeDetectionsOfTwoFramesWithOverlap no intersectiopn found: "
                        + currentDetection.id
            )
        }
    }

    /**
     * Matches each detection to the sequence whose key equals its id, appends it, and removes it
     * from the list. Detections with no matching key stay in the list.
     */
    fun mergeDetectionsWithTrackingId(currentDetections: AiDetections)
    {
        val iterator = currentDetections.iterator()
        while (iterator.hasNext()) {
            val currentDetection = iterator.next()
            val currentId = currentDetection.id
            val lastFrameDetection = get(currentId)

            if (lastFrameDetection == null) {
                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "(A) mergeDetectionsOfTwoFramesWithTackingId: "
                            + currentId + "  NO lastFrameDetection"
                )

                continue
            }

            AppLogger.logInfo(
                "AiDetectionFrameSequences",
                "(A) mergeDetectionsOfTwoFramesWithTackingId:  "
                        + currentId + " lastFrameDetection found"
            )

            lastFrameDetection.pushDetection(currentDetection)
            iterator.remove()
        }
    }

    fun removeAgedDetections(
        frozenArCoreScene: FrozenArCoreScene,
        frameIndex: Int)
    {
        val iterator = entries.iterator()

        while (iterator.hasNext()) {
            val sequence = iterator.next().value
            val latestDetection = sequence.getLatestDetection()
            // A latest detection with hitCount 5 or more is never aged out by this method.
            if (latestDetection.hitCount >= 5) continue

            // Throws if the scene has no bitmap.
            val imageRect = Rect(
                0,
                0,
                frozenArCoreScene.getBitmap()!!.width,
                frozenArCoreScene.getBitmap()!!.height)
            
            // Off screen, or when isInside returns null, the anchor is cleared, so the count
            // starts over when the detection comes back.
            if (latestDetection.isInside(imageRect) != true) {
                // Reset the anchor frame ID since it is off screen
                latestDetection.anchorFrame = -1
                continue
            }
            
            // On the first on-screen frame, the anchor is set, so ageing starts on the next call.
            if (latestDetection.anchorFrame == -1) {
                // Set the anchor frame ID since it is on screen
                latestDetection.anchorFrame = frameIndex
                continue
            }

            val framesSinceAnchor = latestDetection.getFramesSinceAnchor(frozenArCoreScene)
            val framesSinceLastSeen = latestDetection.getFramesSinceLastSeen()

            // Both counts must exceed 100: 101 and 101 removes the sequence, while 150 and 50
            // keeps it.
            if (framesSinceAnchor > 100 && framesSinceLastSeen > 100) {
                sequence.recycleAll()
                iterator.remove()

                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "(A) Remove aged detection: " + latestDetection.id
                )
            }
        }
    }

    /**
     * Removes a sequence if it is beyond the distance threshold with similarity below 0.6, or if
     * it has gone unseen for more than 1000 frames. For example, accuracy 30 gives a threshold of
     * 60, so a detection 70 away with similarity 0.5 is removed, but one with similarity 0.7 is
     * kept.
     */
    fun removeStaleDetections() {
        val distanceThreshold = computeDistanceThreshold()
        val location = LocationService.getInstance().getCurrentLocation()

        val iterator = entries.iterator()

        while (iterator.hasNext()) {
            val sequence = iterator.next().value
            val latestDetection = sequence.getLatestDetection()
            // Throws if the latest detection has no location.
            val distance = location.distanceTo(latestDetection.location!!)

            if (distance > distanceThreshold && latestDetection.similarity < 0.6f) {
                sequence.recycleAll()
                iterator.remove()

                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "removeDistantDetections " + latestDetection.detectionId
                )
                
                // Skips the frame-count check for a sequence that has already been removed.
                continue
            }

            if (latestDetection.getFramesSinceLastSeen() > 1000) {
                AppLogger.logInfo(
                    "AiDetectionFrameSequences",
                    "DETDEB removeOldDetections " + latestDetection.detectionId
                )

                sequence.recycleAll()
                iterator.remove()
            }
        }
    }
}
