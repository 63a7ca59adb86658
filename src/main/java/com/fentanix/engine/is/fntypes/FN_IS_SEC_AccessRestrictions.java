/*
 * Carries three access values, for read, write and execute/append, as long cardinals and moves
 * them over an RPC stream. serialize and deSerialize handle them in one fixed order, read then
 * write then execute/append, so both ends of the stream depend on that order. Either method first
 * replaces any null value with a default-constructed cardinal. The three security object
 * descriptors are only stored and returned by their setters and getters; they take no part in
 * serialization, length or string output. getLength, getSecurityString and toString all report on
 * the three access values only.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_SEC_AccessRestrictions implements FN_IS_Serializable	{
	// FN_IS_LongCardinal types
	private FN_IS_LongCardinal 	m_readAccess 			= new FN_IS_LongCardinal( 1L );
	private FN_IS_LongCardinal 	m_writeAccess 			= new FN_IS_LongCardinal( 1L );
	private FN_IS_LongCardinal 	m_executeAppendAccess 	= new FN_IS_LongCardinal( 1L );
	private FN_IS_SEC_ObjectDesc	m_readSecObjectDesc 	=  null ;
	private FN_IS_SEC_ObjectDesc	m_writeSecObjectDesc 	=  null ;
	private FN_IS_SEC_ObjectDesc	m_executeAppendSecObjectDesc 	=  null ;

	public FN_IS_SEC_AccessRestrictions () {
	}

	/**
	 * Any argument may be null. serialize and deSerialize later substitute a default cardinal for
	 * it.
	 */
	public FN_IS_SEC_AccessRestrictions (FN_IS_LongCardinal readAccess, FN_IS_LongCardinal writeAccess, FN_IS_LongCardinal executeAppendAccess) {
		 m_readAccess = readAccess ;
		 m_writeAccess = writeAccess ;
		 m_executeAppendAccess = executeAppendAccess ;
	}

	/**
	 * Serialize function to write the contents in the stream in the defined order.
	 */
	public void serialize( DataOutputStream dos,
							String charSetEncoding )
							throws FN_IS_RPCException	{

		// Null fields are replaced, not skipped, so the stream always carries three values. The
		// default object stays in the field afterwards, so a getter then returns it instead of
		// null.
		if ( m_readAccess == null ) {
			m_readAccess = new FN_IS_LongCardinal();
		}
		m_readAccess.serialize( dos, charSetEncoding);

		if ( m_writeAccess == null ) {
			m_writeAccess = new FN_IS_LongCardinal();
		}
		m_writeAccess.serialize( dos, charSetEncoding);

		if ( m_executeAppendAccess == null ) {
			m_executeAppendAccess = new FN_IS_LongCardinal();
		}
		m_executeAppendAccess.serialize( dos, charSetEncoding);
	}

	/**
	 * Deserialize function to read the contents from the stream in the defined order.
	 */
	public void deSerialize (DataInputStream dis,
							 String charSetEncoding)
							 throws FN_IS_RPCException {

		// Each read goes through the cardinal object already held, which may be one the caller
		// passed in and still references.
		if ( m_readAccess == null ) {
			m_readAccess = new FN_IS_LongCardinal();
		}
		m_readAccess.deSerialize( dis, charSetEncoding);

		if ( m_writeAccess == null ) {
			m_writeAccess = new FN_IS_LongCardinal();
		}
		m_writeAccess.deSerialize( dis, charSetEncoding);

		if ( m_executeAppendAccess == null ) {
			m_executeAppendAccess = new FN_IS_LongCardinal();
		}
		m_executeAppendAccess.deSerialize( dis, charSetEncoding);

	}


	/**
	 * Set readAccess of FN_IS_SEC_AccessRestrictions
	 */
	public void setReadAccess( FN_IS_LongCardinal readAccess)	{
		m_readAccess	= readAccess;
	}

	/**
	 * Set writeAccess of FN_IS_SEC_AccessRestrictions
	 */
	public void setWriteAccess( FN_IS_LongCardinal writeAccess)	{
		m_writeAccess	= writeAccess;
	}

	/**
	 * Set executeAppendAccess of FN_IS_SEC_AccessRestrictions
	 */
	public void setExecuteAppendAccess( FN_IS_LongCardinal executeAppendAccess)	{
		m_executeAppendAccess	= executeAppendAccess;
	}


	/**
	 * Get readAccess of FN_IS_SEC_AccessRestrictions
	 */
	public FN_IS_LongCardinal getReadAccess()	{
		return m_readAccess ;
	}

	/**
	 * Get writeAccess of FN_IS_SEC_AccessRestrictions
	 */
	public FN_IS_LongCardinal getWriteAccess()	{
		return m_writeAccess ;
	}

	/**
	 * Get executeAppendAccess of FN_IS_SEC_AccessRestrictions
	 */
	public FN_IS_LongCardinal getExecuteAppendAccess()	{
		return m_executeAppendAccess;
	}

	/**
	 * Set Read SecObjectDesc
	 */
	public void setReadSecObjectDesc( FN_IS_SEC_ObjectDesc readSecObjectDesc)	{
		m_readSecObjectDesc = readSecObjectDesc;
	}

	/**
	 * Set Write SecObjectDesc
	 */
	public void setWriteSecObjectDesc( FN_IS_SEC_ObjectDesc writeSecObjectDesc)	{
		m_writeSecObjectDesc = writeSecObjectDesc;
	}

	/**
	 * Set ExecuteAppendSecObjectDesc
	 */
	public void setExecuteAppendSecObjectDesc( FN_IS_SEC_ObjectDesc executeAppendSecObjectDesc)	{
		m_executeAppendSecObjectDesc = executeAppendSecObjectDesc;
	}
	/**
	 * Get Read SecObjectDesc
	 */
	public FN_IS_SEC_ObjectDesc getReadSecObjectDesc()	{
		return m_readSecObjectDesc ;
	}

	/**
	 * Get Write SecObjectDesc
	 */
	public FN_IS_SEC_ObjectDesc getWriteSecObjectDesc()	{
		return m_writeSecObjectDesc ;
	}

	/**
	 * Get ExecuteAppendSecObjectDesc
	 */
	public FN_IS_SEC_ObjectDesc getExecuteAppendSecObjectDesc() {
		return m_executeAppendSecObjectDesc ;
	}

	/**
	 * Total length of FN_IS_SEC_AccessRestrictions.
	 */
	public int getLength(String charSetEncoding) {
		int length = 0 ;
		// If any of the three values is null the result is 0, not the sum of the ones present.
		if ( m_readAccess != null && m_writeAccess != null && m_executeAppendAccess != null ) {
			length = m_readAccess.getLength(charSetEncoding) + m_writeAccess.getLength(charSetEncoding) + m_executeAppendAccess.getLength(charSetEncoding) ;
		}
		return length ;
	}

	/**
	 * Returns a comma-separated string containing the access rights
	 */
	public String getSecurityString(){
		StringBuffer security = new StringBuffer();
		// A value is appended only when its object exists and its toString is non-empty, and the
		// number itself comes from getLongCardinal. For example, read 1, write 2 and
		// execute/append 3 give "1,2,3", while a null write gives "1,3".
		if ( (m_readAccess != null) && !(m_readAccess.toString().equalsIgnoreCase("")) ) {
			security.append(m_readAccess.getLongCardinal());
			security.append(",");
		}

		if ( (m_writeAccess != null) && !(m_writeAccess.toString().equalsIgnoreCase("")) ) {
			security.append(m_writeAccess.getLongCardinal());
			security.append(",");
		}

		// This last value gets no trailing comma. If it is null or empty, the string ends with the
		// comma left by the write value, as in "1,2,".
		if ( (m_executeAppendAccess != null) && !(m_executeAppendAccess.toString().equalsIgnoreCase("")) ) {
			security.append(m_executeAppendAccess.getLongCardinal());
		}

		return security.toString();
	}

	/**
	 * Return message string
	 */
	 public String toString() {
		String message = "" ;

		// Output is an empty string unless all three values are present. Otherwise it is an
		// indented header line, one line per value and a closing label with no newline.
		if ( m_readAccess != null && m_writeAccess != null && m_executeAppendAccess != null ) {
			message = message + "      " + "FN_IS_SEC_AccessRestrictions \n"
					  + "      " + "m_readAccess                " + m_readAccess.getLongCardinal() + "\n"
					  + "      " + "m_writeAccess               " + m_writeAccess.getLongCardinal() + "\n"
					  + "      " + "m_executeAppendAccess       " + m_executeAppendAccess.getLongCardinal() + "\n"
					  + "      " + "FN_IS_SEC_AccessRestrictions" ;
		}
		return message ;
	}
}
