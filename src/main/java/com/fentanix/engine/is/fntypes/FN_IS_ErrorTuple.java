package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the split parts and the raw 32-bit value side by side. They agree when built from an error
 * number, but the (long,int) and four-part constructors store the raw value as given, and only the
 * raw value is serialized.
 */
public class FN_IS_ErrorTuple implements FN_IS_Serializable {
/**
 * this class holds a 32-bits error value (Held inside our code as an long) assigned into a vector of 4 values.
 * eliminating the need of calling external macros.  
 * the number of bytes that this class takes in any stream is: 4
 * the format is CAT,FUNC,NUM(16bit), converted into a 32bit error and used as 
 * one value.
 */

	// member
	private short	m_category;	
	private short	m_function;	
	private int		m_number;
	private int     m_errorValue;
	

	/**
	 * Creates a new instace of FN_IS_ErrorTuple.
	 */
	public FN_IS_ErrorTuple() {
	}
	
	/**
	 * Creates a new instance of FN_IS_ErrorTuple and sets an error number.
	 * @param errorNumber
	 */
	public FN_IS_ErrorTuple(long errorNumber){
		numToParts(errorNumber);
		// Repacks the parts: 0x01020003 gives category 1, function 2, number 3 and the same value
		// back. A category above 0x7F makes the int negative.
		m_errorValue = (int)(((long)m_category << 24 | (long)m_function << 16 | (long)m_number));
	}
	
	/**
	 * Creates a new instance of FN_IS_ErrorTuple and sets an error number.
	 * @param errorNumber
	 * @param errorValue -- contains the raw fnerror value. 
	 */
	public FN_IS_ErrorTuple(long errorNumber,int errorValue){
		numToParts(errorNumber);
		// just hold the raw value
		m_errorValue = errorValue;
	}
	
	/**
	 * Creates a new instace of FN_IS_ErrorTuple.
	 * @param category
	 * @param function
	 * @param number
	 * @param errorValue
	 */
	public FN_IS_ErrorTuple(short category, short function, int number, int errorValue) {
		m_category = category;
		m_function = function;
		m_number = number;
		m_errorValue = errorValue;
	}
	
	/**
	 * translates a 32-bit integer value into a set of  category, function and number.
	 * @param errnum  -  the error value. 
	 */
	private void numToParts(long errnum) {
		// Category and function keep 8 bits each, number 16; bits above 31 are dropped.
		m_category = (short)((errnum >> 24) & 0x000000FF);
		m_function = (short)((errnum >> 16) & 0x000000FF);
		m_number    = (int)(errnum & 0x0000FFFF);
	}
	
	/**
	 * retuns true if this represents success, else otherwise.
	 * @return    - boolean value.
	 */
	public boolean isSuccess() {
		// Tests the parts only, not m_errorValue.
		return(m_category == 0 && m_function == 0 && m_number == 0);
	}
		
	/**
	 * translates this FN_IS_FNErrorTuple to a error number.
	 * @return
	 */
	public long getErrNum() {
		// For parts set through numToParts the result is the unsigned 32-bit value, 0 to
		// 0xFFFFFFFF.
		long l = ((((long)m_category)<<24) & ~0xFFFFFFL) + 
				 ((((long)m_function)<<16) & 0x00FF0000L) +
			     (((long)m_number) & 0xFFFF);
		return l;
	}
	
	/**
	 * set an error number.
	 * @param errorNumber
	 */
	public void setErrNum(long errorNumber){
		numToParts(errorNumber);
		m_errorValue = (int)(((long)m_category << 24 | (long)m_function << 16 | (long)m_number));
	}
	
	/**
	 * reset's this error object with the given input error.
	 * @param error
	 */
	public void reset(FN_IS_ErrorTuple error) {
		m_category = error.getCategory();
		m_function = error.getFunction();
		m_number = error.getNumber();
		m_errorValue = error.getErrorValue();
	}

	/**
	 * translates this FN_IS_FNErrorTuple to a string representation in the format -  <category,function,number>.
	 * @return
	 */
	public String getString() {
		return "<" + m_category + "," + m_function + "," + m_number + ">";
	}
	
	
	public short getCategory(){
		return m_category;
	}
	
	public short getFunction(){
		return m_function;
	}
	
	public int getNumber(){
		return m_number;
	}
	
	public int getErrorValue(){
		return m_errorValue;
	}
	
	/**
	 * writes the 32-it integer FNError  into the stream.
	 */
	@Override
	public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException {
		try{
			dos.writeInt(m_errorValue);
		}catch(IOException ioe){
			throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006",ioe));
		}
	}
		
	/**
	 * deserialize data from an input stream and sets it into a FNError object.
	 */
	@Override
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException {
		try {
			//need first to convert to long so no sign extension of a 32bit will be performed
			long x= (long)dis.readInt() & 0xFFFFFFFFL;
			// 0xFF000001 reads as -16777215 and, masked, becomes 4278190081, giving category 255.
			setErrNum(x);
		} catch (IOException ioe) {
			throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007",ioe));
		}
	}

}
