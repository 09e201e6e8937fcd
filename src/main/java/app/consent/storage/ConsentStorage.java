/*
 * Persists consent state: a private profile prefs file, the shared prefs, an audit queue of at
 * most 100 entries, the parsed config and the last recorded US privacy string. Each accessor first
 * calls ensureInitialized from the base class and then reads its field under this object's
 * monitor. The setters update the in-memory copy and write it through to profile prefs under the
 * same monitor, so memory and disk change together. initialize restores the config and string
 * saved by those setters.
 */
package app.consent.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.AppConfig;
import app.consent.audit.AuditQueue;
import app.consent.audit.AuditQueueFactory;
import app.consent.config.ConsentConfig;
import app.consent.config.ConsentConfigParser;
import app.prefs.Prefs;
import app.prefs.PrefsFactory;
import app.storage.BaseStorage;
import app.storage.StorageContext;

public final class ConsentStorage extends BaseStorage implements ConsentStore
{
    @Nullable private Prefs profilePrefs = null;
    @Nullable private Prefs sharedPrefs = null;
    @Nullable private AuditQueue auditQueue = null;
    @Nullable private ConsentConfig config = null;
    @Nullable private String usPrivacyString = null;


    private ConsentStorage(
        @NonNull final Context context,
        @NonNull final AppConfig appConfig,
        @NonNull final StorageContext storageContext)
    {
        super(context, appConfig, storageContext);
    }

    @NonNull
    public static ConsentStore create(
        @NonNull final Context context,
        @NonNull final AppConfig appConfig,
        @NonNull final StorageContext storageContext)
    {
        return new ConsentStorage(context, appConfig, storageContext);
    }

    @NonNull
    @Override
    public final ConsentConfig getConfig()
    {
        // The same two steps as every getter here: initialize if needed, then read under the
        // monitor that the setters use to write.
        ensureInitialized();
        synchronized (this)
        {
            //noinspection ConstantConditions
            return config;
        }
    }

    @NonNull
    @Override
    public final AuditQueue getAuditQueue()
    {
        ensureInitialized();
        synchronized (this)
        {
            //noinspection ConstantConditions
            return auditQueue;
        }
    }

    @NonNull
    @Override
    public final String getUsPrivacyString()
    {
        ensureInitialized();
        synchronized (this)
        {
            //noinspection ConstantConditions
            return usPrivacyString;
        }
    }

    @Override
    public final void setUsPrivacyString(@NonNull final String usPrivacyString)
    {
        ensureInitialized();
        synchronized (this)
        {
            // Memory and disk are updated together; the key written here is the one initialize
            // reads back.
            this.usPrivacyString = usPrivacyString;
            profilePrefs.putString("us_privacy_string", usPrivacyString);
        }
    }

    @NonNull
    @Override
    public final Prefs getSharedPrefs()
    {
        ensureInitialized();
        synchronized (this)
        {
            //noinspection ConstantConditions
            return sharedPrefs;
        }
    }

    @Override
    public final void setConfig(@NonNull final ConsentConfig config)
    {
        ensureInitialized();
        synchronized (this)
        {
            this.config = config;
            // The config is saved as JSON under the key that initialize parses, so it survives a
            // restart.
            profilePrefs.putJson("config_response", config.toJson());
        }
    }

    @Override
    protected final void initialize()
    {
        // Profile prefs hold this module's own data, while the shared prefs are where
        // UsPrivacyManager reads the privacy key.
        profilePrefs = PrefsFactory.createPrefs(context, appConfig, "com.kochava.consent.consent.profile");
        sharedPrefs = PrefsFactory.createSharedPrefs(context, appConfig);
        // The audit queue's capacity is 100, the limit that UsPrivacyManager checks with isFull.
        auditQueue = AuditQueueFactory.create(context, appConfig, "com.kochava.consent.consent.profile.auditqueue", 100);

        profilePrefs.getLong("version", 1L).longValue();
        profilePrefs.putLong("version", 1L);

        config = ConsentConfigParser.parse(profilePrefs.getJson("config_response", true));
        // The default "" means that, on first run, any non-empty prefs value counts as a change
        // and is audited.
        usPrivacyString = profilePrefs.getString("us_privacy_string", "");
    }
}
