/*
 * Creates and saves queue items in an object store and arranges for that store's dispatcher to be
 * notified when an enclosing distributed transaction commits. submitQueueItem builds an item of
 * the named subclass and copies in the caller's properties. It then stores an optional serialized
 * payload and a configured retry count, saves the item, and records timing and PCH insert metrics.
 * Security checking and the allowed-instances check are switched off in the call context around
 * this work, and each is restored to its previous value in a finally block. Commit listeners are
 * keyed by object store, so many submits in one transaction register one listener per store.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.QueueItemImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ServerEventOutputStream;
import com.fentanix.pch.Event;

import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

public class QueueItemManager
{
    private static Logger logger = Logger.getLogger(QueueItemManager.class, 
                                                    SubSystem.AsynchronousProcessing);
    
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Holds the local host name cut to at most 15 characters; an 18-character name such as
     * "node-alpha-server" plus one more character keeps only its first 15.
     */
    private static final String hostname;

    static
    {
        String name;
        try
        {
            name = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            logger.warn("Unable to get local host name", e);
            // Any failure to resolve the host falls back to a placeholder rather than failing
            // class loading.
            name = "<unknown>";
        }

        int columnLength = Math.min(15, name.length());
        hostname = name.substring(0, columnLength);
    }

    private QueueItemManager()
    {
        super();
    }

    // source - null, an already serialized byte[], or an object to be serialized
    public static void submitQueueItem(String subclass, Id objectStoreId, Object source, PropertiesImpl additionalProps)
    {
        long t1 = System.currentTimeMillis();
        // The caller's security flag is captured before it is forced on so that the outer finally
        // can put back exactly that value, even when an exception escapes.
        boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
        try {
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("submitting QueueItem with subclass '" + 
                              subclass + "' into ObjectStore " + objectStoreId);
            }
            // create the queue item
            com.fentanix.api.core.ObjectStore os =
                    Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), objectStoreId);
            QueueItemImpl queueItem =
            		(QueueItemImpl) EngineObjectFactory.getInstance(subclass, Id.createId(), (ObjectStoreImpl) os);
            // The Create pending action is what makes the later save insert a new row rather than
            // update one.
            queueItem.addPendingAction(new Create(queueItem.getClassName(),
                                                  null, null, null, null, null));
            PropertiesImpl itemProps = queueItem.getPropertiesImpl();
            // set additional properties in the queue item
            Iterator iter = additionalProps.iterator();
            // additionalProps must be non-null; each property overwrites any same-named value
            // already on the item, as a value of the new item (changed, so it is inserted).
            while (iter.hasNext())
            {
                PropertyImpl prop = (PropertyImpl) iter.next();
                prop.setDirty(true);
                itemProps.put(prop);
            }
            // Serialize the handler object, if any, into byte[]
            if (null != source)
            {
            	byte[] data;
            	// A byte[] source is stored unchanged; any other object is serialized first, and
            	// the trace reports size 0 if serialization returns null.
            	if (source instanceof byte[]) {
            		data = (byte[]) source;
            	} else {
            		data = ServerEventOutputStream.serializeObject(source);
                    logger.traceSummary("enqueue: Serialized object size:"+((data!=null)?data.length:0));
            	}
            	// Items without a source get no serialized_data value at all.
            	itemProps.putValue("serialized_data", data);
            }
            // Reads the retry count from the asynchronous processing configuration, passing 7 as
            // the default value along with a label used for logging.
            Integer retryCount = new Integer(QueueDispatcher.getGCDValue(ServerConfigHelper.getConfigObject(GCDObjectType.ASYNC_PROCESSING_CONFIGURATION),
                                             GCDAttributeId.QUEUEITEM_RETRY_COUNT,
                                             "QueueItem retry count", 7, logger));
            itemProps.putValue("RetryCount", retryCount);
            
            // Bypass the allowed-instances check while saving, restoring the previous state afterwards
            boolean oldState = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
            try {
                CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);
            	queueItem.save(RefreshMode.NO_REFRESH);
            } finally {
                CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(oldState);
            }
            // The measured time runs from entry through the save and excludes the PCH event and
            // listener registration that follow.
            perfLogger.countIn(QueueItemManager.class.getName() + ": submitQueueItem()", 
                    System.currentTimeMillis() - t1, true);
            
            // record an insert event if PCH is running
            if( PCH.isRunning )
            {
                // PCH counters are looked up by the store's symbolic name, so the GCD object for
                // the store must exist whenever PCH is running.
                GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
                String objectStoreName = gcdObjectStore.getStringValue(
                            GCDAttributeId.SYMBOLIC_NAME, 0);
                        Event queueItemsInserted = PCH.lookupEventByObjectStore(objectStoreName, 
                        "Queue Items", "Items Inserted");
                        queueItemsInserted.recordEvent();
            }
            // Outside a distributed transaction no listener is registered here, so this method
            // sends no dispatcher notification itself.
            if (CallState.getCallContext().isInDistributedTransaction())
            {
                registerListenerOnce(objectStoreId);
            }           
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
        }
    }

    /**
     * Public entry to the same once-per-store registration, for callers that change queue items
     * without going through submitQueueItem.
     */
    public static void registerListener(Id objectStoreId)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Updating QueueItem into ObjectStore: " + objectStoreId);
        }
        registerListenerOnce(objectStoreId);
    } 
    
    private static void registerListenerOnce(Id objectStoreId)
    {
        // The name joins the class name and the store id, so each store gets a distinct listener
        // and repeat calls for one store find it already registered.
        String listenerName = QueueItemManager.class.getName() + objectStoreId;
        if (!TransactionListener.isRegistered(listenerName))
        {
            TransactionListener.register(listenerName,
                                         new TransactionCommitAction(objectStoreId),
                                         null);
        }
    }
    
    /**
     * Registered as the commit action for one object store; it carries only that store's id.
     */
    private static class TransactionCommitAction implements
            PrivilegedExceptionAction
    {
        private Id objectStoreId;

        TransactionCommitAction(Id objStoreId)
        {
            objectStoreId = objStoreId;
        }

        public Object run()
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Transaction committed, notifying ObjectStore " + 
                                 objectStoreId);
            }
            // Notifying only after commit means the dispatcher cannot pick up items whose insert
            // might still roll back.
            QueueItemDispatcher.notifyDispatcher(objectStoreId);
            return null;
        }       
    }
}
