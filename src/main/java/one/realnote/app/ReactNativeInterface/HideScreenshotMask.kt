/*
 * Hides the screenshot mask; INVISIBLE, unlike GONE, keeps its layout space.
 */
package one.realnote.app.ReactNativeInterface

import android.view.View
import one.realnote.app.MainActivity

fun hideScreenshotMask() {
    MainActivity.getInstance().screenshotMask.visibility = View.INVISIBLE
}
