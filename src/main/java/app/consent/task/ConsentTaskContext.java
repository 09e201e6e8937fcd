package app.consent.task;

import androidx.annotation.NonNull;

import app.consent.module.ConsentConfig2;
import app.consent.storage.ConsentStore;
import app.job.JobEnvironmentApi;

/**
 * Job environment extended with the consent store and ConsentConfig2 that consent tasks need.
 */
public interface ConsentTaskContext extends JobEnvironmentApi
{
    @NonNull ConsentStore getStorage();
    @NonNull ConsentConfig2 getConfig2();
}
