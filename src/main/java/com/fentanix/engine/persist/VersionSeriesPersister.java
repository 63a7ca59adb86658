package com.fentanix.engine.persist;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmRecoveryItemImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.engine.ReservationlessCheckout;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * @exclude
 * VersionSeriesPersister  
 * An object of type:  VersionSeries
 */
public class VersionSeriesPersister extends SubscribablePersister {
	private static final Logger logger = Logger.getLogger(VersionSeriesPersister.class, SubSystem.Engine);

	/**
	 * @exclude
	 * Property filter used to get the reservation property from the VersionSeries object.
	 */
    private final static PropertyFilter isResFilter = new PropertyFilter();
    
    /**
     * @exclude
     * static initialization for isResFilter
     */
    static{
    	isResFilter.addIncludeProperty(0, null, null, "IsReserved", null);
    	isResFilter.addIncludeProperty(0, null, null, "CmIsMarkedForDeletion", null);
    }
    
    /**
     * @exclude
     * Default constructor
     */
    public VersionSeriesPersister() {
		super();
	}

    /**
     * @exclude
     * Resets this persister to the No-Op state. <br><br>
     * This method is called during by the action procedure to set the operation to be performed
     * to the value NOP.  This method may be called after a "store", "save" or "retrieve" operation
     * to return the persister to a state where it does not cause database operations to occur.  
     * This prevents the persister from inadvertently writing the object to the database when the
     * next batched signal event is received.
     */
    public void reset() {
		super.reset();
	}

    /**
     * @exclude
     * Prepare this object to be flushed.
     * @param isNextActionDataStore True if the next action has a data store operation to be executed.
     */
    protected void preloadObject(boolean isNextActionDataStore) {
    	//Version series objects do not utilize the Update sequence number.
    	obj.setUpdateSequenceNumber(null);
    	
    	super.preloadObject(isNextActionDataStore);
    }
    
