/*
 * Boots a host from its own bootstrap file in a temporary folder, then runs two ordered tests: the
 * first creates the domain, and the second adds its directory configuration and permissions and
 * checks how callers are named. Every change goes through save, which packs an object's pending
 * actions and modified properties into one ChangeRequest and sends it through executeChanges as
 * the configuration administrator named in the bootstrap file. The domain's id and add-ons are
 * read inside CallState.doAsSystem. The order annotations matter because the second test needs the
 * domain the first one creates.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.jca.impl.RequestBrokerImpl;
import com.fentanix.engine.util.Encryption;
import com.sun.security.auth.UserPrincipal;

import host.Host;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.Context;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The domain, as the host calls the connector: an administrator creates it (with its system
 * add-ons), adds the directory configuration and the domain's permissions; then the engine names
 * a caller the directory knows and refuses one it doesn't.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DomainCreationTest {

  /**
   * JUnit creates and removes this folder; it holds the bootstrap file and serves as the host's
   * directory.
   */
  @TempDir
  static File dir;

  @BeforeAll
  static void start() throws Exception {
    File bootstrap = new File(dir, "BootstrapConfig.properties");
    // A fresh random 32-byte master key is made each run and written Base64-encoded.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    try (FileWriter w = new FileWriter(bootstrap)) {
      // The administrator user and password written here are the credentials that save logs in
      // with.
      w.write("GCDConnection=jdbc/GCD\nGCDXAConnection=jdbc/GCDXA\nDomainType=0\n"
          + "SecurityConfigurationUsername=gcdadmin\nSecurityConfigurationPassword=gcdadmin-password\n"
          + "MasterKey=" + Base64.getEncoder().encodeToString(key) + "\n");
    }
    // Set before Host.deploy so the engine finds the bootstrap file when it starts.
    System.setProperty("com.fentanix.gcd.BootstrapConfigFile", bootstrap.getPath());
    System.setProperty("host.dir", dir.getPath());
    // Port 0 leaves the embedded directory to take a free port; the second test reads this
    // property back as the directory's port.
    System.setProperty("host.directory.port", "0");
    System.setProperty("host.jaasConfig", "host/directory-jaas.config");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    Host.deploy();
  }

  @AfterAll
  static void stop() {
    Host.undeploy();
  }

  @Test
  @Order(1)
  public void aCreatedDomainHoldsTheSystemAddOns() throws Exception {
    // A new random id, which is used both for the identity and in the Create action.
    Id id = Id.createId();
    EngineObjectImpl domain = ObjectFactory.createInstance(new GlobalIdentity("Domain", id), null, null,
        new Create("Domain", id.toString(), null, null, null, null));
    domain.getProperties().putValue("Name", "TestDomain");
    save(domain);

    List<Id> addOns = new ArrayList<Id>();
    CallState.doAsSystem(() -> {
      assertTrue(GCD.domainExists());
      // Collects the id of each add-on under the domain's add-on collection; the test expects 27
      // of them.
      for (Object o : GCDHelper.getRootedCollection(0L, GCDObjectType.ADDONS, GCDObjectType.ADDON))
        addOns.add(((GCDObject) o).getId());
      return null;
    });
    assertEquals(27, addOns.size());
    assertTrue(addOns.contains(SystemAddOnId.CONTENT_ENGINE_BASE));
    assertTrue(addOns.contains(SystemAddOnId.THUMBNAIL_EXTENSIONS));
  }

  @Test
  @Order(2)
  public void getUserNameNamesTheCallerTheDirectoryKnows() throws Exception {
    // Directory configuration for the embedded directory, reached on the loopback address at the
    // port read back from the property.
    EngineObjectImpl dc = ObjectFactory.getDependentInstance(null, "DirectoryConfigurationSunOne", null, null, null, null);
    dc.getProperties().putValue("DisplayName", "Directory");
    dc.getProperties().putValue("DirectoryServerHost", "127.0.0.1");
    dc.getProperties().putValue("DirectoryServerPort", Integer.getInteger("host.directory.port"));
    dc.getProperties().putValue("DirectoryServerUserName", "uid=ldapbind,ou=People,dc=example,dc=com");
    // The bind password is stored encrypted with the master key from the bootstrap file.
    dc.getProperties().putValue("DirectoryServerPassword", Encryption.masterEncrypt("ldapbind-password".getBytes(StandardCharsets.UTF_8)));
    dc.getProperties().putValue("UserBaseDN", "ou=People,dc=example,dc=com");
    dc.getProperties().putValue("GroupBaseDN", "ou=Groups,dc=example,dc=com");
    SubListImpl dcs = new SubListImpl(EngineObjectImpl.class);
    dcs.add(dc);
    EngineObjectImpl domain = domain();
    domain.getProperties().putObjectValue("DirectoryConfigurations", dcs);
    save(domain);

    EngineObjectImpl ap = ObjectFactory.getDependentInstance(null, "AccessPermission", null, null, null, null);
    ap.getProperties().putValue("GranteeName", "ContentAdmins");
    ap.getProperties().putValue("AccessType", Integer.valueOf(1));
    ap.getProperties().putValue("AccessMask", Integer.valueOf(983299));
    ap.getProperties().putValue("InheritableDepth", Integer.valueOf(0));
    SubListImpl permissions = new SubListImpl(EngineObjectImpl.class);
    permissions.add(ap);
    // Besides its one entry, the permission list carries an explicit update record in REPLACE
    // mode.
    List<ListUpdate> inserts = new ArrayList<ListUpdate>();
    inserts.add(new ListUpdate(0, ap, -1, 0));
    permissions.setListUpdates(new ListImpl.ListUpdates(inserts, ListMode.REPLACE));
    // The domain object is built again for this save instead of reusing the one saved above.
    domain = domain();
    domain.getProperties().putObjectValue("Permissions", permissions);
    save(domain);

    // The known caller is named by the directory's distinguished name, here with the base in lower
    // case.
    assertEquals("uid=bob,ou=people,dc=example,dc=com", userName(Host.login("bob", "bob-password")));
    // A subject whose principal the directory does not hold is refused with E_OBJECT_NOT_FOUND.
    Subject stranger = new Subject();
    stranger.getPrincipals().add(new UserPrincipal("nobody"));
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> userName(stranger));
    assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
  }

  /** The domain object, to be changed. */
  private static EngineObjectImpl domain() {
    // Reads the domain id as system, then builds an object for that id that carries no changes
    // yet.
    Id id = (Id) CallState.doAsSystem(() -> GCDHelper.getDomain().getId());
    return ObjectFactory.getInstance(new GlobalIdentity("Domain", id), null, null);
  }

  /** Sends the object's changes as the administrator. */
  private static void save(EngineObjectImpl o) throws Exception {
    // The object's pending actions and modified properties go out as one change request in a
    // single executeChanges call.
    ChangeRequest cr = new ChangeRequest(o.getPendingActions(), o.getObjectReference(), null, o.getModifiedProperties(), null, null);
    Host.call(Host.login("gcdadmin", "gcdadmin-password"), c -> ((RequestBrokerImpl) c.getRequestBroker())
        .executeChanges(new ClientCallContext(), new ExecuteChangesRequest(new ChangeRequest[] { cr }, false)));
  }

  /**
   * Asks the engine, under the given subject, which user name it assigns to the caller.
   */
  private static String userName(Subject caller) throws Exception {
    return Host.call(caller, c -> ((RequestBrokerImpl) c.getRequestBroker()).getUserName(new ClientCallContext()));
  }
}
