package com.renrivia.guguche_pe.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings shared by the app's report pages: scripts and DOM storage on (pages call back through a
 * JavaScript bridge), pages fitted to the screen width.
 */
public class WebViewTool {
    private WebView webView;

    public WebViewTool(WebView webView, Context context) {
        this.webView = webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
