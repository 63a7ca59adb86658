package com.fentanix.engine.sweep;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.util.Logger;

import java.util.LinkedList;

/** 
 * A <code>SweepQueueAction</code> object represents the activity to be performed on 
 * one or more objects in the SweepQueue.
 *    
 * There are 2 basic types of activity: delete and update.  Delete is obvious, the
 * sweep wants to be able to delete these rows from the SweepQueue.  Update means
 * that the sweep wants to leave the object in the queue but for one of several
 * reasons, it doesn't want the object of interest to be included in subsequent
 * calls to the sweep framework querySweepQueue method (eg. because the sweep
 * encountered a failure condition).
 * 
 * There are two basic levels of granularity for these actions:
 * 
 * 1. A batch level operation.  In this case, the objects are flagged sweepBatchId
 * has already been specified, and all the rows with this sweep id are either deleted 
 * or updated accordingly.
 * 
 * 2. An object level operation.  In this case, only the single object instance is
 * deleted or updated.
 */
public class SweepQueueAction
{
	
	//==================================================================================================================
	// CLASS ATTRIBUTES
	
	private static Logger logger = Logger.getLogger(SweepQueueAction.class, SubSystem.SweepFramework);

	//==================================================================================================================
	// INSTANCE ATTRIBUTES
	
	// used to indicate a delete operation
	protected static final int DeleteAction = 1;
	
	// used to indicate an update operation
	protected static final int UpdateAction = 2;

	// either one of the above
	// (readOnly)
	private int actionType = -1;
	
	// sweep batch id that is being deleted or updated
	// (readOnly)
	private Id batchId = null;
	
	// if true, the batch id is used to indicate the action, if false, then the ids in the actions
	private boolean byBatchId = false;
	
	// this is the reason code that indicates why the sweep batch is being updated.
	// this is only applicable in the case of an update where byBatchId==true
	// (readOnly) 
	private String reasonCode = null;
	
	// defines the number of times the sweep batch as failed already
	// this is only applicable in the case of an update where byBatchId==true
	// (readOnly)
	private int failureCount = 0;
	
	// if byBatchId==false, then when this is non-zero, this object contains a 
	// sequential list of unique objectid's with associated reason codes that 
	// are being updated.
	// (readOnly)
	private LinkedList actions = new LinkedList();
	
	// if non-null, the deferral seconds of a deferral batch
	// (readOnly)
	private Integer deferralSeconds = null;

	//==================================================================================================================
	// CONSTRUCTOR
	
	/** Construct a new instance of the <code>SweepQueueAction</code> object.  The use of the other 
	 * constructors or the add methods to initialize this instance is prohibited, you must use at least
	 * one add method to indicate the operation you want (though separate SweepQueueAction objects
	 * are used for batch duration deferral events).
	 * 
	 * @param actionType  defines the operation - delete or update.
	 * @param batchId  defines the sweep batch id
	 * @param byBatchId  if true, then this operation is done at the batch level, if false, then the action array(s) are populated
	 */
	public SweepQueueAction(int actionType, Id batchId, boolean byBatchId)
	{
		// Only DeleteAction (1) or UpdateAction (2) are accepted. Any other value throws E_FAILED
		// through _assert.
		_assert(actionType==DeleteAction || actionType==UpdateAction, "actionType == DeleteAction || actionType == UpdateAction (SweepQueueAction)");
		this.actionType = actionType;
		this.batchId = batchId;
		this.byBatchId = byBatchId;
	}
	
	/**
	 * When the sweep encounters a batch level failure, it may wish to defer processing 
	 * of all rows of the batch by marking the sweepFailureReason.  This constructor 
	 * creates an object that can be used to indicate this update action.
	 * 
	 * @param batchId  defines the sweep batch id
	 * @param reasonCode  defines why we don't want to process these objects in the batch
	 * @param failureCount  the number of times the sweep batch has failed
	 */
	public SweepQueueAction(Id batchId, String reasonCode, int failureCount)
	{
		actionType = UpdateAction;
		this.batchId = batchId;
		byBatchId = true;
		// A null reason becomes the empty string, so getBatchReasonCode is non-null for failure
		// batches. failureCount stays 0 in the deferral constructor.
		this.reasonCode = (reasonCode==null ? "" : reasonCode);
		this.failureCount = failureCount;
	}
	
