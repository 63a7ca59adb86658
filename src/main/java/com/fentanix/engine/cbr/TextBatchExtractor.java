package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.br.CBRFileInfo;
import com.fentanix.engine.cbr.spi.CSEIndexProcessor;
import com.fentanix.engine.cbr.spi.TextExtractRequest;
import com.fentanix.engine.cbr.spi.TextFilterSemaphore;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Meter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/**
 * Base text batch extractor. Screens batches of text extraction requests and hands the valid ones to the
 * text filter implemented by a derived class.
 */
public abstract class TextBatchExtractor
{
    protected static final Logger logger = Logger.getLogger( TextBatchExtractor.class, SubSystem.CBR );
    /**
     * Read once when the class loads. It must stay declared above the static block that fills
     * extractorRegistry, because static initializers run in textual order and the block would
     * otherwise see false.
     */
    public static final boolean processPDFWithPDFBox = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.processPDFWithPDFBox", false);
    /**
     * Filled by addNewContent and handed out as the same list by getNewContent, not a copy.
     */
    private ArrayList<TextExtractRequest> newContent = new ArrayList<TextExtractRequest>();

    /**
     * The CSE Index processor.
     */
    protected CSEIndexProcessor executor;

    /*
     * Construct a text Batch filter
     */
    TextBatchExtractor( CSEIndexProcessor executor )
    {
        this.executor = executor;

        // Meters are looked up only when PCH is running and an executor is given. Otherwise every
        // meter field stays null, which is why each use below checks for null.
        if( PCH.isRunning && (executor != null) ) {
            Container tec =
                PCH.lookupChildContainerByObjectStore( executor.objectStoreName, "CBR", "Text Extraction" );

            // lookup all the meters
            batchDurationMeter =
                PCH.lookupAveragingMeterByContainer( tec, "Batch Duration Avg ms", AveragingMeter.MeterType.SMA, 0 );
            waitTimeMeter =
                PCH.lookupAveragingMeterByContainer( tec, "Wait Time Avg ms", AveragingMeter.MeterType.SMA, 0 );
            batchSizeMeter =
                PCH.lookupAveragingMeterByContainer( tec, "Batch Size Avg", AveragingMeter.MeterType.SMA, 0 );
            textExtractionsPerMinute =    
                PCH.lookupAveragingMeterByContainer( tec, "Text Extractions Per-Minute Avg", AveragingMeter.MeterType.ROP, 0 );                      
            
            // The per-extractor container is named by getExtractorName(). Each meter is therefore
            // kept twice: once for the object store as a whole and once for this extractor.
            Container sub = tec.lookupContainer( getExtractorName() );
            subBatchDurationMeter =
                PCH.lookupAveragingMeterByContainer( sub, "Batch Duration Avg ms", AveragingMeter.MeterType.SMA, 0 );
            subWaitTimeMeter =
                PCH.lookupAveragingMeterByContainer( sub, "Wait Time Avg ms", AveragingMeter.MeterType.SMA, 0 );
            subBatchSizeMeter =
                PCH.lookupAveragingMeterByContainer( sub, "Batch Size Avg", AveragingMeter.MeterType.SMA, 0 );
           
            subTextExtractionsPerMinute =    
                 PCH.lookupAveragingMeterByContainer( sub, "Text Extractions Per-Minute Avg", AveragingMeter.MeterType.ROP, 0 );              
            
            timeoutMeter = PCH.lookupMeterByObjectStore( executor.objectStoreName, "CBR",
                    "Text Extraction", "Time outs" );
            unexpectedResultMeter = PCH.lookupMeterByObjectStore( executor.objectStoreName, "CBR",
                    "Text Extraction", "Unexpected Results" );
            subTimeoutMeter = sub.lookupMeter( "Time outs" );
            subUnexpectedResultMeter = sub.lookupMeter( "Unexpected Results" );
        }
    }

    /**
     * These three values describe only the most recent converted batch. A batch that ends with
     * nothing to extract leaves the previous values in place.
     */
    long textExtractionTime = 0;

    long textExtractionWaitTime = 0;

    /**
     * Holds the size of the last valid batch, not a running total.
     */
    int totalTextExtractions = 0;

    /**
     * Collects failure messages for one execute call. It is logged as a single warning in the
     * finally block and reset to null.
     */
    private StringBuffer msgs = null;

    /**
     * Get the time to perform text extraction after acquiring a semaphore
     *
     * @return time in milliseconds to perform text extraction
     */
    public long getTextExtractionTime()
    {
        return textExtractionTime;
    }

    /**
     * Get the time for text extraction to be waiting before acquiring a semaphore
     *
     * @return time in milliseconds spent waiting for the semaphore
     */
    public long getTextExtractionWaitTime()
    {
        return textExtractionWaitTime;
    }

