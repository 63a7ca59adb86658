/*
 * Checks how engine objects made by ObjectFactory keep their properties: typed getters and setters
 * backed by the property collection, names matched in any case, dirty tracking and its reset,
 * removal from the cache, typed reads, the new and reservation states, cloning, and how the
 * factory picks an implementation class.
 */
package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Engine objects as the engine makes them (ObjectFactory, as EngineObjectFactory calls it) keep
 * their properties in their property collection: get_X/set_X, presence, dirtiness and removal.
 */
public class EngineObjectPropertiesTest {

  /**
   * One object store, made with a null connection, is the parent of every test's documents; each
   * test makes its own document, so no property state is shared.
   */
  private static final ObjectStoreImpl OS =
      (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, Id.createId(), null);

  private static DocumentImpl newDocument() {
    return (DocumentImpl) ObjectFactory.getInstance(OS, "Document", null, Id.createId());
  }

  /**
   * Requires an EngineRuntimeException and compares its code by identity, since codes are
   * constants.
   */
  private static void assertCode(ExceptionCode code, Runnable r) {
    assertSame(code, assertThrows(EngineRuntimeException.class, r::run).getExceptionCode());
  }

  @Test
  public void documentPropertyIsSetReadCleanedAndRemoved() {
    DocumentImpl doc = newDocument();
    doc.set_MimeType("text/plain");
    assertEquals("text/plain", doc.get_MimeType());
    // Presence and dirty lookups match the name in any case: "MIMETYPE", the constant and later
    // "mimetype" all find what set_MimeType stored.
    assertTrue(doc.getProperties().isPropertyPresent("MIMETYPE"));
    assertNotNull(doc.getDirtyProperty(Constants.Prop_MimeType));
    assertEquals(1, doc.getModifiedProperties().size());

    // Clearing dirtiness empties the modified list but keeps the cached value; only
    // removeFromCache makes the getter fail with API_PROPERTY_NOT_IN_CACHE.
    doc.setDirty(Boolean.FALSE);
    assertNull(doc.getDirtyProperty("mimetype"));
    assertEquals(0, doc.getModifiedProperties().size());

    doc.getProperties().removeFromCache(PropertyNames.MimeType);
    assertFalse(doc.getProperties().isPropertyPresent(PropertyNames.MimeType));
    assertCode(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, doc::get_MimeType);
  }

  @Test
  public void aPutReplacesTheSameNameInAnyCaseAndANullKeepsThePropertyType() {
    DocumentImpl doc = newDocument();
    PropertiesImpl props = doc.getProperties();
    props.putValue("Name", "a");
    // "NAME" replaces "Name" instead of adding an entry, and the null keeps the string type; the
    // property stays dirty yet no longer counts as having a value set.
    props.putObjectValue("NAME", null);
    assertEquals(1, props.size());
    Property p = doc.getProperty("name");
    assertInstanceOf(PropertyStringImpl.class, p);
    assertNull(p.getStringValue());
    assertTrue(p.isDirty());
    assertNull(doc.getPropertyWithValueSet("Name"));
  }

  @Test
  public void aListEditedWithRemoveAllIsAChangeToSave() {
    DocumentImpl doc = newDocument();
    doc.getProperties().putObjectValue("Keywords", new StringListImpl(Arrays.asList("draft", "final")));
    // Dirtiness is cleared before the edit, so the change seen afterwards comes only from
    // removeAll on the list held in the collection.
    doc.setDirty(Boolean.FALSE);
    ((StringListImpl) doc.getProperties().getObjectValue("Keywords")).removeAll(Collections.singleton("draft"));
    assertNotNull(doc.getDirtyProperty("Keywords"));
    assertEquals(1, doc.getModifiedProperties().size());
  }

  @Test
  public void typedReadsConvertNumbersAndRefuseOtherTypes() {
    PropertiesImpl props = new PropertiesImpl();
    props.putValue("Size", Integer.valueOf(7));
    props.putValue("Title", "x");
    // An Integer 7 read as a float gives 7.0; a string read as an integer, or an arbitrary Object
    // put in, fails with API_INVALID_PROPERTY_TYPE.
    assertEquals(Double.valueOf(7), props.getFloat64Value("size"));
    assertCode(ExceptionCode.API_INVALID_PROPERTY_TYPE, () -> props.getInteger32Value("Title"));
    assertCode(ExceptionCode.API_INVALID_PROPERTY_TYPE, () -> props.putObjectValue("Odd", new Object()));
  }

  @Test
  public void newAndReservationStatesFollowPendingCreateAndVersionStatus() {
    DocumentImpl doc = newDocument();
    // A document from getInstance has no pending Create, so it is not new; it becomes a
    // reservation once VersionStatus holds the RESERVATION value.
    assertFalse(doc.isNew());
    assertFalse(doc.isReservation());
    doc.getProperties().putValue(PropertyNames.VersionStatus, Integer.valueOf(VersionStatus.RESERVATION.getValue()));
    assertTrue(doc.isReservation());

    EngineObjectImpl created = ObjectFactory.createInstance(
        ObjectFactory.getRepositoryReference("Document", (GlobalIdentity) OS.getObjectReference(), Id.createId()),
        null, null, new Create("Document", null, null, null, null, null));
    assertTrue(created.isNew());
    EngineObjectImpl dependent = ObjectFactory.getDependentInstance(null, "ContentTransfer", null,
        doc.getObjectReference(), PropertyNames.ContentElements, Integer.valueOf(0));
    assertTrue(dependent.isNew());
  }

  @Test
  public void aCloneHasItsOwnPropertiesAndTheNewId() {
    DocumentImpl doc = newDocument();
    doc.set_MimeType("text/plain");
    doc.getProperties().putValue("Size", Integer.valueOf(7));
    Id newId = Id.createId();
    // The copy's later changes, even clearing its dirtiness, leave the original's value and its
    // dirty Size untouched, and the copy takes the given id.
    DocumentImpl copy = (DocumentImpl) doc.clone(false, newId);
    copy.set_MimeType("image/png");
    copy.setDirty(Boolean.FALSE);
    assertEquals("text/plain", doc.get_MimeType());
    assertNotNull(doc.getDirtyProperty("Size"));
    assertEquals(newId, copy.getObjectId());
  }

  @Test
  public void factoryPicksTheImplementationByNameSuperclassOrClassId() {
    // An unknown class whose superclass list names Document still gets DocumentImpl, as does the
    // Document class id as a string; a wholly unknown class falls back to a generic type that
    // differs between a store parent and a null connection, and keeps the asked name.
    assertInstanceOf(DocumentImpl.class, ObjectFactory.getInstance(OS, "Invoice", new String[] { "Document" }, Id.createId()));
    assertInstanceOf(DocumentImpl.class, ObjectFactory.getInstance(OS, Constants.Class_Document.toString(), null, Id.createId()));
    assertInstanceOf(FolderImpl.class, ObjectFactory.getInstance(OS, "Folder", null, Id.createId()));
    EngineObjectImpl unknown = ObjectFactory.getInstance(OS, "NoSuchClass", null, Id.createId());
    assertSame(IndependentlyPersistableObjectImpl.class, unknown.getClass());
    assertSame(IndependentObjectImpl.class,
        ObjectFactory.getInstance((ConnectionImpl) null, "NoSuchClass", null, Id.createId(), null).getClass());
    assertEquals("NoSuchClass", unknown.getClassName());
  }
}
