// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.PendingDynamicLinkData: the
// deep link (and campaign extensions) that FirebaseDynamicLinks read from an opening intent.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {
    private final Uri link;
    private final Bundle extensions;

    PendingDynamicLinkData(Uri link, Bundle extensions) {
        this.link = link;
        this.extensions = extensions;
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        return "PendingDynamicLinkData{link=" + link + ", extensions=" + extensions + "}";
    }
}
