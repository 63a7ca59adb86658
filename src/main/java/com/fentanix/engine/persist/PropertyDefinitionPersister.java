package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.admin.ReplicableClassDefinition;
import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.TableDefinitionImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.PropertyDefinitionRetriever;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists property definitions of a class. It also manages their database storage (columns, own
 * tables, overflow tables) and pushes changes down to the inherited copies in subclasses.
 */
public class PropertyDefinitionPersister extends DependentPersister
{
    /**
     * Column count at which a (non-sliced) table is treated as full.  Unset means no limit.
     */
    private static final int verticalSlicingColumnTrigger
        = ConfigValueLookup.getValueAsInt("com.fentanix.engine.VerticalSlicingColumnTrigger", Integer.MAX_VALUE);
    /**
     * Maximum string length above which single-valued string properties use shared persistence
     * on databases that support virtual columns.  Unset means never.
     */
    private static final int sharedPersistenceLengthTrigger
        = ConfigValueLookup.getValueAsInt("com.fentanix.engine.SharedPersistenceLengthTrigger", Integer.MAX_VALUE);
    
    /**
     * Number of bytes of row length reserved as a pad when checking for table overflow.
     */
    private final static int tableOverflowRowlengthPad = ConfigValueLookup.getValueAsInt("com.fentanix.engine.TableOverflowRowlengthPad", 2048);
    
    /**
     * Row length at which a new column no longer fits into the current table.
     */
    private final static int tableOverflowRowlengthTrigger = ConfigValueLookup.getValueAsInt("com.fentanix.engine.TableOverflowRowlengthTrigger", 32677 - tableOverflowRowlengthPad);

    private String dbgDisplayName;
    private Id primaryId;
    private Id tableId;
    private Id columnId;
    private Id markingSetId;
    private Id requiredClassId;
    private int dataType;
    private int cardinality;
    private int maxStringSize;
    private int settability;
    private int persistenceType;
    /**
     * reset() never clears this counter. It grows with every ColumnDefinition this persister
     * queues through createNewColumn.
     */
    private int ordinalOffset = 0;
    private boolean isSystemOwned;
    private boolean isInherited;
    private boolean isValueRequired;
    private boolean allowsForeignObject;
    private boolean useLongColumn;
    /**
     * reset() does not clear this flag either, so at most one shared_propvals definition is queued
     * per persister instance.
     */
    private boolean sharedPropvalsRowInserted = false;        // We have to manage this outside the normal insert processing
    private PropertyDefinitionImpl pdiObj = null;
    
    /**
     * Clear the state of this Persister in preparation for an object change.
     */
    @Override
    public void reset()
    {
        dbgDisplayName = null;
        tableId = null;
        primaryId = null;
        columnId = null;
        markingSetId = null;
        requiredClassId = null;
        dataType = 0;
        cardinality = 0;
        maxStringSize = 0;
        settability = 0;
        persistenceType = 0;
        isSystemOwned = false;
        isInherited = false;
        isValueRequired = false;
        allowsForeignObject = false;
        useLongColumn = false;
        // The cast assumes the persisted object is a PropertyDefinitionImpl; the field is
        // refreshed on every reset.
        pdiObj = (PropertyDefinitionImpl) obj;
        super.reset();
    }
    
    private ClassDefinitionPersister cdp = null;
    
    private static final String OWN_TABLE_PARENT_ID       = "parent_id";
    private static final String OWN_TABLE_PARENT_PROP_ID  = "parent_prop_id";
    private static final String OWN_TABLE_ORDINAL         = "ordinal";
    private static final String OWN_TABLE_ELEMENT_VALUE   = "element_value";
    private static final String OWN_TABLE_CREATE_DATE     = "create_date";
    private static final String OWN_TABLE_PARENT_ID_CLASS = "parent_id_class";
    
    /**
     * The defaults describe no column: zero ids and sizes, and null names.
     */
    private static class ColumnState
    {
        Id      colId = Id.ZERO_ID;
        Id      tabId = Id.ZERO_ID;
        int     colSize = 0;
        int     ordinal = 0;
        boolean isSingleIndexed = false;
        boolean allowsUserIndex = false;
        String  colName = null;
        String  tabName = null;
    }
    
    /**
     * Number of table name prefixes tried when creating a table for a multi-valued property.
     * The first attempt uses the prefix "u_", later attempts "u" plus the attempt number in hex
     * followed by "_".
     */
    private static final int MAX_OWN_TABLES = 32;

    static final Logger logger = Logger.getLogger(PropertyDefinitionPersister.class, SubSystem.Engine);
    
    /**
     * Create a new PropertyDefinition persister that is subordinate to the given ClassDefinition persister.
     * 
     * @param cdp The persister for the parent ClassDefinition object.
     */
    public PropertyDefinitionPersister(ClassDefinitionPersister cdp)
    {
        super(Constants.Class_PropertyDefinition, cdp);
        this.cdp = cdp;
    }

