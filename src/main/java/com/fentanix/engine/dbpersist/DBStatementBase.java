package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Base class for database statements.
 */

public abstract class DBStatementBase
{
	// Static fields
	
	private static boolean forceForwardOnlyResultSetType =
		ConfigValueLookup.getValueAsBoolean("ForceForwardOnlyResultSetType", false);
	
    private static final Logger logger = Logger.getLogger(DBStatementBase.class, SubSystem.Database);

    // data-types for strongly typing in bindings
    public static final int    DATATYPE_INVALID                        = 0;
    /**
     * Codes 1 to 8 are the base property types; DATATYPE_INTEGER64 is 21 and so lies outside the
     * DATATYPE_MIN..DATATYPE_MAX range.
     */
    public static final int    DATATYPE_MIN                            = 1;
    public static final int    DATATYPE_MAX                            = 8;

    public static final int    DATATYPE_BINARY                         = 1;
    public static final int    DATATYPE_BOOLEAN                        = 2;
    public static final int    DATATYPE_DATETIME                       = 3;
    public static final int    DATATYPE_FLOAT64                        = 4;
    public static final int    DATATYPE_ID                             = 5;
    public static final int    DATATYPE_INTEGER32                      = 6;
    public static final int    DATATYPE_INTEGER64                      = 21;
    public static final int    DATATYPE_OBJECT                         = 7;
    public static final int    DATATYPE_STRING                         = 8;
    
    public static final int    DATATYPE_ANY_BASE_DATATYPE              = 9;

    // other internal datatypes
    public static final int    DATATYPE_CLASS                          = 10;
    
    // ResultRow datatype
    public static final int    DATATYPE_RESULT_ROW                     = 11;
    
    // Stream datatype
    public static final int    DATATYPE_STREAM                         = 12;
    
    // XML datatype
    public static final int    DATATYPE_XML                            = 13;

    // LongString datatype 
    public static final int    DATATYPE_LONGSTRING                     = 15;
    

    /**
     * Passing this as a min or max to setExpectedRowsAffected turns that bound off;
     * checkRowsAffected also accepts it as a count without checking.
     */
    public static final int ANY_UPDATE_COUNT = -1;
    
    /**
     * Trace caps for toString: strings show their first 63 characters, and byte arrays show their
     * first 32 bytes as 64 hex digits.
     */
    private static final int MAX_STRING_TRACE_LEN = 64;
    private static final int MAX_BINARY_TRACE_LEN = 32;
	
    // UTC calendar used when binding timestamp values
	final static Calendar UTC_CAL = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    
    // name of the column holding the shared properties XML
    public final static String SHARED_PROPERTIES_COLUMN = "shared_propvals";
    public final static int SHARED_COLUMN_AS_INT = 3;
	
	// classInfos and aliases used to bind the shared properties XML to the database.
	protected ArrayList<ClassInfo> classInfos = null;
	/**
	 * Kept parallel to classInfos: entry i is the alias for classInfos entry i, so both lists only
	 * grow together in addClassInfo.
	 */
	protected ArrayList<String> tableAliases = null;
	
	// contains all the key->value pairs of the shared columns in the database
	protected HashMap<String, Object> sharedColumnValues = null;
	
	// Attributes
	protected DBOutBindingList outBindings = null;
	protected DBContext dbContext;
	protected int fetchSize = 0;
	protected int timeout = 0;
	protected DBExecutionContext executionContext = null;
	protected int batchParamsAdded = 0;
	protected boolean hasInputStream = false;
	protected boolean isDDL = false;
	
