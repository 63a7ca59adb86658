/*
 * Records one PD queue operation. It holds an action code, a sequence number kept as two long
 * cardinals (Ms and Ls), a catalogued flag, a document ID, an error tuple with timestamp and
 * message, and optionally the document index records before and after. serialize writes the
 * sequence, action, flag, ID and error, plus the timestamp and message when bidi is true.
 * deSerialize reads a different layout that starts with the action, which decides whether the new
 * and old index records are present in the stream.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**************************************************************************
 * Log entry structure for PD queue operations.
 * Implements FN_IS_Serializable so it can be serialized and read back.
 **************************************************************************/
public class SSI_PD_logEntry implements FN_IS_Serializable
{
   // actions
   public static final int LOG_ENTRY_ACTION_INSERT = 1;
   /**
    * These are the action codes stored in m_action. deSerialize treats DELETE and UPDATE specially
    * when deciding which index records to read.
    */
   public static final int LOG_ENTRY_ACTION_EXPORT = 2;
   public static final int LOG_ENTRY_ACTION_UPDATE = 3;
   public static final int LOG_ENTRY_ACTION_EXPORT_DELETE = 4;
   public static final int LOG_ENTRY_ACTION_DELETE = 5;

   public static final int LOG_ENTRY_ACTION_UPDATE_INBOUND_ONLY = 6;
   public static final int MAX_ERR_MSG_LENGTH = 256; // max size for error message in a persisted log entry

   private FN_IS_Integer       m_action = new FN_IS_Integer();

   private FN_IS_LongCardinal  m_SeqNumMs = new FN_IS_LongCardinal();
   private FN_IS_LongCardinal  m_SeqNumLs = new FN_IS_LongCardinal();
     
   private FN_IS_Byte          m_CatalogInDoctaba = new FN_IS_Byte();  // 0 or 1

   private FN_IS_LongCardinal  m_DocId = new FN_IS_LongCardinal();

   private FN_IS_ErrorTuple    m_err = new FN_IS_ErrorTuple();         // non-zero if have an error


   /**
    * These index records are filled only by the setters or by deSerialize; serialize never writes
    * them.
    */
   private FN_IS_INX_DocIndexRec  m_old_dir  = null;
   private FN_IS_INX_DocIndexRec  m_new_dir  = null;

   /**
    * Milliseconds since the epoch, the unit java.util.Date expects when serialize formats it.
    */
   private long               m_ErrTimestamp;
   private FN_IS_String       m_ErrMsg = new FN_IS_String();

   private static final String         m_ClassName = "SSI_PD_logEntry";

   // Constructor.
   public SSI_PD_logEntry ()
   {
      super ();
   }

   public FN_IS_LongCardinal getSeqNumMs()
   {
      return m_SeqNumMs;
   }
  
   public void setSeqNumMs(FN_IS_LongCardinal SeqNumMs)
   {
      m_SeqNumMs = SeqNumMs;
   }

   public FN_IS_LongCardinal getSeqNumLs()
   {
      return m_SeqNumLs;
   }
  
   public void setSeqNumLs(FN_IS_LongCardinal SeqNumLs)
   {
      m_SeqNumLs = SeqNumLs;
   }

   public FN_IS_Integer getAction()
   {
      return m_action;
   }
   public void setAction(FN_IS_Integer action)
   {
      m_action = action;
   }

   public FN_IS_Boolean getCatalogInDoctaba()
   {
      // Returns a fresh FN_IS_Boolean on each call, so changing it does not touch this entry. Any
      // non-zero byte counts as true.
      FN_IS_Boolean val = new FN_IS_Boolean ();
      if (m_CatalogInDoctaba.getByte() != 0)
      {
         val.setBoolean (true);
      }
      else
      {
         val.setBoolean (false);
      }

      return val; 
   }
  
