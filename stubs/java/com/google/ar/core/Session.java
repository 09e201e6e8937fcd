// Stand-in for ARCore's com.google.ar.core.Session (not served here): a simulated AR device.
// update() yields a Frame with the current camera pose, camera image and planes. A driver (test or host)
// moves the device with the public non-ARCore members setCameraPose, setCameraImage, setTrackingState
// and addPlane. A floor plane lies 1.4 m below the starting camera position, and a red rug lies on it ahead of
// the starting camera; until a driver sets a camera image, the camera sees that floor and rug from its pose.
package com.google.ar.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    /** Default height of the floor plane relative to the starting camera position. */
    public static final float DEFAULT_FLOOR_Y = -1.4f;
    /** Centre (x, z) and half side in metres of the rug on the floor that the camera sees by default. */
    private static final float[] RUG = {0f, -6f, 1f};
    private static final int FLOOR_COLOR = 0xFF808080;
    private static final int RUG_COLOR = 0xFFFF0000;

    private Config config;
    private boolean paused = true;
    private int displayRotation;
    private int displayWidth = 480;
    private int displayHeight = 640;
    private Pose cameraPose = Pose.IDENTITY;
    private Bitmap cameraImage;
    private Pose viewPose;
    private int viewRotation;
    private Bitmap view;
    private TrackingState trackingState = TrackingState.TRACKING;
    private TrackingFailureReason trackingFailureReason = TrackingFailureReason.NONE;
    private final List<Anchor> anchors = new ArrayList<>();
    private final List<Plane> planes = new ArrayList<>();
    private long frameCount;

    public Session(Context context) {
        planes.add(new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING,
                Pose.makeTranslation(new float[] {0f, DEFAULT_FLOOR_Y, 0f}), 20f, 20f));
    }

    public synchronized void configure(Config config) {
        this.config = config;
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized void pause() {
        paused = true;
    }

    /** Display rotation (Surface.ROTATION_*) and the size in pixels of the view that shows the camera. */
    public synchronized void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        if (widthPx > 0 && heightPx > 0) {
            displayRotation = rotation;
            displayWidth = widthPx;
            displayHeight = heightPx;
        }
    }

    /** The next frame of the device: what the camera sees now. */
    public synchronized Frame update() {
        if (paused) {
            throw new SessionPausedException();
        }
        frameCount++;
        int imageWidth = cameraImage != null ? cameraImage.getWidth() : 640;
        int imageHeight = cameraImage != null ? cameraImage.getHeight() : 480;
        Camera camera = new Camera(cameraPose, trackingState, trackingFailureReason, displayRotation,
                displayWidth, displayHeight, imageWidth, imageHeight);
        return new Frame(camera, cameraImage != null ? cameraImage : view(camera, imageWidth, imageHeight),
                new ArrayList<>(planes), frameCount);
    }

    /** What the camera sees of the floor and the rug (sensor orientation); drawn again when the pose or rotation changes. */
    private Bitmap view(Camera camera, int width, int height) {
        if (view != null && viewPose == cameraPose && viewRotation == displayRotation) {
            return view;
        }
        Pose pose = camera.getPose();
        float[] o = pose.getTranslation();
        float[] x = pose.getXAxis();
        float[] y = pose.getYAxis();
        float[] z = pose.getZAxis();
        float focal = camera.imageFocal;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                float a = (col + 0.5f - width / 2f) / focal;
                float b = -(row + 0.5f - height / 2f) / focal;
                float dy = a * x[1] + b * y[1] - z[1];
                float t = (DEFAULT_FLOOR_Y - o[1]) / dy;
                boolean rug = dy < 0f
                        && Math.abs(o[0] + t * (a * x[0] + b * y[0] - z[0]) - RUG[0]) <= RUG[2]
                        && Math.abs(o[2] + t * (a * x[2] + b * y[2] - z[2]) - RUG[1]) <= RUG[2];
                pixels[row * width + col] = rug ? RUG_COLOR : FLOOR_COLOR;
            }
        }
        viewPose = cameraPose;
        viewRotation = displayRotation;
        view = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return view;
    }

    public synchronized Anchor createAnchor(Pose pose) {
        if (paused) {
            throw new SessionPausedException();
        }
        if (trackingState != TrackingState.TRACKING) {
            throw new NotTrackingException();
        }
        Anchor anchor = new Anchor(this, pose);
        anchors.add(anchor);
        return anchor;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Plane plane : planes) {
            if (filterType.isInstance(plane)) {
                result.add((T) plane);
            }
        }
        return result;
    }

    public synchronized Collection<Anchor> getAllAnchors() {
        return new ArrayList<>(anchors);
    }

    // ---- driver members (not ARCore API): move the simulated device ----

    /** Sets the display-oriented camera pose (+Y up on screen, looking along -Z) for the next frames. */
    public synchronized void setCameraPose(Pose displayOrientedPose) {
        this.cameraPose = displayOrientedPose;
    }

    /** Sets the camera image (sensor orientation, landscape as on a phone) for the next frames. */
    public synchronized void setCameraImage(Bitmap image) {
        this.cameraImage = image;
    }

    public synchronized void setTrackingState(TrackingState state, TrackingFailureReason reason) {
        this.trackingState = state;
        this.trackingFailureReason = reason;
    }

    public synchronized void addPlane(Plane plane) {
        planes.add(plane);
    }

    synchronized TrackingState getTrackingState() {
        return paused && trackingState == TrackingState.TRACKING ? TrackingState.PAUSED : trackingState;
    }

    synchronized void removeAnchor(Anchor anchor) {
        anchors.remove(anchor);
    }
}
