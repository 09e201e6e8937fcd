/*
 * Captures the state of a recognized scene at the moment it is found, then stores it and reports
 * it to the server. Construction snapshots the time, the user's location and user id, and copies
 * the matched object detections from the scene's anchor cluster. reportMatchToServerSync writes
 * that snapshot as JSON, plus an optional JPEG, into recoveryDirectory and posts a match,
 * attaching the JSON file when detection upload applies. fromJson rebuilds an instance from such
 * JSON and also stores its fields in companion properties shared by every instance.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.location.Location
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.realnote.app.http.HttpManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SceneRecovery internal constructor(private val scene: Scene, private val bitmap: Bitmap?) {


    /**
     * Current UTC time rounded up to the next whole second; it is part of the cache file name and
     * is sent as foundDate.
     */
    private var recoveryDate: DateTime

    // user position at the time of recovery
    private var location: Location
    var detections: AiDetections = AiDetections()
    private var userId: String? = null

    /**
     * The path joins recoveryDirectory with sharedUserId, recoveryDate and the scene guid, so each
     * recovery of the same scene gets its own JSON file; reportMatchToServerSync uses the same key
     * to reference the file it has just written.
     */
    private fun buildCacheKey(): String {
        return recoveryDirectory + buildFileName(scene.guid, recoveryDate.toString())
    }

    /**
     * Unlike the JSON key, this name holds no date, so every recovery of a scene under the same
     * sharedUserId uses one image path.
     */
    private fun buildImageFileName(): String {
        return recoveryDirectory + String.format("%s-%s.jpg", sharedUserId, scene.guid)
    }

    @JvmOverloads
    private fun saveToCache(saveImages: Boolean = false, saveWithHighQuality: Boolean = true) {

        try {
            AppLogger.instance.logInfo("SceneRecovery", "Save SceneRecovery to local cache for scene with guid: " + scene.guid)

            val json = toJson()
            // If toJson returned null, nothing is written, not even the bitmap.
            if (json != null) {
                Util.instance.writeFile(buildCacheKey(), json.toString())

                // Save the matching image
                if (bitmap != null) {
                    BitmapUtils.instance.saveJpeg(bitmap, buildImageFileName())
                }
            }
        } catch (ex: Exception) {
            AppLogger.instance.logWarning("Recovery Error", ex.toString())
            Util.instance.logException(ex)
        }
    }

    /**
     * Returns null instead of throwing when any step fails, which saveToCache treats as nothing to
     * save.
     */
    private fun toJson(): JSONObject? {
        try {
            val json = JSONObject()
            json.put("version", 1)
            json.put("sceneGuid", scene.guid)

            // Stored as a two-element array with latitude first, which fromJson reads back at
            // index 0 and 1.
            var geoLoc = JSONArray()
            geoLoc.put(location.latitude)
            geoLoc.put(location.longitude)

            json.put("geoLoc", geoLoc)

            // detections (possibly empty)
            if (detections.size > 0) {
                // The aiDetections key is left out when there are no detections; fromJson accepts
                // that because it reads the key with optJSONArray.
                val jsonAiDetections = JSONArray()
                for (detection in detections) {
                    // Detections whose toJson gives null are skipped, so the array can be shorter
                    // than detections.
                    val detectionJson = detection.toJson() ?: continue
                    jsonAiDetections.put(detectionJson)
                }
                json.put("aiDetections", jsonAiDetections)
            }
            return json
        } catch (e: Exception) {
            return null
        }
    }

    fun reportMatchToServer() {
        // The coroutine runs in the global scope, and the caller gets no result and no error.
        GlobalScope.launch {
            reportMatchToServerSync()
        }
    }

    suspend fun reportMatchToServerSync() {
        val params = HashMap<String, Any?>()
        params["sceneGuid"] = scene.guid
        params["userId"] = userId
        params["foundDate"] = recoveryDate.toString()

        // save to cache
        saveToCache()

        // add reference to the cached JSON
        if (Global.dataStore.isDetectionUploadEnabled() && !scene.isGpsPlacement && detections.size > 0) {
            // Since we already saved the JSON for the cache, we reference the same file
            params["json"] = HttpManager.FileReference(buildCacheKey())
        }

        // The response string is not used. params carries the JSON file only when detection upload
        // is enabled, the scene was not placed by GPS and at least one detection exists, and that
        // file was written by saveToCache before this call; userId may be null.
        HttpManager
            .getInstance()
            .fetchString("note/addMatch", params)

    }

    companion object {
        /** Set by MainActivity at start; recovery JSON and images live here. */
        var recoveryDirectory = ""
        /**
         * Goes into every JSON and image file name through String.format; while it is null, those
         * names begin with the text null.
         */
        var sharedUserId: String? = null
        /**
         * Set only by fromJson; reading it before any fromJson call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sceneGuid: String
        var geoLoc: JSONArray = JSONArray()
        var aiDetections: AiDetections = AiDetections()

        /**
         * sceneGuid and geoLoc also go into shared companion fields. The returned instance takes
         * the saved location; its date, which the JSON does not hold, comes from construction time.
         */
        fun fromJson(json: JSONObject, scene: Scene): SceneRecovery? {
            // Constructing runs init, which reads the current location and the anchor detections;
            // the detections are replaced below, and the location keeps only its non-coordinate
            // fields.
            val recovery = SceneRecovery(scene, null)
            try {
                sceneGuid = json.getString("sceneGuid")

                val jsonLocations = json.getJSONArray("geoLoc")
                geoLoc = jsonLocations
                // Copying the current location keeps its other fields and swaps in only the saved
                // latitude and longitude.
                recovery.location = Location(recovery.location).apply {
                    latitude = jsonLocations.getDouble(0)
                    longitude = jsonLocations.getDouble(1)
                }
                recovery.detections = AiDetections()

                // detections (possibly empty)
                val jsonAiDetections = json.optJSONArray("aiDetections")
                if (jsonAiDetections != null) {
                    val len = jsonAiDetections.length()
                    for (i in 0 until len) {
                        val detectionJson = jsonAiDetections.getJSONObject(i)
                        val detection = Detection.Factory.fromJson(detectionJson)
                        // An unparsable entry is logged together with the whole JSON, indented by
                        // 2, and skipped; later entries are still read.
                        if (detection == null) {
                            AppLogger.instance.logWarning(("SceneRecovery"), "Invalid aiDetections: " + json.toString(2))
                        } else {
                            recovery.detections.add(detection)
                        }
                    }
                }
            } catch (e: JSONException) {
                // On a JSONException the instance is still returned, holding whatever was set
                // before the failure.
                Util.instance.logException(e)
            }
            return recovery
        }

        fun buildFileName(guid: String, date: String): String {
            return String.format("%s-%s-%s.json", sharedUserId, date, guid)
        }

        /**
         * Builds the same path as buildCacheKey, so a file written by saveToCache can be found
         * again from its guid and the recoveryDate string.
         */
        fun getRecoveryFilePath(guid: String, date: String): String = recoveryDirectory + buildFileName(guid, date)
    }

    /*
     * Constructor
     * @param scene     The to-be recovered scene (only partially initialized on GPS relocation)
     * @param bitmap    Image saved together with the recovery
     */
    init {

        // create snapshot of date
        recoveryDate = DateTime(DateTimeZone.UTC)
        // Adding one second and zeroing the millis turns 10:15:03.400 into 10:15:04.000; a time
        // already at .000 still moves forward a full second.
        recoveryDate = recoveryDate.plusSeconds(1).withMillisOfSecond(0)


        // Get user position
        location = LocationService.getInstance().getLocation()

        userId = Global.userId

        // collect persistent + center detections
        val anchor = scene.imageAnchorCluster
        // GPS-placed scenes, and scenes without an anchor cluster, end up with no detections.
        if (!scene.isGpsPlacement && anchor != null)  {
            for (persistentDetection in anchor.persistentDetections) {
                val matchedDetection = persistentDetection.matchedDetection
                if (matchedDetection == null) {
                    continue
                }
                // The matched detection object itself is changed to carry the persistent
                // detection's score, id and label, and that same object is added to detections.
                matchedDetection.matchScore = persistentDetection.matchScore
                matchedDetection.detectionId = persistentDetection.detectionId
                matchedDetection.label = persistentDetection.label

                this.detections.add(matchedDetection)
            }

            // Center detections are appended after the persistent ones, again skipping entries
            // that have no match.
            for (persistentDetection in anchor.persistentCenterDetections) {
                val matchedDetection = persistentDetection.matchedDetection
                if (matchedDetection == null) {
                    continue
                }
                matchedDetection.matchScore = persistentDetection.matchScore
                matchedDetection.detectionId = persistentDetection.detectionId
                matchedDetection.label = persistentDetection.label

                this.detections.add(matchedDetection)
            }
        }
    }
}
