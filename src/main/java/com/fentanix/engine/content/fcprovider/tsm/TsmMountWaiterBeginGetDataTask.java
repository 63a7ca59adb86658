/*
 * Opens a get-data session for the objects in objList on the worker thread and returns the TSM
 * return code. If the waiter has already timed out when the call returns, the base class calls
 * cleanupTsmApi to end the session nobody will use.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.ibm.tsm.TsmJavaApi;
import com.ibm.tsm.dsmGetList;

public class TsmMountWaiterBeginGetDataTask extends TsmMountWaiterTask
{    
    private TsmJavaApi tsmsdk = null;
    int tsmHandle = -1;  
    dsmGetList objList = null;

    TsmMountWaiterBeginGetDataTask(
        TsmMountWaiter mountWaiter,
        TsmJavaApi tsmsdk, 
        int tsmHandle, 
        dsmGetList objList)
    {
        super(mountWaiter);
        this.tsmsdk = tsmsdk;
        this.tsmHandle = tsmHandle;
        this.objList = objList;
    }
    

    protected short executeTsmApi() {
       short rc = tsmsdk.tsmBeginGetData(this.tsmHandle,
                                         true, (short) 1, this.objList);

       return rc;
    }   
     
    protected void cleanupTsmApi()
    {
        tsmsdk.tsmEndGetData(tsmHandle);
    }

}
