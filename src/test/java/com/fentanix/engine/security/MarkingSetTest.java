package com.fentanix.engine.security;

import static com.fentanix.engine.security.SecurityDescriptorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.util.TransientCache;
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

  static final int USE = 0x8000000;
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
    CallState.setCallContext(null);
  }

  private static SecurityDescriptor sd(AccessControlEntry... aces) {
    AccessControlList acl = new AccessControlList();
    for (AccessControlEntry a : aces) acl.addAce(a);
    return new SecurityDescriptor(null, null, USER, acl);
  }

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
    assertEquals(USE, ms.evaluateMarkingAccess(A));
    assertEquals(USE | 0x2, ms.evaluateMarkingAccess(B));
    assertEquals(USE | 0x12, ms.evaluateMarkingAccess(C));
    assertTrue(ms.isAccessAllowed("Middle"));
    assertEquals(0, ms.evaluateMarkingAccess(new Id("{00000000-0000-0000-0000-0000000000FF}")));
  }

  @Test
  public void aFlatSetUsesOnlyTheValuesOwnRights() {
    MarkingSet ms = set(false);
    assertEquals(USE | 0x1, ms.evaluateMarkingAccess(A));
    assertEquals(0x2, ms.evaluateMarkingAccess(B));
    assertFalse(ms.isAccessAllowed("Middle"));
    assertTrue(ms.isAccessAllowed("Top"));
    assertEquals(C, ms.findMarkingByValue("Low").getId());
  }
}
