package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.Date;

/**
 * Internal representation of what to index.
 */
public class IndexRequest
{
    private static Logger logger = Logger.getLogger(IndexRequest.class, SubSystem.CBR);

    /** The maximum number of index requests to select at one time */
    public static final int MaxUpdateRequestsPerTransaction = 4000;
    public static final int MaxPagesPerVerityObject = 200;

    /** Possible index operations */
    public static final int OperationCreate  = 0;
    public static final int OperationUpdate  = 1;
    public static final int OperationDelete  = 2;
    public static final int OperationNoOp    = 3;

    /** Treated as a delete when the operation for an index is determined. */
    public static final int OperationSkip    = 4;

    /** Possible index status values */
    public static final int StatusNotStarted = 0;
    public static final int StatusInProgress = 1;
    public static final int StatusPaused     = 2;

    /** Possible index result values */
    public static final int ResultNotAttempted = 0;
    public static final int ResultFailed = 1;
    public static final int ResultSucceeded = 2;
    public static final int ResultInProgress = 3;
    public static final int ResultMustBeRetried = 4;
    public static final int LCSEResultMoved = 5;
    public static final int ResultSkipped = 7;
    public static final int ResultMoved = 8;

    public static final int PropertyElementSeqNum = 999999999;

    private int status;
    private int operation;
    private int retryCount;
    private int result = 0;
    private int elementSequenceNumber;
    private Long seqnumIdentity;
    private Id objectId;
    private Id indexAreaId;
    private Id targetId;
    private Id targetIdClass;
    private Id indexationId;
    private Id removalIndexationId;
    private String retrievalNameExt;
    private String note = null;
    private boolean deleteBeforeCreate = false;
    private Date requestTime;

    private Id indexJobId;
    private Date createDate;

    private EngineObjectImpl eo;
    private ClassInfo ci;

    private boolean hasOriginalIndexArea = true;
    private boolean indexationIdsChanged = false;

    /**
     * Reads one row by position, so the column order must match buildSelectList exactly. A row
     * still NotStarted is claimed as InProgress. A row already InProgress was picked up before
     * without finishing, so its retry count goes up. A Paused row keeps its status.
     */
    public IndexRequest(DBResult result)
    {
        int col = 0;
        targetId = result.getId(col++);
        targetIdClass = result.getId(col++);
        status = result.getInt(col++);
        operation = result.getInt(col++);
        indexationId = result.getId(col++);
        removalIndexationId = result.getId(col++);
        requestTime = result.getDate(col++);
        seqnumIdentity = result.getLongObj(col++);
        retryCount = result.getInt(col++);
        elementSequenceNumber = result.getInt(col++);
        retrievalNameExt = result.getString(col++);

        indexJobId = result.getId(col++);

        indexAreaId = result.getId(col++);
        objectId = result.getId(col++);
        createDate = result.getDate(col++);

        // A request that was already in progress is being retried
        if (status == StatusNotStarted)
        {
            status = StatusInProgress;
        }
        else if (status == StatusInProgress)
        {
            ++retryCount;
        }
    }

    /**
     * A Delete on a request with a removal indexation pending only sets the result to Moved and
     * leaves operation unchanged. Because Moved is not Succeeded, the move handling in setResult
     * does not run.
     */
    public void setOperation(int operation)
    {
        // A delete for a request that is being moved marks it as moved
        if ( (operation == OperationDelete) && (removalIndexationId != null) )
            setResult(ResultMoved);
        else
            this.operation = operation;
    }

    public int getOperation()
    {
        return operation;
    }

    /**
     * Gives the operation for one indexation. Example: Update with indexation A and removal B
     * gives Update for A, Delete for B, and NoOp for any other ID or null. Skip or Delete gives
     * Delete for both A and B.
     */
    public int getOperationForIndex(Id indexationId)
    {
        if ((indexationId != null) &&
            (indexationId.equals(this.indexationId) ||
             indexationId.equals(removalIndexationId))  )
        {
            // If delete is pending, it is the ONLY operation for this request, for either index area
            if ( this.operation == OperationSkip || this.operation == OperationDelete )
                return OperationDelete;
            // The area being removed from gets a delete, the other area gets the request's operation
            else if (removalIndexationId != null)
                return removalIndexationId.equals(indexationId) ? OperationDelete : this.operation;
            else
                return this.operation;
        }
        return OperationNoOp;
    }

