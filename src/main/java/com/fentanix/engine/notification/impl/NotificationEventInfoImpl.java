package com.fentanix.engine.notification.impl;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.NotificationDocumentInfo;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationFolderInfo;
import com.fentanix.engine.notification.NotificationInterestInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 *	This class contains the information about an event that caused a notification 
 *	to be sent. 
 */
public class NotificationEventInfoImpl implements NotificationEventInfo
{
	//==================================================================================
	// Private Member Variables
	
	// Either a ClbNotificationSPQ or a ClbNotificationSPQE object.
	private IndependentObject				data = null;
	private Document						p8Document = null;
	private Folder							p8Folder = null;
	private	NotificationDocumentInfo		documentInfo = null;
	private NotificationFolderInfo			folderInfo = null;
	
	// This is the object store containing the event repository type.
	private	ObjectStore						objectStore = null;
	private	String							objectStoreId = null;
	
	// The event type of this event.
	private NotificationEventType			eventType = null;
	
	// If set to TRUE then there is a released P8 version.
	private Boolean							isReleasedVersionAvailable = null;
	
	// This is the list of interests that result in this event having to be sent
	// as an immediate email.
	private ArrayList<NotificationInterestInfo>	immediateEmailInterestInfoList = null;
	
	// Object used to specify a filter for object properties retrieval.
	private	static PropertyFilter				pf = null;
	
	//==================================================================================
	// Constructor
	
	public NotificationEventInfoImpl(IndependentObject data, ObjectStore os)
	{
		// Order matters here. getEventType reads data, and getP8Document reads eventType, so both
		// must be set before the document is fetched in advance.
		this.data = data;
		this.objectStore = os;
		this.eventType = getEventType();
		getP8Document();
	}
	
	//==================================================================================
	// From NotificationEventInfo interface

	/**
	 *	The event type of this event.
	 */
	public NotificationEventType getEventType()
	{
		// ClbEventType must be set, because a null value fails on toString. The number is looked
		// up by its decimal text, so 5 becomes "5".
		Integer type = data.getProperties().getInteger32Value("ClbEventType");
	    return NotificationEventType.fromString(type.toString());
	}
	
	/**
	 *	The document information for this event.
	 */
	public synchronized NotificationDocumentInfo getDocument()
	{
	    // Try to get the document from the P8 server.
	    if (!eventType.isFolderEvent() && documentInfo == null)
	    {
	    	p8Document = getP8Document();
	    	
	        int event = eventType.getValue();
	        documentInfo = new NotificationDocumentInfoImpl(event, data, p8Document);
	    }
	    
	    return documentInfo;
	}
	
	/**
	 *	The ID of the object store that contains this notification event.
	 */
	public String getStoreId()
	{
	    // Read from the store reference once, then cached.
	    if (objectStoreId == null)
	    {
	        objectStoreId = objectStore.getObjectReference().getObjectIdentity();
	    }
	    
	    return objectStoreId;
	}
	
	/**
	 *	The folder information for this event.
	 */
	public NotificationFolderInfo getFolder()
	{
		// Document events always get null here.
		if (folderInfo == null && eventType.isFolderEvent())
	    {
	        int event = eventType.getValue();
	        folderInfo = new NotificationFolderInfoImpl(data, event);
	    }
	    
	    return folderInfo;
	}
	
	/**
	 *	The ID of the user who initiated the event, returned as a string.
	 */
	public String getUserId()
	{
	    return ((User) data.getProperties().getObjectValue("ClbActor")).get_Id();
	}
	
	/**
	 *	The ID string of the event object that this notification is for. This 
	 *	is the P8 object identifier.
	 */
	public String getId()
	{
	    return data.getObjectReference().getObjectIdentity();
	}

	/**
	 *	The date/time when the event occurred.
	 */
	public Date getEventDateTime()
	{
		return data.getProperties().getDateTimeValue("ClbEventDateTime");
	}
	
	/**
	 *	The object store that this object belongs to.
	 */
	public Object getStore()
	{
		return objectStore;
	}

