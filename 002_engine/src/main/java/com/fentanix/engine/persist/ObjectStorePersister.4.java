package com.fentanix.engine.persist;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.retrieve.SQLTranslationCache;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.security.SidToGuidCache;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Persister for ObjectStore objects.
 */

public class ObjectStorePersister extends BaseGCDPersister
{
    private static final Logger logger = Logger.getLogger(ObjectStorePersister.class, SubSystem.Engine);
    private static TableMetadata tableData = null;

    // additional fields needed to create the object store
    List admins = null;           // ObjectStore admins (may be null)
    List users = null;            // ObjectStore users (may be null)
    GCDObject addOn = null;
    List installedAddOnIds = null;
    String schemaScript = null;
    boolean dropDbObjects = false;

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
                createDBSequence(dbContext, "ContentQueueSequence", 21);
                createDBSequence(dbContext, "ReplSequence", 21);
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
                createDBSequence(dbContext, "CISequence", 21);
                createDBSequence(dbContext, "ContentQueueSequence", 21);
                createDBSequence(dbContext, "ReplSequence", 21);
                createDBSequence(dbContext, "AuditSequence", 21);
                createDBSequence(dbContext, "ScfSequence", 6);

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

        statement.addOutBinding(8);
        statement.addOutBinding(6);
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

        statement.addOutBinding(8);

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
    
}
