package com.fentanix.engine.cbr.spi;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Input stream that reads the content files of an index request one after another,
 * using file-IO retries.
 */
public class CSEInputStreamImpl extends InputStream
{
	protected static final Logger logger = Logger.getLogger(CSEInputStreamImpl.class, SubSystem.CBR);
	String[] contentFilePaths = null;
	/**
	 * Open streams are keyed by their index in contentFilePaths. close() closes and clears all of
	 * them.
	 */
	HashMap<Integer, InputStream> openInputStreams = new HashMap<Integer, InputStream>();
	int curStream = 0;
	/**
	 * Remaining byte count, computed in init and capped at Integer.MAX_VALUE; every read method
	 * stops once it drops below 1.
	 */
	int available = 0;
    private long fileExistsTime = 0;
    private long fileLengthTime = 0;
    private PerformanceTimer fileReadStartTime  = null;    
    private long fileReadTime = 0;
    private long totalFileReadTime = 0;
    private Id objectId = null;
    /**
     * Entries equal to this marker in contentFilePaths are read as paddingStringBytes instead of
     * being opened as files.
     */
    private static final String CONTENTELEMENT_PADDING = "PADDING"; // special delimiter string 
    private static int paddingStringLen = 0; 
    private static byte[] paddingStringBytes = null;

    private CSEIndexProcessor cseIndexProcessor = null; // for getting hasIndexTimedOut info
    private IndexHandle indexHandle = null; 
    // Indicates whether or not the content inputstreams that are being read from have
    // any indexing data, e.g. does the extraction process output results. 
    private boolean hasIndexingData = false;
    // Indicates that the NO_TEXT_EXTRACTED failure has been reported for this input stream,
    // so it is reported only once.
    private boolean hasReportedNoText = false;
    
	static
	{
	    String encoding = "UTF-8";
	    try 
	    {
	        // " . " is 3 bytes in UTF-8, so paddingStringLen is 3. If encoding fails, the bytes
	        // stay null and the length is 0.
	        paddingStringBytes = " . ".getBytes(encoding);
	    } 
	    catch (Exception e) 
	    {
	        logger.error("Unable to use " + encoding + " encoding ", e);
	    }
	    paddingStringLen  = (paddingStringBytes != null) ? paddingStringBytes.length : 0;
	}
	
	/**
	 * Creates the stream over the content files of the given content handles and
	 * determines the content length.
	 * 
	 * @param contentHandles - list of content handles
     */
    CSEInputStreamImpl(CSEIndexProcessor cseIndexProcessor, IndexHandle ih, ArrayList<IndexHandle.ContentHandle> contentHandles)
    {
        this.cseIndexProcessor = cseIndexProcessor;
        this.indexHandle = ih;
        init(contentHandles);
    }
    
    /**
     * Initialize the array of content file paths and determine the content length.
     * 
     * @param contentHandles
     */
    private void init(ArrayList<IndexHandle.ContentHandle> contentHandles) 
    {
        ArrayList<String> contentStreamsList = new ArrayList<String>(contentHandles.size());
        long totalContentSize = 0;
        
        Iterator<IndexHandle.ContentHandle> iter = contentHandles.iterator();
        fileExistsTime = 0;
        fileLengthTime = 0;
        
        boolean singleContentElement = true;
        while(iter.hasNext())
        {
            // Padding is added before every handle after the first valid one, before that handle's
            // isValid check. For valid, invalid, valid handles the result is file1, PADDING,
            // PADDING, file3.
            if (!singleContentElement)
            {
                // special delimiter string in between content originated 
                // from different file sources.
                totalContentSize += paddingStringLen;
                contentStreamsList.add(CONTENTELEMENT_PADDING); 
            }
            
            IndexHandle.ContentHandle ch = iter.next();
            // An invalid handle adds no path and no length, but any padding added for it stays.
            if (!ch.isValid) continue;
            
            String filePath = ch.getOutputFile();

            // Set the source id for performance tracking
            if (objectId == null) objectId = ch.getTargetId();
            
            PerformanceTimer startTime = new PerformanceTimer(true);
            File f = RetryableFileIO.getExistingFile(filePath);
            fileExistsTime += startTime.getElapsedTime(true);
            
            startTime = new PerformanceTimer(true);
            long fileLen = f.length();
            fileLengthTime += startTime.getElapsedTime(true);
            totalContentSize += fileLen;
            
            contentStreamsList.add(filePath);
            singleContentElement = false;
        }
        // The length of the inputstream is a long, but streams can only support up to MAX_INT
        available = (totalContentSize > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) totalContentSize;
        contentFilePaths = contentStreamsList.toArray(new String[0]);        
    }
    
