// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable (not served here): what a node shows:
// submeshes with their materials, shadow flags and a collision shape. Nothing is drawn.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.gltfio.FilamentAsset;
import com.google.ar.sceneform.collision.CollisionShape;

import java.util.ArrayList;
import java.util.List;

public abstract class Renderable {
    private final List<Material> materials = new ArrayList<>();
    private final List<String> submeshNames = new ArrayList<>();
    /**
     * Starts null and changes only through setCollisionShape; in Sceneform, a model that has
     * loaded gets a box collision shape from its bounds.
     */
    private CollisionShape collisionShape;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;
    private FilamentAsset filamentAsset;

    void addSubmesh(String name, Material material) {
        submeshNames.add(name);
        materials.add(material);
    }

    void setFilamentAsset(FilamentAsset asset) {
        this.filamentAsset = asset;
    }

    FilamentAsset getFilamentAsset() {
        return filamentAsset;
    }

    public int getSubmeshCount() {
        return materials.size();
    }

    public Material getMaterial(int submeshIndex) {
        return materials.get(submeshIndex);
    }

    public void setMaterial(int submeshIndex, Material material) {
        materials.set(submeshIndex, material);
    }

    public String getSubmeshName(int submeshIndex) {
        return submeshNames.get(submeshIndex);
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public boolean isShadowCaster() {
        return shadowCaster;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public boolean isShadowReceiver() {
        return shadowReceiver;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }
}
