package com.fentanix.engine.sweep.handler;

import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.IndependentPersister;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

/**
 *  
 * base class for sweep handlers
 * 
 */
public abstract class SweepHandlerBase implements SweepHandler
	{
	/**
	 * Handler tracing goes to the sweep framework subsystem.
	 */
	private static Logger logger = Logger.getLogger( SweepHandlerBase.class, SubSystem.SweepFramework );
	
	public static final String SELECTED_IN_PREVIEW_MODE_REASON = null;	// returned by sweep handlers when in preview mode
	
	// data fetched from the policy object, used to validate the object to guard against policy changes while running
	private Id instanceId = null;
	/**
	 * -1 until initialize runs; then it holds the policy's update sequence number, which
	 * validateIdentity compares against.
	 */
	private int usn = -1;
	private String filter = null;
	private SimpleNode whereClause = null;
	
	// values used to filter the target objects, set if present in the policy filter
	private String[] filterPropertyNames = null;	// property names to fetch from target objects
	
	// additional context from the factory
	private ObjectStoreCache osc = null;
	private Boolean includeSubclasses = null;
	private ClassInfo sweepTargetCi = null;	// the class info of the sweep target
	private String overrideInitiatingUser = null; // the string cached for override initiator user
	private String policyClass = null;	// name of policy class
	private String policyOwner = null;	// owner of the policy, used to authenticate for actions on target objects
	/**
	 * The values match SweepHandlerResult: 1 is PROCESSED, 4 is
	 * SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE and 5 is SELECTED_IN_PREVIEW_MODE.
	 */
	private int inPreviewModeStatus;
	private String policyKey = null;	// unique string identifying the policy instance in the handler cache
	private int cacheEpochId = -1;		// the epoch identifying the obj store cache
		
	// retryable exceptions - implemented here, of general utility
	private static HashMap<String,ExceptionCode> exceptionsToRetry;
    /**
     * Codes are keyed by getKey(), so an ExceptionCode matches here by key and not by instance.
     */
    static
    	{
    	exceptionsToRetry = new HashMap<String,ExceptionCode>();
    	exceptionsToRetry.put( ExceptionCode.E_DEADLOCK_ERROR.getKey(), ExceptionCode.E_DEADLOCK_ERROR );
    	exceptionsToRetry.put( ExceptionCode.DB_CONNECTION_REESTABLISHED.getKey(), ExceptionCode.DB_CONNECTION_REESTABLISHED );
    	exceptionsToRetry.put( ExceptionCode.METADATA_STALE_CACHE.getKey(), ExceptionCode.METADATA_STALE_CACHE );
    	exceptionsToRetry.put( ExceptionCode.E_OBJECT_MODIFIED.getKey(), ExceptionCode.E_OBJECT_MODIFIED );
    	exceptionsToRetry.put( ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN.getKey(), ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN );	
    	};
	
    /**
     * A null code throws NullPointerException. Only the five codes registered above count as
     * retryable.
     */
    protected static boolean isRetryable( ExceptionCode ec )
		{
		return exceptionsToRetry.get( ec.getKey() ) != null;
		}
	
	public String[] getQueryPropertyNames( EngineObject policy )
		{
		// default is to return no properties, derived classes override when policy has property filter for target 
		// returns null if there are no property names
		return null;
		}
	
	// semaphore for accessing the handler, default is null, meaning no semaphore required
	public SweepHandlerSemaphore getHandlerSemaphore()
		{ return null; }
	
	// initialization that converts the raw input data from policy for use in filtering and processing targets
	public void initialize( int epochId, String key, EngineObjectImpl policy, ObjectStoreCache osc )
		{
		// The epoch and key are kept so the caller can tell whether a cached handler still belongs
		// to this policy and cache generation.
		this.cacheEpochId = epochId;
		this.policyKey = key;
		this.osc = osc;
		this.instanceId = policy.getProperties().getIdValue( "Id" ); 
		// Captured once here. Any later update to the policy changes it, and validateIdentity then
		// rejects the policy.
		this.usn = policy.getUpdateSequenceNumber();
		this.policyOwner = policy.getProperties().getStringValue( "Owner" ); 
		
		// parse and save the filter expression if it is present in the policy
		Property propFilter = policy.getProperties().find( "FilterExpression" );
        if ( propFilter != null )
        	{        		
    		this.filter = propFilter.getStringValue();
    		// The property can be present with a null value. That is treated as no filter, so
    		// whereClause stays null.
    		if ( this.filter != null )
    			{    			
    			this.whereClause = FilterProcessor.parseFilter( this.filter );
    			}
            }
		
		// extract the policy class display name
		ClassInfo policyCi = osc.getClassInfo( policy.getClassName() );
		// This name is used both in the override user string and in the cannot-impersonate
		// exception.
		this.policyClass = policyCi.getEffectiveDisplayName().text;
		
		// prime the string used to override the initiating user
		String dispName = "";
		Property propDisplay = policy.getProperties().find( "DisplayName" );
        if ( propDisplay != null )
        	{        		
    		dispName = propDisplay.getStringValue();
            }
		// For example, class "Disposal Policy" with display name "Old" gives "[Disposal
		// Policy(Old)]". An absent DisplayName gives "[Disposal Policy()]".
		this.overrideInitiatingUser = "[" + this.policyClass + "(" + dispName + ")]";
		
		// set whether or not to include subclasses
		this.includeSubclasses = true;
        // Subclasses are included unless the policy explicitly carries IncludeSubclassesRequested.
        if ( policy.getProperties().isPropertyPresent( "IncludeSubclassesRequested" ) )
        	{
        	this.includeSubclasses = policy.getProperties().getBooleanValue( "IncludeSubclassesRequested" );
        	}
	
        // get and save and identify the sweep class
        Property sweepTargetProp = null;
        // SweepTarget may not be in the locally loaded properties, so it is fetched from the
        // server in that case.
        if ( ! policy.getProperties().isPropertyPresent( "SweepTarget" ) )
        	{
        	sweepTargetProp = (( IndependentObject )policy).fetchProperty(
        		"SweepTarget", null);
        	}
    	else
    		{
    		sweepTargetProp = policy.getProperties().get( "SweepTarget" );
    		}
        // A sweep target is required. The class info resolved here is what filterObject and
        // isSubClass compare against.
        Id sweepTargetId = sweepTargetProp.getIdValue();
        this.sweepTargetCi = osc.getClassInfo( sweepTargetId );
		
		// if there is a filter expression, create a processor to parse it and save property names
		if ( this.whereClause != null )
			{
			// now create the FilterProcessor, the filter and ObjectStoreCache are required 
			HashMap propertyNames = new HashMap();
			// This must come after sweepTargetCi and includeSubclasses are set, because the
			// processor resolves property names against the target class.
			FilterProcessor filterProcessor = new FilterProcessor( this.filter, this.osc, this.sweepTargetCi, this.includeSubclasses.booleanValue() );
			filterProcessor.getPropertyNamesFromParsedFilter( this.whereClause, propertyNames );
			
			if ( ! propertyNames.isEmpty() )	// note that filter may only specify class (no property names)
				{
				if ( logger.isDetailTraceEnabled() )	
					logger.traceDetail( "property names from filter expression: " + this.filter );
				
				// The map is used only as a set of names. The array order follows HashMap
				// iteration, not the order in the filter text.
				int items = propertyNames.keySet().size();
				this.filterPropertyNames = new String[items];

				Iterator it = propertyNames.keySet().iterator();
				for ( int ii = 0; it.hasNext(); ii++ )
					{
					this.filterPropertyNames[ii] = (String)it.next();
					if ( logger.isDetailTraceEnabled() )		
						logger.traceDetail( filterPropertyNames[ii] );
					}
				}
			else
				{
				if ( logger.isDetailTraceEnabled() )	
					logger.traceDetail( "no property names extracted from filter expression: " + this.filter );
				}
			}

		// check if in preview mode
		inPreviewModeStatus = SweepHandlerResult.PROCESSED;
		
		// initialize SweepMode with the default mode
		SweepMode sweepMode = SweepMode.SWEEP_MODE_NORMAL;
		
		// since each derived class of CmSweepJob and CmSweepPolicy defined get_SweepMode, check for both
		if (policy instanceof CmSweepPolicy)
			{
			CmSweepPolicy csp = (CmSweepPolicy) policy;
			sweepMode = csp.get_SweepMode();
			}
		else if (policy instanceof CmSweepJob)
			{
			CmSweepJob csj = (CmSweepJob) policy;
			sweepMode = csj.get_SweepMode();
			}

		// if we found the policy set to the preview mode, update the value
		if (sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW))
			{
			// Only CmSweepPolicy and CmSweepJob carry a mode. Any other policy type keeps status 1
			// (normal processing).
			inPreviewModeStatus = SweepHandlerResult.SELECTED_IN_PREVIEW_MODE;
			
			if ( logger.isDetailTraceEnabled() )	
				logger.traceDetail( "sweep in preview mode, no updates will occur: " + policy.getObjectId() );
			}
		else if (sweepMode.equals(SweepMode.SWEEP_MODE_PREVIEW_COUNTERS_ONLY))
			{
			inPreviewModeStatus = SweepHandlerResult.SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE;
			
			if ( logger.isDetailTraceEnabled() )	
				logger.traceDetail( "sweep in counters only preview mode, no updates will occur: " + policy.getObjectId() );
			}
		}
		
	// establish authentication identity to perform actions (invoked just before handler invocation)
	public void setIdentity( EngineObjectImpl policy )
		{
		// default is to do nothing, derived classes override
		}
	
	// check the identity of the policy
	public void validateIdentity( EngineObjectImpl policy, String policyKey )
		{
		// Every check here guards against the policy changing after initialize. Any mismatch fails
		// with E_UNEXPECTED. A null policyKey throws NullPointerException.
		if ( policyKey.compareTo( this.policyKey ) != 0 )
			{
			logger.error( "SweepHandlerBase.validateIdentity invalid policy key " + policyKey + ", expected " + this.policyKey );
			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED ); 
			}
		
		if ( ! policy.getProperties().getIdValue( "Id" ).equals( this.instanceId ) )
			{
			logger.error( "SweepHandlerBase.validateIdentity invalid instance id " + policy.getProperties().getIdValue( "Id" ).toString() + ", expected " + this.instanceId.toString() );
			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED ); 
			}

		if ( policy.getUpdateSequenceNumber().intValue() != this.usn )
			{
			logger.error( "SweepHandlerBase.validateIdentity invalid UpdateSequenceNumber " + policy.getUpdateSequenceNumber() + ", expected " + this.usn );
			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED ); 
			}

		// The filter is compared only if FilterExpression is loaded on the passed policy;
		// otherwise this check is skipped.
		if ( policy.getProperties().isPropertyPresent( "FilterExpression" ) )
			{
			String f = policy.getProperties().getStringValue( "FilterExpression" );
			
			if ( f != null && this.filter != null )
				{
				if ( f.compareTo( this.filter ) != 0 )
					{
					logger.error( "SweepHandlerBase.validateIdentity invalid FILTER_EXPRESSION " + f + ", expected " + this.filter );
					throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
					}
				}
			else if ( (f == null && this.filter != null) || (f != null && this.filter == null) )
				{
				logger.error( "SweepHandlerBase.validateIdentity invalid (null) FILTER_EXPRESSION " + f + ", expected " + this.filter );
				throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
				}
			}
		}
	
	public String getPolicyKey()
		{ return policyKey; }
	
	public int getCacheEpochId()
		{ return cacheEpochId; }
	
	public Id getInstanceId()
		{ return this.instanceId; }
	
	public String[] getFilterPropertyNames()
		{ return this.filterPropertyNames; }

	protected ObjectStoreCache getObjectStoreCache()
		{ return this.osc; }
	
	protected ClassInfo getTargetClassInfo()
		{ return this.sweepTargetCi; }
	
	protected String getOwner()
		{ return this.policyOwner; }
	
	/**
	 * Returns true when the candidate is of the target class (or a subclass, when included) and
	 * passes the filter. A policy that is null or not an IndependentObject throws
	 * E_INVALID_ARGUMENT.
	 */
	protected boolean filterObject( EngineObject policy, IndependentObject candidateObject )
		{
		boolean isCandidateObjectSelected = true;
		
		// handle in-line filtering
		if ( policy != null && policy instanceof IndependentObject )
			{
			// filter any object that is not an instance of the sweep target class, or subclass if such are included
			ClassInfo candidateObjectCi = this.osc.getClassInfo( candidateObject.getObjectReference().getClassIdentity() );
			// An exact class match is tested first. The superclass walk runs only when that fails
			// and subclasses are included.
			isCandidateObjectSelected = candidateObjectCi.getClassId().equals( sweepTargetCi.getClassId() );
			
			if ( ! isCandidateObjectSelected )
				{
				if ( this.includeSubclasses )
					{
					isCandidateObjectSelected = isSubClass( candidateObjectCi );
					}
				}

			// filter any object that does not satisfy the filter expression
			if ( this.filter != null && isCandidateObjectSelected )
				{
				// The processor is built with the candidate's own class info, so properties
				// defined only on a subclass still resolve.
				FilterProcessor processor = new FilterProcessor( this.filter, this.osc, candidateObjectCi );
				isCandidateObjectSelected = processor.evaluateFilter( this.whereClause, candidateObject );
				}
			}
		else
			{
			String msg = "The policy instance passed to SweepHandler is null or is an invalid type";
			logger.error( msg );
			throw new EngineRuntimeException( ExceptionCode.E_INVALID_ARGUMENT, msg );
			}

		return isCandidateObjectSelected;
		}
	
	protected void refreshForRetry( IndependentlyPersistableObjectImpl ipo )
		{
		// refresh with internals forced to load so that the object's complete internal state is available
		//
		// note: catch all ensuring that context is restored
		boolean prevForce = CallState.getCallContext().setForceLoadInternals( true );
		// The previous force-load setting is restored in finally, even when refresh throws, so the
		// call context is not left altered.
		try
			{
			ipo.refresh( IndependentPersister.getStaticPreloadFilter() );
			ipo.markAsPreloaded();			
			} 
		finally
			{
			CallState.getCallContext().setForceLoadInternals( prevForce );
			}
		}
	
	// set the context with override initiating user to use
	protected String overrideInitiatingUser()
		{
		// Returns the previous value. The caller must pass it to resetOverrideInitiatingUser to
		// restore the context.
		return CallState.getCallContext().setOverrideInitiatingUser( this.overrideInitiatingUser );
		}
	
	// reset the context to what is was on entry
	protected void resetOverrideInitiatingUser( String prevValue )
		{
		CallState.getCallContext().setOverrideInitiatingUser( prevValue );
		}
	
	/**
	 * Example: if C extends B and B extends target T, the walk checks C's super (B), then B's
	 * super (T), and returns true.
	 */
	private boolean isSubClass( ClassInfo candidateCi )
		{
		boolean isSub = false;
		
		ClassInfo rootClassInfo = this.osc.getRetrieverRootClass( sweepTargetCi );
		
		// use a brute-force walk up the super class chain until either we hit a super class that is the identity we are looking for
		//	or the root class is reached.  
		Id superClassId = null;
		ClassInfo ci = candidateCi;
		while( true )
			{
			// count on candidate class being defined and in cache, if not the exception propagates to the caller and fails the candidate
			superClassId = ci.getSuperClassId();
			
			// The target is tested before the root. A class whose direct super is the target is
			// found even when the target sits just under the root.
			if (  this.sweepTargetCi.getClassId().equals( superClassId ) )
				{
				isSub = true;
				break;
				}
			
			ci =  this.osc.getClassInfo( superClassId );
			// The walk stops once the retriever root is reached, so it cannot go above the
			// target's hierarchy root.
			if ( superClassId.equals( rootClassInfo.getClassId() ))	// if the root is reached, then it is not a subclass
				{
				break;
				}
			}
		
		return isSub;
		}
	
	protected String getShortName( String distinguishedName )
		{ return SecurityProvider.getShortName( distinguishedName ); }
	
	protected int getInPreviewModeStatus()
		{ return this.inPreviewModeStatus; }
	
	/**
	 * A null user name is never impersonable.
	 */
	protected boolean canImpersonate( String userName )
		{ return userName != null ? SecurityProvider.canImpersonate( userName ) : false; }
	
	// methods to get user short name and impersonate as policy owner
	private String ownerShortName = null;
	protected String getOwnerShortName()
		{
		// The short name is looked up once and reused for the handler's lifetime.
		if ( this.ownerShortName == null )
			{
			this.ownerShortName = SecurityProvider.getShortName( this.policyOwner );
			}
		
		return this.ownerShortName;
		}
	
	private Boolean canImpersonateOwner = null;
	protected String getValidOwnerToImpersonate() 
		{
		// The impersonation check runs once per handler. The cached answer is reused even if
		// rights change later.
		if ( this.canImpersonateOwner == null )
			{
			this.canImpersonateOwner = canImpersonate( this.policyOwner );
			}
		
		if ( this.canImpersonateOwner )
			return this.policyOwner;
		
		// An owner that cannot be impersonated fails with E_NOT_SUPPORTED rather than returning
		// null.
		throw getCannotImpersonateException();
		}
	// retry settings, configurable
    protected static final int RETRY_INTERVAL = ConfigValueLookup.getValueAsInt("RetryInterval",100);
    /**
     * Defaults of 100 and 5 apply when these settings are not configured. Both are read once, at
     * class load.
     */
    protected static final int MAXIMUM_RETRY = ConfigValueLookup.getValueAsInt("MaximumRetry",5);
	
	protected EngineRuntimeException getCannotImpersonateException() {
		return   new EngineRuntimeException( ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_SWEEP_ACTION_OWNER_INVALID, new Object[] {this.policyClass, this.instanceId} );
	}
	} // end class SweepHandlerBase

// end of file
