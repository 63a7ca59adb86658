/*
 * Provides the shared, vendor-neutral part of a database context: a subclass chosen by database
 * type supplies the SQL fragments, and this class holds the connection handle and object store id
 * and builds on them. The static factories pick DBMSSQLContext, DBOracleContext or DBDB2Context
 * from the numeric DatabaseType value. The constructor first validates the data source and then
 * resolves the schema name from the GCD object store entry. Static caches are shared by every
 * context in the JVM: database type per data source name, validation messages per JDBC name,
 * connection parameters per object store, and qualified-name maps per schema. Further helpers
 * detect the database type, run existence checks, log DDL, derive overflow slice table names and
 * create schemas.
 */
package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DBHandle;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import javax.transaction.Synchronization;

/**
 * Subclasses implement the abstract methods for one database vendor. Everything here works through
 * dbHandle, dataStoreId and the schema name.
 */
public abstract class DBContext
{
    protected static final Logger logger = Logger.getLogger(DBContext.class,
                                                            SubSystem.Database);

    /**
     * Integer division gives 2147483647 / 2 = 1073741823. getNtextSize returns this value.
     */
    public static final int DB_NTEXT_SIZE   = Integer.MAX_VALUE / 2;

    /**
     * Batch type codes. determineBatchType maps the configuration words "none", "append" and
     * "jdbc" to these values, and getDefaultBatchType supplies APPEND when no word is configured.
     */
    public static final int DB_BATCHTYPE_NONE = 0;
    public static final int DB_BATCHTYPE_APPEND = 1;
    public static final int DB_BATCHTYPE_JDBC = 2;
    
    /**
     * Maps each value 0..15 to an uppercase hex digit. getIdLiteralHelper indexes it with each
     * half of an id byte.
     */
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Keys of the per-object-store parameter map read by getDbParameter.
     * getDbParametersFromProperty matches these names case-insensitively, so "dbserver" in a
     * configuration value matches DATABASE_SERVER.
     */
    protected static final String DATABASE_URL = "dbUrl";
    protected static final String DATABASE_SERVER = "dbServer";
    protected static final String DATABASE_PORT = "dbPort";
    protected static final String DATABASE_NAME = "dbName";
    protected static final String DATABASE_INSTANCE = "dbInstance";
    protected static final String DATABASE_USER = "dbUser";
    /**
     * Templates shown in the DB_CANT_EXTRACT_CONNECTION_PARAMETERS message as the expected
     * configuration value. The second one adds dbinstance, which getDbParametersFromProperty
     * requires only for the DB2zOS model.
     */
    protected static final String DATABASE_URL_FORMAT = "dbserver=<dbserver>;dbport=<dbport>;dbname=<dbname>;dbuser=<dbuser>";
    protected static final String DATABASE_URL_FORMAT_ZOS = "dbserver=<dbserver>;dbport=<dbport>;dbinstance=<dbinstance>;dbname=<dbname>;dbuser=<dbuser>";
    /**
     * The key is this prefix followed by the object store's symbolic name or id string.
     * getDbParametersFromProperty looks it up and throwConnectionParameterException cites it.
     */
    private static final String DATABASE_URL_JVM_PREFIX = "com.fentanix.engine.dburl.";
    /**
     * getTypeFromJVMProperty appends a data source name to this prefix. It compares the value,
     * lowercased, with the four DBTYPE_ names below.
     */
    private static final String DATABASE_TYPE_JVM_PREFIX = "com.fentanix.engine.databaseType.";
    private static final String DBTYPE_SQLSERVER = "sqlserver";
    private static final String DBTYPE_ORACLE = "oracle";
    private static final String DBTYPE_DB2LUW = "db2luw";
    private static final String DBTYPE_DB2ZOS = "db2zos";

    /**
     * Static and keyed by object store id. getDbParameter fills an entry at most once per id and
     * never changes it afterwards, so every context for that object store reads the same server,
     * port, name, instance and user.
     */
    private static ConcurrentHashMap<Id, HashMap<String, String>> databaseParametersMap = new ConcurrentHashMap<Id, HashMap<String, String>>();

    protected static final String selectMethod = "selectMethod";
    protected static final String enable2Phase = "enable2Phase";
    protected static final String resultSetHoldability = "resultSetHoldability";
    protected static final String webSphereDefaultIsolationLevel = "webSphereDefaultIsolationLevel";
    protected static final String missing = "missing";

