/*
 * Runs PDFTextExtractor over a batch of requests and records any per-request failures. If the
 * extractor cannot be created, every request in the batch is queued for retry and nothing is
 * converted. Otherwise, each returned status that is not SUCCESS marks its request invalid and is
 * recorded as a failure. PASSWD_ERR maps to PASSWORD_PROTECTED and every other code maps to OTHER.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.TextExtractRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles the invocation of the PDF Box text filter.
 *
 */
public class TextBatchExtractorPDF extends TextBatchExtractor
{
    public TextBatchExtractorPDF(CSEIndexProcessor ic)
    {
        super(ic);
    }

    public String getExtractorName()
    {
        return "PDF Box";
    }

    protected void cleanUp()
    {
    }
    
    /**
     * Runs the PDF Box text extractor on a batch of requests.
     *
     */
    protected void convert(ArrayList<TextExtractRequest> chList, int maxConcurrentExtractions)
    {
        PDFTextExtractor pf = null;

        try
        {
            pf = new PDFTextExtractor();
        }
        catch(IOException e)
        {
            //Mark all the requests in this worker as retry
            String msg = "There is a problem creating the PDF Box Text extractor. The index requests will be retried. ";
            // The exception is logged with the base message, and the log-file hint is added only
            // to the text passed to retryFailure.
            logger.error(msg, e);
            msg += " Check the log file for more information";

            for(Iterator<TextExtractRequest> iter=chList.iterator(); iter.hasNext();)
            {
                TextExtractRequest ch = iter.next();
                retryFailure(ch, IndexingFailureCode.OTHER, msg);
            }

            // The return is needed because pf is still null and conversion cannot go on.
            return;
        }

        // Array index lp matches chList index lp, which the status loop depends on.
        String inputFiles[] = new String[chList.size()];
        String outputFiles[] = new String[chList.size()];

        for (int lp=0; lp<chList.size(); lp++)
        {
            inputFiles[lp] = chList.get(lp).getInputFile();
            outputFiles[lp] = chList.get(lp).getOutputFile();
        }

        //Send multiple requests at once. 
        PDFExtractStatusCodes esc[] = pf.convert(executor.objectStoreId, inputFiles, outputFiles, maxConcurrentExtractions, this);

        //Refresh the status of any requests that failed
        for (int lp=0; esc!=null && lp<esc.length; lp++)
        {
            // Codes are compared by numeric value, and null entries are treated as success.
            if (esc[lp] != null && esc[lp].getStatusCode() != PDFExtractStatusCodes.SUCCESS.getStatusCode())
            {
                TextExtractRequest ch = chList.get(lp);
ch.setIsValid(false);

                String msg = getExtractorName()+" Failed to convert " + ch.getInputFile() + " for object:"+ch.getTargetId()+" class:"+ch.getSymbolicClassName()+" export error:" + esc[lp].getStatusCode() + " " + esc[lp].getStatusString();

                IndexingFailureCode ifc = IndexingFailureCode.OTHER;
                if (esc[lp].getStatusCode() == PDFExtractStatusCodes.PASSWD_ERR.getStatusCode())
                    ifc = IndexingFailureCode.PASSWORD_PROTECTED;
                
                // Conversion errors use recordFailure, unlike a failed extractor construction,
                // which uses retryFailure.
                recordFailure(ch, ifc, msg);
            }
        }
    }
}
