package com.fentanix.engine.security;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.PermissionRetriever;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.retrieve.SelectedProperty;

/**
 * Security state for one securable: its object store, class, security ID, propagation type, and
 * the AccessManager that answers access questions. After either constructor, accessManager is
 * non-null.
 */
public class ActiveSecurity 
{
    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////
    Id                      securityId;                 // my security ID, if it is a securable object.
    /**
     * Set by both constructors. It locates the ObjectStoreCache and, lazily, the DBContext.
     */
    Id						objectStoreId;
    Id                      classId;                    // Object's Class ID
    /**
     * Stays null until setFilteredAccess is called. While null, getFilteredAccess falls back to
     * the effective access.
     */
    Integer                 filterAccess;               // value of FilteredAccess
    boolean                 isReservation = false;      // true of import reservation
    boolean                 freezeProperties = false;   // true for import reservations
    SecurityPropagation     propagationType = SecurityPropagation.PROPAGATION_NONE;
                                                        // The type of security on the class
    DBContext               dbContext;                  // Cache reference to DBContext
    /**
     * If this is still null when init runs with a non-zero security ID, the descriptor is loaded
     * from the database and kept here.
     */
    SecurityDescriptor		instanceSD;

    // applied markings kept on the object itself when it fully proxies its security
    AppliedMarkings		appliedMarkingsForObjWithFullProxy = null;
    /**
     * Under a full proxy this holds the AccessManager that SecurityServer returned for the proxy,
     * not one built for this object.
     */
    AccessManager           accessManager = null;
    
    private static final long serialVersionUID = -3953796360367435819L;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an authorization context with the given securableId,
     * and optionally users or AOIs to process.
     * @param securableId The CompactObjectId of the securable for which
     * this object is to be created.
     * @param secId The objects security ID.
     * @param securityProxies The CompactObjectIds of AOIs or other 
     * securables to use to determine access rights.
     * @param secPropagationType The type of security on the class.
     * @param appMarkings contains the AppliedMarkings of the object or an empty AppliedMarkings if none.
     * @param dbContext The database context to be used for all dbContext
     * requests.
     * @param instanceSD The security descriptor to be used if it is known prior.
     */
    public ActiveSecurity(
        CompactObjectId         securableId,
        Id                      secId,
        CompactObjectId[]       securityProxies,
        SecurityPropagation     secPropagationType,
        AppliedMarkings			appMarkings,
        DBContext               dbContext,
        SecurityDescriptor      instanceSD)
    {
        // These fields must be set before init. init reads securityId, propagationType and
        // instanceSD, and reaches objectStoreId and classId through getDBContext and
        // getObjectStoreCache.
        this.securityId = secId;
        this.propagationType = secPropagationType;
        objectStoreId = securableId.getObjectStoreId();
        classId = securableId.getClassId();
        this.dbContext = dbContext;
        this.instanceSD = instanceSD;
        init(securableId, appMarkings, securityProxies);

    }

    /**
     * Builds from descriptors already in hand, without init. securityId stays null,
     * propagationType stays PROPAGATION_NONE, and dbContext is resolved lazily on first use.
     */
    public ActiveSecurity(ObjectReferenceBase securableId, SecurityDescriptor sd, MarkingsDescriptor md)
    {
    	CompactObjectId coid = new CompactObjectId(securableId);
    	accessManager = new AccessManager(coid);
    	accessManager.setSecurityDescriptor(sd);
    	accessManager.setMarkingsDescritor(md);
    	objectStoreId = coid.getObjectStoreId();
    	classId = coid.getClassId();
    }

    /**
     * Indicates whether we have access to connect to the ObjectStore in 
     * which the securable resides.
     * @return true if the caller as Connect access to the ObjectStore
     */
    public boolean hasConnectAccess()
    {
        return SecurityServer.hasConnectAccess(objectStoreId);
    }

