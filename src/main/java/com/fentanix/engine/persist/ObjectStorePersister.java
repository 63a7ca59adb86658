package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.admin.CmTextSearchPartitionDateProperty;
import com.fentanix.api.admin.CmTextSearchPartitionProperty;
import com.fentanix.api.admin.CmTextSearchPartitionStringProperty;
import com.fentanix.api.admin.CmTextSearchServer;
import com.fentanix.api.admin.IndexJob;
import com.fentanix.api.admin.IndexJobCollectionItem;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.CmTextSearchPartitionPropertyList;
import com.fentanix.api.collection.IndexAreaSet;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.RetentionPeriod;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.core.AddOnImpl;
import com.fentanix.apiimpl.core.AuditConfigurationEventImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.IndexJobImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ImportXML;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.DecommissionLCSEAsyncHandler;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.ObjectStoreClassRetriever;
import com.fentanix.engine.retrieve.SQLTranslationCache;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.script.ScriptHandler;
import com.fentanix.engine.security.InitialSecurity;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.security.SidToGuidCache;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilWS;
import com.fentanix.engine.util.Logger;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds the object store upgrade steps, sequence and DDState creation, and the value checks run
 * when object store properties change.
 */
public class ObjectStorePersister extends BaseGCDPersister {

    private static final Logger logger = Logger.getLogger(ObjectStorePersister.class,
            SubSystem.Engine);

    private static final String PRE_IMPORT_SCRIPT_METHOD = "PreImportScriptMethod";
    private static final String POST_IMPORT_SCRIPT_METHOD = "PostImportScriptMethod";
    
    /** The AddOn Id Zero, acting as a pseudo prerequisite. */
    private static final Id PSEUDO_PREREQ_ID = new Id("{CE352ADD-AAAA-BBBB-CCCC-000000000000}");
    private static final String DROP_DB_OBJECTS = "{a375b12e-27cb-4279-86a6-e59f63b3f27f}";
    private static final String INSTALLED_ADDON_IDS = "@addOnIds";

    // Config value for whether or not an AddOn may be installed while an AddOn it supersedes is installed.
    // If set to false (default), such an AddOn cannot be installed.
    // Possible values are true (allow) and false (disallow).
    private static final boolean allowSupersededAddOns =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowSupersededAddOns", false);
	
	/** Optional JVM property listing the AddOn IDs whose post import scripts should NOT be run. */
	private static final String skipPostImportScript = ConfigValueLookup.getValue("com.fentanix.engine.SkipPostImportScript", null);

    // Config value for whether or not when multiple from versions are specified, that all
    // must be present in order for the AddOn to be installed.
    // If set to false (default), then only one of the from versions must be present.
    // Possible values are true (and from versions) and false (or from versions).
    private static final boolean andedFromVersions =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.andedFromVersions", false);

    // Config value for whether or not the characters of the schema name are validated.
    private static final boolean skipSchemaNameCharacterValidation =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.skipSchemaNameCharacterValidation", false);
    /**
     * Static, so one instance serves every persister. insertDDStateData reads the schema revision
     * from it, so it must be set before that method runs.
     */
    private static TableMetadata tableData;

    // additional fields needed to create the object store
    List admins = null;           // ObjectStore admins (may be null)
    List users = null;            // ObjectStore users (may be null)

    // Cache the AddOn object for later reference.
    // This is used by getPrerequisites(), getFromVersions(), and getConflictors().
    GCDObject addOn = null;
    List installedAddOnIds = null;
    String schemaScript = null;
    boolean dropDbObjects = false;
    HashMap existingIndexAreas = null;

    @Override
    public void reset() {
        // Clears the per-change state gathered in preExecuteChange before the superclass resets
        // its own state.
        admins = null;
        users = null;
        addOn = null;
        installedAddOnIds = null;
        schemaScript = null;
        dropDbObjects = false;
        existingIndexAreas = null;
        super.reset();
    }

    @Override
    protected Map getGCDPropertyMap() {
        return ObjectStoreClassRetriever.osSymbolsGCDProperties;
    }

