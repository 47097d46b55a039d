package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's Plugin base class (Capacitor's native runtime is not served here). The
 * bridge makes one instance of each plugin and calls load(). A page listens to an event by calling
 * addListener with an eventName; events sent with retain while nobody listens wait for the first
 * listener.
 */
public class Plugin {
    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
            if (calls.isEmpty()) {
                if (retain) retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                return;
            }
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> waiting;
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) for (JSObject data : waiting) call.resolve(data);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnStart() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnStop() {
    }

    protected void handleOnDestroy() {
    }
}
