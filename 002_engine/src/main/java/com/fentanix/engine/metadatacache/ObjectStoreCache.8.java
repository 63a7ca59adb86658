package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfigPropertiesJar;

import java.io.Serializable;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"rawtypes","unchecked"})
public class ObjectStoreCache extends MetadataCacheBase {
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);
    
    private static final boolean applyTransientMDCacheFix = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.applyTransientMDCacheFix", true);

    /**
     * The class info records, indexed by Id.
     */
    protected HashMap classInfoById = new HashMap();

    /**
     * The class info records, indexed by symbolic name.
     */
    protected transient CaseInsensitiveMap classInfoBySymbolicName = new CaseInsensitiveMap();

    /**
     * Array of class info records, indexed by an arbitrary sequence number.
     */
    protected ArrayList classInfoArray = new ArrayList();

    /**
     * The object id of the object store.
     */
    private Id objectStoreId = null;
    
    /**
     * The name of the object store.
     */
    private String objectStoreName = "*Static*";

    /**
     * The Ids of all classes in the object store except GenericObject.
     */
    private Id[] allClassIds = null;
    
    /**
     * Whether the storage location of the object store is queryable.
     */
    private boolean storageLocationQueryable = false;
    
    /**
     * The master encryption key.
     */
    private SecretKeySpec masterKey = null;
    
    /**
     * The addon records.
     */
    private HashMap<Id, AddOnInstallationRecord> addOnInstallationRecords = new HashMap<Id, AddOnInstallationRecord>();

    /**
     * The asynchronous upgrade state of the objectstore.  
     */
    private int asyncUpgradeState = 0;
    
    /**
     * The id of the external alias metadata epoch.
     */
    private Id externalAliasEpochId = null;
    
    
    private static ConcurrentHashMap<Id, ObjectStoreCache> objectStores = new ConcurrentHashMap<Id, ObjectStoreCache>();

    private static class AuditDefinitionComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 347853603020216966L;

        @Override
        public int compare(Object element1, Object element2) {
            AuditDefinition ad1 = (AuditDefinition)element1;
            AuditDefinition ad2 = (AuditDefinition)element2;

            // Sort by state recording level; if the levels are equal,
            // definitions without a filter expression come first.
            int ad1Osrl = ad1.getObjectStateRecordingLevel();
            int ad2Osrl = ad2.getObjectStateRecordingLevel();
            int compareVal = 0;
            if (ad1Osrl == ad2Osrl) {
                if (ad1.getFilterExpression() == null) {
                    compareVal = -1;
                }
                else if (ad2.getFilterExpression() == null) {
                    compareVal = 1;
                }
            }
            else {
                compareVal = ad2Osrl - ad1Osrl;  // higher levels sort first
            }
            return compareVal;
        }
    }
    
    
    public boolean isAddOnInstalled(Id addOnId) {
        boolean isInstalled = false;
        AddOnInstallationRecord aoir = addOnInstallationRecords.get(addOnId);
        if(aoir != null) {
            isInstalled = (aoir.installStatus == 1);
        }
        return isInstalled;
    }
    
    public List<AddOnInstallationRecord> getAddOnInstallationRecords() {        
        ArrayList<AddOnInstallationRecord> aoirs = new ArrayList<AddOnInstallationRecord>();
        Collection<AddOnInstallationRecord> coll = addOnInstallationRecords.values();
        Iterator<AddOnInstallationRecord> iter = coll.iterator();
        while(iter.hasNext()) {
            AddOnInstallationRecord srcAoir = iter.next();
            
            // Insert each addon installation record in order of ordinal
            int i;
            for(i = 0; i < aoirs.size(); i++) {
                AddOnInstallationRecord destAoir = aoirs.get(i);
                if(destAoir.ordinal > srcAoir.ordinal) {
                    break;
                }
            }
            aoirs.add(i, srcAoir);           
        }
        
        return aoirs;
    }

    public int getNumCachedClasses() {
        return classInfoArray.size();
    }
    
    public ClassInfo getCachedClassInfoByIndex(int index) {
        return (ClassInfo)classInfoArray.get(index);
    }
    
    public Id getObjectStoreId() {
        return objectStoreId;
    }
    
    public String getObjectStoreName() {
        return objectStoreName;
    }
    
    @Override
    public int getNumStores() {
        return 1;
    }

    @Override
    public ObjectStoreCache getStore(int index) {
        return this;
    }
        
    public ClassInfo getRetrieverRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            if (ci.getRetrieverClass() != lastCi.getRetrieverClass() || ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    public ClassInfo getTableRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            // document class is a special case,
            // otherwise, check tableids 
            if (lastCi.getClassId().equals(com.fentanix.apiimpl.constants.Constants.Class_Document) || 
                    ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    public ClassInfo getSweepTargetRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            // a non-creatable class with no class def class is a special case,
            // or check for common tableid of both classes
            if ((ci.getClassDefClass() == null && ci.isUserCreatable == false) ||
                    ci.getTableId() != lastCi.getTableId()) {
                // lastCi is the root unless a class further up is user-creatable
                if (hasCreatableParent(ci) == false) {
                    break;
                }
            }
        }
        return lastCi;
    }

    /**
     * Indicates whether class ci has any parent that is user-creatable.
     * 
     * @param ci  A class info
     * @return  True if class ci has any parent that is user-creatable.
     */
    private boolean hasCreatableParent(ClassInfo ci)
    {
        boolean rc = false;

        while (ci.getSuperClassId() != null) 
        {
            ci = getClassInfo(ci.getSuperClassId());
            if (ci.isUserCreatable)
            {
                rc = true;
                break;
            }
        }

        return rc;
    }
    
    public ClassInfo getClassDefinitionRootClass(ClassInfo ci) {
        while (ci.hasRootClassDefinition() == false && ci.getSuperClassId() != null) {
            ci = getClassInfo(ci.getSuperClassId());
        }
        return ci;
    }
    
    public ClassInfo getClassChangeRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            if (ci.getIdmObjectType() != lastCi.getIdmObjectType() ||
                    ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    /**
     * Finds the first ClassInfo object in the superclass pathways of the 
     * passed in ciLeft and ciRight objects, closest to ciLeft and ciRight.
     * 
     * @param ciLeft
     * @param ciRight
     * @return the closest common ancestor
     */
    public ClassInfo getCommonBaseClass(ClassInfo ciLeft, ClassInfo ciRight) {
        
        // bring both to the same depth, then move both up a level at a
        // time until they meet at the same ancestor (compared by reference)
        while (ciLeft.getNumSuperClasses() > ciRight.getNumSuperClasses()) {
            ciLeft = getClassInfo(ciLeft.getSuperClassId());
        }
        while (ciRight.getNumSuperClasses() > ciLeft.getNumSuperClasses()) {
            ciRight = getClassInfo(ciRight.getSuperClassId());
        }
        while (ciLeft != ciRight) {
            ciLeft = getClassInfo(ciLeft.getSuperClassId());
            ciRight = getClassInfo(ciRight.getSuperClassId());
        }
        return ciLeft;
       
    }
        
    protected ConstantValueList getCvl(Id cvlId) {
        return (ConstantValueList)cvlById.get(cvlId);
    }
        
    /**
     * Builds a new object store cache and sets it in the execution values
     * of the current call, not in the global cache.
     * 
     * @param objectStoreId id of the object store
     */
    public static void loadThreadLocalCache(Id objectStoreId) 
    {    
         
        ObjectStoreCache osc = buildNewObjectStoreCache(objectStoreId);
        if (osc != null)
        {
            ExecutionValues ev 
                = CallState.getCallContext().getExecutionValues();
            // trace what we found (if detail trace is on)
            if (logger.isDetailTraceEnabled())
            {
                ObjectStoreCache replacedOsc = 
                    ev.getObjectStoreCache(objectStoreId);
                if (replacedOsc != null)
                {
                    logger.traceDetail("loadThreadLocalCache: " +
                                        "Replacing osc (" + replacedOsc + 
                                        ") with newly built osc (" + osc + 
                                        ")...");
                } else
                {
                    logger.traceDetail("loadThreadLocalCache: " +
                        "Setting newly built osc (" + osc + ")...");
                }
            }
            ev.putObjectStoreCache(objectStoreId, osc);
        }
    }
    public static void prepareForCacheChange(Id objectStoreId)
    {
        // set transient MetadataCache object store cache, which is read from 
        // for this transaction instead of the global version
        ExecutionValues ev 
        = CallState.getCallContext().getExecutionValues();
        
        ObjectStoreCache osc = objectStores.get(objectStoreId);
        if (osc != null)
        {
            if (applyTransientMDCacheFix)
            {
                ObjectStoreCache transientOsc = 
                    ev.getObjectStoreCache(objectStoreId);
                if (transientOsc == null)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Setting transient osc from global osc ("
                            + osc + ")...");
                    }
                    ev.putObjectStoreCache(objectStoreId, osc);
                }
                else 
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Re-using transient osc (" + transientOsc + ")...");
                    }
                    
                }
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    ObjectStoreCache transientOsc = 
                        ev.getObjectStoreCache(objectStoreId);
                    if (transientOsc != null)
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Replacing transient osc (" + transientOsc +
                            ") with global osc (" + osc + ")...");
                    } else
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Setting transient osc from global osc (" 
                            + osc + ")...");
                    }
                }
                ev.putObjectStoreCache(objectStoreId, osc);
            }
        }
            
        FlushObjectStoreCaches fosc = new FlushObjectStoreCaches(objectStoreId);
        TransactionListener.register("FlushObjectStoreCaches_" + objectStoreId,
                fosc, null);

    }

    /**
     * Generates a random master key and stores it, encoded, in DDState
     * if DDState does not hold one yet.
     */
    public static void initializeMasterKey(DBContext dbcon) 
    {
        boolean needNewKey = false;
        
        // master key held in continuity_data field of DDState
        DBStatement stmt = new DBStatement(dbcon);
        stmt.addSQL("SELECT continuity_data from "
                + stmt.getQualifiedDBObjectName("DDState"));

        try 
        {
            DBResult result = stmt.execute();
            while (result.nextRow()) 
            {
                if (result.isNull(0)) 
                {
                    // if we don't have a key we need to get one
                    needNewKey = true;
                }
            }
        } 
        finally 
        {
            stmt.close();
        }
        
        if (needNewKey) 
        {            
            byte[] obfus = null;

            try
            {
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(128);
                byte[] key = kg.generateKey().getEncoded();
                obfus = BootstrapConfigPropertiesJar.encodeKey(key);
            }
            catch (Throwable t)
            {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED, null);
            }

            stmt = new DBStatement(dbcon);
            stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DDState")
                    + " SET continuity_data = ?");
            stmt.addInBinding(obfus);
            try 
            {
                stmt.execute();
            } 
            finally 
            {
                stmt.close();
            }
        }
    }
    private void loadMasterKey(DBContext dbContext) 
    {
        
        // 1. retrieve the key

        // master key held in continuity_data field of DDState
        DBStatementSelect stmt = new DBStatementSelect(dbContext);
        stmt.addToSelectList("continuity_data");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
        DBResult res = stmt.execute();

        if (!res.nextRow())
            throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
        
        byte[] obfuscatedMasterKey = res.getBytes(0);

        // 2. de-obfuscate
        try
        {
            byte[] key = BootstrapConfigPropertiesJar.decodeKey(obfuscatedMasterKey);
            masterKey = new SecretKeySpec(key, "AES");
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED, null);
        }
    }
    /**
     * Encrypts the input with the master key.
     *
     * @param input
     * @return the encrypted bytes
     */
    public byte[] masterEncrypt(byte[] input)
    {
        return crypto(Cipher.ENCRYPT_MODE, input);
    }
    public byte[] masterDecrypt(byte[] input)
    {
        return crypto(Cipher.DECRYPT_MODE, input);
    }
    private byte[] crypto(int mode, byte[] input)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, masterKey);
            return cipher.doFinal(input);
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t,
                    ExceptionCode.CONTENT_CRYPTOGRAPHIC_OP_FAILED,
                    new Object[] { getObjectStoreName() });
        }
    }

    /**
     * Registered as a transaction listener; when the transaction commits,
     * removes the global cache and the merged scope caches of the object store.
     */
    private static class FlushObjectStoreCaches implements PrivilegedExceptionAction 
    {
        Id objectStoreId = null;
        
        public FlushObjectStoreCaches(Id osId) 
        {
            objectStoreId = osId;
        }
        @Override
        public Object run()
        {
            ObjectStoreCache osc = ObjectStoreCache.objectStores.remove(objectStoreId);
            
            // remove all merged scope caches associated with this object store
            MetadataMergedScopeCache.removeMergedScopeCachesForObjectStore(objectStoreId);
            
            if (ObjectStoreCache.logger.isSummaryTraceEnabled())
            {
                if(null != osc)
                {
                    ObjectStoreCache.logger.traceSummary("Transaction committed, " + 
                     		"object store cache unloaded: " + osc.objectStoreName);
                }
                else
                {
                    ObjectStoreCache.logger.traceSummary("Transaction committed, " + 
             		"object store cache not found and not unloaded: " + objectStoreId);
                }	
            }
                
            return null;
        }
    }
    
    public static boolean checkCache(Id objectStoreId) {
        DBContext dbContext = null;
        DBStatement stmt = null;
        boolean flushed = false;
        try {
            dbContext = CallState.getCallContext().getDBContext(objectStoreId);
            stmt = new DBStatement(dbContext);
            stmt.addSQL("select id from " + stmt.getQualifiedDBObjectName("DDState"));
            DBResult res = stmt.execute();
            if(res.nextRow()) {
                Id newMetadataCacheEpochId = res.getId(0);
                ObjectStoreCache osc = getObjectStoreCache(objectStoreId);
                if(!osc.getEpochId().equals(newMetadataCacheEpochId)) {
                    flushCache(objectStoreId);
                    flushed = true;
                }
            }
        }
        finally {
            if(null != stmt) {
                stmt.close();
            }
        }
        return flushed;
    }
    
    /**
     * Remove cached data for specified object store
     * @param objectStoreId
     */
    public static void flushCache(Id objectStoreId) {
        ExecutionValues executionValues = CallState.getCallContext().getExecutionValues();
        executionValues.putObjectStoreCache(objectStoreId, null);

        // remove the global cache of this object store
        objectStores.remove(objectStoreId);
        
        // remove all merged scope caches associated with this object store
        MetadataMergedScopeCache.removeMergedScopeCachesForObjectStore(objectStoreId);
    }
    
    @Override
    public Id[] getAllClassIds()
    {
        if (allClassIds != null)
        {
            return allClassIds;
        }
        // one fewer class in array, since generic object is omitted
        Id [] retIds;
        if (getCachedClassInfoByName("GenericObject") != null)
        {
            retIds = new Id[getNumCachedClasses() - 1];
        } else
        {
            retIds = new Id[getNumCachedClasses()];
        }
        int j = 0;
        ClassInfo ci;
        for (int i = 0; i < getNumCachedClasses(); i++)
        {
            ci = getCachedClassInfoByIndex(i);
            // Add every class except GenericObject.
            if (!ci.aasymbolicClassName.equals("GenericObject"))
            {
                retIds[j++] = ci.getClassId();
            }
        }
        allClassIds = retIds;
        return retIds;
    }
    
    /**
     * Tests whether an event of the specified type is audited for objects
     * of the given class.
     */
    public boolean isEventAudited(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List ads = getAuditDefinitionsForEvent(ci, eventId, ec);
        return (ads != null && ads.size() > 0);
    }

    public List getAuditDefinitionsForEvent(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List ads = null;
        
        // 1. check OS-level audit setting
        int auditLevel = getOSAuditLevel();

        // Optimization - if no auditing at all, don't process
        if (auditLevel != 0) 
        {
            // 2. if audit is turned on, collect the audit definitions applicable to the event
            ads = getApplicableAuditDefinitions(ci, eventId, ec);
            
            // sort by state recording level over all definitions
            if (ads != null && ads.size() > 1)
            {
                Collections.sort(ads, new AuditDefinitionComparator());
            }
        }

        return ads;
    }

    private int getOSAuditLevel()
    {
        ExecutionValues ev = CallState.getCallContext().getExecutionValues();
        int auditLevel = ev.getAuditLevel(objectStoreId);
        if (auditLevel == -1)
        {
            GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
            auditLevel = gcdObjectStore.getIntegerValue(GCDAttributeId.AUDIT_LEVEL, 0, 0);
            ev.setAuditLevel(objectStoreId, auditLevel);
        }
        return auditLevel;
    }
    
    private List getApplicableAuditDefinitions(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List applicableADs = null;
        
        List ads = ci.isEventAudited(eventId, ec, false);
        AuditDefinition superscedingAD = getSuperscedingAuditDefinition(ads, eventId);
        if (superscedingAD == null)
        {
            if (ads != null)
            {
                applicableADs = new ArrayList();
                applicableADs.addAll(ads);
            }
            
            // check superclasses
            ClassInfo sci = ci;
            while (sci.getSuperClassId() != null) 
            {
                sci = getClassInfo(sci.getSuperClassId());
                ads = sci.isEventAudited(eventId, ec, true);
                
                // a superseding definition is the only one that applies
                superscedingAD = getSuperscedingAuditDefinition(ads, eventId);
                if (superscedingAD != null)
                {
                    applicableADs = new ArrayList();
                    applicableADs.add(superscedingAD);
                    return applicableADs;
                }
                
                if (ads != null)
                {
                    if (applicableADs == null)
                    {
                        applicableADs = new ArrayList();
                    }
                    applicableADs.addAll(ads);
                }
            }

            // superclass ADs are returned as well
        }
        else
        {
            applicableADs = new ArrayList();
            applicableADs.add(superscedingAD);
        }

        return applicableADs;
    }
    
    private AuditDefinition getSuperscedingAuditDefinition(List auditDefinitions, Id eventId)
    {
        if (auditDefinitions != null)
        {
            for (int i = 0; i < auditDefinitions.size(); i++)
            {
                AuditDefinition ad = (AuditDefinition) auditDefinitions.get(i);
                // For retrieval events any definition supersedes; otherwise one with
                // no filter expression and state recording level 2.
                if ((ad.filterExpression == null && ad.objectStateRecordingLevel == 2) 
                        || isRetrievalEvent(eventId))
                {
                    return ad;
                }
            }
        }
        
        return null;
    }

    private boolean isRetrievalEvent(Id eventId)
    {
        return eventId.equals(Constants.Class_GetContentEvent) 
            || eventId.equals(Constants.Class_GetObjectEvent)
            || eventId.equals(Constants.Class_QueryEvent);
    }

    
    public boolean isKindOf(ClassInfo ci, Id parentClassId)
    {
        if(ci.getClassId().equals(parentClassId))
            return true;

        ClassInfo superClass;
        while(ci.getSuperClassId() != null) {
           superClass = getClassInfo(ci.getSuperClassId());
           if(superClass.getClassId().equals(parentClassId))
              return true;

           ci = superClass;
       }
       return false;
    }
    
    
    
    public int getAsyncUpgradeState() {
        return asyncUpgradeState;
    }

    public boolean isStorageLocationQueryable()
    {
        return storageLocationQueryable;
    }

    public Id getExternalAliasEpochId()
    {
        return externalAliasEpochId;
    }
    
    protected ClassInfo getCachedClassInfoById(Id classId) {
        return (ClassInfo)classInfoById.get(classId);
    }
    
    protected ClassInfo getCachedClassInfoByName(String className) {
        return (ClassInfo)classInfoBySymbolicName.get(className);
    }

    protected ClassInfo getCachedClassInfo(Id classId, String symbolicClassName) {
        ClassInfo ci;
        if (classId != null) {
            ci = getCachedClassInfoById(classId);
        }
        else {
            ci = getCachedClassInfoByName(symbolicClassName);
        }
        return ci;
    }
}
