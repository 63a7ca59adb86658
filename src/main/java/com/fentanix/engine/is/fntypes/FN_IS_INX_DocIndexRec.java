/*
 * Holds one record made of a length Cardinal and a vector of index values, and moves it to and
 * from a stream in a fixed order: length first, then the vector. Before either direction, each
 * missing field is replaced by a default-constructed object, so serialize never writes from null
 * and deSerialize reads into whatever objects the fields already hold. Only deSerialize tells the
 * vector its element class. getByteLength adds up the sizes of the two parts, and toString prints
 * every element of the vector.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_INX_DocIndexRec implements FN_IS_Serializable
{
    private FN_IS_Cardinal m_length = null;
    private FN_IS_Vector    m_indexes = null;
	
    
    public FN_IS_INX_DocIndexRec() 
    {
    }

    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
    	// The default Cardinal is kept on the record, so a later getLength returns it instead of
    	// null.
    	if (m_length == null)
            m_length = new FN_IS_Cardinal();
    	m_length.serialize(dos, charSetEncoding);
    	if (m_indexes == null)
            m_indexes = new FN_IS_Vector();
    	m_indexes.serialize(dos, charSetEncoding);
	}



	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		if (m_length == null)
		    m_length = new FN_IS_Cardinal();
		m_length.deSerialize(dis, charSetEncoding);
		if (m_indexes == null)
		    m_indexes = new FN_IS_Vector();
		// The element class is passed by name as a string, so renaming FN_IS_INX_IndexValue would
		// not be caught by the compiler and would only show up when a record is read.
		m_indexes.deSerialize(dis,"com.fentanix.engine.is.fntypes.FN_IS_INX_IndexValue", charSetEncoding);
	}

	/**
	 * The encoding argument is ignored; the field is returned as held and stays null until
	 * setLength, serialize or deSerialize fills it.
	 */
	public FN_IS_Cardinal getLength(String charSetEncoding)
	{
		return m_length;
	}

	public FN_IS_Vector getIndexes()
	{
		return m_indexes;
	}


    public void setLength(FN_IS_Cardinal length)
    {
        m_length = length;
    }

    public void setIndexes(FN_IS_Vector indexes)
    {
        m_indexes = indexes;
    }

    /**
     * Returns 0 when either field is unset, even if the other one holds data; otherwise it returns
     * the sum of the same two parts that serialize writes.
     */
    public int getByteLength(String charSetEncoding)
	{
		int length = 0;
				
		if ((m_indexes != null) && (m_length != null))
		{
			length = m_indexes.getLength(charSetEncoding) + m_length.getLength(charSetEncoding);					
		}
				
		return length;
	}

    public String toString()
    {
    	String message = "";
	
    	if ((m_indexes != null) && (m_length != null))
    	{
    		message = message + "\n      FN_IS_INX_DocIndexRec  \n      m_length                " + m_length.getCardinal() + "\n";
    		for (int count = 0; count < m_indexes.getVector().size(); count++)
    		{
    			// Each element is cast to FN_IS_Serializable, so a vector holding any other type
    			// throws ClassCastException here.
    			message = message + ((FN_IS_Serializable)m_indexes.getVector().elementAt(count)).toString() + "\n";	   				
    		}
    		message = message + "      FN_IS_INX_DocIndexRec       \n";
    	}
			
    	return message;
    }


}
