package com.fentanix.engine.collaboration;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.collection.PermissionList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

import java.util.Iterator;

/**
 * This change preprocessor examines delete, create, check-out, promote, check-in
 * and demote actions on a document to implement the document review security model.
 */
public class ReviewedDocumentHandler implements ChangePreprocessor {

    /**
     * Its shared map carries values between handlers, such as the checkout controller read back
     * when the Create action is handled.
     */
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    /**
     * Access mask granted to the caller on a one-off draft owner role, and
     * access mask granted to the document owner on the same role.
     */
    private static int DRAFT_OWNER_RIGHTS = 0x700D7;
    /**
     * Every bit of OWNER_RIGHTS_TO_DRAFT_OR is also set in DRAFT_OWNER_RIGHTS, so the owner gets a
     * subset of the caller's access on the role.
     */
    private static int OWNER_RIGHTS_TO_DRAFT_OR = 0x70001;

    /**
	 * Set document security for reviews
	 * <ul>
	 *   <li> On delete, remove a one-off draft owner or editor role used as security controller
	 *   <li> On create, apply the security controller noted at check-out
	 *   <li> On check-out,
	 *   <ul>
	 *     <li> prevent check-out while a review is in progress
	 *     <li> accept a rejected review and clear the active review
	 *     <li> if no security combiner is present, create a one-off draft owner role (if not the document owner)
	 *   </ul>
	 *   <li> On promote or major check-in, require an approved review or apply security
	 *   <li> On demote, prevent demotion of an approved document or apply draft security
	 * </ul>
     */
    public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj)
    		throws EngineRuntimeException
    {
    	boolean changed = false;
    	// The cast assumes the handler runs only for Document classes; any other source object
    	// throws ClassCastException.
    	Document doc = (Document) sourceObj;
		if (P8Util.isDeletePending(doc))
		{
	    	// Note delete pending on the object
			hcc.getSharedMap().put(ScConstants.CTXKEY_DOCUMENT_DELETE+doc.get_Id(), Boolean.TRUE);
			
			// Remove one-off security controller; the controller is saved now
			Property propSC = doc.getProperties().find("ClbSecurityController");
			// An unset Id skips fetching the controller object.
			if (propSC != null && propSC.getIdValue() != null)
			{
				CmAbstractPersistable ctlr = (CmAbstractPersistable) propSC.getEngineObjectValue();
				if (ctlr != null)
				{
					ClassDescription cdCtlr = ctlr.get_ClassDescription();
					// Only one-off roles are removed. Shared controllers such as the teamspace
					// owner role stay when a document that references them is deleted.
					if (cdCtlr.describedIsOfClass("ClbDraftOwnerRole") || 
					    cdCtlr.describedIsOfClass("ClbEditorRole"))
					{
	    				hcc.traceDetail("Deleting one-off draft owner role");
	    				ctlr.delete();
	    				ctlr.save(RefreshMode.NO_REFRESH);
					}
				}
			}
		}
		else if (!isReviewUpdate(doc))
		{
			// Did update set active review? Validate
			Property propAR = doc.getProperties().find("ClbActiveReview");
			// Only updates that touch ClbActiveReview are validated; ordinary edits skip the
			// query.
			if (propAR != null && propAR.isDirty())
				validateActiveReview(doc, propAR);
			
			PendingAction[] actions = doc.getPendingActions();
			if (actions != null)
			{
				for (int i=0; i < actions.length; i++)
				{
					PendingAction action = actions[i];
					if (action instanceof Create)
					{
						// Document has been filed; it is new and cannot have
						// an active review. Set unapproved security for this
						// case if a security controller has been set for use
						// when new documents are filed to this version series.
						CmAbstractPersistable ctlr = 
							(CmAbstractPersistable) hcc.getSharedMap().get(
								ScConstants.CTXKEY_DOCUMENT_CHECKOUT);
						// Set by handleCheckout when the version series was checked out in this
						// call context. It is absent when the document is not in a secured
						// teamspace or no controller was found, and then this handler leaves the
						// new document's security alone.
						if (ctlr != null)
						{
		    				hcc.traceDetail("Set security controller for reservation");
		    				DocumentSecurityState dssUnapproved = 
		    					new DocumentSecurityState(null, ctlr);
		    				if ( dssUnapproved.applyToDocument(doc) )
		    					changed = true;
						}
						break;	// no further actions are processed after Create
					}
					else if (action instanceof Checkout)
					{
						// propAR may be null; handleCheckout then treats the document as having no
						// active review.
						if (handleCheckout(doc, propAR))
							changed = true;
					}
					else if (action instanceof PromoteVersion)
					{
						if (handlePromote(doc))
							changed = true;
					}
					else if (action instanceof Checkin)
					{
						// If checked in as major version, promote rules apply
						Boolean minor = ((Checkin)action).getCheckinMinorVersion();
						// A null minor flag counts as a major check-in, so promote rules apply.
						if ((minor == null || !minor.booleanValue()) && handlePromote(doc))
							changed = true;
					}
					else if (action instanceof DemoteVersion)
					{
						if (handleDemote(doc))
							changed = true;
					}
				}
			}
		}
		else
		{
			// Update by DocumentReviewHandler to clear active review
			hcc.traceDetail("ReviewedDocumentHandler::Ignoring review update");
		}
		return changed;
    }

    
    /**
     * Determine whether this update was made by the document review handler
     * @param doc The document to update 
     * @return true if this update is from the DocumentReviewHandler
     */
    private boolean isReviewUpdate(Document doc)
    {
    	Id reviewUpdated = (Id) hcc.getSharedMap().get( 
    			ScConstants.CTXKEY_DOC_REVIEW_UPDATE_DOC);
    	// Only the one document Id stored by the review handler is exempted; other documents saved
    	// in the same call are still checked.
    	if (reviewUpdated != null && reviewUpdated.equals(doc.get_Id()))
    		return true;
    	return false;
    }
    
	/**
	 * Prevent check-out during a review in progress; accept a rejected review;
	 * create one-off draft security when the document is checked-out by someone
	 * other than the document owner
	 * @param doc Document for which to handle checkout
	 * @param propAR The active review property, or null
	 * @return true if the document was changed
	 */
	private boolean handleCheckout(Document doc, Property propAR)
	{
		boolean changed = false;
		CmAbstractPersistable review = null;
    	if (propAR != null)
    		review = (CmAbstractPersistable) propAR.getEngineObjectValue();
    	if (review != null)
		{
			int status = review.getProperties().getInteger32Value("ClbReviewStatus");
	    	if (hcc.isDetailTraceEnabled())
	    		hcc.traceDetail("Checkout of document with active review, status "+status);
	    	// Throwing aborts the whole check-out while a review is open.
	    	if (status == ScConstants.REVIEW_STATUS_IN_PROGRESS.intValue())
			{
				throw new ClbRuntimeException(ClbReasonCode.NOT_ALLOWED_DURING_REVIEW, null);
			}
			else if (status == ScConstants.REVIEW_STATUS_REJECTED.intValue())
			{
				// Accept rejection
				doc.getProperties().putValue("ClbActiveReview", (EngineObject)null);
				// Handlers that run during the review save below see Id.ZERO_ID under the checkout
				// key. The entry is removed right after the save, before any controller is stored
				// further down.
				hcc.getSharedMap().put(ScConstants.CTXKEY_DOCUMENT_CHECKOUT, Id.ZERO_ID);
				review.getProperties().putValue(
						"ClbReviewStatus", ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED);
				review.save(RefreshMode.NO_REFRESH);
				changed = true;
				hcc.getSharedMap().remove(ScConstants.CTXKEY_DOCUMENT_CHECKOUT);
				// Clearing review lets the rejected case fall through to the draft-security setup
				// below, as if no review existed.
				review = null;
			}
		}
		// Reached when there is no active review or a rejection was just accepted. Approved,
		// rejection-accepted and cancelled reviews skip the draft setup.
		if (review == null)
		{
			// Review not in progress; is this filed in a secured teamspace?
			Folder teamspace = getFiledInSecuredTeamspace(doc);
			if (teamspace != null)
			{
				// Check if a security combiner is present
				ObjectStore os = doc.getObjectStore();
				Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
				CmAbstractPersistable ctlr = 
					DocumentSecurityState.determineSecurityCombiner(os, versionSeriesId, true);
				if (ctlr == null)
				{
					// Is review enabled?
					Property propMode = teamspace.getProperties().find("ClbReviewMode");
					// Any non-null mode value counts as review enabled; the mode itself is not
					// examined.
					if (propMode != null && propMode.getInteger32Value() != null)
					{
						// Compare caller to document owner (not last modifier)
						String owner = doc.get_Owner();
						User caller = P8Util.getCurrentUser(doc.getObjectStore());
						// Owner and caller are compared by name string. A null owner or caller, or
						// the owner checking out, takes the else branch and uses the teamspace
						// owner role.
						if (owner != null && caller != null && !owner.equals(caller.get_Name()))
						{
		    				// Checkout by caller other than document owner; create
		    				// a draft owner role for this version series
							Id torId = teamspace.getProperties().getIdValue("ClbTeamspaceOwnerRole");
							CmAbstractPersistable tor  = Factory.CmAbstractPersistable
								.getInstance(os, "ClbTeamspaceOwnerRole", torId);
							CmAbstractPersistable role = Factory.CmAbstractPersistable
								.createInstance(os, "ClbDraftOwnerRole");
							role.getProperties().putValue("ClbTeamspaceOwnerRole", tor);
							role.getProperties().putValue("RoleName", "Draft owner role");
							role.getProperties().putValue("ClbTeamspace", teamspace);
							// Saved with REFRESH so the role holds its stored permission list
							// before entries are appended. The second save below persists them.
							role.save(RefreshMode.REFRESH);
							
							// Add owner and user permissions
			    	    	PermissionList rolePerms = role.get_Permissions();
			    	    	AccessPermission perm = Factory.AccessPermission.createInstance();
			    	    	perm.set_GranteeName(owner);
			    	    	perm.set_AccessMask(OWNER_RIGHTS_TO_DRAFT_OR);
			    	    	perm.set_AccessType(AccessType.ALLOW);
			    	    	// Depth 0 limits the owner entry to the role itself. The caller's
			    	    	// entry uses -1 and so is inherited without a depth limit.
			    	    	perm.set_InheritableDepth(0);
			    	    	rolePerms.add(perm);

			    	    	perm = Factory.AccessPermission.createInstance();
			    	    	perm.set_GranteeName(caller.get_Name());
			    	    	perm.set_AccessMask(DRAFT_OWNER_RIGHTS);
			    	    	perm.set_AccessType(AccessType.ALLOW);
			    	    	perm.set_InheritableDepth(-1);
			    	    	rolePerms.add(perm);
			    	    	
			    	    	role.save(RefreshMode.NO_REFRESH);
			    	    	ctlr = role;
						}
						else
						{
		    				// Checkout by document owner; no one-off security is
							// required, use the teamspace owner role
							ctlr = (CmAbstractPersistable) teamspace.getProperties()
								.getEngineObjectValue("ClbTeamspaceOwnerRole");
		    				hcc.traceDetail("Checkout by owner. No one-off role required");
						}
					}
				}
				// Stores whichever controller was found: an existing combiner, the new one-off
				// role or the teamspace owner role. Nothing is stored when review is off and no
				// combiner exists.
				if (ctlr != null)
	    			hcc.getSharedMap().put(
	    					ScConstants.CTXKEY_DOCUMENT_CHECKOUT, ctlr);
			}
		}
		return changed;
	}
	
	
	/**
	 * When review is enabled, require an approved review; otherwise apply the
	 * security combiner or the security folder.
	 * @param doc Document being promoted
	 * @return true if security was applied
	 */
	private boolean handlePromote(Document doc)
	{
		boolean changed = false;
		Folder teamspace = getFiledInSecuredTeamspace(doc);
		if (teamspace != null)
		{
			// Is review enabled?
			Property propMode = teamspace.getProperties().find("ClbReviewMode");
			if (propMode == null || propMode.getInteger32Value() == null)
			{
				ObjectStore os = doc.getObjectStore();
				Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
				
				CmAbstractPersistable ctlr = DocumentSecurityState
					.determineSecurityCombiner(os, versionSeriesId, false);
				if (ctlr != null)
				{
					// Security combiner is present; apply
					DocumentSecurityState dssDraft = new DocumentSecurityState(null, ctlr);
					changed = dssDraft.applyToDocument(doc);
				}
				else if (doc.getProperties().getIdValue("ClbSecurityController") != null)
				{
					// No security combiner but a security controller is set;
					// determine the security folder and apply it
					Folder secFld = DocumentSecurityState
						.determineSecurityFolder(os, versionSeriesId,teamspace.get_Id());
					DocumentSecurityState dssPub = new DocumentSecurityState(secFld, null);
					changed = dssPub.applyToDocument(doc);
				}
			}
			else
			{
				// Has document been approved?
				SearchSQL sql = new SearchSQL(
					"SELECT Id FROM ClbDocumentReview WHERE " +
					"ClbReviewStatus="+ScConstants.REVIEW_STATUS_APPROVED+" AND " +
					"ClbReviewDocument=OBJECT("+doc.get_Id()+")");
				SearchScope ss = new SearchScope(doc.getObjectStore());
				RepositoryRowSet rrs =
					ss.fetchRows(sql, null, null, Boolean.FALSE);
				Iterator iter = rrs.iterator();
				// Any approved review of this document satisfies the rule, not only the latest
				// one. If none is found, the promote or major check-in is aborted.
				if (!iter.hasNext())
				{
					// Cannot promote an unapproved document
					throw new ClbRuntimeException(ClbReasonCode.APPROVED_REVIEW_REQUIRED,
						new Object[] { teamspace.get_FolderName() });
				}
			}
		}
		return changed;
	}

	
	/**
	 * Does not allow an approved document to be demoted but sets an 
	 * unapproved security policy after demoting an unapproved document
	 * @param doc Document being demoted
	 * @return true if unapproved security applied
	 */
	private boolean handleDemote(Document doc)
	{
		boolean changed = false;
		Folder teamspace = getFiledInSecuredTeamspace(doc);
		if (teamspace != null)
		{
			// Is review enabled?
			Property propMode = teamspace.getProperties().find("ClbReviewMode");
			// Unlike promote, demote without review mode only reapplies a combiner and has no
			// security-folder fallback.
			if (propMode == null || propMode.getInteger32Value() == null)
			{
				ObjectStore os = doc.getObjectStore();
				Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
				CmAbstractPersistable ctlr =
					DocumentSecurityState.determineSecurityCombiner(os, versionSeriesId, true);
				if (ctlr != null)
				{
					// Security combiner is present; apply
					DocumentSecurityState dssDraft = new DocumentSecurityState(null, ctlr);
					changed = dssDraft.applyToDocument(doc);
				}
			}
			else
			{
				// Has document been approved?
				SearchSQL sql = new SearchSQL(
					"SELECT Id FROM ClbDocumentReview WHERE " +
					"ClbReviewStatus="+ScConstants.REVIEW_STATUS_APPROVED+" AND " +
					"ClbReviewDocument=OBJECT("+doc.get_Id()+")");
				SearchScope ss = new SearchScope(doc.getObjectStore());
				RepositoryRowSet rrs =
					ss.fetchRows(sql, null, null, Boolean.FALSE);
				Iterator iter = rrs.iterator();
				// Any approved review ever recorded for the document blocks demotion.
				if (iter.hasNext())
				{
					// Cannot demote a document once it has been approved
					throw new ClbRuntimeException(
						ClbReasonCode.CANNOT_DEMOTE_APPROVED, null);
				}
			}
		}
		return changed;
	}
	
	
	/**
	 * Validate that the active review is the latest review if it has not been
	 * resolved, or inactive if it has.
	 * @param doc Document being updated
	 * @param propAR The active review property
	 */
	private void validateActiveReview(Document doc, Property propAR)
	{
		Id expectedReview = propAR.getIdValue();
		// Statuses 0 and 1 are REVIEW_STATUS_IN_PROGRESS and REVIEW_STATUS_REJECTED, the
		// unresolved states, written here as literals.
		SearchSQL sql = new SearchSQL(
			"SELECT Id FROM ClbDocumentReview WHERE " +
			"ClbReviewStatus IN (0,1) AND " +
			"ClbReviewDocument=OBJECT("+doc.get_Id() +")" );
		SearchScope ss = new SearchScope(doc.getObjectStore());
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
		Iterator iter = rrs.iterator();
		// Only the first row is checked. If an unresolved review exists, ClbActiveReview must name
		// it. If none exists, it must be null. For example, clearing the property while a review
		// is in progress throws.
		if (iter.hasNext())
		{
			RepositoryRow rr = (RepositoryRow) iter.next();
			Id actualReview = rr.getProperties().getIdValue("Id");
			if (expectedReview != null && actualReview.equals(expectedReview))
				return;	// ok
		}
		else if (expectedReview == null)
		{
			return;	// ok
		}
		throw new ClbRuntimeException(ClbReasonCode.ACTIVE_REVIEW_CHANGE_INVALID, null);
	}
	

	/**
	 * Return the teamspace with a community id in which the document's version
	 * series is filed, otherwise null. Only the first match is used.
	 * @param doc Document to check
	 * @return the teamspace, or null
	 */
	static Folder getFiledInSecuredTeamspace(Document doc)
	{
		Folder ts = null;
		Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
		String sst =
				"SELECT ts.This FROM "+ScClassNames.TEAMSPACE+" ts "+
				"INNER JOIN ReferentialContainmentRelationship rcr ON ts.This=rcr."+ScClassNames.TEAMSPACE+" "+
				"WHERE rcr.VersionSeries=OBJECT("+versionSeriesId+")"+
				"AND ts.ClbCommunityId IS NOT NULL";
		SearchSQL sql = new SearchSQL(sst);
		SearchScope ss = new SearchScope(doc.getObjectStore());
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
		Iterator iter = rrs.iterator();
		// With several matching teamspaces, whichever row comes first is used. No row returns
		// null, and callers then skip all teamspace rules.
		if (iter.hasNext())
			ts = (Folder) ((RepositoryRow)iter.next())
				.getProperties().getEngineObjectValue("This");
		return ts;
	}

}
