/*
 * Builds the federation database schema: it finds which import, state, repository-map and exporter
 * tables are missing, then creates only those in one statement batch. create() first calls
 * checkTables(), which probes each table (and, on Oracle, the queue sequence) over its own
 * short-lived connection and returns a map of missing names, or null when nothing is missing. When
 * something is missing, create() opens one context, sets the per-database SQL fragments in
 * setupDbLiterals(), and passes the map to createTables(). createTables() queues DDL from the
 * create* helpers and runs the whole list together. The fragment fields and unicodeChars are
 * shared instance state, so setupDbLiterals() must run before any create* helper builds its SQL.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

public class CFSDatabaseCreator
{
    /**
     * One static logger for the class, tagged with the CFS import agent subsystem, used for trace
     * output and for the error logged when table creation fails.
     */
    private static Logger logger = 
        Logger.getLogger(CFSDatabaseCreator.class, SubSystem.CFSImportAgent);

    /**
     * Read once when the class loads and shared by every instance. checkTables() looks at it only
     * for an IICE fixed content device, so turning it off stops the six fd_* tables from being
     * probed or created.
     */
    private static boolean createExporterSideTables = ConfigValueLookup.getValueAsBoolean("FCDCreateExporterTables", true);  // lookup considers null to mean create, so we should too...

    /**
     * Value stored in the revision column of the cfs_state row that insertSchemaRevision() writes
     * when cfs_state is first created.
     */
    protected static final int CFS_SCHEMA_REVISION = 1;
    /**
     * Key stored in cfs_state.state_code for the schema revision row, so that row has a fixed
     * primary key value of 1000.
     */
    protected static final int CFS_STATE_CODE_SCHEMA_REVISION = 1000;

    /**
     * Non-XA and XA datasource names. Every call that picks the database type or opens a DBContext
     * receives both of them.
     */
    private String jndiName = null;
    private String jndiNameXA = null;
    /**
     * Display form of both datasource names, e.g. "(ds1, ds1XA)". It appears only in log lines and
     * in the DB_ERROR exception arguments.
     */
    private String jndiNames = null;
    /**
     * Device class id. It decides whether the charset probe and cfs_repository_map apply (CMOD
     * device) and whether exporter tables are checked (IICE device).
     */
    private Id fcdClassId = null;

    /**
     * SQL fragments that are pasted straight into column definitions. nullok and identcol start
     * empty, and setupDbLiterals() replaces them and pkey for the connected database type, so all
     * the create* helpers depend on it having run first.
     */
    String notnull = " NOT NULL ";
    String nullok = "";
    String identcol = "";
    String pkey = "";

    /**
     * Passed to every string column type, so all text columns are built as Unicode or non-Unicode
     * together. It becomes false only when the CMOD charset check reports an invalid charset.
     */
    private boolean unicodeChars = true;


    /**
     * Convenience entry point. It calls create(false), so a user transaction is requested unless
     * the database turns out to be Oracle.
     */
    public static void createDatabase(String datasourceName, String datasourceXAName, Id classId)
    {
        CFSDatabaseCreator createDB = new CFSDatabaseCreator( datasourceName, datasourceXAName, classId );
        createDB.create( false );
    }


    /**
     * Only stores the datasource names and class id. No database work happens until create() is
     * called.
     */
    public  CFSDatabaseCreator( String datasourceName, String datasourceXAName, Id classId)
    {
        jndiName = datasourceName;
        jndiNameXA = datasourceXAName;
        jndiNames = "(" + datasourceName + ", " + datasourceXAName + ")";
        fcdClassId = classId;
    }


    /**
     * Flow: detect the database type, ask checkTables() for missing objects, stop early if none,
     * then open a context, set the SQL literals and create the missing tables. Each existence
     * probe uses its own connection, separate from the one used for creation.
     */
    public void create(boolean internalCallContext)
    {
        logger.traceDetail("CFSDatabaseCreator.create");
        logger.traceSummary("create federation database " + jndiNames);
        // The type is found before any probe because checkTables(), checkSequence() and the
        // literal setup all branch on it.
        DatabaseType dbType = DBContext.determineDatabaseType(jndiName, jndiNameXA );
        DBContext.determineDatabaseType((String) null, jndiNameXA );
        logger.traceDetail("DatabaseType: " + dbType.toString() + " - " + jndiName + " : " + jndiNameXA );

        // see what exists and what is missing
        HashMap<String, Boolean> tablesToCreate = checkTables( dbType );
        // checkTables() returns null rather than an empty map, so this null test is the only
        // signal that there is nothing to create.
        if (tablesToCreate == null)
        {
            // all tables already exist, return
            logger.traceSummary("federation database tables already exists, skipping table creation");
            return;
        }

        // create the missing ones
        boolean userTxn = true;
        // A user transaction is requested only for an external call on a database other than
        // Oracle. Both internal calls and Oracle pass false to getDBContext().
        if (internalCallContext || dbType == DatabaseType.ORACLE)
        {
            userTxn = false;
        }

        // This context is owned by createTables(), which commits or rolls back and closes it in
        // its finally block.
        DBContext dbContext = CFSImportAgentDispatcher.getDBContext(logger, dbType, jndiName, jndiNameXA, userTxn, true );
        // Must come before createTables(): the create* helpers read pkey, identcol, nullok and
        // unicodeChars while building their SQL.
        setupDbLiterals( dbContext );
        createTables( dbContext, tablesToCreate );
    }


    /**
     * Sets the per-database fragments. MSSQL gets an identity clause and an explicit " null ", DB2
     * gets a generated identity clause and keeps nullok empty, Oracle gets " NULL " and no
     * identity clause, and any other type keeps the empty defaults.
     */
    protected void setupDbLiterals(DBContext dbContext)
    {
        // For example, on MSSQL pkey becomes "PRIMARY KEY NONCLUSTERED", so a key column reads
        // "... NOT NULL PRIMARY KEY NONCLUSTERED". Every other database gets a plain "PRIMARY
        // KEY".
        pkey = getPrimaryKeyFormat(dbContext);

        if (dbContext.getDBType() == DatabaseType.MSSQL)
        {
            identcol = " identity(1,1) ";
            nullok = " null ";
        }
        else if (dbContext.getDBType() == DatabaseType.DB2)
        {
            // identcol is used only by cfs_imp_queue.epoch_id. On DB2 the database then generates
            // the key values, starting at 1 and counting up by 1.
            identcol = " GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1, NO MAXVALUE, NO CYCLE, CACHE 1000, ORDER) ";
        }
        else if (dbContext.getDBType() == DatabaseType.ORACLE)
        {
            // Oracle needs NULL for all but primary key columns
            nullok = " NULL ";
        }

        // a CMOD fixed device needs a repository mapping table to be able to map external ids to P8 object stores
        // determine if the FedDB is UNICODE or not
        if (fcdClassId.equals(com.fentanix.apiimpl.constants.Constants.Class_CMODFixedContentDevice))
        {
            logger.traceDetail("this is a CMOD fixed device, determine if the FedDB is UNICODE");

            // Runs only for a CMOD fixed device. A successful check leaves unicodeChars at its
            // default of true.
            try
            {
                com.fentanix.engine.persist.ObjectStorePersister.checkDBCharset( dbContext );
                logger.traceDetail("ObjectStorePersister.checkDBCharset didn't throw an exception");
            }
            catch( EngineRuntimeException e )
            {
                // Only this exception code switches the string columns to non-Unicode types. The
                // exception is swallowed here, so creation still goes ahead.
                if (e.getExceptionCode() == ExceptionCode.PERSIST_INVALID_DATABASE_CHARSET)
                {
                    logger.traceSummary("ObjectStorePersister.checkDBCharset threw PERSIST_INVALID_DATABASE_CHARSET assume non-unicode FedDB");
                    unicodeChars = false;
                }
                else
                {
                    // Any other engine exception from the check is logged and dropped, and
                    // unicodeChars stays true. Other Throwable types are not caught and leave
                    // create().
                    logger.traceDetail("ObjectStorePersister.checkDBCharset threw " + e.getLocalizedMessage() + " exception, ignored");
                }
            }    
        } 
    }


    /**
     * Static helper that depends only on the database type. MSSQL gets a nonclustered primary key
     * and every other type gets a plain one.
     */
    private static String getPrimaryKeyFormat(DBContext dbContext)
    {
        if (DatabaseType.MSSQL == dbContext.getDBType())
        {
            return "PRIMARY KEY NONCLUSTERED";  
        }
        return "PRIMARY KEY";  
    }


    /**
     * Only the keys of missingTables matter; their Boolean values are never read. Every helper
     * appends statements to one list in a fixed order, and they all run together afterwards, so a
     * single failure rolls back the whole batch when the transaction is local.
     */
    private void createTables( DBContext dbContext, HashMap missingTables )
    {
        logger.traceDetail("createTables");
        // The statement list is bound to dbContext. Each create* helper takes the context from it
        // with getDBContext() instead of receiving it separately.
        DBStatementList stmtList = new DBStatementList(dbContext);   

        if (missingTables.containsKey("cfs_imp_session"))
        {
            createImpSession( stmtList, "cfs_imp_session");
        }

        if (missingTables.containsKey("cfs_imp_queue"))
        {
            createImpQueue( stmtList, "cfs_imp_queue");
        }

        // This key is only ever set on Oracle, because checkSequence() returns true for other
        // databases, and createSequence() also does nothing there.
        if (missingTables.containsKey("cfs_imp_queue_seq"))
        {
            createSequence( stmtList, "cfs_imp_queue" );
        }

        if (missingTables.containsKey("cfs_imp_queue_error"))
        {
            createImpQueueError( stmtList, "cfs_imp_queue_error");
        }

        if (missingTables.containsKey("fdb_version_series"))
        {
            createVersionSeries( stmtList, "fdb_version_series");
        }

        if (missingTables.containsKey("cfs_repository_map"))
        {
            // checkTables() adds this key whenever the table is absent, even for a device that is
            // not CMOD. In that case createRepositoryMap() returns without adding a statement.
            createRepositoryMap( stmtList, "cfs_repository_map");
        }

        if (missingTables.containsKey("cfs_state"))
        {
            createState( stmtList, "cfs_state" );
            // Queued after the CREATE TABLE on purpose: the INSERT needs the table, and the list
            // runs in order. The revision row is written only when cfs_state itself was missing.
            insertSchemaRevision( stmtList, "cfs_state", CFS_SCHEMA_REVISION );
        }


        // The fd_* keys can be present only when checkTables() probed the exporter tables, which
        // happens for an IICE device with createExporterSideTables enabled.
        if (missingTables.containsKey("fd_run"))
        {
            createExporterRunTable( stmtList, "fd_run" );
        }

        if (missingTables.containsKey("fd_batch"))
        {
            createExporterBatchTable( stmtList, "fd_batch" );
        }

        if (missingTables.containsKey("fd_exp_queue"))
        {
            createExporterQueueTable( stmtList, "fd_exp_queue" );
        }

        if (missingTables.containsKey("fd_error"))
        {
            createExporterErrorTable( stmtList, "fd_error" );
        } 

        if (missingTables.containsKey("fd_XML_file"))
        {
            createExporterXMLFileTable( stmtList, "fd_XML_file" ); 
        }   

        if (missingTables.containsKey("fd_credential"))
        {
            createExporterCredentialTable( stmtList, "fd_credential" ); 
        }

        // Read only in finally, to decide between rollback and commit when the transaction is
        // local.
        boolean rollback = false;
        try
        {
            // Runs every queued statement in the order the helpers added them.
            stmtList.executeAndCheckStatements();
            stmtList.close();
            stmtList = null;
        }
        catch (Throwable t )   
        {
            rollback = true;
            logger.error("failed to create federation database " + jndiNames, t);
            // Any Throwable, including an Error, is logged and rethrown as DB_ERROR with the
            // datasource names, after finally has rolled back and closed the context.
            throw new EngineRuntimeException(t, ExceptionCode.DB_ERROR, new Object[]{"create CFS federation database", jndiNames});
        }
        finally 
        {
            // Commit or rollback happens only for a LOCAL transaction. Otherwise the context is
            // closed without an explicit commit or rollback here.
            if (dbContext.getTransactionType().equals(TransactionType.LOCAL))
            {
                if (rollback)
                {
                    dbContext.rollbackConnection();
                }
                else
                {
                    dbContext.commitConnection();
                }
            }
            // The context is closed on both success and failure, ending the ownership it received
            // from create().
            dbContext.close();
        }
    }

 
    // used to indicate the version and lock state for the cfs_state record
    protected void createState( DBStatementList stmtList, String tabname )
    {
        // cfs_state holds one row per state_code. Its four columns must stay in step with
        // insertSchemaRevision(), which names all of them and supplies a value for each.
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createState: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        // state_code is the key. With pkey "PRIMARY KEY", the fragment reads "state_code <int32
        // type> NOT NULL PRIMARY KEY".
        stmt.append("state_code "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull + pkey ); 
        stmt.append(",revision "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull ); 
        stmt.append(",create_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + notnull );
        stmt.append(",lock_time "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + notnull );

        // A null argument asks the context for its default table location clause. The same call
        // ends every CREATE TABLE in this class.
        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createStatement();
        stmt1.addSQL(stmt.toString());
    }


    /**
     * Builds an INSERT and queues it only; nothing runs until createTables() executes the list.
     * Both timestamps come from the database's own current-date function.
     */
    protected void insertSchemaRevision( DBStatementList stmtList, String tabname, int revision )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("insertSchemaRevision: " + tabname + ", revision: " + revision );
        StringBuffer stmt = new StringBuffer(2048);
                                                                                          
        stmt.append("INSERT INTO " + tabname + " (state_code, revision, create_date, lock_time)");
        // For revision 1 the statement reads "INSERT INTO cfs_state (state_code, revision,
        // create_date, lock_time) VALUES(1000, 1, <now>, <now>)".
        stmt.append(" VALUES(" + CFS_STATE_CODE_SCHEMA_REVISION + ", " + revision );
        stmt.append(", " + dbContext.getCurrentDateFunction() + ", " + dbContext.getCurrentDateFunction() + ")" );
                                                                                          
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createStatement();
        stmt1.addSQL(stmt.toString());
    }


    /**
     * Import session table, keyed by session_id. Each row ties a session to an exporter id, a
     * status text of up to 32 characters, a lock time and an item count.
     */
    private void createImpSession( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createImpSession: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("session_id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull + pkey ); 
        stmt.append(",exporter_id "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull ); 
        // The status column uses unicodeChars, so on a CMOD device it follows the charset probe
        // result.
        stmt.append(",status " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 32, unicodeChars) + notnull );  
        stmt.append(",lock_time "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + notnull );
        stmt.append(",total_items "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );

        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createStatement();
        stmt1.addSQL(stmt.toString());

        // create the secondary indexes
        DBStatement stmt2 = stmtList.createStatement();
        // Secondary indexes on lock_time and exporter_id. Index names share one namespace in some
        // databases, so each name here differs from the index names used for the other tables.
        stmt2.addSQL( "CREATE INDEX I_CFS_LOCK_TIME ON " + tabname + " (lock_time) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        DBStatement stmt3 = stmtList.createStatement();
        stmt3.addSQL( "CREATE INDEX I_CFS_EXPORTER_ID ON " + tabname + " (exporter_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );


        // tell DB2 that keys are unique and that the table is volatile so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            // On DB2 the context adds its own primary-key index statements to the list, and the
            // table is marked VOLATILE CARDINALITY.
            dbContext.getPKIndexStatement( null, tabname, "session_id", stmtList );

            DBStatement stmt4 = stmtList.createStatement();
            stmt4.addSQL( "ALTER TABLE " + tabname + " VOLATILE CARDINALITY" );
        }
    }


    /**
     * Import queue table. epoch_id is the key and gets identcol, so the database supplies its
     * values on MSSQL and DB2, while on Oracle the separate cfs_imp_queue_seq sequence exists for
     * that purpose.
     */
    private void createImpQueue( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createImpQueue: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        // On MSSQL the fragment reads "epoch_id <int64 type> identity(1,1)  NOT NULL PRIMARY KEY
        // NONCLUSTERED". On Oracle identcol is empty, so only the type, NOT NULL and PRIMARY KEY
        // remain.
        stmt.append("epoch_id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER64, 0) + identcol + notnull + pkey );
        stmt.append(",session_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull ); 
        // The id column width depends on the database: a string of 128 on Oracle and 384
        // elsewhere, as chosen in formatIdColumnType().
        stmt.append(",id "              + formatIdColumnType( dbContext ) + notnull );  
        // The same 1073741823 length is used for every unlimited text column in this class. On DB2
        // each such column also gets getLOBStatements().
        stmt.append(",import_request "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1073741823, unicodeChars ) + notnull );  
        stmt.append(",command_code "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0 ) + notnull );  

        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        // create the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        stmt2.addSQL( "CREATE INDEX I_CFS_SESSION_ID ON " + tabname + " (session_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // tell DB2 that keys are unique and that the table is volatile so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            dbContext.getPKIndexStatement( null, tabname, "epoch_id", stmtList );
            // DB2 needs extra LOB statements for import_request, as the existing comment notes, in
            // addition to the primary-key index.
            dbContext.getLOBStatements( tabname, "import_request", null, false, stmtList );  // in DB2 unlimited char is a CLOB
            DBStatement stmt3 = stmtList.createDDLStatement();
            stmt3.addSQL( "ALTER TABLE " + tabname + " VOLATILE CARDINALITY" );
        } 
    }

    // for Oracle create a sequence to replace identity
    private void createSequence( DBStatementList stmtList, String tabnameFull )
    {
        // Adds a statement only on Oracle. The name is tabnameFull plus "_seq", e.g. cfs_imp_queue
        // becomes cfs_imp_queue_seq, which is the name checkSequence() probes.
        DBContext dbContext = stmtList.getDBContext();
        if (dbContext.getDBType() == DatabaseType.ORACLE)
        {
            // NOTE: if you change the form of this name, checkSequence() must also change!!!
            logger.traceDetail("createImpQueueSequence: " + tabnameFull );
            DBStatement stmt2 = stmtList.createDDLStatement();
            // The sequence starts at 1, counts up by 1, and keeps a cache of 1000 values with
            // ORDER.
            stmt2.addSQL("CREATE SEQUENCE " + tabnameFull + "_seq INCREMENT BY 1 START WITH 1 NOMAXVALUE NOCYCLE CACHE 1000 ORDER" );
        }
    }



    /**
     * Error table that mirrors the cfs_imp_queue columns and adds exporter_id, create_date,
     * error_code and error_context. Here epoch_id has no identity clause and no primary key, so
     * the same epoch_id may appear more than once.
     */
    private void createImpQueueError( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createImpQueue: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("epoch_id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER64, 0) + notnull ); 
        stmt.append(",session_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull ); 
        stmt.append(",id "              + formatIdColumnType( dbContext ) + notnull );  
        stmt.append(",import_request "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1073741823, unicodeChars ) + notnull );  
        stmt.append(",command_code "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0 ) + notnull );  
        stmt.append(",exporter_id "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull ); 
        stmt.append(",create_date "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + notnull );

        stmt.append(",error_code "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );

        // error_context is the only nullable column, using the database's nullok fragment. On DB2
        // nullok is empty, so the column falls back to the SQL default, which allows nulls.
        stmt.append(",error_context "    + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1073741823, unicodeChars ) + nullok );  

        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        // create the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        // Indexed on epoch_id and exporter_id to support lookups, because the table has no primary
        // key.
        stmt2.addSQL( "CREATE INDEX I_CFS_QUE_EPOCH_ID ON " + tabname + " (epoch_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        DBStatement stmt3 = stmtList.createDDLStatement();
        stmt3.addSQL( "CREATE INDEX I_CFS_QUE_EXPTR_ID ON " + tabname + " (exporter_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // Both unlimited text columns need LOB statements on DB2.
        if (dbContext.getDBType().equals(DatabaseType.DB2))
        {
            dbContext.getLOBStatements( tabname, "import_request", null, false, stmtList );  // in DB2 unlimited char is a CLOB
            dbContext.getLOBStatements( tabname, "error_context", null, false, stmtList );  // in DB2 unlimited char is a CLOB
        } 
    }


    /**
     * Version series table keyed by the string id. It holds two binary columns, mapping and
     * action_plan, along with lock and date columns.
     */
    private void createVersionSeries( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createVersionSeries: " + tabname );
        // A size of 0 is passed for both binary columns. On DB2 both also get LOB statements.
        int binBinSize = 0;
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        // The key is a string id sized by formatIdColumnType(), so on Oracle it is 128 wide and
        // elsewhere 384.
        stmt.append("id "  + formatIdColumnType( dbContext ) + notnull + pkey );  
        stmt.append(",epoch_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER64, 0) + notnull );
        stmt.append(",federated_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );
        stmt.append(",mapping "       + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_BINARY, binBinSize) + notnull );
        stmt.append(",lock_time "       + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0 ) + notnull );
        // in_progress_id, action_plan and modify_date are the nullable columns. Every other column
        // is NOT NULL.
        stmt.append(",in_progress_id "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + nullok );
        stmt.append(",action_plan "       + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_BINARY, binBinSize) + nullok );
        stmt.append(",create_date "        + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + notnull );
        stmt.append(",modify_date "        + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + nullok );

        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        // tell DB2 that keys are unique so it can choose good access plans.
        if (dbContext.getDBType().equals(DatabaseType.DB2))
        {
            // On DB2 this adds the primary-key index on id and LOB handling for both binary
            // columns.
            dbContext.getPKIndexStatement( null, tabname, "id", stmtList );
            dbContext.getLOBStatements( tabname, "mapping", null, false, stmtList );
            dbContext.getLOBStatements( tabname, "action_plan", null, false, stmtList );
        }

    }


    /**
     * Builds cfs_repository_map only for a CMOD fixed device. For any other device it returns
     * before adding a statement, even when createTables() passed this name in.
     */
    private void createRepositoryMap( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("createRepositoryMap(DBStatementList, String): " + tabname );

        // this table is only needed for a CMOD fixed device
        if (!fcdClassId.equals(com.fentanix.apiimpl.constants.Constants.Class_CMODFixedContentDevice))
        {
            // Logged and skipped so that a non-CMOD device never gets the table, even though
            // checkTables() reports it as missing.
            logger.traceDetail("not a CMOD fixed device, not creating " + tabname);
            return;
        }

        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        // external_ident is the string key, 128 characters wide. p8_ident holds the mapped value
        // and has its own index for reverse lookups.
        stmt.append("external_ident "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 128, unicodeChars ) + notnull + pkey ); 
        stmt.append(",p8_ident "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 128, unicodeChars ) + notnull );
        stmt.append(",map_type "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );
        stmt.append(",enabled "   + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );
        stmt.append(",epoch_id "        + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER64, 0) + notnull );

        stmt.append(") " + dbContext.getTableLocationClause(null));
        logger.traceDetail("SQL: " + stmt.toString());
        DBStatement stmt1 = stmtList.createStatement();
        stmt1.addSQL(stmt.toString());

        // create the secondary indexes
        DBStatement stmt2 = stmtList.createStatement();
        // Index on p8_ident, the non-key side of the mapping.
        stmt2.addSQL( "CREATE INDEX I_CFS_OS_ID ON " + tabname + " (p8_ident) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // tell DB2 that keys are unique so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            dbContext.getPKIndexStatement( null, tabname, "external_ident", stmtList );
        }
    }


    // create the Exporter run table
    private void createExporterRunTable( DBStatementList stmtList, String tabname )
    {
        // Exporter run table keyed by id. Most columns are nullable so a row can be inserted
        // before the run finishes; object_store, target_folder, class_name and status are
        // required.
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter Run Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull + pkey );
        // Date-time columns in the exporter tables go through getDateTimeCoulmnTypeForExporter(),
        // which gives Oracle a literal "date " type instead of the general datetime format.
        stmt.append(",start_time "      + getDateTimeCoulmnTypeForExporter( dbContext ) + nullok );
        stmt.append(",end_time "      + getDateTimeCoulmnTypeForExporter( dbContext ) + nullok );
        stmt.append(",object_store "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + notnull );         
        stmt.append(",target_folder "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );                 
        stmt.append(",class "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + nullok );
        stmt.append(",class_name "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + notnull );
        stmt.append(",exporter_process " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + nullok );
        stmt.append(",exporter_timestamp " + getDateTimeCoulmnTypeForExporter( dbContext ) + nullok );
        stmt.append(",importer_process " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + nullok );
        stmt.append(",importer_timestamp " + getDateTimeCoulmnTypeForExporter( dbContext ) + nullok );
        stmt.append(",status "          + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 32, unicodeChars ) + notnull );        
        stmt.append(",error "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + nullok );          
        stmt.append(",last_selected_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 128, unicodeChars ) + nullok);
        stmt.append(",last_federation_time " + getDateTimeCoulmnTypeForExporter( dbContext ) + nullok );
        stmt.append(",epoch_id "       + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + nullok );
        stmt.append(",total_items "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + nullok );


        stmt.append(") " + dbContext.getTableLocationClause(null));
        // The SQL text is built for the trace only when detail tracing is on.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }

        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        // create the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        // I_STATUS indexes the run status. fd_batch uses I_STATUS2 for its own status column, so
        // the two names do not collide.
        stmt2.addSQL( "CREATE INDEX I_STATUS ON " + tabname + " (status) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // tell DB2 that keys are unique so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            dbContext.getPKIndexStatement( null, tabname, "id", stmtList );
        }
    }


    /**
     * Exporter batch table. Each row points to a run through run_id and carries a lock time, an
     * item count and a status; only error is nullable.
     */
    private void createExporterBatchTable( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter Batch Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull + pkey );
        stmt.append(",run_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );
        stmt.append(",lock_time "      + getDateTimeCoulmnTypeForExporter( dbContext ) + notnull );                  
        stmt.append(",total_items "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );                 
        stmt.append(",status "          + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 32, unicodeChars ) + notnull );        
        stmt.append(",error "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + nullok );          


        stmt.append(") " + dbContext.getTableLocationClause(null));
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());


        // create the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        // Indexes on run_id and status, named I_RUN_ID and I_STATUS2 to stay apart from the other
        // tables' index names.
        stmt2.addSQL( "CREATE INDEX I_RUN_ID ON " + tabname + " (run_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        DBStatement stmt3 = stmtList.createDDLStatement();
        stmt3.addSQL( "CREATE INDEX I_STATUS2 ON " + tabname + " (status) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // tell DB2 that keys are unique and that the table is volatile so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            dbContext.getPKIndexStatement( null, tabname, "id", stmtList );

            DBStatement stmt4 = stmtList.createStatement();
            stmt4.addSQL( "ALTER TABLE " + tabname + " VOLATILE CARDINALITY" );
        }
    }


    /**
     * Exporter queue table. Each item row points to a batch through batch_id and records the
     * object store, folder and class; every column is NOT NULL.
     */
    private void createExporterQueueTable( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter Queue Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull + pkey );
        stmt.append(",batch_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );
        // item_id uses the same database-dependent width as the other string ids (128 on Oracle,
        // 384 elsewhere).
        stmt.append(",item_id "      + formatIdColumnType( dbContext ) + notnull );  
        stmt.append(",object_store "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + notnull );         
        stmt.append(",folder_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );                 
        stmt.append(",class "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + notnull );        

        stmt.append(") " + dbContext.getTableLocationClause(null));
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());


        // create the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        stmt2.addSQL( "CREATE INDEX I_BATCH_ID ON " + tabname + " (batch_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );


        // tell DB2 that keys are unique and that the table is volatile so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2)
        {
            dbContext.getPKIndexStatement( null, tabname, "id", stmtList );
            DBStatement stmt3 = stmtList.createStatement();
            stmt3.addSQL( "ALTER TABLE " + tabname + " VOLATILE CARDINALITY" );
        }
    }


    /**
     * Exporter error table keyed by id. One row per failed item in a run, with an error code, a
     * retry count and optional exception text.
     */
    private void createExporterErrorTable( DBStatementList stmtList, String tabname )
    {
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter Error Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("id "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull + pkey );
        stmt.append(",run_id "      + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + notnull );
        stmt.append(",item_id "      + formatIdColumnType( dbContext ) + notnull );  
        stmt.append(",item_name "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64, unicodeChars ) + nullok );         
        stmt.append(",error "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );
        stmt.append(",retry "           + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0) + notnull );           
        stmt.append(",exception "       + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1073741823, unicodeChars ) + nullok );        
        stmt.append(",last_modified "    + getDateTimeCoulmnTypeForExporter(dbContext) + nullok);

        stmt.append(") " + dbContext.getTableLocationClause(null));
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }
        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        // create the unique constraint and the secondary indexes
        DBStatement stmt2 = stmtList.createDDLStatement();
        // The unique constraint rejects a second row for the same (run_id, item_id) pair, so a
        // repeated failure of an item within one run must update its existing row.
        stmt2.addSQL( "ALTER TABLE " + tabname + " ADD CONSTRAINT C_RUN_ID_ITEM_ID UNIQUE (run_id, item_id)" );

        DBStatement stmt3 = stmtList.createDDLStatement();
        // Separate indexes on run_id, item_id and item_name support lookups on each column alone.
        stmt3.addSQL( "CREATE INDEX I_RUN_ID_2 ON " + tabname + " (run_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        DBStatement stmt4 = stmtList.createDDLStatement();
        stmt4.addSQL( "CREATE INDEX I_ITEM_ID ON " + tabname + " (item_id) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        DBStatement stmt5 = stmtList.createDDLStatement();
        stmt5.addSQL( "CREATE INDEX I_ITEM_NAME ON " + tabname + " (item_name) " + 
                                dbContext.getIndexLocationClause(null, false, false, true) );

        // tell DB2 that keys are unique so it can choose good access plans.
        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            // On DB2 this adds the primary-key index and LOB handling for the unlimited exception
            // column.
            dbContext.getPKIndexStatement( null, tabname, "id", stmtList );
            dbContext.getLOBStatements( tabname, "exception", null, false, stmtList );
        }
    }



    // create the Exporter XML file table
    private void createExporterXMLFileTable( DBStatementList stmtList, String tabname )
    {
        // Exporter XML file table. It has no primary key; file_name is declared UNIQUE instead, so
        // DB2 gets no primary-key index statement here.
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter XML File Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        // The UNIQUE keyword is placed straight after the column type, before NOT NULL.
        stmt.append("file_name " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 256, unicodeChars ) + "UNIQUE "  + notnull );      
        stmt.append(",file_content "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1073741823, unicodeChars ) + notnull );     
        stmt.append(",last_modified " + getDateTimeCoulmnTypeForExporter( dbContext) + notnull );
                                             
        stmt.append(") " + dbContext.getTableLocationClause(null));
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }

        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());

        if (dbContext.getDBType() == DatabaseType.DB2 )
        {
            // DB2 needs LOB statements for the unlimited file_content column.
            dbContext.getLOBStatements( tabname, "file_content", null, false, stmtList );  // in DB2 unlimited char is a CLOB
        }
    }


    // create the Exporter credential table
    private void createExporterCredentialTable( DBStatementList stmtList, String tabname )
    {
        // Credential table with one row per repositoryname, which is declared UNIQUE. It gets no
        // secondary indexes and no statements specific to DB2.
        DBContext dbContext = stmtList.getDBContext();
        logger.traceDetail("create Exporter Credential Table: " + tabname );
        StringBuffer stmt = new StringBuffer(2048);

        stmt.append("CREATE TABLE " + tabname + " (");

        stmt.append("repositoryname " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 256, unicodeChars ) + "UNIQUE " + notnull );      
        stmt.append(", connection_string "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 256, unicodeChars ) + notnull );      
        stmt.append(", username "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 256, unicodeChars ) + notnull );      
        // password is a binary column of size 256, unlike the string columns around it, so it is
        // not affected by unicodeChars.
        stmt.append(", password "  + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_BINARY, 256) + notnull );      
                                             
        stmt.append(") " + dbContext.getTableLocationClause(null));
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SQL: " + stmt.toString());
        }

        DBStatement stmt1 = stmtList.createDDLStatement();
        stmt1.addSQL(stmt.toString());
    }



    /**
     * Returns a map whose keys are the names of missing objects, each with the value false, or
     * null when nothing is missing. The keys match the names that createTables() tests with
     * containsKey().
     */
    protected HashMap<String, Boolean> checkTables( DatabaseType dbType )
    {
        logger.traceDetail("checkTables");
        HashMap<String, Boolean> tabs = new HashMap<>();

        if (!checkTable("cfs_imp_session", dbType) )
        {
            tabs.put("cfs_imp_session", false );
        }

        if (!checkTable("cfs_imp_queue", dbType) )
        {
            tabs.put("cfs_imp_queue", false );
        }

        // checkSequence() returns true on any database other than Oracle, so the "_seq" key can
        // only appear for Oracle.
        if (!checkSequence("cfs_imp_queue", dbType) )
        {
            tabs.put("cfs_imp_queue_seq", false );
        }

        if (!checkTable("cfs_imp_queue_error", dbType) )
        {
            tabs.put("cfs_imp_queue_error", false);
        }

        if (!checkTable("fdb_version_series", dbType) )
        {
            tabs.put("fdb_version_series", false);
        }

        // Probed for every device type, not only CMOD, so a non-CMOD database without this table
        // always yields a non-null map and create() continues into createTables().
        if (!checkTable("cfs_repository_map", dbType) )
        {
            tabs.put("cfs_repository_map", false);
        }

        if (!checkTable("cfs_state", dbType))
        {
            tabs.put("cfs_state", false);
        }

        // only create the Exporter tables if we are talking to ICI, and if they are enabled
        if (com.fentanix.apiimpl.constants.Constants.Class_IICEFixedContentDevice.equals(fcdClassId) && (createExporterSideTables == true))   
        {
            // Reached only when the class id equals the IICE device id and
            // createExporterSideTables is true. Otherwise the six fd_* names are never probed or
            // added.
            logger.traceDetail("ICI fixed device, checking/creating exporter side tables.");

            if (!checkTable("fd_run", dbType))
            {
                tabs.put("fd_run", false);
            }

            if (!checkTable("fd_batch", dbType))
            {
                tabs.put("fd_batch", false);
            }

            if (!checkTable("fd_exp_queue", dbType))
            {
                tabs.put("fd_exp_queue", false);
            }

            if (!checkTable("fd_error", dbType))
            {
                tabs.put("fd_error", false);
            }

            if (!checkTable("fd_XML_file", dbType))
            {
                tabs.put("fd_XML_file", false);
            }

            if (!checkTable("fd_credential", dbType))
            {
                tabs.put("fd_credential", false);
            }
        }

        // An empty map becomes null, which is how create() knows to skip table creation.
        if (tabs.size()==0)
        {
            logger.traceDetail("checkTables - all CFS tables exist, returning null");
            return null;
        }
        return tabs;
    }


    /**
     * Probes a table by selecting from it over a fresh context with no user transaction. Any
     * failure is read as "table missing", so a table that is unreachable for another reason is
     * also reported as missing.
     */
    private boolean checkTable(String tableName, DatabaseType dbType )
    {
        boolean tableExists = false;

        // A new context is opened for each table probe and closed in finally, so the probes share
        // no connection with each other or with creation.
        DBContext dbContext = CFSImportAgentDispatcher.getDBContext(logger, dbType, jndiName, jndiNameXA, false, true );

        logger.traceDetail("checkTable: " + tableName );

        // If the select of the table fails, it doesn't exist!
        String sql = "SELECT 1 FROM " + tableName;
        // SELECT 1 FROM the table succeeds even when the table is empty, so an existing but empty
        // table still counts as present.
        logger.traceDetail("SQL: "  + sql );

        // Starts true so that the failed SELECT is rolled back. It becomes false only after
        // execute() returns.
        boolean rollback = true;
        DBStatement stmt1 = null;
        try
        {
            stmt1 = new DBStatement(dbContext);
            stmt1.addSQL(sql);
            stmt1.execute();
            rollback = false;
            tableExists = true;
            logger.traceDetail("table " + tableName + " already exists" );
        }
        catch( Throwable t )
        {
            // Any Throwable is swallowed and tableExists stays false.
            logger.traceDetail("caught exception trying to test table " + tableName + " assume it doesn't exist");
        }
        finally
        {
            if (stmt1!=null)
            {
                stmt1.close();
            }

            // A failed probe is rolled back and a successful one committed, and the context is
            // closed either way.
            if (rollback)
            {
                dbContext.rollbackConnection();
            }
            else
            {
                dbContext.commitConnection();
            }

            dbContext.close();
        }

        return tableExists;
    }


    /**
     * Returns true for any database other than Oracle without touching the database. On Oracle it
     * reports the sequence as present only if selecting nextval succeeds.
     */
    private boolean checkSequence(String tableName, DatabaseType dbType )
    {
        // Starts true so that the branch for databases other than Oracle reports "present". Only a
        // failed nextval select sets it to false.
        boolean sequenceExists = true;

        // only Oracle checks for this sequence
        if (dbType == DatabaseType.ORACLE)
        {
            DBContext dbContext = CFSImportAgentDispatcher.getDBContext(logger, dbType, jndiName, jndiNameXA, false, true );
            // NOTE: if you change the form of this name, createSequence() must also change!!!
            String seqName = tableName + "_seq";
                                                                                                                         
            logger.traceDetail("checkSequence: " + seqName );
                                                                                                                         
            // Selecting nextval advances the sequence, so each successful check uses up one value,
            // and the commit in finally keeps that advance.
            String sql = "SELECT " + seqName + ".nextval FROM DUAL";
            logger.traceDetail("SQL: "  + sql );
                                                                                                                     
            boolean rollback = true;
            DBStatement stmt1 = null;
            try
            {
                stmt1 = new DBStatement(dbContext);
                stmt1.addSQL(sql);
                stmt1.execute();
                rollback = false;
                logger.traceDetail("sequence " + seqName + " already exists" );
            }
            catch( Throwable t )
            {
                logger.traceDetail("caught exception trying to test sequence " + seqName + ", assume it doesn't exist");
                // Any Throwable during the select, such as a missing sequence, is read as absent,
                // which adds cfs_imp_queue_seq to the missing set.
                sequenceExists = false;
            }
            finally
            {
                if (stmt1!=null)
                {
                    stmt1.close();
                }

                if (rollback)
                {
                    dbContext.rollbackConnection();
                }
                else
                {
                    dbContext.commitConnection();
                }

                dbContext.close();
            }
        }
        return sequenceExists;
    }


    /**
     * String id type used for the id and item_id columns. On Oracle it is 128 characters and on
     * every other database 384, both following unicodeChars.
     */
    private String formatIdColumnType( DBContext dbContext )
    {
        String col = null;
        if (dbContext.getDBType() == DatabaseType.ORACLE)
        {
            col = dbContext.getFormatColumnType( DBStatementBase.DATATYPE_STRING, 128, unicodeChars );
        }
        else
        {
            col = dbContext.getFormatColumnType( DBStatementBase.DATATYPE_STRING, 384, unicodeChars );
        }
        return col;
    }

    
    /**
     * Exporter date-time type. Oracle gets the literal "date " with a trailing space, and every
     * other database gets the context's DATETIME format with size 0.
     */
    private String getDateTimeCoulmnTypeForExporter( DBContext dbContext )
    {
        if (dbContext.getDBType() == DatabaseType.ORACLE)
        {
            return "date ";
        }
        return dbContext.getFormatColumnType( DBStatementBase.DATATYPE_DATETIME, 0 );
    }
}
