package app.job;

/**
 * Callback with the finished job and whether it succeeded, posted by BaseJob.
 */
public interface JobFinishListener
{
    void onJobFinished(final Job job, final boolean success);
}
