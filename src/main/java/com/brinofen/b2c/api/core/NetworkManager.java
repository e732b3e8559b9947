/*
 * Makes blocking HTTP calls to the update server: a form-encoded POST for the version check, and a
 * default GET whose body is streamed to a file. Each call stores its connection in a volatile
 * field, so cancel() on another thread can disconnect the request in flight.
 */
package com.brinofen.b2c.api.core;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 访问IPOS更新服务器：版本校验和下载
 */
public class NetworkManager {
    private volatile HttpURLConnection connection;

    public NetworkManager(Context context) {
    }

    /**
     * 发送版本校验请求，等待服务器的应答
     * 
     * @return 应答的内容
     */
    public String SendAndWaitResponse(String url, String version, String clientType, String userAgent)
            throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        // For example, version "2.0" and clientType "a b" give the body
        // version=2.0&clientType=a%20b, sent as UTF-8 bytes.
        os.write(("version=" + Uri.encode(version) + "&clientType=" + Uri.encode(clientType)).getBytes("UTF-8"));
        os.close();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(conn, body);
        return body.toString("UTF-8");
    }

    /**
     * 下载文件到指定路径
     */
    public void urlDownloadToFile(Context context, String url, String path) throws IOException {
        copy(open(url), new FileOutputStream(path));
    }

    /**
     * 中止正在进行的请求或下载
     */
    public void cancel() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        // Replaces the previous connection, so cancel() only reaches the most recent request.
        connection = (HttpURLConnection) new URL(url).openConnection();
        return connection;
    }

    private void copy(HttpURLConnection conn, OutputStream out) throws IOException {
        try {
            InputStream is = conn.getInputStream();
            byte[] temp = new byte[1024];
            int i;
            while ((i = is.read(temp)) > 0) {
                out.write(temp, 0, i);
            }
            is.close();
        } finally {
            // The finally block always closes the destination and disconnects, even when reading
            // throws. A failed download therefore leaves a closed, partial file.
            out.close();
            conn.disconnect();
        }
    }
}
