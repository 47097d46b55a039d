/*
 * Shows chat and event notifications for one bound recipient and installation, and keeps all
 * delivery state as one JSON object in private shared preferences. Most operations take a
 * process-wide lock, load that state, check the caller's owner against the stored binding, change
 * events, read marks or the binding, save, and only then post or cancel system notifications. A
 * successful bind must come first, because present and presentLegacy refuse a missing or
 * mismatched binding. A revision counter lets callers detect a rebinding they did not see. Taps
 * come back through acceptTap, which marks the event clicked so that pendingActions can report it
 * and consume it.
 */
package com.melbelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance reads and writes the same preferences file, so instances agree on state as long as
 * they go through the shared lock.
 */
final class NotificationPresenter {
    /**
     * The whole state lives under the single key "state" in this file. load and save read and
     * write that key.
     */
    static final String PREFERENCES = "melbelio_notification_delivery_v2";
    static final String MESSAGE_CHANNEL = "melbelio_messages";
    static final String SERVICE_CHANNEL = "melbelio_service";
    /**
     * Carries the event's random reference UUID in the tap intent. acceptTap reads it back to find
     * the event.
     */
    static final String TAP_EXTRA = "melbelio.notification.action";
    /**
     * Holds the recipient JSON in the posted notification's extras, so closeOwned can find
     * notifications by owner without loading state.
     */
    static final String OWNED_EXTRA = "melbelio.notification.owner";
    /**
     * Static, so every instance in the process runs its load-modify-save cycles one at a time.
     * Java monitors are reentrant, so nested calls such as tokenRotated calling clearOwner do not
     * deadlock.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences preferences;
    private final NotificationManager manager;
    NotificationPresenter(Context context) {
        // Holds the application context rather than the caller's, so a long-lived presenter does
        // not keep an activity alive.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the channels first so channelEnabled finds them on Android O and later.
     * channelsEnabled is true if either channel can show notifications, while permission reflects
     * only the app-level switch.
     */
    JSONObject capabilities() throws JSONException {
        createChannels();
        boolean messages = channelEnabled(MESSAGE_CHANNEL);
        boolean services = channelEnabled(SERVICE_CHANNEL);
        return new JSONObject()
            .put("permission", NotificationManagerCompat.from(context).areNotificationsEnabled() ? "granted" : "denied")
            .put("channelsEnabled", messages || services)
            .put("channelPermissions", new JSONObject().put(MESSAGE_CHANNEL, messages).put(SERVICE_CHANNEL, services))
            .put("systemPresenter", true)
            .put("ongoingPresenter", true)
            .put("ongoingTerminalReceiver", true);
    }

