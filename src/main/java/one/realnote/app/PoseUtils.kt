package one.realnote.app

import com.google.ar.core.Pose
import one.realnote.app.geometry.Vector3f

/**
 * Stateless utility functions for working with ARCore [Pose] objects.
 */
object PoseUtils {

    /** Logs the translation and the rotation quaternion of [pose]. */
    fun logPose(tag: String, label: String, pose: Pose) {
        val position = pose.translation
        val rotation = pose.rotationQuaternion
        AppLogger.logInfo(tag,
            "$label: ${position[0]};${position[1]};${position[2]} rot quart: " +
                    "${rotation[0]};${rotation[1]};${rotation[2]};${rotation[3]}")
    }

    /**
     * Returns the rotation quaternion of [pose] with its x and z components set to zero.
     */
    fun keepYawOnly(pose: Pose): FloatArray {
        val rotation = pose.rotationQuaternion
        // The result is not renormalized. For example, (0.5, 0.5, 0.5, 0.5) becomes (0, 0.5, 0,
        // 0.5), with length about 0.707.
        rotation[0] = 0f
        rotation[1] = rotation[1]
        rotation[2] = 0f
        return rotation
    }

    /**
     * Projects the position of [pose] onto the view axis (z-axis) of [cameraPose]
     * and returns the projected point.
     */
    fun computeRelativeTranslation(pose: Pose, cameraPose: Pose): FloatArray {
        // The result is camera + ((note - camera)·axis)·axis, using the camera's local z axis in
        // world space. With the camera at the origin, z axis (0,0,1) and the note at (1,2,-3), it
        // returns (0,0,-3).
        val camera = Vector3f(cameraPose.translation)
        val note = Vector3f(pose.translation)
        note.subtract(camera)

        val viewAxis = Vector3f(cameraPose.getTransformedAxis(2, 1.0f))

        // The distance is signed, so notes on the negative z side project behind the origin along
        // the axis.
        val distance = note.dot(viewAxis).toFloat()
        viewAxis.scale(distance)
        camera.add(viewAxis)

        return floatArrayOf(camera.x.toFloat(), camera.y.toFloat(), camera.z.toFloat())
    }

    /**
     * Replaces the rotation of [pose] by a rotation around [axis] (0=X, 1=Y, 2=Z) of the
     * matching Euler angle minus [degrees]. Any other [axis] leaves [pose] unchanged.
     */
    fun rotatePose(axis: Int, degrees: Float, pose: Pose): Pose {
        val quaternion = pose.rotationQuaternion
        // Axis 0 uses roll, 1 uses pitch and 2 uses yaw, as computed by QuaternionConverter.
        val euler = QuaternionConverter.toEulerAngles(quaternion)
        logPose("PoseUtil", "pose before rotation", pose)

        var rotationAngle = 0f
        var rotatedPose: Pose = pose
        when (axis) {
            0 -> {
                rotationAngle = Math.toDegrees(euler.roll.toDouble()).toFloat()
                // Only the translation is kept. The original rotation is replaced by a single-axis
                // rotation, so yaw 30° with degrees 10 gives 20° about Z.
                rotatedPose = pose.extractTranslation()
                    .compose(Pose.makeRotation(axisAngleToQuaternion(rotationAngle - degrees, 1f, 0f, 0f)))
            }
            1 -> {
                rotationAngle = Math.toDegrees(euler.pitch.toDouble()).toFloat()
                rotatedPose = pose.extractTranslation()
                    .compose(Pose.makeRotation(axisAngleToQuaternion(rotationAngle - degrees, 0f, 1f, 0f)))
            }
            2 -> {
                rotationAngle = Math.toDegrees(euler.yaw.toDouble()).toFloat()
                rotatedPose = pose.extractTranslation()
                    .compose(Pose.makeRotation(axisAngleToQuaternion(rotationAngle - degrees, 0f, 0f, 1f)))
            }
        }

        logPose("PoseUtil", "pose after rotation", rotatedPose)
        return rotatedPose
    }

    /**
     * Converts an axis-angle (degrees + unit 3D vector) into a 4-component
     * quaternion (x, y, z, w).
     */
    fun axisAngleToQuaternion(angle: Float, x: Float, y: Float, z: Float): FloatArray {
        // The angle is in degrees. For 90° about (0,1,0) the result is (0, 0.7071, 0, 0.7071). A
        // non-unit axis gives a non-unit quaternion.
        val halfAngle = Math.toRadians(angle.toDouble()).toFloat().toDouble() / 2
        val sin = Math.sin(halfAngle)
        return floatArrayOf(
            (x * sin).toFloat(),
            (y * sin).toFloat(),
            (z * sin).toFloat(),
            Math.cos(halfAngle).toFloat())
    }
}
