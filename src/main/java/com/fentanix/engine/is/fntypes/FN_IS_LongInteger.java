package com.fentanix.engine.is.fntypes;

import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a C++ LONG type
 */
public class FN_IS_LongInteger implements FN_IS_Serializable
{
    /**
     * This holds a signed 32-bit value. The field is package-private, so other classes in this
     * package can change it directly.
     */
    int				m_iData = 0;

    /**
     * Constructor
     */
	public FN_IS_LongInteger()
	{
	}
	
    /**
     * Constructor
     *
     * @param  data     Value for m_iData
     */
	public FN_IS_LongInteger(int data)
	{
		m_iData = data;
	}
	
    /**
     * Set the data in the object
     *
     * @param  intData    New value for m_iData
     */
	public void setLongInteger(int intData)
	{
		m_iData = intData;
	}
	
    /**
     * Return the data stored in the object
     *
     * @return  int value of m_iData
     */
	public int getLongInteger()
	{
		return m_iData;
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
			// writeInt emits 4 bytes high byte first, matching getLength().
			dos.writeInt(m_iData);
		}
		catch (IOException ioe)
		{
			// Unlike FN_IS_Integer, a failure here is not logged; it is only wrapped and thrown.
			throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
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
			// Fewer than four bytes left raises EOFException, which is wrapped below.
			m_iData = dis.readInt();
		}
		catch (IOException ioe)
		{
			throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
		}
	}
	
	
    /**
     * Return the number of bytes in the serialized state
     *
     * @return 4
     */
    public int getLength(String charSetEncoding)
    {
		return 4;			// sizeof(long)
    }

	
    /**
     * toString
     *
     * @return A string description of the object
     */
	public String toString()
	{
        Integer iObj = m_iData;
		return iObj.toString();
	}
	
	
    /**
     * Return the bytes of the object's data.
     *
     * @return A byte array holding the data output in toString()
     */
	public byte[] getByteArray()
	{
        Integer i = m_iData;
		// These are the bytes of the decimal text, not the 4-byte wire form. For example, -42
		// gives the characters "-42", which is 3 characters, whereas serialize() writes 4 bytes.
		byte b[] = Charsets.getBytes( i.toString() );
		return b;
	}
}
