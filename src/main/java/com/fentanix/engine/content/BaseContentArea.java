package com.fentanix.engine.content;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.ContentIntegrityOption;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.RetentionPeriod;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAdvancedStorageAreaImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.BlockedCompression;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ContentSignature;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UtilityMap;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.queueitem.ContentQueueDispatcher;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Cipher;

/**
 * Base class for all FileNet Content Manager SPI providers.
 */
public abstract class BaseContentArea
{
   private static final Logger logger = Logger.getLogger(BaseContentArea.class, SubSystem.ContentStorage);

   private static Perflog perfLogger = Perflog.Instance();

   /**
    * Operation codes passed to testOperationSuccess as operationType.
    */
   public static final int DELETE_OPERATION = 0;

   public static final int LOCKDOWN_OPERATION = 1;

  public static final String PROPAGATED_DELETE = "@PROPAGATEDDELETE";

   public static final long RETRIEVAL_TIMEOUT_NONE = -1;
   public static final long CONTENT_UPLOAD_STREAM_TTL_DEFAULT = 5000;

   protected BaseContentArea(StorageAreaImpl sa)
   {
      this(sa, false);
   }

   protected BaseContentArea(StorageAreaImpl sa,
                             boolean isStagingArea)
   {
      // Values absent from the storage area leave the field defaults: no duplicate suppression,
      // encryption or compression, key index 0, threshold 80 and no integrity options.
      objectStoreId = sa.getObjectStoreReference().getObjectId();
      storageAreaId = sa.get_Id();
      storageArea = sa;
      stagingArea = isStagingArea;

      // Initialize duplication properties
      Boolean val = sa.get_DuplicateSuppressionEnabled();
      if (val != null) {
         sisEnabled = val.booleanValue();
      }
      sisTableName = sa.getInternalRefcountTableName();

      // Initialize encryption properties
      val = sa.get_EncryptionEnabled();
      if (val != null) {
         encryptionEnabled = val.booleanValue();
      }
      Integer kiVal = sa.getInternalKeyIndex();
      if (kiVal != null) {
         keyIndex = kiVal.intValue();
      }

      // Initialize compression properties
      val = sa.get_CmCompressionEnabled();
      if (val != null) {
         compressionEnabled = val.booleanValue();
      }
      Integer thresVal = sa.get_CmCompressionThresholdPercent();
      if (thresVal != null) {
         compressionThreshold = thresVal.intValue();
      }

      // Initialize signature properties
      Integer valInt = sa.get_CmContentIntegrityOptions();
      if (valInt != null) {
         // integrityOptions must be assigned before signatureEnabled is derived from it.
         // signatureEnabled stays false when the options are null.
         integrityOptions = valInt.intValue();
         signatureEnabled = integrityOptionEnabled(ContentIntegrityOption.COMPUTE_CONTENT_SIGNATURE);
      }
   }

   public final Id getObjectStoreId()
   {
      return objectStoreId;
   }

   /**
    * Return the fixed content device id.
    */
   public Id getFixedContentDeviceId()
   {
      return null;  // Default implementation.
   }

   protected final String getObjectStoreName()
   {
      // The name is read from the GCD once and then reused. It stays null when there is no object
      // store id.
      if (objectstoreName == null && objectStoreId != null) {
         GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
         objectstoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
      }
      return objectstoreName;
   }

   public final Id getStorageAreaId()
   {
      return storageAreaId;
   }

   public final StorageAreaImpl getStorageArea()
   {
      return storageArea;
   }

   /**
    * In legacy mode this also applies automatic status changes. Breached limits never reject the
    * current request: the area moves to FULL or CLOSED (or only a warning is logged), and this
    * call still returns normally. Only the status test throws, with
    * CONTENT_SA_STORAGE_AREA_NOT_OPEN.
    */
   public final void verifyContentCreation(int numElements, long totalSizeBytes)
   {
      // Skip operations on initialized staging areas.
      if ( isStagingArea() ) {
         return;
      }

      StorageAreaImpl sa = getStorageArea();
      String saName = sa.getProperties().getStringValue("DisplayName");
      if(saName == null)
      {
          saName = sa.get_Id().toString();
      }
      logger.traceDetail("verifyContentCreation: legacySAPolicy="+legacySAPolicy
                         +", storageArea="+saName
                         +", status="+sa.get_ResourceStatus());

      /////////////////////////////////////////////////////////////////////////////////////////
      // Without the legacy policy (or for advanced areas) only an open area is accepted.
      /////////////////////////////////////////////////////////////////////////////////////////

      if ( !legacySAPolicy || isAdvancedArea() )
      {            
         // Fail if not open resource.
         if ( false == ResourceStatus.OPEN.equals(sa.get_ResourceStatus()) )
         {
            // On this path STANDBY is rejected as well. Only the legacy path below accepts it.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN,
                                             new Object[] {saName,
                                                           sa.get_ResourceStatus()});
         }

         return;
      }

      /////////////////////////////////////////////////////////////////////////////////////////
      // Perform usage policy checks for legacy use cases
      /////////////////////////////////////////////////////////////////////////////////////////

      {
         logger.traceDetail("verify content can be created in storageArea="+saName
               +" for content with numElements="+numElements
               +" and totalSizeBytes="+totalSizeBytes);

         //====================================================================
         // Perform automatic status transitions if applicable.
         //====================================================================
         boolean autoTransition = true;
         // A pending requested transition is consumed here, at most once. It is applied before the
         // status test, so the new status decides whether this request is accepted.
         ResourceStatus toStatus = getAutoTransitionToStatus();
         if ( toStatus != null )
         {
            String msg = ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS.toString(
                                                new Object[] {saName,
                                                toStatus.toString()});
            logger.warn(msg);

            logger.traceDetail("verifyContentCreation performing auto status state change: "+storageAreaId);
            setResourceStatus(toStatus);

            // A transition was already performed, don't transition again below.
            autoTransition = false;
         }

         // Fail if not open or standby resources.
         if ( false == ResourceStatus.OPEN.equals(sa.get_ResourceStatus()) &&
              false == ResourceStatus.STANDBY.equals(sa.get_ResourceStatus()))
         {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN,
                                             new Object[] {saName,
                                                           sa.get_ResourceStatus()});
         }
         else if (ResourceStatus.STANDBY.equals(sa.get_ResourceStatus())) {
            // STANDBY status, no automatic transitions allowed.
            autoTransition = false;
            // In STANDBY, limit breaches below only log a warning and never change the status.
            logger.traceDetail("area is standby, allowing content to be added");
         }

         //=====================================================================
         // Perform limit checking for content element count, max content size, and any closure.
         //======================================================================
         long curTime = System.currentTimeMillis();
         
         // A maximum that is absent, null, zero or negative disables that check.
         boolean checkCount = sa.getProperties().isPropertyPresent("MaximumContentElements")
                              && null != sa.get_MaximumContentElements() && sa.get_MaximumContentElements().longValue() > 0;
         boolean checkSize = true == sa.getProperties().isPropertyPresent("MaximumSizeKBytes")
                              && null != sa.get_MaximumSizeKBytes() && sa.get_MaximumSizeKBytes() > 0.0;
           
         //==================================================================
         // If a maximum count or size is set (or PCH is running) then refresh
         // usage counters.
         //==================================================================
         if ( checkCount || checkSize || PCH.isRunning )
         {
            refreshStats(curTime, -1, -1, -1, -1);

            // Check for max content element count reached.
            if ( checkCount )
            {
               // The new elements are not yet in accumulatedCounters, which only holds committed
               // changes, so numElements is added explicitly. Example: 990 at refresh, 5
               // accumulated and 5 new against a maximum of 1000 gives 1000 ≥ 1000, and the area
               // turns FULL on reaching the limit.
               long newCount =  contentElementCount + accumulatedCounters.getElementCount() + numElements;
               if (newCount >= sa.get_MaximumContentElements().longValue())
               {
                  if ( autoTransition )
                  {
                     EngineRuntimeException ert = new EngineRuntimeException( ExceptionCode.CONTENT_SA_EXCEEDED_MAX_COUNT,
                                                                              new Object[] {saName,
                                                                                            sa.get_MaximumContentElements()},
                                                                              ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
                                                                              new Object[] {saName,
                                                                                            ResourceStatus.FULL.toString()});

                     // Log the exceeded limit and transition the area to FULL.
                     logger.logError(ert);
                     // FULL is neither OPEN nor STANDBY, so the status test above rejects content
                     // once this status is seen. The content of this call is still accepted.
                     setResourceStatus(ResourceStatus.FULL);
                  }
                  else
                  {
                     String msg = ExceptionCode.CONTENT_SA_EXCEEDED_MAX_COUNT.toString(
                                                         new Object[] {saName,
                                                                       sa.get_MaximumContentElements()});
                     logger.warn(msg);
                  }
               }
            }

            // Check for max content size reached.
            if ( checkSize )
            {
               // The request size is converted with integer division: 1500 bytes adds 1 KB and
               // anything under 1024 bytes adds 0. The accumulated KB value is truncated as well.
               long newSize = contentElementKBytes + (long)accumulatedCounters.getElementSize() + (totalSizeBytes / 1024);
               if (newSize >= sa.get_MaximumSizeKBytes().longValue())
               {
                  if ( autoTransition )
                  {
                     EngineRuntimeException ert = new EngineRuntimeException( ExceptionCode.CONTENT_SA_EXCEEDED_MAX_SIZE,
                                                                              new Object[] {saName,
                                                                                            sa.get_MaximumSizeKBytes()},
                                                                              ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
                                                                              new Object[] {saName,
                                                                                            ResourceStatus.FULL.toString()});

                     // Log the exceeded limit and transition the area to FULL.
                     logger.logError(ert);
                     setResourceStatus(ResourceStatus.FULL);
                  }
                  else
                  {
                     String msg = ExceptionCode.CONTENT_SA_EXCEEDED_MAX_SIZE.toString(
                                                        new Object[] {saName,
                                                                      sa.get_MaximumSizeKBytes()});
                     logger.warn(msg);
                  }
               }
            }
         }