    /**
     * @return the number of text extractions performed.
     */
    public int getTotalTextExtractions()
    {
        return totalTextExtractions;
    }

    /**
     * This method checks which of the requests need text extraction and, for those that do,
     * extracts the text through the "convert" method of the derived class.
     *
     * @param chList The list of requests that should be filtered.  These will be screened in this method.
     */
    public void execute( ArrayList<TextExtractRequest> chList )
    {
        Semaphore s = null;
        ArrayList<TextExtractRequest> vchList = null;

        // Read once per batch. The same count is used for the permits acquired, the permits
        // released and the concurrency passed to convert, so it must not change in between.
        int numOfFilters = getNumOfFilters();

        // ensure we have the TextFilterSemaphore available to perform the filtering
        TextFilterSemaphore tfs = TextFilterSemaphore.getTextSearchSemaphore();
        // Screening happens inside the try so that messages recorded by checkContentHandles are
        // still logged on the early return.
        try {            
            vchList = checkContentHandles( chList );
            
            // Returning here skips the meter recording after the finally block, so empty batches
            // are never counted.
            if( ( vchList == null ) || ( vchList.size() < 1 ) ) {
                return;
            }
            // wait until enough text filters are available
            PerformanceTimer pt = new PerformanceTimer( true );
            // Blocks until numOfFilters permits are free. s stays null until then, so the finally
            // block releases only what was actually acquired.
            s = tfs.aquire( numOfFilters, executor );

            textExtractionWaitTime = (long)pt.getElapsedTime( true );

            if( logger.isDetailTraceEnabled() ) {
                logger.traceDetail( "Executing Text Extractor:" + getExtractorName() + " with a batch size " +
                                    vchList.size() + " of content ");
            }
            pt = new PerformanceTimer( true );
            // If convert throws, the permits are still released and the messages logged, but no
            // meter values are recorded.
            convert( vchList, numOfFilters );
            textExtractionTime = (long)pt.getElapsedTime( true );
            totalTextExtractions = vchList.size();
            if( logger.isModerateTraceEnabled() ) {
                logger.traceModerate( "Text Extractor Finished:" + getExtractorName() + " with a batch size " +
                                      vchList.size() + " of content " +
                                      " extraction time: " + textExtractionTime + " ms wait time: " +
                                      textExtractionWaitTime + " ms" );
            }
        }
        finally {
            if( s != null ) {
                tfs.release( s, numOfFilters );
            }
            if( msgs != null ) {
                logger.warn(msgs.toString());
                msgs = null;
            }
        }
        // Reached only after a batch was converted; an exception or an empty batch skips all
        // recording.
        if( PCH.isRunning ) {
            if ( batchDurationMeter != null ) {
                batchDurationMeter.recordValue( textExtractionTime );
            }

            if ( subBatchDurationMeter != null ) {
                subBatchDurationMeter.recordValue( textExtractionTime );
            }

            if ( waitTimeMeter != null ) {
                waitTimeMeter.recordValue( textExtractionWaitTime );
            }

            if ( subWaitTimeMeter != null ) {
                subWaitTimeMeter.recordValue( textExtractionWaitTime );
            }

            if ( vchList != null ) {
                int batchSize = vchList.size();

                if ( batchSizeMeter != null ) {
                    batchSizeMeter.recordValue( batchSize );
                } 
                if ( subBatchSizeMeter != null ) {
                    subBatchSizeMeter.recordValue( batchSize );
                }
                
                // The per-minute meter is fed the batch size, that is, the number of extractions
                // in this batch.
                if ( textExtractionsPerMinute != null ) {
                    textExtractionsPerMinute.recordValue(batchSize);
                }
                
                if ( subTextExtractionsPerMinute != null ) {
                    subTextExtractionsPerMinute.recordValue(batchSize);
                }
            }
        }
    }

