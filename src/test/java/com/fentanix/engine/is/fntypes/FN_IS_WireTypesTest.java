/*
 * Writes wire values through their serialize methods into a DataOutputStream, compares the bytes
 * as uppercase hex, and reads them back through deSerialize from a DataInputStream. Values are
 * read from one shared stream in the order they were written, so each reader must take exactly its
 * own bytes; where it matters, the tests check that available() is 0 at the end. Other tests cover
 * unsigned reads, string padding, decimal headers, date ranges, the error codes of refused values,
 * and records built from the simple types.
 */
package com.fentanix.engine.is.fntypes;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Values of an image-services call are written to and read from the wire big-endian: cardinals,
 * length-prefixed padded strings, dates as day counts and decimals as sign/exponent plus
 * base-10000 groups.
 */
public class FN_IS_WireTypesTest {

    static {
        // The engine's logger (used to log refused values) names the server it runs in.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Every value is written and read with this encoding name; the charset test passes a different
     * one to make the read fail.
     */
    private static final String ENC = "UTF-8";

    private static byte[] write(FN_IS_Serializable... values) throws FN_IS_RPCException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Values are written back to back with no separators, so the expected hex is just the
        // encodings of the values joined together.
        for (FN_IS_Serializable v : values)
            v.serialize(dos, ENC);
        return bos.toByteArray();
    }

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    @Test
    public void recordIsWrittenAndReadBack() throws Exception {
        byte[] b = write(new FN_IS_Cardinal(70000), new FN_IS_LongCardinal(0xFFFFFFFEL),
                new FN_IS_String("abc"), new FN_IS_Date("2024-02-29"), new FN_IS_FPNumber(new BigDecimal("12.5")));
        // 70000 is 0x11170; only its low 16 bits, 1170, are written, and they read back as 4464.
        // The string is a two-byte length 3, its bytes and one zero to make the length even. The
        // date is 19782 days (0x4D46). The decimal is the header 8041 with groups 000C (12) and
        // 1388 (5000), padded with zeros to 16 bytes.
        assertEquals("1170" + "FFFFFFFE" + "0003" + "61626300" + "00004D46"
                + "8041" + "000C" + "1388" + "00000000000000000000", hex(b));

        DataInputStream dis = in(b);
        FN_IS_Cardinal c = new FN_IS_Cardinal();
        FN_IS_LongCardinal lc = new FN_IS_LongCardinal();
        FN_IS_String s = new FN_IS_String();
        FN_IS_Date d = new FN_IS_Date();
        FN_IS_FPNumber f = new FN_IS_FPNumber();
        c.deSerialize(dis, ENC);
        lc.deSerialize(dis, ENC);
        s.deSerialize(dis, ENC);
        d.deSerialize(dis, ENC);
        f.deSerialize(dis, ENC);
        assertEquals(4464, c.getCardinal());
        assertEquals(0xFFFFFFFEL, lc.getLongCardinal());
        assertEquals("abc", s.getString());
        assertEquals("2024-02-29", d.getStringDate());
        assertEquals(19782, d.getDays());
        assertEquals(0, new BigDecimal("12.5").compareTo(f.getBigDecimal()));
        // Nothing may be left over: each reader took exactly its own bytes.
        assertEquals(0, dis.available());
    }

    /**
     * Writes a decimal and reads it into a fresh FN_IS_FPNumber; callers compare with compareTo,
     * so a change of scale (12.50 against 12.5) does not count as a difference.
     */
    private static BigDecimal roundTrip(String v) throws FN_IS_RPCException {
        FN_IS_FPNumber f = new FN_IS_FPNumber();
        f.deSerialize(in(write(new FN_IS_FPNumber(new BigDecimal(v)))), ENC);
        return f.getBigDecimal();
    }

