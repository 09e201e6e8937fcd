/*
 * Stores a set of feature-bearing detections taken from a target camera image, saves them as JSON
 * in a local cache keyed by uuid, and later compares them with the detections of a frozen AR
 * scene. To build a cluster, updateTargetImage captures the bitmap and loadDetectionsFromScene and
 * pruneDetections fill and trim the persistent list. saveToLocalCache then derives center
 * detections from the bitmap and writes the JSON. loadFromLocalCache and parseCluster rebuild a
 * cluster from that file. In matchScene, every stored detection is scored against every scene
 * detection, best-match links are recorded on both sides, and isMatchQualityGoodEnough decides the
 * match and sets matches.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import one.realnote.app.AppLogger.logInfo
import one.realnote.app.AppLogger.logWarning
import one.realnote.app.Util.logException
import one.realnote.app.Util.logMessage
import one.realnote.app.Util.readFileText
import one.realnote.app.Util.writeFile
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ImageAnchorCluster : IdentifiedItem() {
    /**
     * Replaced as a whole list by loadDetectionsFromScene, pruneDetections and parseCluster, never
     * edited in place there.
     */
    var persistentDetections: AiDetections = AiDetections()
    /**
     * Only this class can reassign it. saveToLocalCache creates it from the target image, and
     * parseCluster appends to it.
     */
    var persistentCenterDetections: AiDetections = AiDetections()
        private set

    // Updated in matchScene
    private var matches: List<PoseSnapshot>? = null
    /**
     * Set by updateTargetImage or loadTargetImage. saveToLocalCache needs it to create center
     * detections.
     */
    private var targetImage: Bitmap? = null
    /**
     * Becomes true only when loadFromLocalCache parses the file successfully.
     */
    private var loadedFromCache = false
    /**
     * toJson writes these two values under geoLoc.coords.
     */
    private val geoCoords = DoubleArray(2)
    /**
     * Orientation value of the scene the target image came from. -1 means no image has been
     * captured yet.
     */
    private var targetSceneId = -1

    private val jsonFilePath: String
        get() = getJsonPath(uuid)

    private val targetImagePath: String
        get() = getTargetImagePath(uuid)

    /**
     * Each new cluster gets a random id. loadFromLocalCache overwrites it with the stored guid
     * before reading the file.
     */
    init {
        uuid = UUID.randomUUID().toString()
    }

    /**
     * Returns null if any put throws, and saveToLocalCache then writes no file. Persistent
     * detections whose toJson returns null are left out of the array.
     */
    private fun toJson(): JSONObject? {
        try {
            val json = JSONObject()
            json.put("version", currentVersion())
            json.put("guid", uuid)
            val geoJson = JSONObject()
            val coords = JSONArray()
            coords.put(geoCoords[0])
            coords.put(geoCoords[1])
            geoJson.put("coords", coords)
            json.put("geoLoc", geoJson)

            // push detections
            val detectionsJson = JSONArray()
            var i = 0
            for (detection in persistentDetections) {
                // Renames the live detection objects o0, o1, … in list order, so saving changes
                // their labels in memory as well.
                detection.label = "o$i"
                val det = detection.toJson()
                if (det != null) detectionsJson.put(det)
                i++
            }

            // save the resulting json
            json.put("aiDetections", detectionsJson)

            // push center detections
            val centerDetectionsJson = JSONArray()
            for (detection in persistentCenterDetections) {
                centerDetectionsJson.put(detection.toJson())
            }
            json.put("aiCenterDetections", centerDetectionsJson)
            return json
        } catch (ignored: Exception) {
        }
        return null
    }

    fun updateTargetImage(frozenArCoreScene: FrozenArCoreScene) {
        logInfo("ImageAnchorCluster", "setTargetImage")
        // Recaptures only when no image exists yet or the orientation has changed. A null bitmap
        // keeps the previous image and id.
        if (targetImage == null || frozenArCoreScene.getOrientation() != targetSceneId) {
            val cameraImage = frozenArCoreScene.getBitmap()
            if (cameraImage != null) {
                targetImage = cameraImage
                targetSceneId = frozenArCoreScene.getOrientation()
            } else {
                logWarning("ImageAnchorCluster", "cameraImage == null")
            }
        }
    }

    /**
     * Scores every stored-by-current pair, so 3 persistent detections and 4 scene objects give 12
     * sorted entries, with the same cross product for center detections. The links are updated
     * before the quality check, so best-match data is kept even when the cluster does not match.
     * Global descriptions are refreshed only for the current scene. Returns false on empty input
     * or on any exception.
     */
    fun matchScene(scene: Scene, frozenArCoreScene: FrozenArCoreScene): Boolean {
        try {
            // Both scene lists are empty, so there is nothing to compare.
            if (frozenArCoreScene.getSceneObjects().size == 0 && frozenArCoreScene.getPendingObjects().size == 0) {
                logWarning("ImageAnchorCluster", "frozenArCoreScene.detections.size == 0 && frozenArCoreScene.centerDetections.size == 0")
                return false
            }
            // The cluster has nothing stored, so no pair can be formed.
            if (persistentDetections.size == 0 && persistentCenterDetections.size == 0) {
                logWarning("ImageAnchorCluster", "this.persistentDetections.size == 0 && this.persistentCenterDetections.size == 0")
                return false
            }
            val tag = "ImageAnchorCluster"
            // Created with the number of similarity levels, the same count that limits how many
            // pairs isMatchQualityGoodEnough will walk.
            val matched = SortedDetectionPairList("ssd", Global.similarityLevels.size)
            for (persistent in persistentDetections) {
                for (current in frozenArCoreScene.getSceneObjects()) {
                    if (current.anchor == null) logMessage("current.arCoreAnchor == null")
                    // value is read but not used
                    Global.isPendingSync
                    // isScoreCached chooses between featureSimilarity and featureDistance. Either
                    // result is stored as similarity and handled the same way afterwards.
                    val similarity: Float = if (Global.isScoreCached) {
                        persistent.featureSimilarity(current)
                    } else {
                        persistent.featureDistance(current)
                    }
                    // Each scene detection sees one updateMatch call per stored detection, not
                    // just for its best pair.
                    current.updateMatch(similarity, scene)
                    matched.insertSorted(PoseSnapshot(persistent, current, similarity))
                    logInfo(tag, "ssd Similarity: $similarity")
                }
            }

            val centerMatched = SortedDetectionPairList("center", 2)
            for (persistent in persistentCenterDetections) {
                for (center in frozenArCoreScene.getPendingObjects()) {
                    // As above, isScoreCached chooses the metric. The uncached path passes the
                    // precomputed norms of both feature maps.
                    val similarity: Float = if (Global.isScoreCached) {
                        ImageSimilarity.cosineSimilarity(
                            persistent.featureMaps,
                            center.featureMaps
                        )
                    } else {
                        ImageSimilarity.normalizedDotProduct(
                            persistent.featureMaps,
                            persistent.featureNorm,
                            center.featureMaps,
                            center.featureNorm
                        )
                    }
                    centerMatched.insertSorted(PoseSnapshot(persistent, center, similarity))
                    logInfo(tag, "center similarity: $similarity")
                }
            }
            updateMatchedAnchors(matched, centerMatched)
            // Global match descriptions describe only the scene that is currently active.
            if (Global.dataStore.currentSceneGuid == scene.guid) storeBestDetections()
            return isMatchQualityGoodEnough(matched, centerMatched)
        } catch (e: Exception) {
            logException(e)
        }
        return false
    }

    /**
     * Tries the center path first. If center detection is enabled and the top center pair beats
     * similarityLevels[0], that single pair is the match. Otherwise it walks the sorted pairs,
     * keeping a running mean with a threshold for each index. With similarities 0.9 and 0.7 and
     * thresholds 0.95 and 0.78, index 0 gives a mean of 0.9, which does not beat 0.95. Index 1
     * gives a mean of 0.8, which beats 0.78, so the first two pairs become matches.
     */
    private fun isMatchQualityGoodEnough(matched: SortedDetectionPairList, centerMatches: SortedDetectionPairList): Boolean {
        if (centerMatches.size > 0 && !Global.centerDetectionOff) {
            val sumQ = centerMatches[0].similarity
            val qMin = Global.similarityLevels[0]
            if (sumQ > qMin) {

                // this is centered match
                matches = centerMatches.subList(0, 1)
                logInfo("ImageAnchorCluster", "Matched with center detection!")
                return true
            }
        }

        logInfo("ImageAnchorCluster", "isMatchQualityGoodEnough.. #matched: " + matched.size)
        var sumQ = 0f
        for ((i, match) in matched.withIndex()) {
            // Only as many leading pairs as there are similarity levels can qualify. Reaching that
            // index means no match.
            if (i >= Global.similarityLevels.size) return false
            // The threshold comes from upperBounds when scores are cached and from
            // similarityLevels otherwise.
            val qMin = if (Global.isScoreCached) Global.upperBounds[i]
            else  Global.similarityLevels[i]
            // The threshold is lowered by 0.12 when the cluster has no persistent detections.
            val qMinAdj = if (persistentDetections.size == 0) qMin - 0.12 else qMin

            // compute match quality so far
            sumQ += match.similarity
            logInfo("ImageAnchorCluster", "isMatchQualityGoodEnough $i: similarity: ${match.similarity} current: ${match.current.label} persistent ${match.persist.label} ")
            val qMedium = sumQ / (i + 1)
            if (qMedium > qMinAdj) {
                logInfo("ImageAnchorCluster", "isMatchQualityGoodEnough matched with " + (i + 1) + " detections: qMedium: " + qMedium + " / qMin: " + qMinAdj)
                matches = matched.subList(0, i + 1)
                return true
            }
        }
        logInfo("ImageAnchorCluster", "isMatchQualityGoodEnough.. FALSE")
        return false
    }

    /**
     * Keeps on each persistent detection the highest similarity it has reached. A pair wins only
     * by strictly beating the stored value, so ties keep the earlier link, and values from earlier
     * scenes must be beaten too. A winning pair links both ways. The persistent side takes the
     * match, the similarity and the hitCount, and the current side takes the persistent
     * detectionId.
     */
    private fun updateMatchedAnchors(
        matched: SortedDetectionPairList, centerMatched: SortedDetectionPairList
    ) {
        try {
            for (pair in matched) {
                if (pair.persist.similarity < pair.similarity) {
                    pair.persist.matchedDetection = pair.current
                    pair.persist.similarity = pair.similarity
                    pair.persist.hitCount = pair.current.hitCount
                    pair.current.detectionId = pair.persist.detectionId
                    pair.current.similarity = pair.similarity
                }
            }
            for (pair in centerMatched) {
                if (pair.persist.similarity < pair.similarity) {
                    pair.persist.matchedDetection = pair.current
                    pair.persist.similarity = pair.similarity
                    pair.persist.hitCount = pair.current.hitCount
                    pair.current.detectionId = pair.persist.detectionId
                    pair.current.similarity = pair.similarity
                }
            }
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * Sorts copies by descending similarity, so the cluster lists keep their order. Up to two
     * persistent detections and one center detection publish their descriptions to Global, and
     * only if they have a matched detection.
     */
    private fun storeBestDetections() {
        try {
            var detections = persistentDetections.clone().sortedWith(PersistentDetectionComparator)
            if (detections.isNotEmpty()) {
                detections[0].let { if (it.matchedDetection != null)
                    Global.bestMatchDescription = it.describeMatch()
                }
            }
            if (detections.size > 1) {
                detections[1].let { if (it.matchedDetection != null)
                    Global.secondMatchDescription = it.describeMatch()
                }
            }
            detections = persistentCenterDetections.clone().sortedWith(CenterDetectionComparator)
            if (detections.isNotEmpty()) {
                detections[0].let { if (it.matchedDetection != null)
                    Global.centerMatchDescription = it.describeMatch()
                }
            }
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * Descending similarity, used for the persistent best and second-best descriptions.
     */
    private object PersistentDetectionComparator : Comparator<Detection> {
        override fun compare(d1: Detection, d2: Detection): Int {
            return d2.similarity.compareTo(d1.similarity)
        }
    }

    /**
     * Descending similarity, used for the center description.
     */
    private object CenterDetectionComparator : Comparator<Detection> {
        override fun compare(d1: Detection, d2: Detection): Int {
            return d2.similarity.compareTo(d1.similarity)
        }
    }

    /**
     * Descending hitCount, so pruneDetections keeps the most often hit detections first.
     */
    private object DetectionScoreComparator : Comparator<Detection> {
        override fun compare(d1: Detection, d2: Detection): Int {
            return d2.hitCount.compareTo(d1.hitCount)
        }
    }

    /**
     * Runs on every save, so ids that updateMatchedAnchors copied into scene detections before the
     * save no longer correspond afterwards.
     */
    private fun regenerateDetectionIds() {
        for (detection in persistentDetections) {
            detection.detectionId = UUID.randomUUID().toString()
        }
        for (detection in persistentCenterDetections) {
            detection.detectionId = UUID.randomUUID().toString()
        }
    }

    /**
     * Sets the version on the parent item. loadTargetImage uses it to mark the cluster as
     * upgraded.
     */
    fun applyVersion(version: Int) {
        setVersion(version)
    }

    /**
     * Moves each persistent detection's anchors onto the given origin, then logs the resulting
     * forward direction.
     */
    fun freezePoses(originNormalized: AnchorPose) {
        for (detection in persistentDetections) {
            detection.anchors.rebaseOrigin(originNormalized)
            detection.anchors.rebaseOrigin(originNormalized)
            logInfo("ImageAnchorCluster", "freezePose forward=${detection.anchors.getPersistentPose()?.forwardDirection}")
        }
    }

    /**
     * Merges the persistent and center detections and returns the one with the highest similarity,
     * or null when both lists are empty.
     */
    fun getBestDetection(): Detection? {
        val best = persistentDetections.clone()
        best.addAll(persistentCenterDetections)
        val bestSorted = best.sortedWith(BestDetectionComparator)
        return if (bestSorted.isNotEmpty()) bestSorted[0]
        else null
    }

    fun clusterVersion(): Int {
        return currentVersion()
    }

    /**
     * Replaces the persistent list with a copy of the tracker's current detections. If that
     * throws, the previous list stays.
     */
    fun loadDetectionsFromScene(frozenArCoreScene: FrozenArCoreScene) {
        try {
            persistentDetections = FrameDetectionTracker.detections.clone()
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * Reads the target image from disk when the cluster version is outdated,
     * then upgrades the version and saves the cluster.
     */
    fun loadTargetImage() {
        // When the file is missing nothing changes, the version stays low, and the check runs
        // again on the next call.
        if (clusterVersion() < Global.retries) {
            val path = Scene.localCacheDir() + uuid + ".targetImage.jpg"
            if (File(path).exists()) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                targetImage = BitmapFactory.decodeFile(path, options)
                applyVersion(Global.retries)
                // Saving after decoding also recomputes the feature vectors, renews the detection
                // ids and creates center detections if none exist yet.
                saveToLocalCache()
            }
        }
    }

    /**
     * Works on a copy and assigns it back only at the end. It drops weak and then overlapping
     * detections, and sorts by hit count before trimTo(20), so the trim acts on a list in
     * descending hit-count order.
     */
    fun pruneDetections() {
        val list = persistentDetections.clone()

        val originalSize = list.size
        list.removeWeak()
        val countAfterWeak = list.size
        list.removeOverlapping()
        val countAfterOverlapping = list.size
        logInfo("ImageAnchorCluster", "(A) detections to save: $originalSize after min: $countAfterWeak after overlapping: $countAfterOverlapping")

        list.sortWith(DetectionScoreComparator)
        list.trimTo(20)

        // statistics
        var hitCounts = ""
        for (detection in list) hitCounts += "${detection.hitCount}/"
        logInfo("ImageAnchorCluster", "detections to save: ${list.size}: $hitCounts")
        persistentDetections = list
    }

    fun saveToLocalCache() {
        val bmp = targetImage
        // Center detections are created from the target image only once, when none exist yet. If
        // an image exists but center detections are already present, the else branch is taken as
        // well.
        if (bmp != null && persistentCenterDetections.isEmpty()) {
            logInfo("ImageAnchorCluster", "Save targetImage to local cache: $uuid")
            BitmapUtils.instance.saveJpeg(bmp, targetImagePath)

            // detect and crop the center detections of the target image
            persistentCenterDetections = FrameDetectionTracker.createDetectionsForBitmap(bmp)
            persistentCenterDetections.cropDetections(bmp)
            persistentCenterDetections.computeAlexVectors()
        } else {
            logException(Exception("this.targetImage == null"))
        }

        // Vectors and fresh ids are produced before toJson, so the file holds what this step
        // computed.
        persistentDetections.computeAlexVectors()
        regenerateDetectionIds()

        logInfo("ImageAnchorCluster", "Save ImageAnchorCluster to local cache: $uuid")
        val jsonObject = toJson()
        if (jsonObject != null) {
            writeFile(jsonFilePath, jsonObject.toString())
        }
    }

    private object AscendingQComparator : Comparator<Detection> {
        override fun compare(detection: Detection, other: Detection): Int {
            return detection.confidence.compareTo(other.confidence)
        }
    }

    /**
     * Descending similarity across both lists, for getBestDetection.
     */
    private object BestDetectionComparator : Comparator<Detection> {
        override fun compare(detection: Detection, other: Detection): Int {
            return other.similarity.compareTo(detection.similarity)
        }
    }

    /**
     * storageDir must be set before any path is built. Otherwise the null prefix turns into the
     * text null in the path.
     */
    companion object LocalCache {
        var storageDir: String? = null

        fun getJsonPath(guid: String): String {
            return storageDir + guid + ".json"
        }

        fun getTargetImagePath(guid: String): String {
            return storageDir + guid + ".target.jpeg"
        }

        fun getMergeImagePath(guid: String): String {
            return storageDir + guid + ".merge.jpeg"
        }

        /**
         * Reuses the given cluster or creates one. Entries that Detection.fromJson rejects are
         * logged and skipped, and each kept detection gets its JSON index as trackId, so skipped
         * entries leave gaps. Persistent detections replace the old list, while center detections
         * are appended to any already present. The version defaults to Global.retries when the key
         * is absent. Any exception returns null.
         */
        private fun parseCluster(
            json: JSONObject,
            imageAnchorCluster: ImageAnchorCluster?
        ): ImageAnchorCluster? {
            var cluster = imageAnchorCluster
            try {
                if (cluster == null) cluster = ImageAnchorCluster()

                // construct fresh detection list
                val freshDetections = AiDetections()
                val jAiDetections = json.optJSONArray("aiDetections")
                if (jAiDetections != null) {
                    for (i in 0 until jAiDetections.length()) {
                        val detection = Detection.fromJson(jAiDetections.getJSONObject(i))
                        if (detection == null) {
                            logWarning(
                                "ImageAnchorCluster",
                                "Invalid aiDetections: " + json.toString(2)
                            )
                        } else {
                            freshDetections.add(detection)
                            detection.trackId = i
                        }
                    }
                }

                // sort and set new detections
                freshDetections.sortWith(AscendingQComparator)
                cluster.persistentDetections = freshDetections

                // append center detections
                val jAiCenterDetections = json.optJSONArray("aiCenterDetections")
                if (jAiCenterDetections != null) {
                    for (i in 0 until jAiCenterDetections.length()) {
                        val detection = Detection.fromJson(jAiCenterDetections.getJSONObject(i))
                        if (detection == null) {
                            logWarning(
                                "ImageAnchorCluster",
                                "Invalid aiCenterDetections: " + json.toString(2)
                            )
                        } else {
                            // Marks the entry as a center detection, which the entries read from
                            // aiDetections are not.
                            detection.setCenter(true)
                            cluster.persistentCenterDetections.add(detection)
                            detection.trackId = i
                        }
                    }
                }

                if (cluster.persistentCenterDetections.size == 0) {
                    logWarning("ImageAnchorCluster", "No AiCenterDetections")
                }
                if (cluster.persistentDetections.size == 0 && cluster.persistentCenterDetections.size == 0) {
                    logWarning("ImageAnchorCluster", "No AiDetections,  Scene will NEVER be matched")
                }
                cluster.setVersion(json.optInt("version", Global.retries))
                return cluster
            } catch (e: Exception) {
                logWarning("ImageAnchorCluster", "Error reading ImageAnchorCluster " + cluster!!.uuid)
                logException(e)
            }
            return null
        }

        /**
         * Returns null when the file is missing, unreadable or unparsable. The uuid must be set
         * before the read because jsonFilePath is derived from it. The two traces time the file
         * read and the JSON parse separately.
         */
        fun loadFromLocalCache(guid: String, imageAnchorCluster: ImageAnchorCluster?): ImageAnchorCluster? {
            var imageAnchorCluster = imageAnchorCluster
            try {
                if (imageAnchorCluster == null) {
                    imageAnchorCluster = ImageAnchorCluster()
                }
                logInfo("ImageAnchorCluster", "loadFromLocalCache: $guid")
                imageAnchorCluster.uuid = guid

                // start timer
                val traces = TraceRegistry.instance
                traces.anchorClusterFromFileTrace.start()

                // load cluster json
                val jsonString = readFileText(imageAnchorCluster.jsonFilePath)

                // stop timer
                traces.anchorClusterFromFileTrace.stop()
                if (jsonString != null) {

                    // start timer
                    traces.anchorClusterFromJsonTrace.start()
                    val json = JSONObject(jsonString)

                    // stop timer
                    traces.anchorClusterFromJsonTrace.stop()

                    val loaded = parseCluster(json, imageAnchorCluster)
                    // Only a successful parse marks the cluster as loaded from the cache.
                    if (loaded != null) loaded.loadedFromCache = true
                    return loaded
                }
                logWarning(
                    "ImageAnchorCluster",
                    "loadFromLocalCache: imageAnchorCluster file not found: " + imageAnchorCluster.jsonFilePath
                )
                return null
            } catch (e: Exception) {
                logException(e)
            }
            return null
        }
    }
}