    @Override
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.OBJECT_STORES;
    }

    @Override
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        setDefault("AuditLevel", 0);
        setDefault("DefaultQueryTimeLimit", 0);
        setDefault("MaxQueryTimeLimit", 0);
        setDefault("ForceCaseInsensitiveSearch", Boolean.FALSE);
        setDefault("DefaultReservationType", 32);
        setDefault("ContentAccessRecordingLevel", -1);
        setDefault("IndexingFailureRecordingLevel", 1);
        gcdObj.setFlags(48L);
        gcdObj.setObjectType(GCDObjectType.OBJECT_STORE);
    }

    @Override
    protected void validateCurPendingAction() {
        super.validateCurPendingAction();
        // STEP. Allow an InstallAddOn action
        if (curPendingAction instanceof InstallAddOn) {
            validateInstallAddOnAction();
        }
    }

    @Override
    protected void preExecuteChange() {
        // Order matters here. Create- or update-specific handling runs first, then the shared text
        // search, summary and DB2 z/OS checks, then the add-on install, then the update-only
        // checks, and finally the superclass step.
        if (executeChangeOp == ExecuteChangeOperation.CREATE) {
            if (!obj.getProperties().isPropertyPresent("SymbolicName")
                    || obj.getProperties().get("SymbolicName").getState().equals(
                            PropertyState.NO_VALUE)) {
                // A symbolic name is derived only when the property is absent or explicitly has no
                // value. A supplied value is kept.
                deriveSymbolicName();
            }

            // Handle the DBC compatibility stuff...
            Id dbcId = handleDatabaseConnectionCompatibility();

            // This depends on the connection Id returned just above, so the compatibility step
            // must run first. The default schema name is derived from that connection.
            determineSchemaName(dbcId);
            // These values are captured into fields and then dropped from the property cache, so
            // later steps use the fields and the values are not saved as ObjectStore properties.
            admins = getOptionalListProperty("admins");
            obj.getProperties().removeFromCache("admins");
            users = getOptionalListProperty("users");
            obj.getProperties().removeFromCache("users");
            schemaScript = getOptionalStringProperty("schemaScript");
            obj.getProperties().removeFromCache("schemaScript");
            if (obj.getProperties().isPropertyPresent(DROP_DB_OBJECTS)) // guid
            // of
            // property
            // indicating
            // whether
            // or
            // not
            // to
            // drop
            // DB
            // objects
            {
                Id ddoId = obj.getProperties().getIdValue(DROP_DB_OBJECTS);
                // dropDbObjects becomes true only when the Id stored under this key matches the
                // key's own GUID text after uppercasing. Any other Id leaves it false, so the
                // property's presence alone does not set the flag.
                dropDbObjects = ddoId.toString().equals(DROP_DB_OBJECTS.toUpperCase());
            }
            if (obj.getProperties().isPropertyPresent(INSTALLED_ADDON_IDS)) {
                installedAddOnIds = obj.getProperties().getIdListValue(INSTALLED_ADDON_IDS);

                // Remove this property prior to saving - we will just check if
                // its present and set a flag elsewhere if it is.
                obj.getProperties().removeFromCache(INSTALLED_ADDON_IDS);
            }
        }
        // ObjectStore changes:
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            // Validate a changed schema name or database connection.
            boolean dbcIsDirty = false;
            Id dbcId = null;
            // Obtain the dirty DatabaseConnection property if it exists.
            Property prop = obj.getDirtyProperty("DatabaseConnection");
            if (prop != null) {
                dbcId = prop.getIdValue();
                dbcIsDirty = true;
            }

            boolean schemaIsDirty = false;
            String schemaName = null;
            // Obtain the dirty DatabaseSchemaName property if it exists.
            prop = obj.getDirtyProperty("DatabaseSchemaName");
            if (prop != null) {
                schemaName = prop.getStringValue();
                schemaIsDirty = true;
            }
            if (dbcIsDirty || schemaIsDirty) {
                // A change to only one of the pair still validates both, taking the unchanged half
                // from the stored value. For example, a new schema name is checked together with
                // the current DatabaseConnection.
                if (schemaIsDirty == false) {
                    schemaName = obj.getProperties().getStringValue(
                            "DatabaseSchemaName");
                }
                if (dbcIsDirty == false) {
                    dbcId = obj.getProperties().getIdValue("DatabaseConnection");
                }
                validateSchemaName(dbcId, schemaName);

                // Each isolated region in the GCD that points at this ObjectStore is rechecked for
                // uniqueness against the new connection and schema pair. Regions of other
                // ObjectStores are skipped.
                List<GCDObject> irs = GCD.getCollectionByType(
                        0L, GCDObjectType.ISOLATED_REGION);
                Iterator<GCDObject> iter = irs.iterator();
                while (iter.hasNext()) {
                    GCDObject isolatedRegion = iter.next();
                    Id irOsId = isolatedRegion.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
                    Id thisOsId = obj.getObjectId();
                    if (thisOsId.equals(irOsId)) {
                        int regionNumber = isolatedRegion.getIntegerValue(
                                GCDAttributeId.REGION_NUMBER, 0, -1);
                        IsolatedRegionPersister.verifyIsolateRegionUniqueness(
                                isolatedRegion.getId(), dbcId, schemaName, regionNumber);
                    }
                }
            }

            // Update the IndexArea "epoch" if the VerityDomainConfiguration
            // property has changed
            prop = obj.getDirtyPropertyWithValueSet("VerityDomainConfiguration");
            if (prop != null) // Has changed
            {
                // Update IndexArea "epoch"
                Id objStoreId = obj.getObjectId();
                // The epoch bump runs in its own local transaction on the ObjectStore's database
                // and commits at once, apart from the GCD update. A failure is logged and rolled
                // back but not rethrown, so the ObjectStore change still goes ahead.
                DBContext dbcntx = CallState.getCallContext().beginLocalTransaction(objStoreId,
                        false);
                try {
                    DBStatement sql = new DBStatement(dbcntx);
                    // The statement has no WHERE clause, so every DDState row is incremented.
                    sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState")
                            + " set index_area_epoch = index_area_epoch + 1");
                    sql.executeCount();
                    dbcntx.commitConnection();
                    if (logger.isSummaryTraceEnabled()) {
                        logger
                                .traceSummary("IndexArea epoch updated for OS " + objStoreId
                                        + " after ObjectStore's VerityDomainConfiguration changed");
                    }
                } catch (Throwable t) {
                    logger.error(
                            "Can't update DDState.index_area_epoch after change to ObjectStore's VerityDomainConfiguration",
                            t);
                    try {
                        dbcntx.rollbackConnection();
                    } catch (Throwable t1) {
                        logger.error("Can't rollback transaction", t1);
                    }
                }
                // The context is closed after both the commit path and the logged failure path,
                // because the catch block does not rethrow.
                dbcntx.close();
            }
        }

        if (executeChangeOp == ExecuteChangeOperation.CREATE
                || executeChangeOp == ExecuteChangeOperation.UPDATE) {
            // The singleton and list text search language properties are kept in step. Changing
            // one rewrites the matching GCD attribute of the other.
            Property tsIndexingLanguageSingletonProp = obj
                    .getProperty("TextSearchIndexingLanguage");
            Property tsIndexingLanguagesProp = obj
                    .getProperty("TextSearchIndexingLanguages");
            StringList tsIndexingLanguages = null;
            boolean tsIndexingLanguageChanged = false;
            if (tsIndexingLanguagesProp != null) {
                tsIndexingLanguages = tsIndexingLanguagesProp.getStringListValue();
                if (tsIndexingLanguagesProp.isDirty()) {
                    tsIndexingLanguageChanged = true;
                    // Cannot change both singleton and non-singleton property
                    // concurrently
                    if (tsIndexingLanguageSingletonProp != null
                            && tsIndexingLanguageSingletonProp.isDirty()) {
                        throw new EngineRuntimeException(
                                ExceptionCode.PERSIST_TS_CANT_CHANGE_INDEXING_LANGUAGE);
                    }
                    if (tsIndexingLanguages != null && tsIndexingLanguages.isEmpty() == false) {
                        // Just use the first element as the singleton property
                        // value regardless how many elements are present in the
                        // list
                        validateIndexingLanguages(tsIndexingLanguages);
                        gcdObj
                                .setValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGE,
                                        (String) tsIndexingLanguages.get(0), 0);
                    } else {
                        // List was reset/cleared
                        gcdObj.putStringValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGE, null);
                    }
                }
            }
            if (tsIndexingLanguageSingletonProp != null
                    && tsIndexingLanguageSingletonProp.isDirty()) {
                tsIndexingLanguageChanged = true;
                // The singleton property can't be changed while more than one
                // indexing language is set
                if (tsIndexingLanguages != null && tsIndexingLanguages.size() > 1) {
                    throw new EngineRuntimeException(
                            ExceptionCode.PERSIST_TS_CANT_CHANGE_INDEXING_LANGUAGE);
                }
                String defaultLanguage = tsIndexingLanguageSingletonProp.getStringValue();
                if (defaultLanguage != null) {
                    // Form a string list with this one element
                    tsIndexingLanguages = Factory.StringList.createList();
                    tsIndexingLanguages.add(defaultLanguage);
                    validateIndexingLanguages(tsIndexingLanguages);
                    // Set the non-singleton property with this one element
                    gcdObj.setValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES,
                            defaultLanguage, 0);
                } else {
                    // Null singleton property value reset non-singleton
                    // property also
                    gcdObj.putStringValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES, null);
                }
            }
            // Whichever language property was applied, an enabled text search must keep at least
            // one language. Clearing the languages while TextSearchEnabled is true fails.
            if (tsIndexingLanguageChanged) {
                Property tsEnabledProp = obj.getProperty("TextSearchEnabled");
                if (tsEnabledProp != null && tsEnabledProp.getBooleanValue()
                        && (tsIndexingLanguages == null || tsIndexingLanguages.isEmpty())) {
                    throw new EngineRuntimeException(
                            ExceptionCode.CBR_TS_INDEXING_LANGUAGE_NULL);
                }
            }

            // Validate summary indexing size and type
            Property summaryIndexingSizeProp = obj.getProperty("CBRSummaryIndexingSize");
            if (summaryIndexingSizeProp != null && summaryIndexingSizeProp.isDirty()) {
                Integer summaryIndexingSize = summaryIndexingSizeProp.getInteger32Value();
                if (summaryIndexingSize != null) {
                    Property summaryIndexingTypeProp = obj.getProperty("CBRSummaryType");
                    if (summaryIndexingTypeProp != null) {
                        Integer summaryIndexingType = summaryIndexingTypeProp.getInteger32Value();
                        // Only CBRSummaryType 1 is checked. A null size or type, or any other
                        // type, skips the limit. For example, 70000 with type 1 fails, while 70000
                        // with type 2 passes. The error carries 64, 65000 and the rejected size as
                        // arguments.
                        if (summaryIndexingType != null && summaryIndexingType.intValue() == 1) {
                            if (summaryIndexingSize.intValue() > 65000) {
                                throw new EngineRuntimeException(ExceptionCode.CBR_TS_STATIC_SUMMARY_INVALID_INDEXING_SIZE, 
                                        new Object[] {new Integer(64),
                                        new Integer(65000), summaryIndexingSize});
                            }
                        }
                    }
                }
            }
        }

        // LOB storage location properties are not supported in DB2 z/OS
        if (executeChangeOp == ExecuteChangeOperation.CREATE
                || executeChangeOp == ExecuteChangeOperation.UPDATE) {

            // On create, the connection attribute read here was written to gcdObj earlier in this
            // method by handleDatabaseConnectionCompatibility.
            DBContext dbContext = getDBContextOfObjectStore(gcdObj.getIdValue(
                    GCDAttributeId.DATABASE_CONNECTION, 0), gcdObj.getStringValue(
                    GCDAttributeId.DATABASE_SCHEMA_NAME, 0));

            // See if the ObjectStore database model is DB2 z/OS
            if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS)) {
                // If the DatabaseLOBStorageLocation property is being set to
                // non-null value, then issue warning message and ignore the
                // property
                Property prop = obj.getDirtyPropertyWithValueSet("DatabaseLOBStorageLocation");
                if (prop != null) {
                    String lobLocation = prop.getStringValue();
                    if (lobLocation != null) {
                        logger
                                .warn("ObjectStore property 'DatabaseLOBStorageLocation' is not supported on DB2 for z/OS since LOB storage is managed on a per column basis, either by the CEMP server (default) or the DBA.  The property will be ignored.");
                        // be sure this property is not set
                        obj.getProperties().removeFromCache("DatabaseLOBStorageLocation");
                    }
                }

                // If the DatabaseTableStorageLocation property is being set to
                // non-null value, then issue warning message and ignore the
                // property
                prop = obj.getDirtyPropertyWithValueSet("DatabaseTableStorageLocation");
                if (prop != null) {
                    String lobLocation = prop.getStringValue();
                    if (lobLocation != null) {
                        logger
                                .warn("ObjectStore property 'DatabaseTableStorageLocation' is not supported on DB2 for z/OS since all tables must reside in separate tablespaces managed either by DB2 for z/OS (SMS) or set explicitly in the ObjectStore creation script.  The property will be ignored.");
                        // be sure this property is not set
                        obj.getProperties().removeFromCache("DatabaseTableStorageLocation");
                    }
                }
            }
        }

        // InstallAddOn is rejected on creation and handled on update.
        if (curPendingAction instanceof com.fentanix.api.action.InstallAddOn) {
            if (executeChangeOp == ExecuteChangeOperation.CREATE) {
                throw new EngineRuntimeException(ExceptionCode.E_CONFLICTING_OPERATION, null);
            }
            installAddOn();
        }

        // ObjectStore changes:
        if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            // These update-only steps run after any add-on install in this same change.
            validateTextSearchEnabled();
            initiateIndexMigration();
        }

        // The superclass step runs last, after all ObjectStore properties have been adjusted or
        // removed from the cache.
        super.preExecuteChange();
    }

    /**
     * Provides compatibility support for DatabaseConnection information that was
     * previously provided when creating an ObjectStore.
     * 
     * @return Id of the DatabaseConnection object representing the DatabaseConnection
     *         information.
     */
    private Id handleDatabaseConnectionCompatibility() {
        DomainContext domCtx = DomainContext.getCurrent();
        boolean isTenant = domCtx.getDomainType().equals(DomainType.TENANT);

        // A supplied connection on a tenant domain must be exactly the tenant's own connection.
        // The error names that connection by display name, falling back to its Id text when the
        // GCD object cannot be found.
        if (obj.getProperties().isPropertyPresent("DatabaseConnection")) {
            Id dbcId = obj.getProperties().getIdValue("DatabaseConnection");
            if (isTenant) {
                GCDObject tenantObj = GCDHelper.getTenantObject(domCtx.getId());
                Id tenantDbcId = tenantObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                if (!tenantDbcId.equals(dbcId)) {
                    String tenantDbcName = tenantDbcId.toString();
                    GCDObject dbcObj = GCDHelper.getObjectNoError(tenantDbcId);
                    if (dbcObj != null) {
                        tenantDbcName = GCDHelper.getName(dbcObj);
                    }
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_MUST_USE_TENANT_DBC, new Object[] {
                                    domCtx.getSymbolicName(), tenantDbcName });
                }
            }
            gcdObj.setValue(GCDAttributeId.DATABASE_CONNECTION, dbcId, 0);
            return dbcId;
        } else if (!isTenant) {
            // Here we know that the ObjectStore being created is not a Tenant of
            // any kind.
            String jndiDataSource = null;
            // Without a DatabaseConnection, a non-tenant create must supply both JNDIDataSource
            // and JNDIXADataSource. Either one missing reports DatabaseConnection as the absent
            // property.
            if (obj.getProperties().isPropertyPresent("JNDIDataSource")) {
                jndiDataSource = obj.getProperties().getStringValue("JNDIDataSource");
                obj.getProperties().removeFromCache("JNDIDataSource");
            } else {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                        ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "DatabaseConnection" });
            }

            String jndiXADataSource = null;
            if (obj.getProperties().isPropertyPresent("JNDIXADataSource")) {
                jndiXADataSource = obj.getProperties().getStringValue("JNDIXADataSource");
                obj.getProperties().removeFromCache("JNDIXADataSource");
            } else {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                        ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "DatabaseConnection" });
            }
            // JNDI data sources are independent of any site settings, but we
            // must allow for the possibility that a site be specified.
            Id siteId = GCDHelper.getDefaultSiteId();
            if (obj.getProperties().isPropertyPresent("Site")) {
                siteId = obj.getProperties().getIdValue("Site");
                obj.getProperties().removeFromCache("Site");
            }

            // Reuse an existing DatabaseConnection for the input data source
            // if there is one.
            GCDObject dbcObj = null;

            List irs = GCD.getCollectionByType(0L, GCDObjectType.DATABASE_CONNECTION);
            Iterator iter = irs.iterator();

            // An existing connection is reused only when its local-transaction JNDI name matches
            // the supplied JNDIDataSource, ignoring case. The XA name and site of that connection
            // are not compared, and the first match in collection order wins.
            while (iter.hasNext()) {
                dbcObj = (GCDObject) iter.next();
                if (jndiDataSource.equalsIgnoreCase(dbcObj.getStringValue(
                        GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0))) {
                    logger.info("Using existing DatabaseConnection instance '"
                            + dbcObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0)
                            + "' for ObjectStore '"
                            + obj.getProperties().getStringValue("DisplayName")
                            + "' in backwards compatibility mode...");
                    break;
                }
                // Clearing dbcObj on every non-matching pass means it is non-null after the loop
                // only when a match broke out. An empty collection therefore always leads to a new
                // connection being built.
                dbcObj = null;
            }

            // Otherwise create a new DatabaseConnection in the GCD.
            if (dbcObj == null) {
                logger.info("Creating DatabaseConnection instance '" + jndiDataSource
                        + "' on behalf of ObjectStore '"
                        + obj.getProperties().getStringValue("DisplayName")
                        + "' in backwards compatibility mode...");
                // The new connection is added to the domain's DATABASE_CONNECTIONS collection
                // under the calling user's short name before the ObjectStore refers to it.
                dbcObj = CmDatabaseConnectionPersister.buildDatabaseConnection(siteId, jndiDataSource, jndiXADataSource, true);
                GCDObject gcdCollection = getCollection(GCDHelper.getDomain(),
                        GCDObjectType.DATABASE_CONNECTIONS);
                GCD.addObject(gcdCollection.getId(), dbcObj, CallState.getCallContext()
                        .getSecurityContext().getShortName());
            }
            // Both the property cache, as a global reference, and the GCD attribute receive the
            // connection, so later reads through either one see the same Id.
            GlobalIdentity dbcReference = ObjectFactory.getGlobalReference("CmDatabaseConnection",
                    dbcObj.getId());
            obj.getProperties().putObjectValue("DatabaseConnection", dbcReference);
            gcdObj.setValue(GCDAttributeId.DATABASE_CONNECTION, dbcObj.getId(), 0);
            return dbcObj.getId();
        } else {
            // A tenant domain must name its connection explicitly, because data source properties
            // are only honoured outside tenants.
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                    new Object[] { "DatabaseConnection" });
        }
    }

    /**
     * Validates the given schema name of an ObjectStore, or derives a default
     * one if none was provided.
     * 
     * @param dbcId ID of the database connection of the ObjectStore.
     */
    private void determineSchemaName(Id dbcId) {
        String schemaName = null;
        if (obj.getProperties().isPropertyPresent("DatabaseSchemaName")) {
            schemaName = obj.getProperties().getStringValue("DatabaseSchemaName");
        }
        // An empty string counts as no schema name. Tenants get no default, so a tenant create
        // without a schema name always fails, and that failure is thrown without an error log
        // entry.
        if ((schemaName == null) || (schemaName.length() == 0)) {
            DomainContext domCtx = DomainContext.getCurrent();
            boolean isTenant = domCtx.getDomainType().equals(DomainType.TENANT);
            if (!isTenant) {
                schemaName = getDefaultSchemaName(dbcId);
            }
            if ((schemaName != null) && (schemaName.length() != 0)) {
                // Surround the schema name with double-quotes if it contains a
                // space
                if (schemaName.indexOf(' ') != -1) {
                    // For example, a derived name of my schema is stored with surrounding double
                    // quotes. Only derived names are quoted.
                    schemaName = "\"" + schemaName + '"';
                }
                obj.getProperties().putValue("DatabaseSchemaName", schemaName);
            } else {
                EngineRuntimeException ere = new EngineRuntimeException(
                        ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                        ExceptionContext.E_PROPERTY_NAME, new Object[] {
                                "DatabaseSchemaName" });
                if (!isTenant) {
                    logger.error("The default schema name could not be determined!", ere);
                }
                throw ere;
            }
        } else {
            // A supplied name is validated against the connection as given and is never quoted
            // here.
            validateSchemaName(dbcId, schemaName);
        }
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("ObjectStore '"
                    + obj.getProperties().getStringValue("DisplayName")
                    + "' is using schema name '" + schemaName + "'.");
        }
    }

    /**
     * The method provides a default schema name (that means user name in other words)
     * based upon the database connection details.
     * 
     * @param dbcId ID of the database connection.
     * @return Default database schema (user) name.
     */
    public static String getDefaultSchemaName(Id dbcId) {
        // Both the local and XA data source names and the database type are read from the GCD
        // connection object. The method is static, so it can be called without a persister
        // instance.
        String dsName = GCDHelper.getDataSourceName(dbcId, false);
        String xaDsName = GCDHelper.getDataSourceName(dbcId, true);
        DatabaseType dbType = DatabaseType.getInstanceFromInt(GCDHelper.getDatabaseType(dbcId));
        return getDefaultSchemaName(dsName, xaDsName, dbType);
    }

    /**
     * Gets the default schema for the datasource
     */
    public static String getDefaultSchemaName(String dsName,String xaDsName , DatabaseType dbType) {
        String schemaName = null;
        DBContext dbContext = getDBContextOfObjectStore(dsName, xaDsName, dbType, null);
        DBStatement stmt = new DBStatement(dbContext);
        // The numeric database type chooses the query that returns the current schema. Any other
        // type is rejected before a statement is run.
        switch(dbContext.getDBType().getValue()) {
        case 1: // SQL Server
            stmt.addSQL("select schema_name()");  
            break;

        case 2: // Oracle
            stmt.addSQL("select username from user_users");
            break;

        case 3: // DB2
            // DB2 LUW uses the VALUES form. Other DB2 models query sysibm.sysdummy1.
            if (dbContext.getDBModel().equals(DatabaseModel.DB2LUW)) {
                stmt.addSQL("values current_schema");
            }
            else {
                stmt.addSQL("select current_schema from sysibm.sysdummy1");
            }
            break;

        default:
            throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_DATABASE, dbContext.getDBType().getValue());
        }
        try {
            DBResult res = stmt.execute();
            // Only the first row of the result is read.
            res.nextRow();
            schemaName = res.getString(0);
        }
        finally {
            stmt.close();
        }

        // Return the schema name without any padding.
        return schemaName.trim();
    }

    private void validateSchemaName(Id dbcId, String schemaName) {
        if (schemaName == null || schemaName.length() == 0)
            throw new EngineRuntimeException(
                               ExceptionCode.E_REQUIRED_VALUE_ABSENT, 
                               null, 
                               ExceptionContext.E_PROPERTY_NAME, 
                               new Object[]{ "DatabaseSchemaName" });

        // Make sure schema name is a valid symbolic name
        if (! skipSchemaNameCharacterValidation)
            MetadataDefinitionPersister.validateSymbolicNameCharacters("DatabaseSchemaName", schemaName);

        // Validate schema against tenancy model: In a multi-tenanted domain, the Schema Name for each object
        // store must begin with the schema name of the Tenant object. Otherwise, it must be unique across all
        // tenant objects and all object stores.
        DomainContext domCtx = DomainContext.getCurrent();
        boolean isTenant = domCtx.getDomainType().equals(DomainType.TENANT);
        if (isTenant) {
            // The prefix test ignores case. For a tenant schema "ACME", a store schema "acme_os1"
            // passes and "os1" fails.
            if (! schemaName.toLowerCase().startsWith(domCtx.getSchemaName().toLowerCase())) 
                throw new EngineRuntimeException(
                                   ExceptionCode.E_CONSTRAINT_VIOLATED, 
                                   null, 
                                   ExceptionContext.PERSIST_SCHEMA_MUST_START_WITH_TENANT_SCHEMA,
                                   new Object[] { schemaName, domCtx.getSchemaName() });
        }
        else {
            // Validate that the name is unique across tenants
            List<GCDObject> others = GCDHelper.getRawTenants();
            TenantPersister.validateSchemaUniquenessAcrossObjects(executeChangeOp, obj, gcdObj, others, 
                                                                  ExceptionContext.PERSIST_OS_SCHEMA_NOT_UNIQUE_TENANT);
        }

        // Validate that the name is unique across the object stores using the input database connection
        List OSs = GCDHelper.getRawObjectStores();
        for (int i = 0; i < OSs.size(); i++) {
            GCDObject os = (GCDObject)OSs.get(i);
            // The object store being saved is skipped, so an update that keeps its own schema name
            // does not collide with itself.
            if (!os.getId().equals(obj.getObjectId())) {
                // Schema names only need to be unique among object stores that share the same
                // database connection.
                if (dbcId.equals(os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0))) {
                    String inUseSchemaName = os.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
                    // The match is case-insensitive, so "OS1" and "os1" on the same connection
                    // collide.
                    if (schemaName.equalsIgnoreCase(inUseSchemaName)) {
                        String osName = GCDHelper.getName(os);
                        throw new EngineRuntimeException(
                                ExceptionCode.E_NOT_UNIQUE, 
                                null, 
                                ExceptionContext.PERSIST_SCHEMA_ALREADY_IN_USE,
                                new Object[] { schemaName, osName });
                    }
                }
            }
        }
        
        // On update, the schema may now name another store's tables, so the store Id recorded in
        // the schema is read back and compared.
        if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            // Since schema might have changed, re-verify that it belongs to this Object Store.
            String dsName = GCDHelper.getDataSourceName(dbcId, false);
            String xaDsName = GCDHelper.getDataSourceName(dbcId, true);
            DatabaseType dbType = DatabaseType.getInstanceFromInt(GCDHelper.getDatabaseType(dbcId));
            validateSchemaStoreId(dsName, xaDsName, dbType, schemaName, obj.getObjectId());
        }
    }

    /** 
     *  Make sure that the store id recorded in the schema matches the 
     *  expected object store Id.
     * @param dsName the name a data source used to specify the database info (e.g. URL, login credentials...)
     * @param xaDsName the name of XA data source used to specify the database info (e.g. URL, login credentials...)
     * @param dbType the type of database (Oracle, DB2, Sql Server...)
     * @param schemaName the name of the schema
     * @param expectedId the Id of the object store expected to own the schema
     * @throws EngineRuntimeException if the object store owning the schema doesn't match the given object store 
     */
    protected static void validateSchemaStoreId(String dsName, String xaDsName, DatabaseType dbType, String schemaName, Id expectedId) {
        Id storeId = getSchemaStoreId(dsName, xaDsName, dbType, schemaName);
        if (! expectedId.equals(storeId)) {
            String osName = storeId.toString();
            // If the owning store is not in the GCD, its Id string is used as the name in the
            // error.
            GCDObject osObj = GCDHelper.getObjectNoError(storeId);
            if (osObj != null) {
                osName = GCDHelper.getName(osObj);
            }
            throw new EngineRuntimeException(
                               ExceptionCode.E_CONSTRAINT_VIOLATED, 
                               null, 
                               ExceptionContext.PERSIST_SCHEMA_ALREADY_IN_USE,
                               new Object[] { schemaName, osName });
        }
    }   

    /** 
     *  Retrieve the object store Id of the object store that owns the given schema name.
     * @param dsName the name a data source used to specify the database info (e.g. URL, login credentials...)
     * @param xaDsName the name of XA data source used to specify the database info (e.g. URL, login credentials...)
     * @param dbType the type of database (Oracle, DB2, Sql Server...)
     * @param schemaName the name of the schema
     * @return the id of the object store that owns the schema
     */
    private static Id getSchemaStoreId(String dsName, String xaDsName, DatabaseType dbType, String schemaName) {
        Id storeId;
        DBContext dbContext = getDBContextOfObjectStore(dsName, xaDsName, dbType, schemaName);
        // Read the store id recorded in the schema.
        DBStatement stmt = new DBStatement(dbContext);
        // The store Id is read from the DDState table in the given schema, and only the first row
        // is used.
        stmt.addSQL("SELECT store_id FROM " + dbContext.getQualifiedDBObjectName("DDState"));
        try {
            DBResult res = stmt.execute();
            res.nextRow();
            storeId = res.getId(0);
        }
        catch (EngineRuntimeException ere) { 
            // The database error is wrapped so the failure names the schema that could not be
            // validated.
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.E_DATABASE_ERROR, 
                    null, 
                    ExceptionContext.PERSIST_CANT_VALIDATE_SCHEMA,
                    new Object[] { schemaName }); 
        }
        finally {
            stmt.close();
        }
        return storeId;
    }

    /**
     * Pre-process dirty Properties for ObjectStore persisters.
     * 
     * @param prop The PropertyImpl of the next Property in object store.
     * @param securityCheckingEnabled True indicates that CHANGE security checks are required.
     */
    @Override
    protected void preprocessDirtyProperty(PropertyImpl prop, boolean securityCheckingEnabled) {
        // The obsolete site and data source properties are dropped only when DatabaseConnection is
        // not being set. When it is present, they go through normal preprocessing.
        if ((prop.getPropertyName().equalsIgnoreCase("Site") ||
             prop.getPropertyName().equalsIgnoreCase("JNDIDataSource")||
            prop.getPropertyName().equalsIgnoreCase("JNDIXADataSource"))
            && !obj.getProperties().isPropertyPresent("DatabaseConnection")) {
            // These are now obsolete properties, so prevent the obsolete values from flowing through to the GCD
            prop.setDirty(false);
        }
        else {
            super.preprocessDirtyProperty(prop, securityCheckingEnabled);
        }
    }

    private void validateInstallAddOnAction() {
        InstallAddOn iao = (InstallAddOn) curPendingAction;
        String newAddonId = iao.getAddOnId();
        // A malformed Id string yields null and is reported the same way as a missing AddOnId.
        Id addOnId = Id.asIdOrNull(newAddonId);
        if (addOnId == null) {
            throw new EngineRuntimeException(
                                ExceptionCode.E_REQUIRED_VALUE_ABSENT, 
                                null,
                                ExceptionContext.PERSIST_INVALID_ACTION_PARAMETER,
                                new Object[] { "AddOnId" });
        }

        // This caches the AddOn in the field read by getPrerequisites, getFromVersions,
        // getConflictors and installAddOn, so it must be set before any of them is called.
        addOn = GCDHelper.getObject(addOnId);
        String addOnName = addOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);

        // The installed Ids come from successful installation records only, so a failed earlier
        // attempt does not count as installed.
        List installed = getInstalled();
        int numInstalled = installed.size();

        // Do not allow the installation of an AddOn that supersedes an already-installed AddOn.
        if (!allowSupersededAddOns) {
            List supersededIds = getSupersededIds(addOn);
            int numSuperseded = supersededIds.size();
            // With nothing installed no superseded AddOn can be present, so numInstalled > 0 skips
            // the scan.
            for (int i = 0; i < numSuperseded && numInstalled > 0; i++) {
                Id supersededId = (Id) supersededIds.get(i);
                if (installed.contains(supersededId)) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_ADDON_SUPERSEDED_INSTALLED,
                            new Object[] { addOnName });
                }
            }
        }

        List prerequisites = getPrerequisites();

        // See if a special 4.0 SR upgrade is pending.  If so, drop the pseudo prerequisite.
        if (obj.getProperties().isPropertyPresent("@40UpgradeSR") &&
            prerequisites.contains(PSEUDO_PREREQ_ID))
        {
            // The list holds no duplicates (see addIdsToList), so one remove clears the pseudo
            // prerequisite entirely. It is dropped only when the @40UpgradeSR property is present.
            prerequisites.remove(PSEUDO_PREREQ_ID);
        }

        int numPrerequisites = prerequisites.size();
        // With prerequisites left after the pseudo-prerequisite check and nothing installed, none
        // can be satisfied, so this fails before the detailed scan below.
        if (numPrerequisites > 0 && numInstalled == 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_RESOURCE_NOT_FOUND, 
                    null, 
                    ExceptionContext.PERSIST_ADDON_PREREQUISITES_NOT_INSTALLED,
                    new Object[] { addOnName });
        }

        List fromVersions = getFromVersions();
        int numFromVersions = fromVersions.size();

        int installedFromVersions = 0;

        List conflictors = getConflictors();
        int numConflictors = conflictors.size();
        if (numConflictors > 0) {
            for (int i = 0; i < numConflictors; i++) {
                // Every to-version conflictor must exist in the GCD before installation. This
                // check runs even when nothing is installed.
                if (!GCD.objectExists((Id) conflictors.get(i))) {
                   throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, 
                           ExceptionContext.PERSIST_ADDON_VERSION_NOT_FOUND,
                           new Object[] { addOnName });
                }
            }
        }


        // Prerequisites, from versions, conflictors and superseding AddOns are all checked against
        // the installed list, so this block is skipped when nothing is installed. Prerequisites
        // were already handled by the early failure above.
        if (numInstalled > 0) {
            // Check that the prerequisites or from versions have been installed.
            // Check that the conflictors have not been installed.
            int installedPrerequisites = 0;
            int installedConflictors = 0;

            for (int i = 0; i < numInstalled; i++) {
                Id installedId = (Id) installed.get(i);
                // Installing an AddOn whose Id is already recorded as installed is rejected as a
                // duplicate.
                if (addOnId.equals(installedId)) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_UNIQUE, 
                            null, 
                            ExceptionContext.PERSIST_ADDON_ALREADY_INSTALLED,
                            new Object[] { addOnName });
                }

                for (int j = 0; j < numFromVersions; j++) {
                    Id fromVersionId = (Id) fromVersions.get(j);
                    if (installedId.equals(fromVersionId)) {
                        installedFromVersions++;
                        break;
                    }
                }

                // Each installed AddOn adds at most one to installedPrerequisites because of the
                // break. It counts either on a direct Id match or when it supersedes a
                // prerequisite, so a superseding AddOn stands in for the one it replaced.
                for (int j = 0; j < numPrerequisites; j++) {
                    Id prereqId = (Id) prerequisites.get(j);
                    if (installedId.equals(prereqId)) {
                        installedPrerequisites++;
                        break;
                    }
                    else {
                        // Not yet found, but check for installedAddOn superseding prereq
                        GCDObject installedAddOn = GCDHelper.getObjectNoError(installedId);
                        // An installed AddOn missing from the GCD cannot be checked for
                        // superseding. It is logged and skipped, but a direct Id match against it
                        // was already tested above.
                        if (installedAddOn == null) {
                            logger.warn(
                                    "Installed AddOn with Id=" + installedId +
                                    " could not be found!  Continuing with prerequisites check...");
                        }
                        else {
                            List supersededIds = getSupersededIds(installedAddOn);
                            if (supersededIds.contains(prereqId)) {
                                installedPrerequisites++;
                                break;
                            }
                        }
                    }
                }

                for (int j = 0; j < numConflictors; j++) {
                    if (installedId.equals(conflictors.get(j))) {
                        installedConflictors++;
                        break;
                    }
                }
            }

            if (numFromVersions > 0) {
                // Need either one (or, if andedFromVersions, all) of the required from versions
                // to be installed
                int requiredFromVersions = 1;
                if (andedFromVersions) {
                    requiredFromVersions = numFromVersions;
                }
                if (installedFromVersions < requiredFromVersions) {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_RESOURCE_NOT_FOUND,
                            null,
                            andedFromVersions ? 
                                    ExceptionContext.PERSIST_UAO_FROM_VERSIONS_NOT_INSTALLED :
                                    ExceptionContext.PERSIST_UAO_FROM_VERSION_NOT_INSTALLED,
                            new Object[] { addOnName });
                }
            }

            if (numPrerequisites > installedPrerequisites) {
                // At least one prerequisite has not been installed.
                // Prevent installation from completing.
                throw new EngineRuntimeException(
                        ExceptionCode.E_RESOURCE_NOT_FOUND, 
                        null, 
                        ExceptionContext.PERSIST_ADDON_PREREQUISITES_NOT_INSTALLED,
                        new Object[] { addOnName });
            }

            if (installedConflictors > 0) {
                // At least one conflictor has already been installed.
                // Prevent installation from completing.
                throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED, 
                        null, 
                        ExceptionContext.PERSIST_UAO_TO_VERSION_INSTALLED,
                        new Object[] { addOnName });
            }

            // Check that no already-installed AddOns supercede the one we're installing.
            for (int i = 0; i < numInstalled; i++) {
                Id installedId = (Id) installed.get(i);
                GCDObject installedAddOn = GCDHelper.getObjectNoError(installedId);
                if (installedAddOn != null /*exists*/) {
                    List supersededIds = getSupersededIds(installedAddOn);
                    if (supersededIds.contains(addOnId)) {
                        // The AddOn being installed has already been superseded!
                        throw new EngineRuntimeException(
                                ExceptionCode.E_CONSTRAINT_VIOLATED,
                                null,
                                ExceptionContext.PERSIST_ADDON_SUPERSEDING_INSTALLED,
                                new Object[] { addOnName });
                    }
                }
            }
        }
    }

    /** Convenience method to get a list of prerequisite Ids from an AddOn object. */
    private List getPrerequisites()
    {
        // Save the list of IDs in the AddOn's Prerequisites attribute.
        ArrayList prerequisites = new ArrayList();
        addIdsToList(prerequisites, addOn.getAttribute(GCDAttributeId.PREREQUISITES));

        return prerequisites;
    }

    /** Convenience method to get a list of compatible "from-version" Ids from an AddOn object. */
    private List getFromVersions()
    {
        // Save the list of IDs in the AddOn's FromVersions attribute.
        ArrayList fromVersions = new ArrayList();
        addIdsToList(fromVersions, addOn.getAttribute(GCDAttributeId.FROM_VERSIONS));

        return fromVersions;
    }

    /** Convenience method to get a list of to-version conflictor Ids from an AddOn object. */
    private List getConflictors()
    {
        // Save the list of IDs in the AddOn's ToVersions attribute.
        ArrayList conflictors = new ArrayList();
        addIdsToList(conflictors, addOn.getAttribute(GCDAttributeId.TO_VERSIONS));

        return conflictors;
    }

    /** Returns a list of superseded Ids for the given potentially-superseding AddOn object. */
    private List getSupersededIds(GCDObject supersedingAddOn)
    {
        ArrayList supersededIds = new ArrayList();
        addIdsToList(
                supersededIds,
                supersedingAddOn.getAttribute(GCDAttributeId.SUPERSEDED_ADDON_IDS));

        return supersededIds;
    }

    /** Convenience method to add a list of Ids to the given list, ignoring any duplicates. */
    private static void addIdsToList(ArrayList list, GCDAttribute attr)
    {
        if (attr != null) {
            for (int i = 0; i < attr.getValuesCount(); i++) {
                if (!list.contains(attr.getIdValue(i))) {
                    list.add(attr.getIdValue(i));
                }
            }
        }
    }

    /** Convenience method to get a list of installed AddOn Ids from an ObjectStore object. */
    private List getInstalled()
    {
        ArrayList installed = new ArrayList();

        // Get the AddOnInstallationRecords for this ObjectStore.
        // If an AddOnInstallationRecord *doesn't* exist, none of the
        // AddOns listed in the ObjectStore's AddOnIds property
        // is installed.
        List aoirCollection = AddOnInstallationRecordRetriever.getAddOnInstallationRecords(gcdObj);
        // The installed list is filled only when exactly one installation record container exists.
        // With none, or with more than one, the store is treated as having nothing installed.
        if (aoirCollection.size() == 1) {
            GCDObject installRecsObj = (GCDObject) aoirCollection.get(0);

            // Collect the Ids of all AddOns reported to be successfully installed in this ObjectStore.
            List installRecords = installRecsObj.getChildren();
            if (installRecords != null) {
                for (int i = 0; i < installRecords.size(); i++) {
                    GCDObject installRec = (GCDObject) installRecords.get(i);
                    Id installedId = installRec.getIdValue(GCDAttributeId.ADDON, 0);
                    int installStatus = installRec.getIntegerValue(GCDAttributeId.INSTALLATION_STATUS, 0, 0);
                    // Only records with status 1 count as installed, the same status
                    // persistInstallationRecords writes after a successful install. Records with
                    // any other status, or with no status (default 0), are ignored.
                    if (installStatus == 1) {
                        // The AddOn was reported to be successfully installed--record this.
                        installed.add(installedId);
                    }
                }
            }
        }

        return installed;
    }

    private void installAddOn() {
        Document errReport = null;
        // Upgrade AddOns run with security checking disabled and are flagged to the manifest
        // import.
        boolean isUAO = AddOnPersister.isUpgradeAddOn(addOn);

        String addOnName = addOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        String osName = gcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        String errReportString = null;
        boolean prevSecurityCheckingBit = false;
        ExecutionValues ev = CallState.getCallContext().
            getExecutionValues();

        // Record the AddOn being installed for this call.
        ev.setInstallingAddOnId(
                getInstallingAddOnId(addOn));

        if (isUAO) {
            //  Signal for this thread that security checking is to be disabled during the UpgradeAddOn
            //  installation.
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(
                    "Disabling security checks during installation of UpgradeAddOn '" + 
                    addOnName + 
                    "' into ObjectStore '" + 
                    osName + 
                    "' ...");
            }
            // The previous setting is saved so the finally block restores it rather than forcing
            // checks back on. A caller that had already disabled checking keeps that state.
            prevSecurityCheckingBit = 
                CallState.getCallContext().
                    setSecurityCheckingDisabled(true);
        }
        try {
            // Install the AddOn in the specified ObjectStore.
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(
                    "Installing " + (isUAO ? "Upgrade" : "") +
                    "AddOn '" + addOnName + "' into ObjectStore '" + osName + "' ...");
            }

            // Retrieve the related AddOn obj with content
            GlobalIdentity aoIdentity = new GlobalIdentity("AddOn", addOn.getId());
            PropertyFilter pf = new PropertyFilter();
            // CONTENT_DATA is included so the script and ImportData content properties are fetched
            // with the AddOn object.
            pf.addIncludeType(0, null,
                              null, FilteredPropertyType.CONTENT_DATA, null);
            AddOnImpl addOnObj = (AddOnImpl)
                IndependentClassRetriever.getObject(aoIdentity, pf, null,  null, false, false);
            
            String scriptType = getScriptType();
            invokeImportScript(addOnName, scriptType, 
                               (PropertyImpl) addOnObj.getPropertiesImpl().get("PreImportScript"), osName);                
              
            // import main manifest
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The document built here only collects import errors. It is not parsed from input.
            documentBuilderFactory.setNamespaceAware(false);
            try {
                DocumentBuilder dp = documentBuilderFactory.newDocumentBuilder();
                errReport = dp.newDocument(); // create a dom document to hold errors
            }
            catch (ParserConfigurationException pce) {
                throw new EngineRuntimeException(pce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            
            invokeImportManifest(addOnName, 
                                 (PropertyImpl) addOnObj.getPropertiesImpl().get("ImportData"), 
                                 errReport, isUAO);
            
            //  Check to see if any errors occurred during manifest import.
            if (ImportXML.manifestHasErrors(errReport)) 
            {
                errReportString = ImportXML.getErrorReportString(errReport, false);
                throw new EngineRuntimeException(
                        ExceptionCode.PERSIST_ADDON_INSTALLATION_FAILED,
                        new Object[] { addOnName, osName },
                        ExceptionContext.PERSIST_ADDON_INSTALLATION_REPORT,
                        new Object[] { errReportString });
            }
            // Clearing the report here means a later failure (post-import script or installation
            // record write) is reported by its own exception message in the catch block, not by
            // re-reading a manifest report that held no errors.
            errReport = null;   
            
            // Invoke postImportScript only when there are no errors
            if (shouldInvokePostImportScript(addOnName, addOn.getId()))
                invokeImportScript(addOnName, scriptType, 
                                   (PropertyImpl) addOnObj.getPropertiesImpl().get("PostImportScript"), osName);
            
            DBContext osContext = 
                getDBContextOfObjectStore(
                        gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0),
                        gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0));
            // Status 1 marks this AddOn as installed, and getInstalled reads that status back on
            // later validations.
            persistInstallationRecords(osContext, gcdObj.getId(), addOn, 1, null);
        }
        catch (EngineRuntimeException ere) {
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(
                     "Installation of " + (isUAO ? "Upgrade" : "") + 
                     "AddOn '" + addOnName + "'' failed.");
            }

            // Prepare to annotate the ObjectStore's AddOnInstallationRecord with
            // the fact that a failure has occurred.
            if (! TransactionListener.isRegistered(ObjectStorePersister.class.getName())) {
                // A report string already built from manifest errors is kept as is. Otherwise the
                // exception message is used, unless a still-referenced error document holds
                // manifest errors.
                if (errReportString == null || errReportString.length() == 0) {
                    errReportString = ere.getMessage();
                    if (errReport != null) 
                    {
                        if (ImportXML.manifestHasErrors(errReport)) {
                            errReportString = ImportXML.getErrorReportString(errReport, false);
                        }
                    }
                }

                // If registration fails, for instance because the transaction has already closed,
                // the failure is logged and the installation exception below is still thrown.
                try {
                    TransactionListener.register(
                            ObjectStorePersister.class.getName(), 
                            null, 
                            new AddOnInstallationFailure(gcdObj, addOn, errReportString));
                }
                catch (EngineRuntimeException ere2) {
                    // This can happen if the transaction is already closed. It's not critical, so
                    // log it for informational purpose only and continue.
                    logger.warn(
                            "The following exception occurred when attempting to register the transaction listener " +
                            "following an AddOn installation failure.  This is most likely due to the transaction " +
                            "being nolonger valid.  The application-level exception will be thrown instead.", ere2);
                }
            }

            // Every failure leaves this method as PERSIST_ADDON_INSTALLATION_FAILED. Other codes
            // are wrapped with the report string, and an existing installation-failed exception is
            // rethrown unchanged so it is not wrapped twice.
            if (!ere.getExceptionCode().equals(ExceptionCode.PERSIST_ADDON_INSTALLATION_FAILED)) {
                throw new EngineRuntimeException(
                        ere,
                        ExceptionCode.PERSIST_ADDON_INSTALLATION_FAILED,
                        new Object[] { addOnName, osName },
                        ExceptionContext.PERSIST_ADDON_INSTALLATION_REPORT,
                        new Object[] { errReportString });
            }
            throw ere;
        }
        finally {
            if (isUAO) {
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary(
                            "Resetting security checks following attempted " +
                            "installation of UpgradeAddOn '" + addOnName + 
                            "' into ObjectStore '" + osName + "'.");
                }
                CallState.getCallContext().
                    setSecurityCheckingDisabled(prevSecurityCheckingBit);
            }
            // The installing AddOn Id is cleared on every path, including failures, so it does not
            // leak into later work on this call context.
            ev.setInstallingAddOnId(null);                
        }
    }
	
	/** 
	 * Get GUID of add on that is being installed 
	 * 
	 * For normal add ons this is the ID of the addOnObj.  For UAO's it's the
	 * ID of the AddOn installed by the UAO.
	 * 
	 * @param addOnObj which defines the UAO
	 * @return GUID of AddOn being installed
	 */
	private Id getInstallingAddOnId(GCDObject addOnObj)
	{
		// The UAO's own ID is returned when it is not an upgrade or when TO_VERSIONS is missing or
		// empty.
		Id aoId = addOnObj.getId();

		// for UAO's use the first version the upgrade installs
		if (AddOnPersister.isUpgradeAddOn(addOnObj))
		{
			GCDAttribute attr = addOnObj.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.TO_VERSIONS);
			if (attr != null && attr.getValuesCount() > 0)
			{
				aoId = attr.getIdValue(0);
			}
		}
		return aoId;
	}

	/**
	 * Check environment configuration for requesting no execution of the post 
	 * import script. The JVM property com.fentanix.engine.SkipPostImportScript holds
	 * a comma separated list of AddOn IDs whose post import script is skipped.
	 * Values that are not IDs are logged and ignored.
	 *
	 * @return true if configuration is set to instruct system to execute post import script.
	 */
	private boolean shouldInvokePostImportScript(String addOnName, Id addOnId)
	{	
		// Only run post install script if not configured otherwise.
		if (skipPostImportScript != null)
		{
			String[] skippedScripts = skipPostImportScript.split(",");
			for (int i = 0; i < skippedScripts.length; i++)
			{
				// Entries are trimmed, so "id1, id2" matches as well as "id1,id2". An entry that
				// is not an ID is warned about on every call and then ignored.
				String skipAddOnId = skippedScripts[i].trim();
				Id skippedId = Id.asIdOrNull(skipAddOnId);
				if (skippedId != null)
				{
					// Only an exact ID match skips the script. Names are not compared.
					if (skippedId.equals(addOnId))
					{
						logger.info("Skipping the invocation of the post import script for addOn '" 
								+ addOnName + "' due to setting of JVM property: " 
								+ "com.fentanix.engine.SkipPostImportScript" + ".");
						return false;
					}
				}
				else
				{
					logger.warn("Value of JVM property '" + "com.fentanix.engine.SkipPostImportScript" 
							+ "' is not an AddOn ID: '" + skipAddOnId 
							+ "'.  Fix the value and retry the operation.  Processing will continue as if value was not set ...");
				}
			}
		}
		
		return true;
	}
	
	/** get script type; normalized to javascript when unset or given as java/jscript */
	private String getScriptType()
	{
		String scriptType = addOn.getStringValue(GCDAttributeId.ADDON_SCRIPT_TYPE, 0);
		
		// if script type is jscript or "java", make it javascript.
		if (scriptType == null || scriptType.equalsIgnoreCase("java") || scriptType.equalsIgnoreCase("jscript"))
		{
			scriptType = "javascript";
		}
		
		return scriptType;
	}
	
	/**
	 * write Installation records
	 * 
	 * @param osContext database context of the object store
	 * @param osId ID of the object store
	 * @param addOn
	 * @param status add on installation status:  success or failure
	 * @param errReportString installation report stored in the record
	 */
	private static void persistInstallationRecords(DBContext osContext, Id osId, GCDObject addOn, int status, String errReportString)
	{
	    ArrayList addList = new ArrayList();
	    ArrayList removeList = new ArrayList();
	    
	    if (AddOnPersister.isUpgradeAddOn(addOn))
	    {
	    	// for upgrades with errors, add the UAO ID, not the ones that are being upgraded
	        if (status == 2)
	        {
	        	addList.add(addOn.getId());
	        }
	        else
	        {
	        	// add the versions installed by this upgrade
		        addIdsToList(addList, addOn.getAttribute(GCDAttributeId.TO_VERSIONS));
		        // ArrayList.remove(Object) drops one occurrence of ZERO_ID from the TO_VERSIONS
		        // values, so no record is written for it.
		        addList.remove(Id.ZERO_ID);
		        
		        // delete install records that the upgrade replaces.  This
		        // includes the regular AddOn's and UAO's that have (had)
		        // this UAO as their upgrade path.
		        addIdsToList(removeList, addOn.getAttribute(GCDAttributeId.FROM_VERSIONS));
		        // The UAO's own ID is removed too, so a record from an earlier failed run of this
		        // UAO (status 2 stores the UAO ID) is replaced.
		        removeList.add(addOn.getId());
	        }
	    }
	    else
	    {
	        // add add on
	        addList.add(addOn.getId());
	        
            removeList.add(addOn.getId());
           
            if (allowSupersededAddOns)
            {
            	// also remove the records of any add-on's that this AddOn supersedes
            	addIdsToList(removeList, addOn.getAttribute(GCDAttributeId.SUPERSEDED_ADDON_IDS));
            }
	    }
	    
	    // The delete runs before any insert, so reinstalling the same AddOn ID replaces its
	    // earlier record instead of leaving two. Swapping the order would delete the record just
	    // written. The size check also skips the statement when the list is empty, as it is for an
	    // upgrade with status 2.
	    if (removeList.size() > 0)
	    {
	    	// build the delete where clause with installed addon ids
	        DBStatementDelete stmt = new DBStatementDelete(osContext);
	        try
	        {
	            stmt.setTableName("AddOnRecord");
	            StringBuffer addonList = new StringBuffer(50);
	            // The first placeholder is written here and the loop adds ", ?" only for i > 0, so
	            // placeholders match bindings one to one. For example, three IDs give "addon_id IN
	            // (?, ?, ?)".
	            addonList.append("addon_id IN (?");
	
	            for (int i = 0; i < removeList.size(); i++)
	            {
	                Id installedId = (Id)removeList.get(i);
	
	                if (i > 0)
	                {
	                	addonList.append(", ?");
	                }
	                stmt.addWhereInBinding(installedId);	// binds must be in the same order as the clauses
	            }
	            
	            addonList.append(")");
	            stmt.appendWhereClause(addonList.toString());
	            stmt.execute();
	        }
	        finally
	        {
	            stmt.close();
	        }
	    }
	        
        // Every record written in one call shares this timestamp.
        Date installDate = new Date();
        for (int i = 0; i < addList.size(); i++)
        {
        	Id installedAddOnId = (Id)addList.get(i);
        	
        	GCDObject installRecord = new GCDObject();
        	installRecord.setObjectType(GCDObjectType.INSTALLATION_RECORD);
        	installRecord.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        	installRecord.putIdValue(GCDAttributeId.ADDON, installedAddOnId);
        	installRecord.putStringValue(GCDAttributeId.INSTALLER, CallState.getCallContext().getSecurityContext().getShortName());
        	installRecord.putDateValue(GCDAttributeId.INSTALLATION_DATE, installDate);
        	installRecord.putIntegerValue(GCDAttributeId.INSTALLATION_STATUS, status);
        	installRecord.putStringValue(GCDAttributeId.INSTALLATION_REPORT, errReportString);
        	installRecord.putStringValue(GCDAttributeId.ADDON_NAME, addOn.getStringValue(GCDAttributeId.ADDON_NAME, 0));
        
        	insertInstallRecord(osContext, osId, installRecord);
        }
        
        // increment epoch for object store cache.  This is used to invalidate
        // any cached metadata.
        if (status == 1)
        {
	        DBStatementList stmtList = new DBStatementList(osContext);
	        MetadataDefinitionPersister.updateEpoch(stmtList, false);
	
	        try
	        {
	        	stmtList.executeAndCheckStatements();
	        }
	        catch (EngineRuntimeException ere)
	        {
	            // eat the exception; metadata cached isn't updated, but
	        	// system can continue without error.
	        	logger.warn("Failure occurred when resetting metadata cache epoch following "
	        				+ "successful addOn installation.  Error is ignored but logged "
	        				+ "here. Server restart is advised.", ere);
	        }
	        finally
	        {
	        	stmtList.close();
	        }
	    
	        ObjectStoreCache.flushCache(osId);
        }
    }
	
	/**
	 * Create installation records
	 * 
	 * @param objStore GCDObject for ObjectStore
	 * @param addOn GCDObject for AddOn
	 * @param status add on installation status:  success or failure
	 */
	private static void prepareInstallationRecords(GCDObject objStore, GCDObject addOn, int status, String errReportString)
	{
	    ArrayList addList = new ArrayList();
	    
        // add add on
        addList.add(addOn.getId());
           
        // Unlike persistInstallationRecords, this only adds a record to the in-memory collection
        // of objStore. It deletes nothing and touches neither the database nor the epoch.
        GCDObject installRecord = null;

        GCDObject installRecObjs = getCollection(objStore, GCDObjectType.INSTALLATION_RECORDS_COLLECTION);
        List installRecords = installRecObjs.getChildren();
        
        Date installDate = new Date();
        for (int i = 0; i < addList.size(); i++)
        {
        	Id installedAddOnId = (Id)addList.get(i);
        	installRecord = new GCDObject();
        	installRecord.setObjectType(GCDObjectType.INSTALLATION_RECORD);
        	installRecord.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        	installRecord.putIdValue(GCDAttributeId.ADDON, installedAddOnId);
        	installRecord.putStringValue(GCDAttributeId.INSTALLER, CallState.getCallContext().getSecurityContext().getShortName());
        	installRecord.putDateValue(GCDAttributeId.INSTALLATION_DATE, installDate);
        	installRecord.putIntegerValue(GCDAttributeId.INSTALLATION_STATUS, status);
        	installRecord.putStringValue(GCDAttributeId.INSTALLATION_REPORT, errReportString);
            
            try
            {
                // The name comes from the AddOn's DISPLAY_NAME. If the lookup throws, the ID
                // string is stored instead, so the record always has a name.
                GCDObject installedAddOn = GCDHelper.getObject(installedAddOnId);
                String addOnName = installedAddOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
                installRecord.putStringValue(GCDAttributeId.ADDON_NAME, addOnName);
            }
            // if this fails for any reason, use the Id instead!
            catch (EngineRuntimeException ere)
            {
                logger.warn("Failure occurred retrieving AddOn name for AddOnInstallationRecord; using AddOnId.", ere);  //$NON-NLS-1$
                installRecord.putStringValue(GCDAttributeId.ADDON_NAME, installedAddOnId.toString());
            }
        	
        	installRecords.add(installRecord);        	
        }
    }
	
	/**
	 * Invoke script for specified property.
	 * 
	 * Handles both the pre import and the post import script; the property
	 * name selects which script method is called.
	 * 
	 * @param addOnName name of add-on
	 * @param scriptType type of script to execute
	 * @param pi property to execute
	 * @param osName name of the object store, used in the failure report
	 */
	private void invokeImportScript(String addOnName, String scriptType, PropertyImpl pi, String osName)
	{
		String propName = pi.getPropertyName();
		String scriptMethod = POST_IMPORT_SCRIPT_METHOD; // default is post import; updated later for pre import
		// Any property name other than "PreImportScript" runs the post import method.
		if (propName.equals("PreImportScript"))
		{
			scriptMethod = PRE_IMPORT_SCRIPT_METHOD;
		}			
			
		// if the script input stream is empty, there is nothing to run.
		// any errors are turned into an add-on installation failure
		// carrying the install report
		try
		{
			ClientInputStream cis = (ClientInputStream)pi.getInputStreamValue();
			
			// A missing stream or content is not an error. The script is skipped and nothing is
			// thrown.
			if (cis != null && cis.getContent() != null)
			{
				String scriptText;
				
				try
				{
    				scriptText = new String(cis.getContent(), "UTF-8");
    			}
    			catch (UnsupportedEncodingException e)
    			{
    				// UTF-8 should always be supported by the JVM, so this should never happen.
    				throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED, null);
    			}
                
				// The object being persisted is the single argument handed to the script method.
				Object[] params = {obj};
									
				if (logger.isModerateTraceEnabled())
				{
					logger.traceModerate("Invoking " + pi.getPropertyName() + " for AddOn: " + addOnName);
				}
				
				ScriptHandler.execute(scriptType, scriptText, scriptMethod, params);
				
				if (logger.isModerateTraceEnabled())
				{
					logger.traceModerate("Completed " + pi.getPropertyName() + " for AddOn: " + addOnName);
				}
			}
		}
		catch (EngineRuntimeException ere)
		{
		    // failure results in an import failure exception.
		    String errReportString = scriptMethod + " failed with exception: " + ere.getMessage();
		    throw new EngineRuntimeException(ere, 
		            ExceptionCode.PERSIST_ADDON_INSTALLATION_FAILED, new Object[] {addOnName, osName},
		            ExceptionContext.PERSIST_ADDON_INSTALLATION_REPORT, new Object[] {errReportString});
		}
	}
	
	/**
	 * import manifest specified in property passed in
	 * 
	 * @param addOnName name of addOn to install
	 * @param pi property value which has the InputStream of manifest
	 * @param errReport error report where any results or messages from parsing should go
	 * @param isUAO indicates we are importing a UAO "inline", not a regular crosswalk
	 */
	private void invokeImportManifest(String addOnName, PropertyImpl pi, Document errReport, boolean isUAO)
	{
		ClientInputStream cis = (ClientInputStream)pi.getInputStreamValue();
		
		if (logger.isModerateTraceEnabled())
		{
			logger.traceModerate("Invoking " + pi.getPropertyName() + " for AddOn: " + addOnName);
		}
		
		// build document from manifest xml
		Document manifest = null;
		try
		{
			// External general and parameter entities and external DTD loading are turned off
			// before parsing the manifest bytes.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        documentBuilderFactory.setNamespaceAware(false);
	        // keep external entities and DTDs from being resolved
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder dp = documentBuilderFactory.newDocumentBuilder();
	        manifest= dp.parse(new ByteArrayInputStream(cis.getContent()));
			
			// isUAO chooses between 2048 and 1024, which is OR'd with 0x201 to form the import
			// flags.
			int installType = (isUAO)? 2048 : 1024;
			Integer importFlags = 0x201 | installType;
			// The following import does not expect or log exceptions, but rather all problems should just be
			// added to the report and returned.  However, exceptions can/will be thrown and need to be
			// wrapped up.
			ImportXML.importManifest(CallState.getCallContext().getDomain(), (ObjectStoreImpl)obj, manifest, errReport, importFlags);
		}
		catch (ParserConfigurationException pce)
		{
			throw new EngineRuntimeException(pce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		catch (SAXException se)
		{
			// A manifest that is not well-formed XML is reported as an invalid ImportData value.
			throw new EngineRuntimeException(se, ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, new Object[] {"ImportData"});
		}
		catch (IOException ioe)
		{
			throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		
		if (logger.isSummaryTraceEnabled())
		{
			// The outcome is logged only when summary tracing is on. A null report is logged as
			// success.
			if (errReport != null && ImportXML.manifestHasErrors(errReport))
			{
				logger.traceSummary("ImportManifest for AddOn '" + addOnName + "'' failed.");
			}
			else
			{
				logger.traceSummary("Successfully completed importManifest for AddOn: " + addOnName);
			}
		}
	}
	
	protected void executeCreate() 
	{
		createObjectStore();
	}

	protected void executeUpdate() 
	{
		// This must run before super.executeUpdate, since it compares the new AuditLevel with
		// preloadedObject's value.
		checkForAuditEvent();
		
		super.executeUpdate();
	}
	
	protected void executeDelete() 
	{
	    // Deletion is refused while anything still references this object store. Only the first
	    // referencing object found is reported.
	    GCDObject referencingObject = checkExistingReferences();

	    if (referencingObject != null)
	    {
	        String className = referencingObject.getObjectType().getName();
	        String instanceName = GCDHelper.getName(referencingObject);
	        
	        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED,
                    null, ExceptionContext.E_REFERENCING_OBJECT, new Object[] {className, instanceName} );
	    }

		super.executeDelete();
	}

	private GCDObject checkExistingReferences() 
	{
	    Id deletingOSId = obj.getObjectId();
	    
	    // Checked in order: replication groups, isolated regions, event export stores. Later
	    // checks run only if earlier ones find nothing.
	    GCDObject referencingObject = hasReplicationGroupReferences(deletingOSId);
	    
	    if (referencingObject == null)
	         referencingObject = hasIsolatedRegionReferences(deletingOSId);
	    
	    if (referencingObject == null)
	        referencingObject = hasEventExportStoreReferences(deletingOSId);
	    
	    return referencingObject;
    }

    private GCDObject hasReplicationGroupReferences(Id osId) 
    {
        List groups = GCDHelper.getRootedCollection(0,
	            GCDObjectType.REPLICATION_GROUPS, GCDObjectType.REPLICATION_GROUP);
        
        for (int i = 0; i < groups.size(); i++)
        {
            GCDObject group = (GCDObject)groups.get(i);
            
            GCDObject container = ObjectStorePersister.getCollection(
    		        group, GCDObjectType.REPLICATION_PARTICIPANTS);
    		
    		// A group without a participants collection is skipped.
    		if (container != null)
    		{
    		    List participants = container.getChildren();

    		    Iterator iter = participants.iterator();
    		    
    		    while (iter.hasNext())
    		    {
    		        GCDObject participant = (GCDObject)iter.next();
    		        
    		        // Only object store participants are compared. The group itself is returned,
    		        // not the matching participant.
    		        if (participant.getObjectType().equals(GCDObjectType.OBJECT_STORE_PARTIPANT))
    		        {
        		        Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
        		        
        		        if (repoId != null && repoId.equals(osId))
        		        {
        		            return group;
        		        }
    		        }
    		    }
    		}
        }

        return null;
    }
        
    private GCDObject hasIsolatedRegionReferences(Id osId) 
    {
        List regions = GCDHelper.getRawIsolatedRegions();

        for (int i = 0; i < regions.size(); i++)
        {
            GCDObject region = (GCDObject)regions.get(i);
            
            Id regionOsId = region.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
            
            if (regionOsId != null && regionOsId.equals(osId))
            {
                return region;
            }
        }

        return null;
    }

    private GCDObject hasEventExportStoreReferences(Id osId) 
    {
        List eestores = GCDHelper.getRawEventExportStores();
        
        for (int i = 0; i < eestores.size(); i++)
        {
            GCDObject eestore = (GCDObject)eestores.get(i);
            
            Id eesOsId = eestore.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
            
            if (eesOsId != null && eesOsId.equals(osId))
            {
                return eestore;
            }
        }
        
        return null;
    }

    /**
	 * If property exists, return it as a List<String>.
	 * 
	 * @param propertyName name of property
	 * @return List<String> or null if property is not defined.
	 */
	protected List getOptionalListProperty(String propertyName) 
	{
		// Both optional getters return null when the property is absent, not an empty value.
		Property prop = obj.getProperty(propertyName);

		if (null != prop)
		{
			return prop.getStringListValue();
		}

		return null;
	}

	/**
	 * If property exists, return it as a String.
	 * 
	 * @param propertyName name of property
	 * @return String or null if property is not defined.
	 */
	protected String getOptionalStringProperty(String propertyName) 
	{
		Property prop = obj.getProperty(propertyName);

		if (null != prop)
		{
			return prop.getStringValue();
		}

		return null;
	}
	
	private void checkForAuditEvent() 
	{
		// An audit event is written only when AuditLevel is dirty with a value and differs from
		// the preloaded level.
		Property alProp = obj.getDirtyPropertyWithValueSet("AuditLevel");
		
		if (null != alProp)
		{
			int newAuditLevel = alProp.getInteger32Value();
			int curAuditLevel = ((ObjectStoreImpl) preloadedObject).get_AuditLevel().getValue();
			
			if (newAuditLevel != curAuditLevel) 
			{
				AuditConfigurationEventImpl acei = EventPersister.createAuditConfigurationEventInstance((ObjectStoreImpl) obj);
				
				acei.getProperties().putValue("AuditLevel", newAuditLevel);
				acei.setEventId(Constants.Class_AuditConfigurationEvent);
				EventPersister.writeAuditEvent(obj.getObjectId(), acei, null, true);
			}	
		}
	}
	
	/**
	 * GCDPersistableObject property assignment.
	 * Updates index_area_id 
	 * @param gcdObj GCD object being updated
	 * 
	 * @param prop property that is dirty and needs updating
	 */
	protected void updateProperty(GCDObject gcdObj, PropertyImpl prop) 
	{
		
		if ( prop.getPropertyName().equals("IndexAreaID") )
		{
			Id iai = prop.getIdValue();
			gcdObj.putIdValue(GCDAttributeId.INDEX_AREA_ID, iai );
			// Only this branch clears the dirty flag itself.
			prop.setDirty(false);
			return;
		}
		
		if ( prop.getPropertyName().equals("VerityDomainConfiguration") )
		{
			IndependentObjectImpl vdc = (IndependentObjectImpl) prop.getObjectValue();
			// Only the ID of the referenced object is stored. A null value stores a null ID.
			gcdObj.putIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 
					vdc != null ? vdc.getObjectId() : null );
			return;
		}
		
		// Check if we are dealing with Partitioning Properties
		else if ( prop.getPropertyName().equals("PartitioningProperties") )
		{			
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("ObjectStorePersister.updateProperty: Update partitioning properties: " + prop.toString());
			}
			
			// Delegate the writing to a CmTextSearchPartitionProperty persister which will do the property updates
			CmTextSearchPartitionPropertyPersister tsppp = new CmTextSearchPartitionPropertyPersister(this, gcdObj, prop.getDependentObjectListValue());		
			// There is no return here, so after the dependents are written the property still goes
			// on to super.updateProperty.
			tsppp.updateDependents();			
		}
		else if ( prop.getPropertyName().equals("DatabaseConnection") )
		{
			// Only the ID of the DatabaseConnection is recorded.
			gcdObj.putIdValue(GCDAttributeId.DATABASE_CONNECTION, prop.getIdValue() );
			return;
		}
		
		super.updateProperty(gcdObj, prop);
	}
	
	/**
	 * Get DB context with the data source names etc. set for the 
	 * specified object store.
	 * @param dbcId The ID of the DatabaseConnection where the ObjectStore resides.
	 * @param schemaName The name of the schema where the ObjectStore tables reside.
	 * @return DBContext set up for the specified object store (contains connection information).
	 */
	private static DBContext getDBContextOfObjectStore(Id dbcId, String schemaName)
	{
		DBContext dbContext = null;
				
		String jndiDataSource       =  GCDHelper.getDataSourceName(dbcId, false /*not XA*/);
		String jndiXADataSource     =  GCDHelper.getDataSourceName(dbcId, true /*is XA*/);		
		// The database type is looked up from the DatabaseConnection. The other overload rejects
		// unsupported types.
		DatabaseType databaseType = DatabaseType.getInstanceFromInt(GCDHelper.getDatabaseType(dbcId));
		
		// let the helper method assemble all possible DS info for the DB type.
		dbContext = getDBContextOfObjectStore(jndiDataSource, jndiXADataSource, databaseType, schemaName);		
		
		return dbContext;
	}
	
	/**
	 * Get DB context with the data source names etc. set for the 
	 * specified object store.
	 * @param dsName
	 * 		DB Datasource name 
	 * @param xADsName
	 * 		DB XADatasource name 
	 * @param dbType 
	 * 		The database type
	 * @param schemaName
	 * 		Schema that owns the object store tables
	 * @return DBContext set up for the specified object store (carries connection info).
	 */	
	private static DBContext getDBContextOfObjectStore(String dsName, String xADsName, DatabaseType dbType, String schemaName)
	{		
		DBContext dbContext = null;
		
		switch(dbType.getValue())
		{
			// Only database types 1, 2 and 3 get a context. Any other value throws
			// PERSIST_UNSUPPORTED_DATABASE carrying the numeric type.
			case 1 :
			case 2 :
			case 3 :
				// create the DBContext with specified database markers.
				dbContext = CallState.getCallContext().getDBContextFromJNDIValues(dsName, xADsName, dbType);
				// A null schema name leaves the context's default schema in place.
				if ( schemaName != null )
					dbContext.setSchemaName(schemaName);
				break;
			default :
				throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_DATABASE, Integer.valueOf(dbType.getValue()) );
		}
		
		return dbContext;
	}

    private void createObjectStore()
    {
        // Flush object store level caches for this object store, in case we are re-creating the object
        // store after a deletion within the lifetime of this server.
        flushObjectStoreCaches(obj.getObjectId());

        String schemaName = gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
        
        // The existing schema is dropped only for a fresh create; an upgrade keeps and reuses the
        // schema already in the database.
        if (dropDbObjects && upgradeRevision == null)
        {
            dropObjectStore(schemaName);
        }

        ObjectStoreImpl os = (ObjectStoreImpl) obj;
        String displayName = os.get_DisplayName();
        String symbolicName = os.get_SymbolicName();
        Id dbcId = gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
        String jndiDataSource = GCDHelper.getDataSourceName(dbcId, false);
        DatabaseType databaseType = DatabaseType.getInstanceFromInt(GCDHelper.getDatabaseType(dbcId));

        // Both name checks run before any database context is opened, so a duplicate name fails
        // without needing a rollback or a GCD cleanup.
        if (null != GCDHelper.findMatchingObjectStoreId(displayName))
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] { displayName });

        // Symbolic name must be unique too
        if (null != GCDHelper.findMatchingObjectStoreId(symbolicName))
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] { symbolicName });

        // Set once the GCD object store exists and must be removed again on failure
        boolean removeGCDObjectStore = false;

        // Obtain a context to a connection or transaction to the object store
        DBContext dbContext = null;
        // The finally block below relies on two pieces of state: removeGCDObjectStore decides
        // whether the GCD entry is deleted, and a non-null dbContext with a LOCAL transaction type
        // is rolled back and closed.
        try
        {
            // Database type 2 uses a local transaction; all others use the object store's context
            switch (databaseType.getValue())
            {
                case 2:
                    dbContext = CallState.getCallContext().beginLocalTransaction(jndiDataSource, databaseType, false);
                    dbContext.setSchemaName(schemaName);
                    break;

                default:
                    dbContext = getDBContextOfObjectStore(dbcId, schemaName);
                    break;
            }

            // The table metadata is static and built once, then reused by every later object store
            // creation in this JVM.
            if (tableData == null)
            {
                tableData = new TableMetadata();
            }

            // Do the work of object store creation.
            if (upgradeRevision != null)
            {
                // Upgrade requires an existing DDState row; checkDDState throws E_NOT_SUPPORTED
                // otherwise, before anything is written to the GCD.
                String currentRevision = checkDDState(dbContext, true, upgradeRevision);
                logger.info("Detected upgrade of objectStore '" + displayName
                            + "' from schema '" + currentRevision + "' to '" + upgradeRevision
                            + "' "+ tableData.getMetadataRevision());
                
                // This is set before executeCreate so that a failure in executeCreate or in any
                // later upgrade step deletes the GCD entry again.
                removeGCDObjectStore = true;

                // Limit transaction scope to executeCreate only
                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().resumeTransaction();
                
                super.executeCreate();

                // With an upgrade security descriptor, the existing security is kept and the
                // admins and users lists are ignored, both here and for initSecurity below.
                if (!hasUpgradeSD)
                {
                    updateObjectStoreSecurity(obj.getObjectId(), admins, users);
                }
                
                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().suspendTransaction();

                if (!hasUpgradeSD)
                    initSecurity(dbContext, obj.getObjectId(), admins, users);
                
                if (upgrade_needsFixUps(dbContext))
                    upgrade_doDatabaseFixUps(dbContext);
                
                // Create the DB sequences needed by the upgraded schema
                createDBSequence(dbContext, "ContentQueueSequence", DBStatementBase.DATATYPE_INTEGER64);
                createDBSequence(dbContext, "ReplSequence", DBStatementBase.DATATYPE_INTEGER64);
            }
            else if (installedAddOnIds != null)
            {
                // Checked once before the loop; when the table already exists, no installation
                // records are prepared for any listed add-on.
                boolean addOnRecordTableExists =
                    PropertyDefinitionPersister.databaseObjectExists(dbContext, "AddOnRecord", null);
                
                // The object store schema already exists (migration), so mark the listed add-ons as installed.
                for (int i = 0; i < installedAddOnIds.size(); i++)
                {
                    Id addOnId = (Id)installedAddOnIds.get(i);
                    // A missing add-on is only logged, so migration continues with the remaining
                    // ids.
                    GCDObject addOn = GCDHelper.getObjectNoError(addOnId);
                    
                    if (addOn != null)
                    {
                        // Only prepare installation records when the AddOnRecord table doesn't exist
                        if (!addOnRecordTableExists)
                            prepareInstallationRecords(gcdObj, addOn, 1, null);
                    }
                    else
                    {
                        logger.warn("AddOn with Id '" + addOnId + 
                                "' cannot be found in target domain for ObjectStore migration.  Not marking AddOn as installed.");
                    }
                }
                
                // Limit transaction scope to executeCreate only
                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().resumeTransaction();
                
                super.executeCreate();
                
                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().suspendTransaction();
            }
            else
            {
                // The DB2 charset check can be skipped through "com.fentanix.engine.skipDBChecks" (false by default).
                if (! ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.skipDBChecks", false))
                    checkDBCharset(dbContext);

                // Recorded in DDState below so that a schema built from a caller-supplied script
                // can be told apart from a generated one.
                boolean isCustomSchema = false;

                // DatabaseIndexStorageLocation is optional.
                String indexStorageLocation = null;
                if (obj.getProperties().isPropertyPresent("DatabaseIndexStorageLocation"))
                {
                    indexStorageLocation = obj.getProperties().getStringValue("DatabaseIndexStorageLocation");
                    logger.info("Using index location '" + indexStorageLocation + "' during ObjectStore schema creation...");
                }
                
                // ForceCaseInsensitiveSearch is optional and defaults to false.
                // If its value is null then treat it as false.
                boolean forceCaseInsensitiveSearch = false;
                if (obj.getProperties().isPropertyPresent("ForceCaseInsensitiveSearch"))
                {
                    Boolean propVal = obj.getProperties().getBooleanValue("ForceCaseInsensitiveSearch");
                    if (propVal != null)
                    {
                        forceCaseInsensitiveSearch = propVal;
                        if (forceCaseInsensitiveSearch)
                        {
                            logger.info("Using Force Case Insensitive Search value of 'TRUE' during ObjectStore schema creation...");
                        }
                    }
                }
                
                // A null schemaScript means the script is generated from the table metadata. A
                // non-null value is used as given, but it still has to pass the revision check in
                // createSchemaFromScript.
                if (schemaScript == null)
                {
                    String tableStorageLocation = null;
                    if (obj.getProperties().isPropertyPresent("DatabaseTableStorageLocation"))
                    {
                        tableStorageLocation = obj.getProperties().getStringValue("DatabaseTableStorageLocation");
                        logger.info("Using table location '" + tableStorageLocation + "' during ObjectStore schema creation...");
                    }

                    String lobStorageLocation = null;
                    if (obj.getProperties().isPropertyPresent("DatabaseLOBStorageLocation"))
                    {
                        lobStorageLocation = obj.getProperties().getStringValue("DatabaseLOBStorageLocation");
                        logger.info("Using LOB location '" + lobStorageLocation + "' during ObjectStore schema creation...");
                    }
                
                    // Generate the DDL script for creating all tables in os
                    schemaScript = tableData.generateSchemaScript(dbContext,
                                                                  tableStorageLocation,
                                                                  indexStorageLocation,
                                                                  lobStorageLocation,
                                                                  forceCaseInsensitiveSearch,
                                                                  false);
                }
                else
                {
                    // Mark this schema as custom
                    isCustomSchema = true;
                    logger.info("Creating ObjectStore schema from custom script...");
                }
                // No DDL runs until the whole script has been parsed and its revision validated,
                // so a script with a wrong revision leaves the database untouched.
                createSchemaFromScript(dbContext, schemaScript);

                // Set the text in row sizes for the Content and SecurityDesc tables
                dbContext.setTextInRow(dbContext.getQualifiedDBObjectName("Content"), "7000");
                // These settings need the Content and SecurityDesc tables to exist, so they must
                // follow script execution.
                dbContext.setTextInRow(dbContext.getQualifiedDBObjectName("SecurityDesc"), "4096");              

                // Insert the table definitions
                tableData.insertTableDefinitions(dbContext, indexStorageLocation, forceCaseInsensitiveSearch);

                // Insert the class definitions
                insertClassDefinitions(dbContext, tableData);

                // Create initial default row(s)
                createDefaults(dbContext);
            
                // Create default root folder
                createDefaultRootFolder(dbContext);

                // Create sequences for CISequence, ContentQueueSequence, ReplSequence, AuditSequence and ScfSequence.
                createDBSequence(dbContext, "CISequence", DBStatementBase.DATATYPE_INTEGER64);
                createDBSequence(dbContext, "ContentQueueSequence", DBStatementBase.DATATYPE_INTEGER64);
                createDBSequence(dbContext, "ReplSequence", DBStatementBase.DATATYPE_INTEGER64);
                createDBSequence(dbContext, "AuditSequence", DBStatementBase.DATATYPE_INTEGER64);
                createDBSequence(dbContext, "ScfSequence", DBStatementBase.DATATYPE_INTEGER32);

                // Insert DDState data
                insertDDStateData(dbContext, obj.getObjectId(), isCustomSchema, schemaScript);

                // Mark objectStore for removal now before any more updates can fail.
                removeGCDObjectStore = true;

                // Limit transaction scope to executeCreate only
                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().resumeTransaction();

                // Create the base object.
                super.executeCreate();
                
                // Apply the 'admins' and 'users' lists to the object store security.
                updateObjectStoreSecurity(obj.getObjectId(), admins, users);


                if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
                    CallState.getCallContext().suspendTransaction();

                initSecurity(dbContext, obj.getObjectId(), admins, users);
            }
            
            // Commit the local transaction.
            if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
            {
                // dbContext is closed and nulled so that the finally block does not roll back or
                // close it a second time.
                dbContext.commitConnection();
                dbContext.close();
                dbContext = null;
            }

            // Cleared only after every step has succeeded, so the finally block keeps the new GCD
            // entry.
            removeGCDObjectStore = false;
        }
        catch (EngineRuntimeException e)
        {
            // Return a meaningful error if schema already exists
            if (ExceptionCode.DB_ERROR == e.getExceptionCode() || ExceptionCode.DB_NOT_UNIQUE == e.getExceptionCode())
            {
                // Only a SQLException cause is examined. Other DB_ERROR and DB_NOT_UNIQUE failures
                // are rethrown unchanged.
                if (e.getCause() instanceof SQLException)
                {
                    SQLException sqlE = (SQLException)e.getCause();
                    // These vendor error codes are reported as
                    // PERSIST_OBJSTR_DATABASE_TABLES_EXIST for this display name; any other code
                    // is rethrown as is.
                    if (2714 == sqlE.getErrorCode() || -601 == sqlE.getErrorCode() || 955 == sqlE.getErrorCode())
                    {
                        throw new EngineRuntimeException(e, ExceptionCode.PERSIST_OBJSTR_DATABASE_TABLES_EXIST,
                                                         new Object[] { displayName });
                    }
                }
            }
            throw e;
        }
        finally
        {
            if (true == removeGCDObjectStore)
            {
                // Failures here are logged rather than thrown, so they do not hide the exception
                // that triggered the cleanup.
                try
                {
                    GCDHelper.deleteObject(obj.getObjectId());
                }
                catch (Throwable th)
                {
                    // might not exist yet
                    logger.info("Unable to delete ObjectStore from GCD following failed creation attempt.", th);
                }
            }

            // Rollback the local transaction if it is the case
            if (null != dbContext && dbContext.getTransactionType().equals(TransactionType.LOCAL))
            {
                try
                {
                    // Rollback and close are guarded separately, so a failed rollback still lets
                    // the connection be closed.
                    dbContext.rollbackConnection();
                }
                catch (Throwable e)
                {
                    logger.error("Unable to rollback database context", e);
                }
                 
                try
                {
                    dbContext.close();
                }
                catch (Throwable e)
                {
                    logger.error("Unable to close database context", e);
                }
            }
        }
    }
    
    
    // Flushes the caches held for the object store.
    public static void flushObjectStoreCaches(Id osId)
    {
        // The GCD lookup only serves the trace text and is skipped unless detail tracing is on. An
        // id that is not yet in the GCD is traced by its string form.
        if (logger.isDetailTraceEnabled())
        {
            // Try to augment the trace message with the object store name unless the
            // object store does not yet exist in the GCD.
            String osName = osId.toString();
            GCDObject osObj = GCDHelper.getObjectNoError(osId);
            if (osObj != null)
            {
                osName = GCDHelper.getName(osObj);
            }
            logger.traceDetail("Flushing object store caches for '" + osName + "' prior to startup.");
        }

        // remove the object store cache first
        ObjectStoreCache.flushCache(osId);

        // Remove FolderCache for the object store
        FolderCache.removeFolderCache(osId);
        
        // Remove StorageAreaCache for the object store
        StorageAreaCache.flushCache(osId, -1);

        // Remove StoragePolicyCache for the object store
        StoragePolicyCache.flushCache(osId, -1);

        // Remove ActionCache for the object store
        ActionCache.removeCache(osId);

        // Remove SQLTranslationCache for the object store
        SQLTranslationCache.flushCache(osId, -1);

        // Remove ExternalMappingCache for the object store
        ExternalMappingCache.flushCache(osId);

        // Remove IndexAreaCache for the object store
        if (CBRConfiguration.isK2VerityJarInstalled())
        {
            // This cache is only flushed when CBRConfiguration.isK2VerityJarInstalled reports
            // true; CSEIndexAreaCache below is flushed in all cases.
            IndexAreaCache.flushCache(osId, -1);
        }
        
        // Remove CSEIndexAreaCache for the object store
        CSEIndexAreaCache.flushCache(osId, -1);

        SecurityServer.flushObjectStoreCaches(osId);
        
        // Remove SidToGuidCache entries associated with the object store.
        SidToGuidCache.flushObjectStoreCache(osId);
    }

    // On DB2 LUW, checks that VARGRAPHIC uses code page 1200 and VARCHAR uses code page 1208.
    // Throws PERSIST_INVALID_DATABASE_CHARSET otherwise.
    public static void checkDBCharset(DBContext dbContext)
    {
        // not db2 database
        if (!dbContext.getDBModel().equals(DatabaseModel.DB2LUW))
        {
            return;
        }

        // Any database model other than DB2LUW returned above, so this query is only issued on DB2
        // LUW.
        DBStatementSelect statement = new DBStatementSelect(dbContext);

        statement.setFromClause("SYSCAT.DATATYPES");
        statement.addToSelectList("typename");
        statement.addToSelectList("codepage");
        statement.appendWhere("typename = 'VARGRAPHIC' OR typename = 'VARCHAR'");

        statement.addOutBinding(DBStatementBase.DATATYPE_STRING);
        statement.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);
        try
        {
            boolean isUnicode = true;
            int rowCount = 0;
            DBResult result = statement.execute();
             // The loop stops at the first type with the wrong code page.
             while (result.nextRow() && isUnicode)
             {
                 rowCount++;
                 String typeName = result.getString("typename");
                 int codePage = result.getInt("codepage");
                 if (typeName.equalsIgnoreCase("vargraphic") && codePage != 1200)
                     isUnicode = false;
                 if (typeName.equalsIgnoreCase("varchar") && codePage != 1208)
                     isUnicode = false;
             }
             // Exactly two rows are expected, one for VARGRAPHIC and one for VARCHAR. Fewer rows
             // count as a failed check even when every row read had the right code page.
             if (rowCount != 2)
                 isUnicode = false;
             if (!isUnicode)
             {
                 throw new EngineRuntimeException(ExceptionCode.PERSIST_INVALID_DATABASE_CHARSET, null,
                                                  ExceptionContext.PERSIST_INVALID_DB2_ENCODING, null);
             }
        }
        finally
        {
            // The statement is closed both on success and when the charset exception is thrown.
            statement.close();
        }
    }

    // Checks the DD State of the object store.
    // Returns the schema revision string from the DD state table; throws E_NOT_SUPPORTED
    // if no row is present or the query fails.
    private static String checkDDState(DBContext dbContext, boolean forUpgrade, String metadataRevision)
    {
        String revisionString = null;
        DBStatement statement = new DBStatement(dbContext);

        statement.addSQL("select schema_revision_string from " + statement.getQualifiedDBObjectName("DDState"));

        statement.addOutBinding(DBStatementBase.DATATYPE_STRING);

        try
        {
            boolean permitted = false;
            DBResult result = statement.execute();
            // Only the first row of DDState is read.
            if (result.nextRow())
            {
                revisionString = result.getString(0);
                permitted = true;
            }
            if (!permitted)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null);
            }
        }
        catch (EngineRuntimeException ere)
        {
            // Every EngineRuntimeException from the query, including the no-row case above,
            // reaches the caller as E_NOT_SUPPORTED with the original as its cause.
            throw new EngineRuntimeException(ere, ExceptionCode.E_NOT_SUPPORTED, null);
        }
        finally
        {
            statement.close();
        }
        return revisionString;
    }

    // Parses the schema script into DDL statements, validates its schema revision, prefixes
    // object names with the schema name and executes the statements.
    private void createSchemaFromScript(DBContext dbContext, String schemaScript)
    {
        String schemaName = gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
        // An empty or null schema name only logs a warning; processing continues with it.
        if ((schemaName == null) || (schemaName.length() == 0))
        {
            logger.warn("DatabaseSchemaName is null or an emptry string!");
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("creatingSchemaFromScript using schema name: '"+ schemaName + "' ...");
        }
        
        // Start with a statement list
        DBStatementList schemaStmtList = new DBStatementList(dbContext);
        StringReader sr = new StringReader(schemaScript);
        BufferedReader br = new BufferedReader(sr);
        
        try
        {
            String expectedRevision = ObjectStoreCache.getObjectStoreSchemaRevision();
            String schemaRevision = "";
            String statement = null;
            boolean validatedRevision = false;
            
            // Each script line is handled as one complete statement. A statement split over
            // several lines becomes several separate DDL statements.
            while ((statement = br.readLine()) != null)
            {
                // Comment lines are not executed but are traced in full detail tracing;
                // they are also searched for the schema revision string.
                if (statement.startsWith("--"))
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(statement);
                    }
                    
                    if (!validatedRevision)
                    {
                        int inx = statement.indexOf("SchemaRevision:");
                        // The marker must be preceded by at least three characters. For example,
                        // in "-- SchemaRevision: 5.2" inx is 3 and substring(18).trim() gives
                        // "5.2"; 15 is the length of "SchemaRevision:".
                        if (inx > 2)
                        {
                            schemaRevision = statement.substring(inx + 15).trim();
                            // After a match, later marker lines are ignored. After a mismatch,
                            // scanning goes on, and the last value seen is the one reported in the
                            // error.
                            if (schemaRevision.equals(expectedRevision))
                            {
                                validatedRevision = true;
                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("Validated schema revision.");
                                }
                            }
                        }
                    }
                
                    continue;
                }
                
                // Remove trailing semi-colon from input string if necessary
                if (statement.endsWith(";"))
                {
                    // Only one trailing ';' is removed, and only when it is the last character, so
                    // trailing whitespace keeps it.
                    statement = statement.substring(0, statement.length() - 1);
                }

                // Note that this must be done before the schema prefix is added
                if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
                {
                    // Any " IN " or " in " anywhere in the statement counts as an existing
                    // location clause, and then nothing is appended.
                    if (statement.startsWith("CREATE TABLE ") &&
                          (statement.indexOf(" IN ") == -1  && statement.indexOf(" in ") == -1))
                    {
                        String tableLocation = dbContext.getTableLocationClause(null);
                        statement = statement + " " + tableLocation;
                        logger.info("Appended table location clause to statement '" + statement + "'...");
                    }
                }
                
                // Only CREATE and ALTER statements get the schema name prefixed.
                if (statement.startsWith("ALTER ") || statement.startsWith("CREATE "))
                {
                    statement = addSchemaPrefix(dbContext, statement, schemaName, 0);
                }
                else
                {
                    logger.warn("Questionable statement encountered during object store schema creation.  " +
                                "Any schema name adjustments will not be applied to this statement. (Continuing): '"
                                + statement + "'");
                }
                
                // Full trace of individual statements if requested
                if (logger.isDetailTraceEnabled())
                {
                   logger.traceDetail(statement);
                }

                // Statements are only collected here; they run after the loop, once the revision
                // is validated.
                DBStatement stmt = schemaStmtList.createDDLStatement();
                stmt.addSQL(statement);
                // execution deferred until later
            }
            
            // Fail if the script's revision string was not found or didn't match
            if (!validatedRevision)
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_INVALID_SCRIPT_VERSION,
                                                 new Object[]{schemaRevision, expectedRevision});
            }
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_SERVER_ERROR, null,
                                             ExceptionContext.PERSIST_SCHEMA_SCRIPT_FAILURE, null);
        }

        try
        {
            // If desired schema name doesn't exist then create it
            if (dbContext.schemaExists(schemaName) == false)
            {
                dbContext.createSchema(schemaName);
            }

            Iterator iter = schemaStmtList.getStatements().iterator();
            while (iter.hasNext())
            {
                DBStatement statement = (DBStatement) iter.next();

                try
                {
                    statement.execute();
                }
                catch (EngineRuntimeException ere)
                {
                    // LOB inlining is not supported on DB2 9.5; such statements are skipped.
                    if ( ere.getExceptionCode().equals(ExceptionCode.DB_INVALID_STATEMENT) &&
                         dbContext.getDBType().equals(DatabaseType.DB2) &&
                         statement.getSQL().indexOf("SET INLINE LENGTH") > 0 )
                    {
                        logger.warn( "The following exception is due to using LOB Inlining on DB2 9.5 " +
                                     "and will be ignored.  No inlining will be performed.", ere);
                        continue;
                    }
                    throw ere;
                }
                finally
                {
                    // Runs for every statement, including the skipped ones, because continue still
                    // passes through finally.
                    statement.close();
                }
            }
        }
        finally
        {
            schemaStmtList.close();
        }
    }
    
    // Return a string containing the statement with schemaName prefixed to the
    // object name after the substring " TABLE " or, if no " TABLE " is present, prefixed
    // to the object name after the substring " ON " (and, on Oracle and DB2, also after " INDEX ").
    //
    // An object name that is already qualified must be qualified with schemaName.
    private String addSchemaPrefix(DBContext dbContext,
                                   String statement,
                                   String schemaName,
                                   int recursionLevel)
    {
        int idxNameStart = -1;
        int idxNameEnd = -1;
        boolean recursionRequired = false;
        StringBuffer replacement = new StringBuffer();

        // " TABLE " takes priority, so a statement containing both " TABLE " and " INDEX " is
        // handled as a table statement.
        if (statement.indexOf(" TABLE ") != -1)
        {
            // Begin the next match search after the word "TABLE"
            idxNameStart = statement.indexOf(" TABLE ") + 7;
            replacement.append(" TABLE ");
        }
        else if (statement.indexOf(" INDEX ") != -1)
        {
            if (recursionLevel == 0)
            {
                if (statement.indexOf(" ON ") != -1)
                {
                    idxNameStart = statement.indexOf(" ON ") + 4;
                    replacement.append(" ON ");
                    
                    if (dbContext.getDBType().equals(DatabaseType.ORACLE) ||
                        dbContext.getDBType().equals(DatabaseType.DB2))
                    {
                        // Recursion goes only one level deep, since level 1 never sets this flag.
                        // On Oracle and DB2, "CREATE INDEX I1 ON T1 (c)" with schema OS becomes
                        // "CREATE INDEX I1 ON OS.T1 (c)" at level 0 and "CREATE INDEX OS.I1 ON
                        // OS.T1 (c)" at level 1. Other databases get only the table prefixed.
                        recursionRequired = true;
                    }
                }
            }
            else
            {
                idxNameStart = statement.indexOf(" INDEX ") + 7;
                replacement.append(" INDEX ");
            }
        }
        else
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Schema name replacement skipped for statement '" + statement + "'.");
            }
            return statement;
        }
        
        // Skip white space
        while (Character.isWhitespace(statement.charAt(idxNameStart)))
        {
            idxNameStart++;
        }
        
        // The object name consists of valid symbolic characters and '.', and may contain
        // quoted parts in which spaces are allowed.
        boolean inQuotedString = false;
        idxNameEnd = idxNameStart;
        while (true)
        {
            char c = statement.charAt(idxNameEnd);
            if (MetadataDefinitionPersister.isValidSymbolicChar(c) || c == '.')
            {
                idxNameEnd++;
            }
            else if (c == '"')
            {
                // Quotes toggle a mode in which spaces belong to the name, so "CREATE TABLE "My
                // Tab" (" captures "My Tab" with its quotes.
                inQuotedString = !inQuotedString;
                idxNameEnd++;
            }
            else if (inQuotedString && c == ' ')
            {
                idxNameEnd++;
            }
            else
            {
                break;
            }
        }
        
        String curTableName = statement.substring(idxNameStart, idxNameEnd);
        String curSchemaName = null;
        boolean addSchemaName = true;
        
        // Everything before the first '.' is taken as a qualifying schema name.
        int idxSchemaNameEnd = curTableName.indexOf('.');
        if (idxSchemaNameEnd != -1)
        {
            curSchemaName = curTableName.substring(0, idxSchemaNameEnd);
            if (!curSchemaName.equalsIgnoreCase(schemaName))
            {
                // All objects must have the desired schema name as their qualifying name
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_UNEXPECTED_SCHEMA_NAME,
                                                 new Object[]{curSchemaName, schemaName});
            }
            addSchemaName = false;
        }

        if (addSchemaName == true)
        {
            StringBuffer toBeReplaced = new StringBuffer(replacement.toString());
            toBeReplaced.append(curTableName);

            replacement.append(schemaName);
            replacement.append(".");
            replacement.append(curTableName); 

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Replacing object name '" + toBeReplaced.toString()
                            + "' with schema-based object name '" + replacement.toString() + "'.");
            }
            // replaceFirst changes only the first occurrence of keyword plus name, which is the
            // occurrence located by indexOf above. Both arguments are treated as
            // regular-expression pattern and replacement text.
            statement = statement.replaceFirst(toBeReplaced.toString(), replacement.toString());
        }
        
        if (recursionRequired)
        {
            return addSchemaPrefix(dbContext, statement, schemaName, recursionLevel + 1);
        }
        
        return statement;
    }

	private void insertClassDefinitions(DBContext dbContext, TableMetadata tableMetadata)
	{
		Boolean sysOwned = Boolean.TRUE;
		// All class rows written in one call share epoch 0, system ownership and the same create
		// date.
		Integer epochId = new Integer(0);
		Timestamp now = new Timestamp(System.currentTimeMillis());

		Iterator iter = tableMetadata.getClassDefs().iterator();
		while (iter.hasNext())
		{
			MetaClass classDef = (MetaClass)iter.next();

			String classDefClass = classDef.getClassDefClass();

			// Classes without a definition class get neither a ClassDefinition row nor any
			// PropertyDefinition rows, because the continue also skips the call at the end of the
			// loop.
			if ((null == classDefClass) || (0 == classDefClass.length()))
			{
				// skip classes without a class definition class
				continue;
			}

			// class definition

			DBStatementInsert stmt1 = new DBStatementInsert(dbContext);
			try
			{
				stmt1.setTableName("ClassDefinition");
				Id objectId = new Id(classDef.getClassGuid());
				stmt1.addInsertValue("object_id", objectId);
				Id objectClassId = tableMetadata.getIdFromClassDef(classDefClass);
				stmt1.addInsertValue("object_class_id", objectClassId);
				stmt1.addInsertValue("epoch_id", epochId);
				stmt1.addInsertValue("create_date", now);
				stmt1.addInsertValue("sup_user_instances", classDef.getUserCreatable());
				stmt1.addInsertValue("sup_user_subclasses", classDef.getAllowsSubclasses());
				stmt1.addInsertValue("sup_user_props", classDef.getAllowsUserProps());
				stmt1.addInsertValue("persistent_bool", classDef.getPersistent());
				stmt1.addInsertValue("is_hidden", classDef.getHidden());
				stmt1.addInsertValue("sys_owned_bool", sysOwned);
				// Each class row names itself as its root class.
				stmt1.addInsertValue("root_class_id", objectId);
				stmt1.addInsertValue("symbolic_name", classDef.getSymbolicName());

				TableDef tableDef = tableMetadata.getTableDef(classDef.getTableId());
				/*
				 * Abstract classes don't have physical tables, so table_id
				 * stays NULL for them.
				 */
				if ((tableDef != null) && !(TableMetadata.isAbstractTable(tableDef)))
				{
					stmt1.addInsertValue("table_id", new Id(tableDef.getGuid()));
				}

				tableMetadata.setClassSecurity(stmt1, classDef.getClassSecurity());

				// superclass_id is set only for non-root classes. getNotRoot must not be null.
				if (true == classDef.getNotRoot().booleanValue())
				{
					stmt1.addInsertValue("superclass_id", tableMetadata.getClassIdFromId(classDef.getSuperclassId()));
				}
				
				// execute the statement
				stmt1.execute();
			}
			finally
			{
				// clean up
				stmt1.close();
			}

			// Runs only after this class's row has been inserted, so each property's parent_id
			// refers to an existing class row.
			insertPropertyDefinitions(dbContext, tableMetadata, classDef);
		}
	}

	private void insertPropertyDefinitions(DBContext dbContext, TableMetadata tableMetadata, MetaClass classDef)
	{
		List properties = classDef.getProperties().getProperty();

		// Ordinals follow list order from 0. The third property of a class gets ordinal 2.
		int ordinal = 0;
		Iterator iter = properties.iterator();
		while (iter.hasNext())
		{
			MetaProperty propDef = (MetaProperty)iter.next();
						
			insertPropertyDefinition(dbContext, tableMetadata, propDef,
									 tableMetadata.getTableId(classDef.getTableId()), 
									 new Id(classDef.getClassGuid()),
									 classDef.getName(), ordinal);
			ordinal += 1;
		}
	}

	private void insertPropertyDefinition(DBContext dbContext, TableMetadata tableMetadata, MetaProperty propDef,
										  Id tableId, Id parentId, String className, int ordinal)
	{
		MetaPropertyTemplate template = tableMetadata.getPropertyTemplate(propDef.getPropertyTemplateId());

		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("PropertyDefinition");
			
						
			// Every property definition gets a freshly created id, so it never reuses an earlier
			// row's id.
			Id objectId = Id.createId();
			stmt.addInsertValue("object_id", objectId);

			Id propDefClassId = GUIDConstants.getDatatypeId(template.getDatatype());
			stmt.addInsertValue("object_class_id", propDefClassId);

			stmt.addInsertValue("parent_id", parentId);

			stmt.addInsertValue("parent_prop_id", Constants.Prop_PropertyDefinitions);
			stmt.addInsertValue("ordinal", new Integer(ordinal));

			Id idPropertyDef = GUIDConstants.getNamedId(template.getPropertyDefineName());
			stmt.addInsertValue("primary_id", idPropertyDef);

			stmt.addInsertValue("inherited_bool", Boolean.FALSE);

			// Debug names are passed through getMaxString with a limit of 32.
			stmt.addInsertValue("dbg_display_name", tableMetadata.getMaxString(template.getName(), 32));

			stmt.addInsertValue("dbg_class_name", tableMetadata.getMaxString(className, 32));
						
			stmt.addInsertValue("datatype", new Integer(template.getDatatype()));

			stmt.addInsertValue("cardinality", new Integer(template.getCardinality()));

			// Read-only takes priority over any explicit settability. A null settability stores 0.
			// getIsReadOnly must not be null, because booleanValue is called on it.
			if (true == propDef.getIsReadOnly().booleanValue())
			{
				stmt.addInsertValue("settability", new Integer(PropertySettability.READ_ONLY.getValue()));
			}
			else if (null != propDef.getSettability())
			{
				stmt.addInsertValue("settability", propDef.getSettability());
			}
			else
			{
				stmt.addInsertValue("settability", new Integer(0));
			}

			stmt.addInsertValue("sys_owned_bool", Boolean.TRUE);

			// A missing value-required flag is stored as false.
			if (null == propDef.getIsValueRequired())
			{
				stmt.addInsertValue("value_required_bool", Boolean.FALSE);
			}
			else
			{
				stmt.addInsertValue("value_required_bool", propDef.getIsValueRequired());
			}

			stmt.addInsertValue("hidden_bool", propDef.getIsHidden());

			// Stores 1 for persistent and 0 otherwise. getPersistentProperty must not be null.
			stmt.addInsertValue("persistence_type", (propDef.getPersistentProperty().booleanValue()) ? new Integer(1) : new Integer(0));

			stmt.addInsertValue("name_property_bool", propDef.getNameProperty());

			// A missing copy-to-reservation flag is stored as false.
			if (null != propDef.getCopyToReservation())
			{
				stmt.addInsertValue("copy_to_reservation", propDef.getCopyToReservation());
			}
			else
			{
				stmt.addInsertValue("copy_to_reservation", Boolean.FALSE);
			}

			stmt.addInsertValue("allowed_changes", propDef.getAllowsDefaultChange());

			if (null != propDef.getDefaultValue())
			{
				tableMetadata.processDefaultValue(stmt, template.getDatatype(), propDef.getDefaultValue());
			}

			if (null != propDef.getConstraintValue())
			{
				tableMetadata.processConstraintValue(stmt, template.getDatatype(), propDef.getConstraintValue());
			}

			// table_id and column_id are written only for a non-abstract table, but the long
			// column flag is checked whether or not the table is abstract.
			if (null != propDef.getColumnId())
			{
				/*
				 * Abstract classes don't have physical tables, so table_id and
				 * column_id stay NULL for their properties.
				 */
				TableDef tableDef = tableMetadata.getColumnTableDef(propDef.getColumnId());
				if ((tableDef != null) && (!TableMetadata.isAbstractTable(tableDef)))
				{
					stmt.addInsertValue("table_id", new Id(tableDef.getGuid()));
					stmt.addInsertValue("column_id", new Id(propDef.getColumnId()));
				}

				if (true == tableMetadata.getLongColumnsSet().contains(propDef.getColumnId()))
				{
					stmt.addInsertValue("use_long_column", new Integer(1));
				}
			}
			else
			{
				// A property with no column and datatype 8 gets use_long_column from its
				// constraint length instead. Say the maximum varchar size is 4000: a length of
				// 5000 sets the flag, 3000 does not, and -1 from convertConstant never sets it.
				if (template.getDatatype() == 8)
				{
					// length to see if it needs a long column
					int value = PropConstraintsConsts.convertConstant(propDef.getConstraintValue());

					if ((-1 != value) && (value > dbContext.getMaxVarcharSize()))
					{
						stmt.addInsertValue("use_long_column", new Integer(1));
					}
				}
			}

			if (null != propDef.getDeletionAction())
			{
				stmt.addInsertValue("deletion_action", propDef.getDeletionAction());
			}

			if (null != propDef.getSecurityPropagation())
			{
				stmt.addInsertValue("security_propagation", propDef.getSecurityPropagation());
			}

			if (null != propDef.getRequiredAccess())
			{
				stmt.addInsertValue("required_access", propDef.getRequiredAccess());
			}

			// A modification access of 0 is treated like null, so the column is left unset.
			if ((null != propDef.getModificationAccess()) &&
				(0 != propDef.getModificationAccess().intValue()))
			{
				stmt.addInsertValue("modification_access",
										propDef.getModificationAccess());
			}

			if ((null != propDef.getAllowsForeignObject()) &&
				(true == propDef.getAllowsForeignObject().booleanValue()))
			{
				stmt.addInsertValue("allows_foreign_object", Boolean.TRUE);
			}

			if ((null != propDef.getListIsSet()) &&
				(propDef.getListIsSet().booleanValue()))
			{
				stmt.addInsertValue("list_is_set_bool", Boolean.TRUE);
			}
			if (null != propDef.getCbrPropagationType())
			{
				stmt.addInsertValue("cbr_propagation", propDef.getCbrPropagationType());
			}

			// if special feature is "Encrypted String" set read_protected_bool to true
			String features = template.getSpecialFeatures();
			// The feature name is compared without regard to case.
			if (features != null && (features.compareToIgnoreCase("Encrypted String") == 0))
			{
				stmt.addInsertValue("read_protected_bool", Boolean.TRUE);
			}
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up
			stmt.close();
		}
	}


	/*
	 * sets the given admin and users groups in the initial
	 * security descriptors.
	 */
	private void initSecurity(DBContext dbContext, Id objectStoreId, List adminsVal, List usersVal)
	{
		// Administrators are converted with true and users with false. These flags are the only
		// difference in how the two lists are handled.
		List adminSID = InitialSecurity.convertPrincipals(adminsVal, true);
		List userSID = InitialSecurity.convertPrincipals(usersVal, false);

		InitialSecurity.createInitialSDs(dbContext, adminSID, userSID, tableData.getInitialSecurity());
	}
	
	/**
	 * updates the object store security with the given administrator
	 * and user principals.
	 */
	private void updateObjectStoreSecurity(Id objectStoreId, List adminsVal, List usersVal)
	{
		List adminSID = InitialSecurity.convertPrincipals(adminsVal, true);
		List userSID = InitialSecurity.convertPrincipals(usersVal, false);

		InitialSecurity.updateObjectStoreSecurity(objectStoreId, adminSID, userSID, tableData.getInitialSecurity());
	}

	/*
	 * creates default Storage Area
	 */
	private Id createDefaultStorageArea(DBContext dbContext)
	{
		Id idDfltSa = null; // return value
		Id idSecurity = null;

		// On upgrade, use the security of the ClassDefinition class definition.
		if (upgradeRevision != null)
		{
			DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
			try
			{
				selectStmt.addToSelectList("security_id");
				selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("ClassDefinition"));
				selectStmt.appendWhere("object_id = ? ");
				selectStmt.setTopN(1);
				selectStmt.addWhereInBinding(Constants.Class_ClassDefinition);
				
				DBResult res = selectStmt.execute();
				
				if (res.nextRow())
				{
					idSecurity = res.getId("security_id");
				}
			}
			finally
			{
				selectStmt.close();
			}
		}
		else
		{
			idSecurity = tableData.getInitialSecurity().getSecurityId(9);
		}
		
		// With no security id nothing is inserted and the call fails with E_UNEXPECTED_EXCEPTION.
		if (idSecurity == null)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("StorageClass");
			
			idDfltSa = Id.createId();
			stmt.addInsertValue("object_id", idDfltSa);
			
			stmt.addInsertValue("object_class_id", Constants.Class_DatabaseStorageArea);
			
			stmt.addInsertValue("security_id", idSecurity);
			
			stmt.addInsertValue("epoch_id", new Integer(0));
			
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));
	
			stmt.addInsertValue("area_status", new Integer(0));
			
			stmt.addInsertValue("display_name", "Default Database Storage Area");
			stmt.addInsertValue("description", "Default Database Storage Area");
			
			// set all the counters to zero
			Double zero = new Double(0.0);
			stmt.addInsertValue("element_count", zero);
			stmt.addInsertValue("elements_created", zero);
			stmt.addInsertValue("elements_deleted", zero);
			stmt.addInsertValue("element_kbytes", zero);
			
			stmt.addInsertValue("allows_delete", Boolean.TRUE);
			stmt.addInsertValue("content_cached", new Integer(1));
			
			stmt.addInsertValue("retention_period", RetentionPeriod.UNDEFINED);
			
			stmt.addInsertValue("site_id", GCDHelper.getDefaultSiteId());
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up the statement
			stmt.close();
		}
		return idDfltSa;
	}
	
	private void createDefaultStoragePolicy(DBContext dbContext, Id idDfltSa)
	{
		Id idStoragePolicy2 = null;
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		
		try
		{
			// add default storage policy
			stmt.setTableName("StorageClass");
			
			idStoragePolicy2 = Id.createId();
			stmt.addInsertValue("object_id", idStoragePolicy2);
			
			stmt.addInsertValue("object_class_id", Constants.Class_StoragePolicy);
			
			// Uses the same initial security entry, 9, that a new store gives the default storage
			// area.
			stmt.addInsertValue("security_id",
								tableData.getInitialSecurity().getSecurityId(9));
			
			stmt.addInsertValue("epoch_id", new Integer(0));
			
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));

			stmt.addInsertValue("display_name", "Default Database Storage Policy");
			stmt.addInsertValue("description", "Default Database Storage Policy");
			
			// The filter ties the policy to the given storage area by its id. idDfltSa must be
			// non-null because toString is called on it.
			stmt.addInsertValue("filter_expression", "Id = " +
										idDfltSa.toString());
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up the statement
			stmt.close();
		}
		
		// Now point the storage policy defaults of the related PropertyDefinition
		//   objects to the new Storage Policy.
		DBStatementUpdate update = new DBStatementUpdate(dbContext);
		try
		{
			update.setTableName("PropertyDefinition");
			
			// Points matching property definitions' default object at the new policy and records
			// StoragePolicy as that default's class.
			update.appendUpdateClause("default_object_id = ?");
			update.addUpdateInBinding(idStoragePolicy2);
			
			update.appendUpdateClause("default_object_id_class = ?");
			update.addUpdateInBinding(Constants.Class_StoragePolicy);
			
			// classes whose property definitions get the new default
			update.appendWhereClause(null, "( parent_id = ?");
			update.addWhereInBinding(Constants.Class_Document);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_XMLPropertyMappingScript);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_WorkflowDefinition);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_Annotation);
			update.appendWhereClause("OR", "parent_id = ?)");
			update.addWhereInBinding(Constants.Class_CodeModule);
			
			update.appendWhereClause("AND", "required_class_id = ?");
			update.addWhereInBinding(Constants.Class_StoragePolicy);// same for all
			
			// execute the statement
			update.execute();
		}
		finally
		{
			// clean up the statement
			update.close();
		}
	}
	
	private void createDefaults(DBContext dbContext)
	{
		// The area is created first because the policy's filter expression needs the area's new
		// id.
		Id saId = createDefaultStorageArea(dbContext);
		createDefaultStoragePolicy(dbContext, saId);
	}

	/*
	 * add default root folder
	 */
	private void createDefaultRootFolder(DBContext dbContext)
	{
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("Container");
			stmt.addInsertValue("object_id", GUIDConstants.fnId_RootFolder);
			stmt.addInsertValue("object_class_id", Constants.Class_Folder);
			// The root folder has a fixed id and takes initial security entry 10.
			stmt.addInsertValue("security_id", tableData.getInitialSecurity().getSecurityId(10));
			stmt.addInsertValue("epoch_id", new Integer(0));
			stmt.addInsertValue("name", "");
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));

			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up
			stmt.close();
		}
	}


