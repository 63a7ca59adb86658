/*
 * Runs an external DGN-to-text converter as a child process over a batch of input files and
 * records one indexing failure code for each input. execute writes a batch list file, then convert
 * starts the tool, drains its output on StreamHandler threads, and polls its exit value with
 * growing sleeps until it exits, times out or the task is told to stop. A zero exit marks every
 * input successful, and exit 201 reads per-file codes from the tool's error file. Any other exit,
 * or a timeout, falls back to convertBatchIndividually, which reruns the tool once per input. When
 * execute ends, the lockWait monitor is notified so that a waiting thread can collect the codes
 * and counters.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * DGN batch to text conversion executor.
 */
public class DGNTextExtractorTask extends WorkerBackgroundTask {
	  protected static final Logger logger = Logger.getLogger(DGNTextExtractorTask.class, SubSystem.CBR);
	  /**
	   * Static and shared by all instances, and each constructor call overwrites it from
	   * configuration, so the most recently built task decides it for every task.
	   */
	  static boolean enableDebugTrace = false;

	  /**
	   * Directory of the converter executable; it must be set before execute runs, because it is
	   * used both for the command path and as the child process's working directory.
	   */
	  static String CBRPreFilterBinPath = null;

	  /**
	   * Input paths; ofps[i] is the output path for ifps[i], so ofps must be at least as long as
	   * ifps.
	   */
	  private String[] ifps = null;
	  private String[] ofps = null;
	  private int[] ids;
	  /**
	   * Batch timeout in milliseconds, compared with the summed sleep time of the polling loop
	   * rather than with wall-clock time.
	   */
	  private long timeout = -1;

	  /**
	   * One code per entry of ifps, in the same order; entries stay null until a conversion path
	   * sets them, which the shutdown path never does.
	   */
	  private Integer[] indexingFailureCodes = null;
	  
	  private TextExtractionDriver driver = null;

	  /**
	   * Store index path plus a fresh id; the batch list, trace and error files each append their
	   * own suffix to it, so one task's work files carry its own distinct names.
	   */
	  private String baseFileName = null;
	  
	  /**
	   * Monitor notified once when execute finishes, whatever the outcome.
	   */
	  private Object lockWait;
	  
	  private static int uniqueDirId = -1;
	  
	  private int numOfTimeouts = 0;
	  private int numOfInvalidReturnCodes = 0;
	  
	  private Random dirID = new Random(System.nanoTime());
	  /**
	   * Per-file timeout for individual reruns, read once per class; with the default of 600
	   * seconds it is 600 * 1000 = 600000 ms.
	   */
	  private static final long timeoutIndividualDocMS = (ConfigValueLookup.getValueAsLong("com.fentanix.cbr.individualDocTimeoutInSeconds", 600)*1000);
	  
	  public DGNTextExtractorTask(Id objectStoreId, String[] ifps, String[] ofps, int[] ids, long timeoutms, Object lockWait) {
	    this.ifps = ifps;
	    this.ofps = ofps;
	    this.lockWait = lockWait;
	    this.timeout = timeoutms;
	    this.ids = ids;
	    // Sized from ifps so that every input has exactly one slot for its result code.
	    this.indexingFailureCodes = new Integer[ifps.length];
	    // The driver supplies the command name and the success and retry codes used throughout.
	    this.driver = TextExtractionDriver.DGNInstance();

	    this.baseFileName = (IndexHandle.getFullPath(objectStoreId) + File.separator + "Batch" + Id.createId());
	    
	    enableDebugTrace = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.enableDGNDebugTrace", enableDebugTrace);	    
	  }

	  public int getNumOfTimeouts()
	  {
	    return numOfTimeouts;
	  }
	  
	  public int getNumOfInvalidReturnCodes()
	  {
	    return numOfInvalidReturnCodes;
	  }
	  
	  /**
	   * Returns the array passed to the constructor itself, not a copy.
	   */
	  public int[] getIds()
	  {
		  return this.ids;
	  }
	  
