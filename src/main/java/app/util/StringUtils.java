package app.util;

public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * The value cut to at most maxLength characters.
     */
    public static String truncate(final String value, final int maxLength)
    {
        if (value == null || value.length() <= maxLength)
            return value;
        return value.substring(0, maxLength);
    }
}
