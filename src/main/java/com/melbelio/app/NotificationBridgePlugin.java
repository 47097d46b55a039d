/*
 * Capacitor plugin named NativeNotifications that exposes FCM token control,
 * NotificationPresenter, OngoingNotificationPresenter and HostCloseStore to the page. load builds
 * the three helpers and publishes the instance in a static weak reference, which lets native code
 * raise "changed" events with a reason. Most methods run through execute, which turns a command's
 * JSON into the resolved value and any exception into one fixed rejection code. Host-close changes
 * that report ok also cancel the close job and reconcile the lifecycle service. Every method other
 * than the token calls depends on load having set the fields.
 */
package com.melbelio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeNotifications")
public final class NotificationBridgePlugin extends Plugin {
  /**
   * Weak, so the static field does not keep a plugin alive; the most recently loaded instance
   * receives signals, and signals sent before load or after collection are dropped.
   */
  private static WeakReference<NotificationBridgePlugin> active =
      new WeakReference<>(null);
  private NotificationPresenter presenter;
  private OngoingNotificationPresenter ongoing;
  private HostCloseStore hostClose;

  private interface Command {
    JSONObject run() throws JSONException;
  }

  /**
   * Missing or mistyped call keys throw JSONException inside the command, so they reject with the
   * same code as runtime failures, and the cause is lost.
   */
  private void execute(PluginCall call, Command command) {
    try {
      call.resolve(JSObject.fromJSONObject(command.run()));
    } catch (Exception ignored) {
      call.reject("notification_native_unavailable");
    }
  }

  // Rethrows any exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  @Override
  public void load() {
    presenter = new NotificationPresenter(getContext());
    presenter.createChannels();
    ongoing = new OngoingNotificationPresenter(getContext());
    ongoing.createChannel();
    hostClose = new HostCloseStore(getContext());
    active = new WeakReference<>(this);
  }

  static void signalChange() {
    signalChange("presentation");
  }

  static void signalChange(String reason) {
    NotificationBridgePlugin plugin = active.get();
    if (plugin != null) {
      // The final true asks Capacitor to keep the event until a listener is attached.
      plugin.notifyListeners(
          "changed",
          new JSObject().put("reason", reason),
          true
      );
    }
  }

