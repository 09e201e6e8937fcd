// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks.FirebaseDynamicLinks), a cloud
// service: short links are made locally from a hash of the long link and remembered, so an intent
// opened with such a short link (or with a long link carrying "link=") yields its deep link again.
// Results come as real play-services Tasks.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    static final int SUFFIX_UNGUESSABLE = 1;
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    /** Short link -> the long link it was made from. */
    public final Map<String, Uri> shortLinks = new ConcurrentHashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !data.isHierarchical()) {
            return Tasks.forResult(null);
        }
        // Only short links made by shorten in this process are found, held in memory alone; any
        // other short link is read as a long link and, lacking link=, gives null, whereas Firebase
        // resolves short links through its server.
        Uri longLink = shortLinks.get(data.toString());
        if (longLink == null) {
            longLink = data;
        }
        String link = longLink.getQueryParameter("link");
        if (link == null) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link), campaignExtensions(longLink)));
    }

    synchronized Task<ShortDynamicLink> shorten(Uri longLink, String domainUriPrefix, int suffix) {
        String prefix = trimSlashes(domainUriPrefix);
        int length = suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17;
        Uri shortLink = null;
        for (int attempt = 0; shortLink == null; attempt++) {
            Uri candidate = Uri.parse(prefix + "/" + hashCode(longLink + "#" + attempt, length));
            Uri known = shortLinks.get(candidate.toString());
            if (known == null || known.equals(longLink)) {
                shortLink = candidate;
            }
        }
        shortLinks.put(shortLink.toString(), longLink);
        final Uri shortUri = shortLink;
        final Uri previewUri = shortLink.buildUpon().appendQueryParameter("d", "1").build();
        return Tasks.forResult(new ShortDynamicLink() {
            public Uri getShortLink() {
                return shortUri;
            }

            public Uri getPreviewLink() {
                return previewUri;
            }
        });
    }

    static String trimSlashes(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/') {
            end--;
        }
        return s.substring(0, end);
    }

    private static String hashCode(String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(ALPHABET.charAt((digest[i] & 0xFF) % ALPHABET.length()));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** utm_* parameters of the long link, nested as scionData / scionData / _cmp; null if none. */
    private static Bundle campaignExtensions(Uri longLink) {
        Bundle cmp = new Bundle();
        for (String key : new String[]{"source", "medium", "campaign"}) {
            String value = longLink.getQueryParameter("utm_" + key);
            if (value != null) {
                cmp.putString(key, value);
            }
        }
        if (cmp.isEmpty()) {
            return null;
        }
        Bundle inner = new Bundle();
        inner.putBundle("_cmp", cmp);
        Bundle scionData = new Bundle();
        scionData.putBundle("scionData", inner);
        Bundle extensions = new Bundle();
        extensions.putBundle("scionData", scionData);
        return extensions;
    }
}
