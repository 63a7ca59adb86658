package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.DBHandle;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilWL;
import com.fentanix.engine.util.J2EEServerUtilWS;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DBMSSQLContext is a subclass of DBContext and implements the
 * SQL Server specific behavior.
 */
class DBMSSQLContext extends DBContext
{
    /**
     * This is a negative size marker for string extension columns, and getFormatColumnType turns
     * it into a fixed-width nchar column. It must not collide with 0 or -1, which have their own
     * meanings.
     */
    private static final int DBCOLUMNSIZE_CONTENT_EXTENSION = -3;

    // The batch type determined from the Engine configuration custom property
    private static int batchType = -1;

    // The url prefix for connecting to a SQLServer database
    private static final String urlPrefix = "jdbc:sqlserver://";

    /**
     * Constructor to create the DBContext object.
     *
     * @param dbHandle
     *            the handle to obtain database connections
     * @param objectStoreId
     *            the ObjectStore id for this context
     */
    protected DBMSSQLContext(DBHandle dbHandle, Id objectStoreId)
    {
        super(dbHandle, objectStoreId);
    }

    /*
     * (non-Javadoc)
     * 
     * getUpdateLockClause
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getUpdateLockClause()
     */
    @Override
    public String getUpdateLockClause()
    {
        // This is the table hint text placed in statements that read rows for update.
        return "updlock";
    }

    /*
     * (non-Javadoc)
     * 
     * getMaxVarcharSize
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getMaxVarcharSize()
     */
    @Override
    public int getMaxVarcharSize()
    {
        // This matches the nvarchar(4000) that getFormatColumnType emits for string columns of
        // size zero.
        return 4000;
    }

    /*
     * (non-Javadoc)
     * 
     * getAllowsAlterColumn
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getAllowsAlterColumn()
     */
    @Override
    public boolean getAllowsAlterColumn()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * getAllowDeleteColumn
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getAllowDeleteColumn()
     */
    @Override
    public boolean getAllowDeleteColumn()
    {
        return true;
    }

    /**
     * getFormatColumnType
     * 
     * @param dataType
     *            Daphne data type
     * @param columnSize
     *            column size
     * @return Format column type
     */
    @Override
    public String getFormatColumnType(int dataType, int columnSize)
    {
        // String columns are formatted as Unicode types by default.
        return getFormatColumnType(dataType, columnSize, true);
    }

