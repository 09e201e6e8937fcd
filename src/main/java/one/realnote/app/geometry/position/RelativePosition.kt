package one.realnote.app.geometry.position

import com.google.ar.core.Pose
import one.realnote.app.LocationService
import one.realnote.app.RealnoteGlRenderer
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Where a world pose lies as seen from the current AR camera: the distance in metres, the
 * direction in degrees clockwise from the camera's heading, and that direction as a compass
 * bearing using the device azimuth.
 */
class RelativePosition(worldPose: Pose) {
    private val distance: Float
    private val direction: Float

    init {
        val camera = RealnoteGlRenderer.INSTANCE.cameraPose ?: Pose.IDENTITY
        val t = worldPose.translation
        val c = camera.translation
        val dx = t[0] - c[0]
        val dy = t[1] - c[1]
        val dz = t[2] - c[2]
        distance = sqrt(dx * dx + dy * dy + dz * dz)
        // The camera looks along its -Z axis.
        val back = camera.zAxis
        val angle = heading(dx, dz) - heading(-back[0], -back[2])
        direction = ((angle + 540f) % 360f) - 180f
    }

    /** Degrees clockwise from -Z, seen from above. */
    private fun heading(x: Float, z: Float): Float = Math.toDegrees(atan2(x, -z).toDouble()).toFloat()

    fun getDistance(): Float = distance

    fun getDirection(): Float = direction

    fun getCompassDirection(): Float {
        val azimuth = LocationService.getInstance().getAzimuth()
        return if (azimuth.isNaN()) direction else ((azimuth.toFloat() + direction + 360f) % 360f)
    }
}
