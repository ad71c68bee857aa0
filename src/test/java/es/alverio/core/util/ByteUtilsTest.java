/*
 * Checks ByteUtils on small arrays: hex text with and without row breaks, big-endian reads and
 * writes, regions and ranges that run past the end of an array, and XOR of arrays of unequal
 * length.
 */
package es.alverio.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void hexWithAndWithoutLineBreaks() {
        // Seventeen bytes is one more than a row holds, so the break before the last byte shows
        // up.
        final byte[] bytes = new byte[17];
        bytes[0] = (byte) 0xab;
        bytes[16] = 0x0f;
        assertEquals("AB" + "00".repeat(15) + "0F", ByteUtils.toHex(bytes, false));
        // With breaks, bytes in a row are joined by '-', and a newline takes the place of that
        // separator after the 16th byte.
        assertEquals("AB" + "-00".repeat(15) + "\n0F", ByteUtils.toHex(bytes, true));
        // A null array gives the text "null" rather than an exception.
        assertEquals("null", ByteUtils.toHex(null, true));
    }

    @Test
    public void numbersAreBigEndian() {
        final byte[] bytes = {(byte) 0xff, (byte) 0xfe, 0x01, 0x02};
        // 0xFF 0xFE read high byte first is 0xFFFE, which is 65534 unsigned and -2 as a signed
        // short; bytes 2 and 3 give 0x0102 = 258.
        assertEquals(65534, ByteUtils.getUnsignedShort(bytes, 0));
        assertEquals(-2, ByteUtils.getShort(bytes, 0));
        assertEquals(258, ByteUtils.getShort(bytes, 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtils.toBytes(0x01020304));
    }

    @Test
    public void regionsAndRangesPastTheEnd() {
        final byte[] bytes = {1, 2, 3};
        assertTrue(ByteUtils.regionMatches(bytes, 1, 2, new byte[]{9, 2, 3}, 1, 2));
        // From index 2 a 2-byte region runs past the end of the 3-byte array, so the result is
        // false even though the one byte inside it matches.
        assertFalse(ByteUtils.regionMatches(bytes, 2, 2, new byte[]{3, 0}, 0, 2));
        assertFalse(ByteUtils.contentEquals(bytes, new byte[]{1, 2}));
        // The third argument is a length: 2 bytes from index 1.
        assertArrayEquals(new byte[]{2, 3}, ByteUtils.copyRange(bytes, 1, 2));
        // A range past the end, or one of length zero, gives null rather than an empty array.
        assertNull(ByteUtils.copyRange(bytes, 2, 2));
        assertNull(ByteUtils.copyRange(bytes, 0, 0));
    }

    @Test
    public void xorKeepsTheLengthOfTheFirst() {
        assertArrayEquals(new byte[]{0, 2}, ByteUtils.xor2(new byte[]{1, 2}, new byte[]{1, 0}));
        // The single result byte 0xFF is 0xF0 XOR 0x0F, the second array's last byte, not its
        // first.
        assertArrayEquals(new byte[]{(byte) 0xff}, ByteUtils.xor2(new byte[]{(byte) 0xf0}, new byte[]{1, 0x0f}));
    }
}
