package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.HashMap;

/**
 * Select statement that remembers each select-list component, so asking for the same component
 * twice yields one column and one index.
 */
public class SelectStatementEx extends DBStatementSelect
{
	/**
	 * Keys are the exact component text, so "security_id" and "T0.security_id" are different
	 * entries. The map is created on first use.
	 */
	private HashMap selectionMap = null;
	/**
	 * Read when a column is added. Changing it afterwards leaves earlier entries in their old
	 * form.
	 */
	private boolean usesJoin = false;

	public static final int CLAUSE_UNKNOWN = -1;
	public static final int CLAUSE_FROM = 0;
	public static final int CLAUSE_WHERE = 1;
	public static final int CLAUSE_ORDER = 2;
	public static final int CLAUSE_SELECTLIST = 3;

	/**
	 * This property manages the current clause for appending string data via
	 * appendActiveClause().
	 * */
	public int activeClauseType = CLAUSE_UNKNOWN;

	/**
	 * Use this for appending fragments to the current clause type. The
	 * clause is managed by setting the activeClauseType.
	 * */
	public void appendActiveClause(String clauseFragment)
	{
		// activeClauseType must be set first. CLAUSE_UNKNOWN, or any value not listed, throws
		// RETRIEVE_BAD_APPEND_ACTIVE_CLAUSE.
		switch ( activeClauseType )
		{
		case CLAUSE_FROM:
			appendFromClause(clauseFragment);
			break;
		case CLAUSE_WHERE:
			appendWhere(clauseFragment);
			break;
		case CLAUSE_ORDER:
			appendOrderBy(clauseFragment);
			break;
		case CLAUSE_SELECTLIST:
			// Goes through the remembered components, so a repeated fragment adds no second
			// column.
			addToSelectList(clauseFragment);
			break;
		default:
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_APPEND_ACTIVE_CLAUSE, null);
		}
	}

	/***********************************************************
	 * A SelectStatementEx, which can memorize columnNames it has already
	 * selected.
	 ***********************************************************
	 */
	public SelectStatementEx(DBContext dbContext)
	{
		super(dbContext);
	}

	public void setUsesJoin(boolean usesJoin)
	{
		this.usesJoin = usesJoin;
	}

	public boolean getUsesJoin()
	{
		return usesJoin;
	}

	/***********************************************************
	 * Adds just the alias name (the argument) to the select list - not
	 * prefixed with "T0.".
	 ***********************************************************
	 */
	public int addToSelectList(String selectComponent)
	{
		return addToSelectList(selectComponent, null);
	}

	/***********************************************************
	 * Adds just the alias name (the argument) to the select list - not
	 * prefixed with "T0.". A component already selected returns its
	 * existing column index.
	 ***********************************************************
	 */
	public int addToSelectList(String selectComponent, PropertyInfo pi)
	{
		if ( selectionMap == null )
		{
			selectionMap = new HashMap();
		}
		Integer idx = (Integer) selectionMap.get(selectComponent);
		if ( idx != null )
		{
			return idx;
		}
		else
		{
			int colIndex = super.addToSelectList(selectComponent, pi);
			selectionMap.put(selectComponent, colIndex);
			return colIndex;
		}
	}

	/***********************************************************
	 * Adds a select list item, qualified as "T&lt;tableNumber&gt;.&lt;columnName&gt;"
	 * when the statement uses joins.
	 ***********************************************************
	 */
	public int addToSelectList(int tableNumber, String columnName)
	{
		return addToSelectList(tableNumber, columnName, null);
	}

	/***********************************************************
	 * Adds a select list item, qualified as "T&lt;tableNumber&gt;.&lt;columnName&gt;"
	 * when the statement uses joins.
	 ***********************************************************
	 */
	public int addToSelectList(int tableNumber, String columnName, PropertyInfo pi)
	{
		if ( !usesJoin )
		{
			return addToSelectList(columnName, pi);
		}
		else
		{
			// For example, table 2 and "security_id" give "T2.security_id".
			return addToSelectList("T" + tableNumber + "." + columnName, pi);
		}
	}

	/***********************************************************
	 * Replaces the select SQL with the given translation.
	 ***********************************************************
	 */
	public void setSQLTranslation(String newSQL)
	{
		// The remembered select-list indexes are not changed, so they still refer to the list
		// built before.
		selectSQL = newSQL;
	}
}
