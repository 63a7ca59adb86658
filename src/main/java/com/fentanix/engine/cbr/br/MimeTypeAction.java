/*
 * Holds how one kind of file is handled: an action name, whether text can be extracted, and the
 * failure code to report; the nested map links a MIME type to an action name, with per-extension
 * overrides.
 */
package com.fentanix.engine.cbr.br;

import com.fentanix.api.constants.IndexingFailureCode;

import java.util.HashMap;

/**
 * Controls the handling of a type of file
 *
 */
public class MimeTypeAction {
	private String actionName;
	private boolean canExtractText;
	/**
	 * May be null, as it is for the reader's default action.
	 */
	private IndexingFailureCode reportAs;
	

	
	MimeTypeAction (String actionName, boolean canExtractText, IndexingFailureCode reportAs) {
		this.actionName = actionName;
		this.canExtractText = canExtractText;
		this.reportAs = reportAs;
	}
	
	public String getActionName() {
		return actionName;
	}

	public boolean canExtractText() {
		return canExtractText;
	}

	public IndexingFailureCode reportAs() {
		return reportAs;
	}
	
	/**
	 * Maps a mime type to an action name, with optional per-extension overrides.
	 */
	public static class MimeTypeActionMap {
		private String mimeType;
		private String actionName;
		/**
		 * Extension to action name; an extension with no entry yields null from
		 * getActionFromExtension, and findActionName then keeps actionName.
		 */
		private HashMap<String, String> extensionMap = new HashMap<String,String>();
		MimeTypeActionMap (String mimeType, String actionName) {
			this.mimeType = mimeType;
			this.actionName = actionName;
		}
		public String getMimeType() {
			return this.mimeType;
		}
		
		public String getActionName() {
			return this.actionName;
		}
		
		public void addExtensionMap(String extension, String actionName) {
			extensionMap.put(extension,  actionName);
		}
		
		public String getActionFromExtension(String extension) {
			return extensionMap.get(extension);
		}
	}
}
