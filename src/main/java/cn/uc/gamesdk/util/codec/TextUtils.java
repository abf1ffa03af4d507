/*
 * Converts bytes to lowercase hex text and back, and normalises a text line by removing a leading
 * byte order mark and the surrounding whitespace.
 */
package cn.uc.gamesdk.util.codec;

/**
 * 编码数据与文本之间的转换 (十六进制), 用于保存的密码和配置文件的行.
 */
public class TextUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** 字节转成小写十六进制文本. */
    public static String convert(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, and the mask undoes sign extension; byte 0xA5 (-91)
            // gives ((-91 >> 4) & 0xf) = 10 and 5, so "a5".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** 十六进制文本转回字节; 不是十六进制文本时返回 null. */
    public static byte[] convert(String text) {
        // Odd-length text can't pair into bytes, so it gives null; empty text gives an empty
        // array.
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(i * 2), 16);
            int lo = Character.digit(text.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for any non-hex character, and it accepts upper-case
            // digits as well as lower-case ones.
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** 去掉一行文本的 BOM 和首尾空白. */
    public static String format(String line) {
        if (line == null) {
            return "";
        }
        // The BOM is stripped before trim because trim removes only characters up to the space
        // character, and U+FEFF is above that.
        if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }
        return line.trim();
    }
}
