/*
 * Runs the text search plug-in end to end through CSEManager. Each test gets a fresh collection in
 * a temporary index area, indexes objects inside beginBatch/endBatch pairs through a
 * CSEIndexProcessing, and then searches with CSEQuery. The setup takes the factory from
 * CSEManager's private static field, so the tests use the plug-in instance that CSEManager loaded.
 * Results are read as object ids, summaries and highlight offsets, and failures as exception codes
 * or as codes passed to a batch status.
 */
package com.fentanix.engine.cbr.spi;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEFactory;
import com.fentanix.engine.cbrspi.CSEIndexBatchStatus;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.cbrspi.CSEIndexProcessing.CSEContentType;
import com.fentanix.engine.cbrspi.CSEQuery;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text search server plug-in as CSEManager loads it by class name: a collection made in an
 * index area folder, objects indexed with their text and properties in batches, then found by the
 * query strings CSEQueryForSPI builds.
 */
public class TextSearchPluginTest {

  /**
   * The local server connection that every test uses; the last test also makes connections of its
   * own.
   */
  private static final CSEConnection LOCAL = new CSEConnection("localhost", 8191, "token", false, false, false);
  /**
   * One object store id shared by every indexed object.
   */
  private static final Id OS = Id.createId();

  /**
   * A new folder for each test, passed as both index area paths, so every test starts with no
   * collection.
   */
  @TempDir
  Path area;

  private CSEFactory factory;
  private CSECollection coll;
  private CSEIndexProcessing indexing;

  @BeforeEach
  void collection() throws Exception {
    assertTrue(CSEManager.hasSPIInstalled());
    // Reflection yields the factory that CSEManager holds, so indexing and queries go through the
    // loaded plug-in.
    Field f = CSEManager.class.getDeclaredField("cseFactory");
    f.setAccessible(true);
    factory = (CSEFactory) f.get(null);
    CSEAdmin admin = CSEManager.getAdmin(LOCAL);
    // The collection must not exist before createCollection; getCollection returns null for an
    // unknown one.
    assertNull(CSEManager.getCollection(LOCAL, "idx", area.toString(), area.toString()));
    admin.createCollection("idx", area.toString(), area.toString(), "test index");
    coll = CSEManager.getCollection(LOCAL, "idx", area.toString(), area.toString());
    indexing = factory.getIndexProcessing(LOCAL, coll, CSEManager.getContentElementsFieldName(), new CSELoggerForSPI());
    // what CSEManager.enableDynamicSummary sets
    indexing.setSummaryLength(0);
    indexing.setHighlightingSupported(true);
    indexing.setNumOfCharactersForHighlighting(CSEManager.defaultDynamicSummarySize);
  }

  private void index(Id id, String content, CSEContentType type, String title) {
    // The byte length is passed as the content size, so it must be measured on the UTF-8 bytes,
    // not on the string.
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    Property[] props = { new PropertyStringImpl("DocumentTitle", title, (byte) 7),
        CSEManager.createDummyDateProperty(new Date()) };
    // XML content is passed with no charset; all other content is passed as UTF-8.
    indexing.indexObjectCreate(id, OS, "os", "Document", new ByteArrayInputStream(bytes), type, bytes.length,
        props, "en", new String[] { "en" }, 4096, type == CSEContentType.XML ? null : "UTF-8");
  }

  private CSEQueryResultSet search(String query, String continueFrom, int rowLimit) {
    // Each search uses a new query object, with highlighting on and 512-character fragments.
    CSEQuery q = factory.getQuery(LOCAL, "idx", area.toString(), area.toString(), new CSELoggerForSPI());
    q.setReturnHighlight(true);
    q.setHighlightFragmentSize(512);
    return q.search(query, "en", true, continueFrom, rowLimit, 10000, true, true, true);
  }

  private List<Id> ids(CSEQueryResultSet rs) {
    List<Id> ids = new ArrayList<Id>();
    // Drains the result set in order; an empty result gives an empty list.
    while (rs.next()) {
      ids.add(rs.getQueriedObjectId());
    }
    return ids;
  }

  @Test
  public void anIndexedTextIsFound() throws Exception {
    Id doc = Id.createId();
    indexing.beginBatch(1, new CSEIndexBatchStatusImpl(null, coll, 1, 60));
    index(doc, "The zebra census counted stripes.", CSEContentType.PLAINTEXT, "Quarterly report");
    indexing.endBatch(false);
    // One committed object after endBatch(false).
    assertEquals(1, coll.getNumberOfObjects());

    CSEQueryResultSet rs = search("zebra", null, 10);
    assertTrue(rs.next());
    assertEquals(doc, rs.getQueriedObjectId());
    assertEquals("The zebra census counted stripes.", CSEManager.getSummary(rs, 512));
    // "The " is four characters, so zebra runs from offset 4 to 9, with the end exclusive.
    assertEquals(Arrays.asList(4, 9),
        HighlightOffsets.getHighlightOffsets(rs.getHighlightStartIndexes(), rs.getHighlightEndIndexes(), 512));
    assertFalse(rs.next());

    // The title is indexed as a property, so quarterly matches it, while zebra appears only in the
    // text and does not match the title.
    assertEquals(Arrays.asList(doc),
        ids(search("DocumentTitle:(quarterly) AND cemp_partition_date:[0000000000 TO 9999999999]", null, 10)));
    assertEquals(Arrays.asList(), ids(search("DocumentTitle:(zebra)", null, 10)));
  }

