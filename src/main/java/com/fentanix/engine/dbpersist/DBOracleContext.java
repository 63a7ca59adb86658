package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.DBHandle;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Implements the DBContext SPI for Oracle databases.
 */
class DBOracleContext extends DBContext
{
  /**
   * Each character may take up to three bytes, so VARCHAR sizes are tripled into byte lengths;
   * 1333 * 3 = 3999 stays within Oracle's 4000-byte VARCHAR2 limit.
   */
  private static final int ORACLE_VARCHAR2_SCALE_FACTOR = 3;
  /**
   * -1 means not yet determined. getBatchType fills it on first use, and the value is shared by
   * every instance.
   */
  private static int batchType = -1;
  
  // Prefix formatting of a valid URL for Oracle
  private static final String urlPrefix = "jdbc:oracle:thin:@"; 

  protected DBOracleContext (DBHandle dbHandle, Id objectStoreId)
  {
    super (dbHandle, objectStoreId);
  }

  /** 
   *  Gets the string that should be postfixed onto a select statement to lock
   *  the rows returned.
   *  @return lock clause
   */
  @Override
  public String getUpdateLockClause()
  {
    return " for update";
  }

  /** 
   *  Gets the maximum size that can be specified for a VARCHAR column.
   *  @return the maximum size that can be specified for a VARCHAR column
   */
  @Override
  public int getMaxVarcharSize()
  {
    // Must match the 1333 threshold written into isLOBColumn, or a column could be typed clob
    // without being reported as a LOB.
    return 1333;
  }

  /** 
   * True if the database can alter a column definition.  Some databases
   * don't support this.
   * 
   * @return true if column definitions can be altered in the database
   */
  @Override
  public boolean getAllowsAlterColumn()
  {
    return true;
  }

  /** 
   * True if the database can delete a column definition.
   * 
   * @return true if column definitions can be deleted in the database
   */
  @Override
  public boolean getAllowDeleteColumn()
  {
    return false;
  }
  
  /** 
   *  Get a string that represents the JDBC corresponding datatype name.
   *  A valid column size must be provided for VARCHAR and VARBINARY column types.
   *  @return the physical database datatype for this abstract datatype
   */
  @Override
  public String getFormatColumnType(int dataType, int columnSize)
  { 
    return getFormatColumnType( dataType, columnSize, true);
  }

  /** 
   *  Get a string that represents the JDBC corresponding datatype name.
   *  A valid column size must be provided for VARCHAR and VARBINARY column types.
   *  @return the physical database datatype for this abstract datatype
   */
  @Override
  public String getFormatColumnType(int dataType, int columnSize, boolean unicodeChars )
  {
    // Each type name ends with a space so the caller can append constraints directly; an unlisted
    // dataType yields an empty string.
    StringBuffer sb = new StringBuffer(100);
    switch(dataType)
    {
      case DBStatementBase.DATATYPE_FLOAT64:
        sb.append("number ");
        break;

      case DBStatementBase.DATATYPE_BOOLEAN:
        sb.append("number(1) ");
        break;

      case DBStatementBase.DATATYPE_ID:
      case DBStatementBase.DATATYPE_OBJECT:
      case DBStatementBase.DATATYPE_CLASS:
        sb.append("raw(16) ");
        break;

      case DBStatementBase.DATATYPE_BINARY:
	      // A size of 0 or 2000 and above becomes a blob; isLOBColumn applies the same test and
	      // must be kept in step.
	      if (columnSize == 0 || columnSize >= 2000) {
            sb.append("blob ");
          } 
	      else {
            sb.append("raw(");
		    sb.append(columnSize); 
            sb.append(") ");
		  }
 
        break;
      
      case DBStatementBase.DATATYPE_STRING:
        // Sizes over the limit become clob. A size of 0 means unspecified and takes the maximum,
        // so 0 gives varchar2(3999) and 100 gives varchar2(300).
        if ( columnSize > getMaxVarcharSize() )
          sb.append("clob ");
        else
        {
          if ( columnSize == 0 )
            columnSize = getMaxVarcharSize();
          sb.append("varchar2(");
          sb.append(columnSize * ORACLE_VARCHAR2_SCALE_FACTOR); // Max byte length for CBE or UTF-8 encoding
          sb.append(") ");
        }
        
        break;

      case DBStatementBase.DATATYPE_DATETIME:
        sb.append("timestamp ");
        break;

      case DBStatementBase.DATATYPE_INTEGER64:
        sb.append("number(20) ");
        break;
        
      case DBStatementBase.DATATYPE_INTEGER32:
        sb.append("number(10) "); // unsigned int32
        break;
        
      default:
          ;
    }
    
    return sb.toString();
  }
  
