/*
 * Drives PreprocessorStream over two in-memory parts, seven bytes of header and nine of body. It
 * checks the joined text, the count from getTotalBytesRead and the truncation flag. Each test
 * builds a fresh stream, because the count and the limit belong to one stream.
 */
package com.fentanix.engine.cbr.preprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stream the indexer reads preprocessed content through: parts joined in order, bytes
 * counted, and reading stopped (flagged as truncated) once the byte limit is reached.
 */
public class PreprocessorStreamTest {

  @BeforeAll
  static void names() {
    // names the engine's logger would otherwise ask the application server for
    ConfigValueLookup.setValue("com.fentanix.gcd.VirtualServerName", "test");
    ConfigValueLookup.setValue("com.fentanix.gcd.ServerInstanceName", "test");
  }

  /**
   * 7 + 9 = 16 bytes in all, the count the tests expect.
   */
  private static PreprocessorStream stream() {
    return new PreprocessorStream(new ByteArrayInputStream("header;".getBytes(StandardCharsets.US_ASCII)),
        new ByteArrayInputStream("body text".getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  public void readsBothPartsAndCountsTheBytes() throws Exception {
    PreprocessorStream s = stream();
    byte[] buf = new byte[64];
    StringBuilder sb = new StringBuilder();
    int n;
    while ((n = s.read(buf, 0, buf.length)) != -1) sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
    s.close();
    assertEquals("header;body text", sb.toString());
    assertEquals(16, s.getTotalBytesRead());
    assertFalse(s.hasTruncated());
  }

  @Test
  public void readingIntoAWholeBufferCountsEachByteOnce() throws Exception {
    PreprocessorStream s = stream();
    byte[] buf = new byte[64];
    int total = 0, n;
    while ((n = s.read(buf)) != -1) total += n;
    // Both the bytes returned and the stream's own count must be 16, so read(byte[]) must not
    // count a byte twice.
    assertEquals(16, total);
    assertEquals(16, s.getTotalBytesRead());
  }

  @Test
  public void stopsAtTheLimitAndSaysSo() throws Exception {
    PreprocessorStream s = stream();
    // With a limit of 5, single-byte reads stop after h, e, a, d, e and truncation is flagged; a
    // later array read also returns -1.
    s.setMaximumBytes(5);
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = s.read()) != -1) sb.append((char) c);
    assertEquals("heade", sb.toString());
    assertEquals(5, s.getTotalBytesRead());
    assertTrue(s.hasTruncated());
    assertEquals(-1, s.read(new byte[8]));
  }
}
