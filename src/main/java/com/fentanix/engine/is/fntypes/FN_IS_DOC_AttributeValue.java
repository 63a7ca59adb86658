/*
 * Holds one document attribute value whose kind is picked by a cardinal type code: code 0 means
 * the payload is access restrictions, and codes 1 or 2 mean it is a status cardinal. serialize
 * writes the type code and then only the matching payload. deSerialize always logs and throws
 * IS_SSI_7001, so this type can be written to a stream but not read from one. setValueType has to
 * come before setValue, because setValue uses the current code to decide which field, if any,
 * takes the value.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_DOC_AttributeValue implements FN_IS_Serializable
{
	private FN_IS_SEC_AccessRestrictions   m_Security          = null;
	private FN_IS_Cardinal               	 m_docStatus             = null;
	// 0 = security, 1 = primary document status, 2 = secondary document status
	private FN_IS_Cardinal               	 m_valueType             = null;



  public FN_IS_DOC_AttributeValue()
  {
  }
  
  public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
  {
		// With no type code set, nothing at all is written for this value.
		if (m_valueType != null)
		{
	    m_valueType.serialize(dos,  charSetEncoding);
		}
		if (m_valueType != null)
		{
			// Code 0 writes the restrictions and codes 1 and 2 write the status cardinal. Any
			// other code writes the type code alone, with no payload after it.
			if (m_valueType.getCardinal() == 0)
			{
				if (m_Security == null)
				{		  
        	// The default object is kept in the field, so a later getValue returns this same
        	// instance.
        	m_Security = new FN_IS_SEC_AccessRestrictions();
				}	
				m_Security.serialize(dos,charSetEncoding);				
			}
			else if (m_valueType.getCardinal()==1 || m_valueType.getCardinal()==2)
			{
				if (m_docStatus == null)
				{				 
					m_docStatus = new FN_IS_Cardinal();
				}	
				 m_docStatus.serialize(dos, charSetEncoding);	
			}
		}
    return;
  }

  public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
  {
  	// Every call builds, logs and throws this exception, and no bytes are read from the stream.
  	FN_IS_RPCException rpcEx = new FN_IS_RPCException(
    FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",null,"deSerialize()"),"IS_SSI_7001");
    FN_IS_RPC_Logging.writeLog(" " , rpcEx);
    throw rpcEx;
  }    
  
  public void setValueType (FN_IS_Cardinal valTyp)
  {
  	m_valueType = valTyp;
  }
  public void setValue(Object value)
  {
  	// The cast follows the current type code, so a value of the other class throws
  	// ClassCastException. With no type set, or a code other than 0, 1 or 2, the value is dropped
  	// without notice.
  	if (m_valueType != null)
		{
			if (m_valueType.getCardinal() == 0)
			{
				m_Security = (FN_IS_SEC_AccessRestrictions)value;
			}
			else if (m_valueType.getCardinal()==1 || m_valueType.getCardinal()==2)
			{		  
				m_docStatus = (FN_IS_Cardinal)value;
			}
		}
  }
  
  public FN_IS_Cardinal getValueType()
  {
    return(this.m_valueType);
  }
  
  public Object getValue()
  {
  	// This placeholder is returned when no type is set or the code is not 0, 1 or 2, so callers
  	// get a plain Object rather than null.
  	Object value         = new Object();
  	if (m_valueType != null)
		{
			if (m_valueType.getCardinal() == 0)
			{
				if (m_Security == null)
				{	
					m_Security = new FN_IS_SEC_AccessRestrictions();
				}	
				value = m_Security;
			}
			else if (m_valueType.getCardinal()==1 || m_valueType.getCardinal()==2)
			{
				if (m_docStatus == null)
				{
					m_docStatus = new FN_IS_Cardinal();				  
				}	
				value = m_docStatus;
			}
		}
  
  	return (value);
  }
  public String toString()
  {
  	// Requires a type code to have been set, because m_valueType is read here without a null
  	// check.
  	int value_type = m_valueType.getCardinal();
  	String Attribute = "";
  	String message = "";
  	if(value_type == 0) 
  		Attribute = "Security";
  	else if (value_type == 1)
  		Attribute = "DOC Primary Status";
  	else if (value_type == 2)
  		Attribute = "DOC Secondary Status";
  	message = message + 
  	'\n' +"      " + "FN_IS_DocAttributeValue     "  + 
  	'\n' +"      " + "m_valueType             "  + value_type + " : " + Attribute +
  	'\n';
  	if (m_valueType.getCardinal() == 0)
  	{
  		if (m_Security == null)
  		{
  			// As in getValue, printing fills a missing payload with a default object that stays in
  			// the field.
  			m_Security = new FN_IS_SEC_AccessRestrictions();
  		}	
  		message = message +
  		"      " + "m_Security            " + '\n' + 
  		m_Security.toString() + '\n' ;
  	}
  	else if (m_valueType.getCardinal()==1 || m_valueType.getCardinal()==2)
		{
  		if (m_docStatus == null)
			{
				m_docStatus = new FN_IS_Cardinal(); 
			}	
			message = message +
  		"      " + "m_docStatus            " + m_docStatus.getCardinal() + 
  		'\n' ;		
		}
  	message = message + "      " + "FN_IS_DocAttributeValue     "  ; 
  	return (message);
  }
}
