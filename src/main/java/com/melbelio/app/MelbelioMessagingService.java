/*
 * Receives Firebase messages for the app. Before the base class processes an incoming intent, all
 * gcm.n.* and gcm.notification.* extras are removed, with title and body kept under app-specific
 * keys. Data messages are routed to the ongoing-terminal handler, a V2 payload or the legacy path,
 * and all of them go through NotificationPresenter. Token rotation clears presenter state, hands
 * the token to the push plugin and signals the page.
 */
package com.melbelio.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class MelbelioMessagingService extends FirebaseMessagingService {
  @Override
  public void handleIntent(Intent intent) {
    // Works on a copy so the caller's intent and its extras stay unchanged.
    Intent safe = new Intent(intent);
    Bundle extras = safe.getExtras();
    if (extras != null) {
      Bundle copy = new Bundle(extras);
      // The newer gcm.n.* key wins over gcm.notification.*. The text survives under
      // melbelio_legacy_* keys, which the removal loop does not touch.
      String legacyTitle = copy.getString("gcm.n.title", copy.getString("gcm.notification.title"));
      String legacyBody = copy.getString("gcm.n.body", copy.getString("gcm.notification.body"));
      // Iterates over a snapshot of the keys because removing while iterating the live key set
      // would fail.
      for (String key : new ArrayList<>(copy.keySet())) {
        if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) copy.remove(key);
      }
      if (legacyTitle != null) copy.putString("melbelio_legacy_title", legacyTitle);
      if (legacyBody != null) copy.putString("melbelio_legacy_body", legacyBody);
      safe.replaceExtras(copy);
    }
    super.handleIntent(safe);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    try {
      Map<String, String> data = message.getData();
      // Terminal ongoing payloads return early, without creating channels or signalling the page.
      if (data.containsKey("ongoingTerminalV2")) {
        OngoingTerminalPayloadV2 terminal =
            OngoingTerminalPayloadV2.parse(
                new JSONObject(data.get("ongoingTerminalV2")), System.currentTimeMillis());
        new NotificationPresenter(this).applyOngoingTerminal(terminal);
        return;
      }
      NotificationPresenter presenter = new NotificationPresenter(this);
      presenter.createChannels();
      if (data.containsKey("notificationV2")) {
        // Passes true here, whereas the plugin's present method passes false.
        presenter.present(new JSONObject(data.get("notificationV2")), true);
      } else
        presenter.presentLegacy(new JSONObject(data), message.getSentTime(), message.getTtl());
      NotificationBridgePlugin.signalChange();
    } catch (Exception ignored) {
      Log.w("MelbelioNotifications", "notification_receive_failed");
    }
  }

  @Override
  public void onNewToken(String token) {
    try {
      // A cleanup failure is logged and does not stop the token from being forwarded and
      // signalled.
      new NotificationPresenter(this).tokenRotated();
    } catch (Exception ignored) {
      Log.w("MelbelioNotifications", "notification_rotation_cleanup_failed");
    }
    PushNotificationsPlugin.onNewToken(token);
    NotificationBridgePlugin.signalChange("token_rotated");
  }
}