////////////////////////////////
//
// Database DDL Upgrades - One-Time Fix-ups
//
////////////////////////////////

	// Used only on upgrade.
	private boolean upgrade_needsFixUps(DBContext dbContext)
	{
		// Finding any DatabaseStorageArea row means the fix-ups are treated as already done, so
		// one row (top 1) is enough to decide.
		boolean needsFixUp = true;
		
		// Read default Storage Area from StorageClass; no fixups are needed if it exists.
	
		DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
		try
		{
			selectStmt.addToSelectList("object_id");
			selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("StorageClass"));
			selectStmt.appendWhere("object_class_id = ? ");
			selectStmt.setTopN(1);
			selectStmt.addWhereInBinding(Constants.Class_DatabaseStorageArea);
			
			DBResult res = selectStmt.execute();
			
			if (res.nextRow())
			{
				// We don't need fixups
				needsFixUp = false;
			}
			else
			{
				needsFixUp = true;
			}
		}
		finally
		{
			// clean up the statement
			selectStmt.close();
		}
		return needsFixUp;
	}


	// Used only on upgrade.
	private void upgrade_doDatabaseFixUps(DBContext dbContext)
	{
		// Stays null when the default storage area already exists and the insert is rejected as
		// not unique. That null is then passed on to the conversion step below.
		Id idDfltDBSA = null;

		try
		{
			idDfltDBSA = createDefaultStorageArea(dbContext);
		}
		catch (EngineRuntimeException e)
		{
			// An already existing default storage area is not an error
			if ((e.getExceptionCode() != ExceptionCode.E_NOT_UNIQUE) &&
				(e.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE))
			{
				throw(e);
			}
		}


		// The fix-ups run in this order. The storage area is attempted first so that its id, or
		// null, is ready for the conversion at 586.
		upGrade_IsPersistent(dbContext);

		upGrade_StoragePolicyProps(dbContext);

		upGrade_ConvertDBStoragePolicyToStoragePolicy(dbContext, idDfltDBSA);

		upGrade_ConvertFileStoragePolicyToStoragePolicy(dbContext);

		upGrade_UnSetStorageAreaPropDefDefaultClass(dbContext);

		upGrade_DeleteObsoleteClassAndPropDefs(dbContext);
	}