	/*
	 * @return The P8 Document instance for this event if it has a document
	 * associated with it.
	 */
	private synchronized Document getP8Document()
	{
	    // Get the versions of the P8 document related to this event if there
	    // is one. 
		try 
	    {
			if (!eventType.isFolderEvent())
		    {
		    	VersionSeries vs = null;
		    	// The version series is fetched only while p8Document is null. vs is therefore
		    	// non-null only in the call that performed the fetch, and only that call can fall
		    	// back to the first version.
		    	if (p8Document == null)
		    	{
		    		Id vsId = data.getProperties().getIdValue("ClbVersionSeriesId");
		    		if (vsId == null)
		    		{
		    			throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[] { "ClbVersionSeriesId" });
		    		}
		    		// If the series is gone, this throws before isReleasedVersionAvailable is set.
		    		// The catch then leaves it null, so later calls fetch again.
		    		vs = Factory.VersionSeries.fetchInstance(objectStore, vsId, pf);
		    		p8Document = (Document)vs.get_ReleasedVersion();
						
		    		// Retain the fact that there is a released version.
		    		isReleasedVersionAvailable = (p8Document != null) ? Boolean.TRUE : Boolean.FALSE;
		    	}
				
		    	if (p8Document == null && vs != null)
		    	{
		    		// There is no released version for the document, so get the first
		    		// version of the document belonging to the version series.
		    		p8Document = null;
		    		// The document falls back to whichever version the set yields first. If the
		    		// set is empty, p8Document stays null.
		    		VersionableSet set = vs.get_Versions();
		    		for (Iterator it = set.iterator(); it.hasNext(); )
		    		{
		    			p8Document = (Document)it.next();
		    			break;
		    		}
		    	}		    		    		
		    }
	    }
	    catch (EngineRuntimeException ere)
	    {
	    	// A missing object is not an error here. The caller receives null, or the previously
	    	// cached document.
	    	if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
	    	{
	    		// The object is missing from the repository
	    	}
	    	else
	    	{
	    		throw (ere);
	    	}
	    }	
	    
