package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (FCM's servers can't be reached here), read from
 * the delivered intent's extras: the data is every string extra but the transport's own keys
 * (google.*, gcm.*, from, message_type, collapse_key); google.sent_time and google.ttl give the
 * sent time and time to live.
 */
public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type")
                    && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public long getSentTime() {
        return number("google.sent_time");
    }

    public int getTtl() {
        return (int) number("google.ttl");
    }

    // A missing or unreadable value is 0.
    private long number(String key) {
        Object value = extras.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value instanceof String ? Long.parseLong((String) value) : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
