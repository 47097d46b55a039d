/*
 * Keeps a persisted JSON projection of one recipient's ongoing search and plot-wait operations and
 * mirrors it as low-importance ongoing notifications. Every entry point takes the shared static
 * LOCK, loads the document from SharedPreferences, changes it, and saves it, which bumps a stored
 * revision counter. apply rebuilds the rows from a batch of server snapshots, and applyTerminal
 * records per-generation terminal barriers that keep later, not-newer snapshots from bringing a
 * row back. A tap moves a row into a pending open or stop state; claimStop and confirmStop then
 * take a pending stop through to removal, and pendingActions reports or consumes pending actions.
 * render, foregroundCandidate and HostCloseLifecycleService decide whether a row is posted under
 * its own tag or shown on the shared foreground card.
 */
package com.melbelio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LOCK is static, so presenters built from different contexts still take turns on the same
 * preferences file and notification set.
 */
final class OngoingNotificationPresenter {
    static final String CHANNEL = "melbelio_ongoing";
    static final String PREFERENCES = "melbelio_notification_ongoing_v2";
    /**
     * Marks notifications posted by this presenter; cancelExcept uses it to leave other
     * notifications alone, and cardIdentities passes it on to the card selector.
     */
    static final String OWNED_EXTRA = "melbelio.ongoing.owned";
    /**
     * Carries the row's tag inside the notification, so a row shown under the foreground id rather
     * than its own tag can still be recognised by visible().
     */
    static final String ROW_TAG_EXTRA = "melbelio.ongoing.row_tag";
    /**
     * Holds the HostCloseLedger operation token, which HostCloseCardSelector compares to match
     * cards with operations.
     */
    static final String HOST_OPERATION_EXTRA = "melbelio.ongoing.host_operation";

    /**
     * Returned by foregroundCandidate: either a freshly built notification with a null sourceTag
     * and the foreground id, or an existing status-bar entry to adopt, with that entry's own tag
     * and id.
     */
    static final class ForegroundCandidate {
        final Notification notification;
        final String sourceTag;
        final int sourceId;

        ForegroundCandidate(Notification notification, String sourceTag, int sourceId) {
            this.notification = notification;
            this.sourceTag = sourceTag;
            this.sourceId = sourceId;
        }
    }
    /**
     * Carries a row's open, stop or dismiss UUID in each PendingIntent; acceptTap and dismiss look
     * rows up by this value.
     */
    static final String ACTION_EXTRA = "melbelio.ongoing.action";
    /**
     * Caps the number of distinct barrier keys; applyTerminal refuses a new key at this count but
     * may still overwrite an existing key.
     */
    static final int TERMINAL_BARRIER_LIMIT = 256;
    private static final Object LOCK = new Object();
    private final Context context;
    /**
     * Holds two entries, "state" with the JSON document and "revision" with a long counter; save
     * writes both in one edit.
     */
    private final SharedPreferences preferences;
    private final NotificationManager manager;

    OngoingNotificationPresenter(Context context) {
        // The application context is kept, so the presenter does not hold on to an activity or
        // service.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    JSONObject status() throws JSONException {
        synchronized (LOCK) {
            createChannel();
            // Pruning can save and bump the revision, so it runs before revision() is read, and
            // the reported value already includes its effect.
            prune(load());
            return result(true, "ready").put("schemaVersion", 2)
                .put("projectionRevision", revision()).put("ongoingPresenter", true)
                .put("channelId", CHANNEL).put("channelEnabled", channelEnabled())
                .put("permission", NotificationManagerCompat.from(context).areNotificationsEnabled() ? "granted" : "denied");
        }
    }

    void createChannel() {
        // Notification channels exist only from API 26, so on older devices there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "\u041f\u043e\u0438\u0441\u043a \u0438 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0441\u044e\u0436\u0435\u0442\u0430", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("\u0422\u0435\u043a\u0443\u0449\u0435\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043f\u043e\u0438\u0441\u043a\u0430 \u043d\u0430\u043f\u0430\u0440\u043d\u0438\u043a\u0430 \u0438 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u043e\u0442\u043a\u043b\u0438\u043a\u0430");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(null, null);
        channel.enableVibration(false);
        // render calls this before posting, so the channel exists before any notify on this id.
        manager.createNotificationChannel(channel);
    }

