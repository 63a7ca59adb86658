/*
 * Tracks a piece of stored content by its relative path and total size, along with a forward-only
 * read cursor. A size above zero starts the cursor at 0; any other size starts it at EOF (-1).
 * advance moves the cursor forward and switches it to EOF once the end is reached. Serialisation
 * writes only the path and size, so a deserialised instance always starts its cursor again from
 * the beginning.
 */
package com.fentanix.engine.content.fcprovider.handlers.isilon;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IsilonContent implements Externalizable {

    private static final String clsnm = "IsilonContent-";

    private static final Logger logger = Logger
            .getLogger(IsilonContent.class, SubSystem.FixedContentProvider);

    /**
     * -1 marks a cursor that is past the end or has no content; isEOF tests for exactly this
     * value.
     */
    private final static long EOF = -1L;

    private String relPath = null;
    private long contentSize = -1L;
    private long currentPosition = -1L;

    private static final long serialVersionUID = 8826461182804932288L;

    public IsilonContent() {
        super();
    }

    public IsilonContent(String identity, long size) {
        super();
        this.relPath = identity;
        this.contentSize = size;
        // A size of 0 or less means there is nothing to read, so the cursor starts at EOF.
        this.currentPosition = (size > 0 ? 0 : EOF);
    }

    /**
     * Returns how many bytes the cursor actually moved, which is 0 once at EOF.
     */
    public long advance(long bytes) {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "advance");
        }

        long bytesAdvanced = 0;
        if (isEOF()) {
            return bytesAdvanced;
        }
        long newPosition = this.currentPosition + bytes;

        // Only a position strictly before the end stays open. Reaching the end exactly, e.g. size
        // 100, position 90, advance 10, counts as EOF.
        if (newPosition < this.contentSize) {
            bytesAdvanced = bytes;
            this.currentPosition = newPosition;
        }
        else {
            // Clamps to the remaining bytes. With size 100, position 90 and a request for 20, this
            // returns 10 and sets the cursor to EOF.
            bytesAdvanced = this.contentSize - this.currentPosition;
            this.currentPosition = EOF;
        }

        return bytesAdvanced;
    }

    public long size() {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "size");
        }

        return this.contentSize;
    }

    public long currentPosition() {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "currentPosition");
        }

        return this.currentPosition;
    }

    public String getIdentity() {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "getIdentity");
        }

        return relPath;
    }

    public boolean isEOF() {
        return this.currentPosition == EOF;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("relPath=" + this.relPath);
        sb.append(";contentSize=" + this.contentSize);
        sb.append(";currentPosition=" + this.currentPosition);
        return sb.toString();
    }

    /*
     *
     * Externalizable methods
     */

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "readExternal");
        }

        // The fields are read back in the order writeExternal writes them: the path as UTF, then
        // the size as a long.
        this.relPath = in.readUTF();
        this.contentSize = in.readLong();
        // current position starts at 0, or at EOF for empty content
        this.currentPosition = (this.contentSize > 0 ? 0 : EOF);
    }

    public void writeExternal(ObjectOutput out) throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "writeExternal");
        }
        // The cursor is not written, so this order must match readExternal, which resets the
        // cursor.
        out.writeUTF(this.relPath);
        out.writeLong(this.contentSize);
    }

}
