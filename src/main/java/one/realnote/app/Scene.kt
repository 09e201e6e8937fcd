/*
 * Models one placed note and carries it between disk, server, display and matching. A scene is
 * read from or written to <guid>.json in scenesDirectory through fromJson and toJson, with its
 * bitmaps written as JPEG files beside it. Master and attached links form a tree that is resolved
 * lazily through Scenes. Per frame, a matched scene is positioned through its first
 * ImageAnchorCluster, and a GPS scene through its distance and bearing from the camera. Changes
 * reach the server through SceneUploadQueue and reach other devices' attached scenes through
 * updateFromSocketIO.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.location.Location
import com.facebook.react.bridge.WritableNativeMap
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.http.SceneUploadQueue
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.sin

/**
 * One placed note: its guid, master/reference links and attached children, one ContentDisplay
 * (which holds the Note), image anchor clusters for matching and a GPS location with its distance
 * class. Stored as <guid>.json in the scenes directory, its images next to it.
 */
class Scene {

    /**
     * Thresholds are in metres, and fromAccuracyAndDistance depends on the declaration order here,
     * from the nearest class to the farthest.
     */
    enum class DistanceCategory(val threshold: Int) {
        CloseEnoughToMatch(50),
        TooFarToMatchButInArea(500),
        FarAway(Int.MAX_VALUE);

        companion object {
            /** The distance less both accuracies picks the first class whose threshold it is within. */
            fun fromAccuracyAndDistance(geoAccuracy: Float, currentAccuracy: Float, distance: Float): DistanceCategory {
                // Both accuracies are subtracted so that an uncertain fix still counts as near.
                // For example, a distance of 80 with accuracies of 20 and 15 gives 45, which is
                // CloseEnoughToMatch. A distance of 600 with accuracies of 30 and 20 gives 550,
                // which is FarAway.
                val d = distance - geoAccuracy - currentAccuracy
                // FarAway's Int.MAX_VALUE threshold catches any finite d that the two smaller
                // thresholds miss.
                return values().first { d <= it.threshold }
            }
        }
    }

    /**
     * Numbering is per process and starts at 1. It separates two in-memory objects that share a
     * guid, and toString uses it.
     */
    val instanceId = nextInstanceId.incrementAndGet()
    /**
     * Any scene read by fromJson has this random value replaced by the stored guid.
     */
    var guid: String = UUID.randomUUID().toString()
    var userId = ""
    var description = ""
    var command = ""
    var address = ""
    /**
     * A scene loaded from JSON takes the stored version, or 1 when the field is absent.
     */
    private var sceneVersion = CURRENT_VERSION
    /** Time of the last change; sent and compared as lastModified. */
    var dateCreated: DateTime? = DateTime(DateTimeZone.UTC).plusSeconds(1).withMillisOfSecond(0)

    /**
     * This link is resolved on demand by referenceScene.
     */
    var referenceGuid: String? = null
    var masterSceneGuid: String? = null
    /**
     * The property and the function with the same name give the same answer.
     */
    val hasMasterSceneGuid: Boolean get() = masterSceneGuid != null
    fun hasMasterSceneGuid(): Boolean = masterSceneGuid != null
    fun hasReferenceGuid(): Boolean = referenceGuid != null
    /** Set on a scene loaded as another scene's reference; such scenes stay out of Scenes. */
    var isMasterReferenced = false

    /**
     * The getter resolves the guid through Scenes on first use and caches the result. A failed
     * lookup is not cached, so each later access tries again.
     */
    var masterScene: Scene? = null
        get() {
            val masterGuid = masterSceneGuid
            if (field == null && masterGuid != null) field = Scenes.instance.findSceneOrChildByGuid(masterGuid)
            return field
        }
        set(value) {
            field = value
            // Clearing the master leaves masterSceneGuid in place, so the next get can find the
            // same master again.
            if (value != null) masterSceneGuid = value.guid
        }

    fun resolveMasterScene(): Scene? = masterScene