    JSONObject apply(JSONObject request) throws JSONException {
        synchronized (LOCK) {
            // Optimistic concurrency: the caller must echo the current stored revision. The type
            // check refuses strings and doubles, which getLong would otherwise coerce, and the key
            // set must match exactly.
            if (!NotificationPayloadV2.exact(request, "expectedRevision", "recipient", "settings", "policy", "snapshots", "transitMs", "deviceEnabled")
                    || !(request.opt("expectedRevision") instanceof Integer || request.opt("expectedRevision") instanceof Long)
                    || request.getLong("expectedRevision") != revision()) {
                return result(false, "stale_projection");
            }
            JSONObject recipient = request.optJSONObject("recipient");
            JSONObject settings = request.optJSONObject("settings");
            JSONObject policy = request.optJSONObject("policy");
            // A negative bootCount means BOOT_COUNT is unreadable; expired() would then treat
            // every row as expired at once, so the batch is refused here instead.
            if (!NotificationPayloadV2.owner(recipient)
                    || !NotificationPayloadV2.exact(settings, "revision", "enabled", "ongoingEnabled")
                    || !NotificationPayloadV2.decimal(settings.opt("revision"))
                    || !(request.opt("deviceEnabled") instanceof Boolean) || !(settings.opt("enabled") instanceof Boolean)
                    || !(settings.opt("ongoingEnabled") instanceof Boolean) || !NotificationPresenter.policy(policy)
                    || !(request.opt("transitMs") instanceof Number) || !Double.isFinite(request.getDouble("transitMs"))
                    || request.getDouble("transitMs") < 0 || request.optJSONArray("snapshots") == null || bootCount() < 0) {
                return result(false, "invalid_snapshot");
            }
            // Any return before save leaves the stored state and revision untouched; barrier
            // pruning on previous changes only the in-memory copy.
            JSONObject previous = load();
            // Expired barriers are dropped before being copied into next, so they cannot block
            // snapshots in this batch.
            pruneTerminalBarriers(previous, System.currentTimeMillis());
            // Decides whether rows and barriers carry over from the previous state; for a
            // different owner, next starts from empty().
            boolean sameOwner = NotificationPayloadV2.sameOwner(recipient, previous.optJSONObject("recipient"));
            if (sameOwner && NotificationPayloadV2.decimal(previous.opt("settingsRevision"))) {
                // Revisions are decimal strings compared as BigInteger, so any length works and
                // the order is numeric: incoming "9" against current "10" gives stale_settings,
                // where a string comparison would accept it. An equal revision is accepted.
                BigInteger incoming = new BigInteger(settings.getString("revision"));
                BigInteger current = new BigInteger(previous.getString("settingsRevision"));
                if (incoming.compareTo(current) < 0) {
                    return result(false, "stale_settings");
                }
            }
            // Runs whatever sameOwner returned: a stored recipient with the same userId and a
            // higher accountEpoch rejects the request.
            if (NotificationPayloadV2.owner(previous.optJSONObject("recipient"))
                    && recipient.getString("userId").equals(previous.getJSONObject("recipient").getString("userId"))
                    && new BigInteger(recipient.getString("accountEpoch")).compareTo(
                        new BigInteger(previous.getJSONObject("recipient").getString("accountEpoch"))) < 0) {
                return result(false, "stale_account");
            }
            // The stored enabled flag is the AND of the device flag and both settings flags. Rows
            // are still kept when it is false; render then marks them unposted and cancels them.
            JSONObject next = empty().put("recipient", NotificationPayloadV2.copy(recipient))
                    .put("settingsRevision", settings.getString("revision"))
                    .put("enabled", request.getBoolean("deviceEnabled")
                        && settings.getBoolean("enabled") && settings.getBoolean("ongoingEnabled"))
                    .put("policy", NotificationPayloadV2.copy(policy));
            if (sameOwner) {
                next.put("terminalBarriers", NotificationPayloadV2.copy(previous.getJSONObject("terminalBarriers")));
            }
            // rows belongs to next, so a previous row not repeated in this batch is dropped, and
            // render's cancelExcept removes its notification.
            JSONObject rows = next.getJSONObject("rows");
            JSONArray snapshots = request.getJSONArray("snapshots");
            // The limit counts every snapshot in the batch, terminal or barrier-blocked ones
            // included.
            if (snapshots.length() > policy.getInt("entryLimit")) return result(false, "capacity_unavailable");
            ArrayList<String> active = new ArrayList<>();
            for (int index = 0; index < snapshots.length(); index++) {
                // snapshot() validates and copies; any invalid element or recipient mismatch
                // rejects the whole batch, not just that entry.
                JSONObject snapshot = snapshot(snapshots.optJSONObject(index));
                if (snapshot == null || !NotificationPayloadV2.sameOwner(
                        recipient, snapshot.getJSONObject("recipient"))) {
                    return result(false, "invalid_snapshot");
                }
                String key = key(snapshot);
                // One row per kind:id, so a batch naming the same operation twice is refused.
                if (active.contains(key)) return result(false, "invalid_snapshot");
                active.add(key);
                JSONObject existing = sameOwner
                    ? previous.getJSONObject("rows").optJSONObject(key) : null;
                // Compares generation first, then revision. Existing gen 3 rev 5 with incoming gen
                // 3 rev 4 gives stale_operation; incoming gen 4 rev 1 passes.
                if (existing != null && older(snapshot, existing.getJSONObject("snapshot"))) {
                    return result(false, "stale_operation");
                }
                // Terminal or barrier-blocked snapshots are left out of next, which removes any
                // existing row. They were already added to active, so duplicates are still caught.
                if (terminal(snapshot) || blockedByTerminal(next, snapshot)) continue;
                // In the same generation the row keeps its UUIDs and its dismissed, posted and
                // pending fields, so the PendingIntents in a shown notification stay valid. A new
                // generation gets fresh UUIDs and clears dismissal.
                JSONObject row = existing != null && sameGeneration(snapshot, existing.getJSONObject("snapshot"))
                    ? NotificationPayloadV2.copy(existing) : new JSONObject().put("dismissed", false)
                    .put("posted", false).put("stopIssued", false)
                    .put("open", UUID.randomUUID().toString()).put("stop", UUID.randomUUID().toString())
                    .put("dismiss", UUID.randomUUID().toString());
                row.put("snapshot", snapshot);
                if (snapshot.isNull("expiresAt")) {
                    row.put("expiresElapsed", JSONObject.NULL);
                } else {
                    // The time left comes from the server's own clock difference minus transit,
                    // then is anchored to elapsedRealtime, so changes to the device wall clock do
                    // not move it. Example: expiresAt minus serverNow of 60000 and transitMs of
                    // 1500 give a deadline 58500 ms from now.
                    double remaining = NotificationPayloadV2.utc(snapshot.get("expiresAt"))
                        - NotificationPayloadV2.utc(snapshot.get("serverNow")) - request.getDouble("transitMs");
                    // A snapshot already past its expiry after transit is left out, just like a
                    // terminal one.
                    if (remaining <= 0) continue;
                    // Guards the addition on the next line against long overflow for very distant
                    // expiries.
                    if (remaining > Long.MAX_VALUE - SystemClock.elapsedRealtime()) continue;
                    row.put("expiresElapsed", SystemClock.elapsedRealtime() + (long) remaining);
                }
                rows.put(key, row);
            }
            // save runs before render, and render saves again, so the returned revision is at
            // least two higher than expectedRevision.
            save(next);
            render(next);
            return result(true, "reconciled").put("projectionRevision", revision());
        }
    }

