package com.fentanix.engine.persist;

import com.fentanix.api.collection.IndexAreaSet;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.DecommissionLCSEAsyncHandler;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Holds the object store upgrade steps, sequence and DDState creation, and the value checks run
 * when object store properties change.
 */
public class ObjectStorePersister extends BaseGCDPersister
{
    /**
     * Static, so one instance serves every persister. insertDDStateData reads the schema revision
     * from it, so it must be set before that method runs.
     */
    private static TableMetadata tableData;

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
            // Only dataType 6 produces an INT sequence; every other value produces BIGINT.
            if (dataType == 6){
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
                                ((ObjectStoreImpl) (Object) obj).get_DisplayName());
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
                    ObjectStoreImpl os = (ObjectStoreImpl) (Object) obj;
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
}
