// Stand-in for Sceneform's com.google.ar.sceneform.Camera (not served here): the scene's camera node. An
// ArSceneView moves it to the ARCore camera pose each frame and gives it the ARCore projection.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class Camera extends Node {
    static final int DEFAULT_VIEW_WIDTH = 480;
    static final int DEFAULT_VIEW_HEIGHT = 640;

    private final SceneView view;
    private final float[] projection = new float[16];

    Camera(SceneView view) {
        this.view = view;
        setName("Camera");
        // 60 degree vertical field of view until a projection is set
        float f = (float) (1.0 / Math.tan(Math.toRadians(30.0)));
        projection[0] = f * DEFAULT_VIEW_HEIGHT / DEFAULT_VIEW_WIDTH;
        projection[5] = f;
        projection[10] = -1f;
        projection[11] = -1f;
    }

    void setProjectionMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, projection, 0, 16);
    }

    int viewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : DEFAULT_VIEW_WIDTH;
    }

    int viewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : DEFAULT_VIEW_HEIGHT;
    }

    /** The world ray from the camera through the view pixel (x, y). */
    public Ray screenPointToRay(float x, float y) {
        float ndcX = 2f * x / viewWidth() - 1f;
        float ndcY = 1f - 2f * y / viewHeight();
        Vector3 local = new Vector3((ndcX + projection[8]) / projection[0], (ndcY + projection[9]) / projection[5], -1f);
        return new Ray(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), local));
    }

    /** Column-major world matrix of the camera (its pose; scale is not used). */
    float[] worldMatrix() {
        Vector3 x = localToWorldDirection(Vector3.right());
        Vector3 y = localToWorldDirection(Vector3.up());
        Vector3 z = localToWorldDirection(Vector3.back());
        Vector3 t = getWorldPosition();
        return new float[] {x.x, x.y, x.z, 0f, y.x, y.y, y.z, 0f, z.x, z.y, z.z, 0f, t.x, t.y, t.z, 1f};
    }
}
