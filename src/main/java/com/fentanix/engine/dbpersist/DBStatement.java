package com.fentanix.engine.dbpersist;

import java.io.InputStream;
import java.text.MessageFormat;

/**
 * Creates a statement with the specified database connection. Wrapper of
 * DBStatementBase that accumulates the SQL text and its input bindings.
 * 
 */
public class DBStatement extends DBStatementBase
{
	/**
	 * The text is collected by append; sqlStr caches its string form until the next addSQL.
	 */
	protected StringBuffer		sqlText	= new StringBuffer();	// statement
	// text
	// string.
	protected String			sqlStr	= null;					// String
	// represented
	// sqlText.
	protected DBInBindingList	inBindings;						// value
	// bindings

	public void close()
	{
		// Text, cached string and bindings are cleared before the base close, so a reused
		// statement starts empty.
		sqlText.setLength(0);
		sqlStr = null;
		inBindings.clear();
		super.close();
	}

	/****************************************************************************** 
     * Constructor & close
     ******************************************************************************/
	public DBStatement(DBContext dbcntx)
	{
		super(dbcntx);
		inBindings = new DBInBindingList();
	}

	public DBStatement(DBContext dbcntx, boolean isDDL)
	{
		super(dbcntx, isDDL);
		inBindings = new DBInBindingList();
	}

	/****************************************************************************** 
     * Sql text concatenation
     ******************************************************************************/
	/**
	 * Retrieve the sql text accumulated by concatenation
	 * 
	 * @return String containing the accumulated SQL
	 */
	public String getSQL()
	{
		// The string is rebuilt only after addSQL has cleared the cache.
		if (sqlStr == null) {
			sqlStr = sqlText.toString();
		}
		return (sqlStr);
	}

	/******************************************************************************
	 * Input Bindings management
	 ******************************************************************************/

	/**
	 * Add an Object as input binding
	 * 
	 */
	public void addInBinding(Object o)
	{
		// Bindings are kept in the order they are added, which must match the order of the markers
		// in the SQL.
		inBindings.add(o);
	}

	/**
	 * Add an InputStream as input binding
	 * 
	 */
	public void addInBinding(InputStream stream, int streamLength)
	{
		inBindings.add(new InputStreamBinding(stream, streamLength));
		// Marks the statement as holding a stream binding. The length is passed on with the
		// stream.
		hasInputStream = true;
	}

	/**
	 * Add an InputStream as input binding
	 * 
	 */
	public void addInBinding(InputStream stream)
	{
		inBindings.add(new InputStreamBinding(stream));
		hasInputStream = true;
	}

	/**
	 * Drops the bindings but keeps the SQL text.
	 */
	void resetInBindings()
	{
		inBindings.clear();
	}

	/**
	 * Exposes the input binding based on the index specified.
	 * 
	 * @param index
	 * @return java Object.
	 */
	public Object getInBinding(int index)
	{
		return inBindings.get(index);
	}

	/**
	 * Get size of the input binding list
	 */
	public int getInBindingSize()
	{
		return inBindings.size();
	}

	// ------------------------------------------------------------
	// Out Bind Management
	// ------------------------------------------------------------
	/**
	 * Add it to our OutBindList
	 * 
	 */
	public void addOutBinding(int dataType)
	{
		// The out-binding list is created on first use; it stays null until then.
		if (outBindings == null) {
			outBindings = new DBOutBindingList();
		}
		outBindings.add(dataType);
	}

	/**
	 * Add it to our OutBindList
	 * 
	 */
	public void addOutBindings(int[] dataTypes)
	{
		// An empty array still creates the list.
		if (outBindings == null) {
			outBindings = new DBOutBindingList();
		}
		for (int idx = 0; idx < dataTypes.length; idx++) {
			outBindings.add(dataTypes[idx]);
		}
	}

	/**
	 * Add the qualfied SQL text
	 * 
	 * @param qualfiedSQL92Text
	 */
	public void addSQL(String qualfiedSQL92Text)
	{
		sqlText.append(qualfiedSQL92Text);
		// Clears the cached string so getSQL picks up the new text.
		sqlStr = null;
	}

	/**
	 * Add an SQL concatenated with the Input Binding List
	 * 
	 * @param ValuesList
	 *            input bindings
	 * @param qualfiedSQL92Text
	 */
	public void addInBindingSQL(DBInBindingList ValuesList, String qualfiedSQL92Text)
	{
		addSQL(qualfiedSQL92Text);
		// Text and bindings are kept in separate lists, so appending them in either order gives
		// the same result.
		inBindings.addAll(ValuesList);
	}

