package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's BridgeActivity (Capacitor's native runtime is not served here): an
 * activity that shows the bridge's one WebView. Plugins are registered before onCreate, which
 * builds the bridge with them and with the installed PushNotifications plugin; start, pause,
 * resume, stop, destroy and activity results are handed on to the bridge.
 */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPlugin(PushNotificationsPlugin.class);
        bridge = new Bridge(this, pluginClasses);
        setContentView(bridge.getWebView());
    }

    @Override
    public void onStart() {
        super.onStart();
        bridge.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        bridge.onStop();
    }

    @Override
    public void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
