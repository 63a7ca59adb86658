package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.br.CBRFileInfo;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A text filter that runs INSO converter tasks. The configuration, binary path and output id are
 * static, are read once and are shared by all instances.
 */
public class StellentFilter extends TextFilter
{

    /**
     * Deploys the INSO binaries and loads the configuration. Either failure is reported as
     * E_UNEXPECTED, because the filter is unusable without them.
     */
    @Override
    public void initialize()
    {
        // deploy INSO binaries if needed
        if (!INSODeployment.deployINSO())
        {
            //Throw an exception
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        }
        
        // obtain the path to the extracted binaries
        CBRPreFilterBinPath = INSODeployment.getINSOBinaryPath();
        
        // Log the deployment only if the configuration has not been read yet
        if (configProps == null)
        {
            logger.info("INSO filter deployed: binary path = '" + CBRPreFilterBinPath + "'");
        }

        try
        {
        	readConfigData();
        }
        catch (Throwable t)
        {
        	// Without the configuration the filter cannot be used
            logger.error("Exception checking INSO filter Configuration file", t);
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        }
        
        // Since we are using binaries we should have the full path at this time
        assert(configProps != null);
        
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Passing working directory path to INSOConverter: " + CBRPreFilterBinPath);
    }
    
    /**
     * Read the text filter timeout from the text search configuration object.
     */
    protected void getConfigParams()
    {
        GCDObject cmTextSearchConfig = 
            ServerConfigHelper.getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
        // Without a text search configuration object, textFilterTimeoutInSecs keeps its current
        // value.
        if (cmTextSearchConfig != null)
        {
        	textFilterTimeoutInSecs = cmTextSearchConfig.getIntegerValue(
                GCDAttributeId.TEXT_FILTER_TIMEOUT, 0, textFilterTimeoutInSecs);

            // a timeout of 180 seconds is raised to 5400 seconds
            if (textFilterTimeoutInSecs == 180)
            	textFilterTimeoutInSecs = 5400;    
        }      
    }
    
    private static final String OutputIdKey = "outputid";
    private static final String OutputText = "FI_SEARCHTEXT";
    public static final String CBRPreFilterConfigFileName = "sx.cfg";
    public static final String CBRPreFilterConfigFileNameHTML = "sxhtml.cfg";
    public static final String CSEStellentConfig = "CSEStellentConfig.properties";
    public static Properties configProps = null;
    private static String oid = null;
    private static final String exepathKey = "exepath";
    public static String CBRPreFilterBinPath = null;
    public static String fullConfigFileName = null;
    public static String fullConfigFileNameHTML = null;
    
    /**
     * Synchronized, so concurrent initializations read the configuration files only once.
     */
    private static synchronized void readConfigData() throws FileNotFoundException, IOException
    {
        CBRPreFilterBinPath = INSODeployment.getINSOBinaryPath();
        // Once configProps is non-null every later call skips the whole read; it is cleared again
        // if reading sx.cfg or CSEStellentConfig.properties fails.
        if (configProps == null)
        {

            /////////////////////////////////////////////////////////////////////
            //        Read in the sx.cfg properties file
            /////////////////////////////////////////////////////////////////////
        	try
            {
        		File cff = CBRFileInfo.getFile(CBRPreFilterConfigFileName);
        		if (cff == null) 
        			throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR, 
        				new Object[]{CBRPreFilterConfigFileName});
        		
        		configProps = new Properties();
        		parseConfig(cff);
        		fullConfigFileName = cff.getAbsolutePath();        		
            }
            catch (Exception e)
            {
                configProps = null;
                throw new EngineRuntimeException(e, ExceptionCode.E_RESOURCE_LOADING_ERROR, 
                        new Object[]{CBRPreFilterConfigFileName});
            }
            
            /////////////////////////////////////////////////////////////////////
            //        Read in the CSEStellentConfig.properties file
            /////////////////////////////////////////////////////////////////////
            try 
            {
            	InputStream cseConfigFileStream = CBRFileInfo.getStream(CSEStellentConfig);
            	if (cseConfigFileStream == null) 
            		throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR, 
            			new Object[]{CSEStellentConfig});

             	setupCSEConfigProperties(cseConfigFileStream);

    			try {cseConfigFileStream.close();} catch (Exception e) {}
            } 
            catch (Exception e) 
            {
                configProps = null;
                throw new EngineRuntimeException(e, ExceptionCode.E_RESOURCE_LOADING_ERROR, 
                        new Object[]{CSEStellentConfig});
            }
    
