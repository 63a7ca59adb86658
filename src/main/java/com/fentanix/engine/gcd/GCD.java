package com.fentanix.engine.gcd;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.util.EngineToApiInjecter;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.transaction.UserTransaction;

/**
 * Contains functions related to the GCD.
 */
public class GCD
{
    private static final Logger logger = Logger.getLogger(GCD.class, SubSystem.GCD);

    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Both wait settings are in milliseconds and are read once, when the class loads.
     */
    static final int commitWaitInterval = ConfigValueLookup.getValueAsInt(
            "com.fentanix.engine.gcd.commitWaitIntervalMs", 100);

    static final int commitWaitTotal = ConfigValueLookup.getValueAsInt(
            "com.fentanix.engine.gcd.commitWaitTotalMs", 1000);

    /** When passed to getObject, indicates that protected items are permitted. */
    static public final int FLAG_INCLUDE_PROTECTED = 1;

    /** When passed to getObject, indicates that deleted items are permitted. */
    static public final int FLAG_INCLUDE_DELETED = 16;

    protected static final int CACHE_TTL_DEFAULT = 30;

    private static final String lockTimeoutPropertyName = "com.fentanix.gcd.loadLockTimeout";
    /**
     * Milliseconds to wait for the load lock in getCurrentVersion before reloading without it.
     */
    private static final int loadLockTimeout = ConfigValueLookup.getValueAsInt(
            lockTimeoutPropertyName, 10000);

    private static final String yes = "Yes";
    private static final String no  = "No";

    /**
     * Loads the GCD state of the given domain context if it has not been loaded yet,
     * and returns whether it is loaded.  The GCD context of the domain context
     * must already be initialized.
     */
    public static boolean startup (DomainContext ctx)
    {
        // The GCD is loaded only once per GCD context. Later calls just report the stored state
        // and skip the topology check.
        boolean isLoaded = false;
        GCDContext gcdCtx = ctx.getGCDContext();
        if(gcdCtx == null) {
            throw new EngineRuntimeException(ExceptionCode.GCD_UNEXPECTED_STATE, null, ExceptionContext.GCD_CONTEXT_NOT_INITIALIZED, null);
        }

        isLoaded = gcdCtx.isLoaded();
        if(!isLoaded)
        {
            isLoaded = captureGCDState(gcdCtx);

            // We also want to verify and create any Server Instance topology objects
            // needed for tracking application spaces at this stage.
            if(isLoaded && !ctx.isTenant()) {
                // only check topology objects in the master domain
                // presumably the program objects in the tenants will be updated "in synch"
                checkTopologyObjects();
            }
        }

        return isLoaded;
    }

    /**
     * Check for existence of domain tables within the domain database
     */
    private static boolean captureGCDState(GCDContext gcdCtx)
    {
        boolean isLoaded = false;
        boolean isAvailable = false;
        String name = null;

        try
        {
            GCDObject domain = getTop();
            int gcdType = domain.getIntegerValue(GCDAttributeId.DOMAIN_TYPE, 0, 0);
            DomainContext domCtx = gcdCtx.getDomainContext();

            // A stored domain type that differs from this context's type is not one of the two
            // codes swallowed below, so it always reaches the caller.
            if (domCtx.getDomainType().getValue() != gcdType)
            {
                throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_INVALID_DOMAIN_TYPE, new Object[]{gcdType});
            }

            // The domain object exists, so this domain has been loaded
            isLoaded = true;
            // A domain without an IS_AVAILABLE value counts as available.
            isAvailable = domain.getBooleanValue(GCDAttributeId.IS_AVAILABLE, 0, true);
            name = domain.getStringValue(GCDAttributeId.DOMAIN_NAME, 0);

            // set realm name for master domains - not needed for tenants
            if (! domCtx.isTenant()) 
            {
                domCtx.setRealmName(domain.getStringValue(GCDAttributeId.REALM_NAME, 0));
            }
        }
        catch (EngineRuntimeException e)
        {
            // ignore catches GCD_DOMAIN_DOES_NOT_EXIST and GCD_CANNOT_LOAD
            // anything else should be rethrown
            if (!(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST.equals(e.getExceptionCode()) ||
                  ExceptionCode.GCD_CANNOT_LOAD.equals(e.getExceptionCode())))
            {
                // GCD_DOMAIN_DOES_NOT_EXIST and GCD_CANNOT_LOAD leave the state as not loaded,
                // unavailable and unnamed, and the method returns false instead of throwing.
                throw e;
            }
        }

        // The state is recorded even on the swallowed failures. The API side is told the
        // availability in every case.
        gcdCtx.setState(isLoaded, isAvailable, name);
        EngineToApiInjecter.setDomainAvailable(gcdCtx.isAvailable());

