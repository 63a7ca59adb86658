package com.fentanix.engine.publish;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;

/**
 * This class allows the Publish Request Dispatcher to be notified when new
 * Publish Requests are added. Objects of this class are registered with the 
 * TransactionListener and executed during transaction commit. The objects 
 * can then notify the Dispatcher of new items being added.
 */
public class PublishRequestManager {
    
	private static Logger logger = Logger.getLogger(PublishRequestManager.class, SubSystem.Publish);
    
	/**
	 * Prevent other classes from creating this class 
	 */
    private PublishRequestManager() {}
    
    /**
     * This runs when the transaction commits and carries only the object store Id. Its run method
     * throws no checked exceptions.
     */
    private static class TransactionCommitAction implements PrivilegedExceptionAction {
    	private Id objectStoreId;
    	
    	TransactionCommitAction(Id objStoreId) {
    		objectStoreId = objStoreId;
    	}
    	@Override
    	public Object run() {
    		if (logger.isSummaryTraceEnabled()) {
    			logger.traceSummary("Transaction committed, notifying Object Store " + objectStoreId);
    		}
    		
            PublishRequestDispatcher.notifyDispatcher(objectStoreId);
            return null;
    	}
    }
    
    /**
     * Notify the PublishRequest Dispatcher that new items are added to 
     * the specified Object Store.
     * The work is performed when the transaction is committed.
     * 
     * @param objectStoreId Object Store ID.
     */
    public static void registerListener(Id objectStoreId) {
    	if (logger.isSummaryTraceEnabled()) {
    		logger.traceSummary("Registering PublishRequest Dispatcher listener into ObjectStore " + objectStoreId);
    	}

        // The event is recorded on every call while PCH is running, even when the listener is
        // already registered.
        if ( PCH.isRunning )
        {
            GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
            // The symbolic name, not the Id, is the key used to find the per-object-store event.
            String objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);

            // Record the items-inserted event for this object store
            Event publishRequestsInserted = PCH.lookupEventByObjectStore ( objectStoreName, "Publish Requests", "Items Inserted" );
            publishRequestsInserted.recordEvent ();
        }

    	
    	// Register only once per object store
    	String listenerName = PublishRequestManager.class.getName() + objectStoreId;
    	
    	if (!TransactionListener.isRegistered(listenerName)) {
    		TransactionListener.register(listenerName, new TransactionCommitAction(objectStoreId), null);
    	}
    }
}