    /**
     * Records a barrier for the operation's generation even when no row exists. The matching row
     * is removed only while it is still active, in the same generation and at revision "1".
     */
    JSONObject applyTerminal(OngoingTerminalPayloadV2 terminal) throws JSONException {
        synchronized (LOCK) {
            if (terminal == null) return result(false, "invalid_terminal");
            JSONObject value = terminal.value;
            JSONObject recipient = value.getJSONObject("recipient");
            JSONObject state = load();
            JSONObject current = state.optJSONObject("recipient");
            // With no stored recipient the terminal is accepted, and its recipient is adopted
            // below.
            if (current != null && !NotificationPayloadV2.sameOwner(recipient, current)) {
                return result(false, "owner_mismatch");
            }
            // Pruning first lets expired barriers free capacity; the pruned result is only stored
            // by the save further down, so the capacity_unavailable return discards it.
            pruneTerminalBarriers(state, System.currentTimeMillis());
            JSONObject operation = value.getJSONObject("operation");
            JSONObject barriers = state.getJSONObject("terminalBarriers");
            String barrierKey = barrierKey(operation);
            if (!barriers.has(barrierKey) && barriers.length() >= TERMINAL_BARRIER_LIMIT) {
                return result(false, "capacity_unavailable");
            }
            JSONObject existingBarrier = barriers.optJSONObject(barrierKey);
            // Keeps the later of the stored and incoming expiry, so a repeated terminal never
            // shortens a barrier.
            String barrierExpiry = value.getString("expiresAt");
            if (existingBarrier != null) {
                long existingExpiry = NotificationPayloadV2.utc(existingBarrier.get("expiresAt"));
                if (existingExpiry > terminal.expiresAt) barrierExpiry = existingBarrier.getString("expiresAt");
            }
            barriers.put(barrierKey, new JSONObject()
                .put("operation", NotificationPayloadV2.copy(operation)).put("expiresAt", barrierExpiry));
            if (current == null) state.put("recipient", NotificationPayloadV2.copy(recipient));
            JSONObject rows = state.getJSONObject("rows");
            // The row is looked up by kind:id. Barriers are stored with revision "2" and block
            // revisions up to 2, so a same-generation row at revision "1" is superseded and
            // removed here.
            JSONObject row = rows.optJSONObject(operation.getString("kind") + ":" + operation.getString("id"));
            String removedTag = null;
            if (row != null) {
                JSONObject active = row.optJSONObject("snapshot");
                JSONObject source = active == null ? null : active.optJSONObject("operation");
                if ("active".equals(active == null ? null : active.opt("state"))
                        && NotificationPayloadV2.exact(source, "kind", "id", "generation", "revision")
                        && operation.getString("kind").equals(source.opt("kind"))
                        && operation.getString("id").equals(source.opt("id"))
                        && operation.getString("generation").equals(source.opt("generation"))
                        && "1".equals(source.opt("revision"))) {
                    removedTag = tag(row);
                    rows.remove(key(active));
                }
            }
            save(state);
            // Cancelled only after the state is saved; id 0 matches how render posts tagged rows.
            if (removedTag != null) manager.cancel(removedTag, 0);
            // Called for every accepted terminal, whether or not a row was removed.
            HostCloseLifecycleService.retireOperation(context, operation);
            return result(true, removedTag == null ? "terminal_barrier_recorded" : "terminal_applied")
                .put("projectionRevision", revision());
        }
    }

