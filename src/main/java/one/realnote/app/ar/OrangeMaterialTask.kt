/*
 * Creates an opaque material with colour (1, 0.4, 0) asynchronously and hands it to
 * ApplyMaterialConsumer, which stores it as ArModelNode.highlightMaterial. Until the future
 * completes, that field keeps its previous value.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import one.realnote.app.MainActivity

object OrangeMaterialTask : () -> Unit {
    override fun invoke() {
        MaterialFactory.makeOpaqueWithColor(
            MainActivity.instance,
            Color(1.0f, 0.4f, 0.0f)
        )
            .thenAccept(ApplyMaterialConsumer)
    }
}
