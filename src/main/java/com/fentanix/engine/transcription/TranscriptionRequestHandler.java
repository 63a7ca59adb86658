/*
 * Turns document changes and sweep batches into transcription work. Events and custom sweep jobs
 * create RmsTranscriptionRequest queue entries for each convertible content element. Custom queue
 * sweeps later convert each requested element and store the result as an RmsTranscriptAnnotation
 * on the document. onSweep routes queue sweeps to processSweepQueueObjects and jobs to
 * processSweepJobObjects, while onEvent and the job path share insertRequests to queue requests
 * through an UpdatingBatch. Conversion settings are resolved from the request, sweep, job or
 * subscription and kept in a static cache shared by every handler instance. Each sweep item gets
 * an outcome that marks it processed, deferred, retryable or not retryable.
 */
package com.fentanix.engine.transcription;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.engine.ContentConversionResult;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.sweep.CmCustomQueueSweep;
import com.fentanix.api.sweep.CmCustomSweepJob;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.IndependentClassRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both event subscriptions and sweeps. The static fields are shared by all instances, while
 * hcc and batchItems belong to one instance.
 */
public class TranscriptionRequestHandler implements SweepActionHandler, EventActionHandler
{
	/**
	 * Context used for tracing, logging, shutdown checks and conversion services. It is set at
	 * construction and read again at the start of each sweep item.
	 */
	private HandlerCallContext hcc;
	/**
	 * Holds source class Ids already confirmed to be Document classes. Every access is
	 * synchronized on the set itself, and the shown code only ever adds to it, so each class is
	 * checked against metadata at most a few times per JVM.
	 */
	private static HashSet<Id> validClasses = new HashSet<Id>();

	/**
	 * Used when insertRequests must reload a document's content elements. It fetches only the
	 * sequence number and content type that method reads from each element.
	 */
	private static PropertyFilter insertRequestPF = null;
	/**
	 * Loads only the settings reference when getCCSFromSubscription fetches a subscription.
	 */
	private static PropertyFilter settingsPF = null;
	/**
	 * Used when a request's RmsInputDocument is only a reference. The document then arrives with
	 * the content, annotation and transcript properties that processSweepQueueObjects and
	 * findMatchingAnnotation read later.
	 */
	private static PropertyFilter docFetchPF = null;

	/**
	 * Holds the BatchItem keys seen in the current queue batch. processSweepQueueObjects clears it
	 * at the end, so a duplicate is only detected within the same batch handled by this instance.
	 */
	private HashSet batchItems = new HashSet();

	/**
	 * Read once at class load from configuration, with 600 when unset, and passed to the settings
	 * cache.
	 */
	private static final int ccsCacheRefreshIntervalInSeconds =
            ConfigValueLookup.getValueAsInt("com.fentanix.transcription.CCSCacheRefreshIntervalInSeconds", 600);
    /**
     * Maps a subscription Id to a settings Id. getCCSFromSubscription fills it, so later events
     * for the same subscription look up the settings in ccsCache without fetching the subscription
     * again.
     */
    private static ConcurrentHashMap<Id,Id>subscriptionSettingLookup = new ConcurrentHashMap<Id,Id>();
    /**
     * Shared cache of settings objects wrapped in CCSCacheEntry. It is searched by settings Id and
     * filled by the request, sweep default, job and subscription settings lookups.
     */
    private static ConcurrentCache ccsCache =
            new ConcurrentCache(false, ccsCacheRefreshIntervalInSeconds, 16);

    /**
     * Appended to messages for FAILED outcomes; noRetryMsg goes with FAILED_NO_RETRY outcomes.
     */
    private static final String retryMsg = " The request will be retried (provided Failure Count is less than the value configured for Maximum Failures in Transcription Request Sweep).";
    private static final String noRetryMsg = " The request will not be retried.";

    /**
     * Records content types whose missing-handler error has already been logged, so insertRequests
     * logs that error once per type for the life of the JVM. Each entry maps a type to itself.
     */
    private static ConcurrentHashMap<String,String> alreadyLoggedErrorForType = null;

	static {
		// The three filters are built once here and afterwards only read by all instances.
		insertRequestPF = new PropertyFilter();
		insertRequestPF.addIncludeProperty(0, null, null, "ElementSequenceNumber", null);
		insertRequestPF.addIncludeProperty(0, null, null, "ContentType", null);

		settingsPF = new PropertyFilter();
		settingsPF.addIncludeProperty(0, null, null, "RmsTranscriptionSettings", null);

		docFetchPF = new PropertyFilter();
		docFetchPF.addIncludeProperty(1, null, null, "Id", null);
		docFetchPF.addIncludeProperty(1, null, null, "ContentElements", null);
		docFetchPF.addIncludeProperty(1, null, null, "ContentType", null);
		docFetchPF.addIncludeProperty(1, null, null, "ContentSize", null);
		docFetchPF.addIncludeProperty(1, null, null, "RetrievalName", null);
		docFetchPF.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
		docFetchPF.addIncludeProperty(0, null, null, "StorageArea", null);
		docFetchPF.addIncludeProperty(1, null, null, "Annotations", null);
		docFetchPF.addIncludeProperty(1, null, null, "AnnotatedContentElement", null);

		docFetchPF.addIncludeProperty(1, null, null, "RmsTranscriptionLocale", null);
		docFetchPF.addIncludeProperty(1, null, null, "RmsIsAutoGenerated", null);

		alreadyLoggedErrorForType = new ConcurrentHashMap<String,String>();
	}

	public TranscriptionRequestHandler()
	{
		hcc = HandlerCallContext.getInstance();
	}

