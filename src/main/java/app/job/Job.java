package app.job;

/**
 * Lifecycle contract for a job: start it, ask whether it may start, and query its state.
 */
public interface Job {
    void start();
    boolean canStart();

    boolean isStarted();
    boolean isCompleted();
}
