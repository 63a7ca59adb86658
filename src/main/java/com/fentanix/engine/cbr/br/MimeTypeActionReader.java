/*
 * Loads file handling rules from an XML stream and answers lookups against them. The constructor
 * parses the whole stream once with a StAX reader, then closes it. init walks the document and
 * hands each mimeTypeAction, mimeTypeActionMap and extensionMap element to its own sub-parser,
 * which reads child elements up to the matching end tag and stores one entry. The sub-parsers and
 * init share the parser and the done flag, so reaching the end of the document inside a sub-parser
 * also stops init. Later lookups read three maps: action name to action, MIME type to action map,
 * and extension to MIME type.
 */
package com.fentanix.engine.cbr.br;

import com.fentanix.api.constants.IndexingFailureCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MimeTypeActionReader {
	/**
	 * Keyed by action name; a later element with the same name replaces the earlier one.
	 */
	HashMap<String, MimeTypeAction> actions = new HashMap<String,MimeTypeAction>();
	
	/**
	 * Returned by findAction when no action matches; it also supplies the starting canExtractText
	 * (true) and reportAs (null) for each parsed action.
	 */
	MimeTypeAction defaultAction = new MimeTypeAction("default", true, null);
	
	/**
	 * Lower-cased extension to MIME type, filled by getExtensionMap.
	 */
	HashMap<String,String> extensionMap = new HashMap<String,String>();
	
	/**
	 * A null name and a name with no entry both yield defaultAction instead of null.
	 */
	public MimeTypeAction findAction(String actionName) {
		MimeTypeAction mta = null;
		
		if (actionName != null) {
			mta = actions.get(actionName);
		}
		if (mta != null) {
			return mta;
		}
		return defaultAction;
	}
	
	/**
	 * MIME type to its action map; put replaces any earlier map for the same type.
	 */
	HashMap<String, MimeTypeAction.MimeTypeActionMap> mimeTypeActionMap = new HashMap<String,MimeTypeAction.MimeTypeActionMap>();

	
	static final String NODE_ACTION_NAME = "actionName";
	static final String NODE_MIME_TYPE_ACTION = "mimeTypeAction";
	static final String NODE_MIME_TYPE_ACTIONS = "mimeTypeActions";
	
	static final String NODE_MIME_TYPE = "mimeType";
	static final String NODE_CAN_EXTRACT_TEXT = "canExtractText";
	static final String NODE_REPORT_AS = "reportAs";
	
	static final String NODE_MIME_TYPE_ACTION_MAP = "mimeTypeActionMap";
	static final String NODE_MIME_TYPE_ACTION_MAPS = "mimeTypeActionMaps";
	static final String NODE_MIME_ACTION_CONFIG = "mimeactionsconfig";
	
	static final String NODE_EXTENSION_MAP = "extensionMap";
	static final String NODE_EXTENSION = "extension";
	static final String NODE_EXTENSION_ACTION_NAME = "extensionActionName";
	public static final String ACTION_SUPPORTED = "supported";
	/**
	 * Set when the document or the config root ends; every parsing loop checks it, so none reads
	 * past that point.
	 */
	boolean done = false;
	
	XMLInputFactory factory = XMLInputFactory.newInstance();
	XMLStreamReader parser;
	InputStream inputStream;
	
	
	/**
	 * Extensions are stored lower-cased, so a mixed-case argument finds no entry; an unknown
	 * extension gives null.
	 */
	public String findMimeType(String extension) {
		return extensionMap.get(extension);
	}
	
	/**
	 * Starts from the map's default action name and lets an override for this extension win.
	 * Example: a map with action x and override pdf to y gives y for pdf and x for txt. Gives null
	 * when the MIME type has no map.
	 */
	public String findActionName(String mimeType, String extension) {
		String actionName = null;
		MimeTypeAction.MimeTypeActionMap am = mimeTypeActionMap.get(mimeType);
		if (am != null) {
			 actionName = am.getActionName();
			 
			 String overRide = am.getActionFromExtension(extension);
			 if (overRide != null) {
				 actionName = overRide;
			 }
		}
		return actionName;
	}
	
	/**
	 * Rebuilds the map for this MIME type with the new default action name. Only the override for
	 * the given extension is carried over into the new map; overrides for other extensions are not
	 * copied. With no existing map, a new one is made without overrides.
	 */
	public void replaceMimeTypeAction(String mimeType, String extension, String actionName) {
		
		MimeTypeAction.MimeTypeActionMap am = mimeTypeActionMap.get(mimeType);
		String actionFromExt = (am != null) ? am.getActionFromExtension(extension) : null;
		if (am != null) {
			mimeTypeActionMap.remove(mimeType);
		}
		
		MimeTypeAction.MimeTypeActionMap amNew = new MimeTypeAction.MimeTypeActionMap(mimeType, actionName);
		if (actionFromExt != null) {
			amNew.addExtensionMap(extension, actionFromExt);
		}
		
		mimeTypeActionMap.put(mimeType, amNew);
	}
	
	
	/**
	 * Parses the whole stream during construction and then closes the parser and the stream, so
	 * the instance only serves lookups afterwards.
	 */
	MimeTypeActionReader (InputStream is) throws XMLStreamException, IOException {
		inputStream = is;

		// Set before createXMLStreamReader so the new reader does not resolve external entities.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		parser = factory.createXMLStreamReader(inputStream);

		init();

		close();
	}
	
	/**
	 * XMLStreamReader.close does not close the underlying input, so the stream is closed
	 * separately.
	 */
	public void close() throws XMLStreamException, IOException {
		parser.close();
		inputStream.close();
	}
	
	private void init () throws XMLStreamException {
		// A section's sub-parser runs only when the event right after its start tag is character
		// data, such as whitespace before the first child; the sub-parser then consumes events
		// through that section's end tag.
		while (!done) {
            int event = parser.next();
            if (event == XMLStreamConstants.END_DOCUMENT) {
                done = true;
                break;

            } else if (event == XMLStreamConstants.START_ELEMENT) {
                if (parser.getLocalName().equals(NODE_MIME_TYPE_ACTION)) {
                	event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                        getMimeTypeAction();
                    }
                } else if (parser.getLocalName().equals(NODE_MIME_TYPE_ACTION_MAP)) {
                	event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                        getMimeTypeActionMap();
                    }
                	
	
                	
                } else if (parser.getLocalName().equals(NODE_EXTENSION_MAP)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	getExtensionMap();
                    }
                }
                
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // The closing root element ends parsing even if more content follows it.
                if (parser.getLocalName().equals(NODE_MIME_ACTION_CONFIG)) {
                    done = true;
                    break;
                }
            }
		}
	}
	
	/**
	 * Collects actionName, canExtractText and reportAs from child elements and stores the action
	 * when the mimeTypeAction end tag arrives. Missing children keep the defaults: an empty name
	 * and the values from defaultAction.
	 */
	private void getMimeTypeAction () throws XMLStreamException {
		String actionName = "";
		
		// default values
		boolean canExtractText = defaultAction.canExtractText();
		IndexingFailureCode reportAs = defaultAction.reportAs();
	
		while (!done) {
            int event = parser.next();

            if (event == XMLStreamConstants.END_DOCUMENT) {
                done = true;
                break;

            } else if (event == XMLStreamConstants.START_ELEMENT) {
                if (parser.getLocalName().equals(NODE_ACTION_NAME)) {
                	event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	actionName = parser.getText();
                    }
                
                } else if (parser.getLocalName().equals(NODE_CAN_EXTRACT_TEXT)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	String cet = parser.getText();
                    	// Boolean.valueOf gives true only for "true" in any letter case; other
                    	// text, such as "yes", gives false.
                    	canExtractText = Boolean.valueOf(cet);
                    }
                  
                } else if (parser.getLocalName().equals(NODE_REPORT_AS)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	reportAs = getFailureCode(parser.getText());
                    }
                }
                
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (parser.getLocalName().equals(NODE_MIME_TYPE_ACTION)) {
                	// Stored under the action name, so an action with no actionName child is kept
                	// under the empty string.
                	actions.put(actionName, new MimeTypeAction(actionName, canExtractText, reportAs));
                    break;
                }
            }
		}
	}

	/**
	 * Failure code by its toString() text, filled once in the static block for textual reportAs
	 * values.
	 */
	private static HashMap<String,IndexingFailureCode> indexCodeMap = new HashMap<String,IndexingFailureCode>();
	
	static {
		indexCodeMap.put(IndexingFailureCode.CONTENT_NOT_FOUND.toString(), IndexingFailureCode.CONTENT_NOT_FOUND);
		indexCodeMap.put(IndexingFailureCode.CONVERSION_DISABLED.toString(), IndexingFailureCode.CONVERSION_DISABLED);
		indexCodeMap.put(IndexingFailureCode.ENCRYPTED.toString(), IndexingFailureCode.ENCRYPTED);
		indexCodeMap.put(IndexingFailureCode.FALLBACK_PARSER_INVOKED.toString(), IndexingFailureCode.FALLBACK_PARSER_INVOKED);
		indexCodeMap.put(IndexingFailureCode.MALFORMED.toString(), IndexingFailureCode.MALFORMED);
		indexCodeMap.put(IndexingFailureCode.MALFORMED_XML.toString(), IndexingFailureCode.MALFORMED_XML);
		indexCodeMap.put(IndexingFailureCode.NO_TEXT_EXTRACTED.toString(), IndexingFailureCode.NO_TEXT_EXTRACTED);
		indexCodeMap.put(IndexingFailureCode.OTHER.toString(), IndexingFailureCode.OTHER);
		indexCodeMap.put(IndexingFailureCode.PARTIALLY_INDEXED_CONTENT.toString(), IndexingFailureCode.PARTIALLY_INDEXED_CONTENT);
		indexCodeMap.put(IndexingFailureCode.PASSWORD_PROTECTED.toString(), IndexingFailureCode.PASSWORD_PROTECTED);
		indexCodeMap.put(IndexingFailureCode.SIZE_LIMIT_EXCEEDED.toString(), IndexingFailureCode.SIZE_LIMIT_EXCEEDED);
		indexCodeMap.put(IndexingFailureCode.TRUNCATED.toString(), IndexingFailureCode.TRUNCATED);
		indexCodeMap.put(IndexingFailureCode.UNRECOGNIZED_ENCODING.toString(), IndexingFailureCode.UNRECOGNIZED_ENCODING);
		indexCodeMap.put(IndexingFailureCode.UNSUPPORTED_TYPE.toString(), IndexingFailureCode.UNSUPPORTED_TYPE);
		
	}
	
	/**
	 * Tries the text as an integer code first, then as a constant's toString() text, and falls
	 * back to OTHER; null input gives null. Example: "abc" fails parseInt, has no map entry, and
	 * so gives OTHER. A number for which getInstanceFromInt returns null also goes on to the map
	 * lookup.
	 */
	private IndexingFailureCode getFailureCode(String fc) {
		IndexingFailureCode ifc = null;
		
		if (fc == null) {
			return null;
		}
		
		try {
			int v = Integer.parseInt(fc);
			ifc = IndexingFailureCode.getInstanceFromInt(v);
			if (ifc != null) {
				return ifc;
			}
		} catch (NumberFormatException nfe) {
			// it wasn't a number
		}

		ifc = indexCodeMap.get(fc);
		
		
		
		
		return ( (ifc != null) ? ifc : IndexingFailureCode.OTHER);
	}
	
	/**
	 * Builds one action map from the default action name, the MIME type, and parallel lists of
	 * extensions and override names paired by position. Extensions are lower-cased, as in
	 * getExtensionMap.
	 */
	private void getMimeTypeActionMap () throws XMLStreamException {
		String actionName = "";
		String mimeType = "";
		ArrayList<String> extensions = new ArrayList<String>();
		ArrayList<String> actionNames = new ArrayList<String>();
		
		while (!done) {
            int event = parser.next();

            if (event == XMLStreamConstants.END_DOCUMENT) {
                done = true;
                break;

            } else if (event == XMLStreamConstants.START_ELEMENT) {
                if (parser.getLocalName().equals(NODE_ACTION_NAME)) {
                	event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	actionName = parser.getText();
                    }
                
                } else if (parser.getLocalName().equals(NODE_MIME_TYPE)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	mimeType = parser.getText();
                    }
                  
                } else if (parser.getLocalName().equals(NODE_EXTENSION)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	extensions.add(parser.getText().toLowerCase());
                    }
                } else if (parser.getLocalName().equals(NODE_EXTENSION_ACTION_NAME)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	actionNames.add(parser.getText());
                    }
                }
                
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (parser.getLocalName().equals(NODE_MIME_TYPE_ACTION_MAP)) {
                	MimeTypeAction.MimeTypeActionMap am = new MimeTypeAction.MimeTypeActionMap(mimeType, actionName);
                	// Overrides are added only when both lists have the same non-zero length; two
                	// extensions with one name add none, leaving only the default action. Example:
                	// extensions doc, dot with names a, b give doc to a and dot to b.
                	if (!actionNames.isEmpty() && actionNames.size() == extensions.size()) {
                		for (int lp = 0; lp < actionNames.size(); lp++ ) {
                			am.addExtensionMap(extensions.get(lp), actionNames.get(lp));
                		}
                		
                	}
                	// Stored under the MIME type, so a map with no mimeType child is kept under
                	// the empty string.
                	mimeTypeActionMap.put(mimeType, am);
                    break;
                }
            }
		}		
	}
	
	/**
	 * Reads one extension and MIME type pair; a repeated child overwrites the earlier value, and a
	 * missing child leaves the empty string as key or value.
	 */
	private void getExtensionMap () throws XMLStreamException {
		String extension = "";
		String mimeType ="";
		while (!done) {
            int event = parser.next();
            if (event == XMLStreamConstants.END_DOCUMENT) {
                done = true;
                break;

            } else if (event == XMLStreamConstants.START_ELEMENT) {
                if (parser.getLocalName().equals(NODE_EXTENSION)) {
                	event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	extension = parser.getText().toLowerCase();
                    }
                
                } else if (parser.getLocalName().equals(NODE_MIME_TYPE)) {
                    event = parser.next();
                    if (event == XMLStreamConstants.CHARACTERS) {
                    	mimeType = parser.getText();
                    }
                  
                }
                
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (parser.getLocalName().equals(NODE_EXTENSION_MAP)) {
                	extensionMap.put(extension, mimeType);
                    break;
                }
            }
		}
	}
	
}
