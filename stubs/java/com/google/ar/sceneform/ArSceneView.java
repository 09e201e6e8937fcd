// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView (not served here): a SceneView driven by an
// ARCore Session. Each frame it calls session.update(), keeps the Frame (getArFrame) and moves the scene
// camera to the ARCore camera's display-oriented pose and projection.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SceneView {
    private static final float NEAR = 0.01f;
    private static final float FAR = 30f;

    private Session session;
    private Frame arFrame;
    private final PlaneRenderer planeRenderer = new PlaneRenderer();

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** The frame of the last update, or null before the first. */
    public Frame getArFrame() {
        return arFrame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    @Override
    public void resume() {
        if (session != null) {
            session.resume();
        }
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
        if (session != null) {
            session.pause();
        }
    }

    @Override
    boolean onBeginFrame(long frameTimeNanos) {
        Session s = session;
        if (s == null) {
            return false;
        }
        Display display = getDisplay();
        s.setDisplayGeometry(display != null ? display.getRotation() : 0,
                getScene().getCamera().viewWidth(), getScene().getCamera().viewHeight());
        Frame frame;
        try {
            frame = s.update();
        } catch (SessionPausedException e) {
            return false;
        }
        // Unlike Sceneform's ArSceneView, this stub does not pass the frame's planes to the plane
        // renderer or draw the camera image; it only keeps the frame and moves the scene camera.
        arFrame = frame;
        Pose pose = frame.getCamera().getDisplayOrientedPose();
        float[] t = pose.getTranslation();
        float[] q = pose.getRotationQuaternion();
        Camera camera = getScene().getCamera();
        camera.setWorldPosition(new Vector3(t[0], t[1], t[2]));
        camera.setWorldRotation(new Quaternion(q[0], q[1], q[2], q[3]));
        float[] projection = new float[16];
        frame.getCamera().getProjectionMatrix(projection, 0, NEAR, FAR);
        camera.setProjectionMatrix(projection);
        return true;
    }
}
