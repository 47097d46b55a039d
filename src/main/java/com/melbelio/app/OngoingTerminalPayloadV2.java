/*
 * Validates a terminal-state payload for an ongoing search or plot_wait operation, reusing
 * NotificationPayloadV2's key-set, owner, installation, decimal and timestamp rules. parse works
 * on a reparsed copy and returns null, never an exception, when any check fails. Accepted payloads
 * carry issue and expiry times in epoch milliseconds, with a lifetime capped at one day.
 */
package com.melbelio.app;

import org.json.JSONObject;

final class OngoingTerminalPayloadV2 {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; a payload whose expiry is 25 hours after issue is
     * rejected.
     */
    static final long MAX_TTL_MS = 24L * 60L * 60L * 1000L;

    final JSONObject value;
    final long issuedAt;
    final long expiresAt;

    private OngoingTerminalPayloadV2(JSONObject value, long issuedAt, long expiresAt) {
        this.value = value;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }

    static OngoingTerminalPayloadV2 parse(JSONObject raw, long now) {
        try {
            JSONObject value = NotificationPayloadV2.copy(raw);
            if (!NotificationPayloadV2.exact(value,
                    "schemaVersion", "recipient", "installation", "endpointId",
                    "operation", "state", "operationExpiresAt", "issuedAt", "expiresAt")
                || !Integer.valueOf(2).equals(value.opt("schemaVersion"))
                || !NotificationPayloadV2.owner(value.optJSONObject("recipient"))
                || !NotificationPayloadV2.installation(value.optJSONObject("installation"))
                || !NotificationPayloadV2.decimal(value.opt("endpointId"))) {
                return null;
            }
            JSONObject operation = value.optJSONObject("operation");
            // revision must be the string "2" and generation a positive decimal string.
            if (!NotificationPayloadV2.exact(operation, "kind", "id", "generation", "revision")
                || !NotificationPayloadV2.oneOf(operation.opt("kind"),
                    "search", "plot_wait")
                || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID,
                    operation.opt("id"))
                || !NotificationPayloadV2.decimal(operation.opt("generation"))
                || !"2".equals(operation.opt("revision"))) return null;
            boolean search = "search".equals(operation.getString("kind"));
            // The allowed final states depend on the kind: expired only for search, closed only
            // for plot_wait.
            if (search
                ? !NotificationPayloadV2.oneOf(value.opt("state"),
                    "matched", "cancelled", "expired")
                : !NotificationPayloadV2.oneOf(value.opt("state"),
                    "matched", "cancelled", "closed")) return null;
            long issuedAt = NotificationPayloadV2.utc(value.opt("issuedAt"));
            long expiresAt = NotificationPayloadV2.utc(value.opt("expiresAt"));
            if (issuedAt == Long.MIN_VALUE || expiresAt == Long.MIN_VALUE
                || issuedAt > now || expiresAt <= now || expiresAt <= issuedAt
                || expiresAt - issuedAt > MAX_TTL_MS) return null;
            // A search needs a valid operationExpiresAt, and an expired state cannot be issued
            // before that time; other kinds need operationExpiresAt to be JSON null, the key
            // itself being required by exact.
            if (search) {
                long operationExpiresAt = NotificationPayloadV2.utc(
                    value.opt("operationExpiresAt"));
                if (operationExpiresAt == Long.MIN_VALUE
                    || ("expired".equals(value.opt("state"))
                        && operationExpiresAt > issuedAt)) return null;
            } else if (!value.isNull("operationExpiresAt")) return null;
            return new OngoingTerminalPayloadV2(value, issuedAt, expiresAt);
        } catch (Exception ignored) {
            return null;
        }
    }
}
