/*
 * Sets up and supports an external thumbnail converter process for the engine's thumbnail
 * generation. initialize works out the converter's install path, the operating system, the font
 * path and the X display. loadContentConfigurations reads the behaviour flags, and both methods
 * must run before the two configuration-string methods, which only format those fields for
 * logging. The rest of the class turns converter exit statuses and preprocessing errors into
 * retriable or non-retriable failures, prepares matching input files, and tears down a converter
 * process, forcing a kill on UNIX if it survives destroy. A nested utility class runs a timed
 * end-to-end generation over a folder or list of files and prints the results to standard output.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.ExportStatusCode;
import com.fentanix.engine.cbr.INSODeployment;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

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
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides the engine-side implementation for generating document thumbnails
 * using the Outside In component.
 */
public abstract class ThumbnailGenerationOI extends BaseThumbnailGeneration
{
    /**
     * All detail tracing below is guarded by isDetailTraceEnabled, so trace strings are only built
     * when that level is on.
     */
    private static final Logger logger = Logger.getLogger(ThumbnailGenerationOI.class,
                                                          SubSystem.ThumbnailGeneration);

    //used to ensure the warn is only logged once per lifecycle
    protected static final AtomicBoolean xWinDisplayMsgReported = new AtomicBoolean(false); 

    private static final String OS_NAME_PROPETY = "os.name";
    private static final String JRE_HOME = "java.home";
    /**
     * Resolved against the java.home directory when the font path is derived in initialize; for
     * example a home of "/opt/jre" yields "/opt/jre/lib/fonts".
     */
    private static final String JRE_FONT_PATH = "/lib/fonts";
    /**
     * When this key is blank on a non-Windows system, initialize logs a warning once per JVM and
     * the process environment's $DISPLAY applies instead.
     */
    private static final String XWIN_CONFIG_NAME = "Thumbnail.OI.XWinDisplay";
    private static final String GDFONTPATH_CONFIG_NAME = "Thumbnail.OI.GDFontPath";

    /**
     * Set from the os.name property in initialize; it stays null if that property can't be read,
     * which leaves both isWindows and isLinux false.
     */
    protected String runningOS;
    protected String sdkPath;
    protected String execName;
    protected String xWinDisplay;
    /**
     * Loaded with a default of false; in this class it only affects what
     * getGenerationConfigurationStr reports.
     */
    protected boolean processOIStream = false;
    /**
     * Number of inputs per batch to mark as failed for testing; 0 or less turns the feature off in
     * getFakedFailureIndexList.
     */
    private int fakedFailureNumber = 0;
    protected String gdFontPath;
    /**
     * When true, initialize tries the single-generation SDK key first; the configuration string
     * reports its negation as "Batch Generation".
     */
    protected boolean singleGeneration;
    protected boolean showStreamInLogs = false;
    /**
     * Defaults to true; when false, preprocessInputFile treats every input as needing no
     * preprocessing.
     */
    protected boolean processIWorkFile;
    
    protected Event batchFinishedCounter;
    protected Event batchNotCompletedCounter;
    protected Duration batchDuration;

    /**
     * Both platform flags stay false until initialize runs.
     */
    protected boolean isWindows = false;
    protected boolean isLinux = false;
    /**
     * Read in initialize with a default of true; only a false value is traced.
     */
    protected boolean setGDFontPathForLinux = true;

    /**
     * Returns false only for an EngineRuntimeException carrying one of the eight codes listed
     * below. Any other exception type, an EngineRuntimeException with any other code, or a null
     * argument (instanceof fails) counts as retriable.
     */
    protected boolean isFailureRetriable(Exception e)
    {
        if (e instanceof EngineRuntimeException)
        {
            ExceptionCode eCode = ((EngineRuntimeException) e).getExceptionCode();

            if (ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_FILTERED.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE_NONRETRIABLE.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_IWORK_NO_QUICKLOOK_PREVIEW.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_IWORK_NO_NATIVE_THUMBNAIL.equals(eCode)
                    || ExceptionCode.CONTENT_THUMBNAIL_WRONG_IWORK_FORMAT_FAILURE.equals(eCode))
                return false;
        }

        return true;
    }

