// Stand-in for Sceneform's com.google.ar.sceneform.collision.RayHit (not served here): a distance along a ray and the point hit.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class RayHit {
    private float distance = Float.MAX_VALUE;
    private final Vector3 point = new Vector3();

    public RayHit() {
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }

    public void setPoint(Vector3 point) {
        this.point.x = point.x;
        this.point.y = point.y;
        this.point.z = point.z;
    }
}
