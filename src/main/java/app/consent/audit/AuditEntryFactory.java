/*
 * Creates AuditEntry objects from outside their package, since the entry's constructor is
 * package-private; the arguments pass through unchanged and in the same order.
 */
package app.consent.audit;

import androidx.annotation.NonNull;

public final class AuditEntryFactory
{
    private AuditEntryFactory()
    {
    }

    @NonNull
    public static AuditEntry create(
        final String appGuid,
        final String sdkVersion,
        final long timeMillis,
        final String text,
        final boolean isInternal,
        final String value,
        final String policyVersion,
        final String platform)
    {
        return new AuditEntry(appGuid, sdkVersion, timeMillis, text, isInternal, value, policyVersion, platform);
    }
}
