package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.IndexHandle;
import com.fentanix.engine.cbr.spi.TextExtractRequest;

import java.util.ArrayList;

/**
 * This class is used to extract text from files in an object store using INSO Outside In through
 * StellentFilter.  The export status codes that are returned are turned into failure entries
 * for the affected requests.
 */
public class TextBatchExtractorOutsideIn extends TextBatchExtractor
{

    /**
     * Construct an instance of the Text Filter.
     *
     * @param executor This is a CSEIndexProcessor that created this text extractor.
     */
    public TextBatchExtractorOutsideIn( CSEIndexProcessor executor )
    {
        super( executor );
    }

    /**
     * Returns the name of this extractor
     * @return the name of this extractor
     */
    public String getExtractorName()
    {
        return "Outside In";
    }

    /**
     * Extracts the text of the given requests with StellentFilter and records a failure or retry for
     * every request that could not be converted.
     *
     * @param chList the list of requests to convert
     * @param maxConcurrentExtractions maximum concurrent extraction of text.
     */
    protected void convert( ArrayList<TextExtractRequest> chList, int maxConcurrentExtractions )
    {
        String[] inputFiles = new String[chList.size()];
        String[] outputFiles = new String[chList.size()];

        for (int lp = 0; lp < chList.size(); lp++) {
            // Paths are passed as given, without the trimming the DGN extractor applies.
            inputFiles[lp] = chList.get( lp ).getInputFile();
            outputFiles[lp] = chList.get( lp ).getOutputFile();
        }

        StellentFilter sf = new StellentFilter();
        Integer[] esc = sf.convert( executor.objectStoreId, inputFiles, outputFiles, maxConcurrentExtractions, this );

        for (int lp = 0; ( esc != null) && (lp < esc.length); lp++) {
            // Status 0 or a null entry leaves the request valid; any other status invalidates it.
            if( ( esc[lp] != null ) && ( esc[lp].intValue() != 0 ) ) {
                TextExtractRequest ch = chList.get( lp );
                ch.setIsValid( false );
                ExportStatusCode esCode = new ExportStatusCode(esc[lp]);
                String msg =
                    "Failed to convert " + ch.getInputFile() + " for object:" +
                    ch.getTargetId() + " class:" + ch.getSymbolicClassName() + " export error:" + esCode.getCode() +
                    " " + esCode.getCodeText();

                // These three export codes are retried as CONTENT_NOT_FOUND and flush
                // IndexHandle's file path cache.
                if((esCode.getCode() == ExportStatusCode.SCCERR_NOFILE) || (esCode.getCode() == ExportStatusCode.SCCERR_FILECREATE) || (esCode.getCode() == ExportStatusCode.SCCERR_JAVA_IO_ERROR)) {
                    msg = msg + ", possible configuration problem, request will be retried again at a later time";
                    retryFailure( ch, IndexingFailureCode.CONTENT_NOT_FOUND, msg );
                    IndexHandle.flushFilePathCache();
                }
                else if (esCode.getCode() == TextExtractionDriver.INSOInstance().retry) {
                    msg = msg + ", possible configuration problem, request will be retried again at a later time";
                    retryFailure( ch, IndexingFailureCode.OTHER,msg);
                    IndexHandle.flushFilePathCache();
                }
                else
                    recordFailure( ch, executor.mapInsoFailure( esCode ), msg );
            }
        }
    }

    protected void cleanUp()
    {
    }
}
