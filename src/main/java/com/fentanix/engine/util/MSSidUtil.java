package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;

/**
 * utility for converting a MS SID from String to byte array form.
 *
 */
public class MSSidUtil 
{

	static char[] hexChar = {'0','1','2','3','4','5','6','7','8',
		'9','a','b','c','d','e','f'};
	
	private static String toHexString(byte[] b, int offset)
	{
      StringBuffer sb = new StringBuffer(2*b.length);
      for (int i=0+offset; i < b.length; i++) {

          // look up high nibble char
          sb.append(hexChar [(b[i] & 0xf0) >>> 4]);

          // look up low nibble char
          sb.append(hexChar [b[i] & 0x0f]);
      }
      
      return sb.toString();
	}
	
	public static byte[] bytesFromString(String sid)
	{
	   StringTokenizer st = new StringTokenizer(sid, "-");
	   int numtokens = st.countTokens();
	   if (numtokens < 3)
	   {
		   throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING, sid);
	   }
	   // first prefix is "S"
	   String prefix = st.nextToken();
	   if(!prefix.equalsIgnoreCase("S"))
	   {
		   throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING, sid);
	   }
	   // next is 8 bit revision 
	   short revision = Short.parseShort(st.nextToken());
	   // next is 48 bit identifier authority
	   long idauth = Long.parseLong(st.nextToken());
	   // the rest are 32 bit subauthorities
	   // these are in little endian order
	   // the SID structure contains, in order
	   // 1 byte revision
	   // 1 byte subauth count
	   // 6 byte idauth
	   // 4 byte for each subauthority
	   //
	   // 8+ 4 bytes for each subauthority
	   int arraylength = 8 + ((numtokens-3)*4);
	   byte[] bytes = new byte[arraylength];
	   int index = 0;
	   ByteBuffer bb = ByteBuffer.allocate(2);
	   // copy in revision
	   bb.putShort(revision);
	   bytes[index] = bb.array()[1];
	   index++;
	   // copy in subauthority count
	   bb = ByteBuffer.allocate(2);
	   bb.putShort((short)(numtokens-3));
	   bytes[index] =bb.array()[1];
	   index++;
	   // copy in idauth
	   bb = ByteBuffer.allocate(8);
	   bb.order(ByteOrder.BIG_ENDIAN);
	   bb.putLong(idauth);
	   System.arraycopy(bb.array(), 2, bytes, index, 6);
	   index = index + 6;
	   // now copy in all the subauthorities
	   while(st.hasMoreTokens())
	   {
		   // remember that subauthority numbers are little endian order
	       int subauth = (int) Long.parseLong(st.nextToken());
	       bb = ByteBuffer.allocate(4);
	       bb.order(ByteOrder.LITTLE_ENDIAN);
	       bb.putInt(subauth);
	       System.arraycopy(bb.array(), 0, bytes, index, 4);
	       index = index+4;
	   }
	
	   if (index != arraylength)
	   {
		   throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING, sid);
	   }
	   
	   return bytes;
	}

}
