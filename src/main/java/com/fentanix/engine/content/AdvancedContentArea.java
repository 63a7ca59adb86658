package com.fentanix.engine.content;

import com.fentanix.api.collection.CmStorageDeviceConnectionList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.ContentIntegrityOption;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.ExtendedInputStream;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAdvancedStorageAreaImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.content.replication.ValidateContentResult;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.sweep.handler.AdvancedDeletionHandler;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ContentArea implementation (extension) for Advanced Storage.
 * Conforms to content area specifications and provides storage area-specific content handling.
 */
@SuppressWarnings("deprecation")
public class AdvancedContentArea extends BaseContentArea
{	
	private static final Logger logger = Logger.getLogger(AdvancedContentArea.class,SubSystem.ContentStorage);
	private static final String clsnm = "AdvancedContentArea.";

	/**
	 * The maximum number of synchronous replicas that will be recorded in the advanced
	 * storage area content element table.
	 */
	public static final int MaximumSyncReplicas = 12;
	
	/**
	 * Size of the column in the area element table used to record synchronous replicas in
	 * each row.
	 */
	public static final int SyncReplicasColumnSize = 192;
	
	// Cached object store properties
	private int desiredReplicas = -1;
	private int requiredReplicas = -1;
	private long contentOpenTimeLimitMs = -1;
	private int contentIdBatchSize = -1;
	private int contentIdBatchTTL = -1;
	private int deletionMethod = -1;
	private long streamUploadTimeoutMs = -1;
	
	private float downstreamTimoutFactor = 0.95f;

	// Default, typically overriden by the ObjectStore DeletionDelay setting
	private AtomicLong deletionQueueDelaySeconds = new AtomicLong(0L);
	
	// Wait between attempts to load the connector cache
	private long waitForConnectorCacheLoadMs = 4000L;
	
	// Default, typically overriden by setting Advanced.MinContentIdReservedBatches
	private int minReservedBatches = 2;
	
	// Default, typically overriden by setting Advanced.MaxInValuesAETableUpdate
	private int maxInClausesInAEUpdate = 250;
	
	// Cleanup content at SiS target inline, typically overriden by setting Advanced.CleanupSiSContentInline
	private boolean cleanupSiSContentInline = true;
	
	// Default, typically overriden by setting Advanced.ContentUploadTimeoutSeconds
	private int contentUploadTTL = 7200;
		
	// Current set of connectors
	private AtomicReference<ExtConnector[]> connectorSet = new AtomicReference<ExtConnector[]>();
	
	// Cached database type
	private AtomicReference<DatabaseType> databaseType = new AtomicReference<DatabaseType>();
	
	// Content Id cache
	private ExtContentIdCache contentIdCache = null;
	
	// Queuing component
	private AdvancedQueuing advancedQueuing = null;
	
	// The length of an object ID as a byte array
	private int lengthOfId = Id.ZERO_ID.getBytes().length;

	// PCH container and events
	private Event pchReplicaHit = null;
	private Event pchReplicaMiss = null;
	private Event pchMisingContent = null;
	private Event pchBadContent = null;
	private Event pchReplicaIgnored = null;
	private Event pchSiSContentReferenced = null;
	private Event pchSiSContentDereferenced = null;
	private Event pchSiSContentCleaned = null;
	private Event pchSiSContentCleanFailures = null;
	private Event pchRepairEntriesInserted = null;
	private Event pchRepairDuplicateEntries = null;
	private Event pchValidationsAfterUpload = null;
	private Event pchValidationsAfterUploadFailures = null;
	
	// Object constructor ---------------------------------------
	
	/**
	 * Constructor.
	 * @param asa content area specification.
	 */
	public AdvancedContentArea(CmAdvancedStorageAreaImpl asa)
	{
		// Order matters below. Object store properties and configuration values are read before
		// the content id cache is built, since it takes several of them. loadDbType needs a call
		// context with database access.
		super(asa);

		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail("AdvancedContentArea.constructor=" + asa.toString());
		
		// Information from content area
		desiredReplicas = asa.get_CmSynchronousReplicasDesired();
		requiredReplicas = asa.get_CmSynchronousReplicasRequired();
		// The limit is configured in seconds; for example, 30 becomes 30000 ms.
		contentOpenTimeLimitMs = asa.get_CmOpenTimeLimit().intValue() * 1000;
		contentIdBatchSize = asa.get_CmContentIdBatchSize();
		contentIdBatchTTL = asa.get_CmContentIdBatchTTL();
		deletionMethod =  super.getDeleteMethod();
		
		// Fetch object store properties.
		refreshObjectStoreProperties();
		
		// Pull in relevant content configuration settings from GCD
		streamUploadTimeoutMs = 1000 * ContentConfigHelper.getIntValue ( GCDAttributeId.CONTENT_UPLOAD_TIMEOUT, 60 );
		
		// Content Engine's downstream timeout factor, how far to reduce the component timeouts when used by CE as the client.
		this.downstreamTimoutFactor = 
			ConfigValueLookup.getValueAsFloat("Content.DownstreamTimeoutFactor", downstreamTimoutFactor );				
		
		contentUploadTTL = 
			ConfigValueLookup.getValueAsInt("Advanced.ContentUploadTimeoutSeconds",  contentUploadTTL );
			
		minReservedBatches = 
			ConfigValueLookup.getValueAsInt("Advanced.MinContentIdReservedBatches",  minReservedBatches );
		
		maxInClausesInAEUpdate = 
			ConfigValueLookup.getValueAsInt("Advanced.MaxInValuesAETableUpdate",  maxInClausesInAEUpdate );		
			
		cleanupSiSContentInline = 
			ConfigValueLookup.getValueAsBoolean("Advanced.CleanupSiSContentInline",  cleanupSiSContentInline );
		
		// Database type
		DatabaseType dbType = loadDbType();
		
		// Content ID cache
		contentIdCache = ExtContentIdCache.getCache ( this.getObjectStoreId(),
					   									this.getStorageAreaId(),
					   									dbType.getValue(),
					   									deletionMethod,
					   									contentIdBatchSize,
					   									minReservedBatches, 
					   									contentIdBatchTTL,
					   									contentUploadTTL);
		
		advancedQueuing = new AdvancedQueuing( this.getObjectStoreId() );
			
		pchSetup(asa);
		
		if ( logger.isDetailTraceEnabled() )
		{
			logger.traceDetail("AdvancedStorageArea: "+ this.getStorageAreaId() +
					", desiredReplicas=" + desiredReplicas +
					", requiredReplicas=" + requiredReplicas +
					", contentOpenTimeLimitMs=" + contentOpenTimeLimitMs +
					", contentIdBatchSize=" + contentIdBatchSize +
					", contentIdBatchTTL=" + contentIdBatchTTL +
					", deletionMethod=" + deletionMethod + 
					", deletionQueueDelaySeconds=" + deletionQueueDelaySeconds.get() +
					", contentIntegrityOptions=" + getIntegrityOptions() + 
					", streamUploadTimeoutMs=" + streamUploadTimeoutMs +
					", waitForConnectorCacheLoadMs=" + waitForConnectorCacheLoadMs + 
					", minReservedBatches=" + minReservedBatches + 
					", maxInClausesInAEUpdate=" + maxInClausesInAEUpdate + 
					", cleanupSiSContentInline=" + cleanupSiSContentInline + 
					", contentUploadTTL=" + contentUploadTTL
					); 
		}				
	}
			
	// Public static and interface methods ----------------------------------------------
			
	public CmStorageDeviceConnectionList getDeviceConnectionList()
	{
		CmAdvancedStorageAreaImpl asa = (CmAdvancedStorageAreaImpl)this.getStorageArea();
		CmStorageDeviceConnectionList connections = asa.get_CmStorageDeviceConnections();
		return connections;
	}
	
	// -------------------------------- Content Management APIs -------------------------------------- 
	
	/**
	 * Generate content ids for the Advanced storage area from batches that have been
	 * reserved from the storage handler.  Ids are picked up sequentially and matched
	 * to the corresponding reservation batch id - the batch id is needed when the Doc
	 * is subsequently committed to the database.  
	 */
	public Id startNewUpload( Map<String,String> parameters )
	{
		Object[] idInfo = contentIdCache.getNextId();
		Id contentId = (Id)idInfo[0];
		Id batchId = (Id)idInfo[1];
		long hashSequence = (Long)idInfo[2];
		
		// The hash sequence returned here is recomputed from the content id with the current
		// database type, and that value is what later steps read back.
		hashSequence = getHashSequence( contentId );
		
		// These two keys are read back by copyElementToInbound, finishUpload and
		// finalizePutContent, so the caller must pass the same map through every step. Each of
		// those methods asserts the keys are present.
		parameters.put( "extBatchId", batchId.toString() );
		parameters.put( "extHashSeq", Long.toString(hashSequence) );
		
		return contentId;
	}
	
	/**
	 * Does this type of content area require a notification when content is
	 * checked into a document?
	 */
	public boolean needsCheckinNotification()
	{
		// No check-in notification is needed; content is recorded in finalizePutContent.
		return false;
	}
	
	/**
	 * Does this type of content area use streaming upload?
	 */
	public boolean useStreamingUpload()
	{
		// True, so content goes through copyElementToInbound rather than the put-content methods,
		// which throw.
		return true;
	}


