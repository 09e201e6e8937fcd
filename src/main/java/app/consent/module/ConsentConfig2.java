package app.consent.module;

import androidx.annotation.NonNull;

/**
 * The host's identity that audit entries carry: app guid, SDK version and platform.
 */
public final class ConsentConfig2
{
    @NonNull private final String appGuid;
    @NonNull private final String sdkVersion;
    @NonNull private final String platform;

    private ConsentConfig2(@NonNull final String appGuid, @NonNull final String sdkVersion, @NonNull final String platform)
    {
        this.appGuid = appGuid;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
    }

    @NonNull
    public static ConsentConfig2 create(@NonNull final String appGuid, @NonNull final String sdkVersion, @NonNull final String platform)
    {
        return new ConsentConfig2(appGuid, sdkVersion, platform);
    }

    @NonNull public final String getAppGuid() { return appGuid; }
    @NonNull public final String getSdkVersion() { return sdkVersion; }
    @NonNull public final String getPlatform() { return platform; }
}
