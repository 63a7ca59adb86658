/*
 * Reads a sequence of input streams as one, counting the bytes returned, optionally capping that
 * count and timing how long reading takes. The timer starts on the first read call. It stops when
 * a read reports end of stream or when the stream is closed. Each read checks the cap before
 * delegating. Once the count reaches a nonzero maximum, every read returns -1 and marks the stream
 * as truncated.
 */
package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.engine.cbr.IndexRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

public class PreprocessorStream extends SequenceInputStream
{

  private long bytesRead = 0;
  private long totalReadDuration = 0;
  private PerformanceTimer fileReadStartTime = null;
  private long maximumBytes = 0; // 0 indicates no maximum
  private boolean hasTruncated = false;
  private IndexRequest ir = null;
  private boolean hasClosed = false;

  public PreprocessorStream(Enumeration<? extends InputStream> e, IndexRequest ir)
  {
    super(e);
    this.ir = ir;
  }

  public PreprocessorStream(InputStream s1, InputStream s2)
  {
    super(s1, s2);
  }

  public long getTotalBytesRead()
  {
    return bytesRead;
  }

  public long getTotalReadDuration()
  {
    return totalReadDuration;
  }

  public void setMaximumBytes(long maxBytes)
  {
    this.maximumBytes = maxBytes;
  }

  public boolean hasTruncated()
  {
    return hasTruncated;
  }

  public IndexRequest getIndexRequest()
  {
    return ir;
  }

  public int read() throws IOException
  {
    // The cap is checked before reading, so one bulk read can overshoot it. With a maximum of 100
    // and 90 bytes read, a 50-byte read brings the count to 140, and the next call returns -1 and
    // sets hasTruncated.
    if ((maximumBytes != 0) && (maximumBytes <= bytesRead))
    {
      hasTruncated = true;

      // Going through readReturn(-1) also stops the timer and records the duration.
      return readReturn(-1);
    }

    if (fileReadStartTime == null)
    {
      fileReadStartTime = new PerformanceTimer(true);
    }

    int ret = super.read();

    // The byte value is returned to the caller, but the counter is advanced by 1.
    readReturn((ret == -1) ? -1 : 1);
    return ret;
  }

  public int read(byte b[]) throws IOException
  {
    if ((maximumBytes != 0) && (maximumBytes <= bytesRead))
    {
      hasTruncated = true;

      return readReturn(-1);
    }

    if (fileReadStartTime == null)
    {
      fileReadStartTime = new PerformanceTimer(true);
    }

    return super.read(b);
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    if ((maximumBytes != 0) && (maximumBytes <= bytesRead))
    {
      hasTruncated = true;

      return readReturn(-1);
    }

    if (fileReadStartTime == null)
    {
      fileReadStartTime = new PerformanceTimer(true);
    }

    return readReturn(super.read(b, off, len));
  }

  /**
   * Adds non-negative counts, so a zero-length read adds nothing. On -1 it stores the elapsed time
   * and clears the timer, so a later read starts a new timing that overwrites rather than adds to
   * the duration.
   */
  private int readReturn(int readBytes)
  {
    if (readBytes != -1)
    {
      bytesRead += readBytes;
    }
    else
    {
      if (fileReadStartTime != null)
      {
        totalReadDuration = (long) fileReadStartTime.getElapsedTime(true);
        fileReadStartTime = null;
      }
    }

    return readBytes;
  }
  
  public void close()
      throws IOException
  {
    // This guard makes repeated close calls no-ops.
    if (hasClosed)
    {
      return;
    }
    // If this throws, hasClosed stays false and the timer keeps running, so close can be retried.
    super.close();
    
    if (fileReadStartTime != null)
    {
      // Capture the read time when the stream is closed.
      totalReadDuration = (long)fileReadStartTime.getElapsedTime(true);
      fileReadStartTime = null;
    }
    
    hasClosed = true;
  }

}
