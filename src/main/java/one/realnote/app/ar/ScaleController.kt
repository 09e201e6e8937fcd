/*
 * Pinch-to-scale for the touched note. onTouch records the model's current scale as the base and
 * onTransformContinue registers the second pointer. onTouchMove multiplies the base by the pinch
 * factor, and onTransformEnd reports a Scale end when the scale changed.
 */
package one.realnote.app.ar

import android.view.MotionEvent
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import one.realnote.app.render3D.ux.PinchGesture

class ScaleController : ModelTouchHandler() {

    companion object {
        private const val TAG = "RealnoteScaleController"
    }

    private var minScale = 0.2f
    private var maxScale = 5f

    /**
     * Throws IllegalStateException unless maxScale is greater than minScale, so onTouch fails
     * instead of starting with an empty range.
     */
    private val scaleRange: Float
        get() {
            val range = maxScale - minScale
            check(range > 0.0f) { "maxScale must be greater than minScale." }
            return range
        }

    private val scaleDetector: PinchGesture = PinchGesture()
    private var baseScale = 1f

    override fun onTouch(motionEvent: MotionEvent): Boolean {
        findModel()?.let {
            baseScale = it.currentScale
            val range = scaleRange
            AppLogger.instance.logInfo(TAG, "canStartTransformation true")
            scaleDetector.onTouchDown(motionEvent)
            return true
        }
        AppLogger.instance.logInfo(TAG, "canStartTransformation false")
        return false
    }

    fun onTransformContinue(motionEvent: MotionEvent): Boolean {
        super.onTouch(motionEvent)
        scaleDetector.onSecondTouchDown(motionEvent)
        return true
    }

    fun onTouchMove(motionEvent: MotionEvent) {
        val model = findModel() ?: return

        val factor = scaleDetector.computeScaleFactor(motionEvent)
        AppLogger.instance.logInfo(TAG, "onContinueTransformation $factor  ${baseScale * factor}")
        val newScale = baseScale * factor
        // Scales outside the open range 0.2 to 5 are ignored, not clamped. For example, a base of
        // 2 and a factor of 3 gives 6, so the model keeps its previous scale.
        if (newScale > minScale && newScale < maxScale) {
            // When the model does not take the scale itself, the position node's local scale is
            // set uniformly instead.
            if (!model.applyScale(newScale)) {
                val scaleVector = Vector3(newScale, newScale, newScale)
                model.positionNode?.setLocalScale(scaleVector)
            }
        }
    }

    fun onTransformEnd(motionEvent: MotionEvent) {
        findModel()?.let { model ->
            val localScale = model.positionNode?.localScale
            // Only x is compared with the base scale, and a missing position node also counts as a
            // change.
            if (localScale == null || localScale.x != baseScale) {
                model.onEndTransformation(ArModelNode.TransformationType.Scale)
            }
        }
    }
}