    /**
     * Get the total time spent in checking whether or not the content file exists.
     * 
     * @return
     */
    public long getFileExistsTime()
    {
        return fileExistsTime;
    }

    /**
     * Get the total time spent in getting the length of all the content files.
     * 
     * @return
     */
    public long getFileLengthTime()
    {
        return fileLengthTime;
    }

    /**
     * Get the total time spent in reading the files.
     * 
     * @return
     */
    public long getTotalFileReadTime()
    {
        return totalFileReadTime;
    }
    
    /**
     * Get the inputStream object for the current index.
     * 
     * @return the current input stream
     */
    private InputStream getStream()
    {
        // Returns null once curStream is past the last entry.
        if (contentFilePaths != null &&
            curStream < contentFilePaths.length)
        {
            Integer idx = Integer.valueOf(curStream);
            // This locks the same map as close(), so opening a stream and closing all streams do
            // not interleave.
            synchronized (openInputStreams)
            {
                InputStream is = openInputStreams.get(idx);
                if (is == null)
                {
                    // The read timer starts with the first stream opened after a close. close()
                    // stops it and adds the elapsed time to totalFileReadTime.
                    if (fileReadStartTime == null)
                        fileReadStartTime = new PerformanceTimer(true);                    
                    
                    if (CONTENTELEMENT_PADDING.equals(contentFilePaths[curStream])) 
                    {
                        is = new ByteArrayInputStream(paddingStringBytes);
                    }
                    else
                    {           
                        // The timeout is checked only when a file stream is opened, not for
                        // padding and not during a read.
                        if (cseIndexProcessor.hasIndexTimedOut.get())
                        {
                            if (logger.isDetailTraceEnabled())
                                logger.traceDetail("An indexing operation was stopped because it timed out, it will be retried at a later time.");
                            throw new EngineRuntimeException(ExceptionCode.CBR_TS_INDEXING_HAS_TIMEDOUT);
                        }
                        
                        is = RetryableFileIO.getExistingFileInputStream(contentFilePaths[curStream]);
                        // wrap the file stream in a BufferedInputStream
                        is = new BufferedInputStream(is, CSEIndexProcessor.INDEX_DATA_CHUNK_SIZE);
                    }
                    // Caching the stream makes repeated calls return the same stream until close()
                    // clears the map.
                    openInputStreams.put(idx, is);
                }
                
                return is;
            }
        }
        return null;
    }
    
    /**
     * Get the next inputStream object and clean up the old
     * 
     * @return the next stream
     */
    private InputStream getNextStream()
    {
        // No content files. 
        if (contentFilePaths == null || contentFilePaths.length < 1) 
        {
            return null;
        }
        
        // Advancing closes every open stream first, which runs the no-text check for the entry
        // just finished. hasIndexingData is reset only after that; resetting it before close()
        // would report the finished entry as having no text.
        if (curStream < contentFilePaths.length - 1)
        {
            curStream++;
            close();
            // Now that the stream has reached the next content element, there may be more data so
            // reset the indexing state indicator.
            hasIndexingData = false;
            return getStream();
        }
        // If reached end of last stream, return
        close();
        return null;
    }
    
