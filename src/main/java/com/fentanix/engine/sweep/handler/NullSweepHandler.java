/*
 * Implements a sweep handler that does no real work on its candidates: it returns one result per
 * candidate, chosen from instructions held in serialized properties, or it runs a paged query
 * benchmark instead, either against the object store's database or through the API. On the first
 * processObjects call it works out the sweep Id and object store from the policy and fetches a
 * Document with that Id. It then deserializes that Document's first content element into
 * Properties through a class filter and copies the values into instance fields, which later calls
 * reuse. The JDBC path loops jdbcQueryTest over _jdbcQueryTest, one local transaction per batch.
 * The API path loops apiQueryTest over _apiQueryTest and, when asked, apiTestLoadObjects. Both
 * paths advance by the highest Id seen and record counts in PCH counters when PCH is running, and
 * a static semaphore set by useSemaphore is shared by every instance.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

/**
 * Keeps its control settings in per-instance fields that are filled once and then read by every
 * later processObjects call, so one instance keeps one behaviour for its lifetime; query settings
 * the control omits keep the DocVersion table and Document class defaults below.
 */
public class NullSweepHandler extends SweepHandlerBase {

  private static Logger logger = Logger.getLogger(NullSweepHandler.class, SubSystem.SweepFramework);

  /** Pass/fail/ignore instructions. */
  public static final String PROP_PASS_FAIL_IGNORE = "PASS.FAIL.IGNORE";

  /** String for fail reason. */
  public static final String PROP_FAILURE_REASON = "REASON.TEXT";

  /** Indicate if the Sweep Handler should throw an exception (for test purposes). */
  public static final String PROP_THROW_EXCEPTION = "THROW.EXCEPTION";

  /** Extra time for the sweep handler to sleep. */
  public static final String PROP_DELAY_RESPONSE = "DELAY.RESPONSE";

  /**
   * Boolean key whose presence alone selects the JDBC branch and its keys; when it is present,
   * none of the API keys are read.
   */
  public static final String PROP_JDBC_QUERY_TEST = "JDBC.QUERY.TEST";

  /**
   * Comma-separated column list placed verbatim after SELECT; it must include object_id for paging
   * to go past the first batch, because the next start key is read from that column.
   */
  public static final String PROP_JDBC_QUERY_SELECTION_LIST = "JDBC.SELECTION.LIST";

  /**
   * Table name placed verbatim after FROM in the JDBC test query.
   */
  public static final String PROP_JDBC_QUERY_TABLE_NAME = "JDBC.TABLE.NAME";

  /**
   * Row limit per JDBC batch; values of zero or less keep the default of 2000.
   */
  public static final String PROP_JDBC_QUERY_SIZE = "JDBC.QUERY.BATCH.SIZE";

  /**
   * Boolean; when true, each column other than object_id is also read with getString after its
   * typed read.
   */
  public static final String PROP_JDBC_COL_TO_STRING = "JDBC.COLUMN.TOSTRING";

  /**
   * Boolean that is read only when JDBC.QUERY.TEST is absent from the control.
   */
  public static final String PROP_API_QUERY_TEST = "API.QUERY.TEST";

  /**
   * Row limit per API batch, which is also the length of the array that holds fetched documents;
   * values of zero or less keep 2000.
   */
  public static final String PROP_API_QUERY_SIZE = "API.QUERY.BATCH.SIZE";

  /**
   * Boolean; when true, the documents of each API batch are loaded again by Id through
   * apiTestLoadObjects.
   */
  public static final String PROP_API_LOAD_OBJECTS = "API.LOAD.OBJECTS";

  /**
   * Boolean that wraps each load batch in an object cache mark and release; it is read in both the
   * JDBC and the API branch.
   */
  public static final String PROP_API_LOAD_MARK_CACHE = "API.LOAD.MARK.CACHE";

