/*
 * Robolectric tests that drive the probe manager's command tasks end to end. Each test builds
 * PingTask or HttpBoceTask objects from flat key and value strings, queues them with runAll, and
 * waits for each task's report with event_code. It then checks the task's status and result map.
 * Ping runs against loopback v4 and v6 with both methods, and covers parameter repair, refusal and
 * its private output parsers. The HTTP probe runs against a local HttpServer that serves byte
 * ranges.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.command.detectnet.HttpBoceTask;
import com.fensavio.transceiver.transceivertool.command.detectnet.PingTask;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest extends ProbeBase {
    /**
     * Status values the tests expect on tasks that finish and tasks that are refused.
     */
    private static final int DONE = 1, FAILED = 2;

    /**
     * Pairs alternating key and value arguments: params("a","1","b","2") gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static PingTask ping(String name, String... kv) {
        // Every ping task shares id 7, kind "ping" and source "test"; only its name and parameters
        // differ, and runAll waits on that name.
        return new PingTask(name, 7, "ping", params(kv), "test");
    }

    /** Queues the tasks and waits for each one's report. */
    private void runAll(TNetCommandTask... tasks) throws Exception {
        // All tasks are queued before the first wait. The second loop then waits, in order, for a
        // report containing event_code= under each task's name.
        for (TNetCommandTask task : tasks)
            manager.addTaskList(-1, task);
        for (TNetCommandTask task : tasks)
            awaitReport(task.name, "event_code=");
    }

    @Test
    public void pingTaskBySystemAndNativeForV4AndV6() throws Exception {
        PingTask[] tasks = new PingTask[4];
        String[] hosts = {"127.0.0.1", "::1"};
        String[] methods = {"system", "native"};
        for (int i = 0; i < 4; i++)
            tasks[i] = ping("ping" + i, "type", "ping", "host", hosts[i % 2], "v4v6", i % 2 == 0 ? "v4" : "v6",
                    "method", methods[i / 2], "count", "2", "duration", "5");
        runAll(tasks);
        for (int i = 0; i < 4; i++) {
            HashMap<String, String> r = tasks[i].result;
            assertEquals(DONE, tasks[i].status);
            assertEquals("0", r.get("event_code"));
            assertEquals(i % 2 == 0 ? "4" : "6", r.get("client_iptype"));
            // Only the system-method tasks (i<2) must report ttl 64 here; the native ones report
            // "na".
            assertEquals(i < 2 ? "64" : "na", r.get("ttl"));
            // rece_pkg is checked by its first digit because counts are stored as floats, e.g.
            // "2.0".
            assertTrue(r.get("rece_pkg").startsWith("2"));
            assertEquals("0.0", r.get("pkg_loss_rate"));
            assertTrue(Float.parseFloat(r.get("max_rtt")) > 0);
        }
    }

    @Test
    public void pingAllQueuesAV6TaskWhenTheHostHasBoth() throws Exception {
        // localhost resolves to both families. The queued task runs as v4, and a second report
        // with client_iptype=6 under the same name must show event_code 0.
        PingTask both = ping("both", "type", "ping", "host", "localhost", "method", "native", "count", "1");
        runAll(both);
        assertEquals("4", both.result.get("client_iptype"));
        assertTrue(awaitReport("both", "client_iptype=6").contains("event_code=0"));

        // With probeAddr6 set to a name that doesn't resolve, the v6 follow-up for localhost
        // reports event_code 5001 instead.
        manager.probeAddr6 = "no.such.host";
        PingTask v4Only = ping("v4only", "type", "ping", "host", "localhost", "method", "native", "count", "1");
        runAll(v4Only);
        assertTrue(awaitReport("v4only", "client_iptype=6").contains("event_code=5001"));

        // probeAddr6 keeps the value set above. A literal v6 host is probed as v6 directly, and
        // its own result carries 5001.
        PingTask v6Host = ping("v6host", "type", "ping", "host", "::1", "method", "native", "count", "1");
        runAll(v6Host);
        assertEquals("6", v6Host.result.get("client_iptype"));
        assertEquals("5001", v6Host.result.get("event_code"));
    }

    @Test
    public void pingParamsAreFixedOrRefused() throws Exception {
        // count "x" is not a number, and duration 0 and size 5000 are replaced. The task uses 3,
        // 20 and 16 and lists each as name:value in fixedParam, with no separator.
        PingTask fixed = ping("fixed", "type", "ping", "host", "127.0.0.1", "v4v6", "v4", "method", "native",
                "count", "x", "duration", "0", "size", "5000");
        // A missing host or a missing type makes a task fail with event_code 1001.
        PingTask noHost = ping("nohost", "type", "ping", "method", "native");
        PingTask noType = ping("notype", "host", "127.0.0.1");
        runAll(fixed, noHost, noType);
        assertEquals("count:3duration:20size:16", fixed.result.get("fixedParam"));
        assertEquals("3", fixed.result.get("send_pkg"));
        assertEquals("16", fixed.result.get("send_size"));
        for (PingTask refused : new PingTask[]{noHost, noType}) {
            assertEquals(FAILED, refused.status);
            assertEquals("1001", refused.result.get("event_code"));
        }
    }

    @Test
    public void pingOutputIsParsed() throws Exception {
        // Both parsers are private, so they are reached by reflection after setAccessible.
        Method detail = PingTask.class.getDeclaredMethod("parseDetailFromPing", String.class);
        Method steps = PingTask.class.getDeclaredMethod("parseStepInfoFromPing", String.class);
        detail.setAccessible(true);
        steps.setAccessible(true);
        PingTask task = ping("parse");
        // Output where every packet errors: loss 100, 2 sent, 0 received, and ttl "" because no
        // reply line carries one.
        String lost = "PING 10.9.9.9 56(84) bytes of data.\nFrom 10.9.9.1 icmp_seq=1 Destination Host Unreachable\n\n"
                + "--- 10.9.9.9 ping statistics ---\n2 packets transmitted, 0 received, +2 errors, 100% packet loss, time 1ms\n";
        HashMap<?, ?> info = (HashMap<?, ?>) detail.invoke(task, lost);
        assertEquals(Arrays.asList("100.0", "2.0", "0.0", ""),
                Arrays.asList(info.get("pkg_loss_rate"), info.get("send_pkg"), info.get("rece_pkg"), info.get("ttl")));
        // One reply with ttl=57 and two Time to live exceeded lines. The expected
        // String.valueOf(200.0f / 3) shows that loss is computed in float from the counts (2 of 3
        // lost), not read from the printed 66%.
        String exceeded = "64 bytes from 10.9.9.9: icmp_seq=1 ttl=57 time=12.5 ms\n"
                + "From 10.9.9.1 icmp_seq=2 Time to live exceeded\nFrom 10.9.9.1 icmp_seq=3 Time to live exceeded\n"
                + "--- 10.9.9.9 ping statistics ---\n3 packets transmitted, 1 received, +2 errors, 66% packet loss, time 2ms\n"
                + "rtt min/avg/max/mdev = 12.5/12.5/12.5/0.000 ms\n";
        info = (HashMap<?, ?>) detail.invoke(task, exceeded);
        assertEquals(Arrays.asList("57", "12.5", "3.0", "1.0", String.valueOf(200.0f / 3)),
                Arrays.asList(info.get("ttl"), info.get("max_rtt"), info.get("send_pkg"), info.get("rece_pkg"),
                        info.get("pkg_loss_rate")));
        // The step list holds the reply's time, 12.5, then -1 for each of the two exceeded lines.
        assertEquals(Arrays.asList("12.5", "-1", "-1"), steps.invoke(task, exceeded));
        // A summary with no rtt line still yields loss 25, 4 sent and 3 received.
        info = (HashMap<?, ?>) detail.invoke(task, "--- 10.9.9.9 ping statistics ---\n"
                + "4 packets transmitted, 3 received, 25% packet loss, time 3ms\n");
        assertEquals(Arrays.asList("25.0", "4.0", "3.0"),
                Arrays.asList(info.get("pkg_loss_rate"), info.get("send_pkg"), info.get("rece_pkg")));
    }

    @Test
    public void httpBoceFetchesAByteRangeByGetAndPost() throws Exception {
        byte[] file = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();
        // Port 0 lets the system pick a free loopback port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // The request body is read in full before any reply, so POST bodies are consumed
            // first.
            ex.getRequestBody().readAllBytes();
            // A length of 0 in sendResponseHeaders makes HttpServer send the body chunked, with no
            // declared length.
            if (ex.getRequestURI().getPath().equals("/split")) {
                // 5 of the 8 bytes asked for, in two chunks
                ex.sendResponseHeaders(206, 0);
                ex.getResponseBody().write(file, 2, 3);
                ex.getResponseBody().flush();
                try {
                    // The pause splits the two writes in time, so the client gets the body in two
                    // arrivals.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                ex.getResponseBody().write(file, 5, 2);
                ex.close();
                return;
            }
            byte[] body = file;
            // /range serves "bytes=s-e" inclusively: bytes=2-9 gives copyOfRange(file, 2, 10), 8
            // bytes, with Content-Range "bytes 2-9/36". Any other path, or a request with no Range
            // header, gets all 36 bytes with 200.
            if (ex.getRequestURI().getPath().equals("/range") && range != null) {
                String[] se = range.substring("bytes=".length()).split("-");
                body = Arrays.copyOfRange(file, Integer.parseInt(se[0]), Integer.parseInt(se[1]) + 1);
                ex.getResponseHeaders().add("Content-Range", "bytes " + range.substring(6) + "/" + file.length);
                ex.getResponseHeaders().add("X-NWS-LOG-UUID", "uuid-1");
                ex.sendResponseHeaders(206, body.length);
            } else {
                ex.sendResponseHeaders(200, body.length);
            }
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Each row is method, path or URL, rangeStart, rangeEnd. Rows 0-2 must succeed: GET
            // and POST on /range, and GET on /full, which ignores the range. Row 3 has start after
            // end, row 4 uses PUT, row 5 a non-HTTP URL, and row 6 the split reply.
            String[][] cases = {{"get", "/range", "2", "9"}, {"post", "/range", "0", "3"}, {"get", "/full", "0", "3"},
                    {"get", "/range", "5", "4"}, {"put", "/range", "0", "3"}, {"get", "ftp://x", "0", "3"},
                    {"get", "/split", "2", "9"}};
            HttpBoceTask[] tasks = new HttpBoceTask[cases.length];
            // Every task carries the md5 of the whole file and a JSON headInfo, and task i has id
            // i.
            for (int i = 0; i < cases.length; i++)
                tasks[i] = new HttpBoceTask("boce" + i, i, "http", params("type", "http", "method", cases[i][0],
                        "md5", CosSigUtil.md5(file), "url", cases[i][1].startsWith("/") ? base + cases[i][1] : cases[i][1],
                        "rangeStart", cases[i][2], "rangeEnd", cases[i][3], "headInfo", "{\"X-Probe\":\"1\"}"), "test");
            runAll(tasks);
            assertEquals(CosSigUtil.md5(Arrays.copyOfRange(file, 2, 10)), tasks[0].result.get("dst_md5"));
            // dst_filetotal echoes the Content-Range header, and dst_nwsinfo the X-NWS-LOG-UUID
            // header.
            assertEquals("bytes 2-9/36 uuid-1", tasks[0].result.get("dst_filetotal") + " " + tasks[0].result.get("dst_nwsinfo"));
            assertEquals(CosSigUtil.md5(Arrays.copyOfRange(file, 0, 4)), tasks[1].result.get("dst_md5"));
            // /full answers 200 with the whole file; the task still finishes, with dst_md5 "-1".
            assertEquals("-1", tasks[2].result.get("dst_md5"));
            assertEquals("200", tasks[2].result.get("dst_httpcode"));
            for (int i = 0; i < 3; i++)
                assertEquals(DONE, tasks[i].status);
            // The split reply, 5 of the 8 bytes asked for, is hashed over the received bytes 2 to
            // 6.
            assertEquals(CosSigUtil.md5(Arrays.copyOfRange(file, 2, 7)), tasks[6].result.get("dst_md5"));
            // Rows 3-5 (start after end, PUT, ftp URL) are refused with event_code 1001.
            for (int i = 3; i < 6; i++) {
                assertEquals(FAILED, tasks[i].status);
                assertEquals("1001", tasks[i].result.get("event_code"));
            }
        } finally {
            // stop(0) shuts the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
