// Stand-in for Sceneform's com.google.ar.sceneform.rendering.PlaneRenderer (not served here): keeps the plane
// display settings; draws nothing. setShowHorizontallPlanes/setShowVerticalPlanes are spelled as the app calls them.
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean shadowReceiver = true;
    private boolean showHorizontalPlanes = true;
    private boolean showVerticalPlanes = true;

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public void setShowHorizontallPlanes(boolean show) {
        this.showHorizontalPlanes = show;
    }

    public void setShowVerticalPlanes(boolean show) {
        this.showVerticalPlanes = show;
    }
}
