/*
 * Builds the plain text that is indexed for a document, using the text of its TTML transcript
 * annotations in place of the content elements they annotate. preprocess first marks which content
 * elements a transcription conversion is available for, then wraps each TTML annotation element in
 * the inner stream class, which turns paragraph text into UTF-8 bytes. Elements that have no TTML
 * annotation and can't be transcribed are extracted through the supplied services, and all the
 * streams are joined into one SequenceInputStream. The result gets a status built from bit flags,
 * and a locale only when every part agrees on one. Streams the result does not take over are
 * closed in the finally block.
 */
package com.fentanix.engine.transcription;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.engine.TextIndexingPreprocessorServices;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.exception.Exceptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TranscriptionAnnotationPreprocessor implements TextIndexingPreprocessor
{

    HandlerCallContext hcc = HandlerCallContext.getInstance();
    /**
     * Creates one StAX parser for each TTML annotation stream; the initializer below turns off
     * external entity support before any parser is made.
     */
    XMLInputFactory factory = XMLInputFactory.newInstance();

    {
        // Annotation content must not pull in external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }
    
    /**
     * Get the content type the preprocessor outputs.
     * 
     * @return the content type the preprocessor outputs.
     */
    @Override
    public String getOutputContentType()
    {
        return "text/plain";
    }

    /**
     * Preprocess the content during text extraction
     * <p>
     * The text of the document's TTML transcript annotations is used for the content elements
     * they annotate; content elements that can't be transcribed are extracted by the provided services.
     * 
     * @param caller       the preprocessor action.
     * @param services     the text indexing preprocessor services.
     * @param sourceObject the object to be indexed.
     * @param fields       the text field names with their associated type names.
     * @param result       the TextExtractionResult to hold the results of the preprocessing operation.
     * @return true if the result was set, false if this preprocessor doesn't handle the object.
     */
    @Override
    public boolean preprocess(CmTextIndexingPreprocessorAction caller, TextIndexingPreprocessorServices services, IndependentlyPersistableObject sourceObject, Map<String, Set<String>> fields, TextIndexingPreprocessorServices.TextExtractionResult result)
    {
        if (!(sourceObject instanceof Document)) return false;

        Document document = (Document) sourceObject;

        //Determine which of the document elements can be transcribed
        ContentElementList documentElements = document.get_ContentElements(); 
        // Indexed like the document's content element list, so index i here and in
        // documentElementHasTTMLAnnotation refers to the same element.
        boolean[] documentElementTranscribable = new boolean[documentElements.size()];
        boolean anyDocumentElementsTranscribable = false;
        boolean allDocumentElementsTranscribable = true;
        for (int i=0; i<documentElements.size(); i++)
        {
            ContentElement documentElement = (ContentElement) documentElements.get(i);
            String contentType = documentElement.get_ContentType();
            // An element counts as transcribable when a conversion to the transcription settings
            // class is reported available for its content type with either value of the final
            // flag.
            if (hcc.getContentConversionServices().isConversionAvailable(document.getObjectStore(), contentType, RmsClassNames.TRANSCRIPTION_SETTINGS, true))
            {
                documentElementTranscribable[i] = true;
                anyDocumentElementsTranscribable = true;                    
            }
            else if (hcc.getContentConversionServices().isConversionAvailable(document.getObjectStore(), contentType, RmsClassNames.TRANSCRIPTION_SETTINGS, false))
            {
                documentElementTranscribable[i] = true;
                anyDocumentElementsTranscribable = true;                    
            }
            else
            {
                allDocumentElementsTranscribable = false;
            }
        }
        
        //Get the annotations on this document
        boolean allExtracted = true;
        boolean anyExtracted = false;
        PropertyFilter pf = new PropertyFilter();
        addContentProps(pf);
        // The filter names the properties the later loops read (class, content elements, type,
        // size, sequence number, annotated element, locale) so they are fetched along with the
        // annotations.
        Property prop = document.fetchProperty("Annotations", pf);
        IndependentObjectSet annotationSet = prop.getIndependentObjectSetValue();
        boolean anyTTMLAnnotationFound = false;
        boolean[] documentElementHasTTMLAnnotation = new boolean[documentElements.size()];
        Vector<InputStream> streamSet = new Vector<InputStream>();
        ArrayList<String> locales = new ArrayList<String>();
        InputStream annotationStream = null; 
        try
        {
            //Read the TTML annotations and create a streamset with them for the preprocessing result
            int extractionStatus = 0;
            // A null set means the document has no annotations, so no TTML stream is collected and
            // the checks after the loop decide the outcome.
            if (annotationSet != null)
            {
                Iterator<Annotation> annotationIterator = annotationSet.iterator();
                while (annotationIterator.hasNext())
                {
                    Annotation annotation = annotationIterator.next();
                    if (annotation.get_ClassDescription().describedIsOfClass(RmsClassNames.TRANSCRIPT_ANNOTATION))
                    {
                        ContentElementList annotationElements = annotation.get_ContentElements();
                        Iterator<ContentElement> annotationElementIterator = annotationElements.listIterator();
                        while (annotationElementIterator.hasNext())
                        {
                            ContentElement annotationElement = annotationElementIterator.next();
                            // The content type is compared exactly, so a TTML element stored under
                            // a differently cased or parameterised type is skipped.
                            if (annotationElement.get_ContentType().equals("application/ttml+xml"))
                            {
                                if (annotationElement instanceof ContentTransfer)
                                {
                                    ContentTransfer contentTransfer = (ContentTransfer) annotationElement;
                                    annotationStream = contentTransfer.accessContentStream();
                                    
                                    //Mark the annotated document element as having a TTML annotation
                                    Integer annotatedContentElement = annotation.get_AnnotatedContentElement();                                        
                                    for (int i=0; i<documentElements.size(); i++)
                                    {                        
                                        ContentElement documentElement = (ContentElement) documentElements.get(i);
                                        // Matches by element sequence number, not by list
                                        // position; a null annotated element number matches no
                                        // element, so the annotation's text is still indexed but
                                        // no element is marked as covered.
                                        if (documentElement.get_ElementSequenceNumber().equals(annotatedContentElement))
                                            documentElementHasTTMLAnnotation[i] = true;
                                    }
                                    anyTTMLAnnotationFound = true;
                                    try
                                    {
                                        // The constructor already parses up to the first paragraph
                                        // text, so XML errors found before that text come out here
                                        // as XMLStreamException.
                                        InputStream stream = new TranscriptionTextExtractionInputStream(annotationStream);
                                        streamSet.add(stream);
                                        // The wrapper now owns the raw stream and closes it in its
                                        // own close, so the local reference is cleared to keep the
                                        // finally block from closing it a second time.
                                        annotationStream = null;
                                        String locale = annotation.getProperties().getStringValue(RmsPropertyNames.TRANSCRIPTION_LOCALE);
                                        locales.add(locale);
                                    }
                                    catch (XMLStreamException e)
                                    {
                                        hcc.logError(e);
                                        try
                                        {
                                            // annotationStream is still set here because the
                                            // wrapper constructor threw before ownership moved, so
                                            // it has to be closed in this handler.
                                            annotationStream.close();
                                        }
                                        catch (IOException ce)
                                        {
                                            hcc.traceDetail(Exceptions.printStackTrace(ce));
                                        }
                                        annotationStream = null;
                                        extractionStatus |= 0x400;
                                    }
                                }
                                else
                                {
                                    // Only ContentTransfer elements have a stream to read; any
                                    // other TTML element adds bit 0x20 to the status and
                                    // contributes no text.
                                    hcc.logWarning("TTML annotation with ContentReference content element encounted on document " + document.get_Id() + ".  Not supported.");
                                    extractionStatus |= 0x20;
                                }
                            }
                        }
                    }
                }
            }
            
            if (!anyTTMLAnnotationFound)
            {
                if (allDocumentElementsTranscribable)
                {
                    // Nothing is indexed when no TTML exists yet and every element can be
                    // transcribed; 64 is the same bit, 0x40, that the later status step sets when
                    // nothing was extracted.
                    result.setResult(null, 64, null);
                    return true;
                }
                
                if (!anyDocumentElementsTranscribable)
                {
                    // With no TTML and no transcribable element this preprocessor declines the
                    // document and returns false to the caller.
                    return false;
                }
            }
            
            //Add elements for document elements that don't have TTML annotations on them and can't be transcribed
            for (int i=0; i<documentElementHasTTMLAnnotation.length; i++)
            {
                // Transcribable elements without a TTML annotation are skipped rather than
                // extracted through the services, so they add no text.
                if (!documentElementHasTTMLAnnotation[i] && !documentElementTranscribable[i])                   
                {
                    // Each service call extracts the single element at index i; its status bits
                    // are merged into the overall status whether or not it returned a stream.
                    TextIndexingPreprocessorServices.TextExtractionResult elementResult = services.getTextExtract(sourceObject, i, fields);
                    // A null stream adds neither a stream nor a locale, so the locales list stays
                    // aligned with streamSet.
                    if (elementResult.getStream() != null)
                    {
                        streamSet.add(elementResult.getStream());
                        locales.add(elementResult.getLocale());
                    }
                    int elementExtractionStatus = elementResult.getExtractionStatus();
                    // Bit 0x40 from an element clears allExtracted, while 0x200 also sets
                    // anyExtracted.
                    if ((elementExtractionStatus & 0x40) != 0)
                        allExtracted = false;
                    if ((elementExtractionStatus & 0x200) != 0)
                    {
                        allExtracted = false;
                        anyExtracted = true;
                    }
                    extractionStatus |= elementExtractionStatus;
                }
            }
            
            //Set the text extraction status and assign the stream set to the result
            for (int i=0; i<documentElementTranscribable.length; i++)
            {
                // Only TTML coverage counts here, so an element extracted through the services
                // still clears allExtracted. Example: element 0 has TTML and element 1 is
                // extracted by the services with status 0; i=0 sets anyExtracted and i=1 clears
                // allExtracted, so 0x200 is added.
                if (documentElementHasTTMLAnnotation[i])
                {
                    anyExtracted = true;
                }
                else
                {
                    allExtracted = false;
                }
            }
            // For an element list with no elements both flags keep their start values,
            // allExtracted true and anyExtracted false, and no bit is added.
            if (!allExtracted)
            {
                if (anyExtracted)                
                    extractionStatus |= 0x200;
                else
                    extractionStatus |= 0x40;
            }
            
            //Set the locale
            //If the collection of locales is consistent, use it for the result
            String resultLocale = null;
            boolean resultLocalesMatch = true;
            // Stops at the first null or differing locale. Examples: ["en-US","en-US"] gives
            // "en-US"; ["en-US",null] and ["en-US","fr-FR"] give null; an empty list gives null.
            for (int i=0; i<locales.size() && resultLocalesMatch; i++)
            {
                String locale = locales.get(i);
                if (locale == null || (resultLocale != null && !locale.equals(resultLocale)))
                {
                    resultLocalesMatch = false;
                }
                else 
                {
                    resultLocale = locale;
                }
            }
            if (!resultLocalesMatch)
                resultLocale = null;
                
            // The parts are read in the order they were added: TTML annotation text first, then
            // the service extracts in element order.
            SequenceInputStream textStream = new SequenceInputStream(streamSet.elements());
            result.setResult(textStream, extractionStatus, resultLocale);
            // Clearing streamSet hands every collected stream to the result, so the finally block
            // leaves them open.
            streamSet = null;
            return true;
        }
        finally
        {
            // This is still set only when a failure happened after the content stream was opened
            // but before it was wrapped or closed.
            if (annotationStream != null)
            {                    
                try
                {
                    annotationStream.close();
                }
                catch (IOException e) 
                {
                    hcc.traceDetail(Exceptions.printStackTrace(e));
                }
            }
            // Reached with a non-null set on the early returns or when an exception propagates;
            // each collected stream is closed and close failures are only traced.
            if (streamSet != null)
            {                    
                for (int i=0; i<streamSet.size(); i++)
                {
                    try
                    {
                        streamSet.get(i).close();
                    }
                    catch (IOException e) {hcc.traceDetail(Exceptions.printStackTrace(e));}
                }
            }
        }
    }

    /**
     * Names the properties fetched with the annotations, including the locale property read
     * through RmsPropertyNames.TRANSCRIPTION_LOCALE.
     */
    private void addContentProps(PropertyFilter pf)
    {
        pf.addIncludeProperty(1, null, null, "ClassDescription", null);
        pf.addIncludeProperty(1, null, null, "ContentElements", null);
        pf.addIncludeProperty(1, null, null, "ContentType", null);
        pf.addIncludeProperty(1, null, null, "ContentSize", null);
        pf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
        pf.addIncludeProperty(1, null, null, "AnnotatedContentElement", null);
        pf.addIncludeProperty(1, null, null, "RmsTranscriptionLocale", null);
    }
    
    /**
     * Yields the character data inside p elements as UTF-8, one byte per read, with a space after each text
     * chunk. Example: <p>Hello</p><p>world</p> reads as "Hello world ". Elements are matched by
     * local name, ignoring case.
     */
    private class TranscriptionTextExtractionInputStream extends InputStream
    {
        /**
         * Underlying TTML content stream, closed together with the parser in close.
         */
        InputStream annotationStream;
        XMLStreamReader parser;
        /**
         * Set once END_DOCUMENT is seen; after that parseNext returns at once and read keeps
         * returning -1.
         */
        boolean atEnd = false;
        /**
         * Stays true from a p start tag to its end tag, so text inside nested elements such as
         * spans within a paragraph is also collected.
         */
        boolean inParagraphTag = false;
        /**
         * Holds text parsed but not yet encoded; read encodes and empties it whenever bytes has
         * been used up.
         */
        StringBuffer buffer = new StringBuffer(250);
        /**
         * Starts empty so the first read call immediately encodes what the constructor parsed.
         */
        byte[] bytes = new byte[0];
        int bytePos = 0;
        String language;
        
        public TranscriptionTextExtractionInputStream(InputStream annotationStream) throws XMLStreamException
        {        
            this.annotationStream = annotationStream;
            parser = factory.createXMLStreamReader(annotationStream);
            // Parses ahead to the first paragraph text or the end of the document, so an
            // annotation with no paragraph text reads as empty straight away.
            parseNext();
        }
        
        public String getLanguage() 
        {
            return language;
        }
        
        @Override
        public int read() throws IOException
        {
            try
            {
                if (bytePos >= bytes.length)
                {
                if (buffer.length() == 0) parseNext();
                if (buffer.length() == 0) return -1;

                // A chunk is encoded whole and then returned one byte at a time. Example: "café "
                // becomes 6 bytes, because é takes two bytes in UTF-8.
                bytes = buffer.toString().getBytes(StandardCharsets.UTF_8);
                bytePos = 0;
                buffer.setLength(0);
                }
                // Masking with 0xFF returns bytes above 0x7F as 128..255, so a byte of UTF-8
                // multi-byte text is never read back as a negative value or as the -1 end marker.
                return bytes[bytePos++] & 0xFF;
            }
            catch (XMLStreamException e)
            {
                hcc.logError(Exceptions.printStackTrace(e));
                // The parse error is logged, then wrapped, because InputStream.read may only throw
                // IOException.
                throw new IOException(e);
            }
        }
        
        private void parseNext() throws XMLStreamException 
        {
            // Loops until at least one text chunk is buffered or the document ends; character
            // events outside paragraphs are skipped.
            while (buffer.length() == 0 && !atEnd)
            {
                int event = parser.next();
                if (event == XMLStreamConstants.END_DOCUMENT)
                    atEnd = true;
                else if (event == XMLStreamConstants.START_ELEMENT)
                {
                    if (parser.getLocalName().equalsIgnoreCase("p"))
                    {
                        inParagraphTag = true;
                    }
                    else if (parser.getLocalName().equalsIgnoreCase("tt"))
                    {
                        language = parser.getAttributeValue("xml", "lang");
                        // An empty language attribute is stored as null, the same as a missing
                        // one.
                        if (language != null && language.length() == 0) language = null;
                    }
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    if (parser.getLocalName().equalsIgnoreCase("p")) inParagraphTag = false;
                }
                else if (event == XMLStreamConstants.CHARACTERS)
                {
                    if (inParagraphTag)
                    {
                        String text = parser.getText();
                        buffer.append(text);
                        // A space follows every character event, so text split into several events
                        // gets extra spaces, and text from separate paragraphs never runs
                        // together.
                        buffer.append(" ");
                    }
                }
            }           
        }
        
        @Override
        public void close() throws IOException
        {
            try
            {
                // XMLStreamReader.close does not close its input source, so the underlying stream
                // is closed separately in the finally block, even when the parser close fails.
                parser.close();
            }
            catch (XMLStreamException e)
            {
                throw new IOException(e);
            }
            finally
            {
                annotationStream.close();
            }
        }
    }
}
