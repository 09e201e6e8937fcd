package app.prefs;

public interface PrefsListener
{
    /**
     * Called after a key of the prefs changed, on the thread SharedPreferences notifies on.
     */
    void onStoragePrefsChanged(Prefs prefs, String key);
}