	  /**
	   * Writes the full batch list first, because convert hands that file to the tool.
	   */
	  protected void execute(Id objectStoreId, String opName) {
	    try {
		      generateBatchInputFile(-1);
		      convert();
	    } finally {
	      // The flag is set before notifying, so a thread woken from lockWait sees that the task
	      // has ended; the finally block makes this happen even if convert throws.
	      this.hasEnded = true;
	      synchronized(this.lockWait){
	    	  this.lockWait.notify();
	      }
	    }
	  }

	  /**
	   * Starts the tool on the full batch list, and the outcome decides how indexingFailureCodes
	   * is filled, either directly, from the error file, or through convertBatchIndividually.
	   */
	  private void convert() {
	    ArrayList<String> execList = new ArrayList<String>();
	    execList.add(CBRPreFilterBinPath + File.separator + this.driver.windowsCommand);
	    execList.add(getBatchInputFile());

	    // At most one trace argument is added, and the debug setting wins over the logger's detail
	    // and moderate levels.
	    if (enableDebugTrace)
	    {
	      execList.add("TRACE_DEBUG");
	    }
	    else if (logger.isDetailTraceEnabled())
	    {
	      execList.add("TRACE_DETAIL");
	    }
	    else if (logger.isModerateTraceEnabled())
	    {
	      execList.add("TRACE_MODERATE");
	    }
	    
	    String[] execParams = execList.toArray(new String[0]);
	    
	    
	    boolean done = false;
	    int waitIndex = 0;
	    // Backoff schedule for polling: the first eleven sleeps add up to 2750 ms, and after that
	    // each poll sleeps 1000 ms.
	    long[] waitIntervals = { 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 };
	    Process process = null;
	    long totalWait = 0;
	    StreamHandler stdErrH = null;
	    StreamHandler stdOutH = null;
	    try { 
	      ProcessBuilder pb = new ProcessBuilder(execParams);
	      pb.directory(new File(CBRPreFilterBinPath));
	      process = pb.start();
	      
	      // Both output streams are drained on their own threads, so the child cannot block on a
	      // full pipe while this thread only sleeps and polls.
	      stdErrH = new StreamHandler(process.getErrorStream(), true, Thread.currentThread().getName());
	      stdErrH.start();

	      stdOutH = new StreamHandler(process.getInputStream(), false, Thread.currentThread().getName());
	      stdOutH.start();
	      
	      
	      while (!done) {
	        if (!(shouldStop())) {
	          Thread.sleep(waitIntervals[waitIndex]);

	          totalWait += waitIntervals[waitIndex];
	          try {
	            // exitValue throws IllegalThreadStateException while the process is still running,
	            // which is what sends control to the timeout check below.
	            int result = process.exitValue();

	            if (result == 0) {
	              setAllIndexFailureCodes(this.driver.success);
	            } else {
	              // Exit 201 keeps the batch result and reads per-file codes from the error file;
	              // any other non-zero code discards the batch run and reruns each file alone.
	              if (result != 201) {
	                this.numOfInvalidReturnCodes += 1;
	                stdErrH = null;
	                stdOutH = null;
	                // The batch process is ended before the individual reruns start, because they
	                // reuse the same list, trace and error file names.
	                finished(process);
	                String details = getIBMFNDGNExitValueDetails(result, execList.toString());
	                String corruptDGNMsg = ".";
	                // A negative exit or 255 only adds a hint about a corrupt input to the log
	                // message.
	                if ((result < 0) || (result == 255))
	                {
	                  corruptDGNMsg = " (indicating a possible corrupt DGN file in the batch).";
	                }
	                logger.warn("Batch text extraction failed with result code: " + result + corruptDGNMsg + "  The batch will be re-submitted as individual text jobs. " + details);

	                if (logger.isSummaryTraceEnabled())
	                {
	                  logger.traceSummary("Batch text extraction failed with result code: " + result + corruptDGNMsg + "  The batch will be re-submitted as individual text jobs. " + details);
	                }
	                convertBatchIndividually();
	                done = true;
	                
	                break;
	              }
	              // Must run before the finally block's cleanup, which deletes the error file this
	              // reads.
	              setIndexingFailureCodesFromFile();
	            }

	            done = true;
	          } catch (IllegalThreadStateException ex) {
	            // Example: with a 5000 ms timeout, totalWait reaches 2750, then 3750, 4750 and
	            // 5750 after the capped 1000 ms sleeps, so the timeout fires on the fourth 1000 ms
	            // poll.
	            if (totalWait > this.timeout) {
	              this.numOfTimeouts += 1;
	              stdErrH = null;
	              stdOutH = null;
	              finished(process);
	              logger.warn("Batch text filter extraction timed out after " + this.timeout + "ms, the batch will be re-submitted as individual text filtering jobs");

	              if (logger.isSummaryTraceEnabled())
	              {
	                logger.traceSummary("Batch text filter extraction timed out after " + this.timeout + "ms, the batch will be re-submitted as individual text filtering jobs");
	              }
	              convertBatchIndividually();
	              done = true;
	              continue;
	            }
	            // The index stops at the last entry, so all later polls sleep 1000 ms.
	            if (waitIndex + 1 < waitIntervals.length)
	              ++waitIndex;
	          }
	        }
	        else {
	          logger.warn("DGNTextExtractorTask being asked to shut down - closing all the streams.");

	          stdErrH = null;
	          stdOutH = null;
	          finished(process);

	          done = true;
	        }
	      }
	    }
	    catch (IOException ex) {
		    String msg = ex.getMessage();

		      // A start failure whose message mentions "side-by-side" is treated as a missing
		      // runtime library on the host, so every file gets the retry code instead of a final
		      // failure.
		      if ((msg != null) && (msg.toLowerCase().contains("side-by-side"))) {
		        if (logger.isDetailTraceEnabled())
		        {
		          logger.traceDetail("IOException DGNTextExtractorTask indicates a configuration problem, setting the index failure code to retry indexing at a later time");
		        }
		       
		        logger.error("The DGN batch text extraction application (ibmfndgn.exe) failed to execute.  The error returned indicates that the required Microsoft Visual C++ 2008 SP1 Redistributable Package (x64) may not be installed.  Correct this problem before submitting further DGN files for indexing.", ex);

		        
		        setAllIndexFailureCodes(TextExtractionDriver.DGNInstance().retry);
		      }
		      else {
		        if (logger.isDetailTraceEnabled())
		        {
		          logger.traceDetail("IOException DGNTextExtractorTask setting the index failure code to OTHER");
		        }
		        logger.error("DGN batch execution has failed - the text cannot be extracted for full text indexing: ", ex);

		        // Code 1 is the value the trace messages call OTHER, and here it is applied to the
		        // whole batch.
		        setAllIndexFailureCodes(Integer.valueOf(1));
		      } 
	      return;
	    } catch (InterruptedException ex) {
	      if (logger.isDetailTraceEnabled())
	      {
	        logger.traceDetail("InterruptedException DGNTextExtractorTask setting the index failure code to OTHER");
	      }
	      
	      logger.error("DGN batching execution was interrupted - the text cannot be extracted for full text indexing: ", ex);

	      
	      setAllIndexFailureCodes(Integer.valueOf(1));
	      return;
	    } finally {
	      // Runs on every path, including the early returns in the catch blocks above.
	      if (shouldStop()) {
	        logger.warn("DGNTextExtractorTask being asked to shut down - closing all the streams");
	        finished(process);
	      }
	      // Dumps and deletes the work files after each run.
	      cleanup();

	      // Clears this thread's interrupt status, so an interrupt that ended the sleep does not
	      // carry over to the thread's later work.
	      Thread.interrupted();
	    }
	  }

