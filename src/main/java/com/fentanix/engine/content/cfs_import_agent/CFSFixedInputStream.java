package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CFSFixedInputStream class is the InputStream for a blob of content stored in a
 * CE Object Store.
 * 
 *
 */
public class CFSFixedInputStream extends InputStream {

	private static Logger logger = Logger.getLogger(CFSFixedInputStream.class, SubSystem.CFSImportAgent);

	private Id objId;

	private int seqNo;

	/**
	 * Only the constructor sets this, always to 0, so the seek in initialize does not run.
	 */
	private long initialOffset;

	/**
	 * Referral blob for the content element
	 */
	private byte[] referralBlob;

	/**
	 *  Current position of this stream within the content element
	 */
	private long curPos = 0L;

	/**
	 *  Length of the content element filtered by this input stream
	 */
	private long size = 0L;
	
	/**
	 * The provider is not opened until the first read or skip.
	 */
	private boolean initialized = false;
	
	private FixedContentProvider fcp;
	
	/**
	 * Constructor
	 * 
	 * @param fcp the related FixedContentProvider
	 * @param seqNo the sequence number
	 * @param referralBlob the related blob
	 */
	public CFSFixedInputStream( FixedContentProvider fcp, int seqNo, byte[] referralBlob ) {
		this.fcp  = fcp;
		this.seqNo = seqNo;
		this.initialOffset = 0L;
		this.referralBlob = referralBlob;
	}
	
	/**
	 * toString method returns object information
	 * @return CFSFixedInputStream object information
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer( 256 );

		sb.append( this.getClass().getName() );
		sb.append( "; object=" );
		sb.append( this.objId );
		sb.append( "; seqNo=" );
		sb.append( this.seqNo );
		sb.append( "; initial offset=" );
		sb.append( this.initialOffset );
		return sb.toString();
	}
	
    /**
     * Reads the next byte of data from this input stream.
     * @return the next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException 
	 */
	public int read() throws IOException {
		initialize();
		// A size of 0 from open means empty content; end of stream is reported without calling the
		// provider.
		if( size == 0 ) return -1;
		byte []buf = new byte [1];
		int numRead = fcp.read( buf );
		
		if(numRead <= 0) return -1;
		
		curPos += 1L;
		// Masking keeps a 0xFF byte as 255 rather than -1, which would look like end of stream.
		return buf[0] & 0xff; // return a value of 0-255		
	}

	/**
     * Reads up to byte array size from this input stream. This method blocks
     * until some input is available.
	 */
	public int read(byte[] b) throws IOException {
		initialize();
		if( size == 0 ) return -1;
		if( b.length == 0 ) return 0;
		int numRead = fcp.read( b );
		
		// A provider result of 0 or less becomes -1.
		if (numRead <= 0) return -1;
		curPos += numRead;
		return numRead;		
	}
	
	/**
     * Reads up to len bytes of data from this input stream. This method blocks
     * until some input is available.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		initialize();
		if( size == 0 ) return -1;
		if ( len >= b.length ){
			return read( b );
		} else {
			// Smaller requests go through a temporary buffer of len bytes copied into b at off.
			// For example, off=10 and len=4 fill b[10..13].
			byte[] newBuf = new byte[len];
			int numRead = read( newBuf );
			if (numRead > 0) {
				System.arraycopy(newBuf, 0, b, off, numRead);
			}
			return numRead;						
		}

	}
	
	/**
	 * Skips over and discards n bytes of data from this input stream.
	 * @param n the number of bytes to be skipped.
	 * @return the actual number of bytes skipped. 
	 */
	public long skip( long n ) throws IOException {
		initialize();
		if( size == 0 ) return 0;

		long oldPosition = curPos;
		// Seeks relative to the current position and takes the result as the new absolute
		// position. Example: curPos 100, n 50, seek returns 150, so 50 is reported skipped.
		long newPosition = fcp.seek( n, SeekEnum.CURRENT );

		long skipAmount = newPosition - oldPosition;

		curPos = newPosition;

		logger.traceDetail( "Skipping from byte " + oldPosition + " to byte " + newPosition + ".  Amount skipped=" + skipAmount );

		return skipAmount;
	}
	
	/**
	 * Returns an estimate of the number of bytes that can be read (or
	 * skipped over) from this input stream.
	 * @return always 0
	 */
	public int available() throws IOException {
		// Always 0, so callers cannot use it to size reads.
		return 0;
	}
	
	/**
	 * Closes this input stream by closing its FixedContentProvider
	 * @throws IOException
	 */
	public void close() throws IOException {

		// Nulling fcp makes a second close do nothing.
		if (null != fcp) {
			fcp.close();
			fcp = null;
		}
	}

	/**
	 * Not supported; does nothing
	 * @param readlimit
	 */
	public synchronized void mark(int readlimit) {
	}
	
	/**
	 * Not supported; does nothing
	 * @throws IOException
	 */
	public synchronized void reset() throws IOException {
	}
	
	/**
 	 * Mark and reset are not supported
	 * @return false
	 */
	public boolean markSupported() {
		return false;
	}
	
	/**
	 * Initializes the InputStream
	 */
	private void initialize() {
		if( !initialized ){
			// The returned value is the content size used by the empty-stream checks in read and
			// skip.
			size = fcp.open( referralBlob, seqNo, null );
			if( initialOffset > 0 ) {
				fcp.seek( initialOffset, SeekEnum.CURRENT );
				curPos = initialOffset;
			}			
			initialized = true;
		}
	}
}
