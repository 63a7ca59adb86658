package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.util.Logger;

import java.util.LinkedList;

/** 
 * This is a class representation of a CFS Import Batch - a collection
 * of the CFS Import requests ready to be imported into their destination
 * stores.
 */ 


public class CFSImportBatch
{
    //  statics
    private static Logger logger = Logger.getLogger( CFSImportAgent.class, SubSystem.CFSImportAgent );
    
    /**
     * The only command codes add(DBResult) accepts. A batch holds just one of them.
     */
    public static final int COMMAND_CODE_IMPORT                  = 1;
    public static final int COMMAND_CODE_DELETE_DOCUMENTS_1V     = 2;
   
    // members
    private long  batchNo = 0;		       // sequential number assigned by the import queue
    private Id	  exporterId = null;       // this is the exporter who submitted the items in this batch
    private Id	  sessionId = null;		  // this the session id of the exporter's sub-system
    private long  creationTime = 0;        // the time this was constructed
    private int   commandCode = -1;	       // same as all the items in this batch
    
    private LinkedList          batch = new LinkedList();
    /**
     * Number for the next accepted item, starting at 1. A rejected row does not use up a number.
     */
    private int nextItemNo = 1;
    private CFSImportItem currentItem = null;
    
    /**
     * Constructor.
     * Initializes variables.
     */
    public CFSImportBatch( Id sessionId, Id exporterId )
    {
        this.sessionId   = sessionId;
        this.exporterId  = exporterId;
    
        this.creationTime = System.currentTimeMillis(); 
    }
    
    /**
     * add an item to the batch.
     * 
     * validates new item prior to adding it to the batch.
     * 
     *  There can be only one command / operation per batch!!!
     *  
     * @param res - the DBResult for the CFSImportQueue row - current position.
     * @return true if the item was added, false if its data was invalid
     */
    public boolean add( DBResult res )
    {
        
        // Items can be added only while no item is current. Once next() has made one current this
        // throws. After next() returns false there is no current item, and adding is allowed
        // again.
        if( null != this.currentItem)
        	throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE, new Object[]{ "assert currentItem == null (add called after next)" });
        
        // get the new item data
        CFSImportItem item = new CFSImportItem(res, this.nextItemNo);
        
        // validate
        
        String msg = "can't process federation request (" +
                     item.epochId + ") due to invalid data: "; 
        
        // Rejected rows are logged and reported by returning false, so the caller can skip them
        // and continue.
        if( null == item.id )
        {
            logger.error( msg + "null id" );
            return false;
        }
        // validate the command code
        if( ! ((CFSImportBatch.COMMAND_CODE_IMPORT == item.commandCode)  ||
              (CFSImportBatch.COMMAND_CODE_DELETE_DOCUMENTS_1V == item.commandCode)))
        {
            logger.error( msg + "commandCode out of range " + item.commandCode);
            return false;
        }
        else if(( 0 < this.commandCode ) && ( item.commandCode != this.commandCode) )
        {
            // this.commandCode stays -1 until an item is accepted, so the first valid item fixes
            // the batch code. A later row with the other code is refused, for example a
            // DELETE_DOCUMENTS_1V row after an IMPORT row.
            logger.error( msg + "commandCode " + item.commandCode + " differs from batch code " + this.commandCode );
            return false;
        }
        if( null == item.importReqeust )
        {
            logger.error( msg + "null properties" );
            return false;
        }
        // A missing session is a data error that returns false, but a session different from the
        // batch's throws below.
        if( null == item.sessionId )
        {
            logger.error( msg + "null sessionId" );
            return false;
        }
        
