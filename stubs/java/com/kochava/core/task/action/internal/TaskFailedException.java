// Stands in for Kochava's task-action types (com.kochava.core.task.action.internal), which are not
// served here: the checked exception that ends a task action's run as failed.
package com.kochava.core.task.action.internal;

public final class TaskFailedException extends Exception
{
    public TaskFailedException(final String message)
    {
        super(message);
    }
}
