/*
 * Works out the MIME type to use when generating a thumbnail for one stored file, and the action
 * that applies to it. When the class initializes, it loads two configurations into static fields:
 * a binary recognizer and a MIME-type action table. Each is looked up first in several file-system
 * directories and then on the classpath. detectMimeType first runs the recognizer on the file
 * content. When that yields no type, it falls back to the declared MIME type or to the extension,
 * and then hands the result to the action reader. Two config switches can skip recognition only,
 * or the whole step.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.INSODeployment;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.persist.MimeTypeToFileExtMap;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailFileInfo {
    
    protected static final Logger logger = Logger.getLogger(
                         ThumbnailFileInfo.class,
                         SubSystem.ThumbnailGeneration);
    public static final String USER_DIR = "user.dir";
    public static final String USER_HOME = "user.home";
    public static final String JAVA_HOME = "java.home";
    static final String BINARY_RECOGNIZER_FILENAME = "binary_recognizer_config.xml";
    static final String MIME_TYPE_ACTION_FILENAME = "thumbnail_mime_actions_config.xml";
    
    /**
     * Read from config once at class load; changing the setting later has no effect until the
     * class is loaded again.
     */
    private static boolean skipBinaryRecognition = ConfigValueLookup.getValueAsBoolean(
            "Thumbnail.OI.SkipBinaryRecognition", false);
    private static boolean skipMimetypeAction = ConfigValueLookup.getValueAsBoolean(
            "Thumbnail.OI.SkipMimetypeAction", false);
    
    /**
     * These two fields must stay below the skip flags: static fields initialize in textual order,
     * so placed above they would see both flags as false.
     */
    private static BinaryRecognizerConfig brConfig = getBRConfig();
    private static MimeTypeActionReader mtaReader = getMimeTypeActionReader();

    private String fileName = null;
    private String declaredMimetype = null;
    private String declaredExtension = null;

    public ThumbnailFileInfo(String fName,
                             String declaredMime,
                             String extension) {
        fileName = fName;
        declaredMimetype = declaredMime;
        declaredExtension = extension;
    }

    /**
     * Only valid when the action configuration loaded; with mtaReader null (skipped or failed)
     * this field access throws NullPointerException.
     */
    public static String getDefaultActionHandler() {
        return mtaReader.defaultActionHandler;
    }

    /**
     * Returns null when either switch is set, because skipping the action step also makes
     * detectMimeType return before recognition. A parse failure is only logged, and the
     * constructed object is still returned.
     */
    private static BinaryRecognizerConfig getBRConfig() {
        
        if (skipBinaryRecognition || skipMimetypeAction) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Thumbnail generation binary recogbizer is configured to be skipped.");
            }
            return null;
        }
        
        BinaryRecognizerConfig config = null;
        InputStream is = null;
        try {
            is = getStream(BINARY_RECOGNIZER_FILENAME);
            if (null != is) {
                config = new BinaryRecognizerConfig(is);
                try {
                    config.loadConfiguration();
                } catch (Exception e) {
                    logger.error("Failed to load binary recognizer configuration from file " 
                            + BINARY_RECOGNIZER_FILENAME, e);
                }
            } else {
                logger.error("Failed to load binary recognizer config file " + BINARY_RECOGNIZER_FILENAME);
            }
        } catch (FileNotFoundException e) {
            config = null;
            logger.error("Failed to load binary recognizer config file " + BINARY_RECOGNIZER_FILENAME, e);
        }
        if (null == config) {
            logger.error("Failed to load Thumbnail Generation Binary Recognizer configuration, " 
                    + "no binary recongnization will be conducted.");
        }
        return config;
    }
    
    /**
     * Returns null when skipped or when no stream is found. As with the recognizer, a parse
     * failure is logged but the reader object is still returned.
     */
    private static MimeTypeActionReader getMimeTypeActionReader() {
        
        if (skipMimetypeAction) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Thumbnail generation mime type actions is configured to be skipped.");
            }
            return null;
        }
        MimeTypeActionReader mtar = null;
        InputStream is = null;
        try {
            is = getStream(MIME_TYPE_ACTION_FILENAME);
            if (null != is) {
                mtar = new MimeTypeActionReader(is);
                try {
                    mtar.parseConfig();
                } catch (Exception e) {
                    logger.error("Failed to load mimetype action configuration from file " + MIME_TYPE_ACTION_FILENAME, e);
                }
            } else {
                logger.error("Failed to load mimetype action config file " + MIME_TYPE_ACTION_FILENAME);
            }
        } catch (FileNotFoundException e) {
            mtar = null;
            logger.error("Failed to load mimetype action config file " + MIME_TYPE_ACTION_FILENAME, e);
        }
        if (null == mtar) {
            logger.error("Failed to load Thumbnail Genetation Mimetype Action configuration, " 
                    + "no mimtype filtering will be conducted.");
        }
        else {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(mtar);
            }
        }
        return mtar;
    }

    /**
     * Search order is the file system (via getFile), then the classpath root, then the "res/"
     * folder on the classpath; null means all three missed. FileNotFoundException can come only
     * from opening a file that getFile reported readable.
     */
    private static InputStream getStream(String fileName) throws FileNotFoundException {
        File f = getFile(fileName);
        InputStream is;
        if (null != f) {
            is = new FileInputStream(f);
            return is;
        }
        is = ThumbnailFileInfo.class.getClassLoader().getResourceAsStream(fileName);
        if (null != is) {
            return is;
        }
        is = ThumbnailFileInfo.class.getClassLoader().getResourceAsStream("res/" + fileName);
        if (null == is) {
            logger.warn("Configuration file " + fileName +" not found");
        }
        else {
            logger.info(fileName + " located in the default location");
        }
        return is;
    }

    /**
     * The first readable candidate wins, in the order working directory, user home, Java home,
     * deployment binary path. For example, a copy in both the working directory and home resolves
     * to the working directory. The last candidate exists only when the deployment path is
     * non-null.
     */
    private static File getFile(String fileName) throws FileNotFoundException {
        File curdir = new File(System.getProperty(USER_DIR), fileName);
        File homedir = new File(System.getProperty(USER_HOME), fileName);
        File javadir = new File(System.getProperty(JAVA_HOME), fileName);
        File insoFile = null;

        String insoPath = INSODeployment.getINSOBinaryPath();
        if (null != insoPath) {
            insoFile = new File(insoPath, fileName);
        }

        if (curdir.canRead()) {
            logger.info(fileName + " located at " + System.getProperty(USER_DIR));
            return curdir;
        }
        else if (homedir.canRead()) {
            logger.info(fileName + " located at " + System.getProperty(USER_HOME));
            return homedir;
        }
        else if (javadir.canRead()) {
            logger.info(fileName + " located at " + System.getProperty(JAVA_HOME));
            return javadir;
        }
        else if (insoFile != null && insoFile.canRead()){
            logger.info(fileName + " located at " + insoPath);
            return insoFile;
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns null when the action step is skipped. Throws when a configuration it needs failed to
     * load. Otherwise it returns a result whose recognized and processed-as types are set and on
     * which the action reader has acted.
     */
    protected ThumbnailMimeTypeResult detectMimeType() {

        if (skipMimetypeAction) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Thumbnail generation mimetype action is configured to be skipped.");
            }
            return null;
        }
        
        // The recognizer configuration is required only when recognition is enabled; the action
        // table is always required past this point.
        if (!skipBinaryRecognition && brConfig == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE,
                    BINARY_RECOGNIZER_FILENAME);
        }
        
        if(mtaReader == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE,
                    MIME_TYPE_ACTION_FILENAME);
        }
        
        ThumbnailMimeTypeResult result = null;
        if (!skipBinaryRecognition) {
            // The file is opened by name through RetryableFileIO; any IOException is wrapped with
            // the file name as the read-failure code.
            try {
                result = new BinaryRecognizer(RetryableFileIO.getExistingFileInputStream(fileName), brConfig).determineMimeType();
            } catch (IOException e) {
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_READ_FAILURE, new Object[] { fileName });
            }
        }
        // Normalizes the extension for lookups, e.g. " PDF " becomes "pdf"; a null extension stays
        // null.
        String extension = (declaredExtension == null) ? null : declaredExtension.trim().toLowerCase();
        if (result != null && result.getRecognizedMimeType() != null) {
            result.setDetectedByRecognizer(true);
        } else {
            // Not recognized: the declared MIME type, or the one of the extension when that is generic.
            if (result == null) {
                // Recognition was skipped, so a fresh result with an empty comments buffer is
                // built here.
                result = new ThumbnailMimeTypeResult();
                result.setComments(new StringBuffer());
            }
            String mime = declaredMimetype;
            // Example: a declared type of "" with extension "pdf" first tries the action table for
            // "pdf", and only if that returns null uses the built-in extension map.
            if (mime == null || mime.trim().length() == 0 || MimeTypeToFileExtMap.GENERIC_MIMETYPE.equals(mime)) {
                mime = mtaReader.findMimeType(extension);
                if (mime == null) {
                    mime = MimeTypeToFileExtMap.getMimeTypeFromFileExt(extension);
                }
            }
            result.setRecognizedMimeType(mime);
        }
        // The processed-as type starts equal to the recognized type before the action reader
        // receives the result together with the extension.
        result.setProcessedAsMimeType(result.getRecognizedMimeType());
        mtaReader.determineMimeTypeAction(result, extension);
        return result;
    }
}
