package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * Database query result ordered list of configured properties for the object
 * being fetched
 */
public class DBResult
{
	/**
	 * Stays null for results built from an update count, so close() skips the result set for
	 * those.
	 */
	private ResultSet			resultSet;
	private ResultSetMetaData	metadata;				// Metadata of
														// resultset.not set
														// for Update and delete
	private DBStatementBase		statement;
	private int					updateCount	= -1;
	private int					numCols;
	private Object[]			row;
	private CaseInsensitiveMap	colToIndex;
	private DBContext			dbContext;
	private DatabaseType		dbType;
	// How each column is fetched: 1 blob as bytes, 2 number as boolean,
	// 3 timestamp, 12 binary stream, 9 plain object
	private int[]				colTypes;

	/**
	 * Builds a query result: caches the metadata, the database type and the column count, which
	 * later decide how each column is read.
	 */
	protected DBResult(ResultSet rs, DBStatementBase stmt, DBContext dbContext)
	{
		try {
			resultSet = rs;
			statement = stmt;
			metadata = resultSet.getMetaData();
			this.dbContext = dbContext;
			dbType = dbContext.getDBType();
			numCols = metadata.getColumnCount();
		}
		catch (SQLException e) {
			dbContext.throwEngineException(e);
		}
	}

	/**
	 * Builds a result for an update or delete. Metadata stays null and numCols stays 0, so this
	 * form carries only the count.
	 */
	protected DBResult(int updateCount, DBStatementBase stmt, DBContext dbContext)
	{
		statement = stmt;
		this.updateCount = updateCount;
		this.dbContext = dbContext;
	}

	public int getUpdateCount()
	{
		return updateCount;
	}

	public int getColumnCount()
	{
		return numCols;
	}

	/**
	 * Reads the current cursor row into the row buffer. The buffer and column kinds are set up on
	 * the first call only and reused for every later row.
	 */
	private void fillRow() throws SQLException
	{
		// Each call overwrites every element, so values from the previous row are gone once
		// nextRow moves on. Callers must copy anything they keep.
		if (row == null) {
			row = new Object[numCols];
			fillColumnTypes();
		}

		Object val;
		for (int i = 0, colPos = 1; i < numCols; i++, colPos++) {
			switch (colTypes[i])
			{
				// Blob contents are copied to a byte array while the cursor is on this row.
				case 1 :
					Blob b = resultSet.getBlob(colPos);
					if (b == null) {
						val = null;
					}
					else {
						val = b.getBytes(1, (int) b.length());
					}
					break;

				case 2 :
					// getInt returns 0 for SQL NULL, so wasNull is the only way to tell NULL from
					// a stored 0.
					int bval = resultSet.getInt(colPos);
					if (resultSet.wasNull()) {
						val = null;
					}
					else {
						// Only 1 and 0 become Boolean; any other value stays an Integer. For
						// example, 1 gives TRUE, 0 gives FALSE and 5 gives Integer 5.
						if (bval == 1) {
							val = Boolean.TRUE;
						}
						else if (bval == 0) {
							val = Boolean.FALSE;
						}
						else {
							val = bval;
						}
					}
					break;
				case 3 :
					/*
					 * Read in UTC; the shared UTC_CAL is cloned for each call.
					 */
					val = resultSet.getTimestamp(colPos, (Calendar) DBStatementBase.UTC_CAL.clone());
					// Calendar is mutable, so each read gets its own copy and the shared instance
					// is never changed by the driver.
					break;
				case 12 :
					val = resultSet.getBinaryStream(colPos);
					break;
				default :
					val = resultSet.getObject(colPos);
					break;
			}
			row[i] = val;
		}
	}

	/**
	 * Process next row fetch. If no more rows are found, return false, ELSE,
	 * move the data into the row object.
	 * 
	 * @return true if the next record exists, false otherwise
	 */
	public boolean nextRow()
	{
		try {
			// Rows are buffered only after next() succeeds, so the typed getters read the last row
			// that was fetched.
			if (!resultSet.next()) {
				return false;
			}
			else {
				fillRow();
				return true;
			}
		}
		catch (SQLException e) {
			dbContext.throwEngineException(e);
			return false;
		}
	}

	/**
	 * Check the column value to be null.
	 * 
	 * @param columnId
	 *            the column number (zero relative as per the configured list).
	 * @return true if the value check is null, false otherwise
	 */
	public boolean isNull(int columnId)
	{
		Object val = getValue(columnId);
		return val == null;
	}

	/**
	 * Check the column value to be null.
	 * 
	 * @param colName
	 *            the column name
	 * @return true if the value check is null, false otherwise
	 */
	public boolean isNull(String colName)
	{
		return isNull(getColIndex(colName));
	}

