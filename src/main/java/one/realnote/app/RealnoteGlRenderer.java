/*
 * Turns each ARCore frame into a FrozenArCoreScene snapshot, routes it by the current mode, and
 * paints the latest snapshot onto a Canvas. onFrame is the entry point. On its first call it sizes
 * a fixed 360x640 or 640x360 logical image to the view. On every call it records the session,
 * anchor count and camera pose, then builds and dispatches the scene. draw only renders
 * currentFrame, which onFrame replaces and setFrameReady(false) clears.
 */
package one.realnote.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class RealnoteGlRenderer {
    /**
     * Every constructor call reassigns this, so getInstance returns the most recently built
     * renderer, not necessarily this first one.
     */
    public static RealnoteGlRenderer INSTANCE = new RealnoteGlRenderer();
    private Matrix transform;
    public boolean overlaysEnabled;
    private int frameCount = 0;
    public int viewWidth = 360;
    public int viewHeight = 640;
    boolean isDisabled = false;
    public Pose cameraPose = null;
    private boolean viewportReady = false;
    private int pixelOffset = 0;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    private double pointSize = 0;
    private double depthThreshold = -1.5;
    /**
     * Latest snapshot built by onFrame. It is null before the first frame or after
     * setFrameReady(false), and then draw paints nothing.
     */
    public FrozenArCoreScene currentFrame = null;
    private Session arSession;

    public RealnoteGlRenderer() {
        INSTANCE = this;
    }

    public static RealnoteGlRenderer getInstance() {
        return RealnoteGlRenderer.INSTANCE;
    }

    /**
     * A frame counts as ready while currentFrame is set; not ready drops it, so nothing is drawn
     * until onFrame builds the next one.
     */
    public static void setFrameReady(boolean ready) {
        if (!ready) {
            INSTANCE.currentFrame = null;
        }
    }


    private boolean hasAnchor() {
        return Scenes.Companion.getSelectedScene() != null;
    }

    /**
     * Picks the portrait or landscape logical size from the surface shape and builds the matrix
     * that maps logical image pixels to surface pixels; exceptions are logged, not thrown.
     */
    private void updateViewport(int width, int height) {
        try {
            AppLogger.instance.logInfo("RealnoteGlRenderer", String.format("onSurfaceChanged  %d %d", width, height));
            this.surfaceHeight = height;
            this.surfaceWidth = width;
            if (height > width) {
                this.viewWidth = 360;
                this.viewHeight = 640;
            } else {
                this.viewWidth = 640;
                this.viewHeight = 360;
            }
            this.pixelOffset = 0;
            transform = new Matrix();
            // scale the image to the surface width and center it
            float widthratio = (float) surfaceWidth / viewWidth;
            float translate_y = (surfaceHeight - viewHeight * widthratio) / 2;
            float translate_x = (surfaceWidth - viewWidth * widthratio) / 2;

            transform.reset();

            transform.postTranslate(translate_x, translate_y);


            // preScale after postTranslate makes the scale apply first when mapping, so in the
            // example logical (x, y) becomes (3x, 3y + 210).
            transform.preScale(widthratio, widthratio);

            // pixelOffset was just zeroed, so it always ends at half the logical width, 180 or
            // 320.
            if (pixelOffset == 0) {
                pixelOffset = this.viewWidth / 2;
            }
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }


    public void draw(Canvas canvas) {
        if (isDisabled) {
            return;
        }
        Global global = Global.INSTANCE;
        // Drawing is skipped only when the Global switch is off and no scene is selected; either
        // one alone is enough to draw.
        if (!global.isEnabled() && Scenes.Companion.getSelectedScene() == null) {
            return;
        }
        if( currentFrame != null ) {
            currentFrame.drawScene(canvas);
        }
    }

    /**
     * Compass azimuth in degrees (0 = north) from the location and compass service; NaN while
     * no reading exists.
     */
    public double getAzimuth() {
        return LocationService.getInstance().getAzimuth();
    }

    public double getDepthThreshold() {
        return this.depthThreshold;
    }

    public double getZeroDepth() {
        return 0.0;
    }

    boolean initialized = false;
    public void setOverlayEnabled(boolean isOverlaysEnabled){
    }


    /**
     * Takes the AR view, its camera image and the frame's point cloud. Any exception is logged and
     * ends that frame's work early, so currentFrame may hold the new scene or still the previous
     * one.
     */
    public void onFrame(ArSceneView view, Bitmap bitmap, PointCloud sourcePointCloud) {
        try {
            if (!initialized) {
                updateViewport(view.getWidth(), view.getHeight());
                initialized = true;
            }
            this.arSession = view.getSession();
            Global global = Global.INSTANCE;
            global.setAnchorCount(this.arSession.getAllAnchors().size());
            this.cameraPose = view.getArFrame().getCamera().getDisplayOrientedPose();

            // The detector is retried each frame until its initialize call reports success.
            if (!this.viewportReady) {
                this.viewportReady = RealnoteObjectDetector.instance.initialize(this.viewWidth, this.viewHeight, this.surfaceWidth, this.surfaceHeight);
            }

            this.frameCount++;
            float scaleFactor = MainActivity.getInstance().getRotation();
            FrozenArCoreScene scene = buildFrame(scaleFactor);
            this.currentFrame = scene;
            scene.setBitmap(bitmap);

            if (Scenes.Companion.isGpsActive() && !global.isNearby()) {
                // in GPS mode, restore the selected scene, or the pending one if none is selected
                Scene selected = Scenes.Companion.getSelectedScene();
                if (selected == null) {
                    Scene pending = Scenes.Companion.getPendingScene();
                    CommandExecutor.Companion.getInstance().restorePreviewScene(pending, scene);
                    CommandExecutor.Companion.getInstance().handleCompletedAr(scene);
                } else {

                    CommandExecutor.Companion.getInstance().restorePreviewScene(selected, scene);
                    CommandExecutor.Companion.getInstance().handleFrozenScene(scene);
                }
            } else if (Scenes.Companion.isSelectedAttached()) {
                CommandExecutor.Companion.getInstance().handleFrozenScene(scene);


            } else if (Scenes.Companion.getHasMatchWork()) {

                scene.setPointSpacing(pointSize);
                // The buffer is rewound and copied into plain arrays before release, since ARCore
                // frees the point cloud's data on release; points holds four floats (x, y, z,
                // confidence) for each id.
                FloatBuffer sourcePoints = sourcePointCloud.getPoints();
                sourcePoints.rewind();
                float[] points = new float[sourcePoints.remaining()];
                sourcePoints.get(points);
                IntBuffer sourceIds = sourcePointCloud.getIds();
                int[] ids = new int[sourceIds.remaining()];
                sourceIds.get(ids);
                sourcePoints.rewind();
                sourcePointCloud.release();

                scene.setPointCloud(points, ids);

                RealnoteObjectDetector.instance.processFrame(scene, bitmap);
            }
            // Frame detection tracking is fed only when no scene is selected and neither override
            // nor nearby mode is on.
            if (!hasAnchor() && !global.isOverride() && !global.isNearby()) {
                FrameDetectionTracker.INSTANCE.updateFromScene(scene);
            }
            // Every branch is done with the point cloud; the match branch released it already.
            if (sourcePointCloud != null) {
                sourcePointCloud.release();
            }

        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Fills a new scene from the session and viewport state: surface size as view size, logical
     * size as image size, the shared transform, frameCount as orientation and the activity's
     * rotation as scale factor.
     */
    private FrozenArCoreScene buildFrame(float scaleFactor) {
        FrozenArCoreScene scene = new FrozenArCoreScene(this.arSession);
        scene.setOrientation(this.frameCount);
        scene.setImageMatrix(transform);
        scene.setViewWidth(this.surfaceWidth);
        scene.setViewHeight(this.surfaceHeight);
        scene.setImageWidth(this.viewWidth);
        scene.setImageHeight(this.viewHeight);
        scene.updateCameraPose();
        scene.setOrientation(this.frameCount);
        scene.setImageMatrix(transform);
        scene.setScaleFactor(scaleFactor);
        return scene;
    }

}
