/*
 * Stand-in for the two servers UploadFile reaches over https: the upload token server
 * (POST /enq/getfiletoken issues a fresh auth code and the host to PUT the file to) and the
 * file storage server (PUT /files/<id> with that code in Authorization stores the body; any
 * other request, or a code used twice or past codeLifetimeMs, is refused with 403).
 * It listens on 127.0.0.1 with a certificate made by keytool (JDK's, run once a JVM); only the
 * example and the tests trust it, through clientContext().
 */
package com.fensavio.transceiver.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class UploadServer {
    private static KeyStore keyStore;
    private static char[] password;

    /** How long an issued auth code may be used. */
    public volatile long codeLifetimeMs = 60000;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> issued = new ConcurrentHashMap<>();
    private final File storeDir;
    private final HttpsServer server;

    public UploadServer() throws Exception {
        storeDir = Files.createTempDirectory("upload-store").toFile();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/enq/getfiletoken", this::token);
        server.createContext("/files/", this::store);
        server.start();
    }

    /** host:port, the value of TransceiverManager.baseUrl. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The folder the uploaded files are stored in, each named by its id. */
    public File storeDir() {
        return storeDir;
    }

    /** A TLS context that trusts this server's certificate and nothing else. */
    public SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("upload", keyStore().getCertificate("upload"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()))
                throw new IllegalArgumentException("POST only");
            new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getJSONObject("param");
            String id = UUID.randomUUID().toString();
            String code = UUID.randomUUID().toString();
            codes.put(id, code);
            issued.put(id, System.currentTimeMillis());
            JSONObject data = new JSONObject().put("authCodes", code).put("cosHost", address() + "/files/" + id);
            answer(ex, 200, new JSONObject().put("code", 0).put("errmsg", "ok").put("data", data).toString());
        } catch (Exception e) {
            answer(ex, 400, "{\"code\":1,\"errmsg\":\"bad request\",\"data\":{}}");
        }
    }

    private void store(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] body = readAll(ex.getRequestBody());
        String code = codes.remove(id);
        Long at = issued.remove(id);
        if (!"PUT".equals(ex.getRequestMethod()) || code == null
                || !code.equals(ex.getRequestHeaders().getFirst("Authorization"))
                || System.currentTimeMillis() - at >= codeLifetimeMs) {
            answer(ex, 403, "refused");
            return;
        }
        Files.write(new File(storeDir, id).toPath(), body);
        answer(ex, 200, "stored");
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    /** Makes the key pair and certificate (SAN IP 127.0.0.1) with keytool, once a JVM. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null)
            return keyStore;
        File file = new File(Files.createTempDirectory("upload-cert").toFile(), "upload.p12");
        password = UUID.randomUUID().toString().toCharArray();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "upload", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password),
                "-keypass", new String(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroy();
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        keyStore = ks;
        return ks;
    }
}
