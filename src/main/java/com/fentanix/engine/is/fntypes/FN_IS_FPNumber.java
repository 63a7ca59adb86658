package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Macros;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Holds a decimal as a BigDecimal and its text. On the wire it is 8 shorts: one for sign and
 * exponent, then 7 base-10000 groups of 4 decimal digits, so at most 28 significant digits. The
 * exponent counts decimal digits and is a multiple of 4.
 */
public class FN_IS_FPNumber implements FN_IS_Serializable {
	private String m_strfpNumber =null;
	private BigDecimal m_bigdecimalfpNumber =null;
	
	/**
	 * creates an empty FN_IS_FPNumber object. 
	 */
	public FN_IS_FPNumber(){
	}

	/**
	 * creates a FN_IS_FPNumber with a given the BigDecimal number. 
	 * @param fpNumber
	 */
	public FN_IS_FPNumber(BigDecimal fpNumber){
		if (fpNumber != null){
			m_bigdecimalfpNumber = fpNumber;
			m_strfpNumber = m_bigdecimalfpNumber.toString();
		}
	}
	
	/**
	 * serializes BigDecimal into a given DataOutputStream object. (16 bytes)
	 * 	         4   4    4    4    4   4    4   4
	 * Length  -  2   2    2    2    2   2    2   2
	 * First 2 bytes of the stream hold the sign and the exponent.
	 * Then the next 14 bytes are the actual number
	 * @param dos
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException{
	FN_IS_RPCException rpcEx = null;
		try{
			if (m_strfpNumber != null && m_bigdecimalfpNumber != null){//serialization into the stream happens here
				//field is not null and we can proceed to serialize
				if ( m_bigdecimalfpNumber.doubleValue() != 0){  //0.000000 is valid if the real number is not zero
					// the absolute value is out of the boundaries of the FPNumber
					if ((m_bigdecimalfpNumber.abs().compareTo(FN_IS_RPC_Macros.FPNUMBER_MAX_UNSIGNED)==1) || 
					(m_bigdecimalfpNumber.abs().compareTo(FN_IS_RPC_Macros.FPNUMBER_MIN_UNSIGNED)==-1)) {
						// Out-of-range values are refused before any byte is written.
						rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5307",null),"IS_SSI_5307");
						FN_IS_RPC_Logging.writeLog(" ",rpcEx);
						throw rpcEx;
					}
				}
				 
				 if (m_bigdecimalfpNumber.doubleValue() == 0.0 ){
					//number is zero
					dos.writeShort((short)0x8000);
					dos.writeShort(0);
					dos.writeShort(0);
					dos.writeShort(0);
					dos.writeShort(0);
					dos.writeShort(0);
					dos.writeShort(0);
					dos.writeShort(0);
					
				}else{
					String str="";
					String temp_str="";
					int exponent=0, sign=0, decimal_point=0;
					BigDecimal temp_big = null;
					sign = (m_bigdecimalfpNumber.signum());
					str = m_bigdecimalfpNumber.abs().toPlainString();
					decimal_point = str.indexOf(".");
					//number whose absolute value is < 1 is a special case
					if(decimal_point==1&&str.charAt(0)=='0'){
						int counter=2;
						while (counter<str.length()&& str.charAt(counter)=='0'){
							counter++;
						}
						//counter is now at the first non-zero digit after the ".",
						//exponent is the number of leading zeros after the "0." 
						exponent = counter-2;  
						//remove the ".""
						temp_str = m_bigdecimalfpNumber.abs().unscaledValue().toString();
						//remove any digits from the end of the number that are not in bounds of 28 MAX
						if(temp_str.length()> 28){
							// Digits past 28 are cut, not rounded.
							temp_str=temp_str.substring(0,28);
						}
						decimal_point = 4-(exponent%4);//number of digits before the point,
						//aligned to 2 bytes
						exponent = exponent + decimal_point;//align the real exponent to 2 bytes
						exponent = -exponent;
						//put ".".
						
						if (temp_str.length()>=decimal_point){
							str = temp_str.substring(0,decimal_point)+"."+
							temp_str.substring(decimal_point,temp_str.length());
						}
                        else{     //temp_str is not long enough and needs to be added with zeros
                        	StringBuffer str_buff=new StringBuffer(decimal_point-temp_str.length());
                        	for (int j=0; j< decimal_point-temp_str.length();j++){
                        		str_buff.append("0");
                        	}
                        	str=temp_str+str_buff+".0";
                        }
					}
					else if (decimal_point==-1){
						if(str.length()>4){   //integer number longer than 4 digits
							// Over 28 digits: with 30 digits the first 28 are kept as "dd." plus
							// 26, and the exponent becomes 2 + 26 = 28.
							if(str.length()> 28){
								exponent =str.length()-28;
							}
                      		if (str.length()==28){//if the length is exactly 28
                       			exponent = 24;
                       			decimal_point = (exponent%4 == 0)?4:(exponent%4);
            					str = str.substring(0,decimal_point) + "."+ 
								str.substring(decimal_point,str.length());
                      		}else{
                      			//remove any digits from the end of the number that are not in bounds of 28 MAX
                      			if(str.length()> 28){
                      				str=str.substring(0,28);
                      			}else{
                      				str = str.substring(0,str.length());
                      			}
						
                      			// With 28 digits or fewer the leading group takes length mod 4
                      			// digits (4 when it divides evenly), so the rest splits into full
                      			// groups; 12345 becomes "1.2345" with exponent 4.
                      			decimal_point = (exponent!=0)?(exponent%4 == 0)?4:(exponent%4):(str.length()%4 == 0)?4:(str.length()%4);
                      			str = str.substring(0,decimal_point) + "."+ 
								str.substring(decimal_point,str.length());
                      			exponent +=str.substring(decimal_point,str.length()).length();
                     		    exponent = (exponent%4==0)?exponent:exponent-(exponent%4); 
                      		}
						}
						else{//integer number of up to 4 digits
							decimal_point =str.length();
							str = str.substring(0,decimal_point) + ".0";
							exponent =0;
						}
					}else if (decimal_point>4){	
						//the decimal_point is > 4, meaning the number has an integer of digits and a decimal part
						temp_str = m_bigdecimalfpNumber.abs().unscaledValue().toString();
						if(temp_str.length()> 28){
							temp_str=temp_str.substring(0,28);//if we have unscaledValue's lenght > 28 we'll have masimum of 28 digits
						}
						// 123456.7 has its point at 6, so it moves left by 4 to "12.34567" with
						// exponent 4.
						exponent = decimal_point-(decimal_point%4);//exponent aligned down to a multiple of 4
						temp_big = m_bigdecimalfpNumber.movePointLeft(exponent);
						str = temp_big.abs().toString();
					}
				
					// Numbers such as 12.5, with 1 to 4 integer digits and a fraction, reach here
					// unchanged with exponent 0.
					temp_str=str.substring(0,str.indexOf('.'));
					//check if the integer part is 0 so the exponent needs to grow
					if (decimal_point!=-1 && temp_str.equalsIgnoreCase("0")){
						exponent -=4;
					}
				
					//here str represents a normal FNNumber that
					//can be serialized to the stream success.
				
					// now write the number into the stream:
					//the first short holds the sign and the exponent in groups of 4 digits,
					//biased by 65 and xored with 0x7FFF
					if (sign >0){
						// For 1.0 the exponent is 0, giving 0x8041 when positive and 0x7FBE when
						// negative, so a set high bit marks a positive number.
						dos.writeShort(~(((exponent/4)+64+1))^0x7FFF);
					}else{
						dos.writeShort((((exponent/4)+64+1)^0x7FFF));
					}
					int val=0;//this will hold the integer value put in a section of 4 digits.
					int j=0;
					int i=0;
					temp_str=m_bigdecimalfpNumber.abs().unscaledValue().toString();
					if(temp_str.length()> 28){
						// 28 digits plus the decimal point.
						temp_str=str.substring(0,29);//if we have unscaledValue's lenght > 28 we'll have masimum of 28 digits
						str=temp_str;
					}
					//now doing the 7 short writes
					if (decimal_point!=-1){
						temp_str=str.substring(0,str.indexOf('.'));
						if(!temp_str.equalsIgnoreCase("0")){
							val=Integer.parseInt(temp_str);
							j++;
							dos.writeShort(val);
						}
						for (i = str.indexOf('.')+1; (i < str.length() )&& j!=7; i+=4,j++){
							if (i+4<=str.length()){
								temp_str=str.substring(i,i+4);
							}else{
								temp_str=str.substring(i,str.length());
							}
							//temp_str can be of any length between 1 and 3 and need to be pasaded with
							//zeros until is it of size 4.
							StringBuffer str_buff=new StringBuffer(4-temp_str.length());
							for (int k=0; k<4-temp_str.length();k++){
								str_buff.append("0");
							}
							temp_str+=str_buff;
							//now temp_str represents a correct number of exactly 4 long, write it and 
							//proceed to the next 4
							val=Integer.parseInt(temp_str);
							dos.writeShort(val);
						}
					}else{//the integer number is included within the read value
						val=Integer.parseInt(str);
						j++;
						dos.writeShort(val);
					}
					//write zeros to the stram if needed until 7 shorts were written
					if (str.length()<=29){
						while(j<7){
							dos.writeShort(0);
							j++;
						}
					}
				}
			}else{//field is null
				//this field was not initiallized or not present in document
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
				dos.writeShort(0);
			}
			dos.flush();
		}
		catch (IOException ioe){
			rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006",ioe));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
	}
	
	/**
	 * deserilize the stream into the BigDecimal object. (16 bytes)
	 * 	     4   4    4    4    4   4    4   4
	 * Length  2   2    2    2    2   2    2   2
	 * First 2 bytes of the stream hold the sign and the exponent.
	 * Then the next 14 bytes are the actual number
	 * A positive first short means a negative number.
	 * @param dis
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException{
		FN_IS_RPCException rpcEx = null;
		try{
			short number=dis.readShort();//this reads the power of the number
			short exponent=0;
			String	fp_numeric_number=null;
			// A clear high bit means negative; both branches recover the biased exponent and turn
			// it into digits, so 0x8042 gives (66-65)*4 = 4.
			if (number>0){
				exponent =(short)(~(number)&0x7FFF);
				exponent =(short)(((exponent-64-1))*4);
			}else{
				exponent=(short)((number)&0x7FFF);
				exponent =(short)(((exponent-64-1))*4);
			}
			// The leading group is the integer part and is not padded; each later group is
			// left-padded to 4 digits, so 5 becomes "0005".
			String first_byte = dis.readShort()+"";
			String second_byte = dis.readShort()+"";
			if (second_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-second_byte.length());
				for (int i=0; i< (4-second_byte.length());i++){
					str_buff.append("0");
				}
				second_byte=str_buff.toString()+second_byte;
			}
			String third_byte = dis.readShort()+"";
			if (third_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-third_byte.length());
				for (int i=0; i< (4-third_byte.length());i++){
					str_buff.append("0");
				}
				third_byte=str_buff.toString()+third_byte;
			}
			String fourth_byte = dis.readShort()+"";
			if (fourth_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-fourth_byte.length());
				for (int i=0; i< (4-fourth_byte.length());i++){
					str_buff.append("0");
				}
				fourth_byte=str_buff.toString()+fourth_byte;
			}
			String fifth_byte = dis.readShort()+"";
			if (fifth_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-fifth_byte.length());
				for (int i=0; i< (4-fifth_byte.length());i++){
					str_buff.append("0");
				}
				fifth_byte=str_buff.toString()+fifth_byte;
			}
			String sixth_byte = dis.readShort()+"";
			if (sixth_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-sixth_byte.length());
				for (int i=0; i< (4-sixth_byte.length());i++){
					str_buff.append("0");
				}
				sixth_byte=str_buff.toString()+sixth_byte;
			}
			String seventh_byte = dis.readShort()+"";
			if (seventh_byte.length()<4){//need to pad it with zeros
				StringBuffer str_buff=new StringBuffer(4-seventh_byte.length());
				for (int i=0; i< (4-seventh_byte.length());i++){
					str_buff.append("0");
				}
				seventh_byte=str_buff.toString()+seventh_byte;
			}
			if (number>0){//means it's a negative number
				if (exponent!=0){
					fp_numeric_number="-"+first_byte+"."+second_byte+""+third_byte+""+fourth_byte+""+fifth_byte+""+sixth_byte+""+seventh_byte+"E"+exponent;
				}else{
					fp_numeric_number="-"+first_byte+"."+second_byte+""+third_byte+""+fourth_byte+""+fifth_byte+""+sixth_byte+""+seventh_byte;
				}
			}else{
				if (exponent!=0){
					fp_numeric_number="+"+first_byte+"."+second_byte+""+third_byte+""+fourth_byte+""+fifth_byte+""+sixth_byte+""+seventh_byte+"E"+exponent;
				}else{
					fp_numeric_number="+"+first_byte+"."+second_byte+""+third_byte+""+fourth_byte+""+fifth_byte+""+sixth_byte+""+seventh_byte;
				}
			}
			m_bigdecimalfpNumber= new BigDecimal(fp_numeric_number);
			// Zero is stored as "0.0"; otherwise the text keeps the assembled sign and exponent
			// form, such as "+1.2345" followed by twenty zeros and "E4", not BigDecimal's own
			// toString.
			if ((m_bigdecimalfpNumber.abs().compareTo(new BigDecimal("0.0")))==0){
				m_strfpNumber = "0.0";
			}else{
				m_strfpNumber = fp_numeric_number;
			}
			//if the exponent of the stream is 260 or more in magnitude and the leading
			//group is zero, the value is represented as 0.0
			if (((exponent<=-260||exponent>=260))&&(Integer.parseInt(first_byte)==0)){
				m_strfpNumber = "0.0";			
				m_bigdecimalfpNumber = new BigDecimal(m_strfpNumber);
			}
		}
		catch(IOException ioe){
			rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007",ioe));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
	} 
	
	/**
	 * sets the BigDecimal to the member, represented as a value.
	 * @param fpNumber
	 */
	public void setBigDecimal(BigDecimal fpNumber){
		if (fpNumber!=null){
			m_bigdecimalfpNumber=fpNumber;
			m_strfpNumber=m_bigdecimalfpNumber.toString();
		}
	}
	
	/**
	 * gets the BigDecimal object within the instance.
	 * @returns BigDecimal
	 */
	public BigDecimal getBigDecimal(){
		return m_bigdecimalfpNumber;
	}
	
	/**
	 * returns the length in bytes the the FN_IS_FPNumber object will occupy in the stream.
	 * @return
	 */
	public int getLength(String charSetEncoding){
		return 16;
	}
	
	/**
	 * returns a string representation of the FPNumber object.
	 */
	@Override
	public String toString(){
		return m_strfpNumber;
	}

}
