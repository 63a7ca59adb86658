/*
 * Edits the domain's list of subsystem configurations and reads domain-level links back. configs
 * fetches the list, config picks the content conversion entry out of it, and save sends the whole
 * list as the domain's value through executeChanges. Each assertion calls configs again, so it
 * checks what was stored rather than the local copy. The other tests save the default site with an
 * added configuration, and fetch the domain, its site and the object store to check that linked
 * objects come back.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.engine.EngineWorld;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The domain's content conversion configuration changed through executeChanges: a worker count and
 * a temporary folder are stored; a temporary folder that can't be made is refused by the
 * subsystem configuration persister and nothing changes. The default site is saved with a
 * description and a configuration of its own.
 */
public class ContentConversionConfigurationChangeTest {

  /**
   * Stores three workers and an existing folder, then tries a path under a plain file, which can't
   * be made into a folder.
   */
  @Test
  public void itsTemporaryFolderIsStoredAndOneThatCantBeMadeRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    File temp = new File(w.dir, "conversion");
    // The folder is made before it is stored as the temporary path.
    temp.mkdirs();
    List configs = configs(w);
    // Both values go onto the same element of configs, because config hands back the list's own
    // element.
    config(configs).getProperties().putValue("MaximumConversionWorkers", Integer.valueOf(3));
    config(configs).getProperties().putValue("TempDirectoryPath", temp.getPath());
    save(w, configs);
    assertEquals(Integer.valueOf(3), config(configs(w)).getProperties().getInteger32Value("MaximumConversionWorkers"));
    assertEquals(temp.getPath(), config(configs(w)).getProperties().getStringValue("TempDirectoryPath"));

    // A plain file here makes file/temp impossible to create as a folder.
    File file = new File(temp, "file");
    file.createNewFile();
    List changed = configs(w);
    config(changed).getProperties().putValue("TempDirectoryPath", new File(file, "temp").getPath());
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> save(w, changed));
    assertEquals(ExceptionCode.E_CONSTRAINT_VIOLATED, e.getExceptionCode());
    // The earlier folder is still stored, so the refused save changed nothing.
    assertEquals(temp.getPath(), config(configs(w)).getProperties().getStringValue("TempDirectoryPath"));
  }

  /**
   * A new conversion configuration is added to the site's list, and the list and a description are
   * saved in one change.
   */
  @Test
  public void theDefaultSiteIsSavedWithADescriptionAndAConfiguration() throws Exception {
    EngineWorld w = EngineWorld.get();
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(2, null, null, "DefaultSite SubsystemConfigurations DescriptiveText Id", null);
    ObjectReferenceBase site = ((EngineObjectImpl) EngineWorld.fetch(w.admin,
        EngineWorld.domain().getObjectReference(), f).getProperties().getObjectValue("DefaultSite")).getObjectReference();
    List configs = (List) EngineWorld.fetch(w.admin, site, f).getProperties().getObjectValue("SubsystemConfigurations");
    // Appended to the fetched list, so the site's existing configurations are sent along with the
    // new one.
    configs.add(ObjectFactory.getDependentInstance(null, "CmContentConversionConfiguration", null, null, null, null));
    // A fresh object for the site's reference carries only the two properties set below as its
    // changes.
    EngineObjectImpl changed = ObjectFactory.getInstance(site, null, null);
    changed.getProperties().putValue("DescriptiveText", "The test site");
    changed.getProperties().putObjectValue("SubsystemConfigurations", configs);
    EngineWorld.save(w.admin, changed);
    EngineObjectImpl saved = EngineWorld.fetch(w.admin, site, f);
    assertEquals("The test site", saved.getProperties().getStringValue("DescriptiveText"));
    // config finds a CmContentConversionConfiguration in the saved list, so the added entry was
    // stored.
    assertNotNull(config((List) saved.getProperties().getObjectValue("SubsystemConfigurations")));
  }

  @Test
  public void aSitesObjectStoresAndCacheAreasTheDomainsRealmsAndAStoresReplicationGroupAreFetched() throws Exception {
    EngineWorld w = EngineWorld.get();
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "DefaultSite ObjectStores ContentCacheAreas Realms ReplicationGroup", null);
    EngineObjectImpl domain = EngineWorld.fetch(w.admin, EngineWorld.domain().getObjectReference(), f);
    assertFalse(((EngineCollection) domain.getProperties().getObjectValue("Realms")).isEmpty());
    EngineObjectImpl site = EngineWorld.fetch(w.admin,
        ((EngineObjectImpl) domain.getProperties().getObjectValue("DefaultSite")).getObjectReference(), f);
    boolean os1 = false;
    // Looks for the world's object store among the site's stores by comparing ids.
    for (Iterator it = ((EngineCollection) site.getProperties().getObjectValue("ObjectStores")).iterator(); it.hasNext();)
      os1 |= w.objectStore.getObjectId().equals(((EngineObjectImpl) it.next()).getObjectId());
    assertTrue(os1);
    assertNotNull(site.getProperties().getObjectValue("ContentCacheAreas"));
    // none (null) unless ReplicationTest, run before in the JVM, has put OS1 in a group
    Object group = EngineWorld.fetch(w.admin, w.objectStore, f).getProperties().getObjectValue("ReplicationGroup");
    assertTrue(group == null || ((EngineObjectImpl) group).getClassName().equals("ReplicationGroup"), String.valueOf(group));
  }

  /**
   * Fetches the domain again on each call, with its configurations and the two conversion
   * properties included.
   */
  private static List configs(EngineWorld w) throws Exception {
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "SubsystemConfigurations Id MaximumConversionWorkers TempDirectoryPath", null);
    return (List) EngineWorld.fetch(w.admin, EngineWorld.domain().getObjectReference(), f)
        .getProperties().getObjectValue("SubsystemConfigurations");
  }

  /**
   * Returns the first conversion configuration in the list, or null when there is none; callers
   * that chain getProperties on the result would then throw NullPointerException.
   */
  private static EngineObjectImpl config(List configs) {
    for (Iterator it = configs.iterator(); it.hasNext();) {
      EngineObjectImpl c = (EngineObjectImpl) it.next();
      if (c.getClassName().equals("CmContentConversionConfiguration"))
        return c;
    }
    return null;
  }

  /**
   * The list is sent as the domain's whole SubsystemConfigurations value on a fresh domain object.
   */
  private static void save(EngineWorld w, List configs) throws Exception {
    EngineObjectImpl domain = EngineWorld.domain();
    domain.getProperties().putObjectValue("SubsystemConfigurations", configs);
    EngineWorld.save(w.admin, domain);
  }
}
