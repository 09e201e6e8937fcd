/*
 * Keeps one shared, animated footprint node that marks the selected note. attachTo creates the
 * node on first use, which starts the asynchronous footprint load. It then parents the node to the
 * model, or to the model's position node in tracking mode, and sizes it through updateScale;
 * detach unparents it. The renderable and its shadow settings arrive later through the load
 * callback and updateShadows.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.Global
import one.realnote.app.KotlinUtils
import kotlin.math.sqrt

object SelectionVisualizer {

    private var visualizerNode: AnimatedModelNode? = null
    private var footprintBox: Box = Box()

    private fun loadFootprint() {
        KotlinUtils.runOnUiThread("SelectionVisualizer.setup", FootprintLoader)
    }

    fun attachTo(model: ArModelNode) {
        if (visualizerNode == null) {
            createVisualizer()
        }
        if (model.isInTrackingMode) {
            visualizerNode?.parent = model.positionNode
        } else {
            visualizerNode?.parent = model
        }

        updateScale(model)
    }

    fun createVisualizer() {
        visualizerNode = AnimatedModelNode()
        loadFootprint()
    }

    fun detach(node: ArModelNode) {
        visualizerNode?.parent = null
    }

    fun updateScale(model: ArModelNode) {
        // The last Box collision shape seen is kept, so a model without one reuses the previous
        // footprint size.
        if (model.modelRenderable != null) {
            val collisionShape = model.collisionShape
            if (collisionShape is Box) {
                footprintBox = collisionShape
            }
        }
        val modelScale = model.modelParameters.getScale()
        val actualScale = model.currentScale

        val length: Double
        // A face-up note uses the diagonal of the box's x-z face. An upright note turns the node
        // 90 degrees about x and uses x-y. For example, a 0.3 by 0.4 face gives a length of 0.5.
        if (model.isFacingUp) {
            visualizerNode?.localRotation = Quaternion.axisAngle(Vector3(1f, 0f, 0f), 0f)
            length = sqrt(((footprintBox.size.x * footprintBox.size.x) + (footprintBox.size.z * footprintBox.size.z)).toDouble())
        } else {
            visualizerNode?.localRotation = Quaternion.axisAngle(Vector3(1f, 0f, 0f), 90f)
            length = sqrt(((footprintBox.size.x * footprintBox.size.x) + (footprintBox.size.y * footprintBox.size.y)).toDouble())
        }
        var scale = length.toFloat() * modelScale
        // The model's current scale is multiplied in only when the node hangs directly under the
        // model. The factor 6 matches the one used in the load callback.
        if (!model.isInTrackingMode) scale *= actualScale
        visualizerNode?.localScale = Vector3(scale * 6f, scale * 6f, scale * 6f)
    }

    fun updateShadows() {
        visualizerNode?.renderable?.let { renderable ->
            val shadowsEnabled = Global.isSessionFlag()
            renderable.isShadowCaster = shadowsEnabled
            renderable.isShadowReceiver = shadowsEnabled
        }
    }

    fun getVisualizerNode() = visualizerNode
}