        // all items in a batch must belong to the batch's session
        if( item.sessionId.compareTo(this.sessionId) != 0)
        	throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[]{ "sessionId: " + this.sessionId + " VS " + item.sessionId });
        
        // assign the command for this batch (all the items in this batch must be the same code)
        this.commandCode = item.commandCode;  
        
        // increment the item number for the next item in this batch
        ++this.nextItemNo;
        
        // add the item to the batch
        batch.add(item);
        if (logger.isDetailTraceEnabled()) 
        {
            logger.traceDetail("added import request (" + item.getItemNo() +
                               ") to the batch, current count=" +
                               batch.size());
        }
        return true;
    }

    /**
     * Add an item to a batch by copying another batch's current item to the batch.
     * 
     * @param sourceBatch - a batch whose current item is added to this batch.
     */
    public void add( CFSImportBatch sourceBatch )
    {
        
        // The source's current item is copied without validation. The batch code and nextItemNo
        // are left unchanged, and the item keeps its number from the source batch. The source
        // batch must have a current item.
        if( null != this.currentItem)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, 
                                             null, 
                                             ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE, 
                                             new Object[]{ "assert currentItem == null (add called after next)" });
        
        // get the reference to the current item in source batch.
        CFSImportItem item = sourceBatch.getCurrentItem();
        
        // add the item to the batch
        batch.add(item);
        if (logger.isDetailTraceEnabled()) 
        {
            logger.traceDetail("copied import request (" + item.getItemNo() +
                               ") to the batch, current count=" +
                               batch.size());
        }
    }
    
    
    /**
     * return true if there is a current request.
     * @return boolean
     */
    public boolean hasCurrent()
    {
    	if(null == this.currentItem)return false;
    	else return true;
    }
    
    /**
     * Fetch the next item in the batch:
     * 			makes the next item current (or unavailable when no more items)
     * 
     * @return boolean value that indicates whether there is a request available to process. 
     */
    public boolean next()
    {
    	boolean hasCurrent = false;
    	
        // Each call removes the head of the list, so getRequestCount() falls as items are
        // processed and an item cannot be revisited.
        if (batch.size() > 0) {
            this.currentItem = (CFSImportItem) batch.removeFirst();
            
        	hasCurrent = true;
        	
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("next made import request " + this.currentItem.getItemNo() + " of batch " + this.batchNo + " current" );
            }
        } else {
        	this.currentItem = null;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("next returning null, no more requests in batch " + this.batchNo );
            }
        }
        return hasCurrent;
    }
    
    public Id getBatchSessionId()
    {
        return this.sessionId;
    }
        
    public Id getBatchExporterId()
    {
        return this.exporterId;
    }
        
    public void setBatchNo(long batchNo)
    {
        this.batchNo = batchNo;        
    }
    
    public long getBatchNo()
    {
        return this.batchNo;        
    }
        
    public int getRequestCount()
    {
        return this.batch.size();        
    }
        
    public long getCreationTime()
    {
        return this.creationTime;        
    }
        
    //
    // The following members return the attributes of current item
    //
    public long getEpochId()
    {
        // This and the following accessors require hasCurrent() to be true.
        return this.currentItem.epochId;
    }

    public Id getSessionId()
    {
        return this.currentItem.sessionId;
    }
    
    public String getId()
    {
        return this.currentItem.id;
    }
    
    public String getImportReqeust()
    {
        return this.currentItem.importReqeust;
    }
    
    public int getCommandCode()
    {
        return this.currentItem.commandCode;
    }
    
    public long getTimeInQueue()
    {
    	// Measured from when the CFSImportItem was built from the row, not from a database time.
    	return (System.currentTimeMillis() - this.currentItem.queueInsertTime);
    }
    
    private CFSImportItem getCurrentItem()
    {
    	return this.currentItem;
    }
 
 
    static class CFSImportItem {
    	
         private int    itemNo = 0;
         public long    epochId = 0;
         public Id      sessionId = null;
         public String  id = null;
         public String  importReqeust = null;
         public int     commandCode = 0;
         public long    queueInsertTime = 0;
         
         public CFSImportItem(DBResult res, int itemNo)
         {
             this.itemNo = itemNo;
             // Column order of the queue row: 0 epochId, 1 sessionId, 2 id, 3 importReqeust, 4
             // commandCode.
             this.epochId = res.getLong(0);
             this.sessionId = res.getId(1);
             this.id = res.getString(2);
             this.importReqeust = res.getString(3);
             this.commandCode = res.getInt(4);
             this.queueInsertTime = System.currentTimeMillis();
         }

        public int getItemNo()
        {
        	return this.itemNo;
        }
    }
}
