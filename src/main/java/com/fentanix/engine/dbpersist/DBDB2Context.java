package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.DBHandle;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.publish.PublishUtil;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilWS;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DB2 dialect of DBContext for both LUW and z/OS: DDL clauses, column types, catalog lookups,
 * error mapping and the XMLTABLE overflow joins. Instance fields cache data source properties per
 * context, while batchType and the extended-row-size map are static and shared by all instances in
 * the JVM.
 */
public class DBDB2Context extends DBContext 
{
    // Tag settings to allow overrides for default Tablespace & STOGROUP
    public static final String zOSDatabaseTag = "?zOSDatabaseName?";
    /**
     * These tags are written into generated DDL in place of real names.
     */
    public static final String zOSTablespaceTag = "?zOSDefaultTablespace?";
    public static final String zOSLOBTablespaceTag = "?LOBTablespaceNNNNNN?";
    public static final String zOSAuxTableTag = "?AuxTableNNNNNN?";
    public static final String zOSSTOGROUPTag = "?zOSDefaultSTOGROUP?";
    public static final String zOSSTOGROUPOptionsTag = "?zOSSTOGROUPOptions?";
    /**
     * These keys are data source property names read through getDataSourceProperty.
     */
    public static final String zOSDatabaseKey = "zOSDatabaseName";
    public static final String zOSSTOGROUPKey = "zOSDefaultSTOGROUP";
    public static final String zOSSTOGROUPOptionsKey = "zOSSTOGROUPOptions";

    // The batch type is static, so it is determined only once per JVM
    private static int batchType = -1;

    // DB2 z/OS specific data source properties
    private String zOSDatabaseName = null;
    /**
     * null means not yet looked up; "" means looked up and absent.
     */
    private String zOSDefaultSTOGROUP = null;
    private String zOSSTOGROUPOptions = null;
    /**
     * This flag is per context, so the missing-STOGROUP warning appears once per context, not once
     * per JVM.
     */
    private boolean zOSPropsChecked = false;
    /**
     * Stays null until getSupportsCaseInsensitiveIndexes first runs.
     */
    private Boolean db2SupportsCII = null;
    
    // DB2 table column size for NTEXT
    private static final int DB_NTEXT_SIZE_DB2 = 536870912;
    
    // DB2 database URL prefix/pattern
    private static final String urlPrefix = "jdbc:db2://";
    
    // Property to control whether extended row size is enabled by default on DB2
    protected static final boolean extendedRowSizeEnabled = 
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.enableExtendedRowSize", false);
    
    // Caches, per data source, whether extended row size support is enabled
    private static ConcurrentHashMap<String,Boolean> dataSourceToExtendedRowSupport = new ConcurrentHashMap <String,Boolean>(); 
    
    // "enableUseAndKeepUpdateLockClause" - i.e. if set to true, we'll include a "USE AND KEEP UPDATE LOCKS"
    //     clause on our FOR UPDATE statements when we're on a z/OS database.
    private static final boolean enableUseAndKeepUpdateLockClause = 
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.dbpersist.EnableUseAndKeepUpdateLockClause", true);
    
    // "ddlInLocalTransaction" - when set to true, DDL statements are to be performed
    //    in a local transaction
    private static final boolean ddlInLocalTransaction = 
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.ddlInLocalTransaction", true);
    
    // The following constants support generating the 'shared_props' XML document
    private static final String XML_PREAMBLE = "<p ver=\"1.0.0\">";
    /**
     * Together with XML_BEGIN and XML_VALUE, each entry is written as <column v="value"/>.
     */
    private static final String XML_TERMINATOR = "</p>";
    private static final String XML_BEGIN = "<";
    private static final String XML_END = "\"/>";
    private static final String XML_VALUE = " v=\"";
    // The escaped preamble is used where the clause is a replaceFirst() replacement, in which '$' must be escaped
    private static final String XMLTABLE_PREAMBLE1 = "XMLTABLE('$d/p' passing ";
    private static final String XMLTABLE_PREAMBLE1_ESC = "XMLTABLE('\\$d/p' passing ";
    private static final String XMLTABLE_PREAMBLE2 = "shared_propvals as \"d\" COLUMNS ";
    /**
     * Each column reads attribute v of the element named after it, matching getSharedColumnXML.
     */
    private static final String XMLTABLE_PATH_BEGIN = " PATH '";
    private static final String XMLTABLE_PATH_END = "/@v'";
    // Note that the ending of the clause does NOT have the alias name, so we need to patch it in ourselves
    private static final String XMLTABLE_END = ") ";
    
    /**
     * Constructor for DBContext classes.
     */
    protected DBDB2Context(DBHandle dbHandle, Id objectStoreId)
    {
        super(dbHandle, objectStoreId);
    }

    /*
     * Get the lock statement for this DBBase.
     */
    public String getUpdateLockClause()
    {
    	/*
    	 * On z/OS the USE AND KEEP UPDATE LOCKS clause keeps the update locks obtained by
    	 * the select until the end of the transaction.
    	 */
        if (this.getDBModel().equals(DatabaseModel.DB2zOS) && DBDB2Context.enableUseAndKeepUpdateLockClause)
        {
        	// WITH RS requests read-stability isolation for the select. The z/OS form also keeps
        	// the update locks until the transaction ends.
        	return " FOR UPDATE WITH RS USE AND KEEP UPDATE LOCKS";
        }

        // LUW, or z/OS with the property set to false, gets the plain read-stability form.
        return " for update with RS";
    }
    
    /**
     * Get an additional "keep" lock statement to be used in addition to (after the "for update with RS").
     * 
     * @return a "keep" lock to be used in addition to (after the "for update with RS")
     */
    public String getKeepUpdateLockClause()
    {
        // Unlike getUpdateLockClause, this ignores both the database model and the property.
        return " WITH RS USE AND KEEP UPDATE LOCKS";
    }
    
    /**
     * Returns the maximum varchar field size.
     */
    public int getMaxVarcharSize()
    {
        return 4000;
    }

    /**
     * Returns true if column modification is allowed.
     */
    public boolean getAllowsAlterColumn()
    {
        return true;
    }

    /**
     * Returns true if column deletion is allowed.
     * Note: not allowed for either DB2zOS or DB2LUW.
     */
    public boolean getAllowDeleteColumn()
    {
    	return false;
    }

