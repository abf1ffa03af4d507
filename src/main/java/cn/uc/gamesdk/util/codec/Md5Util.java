/*
 * Converts text to the framed byte format and back, with hex-text wrappers for stored data and an
 * MD5 helper for streams. encode derives a one-byte seed from the plain bytes, XORs each byte with
 * key(seed, i), and then fills in the checksum. decode checks the frame with BytesChecker and
 * applies the same XOR, which undoes itself.
 */
package cn.uc.gamesdk.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SdkServer 协议数据的编解码, 保存数据(密码、打包参数行、系统配置文件)的编解码, 以及流的MD5.
 * <p>
 * 协议格式: 'G' 'S', 种子(1字节), 载荷长度(4字节), 校验和(4字节, 见 BytesChecker), 载荷.
 * 载荷是 UTF-8 文本的每个字节与按位置和种子生成的密钥字节异或的结果.
 * 保存的数据是协议字节的十六进制文本 (TextUtils.convert).
 */
public class Md5Util {

    /** 文本编码成协议字节. */
    public static byte[] encode(String text) {
        byte[] plain = utf8(text);
        int seed = 0x5A;
        for (byte b : plain) {
            // The seed depends only on the content, so the same text always encodes to the same
            // bytes; empty text keeps the starting seed and gives an 11-byte result.
            seed = (seed * 31 + (b & 0xff)) & 0xff;
        }
        byte[] out = new byte[BytesChecker.HEADER_SIZE + plain.length];
        out[0] = BytesChecker.MAGIC_0;
        out[1] = BytesChecker.MAGIC_1;
        out[2] = (byte) seed;
        BytesChecker.writeInt(out, 3, plain.length);
        for (int i = 0; i < plain.length; i++) {
            out[BytesChecker.HEADER_SIZE + i] = (byte) (plain[i] ^ key(seed, i));
        }
        // The checksum is written last because it covers header bytes 0 to 6 and the payload,
        // which must be final first.
        BytesChecker.writeInt(out, 7, BytesChecker.checksum(out));
        return out;
    }

    /** 协议字节解码成文本; 字节未通过 BytesChecker 检查时返回 null. */
    public static String decode(byte[] bytes) {
        if (!BytesChecker.isValid(bytes)) {
            return null;
        }
        // The seed is read back unsigned from byte 2, so decoding needs nothing beyond the bytes
        // themselves.
        int seed = bytes[2] & 0xff;
        byte[] plain = new byte[bytes.length - BytesChecker.HEADER_SIZE];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (bytes[BytesChecker.HEADER_SIZE + i] ^ key(seed, i));
        }
        try {
            return new String(plain, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 解码一段保存的文本 (十六进制的协议字节); 空文本得到空串, 无效时返回 null. */
    public static String decode(String text) {
        // An empty text returns "" before any conversion, so it never reaches convert or the frame
        // check.
        if (text.length() == 0) {
            return "";
        }
        byte[] bytes = TextUtils.convert(text);
        // A null from convert, for text it cannot turn into bytes, is passed on as null.
        return bytes == null ? null : decode(bytes);
    }

    /** 编码成保存用的文本, decodeContent 的逆操作. */
    public static String encodeContent(String content) {
        return TextUtils.convert(encode(content));
    }

    /** 解码保存的文件内容 (允许首尾空白和换行). */
    public static String decodeContent(String content) {
        return decode(TextUtils.format(content));
    }

    /** 流内容的MD5 (小写十六进制); 流为 null 或读取失败时返回 null. 不关闭流. */
    public static String getStreamMd5(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            // Uses the same conversion as stored data, giving 32 characters for the 16-byte
            // digest.
            return TextUtils.convert(md.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch only signals a broken runtime,
            // never bad input.
            throw new IllegalStateException(e);
        }
    }

    private static int key(int seed, int i) {
        // For i below 256 the last term is 0, so key(0x5A, 1) = 0x5A + 0x3B = 0x95; the & 0xff
        // keeps the result within a byte.
        return (seed + i * 0x3B + (i >>> 8) * 7) & 0xff;
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
