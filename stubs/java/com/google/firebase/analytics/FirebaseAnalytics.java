// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): a cloud service,
// so events are recorded in order (name and a copy of the parameters) instead of being uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Every logged event, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }
}
