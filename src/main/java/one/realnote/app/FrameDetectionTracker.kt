package one.realnote.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import kotlin.math.min

/**
 * Collects and tracks detections across frames and tries to place the nearby scenes.
 *
 *   1. [createDetectionsForBitmap] produces synthetic center-crop detections.
 *   2. Detections are filtered and merged across frames by [DetectionSequenceMap].
 *   3. [processPendingNotes] tries to match and place each nearby scene.
 */
object FrameDetectionTracker {
    @JvmField val instance = this

    /** Frame counter, incremented by [collectDetections] and [trackAndDetect]. */
    var frameCount = 0
        private set

    /** Frame at which the tracking state was last reset in [trackAndDetect]. */
    private var lastResetFrame = 0

    /** Rotation index 0..3 cycles through four center-crop sizes for [createDetectionsForBitmap]. */
    private var rotationIndex = 0

    /** Countdown used to stop [matchAllTimer] after all pending scenes are processed. */
    private var remainingNotes = 0

    /** Current accepted detections. */
    var detections = AiDetections()
        private set

    /** Sequence map that accumulates detections across frames. */
    var tracker = DetectionSequenceMap()
        private set

    /** List of [TrackedBox]es. */
    val trackedBoxes = ArrayList<TrackedBox>()

    /** Timer for a single Alex.Match attempt in [processPendingNotes]. */
    private val matchTimer = PerfTimer.create("Detect", "Alex.Match", String::class.java, true)

    /** Top-level timer covering the entire Alex.Match loop in [processPendingNotes]. */
    private val matchAllTimer = PerfTimer.create("Detect", "Alex.MatchAll", String::class.java, true)

