/*
 * Contract for thumbnail generators: a batch generate call taking input files and options, plus
 * setters for working directory, batch size, batch timeout and pixel parameters per size.
 * Constants supply the image file extensions, default pixel limits and default color, size and
 * format.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;

public interface ThumbnailGeneration {


    public static final String THUMB_JPG_EXTENSION = "jpeg";
    public static final String THUMB_PNG_EXTENSION = "png";
    public static final String THUMB_GIF_EXTENSION = "gif";

    /**
     * Default pixel limits per size: small 100, medium 250, large 500.
     */
    public static final int DEFAULT_SMALL_SIZE_LIMIT_PIXEL = 100;
    public static final int DEFAULT_MEDIUM_SIZE_LIMIT_PIXEL = 250;
    public static final int DEFAULT_LARGE_SIZE_LIMIT_PIXEL = 500;

    public static final ThumbnailImageColor DEFAULT_COLOR = ThumbnailImageColor.COLOR;
    public static final ThumbnailImageSize DEFAULT_SIZE = ThumbnailImageSize.SMALL;
    public static final ThumbnailImageFormat DEFAULT_FORMAT = ThumbnailImageFormat.JPEG;

    /**
     * Processes a whole array of inputs under one set of options and returns an array of results.
     */
    ThumbnailGenerationResult[] generate(ThumbnailInputFile [] inputFiles, ThumbnailGenerationOptions options);

    void setWorkingDir(String workingDir);

    void setBatchSize(int batchSize);

    void setBatchProcessTimeout(int timeout);

    /**
     * Overrides the pixel parameters used for one size category.
     */
    void setImageSizePixel(ThumbnailImageSize size, ThumbnailSizeParamters parameters);
}
