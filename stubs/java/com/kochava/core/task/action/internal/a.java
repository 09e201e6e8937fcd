// Stands in for Kochava's task-action types (com.kochava.core.task.action.internal), which are not
// served here: a task action built around a c listener, run by a scheduled task.
package com.kochava.core.task.action.internal;

public final class a
{
    private final c listener;

    private a(final c listener)
    {
        this.listener = listener;
    }

    public static a b(final c listener)
    {
        return new a(listener);
    }

    /**
     * Runs the listener once; returns false when the run ends with TaskFailedException.
     */
    public boolean perform()
    {
        try
        {
            listener.e();
            return true;
        }
        catch (final TaskFailedException e)
        {
            return false;
        }
    }
}