    /**
     * A request read from a row has status InProgress or Paused, so this stays true until
     * setIndexAreaId resets status to NotStarted while retryCount is zero.
     */
    public boolean isRetry()
    {
        return (retryCount > 0) || (status == StatusInProgress) || (status == StatusPaused);
    }

    /**
     * Converts the internal result value to a user friendly name.
     * @return result name
     */
    public String getResultName()
    {
        // Values with no constant, such as 6, come back as "?6?".
        switch (result)
        {
            case ResultNotAttempted:
                return "NotAttempted";

            case ResultFailed:
                return "Failed";

            case ResultSucceeded:
                return "Succeeded";
            case ResultInProgress:
                 return "InProgress";
            case ResultMustBeRetried:
                return "MustBeRetried";

            case LCSEResultMoved:
                return "MovedForLCSE";

            case ResultMoved:
                return "Moved";

            case ResultSkipped:
                return "Skipped";
        }

        return "?" + result + "?";
    }

    public String getStatusName()
    {
        switch (status)
        {
        case StatusNotStarted:
            return "NotStarted";
        case StatusInProgress:
            return "InProgress";
        case StatusPaused:
            return "NotStarted";        // Paused is reported as not started
        }

        return "?" + status + "?";
    }

    /**
     * Unknown operations come back wrapped in question marks, e.g. 9 gives "?9?".
     */
    public static String getOpName(int operation)
    {
        switch (operation)
        {
        case OperationCreate:
            return "Create";
        case OperationUpdate:
            return "Update";
        case OperationDelete:
            return "Delete";
        case OperationNoOp:
            return "NoOp";
        case OperationSkip:
            return "Skip";
        }

        return "?" +  operation + "?";
    }

    public String getOpName()
    {
        return getOpName(operation);
    }

    /**
     * Passes status 0 (StatusNotStarted), a null request time so the database time is used, no
     * home ID and no request ID, so a new one is created. targetClassId and objStore swap places
     * between the two signatures.
     */
    public static DBStatementInsert buildInsertStatement(DBContext dbcon, Id targetId, ObjectStoreCache objStore, Id targetClassId,
                                                         int operation, Id indexationId,  Id removalIndexationId,
                                                         int elementSequenceNumber, String retrievalNameExt, Id indexJobId,
                                                         Id indexAreaId, Id irClassId)
    {
        return buildExInsertStatement(dbcon, targetId, targetClassId, objStore, operation, indexationId, removalIndexationId,
                               0, null, elementSequenceNumber, retrievalNameExt, indexJobId, indexAreaId,
                               irClassId, null, null);
    }

    /**
     * @param dbcon DB connection
     * @param targetId ID of object being indexed
     * @param targetClassId class ID of object being indexed
     * @param objStore object store we are indexing in
     * @param operation index operation
     * @param indexationId indexation ID of the request
     * @param removalIndexationId indexation ID to remove from, or null
     * @param status initial status of the request
     * @param requestTime request time, or null for the current time
     * @param elementSequenceNumber document part number
     * @param retrievalNameExt arbitrary string to be retrieved with task
     * @param indexJobId ID of indexing job entry
     * @param indexAreaId the index area to index into
     * @param irClassId the class of the index request
     * @param homeId home ID, or null
     * @param irId ID of the index request, or null to create one
     * @return Insert statement
     */
    public static DBStatementInsert buildExInsertStatement(DBContext dbcon, Id targetId, Id targetClassId, ObjectStoreCache objStore,
                                                         int operation, Id indexationId,  Id removalIndexationId,
                                                         int status, Date requestTime, int elementSequenceNumber, String retrievalNameExt, Id indexJobId,
                                                         Id indexAreaId, Id irClassId, Id homeId, Id irId)
    {
        // Both IDs are checked before a request ID is allocated or any PCH meter is counted, so a
        // rejected call records nothing.
        if (indexationId == null)
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "IndexationId");

