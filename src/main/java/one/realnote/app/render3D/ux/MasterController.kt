/*
 * Routes touch events for the selected AR model to drag, scale and rotate controllers.
 * onFirstTouchDown stamps the time and clears state. onAdditionalTouchDown switches to two-finger
 * mode unless the drag already moved. onTouchMove starts a drag only after holdDelayMs, then sends
 * single-finger moves to the drag controller and two-finger moves to scale and rotate. startDrag
 * locks the node's pose, and update writes it back while dragging until onSceneFixed clears it.
 */
package one.realnote.app.render3D.ux

import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import one.realnote.app.Util
import one.realnote.app.ar.ArModelNode
import one.realnote.app.ar.RotationController
import one.realnote.app.ar.ScaleController
import one.realnote.app.ar.TranslationController

object MasterController {
    @JvmField val instance = this
    fun getInstance() = this
    private var dragging = false
    private var multiTouch = false
    private val dragGesture = TranslationController()
    private val scaleGesture = ScaleController()
    private val rotateGesture = RotationController()
    private var lockedPosition: Vector3? = null
    private var lockedRotation: Quaternion? = null
    /**
     * Elapsed realtime of the last first finger down. It starts at 0, so before any touch down the
     * hold delay has already passed.
     */
    private var touchDownTime: Long = 0

    /**
     * Moves within 100 ms of the first touch are dropped. For a touch down at t, a move at t+80
     * does nothing, and one at t+120 starts the drag.
     */
    private const val holdDelayMs = 100

    var selected: ArModelNode? = null
        set(value) {
            // Setting the same node again does nothing; otherwise the old node loses its selected
            // state before the new one gains it.
            if (value != field) {
                field?.isSelectedState = false
                field = value
                field?.isSelectedState = true
            }
        }

    private const val tag = "MasterController"

    fun select(model: ArModelNode?) {
        selected = model
    }

    /** A tap is no drag: clears the drag and two-finger state. */
    fun reset() {
        dragging = false
        multiTouch = false
    }

    /** The selected scene got its anchor, so the pose locked for a drag no longer applies. */
    fun onSceneFixed() {
        lockedPosition = null
        lockedRotation = null
    }

    /**
     * Dragging goes true even with no selection; the pose is locked only when a node exists, as
     * its world position plus its local rotation.
     */
    fun startDrag(motionEvent: MotionEvent) {
        try {
            this.dragging = true
            val node = selected?.positionNode
            if (selected != null && node != null) {
                this.lockedPosition = node.worldPosition
                this.lockedRotation = node.localRotation
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    fun update() {
        try {
            // While dragging, each pass resets all three controllers. If a pose is locked, it puts
            // the node back on that pose, warning when the node drifted more than 0.1 from the
            // locked position.
            if (dragging) {
                dragGesture.onReset()
                rotateGesture.onReset()
                scaleGesture.onReset()
                val node = selected?.positionNode
                val position = lockedPosition
                val rotation = lockedRotation
                if (node != null && position != null && rotation != null) {
                    val drift = Vector3.subtract(node.worldPosition,position)
                    if (drift.length()>0.1f)
                        AppLogger.logWarning(tag,"WorldPosition defect: Ist:${node.worldPosition} Soll:$position")
                    node.worldPosition = position
                    node.localRotation = rotation
                }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    fun onTouchUp(motionEvent: MotionEvent) {
        try {
            if (dragging) {
                // dragging is not cleared here. Only onFirstTouchDown and reset clear it.
                dragGesture.onTransformEnd(motionEvent)
                rotateGesture.onTransformEnd(motionEvent)
                scaleGesture.onTransformEnd(motionEvent)
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    private fun timeSinceTouchDown():Long {
        return SystemClock.elapsedRealtime() - touchDownTime
    }

    fun onTouchMove(motionEvent: MotionEvent) {
        try {
            // The move that first passes the hold delay only locks the pose; the gesture
            // controllers see moves from the next event on.
            if (timeSinceTouchDown()>holdDelayMs) {
                if (!dragging) {
                    AppLogger.logInfo(tag, "onTouchMove start $multiTouch ")
                    startDrag(motionEvent)
                } else {
                    AppLogger.logInfo(tag, "onTouchMove $multiTouch ")
                    if (multiTouch) {
                        scaleGesture.onTouchMove(motionEvent)
                        rotateGesture.onTouchMove(motionEvent)
                    } else {
                        dragGesture.onTouchMove(motionEvent)
                    }
                }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    fun isGesturing(): Boolean {
        return dragGesture.isMoved() || scaleGesture.isMoved() || rotateGesture.isMoved()
    }

    fun onFirstTouchDown(motionEvent: MotionEvent) {
        AppLogger.logInfo(tag, "onTouchDownFirst")
        touchDownTime = SystemClock.elapsedRealtime()
        dragging = false
        multiTouch = false
        dragGesture.onTouch(motionEvent)
        scaleGesture.onTouch(motionEvent)
        rotateGesture.onTouch(motionEvent)
    }

    fun onAdditionalTouchDown(motionEvent: MotionEvent) {
        try {
            // A second finger after the drag controller has moved keeps the one-finger drag;
            // otherwise scale and rotate pick up both fingers.
            if (!dragGesture.isMoved()) {
                multiTouch = true
                rotateGesture.onTransformContinue(motionEvent)
                scaleGesture.onTransformContinue(motionEvent)
            }
            AppLogger.logInfo(tag, "onTouchDownMore $multiTouch ")
        } catch (e: Exception) {
            Util.logException(e)
        }
    }
}
