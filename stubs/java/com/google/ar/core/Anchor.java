// Stand-in for ARCore's com.google.ar.core.Anchor (not served here): a fixed world pose kept by the session.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = new Pose(pose.getTranslation(), pose.getRotationQuaternion());
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        if (detached) {
            return TrackingState.STOPPED;
        }
        return session.getTrackingState();
    }

    public void detach() {
        if (!detached) {
            detached = true;
            session.removeAnchor(this);
        }
    }
}
