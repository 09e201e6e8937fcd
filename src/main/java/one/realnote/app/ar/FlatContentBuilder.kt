/*
 * Builds a thin two-sided textured rectangle centred on the origin in the plane z = 0.01 and
 * returns it as a Renderable future. Vertices and triangles are collected in a ShapeBuilder first,
 * and the renderable is built inside the UI-thread block. The transparent material made from a
 * small framed bitmap is kept in cachedMaterial after it is first created, so later quads reuse it
 * instead of making a new texture.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate
import java.util.concurrent.CompletableFuture
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity

object FlatContentBuilder {
    /**
     * Material reused by later quads once the first one completes. It is read and written only
     * inside the runOnUiThread block.
     */
    private var cachedMaterial: Material? = null

    fun buildQuad(width: Float, height: Float): CompletableFuture<Renderable> {
        val future = CompletableFuture<Renderable>()
        val builder = ShapeBuilder()

        val n = Vector3(0f, 0f, 1f)
        // The corners are v0 bottom-left, v1 bottom-right, v2 top-left and v3 top-right. UVs run
        // from 0 to 1 left to right and bottom to top.
        val v0 = builder.addVertex(Vector3(-width / 2, -height / 2, 0.01f), n, UvCoordinate(0f, 0f))
        val v1 = builder.addVertex(Vector3(width / 2, -height / 2, 0.01f), n, UvCoordinate(1f, 0f))
        val v2 = builder.addVertex(Vector3(-width / 2, height / 2, 0.01f), n, UvCoordinate(0f, 1f))
        val v3 = builder.addVertex(Vector3(width / 2, height / 2, 0.01f), n, UvCoordinate(1f, 1f))

        val nb = Vector3(0f, 0f, -1f)
        // The back face repeats the same positions and UVs with the normal flipped to -Z, because
        // a vertex carries one normal and each side needs its own for lighting.
        val v0b = builder.addVertex(Vector3(-width / 2, -height / 2, 0.01f), nb, UvCoordinate(0f, 0f))
        val v1b = builder.addVertex(Vector3(width / 2, -height / 2, 0.01f), nb, UvCoordinate(1f, 0f))
        val v2b = builder.addVertex(Vector3(-width / 2, height / 2, 0.01f), nb, UvCoordinate(0f, 1f))
        val v3b = builder.addVertex(Vector3(width / 2, height / 2, 0.01f), nb, UvCoordinate(1f, 1f))

        // The front triangles wind counter-clockwise seen from +Z. The back pair below lists the
        // same corners in reverse order, so those triangles face -Z.
        builder.addTriangle(v0, v1, v2)
        builder.addTriangle(v2, v1, v3)

        builder.addTriangle(v2b, v1b, v0b)
        builder.addTriangle(v3b, v1b, v2b)

        KotlinUtils.runOnUiThread("FlatContentBuilder") {
            if (cachedMaterial != null) {
                builder.build(cachedMaterial!!).thenAccept { renderable -> future.complete(renderable) }
            }
            else {
                val dummySize = 16
                val dummyBitmap = Bitmap.createBitmap(dummySize, dummySize, Bitmap.Config.ARGB_8888)
                // White bitmap with a black rectangle filled inside a two-pixel white border, the
                // same pattern the cylinder panel uses.
                dummyBitmap.eraseColor(0xFFFFFFFF.toInt())
                val canvas = Canvas(dummyBitmap)
                val borderPaint = Paint().apply { color = Color.BLACK }
                canvas.drawRect(2f, 2f, dummySize - 2f, dummySize - 2f, borderPaint)

                Texture
                    .builder()
                    .setSource(dummyBitmap)
                    .build()
                    .thenAccept { texture ->
                        MaterialFactory.makeTransparentWithTexture(MainActivity.getInstance(), texture).thenAccept { dummyMaterial ->
                            cachedMaterial = dummyMaterial
                            builder.build(dummyMaterial).thenAccept { renderable -> future.complete(renderable) }
                        }
                    }
            }
        }

        return future;
    }
}
