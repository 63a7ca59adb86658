/*
 * Replicates content for queued advanced storage area items to their asynchronous target replicas.
 * processObjects first loads area element rows for the whole batch, grouped by storage area and
 * fetched in chunked IN-list selects. For each entry it then checks that the row still exists,
 * that the area is cached and that some source replica is reachable. It optionally validates the
 * synchronous replicas, picks the reachable targets, fetches the content from a source (buffering
 * small items in memory), uploads it, and sets a success, retry or deferral result. When every
 * target was reachable and identities came back, it merges them into the row's content_identity
 * column under a row lock, retrying after deadlocks.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmContentReplicationQueueEntry;
import com.fentanix.api.sweep.CmContentReplicationQueueSweep;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAdvancedStorageAreaImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedContentArea;
import com.fentanix.engine.content.AdvancedQueuing;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.content.replication.ValidateContentResult;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Configuration values and counter events live in instance fields. Each processObjects call
 * rewrites the configuration fields, and the helper methods read them.
 */
public class AdvancedReplicationHandler extends SweepHandlerBase implements SweepHandler {

	private static final Logger logger = Logger.getLogger(AdvancedReplicationHandler.class, SubSystem.ContentStorage);

	/**
	 * Prefix for log messages, naming the class and method.
	 */
	private static final String clsnm = "AdvancedReplicationHandler.";

	/**
	 * The same two codes serve as SweepHandlerResult statuses and as return values of
	 * updateAreaElement, where statusRetry signals a deadlock that the caller retries.
	 */
	private static final int statusSuccess = 1;
	private static final int statusRetry = 2;

