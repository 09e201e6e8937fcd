/*
 * Converts a rotation quaternion stored as [x, y, z, w] into roll, pitch and yaw in radians, about
 * the x, y and z axes.
 */
package one.realnote.app

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2

object QuaternionConverter {
    fun toEulerAngles(q: FloatArray): EulerAngles {
        val angles = EulerAngles()
        // roll (x-axis rotation)
        val w = q[3]
        val y = q[1]
        val z = q[2]
        val x = q[0]

        val sinr_cosp = (2.0 * (w * x + y * z))
        val cosr_cosp = (1.0 - 2.0 * (x * x + y * y))
        angles.roll = atan2(sinr_cosp, cosr_cosp)

        // pitch (y-axis rotation)
        val sinp = (2.0 * (w * y - z * x))
        // asin is undefined outside -1..1, and rounding can push sinp just past 1 near straight up
        // or down, so pitch is clamped to ±π/2.
        if (abs(sinp) >= 1)
            angles.pitch = if (sinp > 0) Math.PI / 2 else -Math.PI / 2// use 90 degrees if out of range
        else
            angles.pitch = asin(sinp)

        // yaw (z-axis rotation)
        val siny_cosp = 2.0 * (w * z + x * y)
        val cosy_cosp = 1.0 - 2.0 * (y * y + z * z);
        angles.yaw = atan2(siny_cosp, cosy_cosp)
        return angles
    }

    class EulerAngles {
        var roll = 0.0
        var pitch = 0.0
        var yaw = 0.0
    }
}
