/*
 * Runs requests against a deployed host. A one-time setup writes a bootstrap file with a random
 * master key, deploys the host and logs in an administrator. It then creates a domain with a
 * directory configuration, a permission and an object store. Each test saves and reads objects
 * either through the request broker as that administrator or through the API inside a system call.
 * The admin subject, the store identity and the cached storage area id are shared by all tests.
 * Searches filter on titles of their own, so documents other tests save do not change their
 * results.
 */
package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.query.SearchTemplateParametersImpl;
import com.fentanix.apiimpl.query.SearchTemplateWherePropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Encryption;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requests on a domain and an object store, through the connector as the host calls it and
 * through the API inside a server call as the server's own code makes them: connections,
 * unevaluated values, the client's version, paged sets, a create merged with a checkin, content
 * given as a stream, a stored search with template values.
 */
public class RequestPathsTest {

  /**
   * JUnit fills this static temporary directory before the setup runs; it holds the bootstrap file
   * and is also given to the host as its directory.
   */
  @TempDir
  static File dir;

  /**
   * Set once by the setup and read by every test; storageArea is filled lazily by the first
   * saveInServer.
   */
  private static Subject admin;
  private static GlobalIdentity os;
  private static Id storageArea;

  @BeforeAll
  static void start() throws Exception {
    File bootstrap = new File(dir, "BootstrapConfig.properties");
    // A fresh random 32-byte key on each run, written base64 into the bootstrap file as the master
    // key.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    try (FileWriter w = new FileWriter(bootstrap)) {
      w.write("GCDConnection=jdbc/GCD\nGCDXAConnection=jdbc/GCDXA\nDomainType=0\n"
          + "SecurityConfigurationUsername=gcdadmin\nSecurityConfigurationPassword=gcdadmin-password\n"
          + "MasterKey=" + Base64.getEncoder().encodeToString(key) + "\n");
    }
    // These properties are set before Host.deploy is called; the directory port is read back from
    // its property later, when the directory configuration is built.
    System.setProperty("com.fentanix.gcd.BootstrapConfigFile", bootstrap.getPath());
    System.setProperty("host.dir", dir.getPath());
    System.setProperty("host.directory.port", "0");
    System.setProperty("host.jaasConfig", "host/directory-jaas.config");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    Host.deploy();
    // The administrator is the security configuration user named in the bootstrap file, so every
    // Host.call below runs with that identity.
    admin = Host.login("gcdadmin", "gcdadmin-password");

    // The domain's Create carries the same id as its identity, and its name goes in the same
    // change request.
    Id id = Id.createId();
    EngineObjectImpl domain = ObjectFactory.createInstance(new GlobalIdentity("Domain", id), null, null,
        new Create("Domain", id.toString(), null, null, null, null));
    domain.getProperties().putValue("Name", "TestDomain");
    save(domain);

    // The directory configuration is a dependent object with no parent yet, given to the domain
    // inside a one-element list; later tests read this list back with one entry.
    EngineObjectImpl dc = ObjectFactory.getDependentInstance(null, "DirectoryConfigurationSunOne", null, null, null, null);
    dc.getProperties().putValue("DisplayName", "Directory");
    dc.getProperties().putValue("DirectoryServerHost", "127.0.0.1");
    // Integer.getInteger parses the system property as it stands at this point, after deploy.
    dc.getProperties().putValue("DirectoryServerPort", Integer.getInteger("host.directory.port"));
    dc.getProperties().putValue("DirectoryServerUserName", "uid=ldapbind,ou=People,dc=example,dc=com");
    dc.getProperties().putValue("DirectoryServerPassword", Encryption.masterEncrypt("ldapbind-password".getBytes(StandardCharsets.UTF_8)));
    dc.getProperties().putValue("UserBaseDN", "ou=People,dc=example,dc=com");
    dc.getProperties().putValue("GroupBaseDN", "ou=Groups,dc=example,dc=com");
    SubListImpl dcs = new SubListImpl(EngineObjectImpl.class);
    dcs.add(dc);
    // domain() returns a fresh instance by the stored id, so each later save sends only the
    // properties put since, with no second Create.
    domain = domain();
    domain.getProperties().putObjectValue("DirectoryConfigurations", dcs);
    save(domain);

