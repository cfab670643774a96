/*
 * Drives the QQ channel plugin through share, sendMessage, addFriend and its fixed-answer methods,
 * checking both the Intent it starts and the answer its observer records. The helper sent issues
 * one request, takes the next activity started for a result, and asserts the request code,
 * package, action and appid that these requests share; each test then checks the extras for its
 * type. Results go back through MSDKPlatform.onActivityResult under the pending request code, and
 * an answered request drops its handler. Answers are read in arrival order from the base class's
 * list, so each expect consumes one and expectNoMore shows nothing else came.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.friend.IFriend;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class QQFriendTest extends SocialTestBase {
    private static final String QQ = "com.tencent.mobileqq";
    private static final String MINI = "{\"mini_appid\":\"m1\",\"mini_path\":\"p/a\",\"mini_program_type\":2}";

    /**
     * reqArgs[0] must be the Integer request type and the rest an even number of field/value
     * strings, which are copied into pairs for req; for example sent(qq, false, 10103, action,
     * 10001, "link", url) sends req(10001, "link", url).
     */
    private Intent sent(IFriend qq, boolean share, int requestCode, String action, Object... reqArgs) throws Exception {
        String[] pairs = new String[reqArgs.length - 1];
        for (int i = 1; i < reqArgs.length; i++) {
            pairs[i - 1] = (String) reqArgs[i];
        }
        if (share) {
            // Both paths use sequence "seq" and observer 201, one of the ids the base class
            // records, so answers arrive prefixed "201".
            qq.share(req((Integer) reqArgs[0], pairs), "seq", 201);
        } else {
            qq.sendMessage(req((Integer) reqArgs[0], pairs), "seq", 201);
        }
        Intent intent = startedForResult(requestCode);
        assertEquals(QQ, intent.getPackage());
        assertEquals(action, intent.getAction());
        // Every request through this helper must carry this appid extra, whatever its action.
        assertEquals("1000000001", intent.getStringExtra("appid"));
        return intent;
    }

    @Test
    public void shareAnswersComeBackThroughTheActivityResult() throws Exception {
        install(QQ, 1);
        IFriend qq = friend("QQ");
        // A link share goes to SHARE_TO_QZONE: thumbPath becomes a one-element imageUrl list and
        // game_data from extraJson is appended to the link.
        Intent link = sent(qq, true, 10104, "com.tencent.tauth.action.SHARE_TO_QZONE", 10001,
                "title", "t", "desc", "d", "link", "https://127.0.0.1/p?a=1", "thumbPath", "/t.png",
                "extraJson", "{\"game_data\":\"gd\"}");
        assertEquals(1, link.getIntExtra("req_type", 0));
        assertEquals("https://127.0.0.1/p?a=1&gamedata=gd", link.getStringExtra("targetUrl"));
        assertEquals("[/t.png]", link.getStringArrayListExtra("imageUrl").toString());
        assertEquals("d", link.getStringExtra("summary"));
        // A RESULT_OK carrying response {"ret":0} is reported as method 211 with retCode 0 and
        // thirdCode 0.
        MSDKPlatform.onActivityResult(10104, Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
        expect("201 211 0 0");
        // the handler is gone once answered
        MSDKPlatform.onActivityResult(10104, Activity.RESULT_OK, new Intent().putExtra("response", "{}"));
        expectNoMore();

        sent(qq, false, 10103, "com.tencent.tauth.action.SHARE_TO_QQ", 10001, "link", "https://127.0.0.1/q");
        // An unknown request code is ignored and the pending 10103 handler survives, so the cancel
        // below still answers it.
        MSDKPlatform.onActivityResult(1, Activity.RESULT_OK, null);
        expectNoMore();
        // A cancelled send is reported under method 212 with retCode 2.
        MSDKPlatform.onActivityResult(10103, Activity.RESULT_CANCELED, null);
        expect("201 212 2 0");

        Intent text = sent(qq, true, 10104, "com.tencent.tauth.action.PUBLISH_TO_QZONE", 10000, "title", "t", "desc", "d");
        assertEquals("3 t", text.getIntExtra("req_type", 0) + " " + text.getStringExtra("title"));
        // A result code that is neither OK nor cancelled gives retCode 9999 and passes the raw
        // code 5 as thirdCode.
        MSDKPlatform.onActivityResult(10104, 5, null);
        expect("201 211 9999 5");
    }

    @Test
    public void sharesToQZone() throws Exception {
        install(QQ, 1);
        IFriend qq = friend("QQ");
        Intent video = sent(qq, true, 10104, "com.tencent.tauth.action.PUBLISH_TO_QZONE", 10005, "mediaPath", "/v.mp4");
        assertEquals(4, video.getIntExtra("req_type", 0));
        assertEquals("/v.mp4", video.getStringExtra("videoPath"));

        Intent mini = sent(qq, true, 10104, "com.tencent.tauth.action.SHARE_TO_QZONE", 10006,
                "link", "https://127.0.0.1/m", "thumbPath", "/t.png", "extraJson", MINI);
        // On the share path a mini program uses SHARE_TO_QZONE with req_type 7.
        assertEquals(7, mini.getIntExtra("req_type", 0));
        assertEquals("m1 p/a 2", mini.getStringExtra("mini_program_appid") + " "
                + mini.getStringExtra("mini_program_path") + " " + mini.getStringExtra("mini_program_type"));
        // With extraJson lacking mini_path and mini_program_type, the request is answered at once
        // with retCode 11 and thirdCode -1.
        qq.share(req(10006, "link", "https://127.0.0.1/m", "extraJson", "{\"mini_appid\":\"m1\"}"), "seq", 201);
        expect("201 211 11 -1");

        String local = localImage();
        // A local image path is passed unchanged in imageUrl, while game_data and tail_scene move
        // into the extMap bundle.
        Intent image = sent(qq, true, 10104, "com.tencent.tauth.action.PUBLISH_TO_QZONE", 10002,
                "imagePath", local, "extraJson", "{\"game_data\":\"gd\",\"tail_scene\":\"ts\"}");
        assertEquals(3, image.getIntExtra("req_type", 0));
        assertEquals("[" + local + "]", image.getStringArrayListExtra("imageUrl").toString());
        Bundle extMap = image.getBundleExtra("extMap");
        assertEquals("gd ts", extMap.getString("hulian_call_back") + " " + extMap.getString("hulian_extra_scene"));

        // A network image is downloaded first, so imageUrl holds one local path that names an
        // existing file rather than the URL.
        Intent net = sent(qq, true, 10104, "com.tencent.tauth.action.PUBLISH_TO_QZONE", 10002, "imagePath", netImage());
        ArrayList<String> saved = net.getStringArrayListExtra("imageUrl");
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), new File(saved.get(0)).isFile());

        qq.share(req(10002), "seq", 201);
        expect("201 211 11 11");
        qq.share(req(10004), "seq", 201);
        expect("201 211 7 7");
        expectNoMore();
    }

    @Test
    public void sendsToQQ() throws Exception {
        install(QQ, 1);
        IFriend qq = friend("QQ");
        String action = "com.tencent.tauth.action.SHARE_TO_QQ";
        // An invite (type 10003) uses req_type 1 and cflag 2, and an http thumbnail travels as a
        // single imageUrl string instead of the list used on the QZone path.
        Intent invite = sent(qq, false, 10103, action, 10003, "link", "https://127.0.0.1/i",
                "thumbPath", "http://127.0.0.1/t.png", "extraJson", "{\"game_data\":\"gd\"}");
        assertEquals("1 2", invite.getIntExtra("req_type", 0) + " " + invite.getIntExtra("cflag", 0));
        assertEquals("https://127.0.0.1/i?gamedata=gd", invite.getStringExtra("targetUrl"));
        assertEquals("http://127.0.0.1/t.png", invite.getStringExtra("imageUrl"));

        String local = localImage();
        // On the send path a local image uses req_type 5 and imageLocalUrl, together with an
        // appName extra.
        Intent image = sent(qq, false, 10103, action, 10002, "imagePath", local);
        assertEquals(5, image.getIntExtra("req_type", 0));
        assertEquals(local, image.getStringExtra("imageLocalUrl"));
        assertEquals("com.example.game", image.getStringExtra("appName"));

        // mediaPath becomes audio_url and imagePath becomes imageUrl, under req_type 2.
        Intent music = sent(qq, false, 10103, action, 10004, "mediaPath", "https://127.0.0.1/a.mp3",
                "link", "https://127.0.0.1/l", "imagePath", "/c.png");
        assertEquals("2 https://127.0.0.1/a.mp3 /c.png", music.getIntExtra("req_type", 0) + " "
                + music.getStringExtra("audio_url") + " " + music.getStringExtra("imageUrl"));

        // Type 10008 forwards the extraJson text verbatim as share_to_qq_ark_info.
        Intent ark = sent(qq, false, 10103, action, 10008, "link", "https://127.0.0.1/l", "extraJson", "{\"ark\":1}");
        assertEquals("{\"ark\":1}", ark.getStringExtra("share_to_qq_ark_info"));

        Intent mini = sent(qq, false, 10103, action, 10006, "link", "https://127.0.0.1/m", "extraJson", MINI);
        assertEquals("7 m1", mini.getIntExtra("req_type", 0) + " " + mini.getStringExtra("mini_program_appid"));
        // Without a link the mini-program send is refused with 11 -1 under method 212.
        qq.sendMessage(req(10006, "extraJson", MINI), "seq", 201);
        expect("201 212 11 -1");
        qq.sendMessage(req(10000), "seq", 201);
        expect("201 212 7 0");
        expectNoMore();
    }

    /**
     * Shows the order of checks: a plugin built while the platform has no activity answers 17,
     * then a missing app answers 15, then a missing field answers 11.
     */
    @Test
    public void addFriendChecksInOrder() throws Exception {
        // made before the game's activity is there, the plugin answers 17
        MSDKPlatform.initialize(null);
        friend("QQ").share(req(10000, "desc", "d"), "seq", 201);
        expect("201 211 17 17");
        MSDKPlatform.initialize(activity);
        // The plugin is fetched again after re-initialization so that it is built with the
        // activity present.
        IFriend qq = friend("QQ");
        qq.addFriend(req(10000), "seq", 201);
        expect("201 214 15 15");
        qq.share(req(10000, "desc", "d"), "seq", 201);
        expect("201 211 15 15");
        // Installing only com.tencent.tim passes the app check, so the same bare request now fails
        // on its missing user field with 11.
        install("com.tencent.tim", 1);
        qq.addFriend(req(10000), "seq", 201);
        expect("201 214 11 11");
        // user, title and desc become fopen_id, friend_label and add_msg; the answer 0 0 is
        // recorded before the plain startActivity is read.
        qq.addFriend(req(10000, "user", "o1", "title", "label", "desc", "hello"), "seq", 201);
        expect("201 214 0 0");
        Intent intent = started();
        assertEquals("com.tencent.tim com.tencent.tauth.action.MAKE_FRIEND o1 label hello", intent.getPackage() + " "
                + intent.getAction() + " " + intent.getStringExtra("fopen_id") + " "
                + intent.getStringExtra("friend_label") + " " + intent.getStringExtra("add_msg"));
    }

    @Test
    public void fixedAnswers() throws Exception {
        IFriend qq = friend("QQ");
        // queryFriends reports on observer 202, method 213, with retCode 7.
        qq.queryFriends("", 0, 10, true, "seq", "");
        expect("202 213 7 0");
        // Although observer 203 is passed, the answer arrives on 201.
        qq.sendToGameCenter(req(10000), "seq", 203);
        expect("201 215 7 0");
        assertTrue(qq.isBackendSupported(212, 20003, "seq"));
        // Of the pairs checked, only method 212 with type 20003 is backend-supported;
        // needOpenid2Uid holds for 214 and not for 212.
        assertFalse(qq.isBackendSupported(212, 10000, "seq") || qq.isBackendSupported(213, 20003, "seq"));
        assertTrue(qq.needOpenid2Uid(214, req(10000), "seq"));
        assertFalse(qq.needOpenid2Uid(212, req(10000), "seq"));
    }
}
