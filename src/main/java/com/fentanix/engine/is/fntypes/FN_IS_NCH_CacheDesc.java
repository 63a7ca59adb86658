/*
 * Holds a cache descriptor read from an RPC reply. deSerialize fills eleven numeric fields from
 * the stream in a fixed order, and the two getters and toString read them afterwards. serialize is
 * not supported: it always logs and throws IS_SSI_7001. Each field is created on its first read
 * and reused on later reads, so one instance can be refilled from successive descriptors.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_CacheDesc implements FN_IS_Serializable {
	private FN_IS_Cardinal	m_Level           = null;
	private FN_IS_LongCardinal m_Ssn		  = null; // Storage Server number Containing the Cache.
	private FN_IS_LongCardinal m_CacheId      = null;
	private FN_IS_LongCardinal m_MinSectorSize= null;
	private FN_IS_LongCardinal m_MaxSectorSize= null; 
	private FN_IS_Cardinal	m_RefCounts       = null; // Determine if Reference Counts are used in cache management.
	private FN_IS_Cardinal	m_Ageable         = null;
	private FN_IS_LongCardinal m_ReadGroup    = null; // Cache group name for Read Caches
	private FN_IS_LongCardinal m_WriteGroup   = null; // Cache group name for Write Caches.
	private FN_IS_LongCardinal m_ExecuteAppendGroup = null; //Cache group name for Execute and Append Access
	private FN_IS_LongCardinal m_SelfCleaning = null;
	
	/**
	 * Names this class in the log entry written by serialize.
	 */
	private String m_className = "FN_IS_NCH_CacheDesc";
	public FN_IS_NCH_CacheDesc() {
	}
	
	/**
	 * Writing is not supported for this type. The method builds an IS_SSI_7001 exception with a
	 * localized message, logs it under this class name and then throws it, so nothing reaches the
	 * stream.
	 */
	public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		FN_IS_RPCException e = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
	    		null, "serialize()"),"IS_SSI_7001");
	    FN_IS_RPC_Logging.writeLog("IS_SSI_7001", e, m_className + ":serialize()");
	    throw e;
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		
		// Field order here is the wire layout: Level, Ssn, CacheId, the minimum and maximum sector
		// sizes, RefCounts, Ageable, then the read, write, execute/append and self-cleaning
		// values. Cardinal and long cardinal reads follow the declared types, so moving or
		// retyping any line shifts every later field. If a read throws partway, earlier fields
		// hold the new values and later ones keep their old values or stay null.
		if(m_Level == null) { m_Level = new FN_IS_Cardinal(); } m_Level.deSerialize(pDataInputStream, encodingType);
		if(m_Ssn == null ) { m_Ssn = new FN_IS_LongCardinal(); } m_Ssn.deSerialize(pDataInputStream, encodingType);
		if(m_CacheId == null ) { m_CacheId = new FN_IS_LongCardinal(); } m_CacheId.deSerialize(pDataInputStream, encodingType);
		if(m_MinSectorSize == null) {m_MinSectorSize = new FN_IS_LongCardinal(); } m_MinSectorSize.deSerialize(pDataInputStream, encodingType);
		if(m_MaxSectorSize == null) {m_MaxSectorSize = new FN_IS_LongCardinal(); } m_MaxSectorSize.deSerialize(pDataInputStream, encodingType);
		if(m_RefCounts == null) {m_RefCounts = new FN_IS_Cardinal(); } m_RefCounts.deSerialize(pDataInputStream, encodingType);
		if(m_Ageable == null) {m_Ageable = new FN_IS_Cardinal(); } m_Ageable.deSerialize(pDataInputStream, encodingType);
		if(m_ReadGroup == null) {m_ReadGroup = new FN_IS_LongCardinal(); } m_ReadGroup.deSerialize(pDataInputStream, encodingType);
		if(m_WriteGroup == null) {m_WriteGroup = new FN_IS_LongCardinal(); } m_WriteGroup.deSerialize(pDataInputStream, encodingType);
		if(m_ExecuteAppendGroup == null) {m_ExecuteAppendGroup = new FN_IS_LongCardinal(); } m_ExecuteAppendGroup.deSerialize(pDataInputStream, encodingType);
		if(m_SelfCleaning == null) {m_SelfCleaning = new FN_IS_LongCardinal(); } m_SelfCleaning.deSerialize(pDataInputStream, encodingType);
	}
	
	/**
	 * Boxes the cache id read by deSerialize. m_CacheId is still null before the first
	 * deSerialize, so calling this earlier throws a NullPointerException.
	 */
	public Long getCacheId() {
		return(new Long(m_CacheId.getLongCardinal()));
	}
	
	/**
	 * Returns the raw Ageable cardinal as read from the stream. Like getCacheId, it needs
	 * deSerialize to have run first.
	 */
	public int getCacheAgeableParam() {
		return(m_Ageable.getCardinal());
	}

    public String toString()
    {
        String debugStr = "\n";
        // Until all eleven fields exist, as before the first deSerialize, only a newline is
        // returned, so no field is dereferenced while null.
        if ( ( m_Level == null ) ||
             ( m_Ssn == null ) || 
             ( m_CacheId == null ) || 
             ( m_MinSectorSize == null ) || 
             ( m_MaxSectorSize == null ) || 
             ( m_RefCounts == null ) || 
             ( m_Ageable == null ) || 
             ( m_ReadGroup == null ) || 
             ( m_WriteGroup == null ) || 
             ( m_ExecuteAppendGroup == null ) || 
             ( m_SelfCleaning == null ) )
            return debugStr;
        
        debugStr += "       FN_IS_NCH_CacheDesc           \n";
        debugStr += "       m_Level                 " + m_Level.getCardinal() + "\n";
        debugStr += "       m_Ssn                   " + m_Ssn.getLongCardinal() + "\n";
        debugStr += "       m_CacheId               " + m_CacheId.getLongCardinal() + "\n";
        debugStr += "       m_MinSectorSize         " + m_MinSectorSize.getLongCardinal() + "\n";
        debugStr += "       m_MaxSectorSize         " + m_MaxSectorSize.getLongCardinal() + "\n";
        debugStr += "       m_RefCounts             " + m_RefCounts.getCardinal() + "\n";
        debugStr += "       m_Ageable               " + m_Ageable.getCardinal() + "\n";
        debugStr += "       m_ReadGroup             " + m_ReadGroup.getLongCardinal() + "\n";
        debugStr += "       m_WriteGroup            " + m_WriteGroup.getLongCardinal() + "\n";
        debugStr += "       m_ExecuteAppendGroup    " + m_ExecuteAppendGroup.getLongCardinal() + "\n";
        debugStr += "       m_SelfCleaning          " + m_SelfCleaning.getLongCardinal() + "\n";
        debugStr += "       FN_IS_NCH_CacheDesc           ";
        return debugStr;
    }

}
