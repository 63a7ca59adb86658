/*
 * Builds a notify option for sending: a type cardinal, followed by a network address only when the
 * type is 1. deSerialize reads nothing from the stream, so this type only ever writes.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NotifyOption implements FN_IS_Serializable {
	private FN_IS_Cardinal m_ValueType; 
	private FN_IS_NCH_NetworkAddress m_NetworkAddress;
	
	public FN_IS_NotifyOption() {}
	public FN_IS_NotifyOption( FN_IS_Cardinal optionType, Object value ) {
		m_ValueType = optionType;
		// For type 1 the value must be a FN_IS_NCH_NetworkAddress, or the cast throws
		// ClassCastException. Any other type ignores the value.
		if( m_ValueType.getCardinal() ==  1) {
			m_NetworkAddress = (FN_IS_NCH_NetworkAddress) value;
		}	
	}
	
	public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		try {
			if( m_ValueType == null ) {m_ValueType = new FN_IS_Cardinal(); } 
			// Type 1 writes the type and then the address, using a new empty address if none was
			// given. Every other type writes the type cardinal alone.
			if( m_ValueType.getCardinal() == 1 ) 
			{
				m_ValueType.serialize( pDataOutputStream, encodingType);
				if( m_NetworkAddress == null) { m_NetworkAddress = new FN_IS_NCH_NetworkAddress(); }
				m_NetworkAddress.serialize(pDataOutputStream, encodingType);
			} else {
				m_ValueType.serialize( pDataOutputStream, encodingType);
			}
		} catch( FN_IS_RPCException e) {
			throw e;
		}
		
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		//do nothing
	}
	
	public void setValue( FN_IS_Cardinal optionType, Object value ) { 
		m_ValueType = optionType;
		// A type other than 1 leaves any earlier address in place, but serialize will not write
		// it.
		if( m_ValueType.getCardinal() ==  1) {
			m_NetworkAddress = (FN_IS_NCH_NetworkAddress) value;
		}	
	}
}
