/*
 * Builds the per-object state needed to feed one index request into a content search engine, and
 * manages the temporary files that text extraction uses. The constructor looks up the target's
 * class and calls init, which fetches the object with only its indexable properties. init then
 * stages each indexable content element as a local file through the storage area and wraps each
 * one in a ContentHandle. Class-wide static state, filled once in the static block and refreshed
 * by a configuration listener, holds the MIME type sets, the temp directory setting and a cache of
 * created directory paths. Callers read the stream, encoding and content type, then must call
 * close so the stream is closed and caller-owned or filtered temp files are removed.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.DependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.cbr.br.CBRFileInfo;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FilenameHash;
import com.fentanix.engine.content.GetFilenamesResult;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static members are shared by every request in the process; instance members describe a single
 * index request and its content elements.
 */
public class IndexHandle {

    protected static final Logger logger = Logger.getLogger(IndexHandle.class,
            SubSystem.CBR);

    public static final String USER_DIR = "user.dir";

    /**
     * Written by readConfiguredTempDir, which runs from the static block and from the
     * configuration listener's thread, and read by getBasePath; null means the default CSSTemp
     * subfolder is used.
     */
    private static volatile String configuredTempDir = null;
    
    /**
     * When true, isText answers false for every type, so text content goes through filtering
     * instead of being streamed directly.
     */
    protected static boolean preprocessText = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.preprocessText", false);
    
    /**
     * When true, isXML answers false for every type, so no handle is treated as XML and the stream
     * type is never switched to XML.
     */
    protected static boolean preprocessXML = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.preprocessXML", false);

    /**
     * Guards every temp-file deletion in this class: the ContentHandle.close removals and the
     * directory wipe in deleteStellentTmpfiles.
     */
    protected static boolean deleteTmpTextFiles = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.deleteTmpTextFiles", true);

    /**
     * Enables processAsText, which keeps text-typed XML or HTML content out of the filtering step.
     */
    protected static boolean processTextMimeXmlAndHtmlAsText = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.processTextMimeXmlAndHtmlAsText", true);

    /**
     * Passed unchanged as the last argument of BaseContentArea.getFilenames when content files are
     * staged.
     */
    public static boolean getFileNamesForceFlag = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.getFileNamesForceFlag", false);

    /**
     * Encoding reported by getIndexStreamEncoding when every handle was filtered and
     * stellentEncoding is on; defaults to UTF-8.
     */
    protected static final String stellentEncodingOutput= ConfigValueLookup.getValue("com.fentanix.cbr.stellentEncodingOutput","UTF-8");
    
    protected static boolean stellentEncoding = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.stellentEncoding", true);

    /**
     * When true, getContentType reports UNKNOWN instead of PLAINTEXT if no stream encoding can be
     * determined.
     */
    protected static boolean useUnknownType= ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.useUnknownType", false);

    static final String CSE_TEMP_SUB_DIR = "CSSTemp";

    static final String dummyPartitionProp = "cemp_partition_date";

    /**
     * The five MIME sets are filled only in the static block from configuration plus built-in
     * defaults; xml, txt and html sets are matched by prefix, while pdf and skip sets are matched
     * by exact string.
     */
    static HashSet xmlMimes = new HashSet();

    static HashSet txtMimes = new HashSet();

    static HashSet pdfMimes = new HashSet();

    static HashSet htmlMimes = new HashSet();

    static HashSet skipMimes = new HashSet();

    /**
     * Re-reads the temp directory whenever the global configuration changes; registered in the
     * static block.
     */
    private static GCDListener gcdListener = new ConfigListener();

    /**
     * Maps a full directory path string to its File once the directory has been created, so later
     * calls skip the exists/mkdirs check; emptied by flushFilePathCache.
     */
    private static ConcurrentHashMap<String, File> fullPathExists;

    /**
     * Time in milliseconds after which getFullPath flushes the path cache; starts at -1 so the
     * first call always flushes.
     */
    static long nextCheckTime;

    /**
     * Configured through cssTempDirPathCheckIntervalMS with a default of 1200000 ms, which is 20
     * minutes.
     */
    private static final long cssTempDirPathCheckIntervalMS;

    static Object mkDirSync;
    
    /**
     * Returns true when the type starts with any configured XML prefix, unless XML preprocessing
     * is enabled, in which case it is always false.
     */
    public static boolean isXML(String contentType) {
        if ( preprocessXML) {
            return false; //if we preprocess we do not need this info
        }
        return isXMLMime(contentType);
    }

    /**
     * Same rule as isXML but against the text prefixes and the preprocessText flag;
     * ContentHandle.isText depends on this to decide whether a charset is parsed.
     */
    public static boolean isText(String contentType) {
        if ( preprocessText) {
            return false; //if we preprocess we do not need this info
        }                
        return isTextMime(contentType);
    }

    /**
     * Exact match only, so a type with parameters such as "application/pdf; x=y" is not recognized
     * here, unlike the prefix tests below.
     */
    public static boolean isPDF(String contentType) {
        if ((contentType != null) && (pdfMimes.contains(contentType))) {
            return true;
        }
        return false;
    }

    /**
     * True only when the declared type matches a text prefix and also an XML or HTML prefix; with
     * the built-in defaults alone this does not happen, but if txtMimeType is configured as
     * "text/" then "text/html" matches both and the content is processed as text.
     */
    public static boolean processAsText(String declaredContentType) {
        if (processTextMimeXmlAndHtmlAsText && isTextMime(declaredContentType)
                && (isXMLMime(declaredContentType) || isHTMLMime(declaredContentType))) {
            return true;
        }
        return false;
    }

