/*
 * Persists versionable documents and keeps every version row of a version series consistent when
 * one version is created, checked in, checked out, promoted, demoted, frozen, moved through
 * lifecycle states or deleted. The base persister drives the steps: pre-change hooks validate and
 * set properties, the build hooks add guarded SQL to the shared statement list, the confirm hooks
 * check the row counts, and the post-change hooks finish follow-up work. Per-call fields carry
 * data between these steps and reset() clears them. Checkouts and deletes of reserved versions
 * drive a second persister for the reservation over the same statement list. Dynamic component
 * relationship updates for other object stores are queued and run in postExecuteChange.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Relationship;
import com.fentanix.api.engine.DocumentLifecycleActionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ActionImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DocumentLifecyclePolicyImpl;
import com.fentanix.apiimpl.core.DocumentStateImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.engine.CreateCheckin;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.QueueItemManager;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.replication.ReplicationGroupCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.DynamicCRUtil;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Adds version-series handling to the content persister by overriding its lifecycle hooks. One
 * instance keeps state between the pre, build, confirm and post steps of a single change, so
 * reset() must run between uses.
 */
public class VersionablePersister extends WithContentPersister
{
    private static final Logger logger = Logger.getLogger(VersionablePersister.class, SubSystem.Engine);
	/**
	 * Used only as a name set: copyComponentRelationshipsToReservation checks containsKey and
	 * skips these properties when it copies relationships to a reservation. The null values are
	 * never read.
	 */
	private static final HashMap ComponentRelationshipSystemProperties = new HashMap();
	/**
	 * Stored as the dynamic CR update status of every newly created series.
	 * updateDynamicComponentRelationships and componentDelete act only on status 1, so a new
	 * document starts with none of that processing.
	 */
	private static final int privateNoDynamicCRUpdateRequired = 0;
	private static final Integer noDynamicCRUpdateRequired = Integer.valueOf(privateNoDynamicCRUpdateRequired);

	/**
	 * Each filter lists only the policy and state properties that its lifecycle method reads
	 * later. The checkin and change-state filters also load the action, Id and CanBeDemoted values
	 * that callLifecycleAction and checkCurrentStateOrdinal need.
	 */
	private static final PropertyFilter lcpFilter_setDocNewLifecycle = new PropertyFilter();
	private static final PropertyFilter lcpFilter_resetLifecycleOnCheckin = new PropertyFilter();
	private static final PropertyFilter lcpFilter_changeState = new PropertyFilter();
	/**
	 * Used by doSeriesDeletionActions to load the object-valued properties of the version series,
	 * which are what the deletion actions walk.
	 */
	private static final PropertyFilter vsFilter_doSeriesDeletionActions = new PropertyFilter();

	// When set, a new reservation prefers the document's own storage area over its storage policy.
    private static final boolean legacyReservationPolicy = ConfigValueLookup.getValueAsBoolean("Content.LegacyReservationStoragePolicy", false);

