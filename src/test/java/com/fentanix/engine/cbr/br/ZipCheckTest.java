/*
 * Feeds ZipCheck.canExtractFromZip archives built in memory, mostly through CBRFileInfoTest.zip,
 * and checks the result it derives from the local-header encryption flags. The cases are no
 * entries, some entries or all entries protected, an archive with no entries, and a walk cut short
 * by a data descriptor.
 */
package com.fentanix.engine.cbr.br;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The zip check walks the local headers and counts encrypted entries.
 */
public class ZipCheckTest {

  private static ZipCheckResult check(byte[] z) throws Exception {
    return new ZipCheck().canExtractFromZip(new ByteArrayInputStream(z));
  }

  @Test
  public void countsEncryptedEntries() throws Exception {
    String[] names = {"a.txt", "b.txt", "c.txt"};
    // Three entries with zero, one and three of them flagged give the three counting results.
    assertEquals(ZipCheckResult.CAN_EXTRACT_ALL,
        check(CBRFileInfoTest.zip(names, new boolean[] {false, false, false})));
    assertEquals(ZipCheckResult.SOME_FILES_PASSWORD_PROTECTED,
        check(CBRFileInfoTest.zip(names, new boolean[] {false, true, false})));
    assertEquals(ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED,
        check(CBRFileInfoTest.zip(names, new boolean[] {true, true, true})));
  }

  @Test
  public void emptyAndShortInputAreEmptyZips() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream empty = new ZipOutputStream(bos);
    empty.setComment("an archive with no entries");
    empty.close();
    assertEquals(ZipCheckResult.EMPTY_ZIP, check(bos.toByteArray()));
    // A local header signature alone, with no header fields after it, also counts as an empty zip.
    assertEquals(ZipCheckResult.EMPTY_ZIP, check(new byte[] {0x50, 0x4B, 3, 4}));
  }

  @Test
  public void entriesWithDataDescriptorsCannotBeWalked() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {
      // A deflated entry written without preset sizes gets a data descriptor, so its local header
      // holds no usable size for stepping to the next entry.
      zos.putNextEntry(new ZipEntry("deflated.txt"));
      zos.write("some text some text".getBytes());
    }
    byte[] z = bos.toByteArray();
    z[6] |= 1; // the first entry is still checked for encryption
    assertEquals(ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED, check(z));
  }
}
