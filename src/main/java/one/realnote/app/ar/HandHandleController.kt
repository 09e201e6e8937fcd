/*
 * Lets the user carry a note by holding on it, so that the model follows the camera as if held in
 * the hand. tickHoldState is called repeatedly. The first call after 500 ms runs beginHandle,
 * which records the start pose and the model's offset and rotation in camera space. Later calls
 * run updateHandTransform, which re-applies that camera-relative pose. finishHandle restores
 * visibility and selection, and restoreModelPose can put back the recorded start pose.
 */
package one.realnote.app.ar

import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import one.realnote.app.MainActivity

class HandHandleController(private val model: ArModelNode, private val arSceneView: ArSceneView) {
    private val logTag = "RealnoteHandHandleController"
    private val holdDelayMs = 500
    /**
     * Set from the renderable state at construction and again in beginHandle; finishHandle uses it
     * to restore visibility.
     */
    private var wasSelected: Boolean = model.isRenderable
    private var modelStartPosition: Vector3 = Vector3()
    private var startPositionWorld: Vector3 = Vector3()
    private var startRotationWorld: Quaternion = Quaternion()
    /**
     * Camera-space offset and rotation captured in beginHandle. Both stay null until then, so
     * updateHandTransform depends on beginHandle having run.
     */
    private var localPositionInCamera: Vector3? = null
    private var relativeRotation: Quaternion? = null
    private var currentPositionWorld = Vector3()
    private var currentRotationWorld = Quaternion()
    /**
     * The hold delay is measured from when this controller is constructed.
     */
    private val startTimeMs = SystemClock.elapsedRealtime()
    private fun elapsedSinceStart() = (SystemClock.elapsedRealtime() - startTimeMs)
    private var isRotating: Boolean = false
    private var handleActive = false
    private var hasBeenMoved = false
    private var cameraRotationAtStart: Quaternion? = null

    /**
     * Re-anchors the model at its recorded start and resets the position node's world pose. It
     * does nothing when apply is false or there is no position node.
     */
    fun restoreModelPose(apply: Boolean) {
        if (apply) {
            model.positionNode?.let { pos ->
                model.setNewAnchorPosition(modelStartPosition)
                pos.worldPosition = startPositionWorld
                pos.worldRotation = startRotationWorld
            }
        }
    }

    fun updateHandTransform() {
        // Turning the stored camera-space point back into world space keeps the model at a fixed
        // spot in front of the moving camera.
        currentPositionWorld = arSceneView.scene.camera.localToWorldPoint(localPositionInCamera)
        currentRotationWorld = Quaternion.multiply(arSceneView.scene.camera.worldRotation, relativeRotation)
        model.positionNode?.let { modelPosition ->
            val moved = Vector3.subtract(startPositionWorld, currentPositionWorld).length()
            // The first shift of more than 0.2 units from the start marks a move, and this happens
            // only once. For example, a shift of 0.3 sets hasBeenMoved and, outside tracking mode,
            // shows the model and silently drops its selection.
            if (moved > 0.2 && !hasBeenMoved) {
                AppLogger.instance.logInfo(logTag, "hasBeenMovedOrRotated $moved currentPosition=$currentPositionWorld startPositionWorld=$startPositionWorld")
                hasBeenMoved = true
                if (!model.isInTrackingMode) {
                    model.setVisible(true)
                    model.removeSelectionSilently()
                }
            }
            if (!isRotating) {
                if (!model.isInTrackingMode) {
                    val flatPosition = Vector3(currentPositionWorld)
                    // A face-up note keeps its anchor at the model's current height so it slides
                    // horizontally, and the carried position is clamped so it never drops below
                    // that height.
                    if (model.isFacingUp) {
                        flatPosition.y = model.worldPosition.y
                        if (currentPositionWorld.y < model.worldPosition.y) {
                            currentPositionWorld.y = model.worldPosition.y
                        }
                        model.setNewAnchorPosition(flatPosition)
                    }
                }
                val oldModelPosition = modelPosition.worldPosition
                modelPosition.worldPosition = Vector3(currentPositionWorld)
                AppLogger.instance.logInfo(logTag, "modelPosition: ${modelPosition.worldPosition}")
                model.positionNode?.let {
                    if (hasBeenMoved) {
                        model.setVisible(true)
                    }
                    AppLogger.instance.logInfo(logTag, "doFreeManipulationForGpsNote rotate")
                    it.worldRotation = currentRotationWorld
                }
            } else {
                // When rotating, only the camera's rotation change since the previous call is
                // applied, and then the reference is advanced, so each call adds a small delta.
                cameraRotationAtStart?.let {
                    val rotDiff = Quaternion.multiply(it.inverted(), arSceneView.scene.camera.worldRotation)
                    AppLogger.instance.logInfo(logTag, "rotDelta = $rotDiff")
                    modelPosition.worldRotation = Quaternion.multiply(rotDiff, modelPosition.worldRotation)
                    cameraRotationAtStart = arSceneView.scene.camera.worldRotation
                }
            }
        }
    }

    fun getHasBeenMoved() = hasBeenMoved

    fun tickHoldState() {
        // The handle only starts after the hold delay has passed
        if (elapsedSinceStart() > holdDelayMs) {
            if (!handleActive) {
                beginHandle()
            } else if (model.canPlaceHere()) {
                updateHandTransform()
            }
        }
    }

    fun finishHandle() {
        // Visibility goes back to the renderable state recorded at the start (again in beginHandle).
        model.setVisible(wasSelected)
        if (model.isSelectedState) {
            model.applySelection()
        }
        if (hasBeenMoved) {
            model.onEndTransformation(ArModelNode.TransformationType.Transform)
        }
    }

    fun handleTouch(event: MotionEvent) {

    }

    fun beginHandle() {
        handleActive = true
        val mainActivity = MainActivity.getInstance()
        mainActivity.vibrate()
        model.positionNode?.let { modelPosition ->
            modelStartPosition = model.worldPosition
            startRotationWorld = modelPosition.worldRotation
            startPositionWorld = modelPosition.worldPosition
            localPositionInCamera = arSceneView.scene.camera.worldToLocalPoint(startPositionWorld)
            // The inverse camera rotation times the model rotation gives the model's rotation
            // relative to the camera; updateHandTransform multiplies it back by the current camera
            // rotation.
            relativeRotation = Quaternion.multiply(arSceneView.scene.camera.worldRotation.inverted(), startRotationWorld)
            wasSelected = model.isRenderable
            cameraRotationAtStart = arSceneView.scene.camera.worldRotation
        }
    }
}
