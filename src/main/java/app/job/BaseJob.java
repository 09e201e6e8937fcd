/*
 * Runs one unit of work through a reusable scheduled task and moves through Pending, Started and
 * Completed. start() either completes at once when the subclass is not ready, or schedules the
 * task after getStartDelay. The task runs e(), which counts the attempt and calls performWork; its
 * result comes back through onTaskExecute. A failure after retryAfter reschedules with that delay,
 * and any other outcome completes the job and posts the listener callback. reset returns a started
 * or completed job to Pending with its counters cleared.
 */
package app.job;

import androidx.annotation.NonNull;

import app.runtime.ScheduledTask;
import app.runtime.TaskListener;
import com.kochava.core.task.action.internal.TaskFailedException;
import com.kochava.core.task.action.internal.a;
import com.kochava.core.task.action.internal.c;

public abstract class BaseJob implements
        Job,
        c,
        TaskListener
{
    private final Object lock = new Object();
    /**
     * Volatile so the isX checks read the state without taking the monitor.
     */
    private volatile JobState state = JobState.Pending;
    private volatile int attempts = 0;
    /**
     * -1 means no retry was asked for; onTaskExecute treats any negative value as "finish now".
     */
    private volatile long retryDelay = -1;

    private volatile boolean stopped = false;

    @NonNull private final ScheduledTask timer;
    @NonNull protected final JobEnvironmentApi environment;

    public BaseJob(@NonNull final JobEnvironmentApi environment)
    {
        this.environment = environment;
        // The task is built once and reused across runs through cancel and start.
        this.timer = environment.getConfig().createTask(environment.getTaskManager(), a.b(this), this);
    }

    @Override
    public final boolean isCompleted()
    {
        return state == JobState.Completed;
    }

    public final boolean isPending()
    {
        return state == JobState.Pending;
    }

    @Override
    public final boolean isStarted()
    {
        return state == JobState.Started;
    }

    @Override
    public final synchronized boolean canStart()
    {
        // While started this is false whatever the subclass says; otherwise readiness is up to the
        // subclass.
        if(isStarted())
            return false;
        else
            return isReadyToRun();
    }

    /**
     * The listener is reached through config.post rather than called directly, and the timer is
     * cancelled first so the job cannot run again.
     */
    private void complete(final boolean success)
    {
        cancelTimer();
        state = JobState.Completed;
        environment.getConfig().post(new Runnable() {
            @Override
            public void run() {
                environment.getListener().onJobFinished(BaseJob.this,success);
            }
        });
    }

    protected final synchronized void resetAttempts()
    {
        this.attempts = 0;
    }

    private void resetState()
    {
        state = JobState.Pending;
    }

    private void resetRetryDelay()
    {
        this.retryDelay = -1;
    }

    private void cancelTimer()
    {
        timer.cancel();
    }

    @Override
    public final synchronized void start()
    {
        // A start while Started is ignored. A job that is not ready completes as a success without
        // running performWork. A completed but ready job is reset first, so its attempt count
        // begins again at 0.
        if(this.isPending() || this.isCompleted())
        {
            if(!canStart())
            {
                complete(true);
            }
            else
            {
                if(isCompleted())
                {
                    reset();
                }
                scheduleStart(getStartDelay());
            }
        }
    }

    // Runs the job's work, counting the attempt.
    @Override
    public final void e()
    {
        // The attempt is counted under this object's monitor, but the work runs under a separate
        // lock, so start, reset and onTaskExecute are not blocked while performWork runs.
        synchronized (this)
        {
            attempts++;
        }
        synchronized (lock)
        {
            performWork();
        }
    }

    protected abstract void performWork();

    protected final synchronized void retryAfter(final long delay)
    {
        // Example: retryAfter(5000) stores 5000 and aborts the work; onTaskExecute then sees a
        // failure with a non-negative delay and calls scheduleStart(5000). The attempt count is
        // not reset, and scheduleStart clears the delay, so a later failure without retryAfter
        // completes with false.
        this.retryDelay = delay;
        //the purpose of the exception is to stop the job from further execution
        throw sneakyThrow(new TaskFailedException("Job failed and will retry after " + delay + " milliseconds"));
    }

    protected abstract long getStartDelay();

    protected abstract boolean isReadyToRun();

    protected final int getAttempts()
    {
        return this.attempts;
    }

    public final synchronized void reset()
    {
        // A pending job has nothing to undo, so it is left as it is.
        if(isPending())
            return;
        resetState();
        cancelTimer();
        resetAttempts();
        resetRetryDelay();
    }

    private void scheduleStart(final long startDelay)
    {
        cancelTimer();
        state = JobState.Started;
        resetRetryDelay();
        // Zero or a negative delay starts the task at once.
        if(startDelay <= 0)
        {
            timer.start();
        }
        else
        {
            timer.startAfter(startDelay);
        }
    }

    @Override
    public final synchronized void onTaskExecute(final boolean success, final ScheduledTask scheduledTask)
    {
        cancelTimer();
        if(stopped)
            return;
        // Success, or failure with no retry asked for, completes the job; only a failure after
        // retryAfter is rescheduled.
        if(success || retryDelay < 0)
        {
            complete(success);
        }
        else
        {
            scheduleStart(retryDelay);
        }
    }

    // Rethrows without declaring the exception type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast is erased at run time, so the original throwable propagates unchanged; the
        // return type lets callers write throw so the compiler sees the path end.
        throw (T) thrown;
    }
}
