// Stand-in for Sceneform's com.google.ar.sceneform.SceneView (not served here): a SurfaceView that owns a
// Scene and a Renderer. While resumed it runs a frame every 33 ms on the main looper (doFrame may also be
// called directly): the scene's update listeners and nodes' onUpdate run, then the renderer's pre-render
// callback. Nothing is drawn.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends SurfaceView {
    private static final long FRAME_INTERVAL_MS = 33L;

    private final Scene scene;
    private final Renderer renderer;
    private final FrameTime frameTime = new FrameTime();
    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                frameHandler.postDelayed(this, FRAME_INTERVAL_MS);
                doFrame(SystemClock.uptimeMillis() * 1_000_000L);
            }
        }
    };
    private boolean resumed;

    public SceneView(Context context) {
        super(context);
        scene = new Scene(this);
        renderer = new Renderer(this);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scene = new Scene(this);
        renderer = new Renderer(this);
    }

    public Scene getScene() {
        return scene;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            frameHandler.postDelayed(frameRunnable, FRAME_INTERVAL_MS);
        }
    }

    public void pause() {
        if (resumed) {
            resumed = false;
            frameHandler.removeCallbacks(frameRunnable);
        }
    }

    /** Runs one frame. */
    public void doFrame(long frameTimeNanos) {
        if (onBeginFrame(frameTimeNanos)) {
            frameTime.update(frameTimeNanos);
            scene.dispatchUpdate(frameTime);
            renderer.render(scene.getCamera().worldMatrix());
        }
    }

    /** Prepares a frame; false skips it. */
    boolean onBeginFrame(long frameTimeNanos) {
        return true;
    }

    public void startMirroringToSurface(Surface surface, int left, int bottom, int width, int height) {
        renderer.startMirroring(surface, left, bottom, width, height);
    }

    public void stopMirroringToSurface(Surface surface) {
        renderer.stopMirroring(surface);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scene.onTouchEvent(motionEvent);
        return true;
    }
}