	@Override
	public void onEvent(ObjectChangeEvent event, Id subscriptionId)
	    throws EngineRuntimeException
	{
		if (hcc.isDetailTraceEnabled())
		{
			hcc.traceDetail("TranscriptionRequestHandler.onEvent: " +
					"Source Class: " + event.get_SourceObject().getClassName());
		}

		Document doc = null;
		CmContentConversionSettings ccs = null;
		BatchItemHandle bih = null;

		ObjectStore os = event.getObjectStore();
		Id sourceClassId = event.get_SourceClassId();

		// A hit in validClasses skips the metadata lookup. A miss checks the class hierarchy and
		// rejects any source that is not a kind of Document with E_CONSTRAINT_VIOLATED, naming the
		// class. Two threads may both miss and both check, which only adds the same Id to the set
		// twice.
		boolean bKnownClass;
		synchronized (validClasses)
		{
			bKnownClass = validClasses.contains(sourceClassId);
		}
		if ( !bKnownClass )
		{
			ObjectStoreCache osc =
				ObjectStoreCache.getObjectStoreCache(os.getObjectReference().getObjectIdentity());

			// this will get the class information cached before the call to IsKindOf
			ClassInfo sci = osc.getClassInfo(sourceClassId);
			if ( !osc.isKindOf(sci, Constants.Class_Document) )
			{
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
			      ExceptionContext.E_TRANSCRIPTION_REQUIRES_DOCCLASS,	new Object[] { sci.getSymbolicClassName() });
			}
			synchronized (validClasses)
			{
				validClasses.add(sourceClassId);
			}
		}

		// The class check above has established that the source class is a kind of Document.
		doc = (Document)event.get_SourceObject();