        if (indexAreaId == null)
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "IndexAreaId");

        if (irId == null)
            irId = objStore.createId();

        // The message is built only when detail tracing is on. Id.ZERO_ID means no target class
        // and is logged as none, without a class lookup.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(
                "Inserting indexing request for object store: " + objStore.getObjectStoreName() +
                ", targetClass: " + (targetClassId.equals(Id.ZERO_ID) ? "none" : objStore.getClassInfo(targetClassId).getSymbolicClassName()) +
                ", targetId: " + targetId +
                ", operation: " + getOpName(operation) +
                ", indexationId: " + indexationId + ", removalIndexationId: " + removalIndexationId +
                ", indexAreaId: " + indexAreaId +  ", objectId: " + irId +
                ", elem seq#: " + elementSequenceNumber);
          }

        // Record the op in the PCH meters

        pchCount(operation, objStore, indexJobId);

        DBStatementInsert stmt = new DBStatementInsert(dbcon);

        stmt.setTableName("IndexRequests");

        // Populate the required columns
        stmt.addInsertValue("object_id", irId);

        // insert the object Class
        if (irClassId != null)
            stmt.addInsertValue("object_class_id", irClassId);

        stmt.addInsertValue("security_id", Id.ZERO_ID);
        stmt.addInsertValue("epoch_id", 0);

        // insert the system user as the creator
        String systemUser= CallState.getSystemUser();
        if (systemUser != null)
            stmt.addInsertValue("creator", systemUser);

        // create_date, and request_time when none is given, come from the database's UTC clock
        // rather than the JVM clock.
        stmt.addInsertOrUpdateExpr("create_date", dbcon.getCurrentUTCDateFunction());
        if (homeId != null)
            stmt.addInsertValue("home_id", homeId);

        stmt.addInsertValue("target_id", targetId);
        stmt.addInsertValue("target_id_class", targetClassId);
        stmt.addInsertValue("operation", operation);
        stmt.addInsertValue("indexation_id", indexationId);
        stmt.addInsertValue("status", status);

        if (requestTime == null)
            stmt.addInsertOrUpdateExpr("request_time", dbcon.getCurrentUTCDateFunction());
        else
            stmt.addInsertValue("request_time", requestTime);

        // Some database types take seqnum_identity from a sequence
        switch (dbcon.getDBType().getValue())
        {
            case 2:
                stmt.addInsertOrUpdateExpr("seqnum_identity", stmt.getQualifiedDBObjectName("CISequence") + ".NEXTVAL");
               break;
            case 3:
                stmt.addInsertOrUpdateExpr("seqnum_identity", "NEXTVAL FOR " + stmt.getQualifiedDBObjectName("CISequence"));
                break;
            // Other database types leave seqnum_identity out of the insert.
            default:
                break;
        }

        // Every new row starts with no retries, whatever status was passed in.
        stmt.addInsertValue("retry_count", 0);

        // A negative element sequence number leaves the column out of the insert.
        if (elementSequenceNumber >= 0)
            stmt.addInsertValue("element_sequence_number", elementSequenceNumber);

        if (null != retrievalNameExt)
            stmt.addInsertValue("retrieval_name_ext", retrievalNameExt);

        if (indexJobId != null)
            stmt.addInsertValue("index_job_id", indexJobId);

        stmt.addInsertValue("index_area_id", indexAreaId);

        if (null != removalIndexationId)
            stmt.addInsertValue("removal_indexation_id", removalIndexationId);

        return stmt;
    }

    // Track PCH counts...
    private static void pchCount(int operation, ObjectStoreCache objStore, Id indexJobId)
    {
        // When PCH is not running, nothing is looked up or counted.
        if (!PCH.isRunning)
            return;

        Event pchCreates;
        Event pchUpdates;
        Event pchDeletes;

        // Get the count and breakdown of create, update and delete requests
        switch (operation)
        {
            // Only Create, Update and Delete are counted; NoOp, Skip and unknown operations record
            // no event.
            case OperationCreate:
                pchCreates = PCH.lookupEventByObjectStore(objStore.getObjectStoreName(), "CBR", "Index Creates Submitted");
                pchCreates.recordEvent();
                break;
            case OperationUpdate:
                pchUpdates = PCH.lookupEventByObjectStore(objStore.getObjectStoreName(), "CBR", "Index Updates Submitted");
                pchUpdates.recordEvent();
                break;
            case OperationDelete:
                pchDeletes = PCH.lookupEventByObjectStore(objStore.getObjectStoreName(), "CBR", "Index Deletes Submitted");
                pchDeletes.recordEvent();
            default:
        }

        // Record the submitted rate at the object store level and per specific Index Job
        if (indexJobId != null)
        {
            // Job-level metering applies only to requests tied to an index job. Each submission
            // adds 1 to the rate and the submitted count, both for the object store's Index Job
            // container and for the child container named by the job ID.
            Container ijc = PCH.lookupChildContainerByObjectStore(objStore.getObjectStoreName(), "CBR", "Index Job");
            Container childC = ijc.lookupContainer(indexJobId.toString());

            Event rate = PCH.lookupEventByContainer(ijc, "Index Request Submitted Rate");
            Event rate2 = PCH.lookupEventByContainer(childC, "Index Request Submitted Rate");
            rate.recordEvent(1);
            rate2.recordEvent(1);

            // Increment the submitted total at the obj store and per job level
            Meter subMeter = PCH.lookupMeterByObjectStore(objStore.getObjectStoreName(), "CBR", "Index Job", "Index Request Submitted");
            subMeter.incrementValue();

            Meter indexJobMeter = childC.lookupMeter("Index Request Submitted");
            indexJobMeter.incrementValue();
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("TargetId:");
        sb.append(targetId);
        sb.append(" TargetIdClass:");
        sb.append(targetIdClass);
        sb.append(" indexationId:");
        sb.append(indexationId);

        return sb.toString();
    }

    /**
     * Equal when the target, the indexation and the document part match. Status, operation,
     * retries and index area are ignored. hashCode uses the same three fields.
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof IndexRequest))
        {
            return false;
        }
        IndexRequest ir1 = (IndexRequest) o;
        return targetId.equals(ir1.targetId) &&
                indexationId.equals(ir1.indexationId) &&
                elementSequenceNumber == ir1.elementSequenceNumber;
    }

    public int hashCode()
    {
        int result = 17;
        result = 37 * result +
            targetId.hashCode();
        result = 37 * result +
            indexationId.hashCode();
        result = 37 * result +
            elementSequenceNumber;
        return result;
    }

    /**
     * Retargets the request to another indexation; the same ID changes nothing. With removal B
     * pending, setting B cancels the move and makes it an Update in B. Setting some other C makes
     * it a Create in C, and B is still removed. With no removal pending, a first-try Create just
     * switches. Otherwise the old indexation becomes the removal one and an Update becomes a
     * Create. Example: Update in A with retryCount 1, set to B, gives Create in B with removal A.
     */
    public void setIndexationId(Id indexationId)
    {
        if (this.indexationId.equals(indexationId))
            return;

        if (removalIndexationId != null)
        {
            // if the new indexation id is this prev request object's removal indexation id, this is a
            // move.  If it is not, this is a new source-area !!!
            if (removalIndexationId.equals(indexationId))
            {
                clearRemovalIndexationId();
                operation = OperationUpdate;
            }
            else
            {
                operation = OperationCreate;
            }
        }
        else
        {
            if ( (operation == OperationCreate) && (retryCount <= 0) )
            {
                // first time around, doesn't matter what indexation id is
            }
            else
            {
                removalIndexationId = this.indexationId;

                if (operation == OperationUpdate)
                    operation = OperationCreate;
            }
        }

        this.indexationId = indexationId;

        indexationIdsChanged = true;
    }

    public Id getIndexationId()
    {
        return indexationId;
    }

    public Id getRemovalIndexationId()
    {
        return removalIndexationId;
    }

    public void clearRemovalIndexationId()
    {
        if (removalIndexationId != null)
            indexationIdsChanged = true;

        removalIndexationId = null;
    }

    public void setObjectId(Id objectId)
    {
        this.objectId = objectId;
    }

    public Id getObjectId()
    {
        return objectId;
    }

    public long getSeqnumIdentity()
    {
        return seqnumIdentity;
    }

    public int getStatus()
    {
        return status;
    }

    public Id getTargetId()
    {
        return targetId;
    }

    public Id getTargetIdClass()
    {
        return targetIdClass;
    }

    public int getElementSequenceNumber()
    {
        return elementSequenceNumber;
    }

    public int getResult()
    {
        return result;
    }

    /**
     * Succeeded while a removal is pending means the new area is done, so the request turns around
     * to remove from the other area. Example: Update in A with removal B succeeds, giving Delete
     * for indexation B with no removal, retryCount 0, a null note and result Moved. Other results,
     * and Succeeded with no removal, are stored as given.
     */
    public void setResult(int result)
    {
        this.result = result;

        // Is this the result of a move to a new index area.
        if ( (removalIndexationId != null) && (result == ResultSucceeded) )
        {
            // The result for this request will be moving to the source index area
            indexationId = removalIndexationId;
            removalIndexationId = null;
            indexationIdsChanged = true;

            // Set the op so that successfully deleting from the retrieval area will imply that the request is complete.
            if ( (operation == OperationUpdate) || (operation == OperationCreate) )
            {
                operation = OperationDelete;
            }
            // else leave the op unchanged

            // This request is still in progress for the source index area, so it is retried for that area.
            retryCount = 0;
            note = null;
            this.result = ResultMoved;
        }
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setRetrievalNameExt(String retrievalNameExt)
    {
         this.retrievalNameExt = retrievalNameExt;
    }

    public String getRetrievalNameExt()
    {
        return retrievalNameExt;
    }

    public Id getIndexJobId()
    {
        return indexJobId;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public Date getRequestTime()
    {
        return requestTime;
    }

    /**
     * Moving to a different area clears hasOriginalIndexArea and resets status to NotStarted,
     * which lets isRetry become false. Setting the same area changes nothing.
     */
    public void setIndexAreaId(Id indexAreaId)
    {
        if (!this.indexAreaId.equals(indexAreaId))
        {
            this.indexAreaId = indexAreaId;
            hasOriginalIndexArea = false;
            status = StatusNotStarted;
        }
    }

    public Id getIndexAreaId()
    {
        return indexAreaId;
    }

    public void setDeleteBeforeCreate(boolean deleteBeforeCreate)
    {
        this.deleteBeforeCreate = deleteBeforeCreate;
    }

    public boolean getDeleteBeforeCreate()
    {
        return deleteBeforeCreate;
    }

    public void setEo(EngineObjectImpl eo)
    {
        this.eo = eo;
    }

    public EngineObjectImpl getEo()
    {
        return eo;
    }

    /**
     * True once indexationId or removalIndexationId has changed since the row was read. This
     * happens through setIndexationId, clearRemovalIndexationId or a successful move in setResult.
     */
    public boolean getIndexationIdsChanged()
    {
        return indexationIdsChanged;
    }

    public boolean getHasOriginalIndexArea()
    {
        return hasOriginalIndexArea;
    }

    /**
     * The first lookup is cached. If the class info is not found, the request is marked Failed
     * with a note and null is returned. A Failed request skips the lookup and returns whatever was
     * cached, possibly null.
     */
    public ClassInfo getClassInfo(ObjectStoreCache osc)
    {
        if ( (ci == null) && (result != ResultFailed) )
        {
            ci = osc.getClassInfoNoError(targetIdClass);
            if (ci == null)
            {
                result = ResultFailed;
                note = "Skipped for retry later since class info not found";
            }
        }
        return ci;
    }


    /**
     * The column order is the contract for the IndexRequest(DBResult) constructor, which reads by
     * position.
     */
    public static void buildSelectList(DBStatementSelect stmt)
    {
        stmt.addToSelectList("target_id, target_id_class, status, operation, indexation_id, removal_indexation_id, request_time, " +
                             "seqnum_identity, retry_count, element_sequence_number, retrieval_name_ext, index_job_id, index_area_id, " +
                             "object_id, create_date");
    }

    /**
     * Builds the update statement to update the 'index_failure_code' to null for an ID.
     */
    public static DBStatement buildUpdateErrorCodeStatement(DBContext dbcon, Id targetId, ClassInfo ci)
    {
        DBStatement stmt = new DBStatement(dbcon);
        // The table comes from ci, not from targetId, so ci has to be the class whose table holds
        // targetId.
        stmt.addSQL("UPDATE " + stmt.getQualifiedTableName(ci) + " set index_failure_code = null " +
                 "WHERE object_id = ? ");
        stmt.addInBinding(targetId);

        return stmt;
    }

}
