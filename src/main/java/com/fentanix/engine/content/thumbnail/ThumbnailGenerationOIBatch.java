/*
 * Generates thumbnails for many input files by grouping them into batches and running one external
 * executable per batch. generate preprocesses each input, assigns an output file name, and sends
 * each full batch to processBatch. processBatch writes a control file listing result, log and
 * input/output paths, launches the process, polls it until it exits or times out, and then
 * readResultFromFile turns the result file into one ThumbnailGenerationResult per input. The
 * nested XserverSet is shared static state: it hands out X display names in rotation and sets a
 * display aside after its batch times out.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FilenameHash;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Batch variant of ThumbnailGenerationOI that runs the external generator once per group of up to
 * batchSize files.
 */
public class ThumbnailGenerationOIBatch extends ThumbnailGenerationOI {
	private static final Logger logger = Logger.getLogger(ThumbnailGenerationOIBatch.class,
			SubSystem.ThumbnailGeneration);
	/**
	 * 128 * 1024 = 131072 bytes, used when Thumbnail.OI.StatusInMemoryProcessLimit is not
	 * configured.
	 */
	private static final long DEFAULT_PROCESS_FILE_IN_MEMORY_LIMIT = 128 * 1024; // 128K default.
	/**
	 * Static, so the value from the most recent initialize() applies to every instance;
	 * getExternalFileReader compares a partial file's length against it.
	 */
	private static long process_file_in_memory_limit;

	private static final String THUMB_JPG_FORMAT = "FI_JPEG";
	private static final String THUMB_PNG_FORMAT = "FI_PNG";
	private static final String THUMB_GIF_FORMAT = "FI_GIF";

	private static final String DEFAULT_WIN_COMMAND = "ibmfnthb.exe";
	private static final String DEFAULT_UNIX_COMMAND = "ibmfnthb";

	public static final String OIConfigFileName = "ix.cfg";
	public static final String THUMBNAIL_BATCH_FILE_NAME_INDETITY = "batch_";
	public static final String THUMBNAIL_CONTROL_FILE_EXT = "control";
	public static final String THUMBNAIL_RESULT_FILE_EXT = "result";
	public static final String THUMBNAIL_TRACE_FILE_EXT = "trace";
	public static final String COPY_FILE_EXTENSION = "copy";

	protected ThumbnailGenerationOIBatch() {
		initialize();
	}

	@Override
	protected void initialize() {
		// Assigned before super.initialize() so that the value is already in place while that call
		// runs.
		singleGeneration = false;
		super.initialize();

		String defaultCommand = (isWindows ? DEFAULT_WIN_COMMAND : DEFAULT_UNIX_COMMAND);
		// The configured executable name is later joined to sdkPath to build the first launch
		// argument.
		execName = ConfigValueLookup.getValue("Thumbnail.OI.Executable", defaultCommand);

		process_file_in_memory_limit = ConfigValueLookup.getValueAsLong(
				"Thumbnail.OI.StatusInMemoryProcessLimit", DEFAULT_PROCESS_FILE_IN_MEMORY_LIMIT);
		if (logger.isDetailTraceEnabled() && process_file_in_memory_limit != DEFAULT_PROCESS_FILE_IN_MEMORY_LIMIT) {
			logger.traceDetail("Set thumbnail status and log file processing in memory size limite to "
					+ process_file_in_memory_limit);
		}
	}

	@Override
	public ThumbnailGenerationResult[] generate(ThumbnailInputFile[] inputs, ThumbnailGenerationOptions options) {
		// A null input array gives a null result, while an empty array gives an empty result array
		// with no batch run.
		ThumbnailGenerationResult[] result = null;
		if (inputs == null) {
			return result;
		} else {
			result = new ThumbnailGenerationResult[inputs.length];
		}

		// The counters are looked up only while PCH is running; processBatch checks them for null
		// before recording.
		if (PCH.isRunning) {
			batchFinishedCounter = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Batches Completed Processing");
			batchNotCompletedCounter = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Batches Failed to Complete");
		}

		// get options
		loadContentConfigurations();
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail(getConfigurationString());
			logger.traceDetail(getGenerationConfigurationStr());
		}
		ThumbnailImageSize size = (options == null ? null : options.getSize());
		ThumbnailImageFormat format = (options == null ? null : options.getFormat());
		ThumbnailImageColor color = (options == null ? null : options.getColor());

		ThumbnailSizeParamters sizeParam = getSizePixelParams(size);
		String formatStr = getOIFormat(format);
		String formatExtension = getFormatExtension(format);
		// A missing color falls back to DEFAULT_COLOR; the format falls back inside getOIFormat.
		if (color == null)
			color = DEFAULT_COLOR;
		if (logger.isModerateTraceEnabled())
			logger.traceModerate("Generate Thumbnails using Size: \"" + sizeParam + "\", Format= " + formatStr
					+ ", Color= " + color);

		// These four lists run in parallel, so position j in each describes the same file;
		// fileIndexes maps batch position j back to its index in inputs.
		List<Integer> fileIndexes = new LinkedList<Integer>();
		List<OIInputFileObj> oIInputFileObjs = new LinkedList<OIInputFileObj>();
		List<String> oIOutputFileNames = new LinkedList<String>();
		List<String> inputFileDescriptions = new LinkedList<String>();
		int oIFileCounter = 0;

