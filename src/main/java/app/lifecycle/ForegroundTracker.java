/*
 * Tracks whether the app is in the foreground using activity lifecycle and memory-trim callbacks,
 * reporting each change to the listener through executor.post. Starting or resuming an activity
 * marks the foreground at once and cancels any pending timeout. Stopping the tracked activity arms
 * a 3-second timeout whose run in e() moves to the background, and a UI-hidden trim moves there at
 * once. The callbacks are registered only when the context is an Application, and every one is
 * synchronized on this object.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.AppConfig;
import app.runtime.ScheduledTask;
import app.runtime.TaskManager;
import app.util.AppState;

import com.kochava.core.task.action.internal.a;
import com.kochava.core.task.action.internal.c;

import java.lang.ref.WeakReference;

public final class ForegroundTracker implements
        ForegroundMarker,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2,
        c
{
	/**
	 * Used both to create the timeout task and to post listener calls.
	 */
	private final AppConfig executor;
	private final ForegroundListener listener;
	private final ScheduledTask timeoutTask;

	private volatile boolean foreground = false;
	/**
	 * The weak reference keeps the tracker from holding the activity alive; it marks which
	 * activity's stop may mean leaving the foreground.
	 */
	@Nullable private WeakReference<Activity> trackedActivity = null;

	@NonNull
	public static ForegroundMarker create(@NonNull final Context context, @NonNull final AppConfig executor, @NonNull final ForegroundListener listener)
	{
		return new ForegroundTracker(context, executor, listener);
	}

	private ForegroundTracker(@NonNull final Context context, @NonNull final AppConfig executor, @NonNull final ForegroundListener listener)
	{
		this.executor = executor;
		this.listener = listener;
		// One timeout task, created here and reused by cancel and startAfter.
		this.timeoutTask = executor.createTimer(TaskManager.UI, a.b(this));

		// The context may not be an Application.
		if (context instanceof Application)
		{
			((Application)context).registerActivityLifecycleCallbacks(this);
			context.registerComponentCallbacks(this);
		}

		// The starting state is set without telling the listener; only later changes are reported.
		if(AppState.isForeground(context))
			this.foreground = true;
	}

	@Override
	public final synchronized void e()
	{
		// Leaves the foreground state if still set.
		notifyBackground();
	}

	@Override public final synchronized void onActivityCreated(final Activity activity, final Bundle state) { }
	/**
	 * A newly started activity replaces the tracked one and reports the foreground if it was not
	 * already set.
	 */
	@Override public final synchronized void onActivityStarted(final Activity activity) { trackedActivity = new WeakReference<>(activity); cancelPendingStop(); }
	/**
	 * This only fills an empty slot, for example after a stop has cleared it.
	 */
	@Override public final synchronized void onActivityPaused(final Activity activity) { if (trackedActivity == null) { trackedActivity = new WeakReference<>(activity);} }
	/**
	 * Example: A starts and is tracked; A stops, so the timeout is set for 3000 ms; if B starts
	 * within that time the timeout is cancelled and no callback fires, otherwise e() reports the
	 * background. The tracked reference is cleared either way, and the stop of an untracked
	 * activity arms nothing.
	 */
	@Override public final synchronized void onActivityStopped(final Activity activity) { if (foreground && trackedActivity != null) { final Activity current = trackedActivity.get(); if (current != null && current.equals(activity)) { timeoutTask.cancel(); timeoutTask.startAfter(3_000L); } } trackedActivity = null; }
	@Override public final synchronized void onActivitySaveInstanceState(final Activity activity, final Bundle state) { }
	@Override public final synchronized void onActivityDestroyed(final Activity activity) { }
	@Override public final synchronized void onConfigurationChanged(final Configuration newConfig) { }
	@Override public final synchronized void onLowMemory() { }
	/**
	 * A UI-hidden trim while in the foreground skips the timeout and reports the background at
	 * once.
	 */
	@Override public final synchronized void onTrimMemory(final int level) { if (foreground && level == Application.TRIM_MEMORY_UI_HIDDEN) { timeoutTask.cancel(); notifyBackground(); } }
	@Override public final synchronized void onActivityResumed(final Activity activity)
	{
		if (trackedActivity == null)
        {
			trackedActivity = new WeakReference<>(activity);
		}

		cancelPendingStop();
		executor.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// An exception from the listener is swallowed, so it cannot reach the executor.
				try { listener.onActivityResumed(activity); } catch (final Throwable ignore) { }
			}
		});
	}

    private void cancelPendingStop()
    {
        timeoutTask.cancel();
        // Reporting only on a real change keeps repeated starts and resumes from sending duplicate
        // callbacks.
        if(!foreground)
        {
            setForeground(true);
        }
    }

    private void setForeground(boolean foreground)
    {
        this.foreground = foreground;
        executor.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The runnable captures the parameter, not the field, so each posted call carries
                // the value of its own change even if the field flips before it runs.
                try { listener.onForegroundChanged(foreground); } catch (final Throwable ignore) { }
            }
        });
    }

    private void notifyBackground()
    {
        // Repeated timeouts or trims while already in the background send nothing.
        if(this.foreground)
        {
            setForeground(false);
        }
    }
}