		// Without a subscription Id, ccs stays null and the event ends with the warning in the
		// final else branch.
		if (subscriptionId != null)
		{
			ccs = getCCSFromSubscription(os, subscriptionId);
		}
		if (ccs != null)
		{
			// no transcriptions can be generated for checked out docs.
			if (doc.get_IsReserved())
			{
				hcc.logWarning("TranscriptionRequestHandler.onEvent: Transcription Request was not created for document " +
				doc.getObjectReference().getObjectIdentity() +
				", transcription conversion is not valid for checked out documents.");
			}
			else
			{
				// When ContentElements is absent from the source object, nothing is queued and
				// only a detail trace is written.
				if (false == doc.getProperties().isPropertyPresent("ContentElements"))
				{
					if (hcc.isDetailTraceEnabled())
					{
						hcc.traceDetail("TranscriptionRequestHandler.onEvent: Transcription Request was not created for document " +
							doc.getObjectReference().getObjectIdentity() +
							", because it has no content elements.");
					}
					// there isn't anything to create a transcription request for
				}
				else
				{
					// Each event gets a fresh UpdatingBatch. The requests added by insertRequests
					// are saved together by updateBatch, and nothing is saved when insertRequests
					// stops on a failed add.
					Domain domain = Factory.Domain.getInstance(doc.getConnection(), null);
					UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
					bih = insertRequests(os, ub, doc, ccs);
					// insertRequests returns a handle only when an add failed. A null handle with
					// no pending work means no element was convertible. Errors in both cases are
					// logged and not rethrown.
					if (bih != null && bih.hasException())
					{
						EngineRuntimeException ere = bih.getException();
						hcc.logError("Transcription Request not created for document " +
								doc.getObjectReference().getObjectIdentity() +
	                              ", an exception occurred.  Error: "+Exceptions.printStackTrace(ere));
					}
					else if (ub.hasPendingExecute())
					{
						try
						{
							ub.updateBatch();
						}
						catch(EngineRuntimeException ere)
						{
							hcc.logError("Transcription Request not created for document " +
										doc.getObjectReference().getObjectIdentity() +
	                                      ", updateBatch exception occurred.  Error: "+Exceptions.printStackTrace(ere));
						}
					}
				}
			}
		}
		else
		{
			hcc.logWarning("TranscriptionRequestHandler.onEvent: Transcription Request was not created for document " +
                doc.getObjectReference().getObjectIdentity() +
                ", no RmsTranscriptionSettings property is set on the transcription event subscription.");
		}
	}

	@Override
	public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems)
	{
		// Every exception reaches the caller wrapped in a RuntimeException. This includes
		// EngineRuntimeException from the two processing methods and from the unsupported-type
		// case.
		try
		{
			if (sweepObject instanceof CmCustomQueueSweep)
			{
				processSweepQueueObjects((CmCustomQueueSweep)sweepObject, sweepItems);
			}
			else if (sweepObject instanceof CmCustomSweepJob)
			{
				processSweepJobObjects((CmCustomSweepJob)sweepObject, sweepItems);
			}
			else
			{
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"sweepObject", sweepObject.getClassName()});
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getRequiredProperties()
	{
		// Names the properties this handler reads from sweep targets and sweep objects. It covers
		// documents, queue requests and both the request-level and sweep-level settings
		// properties.
		String[] props = { "Id",
			               "ContentElements",
					       "Annotations",
			               "RmsInputDocument",
			               "RmsElementSequenceNumber",
			               "RmsTranscriptionSettings",
			               "RmsDefaultTranscriptionSettings"};
		return props;
	}

	@Override
	public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy _cmSweepPolicy,	SweepItem[] sweepItems)
	{
		// Policy sweeps always fail with E_NOT_SUPPORTED.
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
	}

	/**
	 * Processes the transcription requests of a CmCustomQueueSweep: converts the referenced document
	 * content element and stores the transcript in an RmsTranscriptAnnotation.
	 * 
	 * @param sweepObject  reference to the CmCustomQueueSweep object
	 * @param sweepItems   array of transcript requests to be processed by this sweep
	 */
	private void processSweepQueueObjects(CmCustomQueueSweep sweepObject,
			SweepItem[] sweepItems)
	{
		// The object store is taken from the sweep object, so conversion, annotation lookup and
		// annotation creation all work in the sweep's store.
		Domain domain = Factory.Domain.getInstance(sweepObject.getConnection(), null);
		ObjectStore os = Factory.ObjectStore.getInstance(domain, sweepObject.getObjectReference().getObjectStoreIdentity());

		// Outcome counters reported in the summary trace at the end of the batch.
		int failedCount = 0;
		int failedNoRetryCount = 0;
		int deferredCount = 0;
		int processedCount = 0;

		// metrics
		int convertCount = 0;
		long convertDuration = 0;

		long startTime = System.currentTimeMillis();

		for (int i = 0; i < sweepItems.length; i++)
		{
			// The context is read again for every item. When it is null or shutting down, the
			// whole batch stops with E_BACKGROUND_TASK_TERMINATED, and no outcome is set for this
			// item or any later one.
			hcc = HandlerCallContext.getInstance();
			if (hcc == null || hcc.isShuttingDown())
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED,
						null,
						ExceptionContext.E_HANDLER_SHUTDOWN,
						new Object[]{ this.getClass().getSimpleName()});
			}

			// Declared outside the try so the E_OBJECT_NOT_FOUND handler below can name the
			// document in its trace.
			ObjectReference docReference = null;

			try
			{
				Document doc = null;
				Integer esn = null;
				String locale = null;

				CmContentConversionSettings ccs = null;
				CmContentConversionSettings ccsOutput = null;

				ContentConversionResult result = null;

				IndependentlyPersistableObject ipo =
					sweepItems[i].getTarget();

				// Queue sweep targets are cast to queue entries. Any other target type throws
				// ClassCastException, which the outer catch turns into a retryable FAILED outcome.
				CmAbstractQueueEntry request = (CmAbstractQueueEntry) ipo;
				if (request.getProperties().isPropertyPresent("RmsInputDocument"))
				{
					// fetch the document
					PropertyImpl inputDocProp = (PropertyImpl)request.getProperties().get("RmsInputDocument");
					docReference = inputDocProp.getObjectReference();
					// A property that already holds the document, or one without a reference, is
					// read directly. Otherwise the referenced document is retrieved with
					// docFetchPF.
					if (inputDocProp.getState() == PropertyState.VALUE || docReference == null)
					{
						doc = (Document)request.getProperties().getObjectValue("RmsInputDocument");
					}
					else
					{
						doc = (Document)IndependentClassRetriever.getObject(docReference,
								docFetchPF, null, null, false, false);
					}
					// A missing document marks the request PROCESSED, so it is deleted rather than
					// retried. The E_OBJECT_NOT_FOUND catch below does the same when retrieval
					// throws.
					if (doc == null)
					{
						if (hcc.isSummaryTraceEnabled())
						{
							StringBuilder sb = new StringBuilder();
							sb.append("TranscriptionRequestHandler.processSweepQueueObjects: The document ");
							if (docReference != null)
							{
								sb.append(docReference.toString()+" ");
							}
							sb.append("referenced in the transcription request was not found, the request will be deleted.");
							hcc.traceSummary(sb.toString());
						}
						// this will cause the request to be deleted
						sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,
								"sweep item handled by processSweepJobObjects: document object not found");
						++processedCount;
						continue;
					}

					// A document without content can never be transcribed, so this check and the
					// request validation failures below use FAILED_NO_RETRY.
					if (doc.get_ContentElements().size() == 0)
					{
						String msg = "Document " + doc.getObjectReference().getObjectIdentity() +
							" referenced by the RmsInputDocument property in the transcription request contains no content elements to transcribe."+
							noRetryMsg;
						sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
						++failedNoRetryCount;
						if (hcc.isDetailTraceEnabled())
						{
							hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
						}
						continue;
					}

					// get the element sequence number
					if (request.getProperties().isPropertyPresent("RmsElementSequenceNumber") &&
							request.getProperties().get("RmsElementSequenceNumber").getState().equals(PropertyState.VALUE))
					{
						// The sequence number must exist in the document. For example, esn 3
						// against elements numbered 1 and 2 fails without retry, as does a request
						// whose sequence number has no value.
						esn = request.getProperties().getInteger32Value("RmsElementSequenceNumber");
						boolean bESNFound = false;
						ContentElementList cel = doc.get_ContentElements();
						for (int j = 0; j < cel.size(); j++)
						{
							ContentElement ce = (ContentElement)cel.get(j);
							if (esn.intValue() == ce.get_ElementSequenceNumber().intValue())
							{
								bESNFound = true;
								break;
							}
						}
						if (false == bESNFound)
						{
							String msg = "None of the content elements for RmsInputDocument " + doc.getObjectReference().getObjectIdentity() +
							    " contain an element sequence number that matches the RmsElementSequenceNumber specified in the transcription request."+
							    noRetryMsg;
							sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
							++failedNoRetryCount;
							if (hcc.isDetailTraceEnabled())
							{
								hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
							}
							continue;
						}
					}
					else
					{
						String msg = "No value is set for the RmsElementSequenceNumber property in the transcription request for document " +
						    doc.getObjectReference().getObjectIdentity() + "."+
						    noRetryMsg;
						sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
						++failedNoRetryCount;
						if (hcc.isDetailTraceEnabled())
						{
							hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
						}
						continue;
					}
					// get the conversion settings
					// the request object may have it
					if (request.getProperties().isPropertyPresent("RmsTranscriptionSettings"))
					{
					    // Request settings are resolved in three steps. A value already on the
					    // property comes first, then ccsCache by the referenced Id, then
					    // fetchSettings, whose result is added to the cache for later items and
					    // batches.
					    PropertyImpl settingsProp =
			                (PropertyImpl)request.getProperties().get("RmsTranscriptionSettings");
			            if (settingsProp.getState() == PropertyState.VALUE)
			            {
	                        ccs = (CmContentConversionSettings) settingsProp.getObjectValue();
			            }
			            if ( (null == ccs) && (settingsProp.getState() == PropertyState.REFERENCE) )
			            {
			                Id ccsId = new Id(settingsProp.getObjectReference().getObjectIdentity());
	                        CCSCacheEntry cacheEntry = (CCSCacheEntry)ccsCache.find(ccsId);
	                        if ( cacheEntry != null )
	                        {
	                            ccs = (CmContentConversionSettings)cacheEntry.getValue();
	                        }
			            }
			            if ( ccs == null )
			            {
                            ccs = fetchSettings(settingsProp);
                            if ( ccs != null )
                            {
                                // if necessary try to add to cache
                                ccsCache.add(new CCSCacheEntry(ccs));
                            }
			            }
					}
					// The sweep's default settings are consulted only when the request yielded
					// none, using the same three steps.
					if ( (ccs == null) &&
							 (sweepObject.getProperties().isPropertyPresent("RmsDefaultTranscriptionSettings")) )
					{
	                    PropertyImpl settingsProp = (PropertyImpl)sweepObject.getProperties().get("RmsDefaultTranscriptionSettings");
	                    if (settingsProp.getState() == PropertyState.VALUE)
	                    {
	                        ccs = (CmContentConversionSettings)settingsProp.getObjectValue();
	                    }
	                    if ( (ccs == null) && (settingsProp.getState() == PropertyState.REFERENCE) )
	                    {
	                        Id ccsId = new Id(settingsProp.getObjectReference().getObjectIdentity());
	                        CCSCacheEntry cacheEntry = (CCSCacheEntry)ccsCache.find(ccsId);
	                        if ( cacheEntry != null )
	                        {
	                            ccs = (CmContentConversionSettings)cacheEntry.getValue();
	                        }
	                    }
	                    if ( ccs == null )
	                    {
                            ccs = fetchSettings(settingsProp);
                            if ( ccs != null )
                            {
                                // add to cache
                                ccsCache.add(new CCSCacheEntry(ccs));
                            }
	                    }
					}

					// at this point the conversion settings should not be null, if null then an error occurred.
					if (ccs != null)
					{
						// Conversion, the annotation's content type and the copied annotation
						// properties use this copy. The locale and the duplicate key come from the
						// original settings.
						ccsOutput = hcc.getContentConversionServices().copySettings(ccs);

						if (ccs.getProperties().isPropertyPresent("RmsTranscriptionLocale"))
						{
							locale = ccs.getProperties().getStringValue("RmsTranscriptionLocale");
						}
						// check to see if the request is a duplicate
						BatchItem bi = new BatchItem(doc.get_Id(), esn, ccs.get_CmOutputContentType(), locale);
						if (batchItems.contains(bi))
						{
							String msg ="A duplicate transcription request was found in the batch, the second request will be ignored."+
							    noRetryMsg;
							sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
							++failedNoRetryCount;
							if (hcc.isDetailTraceEnabled())
							{
								hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
							}
							continue;
						}
						else
						{
							batchItems.add(bi);
						}
						try
						{
							++convertCount;
							long tStart = System.currentTimeMillis();
							// A request that was deferred before, with a positive deferral count
							// and stored data, resumes from that data instead of starting a new
							// conversion.
							if ( request.get_DeferralCount().intValue() > 0 &&
									request.get_DeferralData() != null )
							{
								result = hcc.getContentConversionServices().resume(os, request.get_DeferralData(), ccsOutput);
							}
							else
							{
								result = hcc.getContentConversionServices().convert(os, doc, esn, ccsOutput, true);
							}
							long tFinish = System.currentTimeMillis();
							convertDuration += (tFinish-tStart);
						}
						catch(Exception e)
						{
							SweepItemOutcome outcome = null;
							String msg = null;

							// CONTENT_CONVERSION_CAN_NOT_RESUME fails the request without retry.
							// Every other conversion exception gives FAILED, which is retried.
							// Both are logged with a stack trace, and the exception message is
							// appended to the outcome text.
							if ((e instanceof EngineRuntimeException) &&
								((EngineRuntimeException)e).getExceptionCode().equals(ExceptionCode.CONTENT_CONVERSION_CAN_NOT_RESUME))
							{
								outcome = SweepItemOutcome.FAILED_NO_RETRY;
								++failedNoRetryCount;
								msg = "An error occurred during transcript conversion of document " +
								doc.getObjectReference().getObjectIdentity() +
								" content element sequence number " + esn;
							}
							else
							{
								outcome = SweepItemOutcome.FAILED;
								++failedCount;
								msg = "An error occurred during transcript conversion of document " +
								doc.getObjectReference().getObjectIdentity() +
								" content element sequence number " + esn +
								retryMsg;
							}
							sweepItems[i].setOutcome(outcome, msg + ", Error: " + e.getMessage());
							hcc.logError(msg + ", " + Exceptions.printStackTrace(e));
							continue;
						}

						// Four result types are handled: STREAM stores a transcript, UNABLE fails
						// without retry, DEFERRED postpones the item, and ABANDONED fails with
						// retry.
						if (result.getResultType() == ContentConversionResult.ResultType.STREAM)
						{
							// get the input stream, add it to the annotation
							InputStream transcriptIS = result.getStreamResult();
							try
							{

							// find an already existing RmsTranscriptAnnotation
							Annotation annoTranscript = findMatchingAnnotation(os, doc, esn, locale);
							if (annoTranscript == null)
							{
								// create an annotation
								annoTranscript = Factory.Annotation.createInstance(os, "RmsTranscriptAnnotation");
								annoTranscript.set_AnnotatedObject(doc);
								annoTranscript.set_AnnotatedContentElement(esn);
								annoTranscript.getProperties().putValue("RmsIsAutoGenerated", Boolean.TRUE);
								annoTranscript.getProperties().putValue("RmsTranscriptionLocale", locale);
							}
							else
							{
								// make sure it can be overwritten
								if ( annoTranscript.getProperties().getBooleanValue("RmsIsAutoGenerated") == false)
								{
									// An annotation with RmsIsAutoGenerated false is never
									// overwritten. The continue still passes through the finally
									// below, so the stream is closed.
									String msg = "An existing RmsTranscriptAnnotation for document " +
									    doc.getObjectReference().getObjectIdentity() +
									    " content element sequence number " + esn + " is user generated and cannot be overwritten."+
									    noRetryMsg;
									sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
									++failedNoRetryCount;
									if (hcc.isDetailTraceEnabled())
									{
										hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
									}
									continue;
								}
								else
								{
									// clear the content elements
									annoTranscript.get_ContentElements().clear();
								}
							}

							// The transcript becomes the only content element of the annotation,
							// typed with the output content type of the settings copy.
							ContentElementList cel = Factory.ContentElement.createList();
							ContentTransfer ct = Factory.ContentTransfer.createInstance();
							ct.setCaptureSource(transcriptIS);
							ct.set_ContentType(ccsOutput.get_CmOutputContentType());
							cel.add(ct);

							annoTranscript.set_ContentElements(cel);
							// copy properties from settings to annotation
							copyConversionSettingsProps(os, ccsOutput, annoTranscript);
							// The settings properties are copied before this single save, so the
							// content and the copied values are persisted together.
							annoTranscript.save(RefreshMode.NO_REFRESH);

							sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, "Item processed successfully by TranscriptionRequestHandler");
							++processedCount;

							}
							finally
							{
							// close the stream
							try
							{
								// The stream is closed only after save, because save reads the
								// capture source, or when the item does not reach the save. A
								// failure to close is logged and does not change the outcome.
								transcriptIS.close();
							}
							catch (IOException e)
							{
								hcc.logError("Close method failed for the Transcript InputStream: " + Exceptions.printStackTrace(e));
							}
							}
						}
						else if (result.getResultType() == ContentConversionResult.ResultType.UNABLE)
						{
							String msg = "The Conversion Handler is unable to convert the content for document " +
					        	doc.getObjectReference().getObjectIdentity() +
					        	" content element sequence number " + esn + " to a transcript."+
					        	noRetryMsg;
							sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
							++failedNoRetryCount;
							if (hcc.isDetailTraceEnabled())
							{
								hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
							}
							continue;
						}
						else if (result.getResultType() == ContentConversionResult.ResultType.DEFERRED)
						{
							// set deferral data, delay
							byte[] deferralData = result.getDeferralData();
							int deferralDelay = result.getDeferralDelay();

							// A deferral without data is treated as a retryable failure instead of
							// a deferral.
							if (deferralData == null || deferralData.length == 0)
							{
								String msg = "The Conversion Handler reported the conversion of document " +
								      doc.getObjectReference().getObjectIdentity() +
								      " content element sequence number " + esn +
								      " as deferred, but returned no deferral data."+
								      retryMsg;
								sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg);
								++failedCount;
								if (hcc.isDetailTraceEnabled())
								{
									hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
								}
								continue;
							}
							// setDeferral hands the delay and data to the sweep item. On a later
							// pass, a positive deferral count with deferral data on the request
							// selects resume above.
							sweepItems[i].setDeferral(deferralDelay, deferralData);
							++deferredCount;

							continue;
						}
						else if (result.getResultType() == ContentConversionResult.ResultType.ABANDONED)
						{
							String msg = "The Conversion Handler abandoned the transcript conversion for document " +
							    doc.getObjectReference().getObjectIdentity() +
							    " content element sequence number " + esn + "."+
							    retryMsg;
							// ABANDONED is the last branch and needs no continue, because the loop
							// body ends after it.
							sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg);
							++failedCount;
							if (hcc.isDetailTraceEnabled())
							{
								hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
							}
						}
					}
					else
					{
						// Reached when neither the request nor the sweep default supplied
						// settings, or when a referenced settings object could not be fetched.
						String msg = "No value is set for the RmsTranscriptionSettings property in the request or subscription. The request will not be retried.";
						sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
						++failedNoRetryCount;
						if (hcc.isDetailTraceEnabled())
						{
							hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
						}
						continue;
					}
				}
				else
				{
					String msg = "No value is set for the RmsInputDocument property in the transcription request. The request will not be retried.";
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
					++failedNoRetryCount;
					if (hcc.isDetailTraceEnabled())
					{
						hcc.traceDetail("TranscriptionRequestHandler.processSweepQueueObjects: "+msg);
					}
				}
			}
			catch(Exception e)
			{
				// Only a missing object is treated as completed. Any other exception, including
				// failures from casts, property access and the annotation save, becomes a
				// retryable FAILED outcome.
				if ( (e instanceof EngineRuntimeException) &&
					 (((EngineRuntimeException)e).getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) )
				{
					if (hcc.isSummaryTraceEnabled())
					{
						StringBuilder sb = new StringBuilder();
						sb.append("TranscriptionRequestHandler.processSweepQueueObjects: The document ");
						if (docReference != null)
						{
							sb.append(docReference.toString()+" ");
						}
						sb.append("referenced in the transcription request was not found, the request will be deleted.");
						hcc.traceSummary(sb.toString());
					}
					// this will cause the request to be deleted
					sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,
							"sweep item handled by processSweepQueueObjects: document object not found");
					++processedCount;
					continue;
				}
				else
				{
					String msg = "An unexpected exception occurred processing the queue sweep object."+retryMsg;
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg + ", Error: " + e.getMessage());
					++failedCount;
					hcc.logError(msg + ", " + Exceptions.printStackTrace(e));
				}
			}
		}

		// The summary counts this batch only. Its conversion duration leaves out conversions that
		// threw.
		if (hcc.isSummaryTraceEnabled())
        {
        	long endTime = System.currentTimeMillis();
        	StringBuilder sb = new StringBuilder();
        	sb.append("TranscriptionRequestHandler Sweep Queue batch, size: " + sweepItems.length);
        	sb.append(", processed: " + processedCount);
        	sb.append(", deferred: "+deferredCount);
        	sb.append(", failed: "+failedCount);
        	sb.append(", failed (no retry): "+failedNoRetryCount);
        	sb.append(", duration: "+(endTime-startTime)+" ms");
        	sb.append(", conversions attempted: "+convertCount);
        	sb.append(", conversions duration: "+convertDuration+" ms.");
    		hcc.traceSummary(sb.toString());
        }

		// Clearing here resets duplicate detection for the next batch handled by this instance.
		batchItems.clear();
	}

	private Annotation findMatchingAnnotation(ObjectStore os,
			Document doc, Integer esn, String locale)
	{
		// make sure all of the annotations are fetched for this document.
		PropertyImpl annotProp = (PropertyImpl)doc.getProperties().get("Annotations");
		// Annotations are fetched only when the property holds neither a loaded value nor
		// NO_VALUE, such as a reference. The filter loads the three properties the loop compares.
		if (annotProp.getState() != PropertyState.VALUE && annotProp.getState() != PropertyState.NO_VALUE )
		{
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(0, null, null, "AnnotatedContentElement", null);
			pf.addIncludeProperty(0, null, null, "RmsTranscriptionLocale", null);
			pf.addIncludeProperty(0, null, null, "RmsIsAutoGenerated", null);
			doc.fetchProperty("Annotations", pf);
		}

		ObjectStoreCache osc = null;
        Iterator<Annotation> annotSet = doc.get_Annotations().iterator();
        while(annotSet.hasNext())
        {
            Annotation anno = annotSet.next();
        	// The store's metadata cache is obtained lazily, only once an annotation exists.
        	if (osc == null)
	        {
	        	osc = ObjectStoreCache.getObjectStoreCache(os.getObjectReference().getObjectIdentity());
	        }
        	ClassInfo annotci = osc.getClassInfo(anno.getObjectReference().getClassIdentity());

        	// The symbolic name must match exactly, so annotations of any other class, subclasses
        	// included, are skipped.
        	if ( !annotci.getSymbolicClassName().equals("RmsTranscriptAnnotation") )
        	{
        		continue;
        	}
        	Integer annoESN = anno.get_AnnotatedContentElement();
        	// A null requested sequence number matches no annotation.
        	if (esn == null || annoESN == null || !esn.equals(annoESN))
        	{
        		continue;
        	}
        	String annoLocale = anno.getProperties().getStringValue("RmsTranscriptionLocale");
    		// Locales match ignoring case, and null matches only null. For example, "en-US"
    		// matches "EN-us", while a null locale does not match "en" and "en" does not match
    		// null.
    		if ( (locale != null && !locale.equalsIgnoreCase(annoLocale)) ||
    			 (annoLocale != null && !annoLocale.equalsIgnoreCase(locale) ))
    		{
    			continue;
    		}
    		// The first match in iteration order is returned.
    		return anno;
        }
        return null;

	}
	/**
	 * Processes a batch of objects specified in a CmCustomSweepJob. A transcription request is created
	 * for each content element of the target documents that can be converted.<br>
	 * The RmsTranscriptionSettings property of the CmCustomSweepJob object supplies the conversion settings.
	 * 
	 * @param sweepObject  reference to the CmCustomSweepJob
	 * @param sweepItems   array of transcription sweep items
	 */
	private void processSweepJobObjects(CmCustomSweepJob sweepObject,
			SweepItem[] sweepItems)
	{
		CmContentConversionSettings ccs = null;

		UpdatingBatch ub = null;
		Domain domain = Factory.Domain.getInstance(sweepObject.getConnection(), null);
		ObjectStore os  = Factory.ObjectStore.getInstance(domain, sweepObject.getObjectReference().getObjectStoreIdentity());

		// The job's RmsTranscriptionSettings are resolved like a request's: value first, then
		// cached copy, then fetch with caching.
		if (sweepObject.getProperties().isPropertyPresent("RmsTranscriptionSettings"))
        {
		    PropertyImpl settingsProp =
		        (PropertyImpl)sweepObject.getProperties().get("RmsTranscriptionSettings");
            if (settingsProp.getState() == PropertyState.VALUE)
            {
                ccs = (CmContentConversionSettings) settingsProp.getObjectValue();
            }
            if ( (null == ccs) && (settingsProp.getState() == PropertyState.REFERENCE) )
            {
                Id ccsId = new Id(settingsProp.getObjectReference().getObjectIdentity());
                CCSCacheEntry cacheEntry = (CCSCacheEntry)ccsCache.find(ccsId);
                if ( cacheEntry != null )
                {
                    ccs = (CmContentConversionSettings)cacheEntry.getValue();
                }
            }
            if ( ccs == null )
            {
                ccs = fetchSettings(settingsProp);
                if ( ccs != null )
                {
                    // if necessary try to add to cache
                    ccsCache.add(new CCSCacheEntry(ccs));
                }
            }
        }

		// Without settings the whole batch fails before any item gets an outcome, and onSweep
		// wraps the exception.
		if (ccs == null)
		{
			// no conversion settings for this job, throw an exception.
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CONVERSION_SETTINGS_NOT_FOUND, sweepObject.get_DisplayName());
		}

		BatchItemHandle bih = null;

		int failedCount = 0;
		int failedNoRetryCount = 0;
		int processedCount = 0;

		long startTime = System.currentTimeMillis();

		for (int i = 0; i < sweepItems.length; i++)
		{
			// Same per-item context refresh and shutdown abort as the queue path.
			hcc = HandlerCallContext.getInstance();
			if (hcc == null || hcc.isShuttingDown())
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED,
						null,
						ExceptionContext.E_HANDLER_SHUTDOWN,
						new Object[]{ this.getClass().getSimpleName()});
			}

			try
			{
				// only Document targets can get transcription requests
				IndependentlyPersistableObject ipo = sweepItems[i].getTarget();
				// Targets that are not documents fail without retry, since requests are created
				// only for documents.
				if (!(ipo instanceof Document))
				{
					String msg = "No transcription request created for " +
					ipo.getObjectReference().getObjectIdentity() +
					", the sweep item target object is not a Document."+
					noRetryMsg;
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, msg);
					++failedNoRetryCount;
					if (hcc.isDetailTraceEnabled())
					{
						hcc.traceDetail("TranscriptionRequestHandler.processSweepJobObjects: "+msg);
					}
					continue;
				}
				// insert the TranscriptionRequests of this document in a batch
				ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);

				bih = insertRequests(os, ub, (Document)ipo, ccs);
				// A failed add gives FAILED, and nothing is saved for the document. Pending work
				// is saved and gives PROCESSED, or FAILED if updateBatch throws. No pending work,
				// for example no convertible element, still gives PROCESSED.
				if (bih != null && bih.hasException())
				{
					// there was some failure during addition of queue action
					EngineRuntimeException ere = bih.getException();
					String msg = "A failure occurred creating transcription request for " +
							ipo.getObjectReference().getObjectIdentity() + retryMsg;
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg + ", Error: " + ere.getMessage());
					++failedCount;
					hcc.logError(msg + ", " + Exceptions.printStackTrace(ere));
				}
				else if (ub.hasPendingExecute())
				{
					try
					{
						ub.updateBatch();
						sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,
								"sweep item handled by processSweepJobObjects request created");
						++processedCount;
					}
					catch(EngineRuntimeException e)
					{
						String msg = "UpdateBatch failed, "+retryMsg;
						sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg + ", Error: " + e.getMessage());
						++failedCount;
						hcc.logError(msg + ", " + Exceptions.printStackTrace(e));
					}
				}
				else
				{
					sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED,
							"sweep item handled by processSweepJobObjects request not created");
					++processedCount;
				}

			}
			catch(Exception e)
			{
				// Any other exception, for example from fetching content elements, fails the item
				// with retry.
				String msg = "Unexpected failure occurred."+retryMsg;
				sweepItems[i].setOutcome(SweepItemOutcome.FAILED, msg + ", Error: " + e.getMessage());
				++failedCount;
				hcc.logError(msg + ", " + Exceptions.printStackTrace(e));
			}
		}

		if (hcc.isSummaryTraceEnabled())
        {
        	long endTime = System.currentTimeMillis();
        	StringBuilder sb = new StringBuilder();
        	sb.append("TranscriptionRequestHandler Sweep Job batch, size: " + sweepItems.length);
        	sb.append(", processed: " + processedCount);
        	sb.append(", failed: "+failedCount);
        	sb.append(", failed (no retry): "+failedNoRetryCount);
        	sb.append(", duration: "+(endTime-startTime)+" ms.");
        	hcc.traceSummary(sb.toString());
        }
	}

	/**
	 * Adds one RmsTranscriptionRequest per ContentTransfer element whose content type has a
	 * conversion available for the settings' class. It stops at the first failed add and returns
	 * that handle; otherwise it returns null, including when nothing was added. Callers use
	 * hasPendingExecute to tell those cases apart. Nothing is saved here.
	 */
	private BatchItemHandle insertRequests(ObjectStore os, UpdatingBatch ub,
			Document doc, CmContentConversionSettings ccs)
	{
		// make sure that the required properties are available.
		EngineObjectImpl eoi = (EngineObjectImpl)doc;
		// For a stored document, the content element list is fetched when it is absent or not a
		// loaded value. A new document's in-memory properties are used as they are.
		if( !eoi.isNew() )
		{
			// verify the required properties are (still) fetched.
			if (!doc.getProperties().isPropertyPresent("ContentElements") ||
				!doc.getProperties().get("ContentElements").getState().equals(PropertyState.VALUE))
			{
				doc.fetchProperty("ContentElements", insertRequestPF);
			}
		}

		ContentElementList cel = null;
		// check and see if any of the content elements are instances of ContentTransfer.
		// if no content transfers then no transcript can be generated.
		BatchItemHandle bih = null;
		if (doc.getProperties().isPropertyPresent("ContentElements"))
		{
			cel = doc.get_ContentElements();
		}

		// if the document has no content elements then processing is complete
		if (cel != null && cel.size() > 0)
		{
			// if the document has elements but none of them are a ContentTransfer,
			// then no transcript can be generated from this, and processing is complete
			boolean bNoContentTransfer = true;

			// Elements other than ContentTransfer are skipped. The detail trace below appears only
			// when every element is of that kind.
			for (int i = 0; i < cel.size(); i++)
			{
				ContentElement ce = (ContentElement)cel.get(i);
				if (ce instanceof ContentTransfer)
				{
					bNoContentTransfer = false;
					String contType = ce.get_ContentType();
					// Availability is checked per element. For example, two "application/pdf"
					// elements each get their own request when that conversion is available.
					if (hcc.getContentConversionServices().isConversionAvailable(os, contType, ccs.getClassName(), true))
					{
						// insert a request
						Integer esn = ce.get_ElementSequenceNumber();
						CmAbstractQueueEntry request =
							createTranscriptionRequestInstance(os, doc, esn, contType, ccs);
						if (request != null)
						{
							// A successful add leaves its handle in bih, but the method still
							// returns null at the end.
							bih = ub.add(request, null);
							// if insertion failed (first one to fail) give up on this batch
							if (bih.hasException())
							{
								return bih;
							}
						}
						else
						{
							hcc.logError("Failed to create request for Document " + doc.getObjectReference().getObjectIdentity());
						}
					}
					else
					{
						// contains on ConcurrentHashMap tests values, and each entry maps a type
						// to itself, so this acts as a key lookup. The check and the put are
						// separate steps, so concurrent calls may log the same type more than
						// once.
						if (!alreadyLoggedErrorForType.contains(contType))
						{
							hcc.logError("Transcription Request was not created for document " +
								doc.getObjectReference().getObjectIdentity() +
								", content element sequence number " +
								ce.get_ElementSequenceNumber() +
								", content type " + contType +
								".  No content conversion handler available.  Verify that the content conversion handler is configured for " +
								contType + " and enabled on the object store.");
							alreadyLoggedErrorForType.put(contType,contType);
						}
					}
				}
			} // end for

			if (bNoContentTransfer)
			{
				if (hcc.isDetailTraceEnabled())
				{
					hcc.traceDetail("TranscriptionRequestHandler.insertRequests: Transcript not created for Document " +
							doc.getObjectReference().getObjectIdentity() +
							" none of the content elements is an instance of ContentTransfer.");
				}
			}
		}
		else
		{
			if (hcc.isDetailTraceEnabled())
			{
				hcc.traceDetail("TranscriptionRequestHandler.insertRequests: Transcript not created for Document " +
						doc.getObjectReference().getObjectIdentity() +
						" document has no content elements.");
			}
		}

		return null;
	}

	/**
	 * Create a transcription request instance.
	 * 
	 * @param os  object store 
	 * @param doc	document reference
	 * @param esn element sequence number
	 * @param ct  content type
	 * @param ccs	content conversion settings
	 */
	private CmAbstractQueueEntry createTranscriptionRequestInstance(ObjectStore os,
			Document doc, Integer esn, String ct, CmContentConversionSettings ccs)
	{
		// Builds an unsaved RmsTranscriptionRequest that points at the document, the element and
		// the settings. insertRequests adds it to the batch that saves it.
		CmAbstractQueueEntry request =
			Factory.CmAbstractQueueEntry.createInstance(os, "RmsTranscriptionRequest");
		request.getProperties().putValue("RmsInputDocument", doc);
		request.getProperties().putValue("RmsElementSequenceNumber", esn);
		request.getProperties().putValue("RmsTranscriptionSettings", ccs);
		return request;
	}

	private void updatePCHCounters()
	{
		if (PCH.isRunning)
		{
		}
	}

	/**
	 * Copies into the annotation each property of the annotation's class that the settings object
	 * also has, that is writable and not system owned, and that holds a dirty value on the
	 * settings. The data type and cardinality must also match.
	 */
	private static void copyConversionSettingsProps(ObjectStore os,
			CmContentConversionSettings settings, Annotation annot)
	{
		ObjectStoreCache osc =
			ObjectStoreCache.getObjectStoreCache(os.getObjectReference().getObjectIdentity());

		ClassInfo annotci = osc.getClassInfo(annot.getObjectReference().getClassIdentity());
		ClassInfo settingsci = osc.getClassInfo(settings.getObjectReference().getClassIdentity());

		for (int i = 0; i < annotci.getNumProperties(); i++)
		{
			PropertyInfo annotpi = annotci.getPropertyInfo(i);
			if (settings.getProperties().isPropertyPresent(annotpi.getSymbolicPropertyName()) == false ||
				annotpi.isReadOnly() || annotpi.isSystemOwnedProperty())
			{
				continue;
			}
			PropertyImpl settingsProp = (PropertyImpl)settings.getProperties().get(annotpi.getSymbolicPropertyName());
			if (settingsProp.getState() == PropertyState.NO_VALUE || settingsProp.isDirty() == false)
			{
				continue;
			}
			// The settings property info is found through the annotation property's primary Id. A
			// property that differs in data type or cardinality, such as string versus integer, is
			// skipped.
			PropertyInfo settingspi = settingsci.getPropertyInfo(annotpi.getPrimaryId());
			if (annotpi.getDataType() != settingspi.getDataType() ||
				annotpi.getCardinality() != settingspi.getCardinality())
			{
			    continue;
			}
			
			((PropertiesImpl)annot.getProperties()).putObjectValue(annotpi.getSymbolicPropertyName(),
					settingsProp.getInstanceValue());
		}
	}

	/**
     * This method attempts to find a content conversion settings object for the subscription
     */
    private static CmContentConversionSettings getCCSFromSubscription(ObjectStore os, Id subscriptionId)
    {
        // The subscription map and the cache are checked first. On a miss the subscription is
        // fetched with settingsPF and its referenced settings are fetched, then both the mapping
        // and the cache entry are recorded. Returns null when the subscription has no settings
        // reference.
        Id ccsId = subscriptionSettingLookup.get(subscriptionId);
        CmContentConversionSettings ccs = null;

        CCSCacheEntry cacheEntry = (CCSCacheEntry)ccsCache.find(ccsId);
        if ( cacheEntry != null )
        {
            ccs = (CmContentConversionSettings)cacheEntry.getValue();
        }
        if ( ccs == null )
        {
            Subscription transcriptionSubscription =
                Factory.Subscription.fetchInstance(os, subscriptionId, TranscriptionRequestHandler.settingsPF);
            if ( transcriptionSubscription.getProperties().isPropertyPresent("RmsTranscriptionSettings") )
            {
                ccs = fetchSettings((PropertyImpl) transcriptionSubscription.getProperties().get("RmsTranscriptionSettings"));

                // update subscription lookup and add to cache
                if ( ccs != null )
                {
                    subscriptionSettingLookup.put(subscriptionId, ccs.get_Id());
                    ccsCache.add(new CCSCacheEntry(ccs));
                }
            }
        }
        return ccs;
    }

	/**
	 * Fetches the settings a property refers to, with their own class and values (a reference names
	 * only the property's required class), or returns null when the property has no value.
	 */
	private static CmContentConversionSettings fetchSettings(PropertyImpl settingsProp)
	{
		ObjectReference ref = settingsProp.getObjectReference();
		return ref == null ? null : (CmContentConversionSettings) IndependentClassRetriever.getObject(ref, null, null, null, false, false);
	}

	/**
	 * This class contains information to uniquely identify a transcription request.
	 */
	private static class BatchItem
	{
		private Id documentId = null;
		private Integer elememntSequenceNumber = null;
		private String outputContentType = null;
		private String transcriptLocale = null;

		BatchItem(Id docId, Integer elemSeqNbr, String outputContentType, String locale)
		{
			this.documentId = docId;
			this.elememntSequenceNumber = elemSeqNbr;
			this.outputContentType = outputContentType;
			this.transcriptLocale = locale;
		}

		@Override
		public int hashCode()
		{
			// Combines the four key parts with 17 and 37. For sequence number 2 the start is 19;
			// each step multiplies by 37 and adds the next part's hash, or 0 for null. The
			// sequence number must not be null here.
			int result = 17 + elememntSequenceNumber.intValue();
			result = 37 * result + (documentId != null ? documentId.hashCode() : 0);
			result = 37 * result + (outputContentType != null ? outputContentType.hashCode() : 0);
			result = 37 * result + (transcriptLocale != null ? transcriptLocale.hashCode() : 0);

			return result;
		}

		@Override
		public boolean equals(Object o)
		{
			// Two items are equal when the document Id, the element sequence number, the output
			// content type and the locale all match.
			if (this == o) return true;
			if (!(o instanceof BatchItem)) return false;
			BatchItem other = (BatchItem)o;
			// Document Id and sequence number are compared directly. Content type and locale are
			// compared null-safe, so null equals only null, and the locale comparison is case
			// sensitive.
			if (!documentId.equals(other.documentId))
			{
				return false;
			}
			if (!elememntSequenceNumber.equals(other.elememntSequenceNumber))
			{
				return false;
			}
			if (outputContentType == null ? other.outputContentType != null : !outputContentType.equals(other.outputContentType))
			{
				return false;
			}
			if (transcriptLocale == null ? other.transcriptLocale != null : !transcriptLocale.equals(other.transcriptLocale))
			{
				return false;
			}
			return true;
		}
	}

	/**
     * This class is used to temporarily cache Content Convert Settings objects 
     */
    private static class CCSCacheEntry extends CacheEntry
    {
        /**
         * The settings object is both the cached value and, through get_Id, the source of the
         * entry's identity.
         */
        CmContentConversionSettings ccs;

        public CCSCacheEntry(CmContentConversionSettings ccs)
        {
            this.ccs = ccs;
        }

        /**
         * Supplies the settings object's Id, the same kind of key the callers pass to
         * ccsCache.find.
         */
        public Object getId()
        {
            return ccs.get_Id();
        }

        @Override
        public Object getValue()
        {
            return ccs;
        }
    }
}
