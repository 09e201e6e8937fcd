// Stand-in for Sceneform's com.google.ar.sceneform.collision.Box (not served here): an axis-aligned box
// (centre and size) with a real ray test.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

/**
 * An axis-aligned box. Unlike Sceneform's Box, this stub has no rotation and no setCenter, so the
 * centre can be set only through the constructor.
 */
public class Box extends CollisionShape {
    private final Vector3 center = Vector3.zero();
    private final Vector3 size = Vector3.one();

    public Box() {
    }

    public Box(Vector3 size, Vector3 center) {
        setSize(size);
        this.center.x = center.x;
        this.center.y = center.y;
        this.center.z = center.z;
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    public Vector3 getSize() {
        return new Vector3(size);
    }

    public void setSize(Vector3 size) {
        this.size.x = size.x;
        this.size.y = size.y;
        this.size.z = size.z;
    }

    /** Half the size. */
    public Vector3 getExtents() {
        return size.scaled(0.5f);
    }

    @Override
    public boolean rayIntersection(Ray ray, RayHit result) {
        Vector3 o = ray.getOrigin();
        Vector3 d = ray.getDirection();
        float[] origin = {o.x, o.y, o.z};
        float[] dir = {d.x, d.y, d.z};
        float[] min = {center.x - size.x / 2f, center.y - size.y / 2f, center.z - size.z / 2f};
        float[] max = {center.x + size.x / 2f, center.y + size.y / 2f, center.z + size.z / 2f};
        float tNear = Float.NEGATIVE_INFINITY;
        float tFar = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1e-9f) {
                if (origin[i] < min[i] || origin[i] > max[i]) {
                    return false;
                }
            } else {
                float t1 = (min[i] - origin[i]) / dir[i];
                float t2 = (max[i] - origin[i]) / dir[i];
                tNear = Math.max(tNear, Math.min(t1, t2));
                tFar = Math.min(tFar, Math.max(t1, t2));
            }
        }
        if (tNear > tFar || tFar < 0f) {
            return false;
        }
        float t = tNear >= 0f ? tNear : 0f;
        result.setDistance(t);
        result.setPoint(ray.getPoint(t));
        return true;
    }
}
