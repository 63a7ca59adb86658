package com.fentanix.engine.metadatacache;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ObjectStoreCache extends MetadataCacheBase {
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);
	
	 /** Static id instance representing the All Zeros id.
	 *  An alias id equal to this value is never reported as a duplicate.
	 */
	public static final Id zeroId = Id.ZERO_ID;

   // mapping from a class Id (or alias Id) to its class info
    protected HashMap classInfoById = new HashMap();

    // Symbolic name to class info object.  
    protected transient CaseInsensitiveMap classInfoBySymbolicName = new CaseInsensitiveMap();
    protected ArrayList classInfoArray = new ArrayList( );

    private Id objectStoreId = null;
    private String objectStoreName = "*Static*";

    // root classes of the class hierarchy
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    protected int numRootClasses = 0;

    private boolean isCaseSensitive = false;

    // set to true when a cache load warning has been logged
    private boolean cacheLoadError = false;

    private static CaseInsensitiveMap stringToStaticId;

    /**
     * If we see that the stored time is less than or more than this number
     * in seconds to the current datetime, then log a warning
     */
    private static long maxSkewSeconds = ConfigValueLookup.getValueAsLong("Retention.MaximumClockSkewSeconds", 86400);
    private boolean isTimeSkewed = false;
    private long timeSkewSeconds = 0;

    private DatabaseType dbType = null;

    private transient volatile Event pchChangesSucceeded = null;
    private transient volatile Event pchChangesFailed = null;
    private transient volatile Meter pchChangesInProgress = null;
    private transient volatile Event pchRepositoryObjectsCreated = null;
    private transient volatile Event pchRepositoryObjectsDeleted = null;
    private transient volatile Event pchRepositoryObjectsUpdated = null;
    private transient volatile Event pchRepositoryObjectsLoaded = null;
    private transient volatile Event pchEnumerations = null;
    private transient volatile Event pchEnumerationContinuations = null;

	/**
	 * @param ci - Class to add.
	 * @param allowDups - if true, then a duplicate class will not generate an exception, but silently be ignored.
	 */
    protected void addClassInfo( ClassInfo ci, boolean allowDups   ) {
    	// A symbolic name already in the map is never re-registered; with allowDups set, the
    	// duplicate still goes on to the alias loop and is appended to classInfoArray with its own
    	// index.
    	if( this.classInfoBySymbolicName.containsKey(ci.getSymbolicClassName())) {
    		if( allowDups == false ) {
    	    	ClassInfo classAlreadyPresent = (ClassInfo)classInfoBySymbolicName.get(ci.getSymbolicClassName());
    			Object[] objAry = getDupClassErrParams(ci,classAlreadyPresent);

    			// getDupClassErrParams leaves slot 0 empty; it is filled here with the clashing
    			// key, the symbolic name here and the alias id below.
    			objAry[0] = ci.getSymbolicClassName();
    	    	throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL,objAry );
    		}
    	}
    	else {
    		this.classInfoBySymbolicName.putMember( ci );
    	}

    	for( int i=0; i< ci.getNumAliasIds(); i++) {
    		// The all-zeros alias is exempt from the duplicate check, so each class carrying it
    		// replaces the earlier entry for that key.
    		if( classInfoById.containsKey(ci.getAliasId(i)) && ci.getAliasId(i).equals(zeroId) == false ) {
        		if( allowDups == false ) {
        	    	ClassInfo classAlreadyPresent = (ClassInfo)classInfoById.get(ci.getAliasId(i));
        			Object[] objAry = getDupClassErrParams(ci,classAlreadyPresent);
        			objAry[0] = ci.getAliasId(i);
        	    	throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL,objAry );
        		}
        	}
        	else {
    			this.classInfoById.put( ci.getAliasId(i), ci);
    		}
    	}

    	// The index is the list size before the add, so it is the class's position in
    	// classInfoArray; the third class added gets 2.
    	ci.iIndex = classInfoArray.size();
    	classInfoArray.add(ci);
    }

    public boolean isTimeSkewed() {
   		return isTimeSkewed;
   	}
    
    public long getTimeSkewSeconds() {
    	return timeSkewSeconds;
    }

    /**
     * Compares the input RDBMS date to the current system date and determines if a time
     * skew exists.  The first time a skew is detected, it is logged
     *
     * @param rdbmsTime
     */
    void updateTimeSkew(java.util.Date rdbmsTime) {
        // The window is rdbmsTime plus or minus maxSkewSeconds; at the default of 86400 it spans
        // one day either side of the database clock.
        java.util.Date lowEnd = new java.util.Date(rdbmsTime.getTime() - (maxSkewSeconds * 1000));
        java.util.Date highEnd = new java.util.Date(rdbmsTime.getTime() + (maxSkewSeconds * 1000));
        java.util.Date now = new java.util.Date();

        //log only the first time we detect skew
    	//and calcualte the difference in the time from the 
    	//database
        if (now.before(lowEnd)) {
            // The warning is logged only when moving from unskewed to skewed; a later in-window
            // reading resets the flag, so the next skew is logged again.
            if (!isTimeSkewed) {
                logger.warn("CPE/RDBMS clock skew[lowEnd]: current time " + now + " (" + maxSkewSeconds + " maxSkewSeconds), lowEnd " + lowEnd + ", highEnd " + highEnd);
            }
            isTimeSkewed = true;
            // This is local minus database time, so it is negative when the local clock is behind;
            // 90000 seconds behind gives -90000.
            timeSkewSeconds = ( now.getTime() - rdbmsTime.getTime() ) / 1000;
        } else if (now.after(highEnd)) {
            if (!isTimeSkewed) {
                logger.warn("CPE/RDBMS clock skew[highEnd]: current time " + now + " (" + maxSkewSeconds + " maxSkewSeconds), lowEnd " + lowEnd + ", highEnd " + highEnd);
            }
            isTimeSkewed = true;
            timeSkewSeconds = ( now.getTime() - rdbmsTime.getTime() ) / 1000;
        } else {
        	isTimeSkewed = false;
        	timeSkewSeconds = 0;
        }
    }

    /**
     * Maintains a list of common, large id instances so that multiple instances of the
     * id w/ the same value do not exist
     *
     * @param strId - String representation of an id
     * @return matching or newly created id instance
     */
    private static synchronized Id getUniqueIdInstance(String strId) {
        // Both getUniqueIdInstance overloads are static synchronized, so they share the class lock
        // and the same map.
        Id retVal;
        // The map is case-insensitive, so strings differing only in letter case return the same
        // instance.
        retVal = (Id) stringToStaticId.get(strId);
        if (retVal == null) {
            retVal = new Id(strId);
            stringToStaticId.put(strId, retVal);
        }

        return retVal;
    }

    /**
     * Maintains a list of common, large id instances so that multiple instances of the
     * id w/ the same value do not exist
     *
     * @param res - resultset
     * @param colName - column value to read
     */
    private static synchronized Id getUniqueIdInstance(DBResult res, String colName) {
        Id tempVal;

        tempVal = res.getId(colName);
        // A null column yields null and adds nothing to the map.
        if (tempVal == null) {
            return null;
        }
        // The key is the canonical string, so the first Id read for a value becomes the shared
        // instance returned from then on.
        String strCanonical = tempVal.toString();
        Id retVal = (Id) stringToStaticId.get(strCanonical);
        if (retVal == null) {
            retVal = tempVal;
            stringToStaticId.put(strCanonical, retVal);
        }

        return retVal;
    }

	protected Object[] getDupClassErrParams(ClassInfo classToInsert,	ClassInfo classAlreadyPresent) {
		// Slot 0 is left for the caller; slots 1-2 describe the incoming class and 3-4 the one
		// already present.
		Object[] objAry = new Object[5];
		
		objAry[1] = classToInsert.getSymbolicClassName();
		StringBuffer msg = new StringBuffer();
		for( int i=0; i< classToInsert.getNumAliasIds(); i++) {
			// Aliases are joined with a trailing space each, such as "a b ".
			msg.append( classToInsert.getAliasId(i).toString() );
			msg.append(" ");
		}

		objAry[2] = msg.toString();
		objAry[3] = classAlreadyPresent.getSymbolicClassName();
		msg.setLength(0);
		for( int i=0; i< classAlreadyPresent.getNumAliasIds(); i++) {
			msg.append( classAlreadyPresent.getAliasId(i).toString() );
			msg.append(" ");
		}
		objAry[4] = msg.toString();
		return objAry;
	}

	/**
	 * Always returns true; a conflict is reported by exception, not by the return value.
	 */
	protected boolean addClassAlias(ClassInfo ci, Id aliasId) {
		// if the alias is already present, then just return.
		for( int i=0; i< ci.getNumAliasIds(); i++) {
			if( ci.getAliasId(i).equals(aliasId) ) {
				return true;
			}
		}

		// Unlike addClassInfo, there is no all-zeros exemption here; any alias already mapped to a
		// class throws.
		if( this.classInfoById.containsKey(aliasId) ) {
	    	throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_CLASS_ALIAS,
	    			new Object[] { aliasId.toString(), ci.getSymbolicClassName() } );
		}
		
		ci.addAliasId(aliasId);
		this.classInfoById.put(aliasId, ci);
		return true;  // alias added.
	}


    /**
     * Write to a log the specified cache load warning message, indicating
     * a problem exists with the metadata
     *
     * @param message - message to write to log w/ info about the cache load problem
     */
    private void logLoadWarning(String message) {
        logger.warn(message);
        // The flag is set with every warning logged through this method.
        cacheLoadError = true;
    }

    /* Performance counter lookup methods. */
    
    public Event getPchChangesSucceeded() {
    	// The lookup is lazy and unlocked; racing threads may each look it up and the last write
    	// wins, which volatile makes visible to all. With no object store name the counter stays
    	// null.
    	if (pchChangesSucceeded == null && objectStoreName != null)
    		pchChangesSucceeded = PCH.lookupEventByObjectStore(objectStoreName, "Changes", "Changes Succeeded");
    	return pchChangesSucceeded;
    }

    public Event getPchChangesFailed() {
    	if (pchChangesFailed == null && objectStoreName != null)
    		pchChangesFailed = PCH.lookupEventByObjectStore(objectStoreName, "Changes", "Changes Failed");
    	return pchChangesFailed;
    }

    public Meter getPchChangesInProgress() {
    	if (pchChangesInProgress == null && objectStoreName != null)
    		pchChangesInProgress = PCH.lookupMeterByObjectStore(objectStoreName, "Changes", "Changes In Progress");
    	return pchChangesInProgress;
    }

    public Event getPchRepositoryObjectsCreated() {
    	if (pchRepositoryObjectsCreated == null && objectStoreName != null)
    		pchRepositoryObjectsCreated = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Created");
    	return pchRepositoryObjectsCreated;
    }

    public Event getPchRepositoryObjectsDeleted() {
    	if (pchRepositoryObjectsDeleted == null && objectStoreName != null)
    		pchRepositoryObjectsDeleted = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Deleted");
    	return pchRepositoryObjectsDeleted;
    }

    public Event getPchRepositoryObjectsUpdated() {
    	if (pchRepositoryObjectsUpdated == null && objectStoreName != null)
    		pchRepositoryObjectsUpdated = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Updated");
		return pchRepositoryObjectsUpdated;
    }

    public Event getPchRepositoryObjectsLoaded() {
    	if (pchRepositoryObjectsLoaded == null && objectStoreName != null)
    		pchRepositoryObjectsLoaded = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Loaded");
    	return pchRepositoryObjectsLoaded;
    }

    public Event getPchEnumerations() {
    	if (pchEnumerations == null && objectStoreName != null)
    		pchEnumerations = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Enumerations");
    	return pchEnumerations;
    }

    public Event getPchEnumerationContinuations() {
    	if (pchEnumerationContinuations == null && objectStoreName != null)
    		pchEnumerationContinuations = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Enumeration Continuations");
    	return pchEnumerationContinuations;
    }

    /**
     * Determines if this ObjectStore is case sensitive.
     *
     */
    public boolean isCaseSensitive() {
    	return isCaseSensitive;
    }
    
	/**
	 * Create a new Id that can be used as a unique object identifier.
	 * @return the new Id.
	 */
	public Id createId()
	{
		// Sequential ids need a known database type and the GCD flag set; in every other case a
		// GUID is returned.
		if (dbType != null) {
			// Get the object store marker from the GCD.
			GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
			boolean useSequential = gcdObjectStore.getBooleanValue(GCDAttributeId.USE_SEQUENTIAL_IDS, 0, true);
			if (useSequential)
				return Id.createSequentialId(dbType);
		}
		
		// The default behavior is to create a GUID.
		return Id.createId();
	}

	/**
	 * Create a new Id that can be used as a unique object identifier.
	 * @param objectStoreId - the object store where this object will be stored.
	 * @return the new Id.
	 */
	public static Id createId(Id objectStoreId)
	{
		return getObjectStoreCache(objectStoreId).createId();
	}

    @Override
    protected StringBuffer dumpCacheXML(boolean dumpProps) {
        // The large initial capacity keeps the buffer from regrowing while a big cache is dumped.
        StringBuffer sb = new StringBuffer(500000);

        sb.append("Dumping object store cache for " + objectStoreName + (dumpProps ? " with properties" : " (classes only)") + ":\n");

        sb.append("<root>");
        // Only the first numRootClasses slots of rootClassInfo are filled, so later slots are not
        // read.
        for (int i=0; i < numRootClasses; i++) {
            dumpClassXML(sb,  rootClassInfo[i], 1, dumpProps);
        }
        sb.append("\n</root>\n");

        return sb;
    }
}
