package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Content info update object accumulates content element descriptions and, at
 * update time, writes the serialized content info BLOB.
 * 
 *
 */
public class ContentInfoUpdate
{
   /**
    * Subsystem-specific logger instance.
    */
   private static Logger logger = Logger.getLogger(ContentInfoUpdate.class,SubSystem.ContentStorage);

   /**
    * The parallel arrays describing the content elements.  An element index
    * addresses the element info, its component type string table index and
    * its retrieval name string table index (null if no retrieval name).
    */
   private ArrayList<ContentElementInfo> contentInfoList = new ArrayList<ContentElementInfo>();
   /**
    * String table indices; a retrievalNames entry is null when the element has no retrieval name.
    */
   private ArrayList<Integer> componentTypes = new ArrayList<Integer>();
   private ArrayList<Integer> retrievalNames = new ArrayList<Integer>();
   
   /**
    * The set of unique component type and retrieval name strings
    */
   private ArrayList<String> uniqueStrings = new ArrayList<String>();
   
   /**
    * This hashmap contains the string table indices of the unique strings
    */
   private HashMap<String,Integer> stringMap = new HashMap<String,Integer>();
   
   /**
    * numeric signature at start of format, indicates the bitwidth of serialized indices
    * and counts.
    */
   private int formatType;
   
   /**
    * Set once any element is not a non-federated transfer. totalSize adds only the sizes of those
    * transfers.
    */
   private boolean unknownSizePresent = false;
   private double totalSize = 0.0;
      
   /**
    * Content info format signature values.  These indicate whether the content info
    * stream uses an 8-bit, 16-bit and 32-bit integer type for string index and
    * element count fields.
    */
   final static int FORMAT_V1_8BIT = 0x4F4E4300;
   /**
    * The loader compares the leading int against these exact values, so changing one makes
    * previously written BLOBs unreadable.
    */
   final static int FORMAT_V1_16BIT = 0x4F4E4301;
   final static int FORMAT_V1_32BIT = 0x4F4E4302;
   
   /**
    * Append a content element to the array lists.  Any subsequent calls to set 
    * values or write information for this element will need to index the array.
    * @param cei the element info (returned by a content import task)
    * @param componentType string name of the element component class
    * @param retrievalName string name under which content may be retrieved
    */
   public void addContentElement(ContentElementInfo cei,String componentType, 
                                 String retrievalName)
   {
      contentInfoList.add(cei);
      // componentType must not be null; its index is unboxed when written in applyUpdates. Only
      // retrievalName may be null.
      componentTypes.add(addString(componentType));
      retrievalNames.add(addString(retrievalName));
      if (cei.isTransfer() && !cei.isFederated())
         totalSize += cei.getContentSize();
      else
         unknownSizePresent = true;
   }
   
   private Integer addString(String str)
   {
      // Null values are used in some cases for retrieval_name.
      if (str == null)
         return null;
      
      // Component types and retrieval names share one table, and equal strings share one index.
      // Indices follow first-seen order, matching positions in uniqueStrings.
      Integer val = stringMap.get(str);
      if (val == null)
      {
         val = uniqueStrings.size();
         uniqueStrings.add(str);
         stringMap.put(str,val);
      }
      return val;
   }
   
   /**
    * Returns the content element information corresponding with the given index.  If the
    * element at that index does not have the given sequence number, the list is searched
    * by sequence number instead.
    * 
    * @param index the index at which this element was added.
    * @param elementSeqNo the element sequence number
    */
   public ContentElementInfo getContentElementInfo(int index,int elementSeqNo)
   {
      // Tries the element at the given index first, then falls back to a linear search. Returns
      // the first match, or null if none.
      if (index >= 0 && index < contentInfoList.size())
      {
         ContentElementInfo info = contentInfoList.get(index);
         if (info.getElementSeqNo() == elementSeqNo)
            return info;
      }
      
      for (int i = 0; i < contentInfoList.size(); i++)
      {
         ContentElementInfo info = contentInfoList.get(i);
         if (info.getElementSeqNo() == elementSeqNo)
            return info;
      }
      return null;
   }
   
   /**
    * Returns true when updates exist
    */
   public boolean hasUpdates()
   {
      // This could really be any of the arrays, they are maintained in parallel
      return contentInfoList.size() > 0;
   }
   
