/*
 * Maps update results and stored states to fixed status strings, checking whether the installed
 * value has reached the target first.
 */
package com.melbelio.app;

final class UpdaterInstallState {
    private UpdaterInstallState() {}

    static String fromResult(
        long target, long installed, int resultCode, int finalStatus
    ) {
        if (target > 0 && installed >= target) return "installed";
        if (resultCode == 0 && finalStatus == 0) return "cancelled";
        if (resultCode == -1 && finalStatus >= 0) return "unconfirmed";
        return "failed";
    }

    static String reconcile(
        long target, long installed, String state, boolean leftApplication
    ) {
        if (target <= 0) return "none";
        if (installed >= target) return "installed";
        // A stored installed below target, or awaiting_user before the user left the app, becomes
        // unconfirmed; other states, including awaiting_user after leaving, are kept.
        return (!"installed".equals(state)
            && (!"awaiting_user".equals(state) || leftApplication))
            ? state : "unconfirmed";
    }
}
