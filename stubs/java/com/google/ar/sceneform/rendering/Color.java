// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color (not served here): an RGBA colour with float channels.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b) {
        this(r, g, b, 1f);
    }

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** From a packed ARGB int (android.graphics.Color). */
    public Color(int argb) {
        this(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, ((argb >>> 24) & 0xff) / 255f);
    }
}
