package app.consent.audit;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.AppConfig;
import app.prefs.PrefsFactory;

public final class AuditQueueFactory
{
    private AuditQueueFactory()
    {
    }

    /**
     * A queue stored in the prefs file of the given name, holding at most capacity entries.
     */
    @NonNull
    public static AuditQueue create(@NonNull final Context context, @NonNull final AppConfig appConfig, @NonNull final String name, final int capacity)
    {
        return new AuditQueue(PrefsFactory.createPrefs(context, appConfig, name), capacity);
    }
}
