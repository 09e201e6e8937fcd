/*
 * Function object that detaches the given node from its parent when invoked, which removes it from
 * the scene graph.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.Node

class DetachNodeTask(private val node: Node) : () -> Unit {
    override fun invoke() {
        node.setParent(null)
    }
}
