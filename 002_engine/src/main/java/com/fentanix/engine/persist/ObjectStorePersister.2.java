package com.fentanix.engine.persist;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AddOnImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ImportXML;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ObjectStorePersister extends BaseGCDPersister {
    private static final Logger logger = Logger.getLogger(ObjectStorePersister.class, SubSystem.Engine);
    
    /** The AddOn Id Zero, acting as a pseudo prerequisite. */
    private static final Id PSEUDO_PREREQ_ID = new Id("{CE352ADD-AAAA-BBBB-CCCC-000000000000}");

    // Config value for whether or not an AddOn may be installed while an AddOn it supersedes is installed.
    // If set to false (default), such an AddOn cannot be installed.
    // Possible values are true (allow) and false (disallow).
    private static final boolean allowSupersededAddOns =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowSupersededAddOns", false);

    // Config value for whether or not when multiple from versions are specified, that all
    // must be present in order for the AddOn to be installed.
    // If set to false (default), then only one of the from versions must be present.
    // Possible values are true (and from versions) and false (or from versions).
    private static final boolean andedFromVersions =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.andedFromVersions", false);

    // Config value for whether or not the characters of the schema name are validated.
    private static final boolean skipSchemaNameCharacterValidation =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.skipSchemaNameCharacterValidation", false);

    // Cache the AddOn object for later reference.
    // This is used by getPrerequisites(), getFromVersions(), and getConflictors().
    GCDObject addOn = null;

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
        String addOnName = ((String) addOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0));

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

        String addOnName = ((String) addOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0));
        String osName = ((String) gcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0));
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

}
