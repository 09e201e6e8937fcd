/*
 * Builds, asynchronously, a mesh of stripe quads that fans out from the origin, optionally with a
 * striped pillar, and returns it as a Sceneform Node through a CompletableFuture. build first
 * waits on ensureMaterials, which creates three materials once on the UI thread and caches them in
 * companion fields shared by every build. buildStripes then fills a ShapeBuilder on the continuing
 * thread and passes it to buildPillar or buildZebraNode. Those two make the renderable and the
 * nodes on the UI thread. The texture material must exist before either of them reads it with !!.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.Vertex
import java.util.concurrent.CompletableFuture
import one.realnote.app.AppLogger
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.Util

/**
 * All behaviour lives in the companion object; build returns plain Node instances, not instances
 * of this class.
 */
class ZebraCrossingNode() : Node() {

    companion object {

        /**
         * Returns at once. The future later completes with the crossing node, or completes
         * exceptionally if registering the steps throws.
         */
        fun build(distance: Float, gripPillar: Boolean): CompletableFuture<Node> {
            val nodeFuture = CompletableFuture<Node>()

            try {

                // If the returned future is already complete, this continuation runs immediately
                // on the calling thread. Otherwise it runs on whichever thread completes
                // materialsReady.
                ensureMaterials().thenAccept {
                    buildStripes(nodeFuture, distance, gripPillar)
                    nodeFuture.thenAccept {
                        nodeFuture.complete(it)
                    }
                }
            } catch (ex: Exception) {
                Util.logException(ex)
                nodeFuture.completeExceptionally(ex)
            }
            return nodeFuture
        }

        private fun ensureMaterials(): CompletableFuture<Boolean> {
            // Only matZebraCrossingTexture is checked because it is assigned last in the chain, so
            // whenever it is set the two colour materials are set too.
            if (matZebraCrossingTexture != null) {
                return KotlinUtils.returnAndCompleteFuture(true)
            }

            val materialsReady = CompletableFuture<Boolean>()
            // Stays true from here until the whole material chain has finished.
            buildingZebraCrossing = true
            // The whole creation chain is started from the UI thread. Each later step begins only
            // when the previous factory future delivers its material or texture.
            KotlinUtils.runOnUiThread("buildMaterials") {
                try {
                    val activity = MainActivity.instance
                    val darkGrayColor = Color(0.4f, 0.4f, 0.4f)
                    val whiteColor = Color(0.9f, 0.9f, 0.9f)
                    // The three materials are made one after another. materialsReady completes only after the
                    // last, which buildPillar relies on when it reads matDarkGray and matWhite
                    // with !!.
                    MaterialFactory.makeOpaqueWithColor(
                        activity,
                        darkGrayColor
                    ).thenAccept { material ->
                        material.setFloat("metallic", 0.1f);		// использовать масштабируемую металлическую переменную
                        material.setFloat("roughness", 0.6f);		// использовать гладкую переменную шероховатости
                        material.setFloat("reflectance", 0.3f); 	// использовать переменную отражательной способности по умолчанию
                        // Kept in the companion so later builds reuse it; buildPillar uses it for
                        // the even pillar parts.
                        matDarkGray = material

                        MaterialFactory.makeOpaqueWithColor(activity, whiteColor).thenAccept { material ->
                            material.setFloat("metallic", 0.1f);		// использовать масштабируемую металлическую переменную
                            material.setFloat("roughness", 0.6f);		// использовать гладкую переменную шероховатости
                            material.setFloat("reflectance", 0.3f); 	// использовать переменную отражательной способности по умолчанию
                            // Kept for reuse in the same way; buildPillar uses it for the odd
                            // pillar parts.
                            matWhite = material

                            // draw texture
                            var w = 16
                            var h = 16
                            // A 16×16 ARGB bitmap that is filled with a single colour, so the
                            // resulting texture is uniform.
                            var bitmapText = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            var paint = Paint()
                            val backgroundRect = Rect(0, 0, w, h)
                            // The hex literal exceeds Int.MAX_VALUE and is therefore typed Long,
                            // so toInt is needed to get the ARGB int that paint.color takes.
                            paint.color = (0x80ffffff).toInt()
                            Canvas(bitmapText).drawRect(backgroundRect, paint);

                            // Texture building is asynchronous, so the transparent material can
                            // only be made after the texture exists.
                            Texture.builder().setSource(bitmapText).build()
                                .thenAccept { texture ->

                                    MaterialFactory.makeTransparentWithTexture(MainActivity.instance, texture).thenAccept { material ->
                                        material.setFloat("metallic", 0.1f);		// использовать масштабируемую металлическую переменную
                                        material.setFloat("roughness", 0.6f);		// использовать гладкую переменную шероховатости
                                        material.setFloat("reflectance", 0.3f); 	// использовать переменную отражательной способности по умолчанию
                                        // Setting this field is what makes later ensureMaterials
                                        // calls return early.
                                        matZebraCrossingTexture = material
                                        Color(0.007843138f, 0.7607843f, 0.63529414f, 0.1f)

                                        // texture end

                                        materialsReady.complete(true)

                                        // materialsReady.complete above has already run its
                                        // registered continuations on this thread, including
                                        // build's call to buildStripes. The flag is therefore
                                        // cleared only after that work.
                                        buildingZebraCrossing = false
                                    }
                                }
                        }
                    }
                } catch (ex: Exception) {
                    Util.logException(ex)
                    materialsReady.exceptionally { null }
                }
            }
            return materialsReady
        }

        /**
         * Turns the collected stripe geometry into a renderable using the cached texture material.
         * The returned future completes with a new node that holds the renderable.
         */
        private fun buildZebraNode(builder: ShapeBuilder): CompletableFuture<Node> {
            val nodeFuture = CompletableFuture<Node>()
            // Requires ensureMaterials to have finished; otherwise !! throws.
            val material = matZebraCrossingTexture!!
            val stripe: CompletableFuture<ModelRenderable> =
                builder.build(material)
            stripe.thenAccept {
                // The stripes receive shadows but cast none.
                it.isShadowCaster = false
                it.isShadowReceiver = true

                val zebraNode = Node()
                zebraNode.renderable = it
                zebraNode.localPosition = Vector3(0f, 0f, 0f)
                // The ZebraCollisionBox, a 0.01 cube, keeps the node's hit area very small.
                zebraNode.collisionShape = ZebraCollisionBox()

                nodeFuture.complete(zebraNode)
            }
            return nodeFuture
        }

        /**
         * Builds a pillar of stacked cylinders and attaches it under the crossing node returned by
         * buildZebraNode. It then completes nodeFuture with the crossing node.
         */
        private fun buildPillar(nodeFuture: CompletableFuture<Node>, builder: ShapeBuilder) {
            if (matZebraCrossingTexture == null) {
                nodeFuture.completeExceptionally(Exception("matZebraCrossingTexture == null"))
                return
            }

            try {
                // Shapes and nodes are built on the UI thread. nodeFuture completes with the crossing
                // node, with the pillar attached as a child.
                KotlinUtils.runOnUiThread("buildPillar") {
                    val pillarNode = Node()
                    val pillarHeight = 2f
                    val pillarDiameter = 0.025f
                    // pillarParts = 2 / 0.5 = 4. Because 0..4 is inclusive, five cylinders are
                    // made: dark gray for i = 0, 2, 4 and white for i = 1, 3.
                    val pillarParts = (pillarHeight / 0.5f).toInt()
                    for (i in 0..pillarParts) {
                        val material: Material
                        if (i % 2 == 0) {
                            material = matDarkGray!!
                        } else {
                            material = matWhite!!
                        }

                        // makeCylinder takes radius, height, centre and material. Each part is 0.5
                        // tall with centre y = i*0.5 + 0.25 (0.5 / pillarHeight with a height of
                        // 2). So part 0 spans 0 to 0.5 and part 4 spans 2.0 to 2.5, and every part
                        // sits at z = -0.075.
                        val cylinder = ShapeFactory.makeCylinder(
                            pillarDiameter,
                            0.5f,
                            Vector3(
                                0f,
                                (i * 0.5f) + (0.5f / pillarHeight),
                                -(3 * pillarDiameter)
                            ),
                            material
                        )
                        val partNode = Node()
                        partNode.renderable = cylinder
                        partNode.setParent(pillarNode)
                    }
                    // The pillar is attached only after the renderable is built, so nodeFuture
                    // completes with the finished hierarchy.
                    val zebraNodeFuture = buildZebraNode(builder)
                    zebraNodeFuture.thenAccept {
                        pillarNode.setParent(it)
                        nodeFuture.complete(it)
                    }
                }
            } catch (ex: Exception) {
                Util.logException(ex)
                nodeFuture.completeExceptionally(ex)
                return
            }
        }

        /**
         * Lays out stripe quads in builder between the origin and z = distance, then starts the
         * node build. The returned future is the same nodeFuture that was passed in.
         */
        private fun buildStripes(
            nodeFuture: CompletableFuture<Node>,
            distance: Float,
            gripPillar: Boolean
        ): CompletableFuture<Node> {
            try {
                var builder = ShapeBuilder()
                var zebraNodeTop = 0f

                AppLogger.logInfo(nodeName, "buildZebraCrossing1 d=" + distance)

                // The crossing runs from z = distance back to the origin. With distance = 2, lineVec = (0,0,-2)
                // and rightVector = (-1,0,0).
                val start = Vector3(0f, zebraNodeTop, distance)
                // zebraNodeTop is 0, so end is the origin and all the geometry lies in the y = 0
                // plane.
                val end = Vector3(0f, zebraNodeTop, zebraNodeTop)
                // lineVec = (0,0,-distance). With a negative distance, rightVector below flips to
                // (1,0,0).
                var lineVec = Vector3.subtract(end, start)

                // Orthogonal vector
                val rightVector = Vector3(lineVec.z, 0f, -lineVec.x).normalized()

                // Длина
                val length = 1.0f // 1 метр ширина прохода

                // Точки прямоугольника
                val p1 = Vector3.add(start, rightVector.scaled(length / 2f))
                // With distance = 2, p1 = (-0.5, 0, 2) and p2 = (0.5, 0, 2).
                val p2 = Vector3.add(start, rightVector.scaled(-length / 2f))

                // The edges run from end to the two far corners p1 and p2, so the band narrows to
                // a point at end. With distance = 2: len = sqrt(4 + 0.25) ≈ 2.06, partsCnt = 4.
                val len = Vector3.subtract(p1, end).length()
                val length1 = 0.5f
                // Only whole 0.5 segments are counted, so any shorter remainder at the far end is
                // dropped. With len ≈ 2.06, the last 0.06 is left out.
                val partsCnt = (len / length1).toInt()

                // Vector3() is the origin, which equals end here, so the near edge of the first
                // stripe collapses to a point.
                var prev1 = Vector3()
                var prev2 = Vector3()

                val v1 = Vector3.subtract(p1, end).normalized()
                val v2 = Vector3.subtract(p2, end).normalized()

                for (i in 1..partsCnt) {
                    // Both edges advance in the same 0.5 steps, so next1 and next2 stay level
                    // across the band.
                    val next1 = Vector3.add(end, v1.scaled(i * length1))
                    val next2 = Vector3.add(end, v2.scaled(i * length1))
                    // every second segment becomes a stripe quad
                    if (i % 2 == 1) {
                        // The normals tilt slightly off vertical, in opposite x directions for the
                        // two edges. The UVs map each quad onto the full texture.
                        val vi1 =
                            builder.addVertex(
                                next1,
                                Vector3(-0.3f, 1f, 0f),
                                Vertex.UvCoordinate(0f, 0f)
                            )
                        val vi2 =
                            builder.addVertex(
                                next2,
                                Vector3(0.3f, 1f, 0f),
                                Vertex.UvCoordinate(1f, 0f)
                            )
                        val vi3 = builder.addVertex(
                            prev1,
                            Vector3(-0.3f, 1f, 0f),
                            Vertex.UvCoordinate(0f, 1f)
                        )
                        val vi4 =
                            builder.addVertex(
                                prev2,
                                Vector3(0.3f, 1f, 0f),
                                Vertex.UvCoordinate(1f, 1f)
                            )
                        builder.addTriangle(
                            vi1,
                            vi2,
                            vi3
                        )
                        // The two triangles share the vi2–vi3 diagonal and together cover the
                        // quad.
                        builder.addTriangle(vi4, vi3, vi2)
                    }
                    prev1 = next1
                    prev2 = next2
                }

                // Either way nodeFuture completes asynchronously, and this returns at once.
                if (gripPillar) {
                    buildPillar(nodeFuture, builder)
                } else {
                    // buildZebraNode runs on the UI thread here, as it does inside buildPillar.
                    KotlinUtils.runOnUiThread("buildZebraCrossing2") {
                        val zebraNodeFuture = buildZebraNode(builder)
                        zebraNodeFuture.thenAccept {
                            nodeFuture.complete(it)
                        }
                    }
                }
            } catch (ex: Exception) {
                Util.logException(ex)
            }
            return nodeFuture
        }

        /**
         * These are companion fields, so the materials are shared by every build; ensureMaterials
         * fills all three.
         */
        var matDarkGray: Material? = null
        var matWhite: Material? = null
        var matZebraCrossingTexture: Material? = null

        /**
         * True while the ensureMaterials chain is running.
         */
        var buildingZebraCrossing: Boolean = false
        /**
         * Log tag used by buildStripes.
         */
        val nodeName = "NodeZebraCrossing"
    }
}
