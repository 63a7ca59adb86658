/*
 * Encodes one filter operation as a type Cardinal, optionally followed by an operand Cardinal.
 * Types 0 and 1 carry the operand, and any other type is written on its own; the two-argument
 * constructor, serialize and getLength all apply this same rule. Missing fields default to
 * Cardinal 0, so an operation with nothing set serializes as type 0 followed by operand 0. Reading
 * is not supported, and deSerialize logs and throws IS_SSI_7001.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_INX_FilterOp implements FN_IS_Serializable
{
    private FN_IS_Cardinal m_filterOpType = null;
    private FN_IS_Cardinal m_filterOp = null;
	
    
    public FN_IS_INX_FilterOp() 
    {
    }

    /**
     * A null type sets both fields to Cardinal 0. Otherwise value is cast to FN_IS_Cardinal only
     * for types 0 and 1, so a value of another type throws ClassCastException for those two types
     * and is silently dropped for all other types.
     */
    public FN_IS_INX_FilterOp(FN_IS_Cardinal filterOpType, Object value)
    {
    	m_filterOpType = filterOpType;
    	if (m_filterOpType != null)
    	{
    		// only operation types 0 and 1 carry an operand
    		if (m_filterOpType.getCardinal() == 0 || m_filterOpType.getCardinal() == 1)
    			m_filterOp = (FN_IS_Cardinal)value;
    	}
    	
    	else
    	{
    		m_filterOpType = new FN_IS_Cardinal(0);
    		m_filterOp = new FN_IS_Cardinal(0);
    	}
    }
    
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
		try
		{
			if (m_filterOpType == null)
                m_filterOpType = new FN_IS_Cardinal(0);

    		// Example: type 3 writes only the type Cardinal, while type 1 with no operand set
    		// writes 1 and then a default operand of 0.
    		if (m_filterOpType.getCardinal() != 0 && m_filterOpType.getCardinal() != 1)
    		{
        		m_filterOpType.serialize(dos, charSetEncoding);
    		}
	    	else
	    	{
	    		if (m_filterOp == null)
	    			m_filterOp = new FN_IS_Cardinal(0);
	    		m_filterOpType.serialize(dos, charSetEncoding);
				m_filterOp.serialize(dos, charSetEncoding);
	    	}
		}
        catch (FN_IS_RPCException rpc_exc)
        {
            // The failure is logged here and rethrown unchanged, so callers still receive the
            // original exception.
            FN_IS_RPC_Logging.writeLog("", rpc_exc);
            throw rpc_exc;
        }
	}



	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// Fails on every call: it logs the error first and then throws it.
		FN_IS_RPCException rpc_exc = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001", null, "serialize()"), "IS_SSI_7001");

		FN_IS_RPC_Logging.writeLog("",rpc_exc);		
		
		throw rpc_exc;
	}

	

    public void setFilterOpType(FN_IS_Cardinal filterOpType)
    {
        m_filterOpType = filterOpType;
    }

    /**
     * No check against the type is made here; an operand set on a type-2 operation is stored but
     * never written and never counted.
     */
    public void setFilterOp(FN_IS_Cardinal filterOp)
    {
        m_filterOp = filterOp;
    }

    /**
     * Returns 0 unless the type is set; the operand, defaulted to 0 when unset, is counted only
     * for types 0 and 1, as serialize writes it.
     */
    public int getLength(String charSetEncoding)
	{
		int length = 0;
				
		if (m_filterOpType != null)
		{
			length = m_filterOpType.getLength(charSetEncoding);
			if (m_filterOpType.getCardinal() == 0 || m_filterOpType.getCardinal() == 1)
				length += ((m_filterOp != null) ? m_filterOp : new FN_IS_Cardinal(0)).getLength(charSetEncoding);
		}
				
		return length;
	}

    public String toString()
    {
    	String message = "\n";
	
    	// Only a newline is printed unless both fields are set, so a type-2 operation without an
    	// operand prints blank even though it serializes.
    	if ((m_filterOpType != null) && (m_filterOp != null))
    	{
    		message = message + "      FN_IS_INX_FilterOp     \n      m_filterOpType          " + m_filterOpType.getCardinal() + "\n" + "      m_filterOp              " + m_filterOp.getCardinal() + "\n" + "      FN_IS_INX_FilterOp     ";
				    	        
    	}
			
    	return message;
    }





}
