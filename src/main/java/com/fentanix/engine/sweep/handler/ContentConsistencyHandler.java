/*
 * Runs as a sweep action that checks the stored content of each swept Document or Annotation and
 * records an outcome for each item. It can also copy details from each Document's content referral
 * blob into a ReferralInfo table kept per object store. onPolicySweep and onSweep differ only in
 * where they read the ExtractReferralData flag, the policy or the sweep object, and both hand off
 * to processObjects. processObjects makes sure the table exists, then for each item validates its
 * content elements through the storage area, loads the raw referral, decodes its provider type
 * from the header and writes rows. Each database helper opens its own local transaction on the
 * sweep's object store and closes it before returning.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.fcprovider.generic.GenericReferral;
import com.fentanix.engine.content.fcprovider.handlers.atmos.AtmosContentObject;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.LittleEndianUtil;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContentConsistencyHandler
  implements SweepActionHandler
{
  private static final String clsnm = "ContentConsistencyHandler.";
  /**
   * Name of the boolean property that turns on referral extraction; onPolicySweep and onSweep test
   * the same literal text directly.
   */
  private static final String ReferralDumpPropertyName = "ExtractReferralData";
  private static final String ReferralInfoTableName = "ReferralInfo";
  /**
   * Provider codes as they appear in the upper 16 bits of a referral's version word;
   * processObjects acts only on the values of FCP_TYPE_GENERIC (8) and FCP_TYPE_CENTERA (1).
   */
  private static final int FCP_TYPE_CENTERA = 1;
  private static final int FCP_TYPE_IS = 2;
  private static final int FCP_TYPE_TSM = 3;
  private static final int FCP_TYPE_SNAPLOCK = 4;
  private static final int FCP_TYPE_ICI = 5;
  private static final int FCP_TYPE_HCP = 7;
  private static final int FCP_TYPE_GENERIC = 8;
  /**
   * Object store identity strings for which table creation has already been attempted;
   * synchronized because the set is static and shared by every handler instance.
   */
  private static final Set<String> referralTableStores = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Reads the flag from the policy only; a missing property, a null value or false all leave
   * extraction off.
   */
  @Override
  public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepActionHandler.SweepItem[] sweepItems)
  {
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    boolean lg = hcc.isDetailTraceEnabled();
    if (lg)
      hcc.traceDetail("ContentConsistencyHandler.onPolicySweep, sweepObject=" + sweepObject.toString() + ", sweepPolicy=" + sweepPolicy.toString() + ", sweepItems.length=" + sweepItems.length);
    boolean extractReferrals = false;
    if (sweepPolicy.getProperties().isPropertyPresent("ExtractReferralData"))
    {
      Boolean v = sweepPolicy.getProperties().getBooleanValue("ExtractReferralData");
      if ((v != null) && (v.equals(Boolean.TRUE)))
      {
        extractReferrals = true;
        if (lg)
          hcc.traceDetail("referral blobs will be extracted");
      }
    }
    processObjects(hcc, sweepObject, sweepItems, extractReferrals);
  }

  /**
   * Same flow as onPolicySweep, but the flag is taken from the sweep object's own properties.
   */
  @Override
  public void onSweep(CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems)
  {
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    boolean lg = hcc.isDetailTraceEnabled();

    if (lg)
      hcc.traceDetail("ContentConsistencyHandler.onSweep, sweepObject=" + sweepObject.toString() + ", sweepItems.length=" + sweepItems.length);
    boolean extractReferrals = false;
    if (sweepObject.getProperties().isPropertyPresent("ExtractReferralData"))
    {
      Boolean v = sweepObject.getProperties().getBooleanValue("ExtractReferralData");
      if ((v != null) && (v.equals(Boolean.TRUE)))
      {
        extractReferrals = true;
        if (lg)
          hcc.traceDetail("referral blobs will be extracted");
      }
    }
    processObjects(hcc, sweepObject, sweepItems, extractReferrals);
  }

  /**
   * Gives each item one outcome: FAILED for an object that is neither Document nor Annotation, or
   * for any element that fails validation; IGNORED when there are no content elements; PROCESSED
   * otherwise. A later referral load failure overwrites that outcome with FAILED.
   */
  private void processObjects(HandlerCallContext hcc, CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems, boolean extractReferrals)
  {
    boolean lg = hcc.isDetailTraceEnabled();
    if (lg) {
      hcc.traceDetail("ContentConsistencyHandler.onSweep, sweepObject=" + sweepObject.toString() + ", sweepItems.length=" + sweepItems.length);
    }

    ObjectReference objref = sweepObject.getObjectReference();
    String osId = objref.getObjectStoreIdentity();
    Id objectStoreId = new Id(osId);
    if (extractReferrals)
    {
      if (!referralTableStores.contains(osId))
      {
        // createReferralInfoTable returns true both when the table already existed and when it was
        // just created.
        if (createReferralInfoTable(hcc, objectStoreId)) {
          extractReferrals = true;
        }
        // The store set is static, so it is shared by every instance. The store
        // is recorded even when creation failed, so the table is tried only once per object store
        // per class load. extractReferrals stays true either way.
        referralTableStores.add(osId);
      }
    }
    for (int i = 0; i < sweepItems.length; i++) {
      // Checked before each item, so a shutdown aborts the rest of the batch with an exception
      // instead of finishing it.
      if ((hcc != null) && (hcc.isShuttingDown()))
      {
        throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] { getClass().getSimpleName() });
      }

      IndependentlyPersistableObject ipo = sweepItems[i].getTarget();
      Properties p = ipo.getProperties();
      Id objectId = p.getIdValue("Id");
      if (lg) {
        hcc.traceDetail("-sweepItems[" + i + "] Id=" + objectId);
      }

      ContentElementList ceList = null;
      StorageArea area = null;
      if ((ipo instanceof Document)) {
        Document d = (Document)ipo;
        area = d.get_StorageArea();
        ceList = d.get_ContentElements();
      } else if ((ipo instanceof Annotation)) {
        Annotation a = (Annotation)ipo;
        area = a.get_StorageArea();
        ceList = a.get_ContentElements();
      } else {
        if (lg) {
          hcc.traceDetail("the object isn't a document/annotation: " + objectId);
        }
        sweepItems[i].setOutcome(SweepItemOutcome.FAILED, "Object [" + objectId + "] is not a Document or an Annotation");

        continue;
      }

      // Returning here also skips referral extraction, so a Document with no content elements
      // never gets a ReferralInfo row.
      if ((ceList == null) || (ceList.size() == 0)) {
        if (lg) {
          hcc.traceDetail("there are zero content elements for object [" + objectId + "]");
        }
        sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);
        continue;
      }

      StringBuffer errorText = new StringBuffer();
      Iterator<ContentElement> it = ceList.iterator();
      // index counts every element, including skipped reference elements, so the value passed to
      // validateContent is the element's position in the full list, not a count of ContentTransfer
      // elements.
      int index = -1;
      while (it.hasNext()) {
        index++;
        ContentElement element = it.next();
        if ((element instanceof ContentTransfer)) {
          if (lg) {
            hcc.traceDetail("validate element [" + index + "] sequence=" + element.get_ElementSequenceNumber());
          }
          try
          {
            area.validateContent(ipo, index);
          } catch (Exception e) {
            if (errorText.length() > 0) {
              errorText.append(", ");
            }
            errorText.append("ElementSequenceNumber(" + element.get_ElementSequenceNumber() + ") " + e.getLocalizedMessage());
          }

        }
        else if (lg) {
          hcc.traceDetail("ignore reference element: " + element.get_ElementSequenceNumber());
        }
      }

      if (errorText.length() == 0) {
        if (lg) {
          hcc.traceDetail("validated " + objectId);
        }
        sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, null);
      } else {
        if (lg) {
          hcc.traceDetail("failed validation " + objectId + ", message=" + errorText);
        }
        sweepItems[i].setOutcome(SweepItemOutcome.FAILED, errorText.toString());
      }

      // Extraction runs after validation and whatever its result, for Documents only; Annotations
      // stop here.
      if ((!extractReferrals) || (!(ipo instanceof Document)))
        continue;
      Document d = (Document)ipo;
      try {
        byte[] referral = loadReferral(hcc, d.get_Id(), objectStoreId);

        // No DocVersion row, a null blob or an empty blob leaves nothing to decode and adds no
        // row.
        if ((referral == null) || (referral.length < 1)) {
          continue;
        }
        // The fixed text goes in external_id, which is the table's primary key, so in one store
        // only the first such row can be inserted; later inserts fail and are only logged.
        if (BaseContentArea.isPendingMigrationReferral(referral)) {
          if (lg)
            hcc.traceDetail("pending referral: " + d.get_Id());
          writeReferralInfo(hcc, d.get_Id(), "PENDING MIGRATION", "", objectStoreId);
        }
        else
        {
          int provider = getProviderType(hcc, referral);
          // Generic referrals: each AtmosContentObject value becomes a row holding its object id,
          // with the map key in etc; Long values are only traced and other value types are
          // ignored.
          if (provider == 8) {
            GenericReferral generic = new GenericReferral(referral);
            if (lg) {
              hcc.traceDetail("GenericReferral=" + generic.toString());
            }

            Map map = generic.getProperties();
            Iterator itm = map.keySet().iterator();
            while (itm.hasNext()) {
              String key = (String)itm.next();
              Object o = map.get(key);
              if ((o instanceof Long)) {
                Long version = (Long)o;
                if (lg)
                  hcc.traceDetail("long value(version)=" + version);
              } else if ((o instanceof AtmosContentObject)) {
                AtmosContentObject a = (AtmosContentObject)o;
                String atmosId = a.getObjectId();
                if (lg) {
                  hcc.traceDetail("Atmos object id=" + atmosId + ", key=" + key);
                }
                writeReferralInfo(hcc, d.get_Id(), atmosId, key, objectStoreId);
              }
            }
          } else if (provider == 1)
          {
            // after the common header comes the clip id as little-endian UTF-16 text
            ByteArrayInputStream in = skipCommonHeader(hcc, referral);
            try {
              // 144 bytes hold 72 little-endian UTF-16 chars; if the blob ends early the rest
              // stays zero, and trim drops those trailing zero chars because String.trim removes
              // chars up to U+0020.
              byte[] strbuf = new byte[144];
              in.read(strbuf);
              ByteBuffer bytebuf = ByteBuffer.wrap(strbuf);
              bytebuf.order(ByteOrder.LITTLE_ENDIAN);
              String clipId = bytebuf.asCharBuffer().toString().trim();
              writeReferralInfo(hcc, d.get_Id(), clipId, "", objectStoreId);
            } catch (Exception e) {
              hcc.logError("Failed to extract clip id from referral for document " + d.get_Id() + " : " + e.getLocalizedMessage());
            }
          } else {
            continue;
          }
        }
      } catch (EngineRuntimeException e) {
        sweepItems[i].setOutcome(SweepItemOutcome.FAILED, "Failed to load content referral blob");
      }
    }
  }

  @Override
  public String[] getRequiredProperties()
  {
    HandlerCallContext hcc = HandlerCallContext.getInstance();
    if (hcc.isDetailTraceEnabled())
      hcc.traceDetail("ContentConsistencyHandler.getRequiredProperties");
    // Id feeds tracing and messages, StorageArea supplies validateContent, and ContentElements
    // drives the element loop.
    String[] s = { "Id", "StorageArea", "ContentElements" };

    return s;
  }

  /**
   * Returns false on any error, including one rethrown by tableExists, after marking the
   * transaction for rollback; otherwise finally commits, which also covers the early return for an
   * existing table.
   */
  private boolean createReferralInfoTable(HandlerCallContext hcc, Id objectStoreId) {
    boolean lg = hcc.isDetailTraceEnabled();
    if (lg) {
      hcc.traceDetail("ContentConsistencyHandler.createReferralInfoTable");
    }

    DBContext dbC = null;
    DBStatement stmt = null;
    boolean rollback = false;
    try {
      dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);
      String tableName = dbC.getQualifiedDBObjectName("ReferralInfo");

      if (tableExists(hcc, dbC, tableName)) {
        return true;
      }

      // external_id carries the primary key, so each external id can appear only once per store;
      // on MSSQL the key is also declared clustered.
      String pkey = "PRIMARY KEY";
      if (DatabaseType.MSSQL == dbC.getDBType()) {
        pkey = pkey + " CLUSTERED";
      }

      // Columns are object_id, then object_name, external_id and etc as strings of up to 240
      // chars; etc is the only nullable one.
      String query = "CREATE TABLE " + tableName + "(object_id " + dbC.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + " NOT NULL " + ", object_name " + dbC.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 240) + " NOT NULL " + ", external_id " + dbC.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 240) + " NOT NULL " + pkey + ", etc " + dbC.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 240) + ") " + dbC.getTableLocationClause(null);

      DBStatementList stmtList = new DBStatementList(dbC);
      stmt = stmtList.createDDLStatement();
      stmt.addSQL(query);
      stmtList.executeAndCheckStatements();
      stmtList.close();
      stmtList = null;
      return true;
    } catch (Exception e) {
      rollback = true;
      hcc.logError("Failed to create the referral info table: " + e.getLocalizedMessage());
    }finally
    {
      if (dbC != null) {
        if (rollback)
          dbC.rollbackConnection();
        else {
          dbC.commitConnection();
        }
        dbC.close();
      }
    }
    return false;
  }

  /**
   * Probes with SELECT 1: success means the table is there. On failure the connection is rolled
   * back before the caller goes on to CREATE TABLE; only the table-missing or object-missing codes
   * yield false, and any other error is logged and rethrown.
   */
  private boolean tableExists(HandlerCallContext hcc, DBContext dbC, String tableName) {
    DBStatement stmt = null;
    try {
      stmt = new DBStatement(dbC);

      stmt.addSQL("SELECT 1 FROM " + tableName);
      stmt.execute();
      stmt.close();
      stmt = null;
      hcc.traceDetail(tableName + " already exists");
      return true;
    } catch (EngineRuntimeException e) {
      if (stmt != null) {
        stmt.close();
      }

      try
      {
        dbC.rollbackConnection();
      } catch (Throwable t) {
        hcc.traceDetail("failed to rollback SELECT 1 statement");
      }
      if ((!e.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)) && (!e.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)))
      {
        hcc.logError("Failed checking the existence of table: " + tableName + " : " + e.getLocalizedMessage());

        throw e;
      }
      hcc.traceDetail(tableName + " doesn't exist");
      return false;
    }
  }

  /**
   * Returns the content_referral_blob of the document's DocVersion row, or null when there is no
   * row; if several rows came back, the last one read wins. Any failure is logged and rethrown as
   * E_FAILED, which processObjects turns into a FAILED outcome.
   */
  private byte[] loadReferral(HandlerCallContext hcc, Id objectId, Id objectStoreId)
  {
    boolean lg = hcc.isDetailTraceEnabled();
    if (lg) {
      hcc.traceDetail("ContentConsistencyHandler.loadReferral, objectId=" + objectId);
    }

    DBContext dbC = null;
    DBStatement stmt = null;
    DBResult result = null;
    byte[] referral = null;
    try
    {
      dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);

      stmt = new DBStatement(dbC);

      String tableName = dbC.getQualifiedDBObjectName("DocVersion");
      String query = "SELECT content_referral_blob FROM " + tableName + " WHERE object_id = ?";
      if (lg) {
        hcc.traceDetail("QUERY=" + query);
      }
      stmt.addSQL(query);
      stmt.addInBinding(objectId);
      result = stmt.execute();
      while (result.nextRow()) {
        referral = result.getBytes(0);
      }

      stmt.close();
      stmt = null;
      // Commits only to end the read-only local transaction; the finally block then closes the
      // context.
      dbC.commitConnection();
      if (lg)
        if (referral != null)
          hcc.traceDetail("obtained referral blob from database for " + objectId + ", length=" + referral.length);
        else
          hcc.traceDetail("referral is null for " + objectId);
    }
    catch (Exception e) {
      hcc.logError("Failed to load referral blob for Document " + objectId + " : " + e.getLocalizedMessage());

      throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
    }
    finally {
      if (dbC != null) {
        dbC.close();
      }
    }
    return referral;
  }

  // the provider type is kept in the upper 16 bits of the referral version word
  private int getProviderType(HandlerCallContext hcc, byte[] referral) {
    ByteArrayInputStream in = new ByteArrayInputStream(referral);

    int version = LittleEndianUtil.readInt(in);
    // Example: version 0x00080002 masks to 0x00080000 and shifts to 8, the generic code; the low
    // 16 bits are not used here.
    int provider = (version & 0xFFFF0000) >> 16;
    if (hcc.isDetailTraceEnabled()) {
      hcc.traceDetail("getProviderType, version=" + version + ", provider=" + provider);
    }
    return provider;
  }

  /**
   * Reads the common header in little-endian order: version and checksum ints, type and flags
   * shorts, then a content Id. Returns the stream positioned at the provider-specific data; the
   * header fields are only traced.
   */
  private ByteArrayInputStream skipCommonHeader(HandlerCallContext hcc, byte[] referral)
  {
    ByteArrayInputStream in = new ByteArrayInputStream(referral);

    int version = LittleEndianUtil.readInt(in);
    int checksum = LittleEndianUtil.readInt(in);
    short type = LittleEndianUtil.readShort(in);
    short flags = LittleEndianUtil.readShort(in);
    Id contentId = LittleEndianUtil.readId(in);
    int provider = (version & 0xFFFF0000) >> 16;
    if (hcc.isDetailTraceEnabled()) {
      hcc.traceDetail("provider=" + provider + ", version=" + Integer.toHexString(version) + ", checksum=" + checksum + ", type=" + Integer.toHexString(type) + ", flags=" + Integer.toHexString(flags) + ", contentId=" + contentId);
    }

    return in;
  }

  /**
   * Inserts one ReferralInfo row in its own transaction; errors such as a duplicate external_id
   * are logged and swallowed, so they never change the item's outcome.
   */
  private void writeReferralInfo(HandlerCallContext hcc, Id docId, String externalId, String etc, Id objectStoreId)
  {
    boolean lg = hcc.isDetailTraceEnabled();
    if (lg) {
      hcc.traceDetail("writeReferralInfo document=" + docId + ", externalId=" + externalId + ", etc=" + etc);
    }

    DBContext dbC = null;
    DBStatement stmt = null;
    try {
      dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);

      stmt = new DBStatement(dbC);

      String tableName = dbC.getQualifiedDBObjectName("ReferralInfo");
      String query = "INSERT INTO " + tableName + " (object_id, object_name, external_id, etc) VALUES(?,?,?,?) ";
      if (lg) {
        hcc.traceDetail("QUERY=" + query);
      }
      stmt.addSQL(query);
      stmt.addInBinding(docId);
      // object_name holds the id text without its first and last characters.
      stmt.addInBinding(trimObjectId(docId));
      stmt.addInBinding(externalId);
      stmt.addInBinding(etc);
      stmt.executeCount();
      stmt.close();
      dbC.commitConnection();
    }
    catch (Exception e) {
      hcc.logError("Failed to create row in ReferralInfo  for document " + docId + " [" + externalId + "] " + e.getLocalizedMessage());
    }
    finally
    {
      if (dbC != null)
        dbC.close();
    }
  }

  // strips the enclosing braces from the id's string form
  private String trimObjectId(Id objectId)
  {
    String v = objectId.toString();
    // substring(1, length - 1) drops exactly one character from each end, so the id text must be
    // at least two characters long.
    return v.substring(1, v.length() - 1);
  }
}
