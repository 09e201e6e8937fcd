package app.consent.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The consent config response. It is ready once a response has been received; before that it
 * is the empty object ConsentStorage loads on first run.
 */
public final class ConsentConfig
{
    @NonNull private final JSONObject json;
    private final boolean ready;
    @NonNull private final String policyVersion;
    @NonNull private final AuditConfig auditConfig;

    ConsentConfig(@NonNull final JSONObject json, final boolean ready, @NonNull final String policyVersion, @NonNull final AuditConfig auditConfig)
    {
        this.json = json;
        this.ready = ready;
        this.policyVersion = policyVersion;
        this.auditConfig = auditConfig;
    }

    public final boolean isReady()
    {
        return ready;
    }

    @NonNull
    public final AuditConfig getAuditConfig()
    {
        return auditConfig;
    }

    @NonNull
    public final String getPolicyVersion()
    {
        return policyVersion;
    }

    /**
     * The response as received, which ConsentConfigParser.parse reads back.
     */
    @NonNull
    public final JSONObject toJson()
    {
        return json;
    }

    public static final class AuditConfig
    {
        private final boolean enabled;

        AuditConfig(final boolean enabled)
        {
            this.enabled = enabled;
        }

        public final boolean isEnabled()
        {
            return enabled;
        }
    }
}
