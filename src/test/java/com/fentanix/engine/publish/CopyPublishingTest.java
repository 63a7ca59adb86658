/*
 * Runs publishing end to end against the shared EngineWorld. The document helper uploads content
 * through the request broker and checks in a document or publish template. A saved PublishRequest
 * links a source and a template, and the tests then poll until the asynchronous dispatcher has
 * acted. The first test polls a folder search for the copy and then expects the request to be
 * gone. The second points the domain's publishing configuration at a new rendition engine
 * connection, polls each request's PublishingStatus until it reaches 3, and checks the error
 * property recorded for each provider.
 */
package com.fentanix.engine.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.metadatacache.GUIDConstants;

import host.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Copy publishing: a PublishRequest for a document with a publish template that names no style
 * template is run by the PublishRequestDispatcher; the copy, with the source's title and
 * content, is filed in the template's output folder and the request is removed.
 */
public class CopyPublishingTest {

  @Test
  public void aPublishRequestFilesACopyInTheTemplatesOutputFolder() throws Exception {
    EngineWorld w = EngineWorld.get();
    // The output folder is made first because the template XML has to carry its id.
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", "Published");
    folder.getProperties().putObjectValue("Parent", w.object("Folder", GUIDConstants.fnId_RootFolder));
    EngineWorld.save(w.admin, folder);
    // The source content is eight bytes of UTF-8, text plus newline, which is why ContentSize is
    // expected to be 8.0 below.
    Id source = document(w, "Document", "Price list", "text/plain", "Prices.\n");
    // The template XML names the new folder as the output folder and asks for properties and
    // security to be taken from the source.
    Id template = document(w, "PublishTemplate", "Copy", "text/xml", "<publishtemplatecontent><version>1.0</version>"
        + "<newinstructions><issourcedependent>false</issourcedependent><outputfolderid>" + folder.getObjectId()
        + "</outputfolderid><applyproperties><from>source</from></applyproperties>"
        + "<applysecurity><from>source</from></applysecurity></newinstructions></publishtemplatecontent>");

    EngineObjectImpl request = w.newObject("PublishRequest");
    // InputDocument is set to an object fetched from the store for the checked-in source.
    request.getProperties().putObjectValue("InputDocument",
        EngineWorld.fetch(w.admin, w.object("Document", source).getObjectReference(), null));
    request.getProperties().putObjectValue("PublishTemplate", w.object("PublishTemplate", template));
    EngineWorld.save(w.admin, request);

    // Polls every half second, up to 120 tries, and stops as soon as the folder search returns any
    // row. If nothing appears, the size assertion below fails with 0.
    List<RepositoryRow> published = new ArrayList<RepositoryRow>();
    for (int i = 0; i < 120 && published.isEmpty(); i++) {
      Thread.sleep(500);
      published = published(w);
    }
    assertEquals(1, published.size());
    assertEquals("Price list", published.get(0).getProperties().getStringValue("DocumentTitle"));
    // The filed document must be a new object, not the source itself.
    assertNotEquals(source, published.get(0).getProperties().getIdValue("Id"));
    assertEquals(8.0, ((Number) published.get(0).getProperties().getObjectValue("ContentSize")).doubleValue());
    // After a successful run the request no longer exists, so fetching it by its reference throws
    // E_OBJECT_NOT_FOUND.
    EngineRuntimeException gone = assertThrows(EngineRuntimeException.class,
        () -> EngineWorld.fetch(w.admin, request.getObjectReference(), null));
    assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, gone.getExceptionCode());
  }

  @Test
  public void aRequestNamingAStyleTemplateIsRunByItsProvidersHandler() throws Exception {
    EngineWorld w = EngineWorld.get();
    // the PDF handler renders through the rendition engine the domain's publishing configuration names
    Id rec = Id.createId();
    // A RenditionEngineConnection with a fresh id is built with an explicit Create pending action.
    // Its state and database type are set as integers and its database name as a string before it
    // is saved.
    EngineObjectImpl connection = ObjectFactory.createInstance(new GlobalIdentity("RenditionEngineConnection", rec), null, null,
        new Create("RenditionEngineConnection", rec.toString(), null, null, null, null));
    connection.getProperties().putValue("ConnectionState", Integer.valueOf(2));
    connection.getProperties().putValue("DatabaseType", Integer.valueOf(2));
    connection.getProperties().putValue("DatabaseName", "RENDER");
    EngineWorld.save(w.admin, connection);
    // The filter asks for the domain's SubsystemConfigurations together with their Id, so the list
    // can be changed and put back.
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "SubsystemConfigurations Id", null);
    EngineObjectImpl domain = EngineWorld.domain();
    List configs = (List) EngineWorld.fetch(w.admin, domain.getObjectReference(), f).getProperties().getObjectValue("SubsystemConfigurations");
    // Only PublishingConfiguration entries get the new connection. The whole list is then set back
    // on the domain and the domain is saved.
    for (Object c : configs)
      if (((EngineObjectImpl) c).getClassName().equals("PublishingConfiguration"))
        ((EngineObjectImpl) c).getProperties().putObjectValue("RenditionEngineConnection", connection);
    domain.getProperties().putObjectValue("SubsystemConfigurations", configs);
    EngineWorld.save(w.admin, domain);

    Id source = document(w, "Document", "Memo", "text/plain", "Memo.\n");
    // This template files its output in the root folder instead of a folder made by the test.
    Id template = document(w, "PublishTemplate", "Copy to root", "text/xml", "<publishtemplatecontent><version>1.0</version>"
        + "<newinstructions><issourcedependent>false</issourcedependent><outputfolderid>" + GUIDConstants.fnId_RootFolder
        + "</outputfolderid><applyproperties><from>source</from></applyproperties>"
        + "<applysecurity><from>source</from></applysecurity></newinstructions></publishtemplatecontent>");
    // a provider no handler serves, and the PDF handler's, whose rendering stand-in fails the job
    String[][] cases = { { "NoSuchProvider", "ErrorCode", "FNRCE0611" }, { "PublishRequestPDFHandler", "ErrorDescription", "VISTA_JOB_FAILED" } };
    // Each case makes its own checked-in style template with the case's ProviderID, and a request
    // that links source, template and that style template.
    for (String[] c : cases) {
      EngineObjectImpl style = w.newObject("PublishStyleTemplate");
      style.getProperties().putValue("ProviderID", c[0]);
      style.addPendingAction(new Checkin(null, null));
      EngineWorld.save(w.admin, style);
      EngineObjectImpl request = w.newObject("PublishRequest");
      request.getProperties().putObjectValue("InputDocument",
          EngineWorld.fetch(w.admin, w.object("Document", source).getObjectReference(), null));
      request.getProperties().putObjectValue("PublishTemplate", w.object("PublishTemplate", template));
      request.getProperties().putObjectValue("PublishStyleTemplate", w.object("PublishStyleTemplate", style.getObjectId()));
      EngineWorld.save(w.admin, request);
      Properties p = null;
      // Polls every half second until PublishingStatus is 3, the value both cases expect, or until
      // 120 tries have passed.
      for (int i = 0; i < 120 && (p == null || !Integer.valueOf(3).equals(p.getInteger32Value("PublishingStatus"))); i++) {
        Thread.sleep(500);
        p = EngineWorld.fetch(w.admin, request.getObjectReference(), null).getProperties();
      }
      assertEquals(Integer.valueOf(3), p.getInteger32Value("PublishingStatus"), c[0]);
      // c[1] names the property that holds the error and c[2] its expected prefix. String.valueOf
      // turns a missing value into the text "null", so the check fails with a message instead of a
      // NullPointerException.
      assertTrue(String.valueOf(p.getStringValue(c[1])).startsWith(c[2]), c[0] + ": " + p.getStringValue(c[1]));
    }
  }

  /**
   * Uploads the text as UTF-8 through putContent, which returns a continuation cookie. A
   * ContentTransfer carrying that cookie and the content type becomes the only content element,
   * and the object is checked in and saved. The content goes to the world's database storage area,
   * named both in the StorageArea property and in the upload request.
   */
  private static Id document(EngineWorld w, String className, String title, String type, String text) throws Exception {
    EngineObjectImpl d = w.newObject(className);
    d.getProperties().putObjectValue("StorageArea", w.object("DatabaseStorageArea", w.databaseArea));
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(d.getObjectReference(), true, w.databaseArea, null, "content",
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null, null) })[0].getContinueFrom());
    EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    ct.getProperties().putValue("Content", cookie);
    ct.getProperties().putValue("ContentType", type);
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(ct);
    d.getProperties().putValue("DocumentTitle", title);
    d.getProperties().putObjectValue("ContentElements", elements);
    d.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, d);
    return d.getObjectId();
  }

  /**
   * A rows search, as the administrator, for documents filed in /Published that returns id, title
   * and content size. An empty list means the copy has not been filed yet.
   */
  private static List<RepositoryRow> published(EngineWorld w) throws Exception {
    return Host.call(w.admin, c -> {
      List<RepositoryRow> rows = new ArrayList<RepositoryRow>();
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
          new RepositorySearch("SELECT Id, DocumentTitle, ContentSize FROM Document WHERE This INFOLDER '/Published'", null),
          new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, null, null)).getEngineSet().iterator(); it.hasNext();)
        rows.add((RepositoryRow) it.next());
      return rows;
    });
  }
}