    /**
     * Initialize Thumbnail Generation.
     * 
     */
    protected void initialize()
    {
        // get sdk path from config first
        if (singleGeneration)
        {
            // The SDK path is resolved by taking the first non-null value in this order: the
            // single-generation key (only when singleGeneration is set), then the general key,
            // then the deployment lookup. An empty string counts as found, because only null is
            // tested.
            sdkPath = ConfigValueLookup.getValue("Thumbnail.OI.SDK.single", null);
        }

        if (sdkPath == null)
        {
            sdkPath = ConfigValueLookup.getValue("Thumbnail.OI.SDK", null);
        }

        // if not in configuration file, then get it from system/registry
        if (sdkPath == null)
        {
            sdkPath = INSODeployment.getINSOBinaryPath();
        }

        if (sdkPath == null)
        {
            // Throwing here aborts the rest of initialize, so the platform flags, font path and
            // display stay unset.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_OUTSIDEIN_SDK_NOT_DEPLOYED);
        }

        // The property is read through a privileged action so a security manager does not block
        // it; a SecurityException yields null.
        runningOS = getPrivilegedProperty(OS_NAME_PROPETY);
        // The Windows test is a case-sensitive prefix match, while the Linux test lowercases
        // first, so "Linux" matches as "linux".
        isWindows = (runningOS == null) ? false : runningOS.startsWith("Windows");
        isLinux = (runningOS == null) ? false : runningOS.toLowerCase().contains("linux");
        
        // The configured value is traced only when it is non-empty, but the fallback below also
        // treats a whitespace-only value as unset.
        gdFontPath = ConfigValueLookup.getValue(GDFONTPATH_CONFIG_NAME, null);

        // check for GDFONTPATH
        if (isLinux && logger.isDetailTraceEnabled() && gdFontPath != null
                && gdFontPath.length() > 0)
        {
            logger.traceDetail("GDFONTPATH is set to " + gdFontPath + " from configuration file.");
        }

        // The font path is derived only on Linux; on other systems gdFontPath keeps whatever was
        // configured, possibly null. If java.home can't be read, a blank configured value is left
        // as it was.
        if ((gdFontPath == null || gdFontPath.trim().length() == 0) && isLinux)
        {
            // get it from JRE_HOME

            String jreDir = getPrivilegedProperty(JRE_HOME);
            if (jreDir != null)
            {
                gdFontPath = new File(jreDir, JRE_FONT_PATH).getAbsolutePath();
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("GDFONTPATH is set to " + gdFontPath);
            }
        }

        // No default is supplied, so a missing key leaves xWinDisplay null.
        xWinDisplay = ConfigValueLookup.getValue(XWIN_CONFIG_NAME, null);
        if ((xWinDisplay == null || xWinDisplay.trim().length() == 0)
                && isWindows == false) {
            // The flag is static, so compareAndSet lets only the first caller across all instances
            // in the JVM log the warning.
            if(xWinDisplayMsgReported.compareAndSet(false, true)) {
                logger.warn(XWIN_CONFIG_NAME + " is not set. Will use the current environmental variable $DISPLAY value.");
            }
        }
        
        setGDFontPathForLinux = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.SetGDFontPathForLinux", true);
        if (logger.isDetailTraceEnabled() && !setGDFontPathForLinux)
        {
            logger.traceDetail("Thumbnail Generation SetGDFontPathForLinux "
                               + "is set to false");
        }
    }

    /**
     * Get OI's image format string
     * 
     * @param format
     * @return OI's format string
     */
    abstract protected String getOIFormat(ThumbnailImageFormat format);

