// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): a cloud
// service, so recorded exceptions and custom keys are kept here instead of being reported.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        if (throwable != null) {
            recordedExceptions.add(throwable);
        }
    }

    public void setCustomKey(String key, String value) {
        if (value == null) {
            customKeys.remove(key);
        } else {
            customKeys.put(key, value);
        }
    }
}
