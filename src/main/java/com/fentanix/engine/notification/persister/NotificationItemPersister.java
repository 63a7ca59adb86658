package com.fentanix.engine.notification.persister;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.sweep.CmDisposalPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.NotificationDocumentInfo;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationFolderInfo;
import com.fentanix.engine.notification.impl.NotificationInterestPair;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each event yields one ClbNotificationItem per interest pair. Each item's permissions come only
 * from that pair's grantees and denied lists, plus an entry for the disposal policy owner.
 */
public class NotificationItemPersister
{
	/**
	 * Creates one or more ClbNotificationItem objects for the specified notification event info.
	 * There is one ClbNotificationItem for each subscriber that has an interest in the event.
	 * 
	 * @param os			ObjectStore whose notification tables are being updated
	 * @param eventInfoList	List of NotificationEventInfo objects containing the event details
	 */
	public static void persist(ObjectStore os, ArrayList<NotificationEventInfo> eventInfoList)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();

		// The whole list is traced before any item is created, so the trace shows every event even
		// if saving fails partway through.
		if (hcc.isDetailTraceEnabled())
		{
			hcc.traceDetail(" Notifications: NotificationItemPersister.persist() events:");

			Iterator<NotificationEventInfo> it = eventInfoList.iterator();
			while (it.hasNext())
			{
				NotificationEventInfo eventInfo = it.next();
				hcc.traceDetail("    " + eventInfo.toString());
			}
		}

