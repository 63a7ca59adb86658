/*
 * Wraps text for the wire in two forms. One is length-prefixed text: serialize encodes m_Data with
 * the given character set, and deSerialize reads a cardinal length, the bytes and a pad byte when
 * the length is odd. The other is a fixed-width field of maxLength bytes, which also keeps the raw
 * bytes in m_ByteData. getLength prefers the raw bytes when present, otherwise the character count
 * rounded up to even.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FN_IS_String
  implements FN_IS_Serializable
{
  /**
   * Set by the String constructor, setString and both deSerialize forms; m_ByteData is set only by
   * the byte constructor and the fixed-width deSerialize.
   */
  private String m_Data = "";
  private byte[] m_ByteData = null;

  public FN_IS_String() {
  }

  public FN_IS_String(String data) {
    this.m_Data = data;
  }

  public FN_IS_String(byte[] data) {
    this.m_ByteData = data;
  }

  public void setString(String data) {
    this.m_Data = data;
  }

  public String getString() {
    // Treats a null held by setString as empty text.
    return this.m_Data != null ? this.m_Data : "";
  }

  public void serialize(DataOutputStream dos, String charSetEncoding)
    throws FN_IS_RPCException
  {
    // Null text is stored as empty, so it is written as zero bytes of content.
    if (this.m_Data == null) {
      this.m_Data = "";
    }
    try
    {
      // A character set name the platform does not know surfaces here as an exception and is
      // rethrown with code IS_SSI_5003.
      FN_IS_RPC_Util.writeBytes(dos, this.m_Data.getBytes(charSetEncoding));
    } catch (Exception exception) {
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"), "IS_SSI_5003", exception);

      FN_IS_RPC_Logging.writeLog("", rpcEx);

      throw rpcEx;
    }
  }

  /**
   * Writes m_ByteData as it stands when present, else maxLength zero bytes, then one pad byte if
   * maxLength is odd; for maxLength 7 with no raw bytes that is 8 bytes.
   */
  public void serialize(DataOutputStream dos, int maxLength, String charSetEncoding)
    throws FN_IS_RPCException
  {
    try
    {
      if (this.m_ByteData != null) {
        dos.write(m_ByteData);
      } else {
        byte[] byteData = new byte[maxLength];
        dos.write(byteData);
      }
      if (maxLength % 2 != 0) {
        dos.writeByte(0);
      }
    } catch (IOException ioException) {
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"), "IS_SSI_5002", ioException);

      FN_IS_RPC_Logging.writeLog("", rpcEx);

      throw rpcEx;
    } catch (Exception exception) {
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"), "IS_SSI_5003", exception);

      FN_IS_RPC_Logging.writeLog("", rpcEx);

      throw rpcEx;
    }
  }

  public void deSerialize(DataInputStream dis, String charSetEncoding)
    throws FN_IS_RPCException
  {
    // The cardinal gives the byte count of the encoded text, not the character count.
    int length = FN_IS_RPC_Util.readCardinal(dis);
    byte[] data = new byte[length];
    try
    {
      dis.readFully(data, 0, length);
      // An odd length is followed by one pad byte on the wire; for length 5, five bytes are read
      // and one is skipped.
      if (length % 2 != 0) {
        dis.skipBytes(1);
      }
      this.m_Data = new String(data, charSetEncoding);
    } catch (Exception exception) {
      throw new FN_IS_RPCException(exception.getMessage(), null, exception);
    }
  }

  public void deSerialize(DataInputStream dis, int maxLength, String charSetEncoding)
    throws FN_IS_RPCException
  {
    byte[] data = new byte[maxLength];
    try
    {
      dis.readFully(data);
      if (maxLength % 2 != 0) {
        dis.skipBytes(1);
      }
      // Keeping the raw bytes makes getLength and getByteString report the fixed width read,
      // trailing bytes included.
      this.m_ByteData = data;
      try {
        this.m_Data = new String(data, charSetEncoding);
      } catch (UnsupportedEncodingException uex) {
        System.err.println("FN_IS_String.deSerialize(dis, len, enc) threw UnsupportedEncodingException");
        uex.printStackTrace();
        throw new FN_IS_RPCException(uex.getMessage(), null, uex);
      }
    }
    catch (Exception exception) {
      throw new FN_IS_RPCException(exception.getMessage(), null, exception);
    }
  }

  public String toString()
  {
    return this.m_Data.toString();
  }

  /**
   * With raw bytes this is their count; otherwise characters, not encoded bytes, rounded up to
   * even: "abc" gives 4 and "abcd" gives 4.
   */
  public int getLength(String charSetEncoding) {
    if (this.m_ByteData != null) {
      return this.m_ByteData.length;
    }
    if (this.m_Data.length() % 2 == 0) {
      return this.m_Data.length();
    }
    return this.m_Data.length() + 1;
  }

  public byte[] getByteString()
  {
    return this.m_ByteData;
  }
}
