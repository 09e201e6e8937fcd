/*
 * Measures a two-finger twist as signed angle steps. onTouchDown records the first pointer and
 * onSecondTouchDown the second. Each onTouchMove compares the line between the fingers with that
 * line at the previous event, then stores the new positions. So each return is only the turn since
 * the last move, and summing the returns gives the total twist.
 */
package one.realnote.app.render3D.ux

import android.view.MotionEvent
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger

class TwistGesture {

    private var primaryPointerId = MotionEvent.INVALID_POINTER_ID
    private var secondaryPointerId = MotionEvent.INVALID_POINTER_ID

    private var currentPrimary = Vector3()
    private var currentSecondary = Vector3()

    private var previousPrimary = Vector3()
    private var previousSecondary = Vector3()

    companion object {
        private const val tag = "TwistGesture"
    }

    /**
     * Same lookup as in PinchGesture: a pointer missing from the event yields index -1, the read
     * throws, and the origin is returned.
     */
    fun pointerPosition(motionEvent: MotionEvent, pointerId: Int): Vector3 {
        val index = motionEvent.findPointerIndex(pointerId)
        val coordinates = try {
            Vector3(motionEvent.getX(index), motionEvent.getY(index), 0f)
        } catch (e: Exception) {
            AppLogger.logWarning(tag, "index=$index is invalid pointerId=$pointerId")
            Vector3()
        }
        return coordinates
    }

    fun onTouchDown(motionEvent: MotionEvent) {
        primaryPointerId = motionEvent.getPointerId(motionEvent.actionIndex)
        currentPrimary = pointerPosition(motionEvent, primaryPointerId)
        previousPrimary = Vector3(currentPrimary)
        AppLogger.logInfo(tag,"onDown ${primaryPointerId}  motionEvent.actionIndex=${motionEvent.actionIndex}")
    }

    fun onSecondTouchDown(motionEvent: MotionEvent) {
        // fix last known finger positions.
        currentPrimary = pointerPosition(motionEvent, primaryPointerId)
        previousPrimary = Vector3(currentPrimary)
        secondaryPointerId = motionEvent.getPointerId(motionEvent.actionIndex)
        currentSecondary = pointerPosition(motionEvent, secondaryPointerId)
        previousSecondary = Vector3(currentSecondary)
        AppLogger.logInfo(tag,"onDownMore ${primaryPointerId} ${secondaryPointerId}  motionEvent.actionIndex=${motionEvent.actionIndex}")
    }

    // Angle.signum * angle
    private fun angleBetween(currentPrimary: Vector3, currentSecondary: Vector3,
                             previousPrimary: Vector3, previousSecondary: Vector3): Float {
        val current = Vector3.subtract(currentPrimary, currentSecondary).normalized()
        val previous = Vector3.subtract(previousPrimary, previousSecondary).normalized()
        // This is the z of the 2D cross product previous × current. With screen y pointing down,
        // previous (1,0) and current (0,1) give +1, a clockwise turn as seen on screen. Parallel
        // or opposite lines give 0, so a half-turn between two events returns 0.
        val angleSign = Math.signum(previous.x * current.y - previous.y * current.x)
        val angle = Vector3.angleBetweenVectors(current, previous)
        val signedAngle = angle * angleSign
        return signedAngle
    }

    fun onTouchMove(motionEvent: MotionEvent): Float {
        val newCurrentPrimary = pointerPosition(motionEvent, primaryPointerId)
        val newCurrentSecondary = pointerPosition(motionEvent, secondaryPointerId)
        val twistAngle = angleBetween(
            newCurrentPrimary,
            newCurrentSecondary,
            this.previousPrimary,
            this.previousSecondary
        )
        // Storing the new positions here makes the next call measure only the turn after this
        // event.
        previousPrimary = newCurrentPrimary
        previousSecondary = newCurrentSecondary
        AppLogger.logInfo(tag,"onMove $twistAngle")
        return twistAngle
    }

}
