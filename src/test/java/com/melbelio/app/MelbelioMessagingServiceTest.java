/*
 * Feeds Firebase messaging intents to the app through AppHarness.deliver and checks what follows:
 * cards shown in the shade, ongoing cards removed, and events reaching the page. Most tests bind
 * the "full" profile first. The legacy test instead binds with protocolVersion 1, and the token
 * test compares binding revisions before and after rotation.
 */
package com.melbelio.app;

import static com.melbelio.app.AppHarness.json;
import static com.melbelio.app.AppHarness.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MelbelioMessagingServiceTest {
  private AppHarness app;
  private ShadowNotificationManager shade;

  @Before
  public void launch() {
    app = new AppHarness();
    shade = shadowOf(AppHarness.notifications());
  }

  private static Intent push(String key, JSONObject value) {
    // The JSON payload travels as a single string extra under the given key.
    return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, value.toString());
  }

  @Test
  public void notificationV2PushIsPresented() throws Exception {
    app.bind("full");
    List<JSONObject> changes = app.listen("NativeNotifications", "changed");
    deliver(push("notificationV2", AppHarness.message("5")));
    assertEquals("See you at eight",
        shade.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    assertEquals("presentation", AppHarness.await(changes).get(0).getString("reason"));
  }

  @Test
  public void legacyPushIsPresentedFromItsNotificationKeys() throws Exception {
    JSONObject binding = AppHarness.binding("full").put("protocolVersion", 1);
    // On a fresh harness, bind succeeds with expectedRevision 1; protocolVersion 1 sets up the
    // legacy path.
    assertEquals("bound", app.notifications("bind",
        new JSONObject().put("expectedRevision", 1).put("binding", binding)).getString("code"));
    // The legacy text comes from gcm.n.title and gcm.n.body. Setting sent_time one second ago with
    // a one-hour ttl keeps the message within its lifetime.
    deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("schemaVersion", "1")
        .putExtra("category", "message").putExtra("eventId", "evt-1")
        .putExtra("route", "/room/" + AppHarness.ROOM).putExtra("gcm.n.title", "Anna")
        .putExtra("gcm.n.body", "Legacy hello")
        .putExtra("google.sent_time", System.currentTimeMillis() - 1000)
        .putExtra("google.ttl", 3600));
    Notification shown = shade.getAllNotifications().get(0);
    assertEquals("Anna", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Legacy hello", shown.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void ongoingTerminalPushRemovesTheCard() throws Exception {
    app.bind("full");
    String operation = UUID.randomUUID().toString();
    app.applyOngoing(AppHarness.snapshot(operation, "active"));
    // The active snapshot posts exactly one card, which the terminal push for the same operation
    // removes.
    assertEquals(1, shade.size());
    deliver(AppHarness.terminalPush(operation));
    assertEquals(0, shade.size());
  }

  @Test
  public void newTokenClearsTheBindingAndReachesThePage() throws Exception {
    long revision = app.bind("full").getLong("bindingRevision");
    List<JSONObject> changes = app.listen("NativeNotifications", "changed");
    List<JSONObject> registrations = app.listen("PushNotifications", "registration");
    deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fresh"));
    // A new token raises bindingRevision, emits the token as a PushNotifications registration, and
    // reports token_rotated as the change reason.
    assertTrue(app.notifications("status", json("{}")).getLong("bindingRevision") > revision);
    assertEquals("fresh", AppHarness.await(registrations).get(0).getString("value"));
    assertEquals("token_rotated", AppHarness.await(changes).get(0).getString("reason"));
  }
}
