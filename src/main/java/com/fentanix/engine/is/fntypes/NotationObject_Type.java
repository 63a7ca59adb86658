/*
 * Holds a notation record as a page header followed by a 9-byte font-control block and a 1020-byte
 * notation body. It emits the parts in that order, either to a DataOutputStream through serialize
 * or as one flat array through getByteArray.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataOutputStream;
import java.io.IOException;

public class NotationObject_Type
{
   //Components
   public  FN_IS_Page_Header pgHdr = new FN_IS_Page_Header();
   /**
    * The fixed sizes of this block and the notation body set the number of bytes written after the
    * header.
    */
   public  byte[]            fontControl = new byte[9];
   public  byte[]            m_notation = new byte[1020];
   /**
    * Output buffer reused by getByteArray. The 1125 bytes leave 96 for the header after the 9
    * font-control and 1020 notation bytes, so a header array longer than 96 bytes overruns it.
    */
   public  byte[]            m_byteArray = new byte[1125];

   public NotationObject_Type()
   {
      super();
   }  
   
   public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
   {
      // A missing header is replaced by a default one, so header bytes still precede the two fixed
      // blocks.
      if (this.pgHdr == null)
         this.pgHdr = new FN_IS_Page_Header();
      this.pgHdr.serialize(dos, charSetEncoding);
      try
      {
         dos.write(this.fontControl);
      }
      catch (IOException ioException)
      {
         // Each write failure is wrapped with code IS_SSI_5002, logged, and then rethrown, so
         // callers only see FN_IS_RPCException.
         FN_IS_RPCException rpcEx =
            new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"),
               "IS_SSI_5002", ioException);
         FN_IS_RPC_Logging.writeLog("", rpcEx);
         throw rpcEx;
      }

      try
      {
         dos.write(this.m_notation);
      }
      catch (IOException ioException)
      {
         FN_IS_RPCException rpcEx =
            new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5002", null, "serialize()"),
               "IS_SSI_5002", ioException);
         FN_IS_RPC_Logging.writeLog("", rpcEx);
         throw rpcEx;
      }
   }
   
   public byte[] getByteArray()
   {
      int index = 0;
      // pgHdr must be non-null here, because this method does not substitute a default the way
      // serialize does. The same m_byteArray is filled and returned on every call, so an array
      // returned earlier is overwritten by the next call.
      byte[] arr_temp = this.pgHdr.getByteArray();

      for(int j = 0; j < arr_temp.length; j++)
      {
         m_byteArray[index] = arr_temp[j];
         index ++;
      }

      for(int i = 0; i < this.fontControl.length; i++)
      {
         m_byteArray[index] = this.fontControl[i];
         index ++;
      }

      for(int i = 0; i < this.m_notation.length; i++)
      {
         m_byteArray[index] = this.m_notation[i];
         index ++;
      }

      return (m_byteArray);
   }
}
