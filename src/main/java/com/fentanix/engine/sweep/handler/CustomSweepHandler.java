package com.fentanix.engine.sweep.handler;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmCustomQueueSweep;
import com.fentanix.api.sweep.CmCustomSweepJob;
import com.fentanix.api.sweep.CmCustomSweepPolicy;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Handler for custom sweeps and custom sweep policies of class CmCustomQueueSweep, CmCustomSweepJob
 * and CmCustomSweepPolicy.
 */
public class CustomSweepHandler extends SweepHandlerBase
{
    private static Logger logger = Logger.getLogger(CustomSweepHandler.class, SubSystem.SweepFramework);
    
	/** Name of the method to call on a custom sweep action. */
	public static final String SWEEP_ACTION_PROCESS_METHOD = "onSweep";
	/** Name of the method to call to process a custom sweep job or policy. */
	public static final String SWEEP_ACTION_PROCESS_POLICY_METHOD = "onPolicySweep";
	/** Name of the handler method that returns the required query property names. */
	public static final String SWEEP_ACTION_GET_REQUIRED_METHOD = "getRequiredProperties";
	
	/**
	 * This is read once, when the class is loaded. Even when it is set, verbose per-item tracing
	 * also needs detail tracing to be enabled.
	 */
	private static boolean verboseTraceEnabled = ConfigValueLookup.getValueAsBoolean("SweepFramework.CustomHandlerVerboseTrace", false);
	
