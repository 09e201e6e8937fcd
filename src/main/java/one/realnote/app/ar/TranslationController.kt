/*
 * Drags a note with one finger. onTouch records the start position and the offset from the point
 * where the touch ray meets the note's plane. It rejects upright notes outside tracking mode, and
 * rays that are too shallow on face-up notes. onTouchMove re-projects the ray and adds vertical
 * finger travel as a change in horizontal distance from the camera, then passes the result to
 * updatePosition. onTransformEnd clears the offset and reports a Translate end.
 */
package one.realnote.app.ar

import android.view.MotionEvent
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import one.realnote.app.MainActivity
import one.realnote.app.R
import one.realnote.app.RealnoteSceneViewFragment
import one.realnote.app.render3D.ux.BaseArFragment
import kotlin.math.sin

class TranslationController : ModelTouchHandler() {

    private var startOffset: Vector3? = null
    /**
     * The screen y at touch-down; onTouchMove turns vertical finger travel from this point into a
     * distance change.
     */
    private var startY = 0.0F
    override fun onTouch(motionEvent: MotionEvent): Boolean {
        super.onTouch(motionEvent)
        val model = findModel()
        val modelPosition = model?.positionNode
        startY = motionEvent.y
        if (model != null && modelPosition != null) {
            // Upright notes can be dragged only in tracking mode.
            if (!model.isFacingUp && !model.isInTrackingMode) {
                return false
            }
            modelStartPosition = modelPosition.worldPosition
            val arFragment: BaseArFragment = RealnoteSceneViewFragment.getInstance()!!
            val sceneView = arFragment.arSceneView!!
            val ray = sceneView.scene.camera.screenPointToRay(motionEvent.x, motionEvent.y)

            // The angle check applies only to face-up notes that are unlocked or selection-locked.
            // Failing it shows a hint toast and rejects the touch.
            if (model.isFacingUp && (!model.isLocked || model.isSelectionLocked)) {
                // The ray has to point at least 15 degrees below the horizon
                if (ray.direction.normalized().y > -sin(Math.toRadians(15.0)).toFloat()) {
                    val mainActivity = MainActivity.getInstance()
                    mainActivity.showToast(MainActivity.getInstance()?.getString(R.string.note_movement_hint), false, true, true, false)
                    return false
                }
            }

            val gestureStartPoint = model.projectRayOnModelPlane(ray)
            if (gestureStartPoint != null) {
                // This model-minus-hit-point offset is passed to updatePosition on every move.
                startOffset = Vector3.subtract(model.worldPosition, gestureStartPoint)
                AppLogger.instance.logInfo(TAG, "transform startPointDelta: $startOffset ")
                AppLogger.instance.logInfo(TAG, "transform modelPosition.worldPosition=" + modelPosition.worldPosition)
                AppLogger.instance.logInfo(TAG, "transform startPointDelta: gestureStartPoint=$gestureStartPoint")
                return true
            } else {
                AppLogger.instance.logInfo(TAG, "transform CANT set startPointDelta, no gestureStartPoint")
            }
        }
        return false
    }

    fun onTouchMove(motionEvent: MotionEvent) {
        val model = findModel()
        val startOffsetNotNull = startOffset
        // The moved flag is recomputed on every event, and nothing is dragged until it is true.
        setMoved(hasMovedFar(motionEvent))
        if (isMoved() && model != null && startOffsetNotNull != null) {
            if (!model.isFacingUp && !model.isInTrackingMode && !model.isPreviewMode) return
            // Preview-mode models become locked once they are dragged.
            if (model.isPreviewMode || model.isLocked) {
                model.isLocked = true
            }
            val arFragment: BaseArFragment = RealnoteSceneViewFragment.getInstance()!!
            val sceneView = arFragment.arSceneView!!
            val arFrame = sceneView.arFrame
            // Positions update only while ARCore reports the camera as tracking.
            if (arFrame != null && arFrame.camera.trackingState == TrackingState.TRACKING) {

                val ray = sceneView.scene.camera.screenPointToRay(motionEvent.x, motionEvent.y)
                // Applies the same 15 degree limit as onTouch, here only for face-up notes outside
                // tracking mode; a ray that is too flat skips this event.
                if (model.isFacingUp && !model.isInTrackingMode && ray.direction.normalized().y > -sin(Math.toRadians(15.0))) {
                    return
                }
                // Vertical finger movement changes the distance to the camera
                val dY = -(motionEvent.y - startY) / sceneView.getHeight() * 3.0F
                AppLogger.instance.logVerbose(TAG, "moved by $dY meters")
                val modelFromCam = Vector3.subtract(modelStartPosition, sceneView.scene.camera.worldPosition)
                // Zeroing y measures only horizontal distance from the camera.
                modelFromCam.y = 0.0F
                var distanceToCamera = modelFromCam.length()
                AppLogger.instance.logVerbose(TAG, "updating model position")
                // A ray that misses the note's plane leaves the note where it is.
                val gestureCurrentPoint = model.projectRayOnModelPlane(ray) ?: return
                val currentPointFromCam = Vector3.subtract(gestureCurrentPoint, sceneView.scene.camera.worldPosition)
                currentPointFromCam.y = 0.0F
                // Stepping from the hit point by this amount lands at the start's horizontal
                // distance plus dY. For example, a start of 2, a hit of 3 and dY of 0.5 give a
                // step of -0.5, which lands at 2.5.
                distanceToCamera = distanceToCamera - currentPointFromCam.length() + dY
                val newPointOnHorizontalPlane = Vector3.add(gestureCurrentPoint, currentPointFromCam.normalized().scaled(distanceToCamera))
                newPointOnHorizontalPlane?.let { model.updatePosition(it, startOffsetNotNull) }
                model.positionNode?.let { positionNode ->
                    if (Vector3.subtract(modelStartPosition, positionNode.worldPosition).length() > 0.5) {
                        model.isRenderable
                        model.setVisible(true)
                    }
                }
            }
        }
    }

    fun onTransformEnd(motionEvent: MotionEvent) {
        if (isMoved()) {
            val model = findModel()
            if (model != null) {
                // With the offset cleared, later moves do nothing until the next onTouch sets it
                // again.
                startOffset = null
                model.onEndTransformation(ArModelNode.TransformationType.Translate)
            }
        }
    }

    /**
     * World position of the position node at touch-down; onTouchMove measures distances from this
     * point.
     */
    private var modelStartPosition: Vector3 = Vector3()

    companion object {
        private const val TAG = "RealnoteTranslationController"
    }

    init {
        AppLogger.instance.logInfo(TAG, "init")
    }
}
