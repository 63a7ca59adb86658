package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.util.Id;

import org.junit.jupiter.api.Test;

/**
 * Objects as the engine makes them through ObjectFactory: a new object made without a Create
 * (EngineObjectFactory.createInstance for the events and publications the engine writes) carries
 * one, with an id; an object named by an id string is a reference by id, not by name.
 */
public class NewAndNamedObjectsTest {

  private static final ObjectStoreImpl OS =
      (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, Id.createId(), null);

  @Test
  public void aNewObjectMadeWithoutACreateIsCreatedWithAnIdOfItsOwn() {
    EngineObjectImpl event = ObjectFactory.createInstance(
        ObjectFactory.getRepositoryReference("CreationEvent", (GlobalIdentity) OS.getObjectReference(), null), null, null, null);
    Create create = (Create) event.getPendingAction(Create.class);
    assertNotNull(create);
    assertNotNull(event.getObjectReference().getObjectId());
    assertEquals(event.getObjectReference().getObjectId().toString(), create.getObjectId());
    assertEquals("CreationEvent", create.getClassId());
  }

  @Test
  public void anIdStringNamesTheObjectByIdAndAPathByPath() {
    Id id = Id.createId();
    ObjectReferenceBase byId = ObjectFactory.getInstance(OS, "Folder", null, id.toString()).getObjectReference();
    assertTrue(byId instanceof RepositoryIdentity);
    assertEquals(id, byId.getObjectId());
    assertTrue(ObjectFactory.getInstance(OS, "Folder", null, "/Published").getObjectReference() instanceof ObjectByPath);
    assertTrue(ObjectFactory.getInstance(OS, "ClassDefinition", null, "Document").getObjectReference() instanceof ObjectByName);
  }
}
