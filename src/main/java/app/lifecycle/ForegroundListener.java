package app.lifecycle;

import android.app.Activity;

/**
 * ForegroundTracker posts these calls through its executor rather than making them inside
 * lifecycle callbacks. Exceptions they throw are ignored.
 */
public interface ForegroundListener  {

    /**
     * Notify listener that the foreground state has changed.
     * This will only be called when the foreground state has changed
     * and will have the latest foreground state when it occurs.
     *
     * @param isInForeground True if entering foreground.
     */
    void onForegroundChanged(boolean isInForeground);

    /**
     * Notify listener that an Activity has resumed.
     *
     * @param activity Non-null foreground Activity.
     */
    void onActivityResumed(Activity activity);
}