    /**
     * Get the table location clause to be used in the CREATE TABLE statement.
     * Note that for DB2zOS, this is used for creating the table's tablespace.
     * 
     * @param tableLocation - the table location specified by the creator (LUW) or the
     *                        tablespace in the sub-database specified by the creator (z/OS)
     * @return the IN clause, or an empty string if tableLocation is null or empty
     */
    public String getTableLocationClause(String tableLocation)
    {
        String tabLoc = tableLocation;
        StringBuffer clause = new StringBuffer("");

        if (this.getDBModel().equals(DatabaseModel.DB2zOS))
        {
            // Cache the zOS Database Name
            if (zOSDatabaseName == null)
            {
                // Only a non-null value is cached; while the property is absent, the lookup
                // repeats on every call.
                zOSDatabaseName = getDataSourceProperty(zOSDatabaseKey);
            }

            // TableLocation string is a tablespace name, "?zOSDefaultTablespace?" for the
            //    default tablespace, or null to place the table in the database only
            
            if (tableLocation == null)
            {
                StringBuffer tmpStr = new StringBuffer();
                
                // Append "DATABASE <name>" to the string
                tmpStr.append("DATABASE ");
                tmpStr.append(this.zOSDatabaseName);
                
                tabLoc = tmpStr.toString();
            }
            else if (tableLocation.equals(zOSTablespaceTag))
            {
                // Default tablespace: use the database tag
                StringBuffer tmpStr = new StringBuffer();
                tmpStr.append("DATABASE ");
                // The tag stands in for the database name so it can be overridden, as the tag
                // constants allow.
                tmpStr.append(this.zOSDatabaseTag);
               
                tabLoc = tmpStr.toString();
            }
            else
            {
                // Explicit tablespace: "<database>.<tablespace>"
                StringBuffer tmpStr = new StringBuffer();
                tmpStr.append(this.zOSDatabaseName);
                // This warns at most once per context if no default STOGROUP is set; it does not
                // stop the clause being built.
                validateZOSProperties(tableLocation);
                tmpStr.append(".");

                // Append Tablespace                
                tmpStr.append(tableLocation);
               
                tabLoc = tmpStr.toString();
            }
        }

        // On LUW, tabLoc is tableLocation unchanged, so null or "" yields no IN clause. On z/OS,
        // "TS1" in database "DB1" gives "IN DB1.TS1 ", and null gives "IN DATABASE DB1 ".
        if (tabLoc != null && tabLoc.length() > 0)
        {
            clause.append("IN ");
            clause.append(tabLoc);
            clause.append(" ");
        }
        return clause.toString();
    }
    
    /**
     * Check to see if the Data Source property 'zOSDefaultSTOGROUP' is defined.
     * 
     * @return true if it has any value
     */
    private boolean isDefaultSTOGROUPDefined()
    {
        if (zOSDefaultSTOGROUP == null)
        {
            zOSDefaultSTOGROUP = getDataSourceProperty(zOSSTOGROUPKey);
            
            if (zOSDefaultSTOGROUP == null)
            {
                // An empty string marks "looked up, not set", so the property is read at most once
                // per context.
                zOSDefaultSTOGROUP = "";
            }
        }

        return (zOSDefaultSTOGROUP.length() > 0);
    }
     
    /**
     * Get the Data Source 'zOSDefaultSTOGROUP' property if defined.
     * 
     * @return zOSDefaultSTOGROUP if Data Source property is defined
     *             null if zOSDefaultSTOGROUP not defined
     */
    public String getZOSDefaultSTOGROUP()
    {
        if (isDefaultSTOGROUPDefined())
        {
            return zOSDefaultSTOGROUP;
        }
        
        return null;
    }
    
    /*
     * Warn (once) if the "zOSDefaultSTOGROUP" property has not been set, since it is only used on z/OS
     * and therefore hard to detect that it needs to be set
     */
    private void validateZOSProperties(String tablespaceName)
    {
        if (!zOSPropsChecked)
        {
            if (!isDefaultSTOGROUPDefined())
            {
                logger.warn("An operation is being performed against database '" + zOSDatabaseName + "' with " +
                            "an explicit tablespace name of '" + tablespaceName + "', yet the data source property " +
                            zOSSTOGROUPKey + " is currently null.  Set this property on data source '" + this.getJdbcName() +
                            "' or the DatabaseIndexStorageLocation property on the data source's corresponding " +
                            "ObjectStore (if appropriate) to ensure proper creation of database objects.");
            }
            
            zOSPropsChecked = true;
        }
    }
    