    @Test
    public void decimalsCarrySignAndExponentInGroupsOfFourDigits() throws Exception {
        // The header for 1 is 8041, followed by the single group 0001. The number 12345 needs two
        // groups, 0001 and 0929 (2345), and its header becomes 8042. The header for -1, 7FBE, is
        // the bitwise complement of 8041.
        assertEquals("8041000100000000000000000000", hex(write(new FN_IS_FPNumber(BigDecimal.ONE))).substring(0, 28));
        assertEquals("7FBE", hex(write(new FN_IS_FPNumber(new BigDecimal("-1")))).substring(0, 4));
        assertEquals("80420001092900000000", hex(write(new FN_IS_FPNumber(new BigDecimal("12345")))).substring(0, 20));
        // BigDecimal.ZERO keeps the leading 80 of a positive value, while an FN_IS_FPNumber built
        // without a value writes all 16 bytes as zero.
        assertEquals("80000000000000000000000000000000", hex(write(new FN_IS_FPNumber(BigDecimal.ZERO))));
        assertEquals("00000000000000000000000000000000", hex(write(new FN_IS_FPNumber())));
        // Values with fractions, negative signs, small magnitudes and more than eight digits must
        // all survive the round trip.
        for (String v : new String[] { "12345", "1.05", "-0.5", "123456.7", "0.00012", "-98765432.1" })
            assertEquals(0, new BigDecimal(v).compareTo(roundTrip(v)), v);
    }

    @Test
    public void decimalsHeldInExponentFormAreSent() throws Exception {
        // toString gives these values in exponent notation (1E-7 and 1.5E+7), which the
        // constructor reads back; the value must still round-trip.
        for (BigDecimal v : new BigDecimal[] { new BigDecimal("0.0000001"), BigDecimal.valueOf(1.5e7) })
            assertEquals(0, v.compareTo(roundTrip(v.toString())), v.toString());
    }