    /**
     * Runs on every capabilities or status call. Re-creating an existing channel does not reset
     * the importance the user picked.
     */
    void createChannels() {
        // Before Android O there are no channels, and channelEnabled then checks only the
        // app-level switch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel messages = new NotificationChannel(
            MESSAGE_CHANNEL,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Новые сообщения и фотографии в чатах");
        // With private visibility, the content of these notifications is hidden on a secure lock
        // screen.
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        messages.enableVibration(true);
        NotificationChannel services = new NotificationChannel(
            SERVICE_CHANNEL,
            "События",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        services.setDescription("Найденные собеседники, дружба и сюжеты");
        services.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        services.enableVibration(true);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(services);
    }

    /**
     * Uses optimistic concurrency. The caller passes the revision it last saw, and any bind or
     * clear in between changes it and yields binding_changed. Example: the stored revision is 5
     * and the caller passes 5; success stores 6, or 7 on an owner change, because that path bumps
     * the revision twice.
     */
    JSONObject bind(long expectedRevision, JSONObject binding) throws JSONException {
        synchronized (LOCK) {
            if (!validBinding(binding)) {
                return result(false, "binding_invalid");
            }
            JSONObject state = load();
            if (expectedRevision != state.getLong("revision")) {
                return result(false, "binding_changed");
            }
            JSONObject next = NotificationPayloadV2.copy(binding);
            JSONObject previous = state.optJSONObject("binding");
            JSONObject nextIdentity = next.getJSONObject("recipient");
            JSONObject nextInstallation = next.getJSONObject("installation");
            JSONObject rotated = state.optJSONObject("rotatedInstallation");
            // After tokenRotated, the installation bound at rotation time is remembered. Rebinding
            // the same installation hash is refused until its epoch is strictly newer. Example:
            // rotated epoch "7" with next epoch "7" is refused, while "8" passes. Epochs are
            // compared as BigInteger because they are decimal strings that may exceed a long.
            if (rotated != null
                && rotated.getString("installationHash").equals(nextInstallation.getString("installationHash"))
                && new java.math.BigInteger(rotated.getString("installationEpoch"))
                    .compareTo(new java.math.BigInteger(nextInstallation.getString("installationEpoch"))) >= 0) {
                return result(false, "rotated_endpoint_requires_registration");
            }
            if (previous != null) {
                JSONObject previousIdentity = previous.getJSONObject("recipient");
                JSONObject previousInstallation = previous.getJSONObject("installation");
                // For the same user, a lower accountEpoch is stale. Equal epochs pass because the
                // test is strictly greater. Example: previous "4" and next "3" returns
                // account_epoch_stale, while "4" and "4" continues.
                if (previousIdentity.getString("userId").equals(nextIdentity.getString("userId"))
                    && new java.math.BigInteger(previousIdentity.getString("accountEpoch"))
                        .compareTo(new java.math.BigInteger(nextIdentity.getString("accountEpoch"))) > 0) {
                    return result(false, "account_epoch_stale");
                }
                // Applies the same strict rule to installation epochs when the installation hash
                // is unchanged.
                if (previousInstallation.getString("installationHash").equals(nextInstallation.getString("installationHash"))
                    && new java.math.BigInteger(previousInstallation.getString("installationEpoch"))
                        .compareTo(new java.math.BigInteger(nextInstallation.getString("installationEpoch"))) > 0) {
                    return result(false, "installation_epoch_stale");
                }
                // On an owner change, the old owner's events and read marks are wiped and saved
                // before the new binding is written, so nothing recorded for one user survives
                // into another's binding. The revision is bumped here and again below.
                if (!NotificationPayloadV2.sameOwner(previousIdentity, nextIdentity)) {
                    state.put("legacyRetired", true).put("events", new JSONArray()).put("reads", new JSONObject()).remove("readBarrierUntil");
                    state.put("binding", JSONObject.NULL).put("revision", state.getLong("revision") + 1L);
                    save(state);
                    // Cancels the old owner's posted notifications only after the wipe has been
                    // committed.
                    closeOwned(previousIdentity, null);
                }
            }
            // Version 1 bindings are refused once legacy has been retired by a version 2 bind, an
            // owner change or a clear.
            if (next.getInt("protocolVersion") == 1 && state.optBoolean("legacyRetired")) {
                return result(false, "legacy_binding_retired");
            }
            if (next.getInt("protocolVersion") == 2) {
                // Binding with version 2 retires legacy for good. No shown code sets the flag back
                // to false except a fresh default state.
                state.put("legacyRetired", true);
            }
            state.put("binding", next).put("revision", state.getLong("revision") + 1L);
            save(state);
            // The previous owner's notifications are also closed when only the installation
            // changed, for example after re-registration with a new installation.
            if (previous != null && (!NotificationPayloadV2.sameOwner(previous.optJSONObject("recipient"), nextIdentity)
                    || !NotificationPayloadV2.sameInstallation(previous.optJSONObject("installation"), nextInstallation))) {
                closeOwned(previous.optJSONObject("recipient"), null);
            }
            // The returned revision is what the next bind must pass as expectedRevision.
            return result(true, "bound").put("bindingRevision", state.getLong("revision"));
        }
    }

    /**
     * A null owner clears unconditionally, which is how tokenRotated uses it. A non-null owner
     * must be valid and must match the current binding. A JSONException is rethrown unchecked, so
     * this method declares no checked exception.
     */
    JSONObject clearOwner(JSONObject owner) {
        try {
            synchronized (LOCK) {
                JSONObject state = load();
                JSONObject current = state.optJSONObject("binding");
                if (owner != null && (!NotificationPayloadV2.owner(owner) || current == null
                        || !NotificationPayloadV2.sameOwner(owner, current.optJSONObject("recipient")))) {
                    return result(false, "owner_changed");
                }
                // legacyRetired becomes true if a binding existed and stays true if it was already
                // set. Events and read marks are dropped together with the binding.
                state.put("binding", JSONObject.NULL).put("legacyRetired", state.optBoolean("legacyRetired") || current != null)
                    .put("revision", state.getLong("revision") + 1L).put("events", new JSONArray()).put("reads", new JSONObject()).remove("readBarrierUntil");
                save(state);
                // With a null owner, this cancels every notification that carries the owner extra,
                // whoever it belongs to.
                closeOwned(owner, null);
                return result(true, "cleared");
            }
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Records that roomId was read up to message id upTo and closes matching notifications. With
     * upTo set to JSONObject.NULL, it stores no mark and only closes every notification for the
     * room.
     */
    JSONObject clearRoom(JSONObject owner, String roomId, Object upTo) throws JSONException {
        synchronized (LOCK) {
            if (!NotificationPayloadV2.matches(NotificationPayloadV2.ROOM, roomId)
                || !(upTo == JSONObject.NULL || NotificationPayloadV2.decimal(upTo))) {
                return result(false, "read_invalid");
            }
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            if (binding == null || !NotificationPayloadV2.sameOwner(owner, binding.optJSONObject("recipient"))) {
                return result(false, "owner_changed");
            }
            long now = System.currentTimeMillis();
            // Prunes first so expired read marks do not count against entryLimit below.
            prune(state, now);
            JSONObject reads = state.getJSONObject("reads");
            JSONObject current = reads.optJSONObject(roomId);
            JSONObject policy = binding.getJSONObject("presentationPolicy");
            // A read mark lives for legacyTtlMs under version 1 bindings and maxPendingAgeMs under
            // version 2. Example: now is 1,000,000 and maxPendingAgeMs is 60,000, so until is
            // 1,060,000.
            long readUntil = now + policy.getLong(binding.getInt("protocolVersion") == 1 ? "legacyTtlMs" : "maxPendingAgeMs");
            // When the reads map is full and this room has no mark yet, a global barrier is set
            // instead. It suppresses every message notification until readUntil. Example:
            // entryLimit is 3, three rooms are marked, and a fourth room arrives, so the barrier
            // is set.
            if (upTo != JSONObject.NULL && current == null && reads.length() >= policy.getInt("entryLimit")) {
                state.put("readBarrierUntil", readUntil);
            } else if (upTo != JSONObject.NULL) {
                // Keeps the higher of the stored and new upTo so a mark never moves backward.
                // Example: stored "120" and new "100" keep "120", though until and readAt are
                // still refreshed.
                Object effective = current != null && new java.math.BigInteger(current.getString("upTo"))
                    .compareTo(new java.math.BigInteger((String) upTo)) > 0 ? current.get("upTo") : upTo;
                reads.put(roomId, new JSONObject().put("upTo", effective).put("until", readUntil).put("readAt", now));
            }
            save(state);
            // closed counts the cancelled notifications. With upTo set, only message-sourced ones
            // whose id is at most upTo are cancelled.
            return result(true, "room_cleared").put("closed", closeOwned(owner, roomId, upTo));
        }
    }

    /**
     * Returns the outcomes of schema 2 events for the matching owner and skips legacy events. A
     * mismatched owner still gets ok true with an empty list.
     */
    JSONObject observations(JSONObject owner) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            long now = System.currentTimeMillis();
            prune(state, now);
            JSONArray observations = new JSONArray();
            JSONObject binding = state.optJSONObject("binding");
            if (binding != null && NotificationPayloadV2.sameOwner(owner, binding.optJSONObject("recipient"))) {
                JSONArray events = state.getJSONArray("events");
                for (int index = 0; index < events.length(); index += 1) {
                    JSONObject event = events.getJSONObject(index);
                    JSONObject notificationValue = event.getJSONObject("notification");
                    if (notificationValue.optInt("schemaVersion") != 2) {
                        continue;
                    }
                    observations.put(new JSONObject()
                        .put("notification", event.getJSONObject("notification"))
                        .put("outcome", event.getString("outcome")));
                }
            }
            // Saves even on a read-only query, so the pruning done above is persisted.
            save(state);
            return result(true, "observations").put("observations", observations);
        }
    }

    /**
     * Invalid preferences are reported with the same owner_changed code as a mismatched owner. The
     * revision is not bumped, so a caller holding it can still bind.
     */
    JSONObject updatePreferences(JSONObject owner, JSONObject preferences) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            if (!validPreferences(preferences) || binding == null
                    || !NotificationPayloadV2.sameOwner(owner, binding.optJSONObject("recipient"))) {
                return result(false, "owner_changed");
            }
            // binding is the object nested inside state, so saving state persists the new
            // preferences.
            binding.put("preferences", NotificationPayloadV2.copy(preferences));
            save(state);
            // Cancels all of this owner's notifications, so none remain that were shown under the
            // old preview or category settings.
            closeOwned(owner, null);
            return result(true, "preferences_updated");
        }
    }

    /**
     * With a reference, returns that clicked event's notification, and when clear is set consumes
     * it. Without a reference, lists every clicked event still inside its action window.
     */
    JSONObject pendingActions(JSONObject owner, String reference, boolean clear) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            if (binding == null || !NotificationPayloadV2.sameOwner(owner, binding.optJSONObject("recipient"))) {
                return result(false, "owner_changed");
            }
            if (reference != null) {
                JSONObject event = actionEntry(state, reference);
                if (event == null || !event.optBoolean("clicked")) {
                    return result(false, "action_unavailable");
                }
                JSONObject result = result(true, "action_available").put("notification", event.getJSONObject("notification"));
                if (clear) {
                    // Setting actionUntil to 0 makes actionEntry stop finding the event, and prune
                    // drops it once its display lifetime has also passed.
                    event.put("clicked", false).put("actionUntil", 0);
                    save(state);
                }
                return result;
            }
            JSONArray references = new JSONArray();
            JSONArray events = state.getJSONArray("events");
            for (int index = 0; index < events.length(); index += 1) {
                JSONObject event = events.getJSONObject(index);
                if (event.optBoolean("clicked") && actionEntry(state, event.optString("reference")) != null) {
                    references.put(event.getString("reference"));
                }
            }
            return result(true, "pending_actions").put("references", references);
        }
    }

    /**
     * Checks that the reference looks like a UUID before taking the lock. The event must still be
     * live, and its recorded recipient and installation must match the current binding, so a tap
     * on an earlier owner's notification is ignored.
     */
    boolean acceptTap(Intent intent) throws JSONException {
        if (intent == null) {
            return false;
        }
        String reference = intent.getStringExtra(TAP_EXTRA);
        if (!NotificationPayloadV2.matches(NotificationPayloadV2.UUID, reference)) {
            return false;
        }
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            JSONObject event = actionEntry(state, reference);
            if (event == null || binding == null
                    || !NotificationPayloadV2.sameOwner(binding.optJSONObject("recipient"),
                        event.getJSONObject("notification").optJSONObject("recipient"))
                    || !NotificationPayloadV2.sameInstallation(binding.optJSONObject("installation"),
                        event.getJSONObject("notification").optJSONObject("installation"))) {
                return false;
            }
            // This flag is what pendingActions reports and later clears.
            event.put("clicked", true);
            save(state);
            return true;
        }
    }

    boolean ownsHostTaskGrant(JSONObject grant) throws JSONException {
        synchronized (LOCK) {
            return hostTaskGrantMatchesBinding(load().optJSONObject("binding"), grant);
        }
    }

    /**
     * A grant matches only a valid version 2 binding with a non-null endpointId that equals the
     * grant's, for the same owner and installation. Any exception while reading either object
     * yields false instead of propagating.
     */
    static boolean hostTaskGrantMatchesBinding(JSONObject binding, JSONObject grant) {
        try {
            if (!validBinding(binding) || binding.getInt("protocolVersion") != 2 || binding.isNull("endpointId")
                || grant == null || !NotificationPayloadV2.owner(grant.optJSONObject("recipient"))) {
                return false;
            }
            return NotificationPayloadV2.installation(grant.optJSONObject("installation"))
                && NotificationPayloadV2.decimal(grant.opt("endpointId"))
                && NotificationPayloadV2.sameOwner(binding.getJSONObject("recipient"), grant.getJSONObject("recipient"))
                && NotificationPayloadV2.sameInstallation(binding.getJSONObject("installation"), grant.getJSONObject("installation"))
                && binding.getString("endpointId").equals(grant.getString("endpointId"));
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * A null terminal gives invalid_terminal. After the binding check, the work is handed to
     * OngoingNotificationPresenter while LOCK is still held.
     */
    JSONObject applyOngoingTerminal(OngoingTerminalPayloadV2 terminal) throws JSONException {
        synchronized (LOCK) {
            if (terminal == null) {
                return result(false, "invalid_terminal");
            }
            JSONObject binding = load().optJSONObject("binding");
            JSONObject payload = terminal.value;
            if (!validBinding(binding) || binding.getInt("protocolVersion") != 2 || binding.isNull("endpointId")
                || !binding.getString("endpointId").equals(payload.getString("endpointId"))
                || !NotificationPayloadV2.sameOwner(binding.optJSONObject("recipient"), payload.optJSONObject("recipient"))
                || !NotificationPayloadV2.sameInstallation(binding.optJSONObject("installation"), payload.optJSONObject("installation"))) {
                return result(false, "binding_changed");
            }
            return new OngoingNotificationPresenter(context).applyTerminal(terminal);
        }
    }

    /**
     * Runs in this order: parse, prune, check the binding, suppress if read, cap the lifetime,
     * check channel and category, deduplicate by eventKey, enforce the entry limit, record the
     * event as ambiguous, then post the notification.
     */
    JSONObject present(JSONObject value, boolean hostTaskCreation) throws JSONException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            NotificationPayloadV2 payload = NotificationPayloadV2.parse(value, now);
            if (payload == null) {
                return outcome("failed_before_presentation");
            }
            JSONObject state = load();
            prune(state, now);
            JSONObject binding = state.optJSONObject("binding");
            // Example of the lifetime cap: occurredAt is 1,000, expiresAt is 91,000 and
            // maxPendingAgeMs is 60,000. The span of 90,000 exceeds the limit, so the notification
            // is refused. Host task creation also requires a bound endpointId.
            if (!bound(binding, payload, hostTaskCreation) || read(state, payload.metadata(), now)
                    || payload.expiresAt - payload.occurredAt > binding.getJSONObject("presentationPolicy").getLong("maxPendingAgeMs")) {
                return outcome("failed_before_presentation");
            }
            if (!channelEnabled(payload.value.getString("channelId")) || !allowed(binding, payload.value.getString("category"))) {
                return outcome("failed_before_presentation");
            }

            JSONArray events = state.getJSONArray("events");
            JSONObject entry = null;
            for (int index = 0; index < events.length(); index += 1) {
                JSONObject candidate = events.getJSONObject(index);
                if (payload.value.getString("eventKey").equals(candidate.getString("key"))) {
                    entry = candidate;
                    break;
                }
            }
            // An existing entry's outcome is returned unchanged, unless it failed before
            // presentation and this call has a new attemptId. In that case the same entry is
            // reused for a retry. Example: the stored attempt "a" failed; attempt "b" retries,
            // while "a" again just returns failed.
            if (entry != null && (!"failed_before_presentation".equals(entry.getString("outcome"))
                    || payload.value.getString("attemptId").equals(entry.getJSONObject("notification").getString("attemptId")))) {
                return outcome(entry.getString("outcome"));
            }
            if (entry == null) {
                // Counts entries after pruning, so expired events do not block new ones.
                if (events.length() >= binding.getJSONObject("presentationPolicy").getInt("entryLimit")) {
                    return outcome("failed_before_presentation");
                }
                entry = new JSONObject();
                events.put(entry);
            }
            // Each attempt gets a fresh reference that overwrites the entry's old one, so the
            // previous attempt's tap intent no longer finds the event.
            String reference = java.util.UUID.randomUUID().toString();
            entry.put("key", payload.value.getString("eventKey"))
                .put("notification", payload.metadata())
                .put("until", payload.expiresAt)
                .put("outcome", "ambiguous")
                .put("tag", payload.value.getString("tag"))
                .put("reference", reference)
                .put("actionUntil", now + binding.getJSONObject("presentationPolicy").getLong("actionTtlMs"))
                .put("clicked", false);
            // The event is persisted as ambiguous before posting, so if the process dies during
            // show the record says ambiguous rather than showing no attempt.
            save(state);

            // A SecurityException or IllegalArgumentException from posting leaves
            // failed_before_presentation. Any other throwable saves ambiguous and propagates.
            String result = "failed_before_presentation";
            try {
                show(payload.value, binding, reference, payload.expiresAt - now);
                result = "presented";
            } catch (SecurityException | IllegalArgumentException ignored) {
            } catch (Throwable error) {
                entry.put("outcome", "ambiguous");
                save(state);
                throw error;
            }
            entry.put("outcome", result);
            save(state);
            return outcome(result);
        }
    }

    /**
     * Handles the schema 1 push format: a string schemaVersion "1", four categories, an eventId of
     * at most 128 characters matching the pattern, a title of at most 80 and a body of at most 160
     * characters, and a route of "/chat" or "/room/" plus a room id. receivedAt must be in the
     * past and the TTL positive.
     */
    JSONObject presentLegacy(JSONObject value, long receivedAt, int androidTtlSeconds) throws JSONException, NoSuchAlgorithmException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            String category = value.optString("category");
            String eventId = value.optString("eventId");
            String routeText = value.optString("route");
            if (!"1".equals(value.opt("schemaVersion"))
                    || !NotificationPayloadV2.oneOf(category, "message", "image", "match_found", "friend_request")
                    || !NotificationPayloadV2.text(eventId, 128) || !eventId.matches("[a-zA-Z0-9][a-zA-Z0-9:._-]*")
                    || !NotificationPayloadV2.text(value.opt("melbelio_legacy_title"), 80)
                    || !NotificationPayloadV2.text(value.opt("melbelio_legacy_body"), 160)
                    || !("/chat".equals(routeText) || routeText.startsWith("/room/")
                        && NotificationPayloadV2.matches(NotificationPayloadV2.ROOM, routeText.substring(6)))
                    || receivedAt <= 0 || receivedAt > now || androidTtlSeconds <= 0) {
                return outcome("failed_before_presentation");
            }
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            // Needs a version 1 binding with an endpointId, and legacy must not be retired.
            if (state.optBoolean("legacyRetired") || !validBinding(binding) || binding.getInt("protocolVersion") != 1
                    || binding.isNull("endpointId") || !allowed(binding, category)) {
                return outcome("failed_before_presentation");
            }
            // The lifetime is the smaller of the push TTL and legacyTtlMs, counted from receipt.
            // Example: receivedAt is 10,000, the TTL is 30 s (30,000 ms) and legacyTtlMs is
            // 20,000, so until is 30,000. Any now of 30,000 or more is refused.
            long until = receivedAt + Math.min(androidTtlSeconds * 1000L, binding.getJSONObject("presentationPolicy").getLong("legacyTtlMs"));
            String channel = NotificationPayloadV2.oneOf(category, "message", "image") ? MESSAGE_CHANNEL : SERVICE_CHANNEL;
            if (until <= now || !channelEnabled(channel)) {
                return outcome("failed_before_presentation");
            }
            prune(state, now);
            // "/room/" is six characters, so "/room/abc" yields roomId "abc". An inbox route has
            // no roomId.
            JSONObject routeValue = new JSONObject().put("kind", "/chat".equals(routeText) ? "inbox" : "room");
            if (!"/chat".equals(routeText)) {
                routeValue.put("roomId", routeText.substring(6));
            }
            JSONObject read = state.getJSONObject("reads").optJSONObject(routeValue.optString("roomId"));
            // Legacy messages have no message id, so read suppression uses time: an active
            // barrier, or a read of the room at or after receivedAt.
            if (NotificationPayloadV2.oneOf(category, "message", "image")
                    && (state.optLong("readBarrierUntil") > now
                        || read != null && read.optLong("readAt") >= receivedAt)) {
                return outcome("failed_before_presentation");
            }
            JSONArray events = state.getJSONArray("events");
            // Unlike present, any stored outcome for this key is returned as is, including a
            // failure, so a legacy event is never retried.
            String legacyKey = "legacy:" + eventId;
            for (int index = 0; index < events.length(); index += 1) {
                if (legacyKey.equals(events.getJSONObject(index).getString("key"))) {
                    return outcome(events.getJSONObject(index).getString("outcome"));
                }
            }
            if (events.length() >= binding.getJSONObject("presentationPolicy").getInt("entryLimit")) {
                return outcome("failed_before_presentation");
            }
            String reference = java.util.UUID.randomUUID().toString();
            // The tag depends only on recipient, route and category. Posting with the same tag and
            // id 0 replaces the earlier legacy notification for that room and category.
            String tag = "melbelio-legacy-" + NotificationPayloadV2.sha256(binding.getJSONObject("recipient").toString() + ":" + routeText + ":" + category);
            JSONObject legacyNotification = new JSONObject()
                .put("schemaVersion", 1)
                .put("category", category)
                .put("eventId", eventId)
                .put("recipient", binding.getJSONObject("recipient"))
                .put("installation", binding.getJSONObject("installation"))
                .put("route", routeValue);
            JSONObject entry = new JSONObject()
                .put("key", legacyKey)
                .put("notification", legacyNotification)
                .put("until", until)
                .put("outcome", "ambiguous")
                .put("tag", tag)
                .put("reference", reference)
                .put("clicked", false)
                .put("actionUntil", now + binding.getJSONObject("presentationPolicy").getLong("actionTtlMs"));
            events.put(entry);
            save(state);
            // Legacy display always turns on sound and haptics, and takes previewMode from the
            // binding preferences.
            JSONObject display = new JSONObject()
                .put("title", value.getString("melbelio_legacy_title"))
                .put("body", value.getString("melbelio_legacy_body"))
                .put("previewMode", binding.getJSONObject("preferences").getString("previewMode"))
                .put("category", category)
                .put("route", routeValue)
                .put("channelId", channel)
                .put("tag", tag)
                .put("soundEnabled", true)
                .put("hapticsEnabled", true);
            String result = "failed_before_presentation";
            try {
                show(display, binding, reference, until - now);
                result = "presented";
            } catch (SecurityException | IllegalArgumentException ignored) {
            } catch (Throwable error) {
                entry.put("outcome", "ambiguous");
                save(state);
                throw error;
            }
            entry.put("outcome", result);
            save(state);
            return outcome(result);
        }
    }

    /**
     * Calls capabilities while holding the lock, which also creates the channels.
     */
    JSONObject status() throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            return result(true, "ready")
                .put("protocolVersion", 2)
                .put("bindingRevision", state.getLong("revision"))
                .put("legacyRetired", state.optBoolean("legacyRetired"))
                .put("capabilities", capabilities());
        }
    }

    /**
     * Remembers the bound installation before clearing, so bind refuses that installation until
     * its epoch increases. clearOwner re-enters the already held lock.
     */
    void tokenRotated() throws JSONException {
        synchronized (LOCK) {
            JSONObject state = load();
            JSONObject binding = state.optJSONObject("binding");
            if (binding != null) {
                state.put("rotatedInstallation", binding.getJSONObject("installation"));
                save(state);
                clearOwner(null);
            }
        }
    }

    /**
     * Preview rule: the title is generic if either the binding or the notification asks for
     * generic, and the body is shown only when both ask for full. Example: binding "sender" with
     * notification "full" gives the real title and a generic body.
     */
    private void show(JSONObject notification, JSONObject binding, String reference, long timeoutMs) throws JSONException {
        String installationPolicy = binding.getJSONObject("preferences").getString("previewMode");
        boolean sanitized = "generic".equals(installationPolicy) || "generic".equals(notification.optString("previewMode"));
        boolean complete = "full".equals(installationPolicy) && "full".equals(notification.optString("previewMode"));
        String title = sanitized ? "Melbelio" : notification.getString("title");
        String body = complete ? notification.getString("body") : genericBody(notification.getString("category"));
        // The action is unique per reference. PendingIntent matching ignores extras, so without it
        // every notification would share one PendingIntent with request code 0, and
        // FLAG_UPDATE_CURRENT would overwrite the earlier notifications' references.
        Intent intent = new Intent(context, MainActivity.class)
            .setAction("com.melbelio.app.NOTIFICATION." + reference)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(TAP_EXTRA, reference);
        PendingIntent pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Bundle metadata = new Bundle();
        // These extras let closeOwned match by owner, room and message source id straight from the
        // active notifications.
        metadata.putString(OWNED_EXTRA, binding.getJSONObject("recipient").toString());
        metadata.putString("melbelio.notification.metadata", notification.has("eventKey")
            ? notification.getString("eventKey") : "legacy");
        metadata.putString("melbelio.notification.room",
            notification.getJSONObject("route").optString("roomId"));
        if (notification.optJSONObject("source") != null) {
            metadata.putString("melbelio.notification.sourceKind",
                notification.getJSONObject("source").optString("kind"));
            metadata.putString("melbelio.notification.sourceId",
                notification.getJSONObject("source").optString("id"));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.getString("channelId"))
            .setSmallIcon(R.drawable.ic_stat_melbelio)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOngoing(false)
            .setTimeoutAfter(timeoutMs)
            .addExtras(metadata)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The notification is silent only when both sound and haptics are off.
        if (!notification.optBoolean("soundEnabled") && !notification.optBoolean("hapticsEnabled")) {
            builder.setSilent(true);
        }
        // Before Android O there are no channel settings, so sound and vibration defaults are set
        // on each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int defaults = (notification.optBoolean("soundEnabled") ? NotificationCompat.DEFAULT_SOUND : 0)
                | (notification.optBoolean("hapticsEnabled") ? NotificationCompat.DEFAULT_VIBRATE : 0);
            builder.setDefaults(defaults);
        }
        // The id is always 0, so the tag alone identifies a notification, and posting with an
        // existing tag replaces it.
        manager.notify(notification.getString("tag"), 0, builder.build());
    }

    private int closeOwned(JSONObject owner, String roomId) {
        return closeOwned(owner, roomId, JSONObject.NULL);
    }

    /**
     * A null owner matches any owned notification, and a null roomId matches any room. With upTo
     * set, only message-sourced notifications with a decimal id of at most upTo are cancelled.
     * Example: with upTo "50", sourceId "49" is closed while "51" and image notifications stay.
     * Notifications without the owner extra, or with unparsable owner JSON, are skipped.
     */
    private int closeOwned(JSONObject owner, String roomId, Object upTo) {
        int closed = 0;
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            try {
                Bundle extras = active.getNotification().extras;
                String ownerText = extras.getString(OWNED_EXTRA);
                if (ownerText == null) {
                    continue;
                }
                if ((owner == null || NotificationPayloadV2.sameOwner(owner, new JSONObject(ownerText)))
                        && (roomId == null || roomId.equals(extras.getString("melbelio.notification.room")))
                        && (upTo == JSONObject.NULL || "message".equals(extras.getString("melbelio.notification.sourceKind"))
                            && NotificationPayloadV2.decimal(extras.getString("melbelio.notification.sourceId"))
                            && new java.math.BigInteger(extras.getString("melbelio.notification.sourceId"))
                                .compareTo(new java.math.BigInteger((String) upTo)) <= 0)) {
                    manager.cancel(active.getTag(), active.getId());
                    closed += 1;
                }
            } catch (JSONException ignored) {
            }
        }
        return closed;
    }

    /**
     * An event is live while actionUntil is in the future and its installation matches the current
     * binding. A missing binding means no event is found.
     */
    private JSONObject actionEntry(JSONObject state, String reference) throws JSONException {
        JSONArray events = state.getJSONArray("events");
        for (int index = 0; index < events.length(); index += 1) {
            JSONObject event = events.getJSONObject(index);
            JSONObject binding = state.optJSONObject("binding");
            if (reference.equals(event.optString("reference"))
                    && event.optLong("actionUntil") > System.currentTimeMillis()
                    && binding != null
                    && NotificationPayloadV2.sameInstallation(binding.optJSONObject("installation"),
                        event.getJSONObject("notification").optJSONObject("installation"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns false when app notifications are off, or on O and later when the channel is missing
     * or its importance is none. From Android P a blocked channel group also disables the channel,
     * while a group that cannot be found is ignored.
     */
    private boolean channelEnabled(String channel) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel value = manager.getNotificationChannel(channel);
        if (value == null || value.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || value.getGroup() == null
            || manager.getNotificationChannelGroup(value.getGroup()) == null
            || !manager.getNotificationChannelGroup(value.getGroup()).isBlocked();
    }

    /**
     * Message and image categories follow messagesEnabled, and every other category follows
     * serviceEnabled.
     */
    private static boolean allowed(JSONObject binding, String category) throws JSONException {
        JSONObject preferences = binding.getJSONObject("preferences");
        return NotificationPayloadV2.oneOf(category, "message", "image")
            ? preferences.getBoolean("messagesEnabled") : preferences.getBoolean("serviceEnabled");
    }

    /**
     * hostTaskCreation additionally requires an endpointId in the binding. Otherwise any valid
     * version 2 binding for the same owner and installation passes.
     */
    private static boolean bound(JSONObject binding, NotificationPayloadV2 payload, boolean hostTaskCreation) {
        return validBinding(binding)
            && binding.optInt("protocolVersion") == 2 && (!hostTaskCreation || !binding.isNull("endpointId"))
            && NotificationPayloadV2.sameOwner(binding.optJSONObject("recipient"), payload.value.optJSONObject("recipient"))
            && NotificationPayloadV2.sameInstallation(binding.optJSONObject("installation"), payload.value.optJSONObject("installation"));
    }

    /**
     * Only message-sourced notifications can be suppressed as read: by an active barrier, or by an
     * id at or below the room's upTo. Example: with upTo "100", id "100" is suppressed and "101"
     * is shown.
     */
    private boolean read(JSONObject state, JSONObject notification, long now) throws JSONException {
        JSONObject source = notification.optJSONObject("source");
        if (!"message".equals(source.optString("kind"))) {
            return false;
        }
        JSONObject roomRead = state.getJSONObject("reads").optJSONObject(notification.getJSONObject("route").optString("roomId"));
        return state.optLong("readBarrierUntil") > now || roomRead != null && new java.math.BigInteger(notification.getJSONObject("source").getString("id"))
            .compareTo(new java.math.BigInteger(roomRead.getString("upTo"))) <= 0;
    }

    /**
     * A missing state starts at revision 1 with no binding. A stored state with the wrong schema
     * or missing parts throws instead of being reset, so nothing is silently lost.
     */
    private JSONObject load() throws JSONException {
        String raw = preferences.getString("state", null);
        if (raw == null) {
            return new JSONObject().put("schemaVersion", 2).put("revision", 1)
                .put("binding", JSONObject.NULL).put("legacyRetired", false)
                .put("events", new JSONArray()).put("reads", new JSONObject());
        }
        JSONObject value = new JSONObject(raw);
        if (value.optInt("schemaVersion") != 2 || !value.has("revision")
                || value.optJSONArray("events") == null || value.optJSONObject("reads") == null) {
            throw new JSONException("notification_storage_invalid");
        }
        return value;
    }

    private void save(JSONObject value) throws JSONException {
        // commit writes synchronously, and a failed write throws, so callers never go on as if
        // state were saved.
        if (!preferences.edit().putString("state", value.toString()).commit()) {
            throw new JSONException("notification_storage_unavailable");
        }
    }

    /**
     * An event is kept while either its display lifetime or its tap window remains. Example: until
     * 5,000, actionUntil 8,000 and now 6,000 keep it. This changes state in place, and the caller
     * saves.
     */
    private void prune(JSONObject state, long now) throws JSONException {
        JSONArray events = new JSONArray();
        JSONArray oldEvents = state.getJSONArray("events");
        for (int index = 0; index < oldEvents.length(); index += 1) {
            JSONObject event = oldEvents.getJSONObject(index);
            if (event.getLong("until") > now || event.optLong("actionUntil") > now) {
                events.put(event);
            }
        }
        state.put("events", events);
        JSONObject reads = state.getJSONObject("reads");
        // Iterates over a copied key list because entries are removed from reads inside the loop.
        for (String room : keys(reads)) {
            if (reads.getJSONObject(room).getLong("until") <= now) {
                reads.remove(room);
            }
        }
    }

    private static JSONObject result(boolean ok, String code) throws JSONException {
        return new JSONObject().put("ok", ok).put("code", code);
    }

    private static JSONObject outcome(String value) throws JSONException {
        return new JSONObject().put("outcome", value);
    }

    private static ArrayList<String> keys(JSONObject value) {
        ArrayList<String> result = new ArrayList<>();
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Requires exactly these six keys, as checked by NotificationPayloadV2.exact. protocolVersion
     * must be the Integer 1 or 2, so a Long or string value fails. endpointId may be null, or must
     * otherwise pass decimal.
     */
    private static boolean validBinding(JSONObject value) {
        return NotificationPayloadV2.exact(value, "recipient", "installation", "endpointId", "protocolVersion", "presentationPolicy", "preferences")
            && NotificationPayloadV2.owner(value.optJSONObject("recipient"))
            && NotificationPayloadV2.installation(value.optJSONObject("installation"))
            && (value.isNull("endpointId") || NotificationPayloadV2.decimal(value.opt("endpointId")))
            && (Integer.valueOf(1).equals(value.opt("protocolVersion")) || Integer.valueOf(2).equals(value.opt("protocolVersion")))
            && policy(value.optJSONObject("presentationPolicy")) && validPreferences(value.optJSONObject("preferences"));
    }

    private static boolean validPreferences(JSONObject value) {
        return NotificationPayloadV2.exact(value, "messagesEnabled", "serviceEnabled", "previewMode")
            && value.opt("messagesEnabled") instanceof Boolean && value.opt("serviceEnabled") instanceof Boolean
            && NotificationPayloadV2.oneOf(value.opt("previewMode"), "generic", "sender", "full");
    }

    /**
     * Each of the four values must be a positive Integer or Long. entryLimit must also fit in an
     * int because callers read it with getInt.
     */
    static boolean policy(JSONObject value) {
        if (!NotificationPayloadV2.exact(value, "entryLimit", "actionTtlMs", "maxPendingAgeMs", "legacyTtlMs")) {
            return false;
        }
        for (String name : new String[]{"entryLimit", "actionTtlMs", "maxPendingAgeMs", "legacyTtlMs"}) {
            Object item = value.opt(name);
            if (!(item instanceof Integer || item instanceof Long) || ((Number) item).longValue() <= 0) {
                return false;
            }
        }
        return value.optLong("entryLimit") <= Integer.MAX_VALUE;
    }

    /**
     * Unknown categories fall back to the new-message text.
     */
    static String genericBody(String category) {
        switch (category) {
            case "message": return "У вас новое сообщение.";
            case "image": return "У вас новая фотография.";
            case "match_found": return "Собеседник найден. Откройте Melbelio.";
            case "plot_discovery": return "Появился подходящий сюжет.";
            case "plot_response": return "На ваш сюжет откликнулись.";
            case "friend_request": return "Вам предлагают дружбу.";
            default: return "У вас новое сообщение.";
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
