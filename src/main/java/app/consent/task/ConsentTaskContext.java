package app.consent.task;

import androidx.annotation.NonNull;

import app.consent.module.HostIdentity;
import app.consent.storage.ConsentStore;
import app.job.JobEnvironmentApi;

/**
 * Job environment extended with the consent store and HostIdentity that consent tasks need.
 */
public interface ConsentTaskContext extends JobEnvironmentApi
{
    @NonNull ConsentStore getStorage();
    @NonNull HostIdentity getHostIdentity();
}
