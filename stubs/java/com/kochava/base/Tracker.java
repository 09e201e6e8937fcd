// Stand-in for the Kochava attribution SDK (com.kochava.base.Tracker), an ad/attribution service:
// it keeps the configuration and consent it is given, and a device id made once and kept in the
// app's preferences.
package com.kochava.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Tracker {
    private static Configuration configuration;
    private static String deviceId = "";
    private static boolean consentGranted;

    private Tracker() {
    }

    public static final class Configuration {
        public final Context context;
        public String appGuid;
        public boolean intelligentConsentManagement;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setIntelligentConsentManagement(boolean enabled) {
            this.intelligentConsentManagement = enabled;
            return this;
        }
    }

    public static synchronized void configure(Configuration config) {
        configuration = config;
        if (config.context != null) {
            SharedPreferences prefs = config.context.getSharedPreferences("kochava_tracker", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = "KA" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            deviceId = id;
        }
    }

    /** Empty until configure has run. */
    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized void setConsentGranted(boolean granted) {
        consentGranted = granted;
    }
}
