/*
 * Bundles translation, rotation and scale as one pose; identity (zero offset, no rotation, unit
 * scale) is the pose Animation starts with.
 */
package one.realnote.app.animation

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

class Transform(val translation: Vector3, val rotation: Quaternion, val scale: Vector3) {
    companion object TransformFactory {
        fun identity(): Transform {
            return Transform(Vector3.zero(), Quaternion.identity(), Vector3.one())
        }
    }
}