  /** Classes a control of serialized properties holds: the properties, their scalar and list values. */
  private static final ObjectInputFilter CONTROL_FILTER = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;com.fentanix.api.util.Id;com.fentanix.apiimpl.property.*;"
          + "com.fentanix.apiimpl.collection.*;com.fentanix.apiimpl.core.ListImpl;"
          + "com.fentanix.apiimpl.constants.ListMode;!*");

  /**
   * Static, so a single semaphore is shared by all instances; it is null until useSemaphore is
   * called, and each later call replaces it.
   */
  private static SweepHandlerSemaphore semaphore = null;

  /** Sweep handler properties already loaded? Runs once per Sweep Handler. */
  private boolean controlLoaded = false;

  /** Return failure for all candidates? */
  private boolean failAll = false;

  /** Return success for all candidates? */
  private boolean passAll = false;

  /** Return the ignore result for all candidates? */
  private boolean ignoreAll = false;

  /** Failure all and do not retry? */
  private boolean failNoRetry = false;

  /**
   * Set if sweep mode is SweepMode.SWEEP_MODE_PREVIEW_COUNTERS_ONLY. Can be overridden by
   * PASS.FAIL.IGNORE.
   */
  private boolean selectPreview = false;

  /**
   * Set if sweep mode is SweepMode.SWEEP_MODE_PREVIEW. Can be overridden by PASS.FAIL.IGNORE.
   */
  private boolean selectPreviewReport = false;

  /** Failure reason text (used with failure results). */
  private String failReasonText = "?";

  /** Flag to indicate if an exception should be thrown (test purposes). */
  private boolean throwException = false;

  /** Flag time to delay response. */
  private long delayMs = 0;

  /** Flag to run candidates through filterObject. */
  private boolean runObjectsThruFilter = false;

  /** Flag to perform a simple direct-jdbc query test. */
  private boolean jdbcQueryTest = false;

  /** Column list to fetch in the jdbc query test. */
  private String jdbcSelectionList =
      "epoch_id, object_id, storage_area_id, "
      + "replication_group_id, checked_in_date, create_date, "
      + "is_reserved, mime_type, security_id, reservation_type, "
      + "content_retention_date, version_status, "
      + "is_current, object_class_id, security_folder_id";

  /** Table name (e.g., DocVersion or Document) for fetch in the jdbc query test. */
  private String jdbcTableName = "DocVersion";

  /** Fetch batch size to use for query test. */
  private int jdbcBatchSize = 2000;

  /** Perform getString on received column. */
  private boolean jdbcColToString = false;

  /** Flag to perform a simple API query test. */
  private boolean apiQueryTest = false;

  /** Fetch batch size to use for query test. */
  private int apiBatchSize = 2000;

  /** Attempt to load the objects found by a query. */
  boolean testLoadObject = false;

  /** Mark the object cache when loading test objects. */
  boolean loadMarkCache = false;

  /** Referral extraction test flag. */
  boolean referralExtractionTest = false;

  /** Query class to test. */
  private String apiQueryClassName = "Document";

  /** Properties to fetch from the object, or head row for select. */
  private String apiQuerySelectionList =
      "Id, StorageArea, ReplicationGroup, DateCheckedIn, DateCreated, "
          + "IsReserved, MimeType, Owner, ReservationType, "
          + "CmRetentionDate, VersionStatus";

  /**
   * Builds a semaphore with the given permit count and name and installs it for every instance,
   * including ones created earlier, because the field is static.
   */
  public static void useSemaphore(int permits, String name) {
    semaphore = new SweepHandlerSemaphore(permits, name);
  }

  /**
   * Returns the shared semaphore, or null when useSemaphore has not been called.
   */
  @Override
  public SweepHandlerSemaphore getHandlerSemaphore() {
    return semaphore;
  }

  /**
   * Perform the actual sweep operation for a set of candidate CE objects. When complete return an
   * array of SweepHandlerResult.
   *
   * @param policy CmSweepPolicy subclass instance being executed
   * @param candidateObjectsIPO candidate CE objects
   * @return Array of SweepHandlerResult object containing one SweepHandlerResult
   *     per CE object.
   */
  @Override
  public SweepHandlerResult[] processObjects(
      EngineObject policy, IndependentlyPersistableObject[] candidateObjectsIPO) {

    logger.traceDetail("NullSweepHandler.processObjects");

    // Both names refer to the same array; the EngineObject view is used for logging and counting.
    EngineObject[] candidateObjects = candidateObjectsIPO;
    // Stays NORMAL for a CmQueueSweep, since only job and subscription policies supply a mode
    // below.
    SweepMode sweepMode = SweepMode.SWEEP_MODE_NORMAL;

    ObjectStore os = null;
    Id sweepId = null;

    // A job supplies its own Id, object store and mode directly.
    if (policy instanceof CmSweepJob) {
      sweepId = ((CmSweepJob) policy).get_Id();
      os = ((CmSweepJob) policy).getObjectStore();
      sweepMode = ((CmSweepJob) policy).get_SweepMode();
    } else {
      if (policy instanceof CmQueueSweep) {
        // CmQueueSweep policy object is an operating sweep and may be used as a control object
        sweepId = ((CmQueueSweep) policy).get_Id();
        os = ((CmQueueSweep) policy).getObjectStore();

      } else {
        // policy object is a subscription: want the control sweep, not the sweep or the
        // Sweep Handler...  Use the first control sweep in the subscriptions list.

        CmSweepRelationshipSet subscribers = ((CmSweepPolicy) policy).get_SweepSubscriptions();
        Iterator it = subscribers.iterator();
        // Only the first subscription is consulted. With none, sweepId and os stay null, the fetch
        // below fails inside its try, the Throwable handler logs it and the defaults apply.
        if (it.hasNext()) {
          CmSweepRelationship r = (CmSweepRelationship) it.next();
          CmPolicyControlledSweep sweep = r.get_Sweep();
          sweepId = sweep.get_Id();
          os = sweep.getObjectStore();
        }

        // The mode comes from the subscription policy itself, not from the subscribed sweep.
        sweepMode = ((CmSweepPolicy) policy).get_SweepMode();
      }
    }

    // controlLoaded is set after this block whether loading worked or not, so a failed load is not
    // retried and the defaults stay for this instance.
    if (!controlLoaded) {
      // try loading the control object and properties
      Properties props = null;

      try {
        // The control is a Document whose Id equals the sweep's Id, fetched with no property
        // filter.
        Document control = (Document) os.fetchObject("Document", sweepId, null);

        logger.traceDetail("NullSweepHandler operating in smoke test mode, sweepId=" + sweepId);

        // assume the single content element is the control (serialized properties)

        ContentElementList ceList = control.get_ContentElements();
        // Only content element 0 is used, and its reported size fixes the buffer length.
        ContentTransfer element = (ContentTransfer) ceList.get(0);
        int bufferSize = element.get_ContentSize().intValue();
        byte[] buffer = new byte[bufferSize];

        InputStream controlStream = control.accessContentStream(0);
        try {
          int bytesRead = 0;
          int n;
          // A read may return fewer bytes than asked for, so the loop keeps filling from the
          // current offset until the buffer is full or a read returns nothing. For a 1000-byte
          // control delivered as 600 then 400 bytes, reads start at offsets 0 and 600 and the loop
          // stops at 1000.
          while (bytesRead < bufferSize
              && (n = controlStream.read(buffer, bytesRead, bufferSize - bytesRead)) > 0) {
            bytesRead += n;
          }
          // A short read means the content ended early; the control is then ignored and props
          // stays null.
          if (bytesRead != bufferSize) {
            logger.traceDetail(
                "NullSweepHandler failed to load control object, using default parameters");
          } else {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
            ObjectInputStream objectIn = new ObjectInputStream(byteIn);
            // The filter must be set before readObject. A class outside the allowed patterns is
            // rejected with an InvalidClassException, which is an IOException, so it lands in the
            // IOException handler and the defaults stay in place.
            objectIn.setObjectInputFilter(CONTROL_FILTER);
            // If the stream holds some other type, the cast throws ClassCastException, which the
            // Throwable handler catches.
            props = (Properties) objectIn.readObject();
          }
        } finally {
          // Closed in finally so the content stream is released even when deserialization throws.
          controlStream.close();
        }
      } catch (EngineRuntimeException e) {
        // Each handler only logs; props stays null and the fields keep their defaults. Exceptions
        // thrown by the pass/fail block below are outside this try and do propagate.
        logger.error("NullSweepHandler failed to load control object, using default parameters", e);
      } catch (IOException ioe) {
        logger.error(
            "NullSweepHandler failed to read content from control, using default parameters", ioe);
      } catch (ClassNotFoundException cnfe) {
        logger.error(
            "NullSweepHandler failed to read properties from control, using default parameters",
            cnfe);
      } catch (Throwable t) {
        logger.error(
            "NullSweepHandler failed to read properties from control, using default parameters", t);
      }

      if (props != null) {
        // test pass/fail/ignore instructions

        String pfi = props.getStringValue(PROP_PASS_FAIL_IGNORE);
        if (pfi.compareTo("P") == 0) {
          passAll = true;
        } else if (pfi.compareTo("F") == 0) {
          failAll = true;
        } else if (pfi.compareTo("FN") == 0) {
          failAll = true;
          failNoRetry = true;
        } else if (pfi.compareTo("I") == 0) {
          ignoreAll = true;
        } else if (pfi.compareTo("T") == 0) {
          // T throws unless the sweep runs in preview-counters-only mode. Because controlLoaded is
          // not yet set at that point, the next call reads the control again and throws again.
          if (!sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW_COUNTERS_ONLY)) {
            throw new EngineRuntimeException(
                ExceptionCode.E_UNEXPECTED,
                "PASS.FAIL.IGNORE [" + pfi + "] invalid except in preview counters mode");
          }
        } else if (pfi.compareTo("T+") == 0) {
          // T+ likewise requires full preview mode and throws on every call otherwise.
          if (!sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW)) {
            throw new EngineRuntimeException(
                ExceptionCode.E_UNEXPECTED,
                "PASS.FAIL.IGNORE [" + pfi + "] invalid except in preview mode");
          }
        }

        // These three keys are read without an isPropertyPresent check, unlike the query keys
        // below.
        failReasonText = props.getStringValue(PROP_FAILURE_REASON);

        throwException = props.getBooleanValue(PROP_THROW_EXCEPTION);

        delayMs = props.getInteger32Value(PROP_DELAY_RESPONSE).intValue();

        // test for direct jdbc, or API form querying

        if (props.isPropertyPresent(PROP_JDBC_QUERY_TEST)) {
          // Presence of the key picks the JDBC branch even when its value is false; in that case
          // no JDBC test runs and the API keys are still skipped.
          jdbcQueryTest = props.getBooleanValue(PROP_JDBC_QUERY_TEST);

          // testing is for select statements

          if (jdbcQueryTest) {

            if (props.isPropertyPresent(PROP_JDBC_QUERY_SELECTION_LIST)) {
              String selectionValue = props.getStringValue(PROP_JDBC_QUERY_SELECTION_LIST);
              // A null value keeps the default column list.
              if (selectionValue != null) jdbcSelectionList = selectionValue;
            }

            if (props.isPropertyPresent(PROP_JDBC_QUERY_TABLE_NAME)) {
              String tableValue = props.getStringValue(PROP_JDBC_QUERY_TABLE_NAME);
              if (tableValue != null) jdbcTableName = tableValue;
            }

            if (props.isPropertyPresent(PROP_JDBC_QUERY_SIZE)) {
              int batchValue = props.getInteger32Value(PROP_JDBC_QUERY_SIZE);
              // Only positive sizes are taken: a value of 500 replaces 2000, while 0 or -5 leave
              // 2000.
              if (batchValue > 0) jdbcBatchSize = batchValue;
            }

            if (props.isPropertyPresent(PROP_JDBC_COL_TO_STRING)) {
              jdbcColToString = props.getBooleanValue(PROP_JDBC_COL_TO_STRING);
            }

            if (props.isPropertyPresent(PROP_API_LOAD_MARK_CACHE)) {
              loadMarkCache = props.getBooleanValue(PROP_API_LOAD_MARK_CACHE);
            }
          }
        } else if (props.isPropertyPresent(PROP_API_QUERY_TEST)) {
          // Reached only when the control has no JDBC.QUERY.TEST key at all.
          apiQueryTest = props.getBooleanValue(PROP_API_QUERY_TEST);

          // testing is for select statements

          if (apiQueryTest) {
            if (props.isPropertyPresent(PROP_API_QUERY_SIZE)) {
              int batchValue = props.getInteger32Value(PROP_API_QUERY_SIZE);
              if (batchValue > 0) apiBatchSize = batchValue;
            }

            if (props.isPropertyPresent(PROP_API_LOAD_OBJECTS)) {
              // This field is what processObjects later passes to apiQueryTest as its
              // testLoadObject argument.
              testLoadObject = props.getBooleanValue(PROP_API_LOAD_OBJECTS);
            }

            if (props.isPropertyPresent(PROP_API_LOAD_MARK_CACHE)) {
              loadMarkCache = props.getBooleanValue(PROP_API_LOAD_MARK_CACHE);
            }
          }
        }
      }

      controlLoaded = true;
    }

    // The mode flags are checked on every call but are only ever set to true, never cleared; when
    // results are chosen they rank below pass, fail and ignore.
    if (sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW_COUNTERS_ONLY)) {
      selectPreview = true;
    }

    if (sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW)) {
      selectPreviewReport = true;
    }

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail(
          "passAll="
              + passAll
              + ", failAll="
              + failAll
              + ", ignoreAll="
              + ignoreAll
              + ", failNoRetry="
              + failNoRetry
              + ", failReasonText="
              + failReasonText
              + ", throwException="
              + throwException
              + ", delayMs="
              + delayMs
              + ", jdbcSelectionList="
              + jdbcSelectionList
              + ", jdbcTableName="
              + jdbcTableName
              + ", jdbcBatchSize="
              + jdbcBatchSize
              + ", apiQueryTest="
              + apiQueryTest
              + ", apiBatchSize="
              + apiBatchSize
              + ", testLoadObject="
              + testLoadObject
              + ", loadMarkCache="
              + loadMarkCache
              + ", referralExtractionTest="
              + referralExtractionTest);
    }

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail(
          "NullSweepHandler.processObjects, policy="
              + policy.toString()
              + ", candidateObjects="
              + candidateObjects.length);

      if (policy instanceof CmSweepJob) {
        logger.traceDetail("policy is CmSweepJob");
      } else if (policy instanceof CmQueueSweep) {
        logger.traceDetail("policy is CmQueueSweep");
      } else if (policy instanceof CmSweepPolicy) {
        logger.traceDetail("policy is CmSweepPolicy");
      } else {
        logger.error("policy is of an unexpected class: " + policy.toString());
      }

      // List the candidate objects

      for (int i = 0; i < candidateObjects.length; i++) {
        EngineObject o = candidateObjects[i];
        Properties p = o.getProperties();

        logger.traceDetail(
            "EngineObject[" + i + "] " + o.getClassName() + ", Id=" + p.getIdValue("Id"));
      }
    }

    // The ArithmeticException is thrown before any results are allocated, so the caller receives
    // no results for this batch.
    if (throwException) {
      // deliberate division by zero to raise an ArithmeticException
      int divisor = 43;
      divisor -= 43;
      int quotient = 43 / divisor;
    }

    // An interrupt ends the sleep early and restores the thread's interrupt flag so callers can
    // still see it; any other Throwable from the sleep is discarded.
    if (delayMs > 0) {
      try {
        logger.traceDetail("sleeping for " + delayMs + " milliseconds");
        Thread.sleep(delayMs);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      } catch (Throwable t) {
      }
    }

    // Allocate SweepHandlerResult objects, one per candidate object

    int candidateCount = candidateObjects.length;

    // Allocated before the test branches, so both test paths still return one result per
    // candidate, each left as allocated.
    SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateCount);

    // The JDBC test runs instead of the pass/fail handling, not alongside it, and it repeats on
    // every call because jdbcQueryTest stays true.
    if (jdbcQueryTest) {
      logger.traceDetail("special test case : JDBC direct database query test");
      // The policy is cast to IndependentObject to read its object store identity. That identity
      // becomes an Id used to look up the store's cache entry, whose name keys the PCH counters.
      ObjectReference objref = ((IndependentObject) policy).getObjectReference();
      String osId = objref.getObjectStoreIdentity();

      Id objectStoreId = new Id(osId);
      ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
      String objectStoreName = osc.getObjectStoreName();

      jdbcQueryTest(objectStoreId, objectStoreName, jdbcTableName, jdbcSelectionList, jdbcBatchSize);

      return results;
    }

    // Reached only when the JDBC test is off; its results likewise stay as allocated.
    if (apiQueryTest) {
      logger.traceDetail("special test case : API query test");
      ObjectReference objref = ((IndependentObject) policy).getObjectReference();
      String osId = objref.getObjectStoreIdentity();
      Id objectStoreId = new Id(osId);
      ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
      String objectStoreName = osc.getObjectStoreName();

      apiQueryTest(
          objectStoreId,
          objectStoreName,
          apiQueryClassName,
          apiQuerySelectionList,
          apiBatchSize,
          testLoadObject,
          osc);

      return results;
    }

    // Each candidate's result follows the first rule that matches, in this order: filter, pass,
    // fail, ignore, preview counters, preview report. For example, a control of F in preview
    // counters mode fails every candidate with failReasonText, because failAll ranks above
    // selectPreview.
    for (int i = 0; i < results.length; i++) {
      if (runObjectsThruFilter) {
        // filterObject from the base class decides for each candidate: true maps to PROCESSED and
        // false to IGNORED.
        if (filterObject(policy, candidateObjectsIPO[i])) {
          results[i].set(SweepHandlerResult.PROCESSED);
        } else {
          results[i].set(SweepHandlerResult.IGNORED);
        }
      } else if (passAll) {
        results[i].set(SweepHandlerResult.PROCESSED);
      } else if (failAll) {
        if (failNoRetry) {
          // FN gives FAILED_NO_RETRY and plain F gives FAILED; both carry the reason text.
          results[i].set(SweepHandlerResult.FAILED_NO_RETRY, failReasonText);
        } else {
          results[i].set(SweepHandlerResult.FAILED, failReasonText);
        }
      } else if (ignoreAll) {
        // ignored candidates keep their allocated result
      } else if (selectPreview) {
        results[i].set(SweepHandlerResult.SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE);
      } else if (selectPreviewReport) {
        // In full preview mode the reason text is attached to the selected result as well.
        results[i].set(SweepHandlerResult.SELECTED_IN_PREVIEW_MODE, failReasonText);
      }
    }

    return results;
  }

  /**
   * Pages through the table in object_id order, calling _jdbcQueryTest once per batch in its own
   * local transaction, and stops when a batch yields no next key. With 4500 rows and a batch size
   * of 2000 it runs four queries returning 2000, 2000, 500 and 0 rows, so the final empty query is
   * what ends the loop.
   */
  private void jdbcQueryTest(
      Id osId, String objectStoreName, String tableName, String selectionList, int batchSize) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail(
          "jdbcQueryTest, tableName=" + tableName + ", selectionList=" + selectionList);
    }

    String pchName = "JDBC Query Test: " + tableName;
    String pchStatementsProcessed = "Statements processed";
    String pchRowsProcessed = "Rows selected";

    Duration pchStmts = null;
    Event pchRows = null;

    // When PCH is running, the counters are looked up once per test call under the object store's
    // name, a Sweep Framework container and a per-table name. When it is not, all of them stay
    // null and every counter call below is skipped.
    if (PCH.isRunning) {
      Container c =
          PCH.lookupChildContainerByObjectStore(
              objectStoreName, "Sweep Framework", pchName);

      Event e = PCH.lookupUserEventByContainer(c, pchStatementsProcessed);
      pchStmts = PCH.lookupDurationByEvent(e, "Duration");

      pchRows = PCH.lookupUserEventByContainer(c, pchRowsProcessed);
    }

    long startTm = System.currentTimeMillis();
    int totalRows = 0;

    // Paging starts from Id.ZERO_ID, and each later batch asks for object_id values greater than
    // the last one the previous batch read.
    Id lastId = Id.ZERO_ID;

    while (true) {
      DBContext dbC = null;

      try {
        // The statement duration covers both the transaction start and the query; if either
        // throws, stop is skipped for that batch.
        if (pchStmts != null) pchStmts.start();

        // A fresh local transaction is opened for each batch. The callee commits or rolls it back,
        // and close in finally runs even when the callee throws.
        dbC = CallState.getCallContext().beginLocalTransaction(osId);

        Object[] rsvp = _jdbcQueryTest(dbC, lastId, tableName, selectionList, batchSize);

        int rowCount = ((Integer) rsvp[0]).intValue();
        lastId = (Id) rsvp[1];

        if (pchStmts != null) pchStmts.stop(true);
        if (pchRows != null) pchRows.recordEvent(rowCount);

        totalRows += rowCount;

        // A null key means the batch read no object_id value; its row count has already been added
        // to the total.
        if (lastId == null) break;
      } finally {
        if (dbC != null) {
          dbC.close();
        }
      }
    }

    // The elapsed time spans the whole loop, including transaction setup and PCH bookkeeping, not
    // just query time.
    logger.traceSummary(
        "JDBC test selected "
            + totalRows
            + " rows in "
            + (System.currentTimeMillis() - startTm)
            + " milliseconds");
    logger.traceSummary("TABLE: " + tableName + ", COLUMNS: " + selectionList);
  }

  /**
   * Runs one batch query and reads every column of every row with a getter matched to its JDBC
   * type. Returns a two-element array: the row count as an Integer, and the object_id of the last
   * row read as an Id, or null when no object_id was read.
   */
  private Object[] _jdbcQueryTest(
      DBContext dbC, Id lastId, String tableName, String selectionList, int batchSize) {
    // Both flags are fixed true here, so every row and every column is read.
    boolean fetchRows = true;
    boolean fetchCols = true;
    boolean verbose = logger.isDetailTraceEnabled();

    String sql = "SELECT ";

    // Each database type limits rows in its own syntax: FETCH FIRST n ROWS ONLY for DB2 and TOP n
    // for SQL Server. With the defaults on SQL Server the statement is SELECT TOP 2000 followed by
    // the column list, FROM DocVersion WHERE object_id > ? ORDER BY object_id.
    if (dbC.getDBType() == DatabaseType.DB2) {
      sql =
          sql
              + selectionList
              + " FROM "
              + tableName
              + " WHERE object_id > ? ORDER BY object_id "
              + " FETCH FIRST "
              + batchSize
              + " ROWS ONLY ";
    }

    if (dbC.getDBType() == DatabaseType.MSSQL) {
      sql =
          sql
              + "TOP "
              + batchSize
              + " "
              + selectionList
              + " FROM "
              + tableName
              + " WHERE object_id > ? ORDER BY object_id";
    }

    // Oracle applies ROWNUM before ORDER BY at the same query level, so the ordered query is
    // nested and ROWNUM then limits its sorted output; the outer select repeats the column list.
    if (dbC.getDBType() == DatabaseType.ORACLE) {
      sql =
          sql
              + selectionList
              + " FROM (SELECT "
              + selectionList
              + " FROM "
              + tableName
              + " WHERE object_id > ? ORDER BY object_id) "
              + " WHERE ROWNUM <= "
              + batchSize;
    }

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("SQL> " + sql);
    }

    Connection c = dbC.getDBConnection();

    // The start key is bound as the Id's raw bytes, the same form in which object_id is read back
    // below.
    byte[] objectIdBytes = lastId.getBytes();

    PreparedStatement selectStmt = null;

    // rollback stays true until executeQuery succeeds, and after that the finally block commits,
    // even if reading a later row throws; only a failed prepare, bind or execute leads to a
    // rollback.
    boolean rollback = true;
    int rowCount = 0;
    byte[] lastObjectIdBytes = null;

    try {
      selectStmt = c.prepareStatement(sql);
      selectStmt.setBytes(1, objectIdBytes);

      // The result set is not closed on its own; it is closed when the statement is closed in
      // finally, since JDBC closes a statement's current result set along with it.
      ResultSet rs = selectStmt.executeQuery();

      if (verbose) logger.traceDetail("executed query");

      rollback = false;

      if (fetchRows) {
        ResultSetMetaData metadata = rs.getMetaData();

        int cols = metadata.getColumnCount();

        while (rs.next()) {
          rowCount++;

          if (fetchCols) {
            for (int i = 1; i <= cols; i++) {
              String colName = metadata.getColumnName(i);

              // object_id is matched by name without regard to case and recorded for every row;
              // because rows come ordered by object_id, the last row leaves the highest key.
              if (colName.compareToIgnoreCase("object_id") == 0) {
                lastObjectIdBytes = rs.getBytes(i);
                if (verbose) logger.traceDetail(colName + "(" + i + ") : " + new Id(lastObjectIdBytes));
                continue;
              }

              // Column types not listed in the switch abort the batch with a RuntimeException, and
              // the transaction is still committed because rollback is already false.
              int type = metadata.getColumnType(i);

              switch (type) {
                case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.VARBINARY:
                  {
                    byte[] bytesValue = rs.getBytes(i);
                    if (verbose) logger.traceDetail(colName + " BYTES="
                        + (bytesValue == null ? "null" : String.valueOf(bytesValue.length)));
                    break;
                  }
                case java.sql.Types.TIMESTAMP:
                  {
                    Date dateValue = rs.getTimestamp(i);
                    if (verbose) logger.traceDetail(colName + " DATE=" + dateValue);
                    break;
                  }
                case java.sql.Types.INTEGER:
                case java.sql.Types.NUMERIC:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.TINYINT:
                  {
                    // INTEGER, NUMERIC, SMALLINT and TINYINT columns are all read through getLong.
                    long longValue = rs.getLong(i);
                    if (verbose) logger.traceDetail(colName + " INT=" + longValue);
                    break;
                  }
                case java.sql.Types.DOUBLE:
                  {
                    double doubleValue = rs.getDouble(i);
                    if (verbose) logger.traceDetail(colName + " FLOAT=" + doubleValue);
                    break;
                  }
                case java.sql.Types.BLOB:
                  {
                    Blob blobValue = rs.getBlob(i);
                    if (verbose) logger.traceDetail(colName + " BLOB=" + blobValue);
                    break;
                  }
                case java.sql.Types.CLOB:
                  {
                    Clob clobValue = rs.getClob(i);
                    if (verbose) logger.traceDetail(colName + " CLOB=" + clobValue);
                    break;
                  }
                case java.sql.Types.VARCHAR:
                case java.sql.Types.CHAR:
                case java.sql.Types.NVARCHAR:
                  {
                    String strValue = rs.getString(i);
                    if (verbose) logger.traceDetail(colName + " STRING=" + strValue);
                    break;
                  }
                default:
                  logger.traceDetail("***unknown type: " + type + " " + colName);
                  throw new RuntimeException(
                      "Row "
                          + new Id(lastObjectIdBytes)
                          + " - invalid column type: "
                          + type
                          + " name="
                          + colName);
              }

              // The extra getString reads the same column a second time through the driver's
              // string conversion.
              if (jdbcColToString) {
                String colAsString = rs.getString(i);
                if (verbose) logger.traceDetail(" getString=" + colAsString);
              }
            }
          }
        }
      }
    } catch (SQLException e) {
      // An SQLException from the query or from reading rows is wrapped in a RuntimeException,
      // which propagates after the finally block has committed or rolled back.
      logger.traceDetail("Failed: " + sql + " : " + e.getLocalizedMessage());
      throw new RuntimeException("Failed: " + sql + " : " + e.getLocalizedMessage(), e);
    } finally {
      // Closing the statement and ending the transaction share one try, so an SQLException from
      // close skips the commit or rollback and is wrapped.
      try {
        if (selectStmt != null) {
          selectStmt.close();
          selectStmt = null;
        }

        if (rollback) {
          if (verbose) logger.traceDetail("rollback transaction");
          dbC.rollbackConnection();
        } else {
          if (verbose) logger.traceDetail("commit transaction");
          dbC.commitConnection();
        }
      } catch (SQLException e) {
        logger.traceDetail("Failed to commit/rollback the transaction: " + e.getLocalizedMessage());
        throw new RuntimeException(
            "Failed to commit/rollback the transaction: " + e.getLocalizedMessage(), e);
      }
    }

    Object[] rsvp = new Object[2];
    rsvp[0] = Integer.valueOf(rowCount);
    rsvp[1] = null;

    // With no rows, or with no object_id column, the second element stays null, and that ends the
    // caller's loop.
    if (lastObjectIdBytes != null) {
      rsvp[1] = new Id(lastObjectIdBytes);
    }

    return rsvp;
  }

  /**
   * Works like jdbcQueryTest but through the engine's query API. Each batch calls _apiQueryTest,
   * and when testLoadObject is set the batch's documents are reloaded by Id through
   * apiTestLoadObjects; there is no explicit transaction per batch.
   */
  private void apiQueryTest(
      Id osId,
      String objectStoreName,
      String className,
      String selectionList,
      int batchSize,
      boolean testLoadObject,
      ObjectStoreCache osc) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("apiQueryTest, className=" + className + ", selectionList=" + selectionList);
    }

    // The ObjectStore is built from the domain and the store Id rather than taken from the policy.
    ObjectStore os = getObjectStore(osId);

    String pchName = "API Query Test: " + className;
    String pchStatementsProcessed = "Statements processed";
    String pchRowsProcessed = "Objects selected";
    String pchObjectsLoadedL = "Objects loaded";
    String pchLoadsProcessed = "Object loads processed";

    Duration pchStmts = null;
    Event pchRows = null;
    Event pchObjectsLoaded = null;

    Duration pchLoad = null;

    if (PCH.isRunning) {
      Container c =
          PCH.lookupChildContainerByObjectStore(
              objectStoreName, "Sweep Framework", pchName);

      Event e = PCH.lookupUserEventByContainer(c, pchStatementsProcessed);
      pchStmts = PCH.lookupDurationByEvent(e, "Duration");

      pchRows = PCH.lookupUserEventByContainer(c, pchRowsProcessed);

      // Load counters are looked up only when loads are tested, and below they are updated only
      // when both of them were found.
      if (testLoadObject) {
        Event ee = PCH.lookupUserEventByContainer(c, pchLoadsProcessed);
        pchLoad = PCH.lookupDurationByEvent(ee, "Duration");

        pchObjectsLoaded = PCH.lookupUserEventByContainer(c, pchObjectsLoadedL);
      }
    }

    Object[] objects = null;

    if (testLoadObject) {
      // One array serves every batch; apiTestLoadObjects reads only the first rowCount slots, so
      // entries left from a larger earlier batch are not reloaded.
      objects = new Object[batchSize];
    }

    long startTm = System.currentTimeMillis();
    int totalObjects = 0;

    Id lastId = Id.ZERO_ID;

    while (true) {
      if (pchStmts != null) pchStmts.start();

      Object[] rsvp = _apiQueryTest(os, lastId, className, selectionList, batchSize, objects);

      int rowCount = ((Integer) rsvp[0]).intValue();
      lastId = (Id) rsvp[1];

      if (pchStmts != null) pchStmts.stop(true);
      if (pchRows != null) pchRows.recordEvent(rowCount);

      totalObjects += rowCount;

      // The break comes before the load step, so the final empty batch triggers no load.
      if (lastId == null) break;

      if (objects != null) {
        // Loads always target the Document class info, matching the FROM Document query.
        ClassInfo targetClassInfo = osc.getClassInfo("Document");

        if (pchObjectsLoaded != null && pchLoad != null) pchLoad.start();

        // loadMarkCache is read from the instance field here rather than passed in as an argument.
        int objCount = apiTestLoadObjects(os, osc, targetClassInfo, objects, rowCount, loadMarkCache);

        if (pchObjectsLoaded != null && pchLoad != null) {
          pchObjectsLoaded.recordEvent(objCount);
          pchLoad.stop(true);
        }
      }
    }

    logger.traceSummary(
        "API test selected "
            + totalObjects
            + " objects in "
            + (System.currentTimeMillis() - startTm)
            + " milliseconds");
    logger.traceSummary("CLASS: " + className + ", COLUMNS: " + selectionList);
  }

  /**
   * Builds a query for at most batchSize Document objects, excluding subclasses, with Id above
   * lastId in ascending Id order, and fetches them as objects. Returns the count and the highest
   * Id, or null when nothing matched; lastId enters the query text through its toString form.
   */
  private Object[] _apiQueryTest(
      ObjectStore os, Id lastId, String className, String selectionList, int batchSize,
      Object[] objects) {

    String s =
        "SELECT TOP "
            + batchSize
            + " "
            + selectionList
            + " FROM Document"
            + " WITH EXCLUDESUBCLASSES WHERE Id > "
            + lastId.toString()
            + " ORDER BY Id";

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("SQL> " + s);
    }

    // The matches come back as objects, and each is cast to Document, which is the class named in
    // the FROM clause.
    IndependentObjectSet engineObjects =
        AdHocClassRetriever.fetchObjects(os.get_Id(), s, null, 0, false, true, false);

    int objIndex = 0;
    int count = 0;
    Id highId = null;

    if (!engineObjects.isEmpty()) {
      Iterator it = engineObjects.iterator();
      while (it.hasNext()) {
        Document doc = (Document) it.next();
        // Since objects arrive in Id order, the last one iterated gives the start key for the next
        // batch.
        highId = doc.get_Id();
        count++;

        if (logger.isDetailTraceEnabled()) logger.traceDetail("Document: " + highId);

        if (objects != null) {
          // The TOP batchSize limit keeps objIndex within the array, which apiQueryTest sized to
          // batchSize.
          objects[objIndex++] = doc;
        }
      }
    }

    Object[] rsvp = new Object[2];
    rsvp[0] = Integer.valueOf(count);
    rsvp[1] = null;

    if (highId != null) {
      rsvp[1] = highId;
    }

    return rsvp;
  }

  /**
   * Runs the same batch query as _apiQueryTest but fetches repository rows instead of objects. It
   * reads each row's Id property for the count and the next key, and it keeps nothing for later
   * loading.
   */
  private Object[] _apiQueryTestRows(
      ObjectStore os, Id lastId, String className, String selectionList, int batchSize) {

    String s =
        "SELECT TOP "
            + batchSize
            + " "
            + selectionList
            + " FROM Document"
            + " WITH EXCLUDESUBCLASSES WHERE Id > "
            + lastId.toString()
            + " ORDER BY Id";

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("SQL> " + s);
    }

    RepositoryRowSet rrs = AdHocClassRetriever.fetchRows(os.get_Id(), s, null, 0, false);

    int count = 0;
    Id highId = null;

    if (!rrs.isEmpty()) {
      Iterator it = rrs.iterator();
      while (it.hasNext()) {
        RepositoryRow row = (RepositoryRow) it.next();
        Properties p = row.getProperties();

        highId = p.getIdValue("Id");
        count++;

        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("RepositoryRow: " + highId);
        }
      }
    }

    Object[] rsvp = new Object[2];
    rsvp[0] = Integer.valueOf(count);
    rsvp[1] = null;

    if (highId != null) {
      rsvp[1] = highId;
    }

    return rsvp;
  }

  /**
   * Reloads the first rowCount documents one at a time by Id through IndependentClassRetriever and
   * returns how many loads completed. An exception from a load propagates after the cache release
   * in finally.
   */
  private int apiTestLoadObjects(
      ObjectStore os,
      ObjectStoreCache osc,
      ClassInfo targetClassInfo,
      Object[] objects,
      int rowCount,
      boolean markCache) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("apiTestLoadObjects, rowCount=" + rowCount);
    }

    // The filter names only Id and IsReserved, and the same filter is given for both filter
    // arguments of getObjectById.
    PropertyFilter pf = new PropertyFilter();

    pf.addIncludeProperty(0, null, null, "Id", null);
    pf.addIncludeProperty(0, null, null, "IsReserved", null);

    // The mark and the release are paired by the finally below, so a failed load still releases
    // the mark.
    if (markCache) {
      CallState.getCallContext().objectCacheMark(true);
    }

    int count = 0;

    try {
      for (int i = 0; i < rowCount; i++) {
        IndependentlyPersistableObject source = (IndependentlyPersistableObject) objects[i];

        // The Id is read from the object already fetched by the query, and the object is then
        // fetched again from the store by that Id.
        Id objectId = source.getProperties().getIdValue("Id");

        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail(i + " IndependentClassRetriever.getObjectById=" + objectId);
        }

        IndependentlyPersistableObject loadedObject =
            IndependentClassRetriever.getObjectById(
                osc, targetClassInfo, objectId, pf, pf, true, false);

        count++;

        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("loaded object: " + loadedObject.getProperties().getIdValue("Id"));
        }
      }
    } finally {
      if (markCache) {
        CallState.getCallContext().objectCacheRelease();
      }
    }

    return count;
  }

  /**
   * Builds a Domain object for the current call's connection, using the GCD domain's Id when a
   * domain exists and Id.ZERO_ID otherwise. It then fetches the ObjectStore by Id under that
   * domain, with no property filter.
   */
  private ObjectStore getObjectStore(Id objectStoreId) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("getObjectStore, objectStoreId=" + objectStoreId);
    }

    Id domainId = Id.ZERO_ID;

    if (GCD.domainExists()) {
      domainId = GCDHelper.getDomain().getId();
    }

    DomainImpl dom =
        (DomainImpl)
            ObjectFactory.getInstance(CallState.getCallContext().getConnection(), "Domain", null,
                domainId, null);

    ObjectStore os = Factory.ObjectStore.fetchInstance(dom, objectStoreId, null);

    return os;
  }
}
