/*
 * Turns a metadata XML string into a CFSVersionSeriesSpecifier by driving a SAX parse through a
 * state machine held in an int field. parseMetaData creates a fresh handler and feeds it the
 * string, and the parser then calls startElement, characters and endElement. Those callbacks move
 * currentState between the int states and fill the version series, the document being built, its
 * current property and its current content element. Each start tag checks that the handler is in
 * its parent's state, and each end tag checks that it is in its own state, so a misplaced element
 * raises an EngineRuntimeException naming both states. Text is buffered only inside leaf elements
 * and handed over, trimmed, when the element closes; getVersionSeries then returns the filled
 * result.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML metadata handler for the Content Federation Services Import Agent
 */
public class CFSImportAgentMetadataHandler extends DefaultHandler 
{
    private static final Logger logger = 
        Logger.getLogger(CFSImportAgentMetadataHandler.class, SubSystem.CFSImportAgent);

    /**
     * Each state value is also its index into stateNames, so the values must stay 0 to 24 in the
     * same order as that array.
     */
    private static final int STATE_START = 0;
    private static final int STATE_PROCESSING_DOCUMENT = 1;
    private static final int STATE_PROCESSING_CONTENT_ID = 2;
    private static final int STATE_PROCESSING_MIME_TYPE = 3;
    private static final int STATE_PROCESSING_USER_PROPERTIES = 4;
    private static final int STATE_PROCESSING_USER_PROPERTY = 5;
    private static final int STATE_PROCESSING_PROP_VAL = 6;
    private static final int STATE_PROCESSING_URN = 7;
    private static final int STATE_PROCESSING_VERSION_SERIES = 8;
    private static final int STATE_PROCESSING_CONTENT_ELEMENTS = 9;
    private static final int STATE_PROCESSING_CONTENT_ELEMENT = 10;
    private static final int STATE_PROCESSING_RETRIEVAL_NAME = 11;
    private static final int STATE_PROCESSING_DOC_ID = 12;
    private static final int STATE_PROCESSING_CLASS_NAME = 13;
    private static final int STATE_PROCESSING_TARGET_FOLDER = 14;
    private static final int STATE_PROCESSING_STORAGE_AREA = 15;
    private static final int STATE_PROCESSING_CONTAINMENT_NAME = 16;
    private static final int STATE_PROCESSING_OBJECT_STORE_NAME = 17;
    private static final int STATE_PROCESSING_PROPERTIES_CHECK_SUM = 18;
    private static final int STATE_PROCESSING_IS_CONTENT_VOLATILE = 19;
    private static final int STATE_PROCESSING_VOLATILE_CONTENT_BEHAVIOR = 20;
    private static final int STATE_PROCESSING_IS_FIRST_SIGNIFICANT_VERSION = 21;
    private static final int STATE_PROCESSING_IS_MINOR_VERSION = 22;
    private static final int STATE_PROCESSING_CONTENT_LOCATION = 23;
    private static final int STATE_END = 24;

    /**
     * Read only by validateCurrentState to turn the current and expected states into readable
     * names for the error; an entry out of step with its constant would report the wrong name.
     */
    private static final String[] stateNames = {
        "STATE_START",
        "STATE_PROCESSING_DOCUMENT",
        "STATE_PROCESSING_CONTENT_ID",
        "STATE_PROCESSING_MIME_TYPE",
        "STATE_PROCESSING_USER_PROPERTIES",
        "STATE_PROCESSING_USER_PROPERTY",
        "STATE_PROCESSING_PROP_VAL",
        "STATE_PROCESSING_URN",
        "STATE_PROCESSING_VERSION_SERIES",
        "STATE_PROCESSING_CONTENT_ELEMENTS",
        "STATE_PROCESSING_CONTENT_ELEMENT",
        "STATE_PROCESSING_RETRIEVAL_NAME",
        "STATE_PROCESSING_DOC_ID",
        "STATE_PROCESSING_CLASS_NAME",
        "STATE_PROCESSING_TARGET_FOLDER",
        "STATE_PROCESSING_STORAGE_AREA",
        "STATE_PROCESSING_CONTAINMENT_NAME",
        "STATE_PROCESSING_OBJECT_STORE_NAME",
        "STATE_PROCESSING_PROPERTIES_CHECK_SUM",
        "STATE_PROCESSING_IS_CONTENT_VOLATILE",
        "STATE_PROCESSING_VOLATILE_CONTENT_BEHAVIOR",
        "STATE_PROCESSING_IS_FIRST_SIGNIFICANT_VERSION",
        "STATE_PROCESSING_IS_MINOR_VERSION",
        "STATE_PROCESSING_CONTENT_LOCATION",
        "STATE_END"
    };
    