        return isLoaded;
    }

    /**
     * Check if the domain is available.
     */
    public static boolean isDomainAvailable()
    {
        boolean isAvailable = getGCDContext().isAvailable();

        // if the domain exists and its availability currently marked as unavailable,
        // we should refresh the context and recheck it
        if (domainExists() && ! isAvailable) {
            // While the domain is marked unavailable, every call rereads the top object from the
            // GCD. A domain made available elsewhere is therefore noticed on the next check.
            captureGCDState(getGCDContext());
            isAvailable = getGCDContext().isAvailable(); // get potentially refreshed value
        }

        return isAvailable;
    }

    /**
     * Check if the domain exists.
     * The domain exists if the version tables are available.
     */
    public static boolean domainExists()
    {
        // See if there is a current state of available.  If not, simply return it.
        if (false == getGCDContext().isLoaded())
        {
            // No state.  Force a check.
            return captureGCDState(getGCDContext());
        }

        // Once loaded, existence is assumed without rereading the GCD.
        return true;
    }

    /**
     * Retrieve the current context info about the GCD, such as
     * the JDBC driver and the Server Instance Object names.
     */
    public static void getContextInfo(HashMap<String, String> startupContext)
    {
        // Availability is checked even when startupContext is null, so its refresh happens either
        // way.
        boolean isAvailable = GCD.isDomainAvailable();

        if (startupContext != null)
        {
            // Next we'll get the JDBC Driver Info.
            startupContext.put("JDBC Driver", System.getProperty("com.fentanix.gcd.jdbcdriverinfo"));
            if (isAvailable)
            {
                // put the current server instance, if known, at the top of the list
                StringBuffer sb = new StringBuffer();
                String siName = GCDHelper.getServerInstanceName();
                if (siName != null)
                {
                    sb.append(siName);
                }

                // and add the rest of the server instances
                sb.append(" {");
                List siList = GCD.getCollectionByType(0, GCDObjectType.SERVER_INSTANCE);
                for(int i=0; i<siList.size(); i++)
                {
                    GCDObject si = (GCDObject) siList.get(i);
                    if(si!=null)
                    {
                        if(i>0) sb.append(",");
                        sb.append(si.getStringValue(GCDAttributeId.NAME,0));
                    }
                }
                // Example value: with current instance "SI1" and stored instances SI1 and SI2, the
                // entry reads "SI1 {SI1,SI2}".
                sb.append("}");

                // tack the list of server instances onto the startup context
                startupContext.put("Server Instance{s}", sb.toString());

                // push P8 Domain name into context info
                startupContext.put("P8 Domain", getGCDContext().getName());

                // add information about master domain context: does it have any tenants?
                if (DomainContext.getCurrent().getDomainType().equals(DomainType.MASTER))
                {
                    List tList = GCD.getCollectionByType(0, GCDObjectType.TENANT);
                    startupContext.put("Has Tenants", (tList.size() > 0) ? yes : no);
                }
            }
        }
    }

    /**
     * Initializes the top (domain) object together with its children and
     * writes it as a new version.
     * 
     * This method will now be called on every domain: master and tenant.
     * TODO: separate logic below for master as compared to tenant
     */
    protected static void createTop(GCDObject top, String principalName, byte[] secDescriptor, boolean setAvailable)
    {
        DomainType domainType = DomainContext.getCurrent().getDomainType();

        String domainTypeString = "P8"; // neither master nor tenant
        if (domainType.equals(DomainType.MASTER)) domainTypeString = "master";
        else if (domainType.equals(DomainType.TENANT)) domainTypeString = "tenant";

        String domainName = GCDHelper.getName(top);
        if(logger.isModerateTraceEnabled())
            logger.traceModerate("Initializing " + domainTypeString + " " + GCDHelper.getTypeName(top) + " '" + domainName + "'");

        // set availability and security status of this top (domain) object
        if (null != secDescriptor && secDescriptor.length > 0)
        {
            // save the default security descriptor to the object
            top.putBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, secDescriptor);

            // setAvailable has effect only together with a non-empty descriptor. With a null or
            // empty descriptor, neither SECURITY_DESCRIPTOR nor IS_AVAILABLE is written.
            if (setAvailable)
            {
                // set to available
                logger.info("Initializing security on " + domainTypeString + " domain '" + domainName + "' ...");
                top.putBooleanValue(GCDAttributeId.IS_AVAILABLE, Boolean.TRUE);
            }
            else
            {
                // leave as unavailable
                logger.warn("Initializing default security on " + domainTypeString + " domain '" + domainName
                            + "'.  Only limited operations will be permitted.");
            }
        }

        // Set the flag bit to indicate that this is a container object
        long flags = top.getFlags();
        // validateObjectType reads this same bit as requiring the object's type to be unique
        // within its parent.
        flags = flags | 2L;
        top.setFlags(flags);

        manageSystemProperties(true, top, principalName);
        // A call context is required here. lockGCD creates a transient cache and fails with
        // E_INVALID_CONTEXT without one, and it also refuses to run in file fallback mode.
        lockGCD();

        // see if this GCD has been initialized
        GCDVersion lockedVer = null;
        // GCD_DOMAIN_DOES_NOT_EXIST means no version is stored yet. An empty transient cache then
        // replaces the one lockGCD created, and the version is read again. Any other failure
        // propagates.
        try
        {
            lockedVer = getVersion();
        }
        catch (EngineRuntimeException ere)
        {
            // "Domain does not exist" is the exception code we're looking for
            if(ere.getExceptionCode().equals(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST))
            {
                // The version doesn't exist; so set up the cache in a transitory state,
                // then retrieve the version
                createTransientCache(true);

                // This will initialize a new GCD on the fly
                lockedVer = getVersion();
            }
            else
            {
                // something unexpected happened -> rethrow
                throw ere;
            }
        }

        // get all of the objects to be added to the new _version
        Iterator iter = top.getChildren(true, true, true, null).iterator();
        // Each child gets new-object stamps before placement. Of the locked version only the epoch
        // is kept; the version written is built around top.
        while(iter.hasNext())
        {
            // for each object set the system properties and add it to the list
            GCDObject obj = (GCDObject) iter.next();
            manageSystemProperties(true, obj, principalName);
            addObjectNoLock(top, top, obj, principalName);
        }

        // save and commit state
        writeVersion(new GCDVersion(lockedVer.getEpoch(), top));
    }

    /**
     * Retrieve the Top (domain) object
     */
    public static GCDObject getTop()
    {
        return getVersion().getTop();
    }

    /**
     * Check if the specified object exists.
     */
    public static boolean objectExists(Id id)
    {
        GCDVersion ver = getVersion();
        boolean exists = ver.findObject(id) != null;

        // The second lookup may reload the version from persistence. This catches objects written
        // after the cached version was taken.
        if(!exists)
            exists = getCurrentVersion().findObject(id) != null;

        return exists;
    }

    /**
     * Get the specified object.
     */
    public static GCDObject getObject(long flags, Id id)
    {
        long t1 = System.currentTimeMillis();

        GCDVersion ver = getVersion();
        GCDObject obj = ver.findObject(id);

        // if the object wasn't found, check if they're requesting the GCD datastore id
        if (obj == null)
        {
            // This shortcut returns before the protected and deleted checks and before the
            // performance log below.
            if (GCDHelper.isGCDDataStore(id))
            {
                // If they're requesting the GCD datastore ID, we can use
                // the domain's top object -- it suffices to identify the datastore.
                obj = ver.getTop();
                return obj;
            }
        }

        // if the object wasn't found, check in the current (non-cached) version
        // or in the master domain if we're in a tenant
        if(obj == null)
        {
        	// check current domain context
        	DomainContext curCtx = DomainContext.getCurrent();

        	// if the user is currently in a tenant domain context, check the master too
        	// (if the object id is not found in the tenant)
        	if (curCtx.getDomainType().equals(DomainType.TENANT))
        	{
        		// The recursive lookup below runs with the master context current, so getVersion
        		// reads the master's GCD. The master is not a tenant, so the recursion stops
        		// there. An object it returns has already passed the protected and deleted checks
        		// with the same flags. In a tenant this block always returns or throws, so the
        		// fallback to the current version further down is reached only outside tenants.
        		try
        		{
        			// switch to master
        			DomainContext.setCurrent(DomainContext.getMaster());

        			// check master again for gcd object given this id
        			obj = getObject(flags, id);

        			// but if this is not the right kind of object, we need to throw an exception
        			if (obj != null)
        			{
        				// gather object info from GCD object
        				GCDObjectType objectType = obj.getObjectType();

        				// we can only use objects from the master if they are master objects:
        				//   * have the master-only flag set on their object type definition, or 
        				//   * are add-on objects
        				//
        				if (objectType.isMasterOnly() || objectType.equals(GCDObjectType.ADDON))
        				{
        					// we found it -- the finally block resets the domain context
        					if(logger.isDetailTraceEnabled())
        						logger.traceDetail("GCD.getObject: Found object " + GCDHelper.getTypeName(obj) + " '" +
        								GCDHelper.getName(obj) + "' using pushed '" + curCtx.getSymbolicName() + "' domain context.");
        					return obj;
        				}
        			}

        			// ...else the object is not found
        			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{id});
        		}
        		finally
        		{
        			// push the old domain context back regardless of what happens
        			// when we're done, even if there are exceptions
        			DomainContext.setCurrent(curCtx);
        		}
        	}

        	// Unlike getVersion, getCurrentVersion may reload from persistence, so an object
        	// stored since the cache was filled can still be found.
        	ver = getCurrentVersion(); // current GCDVersion
        	obj = ver.findObject(id);  // look just once more for object
        	if(obj == null)
        		throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{id});
        }

        // ..but if the caller doesn't expect protected objects, throw an exception
        if ((flags & FLAG_INCLUDE_PROTECTED) == 0 && (obj.getFlags() & 1L) != 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, id);
        }

        // ..or, if the caller doesn't expect deleted objects, throw an exception
        if ((flags & FLAG_INCLUDE_DELETED) == 0 && (obj.getFlags() & 0x1000000L) != 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.GCD_DELETED_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{id});
        }

        // If enabled, log the call to the performance logger
        if (perfLogger.isIntLevelEnabled(4))
        {
	        // Elapsed time is logged only for lookups that pass every check. The datastore
	        // shortcut and all thrown paths skip it.
	        perfLogger.countIn(4, "GCD::getObject", System.currentTimeMillis() - t1, true);
        }
        return obj;
    }

    /**
     * Retrieve the collection of objects contained by the specified container.
     */
    public static List getCollection(long flags, Id parentId, GCDObjectType objType)
    {
        GCDVersion ver = getVersion();

        // find the object by id
        GCDObject obj = ver.findObject(parentId);

        // we need to have located the passed in container
        // there is really no choice but to throw an object not found exception
        if (null == obj)
        {  
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{parentId});
        }

        // protected and deleted objects are okay if the
        // flags say so
        boolean retrieveProtectedObjects = (flags & FLAG_INCLUDE_PROTECTED) != 0;
        boolean retrieveDeletedObjects = (flags & FLAG_INCLUDE_DELETED) != 0;

        return obj.getChildren(false, retrieveProtectedObjects, retrieveDeletedObjects, objType);
    }

    /**
     * Add the specified object.
     */
    public static Id addObject(Id parentId, GCDObject obj, String principalName)
    {
        boolean written = false;

        if(logger.isModerateTraceEnabled())
            logger.traceModerate("Creating " + GCDHelper.getTypeName(obj) + " '" + GCDHelper.getName(obj) + "' " + obj.getId());

        lockGCD();

        boolean performValidation = true;

        // writeVersion returns false when another writer advanced the epoch first. It then drops
        // the transient cache and relocks, so the next pass rereads the version and applies the
        // change to it again. Stamping runs only on the first pass, so the epoch is raised once
        // however many retries occur.
        while (! written)
        {
            GCDVersion lockedVer = getVersion();
            if(logger.isDetailTraceEnabled()) logger.traceDetail("addObject: locked version (" + lockedVer + ") epoch = " + lockedVer.getEpoch());
            GCDObject top = lockedVer.getTop();

            GCDObject parent = top.scanForObject(parentId);

            // we don't want to revalidate on a retry
            if (performValidation)
            {
                // Stamping comes before addObjectNoLock so that an object arriving without
                // OBJECT_ID gets one before validateUniqueNames requires it. On a retry the object
                // already carries its id and stamps, so only its placement is redone against the
                // newly locked version.
                manageSystemProperties(true, obj, principalName);
            }

            addObjectNoLock(top, parent, obj, principalName);

            if(parent.getObjectType().isCollection())
                parent.incrementEpoch();

            // save and commit state
            written = writeVersion(lockedVer);

            performValidation = false;
        }

        return obj.getId();
    }

    /**
     * Replace an existing object, or delete an existing object depending on the
     * value of deleteFlag.
     * @param deleteFlag if true, the object's delete flag will be set
     * @param preserveEpoch if true, the object's epoch will be left alone rather than incremented
     */
    private static void replaceOrDeleteObject(GCDObject obj, boolean deleteFlag, String principalName, boolean preserveEpoch)
    {
        boolean written = false;

        if(logger.isModerateTraceEnabled())
            logger.traceModerate((deleteFlag ? "Deleting " : "Updating ") + GCDHelper.getTypeName(obj) + " '" + GCDHelper.getName(obj) + "' " + obj.getId());

        lockGCD();

        boolean performValidation = true;

        // Same retry scheme as addObject. The object is looked up again in each freshly locked
        // version, but epoch and uniqueness checks run only on the first pass.
        while (! written)
        {
            GCDVersion lockedVer = getVersion();
            if(logger.isDetailTraceEnabled()) 
                logger.traceDetail("replaceOrDeleteObject: locked version (" + lockedVer + ") epoch = " + lockedVer.getEpoch());
            GCDObject top = lockedVer.getTop();

            // fetch the object to be replaced
            GCDObject objOld = lockedVer.findObject(obj.getId());
            if(null == objOld)
                validateObjectEpoch(objOld, obj);
            // Validation compares against the copy held in the locked version, not against the
            // caller's object. A concurrent change therefore shows up as an epoch mismatch.
            GCDObject parent = objOld.getParent();

            // we don't want to revalidate on a retry
            if (performValidation)
            {
                validateObjectEpoch(objOld, obj);
                validateObjectType(obj, objOld.getIdValue(GCDAttributeId.OBJECT_TYPE, 0));
                if (null != parent)
                {
                    validateUniqueNames(obj, parent);
                }
                // validate and manage system properties
                manageSystemProperties(false, obj, principalName, preserveEpoch);
            }

            // perform the delete
            if(true == deleteFlag)
            {
                // The easiest way to delete the object physically is to mark the "deleted"
                // flag on it.
                long flags = obj.getFlags();
                flags = flags | 0x1000000L;
                obj.setFlags(flags);
            }

            // only objects other than the top itself require that we ask the parent to replace it.
            // for the top only selected attributes and top collections are updated.
            if(null != parent)
            {
                // replace old object with new object
                parent.replaceObject(objOld, obj);

                // tell the parent if necessary that it has been modified
                if(parent.getObjectType().isCollection())
                    parent.incrementEpoch();

                // This is necessary to refresh the object in the lookup map inside
                // the version, when the version is reused within the transient cache.
                lockedVer.addObjectToLookup(obj);
            }

            // Handle the update of the Top, if required.
            else if(obj.getId().equals(top.getId()))
            {
                // The top has no parent. Only the attributes listed here, plus the two top
                // collections through replaceTopCollection, are taken from the caller's object,
                // and every other stored attribute of the top stays as it is. DOMAIN_TYPE falls
                // back to 0 when the caller's object lacks it.
                top.putStringValue(GCDAttributeId.DOMAIN_NAME, obj.getStringValue(GCDAttributeId.DOMAIN_NAME, 0));
                top.putBooleanValue(GCDAttributeId.IS_AVAILABLE, obj.getBooleanValue(GCDAttributeId.IS_AVAILABLE, 0, false));
                top.putBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, obj.getBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, 0));
                top.putLongValue(GCDAttributeId.OBJECT_EPOCH, obj.getEpoch());
                top.putDateValue(GCDAttributeId.TIME_MODIFIED, obj.getDateValue(GCDAttributeId.TIME_MODIFIED, 0));
                top.putStringValue(GCDAttributeId.MODIFIED_BY, obj.getStringValue(GCDAttributeId.MODIFIED_BY, 0));
                top.putIdValue(GCDAttributeId.DEFAULT_SITE, obj.getIdValue(GCDAttributeId.DEFAULT_SITE, 0));
                top.putStringValue(GCDAttributeId.VERSION_STRING, obj.getStringValue(GCDAttributeId.VERSION_STRING, 0));
                top.putStringValue(GCDAttributeId.DOCUMENTATION_URL, obj.getStringValue(GCDAttributeId.DOCUMENTATION_URL, 0));
                top.putStringValue(GCDAttributeId.REALM_NAME, obj.getStringValue(GCDAttributeId.REALM_NAME, 0));
                top.putIntegerValue(GCDAttributeId.DOMAIN_TYPE, obj.getValue(GCDAttributeId.DOMAIN_TYPE, Integer.valueOf(0)));

                // replace top collections as well
                replaceTopCollection(obj, top, GCDObjectType.SUBSYSTEM_CONFIGURATIONS);
                replaceTopCollection(obj, top, GCDObjectType.DIRECTORY_CONFIGURATIONS);
            }

            // cascade the delete from the object
            if(true == deleteFlag)
                cascadeDelete(objOld);

            // save and commit state
            written = writeVersion(lockedVer);

            performValidation = false;
        }
    }

    /**
     * Acts only when the caller's object holds exactly one non-protected, non-deleted child of the
     * type; zero or several leave the top's collection alone. In that case the top must also hold
     * exactly one such child, or GCD_UNEXPECTED_STATE is thrown. Equal epochs are taken to mean
     * the container is unchanged, so the stored one is kept.
     */
    private static void replaceTopCollection(GCDObject obj, GCDObject top, GCDObjectType objectType)
    {
        // retrieve lists of subsystem configurations or directory configurations collections
        List objList = obj.getChildren(false, false, false, objectType);

        // if only one container is found, then there's a good chance the passed in object
        // has the right information to update the top.
        if(objList.size()==1)
        {
            // let's see if there is only one on the top as well
            List topList = top.getChildren(false, false, false, objectType);
            if(topList.size()!=1)
                throw new EngineRuntimeException(ExceptionCode.GCD_UNEXPECTED_STATE, null, ExceptionContext.GCD_CONTAINER_MISSING, new Object[]{objectType.getId()});

            GCDObject newContainer = (GCDObject)objList.get(0);
            GCDObject oldContainer = (GCDObject)topList.get(0);

            // only replace if the epochs don't match
            if (oldContainer.getEpoch() != newContainer.getEpoch())
                top.replaceObject(oldContainer, newContainer);
        }
    }

    public static void replaceCollection(GCDObject newParent, Id objectType, String principalName)
    {
        boolean written = false;

        if(logger.isModerateTraceEnabled()) logger.traceModerate("Replacing collection '" + GCDSchema.getObjectTypeName(objectType) + "' on " + GCDHelper.getTypeName(newParent) + " '" + GCDHelper.getName(newParent) + "'");

        lockGCD();

        boolean performValidation = true;

        // Same retry scheme as addObject. On later passes the container is swapped into the newly
        // locked version without validating it again.
        while (! written)
        {
            GCDVersion lockedVer = getVersion();
            if(logger.isDetailTraceEnabled()) logger.traceDetail("replaceCollection: locked version (" + lockedVer + ") epoch = " + lockedVer.getEpoch());

            GCDObject oldParent = lockedVer.findObject(newParent.getId());
            if(null == oldParent)
                validateObjectEpoch(oldParent, newParent);
            GCDObject grandParent = oldParent.getParent();

            // we don't want to revalidate on a retry
            if (performValidation)
            {
                // validate and manage system properties
                validateObjectEpoch(oldParent, newParent);

                // we must be dealing with a collection container
                // (in other words, one marked as allowing wholesale replacement)
                if(0 == (oldParent.getFlags() & 0x100L))
                    throw new EngineRuntimeException(ExceptionCode.GCD_NO_REPLACE_COLLECTION);

                // keep the new container marked as allowing wholesale replacement
                newParent.setFlags(newParent.getFlags() | 0x100L);

                // validate for real
                validateObjectType(newParent, oldParent.getIdValue(GCDAttributeId.OBJECT_TYPE, 0));
                // Checks the container's names against its own siblings under the grandparent. Its
                // children are checked against each other further down.
                validateUniqueNames(newParent, grandParent);

                // the container itself is always an existing object
                manageSystemProperties(false, newParent, principalName);

                // Validate new children are correct type
                Iterator iter = newParent.getChildren().iterator();
                while(iter.hasNext())
                {
                    GCDObject newChild = (GCDObject) iter.next();
                    // Every new child must carry exactly the collection's object type, not merely
                    // some type.
                    validateObjectType(newChild, objectType);
                }

                // Validate existing children are correct type
                // verify that the version is the same for the existing children for those
                // which are found both old and new
                iter = oldParent.getChildren().iterator();
                while(iter.hasNext())
                {
                    GCDObject oldChild = (GCDObject) iter.next();
                    validateObjectType(oldChild, objectType);
                    GCDObject newChild = findObject(oldChild.getId(), newParent.getChildren());
                    if(null != newChild)
                        validateObjectEpoch(oldChild, newChild);
                }


                // Manage system properties of new children
                iter = newParent.getChildren().iterator();
                // This pass must come before the uniqueness pass below. validateUniqueNames
                // rejects an object that has no OBJECT_ID, and manageSystemProperties assigns one
                // when it is missing. A child with epoch -1 is treated as new and gets creation
                // stamps and epoch 1. Any other child keeps its epoch plus one.
                while(iter.hasNext())
                {
                    GCDObject newChild = (GCDObject) iter.next();
                    manageSystemProperties(-1 == newChild.getEpoch(), newChild, principalName);
                }

                // Verify that the new children are unique
                iter = newParent.getChildren().iterator();
                while(iter.hasNext())
                {
                    GCDObject newChild = (GCDObject) iter.next();
                    validateUniqueNames(newChild, newParent);
                }
            }

            // replace the old collection container with the new one
            grandParent.replaceObject(oldParent, newParent);

            // save and commit state
            written = writeVersion(lockedVer);

            performValidation = false;
        }
    }

    /**
     * Conflict rule: an object already present under a different parent fails with
     * GCD_OBJECT_ALREADY_EXISTS. One found under the same parent, one with no parent, or the very
     * same instance is accepted. Children are attached recursively, and a child with epoch -1
     * receives creation stamps first.
     */
    private static void addObjectNoLock(GCDObject top, GCDObject parent, GCDObject obj, String principalName)
    {
        // check if there's an existing object with the same id as the one we're being asked to create
        GCDObject existingObj = top.scanForObject(obj.getId());

        // there is a conflict if the object to be created is a new object and it has already been added to a different parent.
        // conflicting parents we consider to be anything other than null, the current object in memory being created from disk
        // deserialization, or the specified parent.
        if(null != existingObj && null != existingObj.getParent() && existingObj != obj && existingObj.getParent() != parent)
            throw new EngineRuntimeException(ExceptionCode.GCD_OBJECT_ALREADY_EXISTS, obj.getId());

        validateObjectType(obj, parent);
        validateUniqueNames(obj, parent);

        // An object already present in the tree is not added a second time. This keeps a retry
        // from duplicating it.
        if(null == existingObj)
            parent.addObject(obj);

        // Attach child objects
        Iterator iter = obj.getChildren().iterator();
        while(iter.hasNext())
        {
            GCDObject child = (GCDObject) iter.next();
            manageSystemProperties(-1 == child.getEpoch(), child, principalName);
            addObjectNoLock(top, obj, child, principalName);
        }
    }

    /**
     * Replaces an existing object.
     *
     * @param obj The new object.
     * @param preserveEpoch if true, the object's epoch will be left alone rather than incremented
     */
    public static void replaceObject(GCDObject obj, String principalName, boolean preserveEpoch)
    {
        replaceOrDeleteObject(obj, false, principalName, preserveEpoch);
    }

    /**
     * Replaces an existing object.
     *
     * @param obj The new object.
     */
    public static void replaceObject(GCDObject obj, String principalName)
    {
        replaceOrDeleteObject(obj, false, principalName, false);
    }

    /**
     * Delete an existing object.
     *
     * @param obj The object to be deleted. Children will be deleted as well.
     */
    public static void deleteObject(GCDObject obj, String principalName)
    {
        replaceOrDeleteObject(obj, true, principalName, false);
    }

    /**
     * Get the parent of the specified object.
     */
    public static GCDObject getParent(long flags, Id id)
    {
        GCDVersion ver = getVersion();

        // find the object by id
        GCDObject obj = ver.findObject(id);

        // we need to have an object for the passed in id
        // otherwise, throw an object not found exception
        if (null == obj)
        {  
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{id});
        }

        GCDObject parent = obj.getParent();

        if (parent == null)
        {
            return null;
        }

        // ..but if the caller doesn't expect protected objects, throw an exception
        if ((flags & FLAG_INCLUDE_PROTECTED) == 0 && (parent.getFlags() & 1L) != 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, id);
        }

        // ..or, if the caller doesn't expect deleted objects, throw an exception
        if ((flags & FLAG_INCLUDE_DELETED) == 0 && (parent.getFlags() & 0x1000000L) != 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.GCD_DELETED_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[]{id});
        }

        return parent;
    }

    /**
     * Retrieve the collection of objects contained by a object specified by type.
     */
    public static List getCollectionByType(long flags, GCDObjectType objType)
    {
        List typedCollection = null;

        // set domain context, first save old one so we can restore it after we're done
        DomainContext curCtx = DomainContext.setCurrent(objType.isMasterOnly() ? DomainContext.getMaster() :
                                                                                 DomainContext.getCurrent());

        // for types that are not master-only, the domain context stays the same
        
        try
        {
            // get root container type
            GCDObjectType rootContainerType = GCDObjectType.getRootContainerType(objType);

            // if there is a parent type, then this is a rooted collection, for example,
            // collection of directory providers inside a directory configuration
            if(rootContainerType!=null)
            {
                typedCollection = GCDHelper.getRootedCollection(flags,
                                                                rootContainerType,
                                                                objType);
            }
            else
            {
                // just search for extents across the whole tree if no root id is specified
                GCDVersion ver = getVersion();
                boolean retrieveProtectedObjects = (flags & FLAG_INCLUDE_PROTECTED) != 0;
                boolean retrieveDeletedObjects = (flags & FLAG_INCLUDE_DELETED) != 0;
                typedCollection = ver.getTop().getChildren(true, retrieveProtectedObjects, retrieveDeletedObjects, objType);
            }
        }
        finally
        {
            // restore old domain context
        	DomainContext.setCurrent(curCtx);
        }

        return typedCollection;
    }

    private static void validateObjectType(GCDObject obj, Id typeDesired)
    {
        // A null typeDesired accepts any object that has a type. An object without OBJECT_TYPE is
        // always rejected, and the exception then carries the desired type, which may be null.
        Id type = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);

        // These exceptions are never meant to be shown to the user.
        if(null != type)
        {
            // accept if typeDesired is null or matches
            if(null == typeDesired || type.equals(typeDesired))
                return;
        }

        throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, typeDesired);
    }

    /**
     * Validate the object type.  Particularly this ensures that the object has a type, and that it
     * is unique in the parent if necessary.
     */
    protected static void validateObjectType(GCDObject obj, GCDObject parent)
    {
        Id type = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);

        // These exceptions are never meant to be shown to the user.
        if(type == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"obj", "null"}, ExceptionContext.GCD_OBJECT_TYPE_MISSING, null);
        }

        // the object must be unique within the parent if the object being
        // validated is marked unique
        boolean objectMustBeUnique = false;
        // Here bit 2 means the type may occur only once among live siblings. A clash is raised
        // when either the object or an existing sibling carries the bit and their OBJECT_TYPE
        // values are equal. Deleted siblings and untyped siblings never clash.
        if(0 != (obj.getFlags() & 2L))
        {
            objectMustBeUnique = true;
        }

        // make sure that there aren't any other objects of the same type within the collection
        Iterator iter = parent.getChildren().iterator();
        while(iter.hasNext())
        {   
            // process the deleted flag for each sibling
            GCDObject sibling = (GCDObject) iter.next();

            // ignored deleted objects
            if(0 != (sibling.getFlags() & 0x1000000L))
                continue;

            // the existing object must be unique within the parent as well if so marked
            boolean containeeMustBeUnique = false;
            if(0 != (sibling.getFlags() & 2L))
            {
                containeeMustBeUnique = true;
            }

            if(sibling == obj)
                continue;

            Id siblingId = sibling.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);

            // These exceptions are never meant to be shown to the user.
            if(null != siblingId)
            {
                // if neither object requires uniqueness, then don't check
                if(true==objectMustBeUnique || true==containeeMustBeUnique)
                {
                    // if the object type matches
                    if(type.equals(siblingId))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.GCD_OBJECT_TYPE_NOT_UNIQUE, new Object[]{type});
                    }
                }
            }
        }
    }


    static void validateUniqueNames(GCDObject obj, GCDObject parent)
    {
        // a list of the attributes to be validated
        long flags = obj.getFlags();
        GCDAttributeId atbids[] = new GCDAttributeId[3];
        int atbcount = 0;

        // Bit 0x10 requests that DISPLAY_NAME be unique among siblings, and bit 0x20 requests the
        // same for SYMBOLIC_NAME. Only the bits of the object being validated count. The sibling's
        // values of the same attributes are compared whatever the sibling's own flags are.
        if(0 != (flags & 0x10L))
        {
            atbids[atbcount] = GCDAttributeId.DISPLAY_NAME;
            atbcount++;
        }

        if(0 != (flags & 0x20L))
        {
            atbids[atbcount] = GCDAttributeId.SYMBOLIC_NAME;
            atbcount++;
        }

        // nothing to validate
        if(0 == atbcount)
            return;

        // the object id is needed to recognize the object itself among its siblings
        Id id = obj.getIdValue(GCDAttributeId.OBJECT_ID, 0);
        if(null == id)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"obj", "null"}, ExceptionContext.GCD_OBJECT_ID_MISSING, null);
        }

        // make sure that there aren't any other objects with the same name within the collection
        Iterator iter = parent.getChildren().iterator();
        while(iter.hasNext())
        {   
            // process the deleted flag for each sibling
            GCDObject sibling = (GCDObject) iter.next();

            // skip the object itself
            Id idSibling = sibling.getIdValue(GCDAttributeId.OBJECT_ID, 0);
            // A sibling with the same OBJECT_ID is the object's own stored copy, so replacing an
            // object never clashes with itself.
            if(null!=idSibling && id.equals(idSibling))
                continue;

            // ignored deleted objects
            if(0 != (sibling.getFlags() & 0x1000000L))
                continue;

            // now check each attribute to be validated
            for(int idx=0; idx<atbcount; idx++)
            {
                // Each selected name of the object is compared, ignoring case, with every selected
                // name of the sibling. With both bits set, a display name "Alpha" clashes with a
                // sibling whose symbolic name is "ALPHA". Null or empty names never clash.
                String name = obj.getStringValue(atbids[idx], 0);

                if(null != name && name.length() > 0)
                {
                    for(int count=0; count<atbcount; count++)
                    {
                        String siblingName = sibling.getStringValue(atbids[count], 0);
                        if(null != siblingName && siblingName.length() > 0)
                        {
                            if(name.equalsIgnoreCase(siblingName))
                                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.E_NAME_NOT_UNIQUE, new Object[]{name});
                        }
                    }
                }
            }
        }
    }


    /**
     * System properties include things like epoch and created by.  This will manage the
     * properties so that the caller doesn't have to concern himself with them.
     *
     */
    public static void manageSystemProperties(boolean newObjFlag, GCDObject obj, String principalName)
    {
        manageSystemProperties(newObjFlag, obj, principalName, false);
    }

    public static void manageSystemProperties(boolean newObjFlag, GCDObject obj, String principalName, boolean preserveEpoch)
    {
        // Now to get the system properties in order on every
        // object to be updated.
        Date now = new Date(); // The current time for stamping
        long newEpoch = 1;

        // object id
        GCDAttribute attr = obj.getAttribute(GCDAttributeId.OBJECT_ID);
        if(null == attr)
        {
            attr = obj.addAttribute(GCDAttributeId.OBJECT_ID);
            Id newId = Id.createId();
            attr.putValue(newId);
        }

        // increment epoch
        GCDAttribute epochAttr = obj.getAttribute(GCDAttributeId.OBJECT_EPOCH);
        // Worked numbers: an existing object with epoch 5 becomes 6, or stays 5 with
        // preserveEpoch. A new object, or an existing one whose epoch attribute has no value, gets
        // 1.
        if(false == newObjFlag && null != epochAttr && epochAttr.getValuesCount() >0)
        {
            newEpoch = epochAttr.getLongValue(0);
            
            if (!preserveEpoch)
            {
                ++newEpoch;
            }
        }

        if(null == epochAttr)
        {
            epochAttr = obj.addAttribute(GCDAttributeId.OBJECT_EPOCH);            
        }
        
        epochAttr.putValue(newEpoch);

        // time created
        if(true == newObjFlag)
        {
            obj.putDateValue(GCDAttributeId.TIME_CREATED, now);

            // created by
            obj.putStringValue(GCDAttributeId.CREATED_BY, principalName);
        }

        // last modified time
        obj.putDateValue(GCDAttributeId.TIME_MODIFIED, now);

        // modified by
        obj.putStringValue(GCDAttributeId.MODIFIED_BY, principalName);
    }

    private static void validateObjectEpoch(GCDObject objOld, GCDObject objNew)
    {
        if(null != objOld)
        {
            // The objects must have the same epoch
            long epochOld = objOld.getEpoch();
            long epochNew = objNew.getEpoch();

            // Both epochs must be non-negative and equal. An epoch of -1, which marks a child new
            // to a collection, fails here, and so does a missing stored object. Both cases raise
            // E_OBJECT_NOT_FOUND, so an object edited from an older version is refused.
            if(epochOld >= 0 && epochNew >= 0 && epochOld == epochNew)
                return;
        }

        // Not found -> throw exception
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null);
    }

    /**
     * Linear search by id. Returns null when no element matches, and never looks below the list's
     * own elements.
     */
    private static GCDObject findObject(Id objectId, List list)
    {
        Iterator iter = list.iterator();

        while(iter.hasNext())
        {
            GCDObject obj = (GCDObject) iter.next();
            if(objectId.equals(obj.getId()))
                return obj;
        }

        return null;
    }

    private static long cascadeDelete(GCDObject obj)
    {
        // Worked numbers: an object with two children, each holding one child, yields 5. A null
        // object yields 0.
        long count = 0;

        if(null != obj)
        {
            // set the delete flag
            long flags = obj.getFlags();
            flags |= 0x1000000L;
            obj.setFlags(flags);

            // increment count
            count++;

            // recurse into the children
            Iterator iter = obj.getChildren().iterator();
            while(iter.hasNext())
            {
                GCDObject child = (GCDObject) iter.next();
                count = count + cascadeDelete(child);
            }
        }

        return count;
    }

    /**
     * Save the version to the backing persistence.
     *
     * @param version The version to save.
     */
    protected static boolean writeVersion(GCDVersion version)
    {
        if(logger.isDetailTraceEnabled()) logger.traceDetail("writeVersion: saving version (" + version + ") epoch = " + version.getEpoch());

        // save the state of the version into the backing persistence
        boolean written = getGCDContext().getGCDPersistence().saveVersion(version);

        // check if the write was written
        if(written)
        {
            // If persistence isn't a part of a transaction manager instantiated
            // transaction, commit the state automatically.
            // Otherwise, this commit will be deferred until the UserTransaction - existing
            // in the ExecutionValues - is committed/rolledback.
            if(false == GCDPersistence.isInTransaction())
            {
                if(logger.isDetailTraceEnabled()) logger.traceDetail("writeVersion: calling commitState where isInTransaction = false");
                // Outside a transaction the write is committed at once. commitState then waits
                // until the stored epoch moves past the epoch passed here, narrowed to int.
                commitState((int)version.getEpoch(), true);
            }

            // update the cache with the new version
            GCDCache cache = getCache();
            if(cache.isTransient())
            {
                // Reloading the transient cache with the written version lets later reads in this
                // call see the change.
                cache.reload(version);
            }
            else
            {
                   if(logger.isDetailTraceEnabled()) logger.traceDetail("writeVersion: succeeded when cache.isTransient = false!  version (" + version + ") epoch = " + version.getEpoch());
            }
        }

        // if written is false, it's because someone else also wrote a version
        // and incremented the epoch.  So we need to retry.
        else
        {
            // Get a transient cache and reapply the GCD lock
            if(logger.isDetailTraceEnabled()) logger.traceDetail("writeVersion: reapplying GCD lock: version (" + version + ") epoch = " + version.getEpoch());
            // Dropping the transient cache makes the caller's next getVersion read the newer
            // stored version instead of its stale snapshot.
            reapplyGCDLock();
        }

        return written;
    }

    /**
     * Write the alternate GCD file to disk.
     *
     * @param version The version to save.
     */
    protected static void writeAlternate(GCDVersion version)
    {
        // A failure to write the local copy is logged as a warning and never reaches the caller.
        try
        {
            // save to disk this GCD version
            getGCDContext().getGCDLocalFilePersistence().store(version, true);
        }
        catch(IOException e)
        {
            // log a warning, as this is nothing for the caller or user to worry about
            logger.warn("Cannot save alternate GCD file to file system!  Continuing...", e);
        }
    }

    /**
     * Reapply GCD lock.
     */
    public static void reapplyGCDLock()
    {
        // get the call context state
        ServerCallContext scc = CallState.getCallContext();

        // note that scc will be null during startup
        if(scc != null)
        {
            if(logger.isDetailTraceEnabled()) logger.traceDetail("reapplyGCDLock: Resetting transient cache.");

            // reset the cache by setting it to null
            scc.getExecutionValues().setTransientGCDCache(DomainContext.getCurrent().getId(), null);

            // lockGCD builds a new transient cache around the primary cache, because the old one
            // was just cleared.
            lockGCD();
        }
    }

    /**
     * Prepare database for locked state.
     */
    public static int lockGCD()
    {
        // If currently in file fallback mode, we should not be trying to use this database -
        // throw an exception
        if(inFileFallbackMode())
            throw new EngineRuntimeException(ExceptionCode.GCD_DATABASE_UNAVAILABLE, null);

        // lock version in the back end and return previous epoch
        int previousEpoch = getGCDContext().getGCDPersistence().lockVersion();

        // make sure a transient cache exists in the call context
        // (an existing one is reused)
        createTransientCache(false);

        return previousEpoch;
    }

    /**
     * Commit the state into the database, if any - reload the primary cache
     * and notify the listeners.
     */
    public static void commitState(int previousEpoch, boolean updateExpected)
    {
        // if tracing is enabled, get the current epoch...
        if(logger.isDetailTraceEnabled())
        {
            GCDVersion primaryVersion = getGCDContext().getPrimaryCache()!=null? getGCDContext().getPrimaryCache().getVersion() : null;
            long       primaryEpoch   = primaryVersion!=null? primaryVersion.getEpoch() : -1;
            Boolean    primaryIsTransient = getGCDContext().getPrimaryCache()!=null? getGCDContext().getPrimaryCache().isTransient() : null;

            logger.traceDetail("commitState: PRE  "
                               + "inTxn: " + GCDPersistence.isInTransaction()
                               + ", "
                               + "primaryCache ("      + getGCDContext().getPrimaryCache() + "), "
                               + "primaryVersion    (" + primaryVersion + "), "
                               + "primaryEpoch    ("   + primaryEpoch + "), "
                               + "primaryIsTransient (" + primaryIsTransient + ")"
                              );
        }

        // first rollback UserTransaction - ok even if not inside a transaction
        getGCDContext().getGCDPersistence().rollbackState();

        // get most recent version (used below to reload)
        GCDVersion newlyCommittedVersion = getGCDContext().getGCDPersistence().getVersion();

        // this code only makes sense if this commit was expected to update the GCD,
        // as in the normal write-version code path -> if not, don't bother updating
        if(updateExpected)
        {
            // get properties to control how long we'll allow for a pause
            // and how long we'll allow in total
            int numTries = 0;
            // Worked numbers: with the defaults of 1000 ms in total and 100 ms per pause, maxTries
            // is 10, so the loop below sleeps at most ten times, about one second in all. A pause
            // of zero or less skips the division, which would otherwise throw ArithmeticException,
            // and disables waiting. A total smaller than the pause, say 50 with 100, also gives 0.
            int maxTries = commitWaitInterval>0 ? (commitWaitTotal/commitWaitInterval) : 0;

            // it's possible that commitWaitTotal < commitWaitInterval and, if so, maxTries
            // will calculate to 0, which is ok
            if(maxTries < 0)
            {
                // guard against negative configuration values
                maxTries = 0;
            }

            // loop (pausing) until the newly commited epoch is greater than the
            // epoch that was set before we started writing, or we've reached a max number of attempts
            while(newlyCommittedVersion.getEpoch() <= previousEpoch)
            {
                // have we tried too many times?
                if(numTries >= maxTries)
                {
                    if(maxTries > 0) // no warning if maxTries==0, since no waiting was configured
                        logger.warn("Elapsed time (" + commitWaitTotal + "ms) passed waiting for newly committed epoch to exceed previous epoch of '" + previousEpoch + "'.  Continuing...");
                    break;
                }

                // not exceeded yet max, so pause and retry
                try
                {
                    if(logger.isDetailTraceEnabled()) logger.traceDetail("Waiting " + commitWaitInterval + "ms for newly committed epoch to exceed previous epoch of '" + previousEpoch + "'...");
                    Thread.sleep((long)commitWaitInterval);
                }
                catch(InterruptedException e)
                {
                    // just log a warning and stop waiting
                    logger.warn("Exception encountered while waiting for newly committed epoch to exceed previous epoch of '" + previousEpoch + "'.  Continuing...", e);
                    // An interrupt ends the wait early. The primary cache is still reloaded with
                    // the version last read.
                    break;
                }

                // update the latest version reference just before the next try
                newlyCommittedVersion = getGCDContext().getGCDPersistence().getVersion();
                numTries++;
            }
        }
        // if called by a non-write-version code path
        else
        {
            // just trace
            if(logger.isDetailTraceEnabled()) logger.traceDetail("CommitState fired for previous epoch of '" + previousEpoch + "' where updateExpected = false.");
        }

        // reload the primary cache with most recently committed (up to this point) version
        getGCDContext().getPrimaryCache().reload(newlyCommittedVersion);

        // By here the primary cache holds the newest committed version read, even if the wait ran
        // out. Listeners are told that cache's epoch, not previousEpoch.
        if(logger.isDetailTraceEnabled())
        {
            GCDVersion primaryVersion = getGCDContext().getPrimaryCache()!=null? getGCDContext().getPrimaryCache().getVersion() : null;
            long       primaryEpoch   = primaryVersion!=null? primaryVersion.getEpoch() : -1;
            Boolean    primaryIsTransient = getGCDContext().getPrimaryCache()!=null? getGCDContext().getPrimaryCache().isTransient() : null;

            logger.traceDetail("commitState: POST "
                               + "inTxn: " + GCDPersistence.isInTransaction()
                               + ", "
                               + "primaryCache ("      + getGCDContext().getPrimaryCache() + "), "
                               + "primaryVersion    (" + primaryVersion + "), "
                               + "primaryEpoch    ("   + primaryEpoch + "), "
                               + "primaryIsTransient (" + primaryIsTransient + ")"
                              );
        }

        // notify listeners of the primary cache's epoch
        notifyListeners(getGCDContext().getPrimaryCache().getVersion().getEpoch());

        if(logger.isDetailTraceEnabled()) logger.traceDetail("commitState: PrimaryCache reloaded, listeners notified ");
    }

    /**
     * Inform the supporting GCD persistence that the transaction has completed
     * in a rollback state, and reset the affected cache.
     */
    public static void rollbackState()
    {
        // first rollback UserTransaction - ok even if not inside a transaction
        getGCDContext().getGCDPersistence().rollbackState();

        ServerCallContext scc = CallState.getCallContext();
        // Without a call context there is no transient cache to drop. The primary cache itself is
        // replaced instead.
        if(scc != null)
        {
            // reset the cache by simply clearing out the transient cache... this will
            // cause all future calls to getVersion to grab the primary cache (which
            // hasn't been impacted by this rollback)
            scc.getExecutionValues().setTransientGCDCache(DomainContext.getCurrent().getId(), null);

            if (logger.isDetailTraceEnabled())
            {
            	logger.traceDetail("rollbackState: GCD persistence state rolled back, transient cache reset");
            }
        }
        else
        {
            // without a call context, replace the primary cache with a fresh one so that the next
            // call reloads it from the persistence layer
            getGCDContext().setPrimaryCache(new GCDCache());

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("rollbackState: GCD persistence state rolled back, primaryCache reset");
            }
        }
    }

    /**
     * Notify the GCD Listeners that they need to reload.
     */
    private static void notifyListeners(long epoch)
    {
        getGCDContext().notifyListeners(epoch);
    }

    /**
     * Add a GCD listener to be notified when the GCD changes.
     */
    protected static void addListener(GCDListener gcdListener)
    {
        // add into GCD Context listeners list
        getGCDContext().addListener(gcdListener);
    }

    /**
     * Add a GCD listener to be notified when the GCD changes.
     */
    public static void addListener(DomainContext dctx, GCDListener gcdListener)
    {
        // add into GCD Context listeners list
        dctx.getGCDContext().addListener(gcdListener);
    }

    /**
     * Retrieve the most recent cache.  If there is an open transaction, use
     * the call states pre-committed transient cache.  Otherwise, use
     * the primary cache.
     */
    private static GCDCache getCache()
    {
        // always start with the primary cache
        GCDCache cacheToUse = getGCDContext().getPrimaryCache();

        // now check to see if there's a call context, and thus an associated CallState
        ServerCallContext scc = CallState.getCallContext();

        // note that scc will be null during startup
        if(scc != null)
        {
            // grab the transient cache from the call state
            GCDCache transientCache = (GCDCache)scc.getExecutionValues().getTransientGCDCache(DomainContext.getCurrent().getId());

            // if we found one, use it instead of primary cache
            if(transientCache != null)
            {
                // Transient caches are kept per domain id. The master and each tenant therefore
                // see only their own uncommitted state within one call.
                cacheToUse = transientCache;
            }
        }

        return cacheToUse;
    }

    /**
     * Sets the transient cache associated with this transaction.
     * Any checks of epoch and reloading of the primary cache will be suspended
     * in favor of simply holding and referring to the state of the private transient cache.
     */
    private static void createTransientCache(boolean isInitialVersion)
    {
        // a call context is required
        ServerCallContext scc = CallState.getCallContext();
        // Every write path relies on this. lockGCD, and through it addObject, replaceObject,
        // deleteObject and replaceCollection, fails with E_INVALID_CONTEXT outside a call.
        if(scc == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_CONTEXT, null);
        }

        // retrieve the transient cache from the execution values
        GCDCache transientCache = (GCDCache)scc.getExecutionValues().getTransientGCDCache(DomainContext.getCurrent().getId());

        // if the cache is in the initial state, simply force a reset...
        if(isInitialVersion)
        {
            // start from an empty transient cache
            transientCache = new GCDCache(null);
            // An initial version discards any existing transient cache, including one that already
            // holds uncommitted changes of this call.
            scc.getExecutionValues().setTransientGCDCache(DomainContext.getCurrent().getId(), transientCache);
        }
        // else if the cache is not set, then create one based on the primary cache
        else if(transientCache == null)
        {
            // we always create a transient cache wrapped around the primary cache
            transientCache = new GCDCache(getGCDContext().getPrimaryCache());

            // store the transient cache in the call context
            scc.getExecutionValues().setTransientGCDCache(DomainContext.getCurrent().getId(), transientCache);

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Created transient cache Epoch: " +
                                   ((transientCache.getVersion()==null)? "null" : transientCache.getVersion().getEpoch()) +
                                   ", isTransient: " + transientCache.isTransient() );
            }
        }
        else
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Re-using transient cache Epoch: " +
                                   ((transientCache.getVersion()==null)? "null" : transientCache.getVersion().getEpoch()) +
                                   ", isTransient: " + transientCache.isTransient() );
            }
        }
    }

    /**
     * Initialize or reload the cache if necessary.  Useful after an external change occurs.
     */
    public static void checkEpoch()
    {
        if(isDomainAvailable())
        {
            // this method will cause the current version to be loaded if needed
            getCurrentVersion();
        }
    }

    /**
     * Simply check whether the cache has expired, reload if necessary, and notify listeners
     * if the epoch has changed.  If it hasn't, nothing more will happen.  Return the
     * newest known epoch.
     */
    public static long checkAndNotify(long previousEpoch)
    {
        // Worked numbers: if previousEpoch is 7 and the current version is at 9, the alternate
        // file is written, listeners are told 9, and 9 is returned. If the current epoch is equal
        // or lower, or the domain is unavailable, nothing is written or sent and 7 is returned.
        long newEpoch = previousEpoch;

        if(isDomainAvailable())
        {
            // Load the version if it is not loaded, or if it has expired.
            GCDVersion currentVersion = getCurrentVersion();

            // has the version changed?
            if(previousEpoch < currentVersion.getEpoch())
            {
                // save the alternate copy of the file
                writeAlternate(currentVersion);

                // update return value
                newEpoch = currentVersion.getEpoch();

                // Fire the reload to the listeners by providing the latest epoch
                notifyListeners(newEpoch);
            }
        }

        return newEpoch;
    }

    /**
     * Retrieve the current version.  This may bypass a transient cache.
     *
     * @return Should never, ever return null.
     */
    protected static GCDVersion getCurrentVersion()
    {
        GCDVersion version = null;
        GCDCache cache = getCache();

        // if we have a transient cache that is not fresh, just use it
        if(cache.isTransient() &&
                !cache.isFreshTransient() )
        {
            // all set, just return transient cache
            if(logger.isDetailTraceEnabled()) logger.traceDetail("getCurrentVersion(1): returning version (" + cache.getVersion() + "), epoch = " + ((cache.getVersion() != null) ? cache.getVersion().getEpoch() : "-1") + ", isTransient = " + cache.isTransient());
            return cache.getVersion();
        }

        // note: do not grab lock if using the transient version - the transient version
        //       should be a snapshot of the version that was relevant at the
        //       beginning of a transaction.
        boolean gotLock = false;

        try
        {
            if(cache.isTransient() == false)
            {
                // Do a timed wait for the lock. Obviously we want to have the lock, but
                // we don't want to wait forever just in case it is held up for some reason
                // (such as the prepare of an XA transaction that's hanging, for example)
                gotLock = getGCDContext().getLoadLock().claimt(loadLockTimeout);

                // On timeout the epoch check and reload still go ahead without the lock. The
                // finally block then skips the release.
                if (!gotLock)
                {
                    if (logger.isDetailTraceEnabled()) logger.traceDetail(
                            "GCD load lock timed out - probably due to large parse/prepare times or "
                            + "another long-running transaction (in which this thread is a victim).  "
                            + "If due to long parse times, you may want to set the JVM property "
                            + "'" + lockTimeoutPropertyName + "' to a value greater than " + loadLockTimeout + " (ms)."
                            );
                }
            }

            Integer epoch = null;
            // Only DB_ERROR and E_FAILED_TO_GET_DATASOURCE are downgraded to an epoch of 0. Every
            // other failure propagates with the lock released.
            try
            {
                // get latest epoch from persistence
                epoch = getGCDContext().getGCDPersistence().getLatestEpoch();
            }
            catch (EngineRuntimeException ere)
            {
                // turn on file fallback mode if we encounter a DB availability
                // issue AND we started out not in fallback mode
                if (ere.getExceptionCode().equals(ExceptionCode.DB_ERROR) || ere.getExceptionCode().equals(ExceptionCode.E_FAILED_TO_GET_DATASOURCE))
                {
                    // switchToFileMode may read the GCD on this thread, so the load lock is let go first
                    if (gotLock)
                        getGCDContext().getLoadLock().release();
                    gotLock = false;
                    if (! getGCDContext().switchToFileMode())
                    {
                        logger.warn(
                                "A database availability issue was encountered when checking " +
                                        "the GCD's epoch - using last cached instance.  Exception was: " +
                                        ere.getMessage());
                    }

                    // treat as if the epoch was zero to use whatever's in memory
                    epoch = 0;
                }

                else throw ere;
            }

            // check epoch (and reload if allowed and expired) from persistence
            version = cache.checkAndReload((epoch != null) ? epoch.longValue() : 0, getGCDContext().getGCDPersistence());
        }
        finally
        {
            // release the load lock only if we acquired it
            if(gotLock)
                getGCDContext().getLoadLock().release();
        }

        if(logger.isDetailTraceEnabled()) logger.traceDetail("getCurrentVersion(2): returning version (" + version + "), epoch = " + ((version != null) ? cache.getVersion().getEpoch() : "-1") + ", isTransient = " + cache.isTransient());
        return version;
    }

    /**
     * Retrieve the version object by priority from the call context transient cache,
     * the configured cache, or the persistent store.  The
     * transient cache will always win if in a transaction.
     *
     * @return Should never, ever return null.
     */
    protected static GCDVersion getVersion()
    {
        GCDVersion version = null;

        // first get the transient if we have one
        GCDCache cache = getCache();

        // if we're in the midst of a start version, we want epoch/modified info,
        // regardless of the initialized state
        if(cache.isFreshTransient())
        {
            // A fresh transient cache has no settled version yet, so the current version is
            // fetched, which may reload it.
            return getCurrentVersion();
        }

        // return the cache's version
        version = cache.getVersion();
            
        // but if it's null still, grab the newest version of the GCD
        if (version == null)
        {
            // A cache that never loaded a version falls through to the current version rather than
            // returning null.
            return getCurrentVersion();
        }

        return version;
    }

    /**
     * Check whether file fallback mode is currently in effect
     */
    public static boolean inFileFallbackMode()
    {
        // check whether we are in file-based or db-based mode
        return getGCDContext().getGCDPersistence() instanceof GCDLocalFilePersistence;
    }

    /**
     * Try to return to database-based mode if currently in file fallback mode
     */
    public static boolean returnToDatabaseMode()
    {
        return getGCDContext().returnToDatabaseMode();
    }

    /**
     * Retrieve the GCDContext from the DomainContext -- which in turn is dependent
     * upon the call context
     *
     * @return should never be null
     */
    private static GCDContext getGCDContext()
    {
    	return DomainContext.getCurrent().getGCDContext();
    }

    private static void checkTopologyObjects()
    {
    	// make sure the current GCD version is loaded
        checkEpoch();

        // now check and initialize the Server Instance topology objects
        // within a user transaction
        UserTransaction transaction = null;
        try
        {
            // A call context must be present here. The transaction is limited to 60 seconds.
            transaction = CallState.getCallContext().getUserTransaction();
            transaction.setTransactionTimeout(60);  // seconds
            transaction.begin();
            ServerConfigHelper.checkTopologyObjects();
            transaction.commit();
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, is logged and not rethrown, so startup still reports
            // the domain as loaded.
            logger.error("Failure occurred checking topology objects - rolling back transaction.", t);

            // be sure to roll back and null-out the user transaction
            if(null != transaction)
            {
                try
                {
                    int status = transaction.getStatus();

                    // mark for rollback unless the transaction is already rolled back (status 4)
                    if(4 != status){
                        transaction.setRollbackOnly();
                    }

                    // Closing the call context drops its transient GCD cache, so later reads do
                    // not see this transaction's rolled-back state.
                    transaction.rollback();
                    // close the call context so that we release any cached image of the GCD from this transaction
                    CallState.getCallContext().close();
                }
                catch (Throwable th)
                {
                    logger.error("Failure occurred while aborting transaction to check topology objects", th);
                }
            }
        }
        finally
        {
            // Runs after commit or rollback alike, so the primary cache picks up whatever topology
            // objects were committed.
            checkEpoch();
        }
    }
}
