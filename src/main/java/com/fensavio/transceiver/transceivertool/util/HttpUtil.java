/*
 * Makes two blocking requests over HttpURLConnection, and both go through one open helper that
 * applies this instance's timeouts. post sends a JSON string and returns the body only for status
 * 200, while putFile streams a file and returns the raw status. Neither method throws: failures
 * are logged and come back as null or 0. Timeouts are read when each connection opens, so set them
 * before calling.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP(S) client of the upload: the token request and the file upload. HTTPS uses the
 * default trust of the platform.
 */
public class HttpUtil {
    /**
     * Both timeouts are in milliseconds and are applied in open to each new connection.
     */
    private int mConnectTimeout = 3000;
    private int mReadTimeout = 3000;

    public void setmConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setmReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    /**
     * POSTs body as JSON; the response body on status 200, else null.
     */
    public String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The request stream is closed before getResponseCode so that the request is complete;
            // only then is the response read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, 201 or 204 included, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e("ENQSDK", "post response code:" + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream resp = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, resp);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return resp.toString("UTF-8");
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
            return null;
        } finally {
            // disconnect in finally runs on every path, the early null return included.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * PUTs the file with authCode in the Authorization header; the HTTP status, or 0 when there
     * was no answer.
     */
    public int putFile(String url, String authCode, String path) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "PUT");
            conn.setRequestProperty("Authorization", authCode);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The file is streamed in 8 KB chunks; a missing file throws here, and the method then
            // returns 0.
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(path)) {
                copy(in, out);
            }
            // Non-2xx statuses are returned as they are, and callers decide what counts as
            // success.
            return conn.getResponseCode();
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
            return 0;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        conn.setRequestMethod(method);
        // Both methods write a body, so output must be enabled for each.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        // Stops once read returns -1 at end of stream.
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
    }
}
