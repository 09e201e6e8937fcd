// Stand-in for ARCore's com.google.ar.core.TrackingFailureReason (not served here).
package com.google.ar.core;

public enum TrackingFailureReason {
    NONE,
    INSUFFICIENT_LIGHT,
    EXCESSIVE_MOTION,
    INSUFFICIENT_FEATURES
}