    /** The top of the master chain, this scene itself when it has no master. */
    val rootMasterScene: Scene
        get() {
            var scene = this
            // The walk follows masterScene links until one is null. Those links must not form a
            // cycle, or this loop never ends.
            while (true) scene = scene.masterScene ?: return scene
        }

    /**
     * This field caches the last resolved reference scene and is checked against referenceGuid on
     * each access.
     */
    private var loadedReference: Scene? = null
    val referenceScene: Scene?
        get() {
            val refGuid = referenceGuid ?: return null
            // Lookup runs only when the guid has changed or nothing is cached. A reference that
            // was found neither in Scenes nor on disk is therefore looked up again each time.
            if (loadedReference?.guid != refGuid) {
                loadedReference = Scenes.instance.findSceneByGuid(refGuid)
                    ?: loadFromLocalCache(refGuid)?.also { it.isMasterReferenced = true }
            }
            return loadedReference
        }

    /**
     * Assigning a list points each child's master at this scene, which also sets each child's
     * masterSceneGuid.
     */
    var attachedScenes: ArrayList<Scene>? = null
        set(value) {
            field = value
            value?.forEach { it.masterScene = this }
        }

    fun attachScene(scene: Scene) {
        scene.masterScene = this
        // The list is created on the first attach.
        val list = attachedScenes ?: ArrayList<Scene>().also { attachedScenes = it }
        // Scene does not override equals, so this only stops the same object from being added
        // twice.
        if (!list.contains(scene)) list.add(scene)
    }

    fun detachFromMaster() {
        // Only the master's list is changed. This scene's masterScene and masterSceneGuid stay
        // set.
        masterScene?.attachedScenes?.remove(this)
    }

    /** This scene when the guid is its own, else the attached scene with that guid. */
    fun findAttachedSceneByGuid(guid: String): Scene? {
        if (this.guid == guid) return this
        // The search is depth first through the whole attached tree and returns the first match.
        attachedScenes?.forEach { child -> child.findAttachedSceneByGuid(guid)?.let { return it } }
        return null
    }

    var isPlayground = false
    var isInitialShare = false
    var isShared = false
    var isDeleted = false
    var isReloadPending = false
    var isSynced = false
    var isLocalOnly = false
    var useLocationOnly = false
    var isInMemory = false
    var isAnchorDisplayed = false
    var xSize = 0
    var zSize = 0
    val busy = AtomicBoolean(false)
    private val errorStatuses = ArrayList<String>()
    private var parsed = true

    /**
     * An empty userId never counts as the user's own, even when Global.userId is empty too.
     */
    val isCreatedByUser: Boolean get() = userId.isNotEmpty() && userId == Global.userId
    /** Welcome and test scenes, which show an anchor, do not count as connected notes. */
    val isExcludedFromCounts: Boolean get() = isAnchorDisplayed
    /** The preview scene being placed, or the pending playground scene. */
    val isCurrentScene: Boolean get() = this === Scenes.selectedScene || this === Scenes.pendingScene
    /**
     * A scene is placed as soon as its display's persistent pose holds an anchor.
     */
    val isPlaced: Boolean get() = contentDisplay.persistentPose.getAnchor() != null
    val isDisplayed: Boolean get() = isInMemory && contentDisplay.visible
    val isPlaceable: Boolean get() = isValid()

    /**
     * parsed is false only for a scene whose fromJson failed in loadFromLocalCache.
     */
    fun isValid(): Boolean = parsed && guid.isNotEmpty()
    fun hasErrorStatuses(): Boolean = errorStatuses.isNotEmpty()
    fun addErrorStatus(status: String) {
        errorStatuses.add(status)
    }
    fun getVersion(): Int = sceneVersion

    /** Only a scene that was never written to this phone is remote only. */
    fun isRemoteOnly(): Boolean = !File(getJsonPath()).exists()

    // Location and distance

