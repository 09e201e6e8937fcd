// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory (not served here): cube and cylinder
// renderables whose collision shape is their real bounding box.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        return shape(new Box(size, center), material);
    }

    /** Upright (along Y) cylinder around center. */
    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return shape(new Box(new Vector3(2f * radius, height, 2f * radius), center), material);
    }

    private static ModelRenderable shape(Box bounds, Material material) {
        Vector3 c = bounds.getCenter();
        Vector3 e = bounds.getExtents();
        // Two opposite corners give the right bounding box but define no faces, unlike Sceneform's
        // factory, which builds a full triangle mesh.
        ModelRenderable r = ModelRenderable.fromDefinition(RenderableDefinition.builder()
                .setVertices(java.util.Arrays.asList(
                        Vertex.builder().setPosition(Vector3.subtract(c, e)).build(),
                        Vertex.builder().setPosition(Vector3.add(c, e)).build()))
                .setSubmeshes(java.util.Collections.singletonList(
                        RenderableDefinition.Submesh.builder().setMaterial(material).build()))
                .build());
        return r;
    }
}