            /////////////////////////////////////////////////////////////////////
            //        Add system config options (override what's in sx.cfg)
            /////////////////////////////////////////////////////////////////////
            boolean CBRPreFilterConfigOutputId = ConfigValueLookup.getValueAsBoolean("CBRPreFilterConfigOutputId", false);
            // Unless CBRPreFilterConfigOutputId is set, the output id is forced to FI_SEARCHTEXT,
            // replacing any outputid from sx.cfg. When it is set, oid is taken from sx.cfg and is
            // null if the key is absent.
            if (CBRPreFilterConfigOutputId)
            	oid = configProps.getProperty(OutputIdKey);
            else
            {
                oid = OutputText;
                configProps.setProperty(OutputIdKey, oid);
            }

            /////////////////////////////////////////////////////////////////////
            //        Set Exe path to fully qualified value if needed
            /////////////////////////////////////////////////////////////////////
            
            // locate the binary of the CBR pre-filter -- use an absolute path
            String exePath = configProps.getProperty(exepathKey);
            // sx.cfg must define exepath. A value that contains a path separator is used as is. A
            // bare name is resolved under the binary path, e.g. "/opt/inso" + "bin" + "exporter"
            // gives "/opt/inso/bin/exporter".
            int inx = exePath.lastIndexOf(File.separator);
            
