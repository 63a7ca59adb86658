package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.retrieve.BufferDecoder;
import com.fentanix.engine.retrieve.SelectStatementEx;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An instance of this class is responsible for loading the content info BLOB columns
 * during object retrieval.
 * 
 *
 */
public class ContentInfoLoader
{
   /**
    * Subsystem-specific logger instance.
    */
   private static Logger logger = Logger.getLogger(ContentInfoLoader.class,SubSystem.ContentStorage);
   
   /**
    * The parallel arrays corresponding with element indices
    */
   private ArrayList<String> componentTypeList = null;
   /**
    * These three lists stay parallel: index i in each describes element i.
    */
   private ArrayList<String> retrievalNameList = null;
   private ArrayList<ContentElementInfo> elementInfoList = null;
   
   /**
    * The format type read from the serial form, one of the ContentInfoUpdate.FORMAT_ constants
    */
   private int formatType;
   
   /**
    * The number of elements in the content list currently set in the instance arrays.
    */
   private int elementCount = 0;
   

   /**
    * The index into the DBResult buffer columns
    */
   private int cidx;
   
   /**
    * Constructor for the content info instance
    * @param selectStmt the select statement object.
    * @param tblNum logical table number in select statement.
    */
   public ContentInfoLoader(SelectStatementEx selectStmt, int tblNum)
   {      
      // Add the binary columns to the select statement.
      cidx = selectStmt.addToSelectList(tblNum,"content_info");
      // loadNext addresses these columns as cidx+0 through cidx+5 in exactly this order, so the
      // calls must not be reordered.
      selectStmt.addToSelectList(tblNum,"content_info_2");
      selectStmt.addToSelectList(tblNum,"component_types");
      selectStmt.addToSelectList(tblNum,"component_types_2");
      selectStmt.addToSelectList(tblNum,"retrieval_names");
      selectStmt.addToSelectList(tblNum,"retrieval_names_2");
   }
   
   /**
    * Return the index into a result set where the binary columns are returned.
    * @return selection column index cidx
    */
   public int selectionIndex()
   {
      return cidx;
   }
   