    /**
     * Get the Index location clause to be used in the CREATE INDEX or CREATE TABLE statements.
     * 
     * @param indexLocation the name of the location in which the index should be created
     * @param isTableStatement true if the index clause is for a CREATE TABLE statement
     * @param isPrimary true if the index will serve as the primary key
     * @param isNonClustered true if the index will be non-clustered
     * 
     * @return the index location clause, or a single space if none applies
     */
    public String getIndexLocationClause(String indexLocation, boolean isTableStatement, boolean isPrimary, boolean isNonClustered)
    {
        // The buffer starts with a space, so callers always get at least " " and the z/OS clause
        // begins with two spaces.
        StringBuffer clause = new StringBuffer(" ");

        // We only want to include the USING STOGROUP clause if we're NOT
        //    creating an inline index for CREATE TABLE, and it is NOT for a primary key index.
        if (this.getDBModel().equals(DatabaseModel.DB2zOS))
        {
            if (!(isTableStatement || isPrimary))
            {
	            String indexLoc = indexLocation;            // 'indexLocation' is a STOGROUP on z/OS
	
	            // This uses the same lookup and empty-string sentinel as isDefaultSTOGROUPDefined
	            // and shares the cached field.
	            if (zOSDefaultSTOGROUP == null)
	            {
	                zOSDefaultSTOGROUP = getDataSourceProperty(zOSSTOGROUPKey);
	                if (zOSDefaultSTOGROUP == null)
	                {
	                    zOSDefaultSTOGROUP = "";
	                }
	            }
	            if (zOSSTOGROUPOptions == null)
	            {
	                zOSSTOGROUPOptions = getDataSourceProperty(zOSSTOGROUPOptionsKey);
	                if (zOSSTOGROUPOptions == null)
	                {
	                    zOSSTOGROUPOptions = "";
	                }
	            }
	                    
	            // Only null falls back to the default; an empty indexLocation produces no USING
	            // clause at all.
	            if (indexLoc == null)
	            {
	                // Use the default STOGROUP value
	                indexLoc = zOSDefaultSTOGROUP;
	            }
	    
	            if (indexLoc.length() > 0)
	            {
		            clause.append(" USING STOGROUP");
		            clause.append(" ");
		            clause.append(indexLoc);
		            clause.append(" ");
		            
		            // With the STOGROUP tag, the options tag goes with it in place of the
		            // configured options: "  USING STOGROUP ?zOSDefaultSTOGROUP?
		            // ?zOSSTOGROUPOptions? ". An explicit "SG1" with options "PRIQTY 48" gives "
		            // USING STOGROUP SG1 PRIQTY 48 ".
		            if (indexLoc.equals(zOSSTOGROUPTag))
		            {
		                // Passing just the tag for the STOGROUP options
		                clause.append(zOSSTOGROUPOptionsTag);
		                clause.append(" ");
		            }
		            else
		            {
	                    if (zOSSTOGROUPOptions.length() > 0)
	                    {
			                // Append the configured STOGROUP options (USING STOGROUP <STOGROUP> <options>)
			                clause.append(zOSSTOGROUPOptions);
			                clause.append(" "); 
	                    }
		            }
	            }
            }
		}
		else if (indexLocation != null && indexLocation.length() > 0 && isTableStatement)
		{
	        // For DB2 LUW, add the INDEX IN clause only for CREATE TABLE statements
			clause.append("INDEX IN ");
			clause.append(indexLocation);
			clause.append(" ");
        }

        return clause.toString();
    }

    /**
     * Get the LOB location clause to be used in the CREATE TABLE statement.
     * 
     * @param lobLocation the name of the tablespace in which the LOB data should be stored
     * @param lobColumns the names of all the LOB columns in this table
     * 
     * @return the LONG IN clause, or an empty string if lobLocation is null or empty
     */
    public String getLOBLocationClause(String lobLocation, String lobColumns)
    {
        StringBuffer clause = new StringBuffer("");

        // We only want to include the LONG IN... clause for CREATE TABLE statements on LUW
        if (lobLocation != null && lobLocation.length() > 0 && this.getDBModel().equals(DatabaseModel.DB2LUW))
        {
			clause.append("LONG IN ");
			clause.append(lobLocation);
			clause.append(" ");
        }

        return clause.toString();
    }

    /*
     * Get the z/OS database name, or the database tag when used for a domain property.
     */
    private String getDatabaseName(boolean forDomainProperty)
    {
        if (zOSDatabaseName == null)
        {
            zOSDatabaseName = getDataSourceProperty(zOSDatabaseKey);
        }
        // The name is looked up even when the tag is returned, so the field is cached for later
        // callers.
        if (forDomainProperty)
        {
            return zOSDatabaseTag;
        }
        return zOSDatabaseName;
    }

    /*
     * Get the LOB statements to be used in the CREATE TABLE statement.
     * No LOB statements are generated for DB2.
     */
    public void getLOBStatements(String baseTable, String lobColumn, String indexLocation,
                                 boolean forDomainProperty, DBStatementList stmtList)
    {
        if (this.getDBModel().equals(DatabaseModel.DB2LUW))
        {
            return;
        }
    }

	/*
	 * Get the main table primary key index statement.
	 * No primary key index statement is generated for DB2.
	 */
	public void getPKIndexStatement(String indexLocation, String tableName, String pkColumn, DBStatementList stmtList)
	{
        if (this.getDBModel().equals(DatabaseModel.DB2LUW))
        {
            return;
        }
	}

	/*
     * @see com.fentanix.engine.dbpersist.DBContext#getFormatColumnType(int, int)
	 */
    public String getFormatColumnType(int dataType, int columnSize)
    {
    	return getFormatColumnType(dataType, columnSize, true);
    }
	
    /*
     * @see com.fentanix.engine.dbpersist.DBContext#getFormatColumnType(int, int, boolean)
	 */
    public String getFormatColumnType(int dataType, int columnSize, boolean unicodeChars)
    {
        StringBuffer sb = new StringBuffer(100);
        switch (dataType)
        {
            case DBStatementBase.DATATYPE_BINARY:
                // Binary data up to 32672 bytes is stored as VARCHAR..FOR BIT DATA, anything else as a BLOB
                if ((0 == columnSize) || (32672 < columnSize))
                {
                    sb.append("blob(1G) ");
                }
                else
                {
                    sb.append("varchar(");
                    sb.append(columnSize);
                    sb.append(") for bit data ");
                }
                break;

            case DBStatementBase.DATATYPE_BOOLEAN:
                sb.append("smallint ");
                break;

            case DBStatementBase.DATATYPE_DATETIME:
                sb.append("timestamp ");
                break;

            case DBStatementBase.DATATYPE_FLOAT64:
                sb.append("double ");
                break;

            case DBStatementBase.DATATYPE_ID:
                sb.append("varchar(16) for bit data ");
                break;

            case DBStatementBase.DATATYPE_INTEGER32:
                sb.append("integer ");
                break;
                
            case DBStatementBase.DATATYPE_OBJECT:     
                sb.append("varchar(16) for bit data ");
                break;

            case DBStatementBase.DATATYPE_CLASS:
                sb.append("varchar(16) for bit data ");
                break;

            case DBStatementBase.DATATYPE_INTEGER64:
                sb.append("bigint ");
                break;
                
            case DBStatementBase.DATATYPE_STRING:
            {
                // Graphic types are used for unicode characters
                String clob = "dbclob";
                String vchar = "vargraphic";
                if (!unicodeChars)
                { 
	                clob = "clob";
	                vchar = "varchar";
                }
	                    
                // Sizes above 536870912 are capped at 512M. Sizes 4001 to 536870912 become a LOB
                // of that exact size, 1 to 4000 a varying string, and 0 the 4000 maximum. E.g.
                // 5000 gives dbclob(5000) and 0 gives vargraphic(4000).
                if (columnSize > DBDB2Context.DB_NTEXT_SIZE_DB2)
                {
                    sb.append(clob + "(512M) ");
                }
                else if (columnSize > 4000)
                {
                    // Longer strings are stored as a LOB
                    sb.append(clob + "(");
                    sb.append(columnSize);
                    sb.append(") ");
                }
                else
                {
                    sb.append(vchar + "(");
                    sb.append((0 == columnSize) ? getMaxVarcharSize() : columnSize);
                    sb.append(") ");
                }
                break;
            }
                
            case DBStatementBase.DATATYPE_XML:
                sb.append("XML ");
                break;

            // Unmapped types yield an empty string, not an error.
            default:
                break;
        }
        return sb.toString();
    }
    
