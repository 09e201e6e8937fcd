/*
 * Success callback for the footprint load: puts the renderable on the selection visualizer node
 * with its collision shape removed, scales the node by six and starts its animator. A null
 * renderable is ignored.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import java.util.function.Consumer
import one.realnote.app.Global

internal object FootprintLoadedConsumer : Consumer<ModelRenderable?> {

    override fun accept(renderable: ModelRenderable?) {
        if (renderable != null) {
            renderable.collisionShape = null
            SelectionVisualizer.getVisualizerNode()?.renderable = renderable
            renderable.isShadowCaster = false
            // The shadow setting follows the session flag at load time;
            // SelectionVisualizer.updateShadows syncs it again later.
            renderable.isShadowReceiver = Global.isSessionFlag()
            SelectionVisualizer.getVisualizerNode()?.localScale = Vector3(6f, 6f, 6f)
            SelectionVisualizer.getVisualizerNode()?.initAnimator()
        }
    }
}
