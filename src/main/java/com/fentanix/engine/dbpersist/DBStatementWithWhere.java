package com.fentanix.engine.dbpersist;

import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class is for all SQL statements which include a WHERE clause, such as
 * UPDATE and DELETE. It provides the building of the where clause and the
 * binding of its values.
 * <p>
 * DBStatementWithWhere has a StringBuffer member variable that holds the
 * "where" portion of the statement and a separate DBInBindingList to hold the bind
 * variables in the statement.
 */
public abstract class DBStatementWithWhere extends DBStatementBase
{
	/**
	 * Null until the first where binding is added; readers treat null as no bindings.
	 */
	protected DBInBindingList whereColumnValues = null;

	/**
	 * Null means there is no where clause; the first fragment adds " WHERE ".
	 */
	private StringBuffer whereClause = null;

	protected HashMap<String, HashMap<String, PropertyInfo>> xmlColumnsTableList = null;	
	protected ArrayList<String> slicedTableList = null; 
	protected ArrayList<String> correlatedTableList = null;
	
	protected ArrayList<String> outerJoinTableList = null;
	protected ArrayList<String> outerJoinClauseList = null;	
	
	/**
	 * Frees all the resources.
	 */
	@Override
	public void close()
	{
		this.whereColumnValues = null;
		this.whereClause = null;
		super.close();
	}

	/**
	 * Constructs a statement with an empty where clause.
	 * 
	 * @param dbcntx database context
	 */
    public DBStatementWithWhere(DBContext dbcntx)
	{
		super(dbcntx);
	}

    /**
     * Hook called with each column that a property adds to the where clause.
     */
    protected void addTableComponent(String selectComponent, PropertyInfo pi)
    {
	    // empty unless subclass overrides
    }

    /**
     * Appends a where clause fragment joined with the given connective and registers the column of the property.
     */
    public void appendWhereClause(String connectiveOp, String whereClauseFragment, PropertyInfo pi)
    {
    	appendWhereClause(connectiveOp, whereClauseFragment);
    	addTableComponent(pi.getColumnName(), pi);
    }
    /**
	 * Appends the WHERE clause for a DBPreparedUpdate or DBPreparedDelete
	 * object. The string passed in is appended to form the WHERE clause.
	 * @param whereClauseFragment
	 */
	public void appendWhereClause(String connectiveOp, String whereClauseFragment)
	{
		// The connective is used only between fragments; the first fragment follows " WHERE "
		// directly. Example: "a=?" then "b=?" with "or" gives " WHERE a=? or b=?".
		if (this.whereClause == null) // first part of where clause
		{
			this.whereClause = new StringBuffer(500);
			this.whereClause.append(" WHERE ");
		}
		else // subsequent part of where clause
		{
			this.whereClause.append(" ");
			this.whereClause.append(connectiveOp);
			this.whereClause.append(" ");
		}

		this.whereClause.append(whereClauseFragment);
	}

	/**
	 * Appends a where clause fragment, combined with previous parts using "and".
	 * 
	 * @param whereClauseFragment
	 *            A piece/part of the where clause.
	 */
	public void appendWhereClause(String whereClauseFragment)
	{
		appendWhereClause("and", whereClauseFragment);
	}
	/**
	 * Appends the WHERE clause for a DBPreparedUpdate or DBPreparedDelete
	 * object. The string passed in is appended to form the WHERE clause. The
	 * object passed in is binded to a parmeter marker question mark in the
	 * where clause.
	 * 
	 * @param whereClauseFragment
	 *            one part of an entire where clause.
	 */
	public void appendWhereClauseWithBinding(String whereClauseFragment,
			Object inBindingValue)
	{
		appendWhereClause("and", whereClauseFragment);
		addWhereInBinding(inBindingValue);
	}

	/**
	 * Appends a "column = ?" condition for the column of the given property
	 * to the WHERE clause and binds the given value to the parameter marker.
	 * @param pi the property whose column is compared
	 */
	public void appendWhereClauseWithBinding(PropertyInfo pi,
			Object inBindingValue)
			{
		String columnName = pi.getColumnName();
		appendWhereClause("and", columnName + " = ?");
		addWhereInBinding(inBindingValue);
		addTableComponent(columnName, pi);
			}

	/**
	 * Sets the where clause for DBPreparedUpdate or DBPreparedDelete
	 * object with the where clause fragment and list of constants to bind.
	 * 
	 * @param whereClauseFragment
	 *            Where SQL clause with parameter markers
	 * @param inBindings
	 *            Object list of bind parameters in the order they appear in the
	 *            whereClauseFragment
	 */
	public void setWhereClauseWithBindings(String whereClauseFragment,
			DBInBindingList inBindings)
	{
		// Replaces any previous clause. The given list itself becomes the where bindings, so later
		// changes to it are seen here.
		this.whereClause = null;
		appendWhere(whereClauseFragment);
		this.whereColumnValues = inBindings;
	}

