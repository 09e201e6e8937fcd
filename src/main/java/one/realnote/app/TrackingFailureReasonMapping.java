package one.realnote.app;

import com.google.ar.core.TrackingFailureReason;

public final class TrackingFailureReasonMapping {
    /**
     * Indexed by enum ordinal. The three listed reasons map to 1, 2 and 3, and every other reason
     * stays 0 from array initialization.
     */
    public static final int[] $SwitchMap$com$google$ar$core$TrackingFailureReason = new int[TrackingFailureReason.values().length];

    static {
        $SwitchMap$com$google$ar$core$TrackingFailureReason[TrackingFailureReason.EXCESSIVE_MOTION.ordinal()] = 1;
        $SwitchMap$com$google$ar$core$TrackingFailureReason[TrackingFailureReason.INSUFFICIENT_LIGHT.ordinal()] = 2;
        $SwitchMap$com$google$ar$core$TrackingFailureReason[TrackingFailureReason.INSUFFICIENT_FEATURES.ordinal()] = 3;
    }
}