	  /**
	   * Reruns the tool once for each input, reusing the same work file names, and sets
	   * indexingFailureCodes[lp] for each file separately; the timeout counter and the
	   * invalid-code counter keep growing across files.
	   */
	  private void convertBatchIndividually()
	  {
	    // Only used to choose the closing log message; the per-file codes carry the real results.
	    boolean convertFailure = false;

	    String binExePath = CBRPreFilterBinPath + File.separator + this.driver.windowsCommand;
	    // The trace argument is worked out once and reused for every file's command line.
	    String traceType = null;
	    if (enableDebugTrace)
	    {
	      traceType = "TRACE_DEBUG";
	    }
	    else {
	      if (logger.isDetailTraceEnabled())
	      {
	        traceType = "TRACE_DETAIL";
	      }
	      else
	      {
	        if (logger.isModerateTraceEnabled())
	        {
	          traceType = "TRACE_MODERATE";
	        }
	      }
	    }
	    ArrayList<String> execList = new ArrayList<String>();

	    long[] waitIntervals = { 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 };
	    Process process = null;

	    for (int lp = 0; lp < this.ifps.length; ++lp)
	    {
	      boolean done = false;
	      // The list now holds only file lp, so the tool reports it as index 0, which is why
	      // setIndexingFailureCodeFromFile expects 0.
	      generateBatchInputFile(lp);
	      execList.clear();
	      execList.add(binExePath);
	      execList.add(getBatchInputFile());

	      if (traceType != null)
	      {
	        execList.add(traceType);
	      }
	      
	      String[] execParams = execList.toArray(new String[0]);
	      StreamHandler stdErrH = null;
	      StreamHandler stdOutH = null;
	      try {
	        ProcessBuilder pb = new ProcessBuilder(execParams);
	        pb.directory(new File(CBRPreFilterBinPath));
	        process = pb.start();
	        
	        stdErrH = new StreamHandler(process.getErrorStream(), true, Thread.currentThread().getName());
	        stdErrH.start();

	        stdOutH = new StreamHandler(process.getInputStream(), false, Thread.currentThread().getName());
	        stdOutH.start();
	        
	        // Backoff and elapsed time restart for each file, so the per-file timeout applies to
	        // each run on its own.
	        int waitIndex = 0;
	        long totalWait = 0;
	        while (!done) {
	          if (!(shouldStop())) {
	            Thread.sleep(waitIntervals[waitIndex]);

	            totalWait += waitIntervals[waitIndex];
	            try {
	              int result = process.exitValue();

	              if (result == 0) {
	                this.indexingFailureCodes[lp] = this.driver.success;
	              } else {
	                convertFailure = true;
	                // Exit 201 takes the code from the error file; any other non-zero exit is
	                // counted as invalid and gets code 1.
	                if (result == 201) {
	                  this.indexingFailureCodes[lp] = setIndexingFailureCodeFromFile();
	                }
	                else {
	                  this.numOfInvalidReturnCodes += 1;
	                  this.indexingFailureCodes[lp] = Integer.valueOf(1);
	                }
	                String details = getIBMFNDGNExitValueDetails(result, execList.toString());
	                String corruptDGNMsg = ".";
	                if ((result < 0) || (result == 255))
	                {
	                  corruptDGNMsg = " (possibly indicating a corrupt DGN file).";
	                }
	                logger.warn("Individual text filter extraction failed to convert " + this.ifps[lp] + ", indexing failure code: " + this.indexingFailureCodes[lp].toString() + ". " + details + corruptDGNMsg);

	                if (logger.isSummaryTraceEnabled())
	                {
	                  logger.traceSummary("Individual text filter extraction failed to convert " + this.ifps[lp] + ", indexing failure code: " + this.indexingFailureCodes[lp].toString() + ". " + details + corruptDGNMsg);
	                }

	              }

	              stdErrH = null;
	              stdOutH = null;
	              finished(process);
	              process = null;

	              done = true;
	            } catch (IllegalThreadStateException ex) {
	              // Uses the per-document limit, not the batch timeout passed to the constructor;
	              // with the 600000 ms default it fires after 2750 + 598 * 1000 = 600750 ms of
	              // sleeps.
	              if (totalWait > timeoutIndividualDocMS) {
	                convertFailure = true;
	                this.numOfTimeouts += 1;
	                logger.warn("Individual text filter extraction timed out after " + timeoutIndividualDocMS + "ms and will NOT be retried");

	                if (logger.isSummaryTraceEnabled())
	                {
	                  logger.traceSummary("Individual text filter extraction timed out after " + timeoutIndividualDocMS + "ms and will NOT be retried");
	                }

	                // Dumped before cleanup deletes the files, so their contents can still reach
	                // the trace log.
	                dumpForTimeout();

	                // Fixed code stored for a timed-out file; it is not retried.
	                this.indexingFailureCodes[lp] = Integer.valueOf(32768);
	                stdErrH = null;
	                stdOutH = null;
	                finished(process);
	                process = null;

	                done = true;
	                continue;
	              }
	              if (waitIndex + 1 < waitIntervals.length)
	                ++waitIndex;
	            }
	          }
	          else
	          {
	            logger.warn("DGNTextExtractorTask being asked to shut down - so closing all the streams.");
	            
	        	stdErrH = null;
	            stdOutH = null;
	            finished(process);
	            process = null;
	            done = true;
	          }
	        }
	      } catch (IOException ex) {
			  String msg = ex.getMessage();

		      if ((msg != null) && (msg.toLowerCase().contains("side-by-side"))) {
		        if (logger.isDetailTraceEnabled()){
		          logger.traceDetail("IOException DGNTextExtractorTask indicates a configuration problem, setting the index failure code to retry indexing at a later time");
		        }		       
		        logger.error("The DGN batch text extraction application (ibmfndgn.exe) failed to execute.  The error returned indicates that the required Microsoft Visual C++ 2008 SP1 Redistributable Package (x64) may not be installed.  Correct this problem before submitting further DGN files for indexing.", ex);

		        
		        // This sets the code of the current file only, keeping those already converted in
		        // earlier iterations, and the loop then goes on to the next file.
		        this.indexingFailureCodes[lp] = TextExtractionDriver.DGNInstance().retry;
		      }
		      else {
		        if (logger.isDetailTraceEnabled())
		        {
		          logger.traceDetail("IOException DGNTextExtractorTask setting the index failure code to OTHER");
		        }
		        logger.error("DGN batch execution has failed - the text cannot be extracted for full text indexing: ", ex);

		        this.indexingFailureCodes[lp] = Integer.valueOf(1);
		      } 
	      } catch (InterruptedException ex) {
	          if (logger.isDetailTraceEnabled())
	          {
	            logger.traceDetail("InterruptedException DGNTextExtractorTask - setting the indexing failure code to OTHER");
	          }
	          logger.error("DGN execution was interrupted - the text cannot be extracted for full text indexing: ", ex);

	          this.indexingFailureCodes[lp] = Integer.valueOf(1);
	      } finally {
	        if (shouldStop()) {
	          logger.warn("DGNTextExtractorTask being asked to shut down - closing all the streams");
	        }

	        // Ends the process even when an exception left it running; finished ignores null, so a
	        // process already ended and cleared is skipped.
	        finished(process);
	      }

	      
	      // Deletes the work files before the next iteration rewrites them under the same names.
	      cleanup();
	    }

	    if (!(convertFailure))
	    {
	      logger.warn("Individual text filter extraction succeeded for all documents in the batch");
	    }
	  }

