package com.fentanix.engine.dbpersist;

/**
 * This interface defines the operations for building UPDATE and INSERT SQL statements.
 */
public abstract interface DBStatementUpdateOrInsert
{
    /**
     * Adds a column with its value to the statement.
     */
    public abstract void addInsertOrUpdateValue(String columnName, Object inBindingValue);

    /**
     * Adds a column with its value to the statement, optionally as a virtual column.
     */
    public abstract void addInsertOrUpdateValue(String columnName, Object inBindingValue, boolean isVirtualColumn);

    /**
     * Adds an expression as the value of a column to the statement.
     */
    public abstract void addInsertOrUpdateExpr(String columnName, String value);

    /**
     * Sets the table 
     */
    public abstract void setTableName(String tableName);

    /**
     * Gets the complete SQL string from the object
     * 
     * @return the SQL
     */
    public abstract String getSQL();

    /**
     * Gets the input value for the respective index column. This is used when executing the statement.
     */
    public abstract Object getInBinding(int index);

    /**
     * Returns the total number of input bindings.
     */
    public abstract int getInBindingSize();

    /**
     * @return true if the SQL is an update.
     */
    public abstract boolean isUpdate();

    public abstract int executeCount();

    /**
     * Returns the database context of the statement.
     */
    public abstract DBContext getDBContext();
}
