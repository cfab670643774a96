package com.tencent.gcloud.msdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view that EmbedWebViewManager shows over the game. Pages run JavaScript, and links open
 * in the view itself so that goBack/goForward walk its history.
 */
public class ToolBarWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ToolBarWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