    /**
     * Returns list of property names for the query to query custom sweep jobs or sweep policies.  
     * The handler's 'getRequiredProperties' method is called to determine the required property names. 
     * Any property name returned from the 'getRequiredProperties' method will be removed from the query property name list if
     * the property does not exist for the class used to select objects for the sweep job or policy  - this will prevent
     * handler code written to handle IBannotations from exceptioning if it's accidentally used to process non-IBannotation
     * sweep items, for example.
     * <p>
     * If the handler returns null or throws an exception, the method falls back to the property names configured
     * for the sweep; it can return null, in which case no property names will be added to the search query.  
     * <p>
     * Configuration setting:
     * <pre>
     * SweepFramework.CustomQueryPropertyNames.{sweep job id}={name},{name},...
     * </pre>
     * @param policy An object of type CmCustomQueueSweep, CmCustomSweepJob, or CmCustomSweepPolicy. 
     * @return Names of properties which should be added to the query select list (for custom queue sweep, returns null).  
     * @see SweepHandlerInterface#getQueryPropertyNames(EngineObject)
     */
    @Override
    public String[] getQueryPropertyNames(EngineObject policy)
    {
    	// The detail-trace state is read once, at the start of the call, and reused for every
    	// trace check in the handler path.
    	boolean traceEnabled = logger.isDetailTraceEnabled();
    	
    	if (policy instanceof CmCustomQueueSweep)
    	{
    		// Queue sweep, no query select property names required.
    		return null;
    	}
    	
    	// Ask the handler for the property names.  The call can return null.  If it throws, catch (Exception) logs the
    	// exception and the code falls back to the configured property names.
    	try
    	{
    		// Any exception from the handler lookup or call, or from the SweepTarget lookup below,
    		// goes to the catch at the end of this try and falls back to the configured names.
    		String[] propertyNames = callHandlerGetRequired((IndependentObject)policy);    		
    		if (propertyNames != null)
    		{
          		if (traceEnabled)
        		{
        			StringBuffer buf = new StringBuffer();
        			for (int i=0; i<propertyNames.length; i++)
        			{
        				buf.append(propertyNames[i] + "|");
        			}
        			
        			logger.traceDetail( "handler returned required property names: " + buf.toString());
        		}
          		
          		///////////////
          		// Determine which of the property names are defined for the class of object we'll be checking, the 
          		// target policy sweep target class, just in case there is a mismatch between the property names a
          		// handler might expect and the class of object a policy will process.  This will at least prevent
          		// handler code written to process objects having IBannotations from exception when class is not an IBannotation,
          		// for example, for property names we can determine statically.
          		///////////////
				// Get target class...
				Property sweepTargetProp = policy.getProperties().get("SweepTarget");
				// The class used to select objects is read from the job or policy's SweepTarget
				// property. Its ClassInfo decides which names are kept.
				Id sweepTargetId = sweepTargetProp.getIdValue();
				
				// Retrieve ClassInfo from cache (or error trying)...
				ClassInfo classInfo = getObjectStoreCache().getClassInfo(sweepTargetId);
				
				LinkedList<String> validNames = new LinkedList<String>();
				
				// Check each property name to verify field definition for target class. 
				for (int i=0; i<propertyNames.length; i++)
				{
					// Determine if we have a field definition for this class.  If not, remove the requested property name.
					if ((classInfo.getPropertyInfoNoError(propertyNames[i]) == null) && (classInfo.getSubClassProperty(propertyNames[i]) == null))
					{
						if (traceEnabled)
		        		{
							logger.traceDetail( "property [" + propertyNames[i] + "] removed from sweep required properties list" );
		        		}
						continue;
					}
					
					// Valid property name...
					validNames.add(propertyNames[i]);					
				}
				
				// Some names were removed: return null if none remain, otherwise the reduced list...
				if (validNames.size() < propertyNames.length)
				{
					// If every name was dropped, null is returned rather than an empty array, so
					// no property names are added to the query.
					if (validNames.size() < 1)
					{
						return null;
					}
					
					// Return a valid list...
					propertyNames = new String[validNames.size()];
					for (int i=0; i<validNames.size(); i++)
					{
						propertyNames[i] = validNames.get(i);
					}
				}
				
				return propertyNames;
    		} 
    		else
    		{
    			// Handler returned no property names - fall through to the configured names
    			if (traceEnabled)
          		{
          			logger.traceDetail( "handler returned null for required property names, try JVM arguments" );
          		}
    		}
    	}
    	catch (Exception e)
    	{
    		// This call failed for some reason. Fall through to try JVM argument based names...
    		logger.error( "handler getRequiredProperties method threw an exception, try JVM arguments", e );
    		
    	}
    	
    	// Determine property names from the configuration settings.
		// If a setting does not exist or this logic fails, return null...
		String key = "SweepFramework.CustomQueryPropertyNames." + policy.getProperties().getIdValue("Id");
		String names = ConfigValueLookup.getValue(key, null);
		
		// A missing setting and an empty setting both mean no extra property names.
		if ( (names==null) || (names.length()<1) )
		{
			// No name set, return null
			return null;
		}
		
		// Parse for names requested...
		try
		{
	        // The names are not trimmed, so a space after a comma stays part of the next name. For
	        // example "A,B" gives {"A","B"}, and "A, B" gives {"A"," B"}.
	        String[] aNames = names.split(",");
	        
	        if (logger.isDetailTraceEnabled())
	        {
	        	logger.traceDetail("CustomSweepHandler.getQueryPropertyNames, names=" + names + ", name array contains " + aNames.length + " values, key=" + key);
	        }
	        
	        // String.split drops trailing empty strings, so a setting such as "," or ",," yields a
	        // zero-length array and ends up here.
	        if (aNames.length <= 0)
	        {
	        	return null;
	        }
	        
	        return aNames;
		}
		catch( Throwable t )
		{
	        logger.error("CustomSweepHandler.getQueryPropertyNames failed parsing names=" + names + ", key=" + key, t);
		}
		
		return null;
    }