    /**
     * Performs state checks to ensure that encoding and filtering need to be done.
     * @param chList List of content handles that should be checked.
     * @return List of content handles that are valid to be indexed and checked for a need to be text extracted.
     */
    public ArrayList<TextExtractRequest> checkContentHandles( ArrayList<TextExtractRequest> chList )
    {
        ArrayList<TextExtractRequest> validContentHandles = new ArrayList<TextExtractRequest>();
        // chList must not be null; it is iterated without a check.
        Iterator<TextExtractRequest> iter = chList.iterator();

        while( iter.hasNext() ) {
            TextExtractRequest ch = iter.next();
            if( logger.isDetailTraceEnabled() ) {
                String filt = ch.requiresFiltering() ? " required filtering " : " did not require filtering ";
                logger.traceDetail( "Content " + filt + " ContentType<" + ch.getContentType() +
                                    "> charset<" + ch.getCharset() + "> isText<" + ch.isText() + "> " +
                                    ch.getOutputFile() );
            }

            // Requests that need no filtering are dropped without any failure being recorded.
            if( !ch.requiresFiltering() )
                continue;

            try {
                // check if the file type can be indexed or can be converted to text
                CBRFileInfo fi = ch.getCBRFileInfo();
                // A request with no file info, or whose file info reports no code, passes
                // unchanged.
                IndexingFailureCode fc = fi != null ? fi.reportAs() : null;

                if( fc != null ) {
                    String msg = "No text extraction performed for " + ch.getInputFile() +
                                 " object:" + ch.getTargetId() + " class:" + ch.getSymbolicClassName() +
                                 " Reason: " + fc.toString() + " file type:" + ch.getContentType();
                    
                    // A failure is recorded in both branches. When text can still be extracted,
                    // the request stays valid and goes on to conversion carrying a
                    // partial-extraction message.
                    if(!ch.getCBRFileInfo().canExtractText()) {
                        ch.setIsValid( false );
                    }
                    else {
                        msg = "Only Partial text extraction can be performed for " + ch.getInputFile() +
                            " object:" + ch.getTargetId() + " class:" + ch.getSymbolicClassName() +
                            " Reason: " + fc.toString() + " file type:" + ch.getContentType();                        
                    }
                    recordFailure( ch, fc, msg );
                }
            }
            catch( EngineRuntimeException ere ) {
                // Any engine exception while inspecting the file invalidates the request and marks
                // it for retry instead of recording a plain failure. The message is the stack
                // trace.
                ch.setIsValid( false );
                if( ere.getExceptionCode().equals( ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST ) ) {
                    retryFailure( ch, IndexingFailureCode.CONTENT_NOT_FOUND, Exceptions.printStackTrace( ere ));
                }
                else {
                    retryFailure( ch, IndexingFailureCode.OTHER, Exceptions.printStackTrace( ere ) );
                }
            }
            // Also drops requests that were already invalid when they came in.
            if( ch.isValid() ) {
                validContentHandles.add( ch );
            }
        }
        return validContentHandles;
    }

    /**
     * This method records the failure in the content handle as specified with the provided IndexingFailureCode and
     * message.
     *
     * @param ch to mark as a failed
     * @param ifc indexing failure code
     * @param msg reason for failing indexing request.
     */
    public void recordFailure( TextExtractRequest ch, IndexingFailureCode ifc, String msg )
    {
        ch.recordFailure( ifc.getValue(), msg );
        // Every recorded failure also ends up in the batch warning.
        appendMsg( msg );
    }

    /**
     * This method records the retry failure in the content handle as specified with the provided IndexingFailureCode
     * and message.
     *
     * @param ch The content handle to mark as a retry failed.
     * @param ifc indexing failure code
     * @param msg reason for retry failing indexing request.
     */
    public void retryFailure( TextExtractRequest ch, IndexingFailureCode ifc, String msg )
    {
        ch.retryFailure( ifc.getValue(), msg );
        appendMsg( msg );
    }

    /**
     * Append a string to the message buffer that is logged as a warning at the end of the batch.
     *
     * @param msg text to be appended to the message buffer
     */
    private void appendMsg( String msg )
    {
        if( msgs == null ) {
            // Each message ends with " \n". For example, messages "a" and "b" give "a \nb \n".
            msgs = new StringBuffer();
        }
        msgs.append( msg );
        msgs.append( " \n" );
    }

    private int getNumOfFilters()
    {
        // Used only when no text search configuration object exists.
        int numOfFilters = 2;

        GCDObject cmTextSearchConfig =
            ServerConfigHelper.getConfigObject( GCDObjectType.TEXT_SEARCH_CONFIGURATION );
        if( cmTextSearchConfig != null ) {
            numOfFilters =
                cmTextSearchConfig.getIntegerValue( GCDAttributeId.MAX_TEXT_FILTERS_PER_BATCH,
                                                    0,
                                                    2 );
            // A configured value below 1 is raised to 1, for example 0 or -3 become 1, so acquire
            // and convert always get at least one filter. No upper bound is applied.
            if( numOfFilters < 1 )
                return 1;
        }
        return numOfFilters;
    }

    /**
     * Abstract method that must be derived from TextBatchExtractor.  This method performs the text conversion
     *
     * @param chList the list of ContentHandles that need to be converted or filtered.
     * @param maxConcurrentExtractions maximum concurrent extraction of text.
     */
    protected abstract void convert( ArrayList<TextExtractRequest> chList, int maxConcurrentExtractions );

    /**
     * Called from the base constructor before subclass fields are set, so implementations must not
     * depend on instance state. The shown ones return literals.
     */
    public abstract String getExtractorName();

