package com.fentanix.engine.content.fcprovider.cmod;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.ibm.edms.od.ODConstant;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Object to contain the information about a document in Content Manager OnDemand.
 * This includes the legacy APIs "context" object for the document (if it is still open).
 * It also has a reference to the content object. Or if there is no content, a flag indicating
 * as much.
 * 
 */
public class CMODDoc {
	private static final Logger logger = Logger.getLogger(CMODDoc.class, SubSystem.FixedContentProvider);
	// Arbitrary value when we don't know the size of a CMOD document. We just need to make it non-zero
	// so we can distinguish an object with a document from objects without.
	static final long UNKNOWN_CONTENT_LENGTH = 1;
	/** ID associated with the content ADK property object ID */
	private Id objectId = null;
	/** AP Group this doc is assigned to */
	private int apGroupId = 0;
	/** CMOD's ID, computed by OnDemand */
	private String docid = null;
	/** Object returned from the hit list query */
	private Object hit = null;
	/** Does this document have content for this document */
	private boolean hasContent = false;
	/** Viewer to use to render the document */
	private String viewer = null;
	/** Large objects (within segments) take another step when seeking the content */
	private boolean largeObject = false;
	/** size of the CMOD document, which is actually the first segment of a large document */
	private long contentLength = 0;
	/**
	 * Flag to indicate when its been determined that we are at the end of the stream, regardless
	 * if hasContent is true or not.
	 */
	private boolean endOfStream = false;
	/** True once content has been buffered, either in memory or in a segment file */
	private boolean contentRetrieved = false;
	/** All the content is stored in one place */
	private byte[] content = null;
	/** offset into the current content or segment */
	private int currentOffset = 0;
	/** offset into the content stream for the entire document */
	private long documentOffset = 0;
	/** counter incremented for each segment */
	private int currentSegment = 0;
	/** number of segments */
	private int segmentCount = 0;
	/** temp file name of the current segment */
	private String filename = null;
	/** temp file representing the current segement */
	private File contentFile = null;
	/** InputStream to read the segment file */
	private DataInputStream contentStream = null;
	/** True if the end of the segment file has been reached */
	private boolean endOfContentFile = false;
	/** Number of times to try to open the segment file */
	private int segmentFileRetryAttempts = 0;
	/** Number of milliseconds to wait between attempts to open the segment file */
	private int segmentFileSleepDuration = 0;
	
	protected CMODDoc(int apGroupId, String docid, String viewer, 
			int segmentFileRetryAttempts, int segmentFileSleepDuration) {
		this.apGroupId = apGroupId;
		this.docid = docid;
		// A null viewer falls back to ODConstant.NATIVE, so getViewer never returns null.
		if (viewer == null) {
			this.viewer = ODConstant.NATIVE;
		}
		else {
			this.viewer = viewer;
		}
		this.segmentFileRetryAttempts = segmentFileRetryAttempts;
		this.segmentFileSleepDuration = segmentFileSleepDuration;
	}
	
	/**
	 * Initialize the Id object.
	 * 
	 * @param objectId
	 */
	protected void setObjectId(Id objectId) {
		this.objectId = objectId;
	}
	/** 
	 * Set the hit object returned from enumerating the DocGroup
	 * @param hit
	 */
	protected void setHit(Object hit, boolean hasContent, boolean largeObject) {
		this.hit = hit;
		this.hasContent = hasContent;
		this.largeObject = largeObject;
		// A non-zero length marks that this object refers to a document, even before its real size
		// is known.
		contentLength = UNKNOWN_CONTENT_LENGTH;
		segmentCount = 1;
		// A hit without content has nothing to read, so the stream is marked ended at once.
		if (hasContent == false) {
			endOfStream = true;
		}
	}
	/** 
	 * Set the number of segments of this large document. Note that the content held by this
	 * object is the first segment.
	 * 
	 * @param count - number of segments
	 */
	protected void setSegmentCount(int count) {
		// A count of zero is treated as a single segment
		if (count == 0) {
			segmentCount = 1;
		}
		else {
			segmentCount = count;
		}
		// The segment already held is counted as the first one, so moreSegments is true only while
		// segments after it remain.
		currentSegment = 1;
	}
	
	/**
	 * Set the content held in memory.
	 * 
	 * @param content
	 */
	protected void setContent(byte[] content) {
		this.content = content;
		// content must not be null. Reading restarts at offset 0 of the new buffer.
		this.contentLength = content.length;
		contentRetrieved = true;
		currentOffset = 0;
	}
	
