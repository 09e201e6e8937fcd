// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult (not served here): a ray hit and the node it hit.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.RayHit;

public class HitTestResult extends RayHit {
    private Node node;

    public HitTestResult() {
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