	/**
	 * When the sweep wants to force the batch to be deferred, this constructor 
	 * creates an object that can be used to indicate this deferral action (versus failure).
	 * 
	 * @param batchId  defines the sweep batch id
	 */
	public SweepQueueAction(boolean deferralType, Id batchId, int deferSeconds, String reasonCode)
	{
		// validate the arguments (this is for deferral)
		ExtUtil._assert(deferralType, "deferralType == true");
		
		actionType = UpdateAction;
		this.batchId = batchId;
		byBatchId = true;
		// A non-null deferralSeconds alone marks a deferral batch, including a value of 0.
		// getBatchDeferralSeconds returns 0 both for a failure batch and for a 0-second deferral;
		// use isDeferralBatch to tell them apart.
		deferralSeconds = Integer.valueOf(deferSeconds);
		// The deferral constructor defaults a null reason to "Deferred", unlike the failure
		// constructor.
		this.reasonCode = (reasonCode==null ? "Deferred" : reasonCode);
	}
	
	//==================================================================================================================
	// PUBLIC METHODS

	/**
	 * Add a new object to the collection of objects being deleted.
	 */
	public void add(Id objectId)
	{
		// Per-object items may only be added when byBatchId is false; otherwise E_FAILED is
		// thrown. The order of add calls defines the actionIndex used by the getters.
		_assert(byBatchId==false, "byBatchId == false (add)");
        ActionItem item = new ActionItem(objectId);
		actions.add(item);
	}
	
	/**
	 * Add a new object to the collection of objects being deferred.
	 */
	public void add(Id objectId, String reasonCode, boolean disableRetry, long heldUntilSeconds)
	{
		_assert(byBatchId==false, "byBatchId == false (add)");
        // reasonCode is stored as given, so it may be null here, unlike in the batch constructors.
        ActionItem item = new ActionItem(objectId, reasonCode, disableRetry, heldUntilSeconds);
		actions.add(item);
	}
	
	/**
	 * Add a new object to the collection of objects being deferred.  This deferral is 
	 * created so the QueueProcessor should completely ignore the object until the defer
	 * time has been reached.  The sweep expects that the object and any sweep internal
	 * data will be secured (in a public transaction) before the call to the SweepFramework's
	 * BatchUpdate returns.  One way to do this is to use the UpdateAndReturnSessionToExecutor.
	 * 
	 * @param objectId  the public guid of the engine object to be deferred
	 * @param deferralSeconds  the number of seconds to wait
	 * @param deferralData  data that can be used to restart the work on the object - may be null
	 */
	public void add(Id objectId, int deferralSeconds, byte[] deferralData)
	{
		_assert(byBatchId==false, "byBatchId == false (add)");
        
        // For deferral items the deferral seconds are kept in heldUntilSeconds, so
        // getHeldUntilSeconds returns the relative count as passed, e.g. 300.
        ActionItem item = new ActionItem(objectId, deferralSeconds, deferralData);
		actions.add(item);
	}
	
	/**
	 * Returns a boolean indicating whether this is a delete action or not.
	 */
	public boolean isDeleteAction()
	{
		return (actionType==DeleteAction);
	}
	
	/**
	 * Returns a boolean indicating whether this is an update action or not.
	 */
	public boolean isUpdateAction()
	{
		return (actionType==UpdateAction);
	}
	
	/**
	 * Returns the batch id.
	 */
	public Id getBatchId()
	{
		return batchId;
	}
	
	/**
	 * Returns a boolean indicating whether we are executing at the batch
	 * level or are specifying the individual objects.
	 */
	public boolean getByBatchId()
	{
		return byBatchId;
	}
	
	/**
	 * only valid when isUpdateAction() is true, 
	 * this returns the reason code that identifies the reason for this update
	 */
	public String getBatchReasonCode()
	{
		return this.reasonCode;
	}
	
	/**
	 * only valid when isUpdateAction() is true, 
	 * this returns updated failure count - describes how many times this object failed sweep processing
	 */
	public int getSweepFailureCount()
	{
		return this.failureCount;
	}
	
	/**
	 * Returns the number of objects identified in this instance.
	 */
	public int getActionCount()
	{
		return actions.size();
	}
	
	/**
	 * Returns the number of seconds, only non-zero when this is a deferral batch.
	 */
	public int getBatchDeferralSeconds()
	{
		// The Integer is unboxed. A missing value reads as 0.
		return (deferralSeconds==null ? 0 : deferralSeconds);
	}
	
	/**
	 * Returns true if this is a true deferral batch, when false it is most likely a failure / retry batch. 
	 */
	public boolean isDeferralBatch()
	{
		if (deferralSeconds!=null)
			return true;
		return false;
	}
	
