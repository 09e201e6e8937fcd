/*
 * Keeps every scene on the phone in a copy-on-write list, picks the ones near the user's last
 * location, loads them into memory and publishes companion counts of connected and unconnected
 * scenes. Those counts decide whether a near-notes event is sent and whether the renderer overlay
 * is on. Scenes arrive either from the local cache on a background thread or through addScene,
 * which replaces an attachable scene of the same guid and carries over its in-memory pose.
 * loadNearScenes classifies each scene by distance, rebuilds the near list and ends with
 * updateSceneCounts, so the counts follow each load. Most methods lock on the Scenes instance, and
 * the companion's instance is the shared one.
 */
package one.realnote.app

import android.location.Location
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.http.SceneUploadQueue
import one.realnote.app.ar.SelectionVisualizer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class Scenes {

    private val logTag = "Scenes"
    /**
     * A var because the cache loader swaps in a deduplicated list. Copy-on-write lets the
     * unsynchronized loops here (detachAttachedScenes, refreshScenes, the async loader) iterate
     * while other threads add or remove.
     */
    private var scenes = CopyOnWriteArrayList<Scene>() // all scenes on the phone
    /**
     * Replaced as a whole by loadNearScenes and read through getNearScenes, which can hide it.
     */
    private var nearScenes = ArrayList<Scene>()        // scenes near the user

    private var lastLocation: Location? = null
    private var lastLocationUpdate = LongArray(1) { 0L }

    private val knownGuids = ArrayList<String>()
    private val queuedGuids = ArrayList<String>()


    companion object {
        var pendingScene: Scene? = null
        var selectedScene: Scene? = null

        // updateSceneCounts rewrites these on each call. attachCount and attachedCount count near
        // scenes that have a master guid, unloaded and in memory respectively.
        var attachCount = 0
            private set
        var connectedMatchCount = 0
        var connectedGpsCount = 0
        var attachedCount = 0
            private set
        var deferredCount = 0

        var unconnectedMatchCount = 0
            private set
        var unconnectedGpsCount = 0
            private set

        // Attached scenes are not part of this sum.
        val connectedCount get() = connectedGpsCount + connectedMatchCount

        // && binds tighter than ||. This is true while the selected scene is GPS-placed, or while
        // fewer than Global.maxNotesOnScreen scenes are connected and a GPS scene is still unconnected.
        val hasNearWork get() = (selectedScene != null && selectedScene!!.isGpsPlacement ||
                (connectedCount < Global.maxNotesOnScreen &&
                ( unconnectedGpsCount > 0 )))

        // True while the selected scene needs image matching and has no master, or while fewer
        // than Global.maxNotesOnScreen scenes are connected and a match scene is still unconnected.
        val hasMatchWork get() = (selectedScene != null && !selectedScene!!.isGpsPlacement &&
                !selectedScene!!.hasMasterSceneGuid ||
                (connectedCount < Global.maxNotesOnScreen &&
                 ( unconnectedMatchCount > 0 )))

        // Elvis binds tighter than ||, so Global.isOverride makes this true even with no scene.
        // The selected scene takes precedence over the pending one.
        val isGpsActive get() = (selectedScene ?: pendingScene)?.isGpsPlacement ?: false || Global.isOverride

        // False when nothing is selected.
        val isSelectedAttached get() = selectedScene?.hasMasterSceneGuid ?: false
        /** Notes whose models are switched off to keep the screen within the visible-note limit. */
        var hiddenNoteCount = 0
        @JvmField val instance = Scenes()
        @JvmStatic fun getInstance() = instance

    }

    /**
     * Compares by identity (===), so a different Scene object with the same guid is not found.
     * Returns -1 when the scene is absent.
     */
    @Synchronized private fun indexOfScene(targetScene: Scene): Int {
        for (index in scenes.indices) {
            val scene = scenes.get(index)
            if (scene === targetScene)
                return index
        }
        return -1
    }

    // True when another scene references the guid of the given scene
    private fun isDuplicate(duplicateScene: Scene): Boolean {
        // Not synchronized itself; the cache loader calls it inside synchronized(this@Scenes).
        for (scene in scenes) {
            if (scene.referenceGuid == duplicateScene.guid)
                return true
        }
        return false
    }
    /**
     * Sets each scene's distance data, which loadNearScenes reads through distanceCategory. It
     * must run before the near list is built.
     */
    @Synchronized private fun dispatchLocation(location: Location) {
        for (scene in scenes) {
            scene.classifyDistance(location)
        }
    }

    // Carries the in-memory state and pose of the replaced scene over to its replacement
    @Synchronized private fun mergeScene(target: Scene, source: Scene) {

        with (source.contentDisplay) {
            // Nothing happens unless the replaced scene is in memory. Inside
            // with(source.contentDisplay), the unqualified persistentPose, userScale and visible
            // belong to the replacement. The old scene's flag is cleared before removeFromMemory
            // runs.
            if (target.isInMemory) {
                persistentPose = target.contentDisplay.persistentPose
                userScale = target.contentDisplay.userScale

                this.visible = true
                source.isInMemory = true;

                target.isInMemory = false;
                target.removeFromMemory()
            }

        }
    }

    fun detachAttachedScenes() {
        // Not synchronized; calls focusNote on every top-level scene currently in memory.
        for (scene in scenes) {
            if (scene.isInMemory) {
                scene.focusNote()
            }
        }
    }
    /**
     * returns the top-level scene whose content has the given guid
     */
    @Synchronized
    fun findSceneByContentGuid(contentGuid: String) : Scene? {
        synchronized(snapshotScenes()) {
            // The first match in list order wins. Only top-level content is compared, not attached
            // child scenes, and the result is null when nothing matches.
            for (scene in scenes) {
                if (scene.contentDisplay.content.guid == contentGuid) {
                    return scene
                }
            }
        }
        return null
    }
    @Synchronized
    fun findSceneOrChildByGuid(guid: String): Scene? {
        // The first top-level scene whose findAttachedSceneByGuid returns non-null decides the
        // result. deleteContent falls back to findSceneByGuid when this gives null.
        for (scene in scenes) {
            val child = scene.findAttachedSceneByGuid(guid)
            if (child != null)
                return child
        }
        return null
    }

    @Synchronized
    fun findSceneByGuid(guid: String): Scene? {
        // Top-level only, and unlike findAttachableSceneByGuid it returns the scene whatever its
        // master or reference state.
        for (scene in scenes) {
            if (scene.guid == guid) {
                return scene;
            }
        }
        return null
    }

    @Synchronized
    fun snapshotScenes(): ArrayList<Scene> {
        // A copy, so callers can change it without touching the scene list.
        return ArrayList(this.scenes)
    }

    fun getNearScenes(): ArrayList<Scene> {
        // Returns the live list while Global.isNearby is false, so removeAt through it changes
        // nearScenes. While isNearby is true it returns a fresh empty list: removals on it are
        // lost, and loadNearScenes then returns 0.
        return if (!Global.isNearby) nearScenes else ArrayList<Scene>()
    }

    @Synchronized fun findReferencedSceneByGuid(guid: String) : Scene? {
        // Searches each top-level scene's referenceScene, not the top-level guids themselves.
        for (scene in scenes) {
            val referenceScene = scene.referenceScene
            if (referenceScene != null && referenceScene.guid == guid) {
                return referenceScene
            }
        }
        return null
    }

    @Synchronized fun findAttachableSceneByGuid(guid: String): Scene? {

        synchronized(snapshotScenes()) {
            // The first top-level scene with the guid decides the result. It is returned only if
            // it has no master guid and is not master-referenced; otherwise the result is null and
            // referenced scenes are not searched.
            for (scene in scenes) {
                if (scene.guid == guid) {

                    if (!scene.hasMasterSceneGuid && !scene.isMasterReferenced) {
                        return scene // match
                    } else {
                        Util.logMessage("Referenced or attached scene with guid ${scene.guid} in Scenes list")
                        // Referenced or attached scene in Scenes list
                        return null
                    }
                }
            }
        } // Now check referenced scenes

        // Reached only when no top-level scene has this guid.
        return findReferencedSceneByGuid(guid)
    }
    @Synchronized
    fun isGuidKnown(guid: String): Boolean {
        return knownGuids.contains(guid)
    }

    /**
     * Load scenes from local storage asynchronously.
     */
    @Synchronized fun loadAllScenesFromLocalCache()  {

        KotlinUtils.asyncWithoutResult(priority = 1) {
            AppLogger.logInfo(logTag, "loadAllScenesFromLocalCache. Priority: " + Thread.currentThread().priority)
            val attachedScenes = ArrayList<Scene>()

            val dir = Scene.getCacheDirectory()
            val fileOrDirectory = File(dir!!)
            if (!fileOrDirectory.exists()) {
                AppLogger.logWarning(logTag, "cacheDir not found: " + Scene.getCacheDirectory()!!)
                return@asyncWithoutResult
            }

            // load from cache
            val files = fileOrDirectory.listFiles()
            if (files == null) {
                return@asyncWithoutResult
            }
            AppLogger.logInfo(logTag, "Loading from " + files.size + " different files")

            for (file in files) {
                val fileName = file.getName()
                val extension = ".json"
                // "abc.json" gives guid "abc". indexOf finds the first occurrence, so
                // "abc.json.bak" also gives "abc".
                val jsonIndex = fileName.indexOf(extension)
                if (jsonIndex == -1) {
                    continue
                }

                val guid = fileName.substring(0, jsonIndex) // drop extension

                val scene = Scene.loadFromLocalCache(guid)
                if (scene == null || !scene.isPlaceable) {
                    AppLogger.logWarning(logTag, "loadAllScenesFromLocalCache: Error loading scene: " + guid)
                    continue
                }

                // Children are held back until all top-level scenes are added, so their masters
                // can be found below. A child whose master is never added is not kept anywhere.
                if (scene.hasMasterSceneGuid) {
                    attachedScenes.add(scene)
                } else {
                    addScene(scene, false)
                    // Deleted scenes are still added to the list and are also queued for upload.
                    if (scene.isDeleted) {
                        // Deleted scene is queued for upload
                        SceneUploadQueue.getInstance().enqueueScene(scene)
                    }
                }
            }

            for (masterScene in scenes) {

                // Attach child scenes to their master scene
                val childScenes = attachedScenes.filter { it.masterSceneGuid == masterScene.guid } as ArrayList<Scene>
                if (childScenes.size > 0) {
                    masterScene.attachedScenes = childScenes
                }
            }

            // remove duplicates, under the lock addScene and removeScene take, so no scene they
            // add or remove meanwhile is lost or brought back
            synchronized(this@Scenes) {
                val newScenes = CopyOnWriteArrayList<Scene>()
                for (scene in scenes) {
                    // Drops any scene whose guid another scene names as referenceGuid. For
                    // example, if B.referenceGuid equals A.guid, A is dropped and B is kept.
                    if (!isDuplicate(scene)) {
                        newScenes.add(scene)
                    }
                }
                scenes = newScenes
            }

        } // end async block
    }


    /**
     * Load scenes near the given location.
     * Return count of near Scenes.
     */
    @Synchronized
    fun loadNearScenes(location: Location): Int {

        try {

            // Stored so addScene and onSceneChanged can rerun this method with the same location.
            lastLocation = location
            AppLogger.logInfo(logTag, "Load near Scenes... " + location.latitude + " " + location.longitude + " acc " + location.accuracy)
            TraceRegistry.instance.loadAllScenesTrace.start()

            dispatchLocation(location)
            val nearScenes = ArrayList<Scene>()

            // A non-empty stored scene guid pins the near list to that single attachable scene,
            // whatever its distance or deleted state.
            if (Global.dataStore.sceneGuid.length > 0) {

                val firstScene = findAttachableSceneByGuid(Global.dataStore.sceneGuid)
                if (firstScene != null)
                    nearScenes.add(firstScene)
            } else {

                for (scene in scenes) {

                    AppLogger.logVerbose(logTag, "loadNearScenes " + scene.instanceId + ": " + scene.distanceToGps + " " + scene.distanceCategory);

                    // Otherwise a scene is near when it is not deleted and is close enough to
                    // match, was created by the user, or is already in memory.
                    if (scene.isDeleted) {
                        // Deleted scenes are not loaded
                    } else if (scene.distanceCategory == Scene.DistanceCategory.CloseEnoughToMatch
                            || scene.isCreatedByUser || scene.isInMemory) {
                        scene.flushTargetImage()
                        nearScenes.add(scene)
                    }
                }
            }

            val nearIter = nearScenes.iterator()
            while (nearIter.hasNext()) {
                val scene = nearIter.next()

                // Keep scenes that were already near or that load into memory
                if (!getNearScenes().contains(scene) && !scene.loadIntoMemory()) {
                    nearIter.remove() // remove scene
                    continue
                }
            } // element in nearScenes

            this.nearScenes = nearScenes
            updateSceneCounts()
            AppLogger.logInfo(logTag, "loadNearScenes done")
            TraceRegistry.instance.loadAllScenesTrace.stop()
        } catch (exception: Exception) {
            // If anything throws before the assignment, the old near list and counts stay as they
            // were.
            Util.logException(exception)
        }

        return getNearScenes().size
    }

    @Synchronized
    fun loadSceneFromCache(guid: String) : Scene? {

        // Adds the scene without reloading near scenes. An attached or referenced scene is
        // returned but not added, because addScene skips it.
        val cacheScene = Scene.loadFromLocalCache(guid)
        if (cacheScene != null) {
            addScene(cacheScene, false)
            return cacheScene
        }
        return null
    }

    @Synchronized fun attachModelsToScenes() {

        for (scene in getNearScenes()) {
            // The work is posted to the UI thread and runs after the lock is released; scenes
            // without a model are skipped.
            KotlinUtils.runOnUiThread( "AttachModelToScene") {
                scene.contentDisplay.realnoteModel?.attachToScene()
            }
        }
    }

    @Synchronized fun removeScene(scene:Scene) {
        // Uses identity on the full list but equals on the near list.
        var index = indexOfScene(scene)
        if (index >= 0) {
            scenes.removeAt(index)
        }

        index = getNearScenes().indexOf(scene)
        if (index >=0) {
            getNearScenes().removeAt(index)
        }
    }

    @Synchronized fun stopRenderingScenesExcept( specialScene: Scene? = null)
    {
        AppLogger.logVerbose(logTag, "stopRenderingScenesExcept scene with guid = " + specialScene?.guid)

        // The default null detaches the model of every near scene. The comparison uses ==, i.e.
        // equals.
        for (scene in getNearScenes()) {
            if (specialScene != null && scene == specialScene) {
                continue
            }
            KotlinUtils.runOnUiThread( "ReleaseModelsFromScene") {
                scene.contentDisplay.realnoteModel?.detachFromParent()
            }
        }
    }

    @Synchronized fun updateSceneCounts( renderFrame: Boolean = false, forceLocation: Boolean = false )
    {
        try {
            var unconnectedAttach = 0
            var connectedAttach = 0
            var unconnectedMatch = 0
            var unconnectedGps = 0
            var connectedMatch = 0
            var connectedGps = 0

            // Scenes in memory count as connected
            for (scene in getNearScenes()) {
                if (scene.isInMemory) {
                    if (!scene.isExcludedFromCounts) {
                        if (scene.hasMasterSceneGuid) {
                            ++connectedAttach
                        } else if (scene.isGpsPlacement) {
                            ++connectedGps
                        } else {
                            ++connectedMatch
                        }
                    }
                } else if (!scene.isExcludedFromCounts) {
                    if (scene.hasMasterSceneGuid) {
                        ++unconnectedAttach
                    } else if (scene.isGpsPlacement) {
                        ++unconnectedGps
                    } else {
                        ++unconnectedMatch
                    }
                }
            }

            var message = "Update...  Unconnected:  ("
            message += "toAttach: $unconnectedAttach, to Match: $unconnectedMatchCount Gps: $unconnectedGpsCount)"
            message += "\n Connected: (toAttach: $unconnectedAttach, to Match: $connectedMatchCount, Gps: $connectedGpsCount) "
            AppLogger.logInfo(logTag, message)

            unconnectedMatchCount = unconnectedMatch
            unconnectedGpsCount = unconnectedGps
            connectedMatchCount = connectedMatch
            connectedGpsCount = connectedGps
            attachCount = unconnectedAttach
            attachedCount = connectedAttach

            val hasNearWorkToDo = unconnectedGpsCount + unconnectedMatchCount > 0
            val hasBeenPull = getNearScenes().size > unconnectedMatchCount + unconnectedGpsCount

            // Sent only with no scene selected, something still unconnected, and more near scenes
            // than unconnected ones. For example, 4 near scenes with 3 unconnected sends 3; 3 near
            // scenes with 3 unconnected sends nothing.
            if (hasBeenPull && hasNearWorkToDo &&
                    Scenes.selectedScene == null)
            {
                RealnoteManager.getInstance()?.sendNearNotesUpdateEvent(unconnectedMatchCount + unconnectedGpsCount)
            }

            // The overlay stays on while any match scene is unconnected.
            RealnoteGlRenderer.getInstance().setOverlayEnabled(Scenes.unconnectedMatchCount > 0)
        } catch (exception: Exception) {
            Util.logException(exception)
        }
    }

    fun refreshScenes() {
        SelectionVisualizer.updateShadows()
        // Not synchronized; resets detection anchors only on top-level scenes in memory.
        for (scene in scenes) {
            if (scene.isInMemory) {
                scene.resetDetectionAnchors()
            }
        }
    }

    @Synchronized
    fun addKnownGuid(guid: String) {
        // Does not check for duplicates; isGuidKnown only asks whether the guid is present.
        knownGuids.add(guid)
    }

    fun addQueuedGuid(guid: String) {
        queuedGuids.add(guid)
    }
    @Synchronized
    fun addScene(scene: Scene?, doLoadScenes: Boolean) {

        // Null, attached and referenced scenes are logged and dropped.
        if (scene == null) {
            Util.logMessage("scene == null")
            return
        }
        if (scene.hasMasterSceneGuid) {
            Util.logMessage("scene is attached: " + scene.guid)
            return
        }
        if (scene.isMasterReferenced) {
            Util.logMessage("scene is isReferenced:  " + scene.guid)
            return
        }

        // A same-guid top-level scene that is attached or referenced yields null here, so the new
        // scene is added next to it. If a referenced scene is found instead, remove finds nothing
        // in the list, but the merge still runs.
        val replaceTarget = findAttachableSceneByGuid(scene.guid)
        synchronized(snapshotScenes()) {
            if (replaceTarget == null) {
                AppLogger.logInfo(logTag, "add scene: (" + scene.instanceId + ") " + scene.guid)
            } else {
                // Merging happens before removal so the pose is read from the old scene. The
                // replacement is appended at the end of the list rather than put in the old
                // position.
                mergeScene(replaceTarget, scene)
                scenes.remove(replaceTarget)
                AppLogger.logInfo(logTag,
                    "REPLACE scene: (" + replaceTarget.instanceId + " " + scene.instanceId + ") " + scene.toString() + ".guid}"
                )

            }
            scenes.add(scene)
        }


        // Reloads only when asked to and after some location has been seen.
        if (doLoadScenes && lastLocation != null) loadNearScenes(lastLocation!!)
    }

    @Synchronized
    fun onSceneChanged(scene: Scene) {
        // The scene argument is not read. Before any location has been seen, this does nothing.
        if (lastLocation != null) loadNearScenes(lastLocation!!)
    }


    @Synchronized
    fun deleteContent(guid: String, guidScene: String) {
        AppLogger.logInfo(logTag, "Delete content path $guidScene")

        // guid is the content guid and guidScene the scene guid. Deletion goes first to a
        // top-level scene or attached child found by guidScene.
        val scene = findSceneOrChildByGuid(guidScene)
        if (scene != null) {
            scene.delete()
        } else {
            var markerScene = findSceneByGuid(guidScene)
            if (markerScene == null) {
                AppLogger.logInfo(logTag, "Scene not on phone -> create dummy scene to send to server")
                // When no scene has that guid, a new Scene carrying only these two guids is built.
                // It is added before delete is called so that it is in the list when it is
                // deleted.
                markerScene = Scene()
                markerScene.guid = guidScene
                markerScene.contentDisplay.content.guid = guid
                addScene(markerScene, false)
            }
            markerScene.delete()
        }
    }

}
