package com.melbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsBothPluginsAndShowsTheWebView() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    MainActivity activity = controller.get();
    assertNotNull(activity.getBridge().getWebView().getParent());
    String[] answer = new String[1];
    activity.getBridge().callPluginMethod("NativeNotifications", "status",
        new PluginCall("1", new JSObject(), (data, error) -> answer[0] = error == null ? data.optString("code") : error));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ready", answer[0]);
  }
}
