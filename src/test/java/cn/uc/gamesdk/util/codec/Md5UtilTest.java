/*
 * Checks the two encoded forms of Md5Util: the byte array form that BytesChecker validates, and
 * the stored string form that TextUtils.convert maps back to the same bytes. It also checks that
 * damaged, truncated, foreign, empty or null input is rejected, and that getStreamMd5 returns a
 * plain MD5 hex digest.
 */
package cn.uc.gamesdk.util.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Md5UtilTest {

    /**
     * The text holds both the word "password" and non-ASCII characters, so the tests can see that
     * the encoded bytes hide the plain text and that multi-byte characters come back intact.
     */
    private static final String TEXT = "{\"service\":\"ucid.user.login\",\"data\":{\"password\":\"p\u5bc6\u7801\"}}";

    @Test
    public void wireAndStoredFormsRoundTrip() {
        byte[] wire = Md5Util.encode(TEXT);
        assertTrue(BytesChecker.isValid(wire));
        assertFalse(new String(wire).contains("password"));
        assertEquals(TEXT, Md5Util.decode(wire));

        String stored = Md5Util.encodeContent(TEXT);
        // The trailing newline shows that decodeContent accepts a stored line that still ends in a
        // line break.
        assertEquals(TEXT, Md5Util.decodeContent(stored + "\n"));
        assertEquals(TEXT, Md5Util.decode(stored));
        assertArrayEquals(wire, TextUtils.convert(stored));
        // A byte-order mark, a space and a carriage return, passed through TextUtils.format, are
        // expected to decode to an empty string, not to null.
        assertEquals("", Md5Util.decode(TextUtils.format("\uFEFF \r")));
    }

    @Test
    public void checkerRefusesDamagedOrForeignBytes() {
        byte[] wire = Md5Util.encode(TEXT);
        byte[] flipped = wire.clone();
        // Flipping one bit near the end must make the checker fail and make decode return null.
        flipped[flipped.length - 3] ^= 0x10;
        assertFalse(BytesChecker.isValid(flipped));
        assertNull(Md5Util.decode(flipped));
        // Dropping only the last byte is enough for the bytes to be rejected.
        assertFalse(BytesChecker.isValid(Arrays.copyOf(wire, wire.length - 1)));
        assertFalse(BytesChecker.isValid(TEXT.getBytes()));
        assertFalse(BytesChecker.isValid(new byte[0]));
        assertFalse(BytesChecker.isValid(null));
        assertNull(Md5Util.decode("not hex"));
    }

    @Test
    public void streamMd5IsRealMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                Md5Util.getStreamMd5(new ByteArrayInputStream("abc".getBytes())));
        assertNull(Md5Util.getStreamMd5(null));
    }
}
