/*
 * Gives channel tests a resumed Robolectric activity, an initialized MSDKPlatform and observers
 * 201, 202 and 301 that turn each notification into one string in rets. Tests read those answers
 * strictly in order: expect waits for the next one and advances taken, and expectNoMore fails if
 * any arrived beyond it. Other helpers install fake packages, build channel plugins and JSON
 * requests, wait on the main looper for started activities, and make PNG images as local files or
 * served from a loopback HttpServer that is stopped after each test.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.MSDKModules;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The game's side of issue 4's tests: an initialized platform, observers, installed apps, images. */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialTestBase {
    protected Activity activity;
    /** Each answer as "observer method retCode thirdCode". */
    protected final List<String> rets = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index of the next answer expect will check; entries before it have already been asserted.
     */
    private int taken = 0;
    /**
     * Server started by netImage, stopped in stopServer after the test.
     */
    private HttpServer server;

    @Before
    public void initPlatform() {
        // setup() takes the activity through create, start and resume, so the platform is
        // initialized with a live activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
        // These queues are static, so entries left by an earlier test in the same JVM would
        // otherwise reach this one.
        QQLifeCycleObserver.mQQMessageQueue.clear();
        WeChatAgentActivity.mWeChatMessagesQueue.clear();
        for (final int id : new int[]{201, 202, 301}) {
            MSDKPlatform.setObserver(id, new MSDKInnerCallback<MSDKRet>() {
                @Override
                public void onNotify(MSDKRet ret) {
                    // For example, a share answered with success reads "201 211 0 0".
                    rets.add(id + " " + ret.methodNameID + " " + ret.retCode + " " + ret.thirdCode);
                }

                @Override
                public void onResult(MSDKRet ret) {
                }
            });
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Registers the package with the shadow PackageManager so the plugins find it installed; the
     * ApplicationInfo carries the same package name.
     */
    protected void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    protected IFriend friend(String channel) {
        // The class name is built from the channel, so "QQ" loads
        // com.tencent.gcloud.msdk.friend.QQFriend.
        return (IFriend) MSDKModules.getInstance().getChannelInstance(IFriend.class,
                "com.tencent.gcloud.msdk.friend." + channel + "Friend", "seq", true);
    }

    /** A request of that type with the given field/value pairs. */
    protected static MSDKFriendReqInfo req(int type, String... pairs) throws Exception {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException; a
        // repeated field keeps its last value. For example, req(10000, "desc", "d") gives
        // {"type":10000,"desc":"d"}.
        JSONObject json = new JSONObject().put("type", type);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return new MSDKFriendReqInfo(json.toString());
    }

    protected void waitFor(BooleanSupplier done) {
        // Polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running queued main-looper tasks lets callbacks posted to the main thread deliver,
            // and the 5 ms sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Asserts the next answer an observer got. */
    protected void expect(String ret) {
        // Waits until at least taken + 1 answers exist, then compares one and moves past it.
        waitFor(() -> rets.size() > taken);
        assertEquals(ret, rets.get(taken++));
    }

    protected void expectNoMore() {
        // Idles first so answers already posted to the main thread are counted; on failure the
        // message lists the unexpected ones.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rets.subList(taken, rets.size()).toString(), taken, rets.size());
    }

    /** The next activity started for a result, after asserting its request code. */
    protected Intent startedForResult(int requestCode) {
        // peek does not consume, so waiting leaves the intent for get, which removes it so the
        // next call sees the following one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    protected Intent started() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40x30 RGB image, all black because a new BufferedImage starts zeroed, encoded as PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    protected String localImage() throws Exception {
        // The fixed name means each call overwrites the same file in the app's files directory.
        File file = new File(activity.getFilesDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return file.getAbsolutePath();
    }

    /** The URL of a PNG served by a loopback HTTP server. */
    protected String netImage() throws Exception {
        final byte[] body = png();
        // Port 0 picks a free port, read back below; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            // The exact body length is sent as Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
    }
}
