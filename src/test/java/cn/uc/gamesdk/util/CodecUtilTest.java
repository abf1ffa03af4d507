/*
 * Checks that CodecUtil.compress turns text into a different string and that decompress gives back
 * exactly the original text.
 */
package cn.uc.gamesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

    @Test
    public void compressThenDecompressGivesTheTextBack() throws Exception {
        // The backtick-separated fields and the embedded newline test that separators and line
        // breaks survive the round trip.
        String text = "Sdk`stat`1001`2`login`ok line\nsecond line";
        String packed = CodecUtil.compress(text);
        assertNotEquals(text, packed);
        assertEquals(text, CodecUtil.decompress(packed));
    }
}
