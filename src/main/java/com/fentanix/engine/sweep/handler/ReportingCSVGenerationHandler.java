package com.fentanix.engine.sweep.handler;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.DomainContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * class ReportingCSVGenerationHandler:
 * Handler for CmBackgroundSearch "ObjectChange" event. It runs the search over the
 * background search's results class, writes the rows into a CSV file and stores that
 * file as a CmRptSearchResultsCSVDocument tied to the CmBackgroundSearch.
 * 
 */
public class ReportingCSVGenerationHandler implements EventActionHandler {
    private static final String tempFilePrefix   = "CmRptTempCSVFile_";
    private static final String tempFileSuffix   = ".csv";
    private static final String csvDocClassName  = "CmRptSearchResultsCSVDocument";
    private static final String docClassPropResultRowCount  = "CmRptResultRowCount";
    private static final String CR_LF  = "\r\n";
    private static final int    MAX_BINARY_LEN = 32;
    private static final String NotEvaluated           = "Unevaluated";
    private HandlerCallContext  hcc;
    /**
     * These two fields hold the state of one event from creation to deletion, so calls to onEvent
     * on the same instance must not overlap.
     */
    private File                tempFile          = null;
    private PrintWriter         tempPrintWriter   = null;
    
    public ReportingCSVGenerationHandler() {
        this.hcc = HandlerCallContext.getInstance();
    }
    
    /**
     * The OnObjectChange event handler
     */
     public void onEvent(final ObjectChangeEvent event, final Id subscriptionId) throws EngineRuntimeException {
        
        final ObjectStore os = event.getObjectStore();

        if (hcc.isDetailTraceEnabled())
          hcc.traceDetail("ReportingCSVGenerationHandler: Beginning work for source class " 
                      + event.get_SourceObject ().getClassName ());

        // Get and refresh the event's source object so that we will have a fresh view
        //  available for the search.  This could take time...
        final CmBackgroundSearch bsInstance = (CmBackgroundSearch) event.get_SourceObject ();
        bsInstance.refresh ();
        
        // Everything after temp file creation runs inside this try, so the file is removed whether
        // the search, the check-in or the save fails.
        try {
            // Create a temporary CSV file for this search (the filename is stored on the instance)
            this.createCSVTempFile ();
            
            // Assemble a select list of properties for the ASR results class.
            final String sqlString = createASRSearchString (os, bsInstance);

            // Execute the generated search writing results into the temporary CSV file
            final long rowCount = writeSearchResultsToCSVFile (os, bsInstance, sqlString);

            // Create and checkin a new persistent document (CmRptSearchResultsCSVDocument) 
            //  containing the generated contents of the temporary CSV file on this CmBackgroundSearch
            Document doc = createCSVResultsDocument (os, bsInstance, rowCount);
            
            // Tie the new CmRptSearchResultsCSVDocument to the ASR 
            bsInstance.getProperties ().putObjectValue("CmRptSearchResultsCSVDocument", doc.getObjectReference());
            // The link to the new document is saved without refreshing the search object.
            bsInstance.save(RefreshMode.NO_REFRESH);
        }
        finally {
            // Delete the temporary file
            deleteCSVTempFile ();
        }
        
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Completed work");
        
        return;
        
     }    
     
    private String createASRSearchString (
        final ObjectStore         os,
        final CmBackgroundSearch  bsInstance) {
    
        // The class used for the ASR search is the sweep target of the CmBackgroundSearch.
        String asrClassName = bsInstance.get_SweepTarget().get_SymbolicName();
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Search results class = " + asrClassName);
     
        // Determine what properties are in this ASR search results class
        final ClassDescription cdSubASR   = Factory.ClassDescription.fetchInstance (
                os,
                asrClassName,
                null);
        final PropertyDescriptionList pdl = cdSubASR.get_PropertyDescriptions ();

        final StringBuffer strPropList = new StringBuffer ();
        final StringBuffer strPropDisplayList = new StringBuffer ();
        int selectPropCount = 0;

        // For each non system-owned property, add it to our select list.
        for (int j = 0; j < pdl.size(); j++) 
        {
            PropertyDescription pd = (PropertyDescription) pdl.get(j);
            
            if (pd.get_IsSystemOwned().equals (Boolean.FALSE)) {
                // Because the count is tested before it is incremented, a comma goes before every
                // entry except the first. Both lists grow together, so header columns and select
                // columns stay in the same order.
                if (selectPropCount++ > 0) {
                    strPropList.append (",");
                    strPropDisplayList.append (",");
                }
            
                strPropList.append (pd.get_SymbolicName());

                // Get comma separated list of user visible names for the header row
                strPropDisplayList.append (pd.get_DisplayName());
            }

         }
        // Build the column header list with the 'Row' column
        final String strHeaderLine = "Row" + "," + strPropDisplayList.toString();
        // The header must be the first line in the file, so the temp file has to exist before this
        // method runs, as onEvent arranges.
        writeCSVTempFile (strHeaderLine);
    
        // Put together the search string
        StringBuffer sqlString = new StringBuffer ("SELECT ");
        sqlString.append (strPropList);
        sqlString.append (" FROM ");
        sqlString.append (asrClassName);
        // The id is appended unquoted and limits the rows to those produced by this background
        // search.
        sqlString.append (" WHERE BackgroundSearch = ");
        sqlString.append (bsInstance.get_Id ());
        
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Searching results with SQL = " + sqlString);
        
        return (sqlString.toString());
    }
    
