/*
 * Holds a document service descriptor read from an RPC reply: a level, a database type, the
 * service name, a storage server number and a default cache name. getSSN and getDefaultCache
 * expose two of these. serialize is not supported and logs and throws IS_SSI_7001 in the same way
 * as the other descriptor types.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_DocServDesc implements FN_IS_Serializable {
	
	private FN_IS_Cardinal		 m_Level 	   = null;
	private FN_IS_Cardinal		m_DbType      = null;
	private FN_IS_ThreePartName m_Service     = null;
	private FN_IS_LongCardinal  m_Ssn         = null;
	private FN_IS_ThreePartName m_DefaultCache= null;
	
    private String m_className = "FN_IS_NCH_DocServDesc";
    
	public FN_IS_NCH_DocServDesc() {
		
	}
    public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		FN_IS_RPCException e = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
	    		null, "serialize()"),"IS_SSI_7001");
	    FN_IS_RPC_Logging.writeLog("IS_SSI_7001", e, m_className + ":serialize()");
	    throw e;
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		
		// Reads the fields in wire order. Both names go through FN_IS_ThreePartName with the extra
		// true argument, while the numeric fields use the plain two-argument form. Fields are
		// created on first use and refilled in place on later calls.
		if( m_Level == null ) { m_Level = new FN_IS_Cardinal(); } m_Level.deSerialize(pDataInputStream, encodingType);
		if( m_DbType == null ) {m_DbType = new FN_IS_Cardinal(); } m_DbType.deSerialize(pDataInputStream, encodingType);
		if(m_Service == null )  { m_Service = new FN_IS_ThreePartName(); } m_Service.deSerialize(pDataInputStream, true,encodingType);
		if(m_Ssn == null) { m_Ssn = new FN_IS_LongCardinal(); } m_Ssn.deSerialize(pDataInputStream, encodingType);
		if(m_DefaultCache == null) {m_DefaultCache = new FN_IS_ThreePartName(); } m_DefaultCache.deSerialize(pDataInputStream, true, encodingType);
	}
	
	/**
	 * Returns the field object itself, not a copy, so changes made through it alter this
	 * descriptor. It is null until deSerialize runs.
	 */
	public FN_IS_LongCardinal getSSN() {
	    return(m_Ssn);
	}
	  
	/**
	 * Same as getSSN: this is the live field, and it is null before deSerialize.
	 */
	public FN_IS_ThreePartName getDefaultCache() {
		return( m_DefaultCache );
	}
	
    public String toString()
    {
        String debugStr = "\n";
        // Returns only a newline while any field is missing. DbType and both names print through
        // their own toString.
        if ( ( m_Level == null ) ||
             ( m_DbType == null ) || 
             ( m_Service == null ) || 
             ( m_Ssn == null ) ||
             ( m_DefaultCache == null ) )
            return debugStr;
        
        debugStr += "FN_IS_NCH_DocServDesc             \n";
        debugStr += "      m_Level                 " + m_Level.getCardinal() + "\n";
        debugStr += "      m_DbType                " + m_DbType.toString() + "\n";
        debugStr += "      m_Service               " + m_Service.toString() + "\n";
        debugStr += "      m_Ssn                   " + m_Ssn.getLongCardinal() + "\n";
        debugStr += "      m_DefaultCache          " + m_DefaultCache.toString() + "\n";
        debugStr += "FN_IS_NCH_DocServDesc             ";
        return debugStr;
    }

}
