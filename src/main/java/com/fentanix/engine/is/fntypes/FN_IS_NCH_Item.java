/*
 * Wraps the remaining RPC stream for an item whose contents the caller decodes itself. deSerialize
 * reads nothing and only stores the stream, and getStream hands that stream back. serialize logs
 * and throws IS_SSI_7001.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_Item implements FN_IS_Serializable {
		
		/**
		 * This is the caller's stream, shared and not copied. Reads made through getStream advance
		 * the same stream that deSerialize was given, and the field stays null until deSerialize
		 * runs.
		 */
		private DataInputStream m_DataInputStream = null;
		
	    private String m_className = "FN_IS_NCH_Item";	
	public FN_IS_NCH_Item() {
	}
		
		public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
			
			FN_IS_RPCException e = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
		    		null, "serialize()"),"IS_SSI_7001");
		    FN_IS_RPC_Logging.writeLog("IS_SSI_7001", e, m_className + ":serialize()");
		    throw e;
		}
		
		/*
		 * Keeps the stream so the caller can read the item's
		 * elements from it later.
		 */
		public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
			m_DataInputStream = pDataInputStream;
		}
		
		public DataInputStream getStream() {
			return m_DataInputStream;
		}
		
		

}
