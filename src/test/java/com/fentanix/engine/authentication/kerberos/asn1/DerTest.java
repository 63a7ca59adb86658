package com.fentanix.engine.authentication.kerberos.asn1;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Reads DER bytes, dumps them, finds and replaces a field as the Kerberos login module does.
 */
public class DerTest implements DerConstants {

  /** SEQUENCE { INTEGER 5, OCTET STRING 01 02, [1] { GeneralString "EXAMPLE" } } as bytes. */
  private static byte[] sample() {
    return new byte[] {
      0x30, 0x12,
        0x02, 0x01, 0x05,
        0x04, 0x02, 0x01, 0x02,
        (byte) 0xA1, 0x09,
          0x1B, 0x07, 'E', 'X', 'A', 'M', 'P', 'L', 'E'};
  }

  @Test
  public void dumpShowsEachElement() {
    String dump = DerDump.dump(new Der(sample()));
    String[] lines = dump.split("\r\n");
    assertTrue(lines[0].startsWith("Sequence (18 bytes) -->"), lines[0]);
    assertTrue(lines[1].startsWith(".  Integer (1 byte) "), lines[1]);
    assertTrue(lines[1].endsWith("= 5"), lines[1]);
    assertTrue(lines[2].endsWith("= 01 02"), lines[2]);
    assertTrue(lines[3].startsWith(".  [1] General String (7 bytes)"), lines[3]);
    assertTrue(lines[3].endsWith("= \"EXAMPLE\""), lines[3]);
  }

  @Test
  public void findAndReplaceRewritesTheField() {
    Der root = new Der(sample());
    DerWalker walker = new DerWalker(root);
    Der der = walker.findNextCrumbs("@0/1");
    assertNotNull(der);
    assertEquals("EXAMPLE", der.getStringContent());
    walker.replace(new Der(GENERAL_STRING_TYPE, "EXAMPLE.COM"));
    assertNull(walker.findNextCrumbs("@0/9"));

    Der reread = new Der(root.toBytes());
    Der[] fields = reread.getConstructedContent();
    assertEquals(5, fields[0].getIntContent());
    assertEquals("EXAMPLE.COM", fields[2].getConstructedContent()[0].getStringContent());
    assertEquals(22, reread.getContentLength());
  }

  @Test
  public void lengthPastTheEndIsRefused() {
    byte[] b = sample();
    b[1] = 0x30; // says 48 content bytes, only 18 follow
    assertThrows(IllegalArgumentException.class, () -> new Der(b));
    assertThrows(IllegalArgumentException.class, () -> new Der(new byte[] {0x04, (byte) 0x82, 0x01}));
  }
}
