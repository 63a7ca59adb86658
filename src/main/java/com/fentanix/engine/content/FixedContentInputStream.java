package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content Engine internal.
 * InputStream wrapper object that logs information and invokes a Content Provider.
 */
public class FixedContentInputStream extends InputStream
{
    /** P8 logger */
    private static final Logger logger = Logger.getLogger(FixedContentInputStream.class,
        SubSystem.ContentStorage);
    
    /** parent fixed-content area */
    private FixedContentArea fxca;
    
    /** document object ID */
    private Id objId;
    
    /** class object ID */
    private Id classId;
    
    /** content element seq no */
    private int seqNo;
    
    /** initial offset to seek to before reads begin */
    private long initialOffset;
    
    /** current index within element */
    private long curPos;
    
    /** size passed back from open method */
    private long size;
    
    /** referral metadata */
    private byte[] referralBlob;
    
    /** metadata about element we're reading */
    private ContentElementInfo cei;
    
    /** size of the read buffer */
    private int readBufSize = -1;
    
    /** provider extension for files */
    private FixedContentProvider fcp;

    /**
     * Set once a skip or an initial offset has been seen; enables the
     * close checks in shouldClose().
     */
    private static volatile boolean clusterDetected = false;
    
    /**
     * Constructor
     * @param fxca Fixed content area
     * @param objId Document ID
     * @param classId Class ID
     * @param cei Content Element Info
     * @param offset Offset where we should start reading
     * @param referralBlob Referral data if any
     */
    protected FixedContentInputStream(FixedContentArea fxca,
                                      Id objId,
                                      Id classId,
                                      ContentElementInfo cei,
                                      long offset, 
                                      byte[] referralBlob)
    {
        // Nothing is opened here; initialize() obtains and opens the provider lazily on the first
        // call that needs it.
        this.curPos = 0;
        this.size = 0;
        this.fxca = fxca;
        this.objId = objId;
        this.classId = classId;
        this.cei = cei;
        // cei must be non-null.
        this.seqNo = cei.getElementSeqNo();
        this.initialOffset = offset;
        this.referralBlob = referralBlob;
    }
    
    /**
     * Prints out interesting data about this stream.
     * @return string describing the stream.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append(this.getClass().getName());
        sb.append("; saId=");
        sb.append(fxca.getStorageAreaId());
        sb.append("; object=");
        sb.append(objId);
        sb.append("; seqNo=");
        sb.append(seqNo);
        sb.append("; initial offset=");
        sb.append(initialOffset);
        return sb.toString();
    }
    
    /**
     * Reads one byte of data.
     * @return int the value of the byte read, or -1 if at the end of the file.
     */
    @Override
    public int read() throws IOException
    {
        // A size of 0 means end of content; the unknown-size marker -2 still reads through the
        // provider.
        initialize();
        if (size == 0) // eof
        {
            return -1;
        }
        
        // fcp.read() returns number of bytes read and fills the buffer
        byte[] buf = new byte[1];
        int numRead = fcp.read(buf);
        if (numRead <= 0) // eof
        {
            return -1;
        }
        // curPos counts the bytes delivered so shouldClose() can compare it with size.
        curPos++;
        return buf[0] & 0xFF; // mask to get the unsigned byte value
    }
    
    /**
     * Reads up to b.length bytes into the buffer.
     * @param b the buffer in which to store the bytes. 
     * @return the actual number of bytes read or -1 if at the end of the file.
     */
    @Override
    public int read(byte[] b) throws IOException
    {
        initialize();
        if (size == 0) // eof
        {
            return -1;
        }
        
        // Kept so shouldClose() can predict whether the next read of the same size reaches the
        // end. The single-byte read() leaves it unchanged.
        readBufSize = b.length;
        int numRead = fcp.read(b);
        if(logger.isDetailTraceEnabled()) {
            logger.traceDetail("FixedContentInputStream.read: buffer.length=" + b.length + "; numRead=" + numRead);
        }
        if (numRead <= 0) // eof
        {
            return -1;
        }
        curPos += numRead;
        return numRead;
    }
    
    /**
     * Reads a specified number of bytes from a file.
     * The behavior is not guaranteed if the number of bytes read start at
     * data[offset] and continue for amountToRead bytes.  Use with caution.
     * 
     * If this method is called to read a partial buffer the data will be 
     * read using the other raw read method and then the data will be
     * copied into this buffer.
     *  
     * @param b
     * @param startOffset 
     * @param amountToRead 
     * @return the actual number of bytes read.
     */
    @Override
    public int read(byte[] b, int startOffset, int amountToRead) throws IOException
    {
        if (amountToRead == 0)
        {
            return 0;
        }
        initialize();
        if (size == 0) // eof
        {
            return -1;
        }
        
        // The InputStream contract requires startOffset + amountToRead <= b.length, so this branch
        // covers every non-zero offset. fcp.read takes no offset, hence the copy into b.
        if (amountToRead < b.length) {
            byte[] smallBuff = new byte[amountToRead];
            int numRead = read(smallBuff);
            if(logger.isDetailTraceEnabled()) {
                logger.traceDetail("FixedContentInputStream.read: buffer.length=" + b.length + "; startOffset=" + startOffset + "; amountToRead=" + amountToRead + "; numRead=" + numRead);
            }
            if(numRead > 0) System.arraycopy(smallBuff, 0, b, startOffset, numRead);
            return numRead;
        // if we didn't read a partial buffer we can just fill this and return
        } else {
            // Here amountToRead equals b.length, which forces startOffset to 0, so filling all of
            // b matches the request.
            return read(b);
        }
    }
    
