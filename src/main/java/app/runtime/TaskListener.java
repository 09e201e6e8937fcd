package app.runtime;

public interface TaskListener
{
    /**
     * Called on the task's looper after each run; success is false when the run failed.
     */
    void onTaskExecute(boolean success, ScheduledTask scheduledTask);
}
