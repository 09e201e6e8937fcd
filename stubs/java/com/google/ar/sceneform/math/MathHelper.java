// Stand-in for Sceneform's com.google.ar.sceneform.math.MathHelper (not served here): scalar helpers.
package com.google.ar.sceneform.math;

public class MathHelper {
    private MathHelper() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }

    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    static boolean almostEqualRelativeAndAbs(float a, float b) {
        float diff = Math.abs(a - b);
        if (diff <= 1e-6f) {
            return true;
        }
        return diff <= Math.max(Math.abs(a), Math.abs(b)) * 1e-6f;
    }
}
