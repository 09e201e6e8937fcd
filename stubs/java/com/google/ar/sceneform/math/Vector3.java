// Stand-in for Sceneform's com.google.ar.sceneform.math.Vector3 (not served here): a mutable 3D vector with real math.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        this(v.x, v.y, v.z);
    }

    public void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public static Vector3 zero() { return new Vector3(); }
    public static Vector3 one() { return new Vector3(1f, 1f, 1f); }
    public static Vector3 up() { return new Vector3(0f, 1f, 0f); }
    public static Vector3 down() { return new Vector3(0f, -1f, 0f); }
    public static Vector3 right() { return new Vector3(1f, 0f, 0f); }
    public static Vector3 forward() { return new Vector3(0f, 0f, -1f); }
    public static Vector3 back() { return new Vector3(0f, 0f, 1f); }

    public static Vector3 add(Vector3 a, Vector3 b) {
        return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3 subtract(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static float dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /** True when the two vectors are equal within a small tolerance. */
    public static boolean equals(Vector3 a, Vector3 b) {
        // Unlike Sceneform's Vector3, this stub does not override equals(Object) or hashCode, so
        // instance equals compares identity; use this static method to compare values.
        return MathHelper.almostEqualRelativeAndAbs(a.x, b.x)
                && MathHelper.almostEqualRelativeAndAbs(a.y, b.y)
                && MathHelper.almostEqualRelativeAndAbs(a.z, b.z);
    }

    /** Angle between the two vectors in degrees (0..180). */
    public static float angleBetweenVectors(Vector3 a, Vector3 b) {
        float len = a.length() * b.length();
        if (len < 1e-12f) {
            return 0f;
        }
        float cos = MathHelper.clamp(dot(a, b) / len, -1f, 1f);
        return (float) Math.toDegrees(Math.acos(cos));
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 normalized() {
        float len = length();
        if (len < 1e-12f) {
            return new Vector3();
        }
        return new Vector3(x / len, y / len, z / len);
    }

    public Vector3 scaled(float s) {
        return new Vector3(x * s, y * s, z * s);
    }

    public Vector3 negated() {
        return new Vector3(-x, -y, -z);
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