    // internal state data
    private int                         currentState = STATE_START;
    /**
     * currentProp, currentDoc and currentCE hold the object being filled between its start tag and
     * end tag; the end tag hands it to its parent (property to document, content element to
     * document, document to vs).
     */
    private CFSPropertySpecifier        currentProp = null;
    private CFSDocVersionSpecifier      currentDoc = null;
    private CFSContentElementSpecifier  currentCE = null;
    /**
     * Created eagerly, so getVersionSeries never returns null, even when the XML holds no
     * versionSeries element and nothing is filled in.
     */
    private CFSVersionSeriesSpecifier   vs = new CFSVersionSeriesSpecifier();
    /**
     * Collects character data across possibly several characters callbacks for one leaf element;
     * endElement drains it.
     */
    private StringBuffer                textBuf = new StringBuffer();
    
    // locator used by the validateCurrentState method for error reporting
    private Locator                     locator; 
    
    /**
     * The parser may call this before the first event; if it never does, locator stays null and
     * errors are reported without a position.
     */
    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }
    
    
    /**
     * Parses the specified XML metadata and return a CFSImportAgentMetadataHandler object
     *
     * @param parser an instance of a SAXParser used to parse the metadata
     * @param propXml the XML encoded metadata
     * @return a reference to an CFSImportAgentMetadataHandler object
     */
    public static CFSImportAgentMetadataHandler parseMetaData(SAXParser parser, String propXml )
    {
        // metadata XML contains only a versionSeries, which will contain
		// a sequence of documents.
        CFSImportAgentMetadataHandler handler = null;

        // A new handler is built for every parse because all parsing state lives in its instance
        // fields, so one handler cannot be reused across documents.
        try
        {
            handler = new CFSImportAgentMetadataHandler();
            // Drives all the callbacks below synchronously; the EngineRuntimeException thrown by
            // validateCurrentState is not one of the exception types caught below.
            parser.parse( new InputSource( new StringReader(propXml) ), handler);
        }
        catch (SAXParseException spe)
        {
            // SAXParseException is caught before SAXException because it is a subclass; only it
            // carries the line and column passed into the error context.
            logger.error("Error parsing the CFS metadata XML", spe);
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, 
                null, 
                ExceptionContext.CONTENT_CFS_METADATA_SAX_PARSE_ERROR, 
                new Object[] { spe.getMessage(), spe.getLineNumber(), spe.getColumnNumber() }
            );
        }
        catch (SAXException se)
        {
            logger.error("Error parsing the CFS metadata XML: " + se.getMessage(),
                        se);
            throw new EngineRuntimeException(
                se,
                ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR,
                null
                        );
        }
        catch (IOException ioe)
        {
            logger.error("Error parsing the CFS metadata XML: " + ioe.getMessage(),
                        ioe);
            throw new EngineRuntimeException(
                ioe,
                ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR,
                null
                        );
        }
        
        // The caller reads the parsed result from the returned handler through getVersionSeries.
        return handler;
    }
    
    /**
     * Returns the same object that was filled during parsing, not a copy.
     */
    public CFSVersionSeriesSpecifier getVersionSeries()
    {
    	return this.vs;
    }

    
    @Override
    public void startElement(String uri,
        String localName,
        String tagName,
        Attributes attrs)
        throws SAXException
    {
        // Matching uses the qualified tag name and ignores case, so "Document" is accepted while a
        // prefixed name such as "ns:document" falls through to the ignored branch at the end.
        if ("versionSeries".equalsIgnoreCase(tagName))
        {
            // Only valid as the first element; after its end tag the state is STATE_END, so a
            // second versionSeries in the same input fails this check.
            validateCurrentState(STATE_START);
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("objectStoreName".equalsIgnoreCase(tagName))
        {
            // The five series-level leaves below are only allowed directly under versionSeries;
            // for example, a docId placed there fails with current STATE_PROCESSING_VERSION_SERIES
            // and expected STATE_PROCESSING_DOCUMENT.
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            currentState = STATE_PROCESSING_OBJECT_STORE_NAME;
        }
        else if ("className".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            currentState = STATE_PROCESSING_CLASS_NAME;
        }
        else if ("targetFolderId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            currentState = STATE_PROCESSING_TARGET_FOLDER;
        }
        else if ("storageAreaId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            currentState = STATE_PROCESSING_STORAGE_AREA;
        }
        else if ("isContentVolatile".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            currentState = STATE_PROCESSING_IS_CONTENT_VOLATILE;
        }
        else if ("document".equalsIgnoreCase(tagName))
        {
            // entering a new document within the version series
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            // A new specifier per document; it is only attached to vs when the matching end tag
            // arrives.
            this.currentDoc = new CFSDocVersionSpecifier();
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("urn".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_URN;
            // Only the value URL, in any case, sets the flag; any other or missing encoding leaves
            // the flag at whatever the new document specifier starts with.
            String encoding = attrs.getValue("encoding");
            if ((encoding != null) && (encoding.compareToIgnoreCase("URL") == 0)) 
            {
                currentDoc.setUrnIsURLEncoded( true );
            }
        }
        else if ("docId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_DOC_ID;
        }
        else if ("containmentName".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_CONTAINMENT_NAME;
        }
        else if ("isMinorVersion".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_IS_MINOR_VERSION;
        }
        else if ("isFirstSignificantVersion".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_IS_FIRST_SIGNIFICANT_VERSION;
        }
        else if ("contentBehavior".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_VOLATILE_CONTENT_BEHAVIOR;
        }
        else if ("properties".equalsIgnoreCase(tagName))
        {
            // start of the group of properties for the current document
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_USER_PROPERTIES;
        }
        else if ("property".equalsIgnoreCase(tagName))
        {
            // start of a new property for the current document
            validateCurrentState(STATE_PROCESSING_USER_PROPERTIES);
            currentState = STATE_PROCESSING_USER_PROPERTY;
            // create the new property specifier
            currentProp = new CFSPropertySpecifier();
            // A property without a name attribute gets a null name, since getValue returns null
            // for a missing attribute.
            currentProp.setName( attrs.getValue("name") );
            // An isnull attribute of "true" in any case marks the property explicitly null, which
            // makes endElement drop all of its value texts.
            if (null != attrs.getValue("isnull") && attrs.getValue("isnull").equalsIgnoreCase("true"))
            {
            	currentProp.set_ExplicitlyNull(true);
            }
            String format =  attrs.getValue("format");
            if (format != null)
                currentProp.setFormat( format );
            
            String encoding = attrs.getValue("encoding");
            if ((encoding != null) && (encoding.compareToIgnoreCase("URL") == 0))
            {    
                currentProp.setUrlEncoding();
            }
        }
        else if ("value".equalsIgnoreCase(tagName))
        {
            // start of a new value for the current property
            validateCurrentState(STATE_PROCESSING_USER_PROPERTY);
            // A property may hold several value elements; each one passes through this state and
            // adds one value in document order.
            currentState = STATE_PROCESSING_PROP_VAL;
        }
        else if ("propertiesCheckSum".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_PROPERTIES_CHECK_SUM;
        }
        else if ("contentElements".equalsIgnoreCase(tagName))
        {
            // start of the group of content elements for the current document
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            currentState = STATE_PROCESSING_CONTENT_ELEMENTS;
        }
        else if ("contentElement".equalsIgnoreCase(tagName))
        {
            // start of a new content element within the current document
            currentCE = new CFSContentElementSpecifier();
            // The specifier is created before the state check, so if the check fails the exception
            // is thrown with currentCE already replaced.
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENTS);
            currentState = STATE_PROCESSING_CONTENT_ELEMENT;
        }
        else if ("contentId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENT);
            currentState = STATE_PROCESSING_CONTENT_ID;
        }
        else if ("mimeType".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENT);
            currentState = STATE_PROCESSING_MIME_TYPE;
            // Marks the mime type null up front so that the closing mimeType tag discards any text
            // it contained.
            if (null != attrs.getValue("isnull") && attrs.getValue("isnull").equalsIgnoreCase("true"))
                this.currentCE.setMimeTypeExplicitlyNull(true);
        }
        else if ("retrievalName".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENT);
            currentState =STATE_PROCESSING_RETRIEVAL_NAME;
        }
        else if ("contentLocation".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENT);
            currentState = STATE_PROCESSING_CONTENT_LOCATION;
        }
        else
        {
            // An unknown element leaves currentState unchanged, so its children and closing tag
            // are handled as though it were absent.
            logger.info("Ignoring unexpected element: " + tagName);
        }
    }


    @Override
    public void endElement(String uri, String localName, String tagName)
        throws SAXException
    {
        // Stays null when no text was buffered, which the setters below treat as "leave unset";
        // whitespace-only text becomes an empty string instead, e.g. "  " trims to "".
        String         trimmedText = null;
        
        // The buffer is only replaced when it holds something, since an empty buffer needs no
        // reset.
        if( 0 < textBuf.length() )
        {
            trimmedText = textBuf.toString().trim();
            textBuf = new StringBuffer();  // sync-free "clear"
        }
        if ("versionSeries".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VERSION_SERIES);
            // Terminal state: no start tag expects STATE_END, so any further recognised element
            // after the series closes is rejected.
            currentState = STATE_END;
        }
        else if ("objectStoreName".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_OBJECT_STORE_NAME);
            // Unlike the other leaves, this setter is called even when no text was collected,
            // passing null.
            vs.setObjectStoreName( trimmedText );
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("className".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CLASS_NAME);
            if( null != trimmedText )
                vs.setClassName( trimmedText );
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("targetFolderId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_TARGET_FOLDER);
            // The trimmed text is passed to the Id constructor as is; an empty element with
            // surrounding whitespace passes an empty string.
            if( null != trimmedText )
                vs.setFolderId(new Id(trimmedText));
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("isContentVolatile".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_IS_CONTENT_VOLATILE);
            // Only "true" in any case sets the flag; any other text, including "yes" or "1",
            // leaves it as created.
            if( null != trimmedText && trimmedText.equalsIgnoreCase("true"))
            	vs.setIsContentVolatile(true);
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("storageAreaId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_STORAGE_AREA);
            if( null != trimmedText )
                vs.setStorageAreaId(new Id(trimmedText));
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("document".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOCUMENT);
            // Documents are appended when they close; since they cannot nest, the list order
            // equals their order in the XML.
            vs.addDocVersion( currentDoc );
            this.currentDoc = null;
            currentState = STATE_PROCESSING_VERSION_SERIES;
        }
        else if ("urn".equalsIgnoreCase(tagName))
        {
            // Trace for <urn> a b </urn>: characters buffers " a b ", this branch receives "a b"
            // and stores it, then the state returns to STATE_PROCESSING_DOCUMENT.
            validateCurrentState(STATE_PROCESSING_URN);
            if( null != trimmedText )
            {
            	currentDoc.setUrn( trimmedText );
            }
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("docId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_DOC_ID);
            if( null != trimmedText )
            {
            	currentDoc.setDocId( new Id(trimmedText) );
            }
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("containmentName".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTAINMENT_NAME);
            if( null != trimmedText )
            {
            	currentDoc.setContainmentName( trimmedText );
            }
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("isFirstSignificantVersion".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_IS_FIRST_SIGNIFICANT_VERSION);
            if( null != trimmedText && trimmedText.equalsIgnoreCase("true") )
            {
            	currentDoc.setFirstSignificantVersionFlag( true );
            }
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("contentBehavior".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_VOLATILE_CONTENT_BEHAVIOR);
            if( null != trimmedText )
            {
	            // Each keyword sets only the flags named in its branch; for example "move" sets
	            // move and freeze to true but leaves lock and copy as they were, while "lockdown"
	            // sets lock and clears freeze and copy.
	            if (trimmedText.equalsIgnoreCase("lockdown"))
	            {
	            	currentDoc.setLockContent( true );
	            	currentDoc.setFreezeContent( false );
	            	currentDoc.setCopyContent( false );
	            }
	            else if (trimmedText.equalsIgnoreCase("freeze"))
	            {
	            	currentDoc.setFreezeContent( true );
	            }
	            else if (trimmedText.equalsIgnoreCase("copy"))
	            {
	            	currentDoc.setCopyContent( true );
	            }
	            else if (trimmedText.equalsIgnoreCase("offline"))
	            {
	            	currentDoc.setIsOffLineContent( true );
	            }
	            else if (trimmedText.equalsIgnoreCase("move"))
	            {
	            	currentDoc.setMoveContent( true );
	            	currentDoc.setFreezeContent( true );
	            }
	            else if (trimmedText.equalsIgnoreCase("federate"))
	            {
	            	currentDoc.setLockContent( false );
	            	currentDoc.setFreezeContent( true );
	            	currentDoc.setCopyContent( false );
	            }
	            else if (trimmedText.equalsIgnoreCase("default"))
	            {
	            	currentDoc.setLockContent( false );
	            	currentDoc.setFreezeContent( false );
	            	currentDoc.setCopyContent( false );
	            }
            }
            // Unrecognised behaviour text sets no flag but still returns to the document state
            // without an error.
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("isMinorVersion".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_IS_MINOR_VERSION);
            if( null != trimmedText && trimmedText.equalsIgnoreCase("true") )
            {
                currentDoc.setCheckinMinorVersionFlag( true );
            }
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("properties".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_USER_PROPERTIES);
            // Returning to STATE_PROCESSING_DOCUMENT lets further document children such as
            // contentElements or propertiesCheckSum follow.
            currentState = STATE_PROCESSING_DOCUMENT; 
        }
        else if ("property".equalsIgnoreCase(tagName))
        {
            // end of the current property for the current document
            validateCurrentState(STATE_PROCESSING_USER_PROPERTY);
            // The property is attached only here, after all its value elements have been added to
            // it.
            currentDoc.addPropertySpecifier( currentProp );
            currentState = STATE_PROCESSING_USER_PROPERTIES;
        }
        else if ("value".equalsIgnoreCase(tagName))
        {
            // end of the current value within the current property for the
            // current document
            validateCurrentState(STATE_PROCESSING_PROP_VAL);
            // For an explicitly null property, value text is discarded, so it reaches the document
            // with no values even if value elements carried text.
            if( ! currentProp.isExplicitlyNull() )
            {
                // An empty value element adds nothing, while one holding only whitespace adds an
                // empty string.
                if( null != trimmedText )
                    currentProp.addValue( trimmedText );
            }               
            currentState = STATE_PROCESSING_USER_PROPERTY;
        }
        else if ("propertiesCheckSum".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_PROPERTIES_CHECK_SUM);
            if( null != trimmedText )
            	this.currentDoc.setCheckSum(trimmedText);
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("contentElements".equalsIgnoreCase(tagName))
        {
            // end of the group of content elements for the current document
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENTS);
            currentState = STATE_PROCESSING_DOCUMENT;
        }
        else if ("contentElement".equalsIgnoreCase(tagName))
        {
            // end of the current content element within the current document
            validateCurrentState(STATE_PROCESSING_CONTENT_ELEMENT);
            // Content elements are added to the current document in the order they close and
            // currentCE is cleared until the next contentElement start.
            currentDoc.addContentElement( currentCE );
            this.currentCE = null;
            currentState = STATE_PROCESSING_CONTENT_ELEMENTS;
        }
        else if ("contentId".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_ID);
            if( null != trimmedText )
                currentCE.setContentId( trimmedText );
            currentState = STATE_PROCESSING_CONTENT_ELEMENT;
        }
        else if ("mimeType".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_MIME_TYPE);
            // Text is kept only when the start tag did not mark the mime type null, so <mimeType
            // isnull="true">text/plain</mimeType> leaves no mime type set.
            if( (false == currentCE.getIsMimeTypeExplicitlyNull() ) && ( null != trimmedText ))
                currentCE.setMimeType( trimmedText );
            currentState = STATE_PROCESSING_CONTENT_ELEMENT;
        }
        else if ("retrievalName".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_RETRIEVAL_NAME);
            if( null != trimmedText )
                currentCE.setRetrievalName( trimmedText );
            currentState = STATE_PROCESSING_CONTENT_ELEMENT;
        }
        else if ("contentLocation".equalsIgnoreCase(tagName))
        {
            validateCurrentState(STATE_PROCESSING_CONTENT_LOCATION);
            if( null != trimmedText )
                currentCE.setContentLocation( trimmedText );
            currentState = STATE_PROCESSING_CONTENT_ELEMENT;
        }
        else
        {
            // The buffer was already drained above, so text collected inside a leaf before an
            // unknown child closed is dropped at this point.
            logger.info("Ignoring unexpected element: " + tagName);
        }
    }


    
    @Override
    public void characters( char[] chars, int start, int length )
    {
        //
        // Text is ignored in states whose content can only be whitespace
        // between child elements.
        //
        if( STATE_PROCESSING_DOCUMENT != currentState &&
            STATE_PROCESSING_USER_PROPERTIES != currentState  &&
            STATE_PROCESSING_USER_PROPERTY != currentState  &&
            STATE_PROCESSING_VERSION_SERIES != currentState &&
            STATE_PROCESSING_CONTENT_ELEMENTS != currentState )
        {
            // Text is appended even when it is only whitespace; trimming happens in endElement.
            String text = new String( chars, start, length );
            if( 0 < text.length() )
                textBuf.append( text );
        }
    }



    /**
     * Called at the top of every recognised start and end tag before any state change, so a
     * failure leaves currentState at the offending state.
     */
    private void validateCurrentState(int expectedState)
    {
        if (this.currentState != expectedState)
        {
            // Boxed Integers so the context can carry null for line and column when the parser
            // supplied no locator.
            Integer lineNum = null, colNum = null;
            
            // line number and column number represent the start of the current element
            // should be useful in tracking down invalid XML metadata
            if( null != locator)
            {
                lineNum = locator.getLineNumber();
                colNum = locator.getColumnNumber();
            }
            // The context lists the current state name, the expected state name, then the line and
            // column.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null, ExceptionContext.CONTENT_METADATA_PARSER_UNEXPECTED_STATE, new Object[]{ stateNames[currentState], stateNames[expectedState], lineNum, colNum });
        }
    }
}
