package app.log;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes to the Android log under the module's tag, each line led by the class name.
 */
public final class TagLogger
{
    @NonNull private final String tag;
    @NonNull private final String name;

    TagLogger(@NonNull final String module, @NonNull final String name)
    {
        this.tag = module;
        this.name = name;
    }

    public final void debug(final String message)
    {
        Log.d(tag, name + ": " + message);
    }

    public final void warn(final String message)
    {
        Log.w(tag, name + ": " + message);
    }
}
