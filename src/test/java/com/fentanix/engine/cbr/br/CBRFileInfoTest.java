/*
 * Checks how CBRFileInfo classifies an uploaded file from its path, extension and declared MIME
 * type, using one MimeTypeActionReader built from an inline action config. Each test writes its
 * bytes into a per-test temporary folder and constructs CBRFileInfo. It then reads back the
 * recognized type, the chosen action, the zip check result, canExtractText and reportAs. The zip
 * helper builds archives whose local headers carry the encryption flag on chosen entries, and
 * ZipCheckTest reuses it.
 */
package com.fentanix.engine.cbr.br;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the indexer decides what a file is and whether to extract its text: declared MIME type,
 * extension, MIME actions with extension overrides, and the zip check. (When neither type is
 * specific the recognizer reads the file through RetryableFileIO, whose retry settings come from
 * the GCD in the database, so that branch is not run here; BinaryRecognizerTest covers it.)
 */
public class CBRFileInfoTest {

  /**
   * There are two actions: skip, which refuses text and reports UNSUPPORTED_TYPE, and supported.
   * application/pdf maps to supported, but with an AI extension override to skip. image/png maps
   * to skip, and the PDF extension maps to application/pdf.
   */
  private static final String ACTIONS = "<mimeactionsconfig>\n"
      + " <mimeTypeActions>\n"
      + "  <mimeTypeAction>\n   <actionName>skip</actionName>\n   <canExtractText>false</canExtractText>\n"
      + "   <reportAs>UNSUPPORTED_TYPE</reportAs>\n  </mimeTypeAction>\n"
      + "  <mimeTypeAction>\n   <actionName>supported</actionName>\n   <canExtractText>true</canExtractText>\n"
      + "  </mimeTypeAction>\n </mimeTypeActions>\n"
      + " <mimeTypeActionMaps>\n"
      + "  <mimeTypeActionMap>\n   <mimeType>application/pdf</mimeType>\n   <actionName>supported</actionName>\n"
      + "   <extension>AI</extension>\n   <extensionActionName>skip</extensionActionName>\n  </mimeTypeActionMap>\n"
      + "  <mimeTypeActionMap>\n   <mimeType>image/png</mimeType>\n   <actionName>skip</actionName>\n  </mimeTypeActionMap>\n"
      + " </mimeTypeActionMaps>\n"
      + " <extensionMap>\n  <extension>PDF</extension>\n  <mimeType>application/pdf</mimeType>\n </extensionMap>\n"
      + "</mimeactionsconfig>\n";

  /**
   * Built once for the class in load, and shared read-only by every test.
   */
  private static MimeTypeActionReader mtar;

  @TempDir
  Path dir;