		// Events are handled in list order. An event of none of the three kinds throws at the end
		// of this loop, and items already saved for earlier events in this call are not undone
		// here.
		Iterator<NotificationEventInfo> it = eventInfoList.iterator();
		while (it.hasNext())
		{
			NotificationEventInfo eventInfo = it.next();

			ArrayList<NotificationInterestPair> interestList = eventInfo.getInterestPairList();

			// The checks run in this order, so an event type that reports more than one kind takes
			// the first matching branch.
			if (eventInfo.getEventType().isFolderEvent())
			{
				NotificationFolderInfo folderInfo = eventInfo.getFolder();
				createFolderEventNotificationItem(os, folderInfo, interestList);
			}
			else if (eventInfo.getEventType().isDocumentEvent())
			{
				NotificationDocumentInfo documentInfo = eventInfo.getDocument();
				createDocumentEventNotificationItems(os, documentInfo, interestList);
			}
			else if (eventInfo.getEventType().isDRCREvent())
			{
				NotificationDocumentInfo documentInfo = eventInfo.getDocument();
				createDRCREventNotificationItems(os, documentInfo, interestList);				
			}
			else
			{				
				throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_INVALID_EVENT_TYPE, new Object [] {eventInfo.getEventType()});
			}
		}
	}
	
	
	/**
	 * Creates ClbNotificationItem objects representing a specific Document event  
	 * 
	 * @param os				ObjectStore whose notification tables are being updated
	 * @param documentInfo		Notification document info
	 * @param interestPairList	Interests in the event
	 */
	private static void createDocumentEventNotificationItems(ObjectStore os, NotificationDocumentInfo documentInfo,
													  ArrayList<NotificationInterestPair> interestPairList)
	{		
		// The owner is looked up before the loop. If the owner is missing, this event fails before
		// any of its items is written, even when the interest list is empty.
		String itemDisposalOwner = getItemDisposalOwner(os);
		
		int size = interestPairList.size();
		CmAbstractPersistable item = null;

		/*
		** For each user/interest build an event that summarizes the event notification for that user
		*/ 
		for (int ix=0; ix<size;ix++)
		{
			NotificationInterestPair interestPair = interestPairList.get(ix);
			Id interestId = interestPair.getInterestId();

			// A new item is created per pair, so two pairs with the same interest id give two
			// items.
			item = Factory.CmAbstractPersistable.createInstance(os, "ClbNotificationItem");

			item.getProperties().putValue("ClbInterestTargetObjectId", interestId);
			item.getProperties().putValue("ClbVersionSeriesId",	 	   documentInfo.getVersionSeriesId());
			item.getProperties().putValue("ClbEventType", 		 	   documentInfo.getEventType());
			item.getProperties().putValue("ClbEventDateTime", 	 	   documentInfo.getEventDateTime());
			item.getProperties().putValue("ClbObjectId", 		 	   documentInfo.getObjectId());
			item.getProperties().putValue("ClbObjectName", 		 	   documentInfo.getObjectName());
			item.getProperties().putValue("ClbObjectClass", 	 	   documentInfo.getObjectClass());
			item.getProperties().putValue("ClbTargetId", 		 	   documentInfo.getTargetId());
			item.getProperties().putValue("ClbTargetName", 		 	   documentInfo.getTargetName());
			// Only document and DRCR items carry the version series and major/minor version.
			// Folder items leave them unset.
			item.getProperties().putValue("ClbDocumentMajorVersion",   documentInfo.getMajorVersion());
			item.getProperties().putValue("ClbDocumentMinorVersion",   documentInfo.getMinorVersion());
			item.getProperties().putValue("ClbActor", 			 	   documentInfo.getActor());

			ArrayList<String> grantees = interestPair.getGrantees();
			ArrayList<String> denied   = interestPair.getDenied();

			// Order matters here. The grantee step creates the list, and the denied entries are
			// then appended to that same list.
			AccessPermissionList apl = modifyItemSecurityForGrantees(os, grantees, itemDisposalOwner, interestPair);			
			modifyItemSecurityForDenied(os, denied, itemDisposalOwner, interestPair, apl);

			// The item's permissions are exactly this list. It is saved without refresh, so the
			// local object is not reloaded from the store.
			item.set_Permissions(apl);

			item.save(RefreshMode.NO_REFRESH);
		}
	}
	

	/**
	 * Creates a ClbNotificationItem object representing a specific FolderEvent
	 * 
	 * @param os				ObjectStore whose notification tables are being updated
	 * @param folderInfo		Notification folder info
	 * @param interestPairList	Interests in the event
	 */
	private static void createFolderEventNotificationItem(ObjectStore os, NotificationFolderInfo folderInfo, ArrayList<NotificationInterestPair> interestPairList)
	{
		String itemDisposalOwner = getItemDisposalOwner(os);
		
		int size = interestPairList.size();
		CmAbstractPersistable item = null;

		for (int ix = 0; ix < size; ix++)
		{
			NotificationInterestPair interestPair = interestPairList.get(ix);
			Id interestId = interestPair.getInterestId();
		
			item = Factory.CmAbstractPersistable.createInstance(os, "ClbNotificationItem");
			
			item.getProperties().putValue("ClbInterestTargetObjectId", interestId);
			item.getProperties().putValue("ClbEventType", 		 folderInfo.getEventType());
			item.getProperties().putValue("ClbEventDateTime", 	 folderInfo.getEventDateTime());
			item.getProperties().putValue("ClbObjectId", 		 folderInfo.getObjectId());
			item.getProperties().putValue("ClbObjectName", 		 folderInfo.getObjectName());
			item.getProperties().putValue("ClbObjectClass", 	 folderInfo.getObjectClass());
			item.getProperties().putValue("ClbTargetId", 		 folderInfo.getTargetId());
			item.getProperties().putValue("ClbTargetName", 		 folderInfo.getTargetName());
			item.getProperties().putValue("ClbActor", 			 folderInfo.getActor());

			ArrayList<String> grantees = interestPair.getGrantees();
			ArrayList<String> denied   = interestPair.getDenied();

			AccessPermissionList apl = modifyItemSecurityForGrantees(os, grantees, itemDisposalOwner, interestPair);			
			modifyItemSecurityForDenied(os, denied, itemDisposalOwner, interestPair, apl);

			item.set_Permissions(apl);

			item.save(RefreshMode.NO_REFRESH);
		}
	}
	
	
	/**
	 * Creates one or more ClbNotificationItem objects for the specified notification DRCR event info.
	 * There is one ClbNotificationItem for each subscriber that has an interest in the event.
	 * 
	 * @param os				ObjectStore whose notification tables are being updated
	 * @param documentInfo		Notification document info
	 * @param interestPairList	Interests in the event
	 */
	private static void createDRCREventNotificationItems(ObjectStore os, NotificationDocumentInfo documentInfo,
													  ArrayList<NotificationInterestPair> interestPairList)
	{		
		// A DRCR item holds the same properties as a document event item.
		String itemDisposalOwner = getItemDisposalOwner(os);

		int size = interestPairList.size();
		CmAbstractPersistable item = null;

		/*
		** For each user/interest build an event that summarizes the event notification for that user
		*/ 
		for (int ix=0; ix<size;ix++)
		{
			NotificationInterestPair interestPair = interestPairList.get(ix);
			Id interestId = interestPair.getInterestId();

			item = Factory.CmAbstractPersistable.createInstance(os, "ClbNotificationItem");

			item.getProperties().putValue("ClbInterestTargetObjectId", interestId);
			item.getProperties().putValue("ClbVersionSeriesId",	 	   documentInfo.getVersionSeriesId());
			item.getProperties().putValue("ClbEventType", 		 	   documentInfo.getEventType());
			item.getProperties().putValue("ClbEventDateTime", 	 	   documentInfo.getEventDateTime());
			item.getProperties().putValue("ClbObjectId", 		 	   documentInfo.getObjectId());
			item.getProperties().putValue("ClbObjectName", 		 	   documentInfo.getObjectName());
			item.getProperties().putValue("ClbObjectClass", 	 	   documentInfo.getObjectClass());
			item.getProperties().putValue("ClbTargetId", 		 	   documentInfo.getTargetId());
			item.getProperties().putValue("ClbTargetName", 		 	   documentInfo.getTargetName());
			item.getProperties().putValue("ClbDocumentMajorVersion",   documentInfo.getMajorVersion());
			item.getProperties().putValue("ClbDocumentMinorVersion",   documentInfo.getMinorVersion());
			item.getProperties().putValue("ClbActor", 			 	   documentInfo.getActor());

			ArrayList<String> grantees = interestPair.getGrantees();
			ArrayList<String> denied   = interestPair.getDenied();

			AccessPermissionList apl = modifyItemSecurityForGrantees(os, grantees, itemDisposalOwner, interestPair);			
			modifyItemSecurityForDenied(os, denied, itemDisposalOwner, interestPair, apl);

			item.set_Permissions(apl);

			item.save(RefreshMode.NO_REFRESH);
		}
	}
	
	
	/**
	 * Builds a new AccessPermissionList that allows each grantee read-only access and allows the
	 * disposal policy owner the access needed to dispose of the item
	 * 
	 * @param os						ObjectStore
	 * @param grantees					ArrayList of authorized grantees
	 * @param itemDisposalPolicyOwner	Name of the disposal policy owner
	 * @param pair						NotificationInterestPair
	 */
	private static AccessPermissionList modifyItemSecurityForGrantees(ObjectStore os, ArrayList<String> grantees, String itemDisposalPolicyOwner, NotificationInterestPair pair)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();

		// modifyItemSecurityForDenied repeats readOnlyMask, so deny entries carry the same mask
		// that plain grantees are allowed here.
		int readOnlyMask			= 131073;
		int disposalMask			= 196609;

		// The grantees list has no null check, unlike the denied list. It must be non-null.
		int size = grantees.size();
		boolean ownerFound = false;
		AccessPermissionList apl = Factory.AccessPermission.createList();

		/*
		**	Loop through the grantees and create an access permission entry for them
		*/
		for (int ix = 0; ix < size; ix++)
		{
			String grantee = grantees.get(ix);
			AccessPermission ap = Factory.AccessPermission.createInstance();

			int useThisMask = readOnlyMask;
			// The owner match ignores case. A grantee matching the owner gets disposalMask in
			// place of readOnlyMask, and no second owner entry is added later. A grantee listed
			// twice gets two entries.
			if (grantee.equalsIgnoreCase(itemDisposalPolicyOwner)) 
			{
				// If the disposal policy owner has an interest in this event, make sure the mask for this
				// grantee includes the mask necessary to allow the item to be disposed of.
				useThisMask = disposalMask;
				ownerFound = true;
			}
			ap.set_AccessMask(useThisMask);
			ap.set_InheritableDepth(-1);
			ap.set_AccessType(AccessType.ALLOW);
			ap.set_GranteeName(grantee);

			apl.add(ap);
			if (hcc.isDetailTraceEnabled()) 
			{
				String interestType = pair.getInterestTypeString();
				hcc.traceDetail(" Notifications: modifyItemSecurityForGrantees(): " + interestType + " grantee = " + grantee +
								", adding new access permission for grantee. Mask = " + Integer.toHexString(useThisMask));
			}
		}

		// Every list returned here allows disposalMask to the owner. With an empty grantee list,
		// that entry is the only one.
		if (! ownerFound)
		{
			// Make sure that the disposal policy owner has access to this item so it can be disposed of.
			AccessPermission ap = Factory.AccessPermission.createInstance();
			ap.set_AccessMask(disposalMask);
			ap.set_InheritableDepth(-1);
			ap.set_AccessType(AccessType.ALLOW);
			ap.set_GranteeName(itemDisposalPolicyOwner);

			apl.add(ap);
			if (hcc.isDetailTraceEnabled()) 
			{
				hcc.traceDetail(" Notifications: modifyItemSecurityForGrantees(): item disposal owner = " + itemDisposalPolicyOwner +
								", adding new access permission for grantee. Mask = " + Integer.toHexString(disposalMask));
			}
		}

		return apl;
	}


	/**
	 * Adds a deny entry to the AccessPermissionList for each denied user other than the disposal policy owner
	 * 
	 * @param os					ObjectStore
	 * @param denied				ArrayList of users denied access for this interest
	 * @param disposalPolicyOwner	Name of the disposal policy owner
	 * @param pair					NotificationInterestPair
	 * @param apl					AccessPermissionList the deny entries are added to
	 */
	private static void modifyItemSecurityForDenied(ObjectStore os, ArrayList<String> denied, String disposalPolicyOwner, NotificationInterestPair pair, AccessPermissionList apl)
	{
		/* No denied entries, just return */
		if (denied == null || denied.size() == 0)
			return;

		HandlerCallContext hcc = HandlerCallContext.getInstance();

		int readOnlyMask			= 131073;

		int size = denied.size();

		/*
		**	Loop through the denied and create an access permission entry for them
		*/
		for (int ix = 0; ix < size; ix++)
		{
			String deny = denied.get(ix);

			// The owner never gets a deny entry, and the comparison ignores case. This keeps the
			// disposalMask allow entry added for the owner from being denied.
			if (! deny.equalsIgnoreCase(disposalPolicyOwner)) 
			{
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessMask(readOnlyMask);
				ap.set_InheritableDepth(-1);
				ap.set_AccessType(AccessType.DENY);
				ap.set_GranteeName(deny);
	
				apl.add(ap);
				if (hcc.isDetailTraceEnabled()) 
				{
					String interestType = pair.getInterestTypeString();
					hcc.traceDetail(" Notifications: modifyItemSecurityForDenied(): " + interestType + " deny = " + deny +
									", adding new access permission for grantee. Mask = " + Integer.toHexString(readOnlyMask));
				}
			}
		}
	}
	
	
	/**
	 * Returns the username of the disposal policy owner
	 * 
	 * @return String whose value is the name of the disposal policy owner
	 */
	private static String getItemDisposalOwner(ObjectStore os)
	{
		String grantee = null;

		// Id of the notification item disposal policy
		String NOTIFICATION_ITEM_DISPOSAL_POLICY_ID = "{f65b5dac-7682-46ea-bfd8-ad3598fa9457}";

		Id notificationItemDisposalPolicyId = new Id(NOTIFICATION_ITEM_DISPOSAL_POLICY_ID);			 

		// The policy is fetched again on every call, with no property filter, for each event.
		CmDisposalPolicy notificationItemDisposalPolicy = Factory.CmDisposalPolicy.fetchInstance(os, notificationItemDisposalPolicyId, null);

		grantee = notificationItemDisposalPolicy.get_Owner();

		// If the owner is null or empty, this throws, so no item is ever saved without an allow
		// entry for a named owner.
		if (grantee == null || grantee.length() == 0)			 
		{
			throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
		}

		return grantee;
	}

}
