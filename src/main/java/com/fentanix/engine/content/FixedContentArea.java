/*
 * Stores the content of a storage area that is backed by a fixed content device. New content is
 * written to a file-based staging area first, and check-in queues a roll-forward request. That
 * request later copies the staged files to the device through a provider and stores the returned
 * referral blob in the DocVersion row. Reads, deletes, lockdowns and retention changes branch on
 * that blob: null means the content is still staged, the pending-migration marker means migration
 * is in flight, and any other value is checksum-validated and passed to the provider. Queued
 * commands come back through executeRollFwdCommand, which runs them as staging or device
 * operations.
 */
package com.fentanix.engine.content;

import com.fentanix.api.admin.CMODFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FixedStorageAreaImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds a FileContentArea built over the same storage area record. The put-content, finalize,
 * inbound-directory and unknown-length methods just delegate to it, so uploaded bytes always land
 * in staging and reach the device only through a queued migration.
 */
public class FixedContentArea extends BaseContentArea
{
    private final static Logger logger =
        Logger.getLogger(FixedContentArea.class,SubSystem.ContentStorage);

    /**
     * Property key under which queued delete, lockdown, alter-retention and hold requests carry
     * the referral blob. The matching rollfwd methods read the blob back from this same key.
     */
    private static final String REFERRAL_BLOB = "@ReferralBlob";
    /**
     * checkinNotification writes this key as a literal string, so the constant and that literal
     * must stay identical.
     */
    public static final String CONTENT_MIGRATION_ID = "@MigrationId";
    /**
     * checkinNotification writes this key, and rollfwdMigrateContent reads it, as the same literal
     * string. It holds the retention period as a Double, which the migration turns back into a
     * long with longValue.
     */
    public static final String RETENTION_PERIOD_64 = "@RetentionPeriod64";

    /**
     * Device id read from the storage area's FixedContentDevice property when the area is built.
     * Provider lookups, the device health check and the replication test all key on it.
     */
    private Id fcdId;
    /**
     * Staging file area that holds content until migration and keeps it when the provider cannot
     * accept new content.
     */
    private FileContentArea stagingArea;

    /**
     * Read once, when the class loads. When true, moving content that was replicated to this
     * device still queues a device delete instead of suppressing it.
     */
    private final static boolean legacyReplMoveContent =
            ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.EnableLegacyMoveContentBehaviour", false);

    /**
     * Read per instance at construction. When true, rollfwdMigrateContent rereads the stored
     * referral after committing it and rewrites the referral if the two differ.
     */
    private boolean confirmReferralBlob = ConfigValueLookup.getValueAsBoolean("Content.ConfirmReferralBlob", false);
    /**
     * Read per instance at construction. When true, a referral that fails validation lets deletes
     * finish without any call to the device: deleteAllContent, rollfwdDeleteFixedContent and
     * testOperationSuccess then return early.
     */
    private boolean allowDeleteForCorruptReferral = ConfigValueLookup.getValueAsBoolean("Content.AllowDeleteForCorruptReferral", false);

    /**
     * Builds the staging area from the same FixedStorageAreaImpl, so staged files live under that
     * storage area's own directories.
     */
    protected FixedContentArea(FixedStorageAreaImpl fxsa)
    {
        super(fxsa);
        this.stagingArea = new FileContentArea(fxsa);
        this.fcdId = fxsa.getProperties().getIdValue("FixedContentDevice");

        // use the roll forward queue's fixed device backoff duration as the
        // hold duration of the fixed device state cache
        long fxdevBackoffDuration = RollFwdQueue.getGlobalInstance().getFxdevBackoffDuration();
        // The device state cache is a process-wide singleton, so constructing any fixed area
        // resets the shared hold duration to the roll-forward queue's backoff value.
        FixedDeviceStateCache fxdevCache = FixedDeviceStateCache.getGlobalInstance();
        fxdevCache.setHoldDuration(fxdevBackoffDuration);

        logger.traceDetail("Creating new FixedContentArea for ObjectStore: "+getObjectStoreId() +
                           "; FCD id=" + fcdId);
    }

