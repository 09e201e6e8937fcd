/*
 * Builds an invisible placeholder node asynchronously. The node carries a zero-size cube with a
 * fully transparent material, no collision shape and no shadows. The work runs on the UI thread,
 * and the returned future completes once the material has been created.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import java.util.concurrent.CompletableFuture
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity

object ReferenceAnchorBuilder
{
    fun build(hidden: Boolean): CompletableFuture<Node>
    {
        val modelCompletableFuture = CompletableFuture<Node>()
        val activity = MainActivity.getInstance()
        KotlinUtils.runOnUiThread("ReferenceAnchorBuilder")
        {
            // An alpha of 0 makes the cube draw nothing visible.
            val transparentColor = Color(0.00f, 0f, 0f, 0.00f)
            MaterialFactory.makeTransparentWithColor(activity, transparentColor).thenAccept{material->

                val renderable = ShapeFactory.makeCube(
                    Vector3(0f, 0f, 0f),
                    Vector3(0f, 0f, 0f), material
                )

                // With no collision shape, Sceneform hit tests pass through this node.
                renderable.setCollisionShape(null)
                renderable.isShadowCaster = false
                renderable.isShadowReceiver = false
                val anchorNode = Node()
                anchorNode.renderable = renderable

                modelCompletableFuture.complete(anchorNode)
            }
        }


        return modelCompletableFuture
    }
}