         //=========================================================
         // Check for closure date exceeded.
         //=========================================================
         if ( true == sa.getProperties().isPropertyPresent("ClosureDate") &&
              null != sa.get_ClosureDate() )
         {
            Date closureDate = sa.get_ClosureDate();
            Date currentDate = new Date(curTime);
            // The closure date counts as passed when compareDates ranks the current date above it.
            // curTime is the same instant used for the counter refresh.
            if (DateCompare.compareDates(currentDate, closureDate) > 0)
            {
               if ( autoTransition )
               {
                  EngineRuntimeException ert = new EngineRuntimeException( ExceptionCode.CONTENT_SA_EXCEEDED_CLOSURE_DATE,
                                                                           new Object[] {saName,
                                                                                         sa.get_ClosureDate()},
                                                                           ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
                                                                           new Object[] {saName,
                                                                                         ResourceStatus.CLOSED.toString()});

                  // Log the exceeded date and transition the area to CLOSED.
                  logger.logError(ert);
                  setResourceStatus(ResourceStatus.CLOSED);
               }
               else
               {
                  String msg = ExceptionCode.CONTENT_SA_EXCEEDED_CLOSURE_DATE.toString(
                                                                                        new Object[] {saName,
                                                                                                      sa.get_ClosureDate()});
                  logger.warn(msg);
               }
            }
         }
      }

      // Legacy checks completed.
      return;
   }



   protected final void setResourceStatus(ResourceStatus newStatus)
   {
      boolean original;
      // Both switches return the previous setting, which the finally block restores, so the
      // caller's context is unchanged even when save throws.
      original = CallState.getCallContext().getExecutionValues().setAllowResourceStatusChange(true);
      boolean securityCheckingDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
      try
      {
         // A separate StorageArea instance is created for the update and saved without refresh.
         // The storageArea held by this object is not modified here.
         ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(),
                                                          getObjectStoreId());
         StorageArea sa = Factory.StorageArea.getInstance(os, getStorageAreaId());
         sa.set_ResourceStatus(newStatus);
         sa.save(RefreshMode.NO_REFRESH);
      }
      finally
      {
         CallState.getCallContext().getExecutionValues().setAllowResourceStatusChange(original);
         CallState.getCallContext().setSecurityCheckingDisabled(securityCheckingDisabled);
      }
   }

   /**
    * Retrieves a content element as a stream.
    *
    * @param objId  The objectId of the object containing the content.
    * @param objClassId  The object class id of the object containing the content.
    * @param isUpgradedObject True if repairing an upgraded object.
    * @param cei  ContentElementInfo for the requested content element.
    * @param retrievalName  The retrieval name for the content element or null if not set.
    * @param contentSize the expected size of the content in bytes,
    *                    or MAX_VALUE if the size is not known.
    * @param referralBlob The referral object or null if the local object.
    *
    * @return Input stream for the content.
    */
   public abstract InputStream retrieve(Id objId, Id objClassId, boolean isUpgradedObject, ContentElementInfo cei, String retrievalName,
                                        long contentSize, byte[] referralBlob);

   /**
    * Retrieves a group of content elements as files.
    *
    * @param objId the id of the object containing the content to be retrieved
    * @param objClassId  The object class id of the object containing the content.
    * @param isUpgradedObject True if repairing an upgraded object.
    * @param referralBlob The referral object or null if the local object.
    * @param ceis ContentElementInfo for each requested content element.
    * @param retrievalNames the retrieval names for the content (or null if not set)
    * @param tempDirectory the directory into which the files are to be written,
    *                      the directory is guaranteed to exist
    * @param forceFlag true if temporary files are to be regenerated
    *
    * @return an array of the names of the temporary files
    */
   public GetFilenamesResult[] getFilenames(final Id objId, Id objClassId, boolean isUpgradedObject, byte[] referralBlob,
                                            final ContentElementInfo[] ceis, final String[] retrievalNames,
                                            final String tempDirectory, final boolean forceFlag)
   {
      // Delegate with a retrieval timeout of 0.
      return getFilenames( objId, objClassId, isUpgradedObject, referralBlob, ceis, retrievalNames,
                           tempDirectory, forceFlag, 0L );
   }


   /**
    * Retrieves a group of content elements as files.
    *
    * @param objId the id of the object containing the content to be retrieved
    * @param objClassId  The object class id of the object containing the content.
    * @param isUpgradedObject True if repairing an upgraded object.
    * @param referralBlob The referral object or null if the local object.
    * @param ceis ContentElementInfo for each requested content element.
    * @param retrievalNames the retrieval names for the content (or null if not set)
    * @param tempDirectory the directory into which the files are to be written,
    *                      the directory is guaranteed to exist
    * @param forceFlag true if temporary files are to be regenerated
    * @param retrievalTimeout the default timeout to wait for the content to be retrieved.
    *
    * @return an array of the names of the temporary files
    */
   public abstract GetFilenamesResult[] getFilenames(final Id objId, Id objClassId, boolean isUpgradedObject, byte[] referralBlob,
                                            final ContentElementInfo[] ceis, final String[] retrievalNames,
                                            final String tempDirectory, final boolean forceFlag, long retrievalTimeout);

   /**
    * Retrieves a content element as an object suitable for conversion.  It will be
    * a Java File for a file based retriever, and a stream for non-file based retrieval devices.
    * @param objId the id of the object containing the content
    * @param objClassId  The object class id of the object containing the content.
    * @param isUpgradedObject True if repairing an upgraded object.
    * @param cei the ContentElementInfo for the element
    * @param retrievalName the retrieval name or null if n/a
    * @param contentSize the expected size of the content in bytes
    * @param referralBlob The referral object or null if the local object.
    *
    * @return the file (if applicable)
    */
   public abstract Object retrieveForConversion(Id objId, Id objClassId, boolean isUpgradedObject, ContentElementInfo cei,
                                                String retrievalName, long contentSize, byte[] referralBlob);

   /**
    * Returns the fully qualified path to the directory used for staging
    * content uploads. The rules for creating the path are:
    *
    * <div class=indent>
    * <ul>
    * <li>Do not end the path with a separator;</li>
    * <li>Use a separator appropriate to the machine being used
    *     (see java.io.File.separator);</li>
    * <li>Make sure all the directories in the path exist;</li>
    * <li>Make sure the staging area method can read and write files in the
    *     specified directory.</li>
    * </ul>
    * </div>
    *
    * @return the inbound directory specific to the staging area
    */
   public abstract String getInboundDirectory();

   /**
    * Returns the fully qualified path to the file system directory used for storing
    * system content metadata.
    *
    * @return the system directory path
    */
   public abstract String getSystemDirectory();

   /**
    * Starts a new upload of chunked content. Returns a new upload ID. Some storage devices
    * do not support external states, and they can use the default implementation. Upload IDs
    * should not be reused.
    *
    * @param uploadParameters the content area specific parameters.
    * @return the new upload ID
    */
   public Id startNewUpload(Map<String, String> uploadParameters)
   {
      // Each call returns a new id, so two uploads never share one.
      return Id.createId();
   }

   /**
    * Translate an objectId, uploadId, and offset into a chunk file name.
    * The file name will be "FN" followed by objectId, uploadId, "-" and offset.
    *
    * @param objId the ID for the object associated with this upload
    * @param tempId the temporary ID for this chunked upload
    * @param offset the offset from the start of the file to this chunk
    * @param inboundDirectories Number of inbound subdirectories to create.
    * @return the full pathname of the chunk file
    */
   protected final String getInboundChunkPathAndFile(Id objId,
                                                Id tempId,
                                                long offset,
                                                int inboundDirectories)
   {
      // Example, with a "/" separator: inbound "/in", 10 subdirectories, id bytes summing to 1234
      // and offset 65536 give "/in/I4/FN<objId><tempId>-65536". This is getInboundPathAndFile plus
      // "-" and the offset.
      String inbound = getInboundDirectory();
      StringBuffer sb = new StringBuffer(inbound.length() + 128);
      sb.append(inbound);
      sb.append(inboundDirectoryHash(objId, inboundDirectories));
      sb.append(File.separator);
      sb.append("FN");
      sb.append(objId);
      sb.append(tempId);
      sb.append("-");
      sb.append(offset);
      return sb.toString();
   }

   /**
    * Make up a temporary filename.
    *
    * @param objId  the object id of the document
    * @param seqNo the sequence number of the content element
    * @param retrievalName the retrieval name for the content element (nullable)
    * @return The name of the temporary file.
    */
   protected final String getTempFilename(Id objId, Id tempId, int seqNo, String retrievalName,
                                    final String tempDirectory)
   {
      StringBuffer filename = new StringBuffer(tempDirectory.length() + 256);
      filename.append(tempDirectory);
      filename.append(File.separator);
      filename.append("FN");
      filename.append(objId);
      filename.append(tempId);
      filename.append("-");
      filename.append(seqNo);
      // The extension comes from the retrieval name, is trimmed, and is dropped when empty. With
      // seqNo 2 and extension "pdf" the name ends in "-2.pdf".
      String extension = getExtension(retrievalName);

      if ( extension != null )
      {
         extension = extension.trim();

         if ( extension.length() > 0 )
         {
            filename.append(".");
            filename.append(extension);
         }
      }

      if (logger.isDetailTraceEnabled()) logger.traceDetail("temp filename=[" + filename.toString() + "]");
      return filename.toString();
   }

   protected final void valGetFilenames(   Id objId, Id objClassId, byte[] referralBlob,
                                      final ContentElementInfo[] ceis,
                                      final String[] retrievalNames,
                                      final String tempDirectory, final boolean forceFlag)
   {
      boolean islog = logger.isDetailTraceEnabled();
      if (islog) {
         logger.traceDetail("valGetFilenames areaId=[" + getStorageAreaId() + "]");
         logger.traceDetail("objId=[" + objId + "] objClassId=[" + objClassId + "]");
         logger.traceDetail("forceFlag=" + forceFlag + " tempDirectory=[" + tempDirectory + "]");
         if (referralBlob != null) logger.traceDetail("referralBlob length=" + referralBlob.length);
         else logger.traceDetail("referralBlob is null");
         logger.traceDetail("CEI count=" + ceis.length + " retrievalName count=" + retrievalNames.length);
         for (int i = 0; i < ceis.length; i++) {
            logger.traceDetail(i + " seqNo=" + ceis[i].getElementSeqNo());
         }
         for (int i = 0; i < retrievalNames.length; i++) {
            logger.traceDetail(i + " retrievalName=[" + retrievalNames[i] + "]");
         }
      }

      // Both arrays must be non-null and of equal, non-zero length, and a temp directory must be
      // given; otherwise E_INVALID_ARGUMENT is thrown.
      if (ceis == null
       || retrievalNames == null
       || ceis.length != retrievalNames.length
       || ceis.length < 1
       || tempDirectory == null) {
         throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT);
      }
   }

   public static class CopyResult {
      private long contentSize;     // Uncompressed size
      private long compressedSize;  // 0 if not compressed
      protected CopyResult(long contentSize, long compressedSize) {
         this.contentSize = contentSize;
         this.compressedSize = compressedSize;
      }
      public long getContentSize() {
         return contentSize;
      }
      public long getCompressedSize() {
         return compressedSize;
      }
      /**
       * Example: contentSize 1000 and compressedSize 400 give 400; compressedSize 0 gives 1000.
       */
      public long getSizeOnDisk() {
         return compressedSize > 0 ? compressedSize : contentSize;
      }
   }

   /**
    * Copies data from one stream to another. Doesn't close either stream
    *
    * @param content  the source content
    * @param out the destination stream
    * @param signature content signature object for checksumming, may be null if checksumming is not requested
    * @param cipher if non null, data will be encrypted using the supplied cipher object
    * @param cryptoErrorContext detailed error context for encrypt/decrypt of data
    * @param tryCompression if true attempt to compress the data
    */
   public final CopyResult copyStreamToStream(InputStream content, OutputStream out,
                                              ContentSignature signature, Cipher cipher,
                                              String cryptoErrorContext,
                                              boolean tryCompression)
      throws IOException
   {
      long totalBytes = 0;
      long compressedSize = 0;
      boolean firstChunk = true;

      // Compression support
      BlockedCompression.Writer compressionWriter = null;
      // Without compression 32768-byte blocks are used. With compression the block is
      // COMPRESSION_BLOCK_SIZE (default 262144), and the same size is passed to the compression
      // writer.
      int blockSize = 32768;
      if (tryCompression) blockSize = ContentConfigHelper.getIntValue(GCDAttributeId.COMPRESSION_BLOCK_SIZE, 262144);
      byte[] data = new byte[blockSize];
      // read may return 0 bytes without ending the stream; the loop stops only at -1.
      for(int bytesRead = content.read(data); bytesRead >= 0; bytesRead = content.read(data))
      {
         totalBytes += bytesRead;

         if (signature != null) {
            // The signature covers the plain input, before compression or encryption.
            signature.addChunk(data, 0, bytesRead);
         }

         // we are compressing this stream
         if (compressionWriter != null) {
            // Once a compression writer exists, it receives every later chunk and produces the
            // output itself, including encryption with the cipher it was given. The raw write path
            // below is then skipped.
            compressionWriter.writeChunk(data, bytesRead);
         }

         // we have not decided yet whether to compress
         else if (firstChunk && tryCompression) {

            // try to create a compression writer if the first chunk compressed sufficiently
            compressionWriter = BlockedCompression.conditionalGetWriter(data, bytesRead, out, compressionThreshold, blockSize, cipher);

            // compression was tried but did not compress the first block enough
            if (compressionWriter == null) {
               // conditionalGetWriter receives the first chunk together with out, so this loop
               // does not write that chunk itself. Only this first chunk is tested: if it does not
               // compress past compressionThreshold, the whole stream is written uncompressed.
               logger.traceDetail("BaseContentArea.copyStreamToStream tried compression but did not compress");
            }

            // note that we already checked the first block
            firstChunk = false;
         }

         // uncompressed stream
         if (compressionWriter == null) {
            if (cipher != null) {
               // cipher.update writes its output back into data. bytesRead becomes the number of
               // encrypted bytes produced, so out receives exactly that many.
               try {
                  // Encrypt in place.
                  bytesRead = cipher.update(data, 0, bytesRead, data);
               }
               catch(Throwable t) {
                  throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CRYPTOGRAPHIC_OP_FAILED,
                                      new Object[] {getObjectStoreName()},
                                      ExceptionContext.CONTENT_CRYPTO_DEST, new Object[]
                                      {cryptoErrorContext});
               }
            }

            out.write(data, 0, bytesRead);
         }
      }

      // Don't add eof processing for compressed streams.
      if (cipher != null && compressionWriter == null) {
         try {
            // doFinal releases bytes the cipher still holds at end of input. Compressed streams
            // skip this, because the compression writer owns the cipher.
            byte[] lastChunk = cipher.doFinal();
            if (lastChunk.length > 0) {
               out.write(lastChunk);
            }
         }
         catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CRYPTOGRAPHIC_OP_FAILED,
                                 new Object[] {getObjectStoreName()},
                                 ExceptionContext.CONTENT_CRYPTO_DEST, new Object[]
                                 {cryptoErrorContext});
         }
      }

      if (logger.isDetailTraceEnabled()) logger.traceDetail("streamToStream totalBytes copied=" + totalBytes);

      // No compression writer, this is not compressed
      if (compressionWriter != null) {
         // Compression statistics are recorded only for compressed streams.
         recordCompression(totalBytes, compressionWriter);
         compressedSize = compressionWriter.getCompressedSize();
      }

      // totalBytes counts input bytes, so contentSize is the plain length even when encryption
      // adds bytes. compressedSize stays 0 when the stream was not compressed.
      return new CopyResult(totalBytes, compressedSize);
   }

   /**
    * Copies data from a stream to a staging file
    *
    * @param filename The name of the file we are writing into
    * @param content the data being copied
    * @return the number of bytes copied from content
    */
   protected final long streamToFile(String filename, InputStream content)
   {
      if (logger.isDetailTraceEnabled()) logger.traceDetail("streamToFile: filename = [" + filename + "]");

      FileOutputStream out = null;
      try {

         File file = new File(filename);

         // Refuse to overwrite an existing file.
         if (file.exists()) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_ALREADY_EXISTS, filename);
         }

         out = new FileOutputStream(file);

         // Plain copy with no signature, cipher or compression, so the file holds exactly the
         // bytes read.
         CopyResult res = copyStreamToStream(content, out, null, null, null, false);
         if (logger.isDetailTraceEnabled()) logger.traceDetail("streamToFile: Closing output stream and running fd.sync() for " + filename);
         // Flush, then sync, then close, so the data is on disk before the size is returned.
         out.flush();

         // Now sync and close the file descriptor.
         RetryableFileIO.fdsync(out.getFD(), filename);
         out.close();
         // Clearing out stops the finally block from closing the stream a second time. That block
         // closes only on the failure path, and a close error there is logged, not thrown.
         out = null;

         return res.getContentSize();
      }
      catch(IOException e)
      {
         throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_SAVE_FAILED, new Object[] {filename});
      }
      finally
      {
         if ( null != out )
         {
             try
             {
                out.close();
                out = null;
             }
             catch(IOException inner)
             {
                logger.warn("Failed closing output stream for "+filename, inner);
             }
         }
      }
   }

    /**
     * Delete a content element.
     *
     * @param stmtList the DBStatementList for statements to send to the database
     * @param objId  the ID of the object containing the content
     * @param objClassId  the object class id of the object containing the content
     * @param moveContent true if the content is being moved to a different storage area
     * @param contentInfo ContentElementInfo for the element
     * @param retrievalName the content reference (or null if not set)
     */
    public abstract void delete(DBStatementList stmtList, Id objId, Id objClassId, boolean moveContent,
                                ContentElementInfo contentInfo, String retrievalName);

   /**
    * Delete an object AND all of its content.
    *
    * @param stmtList the DBStatementList for statements to send to the database
    * @param obj  the object being deleted
    * @param objClassId  the object class id
    * @param contentInfo the content elements associated with the object being deleted
    * @param referralBlob the blob for the object referral or null if not a referral
    * @param isDeleteAll true if object delete, false for elements only
    * @param isLockdown true if this is for a lockdown only (used by federated content)
    */
    public abstract void deleteAllContent(final DBStatementList stmtList, final IndependentlyPersistableObjectImpl obj,
                                          Id objClassId, ContentElementList contentInfo, byte[] referralBlob,
                                          boolean isDeleteAll, boolean isLockdown);

   /**
    * Returns true if checkinNotification should be called for this implementation, false if not.
    * <BR>
    * @return return true if checkinNotification should be called for this implementation, false if not
    */
   public abstract boolean needsCheckinNotification();

    /**
     * Performs post-checkin operations such as volume/file locking.
     *
     * @param stmtList the DBStatementList for statements to send to the database
     * @param obj the object being verified as part of the checkin
     * @param moveContent  true if the content is being moved to a different storage area
     * @param effectiveRetentionPeriod the retention period for the object or -1 for unset
     * @param contentUpdates the ContentInfoUpdated related to this checkin
     */
    public void checkinNotification(DBStatementList stmtList, EngineObjectImpl obj,
                                    boolean moveContent, long effectiveRetentionPeriod,
                                    ContentInfoUpdate contentUpdates)
    {
    }

   /**
    * This method is called during a lockdown event on a document.
    *
    * @param stmtList the DBStatementList for statements to send to the database
    * @param obj the object that was locked down.
    * @param objClassId  The object class id of the object.
    */
    public void lockdownNotification(DBStatementList stmtList, IndependentlyPersistableObjectImpl obj, Id objClassId)
    { }

    /**
     * Starts putting content into a storage area.  This is called once per content element.
     *
     * @param state the object that collects the state of the put content process
     * @param objId the objectId for the object the content element is being associated with
     * @param seqNo the sequence number of the content element addition, if this is modifying an existing
     *              element in unpersisted change set this will be -1
     * @param retrievalName the retrieval name for this element
     */
    public abstract void startPutContent(PutContentHandler.PutContentState state, Id objId, int seqNo, String retrievalName);

   /**
    * Continues putting a chunk to a storage area.
    *
    * @param state the object that collects the state of the put content process
    */
    public abstract void continuePutContent(PutContentHandler.PutContentState state);

    protected void createPutContentUpload(
            String filename,
            PutContentHandler.PutContentState state,
            boolean startNewChunk)
    {
        boolean isLog = logger.isDetailTraceEnabled();
        FileOutputStream output;
        File file;
        try
        {
            file = new File(filename);
            if (true == startNewChunk) {
                if ( isLog ) {
                    logger.traceDetail(this.getClass().getName()
                            + ".createPutContentUpload: creating new upload chunk file=" + filename
                            + " for state=" + state);
                }
                // A new chunk file must not exist yet. Continuing an existing chunk opens it in
                // append mode instead.
                if ( file.exists() ) {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_ALREADY_EXISTS, filename);
                }
                output = new FileOutputStream(file);
             }
            else {
                if ( isLog ) {
                    logger.traceDetail(this.getClass().getName()
                            + ".createPutContentUpload: appending to upload chunk file=" + filename
                            + " for state=" + state);
                }
                output = new FileOutputStream(file, true);  // append if true
            }

            // The file is recorded in the state under "tempFile" for the later upload steps.
            state.setValue("tempFile", file);

            // The stream's time to live comes from Content.UploadStreamTTLMilliSec, or 5000 ms
            // when that is not configured.
            state.setOutputStream(new TimeToLiveOutputStream(output,
                  ConfigValueLookup.getValueAsLong("Content.UploadStreamTTLMilliSec",
                                                   CONTENT_UPLOAD_STREAM_TTL_DEFAULT), file.getPath(), false,
                                                   getFdSyncEnabledForUploads()));
        }
        catch(IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_START_UPLOAD_FAILED, new Object[] {filename});
        }
    }

    /**
     * Returns if FdSync should occur during uploads by checking
     * "Content.upload.FdSyncEnabled" if not database contentareas
     * or "Content.upload.FdSyncForDBEnabled" if database content area.
     *
     * @return true if fdsync should occur, false otherwise.
     */
    public boolean getFdSyncEnabledForUploads()
    {
        boolean fdSyncEnabled = false;
        if (this instanceof DatabaseContentArea)
        {
            // Database content areas use their own setting.
            fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncForDBEnabled",
                                                                false);
        }
        else
        {
            fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncEnabled",
                                                                false);
        }
        return fdSyncEnabled;
    }

    /**
     * Returns if FdSync should occur on CLOSE during uploads by checking
     * "Content.upload.FdSyncForDBOnClose" if database contentareas or
     * "Content.upload.FdSyncOnClose" if not a database content area.
     *
     * @return true if fdsync should occur, false otherwise.
     */
    public boolean getFdSyncOnCloseForUploads()
    {
        boolean fdSyncEnabled = false;
        if (this instanceof DatabaseContentArea)
        {
            // Database content areas use their own setting, which defaults to false.
            fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncForDBOnClose",
                                                                false);
        }
        else
        {
            // The defaults differ: file-based areas sync on close unless configured off, while
            // database areas do not unless configured on.
            fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncOnClose",
                                                                true);
        }
        return fdSyncEnabled;
    }

    /**
    * Finishes putting a chunk to a storage area.
    *
    * @param state the object that collects the state of the put content process
    *
    * @return the content size
    */
    public abstract long closePutContent(PutContentHandler.PutContentState state);

     /**
      * Stitch together all of the chunks of an uploaded object.
      * This should be performed immediately before finalize_content.
      *
      * @param state the object that collects the state of the put content process
      */
    public abstract void stitchPutContent(PutContentHandler.PutContentState state);

      /**
       * Finishes putting content into a storage area
       *
       * @param stmtList the DBStatementList for statements to send to the database
       * @param objId the objectId for the object the content element is being associated with
       * @param objClassId the object class id of the object
       * @param isUpgradedObject True if repairing an upgraded object.
       * @param retrievalName the retrieval name for this element
       * @param tempId the temporary identifier
       * @param seqStartingWith the seqNo of the temporary file
       * @param contentType the mime type of the content (nullable)
       * @param currentCE if not null the ContentElementInfo of the element that this upload replaces, if null this is a new element
       * @param uploadParameters the content area specific parameters.
       */
    public abstract void finalizePutContent(DBStatementList stmtList,
                                            Id objId,
                                            Id objClassId,
                                            boolean isUpgradedObject,
                                            String retrievalName,
                                            Id tempId,
                                            int seqStartingWith,
                                            String contentType,
                                            ContentElementInfo currentCE,
                                            Map<String, String> uploadParameters);


   /**
    * Called when a finalize move is executed in order to finalize move content element between
    * storage areas.
    *
    * @param stmtList the DBStatementList for statements to send to the database
    * @param objId the objectId for the object the content element is being associated with
    * @param objClassId the object class id of the object
    * @param retrievalName the retrieval name for this element
    * @param sourceObjId  The object Id of the actual source content (same as objId if not a move).
    * @param currentCE the ContentElementInfo for the content element
    * @param uploadParameters the content area specific parameters.
    */
   protected abstract void finalizeMoveContent(DBStatementList stmtList, Id objId, Id objClassId,
                                               String retrievalName, Id sourceObjId, ContentElementInfo currentCE,
                                               Map<String, String> uploadParameters);

   /**
    * Cleanup anything done as part of the put content process.
    * Called when a put content process is aborted.
    * This deletes the temporary files (if there are any).
    *
    * @param state the object that collects the state of the put content process
    * @param abandoned true if the cleanup is of an abandoned upload
    */
    public void cleanupPutContent(PutContentHandler.PutContentState state, boolean abandoned)
    {
        // Without an object id and temp id no file filter can be built, so nothing is deleted.
        if (null == state || null == state.getActualObjectId() || null == state.getTempId())
        {
            logger.traceDetail("cleanupPutContent: uninitialized PutContentState.  Nothing to clearn up.");
            return;
        }
        File dir = new File(getInboundDirectory());

        InboundFileFilter flt = new InboundFileFilter(state.getActualObjectId(), state.getTempId(), "-");

        File[] files = null;
        try
        {
            // A listing failure is logged and ends the cleanup, leaving the temporary files in
            // place.
            files = dir.listFiles(flt);
        } catch (Throwable t)
        {
            EngineRuntimeException ex = 
                new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
                    ExceptionContext.CONTENT_UNABLE_TO_GET_DIRLIST,new Object[]{dir.getName()});
            logger.logError(ex);
            return;
        }

        if (files != null)
        {
           // Each file is deleted with the area's configured delete method. Failures are ignored
           // so that one file cannot stop the rest.
           int deleteMethod = this.getDeleteMethod();
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                try
                {
                    // Delete each file using the configured delete method.
                    FileDelete.deleteFile(file.getCanonicalPath(), deleteMethod);
                }
                catch (Exception e)
                {
                    // Just squelch these, we don't really care.
                }
            }
        }
    }

      /**
       * Translate an object id and a temporary id into the filename (in the inbound directory)
       * used for an upload.
       * The file name will be "FN" followed by objectId and tempId.
       *
       * @param objId the object ID of the object receiving the content
       * @param tempId the temporary Id for the object (see putContent)
       * @param inboundDirectories Number of inbound subdirectories.
       * @return The path and file name for the temporary file used to implement uploads.
       */
    protected final String getInboundPathAndFile(Id objId, Id tempId, int inboundDirectories)
    {

       // The subfolder choice is the same as for chunk names, so all inbound files of one object
       // land in the same subfolder.
       String inbound = getInboundDirectory();
        StringBuffer sb = new StringBuffer(inbound.length() + 128);
        sb.append(inbound);
        sb.append(inboundDirectoryHash(objId, inboundDirectories));
        sb.append(File.separator);

        sb.append("FN");
        sb.append(objId);
        sb.append(tempId);
        return sb.toString();
    }

   void validateContent(Id objectId, ContentElementInfo cei, String retrievalName, byte[] blob)
   {
       // Default implementation does nothing.
   }

    /**
     * Returns true if this object in this context is federated content (aka the content
     * is not local), false if not or unknown
     * @param objId object Id
     * @param classId objects class id
     * @param referralBlob referral blob
     * @return true if this object in this context is federated content (aka the content
     * is not local), false if not or unknown
     */
    public boolean isFederatedContent(Id objId, Id classId, byte[] referralBlob)
    {
        return false;
    }

    /**
     * Indicates whether this Content Manager supports streaming content input.
     * Streamed content can have unknown length.
     * Returns true if content with unknown length is supported.
     */
    public abstract boolean canStoreUnknownLength();

    /**
     * Called when a storage area is removed to remove the content area auxiliary information.
     */
    protected void removeContentArea()
    {
        // Default implementation does nothing.
    }

     /**
      * Increments the in memory counters for the content element.
      * These are accumulated at the end of the transaction.
      *
      * @param contentLength size of content element in bytes.
      */
    public final void addedContentElement(long contentLength)
    {
    	/*
    	 * If this is an initialized staging area or an advanced storage area
    	 * don't track management, usage and status
    	 */
    	if ( isStagingArea() || isAdvancedArea()) {
    		return;
    	}

        // Get push for commit, or create a new one.
        TransactionCommitAction cact = registerTransactionListener();

        // Record the element.
        cact.addElement(contentLength);
    }

   /**
    * Decrements the in memory counters for the content elements.
    *
    * @param numElements a count of the element
    * @param totalSizeBytes the total size of content elements in bytes.
    */
   protected final void removedContentElements(int numElements, long totalSizeBytes)
   {
       /*
        * If this is an initialized staging area or an advanced storage area
        * don't track management, usage and status
        */
       if ( isStagingArea() || isAdvancedArea()){
           return;
       }

      // Get push for commit, or create a new one.
      TransactionCommitAction cact = registerTransactionListener();

      // Record the element being removed.
      cact.removeElements(numElements, totalSizeBytes);

      // If the storage area is FULL, check whether this delete would allow it to be re-opened.
      // The status is never changed here; the result is only logged.
      ResourceStatus status = getStorageArea().get_ResourceStatus();
      boolean isSaFull = ResourceStatus.FULL.equals(status);
      if (isSaFull || PCH.isRunning)
      {
        if ( isSaFull )
        {
            logger.traceDetail("Determine whether storage area can be re-opened in storageArea="+getStorageArea().get_Id()
                         + " for content with numElements="+numElements
                         + " and totalSizeBytes="+totalSizeBytes);
         }

         long curTime = System.currentTimeMillis();
         boolean checkCount = getStorageArea().getProperties().isPropertyPresent("MaximumContentElements")
                              && null != getStorageArea().get_MaximumContentElements()
                              && getStorageArea().get_MaximumContentElements().longValue() > 0;
         boolean checkSize = (getStorageArea().getProperties().isPropertyPresent("MaximumSizeKBytes"))
                              && (getStorageArea().get_MaximumSizeKBytes() != null)
                              && (getStorageArea().get_MaximumSizeKBytes() > 0.0);
         boolean canReopen = true;

         //==================================================================
         // If a maximum count or size is set (or PCH is running) then check
         // usage counters, refreshing them in legacy mode.
         //==================================================================
         if ( checkCount || checkSize  || PCH.isRunning)
         {
            // Totals are re-read only in legacy mode. Otherwise the last refreshed totals plus the
            // committed deltas are used.
            if (legacySAPolicy)
            {
               refreshStats(curTime, -1, -1, -1, -1);
            }

            // Determine if the storage area is small enough that it could be re-opened.
            if ( checkCount )
            {
               // The removal just recorded lives only in this transaction's counters, so it is
               // subtracted explicitly. Example: 1000 counted, 0 accumulated and 3 removed against
               // a maximum of 1000 gives 997 < 1000, so the area could reopen.
               long newCount = contentElementCount + accumulatedCounters.getElementCount() - numElements;
               long saMaxCount = getStorageArea().get_MaximumContentElements().longValue();
               if (newCount >= saMaxCount)
               {
                  canReopen = false;
               }
            }
            if ( checkSize )
            {
               // The same ≥ test as on creation is used, with the removed size truncated to whole
               // KB.
               long newSize = contentElementKBytes + (long)accumulatedCounters.getElementSize() - (totalSizeBytes / 1024);
               long saMaxSize = getStorageArea().get_MaximumSizeKBytes().longValue();
               if (newSize >= saMaxSize)
               {
                  canReopen = false;
               }
            }
        }

         // Report the results.
         if (isSaFull && canReopen)
         {
            logger.traceDetail("Not re-opening storage area, automatic transition not supported.");
         }
         else if (isSaFull)
         {
            logger.traceDetail("Not re-opening storage area that is still full.");
         }
      }
   }

    /**
     * Sets the content size and total content element count for a storage area.
     * The counters are refreshed at most once every STAT_REFRESH_PERIOD_MSEC.
     * In legacy mode the values are read from the database, otherwise the
     * passed values are used.
     *
     * @param curTime  the current time in milliseconds
     * @param currentElementCount element count value
     * @param currentElementKBytes size counter value
     * @param currentCreateCount create counter value
     * @param currentDeleteCount deleted counter value
     */
    public void refreshStats(long curTime, long currentElementCount, long currentElementKBytes,
                             long currentCreateCount, long currentDeleteCount)
    {
        // lastCounterRefresh starts at 0, so the first call always refreshes. After that, counters
        // are re-read at most once per 30 seconds.
        if ( (lastCounterRefresh + STAT_REFRESH_PERIOD_MSEC) < curTime )
        {
            long privateContentElementCount, privateContentElementKBytes, privateContentElementsCreated,
                 privateContentElementsDeleted;

            // In legacy mode the arguments are ignored and the totals come from the StorageClass
            // row. Within this class refreshStats is only called in legacy mode, always with -1
            // for all four values.
            if ( legacySAPolicy )
            {
                logger.traceDetail("Updating counters for storage area: " + getStorageAreaId());
                DBStatement stmt = new DBStatement(CallState.getCallContext().getDBContext(getObjectStoreId()));
                try
                {
                stmt.addSQL("SELECT element_count, element_kbytes, elements_created, elements_deleted FROM " +
                            stmt.getQualifiedDBObjectName("StorageClass") +
                            " WHERE object_id = ?");
                stmt.addInBinding(getStorageAreaId());
                DBResult res = stmt.execute();
                // A missing StorageClass row for this area is an error, not zero counters.
                if (!res.nextRow()) {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_UNKNOWN_STORAGE_AREA, getStorageAreaId());
                }

                // Columns are read as doubles and truncated toward zero, so 1234.9 KB becomes
                // 1234.
                privateContentElementCount = (long)res.getDouble(0);
                privateContentElementKBytes = (long)res.getDouble(1);
                privateContentElementsCreated = (long)res.getDouble(2);
                privateContentElementsDeleted = (long)res.getDouble(3);
                }
                finally
                {
                    stmt.close();
                }
            }
            else
            {
                privateContentElementCount = currentElementCount;
                privateContentElementKBytes = currentElementKBytes;
                privateContentElementsCreated = currentCreateCount;
                privateContentElementsDeleted = currentDeleteCount;
            }

            // Update the counters together.
            synchronized(this)
            {
                // The four totals are published together under the object lock.
                contentElementCount = privateContentElementCount;
                contentElementKBytes = privateContentElementKBytes;
                contentElementsAdded = privateContentElementsCreated;
                contentElementsDeleted = privateContentElementsDeleted;
            }

            lastCounterRefresh = System.currentTimeMillis();
            // The deltas committed since the last refresh are dropped, because the limit checks
            // add accumulatedCounters to these totals and the new totals are taken to include them
            // already. The snapshot that reset returns is not used.
            accumulatedCounters.reset();
            // Meters are updated only after a refresh, so PCH values trail real usage by up to
            // STAT_REFRESH_PERIOD_MSEC.
            updateStorageAreaSummaryPCH();
        }
    }

   /**
    * Tests whether this is an advanced storage area
    *
    * @return  True if this is an advanced storage area
    */
   private boolean isAdvancedArea()
   {
	   // Advanced areas take the OPEN-only path on creation and are excluded from counter
	   // tracking.
	   if((storageArea != null) && (storageArea instanceof CmAdvancedStorageAreaImpl)) {
		   return true;
	   }
      
	   return false;
   }

   /**
    * Tests whether this is an initialized staging area
    *
    * @return  True if this is an initialized staging area
    */
   protected final boolean isStagingArea()
   {
      return stagingArea;
   }

   /**
    * Tests whether referralBlob is a pending migration referral.
    *
    * @return  True if referralBlob is a pending migration referral
    */
   public static final boolean isPendingMigrationReferral(byte[]referralBlob)
   {
      // Only a blob equal byte for byte to PENDING_MIGRATION_REFERRAL_BLOB matches; null never
      // does.
      if(referralBlob != null &&
         java.util.Arrays.equals(BaseContentArea.PENDING_MIGRATION_REFERRAL_BLOB,
                                 referralBlob))
      {
         return true;
      }

      return false;
   }

   /**
    * Get the extension from a filename
    */
   public final String getExtension(String filename)
   {
      return FileStoreUtil.getExtension(filename);
   }

   /**
    * Tests whether this operation was successful.
    *
    * @param obj the document being tested
    * @param operationType the operation being performed (delete, lockdown...)
    *
    * @return true if operation was successful, false if operation was not successful  
    */
   public boolean testOperationSuccess(EngineObjectImpl obj, int operationType)
   {
      // default implementation returns true.
      return true;
   }

   /**
    * Queue a request to be performed asynchronously.
    * Request is serialized as a properties object.
    *
    * @param stmtList the DBStatementList for statements to send to the database
    * @param objectId  the document being operated on
    * @param objectClassId  The object class id of the document.
    * @param sourceObjectId  The object Id of the actual source content (same as objectId if not a move).
    * @param seqNo the element sequence number
    * @param properties is the parameter specific to executing the command
    * @param contentSize the content size
    * @param command the command that is to be performed
    */
   protected final void queueRollFwdRequest(   final DBStatementList stmtList,
                                       final Id objectId, final Id objectClassId, final Id sourceObjectId,
                                       final int seqNo, final Properties properties,
                                       final long contentSize, final CommandEnum command)
   {
      boolean islog = logger.isDetailTraceEnabled();
      String eid = fmtElementIdent(getObjectStoreId(),getStorageAreaId(),objectId,seqNo);

      // The identity values are written into the caller's own Properties object before the
      // signature is taken, so the caller sees them afterwards. The cached row below holds this
      // same object, not a copy.
      properties.putValue("@CQCommand", Integer.valueOf(command.intValue()));
      properties.putValue("@CQObjectId", objectId);
      properties.putValue("@CQSeqNo", Integer.valueOf(seqNo));
      properties.putValue("@CQStorageAreaId", getStorageAreaId());
      if ( sourceObjectId != null )
         properties.putValue("@CQSourceObjectId", sourceObjectId);
      // The signature is the hash of the identity just stored: command, object id, seqNo, storage
      // area id, the optional source id and the retrieval name. If any required identity value is
      // missing it is the fixed serializedSignature instead, and readers skip the identity checks
      // for that value.
      Integer signature = new CQIdentProps(properties).getSignature();

      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
          // The write order here (signature, then version, then properties) is the read order in
          // serializedDataToProperties and analyzeCorruptedSerializedDataProperties. Changing one
          // side without the others makes every queued row fail to de-serialize and go to repair.
          ObjectOutputStream s = new ObjectOutputStream(ba);
          s.writeObject(signature);
          s.writeObject(serializedVersion);
          s.writeObject(properties);
          s.flush();
          s.close();
      } catch (IOException e)
      {
         throw new EngineRuntimeException( ExceptionCode.CONTENT_CA_INTERNAL_ERROR,
                                           null,
                                           ExceptionContext.CONTENT_CA_SERIALIZE_REQUEST,
                                           new Object[] { Integer.valueOf(command.intValue()), eid });
      }
      byte[] serializedData = ba.toByteArray();

      // The lease expiry is a database expression: current date plus
      // rollFwdLeaseExpirationSeconds. It is evaluated by the database when the insert runs, not
      // computed here.
      StringBuffer dt = new StringBuffer(128);
      dt.append(stmtList.getDBContext().getCurrentDateFunction());
      dt.append(" + ");
      dt.append(stmtList.getDBContext().getTimeSpan(rollFwdLeaseExpirationSeconds));

      String createDate = stmtList.getDBContext().getCurrentDateFunction();
      DatabaseType dbType = stmtList.getDBContext().getDBType();
      DBStatementInsert stmt = new DBStatementInsert(stmtList.getDBContext());
      stmtList.addStatement(stmt);

      stmt.setTableName( RollFwdQueue.getGlobalInstance().getTableName() );
      // Only Oracle and DB2 take seqnum_identity from ContentQueueSequence here. For other
      // database types this insert does not set the column.
      if (dbType == DatabaseType.ORACLE)
      {
         stmt.addInsertOrUpdateExpr("seqnum_identity",
                          stmt.getQualifiedDBObjectName("ContentQueueSequence") + ".NEXTVAL");
      }
      else if (dbType == DatabaseType.DB2)
      {
         stmt.addInsertOrUpdateExpr("seqnum_identity",
                          "NEXTVAL FOR " + stmt.getQualifiedDBObjectName("ContentQueueSequence"));
      }
      stmt.addInsertValue("object_id", objectId);
      stmt.addInsertValue("object_class_id", objectClassId);
      stmt.addInsertValue("serialized_data", serializedData);
      stmt.addInsertOrUpdateExpr("lease_expiry_date", dt.toString());
      stmt.addInsertValue("session_id", rollFwdSessionId);
      stmt.addInsertValue("element_sequence_number", Integer.valueOf(seqNo));
      stmt.addInsertValue("command_type", Integer.valueOf(command.intValue()));
      if ( sourceObjectId != null )
         stmt.addInsertValue("source_object_id", sourceObjectId);
      stmt.addInsertValue("storage_area_id", getStorageAreaId());
      stmt.addInsertOrUpdateExpr("create_date", createDate);
      // content_size is stored as a double, so the column receives the long size widened to
      // floating point.
      Double cntsz = (double) contentSize;
      stmt.addInsertValue("content_size", cntsz);
      // Initialize the processAttempts with Zero
      stmt.addInsertValue("process_attempts", Integer.valueOf(0));

      if (islog) logger.traceDetail("added insert of roll forward request");
      // Cache row info for better error handling.

      Long checksum = (long) 0;
      // The CRC32 checksum is computed only when the row cache is enabled; otherwise the trace
      // below reports 0.
      if (cqRowCacheEnabled) {
         Checksum serializedDataChecksum = new CRC32();
         serializedDataChecksum.update(serializedData, 0, serializedData.length);
         checksum = serializedDataChecksum.getValue();
        
         // Don't cache de-duplicated rows, otherwise de-serialized
         // properties won't match the de-duplicated id.
         if ( false == properties.isPropertyPresent("@RealId") )
         {    
            // The cache key is the identity hash of command, object id, seqNo, source id and
            // storage area id. Rows with the same identity therefore map to the same key, and
            // neither the properties nor the bytes take part in the lookup.
            CQRowInfo cqRowInfo = new CQRowInfo(objectId, sourceObjectId, getStorageAreaId(), seqNo, command.intValue(),
                                                properties, serializedData, checksum);
            cqRowCache.add(new CQRowInfoCacheEntry(cqRowInfo));
         }
         else if (islog)
         {
            Id realId = properties.getIdValue("@RealId");
            logger.traceDetail("Not caching de-duplicated CQ row with objectId="+objectId+
                         "; seqNo="+seqNo+"; command="+command.intValue()+"; realId="+realId);
         }
      }
 
      if (islog) {
         String retrievalName = null;
         Id realId = null;
         if (properties != null) {
            if (properties.isPropertyPresent("RetrievalName")) {
               Property retrievalNameProp = properties.get("RetrievalName");
               retrievalName = (retrievalNameProp == null) ? null : retrievalNameProp.getStringValue();
            }
            if (properties.isPropertyPresent("@RealId")) {
               realId = properties.getIdValue("@RealId");
         }
         }
         StringBuffer buf
             = new StringBuffer("BaseContentArea.queueRollFwdRequest  command=" + command.intValue());
         buf.append(", sessionId=[" + rollFwdSessionId + "]");
         if (realId != null) {
            buf.append(", realId=[" + realId + "]");
         }
         buf.append(", objectId=[" + objectId + "] seqNo=" + seqNo + ", retrieval name=" + retrievalName);
         buf.append(", objectClassId=[" + objectClassId + "]");
         buf.append(", properties.size=[" + properties.size() + "] contentSize=" + contentSize );
         buf.append(", sourceObjectId=[" + sourceObjectId + "]");
         buf.append(", storageAreaId=[" + getStorageAreaId() + "]");
         buf.append(", serializedDataLength=");
         buf.append(serializedData.length);
         buf.append(", serializedDataChecksum=");
         buf.append(checksum);
         buf.append(", signature=");
         buf.append(signature);
         logger.traceDetail(buf.toString());
    }

      // FINALIZE, delete-element, move and lockdown commands record one event each.
      // DELETE_ALL_ELEMENTS, MIGRATE_CONTENT and DELETE_FIXED_CONTENT record the seqNo argument as
      // the count, and a value of 0 or less records nothing.
      updateRollForwardRequestPCH(seqNo, command);

      // If we survive the transaction, then notify the dispatcher.
      TransactionCommitAction cact = registerTransactionListener();
      // The dispatcher is notified from TransactionCommitAction.run, which runs on commit, so
      // requests queued in a transaction that does not commit trigger no notification.
      cact.setDispatcherNotification();
   }

    /**
     * Executes a command from the roll-forward queue.
     *
     * @param objId  the document being operated on
     * @param objClassId the objectClassId for the object
     * @param commandType the command that is to be performed
     * @param ceseqno the element sequence number
     * @param sourceObjId  The object Id of the actual source content (same as objectId if not a move).
     * @param contentSize the content size
     * @param serializedData is the parameter specific to executing the command
     * @param cmdFailCtx information about prior failed executions
     * @param processAttempts number of prior attempts
     * @return the status returned by the command execution
     */
    public final boolean executeRollFwdCommand(Id objId, Id objClassId, int commandType, int ceseqno, Id sourceObjId,
                                               double contentSize, byte[] serializedData, Map cmdFailCtx,
                                               int processAttempts)
    {
      // The elapsed time recorded below includes de-serialization and any repair and retry, not
      // just the command.
      long t1 = System.currentTimeMillis();
      boolean islog = logger.isDetailTraceEnabled();

        if (islog)
        {
           Checksum serializedDataChecksum = new CRC32();
           serializedDataChecksum.update(serializedData, 0, serializedData.length);
           StringBuffer buf = new StringBuffer("BaseContentArea.executeRollFwdCommand  command=" + commandType);
           buf.append(", objId=" + objId + " ceseqno=" + ceseqno + " contentSize=" + contentSize);
           buf.append(", sourceObjectId=" + sourceObjId + " objClassId=" + objClassId);
           buf.append(", serializedData.length=" + serializedData.length);
           buf.append(", serializedDataChecksum=" + serializedDataChecksum.getValue());
           logger.traceDetail(buf.toString());
        }

        // De-serialize properties and possibly repair corrupted serialized data.
        Properties properties = serializedDataToProperties(objId, ceseqno, commandType, serializedData,
                                                           objClassId, sourceObjId, true);

        CommandEnum cmd = CommandEnum.getInstanceFromInt(commandType);

        // Process the command, trapping for a possible property not in cache error.
        boolean status = false;
        try
        {
            // Only API_PROPERTY_NOT_IN_CACHE leads to a repair and a single retry. Any other
            // exception, and any exception from the retry, goes to the caller.
            status = executeRollFwdCommand( objId, objClassId, cmd, ceseqno, sourceObjId, contentSize,
                                  properties, cmdFailCtx, processAttempts);
        }
        catch (EngineRuntimeException ert)
        {
            if (ert.getExceptionCode() != ExceptionCode.API_PROPERTY_NOT_IN_CACHE)
                 throw ert;

            // Unexpected property not in cache error.  Attempt to repair the
            // serialized data, then retry.
            String eid = fmtElementIdent(getObjectStoreId(), getStorageAreaId(), objId, ceseqno);
            logger.warn("executeRollFwdCommand: Roll forward command " + commandType + " failed for "
                    + eid + ".  Repairing serialized data and trying again.", ert);
            // This repair is given the current serializedVersion, not the version read from the
            // row.
            properties = repairSerializedData( objId, objClassId, commandType, ceseqno, sourceObjId, serializedVersion);
            if ( properties == null )
            {
                throw new EngineRuntimeException( ExceptionCode.CONTENT_CA_INTERNAL_ERROR,
                        null, ExceptionContext.CONTENT_CA_DESERIALIZE_REQUEST,
                        new Object[]{new Integer(commandType), eid});
            }

            // Re-try with repaired serialized data properties.
            status = executeRollFwdCommand(objId, objClassId, cmd, ceseqno, sourceObjId, contentSize,
                                  properties, cmdFailCtx, processAttempts);
        }

      // Per-storage-area timing is recorded only at perflog level 6; the per-command total is
      // always recorded.
      if (perfLogger.isIntLevelEnabled(6))
      {
        perfLogger.countIn(" Content Rollforward"+"::"+getStorageAreaId()+"::"+cmd.toString(),
               System.currentTimeMillis() - t1, status);
      }
      perfLogger.countIn(" Content Rollforward"+"::"+cmd.toString(),System.currentTimeMillis() - t1, status);
      return status;
    }

   /**
    * De-serializes CQ queue row's serialized data into a Properties object.  If the
    * row contains no serialized data or if the serialized data is corrupt, an attempt will
    * be made to repair it from the information available.
    *
    * @param objId  The id of the document associated with the CQ row.
    * @param ceseqno  The ce sequence no of the CQ row.
    * @param commandType  The CQ command type for the row.
    * @param serializedData  The serialized data.
    * @param objClassId  The id of the object's class.
    * @param sourceObjId  The id of the document's source object (for moves).
    * @param extraValidationEnabled if extra validation is enabled
    */
   protected Properties serializedDataToProperties( Id objId, int ceseqno, int commandType,
                                                    byte[] serializedData, Id objClassId,
                                                    Id sourceObjId, boolean extraValidationEnabled)
   {
      // If no serialized data, use empty serialized data.
      if ( serializedData == null)
         serializedData = new byte[0];

      // A null column was replaced above by zero bytes. These cannot be de-serialized, so such a
      // row goes straight to repair unless the cache holds it.
      String eid = fmtElementIdent( getObjectStoreId(), getStorageAreaId(), objId, ceseqno);

      Checksum serializedDataChecksum = new CRC32();
      serializedDataChecksum.update(serializedData, 0, serializedData.length);
      // This row info serves only as the cache lookup key and for byte comparison. Its properties
      // are null and its checksum covers the bytes as read from the queue.
      CQRowInfo cqRowInfo = new CQRowInfo( objId, sourceObjId, getStorageAreaId(), ceseqno, commandType, null,
                                           serializedData, serializedDataChecksum.getValue() );

      // If we have cached serialized data then use cached properties rather than deserializing.
      if (cqRowCacheEnabled)
      {
         // A hit means this process queued the row itself, and the cached properties are used
         // instead of de-serializing the stored bytes.
         CQRowInfoCacheEntry cqRowEntry = (CQRowInfoCacheEntry) cqRowCache.find(cqRowInfo.hashCode());
         if ( cqRowEntry != null )
         {
            CQRowInfo cachedRowInfo = (CQRowInfo) cqRowEntry.getValue();

            // If needed, verify that CQ columns are the same in case it was unsuccessfully updated.
            if (validateSerializedDataEnabled && extraValidationEnabled)
            {
               // The cached properties are returned whether or not the stored bytes match the
               // cached ones. A mismatch only produces the logged analysis.
               boolean validated = cachedRowInfo.validateSerializedData(cqRowInfo);
               if (!validated)
               {
                  // Proceed using the cached values.
                  logger.info("Successfully repaired serializedData for " + cachedRowInfo + " by using values from cache.");
               }
               // Validated
               else if (logger.isDetailTraceEnabled() && validated)
               {
                  logger.traceDetail("validateSerializedData: Successfully validated that ContentQueue values retrieved from database matches the ContentQueue values retrieved from cache for " + eid);
               }
            }

            // Use the cached properties with the current serialized version.
            Properties cachedProperties = cachedRowInfo.getProperties();
            // This writes into the cached Properties object itself, so every later hit for the
            // same row sees the current serializedVersion, whatever version the row was queued
            // with.
            cachedProperties.putValue("@serializedVersion", serializedVersion);
            return cachedProperties;
         }
      }

      // No cache entry, so attempt to de-serialize.
      Integer signature = null;
      Integer version = null;
      Properties properties = null;
      ByteArrayInputStream bi = new ByteArrayInputStream(serializedData);
      boolean repairedSerializeData = false;
      try
      {
          // If reading stops after the signature, version stays null, and repairSerializedData
          // then resets it to the current serializedVersion.
          ObjectInputStream in = new ObjectInputStream(bi);
          signature = (Integer) in.readObject();
          version = (Integer) in.readObject();
          properties = (Properties) in.readObject();
          in.close();
      } catch (Throwable e)
      {
          logger.warn("validateSerializedData: Unable to read serialized data, serializedData.length="
                   + serializedData.length + " for " + eid+ ", commandType=" + commandType);

          // Attempt to re-create the serialized data from the queued rows values.
          properties = repairSerializedData( objId, objClassId, commandType, ceseqno, sourceObjId, version);
          // When repair fails, the original de-serialization error is kept as the cause of the
          // thrown exception.
          if ( properties == null )
          {
              throw new EngineRuntimeException( e, ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                      ExceptionContext.CONTENT_CA_DESERIALIZE_REQUEST,
                      new Object[] {new Integer(commandType), eid});
          }
          repairedSerializeData = true;
      }

      // De-serialized but signature is not the fixed one, check the entire CQ identity of the row.
      if (!repairedSerializeData && signature.intValue() != serializedSignature.intValue() && extraValidationEnabled)
      {
         // Create CQ identity properties from de-serialized serialized data.
         CQIdentProps cqIdentProps = new CQIdentProps(properties);
         // This block runs only when the bytes were read, extra validation is requested and the
         // signature is not the fixed serializedSignature. The fixed signature means the writer
         // had no complete identity to hash, so there is nothing to compare. An identity that
         // disagrees with the row's columns leads to repair.
         if (logger.isSummaryTraceEnabled())
             logger.traceSummary("executeRollFwdCommand.validateSerializedData: de-serialized identity properties="+
                                 cqIdentProps.toString()+"; version="+version+"; signature="+signature);

         // Check that the de-serialized identity properties match the identity in the row.
         if (validateSerializedDataEnabled && !repairedSerializeData && !cqRowInfo.validateCQIdentityProps(cqIdentProps))
         {
            // Row is corrupted, so try to construct CQ row from other columns.
            properties = repairSerializedData( objId, objClassId, commandType, ceseqno, sourceObjId, version);
            if ( properties == null )
            {
               throw new EngineRuntimeException( ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                         ExceptionContext.CONTENT_CA_DESERIALIZE_REQUEST,
                         new Object[] {new Integer(commandType), eid});
            }
            repairedSerializeData = true;
         }

         if (!repairedSerializeData)
         {
            // Check that the de-serialized version is valid.
            boolean needsRepair = false;
            // A version outside validSerializedVersions, or a signature that is not the hash of
            // the de-serialized identity, means the bytes cannot be relied on, and the row is
            // rebuilt from the document.
            if ( !isValidSerializedVersion(version) )
            {
               logger.warn("executeRollFwdCommand.validateSerializedData: ContentQueue serialized data version ["
                        + version + "] is not valid for  " + eid);
               needsRepair = true;
            }
            else
            {
                // Check that the signature matches the de-serialized properties.
                Integer identPropSignature = cqIdentProps.getSignature();
                if ( signature.intValue() != identPropSignature.intValue() )
                {
                    logger.warn("executeRollFwdCommand.validateSerializedData: ContentQueue identity property signature ["
                            + cqIdentProps.getSignature()+ "] does not match signature from ContentQueue row ["
                            + signature + "] for " + eid);
                    needsRepair = true;
                }
            }
                
            // Repair the CQ row if needed.
            if (needsRepair)
            {
                properties = repairSerializedData( objId, objClassId, commandType, ceseqno, sourceObjId, version);
                if ( properties == null )
                {
                    throw new EngineRuntimeException( ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CA_DESERIALIZE_REQUEST,
                        new Object[] {new Integer(commandType), eid});
                }
                repairedSerializeData = true;
            }
         }
      }

      // Set the de-serialized version on the properties.
      if ( !repairedSerializeData )
          properties.putValue("@serializedVersion", version);

      // Repaired properties already carry their own @serializedVersion. Only de-serialized ones
      // get the version read from the bytes, which can be older than the current
      // serializedVersion.
      return properties;
    }

   /**
    * Validate that the serialized version is valid for the Content Engine.
    *
    * @param version - the version
    * @return true if valid, false otherwise
    */
   private static boolean isValidSerializedVersion(Integer version)
   {
      // Null counts as invalid. A version must appear in validSerializedVersions, so a newly
      // introduced version has to be added there or its rows are treated as corrupt on read.
      if (version==null) return false;
      for(int i=0; i<validSerializedVersions.length; i++){
         if ( version.intValue() == validSerializedVersions[i] )
             return true;
      }
      return false;
   }

   /**
    * Attempts to repair corrupted serialized data from the values of the CQ rows
    * other queue columns.  Only for queue commands FINALIZE_CONTENT, FINALIZE_MOVE_CONTENT,
    * MIGRATE_CONTENT, and MIGRATE_CONTENT_2.
    *
    * @param objectId  The id of the document associated with the CQ row.
    * @param objectClassId  The id of the document's class.
    * @param commandType  The CQ command type for the row.
    * @param elementSequenceNumber  The element sequence number of the row.
    * @param sourceObjectId  The id of the source object.
    * @param version  The de-serialized version.
    * @return the repaired properties, or null if they could not be repaired
    */
    private Properties repairSerializedData(Id objectId, Id objectClassId, int commandType, int elementSequenceNumber,
                                            Id sourceObjectId, Integer version)
    {
        // Debug string for the CQ identity columns.
        StringBuffer cqIdent = new StringBuffer();
        cqIdent.append( "commandType="); cqIdent.append( commandType );
        cqIdent.append( "; objectId="); cqIdent.append( objectId );
        cqIdent.append( "; seqNo="); cqIdent.append( elementSequenceNumber);
        cqIdent.append( "; objectClassId="); cqIdent.append( objectClassId );
        cqIdent.append( "; sourceObjectId="); cqIdent.append( sourceObjectId);
        cqIdent.append( "; objectStoreId="); cqIdent.append( objectStoreId);
        cqIdent.append( "; storageAreaId="); cqIdent.append( storageAreaId);
        cqIdent.append( "; origSerializedVersion="); cqIdent.append( version);

        // Check that the de-serialized version is valid.
        if ( !isValidSerializedVersion(version) )
        {
            logger.warn("repairSerializedData: ContentQueue serialized data version ["
                    + version + "] is not valid for  " + cqIdent + ".  Resetting to current version: "+ serializedVersion);
            // A null or unknown version is replaced with the current one before anything else, so
            // repaired properties never carry a version readers would reject.
            version = serializedVersion;
        }

        // First check if we support repair for this ContentQueue command.
        if (  ( commandType != CommandEnum.FINALIZE_CONTENT.intValue() )
            && ( commandType != CommandEnum.FINALIZE_MOVE_CONTENT.intValue() )
            && ( commandType != CommandEnum.MIGRATE_CONTENT.intValue() )
            && ( commandType != CommandEnum.MIGRATE_CONTENT_2.intValue() ) )
        {
            // Only the finalize and migrate commands can be rebuilt from the document. Any other
            // command returns null, which callers turn into CONTENT_CA_INTERNAL_ERROR.
            logger.warn("repairSerializedData: Unable to repair ContentQueue serializedData for: "+cqIdent.toString()+"; command="+commandType);
            return null;
        }
        logger.info("repairSerializedData: Attempting to repair ContentQueue serialized data: "+cqIdent.toString()+"; command="+commandType);

        // Attempt repair
        try
        {
           ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
           ClassInfo ci = osc.getClassInfoNoError(objectClassId);

           // Get doc with only the needed properties by specifying a filter.
           PropertyFilter pf = new PropertyFilter();
           // Only these properties are fetched. The retention repair below reads
           // ContentRetentionDate and CmRetentionDate from this same object, so they must stay in
           // the filter.
           pf.addIncludeProperty(1, null, null, "Id", null);
           pf.addIncludeProperty(1, null, null, "ContentElements", null);
           pf.addIncludeProperty(1, null, null, "ContentType", null);
           pf.addIncludeProperty(1, null, null, "ContentSize", null);
           pf.addIncludeProperty(1, null, null, "RetrievalName", null);
           pf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
           pf.addIncludeProperty(1, null, null, "ContentRetentionDate", null);
           pf.addIncludeProperty(1, null, null, "CmRetentionDate", null);
           EngineObjectImpl eo = null;
           ContentElementList cel = null;
           try
           {
               // Get the document.
               eo = (EngineObjectImpl) IndependentClassRetriever.getObjectById(osc, ci, objectId, pf, pf, true, false);

               // Get the content element list.  If doc is null or
               // no content element list, then we can't repair.
               if ( eo == null )
               {
                  // A null object and a lookup exception both end the repair with null. After
                  // de-duplication the row's object id need not name a loadable object, because
                  // the real id was held only in the lost serialized data.
                  logger.warn("repairSerializedData: Unable to load object.  This may be due to de-duplication since the real objectId is embedded in the corrupted serialized data: "+cqIdent.toString());
                  return null;
               }
               if ( false == eo.getProperties().isPropertyPresent("ContentElements"))
               {
                  logger.warn("repairSerializedData: Unable to get content element list for: "+cqIdent.toString());
                  return null;
               }
               cel = (ContentElementList) eo.getProperties().getDependentObjectListValue("ContentElements");
            }
            // May not have found the object, so we can not repair the CQ row.
            catch(EngineRuntimeException ert)
            {
               logger.warn("repairSerializedData: Unable to load object.  This may be due to de-duplication since the real objectId is embedded in the corrupted serialized data: "+cqIdent.toString());
               return null;
            }
            if ( cel == null )
            {
                logger.warn("repairSerializedData: Unable to get content element list for: "+cqIdent.toString());
                return null;
            }

            // Repair based on command.
            PropertiesImpl properties = new PropertiesImpl();
            if ( (commandType == CommandEnum.FINALIZE_CONTENT.intValue())
              || (commandType == CommandEnum.FINALIZE_MOVE_CONTENT.intValue()) )
            {
                // Same logic for finalize and finalize move.
                ContentTransfer ct = (ContentTransfer)cel.get(elementSequenceNumber);
                // The element sequence number is used directly as the index into the content
                // element list.
                ContentElementInfo cei = ContentElementInfo.fromContentElement(ct);
                Id uploadId = cei.getUploadId();
                
                properties.putValue("RetrievalName", ct.get_RetrievalName() );

                // Without an upload id, fall back to the CEMP serialized version.
                if (uploadId != null)
                {
                   // With an upload id it is recorded as @UploadId. Without one, the version drops
                   // to serializedVersion_cemp (1) below.
                   properties.putValue("@UploadId", uploadId);
                }
                else
                {
                    version = serializedVersion_cemp;
                }
                properties.putValue("@serializedVersion", version);

                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary("repairSerializedData: Repairing FINALIZE command for objectId="+objectId+
                  " seqNo="+elementSequenceNumber+" retrievalName="+ct.get_RetrievalName()+
                  " uploadId="+uploadId+" serializedVersion="+version);
            }

            // Migration command.
            else if ( (commandType == CommandEnum.MIGRATE_CONTENT_2.intValue())
                   || (commandType == CommandEnum.MIGRATE_CONTENT.intValue()) )
            {
               // Same logic applies to both migrate commands.
               ContentElementList ctl = Factory.ContentElement.createList();
               IdList idl = Factory.IdList.createList();
               boolean hasUploadId = false;
               for(Iterator it=cel.iterator(); it.hasNext();)
               {
                  ContentElement ce = (ContentElement)it.next();

                  // Only local content transfer elements are migrated.
                  ContentElementInfo ceInfo = ContentElementInfo.fromContentElement(ce);
                  // Only local content transfer elements are migrated. Other elements are left out
                  // of both lists.
                  if (ceInfo.isTransfer() && !ceInfo.isFederated())
                  {
                      Id uploadId = ceInfo.getUploadId();
                      if (uploadId != null)
                      {
                          idl.add(uploadId);
                          hasUploadId = true;
                       }
                       else
                       {
                           // Id.ZERO_ID is added for an element without an upload id, so
                           // @UploadIds keeps exactly one entry per element in ctl, in the same
                           // order.
                           idl.add(Id.ZERO_ID);
                       }

                       if (logger.isSummaryTraceEnabled())
                       {
                           ContentTransfer ct = (ContentTransfer) ce;
                           logger.traceSummary("repairSerializedData: Repairing MIGRATE command for objectId="
                                  +objectId+".  Adding seqNo="+ce.get_ElementSequenceNumber()+
                                  "; retrievalName="+ct.get_RetrievalName()+"; contentType="+
                                  ct.get_ContentType()+"; contentSize="+ct.get_ContentSize()+
                                  "; uploadId="+uploadId);
                        }
                       ctl.add(ce);
                   }
               }
               properties.putValue("ContentElements", ctl);
               properties.putValue("@UploadIds", idl);

               // Generate a new migrationId.
               Id migrationId = Id.createId();
               // A new migration id is generated on every repair. It does not reproduce the one
               // held in the lost data.
               properties.putValue("@MigrationId", migrationId);

               // Without any upload id, fall back to the CEMP serialized version.
               if (!hasUploadId)
                   version = serializedVersion_cemp;
               // If no element had an upload id, version 1 (cemp) is used. That is below
               // serializedVersion_51FP2, so no retention properties are added.
               properties.putValue("@serializedVersion", version);

               // Add retention properties for newer serialized versions.
               if ( (ctl.size() > 0) && (version.intValue() >= serializedVersion_51FP2.intValue()))
               {
                  // Retention values are added only for a non-empty list and a version of at least
                  // 50102. The current 51100 qualifies; 45202 and 1 do not.
                  long retentionPeriod = repairRetentionPeriod(eo);
                  properties.putValue("@RetentionPeriod64", Double.valueOf(retentionPeriod));
                  Date cmRetentionDate = repairCmRetentionDate(eo, retentionPeriod);
                  if ( cmRetentionDate != null )
                  {
                      properties.putValue(RetentionHelper.getCmRetentionDateName(), cmRetentionDate);
                  }

                  if (logger.isSummaryTraceEnabled())
                     logger.traceSummary("repairSerializedData: Repaired MIGRATE command for objectId="+
                               objectId+"; migrationId="+migrationId+"; serializedVersion="+
                               version+"; retentionPeriod="+retentionPeriod+"; cmRetentionDate="+
                               cmRetentionDate+".  Migration list contains "+ctl.size()+" content elements.");
               }
               else
               {
                  if (logger.isSummaryTraceEnabled())
                     logger.traceSummary("repairSerializedData: Repaired MIGRATE command for objectId="+
                               objectId+"; migrationId="+migrationId+"; serializedVersion="+
                               version+".  Migration list contains "+ctl.size()+" content elements.");
               }
            }

            logger.info("Successfully repaired serializedData for "+objectId+" seqNo="+elementSequenceNumber+
                        " commandType="+commandType+" serializedVersion="+version);
            return properties;
        }
        catch(Throwable t)
        {
           // Couldn't repair due to some other exception.
           logger.warn("repairSerializedData: Unable to repair "+ cqIdent.toString(), t);
           // Any other failure during repair is logged and reported as null, never thrown.
           return null;
        }
    }

   /**
    * Computes the retention period to use for an object being repaired.
    *
    * @param eo  The object being repaired
    * @return  The retention period to use.
    */
   private long repairRetentionPeriod(EngineObjectImpl eo)
   {
      boolean islog = logger.isDetailTraceEnabled();

      // getRetentionPeriod gives seconds for a positive setting, or the configured non-positive
      // value, or -102 when unset.
      long retentionPeriod = getRetentionPeriod();

      int retentionMode = getRetentionMode();
      if (islog) {
         logger.traceDetail("retentionPeriod=" + retentionPeriod
                    + ", retentionMode=" + retentionMode
                    + ", isRetentionDateExplicitlySet="
                    + RetentionHelper.isRetentionDateExplicitlySet(eo));
      }

      //
      // Strict mode without an explicit date and with a valid period, or
      // no valid retention license: use the computed retention time.
      //
      if ( ( RetentionHelper.isStrictMode(this)
             &&
             !RetentionHelper.isRetentionDateExplicitlySet(eo)
             &&
             RetentionHelper.isValidRetentionPeriod(retentionPeriod) )

           ||

           !RetentionHelper.validRetentionLicense(getObjectStoreId()) )
      {
         // In this branch retentionPeriod stays as read from the area. getRetentionTime is called
         // only to catch a negative result for a FixedContentArea.
         long retentionTime = getRetentionTime();
         if (retentionTime < 0 && this instanceof FixedContentArea)
         {
            // A result of -102 outside strict mode is forced to zero;
            // any other negative result is reported as an error.
            if ( !RetentionHelper.isStrictMode(retentionMode) &&
                  (retentionTime == -102) )
            {
               // The period is forced to 0 only for a result of -102 outside strict mode. Any
               // other negative result is logged and leaves retentionPeriod unchanged.
               retentionPeriod = 0;
               if (islog) {
                  logger.traceDetail("force retentionPeriod to 0 for not aligned/not allowed case,"
                             + ", retentionTime=" + retentionTime
                             + ", retentionMode=" + retentionMode
                             + ", target Area=" + getStorageAreaId());
               }
            }
            else {
               logger.error("MoveContent: computed retention time is less"
                          + " than zero (" + retentionTime + ")"
                          + " logic error in Fixed Content Provider"
                          + ", retentionMode=" + retentionMode
                          + ", target Area=" + getStorageAreaId()
                          + ", retentionPeriod=" + retentionPeriod);
            }
         }
      }
      else {
         // convert retention mode into a retention period.
         retentionPeriod = RetentionHelper.retentionModeToPeriod(retentionMode);
      }

      // In the remaining case the period comes from the retention mode and replaces the area's
      // configured period.
      return retentionPeriod;
   }
    
    /**
    * Returns a valid value for CmRetentionDate if one is needed.
    *
    * @param eo  The object being repaired
    * @param retentionPeriod the computed retention period
    * @return the date value for the CmRetentionDate, or null if none
    *         should be set.
    */
    private Date repairCmRetentionDate(EngineObjectImpl eo, long retentionPeriod)
   {
      // A date is returned only when retentionPeriod is -502; for every other value the result is
      // null.
      String cmRdName = RetentionHelper.getCmRetentionDateName();
      Date cmRetentionDate = null;

      // Earliest expiration date mode requires an explicit retention date.
      if ( retentionPeriod == -502L) {

         // Read the dirty value first if it exists.
         Property p = eo.getDirtyProperty(cmRdName);
         // An unsaved (dirty) value takes precedence over the persisted property of the same name.
         if (p != null) {
            cmRetentionDate = p.getDateTimeValue();
            if (logger.isDetailTraceEnabled())
               logger.traceDetail("EBR RetentionDate [dirty value]=" + cmRetentionDate);
         }

         // If no dirty value, then default to whatever is set on the properties.
         if ( cmRetentionDate == null &&
              eo.getProperties().isPropertyPresent(cmRdName) ) {
            cmRetentionDate = eo.getProperties().getDateTimeValue(cmRdName);
            if (logger.isDetailTraceEnabled())
               logger.traceDetail("EBR RetentionDate=" + cmRetentionDate);
         }

         if ( cmRetentionDate == null ) {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("EBR RetentionDate is null");
         }

         // A retention date in the past is not passed on.
         else if ( cmRetentionDate.before(new Date() ) ) {
            if (logger.isDetailTraceEnabled())
               logger.traceDetail("EBR RetentionDate is in the past.  No retention date will be passed to fixed device.");
            // A date already in the past is dropped, so the caller gets null rather than a past
            // date.
            cmRetentionDate = null;
         }
      }

      // Other modes need no retention date.
      else {
         if (logger.isDetailTraceEnabled()) logger.traceDetail("not in strict mode, retentionPeriod=" + retentionPeriod);
      }

      return cmRetentionDate;
   }

   /**
    * Executing a command from the roll-forward queue.
    *
    * @param objId  the document being operated on
    * @param objClassId the objectClassId for the object
    * @param command the command that is to be performed
    * @param ceseqno the element sequence number
    * @param sourceObjectId  The object Id of the actual source content (same as objectId if not a move).
    * @param contentSize the content size
    * @param properties is the parameter specific to executing the command
    * @param cmdFailCtx information about prior failed executions
    * @param processAttempts number of prior attempts
    * @return the command execution status
    */
   protected abstract boolean executeRollFwdCommand( Id objId, Id objClassId, CommandEnum command, int ceseqno, Id sourceObjectId,
                              double contentSize, Properties properties, Map cmdFailCtx, int processAttempts);

   /**
    * If a previous call to executeRollFwdCommand has thrown an exception, then this method can
    * be called to look at the roll forward items for any data that may explain why the command failed.
    *
    * @param objId  the document being operated on
    * @param objClassId the objectClassId for the object
    * @param cmdType the command that is to be performed
    * @param ceseqno the element sequence number
    * @param sourceObjectId  The object Id of the actual source content (same as objectId if not a move).
    * @param contentSize the content size
    * @param cmdFailCtx information about prior failed executions
    * @param peekAheadItems items to look at
    * @return true if the failure was explained, false otherwise
    */
   public boolean explainFailedRollFwdCommandByPeekingAhead( final Id objId,
                                                        final Id objClassId,
                                                        final int cmdType,
                                                        final int ceseqno,
                                                        final Id sourceObjectId,
                                                        final double contentSize,
                                                        final Map cmdFailCtx,
                                                        final RollFwdPeekAheadItems peekAheadItems)
   {
      // Default implementation never explains a failure.
      return false;
   }

   /**
    * Copies a content element to the inbound area.
    */
   protected abstract void copyElementToInbound(Id objId, Id uploadId, int seqNo, String retrievalName, InputStream content,
                                                Map<String, String> uploadParameters);

   /**
    * Performs any post-stitching functions required to make the contents of the chunk files
    * available to the consumer of the content.
    *
    * @param objId the ID of the object that the content is being uploaded to
    * @param uploadId the ID of the uploaded chunk files
    * @param seqNo the sequence number of the chunk files
    * @param retrievalName the retrieval name for this content
    * @param contentSize the apparent size of the data
    * @param compressedSize the compressed size of the data
    * @param signature the signature of the uncompressed, unencrypted data
    * @param keyIndex encryption key index
    * @param nonce encryption nonce
    * @param uploadParameters the content area specific parameters.
    */
   public void finishUpload(Id objId, Id uploadId, int seqNo, String retrievalName, long contentSize,
                            long compressedSize, byte[] signature, int keyIndex, byte[] nonce,
                            Map<String, String> uploadParameters)
   {
      // default implementation is no-op
   }

   /**
    * Determines whether the content element is cached by an external device.
    *
    * @return true if content being retrieved is cached by an external source
    */
   public boolean isContentCachedExternally()
   {
      return false; // default implementation, subclasses should override if they think otherwise
   }

    /**
    * Checks whether the storage area allows deletes.
    * @return true if deletes are allowed.
    */
    public final boolean isDeleteAllowed() {
        // Deletes are allowed when the property is absent or has no value.
        boolean deleteAllowed = true;

        if (getStorageArea().getProperties().isPropertyPresent("AllowsDelete")) {
            Boolean delAllowed = getStorageArea().getProperty("AllowsDelete").getBooleanValue();
            if (delAllowed != null) deleteAllowed = delAllowed.booleanValue();
        }
        return deleteAllowed;
    }

    /**
     * Retrieves the configured delete mode from the SA.
     * @return deleteMethod for passing to FileDelete
     *
     */
    public final int getDeleteMethod()
    {
        // Returns 0 when the property is absent or has no value.
        int deleteMethod = 0;
        if (getStorageArea().getProperties().isPropertyPresent("DeleteMethod")) {
            Integer delMethod = getStorageArea().getProperty("DeleteMethod").getInteger32Value();
            if (delMethod != null) deleteMethod = delMethod.intValue();
        }
        return deleteMethod;
    }

   /**
    * Returns the retention time: the current time plus the retention period
    * in milliseconds, the infinite date for a period of -1, or the period
    * itself for other values.
    *
    * @return the retention time.
    */
    public long getRetentionTime()
    {
      long retentionPeriodSeconds = getRetentionPeriod();
      long retentionTime;
      if (retentionPeriodSeconds > 0) {
         // For example, a period of 3600 seconds gives the current time plus 3,600,000 ms.
         retentionTime = (System.currentTimeMillis() + (retentionPeriodSeconds * 1000));
      }
      else if (retentionPeriodSeconds == -1) {
         // Infinite retention period.
         retentionTime = INFINITE_DATE_MILLIS;
      }
      else {
         // Pass the value straight through.  Caller is responsible
         // for error handling.
         retentionTime = retentionPeriodSeconds;
      }
      
      // A period of 0 gives 0, and negative values other than -1 come back unchanged, for example
      // -102 when no period is set.
      return retentionTime;
    }

    /**
     * Returns the retention period of the storage area in seconds.
     * Positive values are configured in minutes and converted; if no
     * period is set, -102 is returned.
     *
     * @return the retention period
     */
   public long getRetentionPeriod()
   {
      // -102 is returned when the RetentionPeriod property is absent or has no value.
      long retPeriod = -102L;
      if (getStorageArea().getProperties().isPropertyPresent("RetentionPeriod"))
      {
         Integer retention = getStorageArea().getProperty("RetentionPeriod").getInteger32Value();
         if (retention != null)
         {
            if (logger.isDetailTraceEnabled()) logger.traceDetail("BaseContentArea: Retention period set to " +  RetentionPeriod.toString(retention));

            retPeriod = retention.intValue();
            // Positive values are minutes, so 60 becomes 3600 seconds. Zero and negative values
            // are returned exactly as configured.
            if  (retPeriod > 0)
            {
               retPeriod *= 60;
            }
         }
      }
      return retPeriod;
   }

   /**
    * Returns the legacy retention mode by default.
    */
   public int getRetentionMode()
   {
      return RetentionHelper.getLegacyRetentionModeAsInt();
   }

   /**
    * Returns true if this StorageArea supports lockdown, false if not.
    * @param obj object being locked
    * @return true if this StorageArea supports lockdown
    *
    */
   public boolean supportsLockdown(IndependentlyPersistableObjectImpl obj)
   {
      return false;
   }

   /**
    * Returns true if the embedded Storage Area has duplicate suppression enabled.
    * @return true if the embedded Storage Area has duplicate suppression enabled
    */
   public boolean duplicateSuppressionEnabled()
   {
      return sisEnabled;
   }

   /**
    * Returns the reference count table to be used by the embedded Storage Area.
    * @return the reference count table to be used by the embedded Storage Area
    */
   public final String getRefcountTableName()
   {
      return sisTableName;
   }

   /**
    * Tests if encryption is enabled for this storage area
    *
    * @return true if encryption is enabled
    */
   public boolean isEncryptionEnabled()
   {
      return encryptionEnabled;
   }

   /**
    * Returns the key index to be used for new encrypted content
    *
    * @return key index associated with new content
    */
   public int getKeyIndex()
   {
      return keyIndex;
   }

   /**
    * Tests if compression is enabled for this storage area
    *
    * @return true if compression is enabled
    */
   public boolean isCompressionEnabled()
   {
      return compressionEnabled;
   }

   /**
    * Return the compression threshold for this storage area
    * @return the compression threshold for this storage area
    */
   public int getCompressionThreshold()
   {
      return compressionThreshold;
   }

   /**
    * Return the integrity options for this storage area
    *
    * @return the integrity options for this storage area
    */
   public int getIntegrityOptions()
   {
      return integrityOptions;
   }

   /**
    * Test whether a given integrity option is enabled
    *
    * @param option the option in question
    * @return true if the option is enabled
    */
   public boolean integrityOptionEnabled(ContentIntegrityOption option)
   {
      // Bit test: with integrityOptions 0b0110, an option whose value is 0b0100 is enabled and one
      // whose value is 0b0001 is not.
      return ((integrityOptions & option.getValue()) != 0);
   }

   /**
    * Tests whether signatures are to be computed for this storage area
    *
    * @return true if the storage area requires signatures
    */
   public boolean signatureEnabled()
   {
      return signatureEnabled;
   }

   /**
    * Indicates whether this Content Area uses streaming uploads.
    *
    * @return true if streaming uploads are used
    */
   public boolean useStreamingUpload()
   {
      return ConfigValueLookup.getValueAsBoolean("Content.UseStreamUploader", true);
   }

   public void recordCompression(long uncompressedBytes, BlockedCompression.Writer writer)
   {
      recordCompression(uncompressedBytes, writer.getCompressedSize(), writer.getCompressionTime());
   }

   public void recordCompression(long uncompressedBytes, long compressedBytes, long compressionTime)
   {
      if ( PCH.isRunning ) {
         // The events are looked up once, on the first recording while PCH is running.
         if ( compressionOpsEvent == null ) {
            compressionOpsEvent = PCH.lookupEventByObjectStore(
                                        getObjectStoreName(),
                                        getStorageArea().get_DisplayName(),
                                        "Compression Operations");
            uncompressedBytesEvent = compressionOpsEvent.lookupEvent("Uncompressed KBytes Uploaded");
            compressedBytesAcc = uncompressedBytesEvent.lookupAccumulator("Compression Ratio");
            compressionTimeEvent = compressionOpsEvent.lookupEvent("Compression Time");
         }

         compressionOpsEvent.recordEvent(1);
         // Sizes are rounded up to whole KB: 0 bytes gives 0, 1 or 1024 bytes give 1, and 1025
         // bytes give 2.
         compressedBytesAcc.recordValue((compressedBytes + 1023) / 1024);
         uncompressedBytesEvent.recordEvent((int)((uncompressedBytes + 1023) / 1024));
         compressionTimeEvent.recordEvent((int)(compressionTime / 1000));
      }
   }

   protected void reportDuplicateContentAdded()
   {
      if ( PCH.isRunning ) {
         if ( duplicateContentAddedEvent == null ) {
            duplicateContentAddedEvent = PCH.lookupEventByObjectStore(
                                        getObjectStoreName(),
                                        getStorageArea().get_DisplayName(),
                                        "Duplicate Content Elements Added");
         }

         duplicateContentAddedEvent.recordEvent(1);
      }
   }

   protected void reportDuplicateContentDeleted()
   {
      if ( PCH.isRunning ) {
         if ( duplicateContentDeletedEvent == null ) {
            duplicateContentDeletedEvent = PCH.lookupEventByObjectStore(
                                        getObjectStoreName(),
                                        getStorageArea().get_DisplayName(),
                                        "Duplicate Content Elements Delete");
         }

         duplicateContentDeletedEvent.recordEvent(1);
      }
   }

   /**
    * Register for transaction callback to accumulate counters and to notify the dispatcher.
    */
   private TransactionCommitAction registerTransactionListener()
   {
       // Get push for commit, or create a new one.
       TransactionCommitAction cact = (TransactionCommitAction)
                    CallState.getCallContext().getExecutionValues().getContentCommitAction(storageAreaId);
       // There is one commit action per storage area per call context. The area id in the listener
       // name keeps areas touched in the same transaction apart, and the execution-values entry
       // makes later calls reuse the same action.
       if ( cact == null )
       {
          cact = new TransactionCommitAction();

          // Use classname+storage area id as unique handler key.
          String listenerName = BaseContentArea.class.getName() + storageAreaId;
          TransactionListener.register(listenerName, cact, null);

          CallState.getCallContext().getExecutionValues().setContentCommitAction(storageAreaId, cact);
       }

       return cact;
   }

   /**
    * Requests an automatic status transition, valid for five minutes.
    * An already pending request is kept.
    */
   public final synchronized void setAutoTransitionToStatus(ResourceStatus status)
   {
      // The first request wins. Later requests are ignored until getAutoTransitionToStatus
      // consumes the pending one, even after it has expired.
      if ( autoTransitionToStatus == null )
      {
         autoTransitionToStatus = status;
         autoTransitionExpires = System.currentTimeMillis() + 300000L;
      }
   }

   /**
    * Returns and clears the pending automatic status transition,
    * or null if none is pending or it has expired.
    */
   public final synchronized ResourceStatus getAutoTransitionToStatus()
   {
      // The pending status is cleared on every call, so it is applied at most once, and an expired
      // request is discarded rather than returned.
      ResourceStatus status = autoTransitionToStatus;
      autoTransitionToStatus = null;
      if ( System.currentTimeMillis() > autoTransitionExpires )
      {
         status = null;
      }
      autoTransitionExpires = 0;
      return status;
   }

   public long getRetrievalTimeout()
   {
      return RETRIEVAL_TIMEOUT_NONE;
   }

   public ExceptionContext getRetrievalTimeoutContext()
   {
      return ExceptionContext.CONTENT_RETRYABLE_READ_FAILURE;
   }

   public String checkFilename4x(Id objId, int seqNo, long expectedSize)
   {
      return null;
   }

   /**
    * Returns the inbound subfolder for an object, based on the sum of its id bytes,
    * or an empty string if no inbound subdirectories are used.
    */
   private String inboundDirectoryHash(Id objId, int inboundDirectories)
   {
      if ( inboundDirectories > 0 )
      {
         // The hash is the sum of the unsigned id bytes, so it depends only on the object id. With
         // 10 directories a sum of 1234 selects "I4". Zero or fewer directories means no
         // subfolder.
         int idHash = 0;
         byte[] idBytes = objId.getBytes();
         for (int i = 0; i < idBytes.length; i++)
         {
            idHash += idBytes[i] & 0xff;
         }
         String subfolder = File.separatorChar + "I" + idHash % inboundDirectories;
         return subfolder;
      }
      return "";
   }

   private Meter getCeCountMeter()
   {
      if ( ceCountMeter == null ) {
         ceCountMeter = PCH.lookupMeterByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(),
                                                     "Number of Content Elements");
      }
      return ceCountMeter;
   }

   private Meter getContentSizeMeter()
   {
      if ( contentSizeMeter == null ) {
         contentSizeMeter = PCH.lookupMeterByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(),
                                                         "Size of Content Elements (KBytes)");
      }
      return contentSizeMeter;
   }

   private Meter getCeAddedMeter()
   {
      if ( ceAddedMeter == null ) {
         ceAddedMeter = PCH.lookupMeterByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(),
                                                     "Content Elements Added");
      }
      return ceAddedMeter;
   }

   private Meter getCeDeletedMeter()
   {
      if ( ceDeletedMeter == null ) {
         ceDeletedMeter = PCH.lookupMeterByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(),
                                                       "Content Elements Deleted");
      }
      return ceDeletedMeter;
   }

   private Meter getFreeSpaceMeter()
   {
      if ( freeSpaceMeter == null ) {
         freeSpaceMeter = PCH.lookupMeterByObjectStore(getObjectStoreName(), getStorageArea().get_DisplayName(),
                                                       "Free Space");
      }
      return freeSpaceMeter;
   }

   private void updateStorageAreaSummaryPCH()
   {
      if ( PCH.isRunning ) {
         getCeCountMeter().setValue(contentElementCount);
         getContentSizeMeter().setValue(contentElementKBytes);
         getCeAddedMeter().setValue(contentElementsAdded);
         getCeDeletedMeter().setValue(contentElementsDeleted);

         StorageAreaImpl sa = getStorageArea();
         boolean checkSize = sa.getProperties().isPropertyPresent("MaximumSizeKBytes")
                             && null != sa.get_MaximumSizeKBytes() && sa.get_MaximumSizeKBytes() > 0.0;

         // Free space is -1 when no maximum size is set.
         long freeSpace = -1;
         if ( checkSize ) {
            // Example: a maximum of 1000 KB with 1200 KB used reports 0, not -200.
            freeSpace = sa.get_MaximumSizeKBytes().longValue() - contentElementKBytes;
            if ( freeSpace < 0 ) {
               freeSpace = 0;
            }
         }
         getFreeSpaceMeter().setValue(freeSpace);
      }
   }

   private void updateRollForwardRequestPCH(int ceSeqNoORCount, CommandEnum cmd)
   {
      if ( PCH.isRunning ) {
         if ( cmd.equals(CommandEnum.FINALIZE_CONTENT) ) {
            updatePCHEventCounter(finalizeNewElementEvent, "Finalize New Element", 1);
         }
         else if ( cmd.equals(CommandEnum.DELETE_CONTENT_ELEMENT) ) {
            updatePCHEventCounter(deleteElementEvent, "Delete Element", 1);
         }
         else if ( cmd.equals(CommandEnum.DELETE_ALL_ELEMENTS) ) {
            updatePCHEventCounter(deleteAllElementsEvent, "Delete All Elements", ceSeqNoORCount);
         }
         else if ( cmd.equals(CommandEnum.FINALIZE_MOVE_CONTENT) ) {
            updatePCHEventCounter(finalizeMoveElementEvent, "Finalize Moved Element", 1);
         }
         else if ( cmd.equals(CommandEnum.MIGRATE_CONTENT) ) {
            updatePCHEventCounter(migrateElementEvent, "Migrate Element", ceSeqNoORCount);
            updatePCHEventCounter(migrateDocumentEvent, "Migrate Document", 1);
         }
         else if ( cmd.equals(CommandEnum.DELETE_FIXED_CONTENT) ) {
            updatePCHEventCounter(deleteFixedElementEvent, "Delete Fixed Content Element", ceSeqNoORCount);
            updatePCHEventCounter(deleteFixedDocumentEvent, "Delete Fixed Content Document", 1);
         }
         else if ( cmd.equals(CommandEnum.LOCKDOWN_FEDERATED_CONTENT) ) {
            updatePCHEventCounter(federateLockDownEvent, "Federated Lockdown", 1);
         }
      }
   }

   /**
    * Records a value on a roll forward PCH event, looking up and remembering the event on first use.
    */
   private void updatePCHEventCounter(Event event, String counter, int value)
   {
      // Nothing is recorded for a value of 0 or less.
      if ( PCH.isRunning && value > 0 ) {
         // Java passes event by value, so the looked-up event is stored in the field named for the
         // counter. Callers pass that field, which lets later calls skip the lookup; a counter
         // name not listed below is looked up on every call.
         if ( event == null ) {
            event = PCH.lookupEventByServerCategory("Roll Forward Requested", getStorageArea().get_DisplayName(),
                                                    counter);
            if ( "Finalize New Element".equals(counter) ) {
               finalizeNewElementEvent = event;
            }
            else if ( "Finalize Moved Element".equals(counter) ) {
               finalizeMoveElementEvent = event;
            }
            else if ( "Delete Element".equals(counter) ) {
               deleteElementEvent = event;
            }
            else if ( "Delete All Elements".equals(counter) ) {
               deleteAllElementsEvent = event;
            }
            else if ( "Migrate Element".equals(counter) ) {
               migrateElementEvent = event;
            }
            else if ( "Migrate Document".equals(counter) ) {
               migrateDocumentEvent = event;
            }
            else if ( "Delete Fixed Content Element".equals(counter) ) {
               deleteFixedElementEvent = event;
            }
            else if ( "Delete Fixed Content Document".equals(counter) ) {
               deleteFixedDocumentEvent = event;
            }
            else if ( "Federated Lockdown".equals(counter) ) {
               federateLockDownEvent = event;
            }
            else if ( "Duplicate Content Elements Added".equals(counter) ) {
               duplicateContentAddedEvent = event;
            }
            else if ( "Duplicate Content Elements Delete".equals(counter) ) {
               duplicateContentDeletedEvent = event;
            }
         }
         event.recordEvent(value);
      }
   }

    /**
     * Accumulates counter changes of a transaction and optionally
     * notifies the dispatcher after commit.
     */
   private class TransactionCommitAction implements PrivilegedExceptionAction {
      private boolean notifyDispatcher;
      private ContentCounters counters;

      TransactionCommitAction() {
      }

        public void setDispatcherNotification() {
          notifyDispatcher = true;
        }

       /**
        * Records a CE add and initializes local copy of counters if needed.
        */
        public void addElement(final long contentLength) {
            // Counters are created on first use, so a transaction that only queues requests adds
            // nothing to the accumulated counters.
            if ( null == counters ) {
                counters = new ContentCounters();
            }

            counters.addElement(contentLength);
        }

       /**
        * Records removed CEs and initializes local copy of counters if needed.
        */
        public void removeElements(final int numElements, final long totalSizeBytes) {
            if ( null == counters ) {
                counters = new ContentCounters();
            }

            counters.removeElements(numElements, totalSizeBytes);
        }

      /**
       * Executed when the transaction commits.
       *
       * @return Null always.
       */
        @Override
        public Object run() {
            // Add this transaction's counters to the accumulated counters.
            if ( null != counters ) {
               // Counter changes reach accumulatedCounters only here, at commit, so limit checks
               // never see uncommitted additions or removals from other transactions.
               accumulatedCounters.addCounters(counters);
            }

            if (notifyDispatcher)
            {
                if (logger.isDetailTraceEnabled()) logger.traceDetail("Transaction committed, notifying ObjectStore " + objectStoreId);
                ContentQueueDispatcher.notifyDispatcher(objectStoreId);
            }
            return null;
        }
    }


  /**
   * Holds information about a queued content queue row.
   */
  public static class CQRowInfo
  {
    private Id           objId;
    private Id           sourceObjId;
    private Id           storageAreaId;
    private int          seqNo;
    private int          command;
    private Properties   properties;
    private byte[]       serializedData;
    private long         checksum;
    private Long         seqnumIdentity = null;

    public CQRowInfo(Id objId, Id sourceObjId, Id storageAreaId, int seqNo, int command, Properties properties,
                     byte[] serializedData, long checksum)
    {
      this.objId = objId;
      this.sourceObjId = sourceObjId;
      this.storageAreaId = storageAreaId;
      this.seqNo = seqNo;
      this.command = command;
      this.properties = properties;
      // A copy is kept so that later changes to the caller's array cannot alter the cached
      // original. A null array throws here.
      this.serializedData = serializedData.clone();
      this.checksum = checksum;
    }

    public Id getObjId()
    {
      return objId;
    }

    public Id getSourceObjId()
    {
      return sourceObjId;
    }

    public int getSeqNo()
    {
      return seqNo;
    }

    public int getCommand()
    {
      return command;
    }

    public Properties getProperties()
    {
      // Returned by reference, not cloned.
      return properties;
    }

    public long getChecksum()
    {
      return checksum;
    }

    public byte[] getSerializedData()
    {
      return serializedData;
    }

    public Long getSeqnumIdentity()
    {
      return seqnumIdentity;
    }

    public void setSeqnumIdentity(Long seqnumIdentity)
    {
      this.seqnumIdentity = seqnumIdentity;
    }

    /**
     * Checks the passed serialized data against the cached copy; if they
     * differ, the cached copy is returned instead.
     */
    public byte[] validateSerializedData(byte[] inBytes, Long inChecksum)
    {
       // Default to passed value if no corruption.
       byte[] validatedBytes = inBytes;

       // On any difference the cached copy is returned. The checksum is computed only for the
       // warning, and only when none was passed in.
       if (!Arrays.equals(this.serializedData, inBytes))
       {
          if ( inChecksum == null )
          {
             Checksum serializedDataChecksum = new CRC32();
             serializedDataChecksum.update(inBytes, 0, inBytes.length);
             inChecksum = serializedDataChecksum.getValue();
          }
          logger.warn(getCommonCorruptSerializedDataMsg(inBytes, inChecksum)
               + "Repairing by using copy of original serialized data.");

          // We have better data, so return that.
          validatedBytes = this.serializedData;
       }

       return validatedBytes;
    }

   /**
    * Checks that the serialized data of the given row matches the cached
    * serialized data, logging an analysis if not.
    */
   public boolean validateSerializedData(CQRowInfo inCQRow)
   {
      // A null cached copy or a null current copy fails validation without analysis. Only
      // differing non-null bytes are analysed in detail.
      if ( this.serializedData == null )
      {
         logger.warn("validateSerializedData: Unable to validate serializedData.  "
                 + "The original serialized data value is null.");
         return false;
      }
      else if ( inCQRow.getSerializedData() == null )
      {
         logger.warn("validateSerializedData: Detected corruption in ContentQueue serialized data for "
               + this.toString() + ".  Original checksum="+this.checksum
               + ".  Original serializedData.length=" + this.serializedData.length
               + "; current serializedData is null");
         return false;
      }
      else if (!Arrays.equals(this.serializedData, inCQRow.getSerializedData()))
      {
         StringBuffer analysis = getCommonCorruptSerializedDataMsg( inCQRow.getSerializedData(),
                                     inCQRow.getChecksum());
         analyzeCorruptedSerializedDataProperties( analysis, inCQRow);
         logger.warn(analysis.toString());
         return false;
      }
      return true;
   }

    /**
     * Validates the CQ identity properties against the CQ identity properties
     * contained in the CQ row.
     * @param cqIdentProps The CQ identity properties to validate.
     * @return true if valid, false otherwise.
     */
    public boolean validateCQIdentityProps(CQIdentProps cqIdentProps)
    {
       // Can't validate if not all properties present.
       if ( !cqIdentProps.isValid() )
       {
           logger.warn("validateSerializedData: Content Queue identity properties are invalid."
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // Validate the objectId.
       if (!this.objId.equals(cqIdentProps.getObjId()) )
       {
           logger.warn("validateSerializedData: Content Queue identity properties contain invalid objectId. "
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // Validate the seqNo.
       if ( this.seqNo != cqIdentProps.getSeqNo()  )
       {
           logger.warn("validateSerializedData: Content Queue identity properties contain invalid seqNo. "
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // Validate the command.
       if ( this.command != cqIdentProps.getCommand() )
       {
           logger.warn("validateSerializedData: Content Queue identity properties contain invalid command. "
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // Validate the storage area id.
       if (!this.storageAreaId.equals(cqIdentProps.getStorageAreaId()))
       {
           logger.warn("validateSerializedData: Content Queue identity properties contain invalid storage area id. "
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // Validate the source object id if not null.
       if (this.sourceObjId != null && !this.sourceObjId.equals(cqIdentProps.getSourceObjId()))
       {
           logger.warn("validateSerializedData: Content Queue identity properties contain invalid source object id. "
                  + " ContentQueueRow=["+this.toString() + "]; CQIdentityProperties=["+cqIdentProps+"].");
           return false;
       }

       // A row without a source object id accepts any source id in the properties. The retrieval
       // name is never compared here.
       return true;
    }

    private StringBuffer getCommonCorruptSerializedDataMsg(byte[] corruptSerializedData, Long corruptChecksum)
   {
      if ( corruptChecksum == null )
      {
         Checksum serializedDataChecksum = new CRC32();
         serializedDataChecksum.update(corruptSerializedData, 0, corruptSerializedData.length);
         corruptChecksum = serializedDataChecksum.getValue();
      }
      StringBuffer analysis = new StringBuffer("validateSerializedData: Detected corruption in ContentQueue serialized data for ");
      analysis.append( this.toString() );
      analysis.append( ".  Original checksum=" ); analysis.append( this.checksum );
      analysis.append( "; Corrupted checksum=" ); analysis.append( corruptChecksum );
      analysis.append( ".  Original serializedData.length=" ); analysis.append( this.serializedData.length );
      analysis.append( "; Corrupted serializedData.length=" ); analysis.append( corruptSerializedData.length );
      analysis.append( ".  First " ); analysis.append( MAX_BINARY_TRACE_LEN );
      analysis.append( " bytes of original serializedData=" ); analysis.append( bytesToString(this.getSerializedData()) );
      analysis.append( ";  First " ); analysis.append( MAX_BINARY_TRACE_LEN );
      analysis.append( " bytes of corrupted serializedData=" ); analysis.append( bytesToString(corruptSerializedData) );
      analysis.append( ".  " );
      return analysis;
   }

   private void analyzeCorruptedSerializedDataProperties(StringBuffer analysis, CQRowInfo corruptCQRow)
   {
      Integer signature = null;
      Integer version = null;
      Properties corruptedProps = null;
      ByteArrayInputStream bi = new ByteArrayInputStream(corruptCQRow.getSerializedData());
      try
      {
         // The read order mirrors the writer in queueRollFwdRequest. A failure puts the stack
         // trace into the analysis and ends it.
         ObjectInputStream in = new ObjectInputStream(bi);
         signature = (Integer) in.readObject();
         version = (Integer) in.readObject();
         corruptedProps = (Properties) in.readObject();
         in.close();
      } catch (Throwable e)
      {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         e.printStackTrace(pw);
         analysis.append("Corrupted serialized data could not be de-serialized: " + sw.toString());
         return; // can't de-serialize to get information about what's wrong.
      }

      // Check that the de-serialized version is valid.
      if ( !isValidSerializedVersion(version) )
      {
         analysis.append( "Corrupted serialized data has invalid version [" );
         analysis.append( version );
         analysis.append( "]" );
         return;
      }

      // Check that the de-serialized signature is valid.
      if ( signature.intValue() != serializedSignature.intValue() )
      {
         // Any signature other than the fixed serializedSignature ends the analysis here,
         // including hash signatures written for complete identities.
         analysis.append( "Corrupted serialized data has invalid signature [" );
         analysis.append( signature );
         analysis.append( "]" );
         return;
      }

      // Report on how the serialized properties values were different
      analysis.append( "Original Properties=(" );
      analysis.append( propsToString(this.getProperties()) );
      analysis.append( "); " );
      analysis.append( "Corrupted Properties=(" );
      analysis.append( propsToString(corruptedProps) );
      analysis.append( ")" );
   }

    private String bytesToString(byte[] ba)
    {
       if (ba == null) return "null";
       StringBuffer buf = new StringBuffer();

       buf.append("[len=" + ba.length + "]");
       if (ba.length > 0) {
          // Example: bytes 0x0A, 0xFF give "[len=2] 0x0aff". Longer arrays show the first
          // MAX_BINARY_TRACE_LEN bytes followed by "...".
          int len = MAX_BINARY_TRACE_LEN;
          if (ba.length <= MAX_BINARY_TRACE_LEN) len = ba.length;
          buf.append(" 0x");
          for (int j = 0; j < len; j++) {
             int x = ((int) ba[j] & 0xff);
             if (x < 16) buf.append("0");
             buf.append(Integer.toHexString(x));
          }
          if (ba.length > MAX_BINARY_TRACE_LEN) buf.append("...");
       }
       return buf.toString();
    }

    public String propsToString(Properties props)
    {
        if (props == null)
            return "null";

        StringBuffer buf = new StringBuffer();
        for (Iterator iter = props.iterator(); iter.hasNext();)
        {
            UtilityMap.Entry entry = (UtilityMap.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Format property value, deal specially with PropertyImpl.
            if ( value instanceof PropertyImpl)
            {
               propToString((PropertyImpl)value,buf);
            }
            else
            {
               buf.append("name=[[");
               buf.append(String.valueOf(key));
               buf.append("]] value=[[");
               buf.append(value);
               buf.append("]]");
            }
            if (iter.hasNext())
                buf.append("; ");
         }
      return buf.toString();
    }

    /**
     * Formats a property for display
     *
     * @param prop  the PropertyImpl being logged
     * @param buf  the StringBuffer into which that property should be formatted
     */
    private void propToString(PropertyImpl prop, StringBuffer buf)
    {
        String propName = prop.getPropertyName();
        buf.append(propName);
        buf.append("=[");

        Object value = prop.getInstanceValue();
        if (value instanceof PropertyImpl)
        {
            propToString( (PropertyImpl) value, buf);
        }
        else if (value instanceof List)
        {
            List li = (List)value;
            Iterator iter = li.iterator();
            int i = 0;
            while ( iter.hasNext() )
            {
                buf.append("[");
                Object v = iter.next();
                if (v instanceof PropertyImpl)
                {
                    propToString( (PropertyImpl)v, buf);
                }
                else if (v instanceof ContentTransferImpl)
                {
                    // Format the content transfer without throwing on properties not in cache.
                    ContentTransferImpl ct = (ContentTransferImpl)v;
                    // Internal values are tried first, and the property collection only as a
                    // fallback through getPropertyNoEx, so an element lacking these values is
                    // still formatted.
                    Object val = ct.getInternalSequenceNumber();
                    if ( val == null ) val = getPropertyNoEx( ct, "ElementSequenceNumber");
                    if ( val != null )
                    {
                        buf.append( "seqNo=");
                        buf.append(String.valueOf(val));
                    }
                    else
                    {
                        // Without a sequence number, the element's position in the list is printed
                        // instead.
                        buf.append( "idx="); buf.append(String.valueOf(i));
                    }
                    buf.append( " size="); val = ct.getInternalContentSize();
                    if ( val == null ) val = getPropertyNoEx( ct, "ContentSize");
                     if ( val != null ) {
                        buf.append( String.valueOf(val) );
                    }
                    else {
                        buf.append( "unknown" );
                    }
                    buf.append( " retrievalName="); val = ct.getInternalRetrievalName();
                    if ( val == null ) val = getPropertyNoEx( ct, "RetrievalName");
                    if ( val != null ) {
                        buf.append( String.valueOf(val) );
                    }
                }
                else
                {
                    buf.append(v);
                }
                i++;
                buf.append("]");
                if (iter.hasNext())
                    buf.append("; ");
            }
        }
        else
        {
            buf.append(value);
        }
        buf.append("]");
    }

     /**
     * Get the specified Object value for this property, or null if none
     * @param ce the content element to be queried
     * @param propertyName the property name
     * @return value of the property
     */
    private Object getPropertyNoEx(ContentElement ce, String propertyName)
    {
        Object value = null;
        try {
            value = ce.getProperties().getObjectValue(propertyName);
        }
        catch(Exception e) {
            if (logger.isDetailTraceEnabled()) logger.traceDetail("BaseContentArea.getPropertyNoEx threw exception: "+e.toString());
        }

        return value;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("objId=");
        buf.append(objId);
        buf.append("; seqNo=");
        buf.append(seqNo);
        buf.append("; command=");
        buf.append(command);
        buf.append("; sourceObjId=");
        buf.append(sourceObjId);
        buf.append("; serialDataChecksum=");
        buf.append(checksum);
        if ( seqnumIdentity != null )
        {
            buf.append("; seqnumIdentity=");
            buf.append(seqnumIdentity);
        }
        return buf.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Properties, bytes, checksum and seqnumIdentity are left out of equals and hashCode, so
        // two rows for the same element, command and area compare equal. This hash is the row
        // cache key.
        result = prime * result + command;
        result = prime * result + ((objId == null) ? 0 : objId.hashCode());
        result = prime * result + seqNo;
        result = prime * result + ((sourceObjId == null) ? 0 : sourceObjId.hashCode());
        result = prime * result + ((storageAreaId == null) ? 0 : storageAreaId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CQRowInfo other = (CQRowInfo) obj;
        if (command != other.command)
            return false;
        if (objId == null) {
            if (other.objId != null)
                return false;
        } else if (!objId.equals(other.objId))
            return false;
        if (seqNo != other.seqNo)
            return false;
        if (sourceObjId == null) {
            if (other.sourceObjId != null)
                return false;
        } else if (!sourceObjId.equals(other.sourceObjId))
            return false;
        if (storageAreaId == null) {
            if (other.storageAreaId != null)
                return false;
        } else if (!storageAreaId.equals(other.storageAreaId))
            return false;
        return true;
    }

  }

  static class CQRowInfoCacheEntry extends CacheEntry
  {
     private int cqRowId;
     private CQRowInfo cqRowInfo = null;

     public CQRowInfoCacheEntry(CQRowInfo rowInfo)
     {
        // The id is the identity hash, so rows with equal identity, or with different identities
        // whose hashes collide, share a cache key.
        this.cqRowId = rowInfo.hashCode();
        this.cqRowInfo = rowInfo;
    }

    public Object getId()
    {
        return Integer.valueOf(cqRowId);
    }

    @Override
    public Object getValue()
    {
        return cqRowInfo;
    }
  }

  /**
   * The identity properties of a content queue row.
   */
  public static class CQIdentProps
  {
    private Id           objId;
    private Id           sourceObjId;
    private Id           storageAreaId;
    private Integer      seqNo;
    private Integer      command;
    private String       retrievalName;
    private boolean      valid = true;

    /**
     * The required values are checked in order, and once one is missing the rest are not read. An
     * exception while reading also leaves the identity invalid.
     */
    public CQIdentProps(Properties props)
    {
        try
        {
           // Command, object id, seqNo and storage area id are required;
           // the first missing one makes the identity invalid.

           if ( props.isPropertyPresent("@CQCommand") )
              command = props.getInteger32Value("@CQCommand");
           else
           {
               logger.warn("CQIdentProps.validateSerializedData: missing @CQCommand.");
               valid = false;
           }

           if ( valid && props.isPropertyPresent("@CQObjectId") )
               objId = props.getIdValue("@CQObjectId");
           else
           {
               logger.warn("CQIdentProps.validateSerializedData: missing @CQObjectId.");
               valid = false;
           }

           if ( valid && props.isPropertyPresent("@CQSeqNo") )
               seqNo = props.getInteger32Value("@CQSeqNo");
           else
           {
               logger.warn("CQIdentProps.validateSerializedData: missing @CQSeqNo.");
               valid = false;
           }

           if ( valid && props.isPropertyPresent("@CQStorageAreaId") )
               storageAreaId = props.getIdValue("@CQStorageAreaId");
           else
           {
               logger.warn("CQIdentProps.validateSerializedData: missing @CQStorageAreaId.");
               valid = false;
           }

           // Source object id is optional.
           if ( valid && props.isPropertyPresent("@CQSourceObjectId") )
               sourceObjId = props.getIdValue("@CQSourceObjectId");

           // Get retrieval name if set.
           if ( valid && props.isPropertyPresent("RetrievalName") )
               retrievalName = props.getStringValue("RetrievalName");
        }
        catch (Exception e)
        {
            logger.error("CQIdentProps.validateSerializedData: Unexpected error constructing CQRowIdentity from properties.", e);
            valid = false;
        }
    }

    public Id getObjId()
    {
      return objId;
    }

    public Id getSourceObjId()
    {
      return sourceObjId;
    }

    public Id getStorageAreaId()
    {
      return storageAreaId;
    }

    public Integer getSeqNo()
    {
      return seqNo;
    }

    public Integer getCommand()
    {
      return command;
    }

    public String getRetrievalName()
    {
       return retrievalName;
    }

    public boolean isValid()
    {
      return valid;
    }

   /**
    * @return the hash of the identity if valid, otherwise the fixed serialized signature.
    */
    public int getSignature() {
        if ( true == valid )
              return this.hashCode();
        else
            return serializedSignature.intValue();
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("objId=");
        buf.append(objId);
        buf.append("; seqNo=");
        buf.append(seqNo);
        buf.append("; command=");
        buf.append(command);
        if ( sourceObjId != null )
        {
            buf.append("; sourceObjId=");
            buf.append(sourceObjId);
        }
        if ( retrievalName != null )
        {
            buf.append("; retrievalName=");
            buf.append(retrievalName);
        }
        return buf.toString();
     }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Unlike CQRowInfo, the retrieval name is part of this hash and therefore of the signature
        // written to the queue.
        result = prime * result + ((command == null) ? 0 : command.hashCode());
        result = prime * result + ((objId == null) ? 0 : objId.hashCode());
        result = prime * result + ((retrievalName == null) ? 0 : retrievalName.hashCode());
        result = prime * result + ((seqNo == null) ? 0 : seqNo.hashCode());
        result = prime * result + ((sourceObjId == null) ? 0 : sourceObjId.hashCode());
        result = prime * result + ((storageAreaId == null) ? 0 : storageAreaId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CQIdentProps other = (CQIdentProps) obj;
        if (command == null) {
            if (other.command != null)
                return false;
        } else if (!command.equals(other.command))
            return false;
        if (objId == null) {
            if (other.objId != null)
                return false;
        } else if (!objId.equals(other.objId))
            return false;
        if (retrievalName == null) {
            if (other.retrievalName != null)
                return false;
        } else if (!retrievalName.equals(other.retrievalName))
            return false;
        if (seqNo == null) {
            if (other.seqNo != null)
                return false;
        } else if (!seqNo.equals(other.seqNo))
            return false;
        if (sourceObjId == null) {
            if (other.sourceObjId != null)
                return false;
        } else if (!sourceObjId.equals(other.sourceObjId))
            return false;
        if (storageAreaId == null) {
            if (other.storageAreaId != null)
                return false;
        } else if (!storageAreaId.equals(other.storageAreaId))
            return false;
        return true;
    }

  }

   public static final String fmtElementIdent(final Id objectStoreId, final Id areaId,
                                           final Id objectId, final int seqno)
  {
    return "ObjectStore=" + objectStoreId + " StorageArea=" + areaId + " Object=" + objectId + " seqno=" + seqno;
  }

   public static final String fmtElementIdent(final Id objectStoreId, final Id areaId,
                                           final Id objectId, final int seqno, String retrievalName)
  {
    return fmtElementIdent(objectStoreId, areaId, objectId, seqno) + " retrievalName=" + retrievalName;
  }

  /**
   * Validate the stored signature against the data pulled from
   * the content.
   *
   * @param contentId any Id, use to identify the stream
   * @param str the datastream
   * @param csInfo the content signature info
   * @return true on success, false on failure
   * @throws IOException on IO error
   */
  public static boolean validateSignature(Id contentId, InputStream str, ContentSignatureInfo csInfo)
      throws IOException
  {
     long startTm = System.currentTimeMillis();
     // The signature is computed over the decrypted, decompressed bytes, matching
     // copyStreamToStream, which signs the plain input.
     InputStream decodedStream = ContentElementInfo.getDecryptedDecompressedStream(str,
      csInfo.getObjectStoreId(),
      csInfo.getIsEncrypted(),
      csInfo.getIsCompressed(),
      csInfo.getContentSize(),
      csInfo.getCompressedSize(),
      csInfo.getNonce(),
      csInfo.getKeyIndex());

    try {
       ContentSignature sig = new ContentSignature(contentId);
       byte[] b = new byte[signatureValidateBufferSize];
       int bytesRead;
       while ((bytesRead = decodedStream.read(b)) >= 0) {
         sig.addChunk(b, 0, bytesRead);
       }
       sig.finish();
       byte[] computed = sig.getSignature();

       boolean sigsEqual =  Arrays.equals(csInfo.getSignature(), computed);
       if (logger.isTimerTraceEnabled()) logger.traceTimer("validateSignature, contentId="
                      + contentId + ", signatures equal (" + sigsEqual + ") lengths["
                      + computed.length + ", "
                      + csInfo.getSignature().length + "] ", startTm, System.currentTimeMillis());
       return sigsEqual;
    }
    finally {
       try {
          // Only the decoded stream is closed here. A close failure is logged and does not change
          // the returned result.
          decodedStream.close();
       }
       catch(IOException e) {
          logger.error("validateSignature failed to close InputStream", e);
       }
    }
  }

  private static class ContentCounters {
     private boolean updated;
     private long ceCount;        // Content element count
     private double ceKBytes;      // Content element size (accumulated bytes/1024.0)
     private long ceCreated;       // Content element creations
     private long ceDeleted;       // Content element deletions

     // Add a content element.
     private synchronized void addElement(long sizeBytes)
     {
        updated = true;
        ceCount += 1;
        ceCreated += 1;
        // Fractional KB are kept, so three 512-byte elements add 1.5. Readers such as the limit
        // checks truncate to long.
        ceKBytes += sizeBytes/1024.0;
     }

     // Remove content elements, reducing the count and size and
     // counting the deletions.
     private synchronized void removeElements(long numRemoved, long totalSizeBytes)
     {
        updated = true;
        ceCount -= numRemoved;
        ceDeleted += numRemoved;
        ceKBytes -= totalSizeBytes / 1024.0;
     }

     // Remove a single content element.
     private synchronized void removeElement(long sizeBytes)
     {
        updated = true;
        ceCount -= 1;
        ceDeleted += 1;
        ceKBytes -= sizeBytes/1024.0;
     }

     private synchronized void addCounters(ContentCounters cc) {
          // A counters object that was never updated contributes nothing, and the updated flag
          // stays as it was.
          if ( !cc.updated )
             return;

          updated = true;
          ceCount += cc.ceCount;
          ceKBytes += cc.ceKBytes;
          ceCreated += cc.ceCreated;
          ceDeleted += cc.ceDeleted;
      }

     /**
      * The snapshot and the zeroing happen under one lock, so no addition made between them is
      * lost.
      */
     private synchronized ContentCounters reset() {
          ContentCounters cc = new ContentCounters();

          cc.ceCount = ceCount;
          cc.ceKBytes = ceKBytes;
          cc.ceCreated = ceCreated;
          cc.ceDeleted = ceDeleted;
          cc.updated = updated;

          ceCount = 0;
          ceKBytes = 0;
          ceCreated = 0;
          ceDeleted = 0;
          updated = false;

          return cc;
      }

     private synchronized boolean isUpdated() {
           return updated;
       }

     private synchronized long getElementCount() {
          return ceCount;
      }

     private synchronized double getElementSize() {
          return ceKBytes;
      }

     private synchronized Double[] getValues() {
        return new Double[] {Double.valueOf(ceCount), Double.valueOf(ceKBytes), Double.valueOf(ceCreated), Double.valueOf(ceDeleted)};
     }

  }


    private Id objectStoreId;
    private Id storageAreaId;
    private String objectstoreName;
    private StorageAreaImpl storageArea;
    /**
     * Time of the last counter refresh in ms; 0 until the first refresh.
     */
    private volatile long lastCounterRefresh;

    // Storage area usage counters as of the last refresh.
    private volatile long contentElementCount;   // Content element count
    private volatile long contentElementKBytes;  // Content element size in KBytes
    private volatile long contentElementsAdded;   // Content element creations
    private volatile long contentElementsDeleted; // Content element deletions

    private Meter ceCountMeter;
    private Meter contentSizeMeter;
    private Meter ceAddedMeter;
    private Meter ceDeletedMeter;
    private Meter freeSpaceMeter;

    private Event finalizeNewElementEvent;
    private Event finalizeMoveElementEvent;
    private Event deleteElementEvent;
    private Event deleteAllElementsEvent;
    private Event migrateElementEvent;
    private Event migrateDocumentEvent;
    private Event deleteFixedElementEvent;
    private Event deleteFixedDocumentEvent;
    private Event federateLockDownEvent;
    private Event duplicateContentAddedEvent;
    private Event duplicateContentDeletedEvent;

   /**
    * Counters are re-read from their source at most once per 30000 ms (30 s).
    */
   private final static long STAT_REFRESH_PERIOD_MSEC = 30000;
   private final ContentCounters accumulatedCounters = new ContentCounters();

   // True if this is an initialized staging area.
   private boolean stagingArea = false;

   // Pending automatic status transition and when it expires.
   private ResourceStatus autoTransitionToStatus = null;
   private long autoTransitionExpires = 0;

   // Special byte array value identifying a pending migration referral blob.
   // WARNING: this array must never be modified.
   public static final byte[] PENDING_MIGRATION_REFERRAL_BLOB = new byte[] { 1 };
   
   // Reason codes.
   public static final int Reason_ContentElementDeleted = -701;
   public static final int Reason_ZeroLengthContentElement = -707;
   public static final int Reason_ContentSizeExceedsMaximum = -708;
   
   // The infinite date in milliseconds since the epoch, taken from BaseFixedContentProvider.
   protected static final long INFINITE_DATE_MILLIS = BaseFixedContentProvider.infiniteDate.getTime();

   // Roll forward queue data
   protected final String rollFwdTableName = RollFwdQueue.getGlobalInstance().getTableName();
   /**
    * The lease length and session id are taken from the global RollFwdQueue when each content area
    * is constructed.
    */
   protected final long rollFwdLeaseExpirationSeconds = RollFwdQueue.getGlobalInstance().getLeaseExpirationSeconds();
   protected final Id rollFwdSessionId = RollFwdQueue.getGlobalInstance().getSessionId();

    // Fixed signature written when the identity properties are invalid, and the
    // serialized data versions.
    public final static Integer serializedSignature  = new Integer(1701061016);
    public final static Integer serializedVersion_Caspian = new Integer(51100);
    public final static Integer serializedVersion_51FP2 = new Integer(50102);
    public final static Integer serializedVersion_50FP2 = new Integer(45202);
    public final static Integer serializedVersion_cemp = new Integer(1);
    /**
     * The current version is what queueRollFwdRequest writes. It must stay listed in
     * validSerializedVersions, or freshly queued rows would be treated as corrupt.
     */
    public final static Integer serializedVersion                  = serializedVersion_Caspian;   // Current

    /*
     * The serializedVersion is checked when data is read from the queue.
     * Only these versions are accepted.
     */
    private final static int[] validSerializedVersions =
            new int[] { serializedVersion_cemp,
                        serializedVersion_50FP2,
                        serializedVersion_51FP2,
                        serializedVersion_Caspian};

   // Roll forward row cache
   private static boolean cqRowCacheEnabled =
                                ConfigValueLookup.getValueAsBoolean("Content.CQRowCacheEnabled", true);
   /**
    * The row cache is static and shared by every content area in this process, with a default
    * limit of 2048 entries.
    */
   private static int cqRowCacheMaxEntries =
                                ConfigValueLookup.getValueAsInt("Content.RollFwdCacheMaxEntries",
                                                                2048);
   private static ConcurrentCache cqRowCache =
       new ConcurrentCache(false, 0, cqRowCacheMaxEntries, null, "Roll Forward Cache", true );

   // Allow validation of serialized data against CQ columns.
   private static boolean validateSerializedDataEnabled =
       ConfigValueLookup.getValueAsBoolean("ConfigValueLookup.CONTENT_CQ_VALIDATE_SERIALIZED_DATA", true);

   // Length of byte array trace
   private static int MAX_BINARY_TRACE_LEN = 32;

   /**
    * Read once when the class loads and false by default. In that case only OPEN areas accept
    * content, and usage limits, closure dates and automatic transitions are not checked on
    * creation.
    */
   public final static boolean legacySAPolicy =
      ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.content.LegacyStandbyActivationPolicy", false ); 

   // Buffer size for validation processing.
   private static int signatureValidateBufferSize =
      ConfigValueLookup.getValueAsInt("Advanced.Validation.BufferSize", 1048576);

   
   // ===================================================================================================
   // Content encoding properties
   // ===================================================================================================

   // Duplicate suppression properties
   protected boolean sisEnabled = false;
   protected String sisTableName = null;

   // Contant encryption properties
   protected boolean encryptionEnabled = false;
   protected int keyIndex = 0;

   // Content compression properties
   protected boolean compressionEnabled = false;
   /**
    * Used when the storage area has no compression threshold of its own.
    */
   protected int compressionThreshold = 80;

   // Compression statistics
   private Event compressionOpsEvent;
   private Event uncompressedBytesEvent;
   private Accumulator compressedBytesAcc;
   private Event compressionTimeEvent;

   // ===================================================================================================
   // Content integrity properties
   // ===================================================================================================

   // Integrity checking options
   protected boolean signatureEnabled = false;
   protected int integrityOptions = 0;

 
}  // End BaseContentArea class
