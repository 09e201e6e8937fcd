/*
 * Gives every Logger subclass the same final getTagLogger, which builds a new TagLogger on each
 * call.
 */
package app.log;

import androidx.annotation.NonNull;

public abstract class BaseLogger implements Logger
{
    @NonNull
    @Override
    public final TagLogger getTagLogger(@NonNull final String module, @NonNull final String name)
    {
        return new TagLogger(module, name);
    }
}
