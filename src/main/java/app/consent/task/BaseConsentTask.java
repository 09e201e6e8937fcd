package app.consent.task;

import androidx.annotation.NonNull;

import app.job.BaseJob;

/**
 * Base for consent jobs; keeps the host typed as ConsentTaskContext so subclasses reach the
 * consent store and HostIdentity.
 */
public abstract class BaseConsentTask extends BaseJob
{
    @NonNull
    protected final ConsentTaskContext host;

    public BaseConsentTask(@NonNull final ConsentTaskContext host)
    {
        super(host);
        this.host = host;
    }
}
