/*
 * Maps each concrete queue item class to the handler class that processes it, and gives back a
 * fresh handler instance for a given item. The map is filled once when the class loads and is only
 * read after that. Lookup uses the item's exact runtime class, so a subclass of a registered item
 * class finds no handler.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.AsyncUpgradeQueueItemImpl;
import com.fentanix.apiimpl.core.DocumentClassificationQueueItemImpl;
import com.fentanix.apiimpl.core.EventQueueItemImpl;
import com.fentanix.apiimpl.core.SecurityPropagationQueueItemImpl;

import java.util.HashMap;
import java.util.Map;

public class QueueItemHandlerFactory
{
    /**
     * Keys are queue item implementation classes and values are handler classes; the raw types
     * mean a wrong value type would surface only as a ClassCastException at the cast below.
     */
    private static Map handlerMap = new HashMap();

    static 
    {
        handlerMap.put(EventQueueItemImpl.class,
                       EventQueueItemHandler.class);
        handlerMap.put(DocumentClassificationQueueItemImpl.class,
                       DocumentClassificationQueueItemHandler.class);
        handlerMap.put(SecurityPropagationQueueItemImpl.class,
                       SecurityPropagationQueueItemHandler.class);
        handlerMap.put(AsyncUpgradeQueueItemImpl.class,
                       AsyncUpgradeQueueItemHandler.class);
    }
    
    public static QueueItemHandler getHandler(QueueItem item)
    {
        // A null item is rejected with the same no-handler code as an unknown class, passing the
        // null item as the detail.
        if (null == item)
        {
            throw new EngineRuntimeException(ExceptionCode.EVENT_QUEUEITEM_NO_HANDLER, item);
        }
        
        try
        {
            // The key is getClass(), not an instanceof test, so an EventQueueItemImpl subclass
            // would get null here and fail with no-handler.
            Class clz = (Class)handlerMap.get(item.getClass());
            if (null == clz)
            {
                throw new EngineRuntimeException(ExceptionCode.EVENT_QUEUEITEM_NO_HANDLER, item.getClass());
            }
        	// A new handler is built on every call through the public no-argument constructor, so
        	// handlers share no instance state between items.
        	return (QueueItemHandler)clz.newInstance();
        }
        catch (IllegalAccessException e)
        {
           throw new EngineRuntimeException(e,
                                            ExceptionCode.EVENT_QUEUEITEM_NO_HANDLER,
                                            new Object[]{item.getClass()});
        }
        catch (InstantiationException e)
        {
           throw new EngineRuntimeException(e,
                                            ExceptionCode.EVENT_QUEUEITEM_NO_HANDLER,
                                            new Object[]{item.getClass()});
        }
    }
}
