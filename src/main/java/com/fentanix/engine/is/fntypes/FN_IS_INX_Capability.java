package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * INX_Capability structure
 * 
 */
public class FN_IS_INX_Capability implements FN_IS_Serializable
{
	/**
	 * Stays null until set, serialized or deserialized.
	 */
	private FN_IS_LongCardinal[] m_capability = null;


	/**
	 * default constructor
	 */
	public FN_IS_INX_Capability() {
	}
	

	/**
	 * constructor
	 * 
	 * @param capability
	 *			capability
	 */
	public FN_IS_INX_Capability(FN_IS_LongCardinal[] capability) {
		m_capability = capability;
	}

	
	/**
	 * serialize - serializes the INX_Capability structure
	 * 
	 * @param serI
	 *			DataOutputStream
	 * @param charSetEncoding
	 *			char set
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void serialize(DataOutputStream serI, String charSetEncoding) throws FN_IS_RPCException {
		/* If the capability array is null, create an empty one. */
		if (m_capability == null) {
			// When unset, four zero entries are written, and they are also stored on this object,
			// so getCapability returns them afterwards.
			m_capability = new FN_IS_LongCardinal[4];
			for (int count = 0; count < m_capability.length; count++) {
				m_capability[count] = new FN_IS_LongCardinal(0L);
			}
		}
		
		for (int count = 0; count < m_capability.length; count++) {
			// A null element in a caller-supplied array throws NullPointerException here.
			m_capability[count].serialize(serI, charSetEncoding);
		}
	}


	/**
	 * deSerialize - deserializes a stream into an INX_Capability object.
	 *
	 * @param deSerI
	 *			DataInputStream
	 * @param charSetEncoding
	 *			char set
	 * @throws FN_IS_RPCException
	 */	
	@Override
	public void deSerialize(DataInputStream deSerI, String charSetEncoding) throws FN_IS_RPCException {
		/* If the capability array is null, create an empty one. */
		if (m_capability == null) {
			// The entry count read is the length of the existing array, or four if none is set.
			m_capability = new FN_IS_LongCardinal[4];
		}
		for (int count = 0; count < m_capability.length; count++) {
			// Replaces the elements inside the existing array, so an array passed to the
			// constructor or setCapability is overwritten in place.
			m_capability[count] = new FN_IS_LongCardinal(0L);
		}
		for (int count = 0; count < m_capability.length; count++) {
			m_capability[count].deSerialize(deSerI, charSetEncoding);
		}
	}


	/**
	 * getCapability - get Capability
	 * 
	 * @return
     *         capability array
     */
	public FN_IS_LongCardinal[] getCapability() {
		return m_capability;
	}


	/**
	 * setCapability - set Capability
	 * 
	 * @param capability
	 *			capability array
	 */
	public void setCapability(FN_IS_LongCardinal[] capability) {
		m_capability = capability;
	}
	

	/**
	 * getLength - get byte length of object
	 * 
	 * @param charSetEncoding
	 *			char set
	 * @return
     *         byte length of the capability array
     */
	public int getLength(String charSetEncoding) {	
		int length = 0;
		
		// Returns 0 while unset, although serialize would write four entries.
		if (m_capability != null) {
			for (int count = 0; count < m_capability.length; count++) {
				length += m_capability[count].getLength(charSetEncoding);
			}
		}
		return length;
	}
	

	/**
	 * toString - for use in printing debug statement
	 * 
	 * @return 
     *         String representation of this object
     */
	@Override
	public String toString() {
		// A null array gives a single space.
		String message = " ";
		if (m_capability !=  null) {
			message = "\n" +
			  		  "      FN_IS_INX_Capability :\n";
			  		  
			for (int count = 0; count < m_capability.length; count++) {
					message += "            m_capability[" + count + "]" +
							   "        " + m_capability[count] + "\n";
			}
			message += "      FN_IS_INX_Capability :\n";
		}
		return message;
	}

}