    /**
     * Passes the candidate objects to the sweep action handler and collects the per-item results.
     * <p>
     * For custom sweep jobs and policies in preview mode the handler is not called; objects passing the filter are
     * marked as selected in preview mode.  Otherwise the candidates are filtered and the handler is called as the
     * owner of the job or policy.  For queue sweeps every candidate is passed to the handler.
     * <p>
     * Exceptions thrown by the handler are logged and their message is passed to each item's result.
     * @param policy A CmCustomQueueSweep, CmCustomSweepJob or CmCustomSweepPolicy object.
     * @param candidateObjects Array of custom queue sweep items or objects matching policy query criteria.
     * @return  One result for each candidate object.
     * @see SweepHandlerInterface#processObjects(EngineObject, IndependentlyPersistableObject[])
     */
    @Override
    public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject[] candidateObjects)
    {
    	int objectCount;

    	if (logger.isDetailTraceEnabled())
    	{
          logger.traceDetail("CustomSweepHandler.processObjects, policy=" + policy.getClassName() + ", id=" + policy.getProperties().getIdValue("Id")
                    + ", candidateObjects.length=" + candidateObjects.length);
    	}

    	if ( (policy instanceof CmCustomQueueSweep) ||    // Queue sweep
    	     (policy instanceof CmCustomSweepJob)   ||    // Custom batch job
    		 (policy instanceof CmCustomSweepPolicy)      // Custom policy
  		   )
    	{
    		// Class test ok
    	}
    	else
    	{
            logger.error("CustomSweepHandler only supports CmCustomQueueSweep, CmCustomSweepJob, and CmCustomSweepPolicy - unexpected class " + policy.getClassName() + " detected");
          // Any other class is rejected before any filtering or handler call takes place.
          throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
    	}

    	//============================================
    	// If sweeping a job or policy, check for preview mode...
    	//============================================
    	if ( (policy instanceof CmCustomSweepJob)  ||     // CustomJob
    		 (policy instanceof CmCustomSweepPolicy)      // Custom policy (subclass of CmSweepPolicy)
   		   )
    	{
    		int inPreviewModeStatus = getInPreviewModeStatus();
    		
    		// In preview mode, return without calling the handler
    		if (inPreviewModeStatus != SweepHandlerResult.PROCESSED)
    		{
    	    	if (logger.isDetailTraceEnabled())
    	    	{
    	            logger.traceDetail("Policy is in preview mode, handler will not be called");
    	    	}
    	    	
    	    	// Set items to 'selected' if they pass the filter.
    	    	SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);
    	    	String shortName = getOwnerShortName();
    	    	
    	    	for (int i=0; i<candidateObjects.length; i++)
    	    	{
    	    		if (filterObject(policy, candidateObjects[i]) == true)
    	    		{
    	    			// Only objects that pass the filter are marked. The rest keep the state
    	    			// they were allocated with.
    	    			results[i].set(inPreviewModeStatus, SELECTED_IN_PREVIEW_MODE_REASON, shortName);
    	    		}
    	    	}
    	    	
    	    	return results;
    		}
    	}
    	
		//================
    	// Fetch a sweep one way or another...
		//================
    	// POLICY: the sweep is taken from the policy's first sweep subscription
    	// OTHER : the object itself is the sweep
		CmSweep sweepObject = null;
    	CmSweepPolicy policyObject = null;
    	if (policy instanceof CmCustomSweepPolicy)
    	{
    		// Policy case
    		policyObject = (CmSweepPolicy)policy;
    		CmSweepRelationshipSet subscribers = ((CmSweepPolicy)policy).get_SweepSubscriptions();
        	Iterator<CmSweepRelationship> it = subscribers.iterator();
        	// Only the first sweep subscription is used. A policy with no subscriptions leaves
        	// sweepObject null, and that null is what the handler receives.
        	if (it.hasNext())
        	{
	    		CmSweepRelationship t = it.next();
	        	sweepObject = t.get_Sweep();
        	}
    	}
    	else
    	{
    		// Queue sweep or custom sweep job case
    		sweepObject = (CmSweep)policy;
    	}
    	
    	//=================================================
    	// Build the item array passed to the handler; the results are filled in
    	// from the items after the handler returns.
        //=================================================
    	SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);;
    	SweepActionHandler.SweepItem[] items = null;
    	// itemMap stays null for a queue sweep. The result collection below uses that null to tell
    	// the queue case from the job and policy case.
    	Object[] itemMap = null;	
        if (policy instanceof CmCustomQueueSweep)
        {
    		// Queue sweep: every candidate becomes a sweep item, no filtering
        	
        	// Setup the item array...
        	objectCount = candidateObjects.length;
        	items = new SweepActionHandler.SweepItem[objectCount];
        	for (int i=0; i<objectCount; i++)
        	{
        		CmAbstractQueueEntry entry = (CmAbstractQueueEntry)candidateObjects[i];
        		items[i] = new SweepItemImpl(entry, null);
        	}
        }
        else
        {
        	//================
        	// Filter the candidates and build sweep items for the selected ones.  If none are selected,
        	// we don't have to do anything.
    		//================        	
            String shortName = getOwnerShortName();

        	// Vars needed to filter, select, and transfer in the path: 
    	    objectCount = 0;     //Count of "selected" objects
        	// itemMap is indexed like candidateObjects, so slot i of itemMap, candidateObjects and
        	// results all refer to the same object. Rejected slots stay null.
        	itemMap = new Object[candidateObjects.length];  //List used to map valid items to target objects
        	
        	// Check filters vs. each item...
        	for (int i=0; i<candidateObjects.length; i++)
        	{
        		if (filterObject(policy, candidateObjects[i]) == true)
        		{
        			// Select the object...
        			IndependentlyPersistableObject entry = candidateObjects[i];
        			itemMap[i] = new SweepItemImpl(entry, shortName);            		
        			objectCount++;
        			
        			if (verboseTraceEnabled == true)
                	{
                		if (logger.isDetailTraceEnabled())
            	    	{
                    		logger.traceDetail("i=" + i + " passed filter, Id=" + candidateObjects[i].getProperties().getIdValue("Id"));
            	    	}
                	}
        		}
        		else
        		{
        			// Do not select the object; its result is left as allocated....
        			itemMap[i] = null;

        			if (verboseTraceEnabled == true)
                	{
                		if (logger.isDetailTraceEnabled())
            	    	{
                    		logger.traceDetail("i=" + i + " rejected by filter, Id=" + candidateObjects[i].getProperties().getIdValue("Id"));
            	    	}
                	}
        		}
        	} // End check filters for each item...
        	
        	// With nothing selected, the handler is not called, and every result keeps the state
        	// it was allocated with.
        	if (objectCount == 0)
        	{
    	    	if (logger.isDetailTraceEnabled())
    	    	{
    	    		// No objects selected - handler won't be called
    	            logger.traceDetail("all candidate objects removed by filering");
    	    	}
    	    	
    	    	return results;
        	}
        	
        	//	Convert selected items to a set of SweepItems...
        	int itemsIndex = 0;
        	items = new SweepActionHandler.SweepItem[objectCount];
        	for (int i=0; i<itemMap.length; i++)
        	{
        		if (itemMap[i] == null)
    			{
        			continue;  // Unselected, do not add to items array
    			}
        		
        		// Selected items keep their candidate order. For example, if candidates 0, 2 and 3
        		// pass the filter, items holds them in that order in positions 0 to 2.
        		items[itemsIndex++] = (SweepItemImpl)itemMap[i];
        	}
        	
        	// If this is true, something is wrong...
        	if (objectCount != itemsIndex)
        	{
                logger.error("CustomSweepHandler internal error - objectCount [" + objectCount + "] is expected to equal itemsIndex[" + itemsIndex + "]");
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        	}
        	
			if (verboseTraceEnabled == true)
        	{
        		if (logger.isDetailTraceEnabled())
    	    	{
		        	// Log the itemMapped version of the items array...
		        	for (int i=0; i<items.length; i++)
		        	{
		        		logger.traceDetail("items[" + i + "] " + items[i].getTarget().getProperties().getIdValue("Id"));
		        	}
    	    	}
        	}
        }
        
        
        ///////////////////////
        // Call the action handler...
        ///////////////////////
        String exceptionMessage = null;
        try
        {
            // Only jobs and policies run the handler as the owner. A queue sweep calls the handler
            // in the current call context, with a null policy.
            if ( (policy instanceof CmCustomSweepJob) || (policy instanceof CmCustomSweepPolicy) )
            {
                // Private finals (closures)...
                final com.fentanix.api.core.IndependentObject fPolicy = policyObject;
                final com.fentanix.api.core.IndependentObject fSweep = sweepObject;
                final SweepActionHandler.SweepItem[] fItems = items;

                // The handler runs under the job or policy owner's identity, via CallState.doAs.
                String principalName = getValidOwnerToImpersonate();
                
                // An exception thrown inside run() reaches the Throwable catch below. It is turned
                // into a message, not rethrown.
                CallState.doAs(principalName,
                    new java.security.PrivilegedExceptionAction<Object>()
                    {
                        @Override
                        public Object run()
                        {
                        	callActionHandler(fSweep, fPolicy, fItems);
                        	
                        	return null;
                        }
                    }
                );
            }
            else
            {
            	callActionHandler(sweepObject, policyObject, items);
            }
        }
        catch (Throwable t)
        {
			// Try to get the complete localized message...
			if (t.getLocalizedMessage() != null)
			{
				exceptionMessage = t.getLocalizedMessage();
			}
			else
			{
				if (t.getMessage() != null)
				{
					exceptionMessage = t.getMessage();
				}
				else
				{
					// Just go to toString and hope for the best...
					exceptionMessage = t.toString();
				}
			}
			
			// Append the nested cause exception, if it exists...
			Throwable cause = t.getCause();
			if (cause != null)
			{
				// The cause is appended to the message. For example, "Call failed" with an
				// IOException cause reading "disk" becomes "Call failed : java.io.IOException:
				// disk".
				exceptionMessage += " : " + cause.toString();
			}
        	
        	if (logger.isDetailTraceEnabled())
        	{
                logger.traceDetail("CustomSweepHandler callActionHandler threw exception, policy=" + policy.getClassName() + ", id=" + policy.getProperties().getIdValue("Id")
                        	+ " : " + exceptionMessage);
        	}
            logger.error("CustomSweepHandler exception, policy=" + policy.getClassName() + ", id=" 
                    + policy.getProperties().getIdValue("Id")+ ", message=" + exceptionMessage, t);
        }
        
        // Collect the results from the sweep items; itemMap is null for a queue sweep...
        if (itemMap == null)
        {
			///////////////////////////
            // Queue sweep - one item per candidate object.
        	///////////////////////////
        	
        	if (items.length != results.length)
        	{
                logger.error("CustomSweepHandler internal error - items.length [" + items.length + "] is expected to equal results.length[" + results.length + "]");
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        	}

        	// Get the result of each queue entry...
        	for (int i=0; i<items.length; i++)
        	{
        		((SweepItemImpl)items[i]).getResult(results[i], exceptionMessage);
        	}
        }
        else
        {
        	// Job or policy - itemMap holds the sweep item for each selected candidate, null for rejected ones.
        	for (int i=0; i<itemMap.length; i++)
        	{
        		// A null entry was rejected by the filter, skip it...
        		if (itemMap[i] == null)
        		{
        			// A rejected candidate keeps its result exactly as allocated.
        			continue;
        		}
        		
        		// Get the result of the SweepItem entry
        		((SweepItemImpl)itemMap[i]).getResult(results[i], exceptionMessage);

    			if (verboseTraceEnabled == true)
            	{
            		if (logger.isDetailTraceEnabled())
        	    	{
                		logger.traceDetail("i[" + i + "] getResult for " + ((SweepItemImpl)itemMap[i]).getTarget().getProperties().getIdValue("Id") );
        	    	}
            	}
        	} // End get individual handler results
        }
        
        return results;
    }

    
    /**
     * Executed by processObjects to call the ActionHandler to do the actual work of the custom sweep.
     * <p>
     * Objects marked for deletion are force-loaded while the handler runs.
     * @param sweep Global custom sweep job or queue entry sweep object.
     * @param policy Sweep policy object or null if this is not a policy sweep.       
     * @param items Array of sweep items matching the selection criteria.
     */
    private void callActionHandler(com.fentanix.api.core.IndependentObject sweep, com.fentanix.api.core.IndependentObject policy, 
    		                       SweepActionHandler.SweepItem[] items)
    {
    	// Override the initiating user for the handler call.
    	String prevOverride = overrideInitiatingUser();
    	
    	// Force loading of objects marked for deletion while the handler runs...
        Id objectStoreId = getObjectStoreCache().getObjectStoreId();
    	// The call returns the previous force-load setting. The finally block puts that value
    	// back, so the caller's context is unchanged even if the handler throws.
    	boolean prevLoadMFD = CallState.getCallContext().setForceLoadMarkForDeleted(true);
    	
    	try
        {
        	Id actionId;
        	
	        // The policy's sweep action takes precedence over the sweep's
	        if (policy != null)
	        {
	            // When a policy is present, its SweepAction decides the handler and the sweep's
	            // SweepAction is ignored.
	            actionId = policy.getProperties().getIdValue("SweepAction");
	        }
	        else
	        {
	            actionId = sweep.getProperties().getIdValue("SweepAction");
	        }
	
        	// Call a sweep action handler to handle our sweep items, parameters depend on presence of policy...
          SweepActionHandler _handler = HandlerFactory.getHandler(SweepActionHandler.class, ActionCache.getAction(objectStoreId, actionId), objectStoreId);
	        // Queue sweeps and custom sweep jobs arrive here with a null policy and get onSweep.
	        // Only policy sweeps get onPolicySweep.
	        if (policy == null)
	        {
	        	_handler.onSweep((CmSweep)sweep, items);
	        }
	        else
	        {
	        	_handler.onPolicySweep((CmSweep)sweep, (CmSweepPolicy)policy, items);
	        }
        }
        finally
        {
        	// Restore the previous initiating user override and ForceLoadMarkForDeleted...
        	resetOverrideInitiatingUser(prevOverride);
        	// The restore happens in finally after the user override is reset, on both the normal
        	// path and the exception path.
        	CallState.getCallContext().setForceLoadMarkForDeleted(prevLoadMFD);
        }
    }
    
    /**
     * Executed by getQueryPropertyNames to call the ActionHandler to obtain the required property names for the 
     * object being processed by a custom sweep job or policy.
     * @param policy Custom sweep job or sweep policy object.       
     * @return the String array returned by the handler's getRequiredProperties method.
     */
    private String[] callHandlerGetRequired(com.fentanix.api.core.IndependentObject policy)
    {
    	// Override the initiating user for the handler call.
    	String prevOverride = overrideInitiatingUser();
    	
    	try
        {     	
	        // Look up the sweep action handler configured on the job or policy
	        Id objectStoreId = getObjectStoreCache().getObjectStoreId();
	        Id actionId = policy.getProperties().getIdValue("SweepAction");
	        
	        SweepActionHandler _handler = HandlerFactory.getHandler(SweepActionHandler.class, ActionCache.getAction(objectStoreId, actionId), objectStoreId);

          // The handler may return null. The caller treats null as "use the configured names".
          return _handler.getRequiredProperties();
        }
        finally
        {
        	// Restore the previous initiating user override...
        	resetOverrideInitiatingUser(prevOverride);
        }
    }
}
