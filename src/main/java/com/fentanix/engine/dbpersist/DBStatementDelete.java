package com.fentanix.engine.dbpersist;

public class DBStatementDelete extends DBStatementWithWhere
{
	private String tableName = null;
	
	/**
	 * Close the statement, freeing the database resources.
	 */
	@Override
	public void close()
	{
		tableName = null;
		super.close();
	}
	
	/**
	 * Normal constructor, passing in the specific database context.
	 * @param dbcntx the db context to issue the command.
	 */
	public DBStatementDelete( DBContext dbcntx )
	{
		super( dbcntx );
		// Both bounds are off, so a delete may affect any number of rows, including zero.
		setExpectedRowsAffected(-1, -1);
	}

	/**
	 * Identifies the target table for the delete operation.
	 * @param tableName Table to perform the delete against
	 */
	public void setTableName(String tableName)
	{
		// The name is qualified once here. close() clears it, so it must be set again before
		// reuse.
		this.tableName = getQualifiedDBObjectName(tableName);
	}

	@Override
	public String getSQL()
	{
		String sql = "DELETE FROM " + this.tableName + getWhereClause();
		return sql;
	}

}
