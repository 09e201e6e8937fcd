/*
 * A base for stores that load their data lazily. Subclasses implement initialize and call
 * ensureInitialized from their accessors, and a flag keeps initialize to one completed run per
 * instance.
 */
package app.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.AppConfig;

/**
 * Runs initialize once, on the first accessor that calls ensureInitialized.
 */
public abstract class BaseStorage implements Storage
{
    @NonNull protected final Context context;
    @NonNull protected final AppConfig appConfig;
    @NonNull protected final StorageContext storageContext;
    private boolean initialized = false;

    protected BaseStorage(
        @NonNull final Context context,
        @NonNull final AppConfig appConfig,
        @NonNull final StorageContext storageContext)
    {
        this.context = context;
        this.appConfig = appConfig;
        this.storageContext = storageContext;
    }

    protected final synchronized void ensureInitialized()
    {
        if (initialized)
            return;
        // The flag is set only after initialize returns, so if it throws, the next call runs it
        // again; synchronized stops two first calls from running it at once.
        initialize();
        initialized = true;
    }

    protected abstract void initialize();
}
