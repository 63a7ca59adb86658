package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.TextExtractRequest;
import com.fentanix.engine.tasks.TaskManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered for the three DGN MIME types only when DGN is enabled at class load.
 */
public class TextBatchExtractorDGN extends TextBatchExtractor
{
    /**
     * Read once at class load and copied into DGNTextExtractorTask before every launch.
     */
    private static String CBRPreFilterBinPath = INSODeployment.getINSOBinaryPath();

    /**
     * Construct an instance of the DGN Text Extractor.
     *
     * @param executor This is a CSEIndexProcessor that created this text extractor.
     */
    public TextBatchExtractorDGN( CSEIndexProcessor executor )
    {
        super( executor );
    }

    /**
     * Returns the name of this extractor
     * @return the name of this extractor
     */
    public String getExtractorName()
    {
        return "DGN2TXT";
    }

    /**
     * Extracts the text of the DGN files of the given requests and records a failure for every
     * request that could not be converted.
     *
     * @param chList the list of requests to convert
     * @param maxConcurrentExtractions maximum number of extraction tasks running at the same time
     */
    protected void convert( ArrayList<TextExtractRequest> chList, int maxConcurrentExtractions )
    {
        String[] inputFiles = new String[chList.size()];
        String[] outputFiles = new String[chList.size()];

        for (int lp = 0; lp < chList.size(); lp++) {
            // Input paths are trimmed; output paths are passed as given.
            inputFiles[lp] = chList.get( lp ).getInputFile().trim();
            outputFiles[lp] = chList.get( lp ).getOutputFile();
        }

        // Codes come back in the same order as chList. A null entry means no code was reported,
        // and that request is left valid.
        Integer[] ifc =
            convert( executor.objectStoreId, inputFiles, outputFiles,
                     maxConcurrentExtractions );

        // ifc is null only when chList is empty.
        for (int lp = 0; ( ifc != null) && (lp < ifc.length); lp++) {
            // Any reported code other than the driver's success value invalidates the request.
            if( ( ifc[lp] != null ) && ( ifc[lp].intValue() != TextExtractionDriver.DGNInstance().success) ) {

                TextExtractRequest ch = chList.get( lp );
                ch.setIsValid( false );

                // get the text file from file system for error logging... assume this is not too large.
                ArrayList<String> errorList = getErrorText( ch.getOutputFile() );
                // Built from at most the first two non-empty lines of the output file; lines "a"
                // and "b" give "a, b". A missing or unreadable file gives an empty text.
                String errText = "";
                // 32768 is the timeout code
                if( ifc[lp].intValue() == 32768 ) {
                    errText = "Timeout occurred";
                }
                else {
                    for(int i=0; i<errorList.size(); i++) {
                        if(errText.length() > 0)
                            errText = errText + ", ";
                        errText = errText + errorList.get(i);
                    }
                }

                String msg =
                    getExtractorName() + " failed to convert " + ch.getInputFile() + " for object:" +
                    ch.getTargetId() + " class:" + ch.getSymbolicClassName() + " indexing failure code:" +
                    ifc[lp].toString() + " " + errText;

                // Only the driver's retry code is retried. A timeout goes to recordFailure unless
                // it equals that code.
                if (ifc[lp].intValue() == TextExtractionDriver.DGNInstance().retry) {
                    msg = msg + ", possible configuration problem, request will be retried again at a later time";
                    retryFailure( ch, IndexingFailureCode.CONTENT_NOT_FOUND,msg);
                }
                else
                    recordFailure( ch, IndexingFailureCode.getInstanceFromInt( ifc[lp] ), msg );
            }
        }
    }

    protected void cleanUp()
    {
    }

