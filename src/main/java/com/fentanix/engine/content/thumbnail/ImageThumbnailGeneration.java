package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Generate thumbnail for image file using ImageIO. The output format can be
 * JPG, GIF or PNG.
 * 
 * For GIF format, this implementation requires the support of the GIF output
 * format of ImageIO. If it is not available, every input of the request gets
 * an "output format not supported" error result.
 */
public class ImageThumbnailGeneration extends BaseThumbnailGeneration {

	private static final Logger logger = Logger.getLogger(
			ImageThumbnailGeneration.class, SubSystem.ThumbnailGeneration);
	
	private static final String JPG_FORMAT_STR = "jpg";
	private static final String GIFF_FORMAT_STR = "gif";
	private static final String PNG_FORMAT_STR = "png";
	
	private static final int IMAGE_TYPE_UNDECIDED = -1;
	
	protected Event batchFinishedCounter;
	protected Event batchNotCompletedCounter;
	protected Duration batchDuration;
	
	/**
	 * Implementation of the generate() interface method.
	 * 
	 * @see com.fentanix.engine.content.thumbnail.BaseThumbnailGeneration#generate(com.fentanix.engine.content.thumbnail.ThumbnailInputFile[],
	 *      com.fentanix.engine.content.thumbnail.ThumbnailGenerationOptions)
	 */
	@Override
	public ThumbnailGenerationResult[] generate(ThumbnailInputFile[] inputs,
			ThumbnailGenerationOptions options) {
		// A null input array returns null rather than an empty array.
		if (inputs == null) {
			// no input, no output.
			return null;
		}
		// These counters are instance fields and are looked up only when PCH is running. They are
		// never cleared here, so values set by an earlier call remain.
		if (PCH.isRunning) {
			batchNotCompletedCounter =
				PCH.lookupEventByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Batches Failed to Complete");
			batchFinishedCounter =
				PCH.lookupEventByServerCategory("Thumbnail Generation Service",
					"Thumbnail Generation Summary", "Batches Completed Processing");
		}
		ThumbnailGenerationResult[] result = new ThumbnailGenerationResult[inputs.length];
		
		// Check the output format, generate error if GIF output format is not supported 
		String formatStr = getFormatString(options == null ? null : options.getFormat());
		// The GIF writer check runs before any file is read, so an unsupported GIF request fails
		// the whole call up front. Every slot then holds the same shared result object.
		if (GIFF_FORMAT_STR.equals(formatStr) && !checkGifOutputFormatSupport()) {
			EngineRuntimeException ex = new EngineRuntimeException(
					ExceptionCode.CONTENT_THUMBNAIL_OUTPUT_FORMAT_NOT_SUPPORTED,
					new Object[] { ThumbnailImageFormat.GIF.toString() });
			ThumbnailGenerationResult res = new ThumbnailGenerationResult(ex, false, true);
			Arrays.fill(result, res);
			return result;
		}
		
		// Converts the thumbnail options to pixel-based parameters
		ThumbnailSizeParamters sizeParam = 
			getSizePixelParams(options == null ? null : options.getSize());
		// Generate image type
		int type = getImageType(options == null ? null : options.getColor());
		// Get the extension string for generated thumbnail
		String formatExtension = getFormatExtension(options == null ? null : options.getFormat());

		// Defines the thumbnail writing parameters for this batch.
		long batchStartTime = System.currentTimeMillis();
		boolean batchTimedout = false;
		int batchIndex = 0;
		// Process input files one by one
		for (int i = 0; i < inputs.length; i++) {
			// A batch-duration timer is looked up and started at the first file of each batch,
			// when batchIndex is 0.
			if (PCH.isRunning && batchIndex == 0) {
				batchDuration =
					PCH.lookupDurationByServerCategory("Thumbnail Generation Service",
						"Thumbnail Generation Summary", "Thumbnail Batches Processed",	"Duration");
				batchDuration.start();
			}
			ThumbnailInputFile input = inputs[i];
			// A null or blank file name leaves a null slot, but it still counts toward the batch
			// size.
			if (input == null || input.getFileName() == null || input.getFileName().trim().length() == 0) {
				// This input file is null, skip
				result[i] = null;
			} else if (batchTimedout) {
				// If the current bacth has timed out, stop this and the
				// following file in the batch from processing
				EngineRuntimeException ex = new EngineRuntimeException(
					ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED,
					new Object [] { inputs [i].getFileName()},
					ExceptionContext.CONTENT_THUMBNAIL_PROCESS_TIMEOUT, null);
				result[i] = new ThumbnailGenerationResult(ex, true, false);
			} else {				
				// Generate the thumbnail for this file
				result[i] = processSingleFile(input, sizeParam, formatStr, formatExtension, type);
			}

			// A batch closes after batchSize files or at the last input, whichever comes first. At
			// that point the counters are recorded and the timeout state and clock are reset.
			batchIndex++;
			// Count a finished batch
			if ((batchIndex == batchSize) || (i == inputs.length - 1)) {
				if (batchFinishedCounter != null && !batchTimedout) {
					batchFinishedCounter.recordEvent();
				}
				if (batchNotCompletedCounter != null && batchTimedout) {
					batchNotCompletedCounter.recordEvent();
				}
				if (batchDuration != null) {
					batchDuration.stop(true);
				}
				// Reset the timeout state for the next batch
				if (batchTimedout) {
					batchTimedout = false;
				}
				batchStartTime = System.currentTimeMillis();
				batchIndex = 0;
			} else if (batchTimedout == false) {
				long currentTime = System.currentTimeMillis();
				long totalTime = currentTime - batchStartTime;
				// processTimeout is in seconds, so 30 means 30000 ms. The check runs only after a
				// file finishes, so a slow file is never interrupted. Only the later files of the
				// same batch are marked not processed, and the file that ends a batch is never
				// checked.
				if (totalTime > processTimeout * 1000) {
					batchTimedout = true;
					logger.error("Thumbnail generation timed out after "
							+ (totalTime / 1000)
							+ " seconds, failed to complete thumbnail batch");
				}
			}
		}
		return result;
	}

