/*
 * Keeps the note scenes around the device in step with the server. On location changes it fetches
 * nearby scenes, removes local scenes the server no longer lists, and downloads each scene's JSON
 * and images into the local cache before registering it with Scenes. It also works through
 * SceneUploadQueue, uploading or deleting one scene at a time and announcing each result over
 * SocketIoClient. Another group of methods turns scenes or server JSON into JsonObject entries for
 * the React Native side, with preview URLs, positions, distances and a local context image. The
 * focus and click handlers send matching bridge events, and the shared state is the singleton's
 * last server and local positions, a flag allowing one location update at a time, and each scene's
 * busy flag during upload.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.Scene.DistanceCategory
import one.realnote.app.http.ApiEndpoints
import one.realnote.app.http.HttpManager
import one.realnote.app.http.HttpManager.DownloadResult
import one.realnote.app.http.HttpManager.FileReference
import one.realnote.app.http.HttpManager.ServerResponse
import one.realnote.app.http.SceneUploadQueue
import one.realnote.app.render3D.ux.MasterController
import okhttp3.Response
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

class SceneManager {
    /**
     * Position of the last successful near-scene query, which onLocationChanged compares against
     * to decide whether to query again. It starts as a fresh Location at latitude and longitude 0,
     * so the first real fix is normally far enough away to pass the distance test.
     */
    private var lastServerLocation = Location("lastServerLocation")

    /**
     * Position the local near-scene list was last loaded for. updateLocalLocation replaces it only
     * when the device moves or accuracy improves enough.
     */
    private var lastLocalLocation = Location("lastLocalLocation")


    /**
     * Set while a job started by onLocationChanged is running. Location callbacks that arrive
     * meanwhile are dropped, not queued, until the job clears it.
     */
    private var locationUpdateRunning = false

    companion object {
        /**
         * Created eagerly with the companion, so getInstance hands out this one object for the
         * life of the process.
         */
        private var instance: SceneManager = SceneManager()

        /**
         * These timers each wrap one download step in downloadScene and tryToDownloadScene, so the
         * JSON, content image, anchor cluster, target image and screenshot phases are measured
         * separately.
         */
        private val sceneDownloadTimer = PerfTimer("Scene.Download", false)

        private val jsonDownloadTimer =
            PerfTimer("Scene.Download.Json", false)

        private val targetImageTimer =
            PerfTimer("Scene.Download.TargetImage", false)

        private val imageAnchorTimer =
            PerfTimer("Scene.Download.ImageAnchor", false)

        private val contentImageTimer =
            PerfTimer("Scene.Download.ContentImage", false)

        private val screenShotImageTimer =
            PerfTimer("Scene.Download.ScreenShotImage", false)

        @JvmStatic
        fun getInstance(): SceneManager {
            return instance
        }

        /**
         * Resolves a local file URI for the image that stands for a scene in lists and click
         * events. Attachable scenes are looked up first, then any scene or child. Scenes above
         * version 2 use their screenshot directly. Older ones use a cached anchor image, built
         * once by merging the target image with the screenshot. Returns an empty string when no
         * scene is found, when either image cannot be decoded, or when any step throws.
         */
        fun getSceneImageUri(sceneGuid: String): String {

            var scene: Scene? = Scenes.getInstance()!!.findAttachableSceneByGuid(sceneGuid)

            if (scene == null) {
                scene = Scenes.getInstance()!!.findSceneOrChildByGuid(sceneGuid)
            }
            try {

                if (scene != null && scene.getVersion() > 2) {
                    return "file://" + scene.screenshotPath
                }


                val cacheImagePath = scene?.getLocalAnchorPath()
                if (scene != null && cacheImagePath != null) {
                    val displayModel = scene.contentDisplay.displayModelName

                    // Display models whose name contains "invisible" ask mergeBitmaps for the
                    // inverted merge.
                    val invert: Boolean = displayModel.contains("invisible")

                    // The merged anchor image is written once to cacheImagePath. Later calls find
                    // the file and skip decoding and merging entirely.
                    val anchorFile = if (File(cacheImagePath).exists()) {
                        "file://$cacheImagePath"
                    } else {
                        // Both images are decoded as 32-bit ARGB, so mergeBitmaps receives two
                        // bitmaps with the same pixel config.
                        val options = BitmapFactory.Options().apply {
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }
                        val image1Bitmap =
                            BitmapFactory.decodeFile(
                                scene.getTargetImagePathOrEmpty(),
                                options
                            )

                        val image2Bitmap =
                            BitmapFactory.decodeFile(
                                scene.screenshotPath,
                                options
                            )
                        // A missing bitmap returns an empty URI without writing a cache file, so
                        // the merge is attempted again on the next call.
                        if (image1Bitmap == null) {
                            AppLogger.instance.logWarning(
                                "SceneManager",
                                "targetImage konnte nicht dekodiert werden. Pfad: ${scene.getTargetImagePathOrEmpty()}"
                            )
                            return ""
                        }

                        if (image2Bitmap == null) {
                            AppLogger.instance.logWarning(
                                "SceneManager",
                                "screenshotImage konnte nicht dekodiert werden. Pfad: ${scene.screenshotPath}"
                            )
                            return ""
                        }

                        // Versions above 2 have already returned, so with whole-number versions
                        // this last flag is true only for version 2 and false for lower versions.
                        val mergedBitmap =
                            BitmapUtils.instance.mergeBitmaps(
                                image1Bitmap,
                                image2Bitmap,
                                invert,
                                scene.getVersion() >= 2
                            )
                        // Saving before returning is what lets the next call take the cached
                        // branch above. If saving throws, the catch below logs it and the method
                        // returns the empty string.
                        BitmapUtils.instance.saveJpeg(mergedBitmap, cacheImagePath)

                        "file://$cacheImagePath"
                    }
                    return anchorFile
                }
            } catch (e: Exception) {
                // Any exception, for example from Scenes lookups or file I/O, is logged and falls
                // through to the empty-string result.
                Util.instance.logException(e)
            }
            return ""
        }


    }

    init {
        val now = DateTime.now()
        now.millis
    }

    /**
     * Reloads near scenes from the local store in two cases: the device has moved more than 5
     * metres from the last local position, or the new fix is over 10% more accurate. For example,
     * with a last accuracy of 20 m, a fix of 17 m (below 18 m) triggers a reload even without
     * movement.
     */
    private fun updateLocalLocation(location: Location) {
        val distanceToLastLocal: Float = location.distanceTo(lastLocalLocation)

        AppLogger.instance.logInfo("SceneManager", "syncLocal d=$distanceToLastLocal")

        if (distanceToLastLocal > 5 || location.accuracy < lastLocalLocation.accuracy * 0.9) {
            try {
                // The Location is copied, so later changes to the caller's object cannot move the
                // stored reference point.
                lastLocalLocation = Location(location)

                Scenes.getInstance()!!.loadNearScenes(lastLocalLocation)
            } catch (e: Exception) {
                Util.instance.logException(e)
            }
        }
    }

    /**
     * Fills a list entry from a cached scene. Unlike extendJsonObject, it never reverse geocodes
     * or saves the scene, writes an empty address and sets no matchedInfo. Deleted scenes leave
     * the object untouched and return false. An exception, such as a null dateCreated, also
     * returns false, but the fields written before it stay in place.
     */
    private fun writeSceneJson(jsonObject: JsonObject, scene: Scene): Boolean {
        try {
            if (!scene.isDeleted) {
                jsonObject["version"] = scene.getVersion()

                val position = JsonObject()
                position["latitude"] = scene.location.latitude
                position["longitude"] = scene.location.longitude
                jsonObject["position"] = position

                scene.location
                jsonObject["address"] = ""

                // User and vote flags come from the root master scene's content, so an attached
                // scene reports the owner data of the scene it hangs on.
                val content = scene.rootMasterScene.contentDisplay.content
                jsonObject["userId"] = content.userId
                jsonObject["myOwn"] = content.isMyOwnNote
                jsonObject["userUpvoted"] = content.isUserUpVoted
                jsonObject["contentGuid"] = content.guid

                // This replaces any previewUrl set earlier on the object with the .jpeg form built
                // from the scene guid.
                jsonObject["previewUrl"] =
                    ApiEndpoints.azureUrl + "public/previewImage/" + scene.guid + ".jpeg"
                jsonObject["sceneGuid"] = scene.guid
                jsonObject["displayGuid"] = scene.contentDisplay.guid
                jsonObject["distance"] = scene.distanceToGps.toString()

                jsonObject["contextImage"] = getSceneImageUri(scene.guid)
                // matchable is true only for CloseEnoughToMatch; every other distance category
                // gives false.
                jsonObject["matchable"] = scene.distanceCategory == DistanceCategory.CloseEnoughToMatch

                val date = scene.dateCreated!!
                // Formatted with the Joda pattern as hour:minute day.month.year. A null
                // dateCreated throws here, and the method returns false.
                jsonObject["dateCreated"] = date.toString(DateTimeFormat.forPattern("HH:mm dd.MM.YYYY"))

                return true
            }
        } catch (e: Exception) {
            Util.instance.logException(e)
        }

        return false
    }

    // Fills the fields of a scene that is not in the cache from its content displays
    private fun extendContentDisplays(jsonObject: JsonObject) {
        // Every content of every display is visited, and each one overwrites the same top-level
        // fields, so the last content wins. userId is taken from the first content, and only when
        // the object had none. A missing key or wrong type throws here; the exception is logged,
        // and the fields written before it are kept.
        try {
            AppLogger.instance.logInfo("SceneManager", "extendJsonObject loop " + jsonObject["sceneGuid"])

            if (jsonObject["contentDisplays"] != null &&
                (jsonObject["contentDisplays"] as JsonArray<JsonObject>).size > 0
            ) {
                val contentDisplays = jsonObject["contentDisplays"] as JsonArray<JsonObject>
                for (i in 0 until contentDisplays.size) {
                    val contentDisplay = contentDisplays[i]
                    if (contentDisplay["contents"] != null &&
                        (contentDisplay["contents"] as JsonArray<JsonObject>).size > 0
                    ) {
                        val contents = contentDisplay["contents"] as JsonArray<JsonObject>
                        for (j in 0 until contents.size) {
                            val content = contents[j]

                            if (jsonObject["userId"] == null) {
                                jsonObject["userId"] = content["userId"]
                            }
                            // myOwn compares the stored userId with the logged-in Global.userId,
                            // so it is false when neither the entry nor any content supplied one.
                            jsonObject["myOwn"] = jsonObject["userId"] == Global.userId
                            jsonObject["userUpvoted"] = false
                            jsonObject["contentGuid"] = content["guid"]

                            // The version is read through toString().toInt(), so a missing version
                            // turns into "null".toInt(), which throws and ends processing for this
                            // object. For example, version 1 gets the .jpeg URL and version 2 or
                            // higher gets the .webp one.
                            if (jsonObject["version"].toString().toInt() < 2) {
                                jsonObject["previewUrl"] =
                                    ApiEndpoints.azureUrl + "public/previewImage/" + jsonObject["sceneGuid"] + ".jpeg"
                            } else {
                                jsonObject["previewUrl"] =
                                    ApiEndpoints.azureUrl + "public/previewImage/" + jsonObject["sceneGuid"] + ".webp"
                            }

                            val position = JsonObject()
                            // Coordinates follow GeoJSON order [longitude, latitude], hence index
                            // 1 for latitude and index 0 for longitude.
                            val latitude: Double =
                                ((jsonObject["geoLocation"] as JsonObject)["coordinates"] as JsonArray<Double>)[1]
                            val longitude: Double =
                                ((jsonObject["geoLocation"] as JsonObject)["coordinates"] as JsonArray<Double>)[0]
                            position["latitude"] = latitude
                            position["longitude"] = longitude
                            jsonObject["position"] = position

                            val location = Location("thisLocation")
                            location.latitude = latitude
                            location.longitude = longitude
                            // Distance in metres from the device's current position through
                            // Location.distanceTo. It is stored as a string, like the distance
                            // field of cached scenes.
                            val distance = location.distanceTo(LocationService.getInstance().getCurrentLocation())
                            jsonObject["distance"] = distance.toString()

                            LatLng(latitude.toString().toDouble(), longitude.toString().toDouble())
                            jsonObject["address"] = ""

                            // geoAccuracy is parsed through toString().toFloat(), so a missing
                            // value throws NumberFormatException on "null".
                            val geoAccuracy = contentDisplay["geoAccuracy"]
                            jsonObject["matchable"] = DistanceCategory.fromAccuracyAndDistance(
                                geoAccuracy.toString().toFloat(),
                                LocationService.getInstance().getCurrentLocation().accuracy,
                                distance
                            ) == DistanceCategory.CloseEnoughToMatch

                            // The server's lastModified stands in for the creation date and uses
                            // the same display pattern as the cached-scene fields.
                            jsonObject["dateCreated"] = DateTime.parse(jsonObject["lastModified"].toString())
                                .toString(DateTimeFormat.forPattern("HH:mm dd.MM.YYYY"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Handles a socket notice that an attached scene was deleted, clearing it from two lookups. A
     * scene found as a scene or child is hidden if shown, detached from its master, removed from
     * memory and has its files deleted. A cached top-level scene with the same guid is only hidden
     * when it is displayed; otherwise it is removed from memory and its files deleted.
     */
    fun onAttachedSceneDeleted(guid: String) {
        MainActivity.getInstance()?.logEvent("socketio_attachedScene_delete")

        val scene = Scenes.getInstance()!!.findSceneOrChildByGuid(guid)
        if (scene != null) {
            if (scene.isDisplayed) {
                scene.hideFromView()
            }
            scene.detachFromMaster()
            scene.removeFromMemory()
            scene.deleteLocalFiles()
        }

        val cachedScene = Scenes.getInstance()!!.findSceneByGuid(guid)
        if (cachedScene != null) {
            if (cachedScene.isDisplayed) {
                cachedScene.hideFromView()
            } else {
                cachedScene.removeFromMemory()
                cachedScene.deleteLocalFiles()
            }
        }
    }

    /**
     * Collects non-playground scenes whose content belongs to userId, ordered oldest first by
     * dateCreated through insertion into a growing list. Each new scene goes before the first
     * listed scene created after it, and listed scenes without a date are passed over. Example:
     * with dates 1, 3 and 5 listed, a new scene dated 4 lands before 5, giving 1, 3, 4, 5; a scene
     * with an equal date goes after its twin.
     */
    fun getScenesByUser(userId: String): ArrayList<Scene> {
        val filteredScenes = ArrayList<Scene>()
        val allScenes = Scenes.getInstance()!!.snapshotScenes()

        for (scene in allScenes) {
            val content = scene.contentDisplay.content

            if (scene.isPlayground || content.userId != userId) {
                continue
            }
            if (filteredScenes.size == 0) {
                filteredScenes.add(scene)
                continue
            }
            // keep the list sorted by creation date
            var inserted = false
            for (listedScene in filteredScenes) {
                if (listedScene.dateCreated != null) {
                    if ((listedScene.dateCreated!!).isAfter(scene.dateCreated)) {
                        // The break right after this add stops the for loop's iterator from
                        // advancing over the modified list, which would otherwise throw
                        // ConcurrentModificationException.
                        filteredScenes.add(filteredScenes.indexOf(listedScene), scene)
                        inserted = true
                        break
                    }
                }
            }
            if (!inserted) {
                filteredScenes.add(scene)
            }
        }
        return filteredScenes
    }

    /**
     * Refreshes the local scene set from the server for one position. It stops early when
     * near-note downloads are switched off, when there is no connection or no place yet, or when
     * the server gives no answer. Otherwise it records the position, removes local scenes the
     * server no longer lists, and downloads each listed scene with detection recalculation turned
     * on.
     */
    suspend fun syncWithServer(location: Location) {
        if (Global.stopNearNotesDownload) {
            AppLogger.instance.logDebug("SceneManager", "stopped NearNotes download")
            return
        }
        if (!Global.checkConnectionState() || !Global.hasPlace) {
            AppLogger.instance.logDebug("SceneManager", "ignore syncWithServer, not yet logged in")
            return
        }
        val sceneArray: JsonArray<JsonObject>? = getNearestScenesFromServer(location)
        // A null answer leaves lastServerLocation unchanged, so the next location change that
        // qualifies tries again.
        if (sceneArray == null) {
            AppLogger.instance.logInfo("SceneManager", "Answer from getNearestScenesFromServer was null!")
            return
        }

        // Stored before downloading, so later location changes measure against this query point
        // while the downloads are still running.
        lastServerLocation = location

        // Deletion runs before the downloads and only checks scenes already near in memory against
        // the full guid list of this answer.
        deleteScenesNotOnServer(sceneArray)

        val scenesToDownload = CopyOnWriteArrayList<JsonObject>()
        for (scene in sceneArray) {
            scenesToDownload.add(scene)
        }

        downLoadScenes(scenesToDownload, true)
    }

    /**
     * Skips the download when an attachable scene with this guid is already in memory and its
     * dateCreated is equal to or after the server's lastModified. Otherwise it downloads using the
     * timestamp truncated to whole seconds: lastModified at 1234567 ms, for example, becomes
     * 1234000. The guid comes from "guid", falling back to "sceneGuid".
     */
    private suspend fun downloadScene(scene: JsonObject, recalcDetections: Boolean) {
        try {
            val guid = scene.get("guid") as String? ?: scene.get("sceneGuid") as String
            var lastModifiedLocal: DateTime
            var lastModifiedTimeStamp: Long
            try {
                lastModifiedLocal = (DateTime((scene.get("lastModified")) as String))
                lastModifiedTimeStamp = lastModifiedLocal.millis / 1000 * 1000
            } catch (e: Exception) {
                Util.instance.logException(e)
                lastModifiedLocal = DateTime(0)
                lastModifiedTimeStamp = 0
            }

            val sceneInMemory = Scenes.getInstance()!!.findAttachableSceneByGuid(guid)
            if (sceneInMemory != null) {
                // Check Scene in Memory for Update from Server
                if (sceneInMemory.dateCreated!!.isEqual(lastModifiedLocal) ||
                    sceneInMemory.dateCreated!!.isAfter(lastModifiedLocal)
                ) {
                    AppLogger.instance.logInfo("SceneManager", "Scene is in memory an actual: $guid")
                    return
                }
            }
            downloadSceneAndRecalcDetections(
                guid, lastModifiedTimeStamp, recalcDetections
            )
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Downloads one scene unless its guid was marked known earlier, in which case it returns null
     * at once. A null result deletes the scene's local files through Scene.deleteLocal. A scene
     * with error statuses is still returned, but its guid is recorded, so later calls for it stop
     * at the first check. The millisecond timestamp is passed on for the newer-than request.
     */
    suspend fun downloadScene(guid: String, lastModifiedMobileTimeStamp: Long): Scene? {
        val timeStampSeconds = lastModifiedMobileTimeStamp / 1000
        if (Scenes.getInstance()!!.isGuidKnown(guid)) {
            AppLogger.instance.logWarning("SceneManager", "Ignore ErrorScene for Download: $guid")
            return null
        }
        sceneDownloadTimer.start()
        val scene = tryToDownloadScene(guid, lastModifiedMobileTimeStamp)
        sceneDownloadTimer.stop()


        if (scene == null) {
            AppLogger.instance.logWarning(
                "SceneManager",
                "Cant download Scene, remove it from sd card: $guid"
            )

            Scene.deleteLocal(guid)
        } else {
            if (scene.hasErrorStatuses()) {
                Scenes.getInstance()!!.addKnownGuid(guid)
            }
        }
        return scene
    }

    /**
     * Fetches the scene JSON when the server copy is newer, then its assets in a fixed order:
     * content image, anchor clusters, target image, screenshot. A Failed result on any asset
     * returns null. NotFound only adds an error status, and the scene is still returned. Anchor
     * clusters and the screenshot are fetched only when the JSON was not already current locally,
     * while the target image is fetched on every call. Any exception gives null.
     */
    private suspend fun tryToDownloadScene(guid: String, lastModifiedMobileTimeStamp: Long): Scene? {
        try {
            AppLogger.instance.logInfo("SceneManager", "downloadScene: $guid")
            val sceneParams: MutableMap<String, Any?> = HashMap<String, Any?>()
            sceneParams["guid"] = guid
            jsonDownloadTimer.start()
            val sceneResult = HttpManager.getInstance().downloadFileIfNewer(
                "note/getScene",
                Scene.getJsonPath(guid),
                lastModifiedMobileTimeStamp,
                sceneParams
            )
            jsonDownloadTimer.stop()

            // When the JSON request fails, the cached copy is returned as it is, without
            // validation or asset downloads, or null if nothing is cached.
            if (sceneResult == DownloadResult.Failed) {
                AppLogger.instance.logInfo("SceneManager", "note/getScene failed $guid")
                return Scene.loadFromLocalCache(guid)
            }
            if (sceneResult == DownloadResult.LocalUpToDate) {
                AppLogger.instance.logInfo("SceneManager", "Scene $guid is actual in local cache")
            }

            // The scene is read from the cache file the request just wrote, or from the existing
            // file when the result was LocalUpToDate.
            val scene = Scene.loadFromLocalCache(guid) ?: return null
            if (!scene.isValid()) {
                return null
            }

            // Tells ModelManager early which display model this scene is going to need.
            ModelManager.markAsNeededInNearFuture(scene.contentDisplay.displayModelName)

            val content = scene.contentDisplay.content
            val contentParams: MutableMap<String, Any?> = HashMap<String, Any?>()
            contentParams["guid"] = content.guid
            // The content image is requested only for SVG content, and its own last-modified
            // millis limit the request to newer files.
            if (!content.hasSvgContent()) {
                AppLogger.instance.logInfo("SceneManager", "Content has no content image")
            } else {
                val contentTimeStamp = content.getLastModifiedMillis()
                contentImageTimer.start()
                val contentResult = HttpManager.getInstance().downloadFileIfNewer(
                    "note/getContentImage",
                    content.getContentPath(),
                    contentTimeStamp,
                    contentParams
                )
                contentImageTimer.stop()
                if (contentResult == DownloadResult.Failed) {
                    AppLogger.instance.logWarning(
                        "SceneManager",
                        "Failed to download ContentImage for scene " + scene.guid + " guid: " + content.guid
                    )
                    return null
                }
                if (contentResult == DownloadResult.NotFound) {
                    scene.addErrorStatus("ContentImage not found on Server: " + content.guid)
                }
            }

            // GPS-placed scenes have no image anchors, so clusters are fetched only for
            // image-anchored scenes whose JSON changed. Such a scene with an empty cluster list is
            // rejected.
            if (sceneResult != DownloadResult.LocalUpToDate && !scene.isGpsPlacement) {
                if (scene.imageAnchorClusters.size <= 0) {
                    AppLogger.instance.logWarning("SceneManager", "Scene has no ImageAnchorClusters: " + scene.guid)
                    return null
                }
                for (cluster in scene.imageAnchorClusters) {
                    val clusterParams: MutableMap<String, Any?> = HashMap<String, Any?>()
                    clusterParams["guid"] = cluster.uuid
                    imageAnchorTimer.start()
                    val clusterResult = HttpManager.getInstance().downloadFile(
                        "note/getImageAnchorCluster",
                        ImageAnchorCluster.getJsonPath(cluster.uuid),
                        clusterParams
                    )
                    imageAnchorTimer.stop()
                    if (clusterResult == DownloadResult.Failed) {
                        AppLogger.instance.logWarning(
                            "SceneManager",
                            "Failed to download ImageAnchorCluster " + cluster.uuid + " for scene " + scene.guid
                        )
                        return null
                    }
                    if (clusterResult == DownloadResult.NotFound) {
                        AppLogger.instance.logWarning(
                            "SceneManager",
                            "ImageAnchorCluster " + cluster.uuid + " for scene " + scene.guid + " not found on server"
                        )
                        scene.addErrorStatus("Image Anchor Cluster not found on Server  " + cluster.uuid)
                    }
                }
            }

            // The target image request is keyed by scene guid for GPS scenes and by the first
            // cluster's uuid otherwise. An image-anchored scene with no clusters throws at index
            // 0, which the catch below turns into null.
            if (scene.getTargetImagePathOrEmpty() != null) {
                val targetParams: MutableMap<String, Any?> = HashMap<String, Any?>()
                if (scene.isGpsPlacement) {
                    targetParams["guid"] = scene.guid
                } else {
                    targetParams["guid"] = scene.imageAnchorClusters[0].uuid
                }
                targetImageTimer.start()
                val targetResult = HttpManager.getInstance().downloadFile(
                    "note/getTargetImage",
                    scene.getTargetImagePathOrEmpty()!!,
                    targetParams
                )
                targetImageTimer.stop()
                if (targetResult == DownloadResult.Failed) {
                    AppLogger.instance.logWarning("SceneManager", "Failed to download TargetImage for scene " + scene.guid)
                    return null
                }
                if (targetResult == DownloadResult.NotFound) {
                    scene.addErrorStatus("TargetImage not found on Server")
                }
            }

            // The screenshot is fetched again only with new JSON; a scene that was current locally
            // keeps its cached screenshot.
            if (sceneResult != DownloadResult.LocalUpToDate) {
                val screenshotParams: MutableMap<String, Any?> = HashMap<String, Any?>()
                screenshotParams["guid"] = scene.guid
                screenShotImageTimer.start()
                val screenshotResult = HttpManager.getInstance().downloadFile(
                    "note/getScreenshotImage",
                    scene.screenshotPath,
                    screenshotParams
                )
                screenShotImageTimer.stop()
                if (screenshotResult == DownloadResult.Failed) {
                    AppLogger.instance.logWarning(
                        "SceneManager",
                        "Failed to download ScreenshotImage " + scene.guid + " for scene " + scene.guid
                    )
                    return null
                }
                if (screenshotResult == DownloadResult.NotFound) {
                    scene.addErrorStatus("ScreenshotImage not found on Server  " + scene.guid)
                }
            }

            return scene
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
        return null
    }

    /**
     * Downloads a scene and registers it with Scenes when it is valid, passing recalcDetections
     * through. Image-anchored scenes reset the FrameDetectionTracker detections first. It always
     * sends sceneDownloaded to React Native with the guid and a flag that is true when no valid
     * scene resulted.
     */
    suspend fun downloadSceneAndRecalcDetections(
        guid: String,
        lastModifiedMobileTimeStamp: Long,
        recalcDetections: Boolean
    ): Scene? {
        var scene = downloadScene(guid, lastModifiedMobileTimeStamp)
        if (scene != null) {
            if (!scene.isGpsPlacement) {
                scene.getVersion()
                FrameDetectionTracker.resetDetections()
            }
            if (scene.isValid()) {
                Scenes.getInstance()!!.addScene(scene, recalcDetections)
            } else {
                AppLogger.instance.logInfo("SceneManager", "Error Invalid Scene")
                scene = null
            }
        }
        RealnoteManager.getInstance()?.sendEvent_sceneDownloaded(guid, scene == null)
        return scene
    }

    /**
     * Processes the entries one after another in list order, each inside its own try, so a failure
     * moves on to the next entry. The update flag is forwarded as recalcDetections.
     */
    private suspend fun downLoadScenes(scenes: CopyOnWriteArrayList<JsonObject>, update: Boolean) {
        // this only returns after ALL scenes are downloaded
        for (scene in scenes) {
            AppLogger.instance.logInfo("SceneManager", "Async Download Start")
            try {
                downloadScene(scene, update)
            } catch (e: Exception) {
                Util.instance.logException(e)
            }
        }

        AppLogger.instance.logInfo("SceneManager", "All Downloads Done")
    }

    /**
     * Starts one child coroutine per element and waits for all of them; the results keep the input
     * order. Because coroutineScope is used, an exception from any task cancels the others and is
     * rethrown to the caller.
     */
    suspend fun <A, B> mapConcurrently(
        iterable: Iterable<A>,
        mapTask: suspend (A) -> B
    ): List<B> {
        return coroutineScope {
            iterable.map { async { mapTask(it) } }.awaitAll()
        }
    }

    /**
     * Enriches server list entries in place and concurrently, without any network download. Each
     * entry gets sceneGuid and a preview URL chosen by version, and versions above 3 also get
     * listUrl: a local file when the scene's list image exists, otherwise a server URL. Entries
     * without a cached scene are filled from their content displays, cached non-deleted scenes go
     * through writeSceneJson, and deleted ones are left as they are. Returns the whole array
     * serialised.
     */
    suspend fun extendJsonListWithoutDownload(jsonArray: JsonArray<JsonObject>): String {

        mapConcurrently(jsonArray) { jsonObject ->
            try {
                val guid: String

                val scene: Scene?

                if (jsonObject["sceneGuid"] == null) {
                    guid = jsonObject["guid"] as String
                    scene = Scenes.getInstance()!!.findSceneByGuid(guid)
                    jsonObject["sceneGuid"] = guid
                } else {
                    guid = jsonObject["sceneGuid"] as String
                    scene = Scenes.getInstance()!!.findSceneByGuid(guid)
                }

                // Examples: version 2 or 3 gives a .webp preview, version 4 adds listUrl as well,
                // and a missing version or version 1 gives .jpeg. A non-numeric version throws,
                // and the catch below logs it.
                if (jsonObject["version"] != null && ("${jsonObject["version"]}").toInt() >= 2) {
                    jsonObject["previewUrl"] =
                        ApiEndpoints.azureUrl + "public/previewImage/" + jsonObject["sceneGuid"] + ".webp"

                    if (("${jsonObject["version"]}").toInt() > 3) {
                        // local list image if present, otherwise the server URL
                        if (scene != null && File(scene.listImagePath).exists()) {
                            jsonObject["listUrl"] = "file://" + scene.listImagePath
                        } else {
                            jsonObject["listUrl"] =
                                ApiEndpoints.azureUrl + "public/previewImage/list_" + jsonObject["sceneGuid"] + ".webp"
                        }
                    }

                } else {
                    jsonObject["previewUrl"] =
                        ApiEndpoints.azureUrl + "public/previewImage/" + jsonObject["sceneGuid"] + ".jpeg"
                }

                if (scene == null) {
                    AppLogger.instance.logInfo(
                        "SceneManager",
                        "extendJsonList1, no Scene in cache: $guid"
                    )
                    extendContentDisplays(jsonObject)
                    // The task results are discarded by the caller; only the changes made to each
                    // JsonObject matter.
                    Unit
                } else if (!scene.isDeleted) {
                    writeSceneJson(jsonObject, scene)
                } else {
                    Unit
                }
            } catch (e: Exception) {
                // Each task catches its own exception, so one bad entry does not cancel the
                // remaining tasks in mapConcurrently.
                Util.instance.logException(e)
                Unit
            }
        }

        return jsonArray.toJsonString()
    }

    /**
     * Synchronous variant that sets sceneGuid and a .jpeg preview URL on each entry, removes
     * entries whose cached scene is deleted, and fills the rest through extendJsonObject. Entries
     * without a cached scene keep only those two fields. A missing guid throws out of this method,
     * because nothing here catches it.
     */
    fun extendJsonList(jsonArray: JsonArray<JsonObject>) {

        val iterator = jsonArray.iterator()

        iterator.forEach { jsonObject ->
            val guid: String

            val scene: Scene?

            if (jsonObject["sceneGuid"] == null) {
                guid = jsonObject["guid"] as String
                scene = Scenes.getInstance()!!.findSceneByGuid(guid)
                jsonObject["sceneGuid"] = guid
            } else {
                guid = jsonObject["sceneGuid"] as String
                scene = Scenes.getInstance()!!.findSceneByGuid(guid)
            }

            jsonObject["previewUrl"] =
                ApiEndpoints.azureUrl + "public/previewImage/" + jsonObject["sceneGuid"] + ".jpeg"

            if (scene == null) {
                AppLogger.instance.logInfo(
                    "SceneManager",
                    "extendJsonList1, no Scene in cache: $guid"
                )
            } else if (scene.isDeleted) {
                // Removing through the iterator rather than the array is what keeps the ongoing
                // iteration valid.
                iterator.remove()
            } else {
                extendJsonObject(jsonObject, scene)
            }
        }
    }

    /**
     * Works like writeSceneJson but also sets matchedInfo and a real address. An empty scene
     * address is filled by reverse geocoding and saved to the local cache, so later calls reuse
     * it. Returns true once every field is written, and false for deleted scenes or on exception.
     */
    fun extendJsonObject(jsonObject: JsonObject, scene: Scene): Boolean {
        try {
            AppLogger.instance.logInfo("SceneManager", "extendJsonObject loop ${scene.guid}")
            AppLogger.instance.logInfo("SceneManager", scene.distanceToGps.toString())

            if (!scene.isDeleted) {
                jsonObject["version"] = scene.getVersion()

                val position = JsonObject()
                position["latitude"] = scene.location.latitude
                position["longitude"] = scene.location.longitude
                jsonObject["position"] = position

                if (scene.isGpsPlacement) {
                    jsonObject["matchedInfo"] = "GPS"
                } else {
                    jsonObject["matchedInfo"] = "Match"
                }

                val anchorLoc = scene.location
                if (scene.address == "") {
                    scene.address = Util.instance.reverseGeocode(anchorLoc.latitude, anchorLoc.longitude)
                    scene.saveToLocalCache(false, true)
                }
                jsonObject["address"] = scene.address

                val content = scene.rootMasterScene.contentDisplay.content
                jsonObject["userId"] = content.userId
                jsonObject["myOwn"] = content.isMyOwnNote
                jsonObject["userUpvoted"] = content.isUserUpVoted
                jsonObject["contentGuid"] = content.guid

                jsonObject["previewUrl"] =
                    ApiEndpoints.azureUrl + "public/previewImage/" + scene.guid + ".jpeg"
                jsonObject["sceneGuid"] = scene.guid
                jsonObject["displayGuid"] = scene.contentDisplay.guid
                jsonObject["distance"] = scene.distanceToGps.toString()

                jsonObject["contextImage"] = getSceneImageUri(scene.guid)
                jsonObject["matchable"] = scene.distanceCategory == DistanceCategory.CloseEnoughToMatch

                val date = scene.dateCreated!!
                jsonObject["dateCreated"] = date.toString(DateTimeFormat.forPattern("HH:mm dd.MM.YYYY"))

                return true
            }
        } catch (e: Exception) {
            Util.instance.logException(e)
        }

        return false
    }


    /**
     * Builds new list entries straight from Scene objects. The preview URL is .jpeg below version
     * 2 and .webp otherwise; versions above 3 add listUrl only when the local list image exists. A
     * missing address is reverse geocoded, and saved unless the scene is an initial share.
     * lastModified is set to the dateCreated string, matching the field that server entries carry.
     * A null dateCreated throws out of this method.
     */
    fun extractJsonListFromScenes(sceneList: List<Scene>): JsonArray<JsonObject> {
        val jsonArray = JsonArray<JsonObject>()

        for (scene in sceneList) {
            AppLogger.instance.logInfo(
                "SceneManager",
                "extractJsonListFromArrayListOfScenes loop " + scene.guid
            )
            AppLogger.instance.logInfo("SceneManager", scene.distanceToGps.toString())

            val json = JsonObject()
            val content = scene.contentDisplay.content
            json["userId"] = content.userId
            json["myOwn"] = content.isMyOwnNote
            json["userUpvoted"] = content.isUserUpVoted
            json["contentGuid"] = content.guid

            json["version"] = scene.getVersion()

            if (scene.getVersion() < 2) {
                json["previewUrl"] =
                    ApiEndpoints.azureUrl + "public/previewImage/" + scene.guid + ".jpeg"
            } else {
                json["previewUrl"] =
                    ApiEndpoints.azureUrl + "public/previewImage/" + scene.guid + ".webp"

                if (scene.getVersion() > 3 && json["listUrl"] == null) {
                    if (File(scene.listImagePath).exists()) {
                        json["listUrl"] = "file://" + scene.listImagePath
                    }
                }
            }


            if (scene.isGpsPlacement) {
                json["matchedInfo"] = "GPS"
            } else {
                json["matchedInfo"] = "Match"
            }
            json["sceneGuid"] = scene.guid
            json["displayGuid"] = scene.contentDisplay.guid


            json["distance"] = scene.distanceToGps.toString()
            val position = JsonObject()
            position["latitude"] = scene.location.latitude
            position["longitude"] = scene.location.longitude
            json["position"] = position


            val anchorLoc = scene.location
            if (scene.address == "") {
                scene.address = Util.instance.reverseGeocode(anchorLoc.latitude, anchorLoc.longitude)
                // Initial-share scenes keep the geocoded address in memory only, without writing
                // their cache file.
                if (!scene.isInitialShare) {
                    scene.saveToLocalCache(false, true)
                }
            }
            json["address"] = scene.address

            json["contextImage"] = getSceneImageUri(scene.guid)
            json["matchable"] = scene.distanceCategory == DistanceCategory.CloseEnoughToMatch

            val date = scene.dateCreated!!
            json["dateCreated"] = date.toString(DateTimeFormat.forPattern("HH:mm dd.MM.YYYY"))

            json["lastModified"] = scene.dateCreated.toString()

            AppLogger.instance.logInfo(
                "SceneManager",
                "extractJsonListFromArrayListOfScenes: $json"
            )

            jsonArray.add(json)
        }

        return jsonArray
    }

    /**
     * Asks the server for the scenes attached to the given scene. A null or empty body, a parse
     * failure or any exception gives null; otherwise it returns the parsed array.
     */
    suspend fun getAttachedScenesFromServer(sceneGuid: String): JsonArray<JsonObject>? {
        try {
            val queryParams: MutableMap<String, Any?> = HashMap<String, Any?>()

            queryParams["guid"] = sceneGuid

            val jsonResponse =
                HttpManager.getInstance()
                    .fetchString("note/getAttachedScenes", queryParams)

            AppLogger.instance.logInfo("SceneManager", "Answer for attached Scenes: $jsonResponse")

            if (jsonResponse == null || jsonResponse == "") {
                return null
            }
            return JsonParser.parseArray(jsonResponse)
        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }

        return null
    }

    /**
     * The scene is removed from Scenes before its files are deleted. Errors are logged rather than
     * thrown.
     */
    private fun deleteSceneLocally(sceneToDelete: Scene) {
        try {
            Scenes.getInstance()!!.removeScene(sceneToDelete)

            sceneToDelete.deleteLocalFiles()
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Returns true only when the body is exactly "true"; a null body or any other text counts as
     * not deleted. Exceptions from fetchString propagate to the caller.
     */
    private suspend fun isSceneDeletedOnServer(sceneGuid: String): Boolean {
        val queryParams: MutableMap<String, Any?> = HashMap<String, Any?>()
        queryParams["guid"] = sceneGuid

        val jsonResponse =
            HttpManager.getInstance().fetchString("note/isSceneDeleted", queryParams)

        if (jsonResponse != null) {
            AppLogger.instance.logInfo("SceneManager", "answer for sceneIsDeletedOnServer: $jsonResponse")
            return jsonResponse == "true"
        } else {
            return false
        }
    }

    /**
     * Returns the scene at the head of SceneUploadQueue, or null once the queue is empty. When the
     * head has only a guid, that guid is dequeued and its scene loaded from cache. A guid that
     * loads is put back at the tail and the loop looks at the new head; a guid that does not load
     * is dropped.
     */
    private fun nextSceneToUpload(): Scene? {
        while (true) {
            if (SceneUploadQueue.getInstance().isEmpty()) {
                return null
            }

            val scene = SceneUploadQueue.getInstance().peekScene()

            if (scene == null) {
                val nextGuidToUpload: String? = SceneUploadQueue.getInstance().peekGuid()

                if (nextGuidToUpload == null) {
                    AppLogger.instance.logWarning(
                        "SceneManager",
                        "SceneUploadQueue.Instance.getHeadGuid() == null: ...  remove from queue"
                    )
                    continue
                }

                SceneUploadQueue.getInstance().dequeue()
                val loaded = Scenes.getInstance()!!.loadSceneFromCache(nextGuidToUpload)

                if (loaded == null) {
                    AppLogger.instance.logWarning(
                        "SceneManager",
                        "Scene with guid $nextGuidToUpload doesnt exist. remove it from queue"
                    )
                    continue
                }

                SceneUploadQueue.getInstance().enqueue(nextGuidToUpload)
                continue
            } else {
                return scene
            }
        }
    }

    /**
     * Sends one scene to the server. A deleted scene goes to note/deleteScene, and its files are
     * removed on success or on 404. For other scenes, the busy flag keeps the same scene from
     * being uploaded twice at once, and deleted content goes to note/deleteContent instead.
     * Everything else is a form upload of the scene JSON, its images, the anchor cluster for
     * image-anchored scenes and the content image. An exception clears busy and returns a response
     * carrying the exception.
     */
    private suspend fun uploadScene(scene: Scene): ServerResponse {
        try {
            if (scene.isDeleted) { //Scene is marked as deleted
                val queryParams: MutableMap<String, Any?> =
                    HashMap<String, Any?>()

                queryParams["guid"] = scene.guid

                val result =
                    HttpManager.getInstance()
                        .fetchForm("note/deleteScene", queryParams)

                val response: Response? = result.response
                if (response != null) {
                    if (response.isSuccessful) {
                        scene.deleteLocalFiles()
                        return result
                    } else if (response.code() == 404) {
                        scene.deleteLocalFiles()
                        return ServerResponse(response, false, false, false)
                    }
                }

                return result
            }

            // compareAndSet takes the flag; a scene that is already busy returns at once without
            // any network call. Every later exit clears the flag again.
            if (!scene.busy.compareAndSet(false, true)) {
                return ServerResponse(null, false, false, true)
            }

            AppLogger.instance.logInfo("SceneManager", "uploadScene(scene): " + scene.guid)

            val contentList = JSONArray()
            val content = scene.contentDisplay.content
            if (content.isDeleted()) {
                //upload deletion request
                AppLogger.instance.logInfo(
                    "SceneManager",
                    "Delete content with guid: " + content.guid
                )
                deleteContent(content, scene)
                scene.busy.set(false)
                return ServerResponse(null, false, false, false)
            } else {
                AppLogger.instance.logInfo(
                    "SceneManager",
                    "content with guid: " + content.guid + " not deleted"
                )
            }
            val jsonContent = JSONObject()

            jsonContent.put("guid", content.guid)
            jsonContent.put("userId", content.userId)

            contentList.put(jsonContent)

            val sceneJsonPath = scene.getJsonPath()

            val sceneJson = File(sceneJsonPath).readText()

            val queryParams: MutableMap<String, Any?> =
                HashMap<String, Any?>()

            // The content list travels under the "guid" key as a JSON array string with one entry
            // holding the guid and userId.
            queryParams["guid"] = contentList.toString()
            queryParams["scene"] = sceneJson
            // The !! throws when the target image path is null, and the catch below returns that
            // as a failed upload.
            queryParams["targetImage"] =
                FileReference(scene.getTargetImagePathOrEmpty()!!)
            queryParams["screenshotImage"] = FileReference(scene.screenshotPath)

            // list image only if it exists
            val listImage = scene.listImagePath
            if (File(listImage).exists()) {
                queryParams["listImage"] = FileReference(listImage)
            }

            if (!scene.isGpsPlacement) queryParams["imageAnchorCluster"] =
                FileReference(scene.getImageAnchorClusterPath()!!)

            // The content image is sent only for SVG content on scenes without a referenceGuid.
            if (content.hasSvgContent()
                && scene.referenceGuid == null) {
                // upload contentImages
                AppLogger.instance.logInfo("SceneManager", "Content has context image")
                queryParams["contentImage0"] = FileReference(content.getContentPath())
            } else {
                AppLogger.instance.logInfo("SceneManager", "Content has no context image")
            }

            val result =
                HttpManager.getInstance()
                    .fetchForm("note/uploadScene", queryParams)

            val response: Response? = result.response

            // This value is only logged; the caller decides from the returned response.
            val notNullNotExceptional = (response != null && response.isSuccessful)

            AppLogger.instance.logInfo("SceneManager", "Result of uploading scene is $notNullNotExceptional")

            scene.busy.set(false)

            return result
        } catch (e: Exception) {
            scene.busy.set(false)
            Util.instance.logException(e)
            return ServerResponse(null, false, false, true, e)
        }
    }

    /**
     * Sends the deletion of a note's content. On success the scene is told the note has left
     * focus. Returns true only for a successful HTTP response.
     */
    private suspend fun deleteContent(
        content: Note,
        scene: Scene
    ): Boolean {
        val queryParams: MutableMap<String, Any?> =
            HashMap<String, Any?>()

        queryParams["guid"] = content.guid

        val result =
            HttpManager.getInstance().fetchForm("note/deleteContent", queryParams)

        val response: Response? = result.response

        if (response != null) {
            if (response.isSuccessful) {
                scene.notifyNoteOutOfFocus(content.guid, false)
                return true
            }
        }

        return false
    }

    /**
     * Reacts to location updates only once 10 seconds have passed since Global.startTime; before
     * that, or when startTime is null, it only logs. A server sync runs when connected and logged
     * in, and when the device has moved over 20 m from lastServerLocation or accuracy has improved
     * below 70% of it. The local reload runs in the same job regardless. Example: with a last
     * server accuracy of 30 m, a 20 m fix (below 21 m) syncs without movement.
     */
    fun onLocationChanged(location: Location) {
        AppLogger.instance.logInfo("SceneManager", "onLocationChanged")

        val startTime = Global.startTime
        if (startTime != null && startTime.isBefore(DateTime.now().minusSeconds(10))) {
            if (!locationUpdateRunning) {
                // Set before the job starts and cleared at its end, also after an exception,
                // because the catch wraps every step before the reset.
                locationUpdateRunning = true
                KotlinUtils.asyncWithoutResult(1) {
                    try {
                        if (!Global.checkConnectionState() || Global.userId == "") {
                            AppLogger.instance.logInfo(
                                "SceneManager",
                                "onLocationChanged: server Is not connected or user not loggedIn"
                            )
                        } else {
                            val distanceToLastServer: Float =
                                lastServerLocation.distanceTo(location)

                            if (distanceToLastServer > 20 || location.accuracy < lastServerLocation.accuracy * 0.7) {
                                syncWithServer(location)
                            }
                        }

                        updateLocalLocation(location)

                    } catch (e: Exception) {
                        Util.instance.logException(e)
                    }
                    locationUpdateRunning = false
                }
            }
            return
        }

        AppLogger.instance.logInfo(
            "SceneManager",
            "Startup is not 10 seconds ago -> just wait a bit to relax app startup"
        )
    }

    /**
     * Works through the upload queue in a background job. It uploads the head scene, then dequeues
     * it on success or when the response is resolved, broadcasts a delete or update note over the
     * socket, and moves to the next head. It stops when the queue is empty or when an upload fails
     * in a way that leaves the scene for a later retry.
     */
    fun uploadScenesAsync() {
        KotlinUtils.asyncWithoutResult(3) {
            AppLogger.instance.logDebug("SceneManager", "uploadScenesAsync()")

            var scene: Scene = nextSceneToUpload() ?: return@asyncWithoutResult

            while (true) {
                val result: ServerResponse = uploadScene(scene)

                val response = result.response
                if ((response != null && response.isSuccessful) || result.isResolved) {

                    // dequeue removes the head, which is the scene just uploaded, because
                    // nextSceneToUpload returned the queue head.
                    SceneUploadQueue.getInstance().dequeue()

                    val isDeleted = scene.isDeleted
                    // Resolved before the emit so attached scenes are announced together with
                    // their master's guid; it is null when no master resolves.
                    val masterSceneGuid = scene.resolveMasterScene()?.guid

                    if (isDeleted) {
                        AppLogger.instance.logInfo(
                            "SceneManager",
                            "Deletion on Server for scene with guid " + scene.guid + " was successful"
                        )
                        SocketIoClient.emitDeleteNote(
                            scene.location.latitude,
                            scene.location.longitude,
                            scene.guid,
                            masterSceneGuid
                        )
                    } else {
                        AppLogger.instance.logInfo(
                            "SceneManager",
                            "Upload to Server for scene with guid " + scene.guid + " was successful"
                        )
                        val date = scene.dateCreated

                        SocketIoClient.emitUpdateNote(
                            scene.location.latitude,
                            scene.location.longitude,
                            scene.guid, masterSceneGuid,
                            date.toString(),
                            scene.contentDisplay.persistentPose,
                            scene.contentDisplay.modelRelativePose,
                            scene.contentDisplay.userScale,
                            scene.contentDisplay.userRotation
                        )
                    }
                } else {
                    Util.instance.logMessage("upload Scene failed: " + scene.guid + " with server answer " + result)
                    // After a failure that is not resolved, the scene goes to the back of the
                    // queue and the job ends, so a later call retries it. The only exception is a
                    // result that reports both a missing file and an error: such a scene is
                    // dropped from the queue, from memory and from disk instead.
                    if (!result.isResolved) {
                        if (!result.isFileNotFound || !result.hasError()) {
                            // put the scene back into the queue and stop uploading for now
                            SceneUploadQueue.getInstance().dequeue()
                            SceneUploadQueue.getInstance().enqueueScene(scene)
                            return@asyncWithoutResult
                        }
                        Util.instance.logMessage("Upload failed because one or more files of that scene couldn't be found -> remove it from upload queue")
                        SceneUploadQueue.getInstance().dequeue()
                        scene.removeFromMemory()
                        scene.deleteLocalFiles()
                    }
                }

                scene = nextSceneToUpload() ?: return@asyncWithoutResult
            }
        }
    }

    /**
     * Asks the server about each candidate and deletes locally only those it confirms as deleted.
     * A network exception propagates to deleteScenesNotOnServer's catch and stops the remaining
     * checks.
     */
    private suspend fun checkScenesToDelete(scenesToDeleteAsync: ArrayList<Scene>) {
        for (sceneToDelete in scenesToDeleteAsync) {
            val sceneGuid = sceneToDelete.guid

            val deletedOnServer = isSceneDeletedOnServer(sceneGuid)
            if (deletedOnServer) {
                AppLogger.instance.logInfo("SceneManager", "Scene was indeed not on server -> delete it!")
                deleteSceneLocally(sceneToDelete)
            }
        }
    }

    /**
     * Picks near scenes missing from the server answer as deletion candidates. It skips scenes
     * still waiting in the upload queue, scenes with a pending reload and the user's own notes.
     * Each remaining candidate is then confirmed with the server before it is removed.
     */
    private suspend fun deleteScenesNotOnServer(scenesOnServer: JsonArray<JsonObject>) {
        try {
            AppLogger.instance.logInfo("SceneManager", "scenes: $scenesOnServer")

            val scenesToDeleteAsync = ArrayList<Scene>()

            // Copied into a new list, so removals during the checks do not change the list being
            // iterated.
            val scenesInSDCard = ArrayList<Scene>(Scenes.getInstance()!!.getNearScenes())

            val guidsFromServer = ArrayList<String>()
            for (serverScene in scenesOnServer) {
                // A missing guid field becomes the string "null", which matches no scene.
                guidsFromServer.add(serverScene["guid"].toString())
            }

            for (sceneInSDCard in scenesInSDCard) {
                val sceneInSDCardGuid = sceneInSDCard.guid

                if (!guidsFromServer.contains(sceneInSDCardGuid)) {
                    AppLogger.instance.logInfo(
                        "SceneManager",
                        "Scene with guid $sceneInSDCardGuid might be deleted"
                    )
                    if (SceneUploadQueue.getInstance().getQueue().contains(sceneInSDCardGuid)) {
                        // Wenn Scene noch nicht auf Server hochgeladen wurde
                        AppLogger.instance.logInfo(
                            "SceneManager",
                            "But scene with guid $sceneInSDCardGuid still in Upload Queue"
                        )
                        continue
                    } else {
                        AppLogger.instance.logInfo(
                            "SceneManager",
                            "Scene with guid $sceneInSDCardGuid also not in Upload Queue"
                        )
                        if (sceneInSDCard.isReloadPending) {
                            AppLogger.instance.logInfo(
                                "SceneManager",
                                "But scene with guid $sceneInSDCardGuid was created in this session"
                            )
                            continue
                        } else {
                            AppLogger.instance.logInfo(
                                "SceneManager",
                                "Scene with guid $sceneInSDCardGuid was also not created in this session -> delete it"
                            )
                            //Scene nicht auf dem Server, NICHT in Queue, nicht in dieser Session erstellt -> also gelöscht
                            val content = sceneInSDCard.contentDisplay.content

                            // The user's own notes are kept even when the answer does not list
                            // them.
                            if (content != null && !content.isMyOwnNote) {
                                AppLogger.instance.logInfo(
                                    "SceneManager",
                                    "Scene is not created by current user -> delete it"
                                )
                                scenesToDeleteAsync.add(sceneInSDCard)
                            } else {
                                AppLogger.instance.logInfo(
                                    "SceneManager",
                                    "Scene is my own -> this is only due to a slow server! -> Dont delete"
                                )
                            }
                        }
                    }
                }
            }

            checkScenesToDelete(scenesToDeleteAsync)
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Queries up to 100 public scenes around a position. The radius is the fix accuracy truncated
     * to whole metres plus the TooFarToMatchButInArea threshold; 12.7 m accuracy, for example,
     * gives 12 plus that threshold. Null or empty answers, parse errors and exceptions give null.
     */
    private suspend fun getNearestScenesFromServer(location: Location): JsonArray<JsonObject>? {
        try {
            val queryParams: MutableMap<String, Any?> = HashMap<String, Any?>()

            queryParams["longitude"] = location.longitude.toString()
            queryParams["latitude"] = location.latitude.toString()

            queryParams["radius"] =
                (location.accuracy.toInt() + DistanceCategory.TooFarToMatchButInArea.threshold).toString()
            queryParams["limit"] = "100"
            queryParams["scope"] = "#public"

            val jsonResponse =
                HttpManager.getInstance().fetchString("note/getNearScenes", queryParams)

            AppLogger.instance.logInfo("SceneManager", "Answer for near Scenes: $jsonResponse")

            if (jsonResponse == null || jsonResponse == "") {
                return null
            }

            return JsonParser.parseArray(jsonResponse)

        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }

        return null
    }

    /**
     * Downloads the scene again, using its dateCreated millis as the newer-than mark. When a scene
     * comes back and the in-memory scene is loaded, the pose and scale are copied over and the
     * scene is reattached to its master. When nothing comes back and the server reports the scene
     * deleted, local files are removed and it returns false. In every other case it returns true,
     * including when the download simply failed. A null dateCreated throws.
     */
    suspend fun updateSceneFromServer(sceneInMemory: Scene): Boolean {
        val loadedScene =
            downloadScene(sceneInMemory.guid, sceneInMemory.dateCreated!!.millis)

        AppLogger.instance.logInfo("SceneManager", "updateSceneFromServer called for scene with guid: " + sceneInMemory.guid)

        if (loadedScene != null) {
            if (sceneInMemory.isInMemory) {
                sceneInMemory.contentDisplay.persistentPose =
                    loadedScene.contentDisplay.persistentPose

                sceneInMemory.contentDisplay.userScale = loadedScene.contentDisplay.userScale

                sceneInMemory.contentDisplay.attachToMasterInternal(true)
            }

            return true
        } else if (isSceneDeletedOnServer(sceneInMemory.guid)) {
            sceneInMemory.deleteLocalFiles()
            return false
        }

        return true
    }


    /**
     * Reports focus changes to React Native. A target equal to Global.eventListener returns at
     * once, and every other call first sends noNoteInFocus. A non-null target becomes the new
     * listener and gets newNoteInFocus unless its anchor is displayed. Reference scenes and
     * playgrounds also get sharedNoteUpdated and last-viewed updates. A null target clears the
     * listener.
     */
    fun onNoteFocusChanged(clickTarget: Scene?) {
        try {
            if (Global.eventListener == clickTarget) {
                return
            }

            RealnoteManager.getInstance()?.sendEvent("noNoteInFocus", WritableNativeMap())

            if (Global.getDataStore().isSet && Global.getDataStore().value.length == 0) {
                // When the data store holds an empty value, a coroutine sends the centred-scene
                // event for the target, even when the target is null.
                GlobalScope.launch(block = SendCenteredSceneEventCoroutine(clickTarget))
            }

            if (clickTarget != null) {
                AppLogger.instance.logInfo("SceneManager", "note in Focus")

                val params = WritableNativeMap()

                params.putString("sceneGuid", clickTarget.guid)
                params.putString("displayGuid", clickTarget.guid)

                val note = clickTarget.contentDisplay.content

                params.putString("contentGuid", note.guid)
                params.putBoolean("userUpvoted", note.isUserUpVoted)
                params.putBoolean("isOwnNote", note.isMyOwnNote)
                params.putString(
                    "fieldId",
                    "0"
                )

                params.putBoolean("isGpsNote", clickTarget.isGpsPlacement)
                params.putString(
                    "contextImage",
                    "file://" + clickTarget.getTargetImagePathOrEmpty()
                )

                // Stored before the events are sent, so a repeated call with this target returns
                // at the top.
                Global.eventListener = clickTarget

                RealnoteManager.getInstance()?.sendEvent("noNoteInFocus", WritableNativeMap())

                if (!clickTarget.isAnchorDisplayed) {
                    RealnoteManager.getInstance()?.sendEvent("newNoteInFocus", params)
                }

                // Reference scenes report their referenceGuid as the shared note, while
                // playgrounds report their own guid.
                if (clickTarget.hasReferenceGuid() && clickTarget.referenceGuid != null) {
                    val map = WritableNativeMap()
                    AppLogger.instance.logDebug(
                        "SceneManager",
                        "isReferenceScene: " + clickTarget.referenceGuid
                    )
                    map.putString("sharedNoteGuid", clickTarget.referenceGuid)
                    map.putString("sceneGuid", clickTarget.guid)
                    map.putBoolean("isViewed", true)
                    RealnoteManager.getInstance()?.sendEvent("sharedNoteUpdated", map)

                    RealnoteManager.getInstance()?.updateSharedNoteLastViewed(
                        clickTarget.referenceGuid!!,
                        Global.userId
                    )
                }
                // Send update on Playgrounds
                if (clickTarget.isPlayground) {
                    val map = WritableNativeMap()
                    AppLogger.instance.logDebug(
                        "SceneManager",
                        "isPlayground: " + clickTarget.guid
                    )
                    map.putString("sceneGuid", clickTarget.guid)
                    map.putBoolean("isViewed", true)
                    RealnoteManager.getInstance()?.sendEvent("sharedNoteUpdated", map)

                    RealnoteManager.getInstance()
                        ?.updateSharedNoteLastViewed(clickTarget.guid, Global.userId)
                }
            } else {
                RealnoteManager.getInstance()?.sendEvent("noNoteInFocus", WritableNativeMap())
                Global.eventListener = null
            }
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Sends noteClicked with the scene, content, ownership, position and address data, unless the
     * anchor is displayed or clicks are blocked globally. masterIsOwn is added only when both a
     * master and its root resolve.
     */
    fun onNoteClicked(scene: Scene) {
        val display: ContentDisplay = scene.contentDisplay

        if (scene.isAnchorDisplayed || Global.isNoteClickBlocked) {
            return
        }

        val clickParams = WritableNativeMap()

        clickParams.putString("sceneGuid", scene.guid)
        clickParams.putString("displayGuid", display.guid)

        val note = display.content
        clickParams.putString("contentGuid", note.guid)
        clickParams.putBoolean("userUpvoted", note.isUserUpVoted)
        clickParams.putBoolean("myOwn", note.isMyOwnNote)

        // report whether the root master scene belongs to the current user
        if (scene.hasMasterSceneGuid()) {
            val masterScene: Scene? = scene.resolveMasterScene()
            val resolvedMaster: Scene? = masterScene?.rootMasterScene

            if (resolvedMaster != null) {
                clickParams.putBoolean(
                    "masterIsOwn",
                    resolvedMaster.contentDisplay.content.isMyOwnNote
                )
            }
        }
        clickParams.putString("userId", note.userId)

        clickParams.putString("distance", scene.distanceToGps.toString())

        clickParams.putBoolean("isGpsNote", scene.isGpsPlacement)

        val position = WritableNativeMap()

        position.putDouble("latitude", scene.location.latitude)
        position.putDouble("longitude", scene.location.longitude)

        clickParams.putMap("position", position)

        clickParams.putBoolean("isPlayground", scene.isPlayground)

        // The address belongs to the master scene when one resolves and to the clicked scene
        // otherwise. An empty address is reverse geocoded from the clicked scene's location and
        // saved to the cache of the scene that owns the address.
        val sceneToUseForAddress: Scene = if (scene.hasMasterSceneGuid() &&
            scene.resolveMasterScene() != null
        ) {
            scene.resolveMasterScene()!!
        } else {
            scene
        }

        scene.location
        if (sceneToUseForAddress.address == "") {
            val anchorLoc = scene.location
            val address =
                Util.instance.reverseGeocode(anchorLoc.latitude, anchorLoc.longitude)

            if (address != scene.address) {
                sceneToUseForAddress.address = address
                sceneToUseForAddress.saveToLocalCache(false, true)
            }
        }
        clickParams.putString("address", sceneToUseForAddress.address)

        // Both keys carry the same local image URI from getSceneImageUri, which may be empty.
        clickParams.putString("contextImage", getSceneImageUri(scene.guid))
        clickParams.putString("previewUrl", getSceneImageUri(scene.guid))

        RealnoteManager.getInstance()?.sendEvent("noteClicked", clickParams)

        AppLogger.instance.logInfo("SceneManager", "Note clicked")
    }

    /** The carousel entries last sent to React Native, nearest first. */
    var carouselNotes = JsonArray<JsonObject>()
        private set

    /**
     * Stores the given array itself, so later changes the caller makes to it show through
     * carouselNotes.
     */
    fun updateCarouselNotes(notes: JsonArray<JsonObject>) {
        carouselNotes = notes
    }

    /**
     * Turns off the models of in-memory near scenes and of all their attached scenes, clears the
     * MasterController selection and tells React Native that no note is clicked. Attached scenes
     * are turned off even when their parent is not in memory.
     */
    fun clearClickedNotes() {
        val scenes: ArrayList<Scene> = ArrayList<Scene>(Scenes.getInstance()!!.getNearScenes())
        for (scene in scenes) {
            if (scene.isInMemory) {
                scene.contentDisplay.setModelEnabled(false)
            }

            scene.attachedScenes?.forEach { attachedScene -> attachedScene.contentDisplay.setModelEnabled(false) }
        }
        MasterController.select(null)

        RealnoteManager.getInstance()?.sendEvent("noNoteClicked", WritableNativeMap())
    }
}
