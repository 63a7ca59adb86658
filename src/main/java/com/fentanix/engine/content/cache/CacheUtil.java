/*
 * Static helpers for a content cache area. They read area settings from a GCDObject, falling back
 * to built-in defaults, and compare counter-file totals against the prune and maximum limits. They
 * also build paths for inbound, element, buddy and outbound files, and parse cache file names back
 * into their parts. Element and buddy paths both go through getElementDirPath, which hands
 * directory layout to FileStoreUtil. parseFileName fills a ParsedFileInfo supplied by the caller,
 * and getDeletingName shares a lazily created Id and counter across threads.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FileStoreUtil;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class CacheUtil {

    private static final Logger logger = Logger.getLogger(CacheUtil.class,
            SubSystem.ContentCache);

    public static final int PACKED_DIRSTRUCT_CHEETAH      = 0x00017101;
    public static final int PACKED_DIRSTRUCT_SMALL_2_BY_2 = 0x00002101;
    public static final int PACKED_DIRSTRUCT_SMALL_2_BY_5 = 0x00005101;
    public static final int PACKED_DIRSTRUCT_MEDIUM_2_BY_47 = 0x0002f101;
    public static final int PACKED_DIRSTRUCT_LARGE_3_BY_23 = 0x00017152;

    public static final int PACKED_DIRSTRUCT_DEFAULT =  PACKED_DIRSTRUCT_CHEETAH;

    /**
     * Every other file prefix ("CB", "CU", "CD", "CG") also starts with "C", so parseFileName must
     * test the two-letter prefixes before this one.
     */
    public static final String FILE_AND_DIR_PREFIX = "C";

    public static final String BUDDY_FILE_PREFIX = "CB";

    public static final String UPLOAD_FILE_PREFIX = "CU";

    public static final String DELETING_FILE_PREFIX = "CD";

    public static final String GARBAGE_FILE_PREFIX = "CG";

    /**
     * 10 * 60 * 1000 = 600,000 milliseconds.
     */
    static final long LAST_MODIFIED_ATTR_UPDATE_DELAY = 10 * 60 * 1000; // every 10 mins

    static final long TIME_UPDATE_TIMESTAMP = 3 * 1000; // every 3 secs

    static final String COUNTERS_MASTER_FILE_NAME = "1.cntr";

    static final String COUNTERS_SECONDARY_FILE_NAME = "2.cntr";

    static final String GLOBAL_CONTROL_FILE_NAME = ".glbctl";

    static final String GRANULAR_CONTROL_FILE_NAME = ".grnctl";

    static final String PRUNE_LRU_LIST_FILE_NAME = ".prnlru";

    /**
     * These values are stored in ParsedFileInfo.fileType by parseFileName, one for each name shape
     * it recognises.
     */
    static final int PARSEFILE_TYPE_GRANULAR_CONTROL = 0;
    static final int PARSEFILE_TYPE_PRUNE_LRU_LIST   = 1;
    static final int PARSEFILE_TYPE_BUDDY            = 2;
    static final int PARSEFILE_TYPE_ELEMENT          = 3;
    static final int PARSEFILE_TYPE_DELETING         = 4;
    static final int PARSEFILE_TYPE_GARBAGE          = 5;
    static final int PARSEFILE_TYPE_UPLOAD           = 6;

    /**
     * Modes for RandomAccessFile; reopenFileAsWritable opens with "rw".
     */
    static final String WRITABLE_FILE_MODE = "rw";
    static final String READONLY_FILE_MODE = "r";

    /**
     * The defaults below are passed as the last argument of the GCDObject getters.
     */
    private static final int DEFAULT_MAX_IN_MEMORY_ELEMENT_STATE = 10000;
    private static final long DEFAULT_CACHE_THRESHOLD_ELEMENTS = 750000;
    /**
     * The prune defaults are 75% of the maximum defaults: 768,000,000 / 1,024,000,000 = 0.75, and
     * 750,000 / 1,000,000 elements = 0.75.
     */
    private static final long DEFAULT_CACHE_THRESHOLD_SIZE = 768000000L;
    private static final int DEFAULT_PRUNE_AMOUNT = 20;
    private static final int DEFAULT_MAX_LRU_LIST_ITEMS_COUNT = 2000;
    private static final int DEFAULT_MAX_LRU_LIST_ITEMS_PERCENT = 50;
    private static final int DEFAULT_MAXIMUM_TIME_TO_LIVE = 43200;
    private static final int DEFAULT_DELETE_METHOD = 0;
    private static final int DEFAULT_CACHE_PRELOAD_ON_CREATE_INT = 0;
    private static final long DEFAULT_MAXIMUM_CACHE_FILES = 1000000L;
    private static final long DEFAULT_MAXIMUM_SIZE = 1024000000L;

    /**
     * deletingId is created on the first call to getDeletingName, and deletingCount is then seeded
     * from the clock. It is volatile so the double-checked initialisation publishes the Id to
     * other threads.
     */
    private static volatile Id deletingId;

    private static volatile long deletingCount;

    private CacheUtil() {}

    /**
     * Get configured maximum number of object elements in memory.
     */
    public static int getMaxInMemoryElementState(GCDObject configGCDObj) {
        // With a null config object, no lookup is made and 10000 is returned.
        int max = DEFAULT_MAX_IN_MEMORY_ELEMENT_STATE;
        if(configGCDObj != null) {
            max = configGCDObj.getIntegerValue(GCDAttributeId.MAX_IN_MEMORY_ELEMENT_STATE, 0, DEFAULT_MAX_IN_MEMORY_ELEMENT_STATE);
        }
        return max;
    }

    public static Id getSiteId(GCDObject areaGCDObj) {
        return areaGCDObj.getIdValue(GCDAttributeId.SITE, 0);
    }

    public static String getRootDirectoryPath(GCDObject areaGCDObj) {
        return areaGCDObj.getStringValue(GCDAttributeId.ROOT_DIRECTORY_PATH, 0);
    }

    public static int getCacheStatus(GCDObject areaGCDObj) {
        // The cache status defaults to 1.
        return areaGCDObj.getIntegerValue(GCDAttributeId.CACHE_STATUS, 0, 1);
    }

    public static long getPruneThresholdSize(GCDObject areaGCDObj) {
        return areaGCDObj.getLongValue(GCDAttributeId.PRUNE_THRESHOLD_SIZE,
                0, DEFAULT_CACHE_THRESHOLD_SIZE);
    }

    public static long getPruneThresholdElements(GCDObject areaGCDObj) {
        return areaGCDObj.getLongValue(GCDAttributeId.PRUNE_THRESHOLD_ELEMENTS,
                0, DEFAULT_CACHE_THRESHOLD_ELEMENTS);
    }

    public static int getPruneAmount(GCDObject areaGCDObj) {
        return areaGCDObj.getIntegerValue(GCDAttributeId.PRUNE_AMOUNT, 0, DEFAULT_PRUNE_AMOUNT);
    }

    public static int getMaxLRUListItemsCount(GCDObject areaGCDObj) {
        return areaGCDObj.getIntegerValue(GCDAttributeId.MAX_LRU_LIST_ITEMS_COUNT, 0, DEFAULT_MAX_LRU_LIST_ITEMS_COUNT);
    }

    public static int getMaxLRUListItemsPercent(GCDObject areaGCDObj) {
        return areaGCDObj.getIntegerValue(GCDAttributeId.MAX_LRU_LIST_ITEMS_PERCENT, 0, DEFAULT_MAX_LRU_LIST_ITEMS_PERCENT);
    }

    public static int getMaximumTimeToLive(GCDObject areaGCDObj) {
        return areaGCDObj.getIntegerValue(GCDAttributeId.MAXIMUM_TIME_TO_LIVE, 0, DEFAULT_MAXIMUM_TIME_TO_LIVE);
    }

    public static int getDeleteMethod(GCDObject areaGCDObj) {
        return areaGCDObj.getIntegerValue(GCDAttributeId.FILE_DELETE_METHOD, 0, DEFAULT_DELETE_METHOD);
    }

    public static boolean isPreloadOnCreate(GCDObject areaGCDObj) {
        return (areaGCDObj.getIntegerValue(GCDAttributeId.PRELOAD_ON_CREATE, 0, DEFAULT_CACHE_PRELOAD_ON_CREATE_INT) != 0);
    }

    public static long getMaximumCacheFiles(GCDObject areaGCDObj) {
        return areaGCDObj.getLongValue(GCDAttributeId.MAXIMUM_CACHE_FILES, 0, DEFAULT_MAXIMUM_CACHE_FILES);
    }

    public static long getMaximumSize(GCDObject areaGCDObj) {
        return areaGCDObj.getLongValue(GCDAttributeId.MAXIMUM_SIZE, 0, DEFAULT_MAXIMUM_SIZE);
    }

    public static String getDisplayName(GCDObject areaGCDObj) {
        return areaGCDObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
    }

    // whether the pruning threshold has been surpassed
    static boolean isPruningThresholdSurpassed(GCDObject areaGCDObj, CountersFile countersFileConts) {
        // A null counters object counts as not surpassed, so a missing counters file never starts
        // pruning.
        if (countersFileConts == null) {
            return false;
        }
        // Either limit is enough: size is checked first, and the element count only when size is
        // under its threshold. The test is >=, so with default settings a size of exactly
        // 768,000,000 already returns true.
        boolean full = countersFileConts.getSize() >= getPruneThresholdSize(areaGCDObj);
        if (!full) {
            full = countersFileConts.getElements() >= getPruneThresholdElements(areaGCDObj);
        }
        return full;
    }

    // whether the maximum size level has been surpassed
    static boolean isMaximumLevelSurpassed(GCDObject areaGCDObj, CountersFile countersFileConts) {
        // Same shape as the prune check, but against the maximum size and file count. With
        // defaults, 1,000,000 elements at any size returns true.
        if (countersFileConts == null) {
            return false;
        }
        boolean full = countersFileConts.getSize() >= getMaximumSize(areaGCDObj);
        if (!full) {
            full = countersFileConts.getElements() >= getMaximumCacheFiles(areaGCDObj);
        }
        return full;
    }

    static int calcTotalDirs(int structType, int bitsPerSlice, int dirsPerLevel) {
        // The directory count is dirsPerLevel raised to the level count. For example, 47
        // directories per level over 2 levels gives 2209. A double too large for int becomes
        // Integer.MAX_VALUE when cast.
        int levels = FileStoreUtil.getLevels(structType, bitsPerSlice);
        return (int)Math.pow(dirsPerLevel, levels);
    }

    static void safeUnlock(FileLock lock) {
        // Any Throwable from release is logged and swallowed, so cleanup code can call this
        // without a failed release replacing its own exception.
        try {
            lock.release();
        } catch (Throwable t) {
            logger.warn("Problem unlocking lock file", t);
        }
    }

    static void safeClose(RandomAccessFile raf) {
        // Same pattern as safeUnlock, for closing files.
        try {
            raf.close();
        } catch (Throwable t) {
            logger.warn("Problem closing random access file", t);
        }
    }

    static String getDeletingName() {
        return getDeletingName(false);
    }

    static String getDeletingName(boolean garbageName) {
        // Double-checked initialisation on the class lock, so only one Id and starting count is
        // ever created.
        if (deletingId == null) {
            synchronized (CacheUtil.class) {
                if (deletingId == null) {
                    deletingId = Id.createId();
                    deletingCount = System.currentTimeMillis();
                }
            }
        }
        long count;
        String namePrefix;
        // Locking on deletingId makes the read-and-increment of deletingCount atomic; volatile
        // alone does not make ++ atomic. Each call therefore gets a distinct count.
        synchronized (deletingId) {
            count = deletingCount++;
            namePrefix = (!garbageName) 
                ? DELETING_FILE_PREFIX
                : GARBAGE_FILE_PREFIX;
        }
        String prefix = namePrefix;
        // The name is prefix, then Id, then count. Because the count starts at the current time in
        // milliseconds, it is positive, which parseFileName requires for "CD" and "CG" names.
        return prefix + deletingId + count;
    }

    static String getInboundDirPath(String rootDirPath) {
        return rootDirPath + File.separator + "inbound";
    }

    static String getUploadFilePath(String rootDirPath, 
            Id objStoreId, Id objId, int seqNo) {
        // Upload files sit in the inbound directory with no extension.
        return getInboundDirPath(rootDirPath) + File.separator +
            FileStoreUtil.getFilename(objStoreId, objId, seqNo, null, UPLOAD_FILE_PREFIX);
    }

    static String getInboundFilePath(String rootDirPath, 
            Id objStoreId, Id objIdOrUploadId, int seqNo, String retrievalName) {
        // Unlike upload files, inbound files keep the extension of retrievalName and use the plain
        // "C" prefix.
        return getInboundDirPath(rootDirPath) + File.separator +
            FileStoreUtil.getFilename(objStoreId, objIdOrUploadId, 
                    seqNo, FileStoreUtil.getExtension(retrievalName), FILE_AND_DIR_PREFIX);
    }

    static String getElementFilePath(String rootDirPath, 
            Id objStoreId, Id objId, int seqNo, String retrievalName, 
            int structType, int dirsPerLevel, int bitsPerSlice) {
        // The element directory path and the file name are joined here with no separator added.
        return getElementDirPath(rootDirPath, 
                objId, structType, dirsPerLevel, bitsPerSlice) +
            FileStoreUtil.getFilename(objStoreId, objId, 
                    seqNo, FileStoreUtil.getExtension(retrievalName), FILE_AND_DIR_PREFIX);
    }

    static String getElementDirPath(String rootDirPath, 
            Id objId, int structType, int dirsPerLevel, int bitsPerSlice) {
        return FileStoreUtil.getFilePath(rootDirPath,
                objId, structType, dirsPerLevel, bitsPerSlice, FILE_AND_DIR_PREFIX);
    }

    static String getGarbageDirPath(String rootDirPath) {
        return rootDirPath + File.separator + "outbound";
    }

    static String getBuddyFilePath(String rootDirPath, 
            Id objStoreId, Id objIdOrUploadId, int seqNo, 
            int structType, int dirsPerLevel, int bitsPerSlice) {
        // A buddy file goes in the same hashed directory as the element for the same id, with the
        // "CB" prefix and no extension.
        return getElementDirPath(rootDirPath, 
                objIdOrUploadId, structType, dirsPerLevel, bitsPerSlice) +
            FileStoreUtil.getFilename(objStoreId, objIdOrUploadId, 
                    seqNo, null, BUDDY_FILE_PREFIX);
    }

    static String getPCHServerCategory(String areaName) {
        return ("ContentCacheArea: " + areaName);
    }

    static Id safeGetServerSiteId() {
        // On any failure this returns null instead of throwing, so callers must handle a null site
        // id.
        Id siteId = null;
        try {
            siteId = GCDHelper.getServerSiteId();
        } catch (Throwable t) {
            logger.error("Problem determining site of server.", t);
        }
        return siteId;
    }

    static RandomAccessFile reopenFileAsWritable(File file, RandomAccessFile raf) {
        RandomAccessFile newRaf = null;
        try {
            // The writable handle is opened before the old one is closed. If the open fails, the
            // caller's read-only handle stays open and the IOException is wrapped in an
            // EngineRuntimeException.
            newRaf = new RandomAccessFile(file, WRITABLE_FILE_MODE);
            raf.close();
            raf = newRaf;
            // Clearing newRaf keeps the finally block from closing the handle being returned. If
            // raf.close() fails, newRaf is still set and gets closed there.
            newRaf = null;
            return raf;
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, 
                    ExceptionContext.CONTENT_CACHE_REOPEN_CONTROL_FILE_WRITABLE, null);
        } finally {
            if (newRaf != null) {
                try {
                    newRaf.close();
                } catch (Throwable t) {
                    logger.warn("Problem closing control file after failing to open it as writable.", t);
                }
            }
        }
    }

    static String getShortRetrievalNameFromExtension(String ext) {
        // This builds a throwaway name that carries only the extension, for code that takes a
        // retrieval name. A null or empty extension yields "".
        if (ext != null && ext.length() != 0) {
            return "dummy" + '.' + ext;
        } else {
            return "";
        }
    }

    static boolean parseFileName(String name, ParsedFileInfo parsedFileInfo) {
        // Recognised shapes are the two control names, and names that start with a prefix followed
        // by a 38-character object id. "CD" and "CG" names end with a positive long. All other
        // shapes continue with a 38-character object store id, a '-' and a sequence number.
        // Element names may then add ".ext", and upload names may add "-" plus a long.
        if (name.equalsIgnoreCase(GRANULAR_CONTROL_FILE_NAME)) {
            parsedFileInfo.fileType = PARSEFILE_TYPE_GRANULAR_CONTROL;
            return true;
        } else if (name.equalsIgnoreCase(PRUNE_LRU_LIST_FILE_NAME)) {
            parsedFileInfo.fileType = PARSEFILE_TYPE_PRUNE_LRU_LIST;
            return true;
        }

        int offset = 0;
        int pendingType;
        // The order matters: testing "C" first would take "CB..." as an element and start the id
        // one character too early.
        if (name.startsWith(BUDDY_FILE_PREFIX)) {
            offset += BUDDY_FILE_PREFIX.length();
            pendingType = PARSEFILE_TYPE_BUDDY;
        } else if (name.startsWith(DELETING_FILE_PREFIX)) {
            offset += DELETING_FILE_PREFIX.length();
            pendingType = PARSEFILE_TYPE_DELETING;
        } else if (name.startsWith(GARBAGE_FILE_PREFIX)) {
            offset += GARBAGE_FILE_PREFIX.length();
            pendingType = PARSEFILE_TYPE_GARBAGE;
        } else if (name.startsWith(UPLOAD_FILE_PREFIX)) {
            offset += UPLOAD_FILE_PREFIX.length();
            pendingType = PARSEFILE_TYPE_UPLOAD;
        } else if (name.startsWith(FILE_AND_DIR_PREFIX)) {
            offset += FILE_AND_DIR_PREFIX.length();
            pendingType = PARSEFILE_TYPE_ELEMENT;
        } else {
            return false;
        }
        
        // Each successful id extraction moves the offset by 38, since extractIdStr returns only
        // fixed-length strings.
        parsedFileInfo.objectIdStr = extractIdStr(name, offset);
        if (parsedFileInfo.objectIdStr == null) {
            return false;
        }
        offset += parsedFileInfo.objectIdStr.length();

        if (pendingType == PARSEFILE_TYPE_DELETING || 
            pendingType == PARSEFILE_TYPE_GARBAGE) {
            // The rest of the name must be a long greater than zero. An empty or non-numeric rest
            // becomes -1 and is rejected.
            String longStr = name.substring(offset);
            long value;
            try {
                value = Long.parseLong(longStr);
            } catch (NumberFormatException e) {
                value = -1;
            }
            if (value <= 0) {
                return false;
            }
            parsedFileInfo.fileType = pendingType;
            return true;
        }

        parsedFileInfo.objectStoreIdStr = extractIdStr(name, offset);
        if (parsedFileInfo.objectStoreIdStr == null) {
            return false;
        }
        offset += parsedFileInfo.objectStoreIdStr.length();

        // A '-' must follow the store id directly. A name that ends right after the id is rejected
        // without an index error.
        if (offset >= name.length() || name.charAt(offset) != '-') {
            return false;
        }
        offset++;

        int uploadOffsetDashPos;
        // The search starts after the dash, so only a dot in the sequence part counts. Any such
        // dot is rejected for every type except elements.
        int dotPos = name.indexOf('.', offset);
        int numPos = -1;
        uploadOffsetDashPos = -1;
        if (dotPos > 0) {
            if (pendingType != PARSEFILE_TYPE_ELEMENT) {
                return false;
            }
            numPos = dotPos;
        } else if (pendingType == PARSEFILE_TYPE_UPLOAD) {
            // For upload names, a second dash splits the sequence number from a trailing long.
            uploadOffsetDashPos = name.indexOf('-', offset);
            if (uploadOffsetDashPos > 0) {
                numPos = uploadOffsetDashPos;
            }
        }

        String numStr = null;
        if (numPos > 0) {
            numStr = name.substring(offset, numPos);
        } else {
            // With no dot or upload dash, the whole rest must be the sequence number; "5x" fails
            // to parse and is rejected.
            numStr = name.substring(offset);
        }
        try {
            parsedFileInfo.sequenceNumber = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            parsedFileInfo.sequenceNumber = -1;
        }
        if (parsedFileInfo.sequenceNumber < 0) {
            return false;
        }

        // The trailing upload number is only checked to be a valid long; its value is not stored.
        if (pendingType == PARSEFILE_TYPE_UPLOAD && uploadOffsetDashPos > 0) {
            numStr = name.substring(uploadOffsetDashPos + 1);
            try {
                Long.parseLong(numStr);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (dotPos > 0) {
            // The extension is everything after the first dot, so "a.tar.gz" gives "tar.gz".
            parsedFileInfo.extension = name.substring(dotPos + 1);
        } else {
            parsedFileInfo.extension = null;
        }
        // fileType is set only on success. On a false return, the id fields may still hold values
        // from this call.
        parsedFileInfo.fileType = pendingType;
        return true;
    }

    private static String extractIdStr(String s, int offset) {
        String idstr = null;
        try {
            // The length is checked up front, so names too short for 38 characters return null.
            // Id.isId then decides whether the slice is a valid id.
            if (s.length() < offset + 38) {
                return null;
            }
            idstr = s.substring(offset, offset + 38);
            if (!Id.isId(idstr)) {
                idstr = null;
            }
        } catch (IndexOutOfBoundsException e) {
            idstr = null;
        }
        return idstr;
    }

    /**
     * Result holder for parseFileName, which writes its private fields directly. Callers read it
     * through the getters, and should do so only after a true return.
     */
    static class ParsedFileInfo {
        private int fileType;
        private String objectStoreIdStr;
        private String objectIdStr;
        private int sequenceNumber;
        private String extension;

        int getFileType() {
            return fileType;
        }
        String getObjectStoreIdStr() {
            return objectStoreIdStr;
        }
        String getObjectIdStr() {
            return objectIdStr;
        }
        int getSequenceNumber() {
            return sequenceNumber;
        }
        String getExtension() {
            return extension;
        }
    }
}
