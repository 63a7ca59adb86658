package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.init.ClassSecurity;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.IndexEntry;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.security.InitialSecurity;
import com.fentanix.engine.upgrade.db.UpgradeDb;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableMetadata
{
    protected static final Logger logger = Logger.getLogger(TableMetadata.class, SubSystem.Database);
    /**
     * Generate a table schema create script. 
     * 
     * @param dbContext Database context
     * @param tableLocation Table storage location
     * @param indexLocation Index storage location
     * @param lobLocation LOB storage location (if inline LOBs are not supported)
     * @param forceCaseInsensitiveSearch flag indicating case-insensitive indexing and searching has been turned on
     * @param forDomainProperty flag indicating if this is for a domain property
     * @return String containing the create script DDL statement(s)
     */
    public String generateSchemaScript(
            DBContext dbContext,
            String tableLocation,
            String indexLocation,
            String lobLocation,
            boolean forceCaseInsensitiveSearch,
            boolean forDomainProperty)
    {
        // A list is passed in, so createTable only queues DDL here and never executes it. The
        // script is rendered from the queued statements.
        DBStatementList stmtList = new DBStatementList(dbContext);
        
        // Iterate through all table defs from the Schema Definition.
        Iterator iterTables = getTableDefs().iterator();
        while (iterTables.hasNext())
        {
            // Ignore abstract tables
            TableDef tableDef = (TableDef) iterTables.next();
            // Abstract "*" tables have no physical table. createTable would throw for them,
            // because no explicit name is given.
            if (!isAbstractTable(tableDef))
            {
                // Create table
                createTable(dbContext, tableDef, null, tableLocation, indexLocation, lobLocation, forceCaseInsensitiveSearch, stmtList, forDomainProperty, false);
            }
        }
        
        // Add all of the create table statements to a StringBuffer
        StringBuffer schemaScript = new StringBuffer();
        
        Date dt = new Date();
        schemaScript.append("-- Generated for " + getDatabaseType(dbContext) + " databases on: " + dt + "\n");
        schemaScript.append("-- The following SchemaRevision comment must be present and must correspond to\n");
        schemaScript.append("-- the proper schema revision level at the time the ObjectStore is created.\n");
        schemaScript.append("-- SchemaRevision: " + ObjectStoreCache.getObjectStoreSchemaRevision() + "\n");
        schemaScript.append("-- \n");
        
        Iterator iter = stmtList.getStatements().iterator();
        while (iter.hasNext())
        {
            DBStatementBase statement = (DBStatementBase)iter.next();
            try
            {
                schemaScript.append(statement.getSQL());
                schemaScript.append('\n');
            }
            finally
            {
                // Each statement is closed once its SQL has been appended, even when getSQL
                // throws.
                statement.close();
            }
        }
        
        return schemaScript.toString();
    }
    
    private String getDatabaseType(DBContext dbContext)
    {
        // The following will be shown in the comment in the create table script with regards to 
        // where the script will run.
        String databaseTypeStr = null;
        
        if (dbContext.getDBType().equals(DatabaseType.DB2))
        {
            if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
                databaseTypeStr = "DB2 for z/OS";
            else
                databaseTypeStr = "DB2 LUW";
        }
        else if (dbContext.getDBType().equals(DatabaseType.ORACLE))
        {
            databaseTypeStr = "Oracle";
        }
        else if (dbContext.getDBType().equals(DatabaseType.MSSQL))
        {
            databaseTypeStr = "SQL Server";
        }
                
        return databaseTypeStr;
    }
    
    /**
     * Create a table.
     * 
     * @param dbContext Database context
     * @param tableDef Table to be created
     * @param tableName If not null, use this name, otherwise the Schema Definition name
     */
    public void createTable(
        DBContext dbContext,
        TableDef tableDef,
        String tableName)
    {
        // Without a statement list, the DDL is executed at once. No storage locations are used,
        // case-insensitive indexing is off, and user-defined columns are not included.
        createTable(dbContext, tableDef, tableName, null, null, null, false, null, false, false);
    }
    

    /**
     * Create a table.
     * 
     * @param dbContext Database context
     * @param tableDef Table to be created
     * @param tableName If not null, use this name, otherwise the Schema Definition name
     * @param tableLocation Table storage location
     * @param indexLocation Index storage location
     * @param lobLocation LOB storage location (if inline LOBs are not supported)
     * @param forceCaseInsensitiveSearch flag indicating case-insensitive indexing and searching has been turned on
     * @param stmtList if not null, add DDL statements to the statement list
     * @param forDomainProperty flag indicating if this is for a domain property
     * @param includeUserDefinedColumns flag indicating if user-defined columns should be added
     */
    public void createTable(
        DBContext dbContext,
        TableDef tableDef,
        String tableName,
        String tableLocation,
        String indexLocation,
        String lobLocation,
        boolean forceCaseInsensitiveSearch,
        DBStatementList stmtList,
        boolean forDomainProperty,
        boolean includeUserDefinedColumns)
    {
        // Abstract classes do not require tables.
        if (null == tableName)
        {
            // Abstract tables can be created only under an explicit name. Without one, the Schema
            // Definition name would be the "*" name.
            if (isAbstractTable(tableDef))
            {
                throw new RuntimeException("Cannot create abstract table: "
                    +tableDef.getName());
            }
            else
            {
                tableName = tableDef.getName();
            }
        }
        
        String primaryKeyName = null;
        
        // Begin creating DDL create table statement
        StringBuffer sql = new StringBuffer("CREATE TABLE "+dbContext.getQualifiedDBObjectName(tableName)+"(");
        StringBuffer lobColumns = new StringBuffer("");
        
        // Iterate through all columns that belong to the table.
        int colIdx = tableDef.getId()-1;
        // columnDefs is indexed by table id minus one; see buildTableMetadata. This lookup assumes
        // the TableDef's id lies within the array built there.
        Iterator iterCols = columnDefs[colIdx].iterator();
        while (iterCols.hasNext())
        {
            // Get column def and add the create column string to the table.
            ColumnDef columnDef = (ColumnDef) iterCols.next(); 
            if (tableDef.getId() == columnDef.getTableId().intValue())
            {
                sql.append(getColumnDefCreateString(tableName, columnDef, dbContext, indexLocation, null));
                if (iterCols.hasNext())
                    sql.append(", ");
    
                // If this is a LOB column see if we need to add it to the LOB list.
                if (dbContext.isLOBColumn(columnDef))
                {
                    if (lobColumns.length() > 0)
                        lobColumns.append(", ");
                    lobColumns.append(columnDef.getName());
                }
                
                // If more than one column is marked as primary key, the last one wins.
                if (columnDef.getPrimaryKey())
                    primaryKeyName = columnDef.getName();
            }
        }

        // Add user-defined columns
        ArrayList<String> singleIndexedUserDefinedColumns = new ArrayList<String>();
        ArrayList<TypeID> singleIndexedUserDefinedColumnDataTypes = new ArrayList<TypeID>();
        // User-defined columns come from ColumnDefinition rows with is_system_owned = 0 for this
        // table name. They are appended after the system columns, in query order.
        if (includeUserDefinedColumns)
        {
            DBStatementSelect select = new DBStatementSelect(dbContext);
            try
            {
                select.addToSelectList("column_name");
                select.addToSelectList("column_datatype");
                select.addToSelectList("column_size");
                select.addToSelectList("allows_null_bool");
                select.addToSelectList("is_single_indexed");
                
                //Add in the columndefinition info.
                select.setFromClause(select.getQualifiedDBObjectName("ColumnDefinition"));
                select.appendWhere("is_system_owned = 0");
                select.appendWhereClauseWithBinding("dbg_table_name = ?", tableName);

                DBResult userColumn = select.execute();
                while (userColumn.nextRow())
                {
                    String columnName = userColumn.getString("column_name");
    
                    sql.append(", ").append(getColumnDefCreateString(tableName, null, dbContext, indexLocation, userColumn));
                    
                    // If this is a LOB column see if we need to add it to the LOB list.
                    if (dbContext.isLOBColumn(userColumn.getInt("column_datatype"), userColumn.getInt("column_size")))
                    {
                        if (lobColumns.length() > 0)
                            lobColumns.append(", ");
                        lobColumns.append(columnName);
                    }
                    
                    // This is a single user-defined column (not part of any composite indexes)
                    Boolean isSingleIndexed = userColumn.getBoolean("is_single_indexed");
                    // A null is_single_indexed value counts as not single-indexed.
                    if (isSingleIndexed != null && isSingleIndexed.booleanValue())
                    {
                        singleIndexedUserDefinedColumns.add(columnName);
                        singleIndexedUserDefinedColumnDataTypes.add(TypeID.getInstanceFromInt(userColumn.getInt("column_datatype")));
                    }
                }
                userColumn.close();
            }
            finally
            {
                select.close();
            }
        }
        
        //add location info to the create table statement
        sql.append(") ");
        // Location clauses are always added for ordinary tables. For domain properties they are
        // added only when table, index and LOB locations are all given.
        if (!forDomainProperty ||
        	(tableLocation != null && indexLocation != null && lobLocation != null))
        {
            sql.append(dbContext.getTableLocationClause(tableLocation));
            sql.append(dbContext.getIndexLocationClause(indexLocation, true, false, true));
            sql.append(dbContext.getLOBLocationClause(lobLocation, lobColumns.toString()));
        }
        
        // If no statement list passed in, create one now - we will execute it after we're done.
        boolean executeStatements = false;
        // Ownership rule: a list supplied by the caller is left for the caller to execute and
        // close. A list created here is executed and closed by this method.
        if (stmtList == null)
        {
            stmtList = new DBStatementList(dbContext);
            executeStatements = true;
        }
        
        try
        {
            // Instantiate create table DDL statement and add to statements list
            DBStatement stmt = stmtList.createDDLStatement();
            // The CREATE TABLE statement must be queued first. The index, ALTER and sequence
            // statements queued after it refer to the table and run in list order.
            stmt.addSQL(sql.toString());
            
            createTableIndices(dbContext, tableDef, tableName, indexLocation, forceCaseInsensitiveSearch, stmtList, forDomainProperty, null, null);
            
            // For single column indexes on user-defined columns, create the indexes explicitly.
            if (includeUserDefinedColumns && singleIndexedUserDefinedColumns.size() > 0)
            {
                for (int i = 0; i < singleIndexedUserDefinedColumns.size(); i++)
                {
                    String singleIndexedColumn = singleIndexedUserDefinedColumns.get(i);
                    TypeID dataType = singleIndexedUserDefinedColumnDataTypes.get(i);

                    // Create Index
                    DBStatementAlter alter = DBStatementAlter.getInstance(stmtList, false);
                    alter.setTableName(tableName);
                    // Each single-indexed user column gets its own non-unique column index, paired
                    // with its data type by list position.
                    alter.createColumnIndex(singleIndexedColumn, dataType, Boolean.FALSE);
                    alter.process();	//dont forget to add the process
                }
            }

            // DB2 z/OS specifics
            // Primary key 
            if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
            {
                //Before building index for a table, checks if the table is in tablespace;
                //if not we don't need to specify indices at all.
                String tableLocationClause = dbContext.getTableLocationClause(tableLocation);
                // On z/OS the primary key and LOB statements are generated only when a table
                // location clause exists.
                if (tableLocationClause.length() > 0)
                {
                    if (primaryKeyName != null)
                        dbContext.getPKIndexStatement(indexLocation, tableName, primaryKeyName, stmtList);
                    if (lobColumns.length() > 0)
                    {
                        // lobColumns is a comma-separated list of names, such as "a, b". Splitting
                        // on "," and trimming recovers each name.
                        String[] lobCols = lobColumns.toString().split(",");
                        for (int i = 0; i < lobCols.length; i++)
                        {
                            dbContext.getLOBStatements(tableName, lobCols[i].trim(), indexLocation, forDomainProperty, stmtList);
                        }
                    }
                }
                
            }
            
            // DB2 
            // For queues, set cardinality to volatile table.
            alterTable(dbContext, tableDef, tableName, stmtList);
            
            // Sequence support
            createTableSequence(dbContext, tableDef, tableName, stmtList);
            
            if (executeStatements)
            {
                // Iterate through and execute all of the create table statements.
                Iterator iter = stmtList.getStatements().iterator();
                while (iter.hasNext())
                {
                    DBStatementBase statement = (DBStatementBase)iter.next();
                    try
                    {
                        statement.execute();
                    }
                    catch (EngineRuntimeException ere)
                    {
                        if (ere.getExceptionCode().equals(ExceptionCode.DB_INVALID_STATEMENT) && dbContext.getDBType().equals(DatabaseType.DB2))
                        {
                            // For DB2 9.5 LOB Inlining is not supported; such failures are logged and ignored.
                            String stmtSQL = statement.getSQL();
                            // Only a DB2 DB_INVALID_STATEMENT whose SQL contains "SET INLINE
                            // LENGTH" after the first character is logged and skipped. That text
                            // comes from the thumbnail ALTER in alterTable. Any other failure is
                            // rethrown. The finally block still closes the statement on continue.
                            if (stmtSQL.indexOf("SET INLINE LENGTH") > 0)
                            {
                                logger.warn("The following exception is due to using LOB Inlining on DB2 9.5 and will be ignored.  No inlining will be performed.", ere);
                                continue;
                            }
                        }
                        
                        throw ere;
                    }
                    finally
                    {
                        statement.close();
                    }
                }    
            }
        }
        finally
        {
            // A caller-supplied list is never closed here.
            if (executeStatements)
            {
                stmtList.close();
            }
        }
    }
    
    /**
     * Create the indices for a table
     * 
     * @param dbContext The Database context
     * @param tableDef The TableDef we're operating on
     * @param tableName The name of the table to create the index
     * @param indexLocation Index storage location
     * @param forceCaseInsensitiveSearch flag indicating case-insensitive indexing and searching has been turned on
     * @param stmtList Statement List to append index DDL to
     * @param forDomainProperty Flag indicating whether this is for domain properties
     * @param addedInRevision if not empty, create only the indexes added in this revision that do not exist yet
     * @param myLogger if not null, used to warn when index creation is skipped
     */
    public void createTableIndices(
        DBContext dbContext,
        TableDef tableDef,
        String tableName,
        String indexLocation,
        boolean forceCaseInsensitiveSearch,
        DBStatementList stmtList,
        boolean forDomainProperty,
        String addedInRevision,
        Logger myLogger)
    {
        // For tables of an abstract root type, access all index definitions
        // using the table id of the corresponding abstract table.
        Integer tableId = null;
        TableDef abstractParent = null;
        
        // Locate Abstract parent and table id
        Id abstractClassId = abstractRootTypeMap.get(PropConstraintsConsts.convertConstant(tableDef.getTableType()));
        // Tables whose type is an abstract root type (5 to 8) take their index definitions from
        // the matching abstract "*" table. The lookup key below then becomes that table's id
        // instead of the concrete table's id.
        if (abstractClassId != null)
        {
            abstractParent = locateTableDef(abstractClassId);
        }
        
        if (abstractParent != null)
        {
            tableId = abstractParent.getId();
        }
        else
        {
            tableId = tableDef.getId();
        }
        
        List listIndices = (List)mapTableIndexDataList.get(tableId);
        if (listIndices == null || listIndices.isEmpty())
            return;
        
        // Access cached setting to determine if Case Insensitive Indexes are supported.
        boolean dbSupportsCII = false;
        
        if (!forDomainProperty)	//if it is for domain property, we just use binary or unique_id indexes
            dbSupportsCII = dbContext.getSupportsCaseInsensitiveIndexes();
        
        // Iterate through all indexes associated with this table id.
        Iterator iter = listIndices.iterator();
        while (iter.hasNext())
        {
            StringBuffer sql = new StringBuffer(512);
            IndexData indexData = (IndexData)iter.next();
            IndexDefinition def = indexData.getDefinition();
            
            // Indexes inherited from an abstract table get the index id in the prefix, and the
            // table name loses any "UT_" prefix. Indexes of concrete tables get the id as the
            // suffix. For index id 3, UT_Doc is passed as ("I3_", "Doc", "") and a concrete table
            // T as ("I_", "T", "3").
            String indexName;
            
            //build index name
            if (abstractParent != null)
            {
                //Compose an index name for * tables from default prefix,
                //table symbolic name, and Index Id.
                indexName = dbContext.getIndexName("I"+Integer.toString(def.getId())+"_",
                    getSymbolicName(tableName), "");
            }else{
                indexName = dbContext.getIndexName("I_", tableName, Integer.toString(def.getId()));
            }

            //when a revision is given, create only the indexes added in that revision
            //that do not exist in the db yet
            if (addedInRevision != null && addedInRevision.trim().length() != 0 
                && (!addedInRevision.equalsIgnoreCase(def.getInRevision()) || existsIndex(dbContext, tableName, indexName) ) )
            {
                // Because of short-circuiting, existsIndex queries the database only for indexes
                // whose in-revision matches the requested revision. A null or blank revision skips
                // this filter, and every index is generated.
                continue;
            }
            
            //determine if it is clustered & list of columns in index
            Boolean isClustered = def.getClustered();
            List listEntries = indexData.getEntries();
            
            sql.append("CREATE ");
            
            //add unique keyword if it is unique
            Boolean isUnique = def.getUnique();
            // A null unique flag counts as non-unique. A null clustered flag counts as
            // non-clustered.
            if (null != isUnique && true == isUnique.booleanValue())
            {
                sql.append("UNIQUE ");
            }
            
            // On SQL Server use the keyword "CLUSTERED" to create a clustered index.
            if (dbContext.getDBType().equals(DatabaseType.MSSQL) && null != isClustered &&
                true == isClustered.booleanValue())
            {
                sql.append("CLUSTERED ");
            }
            
            sql.append("INDEX ");
            //Oracle and DB2 get the qualified index name,
            //any other DB just the plain name.
            if (DatabaseType.ORACLE.equals(dbContext.getDBType()) ||
                DatabaseType.DB2.equals(dbContext.getDBType()))
            {
                sql.append(dbContext.getQualifiedDBObjectName(indexName));
            }
            else
            {
                sql.append(indexName);
            }

            sql.append(" ON ");
            sql.append(dbContext.getQualifiedDBObjectName(tableName));
            sql.append(" (");

            // Iterate through all of the columns that make up this index adding them to the create index DDL statement.
            int numEntries = 0;
            // Get column name from column id cache. Remember to add space around ','
            for (int index = 0; index < listEntries.size(); index++)
            {
                IndexEntry entry = (IndexEntry)listEntries.get(index);
                Object colName = mapColIdName.get(entry.getColumnId());
                if (colName == null)
                {
                    break;
                }
                
                // LOWER() is applied only when case-insensitive search is forced, the database
                // supports it, the call is not for a domain property, and the column is a non-long
                // string column.
                if (forceCaseInsensitiveSearch && dbSupportsCII && setColIdStrings.contains(entry.getColumnId()))
                {
                    sql.append("LOWER(");
                    sql.append(colName);
                    // DB2 z/OS needs the locale argument inside LOWER().
                    if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
                    {
                        sql.append(",");
                        sql.append(DBStatementAlter.caseInsensitiveIndexLocaleParam);
                    }
                    sql.append(")");
                }
                else
                {
                    sql.append(colName);
                }
                
                if (entry.getDescending() == true)
                    sql.append(" DESC");

                if (index < listEntries.size()-1)
                    sql.append(", ");
                
                numEntries++;
            }       
            // If at least one column was added to the index, then add it to the create DDL list.
            if (numEntries != 0)
            {
                sql.append(") ");
                
                // DB2 specific syntax that creates the index clustered.
                if (dbContext.getDBType().equals(DatabaseType.DB2) &&
                    null != isClustered &&
                    true == isClustered.booleanValue())
                {
                    sql.append(" CLUSTER ");
                }

                // The last argument is true only for non-clustered indexes.
                sql.append(dbContext.getIndexLocationClause(indexLocation, false, false, 
                    (null == isClustered) || (false == isClustered.booleanValue())));
                
                boolean toCreateIndex = true;
                
                // This guard applies only to the IndexRequests table during the "18.1" revision
                // step. On a large table the index is not queued at all, and its full DDL is put
                // into the warning so it can be run by hand.
                if ("IndexRequests".equalsIgnoreCase(tableName) && "18.1".equals(addedInRevision))
                {
                    //check table size before creating
                    String columnToCount = "seqnum_identity"; 
                    // These are config overrides. The defaults are 500000 rows and a 30-second
                    // timeout for the count query on seqnum_identity.
                    long minRowCount = ConfigValueLookup.getValueAsLong(
                        "com.fentanix.engine.upgrade.IndexRequests.RowCountLimit", 500000L);
                    int selectCountTimeout = ConfigValueLookup.getValueAsInt(
                        "com.fentanix.engine.upgrade.IndexRequests.SelectCountTimeout", 30); //seconds
                    if (UpgradeDb.tooManyRows(tableName, columnToCount, minRowCount, 
                        selectCountTimeout, dbContext, myLogger))
                    {
                        toCreateIndex = false;
                        // When no logger is passed, a skipped index leaves no trace.
                        if (myLogger != null)
                            myLogger.warn("There are more than " + minRowCount + " rows in the IndexRequests table."
                                + " Some index creation has been skipped." 
                                +" You need to run the sql statement to create the index MANUALLY after upgrade and prior to production: "
                                + sql.toString());        
                    }               
                }
                
                if (toCreateIndex)
                {
                    DBStatement stmt = stmtList.createDDLStatement();
                    stmt.addSQL(sql.toString());
                }
            }
        }   
    }
    
    private void createTableSequence(
        DBContext dbContext,
        TableDef tableDef,
        String tableName,
        DBStatementList stmtList)
    {
        // Only a TableDef that is itself abstract (name starting with "*") and has table type 7
        // gets a sequence. This happens when createTable is called with an explicit name for such
        // a definition. SQL Server gets no sequence.
        if (isAbstractSequential(tableDef))
        {
            if (!dbContext.getDBType().equals(DatabaseType.MSSQL))
            {
                String sequenceName = getSequenceName(tableName);
                DBStatement stmt = stmtList.createDDLStatement();
                // The database type values are 2 for Oracle and 3 for DB2. Any other
                // non-SQL-Server type throws PERSIST_UNSUPPORTED_DATABASE.
                switch (dbContext.getDBType().getValue())
                {
                case 2: // Oracle
                    {
                        stmt.addSQL("CREATE SEQUENCE "+stmt.getQualifiedDBObjectName(sequenceName)+
                                    " INCREMENT BY 1 START WITH 1 "+
                                    "NOMAXVALUE NOCYCLE CACHE 1000 ORDER");
                    }
                    break;
                    
                case 3: // DB2
                    {
                        stmt.addSQL("CREATE SEQUENCE "+stmt.getQualifiedDBObjectName(sequenceName)+
                                    " AS BIGINT START WITH 1 INCREMENT "+
                                    "BY 1 NO MAXVALUE NO CYCLE CACHE 1000 ORDER");
                    }
                    break;
                    
                default:
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_DATABASE, Integer.valueOf(dbContext.getDBType().getValue()));
                }
            }
        }
    }

    public static String getSequenceName(String tableName)
    {
        // For example, "UT_Order" gives "US_Order", and "Order" gives "US_Order".
        return "US_"+getSymbolicName(tableName);
    }

    private static String getSymbolicName(String tableName)
    {
        // Only an exact "UT_" prefix is removed. "UT_Doc" gives "Doc", and "ut_Doc" is returned
        // unchanged.
        if (tableName.startsWith("UT_"))
        {
            return tableName.substring(3);    
        }
        else
        {
            return tableName;
        }
    }

    /**
     * @return Returns the metadataRevision.
     */
    public String getMetadataRevision()
    {
        return metadataRevision;
    }

    /**
     * @return Returns the tableDefs.
     */
    public List getTableDefs()
    {
        return tableDefs;
    }
    /**
     * @return Returns the columnDefs.
     */
    public List[] getColumnDefs()
    {
        return columnDefs;
    }
    
    /**
     * @return Returns the IndexData list for the specific table.
     */
    public List<IndexData> getTableIndexData(int tableId)
    {
        return (List<IndexData>)mapTableIndexDataList.get(tableId);
    }
    
    
    /**
     * @return Returns the classDefs.
     */
    public List getClassDefs()
    {
        return classDefs;
    }
    /**
     * @return Returns the propertyTemplates.
     */
    public List getPropertyTemplates()
    {
        return propertyTemplates;
    }
    
    /**
     * @return Returns Set of ids of long columns 
     */
    public Set getLongColumnsSet()
    {
        return setLongColumns;
    }
    
    /**
     * @return Returns the initialSecurity.
     */
    public InitialSecurity getInitialSecurity()
    {
        // The InitialSecurity instance is created on first use and reused after that.
        if (initialSecurity == null)
        {
            initialSecurity = new InitialSecurity();
        }
        return initialSecurity;
    }


    public static boolean isAbstractTable(TableDef tableDef)
    {
        // Abstract tables are recognised by name only: a leading "*".
        return tableDef.getName().startsWith("*");
    }
    
    public static boolean isAbstractTable(int tableType)
    {
        // Table types 5 to 8 are the abstract root types; see abstractRootTypeMap.
        return abstractRootTypeMap.containsKey(tableType);
    }

    public static boolean isAbstractSequential(TableDef tableDef)
    {
        if (isAbstractTable(tableDef))
        {
            int tableType = PropConstraintsConsts.convertConstant(tableDef.getTableType());
            // Type 7 maps to the abstract sequential class in abstractRootTypeMap.
            return (tableType == 7);
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isAbstractClass(Id classId)
    {
        return abstractRootTableMap.containsKey(classId);
    }

    public TableDef locateTableDef(Id abstractClassId)
    {
        // A class id that is not an abstract root gives a null define name. No TableDef matches
        // it, so the result is null.
        String defineName = abstractRootTableMap.get(abstractClassId);

        List tableDefs = getTableDefs();

        for (int i = 0; i < tableDefs.size(); i++)
        {
            TableDef tableDef = (TableDef)tableDefs.get(i);
            if (tableDef.getDefineName().equals(defineName))
            {
               return tableDef;
            }
        }

        return null;
    }
    
    public MetaClass locateClassDef(Id abstractId)
    {
        MetaClass mc = null;
        Iterator iter = getClassDefs().iterator();
        while (iter.hasNext())
        {
            mc = (MetaClass)iter.next();
            String classId = mc.getClassGuid();
            if (abstractId.equals(new Id(classId)))
            {
                break;
            }
        }
        return mc;
    }
    
    /*
     * Check whether the named index exists on the table.
     */
    public boolean existsIndex(DBContext dbContext, String tableName, String indexName)
    {
        return dbContext.indexExists(tableName, indexName); 
    }
    
    private void alterTable(
        DBContext dbContext,
        TableDef tableDef,
        String tableName,
        DBStatementList stmtList)
    {
        // DB2 
        // For queues, set cardinality to volatile table.
        if (dbContext.getDBType().equals(DatabaseType.DB2))
        {
            // A null queue flag counts as not a queue.
            Boolean isQueue = tableDef.getIsQueue();
            if (isQueue != null && isQueue.booleanValue())
            {
                DBStatement stmt = stmtList.createDDLStatement();
                stmt.addSQL("ALTER TABLE " + stmt.getQualifiedDBObjectName(tableName) + " VOLATILE CARDINALITY");
            }
            
            //Add DB2 LUW specific syntax to increase image inline length to 16388 bytes for thumbnail image field
            if (dbContext.getDBModel().equals(DatabaseModel.DB2LUW))
            {
                // This matches "thumbnail" exactly or any qualified name ending in ".thumbnail",
                // ignoring case. A failure of this ALTER on DB2 is tolerated in createTable.
                if (tableName.toLowerCase().equalsIgnoreCase("thumbnail") || tableName.toLowerCase().endsWith(".thumbnail"))
                {
                    DBStatement stmt = stmtList.createDDLStatement();
                    stmt.addSQL("ALTER TABLE " + stmt.getQualifiedDBObjectName(tableName) 
                        + " ALTER image SET INLINE LENGTH 16388");
                }
            }
        }
    }
    
    public String getColumnDefCreateString(String tableName, ColumnDef columnDef, DBContext dbContext)
    {
        return getColumnDefCreateString(tableName, columnDef, dbContext, null, null);
    }

    /**
     * Get the create table column string for a normal or user-defined column.
     * 
     * @return the column definition for a CREATE TABLE statement
     */
    public String getColumnDefCreateString(String tableName, ColumnDef columnDef, DBContext dbContext, String indexLocation, DBResult userColumn)
    {
        // The following fields will be used for either a regular or user-defined column.
        int dataType = 0;
        int columnSize = 0;
        String columnName;
        boolean allowsNull;
        boolean isPrimaryKey;
        
        // Determining data types and sizes.
        if (columnDef != null)
        {
            columnName = columnDef.getName();
            dataType = PropConstraintsConsts.convertConstant(columnDef.getDatatype());
            
            // A column without a size keeps columnSize 0.
            if (null != columnDef.getSize())
            columnSize = PropConstraintsConsts.convertConstant(columnDef.getSize());
            allowsNull = columnDef.getAllowsNull();
            isPrimaryKey = columnDef.getPrimaryKey();
        }
        else
        {
            columnName = userColumn.getString("column_name");
            dataType = userColumn.getInt("column_datatype");
            columnSize = userColumn.getInt("column_size");
            allowsNull = userColumn.getBoolean("allows_null_bool");
            isPrimaryKey = false; //user-defined columns are never primary keys
        }
        
        // SQL Server: content.extension is given a negated column size
        if (dbContext.getDBType().equals(DatabaseType.MSSQL) && 
            tableName != null &&
            tableName.equalsIgnoreCase("content") && 
            columnName.equalsIgnoreCase("extension"))
        {
            // On SQL Server, content.extension gets a negated size. For example, 32 becomes -32
            // before it is passed to getFormatColumnType. The table and column names are matched
            // without regard to case.
            columnSize = -1 * columnSize;
        }
        
        StringBuffer sb = new StringBuffer(100);

        // Add the column name and formatted column type.
        sb.append(columnName);
        sb.append(" ");
        sb.append(dbContext.getFormatColumnType(
            dataType,
            columnSize));

        // If the column must contain a value append NOT NULL.
        if (allowsNull == false)
        {
            sb.append("NOT NULL ");
        }
       
        if (isPrimaryKey)
        {
            sb.append("PRIMARY KEY ");
            // Only ColumnDefs can be primary keys, and they must have a non-null clustered-primary
            // flag. The last argument is true for a non-clustered primary key.
            sb.append(dbContext.getIndexLocationClause(indexLocation, false, true, !columnDef.getClusteredPrimary().booleanValue()));
        }
            
        return sb.toString();
    }

    
    public Id getIdFromClassDef(String classDefName)
    {
        Iterator iter = classDefs.iterator();
        while (iter.hasNext())
        {
            MetaClass classDef = (MetaClass)iter.next();
            // The symbolic name is matched without regard to case. If nothing matches, the method
            // throws instead of returning null.
            if (classDefName.equalsIgnoreCase(classDef.getSymbolicName()))
            {
                return new Id(classDef.getClassGuid());
            }
        }
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_CLASS_DEFINITION_NOT_FOUND, new Object[] {classDefName});
    }
    
    /**
     * @param stmt the insert statement to add the security ids to
     * @param classSecurityName string id of PermissionSource = ClassSecurity
     */
    public void setClassSecurity(DBStatementInsert stmt, String classSecurityName)
    {
        // A null name adds no security columns. Otherwise the first character is an indicator and
        // is dropped before the ClassSecurity lookup.
        if (null != classSecurityName)
        {
            // Class security name is preceded by a one-character indicator.  We need to trim it off to grab the ClassSecurity type.
            ClassSecurity cs = ClassSecurity.getByName(classSecurityName.substring(1));
            stmt.addInsertValue("security_id", getInitialSecurity().
                getSecurityId(cs.getIndexPermission()));
            stmt.addInsertValue("default_instance_security_id", getInitialSecurity().
                getSecurityId(cs.getIndexDefaultInstance()));
        }
        
    }
    
    /**
     * @param cls MetaClass instance
     * @return ClassSecurity enum
     */
    public static ClassSecurity getClassSecurity(MetaClass cls)
    {
        // The class security string must be non-null and have an indicator character in front of
        // the name.
        return ClassSecurity.getByName(cls.getClassSecurity().substring(1));
    }
    
    public Id getTableId(Integer tableId)
    {
        Iterator iterTables = tableDefs.iterator();
        while (iterTables.hasNext())
        {
            TableDef tableDef = (TableDef) iterTables.next();
            if (tableId.intValue() == tableDef.getId())
                return new Id(tableDef.getGuid());
        }
        // An unknown table id gives Id.ZERO_ID, not null.
        return Id.ZERO_ID;
    }
    
    public TableDef getTableDef(Integer tableId)
    {
        Iterator iterTables = tableDefs.iterator();
        while (iterTables.hasNext())
        {
            TableDef tableDef = (TableDef) iterTables.next();
            if (tableId.intValue() == tableDef.getId())
                return tableDef;
        }
        // An unknown table id gives null.
        return null;
    }
    
    public TableDef getColumnTableDef(String columnGuid)
    {
        // This reads the column list from the metadata root on every call instead of from the
        // cached columnDefs.
        MetadataRoot metadata = ObjectStoreCache.getMDR();
        Iterator iterCols = metadata.getColumnDefs().getColumnDef().iterator();
        while (iterCols.hasNext())
        {
            ColumnDef cd = (ColumnDef) iterCols.next();
            if (cd.getId().equals(columnGuid))
            {
                return getTableDef(cd.getTableId());
            }
        }
        return null;
    }
    
    public Id getClassIdFromId(int classId)
    {
        Iterator iter = classDefs.iterator();
        while (iter.hasNext())
        {
            MetaClass classDef = (MetaClass) iter.next();
            if (classId == classDef.getId())
            {
                return new Id(classDef.getClassGuid());
            }
        }
        // An unknown class id throws instead of returning null.
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_CLASS_NOT_FOUND, new Object[] {Integer.valueOf(classId)});   
    }
    
    

    private static final String abstractPersistableDefineName = "fnTable_AbstractPersistable";
    private static final String abstractQueueEntryDefineName = "fnTable_AbstractQueueEntry";
    private static final String abstractSequentialDefineName = "fnTable_AbstractSequential";
    private static final String abstractSearchResultDefineName = "fnTable_AbstractSearchResult";

    /**
     * Abstract root class id to TableDef define name, used by locateTableDef. It has to cover the
     * same four classes as abstractRootTypeMap.
     */
    private static HashMap<Id, String> abstractRootTableMap = new HashMap<Id, String>();
    static
    {
        abstractRootTableMap.put(Constants.Class_CmAbstractPersistable, abstractPersistableDefineName);
        abstractRootTableMap.put(Constants.Class_CmAbstractQueueEntry, abstractQueueEntryDefineName);
        abstractRootTableMap.put(Constants.Class_CmAbstractSequential, abstractSequentialDefineName);
        abstractRootTableMap.put(Constants.Class_CmAbstractSearchResult, abstractSearchResultDefineName);
    }

    /** The metadataRevision. */
    private String metadataRevision;

    /** The list of table definitions. */
    private List tableDefs;

    /** The list of column definitions. */
    private List[] columnDefs;

    /** List of index data lists. */
    private Map mapTableIndexDataList;
    
    /** The mapColIdName. */
    private Map<String, String> mapColIdName;

    /** The set of string column id's */
    private Set<String> setColIdStrings;

    /** The list of classes. */
    private List classDefs;

    /** The list of property templates. */
    private List propertyTemplates;

    /** The set of long columns id's */
    private Set<String> setLongColumns;

    private Comparator propertyTemplateComparator = new PropertyTemplateComparator();
    private InitialSecurity initialSecurity = null;
    
    private static HashMap<Integer, Id> abstractRootTypeMap;
    static
    {
        abstractRootTypeMap = new HashMap<Integer, Id>();
        // Abstract root table type to class id. createTableIndices goes from here through
        // abstractRootTableMap to the abstract table's index definitions.
        abstractRootTypeMap.put(5, Constants.Class_CmAbstractPersistable);
        abstractRootTypeMap.put(6, Constants.Class_CmAbstractQueueEntry);
        abstractRootTypeMap.put(7, Constants.Class_CmAbstractSequential);
        abstractRootTypeMap.put(8, Constants.Class_CmAbstractSearchResult);
    }
    
    
    public TableMetadata()
    {
        // All caches are built from ObjectStoreCache's metadata root when the object is
        // constructed. Later changes to that root are not reflected.
        buildTableMetadata();
    }
    
    private static class ColumnDefComparator implements Comparator, Serializable
    {
        private static final long serialVersionUID = 345853603020216966L;

        public int compare(Object o1, Object o2)
        {
            ColumnDef c1 = (ColumnDef)o1;
            ColumnDef c2 = (ColumnDef)o2;
            // Columns within one table are ordered by sequence number, which sets column order in
            // CREATE TABLE and the ordinals in ColumnDefinition.
            return c1.getSequenceNumber().intValue() - c2.getSequenceNumber().intValue();
        }
    }
    
    public static class PropertyTemplateComparator implements Comparator, Serializable 
    {
        private static final long serialVersionUID = 346853603020216966L;

        public int compare(Object o1, Object o2)
        {
            MetaPropertyTemplate p1 = (MetaPropertyTemplate)o1;
            MetaPropertyTemplate p2 = (MetaPropertyTemplate)o2;
            // Ascending by template id, as the binary search in getPropertyTemplate requires.
            return p1.getId() - p2.getId();
        }
    }
    
    private void buildTableMetadata()
    {
        MetadataRoot metadata = ObjectStoreCache.getMDR();
        
        metadataRevision = metadata.getSchemaRevision();
        tableDefs = metadata.getTableDefs().getTableDef();
        classDefs = metadata.getClasses().getClassDef();
        
        // Iterate through all of the column definitions, adding them to an array based on the table id,
        // and adding the column id and name combination the id cache.
        TableDef tbLast = (TableDef)(tableDefs.get(tableDefs.size() -1));
        // The array is sized by the id of the last TableDef, and columns are stored at tableId-1.
        // Table ids must therefore start at 1, and the last entry in tableDefs must carry the
        // highest id. A column whose table id is larger than that falls outside the array. For
        // example, a last table id of 40 gives slots 0..39, and table 40 uses slot 39.
        columnDefs = new List[tbLast.getId()];
        
        for (int idx = 0; idx < columnDefs.length; idx++)
        {
            columnDefs[idx] = new ArrayList();
        }
        
        mapColIdName = new HashMap<String, String>();
        setColIdStrings = new HashSet<String>();
        setLongColumns = new HashSet<String>();
        
        Iterator iterCols = metadata.getColumnDefs().getColumnDef().iterator();
        while (iterCols.hasNext())
        {
            // Each column goes into the slot for its own table, at tableId-1. createTable,
            // createTableIndices and insertColumnDefinitions all read the same slot later, so this
            // indexing rule has to match theirs.
            ColumnDef cd = (ColumnDef)iterCols.next();
            
            // Add column to array by table id.
            columnDefs[cd.getTableId().intValue()-1].add(cd);
            
            // Add column id and column name combination to id cache.
            mapColIdName.put(cd.getId(), cd.getName());
            
            int datatype = PropConstraintsConsts.convertConstant(cd.getDatatype());
            // Only string columns are tracked.
            if (8 == datatype)
            {
                // A string column with no size counts as an ordinary string column.
                if (null != cd.getSize())
                {
                    int columnSize = PropConstraintsConsts.convertConstant(cd.getSize());
                    // A size of 1073741823 marks a long column. Long columns go only into
                    // setLongColumns, so they never get LOWER() indexes and never make an index
                    // case-insensitive.
                    if (1073741823 == columnSize)
                    {
                        setLongColumns.add(cd.getId());
                    }
                    else
                    {
                        setColIdStrings.add(cd.getId());
                    }
                }
                else
                setColIdStrings.add(cd.getId());
            }
                
        }

        // Order all column definitions by table id and sequence number.
        Comparator comparator = new ColumnDefComparator();
        for (int idx = 0; idx < columnDefs.length; idx++)
        {
            Collections.sort(columnDefs[idx], comparator);
        }
        
        // Order all property templates by id.
        propertyTemplates = metadata.getPropertyTemplates().getPropertyTemplate();
        
        // The sort by id is required by getPropertyTemplate's binary search.
        Collections.sort(propertyTemplates, propertyTemplateComparator);
        
        // Group together index definitions and entries by table
        List indexDefs = metadata.getIndexDefinitions().getDefinitions();
        Map mapIndexDefs = new HashMap();
        Iterator iterIndexDefs = indexDefs.iterator();
        while (iterIndexDefs.hasNext())
        {
            IndexDefinition idxDef = (IndexDefinition)iterIndexDefs.next();
            // Definitions are keyed by id so that each entry can find its definition below.
            mapIndexDefs.put(idxDef.getId(), idxDef);
        }
               
        // Cache the list index entries.
        mapTableIndexDataList = new HashMap<Integer, List<IndexData>>();
         
        List indexEntries = metadata.getIndexEntries().getEntries();
        Iterator iterEntries = indexEntries.iterator();
        while (iterEntries.hasNext())
        {
            IndexEntry entry = (IndexEntry) iterEntries.next();
            // Every index entry has to name a definition present in the metadata, because def is
            // used without a check.
            IndexDefinition def = (IndexDefinition)mapIndexDefs.get(entry.getIndexDefinitionId());
            Integer tableId = def.getTableId();
            List listIndexData = (List) mapTableIndexDataList.get(tableId);
            IndexData indexData = null;

            // Table already has custom index definitions.
            if (null != listIndexData)
            {
                Iterator iterList = listIndexData.iterator();
                while (iterList.hasNext())
                {
                    IndexData data = (IndexData)iterList.next();
                    // Entries that share a definition id are merged into one IndexData. The list
                    // keeps the order in which each definition was first seen.
                    if (data.getDefId() == def.getId())
                    {
                        indexData = data; 
                        break;
                    }                    
                }
                
                // Table does not have this index definition.
                if (null == indexData)
                {
                    indexData = new IndexData();
                    listIndexData.add(indexData);
                }
                
            }
            // Table has never had any custom indices.
            else
            {
                // Create list and add it to the map.
                indexData = new IndexData();
                listIndexData = new ArrayList<IndexData>();
                listIndexData.add(indexData);
                // Add list to table.
                mapTableIndexDataList.put(tableId, listIndexData);               
            }
            
            // addEntry keeps the entries sorted by ordinal. Setting the definition again for each
            // entry writes the same def.
            indexData.addEntry(entry);
            indexData.setDefinition(def);
        }
    }

    public static class IndexData
    {      
        private IndexDefinition indexDef;
        private List listEntries = new ArrayList();
        
        public void setDefinition(IndexDefinition def)
        {
            indexDef = def;
        }

        public IndexDefinition getDefinition()
        {
            return indexDef;
        }
        
        public int getDefId()
        {
            return indexDef.getId();
        }
        
        public List getEntries()
        {
            return listEntries;
        }

        public void addEntry(IndexEntry entry)
        {
            int index = 0;

            for (index = 0; index < listEntries.size(); index++)
            {
                IndexEntry existingEntry = (IndexEntry)listEntries.get(index);
                // Each new entry goes before the first existing entry whose ordinal is greater or
                // equal, which keeps the list in ascending ordinal order whatever the source
                // order. With ordinals [0, 2], adding 1 gives [0, 1, 2]. A duplicate ordinal lands
                // before the existing one.
                if (entry.getOrdinal() <= existingEntry.getOrdinal())
                {
                    break;
                }
            }
            
            listEntries.add(index, entry);
        }
    }
        

    public void processDefaultValue(DBStatementInsert stmt, int datatype, String defaultValue)
    {
        // The raw default is converted for the datatype before it is stored in the column for that
        // type.
        Object defaultValueObject = StaticMetadataLoader.processDefaultValue(datatype, defaultValue);
        
        switch (datatype)
        {
            case 8: // string
                stmt.addInsertValue("default_string", defaultValueObject);
                break;
                
            case 6: // int32
                stmt.addInsertValue("default_int32", defaultValueObject);
                break;
    
            case 2: // boolean
                stmt.addInsertValue("default_bool", defaultValueObject);
                break;
    
            case 4: // float64
                stmt.addInsertValue("default_float64", defaultValueObject);
                break;
                
            case 7: // object
                stmt.addInsertValue("required_class_id", defaultValueObject);                                
                break;
    
            default:
                // Unknown datatypes add no default value and are reported only in detail trace.
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Unrecognized datatype ("
                        +datatype
                        +") found processing default value!");
                }
                break;
        }    
    }
    
    public void processConstraintValue(DBStatementInsert stmt, int datatype, String constraint)
    {
        switch (datatype)
        {
            case 6: // int32
            {
                PropertyConstraint propConstraint = null;
                
                // If the constraint is referenced (prefixed with '&'), skip the first character
                // and look up the associated PropertyConstraint by name.
                if ('&' == constraint.charAt(0))
                    {
                    // The text after "&" names a PropertyConstraint. Only its non-null bounds are
                    // inserted.
                    String referencedConstraint = constraint.substring(1);
                    propConstraint = PropertyConstraint.getConstraint(referencedConstraint);
                    if (null != propConstraint.minValue)
                    {
                        stmt.addInsertValue("minimum_int32", propConstraint.minValue);
                    }
                    if (null != propConstraint.maxValue)
                    {
                        stmt.addInsertValue("maximum_int32", propConstraint.maxValue);
                    }
                }
                
                // An int32 constraint without the "&" prefix leaves propConstraint null and
                // throws.
                if (null == propConstraint)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_INTEGER_CONSTRAINT_NOT_FOUND, new Object[] {constraint});
                }
            }
                break;
    
            case 7: // object
            {
                Id reflectivePropId = null;
    
                // Object constraints must have the form "&name". The name is resolved to an id
                // through GUIDConstants, and a null result throws below.
                if ('&' == constraint.charAt(0))
                {
                    String referencedPropertyName = constraint.substring(1);
                    reflectivePropId = GUIDConstants.getNamedId(referencedPropertyName);
                    stmt.addInsertValue("reflective_prop_id", reflectivePropId);
                }
    
                if (null == reflectivePropId)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_OBJECT_CONSTRAINT_NOT_FOUND, new Object[] {constraint});
                }                                
            }
                break;
            
            case 8: // string
            {
                // String constraints are converted constants. A result of -1 means no match and
                // throws. Other datatypes insert nothing.
                int value = PropConstraintsConsts.convertConstant(constraint);
                if (-1 != value)
                {
                    stmt.addInsertValue("max_length", Integer.valueOf(value));            
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_STRING_CONSTRAINT_NOT_FOUND, new Object[] {constraint});            
                }
            }
                break;
        }
    }    
    
    
    /**
     * Returns desired substring of name for specified size.
     * 
     * @param name
     * @param size
     * @return String
     */
    public String getMaxString(String name, int size)
    {
        // A name as long as size or longer is cut to size characters. For example, ("ABCDEF", 4)
        // gives "ABCD".
        if (name.length() < size)
        {
            return name;
        }
        else
        {
            return name.substring(0, size);
        }
    } 
    
    // binary search 
    public MetaPropertyTemplate getPropertyTemplate(int id)
    {
        int low = 0;
        // This binary search depends on propertyTemplates being sorted by id, which
        // buildTableMetadata does. An id that is not present throws instead of returning null.
        int high = propertyTemplates.size() - 1;
        while (low <= high)
        {
            // (high + low) / 2 stays within int range here, because both values are list
            // positions.
            int mid = (high + low) / 2;
            MetaPropertyTemplate template = (MetaPropertyTemplate)propertyTemplates.get(mid);
            if (id == template.getId())
            {
                return template;
            }
            else if (id < template.getId())
            {
                high = mid - 1;
            }
            else
            {
                low = mid + 1;
            }
        }
        
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_PROPERTY_TEMPLATE_NOT_FOUND, new Object[] {Integer.valueOf(id)});
    }   
    
    
    /**
     * Insert the schema definitions, column definitions and index definitions records for all tables.
     * 
     * @param dbContext The database context
     * @param indexStorageLocation Index storage location
     * @param forceCaseInsensitiveSearch True if this ObjectStore is configured for case insensitive search and indexing
     */
    public void insertTableDefinitions(
        DBContext dbContext,
        String indexStorageLocation,
        boolean forceCaseInsensitiveSearch)
    {
        Iterator iterTables = getTableDefs().iterator();
        while (iterTables.hasNext())
        {
            TableDef tableDef = (TableDef)iterTables.next();
            
            // Abstract tables have no definition rows of their own. They are inserted only through
            // insertTableDefinition with an explicit name and security id.
            if (!isAbstractTable(tableDef))
            {
                insertTableDefinition(dbContext, tableDef, null, null, indexStorageLocation, forceCaseInsensitiveSearch);
            }
        }
    }

    /**
     * Insert the schema definition, column definitions and index definitions records for a table.
     * 
     * @param dbContext The database context
     * @param tableDef The tableDef instance to be inserted
     * @param tableName For abstract tables, the table name to use
     * @param securityId For abstract tables, the security id to use
     * @param indexStorageLocation Index storage location
     * @param forceCaseInsensitiveSearch True if this ObjectStore is configured for case insensitive search and indexing
     */
    public Id insertTableDefinition(
        DBContext dbContext,
        TableDef tableDef,
        String tableName,
        Id securityId,
        String indexStorageLocation,
        boolean forceCaseInsensitiveSearch)
    {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        
        Id tabId = new Id(tableDef.getGuid());
        String tabName = tableDef.getName();
        Id tabSecId = null;
        
        // An abstract definition gets a fresh GUID on each call, together with the caller's table
        // name and security id.
        if (isAbstractTable(tableDef))
        {
            // Abstract classes are not part of the metadata but are needed internally.  Generate
            // a new GUID, and use the table name and security id passed in.
            tabId = Id.createId();
            tabName = tableName;
            tabSecId = securityId;
        }
        else
        {
            // Concrete tables use InitialSecurity security id 2.
            tabSecId = getInitialSecurity().getSecurityId(2);
        }
        
        // The caller's short name is recorded as creator and modifier.
        String shortName = CallState.getCallContext().getSecurityContext().getShortName();
        // The check runs before any row is written, so a missing short name leaves no partial
        // records.
        if (shortName == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT, new Object[] {"user short name"}, ExceptionContext.SECURITY_BAD_DIRECTORY_CONFIG_VALUE, new Object[] {"DirectoryConfiguration.UserNameAttribute"});
        }
        
        DBStatementInsert stmt = new DBStatementInsert(dbContext);
        try
        {
            stmt.setTableName("TableDefinition");
            stmt.addInsertValue("object_id", tabId);
            stmt.addInsertValue("object_class_id", Constants.Class_TableDefinition);
            stmt.addInsertValue("security_id", tabSecId);
            stmt.addInsertValue("epoch_id", Integer.valueOf(0));
            stmt.addInsertValue("creator", shortName);
            stmt.addInsertValue("create_date", now);
            stmt.addInsertValue("modify_user", shortName);
            stmt.addInsertValue("modify_date", now);
            stmt.addInsertValue("table_name", tabName);
            stmt.addInsertValue("table_type", Integer.valueOf(PropConstraintsConsts.convertConstant(tableDef.getTableType())));
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
        
        // The TableDefinition row has to exist first. Column and index rows point to tabId as
        // parent_id. The -1 inserts every index.
        insertColumnDefinitions(dbContext, tabName, tabId, tableDef);
        insertIndexDefinitions(dbContext, tabName, tabId, tableDef, -1, indexStorageLocation, forceCaseInsensitiveSearch);
        
        return tabId;
    }
    
    
    /**
     * Insert the column definitions records for all columns of a table.
     * 
     * @param dbContext The database context
     * @param tabName The table name
     * @param tabId The table ID
     * @param tableDef the TableDef we're operating on
     */
    private void insertColumnDefinitions(
        DBContext dbContext,
        String tabName,
        Id tabId,
        TableDef tableDef)
    {
        int ordinal = 0;
        // The ordinals follow the sequence-number order set in buildTableMetadata, starting at 0.
        List colDefs = getColumnDefs()[tableDef.getId()-1];
        Iterator iterCols = colDefs.iterator();
        while (iterCols.hasNext())
        {
            ColumnDef colDef = (ColumnDef)iterCols.next();
            insertColumnDefinition(dbContext, tabName, tabId, tableDef, colDef, ordinal);
            ordinal++;
        }
    }
    
    /**
     * Insert a single column definition record.
     * 
     * @param dbContext The database context
     * @param tabName The table name
     * @param tabId The table ID
     * @param tableDef The TableDef we're operating on
     * @param colDef The ColumnDef to insert
     * @param ordinal The ordinal value to set for the column
     */
    private void insertColumnDefinition(
        DBContext dbContext,
        String tabName,
        Id tabId,
        TableDef tableDef,
        ColumnDef colDef,
        int ordinal)
    {
        Id colId = new Id(colDef.getId());
        
        // Abstract tables get a new column id on each call, so every concrete table built from one
        // has its own ColumnDefinition ids.
        if (isAbstractTable(tableDef))
        {
            // Abstract classes are not part of the metadata but are needed internally.  Generate
            // a new GUID.
            colId = Id.createId();
        }

        DBStatementInsert stmt = new DBStatementInsert(dbContext);
        try
        {
            stmt.setTableName("ColumnDefinition");
            stmt.addInsertValue("object_id", colId);
            stmt.addInsertValue("object_class_id", Constants.Class_ColumnDefinition);
            stmt.addInsertValue("parent_id", tabId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_ColumnDefinitions);
            stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
            stmt.addInsertValue("dbg_table_name", tabName);
            stmt.addInsertValue("column_name", colDef.getName());
            
            Integer dataType = PropConstraintsConsts.convertConstant(colDef.getDatatype());
            stmt.addInsertValue("allows_null_bool", colDef.getAllowsNull());
            int colSize = PropConstraintsConsts.convertConstant(colDef.getSize());

            // Mark the column user-indexable only if the database can index it.
            if (colDef.getAllowsUserIndex() && dbContext.isColumnIndexable(dataType, colSize))
                stmt.addInsertValue("allows_user_index", Integer.valueOf(1));
            else
                stmt.addInsertValue("allows_user_index", Integer.valueOf(0));
            
            // Rows written here are system-owned. createTable reads back only the rows with
            // is_system_owned = 0 as user-defined columns.
            stmt.addInsertValue("is_system_owned", Integer.valueOf(1));
            
            // prop_id is set to the same id as the column row.
            stmt.addInsertValue("prop_id", colId);

            // The pair datatype 21 with size -1 is recorded as datatype 1 with size 8. dataType
            // itself stays 21, so the string and datatype-1 size branches below are skipped for
            // it.
            if ((21 == dataType.intValue()) && (colSize == -1))
            {
                stmt.addInsertValue("column_datatype", Integer.valueOf(1));
                stmt.addInsertValue("column_size", Integer.valueOf(8));
            }
            else
            {
                stmt.addInsertValue("column_datatype", dataType);
            }
            
            if (8 == dataType.intValue())
            {
                // A string column with size 0 is recorded with the database's maximum varchar size
                // instead of 0.
                if (0 == colSize)
                {
                    colSize = dbContext.getMaxVarcharSize();
                }
                stmt.addInsertValue("column_size", Integer.valueOf(colSize));
            }
            else if (1 == dataType.intValue() && colSize > 0)
            {
                // Sizes above the DB2 and Oracle limits are left unset.
                if (dbContext.getDBType().equals(DatabaseType.DB2) && colSize > 32672)
                    colSize = 0;
                else if (dbContext.getDBType().equals(DatabaseType.ORACLE) && colSize >= 2000)
                    colSize = 0;

                if (colSize > 0)
                    stmt.addInsertValue("column_size", Integer.valueOf(colSize));
            }

            stmt.execute();
        }
        finally
        {
            stmt.close();
        }  
    }
        

    /**
     * Insert the index definitions records for all indices belonging to a table.
     * 
     * @param dbContext The database context
     * @param tableName The table name
     * @param tableId The table ID
     * @param tableDef The TableDef we're operating on
     * @param targetOrdinal The ordinal index to match. An index with this ordinal may or may not exist. -1 implies all indexes.
     * @param indexStorageLocation Index storage location
     * @param forceCaseInsensitiveSearch flag indicating case-insensitive indexing and searching has been turned on
     */
    public void insertIndexDefinitions(
        DBContext dbContext,
        String tableName,
        Id tableId,
        TableDef tableDef,
        int targetOrdinal,
        String indexStorageLocation,
        boolean forceCaseInsensitiveSearch)
    {
        List<IndexData> listIndices = getTableIndexData(tableDef.getId());
        if (listIndices == null || listIndices.isEmpty())
            return;
        
        // Access cached setting to determine if Case Insensitive Indexes are supported.
        boolean dbSupportsCII = dbContext.getSupportsCaseInsensitiveIndexes();
        
        int ordinal = 0;
        Iterator<IndexData> iter = listIndices.iterator();
        while (iter.hasNext())
        {
            IndexData indexData = iter.next();
        
            // ordinal counts every IndexData in list order, including those that are not inserted.
            // A targetOrdinal of 2 therefore inserts only the third index, with ordinal 2, and
            // returns.
            if (targetOrdinal == -1 || targetOrdinal == ordinal)
            {
                insertIndexDefinition(dbContext, tableName, tableId, indexData, ordinal, indexStorageLocation, forceCaseInsensitiveSearch, dbSupportsCII);
                
                if (targetOrdinal == ordinal)
                    return;
            }
            
            ordinal++;
        }
    }
    
    
    /**
     * Insert the index definition record and its indexed column records for one index.
     * 
     * @param dbContext The database context
     * @param tableName The table name
     * @param tableId The table ID
     * @param indexData The IndexData we're operating on
     * @param ordinal The ordinal value to set for the index entry
     * @param indexLocation Index storage location
     * @param forceCaseInsensitiveSearch flag indicating case-insensitive indexing and searching has been turned on
     * @param dbSupportsCII flag indicating the DB supports case-insensitive indexes
     */
    private void insertIndexDefinition(
        DBContext dbContext,
        String tableName,
        Id tableId,
        IndexData indexData,
        int ordinal,
        String indexLocation,
        boolean forceCaseInsensitiveSearch,
        boolean dbSupportsCII)
    {
        IndexDefinition indexDef = indexData.getDefinition();
        
        String indexName;
        // The default naming is "I_" plus the table name plus the index id.
        String prefix = "I_";
        String suffix = Integer.toString(indexDef.getId());
        // UT_ tables carry the index id in the prefix instead of the suffix.
        if (tableName.startsWith("UT_"))
        {
            prefix = "I" + Integer.toString(indexDef.getId()) + "_";
            suffix = "";
        }
        // Same naming scheme as createTableIndices. For id 3 on UT_Doc the arguments are ("I3_",
        // "Doc", ""), and on table T they are ("I_", "T", "3"). The duplicate check below only
        // works if both places produce the same name for a given index.
        indexName = dbContext.getIndexName(prefix, getSymbolicName(tableName), suffix);

        // Avoid duplicate index definition records by first checking if the index name already exists.
        DBInBindingList bindings = new DBInBindingList();
        bindings.add(indexName);
        // The existence check is by generated index name alone. Calling this again for an index
        // that is already recorded inserts nothing, which keeps repeated or partial runs from
        // adding duplicate rows.
        if (dbContext.checkExists(dbContext.getQualifiedDBObjectName("IndexDefinition"), "index_name = ?", bindings))
        return;
        
        DBStatementList stmtList = new DBStatementList(dbContext);
        try
        {
            DBStatementInsert stmt = new DBStatementInsert(dbContext);
            stmt.setTableName("IndexDefinition");
            
            Id indexDefId = Id.createId();
            stmt.addInsertValue("object_id", indexDefId);
            stmt.addInsertValue("object_class_id", Constants.Class_CmIndexDefinition);
            stmt.addInsertValue("parent_id", tableId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_IndexDefinitions);
            stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
            stmt.addInsertValue("index_name", indexName);
            stmt.addInsertValue("sys_owned_bool", Integer.valueOf(1));
            if (indexLocation != null)
                stmt.addInsertValue("storage_location", indexLocation);
            stmt.addInsertValue("unique_bool", indexDef.getUnique());
            // case_insensitive is set once the entries have been processed (below).
            
            stmtList.addStatement(stmt);
            
            // Index can only be for case insensitivity if any column being indexed is a string column
            boolean setCI = false;
            
            int numEntries = 0;
            
            List listEntries = indexData.getEntries();
            for (int index = 0; index < listEntries.size(); index++)
            {
                IndexEntry entry = (IndexEntry)listEntries.get(index);
                
                // If any entry's column id is missing from the id cache, the method returns before
                // execution. No IndexDefinition or IndexedColumn rows are written for that index,
                // and the finally block discards the queued statements.
                Object colName = mapColIdName.get(entry.getColumnId());
                if (colName == null)
                    return;
                
                if (!setCI && forceCaseInsensitiveSearch && dbSupportsCII && setColIdStrings.contains(entry.getColumnId()))
                {
                    // One string column is enough to mark the whole index case-insensitive, and
                    // only when case-insensitive search is forced and the database supports it.
                    setCI = true;
                }
                
                DBStatementInsert stmtCol = new DBStatementInsert(dbContext);
                stmtCol.setTableName("IndexedColumn");
                
                stmtCol.addInsertValue("object_id", Id.createId());
                stmtCol.addInsertValue("object_class_id", Constants.Class_CmIndexedColumn);
                stmtCol.addInsertValue("parent_id", indexDefId);
                stmtCol.addInsertValue("parent_prop_id", Constants.Prop_IndexedColumns);
                stmtCol.addInsertValue("ordinal", Integer.valueOf(index));
                stmtCol.addInsertValue("table_id", tableId);
                stmtCol.addInsertValue("column_name", colName);
                
                //sort_order: 1 = ascending, 2 = descending
                int sortOrder = 1;
                if (entry.getDescending())
                    sortOrder = 2;
                stmtCol.addInsertValue("sort_order", Integer.valueOf(sortOrder));
                
                stmtList.addStatement(stmtCol);
                
                numEntries++;
            }
            
            stmt.addInsertValue("case_insensitive", Boolean.valueOf(setCI));
            
            // The IndexDefinition insert was queued before the loop, and its case_insensitive
            // value was added only after every column had been seen. Nothing runs until this call,
            // so the queued insert picks up that late value. Execution order follows the list: the
            // definition row first, then its IndexedColumn rows.
            stmtList.executeAndCheckStatements();
        }
        finally
        {
            stmtList.close();
        }
    }
    
    
    /**
     * Increase by 1 the ordinal of the rows of the given table that belong to the given parent,
     * starting at the given ordinal.
     * 
     * @param dbContext The database context
     * @param tableId The parent id of the rows to update
     * @param tableName The table name
     * @param ordinal The starting ordinal
     */
    public void updateFollowingOrdinals(
        DBContext dbContext,
        Id tableId,
        String tableName,
        int ordinal)
    {
        DBStatementUpdate stmt = new DBStatementUpdate(dbContext);
        try
        {
            stmt.setTableName(tableName);
            // This opens a slot at the given ordinal. With sibling ordinals 0, 1, 2 and ordinal 1,
            // the rows become 0, 2, 3 and ordinal 1 is free. Only rows whose parent_id matches
            // tableId are moved.
            stmt.appendUpdateClause("ordinal = ordinal + 1");
            stmt.appendWhereClauseWithBinding("parent_id = ?", tableId); 
            stmt.appendWhereClauseWithBinding("ordinal >= ?", Integer.valueOf(ordinal)); 

            stmt.execute();
        }
        finally
        {
            stmt.close();
        }      
    }

} // end TableMetadata
