package com.fentanix.engine.content;

import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentReferenceImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.VersionSeriesImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.Base64;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.cache.CacheArea;
import com.fentanix.engine.content.cache.ContentCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoveContentHandler
{
    private static Logger logger = Logger.getLogger(MoveContentHandler.class, SubSystem.ContentStorage);

    /** PropertyFilter used to retrieve data for content move */
    private static PropertyFilter pfForMove = new PropertyFilter();

    /**
     * Filled once at class load. copyContent fetches objects with this filter, so a property
     * missing here is absent from the object fetched for the move.
     */
    static
    {
        /* Construct the property filter for MoveContent Action.
         *
         * The property filter is used for copying Documents and Annotations
         * to the target content areas.
         */
        pfForMove.addIncludeProperty(2, null, null, "Id", null);
        pfForMove.addIncludeProperty(1, null, null, "StorageArea", null);
        pfForMove.addIncludeProperty(1, null, null, "StorageLocation", null);
        pfForMove.addIncludeProperty(1, null, null, "Versions", null);
        pfForMove.addIncludeProperty(1, null, null, "VersionStatus", null);
        pfForMove.addIncludeProperty(2, null, null, "ContentElements", null);
        pfForMove.addIncludeProperty(2, null, null, "ContentType", null);
        pfForMove.addIncludeProperty(2, null, null, "RetrievalName", null);
        pfForMove.addIncludeProperty(2, null, null, "ContentLocation", null);
        pfForMove.addIncludeProperty(2, null, null, "ContentSize", null);
        pfForMove.addIncludeProperty(2, null, null, "ElementSequenceNumber", null);
        pfForMove.addIncludeProperty(2, null, null, "ContentRetentionDate", null);   // needed for retention check
        pfForMove.addIncludeProperty(2, null, null, "ReplicationGroup", null);
    }

    /***********************
     * public methods
     */

    public static PropertyFilter filterForMove()
    {
        // Returns the single shared instance, so any change a caller makes to it affects every
        // later move.
        return pfForMove;
    }

    /**
     * Handles every MoveContent action attached to one change request, forcing content operation
     * optimization for the length of the call.
     */
    public static void moveContent( ChangeRequest changeRequest )
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("MoveContentHandler.moveContent");
        }

        /*
         * Force content operation optimization for the duration of this call,
         * the caller's previous setting is restored afterwards.
         */
        Boolean canOptimizeContentOperations = CallState.getCallContext().setCanOptimizeContentOperations(Boolean.TRUE);

        try
        {
            // When the bypass value is set, no content is copied. The optimization setting is
            // still restored below.
            boolean byPassMove = CallState.getCallContext().getExecutionValues().getBypassMoveContent();
            if(false ==  byPassMove)
            {
                // look in pendingactions
                PendingAction [] pa = changeRequest.getPendingActions();
                if( null != pa )
                {
                    // Every MoveContent action in the request is processed, in array order. Other
                    // pending actions are ignored.
                    for( int idx=0; idx<pa.length; idx++ )
                    {
                        if( pa[idx] instanceof MoveContent )
                        {
                            copyContent(changeRequest.getObjectReference(), (MoveContent)pa[idx] );
                        }
                    } 
                }
            }
        }
        finally
        {
            // Restores the caller's previous value even when a copy throws.
            CallState.getCallContext().setCanOptimizeContentOperations(canOptimizeContentOperations);            
        }
    }

    /*****
     * Copies content specified by a MoveContent action for the identified object.
     * This implementation fetches the object to which this action is attached and copies
     * the content of the Document/Annotation. If the supplied object is a VersionSeries,
     * or MoveAllVersions is set on a Versionable, the content of each version is copied.
     * @param ref the object reference for the target (versionseries, document or annotation).
     * @param mc the MoveContent action.
     */
    static void copyContent( ObjectReferenceBase ref, MoveContent mc )
    {
        if( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail("MoveContentHandler.copyContent ObjectReferenceBase: " + ref.toString() + ", MoveContent: " + mc.toString());
        }

        // The reference must also be a RepositoryIdentity; any other type fails with
        // ClassCastException.
        RepositoryIdentity ident = (RepositoryIdentity)ref;

        // Check the GCD First
        Id osId = GCDHelper.getObjectStoreId(ident.getObjectStoreIdentity());
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);

        // check security on the OS for modify_content
        SecurityDescriptor objectStoreSD = GCDHelper.getSecurityDescriptor(osId);
        // 4194304 equals 0x400000, so the test passes only when that single bit is set in the
        // effective access. No check is made at all while security checking is disabled.
        if (CallState.getCallContext().isSecurityCheckingEnabled()
            && 4194304 != (objectStoreSD.getEffectiveAccess() & 0x400000))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.E_MODIFY_OBJECTS_DENIED, null );
        }

        // The new content area
        BaseContentArea caNew = ContentStorage.getContentAreaForMove(osId, mc);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("copyContent target SA: " + caNew.getStorageAreaId() + " " + caNew.getStorageArea().get_DisplayName());
        }

        ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), osId);

        // Suppress the security check so the object is always returned
        EngineObjectImpl engObj;
        // Returns the previous setting, which the finally block restores even if the fetch throws.
        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try
        {
            // pfForMove must include every property this class later reads from the fetched
            // object, including Versions for the series branch.
            engObj = (EngineObjectImpl)os.fetchObject(ident.getClassIdentity(), ident.getObjectIdentity(), pfForMove);
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
        }

        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("copyContent engine object: " + engObj.toString());
        }
        // && binds tighter than ||, so a VersionSeries always takes this branch. A Versionable
        // takes it only when MoveAllVersions is non-null and true. A null MoveAllVersions counts
        // as false instead of failing on unboxing.
        if (engObj instanceof VersionSeriesImpl ||
           (mc.getMoveAllVersions() != null && mc.getMoveAllVersions()) && engObj instanceof Versionable)
        {
            //  If we get to this branch, the engObj is either a VersionSeries
            //  or a Versionable with MoveAllVersions set to true
            
            //Fetch versionable objects for versionseries
            VersionableSet versions = (VersionableSet)engObj.getProperties().getIndependentObjectSetValue("Versions");
            Iterator iter = versions.iterator();
            while( iter.hasNext() )
            {
                EngineObjectImpl eoVer = (EngineObjectImpl)iter.next();
                copyContent( osId, osc, caNew, eoVer );
            }
        }
        else
        {
            copyContent( osId, osc, caNew, engObj );
        }
    }

    /**
     * Copy content of an IndependentlyPersistableObjects (Document, Annotation)
     * from an old content area to a new content area.
     * @param osId
     * @param osc
     * @param caNew
     * @param engObj
     */
    private static void copyContent( Id osId, ObjectStoreCache osc, BaseContentArea caNew, EngineObjectImpl engObj )
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("MoveContentHandler.copyContent osId: " + osId + ' ' + "document/annotation: " + engObj.toString());
        }

        // Only independently persistable objects get this per-object check. It passes only when
        // bit value 2 is set in the filtered access.
        if( engObj instanceof IndependentlyPersistableObjectImpl)
        {
            // check "modify" access on the object
            ActiveSecurity as = ((IndependentlyPersistableObjectImpl)engObj).getActiveSecurity();
            int access = as.getFilteredAccess();
            // Fails before any storage lookup, so an object without this access is never read from
            // its content area.
            if( 2 != (2 & access))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
            }
        }

        ClassInfo classInfo = osc.getClassInfo(engObj.getObjectReference().getClassIdentity());
        // The current area is resolved from the fetched object itself and can differ between
        // versions of one series.
        BaseContentArea caCurrent = ContentStorage.getContentAreaForObject(osId, engObj);

        // A null current area means the object has no stored content, so nothing is copied or
        // checked.
        if (caCurrent == null)
        {
            // the object has no current content
            // therefore there is nothing to do
            if(islog)
            {
                logger.traceDetail("MoveContent of " + classInfo.getSymbolicClassName() + ' ' + engObj.getObjectId() + " to " + caNew.getStorageAreaId()
                        + " - no existing StorageArea, no move will take place");
            }
            return;
        }

        if (islog)
            logger.traceDetail("MoveContentHandler.copyContent sourceStorageAreaId: " + caCurrent.getStorageAreaId());

        //  Determine whether object has content
        if( !engObj.getProperties().isPropertyPresent("ContentElements") )
        {
            if(islog)
            {
                logger.traceDetail("MoveContent of " + classInfo.getSymbolicClassName() + ' ' + engObj.getObjectId() + " to "
                        + caNew.getStorageAreaId()
                        + " - no content elements to move, no move will take place");
            }
            return;
        }
        ContentElementList cel = (ContentElementList)engObj.getProperties().getDependentObjectListValue("ContentElements");
        if (cel == null || cel.size() == 0)
        {
            if(islog)
            {
                logger.traceDetail("MoveContent of " + classInfo.getSymbolicClassName() + ' ' + engObj.getObjectId() + " to "
                        + caNew.getStorageAreaId()
                        + " - no content elements to move, no move will take place");
            }
            return;
        }

        // Content is copied when the target storage area differs from the current one,
        // or when replicating from a fixed content area, where a copy is always made
        // even if the target storage area is the same.
        if( false == caCurrent.getStorageAreaId().equals(caNew.getStorageAreaId()) ||
            true == CallState.getCallContext().isInReplicationBatch() && caCurrent instanceof FixedContentArea )
        {
            if(islog)
            {
                logger.traceDetail("MoveContent of " + classInfo.getSymbolicClassName() + ' ' + engObj.getObjectId() + " from " + caCurrent.getStorageAreaId() + " to "
                        + caNew.getStorageAreaId() + " (" + cel.size() + " content elements)");
            }

            byte [] referralBlob = null;
            // A referral blob exists only for a fixed content source and stays null otherwise. The
            // same value goes to the delete check and to every retrieve below.
            if( caCurrent instanceof FixedContentArea )
            {
               referralBlob = ((FixedContentArea)caCurrent).getReferralFromObj((IndependentlyPersistableObjectImpl)engObj);
               if (referralBlob != null)
               {
                   // A pending migration is refused before the delete check, so nothing is copied
                   // while the content is migrating.
                   if (BaseContentArea.isPendingMigrationReferral(referralBlob))
                   {
                       // can't copy content due to a pending migration request
                       logger.error("can't MoveContent for object " + engObj.getObjectId() + " due to migration pending referral blob"); 
                       throw new EngineRuntimeException (ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] { "move[copy]" });
                   }
               }
            }

            /*
             * Verify that the content in the current area could be deleted;
             * nothing is deleted here.
             */
            checkIfContentCanBeDeleted(caCurrent, engObj, referralBlob);
            boolean stageSourceContent = false;

            /*
             * Copy the objects content.
             * Always transfer the content.
             */
            Iterator iter = cel.iterator();
            while( iter.hasNext() )
            {
                Object obj = iter.next();
                // Only ContentTransfer elements are copied. Other elements are left to
                // finishMoveContent, which keeps their content location.
                if(obj instanceof ContentTransferImpl)
                {
                    ContentTransferImpl ct = (ContentTransferImpl)obj;
                    int seqNo = ct.get_ElementSequenceNumber();
                    // Kept for the decrypt and decompress step after retrieval, which uses the
                    // source element's own encryption and compression settings.
                    ContentElementInfo cei = ContentElementInfo.fromContentElement(ct);
                    // -1 marks an unknown size and disables the size comparison after upload.
                    long elementCopySize = -1;
                    Double dblElementSize = ct.get_ContentSize();
                    if(dblElementSize != null)
                    {
                        elementCopySize = dblElementSize.longValue();
                    }
                    String retrievalName = ct.get_RetrievalName();

                    InputStream contentStream = ContentOperations.retrieve(
                        caCurrent,
                        engObj.getObjectId(),
                        classInfo.getClassId(),
                        ContentOperations.isUpgradedObject(engObj),
                        null,
                        ContentElementInfo.fromContentElement(ct),
                        retrievalName,
                        0,
                        referralBlob,  // for FCA
                        true,
                        osc,
                        false,
                        null,
                        true,
                        true);
                    try
                    {
                        String stagedFilename = null;
                        if(stageSourceContent)
                        {
                            // Transfer the element to a temporary directory by first copying it out of
                            // the old content area.
                            
                            Id stageId = Id.createId();
                            StringBuffer filename = new StringBuffer(512);
                            filename.append(caNew.getInboundDirectory());
                            filename.append(File.separator);
                            filename.append("FN");
                            filename.append(stageId);
                            stagedFilename = filename.toString();
                            if(islog)
                            {
                                logger.traceDetail("stage content for move, filename=" + stagedFilename);
                            }
                            caNew.streamToFile(filename.toString(), contentStream);
                            // always to be closed now, we are done fetching content
                            try
                            {
                                contentStream.close();
                                contentStream = null;
                            }
                            catch (IOException e)
                            {
                                EngineRuntimeException ex;
                                ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                        ExceptionContext.CONTENT_CLOSE_INSTREAM_FAILED, new Object[] { stagedFilename });
                                logger.logError(ex);
                            }

                            try
                            {
                                contentStream = new FileInputStream(new File(stagedFilename));
                            }
                            catch (FileNotFoundException e)
                            {
                                // if we are unable to open the staged file then the
                                // source/target move content instance is corrupted
                                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                                    ExceptionContext.CONTENT_CA_MOVE_CONTENT_MISSING_SOURCE,
                                    new Object[] { engObj.getObjectId(), stagedFilename });
                            }
                        }
                        /*
                         * MoveContent by design will NOT keep the encrypted/compressed
                         * state of the source content. If the source is encrypted/compressed,
                         * it is first decrypted and decompressed so the target CA receives
                         * the raw content and applies its own transformation.
                         */
                        contentStream = cei.getDecryptedDecompressedStream(contentStream, osId);

                        // Upload the source element into the target content area.
                        ContentStreamUploader uploader = new ContentStreamUploader(caNew, engObj.getObjectId(),
                            seqNo,
                            retrievalName,
                            contentStream,
                            null);

                        // the stream now belongs to the uploader, don't close it here
                        contentStream = null;

                        uploader.doUpload();
                        // The collected state carries the upload id, size, signature and
                        // encryption details that finishMoveContent needs to finalize the element.
                        MoveContentState mcState = uploader.collectResults();
                        
                        // The check is skipped when the ContentTransfer carried no size
                        // (elementCopySize -1). Otherwise a size mismatch aborts before the state
                        // is recorded, so finishMoveContent never sees a short or long copy.
                        if (elementCopySize >= 0 && elementCopySize != mcState.elementSize )
                        {
                            logger.error("the content size returned by copyElementToInbound ("
                                       + mcState.elementSize + ") differs from the size in the ContentTransfer object ("
                                       + elementCopySize + ") objectId: " + engObj.getObjectId());
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                                ExceptionContext.CONTENT_CA_MOVE_CONTENT_SIZE_MISSMATCH,
                                new Object[] { engObj.getObjectId(), elementCopySize, mcState.elementSize });
                        }

                        if (stagedFilename != null)
                        {
                            File fi = new File(stagedFilename);
                            boolean status = fi.delete();
                            if (islog)
                            {
                                logger.traceDetail("MoveContentHandler.copyContent deleted ["
                                        + status + "] staged file=" + stagedFilename);
                            }
                        }
                        
                        // The key joins the object store id, the target storage area id, the
                        // object id and the element sequence number with no separator.
                        // finishMoveContent rebuilds it the same way to find this state, so both
                        // places must change together. For element 3 of an object, the key ends
                        // with that object's id followed by "3".
                        String key = caNew.getObjectStoreId().toString() + caNew.getStorageAreaId().toString() + engObj.getObjectId() + seqNo;
                        RollFwdQueue.getGlobalInstance().putMoveContentState(key, mcState);
                        
                        if (islog)
                        {
                            logger.traceDetail("MoveContentHandler.copyContent added: " + key + " : " +  mcState.toString());
                        }
                    }
                    finally
                    {
                        try
                        {
                            // contentStream is set to null once the uploader owns it, so this
                            // closes the stream only when a failure happened before that handoff.
                            // A close failure is logged and never replaces the original exception.
                            if( null != contentStream )
                            {
                                contentStream.close();
                                contentStream = null;
                            }
                        }
                        catch(IOException e)
                        {
                            logger.warn("failed to close content inout stream, ignored");                                                                
                        }
                    }
                }
            }
        }
        else 
        {
            /*
             * a new storage area is the same as the old storage area
             * do nothing, just leave old content there
             */
            if(islog)
            {
                logger.traceDetail("MoveContent of " + classInfo.getSymbolicClassName() + ' ' + engObj.getObjectId() + " to " + caNew.getStorageAreaId() +
                " - StorageArea same as current, no move will take place.");
            }
        }
    }

    /**
     * Checks if an object's content can be deleted.
     * Returns normally if deletion can proceed, throws an exception otherwise.
     * @param contentArea the content area to verify
     * @param engObj the EngineObject to check
     * @param referralBlob the fixed content referral blob, or null
     */
    private static void checkIfContentCanBeDeleted(BaseContentArea contentArea, EngineObjectImpl engObj, byte [] referralBlob)
    {
        // Checked first, for every object type: an area that disallows deletes refuses the move
        // before any retention check.
        if (!contentArea.isDeleteAllowed())
        {
            // delete not allowed on this SA
            throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_DELETES_NOT_ALLOWED);
        }

        // Retention checks apply only to documents. Other objects only need the storage area to
        // allow deletes.
        if(engObj instanceof DocumentImpl)
        {
            if((contentArea instanceof DatabaseContentArea ||
                contentArea instanceof FileContentArea)&&
               RetentionHelper.isDatabaseFileRetentionSupported())
            {
                Date retentionDate = null;
                if(engObj.getProperties().isPropertyPresent("ContentRetentionDate") &&
                    engObj.getProperties().getDateTimeValue("ContentRetentionDate") != null)
                {
                    retentionDate = engObj.getProperties().getDateTimeValue("ContentRetentionDate");
                }

                // check if there is a retention expiration date AND if it has passed
                if(retentionDate != null)
                {
                    long retentionTime = retentionDate.getTime();
                    long currentTime = System.currentTimeMillis();
                    // Only a retention date in the future blocks the move. A date equal to or
                    // before the current time allows it. For example, a retention date one second
                    // from now throws.
                    if(retentionTime > currentTime)
                    {
                        if(logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("checkIfContentCanBeDeleted for Move - NO: currentTime=" + new Date(currentTime) + " retentionTime=" + new Date(retentionTime));
                        }
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK, new Object[]{new Date(currentTime), retentionDate});
                    }
                    else if(logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("checkIfContentCanBeDeleted for Move - YES: currentTime=" + new Date(currentTime) + " retentionTime=" + new Date(retentionTime));
                    }
                }
            }

            /*********************************************************************************/
            /* if there's retained content use Fixed Content Provider to determine if we can delete it */
            /*********************************************************************************/
            boolean copyRetainedContent = CallState.getCallContext().getCopyRetainedContentContext();
            // The provider is consulted only for fixed content with a referral blob, and only when
            // retained content is not being copied.
            if (!copyRetainedContent && contentArea instanceof FixedContentArea && referralBlob != null)
            {
                boolean contentQueueCheckNeeded = false;
                 
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("checkIfContentCanBeDeleted using FCP to check fixed object");
                }
                
                boolean fxObjectOpened = false;
                FixedContentArea fxArea = (FixedContentArea)contentArea;
                FixedContentProvider fcp = fxArea.getProvider();
                try
                {
                    // The retention and queue checks run only when capability(1000) returns
                    // exactly 1. For any other value, contentQueueCheckNeeded stays false and
                    // deletion is not refused here.
                    if (fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_RETENTION) == FixedContentProvider.CAPABILITY_SUPPORTED)
                    {
                        // fxObjectOpened is set only after open succeeds, so close is called only
                        // for an opened object. The provider is always released.
                        fcp.open(referralBlob, -1, null);
                        fxObjectOpened = true;
    
                        // ask how long until the object can be deleted
                        RetentionPeriodData retPeriod = fcp.getRetentionPeriod(contentArea.getObjectStoreId());
                        long deletePendingSeconds = retPeriod.getDeletePendingSeconds();

                        /* If the delete pending retention period is non-zero,
                         * then too early to delete.
                         */
                        if (deletePendingSeconds != 0)
                        {
                            long currentTime = System.currentTimeMillis();
                            Date expireDate = new Date(currentTime
                                    + (deletePendingSeconds * 1000L));

                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK,
                                    new Object[] { new Date(currentTime), expireDate });
                        }
                        
                        ReferralData rd = fcp.getReferralData(referralBlob);
                        // Federated content skips the ContentQueue check even when no
                        // delete-pending time remains.
                        if(!rd.isFederatedContent())
                        {
                            /* Even if deletePendingSeconds = 0, there may be pending alter-retention
                             * requests for non-federated content in the ContentQueue.
                             */
                            contentQueueCheckNeeded = true;
                        }
                    }
                }
                finally
                {
                    if(fxObjectOpened)
                    {
                        fcp.close();
                    }
                    fxArea.releaseProvider(fcp);
                }
                
                // check whether the object has alter retention requests queued in the DB ContentQueue
                boolean checkContentQueueEnabled = ConfigValueLookup.getValueAsBoolean("Content.CheckQueueOnMoveFixed", true);
                if (contentQueueCheckNeeded && checkContentQueueEnabled)
                {
                    // Uses the object store's own database context for the queue query.
                    DBContext dbContext = CallState.getCallContext().getDBContext(contentArea.getObjectStoreId());
                    DBStatement sql = new DBStatement(dbContext);                   
                    try
                    {
                        // check for pending alter-retention requests for the object in the ContentQueue
                        if(logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("examine the ContentQueue to determine" +
                                                              " if there are any pending alter retention requests" +
                                                              " for this Document: " + ((DocumentImpl) engObj).get_Id());
                        }
                        // Only ALTER_RETENTION_PERIOD commands for this object id count; other
                        // queued commands do not block the move.
                        sql.addSQL("SELECT object_id" + 
                                   " FROM " + dbContext.getQualifiedDBObjectName("ContentQueue") +
                                   " WHERE object_id = ? AND command_type = " + CommandEnum.ALTER_RETENTION_PERIOD.intValue());
                        sql.addInBinding(((DocumentImpl) engObj).get_Id());
                        DBResult result = sql.execute();
                        int rowCount = 0;
                        // Any matching row blocks the move; the exact count is not otherwise used.
                        while(result.nextRow())
                        {
                            rowCount++;
                        }
                         
                        // if there is a row found by the above query it means that 
                        // the object has a pending alter-retention request on it that we can't
                        // move the object now.
                        if(rowCount > 0)
                        {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_PENDING_RETENTION,
                                                             new Object[] { "move" });
                        }
            
                        if(logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("there are no pending alter retention requests for this Document");
                        }
                    }
                    finally
                    {
                        // Closed on every path, including the pending-retention exception above.
                        sql.close();
                    }
                }
            }
            else if (copyRetainedContent && contentArea instanceof FixedContentArea && referralBlob != null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Not checking if we can delete from FixedContentArea as CopyRetainedContent is enabled.");
                }
            }
        }
    }

    /*****
     * Finishes MoveContent actions from a MoveAllVersions add action.
     * @param dbContext the DB context.
     * @param idOS the objectStore ID.
     * @param versionSeries the VersionSeries object.
     * @param moveAction the MoveContent object.
     */
    public static void finishMoveContentVersionSeries(
            DBContext dbContext, Id idOS, IndependentObjectSet versionSeries, MoveContent moveAction )
    {
        // Defaults to no initialized object, so the epoch of every version advances.
        finishMoveContentVersionSeries(dbContext, idOS, versionSeries, moveAction, null, false);
    }

    /*****
     * Finishes MoveContent actions from a MoveAllVersions add action.
     * @param dbContext the DB context.
     * @param idOS the objectStore ID.
     * @param versionSeries the VersionSeries object.
     * @param moveAction the MoveContent object.
     * @param initializedObjId the id of an object being initialized by ObjectStore.add()
     * @param skipInitializedObjEpochIdUpdate whether to skip the updating the epoch id of the object specified by initializedObjId
     */
    public static void finishMoveContentVersionSeries(
        DBContext dbContext, Id idOS, IndependentObjectSet versionSeries, MoveContent moveAction, 
        Id initializedObjId, boolean skipInitializedObjEpochIdUpdate)
    {
        ContentStorage.getContentAreaForMove(idOS, moveAction);
        
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(idOS);
        ClassInfo docClassInfo = osc.getClassInfo(Constants.Class_Document);
        
        DBStatementList stmtList = null;
        try
        {
        	stmtList = new DBStatementList(dbContext);
	        Iterator iter = versionSeries.iterator();
	        while( iter.hasNext() )
	        {
	        	Object ver = iter.next();
	            // Every member must be a DocumentImpl. A null member is reported with a null class
	            // name.
	            if( false == ver instanceof DocumentImpl )
	            {
	                String name = null;
	                if( null != ver )
	                    name = ver.getClass().getName();
	                throw new EngineRuntimeException(ExceptionCode.CONTENT_MC_UNSUPPORTED_VERSIONABLE_CLASS, name );
	            }

	            DocumentImpl doc = (DocumentImpl)ver;
	            String principalName = null;
	            try 
	            {
	                principalName = CallState.getCallContext().getSecurityContext().getShortName();
	                // Names longer than 80 characters are cut to the first 80; a 95-character name
	                // keeps characters 0 to 79.
	                if(principalName.length() > 80) 
	                {
	                    principalName = principalName.substring(0, 80);
	                }
                    }
                    catch(Throwable t)
                    {
                        principalName = null;
                    }
	            DBStatementUpdate updateStmt = new DBStatementUpdate(stmtList.getDBContext());
	            stmtList.addStatement(updateStmt);
	            
	            updateStmt.setTableName("DocVersion");
	           
	            // Advance the epoch id unless the document is the one being initialized by ObjectStore.add()
	            // and skipping its update was requested.
	            if(!doc.getObjectId().equals( initializedObjId ) ||
	               !skipInitializedObjEpochIdUpdate ) 
	            {
	                updateStmt.addInsertOrUpdateExpr("epoch_id", "epoch_id + 1");
	            }
	            if(principalName != null) 
	            {
	                updateStmt.addInsertOrUpdateValue("modify_user", principalName);
	            }
	            updateStmt.addInsertOrUpdateExpr("modify_date", stmtList.getDBContext().getCurrentUTCDateFunction());
	
	            updateStmt.appendWhereClauseWithBinding("object_id = ?", doc.getObjectId());
	            // Together with the object_id condition, this makes the update optimistic. If
	            // epoch_id no longer equals the value the document was read with, the statement
	            // matches no row.
	            updateStmt.appendWhereClauseWithBinding("epoch_id = ?", doc.getUpdateSequenceNumber());
	            
	            /*
	             * Content movement - update the versions table with the required fields.
	             */
	            BaseContentArea caPrevious = ContentStorage.getContentAreaForObject(idOS, doc);
	            
	            MoveContentUpdate mcUpdate = finishMoveContent(stmtList,
                            idOS,
                            doc,
                            docClassInfo,
                            caPrevious,
                            moveAction,
                            true);      // versionSeriesMove
	            // Null means the storage area is unchanged. Then only the epoch, modify_user and
	            // modify_date columns are updated.
	            if (mcUpdate != null)
	            {
	                ContentInfoUpdate ciu = mcUpdate.getContentInfoUpdate();
	                if (ciu != null)
	                {
	                    // Content info updates are applied before the move updates, in this order,
	                    // on the same statement.
	                    ciu.applyUpdates(updateStmt, true);
	                }
	                mcUpdate.applyUpdates(updateStmt);
	            }
	            if (logger.isDetailTraceEnabled())
	            {
	                logger.traceDetail("finishMoveContentVersionSeries: " + updateStmt.getSQL());
	            }
	        }
	        
            // All version updates execute together after every version has been prepared. A
            // failure in the loop executes none of them.
            stmtList.execute();
            // Runs only after every statement in the list has executed. A version whose epoch
            // changed since it was read surfaces here, not in the loop.
            ContentStorage.validateStatementList(stmtList);
        }
        finally
        {
        	// The list is closed even when building or executing it fails.
        	if (stmtList != null)
        		stmtList.close();
        }
    }

    /**
     * Finish the content movement portion of an object add operation (perhaps as
     * part of a larger IPO.add operation or Version Series add).
     * This method adds set clauses to a statement in the DB add statement list,
     * it does not cause DB statements to execute.
     * @param stmtList list of DB INSERT statements
     * @param idOS object store id for the object
     * @param obj the engine object
     * @param classInfo the object's class information
     * @param caPrevious the previous content area (null allowed)
     * @param moveAction the move action in the put
     * @param versionSeriesMove whether the move is for a version series
     * @return MoveContentUpdate, or null
     */
    public static MoveContentUpdate finishMoveContent(DBStatementList stmtList,
                                                      Id                   idOS,
                                                      EngineObjectImpl     obj,
                                                      ClassInfo            classInfo,
                                                      BaseContentArea      caPrevious, // allows null, for completion transaction, content checked in
                                                      MoveContent          moveAction,
                                                      boolean              versionSeriesMove)
    {
        boolean islog = logger.isDetailTraceEnabled();

        if (islog)
        {
            logger.traceDetail("MoveContentHandler.finishMoveContent object: " + obj.toString());
        }
        
        // Both settings default to false, which disables the stale cache check and the prefetch
        // after a move.
        boolean contentCacheCheckOldFormat = ConfigValueLookup.getValueAsBoolean("content.cache.checkOldFormat", false);
        boolean contentCachePrefetchAfterMove = ConfigValueLookup.getValueAsBoolean("content.cache.prefetchAfterMove", false);
        BaseContentArea caNew = ContentStorage.getContentAreaForMove(idOS, moveAction);

        // see comment inside copyContent about when content is copied
        if ((true == CallState.getCallContext().isInReplicationBatch() && null != caPrevious && caPrevious instanceof FixedContentArea) ||
            null == caPrevious ||
            false == caPrevious.getStorageAreaId().equals(caNew.getStorageAreaId())
            )
        {
            ContentElementList ceList = (ContentElementList)obj.getProperties().getDependentObjectListValue("ContentElements");
            long totalSize = 0;
            // Stays null for objects that are not independently persistable, so no referral-based
            // handling applies to them.
            byte [] referralBlob = null;
            Date createDate = null;
            
            // the total content size, as previously computed ...
            if (obj.getProperties().isPropertyPresent("ContentSize"))
            {
                Double totalSizeDbl = obj.getProperties().getFloat64Value("ContentSize");
                if(totalSizeDbl != null)
                {
                    totalSize = totalSizeDbl.longValue();
                }
            }
            if(obj instanceof IndependentlyPersistableObjectImpl)
            {
                IndependentlyPersistableObjectImpl ipObj = (IndependentlyPersistableObjectImpl)obj;
                // add object
                createDate = ipObj.getInternalCreateDate();           // version series document create date property
                if (createDate == null &&                             // version series document, subsequent document version create date property
                    obj.getProperties().isPropertyPresent("DateCreated"))
                {
                    createDate = obj.getProperties().getDateTimeValue("DateCreated");
                }
                referralBlob = ipObj.getInternalReferralBlob();
                
                // The referral blob is read from the database only for a version series move from
                // a FixedContentArea. It can still be null afterwards.
                if (referralBlob == null &&                                               // check-in case
                    versionSeriesMove == true &&                                         // version series case
                    caPrevious != null &&                                                // allows null, for completion transaction, content checked in
                    caPrevious instanceof FixedContentArea)
                {
                    if (islog)
                    {
                        logger.traceDetail("move content for version series, attempt to fetch referral blob");
                    }
                    
                    // If the document was added for a version series then the referralBlob was null and 
                    // need to be obtained from the database 
                    FixedContentArea fxArea = (FixedContentArea) caPrevious;                                        
                    referralBlob = fxArea.getReferralFromObjId(obj.getObjectId());
                    if(islog)
                    {
                        if (referralBlob == null)
                        {
                            logger.traceDetail("referralBlob is null, content not stored on fixed device");
                        }
                    }
                }
            }
            
            // Checked only when there is a previous area. Completion of checkin or import with a
            // null caPrevious skips it.
            if (caPrevious != null && BaseContentArea.isPendingMigrationReferral(referralBlob))
            {
                // can't move content due to a pending migration request - for Add or CheckIn new version for VS
                logger.error("can't MoveContent for object " + obj.getObjectId() + " due to migration pending referral blob"); 
                throw new EngineRuntimeException (ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] { "move" } );
            }

            ContentInfoUpdate contentInfo = new ContentInfoUpdate();
            MoveContentUpdate mcUpdate = new MoveContentUpdate(contentInfo);
            mcUpdate.setTargetStorageAreaId(caNew.getStorageAreaId());
            // Null until first needed; stays null when no element needs the cache check.
            List<CacheArea> cacheAreas = null;
            int numElements = 0;
            Iterator iter = ceList.iterator();
            while( iter.hasNext() )
            {
                ContentElementInfo cei = null;
                ContentElementImpl ce = (ContentElementImpl)iter.next();
                // Holds the retrieval name for transfers and the content location for references;
                // both are stored with the element info.
                String retrievalOrLocation = null;
                if(ce instanceof ContentTransferImpl)
                {
                    // Counts ContentTransfer elements only. Together with totalSize, this count is
                    // what verifyContentCreation checks against the target area.
                    numElements++;
                    ContentTransferImpl ct = (ContentTransferImpl)ce;
                    int seqNo = ct.get_ElementSequenceNumber().intValue();
                    long elementSize = -1;
                    Double dblElementSize = ct.get_ContentSize();
                    if(dblElementSize != null)
                    {
                        elementSize = dblElementSize.longValue();
                    }
                    retrievalOrLocation = ct.get_RetrievalName();

                    if (islog)
                    {
                        logger.traceDetail("finishMoveContent ContentTransfer seqNo: " + seqNo + ", elementSize: " + elementSize + ", retrievalName: " + retrievalOrLocation);
                    }

                    // Find the upload id stored when copying the content out of
                    // the old content area.
                    String key = caNew.getObjectStoreId().toString() + caNew.getStorageAreaId().toString() + obj.getObjectId() + seqNo;
                    // This key must match the one built in copyContent character for character. A
                    // null result means no copy was recorded for this object, target area and
                    // sequence number, and the move fails here rather than finalizing without an
                    // upload id.
                    MoveContentState mcState = (MoveContentState) RollFwdQueue.getGlobalInstance().pullMoveContentState(key);
                    if (null == mcState)
                    {
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                            ExceptionContext.CONTENT_CA_MOVE_CONTENT_MISSING_STATE,
                            new Object[] { obj.getObjectId(), key });
                    }
                    
                    if (islog)
                    {
                        logger.traceDetail("MoveContentHandler.finishMoveContent pull: " + key + " : " + mcState.toString());
                    }
                    
                    if(islog)
                    {
                        logger.traceDetail("finishMoveContent override elementSize [" + elementSize + "] with value from MoveContentState [" + mcState.elementSize + "] " +
                                           "ct.get_ContentSize()=" + ct.get_ContentSize());
                    }
                    // A negative elementSize means the ContentTransfer had no size. In that case
                    // the size reported by the upload is taken unchecked; otherwise the two must
                    // be equal.
                    if (elementSize >= 0 && elementSize != mcState.elementSize )
                    {
                        logger.error("the content element size in MoveContentState ("
                                   + mcState.elementSize + ") differs from the content transfer size ("
                                   + elementSize + ") objectId: " + obj.getObjectId());
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                            ExceptionContext.CONTENT_CA_MOVE_CONTENT_SIZE_MISSMATCH,
                            new Object[] { obj.getObjectId(), mcState.elementSize, elementSize });
                    }
                    // From here on the uploaded size is used, both for the new element info and
                    // for the target area's accounting.
                    elementSize = mcState.elementSize;
                    
                    ContentElementInfo origCei = ContentElementInfo.fromContentElement(ct);
                    // Built from the upload results, with the sequence number of the original
                    // element. origCei still describes the old storage and is what the cache
                    // cleanup looks for.
                    cei = new ContentElementInfo(
	                        mcState.uploadId,
	                        ct.get_ElementSequenceNumber().intValue(),
	                        elementSize,
	                        mcState.contentSignature,
	                        caNew.duplicateSuppressionEnabled(),
	                        mcState.keyIndex,
	                        mcState.nonce,
	                        mcState.compressedSize);

                    caNew.finalizeMoveContent(stmtList, obj.getObjectId(), classInfo.getClassId(), retrievalOrLocation, mcState.uploadId, cei, mcState.finalizationParameters);
                    
                    // If moving to/from encrypted content and / or compressed content then need to check the content cache
                    // for the existence of a stale file in the old file format encryption and/or compression scheme to avoid
                    // content cache mismatches and perhaps re-use a file with the wrong encryption scheme or key or data.
                    if (contentCacheCheckOldFormat && (origCei.isEncrypted() || cei.isEncrypted() || origCei.isCompressed() || cei.isCompressed()))
                    {
                        // Fetched at most once per call, on the first element that needs the
                        // check, and reused for later elements.
                        if (cacheAreas == null)
                        {
                            cacheAreas = ContentCache.getCacheAreas();
                        }
                        
                        if (cacheAreas != null)
                        {
                            for( CacheArea cc: cacheAreas ) 
                            {
                                if (cc.isAccessible())
                                {
                                    if(logger.isDetailTraceEnabled())
                                    {
                                        logger.traceDetail("finishMoveContent: checking for stale cache file for objId=" + obj.getObjectId() +
                                                           "; seqNo=" + origCei.getElementSeqNo() + " in cache area:" + cc.getCacheAreaId() +
                                                           "; rootDirectory=" + cc.getRootDirectory());
                                    }
                                    
                                    if (cc.deleteCachedContent(caPrevious, obj.getObjectId(), classInfo.getClassId(), ContentOperations.isUpgradedObject(obj), createDate, origCei, retrievalOrLocation))
                                    {
                                        if(logger.isDetailTraceEnabled())
                                        {
                                            logger.traceDetail("finishMoveContent: removed cache file for objId=" + obj.getObjectId() +
                                                               "; seqNo=" + origCei.getElementSeqNo() + " from cache area:" + cc.getCacheAreaId() +
                                                               "; rootDirectory=" + cc.getRootDirectory());
                                        }
                                        
                                        if (contentCachePrefetchAfterMove)
                                        {
                                            // A registration failure is only logged. The move goes
                                            // on without prefetching into this cache area.
                                            try
                                            {
                                                // register for callback action to pre-fetch data into the content cache.  We use a transaction
                                                // commit callback in case our parent transaction might implicitly or explicitly rollback.
                                                CCachePrefetchCommitAction ccCommitAction = new CCachePrefetchCommitAction(cc, caNew, obj.getObjectId(), classInfo.getClassId(), ContentOperations.isUpgradedObject(obj), cei, retrievalOrLocation);
                                                // need a unique listener id - class name plus cacheArea id, objectId and seqNo.
                                                String listenerName = CCachePrefetchCommitAction.class.getName()+cc.getCacheAreaId()+obj.getObjectId()+cei.getElementSeqNo();
                                                TransactionListener.register(listenerName, ccCommitAction, null);
                                            }
                                            catch (Exception e)
                                            {
                                                StringBuffer errMsg = new StringBuffer("finishMoveContent: Failed to register transaction listener to prefetch data into content cache.  "); 
                                                errMsg.append("cacheArea=" + cc.getCacheAreaId());
                                                errMsg.append("; rootDirectory=" + cc.getRootDirectory());
                                                errMsg.append("; objId=" + obj.getObjectId());
                                                errMsg.append("; seqNo=" + cei.getElementSeqNo());
                                                errMsg.append(".  Exception=" + e);
                                                logger.warn(errMsg.toString());
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(logger.isDetailTraceEnabled())
                                        {
                                            logger.traceDetail("finishMoveContent: no stale cache file to remove for objId=" + obj.getObjectId() +
                                                               "; seqNo=" + origCei.getElementSeqNo() + " in cache area:" + cc.getCacheAreaId() +
                                                               "; rootDirectory=" + cc.getRootDirectory());
                                        }
                                    }
                                }
                                else
                                {
                                    // An inaccessible cache area fails the whole move while the
                                    // old-format check is enabled. Its stale file could not be
                                    // removed, and this setting requires direct access.
                                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_MOVE_OLD_FORMAT_REQUIRES_DIRECT_ACCESS,
                                                                     new Object[] { obj.getObjectId(), Integer.valueOf(origCei.getElementSeqNo()), cc.getCacheAreaId(),
                                                                                    cc.getRootDirectory(), "content.cache.checkOldFormat" });
                                }
                            }    
                        }
                    }
                    
                    // Called once per ContentTransfer element, with the size confirmed by the
                    // upload.
                    caNew.addedContentElement(elementSize);
                }
                else
                {
                    // content reference element: keep its content location
                    cei = ContentElementInfo.fromContentElement(ce); 
                    // A reference element keeps its content location and is not uploaded, counted
                    // or deleted by the size checks.
                    retrievalOrLocation = ((ContentReferenceImpl)ce).get_ContentLocation();
                }
                // Every element, transfer or reference, is added in iteration order to the content
                // info the caller writes.
                contentInfo.addContentElement(cei, ce.get_ContentType(), retrievalOrLocation);
                if (islog)
                {
                    logger.traceDetail("finishMoveContent ContentElementInfo seqno: " + cei.getElementSeqNo()
                        + ", contentSize: " + cei.getContentSize() + ", isFederated: " + cei.isFederated()
                        + ", isSingleInstanced: " + cei.isSingleInstanced() + ", isTransfer: " + cei.isTransfer()
                        + ", signature: " + fmtSignature(cei.getSignature()) + ", isEncrypted: " + cei.isEncrypted()
                        + ", isCompressed: " + cei.isCompressed() + ", uploadId: " + cei.getUploadId()
                        );
                }
            }
            
            if (islog)
            {
                logger.traceDetail("finishMoveContent call verifyContentCreation on target area:" + caNew.getStorageAreaId().toString());
            }
            // A failure here stops the move before old content is deleted or retention is updated.
            caNew.verifyContentCreation(numElements, totalSize);
            
            // Old content is removed only when there is a previous area and retained content is
            // not being copied out of a FixedContentArea.
            if (caPrevious != null)
            {
                // this could be null when this routine is called for completing checkin or import operations
                // where the content itself was streamed into the content area at the start of operation.
                boolean moveRetainedContent = CallState.getCallContext().getCopyRetainedContentContext();
                if (moveRetainedContent && caPrevious instanceof FixedContentArea)
                {
                    if (islog)
                    {
                        logger.traceDetail("finishMoveContent skipping deleteAllContent for: " + obj.getObjectId() +
                                ", area: " + caPrevious.getStorageAreaId() + " as we are copying retained content");
                    }
                }
                else
                {
                    if (islog)
                    {
                        logger.traceDetail("finishMoveContent calling deleteAllContent for: " + obj.getObjectId() +
                                ", area: " + caPrevious.getStorageAreaId());
                    }
                    // referralBlob here is the value resolved above, including one read from the
                    // database for a version series.
                    caPrevious.deleteAllContent(stmtList, (IndependentlyPersistableObjectImpl)obj, classInfo.getClassId(), ceList, referralBlob, false, true);
                }
            }

            // Perform content retention handling for Document objects.
            if (obj instanceof DocumentImpl)
            {
                DocumentImpl doc = (DocumentImpl)obj;

                VersionStatus vstatus = doc.get_VersionStatus();
                if (islog)
                {
                    logger.traceDetail("MoveContentHandler.finishMoveContent Document id=" + doc.get_Id() + "; versionStatus=" + vstatus );
                }
                // Reservations keep their retention date and referral blob unchanged, and no
                // checkin notification is sent for them.
                if( false == VersionStatus.RESERVATION.equals(vstatus) )
                {
                    long retentionPeriod = caNew.getRetentionPeriod();
                    int retentionMode = caNew.getRetentionMode();
                    if(islog)
                    {
                        logger.traceDetail("retentionPeriod=" + retentionPeriod + ", retentionMode=" + retentionMode +
                                           ", isRetentionDateExplicitlySet=" + RetentionHelper.isRetentionDateExplicitlySet(obj));
                    }
                    
                    // Apply the target area's retention time when in strict mode without an explicitly set
                    // retention date, or when there is no valid retention license.
                    if(RetentionHelper.isStrictMode(caNew) &&
                       !RetentionHelper.isRetentionDateExplicitlySet(obj) &&
                       RetentionHelper.isValidRetentionPeriod(retentionPeriod)||
                       !RetentionHelper.validRetentionLicense(caNew.getObjectStoreId()))
                    {
                        long retentionTime = caNew.getRetentionTime();
                        Date retentionDate = null;
                        // A positive retention time sets the retention date and 0 clears it. A
                        // negative time is accepted only through the fixed-area branch below, and
                        // never changes the date.
                        if(retentionTime >= 0)
                        {
                            // write the retention to the ContentRetentionDate field
                            retentionDate = new Date(retentionTime);
                            if(islog)
                            {
                                logger.traceDetail("finishMoveContent: Need to update retention date for objId=" + obj.getObjectId() +
                                                   "; prev retention date=" + doc.get_ContentRetentionDate() +
                                                   "; new retention date=" + retentionDate);
                            }
                            if (retentionTime > 0)
                            {
                                mcUpdate.setContentRetentionDate(retentionDate);
                            }
                            else
                            {
                                // clear retention date because retentionTime = 0 after moving
                                mcUpdate.setContentRetentionDate(null);
                            }
                        }
                        else if(caNew instanceof FixedContentArea)
                        {
                            // a negative retention time is only accepted for -102 outside strict mode
                            if ( RetentionHelper.isStrictMode(retentionMode) || retentionTime != -102 )
                            {
                                logger.error("MoveContent: computed retention time is less than zero (" + retentionTime + ")" +
                                            " logic error in Fixed Content Provider, retentionMode=" + retentionMode + ", target Area=" + caNew.getStorageAreaId());
                                        
                                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null);
                            }
                            
                            // in the case of non-aligned and not-allowed force retention to be ZERO
                            retentionPeriod = 0;
                            if(islog)
                            {
                                logger.traceDetail("force retentionPeriod to 0 for not aligned/not allowed case,, retentionTime=" + retentionTime +
                                        ", retentionMode=" + retentionMode + ", target Area=" + caNew.getStorageAreaId());
                            }
                        }
                    }
                    else
                    {
                        // derive the retention period from the retention mode
                        retentionPeriod = RetentionHelper.retentionModeToPeriod(retentionMode);
                    }
                    
                    // When the target needs checkin notification, the referral blob is replaced by
                    // the pending-migration marker. Otherwise an existing referral blob is
                    // cleared.
                    if (caNew.needsCheckinNotification())
                    {
                        // set the pending referral blob and notify the target area
                        mcUpdate.setReferralBlob(BaseContentArea.PENDING_MIGRATION_REFERRAL_BLOB);
                        if(islog)
                        {
                            logger.traceDetail("Calling FixedContentArea checkinNotification for objId = "+obj.getObjectId());
                        }
                        // The retention period passed here is either the forced 0 or the value
                        // derived from the target area's mode.
                        caNew.checkinNotification(stmtList, obj, true, retentionPeriod, contentInfo);
                    }
                    // If there is an existing referral blob set it to NULL as the object is not stored on a fixed content provider target
                    else if(referralBlob != null)
                    {
                        if(islog)
                        {
                            logger.traceDetail("finishMoveContent: Need to set referral blob to null for objId=" + obj.getObjectId());
                        }
                        // Clears the old fixed-content referral because the new target needs no
                        // checkin notification.
                        mcUpdate.setReferralBlob(null);
                    }
                }
            }
            // Non-null whenever content moves. The caller applies its updates to the version row.
            return mcUpdate;
        }
        else
        {
            if( islog )
            {
                logger.traceDetail("New storage area the same as previous, current content being left alone");
            }
            // no update needed, return null
            return null;
        }
    }
    
    /**
     * Used only for trace output. A null signature prints as "[null]".
     */
    private static String fmtSignature( byte [] signature )
    {
        String sig = "[null]";
        if( null != signature )
        {
            sig = Base64.encode(signature);
        }
        return sig;
    }

    /**
     * Class used to store information about the current state of the content of an
     * element while it is being moved across content areas ( MoveContent action).
     * An instance of this class is collected from the uploader in copyContent() processing.
     * This information is then used in finishMoveContent() to finalize the upload
     * of the content to the new storage area.
     */
    static class MoveContentState
    {
        /**
         * The content uploadID
         */
        protected Id uploadId   = null;

        /**
         * The content signature.
         */
        protected byte[] contentSignature = null;

        /**
         * The content element size returned from copyElementToInbound processing
         */
        protected long elementSize = -1;
        
        /**
         * The content encryption keyIndex value.
         */
        protected int keyIndex = 0;
        
        /**
         * The content encryption nonce value.
         */
        protected byte[] nonce = null;
        
        /**
         * The compressed size of this content element, if it is compressed.
         */
        protected long compressedSize = 0;
        
        /**
         * Map of parameters  required when finalizing this content. These are
         * content area specific parameters and should not be interpreted by
         * the calling code.
         */
        protected Map<String, String> finalizationParameters = null;
        
        /**
         * Create a new instance with upload ID and signature info.
         * @param uploadId the upload id
         * @param signature the signature data
         * @param elementSize the elementSize
         * @param keyIndex the encryption key index
         * @param nonce the encryption nonce value
         * @param compressedSize the compressed size of this content element, if it is compressed
         * @param finalizationParameters the finalization parameters
         */
        public MoveContentState(Id uploadId, byte[] signature, long elementSize, int keyIndex, byte[] nonce, long compressedSize, Map<String, String> finalizationParameters)
        {
            this.uploadId = uploadId;
            this.contentSignature = signature;
            this.elementSize = elementSize;
            this.keyIndex = keyIndex;
            this.nonce = nonce;
            this.compressedSize = compressedSize;
            this.finalizationParameters = finalizationParameters;
        }
        
        public String toString()
        {
            // uploadId must be non-null here, or building the trace string throws.
            return "MoveContentState uploadId: " + uploadId.toString() + ", elementSize: " + elementSize + ", contentSignature: " + fmtSignature(contentSignature);
        }
    }

    /**
     * Private inner class executed on TX commit when the stale cache file has been deleted 
     * and we want to pre-fetch the file from content storage to support a subsequent retrieval 
     * and its corresponding validity check.
     *
     */
    private static class CCachePrefetchCommitAction implements PrivilegedExceptionAction
    {
        private CacheArea cacheArea;
        private BaseContentArea caNew;
        private Id objId;
        private Id classId;
        private boolean isUpgradedObj;
        private ContentElementInfo cei;
        private String retrievalName;
        
        CCachePrefetchCommitAction(CacheArea cacheArea,
                                    BaseContentArea caNew,
                                    Id objId,
                                    Id classId,
                                    boolean isUpgradedObj,
                                    ContentElementInfo cei,
                                    String retrievalName
                                    )
        {
            this.cacheArea = cacheArea;
            this.caNew = caNew;
            this.objId = objId;
            this.classId = classId;
            this.isUpgradedObj = isUpgradedObj;
            this.cei = cei;
            this.retrievalName = retrievalName;
        }
        
        /**
         * Every failure is logged as a warning and swallowed, so a failed prefetch never affects
         * the committed move. Always returns null.
         */
        public Object run()
        {
            try
            {
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("MoveContent.CCachePrefetchCommitAction: prefetching content for cacheArea=" + cacheArea.getCacheAreaId() +
                                       "; objId=" + objId + "; seqNo=" + cei.getElementSeqNo() + "; retrievalName=" + retrievalName);
                }
                
                // prefetch from the new content area
                cacheArea.prefetch(caNew, objId, classId, isUpgradedObj, null, cei, retrievalName, null, null, null);
                
            }
            catch (Throwable t)
            {
                logger.warn("MoveContent.CCachePrefetchCommitAction: unable to prefetch content for cacheArea=" + cacheArea.getCacheAreaId() +
                        "; objId=" + objId + "; seqNo=" + cei.getElementSeqNo() + "; retrievalName=" + retrievalName, t);
            }
            return null;
        }
    }
}
