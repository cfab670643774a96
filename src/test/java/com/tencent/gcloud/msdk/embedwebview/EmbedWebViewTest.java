/*
 * Opens a page through MSDKWebView.openUrl in setUp, takes the ToolBarWebView appended to the
 * activity's content view, and drives it through its JsBridge registered as "msdkBridge". Messages
 * posted as JSON are routed by MsdkMethod to closing, channel share or send, history and network
 * queries, while ITOPMethod jsCallNative is reported to observer 401 with the raw message as
 * extraJson. Replies to the page are checked as the javascript: URLs last loaded into the view.
 * tearDown closes the page so each test starts from a fresh one.
 */
package com.tencent.gcloud.msdk.embedwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.ViewGroup;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.view.ToolBarWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmbedWebViewTest {

    private ActivityController<Activity> controller;
    private ToolBarWebView webView;
    private ShadowWebView shadowWebView;
    private EmbedWebViewManager.JsBridge bridge;
    private final List<String> rets = new ArrayList<>();

    private void observe(final int id) {
        MSDKPlatform.setObserver(id, new MSDKInnerCallback<MSDKRet>() {
            @Override
            public void onNotify(MSDKRet ret) {
                // Recorded as "id:methodNameID:retCode:extraJson".
                rets.add(id + ":" + ret.methodNameID + ":" + ret.retCode + ":" + ret.extraJson);
            }

            @Override
            public void onResult(MSDKRet ret) {
            }
        });
    }

    @Before
    public void setUp() {
        // setup() leaves the activity resumed, so the page can be attached to its content view.
        controller = Robolectric.buildActivity(Activity.class).setup();
        MSDKPlatform.initialize(controller.get());
        observe(401);
        observe(201);
        // WeChatFriend's game line share opens its page this way.
        MSDKWebView.openUrl("http://127.0.0.1/share_img.html?appid=wx1&gameextra=a b", 1, false, true, "{}", false);
        // The opened page is the last child of the content view.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        webView = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
        shadowWebView = shadowOf(webView);
        bridge = (EmbedWebViewManager.JsBridge) shadowWebView.getJavascriptInterface("msdkBridge");
    }

    @After
    public void tearDown() {
        EmbedWebViewManager.getInstance().close();
    }

    @Test
    public void pageOpensFollowsActivityAndClosesAfterItsCallback() {
        // The space in gameextra is loaded as %20.
        assertEquals("http://127.0.0.1/share_img.html?appid=wx1&gameextra=a%20b", shadowWebView.getLastLoadedUrl());
        // Stopping the activity calls OnEnterBackground on the page, and restarting calls
        // OnEnterForeground.
        controller.pause().stop();
        assertEquals("javascript:OnEnterBackground(\"\")", shadowWebView.getLastLoadedUrl());
        controller.restart().resume();
        assertEquals("javascript:OnEnterForeground(\"\")", shadowWebView.getLastLoadedUrl());

        // The callback runs with "" before the view is removed from its parent and destroyed.
        bridge.postMessage("{\"MsdkMethod\":\"closeWebView\",\"Callback\":\"page.closed\"}");
        assertEquals("javascript:page.closed(\"\")", shadowWebView.getLastLoadedUrl());
        assertNull(webView.getParent());
        assertTrue(shadowWebView.wasDestroyCalled());
        // Once closed, the activity no longer reaches the page.
        controller.pause().stop();
        // The URL is unchanged, so the closed page no longer receives the background call.
        assertEquals("javascript:page.closed(\"\")", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void shareAndSendReachTheChannelPluginOrFailWith15() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2};
        bridge.postMessage("{\"MsdkMethod\":\"shareWebView\",\"channel\":\"System\",\"type\":10000,\"desc\":\"d\","
                + "\"imgData\":\"data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}");
        // System share started a chooser, so the text is read from its inner intent.
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("d", share.getStringExtra(Intent.EXTRA_TEXT));
        File[] saved = new File(new FileUtils().filePathForMSDK(false), "msdk_webview").listFiles();
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
        bridge.postMessage("{\"MsdkMethod\":\"sendMsgWebView\",\"channel\":\"SMS\",\"type\":10000,\"desc\":\"hi\"}");
        assertEquals("hi", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("sms_body"));
        // Both channel answers reach observer 201 with retCode 0.
        assertEquals(Arrays.asList("201:211:0:", "201:212:0:"), rets);

        rets.clear();
        // Together the two unknown-channel posts give a single 401 answer with 15, and the toast
        // shows that code's message.
        bridge.postMessage("{\"MsdkMethod\":\"shareWebView\",\"channel\":\"Nope\"}");
        bridge.postMessage("{\"MsdkMethod\":\"shareWebView\",\"channel\":\"Nope\",\"isToastShow\":true}");
        assertEquals(Arrays.asList("401:414:15:"), rets);
        assertEquals(IT.getRetMsg(15), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCallsReachGameViewAndNetworkAndBadMessagesAreRefused() {
        // The whole message goes to observer 401 as extraJson; its MsdkMethod closeWebView is not
        // acted on, so the view stays attached.
        String toGame = "{\"ITOPMethod\":\"jsCallNative\",\"MsdkMethod\":\"closeWebView\",\"data\":1}";
        bridge.postMessage(toGame);
        // A message padded with 3145728 characters is refused, as is one keyed "method", so
        // neither adds an answer.
        char[] pad = new char[3145728];
        Arrays.fill(pad, 'x');
        bridge.postMessage("{\"ITOPMethod\":\"jsCallNative\",\"pad\":\"" + new String(pad) + "\"}");
        bridge.postMessage("{\"method\":\"jsCallNative\"}");
        assertEquals(Arrays.asList("401:414:0:" + toGame), rets);
        assertTrue(webView.getParent() != null);

        // Two history entries allow one goBack and one goForward, each invoked once.
        shadowWebView.pushEntryToHistory("http://127.0.0.1/a");
        shadowWebView.pushEntryToHistory("http://127.0.0.1/b");
        bridge.postMessage("{\"MsdkMethod\":\"goBack\"}");
        bridge.postMessage("{\"MsdkMethod\":\"goForward\"}");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(1, shadowWebView.getGoForwardInvocations());

        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi connected getNetworkType returns "1"; with no active network it returns "-1".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        bridge.postMessage("{\"MsdkMethod\":\"getNetworkType\",\"Callback\":\"page.net_1\"}");
        assertEquals("javascript:page.net_1(\"1\")", shadowWebView.getLastLoadedUrl());
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.postMessage("{\"MsdkMethod\":\"getNetworkType\",\"Callback\":\"page.net_1\"}");
        assertEquals("javascript:page.net_1(\"-1\")", shadowWebView.getLastLoadedUrl());
        // The callback name "alert(1);x" is not called, so the last loaded URL stays the same.
        bridge.postMessage("{\"MsdkMethod\":\"getNetworkType\",\"Callback\":\"alert(1);x\"}");
        assertEquals("javascript:page.net_1(\"-1\")", shadowWebView.getLastLoadedUrl());

        // Escaping example: backslash doubles, % becomes %25, a newline becomes \n and " becomes
        // \", while the apostrophe passes unchanged.
        new EmbedJsProcessor(webView).sendToJs("it's \\ 100%\n\"ok\"");
        assertEquals("javascript:msdkCall(\"it's \\\\ 100%25\\n\\\"ok\\\"\")", shadowWebView.getLastLoadedUrl());
    }
}
