/*
 * Starts building a zebra-crossing node for arModel and returns immediately. When the build future
 * completes, ZebraCrossingLoadConsumer swaps the new node in.
 */
package one.realnote.app.ar

import one.realnote.app.AppLogger

fun updateZebraCrossingCoroutine(
    arModel: ArModelNode, offset: Float, gripPillar: Boolean
) {
    AppLogger.logInfo("Realnote3dModel", "NodeZebraCrossing.build a")

    ZebraCrossingNode.build(offset, gripPillar).thenAccept(
        ZebraCrossingLoadConsumer(arModel, offset)
    )
}
