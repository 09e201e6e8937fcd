/*
 * Measures a two-finger pinch as a scale ratio. onTouchDown records the first pointer, and
 * onSecondTouchDown records both fingers' positions as the baseline. computeScaleFactor divides
 * the current finger distance by that baseline distance, so the result is relative to the start of
 * the pinch, not to the last move.
 */
package one.realnote.app.render3D.ux

import android.view.MotionEvent
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.AppLogger
import kotlin.math.abs
import kotlin.math.cos

class PinchGesture {
    private var primaryPointerId = MotionEvent.INVALID_POINTER_ID
    private var secondaryPointerId = MotionEvent.INVALID_POINTER_ID

    private var currentPrimary = Vector3()
    private var currentSecondary = Vector3()

    private var previousPrimary = Vector3()
    private var previousSecondary = Vector3()

    /**
     * Returns screen x and y of one pointer with z = 0. If the pointer is not in the event,
     * findPointerIndex gives -1, reading it throws, and the origin is returned after a warning.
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

    companion object {
        private const val tag = "PinchGesture"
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

    fun computeScaleFactor(motionEvent: MotionEvent): Float {
        // currentPrimary and currentSecondary change only in the touch-down handlers, so they hold
        // the pinch baseline.
        val p1 = currentPrimary
        val p2 = currentSecondary
        val baseline = Vector3.subtract(p1,p2)
        val k0 = baseline.length()
        val baselineDirection = baseline.normalized()

        val current1 = pointerPosition(motionEvent, primaryPointerId)
        val current2 = pointerPosition(motionEvent, secondaryPointerId)
        val v1 = Vector3.subtract(current1,previousPrimary)
        val v2 = Vector3.subtract(current2,previousSecondary)
        previousPrimary.set(current1)
        previousSecondary.set(current2)

        // dot1 is positive when the first finger moves toward the second, and dot2 when the second
        // moves toward the first; 30 degrees gives a limit of about 0.866.
        val dot1 = Vector3.dot(v1.normalized(),baselineDirection.negated())
        val dot2 = Vector3.dot(v2.normalized(),baselineDirection)

        val angle = 30.0
        val cosαLimit = cos(Math.toRadians(angle))
        // The direction checks below do not affect the result.
        if (!Vector3.equals(v1,Vector3.zero())) {
            if (abs(dot1)<=cosαLimit) {
            }
        }
        if (!Vector3.equals(v2,Vector3.zero())) {
            if (abs(dot2)<=cosαLimit) {
            }
        }

        val span = Vector3.subtract(current1,current2)
        val k1 = span.length()
        // A baseline 200 px apart that is now 300 apart gives 1.5; a zero baseline, such as both
        // fingers read as the origin, gives Infinity or NaN.
        val k = k1 / k0 // >1 -> far, <1 near, =1 neutral
        return k
    }

}
