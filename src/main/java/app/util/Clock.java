package app.util;

public final class Clock
{
    private Clock()
    {
    }

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public static long now()
    {
        return System.currentTimeMillis();
    }
}
