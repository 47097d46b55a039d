/*
 * Unlike Capacitor's Bridge, which runs each plugin method on its own background thread and loads
 * the app's page into the WebView, this stub invokes the @PluginMethod directly on the caller's
 * thread and creates the WebView with JavaScript enabled but never loads a page into it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Capacitor's Bridge (Capacitor's native runtime is not served here): it owns the
 * activity's one WebView, makes one instance of each plugin, and carries the page's calls to
 * their @PluginMethod methods, page starts to WebViewListeners, activity results to the named
 * @ActivityCallback methods, and start, pause, resume, stop and destroy to every plugin.
 */
public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, PendingResult> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    private static final class PendingResult {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        PendingResult(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : webViewListeners) listener.onPageStarted(view);
            }
        });
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("plugin_unavailable: " + pluginClass.getName(), error);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    /**
     * Calls the plugin's @PluginMethod of that name; an unknown plugin or method rejects the call.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin.getClass(), methodName, PluginMethod.class);
        if (method == null) {
            call.reject("not_implemented");
            return;
        }
        invoke(method, plugin, call);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        // Capacitor's Bridge hands a plugin's activity result back through an
        // ActivityResultLauncher registered for that plugin; this stub instead numbers each
        // request from 1 and matches the result by request code in onActivityResult.
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new PendingResult(plugin, call, callbackName));
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingResult pending = pendingResults.remove(requestCode);
        if (pending == null) return;
        Method method = find(pending.plugin.getClass(), pending.callbackName, ActivityCallback.class);
        if (method != null) {
            invoke(method, pending.plugin, pending.call, new ActivityResult(resultCode, data));
        }
    }

    void onStart() {
        for (Plugin plugin : plugins.values()) plugin.handleOnStart();
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onStop() {
        for (Plugin plugin : plugins.values()) plugin.handleOnStop();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static Method find(Class<?> type, String name,
            Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, Plugin plugin, Object... arguments) {
        try {
            method.invoke(plugin, arguments);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException(method.getName() + " failed", error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