    /** 
     * Read a byte from the stream 
     *  
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException 
    {
        // When the count reaches zero the stream ends, even if the underlying files hold more
        // bytes.
        if (available < 1)
        {
            close();
            return -1;
        }

        InputStream is = getStream();
        if (is == null) return -1;
        
        int res = is.read();
        checkForWhiteSpace(res);
        
        // If the current stream is done, get the next one
        if (res == -1)
        {
            is = getNextStream();
            if (is != null)
                return read();
            else
                return -1;
        }
        available--;
        
        return res;
    }
    
    /**
     * Read data from the stream
     * 
     * @see java.io.InputStream#read(byte[])
     */
	@Override
	public int read(byte[] b) throws IOException 
    {
        if (available < 1)
        {
            close();
            return -1;
        }

        InputStream is = getStream();
        if (is == null) return -1;
        
        int res = is.read(b);
        checkForWhiteSpace(b, 0, res);
        
        // If the current stream is done, get the next one
        if (res == -1)
        {
            is = getNextStream();
            if (is != null)
                return read(b);
            else
                return -1;
        }
        available -= res;
        
        return res;
    }
    
    /** 
     * Read data from the stream
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     */
	   @Override
	   public int read(byte[] b, int off, int len) throws IOException 
    {
        if (available < 1)
        {
            close();
            return -1;
        }

        InputStream is = getStream();
        if (is == null) return -1;
        
        int res = is.read(b, off, len);
        checkForWhiteSpace(b, off, res);
        
        // If the current stream is done, get the next one
        if (res == -1)
        {
            is = getNextStream();
            if (is != null)
            {
                res = read(b, off, len);
                return res;
            }
            else
                return -1;
        }
        
        // A short read moves on to the next entry and fills the remaining len - res bytes from it.
        // For example, len 100 with 40 bytes returned asks the next entry for 60 bytes at off +
        // 40.
        if (res < len) {
            is = getNextStream();
            if (is != null)
            {
                available -= res;
                int more = read(b, off + res, len - res);
                if (more > 0) res += more;
                return res;
            }
            
        }
        available -= res;
        return res;
    }
    
	    /**
	     * Sets the hasIndexingData flag to indicate the presence of data that can be indexed.
	     * Whitespace is not considered to be indexable data.
	     * @param b - the byte array
	     * @param off - the offset into the byte array
	     * @param len - the number of bytes to examine
	     */
	    private void checkForWhiteSpace(byte[] b, int off, int len)
	    {
	        // Don't check for whitespace if the NO_TEXT_EXTRACTED has already been reported or if
	        // already found one character.
	        if (hasReportedNoText || hasIndexingData || b == null)
	            return;
	        
	        int pos = off;
	        for (int lp = 0; lp < len; lp++, pos++)
	        {
	            // The first non-whitespace byte sets hasIndexingData, after which later calls
	            // return at once.
	            if (!Character.isWhitespace(b[pos]))
	            {
	                hasIndexingData = true;
	                break; // since it's been found can stop checking whitespace
	            }
	        }
	    }

	    /**
	     * Sets the hasIndexingData flag to indicate the presence of data that can be indexed.
	     * Whitespace is not considered to be indexable data.
	     * @param res - the character (casted as a integer) to examine.
	     */
        private void checkForWhiteSpace(int res)
        {
            // Don't check for whitespace if the NO_TEXT_EXTRACTED has already been reported or if
            // already found one character.
            if (hasReportedNoText || hasIndexingData || res == -1)
                return;
            
            if (!Character.isWhitespace(res))
                hasIndexingData = true;
        }
  