	/**
	 * Returns the object id.
	 */
	public Id getObjectId(int actionIndex)
	{
		// Valid indices run from 0 to getActionCount()-1. An index out of range throws E_FAILED
		// instead of an index exception.
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getObjectId)");
		// LinkedList.get walks the list, so each lookup costs time proportional to the index.
		ActionItem item = (ActionItem) actions.get(actionIndex);
		return item.getObjectId();
	}
	
	/**
	 * Whether or not objectId(actionIndex) should be processed.  
	 * Only valid when isUpdateAction() is false.
	 */
	public boolean getIsDeferral(int actionIndex)
	{
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getIsDeferral)");
        ActionItem item = (ActionItem) actions.get(actionIndex);
		// This is true only for items added through add(Id, int, byte[]).
		return item.isDeferral();
	}
	
	/**
	 * Returns the value of the sweepReasonCode.  Only valid when isUpdateAction() is true.
	 */
	public String getReasonCode(int actionIndex)
	{
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getReasonCode)");
        ActionItem item = (ActionItem) actions.get(actionIndex);
		// This is null for items added by add(Id) or by the deferral add.
		return item.getReasonCode();
	}

	/**
	 * Returns the value of the disableRetryFlag.  Only valid when isUpdateAction() is true.
	 */
	public boolean getDisableRetryFlag(int actionIndex)
	{
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getReasonCode)");
        ActionItem item = (ActionItem) actions.get(actionIndex);
		return item.getDisableRetry();
	}
	
	/**
	 * The QueueProcessor should completely ignore the object until the defer
     * time has been reached.  The sweep expects that the object and any sweep internal
     * data will be secured (in a public transaction) before the call to the SweepFramework's
     * BatchUpdate returns.  One way to do this is to use the UpdateAndReturnSessionToExecutor
     * callback.  
	 * 
	 * Only valid when getIsDeferral(actionIndex) is true.
	 */
	public long getHeldUntilSeconds(int actionIndex)
	{
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getReasonCode)");
        ActionItem item = (ActionItem) actions.get(actionIndex);
		return item.getHeldUntilSeconds();
	}

	/**
	 * When the object has been deferred, this data can be used to restart a 
	 * sweep operation that was in progress when first deferred.  This may be
	 * null.
	 * 
	 * Only valid when getIsDeferral(actionIndex) is true.
	 */
	public byte[] getDeferralData(int actionIndex)
	{
		_assert(actionIndex >= 0 && actionIndex < actions.size(), "actionIndex >= 0 && actionIndex < actions.size() (getReasonCode)");
        ActionItem item = (ActionItem) actions.get(actionIndex);
		return item.getDeferralData();
	}

	//==================================================================================================================
	// PRIVATE METHODS
	
	/**
	 * Throws EngineRuntimeException if the assertion isn't true
	 */
	protected void _assert(boolean v,String txt)
	{
		if (!v)
		{
			logger.error("Assertion [" + txt + "] is not true, throwing an E_FAILED exception");
			// The assertion text goes only to the log. The exception carries nothing but E_FAILED.
			throw new EngineRuntimeException(ExceptionCode.E_FAILED);
		}
	}
	
	//==================================================================================================================
	// NESTED CLASS
    private class ActionItem
    {
    	private Id objectId = null;
    	private String reasonCode = null;
    	private boolean disableRetry = false;
    	private long heldUntilSeconds = 0;
    	private boolean isDeferral = false;

    	/**
    	 * The array reference is kept as passed, so later changes by the caller are visible
    	 * through getDeferralData.
    	 */
    	private byte[] deferralData = null;
    	
    	public ActionItem(Id objectId)
    	{
    		this.objectId = objectId;
    	}
    	
    	public ActionItem(Id objectId, String reasonCode, boolean disableRetry, long heldUntilSeconds)
    	{
    		this.objectId = objectId;
    		this.reasonCode = reasonCode;
    		this.disableRetry = disableRetry;
    		this.heldUntilSeconds = heldUntilSeconds;
    	}
    	
    	public ActionItem(Id objectId, int deferralSeconds, byte[] deferralData)
    	{
    		this.objectId = objectId;
    		// The int deferral seconds widen to long. isDeferral is set only by this constructor.
    		this.heldUntilSeconds = deferralSeconds;
    		this.deferralData = deferralData;
    		isDeferral = true;
    	}
    	
    	public Id getObjectId() {
			return objectId;
		}
		public boolean isDeferral() {
			return isDeferral;
		}
		public String getReasonCode() {
			return reasonCode;
		}
		public boolean getDisableRetry() {
			return disableRetry;
		}
		public long getHeldUntilSeconds() {
			return heldUntilSeconds;
		}
		public byte[] getDeferralData() {
			return deferralData;
		}
    }
}
