package app.consent.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class ConsentConfigParser
{
    private ConsentConfigParser()
    {
    }

    /**
     * Reads "policy_version" and "audit": {"enabled"}; auditing is on unless the response turns
     * it off. An empty object gives a config that is not ready.
     */
    @NonNull
    public static ConsentConfig parse(@NonNull final JSONObject json)
    {
        final JSONObject audit = json.optJSONObject("audit");
        final boolean auditEnabled = audit == null || audit.optBoolean("enabled", true);
        return new ConsentConfig(json, json.length() > 0, json.optString("policy_version", ""), new ConsentConfig.AuditConfig(auditEnabled));
    }
}
