/*
 * Loads a four-signature configuration once for the class through the static
 * BinaryRecognizer.init, then classifies byte arrays by wrapping each in a new BinaryRecognizer.
 * The tests cover signature matching by prefix and offset, where determineMimeType and
 * detemineContent look for HTML, UTF-8 and charset detection with and without the ICU flag,
 * repeated calls on one recognizer, empty input and a rejected configuration. The loaded
 * configuration is static and shared by every test, so the broken-configuration test relies on
 * init keeping the one loaded before.
 */
package com.fentanix.engine.cbr.br;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The binary recognizer as the indexer runs it: load a signature configuration, then classify
 * the leading bytes of content as a known binary type, HTML or text in some encoding.
 */
public class BinaryRecognizerTest {

  /**
   * Detection confidence 10 and a text buffer of 4096 bytes are the limits the tests work against;
   * the OOXML magic begins with the four ZIP bytes, and the TAR magic must start at offset 257.
   */
  private static final String CONFIG =
      "<?xml version=\"1.0\"?>\n<binaryRecognizer>\n"
      + " <encodingDetectionConfidence>10</encodingDetectionConfidence>\n"
      + " <textBufferSize>4096</textBufferSize>\n"
      + sig("PDF", "application/pdf", "25 50 44 46", "0")
      + sig("ZIP", "application/zip", "50 4B 03 04", "0")
      + sig("OOXML", "application/x-ooxml", "50 4B 03 04 14 00 06 00", "0")
      + sig("TAR", "application/x-tar", "75 73 74 61 72", "257")
      + "</binaryRecognizer>\n";

  /**
   * Builds one signature element: magic is hexadecimal bytes separated by spaces, and start is the
   * offset where they must appear.
   */
  private static String sig(String name, String mime, String magic, String start) {
    return " <signature>\n  <name>" + name + "</name>\n  <mimeType>" + mime + "</mimeType>\n"
        + "  <magic_number>" + magic + "</magic_number>\n  <start_position>" + start
        + "</start_position>\n </signature>\n";
  }

