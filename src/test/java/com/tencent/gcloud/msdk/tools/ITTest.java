/*
 * Covers the IT helper class under Robolectric: typed config lookups, routing of plugin results to
 * observers, and bitmap loading from files and a local HTTP server. It also covers image saving
 * and scaling, JSON and URL helpers, reading a channel and a tracker token out of hand-built APK
 * files, deep links, delayed dialogs, returning to the main activity, and device info. A test that
 * needs its own config writes IT's private static sConfig by reflection, and tearDown puts it back
 * to null so the next test does not see that object.
 */
package com.tencent.gcloud.msdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ITTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
    }

    @After
    public void tearDown() throws Exception {
        setConfigCache(null);
    }

    /**
     * sConfig is static, so null is passed as the target object.
     */
    private static void setConfigCache(Properties properties) throws Exception {
        Field field = IT.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        field.set(null, properties);
    }

    @Test
    public void configLookups() {
        // The boolean overload gives false for a non-boolean value such as the app id, and returns
        // its default only when the key is absent. The int and long overloads give -1 for a
        // non-numeric value.
        assertEquals("wx0000000000000001", IT.getConfig("WECHAT_APP_ID", "def"));
        assertEquals("def", IT.getConfig("NO_SUCH_KEY", "def"));
        assertTrue(IT.getConfig("MSDK_DEBUG", false));
        assertFalse(IT.getConfig("WECHAT_APP_ID", true));
        assertTrue(IT.getConfig("NO_SUCH_KEY", true));
        assertEquals(100, IT.getConfig("TDM_SRC_ID", 0));
        assertEquals(-1, IT.getConfig("WECHAT_APP_ID", 5));
        assertEquals(7, IT.getConfig("NO_SUCH_KEY", 7));
        assertEquals(-1L, IT.getConfig("WECHAT_APP_ID", 5L));
        assertEquals(100L, IT.getConfig("TDM_SRC_ID", 0L));
        assertTrue(IT.getDebugConfig("TDM", false));
        assertTrue(IT.isDebug());
        assertFalse(IT.getDebugConfig("NO_SUCH_KEY", false));
    }

    @Test
    public void resultReachesTheObserverOfItsId() {
        // An observer is registered for id 301 only. The callback for 202 leaves got null, and the
        // callback for 301 delivers the same MSDKRet instance through onNotify.
        final AtomicReference<MSDKRet> got = new AtomicReference<MSDKRet>();
        MSDKPlatform.setObserver(301, new MSDKInnerCallback<MSDKRet>() {
            public void onNotify(MSDKRet ret) { got.set(ret); }
            public void onResult(MSDKRet ret) { }
        });
        MSDKRet ret = new MSDKRet(311, 11, 11, "bad");
        IT.onPluginRetCallback(202, ret, "seq");
        assertNull(got.get());
        IT.onPluginRetCallback(301, ret, "seq");
        assertSame(ret, got.get());
        assertEquals("invalid argument", IT.getRetMsg(11));
    }

    private static File writeImage(File dir, String name, int w, int h) throws Exception {
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Waits up to 20 s on a latch that either onNotify or onResult releases. An error reported
     * through onResult still ends the wait, but the method then returns null.
     */
    private static HashMap<String, Bitmap> query(String... paths) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<String, Bitmap>> got = new AtomicReference<HashMap<String, Bitmap>>();
        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>("seq") {
            public void onNotify(HashMap<String, Bitmap> map) { got.set(map); done.countDown(); }
            public void onResult(MSDKRet ret) { done.countDown(); }
        }, paths);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got.get();
    }

    @Test
    public void queryBitmapFromFilesAndUrls() throws Exception {
        File small = writeImage(activity.getFilesDir(), "small.png", 20, 10);
        // The 2600-pixel-wide image is expected to map to null while the 20-pixel one loads.
        File big = writeImage(activity.getFilesDir(), "big.png", 2600, 10);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing.png", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Replies 500 ms late, to show that queryBitmap waits for every path before notifying.
        server.createContext("/slow.png", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets the slow and the missing request be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Three paths give a map of size 2, because the empty path gets no entry.
            HashMap<String, Bitmap> map = query(small.getPath(), big.getPath(), "");
            assertEquals(20, map.get(small.getPath()).getWidth());
            assertTrue(map.containsKey(big.getPath()));
            assertNull(map.get(big.getPath()));
            assertEquals(2, map.size());

            map = query(base + "/img.png");
            assertEquals(40, map.get(base + "/img.png").getHeight());

            // a failed download maps to null, and the map waits for the slow one
            map = query(base + "/slow.png", base + "/missing.png");
            assertEquals(40, map.get(base + "/slow.png").getHeight());
            assertTrue(map.containsKey(base + "/missing.png"));
            assertNull(map.get(base + "/missing.png"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imagesSavedAndCompressed() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The returned file's name starts with the given prefix, and the bitmap passed in is
        // recycled afterwards.
        File file = IT.saveBitmapToLocal(activity, bitmap, "shots", "pic", 150);
        assertTrue(file.getName().startsWith("pic") && file.length() > 0);
        assertTrue(bitmap.isRecycled());

        // The expected sizes show 2000x4000 halved on both sides to 1000x2000, while 500x3000
        // comes back unscaled and 10x10 comes back as the same instance.
        Bitmap scaled = IT.imageCompress(Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888), 1000000);
        assertEquals(1000, scaled.getWidth());
        assertEquals(2000, scaled.getHeight());
        Bitmap kept = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertSame(kept, IT.imageCompress(kept, 1000000));
        Bitmap tall = IT.imageCompress(Bitmap.createBitmap(500, 3000, Bitmap.Config.ARGB_8888), 1000000);
        assertEquals(500, tall.getWidth());
        assertEquals(3000, tall.getHeight());
    }

    @Test
    public void jsonAndUrlHelpers() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("a", "x");
        bundle.putInt("b", 2);
        // bundleToJson keeps string and int values readable by type, and a null bundle gives "{}".
        assertEquals("x", IT.getJsonString(IT.bundleToJson(bundle), "a"));
        assertEquals(2, IT.getJsonInt(IT.bundleToJson(bundle), "b"));
        assertEquals("{}", IT.bundleToJson(null));
        String json = "{\"s\":\"v\",\"i\":3,\"b\":true}";
        // Failures give fixed values: "" for unparsable JSON, -1 for an int lookup on a string or
        // absent key, and false for a boolean lookup on an int.
        assertEquals("", IT.getJsonString("not json", "s"));
        assertEquals(-1, IT.getJsonInt(json, "s"));
        assertEquals(-1, IT.getJsonInt(json, "none"));
        assertTrue(IT.getJsonBoolean(json, "b"));
        assertFalse(IT.getJsonBoolean(json, "i"));
        // The parameter is added with '&' because a query already exists, and the space becomes
        // %20; an empty key leaves the URL as is, and a null URL gives null.
        assertEquals("http://h/p?q=1&k=a%20b", IT.addQueryParameter("http://h/p?q=1", "k", "a b"));
        assertEquals("http://h/p", IT.addQueryParameter("http://h/p", "", "v"));
        assertNull(IT.addQueryParameter(null, "k", "v"));
    }

    // An APK: one entry, optionally an APK signing block before the central directory, and a comment.
    private File apk(String name, byte[] signingBlock, String comment) throws Exception {
        // The zip is first built in memory so the central directory offset can be read back and
        // the signing block spliced in before it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
        out.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
        out.write(new byte[]{1, 2, 3});
        out.closeEntry();
        if (comment != null) {
            out.setComment(comment);
        }
        out.close();
        byte[] bytes = zip.toByteArray();
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is the last 22 bytes plus the comment, and offset 16
        // in it holds where the central directory starts. The comment here is ASCII, so
        // String.length equals its byte count.
        int eocd = bytes.length - 22 - (comment == null ? 0 : comment.length());
        int cd = buf.getInt(eocd + 16);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Copies the local entry, everything before the central directory.
        result.write(bytes, 0, cd);
        if (signingBlock != null) {
            result.write(signingBlock);
            // buf wraps bytes, so this patch to the stored offset lands in the array copied out
            // below and points past the inserted block.
            buf.putInt(eocd + 16, cd + signingBlock.length);
        }
        result.write(bytes, cd, bytes.length - cd);
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(result.toByteArray());
        fos.close();
        return file;
    }

    /**
     * The block has an 8-byte size, then each pair as an 8-byte length, a 4-byte id and the value,
     * then the size again and the 16-byte magic. For "CH001" and "tok1", pairs = 17 + 16 = 33, the
     * buffer holds 8 + 33 + 24 = 65 bytes, and both size fields hold 57.
     */
    private static byte[] signingBlock(int id1, String v1, int id2, String v2) {
        byte[] a = v1.getBytes(), b = v2.getBytes();
        int pairs = 12 + a.length + 12 + b.length;
        java.nio.ByteBuffer block = java.nio.ByteBuffer.allocate(8 + pairs + 24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        block.putLong(pairs + 24).putLong(4 + a.length).putInt(id1).put(a).putLong(4 + b.length).putInt(id2).put(b);
        block.putLong(pairs + 24).put("APK Sig Block 42".getBytes());
        return block.array();
    }

    /**
     * Re-initializes the platform with an activity whose package code path is the given file; the
     * results asserted after each call differ by file.
     */
    private void useApk(final File apk) {
        MSDKPlatform.initialize(new Activity() {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        });
    }

    @Test
    public void channelAndTrackerTokenFromTheApk() throws Exception {
        Properties config = new Properties();
        config.load(activity.getAssets().open("MSDKConfig.ini"));
        // The same Properties object is injected, so the setProperty calls below take effect
        // without reloading.
        File signed = apk("signed.apk", signingBlock(0x71777777, "CH001", 0x71777778, "tok1"), null);
        File commented = apk("commented.apk", null, "{\"channelId\":\"CH002\",\"adjustTrackerToken\":\"tok2\"}");
        File plain = apk("plain.apk", null, null);
        setConfigCache(config);
        useApk(signed);
        assertEquals("CH001", IT.getConfigChannelID("seq"));
        assertEquals("tok1", IT.getAdjustTrackerToken());
        // With no block and no comment, the channel falls back to "00000000" and the token to "".
        useApk(plain);
        assertEquals("00000000", IT.getConfigChannelID("seq"));
        assertEquals("", IT.getAdjustTrackerToken());

        // With both sign flags off, the comment JSON is used, and signed.apk's block is ignored,
        // giving the fallback channel. A file that does not exist gives an empty token.
        config.setProperty("MSDK_V3_SIGN_ENABLE", "0");
        config.setProperty("MSDK_V2_SIGN_ENABLE", "0");
        useApk(commented);
        assertEquals("CH002", IT.getConfigChannelID("seq"));
        assertEquals("tok2", IT.getAdjustTrackerToken());
        useApk(signed);
        assertEquals("00000000", IT.getConfigChannelID("seq"));
        useApk(new File(activity.getFilesDir(), "absent.apk"));
        assertEquals("", IT.getAdjustTrackerToken());
    }

    @Test
    public void activitiesDialogsAndDeepLinks() {
        IT.openDeepLink("game://open/page");
        assertEquals("game://open/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities(true) makes Robolectric start nothing for an intent no activity
        // resolves, so the unhandled scheme leaves no started activity; the setting is turned off
        // again after.
        shadowOf(activity.getApplication()).checkActivities(true);
        IT.openDeepLink("nohandler://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(false);

        IT.showEnvAlert("env is test");
        // There is no dialog at 2.9 s but there is one after 3.1 s, so the delay falls between
        // those times.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("env is test", shadowOf(dialog).getMessage().toString());
        // the activity is cleared during the delay
        IT.showEnvAlert("too late");
        // Clearing the platform activity before the delay ends means no new dialog appears, and
        // the latest dialog is still the earlier one.
        MSDKPlatform.initialize(null);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        MSDKPlatform.initialize(activity);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        ComponentName main = new ComponentName(activity, "com.example.game.MainActivity");
        // A launcher activity is registered for the package. goBackToMainActivity starts it,
        // carries over the extras, and finishes the calling activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, new android.content.IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        IT.goBackToMainActivity(activity, new Intent().putExtra("from", "push"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main.getClassName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("from"));
        assertTrue(activity.isFinishing());

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo info = shadowOf(second.getPackageManager()).getInternalMutablePackageInfo(second.getPackageName()).applicationInfo;
        // The meta-data key names the class to start, and the flags must be exactly NEW_TASK and
        // RESET_TASK_IF_NEEDED.
        info.metaData = new Bundle();
        info.metaData.putString("MSDK_GAME_ACTIVITY_CLASS_NAME", "com.example.game.GameActivity");
        IT.goBackToMainActivity(second, null);
        started = shadowOf(second).getNextStartedActivity();
        assertEquals("com.example.game.GameActivity", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
    }

    @Test
    public void appAndDeviceInfo() {
        assertEquals("com.example.game", IT.getAppName(activity));
        // A null context and an unknown package both give "".
        assertEquals("", IT.getAppName(null));
        assertEquals("1.0", IT.getAppVersion("com.example.game"));
        assertEquals("", IT.getAppVersion("com.absent.app"));
        assertEquals(34, IT.getTargetApi(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", IT.getAndroidId(activity));

        // Without READ_PHONE_STATE the IMEI is "". Once the permission is granted the device id is
        // returned, but the all-zero id set after it also gives "".
        assertFalse(IT.checkPermission(activity, "android.permission.READ_PHONE_STATE"));
        assertEquals("", IT.getIMEI(activity));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(IT.checkPermission(activity, "android.permission.READ_PHONE_STATE"));
        android.telephony.TelephonyManager tm = activity.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(tm).setDeviceId("861234567890123");
        assertEquals("861234567890123", IT.getIMEI(activity));
        shadowOf(tm).setDeviceId("000000000000000");
        assertEquals("", IT.getIMEI(activity));
    }

    @Test
    public void reportsAndLogsNameTheirCaller() {
        // Clears earlier logs so only the output of these three calls is searched.
        ShadowLog.clear();
        IT.reportLog("QQFriend", "{\"method\":\"share\"}", "seq7");
        IT.reportPlugin("1.0", "TDM", "2.0", "plat", "seq8");
        MSDKLog.d("debug line");
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSDK")) {
            logs.append(item.msg).append('\n');
        }
        // Lines carry the seq in brackets, and some line names the calling test method.
        // reportPlugin logs the calling class's simple name as prodName, not its "TDM" argument.
        assertTrue(logs.toString(), logs.toString().contains("[ seq7 ] report prodName : QQFriend"));
        assertTrue(logs.toString().contains("at ITTest.reportsAndLogsNameTheirCaller"));
        assertTrue(logs.toString().contains("[ seq8 ] report prodName : ITTest, pluginVer : 1.0"));
        assertTrue(logs.toString().contains("] : debug line"));
    }
}
