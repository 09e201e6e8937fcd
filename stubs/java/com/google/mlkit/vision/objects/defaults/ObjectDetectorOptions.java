// Stand-in for ML Kit's com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions: the detector
// mode (stream mode gives tracking ids) and whether more than one object is reported.
package com.google.mlkit.vision.objects.defaults;

public class ObjectDetectorOptions {
    public static final int STREAM_MODE = 1;

    private final int detectorMode;
    private final boolean multipleObjects;

    private ObjectDetectorOptions(int detectorMode, boolean multipleObjects) {
        this.detectorMode = detectorMode;
        this.multipleObjects = multipleObjects;
    }

    public int getDetectorMode() {
        return detectorMode;
    }

    public boolean isMultipleObjectsEnabled() {
        return multipleObjects;
    }

    public static class Builder {
        /**
         * The mode defaults to 0 here, not ML Kit's single-image constant; ObjectDetector treats
         * every value other than STREAM_MODE alike and gives null tracking ids.
         */
        private int detectorMode;
        private boolean multipleObjects;

        public Builder() {
        }

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public Builder enableMultipleObjects() {
            this.multipleObjects = true;
            return this;
        }

        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(detectorMode, multipleObjects);
        }
    }
}
