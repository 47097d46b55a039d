/*
 * Checks a notification event object against a fixed schema and, only when every check passes,
 * keeps a reparsed copy with its occurred and expiry times in epoch milliseconds. parse checks the
 * exact key set and scalar fields, then the timestamps against the caller's clock, the nested
 * source and route shapes, and how they agree for each category. It then checks the expected
 * channel and compares a recomputed SHA-256 event key. Any failed check or thrown exception gives
 * null.
 */
package com.melbelio.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationPayloadV2 {
    /**
     * Lowercase hyphenated 8-4-4-4-12 hex text with version digit 1 to 8 and variant digit 8, 9, a
     * or b; uppercase fails.
     */
    static final Pattern UUID = Pattern.compile(
        "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"
    );
    static final Pattern ROOM = Pattern.compile("room_" + UUID.pattern());
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * One to nineteen digits with no leading zero, so "0" and "007" fail; decimal adds the upper
     * bound.
     */
    private static final Pattern DECIMAL = Pattern.compile("[1-9][0-9]{0,18}");
    private static final BigInteger PG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    final JSONObject value;
    final long occurredAt;
    final long expiresAt;

    private NotificationPayloadV2(JSONObject value, long occurredAt, long expiresAt) {
        this.value = value;
        this.occurredAt = occurredAt;
        this.expiresAt = expiresAt;
    }

    /**
     * Returns null instead of throwing for every rejection; now is the caller's current time in
     * epoch milliseconds and only bounds the two timestamps.
     */
    static NotificationPayloadV2 parse(JSONObject raw, long now) {
        try {
            JSONObject value = copy(raw);
            // Exactly these eighteen keys; schemaVersion must be the integer 2, so the string "2"
            // fails.
            if (!exact(value, "schemaVersion", "kind", "eventKey", "attemptId",
                       "recipient", "installation", "category", "source", "route",
                       "title", "body", "previewMode", "occurredAt", "expiresAt",
                       "tag", "channelId", "soundEnabled", "hapticsEnabled")
                || !Integer.valueOf(2).equals(value.opt("schemaVersion"))
                || !"event".equals(value.opt("kind"))
                || !matches(UUID, value.opt("attemptId"))
                || !owner(value.optJSONObject("recipient"))
                || !installation(value.optJSONObject("installation"))
                || !text(value.opt("title"), 80)
                || !text(value.opt("body"), 160)
                || !(value.opt("soundEnabled") instanceof Boolean)
                || !(value.opt("hapticsEnabled") instanceof Boolean)
                || !oneOf(value.opt("previewMode"), "generic", "sender", "full")
                || !oneOf(value.opt("channelId"), "melbelio_messages", "melbelio_service")
                || !matches(
                    Pattern.compile("melbelio-v2-[0-9a-f]{32}"),
                    value.opt("tag")
                )) return null;
            long occurredAt = utc(value.opt("occurredAt"));
            long expiresAt = utc(value.opt("expiresAt"));
            // Long.MIN_VALUE is utc's rejection marker; the event may not lie in the future, must
            // be live at now and must expire after it occurred.
            if (occurredAt == Long.MIN_VALUE
                || expiresAt == Long.MIN_VALUE
                || occurredAt > now
                || expiresAt <= now
                || expiresAt <= occurredAt) return null;
            JSONObject source = value.optJSONObject("source");
            JSONObject route = value.optJSONObject("route");
            // A null source makes exact return false, so source.opt is never reached; the exact
            // revision value is checked after the switch.
            if (!exact(source, "kind", "id", "revision") || !decimal(source.opt("revision"))
                || !route(route)) {
                return null;
            }
            String category = value.optString("category");
            String sourceKind = source.optString("kind");
            String routeKind = route.optString("kind");
            // Each category fixes the allowed source kind, the format of source.id and the route
            // kind; an unknown category ends in null.
            switch (category) {
                case "message":
                case "image":
                    if (!"message".equals(sourceKind)
                        || !decimal(source.opt("id"))
                        || !"room".equals(routeKind)) return null;
                    break;
                case "friend_request":
                    if (!"friend_request".equals(sourceKind)
                        || !matches(UUID, source.opt("id"))
                        || !"room".equals(routeKind)) return null;
                    break;
                // Here the source id is itself a room id and must equal the route's roomId, so the
                // notification cannot point at another room.
                case "match_found":
                    if (!"match".equals(sourceKind)
                        || !matches(ROOM, source.opt("id"))
                        || !"room".equals(routeKind)
                        || !source.opt("id").equals(route.opt("roomId"))) return null;
                    break;
                case "plot_response":
                    if (!"plot_response".equals(sourceKind)
                        || !matches(ROOM, source.opt("id"))
                        || !"room".equals(routeKind)
                        || !source.opt("id").equals(route.opt("roomId"))) return null;
                    break;
                case "plot_discovery":
                    if (!"plot".equals(sourceKind)
                        || !matches(UUID, source.opt("id"))
                        || !"plot".equals(routeKind)
                        || !source.opt("id").equals(route.opt("adId"))) return null;
                    break;
                default: return null;
            }
            // Only plot and plot_response sources may carry a revision other than "1"; a message
            // source with revision "2" is rejected.
            if (!oneOf(sourceKind, "plot", "plot_response")
                && !"1".equals(source.opt("revision"))) return null;
            // message and image must use melbelio_messages, all other accepted categories
            // melbelio_service.
            String expectedChannel = oneOf(category, "message", "image")
                ? "melbelio_messages"
                : "melbelio_service";
            if (!expectedChannel.equals(value.opt("channelId"))) return null;
            // The key hashes the compact JSON text of a five-element array, so it depends on the
            // recipient user and the source kind, id and revision, not on attemptId, text or
            // timestamps.
            String expectedKey = "nd2-" + sha256(new JSONArray()
                .put("melbelio.notification.event.v2")
                .put(value.getJSONObject("recipient").getString("userId"))
                .put(sourceKind)
                .put(source.getString("id"))
                .put(source.getString("revision"))
                .toString());
            return expectedKey.equals(value.opt("eventKey"))
                ? new NotificationPayloadV2(value, occurredAt, expiresAt)
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts a room route with a ROOM id, a plot route with two UUIDs, or an object whose only
     * key is kind with value inbox.
     */
    static boolean route(JSONObject route) {
        if (route == null) return false;
        if ("room".equals(route.opt("kind"))) {
            return exact(route, "kind", "roomId")
                && matches(ROOM, route.opt("roomId"));
        }
        if ("plot".equals(route.opt("kind"))) {
            return exact(route, "kind", "adId", "deliveryId")
                && matches(UUID, route.opt("adId"))
                && matches(UUID, route.opt("deliveryId"));
        }
        return exact(route, "kind") && "inbox".equals(route.opt("kind"));
    }

    static boolean owner(JSONObject value) {
        return exact(value, "userId", "accountEpoch") && decimal(value.opt("userId"))
            && decimal(value.opt("accountEpoch"));
    }

    static boolean installation(JSONObject value) {
        return exact(value, "installationHash", "installationEpoch")
            && matches(HASH, value.opt("installationHash"))
            && decimal(value.opt("installationEpoch"));
    }

    static boolean sameOwner(JSONObject left, JSONObject right) {
        return owner(left) && owner(right)
            && left.opt("userId").equals(right.opt("userId"))
            && left.opt("accountEpoch").equals(right.opt("accountEpoch"));
    }

    static boolean sameInstallation(JSONObject left, JSONObject right) {
        return installation(left) && installation(right)
            && left.opt("installationHash").equals(right.opt("installationHash"))
            && left.opt("installationEpoch").equals(
                right.opt("installationEpoch"));
    }

    /**
     * Keeps only identity and routing fields, leaving out title, body, tag, channel, preferences
     * and timestamps; get cannot fail because parse's exact check guaranteed every key.
     */
    JSONObject metadata() throws JSONException {
        JSONObject result = new JSONObject();
        for (String field : new String[] {
            "schemaVersion", "kind", "eventKey", "attemptId", "recipient",
            "installation", "category", "source", "route"
        }) result.put(field, value.get(field));
        return copy(result);
    }

    /**
     * True only when the object has as many keys as names given and each name is present; null
     * fails.
     */
    static boolean exact(JSONObject value, String... fields) {
        if (value == null || value.length() != fields.length) return false;
        for (String field : fields) {
            if (!value.has(field)) return false;
        }
        return true;
    }

    static JSONObject copy(JSONObject value) throws JSONException {
        if (value == null) throw new JSONException("notification_payload_required");
        return new JSONObject(value.toString());
    }

    static boolean matches(Pattern pattern, Object value) {
        return value instanceof String && pattern.matcher((String) value).matches();
    }

    /**
     * "9223372036854775807" passes, while "9223372036854775808" matches the nineteen-digit pattern
     * but exceeds Long.MAX_VALUE and fails, so accepted values fit a long.
     */
    static boolean decimal(Object value) {
        return matches(DECIMAL, value)
            && new BigInteger((String) value).compareTo(PG_MAX) <= 0;
    }

    static boolean oneOf(Object value, String... choices) {
        for (String choice : choices) if (choice.equals(value)) return true;
        return false;
    }

    /**
     * Length is counted in code points, so an emoji stored as a surrogate pair counts as one;
     * surrogate chars lie far above 32 and pass the loop.
     */
    static boolean text(Object value, int maxCodePoints) {
        if (!(value instanceof String)) return false;
        String text = (String) value;
        if (text.isEmpty()
            || text.codePointCount(0, text.length()) > maxCodePoints) return false;
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current < 32 || current == 127) return false;
        }
        return true;
    }

    static long utc(Object value) {
        if (!(value instanceof String)) return Long.MIN_VALUE;
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        String text = (String) value;
        Date parsed = format.parse(text, position);
        // Parsing must consume the whole string and format back to identical text; a fraction
        // written as .5 parses as 5 ms but formats as .005 and is rejected.
        if (parsed == null
            || position.getIndex() != text.length()
            || !value.equals(format.format(parsed))) return Long.MIN_VALUE;
        return parsed.getTime();
    }

    /**
     * Returns 64 lowercase hex digits; masking with 0xff stops negative bytes from sign-extending,
     * so byte -1 prints as ff.
     */
    static String sha256(String value) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(
            value.getBytes(StandardCharsets.UTF_8))) {
            result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return result.toString();
    }
}
