// Stand-in for Sceneform's com.google.ar.sceneform.Node (not served here): a node of the scene graph with a
// real transform tree (local position/rotation/scale under a parent), renderable, collision shape,
// per-frame onUpdate and tap listener. Nothing is drawn.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.collision.RayHit;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.rendering.RenderableInstance;

import java.util.List;

public class Node extends NodeParent {
    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private String name = "Node";
    private NodeParent parent;
    private final Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private final Vector3 localScale = Vector3.one();
    private boolean enabled = true;
    private Renderable renderable;
    private RenderableInstance renderableInstance;
    private CollisionShape collisionShape;
    private OnTapListener onTapListener;
    private Object modelParameterConfig;

    public Node() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // ---- hierarchy ----

    /** The parent node, or null when the node is not under a node (top level in the scene, or detached). */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public void setParent(Node parent) {
        setParent((NodeParent) parent);
    }

    /** Moves this node under the given node or scene (null detaches it); the local transform is kept. */
    public void setParent(NodeParent parent) {
        if (parent == this.parent) {
            return;
        }
        for (NodeParent p = parent; p instanceof Node; p = ((Node) p).parent) {
            if (p == this) {
                throw new IllegalArgumentException("Cannot make a node a child of its own descendant");
            }
        }
        if (this.parent != null) {
            this.parent.removeChildInternal(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChildInternal(this);
        }
    }

    Scene findScene() {
        NodeParent p = parent;
        while (p instanceof Node) {
            p = ((Node) p).parent;
        }
        return p instanceof Scene ? (Scene) p : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Enabled, with every ancestor enabled, and attached to a scene. */
    boolean isActiveInScene() {
        NodeParent p = this;
        while (p instanceof Node) {
            if (!((Node) p).enabled) {
                return false;
            }
            p = ((Node) p).parent;
        }
        return p instanceof Scene;
    }

    // ---- local transform ----

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition.x = position.x;
        localPosition.y = position.y;
        localPosition.z = position.z;
    }

    public Quaternion getLocalRotation() {
        return copy(localRotation);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = copy(rotation);
        localRotation.normalize();
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale.x = scale.x;
        localScale.y = scale.y;
        localScale.z = scale.z;
    }

    // ---- world transform ----

    public Vector3 getWorldPosition() {
        Node p = getParent();
        return p != null ? p.localToWorldPoint(localPosition) : new Vector3(localPosition);
    }

    public void setWorldPosition(Vector3 position) {
        Node p = getParent();
        setLocalPosition(p != null ? p.worldToLocalPoint(position) : position);
    }

    public Quaternion getWorldRotation() {
        Node p = getParent();
        return p != null ? Quaternion.multiply(p.getWorldRotation(), localRotation) : copy(localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node p = getParent();
        setLocalRotation(p != null ? Quaternion.multiply(p.getWorldRotation().inverted(), rotation) : rotation);
    }

    /** Turns the node so its forward (-Z) points along lookDirection, with +Y towards upDirection (world space). */
    public void setLookDirection(Vector3 lookDirection, Vector3 upDirection) {
        setWorldRotation(Quaternion.lookRotation(lookDirection, upDirection));
    }

    /** A point in this node's space, in world space. */
    public Vector3 localToWorldPoint(Vector3 point) {
        Vector3 scaled = new Vector3(point.x * localScale.x, point.y * localScale.y, point.z * localScale.z);
        Vector3 inParent = Vector3.add(localPosition, Quaternion.rotateVector(localRotation, scaled));
        Node p = getParent();
        return p != null ? p.localToWorldPoint(inParent) : inParent;
    }

    /** A world point, in this node's space. */
    public Vector3 worldToLocalPoint(Vector3 point) {
        Node p = getParent();
        Vector3 inParent = p != null ? p.worldToLocalPoint(point) : point;
        Vector3 r = Quaternion.rotateVector(localRotation.inverted(), Vector3.subtract(inParent, localPosition));
        return new Vector3(div(r.x, localScale.x), div(r.y, localScale.y), div(r.z, localScale.z));
    }

    /** A direction in this node's space, in world space (rotation only). */
    public Vector3 localToWorldDirection(Vector3 direction) {
        return Quaternion.rotateVector(getWorldRotation(), direction);
    }

    // ---- content ----

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
        this.renderableInstance = renderable != null ? new RenderableInstance(renderable) : null;
    }

    public RenderableInstance getRenderableInstance() {
        return renderableInstance;
    }

    /** The collision shape set on the node, else the renderable's. */
    public CollisionShape getCollisionShape() {
        if (collisionShape != null) {
            return collisionShape;
        }
        return renderable != null ? renderable.getCollisionShape() : null;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public Object getModelParameterConfig() {
        return modelParameterConfig;
    }

    public void setModelParameterConfig(Object modelParameterConfig) {
        this.modelParameterConfig = modelParameterConfig;
    }

    // ---- events ----

    /** Called once per frame while the node is active in a scene. */
    public void onUpdate(FrameTime frameTime) {
    }

    public void setOnTapListener(OnTapListener listener) {
        this.onTapListener = listener;
    }

    void dispatchUpdate(FrameTime frameTime) {
        if (!enabled) {
            return;
        }
        onUpdate(frameTime);
        for (Node child : childrenSnapshot()) {
            child.dispatchUpdate(frameTime);
        }
    }

    /** Offers a tap to this node's listener, then to its ancestors' until one has a listener. */
    boolean dispatchTap(HitTestResult hit, MotionEvent event) {
        for (Node n = this; n != null; n = n.getParent()) {
            if (n.onTapListener != null) {
                n.onTapListener.onTap(hit, event);
                return true;
            }
        }
        return false;
    }

    /** Hit tests this subtree (enabled nodes with a collision shape) and adds the hits to results. */
    void collectHits(Ray worldRay, List<HitTestResult> results) {
        if (!enabled) {
            return;
        }
        CollisionShape shape = getCollisionShape();
        if (shape != null) {
            Vector3 origin = worldRay.getOrigin();
            Vector3 localOrigin = worldToLocalPoint(origin);
            Vector3 localDir = Vector3.subtract(worldToLocalPoint(Vector3.add(origin, worldRay.getDirection())), localOrigin);
            RayHit localHit = new RayHit();
            if (localDir.length() > 0f && shape.rayIntersection(new Ray(localOrigin, localDir), localHit)) {
                Vector3 worldPoint = localToWorldPoint(localHit.getPoint());
                HitTestResult hit = new HitTestResult();
                hit.setNode(this);
                hit.setPoint(worldPoint);
                hit.setDistance(Vector3.subtract(worldPoint, origin).length());
                results.add(hit);
            }
        }
        for (Node child : childrenSnapshot()) {
            child.collectHits(worldRay, results);
        }
    }

    private static float div(float a, float b) {
        return b == 0f ? 0f : a / b;
    }

    private static Quaternion copy(Quaternion q) {
        Quaternion c = new Quaternion();
        c.x = q.x;
        c.y = q.y;
        c.z = q.z;
        c.w = q.w;
        return c;
    }

    @Override
    public String toString() {
        return name + "(" + super.toString() + ")";
    }
}
