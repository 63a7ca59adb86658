package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The class implements the FN_IS_INX_DocClassIndexDesc Data Structure
 * Contains a description of the attributes associated with a
 * Document Class index or security protection field.
 *  
 */
public class FN_IS_INX_DocClassIndexDesc implements FN_IS_Serializable
{
	// private attributes as specified in FN_IS_INX_DocClassIndexDesc
	private FN_IS_Cardinal	m_indexed			= null;  // Index identifier
	private FN_IS_Boolean	m_required			= null;  // Flag indicating whether the user must enter a value for the index or not
	private FN_IS_Boolean	m_batchTotalFlag	= null;  // Flag indicating whether FN_IS_INXWORK_BatchTotal added the field to the DC
	private FN_IS_Boolean	m_verifyFlag		= null;  // Flag indicating whether this index should be verified or not
	private FN_IS_Cardinal	m_sourceFlag		= null;  // Source of the indexed field (cardinal)

	/**
	 * Overrides serialize method in FN_IS_Serializable.
	 * This implementation is not used and throws an FN_IS_RPCException.
	 * 
	 * @see FN_IS_Serializable#serialize(DataOutputStream, String)
	 * @param	 dos					a reference to a DataOutputStream object which will
	 *									be written to by this class.
	 * @param	 charSetEncoding		Character Set Encoding for Strings in the object
	 */
	public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{ 
		// Writing is not supported. The message is looked up under the key IS_SSI_7001, and every
		// call throws.
		FN_IS_RPCException rpcEx = new FN_IS_RPCException(
		FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001", null, "serialize()"),
		"IS_SSI_7001");

		// The exception is logged before it is thrown, so the attempt is recorded even if the
		// caller drops it.
		FN_IS_RPC_Logging.writeLog("", rpcEx);

		throw rpcEx;
	}

	/**
	 * Overrides deSerialize method in FN_IS_Serializable.
	 * This implementation reads the DataInputStream attributes
	 * and creates member variables for each reachable attribute.
	 * 
	 * @see FN_IS_Serializable#deSerialize(DataInputStream, String)
	 * @param  dis					a reference to a DataInputStream object which will
	 *									be read from by this class.
	 * @param charSetEncoding	Character Set Encoding for Strings in the object
	 */
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// The fixed wire order is indexed, required, batchTotalFlag, verifyFlag, sourceFlag, and
		// changing it misreads every later byte of the enclosing index vector. Each field object
		// is reused when already set, so a second call overwrites values in place.
		if (m_indexed == null)
		{
			m_indexed = new FN_IS_Cardinal();
		}
		m_indexed.deSerialize(dis, charSetEncoding);
		

		if (m_required == null)
		{
			m_required = new FN_IS_Boolean();
		}
		m_required.deSerialize(dis, charSetEncoding);
		

		if (m_batchTotalFlag == null)
		{
			m_batchTotalFlag = new FN_IS_Boolean();
		}
		m_batchTotalFlag.deSerialize(dis, charSetEncoding);
		

		if (m_verifyFlag == null)
		{
			m_verifyFlag = new FN_IS_Boolean();
		}
		m_verifyFlag.deSerialize(dis, charSetEncoding);
		

		if (m_sourceFlag == null)
		{
			m_sourceFlag = new FN_IS_Cardinal();
		}
		m_sourceFlag.deSerialize(dis, charSetEncoding);
		
	}

	/**
	 * Gets the index identifier.
	 * 
	 * @return indexed
	 */
	public FN_IS_Cardinal getIndexId()
	{
		return m_indexed;
	}

	/**
	 * Gets the flag indicating whether the user must enter a value for the index or not.
	 * 
	 * @return required
	 */
	public FN_IS_Boolean isRequiredIndex()
	{
		return m_required;
	}

	/**
	 * Gets the flag indicating whether FN_IS_INXWORK_BatchTotal added the field to the DC.
	 * 
	 * @return batchTotalFlag
	 */
	public FN_IS_Boolean getBatchTotalFlag()
	{
		return m_batchTotalFlag;
	}

	/**
	 * Gets the flag indicating whether this index should be verified or not.
	 * 
	 * @return verifyFlag
	 */
	public FN_IS_Boolean getVerifyFlag()
	{
		return m_verifyFlag;
	}

	/**
	 * Gets the source of the indexed field (cardinal).
	 * 
	 * @return sourceFlag
	 */
	public FN_IS_Cardinal getSourceFlag()
	{
		return m_sourceFlag;
	}

	/**
	 * Returns length of this object
	 * 
	 * @param	charSetEncoding	 a reference to a String object to be used while serialization
	 *
	 * @return  Total length of this object in bytes
	 */
	public int getLength(String charSetEncoding)
	{
		int length = 0;

		// The result is 0 until all five fields are set, which for this class happens only through
		// deSerialize since there are no setters.
		if(m_indexed != null &&
				m_required != null &&
				m_batchTotalFlag != null && 
				m_verifyFlag != null && 
				m_sourceFlag != null)

		{ 
			length = m_indexed.getLength(charSetEncoding) +
				m_required.getLength(charSetEncoding) +
				m_batchTotalFlag.getLength(charSetEncoding) +
				m_verifyFlag.getLength(charSetEncoding) +
				m_sourceFlag.getLength(charSetEncoding); 
		}

		return length;
	}

	/**
	 * Returns a string including all members of the class 
	 * 
	 * @return A string including all members of the class 
	 */
	public String toString()
	{
		String message = "";

		// Returns an empty string until all five fields have been read. The enclosing document
		// class prints this output once per index entry.
		if(
				m_indexed != null &&
				m_required != null &&
				m_batchTotalFlag != null && 
				m_verifyFlag != null && 
				m_sourceFlag != null)
		{
			message =  "\n" + 
			"      FN_IS_INX_DocClassIndexDesc     \n" +
			"      m_indexed               " + m_indexed.getCardinal() + 
			"\n" + 
			"      m_required              " + m_required.getBoolean() + 
			"\n" + 
			"      m_batchTotalFlag        " + m_batchTotalFlag.getBoolean() + 
			"\n" + 
			"      m_verifyFlag            " + m_verifyFlag.getBoolean() + 
			"\n" + 
			"      m_sourceFlag            " + m_sourceFlag.getCardinal() + 
			"\n" +
			"      FN_IS_INX_DocClassIndexDesc     \n";
		}
		
		return message;
	}

}