    /**
     * Picks the source in this order: a valid caller-supplied referral goes straight to the
     * device; a missing, pending or corrupt referral tries staging first. If staging fails, the
     * referral is reloaded from the database and used if valid. Returns a stream positioned at
     * offset.
     */
    @Override
    public InputStream retrieve(Id objId, Id classId, boolean isUpgradedObject, ContentElementInfo cei, String retrievalName, long offset, byte[] referralBlob)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("FixedContentArea.retrieve");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, cei.getElementSeqNo(), retrievalName));
        }

        byte[] blob = null;
        boolean corruptReferralDetected = false;

        // The pending marker is not checked here because it is not a real referral; it, like a
        // null blob, falls through to the staging read below.
        if (null != referralBlob && !isPendingMigrationReferral(referralBlob))
        {
            try
            {
                validateReferral(objId, referralBlob, "retrieve");

                blob = referralBlob;
            }
            catch (EngineRuntimeException ert)
            {
                // A referral that fails the checksum is not fatal here: staging may still hold the
                // bytes, so blob is cleared to force the staging attempt.
                logger.warn("Corrupt referral detected for " + objId + ".  Attempting to retrieve content from staging area.", ert);

                corruptReferralDetected = true;

                blob = null;
            }
        }

        // Reached with blob null (no referral, pending, or corrupt). A valid referral skips
        // staging entirely and goes to the provider at the end.
        if (null == blob || isPendingMigrationReferral(blob))
        {
            if (islog)
            {
                logger.traceDetail("retrieving fixed content from staging area");
            }

            try
            {
                // The staging area is called with the pending marker as its referral and false for
                // the upgraded flag, so it reads the staged file whatever the caller passed.
                InputStream stream = stagingArea.retrieve(objId, classId, false, cei, retrievalName, offset, PENDING_MIGRATION_REFERRAL_BLOB);

                if (corruptReferralDetected)
                {
                    logger.warn("Successfully recovered from corrupt referral for " + objId + " by retrieving content from staging area.");
                }

                return stream;
            }
            catch (Throwable t)
            {
                // Staging failed, so the content may already be on the device; the DocVersion row
                // can hold a newer referral than the one the caller supplied.
                logger.warn("Unable to retrieve fixed content from staging for "+objId, t);
                blob = getReferralFromObjId(objId);
                // With no stored referral and no staged file, the content is reported as still
                // migrating instead of missing.
                if (null == blob)
                {
                    String eid = fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, cei.getElementSeqNo(), retrievalName);
                    EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"retrieve[null referral]"});
                    logger.error("retrieval failed to get referral blob "+eid, eex);
                    throw eex;
                }
                else if (isPendingMigrationReferral(blob))
                {
                    // A stored pending marker means migration has not finished, so there is no
                    // device copy to fall back to either.
                    String eid = fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, cei.getElementSeqNo(), retrievalName);
                    EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"retrieve"});
                    logger.error("retrieval failed due to pending referral blob "+eid, eex);
                    throw eex;
                }
                
                // Validate referral from DocVersion, then fall through to retrieving from fixed device.  If this call fails, try/catch will be exited.
                validateReferral(objId, blob, "retrieve retry");
                
                if (corruptReferralDetected)
                {
                    logger.warn("Successfully recovered from corrupt referral for " + objId + " by reloading referral during retrieval.");
                }
                logger.traceDetail("valid referral found via getReferralFromObjId " + objId);
            }
        }

        if (islog)
        {
            logger.traceDetail("retrieving fixed content via provider");
        }
        // Only a validated referral reaches here. The returned stream reads the bytes through the
        // provider using that blob, starting at offset.
        return new FixedContentInputStream(this, objId, classId, cei, offset, blob);
    }


    /**
     * Same source selection as retrieve, then wraps the stream so conversion callers get plain
     * bytes after any decryption or decompression recorded in the element info.
     */
    @Override
    public Object retrieveForConversion(Id objId, Id objClassId, boolean isUpgradedObj, ContentElementInfo cei,
                                      String retrievalName, long offset, byte[] referralBlob)
    {
        InputStream in =
            retrieve(objId, objClassId, isUpgradedObj, cei, retrievalName, offset, referralBlob);

        in = cei.getDecryptedDecompressedStream(in, this.getObjectStoreId());
        return in;
    }


    /**
     * Copies each requested element to a temp file for server-side processing such as indexing. It
     * returns one result per element in the same order as ceis. A failure on one element is
     * recorded in its result and does not stop the others.
     */
    @Override
    public GetFilenamesResult[] getFilenames(Id objId, Id objClassId,
                                             boolean isUpgradedObject, byte[] referralBlob,
                                             ContentElementInfo[] ceis, String[] retrievalNames,
                                             String tempDirectory, boolean forceFlag, long maximumFileSize)
    {
        boolean islog = logger.isDetailTraceEnabled();
        // Checks the arguments through the base class before any file is created.
        super.valGetFilenames(objId, objClassId, referralBlob, ceis, retrievalNames, tempDirectory, forceFlag);

        int count = ceis.length;
        GetFilenamesResult[] rsvp = new GetFilenamesResult[count];
        Id tempId = Id.createId(); // give all temp files in this operation the same id

        for (int i=0; i<count; i++)
        {
            // Zero-length elements get no file and no device call; the reason code tells the
            // caller why the filename is null.
            if (ceis[i].getContentSize() == 0)
            {
                rsvp[i] = new GetFilenamesResult(Reason_ZeroLengthContentElement, null, null, false);
                if (islog) logger.traceDetail(i+" zero-length [non-federated] content element");
            }
            else
            {
                // Built from the object id, the shared tempId, the element sequence number and the
                // retrieval name, so files of one call share an id but differ by element.
                String filename = super.getTempFilename(objId, tempId, ceis[i].getElementSeqNo(), retrievalNames[i], tempDirectory);
                InputStream in = null;
                try
                {
                    in = retrieve(objId, objClassId, isUpgradedObject, ceis[i], retrievalNames[i], 0, referralBlob);
                    in = ceis[i].getDecryptedDecompressedStream(in, this.getObjectStoreId());

                    // copy the inputStream to the 'destination' file.
                    long contentSize = super.streamToFile(filename, in);
                    // A maximum of zero or less means no limit. Example: with a 1000-byte maximum,
                    // a 1500-byte element is fully written and then reported with
                    // Reason_ContentSizeExceedsMaximum instead of a filename.
                    if (maximumFileSize > 0 && contentSize > maximumFileSize)
                    {
                        // if the file size exceeds the max size allowed, then we give up
                        rsvp[i] = new GetFilenamesResult(Reason_ContentSizeExceedsMaximum, null, null, false, contentSize);
                        if (islog) logger.traceDetail(i+" filename=["+filename+"] size="+contentSize+" exceeds maximum temp filesize ("+maximumFileSize+")");
                    }
                    else
                    {
                        // Status 0 marks success; the finally block below keeps the file only for
                        // this status.
                        rsvp[i] = new GetFilenamesResult(0, filename, retrievalNames[i], true, contentSize);
                        if (islog) logger.traceDetail(i+" filename=["+rsvp[i].getFilename()+"] size="+contentSize);
                    }
                }
                catch (Exception e)
                {
                    logger.error("failed to retrieve fixed content for server operation (e.g. indexing): "+e.getLocalizedMessage());
                    // The exception is logged, not rethrown, and status -1 lets the finally block
                    // remove any partial file.
                    rsvp[i] = new GetFilenamesResult(-1, null, null, false);
                }
                finally
                {
                    // The close and the cleanup both sit inside this null check, so they run only
                    // when a stream was opened.
                    if (in != null)
                    {
                        try
                        {
                            // close the Fixed Content Input Stream normally
                            in.close();
                            in = null;
                        }
                        catch (IOException e)
                        {
                            logger.warn("failed to close Fixed Content input stream");
                        }
                        finally
                        {
                            // if the file was successfully downloaded there is no reason
                            // to attempt to delete the temp file
                            if (rsvp[i].getStatus() != 0)
                            {
                                // delete the file -- doesn't matter where it is in the directory path
                                // hierarchy because the filename is fully qualified
                                FileDelete.deleteFile(filename,0);
                                if (islog) logger.traceDetail("deleted temporary file: "+filename);
                            }
                        }
                    }
                }
            }
        }

        return rsvp;
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#getInboundDirectory()
     */
    @Override
    public String getInboundDirectory()
    {
        return stagingArea.getInboundDirectory();
    }


    /**
     * Reports the staging area's inbound directories, since uploads are written there.
     */
    public int getInboundDirectories()
    {
        return stagingArea.getInboundDirectories();
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#getSystemDirectory()
     */
    @Override
    public String getSystemDirectory()
    {
        return stagingArea.getSystemDirectory();
    }

    
    /**
     * Only the staging copy of a single element can be removed this way: executeRollFwdCommand
     * sends DELETE_CONTENT_ELEMENT to the staging area's rollfwdDeleteContentElement.
     */
    @Override
    public void delete(DBStatementList stmtList, Id objId, Id classId, boolean isUpgradedObject,
                       ContentElementInfo cei, String retrievalName)
    {
        Properties properties = new PropertiesImpl();
        properties.putValue("RetrievalName", retrievalName);

        Id uploadId = cei.getUploadId();
        if (uploadId != null)
        {
            // The upload id travels with the request because staging file paths are built from
            // element info that includes it, as rollfwdMigrateContent shows.
            properties.putValue("@UploadId", uploadId);
        }

        super.queueRollFwdRequest(stmtList,
                objId, classId, // name of object
                null, // no migration id, as there is only one element
                cei.getElementSeqNo(), // element sequence number
                properties,
                cei.getSizeOnDisk(), // number of bytes
                CommandEnum.DELETE_CONTENT_ELEMENT);
    }


    /**
     * Queues removal of all of an object's content. A valid referral queues DELETE_FIXED_CONTENT
     * for the device unless replication suppresses it; with no referral, DELETE_ALL_ELEMENTS
     * cleans staging. Non-move deletes are first checked against device retention.
     */
    @Override
    public void deleteAllContent(DBStatementList stmtList, IndependentlyPersistableObjectImpl obj,
                                 Id classId, ContentElementList ceList, byte[] referralBlob,
                                 boolean propagatedDelete, boolean moveContent)
    {
        // Nothing to do here if the object is marked for delete or mark-for-delete is suspended
        ServerCallContext sContext = CallState.getCallContext();
        // When this call context has the object marked for delete or has mark-for-delete
        // suspended, the method returns before doing any counting or queuing.
        if(sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj))
            return;

        Id objId = obj.getObjectId();
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("FixedContentArea.deleteAllContent, objId=" + objId);
        }        

        // Counts only ContentTransferImpl elements and sums their on-disk sizes. These totals go
        // into the queued request and into removedContentElements at the end.
        int numElements = 0;
        long realAmountDeleted = 0;
        if (ceList != null)
        {
            // Determine how much data needs to be deleted.
            Iterator iter = ceList.iterator();
            while (iter.hasNext())
            {
                ContentElementImpl ce = (ContentElementImpl)iter.next();
                if (ce instanceof ContentTransferImpl)
                {
                    numElements++;
                    ContentElementInfo cei = ContentElementInfo.fromContentElement(ce);
                    realAmountDeleted += cei.getSizeOnDisk();
                }
            }
        }

        // Falls back to the blob cached on the object, loading it from DocVersion if not cached.
        if (null == referralBlob)
        {
            referralBlob = getReferralFromObj(obj);
        }

        if (null != referralBlob)
        {
            // A pending referral blocks an ordinary delete, but a move is allowed to continue
            // while migration is in flight.
            if (! moveContent && isPendingMigrationReferral(referralBlob))
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"delete"});
            }
            // With the flag set, a referral that fails validation ends the method here; the device
            // copy is left in place and nothing is queued.
            if (allowDeleteForCorruptReferral)
            {
                try
                {
                    validateReferral(objId, referralBlob, "deleteAllContent");
                }
                catch (EngineRuntimeException ert)
                {
                    logger.warn("rollfwdDeleteFixedContent: Allowing delete to proceed with a corrupt referral for  "+objId+".  WARNING: the corresponding object on the fixed content device is not deleted.");
                    
                    // This return also skips the removedContentElements bookkeeping at the end of
                    // the method.
                    return;
                }
            }            
            // The delete request may be suppressed for replicated content: a move inside a
            // replication batch, or content replicated to the fixed device (for moves only
            // when the legacy move content behaviour is off).  Suppression only applies if the
            // content turns out to be federated.
            boolean suppressForRepl = (moveContent && CallState.getCallContext().isInReplicationBatch()) ? 
                                      true : 
                                      (ReplicationUtil.isReplicatedToFixedDevice(obj, fcdId) ? 
                                       (moveContent ? (legacyReplMoveContent ? false: true) : true) : 
                                       false);

            // only go to the provider if it is actually needed
            FixedContentProvider fcp = null;
            // Cases for the flag above. A move inside a replication batch gives true. A non-move
            // of content replicated to this device gives true. A move of replicated content gives
            // false if legacyReplMoveContent is set, true otherwise. Anything else gives false.
            // The provider is needed for the federated check when the flag is true and for the
            // retention check on non-moves, so a plain move outside replication never contacts the
            // device.
            if (suppressForRepl || !moveContent)
            {
                fcp = getProvider();
            }

            try
            {
                // for move operations the retention check is skipped
                if (! moveContent && fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_RETENTION) == FixedContentProvider.CAPABILITY_SUPPORTED)
                {
                    // check if we can delete out of retention and enforce if necessary
                    fcp.open(referralBlob, -1, null);
                    
                    // Example: a delete-pending value of 3600 seconds makes the exception report a
                    // retention date one hour after now; zero means the device allows the delete.
                    RetentionPeriodData retp = fcp.getRetentionPeriod(this.getObjectStoreId());
                    long pds = retp.getDeletePendingSeconds();
                    if (pds != 0)
                    {
                        long currentTime = System.currentTimeMillis();
                        Date retentionDate = new Date(currentTime + pds*1000);
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK,new Object[] {new Date(currentTime),retentionDate});
                    }
                }
                
                // Suppression is only a candidate until here; content that is not federated still
                // gets a queued delete.
                if (suppressForRepl)
                {
                    ReferralData referral = fcp.getReferralData(referralBlob);

                    // only suppress roll fwd request in repl scenario if it was federated content
                    suppressForRepl = referral.isFederatedContent();
                }

                // Note that we only add a delete request to ContentQueue if the document was actually checked-in.
                // No sense in trying to delete something that was never checked-in in the first place.
                if (true != suppressForRepl)
                {
                    // The referral is copied into the request because rollfwdDeleteFixedContent
                    // reads it from the properties, not from the database.
                    Properties properties = new PropertiesImpl();
                    properties.putValue(REFERRAL_BLOB, referralBlob);
                    // rollfwdDeleteFixedContent checks this flag and skips the device delete when
                    // the device is a CMODFixedContentDevice.
                    if (propagatedDelete)
                    {
                        properties.putValue("@PROPAGATEDDELETE", propagatedDelete);
                        if (islog)
                            logger.traceDetail("propagatedDelete flag included in roll forward request");
                    }

                    super.queueRollFwdRequest(stmtList,
                                              objId, classId, // name of object
                                              null, // no migration id
                                              numElements,
                                              properties,
                                              realAmountDeleted, // number of bytes
                                              CommandEnum.DELETE_FIXED_CONTENT);
                }
            }
            finally
            {
                // fcp stays null for plain moves outside replication, so close and release run
                // only when a provider was fetched.
                if (fcp != null)
                { 
                    fcp.close();
                    releaseProvider(fcp);
                }
            }
        }
        else if ((ceList != null) && (ceList.size() > 0))
        {
            // Note: Document was not checked-in.  So nothing to delete.
            logger.traceDetail("Document has not been checked-in (i.e. migrated) to Fixed Content Device.  So nothing to delete.");
            
            // No referral but elements present: the content never reached the device, so only
            // staging files need removal.
            Properties properties = new PropertiesImpl();

            // a content element list is added so that any staging area files can be deleted
            properties.putValue("ContentElements", ceList);

            // The move flag is always set, true or false, so the staging delete routine can tell a
            // move from a normal delete.
            if (moveContent)
            {
                properties.putValue("@MoveContent", Boolean.TRUE);
            }
            else
            {
                properties.putValue("@MoveContent", Boolean.FALSE);
            }

            Iterator iter = ceList.iterator();
            while (iter.hasNext())
            {
                // The upload id is copied onto each transfer element's own properties, so the
                // staging delete can rebuild the file path from the list alone.
                ContentElementImpl ce = (ContentElementImpl)iter.next();
                if (ce instanceof ContentTransferImpl)
                {
                    // carry the upload id of each content transfer element
                    ContentElementInfo cei = ContentElementInfo.fromContentElement(ce);
                    Id uploadId = cei.getUploadId();
                    if (uploadId != null)
                    {
                        ce.getProperties().putValue("@UploadId", uploadId);
                    }
                }
            }

            // DELETE_ALL_ELEMENTS is handled by the staging area's
            // rollfwdDeleteAllContentElements.
            super.queueRollFwdRequest(stmtList,
                                      objId, classId, // name of object
                                      null, // no migration id
                                      numElements,
                                      properties,
                                      realAmountDeleted, // number of bytes
                                      CommandEnum.DELETE_ALL_ELEMENTS);
        }

        // Reached on every path that does not return early, including when nothing was queued
        // because the referral was null and the list empty. Example: transfers of 100 and 250
        // bytes report 2 elements and 350 bytes.
        removedContentElements(numElements, realAmountDeleted);
    }


    /**
     * Uses the storage area's own retention period.
     */
    @Override
    public long getRetentionTime()
    {
        return getRetentionTime(null);
    }
    
    /**
     * Returns the retention instant in milliseconds, or RETENTION_PERIOD_NOT_ALLOWED when the
     * provider lacks retention or gives no date. An explicit period overrides the storage area's
     * period.
     */
    public long getRetentionTime(Long ovRetentionPeriod)
    {
        FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
        long retentionTime = FixedContentProvider.RETENTION_PERIOD_NOT_ALLOWED;
        if (fcp.supportsRetention() == FixedContentProvider.CAPABILITY_SUPPORTED)
        {
            // Providers that can compute the date offline are only initialized from the device
            // record; the others need a pooled, connected provider.
            if( fcp.supportsComputeRetentionWithoutConnection() == FixedContentProvider.CAPABILITY_SUPPORTED)
            {
                FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
                fcp.initialize(fcd, GCDHelper.getServerSiteId());
                long retentionPeriod = (ovRetentionPeriod != null? 
                                        ovRetentionPeriod.longValue() : 
                                        getRetentionPeriod());
                // A null date keeps the not-allowed default instead of failing.
                Date retentionDate = fcp.computeRetentionDate(retentionPeriod);

                if (retentionDate != null)
                {
                    retentionTime = retentionDate.getTime();
                }
            }
            else
            {
                // connectedFCP starts null, so the finally release also runs when getProvider
                // throws.
                FixedContentProvider connectedFCP = null;
                try
                {
                    connectedFCP = getProvider();
                    long retentionPeriod = (ovRetentionPeriod != null? 
                                            ovRetentionPeriod.longValue() : 
                                            getRetentionPeriod());
                    Date retentionDate = connectedFCP.computeRetentionDate(retentionPeriod);
                    
                    if (retentionDate != null)
                    {
                        retentionTime = retentionDate.getTime();
                    }
                }
                finally
                {
                    releaseProvider(connectedFCP);
                }
            }
        }

        return retentionTime;
    }

    /**
     * Initializes an unconnected provider from the device record, because the timeout is
     * configured on that record.
     */
    @Override
    public long getRetrievalTimeout()
    {
        FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
        FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
        fcp.initialize(fcd, GCDHelper.getServerSiteId());
        return fcp.getRetrievalTimeout();
    }
    
    /**
     * Unlike getRetrievalTimeout, no device record is fetched and the provider is not initialized.
     */
    @Override
    public ExceptionContext getRetrievalTimeoutContext()
    {
        FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
        // no connection to the fixed content device is needed just to get the
        // exception context, so this works even when the device is not reachable.
        return fcp.getRetrievalTimeoutContext();
    }

    /**
     * With no referral, checks the staged file. A pending referral throws a validation error.
     * Otherwise it checks the referral checksum, that the content exists on the device, and, for
     * non-federated content, the size.
     */
    @Override
    void validateContent(Id objId, ContentElementInfo cei, String retrievalName,
                         byte[] referralBlob)
    {
        if (null == referralBlob)
        {
            // If referral blob is null, then checkin not processed yet.
            // So assume content is still in staging area.
            stagingArea.validateContent(objId, cei, retrievalName, null);
        }
        else
        {
            // The pending marker has no device copy to check, so it is reported as awaiting
            // finalization and not as missing.
            if (isPendingMigrationReferral(referralBlob))
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_PENDING_FINALIZATION,
                                                 new Object[] {objId,
                                                               Integer.toString(cei.getElementSeqNo()),
                                                               retrievalName},
                                                 ExceptionContext.CONTENT_VALIDATION_FIXED_CONTENT_MIGRATING,
                                                 null);
            }
            
            // A corrupt referral throws here, before any provider is fetched.
            validateReferral(objId, referralBlob, "validateContent");

            int seqNo = cei.getElementSeqNo();
            long expectedSize = cei.getSizeOnDisk();
            FixedContentProvider fcp = null;
            try
            {
                fcp = getProvider();

                ReferralData referral = fcp.getReferralData(referralBlob);


                // The referral data is decoded first so both validation errors can carry it as
                // context.
                if (false == fcp.exists(referralBlob))
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND,
                                                     new Object[] {objId,
                                                                   Integer.toString(seqNo),
                                                                   retrievalName},
                                                     ExceptionContext.CONTENT_VALIDATION_FIXED_CONTENT, 
                                                     new Object[] {referral});
                }

                // Only non-federated content is size-checked.
                if (false == referral.isFederatedContent())
                {
                    long actualSize = fcp.size(referralBlob, seqNo);

                    // FCP_SIZE_NOT_AVAIL_ON_OPEN skips the comparison. Example: an expected 2048
                    // bytes against a reported 2000 throws the size error; a reported 2048 passes.
                    if ((actualSize != FixedContentProvider.FCP_SIZE_NOT_AVAIL_ON_OPEN)
                            && (expectedSize != actualSize))
                    {
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE,
                                                         new Object[] {Long.toString(expectedSize),
                                                                       Long.toString(actualSize),
                                                                       objId,
                                                                       Integer.toString(seqNo),
                                                                       retrievalName},
                                                         ExceptionContext.CONTENT_VALIDATION_FIXED_CONTENT, 
                                                         new Object[] {referral});
                    }
                }
            }
            finally
            {
                releaseProvider(fcp);
            }
        }
    }   
    

    /**
     * Always true, so check-in always calls checkinNotification to queue migration.
     */
    @Override
    public boolean needsCheckinNotification()
    {
        return true;
    }


    /**
     * Gathers the object's non-federated transfer elements and checks size, license and retention
     * date limits with the provider. It then queues one MIGRATE_CONTENT_2 request with the
     * elements, their upload ids and the retention settings. Non-move check-ins also mark the
     * object with the pending referral.
     */
    @Override
    public void checkinNotification(DBStatementList stmtList, EngineObjectImpl eo, boolean moveContent, long retentionPeriod,
                                    ContentInfoUpdate contentInfo)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Received checkinNotification for "+ this.getObjectStoreId() + " " + eo.getObjectId().toString() + " (fcdId="+fcdId+")");
        }

        Date defaultedRetentionDate = null;
        // The defaulted date is read and then removed from the property cache, so it applies to
        // this check-in only and takes priority over cm_RetentionDate below.
        if (eo.getProperties().isPropertyPresent("@DEFAULTED.RETENTION.DATE"))
        {
            defaultedRetentionDate = eo.getProperties().getDateTimeValue("@DEFAULTED.RETENTION.DATE");
            eo.getProperties().removeFromCache("@DEFAULTED.RETENTION.DATE");
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("using @DEFAULTED.RETENTION.DATE=" + defaultedRetentionDate);
            }
        }
        ContentElementList cel = (ContentElementList)eo.getProperties().getDependentObjectListValue("ContentElements");
        // ctl and idl are kept in step: each transfer added to ctl adds exactly one entry to idl.
        // rollfwdMigrateContent depends on this when it looks up upload ids by position.
        ContentElementList ctl = Factory.ContentElement.createList(); // holds ContentTransferImpl's for checkin
        IdList idl = Factory.IdList.createList(); // holds upload Ids's or zero Id's for upload Id's
        // Counts every list entry, transfers or not, so it keeps matching positions in
        // contentInfo.
        int contentInfoIndex = 0;
        long totalContentSize = 0;
        long largestElementSize = 0;

        Iterator iter = cel.iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj instanceof ContentTransferImpl)
            {
                ContentTransferImpl ct = (ContentTransferImpl)obj;
                
                // Elements flagged internal-federated already live on the device and are neither
                // migrated nor counted in the sizes.
                if (null == ct.getInternalMembers().get("internal-federated"))
                {

                    ContentElementInfo cei = null;
                    if(contentInfo != null)
                    {
                        // Prefers the caller's content info, looked up by list position and
                        // sequence number, and copies its internals onto the transfer. A miss is
                        // logged and rebuilt from the element.
                        cei = contentInfo.getContentElementInfo(contentInfoIndex, ct.get_ElementSequenceNumber());
                        if(cei != null)
                        {
                            cei.setContentTransferInternals(ct);
                        }
                        else
                        {
                            logger.warn("unexpected state, ContentElementInfo is null, objectId="+eo.getObjectId()+", seqno="+ct.get_ElementSequenceNumber());
                            cei = ContentElementInfo.fromContentElement(ct);
                        }
                    }
                    else
                        cei = ContentElementInfo.fromContentElement(ct);

                    ctl.add(ct);
                    Id uploadId = cei.getUploadId();
                    if (uploadId != null)
                    {
                        idl.add(uploadId);
                    }
                    else
                    {
                        // ZERO_ID stands in for a missing upload id so positions stay aligned;
                        // rollfwdMigrateContent turns it back into null.
                        idl.add(Id.ZERO_ID);
                    }

                    long contentSize = cei.getSizeOnDisk();
                    totalContentSize += contentSize;
                    // Only the largest single element is compared with the provider's limit; the
                    // total is used for queue accounting.
                    if (contentSize > largestElementSize)
                    {
                        largestElementSize = contentSize;
                    }

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("content element[" + ct.get_ElementSequenceNumber() + "] size=" + contentSize);
                    }
                }
                else
                {
                    logger.traceDetail("Not migrating federated content for "+ct);                    
                }
            }

            contentInfoIndex++;
        }

        // An empty ctl (no transfers, or only federated ones) queues nothing.
        if (ctl.size() > 0)
        {
            // retrieve cm_RetentionDate
            String cmRdName = RetentionHelper.getCmRetentionDateName();
            Date cmRetentionDate = null;
           
            // A period of -502 is the only case that looks up a specific date: the defaulted date,
            // then a changed cm_RetentionDate property, then its stored value. It may still end up
            // null.
            if (retentionPeriod == -502L)
            {
                // first lookup from defaulted retention date
                if (defaultedRetentionDate != null)
                {
                    cmRetentionDate = defaultedRetentionDate;
                }
                else
                {
                    Property p = eo.getDirtyProperty(cmRdName);
                    if (p != null)
                    {
                        cmRetentionDate = p.getDateTimeValue();
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("EBR RetentionDate [dirty value]=" + cmRetentionDate);
                        }
                    }
                    if (null == cmRetentionDate)
                    {
                        if (eo.getProperties().isPropertyPresent(cmRdName))
                        {
                            cmRetentionDate = eo.getProperties().getDateTimeValue(cmRdName);
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("EBR RetentionDate=" + cmRetentionDate);
                            }
                        }
                    }
                }
                
                if (cmRetentionDate == null) 
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("EBR RetentionDate is null");
                    }
                }
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("not in strict mode, retentionPeriod=" + retentionPeriod);
                }
            }
            FixedContentProvider fcp = null;
            try
            {
                fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
                // A provider that reports CAPABILITY_REQUIRES_INITIALIZATION is initialized, then
                // asked again below, since the answer may change once it knows the device.
                if (fcp.supportsNewContent2(fcdId) == FixedContentProvider.CAPABILITY_REQUIRES_INITIALIZATION)
                {
                    FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
                    fcp.initialize(fcd, GCDHelper.getServerSiteId());
                }
                if (fcp.supportsNewContent2(fcdId) == FixedContentProvider.CAPABILITY_SUPPORTED)
                {
                    // reject content elements larger than the provider's maximum element size
                    // (a negative maximum means no limit)
                    double maximumElementSize = fcp.getMaximumElementSize();      
                    // Example: a maximum of 1e9 and a largest element of 2e9 bytes throws
                    // CONTENT_FXCA_CONTENT_EXCEEDS_MAX_SIZE; a maximum of -1 accepts any size.
                    if (maximumElementSize >= 0 && largestElementSize > maximumElementSize)
                    {
                        logger.traceDetail("content element size [" + largestElementSize + "] exceeds maximum allowed by this fixed content provider [" + maximumElementSize + "]");
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_CONTENT_EXCEEDS_MAX_SIZE, new Object[] { Long.valueOf(largestElementSize), Double.valueOf(maximumElementSize) });
                    }

                    // before migrating, check whether this is EBR retention mode and the retention license is enabled.
                    if ((retentionPeriod == -502L ||
                         retentionPeriod == -501L) &&
                        ! RetentionHelper.validRetentionLicense(this.getObjectStoreId()))
                    {
                        // Periods of -502 and -501 need the retention license; without it the
                        // check-in fails with E_UNEXPECTED before anything is queued.
                        logger.error("Internal error, retentionPeriod indicates EBR retention mode, but the retention license is not enabled."+
                                     "  Object Store="+this.getObjectStoreId()+
                                     ", objectId="+eo.getObjectId()+
                                     ", FCDID="+fcdId);
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                    }
                    
                    // For EBR, check with the provider that the cmRetentionDate is allowed, if not throw exception to checkin.
                    if (retentionPeriod == -502L)
                    {
                        // The provider is initialized again so the date check runs against the
                        // current device record.
                        FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
                        fcp.initialize(fcd, GCDHelper.getServerSiteId());
                        String resourceString = getResourceString();
                        // There are three outcomes: REJECTED throws at once, NEEDS_CONNECTION
                        // retries with a connected provider, and anything else goes to the final
                        // check below.
                        int rc = fcp.isRetentionDateAllowed(null, null, cmRetentionDate, resourceString);
                        if (rc == FixedContentProvider.RETENTION_DATE_REJECTED)
                        {
                            logger.error("FixedContentProvider rejected CmRetentionDate: "+cmRetentionDate);
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_FCP_REJECTED_RETENTION_CREATE, new Object[]{cmRetentionDate});
                        }
                        else if (rc == FixedContentProvider.RETENTION_DATE_NEEDS_CONNECTION)
                        {
                            // undecided without a connection, ask again with a connected provider
                            FixedContentProvider cFcp = getProvider();
                            try
                            {
                                rc = cFcp.isRetentionDateAllowed(null, null, cmRetentionDate, resourceString);
                            }
                            finally
                            {
                                releaseProvider(cFcp);
                            }
                        }
                        // After the retry, only RETENTION_DATE_ALLOWED passes. Example: a retry
                        // that again answers NEEDS_CONNECTION also throws the rejection.
                        if (rc != FixedContentProvider.RETENTION_DATE_ALLOWED)
                        {
                            logger.error("FixedContentProvider rejected CmRetentionDate: "+ (cmRetentionDate==null ? "null" : cmRetentionDate.toGMTString()));
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_FCP_REJECTED_RETENTION_CREATE, new Object[]{cmRetentionDate});
                        }
                    }

                    // The class id is needed because the queue request names the object by id and
                    // class.
                    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(this.getObjectStoreId());
                    Id objClassId = osc.getClassInfo(eo.getClassName()).getClassId();

                    Properties properties = new PropertiesImpl();
                    properties.putValue("ContentElements", ctl);
                    properties.putValue("@UploadIds", idl);

                    // This id is stored in the request properties; a separately generated id is
                    // passed to queueRollFwdRequest in its migration-id slot below.
                    properties.putValue("@MigrationId", Id.createId());
                    // The period is stored as a Double; rollfwdMigrateContent reads it back with
                    // longValue, so whole-second values survive unchanged.
                    properties.putValue("@RetentionPeriod64", Double.valueOf(retentionPeriod));
                    if (cmRetentionDate != null)
                    {
                        properties.putValue(cmRdName, cmRetentionDate);
                    }

                    // When moveContent is true, the object's cached referral is left as it is.
                    if (! moveContent)
                    {
                        // mark the object with the pending migration referral until migration completes
                        IndependentlyPersistableObjectImpl indObj = ((IndependentlyPersistableObjectImpl)eo);
                        indObj.setInternalReferralBlob(PENDING_MIGRATION_REFERRAL_BLOB);

                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Setting pending referral during checkin for objectId=" +  indObj.getObjectId() + "; storageAreaId=" + this.getStorageAreaId() + "; fcdId=" + fcdId);
                        }
                    }

                    // roll forward content
                    // next line is guid that is object name for content queue
                    Id migrationId = Id.createId();
                    // The request carries the element count and total size, so the queue can
                    // account for the pending work.
                    super.queueRollFwdRequest(stmtList, eo.getObjectId(), objClassId, migrationId,
                            ctl.size(), // number of approximate ce's in request
                            properties,
                            totalContentSize, // total size in bytes
                            CommandEnum.MIGRATE_CONTENT_2);
                }
                else
                {
                    // Content then stays in staging, and reads keep finding it there because the
                    // referral stays null.
                    logger.traceDetail("New content not supported on Fixed Content Device.  Content will remain in staging area."+fcp);
                }
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
        else
        {
            logger.traceDetail("Nothing to migrate.");
        }
    }


    /**
     * Returns true only when the provider supports lockdown and the object has a device referral
     * for federated content. Lockdown that the provider reports as a downlevel service throws; any
     * other capability value returns false.
     */
    @Override
    public boolean supportsLockdown(IndependentlyPersistableObjectImpl obj)
    {
        boolean contentIsFederated = false;
        FixedContentProvider fcp = null;
        try
        {
            fcp = getProvider();

            long lockdownCapability = fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_LOCK_DOWN);
            if (lockdownCapability == FixedContentProvider.CAPABILITY_DOWNLEVEL_SERVICE)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CONTENT_LOCKDOWN_NOT_SUPPORTED, null);
            }
            else if (lockdownCapability == FixedContentProvider.CAPABILITY_SUPPORTED)
            {
                byte[] referralBlob = getReferralFromObj(obj);


                if (referralBlob == null)
                {
                    // If referral blob is null, then checkin not processed yet.
                    // No federated content.
                }
                else
                {
                    // A pending marker cannot be decoded into referral data, so it is reported as
                    // migrating.
                    if (Arrays.equals(PENDING_MIGRATION_REFERRAL_BLOB, referralBlob))
                    {
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"hasFederatedContent"});
                    }
                    else
                    {
                        ReferralData referral = fcp.getReferralData(referralBlob);
                        contentIsFederated = referral.isFederatedContent();
                    }
                }
            }
        }
        finally
        {
            releaseProvider(fcp);
        }
        
        return contentIsFederated;
    }

    /**
     * Locks down federated content in one of three ways, chosen by the provider's capabilities.
     * Test-phase providers only log the call. In-transaction providers lock now and register a
     * listener that unlocks on rollback. Other providers get a queued LOCKDOWN_FEDERATED_CONTENT
     * command.
     */
    @Override
    public void lockdownNotification(DBStatementList stmtList, IndependentlyPersistableObjectImpl obj, Id classId)
    {
        Id objId = obj.getObjectId();
        logger.traceDetail("Received lockdownNotification for "+ this.getObjectStoreId() + " " + objId + " (fcdId="+fcdId+")");

        // Content replicated to this device gets no lockdown action, and the provider is not
        // fetched.
        if (ReplicationUtil.isReplicatedToFixedDevice(obj, fcdId))
            return;

        FixedContentProvider fcp = getProvider();
        try
        {
            byte[] referralBlob = getReferralFromObj(obj);


            // Both error branches run inside the try, so the finally block still closes and
            // releases the provider.
            if (referralBlob == null)
            {
                // Document has not been checked-in.  So can not lockdown.

                logger.traceDetail("Document has not been checked-in to Fixed Content Device.  So cannot lockdown.");
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CONTENT_LOCKDOWN_DOCUMENT_NOT_CHECKED_IN, null);
            }
            else if (Arrays.equals(PENDING_MIGRATION_REFERRAL_BLOB, referralBlob))
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"takeFederatedOwnership"});
            }
            else
            {
                // Checked first, so a provider that reports both test-phase and in-transaction
                // support only has the call logged.
                if(fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE) == FixedContentProvider.CAPABILITY_SUPPORTED)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("FCP supports lockdown in test phase: "+objId);
                    }
                }
                else if(fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS) == FixedContentProvider.CAPABILITY_SUPPORTED)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("FCP supports lockdown in CE transaction: "+objId);
                    }

                    // The returned state is kept because contentUnlock needs it to undo this exact
                    // lock.
                    Object lockdownState = fcp.contentLockdown(referralBlob); 

                    // unlocks the content again if the transaction is rolled back
                    ContentLockdownListener cll = new ContentLockdownListener(fcdId,
                                                                              fcp.getReferralData(referralBlob),
                                                                              lockdownState);

                    // The listener is registered only after the lock succeeds; if contentLockdown
                    // throws, there is nothing to undo.
                    TransactionListener.register(null, null, cll);

                    // Test only: force a transaction rollback so that the content gets unlocked.
                    if (ConfigValueLookup.getValueAsBoolean("ForceTestUnlock", false))
                    {
                        throw new RuntimeException("Test Only, throw exception to force transaction rollback and unlock");
                    }
                }
                else
                {
                    // The blob is put in the request because executeLockdown reads it from the
                    // properties.
                    Properties properties = new PropertiesImpl();
                    properties.putValue(REFERRAL_BLOB, referralBlob);

                    queueRollFwdRequest(stmtList,
                                        objId, classId,
                                        null, // no migration id needed
                                        -1, // unused
                                        properties, 0, // length of ce in bytes
                                        CommandEnum.LOCKDOWN_FEDERATED_CONTENT);
                }
            }
        }
        finally
        {
            fcp.close();
            releaseProvider(fcp);
        }
    }
    
    /**
     * Runs a queued LOCKDOWN_FEDERATED_CONTENT command. Missing referral properties and provider
     * errors propagate to executeRollFwdCommand, which otherwise reports success. The state
     * returned by contentLockdown is not kept here.
     */
    private void executeLockdown(Id objId, Id classId, Properties properties)
    {
        logger.traceDetail("Lockdown fixed content for Object Id = " + objId.toString());

        FixedContentProvider fcp = null;
        try
        {
            fcp = getProvider();

            byte[] referralBlob = properties.getBinaryValue(REFERRAL_BLOB);

            if (referralBlob == null)
            {
                EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_PROPERTY_RESPONSE, REFERRAL_BLOB);
                logger.error("executeLockdown: missing referral blob.", eex);
                throw eex;
            }
            else
            {
                // Lockdown federated content.
                fcp.contentLockdown(referralBlob);
            }
        }
        finally
        {
            releaseProvider(fcp);
        }
    }

    /**
     * Defaults to true and asks the provider only for federated content that has a referral. With
     * allowDeleteForCorruptReferral set, a delete on a referral that fails validation counts as
     * successful without asking the provider.
     */
    @Override
    public boolean testOperationSuccess(EngineObjectImpl obj,int operationType)
    {
        boolean result = true;

        byte[] referral = getReferralFromObj((IndependentlyPersistableObjectImpl)obj);
       
        // Only DELETE_OPERATION gets this exemption; other operation types on a corrupt referral
        // go on to the federated check below.
        if (allowDeleteForCorruptReferral && operationType == DELETE_OPERATION)
        {
            try
            {
                validateReferral(obj.getObjectId(), referral, "testOperationSuccess");
            }
            catch (EngineRuntimeException ert)
            {
                logger.warn("testOperationSuccess: Allowing delete to proceed with a corrupt referral for  "+obj.getObjectId()+".  WARNING: the corresponding object on the fixed content device is not deleted.");
                
                return true;
            }
        }
        
        if (null != referral && isFederatedContent(obj.getObjectId(), null, referral))
        {
            // Ask the provider whether the operation on the federated content succeeded.
            FixedContentProvider fcp = getProvider();

            try
            {
                result = fcp.testOperationSuccess(operationType, referral);
                if (!result)
                {
                    // Operation types other than delete and lockdown leave the label null in the
                    // warning.
                    String operationStr = null;

                    if(operationType == DELETE_OPERATION)
                        operationStr = "DELETE";

                    else if(operationType == LOCKDOWN_OPERATION)
                        operationStr = "LOCKDOWN";
                      
                    logger.warn("TestOperationSuccess for "+operationStr+" returns FALSE for Engine Object with Id "+obj.getObjectId());
                }
            }
            finally
            {
                releaseProvider(fcp);
            }
        }

        return result;
    }


    /**
     * Returns false, without fetching a provider, when there is no referral or only the pending
     * marker; otherwise the provider decodes the referral to decide.
     */
    @Override
    public boolean isFederatedContent(Id objId, Id classId, byte[] referralBlob)
    {
        if (null == referralBlob)
        {
            referralBlob = getReferralFromObjId(objId);
        }
        if (null != referralBlob && !Arrays.equals(PENDING_MIGRATION_REFERRAL_BLOB, referralBlob))
        {

            boolean contentIsFederated = false;
            FixedContentProvider fcp = null;
            try
            {
                fcp = getProvider();
            
                ReferralData referral = fcp.getReferralData(referralBlob);
                contentIsFederated = referral.isFederatedContent();
            }
            finally
            {
                releaseProvider(fcp);
            }
            
            return contentIsFederated;
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns the storage area's ResourceString, or null when the property is absent; the provider
     * calls receive it as given.
     */
    private String getResourceString()
    {
        String resourceString = null;
        if (getStorageArea().getProperties().isPropertyPresent("ResourceString"))
        {
            resourceString = getStorageArea().getProperty("ResourceString").getStringValue();
        }
        return resourceString;
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#canStoreUnknownLength()
     */
    @Override
    public boolean canStoreUnknownLength()
    {
        return stagingArea.canStoreUnknownLength();
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#isContentCachedExternally()
     */
    @Override
    public boolean isContentCachedExternally()
    {
        // Asks a pooled provider, so this call needs a connection to the device even though it
        // only reads a flag.
        FixedContentProvider fcp = null;
        try
        {
            fcp = getProvider();
            return fcp.isContentCached();
        }
        finally
        {
            releaseProvider(fcp);
        }
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#startPutContent(PutContentHandler.PutContentState, com.fentanix.api.util.Id, int, String)
     */
    @Override
    public void startPutContent(PutContentHandler.PutContentState state, Id objId, int seqNo,
                                String retrievalName)
    {
        // Uploads are written into the staging area; migration to the device happens only after
        // check-in.
        stagingArea.startPutContent(state, objId, seqNo, retrievalName);
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#continuePutContent(PutContentHandler.PutContentState)
     */
    @Override
    public void continuePutContent(PutContentHandler.PutContentState state)
    {
        stagingArea.continuePutContent(state);
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#stitchPutContent(PutContentHandler.PutContentState)
     */
    @Override
    public void stitchPutContent(PutContentHandler.PutContentState state)
    {
        stagingArea.stitchPutContent(state);
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#closePutContent(PutContentHandler.PutContentState)
     */
    @Override
    public long closePutContent(PutContentHandler.PutContentState state)
    {
        return stagingArea.closePutContent(state);
    }


    /**
     * @see com.fentanix.engine.content.BaseContentArea#finalizePutContent(DBStatementList, Id, Id, boolean, String, Id, int, String, ContentElementInfo, java.util.Map)
     */
    @Override
    public void finalizePutContent(DBStatementList stmtList, Id objId, Id objClassId,
                                   boolean isUpgradedObject, String retrievalName, Id tempObjId,
                                   int tempSeqNo, String finalRetrievalName, ContentElementInfo cei,
                                   Map<String, String> finalizationParameters)
    {
        // Always finalizes as a non-upgraded object in staging, whatever isUpgradedObject the
        // caller passed.
        stagingArea.finalizePutContent(stmtList, objId, objClassId, false,
            retrievalName, tempObjId, tempSeqNo, finalRetrievalName, cei,
            finalizationParameters);
    }


    @Override
    protected void finalizeMoveContent(DBStatementList stmtList, Id objId, Id objClassId,
                                 String retrievalName, Id tempObjId, ContentElementInfo cei,
                                 Map<String,String> finalizationParameters)
    {
        stagingArea.finalizeMoveContent(stmtList, objId, objClassId,
            retrievalName, tempObjId, cei, finalizationParameters);
    }


    /**
     * Dispatches a queued command and returns whether it finished. Device commands return false at
     * once while the device is marked unhealthy. Finalize, element deletes and area creation go to
     * staging, and the device commands go to the private rollfwd methods. Unlisted commands return
     * false.
     */
    @Override
    public boolean executeRollFwdCommand(Id objId, Id objClassId, CommandEnum cmd, int ceseqno,
                                         Id sourceObjectId, double contentSize, Properties properties, Map cmdFailCtx,
                                         int processAttempts)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("FixedContentArea.executeRollFwdCommand");
        }

        if (cmd.equals(CommandEnum.DELETE_FIXED_CONTENT) ||
            cmd.equals(CommandEnum.MIGRATE_CONTENT) ||
            cmd.equals(CommandEnum.MIGRATE_CONTENT_2) ||
            cmd.equals(CommandEnum.LOCKDOWN_FEDERATED_CONTENT) ||
            cmd.equals(CommandEnum.ALTER_RETENTION_PERIOD) ||
            cmd.equals(CommandEnum.SET_RETENTION_HOLD) ||
            cmd.equals(CommandEnum.RELEASE_RETENTION_HOLD))
        {
            FixedDeviceStateCache fxdevCache = FixedDeviceStateCache.getGlobalInstance();
            
            // The health check comes before any provider is fetched, so an unhealthy device costs
            // no connection attempt for these commands.
            if (!fxdevCache.isHealthy(fcdId))
            {
                logger.traceDetail("executeRollFwdCommand - the device is marked unhealthy: "+fcdId);
                return false;
            }
        }

        boolean status = false;

        if (cmd.equals(CommandEnum.FINALIZE_CONTENT) ||
            cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT))
        {
            status = stagingArea.rollfwdFinalizeContent(objId, objClassId, ceseqno, sourceObjectId, contentSize, properties, cmdFailCtx, cmd);
            EngineRuntimeException missingEx = null;

            // The missing-files context is read only on failure; any other failure cause leaves
            // missingEx null and status false.
            if (! status) 
            {
                missingEx = stagingArea.getRollFwdFinalizeMissingFilesContext(cmdFailCtx);
            }

            // If the staging files are missing, the content may already have been migrated
            // to the Fixed Content Device.  If the referral exists and the target content is
            // present on the device, the finalize request is considered successful.
            if (missingEx != null)
            {
                if (islog) { logger.traceDetail("rollfwdFinalizeContent of fixed content failed, check referral blob"); }
                byte[] referralBlob = getReferralFromObjId(objId);
                if (null != referralBlob)
                {
                    if (islog) { logger.traceDetail("referral does exist, size="+referralBlob.length); }
                    // A pending marker means the content is not on the device yet, so the finalize
                    // failure stands.
                    if (!isPendingMigrationReferral(referralBlob))
                    {
                        FixedContentProvider fcp = getProvider();
                        if (null != fcp)
                        {
                            if (islog) { logger.traceDetail("using FixedContentProvider to determine if target content exists"); }
                            try
                            {
                                if (fcp.exists(referralBlob))
                                {
                                    // Target fixed content is present.  Can consider request as having succeeded.
                                    status = true;
                                    // On success the failure context is cleared, so the dismissed
                                    // request does not keep its missing-files record.
                                    String eid = fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, ceseqno);
                                    logger.traceSummary("target fixed content exists, roll forward finalize reqeust dismissed "+eid);
                                    stagingArea.clearRollFwdFinalizeMissingFilesContext(cmdFailCtx);
                                }
                            }
                            finally
                            {
                                releaseProvider(fcp);
                            }
                        }
                    }
                }
            }
        }
        else if (cmd.equals(CommandEnum.DELETE_CONTENT_ELEMENT))
        {
            // Both element-delete commands touch only staging files; device content is removed
            // only by DELETE_FIXED_CONTENT.
            status = stagingArea.rollfwdDeleteContentElement(objId, objClassId, ceseqno, contentSize, properties);
        }
        else if (cmd.equals(CommandEnum.DELETE_ALL_ELEMENTS))
        {
            status = stagingArea.rollfwdDeleteAllContentElements(objId, objClassId, contentSize, properties);
        }
        else if (cmd.equals(CommandEnum.DELETE_FIXED_CONTENT))
        {
            status = rollfwdDeleteFixedContent(objId, objClassId, contentSize,
                                               properties, processAttempts);
        }
        else if (cmd.equals(CommandEnum.MIGRATE_CONTENT) ||
                 cmd.equals(CommandEnum.MIGRATE_CONTENT_2))
        {
            status = rollfwdMigrateContent(objId, objClassId, sourceObjectId, contentSize, properties, cmd);
        }
        else if (cmd.equals(CommandEnum.LOCKDOWN_FEDERATED_CONTENT))
        {
            // Reports success whenever executeLockdown returns; its failures propagate as
            // exceptions instead of a false status.
            executeLockdown(objId, objClassId, properties);
            status = true;
        }
        else if (cmd.equals(CommandEnum.ALTER_RETENTION_PERIOD))
        {
            status = rollfwdAlterRetention(objId, objClassId, properties);
        }
        else if (cmd.equals(CommandEnum.SET_RETENTION_HOLD))
        {
            status = rollfwdRetentionHold(objId, objClassId, properties, true);
        }
        else if (cmd.equals(CommandEnum.RELEASE_RETENTION_HOLD))
        {
            status = rollfwdRetentionHold(objId, objClassId, properties, false);
        }
        else if (cmd.equals(CommandEnum.CREATE_FILE_STORAGE_AREA))
        {
            // The staging area is created first. The device step below runs whether or not that
            // succeeded, and status reflects only the staging result.
            status = stagingArea.rollfwdCreateArea(objId, properties);

            // one-time device initialization for providers that report this capability
            FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
            long c = fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_INITIALIZE_DEVICE_ON_AREA_CREATION);
            if (c == FixedContentProvider.CAPABILITY_SUPPORTED)
            {
                // Device initialization uses the admin provider, and returns it to the cache
                // directly instead of through releaseProvider.
                fcp = FixedContentProviderCache.getAdminProvider(fcdId);

                try
                {
                    logger.traceDetail("using FCP to perform one-time fixed device initialization: " + fcp.toString());
                    fcp.initializeDevice(this.getObjectStoreId(), this.stagingArea.getStorageAreaId());
                }
                finally
                {
                    FixedContentProviderCache.releaseProvider(fcp);
                }
            }

        }
        else if (cmd.equals(CommandEnum.UPDATE_TSM_MGMT_CLASS))
        {
            status = rollfwdUpdateTsmMgmtClass(objId, properties);
        }

        // Commands not named above fall through with status still false.
        return status;
    }


    /**
     * Only finalize commands are explained, and only by the staging area; all other commands
     * report false.
     */
    @Override
    public boolean explainFailedRollFwdCommandByPeekingAhead(Id objId, Id objClassId, int cmdType, int ceseqno,
                                                             Id sourceObjectId, double contentSize, Map cmdFailCtx, RollFwdPeekAheadItems peekAheadItems)
    {
        boolean status = false;
        
        CommandEnum cmd = CommandEnum.getInstanceFromInt(cmdType);

        if (cmd.equals(CommandEnum.FINALIZE_CONTENT) ||
            cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT))
        {
            status = stagingArea.explainFailedRollFwdCommandByPeekingAhead(objId, objClassId, cmdType, ceseqno,
                                                                sourceObjectId, contentSize, cmdFailCtx, peekAheadItems);
        }
        
        return status;
    }

    /**
     * Migrates staged elements to the device and stores the new referral (and, for legacy periods,
     * the retention date) in DocVersion. MIGRATE_CONTENT_2 then removes the staged files. A valid
     * existing referral makes the request a no-op apart from that cleanup, so a repeated request
     * does no harm.
     */
    protected boolean rollfwdMigrateContent(Id objId, Id objClassId, Id migrationId, double contentSize,
                                            Properties properties, CommandEnum cmd)
    {

        logger.traceDetail("Migrating fixed content for Object Id = " + objId.toString());

        // Get list of ContentTransfer objects.
        ContentElementList cel = (ContentElementList)properties.getDependentObjectListValue("ContentElements");
        IdList uploadIds = null;
        // Upload ids are optional; without them each staging path is built with a null upload id.
        Property prop = properties.find("@UploadIds");
        if(prop != null)
        {
            uploadIds = prop.getIdListValue();
        }

        if (cel == null)
        {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_PROPERTY_RESPONSE, "ContentElements");
        }

        // The referral is read fresh from the database, since an earlier run of this request may
        // already have stored it.
        byte[] currentReferral = getReferralFromObjId(objId);
        boolean corruptReferralDetected = false;
        if (null != currentReferral && !isPendingMigrationReferral(currentReferral))
        {
            try
            {
                validateReferral(objId, currentReferral, "rollfwdMigrateContent - before migration attempt");
                
                logger.traceModerate("the referral blob for this object has already been set, migration request ignored "+objId);

                // Plain MIGRATE_CONTENT stops here; MIGRATE_CONTENT_2 still clears staging in case
                // the earlier run stopped before doing so.
                if (!cmd.equals(CommandEnum.MIGRATE_CONTENT_2)) return true;

                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("delete all content elements from staging area (already migrated): "+objId);
                }
                boolean status = stagingArea.rollfwdDeleteAllContentElements(objId, objClassId, contentSize, properties);
                return status;
            }
            catch (EngineRuntimeException ert)
            {
                // A corrupt stored referral does not stop migration; the content is sent again and
                // the new referral is checked after creation.
                corruptReferralDetected = true;
                
                logger.warn("Corrupt referral detected for "+objId+".  Will attempt to migrate content.", ert);
            }
        }

        // retrieve cm_RetentionDate and pass it along to fcp (RL mode)
        Date cmRetentionDate = null;
        if (properties.isPropertyPresent(RetentionHelper.getCmRetentionDateName()))
        {
            cmRetentionDate = properties.getDateTimeValue(RetentionHelper.getCmRetentionDateName());
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("rollfwdMigrateContent EBR RetentionDate property="+cmRetentionDate);
            }
        }

        // retrieve the retention options from the property bag passed in
        long retentionPeriod = getRetentionPeriod(); // the default value

        // Example: a stored 86400.0 gives a period of 86400; an absent property keeps the storage
        // area's period, and a present but null value leaves that default too.
        if (properties.isPropertyPresent("@RetentionPeriod64"))
        {
            Double rpi = properties.getFloat64Value("@RetentionPeriod64");
            if (rpi != null)
            {
                retentionPeriod = rpi.longValue();
            }
        }
        else
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("@RetentionPeriod64 not present, using " +
                                   retentionPeriod + " from the storage area as the period");
            }
        }

        FixedContentProvider theFCP = null;
        FCPRetentionResult retentionResult = null;
        String filePath = null;
        try
        {
            // get fixed content provider.
            theFCP = getProvider();

            // now get the file paths (for staging area) and create an array of 'previous' File objects
            Iterator iter = cel.iterator();
            // Arrays are sized to the whole list and filled by position; a non-transfer entry
            // would leave its slot null and its sequence number 0.
            File[] source = new File[cel.size()];
            int[] seqNumbers = new int[cel.size()];
            
            // iterate through list of content elements
            int i=0;
            while (iter.hasNext())
            {
                Object obj = iter.next();
                if (obj instanceof ContentTransferImpl)
                {
                    ContentTransferImpl ct = (ContentTransferImpl)obj;
                    int seqno = ct.get_ElementSequenceNumber();
                    seqNumbers[i] = seqno;

                    Id uploadId = null;
                    // The position i is shared with the upload id list, which checkinNotification
                    // filled with one entry per transfer.
                    if (uploadIds != null)
                    {
                        uploadId = (Id)uploadIds.get(i);
                        if (uploadId.equals( Id.ZERO_ID))
                        {
                            uploadId = null;
                        }
                    }
                    // Size and the last field are not needed here; the element info exists only to
                    // build the staging path.
                    ContentElementInfo cei = new ContentElementInfo(uploadId, seqno, 0, null);
                    String retrievalName = ct.get_RetrievalName();
                    filePath = stagingArea.getPathAndFile(objId, cei, retrievalName);

                    // the content may still be on a 3.5.x-style file path (extra retrieval
                    // name directory node) or on a 4.x format path.
                    String filePath35x = stagingArea.getPathAndFile35xEX(objId, cei, retrievalName);
                    
                    // When the two layouts give the same path, no existence checks are done.
                    if (filePath.compareTo(filePath35x) != 0)
                    {
                        File file = new File(filePath);
                        // verify the the file specified on the command exists...
                        if (! file.exists())
                        {
                            File file35x = new File(filePath35x);
                            if (file35x.exists())
                            {
                                logger.traceDetail("found fx source file using 3.5.x style path: "+filePath35x);
                                filePath = filePath35x; // use the 3.5 path
                            }
                            else
                            {
                                logger.traceDetail("unable to locate fx file using 4.x or 3.5.x file path: "+
                                                   filePath + " : " + filePath35x); 
                            }
                        }
                        else
                        {
                            logger.traceDetail("found fx source file using 4.x style path: "+filePath);
                        }
                    }

                    // The File is created even when neither path exists, so a missing source
                    // surfaces inside the provider call.
                    source[i] = new File(filePath);
                }

                i++;
            }

            // document name is "FN" followed by the object id and the storage area id
            String docName = "FN" + objId.toString() + this.getStorageAreaId();

            // The provider receives the sources, a document name, sequence numbers, retention
            // period, migration id, resource string and any retention date, and returns the
            // referral blob and possibly a retention date.
            retentionResult = theFCP.createMultipart2(source, docName, objId, seqNumbers, retentionPeriod, migrationId, getResourceString(), cmRetentionDate);

            // Only a re-migration that follows a corrupt referral validates the new blob before it
            // is stored; a failed check throws and nothing is written.
            if (corruptReferralDetected)
            {
                // Make sure the new referral blob is not corrupt
                int checksum = validateReferral(objId, retentionResult.getReferralBlob(), "rollfwdMigrateContent - after migration attempt");
                
                logger.warn("Successfully recovered from corrupt referral.  Migrated "+objId+" to FCD "+fcdId+".  Referral checksum="+checksum+"; length(bytes)="+retentionResult.getReferralBlob().length);
            }
        }
        finally
        {
            // The provider is closed before release, so the device session ends even when
            // createMultipart2 throws.
            if (theFCP != null)
            {
                theFCP.close();
            }
            releaseProvider(theFCP);
            theFCP = null;
        }

        // Update DocVersion.content_referral_blob
        // During EBR move the retention date to match the retention time
        Date retentionDate = null;
        boolean alterRetentionDate = false;
        long retentionTime = -1;
        // compute the legacy retention time unless in EBR retention mode
        if (retentionPeriod != -502L &&
            retentionPeriod != -501L)
        {
            // A failure here is logged and leaves retentionTime at -1, so the referral is still
            // stored without a retention date.
            try
            {
                retentionTime = getRetentionTime(Long.valueOf(retentionPeriod));
            }
            catch (Exception e)
            {
                logger.error("rollfwdMigrateContent: Unable to adjust retention time for migrated document "+objId, e);
            }
        }
        // Example: a legacy period that yields a time of 1700000000000 writes that date to
        // content_retention_date. For -502 or -501 the time stays -1, and any provider date is
        // only logged, never written.
        if (retentionTime >= 0)
        {
            retentionDate = new Date(retentionTime);
            alterRetentionDate = true;
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("rollfwdMigrateContent: Setting document legacy retention date to "+retentionDate);
            }
        }
        else if (retentionResult.isRetentionDateSet())
        {
            retentionDate = retentionResult.getRetentionDate();
            alterRetentionDate = false;
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("rollfwdMigrateContent: not setting EBR document retention date to "+retentionDate);
            }
        }
        // A separate local transaction is used, so the referral commits on its own and does not
        // wait for, or roll back with, the caller's work.
        DBContext dbContext = CallState.getCallContext().beginLocalTransaction(this.getObjectStoreId());
        DBStatementList stmtList = null;

        // The flag is cleared only after the commit, so any failure before that point rolls back
        // in the finally block.
        boolean rollback = true;
        try
        {
            stmtList = new DBStatementList(dbContext);

            DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
            update.setTableName("DocVersion");
            update.addInsertOrUpdateValue("content_referral_blob", retentionResult.getReferralBlob());
            if (alterRetentionDate)
            {
                update.addInsertOrUpdateValue("content_retention_date", retentionDate);
            }
            update.appendWhereClauseWithBinding("object_id = ?", objId);
            stmtList.addStatement(update);
            stmtList.execute();

            // Checks the executed statements before the commit; a failed check throws, and the
            // finally block rolls back.
            ContentStorage.validateStatementList(stmtList);
            
            dbContext.commitConnection();
            rollback = false;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Updated DocVersion.content_referral_blob after migrating "+objId+" to FCD "+fcdId+".  Referral length(bytes)="+retentionResult.getReferralBlob().length);
            }
        }
        finally
        {
            if (stmtList != null)
            {
                stmtList.close();
            }
            if (rollback)
            {
                dbContext.rollbackConnection();
            }
            dbContext.close();
        }
        
        // Confirmation runs after the commit, so it reads what the database actually stored.
        if (confirmReferralBlob)
        {
            logger.traceDetail("Retrieving referral blob from database to confirm it still matches the value that was persisted for "+objId);
        
            // Check if DB got corrupted somehow.  Let's see if we can repair it.
            if (!confirmReferralBlob(objId, retentionResult.getReferralBlob()))
            {
                // One repair attempt rewrites the blob in a new transaction; if the second read
                // still differs, migration fails with E_UNEXPECTED and staging is kept.
                repairCorruptReferral(objId, retentionResult.getReferralBlob());
                
                // Check on corruption again to be sure fix was successful.
                if (!confirmReferralBlob(objId, retentionResult.getReferralBlob()))
                {
                    logger.error("Cannot persist referral blob of length "+retentionResult.getReferralBlob().length+" for objId="+objId);

                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                }
            }
        }
        

        // Delete data from content staging area
        if (cmd.equals(CommandEnum.MIGRATE_CONTENT_2))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("delete all content elements from staging area after migration: "+objId);
            }
            // Staging is cleared only after the referral has been committed and confirmed, so a
            // failure earlier leaves the files for a retry.
            boolean status = stagingArea.rollfwdDeleteAllContentElements(objId, objClassId, contentSize, properties);
            return status;
        }

        return true;
    }
    
    /**
     * Returns the checksum stored in bytes 4 to 7 (little-endian) after checking it against
     * FCPUtil.computeChecksum. Null, short, unreadable or mismatched blobs throw
     * EngineRuntimeException, which callers catch to detect corruption.
     */
    private int validateReferral(Id objId, byte[] referralBlob, String operation)
    {
        boolean rethrowEx = false;
        
        try
        {
            // At least 8 bytes are needed to hold the two leading ints. Example: a 5-byte blob is
            // rejected here without a checksum being computed.
            if (null == referralBlob || referralBlob.length < 8)
            {
                EngineRuntimeException ert =
                    new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        null,
                        ExceptionContext.CONTENT_FAILED_LOAD_REFERRAL,
                        new Object[] { objId });
                // Marks the short-blob exception so the catch below rethrows it unchanged instead
                // of wrapping it.
                rethrowEx = true;

                if (referralBlob == null)
                {
                    logger.warn("Corrupt referral detected for " + objId + " during " + operation + ".  Referral is null");
                }
                else
                {
                    logger.warn("Corrupt referral detected for " + objId + " during " + operation + ".  Referral size of " + referralBlob.length + " is less than minimum 8 bytes.");
                }

                logger.logError(ert);
                throw ert;
            }
            // Works on a copy, because the checksum bytes are zeroed below and the caller's array
            // must not change.
            byte[] data = new byte[referralBlob.length];
            System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // The first int is read only to move the stream to the checksum; its value is not
            // used.
            LittleEndianUtil.readInt(in);
            int checksum = LittleEndianUtil.readInt(in);
            // the checksum is computed with its own bytes zeroed
            data[7] = data[6] = data[5] = data[4] = 0;
            // Example: for a 20-byte blob, all 20 bytes are summed with positions 4 to 7 set to
            // zero and compared with the value read from those positions.
            int actual = FCPUtil.computeChecksum(data);
            
            if (actual != checksum)
            {
                logger.warn("Corrupt referral detected for " + objId + " during " + operation + ".  Expected checksum=" + checksum + "; actual checksum=" + actual + "; referral size=" + referralBlob.length);

                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM,
                                new Object[] { Integer.valueOf(checksum), Integer.valueOf(actual) });
            }
            
            return checksum;
        }
        catch(Exception e)
        {
            // The mismatch exception is not marked, so it is wrapped here as a referral-load
            // failure with the mismatch as cause.
            if (rethrowEx && e instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException)e;
            }
            
            EngineRuntimeException ert =
                new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION,
                    null,
                    ExceptionContext.CONTENT_FAILED_LOAD_REFERRAL,
                    new Object[] { objId });
            logger.logError(ert);
            
            throw ert;
        }
    }
    
    /**
     * Runs a queued ALTER_RETENTION_PERIOD: the provider changes the device retention from the old
     * date to the new, then DocVersion gets whichever of the new referral and retention date the
     * result carries.
     */
    private boolean rollfwdAlterRetention(Id objId, Id classId, Properties properties)
    {
        if (logger.isDetailTraceEnabled()) { logger.traceDetail("rollfwdAlterRetention: "+objId); }

        byte[] referralBlob = properties.getBinaryValue(REFERRAL_BLOB);
        Date previousRd = properties.getDateTimeValue("@PreviousDate");
        Date newRd = properties.getDateTimeValue("@NewDate");
        if (logger.isDetailTraceEnabled()) { logger.traceDetail("PreviousDate="+previousRd+", NewDate="+newRd); }

        // now invoke with alterRetentionPeriod with new cmRetentionDate
        FCPRetentionResult result = null;
        FixedContentProvider fcp = null;
        try
        {
            fcp = getProvider();
            result = fcp.alterRetentionPeriod(referralBlob, previousRd, newRd, getResourceString());
        }
        catch (Exception e)
        {
            logger.error("rollfwdAlterRetention failed, objId="+objId+
                         ", Previous Rd="+previousRd+", New Rd="+newRd+
                         " : "+e.getLocalizedMessage(),
                         e);
            // A provider failure is logged and returned as false, leaving DocVersion unchanged.
            return false;
        }
        finally
        {
            if (fcp != null)
            {
                releaseProvider(fcp);
            }
        }

        // After alteration, update the referral or the retention date or both in the DocVersion row.
        if (result != null) 
        {
            // The update runs in its own local transaction, committed before the method returns.
            byte[] newReferralBlob = result.getReferralBlob();
            DBContext dbContext = CallState.getCallContext().beginLocalTransaction(this.getObjectStoreId());
            DBStatementList stmtList = null;

            boolean rollback = true;
            try
            {
                stmtList = new DBStatementList(dbContext);

                DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
                update.setTableName("DocVersion");
                // Each column is written only when the result supplies it.
                if (newReferralBlob != null)
                {
                    update.addInsertOrUpdateValue("content_referral_blob", newReferralBlob);
                }
                if (result.isRetentionDateSet())
                {
                    update.addInsertOrUpdateValue("content_retention_date", result.getRetentionDate());
                }
                
                update.appendWhereClauseWithBinding("object_id = ?", objId);
                stmtList.addStatement(update);
                stmtList.execute();

                ContentStorage.validateStatementList(stmtList);
            
                dbContext.commitConnection();
                rollback = false;

                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("updated DocVersion, " +
                                       (newReferralBlob == null? "" : "content_referral_blob["+newReferralBlob.length+"] ") +
                                       (result.isRetentionDateSet()? "content_retention_date["+result.getRetentionDate().toGMTString()+"]" : ""));
                }
            }
            finally
            {
                if (stmtList != null)
                {
                    stmtList.close();
                }
                if (rollback)
                {
                    dbContext.rollbackConnection();
                }
                dbContext.close();
            }
        }

        // Reports true even when the provider returned no result and nothing was written.
        return true;
    }


    /**
     * Runs a queued hold command. retentionFlag true sets the hold and false releases it; a
     * provider failure is logged and returned as false.
     */
    private boolean rollfwdRetentionHold(Id objId, Id classId, Properties properties,
                                         boolean retentionFlag)
    {
        if (logger.isDetailTraceEnabled()) { logger.traceDetail("rollfwdRetentionHold: "+objId+", retentionFlag="+retentionFlag); }

        byte[] referralBlob = properties.getBinaryValue(REFERRAL_BLOB);
        FixedContentProvider fcp = null;
        try
        {
            fcp = getProvider();
            fcp.retentionHold(referralBlob, retentionFlag);
        }
        catch (Exception e)
        {
            logger.error("rollfwdRetentionHold failed, objId="+objId+", retentionFlag="+retentionFlag+
                         " : "+e.getLocalizedMessage(),
                         e);
            return false;
        }
        finally
        {
            if (fcp != null)
            {
                releaseProvider(fcp);
            }
        }
        
        return true;
    }    

    /**
     * Runs a queued DELETE_FIXED_CONTENT. Content that is already gone, cannot be deleted under
     * the flags, or is a propagated delete on a CMODFixedContentDevice counts as done. Any other
     * EngineRuntimeException is rethrown.
     */
    private boolean rollfwdDeleteFixedContent(Id objId, Id classId,
                                              double contentSize, // total number of bytes
                                              Properties properties, int processAttempts)
    {
        // When the area forbids deletes, the request is consumed with true and the device copy is
        // left in place.
        if (! isDeleteAllowed())
        {
            logger.warn(ExceptionCode.CONTENT_SA_DELETES_NOT_ALLOWED);
            return true;
        }

        int deleteMethod = getDeleteMethod();
        FixedContentProvider fcp = getProvider();
        byte[] referralBlob = null;
        
        try
        {
            logger.traceDetail("executeDelete invoked for objId=" + objId + " on Fixed Content Provider: " + fcp);

            referralBlob = properties.getBinaryValue(REFERRAL_BLOB);
            if (referralBlob == null)
            {
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_PROPERTY_RESPONSE, REFERRAL_BLOB);
            }
            
            // With the flag set, a corrupt referral ends the request as done without a device
            // call, leaving the device copy in place.
            if (allowDeleteForCorruptReferral)
            {
                try
                {
                    validateReferral(objId, referralBlob, "rollfwdDeleteFixedContent");
                }
                catch (EngineRuntimeException ert)
                {
                    logger.warn("rollfwdDeleteFixedContent: Allowing delete to proceed with a corrupt referral for  "+objId+".  WARNING: the corresponding object on the fixed content device is not deleted.");
                    
                    return true;
                }
            }
            
            //for propagated deletes on CMOD fixed devices, do not delete the content 
            boolean propagatedDelete = false;
            // Both the flag and the device type must match; a propagated delete on any other
            // device still deletes.
            if (properties.isPropertyPresent("@PROPAGATEDDELETE") && properties.getBooleanValue("@PROPAGATEDDELETE")) {
                FixedContentDevice fcd = fcp.getFixedContentDevice();
                if( fcd instanceof CMODFixedContentDevice){
                    propagatedDelete = true;
                }
            } 
            if( !propagatedDelete) {
                fcp.delete(deleteMethod, this.getObjectStoreId(), referralBlob, processAttempts);
            } else {
                if( logger.isDetailTraceEnabled())
                	logger.traceDetail("propagatedDelete flag is true, not calling FCP to delete");
            }
            return true;
        }
        catch (EngineRuntimeException e)
        {
            if (referralBlob != null)
            {
                try
                {
                    // A failed delete is forgiven when the content no longer exists; an error from
                    // this check is only logged, and the original exception is rethrown.
                    boolean itExists = fcp.exists(referralBlob);
                    
                    if (! itExists)
                    {
                        return true;
                    }
                }
                catch (Exception e2)
                {
                    logger.warn("Could not determine whether content still exists upon a delete failure: " + e2);
                }
            }
            
            throw e;
        }
        finally
        {
            releaseProvider(fcp);
        }
    }


    /**
     * Sends an updated resource string to the device, keyed by the storage area id. It builds its
     * own provider instead of using the pool, and always shuts that provider down.
     */
    private boolean rollfwdUpdateTsmMgmtClass(Id objId, Properties properties)
    {
        logger.traceDetail("rollfwdUpdateTsmMgmtClass: "+objId);
        // The command is queued under the storage area's own id, so any other object id is
        // rejected.
        if (objId.compareTo( super.getStorageAreaId()) != 0)
        {
            throw new RuntimeException("assert objId != fcdId");
        }

        String resource = properties.getStringValue("ResourceString");
        logger.traceDetail("RESOURCE_STRING: "+resource);

        FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
        FixedContentProvider fcp = null;
        try
        {
            // A fresh instance of the device's implementation class is created by reflection and
            // initialized directly, without going through the provider cache.
            fcp = (FixedContentProvider)Class.forName(fcd.get_ImplementationClass()).newInstance();
            fcp.initialize(fcd, GCDHelper.getServerSiteId());
        }
        catch (Throwable t)
        {
            if (fcp != null)
            {
                // A half-initialized provider is shut down before the failure is reported, with
                // the implementation class name as context.
                fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_ALL);
            }
            throw new EngineRuntimeException(t, ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER,
                                             new Object[] {fcd.get_ImplementationClass()});
        }

        // build the update request with the TSM resource string and the object id
        GCDObject in = new GCDObject();
        // The request object carries only the resource string and the object id.
        in.addAttribute(GCDAttributeId.PROV_TSM_RESOURCE_STRING);
        in.putStringValue(GCDAttributeId.PROV_TSM_RESOURCE_STRING, resource);
        in.addAttribute(GCDAttributeId.OBJECT_ID);
        in.putIdValue(GCDAttributeId.OBJECT_ID, objId);

        // invoke the update method
        try
        {
            fcp.deviceUpdate(FixedContentProvider.TSM_EX_UPDATE_OPTIONS_FILE_FSA, 0, in);
        }
        finally
        {
            // Shutdown runs whether or not deviceUpdate throws, so the private provider never
            // outlives this call.
            fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_ALL);
        }

        return true;
    }


    @Override
    protected void copyElementToInbound(Id objId, Id tempObjId, int seqNo, String retrievalName,
                    InputStream content, Map<String, String> extendedResults)
    {
        stagingArea.copyElementToInbound(objId, tempObjId, seqNo, retrievalName, content, extendedResults);
    }

    @Override
    public void cleanupPutContent(PutContentHandler.PutContentState state, boolean abandoned)
    {
        stagingArea.cleanupPutContent(state, abandoned);
    }    
    
    /**
     * Builds a referral for content already on the device from the element sequence numbers and
     * URIs, without storing it.
     */
    public byte[] getReferralBlob(Id objId, int[] seqNos, String[] URIs)
    {
        logger.traceDetail("Returning federated referral for Object Id = " + objId.toString());

        FixedContentProvider fcp = null;
        byte[] referralBlob = null;
        try
        {
            fcp = getProvider();
            ReferralData referralData = fcp.getReferralData(objId, seqNos, URIs);
            referralBlob = referralData.getReferralBlob();
        }
        finally
        {
            releaseProvider(fcp);
        }

        return referralBlob;
    }

    /**
     * Connected providers come from the shared cache keyed by fcdId; each one must go back through
     * releaseProvider.
     */
    protected FixedContentProvider getProvider()
    {
        return FixedContentProviderCache.getProvider(fcdId);
    }

    protected void releaseProvider(FixedContentProvider fcp)
    {
        FixedContentProviderCache.releaseProvider(fcp);
    }


    @Override
    public Id getFixedContentDeviceId()
    {
        return fcdId;
    }

    /**
     * Returns the referral blob cached on the object; if none is cached it is loaded
     * from the database and cached on the object.
     */
    protected byte[] getReferralFromObj(IndependentlyPersistableObjectImpl obj)
    {
        // After a database load the result is stored on the object, so later calls on the same
        // object skip the query. A null result is stored too, so the next call queries again.
        byte[] ref = obj.getInternalReferralBlob();

        if (null == ref)
        {
            ref = getReferralFromObjId(obj.getObjectId());
            obj.setInternalReferralBlob(ref);
        }

        return ref;
    }


    /**
     * Load referral blob from the database.
     */
    public byte[] getReferralFromObjId(Id objId)
    {
        // Reads the referral from the object's DocVersion row. It returns null when there is no
        // row, and whatever the column holds otherwise, which may itself be null.
        byte[] referralBlob = null;
        DBStatement stmt = null;
        try
        {
            stmt = new DBStatement(CallState.getCallContext().getDBContext(this.getObjectStoreId()));
            stmt.addSQL( "SELECT content_referral_blob FROM " + stmt.getQualifiedDBObjectName("DocVersion") + " WHERE object_id = ?");
            stmt.addInBinding(objId);

            DBResult res = stmt.execute();
            // A missing row is logged and returned as null.
            if (false == res.nextRow())
            {
                logger.traceDetail("No referral found for objId="+objId);
                
                return null;
            }
            referralBlob = res.getBytes(0);
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        return referralBlob;
    }
    
    /**
     * Returns true only when the stored referral equals the expected one byte for byte. A null
     * expected value, a missing row, a difference or any exception all return false after logging.
     */
    protected boolean confirmReferralBlob(Id objId, byte[] expectedReferralBlob)
    {
        if (expectedReferralBlob == null)
        {
            logger.error("confirmRefrralBlob: expectedReferralBlob is null for "+objId);
            
            return false;
        }
        
        try
        {
            byte[] referralFromDB = getReferralFromObjId(objId);
            if (null == referralFromDB)
            {
                logger.error("confirmReferralBlob: no referral blob for "+objId);
                
                return false;
            }

            if (Arrays.equals(expectedReferralBlob, referralFromDB))
            {
                if (logger.isDetailTraceEnabled())
                {
                    if (isPendingMigrationReferral(expectedReferralBlob))
                    {
                        logger.traceDetail("confirmReferralBlob: Successfully confirmed that the referralBlob retrieved from the db is the pending migration referral for "+objId);
                    }
                    else
                    {
                        logger.traceDetail("confirmReferralBlob: Successfully confirmed that the referralBlob retrieved from the db is correct for "+objId);
                    }
                }
                
                return true;
            }
            
            String referralFromDBStr = "";
            // The log shows at most the first 10 stored bytes. Example: a 40-byte blob logs 10
            // values followed by "...".
            if (referralFromDB.length > 10)
            {
                byte[] debugBytes = new byte[10];
                System.arraycopy(referralFromDB, 0, debugBytes, 0, debugBytes.length);
                
                referralFromDBStr = Arrays.toString(debugBytes) + "...";
            }
            else
            {
                referralFromDBStr = Arrays.toString(referralFromDB);
            }
            
            // A mismatch against the pending marker is only a warning, since migration may have
            // replaced it; any other mismatch is an error.
            if (isPendingMigrationReferral(expectedReferralBlob))
            {
                logger.warn("confirmReferralBlob: Expected pending migration referral blob of length "+expectedReferralBlob.length+" is not equal to referral blob from db of length "+referralFromDB.length+" for objectId="+objId+".  Referral from db="+referralFromDBStr+".  If content has already migrated, then this warning can be ignored.");
            }
            else
            {
                logger.error("confirmReferralBlob: Expected referral blob of length "+expectedReferralBlob.length+" is not equal to referral blob from db of length "+referralFromDB.length+" for objectId="+objId+".  Referral from db="+referralFromDBStr);
            }
            
            return false;
        }
        catch(Throwable t)
        {
            logger.error("confirmReferralBlob: Unexpected exception received when attempting to confirm referral blob is not corrupted for "+objId, t);
            
            return false;
        }
    }
    
    /**
     * Called when migration needs to attempt to repair a corrupt referral.
     */
    private void repairCorruptReferral(Id objId, byte[] referralBlob)
    {
        // Rewrites only content_referral_blob, in its own local transaction, and rolls back unless
        // the commit succeeded.
        DBContext dbContext = CallState.getCallContext().beginLocalTransaction(this.getObjectStoreId());
        DBStatementList stmtList = null;

        boolean rollback = true;
        try
        {
            stmtList = new DBStatementList(dbContext);

            DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
            update.setTableName("DocVersion");
            update.addInsertOrUpdateValue("content_referral_blob", referralBlob);
            update.appendWhereClauseWithBinding("object_id = ?", objId);
            stmtList.addStatement(update);
            stmtList.execute();

            ContentStorage.validateStatementList(stmtList);
            
            dbContext.commitConnection();
            rollback = false;

            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary("repairCorruptReferral: Repaired DocVersion.content_referral_blob after detecting it was corrupted for "+objId);
            }
        }
        finally
        {
            if (stmtList != null)
            {
                stmtList.close();
            }
            if (rollback)
            {
                dbContext.rollbackConnection();
            }
            dbContext.close();
        }                
    }

    @Override
    public long getRetentionPeriod()
    {
        return super.getRetentionPeriod();
    }

    /**
     * Uses the storage area's retention mode property when it is present with a value; otherwise
     * it falls back to the legacy mode.
     */
    @Override
    public int getRetentionMode()
    {
        String cmRetentionModeName = RetentionHelper.getCmRetentionModeName();
        if (getStorageArea().getProperties().isPropertyPresent(cmRetentionModeName))
        {
            Property p = getStorageArea().getProperties().find(cmRetentionModeName);
            if (p != null)
            {
                Integer mode = p.getInteger32Value();
                if (mode != null)
                {
                    return mode.intValue();
                }
            }
        }  

        return RetentionHelper.getLegacyRetentionModeAsInt();
    }

    /**
     * Checks a retention date change with the provider and queues ALTER_RETENTION_PERIOD. It
     * returns 1 when queued and 0 when nothing applies: non-strict mode, no change, or no
     * referral. A pending referral or a rejected date throws.
     */
    public int alterRetention(DBStatementList stmtList, Id objectId,
                              Id classId, Date previousCmRetentionDate,
                              Date newCmRetentionDate, byte[] referralBlob)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("FixedContentArea.alterRetention, objectId="+objectId+", previousCmRetentionDate="+previousCmRetentionDate+", newCmRetentionDate="+newCmRetentionDate);
        }

        // only queue for strict alignment
        int retentionMode = getRetentionMode();
        // Outside strict mode no device change is requested, so the new date affects only the
        // document properties.
        if(!RetentionHelper.isStrictMode(retentionMode))
        {
            if (islog)
            {
                logger.traceDetail("the FixedContentArea is not in strict alignment mode:"+retentionMode);
            }

            return 0; // queued for zero actions on DocVersion update
        }

        // if the previous and new dates are both null, not queued
        if (previousCmRetentionDate == null && newCmRetentionDate == null)
        {
            if (islog)
            {
                logger.traceDetail("previous and new retention dates are both null, not adding request to contentqueue");
            }
        
            return 0; // queued for zero actions on DocVersion update
        }
        
        // if the previous and new dates are equal, not queued
        if (previousCmRetentionDate != null && newCmRetentionDate != null && DateCompare.compareDates(previousCmRetentionDate, newCmRetentionDate) == 0)
        {
            // compareDates returning 0 counts as unchanged; if only one date is null, the method
            // goes on to queue the change.
            if (islog)
            {
                logger.traceDetail("previous and new retention dates are identical, not adding request to contentqueue");
            }
        
            return 0; // queued for zero actions on DocVersion update
        }
        
        // now we know that the retention has changed and we need to make
        // sure that the newCmRetentionDate does not prevent the change.
        if (null == referralBlob)
        {
            // The referral is loaded only when the caller did not pass one; a null result means no
            // content has been checked in.
            referralBlob = getReferralFromObjId(objectId);
        }
        
        // If referral blob is null, then content not checked in.  Nothing to alter.
        if (referralBlob == null)
        {
            if (islog)
            {
                logger.traceDetail("the referral blob is null, the document doesn't contain content, not adding request to the contentqueue");
            }
        
            return 0;
        }
        
        if (isPendingMigrationReferral(referralBlob))
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"alter retention"});
        }

        String resourceString = getResourceString();

        // The provider is first asked unconnected, after initialization from the device record.
        FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
        FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
        fcp.initialize(fcd, GCDHelper.getServerSiteId());
        // The provider gets the current referral along with both dates, so it can judge the change
        // against the stored content.
        int rc = fcp.isRetentionDateAllowed(referralBlob, previousCmRetentionDate, newCmRetentionDate, resourceString);

        if (rc == FixedContentProvider.RETENTION_DATE_REJECTED)
        {
            logger.error("FixedContentProvider rejected CmRetentionDate: "+newCmRetentionDate);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER,
                                             new Object[]{newCmRetentionDate, previousCmRetentionDate});
        }
        else if (rc == FixedContentProvider.RETENTION_DATE_NEEDS_CONNECTION)
        {
            // undecided without a connection, ask again with a connected provider
            FixedContentProvider cFcp = getProvider();
            try
            {
                rc = cFcp.isRetentionDateAllowed(referralBlob, previousCmRetentionDate, newCmRetentionDate, resourceString);
            }
            finally
            {
                releaseProvider(cFcp);
            }
        }
        // After any retry only RETENTION_DATE_ALLOWED passes; another NEEDS_CONNECTION answer also
        // throws.
        if (rc != FixedContentProvider.RETENTION_DATE_ALLOWED)
        {
            logger.error("FixedContentProvider rejected CmRetentionDate: "+newCmRetentionDate);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER,
                                             new Object[]{newCmRetentionDate, previousCmRetentionDate});
        }
 
        // now add ContentQueue event, put the old and new dates on the property bag
        Properties properties = new PropertiesImpl();
        // Both dates travel in the request because rollfwdAlterRetention passes the old and new
        // values to the provider.
        properties.putValue(REFERRAL_BLOB, referralBlob);
        properties.putValue("@PreviousDate", previousCmRetentionDate);
        properties.putValue("@NewDate", newCmRetentionDate);
        
        super.queueRollFwdRequest(stmtList, objectId,
                                  classId,
                                  null, // no migration id needed
                                  0, // unused
                                  properties,
                                  0, // length of ce in bytes
                                  CommandEnum.ALTER_RETENTION_PERIOD);

        // The value 1 counts the one queued request.
        return 1;
    }


    /**
     * Queues SET_RETENTION_HOLD when retentionFlag is true and RELEASE_RETENTION_HOLD when it is
     * false. Returns 0 in non-strict mode or without content and 1 when queued. The provider must
     * report hold support as 1, or the call throws CONTENT_FXCA_INVALID_CONFIGURATION.
     */
    public int retentionHold(DBStatementList stmtList, Id objectId, Id classId, Boolean retentionFlag,
                             byte[] referralBlob)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
            logger.traceDetail("FixedContentArea.retentionHold, objectId="+objectId+", retentionFlag="+retentionFlag);
        }

        // only queue for strict alignment
        int retentionMode = getRetentionMode();
        // Outside strict mode no hold is requested and 0 is returned.
        if(!RetentionHelper.isStrictMode(retentionMode))
        {
            if (islog)
            {
                logger.traceDetail("the FixedContentArea is not in strict alignment mode:"+retentionMode);
            }

            return 0; // queued for zero actions on DocVersion update
        }

        if (null == referralBlob)
        {
            referralBlob = getReferralFromObjId(objectId);
        }

        // If referral blob is null, then content not checked in.  Nothing to hold.
        if (null == referralBlob)
        {
            return 0;
        }
        if (isPendingMigrationReferral(referralBlob))
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING, new Object[] {"retention hold"});
        }

        // now check to be sure that the provider supports retentionHold()
        FixedContentProvider fcp = FixedContentProviderCache.getProviderWithoutConnection(fcdId);
        FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fcdId);
        fcp.initialize(fcd, GCDHelper.getServerSiteId());
        // The provider is initialized from the device record before the hold capability is read.
        long rc = fcp.supportsRetentionHold();
        if (rc != 1L)
        {
            logger.error("FixedContentProvider doesn't support retention hold");
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FXCA_INVALID_CONFIGURATION,
                                             "FixedContentProvider doesn't support retention hold");
        }
        
        // the command tells whether to set or release the hold
        Properties properties = new PropertiesImpl();

        // add the objects referral blob
        properties.putValue(REFERRAL_BLOB, referralBlob);

        // now add ContentQueue event
        CommandEnum command = null;
        // retentionFlag is unboxed here, so a null value throws before anything is queued.
        if (retentionFlag)
        {
            command = CommandEnum.SET_RETENTION_HOLD;
        }
        else
        {
            command = CommandEnum.RELEASE_RETENTION_HOLD;
        }
        
        super.queueRollFwdRequest(stmtList, objectId,
                                  classId,
                                  null, // no migration id needed
                                  0, // unused
                                  properties,
                                  0, // length of ce in bytes
                                  command);

        return 1;
    }
    
    /**
     * File names are checked in staging, where the files are kept.
     */
    @Override
    public String checkFilename4x(Id objId, int seqNo, long expectedSize)
    {
        return stagingArea.checkFilename4x(objId, seqNo, expectedSize);
    }
    
    /**
     * Rollback action registered by lockdownNotification. It keeps the device id, the referral
     * data and the lock state so that it can undo the lock later without the original provider.
     */
    private static class ContentLockdownListener implements PrivilegedExceptionAction
    {
        private Id fcdId;
        private ReferralData referral;
        /**
         * The opaque value returned by contentLockdown, passed back unchanged to contentUnlock.
         */
        Object lockdownState;
        
        ContentLockdownListener(Id fcdId, ReferralData referral, Object lockdownState)
        {
            this.fcdId = fcdId;
            this.referral = referral;
            this.lockdownState = lockdownState;
        }

        /**
         * Borrows a fresh provider from the cache by device id and unlocks with the saved state.
         * Failures in the unlock and in the release are logged, never thrown, and run always
         * returns null.
         */
        @Override
        public Object run()
        {
            FixedContentProvider fcp = null;

            try
            {
                // The provider used for the lock was released when lockdownNotification ended, so
                // a new one is taken.
                fcp = FixedContentProviderCache.getProvider(this.fcdId);

                if(logger.isDetailTraceEnabled())
                    logger.traceDetail("Take federated ownership transaction rolled back, trying to unlock the content.");

                fcp.contentUnlock(this.referral.getReferralBlob(), this.lockdownState);

            }
            catch (Throwable t)
            {
                logger.error("Exception in content unlock and Failed to unlock the federated content for referral data "+ this.referral, t);
            }
            finally
            {
                try
                {
                    // Release is attempted even when getProvider failed, in which case fcp is
                    // still null.
                    FixedContentProviderCache.releaseProvider(fcp);
                }
                catch (Throwable t)
                {
                    logger.warn("Failed to release the FixedContentProvider " + fcp + " after unlock content.", t);
                }
            }

            return null;
        }        
    }
}
