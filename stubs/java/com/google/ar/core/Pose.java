// Stand-in for ARCore's com.google.ar.core.Pose (not served here): a rigid transform (translation + unit quaternion) with real math.
// Not final: the app subclasses it.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});

    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    /** translation (x, y, z) and rotation quaternion (x, y, z, w); a null array means zero / no rotation. */
    public Pose(float[] translation, float[] rotation) {
        if (translation != null) {
            tx = translation[0];
            ty = translation[1];
            tz = translation[2];
        } else {
            tx = ty = tz = 0f;
        }
        float x = 0f, y = 0f, z = 0f, w = 1f;
        if (rotation != null) {
            x = rotation[0];
            y = rotation[1];
            z = rotation[2];
            w = rotation[3];
            float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
            if (len > 1e-12f) {
                x /= len; y /= len; z /= len; w /= len;
            } else {
                x = y = z = 0f;
                w = 1f;
            }
        }
        qx = x; qy = y; qz = z; qw = w;
    }

    public static Pose makeTranslation(float[] translation) {
        return new Pose(translation, null);
    }

    public static Pose makeRotation(float[] quaternion) {
        return new Pose(null, quaternion);
    }

    public float[] getTranslation() {
        return new float[] {tx, ty, tz};
    }

    public void getTranslation(float[] dest, int offset) {
        dest[offset] = tx;
        dest[offset + 1] = ty;
        dest[offset + 2] = tz;
    }

    public float[] getRotationQuaternion() {
        return new float[] {qx, qy, qz, qw};
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        dest[offset] = qx;
        dest[offset + 1] = qy;
        dest[offset + 2] = qz;
        dest[offset + 3] = qw;
    }

    /** The given local axis (0 = X, 1 = Y, 2 = Z) rotated into world space and multiplied by scale. */
    public float[] getTransformedAxis(int axis, float scale) {
        float[] v = new float[3];
        v[axis] = scale;
        return rotate(v);
    }

    public float[] getXAxis() {
        return getTransformedAxis(0, 1f);
    }

    public float[] getYAxis() {
        return getTransformedAxis(1, 1f);
    }

    public float[] getZAxis() {
        return getTransformedAxis(2, 1f);
    }

    /** this * rhs: applies rhs first, then this pose. */
    public Pose compose(Pose rhs) {
        float[] t = rotate(new float[] {rhs.tx, rhs.ty, rhs.tz});
        float[] q = {
                qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy,
                qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx,
                qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw,
                qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz};
        return new Pose(new float[] {tx + t[0], ty + t[1], tz + t[2]}, q);
    }

    public Pose inverse() {
        Pose r = new Pose(null, new float[] {-qx, -qy, -qz, qw});
        float[] t = r.rotate(new float[] {tx, ty, tz});
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, r.getRotationQuaternion());
    }

    public Pose extractTranslation() {
        return new Pose(getTranslation(), null);
    }

    /**
     * Package-private here. ARCore's Pose offers this rotation publicly as rotateVector, which
     * this stub does not define, so code that calls rotateVector will not compile against it.
     */
    float[] rotate(float[] v) {
        float cx = 2f * (qy * v[2] - qz * v[1]);
        float cy = 2f * (qz * v[0] - qx * v[2]);
        float cz = 2f * (qx * v[1] - qy * v[0]);
        return new float[] {
                v[0] + qw * cx + (qy * cz - qz * cy),
                v[1] + qw * cy + (qz * cx - qx * cz),
                v[2] + qw * cz + (qx * cy - qy * cx)};
    }

    /**
     * Package-private here. ARCore's Pose offers this publicly as transformPoint, which this stub
     * does not define.
     */
    float[] transform(float[] p) {
        float[] r = rotate(p);
        return new float[] {r[0] + tx, r[1] + ty, r[2] + tz};
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                tx, ty, tz, qx, qy, qz, qw);
    }
}
