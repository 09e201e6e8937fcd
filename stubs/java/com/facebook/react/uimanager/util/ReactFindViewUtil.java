// Stand-in for React Native's ReactFindViewUtil: finds the nativeID JavaScript gave a view. JavaScript views carry
// it as their String tag; this host draws none, so other views answer null.
package com.facebook.react.uimanager.util;

import android.view.View;

public class ReactFindViewUtil {
    public static String getNativeId(View view) {
        Object tag = view.getTag();
        return tag instanceof String ? (String) tag : null;
    }
}