	/**
	 * Can this type of content area store content of unknown length?
	 */
	public boolean canStoreUnknownLength()
	{
		// Obsolete for this area type: every call fails with E_UNEXPECTED.
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
				null, 
				ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
				new Object[] { "canStoreUnknownLength", "obsolete" } );
	}

	/**
	 * Perform needed initialization before storing content.
	 */
	public void startPutContent(PutContentHandler.PutContentState state, Id objId,
										  int seqNo, String retrievalName)
	{
		// Obsolete for this area type: every call fails with E_UNEXPECTED.
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
										  null, 
										  ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
										  new Object[] { "startPutContent", "obsolete" } );
	}
		
	/**
	 * Copy content from stream to inbound storage directory (only needed
	 * by storage area types that use streaming upload).
	 */
	protected void copyElementToInbound( Id objId, Id tempObjId, int seqNo,
							String retrievalName,
							InputStream content,
							Map<String,String> extendedResults )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
			logger.traceDetail( "AdvancedContentArea.copyElementToInbound, objId=" + objId + ", contentId=" + tempObjId );
				
		ExtConnector[] primary = getConnectorsForUpload();
			
		String batchIdparam = extendedResults.get("extBatchId");
		ExtUtil._assert(batchIdparam != null, "batchIdparam != null");
		
		String hashSequenceparam = extendedResults.get( "extHashSeq" );
		ExtUtil._assert( hashSequenceparam != null, "hashSequenceparam != null" );
		long hashSequence = Long.valueOf(hashSequenceparam);
		
		Id batchId = new Id( batchIdparam );
			
		// Upload timeout reduced by the downstream factor; for example, the 60-second default
		// gives 60000 * 0.95 = 57000 ms for both read and write.
		long readWriteTimeout = Math.round ( streamUploadTimeoutMs * downstreamTimoutFactor );
		
		// Create redirector for use with all replicas, which contains
		// source of streamed content.
		long startTm = System.currentTimeMillis();
		Redirector r = new Redirector( getStorageAreaId(), readWriteTimeout, readWriteTimeout );
		
		// Stream content to storage devices.
		Object[] response = r.createContent( primary, requiredReplicas, desiredReplicas, content, tempObjId, hashSequence, batchId );
							
		// Was the upload successful according to the expiration time?
		long expireTime = ConnectivityTask.getDocumentUploadExpireTime( this.getObjectStoreId(), batchId );		
		// The deadline is checked only after the redirector returns, so content may already be on
		// the devices when the upload is rejected as expired.
		if ( System.currentTimeMillis() >= expireTime )
		{								
			if ( logger.isModerateTraceEnabled() )
			{
				logger.traceDetail("AdvancedContentArea.copyElementToInbound content upload expired for " +
						" object: " + objId +", contentId: " + tempObjId );
			}
			
			// Integer division truncates; for example, 7500 ms elapsed is reported as 7 seconds.
			long elpSeconds = (System.currentTimeMillis() - startTm) / 1000;					
			throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_UPLOAD_TIMEOUT, 
							new Object[] { elpSeconds, tempObjId, getStorageAreaId() } 
				);			
		}
		
		// Retrieve info from the response: [0] content size, [1] replicas written.
		ExtConnector[] written = (ExtConnector[])response[1];
		ExtUtil._assert( written != null, "written != null" );
		ExtUtil._assert( written.length > 0, "written.length > 0" );
		for ( int i = 0; i < written.length; i++ )
		{
			// Replica keys are numbered from 0 with no gaps. Readers stop at the first missing key
			// and at MaximumSyncReplicas entries.
			extendedResults.put ( "extSyncReplica"+i, written[i].getConnectorId().toString() );
			
			if (lg) 
				logger.traceDetail("added sync replica: " + written[i].getConnectorId() + " to extendedResults");				
		}
		
		long size = (Long)response[0];
		if (lg) logger.traceDetail("redirector returned content size of " + size );
	}
	
	/**
	 * Cleanup after a stream of content has been uploaded before moving on to the next step
	 * in the lifecycle of creating the content element.  When validation on creation is
	 * enabled, each synchronously written replica is validated and the operation fails
	 * if any replica does not validate.
	 *
	 *   @param objectId the object id for which this content belongs
	 *   @param uploadId unique id previously generated by this storage area class (startNewUpload)
	 *   @param seqNo sequence number of this element within the document (index piece of composite key)
	 *   @param retrievalName preferred name for retaining content
	 *   @param contentSize length of the uploaded content, uncompressed
	 *   @param compressedSize length of the uploaded content if compressed
	 *   @param signature signature bytes or null if not available
	 *   @param keyIndex index value in key table
	 *   @param nonce bytes, or null
	 *   @param uploadParameters parameters from startNewUpload upload that were saved by the CA class
	 */
	public void finishUpload(Id objectId, Id uploadId, int seqNo, String retrievalName,
							  long contentSize, long compressedSize, byte[] signature,
							  int keyIndex, byte[] nonce, Map<String,String> uploadParameters )
	{
		boolean lg = logger.isDetailTraceEnabled();		
		
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.finishUpload, uploadId=" + uploadId + 
					", integrityOptions=" + this.getIntegrityOptions() );		
		}
		
		// Nothing to do unless validation after upload is enabled.
		if ( !this.validateContentAfterUPLOAD() )
		{
			return;
		}
		
		long startTm = System.currentTimeMillis();
		
		// Determine content size on disk
		long sizeOnMedia = compressedSize > 0 ? compressedSize : contentSize;
		
		String hashSequenceParam = uploadParameters.get("extHashSeq");
		ExtUtil._assert( hashSequenceParam != null, "hashSequenceParam != null" );
		long hashSequence = Long.valueOf(hashSequenceParam);
			
		Redirector r = new Redirector( this.getStorageAreaId() );
		
		List<ExtConnector> connectorsToValidateList = new LinkedList<ExtConnector>();
		// Collects the replicas written during copyElementToInbound. Reading stops at the first
		// absent or empty key, so a gap hides every later replica.
		for ( int i = 0; i < MaximumSyncReplicas; i++ )
		{			
			String key = "extSyncReplica" + i;
			String value = uploadParameters.get(key);
			if ( value == null || value.length() < 1 )
				break;
			
			Id connectorId = new Id ( value );
			ExtConnector c = ConnectorCache.getCachedConnector( this.getObjectStoreId(), connectorId );
			connectorsToValidateList.add( c );
		}
		
		ExtConnector[] connectorsToValidate = connectorsToValidateList.toArray(new ExtConnector[0]);
		
		// Signatures are checked only when one was supplied and VERIFY_SIGNATURE_ON_CREATION is
		// enabled.
		boolean validateSignature = (signature == null) ? false : verifySignatureOnCreation();
		
		// Create the signature info object to drive validation.
		ContentSignatureInfo signatureInfo = null;		
		if ( validateSignature )
		{
			signatureInfo = new ContentSignatureInfo ( signature, contentSize, compressedSize,
					nonce, keyIndex, this.getObjectStoreId() );			
		}
		
		ValidateContentResult validateContentResults = 
			r.validateContent( connectorsToValidate, uploadId, hashSequence, sizeOnMedia, signatureInfo, validateSignature, null );
		
		// Report failures
		for ( ExtConnector c : connectorsToValidateList )
		{
			Object[] rsvp = validateContentResults.getResult( c.getConnectorId() );				
			// A replica with no result counts as a failure. The whole upload fails on the first
			// replica that is missing a result or reports a nonzero status.
			if ( rsvp == null )
			{							
				String msgtext = "No validate content results returned for connector " + c.getConnectorId();
				if ( pchValidationsAfterUploadFailures != null )
					pchValidationsAfterUploadFailures.recordEvent();
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_HANDLER,
						new Object[]{ uploadId, Integer.toString(seqNo), retrievalName },
						ExceptionContext.CONTENT_FCP_CONTEXT,
						new Object[]{ msgtext });
			}
	
			int status = (Integer)rsvp[0];
			long reportedSize = 0;
			if (rsvp[1] instanceof Long)
				reportedSize = (Long)rsvp[1];
			else if (rsvp[1] instanceof Integer)
				reportedSize = ((Integer)rsvp[1]).intValue();
			String msgtxt = "";							
			// The handler message is optional; it is only appended when a third element is present
			// and is a String.
			if ( rsvp.length > 2 && rsvp[2] != null && rsvp[2] instanceof String )
				msgtxt += ":" + (String)rsvp[2];
			if (lg) logger.traceDetail("finishUpload, status=" + status + ", reportedSize=" + reportedSize +
							", msgtxt=" + msgtxt );
			
			if ( status != 0 )
			{
				if ( pchValidationsAfterUploadFailures != null )
					pchValidationsAfterUploadFailures.recordEvent();
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_HANDLER,
						new Object[]{ uploadId, Integer.toString(seqNo), retrievalName },
						ExceptionContext.CONTENT_FCP_CONTEXT,
						new Object[]{ msgtxt });							
			}
			
			if ( pchValidationsAfterUpload != null )
				pchValidationsAfterUpload.recordEvent();
						
			if ( logger.isTimerTraceEnabled() )
			{
				logger.traceTimer("finishUpload, validation successful for contentId: " + uploadId + " ", 
							startTm, System.currentTimeMillis() );
			}
		}		
	}
	
	/**
	 * Called to finalize the process of committing content for a content object.
	 * Records the area element row (or references an existing de-duplicated one)
	 * and queues replication to the remaining replicas when needed.
	 * 
	 *   @param stmtList DBStatementList to which insert/update statements should be added.
	 *   @param objectId the object that is being saved.
	 *   @param objectClassId the object's class (current version).
	 *   @param isUpgradedObject true if the object is an upgraded object.
	 *   @param retrievalName retrieval name which applies to the object.
	 *   @param tempObjectId temporary object id which was issued for the element
	 *   @param tempSeqNo the sequence number of the content element
	 *   @param finalRetrievalName retrieval name to apply for this content instance
	 *   @param cei reference to the ContentElementInfo object for the content element.
	 *   @param finalizationParameters map containing parameters from the upload steps
	 */
	public void finalizePutContent( DBStatementList stmtList, Id objectId, Id objectClassId,
							boolean isUpgradedObject, String retrievalName,
							Id tempObjectId, int tempSeqNo, String finalRetrievalName,
							ContentElementInfo cei, Map<String,String> finalizationParameters )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
		{					
			logger.traceDetail(clsnm+"finalizePutContent, tempObjId=" + tempObjectId + 
					", objId=" + objectId );
		}
		
		// Bind the (temporary) content id into the ceInfo object.
		cei.setUploadId ( tempObjectId, stmtList.getDBContext().getDBType() );
		
		String tableName = this.getRefcountTableName();
				
		String batchIdparam = finalizationParameters.get("extBatchId");
		ExtUtil._assert(batchIdparam != null, "batchIdparam != null");
		Id batchId = new Id ( batchIdparam );
		
		String hashSequenceparam = finalizationParameters.get( "extHashSeq" );
		ExtUtil._assert( hashSequenceparam != null, "hashSequenceparam != null" );
		long hashSequence = Long.valueOf( hashSequenceparam );
				
		LinkedList<Id> syncReplicas = new LinkedList<Id>();
		// Same contiguous extSyncReplicaN scan as in finishUpload. At least one synchronous
		// replica must have been recorded.
		for ( int i = 0; i < MaximumSyncReplicas; i++ )
		{			
			String key = "extSyncReplica" + i;
			String value = finalizationParameters.get(key);
			if ( value == null || value.length() < 1 )
				break;
			
			Id connectorId = new Id ( value );
			syncReplicas.add( connectorId );
		}
		ExtUtil._assert(syncReplicas.size() > 0, "syncReplicas.size() > 0");
		
		byte[] syncReplicaData = AdvancedQueuing.serializeIdList ( syncReplicas );		
		
		// Replicas of the area that did not receive a synchronous copy; replication to them is
		// queued below.
		List<Id> asyncReplicas = determineAsyncReplicas( syncReplicas );
		
		long contentSize = cei.getContentSize();		
		// Null when the content is not compressed, so the compressed_size column is left out of
		// the insert.
		Long compressedSize = cei.isCompressed() ? Long.valueOf(cei.getCompressedSize()) : null;
		byte[] signature = cei.getSignature();
		// The content hash column is filled from the refcount key only when a signature exists.
		byte[] contentHash = (signature == null) ? null : cei.getRefcountKey();
		byte[] scfData = (cei.isEncrypted()) ? cei.getNonce() : null;
		int seqNo = cei.getElementSeqNo();		

		boolean createdAreaElementRow = false;
		
		if ( cei.isSingleInstanced() )
		{								
			if ( lg ) 
				logger.traceDetail("perform de-duplication on contentId: " + tempObjectId );
			
			byte[] refCountKey = cei.getRefcountKey();
			
			// The de-duplication key must differ in length from an object id. Rows that are not
			// single-instanced, and de-duplicated rows whose refcount reached zero, hold an id's
			// bytes in content_sig. Different lengths stop a de-dup lookup by content_sig from
			// ever matching those rows.
			ExtUtil._assert( refCountKey.length != lengthOfId, "refCountKey.length != lengthOfId" );
			
			DBContext dbC = stmtList.getDBContext();
			
			// Attempt to increment the reference count of existing content first; if no row
			// exists insert a new one.  A unique-constraint conflict on insert retries the loop.
			boolean retry = false;
			// Each pass first tries to add a reference to an existing row, then inserts a new row.
			// If another transaction inserts the same content_sig between the two steps, the
			// insert fails with DB_NOT_UNIQUE. The loop then runs again so the UPDATE branch picks
			// up that row instead.
			do
			{
				retry = false;
				
				// Performed inline so the row count is known immediately.
				DBStatement update = new DBStatement ( dbC );
				String qTableName = update.getQualifiedDBObjectName( tableName );
				update.addSQL("UPDATE " + qTableName +
							" SET refcount = refcount + 1 WHERE content_sig = ?");
				update.addInBinding( refCountKey );						
				// Executed inline rather than queued on stmtList, because the branch taken depends
				// on the row count right away.
				int rows = update.executeCount();
				update.close();
				
				// zero rows updated: same content not already in AE table, proceed with add.
				if ( rows == 0 )
				{					
					if ( lg )
						logger.traceDetail("the refCountKey doesn't exist for contentId: " + tempObjectId );
					
					DBStatementInsert insert = new DBStatementInsert( dbC );
						
					insert.setTableName( insert.getQualifiedDBObjectName( tableName ) );			
					insert.addInsertValue( "object_id", tempObjectId );				
					insert.addInsertValue( "hash_sequence", Long.valueOf(hashSequence) );
					insert.addInsertValue( "batch_id", batchId );					
					insert.addInsertValue( "content_sig", refCountKey );
					if ( signature != null )
						insert.addInsertValue( "content_hash", contentHash );			
					insert.addInsertValue( "refcount", Integer.valueOf(1) );
					if ( scfData != null )
						insert.addInsertValue ( "scf_data", scfData );			
					if ( compressedSize != null )
						insert.addInsertValue( "compressed_size", compressedSize );
					insert.addInsertValue( "content_size", Long.valueOf(contentSize) );
					insert.addInsertValue( "sync_replicas", syncReplicaData );
					insert.addInsertValue( "ref_object_id", objectId );
					
					try {
						// Execute the de-dupe insert inline to catch not-unique condition.
						try {
							// Executed inline, not added to stmtList, so a unique-constraint
							// conflict surfaces here where it can be caught and retried.
							int iRows = insert.executeCount();
							ExtUtil._assert(iRows == 1, "[rows inserted] == 1");
							if ( lg )
								logger.traceDetail("inserted de-duplicated row for contentId: " + tempObjectId );
						} catch ( EngineRuntimeException ere ) {
							
							if ( lg ) 
								logger.traceDetail( "de-dup insert into " + qTableName +
										" failed with exception: " + ere.getLocalizedMessage() );
							
							// Evaluate failure.  If not unique constraint fail the operation.
							if ( ere.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE) )
							{
								if ( logger.isModerateTraceEnabled() )
									logger.warn( "Advanced storage single-instancing conflict detected, " +
											"retrying. Table: " + qTableName + ", ContentId: " + tempObjectId,
											ere );
								retry = true;
								// Inside a do-while, continue jumps to the while test. Since retry
								// is now true, the loop runs again; the finally below still closes
								// the insert first.
								continue;
							}
							else
								throw ere;
						}
						
						createdAreaElementRow = true;
						
					} finally {
						insert.close();
					}										
				}
				else
				{
					// Row updated: same content already in AE table, reference the existing content.
					DBStatement select = new DBStatement( dbC );
					select.addSQL("SELECT object_id, scf_data, compressed_size FROM " + qTableName +
							" WHERE content_sig = ?");				
					select.addInBinding( refCountKey );												
					try {
						DBResult rs = select.execute();
						boolean aeRowExists = rs.nextRow();
						ExtUtil._assert(aeRowExists, "aeRowExists == true");
						// The document now points at the content already stored under this
						// signature, not at the copy just uploaded. The nonce and compressed size
						// below are taken from the existing row for the same reason: those are the
						// bytes that will be read back.
						cei.setUploadId( rs.getId(0), dbC.getDBType() );
						
						if ( cei.isEncrypted() )
						{
							byte[] nonce = rs.getBytes(1);
							ExtUtil._assert(nonce != null, "nonce != null");
							cei.setNonce( nonce );
						}
						if ( cei.isCompressed() )
						{
							Long cmpSize = rs.getLong(2);
							ExtUtil._assert( cmpSize != null, "compressedSize != null" );
							cei.setCompressedSize( cmpSize.longValue() );
						}
						
						if ( pchSiSContentReferenced != null )
							pchSiSContentReferenced.recordEvent();
						
						if ( lg ) 
							logger.traceDetail("updated refcount of existing contentId: " + rs.getId(0) + 
								", this replaces contentId: " + tempObjectId + " in the content element info for document: "
								+ objectId );
					
					} finally {
						select.close();
					}			
					
					// If enabled perform backout inline.
					if ( cleanupSiSContentInline )
					{
						// Register a listener to clean SiS content.
						SiSContentCleanupListener cleanup = 
							new SiSContentCleanupListener( this.getObjectStoreId(), this.getStorageAreaId(),
									dbC.getDBType().getValue(), this.deletionMethod, tempObjectId, syncReplicas,
									pchSiSContentCleaned, pchSiSContentCleanFailures );
						// The listener is given the method's own syncReplicas list, so that list
						// must not be changed after this point.
						TransactionListener.register(null, cleanup, null);
					}					
				}
				
			} while ( retry );
		}
		else
		{
			// Not de-duplicated path
			if ( lg )
				logger.traceDetail("de-duplication not being applied to contentId: " +
					tempObjectId );
			
			DBStatementInsert insert = new DBStatementInsert( stmtList.getDBContext() );
			// Unlike the de-dup path, this insert is only queued on stmtList and runs with the
			// caller's statement list.
			stmtList.addStatement( insert );
			
			insert.setTableName( insert.getQualifiedDBObjectName( tableName ) );			
			insert.addInsertValue( "object_id", tempObjectId );
			insert.addInsertValue( "hash_sequence", Long.valueOf(hashSequence) );			
			insert.addInsertValue( "batch_id", batchId );
			
			// A row that is not de-duplicated uses its own id bytes as content_sig. That value
			// never equals a de-dup key (see the length rule above), so the refcount UPDATE never
			// touches it.
			insert.addInsertOrUpdateValue( "content_sig", tempObjectId.getBytes() );
			if ( signature != null )
				insert.addInsertValue( "content_hash", contentHash );
			if ( scfData != null )
				insert.addInsertValue( "scf_data", scfData );			
			if ( compressedSize != null )
				insert.addInsertValue( "compressed_size", compressedSize );
			insert.addInsertValue( "content_size", Long.valueOf(contentSize) );
			insert.addInsertValue( "sync_replicas", syncReplicaData );
			insert.addInsertValue( "ref_object_id", objectId );
			
			createdAreaElementRow = true;
		}		
		
		// Insert replication entry if needed.
		if ( createdAreaElementRow )
		{
			long contentBlobSize = cei.getSizeOnDisk();
			
			// asyncReplicas is null, not empty, when every connector of the area was written
			// synchronously. Then only the added-elements counter is bumped and nothing is queued
			// for replication.
			if ( asyncReplicas != null )
			{
				advancedQueuing.insertReplicationEntry( stmtList, this.getStorageAreaId(), objectId, tempObjectId,
														hashSequence, contentBlobSize, signature, objectClassId, seqNo, syncReplicas, asyncReplicas, true );					
			}
			else
			{
				advancedQueuing.incrementElementsAdded( this.getStorageAreaId(), contentBlobSize );
			}
		}
	}	
	
	/**
	 * Handle newVersion case where content is moved to new document.
	 */
	public void finalizeMoveContent( DBStatementList stmtList, Id objectId,
			 						  Id objectClassId, 
			 						  String retrievalName, 
			 						  Id fileName, ContentElementInfo cei,
			 						  Map<String,String> finalizationParameters )
	{
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail("AdvancedContentArea.finalizeMoveContent, tempObjId=" + fileName +
					", objId=" + objectId );
		
		int seqNo = cei.getElementSeqNo();
		
		// A moved element is recorded like a new one, with fileName used as its content id and the
		// object treated as not upgraded.
		finalizePutContent( stmtList, objectId, objectClassId, false, retrievalName,
			fileName, seqNo, retrievalName, cei, finalizationParameters );
	}
	
	/**
	 * Insert delete request in the queuing tables, to be processed by the delete queue
	 * sweep and the queue sweep handler.  If de-duplication is being used, insert a row
	 * into the delete request only when the reference count on the corresponding content
	 * drops to 0.
	 */
	public void delete( DBStatementList stmtList, Id objId, 
						 Id classId, boolean isUpgradedObject,
						 ContentElementInfo cei, String retrievalName )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		Id contentId = cei.getUploadId();
		// Uses the database type recorded with the upload id, so the hash sequence matches the one
		// computed when the content was stored.
		long hashSequence = getHashSequence( contentId, cei.getUploadIdDBType() );
		long seqno = cei.getElementSeqNo();
		
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.delete, objId=" + objId + ", contentId=" + contentId + 
					", hashSequence=" + hashSequence + ", elementSeqNo=" + seqno );
		}
		
		// With single instancing, queue the deletion only when the last reference goes away
		boolean queuedDeleteNeeded = true;
		
		if ( cei.isSingleInstanced() )
		{
			// The reference is dropped first, because whether a deletion must be queued depends on
			// the resulting count.
			boolean refReducedToZero = this.dereferenceContentElement( stmtList.getDBContext(), cei );
			queuedDeleteNeeded = refReducedToZero;
		}
		
		ExtConnector[] primary = getConnectorsForDelete();
		
		LinkedList<Id> replicaIds = new LinkedList<Id>(); 
		for ( int i = 0; i < primary.length; i++ )
		{
			replicaIds.add( primary[i].getConnectorId() );
		}
		
		Map<Id,String> identity = null;
		// The identity lookup is only done when some device in the area generates identities.
		if ( isContentIdentityNeeded(primary) )
		{
			identity = getContentIdentity( contentId );
		}
		
		LinkedList<Object[]> deletionSet = new LinkedList<Object[]>();
		Object[] entry = {contentId,hashSequence,identity,cei.getSizeOnDisk()};
		deletionSet.add( entry );
		
		// Mark the area element for delete in the db table when not single instanced.
		if ( !cei.isSingleInstanced() )
			markAreaElementForDeletion( stmtList, deletionSet, 0, 1 );
		
		if ( queuedDeleteNeeded )
		{
			// Conditional guard: only insert when there is at least one replica.
			if ( replicaIds.size() > 0 )
			{
				advancedQueuing.insertDeletionEntry( stmtList, this.getStorageAreaId(), objId, deletionSet,
						replicaIds, getRefcountTableName(), deletionQueueDelaySeconds.get(), deletionMethod );
			}
			else
			{
				if ( lg )
				{
					logger.traceDetail("AdvancedContentArea.deleteAllContent, zero storage devices, " +
							"not queuing deletion request for object=" + objId );
				}
			}
		}
	}
	
	/**
	 * Delete all content associated with an object.  The list of actual content is passed
	 * in the ContentElementList object - for each entry, a unique content ID is determined
	 * and a deletion request is queued.
	 */
	public void deleteAllContent( DBStatementList stmtList, IndependentlyPersistableObjectImpl obj,
											  Id classId, ContentElementList ceList,
											  byte[] referralBlob, boolean propagatedDelete,
											  boolean moveContent )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
			logger.traceDetail("AdvancedContentArea.deleteAllContent, documentId=" + obj.getObjectId() );
		
		// Nothing to do when the object is marked (or suspended) for delete.
		ServerCallContext sContext = CallState.getCallContext();
		// An object that is marked, or suspended, for delete has its content handled elsewhere, so
		// nothing is queued here.
		if ( sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj) )
			return;
		
		// Fetch list of storage devices.
		ExtConnector[] primary = getConnectorsForDelete();
		boolean contentIdentityNeeded = this.isContentIdentityNeeded( primary );
		
		LinkedList<Id> replicaIds = new LinkedList<Id>();
		for ( int i = 0; i < primary.length; i++ )
			replicaIds.add( primary[i].getConnectorId() );
		
		LinkedList<Object[]> markSet = new LinkedList<Object[]>();
		LinkedList<Object[]> deletionSet = new LinkedList<Object[]>();
		Iterator<ContentElement> iter = ceList.iterator();
		while ( iter.hasNext() )
		{
			ContentElement ce = iter.next();
			// Only content transfer elements have stored content; other element types are skipped.
			if ( ce instanceof ContentTransferImpl )
			{
				ContentElementInfo cei = ContentElementInfo.fromContentElement(ce);
			
				Id contentId = cei.getUploadId();
				long hashSequence = getHashSequence( contentId, cei.getUploadIdDBType() );				
				boolean queuedDeleteNeeded = true;
				
				// De-duplicated content is only queued for physical deletion once its last
				// reference is gone. Its row is not marked here; dereferenceContentElement already
				// stamped the deletion time when the refcount reached zero.
				if ( cei.isSingleInstanced() )
				{
					boolean refReducedToZero = this.dereferenceContentElement( stmtList.getDBContext(), cei );
					queuedDeleteNeeded = refReducedToZero;
				}

				if ( !cei.isSingleInstanced() )
				{
					Object[] entry = { contentId, hashSequence, null };
					markSet.add( entry );
				}
				
				if ( queuedDeleteNeeded )
				{			
					if ( lg )
					{
						logger.traceDetail("deleting content element contentId=" +
								cei.getUploadId() + ", hashSequence=" + hashSequence +
								", documentId=" + obj.getObjectId() );
					}
													
					Map<Id,String> identity = null;
					if ( contentIdentityNeeded )
					{
						identity = getContentIdentity( contentId );
					}
					
					Object[] entry = { contentId, hashSequence, identity, cei.getSizeOnDisk() };
					deletionSet.add( entry );				
				}
			}
		}	
		
		// Mark db table area elements to reflect that content is being deleted.
		if ( markSet.size() > 0 )
		{
			// Marks are split into UPDATEs of at most maxInClausesInAEUpdate ids each. For
			// example, 600 entries with the default of 250 become batches of 250, 250 and 100.
			int remain = markSet.size();
			int currentIndex = 0;
			
			while ( remain > 0 )
			{
				int nToProcess = 0;
				
				// Break the marks into batches of at most maxInClausesInAEUpdate entries.
				if ( remain > maxInClausesInAEUpdate )
					nToProcess = maxInClausesInAEUpdate;
				else
					nToProcess = remain;
					
				markAreaElementForDeletion(stmtList, markSet, currentIndex, nToProcess);
								
				remain -= nToProcess;
				currentIndex += nToProcess;
			}
		}
		
		if ( deletionSet.size() > 0 )
		{
			// Conditional guard: only insert when there is at least one replica.
			if ( replicaIds.size() > 0 )
			{
				advancedQueuing.insertDeletionEntry( stmtList, this.getStorageAreaId(), obj.getObjectId(), 
								deletionSet, replicaIds, this.getRefcountTableName(), 
								deletionQueueDelaySeconds.get(), deletionMethod );
			}
			else
			{
				if ( lg )
				{
					logger.traceDetail("AdvancedContentArea.deleteAllContent, zero storage devices, " +
							"not queuing deletion request for object=" + obj.getObjectId() );
				}
			}
		}
	}
	
	private boolean dereferenceContentElement( DBContext dbC, ContentElementInfo cei )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		byte[] refCountKey = cei.getRefcountKey();
		Id contentId = cei.getUploadId();
		String tableName = this.getRefcountTableName();
		String qTableName = dbC.getQualifiedDBObjectName( tableName );
				
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.dereferenceContentElement, contentId=" + 
				contentId + ", table=" + qTableName );
		}
		
		DBStatementList stmtList = new DBStatementList( dbC );
		
		// We expect to update one row, but we track the update count
		DBStatement update = stmtList.createStatement();		
		// The statements run in this order. The first must hit exactly one row. The second only
		// matches once the first has brought refcount to 0.
		update.addSQL("UPDATE " + qTableName + " SET refcount = refcount - 1 WHERE content_sig = ?" );
		update.addInBinding( refCountKey );
		update.setUpdateCountRequired( true );
		
		// This second update only changes a row once the refcount has reached zero; it can
		// safely run when the refcount is still above zero.
		DBStatement delete = stmtList.createStatement();
		// Rewriting content_sig to the row's own id bytes takes the row out of de-dup lookups. A
		// later upload of the same content then inserts a fresh row instead of referencing content
		// that is queued for deletion.
		delete.addSQL("UPDATE " + qTableName + " SET content_sig = ?, deletion_time = " + 
				dbC.getCurrentUTCDateFunction() + " WHERE content_sig = ? AND refcount = 0" );
		delete.addInBinding( cei.getUploadId().getBytes() );		
		delete.addInBinding( refCountKey );
		delete.setUpdateCountRequired( true );
		
		try {
			int updateCount = stmtList.getNextCount();
			ExtUtil._assert( updateCount == 1, "updateCount == 1" );
			
			if ( pchSiSContentDereferenced != null )
				pchSiSContentDereferenced.recordEvent();
			
			int deleteCount = stmtList.getNextCount();
			// Returns true only when this call dropped the last reference; the caller then queues
			// the physical deletion. Any update count other than 0 or 1 fails the assertion.
			if ( deleteCount == 1 )
			{
				if ( lg )
				{
					logger.traceDetail("reduced reference count to 0 and marked " + qTableName + " row as deleted for " +
							"ContentId: " + cei.getUploadId() );
				}
				
				return true;
			}
			else
			{
				ExtUtil._assert( deleteCount == 0, 
						"deleteCount == 0" );
			}
			
		} finally {
			stmtList.close();
		}		
		
		return false;
	}
	

	// -------------------------------- Content Consumer APIs -------------------------------------- 
	
	/**
	 * Retrieve content represented by ContentElementInfo object.  The caller ordinarily
	 * contracts for the data to be available even while other document operations are
	 * occurring.
	 * Throw exception if the content does not exist.
	 */
	public InputStream retrieve(Id objId, Id classId, boolean isUpgradedObject,
									  ContentElementInfo cei, String retrievalName, long offset,
									  byte[] referralBlob)
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		Id contentId = cei.getUploadId();
		long hashSequence = getHashSequence( contentId, cei.getUploadIdDBType() );
		
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.retrieve, objId=" + objId + 
					", contentId=" + contentId + ", ElementSeqNo=" + cei.getElementSeqNo() );			
		}

		String identity = null;
		long contentSize = cei.getSizeOnDisk();
		
		// Validation on retrieval is controlled by an integrity option. The signature is checked
		// too only when VERIFY_SIGNATURE_ON_RETRIEVAL is also enabled.
		boolean validateContent = validateContentOnRetrieval();
		boolean autoRepairEnabled = repairReplicaOnRetrieval();
		
		// Create the signature info object to drive content validation optionally performed inline here
		ContentSignatureInfo signatureInfo = null;
		if ( validateContent && verifySignatureOnRetrieval() )			
			signatureInfo = new ContentSignatureInfo( cei, this.getObjectStoreId() );
								
		// Fetch list of storage devices.
		ExtConnector[] primary = getConnectorsForRetrieval();
		// The area needs at least one connector to retrieve from.
		if ( primary == null || primary.length < 1 )
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_NO_REPLICA_FOR_RETRIEVAL, 
							new Object[] { contentId, this.getStorageAreaId() } 
						);
		}
		
		long startTm = System.currentTimeMillis();
		// Total time allowed across all replicas; for example, an open time limit of 30 s gives a
		// stop time 30000 ms after the start.
		long hardStopTime = startTm + this.contentOpenTimeLimitMs;
				
		// Create redirector and try to open the content.
		Redirector r = new Redirector( getStorageAreaId() );
		
		// Need a copy of the object reference.
		ObjectStoreImpl os = (ObjectStoreImpl)Factory.ObjectStore.getInstance( 
				CallState.getCallContext().getDomain(), this.getObjectStoreId() );
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( this.getObjectStoreId() );
		RepositoryIdentity objRef = new RepositoryIdentity( osc.getClassInfo(classId).getSymbolicClassName(),
				os, objId );
		
		// Assemble information about the content element being retrieved.
		ContentElementInfoData ceiData = new ContentElementInfoData();
		cei.populateCeiData( ceiData );
		ceiData.setStorageAreaId( this.getStorageAreaId() );
		ceiData.setRetrievalName( retrievalName );
		ceiData.setIsUpgradedObject( isUpgradedObject );		
		ceiData.setClassId( classId );
		
		Object[] rsvp = tryOpen ( r, hardStopTime, primary, contentId, hashSequence, contentSize,
								identity, objRef, cei.getElementSeqNo(), ceiData, null, 
								validateContent, signatureInfo, autoRepairEnabled );
		
		// Was the retrieval successful?
		if ( rsvp != null )
		{
			// Retrieve the InputStream and up to two repair sets
			InputStream s = (InputStream)rsvp[0];
			
			// Wrap the stream when its inner stream implements ExtendedInputStream.
			if (s instanceof ExtInputStream) {
				InputStream innerStream = ((ExtInputStream)s).getInnerStream();
				if (innerStream instanceof ExtendedInputStream) {
					s = new ExtendedExtInputStream ( (ExtInputStream) s );
				}
			}
			
			List<Id> syncReplicas = (List<Id>)rsvp[1];
			List<Id> asyncReplicas = (List<Id>)rsvp[2];
			
			// Insert replication repair entry if replicas were identified.
			if ( syncReplicas != null && asyncReplicas != null &&
				 syncReplicas.size() > 0 && asyncReplicas.size() > 0 )
			{					
				// Returns false when a matching entry already exists; that case is counted as a
				// duplicate.
				boolean inserted = advancedQueuing.insertReplicationEntry( getStorageAreaId(),
								objId, contentId, hashSequence, contentSize, cei.getSignature(),
								classId, cei.getElementSeqNo(), syncReplicas, asyncReplicas );
				if ( inserted )
				{
					if ( lg )
					{
						logger.traceDetail("inserted replication repair entry for contentId: " + 
								contentId + ", " + syncReplicas.size() + " good replicas, " + 
								asyncReplicas.size() + " bad replicas (retrieve)" );
					}
					
					if ( pchRepairEntriesInserted != null )
						pchRepairEntriesInserted.recordEvent();					
				}
				else
				{
					if ( pchRepairDuplicateEntries != null )
						pchRepairDuplicateEntries.recordEvent();
				}
			}
			
			// Skip over the requested number of bytes so that the offset is applied.
			if ( offset > 0 )
			{
				try {
					long skipped = s.skip(offset);
					// skip may return fewer bytes than requested; anything short of the full
					// offset is treated as an error rather than serving content from the wrong
					// position.
					if ( skipped != offset )
					{
						closeQuietly( s );
						throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_SKIP_FAILED, 
								new Object[] { contentId.toString(), offset, skipped } 
							);
					}
				} catch (IOException e) {
					closeQuietly( s );
					throw new EngineRuntimeException( e, ExceptionCode.CONTENT_CA_SKIP_FAILED, 
							new Object[] { contentId.toString(), offset, Integer.valueOf(0) } 
						);
				}
			}
			
			return s;
		}
		else
		{
			if ( this.pchMisingContent != null ) pchMisingContent.recordEvent();
			
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_REPLICA_RETRIEVAL_ERROR, 
						new Object[] { contentId, getStorageAreaId() } 
					);
		}
	}
	
	/**
	 * Entry point used to pull down content from specific source replicas.
	 * 
	  @param contentId that enables retrieval of this content
	  @param hashSequence used to perform hashing lookup in storage area
	  @param identity content identity, or null
	  @param contentSize that should match the requested content  
	  @param sourceReplicas one or more sources with which to attempt retrieval
	  @param objRef to which the retrieved content belongs
	  @param elementSeqNo that identifies the element within the object
	  @param contentFromLocalSite (returned to determine locality optimization)
	 */
	public InputStream retrieveForReplication( Id contentId, long hashSequence, String identity,
						long contentSize, Id[] sourceReplicas,
						ObjectReferenceBase objRef, int elementSeqNo, 						
						Boolean[] contentFromLocalSite )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
			logger.traceDetail("AdvancedContentArea.retrieveForReplication, contentId=" + contentId );				
		
		// Fetch the storage devices among the passed source replicas that belong to this content area.
		ExtConnector[] primary = getConnectorsForRetrieval( sourceReplicas );
		// Null here means the area has no loaded connectors or none of the requested source
		// replicas belong to it.
		if ( primary == null || primary.length < 1 )
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_NO_REPLICA_FOR_RETRIEVAL, 
							new Object[] { contentId, this.getStorageAreaId() } 
						);
		}
		
		long startTm = System.currentTimeMillis();
		long hardStopTime = startTm + this.contentOpenTimeLimitMs;
		
		// Create redirector and try to open the content.
		Redirector r = new Redirector( getStorageAreaId() );
		
		// Replication reads neither validate nor collect repair data, and pass no element
		// metadata.
		Object[] rsvp = tryOpen ( r, hardStopTime, primary, contentId, hashSequence, contentSize,
								identity, objRef, elementSeqNo, null, contentFromLocalSite,
								false, null, false );
		
		// Was the retrieval successful?
		if ( rsvp != null )
		{
			InputStream s = (InputStream)rsvp[0];
			
			return s;
		}
		else
		{
			if ( this.pchMisingContent != null ) pchMisingContent.recordEvent();
			
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_REPLICA_RETRIEVAL_ERROR, 
						new Object[] { contentId, getStorageAreaId() } 
					);
		}		
	}
	
	/**
	 * Retrieve content represented by ContentElementInfo object and
	 * decrypt it or decompress it before returning, if needed.
	 * The caller ordinarily contracts for the data to be available
	 * even while other document operations are occurring.
	 * Throw exception if the content does not exist.
	 */
	public Object retrieveForConversion( Id objId, Id objClassId, boolean isUpgradedObj,
											   ContentElementInfo cei, String retrievalName, long offset,
											   byte[] referralBlob )
	{
		InputStream in = retrieve (objId, objClassId, isUpgradedObj, cei, retrievalName,
									offset, referralBlob );
		in = cei.getDecryptedDecompressedStream( in, this.getObjectStoreId() );
		
		return in;
	}
	
	/* 
	 * Attempt to open a content with one or more replicas, taking into
	 * consideration connector-level failures or content validation failures.
	 * This method is used for normal and replication retrieval scenarios.
	 * 
	 * The following structure, an array of Object, is returned by this method:
	 * 
	 *    0 - InputStream
	 *    1 - List of Id objects (replicas that were opened ok)
	 *    2 - List of Id objects (replicas where content was not found or failed validation)
	 */
	private Object[] tryOpen ( Redirector r, long hardStopTime, ExtConnector[] primary,
							   Id contentId, long hashSequence, long contentSize, String identity,
							   ObjectReferenceBase objRef, int elementSeqNo,
							   ContentElementInfoData ceiData, Boolean[] contentFromLocalSite,
							   boolean validateContent, ContentSignatureInfo signatureInfo, boolean autoRepairEnabled )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
			logger.traceDetail("AdvancedContentArea.tryOpen, contentId=" + contentId );
		
		// If _ALL_ of the replicas are not reachable we will attempt to open all of them.
		// If _ANY_ are reachable we will not attempt to open the unreachable replicas.
		
		boolean useUnreachable = true;
		// If at least one replica is reachable, unreachable ones are skipped. If none are
		// reachable, all are tried.
		for ( int i = 0; i < primary.length; i++ )
		{
			if (primary[i].replicaReachable())
			{
				useUnreachable = false;
				break;
			}
		}
		
		// Setup the repair sets if auto-repair is enabled.
		//
		// (1) repairDataSync holds a list of replicas that are good and qualify as a repair source.
		//
		// (2) repairDataAsync holds a list of replicas that are bad and need to be repaired.
		//
		LinkedList<Id> repairDataSync = null;
		// The repair lists exist only with auto-repair enabled; otherwise the returned slots 1 and
		// 2 are null.
		LinkedList<Id> repairDataAsync = null;		
		if ( autoRepairEnabled )
		{
			repairDataSync = new LinkedList<Id>();
			repairDataAsync = new LinkedList<Id>();
		}
		
		final String passedIdentity = identity;
		
		long startTm = System.currentTimeMillis();
				
		int tryCount = 0;		
		for ( int i = 0; i < primary.length; i++ )
		{
			// Should unreachable replicas be attempted per above logic?
			if ( primary[i].replicaReachable() || useUnreachable )
			{
				Object[] validateRsvp = null;
				InputStream s = null;
			
				try
				{
					if ( lg )
						logger.traceDetail("tryOpen, replica=" + primary[i].getConnectorId() );
				
					tryCount++;
					
					// Identity is optionally returned
					identity = passedIdentity;
					if ( identity == null )
					{
						// Without a passed identity, each replica looks up its own.
						identity = getContentIdentity( contentId, primary[i] );
					}
					
					// Open the content on this replica.
					s = r.openContent(primary[i], contentId, hashSequence, contentSize, identity,
							objRef, elementSeqNo, ceiData, contentFromLocalSite );
	
					if ( pchReplicaHit != null )
						pchReplicaHit.recordEvent();
					
					// Is content validation an option?
					if ( !validateContent )
					{
						// Should there be a replica set?
						if ( repairDataSync != null )
						{
							if ( lg )
							{
								logger.traceDetail("tryOpen adding good replica to repair data, replicaId: " +
													primary[i].getConnectorId() + ", contentId: " + contentId );
							}
							repairDataSync.add( primary[i].getConnectorId() );
						}
							
						return new Object[] { s, repairDataSync, repairDataAsync };
					}
					else
					{
						// Signature info should be available with the contentSignatureInfo object.
						boolean validateSignature = signatureInfo != null && signatureInfo.getSignature() != null;
												
						ExtConnector[] connector = new ExtConnector[1];
						connector[0] = primary[i];
						
						HashMap<Id,String> identities = null;
						if ( identity != null )
						{
							identities = new HashMap<Id,String>();
							identities.put( contentId, identity );
						}
						
						ValidateContentResult vcResult = 
							r.validateContent( connector, contentId, hashSequence, contentSize, 
														signatureInfo, validateSignature, identities );
						validateRsvp = vcResult.getResult( connector[0].getConnectorId() );						
						// A nonzero status closes the stream and moves on to the next replica
						// instead of returning content that failed validation.
						int status = (Integer)validateRsvp[0];
						
						// 0: validation succeeded
						if ( status == 0 )
						{
							// Declare found and good only if content validates ok here
							if ( repairDataSync != null )
							{
								if ( lg )
								{
									logger.traceDetail("tryOpen adding good replica to repair data, replicaId: " +
														primary[i].getConnectorId() + ", contentId: " + contentId );
								}
								repairDataSync.add( primary[i].getConnectorId() );
							}
													
							return new Object[] { s, repairDataSync, repairDataAsync };
						}
						
						// Close and continue to try other replicas immediately because
						// validation fails
						s.close();
						
						if ( pchBadContent != null )
							pchBadContent.recordEvent();
						
						logger.error( clsnm+"content "+contentId+" failed validation step for replica "+
								primary[i].getConnectorId()+
								" the content will not be retrieved from this replica, "+
								"reason for failure: "+statusToString(status) );
					}
				}
				catch ( Throwable t )
				{	
					if ( this.pchReplicaMiss != null )
						pchReplicaMiss.recordEvent();
					
					logger.error( clsnm + "failed to retrieve content "+
							contentId+" from replica "+primary[i].getConnectorId()+
							" reason for failure: "+t.getLocalizedMessage(), t );
					
					closeQuietly( s );
				}

				// Autorepair - record the replica when its content is missing, of wrong size or has a bad signature
				try
				{
				if ( autoRepairEnabled )
				{
					ExtUtil._assert( repairDataSync != null, "repairDataSync != null" );
					ExtUtil._assert( repairDataAsync != null, "repairDataAsync != null" );
										
					// The open failed before validation ran, so validation is run separately to
					// learn whether this replica needs repair.
					if ( validateRsvp == null )
					{
						// Validate the replica to get independent status info on this replica
						// since it failed on open.
						
						ExtConnector[] connector = new ExtConnector[1];
						connector[0] = primary[i];
						
						HashMap<Id,String> identities = null;
						if ( identity != null )
						{
							identities = new HashMap<Id,String>();
							identities.put( contentId, identity );
						}
						
						ValidateContentResult vcResult = 
							r.validateContent( connector, contentId, hashSequence, contentSize,
										signatureInfo, false, identities );
						
						validateRsvp = vcResult.getResult( connector[0].getConnectorId() );	
					}
												
					int status = (Integer)validateRsvp[0];
					
					// -1: missing content, -2: incorrect size, -10000: invalid signature
					if ( status == -1 ||
						 status == -2		 ||
						 status == -10000 )
					{
						if ( lg )
						{
							logger.traceDetail("tryOpen detected replica needing auto-repair, replicaId: " +
									primary[i].getConnectorId() + ", contentId: " + contentId );
						}
						
						repairDataAsync.add( primary[i].getConnectorId() );	
					}
				}
				
				}
				catch ( Throwable t )
				{
					logger.error( clsnm + "failed to validate content "+contentId+" on replica "+
							primary[i].getConnectorId()+" for auto-repair, reason for failure: "+
							t.getLocalizedMessage(), t );
				}
				
				// Cannot keep trying here indefinitely, stop once the time limit has passed.
				if ( System.currentTimeMillis() > hardStopTime )
				{
					if ( lg )
					{
						logger.traceDetail("tryOpen spent too much time trying to open contentId: " + 
								contentId + ", elapsed time: " + (System.currentTimeMillis() - startTm) +
								" milliseconds, attempted " + tryCount + " replicas" );
					}					
					
					return null;
				}
			}
			else
			{
				if ( lg )
					logger.traceDetail("ignore unreachable replica: "+primary[i].getConnectorId());
				
				if ( this.pchReplicaIgnored != null )
					pchReplicaIgnored.recordEvent();
			}
		}
		
		// Every candidate failed, or was skipped as unreachable, within the time limit.
		return null;
	}
	
	/**
	 * Get the filename underlying content represented by ContentElementInfo object.
	 * A filename is returned directly when the replica is a site-local built-in filesystem
	 * device and the content is neither compressed nor encrypted; otherwise the content
	 * is copied to a temporary file in tempDirectory.
	 */
	public GetFilenamesResult[] getFilenames( Id objId, Id objClassId,
							  boolean isUpgradedObject, byte[] referralBlob,
							  ContentElementInfo[] ceis, String[] retrievalNames,
							  String tempDirectory, boolean forceFlag, long maximumFileSize )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		super.valGetFilenames(objId, objClassId, referralBlob, ceis, retrievalNames, tempDirectory, forceFlag);
		
		// For retrieving the content one file at a time, we'll need to have a common
		// set of information about the object reference on hand
		ObjectStoreImpl os = (ObjectStoreImpl)Factory.ObjectStore.getInstance( 
								CallState.getCallContext().getDomain(), this.getObjectStoreId() );
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( this.getObjectStoreId() );
		RepositoryIdentity objRef = new RepositoryIdentity( 
				osc.getClassInfo(objClassId).getSymbolicClassName(),
				os, objId );
		
		int count = ceis.length;
		GetFilenamesResult[] rsvp = new GetFilenamesResult[count];
		
		for (int i = 0; i < count; i++ )
		{	
			Id contentId = ceis[i].getUploadId(); 
			long hashSequence = getHashSequence( contentId, ceis[i].getUploadIdDBType() );
			
			// Size on media of the stored content.
			long sizeOnMedia = ceis[i].getSizeOnDisk();
			
			String trctag = "(" + i + ")" + contentId.toString() + " ";
			
			// Zero-length content has no filename; otherwise go through the replicas
			if (ceis[i].getContentSize() != 0)
			{
				// Site-local built-in filesystem replicas are tried first because they can return
				// a filename without copying.
				ExtConnector[] primary = this.getConnectorsForRetrieval();
				primary = favorFilesystemReplicas ( primary );
				
				for ( int k=0; k < primary.length; k++ )
				{
					// A filename is returned directly only for a site-local built-in filesystem
					// device holding plain (not compressed, not encrypted) content.
					boolean filenameSupported = false;
					
					// A direct filename is only usable when the stored bytes are the plain content
					// and the device is a local filesystem.
					if ( !ceis[i].isCompressed() &&
						 !ceis[i].isEncrypted() &&
						 primary[k].isBuiltInFileSystemDevice() &&
						 primary[k].isSiteLocal() )
					{
						filenameSupported = true;
					}

					if (lg) logger.traceDetail("replica ["+ primary[k].getConnectorId() +" ] filenameSupported=" + filenameSupported);

					if ( !filenameSupported  )
					{
						// Create a temporary filename in the 'tempDirectory'
						Id tempId = Id.createId();
						String tmpFilename = getTempFilename(objId, tempId, ceis[i].getElementSeqNo(), 
								retrievalNames[i], tempDirectory);
						
						// Pull the content stream, and copy it to the computed filename
						String identity = getContentIdentity( contentId, primary[k] );																		
						Id[] sourceReplicas = { primary[k].getConnectorId() };
						
						InputStream in = null;
						
						try
						{
							in = this.retrieveForReplication( contentId, hashSequence, identity, sizeOnMedia, 
										sourceReplicas, objRef, ceis[i].getElementSeqNo(), null );
							
							// see if we need to process the stream (decrypt and/or decompress)
							in = ceis[i].getDecryptedDecompressedStream(in,this.getObjectStoreId());
							
							// then write the stream to disk -- to the tmp directory
							long contentSize = streamToFile(tmpFilename, in);
							
							// A maximumFileSize of 0 or less means no limit. An oversized copy is
							// deleted and reported as -708 with its size.
							if (maximumFileSize > 0 && contentSize > maximumFileSize)
							{
								// -708: exceeds maximum temp filesize
								rsvp[i] = new GetFilenamesResult(
												Reason_ContentSizeExceedsMaximum, null, null, false, contentSize);
								
								if (lg) logger.traceDetail(trctag+ "filename=["+tmpFilename+"] size="+contentSize+
										" exceeds maximum temp filesize ("+maximumFileSize+")");
								
								FileDelete.deleteFile ( tmpFilename, 0 );
								if ( lg )
									logger.traceDetail ( "deleted temporary file: " + tmpFilename );
							}
							else
							{
								// the new rsvp object is marked Copy=true
								rsvp[i] = new GetFilenamesResult(
												0, tmpFilename, retrievalNames[i], true, contentSize);
								
								if (lg) logger.traceDetail(trctag+ "copy filename=["+tmpFilename+"] size="+contentSize);
							}
						}
						catch (Exception e)
						{							
							if (lg) logger.traceDetail(trctag + "failed to retrieve content from replica, continuing");
							// Any failure on this replica moves on to the next one. The finally
							// block still closes the stream before continuing.
							continue;
						}
						finally {
							if ( in != null ) {
								try {
									in.close();
									in = null;
								} catch (IOException e) {
									EngineRuntimeException ex =new EngineRuntimeException(e,ExceptionCode.E_UNEXPECTED_EXCEPTION ,
											null, ExceptionContext.CONTENT_ERROR_CLOSING_INPUT_STREAM,
											null ); 
									logger.logError(ex);
								}									
							}								
						}
						
						// After a copy attempt finishes, whether stored or rejected as too large,
						// no further replicas are tried for this element.
						break;
					}
						
					// Get the filename from the storage handler, testing for existence when forceFlag is set.
					boolean testExistence = forceFlag;					
					// With forceFlag set the handler also checks that the file exists. A null
					// filename moves on to the next replica.
					String filename = primary[k].getFilename(contentId, hashSequence, testExistence);
								
					if (filename != null)
					{
						// mark reference type return, then exit from the filename-gathering for this content element
						rsvp[i] = new GetFilenamesResult(0, filename, retrievalNames[i], false);						
						if (lg) logger.traceDetail(trctag + "reference filename ["+filename+"]");
						break;
					}
					else
					{
						if (lg) logger.traceDetail("storage handler reported file doesn't exist, skip it");
					}
				}
				
				// no filename for this content
				if (rsvp[i] == null)
				{
					if (lg) logger.traceDetail(trctag + "failed to obtain content");
					rsvp[i] = new GetFilenamesResult(-1, null, null, false);
				}
			}
			else
			{
				// -707: zero-length content
				rsvp[i] = new GetFilenamesResult(Reason_ZeroLengthContentElement, null, null, false);
				if (lg) logger.traceDetail(trctag + "zero-length computed filename=null");
			}
		}
		
		return rsvp;
	}
	
	/* 
	 * Favor file-system based replicas for retrieval operations.
	 * Site-local built-in filesystem replicas are moved to the front.
	 * This method returns an array of the same size it was passed
	 * containing all objects it was passed.
	 */
	public ExtConnector[] favorFilesystemReplicas( ExtConnector[] candidates )
	{
		ExtConnector[] working = new ExtConnector[candidates.length];
		int workingIndex = 0;
				
		for ( int i = 0; i<candidates.length; i++ )
		{
			if ( candidates[i].isSiteLocal() &&
				 candidates[i].isBuiltInFileSystemDevice() )
			{
				working[workingIndex++] = candidates[i];
				// The passed array is left with nulls where entries were moved out, so callers
				// must use the returned array. Example: [remote, localFS, remote2] returns
				// [localFS, remote, remote2].
				candidates[i] = null;
			}
		}
		
		for ( int i = 0; i<candidates.length; i++ )
		{
			if ( candidates[i] != null )
				working[workingIndex++] = candidates[i];
		}
		
		return working;
	}

	/**
	 * Get the path to the system/admin directory for this storage area.
	 * 
	 * Placeholder - there is no system directory for Advanced storage.
	 */
	public String getSystemDirectory()
	{
		logger.traceDetail("AdvancedContentArea.getSystemDirectory");
		return "";
	}
	
	/**
	 * Validate the content on every replica.  If validation is successful, no action
	 * is taken.  Otherwise an exception describing the first failure is thrown, after
	 * optionally queuing a replica repair entry.
	 */
	public void validateContent( Id objectId, ContentElementInfo cei, 
			String retrievalName, byte[] referralBlob )
	{		
		boolean lg = logger.isDetailTraceEnabled();
		
		Id contentId = cei.getUploadId();

		long expectedSize = cei.getSizeOnDisk();
		long hashSequence = getHashSequence( contentId, cei.getUploadIdDBType() );
		
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.validateContent, objectId=" + objectId + 
					", contentId=" + contentId + ", ElementSeqNo=" + cei.getElementSeqNo() +
					", expectedSize=" + expectedSize );
		}
		
		// Fetch list of storage devices.
		ExtConnector[] primary = this.getConnectorsForValidate();
		if ( primary == null || primary.length < 1 )
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_NO_REPLICA_FOR_RETRIEVAL, 
							new Object[] { contentId, this.getStorageAreaId() } 
						);
		}
		
		Map<Id,String> identities = getContentIdentity( contentId ); 		
		ContentSignatureInfo signatureInfo = new ContentSignatureInfo( cei, this.getObjectStoreId() );

		// Use redirector to initiate validation at replicas.
		Redirector r = new Redirector( getStorageAreaId() );
		
		ValidateContentResult validateContentResults = 
			r.validateContent( primary, contentId, hashSequence, expectedSize, signatureInfo,
									verifySignatureOnValidateContent(), identities );		
		
		// Process results and generate result strings.
		LinkedList<EngineRuntimeException> exceptions = new LinkedList<EngineRuntimeException>();
		LinkedList<Id> syncReplicas = new LinkedList<Id>();
		LinkedList<Id> asyncReplicas = new LinkedList<Id>();
		
		// First pass: build the lists of succeeded (sr) and failed (fr) replicas. They are
		// attached to every exception built in the second pass.
		StringBuffer sr = new StringBuffer(), fr = new StringBuffer();
		for ( int i = 0; i<primary.length; i++ )
		{
			Object[] rsvp = validateContentResults.getResult ( primary[i].getConnectorId() );
			if ( rsvp == null )
			{
				// No result returned for this replica.
				if ( fr.length() > 0 ) fr.append(", ");
				fr.append(primary[i].getConnectorId());
			}
			else
			{			
				int status = (Integer)rsvp[0];
				if ( status == 0 )
				{
					if ( sr.length() > 0 ) sr.append(", ");
					sr.append(primary[i].getConnectorId());
				}
				else
				{
					if ( fr.length() > 0 ) fr.append(", ");
					fr.append(primary[i].getConnectorId() + 
							" (" + statusToString(status) + ")");							
					if ( rsvp.length > 2 && rsvp[2] != null && rsvp[2] instanceof String )
						fr.append ( " : " + (String)rsvp[2] );
				}
			}
		}
		
		// Process validate results.		
		for ( int i = 0; i<primary.length; i++ )
		{
			Object[] rsvp = validateContentResults.getResult ( primary[i].getConnectorId() );
			if ( rsvp == null )
			{
				if ( pchValidationsAfterUploadFailures != null )
					pchValidationsAfterUploadFailures.recordEvent();
				
				// No result returned for this replica, so its state is unknown.
				EngineRuntimeException ex = new EngineRuntimeException(
					ExceptionCode.CONTENT_CA_VALIDATION_FAILED_HANDLER,
					new Object[]{ objectId, Integer.toString(cei.getElementSeqNo()), retrievalName},
					ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
					new Object[]{ sr.toString(), fr.toString() });
	
				exceptions.add( ex );
			}
			else
			{			
				int status = (Integer)rsvp[0];
				long reportedSize = 0;
				if (rsvp[1] instanceof Long)
					reportedSize = (Long)rsvp[1];
				else if (rsvp[1] instanceof Integer)
					reportedSize = ((Integer)rsvp[1]).intValue();
				String msgtxt = "";							
				if ( rsvp.length > 2 && rsvp[2] != null && rsvp[2] instanceof String )
					msgtxt += (String)rsvp[2];
				if (lg) logger.traceDetail("validateContent, status=" + status + ", reportedSize=" + reportedSize +
								", msgtxt=" + msgtxt );
				
				// Missing content
				if ( status == -1 )
				{												
					EngineRuntimeException ex = new EngineRuntimeException(
								ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND,
								new Object[]{ objectId, Integer.toString(cei.getElementSeqNo()), retrievalName},
								ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
								new Object[]{ sr.toString(), fr.toString() });
			
					exceptions.add( ex );
					
					// Queue async repair
					asyncReplicas.add( primary[i].getConnectorId() );
				}
				// Incorrect size
				else if ( status == -2 )
				{
					EngineRuntimeException ex = new EngineRuntimeException(
							ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIZE,
							new Object[]{ Long.toString(expectedSize),
									Long.toString(reportedSize),
									objectId,
									Integer.toString(cei.getElementSeqNo()),
									retrievalName },
							ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
							new Object[]{ sr.toString(), fr.toString() });
		
					exceptions.add( ex );
					
					// Queue async repair
					asyncReplicas.add( primary[i].getConnectorId() );
				}
				// Invalid content signature
				else if ( status == -10000 )
				{
					EngineRuntimeException ex = new EngineRuntimeException(
							ExceptionCode.CONTENT_CA_VALIDATION_FAILED_SIGNATURE,
							new Object[]{ objectId, Integer.toString(cei.getElementSeqNo()), retrievalName },
							ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
							new Object[]{ sr.toString(), fr.toString() });
		
					exceptions.add( ex );
					
					// Queue async repair
					asyncReplicas.add( primary[i].getConnectorId() );
				}				
				// Replica unreachable
				else if ( status == -10001 )
				{
					EngineRuntimeException ex = new EngineRuntimeException(
								ExceptionCode.CONTENT_CA_VALIDATION_FAILED_UNREACHABLE,
								new Object[]{ objectId, Integer.toString(cei.getElementSeqNo()), retrievalName},
								ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
								new Object[]{ sr.toString(), fr.toString() });
			
					exceptions.add( ex );
				}
				else if ( status == 0 )
				{
					ExtUtil._assert( status == 0, "status == StorageHandlerInt.Validate_Success" );
						
					syncReplicas.add( primary[i].getConnectorId() );
				}				
				else
				{
					EngineRuntimeException ex = new EngineRuntimeException(
							ExceptionCode.CONTENT_CA_VALIDATION_FAILED_HANDLER,
							new Object[]{ objectId, Integer.toString(cei.getElementSeqNo()), retrievalName},
							ExceptionContext.CONTENT_VALIDATION_ADVANCED_CONTENT,
							new Object[]{ sr.toString(), fr.toString() });
		
					exceptions.add( ex );
				}
			}
		}
		
		// Reaching the end without throwing means every replica returned status 0.
		if ( exceptions.size() > 0 )
		{	
			// Autorepair - queue replica
			if ( repairReplicaOnValidateContent() &&
				 syncReplicas.size() > 0 && asyncReplicas.size() > 0 )
			{
				// The class id is built from referralBlob, so the caller must pass the class id
				// bytes there.
				Id classId = new Id( referralBlob );			
				
				boolean inserted = advancedQueuing.insertReplicationEntry( getStorageAreaId(),
							objectId, contentId, hashSequence, expectedSize, cei.getSignature(),
							classId, cei.getElementSeqNo(), syncReplicas, asyncReplicas );
				if ( inserted )
				{
					if ( lg )
					{
						logger.traceDetail("inserted replication repair entry for contentId: " + 
								contentId + ", " + syncReplicas.size() + " good replicas, " + 
								asyncReplicas.size() + " bad replicas" );
					}
					
					if ( pchRepairEntriesInserted != null )
						pchRepairEntriesInserted.recordEvent();					
				}
				else
				{
					if ( pchRepairDuplicateEntries != null )
						pchRepairDuplicateEntries.recordEvent();
				}
			}
			
			// Every failure has been recorded, but only the first is thrown.
			EngineRuntimeException ex = exceptions.get(0);
			
			throw ex;
		}		
		
	}
			
	/**
	 * Execute a roll-forward command on this content area.  Only queue sweep
	 * creation is supported; returns the result of creating the sweeps.
	 */
	public boolean executeRollFwdCommand(final Id objId, Id objClassId,
			final CommandEnum cmd, int ceseqno, Id sourceObjectId,
			final double contentSize, final Properties properties, 
			Map cmdExecCtx, int processAttempts)
	{
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail("AdvancedContentArea.executeRollFwdCommand, cmd=" + cmd);

		// CREATE_FILE_STORAGE_AREA is the only command accepted. Any other command fails as
		// obsolete.
		if (cmd.equals(CommandEnum.CREATE_FILE_STORAGE_AREA))
		{
			String principalName = properties.getStringValue("UserName");
			boolean status = false;
			
			if ( principalName != null &&
				 SecurityProvider.canImpersonate(principalName) )
			{
				logger.traceDetail( "AdvancedContentArea.executeRollFwdCommand creating " +
						"advanced queue sweeps as principal: " + principalName );
				
				// Queue sweeps are created as the named principal when impersonation is allowed,
				// otherwise as the current caller.
				Object rsvp = CallState.doAs( principalName, new PrivilegedExceptionAction() {
					public Object run() {
						boolean status = createQueueSweeps();
						return Boolean.valueOf(status);
					}
				});								
				status = (Boolean)rsvp;				
			}
			else
			{
				if ( logger.isDetailTraceEnabled() )
					logger.traceDetail("cannot impersonate [" + principalName + "] creating queue " +
												" sweeps without performing impersonation" );
				
				status = createQueueSweeps();
			}
			
			return status;
		}
		else
		{
			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
					null, 
					ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
					new Object[] { "executeRollFwdCommand", "obsolete" } );
		}
	}
		
	private boolean createQueueSweeps()
	{		
		return AdvancedQueuing.createQueueSweeps( ConnectivityTask.getObjectStore( getObjectStoreId() ),
						getObjectStoreId() );			
	}
	
	/**
	 * Execute operation to continue storing content.
	 */
	public void continuePutContent(PutContentHandler.PutContentState state)
	{
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
				null, 
				ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
				new Object[] { "continuePutContent", "obsolete" } );
	}
	
	/**
	 * Execute operation to close stored content.
	 */
	public long closePutContent(PutContentHandler.PutContentState state)
	{
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
				null, 
				ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
				new Object[] { "closePutContent", "obsolete" } );
	}
	
	/**
	 * Execute operation to stitch content as a single stream.
	 */	
	public void stitchPutContent(PutContentHandler.PutContentState state)
	{
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
				null, 
				ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
				new Object[] { "stitchPutContent", "obsolete" } );
	}
	
	/**
	 * Return temporary inbound directory for start & continue operations.
	 * Not supported by Advanced storage.
	 */
	public String getInboundDirectory()
	{
		throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
				null, 
				ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
				new Object[] { "getInboundDirectory", "obsolete" } );
	}
	
	/**
	 * Notification that the connector set has been modified.
	 * Forces the connector set to be re-loaded from the connector cache.
	 */
	public void notifyConnectorChange()
	{
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail( "AdvancedContentArea.notifyConnectorChange, area=" + getStorageAreaId() );
		
		// Forces a reload even when a set is cached. If the cache is not loaded yet, the previous
		// set is replaced by null and the next request blocks until it loads.
		boolean st = _loadConnectors( true );
		
		if ( st != true )
		{
			logger.warn( "AdvancedContentArea.notifyConnectorChange, area=" + getStorageAreaId() +
					" _loadConnectors return false, indicating that the connector cache has not been loaded" );
		}
	}
	
	// Helper methods ------------------------------------------------------------------------
	
	/**
	 * Return true if the VALIDATE_ON_RETRIEVAL content integrity option is enabled.
	 */
	public boolean validateContentOnRetrieval()
	{
		return integrityOptionEnabled(ContentIntegrityOption.VALIDATE_ON_RETRIEVAL);
	}
	
	/**
	 * Return true if the VERIFY_SIGNATURE_ON_RETRIEVAL content integrity option is enabled.
	 */
	public boolean verifySignatureOnRetrieval()
	{
		return integrityOptionEnabled(ContentIntegrityOption.VERIFY_SIGNATURE_ON_RETRIEVAL);
	}	
	
	/**
	 * Return true if the VALIDATE_ON_CREATION content integrity option is enabled.
	 * This flag drives content validation after an upload operation.
	 */
	public boolean validateContentAfterUPLOAD()
	{
		return integrityOptionEnabled(ContentIntegrityOption.VALIDATE_ON_CREATION);
	}
	
	/**
	 * Return true if the VERIFY_SIGNATURE_ON_VALIDATE_CONTENT content integrity option is enabled.
	 */
	public boolean verifySignatureOnValidateContent()
	{
		return integrityOptionEnabled(ContentIntegrityOption.VERIFY_SIGNATURE_ON_VALIDATE_CONTENT);
	}	
	
	/**
	 * Return true if the VERIFY_SIGNATURE_ON_CREATION content integrity option is enabled.
	 */
	public boolean verifySignatureOnCreation()
	{
		return integrityOptionEnabled(ContentIntegrityOption.VERIFY_SIGNATURE_ON_CREATION);
	}
	
	/**
	 * Return true if the AUTO_REPAIR_ON_VALIDATE_CONTENT content integrity option is enabled.
	 */
	public boolean repairReplicaOnValidateContent()
	{
		return integrityOptionEnabled(
				ContentIntegrityOption.AUTO_REPAIR_ON_VALIDATE_CONTENT);		
	}
	
	/**
	 * Return true if the AUTO_REPAIR_ON_RETRIEVAL content integrity option is enabled.
	 */
	public boolean repairReplicaOnRetrieval()
	{
		return integrityOptionEnabled(
				ContentIntegrityOption.AUTO_REPAIR_ON_RETRIEVAL);
	}
	
	/*
	 * Fetch the connectors of this storage area, prioritized for upload.
	 */
	public ExtConnector[] getConnectorsForUpload()
	{
		loadCompleteConnectorSet();		
		ExtConnector[] candidates = connectorSet.get();
		
		return ConnectorCache.prioritizeForUpload( getStorageAreaId(), candidates );
	}
	
	/**
	 * Same set as getConnectorsForRetrieval(Id[]), without filtering, ordered for retrieval.
	 */
	private ExtConnector[] getConnectorsForRetrieval()
	{
		loadCompleteConnectorSet();		
		ExtConnector[] candidates = connectorSet.get();
		
		return ConnectorCache.prioritizeForRetrieval( getStorageAreaId(), candidates );
	}
	
	private ExtConnector[] getConnectorsForRetrieval( Id[] replicas )
	{
		loadCompleteConnectorSet();
		ExtConnector[] candidates = connectorSet.get();
				
		// Null here is passed on to the caller, which reports that no replica is available.
		if ( candidates == null )
			return null;
		
		LinkedList<ExtConnector> keep = new LinkedList<ExtConnector>();
		
		for ( int i = 0; i < candidates.length; i++ )
		{
			for ( int k = 0; k < replicas.length; k++ )
			{
				if ( candidates[i].getConnectorId().equals( replicas[k] ) )
				{
					keep.add( candidates[i] );
					break;
				}
			}
		}
		
		if ( keep.size() == 0 )
			return null;
		
		ExtConnector[] refinedCandidates = new ExtConnector[keep.size()];
		
		for ( int i = 0; i < keep.size(); i++ )
		{
			refinedCandidates[i] = keep.get(i);
		}
		
		return ConnectorCache.prioritizeForRetrieval( getStorageAreaId(), refinedCandidates );		
	}
	
	/**
	 * The full set, unordered: a deletion is queued against every device in the area.
	 */
	public ExtConnector[] getConnectorsForDelete()
	{
		loadCompleteConnectorSet();		
		ExtConnector[] candidates = connectorSet.get();
		
		return candidates;
	}
	
	/**
	 * The full set, unordered, because validation checks every replica.
	 */
	public ExtConnector[] getConnectorsForValidate()
	{
		loadCompleteConnectorSet();		
		ExtConnector[] candidates = connectorSet.get();
		
		return candidates;
	}
	
	private void loadCompleteConnectorSet()
	{
		// Fast path: once a set has been loaded this never reloads; only notifyConnectorChange
		// forces a refresh.
		Object current = connectorSet.get();
		if ( current == null )
		{
			// Keep calling load until the connector cache has been filled, notifying the
			// connectivity task and waiting between attempts.
			for ( ;; )
			{
				boolean st = _loadConnectors( false );
				if ( st == true )
					break;
				
				if ( logger.isDetailTraceEnabled() )
				{
					logger.traceDetail("AdvancedContentArea.loadCompleteConnectorSet, connector cache has " +
							"not been initialized, notify connectivity task and wait for it to be loaded, " +
							"objectStoreId=" + getObjectStoreId() );
				}
				
				ConnectivityTask.notifyConnectorChange( getObjectStoreId(), -1 );
				
				try {
					Thread.sleep(waitForConnectorCacheLoadMs);
				} catch (InterruptedException e) {
					logger.traceDetail("loadCompleteConnectorSet, sleep interrupted");
					Thread.currentThread().interrupt();
					throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED, 
							null, 
							ExceptionContext.ADVANCED_STORAGE_UNEXPECTED_STATE,
							new Object[] { "loadCompleteConnectorSet", "interrupted" } );
				}				
			}
		}
	}
		
	/* Fetch latest set of connectors from connector cache, unconditionally
	 * when refresh is forced.
	 * Returns boolean true when the cache is successfully loaded & false otherwise.
	 */
	private synchronized boolean _loadConnectors( boolean forceFlag )
	{		
		// If forcing, re-load unconditionally.
		// If not forcing, don't reload if there is an existing set.
		if ( forceFlag == false && connectorSet.get() != null )
			return true;
		
		// Get connector set for entire OS and reduce to this area.
		ConnectorCache c = ConnectorCache.getCache( this.getObjectStoreId() );
		
		if ( c == null )
			return false;
			
		ExtConnector[] connectors = c.getCompleteSet( this.getStorageAreaId() );
		// A null result is stored too, so the next loadCompleteConnectorSet call tries to load
		// again.
		connectorSet.set(connectors);
		
		if (connectors == null) {
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail("_loadConnectors received null connectors from getCompleteSet for objectStore: "+this.getObjectStoreId()+", area: "+getStorageAreaId());
			return false;
		}
		
		return true;
	}

	/** Determine async set as complement to supplied sync set */
	private List<Id> determineAsyncReplicas( List<Id> syncReplicas )
	{
		loadCompleteConnectorSet();
		
		// Use hashmap to efficiently determine set difference.
		HashMap<Id,Integer> cmap = new HashMap<Id,Integer>();		
		ExtConnector[] connectors = connectorSet.get();
							
		if ( connectors == null || connectors.length < 1 )
			throw new EngineRuntimeException ( ExceptionCode.CONTENT_ASA_ZERO_REPLICAS,
					new Object[]{ this.getStorageAreaId()} );
		
		for ( int i = 0; i<connectors.length; i++ )
			cmap.put( connectors[i].getConnectorId(), Integer.valueOf(i) );

		for ( int i = 0; i<syncReplicas.size(); i++ )		
			cmap.remove( syncReplicas.get(i) ); 
		
		// Check if there are any async connectors.
		if ( cmap.size() > 0 )
		{
			LinkedList<Id> clist = new LinkedList<Id>();		
			for ( Iterator<Id> it = cmap.keySet().iterator(); it.hasNext(); )
			{
				clist.add( it.next() );
			}
			
			if ( logger.isDetailTraceEnabled() )
			{
				StringBuffer b = new StringBuffer();
				for ( int i = 0; i < clist.size(); i++ )
					b.append(clist.get(i).toString() + " ");
				logger.traceDetail( clsnm + "determineAsyncReplicas " + b.toString() );			
			}
			
			return clist;
		}
		else if ( logger.isDetailTraceEnabled() )
		{
			logger.traceDetail(clsnm + "determineAsyncReplicas, zero async replicas" );
		}
		
		return null;
	}
	
	private DatabaseType loadDbType()
	{
		// Fetch the dbtype, using the cached value when present
		DatabaseType type = this.databaseType.get();
		
		if ( type == null )
		{
			// Inside a distributed transaction the caller's context is used and left open.
			// Otherwise a short local transaction is opened, committed and closed just to read the
			// type.
			if ( CallState.getCallContext().isInDistributedTransaction() )
			{
				DBContext c = CallState.getCallContext().getDBContext( this.getObjectStoreId() );
				type = c.getDBType();
				
				if ( logger.isDetailTraceEnabled() )
					logger.traceDetail("AdvancedContentArea.loadDbType from distributed trans: " +
							type.toString() );
			}
			else
			{
				DBContext c = CallState.getCallContext().beginLocalTransaction( this.getObjectStoreId() );
				type = c.getDBType();
				c.commitConnection();
				c.close();
				
				if ( logger.isDetailTraceEnabled() )
					logger.traceDetail("AdvancedContentArea.loadDbType from local trans: " +
							type.toString() );
			}
		}
		
		return type;
	}
	
	private long getHashSequence( Id id )
	{
		DatabaseType dbType = loadDbType();
		return getHashSequence( id, dbType );
	}
	
	public static long getHashSequence( Id id, DatabaseType dbType )
	{
		// The hash sequence is the sequential part of the id, computed for the given
		// database type, shifted right by 12 bits.
		long timePortion = IdGen.getSequentialPart( id, dbType );
		// Drops the low 12 bits of the sequential part, so ids whose sequential parts differ only
		// in those bits share a hash sequence. Example: 8192 >> 12 = 2 and 12287 >> 12 = 2, while
		// 12288 >> 12 = 3.
		timePortion = timePortion >> 12;
		
		return timePortion;
	}
	
	/**
	 * Determine the content identity for a content ID on the given connector.
	 * Returns null when the device does not generate content identities or
	 * no identity is recorded.
	 */
	private String getContentIdentity( Id contentId, ExtConnector connector )
	{					
		// Devices that do not generate identities skip the database lookup entirely.
		if ( !connector.deviceGeneratesContentIdentity() )
			return null;

		Map<Id,String> m = getContentIdentity( contentId );

		if (m != null)
		{
			// Null when the recorded identities have no entry for this connector.
			String identity = m.get(connector.getConnectorId());
			if (logger.isDetailTraceEnabled() )
			{
				logger.traceDetail("AdvancedContentArea.getContentIdentity, contentId=" +
						contentId + ", identity="	+ identity );
			}
			return identity;
		}
		else
		{
			// No content identity is recorded for this content.
			return null;
		}
	}
	
	/*
	 * Fetch the content identity blob from the refcount table for the given contentId.
	 * Returns a Map containing (ConnectorId, ContentIdentity) records.
	 */
	private Map<Id,String> getContentIdentity( Id contentId )
	{
		// Only a local transaction opened here is committed and closed. A distributed
		// transaction's context belongs to the caller.
		boolean useLocalTx = !CallState.getCallContext().isInDistributedTransaction();
		String tableName = this.getRefcountTableName();		
		DBContext dbC = null;		
		DBStatementSelect select = null;
		
		try {
		
			// Fetch content identity from storage area table.
			
			if ( useLocalTx )
			{
				dbC = CallState.getCallContext().beginLocalTransaction ( getObjectStoreId() );
			}
			else
			{
				dbC = CallState.getCallContext().getDBContext( getObjectStoreId() );
			}
			
			select = new DBStatementSelect( dbC );		
			select.setFromClause( select.getQualifiedDBObjectName( tableName ) );		
			select.addToSelectList( "content_identity" );		
			select.appendWhere("object_id = ?");
			select.addWhereInBinding( contentId );		

			DBResult r = select.execute();
			
			// Null when there is no row or the identity column is empty. Any failure, including
			// deserialization, surfaces as CONTENT_ASA_LOOKUP_IDENTITY.
			if ( !r.nextRow() )
				return null;
			
			byte[] data = r.getBytes(0);
			
			if ( data == null )
				return null;
			
			Map<Id,String> m = AdvancedQueuing.deserializeIdentity ( data );
			
			return m;
			
		} catch ( Exception e ) {
			throw new EngineRuntimeException ( e, ExceptionCode.CONTENT_ASA_LOOKUP_IDENTITY,
					new Object[]{ contentId, this.getStorageAreaId() } );
		} finally {
			if ( select != null )
				select.close();
			if ( useLocalTx && dbC != null )
			{
				dbC.commitConnection();
				dbC.close();
			}
		}
	}
	
	/* Does at least one replica (device) in this set of replicas require a content identity value?
	 * Return true if at least one is there, or false if none.
	 */
	private boolean isContentIdentityNeeded( ExtConnector[] replicas )
	{		
		for ( int i = 0; i < replicas.length; i++ )
		{
			if ( replicas[i].deviceGeneratesContentIdentity() )
				return true;
		}
		
		return false;
	}

	/**
	 * Mark (or update row to reflect) the deletion time in the DB table for the
	 * entries of deletionSet from startingIndex on, numberToProcess entries.
	 */
	private void markAreaElementForDeletion(DBStatementList stmtList, 
			List<Object[]> deletionSet, int startingIndex, int numberToProcess )
	{
		boolean lg = logger.isDetailTraceEnabled();
		
		if ( lg )
		{
			logger.traceDetail("AdvancedContentArea.markAreaElementForDeletion, " +
					"startingindex=" + startingIndex + ", numberToProcess=" + 
					numberToProcess);
		}
		
		// Update the deletion time to flag all entries for deletion.
		StringBuffer where = new StringBuffer();		
			
		where.append ( "object_id IN (?" );			
		// One placeholder per entry. For example, numberToProcess = 3 gives "object_id IN
		// (?,?,?)". numberToProcess must be at least 1.
		for ( int i = startingIndex + 1; i < startingIndex + numberToProcess; i++ )
			where.append(",?");		
		where.append(")");		
		
		DBContext dbC = stmtList.getDBContext();
		DBStatementUpdate update = new DBStatementUpdate( dbC );
		update.setTableName( this.getRefcountTableName() );
		update.addInsertOrUpdateExpr( "deletion_time", dbC.getCurrentUTCDateFunction() );
		update.appendWhere( where.toString() );
		
		for ( int i = startingIndex; i < startingIndex + numberToProcess; i++ )
		{				
			// Only element 0 (the content id) of each entry is used here.
			Object[] o = deletionSet.get(i);	
			update.addWhereInBinding ( (Id)o[0] );
		}
		
		stmtList.addStatement( update );
	}
	
	private GCDObject loadContentConfiguration()
    {
        GCDObject obj = null;        
        try {
						
            obj = ServerConfigHelper.getConfigObject(GCDObjectType.CONTENT_CONFIGURATION);
                    
            if (logger.isDetailTraceEnabled())
            	logger.traceDetail("loaded CONTENT_CONFIGURATION from GCD="+obj.toString());
            
        } catch (Exception e) {
            throw new EngineRuntimeException ( e, ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        null, ExceptionContext.CONTENT_LOAD_CONTENT_CONFIG_FAILED, null );
            }
        return obj;

	  }
	
	/**
	 * Fetch and cache the object-store properties (the deletion delay).
	 */
	public void refreshObjectStoreProperties()
	{
		boolean lg = logger.isDetailTraceEnabled();
			
		if ( lg ) 
			logger.traceDetail( "AdvancedContentArea.refreshObjectStoreProperties" );
		
		try {
			
			ObjectStore os = ConnectivityTask.getObjectStore( this.getObjectStoreId() );
			Integer v = os.get_AdvancedStorageDeletionDelay();
			
			// A null setting keeps the current value, 0 seconds unless set earlier. A failed
			// lookup is logged and also keeps the current value.
			if ( v != null )	 
			{				 
				deletionQueueDelaySeconds.set( v.intValue() );
			
				if ( lg )
					logger.traceDetail( "AdvancedContentArea.deletionQueueDelaySeconds set to: " + deletionQueueDelaySeconds.get() );
			}
			else
			{
				logger.traceDetail( "DeletionDelay value not set for object store: " + this.getObjectStoreId() +
						" using default value: " + deletionQueueDelaySeconds.get() );
			}
						
		} catch ( Exception e ) {
			logger.error("Failed to obtain the AdvancedStorage DeletionDelay value for " +
					" Object Store: " + this.getObjectStoreId() + 
					" using default value: " + deletionQueueDelaySeconds.get(), e );
		}
	}
	
	private void pchSetup( CmAdvancedStorageAreaImpl asa )
	{
		// With PCH not running every event field stays null, which is why each recordEvent call in
		// this class is guarded.
		if ( PCH.isRunning ) 
		{
			ObjectStore os = ConnectivityTask.getObjectStore( this.getObjectStoreId() );
			String objectStoreName = os.get_SymbolicName();
			
			String areaName = null;
			if ( asa.getProperties().isPropertyPresent("DisplayName") )
				areaName = asa.get_DisplayName();
			else
				areaName = this.getStorageAreaId().toString();
			
			Container c = PCH.lookupChildContainerByObjectStore( objectStoreName, "Advanced Storage", areaName );
			
			if ( pchReplicaHit == null )
				pchReplicaHit = PCH.lookupUserEventByContainer( c, "Retrieval Hit" );
			if ( pchReplicaMiss == null )
				pchReplicaMiss = PCH.lookupUserEventByContainer( c, "Retrieval Miss (not yet replicated)" );
			if ( pchMisingContent == null )
				pchMisingContent = PCH.lookupUserEventByContainer( c, "Retrieval Content Not Found" );
			if ( pchBadContent == null )
				pchBadContent = PCH.lookupUserEventByContainer( c, "Retrieval Content Failed Validation" );
			if ( pchReplicaIgnored == null )
				pchReplicaIgnored = PCH.lookupUserEventByContainer( c, "Retrieval replica ignored (unreachable)" );

			if ( pchSiSContentReferenced == null )
				pchSiSContentReferenced = PCH.lookupEventByContainer( c, "Content referenced by de-duplication" );		
			if ( pchSiSContentDereferenced == null )
				pchSiSContentDereferenced = PCH.lookupEventByContainer( c, "Content de-referenced by de-duplication" );
			if ( pchSiSContentCleaned == null )
				pchSiSContentCleaned = PCH.lookupEventByContainer( c, "De-duplicated content cleaned" );
			if ( pchSiSContentCleanFailures == null )
				pchSiSContentCleanFailures = PCH.lookupEventByContainer( c, "De-duplicated content clean failures" );

			if ( pchRepairEntriesInserted == null )
				pchRepairEntriesInserted = PCH.lookupEventByContainer( c, "Replica repair queue entries inserted" );
			if ( pchRepairDuplicateEntries == null )
				pchRepairDuplicateEntries = PCH.lookupEventByContainer( c, "Replica repair duplicate queue entries" );
			
			if ( pchValidationsAfterUpload == null )
				pchValidationsAfterUpload = PCH.lookupEventByContainer( c, "Validation After Upload" );
			if ( pchValidationsAfterUploadFailures == null )
				pchValidationsAfterUploadFailures = PCH.lookupEventByContainer( c, "Validation After Upload Failures" );			
		}
	}
		
	/* Close a stream, logging and ignoring any failure to close it. */
	private static void closeQuietly( InputStream s )
	{
		if ( s == null )
			return;
		try {
			s.close();
		} catch ( IOException e ) {
			logger.traceDetail( "closeQuietly, close failed: " + e.getLocalizedMessage() );
		}
	}
	
	/* Convert a content validation (or open) status code to a user-friendly string. */
	protected static String statusToString ( int status )
	{
		if ( status == 0 )				
			return "success";
		if ( status == -1 )
			return "missing content";
		if ( status == -2 )				
			return "incorrect size";
		if ( status == -3 )
			return "validation failure";
		if ( status == -10000 )
			return "invalid content signature";
		
		// Any other code, including -3 and the unreachable status -10001 used elsewhere, falls
		// through to "unknown".
		return "unknown";
	}
	
	/**
	 * Simple listener class that can be registered with the transaction
	 * manager to clean previously stored content that has been de-duplicated.
	 */
	private static class SiSContentCleanupListener implements PrivilegedExceptionAction
	{
		private Id objectStoreId = null;
		private Id areaId = null;
		private Id contentId = null;
		private int databaseType = -1;
		private int deletionMethod = -1;
		private List<Id> syncReplicas = null;
		
		private Event pchItems = null;
		private Event pchFailures = null;
		
		public SiSContentCleanupListener( Id objectStoreId, Id areaId, int databaseType, int deletionMethod,
						Id contentId, List<Id> syncReplicas, Event pchItems, Event pchFailures )
		{
			this.objectStoreId = objectStoreId;
			this.areaId = areaId;
			this.contentId = contentId;
			this.databaseType = databaseType;
			this.deletionMethod = deletionMethod;
			this.syncReplicas = syncReplicas;
			this.pchItems = pchItems;
			this.pchFailures = pchFailures;			
		}
		
		public Object run()
		{
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail("SiSContentCleanupListener.afterCompletion, contentId=" + contentId );
							
			Id[] replicaIds = null;
						
			// With no synchronous replicas there is nothing to delete.
			if ( syncReplicas.size() > 0 )
			{
				replicaIds = new Id[syncReplicas.size()];
				for ( int i = 0; i<syncReplicas.size(); i++ )
					replicaIds[i] = syncReplicas.get(i);

				Redirector redirector = new Redirector( areaId );

				try {
					AdvancedDeletionHandler.deleteContent( 
							objectStoreId, redirector, replicaIds, contentId, 0L, 
							null, pchItems, pchFailures, true, databaseType, deletionMethod );
				} catch ( Exception e ) {
					if ( logger.isDetailTraceEnabled() )
						logger.traceDetail("SiSContentCleanupListener.afterCompletion backout threw exception: " + 
								e.getLocalizedMessage() + ", ignored");
				}
				
				return null;
			}


			return null;
		}
	}
}
