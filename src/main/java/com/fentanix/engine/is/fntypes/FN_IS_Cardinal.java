package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
   This class is used to encapsulate the Cardinal data type
*/

public class FN_IS_Cardinal implements FN_IS_Serializable
{

    /**
      Private Data Element.
    */
    private int     m_iData = 0;       // 16-bit Cardinal = ushort datatype

    //Masking the sign extension for casting.
    private static final int COR_CARDINAL_MAX_VALUE=0x00FFFF;

    
    /**
        Default Constructor.
    */
    public FN_IS_Cardinal()
    {
    }

    /**
       @param data Data element for creating the Object
        Param Constructor for the object
    */
    public FN_IS_Cardinal(int data)
    {
        // Keeps only the low 16 bits, so the value lies in 0..65535. For example, -1 becomes 65535
        // and 70000 becomes 4464.
        m_iData = data & COR_CARDINAL_MAX_VALUE;
    }

    /**
        @param data Data element
        Sets the value of the Cardinal data element.
    */
    public void setCardinal(int data)
    {
        m_iData = data & COR_CARDINAL_MAX_VALUE;
    }

    /**
        Returns the value of the Cardinal data type.
    */
    public int getCardinal()
    {
        return m_iData;
    }

    /**
        @param dos Output Dada Stream
        @param charSetEncoding - Character SetEncoding
        This Method is used to write the Object to the Data Stream.
    */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        FN_IS_RPC_Util.writeCardinal(dos,m_iData);
    }
    
    /**
        @param dis Input Data Stream
        @param charSetEncoding - Character SetEncoding
        This method is used to read the object from the Data Stream.
    */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        // The value is stored as returned, without the 16-bit mask applied by the constructor and
        // setter.
        m_iData =  FN_IS_RPC_Util.readCardinal(dis);
    }

    /**
        Prints the value of the object.
    */
    public String toString()
    {
        return new Integer(m_iData).toString();
    }

    /**
        @param charSetEncoding Character Set Encoding
        returns the length of the object.
    */
    public int getLength(String charSetEncoding)
    {
        // Fixed wire size of a 16-bit Cardinal, independent of the value and the charset.
        return 2;//// 16-bit Cardinal = ushort datatype
    }
}