    /**
     * @param os
     * @param bsInstance
     * @param sqlString
     */
    private long writeSearchResultsToCSVFile(
        final ObjectStore         os, 
        final CmBackgroundSearch  bsInstance,
        final String              sqlString) {
    
        // Create the search
        final SearchScope     ss   = new SearchScope(os);
        final SearchSQL       sql  = new SearchSQL(sqlString);
        
        // Honor the ASR search's configured batch size
        final int             pageSize = bsInstance.getProperties().getInteger32Value("SweepBatchSize");
        // Rows come back in pages of SweepBatchSize, with the continuable flag set to true.
        final RepositoryRowSet rrs     = ss.fetchRows(sql, pageSize, null, true);

        // Walk the RepositoryRowSet
        final Iterator                iter        = rrs.iterator();
              long                    rowCount    = 0;
              RepositoryRow           rr;
              Properties              props;
              Iterator                propIter;
              Property                prop;
              StringBuffer            strBuf;

        while (iter.hasNext())
        {
            rr        = (RepositoryRow)iter.next();
            props     = rr.getProperties ();
            propIter  = props.iterator ();
            // Row numbers start at 1 and fill the leading Row column of the header.
            strBuf    = new StringBuffer (Long.toString(++rowCount));
            
            // Values are appended in the order the row's properties iterate, with no reordering
            // against the header.
            while (propIter.hasNext())
            {
                prop = (Property) propIter.next();
                strBuf.append (",");
                final String propValue = getPropertyValue (prop);
                strBuf.append (propValue == null ? "" : propValue);
            }
            
            // Row is built, write the CSV-row to the temp file for later processing
            this.writeCSVTempFile (strBuf.toString ());
        }
        
        // The writer must be flushed and closed here, because createCSVResultsDocument reads the
        // same file back as content.
        closeCSVFileWriter ();
        
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Rows found in search results = " + rowCount);
        
        return (rowCount);
    
    }
    