   public void setCatalogInDoctaba(FN_IS_Boolean CatalogInDoctaba)
   {
      // Stores exactly 1 or 0. CatalogInDoctaba must be non-null.
      if (CatalogInDoctaba.getBoolean())
         m_CatalogInDoctaba = new FN_IS_Byte(1);
      else
         m_CatalogInDoctaba = new FN_IS_Byte(0);
   }

   public FN_IS_LongCardinal getDocId()
   {
      return m_DocId;
   }
  
   public void setDocId(FN_IS_LongCardinal DocId)
   {
      m_DocId = DocId;
   }

   /**
    * Get the error tuple
    * @return FN_IS_ErrorTuple  --  non-zero if an error occurred
    */
   public FN_IS_ErrorTuple getErr()
   {
      return m_err;
   }

   /**
    * Set the error tuple
    * @param err  --  Error tuple for this entry
    */
   public void setErr(FN_IS_ErrorTuple err)
   {
      m_err = err;
   }

   public void setErrTimestamp(long err_timestamp) 
   {
      m_ErrTimestamp = err_timestamp; 
   }

   public long getErrTimeStamp() 
   {
      return m_ErrTimestamp; 
   }

   public void setErrMessage(String err_message)          
   { String more_str = "...(more)";  
      // Messages over 256 characters are cut to 246 and suffixed with the 9-character "...(more)",
      // giving 255 in all. For example, a 300-character message keeps its first 246 characters. A
      // message of exactly 256 is kept whole, and a null message throws NullPointerException.
      if (err_message.length() > MAX_ERR_MSG_LENGTH)
      { 
         m_ErrMsg = new FN_IS_String(err_message.substring(0,   
                                     MAX_ERR_MSG_LENGTH - (  more_str.length() + 1 )        
                                            )                          +   more_str
                                              );
      }
      else
      {
         m_ErrMsg = new FN_IS_String(err_message);
      }
   }

   public String getErrMessage()          
   { 
      return m_ErrMsg.getString(); 
   }


   public FN_IS_INX_DocIndexRec getOldDir()     
   {
      return m_old_dir; 
   }

   public void setOldDir(FN_IS_INX_DocIndexRec old_dir)     
   {
      m_old_dir = old_dir; 
   }

   public FN_IS_INX_DocIndexRec getNewDir()      
   {
      return m_new_dir; 
   }

   public void setNewDir(FN_IS_INX_DocIndexRec new_dir)      
   {
      m_new_dir = new_dir; 
   }


//*****************************************************************************
//Public methods
//*****************************************************************************
   /**
    * Overrides default method to serialize the object.
    *
    * @param dos  --  DataOutputStream containing stream to serialized data
    * @param charSetEncoding  --  Character set mapping scheme
    * @exception FN_IS_RPCException if an I/O error occurs.
    */
   public void serialize(DataOutputStream dos, String charSetEncoding)  throws FN_IS_RPCException
   {
      // The short form writes without the timestamp and message.
      this.serialize(dos, false, charSetEncoding);
   }
   