	/**
	 * @exclude
	 * Perform the actual work of the change operation in derived Persisters
	 * @param refresh True if the object is to be subsequently refreshed.
	 */
	protected void executeChangeWork(boolean refresh, PropertyFilter pf) {

		if (executeChangeOp == ExecuteChangeOperation.DELETE) {
			// The previous flag is saved and put back in the finally block, so work done below
			// sees a version series delete, and the caller's value returns even if a version
			// delete throws.
			boolean savedVSDelete = CallState.getCallContext().isVersionSeriesDelete();
			CallState.getCallContext().setVersionSeriesDelete(true);
			try {
				// Process the delete on a version series object. 
				// Iterate through the versions and perform a separate
				// delete operation on each object in the Versions enum.
				RecoverableDeleteContext deleteContext = CallState.getCallContext().getRecoverableDeleteContext();
				if(deleteContext != null){
					// The negated marking result is passed on. With no recoverable delete context
					// the versions are deleted without one.
					boolean marking = deleteContext.canBeMarkedForDeletion(obj);
					deleteContext.startRecoverableDelete(obj, !marking);
				}
				// Security checks are off only while the Versions set is fetched and copied. They
				// are turned back on before any version is deleted.
				boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
				ArrayList versionList = new ArrayList();
				try {
				// isResFilter makes each fetched version carry IsReserved, which the loop below
				// reads through getPropertyWithValueSet.
				IndependentObjectSet vers = ((IndependentObjectImpl) obj).fetchEnumProperty("Versions", VersionSeriesPersister.isResFilter);
				Iterator it = vers.iterator();
				
				while (it.hasNext()) {
					IndependentlyPersistableObjectImpl ver = (IndependentlyPersistableObjectImpl)it.next(); 
					versionList.add(ver);
				}
				} finally {
					CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
				}

				// check if the version is reserved
				boolean needsRecycleItemClean = true;
				Id recoveryItemId = null;
				
				// Every version is collected before any is deleted, and the list is then walked
				// from last to first.
				for (int i = versionList.size()-1; i >= 0; i--) {	
					IndependentlyPersistableObjectImpl ver = (IndependentlyPersistableObjectImpl) versionList.get(i);
					Property  isReservedProp = ver.getPropertyWithValueSet("IsReserved");
					
					//  not a reservation, or a reservation that is still reserved: normal delete
					if (!ver.isReservation() || (isReservedProp != null && isReservedProp.getBooleanValue())) {
						try {						
							// check to see if we can clean the recycle item
							if (needsRecycleItemClean) {
								Id id = ver.getInternalRecoveryItemId();
								if (id == null)
									needsRecycleItemClean = false;
								else if (recoveryItemId == null)
									recoveryItemId = id;
								else if (!recoveryItemId.equals(id))
									needsRecycleItemClean = false;
							}
							ver.delete();
							ver.save(RefreshMode.NO_REFRESH);						
						}
						catch (EngineRuntimeException ex) {
							ExceptionCode ecode = ex.getExceptionCode();
							// A version that is already deleted or not found is passed over so the
							// remaining versions still go. A recovery-item-not-supported error is
							// rethrown unchanged; any other error is wrapped with the version id.
							if (ecode != ExceptionCode.E_OBJECT_DELETED && ecode != ExceptionCode.E_OBJECT_NOT_FOUND)
							{
								if (ecode != ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED)
								{
									throw new EngineRuntimeException(ex, ExceptionContext.PERSIST_UNABLE_TO_DELETE_OBJECT_IN_ENUM, new Object[] {ver.getObjectId(), "Versions"});
								}
								else
								{
									throw ex;
								}
							}
						}
					}
				}
				CmRecoveryItem purgingItem = CallState.getCallContext().getPurgingRecoveryItem();
				Id purgingId = null;
				if (purgingItem != null)
					purgingId = purgingItem.get_Id();
				/*
				 * clean the recycleItem object if all of the versions are in the recycle item.
				 */
				if (needsRecycleItemClean && recoveryItemId != null && !recoveryItemId.equals(purgingId)) {
					RepositoryIdentity objRef = new RepositoryIdentity("CmRecoveryItem",obj.getObjectStoreReference(),recoveryItemId);
					try {
						CmRecoveryItemImpl  recoveryObj = null;
						try {
							recoveryObj = (CmRecoveryItemImpl)IndependentClassRetriever.getObject(objRef, null, null, null, false, false);
						}
						catch (EngineRuntimeException e) {
							// A load failure is only logged. recoveryObj stays null, so no cleanup
							// follows.
							logger.info("error loading the recoveryItem object for clean up");
						}
						boolean isRootObj = false;
						if (recoveryObj != null) {
							Id rootObjectId = recoveryObj.get_OriginalId();
							// Only the series recorded as the item's original object deletes the
							// recovery item.
							if (obj.getObjectId().equals(rootObjectId))
								isRootObj = true;
						}
					
						/*
						 * make sure we only send the recovery item object clean up
						 * if we are doing the actual delete on the root object
						 */
						if (isRootObj) {
							PendingAction act = new Delete();
							act.putValue("is_auto_cleanup", Boolean.valueOf(true));
							ChangeRequest cr = new ChangeRequest(new PendingAction[]{act}, objRef, null, null, null, null);
							PersisterBase pb = PersisterBase.getInstance(recoveryObj);
							pb.executeChange(cr, new ChangeResponse(), false);
						}
					}
					catch (EngineRuntimeException e) {
						logger.error("failure to auto clean the recovery item "+obj.getObjectReference(), e);
						throw e;
					}
					finally {
						//  In case we had an exception, restore the security checking disabled setting.
						CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
					}
				}
				if(deleteContext != null){
					deleteContext.stopRecoverableDelete(obj);
				}
							
				versionList.clear();
			}
			finally {
				CallState.getCallContext().setVersionSeriesDelete(savedVSDelete);
			}
		}		
		else if (curPendingAction instanceof MoveContent) {
			// Process the MoveContent action on a version series object.
			// The action is set on the current version.
			DocumentImpl curVer = null;
			boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
			try {
				Property curVerProp = obj.getPropertyWithValueSet("CurrentVersion");
				curVer = (DocumentImpl)curVerProp.getObjectValue();
			} finally {
				CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
			}
			// The current version gets a new MoveContent with the same target policy id, not the
			// series' own action object.
			MoveContent mvAction = new MoveContent(((MoveContent)curPendingAction).getTargetPolicyId(), Boolean.TRUE);
			curVer.addPendingAction(mvAction);
			curVer.save(RefreshMode.NO_REFRESH);
		} else if (isCheckoutAction()) {
			// Propagate the checkout action on the VersionSeries to the
			// current version document.
			boolean isReserved = obj.getBooleanPropVal("IsReserved");
			// A series that already has a reservation cannot be checked out again.
			if (isReserved) {
				throw new EngineRuntimeException(ExceptionCode.E_RESERVATION_EXISTS, null);
			}

			if (curPendingAction instanceof Checkout) {
				Checkout pa = (Checkout) curPendingAction;
				// A null reservation id stays null rather than being turned into an Id.
				Id reservationId = pa.getReservationId() == null ? null : new Id(pa.getReservationId());
				Property curVerProp = obj.getPropertyWithValueSet("CurrentVersion");
				DocumentImpl curVer = (DocumentImpl) curVerProp.getObjectValue();
				curVer.checkout(pa.getReservationType(), reservationId, pa.getReservationClass(),
						pa.getReservationProperties());
				curVer.save(RefreshMode.NO_REFRESH);
			} else if ((Object) curPendingAction instanceof ReservationlessCheckout) {
				Property curVerProp = obj.getPropertyWithValueSet("CurrentVersion");
				DocumentImpl curVer = (DocumentImpl) curVerProp.getObjectValue();

				curVer.addPendingAction(curPendingAction);
				curVer.save(RefreshMode.NO_REFRESH);
			}
		} else {
			// Any change other than a delete, move content or checkout is rejected.
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.PERSIST_UNEXPECTED_VER_SER_CHANGE_OP, null);
		}

		// Refresh the object
		if (refresh && executeChangeOp != ExecuteChangeOperation.DELETE) {
			((IndependentlyPersistableObjectImpl)obj).refresh(pf);
		}
	}

}
