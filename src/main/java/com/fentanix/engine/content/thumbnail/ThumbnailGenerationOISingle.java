package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.ExportStatusCode;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-file variant: each input runs one thumbnail executable process, polled until exit or
 * until processTimeout expires.
 */
public class ThumbnailGenerationOISingle extends ThumbnailGenerationOI

{

	private static final String THUMB_JPG_FORMAT = "JPEG";

	private static final String THUMB_PNG_FORMAT = "PNG";

	private static final String THUMB_GIF_FORMAT = "GIF";

	// single generation specific information
	private static final String DEFAULT_WIN_COMMAND = "ibmfnthumb.exe";
	private static final String DEFAULT_UNIX_COMMAND = "ibmfnthumb";

	protected static final Logger logger = Logger.getLogger(
			ThumbnailGenerationOISingle.class, SubSystem.ThumbnailGeneration);

	protected ThumbnailGenerationOISingle()
	{
		super();
		// initialize() is overridable and is called from the constructor, so subclass overrides
		// run before their own field initializers.
		initialize();
	}

	protected void initialize()
	{
		// singleGeneration is set before super.initialize() runs; execName is resolved after it,
		// so the value chosen below is the one that stays.
		singleGeneration = true;
		super.initialize();

		String defaultCommand = isWindows ? DEFAULT_WIN_COMMAND : DEFAULT_UNIX_COMMAND;
		// check for a single generation specific executable name first
		execName = ConfigValueLookup.getValue("Thumbnail.OI.Executable.single", null);
		if (execName == null)
		{
			execName = ConfigValueLookup.getValue("Thumbnail.OI.Executable", defaultCommand);
		}

	}

	public ThumbnailGenerationResult[] generate(ThumbnailInputFile[] inputs, ThumbnailGenerationOptions options)
	{
		ThumbnailGenerationResult[] result = null;
		// Null inputs give a null result, not an empty array.
		if (inputs == null)
		{
			return result;
		}
		// One slot per input, same order; a slot stays null when preprocessing returns null.
		result = new ThumbnailGenerationResult[inputs.length];

		// load PCH events if enabled
		if (PCH.isRunning)
		{
			batchNotCompletedCounter = PCH.lookupEventByServerCategory(
					"Thumbnail Generation Service", "Thumbnail Generation Summary", "Batches Failed to Complete");
			batchFinishedCounter = PCH.lookupEventByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Batches Completed Processing");
		}

		loadContentConfigurations();
		// output configurations only if detail tracing is on
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(getConfigurationString());
			logger.traceDetail(getGenerationConfigurationStr());
		}

		ThumbnailImageSize size = (options == null ? null : options.getSize());
		ThumbnailImageFormat format = (options == null ? null : options.getFormat());
		ThumbnailImageColor color = (options == null ? null : options.getColor());

