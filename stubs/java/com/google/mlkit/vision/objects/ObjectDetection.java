// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetection: makes a detector client.
package com.google.mlkit.vision.objects;

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

public final class ObjectDetection {
    private ObjectDetection() {
    }

    public static ObjectDetector getClient(ObjectDetectorOptions options) {
        return new ObjectDetector(options);
    }
}
