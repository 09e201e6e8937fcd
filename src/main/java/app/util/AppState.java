/*
 * Decides whether the current process is in the foreground by finding its own pid among the
 * running app processes and testing that entry's importance.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.List;

public final class AppState
{
    private AppState()
    {
    }

    /**
     * True when the system ranks this process as foreground.
     */
    public static boolean isForeground(@NonNull final Context context)
    {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return false;
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (final ActivityManager.RunningAppProcessInfo process : processes)
        {
            // Only the entry for this process counts; a missing service, a null list or no
            // matching pid all give false.
            if (process.pid == Process.myPid())
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }
}
