/*
 * Reads a print service descriptor from an RPC reply: a level cardinal followed by the print cache
 * name, which getPrintCache returns. serialize logs and throws IS_SSI_7001.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_PrintServDesc implements FN_IS_Serializable {
	
	private FN_IS_Cardinal 		m_Level 	    = null;
	private FN_IS_ThreePartName	m_printCache    = null;
	
	private String m_className = "FN_IS_NCH_PrintServDesc";
	public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		FN_IS_RPCException e = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
	    		null, "serialize()"),"IS_SSI_7001");
	    FN_IS_RPC_Logging.writeLog("IS_SSI_7001", e, m_className + ":serialize()");
	    throw e;
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		
		if(m_Level == null) { m_Level = new FN_IS_Cardinal(); } m_Level.deSerialize(pDataInputStream, encodingType);
		// The cache name is read through the three-argument FN_IS_ThreePartName form with true,
		// like the names in FN_IS_NCH_DocServDesc. Both fields are reused if they already exist.
		if(m_printCache == null) {m_printCache = new FN_IS_ThreePartName() ; } m_printCache.deSerialize(pDataInputStream, true, encodingType);
	}
	
	/**
	 * Returns the field itself, not a copy. It is null before deSerialize runs.
	 */
	public FN_IS_ThreePartName getPrintCache() {
		return( m_printCache );
	}
	
    public String toString()
    {
        String debugStr = "\n";
        // Returns only a newline until both fields are set.
        if ( ( m_Level == null ) ||
             ( m_printCache == null ) )
        {
            return debugStr;
        }
        
        debugStr += "FN_IS_NCH_PrintServDesc\n";
        debugStr += "      m_Level                 " + m_Level.getCardinal() + "\n";
        debugStr += "      m_printCache          " + m_printCache.toString() + "\n";
        debugStr += "FN_IS_NCH_PrintServDesc";
        return debugStr;
    }

}