	/**
	 * construct the name which will be used to store this segment. 
	 * 
	 * @param rootDirectory
	 * @param segment
	 * @return the generated file name
	 */
	protected String generateFilename(String rootDirectory, int segment) {
		// This closes and deletes any earlier segment file first. setObjectId must have been
		// called, since its value forms part of the name.
		closeCurrentFile();
		this.filename = rootDirectory + 
			File.separator + "FN" + Id.createId().toString() + objectId.toString();
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("generated temp CMOD segment file: " + toString());
		}
		return filename;
	}
	
	/**
	 * For larger documents, set up the contentFile and open a stream on it, but don't retrieve any data.	 
	 */
	protected void setContentFile() {	
		// Save for later use....
		String fn = this.filename;
		// Deal with leftovers from previous copies
		closeCurrentFile();	
		// Restore
		this.filename = fn;
		this.contentFile = new File(filename);
		// File.length gives 0 when the file does not exist yet, so contentLength can be 0 here
		// even though the stream opens later in the retry loop.
		this.contentLength = contentFile.length();
		contentRetrieved = true;
		currentOffset = 0;
		endOfContentFile = false;
		int retryAttempts = segmentFileRetryAttempts;
		long sleepDuration = segmentFileSleepDuration;
		// Each pass makes one open attempt. The exception is thrown straight after the last failed
		// attempt, with no sleep. For example, 3 attempts with a 500 ms wait sleeps at most twice,
		// about 1000 ms in all.
		while (retryAttempts > 0) {
			retryAttempts--;
			try {		
				FileInputStream fs = new FileInputStream(contentFile);
				contentStream = new DataInputStream(fs);
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("opened segment file: " + filename);
				}
				break;
			}
			catch (IOException e) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("attempt " + retryAttempts + " failed to open segment file: " + filename);
				}
				if (retryAttempts == 0) {
			        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TEMP_FILE_OPERATION_FAILED, null,
			        		ExceptionContext.CONTENT_FCP_CMOD_OPEN_SEGMENT_FILE,
			        		new Object[] { filename, new Integer(apGroupId), docid, new Integer(currentSegment) });
				}
				try {
					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail("sleeping " + sleepDuration + " to wait for the file: " + filename);
					}
					// A failed or interrupted sleep is only traced, and the remaining attempts
					// still run.
					Thread.sleep(sleepDuration);
				}
				catch (Throwable t) { logger.traceDetail("Sleep threw an exception, ignored: " + t.getLocalizedMessage()); }
			}
		}
	}
	
	
	/**
	 * Advance the counter to the next segement. Normally done when the caller
	 * wants to retrieve more content. 
	 * 
	 * @param resetContent
	 * 		true if the content should be reset, false otherwise.
	 * 
	 */
	protected void advanceSegment(boolean resetContent) {
		currentSegment++;
		// With resetContent false, the buffer, offset and open segment file stay as they were.
		// Only the counter moves.
		if (resetContent) {
			content = null;
			contentLength = 0;
			contentRetrieved = false;
			currentOffset = 0;
		}
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("advanced to segment " + currentSegment +
					", resetContent=" + resetContent);
		}
	}
	
	/**
	 * Called when the caller would like to copy more bytes from the content (in memory or
	 * in the segment file) to the target byte array. Note that this does not check for a
	 * buffer under run. Returns the actual number of bytes read/copied.
	 * 
	 * @param target
	 * @param targetOffset
	 * @return number of bytes read/copied
	 */
	protected int copyBytes(byte[] target, int targetOffset) {
		boolean islog = logger.isDetailTraceEnabled();
		if (islog) {
			logger.traceDetail("copyBytes, currentOffset: " + currentOffset +
				", target.length: " + target.length +
				", targetOffset: " + targetOffset);
		}
		// Working from a temp file, not an object in memory
		if (contentFile != null) {
			// targetOffset must not exceed target.length. When they are equal, 0 bytes are
			// requested and 0 are returned.
			int bytesRequested = target.length - targetOffset;		
			try {
				int bytesRead = contentStream.read(target, targetOffset,bytesRequested);
				// At end of file this reports 0 bytes rather than -1 and records endOfContentFile.
				// A read can also return fewer bytes than requested, so callers must loop on the
				// count returned.
				if (bytesRead < 0) {
					bytesRead = 0;
					endOfContentFile =true;
					if (islog) {
						logger.traceDetail("end of segment file");
					}
				}
				currentOffset += bytesRead;
				// setting the offset into the entire document
				documentOffset += bytesRead;
				if (islog) {
					logger.traceDetail("read/copied " + bytesRead + " bytes to callers buffer");
				}
				return bytesRead;
			}
			catch (IOException e) {
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_TEMP_FILE_OPERATION_FAILED, null ,
		        		ExceptionContext.CONTENT_FCP_CMOD_READ_SEGMENT_FILE,
		        		new Object[] { filename, new Integer(apGroupId), docid, new Integer(currentSegment) });
			}		
		}
		// When working from a buffer already in memory, 
		else {
			// For example, with 100 bytes held, currentOffset at 40, a 50 byte target and
			// targetOffset at 20, 60 bytes remain but only 30 fit. So 30 are copied and
			// currentOffset becomes 70. With no content held, 0 is copied.
			int copyLength = getBytesRemaining();
			// Callers buffer is smaller than the content we have, pick the smaller value and return
			if (copyLength > target.length - targetOffset) {
				copyLength = target.length - targetOffset;
			}
			System.arraycopy(this.content, currentOffset, target, targetOffset, copyLength);
			currentOffset += copyLength;
			// setting the offset into the entire document
			documentOffset += copyLength;
			if (islog) {
				logger.traceDetail("copied " + copyLength + " bytes to callers buffer");
			}
			return copyLength;
		}
	}
	
	protected void closeCurrentFile() {
		if (this.contentStream != null) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("close segment stream");
			}			
			try { contentStream.close(); }
			catch (IOException e) { throw new RuntimeException("failed to close input stream", e); }
			contentStream = null;
		}
		// The temp segment file is deleted here as well as closed, so it cannot be read again
		// after this call.
		if (contentFile != null) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("delete segement file: " + filename);
			}
			contentFile.delete();
			contentFile = null;
			filename = null;
		}		
	}
	protected Object getHit() {
		return hit;
	}
	protected String getDocid() {
		return docid;
	}
	protected int getApGroupId() {
		return apGroupId;
	}
	protected boolean isEndOfStream() {
		return endOfStream;
	}
	protected boolean isContentBuffered() {
		return contentRetrieved; 
	}
	protected int getCurrentSegment() {
		return currentSegment;
	}
	protected boolean moreSegments() {
		if (segmentCount > currentSegment) {
			return true;
		}
		return false;
	}
	protected void setEndOfStream() {
		endOfStream = true;
	}
	protected long getContentSize() {
		// This always returns UNKNOWN_CONTENT_LENGTH, whatever contentLength holds.
		return UNKNOWN_CONTENT_LENGTH;
	}
	protected String getViewer() {
		return viewer;
	}
	protected long getDocumentOffset() {
		return documentOffset;
	}
	protected Id getObjectId() {
		return this.objectId;
	}
	public String toString() {
		StringBuffer s = new StringBuffer(1024);
		s.append("CMODDoc apGroupId: " + this.apGroupId);
		s.append(", docid: " + this.docid);
		s.append(", hasContent: " + this.hasContent);
		s.append(", largeObject: " + largeObject);
		s.append(", contentLength: " + contentLength);
		if (this.content == null)
		s.append(", content: null");
		else
		s.append(", content: " + this.content.length);
		s.append(", endOfStream: " + this.endOfStream);
		s.append(", contentRetrieved: " + this.contentRetrieved);
		s.append(", currentOffset: " + this.currentOffset);
		s.append(", documentOffset: " + this.documentOffset);
		s.append(", currentSegment: " + this.currentSegment);
		s.append(", segmentCount: " + this.segmentCount);
		s.append(", filename: " + this.filename);
		s.append(", endOfContentFile: " + this.endOfContentFile);
		if (this.contentFile == null)
		s.append(", contentFile: null");
		else
		s.append(", contentFile: " + this.contentFile.toString());
		if (this.contentStream == null)
		s.append(", contentStream: null");
		else
		s.append(", contentStream: " + this.contentStream.toString());
		return s.toString();
	}
	
	/**
	 * Return the number of bytes held in the buffer/content that have yet to have
	 * been copied to a user supplied buffer. The callers buffer may be smaller,
	 * the caller has to factor that in.
	 * 
	 * @return
	 * 		number of bytes remaining in the buffer
	 */
	private int getBytesRemaining() {
		// Offsets are only meaningful once content is set. No buffer means nothing is left to
		// copy.
		if (content == null) {
			return 0;
		} 
		return content.length - currentOffset;
	}
}
