package com.fentanix.engine.upgrade.db;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.UpgradeDbUtil;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.util.Logger;

import java.sql.SQLException;
import java.util.HashSet;

/**
 * The base class for upgrading meta-data in the database.
 *
 */
public abstract class UpgradeDb extends UpgradeDbBase
{
	/**
	 * The number of rows beyond which we consider a table to be of
	 * considerable size.
	 * See UpgradeDb.tooManyRows()
	 */
	public static final long rowCountLimit = 500000L;

	/**
	 * The number of seconds to wait for a SQL count(*) to complete.
	 * See UpgradeDb.tooManyRows()
	 */
	public static final int selectCountTimeout = 30;

	/**
	 * The constructor.
	 *
	 * @param objectStoreName
	 *            the name of object store
	 * @param dbContext
	 *            the DBContext to perform database operation
	 * @param inRevisionPrefix
	 *            the InRevision of the properties to which we are applying
	 *            super-upgrade
	 */
	protected UpgradeDb(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
	{
		// The base constructor takes the context first and the object store name second, the
		// reverse of this constructor's order.
		super( dbContext, objectStoreName, inRevisionPrefix);
	}

	/**
	 * Determine whether or not a meta-property is from a new rev.
	 *
	 * @param metaProperty
	 *            A meta-property in TableMetadata
	 * @return true if the meta-property is in the new rev.
	 */
	protected boolean isNewMetaProperty(MetaProperty metaProperty)
	{
		String inRevision = metaProperty.getInRevision();
		// This is a prefix match. With prefix "14.1", revisions "14.1" and "14.1.2" count as new,
		// and a null revision never does.
		return inRevision != null && inRevision.startsWith(inRevisionPrefix);

	}

	/**
	 * check if the property is coming from a 1rm higher than the 1rm we are upgrading
	 *
	 * @param metaProperty
	 * @return true if the property is coming from a higher 1rm than what we are upgrading, false
	 *         otherwise
	 */
	protected boolean isFutureMetaProperty(MetaProperty metaProperty)
	{
		String inRevision = metaProperty.getInRevision();
		// not a future property if it has no revision or is from the current 1rm
		if ((inRevision == null) || (inRevision.trim().length() == 0) || isNewMetaProperty(metaProperty))
		{
			return false;
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(tableMetadata
				.getPropertyTemplate(metaProperty.getPropertyTemplateId())
				.getSymbolicName()
				+ " Property is from revision: " + inRevision);
		}

		// Both revisions are split on dots and compared numerically, major part first. "15.0"
		// against "14.1" is future, and "14.3" against "14.1" is future. Each part must parse as
		// an integer.
		String[] rmVersionInProperty = inRevision.split("\\.");
		String[] rmVersionInUpgrade = inRevisionPrefix.split("\\.");
		int rmInSystemMajor = Integer.parseInt(rmVersionInProperty[0]);
		int rmInUpgradeMajor = Integer.parseInt(rmVersionInUpgrade[0]);

		if (rmInSystemMajor > rmInUpgradeMajor)
		{
			return true;
		}
		else if (rmInSystemMajor == rmInUpgradeMajor)
		{
			// The minor part is read only when the majors are equal, so both strings need at least
			// two dotted parts in that case.
			int rmInSystemMinor = Integer.parseInt(rmVersionInProperty[1]);
			int rmInUpgradeMinor = Integer.parseInt(rmVersionInUpgrade[1]);

			return rmInSystemMinor > rmInUpgradeMinor;
		}
		// A lower major, such as "13.5" against "14.1", is never future.
		return false;
	}

    /**
     * Determine whether or not a meta-class is from a new rev.
     *
     * @param metaClass A meta-class in TableMetadata
     *
     * @return true if the meta-class is in the new rev.
     */
    protected boolean isNewMetaClass(MetaClass metaClass)
    {
        String inRevision = metaClass.getInRevision();
        return inRevision != null && inRevision.startsWith(inRevisionPrefix);

    }


    /**
     * Determine whether or not a PropertyInfo is from a new rev.
     *
     * @param propInfo A PropertyInfo referenced by a ClassInfo
     *
     * @return true if the PropertyInfo is new in this rev
     */
    protected boolean isNewPropertyInfo(PropertyInfo propInfo)
    {
        // The sets are keyed by revision prefix. With no set for this prefix, no PropertyInfo
        // counts as new. Membership is tested by primary id.
        HashSet<Id> addedInRevision = UpgradeDbUtil.addedInRevisionProperties.get(inRevisionPrefix);

        if ( addedInRevision != null )
        {
            return addedInRevision.contains(propInfo.getPrimaryId());
        }
        else
        {
            return false;
        }
    }

    /**
     * Determine whether or not a ClassInfo is from a new rev.
     *
     * @param clsInfo A ClassInfo
     *
     * @return true if the ClassInfo is new in this rev
     */
    protected boolean isNewClassInfo(ClassInfo clsInfo)
    {
        // With no set for this prefix, no ClassInfo counts as new. Membership is tested by class
        // id.
        HashSet<Id> addedInRevision = UpgradeDbUtil.addedInRevisionClasses.get(inRevisionPrefix);

        if ( addedInRevision != null )
        {
            return addedInRevision.contains(clsInfo.getClassId());
        }
        else
        {
            return false;
        }
    }


	/**
	 * Determine whether or not a table is new in a rev.
	 *
	 * @param tableDef
	 *            A TableDef in TableMetadata
	 * @return true if the table is new in this rev.
	 */
	protected boolean isNewTableDef(TableDef tableDef)
	{
		String inRevision = tableDef.getInRevision();
		return inRevision != null && inRevision.startsWith(inRevisionPrefix);
	}

	/**
	 * Determine whether or not a column is new in a rev.
	 *
	 * @param columnDef
	 *            A ColumnDef in TableMetadata
	 * @return true if the column is new in this rev.
	 */
	protected boolean isNewColumnDef(ColumnDef columnDef)
	{
		String inRevision = columnDef.getInRevision();
		return inRevision != null && inRevision.startsWith(inRevisionPrefix);
	}

	/**
	 * Determine whether or not an index is new in this rev.
	 *
	 * @param indexDef
	 *            A IndexDefinition in TableMetadata
	 * @return true if the index is new in this rev.
	 */
	protected boolean isNewIndexDef(IndexDefinition indexDef)
	{
		String inRevision = indexDef.getInRevision();
		return inRevision != null && inRevision.startsWith(inRevisionPrefix);
	}

	/**
	 * Clean up method
	 */
	@Override
	protected void cleanupObject()
	{
		// Overrides must call the base version so that every level of the hierarchy gets cleaned
		// up.
		super.cleanupObject();
	}

	/**
	 * Execute a dynamically-generated
	 * "SELECT count(columnName) FROM tableName" sql statement.
	 *
	 * @param tableName the table to select from
	 * @param columnName the column to count
	 * @param timeout the number of seconds to wait for select completion
	 * @param dbContext the context to execute the statement within
	 * @return a long containing count(<code>columnName</code>)
	 */
 	private static long selectCount(String tableName, String columnName, int timeout, DBContext dbContext)
	{
		long count;
	    DBStatement selectCount = new DBStatement(dbContext);
	    try
	    {
		    // count(column) counts only non-null values, so it equals the row count only for a
		    // column that is never null.
		    selectCount.addSQL("select count("+ columnName +") from " +
				selectCount.getQualifiedDBObjectName(tableName));
		    selectCount.setTimeout(timeout);
		    DBResult result = selectCount.execute();
		    // An aggregate count always yields exactly one row, so the first row is read without a
		    // check.
		    result.nextRow();
		    count = result.getLong(0);
	    }
	    finally
	    {
		    selectCount.close();
	    }
	    return count;
	}

	/**
	 * Determine if the specified table has more than <code>minRowCount</code>
	 * rows.
	 *
	 * @param tableName the name of the table to search
	 * @param columnToCount the name of the column to count
	 * @param minRowCount the upper limit of the number of rows to allow
	 * @param selectCountTimeout the length of wait for select(count) completion
	 * @param dbContext the context to execute the statement within
	 * @param logger optional logger used to trace row count for debugging
	 * @return true if the specified table contains more than
	 * <code>minRowCount</code> rows, or if counting failed with a SQL error
	 */
	public static boolean tooManyRows(String tableName, String columnToCount,
									  long minRowCount, int selectCountTimeout,
									  DBContext dbContext, Logger logger)
	{
		boolean tooManyRows = false;
		try {
			final long selectCount = selectCount(tableName, columnToCount, selectCountTimeout, dbContext);
			if (logger != null && logger.isDetailTraceEnabled())
				logger.traceDetail("Number of rows in " + tableName + " table: " + selectCount);
			// The comparison is strictly greater. A table with exactly minRowCount rows, such as
			// 500000 against the 500000 limit, is not too large.
			tooManyRows = selectCount > minRowCount;
		} catch(EngineRuntimeException e) {
			// Any SQL failure, a timeout included, is treated as too many rows. Every other engine
			// exception is rethrown.
			if(e.getCause() instanceof SQLException) {
				tooManyRows = true;
			} else {
				throw e;
			}
		}
		return tooManyRows;
	}
}
