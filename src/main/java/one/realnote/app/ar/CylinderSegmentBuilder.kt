/*
 * Builds a curved rectangular panel as a single-submesh ModelRenderable. A flat grid of width by
 * height is cut into cells about segmentSize wide, and each grid point is turned in its plane by
 * angle degrees and then wrapped around a vertical cylinder of the given radius. createRenderable
 * paints a small framed bitmap, then turns it into a texture and a transparent material on the UI
 * thread. Only after that does it call buildMesh, and the returned future completes once this
 * chain finishes. projectToCylinder is called for each grid vertex and returns its position and
 * normal together as a PointNormal.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.Vertex
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate
import java.util.concurrent.CompletableFuture
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity

class CylinderSegmentBuilder {
    var width: Float = 1.2f;
    var height: Float = 0.9f;
    /**
     * Target cell edge length. buildMesh rounds the cell count down and stretches the cells to
     * fit, so width and height each need to be at least this large for rows and cols to be
     * positive.
     */
    var segmentSize: Float = 0.1f;
    var radius: Float = 1f;
    /**
     * In-plane rotation of the panel in degrees, because Sceneform's axisAngle takes degrees. It
     * is applied before the grid is wrapped onto the cylinder.
     */
    var angle = 0f;

    fun createRenderable(): CompletableFuture<Renderable> {
        val dummySize = 16;
        val future = CompletableFuture<Renderable>();
        val dummyBitmap = Bitmap.createBitmap(dummySize, dummySize, Bitmap.Config.ARGB_8888);
        // The bitmap starts white, then a black rectangle is filled from 2 to 14, which leaves a
        // two-pixel white frame around a black centre.
        dummyBitmap.eraseColor(0xFFFFFFFF.toInt());
        val canvas = Canvas(dummyBitmap);
        val borderPaint = Paint().apply { color = AndroidColor.BLACK };
        canvas.drawRect(2f, 2f, dummySize - 2f, dummySize - 2f, borderPaint);

        KotlinUtils.runOnUiThread("CylinderSegmentSurfaceBuilder") {
            Texture
                .builder()
                .setSource(dummyBitmap)
                .build()
                .thenAccept { texture ->
                    MaterialFactory.makeTransparentWithTexture(MainActivity.getInstance(), texture).thenAccept { material ->
                        material.setFloat(MaterialFactory.MATERIAL_METALLIC, 0f);
                        // Zero metallic and reflectance, together with full roughness, give the
                        // panel a matte surface with no highlights.
                        material.setFloat(MaterialFactory.MATERIAL_ROUGHNESS, 1f);
                        material.setFloat(MaterialFactory.MATERIAL_REFLECTANCE, 0f);

                        buildMesh(material).thenAccept { renderable ->
                            future.complete(renderable);
                        }
                    }
                };
        }

        return future;
    }

    data class PointNormal(val point: Vector3, val normal: Vector3) {
    }

    private fun buildMesh(material: Material): CompletableFuture<ModelRenderable> {
        val rows = (height / segmentSize).toInt();
        val cols = (width / segmentSize).toInt();

        // toInt truncates, so height 0.95 with segmentSize 0.1 gives 9 rows. rowStep then becomes
        // 0.95 / 9 ≈ 0.1056, so the grid still spans the full height.
        val rowStep = height / rows;
        val colStep = width / cols;

        // Vertices are stored row by row with cols + 1 per row. The point at row r and column c
        // therefore has index c + (cols + 1) * r, which the index loop below relies on.
        val vertices = ArrayList<Vertex>((rows + 1) * (cols + 1));

        for (r in 0..rows) {
            for (c in 0..cols) {
                // Centres the grid on the origin, so x runs from -width/2 to +width/2 and y from
                // -height/2 to +height/2.
                val x = (c * colStep) - (width / 2);
                val y = (r * rowStep) - (height / 2);

                val localPoint = Vector3(x, y, 0f);
                val (projected, normal) = projectToCylinder(localPoint)

                val vertex =
                    Vertex.builder()
                        .setPosition(projected)
                        .setNormal(normal)
                        .setUvCoordinate(UvCoordinate(c / cols.toFloat(), r / rows.toFloat()))
                        .build();

                vertices.add(vertex);
            }
        }

        // Two triangles per grid cell.
        val indices = ArrayList<Int>(cols * rows * 2 * 3);
        // Each cell (r, c) gives the triangles (bottom-left, bottom-right, top-left) and
        // (bottom-right, top-right, top-left), which are counter-clockwise seen from +Z. With cols
        // 12, cell (0, 0) uses indices 0, 1, 13 and 1, 14, 13.
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                indices.add(c + ((cols + 1) * r));
                indices.add(c + ((cols + 1) * r) + 1);
                indices.add(c + ((cols + 1) * (r + 1)));

                indices.add(c + ((cols + 1) * r) + 1);
                indices.add(c + ((cols + 1) * (r + 1)) + 1);
                indices.add(c + ((cols + 1) * (r + 1)));
            }
        }

        val definition = RenderableDefinition.builder()
            .setVertices(vertices)
            .setSubmeshes(listOf(RenderableDefinition.Submesh.builder()
                .setTriangleIndices(indices)
                .setMaterial(material)
                .build()))
            .build();

        return ModelRenderable.builder()
            .setSource(definition)
            .build();
    }

    private fun projectToCylinder(input: Vector3): PointNormal {
        // Vector3.forward() scaled by -1 is +Z, so the flat point is turned about the panel's own
        // normal by the field angle.
        val planeRotation = Quaternion.axisAngle(Vector3.forward().scaled(-1f), angle)
        val local = Quaternion.rotateVector(planeRotation, input);

        /*this is the key part in this function, orig point is in cylinder local space*/
        val angle = local.x / radius;
        // The local angle shadows the field. It is the arc length local.x divided by radius, in
        // radians, so distances along x are kept on the curved surface; it is converted to degrees
        // for axisAngle.
        val rot = Quaternion.axisAngle(Vector3.up(), Math.toDegrees(angle.toDouble()).toFloat());

        // Rotating (0, y, radius) about up, then shifting by -radius, puts the cylinder axis at z
        // = -radius so the x = 0 column stays at the origin. For radius 1 and x 0.5, the position
        // is (0.479, y, -0.122), so the edges bend back toward -Z.
        val radialPos = Quaternion.rotateVector(rot, Vector3(0f, local.y, radius));
        val localP = Vector3.add(radialPos, Vector3(0f, 0f, -radius));
        // The normal is +Z rotated by the same angle, so it points outward from the axis: (0.479,
        // 0, 0.878) in that example.
        val localN = Quaternion.rotateVector(rot, Vector3(0f, 0f, 1f));

        return PointNormal(localP, localN);
    }
}
