/*
 * Reports the window frame as a React Native map with left, top, right and bottom entries.
 */
package one.realnote.app.ReactNativeInterface

import android.graphics.Rect
import com.facebook.react.bridge.WritableNativeMap
import one.realnote.app.MainActivity

fun currentWindowSizeCoroutine(): WritableNativeMap {
    val instance = MainActivity.getInstance()
    // Fallback 720 by 1280 frame when no MainActivity instance exists.
    var frame = Rect(0, 0, 720, 1280)
    if (instance != null) {
        frame = instance.windowFrame
    }
    val map = WritableNativeMap()
    map.putInt("left", frame.left)
    map.putInt("top", frame.top)
    map.putInt("right", frame.right)
    map.putInt("bottom", frame.bottom)
    return map
}
