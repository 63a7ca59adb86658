/*
 * Carries one request per fixed-size packet over an already connected socket. writeRequest
 * serializes a request into memory with Java object serialization, and rawWrite zero-pads it to
 * packetSize bytes and writes the whole block. readRequest has rawRead block until exactly
 * packetSize bytes arrive, then deserializes a request from them through a stream that resolves
 * only byte-array and String classes. Both peers must use the same packetSize, since it is the
 * only framing. Any I/O, serialization or end-of-stream failure is logged and rethrown as
 * EngineRuntimeException, and disconnect closes the streams and socket and then sets its fields to
 * null.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;

public class UploadConfirmationIO
{
  private static final Logger logger = Logger.getLogger(UploadConfirmationIO.class, 
                                                        SubSystem.ContentStorage);
  private static final String clsnm = "UploadConfirmationIO.";
  
  
  /**
   * The socket and its two streams are held together by this object, and disconnect closes all
   * three.
   */
  private Socket socket = null;
  private InputStream iStream = null;
  private OutputStream oStream = null;
  /**
   * Fixed size of every packet sent and received: it is both the padding length for writes and the
   * exact length for reads, so it must equal the peer's value.
   */
  private int packetSize = 0;
  
    
  /**
   * Fetches the socket's streams once, so every later read and write reuses the same pair.
   */
  public UploadConfirmationIO(Socket socket, int packetSize)
  {
    this.packetSize = packetSize;
    this.socket = socket;
    
    try
    {
      this.iStream = socket.getInputStream();
      this.oStream = socket.getOutputStream();
    }
    catch (IOException e)
    {
      logger.error("Failed to get Input/Output streams from upload confirmation socket", e);
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }
  }
  
  
  public void disconnect()
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "disconnect");
    }
    
    
    // Closing stops at the first close that throws: the remaining closes are skipped, the fields
    // below stay set, and the error is rethrown.
    try
    {
      this.iStream.close();
      this.oStream.close();
      this.socket.close();
    }
    catch (IOException e)
    {
      logger.error("Failed to close the upload confirmation socket" + 
                   ", socket=" + socket.toString(),
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }

    // The references are nulled only after all three closes have succeeded.
    iStream = null;
    oStream = null;
    socket = null;
    
    return;
  }
  
  
  
  public void writeRequest(UploadConfirmationRequest request)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "writeRequest, request=" + request.toString());
    }

    
    // Serializing into memory first gives the full byte length, which rawWrite then pads out to
    // one packet.
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    
    try
    {
      // Each request gets its own ObjectOutputStream, so every packet starts with a fresh
      // serialization header, which matches the new ObjectInputStream that readRequest opens per
      // packet.
      ObjectOutputStream s = new ObjectOutputStream(ba);
      request.write(s);
      s.flush();
      s.close();
      
      if (log)
      {
        logger.traceDetail(clsnm + "writeRequest, stream size=" + ba.size());
      }
    }
    catch (IOException e)
    {
      logger.error("Failed to serialize the upload confirmation request" +
                   "=" + request.toString(),
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }

    // The serialized bytes must not exceed packetSize, or the copy in rawWrite throws
    // IndexOutOfBoundsException; for example, a 300-byte request with packetSize 2048 goes out as
    // 2048 bytes, 1748 of them zero.
    rawWrite(ba.toByteArray(), packetSize);
    
    if (log)
    {
      logger.traceDetail(clsnm + "writeRequest, wrote request");
    }
    
    return;
  }
  
  
  
  public UploadConfirmationRequest readRequest()
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "readRequest");
    }
    
    /*
    read one packet from the socket, and de-serialize the request from that array of bytes.
    */
    byte [] data = rawRead(packetSize);
    
    // A null buffer means the peer closed the stream before a whole packet arrived, including when
    // the close comes partway through a packet.
    if (data == null)
    {
      logger.error("Failed to read upload confirmation request" +
                   ", data is null (EOF)"
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR);
    }

    
    // Starts empty and is filled field by field by read, which also checks the signature and
    // version.
    UploadConfirmationRequest uc = new UploadConfirmationRequest();
    
    ByteArrayInputStream bi = new ByteArrayInputStream(data);
    
    try
    {
      // Deserialization consumes only the request's fields, so the zero padding after them is
      // never read; an InvalidClassException from the class filter is an IOException and is
      // reported by the first catch.
      ObjectInputStream s = openRequestStream(bi);
      uc.read(s);
    }
    catch (IOException e)
    {
      logger.error("Failed to read upload confirmation request" +
                   ", packetSize=" + packetSize,
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }
    catch (ClassNotFoundException e)
    {
      logger.error("Failed to deserialize upload confirmation request",
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }
    
    if (log)
    {
      logger.traceDetail(clsnm + "readRequest, request=" + uc.toString());
    }
    
    return uc;
  }
  
  
  
  
  /*
  a request only carries primitives, byte arrays and strings, so no other class is
  resolved from the stream.
  */
  private static ObjectInputStream openRequestStream(InputStream in) throws IOException
  {
    // The check runs before any class named in the stream is loaded, and the InvalidClassException
    // carries the rejected name into the log.
    return new ObjectInputStream(in)
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        String name = desc.getName();
        if (!"[B".equals(name) && !"java.lang.String".equals(name))
        {
          throw new InvalidClassException(name, "unexpected class in upload confirmation request");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
      {
        throw new InvalidClassException("unexpected proxy class in upload confirmation request");
      }
    };
  }
  
  
  
  private void rawWrite(byte [] buffer, int length)
  {
    boolean log = logger.isDetailTraceEnabled();

    if (log)
    {
      logger.traceDetail(clsnm + "rawWrite, length=" + length);
    }
    
    if (log)
    {
      logger.traceDetail(clsnm + "rawWrite, pad " + buffer.length +
                         " byte buffer to " + length);
    }
    
    // A new array is zero-filled, so the bytes past the serialized data are zeros, and the full
    // packet length is written even when the request is shorter.
    byte [] sendBuffer = new byte[length];
    System.arraycopy(buffer, 0, sendBuffer, 0, buffer.length);
    
    try
    {
      oStream.write(sendBuffer, 0, length);

      if (log)
      {
        logger.traceDetail(clsnm + "rawWrite, wrote " + length + " bytes to socket");
      }
    }
    catch (IOException e)
    {
      logger.error("Failed to write to the upload confirmation socket" + 
                   ", socket=" + socket.toString() + 
                   ", data length=" + length,
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }
    
    return;
  }
  
  
  
  /**
   * Blocks until exactly length bytes have arrived, looping because a single socket read can
   * return fewer bytes than requested.
   */
  private byte [] rawRead(int length)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "rawRead, length=" + length);
    }
    
    int offset = 0;
    int totalBytesRead = 0;
    byte [] buffer = new byte[length];
    
    while (true)
    {
      try
      {
        // Each read asks only for the bytes still missing, so the loop never reads past this
        // packet into the next one; with length 2048, a first read of 1460 bytes leaves offset
        // 1460, and the next read asks for 588.
        int bytesRead = iStream.read(buffer, offset, length - offset);
        if (log)
        {
          logger.traceDetail(clsnm + "rawRead, read " + bytesRead + " bytes from socket");
        }

        /*
        -1 means EOF was reached.  this is probably an orderly shutdown from the
        other side of the pipe.
        
        return a null byte array which the caller's going to assume means EOF was found.
        */
        if (bytesRead < 0)
        {
          return null;
        }
        
        totalBytesRead += bytesRead;
        
        
        /*
        we're done once totalBytes is equal to the length they asked to put in the byte 
        buffer.
        */
        if (totalBytesRead >= length)
        {
          // With length 0, the first read returns 0 and this returns an empty buffer at once.
          return buffer;
        }
        
        /*
        continue filling up the buffer.  since I'll have to read again, set the offset where
        to begin filling up the buffer.
        */
        offset += bytesRead;
        
        if (log)
        {
          logger.traceDetail(clsnm + "rawRead, continue to fill buffer from offset " + offset);
        }
      }
      catch (IOException e)
      {
        logger.error("Failed to read from the upload confirmation" +
                     "socket, socket=" + socket.toString() + 
                     ", data length=" + length,
                     e
                    );
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
      }
    } 
  }
}
