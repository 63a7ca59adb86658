package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * FN_ImageServices Boolean type class
 * <br>
 * This class is used to store boolean value for 
 * the Document Imaging Server.
 * 
 */
public class FN_IS_Boolean implements FN_IS_Serializable
{

// ---------------------------- PRIVATE DATA MEMBERS ---------------------------------

   private boolean m_bData = false;

   private static final String m_ClassName = "FN_IS_Boolean";

// ---------------------------- PUBLIC METHODS ---------------------------------

/**
* Default Constructor
*/
public FN_IS_Boolean()
{
} // FN_IS_Boolean()

/**
* Conversion from boolean to FN_IS_Boolean
* @param data boolean
*/
public FN_IS_Boolean(boolean data)
{
   m_bData = data;
} //FN_IS_Boolean(boolean data)

/**
* Sets the boolean data
* @param booleanData boolean data
*/
public void setBoolean(boolean booleanData)
{
   m_bData = booleanData;
} // setBoolean(boolean booleanData)

/**
* Returns the boolean value
* @return boolean data
*/
public boolean getBoolean()
{
   return m_bData;
} //getBoolean()

/**
* Prepares the packet data to be transmitted onto the network 
* This method is implemented from the FN_IS_Serializable Interface  
*
* @param dos DataOutputStream contained in the FN_IS_Packet object
* @see java.io.DataOutputStream
* @see #deSerialize( DataInputStream in,String )
*/
public void serialize(DataOutputStream dos,String asciiType) 
                       throws FN_IS_RPCException
{
  try
  {
      // Sent as a 16-bit value of 1 or 0, which is why getLength returns 2.
      if (m_bData)
         dos.writeShort(1);
      else
         dos.writeShort(0);
  }
  catch(IOException ioe)
  {
      // The error is logged and then thrown with the same message code, so the caller still gets
      // the failure.
      FN_IS_RPC_Logging.writeLog("IS_SSI_5006",null,m_ClassName+": serialize()");
      FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
      throw rpce;
  }

}//serialize(DataOutputStream dos, String asciiType) throws FN_IS_RPCException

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
short val=0;

    try
    {
       val = dis.readShort();
    }
    catch(IOException ioe)
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_5007",null,m_ClassName+": deSerialize()");
        FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
        throw rpce;
    }

    // Only exactly 1 reads as true. Any other value, including other nonzero values, reads as
    // false.
    if(val == 1)
       m_bData = true;
    else
       m_bData = false;
    
}//deSerialize(DataInputStream dis, String asciiType) throws FN_IS_RPCException

/**
* Gets the length of the packet buffer.
* @return length of the packet buffer
*/
public int getLength(String asciiType)
{
   // Matches the two bytes written by writeShort.
   return 2;
} // getLength()

/**
* Generates a string representation of the FN_IS_Boolean
*
* @return String string representation of the FN_IS_Boolean
* @see java.lang.String
*/
public String toString()
{         
Boolean boolObj;

   boolObj = new Boolean(m_bData);
   return boolObj.toString();
}

} // class FN_IS_Boolean

// E.O.F
