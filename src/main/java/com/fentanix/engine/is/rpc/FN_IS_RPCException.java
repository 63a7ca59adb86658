/*
 * Carries an RPC-layer failure as a message, error code, cause, error tuple, reject reason and an
 * IMS-unavailable flag. The message is kept in its own field rather than passed to the superclass,
 * which is why getMessage and getCause are overridden. The wrapping constructor copies code,
 * tuple, message and flag from another FN_IS_RPCException or an SSI_Exception.
 */
package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_ErrorConstants;

/*
 * Encapsulates the exceptions associated with the RPC layer.
 */

public class FN_IS_RPCException extends Exception {

	private String   m_errormsg 	= null;
	private String   m_errorCode 	= null;
	private Exception	m_excObj		= null;
	private boolean      m_isImsUnavailable = false; 
	private FN_IS_ErrorTuple  	m_errorTuple	= null;
	/**
	 * Stays -1 unless the reject-reason constructor or setRejectReason supplies a value.
	 */
	private short		m_rejectReason	= -1;
	
	/**
	 * For other exception types only the cause is kept, so code, tuple and message stay null and
	 * getMessage returns "null".
	 */
	public FN_IS_RPCException(Exception excObj) {
		m_excObj = excObj;
		
		if (excObj instanceof FN_IS_RPCException)	{
			m_errorCode = ((FN_IS_RPCException)excObj).getErrorCode();
			m_errorTuple =  ((FN_IS_RPCException)excObj).getErrorTuple();
			m_errormsg = excObj.getMessage();
			m_isImsUnavailable = ((FN_IS_RPCException)excObj).isImsUnavailable();
		} else if (excObj instanceof SSI_Exception)	{
			m_errorCode = ((SSI_Exception)excObj).getErrorCode();
			m_errorTuple =  ((SSI_Exception)excObj).getErrorTuple();
			m_errormsg = excObj.getMessage();
			m_isImsUnavailable = ((SSI_Exception)excObj).isImsUnavailable();
		}
	}
	
	public FN_IS_RPCException() {
		
	}
	
	/**
	 * Scans IMS_NOT_AVAILABLE for the tuple's error number and stops at the first match to set the
	 * flag; if no entry matches, the flag stays false. The tuple is stored either way.
	 */
	public FN_IS_RPCException(FN_IS_ErrorTuple err)	{
		// check if the error is about IMS not being available;
		// if yes, mark this exception so that the caller can see it
		int iterator = 0;
		int numLen = FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE.length;
		long uErr = err.getErrNum();
		
		while (iterator < numLen)	{
			if (FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE[iterator] == uErr)	{
				m_isImsUnavailable = true;
				break;
			}
			iterator++;
		}
		setErrorTuple(err);
	}
	
	public FN_IS_RPCException(String str_errormsg)	{
		m_errormsg=str_errormsg;
		
	}
	
	public FN_IS_RPCException(String str_errormsg, String errorCode)	{
		m_errormsg=str_errormsg;
		m_errorCode = errorCode;
		
	}
	
	public FN_IS_RPCException(String str_errormsg, String errorCode,
			Exception excObj)	{
		m_errormsg=str_errormsg;
		m_errorCode = errorCode;
		m_excObj = excObj;	
	}
	
	public FN_IS_RPCException(String str_errormsg, short rejectReason)	{
		m_errormsg=str_errormsg;
		m_rejectReason = rejectReason;
		
	}
	
	public void setMessage(String str_errormsg)	{
		m_errormsg = str_errormsg;
	}
	
	public void setErrorCode(String strErrorCode)	{
		m_errorCode = strErrorCode;
	}
	
	public void setImsUnavailable(boolean b)	{
		m_isImsUnavailable = b;
	}
	
	public String getMessage()	{
		// Concatenating with "" turns a null message into the text "null", so callers never get a
		// null back.
		return "" + m_errormsg;
	}
	
	public Throwable getCause()	{
		return m_excObj;
	}
	
	public boolean isImsUnavailable()	{
		return m_isImsUnavailable;
	}
	
	public String getErrorCode() {
		return m_errorCode;
	}
	
	/**
	 * Joins the parts that are present. For example, code "E1", message "m" and no cause give "E1:
	 * m", and a cause is added after a CRLF.
	 */
	public String toString() {
		String message = "";
		if (m_errorCode != null) {
			message += m_errorCode + ": ";
		}
		
		if (m_errormsg != null) {
			message += m_errormsg;
		}
		
		if (m_excObj != null) {
			message += "\r\n" + m_excObj.toString();
		}
		
		return message;
	}
	
	public FN_IS_ErrorTuple getErrorTuple()	{
		return m_errorTuple;
	}

	public void setErrorTuple(FN_IS_ErrorTuple errorTuple)	{
		this.m_errorTuple = errorTuple;
	}
	
	public short getRejectReason()	{
		return m_rejectReason;
	}

	public void setRejectReason(short rejectReason)	{
		this.m_rejectReason = rejectReason;
	}

}
