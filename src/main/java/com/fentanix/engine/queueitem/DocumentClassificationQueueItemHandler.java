package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.DocumentClassificationQueueItem;
import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.DocClassificationStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.api.events.Action;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ClassifyCompleteEventImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.EventPersister;
import com.fentanix.engine.persist.SubscribablePersister;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * DocumentClassificationQueueItemHandler
 * 
 */
public class DocumentClassificationQueueItemHandler extends QueueItemHandler
{
    public static final String SCRIPT_FUNCTION_CLASSIFY = "classify";
    
    private static final Logger gLogger = Logger.getLogger(DocumentClassificationQueueItemHandler.class, SubSystem.AsynchronousProcessing);

    /*
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.queueitem.QueueItemHandler#execute(com.fentanix.api.admin.QueueItem,com.fentanix.api.util.Id)
     */
    protected void execute(QueueItem qi, Id objectStoreId)
    {
    	boolean traceSummaryEnabled = gLogger.isSummaryTraceEnabled();
    	boolean traceModerateEnabled = gLogger.isModerateTraceEnabled();
    	
    	// Declared outside the try so the catch block can tell how far processing got.
    	// serializedDoc stays null until fetched and classifyCompleteEvent until the save
    	// succeeded. These decide whether a failure event is posted and the status is marked.
    	Document serializedOriginalDoc = null;
        Document serializedDoc = null;
        ClassifyCompleteEventImpl classifyCompleteEvent = null;
        ObjectStoreCache oscache = null;
        
        try 
        {
    		if (traceSummaryEnabled) {
	    		String message = MessageFormat.format("Start classification for QueueItem={0}, RetryCount={1}.", qi.get_Id(), qi.get_RetryCount());
	    		gLogger.traceSummary("========================================");
	    		gLogger.traceSummary(message);
    		}

    		DocumentClassificationQueueItem dcQueueItem = (DocumentClassificationQueueItem) qi;
            
            // Get the queued document object.
            EngineObjectImpl eoi = (EngineObjectImpl) dcQueueItem;
            ObjectReferenceBase objRef = eoi.getObjectReference();
            PropertyEngineObject queuedObject = (PropertyEngineObject) dcQueueItem.getProperties().get("QueuedObject");
            
            // Get the target document object that we want to classify.
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(0, null, null, "Id", null);
            pf.addIncludeProperty(0, null, null, "ContentElements", null);
            pf.addIncludeProperty(0, null, null, "MimeType", null);
            // ContentType gets a recursion of 1, unlike the others, so it is fetched one level
            // down through ContentElements as well.
            pf.addIncludeProperty(1, null, null, "ContentType", null);
            // Both fetches use the same filter, so the original copy holds exactly the properties
            // that classification may change.
            serializedDoc = (Document) queuedObject.fetchIndependentObject(pf);
            
            // Keep a copy of the classification document object before it is modified.
            // 
            // The serialized document object is obtained separately so that 
            // the two object don't have to point to the same object cache's engine object.
            serializedOriginalDoc = (Document) queuedObject.fetchIndependentObject(pf);
            
            // Try to get a DB connection for this objectstore 
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
    
            // If the target document object does not exist then it'd have been deleted
            if(serializedDoc == null)
            {
                // serializedDoc is null here, so the status is not updated; the failure is only
                // logged as an error. The queue item id replaces the missing document id in the
                // message. Returning normally means no exception reaches the caller.
                LogAndUpdateClassificationFailure(dbContext, objectStoreId, serializedDoc, false,
                                                  ExceptionCode.CLASSIFY_DOCUMENT_NOT_FOUND, dcQueueItem.get_Id());
                return;
            }
            
            if (traceSummaryEnabled) {
            	gLogger.traceSummary("Loaded document object with id: " + serializedDoc.get_Id());
            }

            // Get the objectstore cache for this object store.
            oscache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
            
            // If the target document object has no content element.
            ContentElementList cel = serializedDoc.get_ContentElements();
            // Returns without throwing, and the status is written through dbContext, inside the
            // current transaction.
            if(cel == null || cel.isEmpty())
            {
                // Content element might be added later, so this is only logged as a warning.
                LogAndUpdateClassificationFailure(dbContext, objectStoreId, serializedDoc, true, 
                                                  ExceptionCode.CLASSIFY_NO_CONTENT_TO_CLASSIFY, serializedDoc.get_Id());
                return;
            }

            // If the target document object's mimetype is not known, exit.
            String mimeType = serializedDoc.get_MimeType();
            if(mimeType == null || mimeType.length() == 0)
            {
                // Without a mimetype no classification action can be chosen,
                // so this is only logged as a warning.
                LogAndUpdateClassificationFailure(dbContext, objectStoreId, serializedDoc, true,
                                                  ExceptionCode.CLASSIFY_UNKNOWN_MIME_TYPE, serializedDoc.get_Id());
                return;
            }

            if (traceSummaryEnabled) {
            	gLogger.traceSummary("Document object mimeType is " + mimeType);
            	gLogger.traceSummary("Retrieving class name and script text");
            }
            
            // Find an cache-qualified Action
            Action action = ActionCache.getActionByMimeType(objectStoreId, mimeType);
            if(action == null)
            {
                // Thrown inside the try, so the outer catch marks the document's classification as
                // failed.
                throw new EngineRuntimeException(ExceptionCode.CLASSIFY_ACTION_NOT_FOUND, mimeType);
            }
            String actionName = action.get_ProgId();
            if (traceSummaryEnabled) {
            	gLogger.traceSummary("Calling " + actionName);
            }
            try
            {
                Object brokerObj = HandlerFactory.getHandler(DocumentClassifier.class,action,objectStoreId);
                DocumentClassifier documentClassifier = (DocumentClassifier) brokerObj;
                documentClassifier.classify(serializedDoc);
                if (traceSummaryEnabled) {
                	gLogger.traceSummary("Succeeded calling " + actionName);
                }
            }
            catch(Exception inex)
            {
                if (traceSummaryEnabled) {
                	gLogger.traceSummary("Failed calling " + actionName);
                }
                // Rethrown as is; the outer catch wraps anything that is not an
                // EngineRuntimeException as CLASSIFY_HANDLER_THREW.
                throw inex;
            }
            
            if (traceSummaryEnabled) {
            	gLogger.traceSummary("Updating document classficiation status to " + DocClassificationStatus.CLASSIFICATION_COMPLETE);
            }
            
            // Checks are switched off only around the status change and save. The finally switches
            // them back on even when save throws, so later work in this call context is checked
            // again.
            try {
            	// Disable security and propery access checking before updating the document object.
            	CallState.getCallContext().setSecurityCheckingDisabled(true);
            	CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);

            	// Set the classification status to complete.
            	// Save the target document object.
            	DocumentImpl serializedDocImpl = (DocumentImpl) serializedDoc;
            	serializedDocImpl.set_ClassificationStatus(DocClassificationStatus.CLASSIFICATION_COMPLETE);
            	
            	if (traceSummaryEnabled) {
            		gLogger.traceSummary("Saving target document.");
            	}
            	serializedDoc.save(RefreshMode.REFRESH);            	
            }
            finally
            {
            	// Make sure the security and propery access checking are enabled again.
                CallState.getCallContext().setSecurityCheckingDisabled(false);
                CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(false);
            }
            
            // Fire the audit and audit log it if that failed, but otherwise continue with the classification.
            classifyCompleteEvent = 
            	EventPersister.createClassifyCompleteEventInstance(dcQueueItem.getObjectStore());
            
            // Use the queued document object as the source object of the event.
            SubscribablePersister.initializedEvent(classifyCompleteEvent,
                                                   serializedDoc,
                                                   Constants.Class_ClassifyCompleteEvent,
                                                   oscache,
                                                   serializedOriginalDoc); // Document object prior to change.

            try
            {
                // A null exstatus posts the event as a success. Any error is only logged, so a
                // failed audit never undoes the saved classification.
                SubscriptionProcessor.postEvent(classifyCompleteEvent, null, oscache, true);
            }
            catch(Throwable th)
            {
                // Ignore exception log it and continue with classification.
                gLogger.error("Failed to audit ClassifyCompleteEvent!", th);
            }

            // If this throws, the outer catch posts the same event again, now with the failure
            // code, because classifyCompleteEvent is already set. It then also registers the
            // failure status, even though the document was already saved.
            fireClassifyCompleteEvent(objectStoreId, oscache, serializedDoc, classifyCompleteEvent);
            
    		if (traceSummaryEnabled) {
	    		String message = MessageFormat.format("Done with classification for QueueItem={0}, RetryCount={1}.", qi.get_Id(), qi.get_RetryCount());
	    		gLogger.traceSummary(message);
	    		gLogger.traceSummary("========================================");
    		}
        }
        catch(Exception ex)
        {
    		if (traceSummaryEnabled) {
    			// Guarded so that a failing trace call cannot replace the exception being handled.
    			try {
    				gLogger.traceSummary("Failed executing classification");
    			}
    			catch(Throwable th) {}
    		}

   			// If the error code originated from within the handler, don't change it.
    		EngineRuntimeException erex = null;
            if (ex instanceof EngineRuntimeException) {
            	erex = (EngineRuntimeException) ex;
            }
            else {
            	erex = new EngineRuntimeException(ex, ExceptionCode.CLASSIFY_HANDLER_THREW, null);
            }
            
            // Fire the audit and audit log it if that failed, but otherwise continue with the exception handling.
            try
            {
            	// classifyCompleteEvent is set only after the save succeeded, so failures before
            	// that point post no event.
            	if(classifyCompleteEvent != null && oscache != null)
            	{
        			// Mark the failure status in classification complete event.
            		// Pass the classification failure exception code as the exstatus parameter.
            		SubscriptionProcessor.postEvent(classifyCompleteEvent, erex.getExceptionCode(), oscache, true);
            	}
            }
            catch(Throwable th)
            {
                // Ignore exception log it and continue the exception handling that will change the
            	// classification status and rethrow the exception.
                gLogger.error("Failed to audit ClassifyCompleteEvent!", th);
            }
            
            try {
            	// If a failure occurred, register an update of the classification status
            	// to be done in a separate transaction.
	            if(objectStoreId != null && serializedDoc != null) {
            		// Runs only when the document was fetched, since a missing document has no row
            		// to mark. The update is registered rather than run here, so it still takes
            		// effect if the current transaction rolls back because of the rethrow below.
            		updateClassificationStatusToFailure(objectStoreId, serializedDoc.get_Id());
	            }
            }
            catch(Throwable th)
            {
            	// Ignore exception and throw the original exception.
            	gLogger.error("Failed updating document classification status", th);
            }

            // Every failure path ends here with the original or wrapped exception, after the
            // best-effort audit and status steps.
            throw erex;
        }
    }

    /**
     * Fire the ClassifyCompleteEvent to the subscriptions of the document's class.
     * 
     * @param objectStoreId
     * @param objCache
     * @param document
     * @param evt
     * @throws Exception
     */
    private void fireClassifyCompleteEvent(Id objectStoreId,
                                           ObjectStoreCache objCache,
                                           IndependentObject document,
                                           ObjectChangeEvent evt) throws Exception
    {
        DBStatementList subStmtList = null;
        try
        {
            // Include the source object into the properties collection of the event.
            ((ObjectChangeEventImpl) evt).getPropertiesImpl().putValue("SourceObject", document);

            // The class of the document picks which subscriptions receive the event.
            ClassInfo classInfo = objCache.getClassInfo(document.getObjectReference().getClassIdentity());
            
            // Preprocess and postprocess the event.
            ArrayList eventList = new ArrayList();
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);            
            // Preprocess the subscriptions into a statement to be executed
            // along with the current transaction.
            SubscriptionProcessor subProc = new SubscriptionProcessor();
            eventList.add(evt);
            // A null statement means there is nothing to run with the transaction. subStmtList
            // then stays null and postProcessSubscriptions receives null.
            DBStatement subStatement = subProc.preProcessSubscriptions(dbContext, document, eventList, classInfo);
            if (subStatement != null) {
                subStmtList = new DBStatementList(dbContext);
                subStmtList.addStatement(subStatement);
            }
            // Postprocess the subscriptions with the collected statements.
            subProc.postProcessSubscriptions(dbContext, subStmtList, eventList, classInfo);
            
        }
        catch(Exception e)
        {
            // Logged here and rethrown, so execute's catch still handles the failure.
            gLogger.error("Failed to fire classify complete event!", e);            
            throw e;
        }
        finally
        {
        	// Close errors are ignored so they cannot mask an exception thrown from the try.
        	try {
        		if(subStmtList != null) {
        			subStmtList.close();
        		}
        	}
        	catch(Throwable th) {
        		// Ignore.
        	}
        }
    }

    /**
     * Logs the specified exception and updates the classification status to failure.
     * @param dbCtx
     * @param objStoreId
     * @param doc
     * @param isWarning
     * @param exCode 
     * @param exCodeArg
     */
    private void LogAndUpdateClassificationFailure(DBContext dbCtx, Id objStoreId,
                                                   Document doc, boolean isWarning,
                                                   ExceptionCode exCode, Object exCodeArg)
    {
        // exCodeArg must be non-null; every caller passes an id.
        EngineRuntimeException ere = new EngineRuntimeException(exCode, exCodeArg.toString());
        
        // Log as a warning or as an error, depending on the caller.
        if(isWarning) {
            gLogger.warn("Document classification failed.", ere);            
        }
        else {
            gLogger.error("Document classification failed.", ere);            
        }

        if(objStoreId != null && doc != null) {
             // The status is written in the caller's dbCtx, inside the current transaction, with
             // the same value 3 that updateClassificationStatusToFailure uses.
             updateClassificationStatus(dbCtx, doc.get_Id(), 3);
        }
    }
    
    /**
     * Registers an update of the classification status to failure, done in a separate transaction.
     * 
     * @param objStoreId
     * @param objId
     */
    private void updateClassificationStatusToFailure(Id objStoreId, Id objId)
    {
        MarkClassificationAsFailed mcaf = new MarkClassificationAsFailed(objStoreId, objId, 3);        
        TransactionListener.register("DocumentClassification_" + objStoreId, null, mcaf);
    }

    /**
     * Updates document classification status.
     *
     * @param dbContext
     * @param objId
     * @param classificationStatus
     */
    public static void updateClassificationStatus(DBContext dbContext, Id objId, int classificationStatus)
    {
    		String message = MessageFormat.format("Updating document classification status to {0} after main transaction is done.", new Integer(classificationStatus));
            gLogger.traceSummary(message);
            
            DBStatement stmt = new DBStatement(dbContext);
            
            final String CLASSIFICATION_STATUS_UPDATE = 
                "UPDATE " + 
                stmt.getQualifiedDBObjectName("DocVersion") +
                " SET classification_state = ? " +
                " WHERE object_id = ? ";
            
            stmt.addSQL(CLASSIFICATION_STATUS_UPDATE);
            stmt.addInBinding(new Integer(classificationStatus));
            stmt.addInBinding(objId);

            // Execute the update.
            DBResult result = stmt.execute();
            // Read before close, since the result is not used afterwards.
            int updateCount = result.getUpdateCount();
            result.close();
            
            if (gLogger.isDetailTraceEnabled()) {
            	gLogger.traceDetail("Update count = " + updateCount);
            }
            
            // The extra read-back runs only with moderate tracing on, and is used only for the
            // trace message.
            if (gLogger.isModerateTraceEnabled()) {
	            DBStatement selectStmt = new DBStatement(dbContext);
	            
	            final String CLASSIFICATION_STATUS_SELECT = 
	                "SELECT object_id, classification_state FROM " + 
	                selectStmt.getQualifiedDBObjectName("DocVersion") +
	                " WHERE object_id = ? ";
	            
	            selectStmt.addSQL(CLASSIFICATION_STATUS_SELECT);
	            selectStmt.addInBinding(objId);
	
	            DBResult selectResult = selectStmt.execute();
	            if (selectResult != null && selectResult.nextRow()) {
	                gLogger.traceModerate("Classification status for document object " + selectResult.getId(0) + " is " + selectResult.getInteger(1));
	            }
	            else {
	            	gLogger.traceModerate("Document object for " + objId.toString() + " does not exist.");
	            }
	            selectResult.close();
            }
            
            // Report an error if the update count is not 1.
            if(updateCount != 1) {
                // A count of 0 means no DocVersion row has this object_id any more. When called
                // from execute this reaches its outer catch.
                throw new EngineRuntimeException(ExceptionCode.CLASSIFY_STATUS_UPDATE_FAILURE, objId);
            }
    }    
    
    /**
     * Marks the erroneous document classification as failed in a new transaction.
     */
    class MarkClassificationAsFailed implements PrivilegedExceptionAction 
    {
        Id mObjStoreId;
        Id mObjId;        
        int mClassificationStatus;
        
        /**
         * Constructor.
         * @param objStoreId
         * @param objId
         * @param classificationStatus
         */
        public MarkClassificationAsFailed(Id objStoreId, Id objId, int classificationStatus)
        {
            mObjStoreId = objStoreId;
            mObjId = objId;
            mClassificationStatus = classificationStatus;
        }
        public Object run() 
        {
            DBContext dbCtx = null;
            
            try
            {
                // A separate local transaction, so this update commits independently of the
                // transaction that failed.
                dbCtx = CallState.getCallContext().beginLocalTransaction(mObjStoreId);
                
                updateClassificationStatus(dbCtx, mObjId, mClassificationStatus); 
                
                // Commit and close on success; both catch blocks roll back and close instead. If
                // beginLocalTransaction throws, dbCtx is still null and nothing is rolled back.
                dbCtx.commitConnection();
                
                dbCtx.close();
                
                return null;
            }
            catch(EngineRuntimeException ere)
            {
                if(dbCtx != null)
                {
                    dbCtx.rollbackConnection();
                    dbCtx.close();
                }

                throw ere;
            }
            catch(Exception ex)
            {
                if(dbCtx != null)
                {
                    dbCtx.rollbackConnection();
                    dbCtx.close();
                }
             
                // Non-engine exceptions are wrapped, so callers only ever see
                // EngineRuntimeException.
                EngineRuntimeException ere = new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                
                throw ere;
            }
        }
    }
}