	/**
	 * Compares values in a manner suitable for SQL, which usually means a case-insensitive comparison for Strings.
	 * @param val1 The first value being compared. Note it is assumed that every value implements Comparable except
	 * for com.fentanix.api.util.Id which requires DatabaseType for the comparison.
	 * @param val2 The second value being compared (same type as val1).
	 * @param dbType The DatabaseType for the comparison (used for Ids).
	 * @param caseSensitive True if a case-sensitive comparison should be used for Strings.
	 * @return 0 if val1 == val2; >0 if val1 >= val2; <0 if val1 <= val2.
	 */
	public static int compareValues(
	    Object val1, Object val2, DatabaseType dbType, boolean caseSensitive)
	{
        // val2 must have the same type as val1. The type is taken from val1 only, so a null val1
        // falls through to the Comparable cast and throws NullPointerException.
        if (val1 instanceof String && !caseSensitive)
        {
            return ((String) val1).compareToIgnoreCase((String) val2);
        }

        // Id has no plain ordering here; its comparison depends on the database type.
        if (val1 instanceof Id)
        {
            return ((Id) val1).compareTo(val2, dbType);
        }

        if (val1 instanceof java.util.Date)
        {
            return DateCompare.compareDates((java.util.Date) val1,
                (java.util.Date) val2);
        }

        // Assume it's Comparable for all other types...
        return ((Comparable)val1).compareTo((Comparable)val2);
	}
		
	
	/**
	 * Close the statement, freeing the database resources.
	 */
    public void close()
    {
    	// Do not call outBindings.close(), since the Object[] instances
    	// may be reused by the iterator.
    	outBindings = null;

        // Nulling the context is what lets execute, executeCount or addBatch build a new one;
        // otherwise execute and executeCount throw DB_FINISH_EXECUTE.
        if (executionContext != null)
        {
            executionContext.close();
            executionContext = null;
        }
        // Zero means "not set", so a reused statement falls back to driver defaults until these
        // are set again.
        fetchSize = 0;
        timeout = 0;
    }

    
	/**
	 * This leaves dbContext null, so a subclass must set it before anything executes.
	 */
	protected DBStatementBase( )
	{
		
	}
	
	/**
	 * Normal constructor, passing in the specific database context.
	 * @param dbcntx the db context to issue the command.
	 */
	public DBStatementBase( DBContext dbcntx )
	{
		dbContext = dbcntx;
		isDDL = false;
	}
	
	/**
	 * Alternative constructor for DDL commands (CREATE TABLE, DROP TABLE, etc).
	 */
	public DBStatementBase( DBContext dbcntx, boolean isDDL )
	{
		dbContext = dbcntx;
		this.isDDL = isDDL;
	}
	
	/**
	 * Get the DBContext for this statement
	 * @return the DBContext
	 */
	public DBContext getDBContext()
	{
		return dbContext;
	}
	
	
	/**
	 * Provided to verify the data type of the value entered.
	 * The per-column/per-mapped-type is not stored, mapping
	 * of property type of the object to the JDBC type tested
	 * is used instead.  The supported bindings sets are:
	 *
	 * <pre>
	 * Java class              Int type
	 * -----------------       ---------------------
	 * java.lang.String        DATATYPE_STRING
	 * java.lang.Integer       DATATYPE_INTEGER32
	 * java.lang.Long          DATATYPE_INTEGER64
	 * java.lang.Double        DATATYPE_FLOAT64
	 * java.lang.Boolean       DATATYPE_BOOLEAN
	 * java.util.Date          DATATYPE_DATETIME
	 * byte[ ]                 DATATYPE_BINARY
	 * DBStatementBase.InputStreamBinding               DATATYPE_STREAM
	 * com.fentanix.api.util.Id DATATYPE_ID
	 * </pre>
	 * @param i the object to test
	 * @return returns one of the DATATYPE_XXX datatypes defined within this class
	 * @throws EngineRuntimeException with <code>ExceptionCode.DB_BAD_DATATYPE</code>
	 */

