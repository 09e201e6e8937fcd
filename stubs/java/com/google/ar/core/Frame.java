// Stand-in for ARCore's com.google.ar.core.Frame (not served here): one snapshot of the simulated device.
// Hit tests and the point cloud come from intersecting camera rays with the session's planes.
package com.google.ar.core;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Frame {
    private static final int CLOUD_COLUMNS = 12;
    private static final int CLOUD_ROWS = 16;

    private final Camera camera;
    private final Bitmap image;
    private final List<Plane> planes;
    private final long timestampNs;

    Frame(Camera camera, Bitmap image, List<Plane> planes, long frameIndex) {
        this.camera = camera;
        this.image = image;
        this.planes = planes;
        this.timestampNs = frameIndex * 33_333_333L;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Hits of the ray through view pixel (x, y) with the planes, nearest first; empty unless tracking. */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return hits;
        }
        float[] origin = camera.getDisplayOrientedPose().getTranslation();
        float[] dir = camera.rayDirection(x, y);
        for (Plane plane : planes) {
            float t = plane.intersect(origin, dir);
            if (t > 0f) {
                float[] p = {origin[0] + t * dir[0], origin[1] + t * dir[1], origin[2] + t * dir[2]};
                hits.add(new HitResult(plane, new Pose(p, plane.getCenterPose().getRotationQuaternion()), t));
            }
        }
        Collections.sort(hits, (a, b) -> Float.compare(a.distance(), b.distance()));
        return hits;
    }

    /** Feature points where a grid of camera rays meets the planes; ids follow the point's place in the world. */
    public PointCloud acquirePointCloud() {
        List<float[]> found = new ArrayList<>();
        if (camera.getTrackingState() == TrackingState.TRACKING) {
            int w = camera.getViewWidth();
            int h = camera.getViewHeight();
            for (int r = 0; r < CLOUD_ROWS; r++) {
                for (int c = 0; c < CLOUD_COLUMNS; c++) {
                    List<HitResult> hits = hitTest((c + 0.5f) * w / CLOUD_COLUMNS, (r + 0.5f) * h / CLOUD_ROWS);
                    if (!hits.isEmpty()) {
                        found.add(hits.get(0).getHitPose().getTranslation());
                    }
                }
            }
        }
        float[] points = new float[found.size() * 4];
        int[] ids = new int[found.size()];
        for (int i = 0; i < found.size(); i++) {
            float[] p = found.get(i);
            points[i * 4] = p[0];
            points[i * 4 + 1] = p[1];
            points[i * 4 + 2] = p[2];
            points[i * 4 + 3] = 1f;
            ids[i] = java.util.Arrays.hashCode(new int[] {
                    Math.round(p[0] * 20f), Math.round(p[1] * 20f), Math.round(p[2] * 20f)}) & 0x7fffffff;
        }
        return new PointCloud(points, ids);
    }

    /** The camera image as YUV_420_888, in sensor orientation. */
    public Image acquireCameraImage() throws NotYetAvailableException {
        if (image == null) {
            throw new NotYetAvailableException();
        }
        return new CameraImage(image, timestampNs);
    }
}
