/*
 * Once a short dynamic link is built, opens a share chooser with the invite text and link, reports
 * the invite to the server in the background, and resolves the promise with "success".
 */
package one.realnote.app.ReactNativeInterface

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import one.realnote.app.Global
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.R
import one.realnote.app.http.HttpManager

class InviteLinkSuccessListener(private val promise : Promise) : OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
        val shortLink = shortDynamicLink.shortLink
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.getInstance()
                ?.getString(R.string.invite_body, Global.username) + " "
                + shortLink)
        // The chooser opens only when an activity instance exists, yet the promise resolves either
        // way.
        if (MainActivity.getInstance() != null) MainActivity.getInstance().startActivity(
                Intent.createChooser(sharingIntent,
                        MainActivity.getInstance()?.getString(R.string.shareTitle)))
        val params = HashMap<String, Any?>()
        params["userid"] = Global.userId
        // The server call is not awaited, so the promise resolves whether or not it succeeds.
        KotlinUtils.asyncWithoutResult(1) {
            HttpManager.getInstance().fetchString("note/inviteUser", params)
        }
        promise.resolve("success")
    }
}
