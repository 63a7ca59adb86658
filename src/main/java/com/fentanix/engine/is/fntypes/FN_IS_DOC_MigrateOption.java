package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Migration option: an option type, default 1, and a delay, default 0. serialize writes them in
 * that order and deSerialize reads them in the same order.
 */
public class FN_IS_DOC_MigrateOption implements FN_IS_Serializable
{
	private int m_option_type = 1;
	private long m_migrate_delay = 0;

	/**
	 * Constructor
	 */
	public FN_IS_DOC_MigrateOption() {
	}
	
	/**
	 * The FN_IS_DOC_MigrateOption constructor
	 * 
	 * @param  option_type  the migration option type.
	 * @param  migrate_delay  the migration delay, kept as an unsigned 32-bit value.
	 */
	public FN_IS_DOC_MigrateOption( int option_type, long migrate_delay )
	{
		this.m_option_type = option_type;
		// Only the low 32 bits are kept. For example, -1 becomes 4294967295 and 4294967296 becomes
		// 0.
		this.m_migrate_delay = migrate_delay & 0xFFFFFFFFL;
	}



	/* (non-Javadoc)
	 * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#deSerialize(java.io.DataInputStream, java.lang.String)
	 */
	public void deSerialize(DataInputStream dis, String charSetEncoding)
			throws FN_IS_RPCException {
        m_option_type = FN_IS_RPC_Util.readCardinal( dis );
        m_migrate_delay = FN_IS_RPC_Util.readLongCardinal( dis );
	}

	/** 
	 * @return String
	 * MigrateOption as string
	 */
	
	public String toString()
	{
		String message = new String("");
		message += "Option type: " + m_option_type + "\r\n";
		message += "Migration_delay: " + m_migrate_delay + "\r\n";
		return message;
	}

	/* (non-Javadoc)
	 * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#serialize(java.io.DataOutputStream, java.lang.String)
	 */
	public void serialize(DataOutputStream dos, String charSetEncoding)
			throws FN_IS_RPCException {
		FN_IS_RPC_Util.writeCardinal( dos, m_option_type );
		FN_IS_RPC_Util.writeLongCardinal( dos, m_migrate_delay );
	}
	/**
     * get length
     *             
     * @return int - The length of serialized data.
     */
    public int getLength( String charSetEncoding )
    {
    	// The size is fixed and does not depend on the field values or on charSetEncoding.
    	return 6;
    }
}
