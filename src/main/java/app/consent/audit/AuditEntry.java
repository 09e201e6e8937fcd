package app.consent.audit;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One consent event: who reported it, when, what changed and under which policy version.
 */
public final class AuditEntry
{
    @NonNull private final JSONObject json = new JSONObject();

    AuditEntry(
        final String appGuid,
        final String sdkVersion,
        final long timeMillis,
        final String text,
        final boolean isInternal,
        final String value,
        final String policyVersion,
        final String platform)
    {
        try
        {
            json.put("app_guid", appGuid);
            json.put("sdk_version", sdkVersion);
            json.put("time", timeMillis);
            json.put("text", text);
            json.put("internal", isInternal);
            json.put("value", value);
            json.put("policy_version", policyVersion);
            json.put("platform", platform);
        }
        catch (final JSONException ignore)
        {
            // Only thrown for non-finite numbers, which no field holds.
        }
    }

    @NonNull
    final JSONObject toJson()
    {
        return json;
    }
}
