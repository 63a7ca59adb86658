/*
 * Carries a filter as two vectors, filter operations and index choices, and writes them out with
 * the operations first. Reading is not supported: deSerialize logs and throws error IS_SSI_7001 on
 * every call. Unset vectors are replaced by default-constructed ones when serialize runs.
 * getLength and toString report nothing unless both vectors are set.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_INX_Filter implements FN_IS_Serializable
{
    private FN_IS_Vector m_filterOp = null;
    private FN_IS_Vector m_indexChoice = null;
	
    
    public FN_IS_INX_Filter() 
    {
    }

    /**
     * The operations are written before the index choices, and because deSerialize cannot read a
     * filter back, this order is the only definition of the layout.
     */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
    	if (m_filterOp == null)
            m_filterOp = new FN_IS_Vector();
    	m_filterOp.serialize(dos, charSetEncoding);
    	
    	if (m_indexChoice == null)
            m_indexChoice = new FN_IS_Vector();
    	m_indexChoice.serialize(dos, charSetEncoding);
	}



	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// The exception is built, logged and then thrown, so every call leaves a log entry before
		// the caller sees the failure.
		FN_IS_RPCException rpc_exc = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001", null, "serialize()"), "IS_SSI_7001");

		FN_IS_RPC_Logging.writeLog("",rpc_exc);		
		
		throw rpc_exc;
	}

    public void setFilterOp(FN_IS_Vector filterOp)
    {
        m_filterOp = filterOp;
    }

    public void setIndexChoice(FN_IS_Vector indexChoice)
    {
        m_indexChoice = indexChoice;
    }

    /**
     * Returns 0 if either vector is unset. A half-built filter therefore reports 0 until serialize
     * replaces the missing vector with a default.
     */
    public int getLength(String charSetEncoding)
	{
		int length = 0;
				
		if ((m_filterOp != null) && (m_indexChoice != null))
		{
			length = m_filterOp.getLength(charSetEncoding) + m_indexChoice.getLength(charSetEncoding);					
		}
				
		return length;
	}

    public String toString()
    {
    	String message = "";
	
    	if ((m_filterOp != null) && (m_indexChoice != null))
    	{
    		message = message + "\n      FN_IS_INX_Filter  \n";

    		// Operations are listed before index choices, matching the write order; any element
    		// that is not an FN_IS_Serializable makes the cast throw.
    		for (int count = 0; count < m_filterOp.getVector().size(); count++)
    		{
    			message = message + ((FN_IS_Serializable)m_filterOp.getVector().elementAt(count)).toString() + "\n";
    		}
			
    		for (int count = 0; count < m_indexChoice.getVector().size(); count++)
    		{
    			message = message + ((FN_IS_Serializable)m_indexChoice.getVector().elementAt(count)).toString() + "\n";
    		}
			
    		message = message + "      FN_IS_INX_Filter       \n";
    	}
			
    	return message;
    }




}