    /**
     *  Return true if the column requires Lob/DBLob tablespace storage
     *  
     *  @param dataType the data type of the column to be tested
     *  @param maxDataSize the length of the column to be tested
     *  
     *  @return true if the column requires Lob/DBLob tablespace storage
     */
    public boolean isLOBColumn(int dataType, int maxDataSize)
    {
        if (dataType == DBStatementBase.DATATYPE_BINARY)
        {
        	return (maxDataSize == 0 || maxDataSize > 32672);
        }
        else if (dataType == DBStatementBase.DATATYPE_STRING)
        {
        	// Size 0 is not a LOB here because getFormatColumnType gives it vargraphic(4000). The
        	// 4000 must match the threshold used there.
        	return (maxDataSize > 4000);
        }
        
        return false;
    }
    
    /**
     *  Return true if the column can be indexed
     *  
     *  @param dataType the data type of the column to be tested
     *  @param maxDataSize the length of the column to be tested
     *  
     *  @return true if the column can be indexed
     */
    public boolean isColumnIndexable(int dataType, int maxDataSize)
    {
    	return !isLOBColumn(dataType, maxDataSize);
    }

    /*
     * @see com.fentanix.engine.dbpersist.DBContext#indexExists(String, String)
     */
    public boolean indexExists(String tableName, String indexName)
    {
        boolean exists = false;
        DBStatement stmt = new DBStatement(this);

        try
        {
            String unqSchema = getUnquotedSchemaName();
        	String sqlIndexExists;
        	
	        if (this.getDBModel().equals(DatabaseModel.DB2LUW))
	        {
	            // Arguments are upper-cased before comparison, so lower-case input still matches
	            // catalog names stored in upper case.
	            sqlIndexExists = "SELECT indname FROM syscat.indexes WHERE indname = UPPER(?) AND tabname = UPPER(?)";
	            if (unqSchema != null)
	            {
	            	sqlIndexExists += " AND tabschema = UPPER(?)";
	            }
	        }
	        else
	        {
		        sqlIndexExists = "SELECT name FROM sysibm.sysindexes WHERE dbname = UPPER(?) AND name = UPPER(?) AND tbname = UPPER(?)";
		        if (unqSchema != null)
		        {
		        	sqlIndexExists += " AND tbcreator = UPPER(?)";
		        }
	            // On z/OS the database name is bound first, so bindings follow the placeholder
	            // order: dbname, name, tbname, then tbcreator.
	            stmt.addInBinding(this.getDatabaseName(false));
	        }
        	stmt.addSQL(sqlIndexExists);
        	stmt.addInBinding(indexName);
        	stmt.addInBinding(tableName);
            // The schema is bound last, matching the optional trailing condition added above.
            if (unqSchema != null)
            {
            	stmt.addInBinding(unqSchema);
            }
            DBResult dbResult = stmt.execute();
            // Only the presence of a row decides the result.
            if (dbResult.nextRow())
            {
            	dbResult.getString(0);
            	exists = true;
            }
            dbResult.close();
        }
        finally
        {
        	stmt.close();
        }
        
        return exists;
    }
    
    /**
     * Return whether or not the system supports case-insensitive indexes.
     */
    public boolean getSupportsCaseInsensitiveIndexes()
    {
    	// On DB2 LUW without extended row size enabled by property, support depends on
    	//   whether the 'extended_row_sz' configuration entry exists in SYSIBMADM.DBCFG.
        if (this.getDBModel().equals(DatabaseModel.DB2LUW) &&
            !extendedRowSizeEnabled && db2SupportsCII == null)
        {
	        DBInBindingList bindingList = new DBInBindingList();
	    	bindingList.add("extended_row_sz");
	        // Only the presence of the extended_row_sz entry counts here, not its value;
	        // determineExtendedRowSizeSupport reads the value.
	        boolean ciIndexesSupported = checkExistsQualified("SYSIBMADM.DBCFG", "NAME = ?", bindingList);
	    	db2SupportsCII = ciIndexesSupported;
        }
        
        // z/OS, or LUW with the JVM property set, is always treated as supporting them. The result
        // is cached per context.
        if (db2SupportsCII == null)
        {
            db2SupportsCII = true;
        }

        return db2SupportsCII;
    }
    
    /*
     * @see com.fentanix.engine.dbpersist.DBBase#setTextInRow(String, String)
     */
    public void setTextInRow(String table, String maxBytesInRow)
    {
        // Not applicable to DB2
    }
    
