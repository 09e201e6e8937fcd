// Stand-in for Sceneform's com.google.ar.sceneform.utilities.AndroidPreconditions (not served here).
package com.google.ar.sceneform.utilities;

import android.os.Looper;

public final class AndroidPreconditions {
    private AndroidPreconditions() {
    }

    /** Throws IllegalStateException unless called on the main (UI) thread. */
    public static void checkUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Must be called from the UI thread.");
        }
    }
}
