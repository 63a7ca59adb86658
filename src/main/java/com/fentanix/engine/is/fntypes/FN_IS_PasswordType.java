/*
 * Holds a key and a fixed ten-byte buffer and writes them to an RPC stream: serialize emits the
 * key, then the length 10 as a cardinal, then the ten bytes. Reading back is not supported,
 * because deSerialize always throws an FN_IS_RPCException carrying code IS_SSI_7001. Callers fill
 * the fields through the setters first. A missing key or buffer is replaced with a default before
 * writing.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FN_IS_PasswordType implements FN_IS_Serializable	{
	// Unsigned Long Cardinal
	FN_IS_LongCardinal      m_key = null;
    private static int BYTE_ARRAY_LENGTH = 10;
	// Serialized as the array size (cardinal) followed by the data bytes
	private byte [] m_encryptedPwdByteArray = new byte[BYTE_ARRAY_LENGTH];
	public FN_IS_PasswordType()	{
	}

	public void serialize( DataOutputStream dos,
							String charSetEncoding )
							throws FN_IS_RPCException	{

		if(m_key == null)	{
         	m_key = new FN_IS_LongCardinal();
		}
       	m_key.serialize(dos,charSetEncoding);

		if(m_encryptedPwdByteArray == null){
            m_encryptedPwdByteArray = new byte[BYTE_ARRAY_LENGTH];
		}

        try{
        	// The length written is the constant, not the array's own length. This matches because
        	// the buffer is only ever created at BYTE_ARRAY_LENGTH and the setter copies into it
        	// rather than replacing it.
        	FN_IS_RPC_Util.writeCardinal(dos,BYTE_ARRAY_LENGTH);
            dos.write(m_encryptedPwdByteArray,0,BYTE_ARRAY_LENGTH);
        }catch (IOException ioe){
            ioe.printStackTrace();
            throw new FN_IS_RPCException( ioe.toString(), (String) null );
        }
	}

	public void deSerialize (DataInputStream dis,
							 String charSetEncoding)
							 throws FN_IS_RPCException {
		// Throw exception for unimplemented method
		throw new FN_IS_RPCException( FN_IS_RPC_LocaleException.findMessage( "IS_SSI_7001", null, "deSerialize()" ), "IS_SSI_7001" );
	}

	public void setKey( FN_IS_LongCardinal key)	{
		m_key	= key;
	}
	/**
	 * Copies exactly BYTE_ARRAY_LENGTH bytes into the existing buffer, and a null argument leaves
	 * it unchanged. An array shorter than ten bytes throws ArrayIndexOutOfBoundsException partway
	 * through the copy, and bytes past the tenth are ignored.
	 */
	public void setEncryptedPwdByteArray( byte [] encrypt ) 	{
		if ( encrypt != null ) {
			for (int i=0;i<BYTE_ARRAY_LENGTH;i++)	{
				m_encryptedPwdByteArray[i]	=	encrypt[i];
			}
		}
	}
	public FN_IS_LongCardinal getKey()	{
		return m_key;
	}
	/**
	 * Returns the internal buffer itself, so writes through this reference change what serialize
	 * sends.
	 */
	public byte[] getEncryptedPwdByteArray()	{
		return m_encryptedPwdByteArray;
	}
}
