// Stand-in for ARCore's com.google.ar.core.Camera (not served here): the camera of one frame, a pinhole
// camera whose image (long side 65 degrees wide) fills the view.
package com.google.ar.core;

public class Camera {
    static final double IMAGE_FOV_DEGREES = 65.0;

    private final Pose displayOrientedPose;
    private final Pose pose;
    private final TrackingState trackingState;
    private final TrackingFailureReason trackingFailureReason;
    private final int viewWidth;
    private final int viewHeight;
    private final float focalPx;
    /** Focal length in pixels of the camera image. */
    final float imageFocal;

    Camera(Pose displayOrientedPose, TrackingState trackingState, TrackingFailureReason reason, int displayRotation,
           int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        this.displayOrientedPose = displayOrientedPose;
        this.trackingState = trackingState;
        this.trackingFailureReason = trackingState == TrackingState.TRACKING ? TrackingFailureReason.NONE : reason;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The sensor image is landscape; in portrait (rotation 0) it is turned by 90 degrees onto the display,
        // so the physical camera's X axis points down the screen.
        double angle = Math.toRadians(-90.0 + 90.0 * displayRotation);
        this.pose = displayOrientedPose.compose(Pose.makeRotation(
                new float[] {0f, 0f, (float) Math.sin(angle / 2), (float) Math.cos(angle / 2)}));
        this.imageFocal = (float) (Math.max(imageWidth, imageHeight) / 2.0 / Math.tan(Math.toRadians(IMAGE_FOV_DEGREES / 2)));
        boolean portrait = displayRotation % 2 == 0;
        int shownWidth = portrait ? Math.min(imageWidth, imageHeight) : Math.max(imageWidth, imageHeight);
        int shownHeight = portrait ? Math.max(imageWidth, imageHeight) : Math.min(imageWidth, imageHeight);
        float scale = Math.max(viewWidth / (float) shownWidth, viewHeight / (float) shownHeight);
        this.focalPx = imageFocal * scale;
    }

    public Pose getPose() {
        return pose;
    }

    public Pose getDisplayOrientedPose() {
        return displayOrientedPose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return trackingFailureReason;
    }

    /** Column-major OpenGL projection matrix for the view. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        for (int i = 0; i < 16; i++) {
            dest[offset + i] = 0f;
        }
        dest[offset] = 2f * focalPx / viewWidth;
        dest[offset + 5] = 2f * focalPx / viewHeight;
        dest[offset + 10] = -(far + near) / (far - near);
        dest[offset + 11] = -1f;
        dest[offset + 14] = -2f * far * near / (far - near);
    }

    /** Column-major view matrix: the inverse of the display-oriented pose. */
    public void getViewMatrix(float[] dest, int offset) {
        Pose inv = displayOrientedPose.inverse();
        float[] x = inv.getXAxis();
        float[] y = inv.getYAxis();
        float[] z = inv.getZAxis();
        float[] t = inv.getTranslation();
        float[] m = {x[0], x[1], x[2], 0f, y[0], y[1], y[2], 0f, z[0], z[1], z[2], 0f, t[0], t[1], t[2], 1f};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    /** Unit world direction of the ray through the view pixel (x, y). */
    float[] rayDirection(float x, float y) {
        float[] local = {(x - viewWidth / 2f) / focalPx, -(y - viewHeight / 2f) / focalPx, -1f};
        float len = (float) Math.sqrt(local[0] * local[0] + local[1] * local[1] + 1f);
        local[0] /= len;
        local[1] /= len;
        local[2] /= len;
        return displayOrientedPose.rotate(local);
    }

    int getViewWidth() {
        return viewWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }
}
