/*
 * Runs the activity under Robolectric to check plugin start-up, back handling, notification taps,
 * and how deep links reach the page. Links arrive as launch or new intents, and the main looper is
 * advanced in virtual time because the script that hands a link to the page runs only after
 * delays. pageScriptAfterLink returns the last script evaluated 13 seconds after launch, or null
 * if none ran.
 */
package com.melbelio.app;

import static com.melbelio.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static String pageScriptAfterLink(String link) {
    AppHarness app = new AppHarness(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    WebView webView = app.activity.getBridge().getWebView();
    // Nothing is evaluated at launch, so any later script comes from the delayed delivery.
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void startLoadsBothPluginsAndShowsTheWebView() throws Exception {
    AppHarness app = new AppHarness();
    assertNotNull(app.activity.getBridge().getWebView().getParent());
    assertEquals("ready", app.notifications("status", json("{}")).getString("code"));
    assertEquals("idle", app.call("Updater", "getCurrentVersion", json("{}")).getString("operation"));
  }

  @Test
  public void roomLinkReachesThePageAfterTheDelays() {
    String script = pageScriptAfterLink("melbelio://room/room_42-a");
    // The room id reaches the page both as a melbelio:deep_link_room event and as a room object.
    assertTrue(script, script.contains("\"melbelio:deep_link_room\",{detail:{roomId:\"room_42-a\"}}"));
    assertTrue(script, script.contains("{type:'room',roomId:\"room_42-a\"}"));
  }

  @Test
  public void sameRoomLinkOpenedAgainActsAgainButEachRetryOnce() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melbelio://room/lobby"));
    AppHarness app = new AppHarness(link);
    WebView webView = app.activity.getBridge().getWebView();
    // The script seen after 1 second is still the last one after 12 more seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    String first = shadowOf(webView).getLastEvaluatedJavascript();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertEquals(first, shadowOf(webView).getLastEvaluatedJavascript());
    app.controller.newIntent(new Intent(link));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    // A second intent for the same link produces a different script, so reopening a link acts
    // again.
    assertNotEquals(first, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void plotInviteLinkReachesThePage() {
    // Three 30-character groups after "r2.", the last one using - and _, must pass through
    // unchanged.
    String token = "r2." + "a".repeat(30) + "." + "b".repeat(30) + "." + "c-_".repeat(10);
    String script = pageScriptAfterLink("https://app.example/open/plot?plot_invite=" + token);
    assertTrue(script, script.contains("\"melbelio:deep_link_plot_invite\",{detail:{token:\"" + token + "\"}}"));
  }

  @Test
  public void malformedLinksReachNothing() {
    // Each of these yields no script: a room id containing an encoded apostrophe, a token followed
    // by another query parameter, and an r3 prefix.
    assertNull(pageScriptAfterLink("melbelio://room/bad%27room"));
    String token = "r2." + "a".repeat(30) + "." + "b".repeat(30) + "." + "c".repeat(30);
    assertNull(pageScriptAfterLink("https://app.example/open/plot?plot_invite=" + token + "&x=1"));
    assertNull(pageScriptAfterLink("https://app.example/open/plot?plot_invite=r3" + token.substring(2)));
  }

  @Test
  public void backGoesThroughWebHistory() {
    AppHarness app = new AppHarness();
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    // Back goes to the page's history rather than closing the activity.
    assertEquals("window.history.back();",
        shadowOf(app.activity.getBridge().getWebView()).getLastEvaluatedJavascript());
  }

  @Test
  public void notificationTapSignalsTheChange() throws Exception {
    AppHarness app = new AppHarness();
    app.bind("full");
    app.notifications("present", new JSONObject().put("notification", AppHarness.message("5")));
    // listen is registered after present, so the change seen comes from the tap intent.
    List<JSONObject> changes = app.listen("NativeNotifications", "changed");
    app.controller.newIntent(AppHarness.tapOn(
        shadowOf(AppHarness.notifications()).getAllNotifications().get(0)));
    assertEquals("presentation", AppHarness.await(changes).get(0).getString("reason"));
  }
}
