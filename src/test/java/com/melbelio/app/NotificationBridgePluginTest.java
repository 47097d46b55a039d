/*
 * Calls each NativeNotifications plugin method through AppHarness and checks the reply codes and
 * the shade. Covers token lifetime, binding and preferences, message presentation and its preview
 * mode, tap and stop actions that wait for the page to claim them, room and owner clearing,
 * channel settings, and ongoing cards. owner wraps the recipient with one extra field, and card
 * reads the first posted notification.
 */
package com.melbelio.app;

import static com.melbelio.app.AppHarness.json;
import static com.melbelio.app.AppHarness.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgePluginTest {
  private AppHarness app;
  private ShadowNotificationManager shade;

  @Before
  public void launch() {
    app = new AppHarness();
    shade = shadowOf(AppHarness.notifications());
  }

  private JSONObject present(JSONObject notification) throws Exception {
    return app.notifications("present", new JSONObject().put("notification", notification));
  }

  private JSONObject owner(String key, Object value) throws Exception {
    // org.json drops a key whose value is null, so owner("x", null) sends only the recipient.
    return new JSONObject().put("recipient", AppHarness.recipient()).put(key, value);
  }

  private Notification card() {
    return shade.getAllNotifications().get(0);
  }

  @Test
  public void tokenStaysUntilDeleted() throws Exception {
    String token = app.notifications("token", json("{}")).getString("value");
    // Repeated token calls return the same value until deleteToken, after which a different one is
    // issued.
    assertEquals(token, app.notifications("token", json("{}")).getString("value"));
    assertTrue(app.notifications("deleteToken", json("{}")).getBoolean("ok"));
    assertNotEquals(token, app.notifications("token", json("{}")).getString("value"));
  }

  @Test
  public void bindStatusAndPreferences() throws Exception {
    JSONObject stale = new JSONObject().put("expectedRevision", 99)
        .put("binding", AppHarness.binding("full"));
    // expectedRevision 99 does not match the binding revision, so bind answers binding_changed.
    assertEquals("binding_changed", app.notifications("bind", stale).getString("code"));
    JSONObject bound = app.bind("full");
    assertEquals("bound", bound.getString("code"));
    JSONObject status = app.notifications("status", json("{}"));
    assertEquals(bound.getLong("bindingRevision"), status.getLong("bindingRevision"));
    assertEquals("granted", status.getJSONObject("capabilities").getString("permission"));
    JSONObject generic = json("{messagesEnabled:true,serviceEnabled:false,previewMode:'generic'}");
    assertEquals("preferences_updated",
        app.notifications("updatePreferences", owner("preferences", generic)).getString("code"));
  }

  @Test
  public void presentShowsTheEventOnceByPreviewMode() throws Exception {
    app.bind("full");
    JSONObject notification = message("5");
    assertEquals("presented", present(notification).getString("outcome"));
    // Presenting the same event twice reports presented both times but posts one card.
    assertEquals("presented", present(notification).getString("outcome"));
    assertEquals(1, shade.size());
    assertEquals("melbelio_messages", card().getChannelId());
    assertEquals(R.drawable.ic_stat_melbelio, card().getSmallIcon().getResId());
    assertEquals("See you at eight", card().extras.getString(Notification.EXTRA_TEXT));
    JSONObject observations = app.notifications("observations", owner("x", null));
    assertEquals("presented", observations.getJSONArray("observations").getJSONObject(0)
        .getString("outcome"));

    // In generic preview mode the title becomes the app name and the body becomes the category's
    // generic text instead of the message.
    app.notifications("updatePreferences", owner("preferences",
        json("{messagesEnabled:true,serviceEnabled:true,previewMode:'generic'}")));
    present(message("6"));
    assertEquals("Melbelio", card().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotificationPresenter.genericBody("message"),
        card().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void tapIsPendingUntilAcknowledged() throws Exception {
    app.bind("full");
    present(message("5"));
    Intent tap = AppHarness.tapOn(card());
    app.controller.newIntent(tap);
    String reference = tap.getStringExtra(NotificationPresenter.TAP_EXTRA);
    // The tap reference stays listed until it is consumed with acknowledge true. The first consume
    // gets action_available, the second action_unavailable.
    assertEquals(reference, app.notifications("pendingActions", owner("x", null))
        .getJSONArray("references").getString(0));
    JSONObject consume = owner("reference", reference).put("acknowledge", true);
    assertEquals("action_available", app.notifications("pendingActions", consume).getString("code"));
    assertEquals("action_unavailable", app.notifications("pendingActions", consume).getString("code"));
  }

  @Test
  public void clearRoomUpToThenClearOwner() throws Exception {
    app.bind("full");
    present(message("5"));
    present(message("9"));
    // Clearing up to event 5 closes only that card and leaves 9. A later event 4 falls at or below
    // the cleared point and fails before presentation.
    JSONObject clear = owner("roomId", AppHarness.ROOM).put("upTo", "5");
    assertEquals(1, app.notifications("clearRoom", clear).getInt("closed"));
    assertEquals(1, shade.size());
    assertEquals("failed_before_presentation", present(message("4")).getString("outcome"));
    assertEquals("cleared", app.notifications("clearOwner", owner("x", null)).getString("code"));
    assertEquals(0, shade.size());
  }

  @Test
  public void openSettingsShowsTheChannelAndRefusesAnUnknownOne() throws Exception {
    // A known channel id opens that channel's settings screen; an unknown id returns
    // notification_channel_invalid.
    app.notifications("openSettings", json("{channelId:'melbelio_ongoing'}"));
    Intent settings = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("melbelio_ongoing", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals("notification_channel_invalid",
        app.notifications("openSettings", json("{channelId:'other'}")).getString("error"));
  }

  @Test
  public void stopActionIsClaimedAndConfirmed() throws Exception {
    String operation = UUID.randomUUID().toString();
    assertEquals("reconciled", app.applyOngoing(AppHarness.snapshot(operation, "active"))
        .getString("code"));
    assertEquals("melbelio_ongoing", card().getChannelId());
    // The second action on the ongoing card is stop. Tapping it queues a reference that must be
    // claimed and then confirmed with a cancelled snapshot, which removes the card.
    Intent stop = shadowOf(card().actions[1].actionIntent).getSavedIntent();
    app.controller.newIntent(stop);
    String reference = stop.getStringExtra(OngoingNotificationPresenter.ACTION_EXTRA);
    assertEquals(reference, app.notifications("ongoingActions", owner("x", null))
        .getJSONArray("references").getString(0));
    assertEquals("claimed",
        app.notifications("claimOngoingStop", owner("reference", reference)).getString("code"));
    JSONObject confirm = owner("reference", reference)
        .put("snapshot", AppHarness.snapshot(operation, "cancelled"));
    assertEquals("cancelled", app.notifications("confirmOngoingStop", confirm).getString("code"));
    assertEquals(0, shade.size());
  }

  @Test
  public void ongoingStatusAndClear() throws Exception {
    app.applyOngoing(AppHarness.snapshot(UUID.randomUUID().toString(), "active"));
    JSONObject status = app.notifications("ongoingStatus", json("{}"));
    assertTrue(status.getBoolean("channelEnabled"));
    assertEquals("cleared", app.notifications("clearOngoing", json("{}")).getString("code"));
    assertEquals(0, shade.size());
  }

  @Test
  public void dismissingTheCardMarksItDismissed() throws Exception {
    JSONObject snapshot = AppHarness.snapshot(UUID.randomUUID().toString(), "active");
    app.applyOngoing(snapshot);
    // Sending the delete intent marks the snapshot dismissed, so applying the same snapshot again
    // posts nothing.
    card().deleteIntent.send();
    // Runs the pending delete handling before the shade is checked.
    AppHarness.idle();
    assertEquals(0, shade.size());
    app.applyOngoing(snapshot);
    assertEquals(0, shade.size());
  }
}
