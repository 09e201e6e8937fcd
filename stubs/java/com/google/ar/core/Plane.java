// Stand-in for ARCore's com.google.ar.core.Plane (not served here): a rectangular plane; its centre pose's
// Y axis is the plane normal and the extents run along the centre pose's X and Z axes.
// The public constructor lets a driver add planes to a Session (Session.addPlane).
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        VERTICAL
    }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    public Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    /** True when the pose's position, projected onto the plane, lies inside the plane's rectangle. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transform(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2f && Math.abs(local[2]) <= extentZ / 2f;
    }

    /** Distance along the ray (origin, unit direction) to this plane, or -1 when it misses the rectangle. */
    float intersect(float[] origin, float[] dir) {
        float[] n = centerPose.getYAxis();
        float[] c = centerPose.getTranslation();
        float denom = n[0] * dir[0] + n[1] * dir[1] + n[2] * dir[2];
        if (Math.abs(denom) < 1e-6f) {
            return -1f;
        }
        float t = (n[0] * (c[0] - origin[0]) + n[1] * (c[1] - origin[1]) + n[2] * (c[2] - origin[2])) / denom;
        if (t <= 0f) {
            return -1f;
        }
        Pose p = Pose.makeTranslation(new float[] {origin[0] + t * dir[0], origin[1] + t * dir[1], origin[2] + t * dir[2]});
        return isPoseInPolygon(p) ? t : -1f;
    }
}
