package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.InputStream;

public class DBStatementInsert extends DBStatementBase
	implements DBStatementUpdateOrInsert
{
	//--------------------------------------------------------------
	// Instance variables
	//--------------------------------------------------------------
	private StringBuffer columnNames = new StringBuffer();
	private StringBuffer columnNamesForExpr = null;
	private StringBuffer columnValuesForExpr = null;
	private String tableName = null;
	private String insertSQL = null;
	protected DBInBindingList insertColumnValues = new DBInBindingList();
	
	//--------------------------------------------------------------
	// Overriden base class methods
	//--------------------------------------------------------------
	/**
	 * Close the statement, freeing the database resources.
	 */
	@Override
	public void close()
	{
		columnNames.setLength(0);
		columnNamesForExpr = null;
		columnValuesForExpr = null;
		tableName = null;
		insertSQL = null;
		// clear the list to leave the object available for future statements
		insertColumnValues.clear();
		super.close();
	}
	
	/**
	 * Normal constructor, passing in the specific database context.
	 * @param dbcntx the db context to issue the command.
	 */

	public DBStatementInsert( DBContext dbcntx )
	{
		super( dbcntx );
		// An insert must affect exactly one row: 0 rows gives E_OBJECT_NOT_FOUND and more than 1
		// gives E_UNEXPECTED_EXCEPTION.
		setExpectedRowsAffected(1, 1);
	}

	//--------------------------------------------------------------
	// Insert-specific methods
	//--------------------------------------------------------------

	/**
	 * Add a column value to the list of valid insert values. No check is made
	 * for duplicates columns.
	 * @param columnName name of column, optionally qualified, to add
	 * @param inBindingValue Non-Vector value to associate with the column
	 */
	public void addInsertValue( String columnName, Object inBindingValue )
	{
		// Binding order follows the column order. Every name added here has exactly one "?" in
		// getSQL.
		insertColumnValues.add(inBindingValue);
		if (columnNames.length() > 0)
			columnNames.append(", ");
		columnNames.append(columnName);
	}

	/**
	 * Add a column value to the list of valid insert values to be read as a stream. 
	 * No check is made for duplicates columns.
	 * @param columnName name of column, optionally qualified, to add
	 * @param stream InputStream to be added to the database
	 * @param streamLength Number of bytes to read from the stream, -1 means read until EOF.
	 */
	public void addInsertValue(String columnName, InputStream stream, int streamLength)
	{
		insertColumnValues.add(new InputStreamBinding(stream, streamLength));
		if (columnNames.length() > 0)
			columnNames.append(", ");
		columnNames.append(columnName);
		hasInputStream = true;			// needed to know when to stream data
	}
	
	/**
	 * Add a column value to the list; see addInsertValue. Identical methods exist
	 * in DBStatementInsert and DBStatementUpdate; however, implementations differ.
	 * @param columnName name of column, optionally qualified, to add
	 * @param inBindingValue Non-Vector value to associate with the column
	 */
	@Override
	public void addInsertOrUpdateValue( String columnName, Object inBindingValue )
	{
		addInsertOrUpdateValue(columnName, inBindingValue, false);
	}

	/**
	 * Add a column value to the list; see addInsertValue. Identical methods exist
	 * in DBStatementInsert and DBStatementUpdate; however, implementations differ.
	 * @param columnName name of column, optionally qualified, to add
	 * @param inBindingValue Non-Vector value to associate with the column
	 * @param isVirtualColumn If true, then the column will not be inserted directly into
	 * the table; instead it will be put into the shared properties column. 
	 */
	@Override
	public void addInsertOrUpdateValue( String columnName, Object inBindingValue, boolean isVirtualColumn )
	{
		// A null value is not bound. The expression path appends the text "null", so the column
		// gets a SQL NULL literal.
		if (isVirtualColumn)
		{
			// this is the case where we're inserting a 'virtual' column into the shared properties column.
			addVirtualColumn(columnName, inBindingValue);
		}
		else
		{
			// a null value is written as an expression rather than a binding
			if (inBindingValue == null)
				addInsertOrUpdateExpr( columnName, null );
			else
				addInsertValue( columnName, inBindingValue );
		}
	}

	/**
	 * Add a column/expression value to the list; see addInsertValue. Identical methods
	 * exist in DBStatementInsert and DBStatementUpdate; however, implementations differ.
	 * @param columnName name of column, optionally qualified, to add
	 * @param value - value to use
	 */
	@Override
	public void addInsertOrUpdateExpr( String columnName, String value )
	{
        if (columnNamesForExpr == null)
        {
            columnNamesForExpr = new StringBuffer();
            columnValuesForExpr = new StringBuffer();
        }
        if (this.columnNamesForExpr.length() > 0)
        {
    		this.columnNamesForExpr.append(", ");
        }
		this.columnNamesForExpr.append(columnName);
        if (this.columnValuesForExpr.length() > 0)
        {
    		this.columnValuesForExpr.append(", ");
        }
		// StringBuffer appends a null value as the four characters "null".
		this.columnValuesForExpr.append(value);
	}

	/**
	 * Identifies the target table for the insert operation.
	 * @param tableName Table to perform the insert against
	 */
	@Override
	public void setTableName( String tableName )
	{
		this.tableName = getQualifiedDBObjectName(tableName);
	}

	//--------------------------------------------------------------
	// DBStatementBase abstract methods override
	//--------------------------------------------------------------
	
	@Override
	public String getSQL( )
	{
		// The SQL is built once and cached. Columns, expressions or virtual columns added
		// afterwards are ignored until close() clears the cache.
		if (insertSQL != null)
			return insertSQL;
		
		if (tableName == null)
			throw new EngineRuntimeException(ExceptionCode.DB_NO_INSERT_TABLE, null);

		if (columnNames.length() <= 0)
			throw new EngineRuntimeException(ExceptionCode.DB_NOTHING_TO_INSERT, null);
	
		StringBuffer sqlString = new StringBuffer();
		
		sqlString.append("INSERT INTO ");
		sqlString.append(this.tableName);
		
		sqlString.append(" (");
		sqlString.append(columnNames);
		// Expression columns follow the bound columns, and the shared column comes last. The
		// VALUES list below must keep the same order.
		if ( (this.columnNamesForExpr != null) && (this.columnNamesForExpr.length() > 0))
		{
			if (columnNames.length() > 0)
			{
				sqlString.append(", ");
			}
			sqlString.append(this.columnNamesForExpr);
		}
		// add the shared_propvals to the prepared statement
		if (sharedColumnValues != null && sharedColumnValues.size() > 0)
		{
			if (columnNames.length() > 0)
			{
				sqlString.append(", ");
			}
			sqlString.append(SHARED_PROPERTIES_COLUMN);
		}
		sqlString.append(") VALUES (");
		// columnNames is non-empty here and every name has a binding, so at least one "?" is
		// always needed.
		sqlString.append("?");

		for (int i = 1; i < insertColumnValues.size(); i++)
		{
			sqlString.append(", ?");
		}
		
		if ( (this.columnValuesForExpr != null) && (this.columnValuesForExpr.length() > 0))
		{
			if (columnNames.length() > 0)
			{
				sqlString.append(", ");
			}
			sqlString.append(this.columnValuesForExpr);
		}
		// add the shared_propvals to the prepared statement
		if (sharedColumnValues != null && sharedColumnValues.size() > 0)
		{
			sqlString.append(", ?");
			// Building the SQL also appends the shared-properties XML as the last binding, which
			// matches the last "?". The cache above makes sure it is added only once.
			String sharedColumnXML = dbContext.getSharedColumnXML(sharedColumnValues);
			insertColumnValues.add(sharedColumnXML);
		}
		sqlString.append(")");
		insertSQL = sqlString.toString();

		return insertSQL;
	}

	@Override
	public Object getInBinding( int index )
	{
		return insertColumnValues.get(index);
	}

	@Override
	public int getInBindingSize( )
	{
		return insertColumnValues.size();
	}

	@Override
	void resetInBindings()
	{
		// This also drops the shared-properties XML binding, so only the cached SQL keeps its
		// placeholder.
		insertColumnValues.clear();
	}
	
	@Override
	public boolean isUpdate()
	{
		return false;
	}
	
}
