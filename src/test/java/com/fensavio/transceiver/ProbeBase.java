package com.fensavio.transceiver;

import android.content.Context;

import com.tencent.tdm.TDataMaster;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Starts the SDK as a game does, with the probe settings on loopback. */
public abstract class ProbeBase {
    protected final TransceiverManager manager = TransceiverManager.getInstance();
    protected Context ctx;

    @Before
    public void startSdk() {
        ctx = RuntimeEnvironment.getApplication();
        TDataMaster.getInstance().initialize(ctx);
        manager.init(ctx);
        manager.probeAddr4 = "127.0.0.1";
        manager.probeAddr6 = "::1";
    }

    /** The TDataMaster event of that name whose text holds part, waited for up to 20 s. */
    protected static String awaitReport(String event, String part) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDataMaster"))
                if (item.msg.contains("name=" + event + " ") && item.msg.contains(part))
                    return item.msg;
        }
        throw new AssertionError("no report " + event + " holding " + part);
    }

    /** A UDP socket on 127.0.0.1 that echoes what it gets for 30 s, or stays silent. */
    protected static DatagramSocket udpPeer(boolean echo) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(30000);
        if (echo) {
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    while (true) {
                        p.setLength(2048);
                        socket.receive(p);
                        socket.send(p);
                    }
                } catch (Exception ignored) {
                }
            }).start();
        }
        return socket;
    }
}
