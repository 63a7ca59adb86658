/*
 * Builds absolute file paths for content stored under a root directory. A path is either the root
 * joined with a caller-supplied relative path, or the root joined with a hashed directory path and
 * a file name built from two Ids and a sequence number. Relative paths are checked first so none
 * of their segments can climb out of the root.
 */
package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.FileStoreUtil;
import com.fentanix.engine.content.FilenameHash;

import java.io.File;

class FSBUtil {
    /**
     * Passed to the directory hashing as the prefix of the hashed directory names.
     */
    static final String FSB_DIRECTORY_PREFIX = "S";

    private FSBUtil() {
    }
    
    static String getFullyQualifiedFilename(String rootDirectory, String federatedPath) {
        // The check runs before joining, so a path holding a ".." segment never becomes a file
        // name.
        checkRelativePath(federatedPath);
        String filename = (rootDirectory + File.separator + federatedPath);
        return filename;
    }

    private static void checkRelativePath(String relativePath) {
        if (relativePath == null) {
            return;
        }
        // Splits on both forward and back slashes, and trims each segment, so "a/../b", "a\..\b"
        // and "a/ .. /b" are all rejected, while a name such as "a..b" passes; a null path skips
        // the check.
        String[] segments = relativePath.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].trim().equals("..")) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{relativePath});
            }
        }
    }
    
    static String getFullyQualifiedFilename(String rootDirectory, DirStruct dirStructure, 
            Id contentId, Id deviceId, int seqNum) {
        
        String dirPath = FilenameHash.getRelativePath(contentId, 
            dirStructure.getStructureType(), 
            dirStructure.getDirectoriesPerLevel(), 
            dirStructure.getBitsPerSlice(), FSB_DIRECTORY_PREFIX);

        String filename = FileStoreUtil.getFilename(deviceId, contentId, seqNum, null);
        return (rootDirectory + File.separator + dirPath + filename);
    }

    /**
     * Differs from the method above in using migrationId for both the hashed directory and the
     * first Id of the file name, where that method uses contentId and deviceId.
     */
    static String getFullyQualifiedFilename2(String rootDirectory, DirStruct dirStructure, 
            Id contentId, Id migrationId, int seqNum) {
        
        String dirPath = FilenameHash.getRelativePath(migrationId, 
            dirStructure.getStructureType(), 
            dirStructure.getDirectoriesPerLevel(), 
            dirStructure.getBitsPerSlice(), FSB_DIRECTORY_PREFIX);

        String filename = FileStoreUtil.getFilename(migrationId, contentId, seqNum, null);
        return (rootDirectory + File.separator + dirPath + filename);
    }
}
