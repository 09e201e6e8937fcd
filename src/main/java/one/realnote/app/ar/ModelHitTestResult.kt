/*
 * A hit-test result that also carries the ArModelNode that was hit, next to the Sceneform node.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node

class ModelHitTestResult(node: Node? = null, val model: ArModelNode? = null) : HitTestResult() {
    init {
        this.node = node
    }

    fun model() = model
}
