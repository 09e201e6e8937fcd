// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.DynamicLink and its builders:
// the builder collects the parameters the code sets and builds the long link locally
// (domain prefix + "/?link=..." + the Android and social parameters); shortening is done by
// FirebaseDynamicLinks without any server.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Has no getUri and the builder no public buildDynamicLink; the long link is reachable only
 * through buildLongLink within this package, while Firebase exposes it through those two methods.
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return buildShortDynamicLink(FirebaseDynamicLinks.SUFFIX_UNGUESSABLE);
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            try {
                // Returns a Task already completed by local shortening; Firebase's builder calls
                // the Dynamic Links server, so its Task completes later and can fail without
                // network.
                return links.shorten(buildLongLink(), domainUriPrefix, suffix);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        /** The long link: the domain prefix with the deep link and the set parameters as query. */
        Uri buildLongLink() {
            if (domainUriPrefix == null || domainUriPrefix.isEmpty()) {
                throw new IllegalArgumentException("No domain URI prefix set");
            }
            if (link == null) {
                throw new IllegalArgumentException("No link set");
            }
            Uri.Builder b = Uri.parse(FirebaseDynamicLinks.trimSlashes(domainUriPrefix) + "/").buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion != null) {
                    b.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            if (socialMetaTagParameters != null) {
                if (socialMetaTagParameters.title != null) {
                    b.appendQueryParameter("st", socialMetaTagParameters.title);
                }
                if (socialMetaTagParameters.description != null) {
                    b.appendQueryParameter("sd", socialMetaTagParameters.description);
                }
            }
            return b.build();
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final Integer minimumVersion;

        AndroidParameters(String packageName, Integer minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private Integer minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;

        SocialMetaTagParameters(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public static final class Builder {
            private String title;
            private String description;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description);
            }
        }
    }
}