  /**
   * Overrides default method to serialize the object.
	 *
	 * @param dos  --  DataOutputStream containing stream to serialized data
	 * @param bidi  --  Serialize full data set if true
	 * @param charSetEncoding  --  Character set mapping scheme
	 * @exception FN_IS_RPCException if a I/O error occurs.
	 */
   public void serialize(DataOutputStream dos, boolean bidi, String charSetEncoding) throws FN_IS_RPCException
   {
      try 
      {

         // Write order is sequence Ms, sequence Ls, action, catalog flag, document ID, then error
         // tuple. A reader of this layout must follow the same order.
         m_SeqNumMs.serialize(dos, charSetEncoding);
         m_SeqNumLs.serialize(dos, charSetEncoding);
     
         m_action.serialize(dos, charSetEncoding);
         m_CatalogInDoctaba.serialize(dos, charSetEncoding);
         m_DocId.serialize(dos, charSetEncoding);
         m_err.serialize(dos, charSetEncoding);
         if (bidi)
         {
            // The timestamp is written as an ISO-8601 UTC string rather than a number; for
            // example, 0 becomes 1970-01-01T00:00:00.000Z. A new formatter is built on each call.
            java.text.SimpleDateFormat df =
               new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            FN_IS_String timestampStr = new FN_IS_String(df.format(
               new java.util.Date(m_ErrTimestamp)));
            timestampStr.serialize(dos, charSetEncoding);
            m_ErrMsg.serialize(dos, charSetEncoding);
         }
      }
      catch ( FN_IS_RPCException ioe )
      {
         // A failure is logged with the caught exception, then rethrown as a new
         // FN_IS_RPCException carrying the IS_SSI_5006 message. The caught exception reaches the
         // new one only through findMessage.
         FN_IS_RPC_Logging.writeLog ("IS_SSI_5006", ioe, "SSI_PD_logEntry: serialize()");
         FN_IS_RPCException rpce    = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
         throw rpce;
      }
   }


   /**
    * Overrides default method to deserialize the object
    *
    * @param dis  --  DataInputStream containing stream of serialized data
    * @param charSetEncoding  --  Character set mapping scheme
    * @exception FN_IS_RPCException if a I/O error occurs.
    */
   public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
   {
      try {
         short action = m_action.getInteger();
         // The action is read first because it decides which index records follow. Every action
         // except DELETE is followed by the new index record.
         m_action.deSerialize(dis, charSetEncoding);
         action = m_action.getInteger();

         if (action != LOG_ENTRY_ACTION_DELETE)
         {
            // An existing record object is reused and read into; only a null one is replaced by a
            // new record.
            if (m_new_dir == null)
               m_new_dir = new FN_IS_INX_DocIndexRec();
            m_new_dir.deSerialize(dis, charSetEncoding);
         }
         // Next come sequence Ms, sequence Ls, the catalog flag and the document ID. The error
         // tuple, timestamp and message are not read and keep their current values.
         m_SeqNumMs.deSerialize(dis, charSetEncoding);
         m_SeqNumLs.deSerialize(dis, charSetEncoding);
         m_CatalogInDoctaba.deSerialize(dis, charSetEncoding);
         m_DocId.deSerialize(dis, charSetEncoding);
     
         // Only UPDATE entries carry the old index record, which follows the document ID.
         if (action == LOG_ENTRY_ACTION_UPDATE)
         {
            if (m_old_dir == null)
               m_old_dir = new FN_IS_INX_DocIndexRec();
            m_old_dir.deSerialize(dis, charSetEncoding);
         }
         
      }
      catch ( FN_IS_RPCException ioe )
      {
         // Uses the same log-and-wrap handling as serialize, under code IS_SSI_5007.
         FN_IS_RPC_Logging.writeLog ("IS_SSI_5007", ioe, "SSI_PD_logEntry: deSerialize()");
         FN_IS_RPCException rpce    = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
         throw rpce;
      }
   }
   
   public String toString()
   {
      String s = "";
      s += "m_action = " + m_action.toString() + "\n";
      s += "m_seqNumMs = " + m_SeqNumMs.toString() + "\n";
      s += "m_seqNumls = " + m_SeqNumLs.toString() + "\n";
      s += "m_CatalogInDoctaba = " + m_CatalogInDoctaba.toString() + "\n";
      s += "m_DocId = " + m_DocId.toString() + "\n";
      s += "m_err = " + m_err.getString() + "\n";
      s += "m_ErrTimestamp = " + m_ErrTimestamp + "\n";
      s += "m_ErrMsg = " + m_ErrMsg.getString() + "\n";
      // Each index record is appended only when present, after its own label line.
      s += (m_old_dir != null) ? "m_old_dir =\n" + m_old_dir.toString() : "";
      s += (m_new_dir != null) ? "m_new_dir =\n" + m_new_dir.toString() : "";
      return s;
   }

}
