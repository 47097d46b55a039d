/*
 * Runs the app under Robolectric against a local OriginServer and replays a script of page and
 * user actions. The "link" property optionally opens with a VIEW intent, and the "script" property
 * names the command file. Each line is filled with server-style values by fill() and dispatched by
 * run(). After every command, step() advances the main looper and prints only what changed: the
 * page's last JavaScript, the notification shade, started activities and the witness service's
 * start and stop. run() then reports close requests that the server received since the previous
 * command.
 */
package com.melbelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobService;

import standin.OriginServer;

/**
 * Starts the app in Robolectric, its Android host here, with the origin server stand-in, and plays
 * the page's and the user's part from a script (README, "Start the app"). Not a test: Maven runs
 * it only when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  /**
   * Matches {{kind:name}}, where kind is word characters and name runs to the first "}". For
   * example, {{utc:+60000}} gives kind "utc" and name "+60000".
   */
  private static final Pattern VALUE = Pattern.compile("\\{\\{(\\w+):([^}]*)}}");
  /**
   * Generated values are cached per "kind:name", so {{uuid:a}} yields the same value on every
   * script line.
   */
  private final Map<String, String> named = new HashMap<>();
  private AppHarness app;
  /**
   * This holds the running witness service's controller and is null while none runs; step()
   * creates and destroys it.
   */
  private ServiceController<HostCloseLifecycleService> witness;
  private String shownPage;
  /**
   * The last printed page and shade, kept so that step() prints only changes; closes counts the
   * server requests already reported.
   */
  private String shownShade = "";
  private int closes;

  @Test
  public void launch() throws Exception {
    // The server serves the directory that holds the update package.
    OriginServer server = OriginServer.start(AppHarness.UPDATE.getParent());
    try {
      String link = System.getProperty("link", "");
      app = new AppHarness(link.isEmpty()
          ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      // Registers the signature for the download path, which ends in .part, before the app can
      // fetch the update.
      AppHarness.describeServedUpdate(new File(app.activity.getCacheDir(), "updates/Melbelio-2.apk.part"));
      say("started", app.activity.getClass().getSimpleName() + (link.isEmpty() ? "" : " with " + link));
      // Advances the looper clock 13 s after startup, so startup work runs before the script.
      step(Duration.ofSeconds(13));
      String script = System.getProperty("script", "");
      for (String line : script.isEmpty() ? List.<String>of() : Files.readAllLines(Paths.get(script))) {
        // Blank lines and lines starting with "#" are skipped; the others are echoed and split
        // into a command word and the rest.
        if (line.isBlank() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        run(line.trim().split("\\s+", 2), server);
      }
      step(Duration.ofSeconds(13));
    } finally {
      server.stop();
    }
  }

  private void run(String[] command, OriginServer server) throws Exception {
    String argument = command.length > 1 ? fill(command[1]) : "";
    switch (command[0]) {
      case "call": {
        // A call line has the form "Plugin.method {json}". For example,
        // "NativeNotifications.status {}" gives the target [NativeNotifications, status] and empty
        // data.
        String[] call = argument.split("\\s+", 2);
        String[] target = call[0].split("\\.");
        JSONObject data = new JSONObject(call.length > 1 ? call[1] : "{}");
        say("answer", app.call(target[0], target[1], data));
        break;
      }
      case "listen": {
        String[] target = argument.split("\\.");
        List<JSONObject> events = app.listen(target[0], target[1]);
        // The printer polls every 5 ms and prints each new event in order. It runs for the whole
        // session and is a daemon so it does not keep the JVM alive.
        Thread printer = new Thread(() -> {
          for (int seen = 0; ; seen++) {
            while (events.size() <= seen) pause();
            say("event " + argument, events.get(seen));
          }
        });
        printer.setDaemon(true);
        printer.start();
        break;
      }
      case "push": {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        JSONObject extras = new JSONObject(argument);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = extras.get(key);
          // Numeric values become long extras and all other values become strings; {"a":1,"b":"x"}
          // puts the long 1 and the string "x".
          if (value instanceof Number) push.putExtra(key, ((Number) value).longValue());
          else push.putExtra(key, value.toString());
        }
        AppHarness.deliver(push);
        break;
      }
      case "token":
        AppHarness.deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", argument));
        break;
      case "tap": {
        // tap: a card's content; tap N: its action N (0 is the first); words after pick the card.
        String[] parts = argument.split("\\s+", 2);
        // "tap 0 Anna" fires the first action of the last card showing "Anna", and "tap Anna"
        // fires that card's content intent. With a bare number the words are empty, which every
        // card contains, so the last card is used.
        boolean action = parts[0].matches("\\d+");
        Notification card = card(action ? (parts.length > 1 ? parts[1] : "") : argument);
        PendingIntent target = action
            ? card.actions[Integer.parseInt(parts[0])].actionIntent : card.contentIntent;
        // The PendingIntent's saved intent reaches the activity as a new intent, as a real tap
        // would.
        app.controller.newIntent(shadowOf(target).getSavedIntent());
        break;
      }
      case "open":
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
        break;
      case "dismiss":
        // The card's delete intent is sent directly, as a swipe-away would send it.
        card(argument).deleteIntent.send();
        break;
      case "back":
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        break;
      case "remove-task":
        // Android tells the running witness service that the user removed the app's task.
        if (witness == null) say("remove-task", "no witness service runs");
        else witness.get().onTaskRemoved(null);
        break;
      case "run-job": {
        HostCloseJobService job = Robolectric.buildService(HostCloseJobService.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        // onStartJob does its work on its own thread, so this thread waits until jobFinished is
        // recorded before reporting whether a reschedule was asked.
        job.onStartJob(null);
        while (!shadow.getIsJobFinished()) pause();
        say("job", "finished, reschedule " + shadow.getIsRescheduleNeeded());
        break;
      }
      case "server":
        // Any argument other than "available" makes the server unavailable.
        server.setAvailable("available".equals(argument));
        break;
      case "wait":
        // The argument is milliseconds of looper time.
        step(Duration.ofMillis(Long.parseLong(argument)));
        break;
      default:
        throw new IllegalArgumentException("unknown command: " + command[0]);
    }
    // A zero-length step runs tasks already due and reports their effects before the server's
    // requests are checked.
    step(Duration.ZERO);
    List<String> received = server.received();
    // Only the requests added since the last command are printed, which is why closes tracks the
    // earlier size.
    if (received.size() > closes) say("server closed", received.subList(closes, received.size()));
    closes = received.size();
  }

  /** Lets time pass on the main looper, then says what changed on the screen. */
  private void step(Duration time) {
    pause();
    // idleFor advances the looper's clock by the duration and runs every task that becomes due.
    shadowOf(Looper.getMainLooper()).idleFor(time);
    // The page is printed only when the last evaluated JavaScript differs from the one printed
    // before.
    String page = shadowOf(app.activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (page != null && !page.equals(shownPage)) say("page ran", page);
    shownPage = page;
    StringBuilder shade = new StringBuilder();
    for (Notification card : shadowOf(AppHarness.notifications()).getAllNotifications()) {
      shade.append("\n  notification [").append(card.getChannelId()).append("] ").append(shown(card));
      for (Notification.Action action : card.actions == null ? new Notification.Action[0] : card.actions) {
        shade.append(" [").append(action.title).append("]");
      }
    }
    // substring(1) drops the leading newline of the first card's line.
    if (!shade.toString().equals(shownShade)) System.out.println(shade.length() == 0 ? "  shade empty" : shade.substring(1));
    shownShade = shade.toString();
    ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    // Started activities are drained, so each is reported once.
    for (Intent started; (started = host.getNextStartedActivity()) != null; ) say("activity started", started.getAction());
    // Android runs the witness service that the app starts, and ends it when the app stops it.
    for (Intent service; (service = host.getNextStartedService()) != null; ) {
      // Only the first start builds and creates the service; later starts reuse the same
      // controller for startCommand.
      if (witness == null) witness = Robolectric.buildService(HostCloseLifecycleService.class, service).create();
      witness.startCommand(0, 1);
      // This prints the id of the foreground notification the service last posted.
      say("witness service in the foreground as", shadowOf(witness.get()).getLastForegroundNotificationId());
    }
    for (Intent service; (service = host.getNextStoppedService()) != null; ) {
      if (witness != null) say("witness service", "stopped");
      // Destroying the controller and clearing witness makes the next start build a fresh service.
      if (witness != null) witness.destroy();
      witness = null;
    }
  }

  private static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException stop) {
      Thread.currentThread().interrupt();
    }
  }

  /** The last card of the shade printout whose title and text, as printed, hold the words. */
  private static Notification card(String words) {
    Notification last = null;
    for (Notification card : shadowOf(AppHarness.notifications()).getAllNotifications()) {
      // Later matches overwrite earlier ones, so the last matching card wins; null is returned
      // when nothing matches.
      if (shown(card).contains(words)) last = card;
    }
    return last;
  }

  private static String shown(Notification card) {
    // Gives "title: text" as printed in the shade; a missing title or text shows as "null".
    return card.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
        + card.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  private static synchronized void say(String what, Object value) {
    System.out.println("  " + what + ": " + value);
  }

  /**
   * Fills {{utc:+ms}}, {{uuid:name}}, {{secret:name}}, {{hex:name}} (one value a name),
   * {{eventKey:user,kind,id,revision}}, {{size:file}} and {{sha256:file}}: what the server would
   * send.
   */
  private String fill(String text) throws Exception {
    Matcher matcher = VALUE.matcher(text);
    StringBuilder filled = new StringBuilder();
    while (matcher.find()) {
      String kind = matcher.group(1), name = matcher.group(2), value;
      if ("size".equals(kind)) {
        value = String.valueOf(Files.size(Paths.get(name)));
      } else if ("sha256".equals(kind)) {
        value = UpdaterSecurityPolicy.hex(
            MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(name))));
      } else if ("utc".equals(kind)) {
        // The "+" is removed before parsing, so {{utc:+60000}} becomes now plus 60 s; a negative
        // value such as -1000 also parses.
        value = AppHarness.utc(System.currentTimeMillis() + Long.parseLong(name.replace("+", "")));
      } else if ("eventKey".equals(kind)) {
        JSONArray key = new JSONArray().put("melbelio.notification.event.v2");
        // {{eventKey:42,message,m1,1}} hashes
        // ["melbelio.notification.event.v2","42","message","m1","1"], matching AppHarness.message.
        for (String part : name.split(",")) key.put(part);
        value = "nd2-" + NotificationPayloadV2.sha256(key.toString());
      } else {
        value = named.computeIfAbsent(kind + ":" + name, unused -> make(kind));
      }
      // quoteReplacement keeps any "$" or "\" in the value literal instead of reading it as a
      // group reference.
      matcher.appendReplacement(filled, Matcher.quoteReplacement(value));
    }
    return matcher.appendTail(filled).toString();
  }

  private static String make(String kind) {
    // Only "secret" uses the 32 random bytes, which give 43 base64url characters without padding;
    // "hex" gives a UUID's 32 hex digits.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    switch (kind) {
      case "uuid": return UUID.randomUUID().toString();
      case "secret": return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      case "hex": return UUID.randomUUID().toString().replace("-", "");
      default: throw new IllegalArgumentException("unknown value: " + kind);
    }
  }
}
