/*
 * Stores each material it receives as ArModelNode.highlightMaterial, replacing any earlier one;
 * OrangeMaterialTask passes it to thenAccept.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.rendering.Material
import java.util.function.Consumer

object ApplyMaterialConsumer : Consumer<Material> {
    override fun accept(t: Material) {
        ArModelNode.highlightMaterial = t
    }
}