    EngineObjectImpl ap = ObjectFactory.getDependentInstance(null, "AccessPermission", null, null, null, null);
    ap.getProperties().putValue("GranteeName", "ContentAdmins");
    ap.getProperties().putValue("AccessType", Integer.valueOf(1));
    ap.getProperties().putValue("AccessMask", Integer.valueOf(983811));
    ap.getProperties().putValue("InheritableDepth", Integer.valueOf(0));
    SubListImpl permissions = new SubListImpl(EngineObjectImpl.class);
    permissions.add(ap);
    // Besides the element itself, the permission list carries one explicit list update for it, in
    // REPLACE mode.
    List<ListUpdate> inserts = new ArrayList<ListUpdate>();
    inserts.add(new ListUpdate(0, ap, -1, 0));
    permissions.setListUpdates(new ListImpl.ListUpdates(inserts, ListMode.REPLACE));
    domain = domain();
    domain.getProperties().putObjectValue("Permissions", permissions);
    save(domain);

    Id osId = Id.createId();
    EngineObjectImpl store = ObjectFactory.createInstance(new GlobalIdentity("ObjectStore", osId), null, null,
        new Create("ObjectStore", osId.toString(), null, null, null, null));
    store.getProperties().putValue("DisplayName", "OS1");
    store.getProperties().putValue("SymbolicName", "OS1");
    store.getProperties().putValue("JNDIDataSource", "jdbc/OS1");
    store.getProperties().putValue("JNDIXADataSource", "jdbc/OS1XA");
    // The admins list names the same group the permission above is granted to.
    store.getProperties().putObjectValue("admins", new StringListImpl(new ArrayList(Collections.singletonList("ContentAdmins"))));
    save(store);
    os = new GlobalIdentity("ObjectStore", osId);
  }

  @AfterAll
  static void stop() {
    // Undeploys the host once all tests have run.
    Host.undeploy();
  }

  /** A Create and a Checkin sent together make a new released version, not an update. */
  @Test
  public void aCreateSentWithACheckinCreatesAReleasedVersion() throws Exception {
    Id id = Id.createId();
    RepositoryIdentity ref = new RepositoryIdentity("Document", os, id);
    EngineObjectImpl doc = ObjectFactory.createInstance(ref, null, null, new Create("Document", id.toString(), null, null, null, null));
    // Create and Checkin are both pending on one object, so save sends them in a single change
    // request.
    doc.addPendingAction(new Checkin(null, null));
    doc.getProperties().putValue("DocumentTitle", "released");
    save(doc);

    EngineObjectImpl stored = fetch(ref, null);
    // The stored copy is read back through the broker; the expected status, major version and
    // current flag are those of a checked-in first version, not of an updated reservation.
    assertEquals(Integer.valueOf(1), stored.getPropertiesImpl().getInteger32Value("VersionStatus"));
    assertEquals(Integer.valueOf(1), stored.getPropertiesImpl().getInteger32Value("MajorVersionNumber"));
    assertEquals(Boolean.TRUE, stored.getPropertiesImpl().getBooleanValue("IsCurrentVersion"));
  }

  /**
   * A document the server's own code saves with a capture source gets its bytes stored; a filter's
   * largest size decides whether they come back with the document.
   */
  @Test
  public void contentGivenAsAStreamInsideTheServerIsStored() throws Exception {
    // Content for this document is saved from a stream inside a server call by saveInServer.
    Id id = saveInServer("Document", "with content", "text/plain", "hello content");
    PropertyFilter filter = new PropertyFilter();
    // The second argument is the largest size, 1000; "hello content" is 13 bytes, so it fits and
    // the content comes back with the document as a stream.
    filter.addIncludeProperty(1, Long.valueOf(1000), null, "ContentElements Content ElementSequenceNumber", null);
    EngineObjectImpl ct = (EngineObjectImpl) fetch(new RepositoryIdentity("Document", os, id), filter)
        .getPropertiesImpl().getDependentObjectListValue("ContentElements").get(0);
    ClientInputStream content = (ClientInputStream) ct.getPropertiesImpl().getObjectValue("Content");
    assertEquals("hello content", new String(content.readAllBytes(), StandardCharsets.UTF_8));

    filter = new PropertyFilter();
    // With a limit of 5, below the 13 bytes, the content is left out, so find gives null for it.
    filter.addIncludeProperty(1, Long.valueOf(5), null, "ContentElements Content ElementSequenceNumber", null);
    ct = (EngineObjectImpl) fetch(new RepositoryIdentity("Document", os, id), filter)
        .getPropertiesImpl().getDependentObjectListValue("ContentElements").get(0);
    assertNull(ct.getPropertiesImpl().find("Content"));
  }

  /** A stored search runs as stored, and with a template value in place of its literal. */
  @Test
  public void aStoredSearchRunsWithTheLiteralsOfItsTemplate() throws Exception {
    saveInServer("Document", "stored title", "text/plain", "a");
    saveInServer("Document", "template title", "text/plain", "b");
    // The stored search selects DocumentTitle from Document with one equality test, item w1, on
    // the literal "stored title"; it is saved with content like a document.
    Id search = saveInServer("StoredSearch", "search", "application/x-filenet-searchtemplate",
        "<storedsearch><version dtd=\"3.0\" searchobject=\"3\"/><searchspec versionselection=\"allversions\"><searchclause>"
            + "<selectprop itemid=\"s1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\"/>"
            + "<class symname=\"Document\" objecttype=\"document\"/>"
            + "<where><eq><whereprop itemid=\"w1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\">"
            + "<propdesc datatype=\"typestring\"/></whereprop><literal>stored title</literal></eq></where>"
            + "</searchclause></searchspec></storedsearch>");
    RepositoryIdentity ref = new RepositoryIdentity("StoredSearch", os, search);
    // Run with no template, only the document with the stored literal matches.
    assertEquals(Arrays.asList("stored title"), titles(rows(new RepositoryStoredSearch(ref, "Document", null, null), null, Boolean.FALSE)));

    // The template's where property names item w1 and gives a new literal, so the same stored
    // search now matches the other title.
    SearchTemplateWherePropertyImpl where = new SearchTemplateWherePropertyImpl();
    where.setItemId("w1");
    where.setLiteral("template title");
    SearchTemplateParametersImpl template = new SearchTemplateParametersImpl();
    template.setWhereProperties(Collections.singletonList(where));
    assertEquals(Arrays.asList("template title"), titles(rows(new RepositoryStoredSearch(ref, "Document", template, null), null, Boolean.FALSE)));
  }

  /** A null test that the template excludes is left out of the stored search's query. */
  @Test
  public void aStoredSearchLeavesOutANullTestItsTemplateExcludes() throws Exception {
    saveInServer("Document", "kept title", "text/plain", "c");
    // Item w2 is an isnull test ANDed with the equality; since "kept title" is not null, the
    // search as stored cannot match it.
    Id search = saveInServer("StoredSearch", "null search", "application/x-filenet-searchtemplate",
        "<storedsearch><version dtd=\"3.0\" searchobject=\"3\"/><searchspec versionselection=\"allversions\"><searchclause>"
            + "<selectprop itemid=\"s1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\"/>"
            + "<class symname=\"Document\" objecttype=\"document\"/>"
            + "<where><and><eq><whereprop itemid=\"w1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\">"
            + "<propdesc datatype=\"typestring\"/></whereprop><literal>kept title</literal></eq>"
            + "<isnull><whereprop itemid=\"w2\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\">"
            + "<propdesc datatype=\"typestring\"/></whereprop></isnull></and></where>"
            + "</searchclause></searchspec></storedsearch>");
    // Excluding w2 through the template drops the isnull test, leaving only the equality, which
    // matches the one document.
    SearchTemplateWherePropertyImpl where = new SearchTemplateWherePropertyImpl();
    where.setItemId("w2");
    where.setExcludeFromQuery(Boolean.TRUE);
    SearchTemplateParametersImpl template = new SearchTemplateParametersImpl();
    template.setWhereProperties(Collections.singletonList(where));
    assertEquals(Arrays.asList("kept title"), titles(rows(new RepositoryStoredSearch(
        new RepositoryIdentity("StoredSearch", os, search), "Document", template, null), null, Boolean.FALSE)));
  }

  /** A continuable search the broker returns goes on past its first page when it is iterated. */
  @Test
  public void aContinuableSqlSearchPagesPastItsFirstPage() throws Exception {
    for (String title : new String[] { "page a", "page b", "page c" }) {
      Id id = Id.createId();
      EngineObjectImpl doc = ObjectFactory.createInstance(new RepositoryIdentity("Document", os, id), null, null,
          new Create("Document", id.toString(), null, null, null, null));
      doc.getProperties().putValue("DocumentTitle", title);
      save(doc);
    }
    // Page size 1 with continuation on: each page holds one row, and iterating fetches further
    // pages until all three titles come back in sorted order.
    assertEquals(Arrays.asList("page a", "page b", "page c"), titles(rows(new RepositorySearch(
        "SELECT DocumentTitle FROM Document WHERE DocumentTitle LIKE 'page%' ORDER BY DocumentTitle", null), Integer.valueOf(1), Boolean.TRUE)));
  }

  /**
   * The root task fetches the domain with no connection, and the engine's own connections name
   * "/FileNet/Engine": inside a server call both run in it.
   */
  @Test
  public void theServersOwnFetchesWithoutALocalConnectionFindTheDomain() throws Exception {
    // Both the null connection and the engine's named connection must reach the domain created in
    // the setup, when run inside a system call.
    assertEquals("TestDomain", asServer(() -> Factory.Domain.fetchInstance((Connection) null, null, null)
        .getProperties().getStringValue("Name")));
    assertEquals("TestDomain", asServer(() -> Factory.Domain.fetchInstance(new ConnectionImpl("/FileNet/Engine"), null, null)
        .getProperties().getStringValue("Name")));
  }

  /** A set the server left unevaluated counts as set, and reading it fetches it once. */
  @Test
  public void anUnevaluatedValueIsFetchedWhenItIsRead() throws Exception {
    // The states and the size are returned as an array so the asserts run outside the server call;
    // reading the list turns UNEVALUATED into VALUE.
    Object[] seen = asServer(() -> {
      EngineObjectImpl domain = (EngineObjectImpl) Factory.Domain.fetchInstance((Connection) null, null, null);
      PropertyImpl p = (PropertyImpl) domain.getPropertyWithValueSet("DirectoryConfigurations");
      assertNotNull(p);
      PropertyState before = p.getState();
      return new Object[] { before, Integer.valueOf(p.getDependentObjectListValue().size()), p.getState() };
    });
    assertSame(PropertyState.UNEVALUATED, seen[0]);
    assertEquals(Integer.valueOf(1), seen[1]);
    assertSame(PropertyState.VALUE, seen[2]);
  }

  /** A client of version 350 or lower gets dependents at the filter's last level evaluated. */
  @Test
  public void theClientsVersionDecidesHowDeepDependentsAreEvaluated() throws Exception {
    ClientCallContext older = new ClientCallContext();
    // The same filter gives VALUE when the call context carries cliver 350 and UNEVALUATED when it
    // carries no client version.
    older.putParam("cliver", Integer.valueOf(350));
    assertSame(PropertyState.VALUE, directoryConfigurationsState(older));
    assertSame(PropertyState.UNEVALUATED, directoryConfigurationsState(new ClientCallContext()));
  }

  /** A filter's page size pages a set-valued property, and iterating fetches the other pages. */
  @Test
  public void aSetPropertyComesInPagesOfTheFiltersPageSize() throws Exception {
    PropertyFilter filter = new PropertyFilter();
    // The last argument is the page size, 5: getList holds only the first page, while iterating
    // fetches the rest, 27 in all.
    filter.addIncludeProperty(1, null, null, "AddOns", Integer.valueOf(5));
    int[] sizes = asServer(() -> {
      EngineObjectImpl domain = (EngineObjectImpl) Factory.Domain.fetchInstance((Connection) null, null, filter);
      AbstractEngineSet set = (AbstractEngineSet) domain.getProperties().getIndependentObjectSetValue("AddOns");
      int first = set.getList().size();
      return new int[] { first, count(set) };
    });
    assertEquals(5, sizes[0]);
    assertEquals(27, sizes[1]);
  }

  /** A continuable search the broker returns goes on past its first page when it is iterated. */
  @Test
  public void aContinuablePrincipalSearchPagesPastItsFirstPage() throws Exception {
    // Page size 2 with continuation on: two principals in the first page and nine once iterated, a
    // total that depends on the directory's contents.
    int[] sizes = Host.call(admin, c -> {
      PrincipalSearch search = new PrincipalSearch("dc=example,dc=com", "", PrincipalSearchType.NONE,
          PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.ASCENDING, Boolean.TRUE, Boolean.TRUE, null);
      AbstractEngineSet set = c.getRequestBroker().executeSearch(new ClientCallContext(),
          new SearchRequest(search, null, null, Integer.valueOf(2), Boolean.TRUE, null)).getEngineSet();
      return new int[] { set.getList().size(), count(set) };
    });
    assertEquals(2, sizes[0]);
    assertEquals(9, sizes[1]);
  }

  /**
   * Fetches the domain through the broker with the given call context and a filter naming only
   * DirectoryConfigurations; an exception in the single batch entry is rethrown.
   */
  private static PropertyState directoryConfigurationsState(ClientCallContext ccc) throws Exception {
    PropertyFilter filter = new PropertyFilter();
    filter.addIncludeProperty(0, null, null, "DirectoryConfigurations", null);
    EngineObjectImpl domain = domain();
    GetObjectResponse r = Host.call(admin, c -> c.getRequestBroker().getObjects(ccc, new GetObjectRequest(
        new ObjectRequest[] { new ObjectRequest(domain.getObjectReference(), filter, null, null, null) })));
    if (r.getBatch()[0].getException() != null)
      throw r.getBatch()[0].getException();
    return ((PropertyImpl) r.getBatch()[0].getEngineObject().getProperty("DirectoryConfigurations")).getState();
  }

  /**
   * Iterating makes the set fetch its later pages, so this count covers the whole result, unlike
   * getList().size().
   */
  private static int count(AbstractEngineSet set) {
    int n = 0;
    for (Iterator it = set.iterator(); it.hasNext(); it.next())
      n++;
    return n;
  }

  /** Runs the action in a server call of the server itself, as a background task does. */
  private static <T> T asServer(java.security.PrivilegedExceptionAction<T> action) {
    // Security checking is disabled on the system call's context before the action runs, so the
    // action's requests skip permission checks.
    return (T) CallState.doAsSystem(() -> {
      CallState.getCallContext().setSecurityCheckingDisabled(true);
      return action.run();
    });
  }

  /**
   * Saves a new checked-in document with one content element from a stream, as the server's own
   * code does inside a server call.
   */
  private static Id saveInServer(String classId, String title, String mimeType, String content) throws Exception {
    // The storage area id is queried once and kept in the static field; later calls reuse it.
    if (storageArea == null)
      storageArea = ((RepositoryRow) rows("SELECT Id FROM DatabaseStorageArea", null, Boolean.FALSE).get(0))
          .getProperties().getIdValue("Id");
    // The save runs inside a user transaction from JNDI; it commits on success, and on any
    // exception rolls back and rethrows.
    UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
    ut.begin();
    try {
      Id id = asServer(() -> {
        // Inside the system call a null connection reaches the domain, and OS1 is the symbolic
        // name given to the store in the setup.
        ObjectStore store = Factory.ObjectStore.getInstance(Factory.Domain.getInstance((Connection) null, null), "OS1");
        Document doc = Factory.Document.createInstance(store, classId);
        ContentTransfer ct = Factory.ContentTransfer.createInstance();
        // The capture source stream supplies the single content element's bytes.
        ct.setCaptureSource(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        ContentElementList elements = Factory.ContentElement.createList();
        elements.add(ct);
        doc.set_ContentElements(elements);
        doc.getProperties().putValue("DocumentTitle", title);
        doc.getProperties().putValue("MimeType", mimeType);
        doc.getProperties().putObjectValue("StorageArea",
            ObjectFactory.getInstance(new RepositoryIdentity("DatabaseStorageArea", os, storageArea), null, null));
        ((EngineObjectImpl) doc).addPendingAction(new Checkin(null, null));
        // With NO_REFRESH nothing is read back, and the id returned is the one the new object
        // already holds.
        doc.save(RefreshMode.NO_REFRESH);
        return ((EngineObjectImpl) doc).getObjectId();
      });
      ut.commit();
      return id;
    } catch (Exception e) {
      ut.rollback();
      throw e;
    }
  }

  private static List rows(String sql, Integer pageSize, Boolean continuable) throws Exception {
    return rows(new RepositorySearch(sql, null), pageSize, continuable);
  }

  /** Runs the search through the connector and iterates the whole result. */
  private static List rows(java.io.Serializable search, Integer pageSize, Boolean continuable) throws Exception {
    // Runs as the administrator through the broker in rows mode, scoped to the test's object
    // store; the loop iterates to the end, so every page is collected.
    return Host.call(admin, c -> {
      List rows = new ArrayList();
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(search,
          new ObjectStoreScope(os), SearchMode.ROWS, pageSize, continuable, null)).getEngineSet().iterator(); it.hasNext();)
        rows.add(it.next());
      return rows;
    });
  }

  private static List<String> titles(List rows) {
    List<String> titles = new ArrayList<String>();
    // Each row must carry DocumentTitle, so searches passed here select it.
    for (Object row : rows)
      titles.add(((RepositoryRow) row).getProperties().getStringValue("DocumentTitle"));
    return titles;
  }

  private static EngineObjectImpl fetch(ObjectReferenceBase ref, PropertyFilter filter) throws Exception {
    // Fetches one object through the broker as the administrator; an exception in the single batch
    // entry is rethrown instead of returning an empty result.
    GetObjectResponse r = Host.call(admin, c -> c.getRequestBroker().getObjects(new ClientCallContext(),
        new GetObjectRequest(new ObjectRequest[] { new ObjectRequest(ref, filter, null, null, null) })));
    if (r.getBatch()[0].getException() != null)
      throw r.getBatch()[0].getException();
    return r.getBatch()[0].getEngineObject();
  }

  /** The domain object, to be changed. */
  private static EngineObjectImpl domain() {
    // The domain id is read as the system through GCDHelper, and a fresh instance is built for it
    // with no properties, ready to take changes.
    Id id = (Id) CallState.doAsSystem(() -> GCDHelper.getDomain().getId());
    return ObjectFactory.getInstance(new GlobalIdentity("Domain", id), null, null);
  }

  /** Sends the object's changes as the administrator. */
  private static void save(EngineObjectImpl o) throws Exception {
    // The change request carries the object's pending actions and modified properties, so only
    // what was put since the instance was made is sent.
    ChangeRequest cr = new ChangeRequest(o.getPendingActions(), o.getObjectReference(), null, o.getModifiedProperties(), null, null);
    Host.call(admin, c -> c.getRequestBroker().executeChanges(new ClientCallContext(),
        new ExecuteChangesRequest(new ChangeRequest[] { cr }, false)));
  }
}
