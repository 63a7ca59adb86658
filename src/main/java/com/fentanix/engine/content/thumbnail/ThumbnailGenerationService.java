/*
 * Splits a batch of thumbnail input files among generator implementations and puts their results
 * back together in input order. The constructor reads the image size limits and picks a default
 * generator. That is either a class named in configuration and loaded by reflection, or a single
 * or batch implementation chosen by a configuration flag. Each generate call reloads the content
 * settings, sorts each input by its detected mime type action, groups the inputs by handler class
 * name, runs each group through its provider with the current settings pushed onto it, and copies
 * the sub-results back by original index. Optional dump files, summary counts, trace logs and
 * performance counters follow, while providers stay cached in providerMap across calls.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.sweep.handler.SweepHandlerSemaphore;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailGenerationService
{
	private static final Logger logger = Logger.getLogger(ThumbnailGenerationService.class, SubSystem.ThumbnailGeneration);
	
	public static final Id THUMBNAIL_FOLDER_ID = new Id("{A77CE131-525D-4E86-BB17-B9D98A00DC3A}");
	
	/**
	 * Suffix added to the input's base name for dumped image files in _testDumpThumbnail, just
	 * before the format extension.
	 */
	public static final String THUMBNAIL_RESTORE_FILE_NAME_INDETITY = "_thumb_restore";
	/**
	 * Suffix added to the input's base name for dumped error text files, followed by
	 * THUMBNAIL_TXT_FILE_EXT.
	 */
	public static final String THUMBNAIL_ERROR_FILE_NAME_INDETITY = "_thumb_error";
	public static final String THUMBNAIL_TXT_FILE_EXT = "txt";
	
	/**
	 * These suffixes complete the "Thumbnail.SizeLimit.", "Thumbnail.WidthLimit.",
	 * "Thumbnail.Width.", "Thumbnail.HeightLimit." and "Thumbnail.Height." keys that
	 * loadImageSizeConfig reads.
	 */
	private static final String SMALL_SIZE_CONF_EXT = "Small";
	private static final String MEDIUM_SIZE_CONF_EXT = "Medium";
	private static final String LARGE_SIZE_CONF_EXT = "Large";
	
	/**
	 * Static, so every service instance shares one semaphore; it is created lazily under the class
	 * lock in getHandlerSemaphore.
	 */
	private static SweepHandlerSemaphore handlerSemaphore = null;
	
	//used as the default ThumbnailGeneration instance
	private ThumbnailGeneration defaultProvider = null;
	
	//image size configurations
	private ThumbnailSizeParamters smallSizeParam;
	private ThumbnailSizeParamters mediumSizeParam;
	private ThumbnailSizeParamters largeSizeParam;
	
	//content configurations
	int maxProcessesNum;
    /**
     * Refreshed on every generate call by loadContentConfigurations; it is pushed to providers and
     * is also the parent of the "verify" dump folder.
     */
    private String workingDir;
    /**
     * Passed to providers as the batch process timeout; a non-positive configured value becomes
     * 600.
     */
    private int processTimeout;
    /**
     * Passed to providers as the batch size; a non-positive configured value becomes 50.
     */
    private int batchSize;
	
    //default class type name
    private final String DEFAULT_PROVIDER_STR = "default";
    
	/**
	 * Class name of the default provider; inputs whose mime action names this class are routed to
	 * the default group instead of loading a second instance.
	 */
	private String defaultProviderClassName;
	
	/**
	 * Keyed by class name; the default provider is stored here too, and a provider that fails to
	 * load is never stored, so loading it is retried on a later call.
	 */
	private Map<String, ThumbnailGeneration> providerMap = new HashMap<>();   // to store all instances of loaded ThumbnailGeneration components
	
	//these flags are reloaded from configuration on every generate call
	private boolean dumpGeneratedThumbnail = false; 
	private boolean dumpGenerationErrorOnly = false;
	
	/**
	 * Passing null means only configuration decides the default provider.
	 */
	ThumbnailGenerationService()
	{
		this(null);
	}
	
	/**
	 * @param defaultProviderClzName if it is not null, it is used as the default ThumbnailGeneration implementation
	 */
	ThumbnailGenerationService(String defaultProviderClzName){
		// Runs first so the size parameters exist before either branch below applies them to a
		// provider.
		initialize();
		
		String providerDefinedInConfig = ThumbnailFileInfo.getDefaultActionHandler();
		
		// A non-blank handler from ThumbnailFileInfo.getDefaultActionHandler() overrides the
		// constructor argument.
		if(providerDefinedInConfig != null && providerDefinedInConfig.trim().length() > 0){
			defaultProviderClzName = providerDefinedInConfig;
		}
		
		if(defaultProviderClzName != null && defaultProviderClzName.trim().length() > 0){
			// Loaded by reflection, and the size config is already applied inside
			// getThumbnailGenerationProvider; a class that cannot be loaded or instantiated makes
			// the constructor throw EngineRuntimeException.
			defaultProvider = getThumbnailGenerationProvider(defaultProviderClzName);
			providerMap.put(defaultProviderClzName, defaultProvider);
			defaultProviderClassName = defaultProviderClzName;
		}else{
			// The flag defaults to true, so the batch implementation is used unless
			// "Thumbnail.OI.BatchGeneration" is set to false.
			boolean singleGeneration = !ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.BatchGeneration", true);
			
			//create the default ThumbnailGeneration instance according to configuration
			if(singleGeneration){  
				defaultProvider = new ThumbnailGenerationOISingle();
			}else{
				defaultProvider = new ThumbnailGenerationOIBatch();
			}
			// Recorded under its real class name, so a mime action naming this same class later
			// maps to DEFAULT_PROVIDER_STR.
			defaultProviderClassName = defaultProvider.getClass().getName();
			providerMap.put(defaultProviderClassName, defaultProvider);
			
			//image size only
			setGeneralConfigOnProvider(defaultProvider);
		}

	}
	
	public String getWorkingDirectory()
	{
	    // Read from configuration on each call rather than cached; the workingDir field keeps the
	    // value from the last loadContentConfigurations.
	    return ContentConfigHelper.getThumbnailWorkingDirectory();
	}
	
	/**
	 * @param inputs  ThumbnailInputFile[] objects that are used to generate thumbnails; the input MUST be of an array length same as
	 * the length of the results from the thumbnail generation. A null input in the array returns a null result at the same position
	 * of the result array. In case input file is NOT image file (for generation), it is escaped from generation with
	 * CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED error corresponding to the position in return ThumbnailGenerationResult[].
	 * @param options  it can be null. However, it is preferred to use a ThumbnailGenerationOptions instance to decide
	 * the format of the return ThumbnailGenerationResult[] backend content binary format
	 * @return The method returns ThumbnailGenerationResult[], each entry corresponds to the input affiliates to. Nulls in inputs
	 * are returned as null. Successfully generated image content are stored in byte arrays of a format decided by instructions 
	 * (or default format), and mime type is also stored in the result. In case the input is not image file, or any generation
	 * error, exceptions are returned in ThumbnailGenerationResult[] corresponding to the position in input array.
	 */
	public ThumbnailGenerationResult[] generate(ThumbnailInputFile[] inputs, ThumbnailGenerationOptions options) {
		
		// A null array yields null rather than an empty array, and no timing or counters are
		// recorded.
		if(inputs == null){
			return null;
		}
		
		if(logger.isDetailTraceEnabled()){
			logger.traceDetail("Thumbnail Generation Service started to generate thumbnails for " + inputs.length + " input files.");
		}
		
        // report how long it takes to run the thumbnail generation
        Duration duration = null;
        
        // Wall-clock start for the summary trace, kept separately from the PCH duration, which
        // exists only while PCH is running.
        long startTime = System.currentTimeMillis();
        
        try {
            if (PCH.isRunning) {
                duration = PCH.lookupDurationByServerCategory(
                		"Thumbnail Generation Service", 
                		"Thumbnail Generation Summary",
                        "Thumbnail Generation Invocations",
                        "Duration");
                // The finally block stops this duration even when generation throws.
                duration.start();
            }
            
            // Settings are reloaded on every call, so configuration changes take effect without
            // rebuilding the service; singleProviderGenerate pushes them to each provider.
            loadContentConfigurations();
            
            dumpGeneratedThumbnail = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.DumpThumbnailResult", false);
            // A full dump takes precedence: the error-only flag is read only when the full dump is
            // off, so at most one of the two flags is true.
            dumpGenerationErrorOnly = dumpGeneratedThumbnail? false:
            	ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.DumpThumbnailErrorOnly", false);
            
            String formatExtension = null;
            String generateIdentity = null;
           
    		if(dumpGeneratedThumbnail || dumpGenerationErrorOnly){
    			formatExtension = BaseThumbnailGeneration.getFormatExtension(options==null? null: options.getFormat());
    			String dumpPath = this.workingDir + File.separator + "verify";
    			// If the folder cannot be created, both flags are cleared, so nothing is dumped
    			// and createGenerationIdentify below returns an empty string.
    			if(!BaseThumbnailGeneration.createFolder(dumpPath)){
					logger.warn("Failed to create folder " + dumpPath + " to dump and verify thumbnail files");
					dumpGeneratedThumbnail = false;
					dumpGenerationErrorOnly = false;
				}
				
    			generateIdentity = createGenerationIdentify();
    		}

            // Same length as inputs; any slot no branch assigns stays null.
            ThumbnailGenerationResult[] result = new ThumbnailGenerationResult[inputs.length];
            // Maps each provider class name, or DEFAULT_PROVIDER_STR, to its inputs paired with
            // their positions in the caller's array.
            Map<String, List<ThumbnailInputWithIndex>> providerInputMap = new HashMap<>();
            
            for(int i = 0; i < inputs.length; i++){
            	ThumbnailInputFile input = inputs[i];
            	if(input == null){
            		result[i] = null;
                }else {
	                String inputFile = input.getFileName();
	                
	                // An input without a file name is treated like a null input: its slot stays
	                // null and is later counted as ignored.
	                if(inputFile == null){
	                	result[i] = null;
	                }else{
	                	String mimetype = input.getMimeType();
	                	String extension = input.getExtension();
	                	
	                	ThumbnailFileInfo fileInfo = new ThumbnailFileInfo(inputFile, mimetype, extension);
	                	ThumbnailMimeTypeResult mimeRes = null;
	                	
	                	try{
	                		// A detection failure affects only this slot; the loop continues with
	                		// the next input.
	                		mimeRes = fileInfo.detectMimeType();
	                	}catch(EngineRuntimeException ere){
	                		logger.error("Failed to detect mimetype for thumbnail input file: " + inputFile, ere);
	                		//CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE or CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE are the configuration wrong, retry does not help
	                		
	                		boolean retriable = true;
	                		ExceptionCode eCode = ere.getExceptionCode();
	                		// These two codes mean the configuration is wrong, so retrying cannot
	                		// help; any other detection failure is marked retriable.
	                		if(ExceptionCode.CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE.equals(eCode)
	                			||ExceptionCode.CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE.equals(eCode)){
	                			retriable = false;
	                		}
	                		
	                		result[i] = new ThumbnailGenerationResult(ere, retriable);
	                		continue;  //skip generation
	                	}
	                	
	                	// With no detection result, the input goes to the default provider with
	                	// its mime type left unchanged.
	                	if(mimeRes == null){
	                		List<ThumbnailInputWithIndex> defaultProviderInputs = getInputListByServiceProvider(providerInputMap, DEFAULT_PROVIDER_STR);
	                		defaultProviderInputs.add(new ThumbnailInputWithIndex(input, i));
	                	}else{
	                		MimeTypeAction mimeAction = mimeRes.getMimeTypeAction();
	                		MimeTypeAction.MimeTypeActionCode actCode = mimeAction.getActionCode();
	                		// UNSUPPORTED and FILTERED inputs get a non-retriable exception result
	                		// without invoking any provider, and the summary counts both as
	                		// ignored.
	                		if(MimeTypeAction.MimeTypeActionCode.UNSUPPORTED.equals(actCode)){
		                		EngineRuntimeException ex = new EngineRuntimeException(
		                				ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED,
		            					new Object[]{
		                					inputFile,
		                					mimeRes.getProcessedAsMimeType()
		                					}
		            					);
		                		result[i] = new ThumbnailGenerationResult(ex, false);
		                	}else if(MimeTypeAction.MimeTypeActionCode.FILTERED.equals(actCode)){
		                		EngineRuntimeException ex = new EngineRuntimeException(
		                				ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_FILTERED,
		            					new Object[]{
			                				inputFile,
			                				mimeRes.getProcessedAsMimeType()
			                				}
		        					);
		                		result[i] = new ThumbnailGenerationResult(ex, false);
		                	}else{
	                			String processedAsMimetype = mimeRes.getProcessedAsMimeType();
	                			String providerName = mimeAction.getActionHandlerClass();
	                			// A blank handler name, or one equal to the default's class name,
	                			// collapses into the default group so the default provider is not
	                			// loaded a second time.
	                			if(providerName == null || providerName.trim().length() == 0 
	                				|| providerName.equals(defaultProviderClassName) /*no need to invoke another provider in such case*/){
	                				providerName = DEFAULT_PROVIDER_STR;
	                			}
	                			
	                			// This changes the caller's input object, which from now on
	                			// carries the processed-as mime type.
	                			input.setMimeType(processedAsMimetype);
	                			if(mimeRes.getComments() != null){
	                				// The comments are trimmed and, when an action name exists,
	                				// suffixed; for example "png detected" with action "resize"
	                				// becomes "png detected||action=resize".
	                				String mimeComments = mimeRes.getComments().toString().trim();
	                				
	                				// the configured mime type action is appended to comments
	                				if(mimeRes.getMimeTypeAction() != null && mimeRes.getMimeTypeAction().getActionName() != null){
	                					mimeComments += "||action=" + mimeRes.getMimeTypeAction().getActionName();
	                				}	                				
	                				
	                				input.setMineTypeComments(mimeComments.toString());
	                			}
	                			
	                			List<ThumbnailInputWithIndex> providerInputs = getInputListByServiceProvider(providerInputMap, providerName);
	                			providerInputs.add(new ThumbnailInputWithIndex(input, i));
		                	}	
	                	}

	                }
                }
            }
            
            // HashMap order is undefined, so provider groups run in no fixed order; each group
            // writes only its own disjoint slots of result.
            for (Map.Entry<String, List<ThumbnailInputWithIndex>> entry : providerInputMap.entrySet()){
				String providerName = entry.getKey();
				singleProviderGenerate(result, providerName, entry.getValue(), options);
			}	

            //for test version only
            if(dumpGeneratedThumbnail || dumpGenerationErrorOnly){
            	// Called for every slot, including null ones, which _testDumpThumbnail skips.
            	for(int i = 0; i < result.length; i++){
					_testDumpThumbnail(result[i], (inputs[i] == null? null: inputs[i].getFileName()), formatExtension, generateIdentity, i, dumpGenerationErrorOnly);
				}
            }
                        
            //for test & result record purpose
            int ignored = 0;
            int generated = 0;
            int failed = 0;

            // Counting happens only when PCH or timer or moderate tracing will use it; otherwise
            // all three counts stay 0.
            if(PCH.isRunning || logger.isTimerTraceEnabled() || logger.isModerateTraceEnabled()){
	            for(int i = 0; i < result.length; i++){
					// For example, results [null, image bytes, FILTERED, other exception] give
					// ignored 2, generated 1 and failed 1; a result that is neither bytes nor an
					// exception is not counted.
					if(result[i] == null){
						ignored++;
					}else if(result[i].isResultImageBytes()){
						generated++;
					}else if(result[i].isResultException()){
						Exception ex = result[i].getThumbGenerationException();
						boolean filtered = false;
						
						if(ex instanceof EngineRuntimeException){
							EngineRuntimeException ere = (EngineRuntimeException)ex;
							ExceptionCode eCode = ere.getExceptionCode();
	                		if(ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED.equals(eCode)){
	                			ignored++;
	                		}else if(ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_FILTERED.equals(eCode)){
	                			ignored++;
	                			filtered = true;
	                		}else{
								failed++;
							}
						}else{
							failed++;
						}
						
	                	// Filtered inputs are logged as skipped; not-supported and every other
	                	// exception are logged as failures.
	                	if(logger.isModerateTraceEnabled() && inputs[i] != null){
							if(filtered){
								logger.warn("Skipped thumbnail generation for input file: " + inputs[i].getFileName()+".", ex);
							}else{
								logger.warn("Failed to generate thumbnail for input file: " + inputs[i].getFileName()+".", ex);
							}
						}
					}
				}
            }
	            
			if(logger.isSummaryTraceEnabled()){
				long time = System.currentTimeMillis() - startTime;
				logger.traceSummary("Thumbnail generation finished processing " 
							+ inputs.length + " files in " 
							+ time + " ms. Filtered Out files= " + ignored 
							+ ", Generated= " + generated 
							+ ", Failed= " + failed);
			}
	            
			// Does nothing unless PCH is running.
			recordPCHCounters(ignored, generated, failed);
            
            return result;
            
        } finally {
            if (duration != null) {
                duration.stop(true);
            }
        }
	}
	
	/**
	 * The instance lock alone would not protect the static field across instances, so the class
	 * lock is taken as well. The semaphore is created once, and every call resets its maximum
	 * permits to this instance's current maxProcessesNum.
	 */
	public synchronized SweepHandlerSemaphore getHandlerSemaphore()
	{
		synchronized (ThumbnailGenerationService.class)
		{
		if (handlerSemaphore == null)
			handlerSemaphore = new SweepHandlerSemaphore(
					maxProcessesNum,
					"ThumbnailGenerationOI");

		handlerSemaphore.setMaximumPermits(maxProcessesNum);

		return handlerSemaphore;
		}
	}
	
	private void initialize(){
		// The per-size defaults apply only when no limit key is configured for that size.
		smallSizeParam = loadImageSizeConfig(SMALL_SIZE_CONF_EXT, ThumbnailGeneration.DEFAULT_SMALL_SIZE_LIMIT_PIXEL);
		mediumSizeParam = loadImageSizeConfig(MEDIUM_SIZE_CONF_EXT, ThumbnailGeneration.DEFAULT_MEDIUM_SIZE_LIMIT_PIXEL);
		largeSizeParam = loadImageSizeConfig(LARGE_SIZE_CONF_EXT, ThumbnailGeneration.DEFAULT_LARGE_SIZE_LIMIT_PIXEL);
		// Read here so getHandlerSemaphore has a value before the first generate call; unlike
		// loadContentConfigurations, this read does not replace non-positive values.
		maxProcessesNum = ContentConfigHelper.getIntValue(GCDAttributeId.MAX_THUMBNAIL_GENERATION_PROCESSES, 2);
	}

	/**
	 * Builds one size's limits. SizeLimit fills and caps both axes: with SizeLimit=200 and
	 * WidthLimit=300, both limits become 200. With no keys set, both limits are defaultSizeLimit.
	 * Width and height pass through as read, 0 when absent.
	 */
	private ThumbnailSizeParamters loadImageSizeConfig(String sizeExtension, int defaultSizeLimit){
		int widthHeightLimit = ConfigValueLookup.getValueAsInt("Thumbnail.SizeLimit."+sizeExtension, 0);
		int widthLimit = ConfigValueLookup.getValueAsInt("Thumbnail.WidthLimit."+sizeExtension, 0);
		int width = ConfigValueLookup.getValueAsInt("Thumbnail.Width."+sizeExtension, 0);
		int heightLimit = ConfigValueLookup.getValueAsInt("Thumbnail.HeightLimit."+sizeExtension, 0);
		int height = ConfigValueLookup.getValueAsInt("Thumbnail.Height."+sizeExtension, 0);
		
		// Once either axis limit is given explicitly, a missing axis becomes 0 instead of the
		// default, unless SizeLimit is set; for example WidthLimit=300 alone gives width limit 300
		// and height limit 0.
		boolean limitConfigured = widthLimit > 0 || heightLimit > 0;
		
		if(widthLimit <= 0){
			widthLimit = (widthHeightLimit > 0)? widthHeightLimit: (limitConfigured? 0: defaultSizeLimit);
		}else{
			if(widthHeightLimit > 0 
					&& widthLimit > widthHeightLimit){
				widthLimit = widthHeightLimit;
			}
		}
		
		if(heightLimit <= 0){
			heightLimit = (widthHeightLimit > 0)? widthHeightLimit: (limitConfigured? 0: defaultSizeLimit);
		}else{
			if(widthHeightLimit > 0
					&& heightLimit > widthHeightLimit){
				heightLimit = widthHeightLimit;
			}
		}
		
		return new ThumbnailSizeParamters(widthLimit, width, heightLimit, height);
	}
	
	/**
	 * Applied to the default provider in the constructor and to each provider loaded by
	 * reflection, so every provider carries the size parameters read at construction time.
	 */
	private void setGeneralConfigOnProvider(ThumbnailGeneration provider){
		//set all size parameters for three different scales
		provider.setImageSizePixel(ThumbnailImageSize.SMALL, smallSizeParam);
		provider.setImageSizePixel(ThumbnailImageSize.MEDIUM, mediumSizeParam);
		provider.setImageSizePixel(ThumbnailImageSize.LARGE, largeSizeParam);
	}
	
	/**
	 * Called just before each provider runs, so it receives the values loadContentConfigurations
	 * read for this generate call.
	 */
	private void setContentConfigOnProvider(ThumbnailGeneration provider)
	{
		provider.setBatchProcessTimeout(processTimeout);
		provider.setBatchSize(batchSize);
	    provider.setWorkingDir(workingDir);
	}

	/**
	 * Each setting falls back to its default (batch 50, timeout 600, processes 2) when the
	 * configured value is zero or negative.
	 */
	private void loadContentConfigurations()
	{	
	    workingDir = getWorkingDirectory();
		
	    batchSize = ContentConfigHelper.getIntValue(GCDAttributeId.THUMBNAIL_GENERATION_BATCH_SIZE, 50);
	    if(batchSize <= 0){
	    	batchSize = 50;
	    }
	    
	    processTimeout = ContentConfigHelper.getIntValue(GCDAttributeId.THUMBNAIL_GENERATION_PROCESS_TIME_OUT, 600);
	    if(processTimeout <= 0){
	    	processTimeout = 600;
	    }
	    
	    maxProcessesNum = ContentConfigHelper.getIntValue(GCDAttributeId.MAX_THUMBNAIL_GENERATION_PROCESSES, 2);
	    if(maxProcessesNum <= 0){
	    	maxProcessesNum = 2;
	    }
	}	
	
	/**
	 * Creates the list on first use; later calls return the same list, so inputs keep the order in
	 * which the caller's array was scanned.
	 */
	private List<ThumbnailInputWithIndex> getInputListByServiceProvider(Map<String, List<ThumbnailInputWithIndex>> providerInputMap, String providerName){
		if(!providerInputMap.containsKey(providerName)){
			List<ThumbnailInputWithIndex> providerInputs = new ArrayList<>();
			providerInputMap.put(providerName, providerInputs);
		}
		return providerInputMap.get(providerName);
	}
	
	private void singleProviderGenerate(ThumbnailGenerationResult[] res, String providerName, List<ThumbnailInputWithIndex> inputWithIndexList 
			,ThumbnailGenerationOptions options
			){
		ThumbnailGeneration provider = null;
		
		// Anything other than a named class goes to the default provider, which is never null
		// after construction.
		if(DEFAULT_PROVIDER_STR.equals(providerName) 
				|| providerName == null 
				|| providerName.trim().length() == 0){
			provider = defaultProvider;
		}else{
			// If loading fails, every input in this group gets a non-retriable exception result
			// and other groups still run; the failed class is not cached.
			try{
				provider = providerMap.get(providerName);
				if(provider == null){
					provider = getThumbnailGenerationProvider(providerName);
					providerMap.put(providerName, provider);
				}
			}catch(Exception e){
				// failed to load this ThumbnailGeneration, set all inputs to exceptions
				for(ThumbnailInputWithIndex input: inputWithIndexList){
					res[input.getOriginalIndex()] = new ThumbnailGenerationResult(e, false);
				}
				return;
			}
		}

		// Parallel arrays: position j in the sub-batch corresponds to slot inputIndex[j] in the
		// caller's result array.
		ThumbnailInputFile[] thumbInputFiles = 	new ThumbnailInputFile[inputWithIndexList.size()];
		int[] inputIndex = new int[inputWithIndexList.size()];
		
		for(int i =0; i <thumbInputFiles.length; i++){
			thumbInputFiles[i] = inputWithIndexList.get(i).getThumbnailInput();
			inputIndex[i] = inputWithIndexList.get(i).getOriginalIndex();
		}
		
		// Pushes this call's timeout, batch size and working directory onto the provider, cached
		// or new, before it runs.
		setContentConfigOnProvider(provider);
		
		// subRes[i] is taken as the result for thumbInputFiles[i], so the provider must return one
		// entry per input in the same order.
		ThumbnailGenerationResult[] subRes = provider.generate(thumbInputFiles, options);
		
		for(int i = 0; i<inputIndex.length; i++){
			res[inputIndex[i]] = subRes[i];
		}				
	}
	
	/**
	 * Instantiates through the public no-arg constructor and wraps the three checked reflection
	 * failures with the provider name; a class that does not implement ThumbnailGeneration fails
	 * the cast with an unwrapped ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private ThumbnailGeneration getThumbnailGenerationProvider(String providerName){
		try {
			Class clz = Class.forName(providerName);
			ThumbnailGeneration provider = (ThumbnailGeneration)clz.newInstance();
			setGeneralConfigOnProvider(provider);
			return provider;
		} catch (ClassNotFoundException e) {
			throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_THUMBNAIL_GET_SERVICE_FAILUER,
                    new Object[] {
                    providerName
                    });
		} catch (IllegalAccessException e) {
			throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_THUMBNAIL_GET_SERVICE_FAILUER,
                    new Object[] {
                    providerName
                    });
		} catch (InstantiationException e) {
			throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_THUMBNAIL_GET_SERVICE_FAILUER,
                    new Object[] {
                    providerName
                    });
		}
	}
	
	/**
	 * Returns a 17-digit timestamp down to milliseconds when dumping is on, otherwise an empty
	 * string; it prefixes every dump file name of one generate call.
	 */
	private String createGenerationIdentify(){
		String generationIdentity = "";
		
		if(dumpGeneratedThumbnail || dumpGenerationErrorOnly){
			String pattern = "yyyyMMddHHmmssSSS";
	        SimpleDateFormat dateFmt = new SimpleDateFormat(pattern);
	        generationIdentity = dateFmt.format(new Date());	
		}	
		
		return generationIdentity;
	}
	
	/**
	 * Writes one dump file per non-null result: images as prefix_00007_name_thumb_restore.ext,
	 * with the index zero-padded to five digits and only the input's base name, and exceptions as
	 * a _thumb_error.txt file. Under errorOnly, image results write nothing.
	 */
	private void _testDumpThumbnail(ThumbnailGenerationResult res, String inputFileName, String formatExtension, String prefix, int index, boolean errorOnly){
				
		// Absolute form of the same workingDir plus "verify" that generate created.
		String dumpPath = new File(this.workingDir).getAbsolutePath() + File.separator + "verify";
		
		FileOutputStream fos = null;
		
		try{
			String indexStr = String.format("%05d", index);
			
			if(res != null){				
				if(res.isResultImageBytes() && !errorOnly){
					File f = new File(
								dumpPath
								+ File.separator 
								+ prefix
								+ "_" 
								+ indexStr 
								+ "_" 
								+ new File(inputFileName).getName() 
								+ THUMBNAIL_RESTORE_FILE_NAME_INDETITY 
								+ "." 
								+ formatExtension
							);	
					fos = new FileOutputStream(f);
					fos.write(res.getThumbImageResult());
					fos.flush();
				}else if (res.isResultException()){
					File f = new File(
							dumpPath
							+ File.separator 
							+ prefix
							+ "_" 
							+ indexStr 
							+ "_" 
							+ new File(inputFileName).getName() 
							+ THUMBNAIL_ERROR_FILE_NAME_INDETITY 
							+ "." 
							+ THUMBNAIL_TXT_FILE_EXT
						);	
					fos = new FileOutputStream(f);
					// The message, retriable flag and processed flag are written back to back with
					// no line breaks.
					fos.write(res.getThumbGenerationException().getMessage().getBytes("UTF-8"));
					String isExceptionRetriable = " Exception Retriable = " + res.isExceptionRetriable();
					fos.write(isExceptionRetriable.getBytes("UTF-8"));
					String isNotProcessed = ", Has Been Processed = " + res.hasBeenProcessed() + ".";
					fos.write(isNotProcessed.getBytes("UTF-8"));
					
					fos.flush();
				}
			}	
		}catch (Throwable e){
			// log and continue, dumping is for verification only
			logger.error("Failed to dump generated thumbnail byte[] into the verify folder for file " + inputFileName, e);
		}finally{
			// Closes in finally, and close errors are ignored; together with the catch above, a
			// dump failure never changes the results returned.
			if(fos != null){
				try {
					fos.close();
				} catch (Throwable e2) {
					// THere is nothing to do here.
				}
			}
		}

	}
	
    /**
     * Each event is looked up by name, and one that is not found is skipped without affecting the
     * other two.
     */
    private void recordPCHCounters(
    		int ignored,
            int generated,
            int failed) {
        if (PCH.isRunning) {
           Event thumbnailGenerationFailed = PCH.lookupEventByServerCategory(
        		   "Thumbnail Generation Service", 
            		   "Thumbnail Generation Summary",
                       "Thumbnail Generation Failed");
         
            Event ignoredBeforeGenerating = PCH.lookupEventByServerCategory(
            		"Thumbnail Generation Service", 
            		"Thumbnail Generation Summary",
                            "Thumbnail Inputs Ignored");
            
            Event thumbnailsGenerated = PCH.lookupEventByServerCategory(
            		"Thumbnail Generation Service", 
            		"Thumbnail Generation Summary",
            		 "Thumbnails Generated");
            
            if (thumbnailGenerationFailed != null) {
            	thumbnailGenerationFailed.recordEvent(failed);
            }

            if (thumbnailsGenerated != null) {
            	thumbnailsGenerated.recordEvent(generated);
            }
            
            if(ignoredBeforeGenerating != null){
            	ignoredBeforeGenerating.recordEvent(ignored);
            }
        }
    }
    

	/**
	 * Pairs an input with its position in the caller's array so a provider's sub-batch results can
	 * be written back to the right slots.
	 */
	private static class ThumbnailInputWithIndex{
		
		int originalIndex;
		ThumbnailInputFile input;
		
		ThumbnailInputWithIndex(ThumbnailInputFile input, int index){
			this.input = input;
			originalIndex = index;
		}
		
		int getOriginalIndex() {
			return originalIndex;
		}
		
		ThumbnailInputFile getThumbnailInput(){
			return input;
		}
	}
	
}
