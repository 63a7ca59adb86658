package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.engine.EngineWorld;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An object store created through the connector as an administrator creates it: its schema,
 * metadata, root folder and default storage, the Base Content Engine add-on, a database storage
 * area and a file storage area.
 */
public class ObjectStoreCreationTest {

  @Test
  public void anObjectStoreHoldsItsRootFolderAddOnAndStorageAreas() throws Exception {
    EngineWorld w = EngineWorld.get();
    assertEquals(EngineWorld.OBJECT_STORE, EngineWorld.fetch(w.admin, w.objectStore, null).getProperties().getStringValue("DisplayName"));
    assertTrue(installed(w).contains(SystemAddOnId.CONTENT_ENGINE_BASE));

    assertEquals("/", EngineWorld.fetch(w.admin, w.byPath("Folder", "/"), null).getProperties().getStringValue("PathName"));
    assertEquals("jdbc/OS1DB", EngineWorld.fetch(w.admin, ref(w.object("DatabaseStorageArea", w.databaseArea)), null)
        .getProperties().getStringValue("JNDIDataSource"));
    assertEquals(w.fileAreaRoot.getPath(), EngineWorld.fetch(w.admin, ref(w.object("FileStorageArea", w.fileArea)), null)
        .getProperties().getStringValue("RootDirectoryPath"));
    assertTrue(new File(w.fileAreaRoot, "fn_stakefile.xml").isFile());
  }

  /** The object store's default storage policy, written at its creation, is the class default. */
  @Test
  public void aNewDocumentTakesTheDefaultStoragePolicy() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "stored by default");
    EngineObjectImpl saved = EngineWorld.save(w.admin, doc)[0];
    assertNotNull(saved.getProperties().getObjectValue("StoragePolicy"));
    assertNotNull(saved.getProperties().getObjectValue("StorageArea"));
  }

  /**
   * Add-ons whose import data defines classes and then objects of them (the notification
   * add-on's queue and sweep policies), subscriptions and sweeps install into the object store.
   */
  @Test
  public void addOnsWithClassesSubscriptionsAndSweepsInstall() throws Exception {
    EngineWorld w = EngineWorld.get();
    Id email = new Id("{B992182F-FF04-38C4-A36D-03CBC8D79EAD}");
    w.installAddOn(SystemAddOnId.THUMBNAIL_EXTENSIONS);
    w.installAddOn(email);
    w.installAddOn(new Id("{30734A9F-989F-3A8A-9265-58E888184AAC}")); // Social Collaboration Base
    w.installAddOn(new Id("{06BD57E2-DACD-30B5-BBCD-C8F8068688A5}")); // Teamspace
    w.installAddOn(SystemAddOnId.SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS);
    List<Id> installed = installed(w);
    assertTrue(installed.contains(email));
    assertTrue(installed.contains(SystemAddOnId.SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS));
    assertTrue(installed.contains(SystemAddOnId.THUMBNAIL_EXTENSIONS));
  }

  private static List<Id> installed(EngineWorld w) throws Exception {
    PropertyFilter filter = new PropertyFilter();
    filter.addIncludeProperty(2, null, null, "AddOnInstallationRecords AddOn", null);
    List<Id> ids = new ArrayList<Id>();
    for (Object r : (List) EngineWorld.fetch(w.admin, w.objectStore, filter).getProperties().getObjectValue("AddOnInstallationRecords"))
      ids.add(((EngineObjectImpl) ((EngineObjectImpl) r).getProperties().getObjectValue("AddOn")).getObjectId());
    return ids;
  }

  private static ObjectReferenceBase ref(EngineObjectImpl o) {
    return o.getObjectReference();
  }
}
