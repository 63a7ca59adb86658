package com.fentanix.engine.cbr.br;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Both binary recognizers (text indexing and thumbnails) with the shipped
 * binary_recognizer_config.xml, loaded from the class path as the engine finds it: a signature
 * at a later offset (tar, "ustar" at 257) is recognized beside one at the start (PDF).
 */
public class ShippedBinaryRecognizerConfigTest {

  private static InputStream shipped() {
    InputStream in = ShippedBinaryRecognizerConfigTest.class.getClassLoader().getResourceAsStream("binary_recognizer_config.xml");
    assertNotNull(in, "binary_recognizer_config.xml is not on the class path");
    return in;
  }

  /** A tar archive's first header block: file name, then the "ustar" magic at 257. */
  private static byte[] tar(int length) {
    byte[] b = new byte[length];
    byte[] name = "notes.txt".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(name, 0, b, 0, name.length);
    byte[] magic = "ustar\u000000".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(magic, 0, b, 257, Math.min(magic.length, length - 257));
    return b;
  }

  @Test
  public void textIndexingRecognizesTarAndPdf() throws Exception {
    BinaryRecognizer.init(shipped());
    ContentTypeResult tar = new BinaryRecognizer(new ByteArrayInputStream(tar(1024)), null).detemineContent(false);
    assertEquals("application/x-tar", tar.getRecognizedMimeType());
    assertTrue(tar.isStrictBinary());
    ContentTypeResult pdf = new BinaryRecognizer(new ByteArrayInputStream(
        "%PDF-1.4\n1 0 obj".getBytes(StandardCharsets.US_ASCII)), null).detemineContent(false);
    assertEquals("application/pdf", pdf.getRecognizedMimeType());
  }

  @Test
  public void thumbnailsRecognizeTar() throws Exception {
    com.fentanix.engine.content.thumbnail.BinaryRecognizerConfig config =
        new com.fentanix.engine.content.thumbnail.BinaryRecognizerConfig(shipped());
    config.loadConfiguration();
    assertEquals("application/x-tar", new com.fentanix.engine.content.thumbnail.BinaryRecognizer(
        new ByteArrayInputStream(tar(1024)), config).determineMimeType().getRecognizedMimeType());
  }

  @Test
  public void contentEndingInsideAnOffsetSignatureIsNotMatched() throws Exception {
    BinaryRecognizer.init(shipped());
    // "ust" at 257, the file ends there: no tar, and no read past the content
    assertNull(new BinaryRecognizer(new ByteArrayInputStream(tar(260)), null).determineMimeType().getRecognizedMimeType());
  }
}
