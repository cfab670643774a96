package com.tencent.gcloud.msdk.embedwebview;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.view.ToolBarWebView;

/**
 * Shows one ToolBarWebView over the game's activity. The page posts its messages through the
 * JavaScript object "msdkBridge" (window.msdkBridge.postMessage(json)); each one reaches
 * EmbedJsProcessor on the UI thread. The activity's resume and stop reach the processor while the
 * view is shown.
 */
public class EmbedWebViewManager {

    private static final String JS_BRIDGE_NAME = "msdkBridge";
    private static final int WEBVIEW_OBSERVER_ID = 401;
    private static final int WEBVIEW_METHOD_ID = 414;

    private static EmbedWebViewManager sInstance;

    private Activity mActivity;
    private ToolBarWebView mWebView;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    public static synchronized EmbedWebViewManager getInstance() {
        if (sInstance == null) {
            sInstance = new EmbedWebViewManager();
        }
        return sInstance;
    }

    /**
     * Loads url in the shown view, or shows a new one over MSDKPlatform.getActivity(). May be
     * called from any thread.
     */
    public void openUrl(final String url) {
        final Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("MSDKPlatform.getActivity() return null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null && mActivity != activity) {
                    close(); // shown over an earlier activity of the game
                }
                if (mWebView == null) {
                    show(activity);
                }
                mWebView.loadUrl(url);
            }
        });
    }

    private void show(final Activity activity) {
        mActivity = activity;
        mWebView = new ToolBarWebView(activity);
        final EmbedJsProcessor processor = new EmbedJsProcessor(mWebView);
        mWebView.addJavascriptInterface(new JsBridge(activity, processor), JS_BRIDGE_NAME);
        activity.addContentView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    processor.onResume();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    processor.onStop();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    /** The page's side of the bridge; public, as WebView calls it by reflection. */
    public static class JsBridge {
        private final Activity mActivity;
        private final EmbedJsProcessor mProcessor;

        JsBridge(Activity activity, EmbedJsProcessor processor) {
            mActivity = activity;
            mProcessor = processor;
        }

        @JavascriptInterface
        public void postMessage(final String jsonMessage) {
            // Called on the bridge's own thread; the processor drives the view, so it runs on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProcessor.processJsMessage(jsonMessage);
                }
            });
        }
    }

    /**
     * Hands a page's message to the game's web view observer (401): methodNameID 414, retCode 0,
     * the message in extraJson.
     */
    public void sendJsToGame(String jsonMessage) {
        MSDKWebViewRet ret = new MSDKWebViewRet(0);
        ret.methodNameID = WEBVIEW_METHOD_ID;
        ret.extraJson = jsonMessage;
        IT.onPluginRetCallback(WEBVIEW_OBSERVER_ID, ret, "");
    }

    /**
     * Removes the shown view from the activity. Called on the UI thread.
     */
    public void close() {
        if (mWebView == null) {
            return;
        }
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        mWebView = null;
        mActivity = null;
        mLifecycleCallbacks = null;
    }
}