    /**
     * load property configuration values
     */
    @Override
    protected void loadContentConfigurations()
    {
        // The base settings are loaded first; the four keys below then default to false, 0, false
        // and true respectively.
        super.loadContentConfigurations();

        processOIStream = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.ConsumeStream",
                                                              false);
        fakedFailureNumber = ConfigValueLookup.getValueAsInt("Thumbnail.OI.FailuresInBatch", 0);
        showStreamInLogs = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.ShowStreamInLogs",
                                                               false);
        processIWorkFile = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.ProcessIWorkFiles", true);
    }

    /**
     * @return string form of configuration variables
     */
    protected String getConfigurationString()
    {
        // Reads fields set by initialize; calling it earlier prints them as null.
        StringBuilder sb = new StringBuilder();

        sb.append("OutsideIn Configurations: SDK Folder Path =\"").append(sdkPath)
            .append("\", execName=\"").append(execName).append("\", Batch Generation= ")
            .append(!singleGeneration).append(", Small Size Pixel: \"")
            .append(smallSizeParam).append("\", Medium Size Pixel: \"")
            .append(mediumSizeParam).append("\", Large Size Pixel: \"")
            .append(largeSizeParam);

        // The display and font path are included only on the platforms where initialize considers
        // them, which are non-Windows and Linux respectively.
        if (!isWindows)
        {
            sb.append(", X Window Display =").append(xWinDisplay);
        }

        if (isLinux)
        {
            sb.append(", GDFontPath = ").append(gdFontPath);
        }

        sb.append(".");

        return sb.toString();
    }

    /**
     * @return string form of role-specific configuration variables
     */
    protected String getGenerationConfigurationStr()
    {
        // The first three values are always printed. The optional entries appear only when a
        // setting differs from its default: stream consumption on, thumbnail deletion off, faked
        // failures above zero, or file preprocessing off.
        StringBuilder sb = new StringBuilder();

        sb.append("OutsideIn Thumbnail Generation Configurations: Working Directory =\"")
            .append(workingDir).append("\", Batch Size=").append(batchSize)
            .append(", Processing Timeout =").append(processTimeout);

        if (processOIStream)
        {
            sb.append(", Consuming OutsideIn Stream=").append(processOIStream);
        }

        if (deleteThumbFile != true)
        {
            sb.append(", Delete Thumbnail File=").append(deleteThumbFile);
        }

        if (fakedFailureNumber > 0)
        {
            sb.append(", Faked Failures In Batch =").append(fakedFailureNumber);
        }

        if (!processIWorkFile)
        {
            sb.append(", Process iWork File =").append(processIWorkFile);
        }

        return sb.toString();
    }

    /**
     * Produces "<code>: <text>". If getCodeText throws, for example with code 7, the text falls
     * back so the result reads "7: OIT Error: 7".
     */
    protected String constructOIErrorCodeMsg(ExportStatusCode code)
    {
        String codeStr = "";
        try
        {
            codeStr = code.getCodeText();
        }
        catch (Exception e)
        {
            codeStr = "OIT Error: " + Integer.toString(code.getCode());
        }

        return code.getCode() + ((codeStr == "") ? "" : (": " + codeStr));
    }

    /**
     * Pairs the original input path with an optional interim path. The interim path is null when
     * the one-argument constructor is used, and neither field changes after construction.
     */
    protected static class OIInputFileObj
    {
        private String originalInputFile;
        private String interimInputFile;

        OIInputFileObj(String originalFile)
        {
            this(originalFile, null);
        }

        String getOriginalInputFile()
        {
            return originalInputFile;
        }

        String getInterimInputFile()
        {
            return interimInputFile;
        }

        OIInputFileObj(String originalFile, String interimFile)
        {
            this.originalInputFile = originalFile;
            this.interimInputFile = interimFile;
        }
    }

    /**
     * A null process only produces the trace message. Otherwise the process is destroyed, then
     * checked for termination, then each of its three streams is closed separately, so one close
     * failure does not skip the others.
     */
    protected void cleanupProcess(Process process)
    {
        boolean log = logger.isDetailTraceEnabled();

        if (log)
        {
            logger.traceDetail("Clean up Thumbnail Generation Process...");
        }

        if (process != null)
        {

            // The stream handles are taken before destroy and are closed only after the
            // termination check has finished.
            InputStream is = process.getInputStream();
            OutputStream os = process.getOutputStream();
            InputStream eis = process.getErrorStream();

            try
            {
                process.destroy();
            }
            catch (Exception e)
            {
                logger.warn("Failed to destroy Thumbnail generation process", e);
            }
            // Runs even when destroy threw, because that exception is caught and only logged.
            verifyProcessTerminated(process);

            if (is != null)
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Failed to close Thumbnail generation process inputstream, "
                                + e.getMessage());
                    }
                }

            if (os != null)
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Failed to close Thumbnail generation process inputstream, "
                                + e.getMessage());
                    }
                }

            if (eis != null)
                try
                {
                    eis.close();
                }
                catch (IOException e)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Failed to close Thumbnail generation process inputstream, "
                                + e.getMessage());
                    }
                }
        }
    }
	
	
    /**
     * Acts only when the process's runtime class name is exactly java.lang.UNIXProcess. Every
     * exception, including a failure to launch the kill command, is caught by the outer handler
     * and logged, so this method never throws to cleanupProcess.
     */
    private void verifyProcessTerminated(Process process){
		
		try{
		if(process == null)
			return;
		
		//only UNIX processes are checked and, if still running, killed with kill -9.
		//   On other platforms nothing further is needed.
		if (!process.getClass().getName().equals("java.lang.UNIXProcess")){
			return;
		}
		
		try{
			// exitValue returns normally only once the process has ended; while it is still
			// running it throws IllegalThreadStateException.
			process.exitValue();
			//process has terminated
			return;
		}
		catch(java.lang.IllegalThreadStateException ex){
			//process is still running : fall through
		}
			
		logger.warn("ibmfnthb is still running, attempting to terminate with kill -9");
		int processId = 0;
		try{			
			// Reads the private pid field reflectively; any failure, including a denied
			// setAccessible, is caught as Throwable and ends the attempt.
			Field fld = process.getClass().getDeclaredField("pid");
			fld.setAccessible(true);
			processId = fld.getInt(process);
		}
		catch(Throwable t){
			logger.error("Unable to proceed with kill -9 - Exception when trying to retrieve PID of ibmfnthb: " + t);
			return;
		}
			
		// 0 is the initial value, so it means no usable process id was read.
		if(processId == 0){
			logger.warn("Unable to retrieve a valid PID of the ibmfnthb - it may still running");
			return; 
		}
			
		logger.warn("Executing kill -9 on ibmfnthb (process id:" + processId + ")");
		Runtime runtime = Runtime.getRuntime();
		// Runtime.exec splits this string on whitespace into the command and its two arguments.
		Process killProcess = runtime.exec("kill -9 " + processId);
		//check the return status from the kill process
		int i = 0;
		// Polls up to 20 times with a 500 ms pause between checks, about 10 seconds in total. An
		// interrupt only cuts one pause short, and polling continues.
		while(i < 20){
			try{
				killProcess.exitValue();
				// The kill command's own streams are closed once it has exited.
				closeProcessStreams(killProcess);
				logger.warn("ibmfnthb (process id: " + processId + ") has been killed successfully");
				return;
			}catch(java.lang.IllegalThreadStateException ex1){
			}
			try{
				Thread.sleep(500L);
			}
			catch(java.lang.InterruptedException ex){
			}
			++i;
		}//while loop
		//haven't been able to kill the process, just issue destroy() and bail out
		killProcess.destroy();
		closeProcessStreams(killProcess);
		logger.warn("Failed to kill ibmfnthb (process id: " + processId + ")"); 
		}
		catch(Exception e){
			logger.error("Unexpected exception occurred while attempting to terminate the ibmfnthb process: " + e);
		}
	}//verifyProcessTerminated

    /**
     * Each close is attempted on its own and any IOException is ignored, so a failure on one
     * stream still lets the next be closed.
     */
    private void closeProcessStreams(Process p)
    {
        try { p.getInputStream().close(); } catch (IOException e) { }
        try { p.getOutputStream().close(); } catch (IOException e) { }
        try { p.getErrorStream().close(); } catch (IOException e) { }
    }


    /**
     * Parse process status code and construct EngineRuntimeException
     * 
     * @param inputFile
     * @param status
     *            , process status code
     * @return EngineRuntimeException with error message
     */
    protected EngineRuntimeException getExceptionFromProcessStatusCode(String inputFile,
                                                                       int status)
    {
        // Only the six status values listed below give the non-retriable code; every other value,
        // including 0 or a negative one, stays retriable. For example, status 9 gives
        // CONTENT_THUMBNAIL_GENERATION_FAILURE_NONRETRIABLE and status 5 gives
        // CONTENT_THUMBNAIL_GENERATION_FAILURE.
        boolean retriable = true;

        // non-retriable error codes
        if (status == 11
                || status == 14
                || status == 4
                || status == 2
                || status == 9
                || status == 31)
        {

            retriable = false;

        }

        ExceptionCode eCode = (retriable) ? ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE
                : ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE_NONRETRIABLE;

        // The exception arguments are the input file name and the text built by
        // constructOIErrorCodeMsg.
        return new EngineRuntimeException(eCode, new Object[] { inputFile,
                constructOIErrorCodeMsg(new ExportStatusCode(status)) });
    }
    
    /**
     * Method that does preprocessing work on the input file
     * 
     * @param input
     *            , the input file for thumbnail generation that carries mime type
     *            information
     * @return either an object representing a preprocessed file, or an object containing
     * a thumbnail result if the preprocessing fails
     */
    protected Object preprocessInputFile(ThumbnailInputFile input)
    {
        // There are four possible results: null for a null input or file name; Boolean.TRUE when
        // no preprocessing applies; whatever processIWorkFiles returns for a matching MIME type;
        // or a ThumbnailGenerationResult wrapping its failure. Callers must tell these apart by
        // type.
        if (input == null)
        {
          return null;
        }
        String inputFile = input.getFileName();
        if (inputFile == null)
        {
          return null;
        }

        String processedAsMimetype = input.getMimeType();
        Object preprocessedObj = null;
        // Preprocessing runs only when the processIWorkFile flag is on and the MIME type is one of
        // the three accepted by isIWorkFile.
        if (processIWorkFile && isIWorkFile(input.getMimeType()))
        {
          IWorkThumbnailProcessor iworkProc = new IWorkThumbnailProcessor(inputFile,
                  processedAsMimetype, workingDir);

          try {
            preprocessedObj = iworkProc.processIWorkFiles();
          } catch (EngineRuntimeException e) {
            // Retriability comes from isFailureRetriable; for example
            // CONTENT_THUMBNAIL_IWORK_NO_QUICKLOOK_PREVIEW gives a non-retriable result. Only
            // EngineRuntimeException is caught here, so any other exception propagates to the
            // caller.
            preprocessedObj = new ThumbnailGenerationResult(e, isFailureRetriable(e));
          }
        }
        else
        {
          preprocessedObj = Boolean.TRUE;
        }

        return preprocessedObj;
    }
    
    /**
     * Get input file list that will be marked as failed for testing
     * 
     * @param totalFileNum
     *            , total file number that will be processed
     * @return the list of input file index that will be marked as failed
     */
    protected List<Integer> getFakedFailureIndexList(int totalFileNum)
    {
        // Returns null when the feature is off, and an empty list when it is on but totalFileNum
        // is 0.
        List<Integer> fakedFailureIndex = null;
        if (fakedFailureNumber > 0)
        {
            // The count is capped at the total so no index repeats.
            int fakedNumber = (fakedFailureNumber > totalFileNum) ? totalFileNum
                    : fakedFailureNumber;

            fakedFailureIndex = new LinkedList<Integer>();

            // Indices start at the middle and wrap to 0 past the end. For example, with 5 files
            // and 3 failures the list is [2, 3, 4]; with 4 failures it is [2, 3, 4, 0].
            int startIndex = totalFileNum / 2;
            for (int i = 0; i < fakedNumber; i++)
            {
                fakedFailureIndex.add(Integer.valueOf(startIndex));

                startIndex++;
                if (startIndex > totalFileNum - 1)
                {
                    startIndex = 0;
                }
            }
        }

        return fakedFailureIndex;
    }

    /**
     * Returns false for null; otherwise it lowercases the type and requires an exact match with
     * one of three MIME strings, so case differences still match.
     */
    private boolean isIWorkFile(String mimeType)
    {
        if (mimeType != null)
        {
            String mime = mimeType.toLowerCase();

            return "application/x-iwork-keynote-sffkey".equals(mime)
                    || "application/x-iwork-pages-sffpages".equals(mime)
                    || "application/x-iwork-numbers-sffnumbers".equals(mime);
                   
                    
        }

        return false;
    }
      
    /**
     * The local class captures the final parameter so doPrivileged can read the property under
     * this code's permissions. The result is null either when the property is unset or when a
     * SecurityException is thrown.
     */
    private static final String getPrivilegedProperty(final String propertyName) 
    {  
        class PAProperty implements PrivilegedAction
        {  
            public Object run(){  
                return System.getProperty(propertyName);  
                   }  
        }   
        PAProperty paProp = new PAProperty();

        try
        {
            return (String)AccessController.doPrivileged(paProp);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }
    

   /**
    * Manual test harness driven by configuration keys; it prints timing and per-file outcomes to
    * standard output.
    */
   public static class ThumbnailTestUtils
   {
      public static void testGenerate()
      {
          // If neither test key is set, inputs, size and format all stay null, and generate is
          // still called with them.
          ThumbnailInputFile[] inputs = null;
          ThumbnailImageSize thumbSize = null;
          ThumbnailImageFormat thumbFormat = null;
          
          String testFileFolder = ConfigValueLookup.getValue("Thumbnail.OI.TestFilesFolder", null);
          String testListFileName = ConfigValueLookup.getValue("Thumbnail.OI.TestListFile", null);
          
          if (  (testFileFolder != null && testFileFolder.length() > 0)
             || (testListFileName != null && testListFileName.length() > 0)
             )
          {
             inputs = generateInputs(testFileFolder, testListFileName);
             
             thumbSize = ThumbnailImageSize.SMALL;
             // An unrecognised size value keeps SMALL, just as an unrecognised format below keeps
             // JPEG.
             String size = ConfigValueLookup.getValue("Thumbnail.OI.TestGenerateSize", "small");
             if ("small".equalsIgnoreCase(size))
             {
                thumbSize = ThumbnailImageSize.SMALL;
             }
             else if ("medium".equalsIgnoreCase(size))
             {
                thumbSize = ThumbnailImageSize.MEDIUM;
             }
             else if ("large".equalsIgnoreCase(size))
             {
                thumbSize = ThumbnailImageSize.LARGE;
             }
             
             thumbFormat = ThumbnailImageFormat.JPEG;
             String format = ConfigValueLookup.getValue("Thumbnail.OI.TestGenerateFormat", "JPEG");
             if ("JPEG".equalsIgnoreCase(format))
             {
                thumbFormat = ThumbnailImageFormat.JPEG;
             }
             else if ("PNG".equalsIgnoreCase(format))
             {
                thumbFormat = ThumbnailImageFormat.PNG;
             }
             else if ("GIF".equalsIgnoreCase(format))
             {
                thumbFormat = ThumbnailImageFormat.GIF;
             }

         }

          // Timing starts only after the service is obtained, so only the generate call is
          // measured.
          ThumbnailGenerationService thumbGen = ThumbnailGenerationFactory.getThumbnailGenerationService();
          
          long start = System.currentTimeMillis();
          ThumbnailGenerationResult[] result = thumbGen.generate(inputs,
                new ThumbnailGenerationOptions(thumbSize, thumbFormat, ThumbnailImageColor.COLOR));
          
          if (inputs != null && inputs.length > 0)
          {
             long duration = System.currentTimeMillis() - start;
             // The float division keeps fractions; for example 7 files in 100 ms prints an average
             // of about 14.29 ms/doc rather than 14.
             float average = (float) duration / inputs.length;
             System.out.println("finished " + inputs.length + " files in " + duration
                   + " ms, average " + average + " ms/doc");
          }
          
          if (result == null)
          {
             System.out.println("Result is null.");
          }
          else
          {
             // Each entry is printed as NULL, as its exception with retriable and processed flags,
             // or through its toString.
             for (int i=0; i<result.length; i++)
             {
                if (result[i]==null)
                {
                   System.out.println("result[" + i + "] is NULL");
                }
                else if (result[i].isResultException())
                {
                   System.out.println("result[" + i + "] retriable = "
                         + result[i].isExceptionRetriable() + ", has been processed = "
                         + result[i].hasBeenProcessed() + ", "
                         + result[i].getThumbGenerationException());
                }
                else
                {
                   System.out.println("result[" + i + "]=" + result[i]);
                }
             }
          }
      }
      
      
      /**
       * Generate the list of input files require to test
       * 
       * @param testDataFolder, the folder where the test files are in
       * @param listFileName, the list of test files generate by generateListFile()
       * @return ThumbnailInputFile[]
       */
      private static ThumbnailInputFile[] generateInputs(String testDataFolder, String listFileName)
      {
          // Without a list file name, a temporary list named with a fresh Id is written under
          // java.io.tmpdir from a folder scan, then read back. It is deleted in the finally block.
          boolean generatedList = false;
          if (listFileName == null || listFileName.length() == 0)
          {
             listFileName = System.getProperty("java.io.tmpdir") + File.separator
                   + "testList_" + Id.createId() + ".txt";
             
             generateListFile(testDataFolder, listFileName);
             generatedList = true;
          }
          
          BufferedReader rdr = null;
          InputStreamReader isReader = null;
          FileInputStream fis = null;
          
          File f = new File(listFileName);
          List<ThumbnailInputFile> fNameList = new LinkedList<ThumbnailInputFile>();
          try
          {
             fis = new FileInputStream(f);
             isReader = new InputStreamReader(fis, "UTF-8");
             rdr = new BufferedReader(isReader);
             String line;
             while ((line = rdr.readLine()) != null)
             {
                // Each line becomes one input with only its file name set; an empty list file
                // therefore yields an empty array.
                fNameList.add(new ThumbnailInputFile(line, null, null));
             }
             
             return fNameList.toArray(new ThumbnailInputFile[fNameList.size()]);
          }
          catch (IOException e)
          {
             e.printStackTrace();
             // Any read failure is rethrown unchecked, with the list file name in the message.
             throw new RuntimeException("failed to open file: " + listFileName, e);
          }
          finally
          {
             // Only the outermost reader that was created is closed, since closing a wrapper also
             // closes the stream it wraps.
             try
             {
                if (rdr != null)
                {
                   rdr.close();
                }
                else if (isReader != null)
                {
                   isReader.close();
                }
                else if (fis != null)
                {
                   fis.close();
                }                
             }
             catch (Exception e)
             {
                e.printStackTrace();
             }
             
             // Only a list generated here is deleted; a list file supplied through configuration
             // is left in place.
             if (generatedList)
             {
                try
                {
                   f.delete();
                }
                catch (Exception e)
                {
                }
             }
          }
      }
      
      /**
       * Writes one absolute path per line in UTF-8. The list file is created before the folder
       * check, so a folder that is not a directory leaves an empty list file and raises a
       * RuntimeException.
       */
      public static void generateListFile(String testDataFolder, String listFileName)
      {
          FileOutputStream fos = null;
          BufferedWriter out = null;
          OutputStreamWriter osw = null;
          try
          {
             File listFile = new File(listFileName);
             fos = new FileOutputStream(listFile);
             osw = new OutputStreamWriter(fos, "UTF-8");
             out = new BufferedWriter(osw);
             
             File folder = new File(testDataFolder);
             if (folder.isDirectory() == false)
             {
                throw new RuntimeException("failed to open folder: " + testDataFolder); 
             }
             
             // Get all files in the folder
             addFilesRecursively(folder, out);
             out.flush();
          }
          catch (IOException e)
          {
             throw new RuntimeException("failed to generate list file for folder " + testDataFolder, e);
          }
          finally
          {
             try
             {
                // As in generateInputs, only the outermost writer that was created is closed,
                // which also flushes and closes the layers beneath it.
                if (out != null)
                {
                   out.close();
                }
                else if (osw != null)
                {
                   osw.close();
                }
                else if (fos != null)
                {
                   fos.close();
                }
             }
             catch (Exception e)
             {
                e.printStackTrace();
             }
          }
      }

      /**
       * Walks the tree depth first, writing every non-directory entry. The order within a folder
       * is whatever listFiles returns. A null listing, which listFiles returns when the folder
       * can't be read, skips that folder silently.
       */
      private static void addFilesRecursively(File file, BufferedWriter out) throws IOException
      {
          if (file.isDirectory())
          {
             File[] files = file.listFiles();
             if (files == null)
             {
                return;
             }
             
             for (File f : files)
             {
                if (f.isDirectory())
                {
                   addFilesRecursively(f, out);
                }
                else
                {
                   out.write(f.getAbsolutePath());
                   out.newLine();
                }
             }
          }
          else
          {
             // A starting path that is not a directory is written as a single entry.
             out.write(file.getAbsolutePath());
             out.newLine();
          }
      }
   }

}
