/*
 * Keeps the host-close ledger and host key in one private preferences file and runs each ledger
 * operation through one of two paths: read() decodes the ledger and runs the step without saving,
 * while change() decodes it, runs the step and writes the encoded ledger back. The lock is static,
 * so separate store instances made by the activity, the lifecycle service and the job service take
 * turns. hostContext holds the lock across key creation and its ledger change; Java monitors are
 * reentrant, so the nested change() does not block.
 */
package com.melbelio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the HostCloseLedger as its encode() text in its own preferences, with the host key. Each
 * call decodes the ledger under one static lock, and every change is saved with a checked commit.
 */
final class HostCloseStore {
    /**
     * invalidate() clears this whole file, which removes both the "ledger" and the "hostKey"
     * entries at once.
     */
    static final String PREFERENCES = "melbelio_host_close_v2";
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    /**
     * Lets read() and change() run any ledger operation; a NoSuchAlgorithmException from the step
     * is rethrown as a JSONException, so callers handle a single exception type.
     */
    private interface Step<T> {
        T run(HostCloseLedger ledger) throws JSONException, NoSuchAlgorithmException;
    }

    /**
     * The application context is used, so a store made from an activity does not keep that
     * activity.
     */
    HostCloseStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    JSONObject hostContext(JSONObject value) throws JSONException {
        synchronized (LOCK) {
            String hostKey = preferences.getString("hostKey", null);
            if (hostKey == null) {
                // 32 random bytes give the 43 base64url characters that HostCloseLedger.SECRET
                // requires.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                hostKey = Base64.encodeToString(bytes,
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // The key is committed before the ledger change, so it survives even if the change
                // that follows fails.
                commit(preferences.edit().putString("hostKey", hostKey));
            }
            String key = hostKey;
            // The effectively final copy is needed because hostKey is reassigned above and the
            // lambda cannot capture it.
            return change(ledger -> ledger.hostContext(value, key));
        }
    }

    JSONObject apply(JSONObject value, long now) throws JSONException {
        return change(ledger -> ledger.apply(value, now));
    }

    JSONObject clear(JSONObject value) throws JSONException {
        return change(ledger -> ledger.clear(value));
    }

    /**
     * Wipes the ledger and the host key; the next hostContext makes a new key.
     */
    void invalidate() throws JSONException {
        synchronized (LOCK) {
            commit(preferences.edit().clear());
        }
    }

    boolean hasArmedGrants(long now) throws JSONException {
        return read(ledger -> ledger.hasArmedGrants(now));
    }

    boolean hasArmedToken(String token, long now) throws JSONException {
        return read(ledger -> ledger.hasArmedToken(token, now));
    }

    /**
     * Goes through change(), so the ledger is written back even when the returned count is zero.
     */
    int markTaskRemoved(long now) throws JSONException {
        return change(ledger -> ledger.markTaskRemoved(now));
    }

    List<HostCloseLedger.Dispatch> pending(long now) throws JSONException {
        return read(ledger -> ledger.pending(now));
    }

    boolean isPending(String capability, String documentId, long now) throws JSONException {
        return read(ledger -> ledger.isPending(capability, documentId, now));
    }

    boolean settle(String capability, String documentId, HostCloseLedger.Settlement settlement)
            throws JSONException {
        return change(ledger -> ledger.settle(capability, documentId, settlement));
    }

    boolean retire(JSONObject operation) throws JSONException {
        return change(ledger -> ledger.retire(operation));
    }

    long retryFloorMs() throws JSONException {
        return read(HostCloseLedger::retryFloorMs);
    }

    private HostCloseLedger load() throws JSONException {
        // Before the first save the "ledger" entry is absent, so decode is given null.
        return HostCloseLedger.decode(preferences.getString("ledger", null));
    }

    private <T> T read(Step<T> step) throws JSONException {
        synchronized (LOCK) {
            try {
                return step.run(load());
            } catch (NoSuchAlgorithmException error) {
                throw new JSONException("host_close_identity_unavailable");
            }
        }
    }

    private <T> T change(Step<T> step) throws JSONException {
        synchronized (LOCK) {
            // Each call starts from the saved text, so concurrent instances never work on a stale
            // in-memory ledger.
            HostCloseLedger ledger = load();
            T result;
            try {
                result = step.run(ledger);
            } catch (NoSuchAlgorithmException error) {
                throw new JSONException("host_close_identity_unavailable");
            }
            // If the step throws, this line is never reached and the changed in-memory ledger is
            // discarded, leaving the saved one as it was.
            commit(preferences.edit().putString("ledger", ledger.encode()));
            return result;
        }
    }

    // commit() writes synchronously; a failed write aborts the caller's operation.
    private static void commit(SharedPreferences.Editor editor) throws JSONException {
        // A false result from commit() becomes a JSONException, so a step whose write failed is
        // reported as failed to its caller.
        if (!editor.commit()) throw new JSONException("host_close_storage_unavailable");
    }
}