    /**
     * Fills the static name set and filters once per class load. Every instance shares them, so
     * they must not be modified afterwards.
     */
    static
    {
	    // System properties that are set by executeChange and may still be
	    // modified on component relationships
	    ComponentRelationshipSystemProperties.put("Creator", null);
	    ComponentRelationshipSystemProperties.put("DateCreated", null);
	    ComponentRelationshipSystemProperties.put("LastModifier", null);
	    ComponentRelationshipSystemProperties.put("DateLastModified", null);
	    ComponentRelationshipSystemProperties.put("ParentComponent", null);
	    
        lcpFilter_setDocNewLifecycle.addIncludeProperty(0, null, Boolean.TRUE,  "DocumentStates", null);
		lcpFilter_setDocNewLifecycle.addIncludeProperty(0, null, null,          "PreserveDirectPermissions", null);		
        lcpFilter_setDocNewLifecycle.addIncludeProperty(0, null, null,          "StateName", null);
        lcpFilter_setDocNewLifecycle.addIncludeProperty(0, null, null,          "ApplyTemplatePermissions", null);   
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "Id", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, Boolean.TRUE,  "DocumentStates", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "DocumentLifecycleAction", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "PreserveDirectPermissions", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "ResetLifecycleOnCheckin", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "StateName", null);     
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "ApplyTemplatePermissions", null);
        lcpFilter_resetLifecycleOnCheckin.addIncludeProperty(0, null, null,          "CanBeDemoted", null);
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "Id", null);
        lcpFilter_changeState.addIncludeProperty(0, null, Boolean.TRUE,  "DocumentStates", null);
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "DocumentLifecycleAction", null);
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "PreserveDirectPermissions", null);
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "StateName", null);     
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "ApplyTemplatePermissions", null);
        lcpFilter_changeState.addIncludeProperty(0, null, null,          "CanBeDemoted", null);	

        // Loads single-object and object-enumeration properties, the property types that carry
        // deletion actions to related objects.
        vsFilter_doSeriesDeletionActions.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_OBJECT, null);
        vsFilter_doSeriesDeletionActions.addIncludeType(0, null, null, FilteredPropertyType.ENUM_OF_OBJECT, null);
    }

	/**
	 * Restores every per-call field to its starting value so the same instance can persist another
	 * object. versionStatus returns to 3, the status this class gives reservations. New
	 * VersionableIds instances are allocated so that ids from the previous call cannot leak into
	 * the next one. The base class is reset last.
	 */
	@Override
    public void reset()
	{
		reservationPersister = null;
		reservation = null;
		reservationId = null;
		reservationClassInfo = null;
		minorCheckin=false;
		applyFrozenConstraint = false;
		versChangeStmtCount = 0;
		expectedSupersedeRows = 0;
		supersedeVersionsStmt = null;
		
		isLastVersion = false;
		isCurrentVersion = false;
		isReserved = false;
		reservationExists = false;
		foundPrevMajor = false;
		versionStatus = 3;
		origMajorVersion = 0;
		origMinorVersion = 0;
		prevMajorVersion = 0;
		prevMinorVersion = 0;
		newCurMajorVersion = 0;
		newCurMinorVersion = 0;
		prevMajorVersionIds = new VersionableIds();
		prevVersionIds = new VersionableIds();
		newCurrentVersionIds = new VersionableIds();
		newCurrentVersionId = null;
		forwardVersions = null;
		rgChangeStatus = null;
		dynamicCRObjStoreUpdateList = null;
		super.reset();
	}
	
	@Override
    protected void preExecuteChange()
	{
	    // Read before the pre-step changes properties, so for a checkin it holds the value that
	    // was stored before preUpdate set IsReserved to false. On a delete,
	    // performInitialDeleteChecks overwrites it with the database value of this version's row.
	    isReserved = obj.getBooleanPropVal("IsReserved");
	    
		// Exactly one pre-step runs for the operation. Each may set fields such as
		// applyFrozenConstraint, reservationPersister or forwardVersions, which the build and
		// confirm steps rely on later.
		if(executeChangeOp == ExecuteChangeOperation.CREATE)
		{
			preCreate();
		}
		else if(executeChangeOp == ExecuteChangeOperation.UPDATE)
		{
			preUpdate();
		}
		else if(executeChangeOp == ExecuteChangeOperation.DELETE)
		{
			preDelete();
		}
		
		// prepare the reservation before the base class processes this object
		if(reservationPersister != null)
		{
			reservationPersister.preExecuteChange();
		}
		
		super.preExecuteChange();
		
		// Runs after the base class has processed this version, because each later version is
		// saved with a roll forward from the previous one. It does nothing unless
		// verifyForReplication filled forwardVersions, and it always clears the list.
		replicateForwardVersions();
	}
	
	@Override
    protected void postExecuteChange()
	{      
        // add a VersionSeries property if it's not present
        // so we don't have to refresh before using the VersionSeries
        if (!obj.getProperties().isPropertyPresent("VersionSeries"))
        {
            // The id comes from the in-memory version series id, so callers can reach the
            // VersionSeries without another round trip to the database.
            DocumentImpl doc = (DocumentImpl) obj;
            RepositoryIdentity docRi = new RepositoryIdentity("VersionSeries", obj.getObjectStore(), doc.getVersionSeriesId());            
            doc.getPropertiesImpl().putEngineObjectReference("VersionSeries", docRi, CallState.getCallContext().getConnection(), 
                    (byte) 7);
        }
		// Purge cached security entries of the version series and of this version
		if ((curPendingAction instanceof Checkin) || executeChangeOp == ExecuteChangeOperation.DELETE)
		{
			DocumentImpl doc = (DocumentImpl) obj;
			CompactObjectId docVersionSeriesId = new CompactObjectId(doc.getVersionSeriesId(), Constants.Class_VersionSeries, obj.getObjectStoreReference().getObjectId());
			SecurityServer.purgeObjectEntry(docVersionSeriesId);
            SecurityServer.purgeObjectEntry(obj.getObjectReference());
		}
		
		// The order matters: the reservation's own post-step runs first, then component
		// relationships are created with the reservation as parent, and only then is its replica
		// processed.
		if(reservationPersister != null)
		{
			reservationPersister.postExecuteChange();
			copyComponentRelationshipsToReservation();
			reservationPersister.processReplica();
		}
		// Each queued DynamicCRUtil targets another object store. It gets its own statement list
		// on that store's context, and the list is closed in finally even when execution throws.
		// An exception stops the remaining queued updates.
		if (dynamicCRObjStoreUpdateList != null)
        {
			Iterator it = dynamicCRObjStoreUpdateList.iterator();
			while (it.hasNext())
			{
				DynamicCRUtil crUtil = (DynamicCRUtil) it.next();
	    		DBStatementList list = new DBStatementList(crUtil.getDBContext());
				try
				{
					crUtil.doUpdateDynamicComponentRelationships(list);
					list.executeAndCheckStatements();
				}
				finally
				{
					list.close();
				}
			}
        }

		super.postExecuteChange();
	}

	@Override
    protected void handleException(EngineRuntimeException ex)
	{
		// An update that carries the is_frozen = 0 clause matches no row on a frozen version, and
		// the base class reports that as not found. Only in that case is the row checked again.
		if (ex.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND &&
				applyFrozenConstraint &&
				executeChangeOp == ExecuteChangeOperation.UPDATE)
		{
			// The update may have missed the row because of the is_frozen constraint;
			// double-check whether the row really is frozen.
			boolean isFrozen = checkIfFrozen();
			if (isFrozen)
			{
				// The not-found exception is kept as the cause and replaced by a not-supported
				// error about a frozen update. Every other exception goes to the base handling
				// unchanged.
				throw new EngineRuntimeException(ex, ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_DISALLOWED_FROZEN_UPDATE, null);
			}
		}
		super.handleException(ex);
	}

	/**
	 * Adds the version-series columns to the base insert. The dynamic CR status column is written
	 * only when preCreate or a copy from the original document has set it.
	 */
	@Override
    protected void buildInsertStatements(DBStatementInsert sql)
	{
		super.buildInsertStatements(sql);
		sql.addInsertValue("version_series_id", ((DocumentImpl)obj).getVersionSeriesId());
		
		Integer status = ((DocumentImpl)obj).getDynamicCRUpdateStatus();
		if (status != null)
		{
			sql.addInsertValue("dynamic_cr_update_status", status);
		}
		// setReservationOwner writes an owner only for reservations whose type is 32, so most
		// inserts get no owner column.
		setReservationOwner(sql, obj, getCheckoutLockOwnerSid());
	}

	@Override
    protected void buildUpdateStatements(DBStatementUpdate sql)
	{
		// A class change can leave the document without a lifecycle policy. When the new class
		// supplies a default policy, the document is placed in that policy's first state before
		// the base class builds the row update.
		if (curPendingAction instanceof ChangeClass)
		{
		    // validate if the lifecycle policy needs to be reset
		    EngineObjectImpl lifecyclePolicy = checkChangeClassLifecycle();
		    if (lifecyclePolicy != null)
		    {
		        obj.getProperties().putValue("DocumentLifecyclePolicy", lifecyclePolicy);
		        setDocNewLifecycle(lifecyclePolicy, 0);
		    }
		}
	    
		super.buildUpdateStatements(sql);
		
		// Counted after the base statements so that versChangeStmtCount covers only the extra
		// statements added below. checkVersionStatements later reads exactly that many results.
		int oldCount = stmtList.size();	

		// the int arguments of updateDynamicComponentRelationships are DynamicCRUtil update type flags
		if (curPendingAction instanceof Update)
		{
			// Runs only when the class has a binding label column and the update really changed
			// ComponentBindingLabel, so ordinary updates skip the component relationship work.
			if (addOnComponentBindingLabelInfo != null && addOnComponentBindingLabelInfo.getColumnName() != null)
			{
				// Recalculate the component relationships only when the
				// binding label was actually updated.
		        Property componentBindingLabel = obj.getDirtyPropertyWithValueSet("ComponentBindingLabel");
		        if (componentBindingLabel != null)  
		        {
					updateDynamicComponentRelationships(64);
		        }
			}
		}
		else if (curPendingAction instanceof Checkin)
		{
			// checkIn adds the series statements before the owner is cleared. The owner is cleared
			// in the row and in memory so they stay the same.
			checkIn(sql);
			sql.addInsertOrUpdateExpr("reservation_owner_sid", "NULL");
			((DocumentImpl)obj).setReservationOwnerSid(null);
			// The guard makes the update match only a row that is still a reservation (status 3).
			// A second concurrent checkin of the same reservation then updates no rows.
			sql.appendWhereClause("version_status = 3");
		}
		else if (isCheckoutAction())
		{
			// Checkout guards: the row must still be the current, unreserved version when the
			// update runs, which protects against two concurrent checkouts.
			sql.appendWhereClause("is_reserved = 0");
			sql.appendWhereClause("is_current = 1");
		}
		else if (curPendingAction instanceof Freeze)
		{
			// Freeze is refused on the database side when the row is a reservation, matching
			// validateFreeze.
			sql.appendWhereClause("version_status != 3");
		}
		else if (curPendingAction instanceof PromoteVersion)
		{
			// Promotion supersedes the earlier versions with a non-minor statement, points
			// relationship heads at this document and updates dynamic CRs. The where clauses
			// require that the row is still the in-process (2), unreserved current version.
			supersedePreviousVersions(false);
			updateDynamicRelationships(obj.getObjectId(),classInfo.getClassId(),false);
			sql.appendWhereClause("is_reserved = 0");
			sql.appendWhereClause("is_current = 1");
			sql.appendWhereClause("version_status = 2");
			updateDynamicComponentRelationships(6);
		}
		else if (curPendingAction instanceof DemoteVersion)
		{
			// foundPrevMajor and prevMajorVersionIds were filled by findPreviousVersions during
			// demoteVersion. The previous major version is released again and relationship heads
			// move back to it.
			if (foundPrevMajor)
			{
				releasePreviousMajorVersion(false);
				updateDynamicRelationships(prevMajorVersionIds.objId,prevMajorVersionIds.classId,false);
			}
			updateDynamicComponentRelationships(6);
		}

		if (applyFrozenConstraint)
		{
			// Added for checkins, freezes, class changes and any update of a freezable property.
			// On a frozen version the update matches zero rows, which handleException then turns
			// into the frozen error.
			sql.appendWhereClause("is_frozen = 0");
		}

		versChangeStmtCount = stmtList.size() - oldCount ;
	}

	@Override
	protected void buildSoftDeleteStatements(DBStatementUpdate sql)
	{	
	    // Passes the last-version flag on, but because a recoverable delete context exists,
	    // deleteRelationships also removes dynamic containment relationships here.
	    deleteRelationships(obj,isLastVersion);
	    super.buildSoftDeleteStatements(sql);
	    
	    // A soft delete must restore to exactly the original state,
	    // so no dynamic component relationships are updated here.
	    newCurrentVersionId = null;
	}
	
	@Override
	protected void buildDeleteStatements(DBStatementDelete sql)
	{	
	    // Relationships go before the base delete. When other versions remain, the series is
	    // adjusted: the current flag is moved, the previous major version is released, or the
	    // reserved flag is cleared.
	    deleteRelationships(obj,isLastVersion);
	    super.buildDeleteStatements(sql);
	    if (!isLastVersion)
		{
	        int oldCount = stmtList.size();	
	        
		    // Applies when the deleted version was current or released. The values used come from
		    // performInitialDeleteChecks. Example: series 1.0 released and 1.1 current in process,
		    // deleting 1.1. 1.0 is both the new current version and the previous major version, so
		    // setCurrent is true and 1.0 gets status 1 and is_current = 1.
		    if (isCurrentVersion || versionStatus == 1)
		    {
		    	boolean setCurrent=false;
		        if (foundPrevMajor)
		        {
		        	// Check if new current = prev major
		        	if (prevMajorVersionIds.objId.equals(newCurrentVersionIds.objId))
		        	{
		        		setCurrent=true;
		        	}
		        	// Release prev major. Set as current only if new current = prev major
		        	releasePreviousMajorVersion(setCurrent);
		        	// Relationship heads move to the released previous major version whether or
		        	// not it becomes current.
		        	updateDynamicRelationships(prevMajorVersionIds.objId,prevMajorVersionIds.classId,false);
		        	// If new current is not prev major, mark the new current version separately
		        	if (isCurrentVersion && !setCurrent)
		        	{
		        		setNewCurrentVersion();
		        	}
		        }
		        // No previous major version: the remaining latest version becomes current
		        // if it precedes the deleted one.
		        else
		        {
		            // Example: series 0.1 and 0.2 with 0.2 current, deleting 0.2. newCur 0.1 has
		            // the same major 0 and minor 1 < 2, so 0.1 becomes the current in-process
		            // version. Heads are moved to it either way.
		            if (newCurMajorVersion < origMajorVersion
		                || (newCurMajorVersion == origMajorVersion && newCurMinorVersion < origMinorVersion))
		            {
		                setNewCurrentVersion();
		            }
		            updateDynamicRelationships(newCurrentVersionIds.objId, newCurrentVersionIds.classId,false);
		        }
		    }
		    else if (versionStatus == 3)
		    {
		    	clearIsReservedOnCurrent();
		    }
		    // The deleted version leaves the version series, so the dynamic CRs must be updated.
			updateDynamicComponentRelationships(15);

			// Counts the series statements added after the base delete, so confirmDelete checks
			// exactly those results.
			versChangeStmtCount = stmtList.size() - oldCount;
		}
		
		// The value has already been copied into the DynamicCRUtil instances built above. It is
		// cleared so it cannot affect a later statement build.
		newCurrentVersionId = null;
	}
	
	@Override
    protected void confirmUpdate()
	{
		// The base results are consumed first. checkVersionStatements then reads the following
		// results, which belong to the statements this class appended.
		super.confirmUpdate();
		checkVersionStatements();
	}
	
	@Override
    protected void confirmDelete()
	{
		super.confirmDelete();
		checkVersionStatements();
	}

	@Override
	protected void validateCurPendingAction()
	{
	    // The action-specific checks throw before any properties are changed. The base validation
	    // runs after every branch, including actions with no check here.
	    if (isCheckoutAction())
	    {
            validateCheckout();
	    }
	    else if (curPendingAction instanceof Checkin)
	    {
            validateCheckin();
	    }
	    else if (curPendingAction instanceof ChangeState)
	    {
	        validateChangeState();
	    }
	    else if (curPendingAction instanceof PromoteVersion)
	    {
	        validatePromoteVersion();
	    }
	    else if (curPendingAction instanceof DemoteVersion)
	    {
	        validateDemoteVersion();
	    }
	    else if (curPendingAction instanceof Freeze)
	    {
	        validateFreeze();
	    }
	    
	    super.validateCurPendingAction();
	}
	
	private void validateCheckin()
    {
        // Only the reservation object of a series can be checked in, never the current version it
        // was checked out from.
        if (!obj.isReservation())
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_RESERVATION_TO_CHECKIN,null);
        }
    }
    
	private void validateCheckout()
    {
        // Checkout needs versioning enabled, no existing reservation and the current version.
        // These are in-memory checks; buildUpdateStatements repeats the last two in the where
        // clause.
        if (!obj.getBooleanPropVal("IsVersioningEnabled"))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_VERSIONING_ENABLED_TO_CHECKOUT, null);
        }
        if (obj.getBooleanPropVal("IsReserved"))
        {
            throw new EngineRuntimeException(ExceptionCode.E_RESERVATION_EXISTS);
        }
        if (!obj.getBooleanPropVal("IsCurrentVersion"))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,ExceptionContext.PERSIST_REQUIRE_CURRENT_TO_CHECKOUT, null);
        }
 
        // Only a real Checkout chooses reservation id and class. When neither is given, the
        // reservation gets a newly generated id and this document's class.
        if (curPendingAction instanceof Checkout)
        {
            Checkout pa = (Checkout) curPendingAction;
            
            String idStr = pa.getReservationId();
            if (idStr != null)
            {
                // A supplied id must parse as an Id. A malformed string fails here with
                // E_BAD_PARAMETER before anything is persisted.
                if (!Id.isId(idStr))
                {   
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                                        new Object[] {"ReservationId", idStr});
                }
                reservationId = new Id(idStr);
            }
            else
            {
                reservationId = getOSCache().createId();
            }
            
            String classStr = pa.getReservationClass();
            if (classStr != null && classStr.length() > 0)
            {
                reservationClassInfo = getOSCache().getClassInfo(classStr);
                
                // A different reservation class is allowed only if it has the same object type as
                // the document, which lets its properties be copied across.
                if(reservationClassInfo.getIdmObjectType() != classInfo.getIdmObjectType())
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null,ExceptionContext.PERSIST_INCOMPATIBLE_RESERVATION_CLASS,
                                                     new Object[] {reservationClassInfo.getSymbolicClassName(), classInfo.getSymbolicClassName()});
                }
            }
            else
            {
                reservationClassInfo = classInfo;
            }
        }
    }
	
	private void validateChangeState()
    {
        if (obj.isReservation())
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                                            ExceptionContext.PERSIST_REQUIRE_NON_RESERVATION_TO_CHANGE_STATE, null);
        }

        // A missing lifecycle flag becomes -1 and falls to the default branch, so a ChangeState
        // without a flag is always rejected.
        boolean isInExceptionState = obj.getBooleanPropVal("IsInExceptionState");  
        Property dlpProp = obj.getPropertyWithValueSet("DocumentLifecyclePolicy");
        boolean hasLifecyclePolicy = (dlpProp != null);
        LifecycleChangeFlags lifecycleChangeFlag = ((ChangeState) curPendingAction).getLifecycleAction();
        int flag = (lifecycleChangeFlag == null) ? -1 : lifecycleChangeFlag.getValue();
        
        switch (flag)
        {
            // promote, demote, reset lifecycle
            case 1048576:
            case 2097152:
            case 5242880:
            {
                // Promote, demote and reset need a lifecycle policy. They then fall through to the
                // set-exception check, so all four also require that the document is not already
                // in the exception state.
                if (!hasLifecyclePolicy)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
                                                    new Object[] {LifecycleChangeFlags.class.getName(), lifecycleChangeFlag},
                                                    ExceptionContext.PERSIST_NO_LIFECYCLE_POLICY_TO_CHANGE_STATE,
                                                    null);     
                }
            }
            
            // No break; check exception state
            // set exception
            case 3145728:
            {
                if(isInExceptionState)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                                     new Object[] {LifecycleChangeFlags.class.getName(), lifecycleChangeFlag},
                                                     ExceptionContext.PERSIST_IS_IN_EXCEPTION_STATE,
                                                     null);
                }
                break;
            }
            
            // clear exception
            case 4194304:
            {
                // Clearing the exception is the mirror check: it is only valid while the document
                // is in the exception state.
                if(!isInExceptionState)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                                     new Object[] {LifecycleChangeFlags.class.getName(), lifecycleChangeFlag},
                                                     ExceptionContext.PERSIST_NOT_IN_EXCEPTION_STATE,
                                                     null);
                }
                break;
            }
            
            default:
            {
                // unknown flag state
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
                                                new Object[] {LifecycleChangeFlags.class.getName(), lifecycleChangeFlag},
                                                ExceptionContext.PERSIST_BAD_LIFECYCLE_CHANGE_STATE_FLAG,
                                                null);
            }
        }  
    }
	
	private void validatePromoteVersion()
	{
	    // Promotion is allowed only from version status 2, and an unset status counts as failing.
	    // The second check requires the current, unreserved version.
	    Property versionStatusProp = obj.getPropertyWithValueSet("VersionStatus");
	    if (versionStatusProp == null || versionStatusProp.getInteger32Value().intValue() != 2)
	    {
	        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_IN_PROCESS_TO_PROMOTE, null);
	    }
        if (obj.getBooleanPropVal("IsReserved")
                || !obj.getBooleanPropVal("IsCurrentVersion"))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,ExceptionContext.PERSIST_REQUIRE_NON_RESERVED_CURRENT_TO_PROMOTE, null);
        }
	}
	
	private void validateDemoteVersion()
    {
        // Demotion is allowed only from released status 1 on the current, unreserved version.
        // demoteVersion checks the same conditions again against the database rows.
        Property versionStatusProp = obj.getPropertyWithValueSet("VersionStatus");
        if (versionStatusProp == null || versionStatusProp.getInteger32Value().intValue() != 1)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_RELEASED_TO_DEMOTE,null);
        }
    
        if (obj.getBooleanPropVal("IsReserved")
                || !obj.getBooleanPropVal("IsCurrentVersion"))
        {
        	throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null, ExceptionContext.PERSIST_REQUIRE_NON_RESERVED_CURRENT_TO_DEMOTE, null);
        }
    }
	
	private void validateFreeze()
	{
	    // A version can be frozen once, and never while it is a reservation.
	    if (obj.getBooleanPropVal("IsFrozenVersion"))
	    {
	        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_NON_FROZEN_TO_FREEZE,null);	        
	    }
	    if (obj.isReservation())
	    {
	        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null,ExceptionContext.PERSIST_REQUIRE_CHECKED_IN_TO_FREEZE, null);
	    }
	}
    
    /*
     * When the object is first created, when it's an initial checked in or
     * reservation object
     */
    private void preCreate()
    {
    	// Places the document in the first lifecycle state before the security template is chosen.
    	// A checkin create gets the in-process or released template, and a plain create gets the
    	// reservation template.
    	setInitialLifeCycleState();
        Id templateId = null;
        
        if (isCheckinAction())
        {
            if (isCheckinMinorVersion())
            {
                templateId = VersionStatusId.IN_PROCESS;
            }
            else
            {
                templateId = VersionStatusId.RELEASED;
            }
        }
        else
        {
            templateId = VersionStatusId.RESERVATION;
        }
        
        if (templateId != null)
        {        
            applySecurityTemplate(templateId, true);
        }

        Id newVersionSeriesId = null;
        Properties props = obj.getProperties();
        // Create and check in within one request: the new version is current, not reserved, and
        // updateVersionProperties sets a minor or major status. No new version series id is set in
        // this branch.
        if (curPendingAction instanceof Checkin)
        {
            checkAutoClassify(((Checkin) curPendingAction).getAutoClassify());
        	props.putValue("IsCurrentVersion", true);
            props.putValue("IsReserved", false);
            updateVersionProperties();
        }
        else if (curPendingAction instanceof CreateCheckin)
        {
        	CreateCheckin cc = (CreateCheckin) curPendingAction;
        	checkAutoClassify(cc.getAutoClassify());
        	boolean minor = false;
        	if (cc.getCheckinMinorVersion() != null)
        	{
        		minor = cc.getCheckinMinorVersion().booleanValue();
        	}
            props.putValue("IsReserved", false);
        	props.putValue("IsCurrentVersion", true);
        	props.putValue("MajorVersionNumber", getMajorVersionForCreate(minor));
	        props.putValue("MinorVersionNumber", getMinorVersionForCreate(minor));
	        
	        // 2 = in process, 1 = released
	        props.putValue("VersionStatus", minor ? 2 : 1);

			newVersionSeriesId = Id.asIdOrNull(cc.getVersionSeriesId());            

            // A caller-supplied series id must not already exist in DocVersion unless the call
            // context bypasses the check. Otherwise a new id is generated.
            if (newVersionSeriesId != null)
            {
            	if (!CallState.getCallContext().getExecutionValues().getBypassVersionSeriesIdCheck())
            	{
	            	DBInBindingList vals = new DBInBindingList();
					vals.add(newVersionSeriesId);
				    boolean vsExists = checkExists("DocVersion", "version_series_id=?", vals);
				    if (vsExists)
				    {
				    	throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_VERSION_SERIES_ID_EXISTS, new Object [] {newVersionSeriesId});
				    }
            	}
	        }
	        else
	        {
	        	newVersionSeriesId = getOSCache().createId();
	        }
   	        DocumentImpl doc = (DocumentImpl)obj;
            doc.setVersionSeriesId(newVersionSeriesId);
            // Marks a brand new series. The dynamic CR status of 0 keeps
            // updateDynamicComponentRelationships from doing anything for it.
            doc.setDynamicCRUpdateStatus(noDynamicCRUpdateRequired);
            doc.setVersionSeriesOperation(1);
            doc.setIsNewSeries(true);
        }
        else
        {
            // A plain create makes a reservation: reserved, numbered 0.1 by the minor defaults,
            // with version status 3. Unlike CreateCheckin, a supplied series id is always checked
            // for uniqueness here.
            props.putValue("IsReserved", true);
            props.putValue("MajorVersionNumber", getMajorVersionForCreate(true));
	        props.putValue("MinorVersionNumber", getMinorVersionForCreate(true));
	        props.putValue("VersionStatus", 3);

			newVersionSeriesId = com.fentanix.api.util.Id.asIdOrNull(((Create) curPendingAction).getVersionSeriesId());            

        	if (newVersionSeriesId != null)
        	{
	        	DBInBindingList vals = new DBInBindingList();
				vals.add(newVersionSeriesId);
			    boolean vsExists = checkExists("DocVersion", "version_series_id=?", vals);
			    if (vsExists)
			    {
			    	throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_VERSION_SERIES_ID_EXISTS, new Object [] {newVersionSeriesId});
			    }
			}
			else
			{
				newVersionSeriesId = getOSCache().createId();
			}
			
		    DocumentImpl doc = (DocumentImpl)obj;
	        doc.setVersionSeriesId(newVersionSeriesId);
	        doc.setDynamicCRUpdateStatus(noDynamicCRUpdateRequired);
	        doc.setVersionSeriesOperation(1);
	        setReservationType(props);
	        doc.setIsNewSeries(true);	        
        }
    }
    
    private int getMajorVersionForCreate(boolean isMinor)
    {
    	// Example: a minor create starts at major 0, a major create at 1. Together with the minor
    	// default this gives 0.1 or 1.0.
    	int majorVer = isMinor ? 0 : 1; // depending on major/minor, different default major versions

		// Only replication may supply an initial major version number.
    	if (obj != null && CallState.getCallContext().isInReplicationBatch())
		{
			Property prop = obj.getPropertyWithValueSet("MajorVersionNumber");
			if(prop != null)
			{
				majorVer = prop.getInteger32Value().intValue();
			}
		}
		return majorVer;
    }

    private int getMinorVersionForCreate(boolean isMinor)
    {
    	// The counterpart of the major default: minor creates start at 1 and major creates at 0.
    	int minorVer = isMinor ? 1 : 0; // depending on major/minor, different default minor versions
		
		// Only replication may supply an initial minor version number.
		if (obj != null && CallState.getCallContext().isInReplicationBatch())
    	{
			Property prop = obj.getPropertyWithValueSet("MinorVersionNumber");
			if(prop != null)
			{
				minorVer = prop.getInteger32Value().intValue();
			}
    	}
        return minorVer;
    }
	
	private void componentCascadeDelete()
	{
	    // Reservations have no component relationships of their own, so only checked-in versions
	    // cascade.
	    if (!obj.isReservation())
   		{
	        DBStatementSelect sql = new DBStatementSelect(getDBContext());	        
	        sql.addToSelectList("child_component_id, child_component_id_home");
	        // The inner join with DocVersion skips relationship rows whose child version row no
	        // longer exists.
	        sql.setFromClause(sql.getQualifiedDBObjectName("ComponentRelation") 
	                    + " C INNER JOIN " + sql.getQualifiedDBObjectName("DocVersion") +
	                " D ON C.child_component_id = D.object_id");
	        sql.appendWhereClauseWithBinding("C.parent_component_id = ? AND C.cascade_delete = 1", obj.getObjectId());
	        try
	        {
    	        DBResult res = sql.execute();
    	        while (res.nextRow())
    	        {
    	            Id docId = res.getId("child_component_id");
    	            if (docId != null)
    	            {
    	                Id homeOSId = res.getId("child_component_id_home");
    	                ObjectStore os = obj.getObjectStore();
    	                // A child may live in another object store. The home id is compared,
    	                // ignoring case, with this store's identity string, and a different store
    	                // is opened through the Factory.
    	                if (homeOSId != null)
    	                {
    	                	String objId = os.getObjectReference().getObjectStoreIdentity();

        	                if(!objId.equalsIgnoreCase(homeOSId.toString()))
        	                {
        	                    os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), homeOSId);
        	                }
    	                }
    	                
                        // Each child is deleted and saved at once through the API, outside this
                        // persister's statement list, so its own delete checks and cascades run.
                        Document child = Factory.Document.getInstance(os,null,docId);
                        child.delete();
                        child.save(RefreshMode.NO_REFRESH); 
    	            }
    	        }
	        }
	        finally
	        {
	            sql.close();
	        }
   		}
	}
	
	private void componentPreventDelete(boolean isParent)
	{
	    // Used by componentDelete for both directions. isParent picks which column matches this
	    // document and which prevent_delete values block the delete.
	    if (!obj.isReservation())
   		{
	        DBStatement sql = new DBStatement(getDBContext());
	        StringBuffer stmt = new StringBuffer("SELECT object_id FROM "
	                + sql.getQualifiedDBObjectName("ComponentRelation") + " WHERE "); 
	        if (isParent)
	        {
		        stmt.append("parent_component_id = ? AND ");
		        // Parent is preventing deletion...
				stmt.append("(prevent_delete = 2 OR ");
				// ... or both parent and child preventing deletion
				stmt.append(" prevent_delete = 3)");
	        }
	        else
	        {
		        stmt.append("child_component_id = ? AND ");
		        // Child is preventing deletion 
				stmt.append("(prevent_delete = 1 OR ");
				// ... or both parent and child preventing deletion
				stmt.append(" prevent_delete = 3)");
	        }
	        sql.addSQL(stmt.toString());
	        sql.addInBinding(obj.getObjectId());
	        
	        DBResult res = null;
	        
	        try
	        {
    	        res = sql.execute();
    	        // One matching row is enough to refuse the delete with a compound document
    	        // integrity error.
    	        if (res.nextRow())
    	        {
    	            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
    	                    ExceptionContext.PERSIST_DELETE_NOT_ALLOWED, null);
    	        }
	        }
	        finally
	        {
	            sql.close();
	        }
   		}
	}
	
	private void componentRelationshipDelete()
	{
	    // Delete each child relationship through the API so that its
	    // own delete processing runs.
	    PropertyFilter pf = new PropertyFilter();
    	// Only Id and ChildRelationships are loaded on a fresh copy of the parent, which is what
    	// the delete loop needs.
    	pf.addIncludeProperty(2, null, null, "Id", null);
    	pf.addIncludeProperty(2, null, null, "ChildRelationships", null);
		Document parent = Factory.Document.getInstance(obj.getObjectStore(), null, obj.getObjectId());
		parent.refresh(pf);
		ComponentRelationshipSet parts = parent.get_ChildRelationships();	

		if (parts != null)
		{
			Iterator it =  parts.iterator();
        	while (it.hasNext())
        	{
        		// Each relationship is deleted and saved one at a time, so a failure stops the
        		// loop after the earlier ones have already been saved.
        		ComponentRelationship childCR = (ComponentRelationship)it.next();
        		childCR.delete();
        		childCR.save(RefreshMode.NO_REFRESH); 
        	}
		}
	}

	private void componentDelete()
	{
		// An unset state counts as -1, so only CompoundDocumentState 1 marks a parent, and only
		// dynamic CR status 1 marks a child.
		int parentState = -1;
        Property p = obj.getPropertyWithValueSet("CompoundDocumentState");
        if (p != null)
        {
        	parentState = p.getInteger32Value().intValue();
        }
        boolean isParent = parentState == 1;
        Integer i = ((DocumentImpl)obj).getDynamicCRUpdateStatus();
        boolean isChild = ((null != i) && (i.intValue() == 1));
        
        if (!isParent && !isChild)
        {
        	return;
        }
        // Both prevention checks run before any cascade, so a prevented delete throws before any
        // child or relationship has been deleted.
        if (isParent)
        {
	        componentPreventDelete(true);
        }
        if (isChild)
        {
	        componentPreventDelete(false);
        }

        if(isParent)
        {
            componentCascadeDelete();
            componentRelationshipDelete();
        }
	}

    private void validateCompoundDocumentStateUpdate()
    {
        // Only a changed state is checked. Setting it to 0 while any relationship still names this
        // document as parent is refused.
        Property prop = obj.getDirtyPropertyWithValueSet("CompoundDocumentState");
        // We only need to check for update if we have something
        // to check...
        if ((prop != null) && (prop.getInteger32Value() != null))
        {
            int value = prop.getInteger32Value().intValue();
            // Only a document that stops being a compound document
            // must not have child relationships.
            if (value == 0) 
            {
                DBStatementSelect sql = new DBStatementSelect(getDBContext());
                // One row is enough to prove a relationship exists, so the query is limited to the
                // first match.
                sql.setTopN(1);
                sql.addToSelectList("object_id");
                sql.setFromClause(sql.getQualifiedDBObjectName("ComponentRelation"));
                sql.appendWhereClauseWithBinding("parent_component_id = ?", obj.getObjectId());
                try
                {
                    DBResult res = sql.execute();
                    // Found a relationship with this doc as parent
                    if (res.nextRow())
                    {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                                ExceptionContext.PERSIST_COMPONENT_RELATIONSHIPS_EXIST, null);
                    }
                }
                finally
                {
                    sql.close();
                }
            }
        }
    }
    
	private void preUpdate()
	{
	    validateCompoundDocumentStateUpdate();
	    // The version state template is applied only when a security policy is set, and only for
	    // actions that change the version state.
	    Property secPolProp = obj.getPropertyWithValueSet("SecurityPolicy");
		if (secPolProp != null)
		{
	        Id templateId = null;
		    if (curPendingAction instanceof com.fentanix.api.action.Checkin)
		    {
		        if (isCheckinMinorVersion())
		        {
		            templateId = VersionStatusId.IN_PROCESS;
		        }
		        else
		        {
		            templateId = VersionStatusId.RELEASED;
		        }	
		    }
		    else if (curPendingAction instanceof PromoteVersion)
		    {
		        templateId = VersionStatusId.RELEASED;
		    }
		    else if (curPendingAction instanceof DemoteVersion)
		    {
		        templateId = VersionStatusId.IN_PROCESS;
		    }
		    // other actions don't change the version state
		    if(templateId != null) {
		    	applySecurityTemplate(templateId, true);
		    }
		}

		// Evaluated before the checkin branch clears ReservationType, because the check reads that
		// property and the reservation owner.
		boolean canChange = isModifiableForReservationType();
		Properties props = obj.getProperties();
        if (curPendingAction instanceof com.fentanix.api.action.Checkin)
        {
        	// For a checkin the lifecycle reset runs first, then auto-classification is queued,
        	// then the document becomes the current unreserved version. ReservationType is cleared
        	// because the object is no longer a reservation.
        	resetLifecycleOnCheckin();
        	checkAutoClassify(((com.fentanix.api.action.Checkin) curPendingAction).getAutoClassify());
        	props.putValue("IsCurrentVersion", true);
            props.putValue("IsReserved", false);
            updateVersionProperties();       
            props.putValue("ReservationType", (Integer) null );	
            applyFrozenConstraint = true;
        }
        else if (isCheckoutAction())
        {
            props.putValue("IsCurrentVersion", true);
            props.putValue("IsReserved", true);
            // Only a real Checkout builds the reservation object and its persister. Other
            // checkout-style actions only flag the document reserved.
            if (curPendingAction instanceof Checkout)
            {
                createReservation();
            }
        }
        else if (curPendingAction instanceof Freeze)
        {
            props.putValue("IsFrozenVersion", true);
            applyFrozenConstraint = true;
        }
        else if (curPendingAction instanceof ChangeState)
        {
            changeState();
        } 
        else if (curPendingAction instanceof PromoteVersion)
        {
            promoteVersion();
        }
        else if (curPendingAction instanceof DemoteVersion)
        {
            demoteVersion();
        }  
        else if (curPendingAction instanceof ChangeClass)
        {
            applyFrozenConstraint = true;
        }  
		
		// Updating any freezable property requires the not-frozen constraint
        int numProps = classInfo.getNumProperties();
        // Stops at the first dirty property that may be frozen. Actions that already set the flag
        // skip the loop.
        for (int i = 0; !applyFrozenConstraint && i < numProps; i++)
        {
            PropertyInfo propInfo = classInfo.getPropertyInfo(i);
            String propName = propInfo.getSymbolicPropertyName();
            Property prop = obj.getDirtyProperty(propName);
            if (prop != null)
            {
            	Id propId = propInfo.getPrimaryId();
				boolean canFreeze = SecurityServer.canFreezeProperty(propId);
				if (canFreeze)
				{
					applyFrozenConstraint = true;
				}
            }
        }
        
        // A change that would be blocked on a frozen version is also refused when the reservation
        // type does not let this caller modify the object.
        if (applyFrozenConstraint && !canChange)
		{
			throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,null,ExceptionContext.PERSIST_DISALLOWED_EXCLUSION_RESERVATION_UPDATE, new Object[] {curPendingAction.getClass().getName()});
		}
    
	    // Runs last, after every property of this update has been set, so the replication group
	    // change is judged on final values.
	    verifyForReplication();       
	}
	
	private void preDelete() 
	{
	    // Only a caller who cannot modify the object for its reservation type, with security
	    // checking on and without the rights in access mask 589824, is refused.
	    if (!isModifiableForReservationType() && isSecurityCheckingEnabled() && !isAccessGranted(589824))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,null,ExceptionContext.PERSIST_DISALLOWED_EXCLUSION_RESERVATION_UPDATE, new Object[] {curPendingAction.getClass().getName()});
        }
		// Locks and reads the series rows, filling isLastVersion, isReserved, versionStatus and
		// the previous and new current version ids that the later steps and buildDeleteStatements
		// use.
		performInitialDeleteChecks();

		// Deleting the only remaining version deletes the series, so the series' deletion actions
		// run here.
		if(isLastVersion)
		{
			((DocumentImpl) obj).setVersionSeriesOperation(2);
			doSeriesDeletionActions();
		}
		
		// A reserved version that is not itself the reservation has a checked-out reservation. It
		// is deleted through its own persister, and its containment relationships are removed too.
		if (isReserved && versionStatus != 3)
		{
			Property reservationProp = obj.getPropertyWithValueSet("Reservation");
			if(reservationProp != null)
			{
			    reservation = (DocumentImpl)getEvaluatedEngineObjectValue(reservationProp, getIdFilter());
				deleteReservation();
				deleteRelationships(reservation,false);
			}
	    }
		componentDelete();
	}

	/*
	 * Prepare a reservation object for persisting. It gets routed through a 
	 * separate reservation persister.
	 */
	private void createReservation()
	{
		// The local obj is the document being checked out and shadows the field. The new
		// reservation is created with the chosen class and id in the same object store.
		DocumentImpl obj = (DocumentImpl)this.obj; // the document being checked out

        reservation = (DocumentImpl) EngineObjectFactory.getInstance(reservationClassInfo.getSymbolicClassName(), reservationId, obj.getObjectStore());
		
        Checkout pa = (Checkout) curPendingAction;	
        
	    PropertiesImpl reservationProps = (PropertiesImpl) pa.getReservationProperties();	// caller-supplied properties
	    StorageAreaImpl overrideSA = null;
	    StoragePolicyImpl overrideSP = null;
	    // Only properties the caller changed are copied to the reservation. A caller-supplied
	    // StorageArea or StoragePolicy overrides the one taken from the document.
	    if (null != reservationProps)
	    {    	
		    // keep only the properties the caller actually set
	    	PropertiesImpl modResProps = new PropertiesImpl();
	    	Iterator it = reservationProps.iterator();
	    	while( it.hasNext() )
	    	{
	    		PropertyImpl rp = (PropertyImpl)it.next();
	    		
	    		if( rp.isDirty() )
	    		{
	    			modResProps.put(rp);
	    			
	    			if (rp.getPropertyName().equalsIgnoreCase("SecurityFolder"))
	    			{
	    				validateSecurityFolderOnReservation = true;
	    			}
	    		}
	    	}
	    	
	    	// only reset properties if caller provided some
	    	if( 0 < modResProps.size() )
	    	{
	    		reservation.setProperties(modResProps);
	    		
	    		reservationProps = modResProps;
	    		if( reservationProps.isPropertyPresent("StorageArea") )
	    		{
	    			overrideSA = getStorageAreaFromProperty(reservationProps.get("StorageArea"));
	    		}
	    		if( reservationProps.isPropertyPresent("StoragePolicy") )
	    		{
	    			overrideSP = getStoragePolicyFromProperty(reservationProps.get("StoragePolicy"));
	    		}
	    	}
	    	else
	    	{
	    		reservationProps = reservation.getPropertiesImpl();
	    	}
	    }
	    else
        {
            reservationProps = reservation.getPropertiesImpl();
        }
	    // A reservation is never the current version and never reserved itself. IsReserved is set
	    // on the version it was checked out from.
	    reservationProps.putValue("IsCurrentVersion", false);
        reservationProps.putValue("IsReserved", false);           
		
      reservation.setObjectId(reservationId);
      reservation.setVersionSeriesId(obj.getVersionSeriesId());	
      // The reservation joins the same series and takes over the dynamic CR status, so the same
      // component relationship processing applies to it.
      reservation.setDynamicCRUpdateStatus(obj.getDynamicCRUpdateStatus());	 	    
	    
	    byte[] lockSid = obj.getLockSid();
	    if (lockSid != null && lockSid.length != 0)
	    {
	        reservation.setLockSid(lockSid);	        
	    }

		// If we are in a replication batch and have set major version, then we must honor the setting. Otherwise, we will use the original version's major value.
	    if( !CallState.getCallContext().isInReplicationBatch() || 
				!reservationProps.isPropertyPresent("MajorVersionNumber") )
		{
	        Property majorVerNumProp = obj.getPropertyWithValueSet("MajorVersionNumber");
	        reservationProps.putValue("MajorVersionNumber", majorVerNumProp.getInteger32Value());
		}
	        
		// If we are in a replication batch and have set minor version, then we must honor the setting. Otherwise, we will use the original version's minor value + 1.
	    if( !CallState.getCallContext().isInReplicationBatch() || 
				!reservationProps.isPropertyPresent("MinorVersionNumber") )
		{
	        Property minorVerNumProp = obj.getPropertyWithValueSet("MinorVersionNumber");
	        int minorVerNum = minorVerNumProp.getInteger32Value().intValue() + 1;
	        reservationProps.putValue("MinorVersionNumber", minorVerNum);
		}
	        
	    reservationProps.putValue("VersionStatus", 3);
	    setReservationType(reservationProps);

	    // Builds the reservation persister with a Create action, which initializes the reservation
	    // as a new object. The check after it confirms that this happened.
	    createReservationPersister(ExecuteChangeOperation.CREATE);

	    if (!reservation.isNew())
	    {	
	        throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null,ExceptionContext.PERSIST_BAD_RESERVATION_STATE,null);
	    }

	    // Now loop through the old props - 
	    // remember the storage location, carry over storage settings and
	    // copy across properties that belong on the reservation
	    String originalStorageLocation = null;
	    // Walks only the checked-out document's class properties. Storage settings and selected
	    // system and copy-to-reservation values are moved over, and reservation values that have
	    // no source are removed.
	    int numProps = classInfo.getNumProperties();
	    for (int i = 0; i < numProps; i++) 
	    {
	    	PropertyInfo propInfo = classInfo.getPropertyInfo(i);	    	
	    	if (propInfo.getCardinality() == Cardinality.SINGLE)
	    	{
		    	Id primaryId = propInfo.getPrimaryId();
	            String propName = propInfo.getSymbolicPropertyName();
	    	    
	    	    PropertyImpl prop = (PropertyImpl) obj.getPropertyWithValueSet(propName);
                
                if (prop != null && prop.isDirty() && propName.equalsIgnoreCase("SecurityFolder"))
                {
                    validateSecurityFolderOnReservation = true;
                }
	    	    
	    	    // The storage location is only remembered here. The reservation gets its own
	    	    // storage area, chosen after the loop.
	    	    if (primaryId.equals(Constants.Prop_StorageLocation))
	    	    {
	    	    	if (prop != null)
	    	    	{
	    	    	    // remember the storage location as the reservation will be set to a new area.
	    	    	    originalStorageLocation = prop.getStringValue();
	    	    	}
	    	    }
	    	    else if (primaryId.equals(Constants.Prop_StoragePolicy))
	    	    {
	    	    	// A storage policy given for the reservation takes precedence
	    	    	if( null == overrideSP )
	    	    	{
		    	    	if (prop != null)
		    	    	{	
		    	    	    StoragePolicyImpl sp = getStoragePolicyFromProperty(prop);
		                    reservationProps.putValue(propName, sp);
		    	    	}
	    	    	}
	    	    }
	    	    else if (primaryId.equals(Constants.Prop_StorageArea))
	    	    {
	    	    	if( null == overrideSA )
	    	    	{
		    	    	if (prop != null)
		    	    	{
		    	    	    StorageAreaImpl sa = getStorageAreaFromProperty(prop);
		                    reservationProps.putValue(propName, sa);
		    	    	}
	    	    	}
	    	    }
	    	    
	            // The replication group is copied to the reservation only
	            // when version roll forward applies to it.
	            else if (primaryId.equals(Constants.Prop_ReplicationGroup))
	            {
	                if (prop != null)
	                {
	                    Id rgroupId = prop.getIdValue();
	                    boolean rollForwardApplies = ReplicationGroupCache.doesVersionRollForwardApply(rgroupId);
	                    if (rollForwardApplies)
	                    {
	                        reservationProps.putObjectValue(propName, prop.getInstanceValue());
	                    }
	                }	                
	            }
	            
	            // These should be copied to the reservation from the original document
	            else if (primaryId.equals(Constants.Prop_CurrentState)
	                	  || primaryId.equals(Constants.Prop_LockToken)
	                	  || primaryId.equals(Constants.Prop_LockTimeout)
	                	  || primaryId.equals(Constants.Prop_LockOwner)
	                	  || primaryId.equals(Constants.Prop_IsVersioningEnabled)
	                	  // also the ones marked copy to reservation
	    	    		  || (isCopyToReservation(propInfo) && propertyHasDefaultValue(propInfo)))
	            {
	                // The value is copied only when the source has one. Otherwise the
	                // reservation's cached value is dropped so it does not keep a value the
	                // document lacks.
	                if (prop != null && prop.getInstanceValue()!= null)
	                {
	                    reservationProps.putObjectValue(propName, prop.getInstanceValue());
	                }
	                else
	                {
	                	reservationProps.removeFromCache(propName);
	                }
	            }
	    	}
	    	else if (propInfo.getCardinality() == Cardinality.LIST && isCopyToReservation(propInfo) && shouldReplaceList(propInfo))
    		{
	    		// propInfo has copyToReservation AND this list is empty on the reservation.
	    		// So, copy the list value (by clone) from the source object to the reservation.
	    		String propName = propInfo.getSymbolicPropertyName();
	    		PropertyImpl listProp = (PropertyImpl) obj.getPropertyWithValueSet(propName);
	    		if (listProp != null)
	    		{
	    			// The clone is marked dirty so it is written when the reservation is inserted,
	    			// and the reservation does not share the source list.
	    			listProp = (PropertyImpl)listProp.clone();
	    			listProp.setDirty(true);
					reservationProps.put(listProp);
	    		}
	    		else
	            {
	            	reservationProps.removeFromCache(propName);
	            }
    		}
	    }
	    
		// Determine the storage area for the reservation.
		// Must be done after determining storage location property.
		StorageAreaImpl sa = null;
		// A caller-supplied storage area is used as given, but it must be open. Otherwise no
		// fallback is tried and the checkout fails.
		if( null != overrideSA )
		{
			sa = overrideSA;
			// the supplied area must be open
			if( !sa.get_ResourceStatus().equals(ResourceStatus.OPEN) )
			{ 
				throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_NO_STORAGE_AREA_FOR_RESERVATION, null,ExceptionContext.PERSIST_UNABLE_TO_CREATE_RESERVATION, new Object[] {obj.getObjectId()});
			}
		}
		else
		{
			// Order of choice: the legacy setting tries the document's area first. Otherwise an
			// area from the storage policy is tried, and if the policy gives none and
			// legacySAPolicy is set, a standby area of the policy. Without the legacy setting the
			// document's area is tried last.
			if (legacyReservationPolicy)
			{
				// choose the same SA that the document has for reservation...
				if (originalStorageLocation != null)
				{
					sa = ContentStorage.getStorageAreaForStorageLocation(getObjectStoreId(), originalStorageLocation);
				}
				else if (reservationProps.isPropertyPresent("StorageArea"))
				{
					sa = getStorageAreaFromProperty(reservationProps.get("StorageArea"));
				}
			}
			
			// Example with the legacy setting off: sa is still null, so the policy is tried. If it
			// yields nothing, the area of the document's storage location is used. If that is
			// closed too, the checkout fails below.
			if (null == sa || !sa.get_ResourceStatus().equals(ResourceStatus.OPEN))
			{
				StoragePolicyImpl storagePolicy = null;
				if (reservationProps.isPropertyPresent("StoragePolicy"))
				{
					storagePolicy = getStoragePolicyFromProperty(reservationProps.get("StoragePolicy"));
				} 
				if (null != storagePolicy)
				{
					// first look for an area from the policy
					sa = ContentStorage.getStorageAreaFromPolicyIdNoException(getObjectStoreId(), storagePolicy.get_Id()); // Might be valid, might be null
					if(sa == null && BaseContentArea.legacySAPolicy)
					{
					// fall back to a standby area of the policy
					sa = ContentStorage.getStandbyStorageAreaFromPolicyIdNoException(getObjectStoreId(), storagePolicy.get_Id());
					}
				}
			}
			if (sa == null && !legacyReservationPolicy)
			{
				// didn't find one on policy, if possible use the SA that the document has
				if (originalStorageLocation != null)
				{
					sa = ContentStorage.getStorageAreaForStorageLocation(getObjectStoreId(), originalStorageLocation);
				}
				else if (reservationProps.isPropertyPresent("StorageArea"))
				{
					sa = getStorageAreaFromProperty(reservationProps.get("StorageArea"));
				}
			}

			if (null == sa || !sa.get_ResourceStatus().equals(ResourceStatus.OPEN))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_NO_STORAGE_AREA_FOR_RESERVATION, null,ExceptionContext.PERSIST_UNABLE_TO_CREATE_RESERVATION, new Object[] {obj.getObjectId()});
			}
			
			reservationProps.putValue("StorageArea", sa);
		}

		// The change request describes the reservation create for its change preprocessors and for
		// replica preparation.
		ChangeRequest chgReq = new ChangeRequest(new PendingAction[]{reservationPersister.curPendingAction},
		        reservation.getObjectReference(), null, reservation.getPropertiesImpl(), 
		        null, null);
		int numCPDs = reservationPersister.classInfo.getNumChangePreprocessorDefinitions();
		if( 0 < numCPDs )
		{
			// Preprocessors may change the reservation properties, so the new object is
			// initialized again afterwards. Changed permissions or owner make the copied security
			// descriptor invalid, so it is rebuilt.
			chgReq = reservationPersister.invokeChangePreprocessors(numCPDs, (com.fentanix.api.action.Create)reservationPersister.curPendingAction, chgReq);
			
			// reinitialize the new object after the change preprocessors ran
			reservationPersister.initializeNewObject( (com.fentanix.api.action.Create)reservationPersister.curPendingAction );
			
			if ((reservation.getProperties().isPropertyPresent("Permissions") && reservation.getProperties().get("Permissions").isDirty()) ||
					(reservation.getProperties().isPropertyPresent("Owner") && reservation.getProperties().get("Owner").isDirty()))
			{
			    reservationPersister.newSD = null;
				// clear security and re-prepare it from the changed permissions or owner
				reservationPersister.prepareNewSecurity();
			}
		}
		reservationPersister.prepareReplica(chgReq);
	}
	
	private void createReservationPersister(ExecuteChangeOperation op)
	{	
		// The persister shares this statement list, so the reservation's insert or delete runs in
		// the same batch as the document's update. It receives this document's identity and lock
		// owner.
		reservationPersister = new DependentReservationPersister();
		reservationPersister.obj = reservation;
		reservationPersister.classInfo = reservationClassInfo != null ? reservationClassInfo : classInfo;
		reservationPersister.stmtList = this.stmtList;
		reservationPersister.setDBContext(getDBContext());
		reservationPersister.setOSCache(getOSCache());
		reservationPersister.setUserIdentity(getUserIdentity());	
		reservationPersister.setCheckoutLockOwnerSid(getCheckoutLockOwnerSid());	

		reservationPersister.executeChangeOp = op;
        reservationPersister.setValidateSecurityFolderOnReservation(validateSecurityFolderOnReservation);
		
		// Links the reservation to the document it was checked out from.
		reservation.setCheckoutObject(obj);

	    //give the reservation the effective security policy
	    PropertyImpl pi = (PropertyImpl)obj.getPropertiesImpl().find("SecurityPolicy");
	    if (pi != null)
	    {
	        pi = (PropertyImpl) pi.clone();
	        pi.setDirty(true);
	        reservation.getPropertiesImpl().put(pi);
	    }
	    
	    //get the security descriptor
	    ActiveSecurity as = ((DocumentImpl)obj).getActiveSecurity();
	    SDCacheEntry sdc = SecurityServer.loadSecDesc(getDBContext(), as.getSecurityId());
	    
	    //copy it and apply the reservation template
	    reservationPersister.newSD = new SecurityDescriptor(sdc.getSecurityDescriptor());
	    reservationPersister.applySecurityTemplate(VersionStatusId.RESERVATION, true);
	    
	    if (op == ExecuteChangeOperation.CREATE)
	    {
	    	// A create uses a fresh update sequence number of 0. A delete instead preloads the
	    	// existing reservation.
	    	reservationPersister.curPendingAction = new com.fentanix.api.action.Create(classInfo.getSymbolicClassName(),null,
	    			Boolean.TRUE, reservation.get_ReservationType(), null, null);
	    	reservationPersister.obj.setUpdateSequenceNumber(0);	    
	    	reservationPersister.initializeNewObject((Create) reservationPersister.curPendingAction);
	    }
	    else if (op == ExecuteChangeOperation.DELETE)
	    {
	    	reservationPersister.curPendingAction = new Delete();
	    	reservationPersister.preloadObject(false);
	    }
	    reservationPersister.obj.addPendingAction(reservationPersister.curPendingAction);
	    // Effective access is computed from the new descriptor before security and changes are
	    // prepared, so the reservation is checked against its own permissions.
	    reservationPersister.effectiveAccess = AccessManager.getEffectiveAccess(getDBContext().getObjectStoreId(), reservationPersister.newSD, null);
	    reservationPersister.preChangeSecurity();
	    reservationPersister.prepareChanges(1, false); 
	}
	
	private void checkIn(DBStatementUpdate sql)
	{
		// isReserved was read before preUpdate. A reservation being checked in is itself not
		// reserved, so its checkin supersedes earlier versions and moves relationship heads to it.
		if( !isReserved )
		{
			//see if we are checking in as major or minor version
			boolean _minorCheckin = false;
			if(isCheckinAction())
			{
				_minorCheckin = isCheckinMinorVersion();
			}
			supersedePreviousVersions(_minorCheckin);
			updateDynamicRelationships(obj.getObjectId(),classInfo.getClassId(),_minorCheckin);
			// The flag value differs for a minor or a major roll forward, so DynamicCRUtil can
			// pick the matching relationship targets.
			int crUpdates = 9; // minor version roll forward
			if (!_minorCheckin)
			{
				crUpdates = 48; // major version roll forward
			}
			
			updateDynamicComponentRelationships(crUpdates);
		}
	}
	
	private void updateVersionProperties()
	{
		// A minor checkin only marks the version in process and keeps its numbers. A major checkin
		// goes through promoteVersion, which also records the original numbers used by
		// supersedePreviousVersions.
		if (isCheckinMinorVersion())
		{
	        obj.getProperties().putValue("VersionStatus", 2);
		}
		else
		{
	        promoteVersion();
		} 
	}
	
	private void updateDynamicRelationships(Id newHeadId, Id newHeadClassId, boolean _minorCheckin)
	{
	    // Created on the shared list, so the update runs with the version change. Relationship
	    // heads in the series move to the given version.
	    DBStatement sql = stmtList.createStatement();
	    Id versionSeriesId = ((DocumentImpl)obj).getVersionSeriesId();
	    DBInBindingList values = new DBInBindingList();
		values.add(newHeadId);
		values.add(versionSeriesId);
	    if (_minorCheckin) // only while the series has no released version
	    {
			values.add(versionSeriesId);
	    	sql.addFormatInBindingSQL(values,
			    "UPDATE " + sql.getQualifiedDBObjectName("Relationship") +
			        " SET head_id=? " +
			        "WHERE version_series_id=? " +
			        "AND NOT EXISTS (" +
			        "SELECT * FROM " + sql.getQualifiedDBObjectName("DocVersion") + " D " +
	                "WHERE D.version_series_id=? " +
	                " AND version_status=1)", null);
	    }
	    else
	    {
	    	sql.addFormatInBindingSQL(values,
    			    "UPDATE " + sql.getQualifiedDBObjectName("Relationship") +
	    	        	" SET head_id=? " +
	    	        	"WHERE version_series_id=? ", null);
	    }
	    // The expected-row range is set to (0, -1), so a series with no relationships does not
	    // fail the statement check.
	    sql.setExpectedRowsAffected(0,  -1);
	}
		
	private void copyComponentRelationshipsToReservation()
	{ 
		Property p = obj.getPropertyWithValueSet("CompoundDocumentState");
		// Only compound document parents have relationships to copy. Rows marked
		// copy_to_reservation are read in sort order, so the copies keep their order.
		if ( null != p && p.getInteger32Value().intValue() == 1)
		{
		    ObjectStoreCache osCache = getOSCache();
		    DBStatement sql = new DBStatement(getDBContext());
	    	sql.addSQL("SELECT * FROM " + sql.getQualifiedDBObjectName("ComponentRelation") +
	    	        " WHERE parent_component_id = ? AND copy_to_reservation = 1 ORDER BY component_sort_order ASC");
	    	sql.addInBinding(obj.getObjectId());

    	    DBResult res = null;
    	    Id classId = null;
    	    String className = null;
    	    PropertyFilter pf1 = null;
    	    PropertyFilter pf2 = null;
    	    ClassDescription cd = null;
    	    ComponentRelationship crObj = null;
    	    
    		try
    		{
	    	    res = sql.execute();	        
	    	   
		    	while (res.nextRow())
		    	{
		    	    // crObj is cleared for each row, so transferCRMVP fetches each source
		    	    // relationship at most once, and only when it has list properties.
		    	    crObj = null;	    	    
		    	    Id id = res.getId("object_class_id");
		    	    // The symbolic class name is cached while consecutive rows share a class id
		    	    // and looked up again when the id changes.
		    	    if ((classId != null) && id.equals(classId) == false)
		    	    {
		    	        className = null;            	        
		    	    }
		    	    
		    	    classId = id;
		    	    if (className == null)
		    	    {
	            	    if (pf1 == null)
	            	    {
	                	    pf1 = new PropertyFilter();
	                	    pf1.addIncludeProperty(0, null, null, "SymbolicName", null);
	            	    }
	            	    
	            	    cd = Factory.ClassDescription.fetchInstance(obj.getObjectStore(), classId, pf1);
	            	    
	            	    className = cd.get_SymbolicName();
		    	    }
		    	       
		    	    int type = res.getInt("component_relationship_type");
		    	    ComponentRelationshipType crType = ComponentRelationshipType.getInstanceFromInt(type);
		    	    // A new relationship of the same class and type is created with the
		    	    // reservation as its parent.
		    	    ComponentRelationship crTarget = Factory.ComponentRelationship.createInstance(obj.getObjectStore(), className, crType, reservation, null);
		    	    Properties target = crTarget.getProperties();

		            ClassInfo crClassInfo = osCache.getClassInfo(className);
		    	    String symbolicName = null;
		    	    PropertyInfo propInfo = null;
		    	    
		    	    int numProps = crClassInfo.getNumProperties();
		    	    for (int i = 0; i < numProps; i++)
		    	    {
		    	        propInfo = crClassInfo.getPropertyInfo(i);
		    	        symbolicName = propInfo.getSymbolicPropertyName();
		    	        
		    	        // Only persistent, writable properties are copied. Creator, dates,
		    	        // modifier and ParentComponent are skipped because they are set on save or
		    	        // come from the new parent.
		    	        if (propInfo.isPersistentProperty() && (propInfo.isReadOnly() == false) && !ComponentRelationshipSystemProperties.containsKey(symbolicName))
		    	        {
		    	            Object value = null;
		    	            
		    	            if (symbolicName.equals("ChildComponent"))
		    	            {
	                            if (pf2 == null)
	                            {
		                            pf2 = new PropertyFilter();
		                            pf2.addIncludeProperty(0, null, null, "VersionSeries", null);
		                            pf2.addIncludeProperty(0, null, null, "CurrentVersion", null);
		                            pf2.addIncludeProperty(0, null, null, "ReleasedVersion", null);   
	                            }
	                            
	                            // The child is fetched as a Document with its series, current and
	                            // released version references, so the new relationship points at
	                            // the same child.
	                            Id childComponentId = res.getId(propInfo.getColumnName());
	                            if(childComponentId != null)
	                            {
	                                try
	                                {
	                                    value = Factory.Document.fetchInstance(obj.getObjectStore(), childComponentId, pf2);
	                                }
	                                catch(EngineRuntimeException ere)
	                                {
	                                    // Remember the missing child's id before rethrowing.
	                                	if (ere.getExceptionCode() ==  ExceptionCode.E_OBJECT_NOT_FOUND)
	                                	{
	                                		// The missing child's id is stored in a field for
	                                		// later reporting before the exception propagates.
	                                		eObjectNotFoundId = childComponentId;
	                                	}
	                                	throw ere;
	                                }
	                            }
		    	            }
		    	            else if (propInfo.getCardinality() == Cardinality.SINGLE)
		    	            {
		    	                value = res.getValue(propInfo.getColumnName(), propInfo.getDataType());
		    	            }
		    	            else if (propInfo.getCardinality() == Cardinality.LIST)
		    	            {		    	               
		    	                crObj = transferCRMVP(crObj, res, propInfo, crTarget);
		    	            }
		    	            
		    	            if (value != null)
		    	            {
				                target.putObjectValue(symbolicName, value);
		    	            }
		    	        }
		    	    }
		    	    // Each copy is saved at once, so a failure on a later row leaves the earlier
		    	    // copies saved.
		    	    crTarget.save(RefreshMode.NO_REFRESH);
		    	}
    		}
    		finally
    		{
    		    sql.close();
    		}
		}
	}
	
	private ComponentRelationship transferCRMVP(ComponentRelationship crObj, DBResult res, PropertyInfo propInfo, 
		    ComponentRelationship crTarget)
	{
        // List values aren't in the row; fetch the original relationship once
        // and copy the list from it.
	    if (crObj == null)
	    {
	        // List values are not in the relationship table row, so the original relationship is
	        // fetched with all property types.
	        Id orgCRId = res.getId("object_id");    
	        PropertyFilter pf = new PropertyFilter();
	        pf.addIncludeType(0, null, null, FilteredPropertyType.ANY,null);
	        crObj = Factory.ComponentRelationship.fetchInstance(crTarget.getObjectStore(), 
	                orgCRId, pf);
	    }
	    
        String propName = propInfo.getSymbolicPropertyName();
	    PropertyImpl listProp = (PropertyImpl) crObj.getProperties().get(propName);
	    
	    if (listProp != null)
	    {
			listProp = (PropertyImpl)listProp.clone();  
			listProp.setDirty(true);
			crTarget.getProperties().putObjectValue(propName, listProp.getObjectValue());
	    }
	    return crObj;
	}
	
	private String getAddOnComponentBindingLabel()
	{
		return (addOnComponentBindingLabelInfo == null) ?
					null : addOnComponentBindingLabelInfo.getColumnName();		
	}

	private void updateDynamicComponentRelationships(int crUpdateType)
	{
		// Only documents under dynamic component relationship management need updating.
		Integer i = ((DocumentImpl)obj).getDynamicCRUpdateStatus();
		// Documents whose status is not 1, including new series that got status 0, skip all
		// dynamic CR work.
		if ((null != i) && i.intValue() == 1)
		{
		    DBContext docDBContext = getDBContext();
		    DBContext crDBContext = getDBContext();
		    
		    // Same os as the original document's
            DynamicCRUtil crUtil = new DynamicCRUtil(obj, preloadedObject, crDBContext, docDBContext);
			crUtil.bindingLabelColumnName = getAddOnComponentBindingLabel();
            crUtil.foundPrevMajor = foundPrevMajor;
            crUtil.prevMajorVersionId = prevMajorVersionIds.objId;
            crUtil.newCurrentVersionId = newCurrentVersionId;
            crUtil.crUpdateType = crUpdateType;
            // The local store is updated at once through the shared statement list. Stores that
            // hold relationships to this series are handled below.
            crUtil.doUpdateDynamicComponentRelationships(stmtList);
            
            // Now process those which are in other referring ObjectStores
            DBStatementSelect select = new DBStatementSelect(getDBContext());
			Id versionSeriesId = ((DocumentImpl) obj).getVersionSeriesId();

			// Distinct home ids of relationship rows of types 1 or 2 that point at this series.
			// Each other object store gets one queued DynamicCRUtil on its own DB context.
			select.addToSelectList("home_id");
			select.setFromClause(select.getQualifiedDBObjectName("ComponentRelation"));
			select.appendWhere("child_version_series_id = ? ");
			select.appendWhereClause("AND", "home_id IS NOT NULL ");
			select.appendWhereClause("AND", "(component_relationship_type = 1");
			select.appendWhereClause("OR", "component_relationship_type = 2) ");

			select.setDistinct(true);
			select.addWhereInBinding(versionSeriesId);
			try
			{
			DBResult result = select.execute();
			
			while (result.nextRow())
			{
				Id objectStoreId = result.getId("home_id");
				crDBContext = CallState.getCallContext().getDBContext(objectStoreId);
				crUtil = new DynamicCRUtil(obj, preloadedObject, crDBContext, docDBContext);
				crUtil.bindingLabelColumnName = getAddOnComponentBindingLabel();			
	            crUtil.foundPrevMajor = foundPrevMajor;
	            crUtil.prevMajorVersionId = prevMajorVersionIds.objId;
	            crUtil.newCurrentVersionId = newCurrentVersionId;
	            crUtil.crUpdateType = crUpdateType;
	            if (dynamicCRObjStoreUpdateList == null)
	            {
	            	dynamicCRObjStoreUpdateList = new ArrayList();
	            }
	            
	            // Saved for processing against that object store in postExecuteChange.
	            dynamicCRObjStoreUpdateList.add(crUtil);
			}
			}
			finally
			{
				select.close();
			}
			// When other stores were found, a final utility on the local store with
			// updateShadowCRObjects set is queued after them.
			if (dynamicCRObjStoreUpdateList != null)
			{
	            crUtil = new DynamicCRUtil(obj, preloadedObject, getDBContext(), getDBContext());
				crUtil.bindingLabelColumnName = getAddOnComponentBindingLabel();			
	            crUtil.foundPrevMajor = foundPrevMajor;
	            crUtil.prevMajorVersionId = prevMajorVersionIds.objId;
	            crUtil.newCurrentVersionId = newCurrentVersionId;
	            crUtil.crUpdateType = crUpdateType;
	            crUtil.updateShadowCRObjects = true;
	            dynamicCRObjStoreUpdateList.add(crUtil);
			}
		}
    }
    
    // Supersede the earlier versions of the series; versions with a security
    // policy are handled through supersedeVersionsWithTemplate if needed.
    private void supersedePreviousVersions(boolean _minorCheckin)
    {
        // Stored because checkVersionStatements may later need to call
        // supersedeVersionsWithTemplate with the same flag.
        minorCheckin = _minorCheckin;
        expectedSupersedeRows = 1;
        if (curPendingAction instanceof com.fentanix.api.action.Checkin)
        {
        	// Example: a major checkin of reservation 1.1 gives origMinor 1, so one row (the
        	// released 1.0) is expected. A reservation 1.3 with origMajor 1 expects 2 rows.
        	if (_minorCheckin || origMinorVersion <= 1 || origMajorVersion <= 0)
        	{
        		// A single superseded row is expected.
        	}
        	else
        	{
        		// Two superseded rows are expected on a major version roll forward
        		expectedSupersedeRows = 2;
        	}
        }
        else
        {
        	// no released version yet, no superseded rows expected
            if (origMajorVersion == 0)
            {
            	expectedSupersedeRows = 0;
            }
        }
        // When no rows are expected, no statement is built, and supersedeVersionsStmt stays null
        // so checkVersionStatements never matches it.
        if(expectedSupersedeRows>0)
        {
	        DBStatement sql = stmtList.createStatement();
	        supersedeVersionsStmt = sql;
	        // The update count is required because checkVersionStatements compares it with
	        // expectedSupersedeRows.
	        supersedeVersionsStmt.setUpdateCountRequired(true);
			DBInBindingList values = new DBInBindingList(); 
			values.add(((DocumentImpl)obj).getVersionSeriesId());
			values.add(obj.getObjectId());
	        // For a minor checkin, only the reserved version the checkout came from is touched.
	        // Rows with a security policy are left for the template path, which then shows up as
	        // fewer rows than expected.
	        if (_minorCheckin)
	        {
	        	// version_status*version_status maps released (1) to 1 and in process (2) to 4 (superseded)
		        sql.addFormatInBindingSQL(values,
		                "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
		                	" SET version_status = version_status*version_status, " +
		                	"is_current = 0, " +
		                	"is_reserved = 0, " +
		                	"epoch_id = epoch_id + 1 " +
		                	"WHERE version_series_id = ? " +
		                    "AND object_id != ? " +
		        	        "AND is_reserved=1 " +
		        	        "AND (version_status=1 " +
		        	        "OR (version_status=2 " +
		        	        "AND security_policy_id IS NULL))", null);
	        }
	        else
	        {
		        // A major checkin or a promotion supersedes every other released or in-process
		        // version without a security policy, including the released one.
		        sql.addFormatInBindingSQL(values,
		                "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
		                	" SET version_status = 4, " +
				            "is_current = 0, " +
				            "is_reserved = 0, " +
				            "epoch_id = epoch_id + 1 " +
		                    "WHERE version_series_id = ? " +
			                "AND object_id != ? " +
		                    "AND (version_status=1 OR version_status=2) " +
		                    "AND security_policy_id IS NULL", null);
	        }
        }        
    }
    
    /*
     * Supersedes the earlier versions applying the security policy's superseded
     * template, using a separate statement list so that each update can be checked.
     */
    private void supersedeVersionsWithTemplate(boolean _minorCheckin)
    {
        // Runs at once on its own statement, after the batch, when supersedePreviousVersions
        // updated fewer rows than expected. It reads each candidate version with its policy and
        // the superseded-state template.
        DBStatement sql =  new DBStatement(getDBContext());
		DBInBindingList values = new DBInBindingList();
		values.add(Constants.fnId_VersionStateSuperseded);
		values.add(((DocumentImpl)obj).getVersionSeriesId());
		values.add(obj.getObjectId());
		// The Oracle (+) outer joins and the ANSI LEFT JOINs select the same rows. The {0} slot
		// adds the is_reserved restriction only for a minor checkin.
		if(getDBContext().getDBType().equals(DatabaseType.ORACLE))
		{
	        sql.addFormatInBindingSQL(values,
	                "SELECT d.object_id, d.object_class_id, d.security_id, d.version_status, p.preserve_direct_permissions, t.is_enabled, t.security_id FROM " +
	                	sql.getQualifiedDBObjectName("DocVersion") + " d, " +
	                	sql.getQualifiedDBObjectName("SecurityPolicy") + " p, " +
	                	sql.getQualifiedDBObjectName("SecurityTemplate") + " t " +
	                	"WHERE " +
	                	" d.security_policy_id = p.object_id (+) AND " +
	                	" p.object_id = t.parent_id (+) AND " +
	                	" (t.apply_state_id = ? OR t.apply_state_id IS NULL) " +
	                	" AND d.version_series_id = ? " +
	                	" AND d.object_id != ? " +
	                	" {0} " +
	                	" AND (d.version_status=2 OR d.version_status=1)",
	                	(_minorCheckin) ? "AND d.is_reserved=1" : "");
		}
		else
		{
			sql.addFormatInBindingSQL(values,
	               	"SELECT d.object_id, d.object_class_id, d.security_id, d.version_status, p.preserve_direct_permissions, t.is_enabled, t.security_id FROM (" +
	               		sql.getQualifiedDBObjectName("DocVersion") + " d LEFT JOIN " +
	               		sql.getQualifiedDBObjectName("SecurityPolicy") + " p " +
	               		" ON d.security_policy_id = p.object_id) " +
	               		"LEFT JOIN " +
	               		sql.getQualifiedDBObjectName("SecurityTemplate") + " t " +
	               		" ON p.object_id = t.parent_id " +
	               		"WHERE " +
	               		" (t.apply_state_id = ? OR t.apply_state_id IS NULL) " +
	               		" AND d.version_series_id = ? " +
	               		" AND d.object_id != ? " +
	               		" {0} " +
	               		" AND (d.version_status=2 OR d.version_status=1)",
	               		(_minorCheckin) ? "AND d.is_reserved=1" : "");
		}

        DBStatementList updateStmtList = null;
        try
        {
	        DBResult res = sql.execute();
	        
	        updateStmtList = new DBStatementList(getDBContext());
	        boolean updateWithoutTemplate = true;
	        while(res.nextRow())
	        {
	        	// Column indexes follow the select list: 0 object id, 2 current security id, 3
	        	// status, 4 preserve flag, 5 template enabled, 6 template security id.
	        	Id curSecId = res.getId(2);
	        	int curStatus = res.getInt(3);
	        	
	        	// For a minor checkin a released version keeps status 1. This matches the squaring
	        	// in the batch statement, where only in-process versions become 4.
	        	if(curStatus == 2 || !_minorCheckin)
	        	{
	        		curStatus = 4;
		        	// A template applies only when it exists (column 6 not null) and is enabled.
		        	// The new security id comes from applying it to the version's current
		        	// descriptor.
		        	if (!res.isNull(6) && res.getBoolean(5))
		        	{
		        		// apply the enabled superseded template to the current security
		        		SDCacheEntry curSDCE = (SecurityServer.loadSecDesc(getDBContext(), curSecId));
		        		updateWithoutTemplate=false;
		        		SDCacheEntry newSDCE = SecurityServer.prepareTemplateApplication(getDBContext(),
		        				res.getId(6), res.getBoolean(4),
		        				Constants.fnId_VersionStateSuperseded, curSDCE);
		        		curSecId = newSDCE.getSecurityId();
		        	}
	        	}
	        	// prepare the update of this version
		        DBStatement sql2 = updateStmtList.createStatement();
		        DBInBindingList values2 = new DBInBindingList();
				values2.add(curStatus);
				values2.add(curSecId);
				values2.add(res.getId(0));
		        sql2.addFormatInBindingSQL(values2, 
		        	"UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
		        	" SET version_status = ?, " +
		        	"is_current = 0, " +
		        	"is_reserved = 0, " +
		        	"security_id = ?, " +
		        	"epoch_id=epoch_id + 1 " +
		        	"WHERE object_id = ?", null);
	        }
	        // Run the collected updates once the select has been read
	        if(!updateWithoutTemplate)
	        {
	        	int count = updateStmtList.size();
		        if(count>0)
		        	updateStmtList.executeAndCheckStatements();
	        }
	        else // no template applies, supersede without templates
	        {
	        	supersedeVersionsWithoutTemplate(_minorCheckin);
	        }
        }
        finally
        {
	        if(updateStmtList!=null)
	        	updateStmtList.close();
	        sql.close();
        }
    }

    private void supersedeVersionsWithoutTemplate(boolean _minorCheckin)
    {
    	DBStatement sql = new DBStatement(getDBContext());
    	if (curPendingAction instanceof com.fentanix.api.action.Checkin)
        {
        	// Computes the same expected row count as supersedePreviousVersions, then runs its
        	// update at once, without the security_policy_id condition.
        	if (_minorCheckin || origMinorVersion <= 1 || origMajorVersion <= 0)
        	{
        		// A single superseded row is expected.
        	}
        	else
        	{
        		// Two superseded rows are expected on a major version roll forward
        		expectedSupersedeRows = 2;
        	}
        }
        else
        {
        	// no released version yet, no superseded rows expected
            if (origMajorVersion == 0)
            {
            	expectedSupersedeRows = 0;
            }
        }
    	if(expectedSupersedeRows>0)
    	{
    		supersedeVersionsStmt = sql;
    		DBInBindingList values = new DBInBindingList();
    		values.add(((DocumentImpl)obj).getVersionSeriesId());
    		values.add(obj.getObjectId());
            if (_minorCheckin)
            {
                sql.addFormatInBindingSQL(values,
                        "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
                        	" SET version_status = version_status*version_status, " +
		        			"is_current = 0, " +
		        			"is_reserved = 0, " +
		        			"epoch_id = epoch_id + 1 " +
                          "WHERE version_series_id = ? " +
                          "AND object_id != ? " +
                          "AND is_reserved=1 " +
                          "AND (version_status=1 OR version_status=2)", null);
            }
            else
            {
                sql.addFormatInBindingSQL(values,
                        "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
		                	" SET version_status = 4, " +
				            "is_current = 0, " +
				            "is_reserved = 0, " +
				            "epoch_id = epoch_id + 1 " +
       					  "WHERE version_series_id = ? " +
                          "AND object_id != ? " +
                          "AND (version_status=1 OR version_status=2)", null);
            }
            try
            {
                sql.execute();
            }
            finally
            {
                sql.close();
            }
    	}
    }
    
    private void releasePreviousMajorVersion(boolean setIsCurrent)
    {	
        // A version with a real security policy id is released through the template path.
        // Otherwise a plain update sets status 1.
        if (prevMajorVersionIds.policyId != ObjectStoreCache.zeroId && prevMajorVersionIds.policyId != null)
        {
        	updateVersionStateWithTemplate(1, VersionStatusId.RELEASED, prevMajorVersionIds, setIsCurrent);
        }
        else
        {
	        DBStatement sql = stmtList.createStatement();
	        DBInBindingList values = new DBInBindingList();
	        values.add(prevMajorVersionIds.objId);
	        sql.addFormatInBindingSQL(values,
	                "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
	                	" SET version_status = 1, " +
	                	"{0} " +
	                	"epoch_id = epoch_id + 1 " +
		                "WHERE object_id = ?", setIsCurrent ? "is_current = 1," : "");
		}
        // newCurrentVersionId is set only when the release also makes the version current, because
        // DynamicCRUtil uses it as the new current version.
        if (setIsCurrent)
        	newCurrentVersionId = prevMajorVersionIds.objId;
    }
    
    private void setNewCurrentVersion()
    {
        // Makes the chosen remaining version current as an in-process version (status 2), applying
        // the in-process template when the version has a security policy.
        if (newCurrentVersionIds.policyId != ObjectStoreCache.zeroId && newCurrentVersionIds.policyId != null)
        {
        	updateVersionStateWithTemplate(2, Constants.fnId_VersionStateInProcess, newCurrentVersionIds, true);
        }
        else
        {
	        DBStatement sql = stmtList.createStatement();
	        DBInBindingList values = new DBInBindingList();
	        values.add(newCurrentVersionIds.objId);
	        sql.addFormatInBindingSQL(values,
        	                "UPDATE "+ sql.getQualifiedDBObjectName("DocVersion") +
        	                    " SET is_current = 1, " +
			        		 	"version_status = 2, " +
			    	        	"epoch_id = epoch_id + 1 " +
				    	    	"WHERE object_id = ?", null);
		}
        newCurrentVersionId = newCurrentVersionIds.objId;
    }
    
    private void updateVersionStateWithTemplate(int newVersionStatus, Id newVersionStateId, VersionableIds verIds, boolean setIsCurrent)
    {
        // The template query runs at once on the DB context. The resulting version update is
        // queued on the shared list.
        DBStatement sql = new DBStatement(getDBContext());
        DBInBindingList values = new DBInBindingList();
        values.add(newVersionStateId);
    	values.add(verIds.policyId);
		if(getDBContext().getDBType().equals(DatabaseType.ORACLE))
		{
	        sql.addFormatInBindingSQL(values,
	                "SELECT p.preserve_direct_permissions, t.is_enabled, t.security_id FROM " +
	                	sql.getQualifiedDBObjectName("SecurityPolicy") + " p, " +
	                	sql.getQualifiedDBObjectName("SecurityTemplate") + " t " +
			            "WHERE " + 
			            " p.object_id = t.parent_id (+) AND " +
		                " (t.apply_state_id = ? OR t.apply_state_id IS NULL) " +
		                " AND p.object_id = ?",
	        	        null);
		}
		else
		{
	        sql.addFormatInBindingSQL(values,
	                    "SELECT p.preserve_direct_permissions, t.is_enabled, t.security_id FROM " +
	                    	sql.getQualifiedDBObjectName("SecurityPolicy") + " p " +
	                    	"LEFT JOIN " + sql.getQualifiedDBObjectName("SecurityTemplate") + " t " +
				            "  ON t.parent_id = p.object_id " +
					        "WHERE " + 
				            " (t.apply_state_id = ? OR t.apply_state_id IS NULL) " +
				            " AND p.object_id = ?",
				    null);
		}
        boolean updateWithoutTemplate = true;
        try
        {
	        DBResult res = sql.execute();
	        // Columns: 0 preserve direct permissions, 1 template enabled, 2 template security id.
	        // Each enabled template row queues an update with a security id built from the
	        // version's current descriptor.
	        while (res.nextRow())
	        {
        		Id curSecId = res.getId(2);
        		SDCacheEntry curSDCE;
        		curSDCE = (SecurityServer.loadSecDesc(getDBContext(), verIds.secId));
        		
	        	if (!res.isNull(2) && res.getBoolean(1))
	        	{
	        		// apply the enabled security template
	        		updateWithoutTemplate = false;
	        		SDCacheEntry newSDCE = SecurityServer.prepareTemplateApplication(getDBContext(),
	        				res.getId(2), res.getBoolean(0),
	        				newVersionStateId, curSDCE);
	        		curSecId = newSDCE.getSecurityId();
			
			        DBStatement sql2 = stmtList.createStatement();
			        
			        DBInBindingList values2 = new DBInBindingList();
			        values2.add(newVersionStatus);
			        values2.add(curSecId);
			        values2.add(verIds.objId);
			        sql2.addFormatInBindingSQL(values2,
	        	                "UPDATE " + sql2.getQualifiedDBObjectName("DocVersion") +
	        	                		" SET version_status = ?, " +
	        	                		" {0} " +
	        	                		" security_id = ?, " +
	        	                		" epoch_id=epoch_id + 1 " +
	        	                "WHERE object_id = ?",
			        		(setIsCurrent) ? "is_current = 1," : "");
			        updateWithoutTemplate = false;
	        	} 
	        }

	        // With no enabled template row, only the status and the optional current flag are
	        // updated, and the version keeps its security.
	        if (updateWithoutTemplate)
	        {
		        DBStatement sql2 = stmtList.createStatement();
		        
		        DBInBindingList values2 = new DBInBindingList();
		        values2.add(newVersionStatus);
		        values2.add(verIds.objId);
		        if (newVersionStatus == 1)
		        {
			        sql2.addFormatInBindingSQL(values2,
		        	                "UPDATE " + sql2.getQualifiedDBObjectName("DocVersion") +
		        	                		" SET version_status = ?, " +
		        	                		" {0} " +
		        	                		" epoch_id=epoch_id + 1 " +
		        	                "WHERE object_id = ?",
				        		(setIsCurrent) ? "is_current = 1," : "");
		        }
		        else
		        {
			        sql2.addFormatInBindingSQL(values2,
		        	                "UPDATE " + sql2.getQualifiedDBObjectName("DocVersion") +
		        	                		" SET version_status = ?, " +
		        	                		" {0} " +
		        	                		" epoch_id=epoch_id + 1 " +
		        	                "WHERE object_id = ?",
				        		(setIsCurrent) ? "is_current = 1," : "");
		        }
	        }
        }
        finally
        {
            sql.close();
        }
    }
    
    private void promoteVersion()
    {
        Properties props = obj.getProperties();
        // Example: promoting 1.3 gives 2.0, and promoting 0.2 gives 1.0. The original numbers are
        // kept in origMajorVersion and origMinorVersion for the supersede row count.
        props.putValue("VersionStatus", 1);
        
        Property majorVerProp = obj.getPropertyWithValueSet("MajorVersionNumber");
        Property minorVerProp = obj.getPropertyWithValueSet("MinorVersionNumber");
        
        if (majorVerProp != null && minorVerProp != null)
        {
        	origMajorVersion = majorVerProp.getInteger32Value().intValue();
        	origMinorVersion = minorVerProp.getInteger32Value().intValue();
        	        	        	
            // In a replication batch, numbers supplied as dirty values are kept. Otherwise the
            // major number is incremented and the minor number reset.
            if( !CallState.getCallContext().isInReplicationBatch() ||
    				!majorVerProp.isDirty() )
            {
                props.putValue("MajorVersionNumber", origMajorVersion + 1);
            }
            if( !CallState.getCallContext().isInReplicationBatch() ||
					!minorVerProp.isDirty() )
            {
                props.putValue("MinorVersionNumber", 0);  
            }
        }
        else
        {
        	// Promotion needs both numbers. A missing one raises a required-value error instead of
        	// guessing a number.
        	throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object [] {"MajorVersionNumber and/or MinorVersionNumber"});	
        }
    }
    
    private void demoteVersion()
    {
        // The released current version becomes an in-process version
        // numbered after the previous version.
        findPreviousVersions();

        // The conditions are checked again against the stored rows that findPreviousVersions read,
        // so a change since load, such as a new reservation, is caught.
        if (!isCurrentVersion || isReserved || reservationExists
				|| versionStatus != 1)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }

        Properties props = obj.getProperties();
        props.putValue("VersionStatus", 2);    
        
        // Example: demoting 2.0 when 1.0 precedes it gives prevMajor 1 and prevMinor 0, so the
        // version becomes 1.1 in process and buildUpdateStatements releases 1.0 again.
        if (!isLastVersion)
        {
		    props.putValue("MajorVersionNumber", prevMajorVersion);
		    props.putValue("MinorVersionNumber", prevMinorVersion + 1);
        }
        else
        {
        	// When the series has only this version, example 1.0 becomes 0.1. The major number
        	// never goes below 0.
        	int _major = 0;
            Property majorVerNumProp = obj.getPropertyWithValueSet("MajorVersionNumber");
            if (majorVerNumProp != null)
            {
            	_major = majorVerNumProp.getInteger32Value().intValue() - 1;
            	if (_major < 0)
            	{
            		_major = 0;
            	}
            }	
		    props.putValue("MajorVersionNumber", _major);
		    props.putValue("MinorVersionNumber", 1);
        }
    }
    
    private void findPreviousVersions()
    {
	    // Starts from the last-version assumption with status 4, then lowers it while reading the
	    // series rows from the highest version number down.
	    isLastVersion = true;
	    isCurrentVersion = false;
	    reservationExists = false;
	    isReserved = false;
	    foundPrevMajor = false;
	    versionStatus = 4;
	    prevMajorVersion = 0;
	    prevMinorVersion = 0;
	    
	    DBStatement sql = new DBStatement(getDBContext());

	    sql.addSQL("SELECT object_id, object_class_id, is_current, is_reserved, version_status, major_version_number, minor_version_number, security_id, security_policy_id, security_folder_id FROM " +
	                sql.getQualifiedDBObjectName("DocVersion") +  
	                " WHERE version_series_id = ? " + 
		            "ORDER BY major_version_number DESC, minor_version_number DESC");
		sql.addInBinding(((DocumentImpl)obj).getVersionSeriesId());
        
	    try
	    {
		    DBResult res = sql.execute();
		    
		    // Stops after the first other non-reservation version with minor 0, which is the
		    // previous major version. Rows below it are never read.
		    while (!foundPrevMajor && res.nextRow())
		    {          
		        Id _objectId = res.getId(0);
		        Id _classId = res.getId(1);
		        boolean _isCurrent = res.getBoolean(2);
		        boolean _isReserved = res.getBoolean(3);
		        int _versionStatus = res.getInt(4);
		        int _major = res.getInt(5);
		        int _minor = res.getInt(6);
		        Id _securityParentId = res.getId(9);
		        
		        if (_versionStatus == 3)
		        {
		            reservationExists = true;
		        }
		         
		        if (obj.getObjectId().equals(_objectId))
		        {
		            isCurrentVersion = _isCurrent;
		            isReserved = _isReserved;
		            versionStatus = _versionStatus;
		        }
		        else if (_versionStatus != 3)
		        {
		            // prevVersionIds takes the first other non-reservation version read, and only
		            // if it is not current. isLastVersion becomes false after the first such row,
		            // so later rows cannot replace it.
		            if (!_isCurrent && isLastVersion)
		            {
		                prevVersionIds.objId = _objectId;
		                prevVersionIds.classId = _classId;
		                prevVersionIds.secId = res.getId(7);
		                prevVersionIds.policyId = (res.isNull(8) ? ObjectStoreCache.zeroId : res.getId(8));
		                prevVersionIds.securityParentId = _securityParentId;
		                prevMajorVersion = _major;
		                prevMinorVersion = _minor;
		            }
		            isLastVersion = false;
		            
		            if (_minor == 0 && !foundPrevMajor)
		            {
		    	        foundPrevMajor = true;
		    	 
		    	        prevMajorVersionIds.objId = _objectId;
		    	        prevMajorVersionIds.classId = _classId;
		    	        prevMajorVersionIds.secId = res.getId(7);
		    	        prevMajorVersionIds.policyId = (res.isNull(8) ? ObjectStoreCache.zeroId : res.getId(8));
		    	        prevVersionIds.securityParentId = _securityParentId;
		            }
		        }  
		    }
		}
		finally
		{
		    sql.close();
		}
    }

    /**
     * Holds one DocVersion row so the series can be sorted in memory after the locking select.
     */
    private static class VersionData
    {
        Id objectId;
        Id classId;
        boolean isCurrent;
        boolean isReserved;
        int versionStatus;
        int major;
        int minor;
        Id secId;
        Id policyId;
        Id repGroupId;

        public VersionData(Id objectId, Id classId, boolean isCurrent,
                boolean isReserved, int versionStatus, int major, int minor, Id secId,
                Id policyId, Id repGroupId)
        {
            this.objectId = objectId;
            this.classId = classId;
            this.isCurrent = isCurrent;
            this.isReserved = isReserved;
            this.versionStatus = versionStatus;
            this.major = major;
            this.minor = minor;
            this.secId = secId;
            this.policyId = policyId;
            this.repGroupId = repGroupId;
        }
    }

    // Orders versions from the highest version number down
    private static class VersionDataComparatorDesc implements Comparator<VersionData>
    {
        /**
         * Sorts by major, then minor, highest first. Two rows with equal numbers compare as 0, so
         * the TreeSet keeps only the first of them.
         */
        @Override
        public int compare(VersionData vd1, VersionData vd2)
        {
            if (vd1.major > vd2.major)
                return -1;
            else if (vd1.major < vd2.major)
                return 1;
            else
            {
                if (vd1.minor > vd2.minor)
                    return -1;
                else if (vd1.minor < vd2.minor)
                    return 1;
                else
                    return 0;
            }
        }
    }

    private void performInitialDeleteChecks()
    {
	    isLastVersion = true;
	    isCurrentVersion = false;
	    reservationExists = false;
	    isReserved = false;
	    foundPrevMajor = false;
	    versionStatus = 0;
		Id replicationGroupId = null;
		boolean checkFinalVersion = false;
		// Check to see if we have a replication group
		replicationGroupId = shouldCheckFinalVersion();
		if( null != replicationGroupId )
		{
			checkFinalVersion = true;
		}
	    
	    // Lock the version rows with this select up front so that deleting
	    // the document needs no further row locks.
	    DBStatementSelect sql = new DBStatementSelect(getDBContext());
	    
	    sql.addToSelectList("object_id"); 
	    sql.addToSelectList("object_class_id");
	    sql.addToSelectList("is_current");
	    sql.addToSelectList("is_reserved");
	    sql.addToSelectList("version_status");
	    sql.addToSelectList("major_version_number");
	    sql.addToSelectList("minor_version_number");
	    sql.addToSelectList("security_id");
	    sql.addToSelectList("security_policy_id");
	    sql.addToSelectList("replication_group_id ");
	    sql.setFromClause(sql.getQualifiedDBObjectName("DocVersion"));
	    sql.appendWhere("version_series_id = ? ");
	    
	    // Versions in the recovery bin are skipped unless recoverable objects
	    // are visible in this context.
	    ServerCallContext callContext = CallState.getCallContext();
	    RecoverableDeleteContext softDeleteContext = callContext.getRecoverableDeleteContext();
	    // Deleted versions in the recovery bin are excluded only when there is a recoverable
	    // delete context outside a sync event handler and this store hides recoverable objects.
	    boolean ignoreRecoveryItemId = (softDeleteContext == null || softDeleteContext.isInSyncEventHandler()) ||
	    	!callContext.hideRecoverableObjects(getDBContext().getObjectStoreId());
	    
	    if (!ignoreRecoveryItemId)
	    {
	    	sql.appendWhereClause("recovery_item_id is null");
	    }
	    
	    sql.setUseUpdateLock(true);
	    sql.addWhereInBinding(((DocumentImpl)obj).getVersionSeriesId());
	    
	    try
	    {
		    DBResult result = sql.execute();
		    TreeSet<VersionData> sortedVersionDataSet = new TreeSet<VersionData>(new VersionDataComparatorDesc());
		    while (result.nextRow())
		    { 
		        sortedVersionDataSet.add(
		                new VersionData(result.getId(0),  result.getId(1), result.getBoolean(2),
		                        result.getBoolean(3), result.getInt(4), result.getInt(5),
		                        result.getInt(6), result.getId(7),
		                        result.isNull(8) ? ObjectStoreCache.zeroId : result.getId(8), result.getId(9)));
		    }
	
		    Iterator<VersionData> sortedList = sortedVersionDataSet.iterator();

		    // Walks the versions from the highest down. It stops once the previous major version
		    // is found, unless the replication group check still needs more rows.
		    while ((!foundPrevMajor || checkFinalVersion) && sortedList.hasNext())
		    {      
		    	VersionData vd = sortedList.next();
		        Id _objectId = vd.objectId;
		        Id _classId = vd.classId;  
		        boolean _isCurrent = vd.isCurrent;
		        boolean _isReserved = vd.isReserved;
		        int _versionStatus = vd.versionStatus;
		        int _major = vd.major;
		        int _minor = vd.minor;
		        Id _repGroupId = vd.repGroupId;
		        
		        if (_versionStatus == 3)
		        {
		            reservationExists = true;
		        }
		         
		        if (obj.getObjectId().equals(_objectId))
		        {
		            isCurrentVersion = _isCurrent;
		            isReserved = _isReserved;
		            versionStatus = _versionStatus;
		            
		            origMajorVersion = _major;
		            origMinorVersion = _minor;
		        }
		        else
		        { 
			        // The first other non-reservation version becomes the new current candidate.
			        // Example: deleting 1.1 above 1.0 gives newCurrent 1.0, which as a minor-0
			        // version is also the previous major version.
			        if (!foundPrevMajor && _versionStatus != 3)
			        {
			            if (isLastVersion)
			            {
			                newCurrentVersionIds.objId = _objectId;
			                newCurrentVersionIds.classId = _classId;
			                newCurrentVersionIds.secId = vd.secId;
			                newCurrentVersionIds.policyId = vd.policyId;
			                newCurMajorVersion = _major;
			                newCurMinorVersion = _minor;
			                newCurrentVersionId = _objectId;
			            }
			            isLastVersion = false;
			            
			            if (_minor == 0 && !foundPrevMajor)
			            {
			    	        foundPrevMajor = true;
			    	 
			    	        prevMajorVersionIds.objId = _objectId;
			    	        prevMajorVersionIds.classId = _classId;
			    	        prevMajorVersionIds.secId = vd.secId;
			    	        prevMajorVersionIds.policyId = vd.policyId;
			            }
			        }
		        	// Example: if the version being deleted and version 1.0 share group G, the row
		        	// for 1.0 clears the flag, so the deleted version is not the final version of
		        	// G.
		        	if (checkFinalVersion)
		        	{
		            	if (_versionStatus != 3 && replicationGroupId.equals(_repGroupId))
		            	{
		            		checkFinalVersion=false;
		            	}
		        	}
		        }
		    }
	        ((DocumentImpl) obj).setIsFinalVersion(checkFinalVersion);
		}
		finally
		{
		    sql.close();
		}
    }
    
    private Id shouldCheckFinalVersion()
    {
    	// Not checked for replicated changes.
		if (CallState.getCallContext().isInReplicationBatch())
		{	
			return null;
		}
		// Only a replication group set on this object, and still existing, is checked.
        Id groupId = null;
        PropertyImpl prop = (PropertyImpl) obj.getPropertyWithValueSet("ReplicationGroup");
        if (prop != null)
        {
        	ObjectReferenceBase orb = getResolvedObjectReference(prop);
        	if (orb != null)
        	{
            	groupId = orb.getObjectId();
            	// A group reference that no longer resolves to a GCD object is treated as no
            	// group.
            	GCDObject rgObj = GCDHelper.getObjectNoError( groupId );
            	if (rgObj == null)
            	{
                	groupId = null;            	
            	}
        	}
        }
        return groupId;
    }

    private void clearIsReservedOnCurrent()
    {
        DBStatement sql = stmtList.createStatement();
        DBInBindingList values = new DBInBindingList();
        // Only the current row of the series is changed, and its epoch is incremented.
        values.add(((DocumentImpl)obj).getVersionSeriesId());

        sql.addFormatInBindingSQL(values,
                "UPDATE " + sql.getQualifiedDBObjectName("DocVersion") +
                	" SET is_reserved = 0, epoch_id = epoch_id + 1 " +
                      "WHERE version_series_id = ? and is_current = 1 ", null);
    }

    private void deleteReservation()
    {
        // Builds the reservation persister with a Delete action and prepares the reservation's
        // replica through any change preprocessors.
        createReservationPersister(ExecuteChangeOperation.DELETE);
        ChangeRequest chgReq = new ChangeRequest(new PendingAction[]{reservationPersister.curPendingAction}, reservation.getObjectReference(), null, reservation.getPropertiesImpl(), null, null);
        int numCPDs = reservationPersister.classInfo.getNumChangePreprocessorDefinitions();
        if( 0 < numCPDs )
        {
        	chgReq = reservationPersister.invokeChangePreprocessors(numCPDs, null, chgReq);
        }
        reservationPersister.prepareReplica(chgReq);
    }
    
    /*
     * Deletes the containment relationships of a version. Dynamic containment
     * relationships are only deleted with the last version or on a soft delete.
     */
    private void deleteRelationships(EngineObjectImpl ver,boolean _isLastVersion)
    {
        // Security checks are turned off and internal loading is forced while relationships are
        // deleted. The previous settings are restored in finally even if a delete throws.
        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        boolean prevForcePreload = CallState.getCallContext().setForceLoadInternals(true);
        boolean isSoftDelete = false;
        RecoverableDeleteContext context = CallState.getCallContext().getRecoverableDeleteContext();
        if (context != null)
        {
            isSoftDelete = true;
        }
        try
        {
            Property containersProp = ver.getPropertyWithValueSet("Containers");
            if (containersProp != null)
            {
                PropertyIndependentObjectSet eoc = (PropertyIndependentObjectSet)containersProp;
                IndependentObjectSet eos = eoc.fetchIndependentObjectSetValue(IndependentPersister.getStaticPreloadFilter());
    	        Iterator it = eos.iterator();
    	        while (it.hasNext())
    	        {
    	        	Relationship rel = (Relationship) it.next();        	 
                    // A dynamic referential containment relationship is skipped only when this is
                    // neither the last version nor a soft delete. It survives because it still
                    // points at the series.
                    if (!(!_isLastVersion && !isSoftDelete && rel instanceof DynamicReferentialContainmentRelationship))
                    {
    	        		((IndependentlyPersistableObjectImpl)rel).markAsPreloaded();
        	        	rel.delete();
        	        	rel.save(RefreshMode.NO_REFRESH);
                    }
    	        }
            }
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
			CallState.getCallContext().setForceLoadInternals(prevForcePreload);
        }
    }
    
    private void doSeriesDeletionActions()
    {
    	Property verSeriesProp = obj.getPropertyWithValueSet("VersionSeries");
    	if (verSeriesProp != null)
    	{
    	    EngineObjectImpl verSer = getEvaluatedEngineObjectValue(verSeriesProp,vsFilter_doSeriesDeletionActions);
    	    ClassInfo ciVSeries = getOSCache().getClassInfo(Constants.Class_VersionSeries);
    	    int numProps = ciVSeries.getNumProperties();
    	    for (int i = 0; i < numProps; i++)
    	    {
    	    	PropertyInfo propInfo = ciVSeries.getPropertyInfo(i);
    	    	// Only version series properties with a deletion action are processed. Recovery
    	    	// items of the series are cleaned up afterwards.
    	    	if (propInfo.getDeletionAction() != 0)
    	    	{
    	    		doDeletionAction(verSer, propInfo);
    	    	}
    	    }
    	    handleRecoveryItemCleanUp(verSer.getObjectId());
	    }
	}
        
	private boolean isModifiableForReservationType()
	{
		Property reservationTypeProp = obj.getPropertyWithValueSet("ReservationType");
		
		// A document without a ReservationType is judged as type 16.
		return SecurityServer.isModifiableForReservationType(
				obj.isReservation(),
				((DocumentImpl)obj).getReservationOwnerSid(),
				(reservationTypeProp != null) ?
						reservationTypeProp.getInteger32Value().intValue() :
							16);
	}
	
	private boolean checkIfFrozen()
	{
	    DBInBindingList whereVals = new DBInBindingList();
	    whereVals.add(obj.getObjectId());
		// A separate existence query, so the frozen state is read from the database row and not
		// from the failed update.
		return checkExists("DocVersion", "object_id = ? AND is_frozen = 1", whereVals);
	}
	
	private void checkVersionStatements()
	{
		DBStatementBase curSql;
		int curStmtIndex;
		// Reads the results of the statements added after the base ones, in the order they were
		// added, one per count.
		while (versChangeStmtCount-- > 0)
		{
			DBResult res = stmtList.getNextResult();
			int rowsAffected = res.getUpdateCount();
			curStmtIndex = stmtList.getCurrentStatementIndex();
			curSql = (DBStatementBase)stmtList.getStatements().get(curStmtIndex);

            // Compared by identity with the statement built in supersedePreviousVersions. A lower
            // count means some versions have a security policy and must be superseded through
            // templates. Either way the normal row check is skipped.
            if (curSql == supersedeVersionsStmt)
            {
            	// fewer rows than expected: some versions need their security template applied
            	if (rowsAffected < expectedSupersedeRows)
            	{
                    supersedeVersionsWithTemplate(minorCheckin);
            	}
                continue;
            }
            
            // Zero rows are accepted here. Only a non-zero count is passed to the statement's own
            // row check.
            if(rowsAffected > 0)
            	curSql.checkRowsAffected(rowsAffected);
		}
	}

	private void setReservationType(Properties props)
	{
		ReservationType rt = null;

		if(curPendingAction instanceof Checkout)
			rt = ((Checkout)curPendingAction).getReservationType();
		else if(curPendingAction instanceof Create)
			rt = ((Create)curPendingAction).getReservationType();
		
		// With no action reservation type, or OBJECT_STORE_DEFAULT, the object store's default
		// reservation type is read from the GCD.
		int reservationType = 16;
		
		/*
		 * If the reservation type was left unspecified, or explicitly set to
		 * OBJECT_STORE_DEFAULT, look in the GCD for the default.
		 */
		if(rt == null || rt == ReservationType.OBJECT_STORE_DEFAULT)
		{
			reservationType =
				getGCDObjectStore().getIntegerValue(
						GCDAttributeId.DEFAULT_RESERVATION_TYPE,
						0, 16);
		}
		else
		{
			reservationType = rt.getValue();
		}

		// replicated reservations may only be created by replication
		if(reservationType == 64
        		&& !CallState.getCallContext().isInReplicationBatch())
		{
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
					ExceptionContext.PERSIST_INVALID_RESERVATION_TYPE, new Object[] {ReservationType.REPLICATED.toString()});
		}		

		props.putValue("ReservationType", reservationType);
	}
	
	/**
	 * Package-visible static, so it can be used for any reservation object. It does nothing
	 * without a user identity.
	 */
	static void setReservationOwner(DBStatementInsert sql, EngineObjectImpl eo, SecurityId userIdentity)
	{
		if(eo.isReservation() && userIdentity != null)
		{
			Property rtProp = eo.getPropertyWithValueSet("ReservationType");
			
			// exclusive reservations record their owner
			if(rtProp != null &&
					rtProp.getInteger32Value().intValue() == 32)
			{
				// The owner SID is written to the insert and to the in-memory document, so later
				// modify checks see the same owner.
				byte[] roSid = userIdentity.getBytes();
				sql.addInsertValue("reservation_owner_sid", roSid);
				((DocumentImpl)eo).setReservationOwnerSid(roSid);
			}
		}
	}
	
	private static boolean isCopyToReservation(PropertyInfo pi)
	{
		// A read-only property is never copied, whatever its copy-to-reservation setting says.
		if(pi != null && !pi.isReadOnly())	
			return pi.isCopyToReservation();
		
		return false;
	}
	
	/**
	 * This method returns true if the specified PropertyInfo source class property belongs to the reservation class and
	 * the reservation's value equals the reservation class default value (or both are unset).
	 * @param srcPropInfo
	 * @return true if given property is present in reservation and has default value.
	 */
	private boolean propertyHasDefaultValue(PropertyInfo srcPropInfo)
	{
		Id srcPrimaryId = srcPropInfo.getPrimaryId();
		PropertyInfo dstPropInfo = reservationClassInfo.getPropertyInfoNoError(srcPrimaryId);
		if (dstPropInfo != null)
		{
			Object defaultValue = dstPropInfo.getDefaultValue();
			String propName = dstPropInfo.getSymbolicPropertyName();
			Property prop = reservation.getPropertyWithValueSet(propName);
			// A property set on the reservation but with no class default does not count as
			// default, so the source value is not copied.
			if (prop != null && defaultValue != null)
			{
				// object-valued properties are compared by id
				if (dstPropInfo.getDataType() == TypeID.OBJECT_AS_INT)
				{
					ObjectReferenceBase objRef = ((PropertyImpl)prop).getObjectReference();
					ObjectReferenceBase defObjRef = (ObjectReferenceBase) defaultValue;
					return defObjRef.getObjectId().equals(objRef.getObjectId());
				}
				else
				{
					Object val = prop.getObjectValue();
					if(defaultValue.equals(val))
						return true;
				}
			}
			else if (prop == null && defaultValue == null)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the reservation's list value for this property is unset or empty.
	 * @param srcPropInfo
	 * @return
	 */
	private boolean shouldReplaceList(PropertyInfo srcPropInfo)
	{
		Id srcPrimaryId = srcPropInfo.getPrimaryId();
		PropertyInfo dstPropInfo = reservationClassInfo.getPropertyInfoNoError(srcPrimaryId);
		// A property that the reservation class does not have is never replaced, so nothing is
		// copied for it.
		if (dstPropInfo != null)
		{
			String propName = dstPropInfo.getSymbolicPropertyName();
			Property prop = reservation.getPropertyWithValueSet(propName);
			if (prop == null)
				return true;
			Object listVal = prop.getObjectValue();
			if(listVal == null || ((List) listVal).isEmpty())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inner class that reads the outer object and preloaded object. It compares the dirty
	 * replication group with the stored one once, when verifyForReplication builds it.
	 */
	private class RGChangeStatus
	{
		Id newGroupId;
		Id origGroupId;
		boolean isDirty;
		boolean isFirst;
		boolean rollForwardApplies;
		
		RGChangeStatus()
		{
			newGroupId = null;
			origGroupId = null;
			isDirty = false;
			isFirst = false;
			rollForwardApplies = false;
	    
			// Compare the new replication group with the one of the preloaded object
			PropertyImpl groupProp = (PropertyImpl) obj.getDirtyProperty("ReplicationGroup");
	        // Only a changed ReplicationGroup is considered. Otherwise everything stays false and
	        // verifyForReplication returns at once.
	        if (groupProp != null)
	        {
	        	ObjectReferenceBase rgCurRef = getResolvedObjectReference(groupProp);
	        	if (rgCurRef != null)
	        	{
	            	newGroupId = rgCurRef.getObjectId();
	        	}
	            if (preloadedObject != null)
	            {
	                groupProp = (PropertyImpl) preloadedObject.getPropertyWithValueSet("ReplicationGroup");
	                if (groupProp != null)
	                {
	                	ObjectReferenceBase rgOrigRef = getResolvedObjectReference(groupProp);
	                	if (rgOrigRef != null)
	                	{
	                		origGroupId = rgOrigRef.getObjectId();
	                	}
	                }
	            }    
    			// Dirty means the new group is set and differs from the old one. Example: no group
    			// to G gives isDirty and isFirst, and G to G gives neither.
    			if ((newGroupId == null && origGroupId == null) ||
    					(newGroupId != null && newGroupId.equals(origGroupId)) ||
    					newGroupId == null) 
    			{
    				// don't roll forward if group IDs haven't changed
    		        isDirty = false;
    			}
    			else
    			{
    				isDirty = true;
					if (origGroupId == null)
					{
						isFirst=true;
					}
    			}

	            // Check if version roll forward applies to the new replication group.
	            if (newGroupId != null)
	            {
	    			rollForwardApplies = ReplicationGroupCache.doesVersionRollForwardApply(newGroupId);
	            }
	        }
		}
	}
	
	private void getForwardVersions()
	{
		// Reads the series from the lowest version up. Versions before this one must have no
		// group, and later versions must have no group or the original group.
		boolean currentFound=false;
		Id vsId = ((DocumentImpl)obj).getVersionSeriesId();
		
		forwardVersions = new ArrayList();
	    DBStatement sql = new DBStatement(getDBContext());
	    sql.addSQL("SELECT object_id, object_class_id, replication_group_id, major_version_number, minor_version_number FROM " +
	                sql.getQualifiedDBObjectName("DocVersion") +  
	                " WHERE version_series_id = ? " + 
		            "ORDER BY major_version_number, minor_version_number");
		sql.addInBinding(vsId);
        
	    try
	    {
		    DBResult res = sql.execute();
		    while (res.nextRow())
		    {          
		        Id objectId = res.getId(0);
		        Id classId = res.getId(1);
		        Id rgId = res.getId(2);
		        int major = res.getInt(3);
		        int minor = res.getInt(4);
		        if (obj.getObjectId().equals(objectId))
		        {
		            currentFound=true;
		            if (logger.isDetailTraceEnabled())
		            {
		                logger.traceDetail("Forwarding replication group update on versionSeries '"
		                    + vsId + "' from version " + major + "." + minor + "...");
		            }
		        }
		        else if (currentFound)
		        {
		            if (rgId != null && !rgId.equals(rgChangeStatus.origGroupId))
		            {
		                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
		    				ExceptionContext.PERSIST_SUBSEQUENT_VERSIONS_ALREADY_REPLICATED, null);
		            }
		            // Each later version becomes a DocumentImpl instance that
		            // replicateForwardVersions refreshes and saves.
		            DocumentImpl doc = (DocumentImpl)EngineObjectFactory.getInstance(classId.toString(),objectId,obj.getObjectStore());
		            forwardVersions.add(doc);
		        }
		        else
		        {
		        	if (rgId != null)
		        	{
			            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
		    				ExceptionContext.PERSIST_PREVIOUS_VERSIONS_ALREADY_REPLICATED, null);
		        	}
		        }
		    }
		}
		finally
		{
		    sql.close();
		}
	}
	
	private void replicateForwardVersions()
	{
		if (forwardVersions != null)
		{
		    // The versions are chained: each later version rolls forward from the one saved before
		    // it, starting with this document.
		    DocumentImpl prevDoc = (DocumentImpl)obj;
			ReplicationGroup rg = null;
	        PropertyImpl groupProp = (PropertyImpl) obj.getPropertyWithValueSet("ReplicationGroup");
	        if (groupProp != null)
	        {
	        	ObjectReferenceBase rgRef = groupProp.getObjectReference();
	        	rg = (ReplicationGroup)EngineObjectFactory.getInstance(rgRef);
	        }

		    for (int i = 0; i < forwardVersions.size(); i++)
		    {
		    	DocumentImpl doc = (DocumentImpl) forwardVersions.get(i);
				// Dependents are loaded but content is excluded, so the roll forward and the save
				// do not load content.
				PropertyFilter pf = new PropertyFilter();
				pf.setLevelDependents(true);
				pf.addExcludeProperty("ContentElements");
		        doc.refresh(pf);
		        doc.set_ReplicationGroup(rg);
		        doc.setIsForwardVersion(true);
				ReplicablePersister.rollForwardVersion(prevDoc, doc,
		                	rgChangeStatus.newGroupId, rgChangeStatus.origGroupId);
		        doc.save(RefreshMode.NO_REFRESH);
		        prevDoc = doc;
		    }
		}
	    forwardVersions=null;
	}
	
    private void setInitialLifeCycleState()
    {
        // A policy that is set but cannot be loaded stops the create with a missing-lifecycle
        // error.
        Property policyProp = obj.getPropertyWithValueSet("DocumentLifecyclePolicy");        
        if (policyProp != null)
        {   	
        	EngineObjectImpl policy = getEvaluatedEngineObjectValue(policyProp, lcpFilter_setDocNewLifecycle, true, false);
        	if (policy == null)
        	{
        		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_MISSING_LIFECYCLE, null);
        	}
            setDocNewLifecycle(policy, 0);
        }
    }
    
    private void setDocNewLifecycle(EngineObjectImpl policy, int currentStateOrdinalInPolicy)
    {
    	// Position 0 is used except for ChangeState on update. Example: with states Draft, Review,
    	// Approved and current 1, promote gives 2 and demote gives 0.
    	int candidateStatePosition = 0;
		if(executeChangeOp == ExecuteChangeOperation.UPDATE && curPendingAction instanceof ChangeState)
		{
			int actionFlag = ((ChangeState) curPendingAction).getLifecycleAction().getValue();
			if(actionFlag == 2097152) // demote
			{
				candidateStatePosition = currentStateOrdinalInPolicy - 1;
			}
			else if(actionFlag == 1048576) // promote
			{
				candidateStatePosition = currentStateOrdinalInPolicy + 1;
			}
		}
    	ListImpl states = null;	
    	Property statesProp = policy.getPropertyWithValueSet("DocumentStates");
    	if(statesProp != null)
    	{
            states = (ListImpl) statesProp.getDependentObjectListValue();
    	}
        // A policy without states is an error. The candidate position must be in range, and
        // checkCurrentStateOrdinal ensures that for promote and demote.
        if (states != null && !states.isEmpty())
        {           
            EngineObjectImpl state = (EngineObjectImpl)states.get(candidateStatePosition);
            
            // Set value for CurrentState on Document
            Property stateNameProp = state.getPropertyWithValueSet("StateName");
            if(stateNameProp == null) 
            {
            	throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null,
                        ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] {"StateName"});
            }
            
            String stateName = stateNameProp.getStringValue();
            obj.getProperties().putValue("CurrentState", stateName);
            
            // Apply the new state's template permissions, or remove the old state's
            boolean securityEnabled = state.getBooleanPropVal("ApplyTemplatePermissions");
            // When the new state applies template permissions, its template is applied with the
            // policy's preserve flag. Otherwise the old state's template is removed from the
            // document.
            if(securityEnabled)
            {
                // The PreserveDirectPermissions flag must be set on the policy.
                Property preserveDirectPermProp = policy.getPropertyWithValueSet("PreserveDirectPermissions");
                if (preserveDirectPermProp == null)
                {
                	throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null,
	                        ExceptionContext.PERSIST_NO_PRESERVE_DIRECT_PERMISSIONS, null);
                }
                boolean preserveDirectPermissions = preserveDirectPermProp.getBooleanValue();
                applyStateSecurity((DocumentStateImpl) state,preserveDirectPermissions);
            }
            else
            {
            	EngineObjectImpl oldState = (EngineObjectImpl)states.get(currentStateOrdinalInPolicy);
                unapplyStateSecurity((DocumentStateImpl) oldState);
            }
        }
        else
        {
        	throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null,
                            ExceptionContext.PERSIST_NO_DOC_STATE, null);
        }   
    }
    
    private void setDocException()
    {
    	// Only the set-exception flag turns the state on. Clear exception, and any call outside
    	// ChangeState, sets it to false.
    	boolean exception = false;
    	if(curPendingAction instanceof ChangeState)
    	{
    		int actionFlag = ((ChangeState) curPendingAction).getLifecycleAction().getValue();
			if(actionFlag == 3145728) // set exception
			{
				exception = true;
			}
    	}
		obj.getProperties().putValue("IsInExceptionState", exception);
    }
    
    private boolean resetLifecycle(EngineObjectImpl policy)
    {	
    	boolean reset = true;
		try
		{
	    	// Example: current state 2 resets to position 0 and returns true. Already at 0,
	    	// nothing changes and false suppresses the lifecycle action.
	    	int currentStateOrdinal = checkCurrentStateOrdinal(policy);
	    	if(currentStateOrdinal > 0)
	    	{
	    		setDocNewLifecycle(policy, currentStateOrdinal);
	    	}
	    	else
	    	{
	    		reset = false;
	    	}
		}
		catch(EngineRuntimeException ex)
		{
			// the current state is not valid; reset the doc to the first state
			setDocNewLifecycle(policy, 0);
		}   
		return reset;
    }
    
    private void resetLifecycleOnCheckin()
    {
        Property policyProp = obj.getPropertyWithValueSet("DocumentLifecyclePolicy");
        
        if (policyProp != null)
        {
        	// A policy that cannot be loaded only logs a trace here, so the checkin goes on
        	// without a lifecycle reset.
        	EngineObjectImpl policy = getEvaluatedEngineObjectValue(policyProp, lcpFilter_resetLifecycleOnCheckin, true, false);
        	if (policy != null)
        	{
        		boolean resetLifecycleOnCheckin = policy.getBooleanPropVal("ResetLifecycleOnCheckin");
	        	if(resetLifecycleOnCheckin)
	        	{	 
	        		// The lifecycle action runs only when the reset actually moved the document.
	        		boolean reset = resetLifecycle(policy);
	    			if(reset)
	    			{
	    				callLifecycleAction((DocumentLifecyclePolicyImpl) policy);
	    			}
	        	}
        	}
		    else
			{
                if (logger.isModerateTraceEnabled())
                {
                    logger.traceModerate("Failed loading lifecycle policy during resetting lifecycle");
		    	}
			}
        }
    }
    
    private void callLifecycleAction(DocumentLifecyclePolicyImpl policy)
    {
    	PropertyImpl actionProp = (PropertyImpl)policy.getPropertyWithValueSet("DocumentLifecycleAction");	
    	if(actionProp != null)
    	{
	    	Id actionId = actionProp.getIdValue();
	    	ActionImpl action = (ActionImpl)ActionCache.getAction(getObjectStoreId(), actionId);
	    	// With security checking on, an action the caller may not load or query is skipped
	    	// without an error.
	    	if (CallState.getCallContext().isSecurityCheckingEnabled() && action instanceof IndependentlyPersistableObjectImpl)
	    	{
	    		ActiveSecurity as = action.getActiveSecurity();
	    		if (null == as ||
	    				SecurityServer.doesAccessAllowLoadOrQuery(as.getAccessManager().getEffectiveAccess()))
	    		{
	    			// the action may be run
	    		}
	    		else
	    		{
	    			return;
	    		}
	    	}
	    	DocumentLifecycleActionHandler handler = HandlerFactory.getHandler(DocumentLifecycleActionHandler.class, action, getObjectStoreId());	
	    	
	    	// A checkin maps to the reset handler. Any other action without a ChangeState flag
	    	// reaches the default and throws.
	    	int actionFlag = -1;
			if(curPendingAction instanceof ChangeState)
			{
				actionFlag = ((ChangeState) curPendingAction).getLifecycleAction().getValue();
			}
			else if(isCheckinAction())
			{
				actionFlag = 5242880; // reset lifecycle
			}
	    	
			Document doc = (Document)obj;
	    	switch(actionFlag)
	    	{
		    	case 1048576: handler.onDocumentPromote(doc, policy); break; 	
				case 2097152: handler.onDocumentDemote(doc, policy); break; 
				case 5242880: handler.onDocumentResetLifecycle(doc, policy); break; 
				case 3145728: handler.onDocumentSetException(doc, policy); break; 	
				case 4194304: handler.onDocumentClearException(doc, policy); break;
				default: throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER);  
	    	}
    	}
    }
    
    private int checkCurrentStateOrdinal(EngineObjectImpl policy)
    {
    	Property statesProp = policy.getPropertyWithValueSet("DocumentStates");
    	if (statesProp == null)
    	{
    		throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null,
                        ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] {"DocumentStates"});    		
    	}
    	Property currentStateProp = obj.getPropertyWithValueSet("CurrentState");
    	DependentObjectList states = statesProp.getDependentObjectListValue();    	
    	// Without a CurrentState value the first state matches, so position is 0. Otherwise
    	// position is the index of the state with that name.
    	int position = 0;
    	boolean found = false;
    	boolean allowDemote = false;
    	Iterator it = states.iterator();
    	while (it.hasNext())
    	{
    		EngineObjectImpl state = (EngineObjectImpl)it.next();
    		Property stateNameProp = state.getPropertyWithValueSet("StateName");
    		if (currentStateProp == null || (stateNameProp != null && 
    			 stateNameProp.getStringValue().equals(currentStateProp.getStringValue())))
			{
    			found = true;
    	        allowDemote = state.getBooleanPropVal("CanBeDemoted");
		        break;
			} 
		    position++;
        } 		

        // A CurrentState that names no state of the policy is a bad value error.
        if(!found)
        {
            String currentState = (currentStateProp == null) ? null : currentStateProp.getStringValue();
        	throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                    ExceptionContext.PERSIST_BAD_LIFECYCLE_STATE, new Object[] {currentState});    		
        }
        
        if(curPendingAction instanceof ChangeState)
        {
            int actionFlag = ((ChangeState) curPendingAction).getLifecycleAction().getValue();
        	// Demotion needs position above 0 and CanBeDemoted on the current state. Promotion
        	// needs a state after the current one. Example: 3 states, position 2, promote is
        	// refused.
        	if((actionFlag == 2097152 &&
        			(position == 0 || !allowDemote))
        		)
    		{
        		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                        ExceptionContext.PERSIST_STATE_PREVENT_DEMOTION, null);
    		}
    		else if(actionFlag == 1048576)
        	{
        		if(position == states.size() - 1)
        		{
        			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_STATE_PREVENT_PROMOTION, null);
        		}
        	}
        }
    	return position;
    }
    
    private EngineObjectImpl checkChangeClassLifecycle()
    {   
        Property lifecycleProp = obj.getProperty("DocumentLifecyclePolicy");       
        if (lifecycleProp != null)
        {
            // Only a property that is present but has no value, on a reservation or on the current
            // unreserved version, gets the class default policy.
            if (lifecycleProp.getState() == PropertyState.NO_VALUE)
            {	    		
                if (obj.isReservation() || (obj.getBooleanPropVal("IsCurrentVersion") && !obj.getBooleanPropVal("IsReserved")))
                {   
                    PropertyInfo pi = classInfo.getPropertyInfo("DocumentLifecyclePolicy");
                    if (pi != null)
                    {
                    	Object defVal = pi.getDefaultValue();
                        if (defVal != null)
                        {
                            EngineObjectImpl defPolicy = null;
                            // The default may be an identity that must be loaded with the
                            // lifecycle filter, or an already loaded object. Any other type
                            // returns null.
                            if(defVal instanceof RepositoryIdentity)
                            {
                            	RepositoryIdentity orb = (RepositoryIdentity)defVal;
                            	defPolicy = (EngineObjectImpl) IndependentClassRetriever.getObject(orb, lcpFilter_setDocNewLifecycle, null, null, true, false);
                            }
                            else if(defVal instanceof EngineObjectImpl)
                            {
                            	defPolicy = (EngineObjectImpl) defVal;
                            }
                            return defPolicy;                           
                        }
                    }
                }
            }
	    } 
        
        return null;
    }
    
    private void changeState()
    {
    	int actionFlag = ((ChangeState) curPendingAction).getLifecycleAction().getValue();	
    	Property policyProp = obj.getPropertyWithValueSet("DocumentLifecyclePolicy");
       
        // 1048576 promote, 2097152 demote, 3145728 set exception,
        // 4194304 clear exception, 5242880 reset lifecycle
        if(policyProp != null)
        {
        	// Promote and demote check and move the state. Reset may return false to skip the
        	// action. Exception flags only toggle IsInExceptionState. The lifecycle action runs
        	// last.
        	EngineObjectImpl policy = getEvaluatedEngineObjectValue(policyProp, lcpFilter_changeState, true, false);
        	if(policy != null)
        	{
        		boolean callLCA = true;
    			if(actionFlag == 1048576 || actionFlag == 2097152)
    			{
    				int currentStateOrdinal = checkCurrentStateOrdinal(policy);	    			
    				setDocNewLifecycle(policy, currentStateOrdinal);
    			}
    			else if(actionFlag == 5242880)
    			{    	
    				callLCA = resetLifecycle(policy); 				
    			}
    			else if (actionFlag == 3145728 || actionFlag == 4194304)
    			{
    				setDocException();
    			}
    			else
				{	
	                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                ExceptionContext.PERSIST_BAD_LIFECYCLE_CHANGE_STATE_FLAG, new Object[] {actionFlag});
				}
    			
    			if(callLCA)
    			{
    		        callLifecycleAction((DocumentLifecyclePolicyImpl) policy);
    			}
        	}
			else
			{
				// Without a loadable policy, or without any policy, only the exception flags can
				// still be changed. Other flags raise errors.
				if (actionFlag == 3145728 || actionFlag == 4194304)
				{
					setDocException();
				}
				else
				{
					throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_MISSING_LIFECYCLE, null);					
				}
			}
        }
        else
        {
        	if (actionFlag == 3145728 || actionFlag == 4194304)
			{
				setDocException();
			}
			else
			{
				throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
		                ExceptionContext.PERSIST_LIFECYCLE_OP_WITH_NO_POLICY, null);
			}
        }
    }
	
    private void applyStateSecurity(DocumentStateImpl state, boolean preserveDirectAces)
    {	
        // The template comes from the state's original security id. getModifiableSecurity makes
        // newSD ready before the template is applied.
        SDCacheEntry sdce = SecurityServer.loadSecDesc(getDBContext(), state.getOriginalSecurityId());
        SecurityDescriptor templateSD = sdce.getSecurityDescriptor();
        getModifiableSecurity();
        Id stateId = state.getObjectId();
        if(stateId != null)
        	newSD.applyTemplate(templateSD, preserveDirectAces, stateId );
        else
            throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null,
            		ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] {"Id"});
    }  
    
    //remove security template of old state after doc is moved out of that state
    private void unapplyStateSecurity(DocumentStateImpl state)
    {
    	// The template is removed only if the document's original descriptor was built from that
    	// same state's template.
    	if (originalSDCE != null && originalSDCE.getSecurityDescriptor().getTemplateId().equals(state.getObjectId()))
        {
        	getModifiableSecurity();
    	    newSD.unapplyTemplate();
        }
    }
    
	private void checkAutoClassify(Boolean doAutoClassify)
	{
		// Only a document with auto-classification requested gets a queue item, an event count
		// when PCH runs, and a ClassificationStatus of 1.
		if (obj instanceof Document && doAutoClassify != null && doAutoClassify)
		{
			PropertiesImpl props = new PropertiesImpl();
			props.put(new PropertyEngineObjectImpl("QueuedObject", new RepositoryIdentity("Document",
					obj.getObjectStoreReference(), obj.getObjectId()), CallState.getCallContext().getConnection(),
					(byte) 7));

			QueueItemManager.submitQueueItem("DocumentClassificationQueueItem", getObjectStoreId(),
					CallState.getCallContext().getSecurityContext().getPrincipal().getName(), props);

            if (PCH.isRunning)
            {
                GCDObject gcdObjectStore = GCDHelper.getObject(getObjectStoreId());
                String objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                Event docClassificationsRequested = PCH.lookupEventByObjectStore(objectStoreName, "Others",
                    "Document Classifications Requested");
                docClassificationsRequested.recordEvent();
            }

			obj.getProperties().putValue("ClassificationStatus", 1);
		}
	}
	
	/*
	 * Methods below are required only for replication
	 */
	private void verifyForReplication()
	{
		// Replicated changes and forward versions already being saved by a roll forward are
		// skipped.
		if( CallState.getCallContext().isInReplicationBatch() )
		{	
			// nothing to do
			return;
		}
		
		DocumentImpl doc = (DocumentImpl)obj;
		if (doc.getIsForwardVersion())
		{
			return;
		}

		// Compares the dirty replication group with the stored one. The checks below return early
		// unless the group changed and roll forward applies to it.
		rgChangeStatus = new RGChangeStatus();
		
		// The replication group did not change.
		if (!rgChangeStatus.isDirty)
		{
			return;
		}
		
		// Version roll forward doesn't apply to the new replication group.
		if (!rgChangeStatus.rollForwardApplies)
		{
			return;
		}
		// Marks the document as a new series. When the current version gets its first group there
		// are no later versions, so forward versions are not collected.
		doc.setIsNewSeries(true);
		// We have a change, see if we are moving the current version
		Boolean isCurrentVersion = doc.get_IsCurrentVersion();
		
		if (isCurrentVersion != null && isCurrentVersion && rgChangeStatus.isFirst)
		{
			// Replication group set for the first time on the current version;
			// there are no later versions to forward.
			return;
		}
		
		getForwardVersions();
	}
	
	/**
	 * Id set for one version row, read from the series queries and passed to the release, current
	 * and template updates.
	 */
	private static class VersionableIds
	{
		Id objId;
		Id classId;
		Id secId;
		Id policyId;
		Id securityParentId;
	}
 	
	/**
	 * Per-call series state filled by performInitialDeleteChecks or findPreviousVersions and read
	 * while statements are built. reset() restores these defaults.
	 */
	private boolean isLastVersion = false;
	private boolean isCurrentVersion = false;
	private boolean isReserved = false;
	private boolean reservationExists = false;
	private boolean foundPrevMajor = false;
	private int versionStatus = 3;
	private int origMajorVersion = 0;
	private int origMinorVersion = 0;
	private int prevMajorVersion = 0;
	private int prevMinorVersion = 0;
	private int newCurMajorVersion = 0;
	private int newCurMinorVersion = 0;
	/**
	 * Fresh instances so that reads before any query find null ids and not values left from an
	 * earlier call.
	 */
	private VersionableIds prevMajorVersionIds = new VersionableIds();
	private VersionableIds prevVersionIds = new VersionableIds();
	private VersionableIds newCurrentVersionIds = new VersionableIds();
	/**
	 * The version that becomes current, as passed to DynamicCRUtil. It is cleared after the delete
	 * statements are built.
	 */
	private Id newCurrentVersionId = null;
	
    private boolean validateSecurityFolderOnReservation = false;
    private boolean minorCheckin = false;
	/**
	 * When set, the update adds is_frozen = 0, and a not-found error then leads to the frozen-row
	 * check.
	 */
	private boolean applyFrozenConstraint = false;	
	private ArrayList dynamicCRObjStoreUpdateList = null;	// dynamic CR updates for other object stores
	/**
	 * Number of extra statement results that checkVersionStatements must consume after the base
	 * confirm step.
	 */
	private int versChangeStmtCount = 0;
	
	/**
	 * Row count the supersede statement should reach when no version has a security policy. A
	 * lower count triggers the template path.
	 */
	private int expectedSupersedeRows = 0;	
    private DBStatementBase supersedeVersionsStmt = null;
	/**
	 * Non-null only during a checkout or the delete of a reserved version. It shares this
	 * persister's statement list.
	 */
	private DependentReservationPersister reservationPersister = null;
	private DocumentImpl reservation = null;
	private Id reservationId = null; // used reservation doc only
	private ClassInfo reservationClassInfo = null;
	
	/**
	 * Later versions of the series to roll forward after this version is processed. It is cleared
	 * in replicateForwardVersions.
	 */
	private ArrayList forwardVersions = null;
	private RGChangeStatus rgChangeStatus = null;
}
