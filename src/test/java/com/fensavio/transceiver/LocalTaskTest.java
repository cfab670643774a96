package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.stub.UploadServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskTest extends ProbeBase {
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    private int start(String cmd, String name, String param) {
        return manager.localTaskApi(String.format("{\"cmd\":\"%s\",\"type\":\"local\",\"name\":\"%s\",\"param\":%s}",
                cmd, name, param), answers::add);
    }

    /** Runs the task, returns its callback's "localTaskApi" object once the report holds its code. */
    private JSONObject run(String cmd, String name, String param) throws Exception {
        assertEquals(0, start(cmd, name, param));
        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull(answer);
        JSONObject api = new JSONObject(answer).getJSONObject("localTaskApi");
        assertEquals(cmd, api.getString("cmd"));
        assertTrue(new JSONObject(api.getString("param")).getJSONObject("param").length() > 0);
        awaitReport("localTaskApi", "executeCode=" + api.getInt("code"));
        awaitReport("localTaskApi", "name=" + name + ",");
        return api;
    }

    @Test
    public void icmpDetectPingsLoopbackV4AndV6() throws Exception {
        for (String host : new String[]{"127.0.0.1", "0:0:0:0:0:0:0:1"}) {
            JSONObject api = run("IcmpDetect", "icmp" + host.length(),
                    "{\"host\":\"" + host + "\",\"count\":\"3\",\"size\":\"32\",\"timeout\":\"500\"}");
            assertEquals(0, api.getInt("code"));
            JSONObject data = api.getJSONObject("data");
            assertEquals(host, data.getString("ip"));
            assertEquals("3", data.getString("rece_pkg"));
            assertEquals("0.0", data.getString("pkg_loss_rate"));
            assertEquals(3, data.getString("raw_info").split(" ").length);
            assertTrue(Float.parseFloat(data.getString("max_rtt")) > 0);
        }
    }

    @Test
    public void invalidRequestsAreRefusedAtOnce() {
        int invalid = 1001;
        assertEquals(invalid, start("IcmpDetect", "bad", "{\"host\":\"abc\"}"));
        assertEquals(invalid, start("IcmpDetect", "bad", "{\"host\":\"127.0.0.1\",\"count\":\"201\"}"));
        assertEquals(invalid, start("IcmpDetect", "bad", "{\"host\":\"127.0.0.1\",\"size\":\"8\"}"));
        assertEquals(invalid, start("UdpDetect", "bad", "{\"host\":\"127.0.0.1\",\"port\":\"0\",\"content\":\"ab\"}"));
        assertEquals(invalid, start("Traceroute", "bad", "{\"host\":\"127.0.0.1\"}"));
        assertEquals(invalid, manager.localTaskApi("not json", answers::add));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void udpDetectTimesEchoesAndCountsSilentLoss() throws Exception {
        try (DatagramSocket echo = udpPeer(true); DatagramSocket silent = udpPeer(false)) {
            JSONObject data = run("UdpDetect", "udpEcho", "{\"host\":\"127.0.0.1\",\"port\":\"" + echo.getLocalPort()
                    + "\",\"count\":\"2\",\"content\":\"hello\"}").getJSONObject("data");
            assertEquals("2", data.getString("rece_pkg"));
            assertEquals("0", data.getString("pkg_loss_rate"));
            assertTrue(data.getString("raw_info").matches("\\d+\\.\\d{3} \\d+\\.\\d{3}"));

            data = run("UdpDetect", "udpSilent", "{\"host\":\"127.0.0.1\",\"port\":\"" + silent.getLocalPort()
                    + "\",\"count\":\"2\",\"timeout\":\"100\",\"content\":\"hello\"}").getJSONObject("data");
            assertEquals("-1.000 -1.000", data.getString("raw_info"));
            assertEquals("0", data.getString("rece_pkg"));
            assertEquals("100", data.getString("pkg_loss_rate"));
        }
    }

    @Test
    public void uploadFileZipsAndUploadsAppFilesOnly() throws Exception {
        UploadServer server = new UploadServer();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        manager.baseUrl = server.address();
        try {
            File log = new File(ctx.getExternalFilesDir(null), "game.log");
            Files.write(log.toPath(), "frame 1\nframe 2\n".getBytes());
            String param = "{\"filename\":\"" + log.getPath() + "\"}";
            assertEquals(0, run("UploadFile", "upload", param).getInt("code"));
            File[] stored = server.storeDir().listFiles();
            assertEquals(1, stored.length);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(stored[0]))) {
                ZipEntry entry = zip.getNextEntry();
                assertEquals("game.log", entry.getName());
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                zip.transferTo(content);
                assertEquals("frame 1\nframe 2\n", content.toString());
            }
            assertEquals(0, new File(ctx.getExternalFilesDir(null), "ENQSDK/upload").list().length);

            server.codeLifetimeMs = 0;
            assertEquals(3003, run("UploadFile", "expired", param).getInt("code"));
            assertEquals(4001, run("UploadFile", "missing", param.replace("game.log", "none.log")).getInt("code"));

            File foreign = File.createTempFile("other", ".log");
            assertEquals(4003, start("UploadFile", "foreign", "{\"filename\":\"" + foreign.getPath() + "\"}"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            server.stop();
        }
    }
}
