package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a C++ SHORT type
 */
public class FN_IS_Integer implements FN_IS_Serializable
{
    /**
     * This holds a signed 16-bit value, so values above 32767 cannot be held.
     */
    private short   m_iData     = 0;
	private String	m_className	= "FN_IS_Integer";


    /**
     * Constructor
     */
	public FN_IS_Integer()
	{
	}

	
    /**
     * Constructor with parameters
     *
     * @param  data    Set the integer to data
     */
	public FN_IS_Integer(short data)
	{
		m_iData = data;
	}
	
    /**
     * Serialize into a stream for sending
     *
     * @param   dos             Output stream for serializing
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException
     *
     */
    public void serialize( DataOutputStream	dos,
                           String			charSetEncoding)	throws	FN_IS_RPCException
    {
		try
		{
			// DataOutputStream writes the two bytes high byte first. For example, 258 goes out as
			// 0x01 0x02.
			dos.writeShort(m_iData);
		}
		catch (IOException ioe)
		{
			// A stream failure is logged and then rethrown as an FN_IS_RPCException, so callers
			// see only that type.
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
			FN_IS_RPC_Logging.writeLog("IS_SSI_5006", rpcEx, (m_className + ":serialize()"));
			throw rpcEx;
		}
	}
	
	
    /**
     * Deserialize from a received stream
     *
     * @param   dis             Input stream to read from
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException
     */
    public void deSerialize( DataInputStream	dis,
                             String				charSetEncoding)	throws	FN_IS_RPCException
    {
		try
		{
			// Fewer than two bytes left raises EOFException, which is an IOException and lands in
			// the catch below.
			m_iData = dis.readShort();
		}
		catch (IOException ioe)
		{
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
			FN_IS_RPC_Logging.writeLog("IS_SSI_5007", rpcEx, (m_className + ":deSerialize()"));
			throw rpcEx;
		}
	}


    /**
     * Set the data of the integer
     *
     * @param  value    New value for m_iData
     */
	public void setInteger(short value)
	{
		m_iData = value;
	}


    /**
     * Return the value of the integer
     *
     * @return  Value of the integer
     */
	public short getInteger()
	{
		return m_iData;
	}


    /**
     * Return the number of bytes in the serialized form
     *
     * @return  2
     */
    public int getLength(String charSetEncoding)
    {
		// This must match the two bytes written by writeShort.
		return 2;			// sizeof(short)
    }

	
    /**
     * toString
     *
     * @return String representation of the object
     */
	public String toString()
	{
		Short iObj = new Short(m_iData);
		return iObj.toString();
	}
}
