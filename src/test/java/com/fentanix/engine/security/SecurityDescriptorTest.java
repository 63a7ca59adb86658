/*
 * Tests a security descriptor's effective access for the calling user and the access-control-list
 * rules behind it. callAsUser, shared with MarkingSetTest, places a server call context on the
 * thread whose token holds USER and GROUP, and after each test the caller is cleared. Entries are
 * built from a source, an allow, deny or mandatory type, an inheritable depth, a mask and a
 * grantee. The tests cover layering by source, merging, creator-owner substitution, subclass
 * copies, read-only descriptors, the stored byte forms and security id conversion.
 */
package com.fentanix.engine.security;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;

import java.lang.reflect.Field;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A security descriptor's effective access for the calling user, and the ACL rules it rests on:
 * merging, creator-owner substitution, subclass copies and the stored byte form.
 */
public class SecurityDescriptorTest {

  static {
    // names the engine's logger would otherwise ask the application server for
    ConfigValueLookup.setValue("com.fentanix.gcd.VirtualServerName", "test");
    ConfigValueLookup.setValue("com.fentanix.gcd.ServerInstanceName", "test");
  }

  /**
   * USER and GROUP are in the caller's token and OTHER is not, so OTHER's entries never apply to
   * the caller.
   */
  static final SecurityId USER = new SecurityId("S-1-5-21-100-200-300-1001");
  static final SecurityId GROUP = new SecurityId("S-1-5-21-100-200-300-513");
  static final SecurityId OTHER = new SecurityId("S-1-5-21-100-200-300-1002");
  static final AceAccess ALLOW = AceAccess.ACE_ACCESS_ALLOW, DENY = AceAccess.ACE_ACCESS_DENY;
  static final PermissionSource DIRECT = PermissionSource.SOURCE_DIRECT, DEFAULT = PermissionSource.SOURCE_DEFAULT,
      TEMPLATE = PermissionSource.SOURCE_TEMPLATE, PARENT = PermissionSource.SOURCE_PARENT;

  @AfterEach
  void clear() {
    CallState.setCallContext(null);
  }

  /** Puts a caller on this thread whose token, as the directory would give it, holds USER and GROUP. */
  static void callAsUser() throws Exception {
    // The token is written into SecurityContext's private field by reflection. If that field is
    // renamed, getDeclaredField throws NoSuchFieldException.
    Principal p = () -> "user1";
    Subject subject = new Subject();
    SecurityContext sc = new SecurityContext(p, subject, false, false);
    Field token = SecurityContext.class.getDeclaredField("token");
    token.setAccessible(true);
    token.set(sc, new UserAccessToken(new HashSet<>(Arrays.asList(USER, GROUP)), USER, "user1", true));
    // The caller stays on this thread until CallState.setCallContext(null), which each test class
    // does after every test.
    CallState.setCallContext(new ServerCallContext(p, subject, sc, null, false, false));
  }

  private static AccessControlEntry ace(PermissionSource src, AceAccess type, int depth, int mask, SecurityId who) {
    return new AccessControlEntry(src, type, depth, mask, who);
  }

  /**
   * Owner is USER; the entries go through addAce, so compatible ones can merge.
   */
  private static SecurityDescriptor sd(AccessControlEntry... aces) {
    AccessControlList acl = new AccessControlList();
    for (AccessControlEntry a : aces) acl.addAce(a);
    return new SecurityDescriptor(null, null, USER, acl);
  }

  @Test
  public void effectiveAccessLayersParentTemplateAndDirectRights() throws Exception {
    SecurityDescriptor sd = sd(
        ace(PARENT, ALLOW, 0, 0x17, GROUP),
        ace(PARENT, DENY, 0, 0x3, USER),
        ace(TEMPLATE, ALLOW, 0, 0x1, GROUP),
        ace(TEMPLATE, DENY, 0, 0x30, GROUP),
        ace(DIRECT, ALLOW, 0, 0x20, USER),
        ace(DIRECT, DENY, 0, 0x4, USER),
        ace(DIRECT, ALLOW, 0, 0x300, OTHER),
        ace(DIRECT, ALLOW, -2, 0x40, USER));
    // With no caller on the thread, no entry matches anyone.
    assertEquals(0, sd.getEffectiveAccess(), "no caller, no rights");
    callAsUser();
    // parent 0x17 less 0x3, template adds 0x1 and takes 0x30, direct adds 0x20 and takes 0x4
    assertEquals(0x21, sd.getEffectiveAccess());
    assertTrue(sd.isAccessGranted(0x21));
    assertFalse(sd.isAccessGranted(0x3));
    // An empty request is granted to anyone.
    assertTrue(sd.isAccessGranted(0));
  }