    /**
     * getFormatColumnType
     * 
     * @param dataType
     *            Daphne data type
     * @param columnSize
     *            column size
     * @param unicodeChars
     *            "unicodeChars"
     * @return Format column type, or an empty string for an unknown data type
     */
    @Override
    public String getFormatColumnType(int dataType, int columnSize,
            boolean unicodeChars)
    {
        StringBuffer sb = new StringBuffer(100);

        // An unknown data type hits the default branch and yields an empty string. Known types end
        // with a trailing space so that callers can append further text.
        switch (dataType)
        {
        case DBStatementBase.DATATYPE_BINARY:
            // Size zero means an image column, which isLOBColumn also treats as a LOB. Both
            // methods must agree.
            if (0 != columnSize)
            {
                sb.append("varbinary(");
                sb.append(columnSize);
                sb.append(") ");
            }
            else
            {
                // Column size zero is used for blob/image columns.
                sb.append("image ");
            }
            break;
        case DBStatementBase.DATATYPE_BOOLEAN:
            sb.append("tinyint ");
            break;
        case DBStatementBase.DATATYPE_DATETIME:
            sb.append("datetime ");
            break;
        case DBStatementBase.DATATYPE_FLOAT64:
            sb.append("float ");
            break;
        case DBStatementBase.DATATYPE_ID:
            sb.append("uniqueidentifier ");
            break;
        case DBStatementBase.DATATYPE_INTEGER32:
            // A column size of -1 marks an identity primary key
            if (columnSize == -1)
            {
                // The identity seed and step are both 1, and this branch emits no trailing space.
                sb.append("int IDENTITY(1,1)");
            }
            else
            {
                sb.append("int ");
            }
            break;
        case DBStatementBase.DATATYPE_OBJECT:
            sb.append("uniqueidentifier ");
            break;
        case DBStatementBase.DATATYPE_STRING:
            // This must be checked before the zero and ntext tests. Otherwise size -3 would fall
            // through to "nvarchar(-3) ".
            if (DBMSSQLContext.DBCOLUMNSIZE_CONTENT_EXTENSION == columnSize)
            {
                // Implement extension columns as CHAR columns, which provide static-length storage.
                sb.append("nchar(");
                // Negating the marker gives the fixed width: -1 * -3 = 3, so this emits "nchar(3)
                // ".
                sb.append(-1 * columnSize);
                sb.append(") ");
            }
            else if (1073741823 == columnSize)
            {
                sb.append("ntext ");
            }
            else if (0 != columnSize)
            {
                sb.append("nvarchar(");
                sb.append(columnSize);
                sb.append(") ");
            }
            else
            {
                // Size zero falls back to the full varchar limit, which is the same 4000 returned
                // by getMaxVarcharSize.
                sb.append("nvarchar(4000) ");
            }
            break;
        case DBStatementBase.DATATYPE_CLASS:
            sb.append("uniqueidentifier ");
            break;
        case DBStatementBase.DATATYPE_INTEGER64:
            // A column size of -1 marks an identity primary key
            if (columnSize == -1)
            {
                sb.append("bigint IDENTITY(1,1)");
            }
            else
            {
                sb.append("bigint ");
            }
            break;
        default:
            break;
        }

        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * isLOBColumn
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#isLOBColumn(int, int)
     */
    @Override
    public boolean isLOBColumn(int dataType, int columnSize)
    {
        // Only (1, 0) and (8, 1073741823) count as LOBs, which mirrors the image and ntext
        // branches of getFormatColumnType. The nchar extension size -3 is not a LOB.
        boolean isLOBCol = false;

        // Check for LOB binary or string. This query method parallels
        // getFormatColumnType() above.
        if (dataType == DBStatementBase.DATATYPE_BINARY)
        {
            if (0 == columnSize)
            {
                isLOBCol = true;
            }
        }
        else if (dataType == DBStatementBase.DATATYPE_STRING)
        {
            if (1073741823 == columnSize)
            {
                isLOBCol = true;
            }
        }

        return isLOBCol;
    }

    /**
     * @see com.fentanix.engine.dbpersist.DBContext#getTableLocationClause(String)
     *      Returns an "ON" clause for the given location, or an empty string
     *      if no location is given.
     */
    @Override
    public String getTableLocationClause(String tableLocation)
    {
        StringBuffer clause = new StringBuffer("");

        // A null or empty location yields an empty string, so the table is created without an ON
        // clause.
        if (tableLocation != null && tableLocation.length() > 0)
        {
            clause.append("ON ");
            clause.append(tableLocation);
            clause.append(" ");
        }

        return clause.toString();
    }

    /**
     * @see com.fentanix.engine.dbpersist.DBContext#getIndexLocationClause(String,
     *      boolean, boolean, boolean) The tablespace specification is ignored
     *      if the table statement is being created.
     */
    @Override
    public String getIndexLocationClause(String indexLocation,
            boolean isTableStatement, boolean isPrimary, boolean isNonClustered)
    {
        StringBuffer clause = new StringBuffer("");

        // Only non-clustered indexes outside a table statement get a clause
        if (!isTableStatement && isNonClustered)
        {
            // Primary indexes must be marked as non-clustered explicitly
            if (isPrimary)
            {
                // NONCLUSTERED has to precede the ON clause in the generated text.
                clause.append("NONCLUSTERED ");
            }

            if (indexLocation != null && indexLocation.length() > 0)
            {
                clause.append("ON ");
                clause.append(indexLocation);
                clause.append(" ");
            }
        }

        return clause.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * getLOBLocationClause
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getLOBLocationClause(java.lang.String, java.lang.String)
     */
    @Override
    public String getLOBLocationClause(String lobLocation, String lobColumns)
    {
        StringBuffer clause = new StringBuffer("");

        // The clause is produced only when there is a LOB location and at least one LOB column.
        // The column list decides whether the clause is emitted but is not written into it.
        if (lobLocation != null && lobLocation.length() > 0 && lobColumns != null
                && lobColumns.length() > 0)
        {
            clause.append("TEXTIMAGE_ON ");
            clause.append(lobLocation);
        }

        return clause.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * isColumnIndexable
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#isColumnIndexable(int, int)
     */
    @Override
    public boolean isColumnIndexable(int dataType, int columnSize)
    {
        boolean indexable = true;

        // check for any large object columns
        if (isLOBColumn(dataType, columnSize))
        {
            indexable = false;
        }

        // Check for NVARCHAR whose size might be too large for indexes.
        else if (8 == dataType)
        {
            // 450 nvarchar characters at two bytes each fill 900 bytes, which is the SQL Server
            // index key limit. Any longer string column is reported as not indexable.
            if (columnSize > 450)
            {
                indexable = false;
            }
        }

        return indexable;
    }

    /*
     * (non-Javadoc)
     * 
     * indexExists
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#indexExists(java.lang.String, java.lang.String)
     */
    @Override
    public boolean indexExists(String tableName, String indexName)
    {
        boolean exists = false;
        DBStatement stmt = new DBStatement(this);

        try
        {
            String schemaName = getUnquotedSchemaName();
            String sqlIndexExists;
            // The schema filter is added only when a schema name exists. LOWER on both sides makes
            // the match ignore case whatever the database collation is.
            if (schemaName != null)
            {
                sqlIndexExists = "SELECT i.name "
                        + "FROM sys.indexes i "
                        + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                        + "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id "
                        + "WHERE LOWER(i.name) = LOWER(?) "
                        + "AND LOWER(t.name) = LOWER(?) "
                        + "AND LOWER(s.name) = LOWER(?)";
            }
            else
            {
                sqlIndexExists = "SELECT i.name "
                        + "FROM sys.indexes i "
                        + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                        + "WHERE LOWER(i.name) = LOWER(?) "
                        + "AND LOWER(t.name) = LOWER(?)";
            }
            stmt.addSQL(sqlIndexExists);
            // Bindings must follow placeholder order: index name, then table name, then the
            // optional schema name.
            stmt.addInBinding(indexName);
            stmt.addInBinding(tableName);
            if (schemaName != null)
            {
                stmt.addInBinding(schemaName);
            }
            DBResult dbResult = stmt.execute();
            // One matching row is enough for the index to count as existing.
            if (dbResult.nextRow())
            {
                // The returned name itself is not needed.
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

    /*
     * (non-Javadoc)
     * 
     * getSupportsCaseInsensitiveIndexes
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getSupportsCaseInsensitiveIndexes()
     */
    @Override
    public boolean getSupportsCaseInsensitiveIndexes()
    {
        return false;
    }

    /**
     * Set the table's text-in-row option to the data size passed.
     * 
     * @param table
     *            name of the table
     * @param maxBytesInRow
     *            maximum number of bytes stored in the row
     */
    @Override
    public void setTextInRow(String table, String maxBytesInRow)
    {
        DBStatement stmt = new DBStatement(this);

        try
        {
            // Both arguments are wrapped in single quotes, so the byte count is passed to
            // sp_tableoption as text.
            stmt.addSQL("sp_tableoption '" + table + "', " + "'text in row', " + "'" + maxBytesInRow + "'");
            stmt.execute();
        }
        finally
        {
            // Failures on close are swallowed so that they cannot replace an exception thrown by
            // execute.
            try
            {
                stmt.close();
            }
            catch (Exception e1)
            {
            }
        }
    }

    /**
     * throwEngineException
     * 
     * @param sqlExcept
     *            SQLException
     * @param sqlStmt
     *            sql
     */
    @Override
    protected void throwEngineException(SQLException sqlExcept, String sqlStmt)
    {
        // This method always throws. A null statement text becomes "" in the error context.
        String sql = ((sqlStmt != null) ? sqlStmt : "");

        int errorCode = sqlExcept.getErrorCode();
        // Both codes map to the same deadlock exception, so callers can handle them alike.
        if ((errorCode == 1204) || (errorCode == 1205))
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.E_DEADLOCK_ERROR, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else if (errorCode == 1913 || // already exists
                errorCode == 2627 || // Violation of a UNIQUE KEY constraint
                errorCode == 2601 || // Cannot insert duplicate key row in
                                     // object
                errorCode == 2714 || // table, index, etc. already exists
                errorCode == 2705) // Column names in each table must be unique.
                                   // Column name '%.*ls' in table '%.*ls' is
                                   // specified more than once.
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_NOT_UNIQUE, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else if (errorCode == 511) // Cannot create a row of size %ld which is
                                   // greater than the allowable maximum row
                                   // size of %d.
        {
            // Row-size overflow has its own context message and passes the raw values instead of
            // getAdditionalContext.
            throw new EngineRuntimeException(sqlExcept,
                    ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED, null,
                    ExceptionContext.DB_ROWLENGTH_LIMIT_EXCEEDED_ON_MSSQL,
                    new Object[] { getJdbcName(), getObjectStoreId(), sql });
        }
        else if (errorCode == 208) // Invalid object name '%.*ls'
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_TABLE_DOES_NOT_EXIST, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else if (errorCode == 207) // Invalid column name '%.*ls'
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_COLUMN_DOES_NOT_EXIST, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else if (errorCode == 3701) // Cannot drop the table '%.*ls', because it
                                    // does not exist or you do not have
                                    // permission.
        {
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_OBJECT_DOES_NOT_EXIST, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else if (errorCode == 1999 || // LOB data types are not allowed in a Join
                                      // index.
                errorCode == 1919) // Column, parameter, or variable #%d: Cannot
                                   // find data type %.*ls.
        {
            throw new EngineRuntimeException(sqlExcept,
                    ExceptionCode.DB_COLUMN_DATATYPE_NOT_SUPPORTED, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
        else
        {
            // Unmapped codes carry the numeric code and driver message as parameters so that they
            // still show in the error.
            throw new EngineRuntimeException(sqlExcept, ExceptionCode.DB_ERROR,
                    new Object[] { Integer.valueOf(errorCode), sqlExcept.getMessage() },
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext(getJdbcName(), getObjectStoreId(), sql));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * getMaxIndexLength
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getMaxIndexLength()
     */
    @Override
    protected int getMaxIndexLength()
    {
        return 128;
    }

    /*
     * (non-Javadoc)
     * 
     * ddlInLocalTransaction
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#ddlInLocalTransaction()
     */
    @Override
    public boolean ddlInLocalTransaction()
    {
        return false;
    }

    /**
     * Return SQL for a time span of the given number of seconds
     * 
     * @param seconds
     *            number of seconds in the time span
     */
    @Override
    public String getTimeSpan(long seconds)
    {
        return timeSpanClause("s", seconds);
    }

    /**
     * Return SQL for a time span of the given number of minutes
     * 
     * @param minutes
     *            number of minutes in the time span
     */
    @Override
    public String getTimeSpanMinutes(long minutes)
    {
        return timeSpanClause("mi", minutes);
    }

    /**
     * Return SQL for a time span of the given number of hours
     * 
     * @param hours
     *            number of hours in the time span
     */
    @Override
    public String getTimeSpanHours(long hours)
    {
        return timeSpanClause("hh", hours);
    }

    /**
     * Return SQL for a time span of the given number of days
     * 
     * @param days
     *            number of days in the time span
     */
    @Override
    public String getTimeSpanDays(long days)
    {
        return timeSpanClause("dd", days);
    }

    /**
     * private function to return SQL clause for a time span. Clause is in form
     * DateAdd(spec,value,0)
     * 
     * @param spec
     *            the unit of time and must be one of the following: SPECIFIER DESCRIPTION yy, yyyy Year dd, d Day of
     *            year m, mm Month of year dd, d Day of month wk, ww Week of year dw, w Weekday hh Hour mi, n Minute s,
     *            ss Second ms Millisecond
     * @param value
     *            the value to be added
     * @return SQL clause
     */
    private String timeSpanClause(String spec, long value)
    {
        StringBuffer str = new StringBuffer(10);

        // Example: getTimeSpanMinutes(5) gives "DateAdd(mi,5,0)", which is the span added to date
        // zero and can be used in date arithmetic. The value is written in decimal and may be
        // negative.
        str.append("DateAdd(" + spec + "," + value + ",0)");

        return str.toString();
    }

    /**
     * Return SQL to get the current date.
     */
    @Override
    public String getCurrentDateFunction()
    {
        return "GetDate()";
    }

    /**
     * Return SQL to get the current UTC date.
     */
    @Override
    public String getCurrentUTCDateFunction()
    {
        return "GetUTCDate()";
    }

    /*
     * (non-Javadoc)
     * 
     * getBatchType
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getBatchType()
     */
    @Override
    public int getBatchType()
    {
        // -1 marks "not yet read". The setting is read once from the custom property and then kept
        // in a static field shared by all contexts.
        if (batchType == -1)
        {
            batchType = determineBatchType("Daphne.MSSQLBatching");
        }
        return batchType;
    }

    /*
     * (non-Javadoc)
     * 
     * getIdLiteral
     * 
     * @see com.fentanix.engine.dbpersist.DBContext#getIdLiteral(com.fentanix.api.util.Id)
     */
    @Override
    public String getIdLiteral(Id id)
    {
        // Ids are quoted as string literals, which SQL Server converts when comparing against
        // uniqueidentifier columns.
        return "'" + id.toString() + "'";
    }

    /**
     * validateDataSource
     * 
     * @param dsProperties
     *            properties
     * @param message
     *            message
     * @param isXA
     *            "isXA"
     */
    @Override
    protected void validateDataSource(ConcurrentHashMap<String, String> dsProperties,
            StringBuffer message, boolean isXA)
    {
        // Validate the driver-specific custom properties setting
        J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
        // These driver checks apply only on WebSphere. A property that is absent is never flagged.
        if (j2EEInstance instanceof J2EEServerUtilWS)
        {
            String strVal = dsProperties.get("selectMethod");
            if (strVal != null)
            {
                // Only "direct" is accepted, matching the selectMethod=direct that
                // getDbUrlFromProperty writes into the URL.
                if (!strVal.equals("direct"))
                {
                    flagInvalidProperty(message, "selectMethod",
                            strVal);
                }
            }
            strVal = dsProperties.get("enable2Phase");
            if (strVal != null)
            {
                // enable2Phase must agree with the data source kind: "true" for XA and "false"
                // otherwise, compared without regard to case.
                if (isXA)
                {
                    if (!strVal.equalsIgnoreCase("true"))
                    {
                        flagInvalidProperty(message, "enable2Phase",
                                strVal);
                    }
                }
                else
                {
                    if (!strVal.equalsIgnoreCase("false"))
                    {
                        flagInvalidProperty(message, "enable2Phase",
                                strVal);
                    }
                }
            }

            String intVal = dsProperties.get("webSphereDefaultIsolationLevel");
            if (intVal != null)
            {
                // Only the exact string "2" passes.
                if (!intVal.equals("2"))
                {
                    flagInvalidProperty(message, "webSphereDefaultIsolationLevel",
                            intVal);
                }
            }
        }

        // Call superclass method to validate the common settings
        super.validateDataSource(dsProperties, message, isXA);
    }

    /**
     * getDbParameters
     * 
     * @param url
     *            URL
     * @param dbUser
     *            database user
     * @return HashMap
     */
    @Override
    protected HashMap getDbParameters(String url, String dbUser)
    {
        HashMap dbParams = new HashMap();
        String[] colonParts, semiColonParts;

        // Do some basic validation on the URL parameter
        if (!url.startsWith(DBMSSQLContext.urlPrefix))
        {
            // A wrong prefix is only logged, and parsing still goes on by position.
            logger.warn("Database URL prefix for SQLServer is not expected!  URL="
                    + url + ", expected prefix=" + DBMSSQLContext.urlPrefix
                    + " - continuing...");
        }
        colonParts = url.split(":");
        if (colonParts.length < 4)
        {
            throwConnectionParameterException(
                    ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }

        // The first two parts are static, the hostname (after "//") comes third.
        String dbServer = colonParts[2].substring(2);
        // Strip any instance name from the host
        int backslashInx = dbServer.indexOf('\\');
        if (backslashInx > -1)
        {
            dbServer = dbServer.substring(0, backslashInx);
        }
        // the port and other-attributes are last (this one is semicolon-delimited)
        semiColonParts = colonParts[3].split(";");
        if (semiColonParts.length < 1)
        {
            throwConnectionParameterException(
                    ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }
        String dbPort = semiColonParts[0];
        String dbName = null;
        // Only the first databaseName entry is used, because the loop stops once dbName is set.
        // The key matches in any case, and an entry with more than one '=' is skipped.
        for (int i = 1; i < semiColonParts.length && dbName == null; i++)
        {
            String[] equals = semiColonParts[i].split("=");
            if (equals[0].equalsIgnoreCase("databaseName") && (equals.length == 2))
            {
                dbName = equals[1];
            }
        }
        // A URL with no databaseName attribute leaves dbName null and is reported as unparseable.
        if (dbServer == null || dbPort == null || dbName == null)
        {
            throwConnectionParameterException(
                    ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, url);
        }

        // Enter the values into the hash map from the URL
        dbParams.put("dbUrl", url);
        dbParams.put("dbServer", dbServer);
        dbParams.put("dbPort", dbPort);
        dbParams.put("dbName", dbName);
        // no instance name from SQLServer URL
        dbParams.put("dbInstance", null);
        // the dbUser name was passed in directly
        dbParams.put("dbUser", dbUser);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Extracting database parameters from URL=" + url
                    + " => " + "server=" + dbServer + ", " + "port=" + dbPort + ", "
                    + "dbName=" + dbName + ", " + "user=" + dbUser);
        }
        return dbParams;
    }

    /**
     * getDbUrlFromProperty
     * 
     * @param dbParams
     *            parameters
     */
    @Override
    protected void getDbUrlFromProperty(HashMap dbParams)
    {
        StringBuffer dbUrl = new StringBuffer(DBMSSQLContext.urlPrefix);
        dbUrl.append(dbParams.get("dbServer"));

        // On WebLogic the port is appended to the host after a backslash.
        J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
        if (j2EEInstance instanceof J2EEServerUtilWL)
        {
            dbUrl.append("\\");
            dbUrl.append(dbParams.get("dbPort"));
        }

        dbUrl.append(":");
        dbUrl.append(dbParams.get("dbPort"));
        dbUrl.append(";");
        dbUrl.append("databaseName=");
        dbUrl.append(dbParams.get("dbName"));
        dbUrl.append(";");
        // Must stay "direct" so that WebSphere data sources built from this URL pass
        // validateDataSource.
        dbUrl.append("selectMethod=direct;");

        // Last update count needs to be true, field is applicable for mssql only.
        dbUrl.append("lastUpdateCount=true;");
        // To enable output streaming for large document to database.
        dbUrl.append("responseBuffering=full;");

        if (j2EEInstance instanceof J2EEServerUtilWS)
        {
            // For ws the time to wait on lock is -1 for unlimited wait time
            dbUrl.append("lockTimeout=-1;");
        }

        dbParams.put("dbUrl", dbUrl.toString());
    }
}
