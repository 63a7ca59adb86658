package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * An UPDATE statement for executing to a <code>DBContext</code> object.
 * An <code>appendUpdateClause</code> is used to add all the column/value pairs
 * to the Set portion of the UPDATE statement. <code>appendWhereClause</code> is used
 * to add the WHERE portion of the UPDATE statement and bind variables. 
 * <code>addUpdateInBinding</code> should be called after 
 * <code>appendUpdateClause</code> for every column to be updated
 * and <code>addWhereInBinding</code> to add the constant values for every
 * parameter marker in the where clause.
 *
 */
public class DBStatementUpdate extends DBStatementWithWhere implements DBStatementUpdateOrInsert
{
    private StringBuffer updateClause = new StringBuffer();
    protected DBInBindingList updateColumnValues = new DBInBindingList();
    private String tableName = null;
    private String updateSQL = null;

    @Override
    public void close()
    {
        // Clears this class's state before the base class releases the where clause.
        this.updateClause.setLength(0);
        this.updateColumnValues.clear();

        this.tableName = null;
        this.updateSQL = null;
        super.close();
    }

    /**
     * Constructs a <CODE>DBStatementUpdate</CODE> object.
     */
    public DBStatementUpdate(DBContext dbcntx)
    {
        super(dbcntx);
        // Every update starts with the expected rows-affected range (1, -1).
        setExpectedRowsAffected(1, -1);
    }

    /**
     * Appends the "set" portion of an UPDATE statements. 
     * The string passed in is appended to the update clause.  
     * @param updateClauseFragment one part of an entire update clause
     */
    public void appendUpdateClause(String updateClauseFragment)
    {
        // Fragments are joined with ", " and the first has no separator. Example: "a=?" then
        // "b=null" gives "a=?, b=null".
        if (this.updateClause.length() > 0)
            this.updateClause.append(", ");

        this.updateClause.append(updateClauseFragment);
    }

    /**
     * Adds a Object which is the constant value for parameter marker for the update clause of the column 
     * set by appendUpdateClause
     * @param inBindingValue the binding value
     */
    public void addUpdateInBinding(Object inBindingValue)
    {
        if (this.updateColumnValues == null) {
        	this.updateColumnValues = new DBInBindingList();
        }
        this.updateColumnValues.add(inBindingValue);
    }

    /**
     * Adds a column with its bind variable to the update portion of the UPDATE SQL. A null value
     * is written as a literal null instead of being bound.
     *
     * @param columnName name of the column
     * @param inBindingValue value of the column to be updated
     */
    @Override
    public void addInsertOrUpdateValue(String columnName, Object inBindingValue)
    {
        addInsertOrUpdateValue(columnName, inBindingValue, false);
    }

    /**
     * Adds a column with its bind variable to the update portion of the UPDATE statement, or
     * adds it as a virtual column. A null value is written as a literal null instead of being bound.
     *
     * @param columnName name of the column
     * @param inBindingValue value of the column to be updated
     * @param isVirtualColumn whether the column is virtual or not 
     */
    @Override
    public void addInsertOrUpdateValue(String columnName, Object inBindingValue, boolean isVirtualColumn)
    {
        if (isVirtualColumn)
            addVirtualColumn(columnName, inBindingValue);
        else
            if (inBindingValue == null)
            {
                // A null value adds no binding, so update bindings stay aligned with the "?"
                // markers.
                appendUpdateClause(columnName + "=null");
            }
            else
            {
                appendUpdateClause(columnName + "=?");
                addUpdateInBinding(inBindingValue);
            }
    }

    /**
     * Adds an expression to the UPDATE portion of the UPDATE statement.
     * 
     * @param columnName the column to be updated
     * @param value the expression of new column value
     */
    @Override
    public void addInsertOrUpdateExpr(String columnName, String value)
    {
        appendUpdateClause(columnName + "=" + value);
    }
    
    /**
     * Sets the table name of the UPDATE statement during the construction.
     *
     * @param tableName name of the table to be updated
     */
    @Override
    public void setTableName(String tableName)
    {
        this.tableName = getQualifiedDBObjectName(tableName);
    }

    /**
     * Gets the complete SQL string from the object
     *
     * @return the update sql
     */
    @Override
    public String getSQL()
    {
        // The SQL is built once and cached. Clauses, bindings or a table name changed after the
        // first call are not reflected, and shared column values are added as a binding only on
        // that first call.
        if (this.updateSQL != null)
            return this.updateSQL;

        // getSQL must run before getInBindingSize and getInBinding are used, since it adds the
        // shared_propvals binding; DBStatementList calls getSQL first.
        if ((this.sharedColumnValues != null) && (this.sharedColumnValues.size() > 0))
        {
            String shareColumnXml = dbContext.getSharedColumnXML(this.sharedColumnValues);
            addInsertOrUpdateValue("shared_propvals", shareColumnXml, false);
        }

        this.updateSQL = ("UPDATE " + this.tableName + " SET " + this.updateClause.toString() + getWhereClause());
        return this.updateSQL;
    }

    /**
     * Gets the input binding at the index; update values come before where values.
     *
     * @param index the index of the binding to be retrieved
     * @return the input binding at the index
     */
    @Override
    public Object getInBinding(int index)
    {
        // Update values take indexes 0 to n-1, and where values follow them. Example: with 2
        // update and 3 where values, index 3 returns where value 1 and index 5 throws.
        if (index >= this.updateColumnValues.size())
        {
            index -= this.updateColumnValues.size();
            if ((this.whereColumnValues != null) && (index < this.whereColumnValues.size()))
                return this.whereColumnValues.get(index);
            
            throw new EngineRuntimeException(ExceptionCode.DB_BAD_INPUT_BINDING_INDEX, null);
        }
        return this.updateColumnValues.get(index);
    }

    @Override
    void resetInBindings()
    {
        // Clears both binding lists but keeps the cached SQL.
        super.resetInBindings();
        this.updateColumnValues.clear();
    }
    
    /**
     * Returns the total number of property values in the object, including update values and where values.
     *
     * @return the total size of property values.
     */
    @Override
    public int getInBindingSize()
    {
        int inSize = this.updateColumnValues.size();
        if (this.whereColumnValues != null)
        	inSize += this.whereColumnValues.size();
        return inSize;
    }

    /**
     * @return true, as this statement is an update.
     */
    @Override
    public boolean isUpdate()
    {
        return true;
    }
}
