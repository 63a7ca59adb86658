package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
* FN_ImageServices Byte Buffer type class
* <br>
* This class is used to store a buffer of bytes 
* transmitted between the client and the 
* Document Imaging Server
* 
*/ 
public class FN_IS_ByteArray implements FN_IS_Serializable
{

//-----------------------  PRIVATE DATA MEMBERS -------------------------------------

private byte[] m_Data = new byte[0];

private static final int READ_CHUNK_SIZE = 8192;

/**
* Reads length bytes from the stream, growing the buffer as data arrives
*/
private static byte[] readBuffer(DataInputStream dis, int length) throws IOException
{
   if (length < 0)
      throw new IOException("Invalid buffer length: " + length);
   // Memory grows only as bytes actually arrive, at most 8192 at a time, so a large length claimed
   // by the stream is not allocated up front. A length of 0 returns an empty array.
   byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
   ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
   int remaining = length;
   while (remaining > 0)
   {
      // read may return fewer bytes than asked, so the loop runs until the full length is in. A
      // stream that ends early raises EOFException.
      int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
         throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
   }
   return buf.toByteArray();
}

//-----------------------  PUBLIC  METHODS --------------------------------------------

/**
* Default Constructor
*/
public FN_IS_ByteArray()
{
} // FN_IS_ByteArray()

/**
* Creates an object with a byte buffer
* @param data  byte buffer
*/
public FN_IS_ByteArray(byte[] data)
{
int len = data.length;
  	
   // Copies the caller's bytes, so later changes to their array do not affect this buffer. A null
   // argument fails here, while setBytes treats null as empty.
   m_Data = new byte[data.length];
   for(int i=0; i<len; i++)
	   m_Data[i] = data[i];

} //FN_IS_ByteArray(byte[] data)

/**
* Sets the byte buffer data
* @param data byte buffer
*/
public void setBytes(byte[] data)
{
int len;
  
    len = (data == null) ? 0 : data.length;
	m_Data = new byte[len];
	for(int i=0; i<len; i++)
		m_Data[i] = data[i];
	
} // setBytes(byte[] data)

/**
* Returns the byte buffer data
* @return byte buffer data
*/
public byte[] getBytes()
{
int len = m_Data.length;
byte[] b = new byte[len];
  
   // Returns a copy. getByteString returns the internal array itself.
   for(int i=0; i<len; i++)
	   b[i] = m_Data[i];
   return b;
   
}// getBytes()

/**
* Prepares the byte Array data to be transmitted onto the network
* This method is implemented from the FN_IS_Serializable Interface
*
* @param dos DataOutputStream contained in the FN_IS_Packet object.
* @see java.io.DataOutputStream
* @see #deSerialize( DataInputStream in,String)
* 
*/
public void serialize(DataOutputStream dos,String asciiType)
   throws FN_IS_RPCException
{
   // An empty buffer writes nothing at all.
   if( m_Data.length == 0)
	   return;

   try
   {
         FN_IS_RPC_Util.writeBytes(dos,m_Data);
   }
   catch(Exception exception)
   {
      FN_IS_RPCException rpcEx =
         new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(
            "IS_SSI_5002",null,"serialize()"),
            "IS_SSI_5003",exception);
      FN_IS_RPC_Logging.writeLog("",rpcEx);
      throw rpcEx;
   }

}//public void serialize( DataOutputStream dos) throws FN_IS_RPCException

/**
* DeSerializes the packet data after it is received on the network
* This method is implemented from the FN_IS_Serializable Interface
*
* @param dis
* @see java.io.DataInputStream
* @see #serialize( DataOutputStream out,String)
* 
*/
public void deSerialize(DataInputStream dis, String asciiType)
   throws FN_IS_RPCException
{

int length = FN_IS_RPC_Util.readCardinal(dis);

  if (length == 0)
  {
	m_Data = new byte[0];
	return;
  }
  try
  {
	m_Data = readBuffer(dis, length);

	// odd lengths are padded to a word boundary
	if( (length & 1) != 0 )
	  {	
	     // After an odd length, one pad byte follows. For example, a length of 5 takes 6 bytes on
	     // the stream.
	     dis.skipBytes(1);
	  }	
  }
  catch (Exception exception)
  {
     throw new FN_IS_RPCException(exception.getMessage(),null,exception);

  }
   
  
}//deSerialize( DataInputStream dis) throws FN_IS_RPCException

/**
* Reads a buffer of the given length, skipping the pad byte after an odd length
*/
public void deSerialize(DataInputStream dis,int length,String asciiType)
   throws FN_IS_RPCException
{
	 
	// A zero length leaves the current data unchanged. The other deSerialize resets it to empty.
	if (length == 0)
		return;
	try
    {
	 m_Data = readBuffer(dis, length);

	 if( (length & 1) != 0 )
	   dis.skipBytes(1);
    }
    catch (Exception exception)
    {
       throw new FN_IS_RPCException(exception.getMessage(),null,exception);
    }

}//deSerialize( DataInputStream dis,int,java.lang.String ) throws FN_IS_RPCException


/**
* Converts the byte buffer to an upper-case hex string
* @return String converted buffer
*/
public String toString()
{
StringBuffer s = new StringBuffer();
int t, len = m_Data.length;
int x;
  
   for(int i=0; i<len; i++)
   {
      // Masking to 0..255 gives every byte two hex digits: -1 becomes "FF" and 10 becomes "0A".
      t = (int)m_Data[i] & 0x000000FF;
      x = t >>> 4;
      if(x >=0 && x <= 9)
         s.append((char)('0' + x));
      else
         s.append((char)('A' + (x - 10)));
      x = t & 0x0000000F;
      if(x >= 0 && x <= 9)
         s.append((char)('0' + x));
      else
         s.append((char)('A' + (x - 10)));

   }
   return s.toString(); 	
	
}// toString()

/**
*  returns the length of the byte buffer
*/ 
public int getLength(String asciiType)
{
   // Counts data bytes only.
   if(m_Data != null)
      return m_Data.length;
   else
      return 0;
} //getLength()

public byte[] getByteString()
{
   return m_Data;
} //getByteString()


} //FN_IS_ByteArray

// --------------------- E.O.F---------------------------------------