	    return p8Document;
	}
	
	/*
	 * @return The P8 Folder instance for this event if it has a folder
	 * associated with it.
	 */
	private synchronized Folder getP8Folder()
	{
		try 
	    {
		    if (eventType.isFolderEvent() && p8Folder == null)
		    {
	    		Id id = data.getProperties().getIdValue("ClbDocumentId");
	    		if (id == null)
	    		{
	    			throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[] { "ClbDocumentId" });
	    		}
	    		p8Folder = Factory.Folder.fetchInstance(objectStore, id, pf);
	 		}
	    }
	    catch (EngineRuntimeException ere)
	    {
	    	if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
	    	{
	    		// Folder not available (e.g. deleted)
	    	}
	    	else
	    	{
	    		throw (ere);
	    	}
	    }
		
	    
	    return p8Folder;
	}
	
	/**
	 *	Indicates whether or not a released version of the document exists.
	 */
	public boolean isReleasedDocumentPresent()
	{
		boolean isAvail = false;
		// While the flag is still null, each call tries the fetch again. A folder event never sets
		// the flag, so for folder events this always returns false.
		if (isReleasedVersionAvailable == null)
		{
			// Call this to get the P8 document into a local private variable,
			// which will set the released version available member variable.
			getP8Document();
		}
		if (isReleasedVersionAvailable != null)
		{
			isAvail = isReleasedVersionAvailable;
		}
		else
		{
			isAvail = false;
		}
		return isAvail;
	}
	
	/**
	 * This method outputs the event notification
	 */
	public String toString()
	{
		String eventStr = null;
		
		String eventTypeStr = eventType.getClientEventType();
		
		String objectName = null;
		String objectId = null;
		
		// The branch matches the event type, so the info object here is the one that type builds.
		if (eventType.isFolderEvent())
		{
			NotificationFolderInfo fi = getFolder();
			objectName = fi.getObjectName();
			objectId = fi.getObjectId().toString();
		}
		else
		{
			NotificationDocumentInfo di = getDocument();
			objectName = di.getObjectName();
			objectId = di.getObjectId().toString();
		}
		
		eventStr = "Event type = " + eventTypeStr + ", object name = " + objectName +
			", object id = " + objectId;
		
		return eventStr;
	}

	/**
	 * @param list - The Notification Interest Info objects that caused this 
	 * event to be sent as an immediate email.
	 */
	public void setImmediateEmailInterestInfoList(ArrayList<NotificationInterestInfo> list)
	{
		immediateEmailInterestInfoList = list;
	}
	
	/**
	 * @return The list of interests that result in this event having to be sent immediately.
	 */
	public ArrayList<NotificationInterestInfo> getImmediateEmailInterestInfoList()
	{
		return immediateEmailInterestInfoList;
	}
	
	/**
	 * Determine if this event notification is configured to be sent immediately
	 * to any recipients. If so, then this will be true.
	 * 
	 * @return true if this notification needs to be sent as an immediate email notification
	 */
	public boolean isImmediateEmailNotificationRequired()
	{
		boolean required = false;
		if (immediateEmailInterestInfoList != null &&
			!immediateEmailInterestInfoList.isEmpty())
		{
			required = true;
		}
		
		String toString = toString();
		HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (required)
		{
			if (hcc.isDetailTraceEnabled())
			{
				hcc.traceDetail(" Notifications: Immediate Email Delivery Required for this event: "
						+ toString);
			}
		}
		else
		{
			if (hcc.isDetailTraceEnabled())
			{
				hcc.traceDetail(" Notifications: Immediate Email Delivery NOT Required for this event: "
						+ toString);
			}
		}
		
		return required;
	}

	@Override
	public ArrayList<NotificationInterestPair> getInterestPairList() 
	{
		// A null value fails at the ByteArrayInputStream constructor, outside the try, so it is
		// not wrapped in ClbRuntimeException.
		byte[] interests = data.getProperties().getBinaryValue("ClbInterests");
		return deserializeInterests(interests);
	}

	/*
	 * @param interests The array of bytes representing the interest list
	 * @return An ArrayList<NotificationInterestPair> instance
	 */
	private ArrayList<NotificationInterestPair> deserializeInterests(byte[] interests)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();
		ArrayList<NotificationInterestPair> list = new ArrayList<NotificationInterestPair>();
		ByteArrayInputStream bis = new ByteArrayInputStream(interests);
		ObjectInput in = null;
		try
		{
		    in = new ObjectInputStream(bis);
		    
		    // First read an integer that indicates the number of interest pair instances in the array.
		    int size = in.readInt();
		    for (int ix = 0; ix < size; ix++)
		    {
			    NotificationInterestPair pair = (NotificationInterestPair)in.readObject();
			    list.add(pair);
	            if (hcc.isDetailTraceEnabled())
	            {
                	StringBuffer sb = new StringBuffer(" Notifications: ");
                	sb.append("deserialize interest pair: interest type = ");
                	sb.append(pair.getInterestTypeString());
                	sb.append(":");
                	sb.append("interest id = ");
                	sb.append(pair.getInterestId().toString());
                	sb.append(":");
                	sb.append("object of interest id = ");
                	sb.append(pair.getObjectOfInterestId().toString());
                	sb.append(":");
                	sb.append("grantees = ");
                	ArrayList<String> grantees = pair.getGrantees();
                	int count = grantees.size();
                	for (int ii = 0; ii < count; ii++)
                	{
                		if (ii > 0)
                		{
                			sb.append(", ");
                		}
            			String g = grantees.get(ii);
            			sb.append(g);
                	}
                	hcc.traceDetail(sb.toString());
	            }
		    }
		}
		catch (Throwable t)
		{
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null, t);
		}
		finally
		{
			// Close failures are ignored so they cannot replace an exception already being thrown
			// or the list being returned.
			try
			{
				bis.close();
			}
			catch (IOException io)
			{
				// Ignore the exception
			}
			
			try
			{
			    if (in != null)
			    {
			    	in.close();
			    }
			}
			catch (IOException io)
			{
				// Ignore the exception
			}
		}
		
		return list;
	}
	
}
