/*
 * Exposes a piece of stored content as a forward-only InputStream whose reads are ranged requests
 * to a HadoopIO adaptor, tracking the next offset in currentPosition against a fixed contentSize.
 * Each read asks the adaptor for at most the bytes left from the current position and advances by
 * what came back, while skip moves the position without fetching anything. The position becomes
 * StreamAtEOF when it reaches contentSize or when the adaptor reports -1; from then on read
 * returns -1 and skip and available return 0. Mark and reset are not supported, and when
 * debugContentToFile is set the bytes read are also copied to a file named after the content id.
 */
package com.fentanix.engine.content.handlers.hadoop;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class HadoopStream extends InputStream {
  private static final Logger logger         = Logger.getLogger(HadoopStream.class, SubSystem.ContentStorage);
  private static final String clsnm          = "HadoopStream.";
  /**
   * nextStreamId is used for trace diagnostics
   */
  private static AtomicLong   nextStreamId   = new AtomicLong(0);
  /**
   * Taken from nextStreamId, so the first stream built in the JVM gets 1; trcclsnm joins it to the
   * class name, for example "HadoopStream.1.", as a prefix for trace lines.
   */
  private long                streamId       = -1;
  private String              trcclsnm       = "";
    
  private HadoopIO          adaptor        = null;
  private Id                contentId      = null;
  private long              hashSequence   = 0;
  private String            identity       = null;
  /**
   * top and bottom are stored only to be passed unchanged to every adaptor read.
   */
  private int               top            = 0;
  private int               bottom         = 0;
  private long              contentSize    = 0;
  /**
   * Offset of the next byte to fetch, from 0 up to contentSize - 1, or StreamAtEOF once nothing is
   * left.
   */
  private long currentPosition = -1;
  /**
   * Opaque value held for callers through putState and getState; nothing in this class reads it.
   */
  private Object state = null;

  private static final long   StreamAtEOF        = -1;
  /**
   * Cap for available(), 1 MiB, so the reported value always fits the int it is cast to.
   */
  private static final long   estimatedBytesAvailable = 1 * 1024 * 1024;

  
  private boolean             debugContentToFile = false;         // when true the stream will be persisted to file
  private FileOutputStream    debugFile          = null;
  private String              debugDirectory     = "c:\\temp\\fndebug\\";      // only used for debug trace
  
  public HadoopStream(HadoopIO adaptor, long size, Id contentId, Long hashSequence, String identity, int top, int bottom)
  {
    this.streamId = nextStreamId.incrementAndGet();
    this.trcclsnm = clsnm + streamId + ".";
    
    this.adaptor = adaptor;
    this.contentSize = size;
    
    this.contentId = contentId;
    this.hashSequence = hashSequence;
    this.identity = identity;
    this.top = top;
    this.bottom = bottom;
    this.contentSize = size;
    // Empty content starts at EOF, so the first read returns -1 without calling the adaptor.
    this.currentPosition = (size > 0) ? 0 : StreamAtEOF;
    
    ExtUtil._assert(contentSize >= 0, "contentSize >= 0");
    
    if(logger.isDetailTraceEnabled())
      logger.traceDetail("HadoopStream.construction, streamId="+this.streamId+", contentId="+contentId+", hashSequence="+hashSequence);
    
    if(debugContentToFile)
    {
      String filename = debugDirectory + contentId.toString();
      logger.warn("writing content to debug file: "+filename);
      File f = new File(filename);
      try
      {
        f.createNewFile();
        debugFile = new FileOutputStream(f);
      }
      catch(Exception e)
      {
        logger.warn("failed to create debug file", e );
      }
    }
  }
  
  @Override
  public String toString()
  {
    return "HadoopStream.streamId="+streamId+", contentId="+contentId+", contentSize="+contentSize+", currentPosition="+currentPosition;
  }

  // specified by super class
  // closing a file does not poison subsequent reads
  @Override
  public void close() throws IOException
  {
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(trcclsnm+"close : "+this.toString());
    
    // Only the debug file is released here; nulling it makes a second close do nothing.
    if(debugFile != null)
    {
      debugFile.flush();
      debugFile.close();
      debugFile = null;
    }
  }

  // specified by super class
  @Override
  public int read() throws IOException
  {
    byte b[] = new byte[1];
    int size = read(b, 0, 1);
    if (size == 1)
    {
      // Masking maps the signed byte to 0..255, so a byte of -1 comes back as 255 and cannot be
      // confused with end of file.
      return b[0] & 0xFF;
    }

    ExtUtil._assert(currentPosition == StreamAtEOF, "currentPosition == StreamAtEOF");
    return -1; // end of file
  }

  // specified by super class
  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  // specified by super class
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(trcclsnm+"read, off="+off+", len="+len);

    // remain() returns StreamAtEOF rather than a count once the stream is exhausted, which is
    // tested before any arithmetic.
    long bytesRemain = remain();
    if(bytesRemain == StreamAtEOF)
    {
      if(logger.isDetailTraceEnabled())
        logger.traceDetail("read returning EOF: "+toString());
      return -1;
    }

    long bufferSize = len;
    // The request is clamped to what is left, for example a len of 10 with 1000 bytes remaining
    // asks for 10.
    long readSize = (bufferSize > bytesRemain) ? bytesRemain : bufferSize;
    // Start offset and length of this ranged read. For example, position 4096 with 1000 bytes left
    // and a len of 8192 gives {4096, 1000}.
    long[] range = new long[] { currentPosition, readSize };
    int bytesRead = 0;
    // With a nonzero offset the adaptor fills a temporary array of readSize bytes that is then
    // copied into b at off; with off 0, b itself is handed to the adaptor.
    if(off > 0)
    {
      byte[] xb = new byte[(int) readSize];
      bytesRead = adaptor.readContent(contentId, hashSequence, top, bottom, identity, xb, range);
      if(bytesRead > 0)
      {
        System.arraycopy(xb, 0, b, off, bytesRead);
        if(debugFile != null)
          debugFile.write(xb, 0, bytesRead);
      }
    }
    else
    {
      bytesRead = adaptor.readContent(contentId, hashSequence, top, bottom, identity, b, range);
      if(debugFile != null && bytesRead > 0)
        debugFile.write(b, 0, bytesRead);
    }
    // A -1 from the adaptor forces EOF even if contentSize says more remains; otherwise the
    // position advances by the count and markEndOfFile switches to EOF when exactly contentSize is
    // reached.
    if(bytesRead == -1)
    {
      currentPosition = StreamAtEOF;
    }
    else
    {
      currentPosition += bytesRead;
      markEndOfFile();
    }
    if(logger.isDetailTraceEnabled())
      logger.traceDetail("read returning [" + bytesRead + "] "+toString());
    return bytesRead;
  }

  // specified by super class
  @Override
  public long skip(long n) throws IOException
  {
    if (n <= 0 || currentPosition == StreamAtEOF)
    {
      if(logger.isDetailTraceEnabled())
        logger.traceDetail("skip returning 0 : "+toString());
      return 0;
    }
    
    long bytesRemain = remain();
    // Only the position moves; for example at 100 of 150, skip(80) clamps to 50, lands on 150, and
    // markEndOfFile turns that into EOF.
    long bytesToSkip = (n > bytesRemain) ? bytesRemain : n;
    
    currentPosition += bytesToSkip;
    markEndOfFile();
    if(logger.isDetailTraceEnabled())
      logger.traceDetail("skip returning [" + bytesToSkip + "] "+toString());
    return bytesToSkip;
  }
  
  // specified by super class
  @Override
  public int available() throws IOException
  {
    if (currentPosition == StreamAtEOF)
    {
      if(logger.isDetailTraceEnabled())
        logger.traceDetail("available returning 0 : "+toString());
      return 0;
    }
    
    // For example 5,000,000 bytes left reports 1,048,576, while 300 left reports 300.
    long bytesRemain = remain();
    long avail = (estimatedBytesAvailable > bytesRemain) ? bytesRemain : estimatedBytesAvailable; // never return total files size since caller convert it to int
    if(logger.isDetailTraceEnabled())
      logger.traceDetail("available returning [" + avail + "] "+toString());
    return (int) avail;
  }

  // specified by super class
  @Override
  public void mark(int readlimit)
  {
    throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_REST_STREAM_NOT_SUPPORTED);
  }

  // specified by super class
  @Override
  public void reset() throws IOException
  {
    throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_REST_STREAM_NOT_SUPPORTED);
  }

  // specified by super class
  @Override
  public boolean markSupported()
  {
    return false;
  }

  public void putState(Object state)
  {
    this.state = state;
  }

  public Object getState()
  {
    return state;
  }
  
  /**
   * Returns StreamAtEOF (-1) at end of stream, otherwise contentSize minus the position, so
   * callers must test for -1 before using it as a count.
   */
  private long remain()
  {
    if (currentPosition == StreamAtEOF)
      return StreamAtEOF;
    
    ExtUtil._assert(contentSize >= currentPosition, "contentSize >= currentPosition");
    return contentSize - currentPosition;
  }
  
  /**
   * Called after every position change; with contentSize 10, reaching 10 sets the position to
   * StreamAtEOF, which also satisfies the assertion that follows.
   */
  private void markEndOfFile()
  {
    if (currentPosition == contentSize)
      currentPosition = StreamAtEOF;
    ExtUtil._assert(currentPosition < contentSize, "currentPosition < contentSize");
  }

}