  @Test
  public void aFailedBatchCommitsNothingAndADeleteRemoves() throws Exception {
    Id doc = Id.createId();
    indexing.beginBatch(1, null);
    index(doc, "zebra", CSEContentType.PLAINTEXT, "t");
    // endBatch(true) drops the batch, so no object is counted.
    indexing.endBatch(true);
    assertEquals(0, coll.getNumberOfObjects());

    indexing.beginBatch(1, null);
    index(doc, "zebra", CSEContentType.PLAINTEXT, "t");
    indexing.endBatch(false);
    // the write-access probe of CSEIndexAreaCache deletes an object that is not there
    CSEIndexBatchStatusImpl status = new CSEIndexBatchStatusImpl(null, coll, 2, 60);
    indexing.beginBatch(2, status);
    indexing.indexObjectDelete(doc, OS, "os", "Document");
    // Deleting an object that was never indexed must not fail the batch, as the status recording
    // no unrecoverable error shows.
    indexing.indexObjectDelete(Id.ZERO_ID, Id.ZERO_ID, "IndexWriteText", "IndexWriteText");
    indexing.endBatch(false);
    assertNull(status.getUnrecoverableError());
    assertEquals(Arrays.asList(), ids(search("zebra", null, 10)));
  }

  @Test
  public void malformedXmlIsReportedAndTheObjectStaysFindableByItsProperties() throws Exception {
    final List<String> codes = new ArrayList<String>();
    // Records every code passed to error, info or warn, so the test can count them.
    CSEIndexBatchStatus status = new CSEIndexBatchStatus() {
      public void error(Id ipo, Id objectStore, EngineRuntimeException ere, String errorCode) { codes.add(errorCode); }
      public void info(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode) { codes.add(errorCode); }
      public void warn(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode) { codes.add(errorCode); }
      public int getWaitInterval() { return 100; }
    };
    Id doc = Id.createId();
    indexing.beginBatch(1, status);
    index(doc, "<a><b>zebra</a>", CSEContentType.XML, "Broken feed");
    indexing.endBatch(false);
    // Exactly one code is reported for the broken XML, and CSEIndexBatchStatusImpl maps it to
    // MALFORMED_XML.
    assertEquals(1, codes.size());
    assertEquals(IndexingFailureCode.MALFORMED_XML, new CSEIndexBatchStatusImpl(null, coll, 1, 60).mapFailure(codes.get(0)));
    // The properties are indexed despite the bad content, so a title search still finds the
    // object.
    assertEquals(Arrays.asList(doc), ids(search("DocumentTitle:(feed)", null, 10)));
  }

  @Test
  public void aContinuedSearchStartsAfterTheRowsRead() throws Exception {
    indexing.beginBatch(2, null);
    index(Id.createId(), "zebra", CSEContentType.PLAINTEXT, "a");
    index(Id.createId(), "zebra zebra", CSEContentType.PLAINTEXT, "b");
    indexing.endBatch(false);
    // A row limit of 1 returns one of the two matches together with a continueFrom marker.
    CSEQueryResultSet first = search("zebra", null, 1);
    assertTrue(first.next());
    Id firstId = first.getQueriedObjectId();
    String continueFrom = first.getContinueFrom();
    assertFalse(first.next());
    // Resuming from the marker yields the other object, not the first one again.
    List<Id> rest = ids(search("zebra", continueFrom, 1));
    assertEquals(1, rest.size());
    assertNotEquals(firstId, rest.get(0));
  }

  @Test
  public void anInvalidQueryIsRefused() {
    // The unbalanced parenthesis gives CBR_INVALID_SEARCH rather than an empty result.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> search("DocumentTitle:(zebra", null, 10));
    assertEquals(ExceptionCode.CBR_INVALID_SEARCH, e.getExceptionCode());
  }

  @Test
  public void aServerOnAnotherMachineOrShutDownIsAConnectFailure() {
    // With no server at this host, isServerUp is false, and getCollection throws an error that
    // TextSearchServerCache classes as a connect failure.
    CSEConnection remote = new CSEConnection("192.0.2.1", 8191, "token", false, false, false);
    assertFalse(CSEManager.getAdmin(remote).isServerUp());
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> CSEManager.getCollection(remote, "idx", area.toString(), area.toString()));
    assertTrue(TextSearchServerCache.isTextSearchServerConnectFailure(e));

    // A second local server on port 8192 is up until shutdown, after which it reports down.
    CSEConnection other = new CSEConnection("localhost", 8192, "token", false, false, false);
    CSEAdmin admin = CSEManager.getAdmin(other);
    assertTrue(admin.isServerUp());
    admin.shutdown();
    assertFalse(admin.isServerUp());
  }
}
