// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderer (not served here): runs the pre-render
// callback once per frame with its Filament renderer, swap chain and camera, and keeps the mirror surfaces.
// Nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.filament.Camera;
import com.google.android.filament.SwapChain;

import java.util.ArrayList;
import java.util.List;

public class Renderer {
    public interface PreRenderCallback {
        void preRender(com.google.android.filament.Renderer renderer, SwapChain swapChain, Camera camera);
    }

    private final com.google.android.filament.Renderer filamentRenderer = new com.google.android.filament.Renderer();
    private final SwapChain swapChain;
    private final Camera camera = new Camera();
    private final List<Surface> mirrors = new ArrayList<>();
    private volatile PreRenderCallback preRenderCallback;

    public Renderer(SurfaceView view) {
        swapChain = new SwapChain(view.getHolder());
    }

    public void setPreRenderCallback(PreRenderCallback callback) {
        this.preRenderCallback = callback;
    }

    /** One frame seen from a camera with the given column-major world matrix. */
    public void render(float[] cameraModelMatrix) {
        camera.setModelMatrix(cameraModelMatrix);
        PreRenderCallback callback = preRenderCallback;
        if (callback != null) {
            callback.preRender(filamentRenderer, swapChain, camera);
        }
    }

    public void startMirroring(Surface surface, int left, int bottom, int width, int height) {
        synchronized (mirrors) {
            mirrors.add(surface);
        }
    }

    public void stopMirroring(Surface surface) {
        synchronized (mirrors) {
            mirrors.remove(surface);
        }
    }
}
