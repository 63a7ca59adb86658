/*
 * Reads and writes the content_referral_blob column of a document's DocVersion row in a given
 * object store, through the database context of the current call. fetchDocumentReferral returns
 * the stored blob, and writeDocumentReferralUpdate only queues an UPDATE on a statement list the
 * caller owns. commitDocumentReferralUpdate wraps that queueing in its own local transaction.
 * getReferralIfFor returns the blob only when isReferralFor confirms the document's storage area,
 * found by id or by location name, is a fixed content area on the given device.
 */
package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.util.Logger;

/**
 * Class for reading/writing referral info from/to the database
 *
 */
public class ReferralUtil
{
    private static Logger logger = Logger.getLogger(ReferralUtil.class, SubSystem.FixedContentProvider);

    public static byte[] fetchDocumentReferral(Id objStoreId, Id documentId)
    {

        // Uses the object store's DB context from the current call; this method starts no
        // transaction of its own.
        DBContext dbcon = CallState.getCallContext().getDBContext(objStoreId);

        DBStatementSelect stmt = new DBStatementSelect(dbcon);
        stmt.addToSelectList("content_referral_blob");
        stmt.appendFromClause(stmt.getQualifiedDBObjectName("DocVersion"));
        stmt.appendWhere("object_id=?");
        stmt.addWhereInBinding(documentId);

        DBResult result = stmt.execute();
        // Only the first row is read. A missing row means no such document and raises
        // E_OBJECT_NOT_FOUND after the result and statement are closed.
        if (result.nextRow())
        {
            byte[] referral = result.getBytes(0);
            result.close();
            stmt.close();
            return referral;
        }
        else
        {
            result.close();
            stmt.close();

            // Doc not found
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND);
        }
    }

    public static void commitDocumentReferralUpdate(Id objStoreId, Id documentId, byte[] newReferral)
    {

        ServerCallContext scc = CallState.getCallContext();
        DBContext dbcon = null;
        DBStatementList stmtList = null;

        try
        {
            // Opens a local transaction on the object store; everything up to commitConnection
            // runs inside it.
            dbcon = scc.beginLocalTransaction(objStoreId);

            stmtList = new DBStatementList(dbcon);
            writeDocumentReferralUpdate(stmtList, documentId,  newReferral);
            // getNextResult is called before commitConnection, so the commit comes after the
            // queued UPDATE has been processed.
            stmtList.getNextResult();

            dbcon.commitConnection();
            dbcon.close();
            // Nulling the reference after close stops the finally block from rolling back or
            // closing a connection that is already committed and closed.
            dbcon = null;
        }

        finally
        {
            if (stmtList != null)
            {
                // Cleanup failures are logged and swallowed so they do not replace an exception
                // thrown from the try block.
                try
                {
                    stmtList.close();
                }
                catch (Throwable t)
                {
                   logger.error("Statement list cleanup failed ", t);
                }
            }

            // A connection still set here means the commit was not reached
            if (dbcon != null)
            {
                try
                {
                    dbcon.rollbackConnection();
                    dbcon.close();
                }
                catch (Throwable t)
                {
                    logger.error("Transaction rollback failed", t);
                }
            }
        }
    }

    public static void writeDocumentReferralUpdate(DBStatementList stmtList, Id documentId, byte[] newReferral)
    {
        DBStatement stmt = stmtList.createStatement();

        // The first placeholder is the referral and the second is the object id, so the two
        // bindings below must stay in that order. Nothing executes here; running and committing
        // the statement is left to the owner of stmtList.
        stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DocVersion")
                + " SET content_referral_blob=? WHERE object_id=?");

        // Content referral
        stmt.addInBinding(newReferral);
        stmt.addInBinding(documentId);
    }

    public static byte[] getReferralIfFor(Id objectStoreId, Id documentId, Id fcdId)
    {
        DBContext dbcon = CallState.getCallContext().getDBContext(objectStoreId);

        DBStatementSelect stmt = new DBStatementSelect(dbcon);
        stmt.addToSelectList("content_referral_blob");
        stmt.addToSelectList("storage_area_id");
        stmt.addToSelectList("storage_location");
        stmt.appendFromClause(stmt.getQualifiedDBObjectName("DocVersion"));
        stmt.appendWhere("object_id=?");
        stmt.addWhereInBinding(documentId);

        DBResult result = stmt.execute();
        // Columns are read by position 0, 1, 2, in the order they were added to the select list.
        if (result.nextRow())
        {
            byte[] referral = result.getBytes(0);
            Id storageAreaId = result.getId(1);
            String storageLocation = result.getString(2);
            result.close();
            stmt.close();

            // When the row has no area id but names a storage location, the id is looked up from
            // that name. If both are null, the method returns null below.
            if (storageAreaId == null && storageLocation != null)
            {
                // Get the area id from the storage location name
                storageAreaId = ContentStorage.getStorageAreaIdForStorageLocation(objectStoreId, storageLocation);
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getReferralIfFor, osId=" + objectStoreId + ", docId=" + documentId + ", areaId=" + storageAreaId +
                    ", referral=" + ((referral == null) ? "null" : Integer.valueOf(referral.length)));
            }

            // A document with no referral or no resolvable area yields null, not an error; only a
            // missing row throws.
            if ((referral == null) || (storageAreaId == null))
            {
                return null;
            }

            // Find the storage area referred to by this document and see if
            // it belongs to the caller.
            StorageAreaCache areaCache = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
            BaseContentArea area = areaCache.getContentArea(storageAreaId);
            // Null is also returned when the area is not in the object store's cache or sits on a
            // different device.
            if ((area != null) && isReferralFor(area, fcdId))
            {
                return referral;
            }
        }
        else
        {
            result.close();
            stmt.close();

            // Doc not found
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND);
        }

        return null;
    }

    public static boolean isReferralFor(BaseContentArea area, Id fcdId)
    {
        // Only fixed content areas can match. Any other area kind, or a device id that differs by
        // equals, gives false.
        if (area instanceof FixedContentArea)
        {
            FixedContentArea fca = (FixedContentArea)area;
            Id fcaFcdId = fca.getFixedContentDeviceId();

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("isReferralFor, base FcdId=" + fcaFcdId + ", callers FcdId=" + fcdId);
            }

            if (fcaFcdId.equals(fcdId))
            {
                return true;
            }
        }
        return false;
    }
}
