/*
 * Parses a publishoptions XML string into folder, event action and publication name settings, then
 * checks them for conflicts. getInstance runs a SAX parse whose private handler writes each
 * closing element's trimmed text into the converter's fields, then calls validate. A null string
 * skips both steps and returns an instance with every field unset. An empty event action id or
 * name element does not leave the action unset but marks it disabled.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublishOptionsConverter {
    
    private static final Logger logger = Logger.getLogger(
            PublishOptionsConverter.class, SubSystem.Publish);

    private String outputFolderId;
    private String outputFolderName;
    private String eventActionId;
    private String eventActionName;
    private String publicationName;
    /**
     * Set to true when an eventactionid or eventactionname element is present but has no text;
     * stays false otherwise, including when xml is null.
     */
    private boolean isEventActionDisabled;
    
    public String getOutputFolderId() {
        return outputFolderId;
    }

    public String getOutputFolderName() {
        return outputFolderName;
    }
    
    public String getEventActionId() {
        return eventActionId;
    }

    public String getEventActionName() {
        return eventActionName;
    }
    
    public String getPublicationName() {
        return publicationName;
    }

    public boolean isEventActionDisabled() {
        return isEventActionDisabled;
    }
    
    private void validate() {
        // Folder id and name exclude each other, as do event action id and name; a side left null
        // always passes.
        if (outputFolderId != null && outputFolderName != null) {
            logger.error(" Error: Cannot have both FolderID and FolderName specified.");
            throw new EngineRuntimeException(
                ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        
        // An empty event action element stores an empty string rather than null, so
        // <eventactionid/> together with a named event action counts as both being given and fails
        // here.
        if (eventActionId != null && eventActionName != null) {
            logger.error(" Error: Cannot have both EventID and EventName specified.");
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public static PublishOptionsConverter getInstance(String xml) {
        try {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("PubOpts XML: " + xml);
            }
            PublishOptionsConverter converter = new PublishOptionsConverter();
            // With null xml no parse or validation runs, and every getter returns null or false.
            if (xml != null) {
                SAXParserFactory saxFactory = SAXParserFactory.newInstance();
                // Do not resolve external entities.
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = saxFactory.newSAXParser();
                XMLHandler handler = new XMLHandler(converter);
                parser.parse(new InputSource(new StringReader(xml)), handler);
                // validate runs inside the try, so its EngineRuntimeException also reaches the
                // catch below, where it is logged and rethrown wrapped in another one.
                converter.validate();
            }
            return converter;
        } catch (Exception e) {
            logger.error(" Error: Failed to parse publish options.");
            throw new EngineRuntimeException(e, 
                    ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    // PRIVATE - Use getInstance().
    private PublishOptionsConverter() {
        // Make sure no-one uses the default constructor
    }
    
    private static class XMLHandler extends DefaultHandler {

        private StringBuffer textBuffer;
        private PublishOptionsConverter converter;
        
        private XMLHandler(PublishOptionsConverter converter) {
            this.converter = converter;
            textBuffer = new StringBuffer();
        }
        
        /* 
         * (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        public void characters(char[] chars, int start, int length) {
            textBuffer.append(chars, start, length);
        }
            
        /*
         * Return the trimmed contents of textBuffer, and reset it for later use.
         */
        private String grabContents() {
            String value = null;
            if (textBuffer.length() > 0) {
                value = textBuffer.toString().trim();
                textBuffer = new StringBuffer();
            }
            return value;
        }
        
        /* 
         * (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        public void endElement(String uri, String localName, String tagName) throws SAXException {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("EndElement: " + tagName);
            }
            // grabContents resets the buffer, so each value holds only the text seen since the
            // previous end tag that had text.
            String value = grabContents();
            
            if ("publishoptions".equalsIgnoreCase(tagName)) { 
                // don't care.
            } else if ("outputfolderid".equalsIgnoreCase(tagName)) {
                // Stored as is: an element with no text gives null, and one with whitespace alone
                // gives an empty string, which validate still counts as given.
                converter.outputFolderId = value;
            } else if ("outputfoldername".equalsIgnoreCase(tagName)) {
                converter.outputFolderName = value;
            } else if ("eventactionid".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.eventActionId = value;
                }
                else {
                    // The empty string, not null, is stored so that validate still sees the
                    // element as given.
                    converter.isEventActionDisabled = true;
                    converter.eventActionId = "";
                }
            } else if ("eventactionname".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.eventActionName = value;
                }
                else {
                    converter.isEventActionDisabled = true;
                    converter.eventActionName = "";
                }
            } else if ("publicationname".equalsIgnoreCase(tagName)) {
                converter.publicationName = value;
            } else {
                if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Ignoring unexpected element: " + tagName);
                }
            }
        }   
    }
    
}