    /**
     * Like the other static finals read through ConfigValueLookup, this is evaluated once when the
     * class loads. Later configuration changes take effect only in a new class loader.
     */
    protected static final boolean verticalSlicingEnabled = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.EnableVerticalSlicing",
                                                                                                true);

    protected static final boolean sharedPersistenceEnabled = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.EnableSharedPersistence",
                                                                                       false);

    /**
     * Raw configured value, default 1. It is clamped into numOverflowTables further down.
     */
    private static final int maxOverflowTables = ConfigValueLookup.getValueAsInt("com.fentanix.engine.MaxOverflowTables", 1);

    /**
     * Threshold in milliseconds. It is compared with the PerformanceTimer elapsed time in the SQL
     * trace lines, and a statement that runs longer gets a "Long running SQL" suffix.
     */
    public static final int longRunningSQLTraceTime = ConfigValueLookup.getValueAsInt("com.fentanix.engine.LongRunningSQLTraceTime", 2500);

    public static final int pagedQueryFastNMode = ConfigValueLookup.getValueAsInt("com.fentanix.engine.PagedQueryFastNMode", 0);
    public static final int pagedQueryFastNCutoff = ConfigValueLookup.getValueAsInt("com.fentanix.engine.PagedQueryFastNCutoff", 0);

    
    /**
     * Object store id. It may be null or Id.ZERO_ID, in which case determineSchemaName keeps the
     * empty schema and getObjectStoreName returns null.
     */
    private Id dataStoreId;

    /**
     * Owns the connection and transaction type. The connection, commit, rollback, auto-commit and
     * listener methods all delegate to it.
     */
    private DBHandle dbHandle;
    
    /**
     * Computed lazily and cached per instance by getDBModel.
     */
    private DatabaseModel dbModel = null;
    
    /**
     * Path of the DDL trace file. logDDL builds it on first use and reuses it for the life of this
     * context.
     */
    private String ddlLog = null;
    
    /**
     * Set only by getDBModel, and only for DB2 data sources whose zOS properties exist.
     * getDataSourceProperty prefers it over configuration lookups.
     */
    protected ConcurrentHashMap<String, String> dbProps = null;
    
    /**
     * Maps a JDBC name to its validation message; an empty string means no issue was found. An
     * entry makes validate skip validateDataSource for that name for the rest of the JVM's life.
     */
    private static ConcurrentHashMap<String, String> validatedDataSources = new ConcurrentHashMap<String, String>();
    
    /**
     * Cache of detected database types, keyed by both plain and XA JNDI names. Both
     * determineDatabaseType overloads read and fill it.
     */
    private static ConcurrentHashMap<String, DatabaseType> dataSourceToDatabaseType = new ConcurrentHashMap<String, DatabaseType>();
    
    /**
     * Zero disables logDDL. Any other value from com.fentanix.db.ddlTracing enables it.
     */
    private static int ddlTracing = 0;
    private static final String DEFAULT_LOB_SEQUENCE_NAME = "CELOBSEQUENCE";
    public static final String zOSLOBSequenceName = ConfigValueLookup.getValue("com.fentanix.db.zOSLOBSequenceName", DEFAULT_LOB_SEQUENCE_NAME);
    public static boolean zOSCreateLOBTablespaces = false;
    
    private static Calendar cal = null;

    /**
     * An empty string means no schema, so getQualifiedDBObjectName returns names unchanged. It is
     * set from the GCD in the constructor or by setSchemaName.
     */
    private String schemaName = "";
    
    /**
     * Per-schema cache of name to "schema.name", shared with every context whose schema string is
     * equal. It stays null until a non-empty schema is set, and it is only read while schemaName
     * is non-empty.
     */
    private ConcurrentHashMap<String, String> mapNameToQualified = null;
    
    /**
     * Static owner of the per-schema caches, keyed by the exact schema string, quotes included.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> mapSchemaToNameMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();

    /**
     * The declared default is false; the static block overwrites it with the configured value,
     * which defaults to true. If that block fails before reaching the assignment, the field stays
     * false and no names are qualified.
     */
    private static boolean qualifyObjectNames = false;
    
    /**
     * When true, getQualifiedDBObjectName logs an error with a stack trace for each name that
     * already contains a dot.
     */
    private static boolean logDoubleQualification = false;
    
    /**
     * Any exception here is swallowed, so class loading continues. Fields not yet assigned when
     * the failure happens keep their declaration values.
     */
    static
    {
    	try
    	{
        	ddlTracing = ConfigValueLookup.getValueAsInt("com.fentanix.db.ddlTracing", 0);
        	
        	zOSCreateLOBTablespaces =  ConfigValueLookup.getValueAsBoolean("com.fentanix.db.zOSCreateLOBTablespaces", false);
        	
        	qualifyObjectNames = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.DBNameQualificationEnabled", true);
        	
        	logDoubleQualification = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.LogDoubleQualification", false);
        	
    		cal = Calendar.getInstance();
    		// Calendar pinned to GMT, so field reads through it do not depend on the server's
    		// default time zone.
    		cal.setTimeZone(TimeZone.getTimeZone("GMT"));

    		// Optional JDBC driver tracing: "<loggerName>;<fileName>"
    		String driverTracing = System.getProperty("driverTracing"); 
    		if (driverTracing != null) 
    		{ 
  		      // Splits the property on ';' into logger name then file name, for example
  		      // "drv;trace.log". A value without a second token makes nextToken throw
  		      // NoSuchElementException, which the outer catch swallows, so no tracing is set up.
  		      StringTokenizer tokenizer = new StringTokenizer(driverTracing, ";"); 
    		  String loggerName = tokenizer.nextToken(); 
    		  String filename = tokenizer.nextToken(); 
    		  java.util.logging.Logger jdkLogger = java.util.logging.Logger.getLogger(loggerName); 
    		  // Both the logger and the handler are set to FINEST, so every driver record reaches
    		  // the file. The handler alone would still drop records the logger filtered out.
    		  jdkLogger.setLevel(Level.FINEST); 
    		  // FileHandler treats the name as a java.util.logging file pattern and opens the file
    		  // now. An IOException here is caught by the outer catch.
    		  FileHandler fh = new FileHandler(filename); 
    		  fh.setFormatter(new SimpleFormatter()); 
    		  fh.setLevel(Level.FINEST); 
    		  jdkLogger.addHandler(fh); 
    		} 
    	}
    	catch(Exception e)
    	{
    	}
    }


    /**
     * Overflow slice prefixes; index i belongs to slice i+1. Every prefix is three characters
     * long, which getPreviousTableName relies on when it strips a prefix. Only the first
     * numOverflowTables entries are used when stepping between slices.
     */
    private static final String[] slicePrefixes =
    	{
    	   "S1_", "S2_", "S3_", "S4_", "S5_", "S6_", "S7_", "S8_",
    	};

    
    /**
     * The whole name must match: S, a digit 1..8, an underscore, then one or more characters in
     * the range A-z (ASCII 65 to 122, which includes '_'). So "S2_Doc_Ver" matches, while
     * "S2_Doc1" and "S9_Doc" do not.
     */
    private static final String slicePattern = "^S[1-8]_[A-z]+";
    /**
     * Parallel to slicePrefixes: a table named with prefix SN_ uses key column object_idN.
     */
    private static final String[] sliceColumns =
    	{
    	   "object_id1", "object_id2", "object_id3", "object_id4",
    	   "object_id5", "object_id6", "object_id7", "object_id8",
    	};

    /**
     * Clamped to 0..8: a configured 12 gives 8, -3 gives 0 and the default 1 gives 1. With 1, a
     * sliced name has no next or previous slice beyond S1_ and the base name.
     */
    private static int numOverflowTables = Math.max(0, Math.min(maxOverflowTables, slicePrefixes.length));


    /**
     * Builds a context outside any engine call and throws E_INVALID_CONTEXT if a call context
     * exists. It first aligns auto-commit with the transaction type: on for NONE, off for LOCAL,
     * unchanged for any other type. This happens before the type switch, so a bad dbType still
     * leaves auto-commit changed. Then value 1 builds the SQL Server context, 2 Oracle and 3 DB2;
     * anything else throws E_BAD_PARAMETER.
     */
    public static DBContext getUpgraderInstance( Connection conn, DatabaseType dbType, Id objectStoreId, TransactionType transactionType )
    {
    	if (CallState.getCallContext() != null)
    		throw new EngineRuntimeException(ExceptionCode.E_INVALID_CONTEXT, null);

    	DBHandle dbHandle = new DBHandle(null, null, conn, dbType, transactionType, false);

        if (transactionType == TransactionType.NONE)
        {
            try
            {
                if (conn.getAutoCommit() == false)
                    conn.setAutoCommit(true);
            }
            catch( SQLException e ) 
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            } 
        }
        else if (transactionType == TransactionType.LOCAL)
        {
            try
            {
                if (conn.getAutoCommit() == true)
                    conn.setAutoCommit(false);
            }
            catch( SQLException e )
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            } 
        }

        // Switches on the numeric DatabaseType value rather than the constant, so these three
        // numbers must stay in step with DatabaseType.
        switch( dbType.getValue())
        {
        case 1:
            return new DBMSSQLContext(dbHandle, objectStoreId);
        case 2:
            return new DBOracleContext(dbHandle, objectStoreId);
        case 3:
            return new DBDB2Context(dbHandle, objectStoreId);
        default:
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                             new Object[] { "dbType", dbType });
        }
    }
    
    /**
     * Same type-to-subclass mapping as getUpgraderInstance. It neither checks the call context nor
     * touches auto-commit, because the caller's handle already fixes those.
     */
    public static DBContext getInstance(DBHandle dbHandleVal, Id objectStoreId)
    {
        switch( dbHandleVal.getDBType().getValue())
        {
        case 1:
            return new DBMSSQLContext(dbHandleVal, objectStoreId);
        case 2:
            return new DBOracleContext(dbHandleVal, objectStoreId);
        case 3:
            return new DBDB2Context(dbHandleVal, objectStoreId);
        default:
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                             new Object[] { "dbType", dbHandleVal.getDBType() });
        }
    }

    /**
     * dbHandle must be assigned before validate, because validate calls getDBModel, which reads
     * the handle. Overrides of validateDataSource run from here before the subclass constructor
     * body and its field initializers have run. The schema is resolved last, so qualification is
     * not in effect during validation.
     */
    protected DBContext(DBHandle dbHandleVal, Id objectStoreId)
    {
        this.dbHandle = dbHandleVal;
        this.dataStoreId = objectStoreId;
        
        validate();  

        determineSchemaName();
    }

    /**
     * Reads DATABASE_SCHEMA_NAME from the object store's GCD entry only for a real id. A missing
     * entry or an empty value leaves schemaName as "", which disables qualification for this
     * context.
     */
    private void determineSchemaName()
    {
        if( dataStoreId != null && ( ! dataStoreId.equals( Id.ZERO_ID )) )
        {
            GCDObject dsObj = GCDHelper.getObjectNoError( dataStoreId );
            if( dsObj != null )
            {
                String schemaNameFromGCD = dsObj.getStringValue( GCDAttributeId.DATABASE_SCHEMA_NAME, 0 );
                if( schemaNameFromGCD != null && schemaNameFromGCD.length() > 0 )
                {
                    this.schemaName = schemaNameFromGCD;
                    establishQualifiedNameMap();
                }
            }
        }
    }

    /**
     * Builds the single extra argument used in exception messages. For an object store named OS1
     * and sql "select 1" the result is ObjectStore: "OS1", SQL: "select 1". An sql that already
     * starts with "SQL: " is appended as is, without quotes.
     */
    public static Object[] getAdditionalContext(String dsName, Id osId, String sql)
    {
    	StringBuffer addContext = new StringBuffer();


        String osName = getObjectStoreName( osId, false );
        if( osName != null && osName.length() > 0 )
        {
            if( addContext.length() > 0 )
    		    addContext.append( ", " );
    	    addContext.append( "ObjectStore: \"" );
    	    addContext.append( osName );
    	    addContext.append( "\"" );
        }
    
    	if( sql != null && sql.length() > 0 )
    	{
    		boolean hasPrefix = sql.startsWith( "SQL: " );
    	    if( addContext.length() > 0 )
    		    addContext.append( ", " );
    		if (! hasPrefix) 
    			addContext.append( "SQL: \"" );
    		addContext.append( sql );
    		if (! hasPrefix) 
    			addContext.append( "\"" );
    	}
    	return new Object[] { addContext.toString() } ;
    }
    
    /**
     * Returns null for a null or zero id, or when the GCD object is not an object store. It
     * returns the id string when the GCD lookup finds nothing. Otherwise it returns the symbolic
     * name, falling back to the id string when the name is missing or when noSpaces is set and the
     * name contains a space.
     */
    private static String getObjectStoreName( Id osId, boolean noSpaces )
    {
        String osName = null;
        if( osId != null && ( ! osId.equals( Id.ZERO_ID )) )
	    {
		    GCDObject gcdObj = GCDHelper.getObjectNoError(osId);
		    if (gcdObj == null)
		    {
                osName = osId.toString();
		    }
		    else if (gcdObj.getObjectType().equals(GCDObjectType.OBJECT_STORE))
		    {
			    osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
			    if (osName == null || (noSpaces && osName.indexOf(' ') > -1))
                {
				    osName = osId.toString();
			    }
		    }
	    }
        return osName;
    }

    public TransactionType getTransactionType()
    {
    	return dbHandle.getTransactionType();
    }
    
    public Id getObjectStoreId()
    {
        return dataStoreId;
    }

    public DatabaseType getDBType()
    {
        return dbHandle.getDBType();
    }

    public Connection getDBConnection()
    {
        return dbHandle.getDBConnection();
    }

    public String getJdbcName()
    {
        return dbHandle.getJdbcName();
    }

    /**
     * commitConnection, rollbackConnection and setAutoCommit delegate to the handle and route any
     * SQLException through the subclass's throwEngineException.
     */
    public void commitConnection()
    {
        try
        {
        	dbHandle.commitConnection();
        }
        catch (SQLException e) 
        {
            throwEngineException(e);
        } 
    }
    
    public void rollbackConnection()
    {
        try
        {
        	dbHandle.rollbackConnection();
        }
        catch (SQLException e) 
        {
            throwEngineException(e);
        } 
    }
    
    public void setAutoCommit(boolean autoCommit)
    {
        try
        {
        	dbHandle.setAutoCommit(autoCommit);
        }
        catch (SQLException e) 
        {
            throwEngineException(e);
        } 
    }

    /**
     * If a LOCAL transaction is still active, it rolls back and closes the raw connection, logs
     * any failure there, still closes the handle, and then throws E_TRANSACTION_FAILURE so the
     * caller learns the work was discarded. The finally block resumes the call context's
     * transaction on every path, including after that throw.
     */
    public void close()
    {
    	try
    	{
        	EngineRuntimeException lastException = null;
        	if (getTransactionType() == TransactionType.LOCAL && dbHandle.isTransactionActive())
        	{
        		try
        		{
        			dbHandle.getDBConnection().rollback();
        			dbHandle.getDBConnection().close();
        		}
        		catch (Throwable t)
        		{
       				logger.logError(new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, (Object[])null));
        		}
        		lastException = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, 
						                                   null, ExceptionContext.E_UNFINISHED_LOCAL_TRANSACTION, (Object[])null);
        	}
        	
        	if (dbHandle != null)
        		dbHandle.close();
        	
        	if (lastException != null)
        		throw lastException;
    	}
    	catch (SQLException e)
    	{
    		throwEngineException(e);
    	}
    	finally
    	{
    		if (CallState.getCallContext() != null)
    			CallState.getCallContext().resumeTransaction();        
    	}
    }

    /**
     * Drops any schema prefix and truncates the table part so the whole name fits
     * getMaxIndexLength. For a maximum of 30, prefix "I_" and suffix "_PK", nameSize is 25, so a
     * 28-character table keeps its first 25 characters and the result is 30 long. Prefix plus
     * suffix longer than the maximum makes nameSize negative, and substring then throws.
     */
    public String getIndexName(String prefix, String tableName, String suffix)
    {
        String name = getUnqualifiedDBObjectName(tableName);

        int nameSize = getMaxIndexLength() - prefix.length() - suffix.length();
        if (nameSize < name.length())
            return prefix + name.substring(0,nameSize) + suffix;

        return prefix + name + suffix;
    }

    /**
     * The configured word is compared case-insensitively. An absent or unrecognized value keeps
     * the subclass's getDefaultBatchType.
     */
    protected int determineBatchType( String propertyName )
    {
        int batchType = getDefaultBatchType();
        String strBatchType = ConfigValueLookup.getValue(propertyName, null);
        if (strBatchType != null)
        {
        	if (strBatchType.equalsIgnoreCase("append")) 
        		batchType = DBContext.DB_BATCHTYPE_APPEND;
            else if (strBatchType.equalsIgnoreCase("jdbc")) 
            	batchType = DBContext.DB_BATCHTYPE_JDBC;
            else if (strBatchType.equalsIgnoreCase("none")) 
            	batchType = DBContext.DB_BATCHTYPE_NONE;
        }


        return( batchType );
    }
    
    /**
     * Maps the type number to a model once and caches it. For DB2 it also checks the zOS data
     * source properties; when present, the model becomes DB2zOS and dbProps is filled as a side
     * effect, which getDataSourceProperty later uses.
     */
    public DatabaseModel getDBModel()
    {
    	if( dbModel == null )
    	{
    		dbModel = DatabaseModel.getInstanceFromInt(getDBType().getValue());
    		
    		if( getDBType().equals(DatabaseType.DB2) )
    		{
    			dbProps = getDB2zOSProperties(dbHandle.getJdbcName());
    			if( dbProps != null )
    			{
    				dbModel = DatabaseModel.DB2zOS;
    				if( logger.isDetailTraceEnabled() )
    					logger.traceDetail("Model of DB2 for zOS has been determined for data source: " + dbHandle.getJdbcName() + 
    							           ", databaseName=" + dbProps.get("zOSDatabaseName"));		
    			}
    		}
    	}
    	return dbModel;
    }
    
    /**
     * Returns null when there is no J2EE server helper, no properties for the data source, or no
     * zOSDatabaseName from either source. The fallback reads "<dataSourceName>.zOSDatabaseName"
     * and writes found values into the returned map. STOGROUP is read only after the database name
     * is found this way, and its options only after STOGROUP is found.
     */
    public static ConcurrentHashMap<String, String> getDB2zOSProperties(String dataSourceName)
    {
    	boolean hasZOSProperties = false;
    	ConcurrentHashMap<String, String> dsProperties = null;
    	J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
    	if( j2EEInstance != null )
    	{
    		dsProperties = j2EEInstance.getDataSourceProperties(dataSourceName, true); 
    		
        	if( dsProperties != null )
        	{
        		if( dsProperties.get("zOSDatabaseName") != null )
        			hasZOSProperties = true;
        		else
        		{
        			// Fall back to configuration values keyed by "<dataSourceName>.<property>"
        			String key = dataSourceName + "." + "zOSDatabaseName";
        			String zOSDatabaseName = ConfigValueLookup.getValue(key, null);
        			if( zOSDatabaseName != null )
        			{
        				hasZOSProperties = true;
        				dsProperties.put( "zOSDatabaseName", zOSDatabaseName );
                	
        				key = dataSourceName + "." + "zOSDefaultSTOGROUP";
        				String zOSSTOGROUP = ConfigValueLookup.getValue(key, null);
        				if( zOSSTOGROUP != null )
        				{
        					dsProperties.put( "zOSDefaultSTOGROUP", zOSSTOGROUP );
                        	
        					key = dataSourceName + "." + "zOSSTOGROUPOptions";
        					String zOSSTOGROUPOptions = ConfigValueLookup.getValue(key, null);
        					if( zOSSTOGROUPOptions != null )
        						dsProperties.put( "zOSSTOGROUPOptions", zOSSTOGROUPOptions );
                    	}
                	}
                }
        	}
    	}
    	return hasZOSProperties ? dsProperties : null;
    }

    /**
     * Returns normally only when zOSDatabaseName is available. Otherwise it throws
     * DB_BAD_DATABASE_VENDOR with the missing-required-properties context naming the data source.
     */
    private static void hasRequiredDB2zOSProperties( String dataSourceName )
    {
    	boolean hasRequired = false;
    	ConcurrentHashMap<String, String> dsProperties = getDB2zOSProperties(dataSourceName);
    	if( dsProperties != null )
    	{
    		if( dsProperties.containsKey("zOSDatabaseName") )
    		    hasRequired = true;
        		
    	}

    	if( ! hasRequired )
    	{
    		throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR, null, 
                                             ExceptionContext.DB_ZOS_MISSING_REQUIRED_PROPERTIES, new Object[] {dataSourceName} );
    	}
    }

    /**
     * Checks the cache by plain name first, then by XA name; an XA hit is also copied under the
     * plain name. On a miss it builds a context through the current call context, which must exist
     * at that point, and caches the type under both names. It returns null when no context can be
     * built.
     */
    public static DatabaseType determineDatabaseType( String jndiDataSource, String jndiXADataSource )
    {
    	DatabaseType dbType = null;
         
        if( jndiDataSource != null )
        {
            dbType = dataSourceToDatabaseType.get(jndiDataSource);
            if( dbType != null )
                return dbType;
        }

        if( jndiXADataSource != null )
        {
            dbType = dataSourceToDatabaseType.get(jndiXADataSource);
            if( dbType != null ) 
            {
                if( jndiDataSource != null )
                    dataSourceToDatabaseType.put(jndiDataSource, dbType);
                    
                return dbType;
            }
        }

        DBContext dbc = CallState.getCallContext().getDBContextFromJNDIValues(jndiDataSource, jndiXADataSource, null);
        if( dbc != null )
        {
            if( jndiDataSource != null )
                dataSourceToDatabaseType.put(jndiDataSource, dbc.getDBType());
            if( jndiXADataSource != null ) 
                dataSourceToDatabaseType.put(jndiXADataSource, dbc.getDBType());    
            return dbc.getDBType();
        }
        
        return dbType;
    }
    
    /**
     * Resolution order: cache, then a configuration override, then probing with vendor queries. A
     * configuration override is returned without being cached, so it is consulted again on each
     * call. A probed result is cached only after the zOS property check passes.
     */
    public static DatabaseType determineDatabaseType( Connection conn, String dataSourceName ) 
    {
    	DatabaseType dbType = dataSourceToDatabaseType.get(dataSourceName);
    	if( dbType != null )
    		return dbType;
    	
    	dbType = getTypeFromJVMProperty(dataSourceName);
    	if( dbType != null )
    		return dbType;
  	
    	// Each vendor-specific query succeeds only on its own database type
    	String pingCommands[] = {
    			"SELECT versionnumber FROM SYSIBM.SYSVERSIONS ORDER BY versionnumber DESC",
    	        "SELECT version FROM product_component_version ORDER BY version DESC",
    			"SELECT @@version",
    			"SELECT GETVARIABLE('SYSIBM.VERSION') FROM SYSIBM.SYSDUMMY1"};
        DatabaseModel dbModel = null;
    	String dbVersion = null;
    	Statement statement = null;
        String hashCode = null;
        PerformanceTimer sqlTimer = new PerformanceTimer(false);
        
        try
        {
        	// Stops at the first query that executes without SQLException, so order matters. A
        	// database where query 0 succeeds is taken as DB2 LUW and query 3 is never tried. Each
        	// pass closes the previous Statement before creating the next one.
        	for( int i = 0; dbType == null && i < pingCommands.length ; i++ )
        	{
        		if( statement != null )
        			statement.close();
        		statement = conn.createStatement();
                if( logger.isDetailTraceEnabled() )
                {
                    // Tags the "Executing" and "Executed" trace lines with the same id. A hash
                    // code of 255 prints as "000000FF".
                    hashCode = String.format("%08x", statement.hashCode()).toUpperCase();
                    logger.traceDetail("Executing SQL (" + hashCode + ") [" + i + "]: \"" + pingCommands[i] + "\"");
                    sqlTimer.start();
                }
                try
                {
                    ResultSet rs = statement.executeQuery(pingCommands[i]);
                    if( logger.isDetailTraceEnabled() && hashCode != null )
                	{
                		String longRunning = "";
                		double sqlTime = sqlTimer.getElapsedTime(true);
                		if( sqlTime > longRunningSQLTraceTime )
                			longRunning = ". Long running SQL: \"" + pingCommands[i] + "\"";
                		logger.traceDetail("Executed  SQL (" + hashCode + ") in " + String.format("%.3f", sqlTime) +
				                           " milliseconds" + longRunning);
                	}
                    // The index of the succeeding query picks the type and model: 0 DB2/DB2LUW, 1
                    // Oracle, 2 MSSQL, 3 DB2/DB2zOS.
                    if( i == 0 )
                    {
        		        dbType = DatabaseType.DB2;
        		        dbModel = DatabaseModel.DB2LUW;
                    }
                    else if( i == 1 )
                    {
                        dbType = DatabaseType.ORACLE;
                        dbModel = DatabaseModel.ORACLE;
                    }
                    else if( i == 2 )
                    {
                        dbType = DatabaseType.MSSQL;
                        dbModel = DatabaseModel.MSSQL;
                    }
                    else if( i == 3)
                    {
                        dbType = DatabaseType.DB2;
                        dbModel = DatabaseModel.DB2zOS;
                    }
                    else
                    	break;
                    
                    // The version string is only traced. The ResultSet is closed when its
                    // Statement is closed on the next pass or in the finally block.
                    if (rs.next())
                    {
                    	dbVersion = rs.getString(1);
        		        if (logger.isDetailTraceEnabled())
        		        	logger.traceDetail("DataSource '" + dataSourceName + "' has database version string = '" + dbVersion + "'");
                    }
        		}
        		catch( SQLException e )
        		{
                    if( logger.isDetailTraceEnabled() && hashCode != null )
                	{
                		String longRunning = "";
                		double sqlTime = sqlTimer.getElapsedTime(true);
                		if( sqlTime > longRunningSQLTraceTime )
                			longRunning = ". Long running SQL: \"" + pingCommands[i] + "\"";
                		logger.traceDetail("Executed  SQL (" + hashCode + ") in " + String.format("%.3f", sqlTime) +
                				           " milliseconds, ignoring exception: '" + e.getErrorCode() + ":" + 
                				           e.getSQLState() + ":" + e.getMessage() + "'" + longRunning );
                	}
        		}
        	}
        	
        }
        catch( SQLException se )
        {
    		throw new EngineRuntimeException(se, ExceptionCode.DB_BAD_DATABASE_VENDOR, (Object[])null);
        }
        finally
        {
        	if( null != statement ) 
        	{
        		try
        		{
        			statement.close();
        		}
        		catch( SQLException se )
        		{
        			throw new EngineRuntimeException(se, ExceptionCode.DB_BAD_DATABASE_VENDOR, (Object[])null);
        		}
        	}
        }

        // All four probes failed.
        if( dbModel == null )
        {
        	throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
        }
       
        // A DB2zOS model throws here unless its zOS properties exist, so an incomplete data source
        // is never cached.
        if( dbModel.equals(DatabaseModel.DB2zOS) )
        	hasRequiredDB2zOSProperties(dataSourceName);
        	
        dataSourceToDatabaseType.put(dataSourceName, dbType);
       
        return dbType;
    }
    
    /**
     * The value is compared case-insensitively, so "Oracle" and "ORACLE" both select ORACLE.
     * "db2zos" also requires the zOS properties and throws without them. An unrecognized value is
     * traced and yields null, so probing proceeds.
     */
    private static DatabaseType getTypeFromJVMProperty( String dataSourceName )
    {
    	DatabaseType dbType = null;
    	
    	StringBuffer sb = new StringBuffer(DATABASE_TYPE_JVM_PREFIX);
    	sb.append(dataSourceName);
    	String jvmProperty = sb.toString();
			
    	String strDbType = ConfigValueLookup.getValue(jvmProperty, null);
    	if( strDbType != null )
    	{
    		String databaseType = strDbType.toLowerCase();
        	if( databaseType.equals(DBTYPE_DB2LUW) )
        	{
                dbType = DatabaseType.DB2;
        	}
        	else if( databaseType.equals(DBTYPE_SQLSERVER) )
        	{
                dbType = DatabaseType.MSSQL;
        	}
        	else if( databaseType.equals(DBTYPE_ORACLE) )
            {
                dbType = DatabaseType.ORACLE;
            }
            else if( databaseType.equals(DBTYPE_DB2ZOS) )
            {
            	hasRequiredDB2zOSProperties(dataSourceName);
                dbType = DatabaseType.DB2;
            }
            else
            {
            	if( logger.isDetailTraceEnabled() )
            	{
            		logger.traceDetail("JVM property: " + jvmProperty + " has unrecognized value: " + databaseType + ". Using auto-detection...");
            	}
            }
        	
        	if( dbType != null )
        		logger.info("Using JVM property override for data source '" + dataSourceName + "' - databaseType = " + databaseType);
    	}
        
    	return dbType;
    }

        
    /**
     * Subclasses may override this to change what determineBatchType falls back to.
     */
    protected int getDefaultBatchType()
    {
        return( DBContext.DB_BATCHTYPE_APPEND );
    }

    /**
     * A null size is treated as 0 before the vendor-specific check.
     */
    public boolean isLOBColumn(ColumnDef columnDef) {
        int dataType = PropConstraintsConsts.convertConstant(columnDef.getDatatype());
        int columnSize = 0;
        if( null != columnDef.getSize() ) {
        	columnSize = PropConstraintsConsts.convertConstant(columnDef.getSize());
        }
        return isLOBColumn(dataType,columnSize);
    }
    
    /**
     * Returns early when the handle has no JDBC name or transaction type. A message is computed
     * once per JDBC name; the second cache read after fetching properties reuses a result another
     * thread stored meanwhile. An exception from validateDataSource is logged and nothing is
     * cached, so the next construction retries. A non-empty message, cached or new, is warned
     * about on every construction.
     */
    private void validate()
    {
    	String jdbcName = dbHandle.getJdbcName();
        TransactionType txnType = dbHandle.getTransactionType();
        
        if( jdbcName == null || txnType == null )
            return;
        
        String message = validatedDataSources.get(jdbcName);
        if( message == null )
        {
            J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
            if( j2EEInstance != null )
            {
            	ConcurrentHashMap<String, String> dsProperties = j2EEInstance.getDataSourceProperties( jdbcName, 
            			                                                                               getDBModel().equals(DatabaseModel.DB2zOS) );
            	if( dsProperties != null )
            	{
            		message = validatedDataSources.get(jdbcName);
            		if( message == null )
            		{
            			try
            			{
            			    StringBuffer sbMessage = new StringBuffer( 120 );
            			    // Only DISTRIBUTED transactions validate the data source as XA.
            			    validateDataSource( dsProperties, sbMessage, txnType.equals(TransactionType.DISTRIBUTED) );
            			    message = sbMessage.toString();
            			    validatedDataSources.put(jdbcName, message);
            			}
            			catch( Throwable t )
            			{
            				logger.warn("Exception encountered during data source validation for '" + jdbcName + "': " + t.getMessage()); 
            			}
            		}
            	}
            }       
        }
        if( message != null && message.length() > 0 )
        	logger.warn("Data source '" + jdbcName + "' may have issues with the following properties: " + message);
    }
    
    /**
     * Default hook: it appends nothing, so the cached message is empty and no warning is logged.
     * Subclasses report problems through flagInvalidProperty.
     */
    protected void validateDataSource( ConcurrentHashMap<String, String> dsProperties, StringBuffer message, boolean isXA )
    {
    }

	/**
	 * Builds a comma-separated list. Starting empty, ("selectMethod", "cursor") gives
	 * "selectMethod (cursor)", and then ("enable2Phase", null) gives "selectMethod (cursor),
	 * enable2Phase".
	 */
	protected void flagInvalidProperty( StringBuffer message, String property, String detail )
	{
        if( message.length() > 0 )
            message.append( ", " );
        message.append(property);
        if( detail != null )
        {
            message.append(" (");
            message.append(detail);
            message.append(")");
        }
	}

    public abstract int getBatchType();

    public abstract String getUpdateLockClause();

    public abstract int getMaxVarcharSize();

    public abstract boolean getAllowsAlterColumn();

	public abstract boolean getAllowDeleteColumn();

    public abstract String getFormatColumnType(int dataType, int columnSize);

    public abstract String getFormatColumnType(int dataType, int columnSize, boolean isColumnNullable);

    public abstract String getTableLocationClause( String tableName );

    public abstract String getIndexLocationClause( String tableName, boolean isUnique, boolean isClustered, boolean isLOBTable );

    public abstract String getLOBLocationClause( String tableName, String columnName );

    public abstract boolean isLOBColumn(int dataType, int columnSize);

    public abstract boolean isColumnIndexable(int dataType, int columnSize);

    public abstract void setTextInRow(String tableName, String columnName);

    public abstract boolean indexExists(String tableName, String indexName);
    
    public abstract boolean getSupportsCaseInsensitiveIndexes();
    
    /**
     * Receives the map already holding the server, port, name, instance and user entries parsed
     * from the configuration value. The base class sets no DATABASE_URL entry on that path.
     */
    protected abstract void getDbUrlFromProperty( HashMap params );
    
    /**
     * These getters read the per-object-store parameter cache. The first call for an object store
     * fills it for all of them.
     */
    public String getDatabaseUrl()
    {
    	return getDbParameter( DATABASE_URL );
    }
    
    public String getDatabaseServer()
    {
    	return getDbParameter( DATABASE_SERVER );
    }
    
    public String getDatabasePort()
    {
    	return getDbParameter( DATABASE_PORT );
    }
    
    public String getDatabaseName()
    {
    	return getDbParameter( DATABASE_NAME );
    }
    
    public String getDatabaseInstance()
    {
    	return getDbParameter( DATABASE_INSTANCE );
    }
    
    public String getDatabaseUserName()
    {
    	return getDbParameter( DATABASE_USER );
    }
    
    /**
     * Not cached. It reads the encrypted DATABASE_PASSWORD binary from the GCD entry on each call
     * and decrypts it through the master domain context. It returns null when the entry or the
     * value is missing or empty.
     */
    public String getDatabaseUserPassword()
    {
    	GCDObject gcdObj = GCDHelper.getObjectNoError(dataStoreId);
        if( gcdObj != null )
        {
        	byte[] encryptedPassword = gcdObj.getBinaryValue(GCDAttributeId.DATABASE_PASSWORD, 0);
            if( encryptedPassword != null && encryptedPassword.length > 0 )
            {
           		return DomainContext.getMaster().masterDecryptDecodeString( encryptedPassword );
            }
        }
        return null;
    }

    /**
     * The map key is dataStoreId, so a null id makes the ConcurrentHashMap lookup throw. A
     * configuration value takes priority; an exception from parsing it propagates, because that
     * call is outside the try, and nothing is cached. Otherwise the JDBC metadata URL and user are
     * parsed by the subclass. On a parse failure only the raw URL and user are cached, so server,
     * port and name then read null.
     */
    @SuppressWarnings("unchecked")
	private String getDbParameter( String parameterName )
    {
    	HashMap dbParams = (HashMap) databaseParametersMap.get( dataStoreId );
    	if( dbParams == null )
    	{
    		String url = null;
    		String dbUser = null;
    		
        	dbParams = getDbParametersFromProperty();
        	if( dbParams == null )
        	{
        		try
        		{
        			try 
        			{
        				Connection conn = dbHandle.getDBConnection();
        				DatabaseMetaData dbMetadata = conn.getMetaData();
        				url = dbMetadata.getURL();
        				dbUser = dbMetadata.getUserName();

        				if( url == null )
        				{
        					throwConnectionParameterException( ExceptionContext.DB_PARSE_CONNECTION_MISSING_URL, null );
        				}

        				if( dbUser == null )
        				{
        					throwConnectionParameterException( ExceptionContext.DB_PARSE_CONNECTION_MISSING_USER, null );
        				}
        			}
        			catch( SQLException e ) 
        			{
        				throwConnectionParameterException( ExceptionContext.DB_PARSE_CONNECTION_MISSING_URL, null );
        			}
        			
        			dbParams = getDbParameters( url, dbUser );
        		}
        		catch( EngineRuntimeException ere )
        		{
        			logger.warn("Database connection information could not be adequately parsed due to the following exception: " + ere.getMessage() );
        			dbParams = new HashMap();
        			dbParams.put( DATABASE_URL, url );
        			dbParams.put( DATABASE_USER, dbUser );
        		}
        	}
        	databaseParametersMap.put( dataStoreId, dbParams );
    	}
    	return (String) dbParams.get( parameterName );
    }
    
    @SuppressWarnings("unchecked")
	private HashMap<String, String> getDbParametersFromProperty()
    {
    	// The property is looked up first as "com.fentanix.engine.dburl.<symbolic name>", then as
    	// "com.fentanix.engine.dburl.<id>". A symbolic name containing a space is replaced by the
    	// id, so both lookups use the id.
    	String osName = getObjectStoreName( dataStoreId, true );
    	String jvmPropName = DATABASE_URL_JVM_PREFIX + osName;
    	String jvmPropValue = ConfigValueLookup.getValue( jvmPropName, null);
    	if( jvmPropValue == null )
    	{
    		jvmPropName = DATABASE_URL_JVM_PREFIX + dataStoreId.toString();
    		jvmPropValue = ConfigValueLookup.getValue( jvmPropName, null);
    		if( jvmPropValue == null )
    		    return null;
    	}

    	String dbServer = null;
    	String dbPort = null;
    	String dbInstance = null;
    	String dbName = null;
    	String dbUser = null;
        // Each ';'-separated segment must split into exactly one name and one value; other
        // segments and unknown names are ignored, and a repeated name keeps its last value.
        // "dbserver=h1;dbport=50000;dbname=D;dbuser=u" gives server h1, port 50000, name D, user u
        // and a null instance.
        String[] params = jvmPropValue.split(";");
        for (int i = 0; i < params.length; i++)
        {
            String[] equals = params[i].split("=");
            if( equals[0].equalsIgnoreCase( DATABASE_SERVER ) && equals.length == 2)
            {
                dbServer = equals[1];
            }
            else if( equals[0].equalsIgnoreCase( DATABASE_PORT ) && equals.length == 2)
            {
                dbPort = equals[1];
            }
            else if( equals[0].equalsIgnoreCase( DATABASE_INSTANCE ) && equals.length == 2)
            {
                dbInstance = equals[1];
            }
            else if( equals[0].equalsIgnoreCase( DATABASE_NAME ) && equals.length == 2)
            {
                dbName = equals[1];
            }
            else if( equals[0].equalsIgnoreCase( DATABASE_USER ) && equals.length == 2)
            {
            	dbUser = equals[1];
            }
        }

        // Server, port and name are always required; instance is required only for the DB2zOS
        // model, and the user is optional. A missing required value throws and the method does not
        // return.
        if( dbServer == null || dbPort == null || dbName == null || ( dbInstance == null && getDBModel().equals(DatabaseModel.DB2zOS) ) )
        {
        	throwConnectionParameterException( ExceptionContext.DB_PARSE_CONNECTION_UNKNOWN_URL, jvmPropValue );
        }
        
        HashMap<String, String> dbParams = new HashMap<String, String>();
        dbParams.put( DATABASE_SERVER, dbServer );
        dbParams.put( DATABASE_PORT, dbPort );
        dbParams.put( DATABASE_NAME, dbName );
        dbParams.put( DATABASE_INSTANCE, dbInstance );
        dbParams.put( DATABASE_USER, dbUser );
        getDbUrlFromProperty(dbParams);
        
        if( logger.isDetailTraceEnabled() )
        	logger.traceDetail( "Extracting database parameters from JVM property='" + jvmPropName + "' with value=" + 
                                jvmPropValue + " => server=" + dbServer + ", port=" + dbPort + 
                                ", dbName=" + dbName + ", instance=" + dbInstance + ", user=" + dbUser + ", url=" );
        
        return dbParams;
    }
    
    /**
     * Always throws. The arguments name the configuration key that could supply the parameters and
     * the template its value should follow. A non-null dburl is placed first so the message can
     * show what failed to parse.
     */
    protected void throwConnectionParameterException( ExceptionContext ec, String dburl )
    {
    	String osName = getObjectStoreName( dataStoreId, true );
    	String jvmPropName = DATABASE_URL_JVM_PREFIX + osName;
    	String jvmPropValue = DATABASE_URL_FORMAT;
    	if( getDBModel().equals(DatabaseModel.DB2zOS) )
            jvmPropValue = DATABASE_URL_FORMAT_ZOS;

    	if( dburl == null )
    	{
    		throw new EngineRuntimeException( ExceptionCode.DB_CANT_EXTRACT_CONNECTION_PARAMETERS, null, ec, new Object[] {jvmPropName, jvmPropValue});
    	}
        throw new EngineRuntimeException( ExceptionCode.DB_CANT_EXTRACT_CONNECTION_PARAMETERS, null, ec, new Object[] {dburl, jvmPropName, jvmPropValue});
   }
    
    /**
     * The subclass parses the driver's JDBC URL plus the user into the same parameter keys.
     */
    abstract HashMap getDbParameters(String url, String dbUser);
	
    protected void throwEngineException(SQLException sqlExcept)
    {
    	throwEngineException( sqlExcept, null );
    }
	
    protected abstract void throwEngineException(SQLException sqlExcept, String sql );
    
    /**
     * Default emits no extra LOB DDL. Subclasses that need it add statements to stmtList.
     */
    public void getLOBStatements( String baseTable, String lobColumn, String indexLocation, boolean forDomainProperty, DBStatementList stmtList )
    {
        return;
    }
    
    /**
     * Default emits no separate primary key index DDL.
     */
    public void getPKIndexStatement( String indexLocation, String tableName, String pkColumn, DBStatementList stmtPKIndex )
    {
        return;
    }
    
    protected void logDDL( String sqlStmt )
    {
    	// DDL is logged only when com.fentanix.db.ddlTracing is non-zero. The file is
    	// "<tempdir>/<jdbcName>_ddl.log", or "ddl.log" when the JDBC name is empty.
    	if( ddlTracing == 0 || sqlStmt == null || sqlStmt.length() == 0 )
    		return;
    	
    	if( ddlLog == null )
    	{
    		// Built once per context from the server's temporary files directory.
    		StringBuffer ddlLogBuf = new StringBuffer( J2EEServerUtil.getInstance().getTemporaryFilesDirectory() );
    		ddlLogBuf.append( File.separator );
    		String jdbcName = getJdbcName();
    		if( jdbcName.length() > 0 )
    		{
    			ddlLogBuf.append( jdbcName );
    			ddlLogBuf.append( "_" );
    		}
    		ddlLogBuf.append( "ddl.log" );
    		
    		ddlLog = ddlLogBuf.toString();
    	}
    	
    	try
    	{
            // A new SimpleDateFormat is made per call because the class is not thread-safe. Each
            // line starts with a UTC timestamp in ISO 8601 form, then " -- " and the statement.
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
            sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
            StringBuffer ddlsb = new StringBuffer();
            ddlsb.append( sdf.format(new Date()) );
            ddlsb.append( " -- " );
            ddlsb.append( sqlStmt );
            // The file is opened in append mode and closed for each statement, so lines from
            // several contexts sharing a JDBC name go into the same file.
            FileOutputStream fos = new FileOutputStream( ddlLog, true );
            OutputStreamWriter osw = new OutputStreamWriter( fos, Charsets.CHARSET_UTF_8 );
            PrintWriter pw = new PrintWriter( new BufferedWriter( osw ));
    		pw.println( ddlsb.toString() );
    		pw.flush();
    		pw.close();
    	}
    	catch( IOException ioe )
    	{
    		logger.warn( "An exception occurred while attempting to log DDL statements - continuing...", ioe );
    	}
    }

    public int getNtextSize()
    {
    	return DB_NTEXT_SIZE;
    }
    
    public abstract boolean ddlInLocalTransaction();
    
    protected abstract int getMaxIndexLength();
    
    public abstract String getTimeSpan(long timeMillis);
    
    public abstract String getTimeSpanMinutes(long timeMillis);
    
    public abstract String getTimeSpanHours(long timeMillis);
    
    public abstract String getTimeSpanDays(long timeMillis);

    public abstract String getCurrentDateFunction();

    public abstract String getCurrentUTCDateFunction();
    
    public abstract String getIdLiteral(Id id);
    
    /**
     * Writes two hex characters per id byte starting at index and returns the next free index, so
     * buf needs room for twice the byte count. Byte 0x3C writes '3','C'. For byte -1, the shift
     * gives -1 and the masks give 15 and 15, so it writes 'F','F'.
     */
    protected static int getIdLiteralHelper(Id id, char[] buf, int index)
    {
        byte[] idBytes = id.getBytes();
        for (int i = 0; i < idBytes.length; i++)
        {
            buf[index++] = HEX[(idBytes[i] >> 4) & 0xf];
            buf[index++] = HEX[idBytes[i] & 0xf];
        }
        return index;
    }

    protected void traceDDL()
    {
    }
    
    /**
     * Uses dbProps when getDBModel found zOS properties. Otherwise it reads configuration key
     * "<jdbcName>.<propertyName>".
     */
    protected String getDataSourceProperty( String propertyName )
    {
    	if( dbProps == null || dbProps.isEmpty() )
    	{
        	StringBuffer sb = new StringBuffer(getJdbcName());
        	sb.append('.');
        	sb.append(propertyName);
        	return ConfigValueLookup.getValue(sb.toString(), null);
    	}
    	else
    	{
    		return dbProps.get(propertyName);
    	}
    }
    
    /**
     * Runs one SQL string on the handle's connection without closing the connection. It returns
     * the JDBC update count, which is -1 when the statement produced a result set or no count. The
     * statement is closed and nulled before success tracing, so the catch block never closes it
     * twice. Failures go through throwEngineException with the SQL attached.
     */
    public int executeSimpleStatement( String qualifiedSqlString )
    {
    	Connection con = null;
    	Statement stmt = null;
    	int retVal = -1;

    	String hashCode = null;
        PerformanceTimer sqlTimer = new PerformanceTimer(true);
        
    	try
    	{
    		con = getDBConnection();
    		stmt = con.createStatement();
            if( logger.isModerateTraceEnabled() )
            {
                hashCode = String.format("%08x", stmt.hashCode()).toUpperCase();
                logger.traceModerate("Executing SQL (" + hashCode + "): \"" + qualifiedSqlString + "\"");
            }
    		stmt.execute(qualifiedSqlString);
    		retVal = stmt.getUpdateCount();
    		stmt.close();
    		stmt = null;
            if( logger.isModerateTraceEnabled() && hashCode != null )
            {
            	String longRunning = "";
            	double sqlTime = sqlTimer.getElapsedTime(true);
            	if( sqlTime > longRunningSQLTraceTime )
            		longRunning = ". Long running SQL: " + qualifiedSqlString;
                logger.traceModerate("Executed  SQL (" + hashCode + ") in " + String.format("%.3f", sqlTime) +
            			    	     " milliseconds" + longRunning);
            }
    	}
    	catch( SQLException e )
    	{
    		if( stmt != null )
    		{
    			try
    			{
    				stmt.close();
    			}
    			catch(Throwable e1)
				{
    				logger.error("Can't close DB stmt", e1);
				}
    		}
            if( logger.isModerateTraceEnabled() && hashCode != null )
            {
            	String longRunning = ".";
            	double sqlTime = sqlTimer.getElapsedTime(true);
            	if( sqlTime > longRunningSQLTraceTime )
            		longRunning = ". Long running";
                logger.traceModerate("Executed  SQL (" + hashCode + ") with failure in " + String.format("%.3f", sqlTime) +
            			    	     " milliseconds. Error: " + e.getMessage() + longRunning + " SQL: \"" + qualifiedSqlString + "\"");
            }
    	    throwEngineException(e, qualifiedSqlString);
    	}

    	return retVal;
    }
    
    /**
     * An empty schema becomes null, which JDBC metadata treats as no schema filter; a non-empty
     * one is uppercased. The table name is passed unchanged. It returns null when the table has no
     * primary key. Otherwise it returns the first index, among unique indexes only, whose column
     * at ordinal position 1 is a key column.
     */
    public String getPrimaryKeyIndex(String tableName)
    {
    	ResultSet rs = null;
    	String schemaParam = schemaName;
    	if (schemaParam != null)
    	{
    		if (schemaParam.length() > 0)
    			schemaParam = schemaParam.toUpperCase();
    		else
    			schemaParam = null;
    	}
    	Connection connection = null;
    	String indexName;
    	String columnName;
    	String ordPosition;
        String pkIndex = null;

    	try
    	{
    		connection = getDBConnection();
    		DatabaseMetaData metaData = connection.getMetaData();

    	    rs = metaData.getPrimaryKeys(null, schemaParam, tableName);
    	    ArrayList<String> primaryKeys = new ArrayList<String>();
    	    while (rs.next()) 
    	    {
    	        columnName = rs.getString("COLUMN_NAME");
    	        primaryKeys.add(columnName);
    	    }
    	    // This early return still passes through the finally block, which closes the primary
    	    // key ResultSet.
    	    if (primaryKeys.isEmpty())
    	    	return pkIndex;
    	    
    	    // The primary key index is the one whose first column is a primary key column
    	    rs.close();
    	    rs = metaData.getIndexInfo(null, schemaParam, tableName, false, true);
    	    while (rs.next()) 
    	    {
    	        columnName = rs.getString( "COLUMN_NAME" );
    	        indexName = rs.getString( "INDEX_NAME" );
    	        ordPosition = rs.getString( "ORDINAL_POSITION" );

    	        if (primaryKeys != null)
    	    	{
    	        	if (primaryKeys.contains(columnName) && ordPosition.equals("1"))
    	        	{
    	        		pkIndex = indexName;
    	        		break;
    	        	}
    	    	}
    	    }
        }
        catch (SQLException e)
        {
            throwEngineException(e, "Retrieving primary key index name from " + tableName);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                }
            }
        }

        return pkIndex;
    }

    public void registerTransactionListener(Synchronization sync)
    {
    	dbHandle.registerTransactionListener(sync);
    }
    
    /**
     * The Qualified variants take a ready FROM clause, while the others first prefix the table
     * with the schema through getQualifiedDBObjectName.
     */
    public boolean checkExistsQualified(String qualifiedClause, String whereClause, DBInBindingList whereVals)
    {
    	return checkExistsImpl(qualifiedClause, whereClause, whereVals);
    }
    
    public boolean checkExists(String tableName, String whereClause, DBInBindingList whereVals)
    {
    	return checkExistsImpl(getQualifiedDBObjectName(tableName), whereClause, whereVals);
    }
    
	private boolean checkExistsImpl(String qualifiedClause, String whereClause, DBInBindingList whereVals)
    {
        DBStatementSelect sql = new DBStatementSelect(this);
        sql.setFromClause(qualifiedClause);
        sql.setWhereClauseWithBindings(whereClause, whereVals);

        return checkExistsStatement(sql);
    }

    /**
     * Changes the caller's statement by limiting it to one row and selecting the literal 1. It
     * closes the statement on every path, so the statement cannot be reused. An
     * EngineRuntimeException is rethrown only after the close.
     */
    public boolean checkExistsStatement(DBStatementSelect sql)
    {
    	boolean exists = false;
    	DBResult res;
    	
        EngineRuntimeException savedEx = null;

        try
        {
        	sql.setTopN(1);
        	sql.addToSelectList("1");
            res = sql.execute();
            exists = res.nextRow();
        }
        catch( EngineRuntimeException ex ) {
            savedEx = ex;
        }
        finally {
            sql.close();
            if (savedEx != null) {
                throw savedEx;
            }
        }
        return exists;
    }

    public boolean checkExistsCaseSensitiveQualified(String qualifiedClause, String whereClause, DBInBindingList whereVals,
    		                                         String caseSensitiveColumn, String caseSensitiveValue)
    {
    	return checkExistsCaseSensitiveImpl(qualifiedClause, whereClause, whereVals, caseSensitiveColumn, caseSensitiveValue);
    }
    
    public boolean checkExistsCaseSensitive(String tableName, String whereClause, DBInBindingList whereVals,
    		                                String caseSensitiveColumn, String caseSensitiveValue)
    {
    	return checkExistsCaseSensitiveImpl(getQualifiedDBObjectName(tableName), whereClause, whereVals, caseSensitiveColumn, caseSensitiveValue);
    }

    /**
     * Fetches caseSensitiveColumn for every row matching whereClause and compares in Java with
     * equals, stopping at the first exact match. This gives a case-sensitive test even where the
     * database compares case-insensitively. For rows "Doc" and "doc" with value "doc", the second
     * row matches. A non-null caseSensitiveValue is required once any row is returned.
     */
    private boolean checkExistsCaseSensitiveImpl(String qualifiedClause, String whereClause, DBInBindingList whereVals,
            									 String caseSensitiveColumn, String caseSensitiveValue)
    {
    	boolean exists = false;

    	EngineRuntimeException savedEx = null;
        
        DBStatementSelect sql = new DBStatementSelect(this);
        try
        {
        	sql.setFromClause(qualifiedClause);
        	sql.addToSelectList(caseSensitiveColumn);
            sql.setWhereClauseWithBindings(whereClause, whereVals);
            DBResult res = sql.execute();

            while( ! exists && res.nextRow()) 
            {
                if( caseSensitiveValue.equals( res.getString(0) ))
                	exists = true;
            }
        }
        catch( EngineRuntimeException ex )
        {
            savedEx = ex;
        }
        finally
        {
            sql.close();
            if (savedEx != null)
                throw savedEx;
        }
        return exists;
    }

    /**
     * The base returns null for both XML helpers. Subclasses with virtual column support supply
     * real clauses.
     */
    protected String getSharedColumnXML( HashMap<String, Object> virtualColumns )
    {
    	return null;
    }
    
    protected String getBlobbedFromClause(HashMap<String, HashMap<String, PropertyInfo>> xmlColumnsTableList,
                                          String fromClause)
    {
    	return null;
    }

    /**
     * Base capability flags report no virtual columns and no table overflow; subclasses override
     * them.
     */
    public boolean getSupportsVirtualColumns()
    {
        return false;
    }

    public boolean getSupportsTableOverflow()
    {
        return false;
    }
    
    public boolean isTableOverflowEnabled()
    {
    	return false;
    }
    
    public static int getMaxOverflowTables()
    {
		return numOverflowTables;
    }
    
    public static boolean isSlicedTableName( String tableName )
    {
		return(tableName.matches(slicePattern));
    }

    /**
     * An unsliced name always gets S1_. A sliced SN_ name gets S(N+1)_ only while N <
     * numOverflowTables, and null otherwise. With numOverflowTables 3: "Doc" gives "S1_Doc",
     * "S1_Doc" gives "S2_Doc", "S2_Doc" gives "S3_Doc" and "S3_Doc" gives null.
     */
    public static String getNextSlicedTableName( String tableName )
    {
    	String nextSlicedTableName = null;
    	String baseName = null;

    	if( isSlicedTableName(tableName) )
        {
        	baseName = null;
        	for( int i = 0 ; i < (numOverflowTables-1) ; i++ )
        	{
        		if( tableName.startsWith(slicePrefixes[i]) )
        		{
        			baseName = tableName.substring( slicePrefixes[i].length() );
        			nextSlicedTableName = slicePrefixes[i+1] + baseName;
        			break;
        		}
        	}
        }
        else 
        {
        	nextSlicedTableName = slicePrefixes[0] + tableName;
        }

        return( nextSlicedTableName );
    }

    /**
     * Strips the three-character prefix and walks the prefixes up to the current one. With
     * numOverflowTables 3, "S1_Doc" gives "Doc", "S2_Doc" gives "S1_Doc" and "S3_Doc" gives
     * "S2_Doc". With 1 the loop never runs, so every sliced name yields the base name. Unsliced
     * names give null.
     */
    public static String getPreviousTableName( String tableName )
    {
    	if(isSlicedTableName(tableName) )
        {
    		String baseName = tableName.substring( slicePrefixes[0].length() );
    		
        	String previousName = baseName;
        	for( int i = 0 ; i < (numOverflowTables-1) ; i++ )
        	{
        		if( tableName.startsWith(slicePrefixes[i]) )
        			break;

        		previousName = slicePrefixes[i] + baseName;
        	}
     		return previousName;
        }
        
    	return null;
    }
    
    /**
     * "S3_Doc" gives "object_id3" when numOverflowTables is at least 3, and null otherwise, as do
     * unsliced names.
     */
    public static String getSlicedPKColumn( String tableName )
    {
    	String columnName = null;
    	if( tableName.matches(slicePattern) )
        {
        	for( int j = 0 ; j < numOverflowTables ; j++ )
        	{
        		if( tableName.startsWith(slicePrefixes[j]) )
        		{
        			columnName = sliceColumns[j];
        			break;
        		}
        	}
        }
    	
		return( columnName );
    }
    
    
    /**
     * Active only when qualification is enabled and a schema is set. With schema "OS1",
     * "DocVersion" gives "OS1.DocVersion", cached in the per-schema map shared with other
     * contexts. A name already containing a dot is returned unchanged and is not cached.
     */
    public String getQualifiedDBObjectName(String objectName)
    {
        if (objectName == null)
            return(objectName);
        
        if (qualifyObjectNames && schemaName.length() > 0)
        {
            String qualified = mapNameToQualified.get(objectName);
            if (qualified == null)
            {
            	if (objectName.indexOf('.') != -1)
            	{
            		if (logDoubleQualification) 
            			logger.error("Attempt to double-qualify DB object name", new Exception(objectName));
            		return objectName;
            	}
            	qualified = schemaName + "." + objectName;
                mapNameToQualified.put(objectName, qualified);
            }
            return qualified;
        }

        return(objectName);
    }
    
    public String getSchemaName()
    {
    	return(schemaName);
    }
    
    /**
     * Double quotes become spaces and the result is trimmed: "\"MySchema\"" gives MySchema, while
     * an inner quote in a"b gives "a b".
     */
    public String getUnquotedSchemaName()
    {
    	if( schemaName == null )
    		return null;

    	return( schemaName.replace('"', ' ').trim() );
    }
    
    /**
     * Switches to the cache for the new schema. An empty name keeps the previous map, but
     * getQualifiedDBObjectName stops qualifying because the schema length is 0.
     */
    public void setSchemaName(String schemaName)
    {
    	this.schemaName = schemaName;
    	
        establishQualifiedNameMap();
    }
    
    /**
     * Cuts at the first dot only: "S.T" gives "T" and "a.b.c" gives "b.c".
     */
    public String getUnqualifiedDBObjectName(String objectName)
    {
        if (objectName != null && objectName.indexOf('.') != -1)
        	return (objectName.substring(objectName.indexOf('.')+1));
        
        return(objectName);
    }
    
    public String getQualifiedTableName(ClassInfo classInfo)
    {
    	return getQualifiedDBObjectName(classInfo.getTableName());
    }
    
    public String getQualifiedTableName(PropertyInfo propInfo)
    {
    	return getQualifiedDBObjectName(propInfo.getTableName());
    }
    
    /**
     * Attaches this context to the shared cache for the current schema, creating and registering
     * one when none exists. An empty or null schema leaves the field unchanged.
     */
    private void establishQualifiedNameMap()
    {
	    if( schemaName != null && schemaName.length() > 0 ) 
	    {
	    	mapNameToQualified = mapSchemaToNameMap.get(schemaName);
	    	if( mapNameToQualified == null )
	    	{
	    		mapNameToQualified = new ConcurrentHashMap<String, String>();
	    		mapSchemaToNameMap.put( schemaName, mapNameToQualified );
	    	}
	    	return;
	    }
    }

    /**
     * Does nothing for types other than SQL Server and Oracle. Double quotes are stripped from the
     * name. On Oracle it creates a user with the database's default permanent and temporary
     * tablespaces and unlimited quota on the permanent one, and it throws E_CONSTRAINT_VIOLATED if
     * either default is missing.
     */
    public void createSchema(String schemaName)
    {
        if (!getDBType().equals(DatabaseType.MSSQL) &&
            !getDBType().equals(DatabaseType.ORACLE))
            return;

        String useSchemaName = schemaName;
        if (schemaName.indexOf("\"") != -1)
        	useSchemaName = schemaName.replaceAll("\"", " ").trim();
        
        if (getDBType().equals(DatabaseType.MSSQL))
        {
            DBStatement stmt = new DBStatement(this, true);
            stmt.addSQL("CREATE SCHEMA " + useSchemaName);
            try
            {
                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
        }
        else
        {
            // On Oracle a schema is a user
            String tbspName = getDefaultTablespace("DEFAULT_PERMANENT_TABLESPACE");
            String tmpTbspName = getDefaultTablespace("DEFAULT_TEMP_TABLESPACE");
            if (tbspName == null || tmpTbspName == null)
            {
                throw new EngineRuntimeException(
                                                 ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.DB_MISSING_DEFAULT_TABLESPACE,
                                                 new Object[] { useSchemaName });
            }

            String schemaPwd = generateSchemaPwd();

            DBStatement stmt = new DBStatement(this, true);
            StringBuffer createUserSQL = new StringBuffer("CREATE USER ");
            createUserSQL.append(useSchemaName);
            createUserSQL.append(" IDENTIFIED BY ");
            createUserSQL.append(schemaPwd);
            createUserSQL.append(" DEFAULT TABLESPACE ");
            createUserSQL.append(tbspName);
            createUserSQL.append(" TEMPORARY TABLESPACE ");
            createUserSQL.append(tmpTbspName);
            createUserSQL.append(" QUOTA UNLIMITED ON ");
            createUserSQL.append(tbspName);
            createUserSQL.append(" ACCOUNT UNLOCK");
            stmt.addSQL( createUserSQL.toString() );

            // The traced copy of the SQL shows asterisks in place of the generated password. The
            // password is lowercase letters only, so replaceFirst's regex reading matches it
            // literally.
            stmt.setTraceableSQL( createUserSQL.toString().replaceFirst(schemaPwd, "**********") );

            try
            {
                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
        }
    }

    /**
     * Reads one row of Oracle's DATABASE_PROPERTIES by property name and returns null when no row
     * exists.
     */
    private String getDefaultTablespace(String tablespace)
    {
        String defTbsp = null;
        DBStatement stmt = new DBStatement(this, false);   
        stmt.addSQL("SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME = '" + tablespace + "'");
        try
        {
            DBResult res = stmt.execute();
            if (res.nextRow())
                defTbsp = res.getString(0);
        }
        finally
        {
            stmt.close();
        }

        return defTbsp;
    }

    /**
     * Eight characters, each nextInt(26) + 97, which is 'a' through 'z': 0 gives 'a' and 25 gives
     * 'z'.
     */
    private String generateSchemaPwd()
    {
        SecureRandom random = new SecureRandom();
        char[] pwd = new char[8];
        for (int i = 0; i < pwd.length; i++)
        {
            char nextCh = (char) (random.nextInt(26) + 97);
            pwd[i] = nextCh;
        }

        return String.valueOf( pwd );
    }

    /**
     * SQL Server compares SCHEMA_NAME exactly, while Oracle compares USERNAME case-insensitively.
     * Any other type returns true without querying. Double quotes are stripped before binding, as
     * in createSchema.
     */
    public boolean schemaExists(String schemaName)
    {
        boolean exists = true;
        String useSchemaName = schemaName;
        if (schemaName.indexOf("\"") != -1)
        	useSchemaName = schemaName.replaceAll("\"", " ").trim();

        DBInBindingList bindingList = new DBInBindingList();
        bindingList.add(useSchemaName);

        if (getDBType().equals(DatabaseType.MSSQL))
        {
            exists = checkExistsQualified("INFORMATION_SCHEMA.SCHEMATA", "SCHEMA_NAME = ?", bindingList);
        }
        else if (getDBType().equals(DatabaseType.ORACLE))
        {
            exists = checkExistsQualified("ALL_USERS", "lower(USERNAME) = lower(?)", bindingList);
        }

        return exists;
    }
}