	/**
	 * Add an SQL (conforms to java.text.MessageFormat) concatenated with the
	 * addInBindings to be filled in the {x} place.
	 * 
	 * @param pattern
	 *            SQL containing <code>{x}</code>.
	 * @param arg1
	 *            parameter for the element {x}.
	 * @param arg2
	 *            parameter for the element {x}.
	 * @param arg3
	 *            parameter for the element {x}.
	 * @param arg4
	 *            parameter for the element {x}.
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	public void addFormatSQL(String pattern, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		Object[] args = new Object[4];
		args[0] = arg1;
		args[1] = arg2;
		args[2] = arg3;
		args[3] = arg4;
		addFormatSQL(pattern, args);
	}

	/**
	 * Add an SQL (conforms to java.text.MessageFormat) concatenated with the
	 * addInBindings to be filled in the {x} place.
	 * 
	 * @param pattern
	 *            SQL containing <code>{x}</code>.
	 * @param arg1
	 *            parameter for the element {x}.
	 * @param arg2
	 *            parameter for the element {x}.
	 * @param arg3
	 *            parameter for the element {x}.
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	public void addFormatSQL(String pattern, Object arg1, Object arg2, Object arg3)
	{
		Object[] args = new Object[3];
		args[0] = arg1;
		args[1] = arg2;
		args[2] = arg3;
		addFormatSQL(pattern, args);
	}

	/**
	 * Add an SQL (conforms to java.text.MessageFormat) concatenated with the
	 * addInBindings to be filled in the {x} place.
	 * 
	 * @param pattern
	 *            SQL containing <code>{x}</code>.
	 * @param arg1
	 *            parameter for the element {x}.
	 * @param arg2
	 *            parameter for the element {x}.
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	public void addFormatSQL(String pattern, Object arg1, Object arg2)
	{
		Object[] args = new Object[2];
		args[0] = arg1;
		args[1] = arg2;
		addFormatSQL(pattern, args);
	}

	/**
	 * Add an SQL (conforms to java.text.MessageFormat) concatenated with the
	 * addInBindings to be filled in the {x} place.
	 * 
	 * @param pattern
	 *            SQL containing <code>{x}</code>.
	 * @param arg1
	 *            parameter for the element {x}.
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	public void addFormatSQL(String pattern, Object arg1)
	{
		Object[] args = new Object[1];
		args[0] = arg1;
		addFormatSQL(pattern, args);
	}

	/**
	 * Add an SQL (conforms to java.text.MessageFormat) concatenated with the
	 * addInBindings to be filled in the {x} place.
	 * 
	 * @param pattern
	 *            SQL containing <code>{x}</code>.
	 * @param args
	 *            parameters for the elements {x}.
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	public void addFormatSQL(String pattern, Object[] args)
	{
		// MessageFormat treats single quotes as escapes, so a quote meant for the SQL text must be
		// doubled in the pattern. Number arguments are formatted for the locale, so 1234 can come
		// out as "1,234". A placeholder with no matching argument, such as {3} with three
		// arguments, is left in the text as written.
		MessageFormat mf = new MessageFormat(pattern);
		this.addSQL(mf.format(args));
	}

	/**
	 * 
	 * @param valuesList
	 * @param pattern
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 * @param arg4
	 * 
	 * @see java.text.MessageFormat
	 */
	public void addFormatInBindingSQL(DBInBindingList valuesList, String pattern, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		Object[] args = new Object[4];
		args[0] = arg1;
		args[1] = arg2;
		args[2] = arg3;
		args[3] = arg4;
		addFormatInBindingSQL(valuesList, pattern, args);
	}

	/**
	 * 
	 * @param valuesList
	 * @param pattern
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 * 
	 * @see java.text.MessageFormat
	 */
	public void addFormatInBindingSQL(DBInBindingList valuesList, String pattern, Object arg1, Object arg2, Object arg3)
	{
		Object[] args = new Object[3];
		args[0] = arg1;
		args[1] = arg2;
		args[2] = arg3;
		addFormatInBindingSQL(valuesList, pattern, args);
	}

	/**
	 * 
	 * @param valuesList
	 * @param pattern
	 * @param arg1
	 * @param arg2
	 * 
	 * @see java.text.MessageFormat
	 */
	public void addFormatInBindingSQL(DBInBindingList valuesList, String pattern, Object arg1, Object arg2)
	{
		Object[] args = new Object[2];
		args[0] = arg1;
		args[1] = arg2;
		addFormatInBindingSQL(valuesList, pattern, args);
	}

	/**
	 * 
	 * @param valuesList
	 * @param pattern
	 * @param arg1
	 * 
	 * @see java.text.MessageFormat
	 */
	public void addFormatInBindingSQL(DBInBindingList valuesList, String pattern, Object arg1)
	{
		Object[] args = new Object[1];
		args[0] = arg1;
		addFormatInBindingSQL(valuesList, pattern, args);
	}

	/**
	 * 
	 * @param valuesList
	 * @param pattern
	 * @param args
	 * 
	 * @see java.text.MessageFormat#format(java.lang.Object[])
	 */
	private void addFormatInBindingSQL(DBInBindingList valuesList, String pattern, Object[] args)
	{
		// The bindings are appended before the formatted text. Their order must still match the
		// markers this text adds after any text already collected.
		inBindings.addAll(valuesList);
		addFormatSQL(pattern, args);
	}
} // end class DBStatement
