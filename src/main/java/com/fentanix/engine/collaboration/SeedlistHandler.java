package com.fentanix.engine.collaboration;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.CmMarkForDeletionEvent;
import com.fentanix.api.events.CmRecoverEvent;
import com.fentanix.api.events.DeletionEvent;
import com.fentanix.api.events.DemoteVersionEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.PromoteVersionEvent;
import com.fentanix.api.events.UpdateEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.CmAbstractSequential;
import com.fentanix.api.util.Id;

/**
 * Event action handler that writes one ClbSeedlistEntry object per relevant change to documents,
 * version series, containment links, tags, comments and teamspaces, and only while seedlist
 * generation is enabled for the object store.
 */
public class SeedlistHandler implements EventActionHandler
{


	public void onEvent(ObjectChangeEvent event_, Id subId_)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();

		ObjectStore os = event_.getObjectStore();

		// Only proceed if seedlist generation is enabled
		if (! CollaborationConfiguration.isSeedlistGenerationEnabled(os)) {
			// The trace message is built only when detail tracing is on.
			if (hcc.isDetailTraceEnabled()) {
				String eventClassIdentity = event_.getObjectReference().getClassIdentity();
				hcc.traceDetail("Seed List: Exiting seedlist event handler for event '" + eventClassIdentity + "' since seedlist generation is disabled.");
			}
			return;
		}

		IndependentObject sourceObject = event_.get_SourceObject();

		// Check if this is a document or document vs. Both cases have a version series prop
		if ((sourceObject instanceof Document) || (sourceObject instanceof VersionSeries)) {

			// Call special handling for this class
			createDocumentSeedlistEntry(event_, subId_);

		}

