// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ExternalTexture (not served here): a SurfaceTexture
// and its Surface that a media player can draw into.
package com.google.ar.sceneform.rendering;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class ExternalTexture {
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public ExternalTexture() {
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
