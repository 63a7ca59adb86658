/*
 * Retrieves independently persistable objects from an object store database and turns each result
 * row into an engine object with its security attached. The static getObject entry takes a
 * reference apart into store, class, object id or path, and an optional property name and item
 * index. It then creates a class-specific retriever through getInstance and loads one of four
 * things: the whole object, a single dependent object, a page of related objects, or one array
 * property. Instance methods build a SELECT through selectScalarProperties and
 * augmentScalarProperties, which record the select-list positions of identity and security columns
 * in instance fields. loadObject then reads a row, redirects to a foreign home store if needed,
 * consults the call's duplicate-object map, loads active security before scalar properties, checks
 * access, and fills in the object. Because these fields hold per-statement and per-row state,
 * reset runs before each statement is built.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectByName;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.AppliedMarkings;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.MarkingState;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for Domain and ObjectStore class retrievers.
 *
 **/


public class IndependentClassRetriever extends RetrieverClassBase
{
    /**
     * Used only for detail tracing when an update lock is requested outside a distributed
     * transaction.
     */
    private final static Logger logger =
        Logger.getLogger(IndependentClassRetriever.class, SubSystem.Engine);
    /**
     * Read from configuration each time a retriever is created, defaulting to true. When false,
     * loadObjectFromSelectionList skips recording which sliced tables hold a row for the loaded
     * object.
     */
    private final boolean recordOverflowTablePresence = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.recordOverflowTablePresence", true);
    /**
     * Shared counter that the static getObject methods feed with elapsed milliseconds, keyed by an
     * entry name plus a class or property name.
     */
    private static Perflog perfLogger = Perflog.Instance();
    // Some fields used by subclasses
    protected ClassInfo requiredClass = null;
    /**
     * Class read from the current row's object_class_id column. reset clears it, and
     * getSecurableClassInfo prefers it over requiredClass once a row has been read.
     */
    protected ClassInfo actualClass = null;
    /**
     * Column fields hold positions in the SQL select list, with -1 meaning the column is not
     * selected in the current statement.
     */
    protected int objectIdColumn = -1;
    protected int objectClassIdColumn = -1;
    /**
     * In this class only buildEnumLoadStmt sets homeIdColumn. loadObject therefore redirects rows
     * to a foreign home store only when it is reading a statement that selected home_id.
     */
    protected int homeIdColumn = -1;
    protected int epochIdColumn = -1;
    protected int compRelObjectIdIdx = -1;
    protected int componentSortOrderIdx = -1;
    protected Object[] componentSortOrderArray = null;
    /**
     * Position of security_id. selectSecurityProperties always sets it, and loadActiveSecurity
     * reads it for every row to find the security descriptor.
     */
    protected int securityIdColumn = -1;
    /**
     * selectSecurityProperties sizes these marking arrays. markingSetIndexes hold positions in
     * selectionList, not SQL columns, and getAppliedMarkings reads the loaded values through them.
     */
    protected int numMarkingSetProperties = -1;
    protected PropertyInfo[] markingSetProperties = null;
    protected int[] markingSetIndexes = null;
    /**
     * Full proxies are read raw from the SQL select list. When a proxy allows foreign objects, its
     * _home column is added directly after it, and getSecurityProxy reads that column at index +
     * 1.
     */
    protected int numFullSecurityProxies = -1;
    protected int[] fullSecurityProxyColumns = null;
    protected PropertyInfo[] fullSecurityProxyProperties = null;
    /**
     * First full proxy with a non-null id in the current row. When it is set, the row's security
     * propagates from that proxy object.
     */
    protected CompactObjectId securityProxy = null;
    /**
     * A partial proxy whose property is not persistent keeps -1 in partialSecurityProxyColumns,
     * meaning it has no column in the statement.
     */
    protected int numPartialSecurityProxies = -1;
    protected int[] partialSecurityProxyColumns = null;
    protected PropertyInfo[] partialSecurityProxyProperties = null;
    /**
     * Computed per row by loadActiveSecurity, only when there is no full proxy. postLoadSecurity
     * passes it to the security object cache.
     */
    protected CompactObjectId[] partialProxies = null;
    /**
     * Same column index as the partial proxy whose primary id is the security folder property, so
     * the folder id is read from that proxy's column.
     */
    private int securityFolderColumn = -1;
    /**
     * Selected only for document and version-series retrievers while the async upgrade task
     * checked through AsyncUpgradeType is incomplete. It feeds the security-parent fallback and
     * the partial proxy lookup.
     */
    private int versionSeriesIdColumn = -1;
    private int recoveryItemIdColumn = -1;
    /**
     * Captured by loadScalarProperty when the marked-for-deletion property is loaded. It is then
     * copied onto the object in loadObjectFromSelectionList.
     */
    private Id recoveryItemId = null;
    /**
     * True when the row's recovery_item_id is neither null nor the zero id. It is forwarded to the
     * security object cache entries.
     */
    protected boolean isMFDSetOnObject = false;
    /**
     * Set by prepareForSearch and not cleared by reset. It is forwarded to addFilteredProp when
     * marking properties are added to the selection list.
     */
    protected boolean isForSearch = false;
    /**
     * Built per row in loadActiveSecurity and completed in postLoadSecurity. The access checks,
     * setAccess and setPropertyAccess all read it, so it must exist before any of them runs.
     */
    protected ActiveSecurity activeSecurity = null;
    /**
     * These hold the selected properties whose values can only be computed after security is
     * known. postLoadSecurity fills them in.
     */
    protected SelectedProperty activeMarkings = null;
    protected SelectedProperty permissions = null;
    // Excluded-property marker requesting an update lock on retrieval.
    private static final String withUpdateLockRequest = "@WithUpdateLock";
    /**
     * Resets the retriever's state so that it can be reused.
     */
    protected void reset()
    {
        // Clears per-statement column positions and per-row flags. activeSecurity, securityProxy,
        // partialProxies, activeMarkings, permissions and isForSearch are not touched here.
        actualClass = null;
        objectIdColumn = -1;
        objectClassIdColumn = -1;
        epochIdColumn = -1;
        homeIdColumn = -1;
        securityIdColumn = -1;
        numMarkingSetProperties = -1;
        markingSetIndexes = null;
        markingSetProperties = null;
        numFullSecurityProxies = -1;
        fullSecurityProxyColumns = null;
        fullSecurityProxyProperties = null;
        numPartialSecurityProxies = -1;
        partialSecurityProxyColumns = null;
        partialSecurityProxyProperties = null;
        securityFolderColumn = -1;
        versionSeriesIdColumn = -1;
        recoveryItemIdColumn = -1;
        recoveryItemId = null;
        isMFDSetOnObject = false;
        super.reset();
        // A new list with room for every property of the required class and its subclasses.
        // requiredClass must already be set, which getInstance does before any statement can be
        // built.
        selectionList = new ArrayList<> (requiredClass.getNumProperties() + requiredClass.getNumSubClassProperties());
    }
    protected void selectSecurityProperties(SelectStatementEx stmt, int tableNum,
                                            boolean includeSubclasses,
                                            HashMap nameToPropIndexMap)
    {
        // During statement building actualClass is still null after reset, so the securable class
        // is normally requiredClass.
        ClassInfo securableCI = getSecurableClassInfo();
        // The caller's value is overridden, so the counts and property lookups below always
        // include subclasses of the securable class.
        includeSubclasses = true;
        
        // Load computed marking properties, if relevant.
        numMarkingSetProperties = securableCI.getNumMarkingSetProperties(includeSubclasses);
        // Arrays are sized exactly from the counts, and the loops below fill every slot.
        markingSetProperties = new PropertyInfo[numMarkingSetProperties];
        markingSetIndexes = new int[numMarkingSetProperties];
        
        // Load full security proxy properties.
        numFullSecurityProxies = securableCI.getNumFullSecurityProxies(includeSubclasses);
        fullSecurityProxyColumns = new int[numFullSecurityProxies];
        fullSecurityProxyProperties = new PropertyInfo[numFullSecurityProxies];

        // Load partial security proxy properties.
        numPartialSecurityProxies = securableCI.getNumPartialSecurityProxies(includeSubclasses);
        partialSecurityProxyColumns = new int[numPartialSecurityProxies];
        partialSecurityProxyProperties = new PropertyInfo[numPartialSecurityProxies];
        
        for (int i = 0; i < numMarkingSetProperties; i++)
        {
            PropertyInfo pi;
            markingSetProperties[i] = pi = securableCI.getMarkingSetProperty(i);
            // Marking properties go through addFilteredProp into selectionList, so their values
            // load like ordinary properties. The returned selectionList position is what
            // getAppliedMarkings reads back.
            markingSetIndexes[i] = addFilteredProp(securableCI, pi, null, 
                                                   selectionList, null,
                                                   nameToPropIndexMap, false, tableNum, this, isForSearch);                          
        }
        for (int i = 0; i < numFullSecurityProxies; i++)
        {
            PropertyInfo pi;
            fullSecurityProxyProperties[i] = pi = securableCI.getFullSecurityProxyProperty(i);
            // Added straight to the SQL select list rather than the selection list, because
            // getSecurityProxy reads these ids directly from the row.
            fullSecurityProxyColumns[i] = stmt.addToSelectList(tableNum, pi.getColumnName(), pi);
            // Verify that the property is not an array and has the required class.
            checkConstraintProperty(pi);
            if (pi.isAllowsForeignObject())
            {
                // Must be added immediately after the proxy column, because getSecurityProxy reads
                // the home store id at column + 1.
                stmt.addToSelectList(tableNum, pi.getColumnName() + "_home", pi);
            }
        }
        // Add security_id column
        securityIdColumn = stmt.addToSelectList(tableNum, "security_id");
        for (int i = 0; i < numPartialSecurityProxies; i++)
        {
            // The default of -1 stays in place for a non-persistent proxy property.
            partialSecurityProxyColumns[i] = -1;
            PropertyInfo pi;
            partialSecurityProxyProperties[i] = pi = securableCI.getPartialSecurityProxyProperty(i);
            if (pi.isPersistentProperty())
            {
                // Make this property part of the select list
                partialSecurityProxyColumns[i] = stmt.addToSelectList(tableNum, pi.getColumnName(), pi);
                // An abstract required class also needs the class column.
                if (pi.hasAbstractRequiredClass())
                {
                    // The _class column goes in before any _home column. For a proxy that has
                    // both, the home column is therefore two places after the proxy column.
                    stmt.addToSelectList(tableNum, pi.getColumnName() + "_class");
                }
                if (pi.isAllowsForeignObject())
                {
                    stmt.addToSelectList(tableNum, pi.getColumnName() + "_home", pi);
                }
                if (pi.getPrimaryId().equals(Constants.Prop_SecurityFolder))
                {
                    // The folder is read from the same column as this partial proxy rather than
                    // from a separate select-list entry.
                    securityFolderColumn = partialSecurityProxyColumns[i];
                }
            }
        }
        // The extra version_series_id column is only selected for document and version-series
        // retrievers while the upgrade task is incomplete. In every other case
        // versionSeriesIdColumn stays -1.
        if (!AsyncUpgradeType.isTaskCompleted(objStoreCache.getAsyncUpgradeState(), 1) && (this instanceof DocumentClassRetriever || this instanceof VersionSeriesRetriever))
        {
            versionSeriesIdColumn = stmt.addToSelectList(tableNum, "version_series_id");
        }
        // recovery_item_id is selected only for classes that support marked-for-deletion.
        // Otherwise loadActiveSecurity sets isMFDSetOnObject to false.
        if (securableCI.supportsIsMarkedForDeletion())
        {
            recoveryItemIdColumn = stmt.addToSelectList(tableNum, "recovery_item_id");
        }
    }
    