    /**
     * A null type ends the loop before any iteration and yields false; otherwise the type matches
     * when it starts with any set entry, so "text/plain; charset=UTF-8" matches "text/plain".
     */
    public static boolean isTextMime(String mimeType) {
        for (Iterator iter = txtMimes.iterator(); (mimeType != null)
                && iter.hasNext();) {
            String val = (String) iter.next();
            if (mimeType.startsWith(val)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXMLMime(String mimeType) {
        for (Iterator iter = xmlMimes.iterator(); (mimeType != null)
                && iter.hasNext();) {
            String val = (String) iter.next();
            if (mimeType.startsWith(val)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHTMLMime(String mimeType) {
        for (Iterator iter = htmlMimes.iterator(); (mimeType != null)
                && iter.hasNext();) {
            String val = (String) iter.next();
            if (mimeType.startsWith(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops all cached directory paths and schedules the next flush one interval from now; also
     * called by init after a status of -1 so directories are re-checked and recreated.
     */
    public static void flushFilePathCache() {
        fullPathExists.clear();
        nextCheckTime = System.currentTimeMillis() + cssTempDirPathCheckIntervalMS;
    }


    /*
     * Returns a hashed sub directory of the object store's temp folder, creating it if needed.
     * Known paths are cached and the cache is flushed periodically.
     */
    public static File getFullPath(Id objectStoreId) {

        // The first call sees nextCheckTime of -1 and flushes; afterwards the cache is emptied on
        // the first call made after the interval has passed.
        if ((nextCheckTime < 1) || (nextCheckTime < System.currentTimeMillis())) {
            flushFilePathCache();
        }
        StringBuilder sb = new StringBuilder();
        // The path is base temp dir, then "OS" plus the object store id, then a hashed relative
        // path computed from a newly created Id, so successive calls can land in different
        // subdirectories.
        sb.append(getBasePath().getAbsolutePath()).append(File.separator)
                .append("OS").append(objectStoreId).append(File.separator)
                .append(FilenameHash.getRelativePath(Id.createId(), 2, 23, 21));
        String fullPathStr = sb.toString();
        File fullPath = fullPathExists.get(fullPathStr);
        // A cache miss creates the directory tree if it does not exist, then caches it; the mkdirs
        // result is not checked, so a failure surfaces later when files are written there.
        if (fullPath == null) {
            fullPath = new File(fullPathStr);
            if (!fullPath.exists()) {
                fullPath.mkdirs();
            }
            fullPathExists.put(fullPathStr, fullPath);
        }
        return fullPath;
    }

    /**
     * Recomputes the configured temp directory from the text search configuration object; a
     * missing object, a null path or an empty path all leave configuredTempDir null.
     */
    private static void readConfiguredTempDir() {
        // read the configuration
        String newTempDir = null;
        GCDObject cmTextSearchConfig = ServerConfigHelper
                .getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
        if (cmTextSearchConfig != null) {
            String configTempDir = cmTextSearchConfig.getStringValue(
                    GCDAttributeId.TEXT_SEARCH_TEMP_DIR_PATH, 0);
            // Clearing the field here means removing the setting from the configuration makes
            // getBasePath fall back to the default CSSTemp folder.
            if ((configTempDir == null)
                    || ((configTempDir != null) && (configTempDir.length() == 0))) {
                configuredTempDir = newTempDir;
                return;
            }
            // To help dealing with multiple CEs that may have the same temp location
            // append the server instance name to the configured folder
            String subFolderStr = J2EEServerUtil.getInstance()
                    .getServerInstanceName();
            if (!configTempDir.endsWith(File.separator)) {
                configTempDir += File.separator;
            }
            configTempDir += subFolderStr;
            newTempDir = configTempDir;
        }
        // Reached with newTempDir still null when there is no text search configuration object.
        configuredTempDir = newTempDir;
    }

    /* Temporary directory for text extraction, the configured one if set */
    public static File getBasePath() {
        // Reads the volatile field once into a local so both the null check and the call use the
        // same value even if the listener updates it meanwhile.
        String tempDir = configuredTempDir;
        if (tempDir == null) {
            return DomainContext.getCurrent().getTemporaryFilesDirectoryFile(null, CSE_TEMP_SUB_DIR);
        } else {
            return DomainContext.getCurrent().getTemporaryFilesDirectoryFile(tempDir, null);
        }
    }

    public static String verifyConfigTempDir() {
      return getBasePath().getAbsolutePath();
    }

    /**
     * Deletes everything under the base temp directory but keeps the directory itself, because
     * deleteDirectory is called with isTop true; any exception is swallowed.
     */
    public static void deleteStellentTmpfiles() {
        if (deleteTmpTextFiles && getBasePath().exists()) {
        	if (logger.isDetailTraceEnabled()) {
        		logger.traceDetail("INSO filter: temporary files directory at " + getBasePath().getAbsolutePath() + " being deleted. It takes time based on the size of the directory. Users can delete the directory to speed up");
        	}
            try {
                deleteDirectory(getBasePath(), true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The request being processed; its result, note and operation are updated in place by the
     * constructor and init to report the outcome.
     */
    private IndexRequest ir = null;

    private Id indexationId = null;

    /**
     * The class's symbolic name when the class is known, or the class id's string form when the
     * class could not be found.
     */
    private String symbolicClassName = null;

    /**
     * Starts true and is cleared by setupFilteredFileNames as soon as one handle does not need
     * filtering; stays true when there are no handles.
     */
    private boolean isAllFilteredOutput = true;
    
    /**
     * Set from the delegate in the constructor; when true the content type becomes CONSTRUCTOR and
     * init stops before staging any content files.
     */
    private boolean hasConstructor = false;

    /**
     * Set when a non-skipped content element has a size of exactly 0; used once in init to record
     * NO_TEXT_EXTRACTED and then reset.
     */
    private boolean hasEmptyContentFile = false;

    /**
     * PLAINTEXT unless init switches it to CONSTRUCTOR or makeXMLCheck switches it to XML.
     */
    private CSEIndexProcessing.CSEContentType contentType = CSEIndexProcessing.CSEContentType.PLAINTEXT;

    /**
     * Metadata properties that carry a value, built by getIndexablePropertiesFromObject; null for
     * deletes, skipped requests and unknown classes.
     */
    private Property[] indexableProperties = null;

    /**
     * One handle per staged content element, in the same order as the elements passed to
     * getFilenames, which the file-result loop in init relies on.
     */
    private ArrayList<ContentHandle> contentHandles = new ArrayList<ContentHandle>();

    /**
     * Created lazily by getContentStream over contentHandles and closed by close.
     */
    private CSEInputStreamImpl contentStream = null;

    /**
     * Charset shared by all unfiltered handles, or null when they differ or none is known; see
     * setupFilteredFileNames.
     */
    private String commonCharSet = null;

    private CSEIndexProcessor cseIndexProcessor = null;

    /**
     * Elapsed times measured with PerformanceTimer during construction, fetching, storage
     * retrieval and type recognition, exposed through the getters below.
     */
    private long constructorTime = 0; 
    private long objectFetchTime = 0; 
    private long contentFileOpenTime = 0; 
    private long contentFileOpenExistsTime = 0; 
    private long contentFileOpenLengthTime = 0; 
    private long binaryRecognizerTime = 0; 
    private long retrieveFromStorageTime = 0;

	public boolean hasConstructor() {
		return hasConstructor;
	}
	public long getConstructorTime() {
		return constructorTime;
	}
	public long getObjectFetchTime() {
		return objectFetchTime;
	}
	public long getContentFileOpenTime() {
		return contentFileOpenTime;
	}
	public long getContentFileOpenExistsTime() {
		return contentFileOpenExistsTime;
	}
	public long getContentFileOpenLengthTime() {
		return contentFileOpenLengthTime;
	}
	public long getBinaryRecognizerTime() {
		return binaryRecognizerTime;
	}
	public long getRetrieveFromStorageTime() {
		return retrieveFromStorageTime;
	}
	public ArrayList<ContentHandle> getContentHandles() {
		return contentHandles;
	}
	public Property[] getindexableProperties() {
		return indexableProperties;
	}

    /**
     * Looks up the target class and, if found, asks the delegate whether the class has a
     * constructor and runs init; for an unknown class it only adjusts the request.
     */
    IndexHandle(CSEIndexProcessor cbe, ObjectStoreCache osc, IndexRequest ir,
            Id indexationId,
            CSEAdmin langDelegate) {
        this.cseIndexProcessor = cbe;
        this.ir = ir;
        this.indexationId = indexationId;
        // The NoError lookup returns null for a missing class instead of throwing, which selects
        // the branch below.
        ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());
        if (ci != null) {
        	PerformanceTimer startTime = new PerformanceTimer(true);
        	hasConstructor = langDelegate.hasConstructor(osc.getObjectStoreId(), osc.getObjectStoreName(), ci.getSymbolicClassName());
        	constructorTime = (long) startTime.getElapsedTime(true);
            symbolicClassName = ci.getSymbolicClassName();
            init(osc, ci);
        } else {
            // see if class was deleted or delete also
            if (ir.getOperationForIndex(indexationId) == IndexRequest.OperationCreate) {
                if (logger.isDetailTraceEnabled()) {
                    logger
                            .traceDetail("Could not find class: "
                                            + ir.getTargetIdClass()
                                            + " , so cancelling"
                                            + " IndexRequest for object: "
                                            + ir.getTargetId());
                }
                // A create for a class that no longer exists has nothing to index, so the request
                // is marked succeeded instead of failing.
                this.ir.setResult(IndexRequest.ResultSucceeded);
                symbolicClassName = ir.getTargetIdClass().toString();
            } else if (ir.getOperationForIndex(indexationId) == IndexRequest.OperationUpdate) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Could not find class: "
                            + ir.getTargetIdClass()
                            + " , so converting"
                            + " IndexRequest for object: "
                            + ir.getTargetId()
                            + " to delete.");
                }
                // An update for a missing class becomes a delete, so any existing index entry is
                // removed; other operations are left unchanged.
                this.ir.setOperation(IndexRequest.OperationDelete);
                symbolicClassName = ir.getTargetIdClass().toString();
            }
        }
    }

    public IndexRequest getIndexRequest() {
        return ir;
    }

    public String getSymbolicClassName() {
        return symbolicClassName;
    }

    /**
     * Must be called when indexing is done: it closes the stream and lets every handle remove its
     * caller-owned staged file and its filtered output file.
     */
    public void close() {
        if (contentStream != null) {
            contentStream.close();
        }
        if (contentHandles != null && !contentHandles.isEmpty()) {
        	for (Iterator iter = contentHandles.iterator(); iter.hasNext();) {
        		ContentHandle ch = (ContentHandle)iter.next(); 
        		ch.close();
        	}
        }
    }

    public long getTotalFileReadTime() {
        return (contentStream != null) ?  
        		contentStream.getTotalFileReadTime() : 0;
    }
    
    /**
     * Returns null when there are no handles; otherwise builds the stream once and records its
     * open, exists and length timings, so later calls return the same stream without re-measuring.
     */
    public CSEInputStreamImpl getContentStream() {
        if (contentHandles == null || contentHandles.size() < 1) {
            return null;
        } else {
        	if (contentStream == null) {
        		PerformanceTimer startTime = new PerformanceTimer(true);
        		contentStream = new CSEInputStreamImpl(cseIndexProcessor, this, contentHandles);
        		contentFileOpenTime = (long) startTime.getElapsedTime(true);
        		contentFileOpenExistsTime = contentStream.getFileExistsTime();
        		contentFileOpenLengthTime = contentStream.getFileLengthTime();
        	}
        	return contentStream;
        }
    }

    /**
     * Fetches the object, collects indexable metadata, stages each content element as a file and
     * prepares the handles; every early return leaves the outcome recorded on the request.
     */
    private void init(ObjectStoreCache osc, ClassInfo ci) {

        if (hasConstructor) {
        	contentType = CSEIndexProcessing.CSEContentType.CONSTRUCTOR;
        }        
        
        IndependentlyPersistableObjectImpl io = null;

        // Deletes need neither the object nor its content, so everything below is skipped and only
        // the CONSTRUCTOR type may have been set.
        if (ir.getOperation() != IndexRequest.OperationDelete) {
        	
        	PerformanceTimer startTime = new PerformanceTimer(true);
            // Returns null when the object no longer exists, which is reported as a successful
            // request because there is nothing left to index.
            io = fetchObjectWithIndexableProperties( ir, osc, ci);
            objectFetchTime = (long) startTime.getElapsedTime(true);
            if (io == null) {
                String msg = "Object was deleted before it could be indexed. id:"
                        + ir.getTargetId() + " class:" + ci.getSymbolicClassName();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail(msg);
                }
                ir.setNote(msg);
                ir.setResult(IndexRequest.ResultSucceeded);
                return;
            }
            // The request can already be marked as skip, in which case no content index update is
            // needed and no properties are gathered.
            if (ir.getOperation() == IndexRequest.OperationSkip) {
                // content index update not required
                return;
            } 
            
            String irClassName = ci.getSymbolicClassName();
            String objClassName = io.getClassName();
            // Uses String.matches, so the request's class name is treated as a regular expression
            // that must match the whole object class name; plain names therefore act as an exact
            // comparison.
            if ( ! objClassName.matches(irClassName)) {
                String msg = "Object was changed to a different class. id:"
                    + ir.getTargetId() + " from class:" + irClassName + " to class:" + objClassName;
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail(msg);
                }
                ir.setNote(msg);
                ir.setResult(IndexRequest.ResultSucceeded);
                return;
            }            
            indexableProperties = getIndexablePropertiesFromObject(io, osc, ci);

            // The stored failure code is passed to the processor first, then bit 0x4000 of it is
            // tested; when set, the request is ended as succeeded and MARKED_AS_SKIPPED is
            // recorded again.
            if (io.getProperties().isPropertyPresent(
                    "CmIndexingFailureCode")
                    && (io.getProperties().getInteger32Value(
                            "CmIndexingFailureCode") != null)){
               cseIndexProcessor.setPreviousFailureCode(ir.getTargetId(), ir.getTargetIdClass(),io.getProperties().getInteger32Value("CmIndexingFailureCode"));

                // checking if this object was previously marked as skipped
                if ((io.getProperties().getInteger32Value(
                        "CmIndexingFailureCode").intValue() & 0x4000) == 16384) {
                    String msg = "Object: " + io.getObjectId()
                            + " error code is set to MARKED_AS_SKIPPED."
                            + " So skipping this index request: "
                            + ir.getObjectId() + " with indexing operation: "
                            + ir.getOpName();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail(msg);
                    }
                    cseIndexProcessor.recordFailure(ir.getTargetId(), ir
                            .getTargetIdClass(),
                            IndexingFailureCode.MARKED_AS_SKIPPED);
                    ir.setNote(msg);
                    ir.setResult(IndexRequest.ResultSucceeded);
                    return;
                }
            }

            // Classes with a constructor need only the metadata gathered so far; no content files
            // are staged for them.
            if (hasConstructor) {
            	return;
            }

            ArrayList<String> retrievalNamesList = new ArrayList<String>();
            ArrayList<ContentElementInfo> ceisList = new ArrayList<ContentElementInfo>();
            
            // Walks the content elements and keeps only ContentTransfer elements whose type is not
            // in the skip set and whose size is not zero.
            if (io.getProperties().isPropertyPresent("ContentElements")) {
                DependentObjectList cels = io.getProperties()
                        .getDependentObjectListValue("ContentElements");
                for (Iterator celsIter = cels.iterator(); celsIter.hasNext();) {
                    DependentObject ce = (DependentObject) celsIter
                            .next();
                    if (ce instanceof ContentTransfer) {
                        ContentTransfer ct = (ContentTransfer) ce;
                        // skip empty contents and contents with a skipped mime type
                        String mimeType = ct.get_ContentType();
                        // The size stays -1 when ContentSize is absent or has no value, and only
                        // an exact 0 counts as empty, so an element of unknown size is still
                        // staged.
                        double contentSize = -1;
                        Property cSize = ct.getProperties().get("ContentSize");
                        if ((cSize != null) && (cSize.getState() == PropertyState.VALUE)) {
                            contentSize = cSize.getFloat64Value();
                        }
                        // The skip set is checked by exact string, so "text/plain" in the set does
                        // not exclude "text/plain; charset=UTF-8".
                        if (!skipMimes.contains(mimeType)) {
                            if (contentSize == 0) {
                                hasEmptyContentFile = true;
                            } else {
                                retrievalNamesList.add(ct.get_RetrievalName());
                                ceisList.add(ContentElementInfo.fromContentElement(ct));
                                ContentHandle ch = new ContentHandle(this);
                                /*
                                 * The declared mime type is kept, contentType is later replaced by the recognized one
                                 */
                                ch.contentType = ct.get_ContentType();
                                // Both fields start from the declared type; setCBRFileInfo later
                                // replaces contentType with the recognized type while
                                // declaredContentType stays for processAsText.
                                ch.declaredContentType = ct.get_ContentType();
                                
                                contentHandles.add(ch);                                
                            }
                        }
                        // Logs each element skipped for zero size or skipped type; unknown-size
                        // elements are not logged here because they were staged.
                        if (((contentSize == 0) || skipMimes.contains(mimeType))
                                    && (logger.isModerateTraceEnabled())) {
                            logger
                                    .traceModerate("Content Element is skipped either because of size (" +
                                            contentSize +
                                            ") of mime type (" +
                                            mimeType +
                                            ") for document:" + ce);
                        }                        
                    }
                }
            }

            // With no content to stage, an empty file records NO_TEXT_EXTRACTED, and the note is
            // only added when there is metadata to index instead.
            if (!hasConstructor && ceisList.isEmpty()) {
                // no content elements to index
                if (hasEmptyContentFile) {
                    // checking for empty content files, in this case also index
                    // the metadata, if it has something to index
                    cseIndexProcessor.recordFailure(ir.getTargetId(), ir
                            .getTargetIdClass(),
                            IndexingFailureCode.NO_TEXT_EXTRACTED);
                    if ((indexableProperties != null)
                            && (indexableProperties.length > 0)) {
                        ir.setNote("No text was indexed, found empty content file(s) in object:"
                                + ir.getTargetId()
                                + " class:"
                                + getSymbolicClassName() + " Reason: "
                                + IndexingFailureCode.NO_TEXT_EXTRACTED.toString());
                    }
                    hasEmptyContentFile = false;
                }
                // With neither content nor metadata, a create succeeds with nothing indexed while
                // an update becomes a delete so stale entries are removed.
                if ((indexableProperties == null)
                        || (indexableProperties.length < 1)) {
                    // non metadata-or-content index operation. Or update and all properties are not indexable
                    if (ir.getOperationForIndex(indexationId) == IndexRequest.OperationCreate) {
                        ir.setNote("No properties/content to be indexed");
                        ir.setResult(IndexRequest.ResultSucceeded);
                        return;
                    } else if (ir.getOperationForIndex(indexationId) == IndexRequest.OperationUpdate) {
                        ir.setOperation(IndexRequest.OperationDelete);
                    }
                }
            }      
            
            // Past this point there is at least one element to stage and the request is not a
            // delete.
            if (ceisList.isEmpty() || (ir.getOperation() == IndexRequest.OperationDelete)) {
                return;
            }
            
            // Picks the directory under the object store's temp area where getFilenames will place
            // the staged content files.
            File fullPath = getFullPath(io.getObjectStoreReference().getObjectId());

            PerformanceTimer pt = new PerformanceTimer(true);

            Id objectStoreId = io.getObjectStoreReference().getObjectId();
            Id saId = io.getInternalStorageAreaId();
            String storageLocation = io.getInternalStorageLocation();

            BaseContentArea bca = null;

            try {
                // A failure to resolve the storage area records CONTENT_NOT_FOUND and asks for a
                // retry, since the document may have been removed meanwhile.
                bca = ContentStorage.getContentArea(objectStoreId, saId, storageLocation);
            } catch (EngineRuntimeException ere) {
                // doc may be gone
                cseIndexProcessor.recordFailure(ir.getTargetId(), ir
                        .getTargetIdClass(),
                        IndexingFailureCode.CONTENT_NOT_FOUND);
                ir.setNote(Exceptions.printStackTrace(ere));
                ir.setResult(IndexRequest.ResultMustBeRetried);
                return;
            }

            byte[] referralBlob = io.getInternalReferralBlob();

            String[] retrievalNames = retrievalNamesList
                    .toArray(new String[0]);

            ContentElementInfo[] ceis = ceisList
                    .toArray(new ContentElementInfo[0]);

            // Returns one result per content element, in the order of ceis and retrievalNames,
            // each carrying a status, a file name and whether the caller owns the file.
            GetFilenamesResult[] fileResults = bca.getFilenames(io
                    .getObjectId(), ir.getTargetIdClass(),
                    ContentOperations.isUpgradedObject(io),
                    referralBlob, ceis, retrievalNames, fullPath
                            .getAbsolutePath(), getFileNamesForceFlag);

            retrieveFromStorageTime = (long) pt.getElapsedTime(true);

            int lastFileStatus = 0;

            // contentHandles.get(lp) pairs with fileResults[lp] because handles were added in the
            // same order as ceisList.
            for (int lp=0;lp < fileResults.length; lp++) {
                ContentHandle ch = contentHandles.get(lp);
                ch.fileNamesResult = fileResults[lp];
                                
                lastFileStatus = ch.fileNamesResult.getStatus(); 
                
                // Status 0 with a file name runs type recognition, which sets the handle's
                // recognized content type; any other status abandons all elements.
                if ((lastFileStatus == 0)
                        && (ch.fileNamesResult.getFilename() != null)) {
                    try {
                        pt = new PerformanceTimer(true);
                        ch.setCBRFileInfo(new CBRFileInfo(CBRFileInfo
                                .getCSSMimeTypeActionReader(), ch.fileNamesResult
                                .getFilename(), ch.getFileExtension(), ch
                                .getContentType(), null));
                        binaryRecognizerTime += (long) pt.getElapsedTime(true);
                    } catch (EngineRuntimeException ere) {
                        // A missing file fails the request outright, while any other recognition
                        // error asks for a retry; both record a failure code.
                        if (ere.getExceptionCode()
                                .equals(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST)) {
                            // this will happen if someone deleted the doc
                            cseIndexProcessor.recordFailure(ir.getTargetId(),
                                    ir.getTargetIdClass(),
                                    IndexingFailureCode.CONTENT_NOT_FOUND);
                            ir.setNote(Exceptions.printStackTrace(ere));
                            ir.setResult(IndexRequest.ResultFailed);
                        } else {
                            cseIndexProcessor.recordFailure(ir.getTargetId(),
                                    ir.getTargetIdClass(),
                                    IndexingFailureCode.OTHER);
                            ir.setNote(Exceptions.printStackTrace(ere));
                            ir.setResult(IndexRequest.ResultMustBeRetried);
                        }
                        // Handing the remaining results to their handles lets close delete their
                        // caller-owned files even though processing stops here.
                        for (int rest = lp + 1; rest < fileResults.length; rest++) {
                            contentHandles.get(rest).fileNamesResult = fileResults[rest];
                        }
                        return;
                    }
                } else {
                	// All caller-owned staged files are deleted here and the handles are dropped,
                	// so close has no files left to touch.
                	eraseIfNeeded(fileResults);
                	contentHandles.clear();
					// Status -1 also flushes the path cache so the temp directories are checked
					// and recreated on the next request.
					if (lastFileStatus == -1) {
						flushFilePathCache();
						ir.setNote("File not accessible to CE server (BaseContentArea.getFilenames returned status of "
										+ lastFileStatus
										+ "). The temporary directory configured for text extraction may be inaccessible or out of disk space.");
						// A retry count above 1 asks for a retry and anything else fails the
						// request, so a count of 2 retries while a count of 1 fails.
						if (ir.getRetryCount() > 1) {
							ir.setResult(IndexRequest.ResultMustBeRetried);
						} else {
							ir.setResult(IndexRequest.ResultFailed);
						}
						cseIndexProcessor.recordFailure(ir.getTargetId(), ir
							.getTargetIdClass(), IndexingFailureCode.OTHER);
					} else if (lastFileStatus == BaseContentArea.Reason_ContentElementDeleted) {
						// The content-element-deleted status is always retried, since the element
						// may reappear on a later attempt.
						ir.setNote("File not found by CE server: Content element deleted (normal condition if retry solves problem)");
						ir.setResult(IndexRequest.ResultMustBeRetried);
						cseIndexProcessor.recordFailure(ir.getTargetId(), ir
							.getTargetIdClass(), IndexingFailureCode.OTHER);
					} else if ( lastFileStatus == -2 ) {
						// Status -2 is reported as a write failure into the temp directory and
						// retried; the message names the first element's sequence number, the
						// object, its class and the base temp path.
						ir.setNote(Exceptions
							.printStackTrace(new EngineRuntimeException(
									ExceptionCode.CBR_CANT_WRITE_CONTENT_FILE,
									new Object[] {
											ceis[0].getElementSeqNo(),
											io.getObjectId(),
											io.getObjectReference()
													.getClassIdentity(),
													getBasePath()
													.getAbsolutePath(), "" })));
						ir.setResult(IndexRequest.ResultMustBeRetried);
						cseIndexProcessor.recordFailure(ir.getTargetId(), ir
							.getTargetIdClass(), IndexingFailureCode.OTHER);
					} else {
						// Any other nonzero status is reported with its value and retried.
						ir.setNote(Exceptions
							.printStackTrace(new EngineRuntimeException(
									ExceptionCode.CBR_ERROR_GETTING_CONTENT_FILE,
									new Object[] {
											ceis[0].getElementSeqNo(),
											io.getObjectId(),
											io.getObjectReference()
													.getClassIdentity(),
													getBasePath()
													.getAbsolutePath(),
											"", lastFileStatus })));
						ir.setResult(IndexRequest.ResultMustBeRetried);
						cseIndexProcessor.recordFailure(ir.getTargetId(), ir
							.getTargetIdClass(), IndexingFailureCode.OTHER);
					}
					return;
				}
            }

            // Runs only after every element was staged and recognized; the XML check must come
            // first because requiresFiltering consults the stream's content type.
            makeXMLCheck();
            setupFilteredFileNames(osc.getObjectStoreId());
        }
    }
    
    /**
     * Deletes each caller-owned file named in the results; files the storage layer owns are left
     * alone, and a failed delete is logged instead of thrown.
     */
    public static void eraseIfNeeded(GetFilenamesResult[] fileResults) {
		if ((fileResults != null) && (fileResults.length > 0)) {
			for (int lp = 0; lp < fileResults.length; lp++) {
				GetFilenamesResult fileNamesResult = fileResults[lp];
				if (fileNamesResult.getCallerOwned()) {
					File f = new File(fileNamesResult.getFilename());
					try {
						if (f.exists()) {
							f.delete();
						}
					} catch (Exception e) {
						logger.error("CBR Index: Can't delete file "
								+ f.getAbsolutePath(), e);
					}
				}
			}
		}
	}

    /**
     * Builds a property filter with the class's CBR-enabled properties, adding the content element
     * properties when ContentElements is among them, then retrieves the object by id.
     */
    public static IndependentlyPersistableObjectImpl fetchObjectWithIndexableProperties(IndexRequest ir,
            ObjectStoreCache osc, ClassInfo ci) {
        // do a select from the object store with only the property fields we
        // need, plus content elements
        IndependentlyPersistableObjectImpl eo = null;
        PropertyFilter pf = new PropertyFilter();
        for (int j = 0; j < ci.getNumCBREnabledProperties(); j++) {
            PropertyInfo pi = ci.getCBREnabledPropertyInfo(j);
            if (pi.getSymbolicPropertyName().equals("ContentElements")) {
                addContentProps(pf);
            } else {
            	pf.addIncludeProperty(0, null, null, pi.getSymbolicPropertyName(), null);
            }
        }        
        // Both names are always requested: init reads the failure code, and
        // getIndexablePropertiesFromObject removes both from the metadata it returns.
        String propsToFetch = "CmIndexingFailureCode Id";
        pf.addIncludeProperty(1, null, null, propsToFetch, null);
        // The cache mark is released in finally so it is undone even when retrieval throws.
        CallState.getCallContext().objectCacheMark(true);
        try {
            eo = (IndependentlyPersistableObjectImpl) IndependentClassRetriever.getObjectById(osc, ci, ir.getTargetId(), pf, pf, true, false);
        } finally {
            CallState.getCallContext().objectCacheRelease();
        }
        return eo;
    }

    /**
     * Requests the content element list along with the element fields init reads (type, size,
     * retrieval name) and the storage fields used to locate content.
     */
    private static void addContentProps(PropertyFilter pf) {
        pf.addIncludeProperty(1, null, null, "ContentElements", null);
        pf.addIncludeProperty(1, null, null, "ContentType", null);
        pf.addIncludeProperty(1, null, null, "ContentSize", null);
        pf.addIncludeProperty(1, null, null, "ContentLocation", null);
        pf.addIncludeProperty(1, null, null, "RetrievalName", null);
        pf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
        pf.addIncludeProperty(0,null, null, "StoragePolicy", null);
        pf.addIncludeProperty(0,null, null, "StorageArea", null);
    }

    /**
     * Returns null when there is no object or properties, otherwise an array that may be empty; a
     * dummy date partition property is added when a partition value exists.
     */
    private Property[] getIndexablePropertiesFromObject(IndependentlyPersistableObjectImpl io, ObjectStoreCache osc, ClassInfo ci) {
        ArrayList ret = new ArrayList();
        // CmIndexingFailureCode, ContentElements, ContentSize and Id are internal to index
        // processing and never indexed as metadata; properties without a value are dropped.
        if ((io == null) || (io.getProperties() == null)) { // no metadata
            return null;
        }
        for (Iterator iter = io.getProperties().iterator(); iter.hasNext();) {
            Property prop = (Property) iter.next();
            // only needed for internal index processing
            if (!prop.getPropertyName().equals("CmIndexingFailureCode")
                    && !prop.getPropertyName().equals("ContentElements") // only metadata
                    && !prop.getPropertyName().equals("ContentSize") // only metadata
                    && !prop.getPropertyName().equals("Id") // only metadata
                    && prop.getState() == PropertyState.VALUE) {
                // A string of only whitespace such as "  " and an empty string list are treated as
                // having nothing to index.
                if (prop instanceof PropertyString) {
                    // empty strings are skipped
                    if (prop.getStringValue().trim().length() > 0) {
                        ret.add(prop);
                    }
                } else if (prop instanceof PropertyStringList) {
                    // empty string lists are skipped
                    if ((prop.getStringListValue().size() > 0)) {
                        ret.add(prop);
                    }
                } else {
                    ret.add(prop);
                }
            }
        }
        // The partition value comes from the object and class; when present it is indexed through
        // a dummy date property so the entry can be placed by date.
        Date partitionValue = CSEIndexAreaCache.getDatePartitionValueFromEngineObject(osc,ci, io);       
        if (partitionValue != null) {
            Property datePartition = CSEManager.createDummyDateProperty(partitionValue);
            ret.add(datePartition);
        }

        return (Property[]) ret.toArray(new Property[0]);
    }

    /**
     * Only a single content element can switch the stream to XML; with two or more handles the
     * type stays as it was, even when all are XML.
     */
    private void makeXMLCheck() {
        // a single XML content element makes the whole stream XML
        if ( contentHandles.size() == 1 ) {
        	ContentHandle ch = contentHandles.get(0);
            if (ch.isXML()) { 
                contentType = CSEIndexProcessing.CSEContentType.XML;
            }
        }        
    }
    
    /**
     * Assigns a temp output name to each handle that needs filtering and derives the common
     * charset of the rest; the random part uses a time-seeded generator to keep names from
     * colliding.
     */
    private void setupFilteredFileNames(Id osId) {
        Random r = new Random(System.currentTimeMillis());
        int pos = 0;

    	for (Iterator iter = contentHandles.iterator(); iter.hasNext();) {
    		ContentHandle ch = (ContentHandle)iter.next(); 
    		// The position passed on becomes the sequence number in the file name, so the third
    		// handle gets ".2." in its name.
    		if (ch.requiresFiltering()) {
    			ch.setFilteredFileName(generateFilteredFilename(osId, ch.ih.ir.getTargetId(), pos, r.nextInt(100000), ch.getContentType()));
    		} else {
    			isAllFilteredOutput = false;
    			// The charset is taken from the first handle only when it is unfiltered; later
    			// unfiltered handles keep it only if equal ignoring case, so "UTF-8" then "utf-8"
    			// keeps it while "UTF-8" then "ISO-8859-1" clears it to null.
    			if (pos == 0) {
    				commonCharSet = ch.getCharset();
    			} else if ( commonCharSet != null && ! commonCharSet.equalsIgnoreCase(ch.getCharset())) {
    				commonCharSet = null;
    			}
    		}
    		pos++;
    	}
    }
    /**
     * XML streams report no encoding; when every handle was filtered (or there are none) and
     * stellentEncoding is on, the configured output encoding is used; otherwise the common
     * charset, which may be null.
     */
    public String getIndexStreamEncoding() {
		if (contentType == CSEIndexProcessing.CSEContentType.XML) {
			return null;
		} 
		if (isAllFilteredOutput && stellentEncoding) {
			return stellentEncodingOutput;
		} 
		return commonCharSet;
    }

    /**
     * Only PLAINTEXT with no known encoding becomes UNKNOWN when useUnknownType is set;
     * CONSTRUCTOR and XML are returned unchanged.
     */
    public CSEIndexProcessing.CSEContentType getContentType() {
        if (useUnknownType && contentType == CSEIndexProcessing.CSEContentType.PLAINTEXT && getIndexStreamEncoding() == null) {
            return CSEIndexProcessing.CSEContentType.UNKNOWN;
        }
        return contentType;
    }
    
    /**
     * Produces a name in a directory picked by getFullPath, of the form "tmp" + target id + "." +
     * seq + "." + r + ".txt", for example seq 0 and r 4711 give a name ending ".0.4711.txt".
     */
    public static String generateFilteredFilename(Id objectStoreId, Id targetId, int seq, int r, String contentType) {
        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail("Filtering objectStoreId:" + objectStoreId + " targetId:" + targetId + " contentType:" + contentType); 
        }   
        File fullPath = getFullPath(objectStoreId);       
        StringBuffer sb = new StringBuffer();
        sb.append(fullPath.getPath());
        sb.append(File.separator);
        sb.append("tmp");
        sb.append(targetId);
        sb.append(".");
        sb.append(seq);
        sb.append(".");
        sb.append(r);
        sb.append(".txt");
        return sb.toString();
    }
    
    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false;
     * the top directory itself is kept and true is returned for it.
     */
    public static boolean deleteDirectory(File dir, boolean isTop) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]), false);
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        if (!isTop) {
        	// Only nested files and directories are removed, which is why deleteStellentTmpfiles
        	// leaves the base temp directory in place.
        	return dir.delete();
        } 
        return true;
    }
    
    /**
     * Describes one staged content element for text extraction: its input file from storage, its
     * recognized and declared types, its filtered output file and the failure status reported by
     * the extractor.
     */
    public static class ContentHandle implements TextExtractRequest {

        private String contentType = null;
        private String charset = null;
        private String declaredContentType = null;
        /**
         * Set by init from the storage result and used for the input file name, extension,
         * ownership and deletion in close.
         */
        private GetFilenamesResult fileNamesResult = null;
        String filteredFileName = null;
        boolean isValid = true;
        IndexHandle ih = null;
        CBRFileInfo fileInfo = null; // stellent file info
        /**
         * Set by retryFailure; read by the extractor through shouldRetry.
         */
        boolean shouldRetry = false;
        /**
         * Failure codes from recordFailure are OR-ed together, so codes 1 then 4 leave 5.
         */
        int extractionStatus = 0;
        String failureMsg;
        
        ContentHandle(IndexHandle ih) {
            this.ih = ih;
        }

        public void setFilenameResult(GetFilenamesResult fileNamesResult) {
            this.fileNamesResult = fileNamesResult;
        }

        public String getFileExtension() {
            if ( fileNamesResult != null ) {
            	return fileNamesResult.getExtension();
            } else {
            	return null;
            }
        }

        public String getFilename() {
            if ( fileNamesResult != null ) {
            	return fileNamesResult.getFilename(); 
            } else {
            	return null;
            }
        }

        public IndexRequest getIndexRequest() {
            return ih.getIndexRequest();
        }

        public String getSymbolicClassName() {
            return ih.getSymbolicClassName();
        }

        /**
         * Replaces the declared type with the recognized one, which changes later answers of
         * isText, isXML and requiresFiltering.
         */
        void setCBRFileInfo(CBRFileInfo fi) {
            this.fileInfo = fi;
            this.contentType = fi.getContentTypeResult()
                    .getRecognizedMimeType();
        }

        public CBRFileInfo getCBRFileInfo() {
            return fileInfo;
        }

        // TextExtractRequest interfaces
        public String getCharset() {
            // The charset is parsed lazily: the first isText call that matches a text type fills
            // it, so it stays null for non-text types or when text preprocessing is on.
            if (charset != null) {
                return charset;
            } 
            if (isText()) { // will set the charset as a side effect when it matters
                return charset;
            } 
            return null;
        }

        public String getContentType() {
            return contentType;
        }

        public Id getTargetId() {
            return ih.getIndexRequest().getTargetId();
        }

        public Id getTargetIdClass() {
            return ih.getIndexRequest().getTargetIdClass();
        }

        public boolean isValid() {
            return this.isValid;
        }

        public void setIsValid(boolean isValid) {
            this.isValid = isValid;
        }

        /**
         * Filtering is needed unless the content is text, or XML inside an XML stream, or declared
         * as text-typed XML or HTML handled by processAsText.
         */
        public boolean requiresFiltering() {
            return (!isText() && !(isXML() && ih.getContentType() == CSEIndexProcessing.CSEContentType.XML))
                    && !(IndexHandle.processAsText(declaredContentType)) /*In case the content type may be modified*/;
        }

        public String getInputFile() {
            return fileNamesResult.getFilename();
        }

        /**
         * Throws for a handle that needs no filtering, so a name can only be assigned where
         * filtered output is expected.
         */
        public void setFilteredFileName(String outFile) {
            if (!requiresFiltering()) {
                throw new EngineRuntimeException(
                        ExceptionCode.E_INVALID_ARGUMENT, new Object[] {"setFilteredFileName"});
            }
            this.filteredFileName = outFile;
        }

        public String getFilteredFileName() {
            if (!requiresFiltering()) {
                throw new EngineRuntimeException(
                        ExceptionCode.E_INVALID_ARGUMENT, new Object[] {"getFilteredFileName"});
            }
            return this.filteredFileName;
        }

        /**
         * Extraction output is the filtered file when filtering is needed, otherwise the staged
         * input file itself.
         */
        public String getOutputFile() {
            if (requiresFiltering()) {
                return filteredFileName;
            } 
            return getInputFile();
        }

		/**
		 * Deletes the staged input file only when the caller owns it, and the filtered output file
		 * whenever one was named; both deletions also require deleteTmpTextFiles, and errors are
		 * logged instead of thrown.
		 */
		public void close() {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("IndexHandle.close About to delete the file  " + fileNamesResult + "  deleteTmpTextFiles=" + deleteTmpTextFiles);
				if (fileNamesResult != null) {
		     		logger.traceDetail("IndexHandle.close  CallerOwned=" + fileNamesResult.getCallerOwned());
		     	}
		    }
            if ( fileNamesResult != null && fileNamesResult.getCallerOwned() ) {
            	File f = new File(fileNamesResult.getFilename());
            	try {
            		if ( deleteTmpTextFiles && f.exists() )
            		{
            			f.delete();
            			if (logger.isDetailTraceEnabled()) {
            				logger.traceDetail("IndexHandle.close deleted " + fileNamesResult.getFilename());
            			}
            		}
            	} catch(Exception e) {
            		logger.error("CBR Index: Can't delete file "+f.getAbsolutePath(), e);
            	}
            }
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("IndexHandle.close About to delete filteredFile the file  " + filteredFileName + "  deleteTmpTextFiles=" + deleteTmpTextFiles);
		    }            
            if ( filteredFileName != null ) {
            	File f = new File(filteredFileName);
            	try {
            		if ( deleteTmpTextFiles && f.exists() ) {
            			f.delete();
            			if (logger.isDetailTraceEnabled()) {
            				logger.traceDetail("IndexHandle.close deleted " + filteredFileName);
            			}
            		}
            	} catch(Exception e) {
            		logger.error("CBR Index: Can't delete file "+f.getAbsolutePath(), e);
            	}
            }
		}

        /**
         * Caches only a true answer, so a handle whose type is not text re-runs the check on every
         * call.
         */
        boolean isText = false;

        /**
         * A true answer also parses the charset from the content type, which getCharset relies on.
         */
        public boolean isText() {
            if ( isText ) { // called multiple times
                return this.isText;
            }
            if (IndexHandle.isText(contentType)) {
                setCharset(contentType);
                isText = true;
            } 
            return isText;           
        }

        private static String charSetConst = "charset";
        
        /**
         * Takes the text after the first "=" that follows "charset", so "text/plain;
         * charset=UTF-8" gives "UTF-8"; a type without "charset" or without a following "=" leaves
         * the charset unchanged.
         */
        private void setCharset(String contentType) {
            int idx = contentType.indexOf(charSetConst);
            if (idx == -1) {
                return;
            }
            String c = contentType.substring(idx + charSetConst.length());
            idx = c.indexOf("=");
            if (idx == -1) {
                return;
            }
            this.charset = c.substring(idx + "=".length());
        }

        public boolean isXML() {
            return IndexHandle.isXML(contentType);
        }

        public boolean isPDF() {
            return IndexHandle.isPDF(contentType);
        }
        
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append(this.ih.getIndexRequest().toString());
            b.append( " ContentType:");
            b.append(this.contentType != null ? this.contentType : "null");
            b.append(" FilteredFileName:");
            b.append(this.filteredFileName != null ? this.filteredFileName : " null");
            b.append(" DeclaredContentType:");
            b.append(this.declaredContentType != null ? this.declaredContentType : "null");        
            return b.toString();
        }

