// Stand-in for React Native's DoubleTapReloadRecognizer: tells when R was pressed twice in quick succession
// outside a text field (the developer's reload gesture).
package com.facebook.react.devsupport;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class DoubleTapReloadRecognizer {
    private static final long DOUBLE_TAP_DELAY_MS = 200;
    private long mLastRPress = -DOUBLE_TAP_DELAY_MS;

    public boolean didDoubleTapR(int keyCode, View view) {
        if (keyCode != KeyEvent.KEYCODE_R || view instanceof EditText) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        boolean doubleTap = now - mLastRPress < DOUBLE_TAP_DELAY_MS;
        mLastRPress = doubleTap ? -DOUBLE_TAP_DELAY_MS : now;
        return doubleTap;
    }
}