  @BeforeAll
  static void load() throws Exception {
    // names the engine's logger would otherwise ask the application server for
    ConfigValueLookup.setValue("com.fentanix.gcd.VirtualServerName", "test");
    ConfigValueLookup.setValue("com.fentanix.gcd.ServerInstanceName", "test");
    mtar = new MimeTypeActionReader(new ByteArrayInputStream(ACTIONS.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Writes the bytes under the given name in the temporary folder and returns the path string that
   * CBRFileInfo takes.
   */
  private String file(String name, byte[] data) throws Exception {
    Path p = dir.resolve(name);
    Files.write(p, data);
    return p.toString();
  }

  /** A zip of stored entries; entries named in encrypted get the encryption flag in their header. */
  static byte[] zip(String[] names, boolean[] encrypted) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {
      for (String n : names) {
        byte[] body = ("content of " + n).getBytes(StandardCharsets.US_ASCII);
        ZipEntry e = new ZipEntry(n);
        // Setting STORED with size and CRC before putNextEntry puts the sizes into the local
        // header with no data descriptor, which the header walk below relies on.
        e.setMethod(ZipEntry.STORED);
        e.setSize(body.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        e.setCrc(crc.getValue());
        // Every entry gets an extra field, so the walk must add the extra length read from the
        // header instead of assuming it is zero.
        e.setExtra(new byte[] {(byte) 0x99, (byte) 0x99, 4, 0, 1, 2, 3, 4});
        zos.putNextEntry(e);
        zos.write(body);
        zos.closeEntry();
      }
    }
    byte[] z = bos.toByteArray();
    // pos tracks the start of each local header; entries follow one another in the order written.
    int pos = 0;
    for (int i = 0; i < names.length; i++) {
      // Bit 0 of the general-purpose flag at header offset 6 is the zip encryption bit; only the
      // header changes, and the stored data stays plain.
      if (encrypted[i]) z[pos + 6] |= 1;
      // Only the low 16 bits of the compressed size at offset 18 are read, which is enough for
      // these short bodies; the name and extra lengths sit at offsets 26 and 28.
      int size = (z[pos + 18] & 0xFF) | (z[pos + 19] & 0xFF) << 8;
      int nameLen = (z[pos + 26] & 0xFF) | (z[pos + 27] & 0xFF) << 8;
      int extraLen = (z[pos + 28] & 0xFF) | (z[pos + 29] & 0xFF) << 8;
      // For a.txt the body "content of a.txt" is 16 bytes and the name is 5, so the next header
      // starts 30 + 5 + extraLen + 16 bytes further on.
      pos += 30 + nameLen + extraLen + size;
    }
    return z;
  }

  @Test
  public void aZipOfProtectedFilesIsNotExtracted() throws Exception {
    // The extension bin says nothing specific, so the declared zip type decides and the zip check
    // runs on the content.
    String f = file("upload.bin", zip(new String[] {"a.txt", "b.txt"}, new boolean[] {true, true}));
    CBRFileInfo info = new CBRFileInfo(mtar, f, "bin", "Application/Zip; name=x", null);
    // The parameter after the semicolon is cut off, and the declared letter case is kept.
    assertEquals("Application/Zip", info.getContentTypeResult().getRecognizedMimeType());
    assertEquals(ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED, info.getZipCheckResult());
    assertFalse(info.canExtractText());
    // Both entries are flagged, which gives ALL_FILES_PASSWORD_PROTECTED, turns off text
    // extraction and is reported as PASSWORD_PROTECTED.
    assertEquals(IndexingFailureCode.PASSWORD_PROTECTED, info.reportAs());
  }

  @Test
  public void aSpecificDeclaredTypeWinsOverTheExtensionAndAGenericOneDoesNot() throws Exception {
    String f = file("x.dat", "plain words".getBytes(StandardCharsets.US_ASCII));
    // The content is plain ASCII, yet the declared image/png is kept and marked binary, and its
    // skip action stops extraction.
    CBRFileInfo declared = new CBRFileInfo(mtar, f, "pdf", "image/png", null);
    assertEquals("image/png", declared.getContentTypeResult().getRecognizedMimeType());
    assertTrue(declared.getContentTypeResult().isBinary());
    assertFalse(declared.canExtractText());

    // With text/plain declared, the extension decides: lowercase pdf still finds the PDF extension
    // entry, so application/pdf and its supported action apply.
    CBRFileInfo byExt = new CBRFileInfo(mtar, f, "pdf", "text/plain", null);
    assertEquals("application/pdf", byExt.getContentTypeResult().getRecognizedMimeType());
    assertEquals("supported", byExt.getMimeTypeAction().getActionName());
    assertTrue(byExt.getContentTypeResult().isBinary());
  }

  @Test
  public void anExtensionOverrideReplacesTheMimeTypesAction() throws Exception {
    String f = file("x.ai", new byte[] {1, 2, 3});
    // The AI override applies only together with the AI extension; the same type with extension
    // pdf keeps the supported action.
    CBRFileInfo info = new CBRFileInfo(mtar, f, "ai", "application/pdf", null);
    assertEquals("skip", info.getMimeTypeAction().getActionName());
    assertFalse(info.canExtractText());
    assertEquals(IndexingFailureCode.UNSUPPORTED_TYPE, info.reportAs());
    assertEquals("supported", new CBRFileInfo(mtar, f, "pdf", "application/pdf", null)
        .getMimeTypeAction().getActionName());
  }

  @Test
  public void genericTypes() {
    // Null, a value that starts with a dot, and octet-stream in any case all count as generic; a
    // concrete type does not.
    assertTrue(CBRFileInfo.isGenericMimeType(null));
    assertTrue(CBRFileInfo.isGenericMimeType(".pdf"));
    assertTrue(CBRFileInfo.isGenericMimeType("Application/Octet-Stream"));
    assertFalse(CBRFileInfo.isGenericMimeType("application/pdf"));
  }
}
