package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall (Capacitor's native runtime is not served here): one call
 * from the page, with its data; what the plugin resolves or rejects goes to the caller's receiver.
 */
public final class PluginCall {
    /**
     * Gets data on resolve, or the error code on reject (data is then null).
     */
    public interface Receiver {
        void received(JSObject data, String error);
    }

    private final String callbackId;
    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(String callbackId, JSObject data, Receiver receiver) {
        this.callbackId = callbackId;
        this.data = data;
        this.receiver = receiver;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve(JSObject result) {
        receiver.received(result, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String code) {
        receiver.received(null, code);
    }
}
