/*
 * Tests the WeChat channel plugin: each request becomes an Intent to com.tencent.mm with wx_
 * extras, and each reply is simulated by launching WeChatAgentActivity with wx_type, wx_errCode
 * and wx_transaction. The observed answers show that a reply of type 2 settles the pending request
 * even with an unrelated transaction, that other types are ignored, and that errCode maps to
 * retCode. Images go through a file provider, with downloaded copies kept in wxShareData until the
 * reply. Further tests cover music, video, invites, business views, mini programs, the game line
 * page in an embedded WebView, and refusals for bad types, a missing app or a blank app id.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

public class WeChatFriendTest extends SocialTestBase {
    /**
     * Prefix of the content Uris the plugin passes for local files.
     */
    private static final String PROVIDER = "content://com.example.game.wechat.fileprovider/";

    private IFriend wechat() {
        // Installs the app with this version code before the plugin is built.
        install("com.tencent.mm", 700000000);
        return friend("WeChat");
    }

    /** The request handed to the WeChat app, after asserting its type and scene. */
    private Intent sent(int type, int scene) {
        Intent intent = started();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals("wx0000000000000001", intent.getStringExtra("wx_appId"));
        assertEquals(type + " " + scene, intent.getIntExtra("wx_type", 0) + " " + intent.getIntExtra("wx_scene", -1));
        return intent;
    }

    /** WeChat's answer, as the WeChat app starts the agent activity with it. */
    static void answer(int type, int errCode, String transaction) {
        // wx_errStr is set but never asserted.
        Intent intent = new Intent().putExtra("wx_type", type).putExtra("wx_errCode", errCode)
                .putExtra("wx_errStr", "e").putExtra("wx_transaction", transaction);
        // Only create() runs, and the agent must already be finishing, so it handles the reply and
        // closes within onCreate.
        WeChatAgentActivity agent = Robolectric.buildActivity(WeChatAgentActivity.class, intent).create().get();
        assertTrue(agent.isFinishing());
    }

    @Test
    public void wechatAnswersReachTheObserver() throws Exception {
        IFriend wx = wechat();
        wx.share(req(10000, "title", "t", "desc", "d"), "seq", 201);
        Intent text = sent(2, 1);
        assertEquals("text d t", text.getStringExtra("wx_mediaType") + " " + text.getStringExtra("wx_text")
                + " " + text.getStringExtra("wx_title"));
        assertTrue(text.getStringExtra("wx_transaction").startsWith("text"));
        // The transaction "x" differs from the sent one, yet the answer still reaches observer
        // 201.
        answer(2, 0, "x");
        expect("201 211 0 0");

        wx.sendMessage(req(10001, "link", "https://127.0.0.1/l"), "seq", 201);
        assertEquals("https://127.0.0.1/l", sent(2, 0).getStringExtra("wx_webpageUrl"));
        // A reply of type 19 is ignored, so the pending send stays open for the next reply.
        answer(19, 0, "x");
        expectNoMore();
        answer(2, -2, "x");
        // errCode -2 becomes retCode 2, and errCode is passed as thirdCode.
        expect("201 212 2 -2");

        wx.sendMessage(req(10000, "desc", "d", "user", "u1"), "seq", 201);
        assertEquals("u1", sent(2, 3).getStringExtra("wx_userOpenId"));
        answer(2, -3, "x");
        // errCode -3 becomes retCode 9999; the later success reply finds nothing pending and adds
        // no answer.
        expect("201 212 9999 -3");
        answer(2, 0, "x");
        expectNoMore();
    }

    @Test
    public void sharesImagesAndMedia() throws Exception {
        IFriend wx = wechat();
        String local = localImage();
        wx.share(req(10002, "imagePath", local), "seq", 201);
        Intent image = sent(2, 1);
        // A local image is handed over as a provider Uri along with thumbnail bytes.
        assertTrue(image.getStringExtra("wx_imagePath").startsWith(PROVIDER));
        assertNotNull(image.getByteArrayExtra("wx_thumbData"));

        String url = netImage();
        // No context serves missing.png, so the download fails and the share answers 11 0.
        wx.share(req(10002, "imagePath", url.replace("img.png", "missing.png")), "seq", 201);
        expect("201 211 11 0");
        wx.share(req(10002, "imagePath", url), "seq", 201);
        Intent net = sent(2, 1);
        assertTrue(net.getStringExtra("wx_imagePath").startsWith(PROVIDER));
        File folder = activity.getExternalFilesDir("wxShareData");
        // Exactly one file is in wxShareData before the reply and none after it, so the copy lives
        // until its request is answered.
        assertEquals(1, folder.listFiles().length);
        answer(2, 0, net.getStringExtra("wx_transaction"));
        expect("201 211 0 0");
        assertEquals(0, folder.listFiles().length);

        // Without mediaPath this share is refused with 11 -1; with mediaPath, sendMessage sends
        // link and media as wx_musicUrl and wx_musicDataUrl.
        wx.share(req(10004, "link", "https://127.0.0.1/m"), "seq", 201);
        expect("201 211 11 -1");
        wx.sendMessage(req(10004, "link", "https://127.0.0.1/m", "mediaPath", "https://127.0.0.1/a.mp3"), "seq", 201);
        Intent music = sent(2, 0);
        assertEquals("https://127.0.0.1/m https://127.0.0.1/a.mp3", music.getStringExtra("wx_musicUrl") + " "
                + music.getStringExtra("wx_musicDataUrl"));

        wx.share(req(10005, "link", "https://127.0.0.1/v", "mediaPath", local), "seq", 201);
        Intent video = sent(2, 1);
        // For video, the local mediaPath becomes a provider Uri in wx_filePath and the link
        // becomes wx_videoUrl.
        assertTrue(video.getStringExtra("wx_filePath").startsWith(PROVIDER));
        assertEquals("https://127.0.0.1/v", video.getStringExtra("wx_videoUrl"));

        wx.sendMessage(req(10003, "extraJson", "{\"game_data\":\"gd\"}"), "seq", 201);
        // game_data becomes wx_extInfo; with an empty extraJson the invite is refused with 11 0.
        assertEquals("gd", sent(2, 0).getStringExtra("wx_extInfo"));
        wx.sendMessage(req(10003, "extraJson", "{}"), "seq", 201);
        expect("201 212 11 0");
        wx.share(req(10002, "imagePath", "/missing.png"), "seq", 201);
        expect("201 211 11 0");
        expectNoMore();
    }

    @Test
    public void opensViewsMiniProgramsAndGameLine() throws Exception {
        IFriend wx = wechat();
        wx.sendMessage(req(10009, "extraJson", "{\"business_type\":\"b\",\"query\":\"q\"}"), "seq", 201);
        // Type 10009 sends type 26 with no scene, taking business_type and query from extraJson;
        // without them it answers 11 11.
        Intent view = sent(26, -1);
        assertEquals("b q", view.getStringExtra("wx_businessType") + " " + view.getStringExtra("wx_query"));
        wx.sendMessage(req(10009, "extraJson", "{}"), "seq", 201);
        expect("201 212 11 11");

        // weapp_id becomes wx_userName and mediaPath becomes wx_path; without this JSON the
        // mini-program send fails with 11 11.
        String mini = "{\"weapp_id\":\"gh_1\",\"mini_program_type\":2,\"with_share_ticket\":true}";
        wx.sendMessage(req(10006, "link", "https://127.0.0.1/w", "mediaPath", "pages/a", "extraJson", mini), "seq", 201);
        Intent share = sent(2, 0);
        assertEquals("miniProgram gh_1 pages/a 2 true", share.getStringExtra("wx_mediaType") + " "
                + share.getStringExtra("wx_userName") + " " + share.getStringExtra("wx_path") + " "
                + share.getIntExtra("wx_miniprogramType", 0) + " " + share.getBooleanExtra("wx_withShareTicket", false));
        wx.sendMessage(req(10006, "link", "https://127.0.0.1/w"), "seq", 201);
        expect("201 212 11 11");

        wx.sendMessage(req(10007, "mediaPath", "pages/b", "extraJson", mini), "seq", 201);
        // Type 10007 sends type 19 with no scene.
        Intent launch = sent(19, -1);
        assertEquals("gh_1 pages/b 2", launch.getStringExtra("wx_userName") + " " + launch.getStringExtra("wx_path")
                + " " + launch.getIntExtra("wx_miniprogramType", 0));

        String url = netImage();
        // Type 10010 with an image that cannot be downloaded answers 11 11.
        wx.share(req(10010, "imagePath", url.replace("img.png", "missing.png")), "seq", 201);
        expect("201 211 11 11");
        // Closing any page left open means the last child of the content view is the page opened
        // next.
        EmbedWebViewManager.getInstance().close();
        wx.share(req(10010, "imagePath", url, "extraJson", "{\"gameextra\":\"ge\"}"), "seq", 201);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Waits until the plugin appends a WebView, after it has saved the image as
        // wxgameline.jpg.
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof WebView);
        assertTrue(new File(new FileUtils().filePathForMSDK(false), "wxgameline.jpg").isFile());
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        // The page URL carries the app id and the gameextra value from extraJson.
        assertEquals("https://game.weixin.qq.com/cgi-bin/h5/static/circle/share_img.html?appid=wx0000000000000001&gameextra=ge",
                shadowOf(web).getLastLoadedUrl());
        EmbedWebViewManager.getInstance().close();
        // The game line type is refused by sendMessage with 7 7.
        wx.sendMessage(req(10010, "imagePath", localImage()), "seq", 201);
        expect("201 212 7 7");
        expectNoMore();
    }

    @Test
    public void rejectedTypesAndMissingWeChat() throws Exception {
        IFriend wx = friend("WeChat");
        // Without the app installed, refused types and the unsupported methods still answer 7 0,
        // while a valid share answers 15 0, so the type check comes before the install check.
        wx.share(req(10007), "seq", 201);
        expect("201 211 7 0");
        wx.sendMessage(req(20003), "seq", 201);
        expect("201 212 7 0");
        wx.addFriend(req(10000), "seq", 201);
        expect("201 214 7 0");
        wx.sendToGameCenter(req(10000), "seq", 201);
        expect("201 215 7 0");
        wx.queryFriends("", 0, 10, true, "seq", "");
        expect("202 213 7 0");
        wx.share(req(10000, "desc", "d"), "seq", 201);
        expect("201 211 15 0");

        install("com.tencent.mm", 700000000);
        // Called first so that sConfig is loaded before reflection reads it.
        IT.getConfig("WECHAT_APP_ID", "");
        Field field = IT.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        Properties config = (Properties) field.get(null);
        // The app id is blanked only for this call and restored in finally to the value sent()
        // asserts, so later tests are unaffected.
        config.setProperty("WECHAT_APP_ID", "");
        try {
            friend("WeChat").sendMessage(req(10000, "desc", "d"), "seq", 201);
        } finally {
            config.setProperty("WECHAT_APP_ID", "wx0000000000000001");
        }
        // A blank app id answers 17 13 and starts no activity.
        expect("201 212 17 13");
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
