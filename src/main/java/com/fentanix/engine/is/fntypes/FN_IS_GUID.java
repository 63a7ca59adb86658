package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * GUID type
 * 
 */
public class FN_IS_GUID implements FN_IS_Serializable {
	/**
	 * Canonical 38-character text form: braces at both ends and hyphens at indexes 9, 14, 19 and
	 * 24. Kept alongside m_ByteData.
	 */
	private String m_Data = "{00000000-0000-0000-0000-000000000000}";
	/**
	 * Wire form is 40 bytes: the 38 ASCII characters of m_Data followed by two zero bytes.
	 * getLength reports this fixed size.
	 */
	private byte[] m_ByteData = 
		{ '{', '0', '0', '0', '0', '0', '0', '0', '0', '-', 
		  '0', '0', '0', '0', '-', '0', '0', '0', '0', '-', 
		  '0', '0', '0', '0', '-', '0', '0', '0', '0', '0',
		  '0', '0', '0', '0', '0', '0', '0', '}', '\0', '\0'};


	/**
	 * default constructor
	 */
	public FN_IS_GUID() {
	}


	/**
	 * constructor where parameter is a string representation of a GUID
	 * 
	 * @param data
	 *			GUID String
	 * @throws FN_IS_RPCException
	 */
	public FN_IS_GUID(String data) throws FN_IS_RPCException {
		// A null argument fails in isLegalGUID with a NullPointerException. Once validation
		// passes, data has exactly 38 characters, so the copy loop below stays in bounds.
		if (!isLegalGUID(data)) {
			FN_IS_RPCException rpce = new FN_IS_RPCException("Illegal GUID String passed to FN_IS_GUID constructor", "IS_SSI_8102");
			FN_IS_RPC_Logging.writeLog("Illegal GUID String passed to FN_IS_GUID constructor", rpce);
			throw rpce;
		}
		m_Data = data;

		// Every validated character is ASCII, so narrowing it to a byte keeps its value exactly.
		for (int i = 0; i < 38; i++) {
			m_ByteData[i] = (byte)data.charAt(i);
		}
		// The two trailing zero bytes pad the value out to its fixed 40-byte size.
		m_ByteData[38] = 0;
		m_ByteData[39] = 0;
	}


	/**
	 * constructor where parameter is an array of bytes representing the GUID
	 * 
	 * @param data
	 *			byte array GUID String
	 * @throws FN_IS_RPCException
	 */
	public FN_IS_GUID(byte[] data) throws FN_IS_RPCException {
		// data must hold at least 38 bytes or this loop throws ArrayIndexOutOfBoundsException.
		// Bytes after index 37 are ignored.
		char[] s = new char[38];
		int i;

		for (i = 0; i < 38; i++) {
			// Masking with 0xff maps a negative byte to a char in 128..255 instead of a large
			// sign-extended value. Such a char then fails isLegalGUID.
			s[i] = (char)(data[i] & 0xff);
		}

		String gs = new String(s);
		if (!isLegalGUID(gs)) {
			FN_IS_RPCException rpce = new FN_IS_RPCException("Illegal ASCII GUID String passed to FN_IS_GUID constructor", "IS_SSI_8102");
			FN_IS_RPC_Logging.writeLog("Illegal ASCII GUID String passed to FN_IS_GUID constructor", rpce);
			throw rpce;
		}
		m_Data = gs;

		// A new array, so the caller's byte array is never shared with this object.
		m_ByteData = new byte[40];

		for (i = 0; i < 38; i++) {
			m_ByteData[i] = data[i];
		}
		m_ByteData[38] = 0;
		m_ByteData[39] = 0;
	}


	/**
	 * getString - return String representation of GUID
	 * 
	 * @return
     *         String where the GUID String is returned
     */
	public String getString() {
		return m_Data;
	}