    /**
     * Runs the DGN text extraction in background tasks, at most numOfFilters at a time, and collects
     * the indexing failure codes they report.
     *
     * @param objectStoreId the object store id of the text extraction collection for the request
     * @param inputFiles names of the files that need to be converted.
     * @param outputFiles The list of output files where text should be extracted to.
     * @param numOfFilters maximum number of tasks running at the same time
     * @return the indexing failure code per input file, or null if there were no input files.
     */
    private Integer[] convert( Id objectStoreId, String[] inputFiles, String[] outputFiles, int numOfFilters )
    {
        if( ( inputFiles == null ) || ( inputFiles.length == 0 ) )
            return null;

        ArrayList<DGNTextExtractorTask> pendingWork = new ArrayList<DGNTextExtractorTask>();
        Integer[] ifc = new Integer[inputFiles.length];
        // Integer is used so that codes that were not set stay null.
        int pos = 0;
        // The same lock is handed to every task. Because the wait below is bounded by
        // CONVERTER_TASK_INTERVAL, ended tasks are collected at least that often even without a
        // notify.
        Object waitLock = new Object();
        // run tasks and collect results
        for( ;; ) {

            // Each pass first collects ended tasks, then launches one more task, waits, or leaves
            // once every file has been launched and no task is pending.
            Iterator<DGNTextExtractorTask> iter = pendingWork.iterator();

            // collect the results of tasks that have ended
            while( iter.hasNext() ) {
                DGNTextExtractorTask dgnTask = iter.next();

                if( dgnTask.hasEnded() ) {
                    int[] ids = dgnTask.getIds();
                    Integer[] codes = dgnTask.getIndexingFailureCodes();
                    // codes[lp] belongs to input position ids[lp]. If DGN_BATCH_SIZE were 5, the
                    // second task's codes would land in positions 5 to 9.
                    for( int lp = 0; lp < codes.length; lp++ ) {
                        ifc[ids[lp]] = codes[lp];
                    }
                    // Removing the ended task frees a slot for the next launch.
                    iter.remove();
                    // Meters are bumped once per task, not once per affected file.
                    if( dgnTask.getNumOfTimeouts() > 0 ) {
                        pchTimeOut();
                    }
                    if( dgnTask.getNumOfInvalidReturnCodes() > 0 ) {
                        pchUnexpectedResult();
                    }
                }
            }

            synchronized( waitLock ) {
                // At most numOfFilters tasks run at a time, and at most one is launched per pass.
                // For 12 files and a batch size of 5, the tasks get 5, 5 and 2 files.
                if( ( pos < inputFiles.length ) && ( pendingWork.size() < numOfFilters ) ) {
                    // launch a new task in the background

                    int batchSize = ( ( pos + TextFilter.DGN_BATCH_SIZE ) < inputFiles.length ) ?
                                    TextFilter.DGN_BATCH_SIZE : ( inputFiles.length - pos );

                    // ids map each batch entry back to its position in the input
                    int[] ids = new int[batchSize];
                    String[] ifps = new String[batchSize];
                    String[] ofps = new String[batchSize];

                    // pos advances here, so files are launched in input order and each one exactly
                    // once.
                    for( int lp = 0; lp < batchSize; lp++ ) {
                        ifps[lp] = inputFiles[pos];
                        ofps[lp] = outputFiles[pos];
                        ids[lp] = pos++;
                    }

                    // Stopping throws out of convert without a result array; tasks already running
                    // are not waited for.
                    if (shouldStop())
                        throw new EngineRuntimeException( ExceptionCode.E_BACKGROUND_TASK_TERMINATED, getLoggingName() );

                    // Timeout in seconds: the batch timeout when it is at least 1, otherwise the
                    // per-filter timeout. For example, 0 and 60 give 60 s.
                    DGNTextExtractorTask dgnTextExtractorTask =
                        launchConverterTask( objectStoreId, ifps, ofps, ids,
                                             ( TextFilter.textBatchFilterTimeoutInSecs < 1 ) ?
                                             (long) TextFilter.textFilterTimeoutInSecs :
                                             TextFilter.textBatchFilterTimeoutInSecs, waitLock );

                    if( dgnTextExtractorTask != null )
                        pendingWork.add( dgnTextExtractorTask );
                }
                else if( ( pos < inputFiles.length ) || !pendingWork.isEmpty() ) {
                    try {
                        // An interrupt ends only this wait; the loop keeps running until all tasks
                        // end.
                        waitLock.wait( TextFilter.CONVERTER_TASK_INTERVAL );
                    }
                    catch( InterruptedException ie ) {
                        // ignored; keep waiting for the pending tasks
                    }
                    // The lease is checked on every waiting pass.
                    checkLeaseExpiry();
                }
                else
                    break;
            }
        }

        // Entries whose task never reported a code stay null.
        return ifc;
    }

    // tasks will get a number.
    private static AtomicInteger dgnTextExtractorTaskNumber = new AtomicInteger( 1 );

    /**
     * Start a converter task in the background.
     *
     * @param objectStoreId object store id of the target of the batch
     * @param ifps list of input files for which we should extract text from
     * @param ofps list of output files that should be written to.
     * @param ids the index position in the original input batch from the object store.
     * @param timeout the time in seconds the DGN task may run.
     * @param lockWait the lock that is waited on for the task results
     * @return DGNTextExtractorTask that was launched, or null if it could not be run.
     */
    private DGNTextExtractorTask launchConverterTask( Id objectStoreId, String[] ifps, String[] ofps, int[] ids,
                                                      long timeout, Object lockWait )
    {
        // The timeout is given in seconds and converted to milliseconds here: 30 becomes 30000.
        DGNTextExtractorTask dgnTextExtractorTask =
            new DGNTextExtractorTask( objectStoreId, ifps, ofps, ids, ( 1000L * timeout ), lockWait );

        // points the task to the INSO binaries
        DGNTextExtractorTask.CBRPreFilterBinPath = CBRPreFilterBinPath;
      
        // The task number advances only after a successful launch.
        if( true ==
            TaskManager.runTask( dgnTextExtractorTask, null, "DGNTextExtractor  " + dgnTextExtractorTaskNumber, null ) ) {
            dgnTextExtractorTaskNumber.addAndGet( 1 );
            return dgnTextExtractorTask;
        }
        return null;
    }

    private ArrayList<String> getErrorText( String outputFile )
    {
        ArrayList<String> errorList = new ArrayList<String>();
        FileInputStream instr = null;

        try {
            // only read if we can.
            File f = new File( outputFile );
            // A missing or unreadable file yields an empty list rather than an error.
            if( !(f.exists() && f.canRead()) ) {
                return errorList;
            }

            // read the file
            instr = new FileInputStream( outputFile );
            InputStreamReader instrR = new InputStreamReader( instr, "UTF-8" );
            BufferedReader br = new BufferedReader( instrR );

            // Only the first two lines are read, decoded as UTF-8; empty lines are skipped.
            String temp = br.readLine();

            if( ( temp != null ) && ( temp.length() > 0 ) )
                errorList.add( temp );
            temp = br.readLine();
            if( ( temp != null ) && ( temp.length() > 0 ) )
                errorList.add( temp );
            
            br.close();
        }
        catch( IOException ioe ) {
            // Lines read before the error are still returned.
            logger.error( "Failed reading output file error text", ioe );
        }
        finally {
            if( instr != null ) {
                try {
                    instr.close();
                }
                catch( IOException ignored ) {
                    // nothing more to do
                }
            }
        }
        return errorList;
    }
}
