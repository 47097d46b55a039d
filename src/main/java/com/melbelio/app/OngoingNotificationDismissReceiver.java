/*
 * Passes each dismiss broadcast to OngoingNotificationPresenter.dismiss, logging a fixed warning
 * instead of letting any exception escape onReceive.
 */
package com.melbelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class OngoingNotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new OngoingNotificationPresenter(context).dismiss(intent);
        } catch (Exception ignored) {
            Log.w("MelbelioNotifications", "ongoing_dismiss_unavailable");
        }
    }
}
