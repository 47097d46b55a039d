package com.melbelio.app;

import android.os.Build;

final class HostCloseWitnessPolicy {
    private HostCloseWitnessPolicy() {}

    /**
     * From API 33 a denied notification permission hides the card, yet a foreground service may
     * still run; that is allowed only with the feature enabled and the channel configured.
     */
    static boolean suppressedForegroundAllowed(int sdkInt, boolean enabled,
            boolean permissionDenied, boolean channelConfigured) {
        return sdkInt >= Build.VERSION_CODES.TIRAMISU && enabled && permissionDenied
                && channelConfigured;
    }
}