	/**
	 * Appends the WHERE clause for a DBPreparedUpdate or DBPreparedDelete
	 * object. The string passed in is appended to form the WHERE clause
	 * without a connective operator.
	 * Use this version in preference to 
	 * {@link #appendWhereClause(String whereClauseFragment)} when a single or
	 * first part of the where clause is being added.  
	 * 
	 * @param whereClauseFragment
	 *            one part of an entire where clause.
	 */
	public void appendWhere(String whereClauseFragment)
	{
		// Adds no connective, so a fragment that follows an earlier one must bring its own.
		if (this.whereClause == null) // first part of where clause
		{
			this.whereClause = new StringBuffer(500);
			this.whereClause.append(" WHERE ");
		}
		this.whereClause.append(whereClauseFragment);
	}
	/**
	 * Adds a Object which is the constant value for the parameter marker in the
	 * where clause for the column/value pair set by appendWhereClause(String,
	 * Object).
	 * 
	 * @param inBindingValue
	 *            the constant value to bind.
	 */
	public void addWhereInBinding(Object inBindingValue)
	{
		if (this.whereColumnValues == null)
			this.whereColumnValues = new DBInBindingList();
		this.whereColumnValues.add(inBindingValue);
	}

	/**
	 * Gets the where clause string from the DBPreparedUpdate or
	 * DBPreparedDelete object.
	 * 
	 * @return the WHERE clause of the UPDATE or DELETE statement
	 */
	public String getWhereClause()
	{
		return (this.whereClause != null) ? this.whereClause.toString() : "";
	}

    /**
     * Gets the input value for the respective index of the where bindings.
     * 
     * @param index
     *            index to the where binding list
     */
    @Override
    public Object getInBinding(int index)
    {
        return (this.whereColumnValues != null) ? this.whereColumnValues.get(index) : null;
    }

    /**
     * Returns the total number of where bindings in the object
     * 
     * @return total number of where bindings in the object
     */
    @Override
    public int getInBindingSize()
    {
        return (this.whereColumnValues != null) ? this.whereColumnValues.size() : 0;
    }

    @Override
    void resetInBindings()
    {
    	if (this.whereColumnValues != null)
    		this.whereColumnValues.clear();
    }
    
    /**
     * Use to change a binding value for a parameter that has previously been bound. The binding must 
     * already exists at the index.
     * 
     * @param index the index of the binding to be changed
     **/
	public void changeInBinding(int index, Object inBindingValue)
	{
		// Throws if no where binding has been added yet, because the list is then null.
		this.whereColumnValues.change(index, inBindingValue);
	}

	/**
	 * Sets the DBInBindingList unconditionally to be the input
	 * @param inBindingList
	 */
	public void setInBindings(DBInBindingList inBindingList)
	{
		// Holds the given list itself; null removes all where bindings.
		this.whereColumnValues = inBindingList;
	}

	/**
	 * Truncates the where bindings to the size indicated by the parameter. This is used when the beginning
	 * SQL statement remains the same but the conditions change.
	 * 
	 * @param size
	 *            size to be truncated to.
	 */
	public void truncateInBindingToSize(int size) {
		if (this.whereColumnValues != null)
		{
			this.whereColumnValues.truncateToSize(size);
		}
	}

	/**
	 * Used to truncate the where clause. This is used when the
	 * beginning SQL statement remains the same but the conditions change.
	 * 
	 * @param length
	 *            length to be truncated to, 0 removes the where clause; if <code>length</code>
	 *            is not less than the length of the where clause, nothing happens.
	 */
	public void truncateWhere(int length) {
		// 0 removes the clause, so the next fragment starts again with " WHERE ". Pair this with
		// getWhereClauseLength: record the length, append conditions, then truncate back to it.
		if (length == 0)
			this.whereClause = null;
		else
			if ((this.whereClause != null) && (this.whereClause.length() > length))
			{
				this.whereClause.setLength(length);
			}
	}
	
	public int getWhereClauseLength()
	{
		if (this.whereClause != null)
			return this.whereClause.length();

		return 0;
	}
	
	/**
	 * For a list of objects, constructs a string to represent an "in clause
	 * binding", e.g., (?, ?, ?). A null or empty list gives "()".
	 * 
	 * @param objectsToBind
	 *            List of objects to be bound using question mark.
	 * @return String to represent the "in clause binding"
	 */
	public String getInClause(List<? extends Object> objectsToBind) {
		// Example: three objects give "(?, ?, ?)". Callers still add one binding per object.
		if ((objectsToBind == null) || (objectsToBind.size() == 0))
			return "()";
		StringBuffer bindingList = new StringBuffer();
		bindingList.append("(");
		bindingList.append("?");
		for (int i = 1; i < objectsToBind.size(); i++)
			bindingList.append(", ?");
		bindingList.append(")");
		return bindingList.toString();
	}

}
