package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in for Capacitor's PushNotifications plugin (Capacitor's native runtime is not served
 * here): the bridge loads it, and onNewToken hands a new token to its listeners as a retained
 * "registration" event.
 */
@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    private static volatile PushNotificationsPlugin active;

    @Override
    public void load() {
        active = this;
    }

    public static void onNewToken(String token) {
        PushNotificationsPlugin plugin = active;
        if (plugin != null) plugin.notifyListeners("registration", new JSObject().put("value", token), true);
    }
}
