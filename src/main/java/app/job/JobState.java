package app.job;

/**
 * Job phases: Pending before a run, Started while scheduled or running, Completed when finished.
 */
public enum JobState
{
    Pending,
    Started,
    Completed
}
