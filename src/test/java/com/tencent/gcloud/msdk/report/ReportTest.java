/*
 * Checks what BeaconReport and TDMReport write to the "UserAction" and "TDataMaster" log tags
 * after init and after a series of reportEvent calls. The expected strings come from the config
 * and the built APK, so changing either, or the log format, changes these assertions.
 */
package com.tencent.gcloud.msdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tencent.beacon.upload.UploadStrategy;
import com.tencent.gcloud.msdk.api.MSDKPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private Activity activity;

    /**
     * Before every test, a fresh fully set-up activity is registered with MSDKPlatform.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
    }

    /**
     * Keeps only the message text of each entry under the tag, in logged order, so a whole run can
     * be compared as one list string.
     */
    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    /**
     * Returns a mutable HashMap so a caller can add more keys, as the TDM test does.
     */
    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void beaconInitTakesConfigAndApkChannelThenReportsEvents() {
        // The flag is set to true first, so the assertFalse below shows that init turned it off
        // rather than it starting false.
        UploadStrategy.DEFAULT_CC_ENABLE = true;
        BeaconReport beacon = new BeaconReport();
        beacon.init();
        // MSDK_BEACON_CC_ENABLE=0 in the config; the APK built here carries no channel.
        assertFalse(UploadStrategy.DEFAULT_CC_ENABLE);
        assertEquals("[log able true, detail false, init appKey=0000000000000001 channel=00000000 ok=true"
                + " sensor=false cc=false pagePath=false mac=false]", logs("UserAction").toString());

        // The fourth argument appears as realTime in the logged line.
        beacon.reportEvent("1", "login", params("k", "v"), true, "");
        beacon.reportEvent("2", "", params("k", "v"), false, "");
        // Nobody is signed in in this build, so the user id stays empty; the empty name is refused.
        List<String> logs = logs("UserAction");
        // The two init messages plus the one accepted login event make three entries; the
        // empty-name event adds none, so the login line sits at index 2.
        assertEquals(3, logs.size());
        assertEquals("event name=login user= channel=00000000 appKey=0000000000000001 realTime=true fields={k=v}",
                logs.get(2));
    }

    @Test
    public void tdmInitAndReportsAsKeyValueBinaryAndFile() throws Exception {
        TDMReport tdm = new TDMReport();
        tdm.init();
        // This five-byte file is read through the MSDKReportFile key, and its size shows up as
        // length=5.
        File file = new File(activity.getFilesDir(), "report.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[5]);
        }
        // Both special keys are in one map; the expected length=3 is the length of "abc", so the
        // binary value is used, not the file.
        HashMap<String, String> both = params("MSDKReportBinary", "abc");
        both.put("MSDKReportFile", file.getPath());

        tdm.reportEvent("1", "kv", params("k", "v"), true, "");
        tdm.reportEvent("2", "bin", both, true, "");
        tdm.reportEvent("3", "file", params("MSDKReportFile", file.getPath()), true, "");
        // A path that does not exist, like the empty name below, produces no log entry.
        tdm.reportEvent("4", "gone", params("MSDKReportFile", file.getPath() + ".missing"), true, "");
        tdm.reportEvent("5", "", params("k", "v"), true, "");
        // With null params the event still logs, with fields={}.
        tdm.reportEvent("6", "plain", null, true, "");

        // TDM=1 in the debug config gives level 1; TDM_SRC_ID=100.
        List<String> logs = logs("TDataMaster");
        assertEquals("log level 1", logs.get(1));
        // Only kv, bin, file and plain appear, in call order, after the two init lines; binary
        // entries log the byte count instead of the fields.
        assertEquals("[event srcId=100 name=kv fields={k=v}, binary srcId=100 name=bin length=3,"
                + " binary srcId=100 name=file length=5, event srcId=100 name=plain fields={}]",
                logs.subList(2, logs.size()).toString());
    }
}
