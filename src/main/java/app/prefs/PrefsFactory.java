package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import app.config.AppConfig;

public final class PrefsFactory
{
    private PrefsFactory()
    {
    }

    /**
     * The library's own prefs file of the given name.
     */
    @NonNull
    public static Prefs createPrefs(@NonNull final Context context, @NonNull final AppConfig appConfig, @NonNull final String name)
    {
        return new Prefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * The app's default shared prefs, where consent platforms write keys such as
     * IABUSPrivacy_String.
     */
    @NonNull
    public static Prefs createSharedPrefs(@NonNull final Context context, @NonNull final AppConfig appConfig)
    {
        return new Prefs(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
