/*
 * Holds one message of the upload confirmation exchange and writes or reads it as a fixed sequence
 * of primitives and objects on an object stream. Every message carries all fields, whatever its
 * operation, preceded by a signature and version that read checks after the fields are consumed.
 * The constructors set only the fields their operation uses: an empty one as a read target, a
 * handshake with a packet size, a file confirmation with area, name, length and proof bytes, and
 * an RSVP reply with a success flag and failure details. terminateRequest retypes an instance as a
 * termination.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UploadConfirmationRequest
{
  private static final Logger logger = Logger.getLogger(UploadConfirmationRequest.class, 
                                                        SubSystem.ContentStorage);
  private static final String clsnm = "UploadConfirmationRequest.";
  
  /**
   * Written before every message and compared on read; a mismatch in either value rejects the
   * message, reporting the values received.
   */
  private static final long signature = 894556883257253341L;
  private static final long version = 1L;
  
  /*
  types of operations supported by the UploadConfirmationRequest. 
  
  OPERATION_HANDSHAKE, OPERATION_TERMINATE - operations which tell the socket server to
  take some action to handle certain events.
  */
  public static final int OPERATION_HANDSHAKE = 1;
  /**
   * A file confirmation is answered by a message built with the RSVP constructor, which sets
   * OPERATION_RSVP.
   */
  public static final int OPERATION_FILE_CONFIRMATION = 2;
  public static final int OPERATION_TERMINATE = 3;
  public static final int OPERATION_RSVP = 99;
  
  /*
  possible failure codes delivered in an RSVP.
  */
  public static final int ERROR_FILE_NOT_FOUND = 100;
  public static final int ERROR_FILE_SIZE = 101;
  
  /**
   * Packet size used when none is configured, and also the initial capacity of the toString
   * buffer.
   */
  protected static final int defaultPacketSize = 2048;
  
  /*
  fields written to and read from the socket stream, in this order.
  */
  private int operation = 0;
  private int packetSize = 0;
  private byte [] storageAreaId = null;
  private String filename = null;
  private long fileLength = 0;
  private byte [] proofBytes = null;
  private boolean success = false;
  private int failureCode = 0;
  private String failureText = null;
  
    
  /**
   * Leaves every field at its default, so readRequest can fill it through read.
   */
  public UploadConfirmationRequest()
  {
  }
  
  /**
   * Handshake message, in which only operation and packetSize are set.
   */
  public UploadConfirmationRequest(int packetSize)
  {
    this.operation = OPERATION_HANDSHAKE;
    this.packetSize = packetSize;
  }
  
  /**
   * The area Id is stored as its bytes so it serializes as a byte array, which the reader's class
   * filter accepts; a null storageAreaId throws NullPointerException here.
   */
  public UploadConfirmationRequest(Id storageAreaId, String filename, 
                                   long fileLength, byte [] proofBytes)
  {
    this.operation = OPERATION_FILE_CONFIRMATION;
    this.storageAreaId = storageAreaId.getBytes();
    this.filename = filename;
    this.fileLength = fileLength;
    this.proofBytes = proofBytes;
  }
  
  public UploadConfirmationRequest(boolean success, int failureCode, String failureText)
  {
    this.operation = OPERATION_RSVP;
    this.success = success;
    this.failureCode = failureCode;
    this.failureText = failureText;
  }
  
  
  /**
   * Only the operation changes; all other fields keep their values and are still written.
   */
  public void terminateRequest()
  {
    this.operation = OPERATION_TERMINATE;
  }
  
  
  /**
   * Field order here must match read exactly, since the stream does not name the fields; null
   * objects are written as nulls and read back as null.
   */
  public void write(ObjectOutputStream s) throws IOException
  {
    s.writeLong(signature);
    s.writeLong(version);
    
    s.writeInt(operation);
    s.writeInt(packetSize);
    s.writeObject(storageAreaId);
    s.writeObject(filename);
    s.writeLong(fileLength);
    s.writeObject(proofBytes);
    s.writeBoolean(success);
    s.writeInt(failureCode);
    s.writeObject(failureText);
  }
  
  
  /**
   * Because the signature and version are checked only after every field is read, a stream with a
   * different layout can fail inside a read or a cast before the check is reached.
   */
  public void read(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    long pSignature = s.readLong();
    long pVersion = s.readLong();
    
    this.operation = s.readInt();
    this.packetSize = s.readInt();
    this.storageAreaId = (byte [])s.readObject();
    this.filename = (String)s.readObject();
    this.fileLength = s.readLong();
    this.proofBytes = (byte [])s.readObject();
    this.success = s.readBoolean();
    this.failureCode = s.readInt();
    this.failureText = (String)s.readObject();
    
    if (logger.isDetailTraceEnabled() == true)
    {
      logger.traceDetail(clsnm + "read, " + 
                            "signature from stream=" + pSignature + 
                            ", expected=" + signature + 
                            ", version from stream=" + pVersion + 
                            ", expected=" + version
                        );
    }
    
    if ((pSignature != signature) || (pVersion != version))
    {
      // The exception context receives the received signature and version, plus an empty third
      // argument.
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR,
                     (Throwable)null,
                     ExceptionContext.CONTENT_CA_DESERIALIZE_REQUEST,
                     new Object []
                       {
                         Long.valueOf(pSignature),
                         Long.valueOf(pVersion),
                         "" 
                       }
                      );
    }
    
    return;
  }
  
  
  
  public int getOperation()
  {
    return this.operation;
  }
  
  public int getPacketSize()
  {
    return this.packetSize;
  }
  
  public byte[] getStorageAreaId()
  {
    return this.storageAreaId;
  }
  
  public String getFilename()
  {
    return this.filename;
  }
  
  public long getFileLength()
  {
    return this.fileLength;
  }
  
  public byte[] getProofBytes()
  {
    return this.proofBytes;
  }
  
  public boolean getSuccess()
  {
    return this.success;
  }

  public int getFailureCode()
  {
    return this.failureCode;
  }
  
  public String getFailureText()
  {
    return this.failureText;
  }
  
  
  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer(defaultPacketSize);
    b.append("UploadConfirmationRequest: ");
    b.append("operation=" + operation + "; ");
    b.append("packetSize=" + packetSize + "; ");
    // The area bytes are rebuilt into an Id for display, and proofBytes is shown only by its
    // length.
    b.append("storageAreaId=" + ((storageAreaId == null) ? "null" : new Id(this.storageAreaId).toString()) + "; ");
    b.append("filename=" + filename + "; ");
    b.append("fileLength=" + fileLength + "; ");
    b.append("proofBytes=" + ((proofBytes == null) ? "n/a" : Integer.valueOf(proofBytes.length)) + "; ");
    b.append("success=" + success + "; ");
    b.append("failureCode=" + failureCode + "; ");
    b.append("failureText=" + failureText + "; ");
    
    return b.toString();
  }
}
