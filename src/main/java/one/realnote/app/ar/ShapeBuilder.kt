/*
 * Collects vertices and triangle index triples and turns them into a single-submesh
 * ModelRenderable with one material. Callers add vertices first to get their indices, then add
 * triangles that refer to those indices, and then call build. build creates the renderable on the
 * UI thread and returns a future that completes with it.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.RenderableDefinition.Submesh
import com.google.ar.sceneform.rendering.Vertex
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate
import java.util.concurrent.CompletableFuture
import one.realnote.app.KotlinUtils

class ShapeBuilder
{
    private val triangleIndices: ArrayList<Int> = ArrayList()
    private val NORMAL: Vector3
    private val UV_TOP_CENTER: UvCoordinate
    private val UV_BOTTOM_LEFT: UvCoordinate
    private val UV_BOTTOM_RIGHT: UvCoordinate


    private val vertices = ArrayList<Vertex>()

    init
    {
        NORMAL = Vector3.up()
        UV_TOP_CENTER = UvCoordinate(0.5f, 1.0f)
        UV_BOTTOM_LEFT = UvCoordinate(0.0f, 0.0f)
        UV_BOTTOM_RIGHT = UvCoordinate(1.0f, 0.0f)
    }

    // The result is the offset of this triple in the index list, so it is always a multiple of 3:
    // the first triangle gives 0 and the second gives 3.
    fun addTriangle(index0: Int, index1: Int, index2: Int): Int {
        val resultIndex = this.triangleIndices.size
        this.triangleIndices.add(index0)
        this.triangleIndices.add(index1)
        this.triangleIndices.add(index2)
        return resultIndex
    }

    // The returned index, counted from 0 in insertion order, is what addTriangle expects.
    fun addVertex(p: Vector3, normal: Vector3, uv: UvCoordinate): Int {
        val resultIndex = this.vertices.size
        this.vertices.add(Vertex.builder().setPosition(p).setNormal(normal).setUvCoordinate(uv).build())
        return resultIndex
    }

    fun build(material: Material): CompletableFuture<ModelRenderable> {


        val submesh = Submesh.builder().setTriangleIndices(triangleIndices).setMaterial(material).build()
        val definition = RenderableDefinition.builder().setVertices(vertices).setSubmeshes(listOf(submesh)).build()

        val modelCompletableFuture = CompletableFuture<ModelRenderable>()
        // The renderable is created on the UI thread, and the future completes from its success
        // callback.
        KotlinUtils.runOnUiThread("ShapeBuilder")
        {
            ModelRenderable.builder().setSource(definition).build().thenAccept { modelRenderable ->
                modelCompletableFuture.complete(modelRenderable)
            }
        }
        return modelCompletableFuture

    }


}
