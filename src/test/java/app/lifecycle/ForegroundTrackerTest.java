/*
 * Drives ForegroundTracker through Robolectric activity lifecycles and a memory-trim callback,
 * checking the ordered event strings a shared listener records. Each test first sets the process
 * importance through the shadowed ActivityManager, then creates the tracker, then moves the main
 * looper's clock forward so delayed reports can run. The assertions pin down when a foreground
 * report, a background report and a resumed-activity report arrive.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.runtime.TaskManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForegroundTrackerTest
{
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * list.
     */
    final List<String> events = new ArrayList<>();
    final ForegroundListener listener = new ForegroundListener()
    {
        @Override public void onForegroundChanged(final boolean isInForeground) { events.add(isInForeground ? "foreground" : "background"); }
        @Override public void onActivityResumed(final Activity activity) { events.add("resumed"); }
    };
    Application app;

    /**
     * Replaces the shadow's process list with one entry for this process's pid, so a lookup of the
     * current process sees the given importance.
     */
    void rankProcess(final int importance)
    {
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** The process starts ranked as background, so the first activity start is a change. */
    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        rankProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * A zero duration runs only the tasks already due, without moving the clock.
     */
    static void idleFor(final long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsForegroundAndBackgroundFromActivityCallbacks()
    {
        ForegroundTracker.create(app, AppConfig.create(TaskManager.UI), listener);
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idleFor(0);
        assertEquals(List.of("foreground", "resumed"), events);
        activity.pause().stop();
        // The background report is delayed by 3000 ms after the stop: after 2999 ms nothing has
        // arrived yet.
        idleFor(2_999);
        assertEquals(List.of("foreground", "resumed"), events);
        // One more millisecond reaches the 3000 ms delay, and the pending background report fires.
        idleFor(1);
        assertEquals(List.of("foreground", "resumed", "background"), events);
    }

    @Test
    public void restartWithinTimeoutStaysInForeground()
    {
        ForegroundTracker.create(app, AppConfig.create(TaskManager.UI), listener);
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        idleFor(1_000);
        // The restart comes at 1000 ms, before the 3000 ms delay ends, so the 5000 ms idle that
        // follows produces no background report, only a second "resumed".
        activity.restart().resume();
        idleFor(5_000);
        assertEquals(List.of("foreground", "resumed", "resumed"), events);
    }

    @Test
    public void uiHiddenGoesToBackgroundAtOnce()
    {
        ForegroundTracker.create(app, AppConfig.create(TaskManager.UI), listener);
        Robolectric.buildActivity(Activity.class).setup();
        // A UI_HIDDEN trim reports background without waiting for the delay.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idleFor(0);
        assertEquals(List.of("foreground", "resumed", "background"), events);
    }

    @Test
    public void foregroundProcessAtCreationIsNotReportedAgain()
    {
        // Ranking the process as foreground before creation means the first activity start is not
        // a change, so no "foreground" event is recorded.
        rankProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ForegroundTracker.create(app, AppConfig.create(TaskManager.UI), listener);
        Robolectric.buildActivity(Activity.class).setup();
        idleFor(0);
        assertEquals(List.of("resumed"), events);
    }
}