    /** 
     * Skip over data in the stream 
     * 
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException 
    {
        // The count is reduced by the number of bytes actually skipped in the current entry.
        InputStream is = getStream();
        if (is == null) return 0;
        long skipped = is.skip(n);
        available = (int) (available - skipped);
        return skipped;
    }
    
    /** 
     * Get the length available to read 
     * 
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException 
    {       
        return available;
    }
    
    /** 
     * Close the input streams 
     * 
     * @see java.io.InputStream#close()
     */
    @Override
    public void close()
    {
        // Called both between entries by getNextStream and at the end, so the no-text report below
        // can be reached several times per instance.
        synchronized(openInputStreams)
        {
            Set<Map.Entry<Integer, InputStream>> inputStreamSet = openInputStreams.entrySet();
            Iterator<Map.Entry<Integer, InputStream>> iter = inputStreamSet.iterator();
            while (iter.hasNext())
            {
                Map.Entry<Integer, InputStream> entry = iter.next();
                Integer idx = entry.getKey();
                InputStream is = entry.getValue();
                try
                {                  
                    is.close();
                }
                catch(IOException ioe)
                {
                    // The map key is the index into contentFilePaths, which names the file whose
                    // stream failed to close.
                    logger.error("CSEInputStreamImpl: Failed to close stream " + 
                                 contentFilePaths[idx.intValue()], ioe); 
                }
            }
            
            // File IO Read performance tracking
            if (fileReadStartTime != null) 
            {
                fileReadTime = (long) fileReadStartTime.getElapsedTime(true);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("CSEInputStreamImpl: Content for object " + objectId + " read in " + fileReadTime + " ms.");
                fileReadStartTime = null;     

                // total the values to take care of the multiple content elements case.
                totalFileReadTime += fileReadTime;
            }
            
            // A content stream with no text is recorded, noted in the Index Request 
            // notes and in the log file.
            if (!hasReportedNoText && !openInputStreams.isEmpty() && !hasIndexingData) 
            {
                hasReportedNoText = true;
                cseIndexProcessor.recordFailure( 
                        indexHandle.getIndexRequest().getTargetId(),
                        indexHandle.getIndexRequest().getTargetIdClass(),
                        IndexingFailureCode.NO_TEXT_EXTRACTED);
                
                // Create a message that varies depending if it is for multiple content elements
                // or not.  It also includes a list of all content elements; a count below two
                // indicates a single content element.
                StringBuffer sb = new StringBuffer();
                Iterator chiter = indexHandle.getContentHandles().iterator();
                int c = 0;
                while (chiter.hasNext())
                {
                    IndexHandle.ContentHandle ch = (IndexHandle.ContentHandle) chiter.next();
                    if (c > 0)
                        sb.append(",");
                    
                    sb.append(ch.getInputFile());        
                    c++;
                }
    
                String msg = "No text was produced from the extraction process for ";
                // c counts every content handle, including invalid ones, so the plural form is
                // chosen by handle count rather than by files read.
                if (c < 2)
                {
                    // singular message
                    msg += (sb + " object:" + indexHandle.getIndexRequest().getTargetId() +
                            " class:" + indexHandle.getSymbolicClassName() +
                            " Reason: " + IndexingFailureCode.NO_TEXT_EXTRACTED.toString());      
                }
                else
                {
                    // plural message
                    msg += ("one or more of " + sb +
                            " object:" + indexHandle.getIndexRequest().getTargetId() +
                            " class:" + indexHandle.getSymbolicClassName() +
                            " Reason: " + IndexingFailureCode.NO_TEXT_EXTRACTED.toString());                      
                }
                indexHandle.getIndexRequest().setNote(msg);
                logger.warn(msg);
            }
            
            openInputStreams.clear();
        }
    }

    /** 
     * Mark a point in the stream 
     * 
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readlimit) 
    {
        // mark and reset act only on the stream of the current entry.
        getStream().mark(readlimit);
    }
    
    /** 
     * Reset the stream to a previous mark 
     * 
     * @see java.io.InputStream#reset()
     */
    @Override
    public void reset() throws IOException 
    {
        getStream().reset();
    }
    
    /** 
     * Check if the stream supports mark / reset 
     * 
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() 
    {
        return false;
    }
}
