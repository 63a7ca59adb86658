package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class defines a C++ unsigned LONG type
 */
public class FN_IS_LongCardinal implements FN_IS_Serializable
{
    // an unsigned 32-bit value doesn't fit in a java int, so it is kept in a long
	private long				m_lData 	  = 0;
	/**
	 * The class name appears only as a constant here; this class raises no errors itself.
	 */
	private static final String	m_ClassName   = "FN_IS_LongCardinal";


    /**
     * Constructor
     */
	public FN_IS_LongCardinal()
	{
	}

	
    /**
     * Constructor
     *
     * @param  data     Value for m_lData
     */
	public FN_IS_LongCardinal(long data)
	{
		// Only the low 32 bits are kept, so the stored value is always in 0..4294967295. For
		// example, -1 is stored as 4294967295 and 0x100000005L as 5.
		m_lData = data & 0xFFFFFFFFL;
	}
	
	
    /**
     * Set the data in the object
     *
     * @param  longData    New value for m_lData
     */
	public void setLongCardinal(long longData)
	{
		// This uses the same masking as the constructor. A negative argument never stays negative.
		m_lData = longData & 0xFFFFFFFFL;
	}
	
    /**
     * Return the data stored in the object
     *
     * @return  long value of m_lData
     */
	public long getLongCardinal()
	{
		return m_lData;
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
		FN_IS_RPC_Util.writeLongCardinal(dos, m_lData);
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
		// The value is taken as returned by readLongCardinal, without the masking that the setter
		// applies.
		m_lData = FN_IS_RPC_Util.readLongCardinal(dis);
	}
	
	
    /**
     * Return the number of bytes in the serialized state
     *
     * @return 4
     */
    public int getLength(String charSetEncoding)
    {
		// This must match the number of bytes writeLongCardinal writes, because containers sum
		// these lengths.
		return 4;			// sizeof(long)
    }

	
    /**
     * toString
     *
     * @return A string description of the object
     */
	public String toString()
	{
        Long lObj = new Long(m_lData);
		return lObj.toString();
	}

    /**
     * This compares values only. Null and objects of any other class give false. It is not
     * equals(), so hash-based collections and equals() callers do not use it.
     */
    public boolean isEquivalent( Object obj )
    {
        if (obj == null)
        {
            return false;
        }
        else if ( obj instanceof FN_IS_LongCardinal )
        {
            FN_IS_LongCardinal objLongCardinal = (FN_IS_LongCardinal) obj;
            return (objLongCardinal.getLongCardinal() == getLongCardinal());
		}
        else
        {
			return false;
        }
	}
}
