/*
 * Holds one object detection from a camera frame: its label, confidence and screen bounds, a
 * cropped bitmap, image feature maps with their flattened vector and L2 norm, an AR anchor, and
 * frame counters used for scoring and matching. cropDetection cuts the bitmap out of the full
 * camera image, computeFeatures turns that bitmap into feature maps, and the featureMaps setter
 * keeps featureVector and featureNorm in step, so detections can be compared with
 * featureSimilarity or featureDistance. Frame-to-frame tracking merges counts through mergeFrom,
 * refreshes bounds by projecting the anchor, and ranks candidates with computeScore and
 * computeOverlap. toJson and fromJson round-trip this state, and recycle releases the anchor, the
 * features and the bitmap once.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Location
import com.google.ar.core.TrackingState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Detection() {
    var detectionId = ""// also used as file name of the exported jpg
    var label: String = ""
    /**
     * Defaults to -1; it appears as the # number in the anchor and projection log lines.
     */
    var trackId = -1
    var bounds: Rect = Rect()
    /**
     * Starts as NaN; fromJson fills in -99 when the field is absent.
     */
    var confidence = Float.NaN

    /**
     * Flattened copy of featureMaps, written by the featureMaps setter, recycle and fromJson;
     * toJson refuses to serialize without it.
     */
    var featureVector: FloatArray? = null
        private set

    /**
     * Assigning non-null maps also recomputes featureVector and featureNorm, so the three stay
     * consistent; assigning null clears only this field and leaves the other two as they were.
     */
    var featureMaps: Array<Array<FloatArray>>? = null
        set(featureMaps) {
            field = featureMaps
            if (featureMaps != null) {
                featureVector =
                    Util.flatten(featureMaps)
                featureNorm = ImageSimilarity.l2Norm(featureMaps)
            }
        }
    /**
     * L2 norm of featureMaps, passed along with the maps to normalizedDotProduct in
     * featureDistance.
     */
    var featureNorm = Double.NaN
    var detectionBitmap: Bitmap? = null

    var location: Location? = null

    // ar core specific
    val anchors = AnchorHolder()

    // scoring stuff
    var hitCount = 1
    /**
     * -1 means not yet known; mergeFrom copies the other detection's value only while this is
     * still -1.
     */
    var firstSeenFrame = -1
    /**
     * Compared with FrameClock.currentFrame() in getFramesSinceLastSeen, which feeds computeScore.
     */
    var lastSeenFrame = 0
    var weight = 0f
        private set
    /**
     * Squared center distances to the previous and next detection, set by updateDistances;
     * Int.MAX_VALUE marks a neighbour that has not been linked yet.
     */
    private var distancePrev = Int.MAX_VALUE
    private var distanceNext = Int.MAX_VALUE

    // similarity
    var startFrame = 0
    /**
     * A value of -1 makes getFramesSinceAnchor return -1.
     */
    var anchorFrame = 0
    var minDistance = 0
    var similarity = 0f
    var matchedDetection: Detection? = null
    var matchScore = 0f
    var matchedScene: Scene? = null
        private set
    /**
     * Set by setCenter and fromJson; toJson writes it only when true.
     */
    private var center = false
    var id = -1
    var recycled = false
        private set

    fun markRecycled() {
        this.recycled = true
    }

    fun setCenter(center: Boolean) {
        this.center = center
    }

    /**
     * True when flagged through setCenter or when the label contains "center", so a label such as
     * "center_1" counts even with the flag false.
     */
    val isCenter: Boolean
        get() = center || label.contains("center")

    fun isCenterDetection() = isCenter

    fun getCenter() = center

    fun getImage() = detectionBitmap

    fun getTrackingId() = trackId

    fun getNumOfSightings() = hitCount

    fun getBestSimilarity() = similarity

    fun setBestSimilarity(value: Float) {
        similarity = value
    }

    /**
     * Full containment check: every edge of bounds must lie on or within cameraRect, so a box that
     * sticks out by one pixel gives false, which computeScore turns into 0.
     */
    fun isInside(cameraRect: Rect): Boolean {
        return (bounds.left >= cameraRect.left && bounds.right <= cameraRect.right &&
                bounds.top >= cameraRect.top && bounds.bottom <= cameraRect.bottom)
    }

    /**
     * Synchronized and guarded by the recycled flag, so repeated calls, including the one from
     * finalize, release resources only once. The bitmap is read into a local and the field cleared
     * before recycling, so later readers see null rather than a recycled bitmap.
     */
    @Synchronized
    fun recycle() {
        if (recycled) return
        recycled = true

        anchors.detachAnchor()
        featureVector = null
        featureMaps = null
        val detectionBitmapLocal = detectionBitmap
        this.detectionBitmap = null
        if (detectionBitmapLocal == null) return
        if (detectionBitmapLocal.isRecycled) return
        detectionBitmapLocal.recycle()
    }

    /**
     * Creates an anchor only when none exists, at the scene pose under the center of bounds; if no
     * pose is found nothing is anchored and a later call can try again. After creating it,
     * checkCenterAnchor logs how far the anchor reprojects from the box center.
     */
    fun ensureCenterAnchor(frozenArCoreScene: FrozenArCoreScene) {
        if (anchors.getAnchor() == null) {
            val pose = frozenArCoreScene.getPoseForRectCenter(
                bounds
            )
            if (pose != null) {
                anchors.setAnchor(frozenArCoreScene.createAnchor(pose))
                checkCenterAnchor("setCenterAnchor", frozenArCoreScene)
            }
        }
    }

    /**
     * Extracts features once from detectionBitmap; later calls return early because featureMaps is
     * already set. A recycled detection only logs a warning here, and because its bitmap was
     * cleared it then ends at the null-bitmap message.
     */
    @Synchronized
    fun computeFeatures() {
        if (recycled) AppLogger.logWarning("AiDetection", "(BITNULL) THIS IS ALREADY RECYCLED")

        if (featureMaps != null) return
        if (detectionBitmap != null) featureMaps =
            ImageSimilarity.extractFeatures(
                detectionBitmap!!
            )
        else Util.logMessage("Detection Bitmap was null")
    }

    /**
     * Links this detection with its successor: the same squared center distance becomes this one's
     * distanceNext and next's distancePrev, which getTotalDistance later sums.
     */
    fun updateDistances(next: Detection) {
        val distance = centerDistanceSquared(next)
        next.distancePrev = distance
        distanceNext = distance
    }

    /**
     * Squared Euclidean distance between the box centers, with no square root taken; centers 3
     * apart in x and 4 apart in y give 25.
     */
    private fun centerDistanceSquared(other: Detection): Int {
        val dx = Math.abs(other.bounds.centerX() - bounds.centerX())
        val dy = Math.abs(other.bounds.centerY() - bounds.centerY())
        return dx * dx + dy * dy
    }

    /**
     * Equal by identity or by label, confidence and bounds together. Float comparison follows IEEE
     * rules, so a NaN confidence never matches and two detections with NaN confidence are equal
     * only when they are the same instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Detection) {
            return (other === this || other.label == this.label && other.confidence == this.confidence && other.bounds == this.bounds)
        }
        return false
    }

    protected fun finalize() {
        recycle()
    }

    /**
     * Checks only while Global.isPendingSync is set and otherwise returns true. The anchor
     * translation is projected to the screen and compared with the box center; a gap above 5
     * pixels on either axis is logged and gives false, while a missing anchor is only logged and
     * still gives true.
     */
    fun checkCenterAnchor(checkPoint: String, frozenArCoreScene: FrozenArCoreScene): Boolean {
        var result = true
        if (Global.isPendingSync) {
            val anchor = anchor
            val r = bounds

            if (null == anchor) {
                AppLogger.logVerbose(
                    "AiDetection",
                    checkPoint + ": no arCoreAnchor for #" + trackId + ": " + label
                )
            } else {
                val outPoint = frozenArCoreScene.projectToScreen(anchor.pose.translation)

                val dx = outPoint.x - r.centerX().toFloat()
                val dy = outPoint.y - r.centerY().toFloat()
                if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                    AppLogger.logInfo(
                        "AiDetection",
                        "checkCenterAnchor failed: #" + trackId + " " + label + " dx=" + dx + "  (ist " + outPoint.x + " soll " + r.centerX() + ") dy=" + dy + "  (" + outPoint.y + " " + r.centerY() + ") "
                    )
                    result = false
                }
            }
        }
        return result
    }

    /**
     * For example, current frame 120 and lastSeenFrame 117 give 3.
     */
    fun getFramesSinceLastSeen(): Int {
        return FrameClock.currentFrame() - this.lastSeenFrame
    }

    fun getFramesSinceAnchor(frozenArCoreScene: FrozenArCoreScene): Int {
        return if (anchorFrame == -1) -1 else FrameClock.currentFrame() - anchorFrame
    }

    /**
     * Gives 0 when either side lacks feature maps; otherwise the result comes from
     * normalizedDotProduct using both precomputed norms.
     */
    fun featureDistance(other: Detection): Float {
        val aMaps = this.featureMaps
        val bMaps = other.featureMaps

        return if (aMaps != null && bMaps != null) {
            ImageSimilarity.normalizedDotProduct(
                aMaps,
                featureNorm,
                bMaps,
                other.featureNorm
            )
        } else 0f
    }

    /**
     * Same null handling as featureDistance, but it calls cosineSimilarity on the maps without the
     * stored norms.
     */
    fun featureSimilarity(other: Detection): Float {
        val aMaps = this.featureMaps
        val bMaps = other.featureMaps

        return if (aMaps != null && bMaps != null) {
            ImageSimilarity.cosineSimilarity(aMaps, bMaps)
        } else 0f
    }

    /**
     * Label "cup" matched to "mug" at similarity 0.873 gives "cup->mug 87", because toInt
     * truncates the percentage.
     */
    fun describeMatch(): String {
        val matched = matchedDetection
        if (matched == null) {
            return "--"
        } else {
            return (label + "->"
                    + matched.label + " " + (similarity * 100).toInt())
        }
    }

    /**
     * Folds another sighting of the same object into this one: latest lastSeenFrame, earliest
     * startFrame, smallest minDistance and summed hitCount; hit counts 2 and 3 give 5, which
     * raises the hit-count part of computeScore.
     */
    fun mergeFrom(lastFrameDetection: Detection) {
        lastSeenFrame = Math.max(lastSeenFrame, lastFrameDetection.lastSeenFrame)
        startFrame = Math.min(startFrame, lastFrameDetection.startFrame)
        minDistance = Math.min(minDistance, lastFrameDetection.minDistance)
        hitCount += lastFrameDetection.hitCount
        if (firstSeenFrame == -1) {
            firstSeenFrame = lastFrameDetection.firstSeenFrame
        }
    }

    /**
     * Crops with the box rebuilt around its center by getCenteredBounds rather than with bounds
     * directly.
     */
    fun cropDetection(fullCameraImage: Bitmap, index: Int): Boolean {
        val detectionBounds = getCenteredBounds()
        return cropBitmap(fullCameraImage, detectionBounds, index)
    }

    /**
     * Re-centers a box of the current width and height on the screen projection of the anchor, but
     * only while the anchor is TRACKING; otherwise it logs the reason and returns null. With
     * square set, both halves take the larger value, so a 40×20 box becomes 40×40 around the
     * projected point.
     */
    fun projectBounds(frozenArCoreScene: FrozenArCoreScene, square: Boolean): Rect? {
        val anchor = anchor

        if (anchor != null && anchor.trackingState == TrackingState.TRACKING) {
            val objectPosition =
                anchor.pose.translation
            val arPos =
                frozenArCoreScene.projectToScreen(objectPosition)
            var halfWidth = bounds.width() / 2
            var halfHeight = bounds.height() / 2
            if (square) {
                halfWidth = Math.max(halfWidth, halfHeight)
                halfHeight = halfWidth
            }

            val newBounds = Rect(
                arPos.x - halfWidth, arPos.y - halfHeight,
                arPos.x + halfWidth, arPos.y + halfHeight
            )
            return newBounds
        } else {
            if (anchor == null) {
                AppLogger.logInfo(
                    "AiDetection",
                    trackId.toString() + ":  positionInCurrentFrame: NO arCoreAnchor"
                )
            } else {
                AppLogger.logInfo(
                    "AiDetection",
                    trackId.toString() + ":  positionInCurrentFrame: arCoreAnchor is NOT tracking"
                )
            }
            return null
        }
    }

    /**
     * An existing crop is kept and reported as success. Otherwise the rect must lie fully inside
     * the image, or false is returned with no bitmap; exceptions from createBitmap are logged with
     * the rect and also give false.
     */
    private fun cropBitmap(bitmap: Bitmap, r: Rect, index: Int): Boolean {
        try {
            if (detectionBitmap != null) {
                return true
            }
            val cropRegion = Rect(0, 0, bitmap.width, bitmap.height)
            if (cropRegion.contains(r)) {
                detectionBitmap = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height())
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            AppLogger.logWarning(
                "AiDetection",
                "r: " + r.left + ", " + r.top + ", " + r.width() + ", " + r.height()
            )
            Util.logException(e)
            return false
        }
    }

    /**
     * Read from the anchor holder on every access; null when it holds none.
     */
    val anchor: ArAnchor?
        get() = anchors.getAnchor()

    val area: Int
        get() = bounds.width() * bounds.height()

    /**
     * Returns null when featureVector is missing, so features must have been computed first. The
     * vector is stored compressed, or with exportFiles as a plain JSON number array plus a JPEG
     * named by detectionId in the local cache. A matched detection is nested through its own
     * toJson with the default argument, so the nested copy is always compressed and writes no
     * files.
     */
    fun toJson(exportFiles: Boolean = false): JSONObject? {
        try {
            val json = JSONObject()
            anchors.writeJson(json)
            json.put("label", label)
            json.put("rl", bounds.left)
            json.put("rt", bounds.top)
            json.put("rr", bounds.right)
            json.put("rb", bounds.bottom)
            json.put("conf", confidence.toDouble())
            json.put("id", detectionId)
            // Non-center detections get their anchor data written here.
            if (center) json.put("center", center)
            else anchors.writeJson(json)

            val matchedDetectionLocal = matchedDetection
            if (matchedDetectionLocal != null) {
                json.put("matchedDetection", matchedDetectionLocal.toJson())
            }

            val featureVectorLocal = featureVector

            if (featureVectorLocal == null) {
                Util.logException(Exception("featureVector == null: $label"))
                return null
            }

            val compressedFloats = Compressor.compressFloats(featureVectorLocal)

            if (exportFiles) {
                val ja = JSONArray()
                for (f in featureVector!!) ja.put(f)
                json.put("fVc", ja)
            } else {
                json.put("fVc", compressedFloats)
            }
            json.put("fVcNorm", featureNorm)

            if (detectionBitmap != null) {
                val bmpDetect = BitmapUtils.encodeBitmapToBase64(detectionBitmap!!)
                json.put("bmpDetect", bmpDetect)

                if (exportFiles) {
                    BitmapUtils.saveJpeg(
                        detectionBitmap!!,
                        StoragePaths.localCache.basePath() + detectionId + ".jpg"
                    )
                }
            } else {
                Util.logMessage("detectionBitmap != null")
            }

            // Zero or negative similarity is left out; fromJson reads a missing value back as 0.
            if (similarity > 0) {
                json.put("similarity", similarity)
            }
            return json
        } catch (e: Exception) {
            Util.logException(e)
            return null
        }
    }


    /**
     * Rebuilds a Detection from toJson output. Missing fields fall back to defaults (confidence
     * -99, zero bounds, no features, no bitmap), and only a JSONException makes it return null; a
     * feature string that fails to decompress is logged and leaves the features empty.
     */
    companion object Factory {
        fun fromJson(json: JSONObject): Detection? {
            TraceRegistry.aiDetectionLoadTrace.start()
            val det = Detection()

            try {
                val label: String = json.optString("label")

                // Anchors are loaded only for non-center detections, mirroring toJson.
                det.center = json.optBoolean("center", false)
                if (!det.center) det.anchors.loadFromJson(json)

                det.label = label
                det.detectionId = json.optString("id")
                det.confidence = json.optDouble("conf", -99.0).toFloat()

                val rl: Int = json.optInt("rl")
                val rt: Int = json.optInt("rt")
                val rr: Int = json.optInt("rr")
                val rb: Int = json.optInt("rb")

                det.bounds = Rect(rl, rt, rr, rb)

                val featureVectStr: String = json.optString("fVc", "")
                if (featureVectStr != "") {
                    TraceRegistry.featureVectorLoadTrace.start()

                    val fv: FloatArray? = try {
                        Compressor.decompressFloats(featureVectStr)
                    } catch (e: Exception) {
                        Util.logException(e)
                        null
                    }
                    det.featureNorm = json.optDouble("fVcNorm", Double.NaN)
                    TraceRegistry.featureVectorLoadTrace.stop()
                    det.featureVector = fv
                    if (fv != null) {
                        // Reshapes the flat vector with dimensions 5, 5 and 384; through the
                        // featureMaps setter this also recomputes featureVector and featureNorm
                        // from the maps.
                        det.featureMaps = Util.toFloat3D(
                            fv,
                            5,
                            5,
                            384
                        )
                    }
                    // Fallback for a missing norm whenever feature maps exist.
                    if (det.featureNorm.isNaN()) {
                        val featureMaps = det.featureMaps
                        if (featureMaps != null) {
                            det.featureNorm = ImageSimilarity.l2Norm(featureMaps)
                        }
                    }
                }

                val bmpDetStr: String = json.optString("bmpDetect", "")
                if (bmpDetStr != "") {
                    val bmpDetect = BitmapUtils.decodeBase64Bitmap(bmpDetStr)
                    det.detectionBitmap = bmpDetect
                }

                det.similarity = json.optDouble("similarity", 0.0).toFloat()

                // Nested matches are loaded recursively; a nested failure leaves matchedDetection
                // null while this detection still loads.
                val matchedDetectionJson = json.optJSONObject("matchedDetection")
                if (matchedDetectionJson != null) {
                    det.matchedDetection =
                        fromJson(
                            matchedDetectionJson
                        )
                }
                TraceRegistry.aiDetectionLoadTrace.stop()
                return det
            } catch (e: JSONException) {
                Util.logException(e)
            }
            // Reached only after a JSONException; the trace is stopped here too, so start and stop
            // stay paired.
            TraceRegistry.aiDetectionLoadTrace.stop()
            return null
        }
    }

    /**
     * Bounds stay unchanged when the anchor cannot be projected.
     */
    fun updateBounds(currentFramePointCloud: FrozenArCoreScene) {
        val newBounds = projectBounds(currentFramePointCloud, false)
        if (newBounds != null) {
            this.bounds = newBounds
        }
    }

    /**
     * Keeps the best score seen. Only a strictly greater score replaces the stored one, so an
     * equal score keeps the first scene, and because similarity starts at 0, non-positive scores
     * are never stored.
     */
    fun updateMatch(score: Float, foundInScene: Scene) {
        if (score > similarity) {
            this.similarity = score
            this.matchedScene = foundInScene
        }
    }

    /**
     * Rebuilds the box from its center and integer half sizes, which drops a pixel on odd sizes:
     * left 0 and right 11 give half width 5 and center 5, so the result spans 0 to 10.
     */
    fun getCenteredBounds(): Rect {
        val halfWidth = bounds.width() / 2
        val halfHeight = bounds.height() / 2
        val cX: Int = bounds.centerX()
        val cY: Int = bounds.centerY()
        val detectionBounds = Rect(
            cX - halfWidth,
            cY - halfHeight,
            cX + halfWidth,
            cY + halfHeight
        )
        return detectionBounds
    }

    /**
     * Intersection over union of the centered boxes, or 0 when they do not intersect. Two 10×10
     * boxes at left 0 and left 5 share an area of 50, the union area is 100 + 100 - 50 = 150, and
     * the result is about 0.33.
     */
    fun computeOverlap(other: Detection): Float {
        val a = this.getCenteredBounds()
        val b = other.getCenteredBounds()
        val intersection = Rect(b)
        var result = 0f
        if (intersection.intersect(a)) {
            // Compute union as a + b - intersection
            val union = Rect(b)
            union.union(a)
            val intArea = intersection.width() * intersection.height()
            val unionArea = (a.width() * a.height() + b.width() * b.height() - intArea)
            result = intArea.toFloat() / unionArea
            AppLogger.logInfo(
                "AiDetection", "overlapp " + id + "/" + other.id + "  " + unionArea + "/"
                        + intArea + "/" + result
            )
            return result
        } else {
            return result
        }
    }

    /**
     * Sum of three parts: hit count capped at 10 and divided by 10, a quadratic falloff over
     * frames since last seen capped at 10, and 1 when the box is inside rect. For 4 hits, last
     * seen 3 frames ago and inside, the score is 0.4 + 0.49 + 1 = 1.89; any exception scores 0.
     */
    fun computeScore(rect: Rect, frozenArCoreScene: FrozenArCoreScene): Float {
        try {
            val scoreFromHitCount: Float = (Math.min(hitCount, 10) / 10.0f)
            val framesSinceLastSeen: Int = Math.min(
                getFramesSinceLastSeen(),
                10
            )
            val scoreForTimeSinceLastSeen: Float = (((10.0f - framesSinceLastSeen)
                    * (10.0f - framesSinceLastSeen)) / 100.0f)
            val scoreIsInside = if (isInside(rect)) 1f else 0f
            return scoreFromHitCount + scoreForTimeSinceLastSeen + scoreIsInside
        } catch (e: Exception) {
            Util.logException(e)
        }
        return 0f
    }

    /**
     * Gives Int.MAX_VALUE unless updateDistances has linked both neighbours, so the sum is never
     * taken with the sentinel.
     */
    fun getTotalDistance(): Int {
        return if (distancePrev == Int.MAX_VALUE || distanceNext == Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            distancePrev + distanceNext
        }
    }
}
