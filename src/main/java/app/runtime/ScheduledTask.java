package app.runtime;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.task.action.internal.a;

/**
 * A task action run on a task manager's looper, now or after a delay; the listener, if any, hears
 * each run's outcome.
 */
public final class ScheduledTask
{
    @NonNull private final Handler handler;
    @NonNull private final a action;
    @Nullable private final TaskListener listener;
    private final Runnable run = new Runnable()
    {
        @Override
        public final void run()
        {
            final boolean success = action.perform();
            if (listener != null)
                listener.onTaskExecute(success, ScheduledTask.this);
        }
    };

    private ScheduledTask(@NonNull final TaskManager taskManager, @NonNull final a action, @Nullable final TaskListener listener)
    {
        this.handler = new Handler(taskManager.getLooper());
        this.action = action;
        this.listener = listener;
    }

    @NonNull
    public static ScheduledTask create(@NonNull final TaskManager taskManager, @NonNull final a action, @Nullable final TaskListener listener)
    {
        return new ScheduledTask(taskManager, action, listener);
    }

    public final void start()
    {
        handler.post(run);
    }

    public final void startAfter(final long delayMillis)
    {
        handler.postDelayed(run, delayMillis);
    }

    /**
     * Drops a run that has not begun yet.
     */
    public final void cancel()
    {
        handler.removeCallbacks(run);
    }
}
