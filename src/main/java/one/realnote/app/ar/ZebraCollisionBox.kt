/*
 * Collision box for the crossing node, resized to a cube 0.01 on each side in Sceneform's metre
 * units.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3

class ZebraCollisionBox() : Box() {

    init {
        this.size = Vector3(0.01f, 0.01f, 0.01f)
    }
}