		// obtain pixel parameters for OI command
		ThumbnailSizeParamters sizeParam = getSizePixelParams(size);
		String formatStr = getOIFormat(format);
		String formatExtension = getFormatExtension(format);
		if (color == null)
		{
			color = DEFAULT_COLOR;
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Generate Thumbnails using Size: \"" + sizeParam + "\", " + "Format=" + formatStr
					+ ", Color=" + color);
		}

		// This list is for faked failure for test integration purpose only
		List<Integer> fakedFailureIndex = getFakedFailureIndexList(inputs.length);

		long batchStartTime = System.currentTimeMillis();
		boolean batchTimedout = false;
		int batchIndex = 0;
		// Inputs are handled in batches of batchSize; timing, counters and the PCH duration are
		// tracked per batch.
		for (int i = 0; i < inputs.length; i++)
		{
			if (PCH.isRunning && batchIndex == 0)
			{
				batchDuration = PCH.lookupDurationByServerCategory("Thumbnail Generation Service",
						"Thumbnail Generation Summary", "Thumbnail Batches Processed", "Duration");
				batchDuration.start();
			}

			ThumbnailGenerationResult res = null;
			String fileName = (inputs[i] == null ? null : inputs[i].getFileName());

			Object preRs = preprocessInputFile(inputs[i]);
			String interimInputFile = null;

			// Preprocessing results and faked failures take precedence over the timeout check, so
			// they are reported even after the batch has timed out.
			if (preRs == null)
			{
				res = null;
			} else if (preRs instanceof ThumbnailGenerationResult)
			{
				res = (ThumbnailGenerationResult) preRs;
			} else if ((fakedFailureIndex != null) && (fakedFailureIndex.contains(i)))
			{
				// Setup a fake exception
				Exception e = new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
						new Object[] { fileName, "99999: Faked Thumbnail Generation Error" });
				res = new ThumbnailGenerationResult(e, true);
			} else if (batchTimedout)
			{
				// At this point batch has timed out while waiting for a process result so
				// return a thumbnail not processed result
				EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED,
						new Object[] { inputs[i].getFileName() }, ExceptionContext.CONTENT_THUMBNAIL_PROCESS_TIMEOUT,
						null);
				res = new ThumbnailGenerationResult(ex, true);
			} else if (preRs instanceof String)
			{
				// generate thumbnail from the interim input file
				interimInputFile = (String) preRs;
				res = singleThumbnailGenerate(new ThumbnailGenerationOI.OIInputFileObj(fileName, interimInputFile),
						sizeParam, formatStr, formatExtension);
			} else
			{
				res = singleThumbnailGenerate(new ThumbnailGenerationOI.OIInputFileObj(fileName), sizeParam, formatStr,
						formatExtension);
			}

			result[i] = res;

			// update the batch counter
			batchIndex++;

			// A batch ends when batchSize items are done or at the last input. With batchSize 3
			// and 7 inputs, batches are 0-2, 3-5 and 6. If batchSize is zero or less, batchIndex
			// never equals it, so all inputs form one batch.
			if ((batchIndex != batchSize) && (i != inputs.length - 1))
			{
				if (batchTimedout == false)
				{
					// check the running time difference
					long currentTime = System.currentTimeMillis();
					long totalTime = currentTime - batchStartTime;
					// processTimeout is in seconds, e.g. 60 gives 60000 ms. It is checked only
					// after an item finishes, so a batch can overrun by one item's run time. Later
					// items in the batch then get not-processed results without running.
					if (totalTime > (processTimeout * 1000))
					{
						// Completion timed out
						batchTimedout = true;
						logger.error(
								"Thumbnail generation timed out after " + (totalTime / 1000)
										+ " seconds, failed to complete thumbnail batch");
					}
				}
			} else
			{
				// batch is completed
				if (batchFinishedCounter != null && !batchTimedout) // If the batch hasn't timed out
				{
					batchFinishedCounter.recordEvent();
				}
				if (batchNotCompletedCounter != null && batchTimedout) // If the batch has indeed timed out
				{
					batchNotCompletedCounter.recordEvent();
				}
				if (batchDuration != null)
				{
					batchDuration.stop(true);
				}
				// reset the counter and start time
				batchTimedout = false;
				batchStartTime = System.currentTimeMillis();
				batchIndex = 0;
			}
		}

		return result;
	}

	/**
	 * Get corresponding output format to pass to the Thumbnail Generation Command for
	 * 	the given ThumbnailImageFormat object. Defaults to JPEG. 
	 * @param format input image format specification
	 * @return corresponding image format parameter string for the image format
	 */
	protected String getOIFormat(ThumbnailImageFormat format)
	{
		// Null falls back to DEFAULT_FORMAT; any format other than PNG or GIF yields JPEG.
		if (format == null)
		{
			format = DEFAULT_FORMAT;
		}

		if (ThumbnailImageFormat.PNG.equals(format))
		{
			return THUMB_PNG_FORMAT;
		} else if (ThumbnailImageFormat.GIF.equals(format))
		{
			return THUMB_GIF_FORMAT;
		}
		// default to JPEG
		return THUMB_JPG_FORMAT;
	}

	/**
	 * Generate thumbnail and return the generated bytes (API level result).
	 * @param	inputFileObj	the original and the interim input file paths
	 * @param	sizeParam		width and height pixels to use for generated thumbnail.
	 * 						This parameters used to call OI thumbnail utility.
	 * @param	format			OI specific thumbnail image format (Example, JPEG)
	 * @param	extension		file extension for OI specific thumbnail image format
	 * @return	result of the thumbnail generation command
	 */
	private ThumbnailGenerationResult singleThumbnailGenerate(OIInputFileObj inputFileObj,
			ThumbnailSizeParamters sizeParam, String format, String extension)
	{
		if (inputFileObj == null)
		{
			return null;
		}

		String originalInput = inputFileObj.getOriginalInputFile();
		String interimInput = inputFileObj.getInterimInputFile();

		String outputFileName = null;
		try
		{
			// If no output name can be built, this returns before any process starts. The finally
			// cleanup below does not run, so the interim input is deleted here.
			outputFileName = generateThumbnailFileName(originalInput, workingDir, extension, true);
		} catch (EngineRuntimeException e)
		{
			if (interimInput != null)
			{
				deleteFile(interimInput, "thumbnail generation temp");
			}
			return new ThumbnailGenerationResult(e, isFailureRetriable(e));
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Thumbnail Generation Input = " + originalInput + ", interim input " + interimInput
					+ ", output = " + outputFileName);
		}

		List<String> paramList = new ArrayList<String>();
		// Argument order is executable, input, output, format, then key=value size options. The
		// interim file, when present, is converted instead of the original.
		paramList.add(sdkPath + File.separator + execName);
		paramList.add((interimInput == null) ? originalInput : interimInput);
		paramList.add(outputFileName);
		paramList.add(format);

		// add boundary sizes to param list for OI command
		if (sizeParam.getWidthLimitPixel() > 0)
		{
			paramList.add("WidthLimit=" + sizeParam.getWidthLimitPixel());
		}
		if (sizeParam.getHeightLimitPixel() > 0)
		{
			paramList.add("HeightLimit=" + sizeParam.getHeightLimitPixel());
		}

		// add actual image sizes to param list for OI command
		if (sizeParam.getWidthPixel() > 0)
		{
			// Width falls back to the width limit when no explicit width is set; height has no
			// such fallback.
			paramList.add("Width=" + sizeParam.getWidthPixel());
		} else if (sizeParam.getWidthLimitPixel() > 0)
		{
			paramList.add("Width=" + sizeParam.getWidthLimitPixel());
		}

		if (sizeParam.getHeightPixel() > 0)
		{
			paramList.add("Height=" + sizeParam.getHeightPixel());
		}

		String extraParams = ConfigValueLookup.getValue("Thumbnail.OI.ExtraLaunchParams", "");
		// Extra launch parameters are comma separated; each non-blank one is trimmed and appended
		// after the size options.
		String[] extraParasArray = extraParams.split(",");
		for (String exParam : extraParasArray)
		{
			if (exParam.trim().length() > 0)
			{
				paramList.add(exParam.trim());
			}
		}

		// Arguments go straight to the process with no shell, so a path with spaces stays one
		// argument.
		ProcessBuilder pb = new ProcessBuilder(paramList.toArray(new String[0]));
		pb.directory(new File(sdkPath));

		// heap allocation option for the child process
		pb.environment().put("MALLOCOPTIONS", "multiheap");

		pb.environment().put("ORIGIN", sdkPath);

		// OI data path points to the working directory
		pb.environment().put("OIT_DATA_PATH", workingDir);

		if (sdkPath.contains("hpux-risc-32"))
		{
			pb.environment().put("SHLIB_PATH", sdkPath);
		}
		// Set the X display on non-Windows platforms when configured
		if (!isWindows && xWinDisplay != null && xWinDisplay.trim().length() > 0)
		{
			pb.environment().put("DISPLAY", xWinDisplay);
		}

		// Add the environment variable for Thumbnail Generation OI Commands
		if (isLinux && setGDFontPathForLinux && gdFontPath != null && gdFontPath.trim().length() > 0)
		{
			pb.environment().put("GDFONTPATH", gdFontPath);
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Adding GDFONTPATH value " + gdFontPath + " to process builder's environment.");
			}
		}

		// Merge error stream into input stream
		pb.redirectErrorStream(true);

		int rc = -1;

		// Back-off polling: quick checks first, reaching 3770 ms of sleep after all 14 steps;
		// after that the last interval, 1000 ms, repeats.
		long[] waitIntervals = { 10, 10, 25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000 };
		int waitIndex = 0;
		long totalWait = 0;
		Process p = null;

		StreamGobbler outputGobbler = null;
		try
		{
			p = pb.start();

			if (processOIStream)
			{
				// Start a consumer thread for handling the merged output/error stream of the thumbnail process
				outputGobbler = new StreamGobbler(p.getInputStream(), p, showStreamInLogs);
				outputGobbler.start();

				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Start stream consumer for thumbnail generation of file: " + originalInput);
				}
			}
			// poll the process until it exits or the timeout is reached
			while (true)
			{
				Thread.sleep(waitIntervals[waitIndex]);
				try
				{
					// exitValue() throws IllegalThreadStateException while the process is still
					// running.
					rc = p.exitValue();
				} catch (IllegalThreadStateException e)
				{
					// totalWait sums only the sleep intervals, not real elapsed time.
					totalWait += waitIntervals[waitIndex];
					if (totalWait > (processTimeout * 1000))
					{
						// Completion timed out
						logger.error("Thumbnail generation timed out, failed to generate thumbnail");

						Exception exp = new EngineRuntimeException(e,
								ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE, new Object[] { originalInput,
										constructOIErrorCodeMsg(new ExportStatusCode(2050)) });

						// Returning here still runs the finally block, which cleans up the
						// still-running process.
						return new ThumbnailGenerationResult(exp, isFailureRetriable(exp));
					}
					if ((waitIndex + 1) < waitIntervals.length)
					{
						// Scale up to larger wait intervals unless at the last interval
						waitIndex++;
					}
					continue;
				}
				if (rc != 0)
				{
					// A nonzero exit code is mapped to an exception from the process status code.
					Exception exp = getExceptionFromProcessStatusCode(originalInput, rc);
					return new ThumbnailGenerationResult(exp, isFailureRetriable(exp));
				}

				// success path to extract the result of the file generated
				try
				{
					// The output is read here, before the finally block may delete the file.
					byte[] result = getThumbnailByteArray(outputFileName);
					return new ThumbnailGenerationResult(result);
				} catch (EngineRuntimeException e)
				{
					return new ThumbnailGenerationResult(e, isFailureRetriable(e));
				}
			}
		} catch (IOException e)
		{
			// Launch failure, interruption and timeout each report a distinct status code in the
			// message.
			logger.error("Thumbnail generation exeutbale launch failure, failed to generate thumbnail", e);
			Exception exp = new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
					new Object[] { originalInput, constructOIErrorCodeMsg(new ExportStatusCode(2049)) });
			return new ThumbnailGenerationResult(exp, isFailureRetriable(exp));
		} catch (InterruptedException e)
		{
			logger.error("Thumbnail generation was interrupted launch failure, failed to generate thumbnail", e);
			Exception exp = new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
					new Object[] { originalInput, constructOIErrorCodeMsg(new ExportStatusCode(2048)) });
			return new ThumbnailGenerationResult(exp, isFailureRetriable(exp));

		} finally
		{
			if (outputGobbler != null)
			{
				try
				{
					// Interrupt the thread if it is in an interruptible state
					outputGobbler.cancel();
				} catch (Throwable e)
				{
					logger.warn("Failed to interrupt thumbnail generation output stream consumer.", e);
				}
			}
			// Cleanup runs on every path that started the process, including timeout and
			// exceptions.
			cleanupProcess(p);
			if (deleteThumbFile)
			{
				deleteFile(outputFileName, "generated thumbnail");
			}
			if (interimInput != null)
			{
				// The interim input is always deleted; the generated output only when
				// deleteThumbFile is set.
				deleteFile(interimInput, "thumbnail generation temp");
			}
		}
	}
}
