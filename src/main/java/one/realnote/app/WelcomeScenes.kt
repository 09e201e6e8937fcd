/*
 * Builds, places, hides and removes the welcome scenes shown in AR, and tells the React Native
 * layer through "welcomeNotesNeeded" events whether they are wanted. Flags drive the order of
 * calls: setShowWelcomeScenes marks the scenes as wanted, and placeWelcomeScenes is called
 * repeatedly with a frozen ARCore scene. It builds the scenes once, then retries anchoring them on
 * the floor in front of the camera until every scene is placed. removeWelcomeScenes tears them
 * down for good, reset lets them be built and placed again, and hideScenes and showScenes only
 * toggle model visibility.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.facebook.react.bridge.WritableNativeMap
import com.google.ar.core.Pose
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.geometry.Vector3f

object WelcomeScenes {
    /**
     * When true, removeWelcomeScenes leaves the scenes in place and setShowWelcomeScenes always
     * shows them.
     */
    private val DEBUG = false

    /**
     * Filled once in init; if MainActivity has no instance at that moment, the list stays empty
     * and every loop here does nothing.
     */
    private var welcomeScenes = mutableListOf<WelcomeSceneEntry>()
    private var scenesPlaced = false
    private var scenesCreated = false
    /**
     * Once true, placeWelcomeScenes does nothing; neither reset nor any other code here clears it.
     */
    private var scenesRemoved = false
    /**
     * Mirrors the last value setShowWelcomeScenes applied, and is cleared when placement succeeds
     * or the scenes are removed.
     */
    private var hideRequested = false
    private var showWelcomeScenes = false
    /**
     * Latches true the first time the scenes are shown and is not cleared here.
     */
    private var welcomeShown = false

    class WelcomeSceneEntry(
        val text: String,
        val modelName: String,
        val offsetX: Double,
        val offsetZ: Double,
        val scale: Float,
        val rotation: Float,
        val command: String
    ) {
        /**
         * Set when placeWelcomeScenes builds the scene, and set back to null by
         * removeWelcomeScenes.
         */
        var scene: Scene? = null;
    }

    init {
        var userName = Global.username
        if( !userName.contains("@realnoteuser") && !userName.contains("offline") ) {
            // prefix the user name with a space
            userName = " " + userName
        }


        // The entries exist only if MainActivity already has an instance when this object is first
        // used.
        if( MainActivity.getInstance() != null ) {
            welcomeScenes =  mutableListOf(

                WelcomeSceneEntry(
                    "",
                    "welcome",
                    0.0,
                    0.0,
                    0.25f,
                    0f,
                    "add"
                )
            )
        }
    }

    @Synchronized
    fun hideScenes(){
        // Disables the model node of each built scene, but keeps the scenes and anchors so
        // showScenes can enable them again; scenes without a display or model are skipped.
        KotlinUtils.asyncWithoutResult{
            for (entry in welcomeScenes) {
                val scene = entry.scene
                if (scene != null) {
                    val display = scene.contentDisplay
                    if(display!=null) {
                        val realnoteNode = display.realnoteModel
                        if (realnoteNode != null) {
                            realnoteNode.isEnabled=false
                        }
                    }


                }
            }
        }
    }



    @Synchronized
    fun placeWelcomeScenes(frozenArCoreScene: FrozenArCoreScene) {
        // Locks the list on top of the object lock, the same list that reset and
        // removeWelcomeScenes lock.
        synchronized(welcomeScenes) {
            AppLogger.instance.logVerbose(("Welcome"), "introNotesToPlace called")
            if(!scenesRemoved) {
                // Scenes are built only once until reset clears scenesCreated.
                if(!scenesCreated) {
                    scenesCreated = true

                    for (entry in welcomeScenes) {
                        entry.scene = createScene(
                            entry.text,
                            entry.modelName,
                            entry.scale,
                            entry.command
                        )
                    }
                }
                // Placement is retried on each call for as long as scenesPlaced stays false.
                if(!scenesPlaced && scenesCreated) {
                    scenesPlaced = true
                    for (entry in welcomeScenes) {
                        val scene = entry.scene
                        // Scenes already marked as in memory were placed earlier and are skipped.
                        if (scene != null && !scene.isInMemory) {
                            // Turns true only if the placeAtAnchor callback has already run by the
                            // check below; otherwise scenesPlaced goes back to false and a later
                            // call tries again for scenes not yet marked in memory.
                            var anchorCreated = false

                            // If no floor pose is found, no anchor is made and placement is
                            // retried on a later call.
                            val floorPose = frozenArCoreScene.getFloorPose(false)
                            if (floorPose != null) {
                                val mainActivity = MainActivity.getInstance()
                                mainActivity?.logEvent("place_WelcomeScenes")
                                // Moves the floor point by offsetX along the camera x axis and
                                // offsetZ along the horizontal camera z axis; the camera looks
                                // down -Z, so a positive offsetZ moves the point toward the user,
                                // and offsets of 0 keep the floor point itself.
                                val position = Vector3f(floorPose)
                                val xAxis = Vector3f(frozenArCoreScene.getCameraPose()!!.xAxis)
                                xAxis.normalize()
                                xAxis.scale(entry.offsetX)
                                position.add(xAxis)
                                val zAxis = Vector3f(frozenArCoreScene.getCameraPose()!!.zAxis)
                                // Flattening before normalizing keeps the offset horizontal when
                                // the phone is tilted: an axis of (0, 0.5, 0.866) becomes (0, 0,
                                // 1).
                                zAxis.setY(0.0)
                                zAxis.normalize()
                                zAxis.scale(entry.offsetZ)
                                position.add(zAxis)

                                val movedPose =
                                    Pose(position.toFloatArray(), frozenArCoreScene.getCameraPose()!!.rotationQuaternion)
                                var rotatedPose = PoseUtils.rotatePose(1, entry.rotation, movedPose)


                                val anchor = frozenArCoreScene.createAnchor(rotatedPose, AnchorType.FloorAnchor)
                                if(anchor != null) {
                                    val contentDisplay = scene.contentDisplay
                                    contentDisplay.placeAtAnchor(anchor).thenAccept {
                                        // If removeWelcomeScenes ran while the anchor was still
                                        // pending, the scene is dropped as soon as it lands.
                                        if (scenesRemoved) {
                                            scene.removeFromMemory()

                                        } else {
                                            scene.isInMemory = true
                                        }

                                        anchorCreated = true
                                    }

                                }

                            }
                            if (!anchorCreated) {
                                scenesPlaced = false
                            }
                        }
                    }
                    // Reached as true only when every scene anchored in this pass, because any
                    // failure resets the flag.
                    if(scenesPlaced) {

                        hideRequested = false

                        MainActivity.getInstance().vibrate()

                        RealnoteManager.getInstance()?.sendHideToastEvent("welcome")

                        val params = WritableNativeMap()
                        params.putBoolean("show", false)
                        // Tells the React Native layer that welcome notes are no longer needed.
                        RealnoteManager.getInstance()?.sendEvent("welcomeNotesNeeded", params)
                    } // if all placed
                } // !placed
            } // !removed
        } // synchronized
    }

    @Synchronized
    fun removeWelcomeScenes(){
        synchronized(welcomeScenes) {
            // Permanent: no code here sets it back to false.
            scenesRemoved = true
            AppLogger.instance.logInfo(("Welcome"), "removeWelcomeScenes")
            if (!DEBUG) {
                hideRequested = false
                for (entry in welcomeScenes) {
                    val scene = entry.scene
                    scene?.removeFromMemory()
                    entry.scene = null
                }
                // Sends the hide event only if the scenes were being shown.
                setShowWelcomeScenes(false)
            }
        }
    }

    @Synchronized
    fun showScenes(){
        // Enables again the model nodes that hideScenes disabled.
        KotlinUtils.asyncWithoutResult{
            for (entry in welcomeScenes) {
                val scene = entry.scene
                if (scene != null) {
                    val display = scene.contentDisplay
                    if(display != null) {
                        val realnoteNode = display.realnoteModel
                        if (realnoteNode != null) {
                            realnoteNode.isEnabled = true
                        }
                    }


                }
            }
        }
    }

    /**
     * Sends the current showWelcomeScenes value again without changing any state.
     */
    fun sendVisibilityEvent(){

        val params = WritableNativeMap()
        params.putBoolean("show", showWelcomeScenes)
        RealnoteManager.getInstance()?.sendEvent("welcomeNotesNeeded", params)
    }

    /**
     * Welcome scenes are wanted and have not been removed.
     */
    fun isActive(): Boolean {
        return showWelcomeScenes && !scenesRemoved
    }

    fun stop() {
        removeWelcomeScenes()
    }

    /**
     * Drops the built and placed state, so the scenes are built and placed anew if they are used again.
     */
    fun reset() {
        // scenesRemoved is left untouched, so after removeWelcomeScenes the scenes are still not
        // placed again.
        synchronized(welcomeScenes) {
            scenesCreated = false
            scenesPlaced = false
        }
    }

    fun isHideRequested(): Boolean{
        return hideRequested
    }

    fun isShowWelcomeScenes(): Boolean{
        return showWelcomeScenes;
    }

    fun isWelcomeShown(): Boolean{
        return welcomeShown
    }

    fun setShowWelcomeScenes(show: Boolean){
        AppLogger.instance.logInfo("Welcome", "Set showWelcomeScenes to " +
                show + ", while connectedScenes is " + Scenes.connectedCount)

        // Acts only on a real change, and showing is allowed only with no connected scenes: show =
        // true with connectedCount 2 is ignored, while hiding always goes through when the scenes
        // are shown.
        if(showWelcomeScenes != show && (!show || Scenes.connectedCount <= 0)) {
            var doShow = show
            if (DEBUG) {
                doShow = true
            }
            hideRequested = doShow
            if (!doShow) {
                AppLogger.instance.logVerbose("Welcome", "hide welcomeScene")
            }
            if (doShow) {
                welcomeShown = true
            }
            showWelcomeScenes = doShow

            val params = WritableNativeMap()
            params.putBoolean("show", doShow)
            RealnoteManager.getInstance()?.sendEvent("welcomeNotesNeeded", params)
        }
    }

    private fun createScene(text: String, modelName: String, scale: Float, command: String): Scene {
        try {
            AppLogger.instance.logVerbose("Welcome", "createNewScene for model " +
                    modelName + " and with text: " + text)
            val scene = Scene()
            // The scene, its display and its content all carry the user id "admin".
            scene.userId = "admin"
            scene.updateLocationFromMaster()
            scene.command = command


            val contentDisplay = scene.contentDisplay
            contentDisplay.userId = "admin"

            contentDisplay.userScale = scale


            contentDisplay.displayModelName = modelName


            val content = contentDisplay.content
            content.userId = "admin"
            // With empty text, as in the one entry here, no bitmap is drawn and only the model is
            // shown.
            if (text != "") {

                // The text is drawn on a transparent 549×400 bitmap and centered horizontally.
                val bitmap = Bitmap.createBitmap(549, 400, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                // transparent background
                canvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()

                paint.color = Color.BLACK
                // text size in pixels
                paint.textSize = 40f

                // draw each line horizontally centered on the Canvas
                var y = 80f


                    // Baselines start at 80 px; a text line adds 55 and a blank line adds 20, so
                    // "Hi\n\nThere" draws Hi at 80 and There at 155.
                    var listItems = text.split("\n")
                    val centerX = canvas.width / 2

                    for(line in listItems) {
                        var bounds = Rect()
                        paint.getTextBounds(line, 0, line.length, bounds)

                        if (line.trim().isEmpty()) {
                            y += 20
                        } else {
                            canvas.drawText(
                                line,
                                (centerX - bounds.width() / 2).toFloat(),
                                y.toFloat(),
                                paint
                            )
                            y += 55
                        }
                    }

                content.setContentBitmap(bitmap)
            }


            scene.placementType = LocationMode.GPS

            scene.isAnchorDisplayed = true
            return scene
        } catch (ex: java.lang.Exception) {
            // The failure is only logged, and the method falls through to return a fresh Scene.
            Util.logException(ex)
        }

        // Reached only after an exception, so callers always get a Scene, though without this
        // setup.
        return Scene()
    }
}
