package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * FN_ImageServices Byte type class
 * <br>
 * This class is used to store a byte value sent or 
 * received between the client and server.
 * The Byte is sent and received along with an 
 * empty byte to make the alignment to the word boundary.
 * 
 */
public class FN_IS_Byte implements FN_IS_Serializable
{

//---------------------------- PRIVATE DATA MEMBERS -----------------------------------

private byte m_Data;
private static final String m_ClassName = "FN_IS_Byte";

//---------------------------- PUBLIC METHODS -----------------------------------

/**
* Default Constructor
*/
public FN_IS_Byte()
{
} // FN_IS_Byte()

/**
* Conversion from byte to FN_IS_Byte
* @param data byte value
*/
public FN_IS_Byte(byte data)
{
  m_Data = data;
} //FN_IS_Byte(byte data)

/**
* Conversion from int to FN_IS_Byte, keeping the low-order byte
* @param data int value
*/
public FN_IS_Byte(int data)
{
  // Keeps only the low-order byte; for example 300 becomes 44.
  m_Data = (byte)data;
} //FN_IS_Byte(int data)

/**
* Sets the byte data
* @param data byte data
*/
public void setByte(byte data)
{
   m_Data = data;
} // setByte(byte data)

/**
* Returns the Byte value
* @return byte data
*/
public byte getByte()
{
   return m_Data;
} //getByte()

/**
* Prepares the packet data to be transmitted onto the network 
* This method is implemented from the FN_IS_Serializable Interface  
*
* @param dos DataOutputStream contained in the FN_IS_Packet object
* @see java.io.DataOutputStream
* @see #deSerialize( DataInputStream in,String )
*/
public void serialize(DataOutputStream dos, String encoding) 
                       throws FN_IS_RPCException
{
  try
  {
	// The value is followed by a zero pad byte, which keeps the data on a word boundary.
	dos.writeByte(this.m_Data);
    dos.writeByte(0);
  }
  catch(IOException ioe)
  {
      FN_IS_RPC_Logging.writeLog("IS_SSI_5006",null,m_ClassName+": serialize()");
      FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
      throw rpce;
  }

}//serialize(DataOutputStream dos, String encoding) throws FN_IS_RPCException

/**
* DeSerializes the packet data after it is received on the network 
* This method is implemented from the FN_IS_Serializable Interface  
*
* @param dis DataInputStream contained in the FN_IS_Packet object
* @see java.io.DataInputStream
* @see #serialize( DataOutputStream out,String )
*/
public void deSerialize(DataInputStream dis,String asciiType) 
                         throws FN_IS_RPCException
{
byte val;

    try
    {
      val = dis.readByte();
      // Discard the pad byte so the next field is read from the right offset.
      dis.readByte();
    }
    catch(IOException ioe)
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_5007",null,m_ClassName+": deSerialize()");
        FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
        throw rpce;
    }

    m_Data = val;
    
}//deSerialize(DataInputStream dis, String asciiType) throws FN_IS_RPCException

/**
* Gets the length of the packet buffer.
* @return length of the packet buffer
*/
public int getLength(String encoding)
{
   return 2;
} // getLength()

/**
* Returns a string representation of this object.
*
* @return String string representation of this object.
* @see java.lang.String
*/
public String toString()
{
   // Convert to a 2 character hex string: 0xnn

   int ms = (m_Data >> 4) & 0xF;
   // Masking both nibbles keeps the result at 0 to 15 even for negative bytes, whose shift extends
   // the sign. -1 gives "0xFF", and 60 gives "0x3C".
   int ls = m_Data & 0xF;
   char[] c = new char[4];
   c[0] = '0'; c[1] = 'x';
   c[2] = (char)((ms < 10)?(ms+(int)('0')):(ms-10+(int)('A')));
   c[3] = (char)((ls < 10)?(ls+(int)('0')):(ls-10+(int)('A')));
   return new String(c, 0, 4);
}

} // class FN_IS_Byte

// E.O.F
