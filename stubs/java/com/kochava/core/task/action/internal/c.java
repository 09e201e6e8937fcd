// Stands in for Kochava's task-action types (com.kochava.core.task.action.internal), which are not
// served here: the listener whose e() a task action runs.
package com.kochava.core.task.action.internal;

public interface c
{
    /**
     * The action's work. Throwing TaskFailedException reports the run as failed.
     */
    void e() throws TaskFailedException;
}
