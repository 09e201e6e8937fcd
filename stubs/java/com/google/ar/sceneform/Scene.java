// Stand-in for Sceneform's com.google.ar.sceneform.Scene (not served here): the root of the node tree, with
// its camera, per-frame update listeners, ray hit tests against the nodes' collision shapes and touch dispatch.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.collision.Ray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final Camera camera;
    private final List<OnUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final List<OnPeekTouchListener> peekTouchListeners = new CopyOnWriteArrayList<>();
    private Node touchDownNode;

    Scene(SceneView view) {
        camera = new Camera(view);
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        peekTouchListeners.add(listener);
    }

    /** All hits of the ray with the enabled nodes' collision shapes, nearest first. */
    public ArrayList<HitTestResult> hitTestAll(Ray ray) {
        ArrayList<HitTestResult> results = new ArrayList<>();
        for (Node child : childrenSnapshot()) {
            child.collectHits(ray, results);
        }
        Collections.sort(results, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return results;
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : updateListeners) {
            listener.onUpdate(frameTime);
        }
        camera.dispatchUpdate(frameTime);
        for (Node child : childrenSnapshot()) {
            child.dispatchUpdate(frameTime);
        }
    }

    /** Peek listeners see every touch with its nearest hit; a down and up on the same node is a tap. */
    boolean onTouchEvent(MotionEvent event) {
        List<HitTestResult> hits = hitTestAll(camera.screenPointToRay(event.getX(), event.getY()));
        HitTestResult hit = hits.isEmpty() ? new HitTestResult() : hits.get(0);
        for (OnPeekTouchListener listener : peekTouchListeners) {
            listener.onPeekTouch(hit, event);
        }
        Node node = hit.getNode();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownNode = node;
                break;
            case MotionEvent.ACTION_UP:
                Node down = touchDownNode;
                touchDownNode = null;
                if (node != null && node == down) {
                    return node.dispatchTap(hit, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDownNode = null;
                break;
            default:
                break;
        }
        return false;
    }
}
