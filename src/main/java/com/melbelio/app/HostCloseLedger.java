/*
 * Keeps a stored ledger of close grants for one host document. It holds up to two operation grants
 * and one task-close grant, each with a capability secret, an expiry and a close path, plus a
 * request policy, a revision and two document ids. decode rebuilds the ledger from stored JSON and
 * encode writes it back. apply swaps in grants from a checked host payload, hostContext binds the
 * ledger to a live host document, and clear or invalidate drop everything. After a task removal,
 * markTaskRemoved flags the grants as pending, pending turns them into Dispatch requests, and
 * settle or retire removes each grant once it is resolved.
 */
package com.melbelio.app;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HostCloseLedger {
    /**
     * Stored ledgers, payloads and grants must carry this as an Integer; a Long 2 or the string
     * "2" fails the equals checks.
     */
    static final int SCHEMA_VERSION = 2;
    /**
     * Operation grants must name exactly this close URL, and the shorter Dispatch constructor
     * fills it in.
     */
    static final String CLOSE_PATH = "/api/notifications/ongoing/host-close";
    /**
     * Task-close grants must name exactly this path, and pending passes it to the task grant's
     * Dispatch.
     */
    static final String TASK_CLOSE_PATH = "/api/notifications/android/task-close";
    /**
     * apply refuses any payload whose origin is not exactly this string.
     */
    static final String ADMITTED_ORIGIN = "https://origin.example";
    /**
     * Capabilities and host keys must be exactly 43 characters from the URL-safe Base64 alphabet,
     * the length of 32 bytes encoded without padding.
     */
    static final Pattern SECRET = Pattern.compile("[A-Za-z0-9_-]{43}");
    // Most operation grants a ledger holds; the task-close grant is kept apart.
    private static final int MAX_GRANTS = 2;
    /**
     * 2^53 - 1, the largest integer a double holds exactly; revisions and policy values above it
     * are refused.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * Generations are compared as BigInteger against this bound, so a 19-digit string beyond
     * Long.MAX_VALUE is refused instead of overflowing.
     */
    private static final BigInteger MAX_GENERATION = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Operation grants, at most MAX_GRANTS, with distinct kind:id keys and distinct capabilities.
     */
    private final ArrayList<Grant> grants = new ArrayList<>();
    /**
     * Null when no task-close grant is held; its capability must differ from every operation
     * grant's.
     */
    private TaskGrant taskGrant;
    /**
     * Either null or a policy holding nativeRequestTimeoutMs and retryFloorMs; decode requires it
     * whenever any grant is stored.
     */
    private JSONObject policy;
    /**
     * Last accepted payload revision; apply only takes a larger one, and hostContext resets it to
     * 0 when the document changes.
     */
    private long revision;
    /**
     * Live host document set by hostContext; pending grants, dispatches and settlements must all
     * match it.
     */
    private String currentDocumentId;
    /**
     * Document of the last payload apply accepted; hostContext reports it as previousDocumentId.
     */
    private String serverDocumentId;

    /**
     * One close request built by pending, carrying the grant's capability, pending document, path
     * and expiry with the policy's timeout and retry floor.
     */
    static final class Dispatch {
        final String capability;
        final String documentId;
        final String closePath;
        final long expiresAt;
        final long requestTimeoutMs;
        final long retryFloorMs;

        /**
         * Operation-grant form, which fills in CLOSE_PATH.
         */
        Dispatch(String capability, String documentId, long expiresAt,
                 long requestTimeoutMs, long retryFloorMs) {
            this(capability, documentId, CLOSE_PATH, expiresAt,
                    requestTimeoutMs, retryFloorMs);
        }

        /**
         * Full form, used for the task grant with TASK_CLOSE_PATH.
         */
        Dispatch(String capability, String documentId, String closePath,
                 long expiresAt, long requestTimeoutMs, long retryFloorMs) {
            this.capability = capability;
            this.documentId = documentId;
            this.closePath = closePath;
            this.expiresAt = expiresAt;
            this.requestTimeoutMs = requestTimeoutMs;
            this.retryFloorMs = retryFloorMs;
        }
    }

    /**
     * Outcome of a sent close; ACCEPTED and TERMINAL both let settle remove the grant, while RETRY
     * leaves it pending.
     */
    enum Settlement { ACCEPTED, TERMINAL, RETRY }

    /**
     * pending marks the grant as due for dispatch; pendingDocumentId is set exactly when pending
     * is true, as decode, hostContext and markTaskRemoved keep it.
     */
    private static final class Grant {
        final JSONObject value;
        boolean pending;
        String pendingDocumentId;

        Grant(JSONObject value, boolean pending, String pendingDocumentId)
                throws JSONException {
            this.value = NotificationPayloadV2.copy(value);
            this.pending = pending;
            this.pendingDocumentId = pendingDocumentId;
        }

        long expiresAt() {
            return NotificationPayloadV2.utc(value.opt("expiresAt"));
        }

        /**
         * Slot key is kind:id without the generation, so two generations of one operation cannot
         * be held together; e.g. generations "3" and "4" of the same search id collide.
         */
        String key() throws JSONException {
            JSONObject operation = value.getJSONObject("operation");
            return operation.getString("kind") + ":" + operation.getString("id");
        }
    }

    /**
     * Carries the same pending rules as Grant but holds no operation, so it has no slot key.
     */
    private static final class TaskGrant {
        final JSONObject value;
        boolean pending;
        String pendingDocumentId;

        TaskGrant(JSONObject value, boolean pending, String pendingDocumentId)
                throws JSONException {
            this.value = NotificationPayloadV2.copy(value);
            this.pending = pending;
            this.pendingDocumentId = pendingDocumentId;
        }

        long expiresAt() {
            return NotificationPayloadV2.utc(value.opt("expiresAt"));
        }
    }

    /**
     * Throws host_close_storage_invalid on any mismatch instead of repairing the data; null raw
     * gives an empty ledger with no document, no policy and revision 0.
     */
    static HostCloseLedger decode(String raw) throws JSONException {
        HostCloseLedger ledger = new HostCloseLedger();
        if (raw == null) return ledger;
        JSONObject value = new JSONObject(raw);
        // Two exact key sets pass: with androidTaskClose, as encode always writes it, or without
        // it.
        boolean baseFields = NotificationPayloadV2.exact(
                value, "schemaVersion", "currentDocumentId", "serverDocumentId",
                "revision", "policy", "grants");
        boolean withTaskClose = NotificationPayloadV2.exact(
                value, "schemaVersion", "currentDocumentId", "serverDocumentId",
                "revision", "policy", "grants", "androidTaskClose");
        if ((!baseFields && !withTaskClose)
                || !Integer.valueOf(SCHEMA_VERSION).equals(
                    value.opt("schemaVersion"))
                || !(nullableUuid(value.opt("currentDocumentId")))
                || !(nullableUuid(value.opt("serverDocumentId")))
                || !safeNonnegative(value.opt("revision"))
                || !(value.opt("grants") instanceof JSONArray)) {
            throw new JSONException("host_close_storage_invalid");
        }
        // isNull is true for JSON null; nullableUuid has already ensured any other value is a UUID
        // string.
        ledger.currentDocumentId = value.isNull("currentDocumentId") ? null
                : value.getString("currentDocumentId");
        ledger.serverDocumentId = value.isNull("serverDocumentId") ? null
                : value.getString("serverDocumentId");
        // safeNonnegative has bounded the revision to 0 through 2^53 - 1, so getLong returns it
        // exactly.
        ledger.revision = value.getLong("revision");
        ledger.policy = value.isNull("policy") ? null
                : parsePolicy(value.optJSONObject("policy"));
        // parsePolicy returns null for a bad policy, and this check tells that apart from a stored
        // null.
        if (!value.isNull("policy") && ledger.policy == null) {
            throw new JSONException("host_close_storage_invalid");
        }
        JSONArray grants = value.getJSONArray("grants");
        // Checked before the loop so an oversized array is refused up front.
        if (grants.length() > MAX_GRANTS) {
            throw new JSONException("host_close_storage_invalid");
        }
        // Both sets reject duplicates across records; capabilities is reused below so the task
        // grant cannot share a capability with an operation grant.
        Set<String> slots = new HashSet<>();
        Set<String> capabilities = new HashSet<>();
        for (int i = 0; i < grants.length(); i += 1) {
            JSONObject record = grants.optJSONObject(i);
            if (!NotificationPayloadV2.exact(
                    record, "grant", "pending", "pendingDocumentId")
                    || !(record.opt("pending") instanceof Boolean)
                    || !nullableUuid(record.opt("pendingDocumentId"))) {
                throw new JSONException("host_close_storage_invalid");
            }
            // Stored grants are checked against no expected document and without an activity test,
            // so expired ones still load and the next prune removes them.
            JSONObject grant = parseGrant(record.optJSONObject("grant"),
                    null, Long.MIN_VALUE, false);
            boolean pending = record.getBoolean("pending");
            String pendingDocumentId = record.isNull("pendingDocumentId")
                    ? null : record.getString("pendingDocumentId");
            // pending must be true exactly when pendingDocumentId is set, and a pending grant must
            // belong to the stored current document; pending true with a null id, or a pending id
            // of another document, both fail.
            if (grant == null
                    || pending != (pendingDocumentId != null)
                    || (pending && !pendingDocumentId.equals(
                        ledger.currentDocumentId))) {
                throw new JSONException("host_close_storage_invalid");
            }
            Grant stored = new Grant(grant, pending, pendingDocumentId);
            if (!slots.add(stored.key())
                    || !capabilities.add(grant.getString("capability"))) {
                throw new JSONException("host_close_storage_invalid");
            }
            ledger.grants.add(stored);
        }
        // A present JSON null means no task grant, as does the base key set.
        if (withTaskClose && !value.isNull("androidTaskClose")) {
            JSONObject record = value.optJSONObject("androidTaskClose");
            if (!NotificationPayloadV2.exact(
                    record, "grant", "pending", "pendingDocumentId")
                    || !(record.opt("pending") instanceof Boolean)
                    || !nullableUuid(record.opt("pendingDocumentId"))) {
                throw new JSONException("host_close_storage_invalid");
            }
            // Same relaxed checks as the operation grants; its capability must also be new to the
            // set.
            JSONObject grant = parseTaskGrant(record.optJSONObject("grant"),
                    null, Long.MIN_VALUE, false);
            boolean pending = record.getBoolean("pending");
            String pendingDocumentId = record.isNull("pendingDocumentId")
                    ? null : record.getString("pendingDocumentId");
            if (grant == null
                    || pending != (pendingDocumentId != null)
                    || (pending && !pendingDocumentId.equals(ledger.currentDocumentId))
                    || !capabilities.add(grant.getString("capability"))) {
                throw new JSONException("host_close_storage_invalid");
            }
            ledger.taskGrant = new TaskGrant(grant, pending, pendingDocumentId);
        }
        // currentDocumentId may exist before the first host proves an operation.
        if ((!ledger.grants.isEmpty() || ledger.taskGrant != null)
                && (ledger.policy == null
                    || ledger.currentDocumentId == null)) {
            throw new JSONException("host_close_storage_invalid");
        }
        return ledger;
    }

    /**
     * True for an explicit JSON null or a string matching NotificationPayloadV2.UUID.
     */
    private static boolean nullableUuid(Object value) {
        return value == JSONObject.NULL || NotificationPayloadV2.matches(
                NotificationPayloadV2.UUID, value);
    }

    /**
     * Strips the revision, which must be "1" or "2", from an ongoing-payload operation to leave a
     * plain kind/id/generation selector; any malformed input gives null instead of throwing.
     */
    private static JSONObject ongoingSelector(JSONObject operation) {
        try {
            if (!NotificationPayloadV2.exact(operation, "kind", "id",
                    "generation", "revision")
                    || !NotificationPayloadV2.oneOf(
                            operation.opt("revision"), "1", "2")) {
                return null;
            }
            JSONObject selector = new JSONObject()
                    .put("kind", operation.getString("kind"))
                    .put("id", operation.getString("id"))
                    .put("generation", operation.getString("generation"));
            return validOperation(selector) ? selector : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Hashes kind:id:generation with SHA-256 and accepts either a plain operation or one with a
     * revision, which does not change the token, so revisions "1" and "2" of one operation hash
     * alike. Throws host_close_operation_invalid when neither form is valid.
     */
    static String operationToken(JSONObject operation)
            throws NoSuchAlgorithmException, JSONException {
        JSONObject identity = validOperation(operation) ? operation
                : ongoingSelector(operation);
        if (identity == null) {
            throw new JSONException("host_close_operation_invalid");
        }
        return NotificationPayloadV2.sha256(identity.getString("kind") + ":"
                + identity.getString("id") + ":"
                + identity.getString("generation"));
    }

    /**
     * Returns a copy of a valid operation grant or null, never throwing. A null expectedDocumentId
     * skips the document match, and requireActive refuses grants expiring at or before now; e.g.
     * expiresAt 1000 with now 1000 is refused.
     */
    private static JSONObject parseGrant(
            JSONObject value, String expectedDocumentId, long now,
            boolean requireActive) {
        try {
            if (!NotificationPayloadV2.exact(value, "schemaVersion",
                    "operation", "documentId", "capability", "expiresAt",
                    "closeUrl")
                    || !Integer.valueOf(SCHEMA_VERSION).equals(
                        value.opt("schemaVersion"))
                    || !validOperation(value.optJSONObject("operation"))
                    || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID,
                    value.opt("documentId"))
                    || (expectedDocumentId != null
                        && !expectedDocumentId.equals(value.opt("documentId")))
                    || !NotificationPayloadV2.matches(SECRET, value.opt("capability"))
                    || !CLOSE_PATH.equals(value.opt("closeUrl"))) return null;
            long expiresAt = NotificationPayloadV2.utc(value.opt("expiresAt"));
            // A Long.MIN_VALUE result from utc is refused as an expiry.
            if (expiresAt == Long.MIN_VALUE || (requireActive && expiresAt <= now)) return null;
            return NotificationPayloadV2.copy(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same contract as parseGrant for task-close grants, which name a recipient, an installation
     * and an endpointId passing NotificationPayloadV2.decimal instead of an operation, and must
     * point at TASK_CLOSE_PATH.
     */
    private static JSONObject parseTaskGrant(
            JSONObject value, String expectedDocumentId, long now,
            boolean requireActive) {
        try {
            if (!NotificationPayloadV2.exact(value, "schemaVersion", "recipient",
                    "installation", "endpointId", "documentId", "capability",
                    "expiresAt", "closeUrl")
                    || !Integer.valueOf(SCHEMA_VERSION).equals(
                        value.opt("schemaVersion"))
                    || !NotificationPayloadV2.owner(value.optJSONObject("recipient"))
                    || !NotificationPayloadV2.installation(
                        value.optJSONObject("installation"))
                    || !NotificationPayloadV2.decimal(value.opt("endpointId"))
                    || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID,
                        value.opt("documentId"))
                    || (expectedDocumentId != null
                        && !expectedDocumentId.equals(value.opt("documentId")))
                    || !NotificationPayloadV2.matches(SECRET, value.opt("capability"))
                    || !TASK_CLOSE_PATH.equals(value.opt("closeUrl"))) return null;
            long expiresAt = NotificationPayloadV2.utc(value.opt("expiresAt"));
            if (expiresAt == Long.MIN_VALUE || (requireActive && expiresAt <= now)) return null;
            return NotificationPayloadV2.copy(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks backwards so a removal does not shift the indexes still to visit; a grant expiring
     * exactly at now is dropped.
     */
    private void prune(long now) {
        for (int i = grants.size() - 1; i >= 0; i -= 1) {
            if (grants.get(i).expiresAt() <= now) grants.remove(i);
        }
        if (taskGrant != null && taskGrant.expiresAt() <= now) taskGrant = null;
    }

    /**
     * Response shape shared by apply, clear and hostContext, to which each adds its own fields.
     */
    private static JSONObject result(boolean accepted, String code)
            throws JSONException {
        return new JSONObject().put("ok", accepted).put("code", code);
    }

    /**
     * Accepts whole numbers of any Number type from 0 through 2^53 - 1 via doubleValue; e.g. 3.0
     * passes, 2.5 fails because rint gives 2.0, and 9007199254740992 fails the cap. Non-numbers
     * such as the string "3" fail.
     */
    private static boolean safeNonnegative(Object value) {
        if (!(value instanceof Number)) return false;
        double exact = ((Number) value).doubleValue();
        return Double.isFinite(exact) && exact >= 0 && exact == Math.rint(exact)
                && exact <= MAX_SAFE_INTEGER;
    }

    private static boolean safePositive(Object value) {
        return safeNonnegative(value) && ((Number) value).doubleValue() > 0;
    }

    /**
     * The policy is exactly nativeRequestTimeoutMs and retryFloorMs, each a positive safe integer.
     * Returns a copy, or null on any failure; it never throws.
     */
    private static JSONObject parsePolicy(JSONObject value) {
        try {
            if (!NotificationPayloadV2.exact(value, "nativeRequestTimeoutMs", "retryFloorMs")
                    || !safePositive(value.opt("nativeRequestTimeoutMs"))
                    || !safePositive(value.opt("retryFloorMs"))) return null;
            return NotificationPayloadV2.copy(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Both sides are expected to be validated operations; if left lacked a key, opt would return
     * null and the call would throw NullPointerException.
     */
    private static boolean sameOperation(JSONObject left, JSONObject right) {
        return left.opt("kind").equals(right.opt("kind"))
                && left.opt("id").equals(right.opt("id"))
                && left.opt("generation").equals(right.opt("generation"));
    }

    /**
     * Only a payload with revision "2" yields a selector; null or any other revision gives null.
     */
    private static JSONObject terminalSelector(JSONObject value) {
        if (value == null || !"2".equals(value.opt("revision"))) return null;
        return ongoingSelector(value);
    }

    /**
     * Requires exactly kind, id and generation, with kind search or plot_wait, a UUID id and a
     * decimal generation from 1 to Long.MAX_VALUE with no leading zero; "0" and "007" fail the
     * regex, and "9223372036854775808" fits it but exceeds the bound.
     */
    private static boolean validOperation(JSONObject operation) {
        if (!NotificationPayloadV2.exact(operation, "kind", "id", "generation")
                || !NotificationPayloadV2.oneOf(operation.opt("kind"),
                    "search", "plot_wait")
                || !NotificationPayloadV2.matches(NotificationPayloadV2.UUID,
                    operation.opt("id"))
                || !(operation.opt("generation") instanceof String)) return false;
        String generation = operation.optString("generation");
        return generation.matches("[1-9][0-9]{0,18}")
                && new BigInteger(generation).compareTo(MAX_GENERATION) <= 0;
    }

    /**
     * Replaces all grants and the policy for the current document, all or nothing: every check
     * runs on local prepared copies before any field changes, so a refused payload leaves the
     * ledger as it was. Answers invalid_payload, stale_document, stale_revision, or grants_applied
     * with the armed count.
     */
    JSONObject apply(JSONObject value, long now) throws JSONException {
        if (!NotificationPayloadV2.exact(value, "schemaVersion", "documentId",
                "revision", "origin", "grants", "policy")
                && !NotificationPayloadV2.exact(value, "schemaVersion",
                    "documentId", "revision", "origin", "grants", "policy",
                    "androidTaskClose")
                || !Integer.valueOf(SCHEMA_VERSION).equals(
                        value.opt("schemaVersion"))
                || !safePositive(value.opt("revision"))
                || !ADMITTED_ORIGIN.equals(value.opt("origin"))
                || !(value.opt("grants") instanceof JSONArray)) {
            return result(false, "invalid_payload");
        }
        String documentId = value.optString("documentId", null);
        // hostContext only sets currentDocumentId to a checked UUID, so this equality also
        // validates the payload's documentId; with no live host, every payload is stale_document.
        if (currentDocumentId == null || !currentDocumentId.equals(documentId)) {
            return result(false, "stale_document");
        }
        long newRevision = ((Number) value.opt("revision")).longValue();
        // Revision must strictly increase; with 4 stored, 4 is stale and 5 is taken. After a
        // document change hostContext reset it to 0, so any positive revision passes.
        if (newRevision <= revision) return result(false, "stale_revision");
        JSONObject newPolicy = parsePolicy(value.optJSONObject("policy"));
        JSONArray incoming = value.getJSONArray("grants");
        if (newPolicy == null || incoming.length() > MAX_GRANTS) {
            return result(false, "invalid_payload");
        }
        ArrayList<Grant> prepared = new ArrayList<>();
        Set<String> slots = new HashSet<>();
        Set<String> capabilities = new HashSet<>();
        for (int i = 0; i < incoming.length(); i += 1) {
            // Each grant must belong to this document and expire after now; all are stored
            // unpending, so a replace drops any pending state of earlier operation grants.
            JSONObject grant = parseGrant(incoming.optJSONObject(i),
                    documentId, now, true);
            if (grant == null) return result(false, "invalid_payload");
            Grant stored = new Grant(grant, false, null);
            if (!slots.add(stored.key())
                    || !capabilities.add(grant.getString("capability"))) {
                return result(false, "invalid_payload");
            }
            prepared.add(stored);
        }
        // Without the androidTaskClose key the held task grant stays as it is, pending state
        // included; an explicit null removes it.
        TaskGrant preparedTaskGrant = taskGrant;
        if (value.has("androidTaskClose")) {
            if (value.isNull("androidTaskClose")) {
                preparedTaskGrant = null;
            } else {
                JSONObject task = parseTaskGrant(
                        value.optJSONObject("androidTaskClose"), documentId,
                        now, true);
                if (task == null) return result(false, "invalid_payload");
                preparedTaskGrant = new TaskGrant(task, false, null);
            }
        }
        // Checked after the loop so the kept or new task grant's capability must differ from every
        // incoming operation grant's.
        if (preparedTaskGrant != null
                && !capabilities.add(
                    preparedTaskGrant.value.getString("capability"))) {
            return result(false, "invalid_payload");
        }
        // Commit point; nothing above has touched the ledger's fields.
        grants.clear();
        grants.addAll(prepared);
        taskGrant = preparedTaskGrant;
        policy = newPolicy;
        revision = newRevision;
        serverDocumentId = documentId;
        // armed counts every held grant; two operation grants plus a task grant gives 3.
        return result(true, "grants_applied")
                .put("schemaVersion", SCHEMA_VERSION)
                .put("armed", grants.size() + (taskGrant == null ? 0 : 1));
    }

    /**
     * Only a request naming the current document can clear; otherwise nothing changes and
     * stale_document is returned.
     */
    JSONObject clear(JSONObject value) throws JSONException {
        if (!NotificationPayloadV2.exact(value, "schemaVersion", "documentId")
                || !Integer.valueOf(SCHEMA_VERSION).equals(
                    value.opt("schemaVersion"))
                || !NotificationPayloadV2.matches(
                    NotificationPayloadV2.UUID, value.opt("documentId"))) {
            return result(false, "invalid_payload");
        }
        if (currentDocumentId == null
                || !currentDocumentId.equals(value.opt("documentId"))) {
            return result(false, "stale_document");
        }
        invalidate();
        return result(true, "grants_cleared")
                .put("schemaVersion", SCHEMA_VERSION);
    }

    /**
     * Always writes androidTaskClose, as JSON null when absent, so decode reads the output through
     * its task-close key set; null ids and policy are written as JSON null.
     */
    String encode() throws JSONException {
        JSONArray array = new JSONArray();
        for (Grant grant : grants) {
            array.put(new JSONObject()
                    .put("grant", NotificationPayloadV2.copy(grant.value))
                    .put("pending", grant.pending)
                    .put("pendingDocumentId",
                        grant.pendingDocumentId == null
                            ? JSONObject.NULL : grant.pendingDocumentId));
        }
        JSONObject encodedTaskGrant = taskGrant == null ? null
                : new JSONObject()
                    .put("grant", NotificationPayloadV2.copy(taskGrant.value))
                    .put("pending", taskGrant.pending)
                    .put("pendingDocumentId",
                        taskGrant.pendingDocumentId == null
                            ? JSONObject.NULL : taskGrant.pendingDocumentId);
        return new JSONObject()
                .put("schemaVersion", SCHEMA_VERSION)
                .put("currentDocumentId",
                    currentDocumentId == null ? JSONObject.NULL : currentDocumentId)
                .put("serverDocumentId",
                    serverDocumentId == null ? JSONObject.NULL : serverDocumentId)
                .put("revision", revision)
                .put("policy", policy == null ? JSONObject.NULL
                        : NotificationPayloadV2.copy(policy))
                .put("grants", array)
                .put("androidTaskClose",
                        encodedTaskGrant == null ? JSONObject.NULL
                        : encodedTaskGrant)
                .toString();
    }

    /**
     * True when any operation or task grant is neither pending nor expired; nothing is pruned
     * here.
     */
    boolean hasArmedGrants(long now) {
        for (Grant grant : grants) {
            if (!grant.pending && grant.expiresAt() > now) return true;
        }
        return taskGrant != null && !taskGrant.pending
                && taskGrant.expiresAt() > now;
    }

    /**
     * Looks at operation grants only, never the task grant; all three fields must match on an
     * unpending, unexpired grant.
     */
    boolean hasArmedOperation(String kind, String id, String generation, long now) {
        for (Grant grant : grants) {
            JSONObject operation = grant.value.optJSONObject("operation");
            if (!grant.pending && grant.expiresAt() > now
                    && kind.equals(operation.optString("kind"))
                    && id.equals(operation.optString("id"))
                    && generation.equals(operation.optString("generation"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasArmedOperation, but matched by the operationToken hash of each grant's operation.
     */
    boolean hasArmedToken(String token, long now)
            throws NoSuchAlgorithmException, JSONException {
        for (Grant grant : grants) {
            if (!grant.pending && grant.expiresAt() > now
                    && operationToken(grant.value.getJSONObject("operation"))
                    .equals(token)) return true;
        }
        return false;
    }

    /**
     * Binds the ledger to a live host document and re-arms operation grants. A new document resets
     * revision to 0 and drops the task grant so its first apply is taken; operation grants and
     * policy stay. Replies host_ready, or invalid_payload when the request or hostKey is
     * malformed.
     */
    JSONObject hostContext(JSONObject value, String hostKey) throws JSONException {
        if (!NotificationPayloadV2.exact(value, "schemaVersion", "documentId")
                || !Integer.valueOf(SCHEMA_VERSION).equals(
                    value.opt("schemaVersion"))
                || !NotificationPayloadV2.matches(
                    NotificationPayloadV2.UUID, value.opt("documentId"))
                || !SECRET.matcher(hostKey).matches()) {
            return result(false, "invalid_payload");
        }
        String documentId = value.getString("documentId");
        // Only apply sets serverDocumentId; with none yet, the new document is reported as its own
        // previous one.
        String stableServerDocumentId = serverDocumentId == null
                ? documentId : serverDocumentId;
        // Also true on the first call, when currentDocumentId is still null.
        if (!documentId.equals(currentDocumentId)) {
            revision = 0;
            taskGrant = null;
        }
        currentDocumentId = documentId;
        // A live host re-arms operation grants that were awaiting dispatch.
        for (Grant grant : grants) {
            grant.pending = false;
            grant.pendingDocumentId = null;
        }
        return result(true, "host_ready")
                .put("schemaVersion", SCHEMA_VERSION)
                .put("hostKey", hostKey)
                .put("documentId", documentId)
                .put("previousDocumentId", stableServerDocumentId)
                .put("taskRemovalWitness", true);
    }

    /**
     * Returns the ledger to the state decode gives for null input.
     */
    void invalidate() {
        currentDocumentId = null;
        serverDocumentId = null;
        revision = 0;
        policy = null;
        grants.clear();
        taskGrant = null;
    }

    /**
     * True only for a pending, unexpired grant with this capability whose pending document is also
     * the current one, checking operation grants first and then the task grant.
     */
    boolean isPending(String capability, String documentId, long now) {
        for (Grant grant : grants) {
            if (grant.pending && capability.equals(grant.value.optString("capability"))
                    && documentId.equals(grant.pendingDocumentId)
                    && documentId.equals(currentDocumentId)
                    && grant.expiresAt() > now) return true;
        }
        return taskGrant != null && taskGrant.pending
                && capability.equals(taskGrant.value.optString("capability"))
                && documentId.equals(taskGrant.pendingDocumentId)
                && documentId.equals(currentDocumentId)
                && taskGrant.expiresAt() > now;
    }

    /**
     * Prunes expired grants, then flags every remaining grant as pending for the current document
     * and returns how many it flagged; with no current document, as after invalidate, nothing is
     * flagged and 0 is returned.
     */
    int markTaskRemoved(long now) {
        prune(now);
        if (currentDocumentId == null) return 0;
        for (Grant grant : grants) {
            grant.pending = true;
            grant.pendingDocumentId = currentDocumentId;
        }
        if (taskGrant != null) {
            taskGrant.pending = true;
            taskGrant.pendingDocumentId = currentDocumentId;
        }
        return grants.size() + (taskGrant == null ? 0 : 1);
    }

    /**
     * Prunes, then builds a Dispatch for each pending grant of the current document, operation
     * grants first and the task grant last. With no policy the list stays empty even when grants
     * are pending.
     */
    List<Dispatch> pending(long now) throws JSONException {
        prune(now);
        ArrayList<Dispatch> result = new ArrayList<>();
        if (policy == null) return result;
        long timeout = policy.getLong("nativeRequestTimeoutMs");
        long retryFloor = policy.getLong("retryFloorMs");
        for (Grant grant : grants) {
            // pendingDocumentId is always set on a pending grant, so equals has a real string to
            // call on.
            if (grant.pending && grant.pendingDocumentId.equals(currentDocumentId)) {
                result.add(new Dispatch(grant.value.getString("capability"),
                        grant.pendingDocumentId, grant.expiresAt(), timeout, retryFloor));
            }
        }
        if (taskGrant != null && taskGrant.pending
                && taskGrant.pendingDocumentId.equals(currentDocumentId)) {
            result.add(new Dispatch(taskGrant.value.getString("capability"),
                    taskGrant.pendingDocumentId, TASK_CLOSE_PATH,
                    taskGrant.expiresAt(), timeout, retryFloor));
        }
        return result;
    }

    /**
     * Removes the operation grant matching the payload's selector and reports whether it did; the
     * task grant is never touched. Slot keys are unique per kind:id, so at most one grant can
     * match.
     */
    boolean retire(JSONObject payload) throws JSONException {
        // Only revision 2 payloads carry a terminal operation selector.
        JSONObject selector = terminalSelector(payload);
        if (selector == null) return false;
        for (int i = 0; i < grants.size(); i += 1) {
            JSONObject operation = grants.get(i).value.getJSONObject("operation");
            if (sameOperation(operation, selector)) {
                grants.remove(i);
                return true;
            }
        }
        return false;
    }

    long retryFloorMs() {
        // 0 with no policy; otherwise the stored positive value.
        return policy == null ? 0 : policy.optLong("retryFloorMs", 0);
    }

    /**
     * Removes the pending grant with this capability for the current document and returns true.
     * Capabilities are unique across the ledger, so at most one grant can match. RETRY returns
     * false and leaves it pending. Unlike isPending, expiry is not checked here.
     */
    boolean settle(String capability, String documentId, Settlement settlement) {
        if (settlement == Settlement.RETRY) return false;
        for (int i = 0; i < grants.size(); i += 1) {
            Grant grant = grants.get(i);
            if (grant.pending && capability.equals(grant.value.optString("capability"))
                    && documentId.equals(grant.pendingDocumentId)
                    && documentId.equals(currentDocumentId)) {
                grants.remove(i);
                return true;
            }
        }
        if (taskGrant != null && taskGrant.pending
                && capability.equals(taskGrant.value.optString("capability"))
                && documentId.equals(taskGrant.pendingDocumentId)
                && documentId.equals(currentDocumentId)) {
            taskGrant = null;
            return true;
        }
        return false;
    }

}
