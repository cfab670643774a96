/*
 * Drives both SDKs end to end in a Robolectric test. The activity is handed to MSDKPlatform, an
 * observer is registered under id 201, and a friend plugin built through MSDKModules shares a
 * text; the share sheet is then read back from the shadow activity's started intents. Then the
 * probe SDK is initialized with its probe addresses pointed at loopback, and one ping local task
 * is started; the test blocks on a latch until the callback answers.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.report.TDMReport;
import com.tencent.gcloud.msdk.tools.MSDKModules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's part, run under Robolectric: start the SDK with the activity, register an observer,
 * share a text through a plugin made by MSDKModules, start the probe SDK and run one local task.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK gets a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
        // The same id 201 is passed to share below.
        MSDKPlatform.setObserver(201, new MSDKInnerCallback<MSDKRet>() {
            @Override
            public void onNotify(MSDKRet ret) {
                System.out.println("observer 201 got " + ret);
            }

            @Override
            public void onResult(MSDKRet ret) {
            }
        });

        IFriend friend = (IFriend) MSDKModules.getInstance().getChannelInstance(IFriend.class,
                "com.tencent.gcloud.msdk.friend.SystemFriend", "example-1", false);
        MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo("{\"type\":10000,\"title\":\"Come and play\",\"desc\":\"I scored 9000 points\"}");
        friend.share(reqInfo, "example-1", 201);
        // The started intent is a chooser, and the actual share intent with its EXTRA_TEXT is
        // wrapped inside it under EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share sheet opened with text: " + share.getStringExtra(Intent.EXTRA_TEXT));

        new TDMReport().init();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.init(activity.getApplicationContext());
        // probeAddr4 is where refreshNetworkInfo connects a UDP socket to learn the v4 source
        // address; with loopback that lookup stays on the device.
        manager.probeAddr4 = "127.0.0.1";
        manager.probeAddr6 = "::1";
        // Count of one, because the callback counts down once and the test waits for that single
        // answer.
        final CountDownLatch done = new CountDownLatch(1);
        // The returned code is only the ErrorCode key of the start; the ping's outcome arrives
        // later in notifySystemInfo.
        int code = manager.localTaskApi("{\"cmd\":\"IcmpDetect\",\"type\":\"ping\",\"name\":\"example\","
                + "\"param\":{\"host\":\"127.0.0.1\",\"count\":\"3\",\"size\":\"32\",\"timeout\":\"500\",\"interval\":\"100\"}}", new VmpCallback() {
            @Override
            public void notifySystemInfo(String info) {
                System.out.println("local task answered: " + info);
                done.countDown();
            }
        });
        System.out.println("local task started with code " + code);
        // await returns false when the 30 s run out, and that fails the test instead of letting it
        // pass silently.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the local task did not answer");
        }
    }
}
