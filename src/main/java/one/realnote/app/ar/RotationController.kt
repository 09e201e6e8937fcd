/*
 * Turns a two-finger twist into rotation of the touched note. onTouch and onTransformContinue pass
 * the first and second pointer to the TwistGesture. onTouchMove applies each angle delta, and
 * onTransformEnd reports a finished Rotate.
 */
package one.realnote.app.ar

import android.view.MotionEvent
import one.realnote.app.AppLogger
import one.realnote.app.render3D.ux.TwistGesture
import kotlin.math.absoluteValue

class RotationController : ModelTouchHandler() {

    companion object {
        private const val TAG = "RealnoteRotationController"
    }

    private var totalRotation = 0.0F
    private var sensitivity = 2.5f
    private val rotationDetector = TwistGesture()


    override fun onTouch(motionEvent: MotionEvent): Boolean {
        super.onTouch(motionEvent)
        AppLogger.instance.logInfo(TAG, "canStartTransformation true")
        rotationDetector.onTouchDown(motionEvent)
        return true
    }

    fun onTransformContinue(motionEvent: MotionEvent): Boolean {
        super.onTouch(motionEvent)
        rotationDetector.onSecondTouchDown(motionEvent)
        return true
    }


    fun onTouchMove(motionEvent: MotionEvent) {
        val model = findModel() ?: return
        val rotationAmount = rotationDetector.onTouchMove(motionEvent)
        AppLogger.instance.logInfo(TAG, "onTouchMove $rotationAmount")
        // The detector's value is inverted and multiplied by 2.5, so a twist of 4 rotates the
        // model by -10.
        val rotationAmountCorrect = -rotationAmount * sensitivity
        // Absolute values are summed, so twisting back and forth still counts toward the total.
        // The gesture becomes a move once the total passes 10.
        totalRotation += rotationAmountCorrect.absoluteValue
        if (totalRotation > 10) setMoved(true)

        model.rotateBy(rotationAmountCorrect)
    }

    fun onTransformEnd(motionEvent: MotionEvent) {
        if (isMoved() && totalRotation > 0) {
            val model = findModel()
            model?.onEndTransformation(ArModelNode.TransformationType.Rotate)
        }
    }
}