	/**
	 * Generate thumbnail for a single input file
	 */
	private ThumbnailGenerationResult processSingleFile(ThumbnailInputFile input,
			ThumbnailSizeParamters sizeParam, String formatStr, String formatExtension, int type) {
		BufferedImage originalImage = null;
		BufferedImage resizedImage = null;
		// Read image file into BufferedImage
		String inputFileName = input.getFileName();
		File inputFile = new File(inputFileName);
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("ImageThumbnailGeneration provider started processing "
							   + input.getFileName());
		}
		try {           
			// ImageIO.read returns null, without throwing, when no installed reader recognizes the
			// file. That case is reported separately below.
			originalImage = ImageIO.read(inputFile);
		} catch (IOException e) {
			// Generate error and log to engine log
			EngineRuntimeException ex = new EngineRuntimeException(e,
					ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
					new Object[] { inputFileName, "NULL" });
			logger.error(ex);
			return new ThumbnailGenerationResult(ex, true);
		}
		// Unreadable content is reported as an unsupported file type, not as a generation failure,
		// and it uses a different result flag than an IOException.
		if (originalImage == null) {

			EngineRuntimeException ex = new EngineRuntimeException(
					ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED,
					new Object[] { inputFileName, input.getMimeType() });
			logger.error(ex);
			return new ThumbnailGenerationResult(ex, false);
		}

		int[] calSize = calculateThumbnailSize(sizeParam, originalImage
				.getWidth(), originalImage.getHeight());
		resizedImage = resizeImage(originalImage, calSize[0], calSize[1],
				type);
		