    private Document createCSVResultsDocument(
        final ObjectStore         os, 
        final CmBackgroundSearch  bsInstance,
              long                resultRowCount) {
        
        Document doc     = null;
        FileInputStream inputStream = null;
        
        // Get the name of the file we need to use to create the CMRptSearchResultsCSVDocument
        final String fileName = this.tempFile.getAbsolutePath ();
        
        doc = Factory.Document.createInstance (os, csvDocClassName);
        final ContentElementList celNew = Factory.ContentElement.createList ();
        final ContentTransfer    ctNew  = Factory.ContentTransfer.createInstance ();
        try {
            // Attach our [externalized / CSV file] content to this document.
            inputStream = new FileInputStream (fileName);
            
            ctNew.setCaptureSource (inputStream);
            // The downloaded file name is the search's display name plus .csv.
            ctNew.set_RetrievalName (bsInstance.get_DisplayName () + ".csv");
            ctNew.set_ContentType ("text/csv");
            
            celNew.add (ctNew);

            doc.set_ContentElements (celNew);
            
            // Set the rowCount property
            doc.getProperties().putValue (docClassPropResultRowCount, (int) resultRowCount);
            
            // Set the document title if the class defines it
            final ClassDescription cdDoc  = Factory.ClassDescription.fetchInstance (
                    os, 
                    csvDocClassName, 
                    null);
            final PropertyDescriptionList pdl = cdDoc.get_PropertyDescriptions ();
            PropertyDescription pd;
            
            for (int j = 0; j < pdl.size(); j++) 
            {
                pd = (PropertyDescription) pdl.get(j);
                // DocumentTitle is set only when the class description lists it.
                if (pd.get_SymbolicName().equals("DocumentTitle")) {
                    doc.getProperties().putValue ("DocumentTitle", bsInstance.get_DisplayName());
                    
                    break;
                }
            }
            
            // Checkin is akin to a save for a [ versionable && checkedout ] document
            doc.checkin (AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
            doc.save (RefreshMode.NO_REFRESH);
        }
        catch (FileNotFoundException eFNF) {
            // Wrapped as unchecked because onEvent declares only EngineRuntimeException.
            throw(new RuntimeException ("Temporary file does not exist: " + fileName, eFNF));
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close ();
            }
            catch (final IOException eIO) {
                throw(new RuntimeException ("Failed closing input stream", eIO));
            }    
        }
        
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Checked in CSV Document");
        
        return (doc);
    }

    
    /**
     * Create temporary CSV file.
     */
    private void createCSVTempFile () 
    {
        try
        {
            // Create temp file.
            final File tempDir = new File(DomainContext.getCurrent().getTemporaryFilesDirectory());
            
            // createTempFile adds a unique part between prefix and suffix, so separate events
            // never share a file name inside the domain's temporary files directory.
            this.tempFile = File.createTempFile (tempFilePrefix, tempFileSuffix, tempDir);
            
            // Open a persistent PrinterWriter
            this.tempPrintWriter = new PrintWriter(this.tempFile,"UTF-8");
        }
        catch (IOException eIO)
        {
            // tempFile is still null here if createTempFile itself failed.
            throw(new RuntimeException (
                    "Failed creating CSV temp file: " + (this.tempFile == null ? "null" : this.tempFile.getAbsolutePath())
                    + ", Message = " + eIO.getMessage(), eIO));
        }
        
        
        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReportingCSVGenerationHandler: Temporary CSV File = " + this.tempFile.getAbsolutePath ());
    }
    
    
    private static String getPropertyValue(final Property prop) 
    {
        String propertyValue = null;

        // Any state value outside 1 to 5 is written as a message naming the value instead of
        // throwing.
        switch (prop.getState().getValue()) 
        {
        default: {
            propertyValue = 
              "Unexpected property state: " + prop.getState().getValue();
            break;
          }
          
        case 1: {
            propertyValue = parsePropertyValue(prop);
            break;
          }
         
        case 2:
            break;
          
        case 3: {
            propertyValue = getObjectReferenceIdentity(prop);
            break;
          }
          
        case 4: { // Unevaluated
            propertyValue = NotEvaluated;
            break;
          }
         
        case 5: {
            propertyValue = "Retrieval error";
            break;
          }
        }
        return propertyValue;
      }

    private static String parsePropertyValue(final Property prop) 
    {
        // The raw instance value is read through the implementation class, so this cast assumes
        // prop is a PropertyImpl.
        final Object instanceValue = ((PropertyImpl)prop).getInstanceValue();

        if (instanceValue == null) {
            return null;
        }
        String returnValue = null;
        if ((prop instanceof PropertyString)) 
        {
            returnValue = parseStringPropertyValue(instanceValue.toString(), true);
        } 
        else if ((prop instanceof PropertyBinary)) 
        {
            returnValue = getBinaryValue(prop);
        } 
        else if ((prop instanceof PropertyEngineObject)) 
        {
            returnValue = getEngineObjectIdentity(prop);
        } 
        else if (((prop instanceof PropertyDependentObjectList)) || ((prop instanceof PropertyIndependentObjectSet)) || ((prop instanceof PropertyBinaryList))) 
        {
            returnValue = NotEvaluated;
        } 
        else if ((instanceValue instanceof List)) 
        {
            returnValue = getListValues(prop, (List)instanceValue);
        } 
        else
            {
            returnValue = instanceValue.toString();
            }
        return returnValue;
        }

        /**
         * Items are joined with commas. String items are escaped without doubling quotes, then the
         * whole line is escaped with doubling, so each quote is doubled exactly once. For example,
         * items a,b and c give "a,b",c, which then becomes """a,b"",c".
         */
        private static String getListValues(final Property prop, final List valueList) 
        {
        final Iterator listIter = valueList.listIterator();

        final StringBuffer strList = new StringBuffer();
        
        int listCount = 0;
          while (listIter.hasNext()) 
          {
            if (listCount++ > 0) {
              strList.append(",");
            }
            String strValue = null;
            Object listObj  = listIter.next();
            
            if (listObj != null) 
            {
              strValue = listObj.toString();
              if ((prop instanceof PropertyStringList)) {
                strValue = parseStringPropertyValue(strValue, false);
              }
            }
            strList.append(strValue);
          }
        // An empty list yields null rather than an empty string.
        if (listCount == 0) {
            return null;
          }

        if ((prop instanceof PropertyStringList)) {
            return parseStringPropertyValue(strList.toString(), true);
          }

        // Non-string lists of two or more items are quoted because of the joining commas; the
        // items themselves are not escaped.
        if (listCount > 1) {
            strList.insert(0, '"');
            strList.append('"');
        }

        return strList.toString();
      }

