/*
 * Holds the context, config, task manager and finish listener that jobs need. BaseJob builds its
 * timer from the config and task manager, and it posts its finish callback through the config to
 * the listener.
 */
package app.job;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.AppConfig;
import app.lifecycle.ForegroundMarker;
import app.runtime.TaskManager;

public class JobEnvironment implements JobEnvironmentApi
{
    private final Context context;
    private final AppConfig config;
    private final TaskManager taskManager;
    private final JobFinishListener listener;

    public JobEnvironment(
            final Context context,
            final AppConfig config,
            final TaskManager taskManager,
            final ForegroundMarker foregroundMarker,
            final JobFinishListener listener)
    {
        this.context = context;
        this.config = config;
        this.taskManager = taskManager;
        this.listener = listener;
    }

    @NonNull @Override public final JobFinishListener getListener()
    {
        return listener;
    }

    /**
     * All getters return the constructor's values unchanged.
     */
    @NonNull @Override public final AppConfig getConfig() { return config;}
    @NonNull @Override public final TaskManager getTaskManager() { return taskManager;}
    @NonNull @Override public final Context getContext() { return context; }
}