            if (inx >= 0) // the exe path apparently customized to a complete path
                logger.info("INSO filter exporter path (from " + CBRPreFilterConfigFileName + "): " + exePath);
            else
            {
                // set up the full path using the default value we fetched
                String exeFullPath = null;
                if (INSODeployment.exeLocation != null && !INSODeployment.exeLocation.equals(""))
                    exeFullPath = CBRPreFilterBinPath + 
                                  File.separator + 
                                  INSODeployment.exeLocation + 
                                  File.separator + 
                                  exePath;
                else
                    exeFullPath = CBRPreFilterBinPath + File.separator + exePath;
                
                configProps.setProperty(exepathKey, exeFullPath);

                logger.info("INSO filter exporter path: " + (exeFullPath != null ? exeFullPath : "<null>"));
            }
        }
    }
    
    /**
     * Gather all the expected configuration properties and save them.
     * @param cfs The configuration properties file stream.
     */
    private static void setupCSEConfigProperties(InputStream cfs) {
        // Values from CSEStellentConfig.properties are applied first, then any system
        // configuration entries with the same keys replace them. A value that fails to parse
        // leaves the previous setting unchanged.
        Properties cseConfigProps = new Properties();
        try 
        {                
            cseConfigProps.load(cfs);
            
            String ebf = (String) cseConfigProps.get("com.fentanix.cbr.enableBatchFilter");
            if (ebf != null) {
            	enableBatchFilter = Boolean.valueOf(ebf).booleanValue();
            	if (logger.isSummaryTraceEnabled())
            		logger.traceSummary ("The value of enableBatchFilter was set to:" + enableBatchFilter);
            }

            String ebtf = (String) cseConfigProps.get("com.fentanix.cbr.insoBatchTextFilters");
            if (ebtf != null) {
            	try {INSO_BATCH_TEXT_FILTERS = Integer.valueOf(ebtf).intValue();} 
            	catch (NumberFormatException nfe) {logger.error("Failed to parse insoBatchTextFilters", nfe);}
            	if (logger.isSummaryTraceEnabled())
            		logger.traceSummary ("The value of insoBatchTextFilters was set to:" + INSO_BATCH_TEXT_FILTERS);
            }

            String ebs = (String) cseConfigProps.get("com.fentanix.cbr.insoBatchSize");
            if (ebs != null) {
            	try {INSO_BATCH_SIZE = Integer.valueOf(ebs).intValue();} 
            	catch (NumberFormatException nfe) {logger.error("Failed to parse insoBatchSize", nfe);}
            	if (logger.isSummaryTraceEnabled())
            		logger.traceSummary ("The value of insoBatchSize was set to:" + INSO_BATCH_SIZE);
            }

            String tbto = (String) cseConfigProps.get("com.fentanix.cbr.textBatchFilterTimeoutInSecs");
            if (tbto != null) {
            	try {textBatchFilterTimeoutInSecs = Integer.valueOf(tbto).intValue();} 
            	catch (NumberFormatException nfe) {logger.error("Failed to parse textBatchFilterTimeoutInSecs", nfe);}
            	if (logger.isSummaryTraceEnabled())
            		logger.traceSummary ("The value of textBatchFilterTimeoutInSecs was set to:" + textBatchFilterTimeoutInSecs);
            }
        } 
        catch (Exception e) 
        {
        	// really can't do anything since we have no clue what was read
            logger.error("Unable to use " + CSEStellentConfig + " because of an excpetion", e);
        }
        
        // now check for direct entries in the configuration properties
        enableBatchFilter = ConfigValueLookup.getValueAsBoolean(
        	"com.fentanix.cbr.enableBatchFilter", enableBatchFilter);
        
        INSO_BATCH_SIZE = ConfigValueLookup.getValueAsInt(
        	"com.fentanix.cbr.insoBatchSize", INSO_BATCH_SIZE);
        
        INSO_BATCH_TEXT_FILTERS =  ConfigValueLookup.getValueAsInt(
        	"com.fentanix.cbr.insoBatchTextFilters", INSO_BATCH_TEXT_FILTERS);
        
        textBatchFilterTimeoutInSecs = ConfigValueLookup.getValueAsInt(
        	"com.fentanix.cbr.textBatchFilterTimeoutInSecs", textBatchFilterTimeoutInSecs);
        
        if (enableBatchFilter)	
        	logger.info("INSO batch text conversion is enabled");
        else
        	logger.info("INSO batch text conversion is NOT enabled");
    }
    

    private static void parseConfig(File cfp) throws FileNotFoundException, IOException
    {
        String line;
        FileInputStream fis = new FileInputStream(cfp);
        try
        {
            BufferedReader cfr = new BufferedReader(
            		new InputStreamReader(fis, Charsets.getUTF8Encoding()));
            while ((line = cfr.readLine()) != null)
                processLine(line);
            cfr.close();
        }
        finally
        {
            fis.close();
        }
    }
    
    /**
     * Anything after '#' is dropped, including a '#' inside a value. The first token is the key
     * and the remaining tokens are joined with single spaces, e.g. "exepath  my   exporter # x"
     * gives key exepath and value "my exporter". A non-blank line with only a key makes the second
     * nextToken throw.
     */
    private static void processLine(String l)
    {
        int indPound = l.indexOf('#');
        String line = (indPound == -1) ? l.trim() : l.substring(0, indPound).trim();
        if (line.length() == 0) return;
        StringTokenizer stl = new StringTokenizer(line);
        String key = stl.nextToken();
        String value = stl.nextToken();
        while (stl.hasMoreTokens())
        {
            value = value + " " + stl.nextToken();
        }
        configProps.setProperty(key, value);
    }
    
    protected static final Logger logger = Logger.getLogger(StellentFilter.class, SubSystem.CBR);
    
    private ArrayList activeINSOConverterTasks = new ArrayList();

    // should only be set to true for HTML bodies
    public boolean isHTML = false;
    
    public StellentFilter()
    {
    	// default constructor
    	;
    }
    
    public static boolean htmlCheckDone = false;
    
    public StellentFilter(boolean bIsHTML)
    {
    	isHTML = bIsHTML;
    	
    	// htmlCheckDone is static, so the HTML configuration file is looked for only once per JVM.
    	// Every HTML instance falls back to sx.cfg when the file was not found readable.
    	if (isHTML && fullConfigFileNameHTML == null && !htmlCheckDone)
    	{
    		// record that we have checked this form
    		htmlCheckDone = true;
    		
    		// save the path to this config file
    		try
            {
    			File cffhtml = new File (INSODeployment.getINSOBinaryPath(), CBRPreFilterConfigFileNameHTML);
    			if (!cffhtml.canRead()) 
    			{
    				isHTML = false;
    				logger.warn("No OIT HTML configuration file (" + CBRPreFilterConfigFileNameHTML + ") found in the INSO deployment directory, " + 
    						"the default configuration file (" + CBRPreFilterConfigFileName + ") will be used.");
    			}
    			else
    				fullConfigFileNameHTML = cffhtml.getAbsolutePath();        		
            }
            catch (Exception e)
            {
            	isHTML = false;
        		logger.warn("No OIT HTML configuration file (" + CBRPreFilterConfigFileNameHTML + ") found in the INSO deployment directory, error: " + e.getMessage() +
        				", the default configuration file (" + CBRPreFilterConfigFileName + ") will be used.");
            }
    	}
    	if (isHTML && fullConfigFileNameHTML == null)
    		isHTML = false;
    }
    
    // Handle the conversion of a specific set of files
    public ExportStatusCode convert(String ifp, // file name of the incoming document
                                    String ofp, // file name of the output document
                                    long timeout)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Input Path: " + ifp +
                                ";  Output Path: " + ofp +
                                ";  timeout: " + timeout +
                                ";  Output ID: " + oid);
 
        try
        {
            INSOConverterTask insoConverterTask = launchConverterTask(
                                                        ifp, ofp, timeout, 0, activeINSOConverterTasks, null);
            
            if (insoConverterTask == null)
                return null;

            // Wait here for the converter task to complete.
		    while (!insoConverterTask.hasEnded())
		    {
		        // Interruption is ignored, so the loop keeps polling until the task reports it has
		        // ended.
		        try { Thread.sleep(CONVERTER_TASK_INTERVAL); } catch (InterruptedException ex) {}
		    }
		    
		    activeINSOConverterTasks.remove(insoConverterTask);
		    
		    return insoConverterTask.getExportStatusCode();
        }
        catch (Throwable t)
        {
            logger.error("Conversion of the " + ifp + " failed", t);
            return null;
        }
    }
    
    static AtomicInteger INSOConverterTaskNumber = new AtomicInteger(1);
    
    private INSOConverterTask launchConverterTask(String ifp,
    									   		  String ofp,
							    			 	  long timeout,
							    			 	  int id,
							    			 	  ArrayList workList,
							    			 	  Object lockWait)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("TextFilterConverterTask not waiting on file: " + ifp);

        // The timeout arrives in seconds and the task is given milliseconds, e.g. 5400 becomes
        // 5400000.
        INSOConverterTask insoConverterTask =
            new INSOConverterTask(ifp, ofp, timeout * 1000, oid, id, lockWait);
        
        // These are static fields of the task class, so every task launched afterwards, including
        // ones already running, sees the latest path and properties.
        INSOConverterTask.CBRPreFilterBinPath = CBRPreFilterBinPath;
        INSOConverterTask.configProps = configProps;

        // Fire off the thread and let it proceed
        if (true == TaskManager.runTask(
                    insoConverterTask, 
                    null, // no context passed
                    "INSOConverter " + INSOConverterTaskNumber, 
                    null /* no shutdown flag */))
        {
            // Increment the counter so the next launch task gets a new name
            INSOConverterTaskNumber.addAndGet(1);
            
            // Set this task into the list of active tasks so we can see how
            // many are outstanding.
            if (workList != null)
                workList.add(insoConverterTask);

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Launched INSOConverterTask thread for ifp: " + ifp);
            
            return insoConverterTask;
        }
        else
            return null;
    }
    
    private INSOBatchConverterTask launchBatchConverterTask(
    									com.fentanix.api.util.Id objectStoreId,
							    		String[] ifps, // file name of the incoming documents
							    		String[] ofps, // file name of the output documents
							    		int[] ids,
							    		long timeout,
							    		Object lockWait)
    {
        INSOBatchConverterTask insoConverterTask =
            new INSOBatchConverterTask(objectStoreId, ifps, ofps, ids, timeout * 1000, lockWait, isHTML);
        
        // pass the binary path on to the batch tasks
        INSOBatchConverterTask.CBRPreFilterBinPath = CBRPreFilterBinPath; 

        // Fire off the thread and let it proceed
        if (true == TaskManager.runTask(
                    insoConverterTask, 
                    null, // no context passed
                    "INSOBatchConverter " + INSOConverterTaskNumber, 
                    null /* no shutdown flag */))
        {
            // Increment the counter so the next launch task gets a new name
            INSOConverterTaskNumber.addAndGet(1);
            
            return insoConverterTask;
        }
        else
            return null;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.TextFilter#convert(
     * 			com.fentanix.api.util.Id, java.lang.String[], java.lang.String[], int, TextBatchExtractor)
     */
    public Integer[] convert(com.fentanix.api.util.Id objectStoreId,
    						 String[] ifp,
    						 String[] ofp,
                             int numOfFilters,
                             TextBatchExtractor extractor) 
    {
    	// A null or empty input list gives null rather than an empty array.
    	if (ifp == null || ifp.length == 0) return null;
    	
    	if (enableBatchFilter)
    		return convertUsingBatch(objectStoreId, ifp, ofp, numOfFilters, extractor);
    	else
    		return convertUsingSingle(ifp, ofp, numOfFilters);
    }


	/** Handle the conversion of a set of files in a set of batches.
	 *  In this case we're feeding a set of batches to a set of stellent conversion
	 *  processes -- feeding a new batch to process as soon as one is returned the results
	 *  for a previous batch.
     *    
	 * @param objectStoreId The object store id to pass to the conversion.
	 * @param ifp The array of input files by index id (string).
	 * @param ofp The array of output files by index id (string).
	 * @param numOfFilters The number of text filter processes to open.
	 * @param extractor The "owner" of the filter processes.
	 */
    public Integer[] convertUsingBatch(
    		com.fentanix.api.util.Id objectStoreId,
            String[] ifp, // file name of the incoming documents
            String[] ofp, // file name of the output documents
            int numOfFilters, // maximum number of filters to run
            TextBatchExtractor extractor)
    {
    	getConfigParams();  // set in "timeout"
    	
        ArrayList pendingWork = new ArrayList();
        Integer[] exportStatusCodes = new Integer[ifp.length];
        INSOBatchConverterTask insoConverterTask;
    	// A positive insoBatchTextFilters setting overrides the caller's numOfFilters as the limit
    	// on concurrent batch tasks.
    	numOfFilters = (INSO_BATCH_TEXT_FILTERS > 0 ? INSO_BATCH_TEXT_FILTERS : numOfFilters);
    	int pos = 0;
    	Object waitLock = new Object();

    	while (true)
    	{
    		// Check for completed tasks and clear them from the list
    		Iterator iter = pendingWork.iterator();
    		INSOBatchConverterTask task;
    		while (iter.hasNext())
    		{
    			task = (INSOBatchConverterTask) iter.next();
    			if (task.hasEnded())
    			{
    				// collect the status codes and mark programs for the failures
    				int ids[] = task.getIds();
    				// The batch's ids map each batch slot back to its index in ifp, so codes land
    				// at the caller's positions whatever order the batches finish in.
    				Integer[] codes = task.getExportStatusCodes();
    				for (int lp = 0; lp < codes.length; lp++) 
    					exportStatusCodes[ids[lp]] = codes[lp];
    				
    				// clear out from the active set
    				iter.remove();
    				
    		    	// Note any issues that need to be reported...
    				if (task.getNumOfTimeouts() > 0)
    					extractor.pchTimeOut();
    				if (task.getNumOfInvalidReturnCodes() > 0)
    					extractor.pchUnexpectedResult();	
    			}
    		}
    		
	    	// while we have more files or are working on some work --
    		// go through the region locked on the lock shared with the tasks
	    	synchronized (waitLock)
	    	{
	    		// At most one batch is launched per pass, and completed tasks are collected before
	    		// the next launch decision.
	    		if (pos < ifp.length && pendingWork.size() < numOfFilters)
	    		{
			    	// launch batches until we're fully loaded -- but build up to max size
	    			int batchSize = ((pos + INSO_BATCH_SIZE) < ifp.length ? 
	    								INSO_BATCH_SIZE : (ifp.length - pos));  
	    			int[] ids = new int[batchSize];
	    			String[] ifps = new String[batchSize];
	    			String[] ofps = new String[batchSize];

	    			// fill in the id-to-file mapping
	    			for (int lp = 0; lp < batchSize; lp++)
	    			{
	    				ifps[lp] = ifp[pos];
	    				ofps[lp] = ofp[pos];
	    				ids[lp] = pos++;
	    			}
	    			
	    			// bail out if need to stop
	    			if (extractor.shouldStop())
	    				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED,
	    												extractor.getLoggingName());
	
	    			// launch the task and collect the batch work
	    	        insoConverterTask = 
	    	            launchBatchConverterTask(objectStoreId, 
	    	            						 ifps, ofps, ids, 
							    			 	 (textBatchFilterTimeoutInSecs < 1 ? 
							    				  textFilterTimeoutInSecs : 
							    				  textBatchFilterTimeoutInSecs),
							    				  waitLock);
	    	        if (insoConverterTask != null)
	    	            pendingWork.add(insoConverterTask);
	    		}
	    		else if (pos < ifp.length || !pendingWork.isEmpty())
	    		{
	    			// have more batches to process (or are processing some) -- wait for change 
			        try {waitLock.wait(CONVERTER_TASK_INTERVAL);} catch (InterruptedException ex) {};
			        
			        // take advantage of the timeout and check before processing
	    			extractor.checkLeaseExpiry();
	    		}
	    		else // all batches processed
	    			break;
	    	}
    	}
    	
    	// Each slot holds the status code from the batch that covered that index.
    	return exportStatusCodes;
    }
    
    /**
     * Convert the contents of the files for the given list using singleton conversions
     * @param ifp The array of input file info.
     * @param ofp The array of output file info.
     * @param numOfFilters The number of filters that can be run.
     * @return An array of integer codes -- one per handled input-output set.
     */
    public Integer[] convertUsingSingle (
            String[] ifp, // file name of the incoming documents
            String[] ofp, // file name of the output documents
            int numOfFilters) 
    {
    	getConfigParams();  // set in "timeout"
    	
        ArrayList pendingWork = new ArrayList();
        ExportStatusCode[] exportStatusCodes = new ExportStatusCode[ifp.length];
        INSOConverterTask insoConverterTask;
    	int pos = 0;
    	Object waitLock = new Object();

    	while (true)
    	{
    		// Check for completed tasks and clear them from the list
    		Iterator iter = pendingWork.iterator();
    		while (iter.hasNext())
    		{
    			insoConverterTask = (INSOConverterTask) iter.next();
    			if (insoConverterTask.hasEnded())
    			{
    				// collect the status codes
    				exportStatusCodes[insoConverterTask.getId()] = insoConverterTask.getExportStatusCode();

    				iter.remove();
    			}
    		}
    		
	    	// while we have more files or are working on some work --
    		//  go through the region locked on the lock shared with the tasks
	    	synchronized (waitLock)
	    	{
		    	// Each task is given pos as its id, which is the index its status code is stored
		    	// under.
		    	if (pos < ifp.length && pendingWork.size() < numOfFilters)
		    	{
			    	// have more work to do  -- launch individual tasks
			        insoConverterTask = 
			            launchConverterTask(ifp[pos], ofp[pos], textFilterTimeoutInSecs, pos++, null, waitLock);
			        if (insoConverterTask != null)
			            pendingWork.add(insoConverterTask);
		    	}
		    	else if (pos < ifp.length || !pendingWork.isEmpty())
		            // have more items to process (or are processing some) -- wait for change
			        try {waitLock.wait(CONVERTER_TASK_INTERVAL);} catch (InterruptedException ex) {}
		        else // all work completed
		        	break;
	    	}
    	}
    	
    	// return the collected status codes
       Integer[] esc = new Integer[exportStatusCodes.length];
       for (int i = 0; i < exportStatusCodes.length; i++)
           esc[i] = (exportStatusCodes[i] == null ? null : exportStatusCodes[i].getCode());
       return esc;
    }
}
