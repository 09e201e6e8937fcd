/*
 * Runs an AR fragment's per-frame work, its touch handling and a background camera-capture
 * pipeline. On each Sceneform update, processFrame records frame timing and tunes how many notes
 * are visible from the frame rate. It also shows or hides plane overlays and a hand hint. While
 * scanning or placing, it acquires a point cloud and launches a coroutine that turns the camera
 * image into a bitmap and puts it on a one-slot queue; a dedicated thread takes it, rotates it and
 * passes it to RealnoteGlRenderer. Touches go through handleTouch, which keeps tap-versus-drag
 * state from DOWN to UP, and a 200 ms timer started in onResume updates the model in the screen
 * centre.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.facebook.react.bridge.WritableNativeMap
import com.google.ar.core.Camera
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.SceneView
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.utilities.AndroidPreconditions

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.ar.ModelHitTestResult
import one.realnote.app.ar.HandHandleController
import one.realnote.app.ar.ArModelNode
import one.realnote.app.render3D.ux.ArFragment
import one.realnote.app.render3D.ux.MasterController

class RealnoteSceneViewFragment : ArFragment() {

    /**
     * -1 means no frame has been timed since construction or the last resume; processFrame records
     * no interval until this is positive, and hasFrameTimestamp reports it.
     */
    private var lastFrameNanos = -1L
    /**
     * Reset to -1 on resume, so the next fast-frame check in adjustQuality is not held back by a
     * time from before the pause.
     */
    private var lastQualityCheckMillis = -1L
    /**
     * Count of consecutive adjustQuality calls below 20 fps; any faster reading sets it back to
     * zero.
     */
    private var stableFrameCount = 0
    /**
     * 0 means no no-plane timer is running; otherwise holds the elapsedRealtime at which an upward
     * plane was first found missing.
     */
    private var noPlaneSinceMillis = 0L
    /**
     * A negative value means no touch sequence is active, so MOVE and UP events are ignored until
     * the next ACTION_DOWN sets real coordinates.
     */
    private var touchDownX = -99f
    private var touchDownY = -99f
    /**
     * Hit taken at ACTION_DOWN; a later single tap selects from this, not from the release point.
     */
    private var lastHitResult: ModelHitTestResult? = null
    private var isSingleTap = false
    private var tapStartMillis = 0L
    /**
     * Requested hint visibility; handVisibleState below is what was last applied on the UI thread
     * and stays null until the first apply.
     */
    private var handVisible = false
    private var handVisibleState: Boolean? = null
    /**
     * Non-null while a delayed show is pending or has fired; cancelHandTimer is the only place
     * that clears it.
     */
    private var handHideTimer: Timer? = null
    /**
     * True while a coroutine is acquiring a camera image, so at most one capture is in flight.
     */
    private var cameraImageRequested = false
    /**
     * Drag handler for the touched root model, made on ACTION_DOWN and dropped on UP or when
     * MasterController starts its own gesture.
     */
    private var moveGesture: HandHandleController? = null
    private var focusedModel: ArModelNode? = null
    /**
     * Repeating timer that drives updateFocusedModel; it exists only between onResume and onPause.
     */
    private var resumeTimer: Timer? = null
    private var cameraImageTimer = PerfTimer("Capture.acquireCameraImage", false)
    private var imageConvertTimer = PerfTimer("Capture.ImageToBitmap", false)
    /**
     * Starts true so the first onResume sets up the focus timer.
     */
    private var paused = true

    // Background worker: rotates captured camera frames and hands them to the renderer
    private val captureRunnable = Runnable {
        // The outer loop restarts the inner one after any exception, so one bad frame never ends
        // the worker thread for the fragment's lifetime; an interrupt at onDestroy ends it.
        while (true) {
            try {
                while (true) {
                    // Blocks until the coroutine in processFrame adds a frame.
                    val frame: CaptureFrame? = captureQueue.take()
                    // Ends the timer the coroutine started just before add, so it measures how
                    // long a frame waited in the queue.
                    TraceRegistry.queueTimer().stop()
                    var rotated: Bitmap? = null
                    if (frame != null) {
                        val source = frame.bitmap
                        if (source != null) {
                            TraceRegistry.rotateTimer().start()
                            val matrix = Matrix()
                            // Rotating 90 degrees swaps the dimensions, so a 640x480 camera bitmap
                            // becomes 480x640.
                            matrix.postRotate(90f)
                            rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
                            TraceRegistry.rotateTimer().stop()
                        }
                        // Runs even when the bitmap is null, so the renderer can still get the
                        // point cloud alone.
                        RealnoteGlRenderer.getInstance().onFrame(arSceneView, rotated, frame.pointCloud)
                    }
                }
            } catch (x: InterruptedException) {
                return@Runnable
            } catch (x: Exception) {
                Util.logException(x)
            }
        }
    }

    /**
     * Capacity one: add throws if a frame is still waiting. processFrame returns early while the
     * queue is non-empty, and the cameraImageRequested flag allows one coroutine at a time, so it
     * holds at most one frame.
     */
    private val captureQueue = LinkedBlockingDeque<CaptureFrame>(1)

    /**
     * Property initializers run in declaration order, so captureQueue exists before init starts
     * this thread.
     */
    private val captureThread = Thread(captureRunnable)

    init {
        captureThread.start()
        // The companion keeps the most recently constructed fragment for static callers.
        instance = this
    }

    /**
     * Either field may be null; the capture thread rotates only a present bitmap.
     */
    class CaptureFrame(val bitmap: Bitmap?, val pointCloud: PointCloud?)

    /**
     * Asks for the hint to appear after a 2 s delay. Repeat calls while visible return at once,
     * and no new timer is scheduled until cancelHandTimer clears the old one.
     */
    private fun scheduleHandShow() {
        if (handVisible) {
            return
        }
        handVisible = true
        if (handHideTimer == null) {
            handHideTimer = Timer()
            handHideTimer?.schedule(object : TimerTask() {
                override fun run() {
                    updateHandVisibility()
                }
            }, 2_000)
        }
    }

    private fun updateHandVisibility() {
        // Skips the UI post when the applied state already matches the requested one.
        if (handVisibleState != null && handVisible == handVisibleState) {
            return
        }

        if (handVisible) {
            AppLogger.logInfo(TAG, "Hand: show")
            // The hint view is changed on the UI thread, and the applied state is recorded there
            // after show or hide.
            KotlinUtils.runOnUiThread("HandVisibility") {
                getHandHint()?.show()
                handVisibleState = handVisible
            }
        } else {
            AppLogger.logInfo(TAG, "Hand: hide")
            KotlinUtils.runOnUiThread("HideHand") {
                getHandHint()?.hide()
                handVisibleState = handVisible
            }
        }
    }

    /**
     * Called on every frame without a plane timeout. It hides the hint at once, and
     * updateHandVisibility returns early when the hint is already hidden.
     */
    private fun cancelHandTimer() {
        handHideTimer?.cancel()
        handHideTimer = null
        handVisible = false
        updateHandVisibility()
    }

    /**
     * Returns true once no upward horizontal plane has been seen for more than 3 s while something
     * waits to be placed. Example: the first plane-less frame at 10000 ms stores the start, and a
     * frame at 13001 ms returns true. Only the nothing-to-place branch clears the start time; a
     * frame with an upward plane returns false but keeps it.
     */
    private fun isPlaneSearchTimedOut(): Boolean {
        val previewScene = Scenes.selectedScene
        if (previewScene != null) {
            // A selected scene that is already placed, or that is not GPS-placed, never counts as
            // timed out.
            if (previewScene.isPlaced || !previewScene.isGpsPlacement) {
                return false
            }
        }

        // With no near scenes, no selected scene and no welcome flow, the timer is cleared.
        if (Scenes.instance.getNearScenes().size <= 0 && previewScene == null && !WelcomeScenes.isActive()) {
            noPlaneSinceMillis = 0L
        } else {
            val session = arSceneView.session
            val planes = session?.getAllTrackables(Plane::class.java)
            var hasUpward = false
            if (planes != null) {
                for (plane in planes) {
                    if (plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                        hasUpward = true
                    }
                }
            }
            if (!hasUpward) {
                val now = SystemClock.elapsedRealtime()
                if (noPlaneSinceMillis != 0L) {
                    if (now - noPlaneSinceMillis > 3_000) {
                        return true
                    }
                } else {
                    noPlaneSinceMillis = now
                }
            }
        }
        return false
    }

    /**
     * Decides whether horizontal planes are drawn, and the checks run in priority order. Hidden
     * planes always win, then the selected scene's GPS flag, then placing mode unless locked, then
     * the lock itself. Last comes whether near scenes exist and the connected count is below the
     * limit; for example, 3 connected with a limit of 4 gives true.
     */
    private fun shouldPlaceNote(): Boolean {
        if (Global.planesHidden()) {
            return false
        }

        val previewScene = Scenes.selectedScene
        if (previewScene != null) {
            return previewScene.isGpsPlacement
        }

        if (Global.isPlacingNote() && !Global.isPlacementLocked()) {
            return true
        }

        if (Global.isPlacementLocked()) {
            return false
        }

        return Scenes.instance.getNearScenes().size > 0 && Scenes.connectedCount < Global.maxVisibleNotes()
    }

    /**
     * Decides whether vertical planes are drawn. It uses the same order as shouldPlaceNote, but
     * the GPS flag is inverted and the placement checks are left out.
     */
    private fun shouldMoveNote(): Boolean {
        if (Global.planesHidden()) {
            return false
        }

        val previewScene = Scenes.selectedScene
        if (previewScene != null) {
            return !previewScene.isGpsPlacement
        }

        return Scenes.instance.getNearScenes().size > 0 && Scenes.connectedCount < Global.maxVisibleNotes()
    }

    /**
     * resumeTimer posts this to the UI thread every 200 ms, not per frame. It does nothing while a
     * move gesture is active, so focus cannot change mid-drag.
     */
    private fun updateFocusedModel() {
        try {
            if (moveGesture != null) {
                return
            }

            if (!Global.isArActive()) {
                return
            }

            // The pending scene is used only while the screenshot mask is visible.
            val targetScene = when {
                Scenes.selectedScene != null -> Scenes.selectedScene
                MainActivity.getInstance().screenshotMask.visibility == View.VISIBLE -> Scenes.pendingScene
                else -> null
            }

            targetScene?.let { scene ->
                if (RealnoteGlRenderer.INSTANCE.currentFrame != null) {
                    // Null when the scene has no model, and then no bounds event is sent.
                    val within = scene.contentDisplay.realnoteModel?.isNoteOnScreen(RealnoteGlRenderer.INSTANCE.currentFrame)
                    if (within != null) {
                        val params = WritableNativeMap()
                        params.putBoolean("isWithinBounds", within)
                        params.putBoolean("isCurrentPreviewScene", Scenes.selectedScene != null)
                        params.putBoolean("isCurrentPlaygroundPreviewScene", Scenes.pendingScene != null)
                        RealnoteManager.getInstance()?.sendEvent("modelWithinBoundsOnScreen", params)
                    }
                }
            }

            // Tests along the camera's forward ray, which is the centre of the screen; without an
            // AR frame nothing more happens.
            val ray = createCameraRay() ?: return
            val hit = hitTestModel(ray)
            val nextModel = findModelAncestor(hit.node)
            // Work happens only when the centred model changes; the old model's focus is cancelled
            // first.
            if (focusedModel != nextModel) {
                focusedModel?.cancelFocus()
                focusedModel = null
                if (nextModel != null) {
                    val scene = nextModel.display.scene
                    scene.contentDisplay.realnoteModel?.setHighlighted(false)
                    nextModel.setHighlighted(false)
                    focusedModel = nextModel
                    AppLogger.logInfo(TAG, "node in center of screen found")
                    nextModel.startFocusIfNeeded()
                    // While a scene is selected the manager is not told about the new focus, but
                    // losing focus is always reported.
                    if (Scenes.selectedScene == null) {
                        SceneManager.getInstance().onNoteFocusChanged(scene)
                    }
                } else {
                    SceneManager.getInstance().onNoteFocusChanged(null)
                }
            }
        } catch (x: Exception) {
            Util.logException(x)
        }
    }

    /**
     * Readings below 20 fps (zero is not counted) only add to stableFrameCount. Otherwise, at most
     * once per 2.5 s, a rate above 28 fps brings back one note and resets the stats so the next
     * decision uses fresh samples. Example: 30 fps at 5000 ms with the last check at 2000 ms
     * triggers a restore.
     */
    private fun adjustQuality() {
        try {
            val fps = TraceRegistry.frameStats().getCallsPerSecond()
            val lowFps = fps < 20 && fps > 0
            if (lowFps) {
                stableFrameCount++
            } else {
                stableFrameCount = 0
                val now = SystemClock.elapsedRealtime()
                if (now - lastQualityCheckMillis > 2_500) {
                    lastQualityCheckMillis = now
                    val highFps = TraceRegistry.frameStats().getCallsPerSecond() > 28
                    if (highFps) {
                        restoreHiddenModel()
                        TraceRegistry.frameStats().reset()
                    }
                }
            }
        } catch (x: Exception) {
            Util.logException(x)
        }
    }

    /**
     * Walks up the parent chain, starting with the node itself; returns null when no ArModelNode
     * is on it.
     */
    private fun findModelAncestor(node: Node?): ArModelNode? {
        var current = node
        while (current != null && current !is ArModelNode) {
            current = current.parent
        }
        return current as? ArModelNode
    }

    /**
     * With a selected scene, or with an unlocked pending scene, a tap places or orients that
     * scene. Otherwise it toggles the selection of the root model hit at ACTION_DOWN.
     */
    private fun handleSingleTap(event: MotionEvent) {
        val selection = MasterController
        // Clears the prior selection before either branch picks a new one.
        selection.reset()
        var targetScene = Scenes.selectedScene
        if (targetScene == null && !Global.isPlacementLocked()) {
            targetScene = Scenes.pendingScene
        }

        if (targetScene != null) {
            val arCoreScene = RealnoteGlRenderer.INSTANCE.currentFrame
            val playgroundModel = targetScene.contentDisplay.realnoteModel
            selection.select(playgroundModel)
            val model = playgroundModel?.parentModel

            // Playground scenes are turned toward the tap rather than anchored to a surface.
            if (playgroundModel?.display?.scene?.isPlayground == true) {
                AppLogger.logVerbose(TAG, "masterModel is playground, attached position set: ${playgroundModel.isPlaced()}")
                handleFixedPlayground(event, targetScene, model)
                return
            }

            // A tap first tries an anchor from getSurfaceAnchor(true, …). Vertical scenes fall back
            // to getSurfaceAnchor(false, …), and in every case without an anchor hit,
            // "placeNoteSurfaceQuality" reports no surface.
            val fixedScene = arCoreScene.getSurfaceAnchor(true, event.x, event.y)
            if (fixedScene != null) {
                targetScene.contentDisplay.persistentPose.setAnchor(fixedScene)
                MasterController.onSceneFixed()
                val payload = WritableNativeMap()
                payload.putString("sceneGuid", targetScene.guid)
                payload.putBoolean("fixed", true)
                payload.putBoolean("isPlayground", targetScene.isPlayground)
                RealnoteManager.getInstance()?.sendEvent("sceneFixed", payload)
                return
            }

            // GPS-placed scenes never try the second anchor lookup.
            val fallbackScene = if (targetScene.isGpsPlacement) null else arCoreScene.getSurfaceAnchor(false, event.x, event.y)
            if (fallbackScene != null) {
                targetScene.contentDisplay.persistentPose.setAnchor(fallbackScene)
                MasterController.onSceneFixed()
                val payload = WritableNativeMap()
                payload.putString("sceneGuid", targetScene.guid)
                payload.putBoolean("fixed", true)
                RealnoteManager.getInstance()?.sendEvent("sceneFixed", payload)
            }
            val payload = WritableNativeMap()
            payload.putBoolean("hasSurface", false)
            RealnoteManager.getInstance()?.sendEvent("placeNoteSurfaceQuality", payload)
        } else {
            val node = lastHitResult?.model()
            if (node?.rootModel != null) {
                val model = node.rootModel
                // Tapping the model that is already selected deselects it and reports
                // noNoteClicked.
                if (selection.selected == model) {
                    selection.select(null)
                    RealnoteManager.getInstance()?.sendEvent("noNoteClicked", WritableNativeMap())
                } else {
                    selection.select(model)
                    model?.onTap()
                }
            } else {
                selection.select(null)
                RealnoteManager.getInstance()?.sendEvent("noNoteClicked", WritableNativeMap())
            }
        }
    }

    /**
     * Turns the playground model to look along the ray through the tapped point, with Vector3.zero
     * as the up vector, then reports sceneFixed for the scene.
     */
    private fun handleFixedPlayground(event: MotionEvent, scene: one.realnote.app.Scene, model: ArModelNode?) {
        val playgroundModel = scene.contentDisplay.realnoteModel
        if (playgroundModel == null) {
            AppLogger.logWarning(TAG, "no RealnoteModel found")
            return
        }

        val camera = arSceneView.scene.camera
        val ray = camera.screenPointToRay(event.x, event.y)
        val planePoint = playgroundModel.projectRayOnModelPlane(ray)
        Vector3.subtract(playgroundModel.worldPosition, planePoint)
        val dir = ray.direction
        val up = Vector3.zero()
        playgroundModel.setLookDirection(dir, up)

        val payload = WritableNativeMap()
        payload.putString("sceneGuid", scene.guid)
        payload.putBoolean("fixed", true)
        RealnoteManager.getInstance()?.sendEvent("sceneFixed", payload)
    }

    /**
     * If some notes are hidden, only the last disabled ArModelNode child is re-enabled and the
     * hidden count drops by one. If none are hidden and the limit is reached, the limit is raised
     * by one.
     */
    private fun restoreHiddenModel() {
        try {
            // Scenes.hiddenNoteCount is the count of notes disabled elsewhere; only direct
            // children of the scene are searched.
            if (Scenes.hiddenNoteCount > 0) {
                val children = arSceneView?.scene?.children
                children?.let { list ->
                    // re-enable the most recently added hidden model
                    for (i in list.indices.reversed()) {
                        val hidden = list[i] as? ArModelNode ?: continue
                        if (!hidden.isEnabled) {
                            hidden.isEnabled = true
                            Scenes.hiddenNoteCount -= 1
                            break
                        }
                    }
                }
            } else if (Scenes.connectedCount >= Global.maxVisibleNotes()) {
                Global.setMaxVisibleNotes(Global.maxVisibleNotes() + 1)
            }
        } catch (x: Exception) {
            Util.logException(x)
        }
    }

    /**
     * The order matters. Timing and quality run even when AR is inactive, and hold-state ticks run
     * before the capture check. A waiting capture skips the rest, including plane visibility and
     * the update-time stat for that frame.
     */
    private fun processFrame(frameTime: FrameTime) {
        try {
            val nowNanos = SystemClock.elapsedRealtimeNanos()
            // The first frame after construction or resume only stores its timestamp.
            if (lastFrameNanos > 0) {
                TraceRegistry.frameStats().recordNanos(nowNanos - lastFrameNanos)
            }
            lastFrameNanos = nowNanos
            adjustQuality()
            MasterController.update()

            if (!Global.isArActive()) {
                return
            }

            moveGesture?.tickHoldState()

            // While the capture thread has not yet taken the last frame, no new camera data is
            // acquired.
            if (!captureQueue.isEmpty()) {
                return
            }

            ArCoreTracker.checkTracking()

            val sceneView = arSceneView
            val frame = sceneView.arFrame ?: return
            val planeRenderer = sceneView.planeRenderer
            planeRenderer.setShadowReceiver(Global.shadowsEnabled())

            // A plane-search timeout schedules the hint; any other outcome hides it at once.
            if (isPlaneSearchTimedOut()) {
                scheduleHandShow()
            } else {
                cancelHandTimer()
            }

            setHorizontalPlanesVisible(shouldPlaceNote())
            setVerticalPlanesVisible(shouldMoveNote())

            // Camera data is needed only by these flows; otherwise Util.reset is called instead.
            if (Global.isScanning() || Global.isPlacingNote() || Scenes.hasMatchWork || WelcomeScenes.isActive() || Scenes.hasNearWork) {
                var pointCloud: PointCloud? = null
                var bitmap: Bitmap? = null
                try {
                    pointCloud = frame.acquirePointCloud()
                    // Only one camera image acquisition runs at a time. The flag is cleared on
                    // success, on failure inside the coroutine, and when acquirePointCloud throws.
                    // A point cloud that goes to no capture is released at once.
                    if (!cameraImageRequested) {
                        cameraImageRequested = true
                        GlobalScope.launch {
                            try {
                                cameraImageTimer.start()
                                val cameraImage = frame.acquireCameraImage()
                                if (cameraImage != null) {
                                    imageConvertTimer.start()
                                    bitmap = BitmapUtils.toBitmap(cameraImage)
                                    imageConvertTimer.stop()
                                    // Closing the ARCore image after conversion frees its buffer
                                    // for later acquisitions.
                                    cameraImage.close()
                                }
                                cameraImageTimer.stop()
                                // Started here and stopped by the capture thread after take, so it
                                // covers only the time in the queue.
                                val drawTimer = TraceRegistry.queueTimer()
                                drawTimer.start()
                                captureQueue.add(CaptureFrame(bitmap, pointCloud))
                                cameraImageRequested = false
                            } catch (x: Exception) {
                                Util.logException(x)
                                pointCloud?.release()
                                cameraImageRequested = false
                            }
                        }
                    } else {
                        // A capture is already in flight, so this frame's point cloud is released
                        // instead of queued.
                        pointCloud.release()
                    }
                } catch (x: Exception) {
                    AppLogger.logInfo(TAG, "Cant read cameraImage: ${x.message}")
                    // Clearing the flag lets the next frame try again.
                    cameraImageRequested = false
                    return
                }
            } else {
                Util.reset()
            }

            // Time spent in processFrame for frames that reach this point.
            TraceRegistry.updateStats().recordNanos(SystemClock.elapsedRealtimeNanos() - nowNanos)
        } catch (x: Exception) {
            Util.logException(x)
        }
    }

    /**
     * Returns null when the scene view has no current AR frame.
     */
    fun getArCamera(): Camera? {
        arSceneView.let { sceneView ->
            sceneView?.arFrame?.let { frame ->
                return frame.camera
            }
        }
        return null
    }

    /**
     * ARCore's camera looks along the negative Z axis of its pose, so the direction is the negated
     * zAxis; a zAxis of (0,0,1) gives a direction of (0,0,-1). The origin is the pose translation.
     */
    fun createCameraRay(): Ray? {
        arSceneView?.let { sceneView ->
            sceneView.arFrame?.let { frame ->
                val pose = frame.camera.pose
                val position = pose.translation
                val forward = frame.camera.pose.zAxis
                val origin = Vector3(position[0], position[1], position[2])
                val direction = Vector3(-forward[0], -forward[1], -forward[2])
                return Ray(origin, direction)
            }
        }
        return null
    }

    /**
     * The first hit is treated as the nearest. The result pairs that hit's node with its
     * ArModelNode ancestor, or is empty when nothing was hit.
     */
    fun hitTestModel(ray: Ray): ModelHitTestResult {
        val hits = arSceneView.scene.hitTestAll(ray)
        var closest: ArModelNode? = null
        if (hits.size >= 1) {
            closest = findModelAncestor(hits[0].node)
        }
        if (hits.size >= 2) {
            // prefer the child model when the second hit belongs to the first hit's model
            val second = findModelAncestor(hits[1].node)
            if (second?.parentModel == closest) {
                closest = second
                // The node is swapped as well, so the returned node belongs to the child model
                // chosen above.
                hits[0] = hits[1]
            }
        }
        return if (hits.size > 0) {
            ModelHitTestResult(hits[0]?.node, closest)
        } else {
            ModelHitTestResult()
        }
    }

    /**
     * True once at least one frame has been timed since the last resume.
     */
    fun hasFrameTimestamp(): Boolean {
        return lastFrameNanos > 0
    }

    fun setDetectionEnabled(enabled: Boolean) {
        Global.enabledFlag = enabled
    }

    fun setTrackingEnabled(enabled: Boolean) {
        Global.trackingEnabled = enabled
    }

    fun stopArCore() {
        arSceneView.pause()
    }

    /**
     * A null event counts as handled, and an exception returns false. Each event is hit-tested,
     * but the hit is kept only on ACTION_DOWN.
     */
    fun handleTouch(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }

        try {
            AppLogger.logInfo(TAG, "onTouchEvent ${event.actionMasked}")
            val ray = arSceneView.scene.camera.screenPointToRay(event.x, event.y)
            val hit = hitTestModel(ray)
            var isMoving = false

            // The move gesture counts as moving once it reports that it has moved or rotated the
            // model.
            moveGesture?.let {
                if (it.getHasBeenMoved()) {
                    isMoving = true
                    AppLogger.logInfo(TAG, "hasBeenMovedOrRotated = true")
                }
            }

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    AppLogger.logInfo(TAG, "onTouchEvent down pointerCount=${event.pointerCount}")
                    touchDownX = event.x
                    touchDownY = event.y
                    isSingleTap = true
                    tapStartMillis = SystemClock.elapsedRealtime()
                    lastHitResult = hit
                    // The current selection is the preferred drag target; otherwise the model
                    // under the finger is used.
                    var node = MasterController.selected
                    if (node == null) {
                        node = lastHitResult!!.model()
                    }
                    node?.rootModel?.let {
                        moveGesture = HandHandleController(it, arSceneView)
                    }
                    MasterController.onFirstTouchDown(event)
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    AppLogger.logInfo(TAG, "onTouchEvent pointer down pointerCount=${event.pointerCount}")
                    // A second finger ends the single tap. MasterController is told only if the
                    // move gesture has not yet moved the model.
                    if (event.pointerCount > 1) {
                        isSingleTap = false
                        if (!isMoving) {
                            MasterController.onAdditionalTouchDown(event)
                        }
                        moveGesture?.handleTouch(event)
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 0) {
                        AppLogger.logInfo(TAG, "onTouchEvent move: WITHOUT POINTER")
                        return true
                    }
                    // Ignores moves that have no matching ACTION_DOWN, or that come after an UP
                    // reset the sentinel.
                    if (touchDownX < 0) {
                        return true
                    }
                    if (event.pointerCount > 1) {
                        isSingleTap = false
                    }
                    // More than 50 px on either axis stops the touch from being a tap: a down at
                    // (100,100) followed by a move to (160,110) is a drag.
                    if (kotlin.math.abs(event.x - touchDownX) > 50f) {
                        isSingleTap = false
                    }
                    if (kotlin.math.abs(event.y - touchDownY) > 50f) {
                        isSingleTap = false
                    }
                    // Once the move gesture has moved or rotated the model, MasterController
                    // stops receiving events. If the selection starts transforming first, the move
                    // gesture is cancelled, so only one of them drives the model.
                    if (!isMoving) {
                        val selection = MasterController
                        selection.onTouchMove(event)
                        if (selection.isGesturing()) {
                            moveGesture?.restoreModelPose(false)
                            moveGesture = null
                        }
                    }
                    AppLogger.logInfo(TAG, "onTouchEvent move: isSingleTap=$isSingleTap hasBeenMovedOrRotated=$isMoving")
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP -> {
                    if (touchDownX < 0) {
                        return true
                    }
                    AppLogger.logInfo(TAG, "onTouchEvent up: isSingleTap=$isSingleTap hasBeenMovedOrRotated=$isMoving")
                    // A touch held for more than 200 ms is never a tap, however little it moved.
                    if (SystemClock.elapsedRealtime() - tapStartMillis > 200) {
                        isSingleTap = false
                    }
                    // POINTER_UP shares this branch, so lifting a second finger also ends the
                    // whole sequence and finishes the drag.
                    touchDownX = -99f
                    touchDownY = -99f
                    moveGesture?.finishHandle()
                    moveGesture = null
                    if (!isMoving) {
                        val selection = MasterController
                        selection.onTouchUp(event)
                        if (isSingleTap) {
                            AppLogger.logInfo(TAG, "onTouchEvent single tap")
                            handleSingleTap(event)
                        }
                    }
                }

                else -> {
                    AppLogger.logInfo(TAG, "unknown MotionEvent: actionMasked=${event.actionMasked} action=${event.action} ")
                }
            }
        } catch (x: Exception) {
            Util.logException(x)
            return false
        }

        return true
    }

    fun setHorizontalPlanesVisible(visible: Boolean) {
        arSceneView.planeRenderer.setShowHorizontallPlanes(visible)
    }

    fun setVerticalPlanesVisible(visible: Boolean) {
        arSceneView.planeRenderer.setShowVerticalPlanes(visible)
    }

    /**
     * Adds a peek listener that re-runs the hit test with model-aware preference and stores the
     * result node in Sceneform's hit result. When a scene is selected or pending, it is marked as
     * touched; otherwise the selection may move to the hit model.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val layout = view as FrameLayout
        arSceneView.scene.addOnPeekTouchListener(Scene.OnPeekTouchListener { hitResult, motionEvent ->
            if (hitResult is ModelHitTestResult) {
                val hit = hitTestModel(arSceneView.scene.camera.screenPointToRay(motionEvent.x, motionEvent.y))
                val scene = Scenes.selectedScene ?: Scenes.pendingScene
                if (scene != null) {
                    scene.isTouched = true
                    scene.contentDisplay.realnoteModel?.setTouched(true)
                } else {
                    val selection = MasterController
                    // The selection moves only when the currently selected model is the one
                    // Sceneform reported as hit.
                    if (selection.selected == hitResult.model()) {
                        selection.select(hit.model())
                    }
                }
                hitResult.setNode(hit.node)
            }
        })

        return layout
    }

    companion object {
        private const val TAG = "RealnoteSceneViewFragment"

        /**
         * Set in init and never cleared here, so it refers to the last constructed fragment.
         */
        @JvmField var instance: RealnoteSceneViewFragment? = null
        @JvmStatic fun getInstance() = instance
        val getInstance get() = instance

        /**
         * Returns false when no fragment has been constructed.
         */
        fun handleTouch(event: MotionEvent?): Boolean = instance?.handleTouch(event) ?: false

        val sceneView: SceneView? get() = instance?.arSceneView
    }

    /**
     * The scene view is paused only while MainActivity has an instance; paused is then set so the
     * next resume restarts the timer.
     */
    override fun onPause() {
        super.onPause()
        AppLogger.logVerbose(TAG, "onPause")
        if (MainActivity.getInstance() != null) {
            try {
                AndroidPreconditions.checkUiThread()
                resumeTimer?.cancel()
                resumeTimer = null
                arSceneView.pause()
                paused = true
            } catch (x: Exception) {
                Util.logException(x)
            }
        }
    }

    /**
     * Work is done only on the first resume after a pause. It resets tracking-loss state and frame
     * timing so time spent paused does not count as a frame interval.
     */
    override fun onResume() {
        super.onResume()
        AppLogger.logVerbose(TAG, "onResume $paused")
        try {
            if (paused) {
                AndroidPreconditions.checkUiThread()
                paused = false
                ArCoreTracker.resetTrackingLoss()
                lastFrameNanos = -1L
                lastQualityCheckMillis = -1L
                resumeTimer?.cancel()
                // Runs after 200 ms and then every 200 ms, posting updateFocusedModel to the UI
                // thread.
                resumeTimer = Timer().also {
                    it.schedule(object : TimerTask() {
                        override fun run() {
                            KotlinUtils.runOnUiThread("FocusedModel") { updateFocusedModel() }
                        }
                    }, 200, 200)
                }
            }
        } catch (x: Exception) {
            Util.logException(x)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interrupt makes the blocking take throw InterruptedException, which ends the capture
        // thread.
        captureThread.interrupt()
    }

    /**
     * Sceneform calls this once per frame.
     */
    override fun onUpdate(frameTime: FrameTime) {
        processFrame(frameTime)
    }
}