    @Test
    public void decimalOutOfRangeIsRefusedBeforeAnythingIsWritten() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 10^260 is refused with IS_SSI_5307, and the stream must still be empty afterwards, so no
        // part of the value reaches the wire.
        FN_IS_RPCException e = assertThrows(FN_IS_RPCException.class, () -> new FN_IS_FPNumber(
                BigDecimal.ONE.movePointRight(260)).serialize(new DataOutputStream(bos), ENC));
        assertEquals("IS_SSI_5307", e.getErrorCode());
        assertEquals(0, bos.size());
    }

    @Test
    public void datesAreWholeDaysSinceEpochAndInvalidDatesAreRefused() throws Exception {
        // 1969-12-31 is day -1, written as a 32-bit -1 (FFFFFFFF).
        assertEquals("FFFFFFFF", hex(write(new FN_IS_Date("1969-12-31"))));
        assertEquals("88CA6C00", hex(write(new FN_IS_Date())));
        // The last millisecond of day 19782 still maps to 2024-02-29, because only whole days
        // count.
        FN_IS_Date d = new FN_IS_Date(new Date(19782L * 86400000L + 86399999L));
        assertEquals("2024-02-29", d.getStringDate());
        // An impossible date and a month without its leading zero are both refused when the value
        // is built.
        assertThrows(FN_IS_RPCException.class, () -> new FN_IS_Date("2023-02-30"));
        assertThrows(FN_IS_RPCException.class, () -> new FN_IS_Date("2024-2-01"));
        // The lambda covers both building and writing a date 2932601 days after the epoch; the
        // refusal carries IS_SSI_5311.
        FN_IS_RPCException e = assertThrows(FN_IS_RPCException.class,
                () -> write(new FN_IS_Date(new Date(2932601L * 86400000L))));
        assertEquals("IS_SSI_5311", e.getErrorCode());
    }

    @Test
    public void guidReadFromTheWireIsKeptAndSentAgain() throws Exception {
        // After a read, the mixed-case text comes back unchanged, and writing it again gives the
        // same bytes.
        String text = "{0123abcd-4567-89AB-cdef-0123456789ab}";
        byte[] b = write(new FN_IS_GUID(text));
        FN_IS_GUID g = new FN_IS_GUID();
        g.deSerialize(in(b), ENC);
        assertEquals(text, g.getString());
        assertEquals(hex(b), hex(write(g)));
    }

    @Test
    public void cardinalsAreUnsignedAndStringsPadToEvenLength() throws Exception {
        FN_IS_Cardinal c = new FN_IS_Cardinal();
        // FFFE read as a cardinal is 65534, not -2; below, 80000001 read as a long cardinal is
        // 2147483649, not a negative number.
        c.deSerialize(in(new byte[] { (byte) 0xFF, (byte) 0xFE }), ENC);
        assertEquals(65534, c.getCardinal());
        FN_IS_LongCardinal lc = new FN_IS_LongCardinal();
        lc.deSerialize(in(new byte[] { (byte) 0x80, 0, 0, 1 }), ENC);
        assertEquals(0x80000001L, lc.getLongCardinal());
        // é takes two bytes in UTF-8, so the length prefix counts bytes (4) and no pad is needed.
        // "abcde" has the odd length 5 and gets one zero byte before the cardinal that follows.
        assertEquals("0004C3A97465", hex(write(new FN_IS_String("\u00e9te"))));
        byte[] b = write(new FN_IS_String("abcde"), new FN_IS_Cardinal(7));
        assertEquals("00056162636465000007", hex(b));
        DataInputStream dis = in(b);
        FN_IS_String s = new FN_IS_String();
        s.deSerialize(dis, ENC);
        assertEquals("abcde", s.getString());
        // Reusing c shows that the string reader skipped the pad byte, because the next two bytes
        // are 0007.
        c.deSerialize(dis, ENC);
        assertEquals(7, c.getCardinal());
    }

    @Test
    public void pageRangeWithSsnIsReadBackAsWritten() throws Exception {
        byte[] b = write(new FN_IS_DOC_PageRangeWithSsn(new FN_IS_LongCardinal(5), new FN_IS_LongCardinal(9000),
                new FN_IS_Cardinal(1), new FN_IS_Cardinal(3)));
        // The record writes its fields in constructor order (SSN, document id, first page, last
        // page) with no header; 9000 is 0x2328.
        assertEquals("00000005" + "00002328" + "0001" + "0003", hex(b));
        FN_IS_DOC_PageRangeWithSsn r = new FN_IS_DOC_PageRangeWithSsn(new FN_IS_LongCardinal(),
                new FN_IS_LongCardinal(), new FN_IS_Cardinal(), new FN_IS_Cardinal());
        r.deSerialize(in(b), ENC);
        assertEquals(5, r.getSSN().getLongCardinal());
        assertEquals(9000, r.getDocID().getLongCardinal());
        assertEquals(1, r.getFirstPage().getCardinal());
        assertEquals(3, r.getLastPage().getCardinal());
    }

    @Test
    public void annotationLogEntryIsReadWithoutAHandle() throws Exception {
        // The fields are written one by one in the order SSI_PD_AnnotLogEntry reads them, with no
        // handle among them, so the read must end exactly at the last string.
        byte[] b = write(new FN_IS_LongCardinal(0), new FN_IS_LongCardinal(7), new FN_IS_LongCardinal(0x1A2B),
                new FN_IS_LongCardinal(1), new FN_IS_LongCardinal(3), new FN_IS_Cardinal(1), new FN_IS_Cardinal(2),
                new FN_IS_Cardinal(SSI_PD_AnnotLogEntry.ACTION_INSERT),
                new FN_IS_ByteArray(new byte[] { 0x02, 0, 4, 0, 0, 0, 0 }),
                new FN_IS_String("r"), new FN_IS_String("w"), new FN_IS_String("ax"));
        SSI_PD_AnnotLogEntry e = new SSI_PD_AnnotLogEntry();
        DataInputStream dis = in(b);
        e.deSerialize(dis, ENC);
        assertEquals(0x1A2B, e.getDocId().getLongCardinal());
        assertEquals(2, e.getPage().getCardinal());
        assertEquals("ax", e.getSecAx().getString());
        assertEquals(0, dis.available());
        // The annotation content is produced as XML from the fields read; the page attribute
        // follows the page cardinal, 2.
        String xml = new String(e.getAnnoContent().readAllBytes(), "UTF-8");
        assertTrue(xml.contains(" F_CLASSNAME=\"StickyNote\"") && xml.contains(" F_PAGENUMBER=\"2\""), xml);
    }

    @Test
    public void charSetNameThatCannotBeReadIsReported() throws Exception {
        // The character set name travels as a fixed 80-byte field, zero-padded after its ten ASCII
        // characters, between a cardinal and a long cardinal.
        byte[] name = new byte[80];
        System.arraycopy("ISO-8859-1".getBytes("US-ASCII"), 0, name, 0, 10);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        new FN_IS_Cardinal(1).serialize(dos, ENC);
        dos.write(name);
        new FN_IS_LongCardinal(4).serialize(dos, ENC);
        FN_IS_NCH_OptionalCharSet cs = new FN_IS_NCH_OptionalCharSet();
        cs.deSerialize(in(bos.toByteArray()), ENC);
        assertEquals("ISO-8859-1", cs.getOptCharSet());
        // Reading the same bytes with an encoding name Java does not know fails with
        // FN_IS_RPCException instead of returning a name.
        assertThrows(FN_IS_RPCException.class,
                () -> new FN_IS_NCH_OptionalCharSet().deSerialize(in(bos.toByteArray()), "no-such-charset"));
    }
}