      private static String getObjectReferenceIdentity(final Property prop) 
      {
        Object instanceValue = ((PropertyImpl)prop).getInstanceValue();
        if (instanceValue == null) {
          return null;
        }
        if ((instanceValue instanceof ObjectReference)) 
        {
          return ((ObjectReference)instanceValue).getObjectIdentity();
        }

        return instanceValue.toString();
      }

      private static String getEngineObjectIdentity(final Property prop) 
      {
        final ObjectReference objRef = ((PropertyEngineObject)prop).getObjectReference();
          if (objRef == null) {
            return null;
          }
          return objRef.getObjectIdentity();
        }
        
    /**
     * Wraps the value in double quotes if it holds a comma, CR or LF, or a quote when
     * processQuotes is set; quotes are doubled only when processQuotes is set. For example, he
     * said "hi" becomes "he said ""hi""" and a,b becomes "a,b".
     */
    private static String parseStringPropertyValue(
        final String value, 
        final boolean processQuotes) 
    {

        if (value == null) {
            return null;
          }
        if (value.length() == 0) {
            return value;
          }
        boolean needsSurroundingQuotes = false;
          StringBuffer bufNewVal = new StringBuffer();
          char[] charVals = value.toCharArray();

        for (int i = 0; i < charVals.length; i++) 
        {
            bufNewVal.append(charVals[i]);
            // Once quoting is decided the test is skipped, but quote doubling below still runs for
            // every character.
            if ((!needsSurroundingQuotes) && ((charVals[i] == ',') || (charVals[i] == '\n') || (charVals[i] == '\r'))) 
            {
                needsSurroundingQuotes = true;
              }
              if ((charVals[i] == '"') && (processQuotes)) {
                  needsSurroundingQuotes = true;
                bufNewVal.append(charVals[i]);
              }
            }
          if (needsSurroundingQuotes) {
              bufNewVal.insert(0, '"');
              bufNewVal.append('"');
            }
          return bufNewVal.toString();
        }

        private static String getBinaryValue(final Property prop) 
        {
          StringBuffer strBuf = new StringBuffer();
          byte[] byteArray = prop.getBinaryValue();
          if (byteArray == null) {
            return null;
          }
          // Only the first 32 bytes are printed. A 40-byte value gives [len=40]0x followed by 64
          // hex digits and then ...; the three bytes 01 AB 10 give 0x01ab10.
          int len = 32;
          if (byteArray.length > 32) 
        {
            strBuf.append("[len=" + byteArray.length + "]");
          } 
        else {
              len = byteArray.length;
            }
          strBuf.append("0x");
          int j;

        for (j = 0; j < len; j++) 
        {
            // Masking maps negative bytes to 0..255, so -1 prints as ff instead of a sign-extended
            // value.
            int x = byteArray[j] & 0xFF;
            // Pad single hex digits to two characters
            if (x < 16) {
                strBuf.append("0");
            }
              strBuf.append(Integer.toHexString(x));
            }
          if (byteArray.length > 32) {
              strBuf.append("...");
            }
          return strBuf.toString();
        }

    /**
     * Write the CSV record to the temp file.
     * CSV records must always be written with a trailing CR_LF
     * 
     * @param strLine
     */
    private void writeCSVTempFile(final String strLine) {
        // Every record, header included, ends in CR LF whatever the platform line separator is.
        this.tempPrintWriter.write(strLine + CR_LF);
    }

    /**
     * Close the file writer.  Because the file writer remains open
     * during the search execution, it must be closed when we are 
     * done with writing values.  We must be sure to flush any 
     * buffered contents in the print writer before closing.
     */
    private void closeCSVFileWriter() {
        this.tempPrintWriter.flush ();
        this.tempPrintWriter.close ();
        // Clearing the field tells deleteCSVTempFile that the writer is already closed.
        this.tempPrintWriter = null;
    }

    /**
     * Delete the temporary CSV file, closing the print writer first if still open.
     */
    private void deleteCSVTempFile() {
        // Close the print writer if it has not been done, maybe in the case of failures
        if (this.tempPrintWriter != null) {
            try {
                // Close errors are ignored so that the file deletion below still runs.
                this.tempPrintWriter.close ();
            }
            catch (final Exception e) {
                // No-op, permit the failure here without trace or exception
            }
        }
            
        // tempFile is null if creation failed before a file existed.
        if (this.tempFile != null) 
            this.tempFile.delete();
    }
}