    /**
     * Skips forward in the content element.
     * @return number of bytes skipped
     */
    @Override
    public long skip(long toMove) throws IOException
    {
        // A skip enables the special close handling for further reads.
        if (!clusterDetected)
        {
            // The flag is static: one skip on any stream turns the checks on for all streams, and
            // nothing here turns them off.
            clusterDetected = true;
        }

        initialize();
        if (size == 0) // eof
        {
            return 0L;
        }

        long oldPosition = curPos;
        // The seek is relative to the current position and returns the new absolute position.
        // Callers must use the returned amount, not toMove.
        long newPosition = fcp.seek(toMove, SeekEnum.CURRENT);
        long skipAmount = newPosition - oldPosition;
        curPos = newPosition;
        logger.traceDetail("Skipping from byte " + oldPosition + " to byte " + newPosition + ".  Amount skipped=" + skipAmount);
        return skipAmount;
    }
    
    /**
     * Returns the number of bytes available to read.
     * @return always 0
     */
    @Override
    public int available()
        throws IOException
    {
        // Always 0, so callers cannot use it to detect end of content.
        return 0;
    }
    
    /**
     * Closes the input stream.
     */
    @Override
    public void close () throws IOException
    {
        // fcp is nulled after release so a second close does nothing; a later read reopens the
        // provider through initialize().
        if (null != fcp)
        {
            fcp.close();
            fxca.releaseProvider(fcp);
            fcp = null;
        }
    }
    
    /**
     * Returns whether the receiver should be closed if there is a content skip
     * scenario where content should not be read further.
     * 
     * @return boolean true if the underlying stream should be closed.
     */
    public boolean shouldClose()
    {
        // We can skip other checks if no skip has been seen.
        if (!clusterDetected)
        {
            return false;
        }

        /*
         * If the size is known and the next read will reach the total size
         * of the element, then we return true.
         */
        if (size != FixedContentProvider.FCP_SIZE_NOT_AVAIL_ON_OPEN)
        {
            // Example: size 1000, curPos 900 and readBufSize 100 give 1000 >= 1000, so the stream
            // should close. readBufSize stays -1 until read(byte[]) is called, which disables this
            // check.
            if ((readBufSize > 0) && (curPos + readBufSize >= size))
            {
                return true;
            }
        }

        // Check with the content provider.
        if (fcp != null)
        {
            // When the size is unknown, or the end is not yet near, the provider decides.
            return fcp.checkMustCloseAtEndOfRead();
        }
        return false;
    }
    
    /**
     * Confirm whether the Content Element has a known size. If not, the caller
     * can't call size() on this method.
     * 
     * @return boolean size supported
     */
    public boolean sizeSupported()
    {
        // ensure initialized
        initialize();
        
        // A size of -2 from the provider's open marks an unknown size.
        if (size != FixedContentProvider.FCP_SIZE_NOT_AVAIL_ON_OPEN)
        {
            return true;
        }
        return false;      
    }
    
    /**
     * Provide the size of the content element if it is known.
     * 
     * @return long size
     */
    public long size()
    {
        // ensure initialized
        initialize();
        
        // Returns -2 when the size is unknown; check sizeSupported() first.
        return size;
    }
    
    /**
     * Marks are not supported.
     */
    @Override
    public boolean markSupported()
    {
        // mark and reset below are no-ops, consistent with this.
        return false;
    }
    
    /**
     * No-op.
     */
    @Override
    public synchronized void mark(int readlimit) {}
    
    /**
     * No-op.
     */
    @Override
    public synchronized void reset()
        throws IOException
    {
        // no op
    }
    
    /**
     * Initialize this instance on first call requiring an open file.
     */
    private void initialize()
    {
        if(null == fcp)
        {
            // set up referral data to pass to provider obtain method
            fcp = fxca.getProvider();
            if(referralBlob == null)
            {
              // When no referral is passed in, it is looked up from the object id.
              referralBlob = fxca.getReferralFromObjId(objId);
            }
            
            // invoke provider open method with referral data
            size = fcp.open(referralBlob, seqNo, null);
            
            // make sure size is what we expect it to be based on catalog
            if(size != FixedContentProvider.FCP_SIZE_NOT_AVAIL_ON_OPEN) {
              // a size mismatch is logged as a warning
              if(cei.isTransfer() && !cei.isFederated()) {
                // Compressed elements are checked against their compressed size.
                long elementSize = ( cei.isCompressed() ? cei.getCompressedSize() : cei.getContentSize());
                if(elementSize != size) {
                  EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.CONTENT_CA_READ_FAILED, 
                      new Object[] { objId }, ExceptionContext.CONTENT_READ_INCORRECT_NUM_BYTES,
                      new Object[] { String.valueOf(size), String.valueOf(elementSize)});
                  // The mismatch is only logged; reading continues with the provider's size.
                  logger.warn("FixedContentInputStream: possible read failure from " + fcp, ert);
                }
              }
            }
            
            // skip to requested initial offset before returning
            if ( initialOffset > 0 )
            {
                // An initial offset enables the special close handling as well.
                if (!clusterDetected)
                {
                    clusterDetected = true;
                }
                // The provider was just opened, so this CURRENT seek is measured from where open
                // left it, and curPos is set to match.
                fcp.seek(initialOffset, SeekEnum.CURRENT);
                curPos = initialOffset;
            }
        }
    }
}
