package com.fentanix.engine.content.cfs_import_agent;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * A fixed storage area on a CMOD device needs a staging folder, which the engine lays out. An
 * import request written to the device's federation database, as an exporter writes it, is
 * imported by the device's dispatcher: a document of the object store whose content is read from
 * the archive.
 */
public class CFSImportTest {

  @Test
  public void aQueuedRequestBecomesADocumentReadingTheArchive() throws Exception {
    EngineWorld w = EngineWorld.get();
    File od = new File(w.dir, "od");
    System.setProperty("com.ibm.edms.od.stub.dir", od.getPath());
    System.setProperty("Content.CFS.maximumSleepSeconds", "2");
    Id id = Id.createId();
    EngineObjectImpl fcd = ObjectFactory.createInstance(new GlobalIdentity("CMODFixedContentDevice", id), null, null,
        new Create("CMODFixedContentDevice", id.toString(), null, null, null, null));
    fcd.getProperties().putValue("DisplayName", "CMOD import");
    fcd.getProperties().putValue("CMODServerName", "localhost");
    fcd.getProperties().putValue("CMODUserName", "admin");
    fcd.getProperties().putValue("CMODPassword", "admin".getBytes("UTF-8"));
    fcd.getProperties().putValue("FederationJNDIDataSource", "jdbc/CFSIMPORT");
    fcd.getProperties().putValue("FederationJNDIXADataSource", "jdbc/CFSIMPORTXA");
    EngineWorld.save(w.admin, fcd);
    File staging = new File(w.dir, "cfs-staging");
    staging.mkdirs();
    EngineObjectImpl area = w.newObject("FixedStorageArea");
    area.getProperties().putValue("DisplayName", "CMOD import area");
    area.getProperties().putValue("RootDirectoryPath", staging.getPath());
    area.getProperties().putValue("FixedContentDevice", ObjectFactory.getInstance(new GlobalIdentity("CMODFixedContentDevice", id), null, null));
    assertEquals(ExceptionCode.E_REQUIRED_VALUE_ABSENT,
        assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, area)).getExceptionCode());
    area.getProperties().putValue("StagingAreaPath", staging.getPath());
    EngineWorld.save(w.admin, area);
    assertTrue(new File(staging, "fn_stakefile.xml").isFile());

    // the exporter's part: the document in the archive, a session and its request
    byte[] content = "Invoice kept in the archive.\n".getBytes(StandardCharsets.UTF_8);
    new File(od, "Invoices").mkdirs();
    Files.write(new File(od, "Invoices/group.properties").toPath(), "id=7\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(od, "Invoices/INV-1").toPath(), content);
    Id root = EngineWorld.fetch(w.admin, w.byPath("Folder", "/"), null).getObjectId();
    Id session = Id.createId();
    DataSource fed = (DataSource) new InitialContext().lookup("java:/jdbc/CFSIMPORT");
    try (Connection c = fed.getConnection()) {
      c.setAutoCommit(false);
      PreparedStatement s = c.prepareStatement("INSERT INTO cfs_imp_session (session_id, exporter_id, status, lock_time, total_items) VALUES (?, ?, 'READY', ?, 1)");
      s.setBytes(1, session.getBytes());
      s.setBytes(2, Id.createId().getBytes());
      s.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 1000));
      s.executeUpdate();
      s = c.prepareStatement("INSERT INTO cfs_imp_queue (epoch_id, session_id, id, import_request, command_code) VALUES (cfs_imp_queue_seq.nextval, ?, '7:INV-1', ?, 1)");
      s.setBytes(1, session.getBytes());
      s.setString(2, "<versionSeries><objectStoreName>OS1</objectStoreName><className>Document</className><targetFolderId>" + root
          + "</targetFolderId><document><urn>7:INV-1</urn><properties><property name=\"DocumentTitle\"><value>Invoice 1</value></property>"
          + "</properties><contentElements><contentElement><mimeType>text/plain</mimeType></contentElement></contentElements></document></versionSeries>");
      s.executeUpdate();
      c.commit();
    }
    int left = 1;
    for (int i = 0; i < 60 && left > 0; i++) {
      Thread.sleep(1000);
      try (Connection c = fed.getConnection(); ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM cfs_imp_queue")) {
        r.next();
        left = r.getInt(1);
      }
    }
    assertEquals(0, left);

    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "StorageArea", null);
    EngineObjectImpl doc = EngineWorld.fetch(w.admin, w.byPath("Document", "/Invoice 1"), f);
    assertEquals(area.getObjectId(), ((EngineObjectImpl) doc.getProperties().getObjectValue("StorageArea")).getObjectId());
    ContentRequest r = new ContentRequest(doc.getObjectReference(), null, 0, 0L, null, null, null, null);
    ContentResponse got = Host.call(w.admin, c -> c.getRequestBroker().getContent(new ClientCallContext(),
        new GetContentRequest(new ContentRequest[] { r }, false, false))).getBatch()[0];
    assertNull(got.getException());
    assertArrayEquals(content, got.getClientInputStream().readAllBytes());
  }
}