  /** 
   * Return user-specified table location for CREATE TABLE statement.
   * @param tableLocation user-specified table location (i.e. tablespace)
   * @return user-specified table location as a statement clause
   */
  @Override
  public String getTableLocationClause( String tableLocation )
  {
    // set tablespace clause
    StringBuffer clause = new StringBuffer("");
    // A null or empty location yields an empty clause. The surrounding spaces let it be appended
    // directly to CREATE TABLE.
    if ( (tableLocation != null) && (tableLocation.length() > 0) )
    {
      clause.append(" TABLESPACE ");
      clause.append(tableLocation);
      clause.append(" ");
    }
    return clause.toString();
  }
  
  /** 
   * Return user-specified index location for CREATE INDEX statement.
   * @param indexLocation user-specified table location
   * @param isTableStatement true if deployment option is TABLELOCATION
   * @param isPrimary true if is for primary index
   * @param isNonClustered not used
   * @return user-specified index location as a statement clause
   */
  @Override
  public String getIndexLocationClause( String indexLocation, boolean isTableStatement, boolean isPrimary, boolean isNonClustered )
  {
    // set tablespace clause
    StringBuffer clause = new StringBuffer("");
    // Nothing is emitted when the location is null or empty, or when isTableStatement is true;
    // isNonClustered is ignored.
    if ( (indexLocation != null) && (indexLocation.length() > 0) && (isTableStatement == false) )
    {
      // For a primary key, the tablespace is attached to the constraint's index through USING
      // INDEX.
      if (isPrimary)
        clause.append("USING INDEX ");
      clause.append("TABLESPACE ");
      clause.append(indexLocation);
      clause.append(" ");
    }
    return clause.toString();
  }
  
  /** 
   * Return user-specified lob location for CREATE TABLE statement.
   * @param lobLocation lob location for Oracle database (i.e. tablespace)
   * @param lobColumns comma-delimited list of column(s) that contain LOBs
   * @return user-specified lob location as a statement clause
   */
  @Override
  public String getLOBLocationClause( String lobLocation, String lobColumns )
  {
    // set lob segment clause
    StringBuffer clause = new StringBuffer("");
    // Both a tablespace and a column list are required; if either is null or empty, the LOB
    // segments get no clause.
    if ( (lobLocation != null) && (lobLocation.length() > 0) && 
         (lobColumns != null) && (lobColumns.length() > 0) )           
    {
      clause.append(" LOB ( ");
      clause.append(lobColumns);
      clause.append(" ) STORE AS ( TABLESPACE ");
      clause.append(lobLocation);
      clause.append(" ) ");
    }
    return clause.toString();
  }
  
  /**
   * Return true if the column should be a LOB type in Oracle.
   * @param type the abstract storage type
   * @param length the column size
   * @return true for LOB columns, otherwise false
   */
  @Override
  public boolean isLOBColumn(int type, int length )
  {
    // These thresholds mirror getFormatColumnType. Type 1 is a LOB at size 0 or at 2000 and above,
    // and type 8 is a LOB above 1333.
    if (type == DBStatementBase.DATATYPE_BINARY )
      return  (length == 0 || length >= 2000);
    else 
     if (type == DBStatementBase.DATATYPE_STRING )
      return  (length > 1333); 
     else
      return false;
  }
    
