package com.fentanix.engine.content.fcprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.SnapLockFixedContentDeviceImpl;
import com.fentanix.engine.content.fcprovider.cmod.CMODAdaptor;
import com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP;
import com.fentanix.engine.gcd.GCDObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Providers configured from their device: the sample provider and the file system provider
 * work in the device's RootDirectoryPath (a device class that has one, its ImplementationClass
 * naming the provider), and the CMOD adaptor answers a query made before it is connected with
 * the providers' not-connected error.
 */
public class FixedContentProvidersTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  private static final byte[] CONTENT = "Minutes of the board meeting.\n".getBytes(StandardCharsets.UTF_8);

  private static SnapLockFixedContentDeviceImpl device(Path root) {
    SnapLockFixedContentDeviceImpl fcd = new SnapLockFixedContentDeviceImpl();
    fcd.getProperties().putValue("RootDirectoryPath", root.toString());
    return fcd;
  }

  @Test
  public void theSampleProviderStoresReadsAndDeletesInTheDevicesRootDirectory(@TempDir Path dir) throws Exception {
    Path root = Files.createDirectory(dir.resolve("device"));
    Path source = Files.write(dir.resolve("minutes.txt"), CONTENT);
    SampleFixedContentProvider fcp = new SampleFixedContentProvider();
    fcp.initialize(device(root), Id.createId());
    fcp.connect();

    byte[] referral = fcp.createMultipart(new File[] { source.toFile() }, "minutes.txt", Id.createId(),
        new int[] { 0 }, 0, null, null);
    assertEquals(1, root.toFile().list().length);
    assertEquals(CONTENT.length, fcp.size(referral, 0));
    assertEquals(CONTENT.length, fcp.open(referral, 0, null));
    byte[] read = new byte[CONTENT.length];
    assertEquals(CONTENT.length, fcp.read(read));
    fcp.close();
    assertArrayEquals(CONTENT, read);
    fcp.delete(0, null, referral, 1);
    assertEquals(0, root.toFile().list().length);
  }

  @Test
  public void theFileSystemProviderIsConfiguredFromTheDevice(@TempDir Path dir) {
    SnapLockFixedContentDeviceImpl fcd = device(dir);
    fcd.getProperties().putValue("DirectoryStructure", DirectoryStructure.DIRECTORY_STRUCTURE_SMALL.getValue());
    FileSystemBasedFCP fcp = new FileSystemBasedFCP();
    fcp.initialize(fcd, Id.createId());
    fcp.connect();
    // the adaptor's logon makes its temporary folder under the device's root directory
    assertTrue(Files.isDirectory(dir.resolve("tmp")));
  }

  /** The adaptor the CMOD provider uses, with its group query at hand. */
  private static class Adaptor extends CMODAdaptor {
    Adaptor() {
      super(Id.createId());
    }

    GCDObject groups() {
      return getApplicationGroups();
    }
  }

  @Test
  public void aCmodQueryBeforeConnectGetsTheNotConnectedError() {
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> new Adaptor().groups());
    assertSame(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, e.getExceptionCode());
  }
}
