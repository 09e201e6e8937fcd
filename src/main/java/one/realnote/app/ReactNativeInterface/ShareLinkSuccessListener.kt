/*
 * On a created short link, opens a share chooser with invite text and the link, optionally a file,
 * then reports the invite and resolves.
 */
package one.realnote.app.ReactNativeInterface

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlin.jvm.internal.Ref
import one.realnote.app.Global
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.R
import one.realnote.app.http.HttpManager

/**
 * uriRef is read at success time, not construction.
 */
class ShareLinkSuccessListener(
    private val uriRef: Ref.ObjectRef<Uri?>,
    private val promise: Promise
) : OnSuccessListener<ShortDynamicLink> {

    override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
        val shortLink = shortDynamicLink.shortLink
        val sendIntent = Intent(Intent.ACTION_SEND)
        // The text is the localized invite body with the username, a space, then the short link.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            StringBuilder().append(MainActivity.getInstance()?.getString(R.string.invite_body, Global.username))
                .append(" ")
                .append(shortLink)
                .toString()
        )

        val uri = uriRef.element
        // With a URI, the MIME type comes from the content resolver and the file is attached;
        // otherwise the type is plain text.
        if (uri != null) {
            sendIntent.setType(MainActivity.getInstance()!!.contentResolver.getType(uri))
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            sendIntent.setType("text/plain")
        }
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        MainActivity.getInstance()?.startActivity(
            Intent.createChooser(
                sendIntent,
                MainActivity.getInstance()?.getString(R.string.shareTitle)
            )
        )

        val params = hashMapOf<String, Any?>()
        params["userid"] = Global.userId
        // The invite report runs in the background, and the promise resolves "success" without
        // waiting for it.
        KotlinUtils.asyncWithoutResult(1) {
            HttpManager.getInstance().fetchString("note/inviteUser", params)
        }
        promise.resolve("success")
    }
}