  /**
   *  Return true if we can index this type of column in this type of database.
   *  @param type the abstract storage type
   *  @param length the column size
   *  @return true if its okay to index this type in this type of database 
   */
  @Override
  public boolean isColumnIndexable(int type, int length )
  {
    // LOB-typed columns cannot carry an ordinary index; ORA-02327 is the database error for that
    // case.
    if ( isLOBColumn(type, length ))
      return false;
    return true;
  }
  
   /** 
   * Confirm if an index exists based on its table name and index name.
   * 
   * @param tableName the table name
   * @param indexName the index name
   * @return boolean (index exists/does not exist)
   */
  @Override
  public boolean indexExists(String tableName, String indexName)
  {
    boolean exists = false;
    
    // set up to retrieve index
    DBStatement stmt = new DBStatement(this);
    try
    {
      String schemaName = getUnquotedSchemaName();
      
      // UPPER matches the uppercase form Oracle stores for unquoted identifiers in the data
      // dictionary.
      String sqlIndexExists = "SELECT index_name FROM all_indexes WHERE index_name = UPPER(?) AND table_name = UPPER(?)";
      // Without a schema name the owner is not filtered, so a matching index on any visible
      // owner's table counts.
      if (schemaName != null)
          sqlIndexExists += " AND table_owner = UPPER(?)";

      stmt.addSQL(sqlIndexExists);
      // Bindings must follow the placeholder order: index name, table name, then schema.
      stmt.addInBinding(indexName);
      stmt.addInBinding(tableName);
      if (schemaName != null)
          stmt.addInBinding(schemaName);
      DBResult dbResult = stmt.execute();
      if (dbResult.nextRow())
      {
        // Only the presence of a row matters; the value read is discarded.
        dbResult.getString(0);
        exists = true;
      }
      dbResult.close();
    }
    finally {
      // Runs even when the query throws, so the statement is always released.
      stmt.close();
    }
    
    return exists;
  } 
  
  /**
   *  Returns true if the database supports case insensitive indexes.
   *  @return true for Oracle
   */
  @Override
  public boolean getSupportsCaseInsensitiveIndexes()
  {
    return true;
  }
  
  /**
   * Set up a table to hold the text field inline. 
   *
   */
  @Override
  public void setTextInRow(String table, String maxBytesInRow)
  {
    
  }
  
