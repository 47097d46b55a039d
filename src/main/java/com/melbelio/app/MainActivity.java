/*
 * Hosts the Capacitor web view and wires native events into it. Two plugins are registered before
 * the bridge is built, then keyboard inset handling (older SDKs only), system back handling and
 * launch-intent processing are installed in that order. Each launch or new intent first lets both
 * notification presenters claim a tap, then may be turned into a room or plot-invite deep link
 * that is posted into the page as a script. Start and stop are forwarded to
 * HostCloseLifecycleService.
 */
package com.melbelio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Per-activity counter appended to each receipt key, so the same link dispatched twice gets two
   * keys and both are delivered, while the repeated posts of one dispatch share a key.
   */
  private int nativeLinkDispatches;

  private void dispatchNativeLink(String key, String event, String detail, String pending) {
    // Key and event are quoted, but detail and pending go in raw as JS object literals, so callers
    // must build them only from quoted values. The receipt map lets each dispatch act once per
    // page, even though the script is posted several times; a link opened again is a new dispatch.
    String script =
        "(function(){window.__melbelioNativeLinkReceipts=window.__melbelioNativeLinkReceipts||{};"
            + "var k="
            + JSONObject.quote(key + "#" + ++nativeLinkDispatches)
            + ";if(window.__melbelioNativeLinkReceipts[k])return;"
            + "window.__melbelioNativeLinkReceipts[k]=true;"
            + "if(window.__melbelioNativeDeepLinkReady){"
            + "window.dispatchEvent(new CustomEvent("
            + JSONObject.quote(event)
            + ",{detail:"
            + detail
            + "}));"
            + "}else{window.__melbelioPendingNativeDeepLinks=window.__melbelioPendingNativeDeepLinks||[];"
            + "window.__melbelioPendingNativeDeepLinks.push("
            + pending
            + ");}})();";
    // Delays in milliseconds, from half a second to twelve seconds, give the page time to load;
    // once one post has run in a page, the receipt check makes the later posts of that dispatch
    // no-ops.
    int[] delays = {500, 1500, 3500, 7000, 12000};
    for (int delay : delays) {
      Bridge bridge = getBridge();
      // Stops scheduling the remaining delays as soon as no web view exists, so a dispatch made
      // without a bridge posts nothing.
      if (bridge == null || bridge.getWebView() == null) return;
      bridge.getWebView().postDelayed(() -> {
        // The bridge is looked up again when each post runs, because it may be gone by then.
        Bridge delayed = getBridge();
        if (delayed != null && delayed.getWebView() != null) {
          delayed.getWebView().evaluateJavascript(script, null);
        }
      }, delay);
    }
  }

  private void handleDeepLinkIntent(Intent intent) {
    if (intent == null) return;
    try {
      // Both presenters see every intent, each signalling its own reason; a failure in either is
      // only logged, so deep-link parsing below still runs.
      if (new NotificationPresenter(this).acceptTap(intent))
        NotificationBridgePlugin.signalChange();
      if (new OngoingNotificationPresenter(this).acceptTap(intent))
        NotificationBridgePlugin.signalChange("ongoing");
    } catch (Exception ignored) {
      Log.w("MelbelioNotifications", "notification_tap_unavailable");
    }
    Uri data = intent.getData();
    if (data == null) return;
    if ("melbelio".equals(data.getScheme()) && "room".equals(data.getHost())) {
      String roomId = data.getLastPathSegment();
      if (roomId != null && roomId.matches("[a-zA-Z0-9_\\-]+"))
        dispatchNativeLink("room:" + roomId, "melbelio:deep_link_room",
            "{roomId:" + JSONObject.quote(roomId) + "}",
            "{type:'room',roomId:" + JSONObject.quote(roomId) + "}");
    } else if (
        "https".equals(data.getScheme())
            && "app.example".equals(data.getHost())
            && "/open/plot".equals(data.getPath())
            && data.getFragment() == null
            && (data.getPort() == -1 || data.getPort() == 443)
            && data.getUserInfo() == null
            && data.getQueryParameterNames().size() == 1
            && data.getQueryParameterNames().contains("plot_invite")
            && data.getQueryParameters("plot_invite").size() == 1) {
      // Reached only for the exact host and path on the default port, with no fragment, no user
      // info and plot_invite as the single query parameter with a single value.
      String invite = data.getQueryParameter("plot_invite");
      // Accepts 80 to 512 characters shaped as r1 or r2 followed by three dot-separated segments
      // of letters, digits, underscore or hyphen; anything else is silently ignored.
      if (invite != null && invite.length() >= 80 && invite.length() <= 512
          && invite.matches("r[12]\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
        dispatchNativeLink("plot:" + invite, "melbelio:deep_link_plot_invite",
            "{token:" + JSONObject.quote(invite) + "}",
            "{type:'plot_invite',token:" + JSONObject.quote(invite) + "}");
    }
  }

  private void installAppBackNavigation() {
    // Always enabled, so the system back press never falls through to default handling;
    // AppBackNavigation receives null history when no web view exists.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        Bridge bridge = getBridge();
        WebView view = bridge == null ? null : bridge.getWebView();
        AppBackNavigation.handle(
            view == null ? null : new AppBackNavigation.History() {
              @Override
              public void goBack() {
                view.evaluateJavascript("window.history.back();", null);
              }
            });
      }
    });
  }

  private void installKeyboardResizeOwner() {
    // From SDK 35 on the window is not resized for the keyboard, so no listener is installed and
    // the container keeps its default inset handling.
    if (!KeyboardInsetsPolicy.windowResizesForKeyboard(Build.VERSION.SDK_INT)) return;
    Bridge bridge = getBridge();
    View webView = bridge == null ? null : bridge.getWebView();
    View container = webView == null || !(webView.getParent() instanceof View)
        ? null
        : (View) webView.getParent();
    if (container == null) return;
    // Padding is reset on every pass so earlier values do not accumulate. The IME inset is zeroed
    // for children, and the bottom system inset is forwarded only while the keyboard is hidden: a
    // nav bar of 48 gives bottom 48 without the keyboard and 0 with it.
    ViewCompat.setOnApplyWindowInsetsListener(container, (view, inputInsets) -> {
      view.setPadding(0, 0, 0, 0);
      boolean ime = inputInsets.isVisible(WindowInsetsCompat.Type.ime());
      int systemInsetTypes =
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
      Insets system = inputInsets.getInsets(systemInsetTypes);
      int bottom = KeyboardInsetsPolicy.forwardedBottomInset(ime, system.bottom);
      return new WindowInsetsCompat.Builder(inputInsets)
          .setInsets(systemInsetTypes, Insets.of(system.left, system.top, system.right, bottom))
          .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
          .build();
    });
    // Asks for a fresh insets pass so the listener runs at once rather than waiting for the next
    // change.
    ViewCompat.requestApplyInsets(container);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, where the bridge is created with them.
    registerPlugin(UpdaterPlugin.class);
    registerPlugin(NotificationBridgePlugin.class);
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate because it needs the bridge's web view and its parent.
    installKeyboardResizeOwner();
    installAppBackNavigation();
    handleDeepLinkIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent current for later callers.
    setIntent(intent);
    handleDeepLinkIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    HostCloseLifecycleService.hostStarted(this);
  }

  @Override
  public void onStop() {
    // Reported before super.onStop runs.
    HostCloseLifecycleService.hostStopped(this);
    super.onStop();
  }
}
