package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.SelectStatementEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class DBStatementSelect extends DBStatementWithWhere
{

	// constants //

	// isolation level constants
	public static final int isolLevelReduced = -2;	

	public static final int isolLevelDefault = -1;

	// members //
	protected ArrayList			selectList = null;
	
	private String 				orderByClause = null;
	private String 				fromClause = null;
	protected String 			selectSQL = null;
	private String				indexHint = null;
	private boolean				useUpdateLock = false;
	private int					isolationLevel = isolLevelDefault;
	private boolean				isDistinct = false;
	private int					topN = 0;					// result set limit; 0 => none
	private boolean				isAdhoc = false;
	private boolean				hasDottedSelects = false;	// true => dotted select list; else just ID or *
	private int					nonPagedFastN = 0;

	private String				oracleHint = null;
	private int                 fastNHint = 0;

	// release references held by this statement

	@Override
	public void close()
	{
		// Resets this class's state, including the inherited table lists, before the base class
		// releases its own.
		selectList = null;		
		orderByClause = null;
		fromClause = null;
		selectSQL = null;
		indexHint = null;
		oracleHint = null;
		fastNHint = 0;
		isolationLevel = isolLevelDefault;
		xmlColumnsTableList = null;
		slicedTableList = null;
		correlatedTableList = null;
		outerJoinTableList = null;
		outerJoinClauseList = null;
		super.close();
	}

	// constructors //
	
	// simple constructor using the given DB context
	public DBStatementSelect(DBContext dbcntx)
	{
		super(dbcntx);
	}

	// specialized constructor for situation where complete statement is known at creation time
	// other methods in this class may be called to further modify definition
	public DBStatementSelect(DBContext dbcntx, String selectList, String fromClause, String whereClause)
	{
		super(dbcntx);
		// Null or empty arguments leave that part unset.
		if (selectList != null && selectList.length() > 0)
			addToSelectList(selectList);
		if (fromClause != null && fromClause.length() > 0)
			setFromClause(fromClause);
		if (whereClause != null && whereClause.length() > 0) 
			appendWhereClause(whereClause);
	}
	public int addToSelectList(String selectComponent)
	{
		return addToSelectList(selectComponent, null);
	}
	// returns zero-based offset of select component

	public int addToSelectList(String selectComponent, PropertyInfo pi)
	{
		selectSQL = null;
		if (selectList == null)
			selectList = new ArrayList(10);
		// Any dotted entry is one of the conditions for using select aliases on Oracle.
		if (!hasDottedSelects && selectComponent.contains("."))
			hasDottedSelects = true;
		// Only sliced and persistenceType 3 properties register their table. For persistenceType 3
		// a leading "T" prefix becomes "X", so "T2.col" becomes "X2.col". The returned index n
		// matches the "sl<n>" alias used for Oracle.
		if (pi != null && (pi.isSliced() || pi.persistenceType() == 3))
		{
			if (!pi.isSliced())
			{
				// Fix XML prop names in queries by replacing leading table prefix T with X
				int ndx = selectComponent.indexOf('.');
				if (ndx > 0 && selectComponent.startsWith("T"))
				{
					String tabNum = selectComponent.substring("T".length(),ndx);
					selectComponent = "X" + tabNum + selectComponent.substring(ndx, selectComponent.length());
				}
			}
			addTableComponent(selectComponent, pi);
		}
		selectList.add(selectComponent);
		return selectList.size()-1;
	}

	HashMap findXmlColumnsTable(String tableName)
	{
		HashMap xmlColumns;
		if (xmlColumnsTableList != null)
			xmlColumns = (HashMap)xmlColumnsTableList.get(tableName);
		else
		{
			xmlColumns = null;
			xmlColumnsTableList = new HashMap();
		}
		return xmlColumns;
	}

	@Override
	protected void addTableComponent(String selectColumn, PropertyInfo pi)
	{
		String tableName;
		if (pi != null)
		{
			tableName = getQualifiedTableName(pi);
			if (pi.isSliced())
				addSlicedTable(tableName, selectColumn);
			else if (pi.persistenceType() == 3)
			{
				// findXmlColumnsTable creates xmlColumnsTableList when absent, and the put below
				// relies on that.
				HashMap xmlColumns = findXmlColumnsTable(tableName);
				if (xmlColumns == null)
					xmlColumns = new HashMap();
				xmlColumns.put(selectColumn, pi);
				xmlColumnsTableList.put(tableName, xmlColumns);
			}
		}
	}
	
	public void addStmtComponent(String stmtComponent, PropertyInfo pi, int activeStmtClause)
	{
		if (pi != null)
		{
			if(pi.isSliced() || pi.persistenceType() == 3)
			{
				// Clause code 0 is rejected for persistenceType 3 properties.
				if (pi.persistenceType() == 3 && activeStmtClause == 0)
					throw new RuntimeException("Blobbed XML properties not supported as JOIN ON properties.");
				addTableComponent(stmtComponent, pi);
			}
		}
	}

	/**
	 * The column's table prefix becomes the alias, so "SCH.S1_TAB" with "T1.c" becomes "SCH.S1_TAB
	 * T1". A null column adds no alias, and duplicates are dropped.
	 */
	private void addSlicedTable(String tableName, String selectColumn)
	{
		if (selectColumn != null)
		{
			// alias the table with the column's table prefix, if any
			int ndx = selectColumn.indexOf('.');
			if (ndx > 0)
				tableName += (" " + selectColumn.substring(0, ndx));
		}
		if (slicedTableList == null)
			slicedTableList = new ArrayList();
		if (!slicedTableList.contains(tableName))
			slicedTableList.add(tableName);
	}
	private static class SlicedTableReplacements
	{

		ArrayList tableList = null;		// all sliced tables for this query block
		ArrayList clauseList = null;	// corresponding replacement sub queries 

		ArrayList ojTableList = null;	// tables found in OUTER JOIN clauses
		ArrayList ojClauseList = null;	//   original join clause up to and including the table
		ArrayList ojEndList = null;	    //   clause end after table within FROM
	}
	/**
	 * Sorting fixes the order in which sliced tables and their LEFT JOINs are processed. Outer
	 * join clauses are substituted before plain tables, and each substitution replaces only the
	 * first occurrence in fromClause.
	 */
	private void updateSlicedFromClause(boolean isNested)
	{
		// tableList and clauseList keep track of sliced object tables and
		// sub queries will be built and placed in the from clause

		// map for outer join sliced tables, if any, is very similar

		if (slicedTableList.size() > 1) 
			Collections.sort(slicedTableList);

		SlicedTableReplacements replacements = new SlicedTableReplacements();		

		Iterator iter = slicedTableList.iterator();
		while (iter.hasNext())
		{
			String slicedTableName = (String)iter.next();
			getSlicedTableReplacements(replacements, isNested, slicedTableName);
		}

		// replace any outer joins

		if (replacements.ojTableList != null)
		{
			Iterator tableIter = replacements.ojTableList.iterator();
			Iterator clauseIter = replacements.ojClauseList.iterator();
			Iterator endIter = replacements.ojEndList.iterator();
			while (tableIter.hasNext())
			{
				String table = (String)tableIter.next();
				String clause = (String)clauseIter.next();
				String ending = (String)endIter.next();
				fromClause = fromClause.replaceFirst(table,
								clause + ending);
			}
		}

		// replace regular sliced tables

		if (replacements.tableList != null)
		{
			Iterator tableIter = replacements.tableList.iterator();
			Iterator clauseIter = replacements.clauseList.iterator();
			while (tableIter.hasNext())
			{
				String table = (String)tableIter.next();
				String clause = (String)clauseIter.next();
				// The subquery is closed and given the original table's alias, or " TS" when the
				// FROM clause contains no space at all. Example: "(SELECT * FROM SCH.TAB S0 LEFT
				// JOIN SCH.S1_TAB S1 ON S0.object_id = S1.object_id1) T1".
				clause += ")";
				String alias = getTableAlias(table);
				if (alias != null)
					clause += alias;
				else if (fromClause.indexOf(' ') < 0)
				{
					// no aliases used in the from clause
					clause += " TS";
				}
				fromClause = fromClause.replaceFirst(table, clause);
			}
		}
	}	
	private void getSlicedTableReplacements(SlicedTableReplacements replacements, boolean isNested, 
		String slicedTableName)
	{		
		String origTableName = getOrigTableName(slicedTableName);
		boolean isTableAliased = isTableAliased(origTableName);
		if (isCorrelatedSubquery(origTableName, slicedTableName, isNested,
								 isTableAliased))
			return;		// skip this table
		// An unaliased base table takes the alias of another slice of the same table, if one
		// exists, so all of its slices share one replacement entry.
		if (!isTableAliased)
		{
			// no aliases used in from clause, create one for the sliced table
			String alias = getSlicedTableAlias(origTableName, slicedTableName);
			if (alias == null)
				return;		// previous alias found; don't create
			origTableName += alias;
		}
		String leftJoin = getSlicingJoin(slicedTableName);
		if ((outerJoinTableList == null ||
				!getOuterJoinSlicingReplacements(replacements,
						origTableName, leftJoin)))
		{
			int pos;
			if (replacements.tableList == null)
			{	replacements.tableList = new ArrayList();
				replacements.clauseList = new ArrayList();
			}
			// The first slice of a base table opens the subquery, and further slices of the same
			// table append LEFT JOINs to it.
			if ((pos = replacements.tableList.indexOf(origTableName)) == -1)
			{
				replacements.tableList.add(origTableName);
				replacements.clauseList.add("(SELECT * FROM " + getTableNameNoAlias(origTableName) + " S0" + leftJoin);
			}
			else
			{
				String clause = (String)replacements.clauseList.get(pos);
				replacements.clauseList.set(pos, clause + leftJoin);
			}
		}
	}
	/**
	 * A base table missing from FROM is only allowed in a nested, aliased statement. In that case
	 * it is recorded in correlatedTableList for the enclosing statement (see
	 * getCorrelatedSlicedTables) and skipped here. Otherwise E_INVALID_ARGUMENT is thrown with the
	 * FROM clause.
	 */
	private boolean isCorrelatedSubquery(String origTableName, String slicedTableName,
		boolean isNested, boolean isTableAliased)
	{
		if (fromClause.indexOf(origTableName) < 0)
		{
			if (isNested && isTableAliased)
			{
				// keep track of possible correlated subquery &
				// verify outcome at top level select/update/delete

				if (correlatedTableList == null)
					correlatedTableList = new ArrayList();
				if (!correlatedTableList.contains(slicedTableName))			
					correlatedTableList.add(slicedTableName);
				return true;		// skip this table for now
			}
			else
				throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
								new Object[] { fromClause });
		}
		return false;
	}
	/**
	 * Returns null when an aliased entry for the same sliced table already exists, since that
	 * entry supplies the replacement. Otherwise it returns the alias, with its leading space, of
	 * another aliased slice of the same base table, or "" when there is none.
	 */
	private String getSlicedTableAlias(String origTableName, String slicedTableName)
	{
		String slicedTable = null;
		Iterator iter = slicedTableList.iterator();
		String origTableNoAlias, alias = null;		
		while (iter.hasNext())
		{	
			slicedTable = (String)iter.next();
			if (isTableAliased(slicedTable))
			{
				origTableNoAlias = getTableNameNoAlias(slicedTable);
				origTableNoAlias = getOrigTableName(origTableNoAlias);

				if (origTableNoAlias.equalsIgnoreCase(origTableName))
				{
					if (getTableNameNoAlias(slicedTable)
						.equalsIgnoreCase(slicedTableName))
					{
						return null;
					}
					else if (alias == null)
						alias = getTableAlias(slicedTable);
				}
			}
		}
		if (alias == null)
			return "";
		return alias;
	}		
	private String getSlicingJoin(String slicedTableName)
	{		
		String slicedTableNameNoAlias = getTableNameNoAlias(slicedTableName);
		int ndx = slicedTableNameNoAlias.indexOf('.')+1;
		String slicedTableUnQualified = slicedTableNameNoAlias.substring(ndx);
		if (!DBContext.isSlicedTableName(slicedTableUnQualified))
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
											 new Object[] { "Overflow Table Name: " + slicedTableName });
		
		// Example: "SCH.S1_TAB" gives alias "S1" and " LEFT JOIN SCH.S1_TAB S1 ON S0.object_id =
		// S1.object_id1". The alias is the two characters after the schema dot, and the key column
		// suffix is the alias's second character.
		String alias = slicedTableNameNoAlias.substring(ndx, ndx+2);	// S0, S1, ...
		// add new left join for this sliced table
		String leftJoin = " LEFT JOIN " + slicedTableNameNoAlias + " " + alias + " ON S0.object_id = " + alias + ".object_id" + alias.substring(1,2);
		return leftJoin;
	}		
	private boolean getOuterJoinSlicingReplacements(SlicedTableReplacements replacements, String origTableName,
													String leftJoin)
	{
		if (replacements.ojTableList == null)
		{	replacements.ojTableList = new ArrayList();
			replacements.ojClauseList = new ArrayList();
			replacements.ojEndList = new ArrayList();
		}	
		int pos;
		// A base table that was already split here only gains one more LEFT JOIN.
		if ((pos = replacements.ojTableList.indexOf(origTableName)) != -1)
		{
			String clause = (String)replacements.ojClauseList.get(pos);
			replacements.ojClauseList.set(pos, clause + leftJoin);
			return true;
		}
		// On first use of an outer-joined base table, the registered clause is split right after
		// the table name and " S0" plus the join is inserted there. The rest of the clause, such
		// as the alias and ON condition, is kept in ojEndList. The entry is removed from the outer
		// join lists so updateFromClause does not substitute it a second time.
		if ((pos = outerJoinTableList.indexOf(origTableName)) != -1)
		{
			replacements.ojTableList.add(origTableName);		
			String clause = outerJoinClauseList.get(pos);
			String origTableNameNoAlias = getTableNameNoAlias(origTableName);
			int ndx = clause.indexOf(origTableNameNoAlias) + origTableNameNoAlias.length();

			String repClause = clause.substring(0, ndx);
			repClause = repClause.replaceFirst(origTableNameNoAlias, 
						origTableNameNoAlias + " S0" + leftJoin);
			replacements.ojClauseList.add(repClause);
			replacements.ojEndList.add(clause.substring(ndx));
			outerJoinTableList.remove(pos);
			outerJoinClauseList.remove(pos);
			return true;
		}
		return false;
	}
	/**
	 * Strips the slice prefix up to the first underscore after the schema, so "SCH.S1_TAB" becomes
	 * "SCH.TAB" and "SCH.S1_TAB T1" becomes "SCH.TAB T1". Without a dot the search starts at 0.
	 * Without an underscore the name is returned unchanged.
	 */
	private String getOrigTableName(String slicedTableName)
	{
		String schemaName = "";
		int ndx = slicedTableName.indexOf('.')+1;
		if (ndx > 0)
			schemaName = slicedTableName.substring(0, ndx);
		ndx = slicedTableName.indexOf('_', ndx);

		return schemaName + slicedTableName.substring(ndx+1);
	}
	private String getTableNameNoAlias(String tableName)
	{		
		int ndx = tableName.indexOf(' ');
		if (ndx > 0)
			return tableName.substring(0, ndx);			
		return tableName;
	}
	private String getTableAlias(String tableName)
	{		
		int ndx = tableName.indexOf(' ');
		if (ndx > 0)
			return tableName.substring(ndx);			
		return null;
	}
	private boolean isTableAliased(String table)
	{
		return table.indexOf(' ') > 0;
	}
	public ArrayList<String> getCorrelatedSlicedTables()
	{
		return correlatedTableList;
	}
	public void addCorrelatedSlicedTables(ArrayList<String> correlatedSlicedTables)
	{
		if (correlatedSlicedTables == null)
			return;
		Iterator it = correlatedSlicedTables.iterator();
		while (it.hasNext())
		{
			String slicedTableName = (String)it.next();
			addSlicedTable(slicedTableName, null);
		}
	}
	/**
	 * The table and clause lists stay parallel: index i of one belongs to index i of the other.
	 */
	public void addOuterJoinClause(String table, String clause)
	{
		if (outerJoinTableList == null)
			outerJoinTableList = new ArrayList();
		if (outerJoinClauseList == null)
			outerJoinClauseList = new ArrayList();
		outerJoinTableList.add(table);
		outerJoinClauseList.add(clause);
	}	

	// accessor methods
	
	// return number of items in select list
	public int getSelectListSize()
	{
		return (selectList == null) ? 0 : selectList.size();
	}
	// add select list to stringbuffer with optional aliases
	private void getSelectList(StringBuffer sb, boolean useAliases)
	{
		// With no select list the statement selects "*".
		if (selectList == null)
			sb.append("*");
		else
		{
			for (int i = 0; i < selectList.size(); i++)
			{
				if (i > 0)
					sb.append(", ");
				sb.append(selectList.get(i));
				if (useAliases)
					sb.append(" AS sl").append(i);
			}
		}
	}
	// add select list to stringbuffer without possibly hiding table names
	private void getOuterSelectList(StringBuffer sb, boolean useAliases)
	{
		if (selectList == null)
			sb.append("*");
		else
		{
			for (int i = 0; i < selectList.size(); i++)
			{
				if (i > 0)
					sb.append(", ");
				if (useAliases)
					sb.append("sl").append(i);
				else
					sb.append(selectList.get(i));
			}
		}
	}

	public void setOrderBy(String orderByClause)
	{
		selectSQL = null;
		this.orderByClause = orderByClause;
	}

	public void appendOrderBy(String orderByClause)
	{
		selectSQL = null;
		if (this.orderByClause == null)
			this.orderByClause = orderByClause;
		else
			this.orderByClause += orderByClause;
	}

	public void truncateOrderBy(int numCharsToDrop)
	// Special function only intended to call after appendOrderBy( "x, " ) to truncate comma and blank
	{
		if (orderByClause != null)
			orderByClause = orderByClause.substring(0, orderByClause.length()-2);
	}
	
	public String getOrderBy()
	{
		return orderByClause;
	}

	public void setFromClause(String qualifiedFromClause)
	{
		selectSQL = null;
		this.fromClause = qualifiedFromClause;
	}

	/**
	 * Index hints are rejected on Oracle with E_INVALID_ARGUMENT. On other databases they are
	 * stored unchecked.
	 */
	public void setIndexHint(String indexHint)
	{
		if (dbContext.getDBType() == DatabaseType.ORACLE)
		{
			// Oracle does not support
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, indexHint);
		}
		else
			this.indexHint = indexHint;
	}

	public String getIndexHint()
	{
		return indexHint;
	}
	
	private void updateFromClause(boolean isNested)
	{
		if (slicedTableList != null && slicedTableList.size() > 0)
			updateSlicedFromClause(isNested);		
		else if (xmlColumnsTableList != null && xmlColumnsTableList.size() > 0)
		{
			// no sliced tables, but possible blobbed xml tables
			fromClause = dbContext.getBlobbedFromClause(xmlColumnsTableList, 
														fromClause);
		}
		if (outerJoinTableList != null)
		{
			Iterator tIter = outerJoinTableList.iterator();
			Iterator cIter = outerJoinClauseList.iterator();
			while (tIter.hasNext())
			{
				String table = (String)tIter.next();
				String clause = (String)cIter.next();
				// Every remaining outer-joined table must appear in FROM, otherwise
				// E_INVALID_ARGUMENT is thrown.
				if (fromClause.indexOf(table) < 0)
					throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
													  new Object[] { fromClause });
				fromClause = fromClause.replaceFirst(table, clause);
			}
		}
	} 

	public void appendFromClause(String qualifiedFromClause)
	{
		selectSQL = null;
		if (fromClause == null)
			fromClause = qualifiedFromClause;
		else
			fromClause += qualifiedFromClause;
	}

	// add a condition of the form "(SELECT XX.selectProp FROM qualifiedTableName XX WHERE XX.propCondition)";
	// non-null PropertyInfo objects are added to the subquery's table list.
	public void appendWhereClauseSubquery(String selectProp,
										  PropertyInfo selectPropInfo,
										  String qualifiedTableName,
										  String propCondition, 
										  PropertyInfo conditionPropInfo)
	{
		SelectStatementEx subQueryStmt = new SelectStatementEx(dbContext);
		subQueryStmt.addToSelectList(1, "XX." + selectProp, selectPropInfo);		
		subQueryStmt.setFromClause(qualifiedTableName + " XX");
		subQueryStmt.appendWhere("XX." + propCondition);		
		if (conditionPropInfo != null)
		{
			subQueryStmt.addTableComponent("XX." + conditionPropInfo.getColumnName(),
										   conditionPropInfo);
		}		
		appendWhere('(' + subQueryStmt.getNestedSQL() + ')');
	}

	
	public String getFromClause()
	{
		return fromClause;
	}

	public String getNestedSQL()
	{
		return getSQL(true);
	}

	@Override
	public String getSQL()
	{
		return getSQL(false);
	}

	// Helper method builds the optional table hint for MS SQL Server:
	// <table expr> [ WITH (<index hint>) ] or <table expr> [ WITH ( [ <index hint > , <lock hint>  ] ) ]
	private void buildMSSQLIndexHint(StringBuffer sb)
	{
		// Example: indexHint "I1" with reduced isolation gives " WITH (INDEX (I1),
		// readcommitted)". Reduced isolation takes precedence over the update lock clause.
		if (indexHint != null || useUpdateLock || isolationLevel != isolLevelDefault)
		{	// create [ WITH ( [ <index hint > , <lock hint>  ] ) ]
			sb.append(" WITH ("); 
			if (indexHint != null)
			{
				sb.append("INDEX (");
				sb.append(indexHint);
				sb.append(")");
				if (useUpdateLock || isolationLevel == isolLevelReduced)
					sb.append(", "); // remaining part will be added in next block
			}
			if (isolationLevel == isolLevelReduced)
				sb.append("readcommitted");
			else if (useUpdateLock)
				sb.append(dbContext.getUpdateLockClause());
			sb.append(")");
		}
	}

	// Helper method builds the optimizer hint comment for Oracle queries.
	// Adds FIRST_ROWS(fastN) unless the supplied hint already contains a FIRST_ROWS hint

	private void buildOracleHint(int fastN, StringBuffer sb)
	{	
		StringBuffer oracleHintBuffer = new StringBuffer();

		// a caller-supplied hint comes first; it is not validated

		if (oracleHint != null)
			oracleHintBuffer.append(oracleHint);

		if (fastN > 0 && (oracleHint == null ||
						  oracleHint.toUpperCase().indexOf("FIRST_ROWS") == -1))
		{
			oracleHintBuffer.append(" FIRST_ROWS(");
			oracleHintBuffer.append(fastN).append(")");
		}		
		if (oracleHintBuffer.length() != 0)
			sb.append("/*+ ").append(oracleHintBuffer).append(" */ ");
	}

	// Appends FETCH FIRST / OPTIMIZE FOR, locking and index hint clauses for DB2
	private void buildDB2Hint(int fastN, StringBuffer sb, boolean isNested)
	{
		int optimizeFor = 0;
		if (topN > 0)
		{
			// Top N max result set
			if (topN == 1)
				sb.append(" FETCH FIRST 1 ROW ONLY");
			else
				sb.append(" FETCH FIRST ").append(topN).append(" ROWS ONLY");

			if (!isNested) // OPTIMIZE applies only to outer query and not any nested subqueries
			{
				optimizeFor = determineFastN();

				if (optimizeFor == 1)
					sb.append(" OPTIMIZE FOR 1 ROW");
				else if (optimizeFor > 1)
					sb.append(" OPTIMIZE FOR ").append(optimizeFor).append(" ROWS");
			}
		}
		else if (fastN > 0) // OPTIMIZE applies only to non-paged outer query and not any nested subqueries
		{
			if (fastN == 1)
				sb.append(" OPTIMIZE FOR 1 ROW");
			else
				sb.append(" OPTIMIZE FOR " + fastN + " ROWS");
		}

		// Reduced isolation wins over the update lock. The cast holds because this private method
		// is only called when the context type is DB2.
		if (isolationLevel == isolLevelReduced)
			sb.append(" with CS");
		else if (useUpdateLock)
		{
			sb.append(" ");
			if (isSliced())
				sb.append(((DBDB2Context)dbContext).getKeepUpdateLockClause());
			else
				sb.append(dbContext.getUpdateLockClause());
		}

		if (indexHint != null)
		{
			sb.append(" ");
			sb.append(indexHint);
		}
	}

	private void buildMSSQLHint(int fastN, StringBuffer sb)
	{
		if (fastN > 0)
		{
			// optimize the query for retrieval of the first fastN rows
			sb.append(" OPTION (FAST " + fastN + ")");
		}
    }

	/**
	 * Returns fastNHint when positive. Otherwise it returns topN, adjusted only when both mode and
	 * cutoff are positive. With cutoff 100 and topN 500, mode 1 gives 100, mode 2 gives 1, and
	 * mode 3 gives -1, which buildDB2Hint treats as no OPTIMIZE FOR. A topN of 50 stays 50 in
	 * every mode.
	 */
	private int determineFastN()
	{
		// OPTIMIZE FOR row count for paged queries, adjusted by the configured mode and cutoff
		if (fastNHint > 0)
			return fastNHint;
		int fastN = topN;
		if (DBContext.pagedQueryFastNMode > 0 &&
			DBContext.pagedQueryFastNCutoff > 0)
		{	switch (DBContext.pagedQueryFastNMode)
			{
			case 1:		// cap at cutoff
				if (fastN > DBContext.pagedQueryFastNCutoff)
					fastN = DBContext.pagedQueryFastNCutoff;
				break;
			case 2:		// use 1 if ge cutoff
				if (fastN >= DBContext.pagedQueryFastNCutoff)
					fastN = 1;
				break;
			case 3:		// no hint if ge cutoff
				if (fastN >= DBContext.pagedQueryFastNCutoff)
					fastN = -1;
				break;
			default:
				break;
			}
		}
		return fastN;
	}

	/**
	 * Builds the statement once and caches it in selectSQL. Later calls return the cached text
	 * until addToSelectList, setOrderBy, appendOrderBy, setFromClause or appendFromClause reset
	 * it. When nested, no optimizer hints, OPTIMIZE FOR or adhoc ROWNUM binding are emitted.
	 */
	protected String getSQL(boolean isNested)
	{
		if (selectSQL != null)
			return selectSQL;

		// alias select list columns only for sorted, limited Oracle queries with dotted selects
		boolean useSelectAliases = false;
		if (dbContext.getDBType() == DatabaseType.ORACLE &&
			topN > 0 && orderByClause != null && hasDottedSelects)
		{
			useSelectAliases = true;
		}
		StringBuffer sb = new StringBuffer(2000);
		sb.append("SELECT ");

		int fastN = 0;	// optimize for initial fast-n retrieval
		if (!isNested) // hints are only appropriate for outer query and not any subqueries
		{				
			// nonPagedFastN applies only when no result limit is set. A positive fastNHint
			// replaces either value.
			if (topN == 0 && nonPagedFastN > 0)
				fastN = nonPagedFastN;
			
			// an explicit fastNHint overrides
			if (fastNHint > 0)
				fastN = fastNHint;

			if (DatabaseType.ORACLE.equals(dbContext.getDBType()))
				buildOracleHint(fastN, sb);			
		}

		if (isDistinct)
			sb.append("DISTINCT ");

		// Caution!  TOP n handled on MS SQL Server but not DB2, which uses
		// FETCH FIRST at the end of the query
		if (topN > 0 && dbContext.getDBType() == DatabaseType.MSSQL)
			sb.append("TOP ").append(topN).append(" ");

		// Select clause special case only used for ORDER BY select aliases on Oracle
		getSelectList(sb, useSelectAliases);

		if (fromClause != null)
		{
			// sliced, blobbed XML and outer join tables are substituted into the from clause
			sb.append(" FROM ");
			// updateFromClause rewrites the stored fromClause in place, substituting sliced,
			// blobbed and outer join tables, so getFromClause afterwards returns the rewritten
			// text.
			updateFromClause(isNested);
			sb.append(fromClause);
		}

		if (dbContext.getDBType() == DatabaseType.MSSQL)
			buildMSSQLIndexHint(sb);

		// add where list
		String wcls = getWhereClause();
		if (wcls != null && wcls.length() > 0) 
		{
			sb.append(" WHERE (");
			sb.append(wcls.substring(7)); // drop the leading prefix returned by getWhereClause
			sb.append(")");
		}

		if (orderByClause != null)
		{
			sb.append(" ORDER BY ");
			sb.append(orderByClause);
			if (topN > 0 && dbContext.getDBType() == DatabaseType.ORACLE)
			{
				// Must sort before truncating, so wrap the sorted query and limit by ROWNUM outside
				StringBuffer sbOrig = sb;
				sb = new StringBuffer(2000);
				sb.append("SELECT ");
				getOuterSelectList(sb, useSelectAliases);
				sb.append(" FROM (");
				sb.append(sbOrig);		// minimize buffer copy
				// For adhoc outer queries the limit is a bind parameter, so the SQL text is the
				// same for every topN value.
				if (isAdhoc && !isNested)
				{
					sb.append(") WHERE ROWNUM <= ?");
					addWhereInBinding(topN);
				}
				else
					sb.append(") WHERE ROWNUM <= ").append(topN);
			}
		}
		else if (topN > 0 && dbContext.getDBType() == DatabaseType.ORACLE)
		{
			// Without ORDER BY the limit goes straight onto this query. The WHERE text is wrapped
			// in parentheses above, so the appended AND applies to the whole condition.
			if (isAdhoc && !isNested)
			{
				if (wcls != null && wcls.length() > 0)
					sb.append(" AND ROWNUM <= ?");
				else 
					sb.append(" WHERE ROWNUM <= ?");
				addWhereInBinding(topN);
			}
			else if (wcls != null && wcls.length() > 0)
				sb.append(" AND ROWNUM <= ").append(topN);
			else 
				sb.append(" WHERE ROWNUM <= ").append(topN);
		}

		// prepare hint clauses

		if (dbContext.getDBType() == DatabaseType.DB2)
			buildDB2Hint(fastN, sb, isNested);
		else if (dbContext.getDBType() == DatabaseType.MSSQL)
		{
			// don't add hint to any nested queries
			if (!isNested)
				buildMSSQLHint(fastN, sb);
		}
		else if (useUpdateLock && isolationLevel != isolLevelReduced &&
				 dbContext.getDBType() == DatabaseType.ORACLE)
		{
			sb.append(" ").append(dbContext.getUpdateLockClause());
		}

		if (topN > 0 && useUpdateLock)
		{
			// a result set limit cannot be combined with an update lock
			throw new EngineRuntimeException(ExceptionCode.DB_INVALID_STATEMENT,
											 new Object[] { sb.toString() });
		}

		selectSQL = sb.toString();

		return selectSQL;
	}

	public void addOutBinding(int dataType)
	{
		if (outBindings == null)
			outBindings = new DBOutBindingList();
		outBindings.add(dataType);
	}

	// update lock accessor methods
	public boolean getUseUpdateLock()
	{
		return this.useUpdateLock;
	}

	public void setUseUpdateLock(boolean useUpdateLock)
	{
		this.useUpdateLock = useUpdateLock;
	}
	public void setIsolLevel(int isolationLevel)
	{
		this.isolationLevel = isolationLevel;
	}
	public int getIsolationLevel()
	{
		return isolationLevel;
	}
	public boolean isDistinct()
	{
		return isDistinct;
	}
	public void setDistinct(boolean isDistinct)
	{
		this.isDistinct = isDistinct;		
	}
	public int getTopN()
	{
		return topN;
	}
	public void setTopN(int topN)
	{
		this.topN = topN;
	}
	// Oracle add-on
	public void setAdhoc(boolean isAdhoc)
	{
		this.isAdhoc = isAdhoc;
	}
	public boolean isSliced()
	{
		if (slicedTableList != null && slicedTableList.size() > 0)
			return true;
		return false;
	}

	public ArrayList<String> getSlicedTableList()
	{
		return slicedTableList;
	}
    public void setNonPagedFastN(int fastN)
    {
        this.nonPagedFastN = fastN;
	}
	public void setOracleHint(String oracleHint)
	{
		// only kept when running against Oracle
		if (DatabaseType.ORACLE.equals(dbContext.getDBType()))
			this.oracleHint = oracleHint;
	}
	public void setFastNHint(int fastN)
	{
        fastNHint = fastN;
	}
}
