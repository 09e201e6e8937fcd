/*
 * Supplies one shared ConsentLogger, created lazily on the first getInstance call.
 */
package app.consent.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.BaseLogger;
import app.log.Logger;

public final class ConsentLogger extends BaseLogger
{
    private static final Object lock = new Object();
    @Nullable private static Logger instance = null;
    @NonNull
    public static Logger getInstance()
    {
        // The unlocked check skips locking once the logger exists, and the second check under the
        // lock keeps two racing first callers from each building one.
        if (instance==null)
        {
            synchronized (lock)
            {
                if (instance==null)
                {
                    instance = new ConsentLogger();
                }
            }
        }
        //noinspection ConstantConditions
        return instance;
    }
}
