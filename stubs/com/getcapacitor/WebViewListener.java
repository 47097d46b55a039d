package com.getcapacitor;

import android.webkit.WebView;

/**
 * Stand-in for Capacitor's WebView listener (Capacitor's native runtime is not served here): the
 * bridge calls it on each page start of its WebView.
 */
public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {
    }
}