    /**
     * Prepare for the operation, and check the constraints on the property.
     */
    @Override
    protected void preExecuteChange()
    {
        //CBR is only for Strings - so assert early...
        if (!executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
            Property isCBREnabledProp = obj.getProperty("IsCBREnabled");
            if(isCBREnabledProp != null && isCBREnabledProp.isDirty()) {
                Boolean val = isCBREnabledProp.getBooleanValue(); 
                // Only strings (8) may enable CBR. The check runs for create and update whenever
                // IsCBREnabled was changed to true.
                if((val != null && val) && dataType != 8) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED, 
                            null,
                            ExceptionContext.PERSIST_CANT_CBR_ENABLE_FOR_DBTYPE,
                            new Object[] {dbgDisplayName});
                }
            }
        }
        
        // Do any inter-property checks
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
        {
            verifyInterPropertyConstraints();
            if (isInherited)
                verifyInheritanceContraints();
            // Only persisted properties get storage, and only on a persistent class; adding one to
            // a non-persistent class is refused.
            if (persistenceType != 0) // Only persisted properties need a table and column
            {
                if (!cdp.isPersistent) // No use adding properties to a table we aren't going to use
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_CLASS_NOT_PERSISTENT,
                            null);
                }
                // Table and column are assigned before super.preExecuteChange(), so the ColumnId
                // and TableDefinition values are present when the base class processes the change.
                assignTableAndColumn();
            }
        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
            verifyAllRetentionReductionPermission();
            verifyInterPropertyConstraints();
            if (isInherited)
                verifyInheritanceContraints();
            updateColumn();
        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE))
        {
            // System-owned and inherited properties can only be deleted as part of deleting their
            // class.
            if ((isSystemOwned) && (cdp.executeChangeOp != ExecuteChangeOperation.DELETE))
            {
                // System owned properties may only go away together with their class.
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_PROPERTY_IS_SYSTEM_OWNED,
                        new Object[]{dbgDisplayName});
            }
            else if ((isInherited) && (cdp.executeChangeOp != ExecuteChangeOperation.DELETE))
            {
                // Again, we only allow this if the class is being deleted as well.
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_PROPERTY_IS_INHERITED,
                        new Object[]{dbgDisplayName});
            }
            // The storage, and the property's external alias rows, are removed before the base
            // class processes the deletion.
            deletePropertyStorage();
            deleteDependentFromTable("ExternalAlias", obj.getObjectId(), 
                    Constants.Prop_ExternalAliases, null);
        }
        
        super.preExecuteChange();  // This will do the work to figure out what subobjects really are affected

        // Now we need to adjust the indexes in our subclasses.  This basically involves either inserting a
        // new inherited property, removing properties or promoting them.  Or in the case of an update, we
        // simply need to move the property to the new position.
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)
                || executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
        {
            if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
            {
                // Additions of system-owned properties are not copied into subclasses.
                if (!isSystemOwned)
                    propagateAddition();
            }
            else //Update case
                propagateUpdates();
            
            // External aliases are only handled for replicable classes, and only on create and
            // update.
            if(cdp.obj instanceof ReplicableClassDefinition) {
                DependentPersister externalAliasPersister = new DependentPersister(Constants.Class_ExternalPropertyAlias, this);
                externalAliasPersister.preChangeDependentList(Constants.Prop_ExternalAliases);
            }
        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE))
            propagateDeletion();
    }

    /**
     * Initialize the default properties of the new object.
     * 
     * @param ca The change action specifying the object being created.
     */
    @Override
    protected void initializeNewObject(Create ca)
    {
        // A system-owned property gets only a new object id and skips the base class
        // initialization of defaults.
        if (isSystemOwned)
        {
            // System owned properties only get a fresh object id.
            obj.setObjectId(Id.createId());
        }
        else
            super.initializeNewObject(ca);        
    }

    /**
     * Check for updates to read only properties.
     * 
     * @param propInfo Information about the property.
     * @param isCreate true if we are creating this property, false if we are updating it.
     */
    @Override
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        // The creation of inherited properties is not checked here.
        if (!isCreate ||
                (isCreate && !isInherited))
        {
            Id propId = propInfo.getPrimaryId();
            // The last argument passes AllowedChanges as bit 0x01.
            boolean isWritable =
            PropertyDefinitionRetriever.isPropertyWritable(
                    primaryId,
                    propId,
                    isSystemOwned,
                    isInherited,
                    (persistenceType != 0),
                    cardinality,
                    (pdiObj.getAllowedChanges() ? 0x01 : 0));
            // ReflectivePropertyId is read-only after creation, and for inherited properties
            // once it already holds a value.
            if (isWritable && propId.equals(Constants.Prop_ReflectivePropertyId)
                    && (!isCreate || (isInherited
                        && obj.getPropertiesImpl().get("ReflectivePropertyId").getIdValue() != null)))
            {
                isWritable = false;
            }
            if (!isWritable) 
            {
                throw new EngineRuntimeException(
                        ExceptionCode.E_ACCESS_DENIED, 
                        null,
                        ExceptionContext.PERSIST_READONLY_PROPERTY,
                        new Object[]{propInfo.getSymbolicPropertyName()});
            }
        }
    }

    private void checkSecurityProxyType(DBStatementUpdateOrInsert sql)
    {
        // Only Object (7) properties take part in security proxying. For all other types no
        // security_propagation value is added to the statement.
        if (dataType != 7)
            return;     // Only object properties can be security proxies.
        
        Integer secProp = pdiObj.getSecurityPropagation();
        PropertyImpl proxyProp = (PropertyImpl) obj.getDirtyPropertyWithValueSet("SecurityProxyType");
        if (proxyProp != null)
        {
            // Proxy type 0 clears the propagation, 1 maps to propagation 8 and 2 maps to
            // propagation 2. A non-persisted property may only have proxy type 0.
            if (proxyProp.getInteger32Value().intValue() == 0)
            {
                pdiObj.setSecurityPropagation(0);
                // Can jump out of here.
                if (persistenceType == 0)
                    return;
            }
            else
            {
                if (persistenceType == 0)
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED, 
                            null,
                            ExceptionContext.PERSIST_SECURITY_PROXY_MUST_BE_NONE,
                            new Object[] {dbgDisplayName});
                }
                // Map the proxy type onto the security propagation value.
                if (proxyProp.getInteger32Value().intValue() == 1)
                    pdiObj.setSecurityPropagation(8);
                else if (proxyProp.getInteger32Value().intValue() == 2)
                    pdiObj.setSecurityPropagation(2);
            }
            secProp = pdiObj.getSecurityPropagation();
            // Other non-inherited definitions of this property on the same table must use the
            // same security propagation.
            if ((executeChangeOp.equals(ExecuteChangeOperation.CREATE) && (!isInherited)) ||
                executeChangeOp.equals(ExecuteChangeOperation.UPDATE) && (CallState.getCallContext().getExecutionValues().getNestedCallCount() == 0)){
                DBInBindingList whereVals = new DBInBindingList();
                whereVals.add(obj.getObjectId());   //filter out ourself.
                whereVals.add(primaryId);
                whereVals.add(tableId);
                String whereClause = 
                    "object_id <> ? AND primary_id = ? AND table_id = ? AND inherited_bool = 0 AND ";
                // A zero propagation conflicts with any other definition that has a non-null,
                // non-zero value. A non-zero value conflicts with any other definition that
                // differs or is null.
                if (secProp.intValue() == 0)
                    whereClause += "(security_propagation <> 0 and security_propagation is not null)";
                else
                {
                    whereClause += "(security_propagation <> ? or security_propagation is null)";
                    whereVals.add(secProp);
                }

                if (getDBContext().checkExists(
                        "PropertyDefinition",
                        whereClause, whereVals)) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED, 
                            null,
                            ExceptionContext.PERSIST_INVALID_SECURITY_PROXY_TYPE_UPDATE,
                            new Object[] {secProp, dbgDisplayName});
                }
            }
            // At most one property per class may have propagation 8 (full proxy). This is checked
            // only on update, against the other definitions with the same parent class.
            if (secProp.intValue() == 8 && executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
                // Can't have two full proxies at once.  See if anyone else is a full proxy.
                DBInBindingList whereVals = new DBInBindingList();
                whereVals.add(obj.getObjectId());   //filter out ourself.
                whereVals.add(cdp.obj.getObjectId());
                String whereClause = 
                    "object_id <> ? AND parent_id = ? AND security_propagation = 8";
                if (getDBContext().checkExists(
                        "PropertyDefinition",
                        whereClause, whereVals)) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED, 
                            null,
                            ExceptionContext.PERSIST_MULTIPLE_FULL_PROXIES_NOT_PERMITTED,
                            new Object[] {dbgDisplayName, cdp.dbgDisplayName});
                }
            }
        }
        
        // Finally, apply our newfound values.
        if (secProp.intValue() != 0)
            sql.addInsertOrUpdateValue("security_propagation", secProp);
        else
        {
            if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
                sql.addInsertOrUpdateValue("security_propagation", null);
        }
        
    }
    /**
     * Put values destined for the PropertyDefinition row.  This requires writing in the
     * buildXxxStatement, and preparing in the prepareChanges.
     * @param sql
     */
    @Override
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        String tmpStr = null;
        
        checkSecurityProxyType(sql);
        
        sql.addInsertValue("allowed_changes", Boolean.valueOf(pdiObj.getAllowedChanges()));
        if (pdiObj.getDbgDisplayName() != null)
        {
            // Truncate the debug name before storing it.
            tmpStr = pdiObj.getDbgDisplayName();
            if (tmpStr.length() > 32)
                tmpStr = tmpStr.substring(0, 31);
            sql.addInsertValue("dbg_display_name", tmpStr);
        }
        
        // Also store the class name
        if (cdp.dbgDisplayName != null)
        {
            // Truncate the debug name before storing it.
            tmpStr = cdp.dbgDisplayName;
            if (tmpStr.length() > 32)
                tmpStr = tmpStr.substring(0, 31);
            sql.addInsertValue("dbg_class_name", tmpStr);
        }
        
        updateNonPropertyState(sql);
        super.buildInsertStatements(sql);
    }

    /**
     * Put values destined for the PropertyDefinition row.  This requires writing in the
     * buildXxxStatement, and preparing in the prepareChanges.
     * @param sql
     */
    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        checkSecurityProxyType(sql);
        updateNonPropertyState(sql);
        super.buildUpdateStatements(sql);
    }
    
    /**
     * Update the non property state for insert and updates.
     * @param sql
     */
    private void updateNonPropertyState(DBStatementUpdateOrInsert sql)
    {
        sql.addInsertOrUpdateValue("inherited_bool", Boolean.valueOf(pdiObj.getInheritedBool()));
    }

    /**
     * Prepare for the operation.
     */
    @Override
    protected void prepareChanges()
    {
        PropertiesImpl props = obj.getPropertiesImpl();
        
        // Extract our debug name first, from the display name or the symbolic name.
        if (pdiObj.getDbgDisplayName() == null)
        {
            if (props.isPropertyPresent("DisplayName"))
                pdiObj.setDbgDisplayName(props.getStringValue("DisplayName"));
            else if (props.isPropertyPresent("SymbolicName"))
                pdiObj.setDbgDisplayName(props.getStringValue("SymbolicName"));
            else
                pdiObj.setDbgDisplayName("unknown_property");
        }
        // Every later message and check uses this name. It falls back to the SymbolicName, and
        // then to "unknown_property", when no DisplayName is present.
        dbgDisplayName = pdiObj.getDbgDisplayName();
        
        // Get basic attributes of the property
        dataType = props.getInteger32Value("DataType");
        cardinality = props.getInteger32Value("Cardinality");
        isSystemOwned = props.getBooleanValue("IsSystemOwned");
        persistenceType = props.getInteger32Value("PersistenceType");
        primaryId = props.getIdValue("PrimaryId");
        isInherited = pdiObj.getInheritedBool();
        determineClassinfo();
        isValueRequired = props.getBooleanValue("IsValueRequired");
        settability = props.getInteger32Value("Settability");

        // Do some checks to ensure the property contains needed fields
        if (dataType == 7) {
            // Object properties must carry RequiredClassId. AllowsForeignObject is false unless it
            // is explicitly set.
            Property pRci = obj.getPropertyWithValueSet("RequiredClassId");
            if(pRci == null)
                throw new EngineRuntimeException(
                        ExceptionCode.E_REQUIRED_VALUE_ABSENT, 
                        null,
                        ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                        new Object[] {"RequiredClassId"});
            requiredClassId = pRci.getIdValue();
            allowsForeignObject = false;
            Property pAfo = obj.getPropertyWithValueSet("AllowsForeignObject");
            if(pAfo != null)
                allowsForeignObject = pAfo.getBooleanValue();
        }
        if (dataType == 8)
        {
            useLongColumn = false;
            Property pUlc = obj.getPropertyWithValueSet("UsesLongColumn");
            if(pUlc != null) {
                useLongColumn = pUlc.getBooleanValue();
            }
            
            // All persisted, non system owned strings get a value for maximum length string 
            if ((persistenceType != 0) &&
                !isSystemOwned)
            {
                Property pMls = obj.getPropertyWithValueSet("MaximumLengthString");
                if(pMls != null)
                    maxStringSize = pMls.getInteger32Value();
                else
                {
                    // Used when no length is given. On create the default is stored; on update the
                    // length already stored on the class is kept instead.
                    maxStringSize = 64; // Default length when none is given

                    //For Create set the default
                    if(executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {
                        props.putValue("MaximumLengthString", maxStringSize);
                    }
                    //For Update - keep the length the property had before
                    else if(executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) { 
                        // The stored length comes from the preloaded class definition, and a
                        // missing value there counts as 64. If the property is not found there,
                        // maxStringSize stays at 64 and nothing is written back.
                        PropertyDefinitionImpl pdi = findProperty((ClassDefinition)cdp.preloadedObject, primaryId, null);
                        if (pdi != null) {
                            PropertyDefinitionString pds = (PropertyDefinitionString)pdi;
                            Integer previousMaxLength = pds.get_MaximumLengthString();
                            if(previousMaxLength == null) {
                                previousMaxLength = Integer.valueOf(64);
                            }
                            maxStringSize = previousMaxLength.intValue();
                            props.putValue("MaximumLengthString", maxStringSize);
                        }
                    }
                }

                // A length of 0 means the database's maximum varchar size. That size is written
                // back to MaximumLengthString, so the stored definition never keeps 0.
                if (maxStringSize != 0)
                    PropertyTemplatePersister.validateStringLength(useLongColumn, maxStringSize, this.getDBContext());
                else {
                    maxStringSize = getDBContext().getMaxVarcharSize();
                    props.putValue("MaximumLengthString", maxStringSize);   
                }
                
                // If database supports virtual columns, single-valued strings above the
                // configured length use shared persistence.
                if(getDBContext().getSupportsVirtualColumns() && 
                    cardinality == 0 && 
                    maxStringSize > sharedPersistenceLengthTrigger
                    )
                {
                    // Shared persistence only applies to single-valued strings, and only when the
                    // database supports virtual columns. With the default trigger of
                    // Integer.MAX_VALUE no length can exceed it, so this never happens.
                    persistenceType = 3;
                    props.putValue("PersistenceType", Integer.valueOf(persistenceType));
                }
            }
            else {
                Property pMls = obj.getPropertyWithValueSet("MaximumLengthString");
                if(pMls != null) {
                    maxStringSize = pMls.getInteger32Value();
                    // For system-owned or non-persisted strings only, a length above the maximum
                    // varchar size switches the property to a long column.
                    if (maxStringSize > getDBContext().getMaxVarcharSize()) {
                        useLongColumn = true;
                    }
                }
                else { 
                    /* No length given; we don't set the PD value unless it is
                       specified explicitly */
                    maxStringSize = getDBContext().getMaxVarcharSize();
                }
            }
            
            // Let's not allow the user to set a default value that is > the maxstringsize
            // Note that a user can update the default value to be unset
            Property pPds = obj.getDirtyPropertyWithValueSet("PropertyDefaultString");
            if (pPds != null)
            {
                String defaultValue = pPds.getStringValue();
                // Only a dirty default is checked, and a null default is allowed. Example: with a
                // maximum length of 64, a 65-character default is rejected.
                if(defaultValue != null && defaultValue.length() > maxStringSize) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_VALUE,
                            null,
                            ExceptionContext.PERSIST_MAX_LENGTH_EXCEEDED,
                            new Object[]{"PropertyDefaultString", Integer.valueOf(maxStringSize), Integer.valueOf(defaultValue.length())});
                }
            }
            
            // Lastly, resolve the marking set.
            PropertyImpl pMs = (PropertyImpl) obj.getPropertyWithValueSet("MarkingSet");
            // Resolves the marking set only for strings, and only when the reference yields a
            // name.
            if (pMs != null)
            {
                ObjectReferenceBase orb = getResolvedObjectReference(pMs);
                if (orb != null)
                {
                    String markingName = orb.getObjectIdentity();
                    if (markingName != null)
                        markingSetId = GCDHelper.getMarkingSetId(markingName);
                }
            }
        }
            
        // Determine which table contains our column.
        if (persistenceType != 0)
        {
            // The default table is the class's reference table. An explicit TableDefinition
            // property on the new property overrides it.
            tableId = cdp.referenceTD.get_Id();
            // Unless TableDefinition is set on the new property
            if(props.isPropertyPresent("TableDefinition"))
            {
                ObjectReferenceBase orb = null;
                PropertyImpl tdPi = 
                    (PropertyImpl)(props.get("TableDefinition"));
                // The TableDefinition property may hold a fetched object (state VALUE) or only a
                // reference. Both forms are reduced to an object reference to read the id.
                if(tdPi.getState().equals(PropertyState.VALUE))
                {
                    orb = ((TableDefinitionImpl)(tdPi.getInstanceValue())).getObjectReference();
                }
                else
                {
                    orb = (ObjectReferenceBase)(tdPi.getInstanceValue());
                }
                if(orb != null)
                    tableId = orb.getObjectId();
            }
            
            // If the user tried to set a specific column Id, use it.
            if(props.isPropertyPresent("ColumnId"))
            {
                columnId = (props.get("ColumnId")).getIdValue();
            }
        }
        
        super.prepareChanges(); // Do work on subproperties
        
        if (logger.isModerateTraceEnabled())
        {
            if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
                logger.traceModerate("Adding property '" + dbgDisplayName
                    + "' to class '" + cdp.dbgDisplayName
                    + "', inherited=" + isInherited);
            else if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
                logger.traceModerate("Updating property '" + dbgDisplayName
                    + "' on class '" + cdp.dbgDisplayName
                    + "', inherited=" + isInherited);
            else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE))
                logger.traceModerate("Removing property '" + dbgDisplayName
                    + "' from class '" + cdp.dbgDisplayName
                    + "', inherited=" + isInherited);
        }
    }
    
    private void determineClassinfo()
    {
        switch (dataType) {
        case 1:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionBinary);
            break;
        case 2:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionBoolean);
            break;
        case 3:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionDateTime);
            break;
        case 4:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionFloat64);
            break;
        case 5:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionId);
            break;
        case 6:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionInteger32);
            break;
        case 7:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionObject);
            break;
        case 8:
            classInfo =
                getOSCache().getClassInfo(Constants.Class_PropertyDefinitionString);
            break;
        default:
            //should never happen
            break;
        }        
    }
    
    /**
     * Verify that only users with the MODIFY_RETENTION permission can set the
     * AllowsRetentionReduction bit.
     */
    private void verifyAllRetentionReductionPermission()
    {
        // Only the AllowRetentionReduction property is checked. The permission is needed only when
        // its default is being set to true, and only while security checking is enabled.
        if (primaryId.equals(Constants.Prop_AllowRetentionReduction))
        {
            PropertyImpl pdoImpl =
                (PropertyImpl) obj.getDirtyPropertyWithValueSet("PropertyDefaultBoolean");
            // Only check permission when bit gets turned on.
            if (pdoImpl != null && pdoImpl.getBooleanValue())
            {
                if (isSecurityCheckingEnabled())
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("StorageAreaPersister:check MODIFY_RETENTION object store access");
                    SecurityDescriptor objectStoreSD = cdp.getOSSecDesc();
                    if (!objectStoreSD.isAccessGranted(
                        536870912))
                        throw new EngineRuntimeException(
                            ExceptionCode.E_ACCESS_DENIED, 
                            null,
                            ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED,
                            null);
                }
            }
        }
    }
        
    /**
     * Check the inter property constraints, such as min/max prop value.
     */
    private void verifyInterPropertyConstraints()
    {
        if (dataType != 7)
        {
            PropertyTemplatePersister.verifyInterPropertyConstraints(
                    getDBContext(),
                    obj,
                    dataType,
                    cardinality,
                    markingSetId);
        }
        else
        {
            // Multi-valued object properties of cardinality 1 are always stored with settability
            // 3, whatever the caller asked for.
            if (cardinality == 1)
            {
                obj.getProperties().putValue("Settability",
                    Integer.valueOf(3));
                settability = 3;
            }
            
            if (obj.getDirtyProperty("RequiredClassId") != null) {
                // Want to make sure that (a.) we don't have unpermitted classes as RCIs and (b.)
                // we don't use an abstract class.
                ClassInfo reqClsInfo = getOSCache().getClassInfoNoError(requiredClassId);
                // RequiredClassId rules apply only to persisted, non-system-owned properties whose
                // class is known to the cache. A non-repository class must be permitted as an
                // object-valued property and not dependent, and it is further restricted to single
                // values. A repository class only has to be concrete.
                if ((reqClsInfo != null) && (persistenceType != 0) && (!isSystemOwned)) {
                    if (!reqClsInfo.isRepositoryObject()) {
                        boolean reqClsViolation = false;
                        if ((reqClsInfo.isPermittedAsOVP()) && (!(reqClsInfo.isDependent()))) {
                            // For such classes, lists, foreign objects, a ReflectivePropertyId and
                            // a non-zero DeletionAction are all refused.
                            if ((cardinality != 0) || (allowsForeignObject)) {
                                // Can't do these.
                                reqClsViolation = true;
                            }
                            else {
                                // ReflectivePropertyId and a DeletionAction are not allowed either.
                                Property pReflective = obj.getPropertyWithValueSet("ReflectivePropertyId");
                                if (pReflective != null)
                                    reqClsViolation = true;
                                else {
                                    Property pDelAction = obj.getPropertyWithValueSet("DeletionAction");
                                    if ((pDelAction != null) && (pDelAction.getInteger32Value().intValue() != 0))
                                        reqClsViolation = true;
                                }
                            }
                        }
                        else
                            reqClsViolation = true;
                        if (reqClsViolation)
                            throw new EngineRuntimeException(
                                ExceptionCode.E_CONSTRAINT_VIOLATED,
                                null,
                                ExceptionContext.PERSIST_REQUIRED_CLASS_IS_INVALID_DOMAIN_CLASS,
                                new Object[]{reqClsInfo.getSymbolicClassName(), dbgDisplayName});
                    }
                    else if (getOSCache().isAbstractClass(requiredClassId))
                        // A repository object class is allowed, but not an abstract one.
                        throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_REQUIRED_CLASS_IS_ABSTRACT,
                            new Object[]{reqClsInfo.getSymbolicClassName(), dbgDisplayName});                        
                }
            }
            
            // Also, check that the PDO class is of the required class type.
            PropertyImpl pdoImpl =
                (PropertyImpl) obj.getDirtyPropertyWithValueSet("PropertyDefaultObject");
            if (pdoImpl != null) {
                ClassInfo defClsInfo = null;
                ObjectReferenceBase orb = pdoImpl.getObjectReference();
                if (orb != null) {
                    // Use the actual class of the default object
                    String actualClassName = SecurityServer.getObjectActualClassName(orb);
                    orb.setClassIdentity(actualClassName);
                    defClsInfo = getOSCache().getClassInfoNoError(actualClassName);
                }
                if (defClsInfo == null)
                    throw new EngineRuntimeException(
                        ExceptionCode.E_BAD_OBJECT,
                        null,
                        ExceptionContext.PERSIST_DEFAULT_OBJECT_CLASS_UNKNOWN,
                        null);
                if (!getOSCache().isKindOf(defClsInfo, requiredClassId))
                    throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_DEFAULT_NOT_OF_REQUIRED_CLASS,
                        null);
                else if (getDBContext().getDBModel().equals(DatabaseModel.DB2zOS) &&
                        (executeChangeOp.equals(ExecuteChangeOperation.CREATE) &&
                        defClsInfo.getTableId().equals(tableId))) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_DEFAULT_CANNOT_BE_SET_DURING_PDO_CREATION,
                            new Object[]{dbgDisplayName});
                }
            }
        }

        // Need to check our ChoiceList as well.
        PropertyImpl cvlProp =
            (PropertyImpl) obj.getDirtyPropertyWithValueSet("ChoiceList");
        if (cvlProp != null)
        {
            Id cvlId = new Id((cvlProp.getObjectReference()).getObjectIdentity());
            PropertyTemplatePersister.validateChoiceType(getDBContext(), dataType, cvlId);
        }
        
        if(!isSystemOwned
            && (pdiObj.getProperties().get("IsValueRequired").isDirty()
                || pdiObj.getProperties().get("Settability").isDirty()))
        {
            // Find the closest cached class in the superclass chain so that
            // ObjectChangeEvent subclasses can be recognised.
            ClassInfo cdCi = getOSCache().getClassInfoNoError(cdp.referenceCD.getObjectId());
            // If the class is not in the cache yet, its superclass chain is read from the database
            // until a cached class is found. A missing row stops the walk with a warning, and the
            // checks below are then skipped.
            if (cdCi == null)
            {
                Id referenceObjId = cdp.referenceCD.getObjectId();
                DBStatementSelect stmt = null;
                try
                {
                    while (cdCi == null)
                    {
                        stmt = new DBStatementSelect(getDBContext());
                        stmt.setFromClause(stmt.getQualifiedDBObjectName("ClassDefinition"));
                        stmt.addToSelectList("superclass_id");
                        stmt.appendWhereClauseWithBinding("object_id = ?", referenceObjId);
                        DBResult res = stmt.execute();
                        if (!res.nextRow()) // Couldn't find source row
                        {
                            if (logger.isWarnEnabled()) {
                                logger.warn("Could not determine base class of new class definition '" +
                                        cdp.dbgDisplayName + "' in order to check " +
                                        "ObjectChangeEvent/requiredValue constraints!  " +
                                        "Last superclass id checked: " + referenceObjId + ".  " +
                                        "Operation conintuing as this is probably not an issue...");
                            }
                            break;
                        }
                        referenceObjId = res.getId(0);
                        cdCi = getOSCache().getClassInfoNoError(referenceObjId);
                        stmt.close();
                    }
                } finally {
                    stmt.close();
                }
            }
            if (cdCi != null && getOSCache().isKindOf(cdCi, Constants.Class_ObjectChangeEvent))
            {
                // Properties of non-custom ObjectChangeEvent classes cannot be required,
                // and their settability is forced to SettableOnlyOnCreate.
                if (isValueRequired && (!getOSCache().isKindOf(cdCi, Constants.Class_CustomEvent)))
                {
                    throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_NO_REQUIRED_VALUES_ON_OCE_CLASSES,
                        new Object[]{dbgDisplayName, cdp.dbgDisplayName});
                }
                // Any settability other than 2 on an ObjectChangeEvent class is replaced without
                // an error.
                if (settability != 2)
                {
                    // Silently change this to SOOC.
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("PropertyDefinitionPersister silently changing settability " +
                 "of property '" +
                            dbgDisplayName + "' to SOOC due to ObjectChangeEvent requirements...");
                    pdiObj.set_Settability(PropertySettability.SETTABLE_ONLY_ON_CREATE);
                }
            }
        }
                
        // Last, check the aliases' validities.        
        checkAliases();
    }
    
    /**
     * Check inheritance constraints.
     */
    private void verifyInheritanceContraints()
    {
        PropertyDefinitionImpl verifyPD =
            cdp.getSuperclassProperty(primaryId);
        if (verifyPD == null)
            throw new EngineRuntimeException(
                ExceptionCode.E_UNEXPECTED_EXCEPTION,
                null,
                ExceptionContext.PERSIST_INHERITED_PROPERTY_NOT_FOUND,
                new Object[]{dbgDisplayName});
        // A subclass may not lower settability below, or drop a required value from, its
        // superclass property.
        if (settability < verifyPD.get_Settability().getValue())
            throw new EngineRuntimeException(
                ExceptionCode.E_CONSTRAINT_VIOLATED,
                null,
                ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                new Object[]{"Settability", dbgDisplayName, cdp.dbgDisplayName});
        if (verifyPD.get_IsValueRequired() && !isValueRequired)
            throw new EngineRuntimeException(
                ExceptionCode.E_CONSTRAINT_VIOLATED,
                null,
                ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                new Object[]{"IsValueRequired", dbgDisplayName, cdp.dbgDisplayName});
        switch (dataType)
        {
            case 6: // Integer32
                verifyConstrainedMaximum(
                    verifyPD, "PropertyMaximumInteger32");
                verifyConstrainedMinimum(
                    verifyPD, "PropertyMinimumInteger32");
                break;
            case 4: // Float64
                verifyConstrainedMaximum(
                    verifyPD, "PropertyMaximumFloat64");
                verifyConstrainedMinimum(
                    verifyPD, "PropertyMinimumFloat64");
                break;
            case 8: // String
                verifyConstrainedMaximum(
                    verifyPD, "MaximumLengthString");
                break;
            case 7: // Object
                // The 'This' property is exempt from the RequiredClassId narrowing check.
                if (!primaryId.equals(Constants.Prop_This))
                    // 'This' breaks the rules about what we can do here.
                    verifyConstrainedClass(verifyPD);
                break;
            case 1: // Binary
                verifyConstrainedMaximum(
                    verifyPD, "MaximumLengthBinary");
                break;
            case 3: // DateTime
                verifyConstrainedMaximum(
                    verifyPD, "PropertyMaximumDateTime");
                verifyConstrainedMinimum(
                    verifyPD, "PropertyMinimumDateTime");
                break;
            default:
                // No constraints possible here.
                break;
        }
        verifyInheritedAliases(verifyPD);  // Re-check alias set.
        PropertyImpl auditAsProp =
            (PropertyImpl) obj.getDirtyProperty("AuditAs");
        // A changed AuditAs on an inherited property must name the same object as the superclass.
        // Clearing it is refused when the superclass has a value.
        if (auditAsProp != null && isInherited
            && !executeChangeOp.equals(ExecuteChangeOperation.DELETE))
        {
            PropertyImpl superAuditAsProp =
                (PropertyImpl) verifyPD.getPropertyWithValueSet("AuditAs");
            if (superAuditAsProp != null && (
                auditAsProp.getObjectReference() == null ||
                !superAuditAsProp.getObjectReference().getObjectIdentity().equals(
                auditAsProp.getObjectReference().getObjectIdentity())))
            {
                String superclassName = null;
                if (cdp.superCD != null &&
                    cdp.superCD.getProperties().isPropertyPresent("SymbolicName"))
                    superclassName = cdp.superCD.get_SymbolicName();
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_AUDIT_AS_CANNOT_BE_MODIFIED,
                        new Object[]{dbgDisplayName, cdp.dbgDisplayName, dbgDisplayName, superclassName});
            }
        }
    }

    /**
     * Verify that the given property of this persister's property definition is no larger
     * than the superclass' definition.
     * 
     * @param superPD The super property definition.
     * @param propertyName The symbolic name of the property being verified.
     */
    private void verifyConstrainedMaximum(PropertyDefinitionImpl superPD, String propertyName)
    {
        Property superVal = superPD.getProperties().get(propertyName);
        // Nothing is checked when the superclass has no limit.
        if ((superVal != null) &&
            (superVal.getState().equals(PropertyState.VALUE)))
        {
            Property thisVal = obj.getPropertyWithValueSet(propertyName);
            // Once the superclass has a limit, the subclass must keep a limit of its own; clearing
            // it fails.
            if ((thisVal == null) || 
                (!thisVal.getState().equals(PropertyState.VALUE)))
                // Don't allow clearing of values to occur
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                        new Object[]{propertyName, dbgDisplayName, cdp.dbgDisplayName});
            else
            {
                // Example: a superclass maximum length of 100 refuses a subclass maximum of 101
                // and allows 100.
                if (PropertyTemplatePersister.compareValues(
                    (dataType == 8 || dataType == 1) ? 6 : dataType, thisVal, superVal) > 0)
                    throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                        new Object[]{propertyName, dbgDisplayName, cdp.dbgDisplayName});
            }
        }
    }
    
    /**
     * Verify that the given property of this persister's property definition is no smaller
     * than the superclass' definition.
     * 
     * @param superPD The super property definition.
     * @param propertyName The symbolic name of the property being verified.
     */
    private void verifyConstrainedMinimum(PropertyDefinitionImpl superPD, String propertyName)
    {
        Property superVal = superPD.getProperties().get(propertyName);
        // Example: a superclass minimum of 10 refuses a subclass minimum of 9.
        if ((superVal != null) &&
            (superVal.getState().equals(PropertyState.VALUE)))
        {
            Property thisVal = obj.getPropertyWithValueSet(propertyName);
            if ((thisVal == null) || 
                (!thisVal.getState().equals(PropertyState.VALUE)))
                // Don't allow clearing of values to occur
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                        new Object[]{propertyName, dbgDisplayName, cdp.dbgDisplayName});
            else
            {
                if (PropertyTemplatePersister.compareValues(
                    dataType, thisVal, superVal) < 0)
                    throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                        new Object[]{propertyName, dbgDisplayName, cdp.dbgDisplayName});
            }
        }
    }
    
    /**
     * Verify that the given RequiredClassId property of this persister's property definition is
     * a kindOf the superclass' RequiredClassId.
     * 
     * @param superPD The super property definition.
     */
    private void verifyConstrainedClass(PropertyDefinitionImpl superPD)
    {
        Id superReqClsid =
            superPD.getProperties().get("RequiredClassId").getIdValue();
        if (!requiredClassId.equals(superReqClsid))
        {
            ClassInfo thisReqCls = getOSCache().getClassInfoNoError(requiredClassId);
            // A required class unknown to the cache is let through; a known one must be a kind of
            // the superclass's required class.
            if ((thisReqCls != null) && (!getOSCache().isKindOf(thisReqCls, superReqClsid)))
                // Can't change to a more generic class than the superclass.
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_CONSTRAINT,
                        new Object[]{"RequiredClassId", dbgDisplayName, cdp.dbgDisplayName});
        }
    }
    
    /**
     * Check the quality of the AliasIds property.  An alias may not be the primary id
     * of a property definition, nor be used as an alias by another property.
     */
    private void checkAliases()
    {
        Property aliasIdsProp =
            obj.getDirtyPropertyWithValueSet("AliasIds");
        if (aliasIdsProp != null)
        {
            IdList aliasIds = aliasIdsProp.getIdListValue();
            int sz = aliasIds.size();
            // An empty alias list skips both checks, because an empty IN list could not be built.
            if (sz > 0)
            {
                StringBuffer primaryIdsIn = new StringBuffer(3*sz+16);
                StringBuffer aliasIdsIn = new StringBuffer(3*sz+60);
                DBInBindingList primaryIdBindings = new DBInBindingList();
                DBInBindingList aliasIdBindings = new DBInBindingList();
                primaryIdsIn.append("primary_id IN (?");
                primaryIdBindings.add(aliasIds.get(0));
                aliasIdsIn.append("alias_id IN (?");
                aliasIdBindings.add(aliasIds.get(0));
                for (int i=1; i<sz; i++) {
                    primaryIdsIn.append(", ?");
                    primaryIdBindings.add(aliasIds.get(i));
                    aliasIdsIn.append(", ?");
                    aliasIdBindings.add(aliasIds.get(i));
                }
                primaryIdsIn.append(")");
                aliasIdsIn.append(")");
                // the alias check must exclude the current primary ID
                aliasIdsIn.append(" AND ");
                aliasIdsIn.append("primary_id <> ?");
                aliasIdBindings.add(primaryId);
              
                // No alias may equal the primary id of any property definition. Example: for three
                // aliases the clause reads "primary_id IN (?, ?, ?)".
                if (checkExists(
                        "PropertyDefinition",
                        primaryIdsIn.toString(), primaryIdBindings)) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_ALIAS_OBJECT_EXISTS,
                            new Object[]{"PropertyDefinition", cdp.dbgDisplayName});
                }

                String tableName = getDBContext().getQualifiedDBObjectName(
                    "PropertyDefinition") + " INNER JOIN " +
                    getDBContext().getQualifiedDBObjectName("AliasId") + " a " +
                    "ON " + "object_id" + "=a.parent_id";
                // No alias may already be an alias of a property with a different primary id. The
                // same property on other classes may share it.
                if (checkExistsQualified(
                    tableName,
                    aliasIdsIn.toString(), aliasIdBindings)) {
                    throw new EngineRuntimeException(
                        ExceptionCode.E_NOT_UNIQUE,
                        null,
                        ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE,
                        new Object[]{"AliasIds", cdp.dbgDisplayName});
                }
            }
        }
    }
    
    /**
     * Check that the aliases of this property exactly match those of the inherited property.
     * 
     * @param verifyPD The superclass property definition.
     */
    private void verifyInheritedAliases(PropertyDefinitionImpl verifyPD)
    {
        Property aliasIdsProp =
            obj.getDirtyPropertyWithValueSet("AliasIds");
        if (aliasIdsProp != null)
        {
            IdList aliasIds = aliasIdsProp.getIdListValue();
            boolean throwError = false;
            if (verifyPD.getProperties().isPropertyPresent("AliasIds"))
            {
                // Compare that we exactly equal the superclass value
                IdList superAliasIds = verifyPD.get_AliasIds();
                for (int i=0; i<superAliasIds.size(); i++)
                {
                    if (!aliasIds.contains(superAliasIds.get(i)))
                    {
                        throwError = true;
                        break;
                    }
                }
                // The lists must match: every superclass alias must be present, and the sizes must
                // be equal. A subclass without a superclass AliasIds value fails whenever it sets
                // aliases.
                if (superAliasIds.size() != aliasIds.size())
                    // We have more - tsk tsk.
                    throwError = true;
            }
            else
                throwError = true;

            if (throwError)
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_INHERITED_ALIAS_MISSING,
                        new Object[]{dbgDisplayName, cdp.dbgDisplayName});
        }
    }
    
    /** 
     * Modify the value change set to reflect setting of certain internal properties.  These
     * aren't exposed through the API.  For instance, we'll want to set the columnId and tableId.
     */
    private void assignTableAndColumn()
    {
        // Inherited properties keep the storage of the superclass property, and cardinality 1 gets
        // no column or table here.
        if(isInherited || cardinality == 1) return; // nothing to assign for inherited properties or cardinality 1
        ColumnState colState = null;
        
        TableDefinition tableDef = null;
        
        // Cardinality 0 needs the table id chosen in prepareChanges; without it no column can be
        // placed.
        if (cardinality == 0)
        {
            // We need to do table and column manipulations here.
            if(tableId == null) {
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                        null,
                        ExceptionContext.PERSIST_TABLE_ID_NOT_SET,
                        new Object[]{dbgDisplayName});
            }            
            String tableName = cdp.referenceTD.get_TableName();

            // On DB2 the column may live in an overflow table; this also
            // adjusts tableId to the active table.
            if(getDBContext().getDBType().equals(DatabaseType.DB2)) {
                // On DB2 the column may already live in, or be due for, an overflow table. This
                // call also moves the tableId field to that table.
                tableName = determineActiveTable(tableName, getDBContext().getSupportsTableOverflow());
            }
            // An existing definition for this property on the same table is reused. For strings it
            // is grown when the new length is larger.
            if ((colState = getColumnState(null, tableId)) == null) {
                colState = createNewColumn(tableName, tableId);
            }
            else {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Re-using existing column '" + colState.colName + "'");
                // An existing column is never shrunk, only grown to the new maximum length.
                if (dataType == 8)
                {
                    // Grow the existing column if needed.
                    if (colState.colSize < maxStringSize)
                        resizeColumn(colState);
                }
            }
            columnId = colState.colId;
            tableId = colState.tabId;
        }
        else
        {
            // PersistenceType 2 gives the list its own table, which Object properties cannot have.
            // An existing own table for the property is reused and grown like a single column.
            if (persistenceType == 2) 
            {
                if(dataType == 7)
                    throw new EngineRuntimeException(
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null,
                            ExceptionContext.E_BAD_DATA_TYPE,
                            new Object[]{Integer.valueOf(dataType)});
                // check if we need to create a table.
                if ((colState = getColumnState(null, null)) == null)
                {
                    colState = createMVPTable();
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Re-using existing table '" + colState.tabName + "'");
                    if (dataType == 8)
                    {
                        // Grow the existing column if needed.
                        if (colState.colSize < maxStringSize)
                            resizeColumn(colState);
                    }
                }
                columnId = colState.colId;
                tableId = colState.tabId;
            }
            else {
                // Other list properties use the shared list table for their data type.
                switch (dataType)
                {
                    case 1:
                        tableId = Constants.fnTable_ListOfBinary;
                        // Each data type has one shared list table and one fixed column; every
                        // such property of that type shares them.
                        columnId = new Id("{EC7E3901-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    case 8:
                        tableId = Constants.fnTable_ListOfString;
                        columnId = new Id("{EC7E3921-31B9-11D2-8B79-00E0290F729A}");
                        // The shared string list table has no long-column variant, so long
                        // multi-valued strings are refused.
                        if(useLongColumn) {
                            throw new EngineRuntimeException(
                                    ExceptionCode.E_CONSTRAINT_VIOLATED,
                                    null,
                                    ExceptionContext.PERSIST_INVALID_LONG_MVP_STRING,
                                    new Object[] {dbgDisplayName});
                        }
                        break;
                    case 2:
                        tableId = Constants.fnTable_ListOfBoolean;
                        columnId = new Id("{EC7E390D-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    case 6:
                        tableId = Constants.fnTable_ListOfInteger32;
                        columnId = new Id("{EC7E391D-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    case 4:
                        tableId = Constants.fnTable_ListOfFloat64;
                        columnId = new Id("{EC7E3915-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    case 5:
                        tableId = Constants.fnTable_ListOfId;
                        columnId = new Id("{EC7E3919-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    case 3:
                        tableId = Constants.fnTable_ListOfDateTime;
                        columnId = new Id("{EC7E3911-31B9-11D2-8B79-00E0290F729A}");
                        break;
                    default:
                        // Should never happen
                        throw new EngineRuntimeException(
                                ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                                null,
                                ExceptionContext.E_BAD_DATA_TYPE,
                                new Object[]{Integer.valueOf(dataType)});
                }
            }
        }
        
        // Both values are written into the property set, so later processing of this object stores
        // them with the definition.
        tableDef = Factory.TableDefinition.getInstance(
                parentPersister.obj.getObjectStore(), tableId);
        
        obj.getProperties().putValue("ColumnId", columnId);
        obj.getProperties().putValue("TableDefinition", tableDef);
    
    }

    /**
     * Creates a new entry in ColumnDefinition and adds the column to the underlying table.
     * @return the state of the new column
     */
    private ColumnState createNewColumn(String tableName, Id tableId)
    {
        String colPrefix = getColumnPrefix(tableName);
        String colName = generateName(colPrefix, 30);
        // Object properties that allow foreign objects get a second Id column with the same name
        // plus "_home".
        String homeName = (allowsForeignObject ? colName + "_home" : null);
        int colType = dataType;
        int columnSize = getColumnSize();
        
        // Shared persistence stores the value in the common shared_propvals column.
        int actualType;
        int actualSize;
        String actualColumn;
        // Shared persistence adds no column named after the property. The value goes into the
        // table's shared_propvals column of type 13, while the ColumnDefinition below still
        // records the property's own name and type.
        if (persistenceType == 3)
        {
            actualColumn = "shared_propvals";
            actualType = 13;
            actualSize = 0;
        }
        else
        {
            actualColumn = colName;
            actualType = colType;
            actualSize = columnSize;
        }
        
        // With table overflow we keep track of the row length cost of the new column.
        int newColumnCost = 0;
        // The row cost is only tracked for single-column properties on databases with table
        // overflow support; in all other cases it stays 0.
        if (getDBContext().getSupportsTableOverflow() && persistenceType == 1)
        {
            newColumnCost = determineColumnSize(actualType, actualSize);
        }
        
        // Ensure that the new column does not already exist.  This situation could occur with transaction retry logic, 
        // or with re-assignment of a deleted column.
        boolean columnExists = databaseObjectExists(getDBContext(), tableName, actualColumn);
        
        // If the column already exists, for example after a transaction retry, no ALTER is issued
        // and no overflow check is made. The ColumnDefinition row is still inserted.
        if (!columnExists)
        {
            // Retry on the next overflow table when the row length limit is hit.
            while (!columnExists)
            {
                try 
                {
                    if (getDBContext().getSupportsTableOverflow() && persistenceType == 1)
                    {
                        // Only single-column properties (PersistenceType 1) on a database with
                        // table overflow support are checked here. When the column does not fit,
                        // this throws DB_ROWLENGTH_LIMIT_EXCEEDED, and the catch below moves on to
                        // the next sliced table. The loop ends only once the ALTER succeeds or the
                        // exception is rethrown.
                        checkForTableOverflow(tableName, tableId, actualColumn, newColumnCost);
                    }
                    DBStatementAlter alterStmt = DBStatementAlter.getInstance(stmtList);
                    alterStmt.setTableName(tableName);
                    alterStmt.addNewColumn(actualColumn, actualType, actualSize);
                    alterStmt.process();
                    columnExists = true;
                }
                catch (EngineRuntimeException ere)
                {
                    // Any other failure, or a row-length failure without overflow enabled, goes
                    // straight to the rethrow below. A retry happens only with a non-null overflow
                    // table name.
                    if (getDBContext().isTableOverflowEnabled() &&
                        ere.getExceptionCode().equals(ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED))
                    {
                        // The next free sliced table name replaces tableName, so the retry adds
                        // the column there. A null name means the overflow chain is exhausted, and
                        // the original exception is rethrown below.
                        tableName = getOverflowTableName(tableName);
                        if (tableName != null)
                        {
                            // Create the TableDefinition row for the overflow table and use its id.
                            tableId = createOverflowTable(tableName, tableId);
                            // Reset the incremental cost for the new table.
                            cdp.inTxnColumnIncreases = 0;
                        }
                    }
                    // If a new table from overflow has not been found then rethrow the exception.
                    if (!getDBContext().isTableOverflowEnabled() ||
                        !ere.getExceptionCode().equals(ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED) ||
                        tableName == null)
                        throw ere;
                }
            }
        }
        
        // Properties allowing foreign objects have an additional "_home" column.
        if (homeName != null)
        {
            boolean homeColumnExists = databaseObjectExists(getDBContext(), tableName, homeName);
            if (!homeColumnExists)
            {
                DBStatementAlter alterHomeStmt = DBStatementAlter.getInstance(stmtList);
                alterHomeStmt.setTableName(tableName);
                alterHomeStmt.addNewColumn(homeName, DBStatementBase.DATATYPE_ID);
                alterHomeStmt.process();
            }
        }

        // Now that we have the column created, we can create the column definition.
        ColumnState colState = new ColumnState();
        colState.colId = Id.createId();
        colState.colName = colName;
        colState.colSize = columnSize;
        // Whether users may index the column is decided by the database context from the
        // property's own type and size, not from shared_propvals.
        colState.allowsUserIndex = getDBContext().isColumnIndexable(colType, columnSize);
        colState.tabId = tableId;
        colState.tabName = tableName;
        // Counts only rows already in ColumnDefinition. Rows for this property and its "_home"
        // column are numbered from here, using ordinalOffset.
        int colDefs = getColumnDefinitionCount(tableId);

        // Add our special column definition for SharedPersistence
        if (persistenceType == 3)
        {
            String whereClause = "parent_id = ? AND column_name = ?";
            DBInBindingList inboundWhereBindings = new DBInBindingList();
            inboundWhereBindings.add(colState.tabId);                       // parent_id
            inboundWhereBindings.add(actualColumn);                         // column_name
            // The shared_propvals definition is added only once per table: it is skipped when it
            // already exists in the database or was queued earlier by this persister.
            if (!this.checkExists("ColumnDefinition", whereClause, inboundWhereBindings))
            {
                Id sharedColumnId = Id.createId();
                // The database check doesn't see rows queued earlier in this transaction
                if (!sharedPropvalsRowInserted)
                {
                    // The ordinal is the stored count plus ordinalOffset. reset() leaves
                    // ordinalOffset as it is, so definitions queued earlier by this persister,
                    // which the count query cannot see, still get distinct ordinals.
                    insertColumnDefinition(stmtList, colState.tabName, colState.tabId, actualColumn, sharedColumnId,
                            colDefs + ordinalOffset++, actualType, Id.ZERO_ID, actualSize, false, true);
                    sharedPropvalsRowInserted = true;
                }
            }
        }
        
        // Finally, add our column entry.
        insertColumnDefinition(stmtList, colState.tabName, colState.tabId, colState.colName, colState.colId,
                colDefs + ordinalOffset++, colType, primaryId, colState.colSize, colState.allowsUserIndex, true);
        
        // The cost of the new column is just added above the current cost.        
        cdp.inTxnColumnIncreases += newColumnCost;

        // Column definition for the additional "_home" column.
        if (allowsForeignObject)
        {
            Id homeId = Id.createId();
            // The "_home" column has no property of its own. Its own new id serves as both
            // object_id and prop_id, and it is typed as Id (5).
            insertColumnDefinition(stmtList, colState.tabName, colState.tabId, homeName, homeId,
                colDefs + ordinalOffset++, 5, homeId, 0, false, true);
        }
        
        // Every new column bumps the table epoch, and so does every resize.
        bumpTableEpoch(colState.tabId);
        
        return colState;
    }

    /**
     * Checks whether adding the column would overflow the current table, either by the
     * configured column count trigger or by the calculated row length.  Throws a
     * DB_ROWLENGTH_LIMIT_EXCEEDED exception if so.
     * 
     * @param tableName
     * @param tableId
     * @param actualColumn
     * @param newColumnCost
     * @throws EngineRuntimeException
     */
    private void checkForTableOverflow(String tableName, Id tableId, String actualColumn, int newColumnCost)
    {
        // Integer.MAX_VALUE means the setting is absent, and the column count query is skipped
        // entirely.
        if (verticalSlicingColumnTrigger != Integer.MAX_VALUE)
        {
            // Count the columns of the physical table.
            int columnCount = getColumnCount(tableName);
            // The column-count trigger applies only to tables that are not sliced. Once a property
            // has moved to a sliced table, only the row-length check below limits it.
            if (columnCount >= verticalSlicingColumnTrigger && !DBContext.isSlicedTableName(tableName))
            {
                ExceptionContext expContext = ExceptionContext.DB_ROWLENGTH_LIMIT_EXCEEDED_ON_DB2LUW_NATIVE;
                if (getDBContext().getDBModel().equals(DatabaseModel.DB2zOS)) {
                    expContext = ExceptionContext.DB_ROWLENGTH_LIMIT_EXCEEDED_ON_DB2_NATIVE;
                }
                throw new EngineRuntimeException(
                        ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED,
                        null,
                        expContext,
                        new String[]{"THIS IS BEING TRIGGERED BY VIRTUE JVM PROPERTY: com.fentanix.engine.VerticalSlicingColumnTrigger(" + verticalSlicingColumnTrigger + ")!"});
            }
        }
        
        // Predict whether the new column fits into the row length of this table.
        int currentRowLength = getRowLength(tableName, tableId);
        
        // Sliced tables may also use the pad.
        int rowLengthTrigger = tableOverflowRowlengthTrigger;
        int tablespacePad = tableOverflowRowlengthPad;
        if (DBContext.isSlicedTableName(tableName))
        {
            // Sliced tables get the pad back as usable row length, and no pad is reported for them
            // in the exception arguments.
            rowLengthTrigger += tableOverflowRowlengthPad;
            tablespacePad = 0;
        }
        
        // With the defaults the trigger is 32677 - 2048 = 30629, and a sliced table may use the
        // pad, raising its limit to 32677. Example: a current row of 30500 plus a 133-byte string
        // column gives 30633. That overflows a base table but still fits on a sliced table.
        if (currentRowLength + newColumnCost > rowLengthTrigger)
        {
            ExceptionContext expContext = ExceptionContext.DB_ROWLENGTH_LIMIT_EXCEEDED_ON_DB2LUW_CALCULATED;
            if (getDBContext().getDBModel().equals(DatabaseModel.DB2zOS)) {
                expContext = ExceptionContext.DB_ROWLENGTH_LIMIT_EXCEEDED_ON_DB2_CALCULATED;
            }
            throw new EngineRuntimeException(
                        ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED,
                        null,
                        expContext,
                        new Object[]{Integer.valueOf(tableOverflowRowlengthTrigger+tableOverflowRowlengthPad), dbgDisplayName, cdp.dbgDisplayName, tableName, Integer.valueOf(newColumnCost), Integer.valueOf(currentRowLength), Integer.valueOf(tablespacePad), Integer.valueOf(DBContext.getMaxOverflowTables()) });
        }
        else if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Adding column " + actualColumn + " with cost of " + newColumnCost + " onto table " + tableName + " with a current cost of " + currentRowLength);
        }
    }

    /**
     * Determines the row length of a table from its column definitions, plus the
     * columns already added in this transaction (cdp.inTxnColumnIncreases).
     * 
     * @param tableName
     * @param tableId
     * @return the calculated row length
     */
    private int getRowLength(String tableName, Id tableId)
    {
        int rowLength = 0;
        
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.addToSelectList("column_datatype, column_size");
        sql.setFromClause(sql.getQualifiedDBObjectName("ColumnDefinition"));
        sql.appendWhereClauseWithBinding("parent_id = ?", tableId);
        try
        {
            // The row length is the sum of determineColumnSize over every ColumnDefinition of the
            // table, plus cdp.inTxnColumnIncreases. The increase covers columns added earlier in
            // this transaction whose definitions are counted by the caller as pending. Example: an
            // Id (21), an Integer32 (5) and a 64-character string (133) give 159, before the
            // increase.
            DBResult res = sql.execute();
            while (res.nextRow())
            {
                int columnDatatype = res.getInt(0);
                int columnSize = res.getInt(1);
                rowLength += determineColumnSize(columnDatatype, columnSize);
            }
            
            // Lastly apply the cost of the columns added earlier in this transaction.
            rowLength += cdp.inTxnColumnIncreases;
        }
        catch (EngineRuntimeException ex)
        {
            // Rethrown unchanged; the finally block still closes the statement.
            throw ex;
        }
        finally
        {
            sql.close();
        }
        
        return rowLength;
    }
    
    /**
     * Determine the row length cost of a column of the given type and size.
     *
     * @param datatype the column data type
     * @param columnSize
     * @return the cost in bytes
     */
    private int determineColumnSize(int datatype, int columnSize)
    {
        int actualSize = 0;
        
        switch (datatype)
        {
            // Types 5, 7 and 10 all cost a fixed 21 bytes per row. Integer32 costs 5, Boolean 3,
            // DateTime 11, and types 4 and 21 cost 9.
            case 5:
            case 7:
            case 10:
                actualSize = 21;
                break;
            case 1:
                // Binary of size 1 to 32672 costs its size plus 5, so 100 gives 105. A size of 0,
                // or one above 32672, is costed as a LOB of 1073741824, which gives 329.
                if ((0 != columnSize) && (32672 >= columnSize))
                    actualSize = columnSize + 5;
                else
                    actualSize = getLOBDescriptorSize(1073741824);
                break;
            case 2:
                actualSize = 1 + 2;
                break;
            case 6:
                actualSize = 4 + 1;
                break;
            case 4:
            case 21:
                actualSize = 9;
                break;
            case 8:
                // Strings above the database's ntext size are costed as LOBs of 536870912, which
                // gives 305. Strings above 4000 are costed as LOBs of their own size; for example,
                // 10000 gives 169. Shorter strings cost two bytes per character plus 5, so 64
                // gives 133. A size of 0 is costed as the maximum varchar size.
                if (columnSize > getDBContext().getNtextSize())
                    actualSize = getLOBDescriptorSize(536870912);
                else if (columnSize > 4000)
                    actualSize = getLOBDescriptorSize(columnSize);
                else
                    actualSize = (columnSize == 0 ? getDBContext().getMaxVarcharSize() : columnSize) * 2 + 5;
                break;
            case 3:
                actualSize = 8 + 3;
                break;
            default:
                // Any type not listed here is rejected, so only types this switch knows can be
                // costed.
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                        null,
                        ExceptionContext.E_BAD_DATA_TYPE,
                        new Object[]{Integer.valueOf(datatype)});
        }
        
        return actualSize;
    }
    
    /**
    * Determines the row length cost of a LOB descriptor for a LOB of the given size.
    * 
    * @param columnSize
    */
    private int getLOBDescriptorSize(int columnSize)
    {
        // Maps a LOB size to its descriptor cost in the row, by thresholds in descending order.
        // For example, 1073741824 gives 329, 536870912 gives 305, 10000 gives 169, and anything up
        // to 1024 gives 121.
        if (columnSize > 1470000000) return 365;
        else if (columnSize > 1070000000) return 329;
        else if (columnSize > 536000000) return 305;
        else if (columnSize > 134000000) return 273;
        else if (columnSize > 4190000) return 249;
        else if (columnSize > 524000) return 217;
        else if (columnSize > 65536) return 193;
        else if (columnSize > 8192) return 169;
        else if (columnSize > 1024) return 145;
        else return 121;
    }


    /**
     * Return the number of columns in the given database table.
     * 
     * @param tableName The name of the table.
     * 
     * @return The number of columns.
     */
    private int getColumnCount(String tableName)
    {
        int colCount = 0;
        DBStatement sql = new DBStatement(getDBContext());
        // The query returns no rows; only the column count of the result is used.
        sql.addFormatSQL("SELECT * FROM {0} WHERE (1 = 2)",
                sql.getQualifiedDBObjectName(tableName));
        
        try
        {
            DBResult res = sql.execute();
            colCount = res.getColumnCount();
        }
        finally
        {
            sql.close();
        }
        return colCount;
    }
    
    /**
     * Return the next available sliced table name: either a table that does not exist yet,
     * or an existing one that has no TableDefinition row.
     *
     * @param tableName
     * @return null when no more table can be found
     */
    private String getOverflowTableName(String tableName)
    {
        boolean found = false;
        
        while (!found)
        {
            // A null name from DBContext ends the search with null, which callers treat as no
            // overflow table left.
            tableName = DBContext.getNextSlicedTableName(tableName);
            if (tableName == null)
            {
                found = true;
            }
            else if (databaseObjectExists(getDBContext(), tableName, null))
            {
                // An existing table is only usable if it has no table definition yet.
                DBInBindingList inBinding = new DBInBindingList();
                inBinding.add(tableName);
                // An existing physical table is reused only if no TableDefinition row names it.
                // Otherwise the search goes on to the next sliced name.
                found = !getDBContext().checkExists("TableDefinition", "table_name = ?", inBinding);
            }
            else // Got one
                found = true;
        }
        return tableName;
    }
    
    /**
     * Creates the physical overflow table if needed, along with the metadata describing it,
     * and links it from the previous table.
     * 
     * @param tableName
     * @param prevTableId
     * @return id of the new table
     * 
     */
    private Id createOverflowTable(String tableName, Id prevTableId)
    {
        String pkColumn = DBContext.getSlicedPKColumn(tableName);
        
        // Creates the physical slice table only if it is missing, so a retry after the DDL already
        // succeeded goes straight to the metadata.
        if (!databaseObjectExists(getDBContext(), tableName, null)) 
        {
            if (logger.isModerateTraceEnabled())
                logger.traceModerate("Creating overflow table '" + tableName + "' and index on '" + pkColumn + "' ...");
            
            DBStatementAlter createTableStmt = DBStatementAlter.getInstance(stmtList);
            createTableStmt.createSliceTable(tableName, cdp.referenceTD.get_TableName());
            createTableStmt.addPrimaryKeyColumn(pkColumn, DBStatementBase.DATATYPE_ID, 0);
            
            createTableStmt.process();
        }
        
        // Insert the corresponding metadata
        Id tableId = Id.createId();
        if (logger.isModerateTraceEnabled())
            logger.traceModerate("Inserting overflow table and column definitions for '" + tableName + "' id = " + tableId + "... ");
        DBStatementList tdStatements = new DBStatementList(stmtList.getDBContext());
        // The new table is recorded as type 4, and the previous table's overflow_table_id is
        // pointed at it. Its primary key column gets ordinal 0 and is not nullable.
        insertTableDefinition(tdStatements, tableName, tableId, 4, prevTableId);
        insertColumnDefinition(tdStatements, tableName, tableId, pkColumn, Id.createId(), 0, 5, null, 0, false, false);
        try 
        {
            // These metadata statements run immediately in their own list rather than being queued
            // on stmtList.
            for (int j=0; j<tdStatements.size(); j++)
                tdStatements.getNextResult();
        }
        finally
        {
            tdStatements.close();
        }
        
        return tableId;
    }
    
    /**
     * Finds the table of the overflow chain that holds, or should hold, the column for
     * this property.  Sets the tableId instance variable to the chosen table.
     * 
     * @param baseTable  name of base table
     * @param supportsNewOverflows  whether the last overflow table may be used
     */
    private String determineActiveTable(String baseTable, boolean supportsNewOverflows)
    {
        String tableName = baseTable;
        Id overflowTableId = null;
        Id activeTableId = tableId;
        DBStatementSelect sql = null;
        boolean found = false;
        
        try
        {
            while (!found)    
            {
                // Is the property already defined on this table?
                DBInBindingList whereVals = new DBInBindingList();
                whereVals.add(activeTableId);
                whereVals.add(primaryId);
                if (getDBContext().checkExists(
                            "ColumnDefinition",
                            "parent_id = ? AND prop_id = ?", whereVals)) {
                    found = true;
                }
                
                if (!found)
                {
                    sql = new DBStatementSelect(getDBContext());
                    sql.setFromClause(sql.getQualifiedDBObjectName("TableDefinition"));
                    sql.addToSelectList("table_name, overflow_table_id");
                    sql.appendWhereClauseWithBinding("object_id = ?", activeTableId);
                    DBResult res = sql.execute();
                    if (res.nextRow())   // Additional overflow table?
                    {
                        tableName = res.getString(0);
                        overflowTableId = res.getId(1);
                        // The chain is followed by overflow_table_id until a table already has a
                        // ColumnDefinition for this property, or the last table is reached. On the
                        // last table, without support for new overflows, the base table is used
                        // again.
                        if(overflowTableId != null)
                            activeTableId = overflowTableId;
                        else
                        {
                            found = true;
                            // Without overflow support fall back to the base table.
                            if (!supportsNewOverflows)
                            {
                                activeTableId = tableId;
                                tableName = baseTable;
                            }
                        }
                    }
                    else
                    {
                        // A missing TableDefinition row ends the search instead of failing the
                        // operation.
                        logger.warn("TableDefinition row not found corresponding to tableId: " + activeTableId + " continuing...");
                        found = true;
                        if (!supportsNewOverflows)
                        {
                            activeTableId = tableId;
                            tableName = baseTable;
                        }
                    }
                    sql.close();
                }
            }
        }
        finally 
        {
            if(sql != null)
                sql.close();
        }
        
        // Besides returning the name, this replaces the tableId field with the chosen table, which
        // the following column lookup uses.
        tableId = activeTableId;
        return tableName;
    }
    
    /**
     * Derive the table id of the table preceding <code>tableName</code>.
     * 
     * @param tableName
     * @return the table id of the previous table, or null if there is none.
     */
    private Id getPreviousTableId(String tableName)
    {
        String previousTableName = DBContext.getPreviousTableName(tableName);
        if (previousTableName == null)
            return null;
        
        Id previousTableId = null;
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        try
        {
            sql.setFromClause(sql.getQualifiedDBObjectName("TableDefinition"));
            sql.addToSelectList("object_id");
            sql.appendWhereClauseWithBinding("table_name = ?", previousTableName);
            DBResult res = sql.execute();
            if (res.nextRow()) {
                previousTableId = res.getId(0);
            }
        }
        finally
        {
            sql.close();
        }
        return previousTableId;
    }
    
    /**
     * This method will generate a name and create a new table if a valid name can be generated.
     * 
     * @return the state of the value column of the new table
     */
    private ColumnState createMVPTable()
    {
        boolean tableExists = true;
        String tableName = null;
        int i;
        
        // Try prefixes until a table name is found that is not in use
        for (i=0; tableExists && (i < MAX_OWN_TABLES); i++)
        {
            // Example: the third attempt (i = 2) tries the prefix "u2_". After 32 names already in
            // use, creation fails.
            String prefix = "u" + (i > 0 ? Integer.toHexString(i) : "") + "_";
            tableName = generateName(prefix, 30);
            tableExists = databaseObjectExists(getDBContext(), tableName, null);
        }
        
        if (tableExists)
            throw new EngineRuntimeException(
                ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                null,
                ExceptionContext.PERSIST_CANT_GENERATE_TABLE_NAME,
                new Object[]{dbgDisplayName, tableName});
        
        if (logger.isModerateTraceEnabled())
            logger.traceModerate("Creating table '" + tableName + "' and index...");
        
        int columnSize = getColumnSize();
        DBStatementAlter createTableStmt = DBStatementAlter.getInstance(stmtList);
        createTableStmt.createTable(tableName);
        
        // The element column is the only non-nullable value column. The three key columns and
        // parent_id_class together form the table index, and create_date and parent_id_class allow
        // null.
        createTableStmt.addNewColumn(OWN_TABLE_PARENT_ID, DBStatementBase.DATATYPE_ID, 0, false);
        createTableStmt.addNewColumn(OWN_TABLE_PARENT_PROP_ID, DBStatementBase.DATATYPE_ID, 0, false);
        createTableStmt.addNewColumn(OWN_TABLE_ORDINAL, DBStatementBase.DATATYPE_INTEGER32, 0, false);
        createTableStmt.addNewColumn(OWN_TABLE_ELEMENT_VALUE, dataType, columnSize, false);  // Not null
        createTableStmt.addNewColumn(OWN_TABLE_CREATE_DATE, DBStatementBase.DATATYPE_DATETIME, 0, true);
        createTableStmt.addNewColumn(OWN_TABLE_PARENT_ID_CLASS, DBStatementBase.DATATYPE_ID, 0, true);

        createTableStmt.addTableIndex(true, false, OWN_TABLE_PARENT_ID +","+ OWN_TABLE_PARENT_PROP_ID+","+ OWN_TABLE_ORDINAL+","+ OWN_TABLE_PARENT_ID_CLASS );
        createTableStmt.process();
        
        // When DDL runs in a local transaction, drop the table again if the transaction fails.
        if (stmtList.getDBContext().ddlInLocalTransaction())
            TransactionListener.register(PropertyDefinitionPersister.class.getName(), null, 
                new ClassDefinitionPersister.DropTableListener(getObjectStoreId(), tableName, null));
        
        ColumnState colState = new ColumnState();
        colState.colId = Id.createId();
        colState.colName = OWN_TABLE_ELEMENT_VALUE;
        colState.colSize = columnSize;
        colState.allowsUserIndex = getDBContext().isColumnIndexable(dataType, columnSize);
        colState.tabId = Id.createId();
        colState.tabName = tableName;
        
        if (logger.isModerateTraceEnabled())
            logger.traceModerate("Inserting table and column definitions for '" + colState.tabName + "' id = " + colState.tabId + "... ");
        
        // Now make the metadata changes;
        DBStatementList tdStatements = new DBStatementList(stmtList.getDBContext());
        
        // Definition ordinals 0 to 5 follow the physical column order; element_value at 3 carries
        // the property id.
        insertTableDefinition(tdStatements, colState.tabName, colState.tabId, 2, null);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, OWN_TABLE_PARENT_ID, Id.createId(), 0, 5, null, 0, false, false);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, OWN_TABLE_PARENT_PROP_ID, Id.createId(), 1, 5, null, 0, false, false);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, OWN_TABLE_ORDINAL, Id.createId(), 2, 6, null, 0, false, false);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, colState.colName, colState.colId, 3, dataType, primaryId, colState.colSize, colState.allowsUserIndex, false);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, OWN_TABLE_CREATE_DATE, Id.createId(), 4, 3, null, 0, false, true);
        insertColumnDefinition(tdStatements, colState.tabName, colState.tabId, OWN_TABLE_PARENT_ID_CLASS, Id.createId(), 5, 5, null, 0, false, true);
        
        try {
            
            for (int j=0; j<tdStatements.size(); j++)
                tdStatements.getNextResult();
        }
        finally {
            
            tdStatements.close();
        }
        
        return colState;
    }
    
    /**
     * Checks whether the given table, or the given column of the table, exists in the database.
     * 
     * @param dbContext    context of the database to check
     * @param tableName    table to check
     * @param columnName   column to check, or null to check the table only
     * @return true if the object exists
     */
    protected static boolean databaseObjectExists(DBContext dbContext, String tableName, String columnName)
    {
        boolean exists = false;
        DBStatementSelect objExists = new DBStatementSelect(dbContext);
        if (columnName != null) {
            objExists.addToSelectList(columnName);
        }
        else {
            objExists.addToSelectList("1");
        }
        objExists.appendFromClause(objExists.getQualifiedDBObjectName(tableName));
        objExists.appendWhere("(1=2)");
        try
        {
            DBResult res = objExists.execute();
            // The WHERE clause never matches, so success only shows that the table, or the column,
            // can be named. A "does not exist" error on the table, column or object means false;
            // any other error propagates.
            res.nextRow(); // We have to do this to fully exercise the DB
            exists = true;
            if (logger.isDetailTraceEnabled())
            {
                if (columnName != null)
                    logger.traceDetail("Column '" + tableName + "." + columnName + "' already " +
                        "exists - this is most likely due to a transaction retry in which the ADD COLUMN " +
                        "had succeeded in a previous transaction.");
                else
                    logger.traceDetail("Table '" + tableName + "' already " +
                        "exists - this is most likely due to a transaction retry in which the CREATE TABLE " +
                        "had succeeded in a previous transaction.");
            }
        }
        catch (EngineRuntimeException ere)
        {
            if (!ere.getExceptionCode().equals(ExceptionCode.DB_COLUMN_DOES_NOT_EXIST) &&
                !ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST) &&
                !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST))
            {
                // Some other exception - rethrow
                throw ere;
            }
            // Condition is ok, we can continue
            exists = false;
        }
        finally
        {
            objExists.close();
        }
        return exists;
    }

    /**
     * Gets the properly initialized column size.
     * 
     * @return the column size, 0 for non-string types
     */
    private int getColumnSize()
    {
        int columnSize = 0;
        if (dataType == 8) {
            if(useLongColumn) {
                // Long string columns use a fixed size of 1073741823.
                columnSize = 1073741823;
            }
            else if (getDBContext().getAllowsAlterColumn()) {
                // If allow alter column then we'll have properly initialized maxStringSize by now
                columnSize = (maxStringSize != 0 ? maxStringSize : 64);
            }
            else {
                // Won't accept any attempt to alter a column, so just use the maximum
                columnSize = getDBContext().getMaxVarcharSize();
            }
        }
        // Non-string types return 0, which leaves column_size null in their ColumnDefinition.
        return columnSize;
    }
    
    /**
     * Return the number of column defs that represent the given table. 
     * 
     * @param tableId The id of the table
     * 
     * @return The number of column definitions in the table.
     */
    private int getColumnDefinitionCount(Id tableId)
    {
        int colCount = 0;
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.setFromClause(sql.getQualifiedDBObjectName("ColumnDefinition"));
        sql.addToSelectList("count(*)");
        sql.appendWhereClauseWithBinding("parent_id = ?", tableId);
        
        try {
            DBResult res = sql.execute();
            // An empty result counts as zero definitions.
            if (res.nextRow()) {
                colCount = res.getInt(0);
            }
        }
        finally {
            sql.close();
        }
        return colCount;
    }
    
    private String getColumnPrefix(String table)
    {
        // Get the mask from a config value.  If not set, use 0xfff which provides
        // for 3 digits of hex.  Other values to use are 0xffff and 0xfffff.
        String strHashMask = ConfigValueLookup.getValue("com.fentanix.engine.persist.columnNameHashMask", "0xFFF");
        
        Integer hashMask;
        int maskLen;
        
        try {
            hashMask = Integer.decode(strHashMask);
            if (hashMask.intValue() == 0xfff || hashMask.intValue() == 0xffff || hashMask.intValue() == 0xfffff) {
                // maskLen is taken from the text of the setting, so "0xFFF" gives 3 and "0xFFFFF"
                // gives 5. It decides how many hex digits the prefix is padded to.
                maskLen = strHashMask.length() - 2;     // Length of decoded mask; e.g. 3, 4, 5
            }
            else {
                // Just choose a default value
                logger.warn("com.fentanix.engine.persist.columnNameHashMask '" + strHashMask +
                        "' must be one of 0xFFF, 0xFFFF, 0xFFFFF.  Using '0xFFF'");
                // Any other mask value, or a string that does not decode, falls back to 0xFFF with
                // 3 digits. A bad setting therefore never stops column creation.
                hashMask = 0xfff;
                maskLen = 3;
            }
        } 
        catch (Throwable t) { // Ensure that invalid entries don't cause problems
            logger.warn("Decode of columnNameHashMask '" + strHashMask + "' failed.  Using '0xFFF'");
            hashMask = 0xfff;
            maskLen = 3;
        }
            
        // Combine the masked hashes of the property and the table.
        int primaryPart = (((primaryId.hashCode() & hashMask)
            + ((table.hashCode() & hashMask))) & hashMask);
        
        // Long string columns use 0xf as their type digit.
        int dataTypePart = ((dataType == 8) && useLongColumn ? 
                                0xf : dataType);
        // Worked example with the default mask 0xFFF: masked hashes 0x123 and 0xF00 add up to
        // 0x1023, and masking again gives primaryPart 0x023. For a String (8) the numeric part is
        // (0x023 << 4) | 8 = 0x238. A long string uses 0xf instead of 8, giving 0x23f. The last
        // hex digit therefore always encodes the data type.
        int numericPart = (primaryPart << 4) | dataTypePart;
        StringBuffer hexPart = new StringBuffer(Integer.toHexString(numericPart));
        // Pads to maskLen + 1 digits: the mask digits plus the one type digit. For example, 0x238
        // becomes "0238" and the prefix "u0238_"; with mask 0xFFFF the same value becomes "00238".
        while (hexPart.length() < maskLen + 1) // Pad with leading zeros
            hexPart.insert(0, '0');
        String columnPrefix = "u" + hexPart.toString() + "_";
        if(logger.isDetailTraceEnabled())
            logger.traceDetail("Producing column prefix for '" + table + "." + dbgDisplayName + "' of '" + columnPrefix +
                "', primaryPart=0x" + Integer.toHexString(primaryPart) + ", hashMask=0x" + Integer.toHexString(hashMask));
        return columnPrefix;
    }
    
    /**
     * Generate a name from the prefix followed by the valid characters of the lower-cased
     * symbolic name (or the debug display name if there is no symbolic name).
     * 
     * @param prefix The initial name to concatenate to the front of the name.
     * @param maxLen The maximum length of the name.
     * 
     * @return The mangled name.
     */
    private String generateName(String prefix, int maxLen)
    {
        // Try the symbolic name, and only if we don't have that, go to the display name.
        String symbolicName = getSymbolicName();
        StringBuffer tmpName = new StringBuffer(prefix);

        if (symbolicName == null) {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("getSymbolicName() returned null!  Using '" + dbgDisplayName +
                    "' for name derivation");
            // The name comes from GlobalPropertyDef when available, and from the debug name
            // otherwise. The debug name is never null after prepareChanges.
            symbolicName = dbgDisplayName;
        }
        else {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Using '" + symbolicName + "' for name derivation");
        }
        int nameLen = symbolicName.length();
        int curLen = tmpName.length();
        
        if (allowsForeignObject)
            // Need to leave room for the additional "_home" column.
            maxLen -= 5;
            
        // Build up the name from the prefix and the valid characters of the name.
        String lcSymbolicName = symbolicName.toLowerCase();
        for (int i = 0; i < nameLen; i++) {
            if (curLen >= maxLen)
                break;
            // Characters that are not valid symbolic characters are dropped, and the name is
            // lower-cased. Example: prefix "u0238_" with the symbolic name "MyProp" gives
            // "u0238_myprop".
            if (MetadataDefinitionPersister.isValidSymbolicChar(lcSymbolicName.charAt(i))) {
                tmpName.append(lcSymbolicName.charAt(i));
                curLen++;
            }
        }
      
        return tmpName.toString();
    }
    
    /**
     * Read the symbolic name of the property from its global property definition.
     * 
     * @return The symbolic name, or null if none was found.
     */
    private String getSymbolicName()
    {
        String symName = null;
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.setFromClause(sql.getQualifiedDBObjectName("GlobalPropertyDef"));
        sql.appendWhereClauseWithBinding("object_id = ?", primaryId);
        sql.addToSelectList("symbolic_name");
        try {
            DBResult res = sql.execute();
            if (res.nextRow()) {
                symName = res.getString(0);
            }
        }
        finally {
            sql.close();
        }

        return symName;
    }
    
    /**
     * Insert a row into the table definitions table.
     * @param tdStatement
     * @param tableName
     * @param tableId
     * @param tableType
     * @param prevTableId
     */
    private void insertTableDefinition(DBStatementList tdStatement, String tableName, 
            Id tableId, int tableType, Id prevTableId)
    {
        String principalName =
            CallState.getCallContext().getSecurityContext().getShortName();
        // The creator and modifier names are cut to 80 characters.
        if (principalName.length() > 80)
            principalName = principalName.substring(0, 80);
        DBStatementInsert sql = new DBStatementInsert(getDBContext());
        sql.setTableName("TableDefinition");
        sql.addInsertValue("object_id", tableId);
        sql.addInsertValue("object_class_id", Constants.Class_TableDefinition);
        
        Id securityId = getTableSecurityId(tableType);
        sql.addInsertValue("security_id", securityId);
        // New tables start at epoch 0. bumpTableEpoch raises the epoch on each later column
        // change.
        sql.addInsertValue("epoch_id", Integer.valueOf(0));
        
        Timestamp now = new Timestamp(System.currentTimeMillis());
        sql.addInsertValue("creator", principalName);
        sql.addInsertValue("create_date", now);
        sql.addInsertValue("modify_user", principalName);
        sql.addInsertValue("modify_date", now);
        
        sql.addInsertValue("table_name", tableName);
        sql.addInsertValue("table_type", Integer.valueOf(tableType));
        tdStatement.addStatement(sql);
        
        // Finally, if we have an overflow table then we need to create the reference
        // on the preceding table.
        if (tableType == 4 && (prevTableId != null))
        {
            // Links the overflow chain: the preceding table's row points to the new table. Only
            // type 4 tables with a known predecessor get this update.
            DBStatementUpdate sqlUpdate = new DBStatementUpdate(getDBContext());
            sqlUpdate.setTableName("TableDefinition");
            sqlUpdate.addInsertOrUpdateValue("overflow_table_id", tableId);
            sqlUpdate.appendWhereClauseWithBinding("object_id = ?", prevTableId);
            tdStatement.addStatement(sqlUpdate);
        }
    }
    
    /**
     * Get the security id for the given table.
     * 
     * @param tableType
     * @return the security id
     */
    private Id getTableSecurityId(int tableType)
    {
        Id classId = Constants.Class_TableDefinition;
        Id objId=null;
        // An own table (type 2) takes its security from the shared list table of the same data
        // type. Any other table takes the security of the class's reference table. Object (7) has
        // no list table here, but assignTableAndColumn already refuses own tables for objects.
        if (tableType == 2) {
            switch (dataType) {
            case 1:
                objId = Constants.fnTable_ListOfBinary;
                break;
            case 8:
                objId = Constants.fnTable_ListOfString;
                break;
            case 2:
                objId = Constants.fnTable_ListOfBoolean;
                break;
            case 6:
                objId = Constants.fnTable_ListOfInteger32;
                break;
            case 4:
                objId = Constants.fnTable_ListOfFloat64;
                break;
            case 5:
                objId = Constants.fnTable_ListOfId;
                break;
            case 3:
                objId = Constants.fnTable_ListOfDateTime;
                break;
            default:
                break;
            }
        }
        else
            objId = cdp.referenceTD.get_Id();
        
        // Ok, so now let's construct the compact id.
        CompactObjectId coid = 
            new CompactObjectId(
                    objId,
                    classId,
                    getObjectStoreId());
        // The security descriptor is looked up without propagation, then found or created in the
        // database, and its id is stored on the table row.
        AccessManager am =
            SecurityServer.getObjectSecurity(coid,
                SecurityPropagation.PROPAGATION_NONE);
        
        SDCacheEntry sdce =
            SecurityServer.findOrCreateSD(
                    getDBContext(),
                    new SecurityDescriptor(am.getSecurityDescriptor()));
        return sdce.getSecurityId();
    }
    
    /**
     * Insert a row into the column definitions table.
     * @param cdStatement
     * @param tableName
     * @param tableId
     * @param columnName
     * @param colId
     * @param ordinal
     * @param type
     * @param propertyId
     * @param columnSize
     * @param allowsUserIndex
     * @param allowsNull
     */
    private void insertColumnDefinition(DBStatementList cdStatement, String tableName, 
            Id tableId, String columnName, Id colId, int ordinal, int type, 
            Id propertyId, int columnSize, boolean allowsUserIndex, boolean allowsNull)
    {
        DBStatementInsert sql = new DBStatementInsert(getDBContext());
        sql.setTableName("ColumnDefinition");
        sql.addInsertValue("object_id", colId);
        sql.addInsertValue("object_class_id", Constants.Class_ColumnDefinition);
        sql.addInsertValue("parent_id", tableId);
        sql.addInsertValue("parent_prop_id", Constants.Prop_ColumnDefinitions);
        sql.addInsertValue("ordinal", Integer.valueOf(ordinal));
        sql.addInsertValue("dbg_table_name", tableName);
        sql.addInsertValue("column_name", columnName);
        sql.addInsertValue("column_datatype", Integer.valueOf(type));
        sql.addInsertValue("allows_null_bool", Boolean.valueOf(allowsNull));
        sql.addInsertValue("allows_user_index", Boolean.valueOf(allowsUserIndex));
        sql.addInsertValue("is_system_owned", Boolean.valueOf(false)); // User owned bit
        // Columns without a property, such as the fixed columns of own tables, store their own
        // column id as prop_id.
        sql.addInsertValue("prop_id", propertyId != null ? propertyId : colId);
        // Without a size the column stays null.
        if (columnSize > 0)
            sql.addInsertValue("column_size", Integer.valueOf(columnSize));
        cdStatement.addStatement(sql);
    }

    /**
     * Resize the given column
     */
    private void resizeColumn(ColumnState colState)
    {
        // Only called when the new maximum is larger than the current size, so columns only grow.
        // The definition row, the table epoch and the physical column are all changed in the same
        // statement list.
        DBStatementUpdate updateSql = new DBStatementUpdate(getDBContext());
        updateSql.setTableName("ColumnDefinition");
        updateSql.addInsertOrUpdateValue("column_size", Integer.valueOf(maxStringSize));
        updateSql.appendWhereClauseWithBinding("object_id = ?", colState.colId);
        stmtList.addStatement(updateSql);
        
        bumpTableEpoch(colState.tabId);
        
        if (logger.isModerateTraceEnabled())
            logger.traceModerate("Re-sizing column '" + colState.tabName + "." +
                colState.colName + "'.  New size = " +
                maxStringSize);
        
        DBStatementAlter alterSql = DBStatementAlter.getInstance(stmtList);
        alterSql.setTableName(colState.tabName);
        alterSql.addModifyColumn(colState.colName, dataType, maxStringSize);
        alterSql.process();        
    }

    /**
     * Get the column state from the given column id.  Use either a column id,
     * or a table id and the property id.
     * 
     * @param cid The column id, or null, to indicate that <code>tid</code> and <code>primaryId</code>
     *            should be used.
     * @param tid The table id.
     * 
     * @return The column state, or null if they weren't found.
     */
    private ColumnState getColumnState(Id cid, Id tid)
    {
        boolean found = false;
        EngineRuntimeException savedEx = null;
        ColumnState colState = null;
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        if (cid != null) {
            sql.addToSelectList("object_id, parent_id, column_name, column_size, is_single_indexed, dbg_table_name, ordinal, allows_user_index");
            sql.setFromClause(sql.getQualifiedDBObjectName("ColumnDefinition"));
            sql.appendWhereClauseWithBinding("object_id = ?", cid);
        }
        else {
            // Look the column up by table and property, or for multi-valued
            // tables by property alone.
            sql.addToSelectList("object_id, parent_id, column_name, column_size, is_single_indexed, dbg_table_name, ordinal, allows_user_index");
            sql.setFromClause(sql.getQualifiedDBObjectName("ColumnDefinition"));
            if (persistenceType != 2) {
                sql.appendWhereClauseWithBinding("parent_id = ?", tid);
                sql.appendWhereClauseWithBinding("prop_id = ?", primaryId);
                // For a single-column property the first match on table and property is enough.
                sql.setTopN(1);
            }
            else {
                sql.appendWhereClauseWithBinding("prop_id = ?", primaryId);
            }
        }
        
        try {
            
            DBResult res = sql.execute();
            while (!found && res.nextRow()) {
                // For own tables the lookup is by property alone, and only the element_value
                // column identifies the table. Other columns of that table, such as parent_id, are
                // skipped.
                if ((cid == null) && (persistenceType == 2)) {
                    // Only the value column of the multi-valued table counts.
                    String columnName = res.getString(2);
                    if ((columnName != null) && columnName.equalsIgnoreCase(OWN_TABLE_ELEMENT_VALUE))
                        found = true;
                }
                else
                    found = true;
            }
            
            if (found) {
                // A lookup by column id must land on the expected table; a mismatch is treated as
                // inconsistent metadata.
                if ((cid != null) && (tid != null) && (!tid.equals(res.getId(1)))) {
                    throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        null,
                        ExceptionContext.PERSIST_COLUMN_ENTRY_UNKNOWN_TABLE,
                        null);
                }
                
                colState = new ColumnState();
                colState.colId = res.getId(0);
                colState.colName = res.getString(2);
                colState.colSize = res.getInt(3);
                colState.isSingleIndexed = res.getBoolean(4);
                colState.tabId = res.getId(1);
                colState.tabName = res.getString(5);
                colState.ordinal = res.getInt(6);
                colState.allowsUserIndex = res.getBoolean(7);
            }
        }
        catch (EngineRuntimeException ex)
        {
            savedEx = ex;
        }
        finally {
            sql.close();
            // Any query failure is held until the statement is closed, then rethrown unchanged.
            if (savedEx != null)
                throw savedEx;
        }
        return colState;
    }
    
    /**
     * If the column allows for update, then grow it to the new maximum string size.
     */
    private void updateColumn()
    {
        // Only alterable, non-system-owned, single-valued string columns and own-table lists
        // (PersistenceType 2, cardinality 2) are considered. For non-strings maxStringSize stays 0
        // after reset(), so their columns are never resized.
        if ( (  (getDBContext().getAllowsAlterColumn()) &&
                (!isSystemOwned) &&
                (dataType == 8) &&
                (persistenceType == 1) &&
                (cardinality == 0)    ) ||
             (  (persistenceType == 2) && 
                (cardinality == 2)    ) )
        {
            ColumnState colState;
            if ((colState = getColumnState(columnId, tableId)) != null) {
                if (colState.colSize < this.maxStringSize) {
                    resizeColumn(colState);
                }
            }
            else {
                // A missing ColumnDefinition is logged and the resize is skipped; the update
                // itself continues.
                logger.error("Inconsistent State: No ColumnDefinition found for property: " + dbgDisplayName + ", PrimaryId: " + primaryId + ", ColumnId:" + columnId + " - potential resize operation to " + this.maxStringSize + " will be skipped!");
            }
        }
    }
    
    /**
     * Delete the property storage.
     */
    private void deletePropertyStorage()
    {
        // Only storage owned by a single property is dropped: an own column (PersistenceType 1,
        // single-valued) or an own table (PersistenceType 2, cardinality 2). Shared list tables
        // and system-owned properties are never touched.
        if (!isSystemOwned &&
                ((persistenceType == 1 && cardinality == 0) ||
                 (persistenceType == 2 && cardinality == 2)))
        {
            // Only drop the storage if no other property definition uses the column.
            ColumnState colState;
            // Without a matching definition nothing is dropped.
            if ((colState = getColumnState(columnId, tableId)) != null) {
                DBInBindingList inBindings = new DBInBindingList();
                inBindings.add(colState.colId);               // column_id
                String strWhereClause;
                // The storage is dropped only if no other property definition uses the same
                // column. When this object has no id, every definition on this class is excluded
                // instead.
                if (pdiObj.getObjectId() != null) {
                    strWhereClause = "column_id = ? AND object_id <> ?";
                    inBindings.add(pdiObj.getObjectId());     // object_id not ourself
                }
                else {
                    strWhereClause = "column_id = ? AND parent_id <> ?";
                    inBindings.add(cdp.obj.getObjectId());    // not our class
                }
                if (!checkExists("PropertyDefinition", strWhereClause, inBindings)) {
                    if (persistenceType == 1) {
                        dropColumn(colState);
                    }
                    else {
                        dropTable(colState);                    
                    }
                }
            }
        }
    }
        
    /**
     * Drop the column of a deleted PropertyDefinition, together with any indexes that
     * use it, and remove its ColumnDefinition.
     * <p>
     * Properties allowing foreign objects also lose their extra "_home" column.
     * 
     * @param colState the ColumnDefinition corresponding to the deleted PropertyDefinition
     */
    private void dropColumn(ColumnState colState)
    {
        if (getDBContext().getAllowDeleteColumn())
        {
            // Indexes using the column, and their definitions, are dropped before the column
            // itself.
            List<String> indexNames = getAffectedIndexes(colState.colName);
            for (int i=0; i<indexNames.size(); i++) {
                String indexName = indexNames.get(i);
                
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("Droping index '" + indexName + "' that uses column '" + 
                            colState.tabName + "." + colState.colName + "'");
                }
                DBStatementAlter alterSql = DBStatementAlter.getInstance(stmtList);
                alterSql.setTableName(colState.tabName);
                alterSql.dropIndex(indexName);
                alterSql.process();
                
                IndexDefinitionPersister.dropIndexDefinition(stmtList.getDBContext(), indexName, colState.tabId);
            }
            
            if (logger.isModerateTraceEnabled())
                logger.traceModerate("Droping column '" + colState.tabName + "." + colState.colName + "'");

            DBStatementAlter alterSql = DBStatementAlter.getInstance(stmtList);
            alterSql.setTableName(colState.tabName);
            alterSql.addDropColumn(colState.colName);
            // The "_home" column is dropped in the same ALTER as the main column.
            if (allowsForeignObject) {
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("Droping column '" + 
                            colState.tabName + "." + colState.colName + "_home'");
                }
                
                // Drop the "_home" column as well
                alterSql.addDropColumn(colState.colName + "_home");
            }
            alterSql.process();
        }

        // The metadata is always updated, even if the physical column stays.
        DBStatementUpdate updateSql = new DBStatementUpdate(getDBContext());
        updateSql.setTableName("ColumnDefinition");
        // Later column definitions are moved down by one ordinal, or by two when a "_home" column
        // is also removed. The metadata changes even when the database does not allow dropping the
        // physical column.
        updateSql.appendWhereClauseWithBinding("parent_id = ?", colState.tabId);
        updateSql.appendWhereClauseWithBinding("ordinal > ?", Integer.valueOf(colState.ordinal));

        DBStatementDelete deleteSql = new DBStatementDelete(getDBContext());
        deleteSql.setTableName("ColumnDefinition");
        deleteSql.appendWhereClauseWithBinding("object_id = ?", colState.colId);
        this.stmtList.addStatement(deleteSql);
        
        if (allowsForeignObject) {
            // Also remove the definition of the "_home" column.
            DBStatementDelete deleteSql2 = new DBStatementDelete(getDBContext());
            deleteSql2.setTableName("ColumnDefinition");
            deleteSql2.appendWhereClauseWithBinding("parent_id = ?" +
                    " AND " + "column_name" + " = '" + colState.colName + "_home'", colState.tabId);
            this.stmtList.addStatement(deleteSql2);
            updateSql.appendUpdateClause("ordinal = ordinal - 2");
        }
        else
            updateSql.appendUpdateClause("ordinal = ordinal - 1");
        stmtList.addStatement(updateSql);        
    }
    
    /**
     * Return the indexes affected by <code>columnName</code>.
     * 
     * @param columnName The name of the column
     * 
     * @return The list of indexes, if any, using that column.  Otherwise, an empty list is returned.
     */
    private List<String> getAffectedIndexes(String columnName)
    {
        ArrayList<String> indexNames = new ArrayList<String>();
        DBStatementSelect stmt = new DBStatementSelect(getDBContext());
        try
        {
            stmt.addToSelectList("d.index_name");
            stmt.setFromClause(
                        stmt.getQualifiedDBObjectName("IndexedColumn")
                        + " c INNER JOIN "
                        + stmt.getQualifiedDBObjectName("IndexDefinition")
                        + " d ON c.parent_id = d.object_id");
            stmt.appendWhereClauseWithBinding("LOWER(c.column_name) = ?", columnName.toLowerCase());
            DBResult result = stmt.execute();
            while (result.nextRow())
            {
                String indexName = result.getString(0);
                indexNames.add(indexName);
            }
        }
        finally
        {
            stmt.close();
        }
        return indexNames;
    }
        
    /**
     * Drop the entire table represented by the given column state.
     * 
     * @param colState
     */
    private void dropTable(ColumnState colState)
    {
        if (logger.isModerateTraceEnabled())
            logger.traceModerate("Droping table '" + colState.tabName + "'");
        
        // Remove the metadata of the table
        DBStatementDelete delColumnDefs = new DBStatementDelete(getDBContext());
        delColumnDefs.setTableName("ColumnDefinition");
        delColumnDefs.appendWhereClauseWithBinding("parent_id = ?", colState.tabId);
        stmtList.addStatement(delColumnDefs);
        // The metadata rows go into this statement list. The physical table is only dropped by the
        // listener once the transaction completes.
        DBStatementDelete delTableDef = new DBStatementDelete(getDBContext());
        delTableDef.setTableName("TableDefinition");
        delTableDef.appendWhereClauseWithBinding("object_id = ?", colState.tabId);        
        stmtList.addStatement(delTableDef);
        
        // Register a listener that drops the physical table once the transaction completes.
        TransactionListener.register(PropertyDefinitionPersister.class.getName(), 
                new ClassDefinitionPersister.DropTableListener(getObjectStoreId(), colState.tabName, null), null);
    }
    
    /**
     * Adds the new PropertyDefinition as an inherited property to all subclasses.
     */
    private void propagateAddition()
    {
        cdp.loadSubclassDefinitions();
        int numSubclasses = cdp.getNumSubclassDefinitions();
        if (numSubclasses > 0)
        {
            // The same position is used for every subclass, clamped to the size of each subclass
            // list.
            int newOrdinal = this.currentChange.getNewIndex();
            for (int i=0; i<numSubclasses; i++)
            {
                ClassDefinitionImpl cd = cdp.getSubclassDefinition(i);
                PropertyDefinitionImpl newPD =
                    cdp.initAsInherited(pdiObj, cd.get_Id());

                // Example: for a superclass position of 5 and a subclass with 3 properties, the
                // new inherited property is appended at index 3.
                int elementCount = cd.get_PropertyDefinitions().size();

                // Insert at the superclass position, or at the end if the subclass has fewer properties.
                cd.get_PropertyDefinitions().add(Math.min(newOrdinal, elementCount), newPD);
                if(logger.isModerateTraceEnabled())
                    logger.traceModerate("Propagating addition of inherited property to class '" +
                        cd.get_SymbolicName() +
                        "', ordinal=" + Math.min(newOrdinal, elementCount) +
                        ", isInherited=" + newPD.getInheritedBool());
            }
        }
    }
    
    /**
     * Turns the inherited copies of the deleted PropertyDefinition in all subclasses
     * into non-inherited properties and moves them after the protected properties.
     */
    private void propagateDeletion()
    {
        cdp.loadSubclassDefinitions();
        for (int i=0; i<cdp.getNumSubclassDefinitions(); i++)
        {
            ClassDefinitionImpl cd = cdp.getSubclassDefinition(i);
            
            // Find the inherited PD on this class
            int[] ordinal = new int[1];
            PropertyDefinitionImpl deletedPD = findProperty(cd, primaryId, ordinal);
            if(deletedPD != null)
            {
                int elementCount = cd.get_PropertyDefinitions().size();
                // The position is computed before the removal. Example: with 4 protected
                // properties and 10 in total, the formerly inherited property moves to index 3.
                // With only 2 in total it moves to index 1.
                int newPos = Math.min(
                        cd.get_ProtectedPropertyCount().intValue(), elementCount) - 1;
                // The subclass copy becomes a normal property of the subclass instead of being
                // removed with the superclass property.
                setAntecedentDeleted(deletedPD);
                
                int curPos = ordinal[0];
                cd.get_PropertyDefinitions().remove(curPos);
                cd.get_PropertyDefinitions().add(newPos, deletedPD);
                if (logger.isModerateTraceEnabled())
                logger.traceModerate("Promoting deleted (inherited) property on class " +
                    cd.get_SymbolicName() +
                    " from position " + curPos +
                    " to " + newPos);
            }
            else
                logger.error("propagateDeletion: Missing inherited property " + 
                        "SubClass:" + cd.get_SymbolicName() + ", PropPrimaryId:" + primaryId.toString() + " - continuing");
        }
    }
    
    /**
     * Applies the update of the PropertyDefinition to the inherited copies in all
     * subclasses, including moving them to the new position.
     */
    private void propagateUpdates()
    {
        cdp.loadSubclassDefinitions();
        int numSubclasses = cdp.getNumSubclassDefinitions();
        if (numSubclasses > 0)
        {
            int newOrdinal = currentChange.getNewIndex();
            int loadOrdinal = currentChange.getOrigIndex();
            for (int i=0; i<numSubclasses; i++)
            {
                ClassDefinitionImpl cd = cdp.getSubclassDefinition(i);
                
                // Find the inherited PD on this class
                int[] ordinal = new int[1];
                PropertyDefinitionImpl updatedPD = findProperty(cd, primaryId, ordinal);
                if (updatedPD != null)
                {
                    if (newOrdinal != ordinal[0])
                    {
                        if (logger.isModerateTraceEnabled())
                            logger.traceModerate("Moving property on class " +
                                cd.get_SymbolicName() +
                                " from current position " + ordinal[0] + 
                                "(" + loadOrdinal + ")" +
                                " to " + newOrdinal);
                        PropertyDefinitionList pdl = cd.get_PropertyDefinitions();
                        int delPos = ordinal[0];
                        pdl.remove(delPos);
                        // The size is taken after the removal, so a target position past the end
                        // appends. Example: moving from index 2 to 9 in a list of 6 inserts at 5.
                        int elementCount = pdl.size();
                        int insertPos = Math.min(newOrdinal, elementCount);
                        pdl.add(insertPos, updatedPD);
                        
                        // Move non-inherited properties passed over behind the moved property
                        for (int j=delPos; j<insertPos; j++)
                        {
                            // Only a move to a higher index runs this loop. Any non-inherited
                            // property that the moved property passed over is put back after it.
                            PropertyDefinitionImpl pd = (PropertyDefinitionImpl) pdl.get(j);
                            if (!pd.getInheritedBool())
                            {
                                if (logger.isModerateTraceEnabled())
                                    logger.traceModerate("Adjusting non-inherited property on class " +
                                        cd.get_SymbolicName() +
                                        " from current position " + j + 
                                        " to " + insertPos);
                                pdl.remove(j);
                                pdl.add(insertPos, pd);
                            }
                        }
                    }
                    // Constraint and alias changes are pushed to every subclass copy that was
                    // found, whether or not its position changed.
                    propagatePropertyUpdates(updatedPD);
                    propagateAliasUpdates(updatedPD);
                }
                else {
                    // A subclass without the inherited copy is logged and skipped, so the update
                    // still completes for the other subclasses.
                    logger.error("propagateUpdates: Missing inherited property " + 
                            "SubClass:" + cd.get_SymbolicName() + ", PropPrimaryId:" + primaryId.toString() + " - continuing");
                }
            }
        }
    }
    
    /**
     * Propagate updates to this PropertyDefinition to a corresponding inherited property
     * in a subclass.
     * 
     * @param subPD The inherited property in the subclass.
     */
    private void propagatePropertyUpdates(PropertyDefinitionImpl subPD)
    {
        // Settability is propagated as a minimum compared as Integer32 (6), so a subclass keeps
        // any settability at or above the new superclass value.
        propagateMinimumUpdate(subPD, "Settability", 6);
        propagateBooleanUpdate(subPD, "IsValueRequired");
        switch (dataType)
        {
            case 6: // Integer32
                propagateMaximumUpdate(
                    subPD, "PropertyMaximumInteger32", 6);
                propagateMinimumUpdate(
                    subPD, "PropertyMinimumInteger32", 6);
                break;
            case 4: // Float64
                propagateMaximumUpdate(
                    subPD, "PropertyMaximumFloat64", 4);
                propagateMinimumUpdate(
                    subPD, "PropertyMinimumFloat64", 4);
                break;
            case 8: // String
                // String and binary length limits are compared as Integer32 (6), not as the
                // property's own data type.
                propagateMaximumUpdate(
                    subPD, "MaximumLengthString", 6);
                break;
            case 1: // Binary
                propagateMaximumUpdate(
                    subPD, "MaximumLengthBinary", 6);
                break;
            case 3: // DateTime
                propagateMaximumUpdate(
                    subPD, "PropertyMaximumDateTime", 3);
                propagateMinimumUpdate(
                    subPD, "PropertyMinimumDateTime", 3);
                break;
            default:
                // No constraints possible here.
                break;
        }
        // A cleared AuditAs is put as an explicit null, so the subclass copy loses its value too.
        PropertyImpl superProp = (PropertyImpl) obj.getDirtyProperty("AuditAs");
        if (superProp != null)
        {
            // Last, do the audit property.  A null value is cleared explicitly.
            if (superProp.getInstanceValue() == null)
                subPD.getProperties().putValue(
                        "AuditAs",
                        (EngineObjectImpl)null,
                        superProp.getPropertyAccess());
            else
                subPD.getProperties().putObjectValue(
                        "AuditAs", 
                        superProp.getInstanceValue());
        }
        // SecurityProxyType is copied to the subclass as is, whether or not the subclass had a
        // value.
        superProp = (PropertyImpl) obj.getDirtyProperty("SecurityProxyType");
        if (superProp != null) {
            subPD.getProperties().putObjectValue(
                    "SecurityProxyType",
                    superProp.getInstanceValue());
        }
    }

    /**
     * Check and update the given boolean property in the inherited property if needed.
     * 
     * @param subPD The inherited property in the subclass.
     * @param propertyName The property to check.
     */
    private void propagateBooleanUpdate(PropertyDefinitionImpl subPD, String propertyName)
    {
        Property superProp = obj.getDirtyPropertyWithValueSet(propertyName);
        if (superProp != null)
        {
            // Only a change to true is pushed down. A superclass turning the flag off leaves
            // subclasses that already require a value untouched.
            if (superProp.getBooleanValue())
            {
                boolean setProperty = true;
                if (subPD.getProperties().isPropertyPresent(propertyName))
                {
                    // Property exists in subclass, so check its value.
                    Property subProp = subPD.getProperties().get(propertyName);
                    if (subProp != null && subProp.getBooleanValue())
                        // Already set in the subclass.
                        setProperty = false;
                }
                if (setProperty)
                    subPD.getProperties().putValue(propertyName, Boolean.valueOf(true));
            }
        }        
    }

    /**
     * Check and update the given minimum property in the inherited property if needed.
     * 
     * @param subPD The inherited property in the subclass.
     * @param propertyName The property to check.
     * @param type The type of inherited property.
     */
    private void propagateMinimumUpdate(PropertyDefinitionImpl subPD, String propertyName, int type)
    {
        Property superProp = obj.getDirtyPropertyWithValueSet(propertyName);
        if (superProp != null)
        {
            boolean setProperty = true;
            if (subPD.getProperties().isPropertyPresent(propertyName))
            {
                Property subProp = subPD.getProperties().get(propertyName);
                // The subclass keeps its own minimum when it is set and already at least the new
                // superclass minimum. Otherwise the superclass value is copied. The subclass
                // therefore never ends up below the superclass, which verifyConstrainedMinimum
                // also requires.
                if (subProp != null && subProp.getState().equals(PropertyState.VALUE) &&
                    (PropertyTemplatePersister.compareValues(type, superProp, subProp) <= 0))
                    setProperty = false;
            }
            if (setProperty)
                subPD.getProperties().putObjectValue(propertyName, superProp.getObjectValue());
        }
    }

    /**
     * Check and update the given maximum property in the inherited property if needed.
     * 
     * @param subPD The inherited property in the subclass.
     * @param propertyName The property to check.
     * @param type The type of inherited property.
     */
    private void propagateMaximumUpdate(PropertyDefinitionImpl subPD, String propertyName, int type)
    {
        Property superProp = obj.getDirtyPropertyWithValueSet(propertyName);
        if (superProp != null)
        {
            boolean setProperty = true;
            if (subPD.getProperties().isPropertyPresent(propertyName))
            {
                Property subProp = subPD.getProperties().get(propertyName);
                // The subclass keeps its own maximum when it is set and strictly below the new
                // superclass maximum. Otherwise it takes the superclass value. The subclass
                // therefore never ends up above the superclass, which verifyConstrainedMaximum
                // also requires.
                if (subProp != null && (subProp.getState().equals(PropertyState.VALUE)) &&
                    (PropertyTemplatePersister.compareValues(type, superProp, subProp) > 0))
                    setProperty = false;
            }
            if (setProperty)
                subPD.getProperties().putObjectValue(propertyName, superProp.getObjectValue());
        }
    }
    
    /**
     * Check and update the alias id set in the inherited property if needed.
     * The super alias ids are merged into an existing subclass list, or the
     * whole list is copied.
     * 
     * @param subPD The inherited property in the subclass.
     */
    private void propagateAliasUpdates(PropertyDefinitionImpl subPD)
    {
        Property superProp = obj.getDirtyPropertyWithValueSet("AliasIds");
        if (superProp != null)
        {
            boolean setProperty = true;
            if (subPD.getProperties().isPropertyPresent("AliasIds"))
            {
                Property subProp = subPD.getProperties().get("AliasIds");
                if (subProp != null && (subProp.getState().equals(PropertyState.VALUE)))
                {
                    // An existing subclass alias list only gains the superclass aliases it lacks;
                    // nothing is removed from it. Without a subclass value the superclass list is
                    // copied whole.
                    setProperty = false;
                    // Merge the sets
                    IdList superList = superProp.getIdListValue();
                    IdList subList = subProp.getIdListValue();
                    for (int i=0; i<superList.size(); i++)
                    {
                        if (!subList.contains(superList.get(i)))
                            subList.add(superList.get(i));
                    }
                }
            }
            if (setProperty)
                subPD.getProperties().putObjectValue("AliasIds", superProp.getObjectValue());
        }
    }
    
    /**
     * Find the property definition object that has a primary id that matches <code>id</code>.
     * 
     * @param cd The class object to be searched.
     * @param id The property id to search for.
     * @param ordinal Returns the ordinal position of the property, or null if its unwanted.
     * 
     * @return The property object found, or <code>null</code> if none was found.
     */
    private PropertyDefinitionImpl findProperty(ClassDefinition cd, Id id, int[] ordinal)
    {
        PropertyDefinitionImpl foundPd = null;
        PropertyDefinitionList pdl = cd.get_PropertyDefinitions();
        for (int i=0; i<pdl.size(); i++)
        {
            PropertyDefinitionImpl pd = (PropertyDefinitionImpl) pdl.get(i);
            // Returns the first match; the ordinal array is written only when one is found.
            if (pd.get_PrimaryId().equals(id))
            {
                foundPd = pd;
                if(ordinal != null)
                    ordinal[0] = i;
                break;
            }
        }
        return foundPd;
    }
    
    /**
     * The inherited property has been deleted in the superclass, so mark it
     * as no longer inherited.
     * 
     * @param pdi the formerly inherited property
     */
    private void setAntecedentDeleted(PropertyDefinitionImpl pdi)
    {
        // The flag is only changed on the object in memory; the caller then moves it within the
        // subclass list.
        pdi.setInheritedBool(false);
    }
    
    /**
     * Increment the epoch id of the given table by 1.
     * 
     * @param tableId The id of the table to increment.
     */
    private void bumpTableEpoch(Id tableId)
    {
        DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
        update.setTableName("TableDefinition");
        // The increment is queued on stmtList with the other changes rather than run at once.
        update.appendUpdateClause("epoch_id = epoch_id + 1");
        update.appendWhereClauseWithBinding("object_id = ?", tableId);
        stmtList.addStatement(update);
    }
    
    /**
     * Called to add value for property in update statement (insert).
     * 
     * @param  pi The property info of the property to add.
     * @param  sql The DB statement to add value to.
     * @param  columnName The DB column name to set the property value to.
     * @param  inBindingValue The value to set the DB column to.
     * @param  isSharedColumn true if a shared persistence column.
     */
    @Override
    protected void addValueToStatement(
        PropertyInfo pi,
        DBStatementUpdateOrInsert sql,
        String columnName,
        Object inBindingValue,
        boolean isSharedColumn)
    {
        // A default longer than the maximum varchar size goes to long_default_string. Both columns
        // are always written, so switching between them clears the old one.
        if (pi.getPrimaryId().equals(Constants.Prop_PropertyDefaultString)) {
            // Check the DEFAULT_STRING to see if we need to set into the default_string or the
            // long_default_string
            String defaultValue = (String)inBindingValue;
            if(defaultValue != null &&
                    defaultValue.length() > ((DBStatementBase)sql).getDBContext().getMaxVarcharSize()) {
                //longer than max varchar so set it into the long_default_string column
                sql.addInsertOrUpdateValue("long_default_string", inBindingValue, isSharedColumn);
                sql.addInsertOrUpdateValue("default_string", null, isSharedColumn);
            }
            else {
                sql.addInsertOrUpdateValue("long_default_string", null, isSharedColumn);
                sql.addInsertOrUpdateValue("default_string", inBindingValue, isSharedColumn);
            }
        }
        else {
            // All other properties are stored through the base class.
            super.addValueToStatement(pi, sql, columnName, inBindingValue, isSharedColumn);
        }
    }
}
