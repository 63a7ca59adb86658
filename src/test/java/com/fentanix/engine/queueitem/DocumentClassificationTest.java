/*
 * Creates an enabled DocumentClassificationAction whose JavaScript sets the title from the
 * document's MIME type, registered for a content type made up for this test. It then checks in a
 * document of that content type with auto-classification requested. It reads the document back
 * until ClassificationStatus is no longer 1. A final status of 2 and the rewritten title show that
 * the action ran.
 */
package com.fentanix.engine.queueitem;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Document classification as an administrator sets it up through the connector: a document checked
 * in with auto-classification on is handed by the QueueItemDispatcher to the classification action
 * named for its content type, and its classification status tells that it is done.
 */
public class DocumentClassificationTest {

  @Test
  public void aDocumentCheckedInWithAutoClassifyIsClassifiedByTheActionForItsContentType() throws Exception {
    EngineWorld w = EngineWorld.get();
    // The action's MimeType and the content element's ContentType are both this value, which is
    // how the document and the action are matched.
    String type = "text/x-classification-test";
    EngineObjectImpl action = w.newObject("DocumentClassificationAction");
    action.getProperties().putValue("DisplayName", "Test classifier");
    action.getProperties().putValue("MimeType", type);
    action.getProperties().putValue("ProgId", "JavaScript");
    // The script writes "Classified " plus the document's MIME type into DocumentTitle, which the
    // last assertion compares.
    action.getProperties().putValue("ScriptText",
        "function classify(doc) { doc.getProperties().putValue('DocumentTitle', 'Classified ' + doc.get_MimeType()); }");
    action.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, action);

    EngineObjectImpl doc = w.newObject("Document");
    // putContent returns a continuation cookie for the uploaded bytes; the ContentTransfer below
    // carries it as Content.
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(doc.getObjectReference(), true, null, null, "memo.txt",
            new ByteArrayInputStream("a memo".getBytes(StandardCharsets.UTF_8)), true, null, null) })[0].getContinueFrom());
    EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    ct.getProperties().putValue("Content", cookie);
    ct.getProperties().putValue("ContentType", type);
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(ct);
    doc.getProperties().putValue("DocumentTitle", "Unclassified");
    doc.getProperties().putObjectValue("ContentElements", elements);
    // The first Checkin argument, TRUE, asks for auto-classification.
    doc.addPendingAction(new Checkin(Boolean.TRUE, null));
    EngineWorld.save(w.admin, doc);

    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(0, null, null, "DocumentTitle ClassificationStatus", null);
    EngineObjectImpl seen = null;
    // Reads up to 60 times, half a second apart, and stops once ClassificationStatus is anything
    // but 1. A missing status would throw a NullPointerException when it is unboxed for the
    // comparison.
    for (int i = 0; i < 60; i++) {
      seen = EngineWorld.fetch(w.admin, w.object("Document", doc.getObjectId()).getObjectReference(), f);
      if (seen.getProperties().getInteger32Value("ClassificationStatus") != 1) break;
      Thread.sleep(500);
    }
    // Status 2 is expected after the wait; if the loop ran out while the status was still 1, this
    // assertion fails.
    assertEquals(2, seen.getProperties().getInteger32Value("ClassificationStatus"));
    assertEquals("Classified " + type, seen.getProperties().getStringValue("DocumentTitle"));
  }
}
