package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Delete;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.metadatacache.GUIDConstants;

import org.junit.jupiter.api.Test;

/**
 * executeChanges through the connector: documents, folders and custom objects created with
 * their properties, filed, changed, versioned and deleted.
 */
public class ExecuteChangesTest {

  @Test
  public void objectsAreCreatedFiledUpdatedAndDeleted() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", "Reports");
    folder.getProperties().putObjectValue("Parent", w.object("Folder", GUIDConstants.fnId_RootFolder));
    EngineObjectImpl thing = w.newObject("CustomObject");
    thing.getProperties().putValue("Name", "Thing");
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Q1");
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, folder, thing, doc);

    EngineObjectImpl rcr = w.newObject("ReferentialContainmentRelationship");
    rcr.getProperties().putObjectValue("Tail", w.object("Folder", folder.getObjectId()));
    rcr.getProperties().putObjectValue("Head", w.object("Document", doc.getObjectId()));
    rcr.getProperties().putValue("ContainmentName", "q1.txt");
    EngineWorld.save(w.admin, rcr);

    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Q1 final");
    thing = w.object("CustomObject", thing.getObjectId());
    thing.getProperties().putValue("Name", "Thing 2");
    EngineWorld.save(w.admin, change, thing);
    assertEquals("Q1 final", EngineWorld.fetch(w.admin, w.byPath("Document", "/Reports/q1.txt"), null)
        .getProperties().getStringValue("DocumentTitle"));
    assertEquals("Thing 2", EngineWorld.fetch(w.admin, ref(thing), null).getProperties().getStringValue("Name"));

    for (EngineObjectImpl gone : new EngineObjectImpl[] { w.object("Document", doc.getObjectId()), thing }) {
      gone.addPendingAction(new Delete());
      EngineWorld.save(w.admin, gone);
      EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.fetch(w.admin, ref(gone), null));
      assertSame(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
    }
  }

  @Test
  public void aCheckedOutDocumentIsCheckedInAsTheNextMajorVersion() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "draft");
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);

    EngineObjectImpl v1 = w.object("Document", doc.getObjectId());
    v1.addPendingAction(new Checkout(null, null, null, null));
    EngineWorld.save(w.admin, v1);
    PropertyFilter filter = new PropertyFilter();
    filter.addIncludeProperty(1, null, null, "Reservation IsReserved", null);
    EngineObjectImpl reservation = (EngineObjectImpl) EngineWorld.fetch(w.admin, ref(v1), filter)
        .getProperties().getObjectValue("Reservation");

    EngineObjectImpl v2 = w.object("Document", reservation.getObjectId());
    v2.getProperties().putValue("DocumentTitle", "second");
    v2.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, v2);

    EngineObjectImpl released = EngineWorld.fetch(w.admin, ref(v2), null);
    assertEquals(Integer.valueOf(2), released.getProperties().getInteger32Value("MajorVersionNumber"));
    assertEquals(Boolean.TRUE, released.getProperties().getBooleanValue("IsCurrentVersion"));
    assertEquals(Boolean.FALSE, EngineWorld.fetch(w.admin, ref(v1), null).getProperties().getBooleanValue("IsCurrentVersion"));
  }

  @Test
  public void aPropertyTheClassDoesNotHaveIsRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl thing = w.newObject("CustomObject");
    thing.getProperties().putValue("DocumentTitle", "no such property on a custom object");
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, thing));
    assertSame(ExceptionCode.E_BAD_PROPERTYID, e.getExceptionCode());
  }

  private static ObjectReferenceBase ref(EngineObjectImpl o) {
    return (ObjectReferenceBase) o.getObjectReference();
  }
}