	/**
	 * Return integer value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return int column value
	 */
	public int getInt(int col)
	{
		// NULL comes back as 0 here, the same as a stored 0. Use getInteger or isNull to tell them
		// apart.
		Object val = getValue(col);
		if (val == null) {
			return 0;
		}
		else if (val instanceof Integer) {
			return (Integer) val;
		}
		else if (val instanceof Short) {
			return ((Short) val).intValue();
		}
		else if (val instanceof Boolean) {
			return val.equals(Boolean.TRUE) ? 1 : 0;
		}
		else if (val instanceof BigDecimal) {
			// BigDecimal.intValue drops the fraction, so 3.9 gives 3.
			return ((BigDecimal) val).intValue();
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
	}

	/**
	 * Return the column value as java.lang.Integer (wrapper of int)
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return int column value
	 */
	public Integer getInteger(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			return null;
		}
		else if (val instanceof Integer) {
			return (Integer) val;
		}
		else if (val instanceof Short) {
			return ((Short) val).intValue();
		}
		else if (val instanceof Boolean) {
			return val.equals(Boolean.TRUE) ? Integer.valueOf(1) : Integer.valueOf(0);
		}
		else if (val instanceof BigDecimal) {
			return ((BigDecimal) val).intValue();
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
	}

	/**
	 * Return integer value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return int column value
	 */
	public int getInt(String colName)
	{
		return getInt(getColIndex(colName));
	}

	/**
	 * Return the column value as java.lang.Integer (wrapper of int)
	 * 
	 * @param colName
	 *            the column name
	 * @return int column value
	 */
	public Integer getInteger(String colName)
	{
		return getInteger(getColIndex(colName));
	}

	/**
	 * Return long value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return long column value
	 */
	public long getLong(int col)
	{
		Object val = getValue(col);

		if (val == null) {
			return 0;
		}
		else if (val instanceof Long) {
			return (Long) val;
		}
		else if (val instanceof Short) {
			return ((Short) val).longValue();
		}
		else if (val instanceof Boolean) {
			return val.equals(Boolean.TRUE) ? 1 : 0;
		}
		else if (val instanceof Integer) {
			return (((Integer) val).longValue());
		}
		else if (val instanceof BigDecimal) {
			// BigDecimal.longValue drops the fraction, so 7.5 gives 7.
			return ((BigDecimal) val).longValue();
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
	}

	/**
	 * Return long value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return Long column value
	 */
	public Long getLongObj(int col)
	{
		Object val = getValue(col);

		if (val == null) {
			return null;
		}
		else if (val instanceof Long) {
			return (Long) val;
		}
		else if (val instanceof Short) {
			return ((Short) val).longValue();
		}
		else if (val instanceof Boolean) {
			return val.equals(Boolean.TRUE) ? Long.valueOf(1) : Long.valueOf(0);
		}
		else if (val instanceof Integer) {
			return (((Integer) val).longValue());
		}
		else if (val instanceof BigDecimal) {
			return ((BigDecimal) val).longValue();
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
	}

	/**
	 * Return long value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return long column value
	 */
	public long getLong(String colName)
	{
		return getLong(getColIndex(colName));
	}

	public Long getLongObj(String colName)
	{
		return getLongObj(getColIndex(colName));
	}

	/**
	 * Return double value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return double column value
	 */
	public double getDouble(int col)
	{
		// NULL gives 0.0. Use getDoubleObj to keep the null.
		Double retVal = getDoubleObj(col);
		if (retVal == null) {
			return 0;
		}
		return retVal;
	}
	
	/**
	 * Return double java.lang.Double wrapper for null - value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return Double.
	 */
	public Double getDoubleObj(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			return null;
		}
		else if (val instanceof BigDecimal) {
			return ((BigDecimal) val).doubleValue();
		}
		else if (val instanceof Integer) {
			return ((Integer) val).doubleValue();
		}
		else if (val instanceof Long) {
			return ((Long) val).doubleValue();
		}
		else if (!(val instanceof Double)) {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}

		return (Double) val;
	}

	/**
	 * Return double value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return double column value
	 */
	public double getDouble(String colName)
	{
		return getDouble(getColIndex(colName));
	}

	/**
	 * Return String value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return String column value
	 */
	public String getString(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			// do nothing.
			;
		}
		else if (!(val instanceof String)) {
			// Only String and Clob can be read as text; anything else is rejected.
			if (!(val instanceof Clob)) {
				throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
			}
			// A clob to a string
			try {
				Clob clob = (Clob) val;
				// An empty Clob gives "" without calling getSubString.
				if ((int) clob.length() > 0) {
					val = clob.getSubString(1, (int) clob.length());
				}
				else {
					val = "";
				}

			}
			catch (SQLException se) {
				throw new EngineRuntimeException(se, ExceptionCode.DB_BAD_DATATYPE, new Object[]{val.getClass().getName()});
			}
		}
		return (String) val;

	}

	/**
	 * Return String value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return String column value
	 */
	public String getString(String colName)
	{
		return getString(getColIndex(colName));
	}

	/**
	 * Return java.util.Date value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return java.util.Date column value
	 */
	public Date getDate(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			return null;
		}
		if (!(val instanceof java.util.Date)) {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
		return (Date) val;
	}

	/**
	 * Return java.util.Date value of the column.
	 * 
	 * @param colName
	 *            the column name
	 * @return java.util.Date column value
	 */
	public Date getDate(String colName)
	{
		return getDate(getColIndex(colName));
	}

	/**
	 * Return boolean value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return boolean column value
	 */
	public boolean getBoolean(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			// NULL reads as false.
			return false;
		}
		else if (val instanceof Boolean) {
			return (Boolean) val;
		}
		else if (val instanceof Integer) {
			int val2 = ((Integer) val).intValue();
			return val2 != 0;
		}
		else if (val instanceof Short) {
			int val2 = ((Short) val).intValue();
			return val2 != 0;
		}
		else if (val instanceof BigDecimal) {
			// The value is truncated before the test, so 0.5 becomes 0 and reads as false.
			int val2 = ((BigDecimal) val).intValue();
			return val2 != 0;
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}

	}
	
