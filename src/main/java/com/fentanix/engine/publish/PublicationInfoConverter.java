/*
 * Parses a publicationinfo XML string into four Id fields: output folder, publish template,
 * publish template version series and style template. getInstance drives a SAX parse with a
 * private handler that writes straight into the converter's fields as each element closes. The
 * getters then return those fields. Any field whose element is missing or has no text stays null.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublicationInfoConverter {
    
    private static final Logger logger = Logger.getLogger(
                PublicationInfoConverter.class, SubSystem.Publish);

    /**
     * Written only by XMLHandler during getInstance; stays null unless a matching element with
     * non-empty text was seen.
     */
    private Id outputFolderId;
    private Id pubTmplId;
    private Id pubTmplVSId;
    private Id styleTmplId;
    
    public Id getOutputFolderId() {
        return outputFolderId;
    }

    public Id getPublishTemplateId() {
        return pubTmplId;
    }
    
    public Id getPublishTemplateVSId() {
        return pubTmplVSId;
    }
    
    public Id getStyleTemplateId() {
        return styleTmplId;
    }
    
    
    public static PublicationInfoConverter getInstance(String xml) {
        try {
            PublicationInfoConverter converter = new PublicationInfoConverter();
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Do not resolve external entities.
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            XMLHandler handler = new XMLHandler(converter);
            // The handler fills the converter's fields as a side effect, so nothing is read back
            // from the handler after parse.
            parser.parse(new InputSource(new StringReader(xml)), handler);
            return converter;
        } catch (Exception e) {
            logger.error(" Error: Failed to parse publication info xml string.");
            throw new EngineRuntimeException(e, 
                    ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    // PRIVATE - Use getInstance().
    private PublicationInfoConverter() {
        // Make sure no-one uses the default constructor
    }
    
    private static class XMLHandler extends DefaultHandler {

        /**
         * Collects all character data since the last non-empty grab, including whitespace between
         * tags; grabContents trims it before use.
         */
        private StringBuffer textBuffer;
        private PublicationInfoConverter converter;
        
        private XMLHandler(PublicationInfoConverter converter) {
            this.converter = converter;
            textBuffer = new StringBuffer();
        }
        
        /* 
         * (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        public void characters(char[] chars, int start, int length) {
            // The parser may deliver one text node in several calls, so the text is appended
            // rather than assigned.
            textBuffer.append(chars, start, length);
        }
            
        /*
         * Return the trimmed contents of textBuffer, and reset it for later use.
         */
        private String grabContents() {
            String value = null;
            // An empty buffer gives null, and whitespace alone gives an empty string after trim;
            // for example, a newline and two spaces before <outputfolderid>X build "\n  X", which
            // is trimmed to X.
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
            // Content is grabbed at every closing tag, including ignored ones, so text from one
            // element does not carry into the next.
            String value = grabContents();
            
            // Elements are matched on the qualified tag name, ignoring case; a repeated element
            // overwrites the earlier value.
            if ("publicationinfo".equalsIgnoreCase(tagName)) { 
                // don't care.
            } else if ("outputfolderid".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.outputFolderId = new Id(value);
                }
            } else if ("publishtemplateid".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.pubTmplId = new Id(value);
                }
            } else if ("pubtemplversionseriesid".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.pubTmplVSId = new Id(value);
                }
            } else if ("styletemplateid".equalsIgnoreCase(tagName)) {
                if (value != null && value.length() > 0) {
                    converter.styleTmplId = new Id(value);
                }
            } else {
                // Unknown elements are skipped rather than rejected, so extra tags do not fail the
                // parse.
                if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Ignoring unexpected element: " + tagName);
                }
            }
        }   
    }

}