   /**
    * Returns whether the size of any content element is unknown.
    */
   public boolean hasUnknownSize()
   {
      return unknownSizePresent;
   }
   
   /**
    * Return the total transfer size associated with the elements in the update.
    */
   public double getTotalTransferSize()
   {
      return totalSize;
   }
   
   
   /**
    * Set the content info columns in the given object table update.
    * @param sql the update-or-insert object
    * @param forMove whether the content size column is also set
    */
   public void applyUpdates(DBStatementUpdateOrInsert sql, boolean forMove)
   {
      // Format:
      // => <format-type> <string-count> [<string>]+ <element-count> [ <element-info ]+
      //
      int eleCount = contentInfoList.size();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      try
      {      
         // Decide what format to use based on the size of the string table
         // and the element count:
         int stringCount = uniqueStrings.size();
         // Indices are always below stringCount, so the counts bound every written value. The
         // 8-bit limit of 0x80 keeps values positive in a signed byte, leaving -1 distinct. For
         // example, 200 elements and 5 strings exceed it and use 16-bit.
         if (eleCount < 0x80 && stringCount < 0x80)
            formatType = FORMAT_V1_8BIT;
         else if (eleCount < 0x7FFF && stringCount < 0x7FFF)
            formatType = FORMAT_V1_16BIT;
         else
            formatType = FORMAT_V1_32BIT;
         // The write order must match the reads in ContentInfoLoader.loadNext exactly. formatType
         // is set above, before any writeCountOrIndex call.
         out.writeInt(formatType);
         writeCountOrIndex(out,stringCount);
         for (int i = 0; i < stringCount; i++)
            out.writeUTF(uniqueStrings.get(i));
         writeCountOrIndex(out,eleCount);
         for (int eleIndex = 0; eleIndex < eleCount; eleIndex++)
         {
            Integer ctIndex;
            ctIndex = componentTypes.get(eleIndex);
            writeCountOrIndex(out, ctIndex);
            Integer rnIndex;
            rnIndex = retrievalNames.get(eleIndex);
            // -1 marks a null retrieval name; the loader maps it back to null.
            if (rnIndex == null)
               writeCountOrIndex(out, -1);
            else
               writeCountOrIndex(out,rnIndex);
            ContentElementInfo cei = contentInfoList.get(eleIndex);
            cei.serializeToStream(out);
         }
         out.flush();
         // Closing a ByteArrayOutputStream keeps its data, so toByteArray still works below.
         out.close();
      }
      catch (IOException ioe)
      {
         throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
      
      // A small BLOB is written as the retrieval_names value, a larger one as
      // the content_info_2 value.
      byte[] serial = baos.toByteArray();
      // The loader reads content_info_2 before retrieval_names, so the unused one is nulled to
      // keep it from taking precedence.
      if (serial.length <= 200)
      {
         sql.addInsertOrUpdateValue("retrieval_names",serial);
         sql.addInsertOrUpdateValue("content_info_2",null);
      }
      else
      {
         sql.addInsertOrUpdateValue("retrieval_names",null);
         sql.addInsertOrUpdateValue("content_info_2",serial);
      }
      sql.addInsertOrUpdateValue("content_info",null); // clear old content info column
      // A non-null component_types makes the loader choose the parallel-array format and ignore
      // the new BLOB, so it must be cleared.
      sql.addInsertOrUpdateValue("component_types",null);
      sql.addInsertOrUpdateValue("component_types_2",null);
      sql.addInsertOrUpdateValue("retrieval_names_2",null);      
      // Any element of unknown size makes content_size -1; otherwise it is the sum of the transfer
      // sizes.
      if (forMove)
      {
         // Any element of unknown size makes the total size unknown (-1).
         if (unknownSizePresent)
            sql.addInsertOrUpdateValue("content_size", -1D);
         else
            sql.addInsertOrUpdateValue("content_size", totalSize);
      }
   }
   
   /**
    * Write the value using 8 bits, 16 bits or 32 bits of data based on format type.
    * @param out output stream
    * @param val value to write
    */
   private void writeCountOrIndex(DataOutputStream out,int val) throws IOException
   {
      // The casts truncate, so formatType must already match the sizes of the values being
      // written.
      if (formatType == FORMAT_V1_8BIT)
         out.writeByte((byte)val);
      else if (formatType == FORMAT_V1_16BIT) 
         out.writeShort((short)val);
      else
         out.writeInt(val);
   }
}
