package com.melbelio.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Witnesses the removal of the app's task while host-close grants are armed. It runs in the
 * foreground under FOREGROUND_ID with the ongoing card that backs it; when the user removes the
 * task, every grant is marked pending and HostCloseJobService sends them to the server.
 */
public final class HostCloseLifecycleService extends Service {
    static final int FOREGROUND_ID = 1263026993;
    private static volatile boolean hostStarted;

    static void hostStarted(Activity activity) {
        hostStarted = true;
        reconcile(activity);
    }

    static void hostStopped(Activity activity) {
        hostStarted = false;
        reconcile(activity);
    }

    /**
     * Starts the service while the host is started (Android allows a foreground start only then),
     * grants are armed and a card can back it; keeps it while grants stay armed, and stops it
     * otherwise. A failure is only logged.
     */
    static void reconcile(Context context) {
        try {
            Intent service = new Intent(context, HostCloseLifecycleService.class);
            if (!new HostCloseStore(context).hasArmedGrants(System.currentTimeMillis())) {
                context.stopService(service);
            } else if (hostStarted
                    && new OngoingNotificationPresenter(context).foregroundCandidate() != null) {
                ContextCompat.startForegroundService(context, service);
            }
        } catch (Exception ignored) {
            Log.w("MelbelioNotifications", "host_close_reconcile_failed");
        }
    }

    /**
     * The terminal operation no longer needs closing, so its grant is retired.
     */
    static void retireOperation(Context context, JSONObject operation) throws JSONException {
        new HostCloseStore(context).retire(operation);
        reconcile(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            OngoingNotificationPresenter.ForegroundCandidate candidate =
                    new OngoingNotificationPresenter(this).foregroundCandidate();
            if (candidate == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, candidate.notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, candidate.notification);
            }
            // The adopted card now shows under the fixed id, so its tagged copy goes.
            if (candidate.sourceTag != null) {
                getSystemService(NotificationManager.class)
                        .cancel(candidate.sourceTag, candidate.sourceId);
            }
        } catch (Exception ignored) {
            Log.w("MelbelioNotifications", "host_close_foreground_failed");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (new HostCloseStore(this).markTaskRemoved(System.currentTimeMillis()) > 0) {
                HostCloseJobService.schedule(this);
            }
        } catch (Exception ignored) {
            Log.w("MelbelioNotifications", "host_close_task_removal_failed");
        }
        // Pending grants are no longer armed, so this stops the service.
        reconcile(this);
    }
}