		// Check if this is a document/folder containment relationship
		else if (sourceObject instanceof DynamicReferentialContainmentRelationship) {

			// Call special handling for this class
			createDRCRSeedlistEntry(event_, subId_);

		} else {


			// Otherwise use class descriptions to determine which handler to call
			ClassDescription cd = sourceObject.get_ClassDescription();
			// Documents, version series and containment links are dispatched by type before these
			// checks. Among the Clb classes, the first matching check wins, and subclasses match
			// too.
			if (cd.describedIsOfClass("ClbTag")) {

				// Call special handling for this class
				createTagSeedlistEntry(event_, subId_);

			} else if (cd.describedIsOfClass("ClbDocumentComment")) {

				// Call special handling for this class
				createCommentSeedlistEntry(event_, subId_);

			} else if (cd.describedIsOfClass("ClbTeamspace")) {

				// Call special handling for this class
				createTeamspaceSeedlistEntry(event_, subId_);

			} else {

				if (hcc.isDetailTraceEnabled()) {
					String eventClassIdentity = event_.getObjectReference().getClassIdentity();
					hcc.traceDetail("Seed List: Exiting seedlist event handler for event '" + eventClassIdentity + "' since seedlist generation is not enabled for class: " + cd.get_SymbolicName() + ".");
				}

			}

		}


	} // onEvent


	/**
	 * Handler for document and version series events.
	 */
	public static void createDocumentSeedlistEntry(ObjectChangeEvent event_, Id subscriptionId_)	{

		// Get the source object from the event
		IndependentObject srcObj = event_.get_SourceObject();

		//*********
		// If the source object is a Document then look for delete/promote/demote events on released versions
		//*********
		if (srcObj instanceof Document) {

			// Check whether has a version series property before getting the value
			if (srcObj.getProperties().isPropertyPresent("VersionSeries")) {

				// Determine if this is a released version based on version status
				boolean isReleasedVersion = false;
				// Stays false unless the event comes from the version series itself.
				boolean isVersionSeriesSpecific = false;
				if (srcObj.getProperties().isPropertyPresent("VersionStatus")) {
					isReleasedVersion = VersionStatus.RELEASED.equals(((Document)srcObj).get_VersionStatus());
				}
				// Detect version series level events, otherwise ignore any event
				if (GuidConstants.Class_VersionSeries.equals(event_.get_SourceClassId())) {
					// Only deletion, promote and demote events raised at version-series level
					// count here. Other events on a non-released version are ignored.
					isVersionSeriesSpecific =
						event_ instanceof DeletionEvent ||
						event_ instanceof PromoteVersionEvent ||
						event_ instanceof DemoteVersionEvent;
				}

				// Allow either a change to the released version, or changes to the entire version series
				if (isReleasedVersion || isVersionSeriesSpecific) {

					// Determine if this is a delete request
					Boolean isDeleted = Boolean.FALSE;
					// Only a deletion whose source class is VersionSeries marks the entry deleted.
					// A deletion of a single released Document version still yields an entry with
					// ClbIsDeleted false.
					if (event_ instanceof DeletionEvent && isVersionSeriesSpecific) {
						isDeleted = Boolean.TRUE;
					}

					// Create the actual entry
					Id vsId = srcObj.getProperties().getIdValue("VersionSeries");
					createSeedlistEntry(event_, srcObj, vsId, isDeleted, null, null);
				}
			}


		//*********
		// If the source object is a VersionSeries then look for mark/recover version events that
		// matter to seedlist (delete events accounted for above)
		//*********
		} else if (srcObj instanceof VersionSeries) {
			// Deletion of the whole series is handled in the Document branch, so only
			// mark-for-deletion and recover events are taken here, and neither sets the deleted
			// flag.
			if ((event_ instanceof CmMarkForDeletionEvent) || (event_ instanceof CmRecoverEvent)) {

				// Create the actual entry
				Id vsId = ((VersionSeries)srcObj).get_Id();
				createSeedlistEntry(event_, srcObj, vsId, Boolean.FALSE, null, null);
			}

		}


	} // createDocumentSeedlistEntry


	/**
	 * Handler for DRCR subscriptions. Handles only document to folder links associated with a
	 * teamspace.
	 */
	public static void createDRCRSeedlistEntry(ObjectChangeEvent event_, Id subscriptionId_)	{

		// Get the source object from the event
		IndependentObject srcObj = event_.get_SourceObject();

		// Determine if this is a collaboration DRCR. Quickly determine this with a small
		// optimization by checking if the property is set at all
		if (srcObj.getProperties().isPropertyPresent("ClbTeamspace")) {
			Property csProp = srcObj.getProperties().get("ClbTeamspace");
			// The property may exist on the class yet hold no value. Only links that actually name
			// a teamspace produce entries.
			if (!csProp.getState().equals(PropertyState.NO_VALUE)) {

				// Also check if the head object is a document
				ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship)srcObj;
				// Links whose head is not a Document, such as folder-in-folder links, produce no
				// entry.
				IndependentObject head = rcr.get_Head();
				if (head instanceof Document) {
					if (head.getProperties().isPropertyPresent("VersionSeries")) {

						// Create the actual entry
						Id vsId = head.getProperties().getIdValue("VersionSeries");
						createSeedlistEntry(event_, srcObj, vsId, Boolean.FALSE, null, null);
					}
				}
			}
		}

	} // createDRCRSeedlistEntry


	public static void createTagSeedlistEntry(ObjectChangeEvent event_, Id subscriptionId_)	{

		// Get the source object from the event
		IndependentObject srcObj = event_.get_SourceObject();

		// Verify that it is a tag
		ClassDescription srcObjCd = srcObj.get_ClassDescription();
		// Rechecked because this public method can be called without the dispatch in onEvent.
		if (srcObjCd.describedIsOfClass("ClbTag")) {

			// Verify the appropriate property
			if (srcObj.getProperties().isPropertyPresent("ClbTaggedVersionSeries")) {
				Id vsId = srcObj.getProperties().getIdValue("ClbTaggedVersionSeries");
				createSeedlistEntry(event_, srcObj, vsId, Boolean.FALSE, null, null);
			}
		}

	} // createTagSeedlistEntry


	public static void createCommentSeedlistEntry(ObjectChangeEvent event_, Id subscriptionId_)	{

		// Get the source object from the event
		IndependentObject srcObj = event_.get_SourceObject();

		// Verify that it is a comment
		ClassDescription srcObjCd = srcObj.get_ClassDescription();
		// Rechecked because this public method can be called without the dispatch in onEvent.
		if (srcObjCd.describedIsOfClass("ClbDocumentComment")) {

			// Verify the appropriate property
			if (srcObj.getProperties().isPropertyPresent("ClbCommentedVersionSeries")) {
				Id vsId = srcObj.getProperties().getIdValue("ClbCommentedVersionSeries");
				createSeedlistEntry(event_, srcObj, vsId, Boolean.FALSE, null, null);
			}
		}

	} // createCommentSeedlistEntry


	/**
	 * Handler for teamspace update and deletion events.
	 */
	public static void createTeamspaceSeedlistEntry(ObjectChangeEvent event_, Id subscriptionId_)	{

		// Get the source object from the event
		IndependentObject srcObj = event_.get_SourceObject();

		Boolean isDeleted = Boolean.FALSE;
		Integer teamspaceState = null;
		if (event_ instanceof DeletionEvent) {
			isDeleted = Boolean.TRUE;
			if (srcObj.getProperties().isPropertyPresent("ClbTeamspaceState")) {
				teamspaceState = srcObj.getProperties().getInteger32Value("ClbTeamspaceState");
			}

		} else {

			// Orig object for updates only, not for deletes. For updates, first check whether
			// teamspace state has changed at all
			if (srcObj.getProperties().isPropertyPresent("ClbTeamspaceState")) {
				Property tsProp = srcObj.getProperties().get("ClbTeamspaceState");
				// A present but unchanged teamspace state means the update is skipped. If the
				// property is absent, the entry is still written with whatever state the original
				// object holds.
				if (!tsProp.isDirty()) {
					return;
				}
			}

			// Every non-deletion event reaching this point must be an UpdateEvent, or the cast
			// throws ClassCastException.
			IndependentObject origObj = ((UpdateEvent)event_).get_OriginalObject();
			if (origObj.getProperties().isPropertyPresent("ClbTeamspaceState")) {
				// Updates record the state before the change, while deletions record the state the
				// deleted object carried.
				teamspaceState = origObj.getProperties().getInteger32Value("ClbTeamspaceState");
			}

		}

		// Create the actual entry
		Id teamspaceId = srcObj.getProperties().getIdValue("Id");
		createSeedlistEntry(event_, srcObj, null, isDeleted, teamspaceId, teamspaceState);

	} // createTeamspaceSeedlistEntry


	/**
	 * Creates a new CmAbstractSequential entry.
	 */
	private static void createSeedlistEntry(ObjectChangeEvent event_, IndependentObject srcObj,
				Id vsId, Boolean isDeleted, Id teamspaceId, Integer teamspaceState) {


		// Create new object in object store
		CmAbstractSequential se = Factory.CmAbstractSequential.createInstance(event_.getObjectStore(), "ClbSeedlistEntry");

		// Apply the deleted property
		se.getProperties().putValue("ClbIsDeleted", isDeleted);

		// Apply the object-specific props
		if (vsId != null) {
			// A non-null vsId makes this a version-series entry. Teamspace id and state are
			// written only when vsId is null, which is the case only for teamspace callers.
			se.getProperties().putValue("ClbVersionSeriesId", vsId);
		} else {
			se.getProperties().putValue("ClbTeamspaceId", teamspaceId);
			se.getProperties().putValue("ClbTeamspaceState", teamspaceState);
		}

		// Save the object and move on
		se.save(RefreshMode.NO_REFRESH);


		// Trace
		HandlerCallContext hcc = HandlerCallContext.getInstance();
		// Traced only after a successful save. For teamspace entries the version series shown is
		// null.
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail("Seed List: Creating seedlist entry for source '" + srcObj.getClassName() + "' on event '" + event_.getClassName() + "' for version series: " + vsId + ", idDeleted = " + isDeleted);
		}
		
	} // createSeedlistEntry


} // SeedlistHandler
