/*
 * Tests BaseJob's lifecycle on the main looper: start schedules performWork after the start delay,
 * retryAfter schedules another attempt, and completion reports success through the environment's
 * callback. RetryingJob calls retryAfter(500) until its attempt count passes a set number of
 * failures, and a ready flag controls isReadyToRun. The cases also cover a job that is not ready,
 * a start while already started, and a start again after completion.
 */
package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.lifecycle.ForegroundMarker;
import app.runtime.TaskManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseJobTest
{
    /** Fails (retrying after 500 ms) until it has run failures + 1 times. */
    static final class RetryingJob extends BaseJob
    {
        /**
         * The number of runs that end in retryAfter before a run returns normally.
         */
        private final int failures;
        boolean ready = true;

        RetryingJob(final JobEnvironmentApi environment, final int failures)
        {
            super(environment);
            this.failures = failures;
        }

        /**
         * With failures = 1, attempt 1 retries and attempt 2 finishes, so the job completes after
         * two attempts.
         */
        @Override protected void performWork() { if (getAttempts() <= failures) retryAfter(500); }
        @Override protected long getStartDelay() { return 0; }
        @Override protected boolean isReadyToRun() { return ready; }
        int attempts() { return getAttempts(); }
    }

    final List<String> finished = new ArrayList<>();

    RetryingJob job(final int failures)
    {
        final JobEnvironment environment = new JobEnvironment(RuntimeEnvironment.getApplication(), AppConfig.create(TaskManager.UI),
            TaskManager.UI, new ForegroundMarker() { }, (job, success) -> finished.add("success=" + success));
        return new RetryingJob(environment, failures);
    }

    static void idleFor(final long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void runsRetriesAndCompletes()
    {
        final RetryingJob job = job(1);
        job.start();
        assertTrue(job.isStarted());
        // The start delay is 0, so the first attempt runs once due tasks are run.
        idleFor(0);
        assertEquals(1, job.attempts());
        assertTrue(job.isStarted());
        // 499 ms is 1 ms short of the retry delay; the next idleFor(1) reaches 500 ms and runs
        // attempt 2.
        idleFor(499);
        assertEquals(1, job.attempts());
        idleFor(1);
        assertEquals(2, job.attempts());
        assertTrue(job.isCompleted());
        assertEquals(List.of("success=true"), finished);
    }

    @Test
    public void notReadyCompletesAtOnceWithoutRunning()
    {
        final RetryingJob job = job(0);
        // isReadyToRun returning false makes start complete the job at once with success and no
        // attempts.
        job.ready = false;
        job.start();
        assertTrue(job.isCompleted());
        idleFor(1000);
        assertEquals(0, job.attempts());
        assertEquals(List.of("success=true"), finished);
    }

    @Test
    public void startWhileStartedIsIgnored()
    {
        final RetryingJob job = job(0);
        job.start();
        // While started, canStart is false and the second start has no effect, so only one attempt
        // and one completion follow.
        assertFalse(job.canStart());
        job.start();
        idleFor(1000);
        assertEquals(1, job.attempts());
        assertEquals(List.of("success=true"), finished);
    }

    @Test
    public void completedJobRunsAgainWithFreshAttempts()
    {
        final RetryingJob job = job(1);
        job.start();
        idleFor(1000);
        assertEquals(2, job.attempts());
        // A start after completion resets the attempt count, so the next run is attempt 1 and
        // retries again.
        job.start();
        idleFor(0);
        assertEquals(1, job.attempts());
        assertTrue(job.isStarted());
        idleFor(500);
        assertTrue(job.isCompleted());
        assertEquals(List.of("success=true", "success=true"), finished);
    }
}
