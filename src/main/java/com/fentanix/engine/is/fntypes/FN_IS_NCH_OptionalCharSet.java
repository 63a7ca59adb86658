/*
 * Reads an optional character set entry from an RPC reply: a level cardinal, a fixed 80-byte name
 * field and a trailing long cardinal. getOptCharSet returns the trimmed name. serialize logs and
 * throws IS_SSI_7001.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_OptionalCharSet implements FN_IS_Serializable {
	
	private FN_IS_Cardinal 	m_Level 	   	 = null;
	private byte[]			bytes       = null;	
	private String 			m_OptCharSet     = null;
	private FN_IS_LongCardinal m_binaryValue = null;
	
	public void FN_IS_NCH_OptionalCharSet() {
		
	}
	
	private String m_className = "FN_IS_NCH_OptionalCharSet";
	public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		FN_IS_RPCException e = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
	    		null, "serialize()"),"IS_SSI_7001");
	    FN_IS_RPC_Logging.writeLog("IS_SSI_7001", e, m_className + ":serialize()");
	    throw e;
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		
		if( m_Level == null) { m_Level = new FN_IS_Cardinal() ; } m_Level.deSerialize(pDataInputStream, encodingType);
		// The name field is always exactly 80 bytes. readFully waits until all of them arrive, or
		// throws at end of stream. The padded text is decoded with encodingType and then trimmed
		// of leading and trailing characters up to and including space, which removes padding
		// bytes of zero as well.
		bytes = new byte[80];
		try {
			pDataInputStream.readFully(bytes,0,80);
			m_OptCharSet = new String( bytes, encodingType ).trim();
		} catch (Exception ex) {
			System.out.println("Error Reading Char Set bytes");
			ex.printStackTrace();
			throw new FN_IS_RPCException(ex.getMessage(), null, ex);
		}
		if( m_binaryValue == null) { m_binaryValue = new FN_IS_LongCardinal() ; } m_binaryValue.deSerialize(pDataInputStream, encodingType);
	}
	
	public String getOptCharSet() {
		return( m_OptCharSet );
	}
	
    public String toString()
    {
        String debugStr = "\n";
        // The check is keyed on the name alone. Once the name is set, the level has already been
        // read and m_binaryValue has been created.
        if ( m_OptCharSet == null )
            return debugStr;
        
        debugStr += "       FN_IS_NCH_OptionalCharSet      \n";
        debugStr += "       m_Level          " + m_Level.getCardinal() + "\n";
        debugStr += "       m_OptCharSet     " + m_OptCharSet + "\n";
        debugStr += "       m_binaryValue    " + m_binaryValue.getLongCardinal() + "\n";
        debugStr += "       FN_IS_NCH_OptionalCharSet      \n";
        return debugStr;
    }

}