		String outputName = generateThumbnailFileName(inputFileName, workingDir,
				formatExtension, true); 
		try {
			// ImageIO.write returns false when no writer matches the format and the image type.
			// That case is reported as an unsupported file type.
			boolean success = ImageIO.write(resizedImage, formatStr, new File(outputName));
			if (!success) {
				EngineRuntimeException ex = new EngineRuntimeException(
						ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED,
						new Object [] { inputFileName, input.getMimeType() });
				logger.error(ex);
				return new ThumbnailGenerationResult(ex, false);
			}
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("ImageThumbnailGeneration provider finished processing "
						+ input.getFileName());
			}
            // The bytes are read before the finally block runs, so deleting the file afterwards
            // does not affect the returned result.
            return new ThumbnailGenerationResult(getThumbnailByteArray(outputName));
            
		} catch (IOException e) {
			// Generate error and log to engine log
			EngineRuntimeException ex = new EngineRuntimeException(e,
					ExceptionCode.CONTENT_THUMBNAIL_GENERATION_FAILURE,
					new Object[] { inputFileName, "NULL" });
			logger.error(ex);
			return new ThumbnailGenerationResult(ex, true);
		} finally {
			// This runs on every exit after outputName is set, including the error returns.
			if (deleteThumbFile) {
				deleteFile(outputName, "generated thumbnail");
			}
		}
	}
	
	/*
	 * Resize the image to the specified width and height
	 */
	private BufferedImage resizeImage(BufferedImage originalImage, int width, int height, int type) {
		// BufferedImage cannot be constructed with TYPE_CUSTOM, so images of that type are drawn
		// into 3-byte BGR instead. Width and height must be positive, or the constructor throws.
		if (type == IMAGE_TYPE_UNDECIDED) {
			type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR
					: originalImage.getType();
		}
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();
		return resizedImage;
	}

	/*
	 * Calculate the thumbnail size based on original image size	
	 */
	private int[] calculateThumbnailSize(ThumbnailSizeParamters sizeParam, int originalWidth, int originalHeight) {
		int width = sizeParam.getWidthPixel();
		int height = sizeParam.getHeightPixel();
		int widthLimit = sizeParam.getWidthLimitPixel();
		int heightLimit = sizeParam.getHeightLimitPixel();
		
		// When no size or limit is set, the thumbnail has the original dimensions.
		if (width <= 0 && widthLimit <= 0 && height <= 0 && heightLimit <= 0) {
			// No thumbnail parameter, provide the same size of original image
			return new int[]{originalWidth, originalHeight};
		}
		
		// A requested size larger than its own limit is discarded, and that side is derived from
		// the limit instead.
		if (widthLimit > 0 && width > widthLimit) {
			width = 0; 
		}
		if (heightLimit > 0 && height > heightLimit) {
			height = 0;
		}
		// Calculate width and height based on the missing values
		int widthBasedOnHLimit = (int) ((originalWidth / (originalHeight + 0.0)) * heightLimit);
		int heightBasedOnWLimit = (int) ((originalHeight / (originalWidth + 0.0)) * widthLimit);
		int heightBasedOnWidth = (int) ((width / (originalWidth + 0.0)) * originalHeight);
		int widthBasedOnHeight = (int) ((height / (originalHeight + 0.0)) * originalWidth);

		// Without limits, a missing side is derived proportionally. When both sides are given,
		// they are used as is, even if the aspect ratio changes.
		if (widthLimit <= 0 && heightLimit <= 0) {
			if (width > 0 && height <= 0) {
				// Width exists only
				height = heightBasedOnWidth;
			} else if (height > 0 && width <= 0) {
				width = widthBasedOnHeight;
			}
		} else if (widthLimit > 0 && heightLimit <= 0) {
			if (width > 0) {
				height = height <= 0 ? heightBasedOnWidth : height; 
			} else if (height <= 0) {
				// With only a limit, the image is scaled down to the limit but never up.
				if (widthLimit <= originalWidth) {
					height = heightBasedOnWLimit; width = widthLimit;
				} else {
					height = originalHeight; width = originalWidth;
				}
			} else {
				// For example, 800x600 with height 300 and widthLimit 300 gives widthBasedOnHeight
				// 400. That exceeds the limit, so the result is 300x225.
				width = widthBasedOnHeight > widthLimit ? widthLimit : widthBasedOnHeight;
				height = widthBasedOnHeight > widthLimit ? heightBasedOnWLimit : height;
			}
		} else if (widthLimit <= 0 && heightLimit > 0) {
			if (height > 0) {
				width = width <= 0 ? widthBasedOnHeight : width;
			} else if (width <= 0) {
				if (heightLimit <= originalHeight) {
					width = widthBasedOnHLimit; height = heightLimit;
				} else {
					height = originalHeight; width = originalWidth;
				}
			} else {
				height = heightBasedOnWidth > heightLimit ? heightLimit :heightBasedOnWidth;
				width = heightBasedOnWidth > heightLimit ? widthBasedOnHLimit : width;
			}
		} else if (widthLimit > 0 && heightLimit > 0) {
			// With both limits set, the result fits inside both and keeps the aspect ratio. For
			// example, 800x600 with limits 200x100 gives 133x100. If both limits exceed the
			// original, the original size is kept.
			if (width <= 0 && height <= 0) {
				if (widthLimit >originalWidth && heightLimit > originalHeight) {
					height = originalHeight; width = originalWidth;
				} else {
					height = heightBasedOnWLimit > heightLimit ? heightLimit : heightBasedOnWLimit;
					width = heightBasedOnWLimit > heightLimit ? widthBasedOnHLimit : widthLimit; 
				}
			} else if (width > 0 && height <= 0) {
				height = heightBasedOnWidth > heightLimit ? heightLimit : heightBasedOnWidth;
				width = heightBasedOnWidth > heightLimit ? widthBasedOnHLimit : width;
			} else if (width <= 0 && height > 0) {
				width = widthBasedOnHeight > widthLimit ? widthLimit : widthBasedOnHeight;
				height = widthBasedOnHeight > widthLimit ? heightBasedOnWLimit : height;
			}
		}
		return new int[] { Math.max(width, 1), Math.max(height, 1) };
	}
		
	/*
	 * Get the output format string from the requested enum value
	 */
	private String getFormatString(ThumbnailImageFormat format) {
		// Any format other than PNG or GIF, including the default when it is neither, is written
		// as jpg.
		if (format == null) {
			format = DEFAULT_FORMAT;
		}
		if (ThumbnailImageFormat.PNG.equals(format)) {
			return PNG_FORMAT_STR;
		} else if (ThumbnailImageFormat.GIF.equals(format)) {
			return GIFF_FORMAT_STR;
		} else {
			return JPG_FORMAT_STR;
		}
	}

	/*
	 * Get the BufferedImage type from the requested color requirement
	 */
	private int getImageType(ThumbnailImageColor color) {
		if (color == null) {
			color = DEFAULT_COLOR;
		}
		if (ThumbnailImageColor.BLACK_AND_WHITE.equals(color)) {
			return BufferedImage.TYPE_BYTE_BINARY;
		} else if (ThumbnailImageColor.GRAY_SCALE.equals(color)) {
			return BufferedImage.TYPE_BYTE_GRAY;
		} else {
			// Any other color leaves the type undecided, and resizeImage then takes it from the
			// source image.
			return IMAGE_TYPE_UNDECIDED;
		}
	}

	/*
	 * Check if the gif format is supported
	 */
	private boolean checkGifOutputFormatSupport() {
		String[] formats = ImageIO.getWriterFormatNames();
		if (formats != null) {
			for (String format : formats) {
				// Writer names are compared case-insensitively.
				if (GIFF_FORMAT_STR.equalsIgnoreCase(format)) {
					return true;
				}
			}
		}
		return false;
	}
}
