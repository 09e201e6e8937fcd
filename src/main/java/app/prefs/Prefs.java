/*
 * Wraps one SharedPreferences file and passes its change notices on to PrefsListeners. Reads go
 * straight to the file, and each write uses its own edit and apply. The constructor registers the
 * single held change listener, which loops over the listener list, so listeners added at any later
 * time are told of changes too. JSON values are stored as strings through getString and putString.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed access to one SharedPreferences file; JSON values are kept as strings.
 */
public final class Prefs
{
    @NonNull private final SharedPreferences preferences;
    /**
     * Copy-on-write, so the notify loop can iterate while addListener adds from another thread
     * without a ConcurrentModificationException.
     */
    private final List<PrefsListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held here because SharedPreferences keeps its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
            for (final PrefsListener listener : listeners)
                listener.onStoragePrefsChanged(Prefs.this, key);
        }
    };

    Prefs(@NonNull final SharedPreferences preferences)
    {
        this.preferences = preferences;
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public final void addListener(@NonNull final PrefsListener listener)
    {
        listeners.add(listener);
    }

    public final String getString(@NonNull final String key, final String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public final void putString(@NonNull final String key, final String value)
    {
        // apply writes to disk in the background, but getString sees the new value as soon as
        // apply returns.
        preferences.edit().putString(key, value).apply();
    }

    public final Long getLong(@NonNull final String key, final Long defaultValue)
    {
        // Checked first so that a missing key gives defaultValue, which may be null, instead of
        // the 0L fallback; for example, a missing key with default null returns null.
        if (!preferences.contains(key))
            return defaultValue;
        return preferences.getLong(key, 0L);
    }

    public final void putLong(@NonNull final String key, final long value)
    {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A missing or unreadable value gives an empty object when emptyIfMissing is set, else null.
     */
    @Nullable
    public final JSONObject getJson(@NonNull final String key, final boolean emptyIfMissing)
    {
        final String text = preferences.getString(key, null);
        if (text != null)
        {
            try
            {
                return new JSONObject(text);
            }
            catch (final JSONException ignore)
            {
            }
        }
        // Reached both for a missing key and for stored text that is not a JSON object.
        return emptyIfMissing ? new JSONObject() : null;
    }

    public final void putJson(@NonNull final String key, @NonNull final JSONObject value)
    {
        putString(key, value.toString());
    }
}
