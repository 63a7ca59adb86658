package com.fentanix.engine.collaboration;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;

/**
 * Base class for all object change event handlers triggered
 * by the implementation of the event handler classes.
*/
public abstract class ObjectChangeEventHandlerBase {
	/**
	* Construct the proper item change event handler based on the 
	* class of the object that was changed (created, updated).
	* @param sourceObject The content engine source object.
	* @return ObjectChangeEventHandlerBase representing the change event handler to use.
	 */
	public static ObjectChangeEventHandlerBase getObjectEventHandler(IndependentObject sourceObject){
		ObjectChangeEventHandlerBase handler = null;
		// Documents, version series, DRCRs and folders are matched by Java type before any class
		// description is fetched. The first match in this order wins.
		if(sourceObject instanceof Document || sourceObject instanceof VersionSeries)
			handler = new DocumentObjectChangeEventHandler();
		else if (sourceObject instanceof DynamicReferentialContainmentRelationship)
			handler = new DRCRObjectChangeEventHandler();
		else if(sourceObject instanceof Folder)
			handler = new FolderObjectChangeEventHandler();
		else {
			// Other objects are matched by class name with describedIsOfClass, so subclasses of
			// these classes get the same handler.
			ClassDescription cd = sourceObject.get_ClassDescription();
			if(cd.describedIsOfClass("ClbTag"))
				handler = new TagObjectChangeEventHandler();
			else if(cd.describedIsOfClass("ClbDocumentComment"))
				handler = new CommentObjectChangeEventHandler();
			else if(cd.describedIsOfClass("ClbRecommendation"))
				handler = new RecommendationObjectChangeEventHandler();
			else if(cd.describedIsOfClass("ClbFollower"))
				handler = new FollowerObjectChangeEventHandler();
			else
				throw new ClbRuntimeException(ClbReasonCode.INCORRECT_SOURCE_OBJECT_CLASS, new Object[]{sourceObject.getClassName()});
		}
		return handler;
	}
	/**
	 * Handler for implementing Social Collaboration interactions when an ObjectChangeEvent
	 * is raised for an IndependentlyPersistableObject.
	 * @param os The object store instance for the event
	 * @param event The ObjectChangeEvent or child instance raised by the CE Event Processor
	 * @param subId The event handler subscription id for this event
	 */
	public abstract void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId);
	/**
	 * Handler for implementing Activity Stream generation for ObjectChangeEvents that are raised
	 * for an IndependentlyPersistableObject.
	 * @param os The object store instance for the event
	 * @param event The ObjectChangeEvent or child instance raised by the CE Event Processor
	 * @param subId The event handler subscription id for this event
	 */
	public abstract void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId);
}
