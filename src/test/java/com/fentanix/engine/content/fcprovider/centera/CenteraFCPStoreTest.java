package com.fentanix.engine.content.fcprovider.centera;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CenteraFixedContentDeviceImpl;
import com.fentanix.engine.content.fcprovider.SeekEnum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content-addressed store's provider stores the elements of a document in one clip, hands
 * back a referral, reads each element through it and deletes the clip; the store is the stand-in
 * folder named by com.filepool.fplibrary.stub.dir.
 */
public class CenteraFCPStoreTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  private static String read(CenteraFCP fcp, int n) {
    byte[] b = new byte[n];
    int got = fcp.read(b);
    return new String(b, 0, Math.max(got, 0));
  }

  @Test
  public void storesReadsAndDeletesTheElementsOfADocument(@TempDir Path dir) throws Exception {
    System.setProperty("com.filepool.fplibrary.stub.dir", dir.resolve("cas").toString());
    CenteraFixedContentDeviceImpl fcd = new CenteraFixedContentDeviceImpl();
    fcd.getProperties().putValue("PoolAddress", "localhost");
    CenteraFCP fcp = new CenteraFCP();
    fcp.initialize(fcd, Id.createId());
    fcp.connect();
    Path first = Files.write(dir.resolve("e0"), "first element".getBytes());
    Path second = Files.write(dir.resolve("e1"), "the second one".getBytes());
    Id contentId = Id.createId();
    byte[] referral = fcp.createMultipart(new File[] {first.toFile(), second.toFile()}, "doc",
        contentId, new int[] {0, 1}, 0, null, null);
    assertTrue(fcp.exists(referral));

    assertEquals(14, fcp.open(referral, 1, null));
    assertEquals("the second one", read(fcp, 100));
    fcp.close();
    assertEquals(13, fcp.open(referral, 0, null));
    fcp.seek(6, SeekEnum.CURRENT);
    assertEquals("element", read(fcp, 100));
    fcp.close();

    fcp.delete(0, contentId, referral, 0);
    assertFalse(fcp.exists(referral));
  }
}
