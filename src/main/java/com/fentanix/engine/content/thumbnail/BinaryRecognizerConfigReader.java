/*
 * Streams the binary recognizer XML with StAX and copies its values into the given
 * BinaryRecognizerConfig. parseConfig creates the reader and runs parse. parse handles the
 * top-level encodingDetectionConfidence and textBufferSize elements and hands each signature
 * element to getSignature. getSignature collects the name, mime type, magic number and start
 * position and sets them on a MagicNumber obtained from the config. Both loops share the done
 * flag, and the input stream is closed whether parsing ends or fails.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.engine.cbr.br.MagicNumber;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class reads the binary_recognizer_config.xml file into the 
 * data structures necessary for using the recognizer.
 */
public class BinaryRecognizerConfigReader { 
    
    /**
     * Element names are matched against getLocalName, so namespace prefixes do not affect
     * matching.
     */
    static final String NODE_BINARY_RECOGNIZER = "binaryRecognizer";
    static final String NODE_ENCODING_DETECTION_CONFIDENCE = "encodingDetectionConfidence";
    static final String NODE_TEXT_BUFFER_SIZE = "textBufferSize";
    static final String NODE_SIGNATURE = "signature";
    static final String NODE_NAME = "name";
    static final String NODE_MIME_TYPE = "mimeType";
    static final String NODE_MAGIC_NUMBER = "magic_number";
    static final String NODE_START_POSITION = "start_position";
    
    /**
     * Set at end of document or at the closing binaryRecognizer tag and never reset, so each
     * reader parses only once; getSignature sets it too, which also stops parse.
     */
    boolean done = false;
    InputStream inputStream;
    XMLInputFactory factory = XMLInputFactory.newInstance();
    XMLStreamReader parser;
    
    BinaryRecognizerConfig brc;
    
    /**
     * Constructor
     * @param is : InputStream where binary_recognizer_config.xml is present
     * @param brc : set the values in BinaryRecognizerConfig
     */
    public BinaryRecognizerConfigReader(InputStream is, BinaryRecognizerConfig brc) {
        inputStream = is;
        this.brc = brc;
    }
    
    /**
     * Start the parsing of the binary_recognizer_config.xml file.
     * @throws XMLStreamException
     * @throws IOException
     */
    protected void parseConfig() throws XMLStreamException, IOException {
        // do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The finally closes the parser and the stream, or only the stream when the reader could
        // not be created.
        try {
            parser = factory.createXMLStreamReader(inputStream);
            parse();
        } finally {
            if (parser != null)
                close();
            else
                inputStream.close();
        }
    }
    
    private void close() throws XMLStreamException, IOException {
        parser.close();
        inputStream.close();
    }
    
    private void parse() throws XMLStreamException {
        while(!done) {
            // Elements other than the three known ones are passed over, so unknown content does
            // not stop parsing.
            int event = parser.next();
            if(event == XMLStreamReader.END_DOCUMENT) {
                done = true;
                break;
            }
            if(event == XMLStreamReader.START_ELEMENT) {
                if(parser.getLocalName().equals(NODE_ENCODING_DETECTION_CONFIDENCE)) {            
                    // Only text that comes right after the start tag is taken, and it reaches the
                    // config as a raw string.
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        brc.setEncodingDetectionConfidence(parser.getText());
                    }
                }
                else if(parser.getLocalName().equals(NODE_TEXT_BUFFER_SIZE)) {
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        brc.setTextBufferSize(parser.getText());
                    }
                }
                else if(parser.getLocalName().equals(NODE_SIGNATURE)) {            
                    // The event after the signature tag is consumed here, and getSignature is
                    // entered only when that event is text, such as the whitespace before the
                    // first child.
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        getSignature();
                    }
                }
                continue;
            }
            // Closing the root element ends parsing even if more content follows.
            if((event == XMLStreamReader.END_ELEMENT) && (parser.getLocalName().equals(NODE_BINARY_RECOGNIZER))) {
                done = true;
                break;
            }
        }
    }
    
    private void getSignature() throws XMLStreamException {
        // Fields start as empty strings, so a signature that lacks a child is still built with an
        // empty value for it.
        String name = "";
        String mimeType = "";
        String magicNumber = "";
        String startPosition = "";
        while(!done) {
            int event = parser.next();
            // Reaching end of document here stops both loops without building the pending
            // signature.
            if(event == XMLStreamReader.END_DOCUMENT) {
                done = true;
                break;
            }
            
            if (event == XMLStreamReader.START_ELEMENT) {
                if(parser.getLocalName().equals(NODE_NAME)) {            
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        name = parser.getText();
                    }
                }
                else if(parser.getLocalName().equals(NODE_MIME_TYPE)) {
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        mimeType = parser.getText();
                    }
                }
                else if(parser.getLocalName().equals(NODE_MAGIC_NUMBER)) {
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        magicNumber = parser.getText();
                    }
                }
                else if(parser.getLocalName().equals(NODE_START_POSITION)) {            
                    event = parser.next();
                    if(event == XMLStreamReader.CHARACTERS) {
                        startPosition = parser.getText();
                    }
                }
                continue;
            }
            // On the closing signature tag, the collected values are set on the MagicNumber from
            // buildFileSignature and control returns to parse.
            if((event == XMLStreamReader.END_ELEMENT) && (parser.getLocalName().equals(NODE_SIGNATURE))) {
                MagicNumber mn = brc.buildFileSignature();
                mn.setName(name);
                mn.setMimeType(mimeType);
                mn.setSignature(magicNumber);
                mn.setStart(startPosition);
                break;
            }
        }
    }
    
}
