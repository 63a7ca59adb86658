/*
 * Checks the content-addressed store's provider without storing content. Until connect,
 * computeRetentionDate fails with the operation-failed code. After it, a positive period in
 * seconds becomes a date that many seconds ahead, -1 gives BaseFixedContentProvider.infiniteDate,
 * and -102 and -5 are refused with different codes. Initialize refuses a device without
 * PoolAddress and one whose enabled log names a missing config file. Both tests build the provider
 * through provider(), which points com.filepool.fplibrary.stub.dir at a cas folder in the test's
 * own temporary directory.
 */
package com.fentanix.engine.content.fcprovider.centera;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CenteraFixedContentDeviceImpl;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content-addressed store's provider checks its device settings and turns retention periods
 * into dates; the store is the stand-in folder named by com.filepool.fplibrary.stub.dir.
 */
public class CenteraFCPTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  /**
   * Sets the store folder before initialize, so the provider uses this test's temporary directory.
   * Because initialize runs here, a device it refuses makes this method throw, and the second test
   * calls it inside assertThrows for that reason.
   */
  private static CenteraFCP provider(Path dir, CenteraFixedContentDeviceImpl fcd) {
    System.setProperty("com.filepool.fplibrary.stub.dir", dir.resolve("cas").toString());
    CenteraFCP fcp = new CenteraFCP();
    fcp.initialize(fcd, Id.createId());
    return fcp;
  }

  /**
   * PoolAddress is the one setting the second test shows refused when absent; that test adds log
   * settings to this device.
   */
  private static CenteraFixedContentDeviceImpl device() {
    CenteraFixedContentDeviceImpl fcd = new CenteraFixedContentDeviceImpl();
    fcd.getProperties().putValue("PoolAddress", "localhost");
    return fcd;
  }

  @Test
  public void retentionPeriodsBecomeDatesAndBadOnesAreRefused(@TempDir Path dir) {
    CenteraFCP fcp = provider(dir, device());
    // Before connect the call fails with the generic operation-failed code, so connect has to come
    // between initialize and any retention computation.
    EngineRuntimeException notConnected = assertThrows(EngineRuntimeException.class,
        () -> fcp.computeRetentionDate(3600));
    assertSame(ExceptionCode.CONTENT_FCP_OPERATION_FAILED, notConnected.getExceptionCode());
    fcp.connect();
    // The date is bracketed by clock readings taken before and after the call. With 3600 seconds
    // it must fall between before + 3,600,000 ms and now + 3,600,000 ms, which allows for the time
    // the call takes.
    long before = System.currentTimeMillis();
    Date hour = fcp.computeRetentionDate(3600);
    assertTrue(hour.getTime() >= before + 3600_000L && hour.getTime() <= System.currentTimeMillis() + 3600_000L);
    assertEquals(BaseFixedContentProvider.infiniteDate, fcp.computeRetentionDate(-1));
    // -102 is refused at the top level with its own code, while -5 below comes back wrapped, its
    // negative-period code only on the cause.
    assertSame(ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
        assertThrows(EngineRuntimeException.class, () -> fcp.computeRetentionDate(-102)).getExceptionCode());
    EngineRuntimeException negative = assertThrows(EngineRuntimeException.class, () -> fcp.computeRetentionDate(-5));
    assertSame(ExceptionCode.CONTENT_FCP_NEGATIVE_RETENTION_PERIOD,
        ((EngineRuntimeException) negative.getCause()).getExceptionCode());
  }

  @Test
  public void aDeviceWithoutPoolAddressOrWithAMissingLogConfigIsRefused(@TempDir Path dir) {
    // Without PoolAddress, initialize itself throws the required-value code, with no connect
    // needed.
    EngineRuntimeException noAddress = assertThrows(EngineRuntimeException.class,
        () -> provider(dir, new CenteraFixedContentDeviceImpl()));
    assertSame(ExceptionCode.E_REQUIRED_VALUE_ABSENT, noAddress.getExceptionCode());

    CenteraFixedContentDeviceImpl fcd = device();
    // Logging is enabled with a config path that does not exist. The failure surfaces as
    // operation-failed, with the invalid-configuration code one level down in the cause.
    fcd.getProperties().putValue("FPLogEnabled", Boolean.TRUE);
    fcd.getProperties().putValue("FPLogConfigFile", dir.resolve("absent.cfg").toString());
    EngineRuntimeException badLog = assertThrows(EngineRuntimeException.class, () -> provider(dir, fcd));
    assertSame(ExceptionCode.CONTENT_FCP_OPERATION_FAILED, badLog.getExceptionCode());
    assertSame(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
        ((EngineRuntimeException) badLog.getCause()).getExceptionCode());
  }
}
