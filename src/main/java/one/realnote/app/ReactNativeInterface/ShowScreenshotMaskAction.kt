/*
 * When invoked, makes the main activity's screenshot mask view visible.
 */
package one.realnote.app.ReactNativeInterface

import android.view.View
import one.realnote.app.MainActivity

object ShowScreenshotMaskAction : () -> Unit {
    override fun invoke() {
        MainActivity.getInstance().screenshotMask.visibility = View.VISIBLE
    }
}