	public static int checkBindingType( Object i )
	{
		// Checks run in order, so a Timestamp is reported as DATATYPE_DATETIME. Other Date
		// subclasses are reported that way as well.
		if ( i instanceof String )
			return DATATYPE_STRING;
		
		if ( i instanceof Integer )
			return DATATYPE_INTEGER32;
		
		if ( i instanceof Long )
			return DATATYPE_INTEGER64;
			
		if ( i instanceof Double )
			return DATATYPE_FLOAT64;
		
		if ( i instanceof Boolean )
			return DATATYPE_BOOLEAN;
		
		if ( i instanceof byte[] )
			return DATATYPE_BINARY;
		
		if ( i instanceof DBStatementBase.InputStreamBinding )
			return DATATYPE_STREAM;
		
		if ( i instanceof Date )
			return DATATYPE_DATETIME;
			
		if ( i instanceof Id )
			return DATATYPE_ID;
		
		// A null value reaches this point and is reported with a null class name.
		String inClass = null;
		if ( i != null )
			inClass = i.getClass().getName();
		
		throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, inClass);
	}

	/**
	 * Gets the configured SQL string of the entry.
	 * @return the SQL string for the object
	 */
	
	public abstract String getSQL( );
	
	/**
	 * Gets the Input Binding at the index specified.  It is only valid to fetch bindings
	 * <code>0 <= index < getInBindingSize()</code>
	 * @param index - The index of the binding to fetch
	 * @return an opaque object holding the value to the binding
	 */
	public abstract Object getInBinding( int index );
	
	/**
	 * Clears the In Bindings.
	 */
	abstract void resetInBindings();
	
	/**
	 * Gets the number of In Bindings
	 * @return the number of In Bindings
	 */
	public abstract int getInBindingSize();

	
	/**
	 * Gets the specific Output Binding defined by the supplied binding index.
	 * The datatypes for the binding returned would be one of the
	 * DATATYPE_XXX datatypes defined within this class.
	 * @param index - The index of the binding to fetch
	 * @return One of the integer DATATYPE_XXX values defined in this class
	 */
	public int getOutBinding( int index )
	{
		// Only valid when getOutBindingSize() is not -1; with no out bindings this dereferences
		// null.
		return outBindings.getDatatype(index);
	}
	
	/**
	 * Fetches the number of output bindings.
	 * @return the number of output bindings, or -1 if there are none
	 */
	public int getOutBindingSize( )
	{
		if ( outBindings == null )
			return -1;
		return outBindings.getSize();
	}

	
	/**
	 * Executes the SQL statement from getSQL() with the in bindings and
	 * retrieves the first result.
	 * @return the first result of the execution
	 */
	public DBResult execute( )
	{
    	try 
    	{
    		// A statement runs once until close() clears its execution context.
    		if (executionContext != null)
    			throw new EngineRuntimeException(ExceptionCode.DB_FINISH_EXECUTE, null);
        	
    		executionContext = buildSingleExecution();
        	return executionContext.getNextResult();
    	}
    	catch ( SQLException se )
    	{
    		dbContext.throwEngineException( se );
    	}

    	return null;
	}
	
	/**
	 * Executes the SQL statement from getSQL() with the in bindings.
	 * This statement is expected to only return the number
	 * of affected rows.  This function returns purely this value.
	 * @return the number of affected rows
	 */
	public int executeCount( )
	{
    	try 
    	{
    		if (executionContext != null)
    			throw new EngineRuntimeException(ExceptionCode.DB_FINISH_EXECUTE, null);
        	
    		executionContext = buildSingleExecution();        		
        	return executionContext.getNextCount();
    	}
    	catch ( SQLException se )
    	{
    		dbContext.throwEngineException( se );
    	}
    	
		return 0;
	}
	
	/**
	 * Executes the batch built up by addBatch() and retrieves the update count array.
	 * @return array of affected entries containing Statement.SUCCESS_NO_INFO,
	 * Statement.EXECUTE_FAILED, or the actual rows affected
	 */
	public int [] executeBatch()
	{
		int counts[] = null;
		String hashCode = null;
		String sqlStmt = null;
		PerformanceTimer sqlTimer = null;
		
    	try 
    	{
            // A batch needs a prior addBatch call, which creates the context and counts the bound
            // parameters.
            if (executionContext == null || batchParamsAdded == 0)
            {
        		throw new EngineRuntimeException(ExceptionCode.DB_FINISH_EXECUTE, null);
            }
        	
            if (logger.isModerateTraceEnabled())
            {
            	sqlStmt = executionContext.getExecutionElement(0).toString();
            	// The hash code, as 8 upper-case hex digits, ties the "Executing" and "Executed"
            	// trace lines for this statement together.
            	hashCode = String.format("%08x", hashCode()).toUpperCase();
                logger.traceModerate("Executing SQL ("  + hashCode + "): " + sqlStmt);
                sqlTimer = new PerformanceTimer(true);
            }
            
            PreparedStatement ps = executionContext.getExecutionElement(0).getPreparedStatement();
	        counts = ps.executeBatch();

            if (logger.isModerateTraceEnabled() && sqlTimer != null)
            {
            	String longRunning = "";
            	double sqlTime = sqlTimer.getElapsedTime(true);
            	if (sqlTime > DBContext.longRunningSQLTraceTime)
                    longRunning = ". Long running SQL: " + sqlStmt;
                logger.traceModerate("Executed  SQL ("  + hashCode + 
                	") in " + String.format("%.3f", sqlTime) +
                	" milliseconds" + longRunning);
            }
	        
	        // The in-bindings and counter are reset, but the execution context stays. The next
	        // addBatch therefore reuses the same prepared statement and starts binding from index
	        // 0.
	        resetInBindings();
	        batchParamsAdded = 0;
    	}
    	catch ( SQLException se )
    	{
    		// sqlStmt is still null when moderate trace is off, so it is rebuilt for the exception
    		// text.
    		sqlStmt = executionContext.getExecutionElement(0).toString();
            if (logger.isModerateTraceEnabled() && sqlTimer != null)
            {
                String longRunning = ": ";
            	double sqlTime = sqlTimer.getElapsedTime(true);
            	if (sqlTime > DBContext.longRunningSQLTraceTime)
                    longRunning = ". Long running SQL: ";
                logger.traceModerate("Executed  SQL ("  + hashCode +
                	") with error '" + se.getMessage() + "' in " + 
                	String.format("%.3f", sqlTime) +
                	" milliseconds" + longRunning + sqlStmt);
            }
                	
    		dbContext.throwEngineException( se, sqlStmt);
    	}
    	
    	return counts;
	}
	
    /**
     * Adds the current batch (this statement entry) to the prepared statement.
     */
    public void addBatch()
    {
    	try 
    	{
            // First row: buildSingleExecution binds every current in-binding. batchParamsAdded
            // then marks how many bindings one row uses.
            if (executionContext == null)
            {
            	executionContext = buildSingleExecution();
            	batchParamsAdded = getInBindingSize();
            	executionContext.getExecutionElement(0).getPreparedStatement().addBatch();
            }
            else
            {
                PreparedStatement ps = executionContext.getExecutionElement(0).getPreparedStatement();
                // Later rows bind only the bindings added since the last call, shifted to
                // positions starting at 1. With 3 parameters and 6 bindings, indexes 3, 4 and 5 go
                // to positions 1, 2 and 3. Each row must therefore add exactly as many bindings as
                // the SQL has parameters.
                for (int i = batchParamsAdded; i < getInBindingSize(); i ++)
                {
                    setBinding(ps, i + 1 - batchParamsAdded, getInBinding(i));
                }
                ps.addBatch();
                batchParamsAdded = getInBindingSize();
            }
    	}
    	catch ( SQLException se )
    	{
    		dbContext.throwEngineException( se );
    	}
    }

	/**
	 * Sets the minimum and maximum ranges expected for the affected entry counter
	 * checked by <code>checkRowsAffected</code>.  For minimum or maximum the value
	 * <code>ANY_UPDATE_COUNT</code> disables that test.
     * @see #ANY_UPDATE_COUNT
     * @param min the inclusive minimum (>=) value for check to succeed
     * @param max the inclusive maximum value (<=) for check to succeed
	 */
	public void setExpectedRowsAffected( int min, int max )
	{
		minExpectedRowsAffected = min;
		maxExpectedRowsAffected = max;
	}
	
	private int minExpectedRowsAffected = ANY_UPDATE_COUNT;
	private int maxExpectedRowsAffected = ANY_UPDATE_COUNT;

	private boolean updateCountRequired = false;
	
	/**
	 * The counter is tested based upon <code>setExpectedRowsAffected(min, max)</code>
	 * to identify that it matches the minimum and maximum ranges expected.
	 * @see #setExpectedRowsAffected
     * @param rowsAffected the row count received from the back-end
	 * @throws EngineRuntimeException with <code>ExceptionCode.E_UNEXPECTED_EXCEPTION</code> or
	 *	<code>ExceptionCode.E_OBJECT_NOT_FOUND</code> based upon 
	 *  the relationship of the minimum/maximum attribute to the actual value returned.
	 */
	public void checkRowsAffected(int rowsAffected)
	{
        switch (rowsAffected)
        {
            // When no count is required, SUCCESS_NO_INFO falls through into the ANY_UPDATE_COUNT
            // case and is accepted.
            case Statement.SUCCESS_NO_INFO:
                if (isUpdateCountRequired())
                {
                    // Count is explicitly required but the driver did not report it.
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null,
                            ExceptionContext.DB_UPDATE_COUNT_REQUIRED,
                            new Object[] { rowsAffected });
                }
            case ANY_UPDATE_COUNT:
                break;
            default:
            	// A min or max of -1 means that the test for that value is skipped.
            	// For DB2 the count tests are only done when the update count is required.
            	if (dbContext.getDBType().equals(DatabaseType.DB2) && !isUpdateCountRequired())
            		break;
                // Too few rows is reported as E_OBJECT_NOT_FOUND, and too many as
                // E_UNEXPECTED_EXCEPTION. With an expected range of 1..1, a count of 0 gives the
                // first and 2 gives the second.
                if ((minExpectedRowsAffected != ANY_UPDATE_COUNT) &&
                    (rowsAffected < minExpectedRowsAffected))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
                            null,
                            ExceptionContext.DB_UPDATE_COUNT_MISMATCHED,
                            new Object[] { minExpectedRowsAffected, rowsAffected });
                }
                if ((maxExpectedRowsAffected != ANY_UPDATE_COUNT) &&
                    (rowsAffected > maxExpectedRowsAffected))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null,
                            ExceptionContext.DB_UPDATE_COUNT_MISMATCHED,
                            new Object[] { maxExpectedRowsAffected, rowsAffected });
                }
 		}
	}

	/**
	 * Checks whether an update count is required (for DB2)
	 * @return true if update count is required, false otherwise
	 */
	public boolean isUpdateCountRequired()
    {
        return updateCountRequired;
    }

	/**
	 * Sets the 'update count required' base on the DB type we are talking to.
	 * This is really only for DB2, but we make the function generic (odd name).
	 * @param flag the new flag
	 */
	public void setUpdateCountRequired(boolean flag)
    {
		updateCountRequired = flag;
    }

	/**
	 * The generic build routine creates the SQL statement statement against the JDBC back-end.
	 * @return the DBExecutionContext object corresponding to this statement set.
	 */
	private DBExecutionContext buildSingleExecution( )
	{
		try
		{
			// Create a new execution context to hold the prepared statement
			// and other helper objects.
			DBExecutionContext execContext = new DBExecutionContext( dbContext );

			String sql = getSQL();

			int rsType;
			// The configuration flag overrides everything else. Only MSSQL with a positive fetch
			// size gets the non-forward-only type.
			if (forceForwardOnlyResultSetType)
			    rsType = ResultSet.TYPE_FORWARD_ONLY;
			else if (dbContext.getDBType() == DatabaseType.MSSQL
			    && fetchSize > 0)
			    rsType = 2004; // SQL Server driver specific result set type
			else
			    rsType = ResultSet.TYPE_FORWARD_ONLY;
			PreparedStatement ps = dbContext.getDBConnection().prepareStatement( sql,
			    rsType, ResultSet.CONCUR_READ_ONLY );
			boolean added = false;
			try
			{

			// A zero or negative fetch size or timeout leaves the driver default in place.
			if ( fetchSize > 0 )
				ps.setFetchSize( fetchSize );
			if ( timeout > 0 )
				ps.setQueryTimeout( timeout );

			// Bind the input parameters
			int psPos = 1;  // Parameters are one-based
			int size = getInBindingSize();
		
			// In-binding i goes to JDBC parameter i + 1. getSQL() runs above, before
			// getInBindingSize(), so a subclass that adds bindings while building its SQL has them
			// counted here.
			for ( int i = 0; i < size; i++)
			{
				Object obj = getInBinding(i);
			    setBinding(ps, psPos, obj);
				psPos++;
			}

			// Add the prepared statement to the execution context
			execContext.addExecution(ps, this, false);
			added = true;
			}
			finally
			{
				// Until the context holds the statement, nothing else will close it.
				if (!added)
				{
					try
					{
						ps.close();
					}
					catch (SQLException ignored)
					{
					}
				}
			}

			return execContext;
		}
		catch (SQLException se)
		{
			dbContext.throwEngineException( se );
			return null; // Never reached; keeps Java compiler happy
		}
	}

	protected void setBinding(PreparedStatement ps, int pos, Object bVal)
	{
		try
        {
	        // The order of these checks matches checkBindingType. Types it would reject still
	        // reach setObject at the end.
	        if (bVal instanceof String)
	        {
	            ps.setString( pos, (String) bVal);
	        }
	        else if (bVal instanceof Integer)
	        {
	        	Integer i = (Integer)bVal; 
	            ps.setInt( pos, i );
	        }
	        else if (bVal instanceof Long)
	        {
	        	Long i = (Long)bVal; 
	            ps.setLong( pos, i );
	        }
	        else if (bVal instanceof Double)
	        {
	        	Double d = (Double)bVal;
	            ps.setDouble( pos, d);
	        }
	        else if (bVal instanceof Boolean)
	        {
	        	Boolean b = (Boolean)bVal;
	            ps.setBoolean( pos, b );
	        }
	        else if (bVal instanceof byte[])
	        {
	        	byte[] by = (byte[])bVal;
	            ps.setBytes( pos, by );
	        }
	        else if (bVal instanceof Date)
	        {
	        	Timestamp t;
	        	// An existing Timestamp is bound as is, which keeps its nanoseconds. A plain Date
	        	// keeps only its milliseconds.
	        	if (bVal instanceof Timestamp)
	        		t = (Timestamp) bVal;
	        	else
	        	{
	            	Date d = (Date)bVal;
	            	t = new Timestamp(d.getTime());
	        	}
	            // The timestamp is bound in UTC. The shared calendar is cloned on each call
	            // because a Calendar is mutable and the static instance is shared by all
	            // statements.
	            if (dbContext.getDBType() == DatabaseType.MSSQL)
	                ps.setTimestamp( pos, checkMSSQLDate(t), (Calendar)UTC_CAL.clone());
	            else
	                ps.setTimestamp( pos, t, (Calendar)UTC_CAL.clone());
	        }
	        else if (bVal instanceof Id)
	        {
	            // MSSQL receives the Id's string form, and other databases receive its raw bytes.
	            if (dbContext.getDBType() == DatabaseType.MSSQL)
	            	ps.setString( pos, bVal.toString());
	            else
	            	ps.setBytes(pos, ((Id)bVal).getBytes());
	        }
	        else if (bVal instanceof InputStreamBinding)
	        {
	            InputStreamBinding binding = (InputStreamBinding)bVal;
	            // A length of -1 uses the length-less JDBC 4 overload. A driver without that
	            // method may raise an Error such as AbstractMethodError, which is logged below
	            // with the driver class.
	            if (binding.lengthSpecified())
	            	ps.setBinaryStream(pos, binding.getStream(), binding.getLength());
	            else
	            {
        			try {
        				ps.setBinaryStream(pos, binding.getStream());
        			} catch (Error e) {
        				// Log the driver class that failed, then rethrow the error.
        		        logger.error("setBinaryStream error reported by " + ps.getClass().getName(), e);
        		    	throw e;
        			}
	            }
	        }
	        else
	        {
	        	// Fallback for any type not listed above; the conversion is left to the driver.
	        	ps.setObject(pos, bVal);
	        }
        }
        catch (SQLException se)
        {
        	dbContext.throwEngineException( se );
        } 
	}
	
    private Timestamp checkMSSQLDate(Timestamp t)
    {
        // MSSQL dates earlier than the object store minimum are raised to that minimum; later
        // dates pass through unchanged.
        if (t.getTime() < ObjectStoreCache.getMinDateValue().getTime())
        {
            t = new Timestamp(ObjectStoreCache.getMinDateValue().getTime());
        }
        return t;
    }
    
	/**
	 * Gets the <code>FetchSize</code> value, a hint to the SQL interface on
	 * how many entries to fetch at a time.  Default is initialized to zero
	 * which is database-specific.  Generally as high a number that can still
	 * be contained with the memory allocated to the client is usually
	 * the best setting.
	 * @return the current fetch size
	 */
	public int getFetchSize( )
	{
		return fetchSize;
	}
	
	/**
	 * Sets the <code>FetchSize</code> value, a hint to the SQL interface on
	 * how many entries to fetch at a time.
	 * @see #getFetchSize()
	 * @param fetchSize the new fetch size to use
	 */
	public void setFetchSize( int fetchSize )
	{
		this.fetchSize = fetchSize;
	}
	
	/**
	 * Get the amount of time to wait for query execution.
	 * @return The number of seconds to wait for execution.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Set the amount of time to wait for query execution.
	 * @param timeout The number of seconds to wait for execution.
	 */
	public void setTimeout( int timeout )
	{
		this.timeout = timeout;
	}

    /**
     * Returns the SQL string for this object.
     */
	@Override
    public String toString()
    {
    	StringBuffer msg = new StringBuffer(200);
    	toString(msg);
    	return msg.toString();
    }
    
    /**
     * Builds the SQL for this statement it into the provided StringBuffer.
     * @param msg StringBuffer containing the generated SQL statement and input bindings.
     */
    public void toString(StringBuffer msg)
    {
    	String s = getTraceableSQL();
    	msg.append("\"" + s + "\"");
        int count = getInBindingSize();

        // Returning here leaves just the quoted SQL, so the final setCharAt below never overwrites
        // the closing quote.
        if (count <= 0)
            return;
        // Limit the number of input bindings shown unless detail trace level
        if (!logger.isDetailTraceEnabled() && count > 50)
        	count = 50;

        // The buffer is grown when it holds under 20 characters per binding. For 50 bindings and a
        // capacity of 200, it is grown to 3000.
        if (msg.capacity() < count*20)
        {
            msg.ensureCapacity(count*40 + 1000);
        }
    	msg.append(" In-bindings: (");
        for (int i=0; i<count; i++)
        {
        	Object ib = getInBinding(i);
            if (ib instanceof byte[])
            {
                byte[] ba = (byte[])ib;
                // Arrays longer than 32 bytes get a length prefix and a trailing "..."; shorter
                // ones are printed in full.
                int len = MAX_BINARY_TRACE_LEN;
                if (ba.length > MAX_BINARY_TRACE_LEN)
                    msg.append("[len=" + ba.length + "]");
                else
                    len = ba.length;
                
                msg.append(" 0x");
                for (int j=0; j<len; j++)
                {
                    int x = ba[j] & 0xff;
                    if (x < 16)
                        msg.append("0");
                    msg.append(Integer.toHexString(x));
                }
                if (ba.length > MAX_BINARY_TRACE_LEN)
                    msg.append("...");
                msg.append(",");
            }
            else if (ib instanceof String)
            {
            	String str = (String)ib;
            	// Long strings show a length prefix and their first 63 characters, one fewer than
            	// the cap.
            	if (str.length() > MAX_STRING_TRACE_LEN)
            	{
                    msg.append("[len=" + str.length() + "] '");
                    msg.append(ib.toString().substring(0, MAX_STRING_TRACE_LEN - 1));
                    msg.append("'...,");
            	}
            	else
            	{
            		msg.append("'");
            		msg.append(ib.toString());
            		msg.append("',");
            	}
            }
            else
            {
                msg.append(getInBinding(i).toString() + ",");
            }
        }
        if (getInBindingSize() != count)
        {
            msg.append("...(#bindings=" + getInBindingSize() + ") ");
        }
        // This replaces the last comma, or the trailing space after the "#bindings" note, with the
        // closing parenthesis.
        msg.setCharAt(msg.length()-1, ')');
    }

    protected static class InputStreamBinding
	{
	    private InputStream stream;
	    private int length;
	    /**
	     * A length of -1 means the stream is read to its end. Any other value, even another
	     * negative one, counts as specified.
	     */
	    protected InputStreamBinding(InputStream stream, int length)
	    {
	        this.stream = stream;
	        this.length = length;
	    }
	    protected InputStreamBinding(InputStream stream)
	    {
	        this.stream = stream;
	        this.length = -1;
	    }
	    protected InputStream getStream()
	    {
	        return stream;
	    }
	    protected int getLength()
	    {
	        return length;
	    }
	    protected boolean lengthSpecified()
	    {
	    	return (length != -1);
	    }
	}

    /**
     * Add class information used to add properties into the database in a single XML column.
     * @param classInfo A ClassInfo object to add to the list
     * @param tableAlias A string containing the alias to the table (ex: 'docVersion', 'folder', etc)
     */
    protected void addClassInfo(ClassInfo classInfo, String tableAlias)
    {
    	if (this.classInfos == null)
    	{
    		this.classInfos = new ArrayList<ClassInfo>();
    	}
    	// Duplicate ClassInfos are ignored by equals, and so is their alias. A null alias is
    	// stored as "" so the two lists stay the same length.
    	if (!this.classInfos.contains(classInfo))
    	{
    		this.classInfos.add(classInfo);

    		if (this.tableAliases == null)
    		{
    			this.tableAliases = new ArrayList<String>();
    		}
    		if (tableAlias == null)
    		{
    			tableAlias = "";
    		}
	   		this.tableAliases.add(tableAlias);
    	}
    }

    /**
     * this method adds a column name (key) and the value to a HashMap that will get inserted
     *  directly into the shared_propvals XML column as a virtual column. 
     * @param columnName Name of the column
     * @param value Value of the column
     */
    protected void addVirtualColumn(String columnName, Object value)
    {
    	if (this.sharedColumnValues == null)
    	{
    		this.sharedColumnValues = new HashMap<String, Object>();
    	}
    	// A later value for the same column name replaces the earlier one.
    	this.sharedColumnValues.put(columnName, value);
    }

    /**
     * Wrapper for DBContext.getQualifiedDBObjectName()
     */
    public String getQualifiedDBObjectName(String objectName)
    {
    	return dbContext.getQualifiedDBObjectName(objectName);
    }
    
    /**
     * Wrapper for DBContext.getUnqualifiedDBObjectName()
     */
    public String getUnqualifiedDBObjectName(String objectName)
    {
    	return dbContext.getUnqualifiedDBObjectName(objectName);
    }
    
    /**
     * Returns the fully-qualified name of this classInfo's table.
     * 
     * @param classInfo Table's ClassInfo object
     * @return A String representing the fully-qualified name of the table.
     */
    public String getQualifiedTableName(ClassInfo classInfo)
    {
    	return dbContext.getQualifiedDBObjectName(classInfo.getTableName());
    }

    /**
     * Returns the fully-qualified name of this propInfo's table.
     * 
     * @param propInfo Table's PropertyInfo object
     * @return A String representing the fully-qualified name of the table.
     */
    public String getQualifiedTableName(PropertyInfo propInfo)
    {
    	return dbContext.getQualifiedDBObjectName(propInfo.getTableName());
    }

    private String traceableSQL = null;

    /**
     * Sets a traceable string, typically a String containing just a Prepared Statement.
     * @param traceableSQL The String that will get output to the trace.
     */
    public void setTraceableSQL(String traceableSQL)
    {
    	this.traceableSQL = traceableSQL;
    }
    
    /**
     * Returns the traceable SQL if it has been set, otherwise getSQL().
     */
    public String getTraceableSQL()
    {
    	// Falling back to getSQL() can have side effects in subclasses; for inserts it builds and
    	// caches the SQL.
    	if (this.traceableSQL != null)
    	{
    		return this.traceableSQL;
    	}
    	else
    	{
    		return getSQL();
    	}
    }
}
