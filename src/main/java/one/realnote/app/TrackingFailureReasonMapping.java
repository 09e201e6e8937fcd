/*
 * Maps ARCore tracking failure reasons to small integer codes, indexed by enum ordinal.
 */
package one.realnote.app;

import com.google.ar.core.TrackingFailureReason;

public final class TrackingFailureReasonMapping {
    /**
     * Sized to every enum value; reasons not set below read as 0.
     */
    public static final int[] REASON_CODES = new int[TrackingFailureReason.values().length];

    static {
        REASON_CODES[TrackingFailureReason.EXCESSIVE_MOTION.ordinal()] = 1;
        REASON_CODES[TrackingFailureReason.INSUFFICIENT_LIGHT.ordinal()] = 2;
        REASON_CODES[TrackingFailureReason.INSUFFICIENT_FEATURES.ordinal()] = 3;
    }
}