    /**
     * Indicates whether the current ActiveSecurity represents a Reservation
     * checkout object.
     * @return true if it does.
     */
    public boolean isReservation() {
        return isReservation;
    }
    
    /**
     * Sets whether this securable represents a reservation.
     * @param isRes true if the securable represents a reservation.
     */
    public void setIsReservation(boolean isRes) {
        isReservation = isRes;
    }

    /**
     * Indicates whether this client should attempt to freeze properties.
     * This controls whether the client receives a frozen property set.
     * For Reservations, this should be true.
     * @return true if property freezing should be attempted
     */
    public boolean freezeProperties() {
        return freezeProperties;
    }

    /**
     * Controls whether property freezing is enabled.
     * @param freezeProps true if property freezing should be enabled.
     */
    public void setFreezeProperties(boolean freezeProps) {
        freezeProperties = freezeProps;
    }

    public AccessManager getAccessManager()
    {
        return accessManager;
    }

    /**
     * get local referece to ObjectStoreCache
     * @return ObjectStoreCache
     */
    ObjectStoreCache getObjectStoreCache() {
        return ObjectStoreCache.getObjectStoreCache(objectStoreId);
    }

    /**
     * Retrieves the owner name of this object's security descriptor, or the
     * security ID if no security descriptor is set.
     * @return The owner of this object.
     */
    public String getOwner() {
        // The security ID string is only the fallback. When a descriptor is present, its owner
        // decides, and a null owner gives null rather than the ID.
        String val = securityId != null ? securityId.toString() : null;
        if(accessManager.getSecurityDescriptor() != null){
            if(accessManager.getSecurityDescriptor().getOwner()==null){
                val = null;
            }else{
                val = SecurityProvider.getPrincipalName(accessManager.getSecurityDescriptor().getOwner(), true);
            }

        }
        
        return val;
    }
    public Id getSecurityId() {
        return securityId;
    }

    SecurityDescriptor getDefaultInstanceSecurity()
    {
        ObjectStoreCache osc = getObjectStoreCache();
        // A missing cache, class info or cache entry gives null here, not an exception. init turns
        // that null into an error.
        ClassInfo ci = (osc != null) ? osc.getClassInfo(classId) : null;
        SDCacheEntry sdce = null;
        if(ci != null) {
        	DBContext dbContext = this.getDBContext();
            sdce = SecurityServer.loadSecDescNoException(dbContext, ci.getDefaultInstanceSecurityId());
        }
        return (sdce != null) ? sdce.getSecurityDescriptor() : null;
    }
    
    /**
     * Retrieves the database context for this active object.
     * @return DBContext for this object.
     */
    DBContext getDBContext() 
    {
        // The first call takes the context for this object store from the current call and caches
        // it for the life of this object.
        if (dbContext == null) {
            this.dbContext = CallState.getCallContext().getDBContext(objectStoreId);
        }
        return this.dbContext;
    }

    /**
     * @return the propagationType
     */
    public SecurityPropagation getPropagationType()
    {
        return propagationType;
    }

    /**
     * Check to see if the object has a proxy specified.
     * @return true if the object has a proxy (xxxxPROXY), false if it does not.
     */
    public boolean hasProxy() {
        // True for every type other than PROPAGATION_NONE, so PULL counts too. init resets the
        // type to NONE when a full proxy cannot be resolved.
        return propagationType != SecurityPropagation.PROPAGATION_NONE;
    }

    /**
     * Get the AppliedMarkings that are in force on this object.
     * @return the applied markings for the object
     */
    public AppliedMarkings getAppliedMarkings() {
        return accessManager.getMarkingsDescriptor() != null ? accessManager.getMarkingsDescriptor().getAppliedMarkings():null;
    }

    /**
     * Get AppliedMarkings that are in force on this object by its own.
     * @return the applied markings for the object
     */
    public AppliedMarkings getObjectsAppliedMarkings() {
    	// The side field is consulted first. Otherwise this returns the access manager's markings,
    	// which under a full proxy are the proxy's.
    	AppliedMarkings result = appliedMarkingsForObjWithFullProxy;
    	if (result == null)
    	{
    		result = getAppliedMarkings();
    	}
    	
    	return result;
    }

