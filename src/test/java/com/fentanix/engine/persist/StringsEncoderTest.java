package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.retrieve.BufferDecoder;

import org.junit.jupiter.api.Test;

/**
 * A list of strings is packed into a main block and an overflow block (two columns), and read
 * back in order by the buffer decoder.
 */
public class StringsEncoderTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void stringsSplitOverTwoBlocksDecodeBackInOrder() {
        String[] values = { "text/plain", "text/plain", "text/plain", null, "\u00e9t\u00e9", "", "a" };
        StringsEncoder enc = new StringsEncoder();
        for (String v : values) {
            enc.addString(v);
        }
        // entry sizes 26 (with a repeat count of 3), 6 (null), 12, 6, 8
        assertEquals(58, enc.getBlockSize());
        byte[][] blocks = enc.getTwoBlocks(15);
        assertEquals(15, blocks[0].length);
        assertEquals(43, blocks[1].length);
        BufferDecoder dec = new BufferDecoder(blocks[0], blocks[1], BufferDecoder.BufTypeString, "names");
        for (String v : values) {
            assertEquals(v, dec.getString());
        }
        assertEquals(0, dec.getRemainingLength());
    }

    @Test
    public void blockEdgesAndLimits() {
        StringsEncoder enc = new StringsEncoder();
        assertEquals(0, enc.getBlock().length);
        enc.addString("ab");
        byte[] block = enc.getBlock();
        assertArrayEquals(new byte[] { 4, 0, 1, 0, 'a', 0, 'b', 0, 0, 0 }, block);
        byte[][] two = enc.getTwoBlocks(99);
        assertArrayEquals(block, two[0]);
        assertNull(two[1]);
        two = enc.getTwoBlocks(-1);
        assertNull(two[0]);
        assertArrayEquals(block, two[1]);

        // 32767 characters fill the length field; one more is refused.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32767; i++) {
            sb.append('x');
        }
        enc.addString(sb.toString());
        assertEquals(10 + 6 + 65534, enc.getBlockSize());
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> enc.addString(sb.append('x').toString()));
        assertEquals(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());
    }
}
