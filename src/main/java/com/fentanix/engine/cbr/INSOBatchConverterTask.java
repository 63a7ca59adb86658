/*
 * Runs an external text-filter tool over a batch of input files, each paired with an output file,
 * and records one status code per input. execute writes a batch list file and calls convert, which
 * starts the tool, polls for its exit with growing sleeps, and turns the exit value into status
 * codes. Depending on the exit value, every file gets one code, codes are read per file from the
 * error file, or convertBatchIndividually reruns each file alone. The batch list, error and trace
 * files share baseFileName, and every run rewrites or deletes them, so runs must not overlap. When
 * execute ends it sets hasEnded and notifies lockWait, after which the caller reads
 * getExportStatusCodes and the counters.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.IndexHandle;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

public class INSOBatchConverterTask extends WorkerBackgroundTask
{
    protected static final Logger logger = Logger.getLogger( INSOBatchConverterTask.class, SubSystem.CBR );

    /**
     * Directory of the tool binary, read by convert and convertBatchIndividually for the command
     * path, the working directory and ORIGIN; it is static and non-final so it can be assigned
     * from elsewhere in the package, and it must hold the directory before a conversion starts.
     */
    static String CBRPreFilterBinPath = null;

    private static final String COMMAND_NAME = "ibmfndcm.exe";
    /**
     * Used only inside log and detail messages; the command actually run comes from
     * driver.windowsCommand or driver.unixCommand.
     */
    private static final String COMMAND_NAME_UNIX = "ibmfndcm";

    /**
     * Key of the "tempdir=path" argument passed to the tool by both convert and
     * convertBatchIndividually.
     */
    private static final String TEMP_DIRECTORY = "tempdir";
    private static final String TEMP_DIRECTORY_U = "tempdir_u";

    /**
     * Sign bit of a 32-bit int: on Windows any exit value with it set is negative, and convert
     * retries the whole batch for such values.
     */
    private static final int   WINDOWS_HRESULT_ERROR_MASK  = 0x80000000;

    /**
     * Input paths; entry i pairs with ofps[i] and with statusCodes[i], so the two path arrays must
     * be equal in length.
     */
    private String[] ifps = null;

    private String[] ofps = null;

    /**
     * Budget in ms for the whole batch run, compared against the summed sleep intervals rather
     * than the wall clock.
     */
    private long timeout = -1;

    /**
     * One code per input, sized from ifps in the constructor; an entry keeps its earlier value
     * (null at first) if a run stops before setting it.
     */
    private Integer[] statusCodes = null;

    /**
     * Supplies the command names and the status constants (success, retry, abort, ioError and
     * others) stored in statusCodes.
     */
    private TextExtractionDriver driver = null;
    private int[] ids = null;
    
    /**
     * Prefix for the temp file names; a fresh Id per task keeps the batch list, error and trace
     * files of different tasks apart.
     */
    private String baseFileName = null;

    private Id id;
    private String name;
    /**
     * Monitor that execute notifies when the task ends, on success or failure.
     */
    private Object lockWait;
    /**
     * Counter shared by all instances, seeded once from dirID and increased on every call to
     * getUniqueDirId.
     */
    private  static int uniqueDirId = -1;
    
    /**
     * Selects the HTML configuration file instead of the default one for every tool run.
     */
    private boolean isHTML = false;

    private int numOfTimeouts = 0;
    private int numOfInvalidReturnCodes = 0;
    /**
     * Used only to seed uniqueDirId the first time getUniqueDirId runs.
     */
    private Random dirID = new Random(System.nanoTime());

    /**
     * Read once when the class loads: the configured seconds times 1000, so the default of 600 s
     * gives 600000 ms per individual file.
     */
    private static final long timeoutIndividualDocMS = ConfigValueLookup.getValueAsLong("com.fentanix.cbr.individualDocTimeoutInSeconds", 600L) * 1000L;
    
    /**
     * Stores the arrays as given, sizes statusCodes from ifps, and builds baseFileName from the
     * object store's index path plus "Batch" and a new Id.
     */
    public INSOBatchConverterTask(Id objectStoreId, String[] ifps, String[] ofps, int[] ids, long timeoutms, Object lockWait, boolean bIsHTML )
    {
        this.ifps = ifps;
        this.ofps = ofps;
        this.lockWait = lockWait;
        this.timeout = timeoutms;
        this.ids = ids;
        this.statusCodes = new Integer[ifps.length];
        this.driver = TextExtractionDriver.INSOInstance();
        this.baseFileName = IndexHandle.getFullPath(objectStoreId ) + File.separator + "Batch" + Id.createId();
	isHTML = bIsHTML;
    }

	/**
   * @return the numOfTimeouts
	 */
	public int getNumOfTimeouts() 
	{
		return numOfTimeouts;
	}

	/**
	 * @return the numOfInvalidReturnCodes
	 */
	public int getNumOfInvalidReturnCodes() 
	{
		return numOfInvalidReturnCodes;
	}
	
	/**
	 * @return the ids
	 */
	public int[] getIds()
	{
		// Returns the array passed to the constructor itself; this class never reads it.
		return ids;
	}

  /**
   * Writes the full batch list and runs convert, or marks every file for retry if the list cannot
   * be written; the finally block makes sure the waiting thread is released even when an exception
   * escapes.
   */
  protected void execute( Id id, String name )
    {
        try
        {
           this.id = id;
           this.name = name;
                                               
           // A negative index makes generateBatchInputFile write every input/output pair.
           boolean batchInputFileGenerated = generateBatchInputFile(-1);
           
           if(batchInputFileGenerated)
           {
        	   // Passing true only makes convert add the LOGERROR argument instead of LOGALL.
        	   convert( true );
           }
           else
           {
        	   logger.error("A failure occurred creating the batch input file, unable to proceed with text extraction, the batch will be retried at a later time.");
        	   setAllStatusCodes(driver.retry);
           }
        }
        finally
        {
            // Set before the notify so that a thread woken on lockWait sees that the task has
            // ended.
            hasEnded = true;

            // notify may only be called while holding the object's monitor; without it an
            // IllegalMonitorStateException would be thrown.
            synchronized (lockWait)
            {
                lockWait.notify();  //wake up the engine thread that's waiting for this to complete
            }

        }
    }

    /**
     * Returns the live internal array; its values are final only after execute has set hasEnded
     * and notified lockWait.
     */
    public Integer[] getExportStatusCodes()
    {
        return statusCodes;
    }


    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Ignores id and returns the supplied name unchanged.
     */
    protected String getName(Id id, String name){ return name; }

    private String getErrorFile()
    {
        // Appended with no separator: a baseFileName of "/idx/BatchX" gives
        // "/idx/BatchXerror.txt".
        return baseFileName + "error.txt";
    }

    private String getTraceFile()
    {
        return baseFileName + "trace.txt";
    }

    private String getBatchInputFile()
    {
        return baseFileName + "batchinput.txt";
    }
    
    /**
     * Seeds the shared counter with a random value from 0 to 65535 on first use, then increments
     * it on every call; with a seed of 1000 on thread 42, the first call returns "INSO1001-42".
     * The thread id suffix keeps names from different threads apart.
     */
    private synchronized String getUniqueDirId()
    {
    	if(uniqueDirId == -1)
    	{
    		uniqueDirId = dirID.nextInt() & 0x0FFFF;
    	}
        long tid = Thread.currentThread().getId();
        uniqueDirId++;
    	return "INSO" + Integer.toString(uniqueDirId)+"-"+Long.toString(tid);
    }

    /**
     * Writes the batch list file as UTF-8: the error file path, the trace file path, then an input
     * line and an output line for each file. A negative fileToProcess writes all pairs; otherwise
     * only that index is written. Each call overwrites the file. It returns false if writing or
     * closing fails.
     */
    private boolean generateBatchInputFile(int fileToProcess)
    {
    	BufferedWriter writer = null;
    	boolean bFileCreated = true;
    	try
    	{
    		//create a UTF-8 file
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream( getBatchInputFile() ), "UTF-8"));
    		// The header names the same error and trace paths that setErrorCodesFromFile,
    		// getErrorCodeFromFile and cleanup later read and delete.
    		writer.write(this.getErrorFile());
    		writer.write('\n');
    		writer.write(this.getTraceFile());
    		writer.write('\n');
	        
    		if( fileToProcess < 0 )
    		{
	    		for(int lp = 0; lp < ifps.length;lp++)
	    		{
	    			//append the input and output file pair
	    			writer.write(ifps[lp]);
	    			writer.write('\n');
	    			writer.write(ofps[lp]);
	    			writer.write('\n');
	    		}
    		}
    		else
    		{
    			// A single pair makes the file index 0 in the error file, which
    			// getErrorCodeFromFile relies on.
    			writer.write(ifps[fileToProcess]);
    			writer.write('\n');
    			writer.write(ofps[fileToProcess]);
    			writer.write('\n');
    		}
	        
	        logger.traceDetail("batchFile= " + this.getBatchInputFile() + " error=" + this.getErrorFile() + "  trace=" + this.getTraceFile());
    	}
    	catch (IOException ioe)
		{
			logger.error("Failed to generate text input batch file", ioe);
			bFileCreated = false;
		}
		finally
		{
			try
			{
				// Closing also flushes the buffer, so a failed close means the content may be
				// incomplete and is reported as a failure too.
				if (writer != null)
				{
					writer.close();
				}
			}
			catch (IOException ioe)
			{
				logger.error("Failed to close text input batch file", ioe);
				bFileCreated = false;
			}
		}
    	return bFileCreated;
    }

    /**
     * Builds the command line (binary, batch list, config file, LOGERROR or LOGALL, an optional
     * trace level, tempdir=path), starts the tool in a private temp directory, and polls until it
     * exits, times out or the task is asked to stop. The exit value then selects how statusCodes
     * is filled; a timeout or an unlisted exit value hands the batch to convertBatchIndividually.
     */
    public void convert(boolean retryOnTimeOut)
    {
    	ArrayList<String> execList = new ArrayList<String>();  	
    	// The platform decides the binary name, the path separator for the temp directory, how the
    	// tempdir argument is quoted, and which exit values count as abnormal.
    	boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    	if(isWindows)
    	{
    		execList.add(CBRPreFilterBinPath + File.separator + driver.windowsCommand);
    	}
    	else
    	{
    		execList.add(CBRPreFilterBinPath + File.separator + driver.unixCommand);
    	}
    	
		execList.add(getBatchInputFile());
		
		if(isHTML)
		{
		execList.add(StellentFilter.fullConfigFileNameHTML);
		}
		else
		{
		execList.add(StellentFilter.fullConfigFileName);
		}
				 
        if(retryOnTimeOut)
        {
        	execList.add("LOGERROR");
        }
        else
        {
        	execList.add("LOGALL");
        }
        
    	// Detail tracing takes precedence over moderate tracing; with neither enabled no trace
    	// argument is added.
    	if(logger.isDetailTraceEnabled())
    	{
    	  execList.add("TRACE1");
    	}
    	else if(logger.isModerateTraceEnabled())
    	{
    	  execList.add("TRACE0");
    	}

    	// A per-run directory under the index base path holds the tool's temp and data files and
    	// is deleted in the finally block.
    	String tempPath = IndexHandle.getBasePath().getAbsolutePath();
    	
    	String uniqueTempPath = null;
    	if(isWindows)
    	{
        	uniqueTempPath = tempPath +"\\" + getUniqueDirId();
    	}
    	else
    	{
        	uniqueTempPath = tempPath +"/" + getUniqueDirId();
    	}
    	File tempINSODir = new File(uniqueTempPath);
    	if(!tempINSODir.isDirectory())
    	{
    		// Only a directory this run can use becomes tempPath; if mkdir fails the tool falls
    		// back to the base path.
    		if(tempINSODir.mkdir())
    		{
    			tempPath = uniqueTempPath;
    		}
    		else
    		{
    			// Null keeps the finally block from deleting anything when the run did not get its
    			// own directory.
    			tempINSODir = null;
    		}
    	}
    	else
    	{
    		//directory exists?
			tempPath = uniqueTempPath;
    	}
    	
        if(logger.isDetailTraceEnabled())
    	{
	      logger.traceDetail("INSO TEMP and DATA directory is being set to :"+tempPath);
    	}

    	// Windows gets the whole argument quoted ("tempdir=C:\x"), while other platforms quote
    	// only the value (tempdir="/x").
    	if(isWindows)
    	{
    		execList.add("\""+TEMP_DIRECTORY +"="+ tempPath +"\"");
    	}
    	else
    	{
    		execList.add(TEMP_DIRECTORY +"=\""+ tempPath +"\"");
    	}
    	
    	String[] execParams = execList.toArray(new String[0]);
    	
        Process process = null;
        // The first 12 polls sleep 3750 ms in total, and every later poll sleeps 1000 ms;
        // totalWait counts only this sleep time.
        long[] waitIntervals = { 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 };  // wait intervals in msec
        int waitIndex = 0;
        long totalWait = 0;

        try
        {
            ProcessBuilder pb = new ProcessBuilder(execParams);
            pb.directory(new File(CBRPreFilterBinPath));
            pb.environment().put( "MALLOCOPTIONS", "multiheap" );
            // - ORIGIN: the path INSO uses to determine the actual location of its libraries.
            // - OIT_DATA_PATH: the INSO data directory.
            pb.environment().put( "ORIGIN", CBRPreFilterBinPath );
            // The data path and the four temp variables below all point at tempPath, so the tool's
            // scratch files land in the directory removed afterwards.
            pb.environment().put( "OIT_DATA_PATH", tempPath );

            pb.environment().put("TMP", tempPath);
            pb.environment().put("TMPDIR", tempPath);
            pb.environment().put("TEMP", tempPath);
            pb.environment().put("TEMPDIR", tempPath);

            process = pb.start();
            // Both output streams are read while the tool runs, so that it never blocks writing
            // to a full pipe.
            INSOConverter.StreamHandler stdout = new INSOConverter.StreamHandler(process.getInputStream());
            INSOConverter.StreamHandler stderr = new INSOConverter.StreamHandler(process.getErrorStream());

            boolean done = false;
            // Each pass checks for a stop request, sleeps, then asks for the exit value, which
            // throws IllegalThreadStateException while the tool is still running.
            while (!done)
            {
                if (shouldStop())
                {
                    logger.warn("INSOBatchConverterTask being asked to shut down So closing all the streams.");
                    INSOConverter.finished(process, false);
                    // Returning still runs the finally block, which removes the temp files and
                    // directory; statusCodes is left as it was.
                    return;
                }
                Thread.sleep(waitIntervals[waitIndex]);
                totalWait += waitIntervals[waitIndex];

                try
                {
                    int exitValue = process.exitValue();
                    // Export succeeded
                    if(exitValue == 0)
                    {
                    	setAllStatusCodes(driver.success);
                    }
                    else if(exitValue == 201 )
                    {
                    	// This is a generic error code indicating an error occurred during INSO (OIT) text extraction.
                    	// The exact error code along with the input file it applies to will be in the error file.
                    	setErrorCodesFromFile();
                    }
                    // The following exit codes cause the whole batch to be retried:
                    //  1, 2, 126 - 165 and 255 on non windows platforms,
                    //  negative return codes on windows.
                    else if ((!isWindows && (exitValue == 1 || exitValue == 2 ||
                                             (exitValue >= 126 && exitValue <= 165) ||  // 126 -> 165
                                             exitValue == 255 )) ||
                             (isWindows && ((exitValue & WINDOWS_HRESULT_ERROR_MASK) != 0))) // windows could have abnormal negative return codes
                    {
                       // For example, exit value 2 on Unix or -1 on Windows marks every file for
                       // retry without running them one by one.
                       numOfInvalidReturnCodes++;
                       INSOConverter.finished(process, false);
                       setAllStatusCodes(driver.retry);
                       logger.error("Batch text filter extraction failed to execute with result code: " + exitValue + "  the batch will be retried." );
                    }
                    else
                    {
                      //relegate any other error to per document text filtering 
                      numOfInvalidReturnCodes++;
                      INSOConverter.finished(process, false);

                      String details = getIBMFNDCMExitValueDetails(exitValue, execList.toString());
                      logger.warn("Batch text filter extraction failed with result code: " + exitValue + "  the batch will be re-submitted as individual text filtering jobs. " + details);
                      if(logger.isSummaryTraceEnabled())
                      {
                        logger.traceSummary("Batch text filter extraction failed with result code: " + exitValue + "  the batch will be re-submitted as individual text filtering jobs. " + details);
                      }
                      // The individual runs reuse this temp directory, which is deleted only after
                      // they finish, in the finally block.
                      convertBatchIndividually(tempPath);
                      done = true;
                      // The loop ends on its next check, so the batch's own output messages are
                      // not dumped.
                      continue;
                    }

                    // Reached after exit values 0 and 201 and the retry branch.
                    INSOConverter.dumpTextExtractionMessages(stdout.text(), stderr.text());
                    done = true;
                }
                catch (IllegalThreadStateException ex)
                {
                    // With a 5000 ms timeout, the 13th poll has 4750 ms of sleep (not over the
                    // limit) and the 14th has 5750 ms, so the batch times out on the 14th poll.
                    if (totalWait > timeout)
                    {
                       numOfTimeouts++;                       
                       INSOConverter.finished(process, true);
                       // finished only asks the process to stop, so it is killed and waited for
                       // before the individual runs write the same output files.
                       process.destroyForcibly().waitFor();
                       logger.warn("Batch text filter extraction timed out after " + timeout + "ms, the batch will be re-submitted as individual text filtering jobs");
                       
                   	   if(logger.isSummaryTraceEnabled())
                   	   {
                   		 logger.traceSummary("Batch text filter extraction timed out after " + timeout + "ms, the batch will be re-submitted as individual text filtering jobs");
                   	   }
                       convertBatchIndividually(tempPath);
                       done = true;
                    }
                    else
                    {
                        // The process isn't done yet so wait again; each wait is longer than the last
                        // until the final interval is reached.
                        if (waitIndex+1 < waitIntervals.length)
                        {
                            waitIndex++;
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            if(logger.isDetailTraceEnabled())
            {
              logger.traceDetail("IOException INSOBatchConverterTask Setting the statuscode to SCCERR_JAVA_IO_ERROR");
            }
            String errMsg = ex.getMessage();
            if(errMsg != null)
            {
              errMsg = errMsg.toLowerCase();
            }
            if(errMsg != null && !isWindows && (errMsg.contains("process file table is full") || errMsg.contains("too many open files")))
            {
                logger.error("INSO Batching execution has failed. The text cannot be extracted for full text indexing. Possible cause is the user limit on open files has been exceeded, refer to the documentation on setting the nofiles parameter to increase the maximum number of open files per process:", ex);
            }
            else
            {
                logger.error("INSO Batching execution has failed. The text cannot be extracted for full text indexing: " , ex);
            }
            setAllStatusCodes(driver.ioError);
        }
        catch (InterruptedException ex)
        {
            if(logger.isDetailTraceEnabled())
            {
              logger.traceDetail("InterruptedException INSOBatchConverterTask Setting the statuscode to SCCERR_JAVA_INTERRUPTED");
            }
            logger.error("INSO Batching execution was interrupted. The text cannot be extracted for full text indexing: " , ex);
            setAllStatusCodes(driver.interruptedError);
        }
        finally
        {
            // Stops the tool if a stop was requested, then deletes the batch files and the run's
            // temp directory on every way out.
            if (shouldStop())
            {
                logger.warn("INSOBatchConverterTask being asked to shut down So closing all the streams.");
                INSOConverter.finished(process, false);
            }
            cleanup();
            if(tempINSODir!=null)
            {
            	recursiveDelete(tempINSODir);
            }
            // Clears the calling thread's interrupt status, so an interrupt that ended the wait
            // does not reach later code on this thread.
            Thread.interrupted();
        }
    }

  /**
   * Reruns the batch one file at a time, each with its own single-pair batch list under the same
   * file name. Every run uses LOGERROR and timeoutIndividualDocMS, and sets only that file's
   * status code: success, the code from the error file for 201, abort for other exit values,
   * timeoutError after the limit, or an I/O or interrupted status. There is no further retry.
   */
  public void convertBatchIndividually(String tempPath)
  {
    String binExePath = null;
    String traceType = null;
    String tempDir   = null;
    // Only decides whether the closing "succeeded for all documents" message is logged.
    boolean convertFailure = false;
    
    if (System.getProperty("os.name").startsWith("Windows"))
    {
      binExePath = CBRPreFilterBinPath + File.separator + driver.windowsCommand;
    }
    else
    {
      binExePath = CBRPreFilterBinPath + File.separator + driver.unixCommand;
    }
    
    if(logger.isDetailTraceEnabled())
    {
      traceType = "TRACE1";
    }
    else if(logger.isModerateTraceEnabled())
    {
      traceType = "TRACE0";
    }
    
    if (System.getProperty("os.name").startsWith("Windows"))
    {
      tempDir= "\""+TEMP_DIRECTORY +"="+ tempPath +"\"";
    }
    else
    {
      tempDir= TEMP_DIRECTORY +"=\""+ tempPath +"\"";
    }
              
    ArrayList<String> execList = new ArrayList<String>();
    
    long[] waitIntervals = { 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 };  // wait intervals in msec
    Process process = null;
    
//  Run each file of the batch on its own, changing the input
    for(int lp=0;lp < ifps.length;lp++)
    {    
        boolean batchInputFileGenerated = generateBatchInputFile(lp);
       if(!batchInputFileGenerated)
       {
         logger.error("Failure occurred creating the batch input file for a single file, unable to proceed with text extraction, the file will be retried later.");
         // Only this file is marked for retry; the loop continues with the next one.
         statusCodes[lp] = driver.retry;
       }
       else
       {
         execList.clear();
         execList.add(binExePath);
         execList.add(getBatchInputFile());
         
         if(isHTML)
         {
           execList.add(StellentFilter.fullConfigFileNameHTML);
         }
         else
         {
           execList.add(StellentFilter.fullConfigFileName);
         }
         
         // Individual runs always log errors only, whatever the batch run used.
         execList.add("LOGERROR");
        
         if(traceType != null)
         {
          execList.add(traceType);
         }
        
         execList.add(tempDir);         
        
         String[] execParams = execList.toArray(new String[0]);
         // Reset for each file, so every file gets the full individual budget and the short first
         // intervals.
         int waitIndex = 0;
         long totalWait = 0;   
        
         try
         {
           ProcessBuilder pb = new ProcessBuilder(execParams);
           pb.directory(new File(CBRPreFilterBinPath));
           pb.environment().put( "MALLOCOPTIONS", "multiheap" );
           // - ORIGIN: the path INSO uses to determine the actual location of its libraries.
           // - OIT_DATA_PATH: the INSO data directory.
           pb.environment().put( "ORIGIN", CBRPreFilterBinPath );
           pb.environment().put( "OIT_DATA_PATH", tempPath );
          
           process = pb.start();
           INSOConverter.StreamHandler stdout = new INSOConverter.StreamHandler(process.getInputStream());
           INSOConverter.StreamHandler stderr = new INSOConverter.StreamHandler(process.getErrorStream());
        
           boolean done = false;
           while (!done)
           {
             if (shouldStop())
             {
               logger.warn("INSOBatchConverterTask being asked to shut down - so closing all the streams.");
               INSOConverter.finished(process, false);
               process = null;
               break;
             }
             Thread.sleep(waitIntervals[waitIndex]);
             totalWait += waitIntervals[waitIndex];
        
             try
             {
               int exitValue = process.exitValue();
               //Export succeeded
               if(exitValue == 0)
               {
                 statusCodes[lp] = driver.success;
               }
               else
               {
                 convertFailure = true;
                 // Exit value 201 takes the specific code from the error file; any other non-zero
                 // value, such as 202, marks the file abort.
                 if(exitValue == 201 )
                 {
                   // This is a generic error code indicating an error occurred during INSO (OIT) text extraction, we get the specific error number from the error file.
                   statusCodes[lp] = getErrorCodeFromFile();
                 }
                 else
                 {
                   numOfInvalidReturnCodes++;
                   statusCodes[lp] = driver.abort;
                 }
                 
                 String details = getIBMFNDCMExitValueDetails(exitValue, execList.toString());
                 logger.warn("Individual text filter extraction failed to convert " + ifps[lp] + ", status code: " + statusCodes[lp].toString() + ". " + details);
                 if(logger.isSummaryTraceEnabled())
                 {
                   logger.traceSummary("Individual text filter extraction failed to convert " + ifps[lp] + ", status code: " + statusCodes[lp].toString() + ". " + details);
                 }
               }
        
               INSOConverter.dumpTextExtractionMessages(stdout.text(), stderr.text());
               INSOConverter.finished(process, false);
               process = null;
               done = true;
             }
             catch (IllegalThreadStateException ex)
             {
               // With the 600 s default, a file still running after 600 s of summed sleep fails.
               if (totalWait > timeoutIndividualDocMS)
               {
                 convertFailure = true;
                 numOfTimeouts++;
                 logger.warn("Individual text filter extraction timed out after " + timeoutIndividualDocMS + "ms and will NOT be retried");
                 if(logger.isSummaryTraceEnabled())
                 {
                   logger.traceSummary("Individual text filter extraction timed out after " + timeoutIndividualDocMS + "ms and will NOT be retried");
                 }
                 // Traces the batch list and the error file before cleanup deletes them.
                 dumpForTimeout();
                 statusCodes[lp] = driver.timeoutError;
                 INSOConverter.finished(process, true);
                 process = null;
                 done = true;
               }
               else
               {
                 // The process isn't done yet so wait again; each wait is longer than the last
                 // until the final interval is reached.
                 if (waitIndex+1 < waitIntervals.length)
                 {
                   waitIndex++;
                  }
                }
              }
            }
          }
          catch (IOException ex)
          {
            if(logger.isDetailTraceEnabled())
            {
              logger.traceDetail("IOException INSOBatchConverterTask - setting the statuscode to SCCERR_JAVA_IO_ERROR");
            }
            String errMsg = ex.getMessage();
            if(errMsg != null)
            {
              errMsg = errMsg.toLowerCase();
            }
            if(errMsg != null && !System.getProperty("os.name").startsWith("Windows") && (errMsg.contains("process file table is full") || errMsg.contains("too many open files")))
            {
              logger.error("INSO Batching execution has failed. The text cannot be extracted for full text indexing. Possible cause is the user limit on open files has been exceeded, refer to the documentation on setting the nofiles parameter to increase the maximum number of open files per process:", ex);
            }
            else
            {
              logger.error("INSO Batching execution has failed. The text cannot be extracted for full text indexing: " , ex);
            }
            convertFailure = true;
            statusCodes[lp] = driver.ioError;
          }
          catch (InterruptedException ex)
          {
            if(logger.isDetailTraceEnabled())
            {
              logger.traceDetail("InterruptedException INSOBatchConverterTask - setting the statuscode to SCCERR_JAVA_INTERRUPTED");
            }
            logger.error("INSO execution was interrupted. The text cannot be extracted for full text indexing: " , ex);
            convertFailure = true;
            statusCodes[lp] = driver.interruptedError;
          }
          finally
          {
            if (shouldStop())
            {
              logger.warn("INSOBatchConverterTask being asked to shut down So closing all the streams.");
            }
            // finished runs on every way out of the try, after the file's status is set.
            INSOConverter.finished(process, false);
          }
          // Removes this file's batch list, error and trace files before the next file's run
          // writes new ones, so one file's error entry is never read for the next.
          cleanup();
        }
     }
    
     if(!convertFailure)
     {
       logger.warn("Individual text filter extraction succeeded for all documents in the batch.");     
     }
  }
  
   /**
    * Turns an exit value into a log explanation: 201 to 207 each name their cause, and 202, 203,
    * 204, 205 and 207 name the argument list or the file involved. Any other value gets the
    * unrecognized message. Messages use the Unix command name on every platform.
    */
   private String getIBMFNDCMExitValueDetails(int exitValue, String cmdLineArgs)
   {
     String msg = "";
     switch(exitValue)
     {
       case 201:
         msg = "Result code 201 indicates an error occurred during OIT (INSO) text extraction.";
         break;
       case 202:
         msg = "Result code 202 indicates that the "+ COMMAND_NAME_UNIX+ " application executed with invalid command line parameters: "+ cmdLineArgs;
         break;
       case 203:
         msg = "Result code 203 indicates a failure to open the batch list file: " + getBatchInputFile()+", the file may be missing or inaccessible.";
         break;
       case 204:
         msg = "Result code 204 indicates a failure to open the trace file: " + getTraceFile()+", the file may be missing or inaccessible.";
         break;
       case 205:
         msg = "Result code 205 indicates a failure to open the error file: " + getErrorFile()+", the file may be missing or inaccessible.";
         break;
       case 206:
         msg = "Result code 206 indicates a corresponding output file was not found for one of the input files listed in the batch list file: " + getBatchInputFile()+".";
         break;       
       case 207:
         msg = "Result code 207 indicates an error occurred reading the batch list file: " + getBatchInputFile()+", the file may be missing, inaccessible or corrupt.";
         break;       
       default:
         msg = "The execution of the "+ COMMAND_NAME_UNIX+ " application returned unrecognized return code "+ exitValue+".";
         break;
     }
     return msg;
   }
   
   /**
    * Traces the trace and error files (only when moderate tracing is on), then deletes the batch
    * list, error and trace files. delete also returns false for a file the tool never wrote, so
    * failures are logged only at trace levels, and for the trace file only at detail level.
    */
   private void cleanup()
   {
      //Cleanup the temp files
     dumpFileToTrace(getTraceFile());
     dumpFileToTrace(getErrorFile());
     
     File f = new File(getBatchInputFile());
     boolean res = f.delete();
     
     if(!res)
     {
     	if( logger.isSummaryTraceEnabled() )
     	{
     		logger.traceSummary("Unable to delete temporary file "+getBatchInputFile());
     	}
     }
     f = new File(getErrorFile());
     res = f.delete();
     if(!res)
     {
     	if( logger.isSummaryTraceEnabled() )
     	{
     		logger.traceSummary("Unable to delete temporary file "+getErrorFile());
     	}
     }
     
     f = new File(getTraceFile());
     res = f.delete();
     
     if(!res)
     {
     	if( logger.isDetailTraceEnabled() )
     	{
     		logger.traceDetail("Unable to delete temporary file "+getTraceFile());
     	}  
     }
   }
   
   /**
    * Depth first: recurses into subdirectories, deletes files, then deletes the directory itself.
    * If listFiles returns null the contents are skipped, and the final delete of a non-empty
    * directory fails and is only traced.
    */
   private void recursiveDelete(File f)
   {
       boolean res;
       // Get sub-folder/files list
       if (f.exists() && f.isDirectory())
       {
           File[] filelist = f.listFiles();
           if(filelist != null)
           {
	           for (int i = 0; i < filelist.length; i++)
	           {
	               if (filelist[i].isDirectory()) 
	               {
	                   recursiveDelete(filelist[i]);
	               }
	               else
	               {
	                   res = filelist[i].delete();
	                   if(!res)
	                   {
	                   	if( logger.isSummaryTraceEnabled() )
	                   	{
	                   		logger.traceSummary("Unable to delete temporary file "+filelist[i].getAbsoluteFile());
	                   	}  
	                   }
	               }
	           }
           }
       }
       // Delete the directory
       boolean dRes = f.delete();
       if(!dRes)
       {
       	if( logger.isSummaryTraceEnabled() )
       	{
       		logger.traceSummary("Unable to delete temporary file "+f.getAbsoluteFile());
       	}  
       }
   }
   
   private void dumpForTimeout()
    {
        // Does nothing unless moderate tracing is enabled.
        if (!logger.isModerateTraceEnabled()) return;

        logger.traceModerate("Text extraction timeout " + timeout);

        //Read the batch input file and trace it
        logger.traceModerate("Dump input file");

        dumpFileToTrace( getBatchInputFile() );
        logger.traceModerate("end dump input file");


        logger.traceModerate("Dump error file");
        dumpFileToTrace( getErrorFile() );
        logger.traceModerate("end dump error file");
    }

    /**
     * Stores the same Integer in every slot, overwriting any codes already set.
     */
    private void setAllStatusCodes(Integer esc)
    {
       for(int lp = 0;lp < statusCodes.length;lp++)
       {
        statusCodes[lp] = esc;
       }
    }

    /**
     * Reads pairs of lines from the error file (a 0-based batch index, then an error code) and
     * walks the inputs in order with one index held back. Each entry is read only once the walk
     * reaches its index, so the indices are expected in ascending order. For example, "2" and
     * "1234" with four inputs give success, success, 1234, success. Files without an entry get
     * success, and an I/O failure marks every file with ioError.
     */
    private void setErrorCodesFromFile() 
    {
    	BufferedReader br = null;
    	try
		{
			FileInputStream fileStream = new FileInputStream(getErrorFile());
			InputStreamReader fileReader = new InputStreamReader(fileStream, "UTF-8");
			br = new BufferedReader( fileReader );
			Integer inputFileIndex=-1;
			for(int nInputFile = 0;nInputFile < ifps.length;nInputFile++)
			{
				Integer exportStatusCode = driver.success;

				// A new entry is read only after the held index has been used or passed; an index
				// ahead of the current file waits until the walk reaches it.
				if(inputFileIndex < nInputFile)
				{
					//Each file listed in the err File will have two lines:
					//The 0 based index of the document in the batch input file that generated the error.
					// The error code.
					String inputFileIndexStr = br.readLine();
					if(inputFileIndexStr == null)
					{
						// End of file: an index equal to the length matches no later file and
						// stops further reads, so the remaining files get success.
						inputFileIndex = ifps.length;
					}
					else
					{
						try
						{
							inputFileIndex = Integer.parseInt(inputFileIndexStr.trim());
							if((inputFileIndex < 0) || (inputFileIndex >= ifps.length))
							{
								//invalid input file index was out of range, this was not for any file in our batch.
								String errorCodeStr = br.readLine();
								logger.error("A text extraction error was reported for a file not in the batch input file.(index out of range:" + inputFileIndex + ") error:" + errorCodeStr);
								inputFileIndex = -1;
							}
						}
						catch (NumberFormatException nfe)
						{
							logger.error("Unable to determine the input file index from:" + inputFileIndexStr, nfe);
							// Skips the code line that belongs to the index that could not be
							// parsed.
							br.readLine();
							inputFileIndex = -1;
						}
					}
				}

				if(inputFileIndex == nInputFile)
				{
					//This error applies to the current file
					exportStatusCode = driver.unknownError;
					String errorCodeStr = br.readLine();
					if(errorCodeStr != null)
					{
						try
						{
							// The code line is parsed as is, without trimming.
							exportStatusCode = Integer.valueOf(errorCodeStr);
						}
						catch (NumberFormatException nfe)
						{
							logger.error("Unable to determine the error code from:" + errorCodeStr, nfe);
						}
					}
					else
					{
						logger.error("A text extraction error code is missing for the input file:" +ifps[inputFileIndex]);
					}
				}
                statusCodes[nInputFile] = exportStatusCode;
            }
		}
		catch (IOException ioe)
		{
			logger.error( "Failed read text trace file", ioe );
			setAllStatusCodes(driver.ioError);
		}
		finally
		{
			closeReader(br);
		}
    }

    /**
     * Reads the error file of a single-file run, where the file's entry has index 0, and returns
     * its error code. An empty file gives unknownError, and a read failure gives ioError.
     */
    private Integer getErrorCodeFromFile()
    {
    	Integer exportStatusCode = driver.success;
    	BufferedReader br = null;
    	try
		{
			FileInputStream fileStream = new FileInputStream(getErrorFile());
			InputStreamReader fileReader = new InputStreamReader(fileStream, "UTF-8");
			br = new BufferedReader( fileReader );
			
			//Each file listed in the err File will have two lines:
			//The 0 based index of the document in the batch input file that generated the error.
			// The error code.
			String inputFileStr = br.readLine();
			if(inputFileStr == null)
			{
				exportStatusCode = driver.unknownError;
			}
			else
			{
				try
				{
					int inputFileIndex = Integer.parseInt(inputFileStr.trim());
					if(inputFileIndex != 0)
					{
						//invalid input file index was out of range, this was not for any file in our batch.
						String errorCodeStr = br.readLine();
						logger.error("A text extraction error was reported for a file not in the batch input file.(index out of range:" + inputFileIndex + ") error:" + errorCodeStr);
					}
					else
					{
						exportStatusCode = driver.unknownError;
						inputFileStr = br.readLine();
						if(inputFileStr != null)
						{
							exportStatusCode = Integer.valueOf(inputFileStr);
						}
						else
						{
							logger.error("A text extraction error code is missing for the input file:" +ifps[inputFileIndex]);
						}
					}
				}
				catch (NumberFormatException nfe)
				{
					logger.error("Unable to determine the input file index from:" + inputFileStr, nfe);
				}
			}
		}
		catch (IOException ioe)
		{
			logger.error( "Failed read text trace file", ioe );
			exportStatusCode = driver.ioError;
		}
		finally
		{
			closeReader(br);
		}
		return exportStatusCode;
    }

    /**
     * Logs a failed close instead of throwing it, so the result computed before the finally block
     * is kept.
     */
    private void closeReader(BufferedReader br)
    {
        if (br != null)
        {
            try
            {
                br.close();
            }
            catch (IOException ioe)
            {
                logger.error( "Failed to close stream ", ioe );
            }
        }
    }

    /**
     * Copies each line of the file into the moderate trace, and only when that level is enabled. A
     * missing or unreadable file is skipped silently. A read failure closes whatever streams are
     * open and logs one error; nothing is thrown to the caller.
     */
    private void dumpFileToTrace(String fileName)
    {
        if (!logger.isModerateTraceEnabled()) return;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            File f = new File( fileName );

            if( !f.exists() || !f.canRead() )
                return;

            fis = new FileInputStream(fileName);
            // UTF-8 here matches the encoding used to write the batch list and to read the error
            // file.
            isr = new InputStreamReader( fis, Charsets.getUTF8Encoding() );
            br = new BufferedReader( isr );
            String line;
            while((line = br.readLine()) != null)
            {
                logger.traceModerate( line );
            }

            fis.close();
            fis = null;

            isr.close();
            isr = null;

            br.close();
            br = null;            
        }
        catch (Exception e)
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(Exception ec)
                {
                    logger.error( "Failed to close stream ", ec );
                }
            }
            if(isr != null)
            {
                try
                {
                    isr.close();
                }
                catch(Exception ec)
                {
                    logger.error( "Failed to close stream ", ec );
                }
            }
            if(br != null)
            {
                try
                {
                    br.close();
                }
                catch(Exception ec)
                {
                    logger.error( "Failed to close stream ", ec );
                }
            }

            logger.error( "Failed to read text from " + COMMAND_NAME_UNIX + " " + fileName + " file: " + e.getMessage() );
        }
    }
    
}