    /**
     * Set the applied markings for an object.
     * @param appliedMarkings to set
     */
    public void setAppliedMarkings(AppliedMarkings appliedMarkings) {
    	// Under a full proxy the object's own markings are kept out of the access manager, since
    	// that manager came from the proxy.
    	if (getPropagationType() == SecurityPropagation.PROPAGATION_PROXY) {
    		appliedMarkingsForObjWithFullProxy = appliedMarkings;
    	}
    	else {
    		//if appliedMarkings is null or contains no marking values, reset markings descriptor to null
    		if (appliedMarkings == null || appliedMarkings.valueCount() == 0)
    		{
    			// Empty markings are held as a null descriptor, so getAppliedMarkings returns null
    			// rather than an empty set.
    			accessManager.setMarkingsDescritor(null);
    		}
    		else
    		{
    			accessManager.setMarkingsDescritor(new MarkingsDescriptor(appliedMarkings));
    		}
    	}
    }

    /**
     * Set the FilteredAccess value
     * @param filterdAccess the filter access to set
     */
    public void setFilteredAccess(int filterdAccess)
    {
        this.filterAccess = new Integer(filterdAccess);
    }

    /**
     * Get the FilteredAccess value for the operation needing the permission.  
     * @return AccessRights value with the bits in place that should
     * remain after applying filters.  Defaults to all bits when security checking
     * is disabled, or effective rights if no filter access has been set
     */
    public int getFilteredAccess() {
        // -1 has every bit set, so every mask test made on the result passes.
        if (CallState.getCallContext().isSecurityCheckingDisabled())
            return -1;
        // Once set, the filter value replaces the effective access entirely.
        return (this.filterAccess != null) ? this.filterAccess.intValue() 
                                  : accessManager.getEffectiveAccess();
    }

