// Stand-in for ML Kit's com.google.mlkit.vision.objects.DetectedObject: a found object's bounding box
// and, in stream mode, its tracking id.
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

public class DetectedObject {
    private final Rect boundingBox;
    private final Integer trackingId;

    DetectedObject(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }
}
