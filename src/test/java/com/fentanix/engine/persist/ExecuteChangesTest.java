/*
 * These tests drive object changes end to end through EngineWorld. Each test takes the world from
 * EngineWorld.get() and builds new objects with newObject or objects named by class and id with
 * object. It puts property values or pending actions (Checkin, Checkout, Delete, Lock, Unlock,
 * Recover) on them, saves them under a Subject, and reads results back with EngineWorld.fetch,
 * sometimes through a PropertyFilter. Failures are checked by their ExceptionCode. An object is
 * saved before any later step refers to its id, so within a test the order of saves is part of
 * what is tested. The helpers folder, document and file each save one object, which lets tests
 * build filing trees in a few calls.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.Recover;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.metadatacache.GUIDConstants;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * executeChanges through the connector: documents, folders and custom objects created with
 * their properties, filed, changed, versioned and deleted.
 */
public class ExecuteChangesTest {

  @Test
  public void objectsAreCreatedFiledUpdatedAndDeleted() throws Exception {
    EngineWorld w = EngineWorld.get();
    // The folder is placed under the root folder, so once saved its path is /Reports.
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", "Reports");
    folder.getProperties().putObjectValue("Parent", w.object("Folder", GUIDConstants.fnId_RootFolder));
    EngineObjectImpl thing = w.newObject("CustomObject");
    thing.getProperties().putValue("Name", "Thing");
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Q1");
    // The document carries a Checkin pending action with both arguments null, so it is saved as a
    // checked-in version rather than a reservation.
    doc.addPendingAction(new Checkin(null, null));
    // All three new objects go in one save call; the filing below needs the folder and the
    // document ids, so it is saved after this call.
    EngineWorld.save(w.admin, folder, thing, doc);

    // A ReferentialContainmentRelationship files the document (Head) in the folder (Tail). Its
    // ContainmentName q1.txt becomes the last segment of the path /Reports/q1.txt fetched below.
    EngineObjectImpl rcr = w.newObject("ReferentialContainmentRelationship");
    rcr.getProperties().putObjectValue("Tail", w.object("Folder", folder.getObjectId()));
    rcr.getProperties().putObjectValue("Head", w.object("Document", doc.getObjectId()));
    rcr.getProperties().putValue("ContainmentName", "q1.txt");
    EngineWorld.save(w.admin, rcr);

    // w.object builds an object by class and id that holds only the values put on it, so only the
    // changed title is sent. The document and custom object updates go in one save.
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Q1 final");
    // thing now names the saved object by id, so ref(thing) below and the delete loop use this
    // object.
    thing = w.object("CustomObject", thing.getObjectId());
    thing.getProperties().putValue("Name", "Thing 2");
    EngineWorld.save(w.admin, change, thing);
    // Fetching by folder path checks the filing and the title update together.
    assertEquals("Q1 final", EngineWorld.fetch(w.admin, w.byPath("Document", "/Reports/q1.txt"), null)
        .getProperties().getStringValue("DocumentTitle"));
    assertEquals("Thing 2", EngineWorld.fetch(w.admin, ref(thing), null).getProperties().getStringValue("Name"));

    // Each object is deleted in its own save, and a fetch of it must then fail with
    // E_OBJECT_NOT_FOUND. gone is a fresh loop variable on each pass, so the lambda can capture
    // it.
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
    // Checkout is added to an object naming v1 by id. The new reservation is only reachable
    // through v1's Reservation property, read next.
    v1.addPendingAction(new Checkout(null, null, null, null));
    EngineWorld.save(w.admin, v1);
    PropertyFilter filter = new PropertyFilter();
    // The names in the filter string are separated by a space. The filter makes Reservation come
    // back as an object whose id is then read.
    filter.addIncludeProperty(1, null, null, "Reservation IsReserved", null);
    EngineObjectImpl reservation = (EngineObjectImpl) EngineWorld.fetch(w.admin, ref(v1), filter)
        .getProperties().getObjectValue("Reservation");

    // The Checkin goes on the reservation, not on v1; checking it in is what makes the next
    // version.
    EngineObjectImpl v2 = w.object("Document", reservation.getObjectId());
    v2.getProperties().putValue("DocumentTitle", "second");
    v2.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, v2);

