/*
 * Works out the calling user's access to marking values. The first two tests build a three-value
 * set in memory (Top above Middle above Low), each value with its own security descriptor, and
 * evaluate it for the caller that callAsUser puts on the thread, whose token holds USER and GROUP.
 * The last test saves a marking set, a property template that uses it, and a subclass of
 * CustomObject with that property. It then fetches a marked object as a Staff user to see the
 * marking take a right away. The caller is set before each test and cleared after it, since
 * CallState holds it for the thread.
 */
package com.fentanix.engine.security;

import static com.fentanix.engine.security.SecurityDescriptorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.util.TransientCache;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Access to a marking value for the calling user: in a hierarchical set a value's rights come
 * from it and the values above it, and the denies of it and the values below it take rights away.
 */
public class MarkingSetTest {

  /**
   * The tests treat this as the right a value must grant before it counts as usable:
   * isAccessAllowed is true for a value whose result includes USE and false for one without it.
   */
  static final int USE = 0x8000000;
  /**
   * Fixed ids, so results can be looked up by value id and compared, as with C in
   * findMarkingByValue.
   */
  static final Id SET = new Id("{00000000-0000-0000-0000-000000000100}");
  static final Id A = new Id("{00000000-0000-0000-0000-00000000000A}");
  static final Id B = new Id("{00000000-0000-0000-0000-00000000000B}");
  static final Id C = new Id("{00000000-0000-0000-0000-00000000000C}");

  @BeforeEach
  void caller() throws Exception {
    callAsUser();
  }

  @AfterEach
  void clear() {
    // Clears the thread's caller so the next test starts without one.
    CallState.setCallContext(null);
  }

  /**
   * Owner is USER, and the entries are added in the order given.
   */
  private static SecurityDescriptor sd(AccessControlEntry... aces) {
    AccessControlList acl = new AccessControlList();
    for (AccessControlEntry a : aces) acl.addAce(a);
    return new SecurityDescriptor(null, null, USER, acl);
  }

  /**
   * Top allows GROUP USE|0x1; Middle allows GROUP 0x2 and denies USER 0x10; Low allows USER 0x10
   * and holds a mandatory 0x1 entry for OTHER, whose grantee is not in the caller's token.
   */
  private static MarkingSet set(boolean hierarchical) {
    Marking a = new Marking(A, "Top", 0, sd(new AccessControlEntry(DIRECT, ALLOW, 0, USE | 0x1, GROUP)));
    Marking b = new Marking(B, "Middle", 0, sd(new AccessControlEntry(DIRECT, ALLOW, 0, 0x2, GROUP),
        new AccessControlEntry(DIRECT, DENY, 0, 0x10, USER)));
    Marking c = new Marking(C, "Low", 0, sd(new AccessControlEntry(DIRECT, ALLOW, 0, 0x10, USER),
        new AccessControlEntry(DIRECT, AceAccess.ACE_ACCESS_MANDATORY, 0, 0x1, OTHER)));
    return new MarkingSet(SET, "Levels", hierarchical, 1L, Arrays.asList(a, b, c), new TransientCache(false), true);
  }

  @Test
  public void hierarchicalValuesTakeRightsFromAboveAndDeniesFromBelow() {
    MarkingSet ms = set(true);
    // Top keeps only USE: Low, below it, has the mandatory 0x1 entry, which the test expects to
    // remove 0x1 for this caller.
    assertEquals(USE, ms.evaluateMarkingAccess(A));
    // Middle: USE|0x1 from Top plus its own 0x2, less Low's mandatory 0x1, gives USE|0x2; Middle's
    // own deny of 0x10 removes nothing granted.
    assertEquals(USE | 0x2, ms.evaluateMarkingAccess(B));
    // Low: USE|0x1|0x2 from above plus its own 0x10, less its own mandatory 0x1, gives USE|0x12.
    // Middle's deny is above Low, so it does not apply.
    assertEquals(USE | 0x12, ms.evaluateMarkingAccess(C));
    assertTrue(ms.isAccessAllowed("Middle"));
    // An id that is not in the set gives no rights.
    assertEquals(0, ms.evaluateMarkingAccess(new Id("{00000000-0000-0000-0000-0000000000FF}")));
  }

