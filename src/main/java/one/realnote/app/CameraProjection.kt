/*
 * Projects world-space points to pixel positions on the render surface, using the projection and
 * view matrices cached from an ARCore Camera. updateCamera has to run first, normally once per
 * frame, to fill both matrices and the camera translation; until then the matrices are zero-filled
 * and the translation is null. toScreenPoint and toScreenVector share the same projection path,
 * and the second also returns view-space depth. Surface width and height are read from the
 * RealnoteGlRenderer singleton on each call.
 */
package one.realnote.app

import android.graphics.Point
import android.opengl.Matrix
import com.google.ar.core.Camera
import one.realnote.app.geometry.Vector3f

class CameraProjection {
    private var projectionMatrix = FloatArray(16)
    private var viewMatrix = FloatArray(16)
    /**
     * Null until updateCamera has run once.
     */
    private var cameraTranslation: FloatArray? = null

    fun getCameraTranslation(): FloatArray? {
        return cameraTranslation
    }

    fun toScreenPoint(p: FloatArray): Point {
        val matrix = FloatArray(16)
        // multiplyMM(result, lhs, rhs) computes lhs*rhs, so a point is taken to view space first
        // and then to clip space.
        Matrix.multiplyMM(matrix, 0, projectionMatrix, 0, viewMatrix, 0)
        val vec3 = FloatArray(4)
        val result = FloatArray(4)
        vec3[0] = p[0]
        vec3[1] = p[1]
        vec3[2] = p[2]
        // w = 1 so the translation part of the matrices applies to the point.
        vec3[3] = 1f
        Matrix.multiplyMV(result, 0, matrix, 0, vec3, 0)
        val xFactor = RealnoteGlRenderer.getInstance().surfaceWidth.toFloat() / 2
        val yFactor = RealnoteGlRenderer.getInstance().surfaceHeight.toFloat() / 2
        // Divides by w to get normalized coordinates in -1..1, then maps them to pixels: with
        // width 1080, x = 0.5 gives (1 + 0.5) * 540 = 810.
        val x = (1f + result[0] / result[3]) * xFactor
        // Y is flipped because screen rows grow downward: with height 1920, y = 0.5 gives (1 -
        // 0.5) * 960 = 480.
        val y = (1f - result[1] / result[3]) * yFactor
        return Point(x.toInt(), y.toInt())
    }

    fun toScreenVector(p: FloatArray): Vector3f {
        val matrix = FloatArray(16)
        Matrix.multiplyMM(matrix, 0, projectionMatrix, 0, viewMatrix, 0)
        val vec3 = FloatArray(4)
        val result = FloatArray(4)
        vec3[0] = p[0]
        vec3[1] = p[1]
        vec3[2] = p[2]
        vec3[3] = 1f
        Matrix.multiplyMV(result, 0, matrix, 0, vec3, 0)
        val xFactor = RealnoteGlRenderer.getInstance().surfaceWidth.toFloat() / 2
        val yFactor = RealnoteGlRenderer.getInstance().surfaceHeight.toFloat() / 2
        val x = (1f + result[0] / result[3]) * xFactor
        val y = (1f - result[1] / result[3]) * yFactor
        // Reuses result after x and y are taken; view space looks down -Z, so points in front of
        // the camera get negative z.
        Matrix.multiplyMV(result, 0, viewMatrix, 0, vec3, 0)
        val z = result[2]
        return Vector3f(x.toDouble(), y.toDouble(), z.toDouble())
    }

    fun updateCamera(camera: Camera) {
        // Near and far clip planes in meters.
        camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100.0f)
        camera.getViewMatrix(viewMatrix, 0)
        val pose = camera.getDisplayOrientedPose()
        cameraTranslation = pose.getTranslation()
    }
}