    var placementType = LocationMode.MATCHING
    val isGpsPlacement: Boolean get() = placementType == LocationMode.GPS
    var location = Location("scene")
    var distanceCategory = DistanceCategory.FarAway
    var distanceToGps = Float.MAX_VALUE
    /** Compass heading of the scene's origin, so AR directions can be turned into compass ones. */
    private var northOffset = 0f
    /** World pose of the scene's origin: the frozen camera pose, or the pose found by matching. */
    private var sceneAnchor: AnchorPose? = null

    fun updateLocationFromMaster() {
        // The copy constructor keeps later edits to this location off the master's Location. With
        // no resolvable master, the current device fix is used instead.
        location = Location(resolveMasterScene()?.location ?: LocationService.getInstance().getCurrentLocation())
    }

    fun classifyDistance(current: Location) {
        // The result is in metres. updateGpsDistance also reads distanceToGps to place the note.
        distanceToGps = current.distanceTo(location)
        distanceCategory = DistanceCategory.fromAccuracyAndDistance(location.accuracy, current.accuracy, distanceToGps)
    }

    /** Metres from the given location, or from the current one when null. */
    fun distanceToLocation(from: Location?): Float = (from ?: LocationService.getInstance().getCurrentLocation()).distanceTo(location)

    /** Compass bearing (0..360) from the given location, or from the current one, to this scene. */
    fun getBearing(from: Location?): Double =
        ((from ?: LocationService.getInstance().getCurrentLocation()).bearingTo(location).toDouble() + 360.0) % 360.0

    /**
     * This is the compass azimuth recorded at the last updateFromFrozenScene that had a reading.
     * It is written to JSON.
     */
    fun getNorthOffset(): Float = northOffset

    fun getSceneAnchor(): AnchorPose? = sceneAnchor

    // Display

    val contentDisplay = ContentDisplay(this)
    var imageText = ""
    var isTouched = false

    /**
     * Focus goes to the display, which holds this scene's note.
     */
    fun focusNote() {
        contentDisplay.onFocusChanged(true)
    }

    fun hideFromView() {
        contentDisplay.visible = false
    }

    fun notifyNoteOutOfFocus(contentGuid: String, keepFocus: Boolean) {
        // Focus is cleared only when this scene is the current event listener and the note that
        // lost focus is its own.
        if (!keepFocus && Global.eventListener === this && contentDisplay.content.guid == contentGuid) {
            SceneManager.getInstance().onNoteFocusChanged(null)
        }
    }

    /** Loads what matching needs (the clusters); false when a matched scene has none. */
    fun loadIntoMemory(): Boolean {
        // GPS notes need no clusters to be placed, so they always report success here.
        if (isGpsPlacement) return true
        for (cluster in imageAnchorClusters) {
            // Each cluster's stored data is read into the existing cluster object.
            ImageAnchorCluster.loadFromLocalCache(cluster.uuid, cluster)
        }
        return imageAnchorClusters.isNotEmpty()
    }

    fun removeFromMemory() {
        isInMemory = false
        contentDisplay.removeFromMemory()
        // Attached scenes leave memory with their master.
        attachedScenes?.forEach { it.removeFromMemory() }
    }

    /** Brings the display up to date and writes the scene with its images. */
    fun refreshDisplay() {
        // A child that is not shown yet is connected once its master is in memory.
        if (hasMasterSceneGuid && !isInMemory && masterScene?.isInMemory == true) contentDisplay.connectToMaster()
        KotlinUtils.runOnUiThread("refreshDisplay") { contentDisplay.refreshTexture() }
        // An initial share is not saved locally.
        if (!isInitialShare) saveToLocalCache(true, true)
    }

    fun resetDetectionAnchors() {
        // Only the first cluster's detections release their anchors.
        imageAnchorCluster?.persistentDetections?.forEach { it.anchors.releaseAnchor() }
    }

