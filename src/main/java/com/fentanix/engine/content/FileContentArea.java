/*
 * Stores and serves content elements as files under one root directory, whose layout (structure
 * type, directories per level, bits per slice and the number of inbound directories) comes from
 * the Stakefile read when the area is built. An upload first lands as an inbound file, either
 * written as one stream or as offset-named chunk files stitched together. Finalizing queues a
 * roll-forward request, and executeRollFwdCommand later renames the inbound file to its final path
 * or deletes final files. Until then, retrieval falls back from the final path to the 3.5.x name
 * and then to the inbound file, found through a static name cache or a ContentQueue query.
 * Single-instanced content shares one refcount row keyed by content signature, and its queue rows
 * use an id taken from the first 16 signature bytes. The GCD listener and the inbound filename
 * cache are static and shared by every instance; GCD updates resize the cache.
 */
package com.fentanix.engine.content;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FileStorageAreaImpl;
import com.fentanix.apiimpl.core.FixedStorageAreaImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Both constructors hand the root directory to commonInit, so every path method below relies on
 * rootDirPath and stakefile being set before first use. A file storage area uses its root
 * directory path, and a fixed storage area uses its staging area path.
 */
public class FileContentArea extends BaseContentArea
{
    private final static Logger logger = Logger.getLogger(FileContentArea.class, SubSystem.ContentStorage);

    /**
     * Key under which rollfwdFinalizeContent stores its missing-files exception in the per-command
     * failure map; explainFailedRollFwdCommandByPeekingAhead reads it back to decide whether a
     * later delete explains the failure.
     */
    private static final String ROLLFWD_FINALIZE_MISSING_FILES_KEY = "FinalizeMissingFiles";
    
    /**
     * One listener for the whole class, registered once in the static initializer, so a GCD update
     * reaches the shared cache settings no matter how many areas exist.
     */
    private static FileContentAreaGCDListener gcdlistener = new FileContentAreaGCDListener();

    /**
     * 60*60 gives 3600 seconds, one hour.
     */
    private static final int DEFAULT_DELETE_DELAY_SECONDS = 60*60;

    /**
     * Fallback cap of 2048 cache entries, used when the GCD attribute has no value, both at class
     * load and in handleGCDChanges.
     */
    private static final int DEFAULT_INBOUND_FILE_NAME_CACHE_MAX_ENTRIES = 2048;
    /**
     * Current cap as last read from the GCD. Entries are only added while it is above zero, so a
     * value of 0 turns caching of new names off while lookups still run.
     */
    private static int inboundFileNameCacheMaxEntries;
    /**
     * Maps a finalized file path to the inbound file that holds the content until roll-forward
     * renames it. The key is a full path built from an area's rootDirPath, so entries from
     * different areas do not collide even though all instances share the cache.
     */
    private static ConcurrentCache inboundFileNameCache;
    
    /**
     * Runs once at class load: the listener is registered with the master domain context first,
     * then the configured cap is read and the cache is built with it.
     */
    static
    {
        logger.traceDetail("Registered FileContentAreaGCDListener");
        GCD.addListener(DomainContext.getMaster(), gcdlistener);

        inboundFileNameCacheMaxEntries = ContentConfigHelper.getIntValue(
            GCDAttributeId.INBOUND_FILE_NAME_CACHE_MAX_ENTRIES, 
            DEFAULT_INBOUND_FILE_NAME_CACHE_MAX_ENTRIES);

        inboundFileNameCache = new ConcurrentCache(
            false,
            0,
            inboundFileNameCacheMaxEntries,
            null, 
            "Inbound Filename Cache",
            true);

    }

    /**
     * Holds the directory layout and inbound directory count read from the root directory; every
     * path computation passes its values on.
     */
    private Stakefile stakefile;
    /**
     * Root directory as given; rootDirPath holds its canonical form, which is what all path
     * strings are built from.
     */
    private File rootDir;
    private String rootDirPath;

    /**
     * Looked up lazily on the first rename failure while PCH is running, then reused for the life
     * of this area.
     */
    private Event pchFileRenameFailure = null;
    /**
     * Looked up lazily on the first delete failure while PCH is running, then reused.
     */
    private Event pchFileDeleteFailure = null;

    /**
     * Constructs a new File area.
     * @param fsa The StorageAreaImpl object (not a row) for this
     * File content area. 
     */
    public FileContentArea(FileStorageAreaImpl fsa)
    {
        // The base class is set up before commonInit, because later path methods also need
        // getStorageAreaId from it.
        super(fsa);
        commonInit(fsa.get_RootDirectoryPath());
        logger.traceDetail("Using FileContentArea for " + rootDirPath);
    }

    public FileContentArea(FixedStorageAreaImpl fxsa)
    {
        // The extra true argument goes to the base constructor unchanged; the root used here is
        // the staging path, not a root directory path.
        super(fxsa, true);
        commonInit(fxsa.get_StagingAreaPath());
        logger.traceDetail("Using StagingArea for " + rootDirPath);
    }

