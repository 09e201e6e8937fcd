/*
 * Base class for touch handlers on AR models. onTouch records the touch position and clears the
 * moved flag. Subclasses then call hasMovedFar against that recorded position and use setMoved and
 * isMoved to track dragging. findModel picks the model to act on: the MasterController selection
 * first, then the selected scene's model, then the pending scene's model.
 */
package one.realnote.app.ar

import android.view.MotionEvent
import kotlin.math.abs
import one.realnote.app.Scenes
import one.realnote.app.render3D.ux.MasterController

abstract class ModelTouchHandler() {

    private var _lastX = -99f
    private var _lastY = -99f

    open fun onTouch(motionEvent: MotionEvent): Boolean {
        _lastX = motionEvent.x
        _lastY = motionEvent.y

        _moved = false

        return false
    }

    fun hasMovedFar(motionEvent: MotionEvent): Boolean {
        // The threshold is 50 on either axis, in MotionEvent coordinates. From (100,100), a touch
        // at (130,160) counts as far because the y change is 60. Before any onTouch call, the
        // reference point is (-99,-99).
        return abs(motionEvent.x - _lastX) > 50 || abs(motionEvent.y - _lastY) > 50
    }

    fun isMoved(): Boolean {
        return _moved
    }

    fun setMoved(moved: Boolean) {
        _moved = moved
    }

    open fun onReset() {
    }

    fun findModel(): ArModelNode? {
        val selectedModel = MasterController.selected
        if (selectedModel != null) {
            return selectedModel
        }

        // A non-null selectedScene whose contentDisplay is null returns null here, without falling
        // back to pendingScene.
        if (Scenes.selectedScene != null) {
            return Scenes.selectedScene?.contentDisplay?.realnoteModel
        } else if (Scenes.pendingScene != null) {
            return Scenes.pendingScene!!.contentDisplay.realnoteModel
        } else {
            return null
        }
    }

    private var _moved: Boolean = false
}
