/*
 * Stream helpers; only closeQuietly closes anything, and the readers leave the stream open for the
 * caller.
 */
package cn.uc.gamesdk.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具.
 */
public class IoUtils {

    /** 关闭, 忽略 null 和关闭时的异常. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                // Only IOException is caught, so a RuntimeException thrown by close still
                // propagates.
                c.close();
            } catch (IOException e) {
                // 关闭失败无需处理
            }
        }
    }

    /** 读出流的全部字节. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until -1, so the whole stream is held in memory at once.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 以 UTF-8 读出流的全部内容 (不关闭流). */
    public static String readString(InputStream in) throws IOException {
        // Malformed UTF-8 bytes become replacement characters rather than raising an exception.
        return new String(readBytes(in), "UTF-8");
    }
}