    /**
     * Throw a more specific exception based on the SQL error code.
     * Code is processed in priority order.
     */
    protected void throwEngineException(SQLException sqlExcept, String sqlStmt)
    {
        // A null statement becomes "", so the additional context and the text checks below never
        // see null.
        String sql = (sqlStmt != null)? sqlStmt : "";
        int errorCode = sqlExcept.getErrorCode();
        
        // Every path ends in a throw. A branch whose extra condition does not hold falls through
        // to the generic DB_ERROR at the end, which carries the error code and the driver message.
        if ((errorCode == -911) || (errorCode == -913))
        {
            // Deadlock or timeout
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.E_DEADLOCK_ERROR, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if ((errorCode == -601) || (errorCode == -803) || (errorCode == 605) || (errorCode == -612) || (errorCode == -623))
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_NOT_UNIQUE, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -670)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -954)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_OUT_OF_MEMORY, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -204)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_OBJECT_DOES_NOT_EXIST, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -206)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_COLUMN_DOES_NOT_EXIST, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        // DB2 sequence exhausted
        else if (errorCode == -359)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_SEQUENCE_EXHAUSTED, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if ((errorCode == -683) || (errorCode ==-190))
        {
            // Unlike the other mappings, this passes the statement text as the message argument
            // and adds no data source or object store context.
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_INVALID_STATEMENT,
                                             new Object[]{sql});
        }
        else if (errorCode == -4498)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_CONNECTION_REESTABLISHED, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -302)
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_QUERY_COLUMN_LENGTH_EXCEEDED,
                                             null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }
        else if (errorCode == -910)
        {
            // Unable to alter a column (z/OS)
            if (this.getDBModel().equals(DatabaseModel.DB2zOS) && sql.indexOf("ALTER ") >= 0)
            {
                throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_UNABLE_TO_ALTER_COLUMN, new Object[]{this.getDatabaseName(false)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                                 getAdditionalContext(this.getJdbcName(),
                                                                      this.getObjectStoreId(),
                                                                      sql));
            }
        }
        
        else if (errorCode == -4702 || errorCode == -4732)
        {
            // No tablespace versions available (z/OS)
            if (this.getDBModel().equals(DatabaseModel.DB2zOS))
            {
                throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_NO_TABLESPACE_VERSIONS, new Object[]{this.getDatabaseName(false)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                                 getAdditionalContext(this.getJdbcName(),
                                                                      this.getObjectStoreId(),
                                                                      sql));
            }
        }
        else if (errorCode == -109)
        {
            // INCLUDE clause not allowed when creating the index (z/OS)
            if (this.getDBModel().equals(DatabaseModel.DB2zOS))
            {
                // Only a -109 whose message mentions INCLUDE is mapped; other -109 errors fall
                // through to DB_ERROR.
                if (sqlExcept.getMessage().indexOf("INCLUDE") >= 0)
                {
                    throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_INVALID_INDEX_CREATION, null,
                                                     ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                                     getAdditionalContext(this.getJdbcName(),
                                                                          this.getObjectStoreId(),
                                                                          sql));
                }
            }
        }
        else if (errorCode == -350)
        {
            // DB can't support the column data type
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_COLUMN_DATATYPE_NOT_SUPPORTED, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                             getAdditionalContext(this.getJdbcName(),
                                                                  this.getObjectStoreId(),
                                                                  sql));
        }

        throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_ERROR,
                                         new Object[]{Integer.valueOf(errorCode),
                                                      sqlExcept.getMessage()},
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                         getAdditionalContext(this.getJdbcName(),
                                                              this.getObjectStoreId(),
                                                              sql));
    }

    /**
     * Return the DB2 index name limit (35 char).
     */
    protected int getMaxIndexLength()
    {
        // DB2
        return 35;
    }

    /**
     * Return whether DDL statements should be performed within a local transaction.
     *
     * @return true if DDL statements should be performed within a local transaction
     */
    public boolean ddlInLocalTransaction()
    {
        return ddlInLocalTransaction;
    }
    
    /**
     * Get the time span for the specific database model type, converting from the input base time unit of seconds.
     *
     * @param seconds time span, in seconds
     *
     * @return the 'time span' expression
     */
    public String getTimeSpan(long seconds)
    {
        // Returns a DB2 labeled duration, e.g. 30 gives "30 SECONDS", for adding to or subtracting
        // from a timestamp.
        return seconds + " SECONDS";
    }

    /**
     * Get the time span for the specific database model type, converting from the input base time unit of minutes.
     *
     * @param minutes time span, in minutes
     *
     * @return the 'time span' expression
     */
    public String getTimeSpanMinutes(long minutes)
    {
        return minutes + " MINUTES";
    }

    /**
     * Get the time span for the specific database model type, converting from the input base time unit of hours.
     *
     * @param hours time span, in hours
     *
     * @return the 'time span' expression
     */
    public String getTimeSpanHours(long hours)
    {
        return hours + " HOURS";
    }

    /**
     * Get the time span for the specific database model type, converting from the input base time unit of days.
     *
     * @param days time span, in days
     *
     * @return the 'time span' expression
     */
    public String getTimeSpanDays(long days)
    {
        return days + " DAYS";
    }

    /**
     * Get the "current date" function call for the specific database model type.
     */
    public String getCurrentDateFunction()
    {
        return "CURRENT TIMESTAMP";
    }

    /**
     * Get the "current UTC date" function call for the specific database model type.
     */
    public String getCurrentUTCDateFunction()
    {
        // Subtracting CURRENT TIMEZONE turns the server's local timestamp into UTC.
        return "(CURRENT TIMESTAMP - CURRENT TIMEZONE)";
    }

    /*
     * Get the JDBC batch processing model to be used for this data source.
     */
    public int getBatchType()
    {
        // batchType is static, so the first context to reach this point fixes it for every data
        // source in the JVM, including the model-dependent default from getDefaultBatchType.
        // Concurrent first calls may each run determineBatchType.
        if (batchType == -1)
        {
            // Determine it once, on first use
            batchType = determineBatchType("Daphne.DB2Batching");
        }

        return batchType;
    }
    
    /*
     * The default batch type is 0 on z/OS, otherwise the generic default.
     */
    protected int getDefaultBatchType()
    {
        // Because batchType is static, this z/OS default takes effect only if the first context to
        // call getBatchType is on z/OS.
        if (this.getDBModel().equals(DatabaseModel.DB2zOS))
        {
            return DBContext.DB_BATCHTYPE_NONE;
        }
        else
        {
            return super.getDefaultBatchType();
        }
    }

    /**
     * Get a literal string for the given GUID. This is how we will store a GUID in the database.
     *
     * @param id the GUID to convert to a literal string
     *
     * @return the hexadecimal literal string for the given GUID
     */
    public String getIdLiteral(Id id)
    {
         // DB2 supports a 'hexadecimal' string representation: x''<hex digits>''
        char buf[] = new char[37];
        // 37 characters = 'x', two quotes on each side, and 32 characters written by
        // getIdLiteralHelper between them. Every slot must be filled, since the whole buffer
        // becomes the String. The quotes are doubled, giving x''<hex>''.
        int index = 0;

        buf[index++] = 'x';
        buf[index++] = '\'';

        buf[index++] = '\'';

        index = getIdLiteralHelper(id, buf, index);

        buf[index++] = '\'';

        buf[index++] = '\'';

        return new String(buf);
    }

    /**
     * The size of the data type for NTEXT columns.
     *
     * @return the size of the data type for NTEXT columns
     */
    public int getNtextSize()
    {
        return DBDB2Context.DB_NTEXT_SIZE_DB2;
    }

    /**
     * Validate the given data source properties against database-model-specific requirements.
     *
     * @param dsProperties a list of (normalized) property name/value pairs associated with a data source
     *
     * @param message an output buffer into which to place descriptive information about one or more property
     *                settings that have been flagged as 'invalid'
     */
    protected void validateDataSource(ConcurrentHashMap<String, String> dsProperties, StringBuffer message, boolean isXA)
    {
        J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
        // These checks apply only on WebSphere; other servers go straight to the generic
        // validation.
        if (j2EEInstance instanceof J2EEServerUtilWS)
        {
            String intVal = dsProperties.get("webSphereDefaultIsolationLevel");
            if (intVal == null)
            {
                flagInvalidProperty(message, "webSphereDefaultIsolationLevel", "missing");
            }
            else if (!intVal.equals("2"))
            {
                flagInvalidProperty(message, "webSphereDefaultIsolationLevel", intVal);
            }

            intVal = dsProperties.get("resultSetHoldability");
            // For XA the holdability may be absent, but if set it must be "2". Non-XA requires "1"
            // and flags a missing value.
            if (isXA)
            {
                if ((intVal != null) && !intVal.equals("2"))
                {
                    flagInvalidProperty(message, "resultSetHoldability", intVal);
                }
            }
            else
            {
                if (intVal == null)
                {
                    flagInvalidProperty(message, "resultSetHoldability", "missing");
                }
                else if (!intVal.equals("1"))
                {
                    flagInvalidProperty(message, "resultSetHoldability", intVal);
                }
            }
        }

        // The generic checks run last and append to the same message.
        super.validateDataSource(dsProperties, message, isXA);
    }

    /**
     * Return a map of database parameters by parsing out important information from
     * the database URL.
     *
     * @param url The complete database URL (not property)
     * @param dbUser The database user
     *
     * @return a map of database parameters
     */
    protected HashMap<String, String> getDbParameters(String url, String dbUser)
    {
    	HashMap<String, String> dbParams = new HashMap<String, String>();
        if (!url.startsWith(urlPrefix))
        {
            // Print a warning instead of throwing an exception
            logger.warn("Database URL prefix for " +
                        "DB2" +
                        " is not expected!  URL=" + url +
                        ", expected prefix=" + urlPrefix + " - continuing...");
        }

        // DB2
        // jdbc:db2://host_name:port/database_name:currentSchemaName=schema;
        String[] colonParts = url.split(":");
        if (colonParts.length < 4)
        {
            throwConnectionParameterException(ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }
        // This drops the leading "//", so "//host1" becomes "host1".
        String dbServer = colonParts[2].substring(2);

        String[] slashParts = colonParts[3].split("/");
        if (slashParts.length < 2)
        {
            throwConnectionParameterException(ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }
        String dbPort = slashParts[0];
        String dbName = slashParts[1];
        String dbInstance = null;
        
        if (this.getDBModel().equals(DatabaseModel.DB2zOS))
        {
            dbInstance = dbName;
            // On z/OS the name in the URL is kept as dbInstance, and dbName comes from the
            // zOSDatabaseName data source property, looked up if not yet cached.
            dbName = this.getDatabaseName(false);
        }
        
        // split() and substring() never yield null, so on this path only a null zOSDatabaseName
        // can fail the check.
        if (dbServer == null || dbPort == null || dbName == null || (dbInstance == null && this.getDBModel().equals(DatabaseModel.DB2zOS)))
        {
            throwConnectionParameterException(ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }

        dbParams.put("dbUrl", url);
        dbParams.put("dbServer", dbServer);
        dbParams.put("dbPort", dbPort);
        dbParams.put("dbName", dbName);
        dbParams.put("dbInstance", dbInstance);
        dbParams.put("dbUser", dbUser);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Extracting database parameters from URL=" + url + " => server=" + dbServer + ", port=" + dbPort + ", dbName=" + dbName + ", instance=" + dbInstance + ", user=" + dbUser);
        }

        return dbParams;
    }

    /**
     * Get the database url from dbParams map
     *
     * @param dbParams A map containing useful database parameters
     */
    protected void getDbUrlFromProperty(HashMap dbParams)
    {
    	// jdbc:db2://host:port/database
        StringBuffer dbUrl = new StringBuffer(urlPrefix);
        dbUrl.append(dbParams.get("dbServer"));
        dbUrl.append(":");
        dbUrl.append(dbParams.get("dbPort"));
        dbUrl.append("/");

        if (this.getDBModel().equals(DatabaseModel.DB2zOS))
        {
            dbUrl.append(dbParams.get("dbInstance"));
        }
        else
        {
            dbUrl.append(dbParams.get("dbName"));
        }
        dbParams.put("dbUrl", dbUrl.toString());
    }


    /**
     * Get a string representation of an XML document that holds the column names and values
     * to be used in an XML table.
     * 
     * @param virtualColumns map of column names and values to be used in an XML table.
     *                       Null values are not added to the XML.
     * @return the XML document, or null if there are no columns
     */
    protected String getSharedColumnXML(HashMap<String, Object> virtualColumns)
    {
    	if (virtualColumns == null || virtualColumns.size() == 0)
    	{
    		return null;
    	}
        
        StringBuffer sharedXML = new StringBuffer();
        sharedXML.append(XML_PREAMBLE);
        
        Iterator<String> columns = virtualColumns.keySet().iterator();
        // Each non-null entry becomes an element named after the column with its value in
        // attribute v. For example {a=5} gives <p ver="1.0.0"><a v="5"/></p>, the p/<column>/@v
        // layout the XMLTABLE paths read. Element order follows HashMap iteration.
        while (columns.hasNext())
        {
            String column = columns.next();
            Object value = virtualColumns.get(column);            
            // If every value is null, the result is an empty <p> element, not null.
            if (value != null)
            {
	            sharedXML.append(XML_BEGIN);
	            sharedXML.append(column);
	            sharedXML.append(XML_VALUE);
	            // Only String values go through escapeXML. Other values are written in their
	            // string form, and column names are written as given.
	            if (value instanceof String)
	            {
	            	sharedXML.append(PublishUtil.escapeXML((String) value));
	            }
	            else
	            {
	            	sharedXML.append(value);
	            }
	            sharedXML.append(XML_END);
            }
        }
        sharedXML.append(XML_TERMINATOR);
        return sharedXML.toString(); 
    }   

	/**
	 * Appends the given FROM clause with references to XML tables
	 * @param xmlColumnsTableList the list of tables and columns that are updated with table overflow
	 * @param fromClause the FROM clause to be updated.
	 */
    protected String getBlobbedFromClause(HashMap<String, HashMap<String, PropertyInfo>> xmlColumnsTableList, String fromClause)
    {
    	Iterator<String> it = xmlColumnsTableList.keySet().iterator();
        while (it.hasNext())
        {
        	String blobbedTableName = it.next();
        	// Each table is spliced into the clause returned for the previous one, so later
        	// replacements see the XMLTABLE text already inserted. Table order follows HashMap
        	// iteration.
        	fromClause = updateBlobbedFromClause(blobbedTableName, xmlColumnsTableList, fromClause);
        }
        return fromClause;
    }
    
    /**
     * Generates an XML table construct.
     * To insert a column from an XML table, following is the format in DB2: <br>
     * select XT.* from vstest1 as XT, <br>
     * XMLTABLE('$d/p' passing vstest1.shared_props as "d" COLUMNS <br>
     * T_1.a integer path 'a/@v',<br>
     * T_2.b integer path 'b/@v',<br>
     * T_2.c varchar(30) path 'c/@v') as T_2 X where id = 1 <br> 
     * 
     * @param blobbedTableName			The name of the base table.
     * @param xmlColumnsTableList		The list of columns to be updated.
     * @param fromClause    			The from clause that needs to be updated.
     * @return fromClause				The updated from clause.
     */
    private String updateBlobbedFromClause(String blobbedTableName, HashMap<String, HashMap<String, PropertyInfo>> xmlColumnsTableList, String fromClause)
    {
    	// The table must appear in the from clause; otherwise a RuntimeException ends query
    	// generation.
    	int index = fromClause.indexOf(blobbedTableName);
	    if (index < 0)
	    {
	    	throw new RuntimeException("invalid from clause, table not found: " + blobbedTableName);
	    }
	    
	    HashMap<String, PropertyInfo> virtualColumns = xmlColumnsTableList.get(blobbedTableName);	    
	    // A table with no overflow columns leaves the from clause unchanged.
	    if (virtualColumns != null && virtualColumns.size() != 0)
	    {
	    	StringBuffer xmlTable  = new StringBuffer();
	    	// if the from clause holds more than the table name, the XML table is spliced in
	    	// with replaceFirst(), so the '$' of the preamble must be escaped
	    	boolean escPreamble1 = !fromClause.equals(blobbedTableName);  
	    	
	    	xmlTable.append(" LEFT OUTER JOIN ").append(escPreamble1 ? XMLTABLE_PREAMBLE1_ESC : XMLTABLE_PREAMBLE1);
	    	int counter = 0;
	    	Iterator<String> columns = virtualColumns.keySet().iterator();
	    	
	    	String tableAlias = null;
	    	String xmlTableAlias = null;
	    	
	    	// copying to the XMLTABLE clause
	    	while (columns.hasNext())
	    	{
	    		String column = columns.next();
	    		PropertyInfo pi = virtualColumns.get(column);
	    		
	    		// A property with no maximum length passes size 0, which getFormatColumnType
	    		// treats as its default; for type 8 that is vargraphic(4000).
	    		int columnSize = 0;
	            Number maxLength = pi.getMaximumLength();
	            if (maxLength != null)
	            {
	        		columnSize = maxLength.intValue();
	            }
	            
	    		index = column.indexOf(".");
	    		// The aliases come from the first column only and apply to the whole XMLTABLE. A
	    		// column "X2.a" gives tableNumStr "2", tableAlias "T2" and xmlTableAlias "X2". A
	    		// name without a dot, or one not starting with "X", leaves both aliases null.
	    		if (counter == 0)
	    		{
	    			// determining the 'T' and 'X' alias names if any
	    			if (index > 0)
	    			{
	    				String tableNumStr = null;
	    				if (column.startsWith("X"))
	    				{
	    					tableNumStr = column.substring("X".length(), index);	    					
	    					tableAlias = "T" + tableNumStr;
	    					xmlTableAlias = "X" + tableNumStr;
	    				}
	    			}
	    			
	    			if (tableAlias != null)
	    			{
	    				// With an alias, the document is read from "T2.shared_propvals" rather
	    				// than from the bare column name.
	    				xmlTable.append(tableAlias + ".");
	    			}
	    			xmlTable.append(XMLTABLE_PREAMBLE2);
	    			counter++;
	    		}
	    		
	    		if (index > 0)
	    		{
	    			// Strip the alias prefix: "X2.a" becomes "a", which names both the output
	    			// column and its path 'a/@v'.
	    			column = column.substring(index + 1, column.length());
	    		}
	    		
	    		// Unicode is always requested here, so type 8 maps to vargraphic or dbclob, never
	    		// varchar or clob.
	    		xmlTable.append(column).append(" ").append(getFormatColumnType(pi.getDataType(), columnSize, true));
	    		xmlTable.append(XMLTABLE_PATH_BEGIN).append(column).append(XMLTABLE_PATH_END);
	    		// The separator goes only between entries, so no comma precedes XMLTABLE_END.
	    		if (columns.hasNext())
	    		{
	    			xmlTable.append(", ");
	    		}
	    	}
	    	
	    	xmlTable.append(XMLTABLE_END);
	    	
	    	// the left outer join needs the table and aliases without a comma to separate table references
	    	if (tableAlias != null)
	    	{
	    		blobbedTableName += (" " + tableAlias);
	    	}
	    	if (xmlTableAlias != null)
	    	{
	    		xmlTable.append("AS " + xmlTableAlias);
	    	}
	    	
	    	// The join condition is always true. Each base row joins only the rows XMLTABLE
	    	// produces from its own shared_propvals, and LEFT OUTER keeps base rows whose document
	    	// yields none.
	    	xmlTable.append(" ON 1=1 ");
	    	// Example: for table "Docs" with one column "X2.a" of type 6, xml reads: Docs T2 LEFT
	    	// OUTER JOIN XMLTABLE('$d/p' passing T2.shared_propvals as "d" COLUMNS a integer  PATH
	    	// 'a/@v') AS X2 ON 1=1
	    	String xml = blobbedTableName + xmlTable.toString();
	    	
	    	if (escPreamble1)
	    	{
	    		// The pattern is the table name with the alias appended above, so it matches only
	    		// where the from clause already reads "<table> <alias>". replaceFirst() treats it
	    		// as a regular expression and treats xml as a replacement string, which is why the
	    		// preamble's '$' was escaped.
	    		fromClause = fromClause.replaceFirst(blobbedTableName, xml);
	    	}
	    	else
	    	{
	    		// When the from clause is exactly the table name, the whole clause is replaced
	    		// directly. No regular expression is involved, so the unescaped preamble is used.
	    		fromClause = xml;
	    	}
	    }
	    
	    return fromClause;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.dbpersist.DBBase#getSupportsVirtualColumns()
     */
    public boolean getSupportsVirtualColumns()
    {
    	return sharedPersistenceEnabled;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.dbpersist.DBBase#getSupportsTableOverflow()
     */
    public boolean getSupportsTableOverflow()
    {
    	boolean supportsOverflow = false;
    	if (verticalSlicingEnabled)
    	{
	    	// Table overflow is supported unless extended row size is known to be enabled
	    	Boolean hasExtendedRowSize = determineExtendedRowSizeSupport(this.getJdbcName());
	    	// Null (nothing cached, e.g. on z/OS) counts as no extended row size, so overflow
	    	// stays supported; only a cached TRUE turns it off.
	    	if (hasExtendedRowSize == null || !hasExtendedRowSize.booleanValue())
	    	{
	    		supportsOverflow = true;
	    	}
    	}
    	return supportsOverflow;
    }
        
    /* (non-Javadoc)
     * @see com.fentanix.engine.dbpersist.DBBase#isTableOverflowEnabled()
     */
    public boolean isTableOverflowEnabled()
    {
    	boolean osTableOverflowEnabled = false;

    	if (this.getSupportsTableOverflow())
    	{
	    	GCDObject osObj = GCDHelper.getObjectNoError(getObjectStoreId());
	    	// A missing object store GCD entry reads as disabled rather than failing.
	    	if (osObj != null)
	    	{
		    	osTableOverflowEnabled = osObj.getBooleanValue(GCDAttributeId.TABLE_OVERFLOW_ENABLED, 
		    	                                               0, false);
	    	}
    	}
    	
    	return osTableOverflowEnabled;
    }
    
    /**
     * Returns whether or not extended row size support is enabled for DB2 databases.
     * 
     * @param jdbcName (in) the JDBC name of the data source to be checked
     * 
     * @return true if and only if extended row size support is enabled for the DataSource.
     *         If the check fails, false is cached; if not performed on a DB2 LUW database
     *         and nothing is cached, the return result will be null.
     */
    private Boolean determineExtendedRowSizeSupport(String jdbcName)
    {
        if (this.getDBModel().equals(DatabaseModel.DB2LUW))
        {
            // The cache is static and keyed by JDBC name, so one answer serves every context for
            // that data source for the life of the JVM. containsKey and put are separate steps, so
            // concurrent first callers may each run the query.
            if (! DBDB2Context.dataSourceToExtendedRowSupport.containsKey(jdbcName))
            {
                // First check if extended row size table support should be enabled by
                //    default for this data source (based on JVM property)
                if (DBDB2Context.extendedRowSizeEnabled)
                {
                    DBDB2Context.dataSourceToExtendedRowSupport.put(jdbcName, Boolean.TRUE);
                    
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(
                            "DB2 DataSource '" + jdbcName + "' is enabled for extended row size via JVM property '" + 
                            "com.fentanix.engine.enableExtendedRowSize" + "'.");
                    }
                }
                else
                {
	                // Check the SYSIBMADM.DBCFG view to see if extended row size is enabled
	                Statement statement = null;
	                try
	                {
	                    statement = this.getDBConnection().createStatement();
	                    ResultSet rs = statement.executeQuery("SELECT VALUE FROM SYSIBMADM.DBCFG WHERE NAME = 'extended_row_sz'");
	                    if (rs.next())
	                    {
	                        String ersValue = rs.getString(1);
	                        
	                        if (logger.isDetailTraceEnabled())
	                        {
	                            logger.traceDetail("DB2 DataSource '" + jdbcName + "' has extended_row_sz value = '" + ersValue + "'");
	                        }
	
	                        // This is a case-insensitive prefix test, e.g. "ENABLE" gives true and
	                        // "DISABLE" gives false.
	                        DBDB2Context.dataSourceToExtendedRowSupport.put(jdbcName,
	                            (ersValue.toUpperCase().startsWith("EN")));
	                    }
	                    else
	                    {
	                        // No configuration entry found
	                        DBDB2Context.dataSourceToExtendedRowSupport.put(jdbcName, Boolean.FALSE);
	                    }
	                }
	                catch (Throwable t)
	                {
	                    // If we can't check, assume that extended row size is NOT SET and move on.
	                    DBDB2Context.dataSourceToExtendedRowSupport.put(jdbcName, Boolean.FALSE);
	                    // FALSE was cached above even on failure, so the query is not retried for
	                    // this data source while the JVM runs.
	                    if (logger.isDetailTraceEnabled())
	                    {
	                        logger.traceDetail("Could not determine if extended row size support was enabled on DB2 for DataSource '" +
	                            jdbcName + "'!  Error was: " + t.getMessage());
	                    }
	                }
	                finally
	                {
	                    if (null != statement)
	                    {
	                        try
	                        {
	                            // Closing the statement also closes its ResultSet, per JDBC.
	                            statement.close();
	                        }
	                        catch (SQLException se)
	                        {
	                            // The cache entry is already written at this point, so a close
	                            // failure still leaves an answer cached.
	                            throw new EngineRuntimeException(se, ExceptionCode.DB_BAD_DATABASE_VENDOR, null);
	                        }
	                    }
	                }
                }
            }
        }
        
        // Null when nothing was ever cached for this name, which is the usual case on z/OS.
        return DBDB2Context.dataSourceToExtendedRowSupport.get(jdbcName);
    }
}
