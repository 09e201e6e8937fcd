// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime (not served here): timing of the current frame.
package com.google.ar.sceneform;

public class FrameTime {
    private long lastNanos;
    private float deltaSeconds;

    public float getDeltaSeconds() {
        return deltaSeconds;
    }

    void update(long frameTimeNanos) {
        deltaSeconds = lastNanos == 0L ? 0f : Math.max(0L, frameTimeNanos - lastNanos) / 1e9f;
        lastNanos = frameTimeNanos;
    }
}
