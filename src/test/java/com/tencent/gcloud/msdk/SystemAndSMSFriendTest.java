/*
 * Tests the SMS and System channel plugins through the base class's answer list and started
 * activities. SMS sendMessage reports success, then starts an ACTION_SENDTO to smsto: with the
 * text as sms_body. System share answers first and then starts a chooser whose inner intent
 * carries either the text or an image Uri. Image cases cover a local file, the same file on SDK
 * 22, a file in shared Pictures, a downloaded image, and missing inputs.
 */
package com.tencent.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.tencent.gcloud.msdk.core.friend.IFriend;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class SystemAndSMSFriendTest extends SocialTestBase {

    @Test
    public void smsCarriesTheText() throws Exception {
        IFriend sms = friend("SMS");
        sms.sendMessage(req(10000, "desc", "hello"), "seq", 201);
        // The answer is checked before the started activity; here thirdCode is 1.
        expect("201 212 0 1");
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO + " smsto: hello", intent.getAction() + " " + intent.getData()
                + " " + intent.getStringExtra("sms_body"));
        // Image requests are refused by SMS with 7 -1.
        sms.sendMessage(req(10002, "imagePath", "/a.png"), "seq", 201);
        expect("201 212 7 -1");
    }

    /** The chooser's inner share intent. */
    private Intent chosen() {
        // Unwraps the intent passed as EXTRA_INTENT of an ACTION_CHOOSER.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The image must come through the app's provider authority with read permission granted, and
     * its path must end in the given file name; the Uri is returned so callers can query it.
     */
    private Uri assertSharedImage(String name) {
        Intent share = chosen();
        assertEquals("image/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.game.system.provider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().endsWith("/" + name));
        return uri;
    }

    @Test
    public void systemShares() throws Exception {
        IFriend system = friend("System");
        system.share(req(10000, "title", "t", "desc", "hello"), "seq", 201);
        expect("201 211 0 -1");
        assertEquals("hello", chosen().getStringExtra(Intent.EXTRA_TEXT));

        String local = localImage();
        system.share(req(10002, "imagePath", local), "seq", 201);
        expect("201 211 0 -1");
        assertSharedImage(new File(local).getName());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            system.share(req(10002, "imagePath", local), "seq", 201);
            expect("201 211 0 -1");
            assertEquals(Uri.fromFile(new File(local)), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // an image in the shared Pictures folder
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // mkdirs runs only if the folder is absent, so the test holds whether or not it already
        // exists.
        assertTrue(pictures.isDirectory() || pictures.mkdirs());
        File shared = new File(pictures, "shared.png");
        Files.write(shared.toPath(), png());
        system.share(req(10002, "imagePath", shared.getPath()), "seq", 201);
        expect("201 211 0 -1");
        // Querying the shared Uri and comparing SIZE with the file's length shows the provider
        // serves that very file.
        try (Cursor opened = activity.getContentResolver().query(assertSharedImage("shared.png"), null, null, null, null)) {
            assertTrue(opened.moveToFirst());
            assertEquals(shared.length(), opened.getLong(opened.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A downloaded image is shared under the name MSDKSystmShareTemp.png.
        system.share(req(10002, "imagePath", netImage()), "seq", 201);
        expect("201 211 0 -1");
        assertSharedImage("MSDKSystmShareTemp.png");

        // Missing text, missing imagePath and a path to a nonexistent file each give 11 -1.
        system.share(req(10000), "seq", 201);
        expect("201 211 11 -1");
        system.share(req(10002), "seq", 201);
        expect("201 211 11 -1");
        system.share(req(10002, "imagePath", "/missing.png"), "seq", 201);
        expect("201 211 11 -1");
        expectNoMore();
    }
}