    fun setDisplayAnchor(anchor: ArAnchor?, frozenArCoreScene: FrozenArCoreScene) {
        if (anchor != null) contentDisplay.placeAtAnchor(anchor)
        // sceneAnchor takes the frame's yaw-only camera pose even when no anchor was given. It
        // stays unchanged when the frame has no camera pose.
        sceneAnchor = frozenArCoreScene.getCameraPose()?.yawOnly()
    }

    fun updateDisplayPose(pose: AnchorPose, frozenArCoreScene: FrozenArCoreScene) {
        contentDisplay.applyPoses(pose)
    }

    /** Re-places a scene in memory each frame; GPS notes are kept on the floor. */
    fun applyPlacement(frozenArCoreScene: FrozenArCoreScene) {
        // Before the stored pose is applied, GPS notes get their height updated against the frame.
        if (isGpsPlacement) contentDisplay.updateHeight(frozenArCoreScene)
        contentDisplay.persistentPose.getCurrentPose()?.let { contentDisplay.applyPoses(it) }
    }

    /** Freezes the display and detection poses against the frame's camera. */
    fun updateFromFrozenScene(frozenArCoreScene: FrozenArCoreScene) {
        // Without a camera pose, the scene keeps all of its previous frozen poses.
        val origin = frozenArCoreScene.getCameraPose()?.yawOnly() ?: return
        sceneAnchor = origin
        val azimuth = LocationService.getInstance().getAzimuth()
        // With no compass reading yet, the last northOffset is kept.
        if (!azimuth.isNaN()) northOffset = azimuth.toFloat()
        contentDisplay.freezePose(origin)
        // Display and detections are frozen against the same origin, so their relative poses
        // agree.
        imageAnchorCluster?.freezePoses(origin)
    }

    /** Places a GPS note that is close enough at its distance and bearing from the camera. */
    fun updateGpsDistance(frozenArCoreScene: FrozenArCoreScene) {
        val current = LocationService.getInstance().getCurrentLocation()
        classifyDistance(current)
        // Only unplaced GPS notes in the nearest distance class are placed. Every other scene just
        // has its distance updated.
        if (!isGpsPlacement || distanceCategory != DistanceCategory.CloseEnoughToMatch || isPlaced) return
        val camera = frozenArCoreScene.getCameraPose() ?: return
        val floor = frozenArCoreScene.getFloorPose(false)
        // Angle from the camera's forward direction to the note, counter-clockwise seen from above.
        val azimuth = LocationService.getInstance().getAzimuth()
        // Without a compass reading the angle cannot be formed, so placement waits for a later
        // frame.
        if (azimuth.isNaN()) return
        // The angle is the heading minus the bearing. For example, a heading of 90 (facing east)
        // and a bearing of 0 (note to the north) give 90°, which turns the forward direction a
        // quarter turn to the left.
        val angle = Math.toRadians(azimuth - getBearing(current))
        val forward = camera.yawOnly().forwardDirection
        // This rotates the horizontal forward vector about the vertical axis by angle. With angle
        // 90°, (x, z) becomes (forward.z, -forward.x).
        val x = forward.x * cos(angle) + forward.z * sin(angle)
        val z = -forward.x * sin(angle) + forward.z * cos(angle)
        val t = camera.translation
        // The floor height is used when one is found. Otherwise the note goes defaultHeight below
        // the camera.
        val y = floor?.translation?.get(1) ?: (t[1] - contentDisplay.defaultHeight)
        // The position is the camera plus the rotated unit direction times the distance in metres.
        // Its orientation matches the camera's yaw.
        val pose = Pose(floatArrayOf(t[0] + (x * distanceToGps).toFloat(), y, t[2] + (z * distanceToGps).toFloat()),
            camera.yawOnly().rotationQuaternion)
        val anchor = frozenArCoreScene.createAnchor(pose, AnchorType.FloorAnchor) ?: return
        // The scene counts as in memory only after placement reports success.
        contentDisplay.placeAtAnchor(anchor).thenAccept { if (it) isInMemory = true }
    }

    // Matching

