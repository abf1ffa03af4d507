/*
 * Validates the framed format that Md5Util writes: a fixed 11-byte header, big-endian ints, and a
 * CRC32 over everything except the checksum field.
 */
package cn.uc.gamesdk.util.codec;

import java.util.zip.CRC32;

/**
 * 检查一段 SdkServer 协议数据是否完整: 头部标识、长度和校验和 (格式见 Md5Util).
 */
public class BytesChecker {

    /** 头部长度: 标识2 + 种子1 + 长度4 + 校验和4. */
    static final int HEADER_SIZE = 11;
    static final byte MAGIC_0 = 'G';
    static final byte MAGIC_1 = 'S';

    /** 数据完整且校验通过时返回 true. */
    public static boolean isValid(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_SIZE
                || bytes[0] != MAGIC_0 || bytes[1] != MAGIC_1) {
            return false;
        }
        // The declared length must equal exactly the bytes after the header, so a 16-byte array
        // needs 5; extra or missing bytes fail.
        if (readInt(bytes, 3) != bytes.length - HEADER_SIZE) {
            return false;
        }
        return readInt(bytes, 7) == checksum(bytes);
    }

    /** 头部前7字节与载荷的 CRC32 (不含校验和字段本身). */
    static int checksum(byte[] bytes) {
        CRC32 crc = new CRC32();
        // Bytes 7 to 10 are skipped so the checksum can be written into the same array after it is
        // computed.
        crc.update(bytes, 0, 7);
        crc.update(bytes, HEADER_SIZE, bytes.length - HEADER_SIZE);
        // Keeps the low 32 bits of the CRC as a signed int, matching what writeInt stores and
        // readInt returns.
        return (int) crc.getValue();
    }

    static int readInt(byte[] b, int off) {
        // Big-endian: the bytes 01 02 03 04 read as 0x01020304.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
