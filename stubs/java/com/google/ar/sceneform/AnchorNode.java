// Stand-in for Sceneform's com.google.ar.sceneform.AnchorNode (not served here): a node whose world pose
// follows its ARCore Anchor while the anchor is tracking.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode() {
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
        followAnchor();
    }

    /**
     * Moves the node straight to the anchor pose, unlike Sceneform's AnchorNode, which by default
     * smooths the move over frames.
     */
    private void followAnchor() {
        if (anchor != null && anchor.getTrackingState() == TrackingState.TRACKING) {
            Pose pose = anchor.getPose();
            float[] t = pose.getTranslation();
            float[] q = pose.getRotationQuaternion();
            setWorldPosition(new Vector3(t[0], t[1], t[2]));
            setWorldRotation(new Quaternion(q[0], q[1], q[2], q[3]));
        }
    }

    @Override
    void dispatchUpdate(FrameTime frameTime) {
        followAnchor();
        super.dispatchUpdate(frameTime);
    }
}