    val imageAnchorClusters = ArrayList<ImageAnchorCluster>()
    /**
     * Only the first cluster is exposed here. Assigning replaces all clusters with at most one,
     * and null clears them.
     */
    var imageAnchorCluster: ImageAnchorCluster?
        get() = imageAnchorClusters.firstOrNull()
        set(value) {
            imageAnchorClusters.clear()
            if (value != null) imageAnchorClusters.add(value)
        }

    fun addImageAnchorCluster() {
        imageAnchorClusters.add(ImageAnchorCluster())
    }

    /**
     * This is null when the scene has no cluster.
     */
    fun getImageAnchorClusterPath(): String? = imageAnchorCluster?.let { ImageAnchorCluster.getJsonPath(it.uuid) }

    /**
     * A scene with no cluster never matches.
     */
    fun matchesFrozenScene(frozenArCoreScene: FrozenArCoreScene): Boolean =
        imageAnchorCluster?.matchScene(this, frozenArCoreScene) ?: false

    /**
     * After a match, the best matched detection maps the stored frame onto the world; the display
     * is placed at its stored pose in that frame.
     */
    fun connectToCurrentScene(frozenArCoreScene: FrozenArCoreScene) {
        // Each missing piece (best detection, stored pose, current pose, display pose, anchor)
        // ends the method without placing anything.
        val best = imageAnchorCluster?.getBestDetection() ?: return
        val stored = best.anchors.getPersistentPose() ?: return
        val current = best.matchedDetection?.anchors?.getCurrentPose() ?: return
        // The transform maps the stored frame onto today's world. It becomes sceneAnchor and is
        // composed with the display's stored pose.
        val transform = best.anchors.relativeTransform(stored, current)
        sceneAnchor = transform
        val displayPose = contentDisplay.persistentPose.getPersistentPose() ?: return
        val anchor = frozenArCoreScene.createAnchor(transform.compose(displayPose), displayPose.anchorType) ?: return
        contentDisplay.placeAtAnchor(anchor).thenAccept { placed ->
            if (placed) {
                isInMemory = true
                // Counts are refreshed only when placement succeeds.
                Scenes.instance.updateSceneCounts()
            }
        }
    }

    /**
     * This is empty when there is no cluster or no best detection.
     */
    fun getMatchingInfo(): String = imageAnchorCluster?.getBestDetection()?.describeMatch() ?: ""

    fun startAnalysis() {
        // Recording the guid in the developer settings is the only effect shown here.
        AppPreferences.instance.getDeveloperSettings().setAnalyzedSceneGuid(guid)
    }

    /**
     * This is also true when there is no fragment or camera, since a null tracking state is not
     * TRACKING.
     */
    fun hasCameraWarning(): Boolean =
        RealnoteSceneViewFragment.instance?.getArCamera()?.trackingState != TrackingState.TRACKING

    fun hasMovementWarning(): Boolean =
        RealnoteSceneViewFragment.instance?.getArCamera()?.trackingFailureReason == TrackingFailureReason.EXCESSIVE_MOTION

    // Images

    private var targetImage: Bitmap? = null
    private var listImage: Bitmap? = null
    var screenshotImage: Bitmap? = null

    /**
     * The paths are plain concatenation, so scenesDirectory must end with a separator.
     */
    val screenshotPath: String get() = getCacheDirectory() + guid + ".screenshot.jpg"
    val listImagePath: String get() = getCacheDirectory() + guid + ".list.jpg"

    fun setListImage(bitmap: Bitmap?) {
        listImage = bitmap
    }

    /** GPS notes keep their own camera image; matched notes use their first cluster's. */
    fun getTargetImagePathOrEmpty(): String? =
        if (isGpsPlacement) getCacheDirectory() + guid + ".targetImage.jpg"
        else imageAnchorCluster?.let { ImageAnchorCluster.getTargetImagePath(it.uuid) }

