package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.AuditDefinition;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.admin.ColumnDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.ReplicableClassDefinition;
import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.fentanix.api.collection.ColumnDefinitionList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalAlias;
import com.fentanix.api.replication.ExternalClassAlias;
import com.fentanix.api.replication.ExternalPropertyAlias;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.AuditDefinitionImpl;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.CmChangePreprocessorDefinitionImpl;
import com.fentanix.apiimpl.core.CmTextIndexingPreprocessorDefinitionImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EventClassDefinitionImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyDefinitionBinaryImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionBooleanImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionDateTimeImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionFloat64Impl;
import com.fentanix.apiimpl.core.PropertyDefinitionIdImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionInteger32Impl;
import com.fentanix.apiimpl.core.PropertyDefinitionObjectImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionStringImpl;
import com.fentanix.apiimpl.core.PropertyTemplateImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.TableDefinitionImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.preprocessor.IndexPreprocessorUtil;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.replication.ProviderSession;
import com.fentanix.engine.replication.ReplicationJournalWriter;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.PropertyDefinitionRetriever;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PropertyMerge;

import java.io.Serializable;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Persister for ClassDefinition objects, including their dependent PropertyDefinitions and custom TableDefinitions.
 */
public class ClassDefinitionPersister extends MetadataDefinitionPersister
{
    /**
     * Read once when the class loads, defaulting to false. When true,
     * prepareLocalPropertyDefinitions also tracks inserted inherited property definitions, checks
     * new symbolic names on update against the class's in-memory property list instead of calling
     * validateSymbolicPropertyName, and reports duplicates with the hierarchy-specific error
     * context.
     */
    private static final boolean allowFamilyDuplicateNames =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowFamilyDuplicateNames",
                                            false);

    /**
     * Used for detail traces of moved and removed entries and for the warning when the rollback
     * listener for a new custom table can't be registered.
     */
    private static final Logger logger = Logger.getLogger(ClassDefinitionPersister.class, SubSystem.Engine);

    /**
     * Static, so it is shared by every persister instance; createCustomTable creates it lazily,
     * and createCustomTableDefinition and setTableAndColumnIds read it and rely on it being
     * non-null by then.
     */
    private static TableMetadata tableData = null;  /* used for custom table creation */

    /**
     * On create this is the superclass, loaded by getSuperClassDefinition; on update and delete it
     * is the preloaded stored copy of the class being changed. Most checks compare the request
     * against it.
     */
    protected ClassDefinitionImpl referenceCD = null;  /* superclass or copy of inherited CD. */
    /**
     * False for new classes; on update and delete copied from the stored class. When true, the
     * symbolic name and alias checks are skipped and deletion is refused.
     */
    private boolean isSystemOwned = false;
    /**
     * Number of statements that the dependent persisters and this class appended to stmtList after
     * super.preExecuteChange; postExecuteChange calls getNextResult exactly that many times so the
     * results stay aligned with the statements.
     */
    private int dependentStmts = 0;
    /**
     * Set in prepareChanges when the PropertyDefinitions property is dirty; it gates the property
     * list checks, template initialization, the merging of superclass slots and the superCD lookup
     * on update.
     */
    private boolean hasModifiedProps = false;
    /**
     * Count of leading property definitions that belong to the superclass: on create the
     * superclass's whole list size, otherwise the stored ProtectedPropertyCount. Non-inherited
     * inserts and moves to an index below it are rejected.
     */
    private int protectedSlots = 0;
    /**
     * Written to root_class_id on insert. Normally the reference class's root, but set to this
     * class's own id when prepareChanges creates a custom table for it.
     */
    private Id rootClassId = null;
    /**
     * Together with numSubclasses and subclasses, filled lazily by loadSubclassDefinitions; on
     * create they are never loaded and numSubclasses stays 0.
     */
    private boolean subclassesLoaded = false;
    private int numSubclasses = 0;
    private ArrayList subclasses = null;
    /**
     * On create, the id of the superclass, taken either from the SuperclassDefinition reference or
     * from the object id the request arrived with.
     */
    private Id superclassId = null;
    /**
     * Security descriptor for new instances of the class, built by preChangeDefaultSecurity only
     * when something sets or changes it; when non-null the insert and update builders store its
     * security id in default_instance_security_id.
     */
    private SecurityDescriptor defaultInstanceSD = null;
    /**
     * Starts from the superclass on create, then prepareChanges overwrites it with the request's
     * IsCBREnabled value; verifyPropertyDefinitions compares it with the reference class to detect
     * CBR being switched on.
     */
    protected boolean isCBREnabled = false;
    /**
     * The direct superclass. getSuperClassDefinition assigns it as a side effect, so on create it
     * is the same object as referenceCD; on update prepareChanges resolves it from the stored
     * SuperclassDefinition, and only when property definitions changed.
     */
    protected ClassDefinitionImpl superCD = null ;  /* the superclass CD */

    /**
     * Table definition of the class: inherited from the reference class, freshly created for
     * subclasses of an abstract base class, or fetched during delete; its name and id drive the
     * instance check, the property name check and the custom table cleanup.
     */
    protected TableDefinition referenceTD;
    protected ArrayList<FilterParameters> filterParamList = new ArrayList<FilterParameters>();  /* filters from modified AuditDefinitions and task conditions - re-validated in postExecuteChange */
    protected int inTxnColumnIncreases = 0; /* number so far in this transaction */

    /**
     * Clears every per-operation field back to its initial value, then lets the base class clear
     * its own; filterParamList is emptied in place rather than replaced.
     */
    public void reset() {

        referenceCD = null;
        isSystemOwned = false;
        dependentStmts = 0;
        hasModifiedProps = false;
        protectedSlots = 0;
        rootClassId = null;
        subclassesLoaded = false;
        numSubclasses = 0;
        subclasses = null;
        superclassId = null;
        superCD = null;
        defaultInstanceSD = null;
        isCBREnabled = false;
        referenceTD = null;
        inTxnColumnIncreases = 0;
        filterParamList.clear();

        super.reset();
    }

    /**
     * Runs on create, before prepareChanges. It resolves the superclass, checks that the caller
     * may subclass it, seeds protectedSlots, isPersistent and isCBREnabled from it and fills the
     * default property values.
     */
    protected void initializeNewObject(Create ca)
    {
        // A SuperclassDefinition value means the request names its superclass; classInfo then
        // comes from the class identity carried by that reference.
        Property superCDProp = obj.getProperty("SuperclassDefinition");

        if (superCDProp != null) {

            classInfo = getOSCache().getClassInfo(getRepositoryClass(superCDProp));
            superclassId = getRepositoryId(superCDProp);
        }
        else {

            // It's inherited, so the object id was set to the SuperClassDefinition getteable, and the
            // object id was set to a new id to be assigned to the new subclass
            superclassId = obj.getObjectId();
            // Without that property the request's object id identifies the superclass, so it is
            // saved as superclassId and replaced with a fresh id for the new class.
            obj.setObjectId(Id.createId());
        }

        // Loaded with security checking disabled, so the access rights needed for inheritance are
        // checked explicitly below.
        referenceCD = getSuperClassDefinition(superclassId);

        if (referenceCD == null) {

            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_CLASS_DEFINITION_NOT_FOUND, new Object[] { superclassId });
        }

        if (superCDProp == null) {

            // On the inherited path the new object takes the class-definition class of the
            // superclass's root class when the cache knows one; otherwise classInfo keeps its
            // current value.
            ClassInfo rootCi = getOSCache().getClassInfoNoError(referenceCD.getRootClassId());

            if (rootCi != null) {

                String classDefClass = rootCi.getClassDefClass();

                if (classDefClass != null) {

                    classInfo = getOSCache().getClassInfo(classDefClass);
                    obj.setClassName(classInfo.getSymbolicClassName());
                }
            }

            // Records the superclass on the new object, where later steps such as
            // duplicateTextPreprocessorCheck read it.
            obj.getProperties().putObjectValue("SuperclassDefinition", referenceCD);
        }

        // Inheritance requires certain access rights on the superclass.

        PropertyInfo scd = classInfo.getPropertyInfo(Constants.Prop_SuperclassDefinition);

        // Missing property info for SuperclassDefinition or missing active security on the
        // superclass is treated as access denied.
        ActiveSecurity as = ((IndependentlyPersistableObjectImpl)referenceCD).getActiveSecurity();

        if (scd == null || as == null) {

            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
        }

        // Every bit of the required access must be present in the effective access. For example
        // required 0x6 and effective 0x4 give 0x6 & 0x4 = 0x4, which differs from 0x6, so the
        // request is denied.
        if ((scd.getRequiredAccess() & as.getAccessManager().getEffectiveAccess()) != scd.getRequiredAccess()) {

            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
        }

        // Subclassing requires that the super-class allows it.

        if (referenceCD.get_AllowsSubclasses() == false) {

            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_SUBCLASSING_NOT_ALLOWED, new Object[] { referenceCD.get_SymbolicName() });
        }

        // The inherited definitions occupy the first slots of the new class; a superclass with 40
        // definitions makes slots 0 to 39 protected, and initAsSubclass copies exactly those 40.
        protectedSlots = referenceCD.get_PropertyDefinitions().size();

        isPersistent = referenceCD.get_IsPersistent();

        // A missing IsCBREnabled value on the superclass counts as false.
        isCBREnabled = referenceCD.get_IsCBREnabled() != null ? referenceCD.get_IsCBREnabled().booleanValue() : false;

        isSystemOwned = false;

        // Must follow the assignments above, since setPropertyDefaults writes isPersistent,
        // isSystemOwned and isCBREnabled into the new object.
        setPropertyDefaults();

        super.initializeNewObject(ca);
    }


    /**
     * Resolves the stored state, merges replaced dependent lists, settles dbgDisplayName, rejects
     * disallowed property additions and resolves the table definition, for create, update and
     * delete alike.
     */
    protected void prepareChanges(int protectionLevel, boolean refresh)
    {
        super.prepareChanges(protectionLevel, refresh);

        if (executeChangeOp != ExecuteChangeOperation.CREATE) {

            // For update and delete the preloaded object is the stored class and serves as the
            // reference; without it the class does not exist.
            referenceCD = (ClassDefinitionImpl) preloadedObject;

            if (referenceCD == null) {

                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_CLASS_DEFINITION_NOT_FOUND, new Object[] { obj.getObjectId() });
            }

            // The stored ProtectedPropertyCount replaces the superclass list size used on create.
            protectedSlots = referenceCD.get_ProtectedPropertyCount();
            isPersistent = referenceCD.get_IsPersistent();
            isSystemOwned = referenceCD.getSystemOwned();
        }

        if (executeChangeOp == ExecuteChangeOperation.UPDATE) {

            // A list of audit or preprocessor definitions sent as a replacement (ListMode.REPLACE)
            // carries inserts of its items only. It is merged with the stored list, as the preload
            // merges an update list, so that each stored item is deleted as well.
            String[] lists = { "AuditDefinitions", "ChangePreprocessorDefinitions", "TextIndexingPreprocessorDefinitions" };

            // Each of the three lists is handled on its own; a list that wasn't sent, or was sent
            // as ordinary updates, is left as it is.
            for (int i = 0; i < lists.length; i++) {

                PropertyImpl pi = (PropertyImpl) obj.getProperty(lists[i]);
                List updates = (pi == null) ? null : pi.getUpdateListValue();

                if (updates instanceof ListImpl.ListUpdates && ((ListImpl.ListUpdates) updates).getListMode() == ListMode.REPLACE) {

                    // PropertyMerge combines the request's update list with the stored list into
                    // one property; the request's property access is put back on the merged
                    // property before it replaces the original in the request.
                    PropertyImpl merged = PropertyMerge.merge(new PropertyUpdateList(lists[i], updates, pi.getPropertyAccess()),
                        (PropertyEngineObjectListImpl) referenceCD.getProperty(lists[i]));
                    merged.resetPropertyAccess(pi.getPropertyAccess());
                    obj.getPropertiesImpl().put(merged);
                }
            }
        }

        // Taken before the table check below, which may replace it with this class's own id.
        rootClassId = referenceCD.getRootClassId();

        // An explicit DisplayNames value wins; otherwise a create fails and an update falls back
        // to the stored display name. dbgDisplayName feeds error messages and is later replaced by
        // the symbolic name in checkSymbolicName.
        if (obj.getDirtyPropertyWithValueSet("DisplayNames") != null) {

            // If there is a value for DisplayNames, just use it.
            dbgDisplayName = getEffectiveString("DisplayNames");
        }
        else {

            if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

                // DisplayNames is required during creation.
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "DisplayNames" });
            }
            else {

                // It's an update - get the display name from the preloaded object.
                dbgDisplayName = referenceCD.get_DisplayName();
           }
        }

        // Overrides the value copied from the superclass in initializeNewObject with the request's
        // effective IsCBREnabled.
        isCBREnabled = obj.getBooleanPropVal("IsCBREnabled");

        Id requestClassId = obj.getObjectId();

        // The index request classes themselves may not be CBR enabled.
        if (isCBREnabled &&
           (requestClassId.equals(Constants.Class_CmTextSearchIndexRequest) ||
               requestClassId.equals(Constants.Class_CmIndexRequest) ||
               requestClassId.equals(Constants.Class_CmVerityIndexRequest))) {

            throw new EngineRuntimeException(ExceptionCode.PERSIST_NOT_ALLOWED_CBR_ENABLE_CLASS_INDEX_REQUEST);
        }

        hasModifiedProps = obj.getDirtyProperty("PropertyDefinitions") != null;


        if (hasModifiedProps) {

            // if we're changing the properties but the class doesn't have AllowsPropertyAdditions set, then
            // only modifications of existing property definitions are allowed.

            if (((ClassDefinition)obj).get_AllowsPropertyAdditions() == false) {

                List modifiedPropDefs = getModifiedDependentPropertyValues("PropertyDefinitions");

                for (int i = 0; i < modifiedPropDefs.size(); i++) {

                    ListUpdate lu = (ListUpdate) modifiedPropDefs.get(i);

                    // When additions aren't allowed, every property definition list update must
                    // carry action code 3; any other code is rejected with the user-properties
                    // error naming the reference class.
                    if (lu.getAction() != 3) {

                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_USERPROPS_NOT_ALLOWED, new Object[] { referenceCD.get_SymbolicName() });
                    }
                }
            }

            // next initialize superCD if needed

            if (superCD == null) {

                // On create superCD is already set by getSuperClassDefinition. Otherwise the
                // stored class's SuperclassDefinition is either an unresolved repository
                // reference, which is fetched, or an already loaded class definition, which is
                // used as it is.
                PropertyImpl superPi = (PropertyImpl) referenceCD.getProperty("SuperclassDefinition");

                Object superObj = superPi.getInstanceValue();

                if (superObj instanceof RepositoryIdentity) {

                    superCD = getSuperClassDefinition(((RepositoryIdentity) superObj).getObjectId());
                }
                else {

                    superCD = (ClassDefinitionImpl) superObj;
                }
            }
        }

        // Only persistent classes have a table, and it is only needed when the class is created or
        // its property definitions change.
        if (isPersistent && (hasModifiedProps || executeChangeOp == ExecuteChangeOperation.CREATE)) {

            referenceTD = referenceCD.get_TableDefinition();

            if (referenceTD == null) {

                Id superCDId = referenceCD.getObjectId();

                // We've got no table definition which must mean we're subclassing an abstract base class which
                // can justify having a table definition, that is if there is one of the system components currently installed
                // that supports it.  If the component isn't installed, then it ISN'T going to get a table definition, because
                // such table must be created in the DB.

                if (TableMetadata.isAbstractClass(superCDId) == false) {

                    // A missing table is acceptable only when the reference class is one of the
                    // abstract base classes known to TableMetadata.
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NO_TABLE_DEFINITION, new Object[] { dbgDisplayName, superCDId });
                }

                // createCustomTableDefinition issues the DDL, possibly in its own committed local
                // transaction, and inserts the TableDefinition row; the new definition is then
                // stored on the request.
                referenceTD = createCustomTableDefinition(superCDId);

                obj.getProperties().putObjectValue("TableDefinition", referenceTD);

                // Set the rootClassId on this class to be itself since it's the abstract base class from which we're inheriting.

                rootClassId = obj.getObjectId();
            }
        }

    }

    /**
     * Runs the validations and dependent-list processing for the operation. On create and update
     * it prepares default security and the property list before the name and alias checks; on
     * delete it refuses classes that have subclasses, are system owned, have instances or are
     * required by another class's property.
     */
    protected void preExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE ||
            executeChangeOp == ExecuteChangeOperation.UPDATE) {

            // Order matters: preChangeDefaultSecurity reads superCD and referenceCD, and
            // prepareLocalPropertyDefinitions completes inserted definitions from their templates
            // before initAsSubclass appends them after the inherited slots.
            preChangeDefaultSecurity();
            prepareLocalPropertyDefinitions();

            if (executeChangeOp == ExecuteChangeOperation.CREATE) {

                initAsSubclass();
            }

            if (isSystemOwned == false) {

                // Validate SymbolicName and Aliases of classes that are not system owned.

                checkSymbolicName();
                checkAliases("ClassDefinition", "AliasId");
            }

            // verifyAuditDefinitions only records the filters to check; the filter validation
            // itself happens in postExecuteChange.
            verifyPropertyDefinitions();
            verifyAuditDefinitions();
            verifyExternalAliases();

            // A true result from validateDefaultRetentionPeriod leads to the license check and,
            // when security checking is on, to the object store access check.
            if (RetentionHelper.validateDefaultRetentionPeriod(obj, getObjectStoreId())) {

                if (RetentionHelper.validRetentionLicense(getObjectStoreId()) == false) {

                    throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_NOT_SUPPORTED);
                }

                if (isSecurityCheckingEnabled()) {

                    // Modifying the retention period requires the corresponding right on the object store.

                    SecurityDescriptor objectStoreSD = getOSSecDesc();

                    if (objectStoreSD.isAccessGranted(536870912) == false) {

                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);
                    }
                }
            }
        }
        else if (executeChangeOp == ExecuteChangeOperation.DELETE) {

            // Subclasses are loaded lazily here; any subclass blocks deletion.
            if (getNumSubclassDefinitions() > 0) {

                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_CLASS_DEFINITION_HAS_SUBCLASSES, new Object[] { referenceCD.get_DisplayName() });
            }

            if (isSystemOwned) {

                throw new EngineRuntimeException(ExceptionCode.E_ILLEGAL_OPERATION, null, ExceptionContext.PERSIST_CLASS_DEFINITION_IS_SYSTEM_OWNED, new Object[] { referenceCD.get_DisplayName() });
            }

            if (isPersistent) {

                // prepareChanges resolves referenceTD only for property changes or creates, so a
                // plain delete fetches TableDefinition and PropertyDefinitions here to learn which
                // table to check.
                if (!hasModifiedProps) {

                    PropertyFilter pf = new PropertyFilter();
                    pf.addIncludeProperty(1, null, Boolean.FALSE, "TableDefinition", null);
                    pf.addIncludeProperty(1, null, Boolean.FALSE, "PropertyDefinitions", null);
                    ((ClassDefinitionImpl) obj).fetchProperties(addScalarsToFilter(pf, 1));
                    referenceTD = ((ClassDefinitionImpl) obj).get_TableDefinition();
                }

                // The class can't be deleted while it has instances.

                DBInBindingList inBinding = new DBInBindingList();
                // The instance check binds this class's id once.
                inBinding.add(obj.getObjectId());

                // Any row in the class's table whose object_class_id is this class blocks
                // deletion.
                if (checkExists(referenceTD.get_TableName(), "object_class_id = ?", inBinding)) {

                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_CLASS_DEFINITION_HAS_INSTANCES, new Object[] { referenceCD.get_DisplayName() });
                }

                // Nor while another class's property definition requires it.

                inBinding.add(obj.getObjectId());

                // The binding list now holds this class's id twice, once for each placeholder. A
                // matching row is a property definition of another class (parent_id differs) whose
                // required_class_id is this class and whose cardinality column is 0.
                if (checkExists("PropertyDefinition", "required_class_id = ? AND parent_id <> ? AND cardinality = 0", inBinding)) {

                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_CLASS_DEFINITION_IS_REQUIRED_CLASS, new Object[] { referenceCD.get_DisplayName() });
                }

                Property propECAs = obj.getProperty("ExternalAliases");

                // Deleting a class that carries external aliases also changes the alias epoch.
                if (propECAs != null && propECAs.getDependentObjectListValue().size() > 0) {

                    updateExternalAliasEpochId = true;
                }
            }
        }

        // do dependent changes
        // ClassDefinitions own property definitions, audit definitions, change preprocessor defs and text indexing preprocessor defs

        super.preExecuteChange();

        // Statements already in stmtList form the baseline, so dependentStmts counts only what the
        // dependent persisters and the steps below add.
        int currentStmts = stmtList.size();

        // Property definitions are handled first; the remaining dependent lists exist only on
        // subscribable and replicable class definitions.
        PropertyDefinitionPersister propDefPersister = new PropertyDefinitionPersister(this);

        propDefPersister.preChangeDependentList(Constants.Prop_PropertyDefinitions);

        if (obj instanceof SubscribableClassDefinition) {

            // Duplicates are dropped from the audit and change preprocessor lists before their
            // dependent persisters see the lists.
            removeDuplicateAuditDefinitions();

            DependentPersister auditDefPersister = new DependentPersister(Constants.Class_AuditDefinition, this);

            auditDefPersister.preChangeDependentList(Constants.Prop_AuditDefinitions);

            removeDuplicateCPDefinitions();

            DependentPersister changePreprocessorDefPersister = new DependentPersister(Constants.Class_CmChangePreprocessorDefinition, this);

            changePreprocessorDefPersister.preChangeDependentList(Constants.Prop_ChangePreprocessorDefinitions);

            DependentPersister textIndexingPreprocessorDefPersister = new DependentPersister(Constants.Class_CmTextIndexingPreprocessorDefinition, this);

            textIndexingPreprocessorDefPersister.preChangeDependentList(Constants.Prop_TextIndexingPreprocessorDefinitions);
            
            // The object cache mark taken around duplicateTextPreprocessorCheck, which fetches
            // superclass data, is released in finally even when the check throws.
            ServerCallContext cs = CallState.getCallContext();
            
            cs.objectCacheMark(false);
            
            try {
                duplicateTextPreprocessorCheck();
            }
            finally {
                cs.objectCacheRelease();
            }
        }

        if (obj instanceof ReplicableClassDefinition) {

            DependentPersister externalAliasPersister = new DependentPersister(Constants.Class_ExternalClassAlias, this);

            externalAliasPersister.preChangeDependentList(Constants.Prop_ExternalAliases);
        }

        // Runs after the external alias dependent persister; on delete it reports every stored
        // alias, otherwise each alias list update, to the repository's provider session.
        notifyExternalAliases();

        if (executeChangeOp == ExecuteChangeOperation.DELETE) {

            if (obj instanceof EventClassDefinitionImpl) {

                // Deleting an event class also removes every audit definition row, on any class,
                // whose event_class_id is this class. The statement is queued first and configured
                // afterwards through the same reference.
                DBStatementDelete sql = new DBStatementDelete(getDBContext());
                stmtList.addStatement(sql);
                sql.appendWhereClauseWithBinding("event_class_id = ?", obj.getObjectId());
                sql.setTableName(getOSCache().getClassInfo(Constants.Class_AuditDefinition).getTableName());
            }

            // Now check to see if we're deleting the subclass of an abstract base class in which case we need to
            // get rid of the custom root table info if there is any.

            PropertyImpl superPi = (PropertyImpl)referenceCD.getProperty("SuperclassDefinition");

            // Only a RepositoryIdentity reference carries an id to test; a subclass of an abstract
            // base class has a custom root table whose metadata and database table are removed.
            ObjectReference superOrb = superPi.getObjectReference();

            if (superOrb instanceof RepositoryIdentity) {

                Id superCDId = ((RepositoryIdentity)superOrb).getObjectId();

                if (TableMetadata.isAbstractClass(superCDId)) {

                    dropCustomRootTableInfo(superCDId);
                }
            }
        }

        // Everything added since currentStmts, including the deletes queued just above, is
        // counted.
        dependentStmts = stmtList.size() - currentStmts;
    }

    /**
     * Queues deletes for the custom table's column definitions, index definitions, indexed columns
     * and its TableDefinition row, all keyed by the table's id, then registers a listener that
     * drops the database table and, where there is one, its sequence.
     */
    private void dropCustomRootTableInfo(Id superCDId)
    {
        String tableName = referenceTD.get_TableName();
        
        Id tableId = referenceTD.get_Id();

        DBStatementDelete sql = new DBStatementDelete(getDBContext());

        stmtList.addStatement(sql);

        sql.appendWhereClauseWithBinding("parent_id = ?" ,tableId);

        sql.setTableName(getOSCache().getClassInfo(Constants.Class_ColumnDefinition).getTableName());

        sql = new DBStatementDelete(getDBContext());

        stmtList.addStatement(sql);

        sql.appendWhereClauseWithBinding("parent_id = ?" ,tableId);

        sql.setTableName(getOSCache().getClassInfo(Constants.Class_CmIndexDefinition).getTableName());

        sql = new DBStatementDelete(getDBContext());

        stmtList.addStatement(sql);

        sql.appendWhereClauseWithBinding("table_id = ?" ,tableId);

        sql.setTableName(getOSCache().getClassInfo(Constants.Class_CmIndexedColumn).getTableName());

        sql = new DBStatementDelete(getDBContext());

        stmtList.addStatement(sql);

        sql.appendWhereClauseWithBinding("object_id = ?" ,tableId);

        sql.setTableName(getOSCache().getClassInfo(Constants.Class_TableDefinition).getTableName());

        // Register a transaction listener to drop the table.

        String sequenceName = null;

        // Only tables of the sequential abstract class get a sequence name, and never on MSSQL.
        if (superCDId.equals(Constants.Class_CmAbstractSequential) && (getDBContext().getDBType().equals(DatabaseType.MSSQL) == false)) {

            sequenceName = TableMetadata.getSequenceName(tableName);
        }

        // The listener goes in the second argument slot, while createCustomTable passes its
        // listener in the third slot, which its comment ties to rollback of the enclosing
        // transaction.
        TransactionListener.register(ClassDefinitionPersister.class.getName(), new DropTableListener(getObjectStoreId(), tableName, sequenceName), null);

        return;
    }

    /**
     * Consumes the dependent statements' results, saves subclasses that became dirty during this
     * call, and re-validates the recorded filter expressions against the class metadata.
     */
    protected void postExecuteChange()
    {
        super.postExecuteChange();

        // One getNextResult per statement counted in dependentStmts keeps the result stream in
        // step with stmtList.
        for (int i = 0; i < dependentStmts; i++) {

            stmtList.getNextResult();
        }

        // Save any subclass definitions that were modified as part of this change.

        boolean wasDisabled = CallState.getCallContext().setPropertyAccessCheckDisabled(true);

        // Property access checks are turned off for the subclass saves and the previous setting is
        // restored in finally, even when a save fails.
        try {
            for (int i = 0; i < getNumSubclassDefinitions(); i++)  {

                ClassDefinitionImpl cd = getSubclassDefinition(i);

                if (cd.getProperties().isDirty()) {

                    cd.save(RefreshMode.NO_REFRESH);
                }
            }
        }
        finally {
            CallState.getCallContext().setPropertyAccessCheckDisabled(wasDisabled);
        }

        if (filterParamList.size() > 0) {

            // The thread-local object store cache is loaded first; the local classInfo here
            // shadows the persister's classInfo field.
            ObjectStoreCache.loadThreadLocalCache(getObjectStoreId());

            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(getObjectStoreId());

            ClassInfo classInfo = osc.getClassInfo(obj.getObjectId());

            // i is declared outside the try so the catch knows which entry failed.
            int i = 0;
            try {
                for (i = 0; i < filterParamList.size(); i++) {

                    // Re-validate the filter expression and filtered property against the updated class metadata.

                    SubscriptionPersister.validateFilterProperties(osc, classInfo, filterParamList.get(i).FilterExpression, filterParamList.get(i).FilteredProperty, true);
                }
            }
            catch (Throwable t) {

                // Only engine exceptions for a bad filter expression or a bad filtered property id
                // are translated. The failing value goes in the last slot of ecParams; for an
                // audit definition on event class "Doc" with a bad expression, params becomes
                // ["Doc", expression].
                if (t instanceof EngineRuntimeException) {

                    EngineRuntimeException ec = (EngineRuntimeException) t;

                    ExceptionCode code = null;
                    FilterParameters fp = filterParamList.get(i);
                    String[] params = fp.ecParams;

                    if (ec.getExceptionCode().equals(ExceptionCode.E_BAD_FILTER_EXPRESSION)) {

                        params[fp.ecParams.length-1] = fp.FilterExpression;  // stash the filter expression as an example being bad
    
                        if (fp.objectType == FilterParameters.ObjectType.AUDITDEFINITION) {
                            code = ExceptionCode.PERSIST_INVALID_AUDIT_FILTERING_FILTER_EXPRESSION;
                        }
                        else if (fp.objectType == FilterParameters.ObjectType.TASK_PRECONDITION) {
                            code = ExceptionCode.PERSIST_INVALID_PRECONDITION;
                        }
                        else if (fp.objectType == FilterParameters.ObjectType.TASK_POSTCONDITION) {
                            code = ExceptionCode.PERSIST_INVALID_POSTCONDITION;
                        }
                    }
                    else if (ec.getExceptionCode().equals(ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID)) {
                        
                        params[fp.ecParams.length-1] = fp.FilteredProperty;  // stash the filtered property as an example being bad
    
                        if (fp.objectType == FilterParameters.ObjectType.AUDITDEFINITION) {
                            code = ExceptionCode.PERSIST_INVALID_AUDIT_FILTERING_FILTERED_PROPERTY;
                        }
                    }

                    // With no matching code, for example a bad filtered property reported for a
                    // task precondition, the error falls through and is wrapped as an unexpected
                    // exception.
                    if (code != null) {
                        throw new EngineRuntimeException(t, code, params);
                    }
                }

                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
    }

    /**
     * root_class_id comes from prepareChanges, or is this class's own id when a custom table was
     * created for it.
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);

        sql.addInsertValue("root_class_id", rootClassId);

        applyNewDefaultInstanceSecurity(sql);
    }


    protected void buildUpdateStatements(DBStatementUpdate sql)
    {

        super.buildUpdateStatements(sql);

        // Updates only add the default instance security id; root_class_id is written on insert
        // alone.
        applyNewDefaultInstanceSecurity(sql);
    }


    /**
     * Looks the name up in the static object store cache; a name it doesn't know is not static.
     */
    protected boolean isStaticSymbolicName(String symbolicName)
    {
        ClassInfo tmpClassInfo = ObjectStoreCache.getStaticObjectStoreCache().getClassInfoNoError(symbolicName);

        if (tmpClassInfo == null) {

            return false;
        } else {

            return tmpClassInfo.isStatic();
        }
    }


    /**
     * On create the SuperclassDefinition property must stay writable because initializeNewObject
     * sets it; every other property goes through the normal read-only check.
     */
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        // On a createsubclass, we allow updates to SuperclassDefinition, so:

        if (isCreate && propInfo.getPrimaryId().equals(Constants.Prop_SuperclassDefinition)) {

            return;
        }

        super.checkForReadOnlyUpdate(propInfo, isCreate);
    }

    /**
     * Builds the new class's own security descriptor, from explicit dirty Permissions or else as a
     * subclass descriptor derived from superCD's descriptor. The access manager computed from it
     * sets effectiveAccess and is stored in the call's security context under the new object's
     * compact id.
     */
    protected void prepareNewSecurity()
    {
        PropertyImpl permissions = (PropertyImpl) obj.getDirtyPropertyWithValueSet("Permissions");

        if (permissions != null && permissions.isDirty()) {

            newSD = new SecurityDescriptor(null, null, getUserIdentity(), null);

            // Apply the explicitly given Permissions.
            newSD.updateAccessPermissionList(permissions.getUpdateListValue(),
                                             "Permissions");
        }
        else {

            Id superClassSecId = superCD.getSecurityId();
            SDCacheEntry sdce = SecurityServer.loadSecDesc(getDBContext(), superClassSecId);
            newSD = SecurityDescriptor.createSubclassSD(sdce.getSecurityDescriptor(), getUserIdentity());
        }

        CompactObjectId securableObjectId = new CompactObjectId(obj.getObjectId(), classInfo.getClassId(), getDBContext().getObjectStoreId());
        AccessManager am = AccessManager.createInstance(securableObjectId, newSD, null);
        effectiveAccess = am.getEffectiveAccess();

        // A pending action along with the create also grants write access.
        if (pendingActionWithCreate)
            effectiveAccess |= 2;

        CallState.getCallContext().getSecurityContext().accessManagerPut(securableObjectId, am);
    }

    /**
     * Does nothing unless preChangeDefaultSecurity built a descriptor; otherwise findOrCreateSD
     * yields a cache entry whose security id goes into default_instance_security_id on insert or
     * update.
     */
    private void applyNewDefaultInstanceSecurity(DBStatementUpdateOrInsert sql)
    {
        if (defaultInstanceSD != null) {

            SDCacheEntry newSdce = SecurityServer.findOrCreateSD(getDBContext(), defaultInstanceSD);
            sql.addInsertOrUpdateValue("default_instance_security_id", newSdce.getSecurityId());
        }
    }

    /**
     * IsPersistent, IsSystemOwned, AllowsSubclasses and AllowsPropertyAdditions are always
     * overwritten, while AllowsInstances, IsHidden and IsCBREnabled are only defaulted when the
     * request didn't supply them.
     */
    private void setPropertyDefaults()
    {
        obj.getProperties().putValue("IsPersistent", isPersistent);
        obj.getProperties().putValue("IsSystemOwned", isSystemOwned);
        obj.getProperties().putValue("AllowsSubclasses", true);
        obj.getProperties().putValue("AllowsPropertyAdditions", true);

        if (!obj.getProperties().isPropertyPresent("AllowsInstances")) {

            obj.getProperties().putValue("AllowsInstances", true);
        }

        if (!obj.getProperties().isPropertyPresent("IsHidden")) {

            obj.getProperties().putValue("IsHidden", false);
        }

        if (!obj.getProperties().isPropertyPresent("IsCBREnabled")) {

            obj.getProperties().putValue("IsCBREnabled", isCBREnabled);
        }

        if (isPersistent) {

            // For abstract subclasses, which @ this point may still not have an assigned table, this
            // can be null.

            ((ClassDefinitionImpl)obj).set_TableDefinition(referenceCD.get_TableDefinition());
        }
        else {

            // A non-persistent class keeps no TableDefinition value at all.
            obj.getProperties().removeFromCache("TableDefinition");
        }
    }

    /**
     * Only for subscribable classes whose AuditDefinitions are dirty. Each audit definition with
     * an EventClass and a dirty FilterExpression or FilteredPropertyId is recorded in
     * filterParamList for postExecuteChange, with the event class name for the error message: its
     * symbolic name when the cache knows it, else the raw identity, else an empty string.
     */
    private void verifyAuditDefinitions()
    {
        if (obj instanceof SubscribableClassDefinition &&
            obj.getDirtyProperty("AuditDefinitions") != null) {

            AuditDefinitionList list = ((SubscribableClassDefinition)obj).get_AuditDefinitions();

            for (int i = 0; i < list.size(); i++) {

                AuditDefinition ad = (AuditDefinition)list.get(i);

                if (ad.getProperties().isPropertyPresent("EventClass") &&
                    ((ad.getProperties().isPropertyPresent("FilterExpression") && ad.getProperties().get("FilterExpression").isDirty()) ||
                     (ad.getProperties().isPropertyPresent("FilteredPropertyId") && ad.getProperties().get("FilteredPropertyId").isDirty()))) {

                    // If and only if the Expression or PropertyId itself is dirty on an audit definition do we have to revalidate it.

                    String className = "";

                    ObjectReferenceBase orb = PersisterBase.getResolvedObjectReference((PropertyImpl)ad.getProperties().get("EventClass"));

                    if (orb != null) {

                        className = orb.getObjectIdentity();
                        ClassInfo ci = getOSCache().getClassInfoNoError(orb.getObjectIdentity());
                        if (ci != null) {
                            className = ci.getSymbolicClassName();
                        }
                    }

                    filterParamList.add(new FilterParameters(ad.getProperties().isPropertyPresent("FilterExpression") ? ad.getProperties().getStringValue("FilterExpression") : null,
                                                             ad.getProperties().isPropertyPresent("FilteredPropertyId") ? ad.getProperties().getStringValue("FilteredPropertyId") : null,
                                                             FilterParameters.ObjectType.AUDITDEFINITION,
                                                             new String[] {className}));
                }
            }
        }
    }

    /**
     * Marks the alias epoch for update when the class aliases changed, checks their direction
     * rules and whether their new inbound identities are used by another class, then checks the
     * property aliases.
     */
    private void verifyExternalAliases()
    {
        if (!(obj instanceof ReplicableClassDefinition)) {

            return;  /* Not a replicable type */
        }

        Property propECAs = obj.getProperty("ExternalAliases");

        if ((propECAs != null) && propECAs.isDirty()) {

            // Above defines the primary dirty state, and that determines overall if the epID needs to be updated

            updateExternalAliasEpochId = true;

            // The value of ExternalClassAliases is a List, but there must be only one outbound entry for each target
            // repository.

            HashSet inboundAliases = verifyDirectionalConstraints(propECAs.getDependentObjectListValue(), null, null);

            // We've extracted the new inbound alias identities, now check (from the database) whether any
            // identity is in use on a different object.

            if (inboundAliases.size() > 0) {

                // The database check is skipped when no inbound class alias was added or modified.
                checkForOtherInboundAliases(inboundAliases.iterator());
            }
        }

        // Runs even when the class aliases are clean, because changed property aliases alone can
        // need checking.
        verifyExternalPropertyAliases(propECAs);
    }

    /**
     * Checks the external aliases on each property definition against the class's aliases, and
     * marks the epoch for update when either side changed or when a property definition with
     * aliases is removed.
     */
    private void verifyExternalPropertyAliases(Property propECAs)
    {
        boolean hasDirtyECAs = (propECAs != null) && propECAs.isDirty();

        Property propPDs = obj.getProperty("PropertyDefinitions");
        // An update that doesn't send the property definitions checks the stored ones.
        if (propPDs == null && referenceCD != null)
            propPDs = referenceCD.getProperty("PropertyDefinitions");

        // We only need to look at the properties if the list of external class aliases is dirty, or
        // if the list of property definitions is dirty.

        if (!hasDirtyECAs && ((propPDs == null) || !propPDs.isDirty())) {

            // With neither list dirty nothing here can change the epoch.
            return;  /* neither the class nor the properties are dirty, so don't affect the epoch */
        }

        HashSet<String> inboundProperties = new HashSet<String>();

        PropertyDefinitionList pdl = (propPDs == null) ? null : (PropertyDefinitionList)propPDs.getDependentObjectListValue();

        for (int i = 0; (pdl != null) && (i < pdl.size()); i++) {

            PropertyDefinitionImpl pd = (PropertyDefinitionImpl) pdl.get(i);
            Property propEPAs = pd.getProperty("ExternalAliases");
            boolean hasDirtyEPAs = (propEPAs != null) && propEPAs.isDirty();

            // Properties without an ExternalAliases value are skipped; the rest are checked when
            // either the class aliases or their own aliases changed.
            if ((propEPAs != null) && (hasDirtyECAs || hasDirtyEPAs)) {

                // The property has external aliases and either they or the class aliases changed,
                // so the epoch ID has to be updated.

                updateExternalAliasEpochId = true;

                List listEPAs = null;

                // For a list-update value the checked list is the objects of every update whose
                // action code isn't 2; otherwise the plain list value is used.
                if (hasDirtyEPAs && (((PropertyImpl)propEPAs).getInstanceValue() instanceof ListImpl.ListUpdates)) {

                    // There are listUpdates on this property, so we need to take out all the deletes.
                    ArrayList alEPAs = new ArrayList();
                    List epas = getModifiedDependentPropertyValues(pd, "ExternalAliases");

                    if (epas != null) {
                        for (int j = 0; j < epas.size(); j++) {
                            ListUpdate lu = (ListUpdate)epas.get(j);

                            if (lu.getAction() != 2)
                                alEPAs.add(lu.getObject());
                        }
                    }

                    listEPAs = alEPAs;
                }
                else {

                    // Either there are no list-updates (because the property is clean), or there is no list yet.
                    listEPAs = propEPAs.getDependentObjectListValue();
                }

                // The class alias list passed below is the compatibility set, and
                // inboundProperties is shared across all property definitions, so a repeated
                // inbound property alias on two properties is caught.
                if (listEPAs.size() > 0) {

                    if (propECAs == null) {

                        // The class has no external class aliases, but is being modified to have external property aliases.  Bad.

                        // Report the error, but use the first entry as the example
                        EAHelper eah = new EAHelper((ExternalAlias)listEPAs.get(0));

                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                ExceptionContext.PERSIST_NO_COMPATIBLE_EXTERNAL_CLASS_ALIAS_EXISTS,
                                new Object[] { eah.getExternalRepositoryName(), // external repository
                                        eah.getClassIdentity(), // external class
                                        eah.getPropertyIdentity() });  // external property
                    }

                    // To verify, we run all the aliases again through this loop, using the list of class aliases as the compatibility check set.

                    verifyDirectionalConstraints(listEPAs, propECAs.getDependentObjectListValue(), inboundProperties);
                }
            }
        }

        if (hasModifiedProps) {

            // Removing a property definition that has external aliases also changes the epoch.

            List modifiedPropDefs = getModifiedDependentPropertyValues("PropertyDefinitions");

            for (int i = 0; i < modifiedPropDefs.size(); i++) {

                ListUpdate lu = (ListUpdate) modifiedPropDefs.get(i);

                // Only updates with action code 2 are looked at here.
                if (lu.getAction() == 2) {

                    PropertyDefinitionImpl pd = (PropertyDefinitionImpl) lu.getObject();

                    Property propEPAs = pd.getProperty("ExternalAliases");

                    if (propEPAs.getDependentObjectListValue().size() > 0) {

                        updateExternalAliasEpochId = true;
                    }
                }
            }
        }
    }

    /**
     * Checks that no other class already has an inbound external class alias with the same
     * repository and class identity as one of the given aliases.
     * @param inboundAliases iterator over the EAHelper entries to check
     */
    private void checkForOtherInboundAliases(Iterator inboundAliases)
    {
        // The where clause is built once and reused with fresh bindings per alias. It matches
        // inbound class aliases on the same external repository that belong to a different class.
        StringBuffer inboundWhere = new StringBuffer(128);
        inboundWhere.append ( "external_repo_id = ? " ); /* same external repository */
        inboundWhere.append( "AND (alias_direction = 1 OR alias_direction = 3) " ); /* inbound aliases */
        inboundWhere.append( "AND object_class_id = ? " ); /* external class aliases only */
        inboundWhere.append( "AND parent_id <> ? " ); /* on a different class */

        String whereClause = inboundWhere.toString();

        while (inboundAliases.hasNext()) {

            EAHelper eah = (EAHelper)inboundAliases.next();

            // Only class aliases are checked here; class identities are compared case-sensitively.

            if (eah.isExternalPropertyAlias())
                continue;
            
            // Bindings follow the placeholder order: the alias's repository id, the
            // ExternalClassAlias class id, then this class's id; the class identity is matched
            // separately through checkExistsCaseSensitive.
            DBInBindingList inboundWhereBindings = new DBInBindingList();
            inboundWhereBindings.add(eah.getExternalRepositoryId());
            inboundWhereBindings.add(Constants.Class_ExternalClassAlias);
            inboundWhereBindings.add(obj.getObjectId());
            
            if (getDBContext().checkExistsCaseSensitive("ExternalAlias", whereClause, inboundWhereBindings, "class_identity", eah.getClassIdentity())) {

                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                                                 ExceptionContext.PERSIST_INBOUND_EXTERNAL_ALIAS_EXISTS,
                                                                 new Object[] { eah.getExternalRepositoryName(), eah.getClassIdentity() } );
            }
        }
    }

    protected HashSet verifyDirectionalConstraints(List eal, List ecal, HashSet<String> inboundProperties)
    {
         // Validates one alias list and returns the inbound class aliases that are new or
         // modified. outboundTargets is local, so the single-outbound rule holds per list: a class
         // alias key is the repository name ("RepoA"), a property alias key adds the class
         // identity ("RepoA:Doc"), and a repeated key fails. Property aliases must match a class
         // alias in ecal, and inbound ones are recorded in inboundProperties as "RepoA:Doc:Title".
         HashSet inboundAliases = new HashSet();

        // remember the outbound targets; we're only looking for repetition
        HashSet  outboundTargets = new HashSet();

        for (int i = 0; (eal != null) && (i  < eal.size()); i++) {

            EAHelper eah = new EAHelper((ExternalAlias)eal.get(i));

            // Go through and verify that
            // * if out-bound that we don't already have that alias as out-bound
            // * if a property alias, that a compatible class alias exists
            // * if inbound, record in inbound list (this will be useful later)

            if (eah.isExternalClassAlias() && eah.isInbound() && eah.ea.getProperties().isDirty())  {

                // Record new or modified inbound class aliases; their uniqueness is checked against
                // the database by checkForOtherInboundAliases.

                inboundAliases.add(eah);
            }

            if (eah.isOutbound()) {

                if (eah.isExternalClassAlias()) {

                    // need to make sure there is only one of these

                    if (!outboundTargets.add(eah.getExternalRepositoryName())) {

                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,null,
                                                                 ExceptionContext.PERSIST_REPO_HAS_MULTIPLE_OUTBOUND_CLASS_ALIASES,
                                                                 new Object[] {dbgDisplayName, eah.getExternalRepositoryName()});
                    }
                }
                else {

                    // property alias

                    if (!outboundTargets.add(eah.getExternalRepositoryName() + ":" + eah.getClassIdentity())) {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,null,
                                                                 ExceptionContext.PERSIST_REPO_HAS_MULTIPLE_OUTBOUND_PROPERTY_ALIASES,
                                                                 new Object[] {dbgDisplayName, eah.getExternalRepositoryName(), eah.getClassIdentity()});
                    }
                }
            }

            if (eah.isExternalPropertyAlias())  {

                // verify in the list of class aliases as compatible
                boolean found = false;

                // Compatibility compares repository id and class identity only; the alias
                // directions are not compared.
                for (int j = 0; (j < ecal.size()) && !found; j++) {

                    EAHelper ecah = new EAHelper((ExternalAlias)ecal.get(j));

                    if (eah.getExternalRepositoryId().equals(ecah.getExternalRepositoryId())  &&
                        eah.getClassIdentity().equals(ecah.getClassIdentity())) {
                        found = true;
                    }
                }

                if (!found) {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                                                     ExceptionContext.PERSIST_NO_COMPATIBLE_EXTERNAL_CLASS_ALIAS_EXISTS,
                                                                     new Object[] {eah.getExternalRepositoryName(), eah.getClassIdentity(), eah.getPropertyIdentity() });
                }

                if (eah.isInbound()) {

                    // we record this one, but before we do, we make sure it isn't a repeat of the destination, record, and error
                    if (!inboundProperties.add(eah.getExternalRepositoryName() +":"+ eah.getClassIdentity() + ":" + eah.getPropertyIdentity())) {

                        // error
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,null,
                                         ExceptionContext.PERSIST_REPO_HAS_MULTIPLE_INBOUND_PROPERTY_ALIASES,
                                         new Object[] {dbgDisplayName, eah.getExternalRepositoryName(), eah.getClassIdentity()});
                    }
                }
            }
        }

        return inboundAliases;
    }

    private void notifyExternalAliases()
    {
        // For replicable classes, reports each alias change to the provider session: on delete
        // every alias of the preloaded object with action 2, otherwise each alias list update with
        // its own action code. Confirmations are collected and written to the replication journal
        // in one call.
        if (!(obj instanceof ReplicableClassDefinition)) {

            return;
        }

        ArrayList confirms = new ArrayList();

        if (executeChangeOp == ExecuteChangeOperation.DELETE) {

            List aliases = ((ReplicableClassDefinition)preloadedObject).get_ExternalAliases();

            Iterator it = aliases.iterator();

            while (it.hasNext()) {

                ExternalClassAlias alias = (ExternalClassAlias)it.next();
                notifyExternalAlias(confirms, alias, 2);
            }
        }
        else {

            List aliasMods = getModifiedDependentPropertyValues("ExternalAliases");

            if (aliasMods != null) {

                for (int i = 0; i < aliasMods.size(); i++) {

                    ListUpdate lu = (ListUpdate)aliasMods.get(i);
                    ExternalClassAlias alias = (ExternalClassAlias)lu.getObject();
                    notifyExternalAlias(confirms, alias, lu.getAction());
                }
            }
        }

        if (confirms.size() > 0) {

            ReplicationJournalWriter.insertJournalEntryHandles(getDBContext().getObjectStoreId(), confirms);
        }
    }

    private void notifyExternalAlias(List journalList, ExternalClassAlias alias, int op)
    {
        // Opens a provider session for the alias's repository and closes it in finally. Action
        // codes 0, 2 and 3 call add, remove and update; any other code makes no call and leaves
        // nothing to confirm.
        Id objStoreId = getDBContext().getObjectStoreId();
        String classSymName = ((ReplicableClassDefinition)obj).get_SymbolicName();
        String externalClass = alias.get_ClassIdentity();
        ReplicationDirection dir = alias.get_AliasDirection();
        Id repoId = alias.getProperties().getIdValue("ExternalRepository");
        ProviderSession sess = ProviderSession.getSession(repoId);

        try {

            Serializable confirmObj = null;

            switch (op)
            {
                case 0:

                    confirmObj = sess.addClassMapping(objStoreId, classSymName, externalClass, dir);
                    break;

                case 2:

                    confirmObj = sess.removeClassMapping(objStoreId, classSymName, externalClass, dir);
                    break;

                case 3:

                    confirmObj = sess.updateClassMapping(objStoreId, classSymName, externalClass, dir);
                    break;
            }

            if (confirmObj != null) {

                ReplicationJournalWriter.submitClassMappingConfirmation(journalList, (IndependentlyPersistableObject)obj, repoId, confirmObj);
            }
        }
        finally {

            sess.close();
        }
    }

    private void verifyPropertyDefinitions()
    {
        // Checks the class's effective property list. checkIndexationId is true only when this
        // change switches CBR on, the reference class having it off; then an IndexationId property
        // must exist and CBR must be enabled for the object store.
        boolean referenceCBREnabled = referenceCD.get_IsCBREnabled() != null ? referenceCD.get_IsCBREnabled().booleanValue() : false;

        boolean checkIndexationId = isCBREnabled ? !referenceCBREnabled : false;
        
        String verityPartitioningPropName = null;
        String tsDatePartitioningPropName = null;
        String tsStringPartitioningPropName = null;
        
        boolean isBackgroundSearchSubclass = isBackgroundSearchSubclass();
        boolean allowsInstances = obj.getBooleanPropVal("AllowsInstances");
        
        boolean isCCSSubClass = isSubClassOf(Constants.Class_CmContentConversionSettings);
        
        Id objectStoreId = getObjectStoreId();
        
        // The first partitioning name is read only when a domain configuration exists for the
        // object store.
        if (GCDHelper.getVerityDomainConfiguration(objectStoreId) != null ) {
            verityPartitioningPropName = IndexAreaCache.getPartitioningPropName(getOSCache());
        }
        
        GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
        
        // The text search partition properties are read only when the object store's GCD entry has
        // text search enabled; a missing attribute counts as disabled.
        Boolean isTextSearchEnabled = gcdObjectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
        boolean textSearchEnabled = (isTextSearchEnabled != null) ? isTextSearchEnabled.booleanValue() : false;
        
        if (textSearchEnabled) {
            
            tsDatePartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionDateProperty(getOSCache().getObjectStoreId());
            tsStringPartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionStringProperty(getOSCache().getObjectStoreId());
        }        

        // With no property changes, no CBR switch-on, and neither a background search nor a
        // CmContentConversionSettings parent, nothing needs checking.
        if (!hasModifiedProps && !checkIndexationId && !isBackgroundSearchSubclass && !isCCSSubClass) return ;

        // A one-element array lets verifyPropertyDefinition record, across calls, that a name
        // property was already seen.
        Boolean[] hasIsNameProp = new Boolean[1];

        hasIsNameProp[0] = null;

        HashSet ids = new HashSet ();

        // In this loop we verify a lot of special-properties.
        boolean foundIndexationId = false; 

        // On update the request's list may hold only its changes (explicit list updates), so the
        // class's list is the stored one (the preloaded class) with copies of the changes applied
        // (the merge fills in the objects it is given; the request's own stay as sent).
        List pdl = ((ClassDefinition)obj).get_PropertyDefinitions();
        if (executeChangeOp == ExecuteChangeOperation.UPDATE && hasModifiedProps) {
            List changes = new ArrayList();
            for (Iterator it = getModifiedDependentPropertyValues("PropertyDefinitions").iterator(); it.hasNext();) {
                ListUpdate lu = (ListUpdate) it.next();
                changes.add(new ListUpdate(lu.getAction(), lu.getObject() == null ? null : (EngineObjectImpl) lu.getObject().clone(), lu.getOrigIndex(), lu.getNewIndex()));
            }
            // The merged list holds the stored definitions with the changes applied; on create, or
            // without property changes, the request's own list is checked.
            pdl = PropertyMerge.merge(new PropertyUpdateList("PropertyDefinitions", changes, (byte) 7),
                (PropertyEngineObjectListImpl) referenceCD.getProperty("PropertyDefinitions")).getDependentObjectListValue();
        }

        for (int i = 0; i < pdl.size(); i++) {

            PropertyDefinition pd = (PropertyDefinition)pdl.get(i);

            if (hasModifiedProps) {

                // Per-definition uniqueness checks run only when property definitions changed, and
                // the ids set spans the whole list.
                verifyPropertyDefinition(pd, hasIsNameProp, ids);

                if (isCBREnabled) {
                    // Partitioning properties must be settable only on create.
                    if( (verityPartitioningPropName != null) && verityPartitioningPropName.equals(pd.get_SymbolicName())) {

                        // A property used for index partitioning must be settable only on create;
                        // each partitioning name is checked only when it is configured.
                        if (pd.get_Settability().equals(PropertySettability.SETTABLE_ONLY_ON_CREATE) == false) {

                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.CBR_VERITY_PARTITIONING_CLASSDEFINITION_SEATTABILITY, new Object[] { pd.get_SymbolicName() });
                        }
                    }
                    if( (tsDatePartitioningPropName != null) && tsDatePartitioningPropName.equals(pd.get_SymbolicName())) {
                        if (pd.get_Settability().equals(PropertySettability.SETTABLE_ONLY_ON_CREATE) == false) {
                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_PROP_INVALID_SETTABILITY_PROPDEF, new Object[] { pd.get_SymbolicName(), obj.getClassName() });
                        }
                    }
                    if( (tsStringPartitioningPropName != null) && tsStringPartitioningPropName.equals(pd.get_SymbolicName())) {
                        if (pd.get_Settability().equals(PropertySettability.SETTABLE_ONLY_ON_CREATE) == false) {
                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_PROP_INVALID_SETTABILITY_PROPDEF, new Object[] { pd.get_SymbolicName(), obj.getClassName() });
                        }
                    }
                }
            }
            
            if (checkIndexationId && (foundIndexationId == false) ) {

                // The search stops at the first IndexationId found.
                if (pd.get_PrimaryId().equals(Constants.Prop_IndexationId)) {
                    foundIndexationId = true;
                }
            }

            if (pd.get_PrimaryId().equals(Constants.Prop_PreCondition) ||
                pd.get_PrimaryId().equals(Constants.Prop_PostCondition)) {
                
                // A dirty default on the task pre- or postcondition property is recorded with no
                // extra params, so its ecParams has just the one slot for the bad expression.
                if (pd.getProperties().isPropertyPresent("PropertyDefaultString") && pd.getProperties().get("PropertyDefaultString").isDirty()) {

                    filterParamList.add(new FilterParameters(pd.getProperties().getStringValue("PropertyDefaultString"), 
                                                             null, 
                                                             pd.get_PrimaryId().equals(Constants.Prop_PreCondition) ? FilterParameters.ObjectType.TASK_PRECONDITION: FilterParameters.ObjectType.TASK_POSTCONDITION, 
                                                             new String[] {} ));
                }
            }
            
            if (pd.get_PrimaryId().equals(Constants.Prop_SearchExpression)) {
                
                // For background search subclasses, a SearchExpression without a non-empty default
                // fails when the class allows instances; an empty string counts as no default.
                boolean noDefaultValue = isBackgroundSearchSubclass;

                if (pd.getProperties().isPropertyPresent("PropertyDefaultString")) {
                    String defaultValue = pd.getProperties().getStringValue("PropertyDefaultString");
                    if (defaultValue != null && defaultValue.length() > 0) {
                        noDefaultValue = false;
                    }
                }
                
                if (noDefaultValue && allowsInstances) {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_BS_REQUIRES_SEARCH_EXPRESSION, new Object[] { dbgDisplayName });
                }
            }
            
            if (pd.get_PrimaryId().equals(Constants.Prop_SearchResults) && isBackgroundSearchSubclass) {
                
                if (pd.getProperties().isPropertyPresent("RequiredClassId")) {
                    
                    Id searchResultClassId = pd.getProperties().getIdValue("RequiredClassId");

                    // Background search classes that allow instances must point SearchResults at a
                    // concrete result class, not the abstract one.
                    if (searchResultClassId != null && Constants.Class_CmAbstractSearchResult.equals(searchResultClassId) && allowsInstances) {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_BS_REQUIRES_CONCRETE_SEARCH_RESULT_CLASS, new Object[] { dbgDisplayName });
                    }
                }
            }
            
            if (pd.get_PrimaryId().equals(Constants.Prop_CmOutputContentType)) {
                
                // The same rule as for the search expression applies to CmOutputContentType in
                // CmContentConversionSettings subclasses.
                boolean noDefaultValue = isCCSSubClass;

                if (pd.getProperties().isPropertyPresent("PropertyDefaultString")) {
                    String defaultValue = pd.getProperties().getStringValue("PropertyDefaultString");
                    if (defaultValue != null && defaultValue.length() > 0) {
                        noDefaultValue = false;
                    }
                }
                
                if (noDefaultValue && allowsInstances) {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_CCS_REQUIRES_TARGET_CONTENT_TYPE, new Object[] { dbgDisplayName });
                }
            }
       }

        if (checkIndexationId == true) {

            if (foundIndexationId == false) {

                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_CANT_CBR_ENABLE_FOR_INDEXATIONID, new Object[] { dbgDisplayName });
            }

            // Checked after the IndexationId test, so a missing property is reported first.
            if (! CBRConfiguration.isCBREnabled(getOSCache())) {

                throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_CBR_ENABLE);
            }
        }
    }

    private void verifyPropertyDefinition(PropertyDefinition pd, Boolean[] hasIsNameProp, HashSet ids)
    {
        // A second definition with IsNameProperty true fails; the first only sets the shared flag.
        if (pd.getProperties().isPropertyPresent("IsNameProperty") && pd.get_IsNameProperty()) {

            if (hasIsNameProp[0] != null) {

                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_CLASS_DEFINITION_MULTIPLE_NAMES, new Object[] { dbgDisplayName });
            }
            else {

                hasIsNameProp[0] = true;
            }
        }

        // Ensure that there are no duplicate primary and alias ids on this class.

        if (pd.getProperties().isPropertyPresent("PrimaryId")) {

            // ids holds primary and alias ids together as strings, so an alias id equal to another
            // definition's primary id also fails: definition A with primary X and definition B
            // with alias X clash.
            if (ids.add(pd.get_PrimaryId().toString()) == false) {

                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_PROPDEF_ALREADY_PRESENT, new Object[] { pd.get_SymbolicName(), dbgDisplayName });
            }
        }

        if (pd.getProperties().isPropertyPresent("AliasIds")) {

            IdList aliasIds = pd.get_AliasIds();

            for (int j = 0; j < aliasIds.size(); j++) {

                if (ids.add(aliasIds.get(j).toString()) == false) {

                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE, new Object[] { "AliasIds", dbgDisplayName });
                }
            }
        }
    }
    
    private boolean isBackgroundSearchSubclass() {
        
        // With a root class id on the reference class, the answer is whether that root is the
        // background search class. Without one, creating a direct subclass of the background
        // search class counts, any other reference class is checked in the database with isKindOf,
        // and updating the background search class itself yields false.
        Id rootClassId = referenceCD.getRootClassId();
        boolean isBackgroundSearchSubclass = false;
        if(rootClassId !=null){
            isBackgroundSearchSubclass = rootClassId.equals(Constants.Class_CmBackgroundSearch);
        }
        else if(referenceCD.get_Id().equals(Constants.Class_CmBackgroundSearch) && executeChangeOp == ExecuteChangeOperation.CREATE){
            isBackgroundSearchSubclass = true;
        }
        else if (referenceCD.get_Id().equals(Constants.Class_CmBackgroundSearch) == false) {
            isBackgroundSearchSubclass = isKindOf(referenceCD.get_Id(), Constants.Class_CmBackgroundSearch );
        }
        return isBackgroundSearchSubclass;
    }
    
    private boolean isSubClassOf(Id parentClassId) {
        
        // Same decision as isBackgroundSearchSubclass, for any parent class id.
        Id rootClassId = referenceCD.getRootClassId();
        boolean isSubclassOf = false;
        if(rootClassId !=null){
            isSubclassOf = rootClassId.equals(parentClassId);
        }
        else if(referenceCD.get_Id().equals(parentClassId) && executeChangeOp == ExecuteChangeOperation.CREATE){
            isSubclassOf = true;
        }
        else if (!referenceCD.get_Id().equals(parentClassId)) {
            isSubclassOf = isKindOf(referenceCD.get_Id(), parentClassId );
        }
        return isSubclassOf;
    }
    
    /**
     * Checks in the database whether sourceClassId belongs to the hierarchy of targetClassId.
     * Works for abstract and concrete class ids.
     */
    private boolean isKindOf(Id sourceClassId, Id targetClassId) {
        
        // Both queries bind source, then target. For an abstract target the source's root class
        // must have the target as its superclass; otherwise the source's root class must be the
        // target itself.
        DBInBindingList whereVals = new DBInBindingList();
        whereVals.add(sourceClassId);
        whereVals.add(targetClassId);

        if (TableMetadata.isAbstractClass(targetClassId)) {
            return getDBContext().checkExists("ClassDefinition", 
                                                new StringBuilder().append("object_id = (SELECT root_class_id FROM ")
                                                                   .append(getDBContext().getQualifiedDBObjectName("ClassDefinition"))
                                                                   .append(" WHERE object_id = ?) ")
                                                                   .append("AND superclass_id = ?")
                                                                   .toString(), 
                                                whereVals);
        }
        return getDBContext().checkExists("ClassDefinition", "object_id = ? AND root_class_id = ?", whereVals);    
    }
    
    private void initAsSubclass()
    {
        // Work with the new and old arrays, specifying the protected properties from
        // previous array, and the right new ones from the new array into the newpdl.

        PropertyDefinitionList superPdl = referenceCD.get_PropertyDefinitions();

        // Builds the new class's property list: the first protectedSlots entries are clones of the
        // superclass definitions, each merged with any modification sent for that index and turned
        // into an inherited definition, followed by the request's inserts at or beyond
        // protectedSlots in list-update order. A superclass with 40 definitions plus inserts at 40
        // and 41 gives 42 entries and a ProtectedPropertyCount of 40.
        PropertyDefinitionList newPdl = Factory.PropertyDefinition.createList();

        for (int i = 0; i < protectedSlots; i++) {

            PropertyDefinitionImpl superPd = (PropertyDefinitionImpl) superPdl.get(i);

            // Cloning keeps the superclass's own definitions unchanged while the request's
            // modifications are applied.
            PropertyDefinitionImpl mergedPropDef = mergeSuperclassProperty(i, (PropertyDefinitionImpl)superPd.clone());

            PropertyDefinitionImpl inheritedPropDef = initAsInherited(mergedPropDef, obj.getObjectId());

            // subclass PD needs to have TableDefinition, ColumnId, etc. filled in based on superclass PD

            if (TableMetadata.isAbstractClass(referenceCD.getObjectId()) && isPersistent) {
                // For a subclass of an abstract base class, table and column ids come from the
                // static table layout matched against referenceTD.
                setTableAndColumnIds(inheritedPropDef);
            }

            newPdl.add(i, inheritedPropDef);
        }

        if (hasModifiedProps) {

            List modifiedPropDefs = getModifiedDependentPropertyValues("PropertyDefinitions");

            for (int i = 0; i < modifiedPropDefs.size(); i++) {

                ListUpdate lu = (ListUpdate) modifiedPropDefs.get(i);

                if (lu.getAction() == 0) {

                    // Inserts below protectedSlots are not appended;
                    // prepareLocalPropertyDefinitions has already rejected the non-inherited ones.
                    if (lu.getNewIndex() >= protectedSlots) {

                        newPdl.add(lu.getObject());
                    }
                }
            }
        }

        obj.getProperties().putValue("ProtectedPropertyCount", protectedSlots);
        obj.getProperties().putValue("PropertyDefinitions", newPdl);
    }

    private PropertyDefinitionImpl mergeSuperclassProperty(int index, PropertyDefinitionImpl targetPd)
    {
        // Applies the first action-3 update whose original index equals the slot to the cloned
        // superclass definition; copyMatchingProperties in merge mode rejects any property that
        // may not be changed there.
        if (hasModifiedProps) {

            List modifiedPropDefs = getModifiedDependentPropertyValues("PropertyDefinitions");

            for (int i = 0; i < modifiedPropDefs.size(); i++) {

                ListUpdate lu = (ListUpdate) modifiedPropDefs.get(i);

                if ((lu.getOrigIndex() == index) && (lu.getAction() == 3)) {

                    PropertyDefinitionImpl modifiedPd = (PropertyDefinitionImpl) lu.getObject();
                    PropertiesImpl modifiedProps = modifiedPd.getPropertiesImpl();
                    PropertiesImpl targetProps = targetPd.getPropertiesImpl();

                    copyMatchingProperties(ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(targetPd.getClassName()), modifiedProps, targetProps, true, targetPd.getAllowedChanges());
                    break;
                }
            }
        }

        return targetPd;
    }

    private void prepareLocalPropertyDefinitions()
    {
        // Checks and prepares the property list updates: non-inherited inserts get their template
        // values and must land at or after protectedSlots, inserted symbolic names must be unique
        // ignoring case, and on create codes 2 and 1 are refused. On update, a move to a different
        // index is refused for system-owned or inherited definitions and for targets below
        // protectedSlots.
        if (hasModifiedProps) {

            HashMap insertedProperties = new HashMap();  /* track inserted PDs */
            List modifiedPropDefs = getModifiedDependentPropertyValues("PropertyDefinitions");

            for (int i = 0; i < modifiedPropDefs.size(); i++) {

                ListUpdate lu = (ListUpdate) modifiedPropDefs.get(i);

                if (lu.getAction() == 0) {

                    PropertyDefinitionImpl newPD = (PropertyDefinitionImpl) lu.getObject();

                    // Initialize properties from template.
                    if (!newPD.getInheritedBool()) {

                        if (lu.getNewIndex() < protectedSlots) {

                            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_NO_SUPERCLASS_PROPS, new Object[] { newPD.get_SymbolicName() });
                        }

                        initFromTemplate(newPD);
                    }

                    // Track the symbolic names of added properties to detect duplicates.

                    if (!newPD.getInheritedBool() || allowFamilyDuplicateNames) {

                        // Keys are lower-cased, so "Title" and "TITLE" count as duplicates.
                        if (insertedProperties.put(newPD.get_SymbolicName().toLowerCase(), newPD.get_PrimaryId()) != null) {

                            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, allowFamilyDuplicateNames ? ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE_IN_HIERARCHY : ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE, new Object[] { newPD.get_SymbolicName(), dbgDisplayName, newPD.get_PrimaryId() });
                        }
                    }
                }
                else if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

                    if (lu.getAction() == 2 || lu.getAction() == 1) {

                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_DELETE_MOVE_SUPERCLASS_PROPS, null);
                    }
                }
                else {

                    // Skipped when the call context has property access checks disabled, as
                    // postExecuteChange sets around its subclass saves.
                    if (lu.getAction() == 1 && lu.getNewIndex() != lu.getOrigIndex()
                        && !CallState.getCallContext().isPropertyAccessCheckDisabled()) {

                        PropertyDefinitionImpl movedPD = (PropertyDefinitionImpl) lu.getObject();

                        if (logger.isDetailTraceEnabled()) logger.traceDetail("Moving property '" + dbgDisplayName + "." + movedPD.get_SymbolicName() + "' from slot " + lu.getOrigIndex() + " to " + lu.getNewIndex() + ", protectedSlots = " + protectedSlots + ", inheritedBool = " + movedPD.getInheritedBool() + ", systemOwned = " + movedPD.get_IsSystemOwned());

                        if (movedPD.get_IsSystemOwned()) {

                            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_PROPERTY_IS_SYSTEM_OWNED, new Object[] { movedPD.get_SymbolicName() });
                        }

                        if (movedPD.getInheritedBool()) {

                            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_PROPERTY_IS_INHERITED, new Object[] { movedPD.get_SymbolicName() });
                        }

                        if (lu.getNewIndex() < protectedSlots) {

                            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NO_SUPERCLASS_PROPS, new Object[] { movedPD.get_SymbolicName() });
                        }
                    }
                }
            }

            // When we're enforcing the symbolic name property for a hierarchy of classes, the above code would not
            // have caught a dup name on a currently existing property because the propertydef is marked inheritedbool = true.
            // So now we have to check all the inserted ones against the currently inserted (or just modified)

            if (insertedProperties.size() > 0) {

                // Each inserted name is also checked beyond the request: normally against the
                // database through validateSymbolicPropertyName for referenceTD's table, or in
                // family mode, during an update, against the other definitions in the class's
                // current list.
                Iterator symNames = insertedProperties.keySet().iterator();

                while (symNames.hasNext()) {

                    String symbolicName = (String) symNames.next();
                    Id primaryId = (Id) insertedProperties.get(symbolicName);
                    
                    if(!allowFamilyDuplicateNames){
                        
                        MetadataDefinitionPersister.validateSymbolicPropertyName(getDBContext(),
                                                                                 symbolicName,
                                                                                 primaryId,
                                                                                 referenceTD.get_Id());
                    }
                    else {
    
                        if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
    
                            List pdl = ((ClassDefinition) obj).get_PropertyDefinitions();
    
                            for (int i = 0; i < pdl.size(); i++) {
    
                                PropertyDefinition pd = (PropertyDefinition) pdl.get(i);
    
                                if (!pd.get_PrimaryId().equals(primaryId)) {
    
                                    if (pd.get_SymbolicName().equalsIgnoreCase(symbolicName)) {
    
                                        throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                                                                         ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE_IN_HIERARCHY,
                                                                         new Object[] { symbolicName,
                                                                                       dbgDisplayName,
                                                                                       primaryId });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private PropertyDefinition initFromTemplate(PropertyDefinitionImpl curPD)
    {
        // Completes an inserted definition from its PropertyTemplate. Only properties the
        // definition lacks are copied from the template; Id is dropped, the boolean flags default
        // to false, PrimaryId becomes the template's id and PersistenceType defaults to 0. A
        // PersistenceType of 1 without a TableDefinition takes the reference class's table. The
        // result is marked not inherited, changeable and dirty.
        PropertiesImpl curPDProps = curPD.getPropertiesImpl();

        Property propPt = null;

        if (curPDProps.isPropertyPresent("PropertyTemplate")) {

            propPt = curPDProps.get("PropertyTemplate");
        }

        // The template must be present and be either a reference or a value; otherwise the
        // required-value error at the end is thrown.
        if (curPDProps.isPropertyPresent("PropertyTemplate") &&
            (propPt == null || propPt.getState().equals(PropertyState.REFERENCE) || propPt.getState().equals(PropertyState.VALUE))) {

            PropertyTemplateImpl pt = (PropertyTemplateImpl) IndependentClassRetriever.getObjectById(getOSCache(), ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_PropertyTemplate), getRepositoryId(propPt), null, null, true, false);

            // A null result is reported as an object-not-found error naming the template id.
            if (pt == null) {

                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[] { getRepositoryId(propPt), "PropertyTemplate" });
            }

            PropertiesImpl ptProps = pt.getPropertiesImpl();


            copyMatchingProperties(ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(curPD.getClassName()), ptProps, curPDProps, false, false);

            if (curPDProps.isPropertyPresent("Id")) {

                curPDProps.removeFromCache("Id");
            }

            if (!curPDProps.isPropertyPresent("IsValueRequired")) {

                curPDProps.putValue("IsValueRequired", false);
            }

            if (!curPDProps.isPropertyPresent("IsHidden")) {

                curPDProps.putValue("IsHidden", false);
            }

            if (!curPDProps.isPropertyPresent("IsNameProperty")) {

                curPDProps.putValue("IsNameProperty", false);
            }

            if (!curPDProps.isPropertyPresent("IsSystemOwned")) {

                curPDProps.putValue("IsSystemOwned", false);
            }

            curPDProps.putValue("PrimaryId", getRepositoryId(propPt));

            if (curPDProps.isPropertyPresent("PersistenceType")) {

                // In the case where we want the property to be persistent but we don't
                // yet know the table ID, that has to be deduced from the super.

                if (curPDProps.getInteger32Value("PersistenceType").intValue() == 1 &&
                    (!curPDProps.isPropertyPresent("TableDefinition"))) {

                    // Take the table ID from the super-class (works even if the superclass itself doesn't
                    // have a table because it too inherited - and has the table ID set.

                    curPDProps.putValue("TableDefinition", referenceCD.getProperties().getEngineObjectValue("TableDefinition"));
                }
            }
            else {

                // A definition sent without a PersistenceType is given 0.
                curPDProps.putValue("PersistenceType", 0);
            }

            curPD.setInheritedBool(false);
            curPD.setAllowedChanges(true);
            curPDProps.setDirty(true);

            return curPD;
        }
        else {

            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "PropertyTemplate" });
        }
    }

    protected PropertyDefinitionImpl initAsInherited(PropertyDefinitionImpl existingPD, Id parentObjId)
    {
        // Copies a definition into a fresh typed instance marked inherited and dirty. The
        // Prop_This definition is special: its RequiredClassId becomes the new class's id, so it
        // points to the subclass rather than the superclass.
        PropertyDefinitionImpl inheritedPD = getTypedPropertyDefinition(existingPD);

        PropertiesImpl inheritedPDProps = ((EngineObjectImpl)inheritedPD).getPropertiesImpl();
        PropertiesImpl existingPDProps = ((EngineObjectImpl)existingPD).getPropertiesImpl();

        copyMatchingProperties(ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(inheritedPD.getClassName()), existingPDProps, inheritedPDProps, false, false);

        if (inheritedPD.get_PrimaryId().equals(Constants.Prop_This)) {

            inheritedPDProps.putValue("RequiredClassId", parentObjId);
        }

        inheritedPD.setSecurityPropagation(existingPD.getSecurityPropagation());
        inheritedPD.setAllowedChanges(existingPD.getAllowedChanges());
        inheritedPD.setDbgDisplayName(existingPD.getDbgDisplayName());
        inheritedPD.setInheritedBool(true);
        inheritedPDProps.setDirty(true);

        return inheritedPD;
    }

    private void copyMatchingProperties(ClassInfo ci, PropertiesImpl src, PropertiesImpl dest, boolean mergeSuperPD, boolean allowedChanges)
    {
        // Walks the properties the class info lists and copies those present in src. In merge mode
        // every copied property must be writable for the target definition, judged from its
        // PrimaryId, IsSystemOwned, persistence and Cardinality, and it overwrites dest; otherwise
        // a property is copied only when dest lacks it and src has a value.
        boolean isPDSystemOwned = false;
        boolean isPDPersistent = false;
        int cardinality = 0;
        Id ptId = null;

        if (mergeSuperPD) {

            ptId = dest.getIdValue("PrimaryId");
            isPDSystemOwned = dest.getBooleanValue("IsSystemOwned");
            isPDPersistent = dest.getInteger32Value("PersistenceType").intValue() == 1;
            cardinality = dest.getInteger32Value("Cardinality");
        }

        int numProps = ci.getNumProperties();

        for (int i = 0; i < numProps; i++) {

            PropertyInfo pi = ci.getPropertyInfo(i);

            if (src.isPropertyPresent(pi.getSymbolicPropertyName())) {

                if (mergeSuperPD) {

                    boolean isWritable = false;

                    if (pi.isReadOnly() == false) {

                        isWritable = PropertyDefinitionRetriever.isPropertyWritable(ptId, pi.getPrimaryId(), isPDSystemOwned, true, isPDPersistent, cardinality, allowedChanges ? 1 : 0);
                    }

                    if ((isWritable == false) || pi.isReadOnly()) {

                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_READONLY_PROPERTY, new Object[] { pi.getSymbolicPropertyName() });
                    }

                    PropertyImpl srcProp = (PropertyImpl) src.get(pi.getSymbolicPropertyName());

                    dest.put((PropertyImpl) srcProp.clone());
                }
                else if (!dest.isPropertyPresent(pi.getSymbolicPropertyName())) {

                    PropertyState propState = src.get(pi.getSymbolicPropertyName()).getState();

                    if (!propState.equals(PropertyState.NO_VALUE)) {

                        PropertyImpl srcProp = (PropertyImpl) src.get(pi.getSymbolicPropertyName());
                        dest.put((PropertyImpl) srcProp.clone());
                    }
                }
            }
        }
    }

    private PropertyDefinitionImpl getTypedPropertyDefinition(PropertyDefinition propDef)
    {
        // Picks the typed definition class from the data type's value, 1 to 8; any other value is
        // rejected as an invalid object type.
        PropertyDefinitionImpl newPD = null;
        TypeID dt = propDef.get_DataType();

        switch (dt.getValue()) {

            case 1:
                newPD = (PropertyDefinitionBinaryImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionBinary"), null, null);
                break;

            case 2:
                newPD = (PropertyDefinitionBooleanImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionBoolean"), null, null);
                break;

            case 3:
                newPD = (PropertyDefinitionDateTimeImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionDateTime"), null, null);
                break;

            case 4:
                newPD = (PropertyDefinitionFloat64Impl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionFloat64"), null, null);
                break;

            case 5:
                newPD = (PropertyDefinitionIdImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionId"), null, null);
                break;

            case 6:
                newPD = (PropertyDefinitionInteger32Impl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionInteger32"), null, null);
                break;

            case 7:
                newPD = (PropertyDefinitionObjectImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionObject"), null, null);
                break;

            case 8:
                newPD = (PropertyDefinitionStringImpl) ObjectFactory.getInstance(new DependentIdentity("PropertyDefinitionString"), null, null);
                break;

            default:
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, null);
        }

        return newPD;
    }

    private PropertyFilter getFilter(PropertyFilter filter, int depth)
    {
        // Adds the scalars plus the property definitions and their related objects one level
        // deeper; with depth 1, PropertyDefinitions, TableDefinition and AuditAs sit at level 1
        // and PropertyDefaultObject, ChoiceList, MarkingSet and PropertyTemplate at level 2.
        filter = addScalarsToFilter(filter, depth);

        filter.addIncludeProperty(depth, null, Boolean.TRUE, "PropertyDefinitions", null);
        filter.addIncludeProperty(depth + 1, null, null, "PropertyDefaultObject", null);
        filter.addIncludeProperty(depth + 1, null, null, "ChoiceList", null);
        filter.addIncludeProperty(depth + 1, null, null, "MarkingSet", null);
        filter.addIncludeProperty(depth, null, null, "TableDefinition", null);
        filter.addIncludeProperty(depth + 1, null, null, "PropertyTemplate", null);
        filter.addIncludeProperty(depth, null, null, "AuditAs", null);

        return filter;
    }

    protected PropertyFilter getPreloadObjectFilter()
    {
        // Deepens the preload only when property or audit definitions changed, using depth 2 for
        // the nested items; property changes also need the superclass and the immediate
        // subclasses.
        PropertyFilter pf = super.getPreloadObjectFilter();

        boolean hasPDChanges = obj.getDirtyProperty("PropertyDefinitions") != null;
        boolean hasADChanges = obj.getDirtyProperty("AuditDefinitions") != null;

        // If we're doing property or audit definitions, supply data for deeper operations.

        if (hasPDChanges || hasADChanges) {

            pf = getFilter(pf, 2);

            if (hasPDChanges) {

                pf.addIncludeProperty(1, null, null, "SuperclassDefinition", null);
                pf.addIncludeProperty(1, null, null, "ImmediateSubclassDefinitions", null);
            }

            if (hasADChanges) {

                // With its items (levelDependents), which a replacement of the list deletes.
                pf.addIncludeProperty(0, null, Boolean.TRUE, "AuditDefinitions", null);
            }
        }

        return pf;
    }

    private ClassDefinitionImpl getSuperClassDefinition(Id classDefId)
    {
        // Fetches the class definition with security checking disabled, restoring the previous
        // setting in finally. It assigns the result to superCD as well as returning it, and leaves
        // out DisplayName and DescriptiveText.
        PropertyFilter filter = new PropertyFilter();

        filter = getFilter(filter, 1);
        filter.addExcludeProperty("DisplayName");
        filter.addExcludeProperty("DescriptiveText");

        boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();

        try {
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            superCD = (ClassDefinitionImpl)IndependentClassRetriever.getObjectById(getOSCache(),
                                                                                   ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_ClassDefinition),
                                                                                   classDefId,
                                                                                   filter,
                                                                                   filter,
                                                                                   true,
                                                                                   true);
        }
        finally {
            CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
        }

        return superCD;
    }

    private Id getRepositoryId(Property prop)
    {
        // Both helpers expect a property holding an object reference; getRepositoryId also needs
        // that reference to be a RepositoryIdentity.
        return ((RepositoryIdentity) ((PropertyImpl) prop).getObjectReference()).getObjectId();
    }

    private String getRepositoryClass(Property prop)
    {
        return ((PropertyImpl) prop).getObjectReference().getClassIdentity();
    }

    protected void loadSubclassDefinitions()
    {
        // Copies ImmediateSubclassDefinitions into subclasses once until reset; on create it
        // returns without loading, so getNumSubclassDefinitions reports 0.
        if (subclassesLoaded || executeChangeOp == ExecuteChangeOperation.CREATE) {

            return;
        }

        subclasses = null;

        Property prop = obj.getProperty("ImmediateSubclassDefinitions");

        if (prop == null) {

            numSubclasses = 0;
        }
        else {

            subclasses = new ArrayList();

            Iterator iter = prop.getIndependentObjectSetValue().iterator();

            while (iter.hasNext()) {

                subclasses.add(iter.next());
            }

            numSubclasses = subclasses.size();
        }

        subclassesLoaded = true;

        return;
    }

    protected int getNumSubclassDefinitions()
    {
        // Loads lazily on first use.
        if (!subclassesLoaded) {

            loadSubclassDefinitions();
        }

        return numSubclasses;
    }

    protected ClassDefinitionImpl getSubclassDefinition(int index)
    {
        // Returns null before loading; an index outside 0 to numSubclasses - 1 throws a bad-index
        // error.
        if (!subclassesLoaded || subclasses == null) {

            return null;
        }

        if (index < 0 || index >= numSubclasses) {

            throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX);
        }

        return (ClassDefinitionImpl) subclasses.get(index);
    }

    protected PropertyDefinitionImpl getSuperclassProperty(Id primaryId)
    {
        // Linear search of superCD's definitions by primary id; returns null when none matches.
        PropertyDefinitionImpl superPropDef = null;
        PropertyDefinitionList superProps = superCD.get_PropertyDefinitions();
        int numPropDefs = superProps.size();

        for (int i = 0; i < numPropDefs; i++) {

            PropertyDefinitionImpl propDef = (PropertyDefinitionImpl) superProps.get(i);
            Id propDefId = propDef.get_PrimaryId();

            if (propDefId.equals(primaryId)) {

                superPropDef = propDef;
                break;
            }
        }

        return superPropDef;
    }

    public void preChangeDefaultSecurity()
    {
        // On create the default instance descriptor is built from explicit permissions or copied
        // from the superclass's default descriptor, which must exist. On update it is rebuilt only
        // when DefaultInstancePermissions changed, starting from the stored descriptor or a new
        // one. A dirty DefaultInstanceOwner then sets the owner, creating the descriptor first if
        // needed.
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

            PropertyImpl diPermissions = (PropertyImpl) obj.getDirtyPropertyWithValueSet("DefaultInstancePermissions");

            if ((diPermissions != null) && diPermissions.isDirty()) {

                // The DefaultInstancePermissions have been set
                defaultInstanceSD = new SecurityDescriptor(null, null, getUserIdentity(), null);

                defaultInstanceSD.updateAccessPermissionList(diPermissions.getUpdateListValue(),
                                                             "DefaultInstancePermissions");
            }
            else {

                // A missing cache entry for the superclass's default descriptor is treated as an
                // unexpected error.
                Id superClassDefSecId = superCD.getDefaultSecurityId();
                SDCacheEntry sdce = SecurityServer.loadSecDesc(getDBContext(), superClassDefSecId);

                if (sdce == null) {

                    // should not be null
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null, ExceptionContext.PERSIST_INHERITED_PROPERTY_NOT_FOUND, new Object[] {"DefaultInstancePermissions"});
                }

                defaultInstanceSD = SecurityDescriptor.createCopy(sdce.getSecurityDescriptor());
            }
        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {

            //Check if we have any modification to user rights on Default Instance Security Descriptor
            PropertyImpl diPermissions = (PropertyImpl) obj.getProperty("DefaultInstancePermissions");

            if ((diPermissions != null) && diPermissions.isDirty()) {

                // The stored default descriptor is the starting point when it loads; otherwise a
                // new descriptor is built for the current user identity.
                SDCacheEntry sdce = SecurityServer.loadSecDescNoException(getDBContext(), referenceCD.getDefaultSecurityId());

                if (sdce == null) {

                    defaultInstanceSD = new SecurityDescriptor(null, null, getUserIdentity(), null);
                }
                else {

                    defaultInstanceSD = new SecurityDescriptor(sdce.getSecurityDescriptor());
                }

                defaultInstanceSD.updateAccessPermissionList(diPermissions.getUpdateListValue(),
                                                             "DefaultInstancePermissions");
            }
        }

        Property dio = obj.getProperty("DefaultInstanceOwner");

        if (dio != null && dio.isDirty()) {

            // Only a value state resolves to a security id; any other state gives a null owner.
            SecurityId ownerId = (dio.getState() == PropertyState.VALUE) ? SecurityProvider.getSecurityId(dio.getStringValue(), "DefaultInstanceOwner") : null;

            if (defaultInstanceSD == null) {

                SDCacheEntry sdce = SecurityServer.loadSecDescNoException(getDBContext(), referenceCD.getDefaultSecurityId());

                if (sdce == null) {

                    defaultInstanceSD = new SecurityDescriptor(null, null, getUserIdentity(), null);
                }
                else {

                    defaultInstanceSD = new SecurityDescriptor(sdce.getSecurityDescriptor());
                }
            }

            defaultInstanceSD.setOwner(ownerId);
        }
    }

    private void checkSymbolicName()
    {
        // Uses the request's SymbolicName or, on create, derives one from dbgDisplayName; a dirty
        // name is checked for allowed characters and uniqueness among class definitions.
        // Afterwards dbgDisplayName holds the symbolic name, so later error messages show it.
        // getCustomTableName also calls this, during prepareChanges.
        String symbolicName = dbgDisplayName;

        Property symbolicNameProp = obj.getPropertyWithValueSet("SymbolicName");

        if (symbolicNameProp != null) {

            symbolicName = symbolicNameProp.getStringValue();

            if (symbolicNameProp.isDirty()) {

                validateSymbolicNameCharacters("SymbolicName", symbolicName);

                if (isUniqueSymbolicName("ClassDefinition", symbolicName) == false) {

                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE, new Object[] { "SymbolicName", dbgDisplayName == null ? obj.getClassName() : dbgDisplayName });
                }
            }
        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

            deriveSymbolicName("ClassDefinition", symbolicName);
        }

        dbgDisplayName = obj.getProperties().getStringValue("SymbolicName");
    }

    private void removeDuplicateAuditDefinitions()
    {
        // Removes, in place, later audit definitions whose key matches an earlier one; the index
        // advances only when nothing was removed. For [A, B, A2] with A2's key equal to A's, A2 is
        // removed and [A, B] remains.
        if (obj.getProperties().isPropertyPresent("AuditDefinitions") == false) {

            return;
        }

        // Scan through existing audit definitions to remove any that are duplicates from a persistence
        // point of view (object changes are detected and rejected elsewhere).

        AuditDefinitionList adl = ((SubscribableClassDefinition)obj).get_AuditDefinitions();
        HashMap<String, Integer> mapEvents = new HashMap<String, Integer>();

        int i = 0;

        while (i < adl.size())
        {
            AuditDefinitionImpl ad = (AuditDefinitionImpl)adl.get(i);
            String adKey = getAuditDefinitionKey(ad);

            if (mapEvents.containsKey(adKey))
            {
                // duplicate found - remove
                adl.remove(i);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Removed duplicate AuditDefinition entry with key: '" + adKey + "'");
            }
            else
            {
                // not encountered before - add to dictionary
                mapEvents.put(adKey, i);
                i++;
            }
        }
    }

    private String getAuditDefinitionKey(AuditDefinitionImpl ad)
    {
        // With only EventClass E set, the key is ":E::::true:false:false:false:2", the defaults
        // filling the boolean and integer sections.
        StringBuffer adKey = new StringBuffer();
        adKey.append(getKeySectionId(ad, "EventClass"));
        adKey.append(getKeySectionString(ad, "DisplayName"));
        adKey.append(getKeySectionString(ad, "FilterExpression"));
        adKey.append(getKeySectionString(ad, "FilteredPropertyId"));
        adKey.append(getKeySectionBoolean(ad, "IsEnabled", Boolean.TRUE));
        adKey.append(getKeySectionBoolean(ad, "AuditSuccess", Boolean.FALSE));
        adKey.append(getKeySectionBoolean(ad, "AuditFailure", Boolean.FALSE));
        adKey.append(getKeySectionBoolean(ad, "IncludeSubclassesRequested", Boolean.FALSE));
        adKey.append(getKeySectionInteger(ad, "ObjectStateRecordingLevel", Integer.valueOf(2)));
        return adKey.toString();
    }

    private void removeDuplicateCPDefinitions()
    {
        // Groups change preprocessor definitions by action id. A later one with the same action,
        // display name and enabled flag is removed; one with the same action but a different name
        // or flag fails unless allowDuplicateCPDs is set, in which case it is kept. The map holds
        // the first definition's name-and-flag key for each action.
        if (!obj.getProperties().isPropertyPresent("ChangePreprocessorDefinitions"))
        {
            return;
        }

        // Scan through existing ChangePreprocessor definitions to remove any that are duplicates from a persistence
        // point of view (object changes are detected and rejected elsewhere).

        CmChangePreprocessorDefinitionList cpdl = ((SubscribableClassDefinition)obj).get_ChangePreprocessorDefinitions();
        HashMap<String, String> mapEvents = new HashMap<String, String>();

        int i = 0;

        while (i < cpdl.size())
        {
            CmChangePreprocessorDefinitionImpl cpd = (CmChangePreprocessorDefinitionImpl)cpdl.get(i);
            String cpdKey1 = getKeySectionId(cpd, "ChangePreprocessorAction");
            String cpdKey2 = getCPDefinitionKey(cpd);

            if (mapEvents.containsKey(cpdKey1))
            {
                // duplicate found - remove or fail depending on switch setting
                String mapKey2 = mapEvents.get(cpdKey1);
                if (cpdKey2.equals(mapKey2))
                {
                    cpdl.remove(i);
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Removed duplicate CPDefinition entry with key: '" + cpdKey1 + cpdKey2 + "'");
                }
                else if (!allowDuplicateCPDs)
                {
                    // substring(1) drops the leading ":" of the key section, leaving the display
                    // name.
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_DUPLICATE_CP_DEFINITION,
                                                     new Object[] { getKeySectionString(cpd, "DisplayName").substring(1), dbgDisplayName });
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("A duplicate CPDefinition entry with key: '" + cpdKey1 + cpdKey2 + "' was encountered (and ignored) during persistence of class definition '" + dbgDisplayName + "'.");
                    // keep the entry and move past it
                    i++;
                }
            }
            else
            {
                // not encountered before - add to dictionary
                mapEvents.put(cpdKey1, cpdKey2);
                i++;
            }
        }
    }
    
    private void duplicateTextPreprocessorCheck()
    {
        // Runs only when the text indexing preprocessor list is present and dirty. It walks up the
        // superclass chain, fetching each ancestor's list, looking for an XML preprocessor; if one
        // exists, this class's list must be empty. Then each action may appear once, and an XML
        // preprocessor is allowed only as the sole entry.
        if (!obj.getProperties().isPropertyPresent("TextIndexingPreprocessorDefinitions")
                || obj.getProperties().get("TextIndexingPreprocessorDefinitions").isDirty() == false)
        {
            return;
        }
        
        // check to see currently if a superclass, at any level, has a XML text pre-processor.
        // if so, this class may not define text indexing preprocessors of its own.

        SubscribableClassDefinition scd = (SubscribableClassDefinition)obj;

        boolean hasSuperClassWithXMLPreprocessor = false;
        
        ClassDefinition superclassdef  = scd.get_SuperclassDefinition();
        
        if (superclassdef != null)
        {
            // The walk starts from a clone of the superclass, so the fetchProperty calls below
            // operate on the clone.
            superclassdef = (ClassDefinition) ((EngineObjectImpl)superclassdef).clone(true, null);
        }
        
        while (!hasSuperClassWithXMLPreprocessor &&
               superclassdef instanceof SubscribableClassDefinition)
        {
            SubscribableClassDefinition parentclass = (SubscribableClassDefinition) superclassdef;
            Property prop = parentclass.fetchProperty("TextIndexingPreprocessorDefinitions",
                                                                                        null);
            CmTextIndexingPreprocessorDefinitionList supercpdl = (CmTextIndexingPreprocessorDefinitionList) prop.getDependentObjectListValue();
            
            for (Iterator iter = supercpdl.iterator(); iter.hasNext() && !hasSuperClassWithXMLPreprocessor; ) {
                
                CmTextIndexingPreprocessorDefinitionImpl stpd = (CmTextIndexingPreprocessorDefinitionImpl) iter.next();
                
                CmTextIndexingPreprocessorAction sta = stpd.getProperties().isPropertyPresent("TextIndexingPreprocessorAction") ?
                                         stpd.get_TextIndexingPreprocessorAction() : null;
                                         
                if ((sta != null)
                        && (sta.getProperties().isPropertyPresent("CmOutputContentType"))
                        && IndexPreprocessorUtil.isXMLPreprocessorOutputType(sta.getProperties().getStringValue("CmOutputContentType")))
                {
                    hasSuperClassWithXMLPreprocessor = true;
                }
            }
            
            // The loop stops at the first ancestor that isn't subscribable, which includes a null
            // superclass.
            superclassdef  = parentclass.get_SuperclassDefinition();
            
        }
        
        // Check this class's text indexing preprocessor definitions for duplicate actions and XML preprocessor constraints.

        CmTextIndexingPreprocessorDefinitionList cpdl = ((SubscribableClassDefinition)obj).get_TextIndexingPreprocessorDefinitions();
        HashSet<String> mapEvents = new HashSet<String>();
        
        // An empty list passes even when an ancestor has an XML preprocessor.
        if ( (hasSuperClassWithXMLPreprocessor && !cpdl.isEmpty()) )
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_TEXT_PREPROCESSOR_DEF_ONE_XML_ALLOWED, null);
        }

        int i = 0;

        while (i < cpdl.size())
        {
            CmTextIndexingPreprocessorDefinitionImpl tpd = (CmTextIndexingPreprocessorDefinitionImpl)cpdl.get(i);
            String cpdKey1 = getKeySectionId(tpd, "TextIndexingPreprocessorAction");

            if (mapEvents.contains(cpdKey1))
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_DUPLICATE_TP_DEFINITION,
                                                 new Object[] { getKeySectionString(tpd, "DisplayName").substring(1), dbgDisplayName });
            }
            
            CmTextIndexingPreprocessorAction ta = tpd.getProperties().isPropertyPresent("TextIndexingPreprocessorAction") ?
                                                  tpd.get_TextIndexingPreprocessorAction() : null;
            
            // an XML preprocessor must be the only one in this class's collection
            
            if ((ta != null)
                    && (ta.getProperties().isPropertyPresent("CmOutputContentType"))
                    && IndexPreprocessorUtil.isXMLPreprocessorOutputType(ta.getProperties().getStringValue("CmOutputContentType")))
            {
                // A list with an XML preprocessor and any second entry fails, whatever their
                // order.
                if (cpdl.size() > 1)
                {
                    throw new EngineRuntimeException(ExceptionCode.CBR_TEXT_PREPROCESSOR_DEF_ONE_XML_ALLOWED, null);
                }
            }
            
            mapEvents.add(cpdKey1);
            i++;
        }
    }

    // Keys are built from sections, each prefixed with ":".

    private String getCPDefinitionKey(CmChangePreprocessorDefinitionImpl cpd)
    {
        // For display name "Stamp" with IsEnabled absent the key is ":Stamp:true".
        StringBuffer cpdKey = new StringBuffer();
        cpdKey.append(getKeySectionString(cpd, "DisplayName"));
        cpdKey.append(getKeySectionBoolean(cpd, "IsEnabled", Boolean.TRUE));
        return cpdKey.toString();
    }

    private String getKeySectionString(EngineObjectImpl eo, String propName)
    {
        // Absent and null values both give ":", so they produce the same key.
        StringBuffer section = new StringBuffer();
        section.append(":");
        if (eo.getProperties().isPropertyPresent(propName))
        {
            String val = eo.getProperties().getStringValue(propName);
            if (val != null)
                section.append(val);
        }

        return section.toString();
    }

    private String getKeySectionId(EngineObjectImpl eo, String propName)
    {
        StringBuffer section = new StringBuffer();
        section.append(":");
        if (eo.getProperties().isPropertyPresent(propName))
        {
            Id val = eo.getProperties().getIdValue(propName);
            if (val != null)
                section.append(val.toString());
        }

        return section.toString();
    }

    private String getKeySectionBoolean(EngineObjectImpl eo, String propName, Boolean defaultValue)
    {
        // An absent property and a null value both fall back to the default, so an unset IsEnabled
        // and an explicit true give the same section.
        StringBuffer section = new StringBuffer();
        section.append(":");
        if (eo.getProperties().isPropertyPresent(propName))
        {
            Boolean val = eo.getProperties().getBooleanValue(propName);
            if (val != null)
                section.append(val.toString());
            else
                section.append(defaultValue.toString());
        }
        else
        {
            section.append(defaultValue.toString());
        }

        return section.toString();
    }

    private String getKeySectionInteger(EngineObjectImpl eo, String propName, Integer defaultValue)
    {
        // Same fallback as the boolean section; an unset ObjectStateRecordingLevel and an explicit
        // 2 give ":2".
        StringBuffer section = new StringBuffer();
        section.append(":");
        if (eo.getProperties().isPropertyPresent(propName))
        {
            Integer val = eo.getProperties().getInteger32Value(propName);
            if (val != null)
                section.append(val.toString());
            else
                section.append(defaultValue.toString());
        }
        else
        {
            section.append(defaultValue.toString());
        }

        return section.toString();
    }

    class EAHelper
    {
        /**
         * Wraps one external alias after checking that it has AliasDirection, a resolvable
         * ExternalRepository and ClassIdentity, plus PropertyIdentity for property aliases; a
         * missing one throws a required-value error naming it.
         */
        private boolean isECA;
        private ExternalAlias ea;
        private ReplicationDirection dir;
        private Id repoId;
        private String classIdentity;
        private String propertyIdentity;
        private String repoName = null;

        EAHelper(ExternalAlias ea)
        {
            this.ea = ea;
            this.isECA = ea instanceof ExternalClassAlias;

            // code to read and/or verify properties of the ExternalClassAlias or ExternalPropertyAlias, or else
            // throw exceptions.

            if (!ea.getProperties().isPropertyPresent("AliasDirection")) {

                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object [] { "AliasDirection" });
            }

            dir = ea.get_AliasDirection();

            boolean hasRepo = false;

            if (ea.getProperties().isPropertyPresent("ExternalRepository")) {
                ObjectReferenceBase orb = PersisterBase.getResolvedObjectReference((PropertyImpl) ea.getProperties().get("ExternalRepository"));
                if (orb != null) {
                    repoId = orb.getObjectId();
                    hasRepo = true;
                }
            }

            if (!hasRepo) {

                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object [] { "ExternalRepository" });
            }

            if (!ea.getProperties().isPropertyPresent("ClassIdentity")) {

                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object [] { "ClassIdentity" });
            }

            if (isECA) {

                classIdentity = ((ExternalClassAlias)ea).get_ClassIdentity();
            }
            else {

                classIdentity = ((ExternalPropertyAlias)ea).get_ClassIdentity();

                if (!ea.getProperties().isPropertyPresent("PropertyIdentity")) {

                    throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object [] { "PropertyIdentity" });
                }

                propertyIdentity = ((ExternalPropertyAlias)ea).get_PropertyIdentity();
            }
        }

        boolean isExternalClassAlias()
        {
            return isECA;
        }

        boolean isExternalPropertyAlias()
        {
            return !isECA;
        }

        boolean isInbound()
        {
            // BOTH counts as both inbound and outbound.
            return dir.equals(ReplicationDirection.BOTH) || dir.equals(ReplicationDirection.INBOUND);
        }

        boolean isOutbound()
        {
            return dir.equals(ReplicationDirection.BOTH) || dir.equals(ReplicationDirection.OUTBOUND);
        }

        boolean isCompatibleDirection(ReplicationDirection rd)
        {
            // BOTH on either side is compatible; otherwise the directions must be equal.
            if (rd.equals(ReplicationDirection.BOTH) || dir.equals(ReplicationDirection.BOTH)) {

                return true;
            }

            return rd.equals(dir);
        }

        ReplicationDirection getDirection()
        {
            return dir;
        }

        Id getExternalRepositoryId()
        {
            return repoId;
        }

        String getExternalRepositoryName()
        {
            // The name is resolved once and cached, falling back to the id string when the
            // repository can't be found.
            if (repoName == null) {

                repoName = repoId.toString();
                GCDObject repo = GCDHelper.getObjectNoError(repoId);

                if (repo != null) {

                    repoName = GCDHelper.getName(repo);
                }
            }

            return repoName;
        }

        String getClassIdentity()
        {
            return classIdentity;
        }

        String getPropertyIdentity()
        {
            return propertyIdentity;
        }
    }

    private static class FilterParameters
    {
        /**
         * One filter to re-check after the change. ecParams is one longer than the params given,
         * and postExecuteChange fills that last slot with the failing expression or property.
         */
        public String FilterExpression;
        public String FilteredProperty;
        ObjectType objectType;
        String[] ecParams;
        
        public enum ObjectType
        {
            AUDITDEFINITION,
            TASK_PRECONDITION,
            TASK_POSTCONDITION
        };

        public FilterParameters(String expression, String filteredProp, ObjectType type, String[] params)
        {
            // For example params {"Doc"} gives ecParams ["Doc", null].
            FilterExpression = expression;
            FilteredProperty = filteredProp;
            objectType = type;
            ecParams = new String[params.length+1];
            for (int i = 0; i < params.length; i++) {
                ecParams[i] = params[i];
            }
        }
    }

    /**
     * Creates a new custom table definition for this CD
     */
    private TableDefinition createCustomTableDefinition(Id abstractClassId)
    {
        // Creates the database table first, then inserts a TableDefinition row for it with the
        // security id of the TableDefinition table's own row and the object store's index location
        // and case-insensitive search setting, and reads that row back with its dependents.
        String tableName = getCustomTableName();
        TableDef tableDef = createCustomTable(abstractClassId, tableName);

        // Create corresponding TableDefinition object now
        Id securityId = getTableSecurityId();
        String indexLocation = GCDHelper.getIndexStorageLocation(getObjectStoreId());
        boolean fcisValue = GCDHelper.getForceCaseInsensitiveSearch(getObjectStoreId());
        Id tableId = tableData.insertTableDefinition(getDBContext(), tableDef, tableName, securityId, indexLocation, fcisValue);

        // Reconstruct the newly created TableDefinition in this session
        PropertyFilter pf = new PropertyFilter();
        pf.setLevelDependents(true);

        return (TableDefinitionImpl) IndependentClassRetriever.getObjectById(getOSCache(), ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_TableDefinition), tableId, pf, pf, true, false);
    }

    /**
     * Create the specific table
     * 
     * @param abstractClassId The abstract base class whose table layout is used.
     * @param tableName The custom table name to create
     * @return New java object representing the database table
     */
    private TableDef createCustomTable(Id abstractClassId, String tableName)
    {
        // Copies the abstract class's static table layout under the new name. When the database
        // context wants DDL in a local transaction, the statements run and commit there at once, a
        // rollback listener is registered to drop the table again, and a failure rolls the local
        // transaction back before rethrowing; otherwise tableList stays null and the DDL runs on
        // the current context.
        if (tableData == null) {

            tableData = new TableMetadata();
        }

        // locate superclass table definition
        TableDef tableDef = tableData.locateTableDef(abstractClassId);

        String tableLocation = GCDHelper.getTableStorageLocation(getObjectStoreId());
        String indexLocation = GCDHelper.getIndexStorageLocation(getObjectStoreId());
        String lobLocation = GCDHelper.getLOBStorageLocation(getObjectStoreId());
        boolean fcisValue = GCDHelper.getForceCaseInsensitiveSearch(getObjectStoreId());
        DBStatementList tableList = null;

        // When required, the DDL runs in its own local transaction so it can be committed or rolled back independently.

        boolean useLocalTransaction = getDBContext().ddlInLocalTransaction();

        if (useLocalTransaction) {
            tableList = new DBStatementList(CallState.getCallContext().beginLocalTransaction(getDBContext().getObjectStoreId()));
        }

        try {

            // creates the database table from the java object
            tableData.createTable((useLocalTransaction ? tableList.getDBContext() : getDBContext()), tableDef, tableName, tableLocation, indexLocation, lobLocation, fcisValue, tableList, false, false);

            if (useLocalTransaction) {

                // Execution, commit and close all happen before the listener is registered.
                tableList.executeAndCheckStatements();
                tableList.getDBContext().commitConnection();
                tableList.getDBContext().close();
                tableList.close();

                // Register a listener that drops the committed table if the enclosing transaction rolls back.

                String sequenceName = null;

                // The sequence is named only for sequential tables outside MSSQL, matching
                // dropCustomRootTableInfo.
                if (TableMetadata.isAbstractSequential(tableDef) && (tableList.getDBContext().getDBType().equals(DatabaseType.MSSQL) == false)) {

                    sequenceName = TableMetadata.getSequenceName(tableName);
                }

                try {

                    // A registration failure is logged and ignored, since the table is already
                    // committed.
                    TransactionListener.register(ClassDefinitionPersister.class.getName(), null,
                                                 new DropTableListener(getObjectStoreId(), tableName, sequenceName));
                }
                catch (EngineRuntimeException ere2) {

                    logger.warn("The following exception occurred when attempting to register the transaction listener to drop table '" +
                              getDBContext().getQualifiedDBObjectName(tableName) +
                              "' in case of rollback.  " +
                              "This is most likely due to the transaction being nolonger valid.  " +
                              "This exception will be ignored - so manual table cleanup may be required.", ere2);
                }
            }

            return tableDef;
        }
        catch (EngineRuntimeException ere) {

            if (useLocalTransaction) {

                tableList.getDBContext().rollbackConnection();
                tableList.getDBContext().close();
                tableList.close();
            }

            throw ere;
        }
    }

    /**
     * Reads the security_id of the TableDefinition table's own TableDefinition row.
     * @return The security_id.
     */
    private Id getTableSecurityId()
    {
        // Reads the TableDefinition row that describes the TableDefinition table itself and
        // returns its security_id, which the new custom table's definition reuses; only the first
        // row read is used.
        DBStatementSelect selStmt = new DBStatementSelect(getDBContext());
        selStmt.setFromClause(selStmt.getQualifiedDBObjectName("TableDefinition"));
        selStmt.addToSelectList("security_id");
        selStmt.appendWhereClauseWithBinding("object_id = ?", Constants.fnTable_TableDefinition);

        DBResult res = selStmt.execute();
        res.nextRow();
        Id secId = res.getId(0);

        selStmt.close();

        return secId;
    }

    /**
     * Gets the custom table name for this new CD, in UT_<symbolic name> format, made unique
     * against existing table definitions and database objects.
     * @return the custom table name for this new class, in string format.
     */
    private String getCustomTableName()
    {
        // Calls checkSymbolicName first so SymbolicName is set and validated. A 30-character name
        // gives "UT_" plus it, 33 characters, cut to 28. Each clash with an existing
        // TableDefinition row or database object tries the base name plus the next counter:
        // "UT_Doc", then "UT_Doc1", then "UT_Doc2".
        checkSymbolicName();
        String tableName = "UT_" + obj.getProperties().getStringValue("SymbolicName");
        int maxCustomRootTableNameLength = 28;
        if (tableName.length() > maxCustomRootTableNameLength) {
            tableName = tableName.substring(0, maxCustomRootTableNameLength);
        }

        // Keep trying custom table names until we find one that does not already exist
        String baseName = tableName;
        int i = 1;
        boolean isUnique = false;
        while (!isUnique) {

            DBInBindingList binding = new DBInBindingList();
            binding.add(tableName);

            if (getDBContext().checkExists("TableDefinition", "table_name = ?", binding)) {

                // Table name already in use, so generate a new name and try again
                tableName = uniquifyTableName(baseName, i, maxCustomRootTableNameLength);
            }
            else if (PropertyDefinitionPersister.databaseObjectExists(getDBContext(), tableName, null)) {

                // Object (table, view, etc) already exists with the specified name
                tableName = uniquifyTableName(baseName, i, maxCustomRootTableNameLength);
            }
            else {

                isUnique = true;
            }
            // i grows on every round, so the suffix of each retry equals the number of attempts
            // made before it.
            i++;
        }

        return tableName;
    }

    private String uniquifyTableName(String baseName, int suffix, int maxTableNameLength)
    {
        StringBuffer tableName = new StringBuffer();

        // Ensure that the uniquified table name does not exceed maxTableNameLength characters
        int suffixLength = String.valueOf(suffix).length();
        // Shortens the base so name plus suffix fits. With a 28-character base and suffix 12, 26
        // characters are kept and "12" appended, giving 28.
        if ((baseName.length() + suffixLength) > maxTableNameLength) {
            tableName.append(baseName.substring(0, maxTableNameLength - suffixLength));
        } else {
            tableName.append(baseName);
        }

        // Tack the specified suffix onto the table name
        tableName.append(suffix);

        return tableName.toString();
    }

    /**
     * Set table id and column id on the specified property definition based on the abstract base class table
     * and column ids for the property (if any).
     * @param pd PropertyDefinition instance
     */
    private void setTableAndColumnIds(PropertyDefinitionImpl pd)
    {
        // For each property of the abstract class in the static metadata whose template id matches
        // pd's PrimaryId and that has a column, finds that column's name in the static table's
        // column list, then the same-named column in referenceTD ignoring case, and sets pd's
        // TableDefinition and ColumnId. Without a match pd is left unchanged; break leaves only
        // the column loop.
        TableDef staticTableDef = tableData.locateTableDef(referenceCD.getObjectId());
        MetaClass staticClassDef = tableData.locateClassDef(referenceCD.getObjectId());
        TableDefinition td = referenceTD; // table definition from dynamic classdef

        // Iterate through properties of the super class and attempt to locate
        // a match for the current PD
        Iterator iterProps = staticClassDef.getProperties().getProperty().iterator();
        while (iterProps.hasNext()) {
            MetaProperty mp = (MetaProperty) iterProps.next();
            MetaPropertyTemplate pt = tableData.getPropertyTemplate(mp.getPropertyTemplateId());
            Id primaryId = new Id(pt.getPropertyGuid());
            if (pd.get_PrimaryId().equals(primaryId)) {

                // Match on property
                if (mp.getColumnId() != null) {

                    // Property has a corresponding column metadata object in the metadata
                    int tabIdx = staticTableDef.getId() - 1;
                    // The column lists are indexed by static table id minus 1, so table id 1 uses
                    // entry 0.
                    Iterator iterCols = tableData.getColumnDefs()[tabIdx].iterator();
                    while (iterCols.hasNext()) {
                        ColumnDef staticColDef = (ColumnDef) iterCols.next();
                        if (mp.getColumnId().equals(staticColDef.getId())) {

                            // Located corresponding column definition in the sub-class table definition and use its id
                            String colName = staticColDef.getName();
                            ColumnDefinition cd = locateColumnDefinition(td, colName);
                            if (cd != null) {

                                pd.getPropertiesImpl().putValue("TableDefinition", td);
                                pd.getPropertiesImpl().putValue("ColumnId", cd.get_ColumnId());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the column definition instance with the specified name.
     *
     * @param td TableDefinition instance
     * @param colName Column name to look for
     * @return ColumnDefinition instance, or null if there is none with that name
     */
    private ColumnDefinition locateColumnDefinition(TableDefinition td, String colName)
    {
        // The first case-insensitive name match wins; null when none matches.
        ColumnDefinition cd = null;
        ColumnDefinitionList cdl = td.get_ColumnDefinitions();

        for (int i = 0; i < cdl.size(); i++) {
            ColumnDefinition candidate = (ColumnDefinition) cdl.get(i);
            if (candidate.get_ColumnName().equalsIgnoreCase(colName)) {
                cd = candidate;
                break;
            }
        }

        return cd;
    }

    /**
     * Transaction listener class to drop a table (and its sequence, if any).
     */
    protected static class DropTableListener implements PrivilegedExceptionAction
    {
        /**
         * When run, drops the table through an alter statement for the object store, then calls
         * process with the DROP SEQUENCE text and true, or with null and false when there is no
         * sequence.
         */
        Id osId;
        String tableName;
        String sequenceName;

        DropTableListener(Id osId, String tableName, String sequenceName)
        {
            this.osId = osId;
            this.tableName = tableName;
            this.sequenceName = sequenceName;
        }

        public Object run()
        {
            DBStatementAlter alterSql = DBStatementAlter.getInstance(osId);
            alterSql.dropTable(tableName);

            String dropSequenceSql = null;

            if (sequenceName != null) {

                dropSequenceSql = "DROP SEQUENCE " + alterSql.getQualifiedDBObjectName(sequenceName);
            }

            alterSql.process(dropSequenceSql, null, (dropSequenceSql != null));

            return null;
        }
    }
}
