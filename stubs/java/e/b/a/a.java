// Stand-in for an unnamed (obfuscated) analytics/attribution SDK singleton e.b.a.a, as
// StartupFragment calls it: a() gives the instance, b(key, value) sets an identity property,
// c(activity) starts it with the activity. It keeps what it is given.
package e.b.a;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class a {
    private static final a instance = new a();

    public final Map<String, String> properties = new ConcurrentHashMap<>();
    public Activity activity;

    private a() {
    }

    public static a a() {
        return instance;
    }

    public void b(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void c(Activity activity) {
        this.activity = activity;
    }
}
