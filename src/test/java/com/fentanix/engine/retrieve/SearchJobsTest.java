/*
 * Drives the engine's search entry points through the connector as the administrator. Each test
 * saves its data with the document, folder and file helpers, then runs executeSearch or
 * getSearchMetadata inside Host.call and checks titles, a distinguished name, a class description
 * or an exception code. The search helper collects everything the returned engine set's iterator
 * yields, and titles reads DocumentTitle from each collected RepositoryRow. Each query narrows its
 * match by a title prefix, a folder path or a literal, so the extra documents each test saves
 * ('other', 'not filed', 'stored miss') are left out of the expected rows.
 */
package com.fentanix.engine.retrieve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.metadatacache.GUIDConstants;

import host.Host;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * executeSearch and getSearchMetadata through the connector: SQL searches page by page and in a
 * folder tree, a stored search, a principal search, class and property descriptions.
 */
public class SearchJobsTest {

  @Test
  public void anSqlSearchGivesTheMatchingRowsPageByPage() throws Exception {
    EngineWorld w = EngineWorld.get();
    document(w, "sql b");
    document(w, "sql a");
    document(w, "other");
    List<Object> rows = new ArrayList<Object>();
    // The request asks for pages of one row (Integer.valueOf(1)) with Boolean.TRUE as the next
    // argument. The test expects getList() to hold only that first page, while iterating the set
    // reaches both matching rows.
    int first = Host.call(w.admin, c -> {
      AbstractEngineSet set = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
          new RepositorySearch("SELECT DocumentTitle FROM Document WHERE DocumentTitle LIKE 'sql%' ORDER BY DocumentTitle", null),
          new ObjectStoreScope(w.objectStore), SearchMode.ROWS, Integer.valueOf(1), Boolean.TRUE, null)).getEngineSet();
      // Taken before the loop below walks the set, so it counts only the rows the set already held
      // when executeSearch returned.
      int size = set.getList().size();
      for (Iterator it = set.iterator(); it.hasNext();)
        rows.add(it.next());
      return size;
    });
    assertEquals(1, first);
    // ORDER BY DocumentTitle puts 'sql a' first although 'sql b' was saved first, and 'other'
    // fails LIKE 'sql%'.
    assertEquals(Arrays.asList("sql a", "sql b"), titles(rows));
  }

  /** INSUBFOLDER runs the session setting the engine gives Oracle first. */
  @Test
  public void aSearchInAFolderTreeFindsTheDocumentsFiledInIt() throws Exception {
    EngineWorld w = EngineWorld.get();
    // 'Tree' sits under the root folder and 'Below' under 'Tree', so the filed document is two
    // levels down and INSUBFOLDER '/Tree' has to reach through the subfolder to find it.
    EngineObjectImpl top = folder(w, "Tree", GUIDConstants.fnId_RootFolder);
    EngineObjectImpl below = folder(w, "Below", top.getObjectId());
    file(w, below, document(w, "filed below"));
    document(w, "not filed");
    // 'not filed' is in no folder, so only the document filed in the subtree is expected.
    assertEquals(Arrays.asList("filed below"), titles(search(w, new RepositorySearch(
        "SELECT DocumentTitle FROM Document WHERE This INSUBFOLDER '/Tree'", null), SearchMode.ROWS)));
  }

  @Test
  public void aStoredSearchRunsTheTemplateItsDocumentHolds() throws Exception {
    EngineWorld w = EngineWorld.get();
    document(w, "stored match");
    document(w, "stored miss");
    // A search template selecting DocumentTitle from Document over all versions, where the title
    // equals 'stored match'.
    String template = "<storedsearch><version dtd=\"3.0\" searchobject=\"3\"/><searchspec versionselection=\"allversions\"><searchclause>"
        + "<selectprop itemid=\"s1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\"/>"
        + "<class symname=\"Document\" objecttype=\"document\"/>"
        + "<where><eq><whereprop itemid=\"w1\" name=\"Title\" objecttype=\"document\" symname=\"DocumentTitle\">"
        + "<propdesc datatype=\"typestring\"/></whereprop><literal>stored match</literal></eq></where>"
        + "</searchclause></searchspec></storedsearch>";
    EngineObjectImpl search = w.newObject("StoredSearch");
    // putContent uploads the template bytes for the search object before it is saved. The value
    // getContinueFrom returns for the first response becomes the Content of the element below,
    // tying the uploaded bytes to it.
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(search.getObjectReference(), true, w.databaseArea, null, "search.xml",
            template.getBytes(StandardCharsets.UTF_8), true, null, null) }))[0].getContinueFrom();
    // A dependent ContentTransfer with the search-template content type, the stored search's only
    // content element.
    EngineObjectImpl element = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    element.getProperties().putValue("ContentType", "application/x-filenet-searchtemplate");
    element.getProperties().putValue("Content", cookie);
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(element);
    search.getProperties().putObjectValue("ContentElements", elements);
    search.getProperties().putValue("DocumentTitle", "a search");
    // Checkin is queued before save, as for the documents document() makes.
    search.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, search);

    // The stored search is referenced through a fresh object fetched by id rather than the saved
    // instance; 'stored miss' fails the template's equality test.
    assertEquals(Arrays.asList("stored match"), titles(search(w, new RepositoryStoredSearch(
        w.object("StoredSearch", search.getObjectId()).getObjectReference(), "Document", null, null), SearchMode.ROWS)));
  }

  /** A search for one user by short name asks the directory for all of a user's properties. */
  @Test
  public void aPrincipalSearchFindsAUserOfTheDirectory() throws Exception {
    EngineWorld w = EngineWorld.get();
    // An exact match on the short name 'carol' under the base dc=example,dc=com. The mode is null,
    // and the search helper gives a PrincipalSearch no object-store scope.
    List<Object> found = search(w, new PrincipalSearch("dc=example,dc=com", "carol", PrincipalSearchType.EXACT,
        PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.NONE, Boolean.TRUE, Boolean.FALSE, null), null);
    assertEquals(1, found.size());
    assertEquals("uid=carol,ou=people,dc=example,dc=com",
        ((EngineObjectImpl) found.get(0)).getProperties().getStringValue("DistinguishedName"));
  }

  /** The directory's five users fill one chunk of the LDAP page size, with nothing left after it. */
  @Test
  public void aPrincipalSearchReadInChunksGivesEachUserOnce() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Cleared in finally so the smaller page size does not carry over to later tests in the same
    // JVM, even when the assertion fails.
    System.setProperty("com.fentanix.engine.security.MaxLdapPageSize", "5");
    try {
      // Empty text with PrincipalSearchType.NONE, sorted ascending by short name; a count of
      // exactly 5 shows no user came back twice.
      List<Object> found = search(w, new PrincipalSearch("dc=example,dc=com", "", PrincipalSearchType.NONE,
          PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.ASCENDING, Boolean.TRUE, Boolean.FALSE, null), null);
      assertEquals(5, found.size());
    } finally {
      System.clearProperty("com.fentanix.engine.security.MaxLdapPageSize");
    }
  }

  @Test
  public void theSearchMetadataDescribesAClassAndItsProperties() throws Exception {
    EngineWorld w = EngineWorld.get();
    PropertyFilter filter = new PropertyFilter();
    // A depth of 2 lets the filter reach from the class description into its PropertyDescriptions,
    // with SymbolicName and DataType included.
    filter.addIncludeProperty(2, null, null, "SymbolicName PropertyDescriptions DataType", null);
    // Only Folder is requested, so the first description the set yields is the one checked.
    EngineObjectImpl folder = (EngineObjectImpl) Host.call(w.admin, c -> c.getRequestBroker().getSearchMetadata(new ClientCallContext(),
        new MetadataSearchRequest(new ObjectStoreScope(w.objectStore), new String[] { "Folder" }, filter)))
        .getClassDescriptionSet().iterator().next();
    assertEquals("Folder", folder.getProperties().getStringValue("SymbolicName"));
    // The loop keeps the last description whose SymbolicName is FolderName; its class name shows
    // that FolderName is a string property.
    PropertyDescription name = null;
    for (Object pd : folder.getProperties().getDependentObjectListValue("PropertyDescriptions"))
      if ("FolderName".equals(((EngineObjectImpl) pd).getProperties().getStringValue("SymbolicName")))
        name = (PropertyDescription) pd;
    assertEquals("PropertyDescriptionString", ((EngineObjectImpl) name).getClassName());
  }

  @Test
  public void aPropertyTheClassDoesNotHaveIsAnsweredWithTheEnginesError() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Document has no property named NoSuchProperty, so executeSearch fails, and the engine's own
    // code arrives in an EngineRuntimeException.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> search(w,
        new RepositorySearch("SELECT NoSuchProperty FROM Document", null), SearchMode.ROWS));
    assertSame(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, e.getExceptionCode());
  }

  /** Runs the search through the connector as the administrator; all it finds. */
  private static List<Object> search(EngineWorld w, Serializable search, SearchMode mode) throws Exception {
    // A PrincipalSearch gets a null scope; every other search is scoped to the world's object
    // store.
    ObjectStoreScope scope = search instanceof PrincipalSearch ? null : new ObjectStoreScope(w.objectStore);
    return Host.call(w.admin, c -> {
      List<Object> found = new ArrayList<Object>();
      // Unlike the first test, page size and the two options after it are null; the loop still
      // collects every item the set's iterator yields.
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(),
          new SearchRequest(search, scope, mode, null, null, null)).getEngineSet().iterator(); it.hasNext();)
        found.add(it.next());
      return found;
    });
  }

  /**
   * Casts each item to RepositoryRow, so it suits only ROWS-mode searches that select
   * DocumentTitle; any other item throws ClassCastException.
   */
  private static List<String> titles(List<Object> rows) {
    List<String> titles = new ArrayList<String>();
    for (Object row : rows)
      titles.add(((RepositoryRow) row).getProperties().getStringValue("DocumentTitle"));
    return titles;
  }

  /**
   * Titles a new Document and queues a Checkin, then saves it as the administrator, so the stored
   * document is checked in.
   */
  private static EngineObjectImpl document(EngineWorld w, String title) throws Exception {
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", title);
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);
    return doc;
  }

  /**
   * Parent is set from a reference fetched by id, so any folder id works, including the root
   * folder's constant.
   */
  private static EngineObjectImpl folder(EngineWorld w, String name, Id parent) throws Exception {
    EngineObjectImpl folder = w.newObject("Folder");
    folder.getProperties().putValue("FolderName", name);
    folder.getProperties().putObjectValue("Parent", w.object("Folder", parent));
    EngineWorld.save(w.admin, folder);
    return folder;
  }

  /**
   * Files the document in the folder: a ReferentialContainmentRelationship whose Tail is the
   * folder and Head the document, named after the document's title.
   */
  private static void file(EngineWorld w, EngineObjectImpl folder, EngineObjectImpl doc) throws Exception {
    EngineObjectImpl rcr = w.newObject("ReferentialContainmentRelationship");
    rcr.getProperties().putObjectValue("Tail", w.object("Folder", folder.getObjectId()));
    rcr.getProperties().putObjectValue("Head", w.object("Document", doc.getObjectId()));
    rcr.getProperties().putValue("ContainmentName", doc.getProperties().getStringValue("DocumentTitle"));
    EngineWorld.save(w.admin, rcr);
  }
}
