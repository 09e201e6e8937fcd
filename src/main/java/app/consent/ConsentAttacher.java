/*
 * Holds a context object supplied through the static create factory, and asks the consent logger
 * singleton for a consent tag logger once, when the class is loaded.
 */
package app.consent;

import app.consent.log.ConsentLogger;
import app.consent.module.ConsentModule;

public final class ConsentAttacher
{
    static
    {
        ConsentLogger.getInstance().getTagLogger("Consent", "UsPrivacy");
    }

    private final Object context;

    private ConsentAttacher(final Object context)
    {
        this.context = context;
    }

    public static ConsentAttacher create(final Object context)
    {
        return new ConsentAttacher(context);
    }


    public final void attach(ConsentModule module)
    {
        // Locking on the context needs a non-null context; a null one makes this throw
        // NullPointerException.
        synchronized (context)
        {
        }
    }
}
