/*
 * Carries a raw byte payload. On write the bytes are split into chunks of at most 65535 bytes,
 * each with a small header. On read the stream takes every byte currently available from the input
 * and keeps both a copy and the input itself. getLength reports whatever the last serialize or
 * deSerialize call recorded.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FN_IS_Stream
  implements FN_IS_Serializable
{
  /**
   * The input stream and its byte copy are set only by deSerialize; m_ByteArray is set by the
   * constructor or setStream and is what serialize sends.
   */
  private DataInputStream m_DataInputStream = null;
  private byte[] m_ByteArray = null;
  private ByteArrayInputStream m_ByteInputStream = null;
  private int m_nDataLen = 0;

  private String m_className = "FN_IS_Stream";

  public FN_IS_Stream()
  {
  }

  public FN_IS_Stream(byte[] byteArr) {
  	m_ByteArray = byteArr;
  }

  public void serialize(DataOutputStream dos, String charSetEncoding)
    throws FN_IS_RPCException
  {
    try
    {
      // Largest chunk whose length still fits in the unsigned short written before it.
      int packetSize = 65535;
      int totalBytes = m_ByteArray.length;

      int offset = 0;

      if (m_ByteArray.length > packetSize) {
        // Example: 150000 bytes gives chunks of 65535, 65535 and 18930. totalBytes drops from
        // 150000 to 84465 to 18930, and the last pass takes the else branch.
        for (int i = 0; i < m_ByteArray.length; i += packetSize) {
          if (totalBytes > packetSize)
          {
            totalBytes -= packetSize;

         	// Chunk header: the length as a short, then 1, then 0 here to mark a chunk that is not
         	// the last.
         	dos.writeShort(packetSize);
          	dos.writeByte(1);
          	dos.writeByte(0);		

            dos.write(this.m_ByteArray, offset, packetSize);
            offset += packetSize;
          }
          else {
        	// The last chunk's header ends in 1. For an exact multiple such as 131070, the second
        	// pass has totalBytes equal to 65535 and lands here.
        	dos.writeShort(totalBytes);
          	dos.writeByte(1);
          	dos.writeByte(1);		

            dos.write(this.m_ByteArray, offset, totalBytes);
          }

        }
      }
      else {
        // A payload of 65535 bytes or less goes out as one chunk marked as last.
        dos.writeShort(m_ByteArray.length);
        dos.writeByte(1);
        dos.writeByte(1);
        dos.write(m_ByteArray);
      }

      // DataOutputStream.size counts every byte written to dos so far, including bytes written
      // before this call.
      m_nDataLen = dos.size();
    }
    catch (IOException ioe)
    {
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));

      FN_IS_RPC_Logging.writeLog("IS_SSI_5006", rpcEx, m_className + ":serialize()");

      throw rpcEx;
    }
  }

  public void deSerialize(DataInputStream dis, String charSetEncoding)
    throws FN_IS_RPCException
  {
    int available = 0;
    try
    {

      // available() is the number of bytes that can be read without blocking, so the copy holds
      // that many bytes.
      available = dis.available();
      
      byte[] disData = new byte[available];
      
      dis.read(disData);
      
      m_ByteInputStream = new ByteArrayInputStream(disData);
      
      // reset returns dis to its last mark, so callers of getDisStream can read the same bytes
      // again.
      dis.reset();

      m_DataInputStream = dis;
    }
    catch (IOException ioe)
    {
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));

      FN_IS_RPC_Logging.writeLog("IS_SSI_5007", rpcEx, m_className + ":deSerialize()");

      throw rpcEx;
    }

    // Recorded only after the read succeeds; on an exception the old length is kept.
    m_nDataLen = available;
  }

  public DataInputStream getDisStream() {
  	return m_DataInputStream;
  }
  
  public ByteArrayInputStream getBisStream() {
	return m_ByteInputStream;
  }

  public void setStream(byte[] streamData) {
  	m_ByteArray = streamData;
  }
  
  public int getLength(String charSetEncoding) {
  	return m_nDataLen;
  }
  
  public byte[] getBuffer() {
  	return m_ByteArray;
  }
}
