package app.job;

import android.content.Context;

import app.config.AppConfig;
import app.runtime.TaskManager;

/**
 * Accessors a job uses to reach its host: context, config, task manager and finish listener.
 */
public interface JobEnvironmentApi
{
    Context getContext();
    AppConfig getConfig();
    TaskManager getTaskManager();
    JobFinishListener getListener();
}
