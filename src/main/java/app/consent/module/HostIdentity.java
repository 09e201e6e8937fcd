/*
 * Holds the host's three identity strings as an immutable value: create hands them to the private
 * constructor, and each getter returns its field unchanged, so an instance never changes after it
 * is built.
 */
package app.consent.module;

import androidx.annotation.NonNull;

/**
 * The host's identity that audit entries carry: app guid, SDK version and platform.
 */
public final class HostIdentity
{
    @NonNull private final String appGuid;
    @NonNull private final String sdkVersion;
    @NonNull private final String platform;

    /**
     * Private, so create is the only way to build one; the strings are checked only by the NonNull
     * annotations.
     */
    private HostIdentity(@NonNull final String appGuid, @NonNull final String sdkVersion, @NonNull final String platform)
    {
        this.appGuid = appGuid;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
    }

    @NonNull
    public static HostIdentity create(@NonNull final String appGuid, @NonNull final String sdkVersion, @NonNull final String platform)
    {
        return new HostIdentity(appGuid, sdkVersion, platform);
    }

    @NonNull public final String getAppGuid() { return appGuid; }
    @NonNull public final String getSdkVersion() { return sdkVersion; }
    @NonNull public final String getPlatform() { return platform; }
}