    /**
     * Resolves the root to its canonical path and reads the Stakefile stored there. An IOException
     * from either step becomes CONTENT_FCA_INIT_FAILED, so a constructor fails instead of leaving
     * an area with null fields.
     */
    void commonInit(String rootPath)
    {
        try
        {
            rootDir = new File(rootPath);
            rootDirPath = rootDir.getCanonicalPath();
            stakefile = Stakefile.readStakefile(rootDirPath);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_INIT_FAILED, null);
        }
    }

    /**
     * Opens a stream on the content file.  Falls back to the 3.5.x file name,
     * then to the inbound file, retrying for a while before giving up.
     */
    public InputStream retrieve(Id objId, Id classId, boolean isUpgradedObject, 
        ContentElementInfo cei, String retrievalName, long offset, byte[] referralBlob)
    {
        // Detail tracing is checked once so the identity formatting below runs only when it will
        // be logged.
        boolean islog = false;

        islog  = logger.isDetailTraceEnabled();
        if(islog)
        {
            logger.traceDetail("FileContentArea.retrieve");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, cei.getElementSeqNo(), retrievalName));
        }

        // Final path in the current layout; it is also the cache key and the alternative name for
        // any inbound stream found later.
        String filename = getPathAndFile(objId, cei, retrievalName);
        if(islog)
            logger.traceDetail("computed filepath: "+filename);

        // Together with the delete method, decides whether the stream must be opened and closed at
        // once before it is returned.
        boolean migrationPending = isPendingMigrationReferral(referralBlob);
        // A nonzero delete method selects the stream variant built with true and always forces
        // initialize on the final-path hits.
        int deleteMode = getDeleteMethod();

        FileContentInputStream fin = null;
        File f = new File(filename);
        // First try: the finalized file in the storage area, found through RetryableFileIO rather
        // than a plain File.exists.
        if (RetryableFileIO.checkFileExists(f))
        {
            if (deleteMode != 0)
                fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, true);
            else
                fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, false);
            // When neither a migration is pending nor a delete method is set, the stream is handed
            // back unopened and the file is only opened on first read.
            if (migrationPending || deleteMode != 0)
               fin.initialize();  // required to force the file open/close logic to work
            return fin;
        }
        // Get the 3.5.x format and check if it  exists. This is for
        // backward compatibility issues. We have to check both 4.x and 3.x
         
        f = null;
        // Second try, the 3.5.x name. It is compared case-sensitively with the current name and
        // only probed when different; for single-instanced content both names are always equal, so
        // this step is skipped.
        String filename35x = getPathAndFile35xEX(objId, cei, retrievalName);
        if (filename35x.compareTo(filename) != 0)
        {
            if(islog)
                logger.traceDetail("computed 3.5.x filepath: " + filename35x);
            File f35x = new File(filename35x);
            if(RetryableFileIO.checkFileExists(f35x))
            {
                if (deleteMode != 0)
                {
                    fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename35x, offset, true);
                    fin.initialize();
                }
                else
                    fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename35x, offset, false);
                return fin;
            }
        }

        // The content file is not in the storage area yet, so look for it in the
        // inbound directory and check the storage area again on each retry.

        logger.traceModerate("file doesn't exist in the content directory, will search inbound " + filename);

        // Retry count defaults to 25 and the wait to 20 ms. After the +1 the loop runs 26 times
        // and sleeps only between attempts, so with defaults the caller waits about 25 × 20 = 500
        // ms plus lookup time before the fallbacks below.
        int retryAttempts = ContentConfigHelper.getIntValue(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, 25);
        retryAttempts += 1; // we do the usual check first, then retry that many times...
        long retrySleep = ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", 20);

        // Counts attempts for the log messages only; the loop is driven by retryAttempts.
        int attempt = 0;
        while (retryAttempts-- > 0) 
        {
            attempt++;
            
            // For single instanced content the content queue is keyed on an id derived
            //  from the content signature; objId is still used for the stream itself.
            Id lookupId = objId;
            // Single-instanced content is queued under the signature-derived id, so the queue
            // lookup must use it; the stream and final path still use objId.
            if(cei.isSingleInstanced())
            { 
                lookupId = fakeIdFromElement(cei);
                if(logger.isDetailTraceEnabled())
                    logger.traceDetail("single instance content, objId="+objId+", lookupId="+lookupId);
            }
            
            // Returns null when neither the cache nor the queue know an inbound file, or when the
            // named inbound file is not there, so the loop goes on to recheck the final path.
            fin = findInboundFile(objId, lookupId, cei.getElementSeqNo(), retrievalName, offset, filename);
            if(fin != null)
            {
                // Found the Inbound file, return the stream
                logger.traceDetail("retry attempt "+attempt+" successfully opened the inbound file");
                return fin; 
            }

            // Check the content area again, the file may have been finalized meanwhile.
            f = new File(filename);
            // Each retry also rechecks the final path, because roll-forward may have renamed the
            // inbound file into place since the last attempt.
            if (f.exists()) 
            {
                if (deleteMode != 0)
                    fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, true);
                else
                    fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, false);

                if (migrationPending || deleteMode != 0)
                    fin.initialize();  // required to force the file open/close logic to work
                logger.traceModerate("retry attempt "+attempt+" successfully opened the content file "+filename);
                return fin;
            }
            // No sleep after the last attempt; an interrupt only cuts the current sleep short and
            // the loop continues.
            if (retryAttempts > 0) 
            {
                try 
                {
                    Thread.sleep(retrySleep);
                } 
                catch (InterruptedException e1) 
                {
                    // Ignore
                }
            }
         }

        // Retrying did not locate the file.  As a last attempt (when enabled), create and
        //  delete a temporary file in the directory to sync the file system, then check again.
        boolean retrieveFileSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.RetrieveFileSyncEnabled", false);
        // Off unless Content.RetrieveFileSyncEnabled is true; creating and deleting an entry in
        // the target directory is the one extra step before the final error.
        if (retrieveFileSyncEnabled)
        {
            if (logger.isSummaryTraceEnabled()) 
            {
                logger.traceSummary("Retrieve retry attempt to sync the file system to locate " + filename);
            }
            File tmpFile = null;
            try 
            {
                f = new File(filename);
                File parentDir = f.getParentFile();
                // Fails with an IOException when the parent directory does not exist; that is only
                // logged, and the method still ends with the file-does-not-exist error.
                tmpFile = File.createTempFile("filesync", null, parentDir);
                tmpFile.delete();
                // Cleared right after the delete, so the finally block retries deletion only when
                // an exception escaped between creating and deleting the temporary file.
                tmpFile = null;
                if (f.exists())
                {
                    if (deleteMode != 0)
                        fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, true);
                    else
                        fin = new FileContentInputStream(objId, cei.getElementSeqNo(), filename, offset, false);
        
                    if (migrationPending || deleteMode != 0) 
                    {
                        // Open the filestream and immediately close it
                        fin.initialize();
                    }
                    if (logger.isSummaryTraceEnabled()) 
                    {
                        logger
                                .traceSummary("Retrieve retry attempt by syncing file system directory successfully opened the content file "
                                        + filename);
                    }
                    return fin;
                }
            } 
            catch (IOException ioe) 
            {
                logger.warn("Retrieve retry attempt was unable to create filesync tmp file " + tmpFile, ioe);
            }
            finally
            {
                if (tmpFile != null)
                {
                    if (tmpFile.delete() == false)
                    {
                        logger.warn("Retrieve retry attempt could not delete filesync tmp file " + tmpFile);
                    }
                }
            }
        }

        // Reached when the final path, the 3.5.x name, every inbound retry and the optional sync
        // all failed; the message carries the current-layout path.
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[]{filename});
    }


    /**
     * Returns stream to content in an Inbound file by performing the following steps
     * -- look up the source_object_id in the ContentQueue table
     * -- compute the Inbound filename
     * -- create a FileContentInputStream on the inbound filename
     * -- set the alternativeFilename in the FileContentInputStream
     *
     * @param objId document identifier to search for in Inbound
     * @param lookupId identifier used for the ContentQueue lookup
     * @param seqNo sequence number to search for in Inbound
     * @param retrievalName preferred content file extension for Inbound filename lookup
     * @param offset starting offset for retrieval
     * @param finalizedFilename the name of the file to use with FileTracker if
     *    object is indexed using the stream.
     * @return FileContentInputStream on the Inbound file, null if lookup of file in Inbound fails
     */
    private FileContentInputStream findInboundFile(Id objId, Id lookupId, int seqNo,
        String retrievalName, long offset, String finalizedFilename)
    {
        // The cache or queue lookup comes first. A known inbound name whose file has already gone
        // still yields null, because roll-forward may have moved it and the caller checks the
        // final path next.
        boolean islog = false;

        String inboundFileName = null;

        islog = logger.isDetailTraceEnabled();

        if(islog)
        {
            logger.traceDetail("FileContentArea.findInboundFile");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, seqNo, retrievalName));
            logger.traceDetail("finalizedFilename=" + finalizedFilename + ", lookupId=" + lookupId);
        }

        // Check to see if the finalized filename is in the cache

        inboundFileName = getInboundFileName(objId, lookupId, seqNo, retrievalName, finalizedFilename);
        // No cache entry and no queue row: nothing pending in inbound for this element.
        if (inboundFileName == null)
            return null;

        File fi = new File(inboundFileName);
        if (!fi.exists()) 
        {
            logger.traceModerate("the computed inbound file does not exist, input stream not created " + inboundFileName);
            return null;
        }
        int deleteMode = getDeleteMethod();
        FileContentInputStream fin = null;
        // Same delete-method rule as in retrieve; the migration flag plays no part for inbound
        // files.
        if (deleteMode != 0)
            fin = new FileContentInputStream(objId, seqNo, inboundFileName, offset, true);
        else
            fin = new FileContentInputStream(objId, seqNo, inboundFileName, offset, false);
        // The inbound stream carries the finalized name so later processing can refer to the file
        // the content will end up in.
        fin.setAlternativeFilename(finalizedFilename);
        if (deleteMode != 0)
           fin.initialize();  // required to force the file open/close logic to work
        logger.traceModerate("Content stream created on Inbound file [" + inboundFileName + "] with alternative filename "
            + finalizedFilename);
        return fin;
    }

    /**
     * Resolves the inbound file for a finalized path, first from the shared cache keyed by that
     * path, then from the ContentQueue table. Returns null when no queue row matches and caches a
     * computed name only while the cap is positive.
     */
    private String getInboundFileName(Id objId, 
                                      Id lookupId, 
                                      int seqNo, 
                                      String retrievalName,
                                      String finalizedFilename)
    {
        // Single-instanced use is inferred: callers pass a different lookup id (the
        // signature-derived one) only for single-instanced elements.
        boolean isSingleInstanced = !objId.equals(lookupId);

        if(logger.isDetailTraceEnabled())
            logger.traceDetail("getInboundFileName objId="+objId+", lookupId="+lookupId+
                ", finalizedFilename="+finalizedFilename+", isSingleInstanced="+isSingleInstanced);

        String inboundFileName = null;

        // A hit skips the database; on a miss or an entry with a null name the table is queried.
        InboundFileNameCacheEntry cacheEntry = (InboundFileNameCacheEntry)inboundFileNameCache.find(finalizedFilename);
        if(null != cacheEntry)
        {
            inboundFileName = cacheEntry.getInboundFileName();
        }
        
        if(null == inboundFileName)
        {
            if(logger.isDetailTraceEnabled())
                logger.traceDetail("getInboundFileName check the ContentQueue table");

            // 1.  do a lookup in the content queue table to compute the Inbound filename.  
            DBContext dbContext = CallState.getCallContext().getDBContext(getObjectStoreId());

            Id tempId = null;
            Id objClassId = null;
            byte[] serializedData = null;

            DBStatement stmt = null;
            DBResult result = null;
        
            try 
            {
                stmt = new DBStatement(dbContext);
                StringBuffer sql = new StringBuffer(128);
                // Single-instanced rows also return serialized_data so the document's real id can
                // be recovered; they match on object_id alone because the signature id already
                // identifies the content.
                if(isSingleInstanced)
                    sql.append("SELECT source_object_id, object_class_id, serialized_data  from ");
                else
                    sql.append("SELECT source_object_id, object_class_id from ");
                
                sql.append(stmt.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName()));

                if(isSingleInstanced)
                    sql.append(" WHERE object_id = ? AND (command_type = 100 OR command_type = 101) ORDER BY seqnum_identity");
                else
                    sql.append(" WHERE object_id = ? AND element_sequence_number = ? AND (command_type = 100 OR command_type = 101) ORDER BY seqnum_identity");

                stmt.addSQL(sql.toString());

                // Bindings follow the placeholders: lookup id first, then the sequence number only
                // for the non-single-instanced query.
                stmt.addInBinding(lookupId);
                if(!isSingleInstanced)
                    stmt.addInBinding(Integer.valueOf(seqNo));

                result = stmt.execute();       
                while(result.nextRow()) 
                {
                    tempId = result.getId(0);
                    objClassId = result.getId(1);
                    if(isSingleInstanced)
                        serializedData = result.getBytes(2);
                    if(logger.isDetailTraceEnabled())
                        logger.traceDetail("getInboundFileName ContentQueue query for objId="+objId+"; seqNo="+seqNo+
                            " returned inbound tempId="+tempId+"; objClassId="+objClassId);
                }
            }     
            finally 
            {   
                if (stmt != null)
                    stmt.close();
            }

            // No queue row means the content is neither pending in inbound nor known to the queue.
            if(tempId == null)
            {
                // 2. The content queue table has no info about files in inbound
                logger.traceModerate("getInboundFileName found no row in the ContentQueue table for this objectId/seqNo"+objId+" "+seqNo);
                return null;
            }
            else
            {
                Id realObjId = objId;
                // For single-instanced content the inbound name was built from the uploading
                // document's id, so the queued @RealId replaces objId; without it the signature id
                // would produce a wrong path.
                if(serializedData != null)
                {
                    Properties properties = serializedDataToProperties(objId, seqNo, CommandEnum.FINALIZE_CONTENT.intValue(), serializedData, objClassId, tempId, false);
                    Property prop = ((PropertiesImpl)properties).find("@RealId");
                    if(prop != null)
                    {
                        realObjId = prop.getIdValue();
                        if(logger.isDetailTraceEnabled())
                            logger.traceDetail("Got single-instanced id "+realObjId+" from content queue for document="+objId+
                                "; seqNo="+seqNo+" with duplicate content.");
                    }
                }

                // 3. Compute Inbound filename.                                                                                                                                                                          
                inboundFileName = getInboundPathAndFile(realObjId, tempId, stakefile.getInboundDirectories());
                logger.traceDetail("attempt to use Inbound filename from db="+inboundFileName);

                // Caching is skipped while the cap is 0 or below, so each retry then repeats the
                // query.
                if(inboundFileNameCacheMaxEntries > 0)
                {
                    cacheEntry = new InboundFileNameCacheEntry(finalizedFilename, inboundFileName);
                    inboundFileNameCache.add(cacheEntry);
                }
            }

        }
        else
            logger.traceDetail("attempt to use Inbound filename from cache="+inboundFileName);

        return inboundFileName;        
    }

    /**
     * Gives each element a result: code 0 with a file to use directly, a zero-length or
     * size-exceeded reason, or -1 on failure. The boolean argument is true only for temporary
     * copies made here. Arrays are indexed in parallel with ceis.
     */
    public GetFilenamesResult[] getFilenames(Id objId, Id objClassId, boolean isUpgradedObject, byte[] referralBlob,
            ContentElementInfo[] ceis, String[] retrievalNames, String tempDirectory, boolean forceFlag, long maximumFileSize)
    {
        boolean islog = false;

        islog  = logger.isDetailTraceEnabled();

        // Argument checks live in the base class and run before any path work.
        super.valGetFilenames(objId, objClassId, referralBlob, ceis, retrievalNames, tempDirectory, forceFlag);

        int count = ceis.length;
        GetFilenamesResult[] rsvp = new GetFilenamesResult[count];

        for (int i=0; i<count; i++) 
        {
            String srcFilename = getPathAndFile(objId, ceis[i], retrievalNames[i]);
            // Zero-length elements are reported by path alone, without checking that the file
            // exists.
            if (ceis[i].getContentSize() == 0)
            {
                rsvp[i] = new GetFilenamesResult(Reason_ZeroLengthContentElement, srcFilename, retrievalNames[i], false);
                if (islog)
                    logger.traceDetail(i + " zero-length computed filename=[" + rsvp[i].getFilename() + "]");
                continue;
            }

            // Check to see if the file uses the 3.5.x format. Backward compatibility issues
            String srcFilename35x = getPathAndFile35xEX(objId, ceis[i], retrievalNames[i]);

            // If srcFileName and srcFilename35x are different then the 3.5.x filename may exist, because it is possible
            // that the filename is in 3.5.x format, turnoning on force flag (new filename space)
            if (srcFilename.compareToIgnoreCase(srcFilename35x) != 0)
            {
                forceFlag = true;
                if (islog)
                    logger.traceDetail("getFilenames, the filename may be in the 3.5.x format, turning on force flag: " + srcFilename + " <VS> " + srcFilename35x );
            }
                
            // If forceFlag is false, check to see reuse an existing file. If the forceFlag is true 
            // then, fall through the code below that will copy the content to a new bucket

            if (!forceFlag && !ceis[i].isEncrypted() && !ceis[i].isCompressed())
            {
                rsvp[i] = new GetFilenamesResult(0, srcFilename, retrievalNames[i], false);
                if (islog)
                    logger.traceDetail(i + " computed filename=[" + rsvp[i].getFilename() + "]");
                continue;
            }

            // Check to see if a real filesystem exists, before we go in and perform a stream retrieve
            if (!ceis[i].isEncrypted() && !ceis[i].isCompressed())
            {
                File fi = new File(srcFilename);
                if (fi.exists())
                {
                    rsvp[i] = new GetFilenamesResult(0, srcFilename, retrievalNames[i], false);
                    if (islog)
                        logger.traceDetail(i + " existing filename=[" + rsvp[i].getFilename() + "]");
                }
                else
                {
                    // We are in a 3.5.x upgrade case.

                    if (srcFilename35x.compareTo(srcFilename) != 0)
                    {
                        // Check if the 3.5.x filename exist
                        File fi35x = new File(srcFilename35x);
                        if (fi35x.exists())
                        {
                            rsvp[i] = new GetFilenamesResult(0, srcFilename35x, retrievalNames[i], false);
                            if (islog)
                                logger.traceDetail(i + " existing 3.5.x filename=[" + rsvp[i].getFilename() + "]");
                        }
                    }                    
                }
            }            

            // A null result covers encrypted or compressed content and plain content whose file
            // was not found.
            if (rsvp[i] == null)
            {
                // Copy the content to a temporary file.
    
                // Compute the temporary filename
                Id tempId = Id.createId();
                // A fresh id for each element keeps temporary names unique even when one element
                // is asked for twice.
                String tmpFilename = super.getTempFilename(objId, tempId, ceis[i].getElementSeqNo(), retrievalNames[i], tempDirectory);
    
                InputStream in = null;
                try
                {
                    // Retrieve the input stream
                    in = retrieve(objId, objClassId, isUpgradedObject, ceis[i], retrievalNames[i], 0, referralBlob);
    
                    // If content is encrypted or compressed, then wrap the input stream
                    in = ceis[i].getDecryptedDecompressedStream(in, getObjectStoreId());
    
                    // Stream the retrieve stream to a temporary file
                    long contentSize = super.streamToFile(tmpFilename, in);
    
                    // A maximum of 0 or below disables the limit. The copy is written in full
                    // before the check: with a maximum of 1000 and content of 1500 bytes, the temp
                    // file is deleted and the result has no name and size 1500.
                    if ((maximumFileSize > 0) && (contentSize > maximumFileSize)) 
                    {
                        rsvp[i] = new GetFilenamesResult(Reason_ContentSizeExceedsMaximum, null, null, false, contentSize);
                        if (islog)
                            logger.traceDetail(i + " filename=[" + tmpFilename + "] size=" + contentSize + 
                                                   " exceeds maximum temp filesize (" + maximumFileSize + ")");
                        
                        // delete the temporary file
                        FileDelete.deleteFile(tmpFilename, 0);
                        if (islog)
                            logger.traceDetail("deleted temporary file: " + tmpFilename);
                    }
                    else
                    {
                        rsvp[i] = new GetFilenamesResult(0, tmpFilename, retrievalNames[i], true, contentSize);
                        if (islog)
                              logger.traceDetail(i + " copy filename=[" + rsvp[i].getFilename() + "] size=" + contentSize);
                    }
                }
                catch(Exception e)
                {
                    // Log the error and return an unknown error code, so the caller (like indexing)
                    //  can retry or handle it.
                    logger.error("failed to retrieve filesystem content for server operation (e.g. indexing): " +
                        e.getLocalizedMessage());
                    rsvp[i] = new GetFilenamesResult(-1, null, null, false);
                }
                finally
                {
                    // close the input stream
                    if (in != null) 
                    {
                        try 
                        {
                            in.close();
                            in = null;
                        }
                        catch(IOException e)
                        {
                            // A failed close is logged but keeps the result already set for this
                            // element.
                            EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                                                   ExceptionContext.CONTENT_ERROR_CLOSING_INPUT_STREAM, null);
                            logger.logError(ex);                        
                        }
                    }
                }
            }
        }

        return rsvp;
    }

    /**
     * Returns the file name of the content in the storage area when it is stored
     * as a plaintext file that exists; otherwise returns a (decrypted, decompressed)
     * input stream on the content.
     */
    public Object retrieveForConversion(Id objId, Id objClassId, boolean isUpgradedObj, ContentElementInfo cei,
                                        String retrievalName, long offset, byte[] referralBlob)
    {
        // Returns either a String path or an InputStream, so callers must test the type. Encrypted
        // or compressed content always comes back as a stream.
        Object rsvp = null;

        if(!cei.isEncrypted() && !cei.isCompressed())
        {
            String srcFilename = getPathAndFile(objId, cei, retrievalName);

            // Check to see if a real filesystem exists, before we go in and perform a stream retrieve
            File fi = new File(srcFilename);
            if (fi.exists())
            {
                rsvp = srcFilename;
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(" existing filename=[" + rsvp + "]");
            }
            else
            {
                String srcFilename35x = getPathAndFile35xEX(objId, cei, retrievalName);
                if (srcFilename35x.compareTo(srcFilename) != 0)
                {
                    File fi35x = new File(srcFilename35x);
                    if (fi35x.exists())
                    {
                        rsvp = srcFilename35x;
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail(" existing 3.5.x filename=[" + rsvp + "]");
                    }
                }
            }
        }

        // content not present as a plaintext file, so retrieve as input stream
        if(rsvp == null)
        {
            // Fallback when no plaintext file exists: the stream may come from inbound and waits
            // through retrieve's retries; it is wrapped for decryption and decompression like the
            // getFilenames copies.
            rsvp = retrieve(objId, objClassId, isUpgradedObj, cei, retrievalName, 0, referralBlob);
            rsvp = cei.getDecryptedDecompressedStream((InputStream)rsvp, getObjectStoreId());
        }        
        return rsvp;
    }

    public void delete(DBStatementList stmtList, Id objId, Id objClassId, boolean isUpgradedObject, 
                          ContentElementInfo cei, String retrievalName)
    {
        boolean islog = false;

        // The sequence number goes into the queued request so roll-forward can rebuild the file
        // name.
        int seqNo = cei.getElementSeqNo();

        islog = logger.isDetailTraceEnabled();

        if(islog) 
        {
            logger.traceDetail("FileContentArea.delete");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, seqNo, retrievalName));
        }

        DBContext dbContext = stmtList.getDBContext();
        boolean needRollFwd = true;
        // For single-instanced content the refcount decides: false means other documents still use
        // the file, so no deletion is queued and only the duplicate statistic is reported.
        if(cei.isSingleInstanced())
            needRollFwd = dereferenceContentElement(dbContext, objId, cei);
            
        if(needRollFwd)
        {
            // The retrieval name and the serialized element info let roll-forward rebuild the path
            // without loading the object, which may be gone by then.
            Properties properties = new PropertiesImpl();
            properties.putValue("RetrievalName", retrievalName);
            properties.putValue("@CEI", cei.toBlob());
            
            long contentLength = cei.getSizeOnDisk();

            // Single-instanced deletes are queued under the signature id with @RealId holding the
            // document, matching how finalizePutContent queued the upload.
            if(cei.isSingleInstanced())
            {
                properties.putValue("@RealId", objId);
                super.queueRollFwdRequest(stmtList, fakeIdFromElement(cei), objClassId, null, seqNo,
                    properties, contentLength, CommandEnum.DELETE_CONTENT_ELEMENT);
            }
            else
                super.queueRollFwdRequest(stmtList, objId, objClassId, null, seqNo, properties, contentLength, CommandEnum.DELETE_CONTENT_ELEMENT);
            
            // Usage statistics drop by one element and its on-disk size as soon as the delete is
            // queued, before any file is removed.
            removedContentElements(1, contentLength);
        }
        else
            reportDuplicateContentDeleted();
    }

    public void deleteAllContent(DBStatementList stmtList, 
                                 IndependentlyPersistableObjectImpl obj, 
                                 Id objClassId, 
                                 ContentElementList ceList, 
                                 byte[] referralBlob, 
                                 boolean propagatedDelete,
                                 boolean moveContent)
    {
        ServerCallContext sContext = CallState.getCallContext();
        // Objects marked, or suspended, for delete are skipped entirely; nothing is queued and no
        // statistics change.
        if (sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj)) 
        {
            // Skip objects that are marked for delete.
            return;
        }

        Id objId = obj.getObjectId();

        boolean islog = false;

        islog = logger.isDetailTraceEnabled();

        if(islog) 
        {
            logger.traceDetail("FileContentArea.deleteAllContent");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, -1));
        }

        long realAmountDeleted = 0;
        int numElements = 0;
        boolean hasSisElts = false;

        // First pass over ContentTransferImpl elements only (other element kinds are ignored): it
        // counts them, sums on-disk sizes, notes any single-instanced one and stores upload ids
        // for the rest.
        Iterator iter = ceList.iterator();
        while(iter.hasNext()) 
        {
            Object o = iter.next();
            if(o instanceof ContentTransferImpl) 
            {
                numElements++;
                ContentElementInfo cei = ContentElementInfo.fromContentElement((ContentTransfer)o);

                realAmountDeleted += cei.getSizeOnDisk();

                if(cei.isSingleInstanced())
                    hasSisElts = true;
                else
                {
                    // Keep the upload id on the element so the roll forward delete
                    //  can compute the file name.
                    Id uploadId = cei.getUploadId();
                    if(uploadId != null)
                        ((ContentTransferImpl)o).getProperties().putValue("@UploadId", uploadId);
                }
            }
        }

        // Any single-instanced element sends every element, single-instanced or not, through
        // delete() as its own request so refcounts are kept; otherwise one DELETE_ALL_ELEMENTS
        // request covers the list.
        if(hasSisElts)
        {
            iter = ceList.iterator();
            while(iter.hasNext()) 
            {
                Object o = iter.next();
                if(o instanceof ContentTransferImpl) 
                {
                    ContentElementInfo cei = ContentElementInfo.fromContentElement((ContentTransfer)o);
                    String retrievalName = ((ContentTransferImpl)o).get_RetrievalName();
                    delete(stmtList, objId, objClassId, false, cei, retrievalName);
                }
            }
        }
        else
        {
            // Here statistics drop for all counted elements at once, unlike the per-element path
            // where delete() adjusts them.
            removedContentElements(numElements, realAmountDeleted);

            Properties properties = new PropertiesImpl();
            properties.putValue("ContentElements", ceList);
            if (moveContent) 
            {
                properties.putValue("@MoveContent", Boolean.TRUE);
            } 
            else 
            {
                properties.putValue("@MoveContent", Boolean.FALSE);
            }

            // The element count travels in the sequence-number slot, and the full list goes in the
            // properties for roll-forward to walk.
            super.queueRollFwdRequest(stmtList, objId, objClassId, null, numElements, properties, realAmountDeleted, CommandEnum.DELETE_ALL_ELEMENTS);
        }
    }

    public void startPutContent(PutContentHandler.PutContentState state, Id objId, int seqNo, String retrievalName)
    {
        // Inbound name from the document's actual id and the temp id given as objId. With an
        // expected size of 4096 the target becomes the inbound name followed by "-4096".
        String target2use = getInboundPathAndFile(state.getActualObjectId(), objId, stakefile.getInboundDirectories());
        if (state.getExpectedSizeOnDisk() > 0)
            target2use = target2use + "-" + state.getExpectedSizeOnDisk(); 
                
        createPutContentUpload(target2use, state, true);

    }

    public void continuePutContent(PutContentHandler.PutContentState state)
    {
        // Same naming as startPutContent but with the temp id kept in the state; the state also
        // decides whether a new chunk starts.
        String target2use = getInboundPathAndFile(state.getActualObjectId(), state.getTempId(), stakefile.getInboundDirectories());
        if (state.getExpectedSizeOnDisk() > 0)
            target2use = target2use + "-" + state.getExpectedSizeOnDisk(); 
        createPutContentUpload(target2use, state, state.getStartNewChunk());
    }

    public long closePutContent(PutContentHandler.PutContentState state)
    {
        // Returns the length of the uploaded temp file.
        File tempFile = (File)state.getValue("tempFile");
        // Reads the File stored in the state under tempFile; File.length returns 0 when that file
        // does not exist.
        return tempFile.length();
    }    

    public void cleanupPutContent(PutContentHandler.PutContentState state, boolean abandoned)
    {
        // The area keeps nothing to clean up, abandoned or not; inbound files stay until finalized
        // or handled elsewhere.
        if(logger.isDetailTraceEnabled())
            logger.traceDetail("FileContentArea.cleanupPutContent - do nothing");
    }    

    public void stitchPutContent(PutContentHandler.PutContentState state)
    {
        // The stitch target has no size suffix and is the same name finalizePutContent later
        // checks.
        String binFilename = getInboundPathAndFile(state.getActualObjectId(), state.getTempId(), stakefile.getInboundDirectories());

        // A single-file upload must already hold the expected size on disk, or the consolidation
        // error is thrown before any confirmation.
        if(false == state.isStitchRequired())
        {
            long actualSize = RetryableFileIO.checkFileSize(new File(binFilename), state.getExpectedSizeOnDisk());
            if(logger.isDetailTraceEnabled())
                logger.traceDetail("FileContentArea.stitchPutContent: Content in single file.  No stitching required for: " + binFilename
                    + "; actualSize=" + actualSize + "; expectedSize=" + state.getExpectedSizeOnDisk());

            if (actualSize != state.getExpectedSizeOnDisk())
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                     new Object[] { binFilename }, ExceptionContext.CONTENT_CONSOLIDATING_FINAL_LENGTH_MISMATCH,
                     new Object[] { Long.toString(actualSize), Long.toString(state.getExpectedSizeOnDisk()) });
            }
            confirmContentAfterStitch(binFilename, actualSize, state);
            return;
        }

        // Chunk names are collected only after each chunk is appended; if stitching throws, this
        // method stops before deleting, so the chunk files remain.
        List deleteFiles = new LinkedList();

        stitchPutContentUsingStreams(state, binFilename, deleteFiles);

        // Perform deferred chunk file deletion.

        Iterator iter = deleteFiles.iterator();
        while(iter.hasNext()) 
        {
            String fname = (String)iter.next();
            try                             
            { 
                // Chunks are deleted with the area's delete method, and any failure is only traced
                // so a finished stitch still counts as done.
                FileDelete.deleteFile(fname, getDeleteMethod(), false);  
            }
            catch(Exception de)
            { 
                if(logger.isDetailTraceEnabled())
                    logger.traceDetail("FileContentArea.stitchPutContent: Ignoring delete error of temporary upload file. " 
                        + de.getLocalizedMessage()); 
            }
        }
    }

    /**
     * Part of the stitchPutContent process.  Appends N part files to consolidate into a single
     * file in the inbound directory.
     *
     * @param state
     * @param filename
     * @param deleteFiles
     * @throws EngineRuntimeException
     */
    private void stitchPutContentUsingStreams(PutContentHandler.PutContentState state, String filename, List deleteFiles)
        throws EngineRuntimeException
    {

        // Appends chunk files named by their byte offset until the base file reaches the expected
        // size, checks the final length and then runs upload confirmation. Each appended chunk is
        // added to deleteFiles for the caller to remove.
        boolean islog  = logger.isDetailTraceEnabled();

        if (islog)
            logger.traceDetail("stitching upload file=" + filename);

        OutputStream output = null;
        InputStream inputStream = null;
        try
        {
            // The base file must already exist; it is opened for append, so earlier bytes are
            // kept.
            FileOutputStream foutput = RetryableFileIO.getExistingFileAppendStream(filename);
            output = new BufferedOutputStream(foutput);

            // Starting offset is the base file's current length, so the first chunk read is
            // "filename-<length>". With 1000 bytes on disk and 2500 expected, "filename-1000" is
            // read; if it holds 1500 bytes, curOffset becomes 2500 and the loop ends.
            long curOffset = (new File(filename)).length();

            int numChunks = 0;
            while (curOffset < state.getExpectedSizeOnDisk())
            {
                String chunkFileName = filename + "-" + curOffset;
                if (islog)
                    logger.traceDetail("stitching chunk " + chunkFileName);

                // Open the chunk file, retrying while it is not yet available.
                int maxRetries = 3;
                // Opening a chunk is retried up to 3 times with a delay that defaults to 5000 ms;
                // the same count and delay are reused for empty first reads below.
                long delay = ConfigValueLookup.getValueAsLong(
                    "Content.UploadStreamTTLMilliSec",
                    5000);
                FileInputStream fis = 
                    RetryableFileIO.getExistingFileInputStream(
                                chunkFileName, maxRetries, delay);
                
                inputStream = new BufferedInputStream(fis);

                // Buffer & stream the input stream to the file
                    byte[] buffer = new byte[32 * 1024];
                    // Bytes copied from this chunk alone; curOffset is advanced by this count, not
                    // by the base file's length, so buffered unflushed output does not matter.
                    long numTransferred = 0;
                    int cbRead = inputStream.read(buffer);

                    // If the first read returns nothing, sync the file descriptor and
                    //  read again in case of stale read cache buffers.
                    int firstReadRetries = 0;
                    // An empty first read triggers at most 3 rounds of fd sync, reread and, if
                    // still empty, a sleep. With defaults one chunk can wait about 15 seconds
                    // before counting as empty.
                    while ((cbRead == -1 || cbRead == 0) && firstReadRetries++ < maxRetries) 
                    {
                        logger
                                .warn("First read of file returned " + cbRead + " for " + chunkFileName + ".  Attempting to sync with file system.  Attempt "
                                        + (firstReadRetries));
                        FileDescriptor fd = fis.getFD();
                        fd.sync();
                        logger.traceDetail("File descriptor sync'd for " + chunkFileName);

                        cbRead = inputStream.read(buffer);
                        logger.traceDetail("After file descriptor sync, read " + cbRead + " bytes for " + chunkFileName);
                        if (cbRead == -1 || cbRead == 0) 
                        {
                            // Sleep before retry in hopes that chunk file becomes available.
                            logger.traceDetail("Sleeping " + delay + "(ms) to wait for chunk file to become available: " + chunkFileName);
                            try 
                            {
                                Thread.sleep(delay);
                            } 
                            catch (InterruptedException e) 
                            {
                                // Nohing to do here.
                                ;
                            }
                        }
                    }                    
                    
                    // Copies until end of stream; a read of 0 bytes writes nothing and reads
                    // again.
                    while (cbRead != -1)
                    {
                        output.write(buffer, 0, cbRead);
                        numTransferred += cbRead;
                        cbRead = inputStream.read(buffer);
                    }
                    inputStream.close();
                    inputStream = null;

                    // If all goes well, add it to the deleted list.

                    deleteFiles.add(chunkFileName);

                    // An empty chunk fails the whole stitch; otherwise curOffset would never move
                    // and the loop would look for the same chunk forever.
                    if (numTransferred == 0)
                    {
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] { filename });
                    }

                    numChunks++;
                curOffset += numTransferred;                
            }

            // Flushed and closed before the size check so buffered bytes are on disk when the
            // length is measured.
            output.flush();
            output.close();
            output = null;

            // Confirm full size after append to uploadfile.
            long actualSize = RetryableFileIO.checkFileSize(new File(filename), state.getExpectedSizeOnDisk());
            if (actualSize != state.getExpectedSizeOnDisk())
            {
                // File size is mismatched.

                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                     new Object[] { filename }, ExceptionContext.CONTENT_CONSOLIDATING_FINAL_LENGTH_MISMATCH,
                     new Object[] { Long.toString(actualSize), Long.toString(state.getExpectedSizeOnDisk()) });
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("FileContentArea.stitchPutContentUsingStreams: Sucessfully stitched " + numChunks + " chunks; totalSize="
                        + actualSize + " for upload file: " + filename);
            }
            // Upload confirmation runs only after the full length is verified, so it never sees a
            // partial file.
            confirmContentAfterStitch(filename, actualSize, state);
        }
        catch (IOException e)
        {
            // Open and read failures of chunks and the base file end here as one consolidation
            // error naming the base file.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] { filename });
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ioe)
                {
                }
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    public void finalizePutContent(DBStatementList stmtList, Id objId, Id objClassId, boolean isUpgradedObject, 
             String retrievalName, Id tempObjId, int tempSeqNo, String finalRetrievalName, ContentElementInfo cei, Map<String, String> finalizationParameters)
    {
        boolean islog = false;

        int seqNo = cei.getElementSeqNo();

        islog = logger.isDetailTraceEnabled();

        if(islog) 
        {
            logger.traceDetail("FileContentArea.finalizePutContent: " + 
                fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, seqNo, finalRetrievalName));
        }

        // Check to see if the temp file size is correct, i.e. all the chunks were stitched
        // together. If the size cannot be confirmed, an Engine error is thrown.

        String tempFilename = getInboundPathAndFile(objId, tempObjId, stakefile.getInboundDirectories());
        File tempFile = new File(tempFilename);
        long expectedLength = cei.getSizeOnDisk();
        // Expected length is the element's size on disk, which for compressed content need not
        // equal its logical size.
        long tempFileLength = RetryableFileIO.checkFileSize(tempFile, expectedLength);
        if (tempFileLength != expectedLength)
        {
            // The error is built up front with the first measured length and thrown only if both
            // recovery steps fail.
            EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.CONTENT_CA_FINALIZE_FAILED_SIZE, new Object[]
                { Long.toString(expectedLength),
                  Long.toString(tempFileLength) });
            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary(ert.getMessage() + " CONTENT_CA_FINALIZE_FAILED_SIZE detected for objId=" + objId + "; seqNo=" + seqNo +
                    ".  Attempting to recover ...");
            }
            FileInputStream fis = null;
            try
            {
                // Recovery is tried in two steps: sync the descriptor and re-measure, then read
                // one byte, close and re-measure. A match after either step carries on with
                // finalization.
                fis = RetryableFileIO.getExistingFileInputStream(tempFilename);
                
                FileDescriptor fd = fis.getFD();
                RetryableFileIO.fdsync(fd, tempFilename);
                tempFileLength = tempFile.length();
                if (tempFileLength == expectedLength)
                {
                     if (logger.isSummaryTraceEnabled())
                         logger.traceSummary("Successfully recovered from CONTENT_CA_FINALIZE_FAILED_SIZE for objId="
                             + objId + "; seqNo=" + seqNo + " after fd.sync()");
                }
                else
                {
                    fis.read(); // Read the first character to get the file into memory.

                    fis.close();
                    fis = null;
                    tempFileLength = tempFile.length();
                    if (tempFileLength != expectedLength)
                    {
                        // Well, we're out of options here.
                        
                        logger.warn("Unable to recover from CONTENT_CA_FINALIZE_FAILED_SIZE for objId="
                            + objId + "; seqNo=" + seqNo);
                        throw ert;
                    }
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("Successfully recovered from CONTENT_CA_FINALIZE_FAILED_SIZE for objId="
                            + objId + "; seqNo=" + seqNo + " after reading 1 byte.");
                    }    
                }
            }
            catch(IOException ioe)
            {
                logger.warn("Unable to recover from CONTENT_CA_FINALIZE_FAILED_SIZE for objId="
                    + objId + "; seqNo=" + seqNo);
                // An I/O failure during recovery reports the last length measured, which may
                // already come from a recovery step.
                throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_CA_FINALIZE_FAILED_SIZE, new Object[]
                    { Long.toString(expectedLength),
                      Long.toString(tempFileLength) });
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch(IOException ioe2)
                    {
                        // Warn but proceed with normal processing here.
                        logger.warn("Exception closing file after attempting to recover from CONTENT_CA_FINALIZE_FAILED_SIZE for objId="
                            + objId +
                            "; seqNo=" + seqNo, ioe2);
                    }
                }
            }
        }

        boolean needRollFwd = true;

        if (cei.isSingleInstanced())
        {
            // Refcount rows are keyed by this value; every upload of identical content shares one
            // row and one stored file.
            byte[] refcountKey = cei.getRefcountKey();

            DBContext dbContext = stmtList.getDBContext();
            String tableName = getRefcountTableName();

            // Try the refcount update first, then the insert; if the insert hits a
            //  unique constraint violation, start over from the update.

            boolean retry;
            // Update first, insert when no row was touched. If the insert hits DB_NOT_UNIQUE
            // because another upload inserted the same signature meanwhile, the loop goes back to
            // the update, which then finds that row.
            do {
                retry = false;

                DBStatement sql = new DBStatement(dbContext);
                sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName(tableName) + " SET refcount=refcount+1 WHERE content_sig=? ");
                sql.addInBinding(refcountKey);
                int rows;
                try
                {
                    rows = sql.executeCount();
                }
                finally
                {
                    sql.close();
                }

                if (rows == 0)
                {
                    // No refcount row yet: insert one that refers to this upload's temp object id.
                    cei.setUploadId(tempObjId, null);

                    DBStatementInsert ins = new DBStatementInsert(dbContext);
                    ins.setTableName(tableName);
                    ins.addInsertValue("content_sig", refcountKey);
                    ins.addInsertValue("refcount", Integer.valueOf(1));
                    ins.addInsertValue("object_id", tempObjId);
                    // The nonce is stored only for encrypted content and the compressed size only
                    // for compressed content; duplicates read these columns back below.
                    if (cei.isEncrypted())
                        ins.addInsertValue("scf_data", cei.getNonce());
                    if (cei.isCompressed())
                        ins.addInsertValue("compressed_size", Long.valueOf(cei.getCompressedSize()));
                    try
                    {
                        ins.execute();
                        if(islog)
                            logger.traceDetail("Inserted initial SiS refcount for "+objId+".  Encrypted="+cei.isEncrypted());
                    }
                    catch (EngineRuntimeException ere)
                    {
                        if (ere.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
                        {
                            if (logger.isModerateTraceEnabled()){
                                logger.warn("Content single-instancing conflict detected. Retrying", ere);
                            }
                            retry = true;
                        }
                        else
                            throw ere;
                    }
                    finally
                    {
                        if (ins != null)
                            ins.close();
                    }
                }
                else
                {
                    if(islog)
                        logger.traceDetail("Updated SiS refcount for "+objId+".  Encrypted="+cei.isEncrypted());

                    // The content is already stored; delete the duplicate temp file when
                    //  the transaction completes.
                    TransactionListener.register(null, new TempFileCleanupListener(tempFile), null);

                    // The content already has a stored file, so nothing is renamed; the element is
                    // pointed at the existing file instead.
                    needRollFwd = false;

                    sql = new DBStatement(dbContext);
                    sql.addSQL("SELECT object_id, scf_data, compressed_size FROM " + sql.getQualifiedDBObjectName(tableName) + " WHERE content_sig=?");
                    sql.addInBinding(refcountKey);
                    try
                    {
                        DBResult result = sql.execute();
                        // The element takes the stored upload id, nonce and compressed size so its
                        // path and decryption match the existing file rather than this upload.
                        while(result.nextRow()) 
                        {  
                            Id uploadId = result.getId(0);
                            if(uploadId != null)
                            {
                                // use the upload id of the stored content
                                cei.setUploadId(uploadId, null);
                            }
                            if (cei.isEncrypted())
                            {
                                cei.setNonce(result.getBytes(1)); 
                            }
                            if (cei.isCompressed())
                                cei.setCompressedSize(result.getLong(2));
                        }
                    }
                    finally
                    {
                        sql.close();
                    }
                }

            } while (retry);
        }

        // Only first copies and non-single-instanced content reach this step: a FINALIZE_CONTENT
        // request, statistics and a cache entry from the final path to the inbound file.
        if (needRollFwd)
        {
            Properties properties = new PropertiesImpl();
            properties.putValue("RetrievalName", finalRetrievalName);
            properties.putValue("@CEI", cei.toBlob());

            if(cei.isSingleInstanced())
            {
                properties.putValue("@RealId", objId);
                // Single-instanced content is queued under the signature id with the document in
                // @RealId, which getInboundFileName and rollfwdFinalizeContent read back.
                super.queueRollFwdRequest(stmtList, fakeIdFromElement(cei), objClassId, tempObjId, seqNo, properties, expectedLength, CommandEnum.FINALIZE_CONTENT);
            }
            else
                super.queueRollFwdRequest(stmtList, objId, objClassId, tempObjId, seqNo, properties, expectedLength, CommandEnum.FINALIZE_CONTENT);

            addedContentElement(expectedLength);
            
            if(inboundFileNameCacheMaxEntries > 0)
            {
                // The key is computed with the element info as now set, so it equals the path
                // retrieve computes for this element and a retrieve before roll-forward finds the
                // inbound file without a query.
                String filename = getPathAndFile(objId, cei, finalRetrievalName);       
                InboundFileNameCacheEntry entry = new InboundFileNameCacheEntry(filename, tempFilename);
                entry.setContentSize(expectedLength);
                inboundFileNameCache.add(entry);
            }
        }
        else
        {
            reportDuplicateContentAdded();
        }
    }

    protected void finalizeMoveContent(DBStatementList stmtList, Id objId, Id objClassId, String retrievalName, Id tempObjId, ContentElementInfo cei,
            Map<String, String> finalizationParameters)
    {
        int seqNo = cei.getElementSeqNo();
        
        // The move is finalized like an upload, with the same retrieval name used as both the
        // original and the final name.
        finalizePutContent(stmtList, objId, objClassId, false, // false=isUpgradedObject
                           retrievalName, tempObjId, seqNo, retrievalName, cei, finalizationParameters);
    }
    
    void validateContent(Id objectId, ContentElementInfo cei, String retrievalName, byte[] referralBlob)
    {
        int seqNo = cei.getElementSeqNo();
        long expectedSize = cei.getSizeOnDisk();

        // Errors below name this current-layout path unless the 3.5.x file is the one checked.
        String finalizedFileName = getPathAndFile(objectId, cei, retrievalName);

        // A zero expected size is not validated.
        if (expectedSize == 0)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("expectedSize is zero, not attempting to validate [" + finalizedFileName + "]");
            return;
        }

        File finalizedFile = new File(finalizedFileName);
        // Fast path: File.length returns 0 for a missing file, and the expected size is nonzero
        // here, so a match means the file is present and sized correctly.
        if (finalizedFile.length() == expectedSize)
        {
            return;
        }

        // When the final file is missing, the 3.5.x file is tried next and, if found, must match
        // the expected size; a match returns at once.
        boolean fileExists = RetryableFileIO.checkFileExists(finalizedFile);
        if (! fileExists)
        {
            // Not in the primary location; check the 3.5.x location.

            String finalizedFileName35x = getPathAndFile35xEX(objectId, cei, retrievalName);

            if (finalizedFileName.compareTo(finalizedFileName35x) != 0)
            {
                // There is a 3.5.x format for the name, check if it exists
                File finalizedFile35x = new File(finalizedFileName35x);
                if (RetryableFileIO.checkFileExists(finalizedFile35x))
                {
                    long actualSize = RetryableFileIO.checkFileSize(finalizedFile35x, expectedSize);
                        if (actualSize != expectedSize)
                        {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE, new Object[]
                                { Long.toString(expectedSize), Long.toString(actualSize), objectId, Integer.toString(seqNo), retrievalName },
                                ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT, new Object[]
                                { finalizedFileName35x });
                    }
                    return;
                }
            }        
            
            // Check whether the file is still in inbound, waiting for finalization,
            //  to report the right error.
            
            boolean inboundFileExists = false;
            // Same lookup id rule as retrieve, so single-instanced elements are looked up under
            // their signature id.
            Id lookupId = objectId;
            if(cei.isSingleInstanced())
            { 
                lookupId = fakeIdFromElement(cei);
                if(logger.isDetailTraceEnabled())
                    logger.traceDetail("single instance content, objId="+objectId+", lookupId="+lookupId);
            }

            // Only used to pick the error: a missing final file with a present inbound file means
            // finalization is still pending.
            String inboundFileName = 
                getInboundFileName(objectId, lookupId, seqNo, retrievalName, finalizedFileName);
            if(inboundFileName != null)
            {
                File inboundFile = new File(inboundFileName);
                inboundFileExists = RetryableFileIO.checkFileExists(inboundFile);
            }
            
            // Checked again because roll-forward may have renamed the file during the lookups; if
            // it has appeared, the size check below decides.
            if (false == RetryableFileIO.checkFileExists(finalizedFile))
            {
                if (inboundFileExists)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_PENDING_FINALIZATION, new Object[]
                        { objectId, Integer.toString(seqNo), retrievalName }, ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT, new Object[]
                        { finalizedFileName });
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND, new Object[]
                        { objectId, Integer.toString(seqNo), retrievalName }, ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT, new Object[]
                        { finalizedFileName });
                }
            }
        }

        // Checks to see if the actual length is the expected sized information in the ContentElementInfo class
        long actualSize = RetryableFileIO.checkFileSize(finalizedFile, expectedSize);
        if (actualSize != expectedSize)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE, new Object[]
                { Long.toString(expectedSize), Long.toString(actualSize), objectId, Integer.toString(seqNo), retrievalName }, ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT,
                                                   new Object[] { finalizedFileName });
        }
    }

    /**
     *  This will iterate over the file storage areas defined in the object store
     *  to see if a file affected with objId, seqNo, etc, can be found in another
     *  file storage area.   If so, the storage area id on the object will be
     *  updated.
     *
     * @param objId object identifier of document to check
     * @param cei content element to check
     * @param retrievalName content retrieval name to check
     * @param obj the independently persistable object that owns the ContentElement
     * @param cel the ContentElementList that is owned by the independently persistable 
     *  object (i.e. obj)
     * @return true if another file storage area object on the same object store is discovered
     *  that holds the misfiled object.  In that case and in that case only,
     *  the obj.storageAreaId is updated to be the found file storage area id of the
     *  misfiled item. 
     */ 
    public boolean repairMisfiled(Id objId, ContentElementInfo cei, String retrievalName, IndependentlyPersistableObjectImpl obj,
            ContentElementList cel)
    {
        // Looks for this element in the object store's other file areas. At the first area where
        // it validates, all other elements are checked there and, if all pass, the object's
        // storage area is moved there in a transaction of its own.
        boolean repaired = false;
        boolean repairAttempted = false;

        cei.getContentSize();

        StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore(getObjectStoreId());
        List contentAreas = sac.getContentAreaList();
        Iterator iter = contentAreas.iterator();
        // The search stops after the first area where the element validated, whether or not the
        // repair then succeeds; other kinds of areas and this area are skipped.
        while(iter.hasNext() && !repaired && !repairAttempted) {
            BaseContentArea ca = (BaseContentArea)iter.next();
            if((!(ca instanceof FileContentArea)) || (ca == this))
                continue;

            FileContentArea fca = (FileContentArea) ca;

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Checking if objId=" + objId + "; seqNo=" + cei.getElementSeqNo() + " can be located in file storage area "
                    + fca.getStorageAreaId());

            try
            {
                // A missing or pending file throws and the next area is tried; a size mismatch is
                // caught below and ends the whole search.
                fca.validateContent(objId, cei, retrievalName, null);
                repairAttempted = true;

                boolean allValid = true;
                // File found, now check all other elements for the object.

                Iterator ceIter = cel.iterator();
                // Only content transfers other than the element already checked are validated; the
                // first failure logs and leaves the object unchanged.
                while(ceIter.hasNext())
                {
                    ContentElement ce = (ContentElement) ceIter.next();
                    if (ce instanceof ContentTransferImpl == false)
                        continue;
                    if (ce.get_ElementSequenceNumber().intValue() == cei.getElementSeqNo())
                        continue;

                    // This is a different element, check it.

                    ContentTransferImpl ct = (ContentTransferImpl) ce;
                    ContentElementInfo cei2 = ContentElementInfo.fromContentElement(ct);
                    try
                    {
                        fca.validateContent(objId, cei2, ct.getInternalRetrievalName(), null);
                    }
                    catch(EngineRuntimeException ert2)
                    {
                        // Log this specifically
                        ExceptionCode exCode = ert2.getExceptionCode();
                        logger.warn("Unable to repair storage area for " + objId + ".  All content elements cannot be located.  Found element "
                            + cei.getElementSeqNo() + " in storage area " + fca.getStorageAreaId() + ".  But search for element "
                            + ce.get_ElementSequenceNumber() + " resulted in " + exCode.getKey());

                        allValid = false;
                        break;
                    }
                }

                if (allValid)
                {
                    // Documents live in DocVersion and annotations in Annotation; the
                    // storage_area_id column is updated in whichever table applies.
                    String tableName = "DocVersion";
                    if (obj instanceof AnnotationImpl)
                        tableName = "Annotation";

                    // Open the connection only now, since validateContent() may retry for a while.
                    DBContext dbContext = CallState.getCallContext().beginLocalTransaction(getObjectStoreId());
                    DBStatementList stmtList = null;
                    boolean rollback = true;
                    try
                    {
                        stmtList = new DBStatementList(dbContext);
                        DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
                        update.setTableName(tableName);
                        update.addInsertOrUpdateValue("storage_area_id", fca.getStorageAreaId());
                        update.appendWhereClauseWithBinding("object_id = ?", objId);
                        stmtList.addStatement(update);
                        stmtList.execute();

                        // Validate row modified on objectId.

                        ContentStorage.validateStatementList(stmtList);

                        dbContext.commitConnection();
                        rollback = false;
                        if (logger.isSummaryTraceEnabled())
                            logger.traceSummary("Updated " + tableName + " storage area for " + objId + " from " + getStorageAreaId() + " to "
                                    + fca.getStorageAreaId());
                        repaired = true;
                    }
                    finally
                    {
                        // The statement list is closed before rollback and the context is always
                        // closed, whether or not the commit happened.
                        if (stmtList != null)
                            stmtList.close();
                        if (rollback)
                            dbContext.rollbackConnection();
                        dbContext.close();
                    }
                }
            }
            catch(EngineRuntimeException ert)
            {
                ExceptionCode exCode = ert.getExceptionCode();
                // Finding the element with the wrong size in another area stops the search, so no
                // further areas are tried.
                if (exCode == ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE)
                {
                    logger.warn("Found misfiled document " + objId + " seqNo=" + cei.getElementSeqNo() + " in storage area "
                        + fca.getStorageAreaId() + " with incorrect size. ");
                    break;
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Did not locate objId=" + objId + "; seqNo=" + cei.getElementSeqNo() + " in file storage area "
                            + fca.getStorageAreaId() + " due to " + exCode.getKey() + ".  Will try another file storage area, if any more are available.");
                }
            }
        }

        return repaired;
    }

    public boolean needsCheckinNotification()
    {
        // Updates to files in this area are not reported to the content storage API.
        return false; // Don't notify content storage api if files are updated
    }

    /**
     * This method is supported by this content area.
     */
    public boolean canStoreUnknownLength()
    {
        return true;
    }

    // --- Implementation methods
    public String getPathAndFile(Id objId, ContentElementInfo cei, String retrievalName)
    {
        // Final path built by the element info from the canonical root, the storage area id and
        // the Stakefile's structure type, directories per level and bits per slice.
        return cei.getPathAndFile(rootDirPath, getStorageAreaId(), objId, retrievalName, 
                                    stakefile.getStructureType(), 
                                    stakefile.getDirectoriesPerLevel(), 
                                    stakefile.getBitsPerSlice());        
    }

    public String getPathAndFile4x(Id objId, ContentElementInfo cei, String retrievalName)
    {
        // The 4.x variant of the path, used by rollfwdFinalizeContent as a second place where a
        // rename target may already exist.
        return cei.getPathAndFile4x(rootDirPath, getStorageAreaId(), objId, retrievalName, 
                                    stakefile.getStructureType(), 
                                    stakefile.getDirectoriesPerLevel(), 
                                    stakefile.getBitsPerSlice());
    }

    /**
     * Only non-single-instanced elements whose retrieval name yields a 3.5.x extension get a
     * different name: the path without a retrieval name plus "." and the extension, or the bare
     * path when the extension is empty. All other elements get getPathAndFile's result, which
     * callers detect by string comparison.
     */
    public String getPathAndFile35xEX(Id objId, ContentElementInfo cei, String retrievalName)
    {
        // For content that is not single instanced and whose retrieval name has a 3.5.x
        //  extension, the file name is built without the retrieval name and the
        //  3.5.x extension is appended.
        if(!cei.isSingleInstanced())
        {
            String extn = FileStoreUtil.getExtension35xEX(retrievalName);

            if(extn != null) 
            {
                String filename = cei.getPathAndFile(rootDirPath, getStorageAreaId(), objId, null,
                    stakefile.getStructureType(), 
                    stakefile.getDirectoriesPerLevel(), 
                    stakefile.getBitsPerSlice()); 

                if(extn.length() > 0)
                    filename += "." + extn;

                return filename;
            }
        }
            
        return cei.getPathAndFile(rootDirPath, getStorageAreaId(), objId, retrievalName, 
                                stakefile.getStructureType(), 
                                stakefile.getDirectoriesPerLevel(), 
                                stakefile.getBitsPerSlice());
    }
    
        
    public String getFilename(Id objId, int seqNo, String extension)
    {
        // Name from the storage area id, object id, sequence number and extension, without any
        // root directory.
        return FileStoreUtil.getFilename(getStorageAreaId(), objId, seqNo, extension);
    }

    /**
     * Offset 0 requires a new file and a nonzero offset an existing one. A negative offset with an
     * existing file passes both checks and, since seek only runs for positive offsets, is written
     * from the start.
     */
    protected long saveFile(String filename, InputStream content, long offset) 
    {
        RandomAccessFile out = null;
        try 
        {
            File file = new File(filename);

            if (file.exists() && 0 == offset) 
            {
               throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_ALREADY_EXISTS, filename);
            } 
            else if (false == file.exists() && 0 != offset) 
            {
               throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, filename);
            } 

            // Mode "rws" makes each write synchronous for content and metadata. The read-only flag
            // is set after opening, so this handle can still write.
            out = new RandomAccessFile(file, "rws");
            // mark upload file readonly until file is moved out of inbound
            file.setReadOnly();  

            if(offset > 0) 
               out.seek(offset);

            // Returns the bytes written in this call, not the file size: writing 500 bytes at
            // offset 1000 returns 500.
            long totalBytes = 0;
            byte[] data = new byte[32*1024];
            for(int bytesRead=content.read(data); bytesRead >= 0; bytesRead = content.read(data)) 
            {
               totalBytes += bytesRead;
               out.write(data, 0, bytesRead);
            }
            out.close();
            out = null; // Excplicitly indicate in the try block that it is closed, since we wish to avoid closing it if we have thrown an exception.
            return totalBytes;
        } 
        catch (IOException e) 
        {
            // Read errors from the source stream are caught here too; the file is closed and the
            // error names the file and offset.
            if (null != out)
            {
                try 
                {
                    out.close();
                    out = null;
                }
                catch (IOException inner) 
                {
                    logger.warn("Failed closing output stream for " + filename, inner);
                }
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_SAVE_FAILED, new Object[]
                {filename, offset});
        }
    }
            
    /**
     * Removes a file with the area's delete method. When deletes are not allowed it only warns and
     * returns normally, so roll-forward callers still report success.
     */
    private void deleteFile(String filename, boolean minDeletionProof)
    {        
        if(false == isDeleteAllowed()) 
        {
            logger.warn(ExceptionCode.CONTENT_SA_DELETES_NOT_ALLOWED);
            return;
        }

        // The timer is started when found and stopped only on a successful delete.
        Duration fileDeleteDur = getPchFileDelete();
        int deleteMethod = getDeleteMethod();
        boolean tryAgain = false;

        try 
        {     
            FileDelete.deleteFile(filename, deleteMethod);  
            if(fileDeleteDur != null)
                fileDeleteDur.stop(true);
            return;
        }
        catch(EngineRuntimeException e)  
        {
            // Every first failure counts toward the delete-failure event, even when no retry
            // follows.
            incrFileDeleteFailures();
            logger.traceDetail("First delete try failed for: " + filename + " with error: " + e);

            // With minDeletionProof a first failure is swallowed after logging, so the caller
            // carries on as if the file were gone.
            if (minDeletionProof)
            {
                logger.traceDetail("not attempting to retry deletion since minimum proof needed EQ true");
            }
            else
            {
                tryAgain = true;
            }           
        }

        // create then delete file, then throw delete exception if we fail the 
        // second time
        if (tryAgain)
        {
            logger.traceModerate("Delete of " + filename + " failed; attempting create/delete combo to prove file doesn't exist");
            // Delete failed, but possibly because the file is not there in which
            // case we'll try to create the file, then test again for deletion.
            // Proving file non-existence at that point.
            try  
            { 
                File file = new File(filename); 
                // A create failure is only logged; the second delete runs regardless.
                file.createNewFile();  
            }  
            catch(IOException createErr)   
            {   
                logger.traceModerate("Create of " + filename + " in deleteFile failed");
            } 

            fileDeleteDur = getPchFileDelete();
            // Not caught: a second failure propagates, and rollfwdDeleteAllContentElements treats
            // CONTENT_CA_DELETE_FAILED from here as a warning.
            FileDelete.deleteFile(filename, deleteMethod);
            if(fileDeleteDur != null)
                fileDeleteDur.stop(true);
        }
     }

    protected boolean exists(Id objectId, Id objClassId, ContentElementInfo cei, String retrievalName)
    {
        // The current-layout path is checked first; the 3.5.x file is probed only when its name
        // differs.
        String filename = getPathAndFile(objectId, cei, retrievalName);
        File file = new File(filename);
        
        // check the 4.x path
        if(RetryableFileIO.checkFileExists(file))
        {
            return true;
        }
        
        String filename35x = getPathAndFile35xEX(objectId, cei, retrievalName);
        if (filename.compareTo(filename35x) != 0)
        {
            // There is a 3.5.x format for the name, check if it exists

            File file35x = new File(filename35x);
            return RetryableFileIO.checkFileExists(file35x);
        }
        return false;
    }

    public String getInboundDirectory()
    {
        // Inbound files live in an "inbound" directory directly under the canonical root; the
        // capacity hint just avoids regrowth.
        StringBuffer sb = new StringBuffer(rootDirPath.length() + 128);
        sb.append(rootDirPath);
        sb.append(File.separator);
        sb.append("inbound");
        return sb.toString();
    }

    public String getSystemDirectory()
    {
        // Same pattern, pointing at the "system" directory under the root.
        StringBuffer sb = new StringBuffer(rootDirPath.length() + 128);
        sb.append(rootDirPath);
        sb.append(File.separator);
        sb.append("system");
        return sb.toString();
    }

    public int getInboundDirectories()
    {
        // Passed to every inbound path computation, so every inbound name in this area depends on
        // this count.
        return (stakefile.getInboundDirectories());
    }

    /**
     * Copies the inputstream to the filesystem in the inbound directory.
     */
    protected void copyElementToInbound(Id objId, Id tempObjId, int seqNo, 
                                        String retrievalName, 
                                        InputStream content,
                                        Map<String, String> extendedResults)
    {
        boolean islog = false;

        islog = logger.isDetailTraceEnabled();

        if(islog)
        {
            logger.traceDetail("FileContentArea.copyElementToInbound");
            logger.traceDetail(fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, seqNo, retrievalName));
            logger.traceDetail(" tempObjId=" + tempObjId);
        }

        // Same naming as finalizePutContent uses for the temp file: document id plus temp id,
        // without a size suffix.
        String inboundFilename = getInboundPathAndFile(objId, tempObjId, stakefile.getInboundDirectories());

        // The content stream is copied in full by the base class; the returned count is both
        // traced and cached.
        long copysize = super.streamToFile(inboundFilename, content);
        if(islog)
            logger.traceDetail("copied "+copysize+" bytes to CE file "+inboundFilename);

        if(inboundFileNameCacheMaxEntries > 0)
        {
            // Element info with the temp id as upload id and no signature, so the key matches the
            // final path of a non-single-instanced element finalized with that upload id.
            ContentElementInfo cei = new ContentElementInfo(tempObjId, seqNo, copysize, null);
            String finalizedFilename = getPathAndFile(objId, cei, retrievalName);
            InboundFileNameCacheEntry entry = new InboundFileNameCacheEntry(finalizedFilename, inboundFilename);
            entry.setContentSize(copysize);
            inboundFileNameCache.add(entry);
        }
    }

    /**
     * Returns true when rollfwd was successful.
     */
    public boolean executeRollFwdCommand(Id objId, Id objClassId, CommandEnum cmd, int ceseqno, Id sourceObjectId, 
                                         double contentSize, Properties properties, Map cmdExecCtx,
                                         int processAttempts)
    {
        // Dispatches on the command; a command with no branch here returns false, as does any
        // failed handler.
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.executeRollFwdCommand");

        boolean status = false;
     
        if(cmd.equals(CommandEnum.FINALIZE_CONTENT) || 
           cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT))
        {
            // The execution context map is passed on as the failure map, where a missing-files
            // finalize records its exception.
            status = rollfwdFinalizeContent(objId, objClassId, ceseqno, sourceObjectId, contentSize, properties, cmdExecCtx, cmd);
        }
        else if(cmd.equals(CommandEnum.DELETE_CONTENT_ELEMENT))
        {
            status = rollfwdDeleteContentElement(objId, objClassId, ceseqno, contentSize, properties);
        }        
        else if(cmd.equals(CommandEnum.DELETE_ALL_ELEMENTS))
        {
            status = rollfwdDeleteAllContentElements(objId, objClassId, contentSize, properties);
        }        
        else if(cmd.equals(CommandEnum.CREATE_FILE_STORAGE_AREA))
        {
            status = rollfwdCreateArea(objId, properties);
        }        
        return status;
    }

    /**
     * A failed FINALIZE command whose files were missing is explained when a later
     * command in the batch deletes the same content.
     */
    public boolean explainFailedRollFwdCommandByPeekingAhead(Id objId, Id objClassId, int cmdType, int ceseqno, Id sourceObjectId,
            double contentSize, Map cmdFailCtx, RollFwdPeekAheadItems peekAheadItems)
    {
        // Only FINALIZE failures that left a missing-files exception in the failure map can be
        // explained. A later DELETE_ALL_ELEMENTS explains any sequence number; a later
        // DELETE_CONTENT_ELEMENT only the same one.
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.explainFailedRollFwdCommandByPeekingAhead");

        CommandEnum cmd = CommandEnum.getInstanceFromInt(cmdType);
        boolean status = false;

        if(cmd.equals(CommandEnum.FINALIZE_CONTENT) || cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT))
        {

            EngineRuntimeException missingEx = getRollFwdFinalizeMissingFilesContext(cmdFailCtx);
            if(missingEx != null)
            {
                for(int i=0; i<peekAheadItems.getSize(); i++)
                {
                    CommandEnum cmdPeek = CommandEnum.getInstanceFromInt(peekAheadItems.getCommandType(i));
                    if(cmdPeek == CommandEnum.DELETE_CONTENT_ELEMENT || cmdPeek == CommandEnum.DELETE_ALL_ELEMENTS)
                    {
                        // Example: a failed finalize of seq 2 followed by deletes of seq 1 and seq
                        // 2 skips the first and returns true at the second.
                        if (cmdPeek != CommandEnum.DELETE_CONTENT_ELEMENT || peekAheadItems.getCeseqno(i) == ceseqno)
                        {
                            if(islog)
                                logger.traceDetail("Command "+cmd+" followed by cmd "+cmdPeek+" for object "+objId+
                                                   ", seq no "+ceseqno+", explains the failed command.");
                            status = true;
                            break;
                        }
                    }
                    else if(islog)
                        logger.traceDetail("Command "+cmd+" followed by cmd "+cmdPeek+" for object "+objId+", seq no "+ceseqno+", cannot explain the failed command.");
                }
                // Unexplained failures are logged with the exception recorded during roll-forward,
                // and false is returned.
                if(!status)
                    logger.error("A FINALIZE command failure could not be explained by later command in batch.", missingEx);
            }
        }
        return status;
    }

    void setRollFwdFinalizeMissingFilesContext(Map cmdFailCtx, EngineRuntimeException missingEx)
    {
        // Replaces any earlier exception recorded under the same key in this map.
        cmdFailCtx.put(ROLLFWD_FINALIZE_MISSING_FILES_KEY, missingEx);
    }

    EngineRuntimeException getRollFwdFinalizeMissingFilesContext(Map cmdFailCtx)
    {
        // Null when the map holds no entry, which means the failure was not a missing-files case.
        if(cmdFailCtx.containsKey(ROLLFWD_FINALIZE_MISSING_FILES_KEY))
             return (EngineRuntimeException)cmdFailCtx.get(ROLLFWD_FINALIZE_MISSING_FILES_KEY);
        else
            return null;
    }

    void clearRollFwdFinalizeMissingFilesContext(Map cmdFailCtx)
    {
        cmdFailCtx.remove(ROLLFWD_FINALIZE_MISSING_FILES_KEY);
    }

    protected boolean rollfwdFinalizeContent(Id objId, Id objClassId, int ceseqno, Id sourceObjectId, 
                                             double contentSize, Properties properties, Map cmdFailCtx, CommandEnum cmd)
    {
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.rollfwdFinalizeContent");

        // Despite its name this holds the full retrieval name; path methods derive any extension
        // themselves.
        String extn = properties.getStringValue("RetrievalName");

        // Present for single-instanced content; replacing objId makes both the inbound and final
        // paths use the document's id instead of the signature id.
        Property prop = properties.find("@RealId");
        if(prop != null)
            objId = prop.getIdValue();

        // Same inbound name finalizePutContent checked, from the real id and the upload's source
        // id.
        String tempFilename = getInboundPathAndFile(objId, sourceObjectId, stakefile.getInboundDirectories());
        File tempFile = new File(tempFilename);

        ContentElementInfo cei = null;
        // Requests carrying @CEI rebuild the element info directly; the else branch rebuilds it
        // from the older property set.
        prop = properties.find("@CEI");
        if(prop != null)
            cei = ContentElementInfo.fromBlob(prop.getBinaryValue());
        else
        {
            byte[] contentSignature = null;
            boolean singleInstanced = false;
            prop = properties.find("@ContentSignature");
            if(prop != null)
            {
                contentSignature = prop.getBinaryValue();
                singleInstanced = true;
            }

            int keyIndex = 0;
            byte[] nonce = null;
            prop = properties.find("@Nonce");
            if(prop != null)
            {
                nonce = prop.getBinaryValue();
                keyIndex = properties.getInteger32Value("@KeyIndex");
            }

            long compressedSize = 0;
            prop = properties.find("@CompressedSize");
            // Stored as a float64 and truncated to a whole byte count.
            if(prop != null)
                compressedSize = (long)prop.getFloat64Value().doubleValue();

            int version = properties.getInteger32Value("@serializedVersion");

            Id uploadId = null;
            // Requests serialized after the serializedVersion_cemp version carry the upload id as
            // the source id; older ones need the object itself loaded.
            if(version > serializedVersion_cemp.intValue())
                uploadId = sourceObjectId;
            else
            {
                try
                {
                    uploadId = getUploadIdFromEngineObject(objId, objClassId, ceseqno);
                }
                catch(EngineRuntimeException eex)
                {
                    // A missing object is recorded as a missing-files failure so a later delete in
                    // the batch can explain it; any other load error propagates.
                    if(eex.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
                    {
                        // Record the failure so that explainFailedRollFwdCommandByPeekingAhead
                        //  can check whether a later command explains it.
                        setRollFwdFinalizeMissingFilesContext(cmdFailCtx, eex);
                        return false;
                    }
                    else
                        throw eex;
                }
            }

            cei = new ContentElementInfo(uploadId, ceseqno, (long)contentSize, contentSignature, singleInstanced, keyIndex, nonce, compressedSize);
        }

        //  Compute the final file path.
        String filename = getPathAndFile(objId, cei, extn);
        File realFile = new File(filename);

        if(islog)
            logger.traceDetail("rename ["+tempFilename+"] to ["+filename+"]");

        boolean success = false;
        boolean triedGC = false;
        int attempts = 0;
        // Defaults to 5 retries, so 6 rename attempts. Waits default to 100 ms, and System.gc runs
        // at most once, before the first wait, when Content.RunGcOnFileRenameFailure is true.
        int retryAttempts =  ContentConfigHelper.getIntValue(GCDAttributeId.RENAME_FILE_RETRY_ATTEMPTS, 5);
        retryAttempts += 1; // we do the usual check first, then retry that many times...
        boolean runGcOnRenamFailure = ConfigValueLookup.getValueAsBoolean("Content.RunGcOnFileRenameFailure", false);
        while (retryAttempts-- > 0)  
        {
            // A timer is started on every attempt but stopped only when the rename itself
            // succeeds.
            Duration renameDuration = getPchFileRename();

            attempts++;
            if (false == tempFile.renameTo(realFile)) 
            {
                incrPchFileRenameFailures();

                // Perform extra investigation on the failed rename.
                
                if(islog)
                    logger.traceDetail("failed to rename file, some further investigation is needed");
                
                String filename4x = getPathAndFile4x(objId, cei, extn);
                File realFile4x = new File(filename4x);
                // Neither target name exists: a still-present source means the rename can be
                // retried, a missing source means the content is gone.
                if (!realFile.exists() && !realFile4x.exists()) 
                {
                    if(tempFile.exists()) 
                    {
                        // The source file is still there, so the rename may succeed later.
                        if(retryAttempts == 0)
                        {
                            if(islog)
                                logger.traceDetail("source file exists, but we're out of retry attempts");
                        }
                        else
                        {
                            if(islog)
                                logger.traceDetail("source file exists, will sleep and retry the rename");

                            try 
                            {
                                if (runGcOnRenamFailure && !triedGC)
                                {
                                    logger.traceDetail("Attempting System.gc() to resolve rename failure.");
                                    System.gc();
                                    triedGC = true;
                                }
                                Thread.sleep(ConfigValueLookup.getValueAsLong("Content.RenameFileRetryWait", 100));
                            } 
                            catch (InterruptedException e1) 
                            {
                                // Nothing to do here, the retry takes care of the case
                            }
                            continue;
                        }
                    } 
                    else 
                    {
                        String eid = fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, ceseqno);

                        logger.traceModerate("file rename failed, source & target missing, possibly migrated content or "+
                                             "DELETE already completed "+eid);

                        EngineRuntimeException eex = 
                            new EngineRuntimeException(ExceptionCode.CONTENT_FCA_UNABLE_TO_RENAME_FILE, 
                                                       new Object[] {tempFile, realFile},
                                                       ExceptionContext.CONTENT_FILE_RENAME_FAILED, 
                                                       new Object[] {eid});
                        // Recorded so a later delete in the same batch can explain the failure;
                        // the loop then breaks and false is returned.
                        setRollFwdFinalizeMissingFilesContext(cmdFailCtx, eex);
                    }
                } 
                else 
                {
                    // The target file already exists; accept it when the sizes match.
                    if (realFile4x.exists())
                        realFile = realFile4x;

                    long filesize = realFile.length();
                    // A target of the expected size is taken as an earlier rename that already
                    // completed.
                    if(filesize == contentSize)
                    {
                        if(islog)
                          logger.traceDetail("the rename target file exists and is of the proper size"); 
                        success = true;
                    }
                    else if(filesize == 0)
                    {
                        // A zero-length target is deleted and the rename retried; this uses up an
                        // attempt, so on the last one the command fails.
                        logger.warn("the rename target file exists, but has zero length. Deleting and retrying.");
                        if(false == realFile.delete())
                        {
                            EngineRuntimeException eex = 
                                new EngineRuntimeException(ExceptionCode.CONTENT_FCA_UNABLE_TO_RENAME_FILE, 
                                                           new Object[] {tempFile, realFile},
                                                           ExceptionContext.CONTENT_FILE_DELETE_FAILED, 
                                                           new Object[] { realFile });
                            logger.error("failed attempting to delete zero length target file", eex);
                            throw eex;
                        }
                        continue;
                    }
                    else if(contentSize != 0 ||
                            filesize == 0  ||
                            !cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT))
                    {
                        EngineRuntimeException eex = 
                            new EngineRuntimeException(ExceptionCode.CONTENT_FCA_UNABLE_TO_RENAME_FILE, 
                                                       new Object[] {tempFile, realFile},
                                                       ExceptionContext.CONTENT_TARGET_FILE_EXISTS, 
                                                       new Object[] {filesize, contentSize});
                        logger.logError(eex);
                        throw eex;
                    }
                    else
                    {
                        if(islog)
                        {
                            logger.traceDetail(
                                "The rename target file exists with size "+filesize+".  Allowing FINALIZE_MOVE_CONTENT operation to succeed when content size from ContentQueue is 0 for "+
                                "inbound file ["+tempFile+"] and target file ["+realFile+"]."
                                );
                        }
                        
                        success = true;
                    }
                }
            }
            else
            {
                if(renameDuration != null)
                    renameDuration.stop(true);
                success = true;
            }
            
            // Every outcome other than the continue branches leaves the loop after one attempt.
            break;
        }

        if( ! success )
        {
            logger.warn("rollfwdFinalizeContent: File ["+tempFilename+"] cannot be renamed to ["+filename+"] after "+attempts+" attempts.");
            return false;
        }
        else
        {
            if(logger.isSummaryTraceEnabled() && attempts > 1)
                logger.traceSummary("rollfwdFinalizeContent: File ["+tempFilename+"] renamed to ["+filename+"] after "+attempts+" attempts.");
            
            return true;
        }

    }

    /**
     * Rebuilds the element info as rollfwdFinalizeContent does, deletes the current-layout file
     * and then any distinct 3.5.x file. Failures of deleteFile propagate; otherwise true is
     * returned.
     */
    protected boolean rollfwdDeleteContentElement(Id objId, Id objClassId, int ceseqno, double contentSize, Properties properties)
    {
        boolean status = true;
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.rollfwdDeleteContentElement");
        
        String retrievalName = properties.getStringValue("RetrievalName");

        Property prop = properties.find("@RealId");
        if(prop != null)
            objId = prop.getIdValue();

        ContentElementInfo cei = null;
        prop = properties.find("@CEI");
        if(prop != null)
            cei = ContentElementInfo.fromBlob(prop.getBinaryValue());
        else
        {
            Id uploadId = null;
            byte[] contentSignature = null;
            boolean singleInstanced = false;

            prop = properties.find("@ContentSignature");
            if(prop != null)
            {
                contentSignature = prop.getBinaryValue();
                singleInstanced = true;
            }
            else
            {
                // Non-single-instanced requests without @CEI can carry the upload id directly,
                // which changes the computed path.
                prop = properties.find("@UploadId");
                if(prop != null)
                    uploadId = prop.getIdValue();
            }

            int keyIndex = 0;
            byte[] nonce = null;
            prop = properties.find("@Nonce");
            if(prop != null)
            {
                nonce = prop.getBinaryValue();
                keyIndex = properties.getInteger32Value("@KeyIndex");
            }

            long compressedSize = 0;
            prop = properties.find("@CompressedSize");
            if(prop != null)
                compressedSize = (long)prop.getFloat64Value().doubleValue();
            
            cei = new ContentElementInfo(uploadId, ceseqno, (long)contentSize, contentSignature, singleInstanced, keyIndex, nonce, compressedSize);
        }
           
        // Compute the file path.
        String filename = getPathAndFile(objId, cei, retrievalName);

        String filename35x = getPathAndFile35xEX(objId, cei, retrievalName);
        // Identical names would mean deleting the same file twice, so the second name is dropped.
        if (filename.compareTo(filename35x) == 0)
            filename35x = null;

        if(islog)
            logger.traceDetail("delete content element file ["+filename+"]");

        // Delete file, since we think it exists.
        deleteFile(filename, false);

        if(filename35x != null) 
        {
            String extn35x = FileStoreUtil.getExtension35xEX(retrievalName);
            
            // Don't retry the delete when the 3.5.x extension contains invalid
            //  file name characters.
            boolean minDeletionProof = false;

            if(extn35x != null
                && FileStoreUtil.containsInvalidChar(extn35x, 0)
              )
                minDeletionProof = true;
            
            if(islog)
                logger.traceDetail("delete 3.5.x content element file ["+filename35x+"] + minDeletionProof: " + minDeletionProof);
            
            // With minDeletionProof set, a failure is counted and logged but swallowed, so a
            // missing 3.5.x file never fails the command.
            deleteFile(filename35x, minDeletionProof);
        }
        
        return status;
    }

    /**
     * Deletes the final files for each content transfer in the queued list. A failure is logged
     * and makes the result false, but the remaining elements are still processed.
     */
    protected boolean rollfwdDeleteAllContentElements(Id objId, Id objClassId, double contentSize, Properties properties)
    {
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.rollfwdDeleteAllContentElements");

        ContentElementList ceList = (ContentElementList)properties.getDependentObjectListValue("ContentElements");

        IdList uploadIds = null;
        // When present, this list is read by position; an element that is not a content transfer
        // still consumes its index because i advances for every list entry.
        Property prop = properties.find("@UploadIds");
        if(prop != null)
            uploadIds = prop.getIdListValue();
        
        boolean status = true;

        Iterator it = ceList.iterator();
        for(int i=0; it.hasNext(); ) 
        {
            Object obj = it.next();
            if(obj instanceof ContentTransferImpl) 
            {
                ContentTransferImpl ct = (ContentTransferImpl)obj;
                int ceseqno = ct.get_ElementSequenceNumber();

                Id uploadId = null;
                if(uploadIds == null)
                {
                    prop = ct.getProperties().find("@UploadId");
                    if(prop != null)
                        uploadId = prop.getIdValue();
                }
                else
                {
                    uploadId = (Id)uploadIds.get(i);
                    // A zero id stands for no upload id, giving the plain object-id path.
                    if(uploadId.equals(Id.ZERO_ID))
                        uploadId = null;
                }

                // Built with size 0 and no signature, since single-instanced elements never reach
                // this request; deleteAllContent sends them through per-element deletes.
                ContentElementInfo cei = new ContentElementInfo(uploadId, ceseqno, 0, null);
                String retrievalName = ct.get_RetrievalName();

                if(islog)
                    logger.traceDetail("delete ContentTransfer " + cei.getElementSeqNo() + " retrievalName=[" + retrievalName + "]");
            
                // Compute the file path.
                String filename = getPathAndFile(objId, cei, retrievalName);
                String filename35x = getPathAndFile35xEX(objId, cei, retrievalName);
                if (filename.compareTo(filename35x) == 0)
                    filename35x = null;
        
                // Tracks which of the two files was being deleted so the log names the right one.
                String excepFilename = filename;
                try
                {
                    if(islog)
                        logger.traceDetail("delete content element file ["+filename+"]");

                    // Delete file, since we think it exists.
                    deleteFile(filename, false);

                    if(filename35x != null) 
                    {
                        // @see comments at similar comment in rollfwdDeleteContentElement for more info
                        excepFilename = filename35x;
                        String extn35x = FileStoreUtil.getExtension35xEX(retrievalName);

                        boolean minDeletionProof = false;                        
                        if(extn35x != null
                            && FileStoreUtil.containsInvalidChar(extn35x, 0)
                          )
                            minDeletionProof = true;

                        if(islog)
                            logger.traceDetail("delete 3.5.x content element file ["+filename35x+"] + minDeletionProof: " + minDeletionProof);
                        deleteFile(filename35x, minDeletionProof);
                    }                    
                }
                catch(EngineRuntimeException ert)
                {
                    // Ordinary delete failures are warnings; any other engine error is wrapped as
                    // unexpected and logged as an error.
                    if(ert.getExceptionCode() == ExceptionCode.CONTENT_CA_DELETE_FAILED)
                    {
                        // Log this specifically
                        String msg = ExceptionContext.CONTENT_FILE_DELETE_FAILED.toString(new Object[] {excepFilename});
                        logger.warn(msg, ert);
                    }
                    else
                    {
                        EngineRuntimeException ex = 
                            new EngineRuntimeException(ert, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                       ExceptionContext.CONTENT_FILE_DELETE_FAILED, new Object[] {excepFilename});
                        logger.logError(ex);                        
                    }
                    status = false;
                }
                catch (Throwable t) 
                {
                    EngineRuntimeException ex = 
                        new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                   ExceptionContext.CONTENT_FILE_DELETE_FAILED, new Object[] {excepFilename});
                    logger.logError(ex);                        
                    status = false;
                }
            }
            i++;
        }
        
        return status;
    }

    protected boolean rollfwdCreateArea(Id objId, Properties properties)
    {
        boolean islog = logger.isDetailTraceEnabled();

        if(islog)
            logger.traceDetail("FileContentArea.rollfwdCreateArea");
        
        String rootDirName = properties.getStringValue("RootDirectoryPath");
        Integer packed_ds = properties.getInteger32Value("DirectoryStructure");
        String name = properties.getStringValue("DisplayName");
        // The directory layout arrives packed in one integer; DirStruct splits it back into
        // structure type, bits per slice and directories per level.
        DirStruct dirs = new DirStruct(packed_ds.intValue());

        logger.traceDetail("create storage area, phase 2: "+name);

        long startTimeMs = System.currentTimeMillis();
        boolean status = true;
        try
        {
            // The final argument 2 is passed as is to the creator.
            FileContentAreaCreator.createFileStore(getStorageAreaId(), rootDirName, name, 
              dirs.getStructureType(), dirs.getBitsPerSlice(), dirs.getDirectoriesPerLevel(), 2);

            logger.traceTimer("phase 2 area creation ["+name+"] completed in ", startTimeMs, System.currentTimeMillis());
        } 
        catch (Throwable t) 
        {
            EngineRuntimeException ex = 
                new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                           ExceptionContext.CONTENT_CREATE_STORAGE_AREA_FAILED, new Object[]{rootDirName});
            // Any failure, including an Error, is logged and reported as false instead of
            // propagating.
            logger.logError(ex);                        
            status = false;
        }
        return status;
    }

    /**
     * Removes the content element from the reference table.
     * @param dbContext
     * @param objId
     * @param cei
     * @return True if deletion needs to be rolled forward.  False if no roll forward
     *   is needed since reference still exists and the filesystem content should not be deleted.
     */
    private boolean dereferenceContentElement(DBContext dbContext, Id objId, ContentElementInfo cei)
    {
        // Batches a decrement and a delete of a zero-count row in the caller's context, so both
        // belong to the caller's transaction. True means the last reference was removed and the
        // file deletion must be queued.
        DBStatementList stmtList = new DBStatementList(dbContext);
        byte[] refcountKey = cei.getRefcountKey();

        String qualifiedTableName = dbContext.getQualifiedDBObjectName(
            getRefcountTableName());
        DBStatement sql = stmtList.createStatement();
        sql.addSQL(
            "UPDATE " + qualifiedTableName + " SET refcount=refcount-1 WHERE content_sig = ?");
        sql.addInBinding(refcountKey);

        sql = stmtList.createStatement();
        sql.addSQL(
            "DELETE FROM " + qualifiedTableName + " WHERE content_sig = ? AND refcount=0");
        sql.addInBinding(refcountKey);
        // The delete's count is needed to tell whether the row reached zero.
        sql.setUpdateCountRequired(true);
        
        try
        {
            // The first count belongs to the decrement and is discarded. Refcount 2 goes to 1 and
            // the delete removes no row, giving false; refcount 1 goes to 0, the row is removed
            // and the result is true.
            stmtList.getNextCount();
            int delCount = stmtList.getNextCount(); // Number of rows affected by delete statement 
            if(delCount <= 0)
                return false;
            return true;
        }
        finally
        {
            stmtList.close();
        }
    }

    private void confirmContentAfterStitch(String filename, long expectedSize, PutContentHandler.PutContentState state)
    {
        // When confirmation is disabled for the area the method returns at once. Otherwise there
        // are up to retryCount+1 attempts: with a retry count of 2, three attempts and two sleeps.
        if (UploadConfirmation.isEnabled(getStorageAreaId()))
        {
            UploadConfirmation uc = UploadConfirmation.getInstance(getStorageAreaId());
            int retryCount = uc.getRetryCount();
            long retryDelayMs = uc.getRetyDelayMs();

            Duration elp = uc.getPchDuration();

            while (true)
            {
                boolean fileStatus = false;
                try
                {
                    // The timer is started before connecting and stopped only after a send that
                    // returned without an exception.
                    if (elp != null)
                        elp.start();
                    uc.connect();
                    fileStatus = uc.sendFileConfirmation(getStorageAreaId(), filename, expectedSize);
                    if (elp != null)
                        elp.stop(true);
                }
                catch(Throwable t)
                {
                    Event pchExceptions = uc.getPchExceptions();
                    if (pchExceptions != null)
                        pchExceptions.recordEvent();
                    
                    // Release the socket, so that we open a new connection
                    //  from the pool on retry.  Force the release even though
                    //  we are in an exception state because we could have a 
                    //  incomplete cycle with the socket.
                    
                    UploadConfirmation.releaseNoException(uc, false);
                    // A thrown attempt releases the connection forcibly and drops the instance;
                    // with retries left the code below skips the status checks and sleeps.
                    uc = null;

                    if (retryCount <= 0)
                    {
                        // Throw error on uploads if content confirmation fails 
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR,
                            "Content Confirmation threw an exception: " + t.getLocalizedMessage());
                    }
                }
                if (uc != null)
                {
                    int failureCode = 0;
                    String failureText = null;
                    long failureFileLength = 0;
                    
                    if ( fileStatus == false)
                    {
                        Event pchFailures = uc.getPchFailures();
                        if (pchFailures != null)
                            pchFailures.recordEvent();
                        // Failure details are read only on the last attempt, before the instance
                        // is released.
                        if (retryCount <= 0)
                        {
                            failureCode = uc.getFailureCode();
                            failureText = uc.getFailureText();
                            failureFileLength = uc.getFailureFileLength();
                        }
                    }

                    // Released normally after each attempt that did not throw, whether the file
                    // was confirmed or not.
                    UploadConfirmation.releaseNoException(uc, true);
                    uc = null;
                    
                    if (fileStatus)
                        return;
                    // On the last attempt a not-found code and a size code are mapped to the
                    // matching validation errors; any other code becomes an internal error with
                    // the code and text.
                    if (retryCount <= 0)
                    {
                        // Content confirmation failure on last retry.
                        if (failureCode == UploadConfirmationRequest.ERROR_FILE_NOT_FOUND)
                        {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND, new Object[]
                                { state.getActualObjectId(), Integer.toString(state.getTempSeqNo()), state.getRetrievalName() }, 
                                ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT, new Object[]
                                { filename });
                        }
                        if (failureCode == UploadConfirmationRequest.ERROR_FILE_SIZE)
                        {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE, new Object[]
                                { Long.toString(expectedSize), Long.toString(failureFileLength), 
                                  state.getActualObjectId(), Integer.toString(state.getTempSeqNo()), state.getRetrievalName() }, 
                                ExceptionContext.CONTENT_VALIDATION_FILE_CONTENT, new Object[]
                                { filename });
                        }
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR,
                            "Content Confirmation failed: " + filename + " : " + failureCode + " : " + failureText);
                    }
                }

                // Sleep and retry file confirmation.
                
                retryCount--;
                try
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("content confirmation failed, sleeping " + retryDelayMs + " ms, remaining retry attempts=" +
                                retryCount);
                    }
                    Thread.sleep(retryDelayMs);
                }
                catch(InterruptedException ic)
                {
                }
                // Each retry uses a fresh instance, since the previous one was released or
                // dropped.
                uc = UploadConfirmation.getInstance(getStorageAreaId());
            }
        }
    }

    private static Id fakeIdFromElement(ContentElementInfo cei)
    {
        // Uses the element's content signature, so identical content always maps to the same queue
        // id.
        return fakeIdFromSignature(cei.getSignature());
    }

    public static Id fakeIdFromSignature(byte[] signature)
    {
        // The id is the first 16 signature bytes; a signature shorter than 16 bytes makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] idBytes = new byte[16];
        System.arraycopy(signature, 0, idBytes, 0, 16);
        return new Id(idBytes);
    }

    private Duration getPchFileRename()
    {
        // Looked up fresh on each call and started at once; null when PCH is not running or no
        // duration is found, so callers check before stopping it.
        Duration pchFileRename = null;
        if (PCH.isRunning)
        {
            pchFileRename = PCH.lookupDurationByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(), 
                "Files Renamed/Finalized", "Duration");
        }
        if (pchFileRename != null)
            pchFileRename.start();
        return pchFileRename;
    }

    private void incrPchFileRenameFailures()
    {
        // Looked up only while PCH is running and no event is cached yet; once found it is reused.
        if (PCH.isRunning && pchFileRenameFailure == null)
        {
            pchFileRenameFailure = PCH.lookupEventByObjectStore(
                getObjectStoreName(), getStorageArea().get_DisplayName(), "File Rename Failures");
        }
        if (pchFileRenameFailure != null)
            pchFileRenameFailure.recordEvent();
    }

    private Duration getPchFileDelete()
    {
        Duration pchFileDelete = null;
        if (PCH.isRunning)
        {
            // Same lookup-and-start pattern as getPchFileRename, under the delete counter names.
            pchFileDelete = PCH.lookupDurationByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(), "Files Deleted", "Duration");
        }
        if (pchFileDelete != null)
            pchFileDelete.start();
        return pchFileDelete;
    }

    private void incrFileDeleteFailures()
    {
        // Same lazy lookup as the rename failure event, cached in pchFileDeleteFailure.
        if (PCH.isRunning && pchFileDeleteFailure == null)
        {
            pchFileDeleteFailure = PCH.lookupEventByObjectStore(
                getObjectStoreName(), getStorageArea().get_DisplayName(), "File Deletion Failures");
        }
        if (pchFileDeleteFailure != null)
            pchFileDeleteFailure.recordEvent();
    }

    public String checkFilename4x(Id objId, int seqNo, long expectedSize)
    {
        String filename4x = null;
        
        // Throws when the object is missing, the sequence number is absent or the content size
        // differs from expectedSize.
        ContentElementInfo cei = getCEIFromEngineObject(objId, seqNo, expectedSize);
        
        Id uploadId = cei.getUploadId();
        // Returns a path only for elements without an upload id; any element with one gives null.
        if (uploadId == null)
        {
            filename4x = getPathAndFile(objId, cei, cei.getRetrievalName());
        }
        
        return filename4x;
    }

    /**
     * This returns the signature and stored content id of a content element from an engine object.
     */
    public ContentElementInfo getCEIFromEngineObject(Id objId, int ceseqno, long elementSize)
    {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(getObjectStoreId());

        EngineRuntimeException docException = null;
        
        // First try to get the object with Document class, if that fails, try
        // Annotation.
        
        ClassInfo classInfo = osc.getClassInfo("Document");
        // The object is loaded as a Document first, and the error is kept in case the Annotation
        // attempt also fails.
        try
        {
            ContentElementInfo info = getCEIFromEngineObject(objId, classInfo, ceseqno, osc, elementSize);
            return info;
        }
        catch(EngineRuntimeException e)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getCEIFromEngineObject, object failed to load as a Document, id="+objId+
                                            ", error="+e.getLocalizedMessage()+", will attempt to load as Annotation");
            }
            docException = e;
        }

        classInfo = osc.getClassInfo("Annotation");

        try
        {
            ContentElementInfo info = getCEIFromEngineObject(objId, classInfo, ceseqno, osc, elementSize);
            return info;
        }
        catch(EngineRuntimeException e)
        {
            // When both attempts report object not found, the Document error is thrown.
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND &&
                docException.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("getCEIFromEngineObject, object failed to load as a Document/Annotation, id="+objId+
                                                    ", error="+e.getLocalizedMessage()+", will throw OBJECT NOT FOUND exception");
                }
                throw docException;
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("getCEIFromEngineObject, object failed to load as a Document/Annotation, id="+objId+
                                                    ", error="+e.getLocalizedMessage()+", will throw some exception");
                }
                
                // Prefer the exception that is not object-not-found
                if (docException.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                    throw docException;
                
                throw e;
            }
        }
    }

    private Id getUploadIdFromEngineObject(Id objId, Id objClassId, int ceseqno)
    {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(getObjectStoreId());
        ClassInfo classInfo = osc.getClassInfo(objClassId);
        // The known class is used directly, and -1 skips the content-size check.
        ContentElementInfo info = getCEIFromEngineObject(objId, classInfo, ceseqno, osc, -1);
        return info.getUploadId();
    }

    private ContentElementInfo getCEIFromEngineObject(Id objId, ClassInfo classInfo, int ceseqno, ObjectStoreCache osc, long elementSize)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getCEIFromEngineObject, objId=" + objId +
                ", classname="+classInfo.getSymbolicClassName()+", seqno=" + ceseqno +
                ", elementSize="+elementSize);
        }

        PropertyFilter selectPf = new PropertyFilter();
        
        // Only the content element properties are requested, enough to rebuild element info for
        // the wanted sequence number.
        selectPf.addIncludeProperty(1, null, null, "ContentElements", null);
        selectPf.addIncludeProperty(1, null, null, "ContentType", null);
        selectPf.addIncludeProperty(1, null, null, "ContentSize", null);
        selectPf.addIncludeProperty(1, null, null, "RetrievalName", null);

        selectPf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
        
        // Retrieve the object with security checking disabled.

        EngineObjectImpl o = null;
        // Security checks are disabled only for this retrieval; the previous setting is restored
        // in finally even if retrieval throws.
        boolean prevState = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try
        {
            o = (EngineObjectImpl)IndependentClassRetriever.getObjectById(osc, classInfo, objId, selectPf, selectPf, true, false);
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(prevState);
            // The call context is closed after every retrieval, success or not.
            CallState.getCallContext().close();
        }

        if (o == null)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getCEIFromEngineObject, the object [" + objId + "] doesn't exist, classname=" +
                                                classInfo.getSymbolicClassName());
            }

            // A null object is reported as not found only when the row is confirmed absent; if the
            // row is still there an internal error is thrown instead.
            if(confirmObjectNotFound(objId, classInfo))
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                                 ExceptionContext.E_OBJECT_IDENTIFICATION, 
                                                 new Object[]{objId, classInfo.getSymbolicClassName()});
            else
            {
                // The row still exists, so don't report object-not-found (which would
                //  lead to deletion of the file).
                
                if(logger.isDetailTraceEnabled())
                    logger.traceDetail("IndependentClassRetriever.getObjectById returned null for object "+objId+" (" +
                        classInfo.getSymbolicClassName()+") but the row appears to exist in the "+classInfo.getTableName()+" table, "+
                        "will throw an internal error to prevent deletion of the related file");
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                       ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[]{objId, classInfo.getSymbolicClassName()});
            }
        }

        ContentElementInfo info = null;
        ContentElementList ceList = null;
        if (o instanceof Document)
            ceList = ((Document) o).get_ContentElements();
        else if (o instanceof Annotation)
            ceList =  ((Annotation) o).get_ContentElements();
        else
        {
            logger.error(
                "getCEIFromEngineObject, the object [" + objId + "] isn't a Document or " +
                "an Annotation, this is unexpected, className="+o.getClassName());
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                   ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[]{objId, classInfo.getSymbolicClassName()});
        }
        
        // The first content transfer whose sequence number matches is taken; other element kinds
        // are skipped.
        if (ceList != null)
        {
            Iterator it = ceList.iterator();
            while(it.hasNext())
            {
                ContentElement ce = (ContentElement)it.next();
                
                if (ce instanceof ContentTransfer)
                {

                    ContentTransfer ct = (ContentTransfer) ce;
                    if (ct.get_ElementSequenceNumber().intValue() == ceseqno)
                    {
                        info = ContentElementInfo.fromContentElement(ct);
                        // A non-negative elementSize must equal the element's content size, or an
                        // internal error is thrown; -1 disables the check.
                        if (elementSize >= 0 && info.getContentSize() != elementSize)
                        {
                            logger.error("getCEIFromEngineObject, the element size [" + info.getContentSize() + "] doesn't match " +
                                         "the validation size ["+elementSize+"] for id="+objId);
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                                   ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[]{objId, classInfo.getSymbolicClassName()});
                        }
                        
                        // Break as soon as we find the correct sequence number

                        break;
                    }
                }
            }
        }
        
        if (info == null)
        {
            // Didn't find the element sequence number in the list, then fail out.
            logger.error("getCEIFromEngineObject, the element sequence number [" + ceseqno + "] was not found " +
                         "on the object, assume deleted from reservation, id="+objId);
            // A missing sequence number is reported as object not found, so finalize roll-forward
            // treats it like a deleted object.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                   ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[]{objId, classInfo.getSymbolicClassName()});
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getCEIFromEngineObject, found object [" + objId + "] uploadId=" + info.getUploadId() +
                    ", size=" + info.getContentSize());
        }

        return info;
    }

    private boolean confirmObjectNotFound(Id objectId, ClassInfo classInfo)
    {
        // When Content.Cleanup.ConfirmObjectNotFound is false no query runs and not-found is
        // always confirmed.
        if(!ConfigValueLookup.getValueAsBoolean("Content.Cleanup.ConfirmObjectNotFound", true))
            return true;

        DBStatement stmt = null;
        DBContext dbC = CallState.getCallContext().getDBContext(getObjectStoreId());
        try
        {
            // Qualified table name like [dbo.DocVersion].
            String tableName = dbC.getQualifiedTableName(classInfo);
            // Checks the class's own table directly; any row with the id keeps the not-found from
            // being confirmed.
            String sql = "SELECT object_id FROM " + tableName + " WHERE object_id = ?";
            
            stmt = new DBStatement(dbC);
            stmt.addSQL(sql);
            stmt.addInBinding(objectId);
            DBResult r = stmt.execute();
            if(r.nextRow())
            {
                // found a row, don't confirm object-not-found
                
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("confirmObjectNotFound, row exists in table [" + tableName +
                       "] for object id: "+objectId+", cannot confirm object-not-found");
                }
                return false;
            }
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("confirmObjectNotFound, row doesn't exists in table [" + tableName +
                    "] for object id: "+objectId+", object-not-found confirmed");
            }
        }
        finally
        {
            // The statement and the context obtained here are both closed whatever the query
            // outcome.
            if(stmt != null)
                stmt.close();
            dbC.close();
        }
        return true;
    }

    // GCD changed
    
    private static synchronized void handleGCDChanges()
    {
        // Synchronized on the class, so concurrent GCD updates apply the new cap one at a time
        // after the shared configuration is refreshed.
        ContentConfigHelper.refreshContentConfigGCD();        
        
        int curInboundFileNameCacheMaxEntries = 
            ContentConfigHelper.getIntValue(
                GCDAttributeId.INBOUND_FILE_NAME_CACHE_MAX_ENTRIES, 
                DEFAULT_INBOUND_FILE_NAME_CACHE_MAX_ENTRIES);

        // Only a changed value is applied. A change from 2048 to 0 shrinks the cache, and the
        // field update stops all later adds, which check for a cap above 0.
        if(curInboundFileNameCacheMaxEntries != inboundFileNameCacheMaxEntries)
        {
            logger.traceDetail("Resetting inbound filename cache max entries to " + curInboundFileNameCacheMaxEntries);
            inboundFileNameCache.setMaxEntries(curInboundFileNameCacheMaxEntries);
            inboundFileNameCacheMaxEntries = curInboundFileNameCacheMaxEntries;
    
        }
    }

    private static class FileContentAreaGCDListener implements GCDListener
    {
        public void gcdUpdated()
        {
            // Delegates to the static handler, so the listener itself keeps no state.
            handleGCDChanges();
        }
    }

    /********
     * Entry in inbound filename cache used to reduce the number
     * of database lookups on the ContentQueue table when multiple
     * calls are made to retrieve the same content element.
     */
    class InboundFileNameCacheEntry extends CacheEntry
    {
        /**
         * Returned by getId as the cache key, so find with a finalized path matches this entry.
         */
        private String finalizedFileName = null;
        private String inboundFileName = null;
        /**
         * -1 means the size was never set; finalizePutContent and copyElementToInbound set it,
         * getInboundFileName does not.
         */
        private double contentSize = -1;

        public InboundFileNameCacheEntry(String finalizedFileName, String inboundFileName)
        {
            this.finalizedFileName = finalizedFileName;
            this.inboundFileName = inboundFileName;
        }

        public Object getId()
        {
            return finalizedFileName;
        }

        public Object getValue()
        {
            // The cached value is the inbound path that getInboundFileName hands back on a hit.
            return inboundFileName;
        }

        public String getInboundFileName()
        {
            return inboundFileName;
        }

        public void setContentSize(double contentSize)
        {
            this.contentSize = contentSize;
        }

        public double getContentSize()
        {
            return contentSize;
        }
    }

    private static class TempFileCleanupListener implements PrivilegedExceptionAction
    {
        /**
         * The duplicate inbound file left behind when single-instanced content was already stored.
         */
        private File tempFile;

        TempFileCleanupListener(File tempFile)
        {
            this.tempFile = tempFile;
        }

        /**
         * Deletes the file and ignores whether the delete worked; any Throwable is logged and not
         * rethrown, and the action always returns null.
         */
        public Object run()
        {
            try
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("TempFileCleanupListener delete file: " + tempFile.getPath());
                }
                tempFile.delete();
            }
            catch (Throwable t)
            {
                logger.warn("Exception cleaning up temp file: " + tempFile.getPath(), t);
            }
            return null;
        }
    }
}
