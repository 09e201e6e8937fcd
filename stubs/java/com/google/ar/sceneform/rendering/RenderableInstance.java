// Stand-in for Sceneform's com.google.ar.sceneform.rendering.RenderableInstance (not served here): a node's use
// of a renderable; for a glTF model it gives the loaded asset.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.gltfio.FilamentAsset;

public class RenderableInstance {
    private final Renderable renderable;

    public RenderableInstance(Renderable renderable) {
        this.renderable = renderable;
    }

    /** The glTF asset, or null for a renderable not loaded from glTF. */
    public FilamentAsset getFilamentAsset() {
        return renderable.getFilamentAsset();
    }
}