	/**
	 * Return java.lang.Boolean value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return Boolean column value
	 */
	public Boolean getBooleanObj(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			return null;
		}
		else if (val instanceof Boolean) {
			return (Boolean) val;
		}
		else if (val instanceof Integer) {
			return ((Integer) val).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		else if (val instanceof Short) {
			return ((Short) val).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		else if (val instanceof BigDecimal) {
			return ((BigDecimal) val).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
	}

	/**
	 * Return boolean value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return boolean column value
	 */
	public boolean getBoolean(String colName)
	{
		return getBoolean(getColIndex(colName));
	}

	/**
	 * Return Id value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return Id column value
	 */
	public Id getId(int col)
	{
		Id retVal;
		Object val = getValue(col);
		if (val == null) {
			retVal = null;
		}
		else if (val instanceof String) {
			// An Id can be built from its string form or from raw bytes; no other column type is
			// accepted.
			retVal = new Id((String) val);
		}
		else if (val instanceof byte[]) {
			retVal = new Id((byte[]) val);
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
		return retVal;
	}

	/**
	 * Return Id value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return Id column value
	 */
	public Id getId(String colName)
	{
		return getId(getColIndex(colName));
	}

	/**
	 * Return byte array value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return byte array value of the column
	 */
	public byte[] getBytes(int col)
	{
		Object val = getValue(col);
		byte[] retVal = null;
		if (val == null) {
			return retVal;
		}
		else if (val instanceof byte[]) {
			return (byte[]) val;
		}
		else if (val instanceof Blob) {
			try {
				Blob b = (Blob) val;
				retVal = b.getBytes(1, (int) b.length());
			}
			catch (SQLException e) {
				throw new EngineRuntimeException(e, ExceptionCode.DB_BAD_DATATYPE, new Object[]{val.getClass().getName()});
			}
		}
		else if (!(val instanceof InputStream)) {
			if (val instanceof String) {
				// A String column is turned into bytes with Charsets.getBytes, not the platform
				// default.
				return Charsets.getBytes((String) val);
			}
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, new Object[]{val.getClass().getName()});
		}
		else {
			InputStream stream = (InputStream) val;
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The stream is read in 128-byte chunks until read returns 0 or less.
				byte[] buffer = new byte[128];
				int read = 0;
				while ((read = stream.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
				retVal = os.toByteArray();
			}
			catch (IOException e) {
				throw new EngineRuntimeException(e, ExceptionCode.DB_BAD_DATATYPE, new Object[]{val.getClass().getName()});
			}
		}
		// Only the Blob and stream branches reach this line. Storing the bytes makes a later call
		// on the same row return them instead of reading a stream that has already been used up.
		row[col] = retVal;

		return retVal;
	}

	/**
	 * Return byte array value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return byte array value of the column
	 */
	public byte[] getBytes(String colName)
	{
		return getBytes(getColIndex(colName));
	}

	/**
	 * Return InputStream value of the column
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return InputStream value of the column
	 */
	public InputStream getBinaryStream(int col)
	{
		Object val = getValue(col);
		if (val == null) {
			return null;
		}
		else if (!(val instanceof InputStream)) {
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, val.getClass().getName());
		}
		return (InputStream) val;
	}

	/**
	 * Return InputStream value of the column
	 * 
	 * @param colName
	 *            the column name
	 * @return InputStream value of the column
	 */
	public InputStream getBinaryStream(String colName)
	{
		return getBinaryStream(getColIndex(colName));
	}

	/**
	 * Return buffered column value. Does not convert to Id.
	 */
	private Object getValue(int col)
	{
		return row[col];
	}

	/**
	 * Return buffered column value with java.lang.Object. Convert based on the
	 * property Type.
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @param type
	 *            property type for the value to be converted.
	 * @return Object column value
	 */
	public Object getValue(int col, int type)
	{
		// The null check comes first, so none of the typed getters below ever sees NULL.
		if (isNull(col)) {
			return null;
		}
		// type is a numeric property type code
		switch (type)
		{
			case 8 :
				return getString(col);
			case 1 :
				return getBytes(col);
			case 5 :
				return getId(col);
			// Codes 5 and 7 both produce an Id.
			case 7 :
				return getId(col);
			case 6 :
				return getInteger(col);
			case 2 :
				return getBooleanObj(col);
			case 3 :
				return getDate(col);
			case 4 :
				return getDoubleObj(col);
			case 21 :
				return getLongObj(col);
			default :
				throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, type);
		}// end switch type of the property
	}

	/**
	 * Return buffered column value with java.lang.Object. Convert based on the
	 * property Type.
	 * 
	 * @param colName
	 *            the column name
	 * @param type
	 *            property type for the value to be converted.
	 * @return Object column value
	 */
	public Object getValue(String colName, int type)
	{
		return getValue(getColIndex(colName), type);
	}

	/**
	 * Return column name as value.
	 * 
	 * @param col
	 *            the column number (zero relative as per the configured list).
	 * @return column name (case sensitive).
	 */
	public String getName(int col)
	{
		try {
			// JDBC metadata columns start at 1 while this class counts from 0.
			return metadata.getColumnName(col + 1);
		}
		catch (SQLException e) {
			dbContext.throwEngineException(e);
			return null;
		}
	}

	/**
	 * Get the underlying DBStatement
	 */
	public DBStatementBase getStatement()
	{
		return statement;
	}

	/**
	 * Close this cursor (whether open or not).
	 */
	public void close()
	{
		try {
			if (resultSet != null) {
				// Only the result set is closed here; the statement returned by getStatement is
				// left as it is.
				resultSet.close();
			}
		}
		catch (SQLException e) {
			dbContext.throwEngineException(e);
		}
	}

	/**
	 * Get buffered column value without converting it by type
	 */
	public Object getRawValue(int col)
	{
		return getValue(col);
	}

	/******************************************************************************
	 * Private functions here on
	 ******************************************************************************/

	/**
	 * Return the index for the given column name. Index starts from 0 to one
	 * less than column count. The column name is not case sensitive.
	 * 
	 * @param colName
	 * @return -1 if not found else a valid index between 0 - (column count-1)
	 */
	private int getColIndex(String colName)
	{
		// The name-to-index map is built on first lookup only. Results read only by position never
		// build it.
		if (colToIndex == null) {
			colToIndex = new CaseInsensitiveMap(numCols);
			int i, colPos;
			try {
				for (i = 0, colPos = 1; i < numCols; i++, colPos++) {
					colToIndex.put(metadata.getColumnName(colPos), i);
				}
			}
			catch (SQLException e) {
				dbContext.throwEngineException(e);
			}
		}
		Integer i = (Integer) colToIndex.get(colName);
		if (i == null) {
			return -1;
		}
		else {
			return i.intValue();
		}
	}

	private void fillColumnTypes() throws SQLException
	{
		colTypes = new int[numCols];
		for (int i = 0, colPos = 1; i < numCols; i++, colPos++) {
			// A column is read as a plain object unless one of the checks below matches.
			colTypes[i] = 9;
			int sqlType = metadata.getColumnType(colPos);
			// The out-binding check comes first, so a column bound as 12 is read as a stream
			// whatever its SQL type.
			if ((statement.getOutBindingSize() >= i) && 12 == statement.getOutBinding(i)) {
				colTypes[i] = 12;
			}
			else if (sqlType == Types.TIMESTAMP || sqlType == Types.DATE) {
				colTypes[i] = 3;
			}
			else if ((sqlType == Types.NUMERIC) && (dbType == DatabaseType.ORACLE) && (metadata.getPrecision(colPos) == 1)) {
				colTypes[i] = 2;
			}
			else if (sqlType == Types.BLOB && dbType != DatabaseType.MSSQL) {
				colTypes[i] = 1;
			}
		}

	}

} // end class DBResult
