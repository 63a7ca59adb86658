/*
 * Holds the settings shared by thumbnail generators and the file helpers that work on them: size
 * parameters kept per size, batch timeout and batch size, a working directory, and two flags read
 * from configuration. generateThumbnailFileName builds a unique output path under the working
 * directory and can create its folder. getThumbnailByteArray reads a finished file into memory,
 * and deleteFile removes temporary files. The long-name flag stays false until
 * loadContentConfigurations has run.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FilenameHash;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;

/**
 * Base class for Thumbnail Generation implementations. It supports size/format paramters initialization,
 * working directory, etc. So derived implementations can focus on platform imaging libraries.
 */
public abstract class BaseThumbnailGeneration implements ThumbnailGeneration {
    private static final Logger logger = Logger.getLogger(BaseThumbnailGeneration.class, SubSystem.ThumbnailGeneration);
    /**
     * Suffix placed after the id in every generated name, just before the extension.
     */
    public static final String THUMBNAIL_FILE_NAME_INDETITY = "_thumb"; 

    protected ThumbnailSizeParamters smallSizeParam;
    protected ThumbnailSizeParamters mediumSizeParam;
    protected ThumbnailSizeParamters largeSizeParam;
    protected int processTimeout; // in seconds
    protected int batchSize;
    protected String workingDir;
    /**
     * Starts true and keeps that value until loadContentConfigurations replaces it with the
     * configured setting.
     */
    protected boolean deleteThumbFile = true;
    /**
     * False until loadContentConfigurations reads it; when true, generated names also carry the
     * input file's base name.
     */
    protected boolean includeInputFileNameInOutput;
    /**
     * @see com.fentanix.engine.content.thumbnail.ThumbnailGeneration#setBatchProcessTimeout(int)
     */
    public void setBatchProcessTimeout(int timeoutSeconds) {
        this.processTimeout = timeoutSeconds;
    }

    /**
     * @see com.fentanix.engine.content.thumbnail.ThumbnailGeneration#setBatchSize(int)
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * @see com.fentanix.engine.content.thumbnail.ThumbnailGeneration#setImageSizePixel(com.fentanix.api.constants.ThumbnailImageSize, ThumbnailSizeParamters)
     */
    public void setImageSizePixel(ThumbnailImageSize size, ThumbnailSizeParamters pixelParams) {
        // Only LARGE and MEDIUM have their own slot; any other value, null included, replaces the
        // small parameters.
        if (ThumbnailImageSize.LARGE.equals(size)) {
            this.largeSizeParam = pixelParams;
        }
        else if (ThumbnailImageSize.MEDIUM.equals(size)) {
            this.mediumSizeParam = pixelParams;
        }
        else
            this.smallSizeParam = pixelParams;
    }

    /**
     * @see com.fentanix.engine.content.thumbnail.ThumbnailGeneration#setWorkingDir(String)
     */
    public void setWorkingDir(String dir) {
        this.workingDir = dir;
    }

    protected void loadContentConfigurations() {
        // Both settings fall back to defaults when absent: short output names, and thumbnail files
        // deleted.
        includeInputFileNameInOutput = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.UseLongOutputName", false);
        deleteThumbFile = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.DeleteFile", true);
    }

    protected ThumbnailSizeParamters getSizePixelParams(ThumbnailImageSize size) {
        // A null size is first mapped to the interface default and then resolved with the same
        // LARGE, MEDIUM, otherwise-small rule as setImageSizePixel; the result is null if that
        // slot was never set.
        if (size == null)
            size = ThumbnailGeneration.DEFAULT_SIZE;
        if (ThumbnailImageSize.LARGE.equals(size)) {
            return this.largeSizeParam;
        }
        else if (ThumbnailImageSize.MEDIUM.equals(size)) {
            return this.mediumSizeParam;
        }
        else
            return this.smallSizeParam;
    }

    protected byte[] getThumbnailByteArray(String fileName) {
        FileInputStream fis = null;
        try {
            File f = new File(fileName);
            fis = new FileInputStream(f);
            // The array is sized once, from the file length taken before reading starts.
            byte[] bytes = new byte[(int) f.length()];
            int off = 0;
            int n;
            // A read may return fewer bytes than asked, so the loop advances the offset until the
            // array is full or read returns zero or end of stream.
            while (off < bytes.length && (n = fis.read(bytes, off, bytes.length - off)) > 0)
                off += n;
            return bytes;
        } catch (Throwable e) {
            // Any failure, errors included, is rethrown as a read-failure exception that carries
            // the file name.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_READ_FAILURE, new Object[] { fileName });
        } finally {
            if (fis != null) {
                // Close failures are ignored so they cannot replace the returned bytes or the
                // original exception.
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    protected String generateThumbnailFileName(String inputFileName, String workingDir, String formatExt, boolean createFolder) {
        File rootFolder = new File(workingDir);
        Id id = Id.createId();
        // A fresh id per call keeps names unique, and the relative folder path is derived from
        // that same id.
        String relativePath = FilenameHash.getRelativePath(id, 2,23, 21); 
        String outputPath = rootFolder.getAbsolutePath() + File.separator + relativePath;
        String outputFileName = null;

        // With the flag on, input /in/photo.tif and format png give outputPath +
        // photo.tif_<id>_thumb.png; with it off, outputPath + <id>_thumb.png.
        if (includeInputFileNameInOutput) 
            outputFileName = outputPath + new File(inputFileName).getName() +"_"+id + THUMBNAIL_FILE_NAME_INDETITY + "." + formatExt;
        else
            outputFileName = outputPath + id + THUMBNAIL_FILE_NAME_INDETITY + "." + formatExt;
        // The folder is made only when asked; on failure the exception names the relative path,
        // the working directory and the input file.
        if (createFolder && !createFolder(outputPath)) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_FAILED_CREATE_OUTPUT_FOLDER, new Object[] { relativePath, workingDir, inputFileName });
        }
        return outputFileName;
    }
    
    protected static String getFormatExtension(ThumbnailImageFormat format) {
        if (format == null)
            format = ThumbnailGeneration.DEFAULT_FORMAT;
        // Null falls back to the interface default format; anything other than PNG or GIF gives
        // jpeg.
        if (ThumbnailImageFormat.PNG.equals(format))
            return "png";
        if (ThumbnailImageFormat.GIF.equals(format))
            return "gif";
        return "jpeg";
    }

    protected static boolean createFolder(String path) {
        File folder = new File(path);
        if (folder.exists()) {
            // An existing plain file at the path counts as failure.
            if (!folder.isDirectory())
                return false;
        }
        else {
            // If mkdirs fails but the folder exists afterwards, for example because another caller
            // created it in between, this still counts as success.
            if (!folder.mkdirs() && !folder.isDirectory())
                return false;
        }
        return true;
    }
    
    /*
     *  A utility method used by subclasses to delete temp file
     */
    protected void deleteFile(String fileName,String type) {
        if (fileName == null) 
            return;
        
        // Missing files are skipped, and delete failures are only traced, never thrown, so cleanup
        // cannot break the caller.
        boolean log = logger.isDetailTraceEnabled();
        File f = new File(fileName);
        if (f.exists()) {
            if (!f.delete()) {
                if (log)
                    logger.traceDetail("Failed to delete " + type + " file: " + fileName);
            }
            else {
                if (log)
                    logger.traceDetail("Deleted " + type + " file: " + fileName);
            }
        }
    }
}