  @Test
  public void compatibleEntriesMergeAndOthersStaySeparate() {
    AccessControlList acl = new AccessControlList();
    acl.addAce(ace(DEFAULT, ALLOW, 0, 0x1, USER));
    acl.addAce(ace(DIRECT, ALLOW, 0, 0x4, USER));
    acl.addAce(ace(DIRECT, ALLOW, 1, 0x8, USER));
    acl.addAce(ace(TEMPLATE, ALLOW, 0, 0x2, USER));
    acl.addAce(ace(DIRECT, DENY, 0, 0x2, USER));
    AccessControlEntry[] a = acl.toArray();
    // DEFAULT 0x1 and DIRECT 0x4 for the same grantee, type and depth merge into one entry. The
    // depth 1 allow, the TEMPLATE allow and the deny each stay separate, giving four entries.
    assertEquals(4, a.length);
    assertEquals(0x5, a[0].getAccessMask());
    // The merged entry keeps DIRECT as its source, not DEFAULT.
    assertEquals(DIRECT, a[0].getSourceType());
  }

  @Test
  public void creatorOwnerEntriesGoToTheNewOwner() {
    SecurityDescriptor def = sd(
        ace(DEFAULT, ALLOW, 0, 0x1, SecurityId.CREATOR_OWNER_ID),
        ace(DEFAULT, ALLOW, 1, 0x2, SecurityId.CREATOR_OWNER_ID),
        ace(DEFAULT, ALLOW, 1, 0x10, GROUP));
    // The owner OTHER takes the masks of both creator-owner entries (0x1 | 0x2 = 0x3). The
    // inheritable creator-owner entry is also kept, with depth 1, for objects made below, and
    // GROUP's entry is the third.
    AccessControlEntry[] made = SecurityDescriptor.createFromDefault(def, OTHER).getDiscretionaryAcl().toArray();
    assertEquals(3, made.length);
    assertEquals(OTHER, made[0].getGrantee());
    assertEquals(0x3, made[0].getAccessMask());
    assertEquals(SecurityId.CREATOR_OWNER_ID, made[1].getGrantee());
    assertEquals(1, made[1].getInheritableDepth());

    // The subclass copy has two entries, OTHER with 0x1 only and the creator-owner entry; GROUP's
    // depth 1 entry is not among them.
    AccessControlEntry[] sub = SecurityDescriptor.createSubclassSD(def, OTHER).getDiscretionaryAcl().toArray();
    assertEquals(2, sub.length, "only entries that are not inherited");
    assertEquals(OTHER, sub[0].getGrantee());
    assertEquals(0x1, sub[0].getAccessMask());
    assertEquals(SecurityId.CREATOR_OWNER_ID, sub[1].getGrantee());
  }

  @Test
  public void storedFormRoundTripsAndRefusesParentEntries() {
    SecurityDescriptor sd = sd(ace(DIRECT, ALLOW, -1, 0x1F, GROUP), ace(DIRECT, DENY, 0, 0x2, OTHER));
    // A depth -1 entry and a deny survive the persistable byte form, and so does the owner.
    SecurityDescriptor back = SecurityDescriptor.loadFromBytes(sd.toPersistableBytes());
    assertEquals(sd, back);
    assertEquals(USER, back.getOwner());

    Id prop = new Id("{11111111-2222-3333-4444-555555555555}");
    sd.addProtectedFrom(prop);
    // toBytes keeps the protected-from ids, so only the id that was added reads back as protected.
    back = SecurityDescriptor.loadFromBytes(sd.toBytes());
    assertTrue(back.isProtectedFrom(prop));
    assertFalse(back.isProtectedFrom(new Id("{11111111-2222-3333-4444-555555555556}")));

    // A PARENT entry is still accepted by toBytes, but toPersistableBytes refuses it.
    sd.getDiscretionaryAcl().addAce(ace(PARENT, ALLOW, 0, 0x1, GROUP));
    assertNotNull(sd.toBytes());
    assertThrows(RuntimeException.class, sd::toPersistableBytes);
  }

  @Test
  public void aReadOnlyDescriptorRefusesChanges() {
    SecurityDescriptor sd = sd(ace(DIRECT, ALLOW, 0, 0x1, GROUP));
    // After setReadOnly, a change to the ACL or to the owner throws, the ACL change with
    // E_READ_ONLY.
    sd.setReadOnly();
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> sd.getDiscretionaryAcl().addAce(ace(DIRECT, DENY, 0, 0x2, GROUP)));
    assertEquals(ExceptionCode.E_READ_ONLY, e.getExceptionCode());
    assertThrows(EngineRuntimeException.class, () -> sd.setOwner(OTHER));
  }

  @Test
  public void securityIdsConvertBothWays() {
    // 4294967295 is the largest unsigned 32-bit value, so the round trip through bytes has to keep
    // that sub-authority unsigned to print the same text.
    SecurityId s = new SecurityId("S-1-5-21-100-200-4294967295");
    SecurityId fromBytes = new SecurityId(s.getBytes());
    assertEquals(s, fromBytes);
    assertEquals(s.hashCode(), fromBytes.hashCode());
    assertEquals("S-1-5-21-100-200-4294967295", fromBytes.toString());
    assertNotEquals(USER, OTHER);
    assertTrue(SecurityId.isSecurityId("S-1-5-11"));
    // Only the S- string form counts as a security id; a distinguished name or a short name does
    // not.
    assertFalse(SecurityId.isSecurityId("cn=user1,o=example"));
    assertNull(SecurityId.asSidOrNull("user1"));
    assertTrue(SecurityId.AUTHENTICATED_USERS_ID.isAuthenticatedUsersId());
  }
}
