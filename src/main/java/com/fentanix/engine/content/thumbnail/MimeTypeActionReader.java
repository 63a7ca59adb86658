/*
 * Loads the thumbnail MIME-type action configuration from an XML stream, then picks the action to
 * apply to a file from its recognized MIME type and its extension. parseConfig creates a StAX
 * reader, and init walks its events, handing each mimeTypeAction, mimeTypeActionMap and
 * extensionMap section to its own reader method. All of these share the parser and the done flag,
 * which ends every loop once the document ends. Actions must appear before the maps that name
 * them, because maps look up actions by name as they are read. determineMimeTypeAction later reads
 * the filled maps and sets the chosen action on the result.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.engine.content.thumbnail.MimeTypeAction.MimeTypeActionCode;
import com.fentanix.engine.content.thumbnail.MimeTypeAction.MimeTypeActionMap;
import com.fentanix.engine.persist.MimeTypeToFileExtMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MimeTypeActionReader {
	
	/**
	 * Actions keyed by action name; a later action with the same name replaces the earlier one.
	 */
	HashMap<String, MimeTypeAction> actions = new HashMap<String, MimeTypeAction>();
	/**
	 * Fallback used when the recognized MIME type has no map; its handler class is set from the
	 * last action read whose action code is SUPPORTED.
	 */
	MimeTypeAction defaultAction = new MimeTypeAction("default");
	/**
	 * Lower-cased, trimmed file extension to MIME type, filled only from extensionMap sections
	 * found outside any mimeTypeActionMap.
	 */
	HashMap<String, String> extensionMap = new HashMap<String, String>();
	/**
	 * MIME type to its action map; a second map for the same MIME type replaces the first.
	 */
	HashMap<String, MimeTypeActionMap> mimeTypeActionMap = new HashMap<String, MimeTypeActionMap>();
	String defaultActionHandler = null;
	
	final static String NODE_ACTION_NAME = "actionName";
	final static String NODE_MIME_TYPE_ACTION = "mimeTypeAction";
	final static String NODE_MIME_TYPE_ACTIONS = "mimeTypeActions";
	final static String NODE_MIME_TYPE = "mimeType";
	final static String NODE_MIME_TYPE_ACTION_MAP = "mimeTypeActionMap";
	final static String NODE_MIME_TYPE_ACTION_MAPS = "mimeTypeActionMaps";
	final static String NODE_MIME_ACTION_CONFIG = "mimeactionsconfig";	
	final static String NODE_EXTENSION_MAP = "extensionMap";
	final static String NODE_EXTENSION = "extension";
	final static String NODE_EXTENSION_ACTION_NAME = "extensionActionName";
	final static String NODE_ACTION_HANDLER = "actionHandler";
	final static String NODE_EXTENSION_ACTION_HANDLER = "extensionActionHandler";
	
	
	/**
	 * Returns null when no top-level extensionMap listed the extension; keys are lower-cased, so a
	 * mixed-case extension finds nothing.
	 */
	String findMimeType(String extension){
		return this.extensionMap.get(extension);		
	}

	/**
	 * Sets on mimeRes the global default action when the recognized type has no map, the map's
	 * default when the extension has no override, and otherwise the override. For example, if the
	 * recognized type overrides extension x with an action that has no handler, and x maps to
	 * another type whose default action has a handler, the file is processed as that other type
	 * with that type's default action.
	 */
	void determineMimeTypeAction(ThumbnailMimeTypeResult mimeRes, String extension){
		MimeTypeAction action = this.defaultAction;
		
		String mimeType = mimeRes.getRecognizedMimeType();
		
		MimeTypeActionMap am = this.mimeTypeActionMap.get(mimeType);
		
		if(am != null){
			MimeTypeAction overRide = am.getActionFromExtension(extension);
			if(overRide != null){
				// check the ovveride extension mapping only when the mimetype has been detected by recognizer
				if(mimeRes.isDetectedByRecognizer()){	
					// The extension's own MIME type is looked up first in the configured extension
					// map, then in the shared extension table.
					String extMime = this.findMimeType(extension);
					if(extMime == null){
						extMime = MimeTypeToFileExtMap.getMimeTypeFromFileExt(extension);
						// "application/octet-stream" from the default extension mapping is too
						// generic to be useful here, so it is treated as no mapping at all
						if(extMime != null && extMime.equals("application/octet-stream")){
							extMime = null;
						}
					}
					if(extMime != null){
						// The file is marked as processed under the extension's MIME type even
						// when the override action itself is kept.
						mimeRes.setProcessedAsMimeType(extMime);
						if(!(overRide.getActionHandlerClass() != null && overRide.getActionHandlerClass().trim().length() > 0)){
							// When this is true, the override action handler is not defined, therefore 
							// the default action of the mime type mapped to the extension is used
							// if it has a handler.
							MimeTypeActionMap amBaseOnProcessMime = this.mimeTypeActionMap.get(extMime);
							if(amBaseOnProcessMime != null){
								MimeTypeAction actionBasedOnMime = this.mimeTypeActionMap.get(extMime).getDefaultMimeTypeAction();
								if(actionBasedOnMime != null && actionBasedOnMime.getActionHandlerClass() != null 
										&& actionBasedOnMime.getActionHandlerClass().trim().length() > 0){
									overRide = actionBasedOnMime;
								}
							}
						}
					}
				}				
				// The override is used even when the type was not detected by the recognizer or
				// the extension resolved to no MIME type.
				action = overRide;
			}else{
				action = am.getDefaultMimeTypeAction(); 
			}
		}
		
		mimeRes.setMimeTypeAction(action);
	}
	
	/**
	 * Shared by init and the section readers; once it is set by END_DOCUMENT or by the closing
	 * mimeactionsconfig element, every loop stops.
	 */
	boolean done = false;
	
	InputStream inputStream;
	
	XMLInputFactory factory = XMLInputFactory.newInstance();
	XMLStreamReader parser;			
	
	/**
	 * The reader takes over the stream: parseConfig closes it whether parsing succeeds or fails.
	 */
	MimeTypeActionReader(InputStream is){
		this.inputStream = is;
	}

	void parseConfig() throws XMLStreamException, IOException{
		// Set before the reader is created so that it applies to that reader.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try{
			this.parser = factory.createXMLStreamReader(inputStream);
			init();
		}finally{
			// If creating the parser failed, only the stream is closed, because close would
			// dereference the null parser.
			if(this.parser != null){
				this.close();
			}else{
				this.inputStream.close();
			}
		}
	}
	
    public void close() throws XMLStreamException, IOException {
    	this.parser.close();
    	this.inputStream.close();
    }
    
	private void init() throws XMLStreamException{
		while(done == false){
			int event = parser.next();
			if(event == XMLStreamConstants.END_DOCUMENT){
				this.done = true;
				break;
		    }
		    if (event == XMLStreamConstants.START_ELEMENT) {
		    	if(parser.getLocalName().equals(NODE_MIME_TYPE_ACTION)){
		    		// A section is read only when its start tag is directly followed by character
		    		// data, such as the whitespace before its first child. Otherwise the outer
		    		// loop moves on, and it does not handle the section's children.
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			getMimeTypeAction();
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_MIME_TYPE_ACTION_MAP)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			getMimeTypeActionMap();
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_EXTENSION_MAP)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			getExtensionMap();
		    		}			    		
		    	}
		    }else if(event == XMLStreamConstants.END_ELEMENT) {
		    	if(parser.getLocalName().equals(NODE_MIME_ACTION_CONFIG)){
		    		this.done = true;
		    		break;
		    	}
		    }
		}
		
	}
	
	/**
	 * Collects the name and handler of one action until its closing tag, then stores it; a missing
	 * name stays empty and a missing handler stays null.
	 */
	private void getMimeTypeAction() throws XMLStreamException{
		String actionName = "";
		String actionHandler = null;
		
		while(this.done != true){
			int event = parser.next();
			if(event == XMLStreamConstants.END_DOCUMENT){
				done = true;
				break;
		    }
			
			if (event == XMLStreamConstants.START_ELEMENT) {
				if(parser.getLocalName().equals(NODE_ACTION_NAME)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			actionName = parser.getText();		    		
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_ACTION_HANDLER)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			actionHandler = parser.getText();		    		
		    		}			    		
		    	}
			}
			else if(event == XMLStreamConstants.END_ELEMENT ){
				if(parser.getLocalName().equals(NODE_MIME_TYPE_ACTION)){
					MimeTypeAction mAct = new MimeTypeAction(actionName, actionHandler);
					this.actions.put(actionName, mAct);	
					// Each SUPPORTED action overwrites the default action's handler, so the last
					// one read wins.
					if(MimeTypeActionCode.SUPPORTED.equals(mAct.getActionCode())){
						defaultActionHandler = actionHandler;
						defaultAction.setActionHandlerClass(defaultActionHandler);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Reads one map: its MIME type, its default action, and three parallel lists holding the
	 * extensions, action name and handler of each nested extensionMap.
	 */
	private void getMimeTypeActionMap() throws XMLStreamException{
		
		String actionName = "";
		String mimeType = "";
		String actionHandler = "";
		ArrayList<String> extensions = new ArrayList<String>();
		ArrayList<String> actionNames = new ArrayList<String>();		
		String extensionActionHandler = "";
		ArrayList<String> extensionActionHandlers = new ArrayList<String>();
		
		while(this.done != true){
			int event = parser.next();
			if(event == XMLStreamConstants.END_DOCUMENT){
				done = true;
				break;
		    }
			
			if (event == XMLStreamConstants.START_ELEMENT) {
				if(parser.getLocalName().equals(NODE_ACTION_NAME)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			actionName = parser.getText();		    		
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_MIME_TYPE)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			mimeType = parser.getText();		    		
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_ACTION_HANDLER)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			actionHandler = parser.getText();		    		
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_EXTENSION)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			extensions.add(parser.getText().toLowerCase());	    		
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_EXTENSION_ACTION_NAME)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {		    		
		    			actionNames.add(parser.getText());
		    		}			    		
		    	}
				else if(parser.getLocalName().equals(NODE_EXTENSION_ACTION_HANDLER)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			extensionActionHandler = parser.getText();		    		
		    		}			    		
		    	}
			}
			else if(event == XMLStreamConstants.END_ELEMENT ){
				if(parser.getLocalName().equals(NODE_EXTENSION_MAP)){
					// A handler is added for every nested extensionMap, empty when absent, which
					// keeps this list aligned with the extensionMap count.
					extensionActionHandlers.add(extensionActionHandler);
					extensionActionHandler = "";
				}				
				else if(parser.getLocalName().equals(NODE_MIME_TYPE_ACTION_MAP)){
					MimeTypeAction defaultAction = null;
					// Without its own handler, the default action is the previously read action of
					// that name, or null if no such action was read.
					if(actionHandler == null || actionHandler.trim().length() == 0){
						defaultAction = actions.get(actionName);
					}
					else{
						defaultAction = new MimeTypeAction(actionName, actionHandler);
					}
					
					MimeTypeActionMap am = new MimeTypeActionMap(actionName, defaultAction);
					// Overrides are added only when every nested extensionMap supplied both an
					// extension and an action name. For example, two extensionMaps where one lacks
					// extensionActionName give list sizes 2, 1 and 2, so no overrides are added
					// and only the default action remains.
					if(!actionNames.isEmpty() 
							&& actionNames.size() == extensions.size() 
							&& actionNames.size() == extensionActionHandlers.size()){
						for(int lp=0; lp < actionNames.size(); lp ++){
							String extensionStr = extensions.get(lp);
							// A comma-separated entry such as "jpg, jpeg" maps each trimmed
							// extension to the same action.
							String[] extensionArray = extensionStr.split(",");

							String extActionName = actionNames.get(lp);
							String extActionHanlder = extensionActionHandlers.get(lp);
							
							MimeTypeAction extAction = null;
							
							if(extActionHanlder == null || extActionHanlder.trim().length() == 0){
								extAction = actions.get(extActionName);
							}else{
								extAction = new MimeTypeAction(extActionName, extActionHanlder);
							}
							
							for(String ext: extensionArray){
								am.addExtensionMap(ext.trim(), extAction);
							}
						}
					}
					this.mimeTypeActionMap.put(mimeType, am);
					break;
				}
			}
		}
	}
	
	/**
	 * Reads one top-level extensionMap. The extension list is lower-cased and split on commas, and
	 * each entry points to the section's MIME type, replacing any earlier entry for that
	 * extension.
	 */
	private void getExtensionMap() throws XMLStreamException{
		
		String mimeType = "";
		String extensionStr = "";
		
		while(this.done != true){
			int event = parser.next();
			if(event == XMLStreamConstants.END_DOCUMENT){
				done = true;
				break;
		    }
			
			if (event == XMLStreamConstants.START_ELEMENT) {
				if(parser.getLocalName().equals(NODE_EXTENSION)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			extensionStr = parser.getText().toLowerCase();
		    		}			    		
		    	}else if(parser.getLocalName().equals(NODE_MIME_TYPE)){
		    		event = parser.next();
		    		if (event == XMLStreamConstants.CHARACTERS) {
		    			mimeType = parser.getText();		    		
		    		}			    		
		    	}
			}
			else if(event == XMLStreamConstants.END_ELEMENT){
				if(parser.getLocalName().equals(NODE_EXTENSION_MAP)){					
					String[] extArray = extensionStr.split(",");
					
					for(String ext: extArray){
						this.extensionMap.put(ext.trim(), mimeType);
					}					
					break;
				}
			}
		}
	}
	
	/**
	 * Lists the actions, the default handler, each MIME map with its extension overrides, and the
	 * extension map, each in hash map iteration order.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Thumbnail Mime Type Action Configuration:\n");
		sb.append("Actions: \n");
		int i = 1;
		for(String an: this.actions.keySet()){
			sb.append("\t" + i + ". " + this.actions.get(an) + "\n");
			i ++;
		}
		sb.append("Default Action Handler: ");
		sb.append(this.defaultActionHandler);
		sb.append("\n");
		i = 1;
		sb.append("Mime Type Action Map:\n");
		for(String mime: this.mimeTypeActionMap.keySet()){
			MimeTypeActionMap maMap = this.mimeTypeActionMap.get(mime);
			sb.append("\t" + i + ". " );
			sb.append("Mime Type = " + mime);
			sb.append("\n");		
			sb.append("\t   " + maMap.getDefaultMimeTypeAction());
			sb.append("\n");			
			Map<String, MimeTypeAction> extMap = maMap.getExteionMap();
			if(extMap != null && extMap.size() >= 1){
				sb.append("\t   Extension Map:\n");
				int j = 1;
				for(Map.Entry<String, MimeTypeAction> entry: extMap.entrySet()){
					sb.append("\t   " + j + ". ");
					sb.append(entry.getKey());
					sb.append("==>");
					sb.append(entry.getValue());
					sb.append("\n");
					j++;
				}
			}
			i ++;			
		}
		sb.append("Extension Map:\n");
		i = 1;
		for(String ext: this.extensionMap.keySet()){
			sb.append("\t" + i + ". ");
			sb.append(ext);
			sb.append("==>");
			sb.append(this.extensionMap.get(ext));
			sb.append("\n");
			i ++;
		}
		
		return sb.toString();		
	}
			
}
