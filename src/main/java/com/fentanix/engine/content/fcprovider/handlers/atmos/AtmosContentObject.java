package com.fentanix.engine.content.fcprovider.handlers.atmos;

/**
 * An object stored in Atmos, as created or opened by the adaptor: its object
 * id, the policy and metadata the server reported for it, its length, and the
 * read position while it is open.
 */
public class AtmosContentObject implements java.io.Serializable
{
    private String objectId;
    private String emcPolicy;
    private String emcMeta;
    private long contentLength;
    private long currentPosition = 0;
    private boolean eof = false;
    private boolean isRetentionApplied = false;

    /**
     * @param objectId the Atmos object id
     * @param emcPolicy the policy the server applied (x-emc-policy), may be null
     * @param emcMeta the metadata the server reported (x-emc-meta), may be null
     * @param contentLength the length of the object's content
     */
    public AtmosContentObject(String objectId, String emcPolicy, String emcMeta, long contentLength)
    {
        this.objectId = objectId;
        this.emcPolicy = emcPolicy;
        this.emcMeta = emcMeta;
        this.contentLength = contentLength;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public long getCurrentPosition()
    {
        return currentPosition;
    }

    /**
     * Advances the read position by the bytes just read.
     */
    public void bumpCurrentPosition(int bytesRead)
    {
        currentPosition += bytesRead;
    }

    /**
     * Moves the read position forward, at most to the end of the content.
     *
     * @return the number of bytes skipped
     */
    public long skip(long bytes)
    {
        if (bytes <= 0)
            return 0;
        long skipped = Math.min(bytes, contentLength - currentPosition);
        currentPosition += skipped;
        if (currentPosition >= contentLength)
            eof = true;
        return skipped;
    }

    public boolean atEOF()
    {
        return eof;
    }

    public void setEOF()
    {
        eof = true;
    }

    public boolean getIsRetentionApplied()
    {
        return isRetentionApplied;
    }

    public void setIsRetentionApplied(boolean isRetentionApplied)
    {
        this.isRetentionApplied = isRetentionApplied;
    }

    public String toString()
    {
        return objectId + " (length=" + contentLength + ", policy=" + emcPolicy + ", meta=" + emcMeta + ")";
    }
}
