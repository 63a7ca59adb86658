package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

public class PDFTextExtractor extends PDFTextStripper {
    
    /**
     *  {@link Logger}
     */
    protected static final Logger logger =
        Logger.getLogger(PDFTextExtractor.class,
                         SubSystem.CBR);

    /**
     *  maximum number of extracted characters; non-positive means no limit
     */
    private int maxSize;
    
    /**
     *  number of characters written so far
     */
    private int currentSize;

    /**
     * Determines how BiDirectional text is being processed for PDF documents: when set,
     * the extracted text is sorted by position.
     */

    public static final boolean RIGHT_TO_LEFT_DOCUMENTS= 
    				ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.RightToLeftPDFDocuments",
	                                                            true);

    public PDFTextExtractor() throws IOException
    {
    }

    public PDFTextExtractor(int sz) throws IOException {
        setSortByPosition(RIGHT_TO_LEFT_DOCUMENTS);

        setStartPage(1);
        setEndPage(Integer.MAX_VALUE);

        setShouldSeparateByBeads(true);

        maxSize = sz;
        currentSize = 0;

    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void writeCharacters(TextPosition t) throws IOException {
        super.writeCharacters(t);
        currentSize += t.getCharacter().length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeString(String text) throws IOException {
        super.writeString(text);
        currentSize += text.length();

    }

    /**
     * {@inheritDoc}
     */
    protected void writeWordSeparator() throws IOException {
        String s = getWordSeparator();
        output.write(s);
        currentSize += s.length();
    }

    /**
     * {@inheritDoc}
     */
    protected void writeLineSeparator() throws IOException {
        String s = getLineSeparator();
        output.write(s);
        currentSize += s.length();
    }

    /**
     * {@inheritDoc}
     */
    protected void writePageSeperator() throws IOException {
        String s = getPageSeparator();
        output.write(s);
        output.flush();
        currentSize += s.length();
    }

    /**
     * {@inheritDoc}
     */
    protected void endPage(PDPage page) throws IOException {
        if (maxSize > 0) {
            if (currentSize >= maxSize) {
                // stop extraction after the current page once the limit is reached
                setEndPage(getCurrentPageNo());
            }
        }

    }

    public static void main(String[] args)
    {
        extractText("c:\\temp\\PDFBox\\Hebrew\\bidi_new.pdf",
                    "c:\\temp\\PDFBox\\Hebrew\\bidi_new_SORT.txt");

    }
    
    
    
    /**
     * The method perform the action of extracting the Text From a Pdf document. It logs error if it any
     *
     * @param pdfFile
     * @param textFile
     *      
     */    
    
    public static PDFExtractStatusCodes extractText(String pdfFile, String textFile)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("PDFTextExtractor extractText:  pdf=" + pdfFile + "   text=" + textFile);
        }
        final int maxSize = -1;            // no size limit
        PDDocument document = null;
        PDFExtractStatusCodes ret = PDFExtractStatusCodes.SUCCESS;
        boolean permission_error = false;
        boolean trying_anyhow = false;
        
        Writer body = null;
    	try 
    	{
    		// Load the PDF Document using PDDocument
    		document = PDDocument.load(pdfFile);
            if (document.isEncrypted()) {
                logger.warn("PDF document is encrypted So SKIPPING the pdf " + pdfFile + " Creating Empty text file " + textFile);
                try
                { 
                	// Creates textfile even if no text extracted.
                	new File(textFile).createNewFile();
                }
                catch(Exception e)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(Exceptions.printStackTrace(e)); 
                    }
                }
                ret = PDFExtractStatusCodes.ENCRYPTED_DOCUMENT_ERROR;
                return ret;
            }
            
            body = new OutputStreamWriter(new FileOutputStream(textFile), "UTF-8");
            
            PDFTextExtractor extractor = new PDFTextExtractor(maxSize);
            
            
            if (trying_anyhow)
            {
                permission_error = true;
            } 
            	
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("PDFTextExtractor extracting Text from   pdf=" + pdfFile);
            }
 
            // Extract/write the text.
            extractor.writeText(document, body);
            // close the writer.
            body.close();  

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("PDFTextExtractor text extraction COMPLETED   pdf=" + pdfFile + "   text=" + textFile);
            }
            
    	} catch (Exception e) {
    		logger.error("Error Extracting text from PDF document " + pdfFile, e);
            if (permission_error)
            	ret = PDFExtractStatusCodes.PASSWD_ERR;
            else
            	ret = PDFExtractStatusCodes.UNKNOWN;
    	}
        finally {
        	try
        	{
	    		if (body != null)
	    		{
	    			body.close();
	    		}
        	}
        	catch (Exception e)
        	{
        		logger.error("Error closing text file " + textFile, e);
        	}
        	try
        	{
	    		if (document != null)
	    		{
	    			document.close();
	    		}
        	}
        	catch (Exception e)
        	{
        		
        	}
    	}
        return ret;
    }
    
    public PDFExtractStatusCodes[] convert(Id objectStoreId, String[] inputFiles, String[] outputFiles, int numOfFilters, TextBatchExtractor extractor)
    {
        PDFExtractStatusCodes[] exportStatusCodes = null;
        if(inputFiles == null || inputFiles.length == 0)
        {
            return exportStatusCodes;
        }
        else
        {
            exportStatusCodes = convert(inputFiles, outputFiles,numOfFilters,extractor);
        }
        return exportStatusCodes;
    }
    
    /**
     * Converts a batch of files with one call.
     * Launches tasks for input files up to the maximum number of tasks indicated
     * and returns the status of each file export in the same positional array.
     * 
     * @param inputFiles The array of input files with full path.
     * @param outputFiles The array of output files with full path.
     * @param numOfFilters The number of filter tasks allowed.
     * @param extractor The batch extractor used to check for stop requests and lease expiry.
     * @return The status of each converted file.
     */
    private PDFExtractStatusCodes[] convert(String[] inputFiles, String[] outputFiles, int numOfFilters, TextBatchExtractor extractor)
    {
        ArrayList<PDFTextExtractorTask> pendingWork = new ArrayList<PDFTextExtractorTask>();
        PDFExtractStatusCodes[] exportStatusCodes = new PDFExtractStatusCodes[inputFiles.length];

        if (TextFilter.INSO_BATCH_TEXT_FILTERS > 0)
        {
            numOfFilters = TextFilter.INSO_BATCH_TEXT_FILTERS;
        }
        int pos = 0;

        Object waitLock = new Object();
        while (true)
        {
            Iterator<PDFTextExtractorTask> iter = pendingWork.iterator();
            while (iter.hasNext())
            {
                PDFTextExtractorTask pdfTextExtractorTask = iter.next();
                if(pdfTextExtractorTask.hasEnded())
                {
                    exportStatusCodes[pdfTextExtractorTask.getId()] = 
                                              pdfTextExtractorTask.getExtractStatusCode();
                    iter.remove();                    
                }
            }

            synchronized (waitLock)
            {
                if (extractor.shouldStop()) {
                    throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, extractor.getLoggingName());
                }
                if (pos < inputFiles.length && pendingWork.size() < numOfFilters)
                {
            		PDFTextExtractorTask pdfTextExtractorTask = launchConverterTask(inputFiles[pos], outputFiles[pos],
                            0L, pos++, null, waitLock);
            		if (pdfTextExtractorTask != null)
            		{
            			pendingWork.add(pdfTextExtractorTask);
            		}
            		continue;
            	} 
           		else if (pos >= inputFiles.length && pendingWork.isEmpty())
           		{
                     break;
                 }
                 try {

                	 waitLock.wait(TextFilter.CONVERTER_TASK_INTERVAL);
                 
                 } catch (InterruptedException ie) {
                 	//ignore
                 }
                 extractor.checkLeaseExpiry();
             }
         }

        return exportStatusCodes;
    }

    static AtomicInteger pdfTextExtractorTaskNumber = new AtomicInteger(1);

    private PDFTextExtractorTask launchConverterTask(String inputFile, String outputFile, long timeout, int id, 
                                                     ArrayList workList, Object lockWait)
    {
        PDFTextExtractorTask pdfTextExtractorTask = new PDFTextExtractorTask(inputFile, outputFile, timeout * 1000L, id, lockWait);
        if (true == TaskManager.runTask(pdfTextExtractorTask, null , " PDFTextExtractor  " + pdfTextExtractorTaskNumber , null))
        {
            pdfTextExtractorTaskNumber.addAndGet(1);
            if(workList != null)
            {
                workList.add(pdfTextExtractorTask);
            }
            if (logger.isDetailTraceEnabled())
            {
            	logger.traceDetail("Launched PDFTextExtractorTaskTask thread for ifp: " + inputFile);
            }
            return pdfTextExtractorTask;
        }

        return null;
        
    }

	public PDFExtractStatusCodes convert(String ifp, String ofp) {
       return extractText(ifp, ofp);
    }    

}