		// Process the input file one by one to generate the output file names
		// Build the batchs
		// Call OI for each batch
		// get result b/w calls
		for (int i = 0; i < inputs.length; i++) {
			// The preprocess result has three handled shapes: null ends the input with a null
			// result, a ThumbnailGenerationResult is taken as the final result, and a String is an
			// interim file that is fed to the generator instead of the original.
			Object preprocessRes = preprocessInputFile(inputs[i]);
			boolean finishedBeforeOI = false;
			String outputFileName = null;
			String interimInputFile = null;
			if (preprocessRes == null) {
				result[i] = null;
				finishedBeforeOI = true;
			} else if (preprocessRes instanceof ThumbnailGenerationResult) {
				result[i] = (ThumbnailGenerationResult) preprocessRes;
				finishedBeforeOI = true;
			} else if (preprocessRes instanceof String) {
				interimInputFile = (String) preprocessRes;
			}
			String originalFileName = inputs[i].getFileName();
			if (!finishedBeforeOI) {
				try {
					outputFileName = generateThumbnailFileName(originalFileName, workingDir, formatExtension, true);
				} catch (EngineRuntimeException e) {
					// The interim file is removed here because this input never reaches
					// processBatch, whose finally block would otherwise delete it.
					if (interimInputFile != null)
						deleteFile(interimInputFile, "thumbnail generation temp");
					result[i] = new ThumbnailGenerationResult(e, isFailureRetriable(e));
					finishedBeforeOI = true;
				}
			}

			if (!finishedBeforeOI) {
				oIFileCounter++;
				fileIndexes.add(i);
				oIInputFileObjs.add(new OIInputFileObj(originalFileName, interimInputFile));
				oIOutputFileNames.add(outputFileName);
				inputFileDescriptions.add(inputs[i].getFileDescription());
			}

			// build final batch
			if (oIFileCounter == batchSize || i == (inputs.length - 1)) {
				if (oIInputFileObjs.size() > 0) {
					// For batch positions in this list, an entry that is null or not already an
					// exception is replaced with a retriable CONTENT_THUMBNAIL_GENERATION_FAILURE
					// result.
					List<Integer> fakedFailureIndex = getFakedFailureIndexList(oIInputFileObjs.size());
					ThumbnailGenerationResult[] oiResult = processBatch(
							oIInputFileObjs.toArray(new OIInputFileObj[oIInputFileObjs.size()]),
							oIOutputFileNames.toArray(new String[oIOutputFileNames.size()]), formatStr,
							sizeParam, color.toString(),
							inputFileDescriptions.toArray(new String[inputFileDescriptions.size()]));

					for (int j = 0; j < oiResult.length; j++) {
						result[fileIndexes.get(j)] = oiResult[j];
						if (fakedFailureIndex != null && fakedFailureIndex.contains(j)
								&& (oiResult[j] == null || !oiResult[j].isResultException())) {
							Exception e = new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
									new Object[] { inputs[fileIndexes.get(j)].getFileName(),
											"99999: Faked Thumbnail Generation Error" });
							result[fileIndexes.get(j)] = new ThumbnailGenerationResult(e, true);
						}
					}
				}

				// New lists are created because the earlier ones were already turned into arrays
				// for the batch just processed.
				oIInputFileObjs = new LinkedList<OIInputFileObj>();
				oIOutputFileNames = new LinkedList<String>();
				fileIndexes = new LinkedList<Integer>();
				inputFileDescriptions = new LinkedList<String>();
				oIFileCounter = 0;
			}
		}

		return result;
	}

	@Override
	protected String getOIFormat(ThumbnailImageFormat format) {
		if (format == null)
			format = DEFAULT_FORMAT;

		// Only PNG and GIF are mapped explicitly; any other format, including the default chosen
		// for null, maps to THUMB_JPG_FORMAT.
		if (ThumbnailImageFormat.PNG.equals(format)) {
			return THUMB_PNG_FORMAT;
		} else if (ThumbnailImageFormat.GIF.equals(format)) {
			return THUMB_GIF_FORMAT;
		} else {
			return THUMB_JPG_FORMAT;
		}
	}

	/**
	 * Processes one batch: writes the control file, launches the external
	 * thumbnail generation process, waits for it to finish or time out and reads
	 * the per-file status from the result file.
	 * 
	 * @param inputFileObjs
	 * @param outputFiles
	 * @param format
	 * @param sizeParam
	 * @param color
	 * @param inputFileDescriptions
	 * @return array of thumbnail generation results, each entry there in
	 * represents the thumbnail generation for each single request.
	 */
	private ThumbnailGenerationResult[] processBatch(OIInputFileObj[] inputFileObjs, String[] outputFiles,
			String format, ThumbnailSizeParamters sizeParam, String color, String[] inputFileDescriptions) {
		// The new Id names the control, result and trace files, so concurrent batches do not share
		// files.
		Id batchId = Id.createId();

		if (logger.isModerateTraceEnabled()) {
			logger.traceModerate("Creating thumbnail batch with size = " + inputFileObjs.length + ", bactch Id = "
					+ batchId);
		}

		if (PCH.isRunning) {
			batchDuration = PCH.lookupDurationByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Thumbnail Batches Processed", "Duration");
			batchDuration.start();
		}
		long startTime = System.currentTimeMillis();
		String controlFilePath = null;
		String baseFileName = null;
		String resultFile = null;
		String controlFile = null;
		String logFile = null;
		Process p = null;
		boolean processLaunched = false;
		StreamGobbler outputGobbler = null;
		ExceptionContext exContext = null;
		boolean batchFinished = false;
		// Both keep flags are read on every batch, so a configuration change takes effect on the
		// next batch.
		boolean keepProcessFiles = ConfigValueLookup.getValueAsBoolean(
				"Thumbnail.OI.KeepBatchProcessFiles", false);
		boolean keepProcessFilesForFailure = ConfigValueLookup.getValueAsBoolean(
				"Thumbnail.OI.KeepBatchProcessFilesForFailure", false);

		Integer rc = null;

		try {
			try {
				controlFilePath = getControlFileFath(batchId);
				// The three batch files share this prefix and differ only in their suffix:
				// control.txt, result.txt and trace.txt.
				baseFileName = controlFilePath + THUMBNAIL_BATCH_FILE_NAME_INDETITY + batchId + "_";
				// generate control file where the batch definition is written.
				createControlFile(batchId, baseFileName, inputFileObjs, outputFiles);
			} catch (EngineRuntimeException e) {
				logger.error("Failed to generate batch control file for batch: " + batchId);
				// When the control file cannot be written, every entry receives the same result
				// object built from that single exception, and no process is launched.
				ThumbnailGenerationResult[] oiResult = new ThumbnailGenerationResult[inputFileObjs.length];
				ThumbnailGenerationResult res = new ThumbnailGenerationResult(e, isFailureRetriable(e));
				for (int i = 0; i < inputFileObjs.length; i++) {
					oiResult[i] = res;
				}

				return oiResult;
			}

			controlFile = getBatchControlFileName(baseFileName);

			// LAUNCH EXT PROCESS
			List<String> paramList = new ArrayList<String>();
			// Argument order is executable, control file, configuration file, then LOGALL; the
			// size, format, trace and extra options follow.
			paramList.add(sdkPath + File.separator + execName);
			paramList.add(controlFile);
			paramList.add(sdkPath + File.separator + OIConfigFileName);
			paramList.add("LOGALL");

			// Only positive pixel values are passed, so a zero or negative width or height limit
			// leaves that option off the command line.
			if (sizeParam.getWidthLimitPixel() > 0) {
				paramList.add("graphicwidthLimit=" + sizeParam.getWidthLimitPixel());
			}

			if (sizeParam.getHeightLimitPixel() > 0) {
				paramList.add("graphicheightlimit=" + sizeParam.getHeightLimitPixel());
			}

			if (sizeParam.getWidthPixel() > 0) {
				paramList.add("graphicwidth=" + sizeParam.getWidthPixel());
			}

			if (sizeParam.getHeightPixel() > 0) {
				paramList.add("graphicheight=" + sizeParam.getHeightPixel());
			}

			paramList.add("outputid=" + format);
			// Detail trace adds TRACE1, moderate trace adds TRACE0, and neither adds no trace
			// flag.
			if (logger.isDetailTraceEnabled()) {
				paramList.add("TRACE1");
			} else if (logger.isModerateTraceEnabled()) {
				paramList.add("TRACE0");
			}

			// Blank entries are skipped, such as the single empty string that "".split(",") returns
			// for an empty setting.
			String extraParams = ConfigValueLookup.getValue("Thumbnail.OI.ExtraLaunchParams", "");
			// Tokens are trimmed before use, so "a, b" adds the two arguments "a" and "b".
			String[] extraParasArray = extraParams.split(",");
			for (String exParam : extraParasArray) {
				if (exParam.trim().length() > 0)
					paramList.add(exParam.trim());
			}

			if (logger.isDetailTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (String s : paramList) {
					sb.append(s);
					sb.append(" ");
				}
				logger.traceDetail("Launch thumbnail generation for batch " + batchId + " with command: " + sb);
			} else if (logger.isModerateTraceEnabled()) {
				logger.traceModerate("Launch thumbnail generation process for batch " + batchId);
			}

			ProcessBuilder pb = new ProcessBuilder(paramList.toArray(new String[paramList.size()]));
			// The process runs in sdkPath, and its environment gets OIT_DATA_PATH pointing at
			// workingDir.
			pb.directory(new File(sdkPath));
			pb.environment().put("MALLOCOPTIONS", "multiheap");
			pb.environment().put("ORIGIN", sdkPath);
			pb.environment().put("OIT_DATA_PATH", workingDir);
			if (sdkPath.contains("hpux-risc-32")) {
				pb.environment().put("SHLIB_PATH", sdkPath);
			}

			String xServerName = null;
			// DISPLAY is set only on non-Windows hosts with a non-blank xWinDisplay. xServerName
			// is kept so that a timeout can set that display aside.
			if (!isWindows && xWinDisplay != null && xWinDisplay.trim().length() > 0) {
				xServerName = XserverSet.get(xWinDisplay);
				if (xServerName != null) {
					pb.environment().put("DISPLAY", xServerName);
					Event xserverUsage = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
							"Thumbnail Generation Summary", "XServer usage: " + xServerName);
					xserverUsage.recordEvent();
				}
			}

			if (isLinux && setGDFontPathForLinux && gdFontPath != null && gdFontPath.trim().length() > 0) {
				pb.environment().put("GDFONTPATH", gdFontPath);
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Adding GDFONTPATH value " + gdFontPath + " to process builder's environment.");
				}
			}

			// With stderr merged into stdout, the single stream read by StreamGobbler carries all
			// process output.
			pb.redirectErrorStream(true); // redirect the error to standard output.
			// The polling back-off sleeps for a cumulative 25, 50, 100, 150, 250, 500, 750, 1250,
			// 1750, 2250, 2750 and 3750 ms, then adds 1000 ms per poll after that.
			long[] waitIntervals = { 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 }; // milliseconds
			int waitIndex = 0;
			long totalWait = 0;
			try {
				p = pb.start();
				processLaunched = true;
			} catch (IOException ioe) {
				EngineRuntimeException e = new EngineRuntimeException(ioe,
						ExceptionCode.CONTENT_THUMBNAIL_FAILED_LAUNCH_EXTERNAL_PROCESS, new Object[] { batchId });
				logger.error(
						"Thumbnail generation executable launch failure, failed to process thumbnail generation batch:"
								+ batchId, e);
				ThumbnailGenerationResult[] oiResult = new ThumbnailGenerationResult[inputFileObjs.length];
				// A launch failure builds one shared result with the three-argument constructor
				// and false as the last argument. processLaunched stays false, so the finally
				// block does not delete output, result or log files.
				ThumbnailGenerationResult res = new ThumbnailGenerationResult(e, isFailureRetriable(e), false);
				for (int i = 0; i < inputFileObjs.length; i++) {
					oiResult[i] = res;
				}

				return oiResult;
			}

			if (processOIStream) {
				// outputStream and input Stream are fundamentally reversed (in the java-land
				// view)
				outputGobbler = new StreamGobbler(p.getInputStream(), p, showStreamInLogs);
				outputGobbler.start();
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Start stream consumer for thumbnail generation of batch: " + batchId);
				}
			}

			// Result File
			resultFile = getBatchResultFileName(baseFileName);
			logFile = getBatchLogFileName(baseFileName);

			// Collect the rc and whether batch finished.
			try {
				while (true) {// This may take some time to exit
					Thread.sleep(waitIntervals[waitIndex]);
					try {
						// Process.exitValue throws IllegalThreadStateException while the process
						// is still running, and that is what drives the catch branch below.
						int exitValue = p.exitValue();
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail(
									"Thumbnail batch process exit value for batch " + batchId + " is " + exitValue);
						} else if (exitValue != 0) {
							logger.warn("Thumbnail batch process exit value for batch " + batchId + " is " + exitValue);
						}
						// Only a real exit sets rc and batchFinished; after a timeout or an
						// interrupt, rc stays null and batchFinished stays false.
						rc = exitValue;
						batchFinished = true;
						break;
					} catch (IllegalThreadStateException e) {
						// process has not completed
						totalWait += waitIntervals[waitIndex];
						if (totalWait > (processTimeout * 1000)) {
							// not responding, it timed out
							logger.error("Thumbnail generation timed out after " + totalWait / 1000
									+ " seconds, failed to complete thumbnail batch " + batchId);
							exContext = ExceptionContext.CONTENT_THUMBNAIL_PROCESS_TIMEOUT;
							if (PCH.isRunning) {
								Event pTimeout = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
										"Thumbnail Generation Summary", "Thumbnail Process Timeouts");
								pTimeout.recordEvent();
								Event pTimeoutSeconds = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
										"Thumbnail Generation Summary", "Thumbnail Process Timeout Wait Seconds");
								pTimeoutSeconds.recordEvent((int) totalWait / 1000);
							}
							
							// set aside the xserver when it failed on thumbnail process.
							XserverSet.setAside(xServerName);
							break;
						}
						// The index stops at the last slot, so every later poll waits 1000 ms.
						if (waitIndex + 1 < waitIntervals.length) {
							waitIndex = waitIndex + 1;
						}
					}
				}
			} catch (InterruptedException e) {
				logger.error("Thumbnail generation was interrupted, failed to complete thumbnail batch " + batchId, e);
				exContext = ExceptionContext.CONTENT_THUMBNAIL_PROCESS_INTERRUPTED;
			} finally {
				if (outputGobbler != null) {
					try {
						outputGobbler.cancel();
					} catch (Throwable e) {
						logger.warn(
								"Failed to interrupt thumbnail generation output stream consumer for batch " + batchId,
								e);
					}
				}
				// cleanupProcess runs after the gobbler is cancelled, on the exit, timeout and
				// interrupt paths.
				cleanupProcess(p);
			}

			// Read the result always
			ThumbnailGenerationResult[] oiResult = readResultFromFile(resultFile, inputFileObjs, outputFiles, exContext,
					rc, inputFileDescriptions);
			return oiResult;
		} finally {
			// Exactly one of the two counters records per batch, decided by batchFinished.
			if (batchFinishedCounter != null && batchFinished) {
				batchFinishedCounter.recordEvent();
			}

			if (batchNotCompletedCounter != null && !batchFinished) {
				batchNotCompletedCounter.recordEvent();
			}

			if (batchDuration != null) {
				batchDuration.stop(true);
			}

			// Files are kept when KeepBatchProcessFiles is set, or when
			// KeepBatchProcessFilesForFailure is set and the batch did not finish or exited
			// non-zero. For example, with only the failure flag set, rc 0 deletes the files and rc
			// 2 keeps them.
			boolean keepBatchControlFiles = keepProcessFiles || (keepProcessFilesForFailure && (!batchFinished || (rc != null && rc.intValue() != 0)));
			if (keepBatchControlFiles && logger.isModerateTraceEnabled()) {
				logger.traceModerate("Thumbnail generation batch " + batchId + ", control File=" + controlFile
						+ ", result file=" + resultFile + ", log file=" + logFile);
			}
			
			// Output, result and log files are handled only after a launch; the control file and
			// interim inputs below are handled on every path.
			if (processLaunched) { //only delete when process was really launched
				// clean up the generated generation file.
				for (int i = 0; i < outputFiles.length; i++) {
					// Thumbnail bytes were already read into the results, so deleting the output
					// files here does not affect the returned data.
					if (deleteThumbFile)
						deleteFile(outputFiles[i], "generated thumbnail");
				}
				
				if (!keepBatchControlFiles) {
					deleteFile(resultFile, "thumbnail process result");
				}

				// The log is dumped before it is deleted; a non-null exContext makes the dump read
				// a snapshot of a possibly unfinished file.
				dumpOILogs(batchId, logFile, (exContext != null));
				if (!keepBatchControlFiles) {
					deleteFile(logFile, "thumbnail process log");
				}
			}
			
			// delete control file at the end
			if (!keepBatchControlFiles) {
				deleteFile(controlFile, "thumbnail batch control");
			}
			// delete temp files just in case
			for (OIInputFileObj oii : inputFileObjs) {
				deleteFile(oii.getInterimInputFile(), "thumbnail generation temp");
			}

			if (logger.isModerateTraceEnabled()) {
				long time = System.currentTimeMillis() - startTime;
				logger.traceModerate("Finished processing thumbnail batch " + batchId + " with size = "
						+ inputFileObjs.length + " in " + time + "ms. Batch Finished = " + batchFinished);
			}
		} // end of finally

	} // end of processBatch

	private String getControlFileFath(Id batchId) {
		File rootFolder = new File(workingDir);
		// The relative subfolder is derived from the batch id and created under workingDir. If it
		// cannot be created, the folder error is wrapped as a control-file creation failure for
		// this batch.
		String relativePath = FilenameHash.getRelativePath(batchId, 2, 23, 21);
		String controlPath = rootFolder.getAbsolutePath() + File.separator + relativePath;
		if (!createFolder(controlPath)) {
			EngineRuntimeException folderEx = new EngineRuntimeException(
					ExceptionCode.CONTENT_CONFIG_CREATE_TEMP_FOLDER_FAILED, new Object[] { relativePath, workingDir });
			throw new EngineRuntimeException(folderEx, ExceptionCode.CONTENT_THUMBNAIL_FAILED_CREATE_CONTROL_FILE,
					new Object[] { batchId });
		}
		return controlPath;
	}

	/**
	 * Create control file. Writes the result file name and the log file name,
	 * followed by Inputfile\nOutputFile\n for each file of the batch.
	 * 
	 * @param batchId
	 * @param baseFileName
	 * @param inputFileObj
	 * @param outputFileNames
	 */
	private void createControlFile(Id batchId, String baseFileName, OIInputFileObj[] inputFileObj,
			String[] outputFileNames) {
		// The file names are built from the same helpers that processBatch uses, so both sides
		// agree on the paths.
		String controlFileName = getBatchControlFileName(baseFileName);
		String resultFileName = getBatchResultFileName(baseFileName);
		String logFileName = getBatchLogFileName(baseFileName);
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Control File= " + controlFileName + ", Result File= " + resultFileName + ",  Trace Log="
					+ logFileName);
		}
		BufferedWriter w = null;
		try {
			// The file is written as UTF-8 with '\n' endings. For two files it reads: result path,
			// log path, in0, out0, in1, out1, each on its own line.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(controlFileName), "UTF-8"));
			w.write(resultFileName);
			w.write((int) '\n');
			w.write(logFileName);
			w.write((int) '\n');
			for (int lp = 0; lp < inputFileObj.length; lp++) {
				String interimInput = inputFileObj[lp].getInterimInputFile();
				// An interim file from preprocessing takes precedence over the original input
				// path.
				String input = (interimInput == null ? inputFileObj[lp].getOriginalInputFile() : interimInput);
				w.write(input);
				w.write((int) '\n');
				w.write(outputFileNames[lp]);
				w.write((int) '\n');
			}
			w.flush();
		} catch (IOException ioe) {
			logger.error("Failed to generate text input control file " + controlFileName, ioe);
			// The IOException is rethrown as EngineRuntimeException, which processBatch catches to
			// fail the whole batch.
			throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_THUMBNAIL_FAILED_CREATE_CONTROL_FILE,
					new Object[] { batchId });
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (IOException ioe) {
				logger.warn("Failed to close text input control file " + controlFileName, ioe);
			}
		}

	}

	private String getBatchControlFileName(String baseFileName) {
		return baseFileName + THUMBNAIL_CONTROL_FILE_EXT + "." + "txt";
	}

	private String getBatchResultFileName(String baseFileName) {
		return baseFileName + THUMBNAIL_RESULT_FILE_EXT + "." + "txt";
	}

	private String getBatchLogFileName(String baseFileName) {
		return baseFileName + THUMBNAIL_TRACE_FILE_EXT + "." + "txt";
	}

	private ThumbnailGenerationResult[] readResultFromFile(String resultFileName, OIInputFileObj[] inputFileObjs,
			String[] outputFiles, ExceptionContext ec, Integer processRC, String[] inputFileDescriptions) {

		ThumbnailGenerationResult[] result = new ThumbnailGenerationResult[inputFileObjs.length];
		// A non-null context means the process timed out or was interrupted, so the last status in
		// the file may be only partly written.
		boolean isPartialResult = (ec != null);
		// The copy file is deleted in the finally below, whether or not getExternalFileReader
		// created it.
		String resultCopyFileName = resultFileName + "." + COPY_FILE_EXTENSION;
		BufferedReader br = null;
		int lastIndexProcessed = -1;

		try {

			try {
				// If the file cannot be opened, every entry fails with
				// CONTENT_THUMBNAIL_FAILED_READ_RESULT_FILE.
				br = getExternalFileReader(resultFileName, resultCopyFileName, isPartialResult);
			} catch (Exception e) {
				logger.error("Failed to open the thumbnail generation result status file " + resultFileName, e);

				EngineRuntimeException ex = new EngineRuntimeException(e,
						ExceptionCode.CONTENT_THUMBNAIL_FAILED_READ_RESULT_FILE,
						new Object[] { resultFileName, processRC }, ec, null);
				// A timeout with no exit code and no result file on disk instead gives each entry
				// CONTENT_THUMBNAIL_NOT_PROCESSED, with false as the last constructor argument.
				boolean timeoutBeforeResultWritten = ExceptionContext.CONTENT_THUMBNAIL_PROCESS_TIMEOUT.equals(ec)
						&& processRC == null && !(new File(resultFileName).exists());
				for (int k = 0; k < result.length; k++) {
					if (timeoutBeforeResultWritten) {
						ex = new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED,
								new Object[] { inputFileObjs[k].getOriginalInputFile() }, ec, null);
						boolean processed = false;
						result[k] = new ThumbnailGenerationResult(ex, isFailureRetriable(ex), processed);
					} else {
						result[k] = new ThumbnailGenerationResult(ex, isFailureRetriable(ex));
					}
				}
				return result;
			}

			String line = "";
			int index = -1;
			int statusCode = -1;
			int lastIndex = -1;
			
			// The file holds index/status line pairs, such as "0\n0\n1\n3\n", which makes entry 0
			// a success and entry 1 a failure with status 3. At most one pair is read per input.
			for (int i = 0; i < inputFileObjs.length; i++) {
				index = -1;
				statusCode = -1;

				line = br.readLine();
				if (line != null) {
					try {
						Integer indexInteger = Integer.valueOf(line.trim());
						index = indexInteger.intValue();
						// lastIndexProcessed is updated as soon as an index parses, even when its
						// status line is missing or unreadable.
						lastIndexProcessed = index;
						
						line = br.readLine();
						// If the status line is missing, reading stops and this index is left for
						// the final fill-in loop.
						if (line == null) {
							break;
						} else {
							try {
								Integer statusInteger = Integer.valueOf(line.trim());
								statusCode = statusInteger.intValue();
							} catch (NumberFormatException e) {
								statusCode = -1;
							}
						}
					} catch (NumberFormatException e) {
						// If an index line does not parse, its status line is read and discarded
						// so that the reader stays aligned on pairs.
						line = br.readLine();
						if (line == null) {
							break;
						}
					}

					// A result is recorded only when both numbers parsed and the index is not past
					// the end of the batch. An unparsable status is -1, so that entry is left
					// null.
					if (index != -1 && index <= (inputFileObjs.length - 1) && statusCode != -1) {
						if (statusCode == 0) {
							try {
								// Status 0 means success; the thumbnail bytes are read from the
								// matching output file, and a read failure becomes that entry's
								// error result.
								result[index] = new ThumbnailGenerationResult(getThumbnailByteArray(outputFiles[index]));
							} catch (EngineRuntimeException e) {
								result[index] = new ThumbnailGenerationResult(e, isFailureRetriable(e));
							}
						} else {
							// A non-zero status is turned into an exception through
							// getExceptionFromProcessStatusCode, together with the input's
							// description.
							Exception exp = getExceptionFromProcessStatusCode(inputFileDescriptions[index], statusCode);
							result[index] = new ThumbnailGenerationResult(exp, isFailureRetriable(exp));
						}
						lastIndex = index;
					} else {
						lastIndex = -1;
					}

					// On the final pair of a partial file, the reader looks ahead. If the file
					// ends there and the last entry is a failure, that entry is cleared because
					// its status may be truncated.
					if (i == (inputFileObjs.length - 1) && isPartialResult
							&& lastIndex != -1) {
						line = br.readLine();
						if (line == null && result[lastIndex] != null && result[lastIndex].isResultException()) {
							if (logger.isDetailTraceEnabled()) {
								logger.traceDetail("Get rid of the potential partially read status for index:["
										+ lastIndex + "] in file " + resultFileName);
							}
							result[lastIndex] = null;
						}
					}
				} else {
					// The same clearing applies when a partial file ends before every input has a
					// pair.
					if (isPartialResult && lastIndex != -1 && result[lastIndex] != null
							&& result[lastIndex].isResultException()) {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("Get rid of the potential partially read status for index:[" + lastIndex
									+ "] in file " + resultFileName);
						}
						result[lastIndex] = null;
					}
					break;
				}
			}

		} catch (IOException e) {
			// entries without a status are failed below
			logger.error("Failed to read thumbnail generation external process status result file", e);
			// A read error keeps the results parsed so far and marks the remaining entries with a
			// status-file read context, unless a timeout or interrupt context is already set.
			if (ec == null) {
				ec = ExceptionContext.CONTENT_THUMBNAIL_FAILED_COMPLETE_READ_STATUS_FILE;
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("Failed to close input stream for thumbnail genaration status file: " + resultFileName,
							e);
				}
			}
			deleteFile(resultCopyFileName, "temp result");
		}

		// Every entry still null is filled in. Exit codes other than 0 and 201 give
		// NOT_PROCESSED_PROCESS_FAILURE; rc null, 0 or 201 give NOT_PROCESSED.
		for (int i = 0; i < result.length; i++) {
			if (result[i] == null) {
				// Return code 201 is not treated as a process failure.
				if (processRC != null && (processRC.intValue() != 0) && processRC.intValue() != 201) {
					Exception e = new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED_PROCESS_FAILURE,
							new Object[] { inputFileDescriptions[i], processRC }, ec, null);
					// The last argument is true only for the last index read and the one after it.
					// For example, with lastIndexProcessed 4, entries 4 and 5 get true and all
					// others get false.
					result[i] = new ThumbnailGenerationResult(e, isFailureRetriable(e), (i == lastIndexProcessed || i == (lastIndexProcessed+1)));
				} else {
					Exception e = new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED,
							new Object[] { inputFileDescriptions[i] }, ec, null);
					result[i] = new ThumbnailGenerationResult(e, isFailureRetriable(e), (i == lastIndexProcessed || i == (lastIndexProcessed+1)));
				}
			}
		}

		return result;
	}

	private static BufferedReader getExternalFileReader(String fileName, String fileCopyName, boolean isPartialFile)
			throws FileNotFoundException, IOException {
		File f = new File(fileName);
		// a partial file is read from a copy, in memory when it is small enough
		if (isPartialFile) {
			long length = f.length();
			if (length > process_file_in_memory_limit) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Thumbnail generation external process generated file " + fileName
							+ " size exceeds " + process_file_in_memory_limit + " process in file.");
				}
				// large file read from a temp file
				copyToTempFile(fileName, fileCopyName);
				return new BufferedReader(new InputStreamReader(new FileInputStream(fileCopyName), "UTF-8"));
			} else {
				// small file read in memory to avoid impact the generation process
				byte[] content = new byte[(int) length];
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					fis.read(content);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							logger.warn("Failed to close input stream for file " + fileName);
						}
					}
				}
				InputStreamReader ir = new InputStreamReader(new ByteArrayInputStream(content), "UTF-8");
				return new BufferedReader(ir);
			}
		} else {
			// A complete file is read directly, without a copy.
			return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		}
	}

	private void dumpOILogs(Id batchId, String logFile, boolean isPartialFile) {
		// The log is read only when moderate trace is enabled, because every line is emitted at
		// that level.
		if (!logger.isModerateTraceEnabled()) {
			return;
		}

		String fileCopyName = logFile + "." + COPY_FILE_EXTENSION;
		BufferedReader br = null;

		try {
			// Read failures are only logged, so dumping the log never changes the batch result.
			br = getExternalFileReader(logFile, fileCopyName, isPartialFile);

			logger.traceModerate("Start Dumping Thumbnail Genreation logs for batch: " + batchId);
			String line;
			while ((line = br.readLine()) != null) {
				logger.traceModerate("Thumbnail batch " + batchId + ": " + line);
			}

			logger.traceModerate("Finish Dumping Thumbnail Genreation logs for batch: " + batchId);
		} catch (Exception e) {
			logger.error("Failed to read log file: " + logFile + " from external thumbnail generation service", e);
		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					logger.error("Failed to close input stream for thumbnail genaration log file: " + logFile, e);
				}
			}
			deleteFile(fileCopyName, "Temp log");
		}
	}

	private static void copyToTempFile(String inputFile, String outputFile) throws FileNotFoundException, IOException {
		FileChannel fic = null;
		FileChannel foc = null;
		try {
			fic = (new FileInputStream(inputFile)).getChannel();
			foc = (new FileOutputStream(outputFile)).getChannel();
			// The whole file is transferred in a single transferTo call starting at offset 0.
			fic.transferTo(0, fic.size(), foc);
		} finally {
			if (fic != null) {
				try {
					fic.close();
				} catch (IOException e) {
					logger.error("Failed to close input stream file: " + inputFile, e);
				}
			}

			if (foc != null) {
				try {
					foc.close();
				} catch (IOException e) {
					logger.error("Failed to close input stream file: " + outputFile, e);
				}
			}
		}
	}

	/**
	 * Command-line entry point that delegates to ThumbnailTestUtils.testGenerate.
	 */
	public static void main(String[] args) throws Exception {
		// THIS IS for OI thumbnail generator
		ThumbnailTestUtils.testGenerate();
	}
	
	/**
	 * Rotates over the configured X servers. "xWinDisplay" is a comma separated
	 * list of X server names; when it changes, the set is rebuilt. An X server
	 * whose batch timed out is set aside for the configured duration. If no X
	 * server is free, all are reset and the first one is used.
	 */
	private static class XserverSet {
		/**
		 * Every access to items, nextXserver and xParameter is guarded by this lock.
		 */
		private static final Object classLock = new Object();
		private static LinkedList<XserverItem> items = new LinkedList<XserverItem>();
		/**
		 * Round-robin cursor; it can go past the end of items and is wrapped back to 0 before use.
		 */
		private static int nextXserver = 0;
		// initially it is null and it will force the first set.
		private static String xParameter = null;
		/**
		 * Read once when the class loads; the default is 600 seconds.
		 */
		private static final long setAsideDuration = ConfigValueLookup
				.getValueAsLong("Thumbnail.OI.XServerSetAsideDuration", 600); // in seconds

		/**
		 * It gives the selected xServerName from the configured xServerNames. If all
		 * XServer are set aside, it removes the timeOut and continues with the first
		 * XserverName. If only one xServerName is configured it returns that as it is.
		 * 
		 * @return xServerName
		 */
		protected static String get(String param) {
			boolean newParameterValue = false;
			synchronized (classLock) {
				// Comparing with the last value seen means the list is rebuilt only when the
				// configured text changes.
				if (xParameter == null || xParameter.compareTo(param) != 0) {
					newParameterValue = true;
				}
			}

			if (newParameterValue) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("XServer parameter has changed, rebuild XServer set: " + param);
				}

				try {
					// Tokens are not trimmed, so "a, b" produces the names "a" and " b".
					String[] v = param.split(",");
					if (v != null && v.length > 0) {
						synchronized (classLock) {
							// Rebuilding and storing the new parameter happen under one lock, so
							// other threads see the two together.
							rebuild(v);
							xParameter = param;
						}
					}
				} catch (Throwable t) {
					logger.error("Failed to extract tokens from XServer parameter: " + param, t);
				}
			}

			long curTime = System.currentTimeMillis();
			String xServerName = null;
			synchronized (classLock) {
				// With no items, the method returns null and the caller does not set DISPLAY.
				if (items.size() != 0) {
					// if only exist one xServer, avoid looping through all.
					if (items.size() == 1) {
						// With a single display, its set-aside time is ignored and it is always
						// returned.
						xServerName = items.get(0).xServerName;
					} else {
						// Each item is checked at most once, starting from nextXserver. For
						// example, with 3 items, nextXserver at 2 and item 2 set aside, item 0 is
						// returned and the cursor moves to 1.
						for (int k = 0; k < items.size(); k++) {
							if (nextXserver >= items.size()) {
								nextXserver = 0;
							}
							if (items.get(nextXserver).timeOut < curTime) {
								xServerName = items.get(nextXserver).xServerName;
								nextXserver++;
								break;
							} else {
								nextXserver++;
							}
						}
						// set everything 0 and move from 0.
						if (xServerName == null) {
							for (int k = 0; k < items.size(); k++) {
								items.get(k).timeOut = 0;
							}
							xServerName = items.get(0).xServerName;
							nextXserver = 1;
						}
					}
				}
			}

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("returning XServer name: " + xServerName);
			}

			return xServerName;
		}

		/**
		 * Sets an xServer aside, its time out will be the current time in
		 * milliseconds plus the configured set aside duration.
		 * 
		 * @param xServer
		 */
		protected static void setAside(String xServer) {
			// A null name is passed when no display was assigned to the batch, so there is nothing
			// to set aside.
			if (xServer == null) {
				return;
			}

			boolean setAside = false;
			synchronized (classLock) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).xServerName.compareTo(xServer) == 0) {
						// With the default 600 seconds, the display is skipped for 600000 ms from
						// now.
						items.get(i).timeOut = System.currentTimeMillis() + setAsideDuration * 1000;
						setAside = true;
						break;
					}
				}
			}

			if (logger.isDetailTraceEnabled()) {
				if (setAside) {
					logger.traceDetail("set aside XServer: " + xServer);
				} else {
					logger.traceDetail("didn't set aside XServer: " + xServer);
				}
			}
		}

		/**
		 * It builds a new set of xServers when the xServer parameter has changed.
		 * 
		 * @param param - xServer names
		 */
		private static void rebuild(String[] param) {
			// A fresh list replaces the old one, and every timeout starts again at creation time.
			// nextXserver is kept, and get wraps it if it is now out of range.
			items = new LinkedList<XserverItem>();
			for (int i = 0; i < param.length; i++) {
				items.add(new XserverItem(param[i]));
			}
		}

		/**
		 * Single xServer representation used in the XserverSet
		 */
		protected static class XserverItem {
			protected String xServerName = null;
			protected long timeOut = 0;

			/**
			 * TimeOut is set as System Time in Milliseconds
			 * 
			 * @param name
			 */
			public XserverItem(String name) {
				xServerName = name;
				// The creation time is used as the starting timeout, so a new display counts as
				// free once the clock has moved past it.
				timeOut = System.currentTimeMillis();

			}
		}
	}
}