	  protected Logger getLogger()
	  {
	    return logger;
	  }

	  protected String getName(Id objectStoreId, String opName) {
		  return opName;
	  }

	  /**
	   * Returns the live array, so callers should read it only after lockWait has been notified.
	   */
	  public Integer[] getIndexingFailureCodes()
	  {
	    return this.indexingFailureCodes;
	  }

	  private String getBatchInputFile() {
		  return this.baseFileName + "batchinput.txt";
	  }

	  private String getTraceFile() {
		  return this.baseFileName + "trace.txt";
	  }

	  private String getErrorFile() {
		  return this.baseFileName + "error.txt";
	  }

	  /**
	   * Writes the list the tool reads, in UTF-8 with each entry followed by a newline (10): the
	   * error file path, the trace file path, then input and output path pairs. A negative index
	   * writes every pair; otherwise only the pair at that index is written.
	   */
	  private void generateBatchInputFile(int index)
	  {
	    BufferedWriter w = null;
	    try {
		      w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getBatchInputFile()), "UTF-8"));
		      w.write(getErrorFile());
		      w.write(10);
		      w.write(getTraceFile());
		      w.write(10);

		      if (index < 0) {
		        for (int lp = 0; lp < this.ifps.length; ++lp) {
		          w.write(this.ifps[lp]);
		          w.write(10);
		          w.write(this.ofps[lp]);
		          w.write(10);
		        }
		      }
		      else
		      {
		        w.write(this.ifps[index]);
		        w.write(10);
		        w.write(this.ofps[index]);
		        w.write(10);
		      }
		      logger.traceDetail("batchFile= " + getBatchInputFile() + " error=" + 
		        getErrorFile() + "  trace=" + 
		        getTraceFile());
	    }
	    catch (IOException ioe)
	    {
	      // A write failure is only logged; the caller still starts the tool.
	      logger.error("Failed to generate text input batch file", ioe);
	    } finally {
	      try {
	        if (w != null)
	          w.close();
	      } catch (IOException ioe) {
	        logger.error("Failed to close text input batch file", ioe);
	      }
	    }
	  }

	  /**
	   * Stores the same Integer in every slot, including when the array is empty.
	   */
	  private void setAllIndexFailureCodes(Integer ifc) {
	    for (int lp = 0; lp < this.indexingFailureCodes.length; ++lp)
	      this.indexingFailureCodes[lp] = ifc;
	  }

	  /**
	   * Reads the error file as pairs of lines, an input index followed by its error code, and
	   * fills one code per input; inputs with no entry get the driver's success code.
	   */
	  private void setIndexingFailureCodesFromFile()
	  {
	    BufferedReader br = null;
	    try
	    {
	      FileInputStream instr = new FileInputStream(getErrorFile());
	      InputStreamReader instrR = new InputStreamReader(instr, "UTF-8");

	      br = new BufferedReader(instrR);

	      // Holds the last index read; -1 means a new index line must be read.
	      Integer inputFileIndex = Integer.valueOf(-1);

	      for (int nInputFile = 0; nInputFile < this.ifps.length; ++nInputFile) {
	        Integer indexingFailureCode = this.driver.success;

	        // A new index line is read only once the loop has moved past the last one, so entries
	        // are matched only in ascending index order. Example with three inputs and lines
	        // "1","5": input 0 reads 1 and stays at success, input 1 matches and gets 5, and input
	        // 2 reads end of file and stays at success.
	        if (inputFileIndex.intValue() < nInputFile) {
	          String inputFileIndexStr = br.readLine();

	          if (inputFileIndexStr == null) {
	            // At end of file the index is set past the last input, so no more lines are read
	            // and every remaining input keeps success.
	            inputFileIndex = Integer.valueOf(this.ifps.length);
	          } else {
	            try {
	              inputFileIndex = Integer.valueOf(inputFileIndexStr.trim());

	              if ((inputFileIndex.intValue() < 0) || (inputFileIndex.intValue() >= this.ifps.length)) {
	                // The code line of an out-of-range entry is read and dropped, and the index is
	                // reset so that a fresh index line is read on the next iteration.
	                String errorCodeStr = br.readLine();
	                logger.error("A text extraction error was reported for a file not in the batch input file." + "(index out of range:" + inputFileIndex + ") error:" + errorCodeStr);

	                inputFileIndex = Integer.valueOf(-1);
	              }
	            } catch (NumberFormatException nfe) {
	              logger.error("Unable to determine the input file index from:" + inputFileIndexStr, nfe);

	              // Skips the code line that belongs to the unparsable index, so the following
	              // read starts at the next pair.
	              br.readLine();

	              inputFileIndex = Integer.valueOf(-1);
	            }
	          }

	        }

	        if (inputFileIndex.intValue() == nInputFile) {
	          // Preset to 1, so a missing or unparsable code line still marks the matched input as
	          // failed.
	          indexingFailureCode = Integer.valueOf(1);
	          String errorCodeStr = br.readLine();
	          if (errorCodeStr != null) {
	            try {
	              indexingFailureCode = Integer.valueOf(errorCodeStr);
	            }
	            catch (NumberFormatException nfe) {
	              logger.error("Unable to determine the error code from:" + errorCodeStr, nfe);
	            }

	          }
	          else
	          {
	            logger.error("A text extraction error code is missing for the input file:" + this.ifps[inputFileIndex.intValue()]);
	          }

	        }

	        this.indexingFailureCodes[nInputFile] = indexingFailureCode;
	      }
	    } catch (IOException ioe) {
	      logger.error("Failed read text trace file", ioe);
	      // If the file cannot be read, every input is marked with code 1, overwriting any codes
	      // already set in this pass.
	      setAllIndexFailureCodes(Integer.valueOf(1));
	    } finally {
	      closeReader(br);
	    }
	  }

	  private void closeReader(BufferedReader br) {
	    if (br != null) {
	      try {
	        br.close();
	      } catch (IOException ioe) {
	        logger.error("Failed to close stream", ioe);
	      }
	    }
	  }

	  private void cleanup()
	  {
	    // With debug trace on, the files are dumped even when moderate tracing is off; otherwise
	    // dumpFileToTrace checks the logger level itself.
	    if (enableDebugTrace)
	    {
	      dumpFileToTrace(getTraceFile(), true);
	      dumpFileToTrace(getErrorFile(), true);
	    }
	    else
	    {
	      dumpFileToTrace(getTraceFile(), false);
	      dumpFileToTrace(getErrorFile(), false);
	    }

	    // The return values of delete are ignored, so files that are missing or locked are left as
	    // they are without any error.
	    File f = new File(getBatchInputFile());
	    f.delete();
	    f = new File(getErrorFile());
	    f.delete();
	    f = new File(getTraceFile());
	    f.delete();
	  }

	  /**
	   * Sends each line of a work file to the moderate trace, but only when that level is enabled
	   * or bForceDump is set; missing or unreadable files are skipped, and any exception is logged
	   * with its message only.
	   */
	  private void dumpFileToTrace(String fileName, boolean bForceDump) {
	    if ((!(logger.isModerateTraceEnabled())) && (!(bForceDump))) {
	      return;
	    }
	    BufferedReader br = null;
	    InputStreamReader isr = null;
	    FileInputStream fis = null;
	    try {
		      File f = new File(fileName);
		      if (!(f.exists()) || (!(f.canRead())))
		      {
		        return;
		      }

		      fis = new FileInputStream(fileName);
		      isr = new InputStreamReader(fis, Charsets.getUTF8Encoding());
		      br = new BufferedReader(isr);
		      String fileEntry = null;

		      while ((fileEntry = br.readLine()) != null) {
		        logger.traceModerate(fileEntry);
		      }

		      fis.close();
		      br.close();
	    }
	    catch (Exception e)
	    {
	      logger.error("Failed to read text from ibmfndgn " + fileName + " file: " + e.getMessage());
	    }
	  }

	  /**
	   * Closes the child's stdin and then destroys the process; each step has its own catch, so a
	   * failure to close is logged and destroy still runs.
	   */
	  private void finished(Process process) {
	    if (process != null) {
	      try {
	        OutputStream out = process.getOutputStream();
	        if (out != null)
	          out.close();
	      }
	      catch (IOException ex) {
	        logger.error(ex);
	      }
	      
	      try {
	        process.destroy();
	      }
	      catch (Exception ex) {
	        logger.error(ex);
	      }
	    }
	  }

	  /**
	   * Reads the error file from a single-file run, where the only valid index is 0. An empty
	   * file gives 1, and a non-zero index is logged while the success code is kept. An unparsable
	   * index line keeps success, but an unparsable code line leaves 1, because 1 is set before
	   * that line is read.
	   */
	  private Integer setIndexingFailureCodeFromFile()
	  {
	    Integer indexingFailureCode = this.driver.success;
	    BufferedReader br = null;
	    try {
	      FileInputStream instr = new FileInputStream(getErrorFile());
	      InputStreamReader instrR = new InputStreamReader(instr, "UTF-8");

	      br = new BufferedReader(instrR);

	      String inputFileStr = br.readLine();
	      if (inputFileStr == null)
	      {
	        indexingFailureCode = Integer.valueOf(1);
	      }
	      else
	        try {
	          int inputFileIndex = Integer.valueOf(inputFileStr.trim()).intValue();

	          if (inputFileIndex != 0) {
	            String errorCodeStr = br.readLine();
	            logger.error("A text extraction error was reported for a file not in the batch input file." + "(index out of range:" + inputFileIndex + ") error:" + errorCodeStr);
	          } else {
	            indexingFailureCode = Integer.valueOf(1);

	            inputFileStr = br.readLine();
	            if (inputFileStr != null) {
	              indexingFailureCode = Integer.valueOf(Integer.valueOf(inputFileStr.trim()).intValue());
	            }
	            else
	            {
	              logger.error("A text extraction error code is missing for the input file:" + this.ifps[inputFileIndex]);
	            }

	          }

	        }
	        catch (NumberFormatException nfe)
	        {
	          logger.error("Unable to determine the input file index from:" + inputFileStr, nfe);
	        }
	    }
	    catch (IOException ioe) {
	      logger.error("Failed read text trace file", ioe);
	      indexingFailureCode = Integer.valueOf(1);
	    }
	    finally {
	      closeReader(br);
	    }

	    return indexingFailureCode;
	  }

	  /**
	   * Turns a tool exit code into a log detail: codes 201 to 209 and 299 each get their own
	   * message, and any other code gets a generic one.
	   */
	  private String getIBMFNDGNExitValueDetails(int exitValue, String cmdLineArgs)
	  {
	    String msg = "";
	    switch (exitValue)
	    {
	    case 201:
	      msg = "Result code 201, an error occurred during DGN text extraction.";
	      break;

	    case 202:
	      msg = "Result code 202, the " + "ibmfndgn" + " application executed with invalid command line parameters: " + cmdLineArgs;

	      break;

	    case 203:
	      msg = "Result code 203, failure to open the batch list file: " + getBatchInputFile() + ", the file may be missing or inaccessible.";

	      break;

	    case 204:
	      msg = "Result code 204, failure to open the trace file: " + getTraceFile() + ", the file may be missing or inaccessible.";

	      break;

	    case 205:
	      msg = "Result code 205, failure to open the error file: " + getErrorFile() + ", the file may be missing or inaccessible.";

	      break;

	    case 206:
	      msg = "Result code 206, a corresponding output file was not found for one of the input files listed in the batch list file: " + getBatchInputFile() + ".";

	      break;

	    case 207:
	      msg = "Result code 207, an error occurred reading the batch input file: " + getBatchInputFile() + ", the file may be missing, inaccessible or corrupt.";

	      break;

	    case 208:
	      msg = "Result code 208, an error occurred creating the output file, the directory may be missing or inaccessible.";

	      break;

	    case 209:
	      msg = "Result code 209, DGN2TXT initialization error occurred.";

	      break;

	    case 299:
	      msg = "Result code 299, unexpected error occurred in the " + TextExtractionDriver.DGNInstance().windowsCommand + " application";

	      break;

	    default:
		      msg = "The execution of " + "ibmfndgn" + " returned an unrecognized return code " + exitValue;
	    }

	    return msg;
	  }
	  
	  /**
	   * Logs the timeout field's value and dumps the list and error files, but only when moderate
	   * tracing is enabled.
	   */
	  private void dumpForTimeout()
	  {
	    if (!(logger.isModerateTraceEnabled())) {
	      return;
	    }
	    logger.traceModerate("Text extraction timeout " + this.timeout);

	    logger.traceModerate("Dump input file");
	    dumpFileToTrace(getBatchInputFile(), false);
	    logger.traceModerate("end dump input file");

	    logger.traceModerate("Dump error file");
	    dumpFileToTrace(getErrorFile(), false);
	    logger.traceModerate("end dump error file");
	  }
	    
	  /**
	   * Drains one output stream of the child process on its own thread, named after the thread
	   * that started it.
	   */
	  class StreamHandler extends Thread{
		  	InputStream is = null;
		  	boolean isErrorStream = false;
		  	
		  	StringBuffer stdErrBuf = null;
		  	
		  	 StreamHandler(InputStream is, boolean bErrorStream, String name){
				super(name);
			    this.is = is;
			    this.isErrorStream = bErrorStream;
			    if (this.isErrorStream)
			    {
			    	this.stdErrBuf = new StringBuffer();		    	
			    }
		    }
		  	 
		  /**
		   * Reads the stream as UTF-8 until end of stream. Non-empty stderr lines go to the
		   * moderate trace, stdout lines are read and dropped, and read errors are ignored. The
		   * stream is closed at the end in every case.
		   */
		  public void run (){
		      try	{
		    	  InputStreamReader isr = new InputStreamReader(this.is, "UTF-8");
				  BufferedReader br = new BufferedReader(isr);		
				  String line = null;		  
				  while ( (line = br.readLine()) != null){	
					  if (isErrorStream){
						  if ((line != null) && (line.length()>0)){
					          logger.traceModerate(line);
						  }
					  }
				  }
			 } catch (IOException ioe){
			      
			 } finally {
				  try {
					  this.is.close();
				  } catch (IOException ioe) {
				  }
			 }
		  }
	  }
	  
}
