/*
 * Packs the opaque data that a conversion handler returns for a deferred conversion together with
 * the id of the action that produced it, and unpacks it again. insertActionId writes a short
 * version, a short id length, the id bytes and, when handler data exists, a short data length and
 * the data. The getters parse a packed array only while their field is still null, and then return
 * the stored fields.
 */
package com.fentanix.engine.conversion;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A class to help wrap deferral data with information about the action class used.
 * 
 */
public class DeferralData
{

   private static final Logger logger = Logger.getLogger(DeferralData.class, SubSystem.ContentConversion);
   
   //format version written at the head of the serialized data
   private int version;
   
   //ID of the action
   private Id actionId;
   
   //this is the deferral data returned by the handler.
   private byte[] deferralData;
   
   public DeferralData(int version)
   {
      this.version = version;
   }
   
   /**
    * Also stores both values in the fields, so later getter calls on this instance return them
    * without parsing. Returns null if writing throws IOException. For example, 16 id bytes and 100
    * data bytes give 2+2+16+2+100 = 122 bytes.
    */
   public byte[] insertActionId( Id actionId, byte[] deferralData )
   {
      byte[] ret = null;
      
      this.actionId = actionId;
      this.deferralData = deferralData;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( baos );
      
      try
      {
         out.writeShort( version );
         byte[] idBytes = actionId.getBytes();
         out.writeShort( idBytes.length );
         out.write( idBytes );
         // With null data nothing follows the id bytes, which the reader treats as the end of
         // input.
         if( deferralData != null )
         {
            // Lengths are written as 16 bits. The data length is read back unsigned, so it is
            // correct up to 65535.
            out.writeShort( deferralData.length );
            out.write( deferralData );
         }
         out.flush();
         out.close();
         out = null;
         ret = baos.toByteArray();
      }
      catch( IOException ioe )
      {
         
      }
      finally
      {
         if( null != out )
         {
            try
            {
               out.close();
            }
            catch( Throwable t )
            {
               logger.error("Ignored exception closing output stream", t);
            }
         }
      }
      
      return( ret );
   }
   
   /**
    * Once actionId is set, the bytes argument is ignored, even when it differs from the array
    * parsed before.
    */
   public Id getActionId( byte[] bytes )
   {
      if( actionId == null )
      {
         deserializeDeferralData( bytes );
      }
      return actionId;
   }
   
   public byte[] getDeferralData( byte[] bytes )
   {
      if( deferralData == null )
      {
         deserializeDeferralData( bytes );
      }
      return deferralData;
   }

   private void deserializeDeferralData( byte[] deferralDataBytes )
   {
      // Null or empty input leaves both fields unchanged.
      if( deferralDataBytes != null && deferralDataBytes.length > 0 )
      {
         DataInputStream in = new DataInputStream( new ByteArrayInputStream( deferralDataBytes ) );
         
         try
         {
            // The version is read only to step past it.
            in.readShort();
            int idLen = in.readShort();
            byte[] actionIdBytes = new byte[idLen];
            in.read( actionIdBytes );
            actionId = new Id( actionIdBytes );
            // When the packed array ends right after the id, this read throws EOFException,
            // leaving actionId set and deferralData null.
            int dDataLen = in.readUnsignedShort();
            deferralData = new byte[dDataLen];
            in.read( deferralData );
            in.close();
            in = null;
         }
         catch( EOFException eof )
         {
            //this is OK.
         }
         catch( IOException ioe )
         {
            
         }
         finally
         {
            if( null != in )
            {
               try
               {
                  in.close();
               }
               catch( Throwable t )
               {
                  logger.error("Ignored exception closing input stream", t);
               }
            }
         }
      }
   }
}
