/*
 * Turns a pair of source object class name and event class name into an integer event type, gives
 * each type a readable name, and offers predicates that test a type code. The static block fills
 * classMap with four inner maps, one per object class, and each inner map holds that class's event
 * class names; getEventType walks both levels, and isSupportedEvent wraps that lookup with detail
 * tracing. All tables are static and filled once when the class loads; none of the shown methods
 * change them afterwards. Only codes stored in an inner map can come back from getEventType, so
 * DOCUMENT_CREATE_EVENT_TYPE (0), for example, is declared but never returned.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;

import java.util.HashMap;

public class NotificationEvents {
	
	/**
	 * Names only some codes; getEventTypeStringRepresentation falls back to the bare number for
	 * the others.
	 */
	private static HashMap<Integer, String> eventTypeToString = new HashMap<Integer, String>();
	
	private static PropertyFilter pf = new PropertyFilter();
	
	//Current Event Types
	public static final int DOCUMENT_CREATE_EVENT_TYPE = 0;
	public static final int DOCUMENT_DELETE_EVENT_TYPE = 1;
	public static final int DOCUMENT_UPDATE_EVENT_TYPE = 2;
	public static final int DOCUMENT_SHARE_EVENT_TYPE = 3;
	
	public static final int DOCUMENT_CHECKOUT_EVENT_TYPE = 4;
	public static final int DOCUMENT_CHECKIN_EVENT_TYPE = 5;
	public static final int DOCUMENT_UNSHARE_EVENT_TYPE = 6;

	public static final int TAG_CREATE_EVENT_TYPE = 10;
	public static final int TAG_DELETE_EVENT_TYPE = 11;
	public static final int RECOMMENDATION_CREATE_EVENT_TYPE = 20;
	public static final int RECOMMENDATION_DELETE_EVENT_TYPE = 21;
	public static final int DOCUMENT_COMMENT_CREATE_EVENT_TYPE = 30;
	public static final int DOCUMENT_COMMENT_DELETE_EVENT_TYPE = 31;
	public static final int DOCUMENT_COMMENT_UPDATE_EVENT_TYPE = 32;
	public static final int DOCUMENT_FILED_EVENT_TYPE = 40;
	public static final int DOCUMENT_UNFILED_EVENT_TYPE = 41;
	public static final int VERSION_SERIES_DELETE_EVENT_TYPE = 61;
	public static final int VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE = 62;
	public static final int VERSION_SERIES_RECOVER_EVENT_TYPE = 63;
	
	public static final int FOLDER_CREATE_EVENT_TYPE = 70;
	public static final int FOLDER_DELETE_EVENT_TYPE = 71;
	public static final int FOLDER_UPDATE_EVENT_TYPE = 72;
	public static final int FOLDER_SHARE_EVENT_TYPE = 73;
	public static final int FOLDER_UNSHARE_EVENT_TYPE = 74;

	//Current Class Types
	public static final int DOCUMENT_CLASS_TYPE = DOCUMENT_CREATE_EVENT_TYPE;
	
	public static final int TAG_CLASS_TYPE = TAG_CREATE_EVENT_TYPE;
	public static final int RECOMMENDATION_CLASS_TYPE = RECOMMENDATION_CREATE_EVENT_TYPE;
	public static final int DOCUMENT_COMMENT_CLASS_TYPE = DOCUMENT_COMMENT_CREATE_EVENT_TYPE;
	public static final int DRCR_CLASS_TYPE = DOCUMENT_FILED_EVENT_TYPE;
	public static final int FOLLOWER_CLASS_TYPE = 50;
	public static final int VERSION_SERIES_CLASS_TYPE = 60;

	public static final int FOLDER_CLASS_TYPE = FOLDER_CREATE_EVENT_TYPE;

	/**
	 * Keys must match the source object class name exactly, with the same case; a class name that
	 * is not a key makes getEventType return null.
	 */
	private static HashMap<String, HashMap> classMap = new HashMap<String, HashMap>();
	
	private static HashMap<String, Integer> docEvents = new HashMap<String, Integer>(); 
	/**
	 * The two-level lookup is needed because one event class name means different things per
	 * object class: "CreationEvent" gives 40 under this map but 70 under folderEvents.
	 */
	private static HashMap<String, Integer> drcrEvents = new HashMap<String, Integer>(); 
	private static HashMap<String, Integer> versionSeriesEvents = new HashMap<String, Integer>();
	
	private static HashMap<String, Integer> folderEvents = new HashMap<String, Integer>();

	static {
		classMap.put("Document", docEvents);
		classMap.put("DynamicReferentialContainmentRelationship", drcrEvents);
		classMap.put("VersionSeries", versionSeriesEvents);
		classMap.put("Folder", folderEvents);

		pf.addIncludeProperty(1, null, Boolean.TRUE, "Id MajorVersionNumber LastModifier VersionSeries MinorVersionNumber", null);

		docEvents.put("UpdateEvent", NotificationEvents.DOCUMENT_UPDATE_EVENT_TYPE);
		docEvents.put("CheckoutEvent", NotificationEvents.DOCUMENT_CHECKOUT_EVENT_TYPE);
		docEvents.put("CheckinEvent", NotificationEvents.DOCUMENT_CHECKIN_EVENT_TYPE);
		
		drcrEvents.put("CreationEvent", NotificationEvents.DOCUMENT_FILED_EVENT_TYPE);
		
		versionSeriesEvents.put("DeletionEvent", NotificationEvents.VERSION_SERIES_DELETE_EVENT_TYPE);
		versionSeriesEvents.put("CmMarkForDeletionEvent", NotificationEvents.VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE);
		versionSeriesEvents.put("CmRecoverEvent", NotificationEvents.VERSION_SERIES_RECOVER_EVENT_TYPE);
		
		folderEvents.put("CreationEvent", NotificationEvents.FOLDER_CREATE_EVENT_TYPE);
		folderEvents.put("DeletionEvent", NotificationEvents.FOLDER_DELETE_EVENT_TYPE);
		folderEvents.put("UpdateEvent", NotificationEvents.FOLDER_UPDATE_EVENT_TYPE);
		
		eventTypeToString.put(NotificationEvents.DOCUMENT_DELETE_EVENT_TYPE, "document_delete");
		eventTypeToString.put(NotificationEvents.DOCUMENT_UPDATE_EVENT_TYPE, "document_update");
		eventTypeToString.put(NotificationEvents.DOCUMENT_CHECKOUT_EVENT_TYPE, "document_checkout");
		eventTypeToString.put(NotificationEvents.DOCUMENT_CHECKIN_EVENT_TYPE, "document_checkin");
		eventTypeToString.put(NotificationEvents.DOCUMENT_FILED_EVENT_TYPE, "document_filed_in_teamspace");
		
		eventTypeToString.put(NotificationEvents.VERSION_SERIES_DELETE_EVENT_TYPE, "version_series_deleted");
		eventTypeToString.put(NotificationEvents.VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE, "version_series_mark_for_deleted");
		eventTypeToString.put(NotificationEvents.VERSION_SERIES_RECOVER_EVENT_TYPE, "version_series_recover");

		eventTypeToString.put(NotificationEvents.FOLDER_CREATE_EVENT_TYPE, "folder_create");
		eventTypeToString.put(NotificationEvents.FOLDER_UPDATE_EVENT_TYPE, "folder_update");
		eventTypeToString.put(NotificationEvents.FOLDER_DELETE_EVENT_TYPE, "folder_delete");

	}
	
	/**
	 * Returns null when either name is unknown. For example, ("Folder", "UpdateEvent") gives 72,
	 * while ("Document", "CreationEvent") gives null because docEvents has no such key.
	 */
	public static Integer getEventType(String sourceObjectClassName, String eventClassName) {
		Integer eventType = null;
		
		HashMap<String, Integer> eventMap = classMap.get(sourceObjectClassName);
		
		if(eventMap!=null)
			eventType = eventMap.get(eventClassName);
		
		return eventType;
	}
	
	/**
	 * True exactly when getEventType finds a code. The trace message is built only when detail
	 * tracing is on, so unsupported pairs cost no string building otherwise.
	 */
	public static boolean isSupportedEvent(String sourceObjectClassName, String eventClassName) {
		Integer intval = getEventType(sourceObjectClassName, eventClassName);
		
		HandlerCallContext hcc = HandlerCallContext.getInstance();

		if (intval==null){
				
				if (hcc.isDetailTraceEnabled()) {
					hcc.traceDetail(" Notifications: Ignore unsupported class and event pair, class = "+ 
							sourceObjectClassName + ", event = "+eventClassName);
				}
				
				return false;
		}
		
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail(" Notifications: Supported class and event pair, class = "+ 
							sourceObjectClassName + ", event = "+eventClassName);
		}
		return true;
	}
	
	/**
	 * A null type gives null; a named code gives its name, as 2 gives "document_update"; an
	 * unnamed code gives its decimal form, as 10 gives "10".
	 */
	public static String getEventTypeStringRepresentation(Integer eventType) {
		String value = null;
		if (eventType != null) {
			value = eventTypeToString.get(eventType);
			
			if (value == null)
				value = String.valueOf(eventType.intValue());
		}
	
		return value;
	}
	
	/**
	 * Each predicate below throws ClbRuntimeException with NOTIFICATION_UNEXPECTED_EXCEPTION on
	 * null instead of failing on the unboxing, so callers must pass a looked-up code.
	 */
	public static boolean isCheckinEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.DOCUMENT_CHECKIN_EVENT_TYPE);
	}
	
	public static boolean isVersionSeriesHardDelete(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.VERSION_SERIES_DELETE_EVENT_TYPE);
	}
	
	public static boolean isDocumentUpdate(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.DOCUMENT_UPDATE_EVENT_TYPE);
	}
	public static boolean isCheckoutEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.DOCUMENT_CHECKOUT_EVENT_TYPE);
	}
	/**
	 * Covers create, delete and update (70, 71, 72) only; the share and unshare codes 73 and 74
	 * give false.
	 */
	public static boolean isFolderEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.FOLDER_UPDATE_EVENT_TYPE || eventType.intValue() == NotificationEvents.FOLDER_CREATE_EVENT_TYPE || eventType.intValue()==NotificationEvents.FOLDER_DELETE_EVENT_TYPE);
	}
	public static boolean isFolderCreateEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.FOLDER_CREATE_EVENT_TYPE);
	}
	/**
	 * Also counts the version series hard delete (61) as a document event, but not mark for delete
	 * (62), recover (63) or filing (40).
	 */
	public static boolean isDocumentEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (
				eventType.intValue() == NotificationEvents.DOCUMENT_UPDATE_EVENT_TYPE ||
				eventType.intValue() == NotificationEvents.DOCUMENT_CHECKOUT_EVENT_TYPE ||
				eventType.intValue() == NotificationEvents.DOCUMENT_DELETE_EVENT_TYPE ||
				eventType.intValue() == NotificationEvents.DOCUMENT_CHECKIN_EVENT_TYPE ||
				eventType.intValue() == NotificationEvents.VERSION_SERIES_DELETE_EVENT_TYPE
				);
	}
	
	/**
	 * Only the filing code 40 counts, since that is the one code drcrEvents holds.
	 */
	public static boolean isDRCREvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.DOCUMENT_FILED_EVENT_TYPE);
	}
	
	public static  boolean isFolderDeleteEvent(Integer eventType) {
		if (eventType == null) 
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		return (eventType.intValue() == NotificationEvents.FOLDER_DELETE_EVENT_TYPE);
	}
}
