package com.fentanix.engine.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The access the engine gives each caller, as the host fetches objects through the connector: on
 * the domain by the directory's nested groups and a deny entry, on an object of the store by its
 * owner (the domain's objects have no owner).
 */
public class DomainAccessTest {

  @Test
  public void accessFollowsNestedGroupsDenyEntriesAndTheOwner() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl domain = EngineWorld.domain();
    domain.getProperties().putObjectValue("Permissions", permissions(
        permission("ContentAdmins", 1, 983811), permission("Staff", 1, 131073), permission("Editors", 2, 131072)));
    EngineWorld.save(w.admin, domain);
    try {
      assertEquals(131073, access("carol", EngineWorld.domain()));  // Staff: READ, READ_ACL
      assertEquals(131073, access("alice", EngineWorld.domain()));  // Writers in Staff
      assertEquals(1, access("bob", EngineWorld.domain()));         // Editors in Writers in Staff; Editors denied READ_ACL
    } finally {
      domain = EngineWorld.domain();
      domain.getProperties().putObjectValue("Permissions", permissions(permission("ContentAdmins", 1, 983811)));
      EngineWorld.save(w.admin, domain);
    }

    EngineObjectImpl o = w.newObject("CustomObject");
    o.getProperties().putValue("Owner", "carol");
    o.getProperties().putObjectValue("Permissions", permissions(permission("Staff", 1, 1)));
    EngineWorld.save(w.admin, o);
    assertEquals(1 | 131072 | 262144 | 524288, access("carol", w.object("CustomObject", o.getObjectId())));
    assertEquals(1, access("alice", w.object("CustomObject", o.getObjectId())));
  }

  private static int access(String user, EngineObjectImpl o) throws Exception {
    return ((IndependentlyPersistableObjectImpl) EngineWorld.fetch(EngineWorld.login(user),
        o.getObjectReference(), null)).getAccessAllowed().intValue();
  }

  private static EngineObjectImpl permission(String grantee, int type, int mask) {
    EngineObjectImpl ap = ObjectFactory.getDependentInstance(null, "AccessPermission", null, null, null, null);
    ap.getProperties().putValue("GranteeName", grantee);
    ap.getProperties().putValue("AccessType", Integer.valueOf(type));
    ap.getProperties().putValue("AccessMask", Integer.valueOf(mask));
    ap.getProperties().putValue("InheritableDepth", Integer.valueOf(0));
    return ap;
  }

  /** A Permissions value replacing the stored list. */
  private static SubListImpl permissions(EngineObjectImpl... aps) {
    SubListImpl list = new SubListImpl(EngineObjectImpl.class);
    List<ListUpdate> updates = new ArrayList<ListUpdate>();
    for (int i = 0; i < aps.length; i++) {
      list.add(aps[i]);
      updates.add(new ListUpdate(0, aps[i], -1, i));
    }
    list.setListUpdates(new ListImpl.ListUpdates(updates, ListMode.REPLACE));
    return list;
  }
}
