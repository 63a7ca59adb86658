/*
 * Checks object retrieval through EngineWorld.fetch. One test saves a folder named Archive under
 * the root folder, then fetches it both by object reference and by path, with a filter that names
 * only FolderName and PathName. The other test expects E_OBJECT_NOT_FOUND for a path that does not
 * exist.
 */
package com.fentanix.engine.retrieve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.metadatacache.GUIDConstants;

import org.junit.jupiter.api.Test;

/** getObjects through the connector: by id and by path, with a property filter. */
public class GetObjectsTest {

  @Test
  public void aFolderIsFetchedByIdAndByPathWithTheFilteredProperties() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", "Archive");
    folder.getProperties().putObjectValue("Parent", w.object("Folder", GUIDConstants.fnId_RootFolder));
    EngineWorld.save(w.admin, folder);

    PropertyFilter filter = new PropertyFilter();
    // PathName is the root path followed by the folder name, so it is "/Archive" here.
    filter.addIncludeProperty(0, null, null, "FolderName PathName", null);
    EngineObjectImpl byId = EngineWorld.fetch(w.admin, folder.getObjectReference(), filter);
    assertEquals("/Archive", byId.getProperties().getStringValue("PathName"));
    // Creator is not in the filter, so the fetched object has no entry for it at all.
    assertNull(byId.getPropertiesImpl().find("Creator"));
    EngineObjectImpl byPath = EngineWorld.fetch(w.admin, w.byPath("Folder", "/Archive"), filter);
    // The by-path fetch must resolve to the same object id as the folder that was saved.
    assertEquals(folder.getObjectId(), byPath.getObjectId());
    assertEquals("Archive", byPath.getProperties().getStringValue("FolderName"));
  }

  @Test
  public void aPathThatDoesNotExistIsNotFound() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> EngineWorld.fetch(w.admin, w.byPath("Folder", "/No/Such/Folder"), null));
    // assertSame: the code returned must be the very E_OBJECT_NOT_FOUND object, not just an equal
    // one.
    assertSame(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
  }
}