    /**
     * Without a cluster, the fallback is a .merge.jpeg file named after this scene's guid.
     */
    fun getLocalAnchorPath(): String? =
        imageAnchorCluster?.let { ImageAnchorCluster.getMergeImagePath(it.uuid) } ?: (getCacheDirectory() + guid + ".merge.jpeg")

    fun updateCameraImage(frozenArCoreScene: FrozenArCoreScene) {
        // The stored image is an immutable ARGB_8888 copy, separate from the frame's own bitmap. A
        // frame without a bitmap keeps the previous image.
        frozenArCoreScene.getBitmap()?.let { targetImage = it.copy(Bitmap.Config.ARGB_8888, false) }
    }

    /** Writes a pending target image and lets the bitmap go. */
    fun flushTargetImage() {
        // When the path is null (a matched scene without a cluster), writeImage skips the write
        // but the bitmap is still dropped.
        val image = targetImage ?: return
        writeImage(image, getTargetImagePathOrEmpty(), 90)
        targetImage = null
    }

    fun extractImageText() {
        imageText = Util.instance.saveDebugImage(screenshotImage ?: targetImage,
            imageAnchorCluster?.persistentDetections ?: ArrayList(), guid, true)
    }

    private fun writeImage(bitmap: Bitmap?, path: String?, quality: Int) {
        if (bitmap == null || path == null) return
        // use closes the stream even when compress throws.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    // Persistence and sync

    fun getJsonPath(): String = getJsonPath(guid)

    fun saveToLocalCache(saveImages: Boolean, saveWithHighQuality: Boolean) {
        try {
            if (saveImages) {
                // Quality is 95 for a high-quality save and 70 otherwise. It applies to the
                // screenshot and list image, while the target image always uses 90.
                val quality = if (saveWithHighQuality) 95 else 70
                writeImage(screenshotImage, screenshotPath, quality)
                writeImage(listImage, listImagePath, quality)
                // Images are written before the JSON, so a saved JSON refers to images that are
                // already on disk.
                flushTargetImage()
                imageAnchorCluster?.saveToLocalCache()
            }
            // When serialising fails, no JSON is written but the images already are.
            val json = toJson() ?: return
            File(getJsonPath()).writeText(json.toString())
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    fun deleteLocalFiles() {
        // listOfNotNull drops the cluster-based paths that are null when there is no cluster.
        for (path in listOfNotNull(getJsonPath(), screenshotPath, listImagePath, getTargetImagePathOrEmpty(),
                getLocalAnchorPath(), getImageAnchorClusterPath())) {
            File(path).delete()
        }
        contentDisplay.content.deleteContentImage()
    }

    /** Marks the scene deleted; the upload queue then sends the deletion. */
    fun delete() {
        // This is a soft delete. The JSON stays on disk with deleted set to true until the upload
        // queue sends it.
        isDeleted = true
        removeFromMemory()
        // Only the JSON is rewritten, so the deleted flag survives a restart.
        saveToLocalCache(false, false)
        SceneUploadQueue.getInstance().enqueueScene(this)
        Scenes.instance.updateSceneCounts()
    }

    fun toJson(): JSONObject? {
        try {
            val json = JSONObject()
            json.put("version", sceneVersion)
            json.put("guid", guid)
            json.put("userId", userId)
            json.put("lastModified", dateCreated.toString())
            // GeoJSON order: longitude first, then latitude.
            val coordinates = JSONArray().put(location.longitude).put(location.latitude)
            json.put("geoLocation", JSONObject().put("type", "Point").put("coordinates", coordinates))
            json.put("geoAccuracy", location.accuracy.toDouble())
            json.put("locationMode", placementType.toString())
            json.put("northOffset", northOffset.toDouble())
            // putOpt leaves these keys out when null, and fromJson's isNull reads a missing key as
            // null.
            json.putOpt("masterSceneGuid", masterSceneGuid)
            json.putOpt("referenceGuid", referenceGuid)
            json.put("isPlayground", isPlayground)
            json.put("shared", isShared)
            json.put("deleted", isDeleted)
            json.put("address", address)
            json.put("description", description)
            json.put("command", command)
            json.put("xSize", xSize)
            json.put("zSize", zSize)
            val clusters = JSONArray()
            imageAnchorClusters.forEach { clusters.put(JSONObject().put("guid", it.uuid)) }
            json.put("imageAnchorClusters", clusters)
            // A display that cannot be serialised makes the whole scene unserialisable.
            val display = contentDisplay.toJson() ?: return null
            json.put("contentDisplays", JSONArray().put(display))
            return json
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
        return null
    }

    private fun fromJson(json: JSONObject): Boolean {
        try {
            // The guid is required. A missing guid throws, and fromJson returns false.
            guid = json.getString("guid")
            sceneVersion = json.optInt("version", 1)
            userId = json.optString("userId", "")
            // An empty or absent lastModified keeps the creation time set at construction.
            json.optString("lastModified", "").let { if (it.isNotEmpty()) dateCreated = DateTime(it) }
            val coordinates = json.optJSONObject("geoLocation")?.optJSONArray("coordinates")
            if (coordinates != null) {
                location.longitude = coordinates.getDouble(0)
                location.latitude = coordinates.getDouble(1)
            }
            location.accuracy = json.optDouble("geoAccuracy", 0.0).toFloat()
            // Any locationMode other than GPS, or a missing one, means MATCHING.
            placementType = if (json.optString("locationMode") == LocationMode.GPS.toString()) LocationMode.GPS else LocationMode.MATCHING
            northOffset = json.optDouble("northOffset", 0.0).toFloat()
            masterSceneGuid = if (json.isNull("masterSceneGuid")) null else json.getString("masterSceneGuid")
            referenceGuid = if (json.isNull("referenceGuid")) null else json.getString("referenceGuid")
            isPlayground = json.optBoolean("isPlayground", false)
            isShared = json.optBoolean("shared", false)
            isDeleted = json.optBoolean("deleted", false)
            address = json.optString("address", "")
            description = json.optString("description", "")
            command = json.optString("command", "")
            xSize = json.optInt("xSize", 0)
            zSize = json.optInt("zSize", 0)
            // Only cluster uuids are stored here. Their data comes later through loadIntoMemory.
            imageAnchorClusters.clear()
            val clusters = json.optJSONArray("imageAnchorClusters") ?: JSONArray()
            for (i in 0 until clusters.length()) {
                imageAnchorClusters.add(ImageAnchorCluster().also { it.uuid = clusters.getJSONObject(i).getString("guid") })
            }
            // The first contentDisplays entry is required. A missing array throws, and fromJson
            // returns false.
            val display = json.getJSONArray("contentDisplays").getJSONObject(0)
            if (ContentDisplay.fromJson(this, display, contentDisplay, false) == null) return false
            val contents = display.optJSONArray("contents")
            if (contents != null && contents.length() > 0 && !contentDisplay.content.fromJson(contents.getJSONObject(0))) return false
            // Without a geoLocation, the coordinates come from the display, again with longitude
            // first.
            if (coordinates == null) {
                location.longitude = contentDisplay.coordinates[0]
                location.latitude = contentDisplay.coordinates[1]
            }
            return true
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
        return false
    }

    /** An attached scene changed elsewhere: take its new pose, or download it when unknown. */
    fun updateFromSocketIO(attachedGuid: String, lastModifiedMillis: Long, data: JSONObject) {
        val child = findAttachedSceneByGuid(attachedGuid)
        // A guid that resolves to this scene itself is treated as unknown and downloaded on a
        // background task.
        if (child == null || child === this) {
            KotlinUtils.asyncWithoutResult(3) {
                SceneManager.getInstance().downloadSceneAndRecalcDetections(attachedGuid, lastModifiedMillis, false)?.let {
                    attachScene(it)
                    if (isInMemory) it.contentDisplay.connectToMaster()
                }
            }
            return
        }
        // Updates that are not newer are ignored. For example, a child at 5000 ms receiving an
        // update stamped 5000 stays unchanged.
        if ((child.dateCreated?.millis ?: 0L) >= lastModifiedMillis) return
        val display = child.contentDisplay
        if (data.has("pose")) display.persistentPose.loadFromJson(data)
        // Only fields present in the message are changed. The rest of the display keeps its
        // values.
        if (data.has("relativePose")) display.modelRelativePose = AnchorPose.fromJson(data, "relativePose")
        if (data.has("userScale")) display.userScale = data.getDouble("userScale").toFloat()
        if (data.has("userRotation")) display.userRotation = data.getDouble("userRotation").toFloat()
        // The child takes the sender's time, so repeats of the same message are then skipped.
        child.dateCreated = DateTime(lastModifiedMillis, DateTimeZone.UTC)
        // A child in memory is re-attached to its master so the new pose shows at once.
        if (child.isInMemory) display.attachToMasterInternal(true)
        // The save skips images, since only pose data changed.
        child.saveToLocalCache(false, true)
    }

    /** Another user is looking at this shared note. */
    fun onUserObservesMe(observerId: String) {
        val params = WritableNativeMap()
        params.putString("sceneGuid", guid)
        params.putString("userId", observerId)
        params.putBoolean("isViewed", true)
        // The event goes to the React Native side. It is dropped when no RealnoteManager exists.
        RealnoteManager.getInstance()?.sendEvent("sharedNoteUpdated", params)
    }

    /** Fetches this scene's attached scenes from the server and attaches them. */
    fun loadAndConnectAttachScenes() {
        KotlinUtils.asyncWithoutResult(3) {
            val list = SceneManager.getInstance().getAttachedScenesFromServer(guid) ?: return@asyncWithoutResult
            for (entry in list) {
                // Either key is accepted. Entries with neither are skipped.
                val childGuid = (entry["guid"] ?: entry["sceneGuid"]) as String? ?: continue
                // Milliseconds are cut to whole seconds, so 1234567 becomes 1234000. An unparsable
                // time gives 0.
                val millis = try { DateTime(entry["lastModified"] as String).millis / 1000 * 1000 } catch (e: Exception) { 0L }
                // Children that fail to download are skipped, and the rest are still attached.
                val child = SceneManager.getInstance().downloadSceneAndRecalcDetections(childGuid, millis, false) ?: continue
                attachScene(child)
                if (isInMemory) child.contentDisplay.connectToMaster()
            }
        }
    }

    override fun toString(): String = "Scene($instanceId $guid)"

    companion object {
        /**
         * This is the version written by toJson.
         */
        const val CURRENT_VERSION = 4
        private val nextInstanceId = AtomicInteger()

        /** Set by MainActivity at start; scene JSON and images live here. */
        var scenesDirectory = ""

        /**
         * These three names all return the same directory.
         */
        fun getCacheDirectory(): String = scenesDirectory
        fun localCacheDir(): String = scenesDirectory
        fun getImageDirectory(): String = scenesDirectory
        fun getJsonPath(guid: String): String = scenesDirectory + guid + ".json"

        fun loadFromLocalCache(guid: String): Scene? {
            try {
                val file = File(getJsonPath(guid))
                if (!file.exists()) return null
                val scene = Scene()
                // A file that fails to parse still yields a Scene, with parsed false so that
                // isValid rejects it.
                scene.parsed = scene.fromJson(JSONObject(file.readText()))
                return scene
            } catch (e: Exception) {
                Util.instance.logException(e)
            }
            return null
        }

        fun createSceneFromGuid(guid: String): Scene? = loadFromLocalCache(guid)

        fun deleteLocal(guid: String) {
            // When the scene cannot be loaded, at least its JSON file is removed.
            loadFromLocalCache(guid)?.deleteLocalFiles() ?: File(getJsonPath(guid)).delete()
        }
    }
}