    public AccessPermissionList getPermissionsPropertyValue(RetrieverClassBase parent, 
            SelectedProperty sp, PropertyFilter filter, int recursionLevel) 
    {
        // With none of the three bits set, the result is an empty list. With only 0x20000 it is
        // read-only. For example, 0x20000 gives read-only, 0x60000 gives editable, and 0x10000
        // gives empty.
        final int access = getFilteredAccess();
        if ((access & 0x20000) != 0x20000
                && (access & 0x40000) != 0x40000
                && (access & 0x80000) != 0x80000) 
        {
            // none of the required access bits: return an empty permission list
            return new SubListImpl(AccessPermission.class);
        }
        
        // only the 0x20000 bit present: permissions are returned read-only
        boolean readOnly = (access & 0x40000) != 0x40000
                    && (access & 0x80000) != 0x80000;
        
        // Under a full proxy every permission is reported with source PROXY. Otherwise null leaves
        // the sources to the retriever.
        PermissionSource sourceOverRide = null;
        if (this.getPropagationType() == SecurityPropagation.PROPAGATION_PROXY)
        {
            sourceOverRide = PermissionSource.PROXY;
        }
        
        PermissionRetriever pr = new PermissionRetriever(parent, sp,
                accessManager.getEffectiveSecurityDescriptor(null), filter, recursionLevel);
        AccessPermissionList apl = pr.getAccessPermissionList(readOnly, sourceOverRide);
        
        return apl;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected Methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Initialize ActiveSecurity with either security proxies specified via the securityProxies parameter or 
     * proxies resulting form the propagationType parameter.
     * @param securableObjectId the ID of the securable from which this object is being accessed.
     * @param appliedMarkings specified applied markings (markings descriptor)
     * @param securityProxies an array of proxy object IDs or AOCs that may or may not be used when processing
     * partial security propagation types.
     */
    protected void init(CompactObjectId securableObjectId,
                         AppliedMarkings appliedMarkings,
                         CompactObjectId[] securityProxies)
    {
    	// A proxy is used only when exactly one is given and it is not the object itself. With
    	// zero or several, the type stays PROXY but the object gets its own access manager below.
    	if (propagationType == SecurityPropagation.PROPAGATION_PROXY) {
    		CompactObjectId securityProxy = securityProxies != null && securityProxies.length == 1 ? securityProxies[0] : null;

    	    if (securityProxy != null && !securityProxy.equals(securableObjectId)) {
    	        // If no security is found for the proxy, the type falls back to NONE and the
    	        // proxies are dropped, so the object's own security is built below.
    	        AccessManager proxyAM = SecurityServer.getObjectSecurity(securityProxy, SecurityPropagation.PROPAGATION_PROXY);
    	        
    	        if (proxyAM != null) {
    	            // use proxyAM as AccessManager and 
    	            // ignore any appliedMarking because proxied object's markings are used for processing
    	            accessManager = proxyAM;
    	        }
    	        else {
    	            // no proxyAM, reset to none
    	            securityProxies = null;
    	            propagationType = SecurityPropagation.PROPAGATION_NONE;
    	        }
    	    	
    	    }
        }
		
		// Reached for every non-proxy type, and for PROXY when no proxy manager was taken above.
		if (accessManager == null) {
        	// accessManager has not been initialized for full proxy
            // create new AccessManager
            accessManager = new AccessManager(securableObjectId);

            // check to see if this operation demands a proxied security policy
            if (propagationType == SecurityPropagation.PROPAGATION_PULL)
            {
                // we have a security policy that needs a proxy, if none is provided (and none found from above) throw an exception
                if ( securityProxies == null
                        || (securityProxies != null && securityProxies.length < 1) )
                {
                    // We have a policy demanding a proxy, but there have been no alternatives specified or found
                    throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_INHERITANCE, new Object[]{securableObjectId});
                }

                // indicate that we are a proxy chaining situation
    	        accessManager.setPartialProxies(securityProxies); 			
            }

            // only set markings descriptor if not empty marking (i.e. no applied markings)
            if ( appliedMarkings != null && appliedMarkings.valueCount() != 0 )
            {
            	accessManager.setMarkingsDescritor(new MarkingsDescriptor(appliedMarkings));

            }

        	// Id.ZERO_ID is treated the same as a null security ID, and both fall to the class
        	// default.
        	if (securityId != null && !(securityId.equals(Id.ZERO_ID)))
        	{
        		// A descriptor supplied to the constructor skips the database load.
        		if (instanceSD == null) {
        			SDCacheEntry sdce = SecurityServer.loadSecDesc(this.getDBContext(), securityId);
        			if (sdce == null) { 
        				// A security ID with no stored descriptor is an error here, unlike the
        				// no-exception load used for defaults.
        				throw new EngineRuntimeException(ExceptionCode.SECURITY_MISSING_SECURITY_ID, this.securityId);
        			}
        			instanceSD = sdce.getSecurityDescriptor();
        		}
        		accessManager.setSecurityDescriptor(instanceSD);
        	}
        	else
        	{
        		SecurityDescriptor defaultSD = getDefaultInstanceSecurity();
        		if (defaultSD == null) {
        			ObjectStoreCache osc = getObjectStoreCache();
        			ClassInfo ci = (osc != null) ? osc.getClassInfo(classId) : null;       			
    				// The message names the class when its info is available, otherwise the text
    				// "null".
    				throw new EngineRuntimeException(ExceptionCode.SECURITY_MISSING_DEFAULT_INSTANCE_SECURITY, 
    						ci != null ? ci.getSymbolicClassName() : "null");
        		}

                // The descriptor is built from the class default by createFromDefault rather than
                // set to the default directly.
                accessManager.setSecurityDescriptor(SecurityDescriptor.createFromDefault(defaultSD, null));
                
        	}
        }
    }

}
