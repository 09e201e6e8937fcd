/*
 * Runs several library components under Robolectric one after another and prints what each
 * produced: a US-privacy manager that turns changes of a shared preference into audit-queue
 * entries, a foreground tracker driven by an activity's lifecycle, a job that fails once and
 * retries, and a bounded queue. Delayed work runs by advancing the paused main looper's clock with
 * idleFor, so no real time passes. The audit queue is read as raw JSON text straight from its
 * shared-preferences file.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.consent.manager.UsPrivacyController;
import app.consent.manager.UsPrivacyManager;
import app.consent.module.HostIdentity;
import app.consent.storage.ConsentStorage;
import app.consent.storage.ConsentStore;
import app.job.BaseJob;
import app.job.JobEnvironment;
import app.lifecycle.ForegroundListener;
import app.lifecycle.ForegroundMarker;
import app.lifecycle.ForegroundTracker;
import app.runtime.TaskManager;
import app.storage.StorageContext;
import app.util.queue.BoundedQueue;

/**
 * The library's caller: run with `mvn -B test -Dtest=LibraryExample`; prints what the library computed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryExample
{
    @Test
    public void run() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final AppConfig config = AppConfig.create(TaskManager.UI);

        // Consent: a consent platform writes the US-privacy string to the default shared prefs.
        final ConsentStore store = ConsentStorage.create(app, config, new StorageContext());
        // The manager is started before the preference is written, so the write below reaches it
        // as a change.
        final UsPrivacyController usPrivacy = UsPrivacyManager.create(store, HostIdentity.create("example-guid", "1.0", "android"));
        usPrivacy.start();
        // commit writes synchronously, so the audit queue printed on the next line already holds
        // the entry for the change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABUSPrivacy_String", "1YNN").commit();
        System.out.println("US privacy changed to 1YNN, audit queue: " + auditQueue(app));
        // A second manager over fresh storage reads the same files, as after a restart; the stored
        // string still matches 1YNN, so no new entry is expected.
        UsPrivacyManager.create(ConsentStorage.create(app, config, new StorageContext()), HostIdentity.create("example-guid", "1.0", "android")).start();
        System.out.println("Restarted with 1YNN unchanged, audit queue: " + auditQueue(app));

        // Foreground: the process starts in foreground; background 3 s after the activity stops, foreground on restart.
        final List<String> events = new ArrayList<>();
        final ForegroundMarker tracker = ForegroundTracker.create(app, config, new ForegroundListener()
        {
            @Override public void onForegroundChanged(final boolean isInForeground) { events.add("foreground=" + isInForeground); }
            @Override public void onActivityResumed(final Activity activity) { events.add("resumed"); }
        });
        // setup, pause and stop leave the activity stopped; the 3 s idle below covers the delay
        // before background is reported.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleFor(3_000);
        activity.restart().resume();
        // idleFor(0) runs only the tasks already due, without moving the clock.
        idleFor(0);
        System.out.println("Foreground events: " + events);

        // Job: fails once, retries after 500 ms, then completes.
        final List<String> finished = new ArrayList<>();
        // The environment bundles context, config, task manager, tracker and a completion callback
        // that gets the job and a success flag.
        final BaseJob job = new BaseJob(new JobEnvironment(app, config, TaskManager.UI, tracker,
            (j, success) -> finished.add("finished success=" + success)))
        {
            @Override protected void performWork()
            {
                finished.add("attempt " + getAttempts());
                // Attempts count from 1, so only the first run calls retryAfter(500); the second
                // run returns normally and the job completes.
                if (getAttempts() == 1) retryAfter(500);
            }
            @Override protected long getStartDelay() { return 0; }
            @Override protected boolean isReadyToRun() { return true; }
        };
        job.start();
        // 1000 ms is more than the 500 ms retry delay, so both attempts and the completion have
        // run before printing.
        idleFor(1_000);
        System.out.println("Job: " + finished + ", completed=" + job.isCompleted());

        // Bounded queue of 3: pushing 1..5 keeps the newest three.
        final BoundedQueue<Integer> queue = new BoundedQueue<>(3);
        for (int i = 1; i <= 5; i++)
            queue.push(i);
        // The queue's contents are read through its declared field "queue"; setAccessible lets the
        // test read it whatever its access modifier.
        final Field backing = BoundedQueue.class.getDeclaredField("queue");
        backing.setAccessible(true);
        System.out.println("BoundedQueue(3) after pushing 1..5: " + backing.get(queue));
    }

    static String auditQueue(final Context context)
    {
        // Gives "[]" while no entry has been stored.
        return context.getSharedPreferences("com.kochava.consent.consent.profile.auditqueue", Context.MODE_PRIVATE).getString("entries", "[]");
    }

    static void idleFor(final long millis)
    {
        // Advances the main looper's clock by millis and runs every task that becomes due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
