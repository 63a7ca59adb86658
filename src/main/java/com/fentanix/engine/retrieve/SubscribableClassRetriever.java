/*
 * Adds auditing to object retrieval, and supplies static helpers that record object, content and
 * query access events. Row loading and failed post-load access checks audit a GetObjectEvent only
 * when loading engine objects rather than internal values. Content access is audited and, on
 * success, also passed to subscription processing inside a handler call context. Each helper first
 * asks the object store cache whether that event type is audited for the class and exception code.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GetContentEventImpl;
import com.fentanix.apiimpl.core.GetObjectEventImpl;
import com.fentanix.apiimpl.core.QueryEventImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.EventPersister;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;

/**
 * SubscribableClassRetriever is the base class for retrieving objects
 * of subscribable classes; it audits object, content and query events.
 *                                            
 */
public class SubscribableClassRetriever extends IndependentClassRetriever
{
    // Logger for tracing, etc.
    private static final Logger logger = Logger.getLogger(SubscribableClassRetriever.class, SubSystem.Engine);

    /**
     * Add a GetObjectEvent to the stream when appropriate.
     * @see EngineObjectRetriever#loadObjectFromRow
     */
    protected void loadObjectFromRow(DBResult result,
                                     PropertyFilter filter,
                                     boolean setSkippedToNull)
    {    
        super.loadObjectFromRow(result, filter, setSkippedToNull);
        // A null exception code records a successful read; internal-value loads and loads not
        // returning engine objects add no entry.
        if ((false == getInternalValues) && returnEngineObjects) {
            auditGetObjectEvent(objStoreCache, actualClass, getSelectedObjectId(), null);
        }
    }

    protected boolean postLoadAccessCheck(int additionalAccessRequired)
    {
        // A passing check adds nothing; a failing one is audited with E_ACCESS_DENIED under the
        // same conditions as row loading, and false is still returned.
        if (super.postLoadAccessCheck(additionalAccessRequired))
        {
            // Access check passed -- nothing to do
            return true;
        }
        else
        {
            // Failed, audit before returning
            if ((false == getInternalValues) && returnEngineObjects) {
                auditGetObjectEvent(objStoreCache, actualClass, getSelectedObjectId(), ExceptionCode.E_ACCESS_DENIED);
            }
            return false;
        }

    }
     
    private static void auditGetObjectEvent(ObjectStoreCache osc, ClassInfo ci, Id objectId, ExceptionCode ec) {
        // Nothing is created or written unless GetObjectEvent is audited for this class and
        // exception code.
        boolean isEventAudited = osc.isEventAudited(ci, Constants.Class_GetObjectEvent, ec);

        if (isEventAudited) {
            GetObjectEventImpl goEvent = null;

            // The object store comes from the current call's domain and the cache's store id, and
            // the event is created for it before its source ids are filled in.
            ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(),
                                                             osc.getObjectStoreId());

            goEvent = EventPersister.createGetObjectEventInstance(os);
            goEvent.setEventId(Constants.Class_GetObjectEvent);
            goEvent.getProperties().putValue("SourceClassId", ci.getClassId());
            goEvent.getProperties().putValue("SourceObjectId", objectId);

            EventPersister.writeAuditEvent(osc.getObjectStoreId(),
                                           goEvent, ec, true);
        }
    }
    
    public static void auditAndFireGetContentEvent(ObjectStoreCache osc, ClassInfo ci, Id objectId, int seqNo,   ExceptionCode ec)
    {
    	GetContentEventImpl gcEvent =  null;
    	ObjectStore os = null;
		
		boolean isEventAudited = osc.isEventAudited(ci, Constants.Class_GetContentEvent, ec);
		
		// The event is built when the read succeeded or the event is audited; a failed, unaudited
		// read builds nothing and skips both later steps.
		if (ec == null || isEventAudited)
		{
			os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), osc.getObjectStoreId());
			gcEvent = EventPersister.createGetContentEventInstance( os );
			
			gcEvent.setEventId(Constants.Class_GetContentEvent);
			gcEvent.getProperties().putValue("SourceClassId", ci.getClassId());
			gcEvent.getProperties().putValue("SourceObjectId", objectId);
			
			// A seqNo of -1 records no element sequence number.
			if( seqNo != -1) 
			{
				gcEvent.getProperties().putValue("ElementSequenceNumber", seqNo);
			}
		}
				
		if( isEventAudited)
		{
			// Audit the event
			EventPersister.writeAuditEvent(osc.getObjectStoreId(), gcEvent, ec, true);
		}
		
		if (ec == null) // Fire only if no content access exception
		{
			ArrayList eventList = new  ArrayList();
			// os is non-null here because a null ec guarantees it was resolved above.
			DBContext dbContext = CallState.getCallContext().getDBContext(os.getObjectReference());
					
			SubscriptionProcessor subProc = new SubscriptionProcessor();
			DBStatementList stmtList = null;
			
			try
	        {
	            // enter is paired with leave in finally, so the handler context is left even when
	            // subscription processing throws.
	            HandlerCallContextImpl.enter();
	            eventList.add(gcEvent);
	            
	            // A statement list is created only when preprocessing returns a statement;
	            // otherwise postProcessSubscriptions receives null.
	            DBStatement subStatement = subProc.preProcessSubscriptions(dbContext, null, eventList, ci);

	           if (subStatement != null)
	            {
	                stmtList = new DBStatementList(dbContext);
	                stmtList.addStatement(subStatement);
	            }

            
	            subProc.postProcessSubscriptions(dbContext, stmtList, eventList, ci);
	        }	
	        catch(EngineRuntimeException ere)
	        {
	        	// Only EVENT_HANDLER_THREW propagates; any other engine exception is discarded and
	        	// the method returns normally.
	        	if( ere.getExceptionCode().equals(ExceptionCode.EVENT_HANDLER_THREW))
	        	{
	        		throw ere;
	        	}
	        	
	        }
	        finally
	        {
	            if(stmtList != null)
	            {
	            	stmtList.close();
	            }
	           
	            HandlerCallContextImpl.leave();
	        }
		}
    }

    protected static void auditQueryEvent(ObjectStoreCache osc, ClassInfo ci, String queryText, ExceptionCode ec) {
        // Query events follow the GetObjectEvent pattern but record the query text instead of an
        // object id, and are only audited, never passed to subscriptions.
        boolean isEventAudited = osc.isEventAudited(ci, Constants.Class_QueryEvent, ec);

        if (isEventAudited) {
            QueryEventImpl qEvent = null;

            ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(),
                                                             osc.getObjectStoreId());

            qEvent = EventPersister.createQueryEventInstance(os);
            qEvent.setEventId(Constants.Class_QueryEvent);
            qEvent.getProperties().putValue("SourceClassId", ci.getClassId());
            qEvent.getProperties().putValue("QueryText", queryText);

            EventPersister.writeAuditEvent(osc.getObjectStoreId(),
                                           qEvent, ec, true);
        }
    }

}