  @BeforeAll
  static void load() {
    BinaryRecognizer.init(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
  }

  private static ContentTypeResult content(byte[] data, boolean icu) throws Exception {
    // The second constructor argument is passed as null; the flag of detemineContent turns ICU
    // charset detection on.
    return new BinaryRecognizer(new ByteArrayInputStream(data), null).detemineContent(icu);
  }

  private static byte[] bytes(int... b) {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
    return r;
  }

  @Test
  public void recognizesSignatureHtmlAndText() throws Exception {
    // The bytes after "%PDF-1.4" are above 0x7F, so this is not plain ASCII, and the signature
    // still decides the type.
    ContentTypeResult pdf = content("%PDF-1.4\n%\u00e2\u00e3".getBytes(StandardCharsets.ISO_8859_1), false);
    assertEquals("application/pdf", pdf.getRecognizedMimeType());
    assertTrue(pdf.isBinary());
    assertTrue(pdf.isStrictBinary());

    // The tag is matched regardless of case, since upper-case HTML still gives text/html.
    ContentTypeResult html = content("<!doctype x>\n<HTML><body>hi</body></HTML>".getBytes(StandardCharsets.US_ASCII), false);
    assertEquals("text/html", html.getRecognizedMimeType());

    // Each umlaut and the sharp s is a two-byte UTF-8 sequence, and the result is text in UTF-8
    // with no MIME type.
    ContentTypeResult text = content("gr\u00fc\u00dfe aus K\u00f6ln".getBytes(StandardCharsets.UTF_8), false);
    assertFalse(text.isBinary());
    assertEquals("UTF-8", text.getEncoding());
    assertNull(text.getRecognizedMimeType());
  }

  @Test
  public void longestSignaturePrefixWinsAndOffsetSignaturesAreNotMatchedByPrefix() throws Exception {
    // Both inputs start with the four ZIP bytes; only the first goes on with 14 00 06 00, so the
    // eight-byte OOXML signature matches it, while the second falls back to the four-byte ZIP one.
    assertEquals("application/x-ooxml",
        content(bytes(0x50, 0x4B, 3, 4, 0x14, 0, 6, 0, 9, 9), false).getRecognizedMimeType());
    assertEquals("application/zip",
        content(bytes(0x50, 0x4B, 3, 4, 0x0A, 0, 0, 0, 9, 9), false).getRecognizedMimeType());
    // "ustar" at offset 0 is not a tar: that signature must begin at 257
    assertNull(content("ustar".getBytes(StandardCharsets.US_ASCII), false).getRecognizedMimeType());
  }

  @Test
  public void mimeTypeOnlyLooksForHtmlInTheFirstBytes() throws Exception {
    // The same seven bytes are copied to offset 300 within 400 spaces: determineMimeType finds
    // HTML only in the copy at offset 0, while detemineContent still finds the late one.
    byte[] early = "<Html>x".getBytes(StandardCharsets.US_ASCII);
    byte[] late = new byte[400];
    Arrays.fill(late, (byte) ' ');
    System.arraycopy(early, 0, late, 300, early.length);
    assertEquals("text/html", new BinaryRecognizer(new ByteArrayInputStream(early), null)
        .determineMimeType().getRecognizedMimeType());
    assertNull(new BinaryRecognizer(new ByteArrayInputStream(late), null)
        .determineMimeType().getRecognizedMimeType());
    assertEquals("text/html", content(late, false).getRecognizedMimeType());
  }

  @Test
  public void nonUtf8TextIsBinaryUnlessIcuFindsItsCharset() throws Exception {
    String s = "Le ch\u00e2teau \u00e9tait tr\u00e8s \u00e2g\u00e9, et la for\u00eat \u00e0 c\u00f4t\u00e9 "
        + "\u00e9tait pleine de l\u00e9gendes que les enfants du village r\u00e9p\u00e9taient le soir. ";
    // Three copies of the sentence give the detector more bytes to work on; its accented letters
    // are single bytes in ISO 8859-1, which are not valid UTF-8.
    byte[] latin1 = (s + s + s).getBytes(StandardCharsets.ISO_8859_1);

    ContentTypeResult noIcu = content(latin1, false);
    assertTrue(noIcu.isBinary());
    assertNull(noIcu.getEncoding());

    ContentTypeResult icu = content(latin1, true);
    assertFalse(icu.isBinary(), icu.getComments().toString());
    // Either family of single-byte charsets is accepted, since both encode these letters the same
    // way.
    assertTrue(icu.getEncoding().startsWith("ISO-8859") || icu.getEncoding().startsWith("windows-125"),
        icu.getEncoding());
  }

  @Test
  public void utf8TextLongerThanTheBufferIsText() throws Exception {
    // the 4096-byte buffer ends inside the two bytes of a u-umlaut
    byte[] utf8 = ("a" + "gr\u00fc\u00fc".repeat(1500)).getBytes(StandardCharsets.UTF_8);
    // The input is 1 + 1500 × 6 = 9001 bytes; after the leading "a", byte 4095 is the first byte
    // of a u-umlaut, so the sequence cut at the buffer end must not make the text binary.
    ContentTypeResult r = content(utf8, false);
    assertFalse(r.isBinary(), r.getComments().toString());
    assertEquals("UTF-8", r.getEncoding());
  }

  @Test
  public void aSecondCallOnTheSameContentGivesTheSameResult() throws Exception {
    // One recognizer serves three calls, so whatever the first call reads from the stream must
    // still be there for the later ones.
    BinaryRecognizer br = new BinaryRecognizer(new ByteArrayInputStream("%PDF-1.7".getBytes(StandardCharsets.US_ASCII)), null);
    assertEquals("application/pdf", br.detemineContent(false).getRecognizedMimeType());
    assertEquals("application/pdf", br.determineMimeType().getRecognizedMimeType());
    assertEquals("application/pdf", br.detemineContent(true).getRecognizedMimeType());
  }

  @Test
  public void emptyContentIsUtf8Text() throws Exception {
    // Even with ICU on, zero bytes give UTF-8 text rather than binary content or no encoding.
    ContentTypeResult r = content(new byte[0], true);
    assertFalse(r.isBinary());
    assertEquals("UTF-8", r.getEncoding());
  }

  @Test
  public void aBrokenConfigurationIsRefusedAndTheLoadedOneStays() throws Exception {
    // The XML has no closing tag and the magic ZZ is not hexadecimal, and init throws
    // E_RESOURCE_LOADING_ERROR.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> BinaryRecognizer.init(
        new ByteArrayInputStream(("<binaryRecognizer>" + sig("X", "x/x", "ZZ", "0")).getBytes(StandardCharsets.UTF_8))));
    assertEquals(ExceptionCode.E_RESOURCE_LOADING_ERROR, e.getExceptionCode());
    // The PDF signature from the configuration loaded for the class still matches after the failed
    // load.
    assertEquals("application/pdf", content("%PDF".getBytes(StandardCharsets.US_ASCII), false).getRecognizedMimeType());
  }
}