  @PluginMethod
  public void token(PluginCall call) {
    // Auto-init is switched on before fetching and off before deleting, so token state and
    // auto-init move together; both calls resolve asynchronously in the completion listener.
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance()
        .getToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful())
            call.resolve(new JSObject().put("value", task.getResult()));
          else call.reject("notification_token_unavailable");
        });
  }

  @PluginMethod
  public void deleteToken(PluginCall call) {
    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    FirebaseMessaging.getInstance()
        .deleteToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) call.resolve(new JSObject().put("ok", true));
          else call.reject("notification_token_delete_failed");
        });
  }

  @PluginMethod
  public void bind(PluginCall call) {
    execute(
        call,
        () -> presenter.bind(
            call.getData().getLong("expectedRevision"),
            call.getData().getJSONObject("binding")
        )
    );
  }

  @PluginMethod
  public void status(PluginCall call) {
    execute(call, () -> presenter.status());
  }

  @PluginMethod
  public void updatePreferences(PluginCall call) {
    execute(
        call,
        () -> presenter.updatePreferences(
            call.getData().getJSONObject("recipient"),
            call.getData().getJSONObject("preferences")
        )
    );
  }

  @PluginMethod
  public void present(PluginCall call) {
    execute(
        call,
        () -> presenter.present(call.getData().getJSONObject("notification"), false)
    );
  }

  @PluginMethod
  public void observations(PluginCall call) {
    execute(
        call,
        () -> presenter.observations(
            call.getData().getJSONObject("recipient")
        )
    );
  }

  @PluginMethod
  public void pendingActions(PluginCall call) {
    // Acknowledge is true only when explicitly true; a missing or null value means false.
    execute(
        call,
        () -> presenter.pendingActions(
            call.getData().getJSONObject("recipient"),
            call.getString("reference"),
            Boolean.TRUE.equals(
                call.getBoolean("acknowledge")
            )
        )
    );
  }

  @PluginMethod
  public void clearRoom(PluginCall call) {
    execute(
        call,
        () -> presenter.clearRoom(
            call.getData().getJSONObject("recipient"),
            call.getString("roomId"),
            call.getData().opt("upTo")
        )
    );
  }

  @PluginMethod
  public void clearOwner(PluginCall call) {
    execute(
        call,
        () -> presenter.clearOwner(
            call.getData().getJSONObject("recipient")
        )
    );
  }

  @PluginMethod
  public void invalidateSession(PluginCall call) {
    execute(
        call,
        () -> {
          // Every cleanup step is attempted even after one fails; only the first failure is kept
          // and rethrown at the end. The host-close steps are skipped when the store was never
          // created.
          Exception failure = null;
          if (hostClose != null) {
            try {
              hostClose.invalidate();
            } catch (Exception error) {
              failure = error;
            }
            try {
              HostCloseJobService.cancel(getContext());
            } catch (Exception error) {
              if (failure == null) failure = error;
            }
            try {
              getContext().stopService(
                  new Intent(
                      getContext(),
                      HostCloseLifecycleService.class
                  )
              );
            } catch (Exception error) {
              if (failure == null) failure = error;
            }
          }
          try {
            ongoing.clear();
          } catch (Exception error) {
            if (failure == null) failure = error;
          }
          JSONObject result = null;
          try {
            // Passing null as the recipient here, unlike the clearOwner method, which passes the
            // call's recipient.
            result = presenter.clearOwner(null);
          } catch (Exception error) {
            if (failure == null) failure = error;
          }
          if (failure != null) throw sneakyThrow(failure);
          return result;
        }
    );
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    String channelId = call.getString("channelId");
    // Only these three channel ids are accepted; a null id opens the app-level notification page
    // instead of a channel page.
    if (channelId != null && !NotificationPayloadV2.oneOf(
            channelId,
            "melbelio_messages",
            "melbelio_service",
            "melbelio_ongoing"
        )) {
      call.reject("notification_channel_invalid");
      return;
    }
    Intent intent;
    // Channel settings need Android O or later; older releases get the app details page for this
    // package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(
          channelId == null
              ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
              : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
      )
          .putExtra(
              Settings.EXTRA_APP_PACKAGE,
              getContext().getPackageName()
          );
      if (channelId != null) intent.putExtra(
          Settings.EXTRA_CHANNEL_ID,
          channelId
      );
    } else {
      intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse(
              "package:" + getContext().getPackageName()
          )
      );
    }
    getActivity().startActivity(intent);
    // Resolves once the activity has been started, not when the user leaves settings.
    call.resolve();
  }

  @PluginMethod
  public void hostContext(PluginCall call) {
    execute(
        call,
        () -> {
          JSONObject result =
              hostClose.hostContext(call.getData());
          // Job cancellation and service reconciliation happen only on ok, so a rejected context
          // leaves the scheduled state as it was.
          if (result.optBoolean("ok")) {
            HostCloseJobService.cancel(
                getContext()
            );
            HostCloseLifecycleService.reconcile(
                getContext()
            );
          }
          return result;
        }
    );
  }

  @PluginMethod
  public void applyHostCloseGrants(PluginCall call) {
    execute(
        call,
        () -> {
          JSONObject android =
              call.getData().optJSONObject(
                  "androidTaskClose"
              );
          // Grants for a task close the presenter does not own are refused with binding_changed
          // before the store is touched.
          if (android != null
              && !presenter.ownsHostTaskGrant(
                  android
              )) {
            return new JSONObject()
                .put("ok", false)
                .put(
                    "code",
                    "binding_changed"
                );
          }
          // The current wall-clock time is passed so the store judges the grants against it.
          JSONObject result =
              hostClose.apply(
                  call.getData(),
                  System.currentTimeMillis()
              );
          if (result.optBoolean("ok")) {
            HostCloseJobService.cancel(
                getContext()
            );
            HostCloseLifecycleService.reconcile(
                getContext()
            );
          }
          return result;
        }
    );
  }

  @PluginMethod
  public void clearHostCloseGrants(PluginCall call) {
    execute(
        call,
        () -> {
          JSONObject result =
              hostClose.clear(
                  call.getData()
              );
          // The same follow-up as after apply runs only on ok.
          if (result.optBoolean("ok")) {
            HostCloseJobService.cancel(
                getContext()
            );
            HostCloseLifecycleService.reconcile(
                getContext()
            );
          }
          return result;
        }
    );
  }

  @PluginMethod
  public void applyOngoing(PluginCall call) {
    // The whole call payload is forwarded unchanged.
    execute(call, () -> ongoing.apply(call.getData()));
  }

  @PluginMethod
  public void confirmOngoingStop(PluginCall call) {
    execute(
        call,
        () -> ongoing.confirmStop(
            call.getData()
                .getJSONObject("recipient"),
            call.getString("reference"),
            call.getData()
                .getJSONObject("snapshot")
        )
    );
  }

  @PluginMethod
  public void claimOngoingStop(PluginCall call) {
    execute(
        call,
        () -> ongoing.claimStop(
            call.getData()
                .getJSONObject("recipient"),
            call.getString("reference")
        )
    );
  }

  @PluginMethod
  public void clearOngoing(PluginCall call) {
    execute(call, () -> ongoing.clear());
  }

  @PluginMethod
  public void ongoingStatus(PluginCall call) {
    execute(call, () -> ongoing.status());
  }

  @PluginMethod
  public void ongoingActions(PluginCall call) {
    // Mirrors pendingActions, but for the ongoing presenter.
    execute(
        call,
        () -> ongoing.pendingActions(
            call.getData()
                .getJSONObject("recipient"),
            call.getString("reference"),
            Boolean.TRUE.equals(
                call.getBoolean("acknowledge")
            )
        )
    );
  }
}
