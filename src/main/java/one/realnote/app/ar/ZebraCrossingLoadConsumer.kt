/*
 * Completion callback for ZebraCrossingNode.build. It replaces arModel's crossing node with the
 * newly built one and re-applies the height when the model is not facing up. It then records the
 * offset and clears updatePending.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.Node
import java.util.function.Consumer
import one.realnote.app.AppLogger

class ZebraCrossingLoadConsumer(private val arModel: ArModelNode, private val offset: Float) :
    Consumer<Node?> {
    override fun accept(node: Node?) {
        AppLogger.logInfo("Realnote3dModel", "NodeZebraCrossing.build b")

        // The old node must be detached before the reference is overwritten, or it stays in the
        // scene. A null node leaves arModel with no crossing.
        arModel.zebraNode?.setParent(null)
        arModel.zebraNode = node
        arModel.zebraNode?.setParent(arModel)
        if (!arModel.isFacingUp) {
            arModel.updateZebraHeight()
        }
        arModel.pendingOffset = offset
        arModel.updatePending = false
    }
}