    /** Returns true when the AR session is active and auto-connect is off. */
    private fun isReadyForScan(): Boolean {
        return MainActivity.getInstance()?.isActivated == true && !Global.isAutoConnect
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Section: Scene loop — try matching for every pending scene
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Iterates [Scenes.nearScenes] and tries to place each scene.
     *
     * A scene that is already in memory ([Scene.isInMemory]) gets [applyPlacement]
     * unless a reload is pending or it has a master scene. Other scenes are
     * matched against [frozenArCoreScene] while the connected count is below the limit.
     *
     * @param frozenArCoreScene current snapshot.
     */
    @SuppressLint("StaticFieldLeak")
    private fun processPendingNotes(frozenArCoreScene: FrozenArCoreScene) {
        // The countdown starts at the number of near scenes. Every scene counts down, and the
        // timer stops when the last one has gone through.
        remainingNotes = Scenes.getInstance().getNearScenes().size
        matchAllTimer.start()

        for (sceneObject: Scene in Scenes.getInstance().getNearScenes()) {
            if (sceneObject.isInMemory) {
                // A loaded scene is re-placed on every frame, unless a reload is pending or it
                // follows a master scene.
                if (!sceneObject.isReloadPending && !sceneObject.hasMasterSceneGuid()) {
                    sceneObject.applyPlacement(frozenArCoreScene)
                }
                if (--remainingNotes == 0) matchAllTimer.stop()
                continue
            }

            val parent = sceneObject.resolveMasterScene()
            if (parent != null && parent.isInMemory) {
                // Parent is loaded — just refresh our display from it
                sceneObject.refreshDisplay()
                if (--remainingNotes == 0) matchAllTimer.stop()
                continue
            }

            // Scenes with a master scene, GPS placement or a running match are skipped
            if (sceneObject.hasMasterSceneGuid() ||
                sceneObject.placementType == LocationMode.GPS ||
                sceneObject.isSynced) {
                if (--remainingNotes == 0) matchAllTimer.stop()
                continue
            }

            // This flag is set for the length of the attempt, and the skip check above reads it. A
            // scene already being matched is counted down and passed over.
            sceneObject.isSynced = true
            // Matching runs only while the connected count is below the limit. Past the limit the
            // scene is still counted down and its flag cleared.
            if (Scenes.connectedCount < Global.maxNotesOnScreen) {
                // The monotonic clock times the match test and the connect together as one
                // attempt.
                val startNs = SystemClock.elapsedRealtimeNanos()
                if (sceneObject.matchesFrozenScene(frozenArCoreScene)) {
                    sceneObject.connectToCurrentScene(frozenArCoreScene)
                }
                val endNs = SystemClock.elapsedRealtimeNanos()
                matchTimer.recordNanos(endNs - startNs)
            }

            remainingNotes -= 1
            if (remainingNotes == 0) matchAllTimer.stop()
            sceneObject.isSynced = false
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Section: Detections — create synthetic crop regions (4 fixed sizes)
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Produces four synthetic center-crop [Detection]s (100%, 85%, 70%, 55% of the
     * shorter frame dimension) centred on the bitmap. Pass [onlyIndex] to produce
     * a single crop.
     *
     * @param bmp         the source bitmap that defines the coordinate space.
     * @param onlyIndex   if not -1, only crop at this size index (0..3); -1 = all four.
     */
    fun createDetectionsForBitmap(bmp: Bitmap, onlyIndex: Int = -1): AiDetections {
        // Integer division puts the center on the lower pixel for odd sizes.
        val centerX = bmp.width / 2
        val centerY = bmp.height / 2
        val result = AiDetections()
        // Crops are square and sized from the shorter side, so they always fit. For 1920x1080,
        // c100 is Rect(420, 0, 1500, 1080).
        val maxSize = min(bmp.width, bmp.height)

        for (step: Int in 0..3) {
            // An onlyIndex outside 0..3 other than -1 yields an empty list.
            if (onlyIndex != -1 && onlyIndex != step) continue
            val scale = 1.0 - step * 0.15
            val det = Detection()
            det.confidence = -0.5f
            det.setCenter(true)
            det.label = "c" + (100 * scale).toInt()
            // The size is truncated to Int before halving, so the width is even and may be one
            // pixel under scale times maxSize.
            val halfW = (scale * maxSize).toInt() / 2
            det.bounds = Rect(centerX - halfW, centerY - halfW, centerX + halfW, centerY + halfW)
            // Every crop shares the generator's current location.
            det.location = CroppedPointCloudGenerator.getInstance().location
            result.add(det)
        }

        return result
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Section: Alex.Collect — process detections
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Core detection processing pipeline: filter → match → merge → store.
     *
     * @param frozenArCoreScene the frozen scene snapshot.
     */
    @SuppressLint("StaticFieldLeak")
    fun collectDetections(nextDetections: AiDetections, frozenArCoreScene: FrozenArCoreScene) {
        try {
            // This counter is shared with trackAndDetect, so it also advances the 200-frame reset
            // window there.
            frameCount++

            if (frozenArCoreScene.getBitmap() == null) {
                Util.logMessage("frozenArCoreScene.cameraImage == null")
            }
            if (!frozenArCoreScene.hasPointCloud()) {
                AppLogger.logInfo("TrackerAndDetector", "FrozenArCoreScene without 3D points. Ignore it")
            }

            // Step 1 — reject tiny boxes and those outside the viewport
            val detectionsLocal = nextDetections.clone()
            val sizeBefore = detectionsLocal.size
            AppLogger.logInfo("TrackerAndDetector", "(A) detections: $sizeBefore")
            detectionsLocal.removeSmall()
            val sizeAfterSmall = detectionsLocal.size
            AppLogger.logInfo("TrackerAndDetector", "(A) detections: $sizeBefore")
            detectionsLocal.removeOutOfBounds(frozenArCoreScene)
            val sizeAfterBorder = detectionsLocal.size
            detectionsLocal.updateFromScene(frozenArCoreScene)
            if (detectionsLocal.size == 0) {
                AppLogger.logWarning("TrackerAndDetector", "detectionsLocal.size == 0")
            }
            detections.clone().applyScene(frozenArCoreScene)
            detectionsLocal.removeOverlapping()
            val sizeAfterOverlap = detectionsLocal.size

            detectionsLocal.dropWithoutAnchor(frozenArCoreScene)

            AppLogger.logInfo("TrackerAndDetector",
                "(A) detections: first: $sizeBefore afterRemoveTooSmall: $sizeAfterSmall after removeBorder: $sizeAfterBorder " +
                        "remove overlapping: $sizeAfterOverlap removeNoAnchor: ${detectionsLocal.size}")

            // Step 2 — track across frames
            tracker.mergeDetectionsWithTrackingId(detectionsLocal)
            // Detections merge by tracking id first, then by overlap with threshold 0.5, before
            // the remaining ones are added.
            tracker.mergeDetectionsWithOverlap(detectionsLocal, 0.5f)
            tracker.addDetections(detectionsLocal)

            val pointCloud = frozenArCoreScene.getPointCloud()!!
            AppLogger.logInfo("TrackerAndDetector", "(A) pointcloud: " + pointCloud.size)
            tracker.removeUncroppableDetections(frozenArCoreScene.getBitmap()!!, frozenArCoreScene.getPointCount())
            tracker.removeAgedDetections(frozenArCoreScene, frozenArCoreScene.getPointCount())

            // Propagate tracked detections to the scene and keep them
            frozenArCoreScene.setSceneObjects(tracker.getDetections())
            for (det: Detection in frozenArCoreScene.getSceneObjects()) {
                if (det.detectionBitmap == null) {
                    AppLogger.logWarning("TrackerAndDetector", "(BITNULL) DETECTION BITMAP WAS NULL")
                }
            }
            // Detections become the scene's list, so both refer to what the scene now holds.
            detections = frozenArCoreScene.getSceneObjects()

            if (frozenArCoreScene.getPendingObjects().size > 4) {
                Util.logMessage("frozenArCoreScene.centerDetections.size > 4")
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed. Steps already done, such as the counter and
            // tracker merges, stay in effect.
            Util.logException(e)
        }
    }

    /**
     * Clears all tracked detections if there are any.
     */
    fun resetDetections() {
        // With no accepted detections the tracker is left as is.
        if (!detections.isEmpty()) {
            detections = AiDetections()
            tracker.clear()
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Section: Tracking — match detections against scenes
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Filters [nextDetections], merges them into [tracker], adds one synthetic
     * center crop to the scene and then calls [processPendingNotes] to attempt
     * placement. Does nothing when not ready for scanning or no scene is unconnected.
     */
    @SuppressLint("StaticFieldLeak")
    fun trackAndDetect(nextDetections: AiDetections, frozenArCoreScene: FrozenArCoreScene) {
        try {
            // Returning before the increment means frames are counted only while scanning with
            // unconnected matches.
            if (!isReadyForScan() || Scenes.unconnectedMatchCount == 0) return

            frameCount++

            // Reset tracking state after more than 200 frames
            if (frameCount - lastResetFrame > 200) {
                AppLogger.logInfo("TrackerAndDetector", "Reset detections collected until now")
                lastResetFrame = frameCount
                tracker = DetectionSequenceMap()
                detections = AiDetections()
            }

            tracker.removeStaleDetections()

            AppLogger.logVerbose("TrackerAndDetector", "DETDEB A) DetectionsLocal Size: " + nextDetections.size)
            // These filters change the caller's list in place, unlike collectDetections.
            nextDetections.removeSmall()
            AppLogger.logVerbose("TrackerAndDetector", "DETDEB B) DetectionsLocal Size: " + nextDetections.size)
            nextDetections.removeOutOfBounds(frozenArCoreScene)
            AppLogger.logVerbose("TrackerAndDetector", "DETDEB C) DetectionsLocal Size: " + nextDetections.size)
            nextDetections.dropWithoutAnchor(frozenArCoreScene)
            nextDetections.updateFromScene(frozenArCoreScene)
            AppLogger.logVerbose("TrackerAndDetector", "DETDEB D) DetectionsLocal Size: " + nextDetections.size)

            tracker.mergeDetectionsWithTrackingId(nextDetections)
            tracker.mergeDetectionsWithOverlap(nextDetections, 0.5f)
            tracker.addDetections(nextDetections)
            tracker.removeUncroppableDetections(frozenArCoreScene.getBitmap()!!, frozenArCoreScene.getPointCount())

            tracker.calculateAlexVectors()

            // Create one synthetic crop per call (cycles 0→1→2→3)
            val cropDetections = createDetectionsForBitmap(frozenArCoreScene.getBitmap()!!, rotationIndex)
            rotationIndex = (rotationIndex + 1) % 4

            cropDetections.cropDetections(frozenArCoreScene.getBitmap()!!)
            cropDetections.computeAlexVectors()

            // The synthetic crop goes in as detections, and the tracked boxes as scene objects.
            frozenArCoreScene.setPendingObjects(cropDetections)
            frozenArCoreScene.setSceneObjects(tracker.getDetections())
            detections = frozenArCoreScene.getSceneObjects()

            // Matching runs only after the scene holds this frame's crop and tracked objects.
            processPendingNotes(frozenArCoreScene)

            AppLogger.logVerbose("TrackerAndDetector", "DETDEB detections.size " + detections.size)
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /**
     * Clears all detections and tracking state.
     */
    fun clearState() {
        // Clears in place, so holders of the current list or tracker see them empty.
        // resetDetections replaces them instead.
        detections.clear()
        tracker.clear()
    }

    /**
     * Optionally places welcome/test scenes and triggers GPS-based placement
     * via each scene's [Scene.updateGpsDistance].
     *
     * @param frozenArCoreScene the current scene snapshot.
     */
    fun updateFromScene(frozenArCoreScene: FrozenArCoreScene) {
        try {
            if (WelcomeScenes.isShowWelcomeScenes()) {
                WelcomeScenes.placeWelcomeScenes(frozenArCoreScene)
            }
            if (TestSceneGenerator.isScenesShown()) {
                val generated = TestSceneGenerator.generateScenes(frozenArCoreScene)
                // If any generated scene is missing, the whole generated list is added, then the
                // scenes are synced.
                if (!Scenes.getInstance().getNearScenes().containsAll(generated)) {
                    Scenes.getInstance().getNearScenes().addAll(generated)
                    Scenes.getInstance().updateSceneCounts()
                }
            }

            // GPS placement for scenes that are not yet in memory, placed or deleted
            for (sceneObject: Scene in Scenes.getInstance().getNearScenes()) {
                if (!sceneObject.isGpsPlacement) continue
                if (sceneObject.hasMasterSceneGuid()) continue
                if (sceneObject.isInMemory || sceneObject.isPlaced || sceneObject.isDeleted) continue
                // Once any match exists, only user-created scenes still get GPS placement.
                if (Global.matchCount >= 1 && !sceneObject.isCreatedByUser) continue
                // This is the same connection limit that gates matching in processPendingNotes.
                if (Scenes.connectedCount >= Global.maxNotesOnScreen) continue

                sceneObject.updateGpsDistance(frozenArCoreScene)
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    fun noOp() {}

    /**
     * Lightweight bounds rect + track id pair.
     */
    class TrackedBox(val bounds: Rect, val trackId: Int)
}
