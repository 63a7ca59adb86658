/*
 * Builds file paths for stored content and compares a candidate file with its source.
 * computeLocation turns an id's bytes into one subdirectory index per level, and getFilepath,
 * getRetentionFilepath and computePath join a root, those indexes with a prefix, and a file name
 * into a path. identicalContent checks a target file against source content and deletes the target
 * when they differ. The class holds no fields.
 */
package com.fentanix.engine.content.fcprovider.handlers.filesystem;

import com.fentanix.api.util.Id;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;

/**
 * The FileHelper class encapsulates logic to compute paths and file content.
 */
public class FileHelper {

    public FileHelper() {
    }

    /**
     * Example: root /data, location [0, 3], prefix d, rootFname abc and seqNumber 1 give
     * /data/d0/d3/abc-1 where File.separator is a slash; an empty location puts the file directly
     * under the root.
     */
    public String getFilepath(String rootDirectory, int[] location, String rootFname, int seqNumber, String prefix) {
        StringBuffer b = new StringBuffer();
        b.append(rootDirectory);
        for (int i = 0; i < location.length; i++) {
            b.append(File.separator + prefix + location[i]);
        }
        b.append(File.separator + rootFname + "-" + seqNumber);
        return b.toString();
    }
    
    /**
     * Same layout as getFilepath but ending in the fixed suffix -RET instead of a sequence number,
     * e.g. /data/d0/d3/abc-RET.
     */
    public String getRetentionFilepath(String rootDirectory, int[] location, String rootFname, String prefix) {
        StringBuffer b = new StringBuffer();
        b.append(rootDirectory);
        for (int i = 0; i < location.length; i++) {
            b.append(File.separator + prefix + location[i]);
        }
        b.append(File.separator + rootFname + "-RET");
        return b.toString();
    }
    
    /**
     * Gives the same result as getFilepath, with the file name taken from getRootName(id).
     */
    public String computePath(int[] location, Id id, int seqNum, String rootDirectory, String prefix) {
        // The path is: root-directory/location-1/location-2/.../rootName-seqenceNum.
        StringBuffer b = new StringBuffer();
        b.append(rootDirectory);
        for (int i = 0; i < location.length; i++) {
            b.append(File.separator + prefix + location[i]);
        }
        b.append(File.separator + getRootName(id));
        b.append("-"  + seqNum);
        return b.toString();
    }
    
    /**
     * Adds each signed id byte into one of depth running sums, cycling through them, then reduces
     * each sum to a non-negative index below width. Example: bytes [3, -7, 5] with depth 2 and
     * width 4 give sums [8, -7] and locations [0, 3]. Depth must be at least 1 when the id has
     * bytes, or the cycle indexes an empty array; width 0 divides by zero.
     */
    public int[] computeLocation(Id id, int width, int depth) {
        int[] sums = new int[depth];
        byte[] bytes = id.getBytes();
        for (int i = 0, j = 0; i < bytes.length; i++, j++) {
            // Cycling on the depth of the space used for this storage area.
            if (j >= sums.length) {
                j = 0;
            }
            sums[j] = sums[j] + bytes[i];
        }

        int[] locations = new int[depth];
        for (int i = 0; i < depth; i++) {
            locations[i] = Math.abs(sums[i]) % width;
        }
        return locations;
    }
    
    /**
     * Drops the first character and the last two of the id's string form; a string shorter than
     * three characters makes substring throw.
     */
    public String getRootName(Id id) {
        String sid = id.toString();
        return sid.substring(1, sid.length()-2);
    }
    
    /**
     * Returns false without touching anything when the target is missing. Otherwise a difference
     * in length, in a chunk's byte count or in any byte, or an exception while reading or closing,
     * makes the result false and deletes the target. Two empty files count as identical, since the
     * first read hits end of file with totalBytes 0.
     */
    public boolean identicalContent(Logger log, int readwriteBufferSize, String targetPath, File sourceContent) {
        // Compare two files to determine if they are identical.  The files
        // are considered identical if they have the same length and are the
        // same byte-by-byte.  A target file that differs is deleted.
        File target = new File(targetPath);
        if (!target.exists()) {
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("identicalContent, target file doesn't exist: " + targetPath);
            }
            return false;
        }
        
        boolean identical = true;
        if (target.length() == sourceContent.length()) {
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("identicalContent, target file same length as source: " + targetPath);
            }
            long totalBytes = 0;
            FileInputStream fTarget = null, fSource = null;
            try {
                fTarget = new FileInputStream(target);
                fSource = new FileInputStream(sourceContent);
                byte[] sourceBuffer = new byte[readwriteBufferSize];
                byte[] targetBuffer = new byte[readwriteBufferSize];
                
                while (true) {
                    int i, tBytesRead, sBytesRead;
					// The read method returns the number of bytes read.
                    tBytesRead = fTarget.read(targetBuffer);
					// read returns -1 at end of file; with a zero-size buffer it returns 0, which
					// also ends the loop, so a non-empty target is then reported different and
					// deleted.
					if (tBytesRead > 0) {
                        totalBytes += tBytesRead;
						sBytesRead = fSource.read(sourceBuffer);
                        // Both streams use the same buffer size, and a chunk is only compared when
                        // both reads return the same count; any other count stops the loop as
                        // different.
                        if (sBytesRead != tBytesRead) {
                            identical = false;
                            if (log.isDetailTraceEnabled()) {
                                log.traceDetail("identicalContent, didn't read the same number of bytes " +
                                        "from the source [" + sBytesRead + "] than the target [" + tBytesRead + "]");
                            }
                            break;
                        }
                        for (i=0; i < tBytesRead; i++) {
                            if (targetBuffer[i] != sourceBuffer[i]) {
                                identical = false;
                                if (log.isDetailTraceEnabled()) {
                                    log.traceDetail("identicalContent, source different byte in file: " + targetPath);
                                }
                                break;
                            }
                        }
                        if (!identical) {
                            break;
                        }
                        // Read the next chunk of the file.
                        continue;
                    }
                    
					// The end of the file has been reached.
                    if (totalBytes != target.length()) {
                        // Reached at the target's end of file: the total read must equal
                        // target.length(), which is queried again here.
                        identical = false;
                        if (log.isDetailTraceEnabled()) {
                            log.traceDetail("identicalContent, didn't read expected number of bytes, " +
                                    "read " + totalBytes + ", expected " + target.length());
                        }
                    }
                    break;
                }
            } catch (Exception x) {
                // This is unexpected, reading the files could throw an IOException.
                identical = false;
                log.traceDetail("identicalContent, file compare threw an exception, assume that the file are not identical: " + targetPath);
            } finally {
                try {
					if (fTarget != null) {
                        fTarget.close();
					}
                    if (fSource != null) {
                        fSource.close();
					}
                } catch (Exception x1) {
					// Unexpected, this method shouldn't throw an exception.
                    identical = false;
                    log.traceDetail("identicalContent, closing streams threw an exception, this is unexpected: " + targetPath);
                }
            }
        } else {
            // The files are not the same size, so they definitely are not identical.
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("identicalContent, target file not the same length as source: " + targetPath);
            }
            identical = false;
        }

        if (!identical) {
            // The target file is not the same as the source file, so delete it.
            target.delete();
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("identicalContent, deleted target file: " + targetPath);
            }
            return false;
        } else {
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("identicalContent, target file is identical to source: " + targetPath);
            }
            return true;
        }
    }
}
