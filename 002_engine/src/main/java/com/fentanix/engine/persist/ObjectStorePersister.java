package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.retrieve.ObjectStoreClassRetriever;
import com.fentanix.engine.util.Logger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Persister for ObjectStore objects held in the GCD.
 * 
 */
public class ObjectStorePersister extends BaseGCDPersister {

    private static final Logger logger = Logger.getLogger(ObjectStorePersister.class,
            SubSystem.Engine);

    private static final String PRE_IMPORT_SCRIPT_METHOD = "PreImportScriptMethod";
    private static final String POST_IMPORT_SCRIPT_METHOD = "PostImportScriptMethod";
    private static final Id PSEUDO_PREREQ_ID = new Id("{CE352ADD-AAAA-BBBB-CCCC-000000000000}");
    private static final String DROP_DB_OBJECTS = "{a375b12e-27cb-4279-86a6-e59f63b3f27f}";
    private static final String INSTALLED_ADDON_IDS = "@addOnIds";

    /**
     * These settings are read once when the class loads, so a changed setting takes effect only
     * after a reload.
     */
    private static final boolean allowSupersededAddOns = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.persist.allowSupersededAddOns", false);
    private static final String skipPostImportScript = ConfigValueLookup.getValue(
            "com.fentanix.engine.SkipPostImportScript", null);

    private static final boolean andedFromVersions = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.engine.andedFromVersions", false);

    private static final boolean skipSchemaNameCharacterValidation = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.engine.skipSchemaNameCharacterValidation", false);

    private static TableMetadata tableData = null;

    List admins = null;
    List users = null;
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
        schemaScript = null;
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

}
