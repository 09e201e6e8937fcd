// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion (not served here): a rotation quaternion with real math.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        normalize();
    }

    /** Rotation of the given degrees around the given axis. */
    public Quaternion(Vector3 axis, float degrees) {
        set(axis, degrees);
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        return new Quaternion(axis, degrees);
    }

    /** Sets this quaternion to a rotation of the given degrees around the given axis. */
    public void set(Vector3 axis, float degrees) {
        Vector3 n = axis.normalized();
        double half = Math.toRadians(degrees) / 2.0;
        float s = (float) Math.sin(half);
        x = n.x * s;
        y = n.y * s;
        z = n.z * s;
        w = (float) Math.cos(half);
    }

    /** Normalizes in place; returns false when the quaternion has zero length. */
    public boolean normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (len < 1e-12f) {
            x = y = z = 0f;
            w = 1f;
            return false;
        }
        if (Math.abs(len - 1f) > 1e-7f) {
            x /= len;
            y /= len;
            z /= len;
            w /= len;
        }
        return true;
    }

    public Quaternion inverted() {
        float n = x * x + y * y + z * z + w * w;
        if (n < 1e-12f) {
            return new Quaternion();
        }
        Quaternion q = new Quaternion();
        q.x = -x / n;
        q.y = -y / n;
        q.z = -z / n;
        q.w = w / n;
        return q;
    }

    /** Hamilton product a*b: rotating by the result rotates by b first, then by a. */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        Quaternion q = new Quaternion();
        q.x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
        q.y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
        q.z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
        q.w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
        return q;
    }

    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        // v' = v + 2w(u x v) + 2 u x (u x v), u = (x, y, z)
        float tx = 2f * (q.y * v.z - q.z * v.y);
        float ty = 2f * (q.z * v.x - q.x * v.z);
        float tz = 2f * (q.x * v.y - q.y * v.x);
        return new Vector3(
                v.x + q.w * tx + (q.y * tz - q.z * ty),
                v.y + q.w * ty + (q.z * tx - q.x * tz),
                v.z + q.w * tz + (q.x * ty - q.y * tx));
    }

    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float bx = b.x, by = b.y, bz = b.z, bw = b.w;
        float cos = a.x * bx + a.y * by + a.z * bz + a.w * bw;
        if (cos < 0f) {
            bx = -bx; by = -by; bz = -bz; bw = -bw;
            cos = -cos;
        }
        float s0;
        float s1;
        if (cos > 0.9995f) {
            s0 = 1f - t;
            s1 = t;
        } else {
            double theta = Math.acos(cos);
            double sin = Math.sin(theta);
            s0 = (float) (Math.sin((1 - t) * theta) / sin);
            s1 = (float) (Math.sin(t * theta) / sin);
        }
        return new Quaternion(s0 * a.x + s1 * bx, s0 * a.y + s1 * by, s0 * a.z + s1 * bz, s0 * a.w + s1 * bw);
    }

    /** Rotation whose forward (-Z) points along forwardInWorld with +Y as close as possible to desiredUpInWorld. */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 desiredUpInWorld) {
        Vector3 back = forwardInWorld.normalized().negated();           // +Z axis
        Vector3 right = Vector3.cross(desiredUpInWorld, back).normalized(); // +X axis
        if (right.length() < 1e-6f) {
            right = Vector3.cross(Math.abs(back.y) < 0.9f ? Vector3.up() : Vector3.right(), back).normalized();
        }
        Vector3 up = Vector3.cross(back, right);                        // +Y axis
        return fromAxes(right, up, back);
    }

    /** Shortest rotation that turns direction a into direction b. */
    public static Quaternion rotationBetweenVectors(Vector3 a, Vector3 b) {
        Vector3 u = a.normalized();
        Vector3 v = b.normalized();
        float cos = Vector3.dot(u, v);
        if (cos < -0.999999f) {
            Vector3 axis = Vector3.cross(Vector3.right(), u);
            if (axis.length() < 1e-6f) {
                axis = Vector3.cross(Vector3.up(), u);
            }
            return axisAngle(axis, 180f);
        }
        Vector3 c = Vector3.cross(u, v);
        return new Quaternion(c.x, c.y, c.z, 1f + cos);
    }

    /** Quaternion of the rotation matrix whose columns are the given axes. */
    static Quaternion fromAxes(Vector3 xa, Vector3 ya, Vector3 za) {
        float m00 = xa.x, m10 = xa.y, m20 = xa.z;
        float m01 = ya.x, m11 = ya.y, m21 = ya.z;
        float m02 = za.x, m12 = za.y, m22 = za.z;
        float trace = m00 + m11 + m22;
        float qx, qy, qz, qw;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            qw = 0.25f * s;
            qx = (m21 - m12) / s;
            qy = (m02 - m20) / s;
            qz = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            qw = (m21 - m12) / s;
            qx = 0.25f * s;
            qy = (m01 + m10) / s;
            qz = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            qw = (m02 - m20) / s;
            qx = (m01 + m10) / s;
            qy = 0.25f * s;
            qz = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            qw = (m10 - m01) / s;
            qx = (m02 + m20) / s;
            qy = (m12 + m21) / s;
            qz = 0.25f * s;
        }
        return new Quaternion(qx, qy, qz, qw);
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