    EngineObjectImpl released = EngineWorld.fetch(w.admin, ref(v2), null);
    // The checked-in reservation is major version 2 and the current version; the assertion after
    // it shows that v1 stops being current.
    assertEquals(Integer.valueOf(2), released.getProperties().getInteger32Value("MajorVersionNumber"));
    assertEquals(Boolean.TRUE, released.getProperties().getBooleanValue("IsCurrentVersion"));
    assertEquals(Boolean.FALSE, EngineWorld.fetch(w.admin, ref(v1), null).getProperties().getBooleanValue("IsCurrentVersion"));
  }

  @Test
  public void aPropertyTheClassDoesNotHaveIsRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl thing = w.newObject("CustomObject");
    // DocumentTitle is set on a CustomObject, and the save is expected to fail with
    // E_BAD_PROPERTYID rather than ignore the value.
    thing.getProperties().putValue("DocumentTitle", "no such property on a custom object");
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, thing));
    assertSame(ExceptionCode.E_BAD_PROPERTYID, e.getExceptionCode());
  }

  @Test
  public void aClassDefaultSecurityPolicyGivesNewDocumentsItsTemplate() throws Exception {
    EngineWorld w = EngineWorld.get();
    // dependent takes name/value pairs. The access mask and type numbers are passed through as
    // they are.
    EngineObjectImpl ap = dependent("AccessPermission", "GranteeName", "carol", "AccessType", 1, "AccessMask", 131075, "InheritableDepth", 0);
    // The template applies to the RELEASED version state and carries the single permission.
    // list(0, ...) sends it as an insert in REPLACE mode.
    EngineObjectImpl released = dependent("VersioningSecurityTemplate", "DisplayName", "Released", "IsEnabled", Boolean.TRUE,
        "ApplyStateID", VersionStatusId.RELEASED, "TemplatePermissions", list(0, ap, 0));
    EngineObjectImpl policy = w.newObject("SecurityPolicy");
    policy.getProperties().putValue("DisplayName", "Class default");
    policy.getProperties().putObjectValue("SecurityTemplates", list(0, released, 0));
    // The policy is saved first because the new class's property default below names it by id.
    EngineWorld.save(w.admin, policy);

    // the class's SecurityPolicy definition (a system property) gets the policy as its default
    PropertyFilter f = new PropertyFilter();
    // The filter names PropertyDefinitions and their SymbolicName, so each inherited definition
    // comes back with its name.
    f.addIncludeProperty(2, null, null, "PropertyDefinitions SymbolicName", null);
    Iterable defs = (Iterable) EngineWorld.fetch(w.admin, ref(w.object("ClassDefinition", Constants.Class_Document)), f)
        .getProperties().getObjectValue("PropertyDefinitions");
    // index ends at the position of the SecurityPolicy definition in the Document class's list. If
    // none matched, it would end at the list's size.
    int index = 0;
    for (Object pd : defs) {
      if ("SecurityPolicy".equals(((EngineObjectImpl) pd).getProperties().getStringValue("SymbolicName"))) break;
      index++;
    }
    EngineObjectImpl cls = w.newObject("DocumentClassDefinition");
    cls.getProperties().putValue("SymbolicName", "PolicyDefault");
    cls.getProperties().putObjectValue("DisplayNames", list(0, dependent("LocalizedString", "LocalizedText", "Policy default", "LocaleName", "en-us"), 0));
    cls.getProperties().putObjectValue("SuperclassDefinition", ref(w.object("DocumentClassDefinition", Constants.Class_Document)));
    // list(3, ..., index) sends a modify of the inherited definition at that index instead of an
    // insert. Only its PropertyDefaultObject, the policy, is set.
    cls.getProperties().putObjectValue("PropertyDefinitions",
        list(3, dependent("PropertyDefinitionObject", "PropertyDefaultObject", ref(w.object("SecurityPolicy", policy.getObjectId()))), index));
    EngineWorld.save(w.admin, cls);

    // A document of the new class is made by the class's symbolic name. It is checked in, the
    // version state the template's ApplyStateID names.
    EngineObjectImpl doc = w.newObject("PolicyDefault");
    doc.getProperties().putValue("DocumentTitle", "by class");
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);
    // carol's WRITE comes from the template alone
    IndependentlyPersistableObjectImpl seen = (IndependentlyPersistableObjectImpl) EngineWorld.fetch(EngineWorld.login("carol"),
        ref(w.object("Document", doc.getObjectId())), null);
    assertTrue((seen.getAccessAllowed() & 2) != 0);
  }

  /**
   * values alternate name and value, e.g. ("LocaleName", "en-us", "LocalizedText", "x") makes two
   * puts. An odd count throws ArrayIndexOutOfBoundsException on values[i + 1], and each name must
   * be a String.
   */
  private static EngineObjectImpl dependent(String className, Object... values) {
    EngineObjectImpl o = ObjectFactory.getDependentInstance(null, className, null, null, null, null);
    for (int i = 0; i < values.length; i += 2)
      o.getProperties().putObjectValue((String) values[i], values[i + 1]);
    return o;
  }

  /** A list value with one change (0 insert, 3 modify) of the stored list at the index. */
  private static SubListImpl list(int action, EngineObjectImpl item, int index) {
    SubListImpl l = new SubListImpl(EngineObjectImpl.class);
    // The item is both held in the list and named by its one ListUpdate.
    l.add(item);
    // An insert (0) has from-index -1 and REPLACE mode; a modify uses the index as both from and
    // to, in UPDATE mode. list(0, ap, 0) gives ListUpdate(0, ap, -1, 0); list(3, pd, 7) gives
    // ListUpdate(3, pd, 7, 7).
    l.setListUpdates(new ListImpl.ListUpdates(Arrays.asList(new ListUpdate(action, item, action == 0 ? -1 : index, index)),
        action == 0 ? ListMode.REPLACE : ListMode.UPDATE));
    return l;
  }

  @Test
  public void aDocumentsContainersAreItsOwnFilingsAndOnlyThoseGoWithIt() throws Exception {
    EngineWorld w = EngineWorld.get();
    Id a = folder(w, GUIDConstants.fnId_RootFolder, "FiledA"), b = folder(w, GUIDConstants.fnId_RootFolder, "FiledB");
    Id doc = document(w, "twice filed"), other = document(w, "once filed");
    // The document is filed twice under different names, and a second document once, in FiledA.
    file(w, a, doc, "one"); file(w, b, doc, "two"); file(w, a, other, "other");
    // Containers lists the document's own filings only: other's filing in FiledA is not among
    // them.
    assertEquals("[one, two]", names(w, "Document", doc, "Containers", "ContainmentName"));
    EngineObjectImpl gone = w.object("Document", doc);
    gone.addPendingAction(new Delete());
    EngineWorld.save(w.admin, gone);
    // After the delete, other's filing in the same folder still resolves by path, so the delete
    // removed only the deleted document's filings.
    assertEquals(other, EngineWorld.fetch(w.admin, w.byPath("Document", "/FiledA/other"), null).getObjectId());
  }

  @Test
  public void subFoldersAreTheDirectChildrenAndAFolderHoldingOneIsNotDeleted() throws Exception {
    EngineWorld w = EngineWorld.get();
    Id top = folder(w, GUIDConstants.fnId_RootFolder, "Tree");
    // Leaf is under Branch, which is under Tree; SubFolders of Tree must list Branch but not the
    // grandchild Leaf.
    folder(w, folder(w, top, "Branch"), "Leaf");
    assertEquals("[Branch]", names(w, "Folder", top, "SubFolders", "FolderName"));
    EngineObjectImpl gone = w.object("Folder", top);
    gone.addPendingAction(new Delete());
    // Deleting Tree, which still holds Branch, fails with E_OBJECT_REFERENCED.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, gone));
    assertSame(ExceptionCode.E_OBJECT_REFERENCED, e.getExceptionCode());
    // This fetch throws if any of the three folders had been deleted, so it checks that the failed
    // delete left the tree whole.
    EngineWorld.fetch(w.admin, w.byPath("Folder", "/Tree/Branch/Leaf"), null);
  }

  @Test
  public void aReservationCarriesTheDocumentTitle() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl v1 = w.object("Document", document(w, "kept title"));
    v1.addPendingAction(new Checkout(null, null, null, null));
    EngineWorld.save(w.admin, v1);
    PropertyFilter filter = new PropertyFilter();
    // The filter reads DocumentTitle of the reservation directly, so no second fetch of the
    // reservation is needed.
    filter.addIncludeProperty(1, null, null, "Reservation DocumentTitle", null);
    EngineObjectImpl reservation = (EngineObjectImpl) EngineWorld.fetch(w.admin, ref(v1), filter)
        .getProperties().getObjectValue("Reservation");
    assertEquals("kept title", reservation.getProperties().getStringValue("DocumentTitle"));
  }

  @Test
  public void aComponentRelationshipTakesItsDocumentsAsObjectsHoldingNoProperties() throws Exception {
    // the parent is read as its reference would be: its CompoundDocumentState is fetched
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl parent = w.newObject("Document");
    // The parent is given CompoundDocumentState 1 before it is saved; the relationship below needs
    // a saved parent and child.
    parent.getProperties().putValue("CompoundDocumentState", 1);
    parent.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, parent);
    EngineObjectImpl cr = w.newObject("ComponentRelationship");
    cr.getProperties().putObjectValue("ParentComponent", w.object("Document", parent.getObjectId()));
    // The child is a separate checked-in document made by the document helper and named by id.
    cr.getProperties().putObjectValue("ChildComponent", w.object("Document", document(w, "chapter")));
    cr.getProperties().putValue("ComponentRelationshipType", 0);
    cr.getProperties().putValue("CopyToReservation", Boolean.TRUE);
    EngineWorld.save(w.admin, cr);
    // The parent's ChildDocuments is expected to hold exactly the one child named by the
    // relationship.
    assertEquals("[chapter]", names(w, "Document", parent.getObjectId(), "ChildDocuments", "DocumentTitle"));
  }

  /**
   * The helper saves a folder named name under the folder with id parent and returns the new
   * folder's id, so calls can nest, as in the subfolder test.
   */
  private static Id folder(EngineWorld w, Id parent, String name) throws Exception {
    EngineObjectImpl f = w.newObject("Folder");
    f.getProperties().putValue("FolderName", name);
    f.getProperties().putObjectValue("Parent", w.object("Folder", parent));
    EngineWorld.save(w.admin, f);
    return f.getObjectId();
  }

  /**
   * The helper saves a checked-in document with the title and returns its id.
   */
  private static Id document(EngineWorld w, String title) throws Exception {
    EngineObjectImpl d = w.newObject("Document");
    d.getProperties().putValue("DocumentTitle", title);
    d.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, d);
    return d.getObjectId();
  }

  /**
   * The helper files the document in the folder under name with a
   * ReferentialContainmentRelationship and saves it at once.
   */
  private static void file(EngineWorld w, Id folder, Id doc, String name) throws Exception {
    EngineObjectImpl rcr = w.newObject("ReferentialContainmentRelationship");
    rcr.getProperties().putObjectValue("Tail", w.object("Folder", folder));
    rcr.getProperties().putObjectValue("Head", w.object("Document", doc));
    rcr.getProperties().putValue("ContainmentName", name);
    EngineWorld.save(w.admin, rcr);
  }

  /** The sorted names of the objects an enumeration property of the object holds. */
  private static String names(EngineWorld w, String className, Id id, String property, String name) throws Exception {
    PropertyFilter filter = new PropertyFilter();
    // The filter string is the enumeration property and the inner property separated by a space,
    // e.g. "Containers ContainmentName".
    filter.addIncludeProperty(2, null, null, property + " " + name, null);
    // A TreeSet keeps the names sorted and drops duplicates. Its toString gives "[one, two]", or
    // "[]" for an empty enumeration.
    TreeSet<String> names = new TreeSet<String>();
    Iterator<?> it = ((IndependentObjectSet) EngineWorld.fetch(w.admin, ref(w.object(className, id)), filter)
        .getProperties().getObjectValue(property)).iterator();
    while (it.hasNext())
      names.add(String.valueOf(((EngineObjectImpl) it.next()).getProperties().getStringValue(name)));
    return names.toString();
  }

  @Test
  public void aLockKeepsItsOwnerAndTimeoutAndRefusesAnotherCaller() throws Exception {
    EngineWorld w = EngineWorld.get();
    Subject alice = EngineWorld.login("alice");
    EngineObjectImpl doc = w.newObject("Document");
    doc.addPendingAction(new Checkin(null, null));
    // The document is saved by alice's login, and the lock is taken by that same login.
    EngineWorld.save(alice, doc);
    EngineObjectImpl lock = w.object("Document", doc.getObjectId());
    // The lock is taken with a timeout of 600 and owner desk; both are read back as LockOwner and
    // LockTimeout.
    lock.addPendingAction(new Lock(Long.valueOf(600), "desk"));
    EngineWorld.save(alice, lock);
    EngineObjectImpl locked = EngineWorld.fetch(alice, ref(doc), null);
    assertEquals("desk", locked.getProperties().getStringValue("LockOwner"));
    assertEquals(Integer.valueOf(600), locked.getProperties().getInteger32Value("LockTimeout"));
    EngineObjectImpl other = w.object("Document", doc.getObjectId());
    // A second Lock by the admin login while the lock is held must fail with E_OBJECT_LOCKED.
    other.addPendingAction(new Lock(Long.valueOf(60), null));
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, other));
    assertSame(ExceptionCode.E_OBJECT_LOCKED, e.getExceptionCode());
  }

  @Test
  public void anUnlockByAnotherCallerWithoutTheRightIsRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    Subject alice = EngineWorld.login("alice");
    // Staff may write and version the document but not change its security
    EngineObjectImpl ap = dependent("AccessPermission", "GranteeName", "Staff", "AccessType", 1, "AccessMask", 132599, "InheritableDepth", 0);
    EngineObjectImpl doc = w.newObject("Document");
    // The document's Permissions are sent as a REPLACE list holding only the Staff entry.
    doc.getProperties().putObjectValue("Permissions", list(0, ap, 0));
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(alice, doc);
    EngineObjectImpl lock = w.object("Document", doc.getObjectId());
    lock.addPendingAction(new Lock(Long.valueOf(600), "desk"));
    EngineWorld.save(alice, lock);
    EngineObjectImpl unlock = w.object("Document", doc.getObjectId());
    unlock.addPendingAction(new Unlock());
    // The unlock comes from a different login than the one that locked, and the save fails with
    // E_OBJECT_LOCKED.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(EngineWorld.login("bob"), unlock));
    assertSame(ExceptionCode.E_OBJECT_LOCKED, e.getExceptionCode());
  }

  @Test
  public void aVersionSeriesMarkedForDeletionIsRecoveredAndAFolderIsRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl bin = w.newObject("CmRecoveryBin");
    bin.getProperties().putValue("DisplayName", "Bin");
    EngineObjectImpl doc = w.newObject("Document");
    doc.addPendingAction(new Checkin(null, null));
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", "Kept");
    folder.getProperties().putObjectValue("Parent", w.object("Folder", GUIDConstants.fnId_RootFolder));
    // The bin, the document and the folder are saved in one call before any recovery item names
    // them.
    EngineWorld.save(w.admin, bin, doc, folder);
    PropertyFilter filter = new PropertyFilter();
    // The filter makes VersionSeries come back as an object, whose id the recovery item names.
    filter.addIncludeProperty(1, null, null, "VersionSeries", null);
    EngineObjectImpl series = (EngineObjectImpl) EngineWorld.fetch(w.admin, ref(doc), filter).getProperties().getObjectValue("VersionSeries");

    EngineObjectImpl item = recoveryItem(w, bin, "VersionSeries", series.getObjectId());
    // Saving a recovery item that names the version series marks it for deletion, so the next
    // fetch of the document fails.
    EngineWorld.save(w.admin, item);
    assertThrows(EngineRuntimeException.class, () -> EngineWorld.fetch(w.admin, ref(doc), null));
    EngineObjectImpl recover = w.object("CmRecoveryItem", item.getObjectId());
    // Recover on the saved item brings the document back under the same id.
    recover.addPendingAction(new Recover(null));
    EngineWorld.save(w.admin, recover);
    assertEquals(doc.getObjectId(), EngineWorld.fetch(w.admin, ref(doc), null).getObjectId());

    // A recovery item naming a folder is refused when it is saved, with
    // PERSIST_RECOVERYITEM_NOT_SUPPORTED.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> EngineWorld.save(w.admin, recoveryItem(w, bin, "Folder", folder.getObjectId())));
    assertSame(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, e.getExceptionCode());
  }

  @Test
  public void aCustomObjectIsMarkedForDeletionInAStoreNamedByItsName() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl bin = w.newObject("CmRecoveryBin");
    bin.getProperties().putValue("DisplayName", "Bin");
    EngineObjectImpl thing = w.newObject("CustomObject");
    EngineWorld.save(w.admin, bin, thing);
    // The object store is named by EngineWorld.OBJECT_STORE in a GlobalIdentity, and both the item
    // and the original object are identified within it.
    GlobalIdentity os = new GlobalIdentity("ObjectStore", EngineWorld.OBJECT_STORE);
    Id id = Id.createId();
    // The item is built through createInstance with a Create action carrying the class and the id
    // string, not through newObject.
    EngineObjectImpl item = ObjectFactory.createInstance(new RepositoryIdentity("CmRecoveryItem", os, id), null, null,
        new Create("CmRecoveryItem", id.toString(), null, null, null, null));
    item.getProperties().putObjectValue("RecoveryBin", w.object("CmRecoveryBin", bin.getObjectId()));
    // OriginalObject is given as a RepositoryIdentity rather than an object reference, unlike
    // recoveryItem.
    item.getProperties().putObjectValue("OriginalObject", new RepositoryIdentity("CustomObject", os, thing.getObjectId()));
    EngineWorld.save(w.admin, item);
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.fetch(w.admin, ref(thing), null));
    assertSame(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
  }

  /** A new recovery item in the bin naming the object (by a reference, as a caller sends it). */
  private static EngineObjectImpl recoveryItem(EngineWorld w, EngineObjectImpl bin, String className, Id id) {
    EngineObjectImpl item = w.newObject("CmRecoveryItem");
    item.getProperties().putObjectValue("RecoveryBin", w.object("CmRecoveryBin", bin.getObjectId()));
    // OriginalObject gets the object's reference, not the object itself.
    item.getProperties().putObjectValue("OriginalObject", w.object(className, id).getObjectReference());
    return item;
  }

  /**
   * The reference is the form fetch takes.
   */
  private static ObjectReferenceBase ref(EngineObjectImpl o) {
    return o.getObjectReference();
  }
}
