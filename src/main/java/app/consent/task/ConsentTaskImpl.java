/*
 * Built only through create, which hands callers the ConsentTaskContext view. Base-class fields
 * come from the super constructor, and the two consent fields are fixed for the environment's
 * lifetime.
 */
package app.consent.task;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.AppConfig;
import app.consent.module.HostIdentity;
import app.consent.storage.ConsentStore;
import app.job.JobEnvironment;
import app.job.JobFinishListener;
import app.lifecycle.ForegroundMarker;
import app.runtime.TaskManager;

/**
 * Job environment that also carries the consent store and HostIdentity, so consent jobs get
 * everything from one host.
 */
public final class ConsentTaskImpl extends JobEnvironment implements ConsentTaskContext
{
    /**
     * Stays final, so every job sharing this environment sees the same store.
     */
    @NonNull private final ConsentStore storage;
    @NonNull private final HostIdentity hostIdentity;

    private ConsentTaskImpl(
        @NonNull final Context context,
        @NonNull final AppConfig config,
        @NonNull final TaskManager taskManager,
        @NonNull final ForegroundMarker foregroundMarker,
        @NonNull final JobFinishListener listener,
        @NonNull final ConsentStore storage,
        @NonNull final HostIdentity hostIdentity)
    {
        // The generic job parts, the foreground marker among them, go to JobEnvironment, which
        // serves the task manager, config and finish listener.
        super(context, config, taskManager, foregroundMarker, listener);
        this.storage = storage;
        this.hostIdentity = hostIdentity;
    }

    @NonNull
    public static ConsentTaskContext create(
        @NonNull final Context context,
        @NonNull final AppConfig config,
        @NonNull final TaskManager taskManager,
        @NonNull final ForegroundMarker foregroundMarker,
        @NonNull final JobFinishListener listener,
        @NonNull final ConsentStore storage,
        @NonNull final HostIdentity hostIdentity)
    {
        return new ConsentTaskImpl(context, config, taskManager, foregroundMarker, listener, storage, hostIdentity);
    }

    /**
     * Both getters return the instances passed to create, with no copy or lookup.
     */
    @NonNull @Override public final HostIdentity getHostIdentity() { return hostIdentity; }
    @NonNull @Override public final ConsentStore getStorage() { return storage; }
}