  @Test
  public void aFlatSetUsesOnlyTheValuesOwnRights() {
    MarkingSet ms = set(false);
    // In a flat set only a value's own descriptor counts, so Low's mandatory entry no longer
    // removes 0x1 from Top.
    assertEquals(USE | 0x1, ms.evaluateMarkingAccess(A));
    assertEquals(0x2, ms.evaluateMarkingAccess(B));
    // Middle's 0x2 lacks USE, so its value is not usable.
    assertFalse(ms.isAccessAllowed("Middle"));
    assertTrue(ms.isAccessAllowed("Top"));
    assertEquals(C, ms.findMarkingByValue("Low").getId());
  }
  @Test
  public void aMarkingOnAPropertyTakesAwayRightsFromCallersWhoMayNotUseIt() throws Exception {
    CallState.setCallContext(null); // the engine's own calls below, not this class's caller
    EngineWorld w = EngineWorld.get();
    // a marking set of two values (GCD children of one type): Staff may use Public only
    EngineObjectImpl ms = ObjectFactory.createInstance(new GlobalIdentity("MarkingSet", Id.createId()), null, null, null);
    set(ms, "DisplayName", "Test clearance", "IsHierarchical", Boolean.FALSE, "Markings", list(0, new EngineObjectImpl[] {
        set(dependent("Marking"), "MarkingValue", "Public", "ConstraintMask", 2, "Permissions", list(0, permission("Staff", USE))),
        set(dependent("Marking"), "MarkingValue", "Secret", "ConstraintMask", 2, "Permissions", list(0, permission("ContentAdmins", USE | 0x2000000))) }));
    // Saved as the administrator with no caller on the thread, as set above.
    EngineWorld.save(w.admin, ms);
    // The template links the new string property to the marking set through its MarkingSet
    // reference.
    EngineObjectImpl pt = set(w.newObject("PropertyTemplateString"), "SymbolicName", "TestClearance", "Cardinality", 0,
        "DisplayNames", list(0, set(dependent("LocalizedString"), "LocalizedText", "Clearance", "LocaleName", "en-us")),
        "MarkingSet", ms.getObjectReference());
    EngineWorld.save(w.admin, pt);
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "PropertyDefinitions", null);
    // Counts CustomObject's current property definitions so the new definition is inserted after
    // them: list(count, ...) places it at that index in UPDATE mode.
    int count = ((java.util.List) EngineWorld.fetch(w.admin, ref(w.object("ClassDefinition", Constants.Class_CustomObject)), f)
        .getProperties().getObjectValue("PropertyDefinitions")).size();
    // TestDossier is a subclass of CustomObject whose added property definition comes from the
    // marked template.
    EngineWorld.save(w.admin, set(w.newObject("ClassDefinition"), "SymbolicName", "TestDossier",
        "DisplayNames", list(0, set(dependent("LocalizedString"), "LocalizedText", "Dossier", "LocaleName", "en-us")),
        "SuperclassDefinition", ref(w.object("ClassDefinition", Constants.Class_CustomObject)), "PropertyDefinitions",
        list(count, set(dependent("PropertyDefinitionString"), "PersistenceType", 1, "PropertyTemplate", ref(w.object("PropertyTemplateString", pt.getObjectId()))))));

    // Staff gets the mask 131075 directly on the object, and the property holds the Secret value,
    // which only ContentAdmins may use.
    EngineObjectImpl secret = set(w.newObject("TestDossier"), "TestClearance", "Secret", "Permissions", list(0, permission("Staff", 131075)));
    EngineWorld.save(w.admin, secret);
    // alice (Staff) keeps READ and READ_ACL; the Secret marking takes WRITE away
    assertEquals(131073, ((IndependentlyPersistableObjectImpl) EngineWorld.fetch(EngineWorld.login("alice"),
        ref(w.object("CustomObject", secret.getObjectId())), null)).getAccessAllowed().intValue());
  }

  private static EngineObjectImpl dependent(String className) {
    return ObjectFactory.getDependentInstance(null, className, null, null, null, null);
  }

  /**
   * Takes the values as name-then-value pairs; an odd count throws ArrayIndexOutOfBoundsException
   * on the missing value.
   */
  private static EngineObjectImpl set(EngineObjectImpl o, Object... values) {
    for (int i = 0; i < values.length; i += 2)
      o.getProperties().putObjectValue((String) values[i], values[i + 1]);
    return o;
  }

  /**
   * An entry with AccessType 1 and InheritableDepth 0 for the grantee.
   */
  private static EngineObjectImpl permission(String grantee, int mask) {
    return set(dependent("AccessPermission"), "GranteeName", grantee, "AccessType", 1, "AccessMask", mask, "InheritableDepth", 0);
  }

  /** A list value inserting the items from the index on (0: a new list). */
  private static SubListImpl list(int index, EngineObjectImpl... items) {
    // With index 0 the updates replace the stored list. With index 5 and two items, the updates
    // target positions 5 and 6 in UPDATE mode, keeping the entries already there.
    SubListImpl l = new SubListImpl(EngineObjectImpl.class);
    java.util.List updates = new java.util.ArrayList();
    for (int i = 0; i < items.length; i++) {
      l.add(items[i]);
      updates.add(new ListUpdate(0, items[i], -1, index + i));
    }
    l.setListUpdates(new ListImpl.ListUpdates(updates, index == 0 ? ListMode.REPLACE : ListMode.UPDATE));
    return l;
  }

  private static ObjectReferenceBase ref(EngineObjectImpl o) {
    return o.getObjectReference();
  }
}
