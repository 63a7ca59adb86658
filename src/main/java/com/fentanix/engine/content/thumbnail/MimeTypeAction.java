package com.fentanix.engine.content.thumbnail;

import java.util.HashMap;
import java.util.Map;

/**
 * Data Structure for merging mime type action list and mime type extension
 * list.
 */
public class MimeTypeAction {
	/*
	 * supported, unsupported, and supportedNoGeneration are the recognized
	 * action names.
	 */
	private static final String SUPPORTED_ACTION_STR = "supported";
	/**
	 * Action names are matched exactly and case-sensitively.
	 */
	private static final String UNSUPPORTED_ACTION_STR = "unsupported";
	private static final String SUPPORT_BUT_FILTERED_ACTION_STR = "supportedNoGeneration";

	private String actionName;
	private MimeTypeActionCode actionCode = null;
	private String actionHandlerClass = null;

	MimeTypeAction(String actionName) {
		this(actionName, null);
	}

	MimeTypeAction(String actionName, String actionHandlerClass) {
		this.actionName = actionName;
		// This must run before the check below, because the check reads actionCode.
		setActionCodeFromName();

		// A handler class is kept only for supported actions. For unsupported and filtered actions
		// it stays null.
		if (MimeTypeActionCode.SUPPORTED.equals(this.actionCode)) {
			this.actionHandlerClass = actionHandlerClass;
		}
	}

	public String getActionName() {
		return actionName;
	}

	public MimeTypeActionCode getActionCode() {
		return actionCode;
	}

	// Unknown action names are treated as supported
	private void setActionCodeFromName() {
		if (SUPPORTED_ACTION_STR.equals(this.actionName)) {
			this.actionCode = MimeTypeActionCode.SUPPORTED;
		} else if (UNSUPPORTED_ACTION_STR.equals(this.actionName)) {
			this.actionCode = MimeTypeActionCode.UNSUPPORTED;
		} else if (SUPPORT_BUT_FILTERED_ACTION_STR.equals(this.actionName)) {
			this.actionCode = MimeTypeActionCode.FILTERED;
		} else {
			// Unknown or null names become SUPPORTED, while actionName keeps the string as given.
			this.actionCode = MimeTypeActionCode.SUPPORTED;
		}
	}

	/**
	 * Get action handler for the action
	 * 
	 * @return action handler, null if none is set
	 */
	String getActionHandlerClass() {
		return actionHandlerClass;
	}

	/**
	 * Set action handler class; only applied to supported actions
	 * 
	 * @param actionHandlerClass
	 *            the actionHandlerClass to set
	 */
	void setActionHandlerClass(String actionHandlerClass) {
		// Calls made on non-supported actions are ignored.
		if (MimeTypeActionCode.SUPPORTED.equals(actionCode)) {
			this.actionHandlerClass = actionHandlerClass;
		}
	}

	/**
	 * Maps extensions to actions, with a separate default action. Keys match exactly, and adding a
	 * duplicate extension replaces its earlier action.
	 */
	static class MimeTypeActionMap {
		private String actionName;
		private HashMap<String, MimeTypeAction> extensionMap = 
			new HashMap<String, MimeTypeAction>();
		private MimeTypeAction defaultMimeTypeAction;

		MimeTypeActionMap(String actionName, MimeTypeAction defaultAction) {
			this.actionName = actionName;
			this.defaultMimeTypeAction = defaultAction;
		}

		public MimeTypeAction getDefaultMimeTypeAction() {
			return this.defaultMimeTypeAction;
		}

		public String getActionName() {
			return this.actionName;
		}

		public void addExtensionMap(String extension, MimeTypeAction extAction) {
			this.extensionMap.put(extension, extAction);
		}

		public MimeTypeAction getActionFromExtension(String extension) {
			// Returns null for an extension that was never added. The default action is not
			// substituted.
			return this.extensionMap.get(extension);
		}

		/**
		 * Get current extension map
		 * 
		 * @return the extension map
		 */
		Map<String, MimeTypeAction> getExteionMap() {
			// Returns the live map, so changes made through it alter this object.
			return this.extensionMap;
		}

		/**
		 * Generate string representation for this object.
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.defaultMimeTypeAction);
			sb.append("\n");
			sb.append("Extension Map: \n");
			int i = 1;
			// HashMap order is unspecified, so the numbering can differ between runs.
			for (String ext : this.extensionMap.keySet()) {
				sb.append("\t" + i + ". ");
				sb.append(ext);
				sb.append("==>");
				sb.append(this.extensionMap.get(ext));
				sb.append("\n");
				i++;
			}
			return sb.toString();
		}
	}


	/**
	 * Generate string representation for this object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Action Name=");
		sb.append(this.actionName);
		sb.append(", Action Code=");
		sb.append(this.actionCode);
		if (MimeTypeActionCode.SUPPORTED.equals(this.actionCode)) {
			sb.append(", Action Handler=");
			// A null or blank handler is shown as "Default".
			if (this.actionHandlerClass == null || this.actionHandlerClass.trim().length() == 0) {
				sb.append("Default");
			} else {
				sb.append(this.actionHandlerClass);
			}
		}
		return sb.toString();
	}
	
	enum MimeTypeActionCode {
		SUPPORTED, UNSUPPORTED, FILTERED
	}
}
