package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.QueueItemImpl;
import com.fentanix.engine.context.CallState;

import java.security.PrivilegedExceptionAction;

/**
 * This is the abstract base class for different QueueItem handler classes.
 */
public abstract class QueueItemHandler 
{
  // Each kind of queue item is executed differently - replication vs. classification vs. event vs ....
  // Implement this method in each actual handler class
  protected abstract void execute (QueueItem qi, Id objectStoreId);

  // Get the name of the user the queue item is executed as.
  protected String getPrincipalName (QueueItem qi)
  {
    // Requires the item to be a QueueItemImpl.
    return ((QueueItemImpl)qi).getPrincipalName ();
  }

  // Executes the queue item as its principal; without a principal, or for the server, execute is called directly.
  public void executeAs (final QueueItem queueItem, final Id objStoreId)
  {
    String principalName = getPrincipalName (queueItem);
    // The match on "[Server]" is exact and case-sensitive. Any other non-null name runs execute
    // through CallState.doAs.
    if ("[Server]".equals (principalName) || null == principalName)
    {
      execute (queueItem, objStoreId);
    }
    else
    {
      CallState.doAs (principalName, new PrivilegedExceptionAction ()
      {
        public Object run ()
        {
          execute (queueItem, objStoreId);
          return null;
        }
      });
    }      
  }
}
