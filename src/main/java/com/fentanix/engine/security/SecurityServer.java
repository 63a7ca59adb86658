package com.fentanix.engine.security;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.Cache;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.TransientCache;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.MSCacheRefreshAction;
import com.fentanix.engine.context.SOCacheRefreshAction;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.SelectStatementEx;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurityServer
{

    private static final Logger logger = Logger.getLogger(
        SecurityServer.class, SubSystem.Security);

    private static Perflog perfLogger = Perflog.Instance();    

    public static final int SECURITY_SO_TTL_DEFAULT = 30; // seconds
    public static final int SECURITY_SO_MAX_ENTRIES_DEFAULT = 8192;
    public static final int SECURITY_TRANSIENT_SO_MAX_ENTRIES = 2048;

    private static Map<Id, SecurityObjectCache> soCaches = 
        new ConcurrentHashMap<Id, SecurityObjectCache>();

    public static final int SECURITY_DESCRIPTOR_MAX_ENTRIES_DEFAULT = 8192;
    public static final int SECURITY_TRANSIENT_SD_MAX_ENTRIES = 2048;

    private static Map<Id, SecurityDescriptorCache> sdCaches = 
        new ConcurrentHashMap<Id, SecurityDescriptorCache>();

    private static final int MARKING_SET_CACHE_SIZE_DEFAULT = 8192; // Max entries
    private static final int MARKING_SET_CACHE_TTL_DEFAULT = 600; // seconds

    static
    {
        // Initialize performance logging callback
        try
        {
            // dumpCacheInfo is found by name through reflection, so it must stay public, static
            // and parameterless. A failed lookup is ignored and leaves no perf dump callback.
            perfLogger.addDumpCallback(SecurityServer.class.getMethod(
                "dumpCacheInfo", (Class[])null));
        }
        catch (Throwable t)
        {
        }
    }

    // Marking Sets
    private static MarkingSetCache getMarkingSetCache()
    {
        return getMarkingSetCache(false);
    }

    
    /**
     * The marking set cache lives on the DomainContext, and the class lock keeps two threads from
     * creating two caches for one context. forceNew replaces the cache, which is how setupMSCache
     * flushes it. The new cache has the default TTL and size.
     */
    private static synchronized MarkingSetCache getMarkingSetCache(boolean forceNew)
    {
        DomainContext dctx = DomainContext.getCurrent();
        
        MarkingSetCache msc = dctx.getMarkingSetCache();
       
        if ((null == msc) || (forceNew))
        {
            msc = new MarkingSetCache(false, MARKING_SET_CACHE_TTL_DEFAULT,
               MARKING_SET_CACHE_SIZE_DEFAULT, null, "Marking Set Cache", true);
            
            dctx.setMarkingSetCache(msc);
        }
       
        return msc;
    }

    public static class SecurityTemplateInfo
    {
        private boolean enabled = false;
        private boolean preserveDirectAces = false;
        private Id secId = null;

        public SecurityTemplateInfo(boolean enabledVal, boolean preserveDirectAcesVal,
            Id secIdVal)
        {
            this.enabled = enabledVal;
            this.preserveDirectAces = preserveDirectAcesVal;
            this.secId = secIdVal;

        }

        public boolean isEnabled()
        {
            return this.enabled;
        }

        public boolean preserveDirectAces()
        {
            return this.preserveDirectAces;
        }

        public Id getSecurityId()
        {
            return this.secId;
        }
    }

    public static void flushObjectStoreCaches(Id objectStoreId)
    {
        // flush cached object store entries
        soCaches.remove(objectStoreId);
        // Drops the store's whole shared SO and SD caches, which are rebuilt from current GCD
        // settings on next use. Transient caches are not touched.
        sdCaches.remove(objectStoreId);
    }

    /**
     * Creates a new SecurityDesc record for a Security Descriptor
     * 
     * @param dbContext
     * @param secId
     * @param sd
     */
    protected static void createSecDesc(DBContext dbContext, Id secId,
        SecurityDescriptor sd)
    {
        DBStatement stmt = new DBStatement(dbContext);
        try
        {
            DBInBindingList values = new DBInBindingList();
            values.add(secId);
            values.add(sd.toPersistableBytes());
            // The stored hash must be computed the same way queryForSD computes it, from
            // sd.hashCode(), or the row can never be found again.
            values.add(new Integer(sd.hashCode()));
            stmt.addFormatInBindingSQL(
                values,
                String.format(
                    "INSERT INTO %s (security_id, reference_count, nt_security_descriptor, hash) " +
                    "VALUES ( ?, 1, ?, ? ) ", stmt.getQualifiedDBObjectName("SecurityDesc")),
                null);
            stmt.executeCount();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Methods that determine what object properties DO NOT participate in the freeze process.
     * 
     * @param primaryId
     * @return
     */
    public static boolean canFreezeProperty(Id primaryId)
    {
        // Exactly these ten properties are excluded. Every other property id takes part in
        // freezing.
        return !primaryId.equals(Constants.Prop_Owner)
            && !primaryId.equals(Constants.Prop_Permissions)
            && !primaryId.equals(Constants.Prop_SecurityPolicy)
            && !primaryId.equals(Constants.Prop_SecurityFolder)
            && !primaryId.equals(Constants.Prop_SecurityParent)
            && !primaryId.equals(Constants.Prop_IsReserved)
            && !primaryId.equals(Constants.Prop_IsCurrentVersion)
            && !primaryId.equals(Constants.Prop_MajorVersionNumber)
            && !primaryId.equals(Constants.Prop_MinorVersionNumber)
            && !primaryId.equals(Constants.Prop_VersionStatus);
    }

    /**
     * The method determines whether the change to the security descriptor is allowed on a
     * reserved document, based on the query criteria.
     * 
     * @param isReservation - indicates whether the document is in reservation state.
     * @param reservationOwnerSid - security identifier of the reservation owner.
     * @param reservationType - the type of the current reservation.
     * 
     * @return true if the security descriptor can be changed; false - otherwise
     */
    public static boolean isModifiableForReservationType(boolean isReservation,
        byte[] reservationOwnerSid, int reservationType)
    {
        // An object that is not reserved can always be changed. A reserved one can be changed for
        // any reservation type other than 64 and 32. Type 64 allows a change only inside a
        // replication batch, and type 32 only for the checkout lock owner.
        boolean canChange = !isReservation;
        if (!canChange)
        {
            if (reservationType == 64)
            {
                // The only exception to the rule is for the update coming from the
                // replication process
                if (CallState.getCallContext().isInReplicationBatch())
                {
                    canChange = true;
                }
            }
            else if (reservationType == 32)
            {
                // The exception to the rule is when the security descriptor is being changed
                // by the reservation owner
                if (Arrays.equals(CallState.getCallContext().getSecurityContext()
                    .getCheckoutLockOwnerSid().getBytes(), reservationOwnerSid))
                {
                    canChange = true;
                }
            }
            else
            {
                canChange = true;
            }
        }

        return canChange;
    }

    /**
     * Does the user have Connect privilege on the given object store.
     * 
     * @param objectStoreId
     * 
     * @return hasConnectAccess
     */
    public static boolean hasConnectAccess(Id objectStoreId)
    {
        // Is this a security call
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            return true;
        }

        //Check to see if we can create this type of item
        if (objectStoreId != null && !Id.ZERO_ID.equals(objectStoreId))
        {

            // A null or zero store id stands for the domain and always passes. Otherwise bit
            // 0x00100000 of the store's effective access decides.
            SecurityDescriptor objectStoreSD = GCDHelper
                .getSecurityDescriptor(objectStoreId);
            if ((objectStoreSD.getEffectiveAccess() & 0x00100000) == 0x00100000)
                return true;
            else
                return false;

        }

        //If this is the domain if the user can even log on they have this permission.
        return true;
    }

    /**
     * Does the user have read access on the domain.
     * 
     * @return true if read access is granted on the domain
     */
    public static boolean hasDomainReadAccess()
    {
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            return true;
        }

        SecurityDescriptor domainSD = GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
        if ((domainSD.getEffectiveAccess() & 1) == 1)
            return true;
        else
            return false;
    }

    /**
     * Does the security descriptor have ViewContent rights
     * 
     * @param coid
     *            the CompactObjeccId of the object to check ViewContent rights
     * 
     * @return true if ViewContent rights are granted
     */
    public static boolean hasViewContentAccess(CompactObjectId coid)
    {
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            return true;
        }

        // Create an object access manager for the object
        AccessManager security = getObjectSecurity(coid, null);
        // No AccessManager means denied here, while doesAccessAllowLoadOrQuery allows access in
        // the same situation.
        if (security != null)
        {
            int effAccess = security.getEffectiveAccess();
            if ((effAccess & 0x80) != 0x80)
            {
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Does the access mask allow load or query
     * 
     * @param orb
     * 
     * @return true if load or query is allowed
     */
    public static boolean doesAccessAllowLoadOrQuery(ObjectReferenceBase orb)
    {
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            return true;
        }

        CompactObjectId coid = new CompactObjectId(orb);
        AccessManager security = getObjectSecurity(coid, null);
        if (security != null)
        {
            return doesAccessAllowLoadOrQuery(security.getEffectiveAccess());
        }
        else
        {
            // No AccessManager counts as allowed.
            return true;
        }
    }

    /**
     * Does the access mask allow load or query
     * 
     * @param access
     *            the access mask
     * 
     * @return true if load or query is allowed
     */
    public static boolean doesAccessAllowLoadOrQuery(int access)
    {
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            return true;
        }
        // Either bit 0x1 or bit 0x80000 is enough, since 0x80001 is 0x80000 | 0x1.
        if ((access & 0x80001) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Does the access mask allow PublicationObject.Publish
     */
    public static boolean doesAccessAllowPublish(int access)
    {
        if ((access & 0x800) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get the raw marking set from the security server and associated cache.
     * 
     * @param markingSetId
     * 
     * @return MarkingSet
     */
    public static MarkingSet findMarkingSet(Id markingSetId)
    {
        return findMarkingSet(markingSetId, false, false);
    }

    public static MarkingSet findMarkingSet(Id markingSetId, boolean isTransientUpdate,
        boolean isForcedUpdate)
    {
        // GCD.checkEpoch runs before any cache is consulted.
        if (isForcedUpdate)
        {
            GCD.checkEpoch();
        }

        MarkingSet markingSet = null;
        // A transient update skips both caches and always rereads the marking set from the GCD.
        if (!isTransientUpdate)
        {
            // Try to find in per transaction cache
            MSCacheEntry msce = null;
            Cache tCache = CallState.getCallContext().getSecurityContext()
                .getTransientMSCache();
            if (tCache != null)
            {
                msce = (MSCacheEntry) tCache.find(markingSetId);
                if (msce != null)
                {
                    markingSet = msce.getMarkingSet();
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Marking set found in transient cache: name "
                            + markingSet.getName() + ", ID " + markingSet.getId()
                            + ", epoch " + markingSet.getEpoch());
                    }
                    return markingSet;
                }
            }

            // Else, try to find in main cache
            msce = (MSCacheEntry) getMarkingSetCache().find(markingSetId);
            if (msce != null)
            {
                markingSet = msce.getMarkingSet();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Marking set found in main cache: name "
                        + markingSet.getName() + ", ID " + markingSet.getId()
                        + ", epoch " + markingSet.getEpoch());
                }
                return markingSet;
            }
        }

        // Find GCD object
        GCDObject ms = GCD.getObject(0L, markingSetId);
        // An unknown id is logged and returns null rather than throwing.
        if (null == ms)
        {
            logger.warn("Was not able to find marking set ID " + markingSetId);
            return null;
        }

        long msEpoch = ms.getEpoch();

        //Transient update?
        if (isTransientUpdate
            && CallState.getCallContext().getExecutionValues().getMSRefreshAction() == null)
        {
            // The refresh action is created and registered once per call, and later transient
            // updates in the same call reuse it.
            MSCacheRefreshAction ra = new MSCacheRefreshAction();
            CallState.getCallContext().getExecutionValues().setMSRefreshAction(ra);
            TransactionListener.register(MSCacheRefreshAction.class.getName(), ra, null);
        }

        // Marking set is not there, so we add it to the cache and also to all related
        // transient caches.
        // The other modifications utilizing this marking set in the same transaction
        // will acquire the new copy of the marking set immediately without
        // reloading from the GCD.
        // All datastructures are valid and being put together in the MarkingSet constructor
        boolean isTransientCache = isTransientUpdate
            || CallState.getCallContext().isInUserInitiatedTrans();
        // Sets loaded during a transient update or a user-initiated transaction go into the call's
        // transient marking set cache, not the shared one.
        if (isTransientCache)
        {
            Cache cache = CallState.getCallContext().getSecurityContext()
                .getTransientMSCache();
            markingSet = processGcdMarkingSet(ms, msEpoch, cache, true);
        }
        else
        {
            markingSet = processGcdMarkingSet(ms, msEpoch, getMarkingSetCache(), false);
        }
        return markingSet;
    }

    /**
     * Creates a client appropriate MarkingSet object from a GCDObject
     */
    private static MarkingSet processGcdMarkingSet(GCDObject ms, long msEpoch,
        Cache cache, boolean isTransientCache)
    {
        String msName = ms.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);

        Boolean msIsHierarchical = ms.getBooleanValue(GCDAttributeId.SET_TYPE, 0);
        Id msId = ms.getIdValue(GCDAttributeId.OBJECT_ID, 0);
        int nMarkings = 0;

        // Only the first MARKING_COLLECTION child is read, and its children are the markings.
        List children = ms.getChildren(false, false, false,
            GCDObjectType.MARKING_COLLECTION);
        ArrayList marks = null;
        if (children != null && children.size() > 0)
        {
            GCDObject mcoll = (GCDObject) children.get(0);
            children = mcoll.getChildren();
            if (children != null)
            {
                int nmark = children.size();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Marking set's markings fetched; number " + nmark);

                marks = new ArrayList(nmark);
                for (int i = 0; i < nmark; i++)
                {
                    GCDObject m = (GCDObject) children.get(i);
                    // Each marking is added to the same cache under its own id, before the set
                    // itself is added.
                    Marking marking = processGcdMarking(m, cache, isTransientCache);
                    marks.add(marking);
                    nMarkings++;
                }
            }
        }

        if (marks == null)
        {
            // Create empty list to avoid NPE on the client
            marks = new ArrayList(1);
        }

        if (msIsHierarchical == null)
        {
            // Default markings set is non-hierarchical.
            msIsHierarchical = Boolean.FALSE;
        }
        MarkingSet markingSet = new MarkingSet(msId, msName, msIsHierarchical, msEpoch,
            marks, cache, isTransientCache);
        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Marking set added to the "
                + (isTransientCache ? "transient" : "main") + " cache: name " + msName
                + ", ID " + msId + ", epoch " + msEpoch);
        }

        // Add the marking set to the cache
        // TODO: Structure to disallow any modification to the marking set in the cache
        //       right here to make the object immutable
        cache.add(new MSCacheEntry(msId, markingSet));
        return markingSet;
    }

    /**
     * Creates a client appropriate Marking object from a GCDObject
     * 
     * @param m
     * @param cache
     * @param isTransient
     * @return
     */
    static Marking processGcdMarking(GCDObject m, Cache cache, boolean isTransient)
    {
        // A missing ACCESS_MASK reads as 0.
        int mMask = m.getIntegerValue(GCDAttributeId.ACCESS_MASK, 0, 0);
        String mValue = m.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        Id mId = m.getIdValue(GCDAttributeId.OBJECT_ID, 0);

        byte[] mSd = m.getBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, 0);

        SecurityDescriptor sd = null;
        if ((null == mSd) || 0 == mSd.length)
        {
            // Default to an empty security descriptor
            sd = new SecurityDescriptor(null, null, null, new AccessControlList());
        }
        else
        {
            sd = SecurityDescriptor.loadFromBytes(mSd);
        }
        Marking marking = new Marking(mId, mValue, mMask, sd);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Marking added to the " + (isTransient ? "transient" : "main") 
                + " cache: value " + mValue + ", constraints " + mMask 
                + ", id " + mId + ", sd length " + ((null != mSd) ? mSd.length : -1));
        }
            
        // Add the marking to the cache
        // TODO: Structure to disallow any modification to the marking set in the cache
        //       right here to make the object immutable
        cache.add(new MSCacheEntry(mId, marking));
        
        return marking;
    }

    /**
     * Both epochs start at -1. lastMSEpoch being -1 also suppresses the flush trace on the first
     * flush at startup.
     */
    private static long lastVerEpoch = -1;
    private static long lastMSEpoch = -1;

    /**
     * Sets up this class according to the cache configuration contained in a
     * ServerCacheConfiguration object obtained from GCD. If this class is already
     * correctly configured from the supplied ServerCacheConfiguration, then the cache is
     * not reset nor is the configuration modified.
     * 
     * @param isForcedRefresh
     *            refresh even if the GCD epoch has not changed
     */
    public static synchronized void setupMSCache(boolean isForcedRefresh)
    {
        long newVerEpoch = GCDHelper.getEpoch();
        // Nothing happens unless the GCD epoch moved since the last call or a refresh is forced.
        if (newVerEpoch != lastVerEpoch || isForcedRefresh)
        {
            lastVerEpoch = newVerEpoch;

            GCDObject serverCacheConfiguration = ServerConfigHelper
                .getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
            int newTTL = MARKING_SET_CACHE_TTL_DEFAULT;
            int newSize = MARKING_SET_CACHE_SIZE_DEFAULT;

            if (serverCacheConfiguration != null)
            {
                newSize = serverCacheConfiguration.getIntegerValue(
                    GCDAttributeId.MARKING_SET_CACHE_MAX_ENTRIES, 0, newSize);
                newTTL = serverCacheConfiguration.getIntegerValue(
                    GCDAttributeId.MARKING_SET_CACHE_ENTRY_TTL, 0, newTTL);
            }
            
            // Reset parameters
            int oldTTL = getMarkingSetCache().getTTL();
            int oldSize = getMarkingSetCache().getMaxEntries();
            if (oldTTL != newTTL)
            {
                if (logger.isModerateTraceEnabled())
                {
                    logger.traceModerate("Marking set cache TTL was changed from " + oldTTL + " to " + newTTL);
                }
                getMarkingSetCache().setTTL(newTTL);
            }

            if (oldSize != newSize)
            {
                if (logger.isModerateTraceEnabled())
                {
                    logger.traceModerate("Marking set cache max entries was changed from " 
                        + oldSize + " to " + newSize);
                }
                getMarkingSetCache().setMaxEntries(newSize);
            }

            GCDObject mss = GCDHelper.getContainerByObjectType(GCDObjectType.MARKING_SETS);
            long newMSEpoch = mss.getEpoch();

            oldSize = getMarkingSetCache().size();
            // The cache is flushed when the MARKING_SETS container epoch changed, or on a forced
            // refresh if the cache holds any entries. Example: a forced refresh with the same
            // epoch and 0 entries does nothing.
            if ((newMSEpoch != lastMSEpoch) || (isForcedRefresh && (oldSize > 0)))
            {
                // Flush marking set cache
                MarkingSetCache newMsc = getMarkingSetCache(true);
                newMsc.setTTL(newTTL);
                newMsc.setMaxEntries(newSize);
                if (logger.isDetailTraceEnabled() && (lastMSEpoch != -1)) // No later than first call at startup time
                {
                    logger.traceDetail("Marking set cache flushed; entries removed "
                        + oldSize + ", max size " + newSize + ", TTL " + newTTL
                        + ", new epoch " + newMSEpoch);
                }
                lastMSEpoch = newMSEpoch;
            }
        }
    }

    /**
     * Searches the SecurityDesc table for an existing Security Descriptor
     * 
     * @param dbContext
     * @param sd
     * @return the corrisponding secId or null
     */
    protected static Id queryForSD(DBContext dbContext, SecurityDescriptor sd)
    {
        DBStatement stmt = new DBStatement(dbContext);
        try
        {
            try
            {
                DBInBindingList values = new DBInBindingList();
                // The hash only narrows the candidates. Rows that share a hash are told apart by
                // comparing their stored bytes with sd.toPersistableBytes(). Example: two
                // descriptors with equal hashCode but different ACEs both come back, and only the
                // byte-equal one matches.
                values.add(new Integer(sd.hashCode()));
                String sql = String.format(
                    "SELECT security_id, nt_security_descriptor FROM %s WHERE hash = ?",
                    stmt.getQualifiedDBObjectName("SecurityDesc"));
                stmt.addFormatInBindingSQL(values, sql, null);

                DBResult result = stmt.execute();
                while (result.nextRow())
                {
                    Id secId = result.getId("security_id");
                    byte[] sdBytes = result.getBytes("nt_security_descriptor");
                    // A row with an empty stored descriptor never matches.
                    if (sdBytes.length > 0
                        && Arrays.equals(sdBytes, sd.toPersistableBytes()))
                    {
                        return secId;
                    }
                }
                return null;
            }
            catch (EngineRuntimeException ert)
            {
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Dead lock occurred searching for SecurityDescriptor with hash "
                        + sd.hashCode());
                }
                //Handle Dead Lock
                if (ert.getExceptionCode().equals(ExceptionCode.E_DEADLOCK_ERROR))
                {
                    // A deadlock is reported as not found, so findOrCreateSD goes on to insert a
                    // new row. Any other error is rethrown.
                    return null;
                }
                throw ert;
            }
        }
        finally
        {
            stmt.close();
        }
    }

    private static Cache getMainSDCache(Id osId)
    {
        SecurityDescriptorCache cache = sdCaches.get(osId);
        if (cache == null)
        {
            GCDObject gcdObjectStore = GCDHelper.getObject(osId);
            String osName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);

            int SDMaxEntries = gcdObjectStore.getIntegerValue(
                GCDAttributeId.SECURITY_DESC_CACHE_MAX_ENTRIES, 0,
                SECURITY_DESCRIPTOR_MAX_ENTRIES_DEFAULT);
            // Descriptor entries never expire by time. The size limit comes from the store's GCD
            // setting, 8192 by default, and SecurityDescriptorCache follows later GCD changes to
            // it.
            cache = new SecurityDescriptorCache(osId, true /* needsByValue */, 0 /*
                                                                                 * ttl =
                                                                                 * unlimited
                                                                                 */,
                SDMaxEntries, osName, "Security Descriptor Cache", true);

            sdCaches.put(osId, cache);
        }
        return cache;
    }

    /**
     * Looks up the given security template of the object's security policy.
     * 
     * @param dbContext
     * @param pObj
     * @param templateId
     * @return the template info, or null if none was found
     */
    public static SecurityTemplateInfo getSecurityTemplateSD(DBContext dbContext,
        IndependentlyPersistableObject pObj, Id templateId)
    {
        /*
         * first check the secId of the pObj get the class properties see if a security
         * template exists
         */
        Id secPolicyId = null;

        // The object's SecurityPolicy is used only when its property state is VALUE or REFERENCE.
        // Any other state, or a missing property, gives a null result.
        if (pObj.getProperties().isPropertyPresent("SecurityPolicy"))
        {
            PropertyImpl secPolicyProp = (PropertyImpl) pObj.getProperties().get(
                "SecurityPolicy");

            /* Check if the reference object is complete */
            if ((secPolicyProp.getState() == PropertyState.VALUE)
                || (secPolicyProp.getState() == PropertyState.REFERENCE))
            {
                ObjectReferenceBase orb = secPolicyProp
                    .getObjectReference();
                secPolicyId = Id.asIdOrNull(orb.getObjectIdentity());
                if (secPolicyId == null)
                {
                    // A policy reference without a usable Id raises E_OBJECT_NOT_FOUND.
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null);
                }
            }
        }

        /* If security policy was saved on the object */
        if (secPolicyId != null)
        {
            DBStatement stmt = new DBStatement(dbContext);
            try
            {
                DBInBindingList values = new DBInBindingList();
                values.add(secPolicyId);
                values.add(templateId);
                
                // The two statements differ only in join syntax. Both select is_enabled,
                // security_id and preserve_direct_permissions, in that order.
                if (dbContext.getDBType() == DatabaseType.ORACLE)
                {
                    stmt.addFormatInBindingSQL(
                        values,
                        String.format("SELECT t.is_enabled, t.security_id, " +
                            "p.preserve_direct_permissions FROM %s p, %s t " +
                            "WHERE t.parent_id = p.object_id AND p.object_id =? " +
                            "AND t.apply_state_id = ?",
                            stmt.getQualifiedDBObjectName("SecurityPolicy"), 
                            stmt.getQualifiedDBObjectName("SecurityTemplate")), null);
                }
                else
                {
                    stmt.addFormatInBindingSQL(
                        values,
                        String.format("SELECT t.is_enabled, t.security_id, " +
                            "p.preserve_direct_permissions FROM %s p " +
                            "INNER JOIN %s t ON t.parent_id = p.object_id " +
                            "WHERE p.object_id =?  AND t.apply_state_id = ?",
                            stmt.getQualifiedDBObjectName("SecurityPolicy"), 
                            stmt.getQualifiedDBObjectName("SecurityTemplate")), null);
                }
                
                // boolean, guid, boolean
                int[] outBindings = { DBStatementBase.DATATYPE_BOOLEAN, DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_BOOLEAN };
                stmt.addOutBindings(outBindings);
                DBResult results = stmt.execute();
                if (results.nextRow())
                {
                    // The result columns are 0 is_enabled, 1 security_id and 2
                    // preserve_direct_permissions, hence the constructor arguments read 0, 2, 1.
                    // Only the first matching row is used.
                    return new SecurityTemplateInfo(results.getBoolean(0), results
                        .getBoolean(2), results.getId(1));
                }
            }
            finally
            {
                stmt.close();
            }
        }
        return null;
    }

    /**
     * Loads a Security Descriptor row from the SecurityDesc table.
     * 
     * @param dbContext
     * @param secId
     * @return the security descriptor, or null if not found
     */
    static SecurityDescriptor loadSecDBRow(DBContext dbContext, Id secId)
    {
        //Handle Input Paramaters
        if (dbContext == null || secId == null)
            return null;

        //Build Sql Staement
        SecurityDescriptor sd = null;
        DBStatement sql = new DBStatement(dbContext);
        try
        {
            DBInBindingList values = new DBInBindingList();
            values.add(secId);
            sql.addFormatInBindingSQL(values, String.format(
                "SELECT nt_security_descriptor, hash FROM %s WHERE security_id = ?",
                sql.getQualifiedDBObjectName("SecurityDesc")), null);

            DBResult res = sql.execute();

            if (res.nextRow())
            {
                InputStream is = new ByteArrayInputStream(res
                    .getBytes("nt_security_descriptor"));
                sd = SecurityDescriptor.deserialize(new DataInputStream(is));
            }

        }
        finally
        {
            sql.close();
        }
        return sd;
    }

    public static SDCacheEntry loadSecDesc(DBContext dbContext, Id secId)
    {
        return loadSecDesc(dbContext, secId, true);
    }
    
    public static SDCacheEntry loadSecDescNoException(DBContext dbContext,
            Id secId)
    {
        return loadSecDesc(dbContext, secId, false);
    }

    /**
     * Calls loadSecDBRow to load a Security Descriptor from the DB and returns the cached
     * result.
     * @param throwOnBadSecurityId flag indicating to throw exception when the context or
     *      security id is missing or invalid
     *  
     * @param dbContext
     * @param secId
     * @throws EngineRuntimeException
     */
    private static SDCacheEntry loadSecDesc(DBContext dbContext, Id secId,
            boolean throwOnBadSecurityId)
    {
        //Handle Input Paramaters
        if (dbContext == null)
        {
            if (throwOnBadSecurityId)
            {
                throw new EngineRuntimeException(
                    ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "DBContext");
            }
            else
            {
                return null;
            }
        }

        // throwOnBadSecurityId covers only bad parameters. A valid id with no SecurityDesc row
        // still throws SECURITY_MISSING_SECURITY_ID below.
        if (secId == null || Id.ZERO_ID.equals(secId))
        {
            if (throwOnBadSecurityId)
            {
                throw new EngineRuntimeException(
                    ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "security_id");
            }
            else
            {
                return null;
            }
        }

        Cache mainCache = null;
        Cache transientCache = null;
        Id osId = dbContext.getObjectStoreId();
        mainCache = getMainSDCache(osId);

        SDCacheEntry sdce = (SDCacheEntry) mainCache.find(secId);
        if (sdce == null)
        {
            // Is this a transient cache
            if (CallState.getCallContext().isInDistributedTransaction())
            {
                // Try to find in the transient cache
                transientCache = getTransientSDCache(osId);
                // The transient cache is consulted only inside a distributed transaction.
                sdce = (SDCacheEntry) transientCache.find(secId);
            }
            if (sdce == null)
            {
                // The SD was not found in either the main or transient cache
                // so we need to go to the database
                SecurityDescriptor sd = loadSecDBRow(dbContext, secId);
                if (sd == null)
                {
                    throw new EngineRuntimeException(
                        ExceptionCode.SECURITY_MISSING_SECURITY_ID, secId);
                }

                // Add to cache
                if (CallState.getCallContext().isInUserInitiatedTrans())
                {
                    // Rows read inside a user-initiated transaction go to the transient cache
                    // instead of the shared one.
                    sdce = new SDCacheEntry(secId, sd);
                    transientCache.add(sdce);
                }
                else
                {
                    sdce = new SDCacheEntry(secId, sd);
                    mainCache.add(sdce);
                }
            }
        }
        return sdce;
    }

    /**
     * 
     * Private inner class for ordering ACE lists
     * 
     */
    private static class AclComparator implements Comparator
    {

        /**
         * Orders ACEs by source type, then access type, then grantee string. This gives
         * findOrCreateSD one canonical order.
         */
        public int compare(Object o1, Object o2)
        {
            int srcSort = 0;
            int typeSort = 0;

            AccessControlEntry ace1 = (AccessControlEntry) o1;
            AccessControlEntry ace2 = (AccessControlEntry) o2;

            // Sort by Entry Type
            srcSort = ace1.getSourceType().getValue() - ace2.getSourceType().getValue();

            // if the sort was equivilant order by AccessType
            if (srcSort != 0)
            {
                return srcSort;
            }

            // Sort by Access type
            typeSort = ace1.getAccessType().getValue() - ace2.getAccessType().getValue();

            if (typeSort != 0)
            {
                return typeSort;
            }

            return ace1.getGrantee().toString().compareTo(ace2.getGrantee().toString());

        }

        /**
         * All AclComparator instances order the same way, so any two are equal.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof AclComparator)
            {
                return true;
            }
            return false;
        }

    }

    /**
     * Sorts the discretionary ACL of the given Security descriptor in place.
     * 
     * @param sd
     */
    public static void sortAccessControlList(SecurityDescriptor sd)
    {
        AccessControlEntry[] aces = sd.getDiscretionaryAcl()
            .toArray();
        Arrays.sort(aces, new AclComparator());
        ArrayList nList = new ArrayList();

        for (int lp = 0; lp < aces.length; lp++)
        {
            nList.add(aces[lp]);
        }
        sd.getDiscretionaryAcl().setAces(nList);
    }

    /**
     * Given a Security descriptor this function will return the SDRow for that Security
     * descriptor if it exists in cache or in the database. If none of this exists creates
     * a new SDRow and returns that.
     * 
     * @param dbContext
     * @param sd
     * @return
     */
    public static SDCacheEntry findOrCreateSD(DBContext dbContext, SecurityDescriptor sd)
    {
        // Null inputs return null. The caller's ACL is sorted in place before any lookup, so
        // descriptors with the same ACEs in a different order hash, compare and persist
        // identically and share one SecurityDesc row.
        if ((dbContext == null) || (sd == null))
        {
            return null;
        }

        //Sort ACL before saving
        SecurityServer.sortAccessControlList(sd);

        Cache mainCache = null;
        Cache transientCache = null;

        // Find Security descriptor in cache
        Id osId = dbContext.getObjectStoreId();
        mainCache = getMainSDCache(osId);

        // The shared cache is searched by descriptor content, not by id, which is why it is built
        // with needsByValue set.
        SDCacheEntry sdce = (SDCacheEntry) mainCache.findByValue(sd);

        if (sdce == null)
        {
            // Try to find in the transient cache
            transientCache = getTransientSDCache(osId);
            sdce = (SDCacheEntry) transientCache.findByValue(sd);
            if (sdce == null)
            {
                //Try to find SD in database
                Id secId = queryForSD(dbContext, sd);

                // Created
                if (secId != null)
                {
                    // This Security Descriptor was found in the database 
                    // so add to the cache
                    if (CallState.getCallContext().isInUserInitiatedTrans())
                    {
                        // A row found inside a user-initiated transaction goes to the transient
                        // cache. It reaches the shared cache only when the registered flush action
                        // runs.
                        sdce = new SDCacheEntry(secId, sd);
                        transientCache.add(sdce);
                    }
                    else
                    {
                        sdce = new SDCacheEntry(secId, sd);
                        mainCache.add(sdce);
                    }
                }
                else
                {
                    // No Security Descriptor was found in the database 
                    // so create a new one
                    ObjectStoreCache osc = 
                        ObjectStoreCache.getObjectStoreCache(dbContext.getObjectStoreId());

                    // Generate a new access id for the object store to use
                    secId = osc.createId();
                    // A new row starts with reference_count 1 and is added only to the transient
                    // cache, whatever the transaction type.
                    SecurityServer.createSecDesc(dbContext, secId, sd);
                    sdce = new SDCacheEntry(secId, sd);
                    transientCache.add(sdce);
                }
            }
        }

        // Return SD row
        return sdce;
    }

    /**
     * Copies a Security Descriptor and applies a Security Template. This will return an SDRow
     * to be updated
     * 
     * @param dbContext
     * @param templateSecId
     * @param preserveDirectAces
     * @param templateId -The populated Id of the Template to be applied to this sd
     * @param cur
     *            -the current SDRow
     * @return new SDRow for the created or existing Security descriptor
     */
    public static SDCacheEntry prepareTemplateApplication(DBContext dbContext,
        Id templateSecId, boolean preserveDirectAces, Id templateId, SDCacheEntry cur)
    {
        // The template is applied to a new SecurityDescriptor built from cur's descriptor, not to
        // the one held by cur. The result is then found or stored as its own SecurityDesc row.
        SDCacheEntry sdceTemplate = null;

        //Get the Security ID for the Template
        if (templateSecId == null || Id.ZERO_ID.equals(templateSecId))
            return null;

        //Get the SDRow for the template
        sdceTemplate = loadSecDesc(dbContext, templateSecId, false);
        // The template id was checked above, so this branch is reached when dbContext is null. A
        // missing SecurityDesc row already throws inside loadSecDesc.
        if (sdceTemplate == null)
        {
            throw new EngineRuntimeException(
                ExceptionCode.SECURITY_MISSING_SECURITY_ID, templateSecId);
        }

        // Make a Copy

        SecurityDescriptor newSD = new SecurityDescriptor(cur.getSecurityDescriptor());

        //Apply the template
        newSD.applyTemplate(sdceTemplate.getSecurityDescriptor(), preserveDirectAces,
            templateId);

        //Find the new SD using the newSD
        SDCacheEntry newSDCE = findOrCreateSD(dbContext, newSD);

        return newSDCE;
    }

    /**
     * Returns the Access Manager for this object id given the passed parameters.
     * 
     * @param coidVal
     * @param propType
     * @return
     */
    public static AccessManager getObjectSecurity(CompactObjectId coidVal,
        SecurityPropagation propType)
    {
        // Fetch the AccessManager if it has already been fetched
        AccessManager am = CallState.getCallContext().getSecurityContext()
            .accessManagerGet(coidVal);
        // The call context keeps the AccessManagers already built in this call, and
        // getSecurityFromQueryResult stores into it. A hit skips the JIT lookup, both SO caches
        // and the database.
        if (am != null)
        {
            return am;
        }

        // Set default propagation
        if (propType == null)
        {
            // With the default NONE propagation, a database lookup does not add a new entry to the
            // shared SO cache outside a distributed transaction.
            propType = SecurityPropagation.PROPAGATION_NONE;
        }

        Id osId = coidVal.getObjectStoreId();

        //Build Class Info
        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(osId);
        ClassInfo requiredClass = objStoreCache.getClassInfo(coidVal.getClassId());

        // Class descriptions without a table have no object security
        if ((requiredClass.getTableName() == null)
            && (objStoreCache.isKindOf(requiredClass, Constants.Class_ClassDescription)))
        {
            // Not a really good result, but it shouldn't hurt anyone either.
            return null;
        }

        // Try just in time cache ( Item IS NOT and document a Folder or Custom Object
        // And for True MF we will only by pass the item if knwon to be a non table backed one
        am = jitCacheHit(coidVal.getObjectId(), osId, requiredClass, objStoreCache);
        if (am != null)
            return am;

        DBContext dbContext = CallState.getCallContext().getDBContext(osId);

        // Check the cache/lookup for Standard Objects
        SOCacheEntry soce = findSOCacheEntry(coidVal);
        if (soce != null)
        {
            // An indirect entry holds no descriptor of its own. Security is resolved from the
            // proxy object it points to, with PROPAGATION_PROXY.
            if (soce.isIndirect())
            {
                CompactObjectId coid = soce.getIndirectId();
                AccessManager proxyAM = getObjectSecurity(coid, 
                    SecurityPropagation.PROPAGATION_PROXY);
                if (proxyAM == null)
                {
                    ObjectStoreCache osCache = ObjectStoreCache
                        .getObjectStoreCache(coid.getObjectStoreId());
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Missing proxy; class info = " + 
                            osCache.getClassInfo(coid.getClassId()).getSymbolicClassName() 
                            + "object id = " + coid.getObjectId());
                    }

                    // We need to re-calculate this so we can add it
                    purgeObjectEntry(coidVal);
                    // Without the purge, the retry would find the same indirect entry again. With
                    // it, the lookup falls through toward the database.
                    return getObjectSecurity(coidVal, propType);
                }
                else
                    return proxyAM;
            }

            am = new AccessManager(coidVal);
            am.setPartialProxies(soce.getAllSecurityProxies());
            am.setMarkingsDescritor(soce.getMarkingsDescriptor());

            // Load the Security Descriptor Row
            SDCacheEntry sdce = loadSecDesc(dbContext, soce.getSecurityId(), true);
            am.setSecurityDescriptor(sdce.getSecurityDescriptor());
            
            // TODO: Implement Propagated markings processing
            
            return am;
        }

        // Didn't find Security from the cache, look in the database

        //pass the osId to the get object security routine.
        am = getSecurityFromDB(propType, new HashSet(), coidVal.getObjectId(), coidVal
            .getClassId(), coidVal.getObjectStoreId());

        return am;

    }

    /**
     * This method returns the actualclass symbolic name of the passed in object reference.
     * With property info cached one should be able to know imediately the result. With ovp
     * or GlobalIdentity you will need to look up the result.
     * 
     * @param orb
     * @return
     */
    public static String getObjectActualClassName(ObjectReferenceBase orb)
    {

        return getObjectActualClassName(null, orb, false);
    }

    /**
     * This method returns the actualclass symbolic name of the passed in object reference.
     * With property info cached one should be able to know imediately the result. With ovp
     * or GlobalIdentity you will need to look up the result.
     * 
     * @param propInfo
     * @param orb
     * @return
     */
    public static String getObjectActualClassName(PropertyInfo propInfo,
        ObjectReferenceBase orb)
    {
        return getObjectActualClassName(propInfo, orb, false);
    }

    /**
     * This method returns the actualclass symbolic name of the passed in object reference.
     * With property info cached one should be able to know imediately the result. With ovp
     * or GlobalIdentity you will need to look up the result.
     * 
     * @param propInfo
     * @param orb
     * @param skipMFDCheck
     * @return
     */
    public static String getObjectActualClassName(PropertyInfo propInfo,
        ObjectReferenceBase orb, boolean skipMFDCheck)
    {

        long t1 = TimerMeasurement.getMillis();

        try
        {

            String classIdent = orb.getClassIdentity();
            boolean isVersionSeries = false;
            // A VersionSeries reference is recognised by its class id text or its symbolic name,
            // both case-insensitive. It bypasses the static class shortcut below and always yields
            // "VersionSeries".
            if ((classIdent != null)
                && (Constants.Class_VersionSeries.toString().equalsIgnoreCase(classIdent) 
                || "VersionSeries".equalsIgnoreCase(classIdent)))
            {
                isVersionSeries = true;
            }

            //Can we avoid the lookup?
            ObjectStoreCache staticMDC = ObjectStoreCache.getStaticObjectStoreCache();
            ClassInfo ci = staticMDC.getClassInfoNoError(classIdent);
            // A class without a table in the static cache needs no object lookup, and its base
            // name is the answer. The exception is a persistent class referenced by a
            // GlobalIdentity, whose actual class comes from its GCD object.
            if (ci != null && ci.getTableName() == null && isVersionSeries == false)
            {
                if (ci.isPersistentClass() && orb instanceof GlobalIdentity)
                {
                    // ovp case, we have to look up based on the GCD object
                    GCDObject gcdObj = GCDHelper.getObjectNoError(orb.getObjectId());
                    //Check for null
                    if (gcdObj == null)
                    {
                        throw createObjectNotFoundException(orb.getObjectId(), classIdent,
                            propInfo, ci);
                    }

                    return GCDHelper.getActualClassName(gcdObj, ci.getSymbolicClassName());
                }
                else
                {
                    return ci.getSymbolicClassName(); // simply return the base
                }
            }

            //Try the guid cache
            CompactObjectId coidVal = new CompactObjectId(orb);
            SOCacheEntry soce = findSOCacheEntry(coidVal);
            if (soce != null)
            {
                // An object marked for deletion is reported as not found when the call context
                // hides recoverable objects for its store, unless skipMFDCheck is set.
                if (!skipMFDCheck 
                    && soce.getIsMFD() 
                    && CallState.getCallContext().hideRecoverableObjects(coidVal.getObjectStoreId()))
                {
                    throw createObjectNotFoundException(coidVal.getObjectId(), coidVal
                        .getClassId().toString(), propInfo, null);
                }

                // if we are adding a versionseries the return will be versionseries
                // Take the classId and convert to actual class accounting for EQVP
                if (isVersionSeries)
                    return "VersionSeries";
                else
                    return getActualClassName(coidVal.getObjectStoreId(), soce
                        .getActualClassId().toString());
            }

            //We are still unsure what to do when we have a created object
            //Thats okay if we have it in the created objects then we know the answer
            String createdClass = (String) CallState.getCallContext()
                .getSecurityContext().getCreatedObjectsCache().get(coidVal);
            // Objects created in this call are looked up in the created objects cache, which maps
            // them to their class name.
            if (createdClass != null)
            {
                return createdClass;

            }

            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(coidVal
                .getObjectStoreId());
            ci = osc.getClassInfo(coidVal.getClassId());

            // Storage policies and storage areas are looked up in their own caches
            if (osc.isKindOf(ci, Constants.Class_StoragePolicy))
            {
                StoragePolicyCache spc = StoragePolicyCache
                    .getStoragePolicyCacheForObjectStore(coidVal.getObjectStoreId());
                if (spc != null)
                {
                    StoragePolicyImpl spImp = spc
                        .getStoragePolicy(coidVal.getObjectId());
                    if (spImp != null)
                    {
                        return spImp.getObjectReference().getClassIdentity();
                    }
                }
            }
            else if (osc.isKindOf(ci, Constants.Class_StorageArea))
            {
                StorageAreaCache saCache = StorageAreaCache
                    .getStorageAreaCacheForObjectStore(coidVal.getObjectStoreId());
                if (saCache != null)
                {
                    StorageAreaImpl sa = saCache.getStorageArea(coidVal.getObjectId());
                    if (sa != null)
                    {
                        return sa.getObjectReference().getClassIdentity();
                    }
                }
            }

            // We could not get it out of the soCache or from the CreatedObjects
            // or from the storage policy/area cache

            //Default propagation if not set
            int propType = propInfo != null ? propInfo.getSecurityPropagation() 
                    : 16;

            // No propagation is looked up with the default propagation
            if (propType == 0)
            {
                propType = 16;
            }

            AccessManager am = getSecurityFromDB(SecurityPropagation
                .getInstanceFromInt(propType), new HashSet(), coidVal.getObjectId(),
                coidVal.getClassId(), coidVal.getObjectStoreId());

            // The class name is read back from the SO cache entry that getSecurityFromDB may add.
            // If no entry was stored, the object is reported as not found.
            if (am != null)
                soce = findSOCacheEntry(coidVal);

            if ((soce == null)
                || (!skipMFDCheck 
                && soce.getIsMFD() 
                && CallState.getCallContext().hideRecoverableObjects(
                    coidVal.getObjectStoreId())))
            {
                throw createObjectNotFoundException(coidVal.getObjectId(), coidVal
                    .getClassId().toString(), propInfo, ci);
            }
            else
            {
                // if we are adding a versionseries the return will be versionseries
                // Take the classId and convert to actual class accounting for EQVP
                if (isVersionSeries)
                    return "VersionSeries";
                else
                    return getActualClassName(coidVal.getObjectStoreId(), soce
                        .getActualClassId().toString());
            }
        }
        finally
        {
            // This runs on every exit, including thrown not-found exceptions, so failed lookups
            // are timed too.
            perfLogger.countIn(" SecurityServer::getObjectActualclassNames ", TimerMeasurement.getMillis() - t1, true);
        }

    }

    private static EngineRuntimeException createObjectNotFoundException(Id objectId,
        String classIdent, PropertyInfo propInfo, ClassInfo ci)
    {
        EngineRuntimeException ere = null;

        // Without property info, the generic not-found context is used. With it, the message names
        // the property, and "???" replaces the class name when the class info is unknown.
        if (propInfo == null)
        {
            //Then standard varinat
            ere = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                ExceptionContext.E_GENERIC_INSTANCE_NOT_FOUND, new Object[] { classIdent,
                    objectId });
        }
        else
        {
            String className = ci != null ? ci.getSymbolicClassName() : "???";
            ere = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                ExceptionContext.E_OVP_INSTANCE_NOT_FOUND, new Object[] {
                    propInfo.getSymbolicPropertyName(), objectId, className, classIdent });
        }
        return ere;
    }

    /**
     * Takes class Id and converts to actual class accounting for EQVP
     * 
     * @param osId
     * @param classIdent
     * @return
     */
    private static String getActualClassName(Id osId, String classIdent)
    {

        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
        ClassInfo ci = osc.getClassInfo(classIdent);

        return ci.getSymbolicClassName();
        
    }

    /* JIT Lite */
    private static AccessManager jitCacheHit(Id objId, Id osId, ClassInfo requiredClass,
        ObjectStoreCache objStoreCache)
    {
        AccessManager am = null;

        // Documents CustomObjects and Folders are never a JIT Cache hit
        // They can never be the target object of JIT calls
        if ((!objStoreCache.isKindOf(requiredClass, Constants.Class_Document))
            && (!objStoreCache.isKindOf(requiredClass, Constants.Class_CustomObject))
            && (!objStoreCache.isKindOf(requiredClass, Constants.Class_Folder)))
        {
            // Look in JIT cache for Domain objects
            if ((requiredClass.getTableName() == null)
                && (requiredClass.isDomainObject())
                && (osId == null))
            {
                // Use the security descriptor of the Domain
                SecurityDescriptor domainSD = GCDHelper.getSecurityDescriptor(GCDHelper
                    .getDomain());

                // Create temporary Access Manager
                CompactObjectId securableObjectId = new CompactObjectId(objId,
                    requiredClass.getClassId(), osId);
                // A domain object with no table and no store gets a temporary AccessManager built
                // from the domain's descriptor. It is not added to any cache.
                am = new AccessManager(securableObjectId);
                // Set Security descriptor
                am.setSecurityDescriptor(domainSD);
                return am;
            }

            // Look in JIT cache for Storage Policy and Storage Area objects
            if (objStoreCache.isKindOf(requiredClass, Constants.Class_StoragePolicy))
            {

                /*
                 * If we are a storage policy then we need to lookup the Access Manager
                 * for a storage policy
                 */
                StoragePolicyCache spc = StoragePolicyCache
                    .getStoragePolicyCacheForObjectStore(osId);
                if (spc != null)
                {
                    // Storage policies and storage areas reuse the AccessManager held by their
                    // ActiveSecurity. When there is none, null is returned and the caller goes on
                    // to the SO caches and the database.
                    StoragePolicyImpl spImp = spc.getStoragePolicy(objId);
                    if (spImp != null && spImp.getActiveSecurity() != null)
                    {
                        //get the access manager
                        ActiveSecurity as = spImp.getActiveSecurity();
                        if (as.getAccessManager() != null)
                        {
                            return as.getAccessManager();
                        }
                    }
                }
            }
            else if (objStoreCache.isKindOf(requiredClass, Constants.Class_StorageArea))
            {

                /*
                 * If we are a storage Area then we need to lookup the Access Manager for
                 * a Storage Area
                 */
                StorageAreaCache saCache = StorageAreaCache
                    .getStorageAreaCacheForObjectStore(osId);
                if (saCache != null)
                {
                    StorageAreaImpl sa = saCache.getStorageArea(objId);
                    if (sa != null && sa.getActiveSecurity() != null)
                    {
                        //get the access manager
                        ActiveSecurity as = sa.getActiveSecurity();
                        if (as.getAccessManager() != null)
                        {
                            return as.getAccessManager();
                        }
                    }
                }
            }
        }
        return am;
    }

    /**
     * Loads the security of an object from the database and adds it to the security cache.
     * 
     * @param propType
     * @param proxyChain
     * @param objId
     * @param classId
     * @param osId
     * 
     * @return AccessManager
     */
    private static AccessManager getSecurityFromDB(SecurityPropagation propType,
        HashSet proxyChain, Id objId, Id classId, Id osId)
    {

        AccessManager am = null;

        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(osId);
        // We use Document Class Info as a surrogate for Version Series
        // since the main table is used and there isn't a separate one for VS
        ClassInfo requiredClass = null;
        boolean isVersionSeries = classId.equals(Constants.Class_VersionSeries);
        if (!isVersionSeries)
            requiredClass = objStoreCache.getClassInfo(classId);
        else
            requiredClass = objStoreCache.getClassInfo(Constants.Class_Document);

        // Class descriptions without a table have no object security
        if ((requiredClass.getTableName() == null)
            && (objStoreCache.isKindOf(requiredClass, Constants.Class_ClassDescription)))
        {
            // Not a really good result, but it shouldn't hurt anyone either.
            return null;
        }

        // Try just in time cache ( Item IS NOT and document a Folder or Custom Object )
        // And for True MF we will only by pass the item if known to be a non table backed one
        if ((am = jitCacheHit(objId, osId, requiredClass, objStoreCache)) != null)
        { // Jit Call has processed we are done
            return am;
        }

        // -------- Check if the class supports marked for deletion
        boolean supportsMFD = requiredClass.supportsIsMarkedForDeletion();
        // -----

        int[] versionSeriesIdColumn = { -1 };
        // Both one-element arrays act as out parameters. buildSecuritySelectStatement stores a
        // column index in them, and -1 means the column was not selected.
        int[] mfdIdColumn = { -1 };

        // ------ Prepare the arrays for the properties and columns to be added
        // to the SELECT statement
        int numMarkingSetProperties = requiredClass
            .getNumMarkingSetProperties(true /*includeInherited*/);

        int markingSetColumns[] = new int[numMarkingSetProperties];
        PropertyInfo markingSetProperties[] = new PropertyInfo[numMarkingSetProperties];

        int numFullSecurityProxies = requiredClass
            .getNumFullSecurityProxies(true /*includeInherited*/);
        int fullSecurityProxyColumns[] = new int[numFullSecurityProxies];
        PropertyInfo fullSecurityProxyProperties[] = new PropertyInfo[numFullSecurityProxies];

        int numPartialSecurityProxies = requiredClass
            .getNumPartialSecurityProxies(true /*includeInherited*/);
        int partialSecurityProxyColumns[] = new int[numPartialSecurityProxies];
        PropertyInfo partialSecurityProxyProperties[] = new PropertyInfo[numPartialSecurityProxies];
        // ------

        // Build the SELECT statement
        SelectStatementEx stmt = buildSecuritySelectStatement(objStoreCache, 
            requiredClass, objId, markingSetColumns, markingSetProperties,
            fullSecurityProxyColumns, fullSecurityProxyProperties, partialSecurityProxyColumns, 
            partialSecurityProxyProperties, isVersionSeries, supportsMFD, versionSeriesIdColumn, 
            mfdIdColumn);

        try
        {
            DBResult result = stmt.execute();

            // A missing row yields null, and callers decide what that means. hasViewContentAccess
            // denies, while doesAccessAllowLoadOrQuery allows.
            if (result.nextRow() == false)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Missing security; class info = " + 
                        requiredClass.getSymbolicClassName() + "object id = " + objId);
                }

                return null;
            }

            am = getSecurityFromQueryResult(stmt.getDBContext(), proxyChain, objId,
                classId, osId, result, markingSetColumns, markingSetProperties,
                fullSecurityProxyColumns, fullSecurityProxyProperties,
                partialSecurityProxyColumns, partialSecurityProxyProperties, propType,
                isVersionSeries, supportsMFD, versionSeriesIdColumn[0], mfdIdColumn[0]);
        }
        finally
        {
            // Make sure to close the statement
            stmt.close();
        }

        return am;
    }

    /**
     * @param objStoreCache
     * @param requiredClass
     * @param objId
     * @param markingSetColumns
     * @param markingSetProperties
     * @param fullSecurityProxyColumns
     * @param fullSecurityProxyProperties
     * @param partialSecurityProxyColumns
     * @param partialSecurityProxyProperties
     * @param isVersionSeries select by version series id instead of object id
     * @return
     */
    public static SelectStatementEx buildSecuritySelectStatement(
        ObjectStoreCache objStoreCache, ClassInfo requiredClass, Id objId,
        int[] markingSetColumns, PropertyInfo[] markingSetProperties,
        int[] fullSecurityProxyColumns, PropertyInfo[] fullSecurityProxyProperties,
        int[] partialSecurityProxyColumns, PropertyInfo[] partialSecurityProxyProperties,
        boolean isVersionSeries, boolean supportsMFD,
        int[] versionSeriesIdColumn, int[] mfdIdColumn)
    {
        Id osId = objStoreCache.getObjectStoreId();
        DBContext dbContext = CallState.getCallContext().getDBContext(osId);

        SelectStatementEx stmt = new SelectStatementEx(dbContext);
        stmt.setUsesJoin(true);
        stmt.setFromClause(dbContext.getQualifiedTableName(requiredClass) + " T0 ");

        stmt.addToSelectList(0, "object_class_id");
        stmt.addToSelectList(0, "security_id");
        stmt.addToSelectList(0, "object_id");
        // Add version series id to select list for Document
        if (!AsyncUpgradeType.isTaskCompleted(objStoreCache.getAsyncUpgradeState(), 1)
            && objStoreCache.isKindOf(requiredClass, Constants.Class_Document))
        {
            // version_series_id is selected only for Document classes, and only while async
            // upgrade task 1 is not completed. Otherwise versionSeriesIdColumn stays -1, which
            // getSecurityPartialProxies treats as absent.
            versionSeriesIdColumn[0] = stmt.addToSelectList(0, "version_series_id");
        }

        // When the class does not support marked for deletion, mfdIdColumn stays -1. The reader
        // uses it only when supportsMFD is true.
        if (supportsMFD)
        {
            // allow getting when mfd
            mfdIdColumn[0] = stmt.addToSelectList(0, "recovery_item_id");
        }

        // Add marking set properties to SELECT statement
        for (int i = 0; i < markingSetColumns.length; i++)
        {
            PropertyInfo pi;
            markingSetProperties[i] = pi = 
                requiredClass.getMarkingSetProperty(i);
            if (markingSetProperties[i].getCardinality() == Cardinality.SINGLE)
            {
                // Only single-valued marking properties get a column. For the others,
                // markingSetColumns keeps 0 and is never read, because they are fetched from
                // ListOfString instead.
                markingSetColumns[i] = stmt.addToSelectList(0, pi.getColumnName(), pi);

                // Double check value
                if ((pi.getColumnName() == null) || pi.isVolatile()
                    || ((pi.getDataType() == TypeID.OBJECT_AS_INT)
                    && pi.hasAbstractRequiredClass()))
                {
                    // The property is checked after its column was added, so one bad marking
                    // property aborts the whole statement build.
                    throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_UNEXPECTED_PROP_CONSTRAINT,
                        new Object[] { pi.getSymbolicPropertyName() });
                }
            }
        }

        // Add full proxy properties to SELECT statement
        for (int i = 0; i < fullSecurityProxyColumns.length; i++)
        {
            PropertyInfo pi;
            fullSecurityProxyProperties[i] = pi = 
                requiredClass.getFullSecurityProxyProperty(i);
            fullSecurityProxyColumns[i] = stmt.addToSelectList(0,
                pi.getColumnName(), pi);

            if (pi.isAllowsForeignObject())
            {
                // The "_home" column comes straight after the proxy column, and
                // getSecurityFromQueryResult reads it as the proxy column index plus one. Nothing
                // may be added between the two.
                stmt.addToSelectList(0, pi.getColumnName() + "_home", pi);
            }
            // Double check value
            if ((pi.getColumnName() == null) || pi.isVolatile()
                || (pi.getCardinality() != Cardinality.SINGLE)
                || ((pi.getDataType() == TypeID.OBJECT_AS_INT)
                    && pi.hasAbstractRequiredClass()))
            {
                throw new EngineRuntimeException(
                    ExceptionCode.RETRIEVE_UNEXPECTED_PROP_CONSTRAINT,
                    new Object[] { pi.getSymbolicPropertyName() });
            }
        }

        // Add partial proxy properties to SELECT statement
        for (int i = 0; i < partialSecurityProxyColumns.length; i++)
        {
            PropertyInfo pi;
            partialSecurityProxyProperties[i] = pi = 
                requiredClass.getPartialSecurityProxyProperty(i);

            // EQVP Properties can not be implemented with Security Proxy
            // As there isn't a column set to draw from
            if (pi.isPersistentProperty())
            {
                // Columns for a partial proxy are added in a fixed order: the value, then "_class"
                // when the required class is abstract, then "_home" when foreign objects are
                // allowed. getSecurityPartialProxies walks them with idx++ in that same order.
                // Example: a value at index 7 that is both abstract and foreign puts the class at
                // 8 and the home store at 9. Non-persistent properties get no column, and their
                // slot keeps its initial 0.
                partialSecurityProxyColumns[i] = stmt.addToSelectList(0,
                    pi.getColumnName(), pi);

                if (pi.hasAbstractRequiredClass())
                {
                    stmt.addToSelectList(0, pi.getColumnName() + "_class");
                }

                if (pi.isAllowsForeignObject())
                {
                    stmt.addToSelectList(0, pi.getColumnName() + "_home", pi);
                }

            }
        }

        // A version series has no row of its own. It matches the document rows of the series that
        // are current, or reserved with version_status 3, and getSecurityFromDB uses only the
        // first row returned.
        if (!isVersionSeries)
            stmt.appendWhereClauseWithBinding("T0.object_id = ?", objId);
        else
            stmt.appendWhereClauseWithBinding(
                "T0.version_series_id = ? and (T0.is_current=1 " +
                "OR (T0.is_reserved=1 AND T0.version_status=3))", objId);

        return stmt;
    }

    /**
     * Get Partial Security Settings
     * 
     * @param objectId
     * @param objectStoreId
     * @param result
     * @param actualClass
     * @param ownSD
     * @param numPartialSecurityProxies
     * @param partialSecurityProxyProperties
     * @param partialSecurityProxyColumns
     * @param versionSeriesIdColumn column of the version series id, or -1
     * 
     * @return array of compact object ids or null
     */
    public static CompactObjectId[] getSecurityPartialProxies(Id objectId,
        Id objectStoreId, DBResult result, ClassInfo actualClass,
        SecurityDescriptor ownSD, int numPartialSecurityProxies,
        PropertyInfo[] partialSecurityProxyProperties, int[] partialSecurityProxyColumns,
        int versionSeriesIdColumn)
    {
        //Walk through cached columns
        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        ArrayList COIDresult = new ArrayList();

        // A partial proxy is taken only if all of these hold: the actual class has the property,
        // the property got a column, it is persistent, and the object's own descriptor does not
        // protect it.
        for (int i = 0; i < numPartialSecurityProxies; i++)
        {
            // Get the Property information from the complex class
            PropertyInfo pi = actualClass
                .getPropertyInfoNoError(partialSecurityProxyProperties[i].getPrimaryId());

            //If not inheritied or not one of our properties get out!
            // Protected properties can't be used for partial proxy information
            if (pi != null
                && partialSecurityProxyColumns[i] > -1
                && pi.isPersistentProperty()
                && (ownSD == null || ownSD.isProtectedFrom(pi.getPrimaryId()) == false))
            {

                //The column has be cached lets start grabbing values
                int idx = partialSecurityProxyColumns[i];

                //if a column name is present and
                //the column value is null then we do not propagate
                //Folder partial proxies.
                Id objId = result.getId(idx);
                // A null value yields no proxy. The exception is SecurityFolder before async
                // upgrade task 1 completes, whose parent is computed from the Relationship table
                // instead.
                if (objId != null)
                {
                    Id classId = 
                        objStoreCache.getClassInfo(pi.getRequiredClass()).getClassId();
                    Id osId = objStoreCache.getObjectStoreId();

                    // Test for abstract class and if not default to actual class of target
                    // object
                    if ((pi.hasAbstractRequiredClass()))
                    {
                        // This reads the "_class" column. The order of these two increments must
                        // match the order the columns were added in buildSecuritySelectStatement.
                        idx++;
                        classId = result.getId(idx);
                    }
                    // Test for foreign object and if not default to our own OS
                    if ((pi.isAllowsForeignObject()))
                    {
                        idx++;
                        osId = result.getId(idx);
                    }
                    COIDresult.add(new CompactObjectId(objId, classId, osId));
                }
                else if (!AsyncUpgradeType
                    .isTaskCompleted(objStoreCache.getAsyncUpgradeState(), 1)
                    && pi.getPrimaryId().equals(Constants.Prop_SecurityFolder))
                {
                    //JIT calculate the SecurityFolder from the Relationship Table

                    Id versionSeriesId = versionSeriesIdColumn > -1 ? 
                        result.getId(versionSeriesIdColumn) : null;
                    CompactObjectId securityParent = getSecurityParentForObject(objectId,
                        objectStoreId, actualClass.getClassId(), versionSeriesId);
                    if (securityParent != null)
                    {
                        COIDresult.add(securityParent);
                    }
                }
            }
        }

        // An empty result is returned as null, never as an empty array.
        return COIDresult.size() < 1 ? null : (CompactObjectId[]) COIDresult
            .toArray(new CompactObjectId[0]);
    }

    /**
     * Get the Security Parent for an object based on the Relationship Table Queried for the
     * following
     * 
     * Constants.Prop_ParentClass, ClassDB.Relationship.object_class_id
     * Constants.Prop_Head, ClassDB.Relationship.head_id
     * Constants.Prop_Tail, ClassDB.Relationship.tail_id
     * Constants.Prop_PropagateSecurity, ClassDB.Relationship.propagate_security
     * Constants.Prop_ParentClass, ClassInfo(ClassId).getPropertyInfo(
     * Constants.Prop_Tail).getRequiredClass())
     * 
     * @param objId object identifier
     * @param objectStore object store identifier
     * @param classId class identifier
     * @param versionSeriesId version series id of the document
     * 
     * @return the parent identifier.
     */
    public static CompactObjectId getSecurityParentForObject(Id objId, Id objectStore,
        Id classId, Id versionSeriesId)
    {

        DBContext dbContext = CallState.getCallContext().getDBContext(objectStore);

        DBStatement stmt = new DBStatement(dbContext);
        try
        {
            DBInBindingList values = new DBInBindingList();
            // With a version series id, Relationship rows are matched by version_series_id,
            // otherwise by head_id. Only rows with propagate_security = 1 count.
            if (versionSeriesId != null)
            {
                values.add(versionSeriesId);
                stmt.addFormatInBindingSQL(values, 
                    String.format(
                        "SELECT object_class_id, tail_id from %s where version_series_id = ? " +
                        "and propagate_security = 1 ",
                        stmt.getQualifiedDBObjectName("Relationship")), null);
            }
            else
            {
                values.add(objId);
                stmt.addFormatInBindingSQL(values, 
                    String.format(
                        "SELECT object_class_id, tail_id from %s where head_id = ? " +
                        "and propagate_security = 1 ",
                        stmt.getQualifiedDBObjectName("Relationship")), null);
            }
            
            CompactObjectId parent = null;

            DBResult result = stmt.execute();
            // When several rows match, the last one read wins.
            while (result.nextRow())
            {
                Id objectClassId = result.getId("object_class_id");
                Id tailId = result.getId("tail_id");

                if (tailId != null && objectClassId != null)
                {
                    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStore);
                    ClassInfo ci = osc.getClassInfo(objectClassId);
                    PropertyInfo pi = ci
                        .getPropertyInfo(Constants.Prop_Tail);
                    // The parent's class is the required class of the Tail property of the
                    // relationship row's class.
                    parent = new CompactObjectId(tailId, pi.getRequiredClassId(),
                        objectStore);
                }
            }
            return parent;
        }
        finally
        {
            stmt.close();
        }
    }

    public static AccessManager getSecurityFromQueryResult(DBContext dbContext,
        HashSet proxyChain, Id objId, Id classId, Id osId, DBResult result,
        int[] markingSetColumns, PropertyInfo[] markingSetProperties,
        int[] fullSecurityProxyColumns, PropertyInfo[] fullSecurityProxyProperties,
        int[] partialSecurityProxyColumns, PropertyInfo[] partialSecurityProxyProperties,
        SecurityPropagation propType, boolean isVersionSeries, boolean supportsMFD,
        int versionSeriesIdColumn, int mfdIdColumn)
    {
        AccessManager am = null;

        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(osId);

        // Get the Class info based on the ACTUAL class ID that was returned not the class
        // id passed in!
        ClassInfo classInfo = objStoreCache.getClassInfo(result.getId("object_class_id"));

        // A version series is fetched as its Document
        Id versionSeriesId = null;
        // For a version series, objId arrives as the version series id. It is kept in
        // versionSeriesId, and objId becomes the id of the document row the query matched, so
        // everything below is keyed by the document.
        if (isVersionSeries)
        {
            versionSeriesId = objId;
            objId = result.getId("object_id");
        }
        
        // allow getting when mfd
        boolean isMFD = false;
        // The row counts as marked for deletion when recovery_item_id is neither null nor zero.
        // The flag is stored with the SO cache entry, and getObjectActualClassName reads it back.
        if (supportsMFD)
        {
            Id mfdId = result.getId(mfdIdColumn);
            isMFD = (mfdId != null) && (!mfdId.equals(Id.ZERO_ID));
        }

        //----- Process Full Proxies----

        int cnt = 0;
        // Compacts the full proxy arrays in place, moving the properties the actual class has to
        // the front at cnt. Example: if only entries 0 and 2 exist on the class, entry 2 is copied
        // to slot 1 and cnt ends at 2. Slots from cnt onward keep their old values.
        for (int i = 0; i < fullSecurityProxyColumns.length; i++)
        {
            //Does this basetype have the property we are looking for?
            if (classInfo.getPropertyInfoNoError(fullSecurityProxyProperties[i]
                .getPrimaryId()) != null)
            {

                //EQVP Copy parent property information into proper location in the array
                fullSecurityProxyProperties[cnt] = fullSecurityProxyProperties[i];
                fullSecurityProxyColumns[cnt] = fullSecurityProxyColumns[i];

                // Proxy propagation
                if (fullSecurityProxyProperties[i].getSecurityPropagation() == 8)
                {

                    //The column has be cached lets start grabbing values
                    int idx = fullSecurityProxyColumns[cnt];
                    // Only a property whose security propagation is 8 is followed. The first such
                    // proxy that resolves supplies the whole result: its AccessManager is
                    // returned, and this object is cached as an indirect entry pointing at it.
                    Id proxyId = result.getId(idx);

                    if (proxyId != null)
                    {
                        // proxyChain holds every proxy id met while following full proxies.
                        // getObjectSecurity and getObjectActualClassName start it as a new empty
                        // set. A repeated id means the chain loops back on itself, so it is
                        // refused with E_CONSTRAINT_VIOLATED instead of recursing without end. A
                        // null set turns the check off.
                        if (proxyChain != null && !proxyChain.add(proxyId))
                        {
                            throw new EngineRuntimeException(
                                ExceptionCode.E_CONSTRAINT_VIOLATED);
                        }

                        Id fpClassId = fullSecurityProxyProperties[i].getRequiredClassId();
                        Id fpOsId = osId;
                        // Test for foreign object and if not default to our own
                        // OS
                        if (fullSecurityProxyProperties[i].isAllowsForeignObject())
                        {
                            // Steps from the proxy id column to its "_home" column, which is the
                            // next one in the select list.
                            idx++;
                            fpOsId = result.getId(idx);
                        }
                        // Get proxy AM and store in cache
                        am = getSecurityFromDB(SecurityPropagation.PROPAGATION_PROXY,
                            proxyChain, proxyId, fpClassId, fpOsId);

                        if (am != null)
                        {
                            // Finally add the proxy reference Id to
                            // the
                            // SO cache.
                            addIndirectSoce(osId, objId, classInfo.getClassId(),
                                new CompactObjectId(proxyId, fpClassId, fpOsId),
                                propType, false, isMFD);
                          
                            if (isVersionSeries && versionSeriesId != null)
                            {
                                addIndirectSoce(osId, versionSeriesId,
                                    Constants.Class_VersionSeries, new CompactObjectId(
                                        objId, classInfo.getClassId(), osId), propType, false, isMFD);
                            }
                            // The returned AccessManager belongs to the proxy object, not to
                            // objId. The object's own descriptor, markings and partial proxies are
                            // not read in this case.
                            return am;
                        }
                        else
                        {
                            // The proxy entry in the database references an object
                            // that is missing
                            ObjectStoreCache osCache = ObjectStoreCache
                                .getObjectStoreCache(fpOsId);
                            ClassInfo fpci = osCache.getClassInfoNoError(fpClassId);
                            // A dangling proxy is only logged and the loop goes on. If no other
                            // proxy resolves, the object's own security descriptor is used below.
                            logger.error("Missing proxy; class info = " + 
                                ((fpci != null) ? fpci.getSymbolicClassName() : "Unknown") 
                                + "object id = " + proxyId);
                        }
                    }
                }
                cnt++;
            }
        }

        // Create temporary Access Manager
        CompactObjectId securableObjectId = new CompactObjectId(objId, classInfo
            .getClassId(), osId);

        am = new AccessManager(securableObjectId);

        //Get the SD information
        Id secId = result.getId("security_id");

        SDCacheEntry sdce = null;
        // A null or zero security_id falls back to the class's default instance security. The SO
        // cache entry added below still records secId as it was read.
        if ((secId == null) || (Id.ZERO_ID.equals(secId)))
        {
            //Get the Class Security ID
            sdce = loadSecDesc(dbContext, classInfo.getDefaultInstanceSecurityId(), true);
        }
        else
        {
            sdce = loadSecDesc(dbContext, secId, true);
        }

        // Set Security descriptor
        am.setSecurityDescriptor(sdce.getSecurityDescriptor());

        // ---- Retrieve the Marking Values ----
        AppliedMarkings appliedMarkings = new AppliedMarkings();
        ArrayList markingLists = null;
        for (int i = 0; i < markingSetProperties.length; i++)
        {
            // Get Property Info from class
            if (classInfo.getPropertyInfoNoError(markingSetProperties[i]
                .getPrimaryId()) != null)
            {
                if (markingSetProperties[i].getCardinality() == Cardinality.SINGLE)
                {
                    // Single cardinality properties stored in parent table as single
                    // column
                    String value = result
                        .getString(markingSetColumns[i]);
                    if (value != null)
                    {
                        appliedMarkings.addMarkingValue(classInfo,
                            markingSetProperties[i], value);
                    }
                }
                else
                {
                    // Multi-valued marking properties have no column in the main select. They are
                    // collected here for one extra ListOfString query.
                    if (markingLists == null)
                    {
                        markingLists = new ArrayList();
                    }
                    markingLists.add(markingSetProperties[i]);
                }
            }
        }
        // Process marking list properties
        if (markingLists != null)
        {
            getMarkingLists(dbContext, objId, classInfo, markingLists, appliedMarkings);
        }

        // Only set a marking descriptor if we have some value to save.
        if (appliedMarkings.valueCount() != 0)
        {
            // Set the marking descriptor
            am.setMarkingsDescritor(new MarkingsDescriptor(appliedMarkings));
        }

        // ---- Process Partial Proxies; only if they exist ----
        CompactObjectId[] securityProxies = null;
        if (partialSecurityProxyProperties.length > 0)
        {
            // JIT calculate the Partial Security Proxies of the object add to AM
            securityProxies = getSecurityPartialProxies(objId, objStoreCache
                .getObjectStoreId(), result, classInfo, sdce.getSecurityDescriptor(),
                partialSecurityProxyProperties.length, partialSecurityProxyProperties,
                partialSecurityProxyColumns, versionSeriesIdColumn);

            if (securityProxies != null)
            {
                am.setPartialProxies(securityProxies);
            }
        }

        // Finally add the security information from the access manager of this item to the
        // cache
        addSoce(osId, objId, classInfo.getClassId(), secId, am.getMarkingsDescriptor(),
            securityProxies, propType, false, isMFD);

        // if there is Version info then this object is the current version of a
        // versionseries,
        // so in addition, we need to add the VersionSeries JIT calculated flags.

        //The AccessManager for the Document's VersionSeries always uses a direct
        //Security Descriptor (not an indirect reference) and does not need to have any
        //propagation calculated.
        CompactObjectId coid = new CompactObjectId(objId, classInfo.getClassId(), osId);

        // The version series gets an indirect SO entry pointing at the document, and it shares the
        // document's AccessManager in the call context. Later lookups by the series id therefore
        // resolve through the document.
        if (isVersionSeries && versionSeriesId != null)
        {
            addIndirectSoce(osId, versionSeriesId, Constants.Class_VersionSeries, coid,
                propType, false, isMFD);

            // Finally Add this Access Manager to the Security Descriptor cache
            CompactObjectId coidVS = new CompactObjectId(versionSeriesId,
                Constants.Class_VersionSeries, osId);
            CallState.getCallContext().getSecurityContext().accessManagerPut(
                coidVS, am);
        }

        // Finally Add this Access Manager to the Security Descriptor cache
        CallState.getCallContext().getSecurityContext().accessManagerPut(
            coid, am);

        return am;
    }

    /**
     * Given a List of Markings along with the id of the object its information should be
     * obtained the markings property descriptor is loaded and stored in the applied
     * markings passed in once this routine returns.
     * 
     * @param dbContext
     * @param objId
     * @param classInfo
     * @param markingLists
     * @param appliedMarkings
     */
    protected static void getMarkingLists(DBContext dbContext, Id objId,
        ClassInfo classInfo, ArrayList markingLists, AppliedMarkings appliedMarkings)
    {
        // Force a Multi-Value select on the ListOfString Table
        SelectStatementEx stmt = new SelectStatementEx(dbContext);
        try
        {
            stmt.setFromClause(stmt.getQualifiedDBObjectName("ListOfString"));

            //Build the select list
            stmt.addToSelectList("parent_prop_id, element_value");

            // Build parent_prop_id or ...
            StringBuffer propList = new StringBuffer(24 + (4 * markingLists.size()));
            // There is one ? per marking property, bound in the same order as markingLists.
            // Example: three properties give "parent_prop_id IN (?, ?, ?)", which is 27 characters
            // and fits the initial capacity of 24 + 4 * 3 = 36.
            propList.append("parent_prop_id IN (?");
            for (int propNum = 0; propNum < markingLists.size(); propNum++)
            {
                if (propNum > 0)
                {
                    propList.append(", ?");
                }
                //Get the PropertyInfo and use the Id
                PropertyInfo pi = (PropertyInfo) markingLists.get(propNum);
                stmt.addWhereInBinding(pi.getPrimaryId());
            }
            propList.append(")");
            stmt.appendWhere(propList.toString());

            //Add the where for the ParentId
            // Use local ObjectId for collection
            stmt.appendWhereClauseWithBinding("parent_id = ?", objId);

            //Add outbinds: guid, then unicode string
            stmt.addOutBinding(DBStatementBase.DATATYPE_ID);
            stmt.addOutBinding(DBStatementBase.DATATYPE_STRING);

            DBResult result = stmt.execute();

            String value = null;
            while (result.nextRow())
            {
                //Note the first Out Binding Column is the guid
                PropertyInfo pi = classInfo.getPropertyInfo(result.getId(0));
                // Rows whose property id the class does not know are skipped.
                if (pi != null)
                {
                    value = result.getString(1);
                    appliedMarkings.addMarkingValue(classInfo, pi, value);
                }
            }
        }
        finally
        {
            // Make sure to close the statement
            stmt.close();
        }
    }

    // Standard Objects

    private static Cache getMainSOCache(Id osId)
    {
        if (osId == null)
        {
            osId = Id.ZERO_ID;
        }

        SecurityObjectCache cache = soCaches.get(osId);
        if (cache == null)
        {
            int ttl = SECURITY_SO_TTL_DEFAULT;
            int maxEntries = SECURITY_SO_MAX_ENTRIES_DEFAULT;
            String osName;
            if (!osId.equals(Id.ZERO_ID))
            {
                GCDObject gcdObjectStore = GCDHelper.getObject(osId);
                osName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                maxEntries = gcdObjectStore.getIntegerValue(
                    GCDAttributeId.OBJECT_SECURITY_CACHE_MAX_ENTRIES, 0, maxEntries);
                ttl = gcdObjectStore.getIntegerValue(
                    GCDAttributeId.OBJECT_SECURITY_CACHE_ENTRY_TTL, 0, ttl);
            }
            else
            {
                osName = osId.toString();
            }
            // Shared SO entries expire after the store's TTL, 30 seconds by default. A null store
            // id shares the ZERO_ID cache, which uses the default settings and is named by the id
            // string.
            cache = new SecurityObjectCache(osId, false /* needsByValue */,
                ttl, maxEntries, osName, "Security Proxy Cache", true);

            soCaches.put(osId, cache);
        }

        return cache;
    }

    private static Cache getTransientSOCache(Id osId)
    {
        if (osId == null)
        {
            osId = Id.ZERO_ID;
        }

        HashMap transitionalCaches = 
            CallState.getCallContext().getSecurityContext().getTransientSOCache();

        Cache cache = (Cache) transitionalCaches.get(osId);

        if (cache == null)
        {
            cache = new TransientCache(false /* needsByValue */);
            // Transient SO caches are capped at 2048 entries. Transient SD caches get no cap here.
            cache.setMaxEntries(SECURITY_TRANSIENT_SO_MAX_ENTRIES);
            transitionalCaches.put(osId, cache);
        }

        // Register the transient cache flush with the user transaction
        if (CallState.getCallContext().isInUserInitiatedTrans())
        {
            FlushSecurityObjectCaches fsoc = new FlushSecurityObjectCaches(osId, cache);
            TransactionListener.register("FlushSecurityObjectCaches_" + osId, fsoc, null);
        }
        return cache;
    }

    private static Cache getTransientSDCache(Id osId)
    {
        if (osId == null)
        {
            osId = Id.ZERO_ID;
        }

        HashMap transitionalCaches = 
            CallState.getCallContext().getSecurityContext().getTransientSDCache();

        Cache cache = (Cache) transitionalCaches.get(osId);

        if (cache == null)
        {
            // needsByValue is true so that findOrCreateSD can look descriptors up by content.
            cache = new TransientCache(true /*needsByValue*/);
            transitionalCaches.put(osId, cache);
        }

        // Register the transient cache flush with the user transaction
        if (CallState.getCallContext().isInUserInitiatedTrans())
        {
            FlushSecurityDescriptorCaches fsdc = 
                new FlushSecurityDescriptorCaches(osId, cache);
            TransactionListener.register("FlushSecurityDescriptorCaches_" + osId, fsdc, null);
        }
        return cache;
    }

    /**
     * Once the Transient SDCache for this OS has been emptied out we can get rid of it by
     * removing it out of the ClientCallState.
     * 
     * @param osId
     */
    private static void removeTransientSDCache(Id osId)
    {
        if (osId == null)
        {
            osId = Id.ZERO_ID;
        }

        HashMap transitionalSDCaches = 
            CallState.getCallContext().getSecurityContext().getTransientSDCache();
        Cache cache = (Cache) transitionalSDCaches.get(osId);
        transitionalSDCaches.remove(osId);
        cache = null;
    }

    /**
     * Once the Tansient SOCache for this OS has been emptied out we can get rid of it by
     * removing it out of the ClientCallState
     * 
     * @param osId
     */
    private static void removeTransientSOCache(Id osId)
    {
        if (osId == null)
        {
            osId = Id.ZERO_ID;
        }

        HashMap transitionalSOCaches = 
            CallState.getCallContext().getSecurityContext().getTransientSOCache();
        Cache cache = (Cache) transitionalSOCaches.get(osId);
        transitionalSOCaches.remove(osId);
        cache = null;
    }

    private static boolean isSameTable(CompactObjectId coidVal, SOCacheEntry soce)
    {
        if (coidVal.getClassId().equals(soce.getActualClassId()))
        {
            return true;
        }else{
            // we can not assume they are the same
            // need to confirm the table names instead of the actual classes
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(coidVal.getObjectStoreId());
            ClassInfo ci = osc.getClassInfo(coidVal.getClassId());
            // A class without a table maps to ZERO_ID, so two tableless classes count as the same
            // table.
            Id tableId = ci.getTableId() != null ? ci.getTableId() : Id.ZERO_ID;

            ClassInfo ci2 = osc.getClassInfo(soce.getActualClassId());
            Id tableId2 = ci2.getTableId() != null ? ci2.getTableId() : Id.ZERO_ID;
            
            return tableId.equals(tableId2);
        }
    }

    /**
     * Finds a CacheEntry by looking first in the transient cache and then main
     * @param coidVal
     * @return
     */
    private static SOCacheEntry findSOCacheEntry(CompactObjectId coidVal)
    {
        SOCacheEntry soce = findSOCacheEntry(
                getTransientSOCache(coidVal.getObjectStoreId()), coidVal);
        
        if (soce != null)
        {
            return soce;
        }
    
        // An object purged during this distributed transaction must not be served from the shared
        // cache, because purgeObjectEntry left that cache untouched.
        SOCacheRefreshAction ra = CallState.getCallContext().getExecutionValues()
            .getSORefreshAction();
                
        if (ra != null && ra.isInvalidated(coidVal))
        {
            return null;
        }

        return findSOCacheEntry(getMainSOCache(coidVal.getObjectStoreId()), coidVal);
    }

    private static SOCacheEntry findSOCacheEntry(Cache soCache, CompactObjectId coidVal)
    {
        // Entries are keyed by object id alone. isSameTable rejects a hit whose class lives in a
        // different table.
        SOCacheEntry soce = (SOCacheEntry) soCache.find(coidVal.getObjectId());

        if (soce == null)
        {
            return null;
        }

        if (isSameTable(coidVal, soce))
        {
            return soce;
        }
        
        return null;
        
    }

    public static void addIndirectSoce(Id osId, Id objId, Id classId, 
        CompactObjectId proxyId, SecurityPropagation propType, boolean refreshOnly,
        boolean isMFD)
    {
        internalAddSoce(new SOCacheEntry(objId, classId, proxyId), osId, propType, refreshOnly, isMFD);
    }

    public static void addSoce(Id osId, Id objId, Id classId, Id secId, 
        MarkingsDescriptor md,
        CompactObjectId[] optionalPartialProxies, SecurityPropagation propType,
        boolean refreshOnly)
    {
        // add SO cache
        internalAddSoce(new SOCacheEntry(objId, classId, secId, md,
            optionalPartialProxies), osId, propType, refreshOnly, false);
    }

    public static void addSoce(Id osId, Id objId, Id classId, Id secId, 
        MarkingsDescriptor md, 
        CompactObjectId[] optionalPartialProxies, SecurityPropagation propType,
        boolean refreshOnly, boolean isMFD)
    {
        // add SO cache
        internalAddSoce(new SOCacheEntry(objId, classId, secId, md,
            optionalPartialProxies), osId, propType, refreshOnly, isMFD);
    }


    private static void internalAddSoce(SOCacheEntry newSoce, Id osId,
        SecurityPropagation propType, boolean refreshOnly, boolean isMFD)
    {
        Id objId = newSoce.getObjectId();
        Id classId = newSoce.getActualClassId();

        if (isMFD)
            newSoce.setIsMFD(true);

        Cache soCache = getMainSOCache(osId);
        SOCacheEntry mainSoce = (SOCacheEntry) soCache.find(objId);

        // Proxy and pull propagation mark a proxy target. These, plus
        // PROPAGATION_UNDETERMINED_BUT_CACHE, are the only types that can add a new shared entry
        // outside a distributed transaction. Any other type only refreshes an entry that is
        // already there.
        boolean isProxy = (propType == SecurityPropagation.PROPAGATION_PROXY || 
                propType == SecurityPropagation.PROPAGATION_PULL);
        boolean shouldCache = isProxy || 
            (propType == SecurityPropagation.PROPAGATION_UNDETERMINED_BUT_CACHE);

        if (!CallState.getCallContext().isInDistributedTransaction())
        {
            // Outside a distributed transaction the shared cache is written directly. An existing
            // entry is always replaced, and a new one is added only when its propagation type is
            // cached and refreshOnly is false.
            if (mainSoce != null || !refreshOnly && shouldCache)
            {
                soCache.add(newSoce);
            }
        }
        else
        {
            // Inside a distributed transaction, changed entries go to the per-call transient
            // cache. The shared cache only gets its TTL bumped for an identical entry, or receives
            // a new proxy entry under the conditions below.
            SOCacheRefreshAction ra = CallState.getCallContext().getExecutionValues().getSORefreshAction();
            boolean wasPreviouslyInvalidated = false;
            if (ra != null)
            {
                wasPreviouslyInvalidated = ra.isInvalidated(new CompactObjectId(objId, classId, osId));
            }
            if (mainSoce != null)
            {
                if (!wasPreviouslyInvalidated)
                {
                    if (newSoce.isSame(mainSoce))
                    {
                        // Bump up main cache entry TTL
                        soCache.add(mainSoce);
                    }
                    else
                    {
                        // put the new entry in the transient cache
                        // and expire original entry in the main cache
                        mainSoce.setExpiry(1);

                        // findSOCacheEntry checks the transient cache first, so this entry shadows
                        // the expiring main entry for the rest of the call.
                        Cache soTransientCache = getTransientSOCache(osId);
                        soTransientCache.add(newSoce);
                    }
                }
                else if (!refreshOnly)
                {
                    Cache soTransientCache = getTransientSOCache(osId);
                    soTransientCache.add(newSoce);
                }
            }
            else if (!refreshOnly)
            {
                // A new proxy entry goes straight into the shared cache only when all of these
                // hold: it was not invalidated in this transaction, the transaction is not user
                // initiated, and the object was not created in this call. Every other case stays
                // transient.
                if (!wasPreviouslyInvalidated && isProxy
                    && !CallState.getCallContext().isInUserInitiatedTrans()
                    && CallState.getCallContext().getSecurityContext()
                        .getCreatedObjectsCache().get(
                        new CompactObjectId(objId, classId, osId)) == null)
                {
                    soCache.add(newSoce);
                }
                else
                {
                    Cache soTransientCache = getTransientSOCache(osId);
                    soTransientCache.add(newSoce);
                }
            }
        }
    }

    /**
     * 
     * @param orb
     */
    public static void purgeObjectEntry(ObjectReferenceBase orb)
    {
        purgeObjectEntry(new CompactObjectId(orb));
    }

    /**
     * 
     * @param coid
     */
    public static void purgeObjectEntry(CompactObjectId coid)
    {
        Cache soCache = null;
        
        // In a distributed transaction the shared cache is left as it is, and the object is
        // recorded in the SO refresh action instead. The first purge in the call creates that
        // action and registers it with the transaction. Later purges add to it.
        if (CallState.getCallContext().isInDistributedTransaction())
        {
            SOCacheRefreshAction ra = 
                CallState.getCallContext().getExecutionValues().getSORefreshAction();
            if (ra == null)
            {
                ra = new SOCacheRefreshAction(coid);
                CallState.getCallContext().getExecutionValues().setSORefreshAction(ra);
                TransactionListener.register(
                    SOCacheRefreshAction.class.getName(), ra, null);
            }
            else
            {
                ra.invalidateEntry(coid);
            }
        }
        else
        {
            // We are not in a distributed transaction, so simply flush the standard shared cache
            soCache = getMainSOCache(coid.getObjectStoreId());
            soCache.purge(coid.getObjectId());
        }

        // In every case, the transient entry and the call's AccessManager for the object are
        // dropped.
        soCache = getTransientSOCache(coid.getObjectStoreId());
        soCache.purge(coid.getObjectId());

        // Remove the access manager from the security context
        CallState.getCallContext().getSecurityContext()
            .accessManagerRemove(coid);
    }

    /**
     * 
     * @param coid
     */
    public static void purgeObjectEntryFromSharedCache(CompactObjectId coid)
    {
        // Touches only the shared cache. Transient entries and the call's AccessManager stay.
        Cache soCache = getMainSOCache(coid.getObjectStoreId());
        soCache.purge(coid.getObjectId());
    }

    private static class SecurityDescriptorCache extends ConcurrentCache 
        implements GCDListener
    {
        private Id objStoreId;

        SecurityDescriptorCache(Id objStoreId, boolean needsByValue, int ttlVal, 
            int maxEntriesVal, String objectStoreName,
            String cacheName, boolean pchMonitoringVal)
        {
            super(needsByValue, ttlVal, maxEntriesVal, objectStoreName, cacheName, pchMonitoringVal);
            this.objStoreId = objStoreId;
            GCDHelper.addListener(this);
        }
        
        /**
         * Only max entries follows GCD changes. The TTL set at creation stays.
         */
        public void gcdUpdated(){
            GCDObject objectStore = GCDHelper.getObject(objStoreId);
            int SDMaxEntries = objectStore.getIntegerValue(
                    GCDAttributeId.SECURITY_DESC_CACHE_MAX_ENTRIES, 0,
                    SecurityServer.SECURITY_DESCRIPTOR_MAX_ENTRIES_DEFAULT);
            if (SDMaxEntries != this.getMaxEntries())
            {
                if (logger.isInfoEnabled())
                {
                    logger.info("Security descriptor cache max entries was changed from " +
                        this.getMaxEntries() + " to " + SDMaxEntries);
                }
                this.setMaxEntries(SDMaxEntries);
            }
        }

    }
    private static class SecurityObjectCache extends ConcurrentCache
                                          implements GCDListener
    {
        private Id objStoreId;

        SecurityObjectCache(Id objStoreId, boolean needsByValue, int ttlVal, 
            int maxEntriesVal, String objectStoreName,
            String cacheName, boolean pchMonitoringVal)
        {
            super(needsByValue, ttlVal, maxEntriesVal, objectStoreName, cacheName, pchMonitoringVal);
            this.objStoreId = objStoreId;

            GCDHelper.addListener(this);
        }
        
        /**
         * Both max entries and TTL follow GCD changes, and one info line is logged when either
         * differs.
         */
        public void gcdUpdated(){
            GCDObject objectStore = GCDHelper.getObject(objStoreId);
            int SOMaxEntries = objectStore.getIntegerValue(
                GCDAttributeId.OBJECT_SECURITY_CACHE_MAX_ENTRIES, 0, 
                SecurityServer.SECURITY_SO_MAX_ENTRIES_DEFAULT);
            int SOTTL = objectStore.getIntegerValue(
                GCDAttributeId.OBJECT_SECURITY_CACHE_ENTRY_TTL, 0,
                SecurityServer.SECURITY_SO_TTL_DEFAULT);

            if (logger.isInfoEnabled() && ((this.getMaxEntries() != SOMaxEntries) || (this.getTTL()!=SOTTL)))
            {
                logger.info("Security object cache configuration changed from max entries/ttl " +
                    this.getMaxEntries() + "/" + this.getTTL() +
                    " to " + SOMaxEntries + "/" + SOTTL);
            }
            if ( this.getMaxEntries() != SOMaxEntries)
            {
                this.setMaxEntries(SOMaxEntries);
            }
            if ( this.getTTL() != SOTTL)
            {
                this.setTTL(SOTTL);
            }
        }

    }
    
    public static String dumpCacheInfo()
    {
        String newline = System.getProperty("line.separator");
        
        StringBuffer buf = new StringBuffer();
        
        buf.append("soCaches : OSid  cache " );
        Object key, o;
        for ( Iterator it = soCaches.keySet().iterator(); it.hasNext(); )
        {
            key = it.next();
            o = soCaches.get(key);
            if (o instanceof ConcurrentCache)
            {
                buf.append(key);
                buf.append(((ConcurrentCache)o).dumpInfo());
                buf.append("\t");
            }
        }
        
        buf.append(newline);
        buf.append("sdCaches : OSid  cache " );
        for ( Iterator it = sdCaches.keySet().iterator(); it.hasNext(); )
        {
            key = it.next();
            o = sdCaches.get(key);
            if (o instanceof ConcurrentCache)
            {
                buf.append(key);
                buf.append(((ConcurrentCache)o).dumpInfo());
                buf.append("\t");
            }
        }
        
        buf.append(newline);
        
        buf.append("msCache : ");
        buf.append(getMarkingSetCache().dumpInfo());
        
        return buf.toString();
    }

    /**
     * Flush Object Store Transient cache to Object Store.  We do not need to go to the database.
     */
    private static class FlushSecurityObjectCaches implements PrivilegedExceptionAction
    {
        Id objectStoreId = null;
        Cache transientCache = null;

        public FlushSecurityObjectCaches(Id osId, Cache cache)
        {
            objectStoreId = osId;
            transientCache = cache;
        }

        /**
         * Execute the privileged final cache flushing action.
         */
        public Object run()
        {
            // Transient entries are copied over the shared ones, then the transient cache is
            // removed from the call context, so a later lookup in the call creates a fresh one.
            Cache mainCache = getMainSOCache(objectStoreId);
            if (transientCache != null)
            {     
                Iterator<CacheEntry>transientCacheIter = ((TransientCache)transientCache).iterator();
                while (transientCacheIter.hasNext())
                {
                    CacheEntry ce = transientCacheIter.next();
                    mainCache.add(ce);
                }
                
                removeTransientSOCache(objectStoreId);
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Transaction committed, object store cache unloaded " +
                        "(FlushSecurityObjectCaches): " + objectStoreId);
                }
            }
            else
            {
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Transaction committed, object store cache not found " +
                        "and not unloaded (FlushSecurityObjectCaches): " + objectStoreId);
                }
            }
            return null;
        }
    }

    /**
     * Flush Object Store Transient cache to Object Store.  We do not need to go to the database.
     */
    private static class FlushSecurityDescriptorCaches implements PrivilegedExceptionAction
    {
        Cache transientCache = null;
        Id objectStoreId = null;
        
        public FlushSecurityDescriptorCaches(Id osId, Cache cache)
        {
            objectStoreId = osId;
            transientCache = cache;
        }
        
        /**
         * Execute the privileged final cache flushing action 
         */
        public Object run()
        {
            // Same sequence as for SO caches. Descriptors created in the transaction become
            // visible in the shared cache only at this point.
            Cache mainCache = getMainSDCache(objectStoreId);
            if (transientCache != null)
            {   
                Iterator<CacheEntry>transientCacheIter = ((TransientCache)transientCache).iterator();
                while (transientCacheIter.hasNext())
                {
                    CacheEntry ce = transientCacheIter.next();
                    mainCache.add(ce);
                }

                removeTransientSDCache(objectStoreId);
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Transaction committed, object store cache unloaded " +
                        "(FlushSecurityDescriptorCaches): " + objectStoreId);
                }

            }
            else
            {
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Transaction committed, object store cache not found " +
                        "and not unloaded (FlushSecurityDescriptorCaches): " + objectStoreId);
                }
            }
            
            return null;
        }
    }
}