// methods called in sequence by upgrade_doDatabaseFixUps():
	/////

	private void upGrade_IsPersistent(DBContext dbContext)
	{
		// Turns the IsPersistent property definitions of the property templates
		//   into Integer32 "Persistence Type" definitions, moving the default
		//   from "default_bool" to "default_int32" with value 1 (persistent).
		DBStatementUpdate update = new DBStatementUpdate(dbContext);
		try
		{
			update.setTableName("PropertyDefinition");

			// change the property metaclass to "PropertyDefinitionInteger32"
			update.appendUpdateClause("object_class_id = ?");
			update.addUpdateInBinding(Constants.Class_PropertyDefinitionInteger32);
			
			// change the displayed property name
			update.appendUpdateClause("dbg_display_name = ?");
			update.addUpdateInBinding("Persistence Type");
			
			// change the primary name
			update.appendUpdateClause("primary_id = ?");
			update.addUpdateInBinding(Constants.Prop_PersistenceType);
			
			// datatype
			update.appendUpdateClause("datatype = ?");
			update.addUpdateInBinding(6);
			
			// Change the field to null and set to value of "1" for "Persistent" (from "true") 
			update.appendUpdateClause("default_bool = null");
			update.appendUpdateClause("default_int32 = ?");
			update.addUpdateInBinding(1);	// "persistent" instance

			// Only the property template classes
			update.appendWhereClause(null, "( parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplate);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateBinary);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateBoolean);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateDateTime);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateFloat64);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateId);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateInteger32);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateObject);
			update.appendWhereClause("OR", " parent_id = ?)");
			update.addWhereInBinding(Constants.Class_PropertyTemplateString);

			// This sits outside the parenthesised OR group, so only IsPersistent rows under the
			// nine property template classes are changed.
			update.appendWhereClause("AND", "( primary_id = ?)");
			update.addWhereInBinding(Constants.Prop_IsPersistent);	// "IsPersistent"

			// execute the statement
			update.execute();
		}
		finally
		{
			// clean up the statement
			update.close();
		}
	}	
	
	private void upGrade_StoragePolicyProps(DBContext dbContext)
	{
		// Read the storage object_id, and then do updates that change several rows at once.
		Id idDBStoragePolicy = null;
		
		DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
		try
		{
			selectStmt.addToSelectList("object_id");
			selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("StorageClass"));
			selectStmt.appendWhereClauseWithBinding("object_class_id = ?",
												new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));
			
			DBResult result = selectStmt.execute();
				
			// Should exist, so no need to check result.nextRow().
			result.nextRow();
			idDBStoragePolicy = result.getId("object_id");
		}
		finally
		{
			selectStmt.close();
		}
		
		DBStatementList stmtList = new DBStatementList(dbContext);
		try
		{
			// Step One prepare the statement
			DBStatement updStmt1 = stmtList.createStatement();
			{
				// Step one moves defaults whose class is either of the two listed ids over to
				// StoragePolicy.
				updStmt1.addSQL("UPDATE " + updStmt1.getQualifiedDBObjectName("PropertyDefinition") +
										" SET default_object_id_class = ? " +
										" WHERE default_object_id_class IN (?, ?)") ;
				updStmt1.addInBinding(Constants.Class_StoragePolicy);
				updStmt1.addInBinding(new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));
				updStmt1.addInBinding(new Id("D32E4F7A-AFB2-11D2-8BD6-00E0290F729A"));

			}

			// Step Two prepare the statement
			DBStatement updStmt2 = stmtList.createStatement();
			{
				// Step two makes the policy read above the default for CodeModule properties whose
				// required class is StoragePolicy.
				updStmt2.addSQL("UPDATE " + updStmt2.getQualifiedDBObjectName("PropertyDefinition") +
										" SET default_object_id = ? , default_object_id_class = ? " +
										"WHERE parent_id = ? " +
										"AND required_class_id = ?");
				updStmt2.addInBinding(idDBStoragePolicy);
				updStmt2.addInBinding(Constants.Class_StoragePolicy);
				updStmt2.addInBinding(Constants.Class_CodeModule);
				updStmt2.addInBinding(Constants.Class_StoragePolicy);
			}

			// Just execute the already prepared statements.
			stmtList.execute();
			// Every pending result is read until none remain, before the list is closed.
			while (stmtList.getNextResult() != null)
			{
					// drain all results
			}
			
		}
		finally
		{
			// clean up the statement
			stmtList.close();
		}
	}

    private void upGrade_ConvertDBStoragePolicyToStoragePolicy(
            DBContext dbContext,
            Id idDBStorageArea)
    {
        DBStatementUpdate update = new DBStatementUpdate(dbContext);

        try
        {
            update.setTableName("StorageClass");
            update.appendUpdateClause("object_class_id = ?");
            update.addUpdateInBinding(Constants.Class_StoragePolicy);
            // The filter is built as literal text, so every converted row gets a policy that
            // selects exactly the one storage area passed in.
            update.appendUpdateClause("filter_expression = 'Id = " +
                idDBStorageArea.toString() + "'" );

            // The class id matched here is the second class that
            // upGrade_DeleteObsoleteClassAndPropDefs removes. Rows left carrying it would point at
            // a class definition that no longer exists.
            update.appendWhereClauseWithBinding("object_class_id = ?",
                new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));

            update.execute();
        }

        finally
        {
            update.close();
        }
    }

    private void upGrade_ConvertFileStoragePolicyToStoragePolicy(DBContext dbContext)
    {
        DBStatementSelect select = new DBStatementSelect(dbContext);
        Id objectClassId = null;
        try
        {
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("ClassDefinition"));
            select.appendWhere("symbolic_name = 'FileStoragePolicy'");
            DBResult result = select.execute();
            result.nextRow();
            objectClassId = result.getId("object_id");
        }
        finally
        {
            select.close();
        }

        // A missing FileStoragePolicy class definition stops the upgrade here with DB_NO_RESULT,
        // before any StorageClass row is touched.
        if (objectClassId == null){
            throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT, "FileStoragePolicy");
        }

        select = new DBStatementSelect(dbContext);
        try
        {
            String fsAdsPath = null;
            Id objId = null;
            select.addToSelectList("object_id");
            select.addToSelectList("fs_ads_path");
            select.setFromClause(select.getQualifiedDBObjectName("StorageClass"));
            select.appendWhereClauseWithBinding("object_class_id = ?", objectClassId);
            DBResult result = select.execute();
            while(true == result.nextRow() ) {
                objId = result.getId("object_id");
                fsAdsPath = result.getString("fs_ads_path");

                StringBuffer filterExp = new StringBuffer("Id IN (");
                // The first 7 characters are skipped and the rest is split on ",{". Each piece
                // then loses its last character. For example, if the text after those 7 characters
                // is "a},{b}", the pieces become "a" and "b" and the filter becomes "Id IN
                // ({a},{b})". fs_ads_path must be at least 7 characters long, and each piece must
                // be non-empty.
                String[] splitfsAdsPath = fsAdsPath.substring(7).split("\\,\\{");
                for (int x=0; x < splitfsAdsPath.length; x++){
                    String strId = splitfsAdsPath[x].substring(0, splitfsAdsPath[x].length()-1);
                    filterExp.append("{");
                    filterExp.append(strId);
                    filterExp.append("}");

                    if (x < splitfsAdsPath.length - 1){
                        filterExp.append(",");
                    }
                }
                filterExp.append(")");

                // A new update statement is opened and closed for each row, so the select's result
                // set is still being read while the updates run.
                DBStatementUpdate update = new DBStatementUpdate(dbContext);
                int dbType = GCDHelper.getDatabaseType(obj.getObjectId());
                String concatOp = null;
                // SQL Server concatenates with "+", the others with "||"
                if (dbType == 1) {
                    concatOp = "+";
                } else {
                    concatOp = "||";
                }

                try {
                    update.setTableName("StorageClass");
                    update.appendUpdateClause("object_class_id = ?");
                    update.addUpdateInBinding(Constants.Class_StoragePolicy);
                    // The update appends "Policy" to the existing display name inside the
                    // database, so rerunning this step would append it again.
                    update.appendUpdateClause("display_name = display_name " + concatOp + " 'Policy'");
                    update.appendUpdateClause("filter_expression = ?");
                    update.addUpdateInBinding (filterExp.toString());
                    update.appendWhereClauseWithBinding("object_class_id = ?", objectClassId);
                    // Matching on both the class id and the object id limits the rewrite to the
                    // row just read.
                    update.appendWhereClauseWithBinding("object_id = ?", objId);
                    update.execute();
                }
                finally
                {
                    update.close();
                }
            }
        }
        finally
        {
            select.close();
        }
   }

    private void upGrade_UnSetStorageAreaPropDefDefaultClass(DBContext dbContext)
    {
        DBStatementUpdate update = new DBStatementUpdate(dbContext);
        try
        {
            update.setTableName("PropertyDefinition");
            update.appendUpdateClause("default_object_id_class = null");
            update.appendUpdateClause("default_object_id = null");
            update.appendWhereClause(null, "primary_id = ?");
            update.addWhereInBinding(Constants.Prop_StorageArea);
            update.execute();
        }
        finally
        {
            update.close();
        }
    }

    private void upGrade_DeleteObsoleteClassAndPropDefs(DBContext dbContext)
    {
        DBStatementList stmtList = new DBStatementList(dbContext);
        try {

            String qualifiedClassDefinition = dbContext.getQualifiedDBObjectName("ClassDefinition");
            String qualifiedPropertyDefinition = dbContext.getQualifiedDBObjectName("PropertyDefinition");

            // delete the property definitions of the first obsolete class
            DBStatement stmt1 = stmtList.createStatement();
            // For each class, the property definitions are deleted before the class definition
            // row, so no property row is left whose parent_id names a removed class.
            stmt1.addSQL("DELETE FROM " + qualifiedPropertyDefinition +  " WHERE parent_id = ?");
            stmt1.addInBinding(new Id("D32E4F7A-AFB2-11D2-8BD6-00E0290F729A"));

            // delete the first obsolete classdef row
            DBStatement stmt2 = stmtList.createStatement();
            stmt2.addSQL("DELETE FROM " + qualifiedClassDefinition +  " WHERE object_id = ?");
            stmt2.addInBinding(new Id("D32E4F7A-AFB2-11D2-8BD6-00E0290F729A"));

            // delete the property definitions of the second obsolete class
            DBStatement stmt3 = stmtList.createStatement();
            stmt3.addSQL("DELETE FROM " + qualifiedPropertyDefinition +  " WHERE parent_id = ?");
            stmt3.addInBinding(new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));

            // delete the second obsolete classdef row
            DBStatement stmt4 = stmtList.createStatement();
            stmt4.addSQL("DELETE FROM " + qualifiedClassDefinition +  " WHERE object_id = ?");
            stmt4.addInBinding(new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));

            // execute the upgrade
            stmtList.execute();

            // consume the remaining results
            while (stmtList.getNextResult() != null) {
            }
        }
        finally
        {
            stmtList.close();
        }
    }

    private void createDBSequence(DBContext dbContext, String sequenceName, int dataType) 
    {
        // No db sequence is created for SQL Server.
        if (dbContext.getDBType().getValue() == 1) {
            return;
        }

        DBStatementList stmtList = new DBStatementList(dbContext);
        DBStatement stmt = stmtList.createDDLStatement();

        // Any database type without a case here throws before a statement executes. Type 1 never
        // reaches this switch.
        switch (dbContext.getDBType().getValue()) {
        case 2:
            // Add SQL for creating sequence
            stmt.addSQL("CREATE SEQUENCE " 
                    + stmt.getQualifiedDBObjectName(sequenceName) 
                    + " INCREMENT BY 1 START WITH 1 "
                    + "NOMAXVALUE NOCYCLE CACHE 1000 ORDER");
            break;

        case 3:
            // Generate sequence type based on input data type
            String dbType;
            // Only DATATYPE_INTEGER32 produces an INT sequence; every other value produces BIGINT.
            if (dataType == DBStatementBase.DATATYPE_INTEGER32){
                dbType = "INT"; 
            } else {
                dbType = "BIGINT"; 
            }
            
            // Add SQL for creating sequence
            stmt.addSQL("CREATE SEQUENCE " 
                    + stmt.getQualifiedDBObjectName(sequenceName)
                    + " AS " 
                    + dbType 
                    + " START WITH 1 INCREMENT "
                    +"BY 1 NO MAXVALUE NO CYCLE CACHE 1000 ORDER");
            break;
            
        default:
            throw new EngineRuntimeException(
                    ExceptionCode.PERSIST_UNSUPPORTED_DATABASE, 
                    Integer.valueOf(dbContext.getDBType().getValue()));
        } // switch

        // Each statement is closed even if its execute throws. The list itself is closed in the
        // outer finally.
        try {
            Iterator iter = stmtList.getStatements().iterator();
            while (iter.hasNext()) {
                DBStatement statement = (DBStatement)iter.next();
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
            }
        }
        catch (EngineRuntimeException e) {
            boolean rethrow = true;

            // On Oracle, "ORA-00955 name is already used by an existing object"
            // is ignored, so an already existing sequence is not an error.
            if (DatabaseType.ORACLE == dbContext.getDBType() &&
                (ExceptionCode.DB_NOT_UNIQUE == e.getExceptionCode() ||
                 ExceptionCode.DB_ERROR == e.getExceptionCode())) {

                Throwable cause = e.getCause();
                // The error is swallowed only when the cause is an SQLException with code 955. Any
                // other cause, or a different database type, is rethrown unchanged.
                if (cause instanceof SQLException) {
                    SQLException se = (SQLException)cause;
                    if (955 == se.getErrorCode()) {
                        rethrow = false;
                    }
                }
            }

            if (true == rethrow) {
                throw e;
            }
        }
        finally {
            stmtList.close();
        }
    }

    private void insertDDStateData(
            DBContext dbContext, 
            Id id, 
            boolean isCustomSchema, 
            String schemaScript)
    {
        DBStatementInsert stmt = new DBStatementInsert(dbContext);

        try
        {
            // Every epoch and serial number column starts at 0 for a new store.
            Integer zero = Integer.valueOf(0);

            stmt.setTableName("DDState");
            stmt.addInsertValue("id", id);
            stmt.addInsertValue("schema_revision_string",
                tableData.getMetadataRevision());

            stmt.addInsertValue("folder_cache_epoch", zero);
            stmt.addInsertValue("last_good_ci_sn", zero);
            stmt.addInsertValue("last_good_pi_sn", zero);
            stmt.addInsertValue("last_good_anno_pi_sn", zero);
            stmt.addInsertValue("index_area_epoch", zero);
            stmt.addInsertValue("storage_area_epoch", zero);
            stmt.addInsertValue("storage_policy_epoch", zero);
            stmt.addInsertValue("async_upgrade_state", zero);
            stmt.addInsertValue("is_custom_schema", Boolean.valueOf(isCustomSchema));            
            stmt.addInsertValue("schema_script", schemaScript);
            stmt.addInsertValue("event_action_epoch", zero);
            // store_id gets the same id as the row key.
            stmt.addInsertValue("store_id", id);
            stmt.addInsertValue("subscription_epoch", zero);
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }

        // This runs only after the insert has executed without an exception, so a failed insert
        // leaves the master key uninitialized.
        ObjectStoreCache.initializeMasterKey(dbContext);
    }

    @Override
    protected void validatePropertyValue(PropertyInfo propInfo, Object propVal) {
        // The base class checks run first, and these checks add to them.
        super.validatePropertyValue(propInfo, propVal);

        if (propInfo.getSymbolicPropertyName().equals("CBRLocale")) {

            String curCBRLocale = null;
            Id vdc = null;
            // With no preloaded object, the current locale and the VDC both count as unset.
            if (preloadedObject != null) {
                if (preloadedObject.getProperties().isPropertyPresent("CBRLocale")) {
                    curCBRLocale = preloadedObject.getProperties().getStringValue("CBRLocale");
                }

                if (preloadedObject.getProperties().isPropertyPresent("VerityDomainConfiguration")) {
                    IndependentObject fvdc = (IndependentObject) preloadedObject.getProperties()
                            .getEngineObjectValue("VerityDomainConfiguration");
                    vdc = fvdc != null ? ((ObjectReferenceBase) fvdc.getObjectReference()).getObjectId() : null;
                }
            }

            // verify that if we are trying to set the CBR locale, that the
            // VDC has Verity enabled on it.
            if (curCBRLocale == null && propVal != null) {
                if (obj.getProperties().isPropertyPresent("VerityDomainConfiguration")) {
                    Property prop = obj.getProperties().get("VerityDomainConfiguration");
                    // A VDC change pending in this same update takes precedence over the stored
                    // value. An unchanged property keeps the preloaded VDC.
                    if (prop.isDirty()) {
                        vdc = obj.getProperties().getIdValue("VerityDomainConfiguration");
                    }
                }
                if (vdc == null || !GCDHelper.isVerityEnabled(vdc)) {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.CBR_NO_VERITY_DOMAIN_CONFIGURATION, null);
                }
            }

            // the CBR locale may only change while there are no Verity collections
            if ((curCBRLocale != null && propVal == null)
                    || ((curCBRLocale == null && propVal != null) || (curCBRLocale != null && propVal != null)
                            && !curCBRLocale.equalsIgnoreCase((String) propVal))) {

                // This is reached when the locale is cleared, set where none existed, or changed
                // to a value that differs in more than case. Changing only the case, for example
                // "en" to "EN", skips the count.
                DBContext dbContext = getDBContextOfObjectStore(
                        gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0), gcdObj.getStringValue(
                                GCDAttributeId.DATABASE_SCHEMA_NAME, 0));
                DBStatement stmt = new DBStatement(dbContext);

                stmt.addSQL("select count(*) from " + stmt.getQualifiedDBObjectName("VerityCollection"));

                try {
                    DBResult res = stmt.execute();
                    // count(*) always returns exactly one row, so that row is read without
                    // checking the result.
                    res.nextRow();
                    int cnt = res.getInt(0);
                    if (cnt > 0) {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_CHANGE_CBR_LOCALE,
                                ((ObjectStoreImpl) obj).get_DisplayName());
                    }
                } finally {
                    stmt.close();
                }
            }
        } else if (propInfo.getPrimaryId().equals(Constants.Prop_SymbolicName)) {
            MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", (String) propVal);
        } else if (propInfo.getPrimaryId().equals(Constants.Prop_VerityPartitionProperty)) {
            // The check runs only on UPDATE and only for a non-empty name. A null or empty value
            // skips it.
            if (executeChangeOp == ExecuteChangeOperation.UPDATE && propVal != null && ((String)propVal).length() > 0) {
                DBStatementSelect statement = new DBStatementSelect(
                        getDBContextOfObjectStore(
                                gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0), 
                                gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0)));
                try {
                    statement.addToSelectList("symbolic_name");
                    statement.addToSelectList("datatype");
                    statement.addToSelectList("settability");
                    statement.setFromClause(statement.getQualifiedDBObjectName("GlobalPropertyDef"));

                    // quotes are doubled so the value stays a literal
                    statement.appendWhere("LOWER(symbolic_name) = '"
                            + ((String)propVal).toLowerCase().replace("'", "''") + "'");
                    DBResult result = statement.execute();
                    // The SQL match ignores case, but the name is then compared exactly. For
                    // example, "myprop" is rejected when the stored symbolic name is "MyProp".
                    // Only the first returned row is compared.
                    if (false == result.nextRow() || false ==((String)propVal).equals(result.getString("symbolic_name"))) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, 
                                new Object[] {"VerityPartitionProperty", propVal});
                    } else {
                        int dataType = result.getInt("datatype");
                        result.getInt("settability");
                        if (dataType != 3) {
                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                    ExceptionContext.CBR_VERITY_PARTITIONING_PROP_INVALID_DATA_TYPE, null);
                        }
                    }
                    // check the settability of the property on the CBR enabled classdefs
                    checkParittioningPropOnClassDefinitions((String)propVal);
                } finally {
                    statement.close();
                }
            }
        } else if (propInfo.getPrimaryId().equals(Constants.Prop_VerityDomainConfiguration)) {
            // This branch runs only when the VDC is being cleared on an update.
            if (propVal == null && executeChangeOp == ExecuteChangeOperation.UPDATE) {
                if (CBRConfiguration.isK2VerityJarInstalled() == false) {
                    // real Verity is not installed,
                    // We need to cleanup LCSE objects associated with this
                    // object store.
                    // Extract obj store id and pass it async handler
                    Id osId = obj.getObjectId();
                    // Also extract object store name that will be used for
                    // identifying search area name
                    String objectStoreName = GCDHelper.getName(gcdObj);
                    // The decommission work starts before the GCD attributes change. If initiate
                    // throws, those attributes are left as they were.
                    DecommissionLCSEAsyncHandler.initiate(osId, objectStoreName);
                    // if TextSearchEnabled is set to true, the objectstore will
                    // have CBRSearchType=CBRtextsearch & VDC=null
                    Boolean currTsEnabled = obj.getProperties().getBooleanValue("TextSearchEnabled");
                    if (Boolean.TRUE.equals(currTsEnabled)) {
                        gcdObj.putIntegerValue(GCDAttributeId.CBR_SEARCH_TYPE, 2);
                    } else {
                        gcdObj.putIntegerValue(GCDAttributeId.CBR_SEARCH_TYPE, 0);
                    }

                    gcdObj.putIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, null);
                } else {
                    ObjectStoreImpl os = (ObjectStoreImpl) obj;
                    // Unsetting the VDC is refused while a Verity index area
                    // exists, unless the search type is text search and there
                    // is no active migration index job.
                    IndexAreaSet iaSet = os.get_IndexAreas();
                    if (!iaSet.isEmpty()) {
                        boolean noVerityIA = true;
                        for (Iterator it = iaSet.iterator(); it.hasNext();) {
                            EngineObject eo = (EngineObject) it.next();
                            if (eo.get_ClassDescription().describedIsOfClass("VerityIndexArea")) {
                                noVerityIA = false;
                                break;
                            }
                        }
                        boolean isTextSearchType = false;
                        if (obj.getProperties().isPropertyPresent("CBRSearchType")) {
                            Integer cbrSearchType = obj.getProperties().getInteger32Value("CBRSearchType");
                            // A null or missing CBRSearchType counts as not text search.
                            if (cbrSearchType != null && cbrSearchType.intValue() == 2) {
                                isTextSearchType = true;
                            }
                        }
                        boolean migrationJobFinished = !hasActiveMigrationIndexJob();
                        // The update is refused when a Verity index area exists and either a
                        // migration index job is still active or the search type is not text
                        // search.
                        if (!noVerityIA && (!migrationJobFinished || !isTextSearchType)) {
                            throw new EngineRuntimeException(ExceptionCode.CBR_VERITY_DOMAIN_CONFIG_NOT_ASSIGNED,
                                    os.get_DisplayName());
                        }
                    }
                }
            } // END Unsetting VDC
            if (propVal != null && executeChangeOp == ExecuteChangeOperation.UPDATE) {
                // Pick up current VDC of the os that is being updated
                EngineObject prevVDC = preloadedObject.getProperties().getEngineObjectValue(
                        "VerityDomainConfiguration");
                // The switch-on check applies only when the store had no VDC before. Replacing one
                // VDC with another skips it.
                if (prevVDC == null) {
                    // previous VDC=null;
                    Boolean tsEnabled = obj.getProperties().getBooleanValue("TextSearchEnabled");
                    Id osId = obj.getObjectId();
                    CSEIndexAreaCache tsIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
                    // TextSearch is enabled with index areas and the assigned VDC is non-null
                    if (Boolean.TRUE.equals(tsEnabled) && tsIACache.getNumIndexAreas() > 0) {
                        // Can't assign VDC now to convert this into a Verity based OS
                        String osName = obj.getProperties().getStringValue("Name");
                        throw new EngineRuntimeException(ExceptionCode.CBR_CANNOT_SWITCH_ON_VERITY, osName);
                    }
                }// END of check for switching on verity enablement
            } // END Setting VDC
        }
    }

    /**
     * Checks every class in the store's metadata cache. Only CBR-enabled classes that define the
     * property are tested, and the first one whose settability is not 2 throws. With no classes,
     * nothing is checked.
     */
    private void checkParittioningPropOnClassDefinitions(String propName) {
        ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache(obj.getObjectId());
        Id[] classIds = osCache.getAllClassIds();

        for (int i = 0; i < classIds.length; i++) {
            ClassInfo classInfo = osCache.getClassInfo(classIds[i]);
            PropertyInfo propInfo = classInfo.getPropertyInfoNoError(propName);

            if (classInfo.isCBREnabled() && propInfo != null) {
                if (propInfo.getSettability() != 2) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.CBR_VERITY_PARTITIONING_PROP_INVALID_SETTABILITY_PROPDEF, new Object[] {
                                    propName, classInfo.getSymbolicClassName() });
                }
            }
        }
    }

    /**
     * Works like the single-name version, but null entries are skipped and the error uses the text
     * search context. An empty array checks nothing.
     */
    private void checkParittioningPropOnClassDefinitions(String[] propNames) {
        ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache(obj.getObjectId());
        Id[] classIds = osCache.getAllClassIds();

        for (int i = 0; i < classIds.length; i++) {
            ClassInfo classInfo = osCache.getClassInfo(classIds[i]);
            for (int j=0; j < propNames.length; j++) {
                if (propNames[j] != null) {
                    PropertyInfo propInfo = classInfo.getPropertyInfoNoError(propNames[j]);
    
                    if (classInfo.isCBREnabled() && propInfo != null) {
                        if (propInfo.getSettability() != 2) {
                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                    ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_PROP_INVALID_SETTABILITY_PROPDEF, new Object[] {
                                            propNames[j], classInfo.getSymbolicClassName() });
                        }
                    }
                }
            }
        }
    }

	// Work gets performed in a separate transaction (created by the
	// privileged run() method)
	class AddOnInstallationFailure implements PrivilegedExceptionAction {
		GCDObject osObj;
		GCDObject aoObj;
		String errReportString;

		AddOnInstallationFailure(GCDObject osObj, GCDObject aoObj, String errReportString) {
			this.osObj = osObj;
			this.aoObj = aoObj;
			this.errReportString = errReportString;
		}

		@Override
		public Object run() {
			// The failure record is written and committed in its own local transaction, separate
			// from the caller's.
			DBContext localTranDBContext = CallState.getCallContext().beginLocalTransaction(osObj.getId());
			// Make the local transaction context the exclusive one for this call
			CallState.getCallContext().getExecutionValues().setExclusiveDBContext(localTranDBContext);

			try {
				// status 2: installation failed
				persistInstallationRecords(localTranDBContext, osObj.getId(), aoObj,
						2, errReportString);
				// The context is committed, closed and nulled so the finally block does not roll
				// it back or close it a second time.
				localTranDBContext.commitConnection();
				localTranDBContext.close();
				localTranDBContext = null;
			} catch (EngineRuntimeException ere) {
				logger.warn(
						"Failure occurred while persisting AddOn installation failure report - continuing...", ere);
			} finally {
				if (localTranDBContext != null) {
					try {
						localTranDBContext.rollbackConnection();
					} catch (Throwable e) {
						logger.error(
								"AddOnInstallationFailure.run: Unable to rollback database context", e);
					}
					try {
						localTranDBContext.close();
					} catch (Throwable e) {
						logger.error(
								"AddOnInstallationFailure.run: Unable to close database context", e);
					}
				}
				// The exclusive context is cleared on every path, so the rest of the call does not
				// keep using this closed context.
				CallState.getCallContext().getExecutionValues().setExclusiveDBContext(null);
			}

			return null;
		}
	}

	/**
	 * Called to physically drop an ObjectStore's database objects.
	 */
	private void dropObjectStore(String schemaName) {
		logger.warn("!!! DROPPING DATABASE OBJECTS !!!");
		DBStatement statement = null;
		DBContext dbContext = getDBContextOfObjectStore(gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0),
				schemaName);
		// On Oracle and DB2 the context is replaced by a new local transaction on the same data
		// source, with the schema set again. Other types use the original context, which is
		// committed or rolled back here only if it is LOCAL.
		if (dbContext.getDBType().equals(DatabaseType.ORACLE) || dbContext.getDBType().equals(DatabaseType.DB2)) {
			Id dbcId = gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
			String jndiDataSource = GCDHelper.getDataSourceName(dbcId, false);
			dbContext = CallState.getCallContext().beginLocalTransaction(jndiDataSource, dbContext.getDBType(), false);
			dbContext.setSchemaName(schemaName);
		}
		try {
			// Drop any dynamic (UxyzObj) tables first:
			dropDynamicTables(dbContext);

			// Drop static tables next
			TableMetadata td = new TableMetadata();
			statement = null;
			TableDef tableDef;
			Iterator iterTables = td.getTableDefs().iterator();
			while (iterTables.hasNext()) {
				tableDef = (TableDef) iterTables.next();
				// Abstract tables are skipped here, unlike in dropDynamicTables, where abstract
				// rows are dropped.
				if ((TableMetadata.isAbstractTable(tableDef)) == false) {
					dropTable(dbContext, tableDef.getName());
				}
			}

			// Handle tables in case any slipped through the above process
			dropTable(dbContext, "Upgrade");
			dropTable(dbContext, "ContentQueueLock");

			// Handle sequences
			try {
				if (dbContext.getDBType().equals(DatabaseType.DB2) || dbContext.getDBType().equals(DatabaseType.ORACLE)) {

					logger.warn("Dropping sequence: CISequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("CISequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ContentQueueSequence");
					statement = new DBStatement(dbContext, true);
					statement
							.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ContentQueueSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ReplSequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ReplSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: AuditSequence");
					statement = new DBStatement(dbContext, true);
					statement
							.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("AuditSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ScfSequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ScfSequence"));
					statement.execute();
					statement.close();
				}
			} catch (EngineRuntimeException ere) {
				if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
						&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
					logger.error(
							"The following error was received while dropping database sequences (continuing): ",
							ere);
				}
			} finally {
				if (statement != null) {
					statement.close();
				}
			}

			if (dbContext.getDBType().equals(DatabaseType.DB2)) {
				// Try to drop any sliced tables, continuing until one of them
				// cannot be dropped:
				logger.warn("Attempting drops of any sliced tables... ");
				String[] tableNames = new String[] { "DocVersion", "Generic", "Container" };
				for (int i = 0; i < tableNames.length; i++) {
					String tableName = tableNames[i];
					// Each name returned is fed back in to get the next slice. The chain for a
					// base name stops at the first slice that is absent or cannot be dropped, so
					// slices after a gap are never tried.
					while (((tableName = DBContext.getNextSlicedTableName(tableName)) != null)
							&& (dropTable(dbContext, tableName) != false)) {
					}
				}
			}

			//
			// These drop table statements only occur in the context of a local
			// transaction
			// Make sure to commit our changes before closing
			//
			if (dbContext.getTransactionType().equals(TransactionType.LOCAL)) {
				dbContext.commitConnection();
				dbContext.close();
				dbContext = null;
			}
		} finally {
			// Non-local contexts are neither rolled back nor closed here.
			if ((null != dbContext) && (dbContext.getTransactionType().equals(TransactionType.LOCAL))) {
				try {
					dbContext.rollbackConnection();
				} catch (Throwable e) {
					logger.error("Unable to rollback database context (continuing",
							e);
				}
				try {
					dbContext.close();
				} catch (Throwable e) {
					logger.error("Unable to close database context (continuing",
							e);
				}
			}
		}
		return;
	} // end of dropObjectStore()

	/**
	 * This will discover which dynamic (i.e. UID-named tables) have been created
	 * in the object store and drop them.
	 * @param dbContext
	 */
	private void dropDynamicTables(DBContext dbContext) {
		DBStatement statement = null;
		DBResult res = null;
		statement = new DBStatement(dbContext);
		statement.addSQL("SELECT table_name, table_type FROM "
				+ dbContext.getQualifiedDBObjectName("TableDefinition"));
		try {
			res = statement.execute();
			while (res.nextRow() == true) {
				String tableName = res.getString(0);
				int tableType = res.getInt(1);
				// Rows of type 4 and abstract rows skip this block and are always dropped below.
				// Other rows are dropped only if they are type 2 and their lower-cased name
				// matches the pattern, e.g. "U12ab_Title" becomes "u12ab_title", which matches;
				// "Generic" does not.
				if ((tableType != 4) && !TableMetadata.isAbstractTable(tableType)) {
					if ((tableType == 2) && tableName.toLowerCase().matches("u[0-9,a-f]*_[a-z,0-9,_]+")) {
						dropTable(dbContext, tableName);
					}
					continue;
				}
				dropTable(dbContext, tableName);
				// Type 7 tables also have a sequence, named by TableMetadata.getSequenceName, and
				// it is dropped everywhere except SQL Server. A missing sequence is ignored
				// silently.
				if ((tableType == 7) && !dbContext.getDBType().equals(DatabaseType.MSSQL)) {
					String sequenceName = TableMetadata.getSequenceName(tableName);
					logger.warn("Dropping sequence: " + sequenceName);
					DBStatement seqStatement = new DBStatement(dbContext, true);
					seqStatement.addSQL("DROP SEQUENCE "
							+ dbContext.getQualifiedDBObjectName(sequenceName));
					try {
						seqStatement.execute();
					} catch (EngineRuntimeException ere) {
						if (!ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
							logger.error(
									"The following error was received while dropping sequence '"
											+ sequenceName + "' (continuing): ", ere);
						}
					} finally {
						seqStatement.close();
					}
				}
			}
		} catch (EngineRuntimeException ere) {
			if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
				logger.error(
						"The following error was received while looking for dynamic tables to drop (continuing): ",
						ere);
			}
			return;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/*
	 * Attempts to drop a table. Will return true if the table was dropped, false
	 * otherwise.
	 */
	private boolean dropTable(DBContext dbContext, String tableName) {
		boolean retVal = false;
		logger.warn("Dropping table: "
				+ dbContext.getQualifiedDBObjectName(tableName));
		DBStatement statement = null;
		statement = new DBStatement(dbContext, true);
		statement.addSQL("DROP TABLE "
				+ dbContext.getQualifiedDBObjectName(tableName));
		try {
			statement.execute();
			retVal = true;
		} catch (EngineRuntimeException ere) {
			if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
				logger.error(
						"The following error was received while dropping database tables (continuing): ",
						ere);
			}
			return retVal;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return retVal;
	}

	/**
	 * Waste the CBROnly property from the bag
	 */
	@Override
	protected void sweepBag() {
		// The property is removed before the base sweep runs.
		obj.getProperties().removeFromCache(
				"{a375b12e-27cb-4279-86a6-e59f63b3f27f}".toUpperCase());
		super.sweepBag();
	}

	/**
	 * Builds SymbolicName from DisplayName. Characters that fail the checks are skipped rather
	 * than ending the scan, and the result is capped at 64 kept characters, e.g. "12Days" gives
	 * "Days". An absent or null DisplayName, or one with no usable characters, leaves SymbolicName
	 * unchanged.
	 */
	private void deriveSymbolicName() {
		String displayName;
		StringBuffer tmpSymbolicName;
		if (obj.getProperties().isPropertyPresent("DisplayName")) {
			displayName = obj.getProperties().getStringValue("DisplayName");
			if (displayName == null) {
				return;
			}

			// strip special characters from display name
			// initialize temp symbolic name as empty string so that
			// append will work
			tmpSymbolicName = new StringBuffer();
			int len = 0;
			int tmpLen = 0;
			if (displayName != null) {
				len = displayName.length();
			}

			// loop through the characters in displayname and only add characters
			// that are allowed in symbolic name until we reach max length
			for (int i = 0; (i < len) && (tmpLen < 64); i++) {
				char wc = displayName.charAt(i);
				// Until a strict-alpha character is found, every character is skipped, so leading
				// digits are dropped rather than rejected.
				if (tmpLen == 0) { // first character, must be strictly alpha,
									// not number
					if (MetadataDefinitionPersister.isStrictAlpha(wc)) {
						tmpSymbolicName.append(wc);
						tmpLen++;
					}
				} else { // dont worry, numbers can follow
					if (MetadataDefinitionPersister.isValidSymbolicChar(wc)) {
						tmpSymbolicName.append(wc);
						tmpLen++;
					}
				}
			}

			if (tmpLen > 0) {
				obj.getProperties().putValue("SymbolicName", tmpSymbolicName.toString());
			}
		}
	}

	/**
	 * Validation runs only when no encrypted password is stored, and then with a null password.
	 */
	private void verifyValidDatabasePassword() {
		byte[] encryptedPassword = gcdObj.getBinaryValue(GCDAttributeId.DATABASE_PASSWORD, 0);
		if (encryptedPassword == null) {
			validateDatabasePassword(null);
		}
	}

	/**
	 * Probes with a direct DriverManager connection using the context's URL and user and the given
	 * password. Any SQLException or EngineRuntimeException, including one from getDBContext, is
	 * rethrown as E_DATABASE_ERROR / PERSIST_BAD_DATABASE_PASSWORD. The user is shown as
	 * "<unknown>" if the failure came before the name was read.
	 */
	private void validateDatabasePassword(String password) {
		DBContext dbc;
		String user = null;
		String url = null;
		try {
			dbc = CallState.getCallContext().getDBContext(gcdObj.getId());
			user = dbc.getDatabaseUserName();
			url = dbc.getDatabaseUrl();

			loadDriver(dbc);

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try {
				conn = DriverManager.getConnection(url, user, password);

				stmt = conn.createStatement();
				rs = stmt.executeQuery("select count(*) from " + dbc.getQualifiedDBObjectName("TableDefinition"));

				// count(*) always yields exactly one row, so the first row is read directly.
				rs.next();
				int cnt = rs.getInt(1);

				if (logger.isDetailTraceEnabled()) {
					logger
							.traceDetail("Validated database password persistence by counting "
									+ cnt + " rows in TableDefinition");
				}
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}

					if (stmt != null) {
						stmt.close();
					}

					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					if (logger.isDetailTraceEnabled()) {
						logger
								.traceDetail("Got the following exception (ignored) during database password validation: "
										+ e.getMessage() + ", errorCode=" + e.getErrorCode());
					}
				}
			}

		} catch (SQLException se) {
			String osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
			throw new EngineRuntimeException(se, ExceptionCode.E_DATABASE_ERROR, null,
					ExceptionContext.PERSIST_BAD_DATABASE_PASSWORD, new Object[] { osName, user != null ? user
							: "<unknown>" });
		} catch (EngineRuntimeException ere) {
			String osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
			throw new EngineRuntimeException(ere, ExceptionCode.E_DATABASE_ERROR, null,
					ExceptionContext.PERSIST_BAD_DATABASE_PASSWORD, new Object[] { osName, user != null ? user
							: "<unknown>" });
		}
	}

	/**
	 * DB2 and SQL Server drivers can both be overridden by the same config key. Other database
	 * types load nothing. A missing class is only logged, so the later getConnection fails and
	 * surfaces as a bad-password error.
	 */
	private void loadDriver(DBContext dbc) {
		J2EEServerUtil j2eeUtil = J2EEServerUtil.getInstance();
		if (j2eeUtil instanceof J2EEServerUtilWS) { // only worry about this for
													// WebSphere
			String driverClassName = null;
			try {
				if (dbc.getDBType().equals(DatabaseType.DB2)) {
					driverClassName = ConfigValueLookup.getValue("com.engine.db.validationDriverClass",
							"com.ibm.db2.jcc.DB2Driver");
				} else if (dbc.getDBType().equals(DatabaseType.MSSQL)) {
					driverClassName = ConfigValueLookup.getValue("com.engine.db.validationDriverClass",
							"com.microsoft.sqlserver.jdbc.SQLServerDriver");
				}

				if (driverClassName != null) {
					Class.forName(driverClassName);
				}
			} catch (ClassNotFoundException e) {
				if (logger.isWarnEnabled()) {
					logger
							.warn("ClassNotFound exception was caught when attempting driver load driver class: "
									+ driverClassName);
				}
			}
		}
	}

	private void initiateIndexMigration() {

		// The IndexPairs table is created only if missing, and before the job, so the job runs
		// against an existing table.
		if (readyForIndexMigration()) {
			// IndexPairs table needs to be created in this object store if
			// one isn't already present:
			Id osId = obj.getObjectId();
			DBContext dbContext = CallState.getCallContext().getDBContext(osId);
			if (false == tableExists(dbContext, "IndexPairs")) {
				String objectStoreName = GCDHelper.getName(gcdObj);
				IndexPairsCache.createIndexPairsTable(dbContext, objectStoreName);
			}

			createIndexMigrationJob();
		}
	}

	/**
	 * True only when this change turns TextSearchEnabled on while the stored value is not TRUE. It
	 * also requires a Verity domain configuration, at least one text search server, at least one
	 * CSE and one Verity index area, and no migration job in a status other than 4.
	 */
	private boolean readyForIndexMigration() {
		Property tsEnabled = obj.getDirtyProperty("TextSearchEnabled");
		if (null == tsEnabled) {
			return false;
		}
		Boolean tseValue = tsEnabled.getBooleanValue();
		if ((tseValue == null) || Boolean.FALSE.equals(tseValue)) {
			return false;
		}

		Boolean currTtsEnabled = preloadedObject.getProperties().getBooleanValue("TextSearchEnabled");
		if (Boolean.TRUE.equals(currTtsEnabled)) {
			return false;
		}

		// Check if a verity domain configuration is present
		Id eoVDC_Id = gcdObj.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);
		if (null == eoVDC_Id) {
			return false;
		}

		// Check if a text search server is present
		List tsServers = GCDHelper.getTextSearchServers();
		if ((null == tsServers) || tsServers.isEmpty()) {
			return false;
		}

		Id osId = obj.getObjectId();

		// Check if CBR index areas are present
		CSEIndexAreaCache cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
		if (cascadeIACache.getNumIndexAreas() <= 0) {
			return false;
		}

		// Check if Verity index areas are present
		IndexAreaCache verityIACache = IndexAreaCache.getIndexAreaCacheForObjectStore(osId);
		if (verityIACache.getNumVerityIndexAreas() <= 0) {
			return false;
		}

		DBContext dbContext = CallState.getCallContext().getDBContext(osId);
		DBStatement stmt = new DBStatement(dbContext);

		stmt.addSQL("select 1 from " + stmt.getQualifiedDBObjectName("IndexJob") + " where is_migration_job=1 and job_status<>?");
		stmt.addInBinding(Integer.valueOf(4));

		DBResult dbr = null;
		try {
			dbr = stmt.execute();
			// Any matching row means a migration job is already pending, so no second one is
			// started.
			if ((null != dbr) && dbr.nextRow()) {
				return false;
			}

			return true;
		} finally {
			if (null != dbr)
				dbr.close();
			stmt.close();
		}
	}

	private void createIndexMigrationJob() {
		Id osId = preloadedObject.getObjectId();
		ObjectStore os = (ObjectStore) preloadedObject;

		IndexJobItemList indexJobItemList = Factory.IndexJobItem.createList();

		IndexAreaCache verityIACache = IndexAreaCache.getIndexAreaCacheForObjectStore(osId);
		int numIndexAreas = verityIACache.getNumVerityIndexAreas();
		// One IndexJobCollectionItem is added per Verity collection across all Verity index areas.
		// If no collections exist, no job is saved.
		for (int i = 0; i < numIndexAreas; i++) {
			VerityIndexArea via = verityIACache.getVerityIndexArea(i);
			VerityCollectionList vcl = via.get_VerityCollections();
			if ((null != vcl) && !vcl.isEmpty()) {
				Iterator vcli = vcl.iterator();
				while (vcli.hasNext()) {
					VerityCollection vc = (VerityCollection) vcli.next();
					Id vcId = vc.get_Id();
					IndexJobCollectionItem colItem = Factory.IndexJobCollectionItem.createInstance(os);
					colItem.set_IndexationId(vcId);
					indexJobItemList.add(colItem);
				}
			}
		}

		if (!indexJobItemList.isEmpty()) {
			// Create index job objects to address the migration:
			IndexJob indexJob = Factory.IndexJob.createInstance(os);
			indexJob.set_IndexItems(indexJobItemList);
			indexJob.set_DescriptiveText("Index migration job");
			((IndexJobImpl) indexJob).getProperties().putValue("IsMigrationJob", Boolean.TRUE);
			// Access checks are off only for this save and are restored to their prior value in
			// finally, even if the save throws. A caller that had already disabled them keeps that
			// state.
			boolean oldVal = CallState.getCallContext().isPropertyAccessCheckDisabled();
			CallState.getCallContext().setPropertyAccessCheckDisabled(true);
			try {
				indexJob.save(RefreshMode.REFRESH);
			} finally {
				CallState.getCallContext().setPropertyAccessCheckDisabled(oldVal);
			}

			if (logger.isInfoEnabled()) {
				StringBuffer buf = new StringBuffer(200);
				buf
						.append("!!!!! Initiated index migration by creating a migration index job with Id=");
				buf.append(indexJob.get_Id());
				buf.append(", which has ");
				buf.append(indexJob.get_IndexItems().size());
				buf.append(" IndexJobCollectionItem objects.");

				logger.info(buf.toString());
			}
		}
	}

	/**
	  * Validates inter-dependencies between the properties in
	  * preloadedObject. It can be overridden to add rules as required.
	  * <p>
	  */
	@Override
	protected void validateDependents(PropertyInfo propInfo, PropertyImpl prop) {
		super.validateDependents(propInfo, prop);
		String propName = propInfo.getSymbolicPropertyName();

		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("ObjectStorePersister.validateDependents: validating property - " + propName);
		}

		// Partitioning properties are checked only on update, and only after the base class rules
		// have run.
		if (propInfo.getSymbolicPropertyName().equals("PartitioningProperties")
				&& (executeChangeOp == ExecuteChangeOperation.UPDATE)) {
			validateParitioningProperties(prop);
		}

	}

    /**
     * Validate the specified TextSearchParitioningProperties list.
     * 
     * - Ensure each property name specified actually exists globally. 
     * - Ensure there is at most one date partitioning property.
     * - Ensure there is at most one string partitioning property.
     * - Ensure the partitioning property instance matches its data type.
     * 
     * @param prop the partitioning properties list
     */
    private void validateParitioningProperties(Property prop) {
        PropertyEngineObjectListImpl eol = (PropertyEngineObjectListImpl) prop;
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    "ObjectStorePersister.validatePartitioningProperties: " + eol.toString());
        }

        int numDateProperties = 0;
        int numStringProperties = 0;
        ArrayList<String> partProps = new ArrayList<String>(2);

        CmTextSearchPartitionPropertyList ppl = (CmTextSearchPartitionPropertyList) eol.getDependentObjectListValue();
        Iterator iter = ppl.iterator();
        while (iter.hasNext()) {
            CmTextSearchPartitionProperty partProp = (CmTextSearchPartitionProperty) iter.next();
            String propVal = partProp.get_PartitionPropertyName();

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(
                        "ObjectStorePersister.validatePartitioningProperties: " + propVal);
            }

            // Validate property actually exists
            // Need to check GlobalPropertyDef here since during add object store
            // the backing Property Template for the partitioning attribute may
            // not exist yet
            DBStatementSelect statement = new DBStatementSelect(getDBContextOfObjectStore(
                    gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0),
                    gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0)));
            // A new statement is built for each property and closed in the finally block,
            // including when a check throws.
            try {
                statement.addToSelectList("symbolic_name");
                statement.addToSelectList("datatype");
                statement.addToSelectList("settability");
                statement.setFromClause(statement.getQualifiedDBObjectName("GlobalPropertyDef"));
                // Single quotes are doubled so the name can sit inside the SQL string literal; the
                // comparison is made on lower-cased text on both sides.
                statement.appendWhere("LOWER(symbolic_name) = '" + propVal.toLowerCase().replace("'", "''") + "'");
                
                DBResult result = statement.execute();
                // The lookup ignores case, but the stored name must match exactly, so a name that
                // differs from the global definition only in case is rejected as a bad value.
                if (result.nextRow() == false || propVal.equals(result.getString("symbolic_name")) == false) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, 
                            new Object[]{"PartitionPropertyName", propVal});
                }

                // Validate property is correct type (3 = date, 8 = string)
                int dataType = result.getInt("datatype");

                result.getInt("settability");
                
            
                // Each counter counts this one call's list, so a second property of the same type
                // fails at the moment it is seen.
                if (dataType == 3) {
                    if (++numDateProperties > 1) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_MULTIPLE_DATE_PROPS, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else if (dataType == 8) {
                    if (++numStringProperties > 1) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_MULTIPLE_STRING_PROPS, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                            ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_PROP_INVALID_DATA_TYPE, 
                            new Object[]{preloadedObject.getObjectId(), propVal});
                }
                
                // verify the instance is appropriate to its data type 
                if(partProp instanceof CmTextSearchPartitionStringProperty) {
                    if (dataType != 8) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TS_STRING_PARTITION_PROP_INVALID_DATA_TYPE, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else if(partProp instanceof CmTextSearchPartitionDateProperty) {
                	if (dataType != 3) {
                		throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                				ExceptionContext.CBR_TS_DATE_PARTITION_PROP_INVALID_DATA_TYPE, 
                				new Object[]{preloadedObject.getObjectId(), propVal});
                	}
                }
                
                
                partProps.add(propVal);
            } finally {
                statement.close();
            }
        }

        String[] props = new String[partProps.size()];
        // Reached only when every property has passed all checks above; an empty list passes an
        // empty array.
        checkParittioningPropOnClassDefinitions(partProps.toArray(props));
    }

    /**
     * 
     * Checks whether there are active CBR migration index jobs on the object store 
     * 
     * @return true if there are active CBR migration index jobs on this object store. 
     */
    private boolean hasActiveMigrationIndexJob() {
        Id osId = obj.getObjectId();
        
        DBStatement stmt = null; 
        try {
            DBContext dbcon  = CallState.getCallContext().getDBContext(osId);
            stmt = new DBStatement(dbcon);
            
            stmt.addSQL("SELECT 1 FROM " + stmt.getQualifiedDBObjectName("IndexJob") +
            		" WHERE is_migration_job=1 and job_status<>?");
            stmt.addInBinding(Integer.valueOf(4));
            DBResult res = stmt.execute();
            return res.nextRow();
        }finally {
            if(stmt != null) {
                stmt.close();
            }
        }

    }


    /**
     * Validate that enabling text search has a chance of success. 
     * If there isn't at least 1 index area then it is
     * guaranteed to fail.
     */
    private void validateTextSearchEnabled() {
        Property tsEnabledProp = obj.getDirtyProperty("TextSearchEnabled");
        if (tsEnabledProp == null) {
            return; // enabling text search not being set. 
        }
        Boolean tseNew = tsEnabledProp.getBooleanValue();
        if (tseNew == null || tseNew == Boolean.FALSE) {
            return; // not enabling text search
        }
        // otherwise, user is enabling text search at the object store. If it already
        // was enabled, enabling is a no-op. 
        Boolean currTtsEnabled = preloadedObject.getProperties().getBooleanValue("TextSearchEnabled");
        // A null current value counts as not enabled, so the checks below still run.
        if (Boolean.TRUE.equals(currTtsEnabled)) {
            return; 
        }

        if (CBRConfiguration.isInvalidLCSEConfiguration(obj.getObjectId())) {
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_TEXT_SEARCH_NOT_ENABLED_LCSE_CONFIGURED, 
                    new Object[] {obj.getObjectId()});
        }

        // At this point, we are enabling text search where it wasn't. 
        Id osId = obj.getObjectId();
        CSEIndexAreaCache cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        // The cache may be stale, so it is flushed and read once more before enabling is refused.
        if (cascadeIACache.getNumIndexAreas() <= 0) {
            // re-init the cache to make sure it is up to date.  
            CSEIndexAreaCache.flushCache(osId, -1);
            cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
            if (cascadeIACache.getNumIndexAreas() <= 0) {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_TEXT_SEARCH_ENABLING_FAILED, 
                        new Object[] {osId});                
            }
        }
    }

    
    /**
     * Validates the indexing languages against the languages supported by a
     * text search server in the object store's site.
     * 
     * @param languages the indexing languages to validate
     */
    private void validateIndexingLanguages(StringList languages) {
    	
    	StringList supportedLanguages = null;
    	
    	Id osSiteId = GCDHelper.getObjectSiteId(gcdObj);
    	
    	List searchServers = GCDHelper.getTextSearchServers();
    	
    	CmTextSearchServer tsServer = null;
    	
    	Iterator it = searchServers.iterator();
    	
    	// pick the first TS Server in the same site as the Object Store that reports supported languages
    	while( it.hasNext() ) {
    		GCDObject gcdTSServer = (GCDObject)it.next();
    	
    		Id serverSiteId = gcdTSServer.getIdValue(GCDAttributeId.SITE, 0);
    		
    		if( serverSiteId.equals( osSiteId ) ) {
				Domain domain = CallState.getCallContext().getDomain();
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty(new FilterElement(null, null, Boolean.valueOf(true), "SupportedLanguages", null));
				pf.addExcludeProperty("TextSearchServerStatus");
				tsServer = Factory.CmTextSearchServer.fetchInstance(domain, gcdTSServer.getId(), pf);
				
				if(tsServer!=null) {
					supportedLanguages = tsServer.get_SupportedLanguages();
				}
    		}
    		
    		if( supportedLanguages != null && !supportedLanguages.isEmpty() ) {
    			break;
    		}
    	}

    	// if we can't find a TS server, it indicates something wrong with our config. 
    	
    	if( tsServer == null ) {
            throw new EngineRuntimeException(
                    ExceptionCode.CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_LANGUAGE_VALIDATION );
    	}
    	
    	// Servers in the site were found, but none reported languages.
    	if( supportedLanguages == null || supportedLanguages.isEmpty() ) {
            throw new EngineRuntimeException(
                    ExceptionCode.CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED,
                    "No supported languages found in the Text Search Servers" );    		
    	}
    	
        if (languages.isEmpty()) {
            throw new EngineRuntimeException(
                    ExceptionCode.PERSIST_TS_INVALID_INDEXING_LANGUAGE, "Empty list");    		
        }
    	
        Iterator i = languages.iterator();
        while (i.hasNext()) {
            String lang = (String) i.next();
            // Null entries are skipped, so a list holding only nulls passes once it is not empty.
            if( lang == null ) {
            	continue;
            }
            
            // The check lower-cases the requested language, so it only matches entries stored in
            // lower case.
            if( ! supportedLanguages.contains(lang.toLowerCase()) ) {
                throw new EngineRuntimeException(
                        ExceptionCode.CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED,
                        new Object[]{lang});
            }
            
            // This runs after the support check, so an unsupported "generic" fails with the
            // validation code, not the invalid-language code.
            if( lang.equalsIgnoreCase("generic")) {
                throw new EngineRuntimeException(
                        ExceptionCode.PERSIST_TS_INVALID_INDEXING_LANGUAGE, new Object[]{lang});
            }
        }
    }
    
    /**
	* Transfers the add-on installation records out of the GCD and into the
	* object store.  For each, it creates an association between the object store
	* and an add-on installation record object.  It also removes the records from
	* the GCD objects.
	*/
	public static void transferAddOnRecords(DBContext osContext)
	{
	    Id osId = osContext.getObjectStoreId();
	    GCDObject objStore = GCDHelper.getObject(osId);
	    
	    GCDObject installRecObjs = getCollection(objStore, 
	            GCDObjectType.INSTALLATION_RECORDS_COLLECTION);
	    List installRecords = installRecObjs.getChildren();
	    
	    if (installRecords != null)
	    {
	        // Existing rows are removed only when the GCD still holds records, so a call with no
	        // records leaves the table as it is.
	        if (installRecords.size() > 0)
	        {
	            // remove any existing records before inserting
	            DBStatementDelete stmt = new DBStatementDelete(osContext);
	            try
	            {
	                stmt.setTableName("AddOnRecord");
	                stmt.appendWhereClause("1 = 1");
	                stmt.execute();
	            } finally
	            {
	                stmt.close();
	            }

	        }

	        for (int i = 0; i < installRecords.size(); i++)
	        {
	            GCDObject installRecord = (GCDObject) installRecords.get(i);
	            
	            insertInstallRecord(osContext, osId, installRecord);
	        }
	    }
	    
	    GCD.lockGCD();

	    // Database inserts finish before the GCD is locked and changed, so if an insert throws,
	    // the records stay in the GCD.
	    if (installRecords != null && installRecords.size() > 0)
	    {
	        // Clearing the children removes the records from the GCD object that replaceObject
	        // writes back below.
	        installRecords.clear();
	    }
	    
	    installRecObjs.setFlags(16777216L);
	    GCD.replaceObject(objStore, GCDHelper.getSecurityConfigurationUsername(null));
	}
	
	private static void insertInstallRecord(DBContext osContext, Id objectStoreId,
			GCDObject installRecord) 
	{
		// Children of any other type are skipped, not inserted, and leave only a detail trace.
		if( !installRecord.getObjectType().equals(GCDObjectType.INSTALLATION_RECORD)) {
			if(logger.isDetailTraceEnabled()){
		          logger.traceDetail("insertInstallRecord received unexpected GCDObjectType."  
                  + "  Expected: '" + GCDObjectType.INSTALLATION_RECORD.getName() + "', Got: '" + 
			        installRecord.getObjectType().getName() + "'.  Returning...");
	        }
			return;
		}
		
		// The maximum is read again for every record, so records continue in sequence. For an
		// empty table, the first gets 0 and the next 1.
		int maxOrdinal = getMaxAOIROrdinal(osContext);
		
		DBStatementInsert stmt = new DBStatementInsert(osContext);
        try
        {
            stmt.setTableName("AddOnRecord");

            Id aoirId = installRecord.getIdValue(GCDAttributeId.OBJECT_ID, 0);
            // A record with no object id gets a new one, so the insert always has a key.
            if( aoirId == null ) {
            	aoirId = Id.createId();
            }
            stmt.addInsertValue("object_id", aoirId );
            stmt.addInsertValue("object_class_id", Constants.Class_AddOnInstallationRecord);
            stmt.addInsertValue("parent_id", objectStoreId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_AddOnInstallationRecords);
            stmt.addInsertValue("ordinal", Integer.valueOf( maxOrdinal + 1) );
            
            String installer = installRecord.getStringValue(GCDAttributeId.INSTALLER, 0);
            // Optional columns are left out of the insert when the GCD value is null.
            if (installer != null)
            {
                stmt.addInsertValue("installer", installer);
            }
            Date installDate = installRecord.getDateValue(GCDAttributeId.INSTALLATION_DATE, 0);
            if (installDate != null)
            {
                stmt.addInsertValue("install_date", installDate);
            }
            Integer installStatus = installRecord.getIntegerValue(GCDAttributeId.INSTALLATION_STATUS, 0, 0);
            if (installStatus != null)
            {
                stmt.addInsertValue("install_status", installStatus);
            }
            String installReport = installRecord.getStringValue(GCDAttributeId.INSTALLATION_REPORT, 0);
            if (installReport != null)
            {
                stmt.addInsertValue("install_report", installReport);
            }
            
            // persist the add-on id when present
            Id addOnId = installRecord.getIdValue(GCDAttributeId.ADDON, 0);
            if( addOnId != null ) {
                stmt.addInsertValue("addon_id", addOnId );
            }

            if(logger.isSummaryTraceEnabled()){
            	String name = installRecord.getStringValue(GCDAttributeId.ADDON_NAME, 0);
            	if( name == null ){
            		// When there is neither a name nor an add-on id, the trace shows the text
            		// "null".
            		name = String.valueOf(addOnId);
            	}
	        	logger.traceSummary(
	   		             "Inserting addOn installation record for addOn: " + name);
            }

            stmt.execute();
        }
        finally
        {
            stmt.close();
        }	
	}

	private static int getMaxAOIROrdinal(DBContext osContext) {
		// Stays -1 when the table is empty or MAX returns null, so the first inserted ordinal is
		// 0.
		int maxOrdinal = -1;

		DBStatementSelect stmt = new DBStatementSelect(osContext);
		try {
			stmt.setFromClause(osContext.getQualifiedDBObjectName( "AddOnRecord" ));
			stmt.addToSelectList("MAX(ordinal)");
			DBResult res = stmt.execute();

			if(res.nextRow()){
				Integer ord = res.getInteger(0);
				if( ord != null ){
					maxOrdinal = ord.intValue();
				}
			}
		} finally {
			stmt.close();
		}

		return maxOrdinal;
	}

}
