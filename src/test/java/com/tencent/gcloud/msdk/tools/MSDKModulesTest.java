/*
 * Checks that MSDKModules builds plugin objects from a class name for a requested interface.
 * Repeated requests with the last flag false return one shared instance, and true returns a new
 * one. Asking for a class it cannot supply as that interface returns null.
 */
package com.tencent.gcloud.msdk.tools;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.friend.SMSFriend;
import com.tencent.gcloud.msdk.report.TDMReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKModulesTest {

    @Test
    public void pluginsAreMadeByClassName() {
        MSDKPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        MSDKModules modules = MSDKModules.getInstance();
        Object sms = modules.getChannelInstance(IFriend.class, "com.tencent.gcloud.msdk.friend.SMSFriend", "s1", false);
        assertTrue(sms instanceof SMSFriend);
        // The cached instance comes back even though the seq differs, while the flag set to true
        // forces a distinct object.
        assertSame(sms, modules.getChannelInstance(IFriend.class, "com.tencent.gcloud.msdk.friend.SMSFriend", "s2", false));
        assertNotSame(sms, modules.getChannelInstance(IFriend.class, "com.tencent.gcloud.msdk.friend.SMSFriend", "s3", true));
        assertTrue(modules.getChannelInstance(ReportInterface.class, "com.tencent.gcloud.msdk.report.TDMReport", "s4", false) instanceof TDMReport);
        // A friend class name that yields no instance gives null, and so does a report class
        // requested as IFriend.
        assertNull(modules.getChannelInstance(IFriend.class, "com.tencent.gcloud.msdk.friend.LineFriend", "s5", false));
        assertNull(modules.getChannelInstance(IFriend.class, "com.tencent.gcloud.msdk.report.TDMReport", "s6", false));
    }
}
