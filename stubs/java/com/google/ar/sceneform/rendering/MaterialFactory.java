// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory (not served here): makes the
// standard opaque/transparent materials from a colour or a texture. The futures complete at once.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {
    private static final String MATERIAL_COLOR = "color";
    private static final String MATERIAL_TEXTURE = "texture";
    public static final String MATERIAL_METALLIC = "metallic";
    public static final String MATERIAL_ROUGHNESS = "roughness";
    public static final String MATERIAL_REFLECTANCE = "reflectance";

    private MaterialFactory() {
    }

    /**
     * The context argument is ignored here, while Sceneform uses it to load the material's source.
     */
    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(withColor(new Material(false), color));
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(withColor(new Material(true), color));
    }

    public static CompletableFuture<Material> makeOpaqueWithTexture(Context context, Texture texture) {
        return CompletableFuture.completedFuture(withTexture(new Material(false), texture));
    }

    public static CompletableFuture<Material> makeTransparentWithTexture(Context context, Texture texture) {
        return CompletableFuture.completedFuture(withTexture(new Material(true), texture));
    }

    private static Material withColor(Material material, Color color) {
        material.setParameter(MATERIAL_COLOR, color);
        return withDefaults(material);
    }

    private static Material withTexture(Material material, Texture texture) {
        material.setParameter(MATERIAL_TEXTURE, texture);
        return withDefaults(material);
    }

    private static Material withDefaults(Material material) {
        material.setFloat(MATERIAL_METALLIC, 0f);
        material.setFloat(MATERIAL_ROUGHNESS, 0.4f);
        material.setFloat(MATERIAL_REFLECTANCE, 0.5f);
        return material;
    }
}
