package app.runtime;

import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Where scheduled tasks and posts run: UI on the main looper, WORKER on one background thread.
 */
public enum TaskManager
{
    UI,
    WORKER;

    private static HandlerThread worker = null;

    @NonNull
    public final Looper getLooper()
    {
        if (this == UI)
            return Looper.getMainLooper();
        synchronized (TaskManager.class)
        {
            // The worker thread starts on first use and serves every WORKER task after that.
            if (worker == null)
            {
                worker = new HandlerThread("app.runtime.worker");
                worker.start();
            }
            return worker.getLooper();
        }
    }
}