		/**
		 * Marks the request failed with the message and flags the handle for retry, then records
		 * the code the same way recordFailure does.
		 */
		@Override
		public void retryFailure(int extractionStatus, String msg) {
			ih.getIndexRequest().setResult(IndexRequest.ResultFailed);
			ih.getIndexRequest().setNote(msg);
			this.shouldRetry = true;
			recordFailure(extractionStatus, msg);
		}

		/**
		 * Reports the code to the index processor for the target and accumulates it into
		 * extractionStatus; the message replaces any earlier one.
		 */
		@Override
		public void recordFailure(int extractionStatus, String msg) {
			ih.cseIndexProcessor.recordFailure(getTargetId(), getTargetIdClass(), extractionStatus);
			this.extractionStatus |= extractionStatus;
			this.failureMsg = msg;		
		}

		@Override
		public boolean shouldRetry() {
			return shouldRetry;
		}

		@Override
		public String getFailureMessage() {
			return failureMsg;
		}

		public int getExtractionStatus() {
			return extractionStatus;
		}        
     }   
    
    static {        
        // Configuration keys starting with these prefixes fill the five MIME sets.
        String xmlMimePrefix = "com.fentanix.cbr.xmlMimeType";
        String txtMimePrefix = "com.fentanix.cbr.txtMimeType";
        String pdfMimePrefix = "com.fentanix.cbr.pdfMimeType";
        String htmlMimePrefix = "com.fentanix.cbr.htmlMimeType";
        String skipMimePrefix = "com.fentanix.cbr.skipMimeType";
        
        // Keys are matched by prefix, so several entries such as com.fentanix.cbr.txtMimeType.1 and
        // .2 each add a value.
        Map cache = ConfigValueLookup.getConfiguredValues();
        // A key with a null value, or one matching none of the prefixes, is ignored; the checks
        // run in order, so a key matches only its first prefix.
        if (cache != null) {
            Set entries = cache.entrySet();
            for (Iterator iter = entries.iterator(); iter.hasNext();) {
                Map.Entry ent = (Map.Entry) iter.next();
                String val = ent.getValue() != null ? ent.getValue().toString() : null;
                String key = ent.getKey() != null ? ent.getKey().toString() : null;

                if (key != null && val != null) {
                    if (key.startsWith(xmlMimePrefix)) {
                        xmlMimes.add(val);
                    } else if (key.startsWith(txtMimePrefix)) {
                        txtMimes.add(val);
                    } else if (key.startsWith(pdfMimePrefix)) {
                        pdfMimes.add(val);
                    } else if (key.startsWith(htmlMimePrefix)) {
                        htmlMimes.add(val);
                    } else if (key.startsWith(skipMimePrefix)) {
                        skipMimes.add(val);
                    }
                }
            }
        }
        
        // The built-in defaults are always present even if configuration omits them: text/plain,
        // application/pdf, text/xml, application/xml and text/html.
        String textMime = "text/plain";
        if (!txtMimes.contains(textMime)) {
            txtMimes.add(textMime); // add primary text mime type if new config excluded it
        }

        String pdfMime = "application/pdf";
        if (!pdfMimes.contains(pdfMime)) {
            pdfMimes.add(pdfMime); // add primary application mime type if new config excluded it
        }


        String xmlMime1 = "text/xml";
        String xmlMime2 = "application/xml";
        if (!xmlMimes.contains(xmlMime1)) {
            xmlMimes.add(xmlMime1); // add primary xml mime type if new config
            // excluded it
        }
        if (!xmlMimes.contains(xmlMime2)) {
            xmlMimes.add(xmlMime2); // add secondary xml mime type if new config
            // excluded it
        }        

        String htmlMime = "text/html";
        if (!htmlMimes.contains(htmlMime)) {
            htmlMimes.add(htmlMime); // add primary html mime type if new config excluded it
        }        


        // Runs after the MIME sets are filled so the temp directory is known before any request;
        // the listener keeps it current after configuration changes.
        readConfiguredTempDir();
        GCD.addListener(DomainContext.getMaster(), gcdListener);
        // Created last in the block, so the path cache and timer state exist before getFullPath
        // can be used.
        fullPathExists = new ConcurrentHashMap<String, File>();
        nextCheckTime = -1;
        // The interval is read as milliseconds and defaults to 1200000, which is 20 minutes
        // between flushes of the path cache.
        cssTempDirPathCheckIntervalMS = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.cssTempDirPathCheckIntervalMS", 1200000);
        mkDirSync = new Object();
    }
    
    /**
     * Invoked on configuration updates; re-reading the temp directory changes where getBasePath
     * and getFullPath put new files, while paths already cached stay until the next flush.
     */
    private static class ConfigListener implements GCDListener {

        @Override
        public void gcdUpdated() {
            IndexHandle.readConfiguredTempDir();
        }

    }
    
}
