package app.config;

import android.os.Handler;

import androidx.annotation.NonNull;

import app.runtime.ScheduledTask;
import app.runtime.TaskListener;
import app.runtime.TaskManager;

import com.kochava.core.task.action.internal.a;

/**
 * Shared by the library's parts: posts callbacks to one task manager and makes the timers and
 * tasks that run on any task manager.
 */
public final class AppConfig
{
    @NonNull private final Handler handler;

    private AppConfig(@NonNull final TaskManager postTo)
    {
        this.handler = new Handler(postTo.getLooper());
    }

    @NonNull
    public static AppConfig create(@NonNull final TaskManager postTo)
    {
        return new AppConfig(postTo);
    }

    public final void post(@NonNull final Runnable runnable)
    {
        handler.post(runnable);
    }

    @NonNull
    public final ScheduledTask createTimer(@NonNull final TaskManager taskManager, @NonNull final a action)
    {
        return ScheduledTask.create(taskManager, action, null);
    }

    @NonNull
    public final ScheduledTask createTask(@NonNull final TaskManager taskManager, @NonNull final a action, @NonNull final TaskListener listener)
    {
        return ScheduledTask.create(taskManager, action, listener);
    }
}
