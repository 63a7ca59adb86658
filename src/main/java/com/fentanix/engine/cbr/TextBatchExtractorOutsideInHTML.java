/*
 * Converts a batch of text extraction requests in one StellentFilter call, then goes through the
 * status codes it returns and marks each failed request invalid. Missing-file, file-create and
 * driver-retry codes are retried later and flush the IndexHandle file path cache. Every other
 * failure code is recorded through the executor's INSO failure mapping. The arrays are filled in
 * list order, so status index lp always refers to chList.get(lp).
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.IndexHandle;
import com.fentanix.engine.cbr.spi.TextExtractRequest;

import java.util.ArrayList;

/**
 * Outside In HTML text batch extractor.
 */
public class TextBatchExtractorOutsideInHTML extends TextBatchExtractor
{
    public TextBatchExtractorOutsideInHTML(CSEIndexProcessor ic)
    {
        super(ic);
    }

    public String getExtractorName()
    {
        return "Outside In HTML";
    }

    protected void cleanUp()
    {
    }
    
    /**
     * Invokes multiple instances of INSO at a time.
     *
     */
    protected void convert(ArrayList<TextExtractRequest> chList, int maxConcurrentExtractions)
    {
        // Both arrays match the request list position by position, and the status loop relies on
        // that order to find each request.
        String inputFiles[] = new String[chList.size()];
        String outputFiles[] = new String[chList.size()];

        for (int lp=0; lp<chList.size(); lp++)
        {
            inputFiles[lp] = chList.get(lp).getInputFile();
            outputFiles[lp] = chList.get(lp).getOutputFile();
        }

        //Send multiple requests at once. 
        StellentFilter sf = new StellentFilter(true);
        // The result may be null, which skips the whole loop.
        Integer esc[] = sf.convert(executor.objectStoreId, inputFiles, outputFiles, maxConcurrentExtractions, this);

        //Refresh the status of any requests that failed
        for (int lp=0; esc!=null && lp<esc.length; lp++)
        {
            // A null or 0 entry counts as success and leaves the request untouched.
            if (esc[lp] != null && esc[lp] != 0)
            {
                TextExtractRequest ch = chList.get(lp);
// The request is marked invalid before it goes to either the retry branch or the failure branch.
ch.setIsValid(false);

                ExportStatusCode esCode = new ExportStatusCode(esc[lp]);

                String msg = "Failed to convert " + ch.getInputFile() + " for object:"+ch.getTargetId()+" class:"+ch.getSymbolicClassName()+" export error:" + esCode.getCode() + " " + esCode.getCodeText();

                // A missing or uncreatable file is retried as CONTENT_NOT_FOUND instead of being
                // recorded as a final failure.
                if (esCode.getCode() == ExportStatusCode.SCCERR_NOFILE || esCode.getCode() == ExportStatusCode.SCCERR_FILECREATE)
                {
                    msg += ", possible configuration problem, request will be retried again at a later time";
                    retryFailure(ch, IndexingFailureCode.CONTENT_NOT_FOUND, msg);
                    //Flush the file path cache
                    IndexHandle.flushFilePathCache();
                }
                else if (esCode.getCode() == TextExtractionDriver.INSOInstance().retry)
                {
                    //Outside In failed with an error, try it again
                    msg += ", possible configuration problem, request will be retried again at a later time";
                    // INSOInstance() builds a fresh configuration on each call, and its retry code
                    // is -1, so a status of -1 lands in this branch and is retried as OTHER.
                    retryFailure(ch, IndexingFailureCode.OTHER, msg);
                    //Flush the file path cache
                    IndexHandle.flushFilePathCache();
                }
                else
                {
                    //This is a permanent error do not retry anymore
                    recordFailure(ch, executor.mapInsoFailure(esCode), msg);
                }
                
            }
        }
    }
}