   /**
    * Load the next set of serialized content info from the given result row.
    */
   public void loadNext(DBResult res)
   {
      // Reset the lists from any previous row.
      
      if (componentTypeList == null)
         componentTypeList = new ArrayList<String>();
      else
         componentTypeList.clear();
      
      // Lists are reused across rows, so callers must not keep references to them between loadNext
      // calls.
      if (retrievalNameList == null)
         retrievalNameList = new ArrayList<String>();
      else
         retrievalNameList.clear();
      
      if (elementInfoList == null)
         elementInfoList = new ArrayList<ContentElementInfo>();
      else
         elementInfoList.clear();      
      
      elementCount = 0;
      
      // A non-null component_types column indicates the parallel-array format;
      // otherwise the serialized format is read from content_info_2,
      // retrieval_names or content_info.
      if (!res.isNull(cidx+2))
      {
         // Elements are serialized in parallel arrays.
         BufferDecoder bdContentInfo = new 
            BufferDecoder(res.getBytes(cidx),res.getBytes(cidx+1),1,"content_info");
         // Each column is decoded together with its "_2" overflow column.
         BufferDecoder bdComponentTypes = new 
            BufferDecoder(res.getBytes(cidx+2),res.getBytes(cidx+3),0,"component_types");
         BufferDecoder bdRetrievalNames = new 
            BufferDecoder(res.getBytes(cidx+4),res.getBytes(cidx+5),0,"retrieval_names");
         
         // The element count comes from content_info alone. Each element consumes one string from
         // each of the other two decoders.
         while (bdContentInfo.getRemainingLength() > 0)
         {
            componentTypeList.add(bdComponentTypes.getString());
            retrievalNameList.add(bdRetrievalNames.getString());
            elementInfoList.add(new ContentElementInfo(bdContentInfo));
            elementCount++;
         }
      }
      else // serialized content info format
      {
         String bufName = null;
         byte[] infoBytes = null;
         // Lookup order is content_info_2, retrieval_names, then content_info. ContentInfoUpdate
         // writes its BLOB to one of the first two and nulls the rest.
         if (!res.isNull(cidx+1))
         {
            infoBytes = res.getBytes(cidx+1);
            bufName = "content_info_2";
         }
         else if (!res.isNull(cidx+4))
         {
            infoBytes = res.getBytes(cidx+4);
            bufName = "retrieval_names";
         }
         else if (!res.isNull(cidx))
         {
            infoBytes = res.getBytes(cidx);
            bufName = "content_info";
         }
         
         // An all-null row or an empty BLOB leaves zero elements rather than failing.
         if (infoBytes != null && infoBytes.length > 0)
         {
            ByteArrayInputStream bais = new ByteArrayInputStream(infoBytes);
            DataInputStream in = new DataInputStream(bais);
            try {
               // The first int selects how wide every later count and index is; any other value is
               // rejected.
               formatType = in.readInt();
               if (formatType == ContentInfoUpdate.FORMAT_V1_8BIT || formatType == ContentInfoUpdate.FORMAT_V1_16BIT ||
                   formatType == ContentInfoUpdate.FORMAT_V1_32BIT) 
               {
                  // The string table comes next, followed by the elements, each
                  // referencing its component type and retrieval name by index
                  // into the string table (-1 for a null retrieval name).
                  //
                  int strCount = readCountOrIndex(in);
                  ArrayList<String> uniqueStrings = new ArrayList<String>();
                  for (int i = 0; i < strCount; i++) {
                     uniqueStrings.add(in.readUTF());
                  }
                  // elementCount is set before the loop, so it matches the list sizes only if
                  // every element decodes.
                  elementCount = readCountOrIndex(in);
                  for (int eleIndex = 0; eleIndex < elementCount; eleIndex++) {
                     int ctIndex;
                     ctIndex = readCountOrIndex(in);
                     // An index outside the string table throws IndexOutOfBoundsException, which
                     // is not wrapped.
                     componentTypeList.add(uniqueStrings.get(ctIndex));
                     int rnIndex;
                     rnIndex = readCountOrIndex(in);
                     if (rnIndex == -1)
                        retrievalNameList.add(null);
                     else
                        retrievalNameList.add(uniqueStrings.get(rnIndex));
                     // Now load the element info from the stream
                     elementInfoList.add(new ContentElementInfo(in));
                  }
               }
               else 
               {
                  logger.error("Unexpected content info serial format " +
                        Integer.toHexString(formatType));
                  throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
               }
            }
            catch (IOException ioe)
            {
               // An EOFException means the BLOB ended before the declared contents. It is reported
               // with the column it came from.
               if (ioe instanceof EOFException)
                  throw new EngineRuntimeException(ioe, 
                        ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER,
                        new Object[] { bufName });
               else
                  throw new EngineRuntimeException(ioe,ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
            }
         }
      }
      
      //
      // Handle the result of bad content info settings where a set of elements
      // contains more than one with the same element sequence number:
      //
      fixDuplicateSeqNos();
   }
   
   ////////////////////////////////////////////////////////////////////////////////////
   // ContentInfo instance interfaces:
   ///////////////////////////////////////////////////////////////////////////////////
   
   /**
    * Returns the number of content elements for which we're currently reading
    * information.
    * @return number of content elements
    */
   public int getElementCount()
   {
      return elementCount;
   }
   
   /**
    * Returns a component type string corresponding with the given element index.
    * @param index element index
    * @return string name of component class
    */
   public String getComponentType(int index)
   {
      return componentTypeList.get(index);
   }
   
   /**
    * Returns the retrieval name string corresponding with the given element index.
    * @param index element index
    * @return string name of retrieval name
    */
   public String getRetrievalName(int index)
   {
      return retrievalNameList.get(index);
   }
   
   /**
    * Returns the ContentElementInfo instance associated with the current element.
    * @param index element index
    * @return ContentElementInfo containing element information
    */
   public ContentElementInfo getElementInfo(int index)
   {
      return elementInfoList.get(index);
   }
   
   /**
    * Read a count or index in the current format, stored as 8, 16 or 32 bits
    * depending on the format type.
    */
   private int readCountOrIndex(DataInputStream in) throws IOException
   {
      if (formatType == ContentInfoUpdate.FORMAT_V1_8BIT) 
      {
         // readByte is signed, so a stored 0xFF reads back as the -1 null marker. This is why the
         // writer keeps 8-bit counts below 0x80.
         return in.readByte();
      }
      if (formatType == ContentInfoUpdate.FORMAT_V1_16BIT) 
      {
         // readShort is signed as well, so 16-bit counts must stay below 0x8000.
         return in.readShort();
      }
      else
      {
         return in.readInt();
      }
   }
   
   /**
    * Fix up any duplicate element sequence values that are found in the loaded
    * content element list by assigning new sequence numbers above the current
    * maximum to the duplicates.
    */
   private void fixDuplicateSeqNos()
   {
      // The first element with a given number keeps it; later duplicates get numbers above the
      // maximum, in list order. For example, 0,1,1,3 becomes 0,1,4,3. An empty list is left
      // unchanged.
      HashSet<Integer> seqNos = new HashSet<Integer>();
      int maxSeqNo = -1;
      boolean hasDuplicates = false;
      Iterator<ContentElementInfo> iter = elementInfoList.iterator();
      while (iter.hasNext()) {
         ContentElementInfo cei = iter.next();
         int seqNo = cei.getElementSeqNo();
         if (seqNo > maxSeqNo)
            maxSeqNo = seqNo;
         if (seqNos.contains(seqNo))
            hasDuplicates = true;
         else
            seqNos.add(seqNo);
      }
      
      if (hasDuplicates)
      {
         logger.warn("Repairing duplicate element sequence numbers");
         seqNos.clear();
         iter = elementInfoList.iterator();
         while (iter.hasNext()) {
            ContentElementInfo cei = iter.next();
            int seqNo = cei.getElementSeqNo();
            if (seqNos.contains(seqNo))
               cei.setElementSeqNo(++maxSeqNo);
            else
               seqNos.add(seqNo);
         }
      }
   }
}
