package com.fentanix.engine.sweep.handler;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.CmThumbnail;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.sweep.CmThumbnailGenerationJob;
import com.fentanix.api.sweep.CmThumbnailRequest;
import com.fentanix.api.sweep.CmThumbnailRequestSweep;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.GetFilenamesResult;
import com.fentanix.engine.content.thumbnail.ThumbnailGeneration;
import com.fentanix.engine.content.thumbnail.ThumbnailGenerationFactory;
import com.fentanix.engine.content.thumbnail.ThumbnailGenerationOptions;
import com.fentanix.engine.content.thumbnail.ThumbnailGenerationResult;
import com.fentanix.engine.content.thumbnail.ThumbnailGenerationService;
import com.fentanix.engine.content.thumbnail.ThumbnailInputFile;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * This handler is responsible for:
 *  - Creating thumbnail requests for Document objects with a MimeType property
 *    (invoke onEvent method).
 *  - Processing thumbnail requests by generating requested thumbnails and persisting them
 *    as CmThumbnail instances (invoke processObjects method).
 */
public class ThumbnailGenerationHandler extends SweepHandlerBase implements SweepHandler, EventActionHandler
{
	private static final Logger logger = Logger.getLogger(ThumbnailGenerationHandler.class, SubSystem.ThumbnailGeneration);

    // Batch size for creating ThumbnailRequests, when invoked by CmThumbnailGenerationJob
    private static final int THUMBNAIL_REQUESTS_BATCH_SIZE = ConfigValueLookup.getValueAsInt(
    		"com.fentanix.sweep.ThumbnailRequestsBatchSize", 100);
                                                                 
    // Batch size for persisting thumbnail (CmThumbnail) instances.       
    private static final int THUMBNAILS_BATCH_SIZE = ConfigValueLookup.getValueAsInt(
                                                 "com.fentanix.sweep.ThumbnailsBatchSize", 100);

    // Thumbnail MIME type constants required for persistence
	private static final String MIME_JPEG = "image/jpeg";
	private static final String MIME_PNG = "image/png";
	private static final String MIME_GIF = "image/gif";
	private static final String MIME_UNKNOWN = "image/unknown";
	
	// Property set on an existing CmThumbnail when this handler updates it on retry,
	// marking the update as coming from the request sweep handler.
	private static final String propThumbnailGenerationHandler = "@ThumbnailGenerationHandler";
    private static final int fromRequestSweepHandler = 11256099;
    
    /*
     * Class-level variables used for reducing object creation and passing information between methods
     */
	static HashSet<Id> validClasses = new HashSet<Id>();