    /**
     * Rejects a full-proxy property that has no column, is volatile, is not single-valued, or is
     * an object property with an abstract required class. Any of these stops statement building
     * with RETRIEVE_UNEXPECTED_PROP_CONSTRAINT, naming the property.
     */
    private void checkConstraintProperty(PropertyInfo pi)
    {
        if (pi.getColumnName() == null || pi.isVolatile()     ||
            pi.getCardinality() != Cardinality.SINGLE         ||
            (pi.getDataType() == TypeID.OBJECT_AS_INT &&
             pi.hasAbstractRequiredClass()))
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNEXPECTED_PROP_CONSTRAINT,
                                             pi.getSymbolicPropertyName());
        }
    }
    /**
     * Resolves the store cache and class by name or id string, then delegates with internal values
     * and the write lock both off.
     */
    public static IndependentClassRetriever getInstance(Id objectStoreId, 
                                                        String classNameOrId)
    {
        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        ClassInfo ci = objStoreCache.getClassInfo(classNameOrId);
        return getInstance(objStoreCache, ci, false, false);
    }
    /**
     * Same as the two-argument form, but the caller chooses internal values and the write lock.
     */
    public static IndependentClassRetriever getInstance(Id objectStoreId, 
                                                        String classNameOrId,
                                                        boolean getInternals,
                                                        boolean getWriteLock)
    {
        ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        ClassInfo ci = objStoreCache.getClassInfo(classNameOrId);
        return getInstance(objStoreCache, ci, getInternals, getWriteLock);
    }
    public static IndependentClassRetriever getInstance(ObjectStoreCache objStoreCache, 
                                                        ClassInfo ci,
                                                        boolean getInternals,
                                                        boolean getWriteLock)
    {
        Class cls = null;
        ServerCallContext callContext = CallState.getCallContext();
        Connection connection = callContext.getConnection();
        DBContext dbContext = null;
        
        // A store cache whose id is ObjectStoreCache.zeroId gets no DB context. Every other store
        // must already have a DB context open in the call context, or retrieval fails here.
        if (!objStoreCache.getObjectStoreId().equals(ObjectStoreCache.zeroId))
        {
            dbContext = callContext.getDBContext(objStoreCache.getObjectStoreId());
            if (dbContext == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_DBCONTEXT_NULL);
            }
        }

        // The retriever class comes from class metadata, so each class is retrieved by its own
        // retriever subclass. A class without one cannot be retrieved through this method.
        cls = ci.getRetrieverClass();
        
        if (cls == null)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_CREATE_RETRIEVER,
                                             ci.getSymbolicClassName());
        }
        IndependentClassRetriever icr = null;
        try
        {
            // Needs a public no-argument constructor. Any instantiation or cast failure is wrapped
            // as RETRIEVE_CANT_CREATE_RETRIEVER naming the class.
            icr = (IndependentClassRetriever) cls.newInstance();
        }
        catch(Exception e)
        {
            throw new EngineRuntimeException(e,
                                             ExceptionCode.RETRIEVE_CANT_CREATE_RETRIEVER,
                                             new Object[]{ci.getSymbolicClassName()});
        }
        // Fields are assigned directly after construction. requiredClass is the store cache's
        // retriever root class for ci, which is not necessarily ci itself.
        icr.dbContext = dbContext;
        icr.objStoreCache = objStoreCache;
        icr.connection = connection;
        icr.requiredClass = objStoreCache.getRetrieverRootClass(ci);
        icr.clientVersion = callContext.getClientVersion();
        icr.getInternalValues = getInternals;
        // The call context can force internal values on regardless of the caller's argument.
        if (callContext.getForceLoadInternals())
        {
            icr.getInternalValues = true;
        }
        icr.getWriteLock = getWriteLock;
        return icr;
    }
    public static IndependentClassRetriever getInstance(ObjectStoreCache objStoreCache, 
                                                        ClassInfo ci)
    {
        return getInstance(objStoreCache, ci, false, false);
    }
    /**
     * Service entry point. It unpacks the request and lets the filter's exclude list ask for an
     * update lock. The result goes into the response as an object or as a property, and timing is
     * logged under the object's class name or the property's name.
     */
    public static final void getObject(ObjectRequest request, ObjectResponse response, boolean loadInternalProps)
    {
        long t1 = System.currentTimeMillis();
        Object o = getObject(request.getObjectReference(),
        		             request.getPropertyFilter(),
        		             request.getContinueFrom(),
        		             request.getMaxElements(),
                             loadInternalProps,
                             requestedWithUpdateLock(request.getPropertyFilter()));
        if (o instanceof EngineObjectImpl)
        {
        	response.setEngineObject((EngineObjectImpl) o);
        }
        else
        {
        	response.setProperty((PropertyImpl) o);
        }
       
        if (o instanceof EngineObjectImpl)
        {
            String classname = ((EngineObjectImpl)o).getClassName();
            perfLogger.countIn("IndependentClassRetriver::getObject<entry>::" + classname, System.currentTimeMillis()-t1, true);
        }
        else
        {
            String propertyname = ((PropertyImpl)o).getPropertyName();
            perfLogger.countIn("IndependentClassRetriver::getObject<entry>::" + propertyname, System.currentTimeMillis()-t1, true);
        }
    }

    /**
     * The update-lock request is passed as a marker among the excluded property names. It returns
     * true only when the marker is present and the call is in a distributed transaction. A marker
     * outside such a transaction is traced and ignored, and the scan stops at the first marker
     * either way.
     */
    private static boolean requestedWithUpdateLock(PropertyFilter pf) {
        if(pf == null) {
            return false;
        }
        String[] excluded = pf.getExcludeProperties();
        if (excluded == null || excluded.length == 0) {
            return false;
        }
        for (int i=0; i<excluded.length; i++) {
            if (withUpdateLockRequest.equals(excluded[i])) {
                if (CallState.getCallContext().isInDistributedTransaction()) {
                    return true;
                } else {
                    if(logger.isDetailTraceEnabled()) logger.traceDetail("getObjects caller has " +
                        "requested an update lock but is not in a distributed transaction.");
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Records the filter for duplicate detection, then turns the reference into store, class, id
     * or path, plus an optional property and item index. With no property it loads the whole
     * object. A single non-volatile object property loads one dependent object wrapped in a
     * property. An enum property loads a page of related objects as a set, or one item of it. Any
     * other property loads only that property of the parent and returns it or one list element.
     */
    public static final Object getObject(ObjectReference oa, 
                                         PropertyFilter propertyFilter,
                                         String continueFrom,
                                         Integer maxElements,
                                         boolean getInternals,
                                         boolean getWriteLock)
    {
        long t1 = System.currentTimeMillis();
        IndependentClassRetriever icr = null;
        EngineObjectImpl engObj = null;
        Id objectId = null;
        String objectName = null;
        String objectNameOrPath = null;
        String className = null;
        String objectStoreNameOrId = null;
        String propertyNameOrId = null;
        // -1 means no single item was asked for. Each reference form that carries an index
        // replaces it with a non-negative value.
        int itemIndex = -1;
        // If it's an unevaluatedProperty, pull out it's contents.
        UnevaluatedPropertyValue up = null;
        try
        {
            // Record the filter, in case we end up fetching a chain of objects
        	CallState.getCallContext().getExecutionValues().setDuplicateObjectFilter(propertyFilter);
        	if (oa instanceof UnevaluatedPropertyValue)
        	{
        		// Set the parent (object reference) and property.
        		up = (UnevaluatedPropertyValue) oa;
        		// If we have an index, set it appropriately 
        		// so that the returned set can be given to the caller.
        		if (up.getIndex() != null)
        		{
        			itemIndex = up.getIndex().intValue();
        			if (itemIndex < 0)
        			{
        				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ITEM_INDEX_NEGATIVE);
        			}
        			// The page is shrunk so it reaches the wanted item. For example, index 4 with
        			// maxElements null or 10 sets maxElements to 5, while a maxElements of 3 is
        			// kept because it is not above 5.
        			if (maxElements == null || maxElements.intValue() > itemIndex + 1)
        			{
        				maxElements = new Integer(itemIndex + 1);
        			}
        		}
        		propertyNameOrId = up.getPropertyName();
        		// After unwrapping, oa is the parent reference and the branches below treat it
        		// like any other reference, with the property name already set.
        		oa = up.getParentReference();
        	}

        	if (oa instanceof RepositoryIdentity)
        	{
        		// A repository identity carries all three parts directly.
        		RepositoryIdentity ii = (RepositoryIdentity) oa;
        		objectStoreNameOrId = ii.getObjectStoreIdentity();
        		className = ii.getClassIdentity();
        		objectId = ii.getObjectId();
        	}
        	else if (oa instanceof DependentIdentity)
        	{
        		// Resolve the parent of a dependent object reference.
        		DependentIdentity di = (DependentIdentity) oa;
        		// A dependent reference must carry a non-negative index. Its class and id or path
        		// come from the parent, which may be a repository identity, a global identity, or
        		// a path reference.
        		propertyNameOrId = di.getPropertyName();
        		ObjectReference parent = di.getParentReference();
        		// There must be an item index, so it can return a specific item.
        		if (di.getIndex() == null)
        		{
        			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_ITEM_INDEX);
        		}
        		itemIndex = di.getIndex().intValue();
        		if (itemIndex < 0)
        		{
        			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ITEM_INDEX_NEGATIVE);
        		}
        		if (parent instanceof RepositoryIdentity)
        		{
        			className = ((RepositoryIdentity) parent).getClassIdentity();
        			objectId = ((RepositoryIdentity) parent).getObjectId();
        		}
        		else if (parent instanceof GlobalIdentity)
        		{
        			className = ((GlobalIdentity) parent).getClassIdentity();
        			objectId = ((GlobalIdentity) parent).getObjectId();
        		}
        		else if (parent instanceof ObjectByPath)
        		{
        			ObjectByPath op = (ObjectByPath) parent;
        			className = op.getClassIdentity();
        			objectNameOrPath = op.getPath();
        		}
        		// The store is taken from the parent whichever of those forms it has.
        		objectStoreNameOrId = parent.getObjectStoreIdentity();
        	}
        	else if (oa instanceof ObjectByPath)
        	{
        		ObjectByPath op = (ObjectByPath) oa;
        		objectStoreNameOrId = op.getObjectStoreIdentity();
        		className = op.getClassIdentity();
        		objectNameOrPath = op.getPath();
        		// A path reference must name its store explicitly, since the path is resolved
        		// inside one store's folders.
        		if (objectStoreNameOrId == null)
        		{
        			throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT);
        		}
        	}
        	else if (oa instanceof GlobalIdentity)
        	{
        		GlobalIdentity gi = (GlobalIdentity) oa;
        		objectId = gi.getObjectId();
        		objectNameOrPath = gi.getName();
        		className = gi.getClassIdentity();
        		// These four classes are accepted with neither id nor name. Any other global
        		// identity must carry at least one of them.
        		if (className.equalsIgnoreCase("Domain") ||
        				className.equalsIgnoreCase("EntireNetwork") ||
        				className.equalsIgnoreCase("VerityDomainConfiguration") ||
        				className.equalsIgnoreCase("Realm"))
        		{
        			// These classes need no object identity.
        		}
        		else if (objectId == null && objectNameOrPath == null)
        		{
        			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_GLOBAL_IDENTITY, null,
        					ExceptionContext.RETRIEVE_NO_OBJECT_IDENTITY,
        					new Object[]{className});
        		}
        		else if (gi.isObjectStoreReference())
        		{
        			if (objectId != null)
        			{
        				objectStoreNameOrId = objectId.toString();
        			}
        			else
        			{
        				objectStoreNameOrId = objectNameOrPath;
        			}
        		}
        	}
        	else if (oa instanceof ObjectByName)
        	{
        		ObjectByName on = (ObjectByName) oa;
        		className = on.getClassIdentity();
        		objectName = on.getObjectIdentity();
        		objectStoreNameOrId = on.getObjectStoreIdentity();
        	}
        	else
        	{
        		throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_OBJECT_ADDRESS, null);
        	}

        	Id objectStoreId = null;
        	if (objectStoreNameOrId != null)
        	{
        		// The store identity is first parsed as an Id. If it does not parse, it is treated
        		// as a store name and resolved through the GCD.
        		objectStoreId = Id.asIdOrNull(objectStoreNameOrId);
        		if (objectStoreId == null)
        		{
        			objectStoreId = GCDHelper.getObjectStoreId(objectStoreNameOrId);
        		}
        		// For an object-store reference without an id, the store itself is the object. Its
        		// id becomes the object id, and any name or path is dropped so the load goes by
        		// id.
        		if (objectId == null && (((ObjectReferenceBase) oa).isObjectStoreReference()))
        		{
        			objectId = objectStoreId;
        			objectNameOrPath = null;
        		}
        	}
        	ObjectStoreCache osc = null;
        	// Object-store references take class metadata from the static store cache. Every other
        	// reference uses the cache of the resolved store.
        	if (((ObjectReferenceBase) oa).isObjectStoreReference())
        	{
        		osc = ObjectStoreCache.getStaticObjectStoreCache();
        	}
        	else
        	{
        		osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        	}
        	ClassInfo objectClassInfo = osc.getClassInfo(className);
        	// Only name references set objectName. The name is looked up among the class
        	// definitions of the same store, and property templates cannot be fetched this way.
        	if (objectName != null)
        	{
        		if (className.equalsIgnoreCase("PropertyTemplate"))
        		{
        			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.RETRIEVE_PROPERTY_TEMPLATE_BY_NAME,
        					new Object[]{objectName});
        		}
        		// An object retrieved by name is identified by the id of the named class.
        		objectId = osc.getClassInfo(objectName).getClassId();
        	}

        	PropertyInfo propInfo = null;
        	ClassInfo propertyClassInfo = null;
        	if (propertyNameOrId != null)
        	{
        		// The property is looked up on the object's class. involvesDomainObject is true
        		// when either the object's class or the property's required class is a domain
        		// object, and that keeps the request off the single-dependent path.
        		propInfo = objectClassInfo.getPropertyInfo(propertyNameOrId);
        		boolean involvesDomainObject = false;
        		if (propInfo.getRequiredClass() != null)
        		{
        			propertyClassInfo = osc.getClassInfo(propInfo.getRequiredClass());
        			involvesDomainObject = involvesDomainObject(objectClassInfo, propertyClassInfo);
        		}
        		// The single-dependent path needs single cardinality, a non-volatile property, a
        		// required class that is absent or has a retriever, and no domain object. An
        		// absent class then fails with RETRIEVE_NO_REQUIRED_CLASS, and a non-object type
        		// fails with RETRIEVE_NOT_OBJECT.
        		if (propInfo.getCardinality() == Cardinality.SINGLE &&
        				!propInfo.isVolatile() &&
        				(propertyClassInfo == null || propertyClassInfo.getRetrieverClass() != null) &&
        				involvesDomainObject == false)
        		{
        			// This is a single dependent object.
        			if (propInfo.getDataType() != TypeID.OBJECT_AS_INT)
        			{
        				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_OBJECT,
        						propInfo.getSymbolicPropertyName());
        			}
        			if (propertyClassInfo == null)
        			{
        				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS,
        						propInfo.getSymbolicPropertyName());
        			}
        			// Under an object-store reference, class metadata came from the static cache.
        			// A repository-object required class is re-resolved in the real store's cache
        			// so that the retriever runs against that store.
        			ObjectStoreCache ovpOsc = osc;
        			if (((ObjectReferenceBase) oa).isObjectStoreReference() && propertyClassInfo.isRepositoryObject())
        			{
        				ovpOsc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        				propertyClassInfo = ovpOsc.getClassInfo(propInfo.getRequiredClass());
        			}
        			// The retriever for the property's class is given the parent class and
        			// property. Its where clause then selects the object whose id sits in that
        			// property's column on the parent row, not the object with objectId.
        			icr = getInstance(ovpOsc, propertyClassInfo, getInternals, getWriteLock);
        			if (icr == null)
        			{
        				throw new EngineRuntimeException(ExceptionCode.E_METHOD_NOT_IMPLEMENTED);
        			}
        			engObj = icr.getObject(0,
        					objectId,
        					objectNameOrPath,
        					objectClassInfo, propInfo, propertyFilter, propertyFilter);
        			if (engObj != null)
        			{
        				// The loaded object is returned wrapped as a value of the requested
        				// property, not as a bare object.
        				return icr.createPropertyWithValue(propInfo, (byte) 7, engObj);
        			}
        			else
        			{
        				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
        						ExceptionContext.E_OBJECT_IDENTIFICATION,
        						new Object[]{oa, className});
        			}

        		}

        		// Enum cardinality: return an IndependentObjectSet.
        		else if (propInfo.getCardinality() == Cardinality.ENUM)
        		{
        			// The enum path needs an object-valued property with a required class, just
        			// like the single path. The required class is re-resolved per store in the
        			// same way.
        			if (propertyClassInfo == null)
        			{
        				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS,
        						propInfo.getSymbolicPropertyName());
        			}
        			if (propInfo.getDataType() != TypeID.OBJECT_AS_INT)
        			{
        				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_OBJECT,
        						propInfo.getSymbolicPropertyName());
        			}
        			ObjectStoreCache enumOsc = osc;
        			if (((ObjectReferenceBase) oa).isObjectStoreReference() && propertyClassInfo.isRepositoryObject())
        			{
        				enumOsc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        				propertyClassInfo = enumOsc.getClassInfo(propInfo.getRequiredClass());
        			}
        			icr = getInstance(enumOsc, propertyClassInfo, getInternals, getWriteLock);
        			if (icr == null)
        			{
        				throw new EngineRuntimeException(ExceptionCode.E_METHOD_NOT_IMPLEMENTED);
        			}

        			// Server configuration turns the requested maximum, possibly null or reduced
        			// for an item index, into the row limit for this page.
        			int maxRecs = ServerConfigHelper.getQueryPageSize(maxElements);
        			
        			// For enumeration the parent must be given by exactly one of id or path, so
        			// having both is rejected.
        			if (objectId != null && objectNameOrPath != null)
        			{
        				throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST);
        			}
 
        			IndependentObjectSet ios = icr.getObjectEnumeration(0,
        					objectId,
        					objectNameOrPath,
        					objectClassInfo, propInfo, maxRecs,continueFrom,propertyFilter);

        			if (itemIndex >= 0)
        			{
        				// We only want a single item from this set.
        				Iterator it = ios.iterator();
        				// Walks the set to the wanted position. For example, itemIndex 2 takes
        				// three next() calls and returns the third object. An exhausted or failing
        				// iterator leaves engObj null, which becomes E_BAD_INDEX.
        				for (int i = 0; i <= itemIndex; i++)
        				{
        					engObj = null;
        					try
        					{
        						engObj = (EngineObjectImpl) it.next();
        					}
        					catch (Throwable t)
        					{
        						// ignore.
        					}
        					if (engObj == null)
        					{
        						throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX);
        					}
        				}
        				return engObj;
        			}
        			else
        			{
        				PropertyImpl prop = null;
        				// The whole set is returned as a property. Its access depends on whether
        				// the property metadata is read-write, and it is marked clean because it
        				// comes straight from the store.
        				byte access = (propInfo.getSettability() == PropertySettability.READ_WRITE.getValue()) ? (byte) 7 : (byte) 1;
        				prop = new PropertyEngineObjectSetImpl(propInfo.getSymbolicPropertyName(), ios, access);
        				prop.setDirty(false);
        				return prop;
        			}
        		}

        		// array property: shallow fetch, one pull for the entire property

        		PropertyFilter filter1 = new PropertyFilter();
        		// filter1 selects only the requested property from the database. The caller's
        		// filter is still used when the row is loaded.
        		filter1.addIncludeProperty(0, null, null, propInfo.getSymbolicPropertyName(), null);
        		icr = getInstance(osc, objectClassInfo, getInternals, getWriteLock);
        		if (icr == null)
        		{
        			throw new EngineRuntimeException(ExceptionCode.E_METHOD_NOT_IMPLEMENTED);
        		}
        		// Loads the parent object itself with no parent class or property, so the where
        		// clause matches the parent by id or path.
        		engObj = icr.getObject(-1, objectId, objectNameOrPath, null, null, filter1, propertyFilter);
        		if (engObj != null)
        		{
        			PropertyImpl propImpl = (PropertyImpl) engObj.getProperties().get(propInfo.getSymbolicPropertyName());
        			if (itemIndex < 0)
        			{
        				return propImpl;
        			}
        			else
        			{
        				// A single element can only be taken from a list-valued property, and the
        				// index must be below the list's size. For example, a size of 3 allows
        				// indexes 0 to 2.
        				Object o = propImpl.getObjectValue();
        				if (!(o instanceof SubListImpl))
        				{
        					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_DEPENDENT_FETCH,
        							propInfo.getSymbolicPropertyName());
        				}
        				SubListImpl sli = (SubListImpl) o;
        				if (itemIndex >= sli.size())
        				{
        					throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX);
        				}
        				return (EngineObject) sli.get(itemIndex);
        			}
        		}
        		else
        		{
        			// Object not found.
        			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
        					ExceptionContext.E_OBJECT_IDENTIFICATION,
        					new Object[]{oa, className});
        		}
        	}
        	else
        	{
        		// load the object fully
        		icr = getInstance(osc, objectClassInfo, getInternals, getWriteLock);
        		// The whole-object path has no parent class or property and uses the caller's
        		// filter for both selecting and loading.
        		if (icr != null)
        		{
        			// Shallow fetch for an independent class
        			engObj = icr.getObject(0, objectId, objectNameOrPath, null, null, propertyFilter, propertyFilter);
        		}
        	}
        }
        finally
        {
            // Both timing counters run even when resolution throws. In that case className may
            // still be null and is then included as "null" in the key.
            perfLogger.countIn("IndependentClassRetriver::getObject", System.currentTimeMillis()-t1, true);
            perfLogger.countIn("IndependentClassRetriver::getObject::" + className, System.currentTimeMillis()-t1, true);
        }
        // Only the whole-object path reaches here with a possible null result, which becomes
        // E_OBJECT_NOT_FOUND. The property paths have already returned or thrown.
        if (engObj != null)
        {
            return engObj;
        }
        else
        {
            // Object not found.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                             ExceptionContext.E_OBJECT_IDENTIFICATION,
                                             new Object[]{oa, className});
        }
    }	

    /**
     * With no required class, only the parent class decides. Otherwise either class being a domain
     * object is enough.
     */
    private static boolean involvesDomainObject(ClassInfo parentCi, ClassInfo childCi)
    {
        if (childCi==null)
        {
            // this is the case where the property info requiredclass is null
            return parentCi.isDomainObject();
        }
        else
            return parentCi.isDomainObject() || childCi.isDomainObject() ;
    }
	
    /**
     * An id takes precedence over a name or path when both are present. Giving neither is rejected
     * as E_INVALID_REQUEST.
     */
    protected EngineObjectImpl getObject(int recLevel,
                                         Id objectId, 
                                         String objectNameOrPath, 
                                         ClassInfo parentClass,
                                         PropertyInfo pi, 
                                         PropertyFilter filter1, 
                                         PropertyFilter filter2)
    {
        if (objectId != null)
        {
            return getObjectById(recLevel, objectId, parentClass, pi, filter1, filter2);
        }
        else if (objectNameOrPath != null)
        {
            return getObjectByPath(recLevel, objectNameOrPath, parentClass, pi, filter1, filter2);
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST);
        }
    }
    /********************************************************************
     * 
     * This method is used to return a cached instance of an object,
     * reducing round trip count and database pulls
     * 
     ********************************************************************/
    protected final EngineObjectImpl getObjectWithDupCheck(int recLevel, Id objectId, PropertyFilter filter)
    {
        // Builds an identity for the required class in this store. That is the same form
        // handleDuplicateObject uses as the key when it registers loaded objects, so a cached copy
        // can be found.
        ObjectReferenceBase oa = createEngineObjectIdentity(objStoreCache.getObjectStoreId(), requiredClass, objectId, getDbContext());
        return getObjectWithDupCheck(recLevel, objectId, oa, filter);
    }
    /********************************************************************
     * 
     * This method is used to return a cached instance of an object,
     * reducing round trip count and database pulls
     * 
     ********************************************************************/
    protected final EngineObjectImpl getObjectWithDupCheck(int recLevel, Id objectId, ObjectReferenceBase oa, PropertyFilter filter)
    {
        // A hit in the call's duplicate-object map is returned without any database read.
        EngineObjectImpl eo = handleDuplicateObject(oa, null, filter);
        if (eo != null)
        {
            return eo;
        }
        //Check for user or group load, if this is the case pass in the username and use that to load up
        //the user or group
        String usernameOrSid = null;
        // For users, groups and security principals, the name carried by the reference is passed
        // as the path argument. The reference must then be a GlobalIdentity, and getObject still
        // loads by id whenever objectId is non-null.
        if (requiredClass.getClassId().equals(Constants.Class_User) ||
            requiredClass.getClassId().equals(Constants.Class_Group) ||
            requiredClass.getClassId().equals(Constants.Class_SecurityPrincipal))
        {
            usernameOrSid = ((GlobalIdentity)oa).getName();
        }        
        eo = getObject(recLevel, objectId, usernameOrSid, null, null, filter, filter);
        return eo;
    }
    protected final EngineObjectImpl getObjectByPath(int recLevel,
                                                        String objectNameOrPath, 
                                                        ClassInfo parentClass,
                                                        PropertyInfo pi, 
                                                        PropertyFilter filter1, 
                                                        PropertyFilter filter2)
    {
        
        EngineObjectImpl obj = null;
        // Relationship objects are found by their own containment name and folder. Every other
        // class resolves the path to an id through a Relationship row and then loads by id.
        if (requiredClass.getClassId().equals(Constants.Class_Relationship))
        {
            obj = getRCRByPath(recLevel, objectNameOrPath, parentClass, pi, filter1, filter2);
        }
        else
        {
            Id objectId = getObjectIdForPath(objectNameOrPath, requiredClass);
            obj = getObjectById(recLevel, objectId, parentClass, pi, filter1, filter2);
        }
        return obj;
    }
    protected final EngineObjectImpl getRCRByPath(int recLevel,
                                                     String objectNameOrPath, 
                                                     ClassInfo parentClass,
                                                     PropertyInfo parentProp, 
                                                     PropertyFilter filter1, 
                                                     PropertyFilter filter2)
    {
        // Backslashes become slashes. The text after the last slash is the containment name, and
        // everything up to and including that slash is the folder path. For example, "a\b\c" gives
        // folder "a/b/" and name "c". A path ending in a slash has an empty name and is rejected.
        String pathName = objectNameOrPath.replace('\\', '/');
        int lastSlashPlus1 = pathName.lastIndexOf('/') + 1;
        String containmentName = pathName.substring(lastSlashPlus1);
        if (containmentName.length()==0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST, null, ExceptionContext.RETRIEVE_INVALID_CONTAINMENT_NAME, null);
        }
        String folderPathName = pathName.substring(0, lastSlashPlus1); 
        Id folderId = FolderCache.getFolderCache(getDbContext()).getFolderId(folderPathName);
        // reset must come before the statement is built, because selectScalarProperties records
        // fresh column positions on this instance.
        reset();
        SelectStatementEx selectStmt = new SelectStatementEx(dbContext);
        selectScalarProperties(selectStmt, filter1, requiredClass, 0);
        // Without a parent property, the tail is the folder found from the path. With one, tail_id
        // is compared with that property's column on the parent-class row whose object_id equals
        // the bound folder id.
        if (parentProp == null)
        {
            selectStmt.appendWhereClauseWithBinding("tail_id = ?", folderId);
        }
        else
        {
            selectStmt.appendWhereClause("tail_id = ");
            selectStmt.appendWhereClauseSubquery(parentProp.getColumnName(), parentProp,
                    dbContext.getQualifiedTableName(parentClass),
                "object_id = ?",null);
            selectStmt.addWhereInBinding(folderId);
        }
        selectStmt.appendWhereClauseWithBinding("name = ?", containmentName);
        // Only rows without a foreign home match. Recoverable rows are also excluded when the call
        // context hides them for this store.
        selectStmt.appendWhereClause("home_id is null");
        if (CallState.getCallContext().hideRecoverableObjects(dbContext.getObjectStoreId()))
        {
            selectStmt.appendWhereClause("recovery_item_id is null");
        }
        selectStmt.setFromClause(dbContext.getQualifiedTableName(requiredClass));
        EngineObjectImpl obj;
        try
        {
            DBResult res = selectStmt.execute();
            // Only the first acceptable row is turned into an object, with the access check
            // enabled. No matching row gives null.
            obj = loadObject(res, filter2, true);
        }
        finally
        {
            selectStmt.close();
        }
        return obj;
    }
    /**
     * Folders resolve directly through the folder cache. Any other class splits the path the same
     * way as getRCRByPath and reads head_id from the Relationship row with that name and folder as
     * tail. No row gives E_OBJECT_NOT_FOUND naming the path and this retriever's required class.
     */
    protected Id getObjectIdForPath(String pathName, ClassInfo ci)
    {
        Id objectId = null;
        FolderCache fc = FolderCache.getFolderCache(getDbContext());
        pathName = pathName.replace('\\', '/');
        if (ci.getClassId().equals(Constants.Class_Folder))
        {
            Id folderId = fc.getFolderId(pathName);
            return folderId;
        }
        int lastSlashPlus1 = pathName.lastIndexOf('/') + 1;
        String containmentName = pathName.substring(lastSlashPlus1);
        if (containmentName.length()==0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST, null, ExceptionContext.RETRIEVE_INVALID_CONTAINMENT_NAME, null);
        }
        String folderPathName = pathName.substring(0, lastSlashPlus1); 
        Id folderId = fc.getFolderId(folderPathName);
        // Get the head of the relationship.
        DBStatement stmt = new DBStatement(getDbContext());
        stmt.addSQL("SELECT ");
        stmt.addSQL("head_id");
        stmt.addSQL(" FROM ");
        stmt.addSQL(stmt.getQualifiedDBObjectName("Relationship"));
        stmt.addSQL(" WHERE name = ? AND tail_id = ?");
        // Recoverable relationship rows are skipped when the call context hides them for this
        // store.
        if (CallState.getCallContext().hideRecoverableObjects(getDbContext().getObjectStoreId()))
        {
            stmt.addSQL(" AND recovery_item_id is null");
        }
        stmt.addInBinding(containmentName);
        stmt.addInBinding(folderId);
        try
        {
            DBResult res = stmt.execute();
            // Only the first matching row is used.
            if (res.nextRow())
            {
                objectId = res.getId(0);
            }
        }
        finally
        {
            stmt.close();
        }
        if (objectId == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                             ExceptionContext.E_OBJECT_IDENTIFICATION,
                                             new Object[]{pathName, requiredClass.getSymbolicClassName()});
        }
        return objectId;
    }
    /**
     * Looks up the store cache and class, then loads by id with the same filter used for both
     * selecting and loading.
     */
    public static IndependentlyPersistableObject getObjectById(Id objectStoreId,
                                                               String classNameOrIdString,
                                                               Id objectId,
                                                               PropertyFilter filter,
                                                               boolean getInternals,
                                                               boolean getWriteLock)
    {
    	ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        ClassInfo ci = osc.getClassInfo(classNameOrIdString);
        return getObjectById(osc, ci, objectId, filter, filter, getInternals, getWriteLock);
    }
    /**
     * Top-level load at recursion level 0 with no parent class or property. It returns null when
     * no row matches, and it can also throw from the access check inside loadObject.
     */
    public static IndependentlyPersistableObject getObjectById(ObjectStoreCache osCache,
                                                               ClassInfo targetClassInfo,
                                                               Id objectId,
                                                               PropertyFilter selectFilter,
                                                               PropertyFilter loadFilter,
                                                               boolean getInternals,
                                                               boolean getWriteLock)
    {
    	IndependentlyPersistableObject retrievedObject = null;
    	IndependentClassRetriever retriever = IndependentClassRetriever.getInstance(osCache,
    			                                                                     targetClassInfo,
    			                                                                     getInternals,
    			                                                                     getWriteLock);
    	if (retriever != null)
    	{
        	retrievedObject = (IndependentlyPersistableObject) retriever.getObjectById(0,
        			                                                                   objectId,
        			                                                                   null,
        			                                                                   null,
        			                                                                   selectFilter,
        			                                                                   loadFilter);
    	}
    	return retrievedObject;
    }
    /**
     * The recursion level is kept on the instance. loadObject's home-store redirect and
     * handleDuplicateObject read it.
     */
    protected EngineObjectImpl getObjectById(int recLevel, 
                                             Id objectId, 
                                             ClassInfo parentClass,
                                             PropertyInfo pi, 
                                             PropertyFilter selectFilter, 
                                             PropertyFilter loadFilter)
    {
        recursionLevel = recLevel;
        // selectObject resets this retriever, so any state from a previous row or statement is
        // dropped before the new statement is built.
        DBStatementSelect stmt = selectObject(objectId, parentClass, pi, selectFilter);
        EngineObjectImpl obj;
        try
        {
            DBResult res = stmt.execute();
            obj = loadObject(res, loadFilter, true);
        }
        finally
        {
            // The statement is closed even when loading throws. The returned object no longer
            // depends on the result set.
            stmt.close();
        }
        return obj;
    }
    /**
     * Returns an unexecuted statement. The caller must execute it and close it.
     */
    public DBStatementSelect selectObject(Id objectId, PropertyFilter filter)
    {
        return selectObject(objectId, null, null, filter);
    }
    public DBStatementSelect selectObject(Id objectId, 
                                          ClassInfo parentClass, 
                                          PropertyInfo pi, PropertyFilter filter)
    {
        reset();
        SelectStatementEx selectStmt = new SelectStatementEx(dbContext);
        // With getWriteLock set, the select takes an update lock on the row.
        if (getWriteLock)
        {
            selectStmt.setUseUpdateLock(true);
        }
        buildIndLoadStmt(selectStmt, objectId, parentClass, pi, filter);
        return selectStmt;
    }
    protected void buildIndLoadStmt(SelectStatementEx selectStmt,
                                    Id objectId,
                                    ClassInfo parentClass, 
                                    PropertyInfo parentProp,
                                    PropertyFilter filter)
    {
        // The select list is built first because it also fixes the identity and security column
        // positions. The where clause and the required class's table follow.
        selectScalarProperties(selectStmt, filter, requiredClass, 0);
        addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass, parentProp);
        selectStmt.setFromClause(selectStmt.getQualifiedTableName(requiredClass));
    }
    protected void addIndLoadWhereClauseToSelect(SelectStatementEx selectStmt,
                                                 Id objectId, 
                                                 ClassInfo parentClass,
                                                 PropertyInfo parentProp)
    {
        // Without a parent property, objectId is the object's own id. With one, object_id is
        // compared with a subquery over the parent class table that reads that property's column
        // from the row with the bound id, so objectId is then the parent's id.
        if (parentProp == null)
        {
            selectStmt.appendWhereClauseWithBinding("object_id = ?", objectId);
        }
        else
        {
            selectStmt.appendWhereClause("object_id = ");
            selectStmt.appendWhereClauseSubquery(parentProp.getColumnName(), parentProp,
                                                 selectStmt.getQualifiedTableName(parentClass),
                                                 "object_id = ?",null);
            selectStmt.addWhereInBinding(objectId);
        }
        // Only rows without a foreign home.
        selectStmt.appendWhereClause("home_id is null");
        Id objectStoreId = selectStmt.getDBContext().getObjectStoreId();
        boolean hideRecoverableObjects = CallState.getCallContext().hideRecoverableObjects(objectStoreId);
        // Recoverable rows are hidden only when the class supports marked-for-deletion and the
        // call context asks for it for this store.
        if (requiredClass.supportsIsMarkedForDeletion() && hideRecoverableObjects)
        {
            selectStmt.appendWhereClause("recovery_item_id is null");
        }
    }
    /**
     * Advances the result by one row per call, so repeated calls walk a result one object at a
     * time. Rows that ifSkipRow rejects are passed over, and null is returned when rows run out.
     * augmentLoadObject can supply the object for a row and bypass the standard loading.
     */
    public final EngineObjectImpl loadObject(DBResult result, PropertyFilter filter,
                                             boolean performAccessCheck)
    {
        if (!result.nextRow())
        {
            // No row found.
            return null;
        }
        while (ifSkipRow(result, filter, performAccessCheck))
        {
            if (!result.nextRow())
            {
                return null;
            }
        }
        EngineObjectImpl engObj;
        engObj = augmentLoadObject(result, filter, performAccessCheck);
        if (engObj != null)
        {
    		if (engObj != null)
    		{
    			selectedObjectReference = engObj.getObjectReference();
    		}
            return engObj;
        }
        // Get the class info for the row's default class.
        Id classId = result.getId(objectClassIdColumn);
        actualClass = objStoreCache.getClassInfo(classId);
        // Get the object Id.
        Id objectId = result.getId(objectIdColumn);
        // Home id stuff.
        if (homeIdColumn >= 0)
        {
            Id homeId = result.getId(homeIdColumn);
            if (homeId != null &&
                !homeId.equals(getObjStoreCache().getObjectStoreId()))
            {
                ObjectStoreCache homeObjStore = ObjectStoreCache.getObjectStoreCache(homeId);
                ClassInfo homeRequiredClass = homeObjStore.getClassInfo(requiredClass.getClassId());
                IndependentClassRetriever icr = getInstance(homeObjStore, homeRequiredClass, getInternalValues, getWriteLock);
                if (icr == null)
                {
                    return null;
                }
                engObj = icr.getObject(recursionLevel, objectId, null, null, null, filter, filter);
                if (engObj != null)
        		{
        			selectedObjectReference = engObj.getObjectReference();
        		}
                return engObj;
            }
        }

        // The new object's reference becomes the selected reference, which the security and
        // enumeration code compare against.
        engObj = createEngineObject(getDomain(), objStoreCache.getObjectStoreId(),
                               actualClass, objectId);
        selectedObjectReference = engObj.getObjectReference();
        // If this call already holds the same object, that copy is returned and the row's values
        // are not applied. Otherwise the new object is registered in the duplicate map before its
        // properties are loaded.
        EngineObjectImpl eo = handleDuplicateObject(selectedObjectReference, engObj, filter);
        if (eo != null)
        {
            return eo;
        }
        // Set the update sequence number in the object to current value in
        // database
        engObj.setUpdateSequenceNumber(result.getInt(epochIdColumn));
        
        // Set the actual class info in each selected property.
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            sp.actualClass = actualClass;
        }
        // loadObjectFromRow builds activeSecurity for this row before scalar values are loaded,
        // and non-scalar loading then sets property access. postLoadAccessCheck reads that
        // security, so it must come after both.
        loadObjectFromRow(result, filter, false);
        loadNonScalarProperties(filter, false);
        if (performAccessCheck)
        {
            // A failed check is reported as E_OBJECT_NOT_FOUND, naming the reference and actual
            // class, rather than as an access error.
            if (!postLoadAccessCheck(0))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                             ExceptionContext.E_OBJECT_IDENTIFICATION,
                                             new Object[]{selectedObjectReference, actualClass.getSymbolicClassName()});
            }
        }
        // Properties are copied onto the object only after the access check has passed.
        loadObjectFromSelectionList(engObj, filter, result);
        return engObj;
    }
    /**
     * After the base mapping, this attaches the row's ActiveSecurity, any recovery item id and the
     * access mask to the object. When an object is being preloaded from a sliced select, each
     * slice's object_id column that is non-null marks that sliced table as holding a row for the
     * object.
     */
    @Override
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj,
                                               PropertyFilter filter,
                                               DBResult res)
    {
        // First call the base class method to do the standard
        // mapping of selection list fields to engObj properties.
        super.loadObjectFromSelectionList(engObj, filter, res);
        // If we have a recently loaded ActiveSecurity object, then assign it to the engObj.
        if (engObj instanceof IndependentlyPersistableObjectImpl)
        {
        	((IndependentlyPersistableObjectImpl) engObj).setActiveSecurity(activeSecurity);
        	// Set only when the marked-for-deletion property was loaded for this row, and cleared
        	// by reset before each statement.
        	if (recoveryItemId != null)
        	{
        		((IndependentlyPersistableObjectImpl) engObj).setInternalRecoveryItemId(recoveryItemId);
        	}
        }
        setAccess(engObj);
        if (recordOverflowTablePresence && res != null)
        {
        	boolean isPreloadingObject = CallState.getCallContext().getExecutionValues().isPreloadingObject();
        	if (isPreloadingObject)
        	{
                DBStatementSelect select = (DBStatementSelect)res.getStatement();
                if (select.isSliced())
                {
                    ArrayList<String> slicedTableList = select.getSlicedTableList();
                    for (int i=0; i < slicedTableList.size(); i++)
                    {
                        String slicedTable = slicedTableList.get(i);
                        int indexOfDot = slicedTable.indexOf('.') + 1;
                        // The slice number is the single character after the first character
                        // following the dot. For example, "s.t3" has its dot at 1, so indexOfDot
                        // is 2 and the character at 3 is "3". That gives the column object_id3 and
                        // the presence name "t3".
                        String sliceNumber = slicedTable.substring(indexOfDot+1,indexOfDot+2);
                        String sliceObjectId = "object_id" + sliceNumber;
                        
                        // This reads the column that selectScalarProperties added for the same
                        // sliced table during preloading.
                        if (!res.isNull(sliceObjectId))
                        ((IndependentlyPersistableObjectImpl) engObj).addInternalSlicedTablePresence(slicedTable.substring(indexOfDot));
                    }
                }
        	}
        }
    }

    /**
     * Hook for subclasses. A non-null result is used as the object for the current row, and
     * loadObject then skips its standard loading and checks. The default returns null.
     */
    protected EngineObjectImpl augmentLoadObject(DBResult res,
                                                 PropertyFilter filter,
                                                 boolean performAccessCheck)
    {
        return null;
    }
    /**
     * Hook for subclasses. Returning true makes loadObject move to the next row. The default never
     * skips.
     */
    protected boolean ifSkipRow(DBResult res,
                                PropertyFilter filter,
                                boolean performAccessCheck)
    {
        return false;
    }
    /**
     * Loads objects related to a parent through an enum property, ordered by object id and
     * starting after continueFrom, up to maxRecs kept objects. A parent path is first resolved to
     * an id under the table root class of the parent class. The result is a typed set, which
     * carries a paging object when the page is full.
     */
    public IndependentObjectSet getObjectEnumeration(int recLevel,
                                                     Id parentObjectId,
                                                     String parentObjectNameOrPath, 
                                                     ClassInfo parentClassInfo,
                                                     PropertyInfo parentPropInfo,
                                                     int maxRecs,
                                                     String continueFrom,
                                                     PropertyFilter filter)
    {
        recordObjectEnumerationRetrieval(continueFrom);
        reset();
        recursionLevel = recLevel;
        if (parentObjectNameOrPath != null)
        {
            parentObjectId = getObjectIdForPath(parentObjectNameOrPath,
            		objStoreCache.getTableRootClass(parentClassInfo));
        }
        SelectStatementEx selectStmt = new SelectStatementEx(dbContext);
        buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo, parentPropInfo,
                          maxRecs, continueFrom, filter);
        
        ArrayList objSet = new ArrayList();
        EngineObjectImpl obj;
        EngineObjectImpl lastObj = null;
        int rowsSaved = 0;
        try
        {
            DBResult res = selectStmt.execute();
            while (true)
            {
                obj = null;
                try
                {
                    // The access check is off here, so an object the caller may not see is dropped
                    // below instead of failing the whole page.
                    obj = loadObject(res, filter, false);
                }
                catch(IndexOutOfBoundsException e)
                {
                    // An index error during loading is rethrown as E_INVALID_ARGUMENT naming the
                    // property and the parent class.
                    throw new EngineRuntimeException(e, ExceptionCode.E_INVALID_ARGUMENT, 
                        new Object[]{"IndexOutOfBounds exception during getObjectEnumeration of property: "
                           + parentPropInfo.getSymbolicPropertyName()
                           + " of class: " + parentClassInfo.getSymbolicClassName()});
                }
                if (obj == null)
                {
                    break;
                }
                // Keep only objects the caller may load or query.
                Integer access = obj.getInternalAccessAllowed();
                // An object with no recorded access is kept only when its reference equals this
                // retriever's selected reference. Otherwise its access mask must allow load or
                // query.
                if( (access == null && getSelectedObjectReference().equals(obj.getObjectReference())) ||
                   ( access != null && SecurityServer.doesAccessAllowLoadOrQuery(access.intValue())))
                {
                    objSet.add(obj);
                    lastObj = obj;
                    // Only kept objects count toward the page size. For example, with maxRecs 50
                    // the loop stops after the fiftieth kept object even if more rows remain.
                    if (++rowsSaved >= maxRecs)
                    {
                        break;
                    }
                }
                // Clears the values loaded into the selection list so that the next row starts
                // empty. The select list itself is reused.
                clearValuesLoadedInSelectionList();
            }
        }
        finally
        {
            selectStmt.close();
        }
        // Without a static super class, fall back to EngineObject.
        ClassInfo ci = getObjStoreCache().getClassInfo(parentPropInfo.getRequiredClass());
        
        // The set's element type is the Java class of the nearest static ancestor of the
        // property's required class. EngineObject is used when there is none.
        Class cls = getJavaClass(ci.getSymbolicClassName(),
                getObjStoreCache());
        if (cls == null)
        {
        	System.out.println("Required class null for class " +
        			parentClassInfo.getSymbolicClassName() + ", property: " +
        			parentPropInfo.getSymbolicPropertyName());
        	cls = EngineObject.class;
        }
        SubSetImpl theSet = new SubSetImpl(cls, objSet);
        // The set will contain a paging object when the number of
        // elements returned == the max size.
        if (maxRecs > 0 && objSet.size() >= maxRecs)
        {
            // The continuation is the last kept object's id. The next page binds it as "object_id
            // > ?", and the unevaluated value names the parent and property so the next page goes
            // through getObject's enum path.
            String continueWith = getEnumContinueWith(parentClassInfo,
                                                      parentPropInfo,
                                                      lastObj);
            Id storeId = getObjStoreCache().getObjectStoreId();
            // The parent is identified by its class, an object-store identity for this store, and
            // the resolved parent id.
            RepositoryIdentity parent = new RepositoryIdentity(
                parentClassInfo.getSymbolicClassName(), 
                new GlobalIdentity("ObjectStore", storeId), parentObjectId);
            String name = parentPropInfo.getSymbolicPropertyName();
            PropertySetPaging paging = new PropertySetPaging();
            paging.setConnection(getConnection());
            paging.setContinuation(continueWith);
            paging.setUnevaluatedValue(new UnevaluatedPropertyValue(parent, name)); 
            paging.setPropertyFilter(filter);
            paging.setPageSize(maxRecs);
            theSet.setPaging(paging);
        }
        return theSet;
    }
    /**
     * Overridden to load any active security for the object being loaded
     * before scalar property loading begins.
     */
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull)
    {
        // Security has to be loaded before the base loading, because loadScalarProperty reads
        // Owner from activeSecurity.
        loadActiveSecurity(result);
        super.loadObjectFromRow(result, filter, setSkippedToNull);
    }
    /**
     * Overridden to set property access after non-scalar properties
     * are loaded.
     */
    protected void loadNonScalarProperties(PropertyFilter filter, boolean skipNonMarkingListProps)
    {
        // Property settability depends on the object's access and markings, so it is set only
        // after every selected property has been loaded.
        super.loadNonScalarProperties(filter, skipNonMarkingListProps);
        // Now set access/settability for the non-scalar properties.
        setPropertyAccess();
    }
    /**
     * Completes activeSecurity after the properties are loaded. It applies markings from the
     * marking-set values and computes filtered access when the domain is available. For non-GCD
     * retrievers it registers a security cache entry, then computes active markings and
     * permissions and requires connect access. Finally it publishes the access manager in the
     * call's security context.
     */
    @Override
    protected void postLoadSecurity(PropertyFilter filter)
    {
        // Retrieve the computed marking properties, if relevant.
        AppliedMarkings appliedMarkings = getAppliedMarkings();
        // Markings are applied before effective access is computed from the access manager.
        activeSecurity.setAppliedMarkings(appliedMarkings);
        if (GCD.isDomainAvailable())
        {
            // Set the active security access.
            activeSecurity.setFilteredAccess(filterAccess(activeSecurity.getAccessManager().getEffectiveAccess(true)));
            // Add to the security object cache if necessary and applicable
            if (!(this instanceof BaseGCDRetriever))
        	{
            	if (activeSecurity.getPropagationType() != SecurityPropagation.PROPAGATION_PROXY)
            	{
            		// Without a full proxy, the entry carries the security id, the markings
            		// descriptor and the partial proxies. A proxied object is registered
            		// indirectly through its full proxy. With no DB context the zero id stands for
            		// the store.
            		SecurityServer.addSoce((getDbContext() != null) ? getDbContext().getObjectStoreId() : Id.ZERO_ID,
            				               getSecurableObjectId(),
            				               getSecurableClassInfo().getClassId(),
            				               activeSecurity.getSecurityId(),
            				               activeSecurity.getAccessManager().getMarkingsDescriptor(),
            				               partialProxies,
            				               SecurityPropagation.PROPAGATION_NONE,
            				               true,
                                           isMFDSetOnObject);
            	}
            	else
            	{
            		SecurityServer.addIndirectSoce((getDbContext() != null) ? getDbContext().getObjectStoreId() : Id.ZERO_ID,
            				                       getSecurableObjectId(),
            				                       getSecurableClassInfo().getClassId(),
            				                       securityProxy,
            				                       SecurityPropagation.PROPAGATION_NONE,
            				                       true,
                                                   isMFDSetOnObject);
            	}
        	}
        }
        else
        {
        	activeSecurity.setFilteredAccess(-1);
        }
        if (activeMarkings != null)
        {
        	// Active markings and permissions are computed only here, after access is known, and
        	// stored in the properties saved during scalar loading.
        	ActiveMarkingRetriever amr = new ActiveMarkingRetriever(this, activeMarkings,
        			activeSecurity.getAccessManager().getMarkingsDescriptor(), filter, recursionLevel);
        	activeMarkings.setValue(amr.getActiveMarkingList());
        }
        if (permissions != null)
        {
        	permissions.setValue(activeSecurity.getPermissionsPropertyValue(this, permissions, filter, recursionLevel));
        }
        // GCD retrievers are exempt from the connect-access requirement. All other retrievers fail
        // with E_ACCESS_DENIED without it.
        if (!(this instanceof BaseGCDRetriever) && !activeSecurity.hasConnectAccess())
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
        }
        // Let the call context know about the security object, so it can be delivered
        // to the client as transport info.
        CompactObjectId securableObjectId = new CompactObjectId(getSecurableObjectId(),
        														getSecurableClassInfo().getClassId(),
        														(getDbContext() != null) ?
        														 getDbContext().getObjectStoreId() : Id.ZERO_ID);
        	// The access manager is keyed by object id, class id and store id, so the client can
        	// receive it as transport information.
        	CallState.getCallContext().getSecurityContext().
        		accessManagerPut(securableObjectId, activeSecurity.getAccessManager());
    }
    /**
     * Requires activeSecurity for the current row. setAccess, setPropertyAccess and
     * postLoadAccessCheck all read this value.
     */
    protected int getEffectiveAccess()
    {
        return activeSecurity.getFilteredAccess();
    }
    /**
     * Always passes when security checking is disabled. Otherwise the access must allow load or
     * query and include every bit of additionalAccessRequired. With 0, as loadObject passes, only
     * the load-or-query test decides.
     */
    protected boolean postLoadAccessCheck(int additionalAccessRequired)
    {
        if (!CallState.getCallContext().isSecurityCheckingEnabled())
        {
            // Security checking has been disabled.
            return true;
        }
        int effectiveAccess = getEffectiveAccess();
        if (SecurityServer.doesAccessAllowLoadOrQuery(effectiveAccess) &&
                   (effectiveAccess & additionalAccessRequired) == additionalAccessRequired)
        {
             return true;
        }
        // No access.
        return false;
    }
    /**
     * Runs per row. A full proxy gives proxy propagation. Otherwise partial proxies give pull
     * propagation, and with neither there is no propagation. The result is a new ActiveSecurity
     * for the row's securable object.
     */
    protected void loadActiveSecurity(DBResult result)
    {
    	Id objId = getSecurableObjectId();
        ClassInfo securableClassInfo = getSecurableClassInfo();
        
    	securityProxy = getSecurityProxy(result);
    	SecurityPropagation secProp = (securityProxy == null) ?
                SecurityPropagation.PROPAGATION_NONE : SecurityPropagation.PROPAGATION_PROXY;

    	// Reset for each row so that values from a previous row never carry over.
    	securityFolder = null;
		partialProxies = null;
		
    	if (securityFolderColumn > -1)
    	{
    		securityFolder = result.getId(securityFolderColumn);
    		// When the folder column is null and the upgrade task is incomplete, the security
    		// parent is looked up instead, passing the version series id when that column was
    		// selected.
    		if (securityFolder == null && !AsyncUpgradeType.isTaskCompleted(objStoreCache.getAsyncUpgradeState(), 1))
    		{
    			Id versionSeriesId = (versionSeriesIdColumn > -1) ? result.getId(versionSeriesIdColumn) : null;
    			CompactObjectId nonUpgradedSecurityParent = SecurityServer.getSecurityParentForObject(objId, objStoreCache.getObjectStoreId(),
    					                                                                       securableClassInfo.getClassId(),
    					                                                                       versionSeriesId);
    			if (nonUpgradedSecurityParent != null)
    			{
    				securityFolder = nonUpgradedSecurityParent.getObjectId();
    			}
    		}
    	}
        if (recoveryItemIdColumn != -1)
        {
            Id riId = result.getId(recoveryItemIdColumn);
            // For example, a null or zero recovery item id gives false, and any other id gives
            // true.
            isMFDSetOnObject = riId != null && !riId.equals(Id.ZERO_ID);
        }
        else
        {
            isMFDSetOnObject = false;
        }
    	Id secId = result.getId(securityIdColumn);

        CompactObjectId[] proxyCOID =  null;
        SecurityDescriptor sd = null;

    	// A security descriptor is loaded only when there is no full proxy and the security id is
    	// non-zero. A missing cache entry fails with SECURITY_MISSING_SECURITY_ID.
    	if (securityProxy == null)
    	{
            if (secId != null && !secId.equals(Id.ZERO_ID))
            {
                // Try to get SD from cache.
                SDCacheEntry sdce = SecurityServer.loadSecDesc(getDbContext(), secId);
                if (sdce == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.SECURITY_MISSING_SECURITY_ID, secId);
                }
                sd = sdce.getSecurityDescriptor();
            }
			// Partial proxies are computed from this row's proxy columns and the descriptor. A
			// non-null result switches propagation to pull.
			partialProxies = SecurityServer.getSecurityPartialProxies(objId,
	                                                                  objStoreCache.getObjectStoreId(),
																	  result,
																	  securableClassInfo,                                                                  sd,
																	  numPartialSecurityProxies,
																	  partialSecurityProxyProperties,
																	  partialSecurityProxyColumns, 
                                                                      this.versionSeriesIdColumn);
			if (partialProxies != null)
			{
    			secProp = SecurityPropagation.PROPAGATION_PULL;
			}
    	}
		else
		{
			// With a full proxy, that proxy alone is passed on and no descriptor is loaded.
			proxyCOID = new CompactObjectId[]{securityProxy};
		}
		CompactObjectId securableObjectId = new CompactObjectId(objId,
				securableClassInfo.getClassId(), getObjStoreCache()
						.getObjectStoreId());
		// A full proxy takes precedence over partial proxies in the proxy array given to
		// ActiveSecurity.
		activeSecurity = new ActiveSecurity(securableObjectId, secId, proxyCOID != null ? proxyCOID : partialProxies,
                secProp, null,
                getDbContext(), sd);
    }
    /**
     * The continuation is the last object's id as a string. addEnumLoadOrderByClauseToSelect
     * parses it back with new Id.
     */
    protected String getEnumContinueWith(ClassInfo parentClassInfo,
                                         PropertyInfo parentPropInfo,
                                         EngineObjectImpl lastObject)
    {
        Id objId = getObjectId(lastObject);
        return objId.toString();
    }
    /**
     * Walks up the superclass chain until it reaches a static class. For example, a custom class
     * under a static class returns the static class's Java class. A null name, or reaching a class
     * with no superclass, returns null.
     */
    protected static Class getJavaClass(String className, MetadataCacheBase osc)
    {
        // If there is no static super class then return null.
    	if (className == null)
    	{
    		return null;
    	}
    	ClassInfo ci = osc.getClassInfo(className);
    	while (ci.isStatic() == false)
    	{
    		if (ci.getSuperClassId() == null)
    		{
    			return null;
    		}
    		else
    		{
    			ci = osc.getClassInfo(ci.getSuperClassId());
    		}
    	}
    	return EngineObjectUtil.getClassByName(ci.getSymbolicClassName(), null);
    }
    /**
     * Scalars go in first and home_id after them, so loadObject can redirect foreign-home rows.
     * The parent filter is applied only with a parent id, ordering only if none was set earlier,
     * and the required class's table only if where-building did not already set a from clause.
     */
    protected void buildEnumLoadStmt(SelectStatementEx selectStmt, Id parentObjectId,
                                     ClassInfo parentClassInfo, PropertyInfo parentPropInfo,
                                     int maxRecs, String continueFrom, PropertyFilter filter)
    {
        selectScalarProperties(selectStmt, filter, requiredClass, 0);
        // Add home_id to select list;
        homeIdColumn = selectStmt.addToSelectList(0, "home_id");
        // We need the property info for the reflective property.
        PropertyInfo reflectivePropInfo = getReflectivePropInfo(requiredClass,
        		                                                parentPropInfo);
        if (parentObjectId != null)
        {
            addEnumLoadWhereClauseToSelect(objStoreCache, selectStmt, parentObjectId, 
            		                       parentClassInfo, parentPropInfo,  
            		                       reflectivePropInfo, continueFrom);
        }
        addEnumLoadIndexClauseToSelect(selectStmt, reflectivePropInfo);
        addEnumLoadOrderByClauseToSelect(selectStmt, parentObjectId, parentClassInfo,
                                         parentPropInfo, continueFrom);
        if (selectStmt.getFromClause() == null)
        {
            selectStmt.setFromClause(
                selectStmt.getQualifiedTableName(requiredClass));
        }
    }
    /**
     * Static variant for callers that build their own select list. The related class comes from
     * the property's required class id, and no continuation or ordering is added.
     */
    public static void buildEnumFromWhereStatement(ObjectStoreCache objStoreCache,
                                                   SelectStatementEx selectStmt, Id parentObjectId,
                                                   ClassInfo parentClassInfo, 
                                                   PropertyInfo parentPropInfo)
    {
        ClassInfo requiredClass = objStoreCache.getClassInfo(
                                      parentPropInfo.getRequiredClassId());
        PropertyInfo reflectivePropInfo = getReflectivePropInfo(requiredClass,
        		                                                parentPropInfo);
        addEnumLoadWhereClauseToSelect(objStoreCache, selectStmt, parentObjectId, 
        		                       parentClassInfo, parentPropInfo, 
        		                       reflectivePropInfo,
        		                       null);
        addEnumLoadIndexClauseToSelect(selectStmt, reflectivePropInfo);
        if (selectStmt.getFromClause() == null)
        {
            selectStmt.setFromClause(
                    selectStmt.getQualifiedTableName(requiredClass));
        }
    }
    /**
     * Finds the property on the related class that points back to the parent, first among declared
     * properties and then among subclass properties. It returns null when the parent property has
     * no reflective property, and throws when the reflective property is named but missing.
     */
    private static PropertyInfo getReflectivePropInfo(ClassInfo requiredClass,
    		                                          PropertyInfo parentPropInfo)
    {
        PropertyInfo reflectivePropInfo = null;
        if (parentPropInfo.getReflectiveProp() != null)
        {
            reflectivePropInfo = requiredClass.getPropertyInfoNoError(
                                     parentPropInfo.getReflectiveProp());
            if (reflectivePropInfo == null)
            {
                reflectivePropInfo = requiredClass.getSubClassProperty(
                                     parentPropInfo.getReflectiveProp());
            }
            if (reflectivePropInfo == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_REFLECTIVE_PROP,
                                                 new Object[]{
                                                 parentPropInfo.getReflectiveProp().toString(),
                                                 parentPropInfo.getSymbolicPropertyName()});
            }
        }
        return reflectivePropInfo;
    }
    /**
     * Only on MSSQL, and only when the reflective property has a single index, the statement is
     * hinted to use the index named "UI_" plus the column name.
     */
    private static void addEnumLoadIndexClauseToSelect(SelectStatementEx selectStmt,
    		                                           PropertyInfo reflectivePropInfo)
    {
        // On MSSQL, hint the index of a single-indexed reflective property.
        if (reflectivePropInfo != null && reflectivePropInfo.isSingleIndexed())
        {
            if (selectStmt.getDBContext().getDBType() == DatabaseType.MSSQL)
            {
                selectStmt.setIndexHint("UI_" + reflectivePropInfo.getColumnName());
            }
        }
    }
    /**
     * Matches the reflective column against the parent id when there is a reflective property. It
     * restricts rows to the required class through appendInClass and hides recoverable rows when
     * both the class and the call context ask for it.
     */
    protected static void addEnumLoadWhereClauseToSelect(ObjectStoreCache objStoreCache,
                                                         SelectStatementEx selectStmt,
                                                         Id parentObjectId, 
                                                         ClassInfo parentClassInfo,
                                                         PropertyInfo parentPropInfo,
                                                         PropertyInfo reflectivePropInfo, 
                                                         String continueFrom)
    {
        if (reflectivePropInfo != null)
        {
            if (reflectivePropInfo.getColumnName() == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NULL_ENUM_COLUMN,
                                                 new Object[] {parentClassInfo.getSymbolicClassName(),
                                                               parentPropInfo.getSymbolicPropertyName(),
                                                               reflectivePropInfo.getSymbolicPropertyName()});
            }
            selectStmt.appendWhereClauseWithBinding(reflectivePropInfo, parentObjectId);
        }
        ClassInfo ci = objStoreCache.getClassInfo(parentPropInfo.getRequiredClass());
        String tmp = appendInClass(objStoreCache, ci, selectStmt, null, true);
        if (tmp != null)
        {
            selectStmt.appendWhereClause(tmp);
        }
        Id objectStoreId = selectStmt.getDBContext().getObjectStoreId();
        boolean hideRecoverableObjects = CallState.getCallContext().hideRecoverableObjects(objectStoreId);
        if (ci.supportsIsMarkedForDeletion() && hideRecoverableObjects)
        {
            selectStmt.appendWhereClause("recovery_item_id is null");
        }
    }

    /**
     * Ordering and paging are added only when nothing has set an order already. Joined statements
     * prefix the column with T0. For example, continueFrom "X" adds "object_id > X" so the page
     * resumes after the last object of the previous page.
     */
    protected void addEnumLoadOrderByClauseToSelect(SelectStatementEx selectStmt,
                                                    Id parentObjectId,
                                                    ClassInfo parentClassInfo,
                                                    PropertyInfo parentPropInfo,
                                                    String continueFrom)
    {
        if (selectStmt.getOrderBy() == null)
        {
            // Add the "continue with" information to the where clause.
            if (selectStmt.getUsesJoin())
            {
                // Add where criteria to the join.
                if (continueFrom != null)
                {
                    selectStmt.appendWhereClauseWithBinding("T0.object_id > ?",
                                                            new Id(continueFrom));
                }
                selectStmt.setOrderBy("T0.object_id");
            }
            else
            {
                if (continueFrom != null)
                {
                    selectStmt.appendWhereClauseWithBinding("object_id > ?",
                                                            new Id(continueFrom));
                }
                selectStmt.setOrderBy("object_id");
            }
        }
    }
    /**
     * Identity and class columns come first, then the security columns, then the base scalar
     * columns. loadObject and loadActiveSecurity rely on these recorded positions.
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci,
                                           int tableNum, 
                                           boolean includeSubclasses, 
                                           HashMap nameToPropIndexMap, 
                                           PropertyFilter filter)
    {
        objectIdColumn = selectStmt.addToSelectList(tableNum, "object_id");
        objectClassIdColumn = selectStmt.addToSelectList(tableNum, "object_class_id");
        selectSecurityProperties(selectStmt, tableNum, includeSubclasses, nameToPropIndexMap);
        super.augmentScalarProperties(selectStmt, ci, tableNum, 
                                      includeSubclasses, nameToPropIndexMap, 
                                      filter);
    }
    /**
     * The epoch column is always selected. While an object is being preloaded from a sliced
     * select, each slice's object_id column is added as well, for loadObjectFromSelectionList to
     * test.
     */
    protected final void selectScalarProperties(SelectStatementEx selectStmt, PropertyFilter filter,
                                                ClassInfo ci, int tableNum)
    {
        epochIdColumn = selectStmt.addToSelectList(tableNum, "epoch_id");
        super.selectScalarProperties(selectStmt, filter, ci, tableNum);
     
        boolean isPreloadingObject = CallState.getCallContext().getExecutionValues().isPreloadingObject();
        if (isPreloadingObject)
        {
            if (selectStmt.isSliced())
            {
                ArrayList<String> slicedTableList = selectStmt.getSlicedTableList();
                for (int i = 0; i < slicedTableList.size(); i++)
                {
                    String slicedTable = slicedTableList.get(i);
                    int indexOfDot = slicedTable.indexOf('.') + 1;
                    String sliceNumber = slicedTable.substring(indexOfDot+1,indexOfDot+2);
                    selectStmt.addToSelectList("object_id" + sliceNumber);
                }
            }
        }
    }
    /**
     * Permissions and Owner are read through the security_id column, and the marked-for-deletion
     * property through recovery_item_id. Every other property is selected by the base class.
     */
    protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
        Id primaryId = sp.propertyInfo.getPrimaryId();
        if (primaryId.equals(Constants.Prop_Permissions))
        {
            // Permissions are resolved through the security id.
            sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, "security_id"));
            return;
        }
        else if (primaryId.equals(Constants.Prop_Owner))
        {
            sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, "security_id"));
            return;
        }
        else if (primaryId.equals(Constants.Prop_CmIsMarkedForDeletion))
        {
            sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, "recovery_item_id"));
            return;
        }
        super.selectScalarProperty(selectStmt, sp);
    }
    /**
     * Owner comes from activeSecurity, so security must already be loaded for this row.
     * Permissions and active markings are either saved for postLoadSecurity or left unevaluated.
     * The marked-for-deletion property stores the recovery item id and turns it into a boolean.
     */
    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
    {
        Id primaryId = sp.propertyInfo.getPrimaryId();

        if (primaryId.equals(Constants.Prop_Owner))
        {
            if (sp.getColumnIndex() < 0)
            {
                // Column not selected; nothing to load.
                return false;
            }
            // Owner is fully resolved in the Active Security object.
            sp.setValue(activeSecurity.getOwner());
            return true;
        }
        else if (primaryId.equals(Constants.Prop_Permissions))
        {
        	if (evaluateDependent(recursionLevel, sp, filter))
            {
        		// Just keep track of it, so the code that resolves accesses to dependent and
        	    // computed properties can fetch it. It must be done last.
        		permissions = sp;
            	return true;
            }
        	setUnevaluatedObject(sp);
        	return true;
        }
        else if (primaryId.equals(Constants.Prop_ActiveMarkings))
        {
            if (evaluateDependent(recursionLevel, sp, filter))
            {
        		// Just keep track of it, so the code that resolves accesses to dependent and
        	    // computed properties can fetch it. It must be done last.
        		activeMarkings = sp;
            	return true;
            }
        	setUnevaluatedObject(sp);
        	return true;
        }
        else if (primaryId.equals(Constants.Prop_CmIsMarkedForDeletion))
        {
            recoveryItemId = res.getId(sp.getColumnIndex());
            // A null id gives false and any non-null id gives true.
            sp.setValue(Boolean.valueOf(recoveryItemId == null ? false : true));
            return true;
        }
        return super.loadScalarProperty(sp, res, filter);
    }
    protected Id getSecurableObjectId()
    {
        return getSelectedObjectId();
    }
    /**
     * Once a row has been read this is the row's actual class, and before that it is the required
     * class.
     */
    protected ClassInfo getSecurableClassInfo()
    {
        return (actualClass != null) ? actualClass : requiredClass;
    }
    /**
     * Reads each marking-set value through its saved selectionList position. Null values are
     * skipped, String and StringList values are added under the actual class, and any other type
     * fails.
     */
    protected AppliedMarkings getAppliedMarkings()
    {
    	AppliedMarkings appliedMarkings = new AppliedMarkings();
    	for (int i = 0; i < numMarkingSetProperties; i++)
    	{
            SelectedProperty sp = (SelectedProperty) selectionList.get(markingSetIndexes[i]);
            if (sp != null)
            {
            	Object value = sp.getValue();
            	if (value != null)
            	{
                	if (value instanceof String)
                	{
                		appliedMarkings.addMarkingValue(actualClass,
                				                        sp.propertyInfo, (String)value);
                	}
                	else if (value instanceof StringList)
                	{
                		appliedMarkings.addMarkingValue(actualClass,
                				                        sp.propertyInfo, (StringList)value);
                	}
                	else
                	{
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, "Invalid data type for marking value.");
                	}
            	}
            }
    	}
    	return appliedMarkings;
    }
    /**
     * Stores the possibly masked effective access on the object. getObjectEnumeration later reads
     * it back as the object's allowed access.
     */
    protected int setAccess(EngineObjectImpl engObj)
    {
        int accessMask = getEffectiveAccess();
        if (! (this instanceof BaseGCDRetriever))
        {
            // Mask off bits that apply only to GCD objects.
            accessMask &= 0xf3ff7;
        }
        engObj.setInternalAccessAllowed(accessMask);
        return accessMask;
    }
    // Goes through the property list and sets access for each property. This method
    // depends on the access mask for the object and the object's applied markings.
    protected void setPropertyAccess()
    {
    	// Sets each selected property's settability. Missing, enum and read-only properties get a
    	// fixed value from their metadata. Some properties are never settable, and settable system
    	// properties depend on one access bit. Frozen properties stay read-only. Everything else
    	// needs its modification access, which defaults to 2, and a marking on the property can
    	// withdraw write access.
    	byte access;
    	int modificationAccess;
    	AppliedMarkings appliedMarkings = activeSecurity.getObjectsAppliedMarkings();
    	int accessMask = getEffectiveAccess() | 1;
    	boolean hasFullProxy = activeSecurity.getPropagationType() == SecurityPropagation.PROPAGATION_PROXY;
    	boolean isReservation = activeSecurity.isReservation();
        boolean freezeProperties = activeSecurity.freezeProperties();
    	// Set access for each property.
    	for (int i = 0; i < numSelectedProperties(); i++)
    	{
    		SelectedProperty sp = getSelectedProperty(i);
    		PropertyInfo pInfo = sp.actualProperty;
            // Enum, read-only or unknown properties get a fixed settability.
            if (pInfo == null || pInfo.getCardinality() == Cardinality.ENUM ||
                pInfo.isReadOnly())
            {
                if (sp.actualProperty != null)
                {
                    sp.setSettability((!sp.actualProperty.isReadOnly() &&
                        sp.actualProperty.getSettability() != 2) ?
                        (byte) 7 : (byte) 1);
                }
                continue;
            }
    		// For settability, both the state of the property and the access
    		// for the object matter.
    		access = 1;
    		if (pInfo.getSettability() == 2 ||
                (pInfo.getSettability() == 1 &&
                !isReservation) ||
    			(hasFullProxy && (pInfo.getPrimaryId().equals(Constants.Prop_Owner) ||
    					pInfo.getPrimaryId().equals(Constants.Prop_Permissions) ||
    					pInfo.getPrimaryId().equals(Constants.Prop_InheritParentPermissions) ||
    					pInfo.getPrimaryId().equals(Constants.Prop_CmInheritCoordinatorPermissions))))
    		{
    			// Not settable, remains at READ for entire object.
    		}
    		else if (pInfo.isSettableSystemProperty() && !CallState.getCallContext().isSecurityCheckingDisabled())
    		{
    			if ((accessMask & 0x10000000) == 0x10000000)
    			{
            		access |= 2;
    			}
    		}
    		else if (freezeProperties && SecurityServer.canFreezeProperty(pInfo.getPrimaryId()))
    		{
    			// Not settable, remains at READ for entire object.
    		}
    		else
    		{
        		modificationAccess = 2;
        		if (pInfo.getModificationAccess() != 0)
        		{
        			modificationAccess = pInfo.getModificationAccess();
        		}
    			// For example, modification access 0 falls back to 2, and write is granted only
    			// when (accessMask & 2) == 2.
    			if ((accessMask & modificationAccess) == modificationAccess)
    			{
    				access |= 2;
    			}
				if (!CallState.getCallContext().isSecurityCheckingDisabled() &&
					appliedMarkings != null && appliedMarkings.valueCount() > 0 &&
				    pInfo.getCardinality() == Cardinality.SINGLE)
				{
					MarkingState ms = appliedMarkings.findStateByProperty(pInfo.getPrimaryId());
					if (ms != null)
					{
						if (!ms.checkMarkingValuesAccess(67108864))
						{
							access &= ~2;
						}
					}
				}
    		}
	    	sp.setSettability(access);
    	}
    }

    /**
     * Returns the first full proxy that exists on the actual class and has a non-null id in the
     * row. Its class is the proxy property's required class, and its store is this store or the
     * home id at column + 1 for foreign-capable proxies. It returns null when there is none.
     */
    protected CompactObjectId getSecurityProxy(DBResult result)
    {
        for (int i = 0; i < numFullSecurityProxies; i++)
        {
            PropertyInfo pi = actualClass.getPropertyInfoNoError(
                fullSecurityProxyProperties[i].getPrimaryId());
            if (pi != null)
            {
                Id objId = result.getId(fullSecurityProxyColumns[i]);
                if(objId != null)
                {
                    Id classId = objStoreCache.getClassInfo(
                                            pi.getRequiredClass()).getClassId();
                    Id osId = objStoreCache.getObjectStoreId();
                    if (pi.isAllowsForeignObject())
                    {
                        osId = result.getId(fullSecurityProxyColumns[i] + 1);
                    }
                    return new CompactObjectId(objId, classId, osId);
                }
            }
        }
        return null;
    }

    protected void prepareForSearch(PropertyFilter filter)
    {
        // Marks this retriever as used for search/query.
        isForSearch = true;
    }
    /**
     * Hook for subclasses to narrow the access computed in postLoadSecurity. The default returns
     * the mask unchanged.
     */
    protected int filterAccess(int mask)
    {
        // this is to be overridden for special cases
        return mask;
    }
    
    /**
     * With eo null this is only a lookup. With eo given, a key of another class is rebuilt for the
     * required class when it has an id. eo is registered under that key when no duplicate is
     * found, and the existing copy is returned when one is.
     */
    public EngineObjectImpl handleDuplicateObject(ObjectReferenceBase key, EngineObjectImpl eo, PropertyFilter filter)
    {
        // Key objects by an identity of the required class, so that references of another
        // class (e.g. ObjectByName or a subclass) find the same registered object.
        if (eo != null)
        {
        	ClassInfo ci = objStoreCache.getClassInfo(key.getClassIdentity());
     	   	if (ci != requiredClass)
     	   	{
         	    Id objectId = key.getObjectId();
         	   	if (objectId != null)
         	   	{
         	   	   key = createEngineObjectIdentity(objStoreCache.getObjectStoreId(), requiredClass, objectId, getDbContext());
         	   	}
     	   	}
        }
        // The filter, recursion level and, when eo is given, its update sequence number are passed
        // along with the key.
        EngineObjectImpl dupObj =  CallState.getCallContext().getExecutionValues().getDuplicateObject(key, filter, recursionLevel, eo != null ? eo.getUpdateSequenceNumber() : null);
        if (dupObj == null && eo != null)
        {
        	CallState.getCallContext().getExecutionValues().addObjectToDuplicateMap(key, eo, recursionLevel);
        }
        return dupObj;
    }
}
