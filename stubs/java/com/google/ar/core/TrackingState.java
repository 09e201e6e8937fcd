// Stand-in for ARCore's com.google.ar.core.TrackingState (not served here).
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
