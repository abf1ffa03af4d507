/*
 * Sends bytes to a server over HttpURLConnection and returns the response body. The static open
 * builds the connection with timeouts from AppContext.timeoutSeconds and writes a non-null body as
 * an octet-stream POST. post checks for a network first, then uses open, stores the outcome in
 * resultCode and reads the body only for status 200. HttpDownloader also uses open for its
 * downloads.
 */
package cn.uc.gamesdk.util.net;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向 SdkServer POST 一段字节并取回响应字节.
 */
public class BaseHttpConnection {

    /** 没有网络时的结果码. */
    public static final int RESULT_NO_NETWORK = -1;

    /**
     * Outcome of the last post on this instance: 0 before any call, -1 without a network,
     * otherwise the HTTP status. If open throws, the previous value stays.
     */
    private int resultCode = 0;

    /**
     * 没有网络时不发送, 结果码为 -1 并返回 null; 否则结果码为 HTTP 状态码, 状态码为 200 时返回响应内容,
     * 其他状态返回 null.
     */
    public byte[] post(String url, byte[] body) throws IOException {
        // The network check uses the global AppContext.context, so that context must be set before
        // post is called.
        if (!AppInfoUtil.isNetworkAvailable(AppContext.context)) {
            resultCode = RESULT_NO_NETWORK;
            return null;
        }
        HttpURLConnection conn = open(url, body);
        try {
            resultCode = conn.getResponseCode();
            if (resultCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return IoUtils.readBytes(in);
            } finally {
                IoUtils.closeQuietly(in);
            }
        } finally {
            // disconnect runs even when reading the status or the body throws.
            conn.disconnect();
        }
    }

    /**
     * 打开连接（超时取 AppContext.timeoutSeconds）；body 不为 null 时以 POST 发送它，否则为 GET.
     */
    public static HttpURLConnection open(String url, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Seconds are converted to milliseconds, so 15 gives 15000 for both the connect and the
        // read timeout; 0 means no timeout for HttpURLConnection.
        int timeout = AppContext.timeoutSeconds * 1000;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length mode sends Content-Length up front and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // The body is fully written before the connection is returned, so the caller only has
            // to read the response.
            out.close();
        }
        return conn;
    }

    /** 最近一次 post 的结果码. */
    public int getResultCode() {
        return resultCode;
    }
}