  /** 
   * Translate the vendor exception into an Engine Runtime Exception for
   * this database type.
   * 
   * @param sqlExcept the vendor exception
   * @param sqlStmt the SQL statement that failed, may be null
   * @throws EngineRuntimeException
   */
  @Override
  protected void throwEngineException(SQLException sqlExcept, String sqlStmt )
  {   
    // A null statement is reported as an empty string in the exception context.
    String sql = (sqlStmt != null) 
      ? sqlStmt
      : "";
    ExceptionCode ec = null;
    int errorCode = sqlExcept.getErrorCode();
    switch ( errorCode )
    {
      case 955:	// ORA-00955: name is already used by an existing object
      case 1: // ORA-00001: unique constraint violated
      case 1408: // ORA-01408: such column list already indexed
      case 1430: // ORA-01430: column being added already exists in table
        ec = ExceptionCode.DB_NOT_UNIQUE;
        break;
        
      case 1426 : // ORA-01426: numeric overflow
        ec = ExceptionCode.E_BAD_VALUE;
        break;
        
      case 27103 :
      case 21501:   // ORA-21501: failed to allocate memory for extensible array
      case 6403:
      case 4031:    // ORA-04031: unable to allocate %s bytes of shared memory
      case 4030:    // ORA-04030: %s: unable to allocate %s bytes of memory
      case 2100:
      case 371:
      case 25:
        ec = ExceptionCode.E_HEAP_FAILURE;
        break;
        
      case 60:      // ORA-00060: Deadlock detected
      case 54:
      case 1575:    // ORA-01575: timeout waiting for space management resource
      case 2049:    // ORA-02049: timeout: distributed transaction waiting for lock
      case 104:     // ORA-00104: deadlock detected
      case 99:
        ec = ExceptionCode.E_DEADLOCK_ERROR;
        break;
        
      case 942:     // ORA-00942: table or view does not exist
        ec = ExceptionCode.DB_TABLE_DOES_NOT_EXIST;
        break;
        
      case 904:     // ORA-00904: invalid identifier
      case 1418:    // ORA-01418: specified index does not exist
      case 2289:    // ORA-02289: sequence does not exist
        ec = ExceptionCode.DB_OBJECT_DOES_NOT_EXIST;
        break;

      case 1450:	  // ORA-1450: maximum key length exceeded
      case 30556:	// ORA-30556: functional index is defined on the column which is too long
      case 1404:
      case 1401:    // ORA-01401: inserted value too large for column
          ec = ExceptionCode.E_CONSTRAINT_VIOLATED;
         break;

      case 2327:    // ORA-2327: cannot index an object that is not indexable (i.e. CLOB)
        ec = ExceptionCode.DB_COLUMN_DATATYPE_NOT_SUPPORTED;
        break;

      case 8002:    // ORA-08002: sequence is not yet defined in this session
        ec = ExceptionCode.E_VALUE_NOT_SET;
        break;

    }
    
		// Mapped codes raise their specific ExceptionCode. Any other code raises DB_ERROR,
		// carrying the vendor code and message as parameters.
		if ( ec != null )
		{
		  throw new EngineRuntimeException(sqlExcept, ec, 
		                                   null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, 
		                                   getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
		}
		else
		{
		  throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_ERROR, 
		                                   new Object[]{Integer.valueOf(errorCode), sqlExcept.getMessage()}, 
		                                   ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, 
		                                   getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
		}
  }
  
  /** 
   * Get the maximum length for column names, to account for the length of auto-generated
   * index names and/or auto-generated constraint names, if any.
   * @return maximum column name length, not including trimmed column names
   */
  @Override
  protected int getMaxIndexLength()
  {
    // Oracle has a limit of 30 characters for an identifier
    return 30;
  }

  /**
   * Returns true if the database does its data definition commands in
   * its local transaction, false otherwise.
   */
  @Override
  public boolean ddlInLocalTransaction()
  {
    return true;
  }

  /**
   * Returns expression for specified number of seconds in days. 
   * @param second number of seconds
   * @return expression
   */
  @Override
  public String getTimeSpan(long second)
  {
    return timeSpanInDays(second, 86400);
  }

  /**
   * Returns expression for specified number of minutes in days. 
   * @param minute number of minutes
   * @return expression
   */
  @Override
  public String getTimeSpanMinutes(long minute)
  {
    return timeSpanInDays(minute, 1440);
  }

  /**
   * Returns expression for specified number of hours in days. 
   * @param hour number of hours
   * @return expression
   */
  @Override
  public String getTimeSpanHours(long hour)
  {
    return timeSpanInDays(hour, 24);
  }

  /**
   * Returns expression for specified number of days. 
   * @param day number of days
   * @return expression
   */
  @Override
  public String getTimeSpanDays(long day)
  {
    return timeSpanInDays(day, 1);
  }

  private String timeSpanInDays(long number, long divisor)
  {
    // Oracle date arithmetic counts in days, so the amount is divided by its units per day. The
    // cast to double keeps the fraction, so 90 minutes gives 90.0 / 1440 = "0.0625" rather than 0.
    // Results below 0.001 print in E notation.
    Double timeSpan = new Double((double)number / divisor );
    return timeSpan.toString();
  }

  /**
   * Returns database-sensitive function to return a timestamp SQL type.
   * @ return SQL statement string to return a timestamp field
   */
  @Override
  public String getCurrentDateFunction ()
  {
    // Specify timestamp type.
    return "CAST(SYSTIMESTAMP AS TIMESTAMP)";
  }
 
  /**
   * Returns database-sensitive function to return a timestamp SQL type.
   * @ return SQL statement string to return a timestamp field
   */
  @Override
  public String getCurrentUTCDateFunction ()
  {
    // SYS_EXTRACT_UTC converts to UTC before the cast drops the time zone, whereas
    // getCurrentDateFunction keeps the server's local time.
    return "CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP)";
  }
  
  @Override
  public int getBatchType() 
  {
    // Determined on the first call only; later calls return the cached value.
    if( batchType == -1) {
      batchType = determineBatchType("Daphne.OracleBatching");
    }

    return batchType;
  }
  
	@Override
	public String getIdLiteral(Id id)
	{
    // 2 bytes for outer quote marks, 32 bytes for the hex encoded data
    char[] buf = new char[2 + 32];
    int index = 0;
    
    // The opening quote goes at 0. The helper returns the next free index, which is 33 after it
    // writes 32 characters; the closing quote goes there.
    buf[index++] = '\'';
    index = getIdLiteralHelper(id, buf, index);
    buf[index++] = '\'';

    return new String(buf);
	}

  /**
   *  Gets map of connection parameters, by parsing up a JDBC connection URL.
   *  @param url the JDBC connection URL
   *  @param dbUser the user to connect to the database as
   *  @return hashmap of String --> String connection name/value pairs
   */ 
  @Override
  protected HashMap getDbParameters (String url, String dbUser)
  {
    HashMap dbParams = new HashMap();
    
    // Tokenize the URL, to pick out the server, port, and name
    // CE-JNDI:
    //   jdbc:oracle:thin:@localhost:1521:FNTST
    if ( !url.startsWith (urlPrefix) )
    {
      // Just issue a warning - this might happen in a modified or non-standard URL string
      logger.warn ("Database URL prefix for Oracle is not expected!  URL=" + url + ", expected prefix=" + urlPrefix + " - continuing...");
    }
    // Example: "jdbc:oracle:thin:@localhost:1521:FNTST" splits into jdbc, oracle, thin,
    // @localhost, 1521 and FNTST, which is six parts. A prefix mismatch above only logs a warning.
    String[] colonParts = url.split(":");
    if ( colonParts.length < 6 ) // Expecting 6 parts at least - see above
    {
      // Bail out and throw an exception
      throwConnectionParameterException (ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
    }

    // substring(1) drops the leading '@' from the host part.
    String dbServer = colonParts[3].substring(1); // hostname after the @ sign
    String dbPort = colonParts[4]; // port
    String dbName = colonParts[5]; // SID

    if ( dbServer == null || dbPort == null || dbName == null )
    {
      // Bail out and throw an exception
      throwConnectionParameterException (ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
    }

    // Add in the resulting values to the hashmap
    dbParams.put ("dbUrl",url);
    dbParams.put ("dbServer", dbServer);
    dbParams.put ("dbPort", dbPort);
    dbParams.put ("dbName", dbName);
    // The thin URL carries no instance, so the key is stored with a null value.
    dbParams.put ("dbInstance", null);
    dbParams.put ("dbUser", dbUser);
    
    if ( logger.isDetailTraceEnabled() )
      logger.traceDetail("Extracting database parameters from URL=" + url + " => server=" + dbServer + ", port=" + dbPort + ", dbName=" + dbName + ", user=" + dbUser);
    
    return dbParams;
  }

  /** 
   * Given a HashMap that contains dbServer, dbPort, and dbName (and presumably also 
   * dbInstance), calculate and add dbUrl to the HashMap.  The dbUrl will be of the form:
   * JDBC: The URL is in the following format:
   *    jdbc:oracle:thin:@hostname:port:SID
   *    
   * @param dbParams hashmap of DBConnection DB*NAME="value" entries
   */
  @Override
  protected void getDbUrlFromProperty (HashMap dbParams)
  {
    // Inverse of getDbParameters. dbInstance is not used, and a missing key appends the text
    // "null".
    StringBuffer dbUrl = new StringBuffer (urlPrefix);
    dbUrl.append (dbParams.get ("dbServer"));
    dbUrl.append (":");
    dbUrl.append (dbParams.get ("dbPort"));
    dbUrl.append (":");
    dbUrl.append (dbParams.get ("dbName"));
    
    // Add in the resulting values to the hashmap
    dbParams.put ("dbUrl" , dbUrl.toString());
  }

}
