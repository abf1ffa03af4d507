/*
 * Converts bytes to single-line Base64 text and back using Android's Base64 with NO_WRAP in both
 * directions.
 */
package cn.uc.gamesdk.util.codec;

import android.util.Base64;

/**
 * 二进制数据与可传输文本之间的编码 (Base64, 不换行).
 */
public class StringCodec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** 不是合法的 Base64 文本时抛出 IllegalArgumentException. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
