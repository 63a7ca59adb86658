package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.util.Properties;

public class PDFTextExtractorTask extends WorkerBackgroundTask 
{
        /**
     * logger
     */
    protected static final Logger logger =
        Logger.getLogger(PDFTextExtractorTask.class,
                         SubSystem.CBR);

    public static Properties configProps = null;    
    public static String CBRPreFilterBinPath = null;

    /**
     * Input file path.
     */
    private String ifp = null;
    /**
     * Output file path.
     */
    private String ofp = null;
    /**
     * timeout for the document transaction to complete
     */
    private long timeout = -1;
    /**
     * lock to notify the exit of the thread
     */
    private Object lockWait = null;
    /**
     * conversion status
     */
    private PDFExtractStatusCodes extractStatus;
    /**
     * Id 
     */
    private int id = 0;
          
    /**
     * Constructor.
     * 
     * @param ifp               Input file path
     * @param ofp               Output file Path
     * @param timeout           Timeout
     * @param id                Index of the file in the batch
     * @param lockWait          Object to notify the completion of thread
     */
    public PDFTextExtractorTask(String ifp, String ofp, long timeout, int id, Object lockWait)
    {
        this.ifp = ifp;
        this.ofp = ofp;
        this.timeout = timeout;
        this.lockWait = lockWait;
        this.id = id;
    }

    public int getId() 
    {
        return id;
    }

    @Override
    protected void execute(Id id, String name) {
        //extract the text of the input pdf into the output text file and signal completion
        try
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(" PDFTextExtractorTask Input Path: " + this.ifp + ";  Output Path: " + 
                                   this.ofp + ";  timeout: " + timeout + " ;");
            }

            PDFTextExtractor pf = null;
            try
            {
            	pf = new PDFTextExtractor();
            } catch (IOException e)
            {
                //We do not really expect this to fail so log error and return
            	logger.error(" Error creating the PDFTextExtractor", e);
                return;
            }
            extractStatus = pf.convert(ifp, ofp);
        }
        finally
        {
            this.hasEnded = true;

            if (null != lockWait)
            {
                synchronized(lockWait)
                {
                    lockWait.notify();
                }
            }
        }
        return;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.tasks.BackgroundTask#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.tasks.BackgroundTask#getName(com.fentanix.api.util.Id, java.lang.String)
     */
    @Override
    protected String getName(Id id, String name) {
        return name;
    }

    /**
     * Fetches the status of conversion once the conversion is completed.
     * 
     * @return PDFExtractStatusCodes Text Extraction Status Codes.
     */
    public PDFExtractStatusCodes getExtractStatusCode()
    {
        return this.extractStatus;
    }        
}
