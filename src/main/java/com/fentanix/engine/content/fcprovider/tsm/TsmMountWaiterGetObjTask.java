/*
 * Opens a get-data session and fetches the object id[0] into db on the worker thread. While the
 * get returns 14 (data unavailable), the whole begin/get pair is retried every two seconds until
 * the task is finished. Two flags record how far the sequence got, so that cleanup after a timeout
 * ends only what is still open. The begin state is also mirrored onto the TsmDocument for the
 * caller.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.ibm.tsm.DataBlk;
import com.ibm.tsm.ObjID;
import com.ibm.tsm.TsmJavaApi;
import com.ibm.tsm.dsmGetList;

public class TsmMountWaiterGetObjTask extends TsmMountWaiterTask
{
    private static final com.fentanix.engine.util.Logger logger = 
        com.fentanix.engine.util.Logger.getLogger(TsmMountWaiterGetObjTask.class,
                                                 com.fentanix.apiimpl.util.SubSystem.FixedContentProvider);

    TsmDocument doc;
    private TsmJavaApi tsmsdk = null;
    int tsmHandle = -1;  
    dsmGetList objList = null;
    ObjID[] id = null;
    DataBlk db;
    /**
     * Written and read only on the worker thread, since cleanupTsmApi runs from execute after this
     * method returns.
     */
    boolean beginGetDataSucceeded = false;
    boolean getObjSucceeded = false;
    
    TsmMountWaiterGetObjTask(
        TsmMountWaiter mountWaiter,
        TsmDocument doc,
        TsmJavaApi tsmsdk, 
        int tsmHandle, 
        dsmGetList objList, 
        ObjID[] id,
        DataBlk db)
    {
        super(mountWaiter);
        this.doc = doc;
        this.tsmsdk = tsmsdk;
        this.tsmHandle = tsmHandle;
        this.objList = objList;
        this.id = id;
        this.db = db;
    }
    

    protected short executeTsmApi() {
        short beginGetDataRC = 0;
        short rc = 0;
        int attempt = 1;
        do
        {
    	
    
        // A non-zero begin code throws; execute catches the exception and reports FAILED with it
        // as the last exception.
        beginGetDataRC = tsmsdk.tsmBeginGetData(this.tsmHandle,
                                          true, (short) 1, this.objList);
        if (beginGetDataRC != 0)
        {
            String msg = "TsmMountWaiterGetObj failed during tsmBeginGetData with rc=" + beginGetDataRC;
            logger.traceDetail(msg);
            throw new RuntimeException(msg);
        }
        doc.setBeginGetDataCalled(true);
        this.beginGetDataSucceeded = true;

        rc = tsmsdk.tsmGetObj(this.tsmHandle,
        					  this.id[0],
                              this.db);
        
        // The session is ended and both begin flags cleared before each retry, so every attempt
        // starts from a fresh begin and cleanup never ends the session twice.
        if (rc == 14)
        {
        	// Data is unavailable: end the get data and retry until it succeeds,
        	// ending it fails, or the task is finished.
        	
        	short endGetDataRC = tsmsdk.tsmEndGetData(tsmHandle);
            doc.setBeginGetDataCalled(false);
            this.beginGetDataSucceeded = false;
            if (endGetDataRC != 0) 
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("tsmGetObj: tsmEndGetData return a non-zero return code [" + endGetDataRC + "].  Ending retries for " + name );
                }
                // Leaving here returns 14, which execute still reports as status OK, so the caller
                // has to check the return code.
                break;
            }
        	try 
        	{
                if (logger.isDetailTraceEnabled()) 
                {
                    logger.traceDetail("tsmGetObj: Data Unavailable for " + name +" on attempt " + attempt++);
                }
                // wait 2 seconds!
        		Thread.sleep(2000);
        	} 
        	catch (InterruptedException e) 
        	{
        		// interrupt sets finished and then interrupts this thread, so a timeout usually
        		// ends the retries here.
        		break;
        	}
        }
        }
        while ((rc == 14) && (!isFinished()) );
        
       
        // Only a zero code counts as an open get-object that cleanup must end.
        if (rc == 0) 
        {
            this.getObjSucceeded = true;
        }
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("TsmMountWaiterGetObj: Thread ending for " + name + " with rc=" + rc);
        }
        
        return rc;

    }   
     
    /**
     * Called only when this call sequence returned normally but the waiter had already marked the
     * task finished, so the caller will not end the session or get-object itself.
     */
    protected void cleanupTsmApi()
    {
        // Special cleanup needed
        if (this.beginGetDataSucceeded)    // calls to tsmEndGetData only matter if tsmBeginGetData succeeded
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("TsmMountWaiterGetObj.cleanupTsmApi: calling tsmEndGetData for " + name);
            }
            tsmsdk.tsmEndGetData(this.tsmHandle);
        }
        if (getObjSucceeded)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("TsmMountWaiterGetObj.cleanupTsmApi: calling tsmEndGetObj for " + name);
            }
            tsmsdk.tsmEndGetObj(this.tsmHandle);
        }
    }
}
