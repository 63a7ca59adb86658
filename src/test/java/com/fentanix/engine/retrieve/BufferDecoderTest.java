package com.fentanix.engine.retrieve;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.junit.jupiter.api.Test;

/**
 * Little-endian numbers are read from a value buffer, across the join of its two parts, and a
 * read past the end is refused.
 */
public class BufferDecoderTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void numbersAreReadLittleEndianAcrossBothParts() {
        byte[] main = { 1, 2, 3 };
        byte[] ext = { 4, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 0, 0, 0, 0, 0, 0, (byte) 0x80 };
        BufferDecoder d = new BufferDecoder(main, ext, BufferDecoder.BufTypeInteger, "content_info");
        assertEquals(0x04030201, d.getInt());
        assertEquals(65535, d.getUnsignedShort());
        assertEquals(-1, d.getShort());
        assertEquals(0x80000000000000f0L, d.getLong());
        assertEquals(0, d.getRemainingLength());
        assertEquals("0102ff80", BufferDecoder.getHex(new byte[] { 1, 2, (byte) 0xff, (byte) 0x80 }));
    }

    @Test
    public void readPastEndIsRefusedAndLeavesPositionUnchanged() {
        BufferDecoder d = new BufferDecoder(new byte[] { 7, 0, 0 }, null, BufferDecoder.BufTypeInteger, "component_types");
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, d::getInt);
        assertEquals(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, e.getExceptionCode());
        assertEquals(7, d.getShort());
        assertThrows(EngineRuntimeException.class, d::getLong);
        assertThrows(EngineRuntimeException.class, () -> d.getBytes(2));
        assertArrayEquals(new byte[] { 0 }, d.getBytes(1));
    }
}
