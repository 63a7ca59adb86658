/*
 * Produces a stream of indexable text for one content element of a stored object. getTextExtract
 * hands off to getTextExtractFromCBRPath, which calls getRequest to find the element, write its
 * content to a file through the object's content area and wrap it in a TextExtractServiceRequest.
 * When the recognized content type needs filtering, the request is queued to
 * TextExtractQueueManager and the calling thread waits on a latch until conversion ends. The
 * caller gets a FileCleanupStream over the output file, and closing that stream deletes the
 * temporary files through the request's close. The two timing fields are written by getRequest and
 * added to the processor's totals only when a stream is returned.
 */
package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.DependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.TextIndexingPreprocessorServices;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.br.CBRFileInfo;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.IndexHandle;
import com.fentanix.engine.cbr.spi.TextExtractQueueManager;
import com.fentanix.engine.cbr.spi.TextExtractRequest;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.GetFilenamesResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * This class implements the {@link TextIndexingPreprocessorServices} services API.
 */
public class TextIndexingPreprocessorServicesImpl
    implements TextIndexingPreprocessorServices
{

    /**
     * Shared by the service and the nested request class for trace output and for errors when
     * deleting files.
     */
    protected static final Logger logger = Logger.getLogger(TextIndexingPreprocessorServicesImpl.class,
                                                            SubSystem.CBR);
    /**
     * Mutable holder that setResult fills; a null stream means no extract, and extractionStatus
     * then holds the failure bits.
     */
    public static class TextExtractionResultImpl
        implements TextExtractionResult
    {
        private InputStream stream;

        private int extractionStatus;

        private String locale;

        public InputStream getStream()
        {
            return this.stream;
        }

        public int getExtractionStatus()
        {
            return this.extractionStatus;
        }

        public String getLocale()
        {
            return this.locale;
        }

        /**
         * All three values are replaced together; every caller in this class passes a null locale.
         */
        public void setResult(InputStream stream, int extractionStatus,
                              String locale)
        {
            this.stream = stream;
            this.extractionStatus = extractionStatus;
            this.locale = locale;
        }
    }

    /**
     * Overwritten by each getRequest call with PerformanceTimer elapsed times, so they describe
     * only the latest request before being added to the processor's counters.
     */
    private long retrieveFromStorageTime = 0;
    private long binaryRecognizerTime = 0;
    

    /**
     * Receives the queued conversion work, is waited on for its completion, and collects the
     * accumulated timings.
     */
    private CSEIndexProcessor processor = null;
    /**
     * Constructs the text extract implementation
     * for a CSEIndexProcessor
     */
    public TextIndexingPreprocessorServicesImpl(CSEIndexProcessor processor)
    {
      this.processor = processor;
    }


    /**
     * Returns the text extract of the given content element of the given source object.
     * If the source document does not have a non-empty content element with the given
     * elementSequenceNumber, the result has a null stream.
     * <br>
     * @param sourceObject the source document
     * @param elementSequenceNumber the content element sequence number
     * @param fields is a set of string fields that might be relevent to the text filtering process
     * @return the text extract info (stream and extraction status), never null, 
     *         the stream can be null.
     */
    public TextExtractionResult getTextExtract(IndependentlyPersistableObject sourceObject, int elementSequenceNumber, Map<String,Set<String>> fields)
    {
        return getTextExtractFromCBRPath(sourceObject,elementSequenceNumber,fields);
    }

    /*
     * Retrieves the content file, filters it if it is not text,
     * and streams the resulting file to the caller.
     */
    public TextExtractionResult getTextExtractFromCBRPath(IndependentlyPersistableObject sourceObject, int elementSequenceNumber,
                           Map<String,Set<String>> fields)
    {
        // res goes into getRequest so that it can record status 64 itself when no element matches,
        // before returning null.
        TextExtractionResultImpl res = new TextExtractionResultImpl();
        TextExtractServiceRequest ter = getRequest(sourceObject,elementSequenceNumber,res);
        
        // A null request only means no nonempty element matched and res is already filled; other
        // failures in getRequest throw instead.
        if (ter == null) // something failed
          return res;
      
        // filtering
        if (ter.requiresFiltering()) 
        {
          // The same latch, with a count of one, is handed to the queue manager and to the wait
          // call, tying the wait to this single request.
          CountDownLatch cdl = new CountDownLatch(1);
          TextExtractQueueManager.submitWork(ter,processor,cdl);

          ArrayList work = new ArrayList();
          work.add(ter);
          processor.waitOnTextConversions(cdl, work);            
        }

        // Retry case
        if (ter.shouldRetry()) 
        {
            // The temporary files are deleted before throwing, since no stream will exist to clean
            // them up; the exception carries the target id, class name and last failure message.
            ter.close();
            throw new EngineRuntimeException(ExceptionCode.CBR_TEXT_PREPROCESSOR_EXTRACT_RETRY,new Object[]{ter.getTargetId(), ter.getSymbolicClassName(), ter.getFailureMessage()});          
        }

        // source errors
        if (!ter.isValid())
        {
          // A status of 0 becomes 64 so an invalid result always reports a nonzero status; for
          // example, an invalid request whose recorded failure was 8 still reports 8.
          ter.close();
          res.setResult(null,(ter.getExtractionStatus()==0)? 64 : ter.getExtractionStatus(), null);
          return res;
        }       
        
        
        FileCleanupStream fcup = null;
        try 
        {
          // From here the stream owns the request and deletes its files on close; if opening
          // fails, the request is closed by hand.
          fcup = new FileCleanupStream(ter.getOutputFile(), ter);
        } catch (Exception e) { 
          ter.close();
          throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,new Object[]{ter.getOutputFile()});
        }
        
        res.setResult(fcup,
                  ter.getExtractionStatus(),
                  null);
        
        // Timings reach the processor only on this success path; the retry, invalid and exception
        // paths skip them.
        processor.retrieveFromStorageTime += retrieveFromStorageTime;
        processor.binaryRecognizerTime += binaryRecognizerTime;
        
        return res;
        
        
    }


    

    /**
     * Finds the element with the given sequence number in ContentElements, has the content area
     * write it to a file under the index path, runs type recognition, and returns a request ready
     * for filtering or direct reading. It returns null only when no nonempty element matched, and
     * throws when the file cannot be produced.
     */
    private TextExtractServiceRequest getRequest(IndependentlyPersistableObject sourceObject, int elementSequenceNumber,
                                                 TextExtractionResultImpl res)
    {
      IndependentlyPersistableObjectImpl io = (IndependentlyPersistableObjectImpl)sourceObject;

      ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(io.getObjectStoreReference().getObjectId());
      ClassInfo ci = osc.getClassInfo(io.getClassName());

      // Collect the content element with the requested sequence number.
      ArrayList<ContentElementInfo> ceisList = new ArrayList<ContentElementInfo>();
      DependentObjectList cels = sourceObject.getProperties().getDependentObjectListValue("ContentElements");
      Iterator celsIter = cels.iterator();
      String retrievalName = "";   
      String contentType = "";
      // -1 stands for unknown size: an element whose ContentSize has no value is still taken as
      // nonempty, because only exactly 0 excludes it.
      double contentSize = -1;
      boolean foundElementSeq = false;      
      while (celsIter.hasNext())                      
      {
        DependentObject ce = (DependentObject)celsIter.next();
        if (ce instanceof ContentTransfer)
        {
          ContentTransfer ct = (ContentTransfer)ce;          
          
          // Elements with other sequence numbers are skipped, so at most the matching elements
          // reach the size check.
          if (ct.get_ElementSequenceNumber().intValue() != elementSequenceNumber) 
            continue;

          Property cSize = ct.getProperties().get("ContentSize");
          if (cSize != null && cSize.getState() == PropertyState.VALUE) 
            contentSize = cSize.getFloat64Value();
        
          // For example, sizes of 1024 or the default -1 are accepted, and only 0 leaves the
          // element out and triggers the trace below.
          if (contentSize != 0)
          { 
            contentType = ct.get_ContentType();
            retrievalName = ct.get_RetrievalName();          
            ceisList.add(ContentElementInfo.fromContentElement(ct));
            foundElementSeq = true;            
          }  
          if (contentSize == 0 && logger.isModerateTraceEnabled())
              logger.traceModerate(this.getClass().getName() + " " + io.getObjectStoreReference() + " Content Element is because of size ("+ contentSize + ") for document:" + ce + " getTextExtract will return a null stream");
        }
      }
  
      // Status 64 matches the code that getTextExtractFromCBRPath uses for invalid sources with no
      // recorded status.
      if (foundElementSeq == false) // return null to indicate failure
      {
        res.setResult(null, 64, null);
        return null;
      }
      
      // Directory where getFilenames writes the content file for this object store.
      File fullPath = IndexHandle.getFullPath(io.getObjectStoreReference().getObjectId());
      PerformanceTimer pt = new PerformanceTimer(true);

      Id objectStoreId = io.getObjectStoreReference().getObjectId();
      Id saId = io.getInternalStorageAreaId();
      String storageLocation = io.getInternalStorageLocation();
      BaseContentArea bca = ContentStorage.getContentArea(objectStoreId, saId, storageLocation);
      byte[] referralBlob = io.getInternalReferralBlob();
      // single element version
      String retrievalNames[] = new String[1];
      // Single element form: the name array and ceis each hold one entry, since one match set
      // foundElementSeq.
      retrievalNames[0] = retrievalName;
      ContentElementInfo ceis[] = ceisList.toArray(new ContentElementInfo[0]);
      GetFilenamesResult fileResults[] = bca.getFilenames(io.getObjectId(), ci.getClassId(),
                                                          ContentOperations.isUpgradedObject(io), referralBlob,
                                                          ceis, retrievalNames, fullPath.getAbsolutePath(), IndexHandle.getFileNamesForceFlag);
      // Only one element expected in fileResults

      retrieveFromStorageTime = (long)pt.getElapsedTime(true);
      // Exactly one file result is expected; ceis[0] is present here, because reaching this point
      // required a match.
      if( fileResults == null || fileResults.length != 1 ) // invalid request
      {
       
        throw  new EngineRuntimeException( ExceptionCode.CBR_CANT_WRITE_CONTENT_FILE,
                                           new Object[]{ceis[0].getElementSeqNo(), io.getObjectId(), io.getObjectReference().getClassIdentity(),
                                           fullPath.getAbsolutePath(), "" });
      }

      GetFilenamesResult result = fileResults[0];

      // Starts with the declared content type as both the declared type and the current type,
      // until setCBRFileInfo replaces the current one.
      TextExtractServiceRequest ter = new TextExtractServiceRequest(io.getObjectId(),
                                                                    ci.getClassId(),
                                                                    ci.getSymbolicClassName(),
                                                                     result.getFilename(),
                                                                    contentType);
      int lastFileStatus = result.getStatus();
      // A nonzero status or a missing file name counts as failure; eraseIfNeeded is given the
      // results so any file already written can be removed before throwing.
      if( lastFileStatus != 0 || result.getFilename() == null)
      {
        IndexHandle.eraseIfNeeded(fileResults);
        
        throw  new EngineRuntimeException( ExceptionCode.CBR_CANT_WRITE_CONTENT_FILE,
                                           new Object[]{ceis[0].getElementSeqNo(), io.getObjectId(), io.getObjectReference().getClassIdentity(),
                                           fullPath.getAbsolutePath(), "" });
      }
      else
      {
          pt = new PerformanceTimer(true);
          // setCBRFileInfo replaces the request's contentType with the recognized MIME type, so
          // requiresFiltering below answers from the recognized type; this recognition is what
          // binaryRecognizerTime measures.
          ter.setCBRFileInfo(new CBRFileInfo(CBRFileInfo.getCSSMimeTypeActionReader(),
                                                        result.getFilename(), result.getExtension(),
                                                        contentType, null));
          binaryRecognizerTime = (long)pt.getElapsedTime(true);
          // used for cleanup
          ter.setFilenameResult(result);
          
          // A filtered name is made only when filtering is needed, because setFilteredFileName
          // throws otherwise; the time-seeded Random adds a number from 0 to 99999 to the
          // generated name.
          if (ter.requiresFiltering())
          {
            Random r = new Random(System.currentTimeMillis());
            ter.setFilteredFileName(IndexHandle.generateFilteredFilename(objectStoreId, io.getObjectId(),
                    elementSequenceNumber, r.nextInt(100000), contentType));
          }             
          return ter;
        }
             
    }

    
        
    /**
     * A helper method for adding a field value to the given fields.
     *
     * @param fieldName the field name
     * @param fieldValue the field value
     * @param fields a map containing, for each field name, a set of string values which that field has.
     */
    public void addFieldValue(String fieldName, String fieldValue, Map<String,Set<String>> fields)
    {
        // A null map makes the call do nothing rather than fail.
        if (fields == null)
            return;
        Set<String> values = fields.get(fieldName);
        if (values == null) {
            values = new HashSet<String>();
            fields.put(fieldName,values);
        }
        // Each value is kept once, so adding "a" twice to field "f" leaves the set as {"a"}.
        if (!values.contains(fieldValue))
            values.add(fieldValue);
    }


    /**
     * Carries one element's input file, its declared and recognized types, the filtered output
     * name and failure status between getRequest, the conversion queue and cleanup.
     */
    private static class TextExtractServiceRequest implements TextExtractRequest
    {
       private boolean isValid = true;      
       private boolean shouldRetry = false;

       private int extractionStatus = 0;
       private String failureMsg;
       /**
        * Current type, replaced by setCBRFileInfo; declaredContentType keeps the value from the
        * constructor.
        */
       private String contentType = null;
       private String declaredContentType = null;
       private CBRFileInfo fileInfo;
       private String inputFile;
       private String symbolicClassName;
       private Id targetId;
       private Id targetIdClass;              
       private String filteredFileName;
       private GetFilenamesResult fileNamesResult;
       
       TextExtractServiceRequest(Id targetId,
                                 Id targetIdClass,                                 
                                 String symbolicClassName,
                                 String inputFile,
                                 String inputContentType)
       {
          this.targetId = targetId;
          this.targetIdClass = targetIdClass;
          this.symbolicClassName = symbolicClassName;
          this.inputFile = inputFile;
          this.declaredContentType = inputContentType;
          this.contentType = inputContentType;          
       }
       
       public String toString()
       {
           StringBuffer b = new StringBuffer();
           b.append("Target id:");
           b.append(targetId.toString());
           b.append(" className:");
           b.append(symbolicClassName);
           b.append(" ContentType:");
           b.append((contentType != null)? contentType : "null");
           b.append(" FilteredFileName:");
           b.append((filteredFileName != null)? filteredFileName : " null");
           b.append(" DeclaredContentType:");
           b.append((declaredContentType != null)? declaredContentType : "null");
           return b.toString();
       }

       public void setFilenameResult( GetFilenamesResult fileNamesResult )
       {
         this.fileNamesResult = fileNamesResult;
       }

       /**
        * Filtering is skipped when the current type is text or the declared type can be processed
        * as text. Since the current type changes in setCBRFileInfo, the answer can differ before
        * and after that call.
        */
       public boolean requiresFiltering()
       {
         if (isText())
           return false;
         if (IndexHandle.processAsText(declaredContentType))
           return false;
         return true;       
       }       

       public String getContentType()
       {
         return contentType;
       }


       void setCBRFileInfo(CBRFileInfo fi) 
       {
         fileInfo = fi;
         contentType = fi.getContentTypeResult().getRecognizedMimeType();
       }
       
       public CBRFileInfo getCBRFileInfo() 
       {
           return fileInfo;
       }
       
       public boolean isValid() 
       {
         return isValid;       
       }
       
       public void setIsValid(boolean isValid) 
       {
         this.isValid = isValid;
       }

       /**
        * No charset is ever reported by this request.
        */
       public String getCharset() 
       {
         return null;         
       }

       public boolean isText()
       {
         return IndexHandle.isText(contentType);
       }

       public String getSymbolicClassName() 
       {
         return symbolicClassName;       
       }

       public String getInputFile() 
       {
         return inputFile;
       }

       /**
        * A filtered request is read from the filtered file the conversion writes; otherwise the
        * original content file is streamed directly.
        */
       public String getOutputFile()
       {
         if(requiresFiltering())
           return filteredFileName;         
         else
           return getInputFile();
       }

       public Id getTargetId()
       {
         return targetId;
       }

       public Id getTargetIdClass()
       {
         return targetIdClass;
       }


       /**
        * Status bits are ORed, so failures accumulate: recording 4 and then 16 gives 20, while the
        * message keeps only the last one.
        */
       public void recordFailure(int extractionStatus, String msg)
       {
        this.extractionStatus |= extractionStatus;
        this.failureMsg = msg;
       }

       public void retryFailure(int extractionStatus, String msg)
       {
         // Marks the request for the retry exception raised after the wait in
         // getTextExtractFromCBRPath.
         this.shouldRetry = true;
         recordFailure(extractionStatus,msg);      
       }

       public boolean shouldRetry()
       {
         return shouldRetry;      
       }

       public String getFailureMessage()
       {
         return failureMsg;      
       }

       public int getExtractionStatus()
       {
         return extractionStatus;      
       }
       
       /**
        * Called when requiresFiltering() is true.
        */ 
       public void setFilteredFileName(String outFile) 
       {
         // Guards the rule that only requests needing filtering get an output name.
         if (requiresFiltering() == false)
           throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,new Object[]{"setFilteredFileName"});         
         filteredFileName = outFile;
       }

       /**
        * Deletes the original file only when the content area marked it caller owned, and the
        * filtered file whenever it exists. Errors while deleting are logged, not thrown, and the
        * exists checks make repeated calls harmless.
        */
       public void close()
       {
         
           if (logger.isDetailTraceEnabled()) {
               logger.traceDetail("TextExtractServiceRequest.close About to delete the file  " + fileNamesResult);
               
           if (fileNamesResult != null)
                   logger.traceDetail("TextExtractServiceRequest.close  CallerOwned=" + fileNamesResult.getCallerOwned());               
           }
         
         
         
         // Cleanup original file
         if ((fileNamesResult != null) && (fileNamesResult.getCallerOwned() ))
         {
           // Only the original file from the content area; the filtered file is handled in the
           // next block.
           File f = new File(fileNamesResult.getFilename());
           try
           {
             if (f.exists())
             {
               boolean res = f.delete();
               if (logger.isDetailTraceEnabled())
                 logger.traceDetail("TextExtractServiceRequest.close deleted " + fileNamesResult.getFilename() + " result=" + res);
             }
           }
           catch(Exception e)
           {
             logger.error("TextExtractServiceRequest: Can't delete file " + f.getAbsolutePath(), e);     
           } 
         }
         
         
         if (logger.isDetailTraceEnabled()) {
             logger.traceDetail("TextExtractServiceRequest.close About to delete filteredFile the file  " + filteredFileName);
         }
         // if filteredFileName then delete it
         if ( filteredFileName != null)
         {
           File f = new File(filteredFileName);
           try
           {
             if (f.exists())
             {
               boolean res = f.delete();
               if (logger.isDetailTraceEnabled())
                 logger.traceDetail("TextExtractServiceRequest.close deleted " + filteredFileName + " result=" + res);
             }
           }
           catch(Exception e)
           {
             logger.error("TextExtractServiceRequest: Can't delete file " + f.getAbsolutePath(), e);     
           } 
         }               
       }
    }
    
    
    // closes the request, deleting its files, when the stream is first closed.
    static class FileCleanupStream extends FileInputStream
    {
      /**
       * Ensures the request's cleanup runs once even when close is called repeatedly.
       */
      boolean hasClosed = false;
      TextExtractServiceRequest req;
      
      FileCleanupStream(String fileName, TextExtractServiceRequest req) throws FileNotFoundException
      {
        // Opening fails with FileNotFoundException when the output file is absent, which the
        // caller turns into CONTENT_FCA_FILE_DOES_NOT_EXIST.
        super(fileName);      
        this.req = req;
      }
            
      @Override
      public void close() throws IOException
      {
        if (!hasClosed)
        {
          // The stream is closed before the request deletes the files, so the file being deleted
          // is no longer held open by this stream.
          super.close();
          if (req != null)
            req.close();
          hasClosed = true;
        }        
      }
      
      
    }    
}
