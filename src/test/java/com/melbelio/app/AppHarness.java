/*
 * Drives MainActivity through Robolectric the way a device would and calls its Capacitor plugins
 * the way the page does. The constructor sets the boot count and the installed app's signing
 * certificate before setup() runs the activity lifecycle. start() wraps a call in a PluginCall
 * whose callback appends each answer to a thread-safe list. await() then runs the main looper
 * until the list has an answer. The static builders produce the JSON the server would send for
 * bindings, message notifications, ongoing snapshots and terminal pushes. bind() and
 * applyOngoing() first read the current revision and pass it back as expectedRevision.
 */
package com.melbelio.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs MainActivity as Android would, with the boot count a device has, and calls its plugins as
 * the page does; also builds the payloads the server would send.
 */
final class AppHarness {
  /**
   * This user id appears in every recipient object and is hashed into each message event key.
   */
  static final String USER = "42";
  /**
   * The served update package; AppLauncher gives its parent directory to OriginServer, and
   * describeServedUpdate reads its archive info.
   */
  static final Path UPDATE = Paths.get("target/standin/updates/App-1.1.apk");
  /**
   * This is a new random room on every class load, so each run routes messages to a different
   * room.
   */
  static final String ROOM = "room_" + UUID.randomUUID();
  /**
   * Static, so callback ids keep counting across harness instances, for example "call1", then
   * "call2", and stay unique.
   */
  private static int calls;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  AppHarness(Intent intent) {
    // The boot count and the signature are set before setup(), so onCreate already sees them.
    Settings.Global.putInt(context().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    signInstalledApp("not the release certificate".getBytes());
    // setup() drives the activity through create, start, resume and visible before the constructor
    // returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  AppHarness() {
    this(new Intent(Intent.ACTION_MAIN));
  }

  /** The signing certificate that the package manager reports for the installed app. */
  static void signInstalledApp(byte[] certificate) {
    try {
      PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      // The app's own package info is given new signing info and then reinstalled into the shadow
      // package manager, which replaces the earlier entry.
      info.signingInfo = new SigningInfo();
      shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
      shadowOf(context().getPackageManager()).installPackage(info);
    } catch (PackageManager.NameNotFoundException error) {
      // The app's own package always exists under Robolectric, so a lookup failure is turned into
      // a test failure.
      throw new AssertionError(error);
    }
  }

  /**
   * Robolectric's package manager reads no APK signature, so the host is told what a downloaded
   * archive holds: the stand-in's served update, signed with the stand-in's certificate.
   */
  static void describeServedUpdate(File download) throws Exception {
    PackageManager packages = context().getPackageManager();
    // The archive info is read from the real update file, and only its signature is replaced with
    // the certificate file kept next to the updates directory.
    PackageInfo archive = packages.getPackageArchiveInfo(UPDATE.toString(), 0);
    archive.signingInfo = new SigningInfo();
    shadowOf(archive.signingInfo).setSignatures(new Signature[] {
        new Signature(Files.readAllBytes(Paths.get("target/standin/origin.cer")))});
    // This is registered under the download's absolute path, so the app's archive lookup on that
    // file returns the info built here.
    shadowOf(packages).setPackageArchiveInfo(download.getAbsolutePath(), archive);
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static NotificationManager notifications() {
    return context().getSystemService(NotificationManager.class);
  }

  /** Starts a call; its answers (result, or {error}) arrive in the returned list. */
  List<JSONObject> start(String plugin, String method, JSONObject data) throws Exception {
    // The list is copy-on-write because answers may be added from another thread while await()
    // polls it.
    List<JSONObject> answers = new CopyOnWriteArrayList<>();
    // A success adds the result object, and a failure adds {error: ...}, so callers tell them
    // apart by the "error" key.
    activity.getBridge().callPluginMethod(plugin, method,
        new PluginCall("call" + ++calls, JSObject.fromJSONObject(data),
            (result, error) -> answers.add(error == null ? result : new JSObject().put("error", error))));
    return answers;
  }

  JSONObject call(String plugin, String method, JSONObject data) throws Exception {
    // Only the first answer is returned; later answers stay in the list returned by start().
    return await(start(plugin, method, data)).get(0);
  }

  JSONObject notifications(String method, JSONObject data) throws Exception {
    return call("NativeNotifications", method, data);
  }

  List<JSONObject> listen(String plugin, String event) throws Exception {
    // The event name is spliced into the JSON text unescaped, so it must not contain a quote.
    return start(plugin, "addListener", json("{eventName:'" + event + "'}"));
  }

  /** Runs the main looper until the list has an answer, for up to 20 s. */
  static List<JSONObject> await(List<JSONObject> answers) throws InterruptedException {
    // Each round idles the main looper and then sleeps 5 ms. The loop stops at the first answer or
    // after 20 000 ms of wall time, and the assertion then fails on an empty list.
    for (long end = System.currentTimeMillis() + 20_000;
        answers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
      idle();
    }
    assertFalse("no answer", answers.isEmpty());
    return answers;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static JSONObject json(String text) throws Exception {
    return new JSONObject(text);
  }

  static String utc(long millis) {
    // The result is ISO-8601 in UTC with milliseconds; utc(0) gives "1970-01-01T00:00:00.000Z".
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  static JSONObject recipient() throws Exception {
    return json("{userId:'" + USER + "',accountEpoch:'1'}");
  }

  static JSONObject installation() throws Exception {
    // Repeating "ab" 32 times gives 64 hex characters.
    return json("{installationHash:'" + "ab".repeat(32) + "',installationEpoch:'1'}");
  }

  static JSONObject binding(String previewMode) throws Exception {
    // The TTLs are in milliseconds: 600000 is 10 minutes and 3600000 is one hour.
    return json("{endpointId:'7',protocolVersion:2,presentationPolicy:{entryLimit:20,"
        + "actionTtlMs:600000,maxPendingAgeMs:3600000,legacyTtlMs:3600000},preferences:"
        + "{messagesEnabled:true,serviceEnabled:true,previewMode:'" + previewMode + "'}}")
        .put("recipient", recipient()).put("installation", installation());
  }

  JSONObject bind(String previewMode) throws Exception {
    // The revision is read from status first, so bind always names the revision currently held.
    long revision = notifications("status", json("{}")).getLong("bindingRevision");
    return notifications("bind", new JSONObject().put("expectedRevision", revision)
        .put("binding", binding(previewMode)));
  }

  /** A schema 2 message notification for message id in ROOM. */
  static JSONObject message(String id) throws Exception {
    long now = System.currentTimeMillis();
    // The payload occurs 1 s ago and expires 10 minutes ahead. The tag is "melbelio-v2-" followed
    // by the 32 hex digits of a hyphen-free UUID.
    return json("{schemaVersion:2,kind:'event',category:'message',title:'Anna',"
        + "body:'See you at eight',previewMode:'full',channelId:'melbelio_messages',"
        + "soundEnabled:true,hapticsEnabled:true}")
        .put("eventKey", "nd2-" + NotificationPayloadV2.sha256(new JSONArray()
            .put("melbelio.notification.event.v2").put(USER).put("message").put(id).put("1")
            .toString()))
        .put("attemptId", UUID.randomUUID().toString())
        .put("recipient", recipient()).put("installation", installation())
        .put("source", json("{kind:'message',revision:'1'}").put("id", id))
        .put("route", json("{kind:'room'}").put("roomId", ROOM))
        .put("occurredAt", utc(now - 1000)).put("expiresAt", utc(now + 600_000))
        .put("tag", "melbelio-v2-" + UUID.randomUUID().toString().replace("-", ""));
  }

  /** The reference that a tap on the newest notification in the shade carries. */
  static Intent tapOn(Notification notification) {
    // This is the intent saved in the notification's content PendingIntent, which is what a tap
    // would deliver.
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  static JSONObject operation(String id) throws Exception {
    return json("{kind:'search',generation:'1'}").put("id", id);
  }

  /** An active search snapshot for the operation, with Open and Stop. */
  static JSONObject snapshot(String operationId, String state) throws Exception {
    long now = System.currentTimeMillis();
    // Only the "active" state gets the Open and Stop actions; any other state gets an empty
    // actions list.
    return json("{schemaVersion:2,actions:" + ("active".equals(state) ? "['open','stop']" : "[]")
        + "}").put("recipient", recipient()).put("state", state)
        .put("operation", operation(operationId).put("revision", "1"))
        .put("serverNow", utc(now)).put("expiresAt", utc(now + 600_000));
  }

  /** The server's push that the search operation ended, cancelled. */
  static Intent terminalPush(String operationId) throws Exception {
    long now = System.currentTimeMillis();
    // The operation is at revision 2, one past the snapshot's revision 1. It is issued 1 s ago,
    // and the operation expires in 60 s.
    JSONObject terminal = json("{schemaVersion:2,endpointId:'7',state:'cancelled'}")
        .put("recipient", recipient()).put("installation", installation())
        .put("operation", operation(operationId).put("revision", "2"))
        .put("operationExpiresAt", utc(now + 60_000)).put("issuedAt", utc(now - 1000))
        .put("expiresAt", utc(now + 600_000));
    // The terminal object travels as JSON text in the "ongoingTerminalV2" extra of a messaging
    // event intent.
    return new Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("ongoingTerminalV2", terminal.toString());
  }

  /** Delivers the intent as Android starts the messaging service with it. */
  static void deliver(Intent intent) {
    // A new service is created for each delivery, and startCommand gets flags 0 and startId 1.
    Robolectric.buildService(MelbelioMessagingService.class, intent).create().startCommand(0, 1);
  }

  JSONObject applyOngoing(JSONObject... snapshots) throws Exception {
    // The current projection revision is read first and sent as expectedRevision; transitMs is 0.
    long revision = notifications("ongoingStatus", json("{}")).getLong("projectionRevision");
    return notifications("applyOngoing", json("{settings:{revision:'1',enabled:true,"
        + "ongoingEnabled:true},policy:{entryLimit:20,actionTtlMs:600000,maxPendingAgeMs:3600000,"
        + "legacyTtlMs:3600000},transitMs:0,deviceEnabled:true}")
        .put("expectedRevision", revision).put("recipient", recipient())
        .put("snapshots", new JSONArray(snapshots)));
  }
}
