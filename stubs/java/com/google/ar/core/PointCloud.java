// Stand-in for ARCore's com.google.ar.core.PointCloud (not served here): feature points as (x, y, z, confidence)
// quadruples with one id each.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud {
    private FloatBuffer points;
    private IntBuffer ids;

    PointCloud(float[] points, int[] ids) {
        this.points = FloatBuffer.wrap(points);
        this.ids = IntBuffer.wrap(ids);
    }

    public FloatBuffer getPoints() {
        if (points == null) {
            throw new IllegalStateException("point cloud released");
        }
        return points;
    }

    public IntBuffer getIds() {
        if (ids == null) {
            throw new IllegalStateException("point cloud released");
        }
        return ids;
    }

    public void release() {
        points = null;
        ids = null;
    }
}
