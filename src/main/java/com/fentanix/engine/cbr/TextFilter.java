package com.fentanix.engine.cbr;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.tasks.BackgroundTask;

/**
 * This class contains member fields and methods common to all Text Filters.
 *
 */
public abstract class TextFilter
{
    // Config value for the converter task interval.
    public static final int converterTaskIntervalDefault = 30000;
    
    /**
     * This is read once when the class loads, so later config changes do not affect this field.
     * Without the property it is 30000.
     */
    public static final int CONVERTER_TASK_INTERVAL = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.converterTaskInterval",
                                                                                      converterTaskIntervalDefault);
    // Enabling of batch filtering
    public static boolean enableBatchFilter = false;
    
    // Config value for number of files to be transferred by INSO_BATCH_CONVERTER for a single run
    public static int INSO_BATCH_SIZE = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.insoBatchSize", 250);
    
    // Config value for number of INSO_BATCH_CONVERTERs to be run
    public static int INSO_BATCH_TEXT_FILTERS = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.insoBatchTextFilters", 1);
    
    // Config value for timeout for batch filter converters
    protected static int textBatchFilterTimeoutInSecs = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.textBatchFilterTimeoutInSecs", 0);
    
    // Timeout for a non-batch text filtering converter thread
    public static int textFilterTimeoutInSecs = 5400; // seconds
    
    // Number of files to be transferred by DGN_BATCH_CONVERTER for a single run
    public static final int DGN_BATCH_SIZE = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.dgnBatchSize",
                                             250);
    
    /** Prepares the filter for use. */
    public abstract void initialize();


    /**
     * Returns true when every non-null converter has ended. Null slots count as finished, so an
     * empty or all-null array is completed. A null array throws NullPointerException.
     */
    public static boolean isBatchCompleted(BackgroundTask[] convertersBatch)
    {
        for(int i = 0; i < convertersBatch.length; i++)
        {
            if(convertersBatch[i] != null && !convertersBatch[i].hasEnded())
            {
                return false;
            }
        }
        
        return true;
    }

}
