package one.realnote.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.SystemClock
import android.view.PixelCopy
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.ar.SurfaceSelector
import one.realnote.app.http.SceneUploadQueue
import one.realnote.app.render3D.ux.MasterController
import org.joda.time.DateTime

/**
 * Its only field is the frozen-frame slot below, and callers reach it through the companion's
 * single instance, so every entry point reads and writes the same slot.
 */
class CommandExecutor {

    /**
     * Last frozen AR frame received, set by handleFrozenScene, restorePreviewScene and
     * handleCompletedAr. captureNewNote and shareSceneNote apply it to the selected scene and
     * clear it. This is separate from Scenes.pendingScene, which holds a Scene.
     */
    private var pendingScene: FrozenArCoreScene? = null

    // Request screenshot of AR scene by PixelCopy, a few frames after the request,
    // cropped to the area inside the screenshot mask
    private fun requestScreenshot(callback: ResultHandler<Bitmap?>) {
        // Throws if the scene view fragment does not exist; captureNewNote and takeNewNoteImage
        // call this inside a try block, and editContent does not.
        val fragment = RealnoteSceneViewFragment.getInstance!!
        val view = fragment.arSceneView
        // The render callback captures this counter. The first three pre-render calls only
        // decrement it and return, so the pixel copy is requested on the fourth frame after
        // registration.
        var framesToSkip = 3
        view.renderer?.setPreRenderCallback { _, _, _ ->
            if (framesToSkip > 0) {
                framesToSkip--
                return@setPreRenderCallback
            }

            // Full-size ARGB_8888 bitmap of the view. PixelCopy fills it asynchronously, and the
            // listener runs on the view's handler.
            val viewBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(view, viewBitmap, PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                // A failed copy leaves the bitmap blank, so the callback gets no screenshot.
                if (copyResult != PixelCopy.SUCCESS) {
                    callback.onResult(null)
                    return@OnPixelCopyFinishedListener
                }
                // Get mask dimensions
                val main = MainActivity.getInstance()
                val maskView = main.screenshotMaskHorizontal
                // The crop is a square of side h, centred horizontally, starting maskH pixels from
                // the top, where maskH is the mask view's top. Example: a 1080x2280 view with
                // maskH 700 gives h = 880, x = 100 and w = 880. With maskH 400, h = 1480 is wider
                // than the view, so the branch below uses a full-width 1080 square starting at
                // (2280 - 1080) / 2 = 600.
                var maskH = maskView.top
                var h = view.height - (maskH * 2)
                var x = (view.width - h) / 2
                var w = view.width - (x * 2)
                if (h > view.width) {
                    maskH = (view.height - view.width) / 2
                    h = view.width
                    w = view.width
                    x = 0
                }
                // A new bitmap is cut out of viewBitmap, and only the cropped bitmap is passed to
                // the callback.
                val screenshotBitmap = Bitmap.createBitmap(viewBitmap, x, maskH, w, h)
                callback.onResult(screenshotBitmap)
            }, view.handler)

            // The callback unregisters itself in the same frame that issues the copy, so one
            // request produces at most one screenshot, and the skip counter belongs only to this
            // registration.
            view.renderer!!.setPreRenderCallback(null)
        }
    }

    // Capture new note screenshot and metadata
    private fun captureNewNote(): String {
        try {
            // With no scene being built, assertTrue(false) flags the state and the method returns
            // an empty string without capturing.
            val scene = Scenes.selectedScene ?: run {
                Util.instance.assertTrue(false)
                return ""
            }

            // The display is hidden and its model disabled before the screenshot is requested, so
            // every frame that requestScreenshot skips or copies is rendered in that state.
            val content = scene.contentDisplay
            content.visible = false
            content.setModelEnabled(false)

            // For a gps-location-based note, store the size of the model's
            // collision box scaled by the model's current scale
            if (scene.isGpsPlacement && content.realnoteModel != null && content.realnoteModel!!.modelRenderable != null) {
                val model = content.realnoteModel!!
                val renderable = model.modelRenderable!!
                if (renderable.collisionShape != null) {
                    val size = (renderable.collisionShape as Box).size
                    val width = size.x.toDouble() * model.currentScale
                    val length = size.z.toDouble() * content.realnoteModel!!.currentScale
                    scene.xSize = width.roundToInt()
                    scene.zSize = length.roundToInt()
                    AppLogger.instance.logInfo(
                        "CommandExecutor",
                        "BOX xSize: " + width + " zSize: " + length
                    )
                }
            }
            // The newest frozen frame is applied to Scenes.selectedScene, which at this point is
            // the scene read above. The slot is cleared even when it was already empty, so each
            // frame serves at most one capture.
            val hasFrozenScene = pendingScene != null
            Util.instance.assertTrue(hasFrozenScene)

            if(hasFrozenScene) {
                val selectedScene = Scenes.selectedScene
                if (selectedScene != null) {
                    selectedScene.updateFromFrozenScene(pendingScene!!)
                }
            }
            pendingScene = null
            // Start time for both timing logs, the one in the screenshot callback and the one at
            // the end of the background task.
            val startTime = SystemClock.elapsedRealtime()
            // Wait until the 3d list has rendered before taking list image
            AppLogger.instance.logVerbose("CommandExecutor", "List Image ready")
            // This callback runs later on the view's handler, so captureNewNote returns the guid
            // before the screenshot exists, and all of the saving below happens after the return.
            requestScreenshot(object : ResultHandler<Bitmap?> {
                override fun onResult(initialBitmap: Bitmap?) {
                    AppLogger.instance.logVerbose("CommandExecutor", "Image ready")
                    if (initialBitmap != null) {
                        // Ends the preview and clears the selection before saving, so a
                        // cancelNewNote arriving after this point finds no selected scene and does
                        // not remove this one from memory.
                        Global.previewActive = false
                        Scenes.selectedScene = null
                        scene.isInMemory = true
                        scene.isReloadPending = true
                        AppLogger.instance.logVerbose(
                            "CommandExecutor",
                            "Preview-copied Scene: " + scene + " and Display: " + content
                        )
                        // A standalone scene is added to the collection. An attachment is instead
                        // attached to its resolved master, and the attach is reported through
                        // RealnoteManager with the content's user id. If the master has no guid,
                        // the scene is neither added nor attached.
                        if (!scene.hasMasterSceneGuid()) Scenes.instance!!.addScene(
                            scene,
                            true
                        ) else {
                            val hasMasterGuid = scene.resolveMasterScene()?.guid != null
                            Util.instance.assertTrue(hasMasterGuid)
                            if (hasMasterGuid) {
                                RealnoteManager.instance?.updateSharedNoteAttach(
                                    scene.resolveMasterScene()!!.guid,
                                    scene.guid, content.userId
                                )
                                scene.resolveMasterScene()!!.attachScene(scene)
                            }
                        }
                        // Image-anchored scenes prune their detections before saving. The list
                        // image below is the screenshot scaled to 600 pixels wide, and the full
                        // screenshot is kept as a separate immutable ARGB_8888 copy.
                        if (scene.imageAnchorCluster != null) scene.imageAnchorCluster!!.pruneDetections()

                        // Create list image
                        scene.setListImage(
                            BitmapUtils.instance!!.scaleBitmapToWidth(
                                initialBitmap,
                                600
                            )
                        )

                        // Create screenshot
                        scene.screenshotImage = initialBitmap.copy(Bitmap.Config.ARGB_8888, false)
                        // Time from the screenshot request to its delivery, logged before the
                        // slower background work starts.
                        val time = SystemClock.elapsedRealtime() - startTime
                        AppLogger.instance.logInfo(
                            "CommandExecutor",
                            "Time for begin screenshot callback: $time"
                        )
                        // Reverse geocoding, text extraction, events and upload queueing run on
                        // AsyncTask's background executor, off the view handler that delivered the
                        // screenshot.
                        AsyncTask.execute {
                            scene.address = Util.instance.reverseGeocode(
                                scene.location.latitude,
                                scene.location.longitude
                            )
                            scene.refreshDisplay()
                            if (Global.isPendingSync) scene.extractImageText()
                            if (scene.isGpsPlacement) {
                                MainActivity.getInstance()?.logEvent("Note_created_gps")
                            } else {
                                MainActivity.getInstance()?.logEvent("Note_created_matching")
                            }
                            // A scene made from a reference reports its shared note as placed and
                            // viewed, and updates that note's last-viewed time for the current
                            // user.
                            if (scene.hasReferenceGuid() && scene.referenceGuid != null) {
                                val payload: WritableMap = WritableNativeMap()
                                payload.putString("sharedNoteGuid", scene.referenceGuid)
                                payload.putBoolean("isPlaced", true)
                                payload.putString("sceneGuid", scene.guid)
                                payload.putBoolean("isViewed", true)
                                RealnoteManager.instance?.sendEvent("sharedNoteUpdated", payload)
                                RealnoteManager.instance?.updateSharedNoteLastViewed(
                                    scene.referenceGuid!!,
                                    Global.userId
                                )
                            }
                            // For an initial share, the shared note guid is read from description,
                            // which previewNewNote sets to the whole reference_guid string.
                            if (scene.isInitialShare) {
                                val payload: WritableMap = WritableNativeMap()
                                payload.putString("sharedNoteGuid", scene.description)
                                payload.putBoolean("isPlaced", true)
                                payload.putString("sceneGuid", scene.guid)
                                payload.putBoolean("isViewed", true)
                                RealnoteManager.instance?.sendEvent("sharedNoteUpdated", payload)
                                RealnoteManager.instance?.updateSharedNoteLastViewed(
                                    scene.description,
                                    Global.userId
                                )
                            }
                            Scenes.instance?.updateSceneCounts(true)
                            SceneUploadQueue.getInstance().enqueueScene(scene)
                            // Clears the flag that placeNewNote set, but only after the scene is
                            // queued for upload. The null-bitmap branch below clears it too.
                            Global.capturing = false
                            val totalTime = SystemClock.elapsedRealtime() - startTime
                            AppLogger.instance.logInfo(
                                "CommandExecutor",
                                "Time for screenshot and save: $totalTime"
                            )

                            // Send event to react-native
                            val payload: WritableMap = WritableNativeMap()
                            payload.putString("sceneGuid", scene.guid)
                            payload.putString("userId", scene.userId)
                            // Only standalone scenes announce their creation, because attachments
                            // were already reported through updateSharedNoteAttach. Playgrounds
                            // send playgroundCreated and other scenes send sceneCreated, each with
                            // the scene guid and user id.
                            if (!scene.hasMasterSceneGuid()) {
                                if (scene.isPlayground) {
                                    val manager = RealnoteManager.instance
                                    if (manager != null) {
                                        manager.sendEvent("playgroundCreated", payload)
                                    }
                                } else {
                                    val manager = RealnoteManager.instance
                                    if (manager != null) {
                                        manager.sendEvent("sceneCreated", payload)
                                    }
                                }
                            }
                        }
                    } else {
                        // initialBitmap is null
                        Util.instance.logMessage("Bitmap returned from PixelCopy was null!!")
                        Global.capturing = false
                    }
                }
            })
            // The guid returned here only identifies the scene; its images, address and upload are
            // still pending in the callback.
            return scene.guid
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
        // Reached after an exception. placeNewNoteAsync resolves its promise with this empty
        // string.
        return ""
    }

    // Create new scene
    private fun createPreviewScene(data: ReadableMap): CompletableFuture<Scene?> {
        // Completes with the scene when its model loads, with null when the model fails to load,
        // and exceptionally when setup throws. For example, a non-reference note without a text,
        // template or model key fails a !! check.
        val future = CompletableFuture<Scene?>()
        try {
            AppLogger.instance.logInfo("CommandExecutor", "createNewPreviewNote")
            // Create scene
            val isGpsNote = data.hasKey("isGpsNote") && data.getBoolean("isGpsNote")
            val scene = Scene()
            val display = scene.contentDisplay
            val content = display.content
            scene.isPlayground = data.hasKey("isPlayground") && data.getBoolean("isPlayground")
            scene.useLocationOnly =
                data.hasKey("placePlayground") && data.getBoolean("placePlayground")
            content.userId = Global.userId
            // A reference note has no content of its own, and its display model name is @ref. If
            // the referenced scene refers to another scene, the new scene's referenceGuid moves
            // one level up to that scene. A referenced scene that is not found is flagged, but the
            // original guid is kept.
            if (data.hasKey("reference_guid")) {
                scene.referenceGuid = data.getString("reference_guid")
                val referenceScene =
                    Scenes.instance!!.findAttachableSceneByGuid(scene.referenceGuid!!)
                if (referenceScene == null) {
                    Util.instance.assertTrue(false)
                } else if (referenceScene.hasReferenceGuid()) {
                    if (referenceScene.referenceScene != null) scene.referenceGuid =
                        referenceScene.referenceScene?.guid
                }
                AppLogger.instance.logInfo(
                    "CommandExecutor", "scene.referenceGuid= " + scene.referenceGuid
                )
                display.displayModelName = "@ref"
            } else {
                // A missing svg is stored as an empty string.
                if (data.getString("svg") != null) content.svg =
                    data.getString("svg")!!
                else content.svg = ""
                content.text = data.getString("text")!!
                content.template = data.getString("template")!!
                // A gif note is always placed by GPS. The gif at the given content URI is copied
                // over display.gifFilePath, and any old file there is deleted first. A failed copy
                // is logged, and the scene is still created.
                if (data.hasKey("gifUrl")) {
                    val gifUrl = data.getString("gifUrl")
                    display.displayModelName = "@gif"
                    scene.placementType = LocationMode.GPS

                    // Copy gif into the display's gif file
                    val mainActivity = MainActivity.getInstance()
                    val gifFile = File(display.gifFilePath)
                    if (gifFile.exists()) gifFile.delete()
                    try {
                        val outputStream = FileOutputStream(gifFile)
                        val inputStream =
                            mainActivity.contentResolver.openInputStream(
                                Uri.parse(gifUrl)
                            )
                        if (inputStream != null) {
                            Util.instance.copyStream(outputStream, inputStream)
                        }
                    } catch (e: Exception) {
                        Util.instance.logException(e)
                    }
                } else {
                    display.displayModelName = data.getString("model")!!
                }
                // The content image arrives through the shared bitmap cache under the key content
                // and is removed when read, so each cached bitmap serves one note. Without a
                // bitmap, no content image is saved.
                val contentBitmap =
                    BitmapUtils.instance!!.bitmapCache["content"] as Bitmap?
                BitmapUtils.instance!!.bitmapCache.remove("content")
                if (contentBitmap != null) {
                    content.saveContentImage(contentBitmap)
                }
            }

            // Set master scene
            if (data.hasKey("masterSceneGuid")) {
                val masterSceneGuid = data.getString("masterSceneGuid")
                AppLogger.instance.logInfo(
                    "CommandExecutor",
                    "New scene has masterSceneGuid key $masterSceneGuid"
                )
                // The master is looked up first among attachable scenes and then among all scenes
                // and their children. The playground check applies only when the first lookup
                // succeeds. If the found scene has a reference scene, or else a resolvable master,
                // the new scene attaches to that scene instead.
                var masterScene = Scenes.instance!!.findAttachableSceneByGuid(masterSceneGuid!!)
                if (masterScene == null) {
                    masterScene = Scenes.instance!!.findSceneOrChildByGuid(masterSceneGuid)
                    AppLogger.instance.logVerbose(
                        "CommandExecutor",
                        "masterscene = null, new masterscene = " + if (masterScene != null) masterScene.guid else null
                    )
                } else { // Master Scene Found
                    if (masterScene.isPlayground) scene.placementType = LocationMode.GPS
                }

                // If master scene has reference, find its reference scene (root scene)
                if (masterScene != null && masterScene.hasReferenceGuid()) {
                    AppLogger.instance.logVerbose("CommandExecutor", "masterScene is referenceScene")
                    if (masterScene.referenceScene != null) {
                        masterScene = masterScene.referenceScene
                    }
                }
                // If master scene is an attachment, find its master scene (root scene)
                else if (masterScene != null && masterScene.hasMasterSceneGuid()) {
                    AppLogger.instance.logVerbose("CommandExecutor", "masterScene is attached")
                    if (masterScene.resolveMasterScene() != null) {
                        masterScene = masterScene.resolveMasterScene()
                        AppLogger.instance.logVerbose(
                            "CommandExecutor",
                            "new masterScene: " + if (masterScene != null) masterScene.guid else null
                        )
                    }
                }

                // Add as attached scene
                scene.masterScene = masterScene
            }

            //------------------------------------
            // Update scene fields and attributes
            //------------------------------------
            if (scene.resolveMasterScene() != null) {
                // If the new scene is an attachment, only its master keeps rendering; otherwise
                // only the new scene does.
                Scenes.instance!!.stopRenderingScenesExcept(scene.resolveMasterScene())
            } else {
                Scenes.instance!!.stopRenderingScenesExcept(scene)
            }
            display.userId = content.userId
            // The scale arrives from JavaScript as a double and is stored as a float.
            val scale = data.getDouble("scale").toFloat()
            display.userScale = scale
            val scopes: List<String> = content.scopes
            display.mergeScopes(scopes)
            // An attachment starts hidden, and a standalone preview starts visible.
            display.visible = !scene.hasMasterSceneGuid()
            scene.userId = Global.userId
            // Runs after the master is assigned above, so it sees the master chosen there.
            scene.updateLocationFromMaster()
            // An image-matched note gets an image anchor cluster, which handleFrozenScene and
            // updatePreviewScene later feed with frames. A GPS note gets no cluster.
            if (!isGpsNote) scene.addImageAnchorCluster() else scene.placementType = LocationMode.GPS

            //-------------------------------
            // Future callback on model load
            //-------------------------------
            display.ensureWaitingModelLoaded().thenAccept {
                Scenes.selectedScene = scene
                if (scene.isGpsPlacement) {
                    RealnoteSceneViewFragment.getInstance?.setHorizontalPlanesVisible(true)
                } else {
                    RealnoteSceneViewFragment.getInstance?.setVerticalPlanesVisible(true)
                }
            }
            display.ensureModelLoaded().thenAccept { result ->
                if (result) {
                    future.complete(scene)
                } else {
                    AppLogger.instance.logWarning(
                        "CommandExecutor",
                        "Cant load model for new scene: " + display.displayModelName
                    )
                    future.complete(null)
                }
            }
        } catch (ex: Exception) {
            Util.instance.logException(ex)
            future.completeExceptionally(ex)
        }
        return future
    }

    // Delete the content image of the selected scene
    private fun stopPreview() {
        // Does nothing when no scene is selected.
        val scene = Scenes.selectedScene ?: return

        // If this is an initial share, we want to keep the content
        if (!scene.isInitialShare) scene.contentDisplay.content.deleteContentImage()
    }

    // Place new note and capture it
    private fun placeNewNote(): String {
        // Set before the capture. captureNewNote clears it once the screenshot is handled, and
        // cancelNewNote also clears it.
        Global.capturing = true
        // Hides the placement planes shown during the preview before the capture starts.
        RealnoteSceneViewFragment.getInstance!!.setHorizontalPlanesVisible(false)
        RealnoteSceneViewFragment.getInstance!!.setVerticalPlanesVisible(false)
        AppLogger.instance.logInfo("CommandExecutor", "placeNewNote called")
        // An empty string means nothing was captured; previewActive is cleared either way.
        val guid = captureNewNote()
        Global.previewActive = false
        MainActivity.getInstance()?.logEvent("Note_created")
        return guid
    }

    // Update source image for preview scene
    private fun updatePreviewScene(scene: Scene, frozenScene: FrozenArCoreScene) {
        try {
            AppLogger.instance.logInfo(
                "CommandExecutor",
                "updatePreviewScene called"
            )
            // Reached only from handleCompletedFrozenScene, for scenes that are not GPS-placed.
            frozenScene.updateSceneQuality()
            // Detections are loaded only when auto-connect is off.
            if (!Global.isAutoConnect) {
                val cluster = scene.imageAnchorCluster ?: run {
                    Util.instance.logException(Exception("imageAnchorCluster == null"))
                    null
                }
                cluster?.loadDetectionsFromScene(frozenScene)
            }
            // The master location and target image are refreshed only for scenes not marked
            // local-only, a flag set by fixDuringPreview and shareSceneNote. A missing cluster is
            // logged as an exception without aborting, so isInMemory is still set.
            if (!scene.isLocalOnly) {
                val cluster = scene.imageAnchorCluster ?: run {
                    Util.instance.logException(Exception("imageAnchorCluster == null"))
                    null
                }
                if (cluster != null) {
                    scene.updateLocationFromMaster()
                    cluster.updateTargetImage(frozenScene)
                }
            }
            scene.isInMemory = true
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    fun handleFrozenScene(frozenArCoreScene: FrozenArCoreScene) {
        try {
            // The frame is stored before any early return, so every path below leaves the newest
            // frame available for the next capture.
            pendingScene = frozenArCoreScene
            val scene = Scenes.selectedScene ?: return
            // An attachment only refreshes its camera image or its target image and never gets a
            // display pose from this method.
            if (scene.hasMasterSceneGuid()) {
                if (scene.isGpsPlacement) {
                    scene.updateCameraImage(frozenArCoreScene)
                } else {
                    if (scene.imageAnchorCluster != null) {
                        scene.imageAnchorCluster!!.updateTargetImage(frozenArCoreScene)
                    }
                }
                return
            }
            // Local-only scenes, marked by fixDuringPreview or shareSceneNote, keep their current
            // pose.
            if (scene.isLocalOnly) return
            val masterScene = scene.resolveMasterScene()
            if (masterScene != null) {
                val fragment = RealnoteSceneViewFragment.getInstance!!
                // Casts a ray from the camera and places the scene where the ray hits the master's
                // model. If there is no ray, no model or no hit, the pose is left unchanged.
                val ray = fragment.createCameraRay()
                if (ray != null) {
                    val masterModel = masterScene.contentDisplay.realnoteModel
                    var hit: SurfaceSelector.SurfaceHit? = null
                    if (masterModel != null) {
                        hit = masterModel.findPlacementHit(ray, 1.0f, Vector3())
                    }
                    if (hit != null) {
                        scene.contentDisplay.placeModelAt(hit.toPose(), frozenArCoreScene)
                    }
                }
                return
            }
            // GPS notes take the frame's floor pose and other notes take its centre pose; a
            // missing pose is logged and the frame is skipped.
            val pose = if (scene.isGpsPlacement) frozenArCoreScene.getFloorPose(false)
            else frozenArCoreScene.getCenterPose()
            if (pose == null) {
                AppLogger.instance.logWarning(
                    "CommandExecutor",
                    "(pose == null)"
                )
                return
            }
            // sceneReady is sent only while the display has no current pose, that is, on frames
            // before a pose has been applied.
            if (scene.contentDisplay.persistentPose.getCurrentPose() == null) {
                val payload: WritableMap = WritableNativeMap()
                payload.putString("sceneGuid", scene.guid)
                payload.putBoolean("isPlayground", scene.isPlayground)
                val manager = RealnoteManager.instance
                if (manager != null) {
                    manager.sendEvent("sceneReady", payload)
                }
            }
            scene.updateDisplayPose(pose, frozenArCoreScene)
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    // PublicMethods Section

    fun loadScene(guid: String, promise: Promise) {
        // Resolves true without loading anything; unloadScene and clearCache below do the same.
        AppLogger.instance.logWarning("CommandExecutor", "loadScene not implemented yet")
        promise.resolve(true)
    }

    fun unloadScene(guid: String, promise: Promise) {
        AppLogger.instance.logWarning("CommandExecutor", "unloadScene not implemented yet")
        promise.resolve(true)
    }

    fun clearCache(promise: Promise) {
        AppLogger.instance.logWarning("CommandExecutor", "clearCache not implemented yet")
        promise.resolve(true)
    }

    fun placeNewNoteAsync(promise: Promise) {
        // Resolves with the placed scene's guid, or with an empty string on failure. The
        // screenshot and upload finish after the promise resolves.
        promise.resolve(placeNewNote())
    }

    fun deleteScene(sceneGuid: String, promise: Promise) {
        SceneManager.getInstance().clearClickedNotes()
        // A scene already in Scenes.pendingScene is deleted in preference to the guid lookup, so
        // sceneGuid is used only when nothing is pending.
        var scene = Scenes.pendingScene
        if (scene == null) {
            scene = Scenes.instance!!.findSceneByGuid(sceneGuid)
        }
        if (scene != null) {
            val orphan = scene
            // The promise resolves before the removal. onRemovedFromCollection runs through
            // KotlinUtils' async helper while the near-scene list and memory are updated here.
            promise.resolve(true)
            KotlinUtils.asyncWithoutResult { orphan.contentDisplay.onRemovedFromCollection() }
            Scenes.instance!!.getNearScenes().remove(scene)
            scene.removeFromMemory()
        } else {
            promise.resolve(false)
        }
        // Runs whether or not a scene was found: models are reattached, and the selecting,
        // override and pending state are reset.
        Scenes.instance!!.attachModelsToScenes()
        Global.selecting = false
        Global.overrideEnabled = false
        Scenes.pendingScene = null
    }

    fun takeNewNoteImage(
        scene: Scene, didChangeMessage: Boolean,
        promise: Promise
    ) {
        try {
            requestScreenshot(object : ResultHandler<Bitmap?> {
                override fun onResult(screenshot: Bitmap?) {
                    AppLogger.instance.logVerbose("CommandExecutor", "takeNewNoteImage: Image ready")
                    if (screenshot != null) {
                        scene.setListImage(
                            BitmapUtils.instance!!
                                .scaleBitmapToWidth(screenshot, 600)
                        )
                        scene.screenshotImage = screenshot.copy(Bitmap.Config.ARGB_8888, false)
                        scene.dateCreated = DateTime.now()
                        // With a changed message, the scene is refreshed, its text extracted and
                        // the scene queued for upload on a background thread, and the promise
                        // resolves there. Without one, the branch below resolves immediately and
                        // nothing is queued.
                        AsyncTask.execute {
                            if (didChangeMessage) {
                                scene.refreshDisplay()
                                if (Global.isPendingSync) scene.extractImageText()
                                SceneUploadQueue.getInstance().enqueueScene(scene)
                                val payload: WritableMap = WritableNativeMap()
                                // Both guid fields carry the scene's own guid.
                                payload.putString("sharedNoteGuid", scene.guid)
                                payload.putString("sceneGuid", scene.guid)
                                payload.putBoolean("isPlaced", true)
                                payload.putBoolean("isViewed", true)
                                val manager = RealnoteManager.instance
                                if (manager != null) {
                                    manager.sendEvent("sharedNoteUpdated", payload)
                                }
                                AppLogger.instance.logVerbose(
                                    "CommandExecutor",
                                    "takeNewNoteImage listImageFilename: " + scene.listImagePath
                                )
                                promise.resolve("file://" + scene.listImagePath)
                            }
                        }
                        if (!didChangeMessage) {
                            val payload: WritableMap = WritableNativeMap()
                            payload.putString("sharedNoteGuid", scene.guid)
                            payload.putString("sceneGuid", scene.guid)
                            payload.putBoolean("isPlaced", true)
                            payload.putBoolean("isViewed", true)
                            val manager = RealnoteManager.instance
                            if (manager != null) {
                                manager.sendEvent("sharedNoteUpdated", payload)
                            }
                            AppLogger.instance.logVerbose(
                                "CommandExecutor",
                                "takeNewNoteImage listImageFilename: " + scene.listImagePath
                            )
                            promise.resolve("file://" + scene.listImagePath)
                        }
                    } else {
                        // capturedBitmap is null
                        Util.instance.logMessage("takeNewNoteImage: Bitmap returned from PixelCopy was null!!")
                        // An empty string means there is no image, both here and when
                        // requestScreenshot throws.
                        promise.resolve("")
                    }
                }
            })
        } catch (ex: Exception) {
            AppLogger.instance.logWarning("CommandExecutor", "takeNewNoteImage error: $ex")
            promise.resolve("")
        }
    }

    // Replace the content of an existing scene and take a new screenshot of it
    fun editContent(
        data: ReadableMap, contentGuid: String, displayGuid: String, sceneGuid: String,
        promise: Promise
    ) {
        AppLogger.instance.logInfo("CommandExecutor", "editContent called")
        // The scene is looked up among attachable scenes; a missing scene or content resolves
        // false. svg, text and template must be present, because a failed !! check here is not
        // caught by this method.
        val scene = Scenes.instance!!.findAttachableSceneByGuid(sceneGuid)
        val content = scene?.contentDisplay?.content
        if (content != null) {
            content.svg = data.getString("svg")!!
            content.text = data.getString("text")!!
            content.template = data.getString("template")!!
            // The cached content bitmap is consumed as in createPreviewScene. When it is missing,
            // a warning is logged, and null is still passed to saveContentImage.
            val contentBitmap =
                BitmapUtils.instance!!.bitmapCache["content"] as Bitmap?
            BitmapUtils.instance!!.bitmapCache.remove("content")
            if (contentBitmap == null) {
                AppLogger.instance.logWarning("CommandExecutor", "editContent: contentBitmap == null")
            }
            content.saveContentImage(contentBitmap)
            val display = scene?.contentDisplay
            AppLogger.instance.logInfo("CommandExecutor", "editContent refresh")
            display?.refreshTexture()
            // The screenshot callback updates the scene found by this second lookup,
            // findSceneByGuid, and not the scene edited above.
            val editedScene = Scenes.instance!!.findSceneByGuid(sceneGuid)
            AppLogger.instance.logInfo("CommandExecutor", "editContent screenshot")
            requestScreenshot(object : ResultHandler<Bitmap?> {
                override fun onResult(screenshot: Bitmap?) {
                    if (screenshot != null) {
                        editedScene!!.screenshotImage = screenshot.copy(Bitmap.Config.ARGB_8888, false)
                        editedScene.refreshDisplay()
                        SceneUploadQueue.getInstance().enqueueScene(editedScene)
                        Global.capturing = false
                    } else {
                        Util.instance.logMessage("Data returned from PixelCopy was NULL!!")
                        Global.capturing = false
                    }
                }
            })
            AppLogger.instance.logInfo("CommandExecutor", "editContent done")
            // Resolves true as soon as the screenshot is requested; the new image, refresh and
            // upload come later.
            promise.resolve(true)
        } else {
            AppLogger.instance.logWarning("CommandExecutor", "Content was null")
            promise.resolve(false)
        }
    }

    fun deleteSharedPlayground(data: ReadableMap) {
        // Does nothing without share_scene_guid or when no scene has that guid, and there is no
        // promise to resolve.
        val sceneGuid =
            if (data.hasKey("share_scene_guid")) data.getString("share_scene_guid") else null
        if (sceneGuid != null) {
            val scene = Scenes.instance!!.findSceneByGuid(sceneGuid)
            if (scene != null) {
                // The user id is read before the local files are deleted, and it goes into the
                // playgroundDeleted event.
                val userId = scene.userId
                val attached = scene.attachedScenes
                scene.deleteLocalFiles()
                if (attached != null) {
                    for (child in attached) {
                        child.deleteLocalFiles()
                    }
                }
                // Drops any queued upload for this guid after the local files of the scene and its
                // attached scenes are removed.
                SceneUploadQueue.getInstance().remove(sceneGuid)
                val payload: WritableMap = WritableNativeMap()
                payload.putString("sceneGuid", sceneGuid)
                payload.putString("userId", userId)
                val manager = RealnoteManager.instance
                if (manager != null) {
                    manager.sendEvent("playgroundDeleted", payload)
                }
            }
        }
    }

    fun resetSceneView() {
        // Turns the override flag back on, shows horizontal planes if the fragment exists, and
        // refreshes all scenes.
        Global.overrideEnabled = true
        val fragment = RealnoteSceneViewFragment.getInstance
        if (fragment != null) {
            fragment.setHorizontalPlanesVisible(true)
        }
        Scenes.instance!!.refreshScenes()
    }

    fun selectPreviewScene(sceneGuid: String) {
        Global.selecting = true
        Global.overrideEnabled = false
        SceneManager.getInstance().clearClickedNotes()
        // An existing pending scene takes priority over the selected scene. When only a selected
        // scene exists, it becomes the pending scene that shareSceneNote, closePreviewNote and
        // deleteScene then act on.
        var scene = Scenes.pendingScene
        if (scene == null) {
            scene = Scenes.selectedScene
        }
        if (scene != null) {
            if (Scenes.pendingScene == null) Scenes.pendingScene = scene
            Scenes.instance!!.stopRenderingScenesExcept(scene)
        }
    }

    // Shares Scene in AR View
    fun shareSceneNote(promise: Promise) {
        // Shares the scene in Scenes.pendingScene and resolves its guid, or resolves an empty
        // string when nothing is pending.
        val scene = Scenes.pendingScene
        if(scene != null) {
            RealnoteSceneViewFragment.getInstance?.setHorizontalPlanesVisible(false)
            RealnoteSceneViewFragment.getInstance?.setVerticalPlanesVisible(false)
            // Marking the scene local-only stops handleFrozenScene and handleCompletedAr from
            // moving it again.
            scene.isLocalOnly = true
            val contentDisplay = scene.contentDisplay
            // The model is attached to the scene and given the persistent pose's anchor
            // asynchronously, after the promise below may already have resolved.
            KotlinUtils.asyncWithoutResult {
                val anchorNode = contentDisplay.persistentPose.getAnchor()
                contentDisplay.realnoteModel?.attachToScene()
                contentDisplay.realnoteModel?.anchor = anchorNode?.anchor
            }

            // The frozen frame goes to Scenes.selectedScene, not to the pending scene being
            // shared, and nothing is applied when no scene is selected. The slot is cleared
            // afterwards, as in captureNewNote.
            val hasFrozenScene = pendingScene != null
            Util.instance.assertTrue(hasFrozenScene)

            if(hasFrozenScene) {
                val selectedScene = Scenes.selectedScene
                if (selectedScene != null) {
                    selectedScene.updateFromFrozenScene(pendingScene!!)
                }
            }
            pendingScene = null

            scene.refreshDisplay()
            SceneUploadQueue.getInstance().enqueueScene(scene)
            val payload: WritableMap = WritableNativeMap()
            payload.putBoolean("isPlaced", true)
            payload.putBoolean("isViewed", true)
            payload.putString("sceneGuid", scene.guid)
            val manager = RealnoteManager.instance
            if (manager != null) {
                manager.sendEvent("sharedNoteUpdated", payload)
            }
            promise.resolve(scene.guid)
        } else {
            promise.resolve("")
        }
    }

    fun previewNewNote(data: ReadableMap): CompletableFuture<Boolean> {
        AppLogger.instance.logInfo("CommandExecutor", "previewNewNote called")
        // Clears the selection, detections, clicked notes and preview name, so each preview starts
        // from an empty state.
        Scenes.selectedScene = null
        Global.previewActive = true
        val future = CompletableFuture<Boolean>()
        FrameDetectionTracker.resetDetections()
        SceneManager.getInstance().clearClickedNotes()
        Global.dataStore.previewName = ""
        var isInitialShare = false
        if (data.hasKey("reference_guid")) {
            val ref = data.getString("reference_guid")
            // Initial-share requests carry _isInitialShare inside reference_guid. They get a
            // generated scene instead of going through createPreviewScene, and the scene's
            // description holds the whole reference string for captureNewNote's event.
            if (ref!!.contains("_isInitialShare")) {
                isInitialShare = true
                // The returned future is not completed for an initial share
                TestSceneGenerator.createInitialShareScene().thenAccept { result ->
                    Scenes.selectedScene = result
                    result?.description = data.getString("reference_guid")!!
                    if (result != null) {
                        Scenes.instance!!.stopRenderingScenesExcept(result)
                    }
                }
            }
        }
        if (!isInitialShare) {
            // Completes true once createPreviewScene's future completes normally, even when it
            // completes with null because the model failed to load, and false when setup threw.
            createPreviewScene(data).handle { _, ex ->
                future.complete(ex == null)
            }
        }
        // Runs on both paths, before either scene setup has finished.
        if (Global.levelIndex < 2) {
            MainActivity.getInstance()?.enableDetection()
        }
        return future
    }

    fun previewPlayground(
        data: ReadableMap,
        promise: Promise
    ) {
        try {
            // Set before the lookup, so it stays on even when the method resolves an empty string.
            Global.overrideEnabled = true
            // In Kotlin, && binds tighter than ||, so this branch is also entered when
            // Scenes.instance is null. The !! calls below then throw, and the catch resolves an
            // empty string.
            if (data.hasKey("sceneGuid") && data.getString("sceneGuid") != null || Scenes.instance == null) {
                val sceneGuid = data.getString("sceneGuid")!!
                val scene = Scenes.instance!!.findSceneByGuid(sceneGuid) ?: run {
                    AppLogger.instance.logWarning(
                        "CommandExecutor",
                        "previewPlayground scene was null"
                    )
                    promise.resolve("")
                    return
                }
                Scenes.instance!!.stopRenderingScenesExcept(scene)
                if (scene.isGpsPlacement) {
                    RealnoteSceneViewFragment.getInstance?.setHorizontalPlanesVisible(true)
                } else {
                    RealnoteSceneViewFragment.getInstance?.setVerticalPlanesVisible(true)
                }
                // The playground is hidden, switched to location-only and not local-only, and then
                // becomes the pending scene that closePreviewNote and shareSceneNote later read.
                scene.contentDisplay.visible = false
                scene.useLocationOnly = true
                scene.isLocalOnly = false
                Scenes.pendingScene = scene
                promise.resolve(sceneGuid)
            } else {
                AppLogger.instance.logWarning("CommandExecutor", "previewPlayground data does not contain sceneGuid: $data")
                promise.resolve("")
            }
        } catch (ex: Exception) {
            AppLogger.instance.logWarning("CommandExecutor", "previewPlayground error: $ex")
            promise.resolve("")
        }
    }

    fun fixDuringPreview() {
        AppLogger.instance.logInfo("CommandExecutor", "fix during preview")
        // Uses the renderer's current frame instead of the stored pendingScene, and leaves that
        // slot untouched.
        val frozenScene = RealnoteGlRenderer.getInstance().currentFrame
        val scene = Scenes.selectedScene ?: return
        if (scene.isGpsPlacement) {
            scene.updateCameraImage(frozenScene)
        } else {
            if (scene.imageAnchorCluster != null) {
                scene.imageAnchorCluster!!.updateTargetImage(frozenScene)
            }
        }
        // Syncs the anchor to the model's pose, marks the scene local-only so the frame handlers
        // stop repositioning it, and then hides the model.
        scene.contentDisplay.syncAnchorToModel()
        scene.isLocalOnly = true
        scene.contentDisplay.hideModel()
    }

    fun closePreviewNote(data: ReadableMap, promise: Promise) {
        RealnoteSceneViewFragment.getInstance?.setHorizontalPlanesVisible(false)
        RealnoteSceneViewFragment.getInstance?.setVerticalPlanesVisible(false)
        val scene = Scenes.pendingScene
        // Models are reattached and the override flag cleared even when no scene is pending, and
        // the promise always resolves true.
        Scenes.instance!!.attachModelsToScenes()
        Global.overrideEnabled = false
        if (scene != null) {
            scene.useLocationOnly = false
            scene.isLocalOnly = false
            Scenes.pendingScene = null
            val attached = scene.attachedScenes
            // Attached scenes are removed before their parent. Each one leaves memory, is told it
            // left the collection and is removed from Scenes, and the counts are refreshed once at
            // the end.
            if (attached != null) {
                for (child in attached) {
                    child.removeFromMemory()
                    child.contentDisplay.onRemovedFromCollection()
                    Scenes.instance!!.removeScene(child)
                }
            }
            scene.contentDisplay.onRemovedFromCollection()
            scene.removeFromMemory()
            Scenes.instance!!.removeScene(scene)
            Scenes.instance!!.updateSceneCounts()
        }
        promise.resolve(true)
    }

    // Abort placing the new note and reset the preview state
    fun cancelNewNote() {
        // stopPreview runs first because it reads Scenes.selectedScene, which is cleared a few
        // lines below.
        stopPreview()
        Global.previewActive = false
        RealnoteSceneViewFragment.getInstance!!.setHorizontalPlanesVisible(false)
        RealnoteSceneViewFragment.getInstance!!.setVerticalPlanesVisible(false)
        // Clears the controller's selection so nothing stays selected once the preview is gone.
        MasterController.select(null)
        val scene = Scenes.selectedScene
        scene?.removeFromMemory()
        TestSceneGenerator.clearCurrentScene()
        Scenes.selectedScene = null
        Global.capturing = false
        Scenes.instance!!.attachModelsToScenes()
        FrameDetectionTracker.resetDetections()
    }

    fun restorePreviewScene(scene: Scene?, frozenArCoreScene: FrozenArCoreScene) {
        try {
            // The frame is stored even when no scene is given, so a later capture can still use
            // it.
            pendingScene = frozenArCoreScene
            if (scene == null) {
                return
            }
            // Refreshes GPS quality and then location from the master before the camera image, and
            // marks the scene as in memory.
            frozenArCoreScene.updateGpsQuality()
            scene.updateLocationFromMaster()
            scene.updateCameraImage(frozenArCoreScene)
            scene.isInMemory = true
        } catch (e: Exception) {
            Util.instance.logException(e)
        }
    }

    fun handleCompletedAr(frozenArCoreScene: FrozenArCoreScene) {
        // This reads the collection's pending Scene, while the line below stores the frame in
        // this class's own pendingScene.
        val scene = Scenes.pendingScene
        pendingScene = frozenArCoreScene
        // A null scene also takes this branch through the safe calls and then does nothing. A
        // scene without an anchor only gets its GPS distance updated.
        if (scene?.contentDisplay?.persistentPose?.getAnchor() == null) {
            scene?.updateGpsDistance(frozenArCoreScene)
        } else {
            // In this branch the scene is non-null through a smart cast. Local-only scenes keep
            // their camera image and pose; other scenes get a floor or centre pose as in
            // handleFrozenScene.
            if (!scene.isLocalOnly) {
                scene.updateCameraImage(frozenArCoreScene)
                val pose = if (scene.isGpsPlacement) frozenArCoreScene.getFloorPose(false)
                else frozenArCoreScene.getCenterPose()
                pose?.let { scene.updateDisplayPose(it, frozenArCoreScene) }
            }
        }
    }

    fun handleCompletedFrozenScene(frozenArCoreScene: FrozenArCoreScene) {
        // handleFrozenScene runs first, so the frame is stored and the pose handled before the
        // preview data below is refreshed.
        handleFrozenScene(frozenArCoreScene)
        val scene = Scenes.selectedScene
        if (scene != null) {
            // GPS scenes are skipped with a log message, and only image-matched scenes reach
            // updatePreviewScene.
            if (scene.isGpsPlacement) {
                Util.instance.logMessage("GpsNote should not be updated here")
            } else {
                updatePreviewScene(scene, frozenArCoreScene)
            }
        }
    }

    companion object {
        /**
         * JvmField and JvmStatic expose the same instance to Java as a static field and as a
         * static getInstance().
         */
        @JvmField
        val instance = CommandExecutor()
        @JvmStatic fun getInstance() = instance
    }
}
