/*
 * Stand-in for the archive server web client's hit. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * A document of an application group. A file named by the document id is a document of one
 * segment; a folder named by it holds the segments as files, in name order. A document without
 * segments has type 'N' (no content); others have type 'U'.
 */
public class ODHit {
    private final ODApplicationGroup group;
    private final String docId;
    private final File location;
    private final File[] segments;

    ODHit(ODApplicationGroup group, String docId) throws ODException {
        this.group = group;
        this.docId = docId;
        if (docId == null || docId.length() == 0 || docId.contains("/") || docId.contains("\\") || docId.startsWith(".")
                || docId.equals("group.properties") || docId.equals("holds.properties")) {
            throw new ODException(ODException.BAD_PARAMETER, "bad document id: " + docId);
        }
        this.location = new File(group.dir, docId);
        if (location.isFile()) {
            segments = new File[] {location};
        } else if (location.isDirectory()) {
            File[] f = location.listFiles();
            segments = f == null ? new File[0] : f;
            Arrays.sort(segments);
        } else {
            throw new ODException(ODException.NO_DOCUMENT, "no document " + docId + " in application group " + group.getName());
        }
    }

    public String getDocId() {
        return docId;
    }

    public String getApplGrpName() {
        return group.getName();
    }

    public String getApplName() {
        return group.getName();
    }

    public String getDocLocation() {
        return location.getPath();
    }

    public String getDocumentName() {
        return segments.length == 0 ? docId : segments[0].getName();
    }

    public char getDocType() {
        return segments.length == 0 ? 'N' : 'U';
    }

    public String getMimeType() {
        String m = segments.length == 0 ? null : URLConnection.guessContentTypeFromName(segments[0].getName());
        return m == null ? "application/octet-stream" : m;
    }

    public boolean isLargeObject() {
        return segments.length > 1;
    }

    public int getNumSegments() {
        return segments.length;
    }

    public ODHitProperties getProperties() {
        long n = 0L;
        for (File f : segments) {
            n += f.length();
        }
        return new ODHitProperties(n);
    }

    /**
     * The first segment.
     */
    public byte[] retrieve(String viewer) throws ODException {
        return retrieveSegment(0);
    }

    /**
     * Writes the first segment to the file.
     */
    public void retrieve(String viewer, String filename) throws ODException {
        retrieveSegment(0, filename);
    }

    /**
     * The segment with the 0-based index.
     */
    public byte[] retrieveSegment(int index) throws ODException {
        try {
            return Files.readAllBytes(segment(index).toPath());
        } catch (IOException e) {
            throw new ODException(ODException.IO_FAILED, "cannot read segment " + index + " of " + docId + ": " + e);
        }
    }

    /**
     * Writes the segment with the 0-based index to the file.
     */
    public void retrieveSegment(int index, String filename) throws ODException {
        try {
            Files.copy(segment(index).toPath(), new File(filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ODException(ODException.IO_FAILED, "cannot write segment " + index + " of " + docId + " to " + filename + ": " + e);
        }
    }

    private File segment(int index) throws ODException {
        if (index < 0 || index >= segments.length) {
            throw new ODException(ODException.NO_DOCUMENT, "document " + docId + " has no segment " + index);
        }
        return segments[index];
    }

    public String toString() {
        return group.getName() + "/" + docId;
    }
}
