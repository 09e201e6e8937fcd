/*
 * Once a short dynamic link is built, shares the file at uri together with the link text through a
 * chooser and resolves the promise with true.
 */
package one.realnote.app.ReactNativeInterface

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import one.realnote.app.MainActivity
import one.realnote.app.R

class ShareFileLinkListener(private val uri: Uri, private val promise: Promise) : OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
        val shortLink = shortDynamicLink.shortLink
        val flowchartLink = shortDynamicLink.previewLink
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.getInstance()
                .getString(R.string.shareLinkBody) + " " + shortLink)
        // The MIME type comes from the content resolver, so it matches the attached stream rather
        // than plain text.
        sharingIntent.type = MainActivity.getInstance().contentResolver.getType(uri)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the app chosen in the chooser read the content uri.
        sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        if (MainActivity.getInstance() != null) MainActivity.getInstance().startActivity(
                Intent.createChooser(sharingIntent,
                        MainActivity.getInstance()?.getString(R.string.shareTitle)))
        promise.resolve(true)
    }
}
