package app.log;

public interface Logger
{
    /**
     * A logger whose lines carry the module and class names.
     */
    TagLogger getTagLogger(String module, String name);
}