    /**
     * With a null reference, lists all pending references. With a reference, returns that row's
     * action, which is "stop" when it equals the row's stop UUID and "open" otherwise.
     * confirmedOnly consumes a pending open and refuses a stop, which goes through claimStop and
     * confirmStop instead.
     */
    JSONObject pendingActions(JSONObject target, String reference, boolean confirmedOnly) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            prune(state);
            if (!NotificationPayloadV2.sameOwner(target, state.optJSONObject("recipient"))) {
                return result(false, "owner_mismatch");
            }
            JSONArray pending = new JSONArray();
            JSONObject rows = state.getJSONObject("rows");
            for (String key : keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                if (!row.has("pending")) continue;
                String action = row.getString("pending");
                pending.put(action);
                if (reference != null && reference.equals(action)) {
                    JSONObject snapshot = row.getJSONObject("snapshot");
                    String kind = action.equals(row.getString("stop")) ? "stop" : "open";
                    if (confirmedOnly && "stop".equals(kind)) return result(false, "unconfirmed");
                    // Removing pending and pendingUntil consumes the open action, so a second
                    // confirmed lookup finds nothing.
                    if (confirmedOnly) {
                        row.remove("pending");
                        row.remove("pendingUntil");
                        save(state);
                    }
                    return result(true, "action").put("reference", reference)
                        .put("action", kind).put("snapshot", NotificationPayloadV2.copy(snapshot));
                }
            }
            // A reference that matches no pending row gives action_unavailable; the collected list
            // is only returned when no reference was given.
            return reference == null
                ? result(true, "actions").put("references", pending)
                : result(false, "action_unavailable");
        }
    }

    /**
     * A stop can be claimed only while the row's pending reference is its stop UUID and
     * stopPending is set. It can be claimed once: stopIssued makes later claims return
     * stop_unconfirmed until confirmStop removes the row or prune clears the flags.
     */
    JSONObject claimStop(JSONObject target, String reference) throws JSONException {
        synchronized (LOCK) {
            if (!NotificationPayloadV2.matches(NotificationPayloadV2.UUID, reference)) {
                return result(false, "action_unavailable");
            }
            JSONObject state = load();
            prune(state);
            if (!NotificationPayloadV2.sameOwner(target, state.optJSONObject("recipient"))) {
                return result(false, "owner_mismatch");
            }
            JSONObject rows = state.getJSONObject("rows");
            for (String key : keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                if (!reference.equals(row.optString("pending")) || !reference.equals(row.optString("stop"))
                        || !row.optBoolean("stopPending")) continue;
                if (row.optBoolean("stopIssued")) return result(false, "stop_unconfirmed");
                // apply may have replaced the snapshot since the tap, so the stop action is
                // checked again against the current one.
                if (!actionAllowed(row.getJSONObject("snapshot"), "stop")) {
                    return result(false, "stale_operation");
                }
                // Saved without a render, because the notification already shows the pending stop
                // state set by acceptTap.
                row.put("stopIssued", true);
                save(state);
                return result(true, "claimed").put("snapshot",
                    NotificationPayloadV2.copy(row.getJSONObject("snapshot")));
            }
            return result(false, "action_unavailable");
        }
    }

    /**
     * Needs a cancelled snapshot for the row named by its kind:id, from the same generation and
     * not older, plus a prior claimStop (stopIssued). Only then are the row and its tagged
     * notification removed.
     */
    JSONObject confirmStop(JSONObject target, String reference, JSONObject payload) throws JSONException {
        synchronized (LOCK) {
            JSONObject snapshot = snapshot(payload);
            JSONObject state = load();
            if (snapshot == null || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID, reference)
                    || !"cancelled".equals(snapshot.optString("state"))
                    || !NotificationPayloadV2.sameOwner(target, state.optJSONObject("recipient"))
                    || !NotificationPayloadV2.sameOwner(target, snapshot.getJSONObject("recipient"))) {
                return result(false, "unconfirmed");
            }
            JSONObject rows = state.getJSONObject("rows");
            JSONObject row = rows.optJSONObject(key(snapshot));
            if (row == null || !row.optBoolean("stopPending")
                    || !row.optBoolean("stopIssued")
                    || !reference.equals(row.optString("pending"))
                    || !reference.equals(row.optString("stop"))
                    || !sameGeneration(snapshot, row.getJSONObject("snapshot"))
                    || older(snapshot, row.getJSONObject("snapshot"))) {
                return result(false, "stale_operation");
            }
            // No barrier is recorded, so a later apply could recreate the row from an active
            // snapshot of a newer revision.
            rows.remove(key(snapshot));
            save(state);
            manager.cancel(tag(row), 0);
            return result(true, "cancelled");
        }
    }

    /**
     * Handles content and action taps. The reference is matched against each row's open or stop
     * UUID, skipping dismissed rows and actions the snapshot no longer allows. It returns true
     * when the tap was recorded or absorbed.
     */
    boolean acceptTap(Intent intent) throws JSONException {
        synchronized (LOCK) {
            String reference = intent == null ? null : intent.getStringExtra(ACTION_EXTRA);
            if (!NotificationPayloadV2.matches(NotificationPayloadV2.UUID, reference)) return false;
            JSONObject state = load();
            prune(state);
            // Taps are ignored while the projection is disabled, even if stale notifications are
            // still on screen.
            if (!state.getBoolean("enabled")) return false;
            JSONObject rows = state.getJSONObject("rows");
            for (String key : keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                JSONObject snapshot = row.getJSONObject("snapshot");
                String action = reference.equals(row.optString("open")) ? "open"
                    : reference.equals(row.optString("stop")) ? "stop" : null;
                if (action == null || row.getBoolean("dismissed") || !actionAllowed(snapshot, action)) continue;
                // An open tap while a stop is pending is absorbed, so it cannot overwrite the
                // stop.
                if ("open".equals(action) && row.getString("stop").equals(row.optString("pending"))) return true;
                // The deadline is set only when the pending reference changes, so repeating a tap
                // does not extend it. With actionTtlMs 30000, a stop tap at elapsed 1000 sets
                // 31000, and the same tap at 20000 keeps 31000.
                if (!reference.equals(row.optString("pending"))) {
                    row.put("pendingUntil", SystemClock.elapsedRealtime()
                        + state.getJSONObject("policy").getLong("actionTtlMs"));
                }
                row.put("pending", reference);
                if ("stop".equals(action)) row.put("stopPending", true);
                save(state);
                // Re-rendering shows the stop-pending text and hides the stop button.
                render(state);
                return true;
            }
            return false;
        }
    }

    /**
     * Fired by the delete intent. The row is marked dismissed but kept, so a later apply in the
     * same generation keeps it hidden; there is no prune and no render here.
     */
    boolean dismiss(Intent intent) throws JSONException {
        synchronized (LOCK) {
            String reference = intent == null ? null : intent.getStringExtra(ACTION_EXTRA);
            if (!NotificationPayloadV2.matches(NotificationPayloadV2.UUID, reference)) return false;
            JSONObject state = load();
            JSONObject rows = state.getJSONObject("rows");
            for (String key : keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                if (!reference.equals(row.optString("dismiss"))) continue;
                row.put("dismissed", true);
                save(state);
                manager.cancel(tag(row), 0);
                return true;
            }
            return false;
        }
    }

    /**
     * The finally block cancels owned notifications and reconciles the lifecycle service even when
     * the save fails. JSONException is rethrown unchecked, so callers need no throws clause.
     */
    JSONObject clear() {
        try {
            synchronized (LOCK) {
                try {
                    save(empty());
                } finally {
                    // An empty keep list cancels every owned notification except the one under the
                    // foreground id.
                    cancelExcept(new ArrayList<>());
                    HostCloseLifecycleService.reconcile(context);
                }
                return result(true, "cleared").put("projectionRevision", revision());
            }
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    boolean channelEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() && channelConfigured();
    }

    /**
     * Below API 26 there are no channels, so this counts as configured. A missing channel or one
     * set to IMPORTANCE_NONE is not. From API 28 a blocked channel group also counts; a channel
     * with no group, or whose group cannot be found, counts as configured.
     */
    private boolean channelConfigured() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            || channel.getGroup() == null || manager.getNotificationChannelGroup(channel.getGroup()) == null
            || !manager.getNotificationChannelGroup(channel.getGroup()).isBlocked();
    }

    /**
     * Builds one Card per active notification, owned or not, in the same order as the array.
     * foregroundCandidate depends on that order to map adoptionIndex back to active[index].
     */
    private static ArrayList<HostCloseCardSelector.Card> cardIdentities(
            StatusBarNotification[] notifications) {
        ArrayList<HostCloseCardSelector.Card> cards = new ArrayList<>();
        for (StatusBarNotification status : notifications) {
            Bundle extras = status.getNotification().extras;
            cards.add(new HostCloseCardSelector.Card(extras.getString(ROW_TAG_EXTRA),
                extras.getString(HOST_OPERATION_EXTRA),
                status.getId() == HostCloseLifecycleService.FOREGROUND_ID,
                extras.getBoolean(OWNED_EXTRA)));
        }
        return cards;
    }

    private JSONObject load() throws JSONException {
        String encoded = preferences.getString("state", null);
        // A missing document gives an empty state without saving it, so the revision stays 0 until
        // something is saved.
        if (encoded == null) return empty();
        JSONObject value = new JSONObject(encoded);
        boolean valid = value.optInt("schemaVersion") == 2 && value.optJSONObject("rows") != null;
        // A malformed stored document throws instead of resetting, so callers fail rather than
        // silently lose barriers and rows.
        if (!valid) throw new JSONException("ongoing_storage_invalid");
        // Documents stored without terminalBarriers get an empty object in memory, which is
        // written back on the next save.
        if (!value.has("terminalBarriers")) {
            value.put("terminalBarriers", new JSONObject());
        } else if (value.optJSONObject("terminalBarriers") == null) {
            throw new JSONException("ongoing_storage_invalid");
        }
        return value;
    }

    /**
     * Stamps the current boot count; expired() treats every row as stale once it no longer
     * matches, because elapsedRealtime restarts at each boot.
     */
    private JSONObject empty() throws JSONException {
        return new JSONObject().put("schemaVersion", 2)
            .put("recipient", JSONObject.NULL).put("settingsRevision", JSONObject.NULL)
            .put("enabled", false).put("policy", JSONObject.NULL)
            .put("bootCount", bootCount()).put("rows", new JSONObject())
            .put("terminalBarriers", new JSONObject());
    }

    private void render(JSONObject state) throws JSONException {
        createChannel();
        ArrayList<String> keepTags = new ArrayList<>();
        ArrayList<JSONObject> pendingCards = new ArrayList<>();
        ArrayList<HostCloseCardSelector.Card> cards =
                cardIdentities(manager.getActiveNotifications());
        JSONObject rows = state.getJSONObject("rows");
        for (String key : keys(rows)) {
            JSONObject row = rows.getJSONObject(key);
            // When the projection or channel is disabled, each row is marked unposted and not
            // kept, so cancelExcept removes its notification.
            if (!state.getBoolean("enabled") || !channelEnabled()) {
                row.put("posted", false);
                continue;
            }
            if (row.getBoolean("dismissed") || expired(state, row)) continue;
            String tag = tag(row);
            // A row posted before but now absent (swiped or timed out) is neither reposted nor
            // kept.
            if (row.getBoolean("posted") && !visible(tag)) continue;
            keepTags.add(tag);
            row.put("posted", true);
            pendingCards.add(row);
        }
        // The posted flags are saved, and stale notifications cancelled, before anything new is
        // posted.
        save(state);
        cancelExcept(keepTags);
        // Post each kept row, updating the foreground card instead when it already shows that operation.
        for (JSONObject row : pendingCards) {
            JSONObject payload = row.getJSONObject("snapshot");
            String tag = tag(row), token;
            try {
                token = HostCloseLedger.operationToken(payload.getJSONObject("operation"));
            } catch (Exception exception) { throw new JSONException("ongoing_identity_unavailable"); }
            Notification notification = notification(row);
            // The row's own tagged copy is cancelled, so the operation appears only on the
            // foreground card.
            if (HostCloseCardSelector.updatesForeground(tag, token, cards)) {
                manager.notify(HostCloseLifecycleService.FOREGROUND_ID, notification);
                manager.cancel(tag, 0);
            } else {
                manager.notify(tag, 0, notification);
            }
        }
        // Runs after every post, so the lifecycle service sees the final set of notifications.
        HostCloseLifecycleService.reconcile(context);
    }

    private Notification notification(JSONObject row) throws JSONException {
        JSONObject snapshot = row.getJSONObject("snapshot");
        String tag = tag(row);
        boolean search = "search".equals(snapshot.getJSONObject("operation").getString("kind"));
        // Chooses the text in order: a pending stop first, then the unknown state, then the
        // operation kind.
        String stateText = row.optBoolean("stopPending")
            ? "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0435\u0449\u0451 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 Melbelio \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438."
            : "unknown".equals(snapshot.getString("state"))
            ? "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u043c \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a Melbelio."
            : search ? "\u0418\u0449\u0435\u043c \u043d\u0430\u043f\u0430\u0440\u043d\u0438\u043a\u0430. \u041c\u043e\u0436\u043d\u043e \u0441\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435."
            : "\u0416\u0434\u0451\u043c \u043e\u0442\u043a\u043b\u0438\u043a \u043d\u0430 \u0432\u0430\u0448 \u0441\u044e\u0436\u0435\u0442. \u041c\u043e\u0436\u043d\u043e \u0441\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435.";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_melbelio)
            .setContentTitle(search ? "\u041f\u043e\u0438\u0441\u043a \u043d\u0430\u043f\u0430\u0440\u043d\u0438\u043a\u0430" : "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u043a\u043b\u0438\u043a\u0430")
            .setContentText(stateText).setStyle(new NotificationCompat.BigTextStyle().bigText(stateText))
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(intent(row.getString("open"), false))
            .setDeleteIntent(intent(row.getString("dismiss"), true))
            .addAction(0, "\u041e\u0442\u043a\u0440\u044b\u0442\u044c", intent(row.getString("open"), false));
        // These extras identify the card for cancelExcept, visible() and HostCloseCardSelector.
        Bundle identity = new Bundle();
        identity.putBoolean(OWNED_EXTRA, true);
        identity.putString(ROW_TAG_EXTRA, tag);
        try {
            identity.putString(HOST_OPERATION_EXTRA,
                HostCloseLedger.operationToken(snapshot.getJSONObject("operation")));
        } catch (Exception exception) {
            throw new JSONException("ongoing_identity_unavailable");
        }
        builder.addExtras(identity);
        // The stop button shows only while the snapshot allows stop and no stop is pending, so a
        // stop cannot be sent twice from the card.
        if (actionAllowed(snapshot, "stop") && !row.optBoolean("stopPending")) {
            builder.addAction(0, "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", intent(row.getString("stop"), false));
        }
        if (!row.isNull("expiresElapsed")) {
            // Converts the stored deadline into a timeout from now, at least 1 ms. For
            // expiresElapsed 100000 at elapsed 99000 it is 1000 ms.
            builder.setTimeoutAfter(Math.max(1, row.getLong("expiresElapsed") - SystemClock.elapsedRealtime()));
        }
        return builder.build();
    }

    /**
     * Returns null when the projection is disabled, or when notifications are not visible and a
     * suppressed foreground is not allowed. Otherwise it walks the rows in key order, skips
     * dismissed or expired ones and those without an armed host token, and returns the first it
     * can use.
     */
    ForegroundCandidate foregroundCandidate() throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            prune(state);
            if (!state.optBoolean("enabled")) return null;
            boolean visible = channelEnabled();
            // The third argument is true when the POST_NOTIFICATIONS permission is denied.
            boolean suppressedForegroundAllowed = HostCloseWitnessPolicy.suppressedForegroundAllowed(Build.VERSION.SDK_INT,
                state.optBoolean("enabled"), ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED,
                channelConfigured());
            if (!visible && !suppressedForegroundAllowed) return null;
            HostCloseStore hostStore = new HostCloseStore(context);
            StatusBarNotification[] active = manager.getActiveNotifications();
            ArrayList<HostCloseCardSelector.Card> cards = cardIdentities(active);
            JSONObject rows = state.getJSONObject("rows");
            for (String key : keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                if (row.optBoolean("dismissed") || expired(state, row)) continue;
                JSONObject operation = row.getJSONObject("snapshot").getJSONObject("operation");
                String token;
                boolean armed;
                try {
                    token = HostCloseLedger.operationToken(operation);
                    armed = hostStore.hasArmedToken(token, System.currentTimeMillis());
                } catch (Exception exception) { continue; }
                if (!armed) continue;
                String tag = tag(row);
                // With notifications hidden, a fresh notification is built for the first armed
                // row, to be shown under the foreground id.
                if (suppressedForegroundAllowed && !visible) {
                    return new ForegroundCandidate(notification(row), null, HostCloseLifecycleService.FOREGROUND_ID);
                }
                // When visible, only an existing card chosen by the selector can be adopted; armed
                // rows without one are passed over.
                int index = HostCloseCardSelector.adoptionIndex(tag, token, cards);
                if (index >= 0) return new ForegroundCandidate(active[index].getNotification(),
                    active[index].getTag(), active[index].getId());
            }
            return null;
        }
    }

    /**
     * Touches only owned notifications, and never the one under the foreground id; each is
     * cancelled with its own tag and id.
     */
    private void cancelExcept(ArrayList<String> keepTags) {
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            if (!status.getNotification().extras.getBoolean(OWNED_EXTRA)
                    || status.getId() == HostCloseLifecycleService.FOREGROUND_ID) continue;
            if (!keepTags.contains(status.getTag())) manager.cancel(status.getTag(), status.getId());
        }
    }

    /**
     * A row counts as visible under its own tag or as the foreground card carrying its tag in
     * extras.
     */
    private boolean visible(String tag) {
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            if (tag.equals(status.getTag())) return true;
            if (status.getId() == HostCloseLifecycleService.FOREGROUND_ID
                    && tag.equals(status.getNotification().extras.getString(ROW_TAG_EXTRA))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every response is an object with ok and code, to which callers add fields such as
     * projectionRevision.
     */
    private static JSONObject result(boolean accepted, String code) throws JSONException {
        return new JSONObject().put("ok", accepted).put("code", code);
    }

    /**
     * Exact string match against the snapshot's actions array, which snapshot() guarantees holds
     * only "open" and "stop".
     */
    private static boolean actionAllowed(JSONObject snapshot, String action) throws JSONException {
        JSONArray actions = snapshot.getJSONArray("actions");
        for (int index = 0; index < actions.length(); index++) {
            if (action.equals(actions.get(index))) return true;
        }
        return false;
    }

    /**
     * Any state other than active or unknown (matched, cancelled, expired or closed) ends the row.
     */
    private static boolean terminal(JSONObject snapshot) {
        return !NotificationPayloadV2.oneOf(snapshot.opt("state"), "active", "unknown");
    }

    /**
     * The row key leaves out generation, so each operation has a single row across generations.
     */
    private static String key(JSONObject snapshot) throws JSONException {
        JSONObject operation = snapshot.getJSONObject("operation");
        return operation.getString("kind") + ":" + operation.getString("id");
    }

    /**
     * Adds generation, so a barrier affects only that generation of the operation.
     */
    private static String barrierKey(JSONObject operation) throws JSONException {
        return operation.getString("kind") + ":" + operation.getString("id")
            + ":" + operation.getString("generation");
    }

    /**
     * Blocks snapshots whose revision is at or below the barrier's. With a barrier at revision
     * "2", revisions 1 and 2 are blocked and 3 passes; a new generation has a different key and is
     * never blocked.
     */
    private boolean blockedByTerminal(JSONObject state, JSONObject snapshot) throws JSONException {
        JSONObject operation = snapshot.getJSONObject("operation");
        JSONObject barrier = state.getJSONObject("terminalBarriers")
            .optJSONObject(barrierKey(operation));
        if (barrier == null) return false;
        return new BigInteger(operation.getString("revision"))
            .compareTo(new BigInteger(barrier.getJSONObject("operation")
                .getString("revision"))) <= 0;
    }

    /**
     * Any malformed stored barrier throws instead of being dropped. Expiry is compared with the
     * wall clock because barrier expiries are UTC timestamps. Returns whether anything was
     * removed, so prune knows to save.
     */
    private boolean pruneTerminalBarriers(JSONObject state, long wallNow) throws JSONException {
        JSONObject barriers = state.getJSONObject("terminalBarriers");
        boolean changed = false;
        for (String key : keys(barriers)) {
            JSONObject barrier = barriers.optJSONObject(key);
            JSONObject operation = barrier == null
                ? null : barrier.optJSONObject("operation");
            // Long.MIN_VALUE stands for a missing or unparseable expiry, as in snapshot(), and is
            // rejected below.
            long expiry = barrier == null ? Long.MIN_VALUE
                : NotificationPayloadV2.utc(barrier.opt("expiresAt"));
            if (!NotificationPayloadV2.exact(barrier, "operation", "expiresAt")
                    || !NotificationPayloadV2.exact(
                        operation, "kind", "id", "generation", "revision")
                    || !NotificationPayloadV2.oneOf(
                        operation.opt("kind"), "search", "plot_wait")
                    || !NotificationPayloadV2.matches(
                        NotificationPayloadV2.UUID, operation.opt("id"))
                    || !NotificationPayloadV2.decimal(operation.opt("generation"))
                    || !"2".equals(operation.opt("revision"))
                    || !key.equals(barrierKey(operation)) || expiry == Long.MIN_VALUE) {
                throw new JSONException("ongoing_storage_invalid");
            }
            if (expiry <= wallNow) {
                barriers.remove(key);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Generation is compared as the exact string, unlike older(), which compares it numerically.
     */
    private static boolean sameGeneration(JSONObject left, JSONObject right) throws JSONException {
        return key(left).equals(key(right))
            && left.getJSONObject("operation").getString("generation").equals(
                right.getJSONObject("operation").getString("generation"));
    }

    /**
     * Example: candidate gen "2" rev "9" against existing gen "3" rev "1" is older; gen "3" rev
     * "1" against gen "3" rev "1" is not.
     */
    private static boolean older(JSONObject left, JSONObject current) throws JSONException {
        JSONObject candidate = left.getJSONObject("operation");
        JSONObject existing = current.getJSONObject("operation");
        int generation = new BigInteger(candidate.getString("generation"))
            .compareTo(new BigInteger(existing.getString("generation")));
        return generation < 0 || generation == 0 && new BigInteger(candidate.getString("revision"))
            .compareTo(new BigInteger(existing.getString("revision"))) < 0;
    }

    private long revision() {
        // Zero until the first save.
        return preferences.getLong("revision", 0);
    }

    private void save(JSONObject state) throws JSONException {
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        long next = Math.addExact(revision(), 1);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception so callers never go on to render state that was not stored.
        if (!preferences.edit().putString("state", state.toString())
                .putLong("revision", next).commit()) {
            throw new JSONException("ongoing_storage_unavailable");
        }
    }

    /**
     * Hashes the recipient, kind:id and generation, so a new generation gets a new tag and
     * cancelExcept removes the old card, while revisions within a generation keep the same tag.
     */
    private String tag(JSONObject row) throws JSONException {
        JSONObject snapshot = row.getJSONObject("snapshot");
        try {
            return "melbelio-ongoing-" + NotificationPayloadV2.sha256(
                snapshot.getJSONObject("recipient").toString() + ":" + key(snapshot) + ":"
                    + snapshot.getJSONObject("operation").getString("generation"));
        } catch (Exception exception) {
            throw new JSONException("ongoing_identity_unavailable");
        }
    }

    /**
     * With the boot count unreadable or changed since the state was stamped, every row counts as
     * expired, since stored elapsedRealtime deadlines come from another boot. A null
     * expiresElapsed never expires by time.
     */
    private boolean expired(JSONObject state, JSONObject row) {
        return bootCount() < 0 || state.optInt("bootCount", -1) != bootCount()
            || !row.isNull("expiresElapsed") && row.optLong("expiresElapsed") <= SystemClock.elapsedRealtime();
    }

    /**
     * Expired rows are cancelled and removed. A pending action past pendingUntil is dropped and
     * both stop flags are reset, so the row can be tapped again. Saves only when something
     * changed.
     */
    private void prune(JSONObject state) throws JSONException {
        JSONObject rows = state.getJSONObject("rows");
        boolean changed = pruneTerminalBarriers(state, System.currentTimeMillis());
        for (String key : keys(rows)) {
            JSONObject row = rows.getJSONObject(key);
            if (expired(state, row)) {
                manager.cancel(tag(row), 0);
                rows.remove(key);
                changed = true;
                continue;
            }
            if (row.has("pendingUntil") && row.getLong("pendingUntil") <= SystemClock.elapsedRealtime()) {
                row.remove("pending");
                row.remove("pendingUntil");
                row.put("stopPending", false).put("stopIssued", false);
                changed = true;
            }
        }
        if (changed) save(state);
    }

    /**
     * Validates and copies a candidate; it returns null on any failure, exceptions included, and
     * never throws.
     */
    static JSONObject snapshot(JSONObject candidate) {
        try {
            JSONObject value = NotificationPayloadV2.copy(candidate);
            if (!NotificationPayloadV2.exact(value, "schemaVersion", "recipient", "operation",
                    "state", "serverNow", "expiresAt", "actions")
                    || !Integer.valueOf(2).equals(value.opt("schemaVersion"))
                    || !NotificationPayloadV2.owner(value.optJSONObject("recipient"))) return null;
            JSONObject operation = value.optJSONObject("operation");
            if (!NotificationPayloadV2.exact(operation, "kind", "id", "generation", "revision")
                    || !NotificationPayloadV2.oneOf(operation.opt("kind"), "search", "plot_wait")
                    || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID, operation.opt("id"))
                    || !NotificationPayloadV2.decimal(operation.opt("generation"))
                    || !NotificationPayloadV2.decimal(operation.opt("revision"))
                    || !NotificationPayloadV2.oneOf(value.opt("state"),
                        "active", "matched", "cancelled", "expired", "closed", "unknown")) return null;
            long serverNow = NotificationPayloadV2.utc(value.opt("serverNow"));
            // A null expiresAt becomes Long.MAX_VALUE for the comparisons below; the checks still
            // test isNull directly where null matters.
            long expiry = value.isNull("expiresAt")
                ? Long.MAX_VALUE : NotificationPayloadV2.utc(value.opt("expiresAt"));
            if (serverNow == Long.MIN_VALUE || expiry == Long.MIN_VALUE) return null;
            boolean search = "search".equals(operation.getString("kind"));
            String state = value.getString("state");
            // An active search needs a future expiry, an active plot wait none; only a search past its expiry may be expired.
            if (("active".equals(state) && (search ? value.isNull("expiresAt") || expiry <= serverNow
                    : !value.isNull("expiresAt")))
                    || "expired".equals(state) && (!search || value.isNull("expiresAt") || expiry > serverNow))
                return null;
            // Actions may only be "open" and "stop", with no duplicates; stop is allowed only
            // while active.
            JSONArray actions = value.optJSONArray("actions");
            if (actions == null) return null;
            ArrayList<String> seen = new ArrayList<>();
            for (int index = 0; index < actions.length(); index++) {
                Object action = actions.get(index);
                if (!NotificationPayloadV2.oneOf(action, "open", "stop") || seen.contains(action)
                        || "stop".equals(action) && !"active".equals(state)) {
                    return null;
                }
                seen.add((String) action);
            }
            return value;
        } catch (Exception exception) {
            return null;
        }
    }

    private int bootCount() {
        // -1 when BOOT_COUNT is not available; callers treat a negative value as unusable.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private PendingIntent intent(String reference, boolean dismiss) {
        Intent intent = new Intent(context, dismiss
            ? OngoingNotificationDismissReceiver.class : MainActivity.class)
            .setAction("com.melbelio.app.ongoing." + reference)
            .putExtra(ACTION_EXTRA, reference);
        if (dismiss) {
            return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Copies the keys first, so callers such as prune and pruneTerminalBarriers can remove entries
     * while looping.
     */
    private static ArrayList<String> keys(JSONObject object) {
        ArrayList<String> values = new ArrayList<>();
        object.keys().forEachRemaining(values::add);
        return values;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