	//SweepObject is shared by the requests
	private CmContentReplicationQueueSweep sweepObject = null; 

	
	/**
	 * Content whose expected size is at or below this many bytes (1048576, that is 1 MiB) is read
	 * fully into memory before upload.
	 */
	private long maxBufferedContentSize = 1048576;
	/**
	 * The update loop runs this value plus one times, so the default 3 allows up to 4 attempts.
	 */
	private int aeUpdateRetryAttempts = 3;
	/**
	 * Upper bound on bind values in one area element IN-list select; for example, 600 content ids
	 * are queried as 250, 250 and 100.
	 */
	private int maxInValuesAESelectStmt = 250;
	/**
	 * When true, synchronous source replicas are validated against the area element row before any
	 * upload.
	 */
	private boolean enableSyncContentValidation = false;
	/**
	 * When true, getInputStreamForReplication builds a RepositoryIdentity for the document and
	 * passes it to retrieveForReplication; otherwise it passes null.
	 */
	private boolean useGetContentForRemoteSource = true;
	

	
	/**
	 * These stay null unless pchSetup finds PCH running, and every use below checks for null
	 * first.
	 */
	protected Event pchContentReplicated = null;
	protected Event pchReplicationFailures = null;
	protected Event pchContentValidated = null;
	protected Event pchValidationFailures = null;
	protected Event pchAERowsSelected = null;
	/**
	 * Timer wrapped around each chunked area element select.
	 */
	protected Duration pchAERowsSelectStmts = null;
		
	
	
	
	/*******************************************************************************
	 * Processes the supplied replication queue entries.
	 *******************************************************************************/
	@Override
    public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject[] candidateObjects) {
		// The trace level is read once per call and reused for every detail message.
		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "processObjects, candidate count=" + candidateObjects.length);
		}

		// results[i] holds the outcome for candidateObjects[i]; candidates skipped with continue
		// and no set or defer call keep the state allocate gave them.
		SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);

		// Each lookup falls back to the field's current value, so a key absent from configuration
		// keeps the value from the previous call; the remote retrieval flag falls back to a
		// literal true instead.
		maxBufferedContentSize = ConfigValueLookup.getValueAsLong("Advanced.Queue.ReplicationBufferedSize", maxBufferedContentSize);
		aeUpdateRetryAttempts = ConfigValueLookup.getValueAsInt("Advanced.Queue.AETableUpdateRetryAttempts", aeUpdateRetryAttempts);
		maxInValuesAESelectStmt = ConfigValueLookup.getValueAsInt("Advanced.Queue.MaxInValuesAETableSelect", maxInValuesAESelectStmt);
		enableSyncContentValidation = ConfigValueLookup.getValueAsBoolean("Advanced.Queue.EnableSyncContentValidation", enableSyncContentValidation);
		useGetContentForRemoteSource = ConfigValueLookup.getValueAsBoolean("Comm.UseGetContentForRemoteRetrieval", true);
		
		// Every deferral in this batch uses this delay and null deferral data.
		int deferralSeconds = ConnectivityTask.getQueueItemDeferSeconds();
		byte[] deferralData = null;
		
		// The policy must be both an IndependentObject and the replication queue sweep; its object
		// store id keys the storage area, connector and metadata caches.
		ObjectReference objref = ((IndependentObject) policy).getObjectReference();
		String osId = objref.getObjectStoreIdentity();
		Id objectStoreId = new Id(osId);

		// Storage area cache of the ObjectStore on which the sweep object exists
		StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
		
		// Stored for checkAreaExistence, which loadAreaElementObjects may call and which uses it
		// to fetch areas missing from the cache.
		sweepObject = (CmContentReplicationQueueSweep) policy;

		// Runs before loadAreaElementObjects because that method passes the row counter and select
		// timer set up here.
		pchSetup(objectStoreId);
		
		//For each advanced storage area, load up all of the area element objects in our candidate set
		HashMap<Id, ContentSignatureInfo> areaElementObjects = loadAreaElementObjects(candidateObjects, sac, objectStoreId);

		
		//*
		//* Process each candidate request
		//*
		
		for (int i = 0; i < candidateObjects.length; i++) {

			// Shutdown is checked before each candidate; throwing abandons the whole batch, and no
			// results are returned.
			HandlerCallContext hcc = HandlerCallContext.getInstance();
			if (hcc != null  &&  hcc. isShuttingDown()) {
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, 
						null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[]{this.getClass().getSimpleName()});
			}

			// Every candidate is assumed to be a replication queue entry, and the cast fails
			// otherwise.
			CmContentReplicationQueueEntry item = (CmContentReplicationQueueEntry) candidateObjects[i];

			Id contentId = item.get_ContentId();
			
			// Size and hash sequence arrive as doubles and are cast to long wherever they are
			// passed on.
			double size = item.get_ContentSize();
			double hashSequence = item.get_HashSequenceNumber();
			
			//This lookup will fail if the area element entry was deleted, suppressing replication and deleting the queue entry
			ContentSignatureInfo signatureInfo = areaElementObjects.get(contentId);
			
			// The replication data is decoded again here, since loadAreaElementObjects decoded it
			// only to get the area id.
			byte[] rd = item.get_ReplicationData();
			AdvancedQueuing.ReplicaData r = new AdvancedQueuing.ReplicaData(rd);
			
			if (lg) {
				logger.traceDetail("contentId=" + contentId + ", size=" + size + "hashSequence=" + hashSequence + 
							", documentId=" + r.documentId + ", areaId=" + r.advancedAreaId);
			}

			// Only a trace; with zero async replicas the later loops find no targets, so no upload
			// takes place.
			if (r.asyncReplicas.length == 0  &&  lg) {
				logger.traceDetail("AdvancedReplicationHandler.zero async replicas, will perform validation");
			}
				
			//See if the AreaElement entry was deleted from the DB
			if (! areaElementObjects.containsKey(contentId)) {
				//AreaElement for this request was deleted out from under us, suppress replication
				if (logger.isModerateTraceEnabled()) {
					logger.traceModerate(clsnm + "encountered request for a content item that has been deleted from the AreaElement " +
							"table, ignoring replication request, contentId=" + contentId + ", areaId=" + r.advancedAreaId + 
							", objectStoreId=" + objectStoreId);
				}
				// No row means nothing to replicate. This covers rows marked deleted, rows that
				// were never found, and every entry whose area no longer exists, since
				// loadAreaElementObjects loads no rows for such an area.
				results[i].set(statusSuccess);
				continue;
			}
			
			// Map values are always constructed objects, so after the containsKey check this
			// holds.
			ExtUtil._assert(signatureInfo != null, "signatureInfo != null");
			
			
			//Fetch the storage area
			BaseContentArea bca = sac.getContentArea(r.advancedAreaId);
			// checkAreaExistence may have added the area to the cache during loading, so a null
			// here means the area left the cache since then or was never added.
			if (bca == null) {
				//Advanced Storage Area object is not in the cache
				if (lg) {
					logger.traceDetail(clsnm + "failed to obtain storage area " + r.advancedAreaId +
								" from the cache, ignoring candidate " + contentId + " for now");
				}
				// Moves on without calling set or defer on results[i].
				continue;
			}
			
			AdvancedContentArea aca = (AdvancedContentArea) bca;
			
			// Only sync replicas whose connector is cached and reports unreachable are counted;
			// replicas missing from the cache count as neither reachable nor unreachable.
			int unreachableSourceCount = 0;

			ConnectorCache concache = ConnectorCache.getCache(objectStoreId);
			
			for (int k = 0; k < r.syncReplicas.length; k++) {
				ExtConnector connector = concache.getConnectorById(r.syncReplicas[k]);
				if (connector != null) {
					if (! connector.replicaReachable()) {
						unreachableSourceCount++;
					}
				}
			}
			// The entry is deferred when the count equals the number of sync replicas. For
			// example, with 3 sync replicas of which 1 is uncached and 2 are unreachable, 2 is not
			// 3 and processing continues. With zero sync replicas, 0 equals 0 and the entry is
			// deferred.
			if (unreachableSourceCount == r.syncReplicas.length) {
				//Return the replication request back to the queue
				results[i].defer(deferralSeconds, deferralData);
				if (lg) {
					logger.traceDetail("there are no reachable source replicas," +
							" the replication request cannot be processed");
				}
				continue;
			}

			
			//*
			//* If sync replica validation is enabled, do so now
			//*
			
			if (enableSyncContentValidation) {
				boolean syncValidationFailed = false;
				
				// Sync replicas with no cached connector are skipped, so only cached connectors
				// are validated.
				List<ExtConnector> connectorsToValidateList = new LinkedList<ExtConnector>();  
				for (int k = 0; k < r.syncReplicas.length; k++) {
					ConnectorCache c = ConnectorCache.getCache(objectStoreId);
					ExtConnector primary = c.getConnectorById(r.syncReplicas[k]);
					if (primary == null) {
						if (logger.isModerateTraceEnabled()) {
							logger.traceModerate(clsnm + "ignoring synchronous validation for non-existent replica " + 
								r.syncReplicas[k] + ", contentId=" + contentId + ", objectStoreId=" + objectStoreId);
						}
						continue;
					}
					connectorsToValidateList.add(primary);
				}
				
				ExtConnector[] connectorsToValidate = connectorsToValidateList.toArray(new ExtConnector[0]);
				
				Redirector redirector = new Redirector(aca.getStorageAreaId());
				// Validation runs against all chosen connectors in one call, using the hash
				// sequence, size and signature info from the area element row.
				ValidateContentResult validateContentResults = redirector.validateContent(connectorsToValidate, 
					contentId, (long) hashSequence, (long) size, signatureInfo, true, null);
				
				// The loop continues after a failure so that every connector is logged and
				// counted; several failures set the same retry message on results[i].
				for (ExtConnector c: connectorsToValidateList) {
					Object[] rsvp = validateContentResults.getResult(c.getConnectorId());
					if (rsvp == null) {
						logger.error(clsnm + "validation failed contentId=" + contentId + ", replicaId=" + c.getConnectorId() + 
								". No validate content results returned for connector.");
						syncValidationFailed = true;
						results[i].set(statusRetry, "content validation failed: " + contentId);
						if (pchValidationFailures != null) {
							pchValidationFailures.recordEvent();
						}
						continue;
					}
					// Each connector's result holds an Integer status at index 0 and a Long size
					// at index 1, and only status 0 counts as valid.
					Integer status = (Integer) rsvp[0];
					Long returnedSize = (Long) rsvp[1];
					
					if (status.intValue() != 0)  {
						logger.error(clsnm + "validation failed contentId=" + contentId + ", replicaId=" + c.getConnectorId() + 
									", status=" + status + ", size=" + returnedSize + " [expected " + size + "]");
						syncValidationFailed = true;
						results[i].set(statusRetry, "content validation failed: " + contentId);
						if (pchValidationFailures != null) {
							pchValidationFailures.recordEvent();
						}
						continue;
					}
					if (lg) {
						logger.traceDetail(clsnm + "validated contentId=" + contentId + ", replicaId=" + c.getConnectorId());
					}
					if (pchContentValidated != null) {
						pchContentValidated.recordEvent();
					}
				}
				
				if (syncValidationFailed) {
					if (lg) {
						logger.traceDetail("failed to validate a sync replica, contentId=" + contentId);
					}
					// Any sync validation failure skips the upload for this entry; results[i]
					// already holds a retry.
					continue;
				}
			}
		
			
			//Check if the storage area wants content validated after upload
			boolean validateContent = aca.validateContentAfterUPLOAD();
			
			// A signature is checked only when the area validates after upload and the area
			// element row carries a signature.
			boolean verifySignature = false;
				
			if (validateContent) {
				if (signatureInfo.getSignature() != null) {
					verifySignature = aca.verifySignatureOnCreation();
				}
			}
			
			
			
			//*
			//* Connector device objects
			//*
			
			
			//Now identify the destination replica devices from the advanced storage area connector devices
			boolean failed = false;
			String failureMessage = null;
			
			// This stays null when no target remains, and then neither the fetch nor the upload
			// runs.
			ExtConnector[] connectorsForReplication = null;
			LinkedList<ExtConnector> unreachableConnectors = null;
			
			try {
				ConnectorCache c = ConnectorCache.getCache(objectStoreId);
				List<ExtConnector> connectorsForUpload = new LinkedList<ExtConnector>(); 
				for (int k = 0; k < r.asyncReplicas.length; k++) {
					ExtConnector primary = c.getConnectorById(r.asyncReplicas[k]);
					if (primary == null) {
						// An uncached connector whose device object no longer exists is dropped
						// quietly. An existing but uncached one marks the entry failed, yet the
						// loop still collects and later uploads to the other targets, and the
						// final result is a retry.
						boolean exists = ConnectorCache.deviceObjectExists(objectStoreId, r.asyncReplicas[k]);
						if (! exists) {
							//Treat a non-existent replica device as benign 
							if (logger.isModerateTraceEnabled()) {
								logger.traceModerate(clsnm + "ignoring request for non-existent replica " + 
									r.asyncReplicas[k] + ", contentId=" + contentId + ", objectStoreId=" + objectStoreId);
							}
							continue;
						}
						failed = true;
						failureMessage =  "storage device object not in cache: " +  r.asyncReplicas[k];
						continue;
					}
					connectorsForUpload.add(primary);
				}
				
				
				// Reachability is checked once per target here; the resulting list drives both
				// skipping and deferral.
				if (connectorsForUpload.size() > 0 ) {
					for(ExtConnector candidateConnector: connectorsForUpload) {
						if (! candidateConnector.replicaReachable()) {
							if(null == unreachableConnectors) {
								unreachableConnectors = new LinkedList<ExtConnector>();								
							}
							unreachableConnectors.add(candidateConnector);
							if (lg) {
								logger.traceDetail("detected unreachable target replica: " + 
										candidateConnector.getConnectorId());
							}
						}
					}

					if(lg) {
						if(null == unreachableConnectors) {
							logger.traceDetail("no unreachable target replicas detected");							
						} else {
							logger.traceDetail(unreachableConnectors.size() + 
								" unreachable target replicas detected");
						}
					}
				}
				
								
				// With any target unreachable, validation and signature checks are switched off
				// for this entry, and targets that generate their own content identity are skipped
				// too. For example, with targets A (reachable, generates identity), B
				// (unreachable) and C (reachable), the unreachable set becomes {B, A} and only C
				// is uploaded.
				if(null != unreachableConnectors) {
					//With unreachable targets, skip validation and treat replicas that generate
					//content identity as unreachable too
					validateContent = false;
					verifySignature = false;
					
					for (ExtConnector connector: connectorsForUpload) {
						if(connector.deviceGeneratesContentIdentity() && ! unreachableConnectors.contains(connector)) {
							unreachableConnectors.add(connector);
							if (lg) {
								logger.traceDetail("treating replica that generates content identiy as unreachable, replicaId: " + 
										connector.getConnectorId());
							}
						}
					}
					
				}

				//Remove the unreachable connectors from the upload list
				int expectedReplicaCount = connectorsForUpload.size() - (unreachableConnectors == null ? 0 : unreachableConnectors.size());

				if(null != unreachableConnectors) {
					for(ExtConnector removeConnector: unreachableConnectors) {
						connectorsForUpload.remove(removeConnector);
					}
				}
				

				// If every target was removed, connectorsForReplication stays null and nothing is
				// fetched.
				if (connectorsForUpload.size() > 0) {
					connectorsForReplication = connectorsForUpload.toArray(new ExtConnector[0]);
				}
				int replicaCount = connectorsForReplication == null ? 0 : connectorsForReplication.length;

				// Confirms that the removals took out exactly the connectors counted above.
				ExtUtil._assert(replicaCount == expectedReplicaCount,"replicaCount == expectedReplicaCount");
				
			} catch (Exception e) {
				// Any error while choosing targets marks the entry for retry, and
				// connectorsForReplication may stay null.
				logger.error(clsnm + "failed to get connectors to replicate contentId=" + contentId, e);
				failed = true;
				failureMessage = e.getLocalizedMessage();
			}
			

			
			
			//*
			//* fetch the content from a sync replica
			//*

			InputStream input = null;

			// A one-element array lets the retrieval code report that content came from a remote
			// site by replacing TRUE.
			Boolean[] contentFromLocalSite = new Boolean[1];
			contentFromLocalSite[0] = Boolean.TRUE; // to begin with content is assumed to come from the local site

			// Retrieve the content item from the source replica
			// Directly buffer smaller content items, get an input stream for larger items
			if (connectorsForReplication != null) {
				// Content is fetched only when at least one target will receive it.
				try {

					input = getInputStreamForReplication(aca, objectStoreId, r.documentId, r.objectClassId, (int) r.elementSequenceNo,
							contentId, (long)hashSequence, (long)size, r.syncReplicas, contentFromLocalSite);
				} catch (EngineRuntimeException ert) {
					logger.error(clsnm + "failed to obtain input stream for replication, contentId=" + contentId, ert);
					failureMessage = ert.getLocalizedMessage();
					
					failed = true;
					input = null;

					if(pchReplicationFailures != null){
						// Counts one failure for each async replica requested, not just for each
						// reachable target.
						pchReplicationFailures.recordEvent(r.asyncReplicas.length);
					}
				}
			}

			
			
			//*
			//* Transfer content to the destination replicas
			//* 
			
			HashMap<Id, String> replicaToIdentity = null;
			
			if (connectorsForReplication != null  &&  input != null) {
				try {
					
					// The local path is taken only for a single site-local target fed from local
					// content; buffered content counts as local. A null identity leaves
					// replicaToIdentity null, so the area element row is not updated.
					if (connectorsForReplication.length == 1  &&  connectorsForReplication[0].isSiteLocal() && contentFromLocalSite[0]) {
						
						Redirector redirector = new Redirector(r.advancedAreaId);
						String identity = redirector.replicateContentLocally(connectorsForReplication[0], input, contentId, 
							(long) hashSequence, (long) size, validateContent, signatureInfo, verifySignature);
					
						if (identity != null) {
							replicaToIdentity = new HashMap<Id,String>();
							replicaToIdentity.put(connectorsForReplication[0].getConnectorId(), identity);
						}
						if (pchContentReplicated != null) {
							pchContentReplicated.recordEvent(1);
						}
					} else {
						
						// The configured upload timeout (default 30) is multiplied by 1000; for
						// example, 30 gives 30000, and the Redirector receives 15000 and 30000.
						long streamUploadTimeoutMs = ContentConfigHelper.getLongValue(GCDAttributeId.CONTENT_UPLOAD_TIMEOUT,30);
						streamUploadTimeoutMs = streamUploadTimeoutMs *1000;
						Redirector redirector = new Redirector(r.advancedAreaId, streamUploadTimeoutMs / 2, streamUploadTimeoutMs);

						// Identify which replicas still need the content
						List<ExtConnector> adjustedConnectorsForReplication = redirector.adjustForPreviousReplication(
								connectorsForReplication, contentId, (long) hashSequence, (long) size, signatureInfo, verifySignature);
						
						// adjustForPreviousReplication drops targets that already hold matching
						// content. If none remain, replicaToIdentity stays null and the entry
						// succeeds without a row update.
						if (adjustedConnectorsForReplication.size() > 0) {
							connectorsForReplication = adjustedConnectorsForReplication.toArray(new ExtConnector[0]);

							replicaToIdentity = redirector.replicateContent(
								objectStoreId, connectorsForReplication, input, contentId, (long) hashSequence, (long) size, validateContent, signatureInfo, 
								verifySignature);
							if (pchContentReplicated != null) {
								pchContentReplicated.recordEvent(connectorsForReplication.length);
							}
						} else {
							
							logger.info(clsnm + "all replicas already contain content for " + contentId + ".  No additional replication needed.");							
						}
					}
				} catch (Exception e) {
					//Any exception here is an upload exception
					logger.error(clsnm + "failed to replicate content to device(s): " + " contentId=" + contentId +
							" ERROR: " + e.getLocalizedMessage(), e);
					// Any upload error marks the entry for retry with the exception's message; the
					// finally block still closes the stream.
					failureMessage = e.getLocalizedMessage();
					
					failed = true;
					
					if (pchReplicationFailures != null) {
						pchReplicationFailures.recordEvent(r.asyncReplicas.length);
					}
				} finally {
					//Always release the input stream
					closeStream(input);
				}
			}
		
			
			// Failures take precedence and give a retry. If all targets were reachable the result
			// is success. Otherwise the entry is deferred so the skipped targets are tried later,
			// even though the reachable ones were already uploaded.
			if (failed) {
				results[i].set(statusRetry, failureMessage);
			} else if(null == unreachableConnectors) {
				results[i].set(statusSuccess);
			} else {
				results[i].defer(deferralSeconds, deferralData);
			}
					
			//*
			//* Update the AE table
			//*
			
			if (failed == false && unreachableConnectors == null  &&  replicaToIdentity != null  &&  replicaToIdentity.isEmpty() == false) {
					
				// The row is updated only after an unfailed entry with no skipped targets produced
				// at least one identity.
				boolean successfulUpdate = false;
				int attempts = 0;
				
				
				// Each deadlock retries at once with no delay; any status other than the two known
				// codes throws.
				for (int m = 0; m < aeUpdateRetryAttempts + 1; m++) {
					int status = updateAreaElement(objectStoreId, bca.getRefcountTableName(), contentId, replicaToIdentity);
					attempts++;
					if (status == statusRetry) {
						//Deadlock, retry
					}
					else if (status == statusSuccess) {
						successfulUpdate = true;
						break;
					}
					else {
						throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
					}
				}
				
				// Running out of attempts throws out of processObjects, which discards the results
				// for the whole batch.
				if (! successfulUpdate) {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_UPDATE_AREA_ELEMENT_RETRY, 
						new Object[]{bca.getRefcountTableName(), Integer.valueOf(attempts), contentId, bca.getStorageAreaId()});
				}
			}
		} //End loop over candidates
		
		
		return results;
	}
	

	
	
		
	/**********************************************************************
	 * Obtain the InputStream for content to be transfered to the destination replicas. 
	 * 
	 * Use a buffered approach for content items that are below a certain size.
	 */
	private InputStream getInputStreamForReplication(AdvancedContentArea aca, Id objectStoreId, Id objectId, Id objClassId, int elementSeqNo,
			Id contentId, long hashSequence, long size, Id[] sourceReplicas, Boolean[] contentFromLocalSite) {

		InputStream input = null;
		try {

			RepositoryIdentity objRef = null;
			// The document reference is built from the class's symbolic name in the metadata cache
			// and the object store fetched in the current domain.
			if (useGetContentForRemoteSource) {
				ObjectStoreImpl os = (ObjectStoreImpl) Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), objectStoreId);
				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
				objRef = new RepositoryIdentity(osc.getClassInfo(objClassId).getSymbolicClassName(), os, objectId);
			}
			// Acquire an InputStream for the replication request
			input = aca.retrieveForReplication(contentId, hashSequence, null, size, sourceReplicas, objRef, 
					elementSeqNo, contentFromLocalSite);
			
			//Note: The content may have been fetched from a remote site if unable to retrieve locally
			
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("obtained input stream for replication, contentId=" + contentId);
			}

			// For smaller content items, the content is loaded into a buffer and the input stream (if any) closed
			if (size <= maxBufferedContentSize) {
				//Note: "size" here is the expected size & may not reflect the actual size
				byte[] bufferedContent = loadStreamToBuffer(input, size);
				// The original stream has been read to exactly the expected size; otherwise
				// loadStreamToBuffer throws. It is closed here and replaced by an in-memory
				// stream.
				closeStream(input);
				input = null;
				input = new ByteArrayInputStream(bufferedContent);
				//Content now comes from the local buffer
				contentFromLocalSite[0] = Boolean.TRUE;
			}

		} catch (Exception e) {
			// On any error the stream is closed. EngineRuntimeExceptions pass through unchanged
			// and all others are wrapped.
			closeStream(input);
			if (e instanceof EngineRuntimeException) {
				throw (EngineRuntimeException) e;
			}
			throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

		return input;
	}
	
	
	
	
	
	/**********************************************************************
	 * Load all of the referenced area element objects that are not marked deleted,
	 * keyed by content id.
	 **********************************************************************/
	private HashMap<Id, ContentSignatureInfo> loadAreaElementObjects(IndependentlyPersistableObject[] candidateObjects, 
			StorageAreaCache sac, Id objectStoreId) {

		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "loadAreaElementObjects");
		}
		
		//map storage area id to linked list of content ids
		HashMap<Id, LinkedList<Id>> areaIdToContentIds = new HashMap<Id, LinkedList<Id>>();
		
		// Groups content ids by area id, decoding each entry's replication data to find its area;
		// each area then costs its own set of selects.
		for (int i = 0; i < candidateObjects.length; i++) {
			CmContentReplicationQueueEntry item = (CmContentReplicationQueueEntry) candidateObjects[i];
		

			Id areaId = getAreaIdFromCandidate(item);
			
			LinkedList<Id> contentIdList = areaIdToContentIds.get(areaId);
			if (contentIdList == null) {
				contentIdList = new LinkedList<Id>();
				areaIdToContentIds.put(areaId, contentIdList);
			}
			contentIdList.add(item.get_ContentId());
		}
		
		if (lg) {
			logger.traceDetail("found " + areaIdToContentIds.size() + " distinct areas");
		}
		
	
		// Holds rows for all areas in one map keyed by content id, which processObjects looks up
		// per entry.
		HashMap<Id,ContentSignatureInfo> results = new HashMap<Id,ContentSignatureInfo>();
		
		//For each advanced storage area, query the area element rows for its content ids
		Iterator<Id> it = areaIdToContentIds.keySet().iterator();
		while (it.hasNext()) {
			Id areaId = it.next();
			LinkedList<Id> contentIdList = areaIdToContentIds.get(areaId);
			BaseContentArea bca = sac.getContentArea(areaId);
			if (bca == null) {
				//Advanced Storage Area object is not in the cache, perform a direct lookup
				if (lg) {
					logger.traceDetail("advanced area missing from cahe, perform direct lookup, areaId=" + areaId);
				}
				
				// If the area is not cached, it is fetched directly; if it is still not found, its
				// ids get no rows, and processObjects treats those entries as deleted.
				bca = checkAreaExistence(sac, areaId);
				if (bca == null) {
					if (logger.isModerateTraceEnabled()) {
						logger.traceModerate(clsnm + "the advanced storage area doesn't exist, all replication queue entries for the area will be dismissed, areaId=" + areaId);
					}
					continue;
				}
			}
			
			// includeDeleted is false, so rows with a deletion time are left out of the results.
			queryAreaElement(objectStoreId, bca.getRefcountTableName(), contentIdList, null, false, maxInValuesAESelectStmt, results, pchAERowsSelected, pchAERowsSelectStmts);
		}
		
		
		return results;
		
	}
	
	
	
	/**
	 * Splits the ids into chunks of at most maxPerQuery and runs one select per chunk, adding rows
	 * into the caller's map. It returns the total number of rows added.
	 */
	public static int queryAreaElement(Id objectStoreId, String tableName, LinkedList<Id> contentIdList,
			Id[] contentIdArray, boolean includeDeleted, int maxPerQuery, HashMap<Id, ContentSignatureInfo> results, 
			Event pchRowsSelected, Duration pchSelectStmts) { 
		

		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "queryAreaElement" +
					", objectStoreId=" + objectStoreId +
					", tableName=" + tableName +
					", contentIdList="+  (contentIdList == null ? "null" : contentIdList.size()) +
					", contentIdArray=" + (contentIdArray == null ? "null" : contentIdArray.length) +
					", includeDeleted=" + includeDeleted +
					", maxPerQuery=" + maxPerQuery);
		}
		
		// Exactly one source of ids must be given: the list or the array.
		ExtUtil._assert(contentIdList == null  ||  contentIdArray == null, "contentIdList == null || contentIdArray == null");
		ExtUtil._assert(contentIdList != null  ||  contentIdArray != null, "! (contentIdList == null && contentIdArray == null)");
		
		
		int remain = 0;
		if (contentIdList != null) {
			remain = contentIdList.size();
		} else {
			remain = contentIdArray.length;
		}
		int currentIndex = 0;
			
		int totalRows = 0;
		// Walks the ids in order; for example, 600 ids with maxPerQuery 250 query indexes 0–249,
		// 250–499 and 500–599.
		while (remain > 0) {
			
			if (pchSelectStmts != null) {
				pchSelectStmts.start();
			}
			int nToProcess = (remain > maxPerQuery)  ?  maxPerQuery : remain;
			int rows = _queryAreaElement(objectStoreId, tableName, contentIdList, contentIdArray, includeDeleted, currentIndex, nToProcess, results);
			remain -= nToProcess;
			currentIndex += nToProcess;
			totalRows += rows;
			if (pchSelectStmts != null) {
				pchSelectStmts.stop(true);
			}
			if (pchRowsSelected != null) {
				pchRowsSelected.recordEvent(rows);
			}
		}
		
		if (lg) {
			logger.traceDetail("queryAreaElement appended " + totalRows + " to the callers results");
		}
		
		return totalRows;
	}
	
	

	/**
	 * Runs one select for nToProcess ids beginning at startingIndex, and puts each kept row's
	 * signature info into results keyed by object id.
	 */
	public static int _queryAreaElement(Id objectStoreId, String tableName, LinkedList<Id> contentIdList,
			Id[] contentIdArray, boolean includeDeleted, int startingIndex, int nToProcess,
			HashMap<Id, ContentSignatureInfo> results) {
		
		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "_queryAreaElement" +
					", tableName=" + tableName +
					", startingIndex=" + startingIndex +
					", nToProcess=" + nToProcess);
		}
		
		
		int rowsAdded = 0;
		
		StringBuffer where = new StringBuffer();
		
		where.append(" WHERE object_id IN(");
		// Builds one placeholder per id; for example, 3 gives "IN(?,?,?)". queryAreaElement calls
		// this only with at least one id.
		for (int i = 0; i < nToProcess; i++) {
			if (i+1 == nToProcess) {
				where.append("?)");
			} else {
				where.append("?,");
			}
		}
		
		
		DBContext dbC = null;
		DBStatement select = null;
		try {
			// Each chunk uses its own local transaction, which the finally block commits and
			// closes.
			dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);
			select = new DBStatement(dbC);
			StringBuffer sql = new StringBuffer();
			sql.append(
		     "SELECT object_id, deletion_time, content_size, compressed_size, scf_data, content_hash FROM "
		     );
			sql.append(select.getQualifiedDBObjectName(tableName));
			// NOLOCK on SQL Server and WITH UR on DB2 read without waiting on row locks, at the
			// cost of possibly seeing uncommitted data.
			if (dbC.getDBType().equals(DatabaseType.MSSQL)) {
				sql.append(" WITH (NOLOCK)");
			}
			sql.append(where.toString());
			if (dbC.getDBType().equals(DatabaseType.DB2)) {
				sql.append(" WITH UR");
			}
		
			select.addSQL(sql.toString());

			// Bindings follow the placeholders in order, taken from whichever of the list or the
			// array was given.
			for (int i = 0; i < nToProcess; i++) {
				if (contentIdList != null) {
					select.addInBinding(contentIdList.get(startingIndex + i));
				} else {
					select.addInBinding(contentIdArray[startingIndex + i]);
				}
			}

			
			
			long startTm = System.currentTimeMillis();
			
			int processed = 0;
			DBResult r = select.execute();
			while (r.nextRow()) {
				processed++;
				
				// Column indexes match the order of the SELECT list.
				Id objectId = r.getId(0);
				Date deletionTime = r.getDate(1);
				long contentSize = r.getLong(2);
				long compressedSize = r.getLong(3);
				byte[] scfData = r.getBytes(4);
				byte[] contentHash = r.getBytes(5);
				
				if (lg) {
					logger.traceDetail("ROW objectId=" + objectId +
							", deletionTime=" + deletionTime +
							", content_size=" + contentSize +
							", compressed_size=" + compressedSize +
							", scf_data=" + (scfData == null ? "null" : scfData.length) +
							", content_hash=" + (contentHash == null ? "null" : contentHash.length));
				}
				
				ContentSignatureInfo signatureInfo = new ContentSignatureInfo(contentHash, contentSize, 
						compressedSize, scfData, objectStoreId);

				
				// Rows marked deleted are kept only when includeDeleted is set; a repeated object
				// id overwrites the earlier entry.
				if (includeDeleted) {
					results.put(objectId, signatureInfo);
					rowsAdded++;
				} else {
					//Check if area entry is marked deleted
					if (deletionTime == null) {
						results.put(objectId, signatureInfo);
						rowsAdded++;
					} else {
						//Skip this row
					}
				}
			}

			if (lg) {
				logger.traceDetail("completed " + tableName + 
						" table query in " + (System.currentTimeMillis() - startTm) + " milliseconds, processed " +
								processed + " rows, added " + rowsAdded + " to the results");
			}

		}
		catch (Exception e) {
			// Every failure, including an EngineRuntimeException, is wrapped with the table name.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_QUERY_AREA_ELEMENT, new Object[]{tableName});
		}
		finally {
			if (select != null) {
				select.close();
			}
			if (dbC != null) {
				dbC.commitConnection();
				dbC.close();
			}
		}
		
		return rowsAdded;
		
	}
	
	
	
	/**
	 * Reads the row's stored identity under a row lock, merges it into the given map (which it
	 * modifies in place), and writes the serialized result back. It returns statusRetry on
	 * deadlock and statusSuccess otherwise.
	 */
	private int updateAreaElement(Id objectStoreId, String tableName, Id contentId, HashMap<Id, String> identity) {

		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "updateAreaElement");
		}
		
		ExtUtil._assert(identity != null, "identity != null");
			
		DBContext dbC = null;
		DBStatement select = null;
		DBStatementUpdate update = null;
		boolean rollback = false;
		
		try {
			dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);
			
			byte[] data = null;
			
			
			//Read the current content identity and merge it into the new identity map
			select = new DBStatement(dbC);
			
			// Database specific row locking hints
			String[] forUpdate = getForUpdateLiterals(dbC);
			
			StringBuffer selectSQL = new StringBuffer();
			selectSQL.append("SELECT content_identity FROM " + select.getQualifiedDBObjectName(tableName));
			// For example, on Oracle this gives "SELECT content_identity FROM <table> WHERE
			// object_id = ? FOR UPDATE", and on SQL Server the hint follows the table name
			// instead.
			selectSQL.append(forUpdate[0] + " WHERE object_id = ?" + forUpdate[1]);

			select.addSQL(selectSQL.toString());
			select.addInBinding(contentId);
			DBResult r = select.execute();
			
			// A missing row throws here; the catch below rewraps that as DB_ERROR and rolls back.
			if (r.nextRow() == false) {
				logger.error(clsnm + "updateAreaElement failed to select the row in the " + tableName + " for contentId: " + contentId);
				throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_QUERY_AREA_ELEMENT, new Object[]{tableName});
			}
			
			byte[] identBytes = r.getBytes(0);
			if (identBytes != null) {
				Map<Id,String> previousIdentity = AdvancedQueuing.deserializeIdentity(identBytes);
				// Stored values are copied into the new map, so for a replica id present in both,
				// the stored value replaces the newly returned one.
				for (Id replicaId: previousIdentity.keySet()) {
					String value = previousIdentity.get(replicaId);
					identity.put(replicaId, value);
					if (lg) {
						logger.traceDetail("added identity for replicaId " + replicaId + " for contentId " + contentId + " > " + value); 
					}
				}
			} else {
				if (lg) {
					logger.traceDetail("existing identity is not set for contentId: " + contentId); 
				}
			}

			
			data = AdvancedQueuing.serializeIdentity(identity);
			
			update = new DBStatementUpdate(dbC);
			update.setTableName(update.getQualifiedDBObjectName(tableName));
			update.addInsertOrUpdateValue("content_identity", data);
			update.appendWhereClause("object_id = ?");
			update.addWhereInBinding(contentId);
			
			
			// The update must change exactly one row; zero or several throws, and the transaction
			// rolls back.
			int rowCount = update.executeCount();
			if (rowCount == 0) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_UPDATE_AREA_ELEMENT_COUNT, 
						new Object[]{tableName, Integer.valueOf(rowCount), Integer.valueOf(1), contentId});
			} 
			if (rowCount > 1) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_UPDATE_AREA_ELEMENT_COUNT, 
						new Object[]{tableName, Integer.valueOf(rowCount), Integer.valueOf(1), contentId});
			}

		} catch (EngineRuntimeException e) {
			// A deadlock returns statusRetry after the finally block rolls back; every other
			// engine error is rewrapped as DB_ERROR.
			rollback = true;
			
			if (e.getExceptionCode().equals(ExceptionCode.E_DEADLOCK_ERROR)) {
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary(clsnm + "updateAreaElement encountered DB deadlock, will retry, contentId=" + 
							contentId + ", tableName=" + tableName);
				}
				return statusRetry;
			} else {
				throw new EngineRuntimeException(e, ExceptionCode.DB_ERROR,	new Object[]{tableName, e.getLocalizedMessage()});
			}
		} catch (Exception e) {
			rollback = true;
			logger.traceDetail(clsnm + "updateAreaElement, AE table update failed, tableName=" +
					tableName + ", exception=" + e.getLocalizedMessage());
			throw new EngineRuntimeException(e, ExceptionCode.DB_ERROR,	new Object[]{tableName, e.getLocalizedMessage()});
		} finally {
			if (select != null) {
				select.close();
			}
			if (update != null) {
				update.close();
			}
			// The transaction rolls back after any exception and commits otherwise, and the
			// context is closed either way.
			if (dbC != null) {
				if (rollback) {
					dbC.rollbackConnection();
				} else {
					dbC.commitConnection();
				}
				dbC.close();
			}
		}
		
		
		return statusSuccess;
	}
	
	
	
	
	
	/**********************************************************************
	 * Manually check for the existence of an area
	 **********************************************************************/
	private BaseContentArea checkAreaExistence(StorageAreaCache sac, Id areaId) {
		
		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) {
			logger.traceDetail(clsnm + "checkAreaExistence, areaId=" + areaId);
		}
		
		//Perform a direct lookup for the area object
		
		ObjectStore os = sweepObject.getObjectStore();
		
		IndependentObject area = null;
		
		try {
			// Fetching by class name and id gives a definite answer, since a not-found error
			// becomes null and every other error is rethrown.
			area = os.fetchObject("CmAdvancedStorageArea", areaId, null);
			
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				if (lg) {
					logger.traceDetail("area doesn't exist, areaId=" + areaId);
				}
				return null;
			}
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_LOAD_AREA_OBJECT, new Object[]{areaId});
		}
		
		
		//Area exists; add it to the cache and return it
		CmAdvancedStorageAreaImpl sa = (CmAdvancedStorageAreaImpl) area;
		
		AdvancedContentArea bca = new AdvancedContentArea(sa);
		
		// Adding the area to the cache lets processObjects find it later through getContentArea.
		sac.addStorageAreaToCache(sa, bca);
		
		return bca;
		
	}
	
	
	
	
	
	private byte[] loadStreamToBuffer(InputStream s, long size) throws IOException {
		// Reads until size bytes have arrived or the stream ends. For example, size 10 read as 4
		// then 6 bytes succeeds; an end after 7 bytes throws. Bytes beyond size are not read, and
		// size 0 returns an empty array without reading.
		byte[] b = new byte[(int) size];
		int offset = 0;
		int remain = (int) size;
		while (remain > 0) {
			int bytesRead = s.read(b, offset, remain);
			if (bytesRead < 0) {
				//End of stream
				break;
			}
			offset += bytesRead;
			remain -= bytesRead;
		}
		
		if (remain == 0  &&  offset == size) {
			//Successful load to buffer
		} else {
			logger.error(clsnm + "loadStreamToBuffer unexpected content size, expected " + size + " read " + offset + " bytes (remain=" + remain + ")");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_STREAM_TO_BUFFER, new Object[]{Long.valueOf(size)});
		}
		return b;
	}
	
	private void closeStream(InputStream s) {
		// A null stream is ignored, and an IOException from close becomes an
		// EngineRuntimeException.
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CLOSE_FAILED, e);
			}
		}
		return;
	}
	
	
	private Id getAreaIdFromCandidate(CmContentReplicationQueueEntry item)  {
		// Decodes the entry's replication data only to read the area id.
		byte[] rd = item.get_ReplicationData();
		AdvancedQueuing.ReplicaData r = new AdvancedQueuing.ReplicaData(rd);
		return r.advancedAreaId;
	}
	
	
	
	private void pchSetup(Id objectStoreId) {
	
		// When PCH is not running, every event field stays null and all recording is skipped.
		if (! PCH.isRunning) {
			return;
		}
		
		//Lookup events for replication activity
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
		String objectStoreName = osc.getObjectStoreName();
				
		Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Advanced Storage", "Content Replication Queue Sweep");
		
		// Each event is looked up once and then reused across later calls on this handler.
		if (pchContentReplicated == null) {
			pchContentReplicated = PCH.lookupUserEventByContainer(c, "Content Items Replicated");
		}
		if (pchReplicationFailures == null) {
			pchReplicationFailures = PCH.lookupUserEventByContainer(c, "Replication Failures");
		}
		if (pchContentValidated == null) {
			pchContentValidated = PCH.lookupUserEventByContainer(c, "Replicated Content Items Validated");
		}
		if (pchValidationFailures == null) {
			pchValidationFailures = PCH.lookupUserEventByContainer(c, "Replication Validation Failures");
		}
		if (pchAERowsSelected == null) {
			pchAERowsSelected = PCH.lookupUserEventByContainer(c, "Area Element Rows Selected");
		}
		if (pchAERowsSelectStmts == null) {
			Event e = PCH.lookupUserEventByContainer(c, "Area Element Select Statements");
			// The select timer is the duration attached to the select statements event.
			pchAERowsSelectStmts = PCH.lookupDurationByEvent(e, "Duration");
		}
	}

	
	
	/**
	 *  Return String literals for "FOR UPDATE" and "WITH ur/rr"
	 *
	 *	String[0] is used after table names in SELECT statements.
	 *	String[1] is used at the end of the complete statement.
	 *
	 *	DB2 doesn't allow 'FOR UPDATE' to follow the table names, and has WITH postfix (ie. WITH UR/RR/RS).
	 *	MSSQL only has 'WITH(UPDLOCK)' prefix. 
	 *	Oracle has 'FOR UPDATE' postfix.
	 *
	 * @param dbC		The database context for which to return the string literals.
	 * @return forUpdate[]	The literals that should just be inserted into the SQL text.
	 */
	private String[] getForUpdateLiterals(DBContext dbC)
	{
		String[] forUpdate = new String[2];
		DatabaseType dbType = dbC.getDBType();
		
		if (dbType == DatabaseType.MSSQL)
		{
			// Mimic "SELECT FOR UPDATE": others can read the row but cannot obtain an update lock
			forUpdate[0] = " WITH(UPDLOCK,ROWLOCK)";
			forUpdate[1] = "";
		}
		else if (dbType == DatabaseType.DB2)
		{
			forUpdate[0] = ""; 
			// DB2 takes repeatable-read isolation together with FOR UPDATE at the end of the
			// statement.
			forUpdate[1] = " WITH RR FOR UPDATE";
		}
		else  // all other databases
		{
			forUpdate[0] = "";
			forUpdate[1] = " FOR UPDATE";
		}
		
		return forUpdate;
	}
}