	/**
	 * serialize - serializes GUID to a stream.
	 * 
	 * @param serI
	 *			DataOutputStream
	 * @param charSetEncoding
	 *			character encoding
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void serialize(DataOutputStream serI, String charSetEncoding) throws FN_IS_RPCException {
		try {
			// The bytes are ASCII plus two zeros, so the decoded string is the 38 GUID characters
			// followed by two NUL characters.
			String convertedData =  new String(m_ByteData, "UTF-8");
			FN_IS_RPC_Util.writeString(serI, convertedData, charSetEncoding);
		}
		catch (Exception exception) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"), "IS_SSI_5003", exception);
			FN_IS_RPC_Logging.writeLog("Exception serializing GUID", rpcEx);	
			throw rpcEx;
		}
	}


	/**
	 * deSerialize - deserializes GUID from a stream.
	 *
	 * @param deSerI
	 *			 datainputs stream
	 * @param charSetEncoding
	 *			character encoding
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void deSerialize(DataInputStream deSerI, String charSetEncoding) throws FN_IS_RPCException {
		int length = FN_IS_RPC_Util.readCardinal(deSerI);
		byte[] data = new byte[length];
		try {
			// All length bytes are read, and an early end of stream is treated as an error.
			// An odd length is followed by one pad byte on the stream.
			deSerI.readFully(data, 0, length);
			if ((length % 2) != 0) {
				int n = deSerI.skipBytes(1); // skip the pad byte
				if (n != 1) {
					FN_IS_RPCException rpcEx = new FN_IS_RPCException(
							FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "deSerialize()"), "IS_SSI_5003");
					FN_IS_RPC_Logging.writeLog("Exception deserializing GUID", rpcEx);
					throw rpcEx;
				}
			}
			// Decodes with charSetEncoding, drops the trailing NUL padding and validates the text
			// before both m_Data and m_ByteData are replaced.
			String charEnc = charSetEncoding;
			String text = new String(data, charEnc);
			int end = text.length();
			while ((end > 0) && (text.charAt(end - 1) == '\0')) {
				end--;
			}
			FN_IS_GUID parsed = new FN_IS_GUID(text.substring(0, end));
			m_Data = parsed.m_Data;
			m_ByteData = parsed.m_ByteData;
		}
		catch (Exception exception) {
			// Every failure, including the exceptions thrown above, is rewrapped here with a null
			// error code.
			throw new FN_IS_RPCException(exception.getMessage(), null, exception);
		}
	}


	/**
	 * toString of GUID representation
	 * 
	 * @return
     *         String of GUID representation
	 */
	@Override
	public String toString() {
		return m_Data;
	}
	
	
	/**
	 * getLength - get byte length of object
	 * 
	 * @param charSetEncoding
	 *			 character encoding
	 * @return
     *         length the length of the byte stream
	 */
	public int getLength(String charSetEncoding) {	
		// Always 40, whatever the encoding, matching the size of m_ByteData.
		return (40);
	}
	
	
	/**
	 * getByteString - return GUID as a byte array.
	 * 
	 * @return
     *         byte array representation of GUID
     */
	public byte[] getByteString() {
		// Returns the internal array itself, so changes made by the caller alter this object's
		// wire form.
		return m_ByteData;
	}


	/**
	 * For use by isLegalGUID() only. True if the characters of the string from index firstx
	 * to index lastx (inclusive) are all hex digits, false otherwise.
	 * 
	 * @param data
	 *			String input to check
	 * @param firstx
	 *			first index to check
	 * @param lastx
	 *			last index to check
	 * @return
	 *			true if all checked characters are hex digits
	 */
	public boolean isHexDigit(String data, int firstx, int lastx) {
		int i, c;

		for (i = firstx; i <= lastx; i++) {
			c = data.charAt(i);
			// Accepts both upper and lower case hex.
			if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'f')) && ((c < 'A') || (c > 'F'))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * For use by class constructors
	 * 
	 * @see FN_IS_GUID#FN_IS_GUID(String)
	 * @see FN_IS_GUID#FN_IS_GUID(byte[]) 
	 * 
	 * @param guid
	 *			GUID String 
	 * @return
	 *			true if legal
	 */
	public boolean isLegalGUID(String guid) {
		// Example of a legal value: {0123abcd-4567-89AB-cdef-0123456789ab}, 38 characters in
		// total.
		if ((guid.length() == 38) && (guid.charAt(0) == '{') && (guid.charAt(9) == '-') && (guid.charAt(14) == '-') &&
			(guid.charAt(19) == '-') && (guid.charAt(24) == '-') && (guid.charAt(37) == '}') &&
			isHexDigit(guid,  1,  8) && isHexDigit(guid, 10, 13) && isHexDigit(guid, 15, 18) &&
			isHexDigit(guid, 20, 23) && isHexDigit(guid, 25, 36)) {
			
			return true;
		}
		return false;
	}
	
}
