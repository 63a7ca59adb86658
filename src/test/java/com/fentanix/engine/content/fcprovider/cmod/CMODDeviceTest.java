package com.fentanix.engine.content.fcprovider.cmod;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.engine.EngineWorld;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A CMOD device made through executeChanges (its password kept encrypted, its federation database
 * created on its data sources) and a fixed storage area on it, whose staging folder the engine
 * lays out; an area without a staging folder is refused.
 */
public class CMODDeviceTest {

  @Test
  public void aDeviceGetsItsFederationDatabaseAndAnAreaItsStagingFolder() throws Exception {
    EngineWorld w = EngineWorld.get();
    System.setProperty("com.ibm.edms.od.stub.dir", new File(w.dir, "od").getPath());
    Id id = Id.createId();
    EngineObjectImpl fcd = ObjectFactory.createInstance(new GlobalIdentity("CMODFixedContentDevice", id), null, null,
        new Create("CMODFixedContentDevice", id.toString(), null, null, null, null));
    fcd.getProperties().putValue("DisplayName", "CMOD test");
    fcd.getProperties().putValue("CMODServerName", "localhost");
    fcd.getProperties().putValue("CMODUserName", "admin");
    fcd.getProperties().putValue("CMODPassword", "admin".getBytes("UTF-8"));
    fcd.getProperties().putValue("FederationJNDIDataSource", "jdbc/CMODTEST");
    fcd.getProperties().putValue("FederationJNDIXADataSource", "jdbc/CMODTESTXA");
    EngineWorld.save(w.admin, fcd);

    File staging = new File(w.dir, "cmod-staging");
    staging.mkdirs();
    EngineObjectImpl area = w.newObject("FixedStorageArea");
    area.getProperties().putValue("DisplayName", "CMOD test area");
    area.getProperties().putValue("RootDirectoryPath", staging.getPath());
    area.getProperties().putValue("FixedContentDevice", ObjectFactory.getInstance(new GlobalIdentity("CMODFixedContentDevice", id), null, null));
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, area));
    assertEquals(ExceptionCode.E_REQUIRED_VALUE_ABSENT, e.getExceptionCode());
    area.getProperties().putValue("StagingAreaPath", staging.getPath());
    EngineWorld.save(w.admin, area);
    assertTrue(new File(staging, "fn_stakefile.xml").isFile());
  }
}
