// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.ShortDynamicLink: the short
// and preview links that FirebaseDynamicLinks made locally.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    final class Suffix {
        /** A short path (4 characters) instead of the long unguessable one. */
        public static final int SHORT = 2;

        private Suffix() {
        }
    }
}