    protected abstract void cleanUp();

    protected void addNewContent( TextExtractRequest ch )
    {
        newContent.add( ch );
    }

    protected void checkLeaseExpiry() 
    {
        // While stopping or after an index timeout, no lease check is made. Callers see
        // shouldStop() return true instead.
        if( executor.shouldStop() || executor.hasIndexTimedOut.get() ) {
            return;
        }
        executor.checkLeaseExpiry();
    }
    
    protected boolean shouldStop()
    {
        return ( executor.shouldStop() || executor.hasIndexTimedOut.get() );
    }

    public String getLoggingName()
    {
        return executor.getLoggingName();
    }

    public ArrayList<TextExtractRequest> getNewContent()
    {
        return newContent;
    }

    /**
     * factoryName must name a TextBatchExtractor subclass with a public constructor taking a
     * CSEIndexProcessor. Any failure to load, construct or cast is logged, and an Outside In
     * extractor is returned instead, so the result is never null.
     */
    public static TextBatchExtractor factoryCreateInstance( String factoryName, CSEIndexProcessor executor )
    {
        TextBatchExtractor tbx;
        Constructor c;
        Class exClass;
        try {
            exClass= Class.forName( factoryName );
            c = exClass.getConstructor( new Class[] {CSEIndexProcessor.class} );
            tbx = (TextBatchExtractor)c.newInstance( executor );
            return tbx;
        }
        catch( Exception e ) {
            logger.error( "Unable to create text extraction instance " + factoryName + " using default ", e );
        }
        return new TextBatchExtractorOutsideIn( executor );
    }

    /**
     * Keyed by exact MIME type without parameters. Filled once at class load, so the PDF and DGN
     * switches are read only then.
     */
    private static HashMap<String, Class> extractorRegistry = new HashMap<String, Class>();

    static {
        if (processPDFWithPDFBox)
            extractorRegistry.put( "application/pdf", TextBatchExtractorPDF.class );
        if (TextExtractionDriver.isDGNEnabled()) {
            extractorRegistry.put( "image/vnd.dgn", TextBatchExtractorDGN.class );
            extractorRegistry.put( "image/dgn", TextBatchExtractorDGN.class );
            extractorRegistry.put( "application/dgn", TextBatchExtractorDGN.class );
        }
        extractorRegistry.put( "text/html", TextBatchExtractorOutsideInHTML.class );
    }

    public static String getFactoryName( TextExtractRequest ch )
    {
        String mimeType = ch.getContentType();
        if( mimeType != null ) {
            // Parameters after the first ';' are dropped: "text/html; charset=UTF-8" becomes
            // "text/html". A value starting with ';' is looked up whole.
            if( mimeType.indexOf( ";" ) > 0 ) {
                mimeType = mimeType.substring( 0, mimeType.indexOf( ";" ) );
            }

            // The lookup is exact, so case and whitespace must match the registry keys. Null and
            // unregistered types go to Outside In.
            Class c = extractorRegistry.get( mimeType );
            if( c != null ) {
                return c.getName();
            }
        }
        return TextBatchExtractorOutsideIn.class.getName();
    }

    void pchTimeOut()
    {
        // Each call adds one, whatever the number of files that timed out.
        if( PCH.isRunning ) {
            if ( timeoutMeter != null ) {
                timeoutMeter.incrementValue();
            }
            if ( subTimeoutMeter != null ) {
                subTimeoutMeter.incrementValue();
            }
        }
    }

    void pchUnexpectedResult()
    {
        if( PCH.isRunning ) {
            if ( unexpectedResultMeter != null ) {
                unexpectedResultMeter.incrementValue();
            }
            if ( subUnexpectedResultMeter != null ) {
                subUnexpectedResultMeter.incrementValue();
            }
        }
    }


    //                                                             //
    // PCH variables                                               //
    //                                                             //
    // the following are PCH meters and averaging meters that      //
    // record statistics about text extraction.                    //
    //                                                             //

    protected AveragingMeter batchDurationMeter = null;

    /**
     * Instance initializers run before the constructor body, so these null assignments never
     * overwrite the meters looked up in the constructor.
     */
    protected AveragingMeter waitTimeMeter = null;

    protected AveragingMeter batchSizeMeter = null;

    protected AveragingMeter textExtractionsPerMinute = null;
    
    protected AveragingMeter subBatchDurationMeter = null;

    protected AveragingMeter subWaitTimeMeter = null;

    protected AveragingMeter subBatchSizeMeter = null;
    
    protected AveragingMeter subTextExtractionsPerMinute = null;

    protected Meter timeoutMeter = null;

    protected Meter unexpectedResultMeter = null;

    protected Meter subTimeoutMeter = null;

    protected Meter subUnexpectedResultMeter = null;
}
