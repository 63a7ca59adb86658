package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRSearchWorker;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class <code>CBRSearchWorkersHandler</code> provides methods used to
 * manage the CBRSearchWorker producer threads in order not to launch more than
 * the configured number of threads but to launch additional threads as the
 * previous ones are ended.
 */
public class CBRSearchWorkersHandler {

    /**
     * the logger
     */
    private static Logger logger = Logger.getLogger(
            CBRSearchWorkersHandler.class, SubSystem.CBR);



    /**
     * Returns true if there are active producer threads AND no producer thread that ended
     * without producing a result-set.
     * @param endIndex index of the last launched producer thread.
     * @param workers the array-list holding all CBRSearchWorker instances
     * @param resultsCollected map of results to know if a worker has already
     * set its result-set.
     * @return true/false as described.
     */
    protected static boolean shouldWait(int endIndex,
            ArrayList<CBRSearchWorker> workers,
            HashMap<Id, ResultSetState> resultsCollected) {
        CBRSearchWorker worker;
        int activeThreads = 0;
        int endedThreads = 0;
        
        for (int i = 0; i < endIndex; i++) {
            worker = workers.get(i);
            // Workers whose result-set is already collected are skipped and count as neither
            // active nor ended.
            if (!resultsCollected.containsKey(worker.getIndexationId())) {
                if (worker.hasEnded()) {
                    endedThreads++;
                }
                else {
                    activeThreads++;
                }
            }
        }
 
        // Any ended but uncollected worker stops the wait so its result can be collected. With no
        // workers below endIndex this returns false.
        if (activeThreads > 0 && endedThreads == 0) {
            return true;
        }
 
        return false;       
    }

    /**
     * Logs a thread dump of all producer threads in JAVA format to facilitate
     * debugging of non ended search worker producer threads.
     * @param workers the array-list holding all CBRSearchWorker instances
     */
    protected static void dumpProducers(ArrayList<CBRSearchWorker> workers){
        
        // The dump is built only when summary tracing is enabled, because walking every stack is
        // costly.
        if (logger.isSummaryTraceEnabled()) {    
    
            StringBuffer buffer = new StringBuffer();
            CBRSearchWorker worker;
            Thread prodThread;
            StackTraceElement[] elements;
            buffer.append("Starting thread dump of all producers : ");
            
            for ( int i = 0; i < workers.size(); i++ ) {
                worker = workers.get(i);
                prodThread = worker.getThreadInstance();
                
                // A worker without a thread instance contributes nothing to the dump.
                if (prodThread != null) {
                    elements = prodThread.getStackTrace();
                    if (elements.length > 0) {
                        for (int j = 0; j < elements.length; j++) {
                            buffer.append( elements[j] );
                        }
                        buffer.append( "  \n  " );
                    }
                }
                
            }
            buffer.append("End of thread dump.");
            logger.traceSummary(buffer.toString());
        }
    }

    /**
     * release all non ended search workers producer threads.
     * @param workers the array-list holding all CBRSearchWorker instances
     */
    protected static void releaseProducers(ArrayList<CBRSearchWorker> workers){
        for (int i = 0; i < workers.size(); i++) {
            // Ended workers are left alone; only the ones still running are released.
            if (!workers.get(i).hasEnded()) {
                workers.get(i).release();
            }
        }
    }
    
    /**
     * Iterates through the given array of producers and launches a thread
     * for each producer from startIndex up to (startIndex+threadToLaunch)
     * or to the end of the array.
     * @param startIndex index of the first producer to fulfill with a thread.
     * @param workers the array-list holding all CBRSearchWorker instances
     * @param threadsToLaunch number of threads to launch
     * @return the index of the first producer to fulfill with a thread if
     *    additional threads are needed, total size of the array otherwise.
     */
    protected static int launchSearchWorkers(int startIndex, ArrayList<CBRSearchWorker> workers, int threadsToLaunch) {
        
        CBRSearchWorker worker;
        // Clamp the end at the list size so a request past the end launches only the remaining
        // workers. For example, startIndex 2, threadsToLaunch 3 and size 4 give endIndex 4.
        int endIndex = startIndex + threadsToLaunch > workers.size() ? workers.size() : (startIndex+threadsToLaunch);
    
        for (int i = startIndex; i < endIndex; i++) {
            worker = workers.get(i);
            try {
                TaskManager.runTaskAndThrow(worker, null, "CBRSearchWorker" + i, null);
                // startIndex advances only on a successful launch; the return value is the end
                // of the processed range, failed launches included.
                startIndex++;
            }
            catch (Throwable t) {
                // A launch failure is stored on the worker instead of being thrown, so the
                // remaining workers in the range still get launched.
                worker.setException(t);
            }
        }
        return endIndex;
    }
}