    // Used to select detailed properties of Document objects when there is an update.
	static PropertyFilter insertRequestPF = new PropertyFilter();
	static {
	    insertRequestPF.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.SINGLETON_LONG, null);
	}
	
    // Used to select detailed properties of Document objects that are candidates for this sweep handler.
	static PropertyFilter queueSweepPF = new PropertyFilter();
	static {
		queueSweepPF.addIncludeProperty(1, null, null, "ContentElements", null);
		queueSweepPF.addIncludeProperty(1, null, null, "ContentType", null);
		queueSweepPF.addIncludeProperty(1, null, null, "ContentSize", null);
		queueSweepPF.addIncludeProperty(1, null, null, "RetrievalName", null);
		queueSweepPF.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
		queueSweepPF.addIncludeProperty(0, null, null, "StoragePolicy", null);
		queueSweepPF.addIncludeProperty(0, null, null, "StorageArea", null);
	}
	
	private boolean thumbnailRequestSweepHandler = false;

	/**
	 * Set a boolean to indicate that this instance is being used to process ThumbnailRequests (objects of 
	 * class CmThumbnailRequest).  This is used to communicate the type of policy object for implementing 
	 * the getHandlerSemaphore method.
	 */
	public void setThumbnailRequestSweepHandler()
	{
		thumbnailRequestSweepHandler = true;
	}

	public SweepHandlerSemaphore getHandlerSemaphore()
	{
		// Only the request-sweep instance, flagged by setThumbnailRequestSweepHandler, returns the
		// generation service's semaphore. Job instances return null.
		if (thumbnailRequestSweepHandler)
		{
			// Only return handler semaphore if this processes ThumbnailRequests, not CmThumbnailGenerationJob instances
            ThumbnailGenerationService thumbGen = ThumbnailGenerationFactory.getThumbnailGenerationService();
            return thumbGen.getHandlerSemaphore();
		}
		return null;
	}
		
	/**
	 * Defines the properties required to determine whether thumbnail generation is required and 
	 * succeeded, when objects being processed are not local to the executing server.
	 * 
	 * @param policy
	 *            Either a CmThumbnailGenerationJob or a CmThumbnailRequestSweep instance.
	 * @return String array containing the property names needed for the queue sweep.
	 */
	public String[] getQueryPropertyNames(EngineObject policy)
	{
		// Both policy types use the same property names.
		String names[] = {"ContentElements", "MimeType"};
	  
		return names;
	}
	
	/**
	 * Receives the subscribed event for a Document.
	 * <p>
	 * The validClasses hashset is needed to determine whether the event is for valid class, 
	 * that is, instances of Document subclasses.  The first time an instance is encountered
	 * the class is checked to see whether it is a subclass of Document and, if so, it is
	 * added to the hashset to allow future instances to be processed quickly.
	 * <p>
	 * If the event being processed does not contain a MimeType property, then nothing is done.
	 * <p>
	 * Otherwise a CmThumbnailRequest is created and persisted using a separate updating batch.
	 * 
	 * @param event ObjectChangeEvent that invoked this handler.
	 * @param subscriptionId Id of the subscription that caused this handler to be invoked.
	 */
	public void onEvent(ObjectChangeEvent event, Id subscriptionId) throws EngineRuntimeException
	{
		ObjectStore os = event.getObjectStore();
		Id sourceClassId = event.get_SourceClassId();
		
		// Validate the subscription source class once per class to reduce overhead.
		boolean isCachedClass;
		synchronized (validClasses)
		{
			isCachedClass = validClasses.contains(sourceClassId);
		}
		if (!isCachedClass)
		{
			// Only classes that pass the check are cached, so a non-Document class is looked up
			// and rejected on every event. validClasses is static, so the cache is shared by all
			// handler instances.
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(os.getObjectReference().getObjectIdentity());
			ClassInfo sci = osc.getClassInfo(sourceClassId);
			if (!osc.isKindOf(sci, Constants.Class_Document))
			{
				// Throwing makes the event action fail for subscriptions on classes that are not
				// Document subclasses.
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
											ExceptionContext.E_THUMBNAIL_REQUIRES_DOCCLASS, 
											new Object[]{sci.getSymbolicClassName()});
			}
			synchronized (validClasses)
			{
				validClasses.add(sourceClassId);
			}
		}

		Document doc = (Document) event.get_SourceObject();
		
		// Don't create the request if the MimeType property isn't present
		if (doc.getProperties().isPropertyPresent("MimeType"))
		{
			// Events use the delay from GCD, while requests created by CmThumbnailGenerationJob
			// always use 0.
			int delaySeconds = getTNEventDelaySeconds();
		    Domain domain = Factory.Domain.getInstance(doc.getConnection(), null);
		    UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
		    insertRequest(os, ub, doc, delaySeconds);
		    // insertRequest may add nothing, so the batch is run only when it holds a request.
		    if (ub.hasPendingExecute())
		    {
		    	ub.updateBatch();
		    }
		}	
		else if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("ThumbnailGenerationHandler.onEvent: ThumbnailRequest not posted for Document "+
						doc.getObjectReference().getObjectIdentity()+" since MimeType is not present.");
		}
	}
	
	// Delay in seconds between the time a document is added or changed 
	// and subsequent thumbnail generation.
	private static volatile int tnEventDelaySeconds = -1;
	
	/**
	 * Lazy initialization of the delay from GCD
	 */	
	private int getTNEventDelaySeconds()
	{
		// -1 means not loaded yet. If loading fails, the value stays -1, so each later event tries
		// again and uses a delay of 0 in the meantime.
		if (tnEventDelaySeconds<0)
		{
			notifyGCDUpdated();
		}
		// The volatile field is read once into a local, so a concurrent reload cannot change the
		// value between the check and the return.
		int delaySeconds = tnEventDelaySeconds;
		// A negative value is treated as 0. Example: -1 gives 0, and 30 gives 30.
		return delaySeconds<0 ? 0 : delaySeconds;
	}
	
	/**
	 * Loads the delay from GCD.
	 */	
	public static void notifyGCDUpdated()
	{
		try
		{
			GCDObject obj = ServerConfigHelper.getConfigObject(GCDObjectType.CONTENT_CONFIGURATION);
			int delaySeconds = obj.getIntegerValue(GCDAttributeId.THUMBNAIL_GENERATION_DELAY, 0, 0);
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("loaded CONTENT_CONFIGURATION from GCD, delaySeconds=" + delaySeconds);
			}
			// The field is assigned only after a successful read. On error the previous value is
			// kept and the failure is only logged.
			tnEventDelaySeconds = delaySeconds;
		}
		catch (Exception e)
		{
			EngineRuntimeException ex = new EngineRuntimeException(e,
					ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
	    			ExceptionContext.CONTENT_LOAD_CONTENT_CONFIG_FAILED, null);
	    	logger.logError(ex);
		}
	}
    
	/**
	 * Determines whether the policy object passed in is a CmThumbnailRequestSweep or 
	 * CmThumbnailGenerationJob subclass and dispatches the processing of the objects
	 * accordingly.
	 * 
	 * @param policy
	 *            Either a CmThumbnailGenerationJob or a CmThumbnailRequestSweep
	 *            instance.
	 * @param candidateObjects
	 *            for CmThumbnailGenerationJob policy, candidateObjects is an
	 *            array containing Document instances to create thumbnail
	 *            requests for. For CmThumbnailRequestSweep policy,
	 *            candidateObjects is an array containing CmThumbnailRequest
	 *            instances to process.
	 * 
	 * @return The SweepHandlerResult array containing both the general status and 
	 *         additional information about processed objects.
	 */
	public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject[] candidateObjects)
	{
		SweepHandlerResult[] results = null;
		IndependentObject sweepPolicy = (IndependentObject)policy;
		Domain domain = Factory.Domain.getInstance(sweepPolicy.getConnection(), null);
		ObjectStore os = Factory.ObjectStore.getInstance(domain, sweepPolicy.getObjectReference().getObjectStoreIdentity());
		
		// The reset in finally restores the previous override even when processing throws.
		String prevOverride = overrideInitiatingUser();
		
		try
		{
			if (policy instanceof CmThumbnailRequestSweep)
			{
				results = processRequestSweepObjects(domain, os, (CmThumbnailRequestSweep)policy, candidateObjects);
			}
			else if (policy instanceof CmThumbnailGenerationJob)
			{
				// Make sure we're not in preview mode before doing anything else
				int inPreviewModeStatus = getInPreviewModeStatus();
				// Status 1 means normal processing. Any other value is passed into the results as
				// the preview status, and nothing is created.
				if (inPreviewModeStatus == SweepHandlerResult.PROCESSED)
				{
					results = processGenerationJobObjects(domain, os, (CmThumbnailGenerationJob)policy, candidateObjects);
				}
				else
				{
					results = processInPreviewMode((CmThumbnailGenerationJob)policy, candidateObjects, inPreviewModeStatus);
				}
			}
			else
			{
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
						new Object[]{"policy", policy.getClassName()});
			}
		}
		finally
		{
			resetOverrideInitiatingUser(prevOverride);
		}
		
		return results;
	}

	/**
	 * Creates CmThumbnailRequest objects needed to generate thumbnails for doc instance in 
	 * the candidateObjects array.
	 * 
	 * @return The SweepHandlerResult array containing the general status and 
	 *         additional information about each object being processed.
	 */
	private SweepHandlerResult[] processGenerationJobObjects(Domain domain, ObjectStore os, 
			CmThumbnailGenerationJob policyObj, IndependentlyPersistableObject[] candidateObjects)
	{		
		SweepItem[] sweepItems = initializeSweepItems(candidateObjects);
		UpdatingBatch ub = null;
		int restartPoint = 0;
		boolean isInRetryMode = false;

		for (int i=restartPoint; i<sweepItems.length; )
		{
			int batchStart = i;
			// Example: 250 candidates with a batch size of 100 give batches of 100, 100 and 50.
			// Once retry mode is set, every batch holds one item.
			int batchSize = getUpdatingBatchSize((candidateObjects.length - i), THUMBNAIL_REQUESTS_BATCH_SIZE, isInRetryMode);
			ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);

			// Insert requests for all objects to be processed in this transaction
			for (int j=0; j<batchSize; j++)
			{
				Document doc = sweepItems[i].getDocument();
				
				// Initialize the result to reflect that no request was created.
				sweepItems[i].setResult(Integer.valueOf(0), ResultContext.Success);
				
				// Documents rejected by the policy filter or lacking MimeType keep the initial 0
				// and are reported as ignored.
				if (filterObject(policyObj, doc) && doc.getProperties().isPropertyPresent("MimeType"))
				{
					// insertRequest returns null when the first content element is missing or is
					// not a ContentTransfer. That null replaces the initial 0, and convertResults
					// then leaves the slot's result as allocated. A delay of 0 means job-created
					// requests get no @DelaySeconds.
					BatchItemHandle bih = insertRequest(os, ub, doc, 0);
					
					// Assume an BatchItemHandle return indicates the request was created and will be processed 
					sweepItems[i].setResult(bih, ResultContext.RequestCreation);
				}
				i++;
			}
			
			// Now update the batch for all ThumbnailRequest instances created in this method
			int batchEnd = i;
			BatchManager bm = new BatchManager("processGenerationJobObjects", ub, batchStart, batchEnd, isInRetryMode);
			bm.execute();
			// After a failed batch, i goes back to batchStart so the same documents are handled
			// again, one per transaction.
			i = bm.getRestartPoint();
			isInRetryMode = bm.getIsInRetryMode();
		}
		
		return convertResults(sweepItems, "processGenerationJobObjects");
	}

	/**
	 * Invokes the generateThumbnails method for the entire batch and persists the CmThumbnail 
	 * instances in batches sized by THUMBNAILS_BATCH_SIZE.  Each retry batch contains a single 
	 * CmThumbnail instance.
	 * 
	 * @return The SweepHandlerResult array containing the general status and 
	 *         additional information about each object being processed.
	 */
	private SweepHandlerResult[] processRequestSweepObjects(Domain domain, ObjectStore os, 
			CmThumbnailRequestSweep thumbSweep, IndependentlyPersistableObject[] candidateObjects)
	{
		SweepItem[] sweepItems = initializeSweepItems(candidateObjects);
        ThumbnailGenerationService thumbGen = ThumbnailGenerationFactory.getThumbnailGenerationService();
		// Thumbnails are generated once for every candidate before any batch is persisted. Retries
		// only repeat persistence and reuse the stored image bytes.
		generateThumbnails(os, sweepItems, thumbGen, thumbSweep);

		UpdatingBatch ub = null;
		int restartPoint = 0;
		boolean isInRetryMode = false;

		for (int i=restartPoint; i<sweepItems.length; )
		{
			int batchStart = i;
			int batchSize = getUpdatingBatchSize((sweepItems.length - i), THUMBNAILS_BATCH_SIZE, isInRetryMode);
			ub = UpdatingBatch.createUpdatingBatchInstance(domain,  RefreshMode.NO_REFRESH);

			// Insert thumbnails for all objects to be processed in this transaction
			for (int j=0; j<batchSize; j++)
			{
				HandlerCallContext hcc = HandlerCallContext.getInstance();
				// Shutdown is checked once per item. The exception abandons the current batch,
				// which has not been executed yet, while batches already committed stay committed.
				if (hcc!=null && hcc.isShuttingDown())
				{
					throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, 
							ExceptionContext.E_HANDLER_SHUTDOWN, new Object[]{this.getClass().getSimpleName()});
				}
				
				// Items whose content could not be retrieved or whose generation failed keep the
				// result recorded earlier and add nothing to the batch.
				if (sweepItems[i].getImage()!=null) // Only persist thumbnail if it could be generated
				{
					CmThumbnail thumbnail = null;
					
					// In retry mode try to update an existing thumbnail
					if (isInRetryMode)
					{
						// Retry mode first looks for an existing CmThumbnail with the same
						// document and element sequence number and updates it. A new one is
						// created only when none exists.
						thumbnail = updateThumbnailInstance(os, sweepItems[i], thumbSweep.get_ImageFormat());
						if (thumbnail==null)
						{
							// E_CONSTRAINT_VIOLATED is one of the codes
							// determineSweepHandlerFailure reports as processed. An existing
							// thumbnail that is not system generated therefore ends as status 1
							// rather than as a failure.
							sweepItems[i].setResult(new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
											ExceptionContext.PERSIST_CANT_UPDATE_USER_THUMBNAILS, null), 
											ResultContext.ThumbnailPersistence);
						}
					}
					else
					{
						thumbnail = createThumbnailInstance(os, sweepItems[i], thumbSweep.get_ImageFormat());
					}
					
					if (thumbnail!=null)
					{
						// This handle replaces any handle left from a rolled-back batch, so
						// convertResults sees the outcome of this attempt only.
						BatchItemHandle bih = ub.add(thumbnail, null);
						sweepItems[i].setResult(bih, ResultContext.Success);
					}
				}
				i++;
			}

			// Now update the batch for all thumbnail instances created in this method
			int batchEnd = i;
			BatchManager bm = new BatchManager("processRequestSweepObjects", ub, batchStart, batchEnd, isInRetryMode);
			bm.execute();
			i = bm.getRestartPoint();
			isInRetryMode = bm.getIsInRetryMode();
		}
		
		return convertResults(sweepItems, "processRequestSweepObjects");
	}

	/**
	 * Based on update batch mode, returns either a batch size of 1 or the remaining 
	 * number of objects or the maximum batch size, whichever smaller.
	 * 
	 * @return update batch size to use.
	 */
	private int getUpdatingBatchSize(int numObjectsRemaining, int maxObjects, boolean isRetry)
	{
		// Retry mode always uses single-object batches, so one failing object cannot roll back the
		// others.
		if (isRetry) return 1;
		
		if (numObjectsRemaining>maxObjects)
		{
			return maxObjects;
		}
		return numObjectsRemaining;
	}
	
	/**
	 * Adds a CmThumbnailRequest for the first content element of the Document passed in to
	 * the updating batch, if that element is a ContentTransfer.
	 * 
	 * @return The BatchItemHandle of the added request, or null if no request was added.
	 */
	private BatchItemHandle insertRequest(ObjectStore os, UpdatingBatch ub, Document doc, int delaySeconds)
	{
		BatchItemHandle bih = null;

		ContentElementList cel = null;

		EngineObjectImpl eoi = (EngineObjectImpl)doc;
		// New documents are not fetched, since they are not persisted yet. A persisted document
		// whose ContentElements is absent or not in the VALUE state has it fetched first.
		if (!eoi.isNew() && 
			(!doc.getProperties().isPropertyPresent("ContentElements") || 
			 !doc.getProperties().get("ContentElements").getState().equals(PropertyState.VALUE)) )
		{
			doc.fetchProperty("ContentElements", insertRequestPF);
		}
		if (doc.getProperties().isPropertyPresent("ContentElements"))
		{
			cel = doc.get_ContentElements();
		}
		
		// Only the *first* content element is considered, and it must be a ContentTransfer object.
		if (cel != null && cel.size()>0)
		{
			ContentElement ce = (ContentElement)cel.get(0);
			if (ce instanceof ContentTransfer)
			{
				// The request records the first element's sequence number, and getContentTransfer
				// later looks for that same number.
				Integer esn = ((ContentTransfer)ce).get_ElementSequenceNumber();
				CmThumbnailRequest request = createThumbnailRequestInstance(os, doc, esn, delaySeconds);
				bih = ub.add(request, null);
			}
			else if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("ThumbnailGenerationHandler.insertRequest: ThumbnailRequest not posted for Document "+
						doc.getObjectReference().getObjectIdentity()+" since the first ContentElement is not a ContentTransfer instance.");
			}
		}	
		
		return bih;
	}

	/**
	 * Converts the result of each SweepItem into a SweepHandlerResult and, when detail
	 * tracing is enabled, traces the results and a summary of them.
	 * 
	 * @return The SweepHandlerResult array for the items processed.
	 */
	private SweepHandlerResult[] convertResults(SweepItem[] sweepItems, String methodName)
	{
		SweepHandlerResult[] handlerResults = SweepHandlerResult.allocate(sweepItems.length);
		for (int i=0; i<sweepItems.length; i++)
		{
			// A null result, from a skipped candidate or a null handle, matches none of the
			// branches and leaves the allocated result unchanged.
			Object generationResult = sweepItems[i].getResult();
			// A handle is examined only after its batch was executed. A handle without an
			// exception means the object was persisted, giving status 1.
			if (generationResult instanceof BatchItemHandle)
			{
				BatchItemHandle bih = (BatchItemHandle)generationResult;
				if (bih.hasException())
				{
					determineSweepHandlerFailure(bih.getException(), sweepItems[i], handlerResults[i]);
				}
				else
				{
					handlerResults[i].set(SweepHandlerResult.PROCESSED);
				}
			}
			else if (generationResult instanceof EngineRuntimeException)
			{
				EngineRuntimeException ex = (EngineRuntimeException)generationResult;
				determineSweepHandlerFailure(ex, sweepItems[i], handlerResults[i]);
			}
			else if (generationResult instanceof Exception)
			{
				Exception ex = (Exception)generationResult;
				determineSweepHandlerFailure(ex, sweepItems[i], handlerResults[i]);
			}
			else if (generationResult instanceof Integer)
			{
				int status = (Integer)generationResult;
				// Status mapping: 0 (ignored) and 1 (processed) pass through unchanged. -1 and -2
				// become failures (2) with a message, and -707 is reported as processed. Any other
				// value leaves the result as allocated.
				if (status != SweepHandlerResult.PROCESSED && status != SweepHandlerResult.IGNORED)
				{
					// Negative values are status codes from content retrieval
					if (status < 0)
					{
						if (status == -1)
						{
							handlerResults[i].set(SweepHandlerResult.FAILED, "Failure obtaining filename for thumbnail input.");
						}
						else if (status == -2)
						{
							handlerResults[i].set(SweepHandlerResult.FAILED, "Failure writing temporary file for thumbnail input.");
						}
						else if (status == BaseContentArea.Reason_ZeroLengthContentElement)
						{
							handlerResults[i].set(SweepHandlerResult.PROCESSED);
						}
					}
				}
				else
				{
					handlerResults[i].set(status);
				}
			}
			else if (generationResult instanceof String)
			{
				handlerResults[i].set(SweepHandlerResult.FAILED, (String)generationResult);
			}
		}
		
		if (logger.isDetailTraceEnabled())
		{
			int totIgnored = 0;
			int totProcessed = 0;
			int totFailed = 0;
			StringBuffer resultsStr = new StringBuffer();
			for (int i=0; i<handlerResults.length; i++)
			{
				if (i > 0)
				{
					resultsStr.append(", ");
				}
				resultsStr.append(i);
				resultsStr.append(":(");
				int status = handlerResults[i].get();
				resultsStr.append(status);
				// Statuses 2 and 3 are both counted as failed and include their message in the
				// dump.
				if (status != SweepHandlerResult.FAILED && status != SweepHandlerResult.FAILED_NO_RETRY)
				{
					if (status == SweepHandlerResult.IGNORED)
					{
						totIgnored++;
					}
					else if (status == SweepHandlerResult.PROCESSED)
					{
						totProcessed++;
					}
				}
				else
				{
					resultsStr.append(",'");
					resultsStr.append(handlerResults[i].getMessage());
					resultsStr.append("'");
					totFailed++;
				}
				resultsStr.append(")");
			}
			logger.traceDetail("ThumbnailGenerationHandler." + methodName + ": Dumping " + handlerResults.length + 
					" results: " + resultsStr.toString());
			logger.traceDetail("ThumbnailGenerationHandler." + methodName + ": Results dump summary: Total = " + 
					handlerResults.length + ", Processed = " + totProcessed + ", Ignored = " + totIgnored + 
					", Failed = " + totFailed);
		}
		return handlerResults;
	}

	/**
	 * Sets the handler result for a failed item.  Exceptions that cannot be resolved by
	 * retrying are reported as processed; otherwise the status depends on the context and
	 * disposition recorded in the SweepItem.
	 */
	private void determineSweepHandlerFailure(Exception ex, SweepItem sweepItem, SweepHandlerResult shr)
	{
		if (ex instanceof EngineRuntimeException)
		{
			EngineRuntimeException ere = (EngineRuntimeException)ex;
			// These codes are reported as processed (1) rather than failed. They include the
			// E_OBJECT_NOT_FOUND thrown by getContentTransfer and the E_CONSTRAINT_VIOLATED set
			// for a thumbnail that is not system generated.
			if (ere.getExceptionCode().equals(ExceptionCode.E_CONSTRAINT_VIOLATED) || 
				ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND) || 
				ere.getExceptionCode().equals(ExceptionCode.E_BAD_CLASSID) || 
				ere.getExceptionCode().equals(ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED) || 
				ere.getExceptionCode().equals(ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_FILTERED))
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("ThumbnailGenerationHandler.determineSweepHandlerFailure: converting exceptionCode (" + 
							ere.getExceptionCode() + ") to PROCESSED.  Message was: " + ere.getMessage());
				}
				shr.set(SweepHandlerResult.PROCESSED);
				return;
			}
		}
		
		// A non-retriable generation failure gives 3. Other failures give 2 while hasBeenProcessed
		// holds, and 0 otherwise. Both flags default to true and only the four-argument setResult
		// changes them, so 0 and 3 can only come from a ThumbnailGenerationResult.
		if (sweepItem.getResultContext() == ResultContext.ThumbnailGeneration && sweepItem.isExceptionFatal())
		{
			shr.set(SweepHandlerResult.FAILED_NO_RETRY, ex.getMessage());
		}
		else if (sweepItem.hasBeenProcessed())
		{
			shr.set(SweepHandlerResult.FAILED, ex.getMessage());
		}
		else
		{
			shr.set(SweepHandlerResult.IGNORED);
		}
	}

	/**
	 * Data structure capturing information from processing the array of candidate objects.
	 */
	private class SweepItem
	{
		// This is the candidate object for creating a thumbnail request, when the policy
		// object is of class CmThumbnailGenerationJob.
		Document doc;
		
		// The outcome of processing this item, such as a BatchItemHandle, the generated
		// image bytes, a status code or an exception.
		Object result;
		
		// The context the result was set for this item.
		int resultContext;
		
		// Used in resolving disposition of handler status. Default value is retriable.
		boolean isExceptionRetriable = true;

		// Used in resolving disposition of handler status.
		boolean hasBeenProcessed = true;
		
		// Fields below are used for communicating file content and metadata attributes 
		// between the getFileNames and generateThumbnails methods.
		String fileName;
		String mimeType;
		String extension;
		byte[] image;
		boolean callerOwned = false;
		
		// Construct based on the instance type of the candidate object. CmThumbnailGenerationJob
		// objects will have a Document instance as a candidate, CmThumbnailRequestSweep
		// objects will have a CmThumbnailRequest.
		SweepItem(Object candidate)
		{
			if (candidate instanceof Document)
			{
				doc = (Document)(candidate);
			}
			else
			{
				thumbnailRequest = (CmThumbnailRequest)candidate;
			}
		}
		
		// The candidate thumbnail request, when the policy object is of class CmThumbnailRequestSweep.
		CmThumbnailRequest thumbnailRequest; 
		
		CmThumbnailRequest getThumbnailRequest() { return thumbnailRequest; }
		
		// Used to communicate the source input document for creating a thumbnail request
		Document getDocument() { return doc; }

		// Set during all stages of processing, together with the context of the result.
		void setResult(Object result, int resultContext) 
		{ 
			this.result = result; 
			this.resultContext = resultContext;
		}
		void setResult(Object result, int resultContext, boolean isExceptionRetriable, boolean hasBeenProcessed) 
		{ 
			this.result = result; 
			this.resultContext = resultContext;
			this.isExceptionRetriable = isExceptionRetriable;
			this.hasBeenProcessed = hasBeenProcessed;
		}
		Object getResult() { return result; }
		
		// Describes the processing stage in which the result was set; used when
		// resolving the handler result for a failure.
		int getResultContext() { return resultContext;}

		// The temporary input file name for thumbnail generation.
		void setFileName(String fileName) { this.fileName = fileName; }
		String getFileName() { return fileName; }
		
		// The content type of the input content element.
		void setMimeType(String mimeType) { this.mimeType = mimeType; }
		String getMimeType() { return mimeType; }
		
		// The file name extension of the input file.
		void setExtension(String extension) { this.extension = extension; }
		String getExtension() { return extension; }

		// Set in the generateThumbnails method, this contains the generated image bytes 
		// persisted in the processRequestSweepObjects method.
		void setImage(byte[] image) { this.image = image; }
		byte[] getImage() { return image; }

		// Set in the getFileNames method, this is used in the generateThumbnails method to ensure
		// caller-owned temporary files are deleted.
		void setCallerOwned(boolean isCallerOwned) { this.callerOwned = isCallerOwned; }
		boolean isCallerOwned() { return callerOwned; }
		
		/**
		 * Returns true if the exception recorded for this item cannot be resolved by retry.
		 */
		boolean isExceptionFatal()
		{
			return !this.isExceptionRetriable;
		}
		
		/**
		 * Returns the processed flag recorded for this item.
		 */
		boolean hasBeenProcessed()
		{
			return this.hasBeenProcessed;
		}
	}
	
	/**
	 * Defines integer constants for setting the resultContext of each SweepItem instance 
	 * during processing.
	 */
	private class ResultContext
	{
		// Used initially at the outset of processing.
		static final int Success = 0;

		// Signals an exception resulting from ThumbnailRequest content retrieval.
		static final int ContentRetrieval = 1;

		// Signals an exception resulting from ThumbnailRequest generation.
		static final int ThumbnailGeneration = 2;

		// Signals an exception resulting from CmThumbnail persistence.
		static final int ThumbnailPersistence = 3;

		// Signals CmThumbnailRequest creation; success or failure is determined from
		// the BatchItemHandle after the batch is updated.
		static final int RequestCreation = 4;
	}

	/**
	 * Captures the method parameters and local variables used during a batch update, 
	 * as well as logic for executing an updating batch.
	 */
	private class BatchManager 
	{
		String methodName;
		UpdatingBatch ub;
		int batchStart;
		int batchEnd;
		boolean isInRetryMode;
		int restartPoint;
	
		BatchManager(String methodName, UpdatingBatch ub, int batchStart, int batchEnd, boolean isInRetryMode)
		{
			this.methodName = methodName;
			this.ub = ub;
			this.batchStart = batchStart;
			this.batchEnd = batchEnd;
			this.isInRetryMode = isInRetryMode;
			// restartPoint defaults to moving past the batch. Only a failure inside a started
			// transaction, outside retry mode, moves it back to batchStart. A failure in retry
			// mode keeps batchEnd, so the single failed item is skipped and its error stays in its
			// BatchItemHandle.
			this.restartPoint = batchEnd;
		}
		
		int getRestartPoint() { return restartPoint; }
		boolean getIsInRetryMode() { return isInRetryMode; }
		
		/**
		 * Commit the transaction containing the objects between the index start.end,
		 * and handle rollback if the transaction has been started and a failure occurred
		 * in processing the batch.
		 */
		void execute()
		{
			// An empty batch starts no transaction and leaves restartPoint at batchEnd, so the
			// caller's loop simply moves on. A batch is empty when no candidate in it produced a
			// request or an image.
			if (ub.hasPendingExecute())
			{
		    	UserTransaction transaction = null;
		    	boolean inTx = false;
		    	Exception failedEx = null;
		    	try
		    	{
		    		transaction = CallState.getCallContext().getUserTransaction();
		    		// If begin itself fails, inTx stays false, so nothing is rolled back and
		    		// the failure is thrown once the finally block has run.
		    		transaction.begin();
		    		inTx = true;
		    		
		    		// If ub.updateBatch throws an exception, the transaction is rolled back 
		    		// and the batch is retried one object at a time.
		    		boolean succeeded = false;
		    		try
		    		{
		    			ub.updateBatch();
		    			succeeded = true;
		    		}
		    		catch(EngineRuntimeException e)
		    		{
		    			// Not logged here; the message is traced at summary level below.
		    			failedEx = e;
		    		}
		    		
		    		if (succeeded)
		    		{
						// If it succeeded and this is retry mode then only this 
			    		// object is committed, otherwise the entire batch is committed.
			    		if (!isInRetryMode && logger.isDetailTraceEnabled())
			    		{
			    			logger.traceDetail("ThumbnailGenerationHandler." + methodName + ": " +
									    "Committing transaction for batch size: " + (batchEnd-batchStart));
			    		}
			    		
			    		// The call context is closed only after commit. On failure it is closed
			    		// after rollback in the finally block instead.
			    		transaction.commit();
		    			CallState.getCallContext().close();
			    		inTx = false;

			    		this.restartPoint = batchEnd;
		    		}
		    	}
		    	catch(SystemException e) 
		    	{
		    		failedEx = e;
                }
		    	catch(NotSupportedException e) 
		    	{
		    		failedEx = e;
				}
		    	catch (HeuristicMixedException e) 
		    	{
		    		failedEx = e;
				}
		    	catch (HeuristicRollbackException e) 
		    	{
		    		failedEx = e;
				}
		    	catch (RollbackException e) 
		    	{
		    		failedEx = e;
				}
		    	finally
		    	{			    		
		    		if (inTx)
		    		{
	    				if (!isInRetryMode)
	    				{
	    					if (logger.isSummaryTraceEnabled())
	    					{
	    						logger.traceSummary("ThumbnailGenerationHandler." + methodName + ": " +
	    								"Batch failed due to the following exception. " +
	    								"Rolling back transaction and retrying individually from slot: "+ this.restartPoint +
	    								". Error was: " + failedEx.getMessage());
	    					}
	    					// The same slots are re-run with one object per transaction.
	    					// isInRetryMode is never cleared, so after the first failed batch
	    					// every remaining item in this call is also persisted on its own.
	    					// Example: with a batch size of 100 and a failure in slots 100-199,
	    					// every slot from 100 to the end is retried singly.
	    					this.restartPoint = batchStart;
	    					this.isInRetryMode = true;
	    				}
	    				try
	    				{
	    					// Marking the transaction rollback-only is skipped when it has already
	    					// been rolled back. Rollback errors are only logged, so result
	    					// handling for the batch still continues.
	    					if (transaction.getStatus()!=Status.STATUS_ROLLEDBACK)
	    					{
	    						transaction.setRollbackOnly();
	    					}
	    					transaction.rollback();
	    					CallState.getCallContext().close();
	    				}
	    				catch(Throwable t)
	    				{
	    					logger.warn("ThumbnailGenerationHandler." + methodName + ": " + 
	    							"Failure occurred during rollback of transaction.", t);
	    				}
		    		}
		    	}
		    	if (!inTx && failedEx != null)
		    	{
		    		throw new EngineRuntimeException(failedEx, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, null, null);
		    	}
			}
		}
	}
	
    /**
	 * Used in retry mode to obtain the CmThumbnail to persist for the SweepItem.  An existing
	 * system-generated thumbnail matching the request is updated; a thumbnail that is not
	 * system generated is not updated and null is returned; if none exists a new one is created.
	 * 
	 * @return CmThumbnail object to add to the UpdatingBatch, or null.
	 */
	private CmThumbnail updateThumbnailInstance(ObjectStore os, SweepItem sweepItem, ThumbnailImageFormat format)
	{
		CmThumbnail thumbnail = null;
		CmThumbnailRequest request = sweepItem.getThumbnailRequest();

		// Query for the CmThumbnail instance that matches the input request (if it exists).
		PropertyImpl docProp = (PropertyImpl)request.getProperties().get("InputDocument");
		String docId = docProp.getObjectReference().getObjectIdentity();
		// If several thumbnails share the document and sequence number, only the first row
		// returned is used.
		SearchSQL sql = new SearchSQL("SELECT This FROM CmThumbnail WHERE InputDocument=Object(" + docId + ") AND ElementSequenceNumber=" + request.get_ElementSequenceNumber());
		SearchScope ss = new SearchScope(os);
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
	    Iterator<RepositoryRow> iter = rrs.iterator();
	    if (iter.hasNext())
	    {
	    	RepositoryRow rr = iter.next();
	    	thumbnail = (CmThumbnail)rr.getProperties().getObjectValue("This");
    	}

		// Only system-generated thumbnails are overwritten. Thumbnails created by this handler
		// carry IsSystemGenerated = TRUE.
		if (thumbnail!=null && thumbnail.get_IsSystemGenerated())
		{
			// Update the properties and return to the caller for addition to the UpdatingBatch
			thumbnail.set_Image(sweepItem.getImage());
			thumbnail.set_MimeType(getMimeType(format));
			
			// Mark the update as coming from this handler.
		    thumbnail.getProperties().putValue(propThumbnailGenerationHandler, fromRequestSweepHandler);

		    if (logger.isDetailTraceEnabled())
		    {
				logger.traceDetail("ThumbnailGenerationHandler.processRequestSweepObjects: " +
									"Attempting update of existing thumbnail image(" +
									thumbnail.getObjectReference().getObjectIdentity() + 
									", doc:" + docId + ", esn:" + request.get_ElementSequenceNumber() + ") on retry.");
			}
		}
		else if (thumbnail!=null)
		{
			if (logger.isDetailTraceEnabled())
		    {
				logger.traceDetail("ThumbnailGenerationHandler.processRequestSweepObjects: " +
									"Cannot attempt update of existing thumbnail image(" +
									thumbnail.getObjectReference().getObjectIdentity() + 
									", doc:" + docId + ", esn:" + request.get_ElementSequenceNumber() + 
									" on retry because existing thumbnail is not system generated.");
			}
			// Don't update thumbnails that were not generated by the system.
			thumbnail = null;
		}
		else
		{
			// No existing thumbnail, so create a new one.
			thumbnail = createThumbnailInstance(os, sweepItem, format);

			if (logger.isDetailTraceEnabled())
		    {
				logger.traceDetail("ThumbnailGenerationHandler.processRequestSweepObjects: " +
									"Re-attempting create of thumbnail image (doc:" + docId + ", esn:" + 
									request.get_ElementSequenceNumber() + ") on retry.");
			}
		}
		return thumbnail;
	}
	
	/**
	 * Creates a CmThumbnail object for the SweepItem's generated image.  
	 *
	 * @return CmThumbnail object to add to the UpdatingBatch.
	 */
	private CmThumbnail createThumbnailInstance(ObjectStore os, SweepItem sweepItem, ThumbnailImageFormat format)
	{
		CmThumbnailRequest request = sweepItem.getThumbnailRequest();
		CmThumbnail thumbnail = Factory.CmThumbnail.createInstance(os, "CmThumbnail");

		// Set the InputDocument reference (not object) on the thumbnail instance, 
		// which avoids fetching the document.
		PropertyImpl docProp = (PropertyImpl)request.getProperties().get("InputDocument");
		ObjectReference docReference = docProp.getObjectReference();
		thumbnail.getProperties().putObjectValue("InputDocument", docReference);
		
		// Set other CmThumbnail properties...
		thumbnail.set_ElementSequenceNumber(request.get_ElementSequenceNumber());
		thumbnail.set_Image(sweepItem.getImage());
		thumbnail.set_MimeType(getMimeType(format));
		// updateThumbnailInstance checks this flag on retry. A thumbnail created without it could
		// not be updated there.
		thumbnail.getProperties().putValue("IsSystemGenerated", Boolean.TRUE);
		
		return thumbnail;
	}
	
	/**
	 * Creates a CmThumbnailRequest object for the document and element sequence number passed in.  
	 * 
	 * @return CmThumbnailRequest object to add to the UpdatingBatch.
	 */
	private CmThumbnailRequest createThumbnailRequestInstance(ObjectStore os, Document doc, Integer esn, int delaySeconds)
	{
		CmThumbnailRequest request = Factory.CmThumbnailRequest.createInstance(os, "CmThumbnailRequest");
		
		request.set_InputDocument(doc);
		request.set_ElementSequenceNumber(esn);
		// Support delayed generation.
		if (delaySeconds>0)
		{
			// A delay of zero or less sets no @DelaySeconds property.
			request.getProperties().putValue( "@DelaySeconds", delaySeconds );
		}
		return request;
	}
	
	/**
	 * Retrieves the input files for the requests and invokes the ThumbnailGenerationService 
	 * to create thumbnails, storing the images or failures in the SweepItems.
	 * 
	 * @param os Current ObjectStore.
	 * @param sweepItems Request objects being process in this batch.
	 * @param thumbGen Thumbnail generation service for invoking thumbnail generation method.
	 * @param thumbSweep Sweep policy object used for managing thumbnail generation.
	 */
	private void generateThumbnails(ObjectStore os, SweepItem[] sweepItems, 
								ThumbnailGenerationService thumbGen, CmThumbnailRequestSweep thumbSweep)
	{
    	// Construct input file array for generating thumbnails.
        long startMs = System.currentTimeMillis();
		getFileNames(os, sweepItems, thumbGen.getWorkingDirectory());
        long endMs = System.currentTimeMillis();
        if (logger.isDetailTraceEnabled())
        {
        	logger.traceDetail("ThumbnailGenerationHandler.generateThumbnails: getFileNames for " + 
        			sweepItems.length + " documents took " + (endMs-startMs) + " ms.");
        }
        
        // Create the thumbnail generation input parm array from the SweepItem array.
		ThumbnailInputFile[] thumbInputs = new ThumbnailInputFile[sweepItems.length];
        for (int i=0; i< sweepItems.length; i++)
        {
        	// An entry is kept for every item, including those with a null file name, so result i
        	// from the service always belongs to sweepItems[i].
        	thumbInputs[i] = new ThumbnailInputFile( sweepItems[i].getFileName(),
        											 sweepItems[i].getMimeType(),
        											 sweepItems[i].getExtension());
        }
        
        Object[] generationResults = null;
        try
        {
        	// Generate the thumbnails.
            startMs = System.currentTimeMillis();
            ThumbnailGenerationOptions thumbOptions = new ThumbnailGenerationOptions(thumbSweep.get_ImageSize(),
            																		 thumbSweep.get_ImageFormat(),
            																		 thumbSweep.get_ImageColor()); 
            generationResults = thumbGen.generate( thumbInputs, thumbOptions);
            endMs = System.currentTimeMillis();
            if (logger.isDetailTraceEnabled())
            {
            	logger.traceDetail("ThumbnailGenerationHandler.generateThumbnails: generation for " + 
            			sweepItems.length + " documents took " + (endMs-startMs) + " ms.");
            }
        }
        catch( EngineRuntimeException ere)
        {
        	// Set the result for every requst in the batch to the engine runtime exception.
        	generationResults = new Object[sweepItems.length];
        	for (int i=0; i<sweepItems.length; i++)
        	{
        		// Every item then carries the same exception with context ThumbnailGeneration and
        		// the default flags. Unless its code is in the processed list, each item is
        		// reported as failed (2).
        		generationResults[i] = ere;
        	}
        }

        // Load the images in the sweepItems from the thumbnail results or set the 
        // generation exceptions in those items.
        for (int i=0; i< sweepItems.length; i++)
        {
        	// No need to process requests where we did not get an input filename.
        	if (thumbInputs[i].getFileName()==null)
        	{
        		// Skipping keeps the content-retrieval result set in getFileNames, even when the
        		// service returned something for this slot.
        		continue;
        	}
        	
        	if (generationResults[i] instanceof ThumbnailGenerationResult)
        	{
        		ThumbnailGenerationResult thumbRes = (ThumbnailGenerationResult)generationResults[i];
        		if (thumbRes.isResultImageBytes())
        		{
	        		sweepItems[i].setImage(thumbRes.getThumbImageResult());
	        		
        			// Set the status of the CmThumbnailRequest processing for this item
	        		sweepItems[i].setResult(thumbRes.getThumbImageResult(), ResultContext.Success);
        		}
        		else
        		{
        			// The service's flags are stored here. In determineSweepHandlerFailure they
        			// choose between a fatal failure (3), a failure (2) and ignored (0).
        			sweepItems[i].setResult(thumbRes.getThumbGenerationException(), ResultContext.ThumbnailGeneration,
        										thumbRes.isExceptionRetriable(), thumbRes.hasBeenProcessed());
        		}
        	}
        	else
        	{
        		// Anything other than a ThumbnailGenerationResult is stored as it is.
        		// convertResults handles exceptions, Integer status codes and Strings.
        		sweepItems[i].setResult(generationResults[i], ResultContext.ThumbnailGeneration);
        	}
        }
        // No need for the temporary file following processing any more,
        // so remove them from the working directory.
        for (int i=0; i< sweepItems.length; i++)
        {
        	// This runs only after every result was read. callerOwned is set only together with a
        	// file name, and files not marked caller-owned are never deleted here.
        	if (sweepItems[i].isCallerOwned())
        	{
        		deleteFile(sweepItems[i].getFileName());
        	}
        }
	}
	
	/*
	 * Internal method to delete a file specified.
	 */
	private void deleteFile(String fileName)
	{
		if (fileName==null)
		{
			return;
		}
		
		// A failed delete is only logged, so a leftover file never changes an item's result.
		try
		{
			File f = new File(fileName);
			
			if (f.exists())
			{
				boolean deleted = f.delete();
				if (!deleted)
				{
					logger.warn("Temporary thumbnail generation input file '" + fileName + 
    					"' could not be deleted and will be ignored.");
				}
			}
		}
		catch(Throwable t)
		{
			// A failure to delete the file is logged and does not abort processing.
			logger.warn("Temporary thumbnail generation input file '" + fileName + 
						"' could not be deleted due to the following error and will be ignored: " + 
						t.getMessage());
		}
	}
	
	/**
	 * Retrieve the Document instances from the ObjectStore specified and set the file name, 
	 * MIME type, file extension and caller-owned flag in the SweepItem array passed in.
	 */
	 private void getFileNames(ObjectStore os, SweepItem[] sweepItems, String tempDirectory)
	{
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(os.getObjectReference().getObjectIdentity());
		
		for (int i=0; i< sweepItems.length; i++)
		{
			CmThumbnailRequest request = sweepItems[i].getThumbnailRequest();

			PropertyImpl docProp = (PropertyImpl)request.getProperties().get("InputDocument");
			ObjectReference docReference = docProp.getObjectReference();

			ClassInfo ci = null;
			try
			{
				// A failing class lookup is recorded for this request only, and the loop continues
				// with the next one.
				ci = osc.getClassInfo(docReference.getClassIdentity());
			}
			catch (EngineRuntimeException ere)
			{
				// The class of the input document cannot be resolved; skip this request.
		    	sweepItems[i].setResult(ere, ResultContext.ContentRetrieval);
		    	logger.warn("ThumbnailGenerationHandler.getFileNames: " +
		    			"Class information for document reference could not be found - " +
		    			"skipping ThumbnailRequest: " + docReference, ere);
				continue;
			}

			if (ci!=null)
			{
				// retrieveDocument returns the exception instead of throwing it, so it can be
				// stored below as this item's result.
				Object object = retrieveDocument(osc, docReference);
				if (object instanceof DocumentImpl)
				{
					DocumentImpl docImpl = (DocumentImpl)object;
	
					try
					{
						// Get the ContentTransfer matching the request's ESN; throws if there is none.
						ContentTransfer ct = getContentTransfer(docImpl, request.get_ElementSequenceNumber());
				
				    	BaseContentArea bca = ContentStorage.getContentArea(osc.getObjectStoreId(), 
																docImpl.getInternalStorageAreaId(),
																docImpl.getInternalStorageLocation());
			   			// When no content area is found, the item gets neither a file name nor a
			   			// result, and convertResults leaves its result as allocated.
			   			if (bca!=null)
			   			{
				    		String retrievalNames[] = { ct.get_RetrievalName() };
				    		ContentElementInfo ceis[] = { ContentElementInfo.fromContentElement(ct) };

			    			// Get the file names for the input Document.
				    		GetFilenamesResult[] gfrs = bca.getFilenames( docImpl.getObjectId(), ci.getClassId(),
							    		ContentOperations.isUpgradedObject(docImpl), docImpl.getInternalReferralBlob(), 
							    		ceis, retrievalNames, tempDirectory, false);
				    		
				    		// If the first attempt did not succeed, reissue the request with the force flag set.
				    		GetFilenamesResult gfr = gfrs[0];
				    		// One element is requested, so only gfrs[0] is read. Status 0 means a
				    		// file name is available. Any other status, or a null result, triggers
				    		// a second call with the force flag set to true.
				    		if (gfr==null || gfr.getStatus() != 0)
				    		{
			    				if (logger.isDetailTraceEnabled())
			    				{
			    					logger.traceDetail("ThumbnailGenerationHandler.getFileNames: " +
					    							"Re-issuing request with forceFlag = true for DocId: " + 
					    							docImpl.getObjectId() + ", Class: " + ci.getSymbolicClassName() + 
					    							", GetFilenamesResult status = " +
					    							((gfr!=null) ? gfr.getStatus() : "null"));
			    				}
				    			
			    				gfrs = bca.getFilenames( docImpl.getObjectId(), ci.getClassId(),
					    				ContentOperations.isUpgradedObject(docImpl), docImpl.getInternalReferralBlob(), 
					    				ceis, retrievalNames, tempDirectory, true);
					    		
					    		gfr = gfrs[0];
				    		}
				    		if (gfr!=null && gfr.getStatus()==0)
				    		{
			    				if (logger.isDetailTraceEnabled())
			    				{
			    					logger.traceDetail("ThumbnailGenerationHandler.getFilenames: " +
					    						"request for DocId: " + docImpl.getObjectId() + ", Class: " + 
					    						ci.getSymbolicClassName() + " returned: " + gfr.getFilename());
			    				}

				    			// These four values are set together. generateThumbnails treats a
				    			// non-null file name as the sign that the item should be
				    			// processed.
				    			sweepItems[i].setMimeType(ct.get_ContentType());
				    			sweepItems[i].setFileName(gfr.getFilename());
				    			sweepItems[i].setExtension(gfr.getExtension());
				    			sweepItems[i].setCallerOwned(gfr.getCallerOwned());
				    		}
				    		else
				    		{
			    				if (logger.isDetailTraceEnabled())
			    				{
			    					logger.traceDetail("ThumbnailGenerationHandler.getFilenames: " +
					    					"request with forceFlag = true for DocId: " + docImpl.getObjectId() + 
					    					", Class: " + ci.getSymbolicClassName() + 
					    					" did not succeed.  GetFilenamesResult status = " +
					    					((gfr!=null) ? gfr.getStatus() : "null"));
			    				}
				    			if (gfr!=null)
				    			{
				    				// The final non-zero status is stored as an Integer. A null
				    				// result after the forced call leaves the item without a
				    				// result.
				    				sweepItems[i].setResult(Integer.valueOf(gfr.getStatus()),ResultContext.ContentRetrieval);
				    			}
				    		}
			   			}
					}
					catch (EngineRuntimeException ere)
					{
						// Save the exception as the result for this request.
						sweepItems[i].setResult(ere, ResultContext.ContentRetrieval);
					}
				}
				else
				{
					// An exception occurred while retrieving the Document; record it as the result.
					sweepItems[i].setResult(object, ResultContext.ContentRetrieval);
				}
			}
		}
	}

	 /**
	  * Retrieves the input Document referenced by a CmThumbnailRequest using the PropertyFilter 
	  * defined for this handler.
	  * 
	  * @return The Document instance if found, otherwise the EngineRuntimeException that occurred.
	  */
	private Object retrieveDocument(ObjectStoreCache osc, ObjectReference docReference)
	{
	 	DocumentImpl docImpl = null;
	 	
		try
		{
			// queueSweepPF fetches the content element fields that getFileNames and
			// getContentTransfer read, plus the storage policy and storage area.
			docImpl = (DocumentImpl)IndependentClassRetriever.getObject(
														docReference, queueSweepPF, null, null, true, false);
		}
		catch (EngineRuntimeException ere)
		{
			if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND))
			{
				logger.warn("ThumbnailGenerationHandler.retrieveDocument: Document '" + docReference + 
									"' could not be found - skipping ThumbnailRequest.");
			}
			else
			{
				logger.warn("ThumbnailGenerationHandler.retrieveDocument: Document '" + docReference + 
									"' got the following error during retreival - skipping ThumbnailRequest.", ere);
			}
			return ere;
		}
		
		return docImpl;
	}
	 
	 /**
	  * Tests all of the docImpl content elements to match the ESN passed in and that 
	  * that element is an instance of ContentTransfer.  If so, returns that 
	  * ContentTransfer instance, otherwise throws an EngineRuntimeException.
	  */
	private ContentTransfer getContentTransfer(DocumentImpl docImpl, Integer esn) 
	{
		ContentElementList cel = docImpl.get_ContentElements();
		
		boolean found = false;
		for (int i=0; i<cel.size(); i++)
		{
			ContentElement ce = (ContentElement)cel.get(i);
			// The first element whose sequence number matches decides the outcome. If it is not a
			// ContentTransfer, the search stops with an exception instead of looking further. Both
			// this case and the not-found case use E_OBJECT_NOT_FOUND, which is reported as
			// processed.
			if (esn.equals(ce.get_ElementSequenceNumber()))
			{
				if (ce instanceof ContentTransfer)
				{
					return (ContentTransfer)ce;
				}

				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("ThumbnailGenerationHandler.getContentTransfer: " +
											"ElementSequenceNumber " + esn + " of document " + docImpl.getObjectId() + 
											" was not a ContentTransfer instance.");
				}
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, 
													ExceptionContext.E_THUMBNAIL_REQUIRES_CONTENT_TRANSFER, 
													new Object[]{esn, docImpl.getObjectId()});
			}
		}
		
		if (!found)
		{
			logger.traceDetail("ThumbnailGenerationHandler.getContentTransfer: " +
								"ElementSequenceNumber " + esn + " of document " + docImpl.getObjectId() + 
								" was not found.");
		}
		throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, 
											ExceptionContext.E_THUMBNAIL_CONTENT_ELEMENT_NOT_FOUND, 
											new Object[]{esn, docImpl.getObjectId()});
	}

	// Maps the thumbnail image format to its MIME type; no format is the generator's default
	private String getMimeType(ThumbnailImageFormat format)
	{
		if (format == null)
			format = ThumbnailGeneration.DEFAULT_FORMAT;
		if (format.equals(ThumbnailImageFormat.JPEG))
		{
			return MIME_JPEG;
		}
		else if (format.equals(ThumbnailImageFormat.PNG))
		{
			return MIME_PNG;
		}
		else if (format.equals(ThumbnailImageFormat.GIF))
		{
			return MIME_GIF;
		}
		// Formats other than JPEG, PNG and GIF are stored with the unknown image MIME type.
		return MIME_UNKNOWN;
	}

	/**
	 * Creates a SweepItem for each candidate object being processed.
	 * 
	 * @return The initialized SweepItem array.
	 */
	private SweepItem[] initializeSweepItems(IndependentlyPersistableObject[] candidateObjects)
	{
		SweepItem[] requests = new SweepItem[candidateObjects.length];
		for (int i=0; i<candidateObjects.length; i++)
		{
			requests[i] = new SweepItem(candidateObjects[i]);
		}
		return requests;
	}

	/**
	 * Sets up the SweepHandlerResult array with the preview mode status for 
	 * each candidate document that passes the filter expression and would get 
	 * a thumbnail request.
	 * 
	 * @param policy
	 *            Instance of CmThumbnailGenerationJob
	 * @param candidateObjects
	 *            array containing Document instances that are candidates for
	 *            thumbnail requests.
	 * @param inPreviewModeStatus
	 *            the preview mode status to set for selected documents
	 * 
	 * @return The SweepHandlerResult array containing the preview mode status and 
	 *         reason message for each object being processed.
	 */
	private SweepHandlerResult[] processInPreviewMode(CmThumbnailGenerationJob policy,
			IndependentlyPersistableObject[] candidateObjects, int inPreviewModeStatus)
	{
		if (logger.isDetailTraceEnabled())
		{			
	    	logger.traceDetail("CmThumbnailGenerationJob running in preview mode: " + policy.get_Id() +
	    			" (preview mode =" + inPreviewModeStatus + ")");
		}
		
		SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);
		
	    for (int i=0; i<candidateObjects.length; i++)
	    {
			HandlerCallContext hcc = HandlerCallContext.getInstance();
			if ((hcc != null) && hcc.isShuttingDown())
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null,
						ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] { ThumbnailGenerationHandler.this.getClass().getSimpleName() });
			}
			
	    	String traceReason = null;
	    	
			if (candidateObjects[i] instanceof Document)
			{
				Document doc = (Document)candidateObjects[i];

				// These checks repeat those of processGenerationJobObjects and insertRequest, but
				// nothing is persisted.
				if (filterObject(policy, doc))
				{
					if (doc.getProperties().isPropertyPresent("MimeType"))
					{
						// Unlike insertRequest, there is no isNew check here. The property is
						// fetched whenever it is absent or not in the VALUE state.
						if (!doc.getProperties().isPropertyPresent("ContentElements") || 
								!doc.getProperties().get("ContentElements").getState().equals(PropertyState.VALUE) )
						{
							doc.fetchProperty("ContentElements", insertRequestPF);
						}
						ContentElementList cel = null;
						if (doc.getProperties().isPropertyPresent("ContentElements"))
						{
							cel = doc.get_ContentElements();
						}
						
						// Only the *first* content element is considered, and it must be a ContentTransfer object.
						if (cel != null && cel.size()>0)
						{
							ContentElement ce = (ContentElement)cel.get(0);
							if (ce instanceof ContentTransfer)
							{
								// Only selected documents get the preview status. All others keep
								// the result as allocated and are only traced.
								results[i].set(inPreviewModeStatus, SELECTED_IN_PREVIEW_MODE_REASON);
							}
							else
							{
								traceReason = "the first content element of the candidate document is not a Content Transfer";
							}
						}	
						else
						{
							traceReason = "candidate document does not have Content Elements";
						}
					}
					else
					{
						traceReason = "candidate document does not have a MimeType property";
					}
				}
				else
				{
					traceReason = "candidate document not selected by filter expression";
				}
			}
			else
			{
				traceReason = "candidate object is not instance of Document";
			}
			
	    	// Trace the object id and the reason it was not selected, if any.
	    	if (logger.isDetailTraceEnabled())
	    	{
	    		String oid = "objectId=" + candidateObjects[i].getObjectReference().getObjectIdentity() + " : ";
	    		if (traceReason==null)
	    		{
	    	    	logger.traceDetail(oid);
	    		}
	    		else
	    		{
	    			logger.traceDetail(oid + traceReason);
	    		}
	    	}
	    }

	    return results;
	}

}
