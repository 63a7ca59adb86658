package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.ExistenceTest;
import com.fentanix.apiimpl.query.parser.FolderOp;
import com.fentanix.apiimpl.query.parser.FolderPredicate;
import com.fentanix.apiimpl.query.parser.InTest;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.NullTest;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.OrderProperty;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.TestClass;
import com.fentanix.apiimpl.query.parser.TestObject;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An object to manage building ad-hoc statements
 */
public class AdHocStatement extends RetrieverClassBase
{
	private MetadataCacheBase metaCache = null;
	private int objStoreIndex = 0;
	private OperCache operCache = OperCache.getOperCache();

	//
	// Instance variables
	//

	private boolean nestedSelect = false; // true for a nested select (sub-query)
	private boolean hasSlicedSubquery = false; // a nested select has a correlated, sliced table
	private boolean forceCaseInsensitiveSearch = false; // force all property searches to use case insensitive search

	private int numOuterNestedTables = 0;	// number of tables in from clause of a nested search (sub-query)

	private int numSelectedOVPsAbstractOrAFO = 0;

	//
	// Needed while constructing the where clause
	//

	// while processing "where" clause, keep track of the last column correlation info
	// parser needs this stuff for type checking

	private AdHocTableInfo lastColumnTable = null; // often needed together with mergedProp
	private PropertyInfo lastColumnProperty = null;
	private PropertyInfo lastColumnMergedProperty = null;
	private int lastNodeType = 2; // node type of the last processed expression
	private int lastDataType = 0; // data type of the last processed expression, 0 if none

	protected SelectStatementEx stmt = null;			// the sql statement being built
	protected DaphneQuery rootNode = null;				// the parse tree
	protected String searchString = null;  				// the orginal query string
	protected boolean continuable = false;
	protected int pageSize = 0;
	protected boolean multipleOSQuery = false;
	protected boolean useOracleOptimization = false;

	protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();	// tables in from clause

	protected OrderByPropertyInfo orderByInfo = new OrderByPropertyInfo();

	protected int noTableCnt = 0;

	protected HashMap<String, FilterElement> filterElementMap = null;
	protected FilterElement[] orderedFilterTypes = null;

	protected AdHocTableInfo contentTable = null;
	protected boolean cbrContinuable = false;
	protected String contentSearchString = null;
	protected boolean orderByScore = false;
	protected boolean rankOverrideRequired = false;
	protected boolean orderByRankRemoved = false;
	protected boolean hasContentPropertyConditions = false;

	protected boolean mergedScopeRankOverrideRequired = false;

	/**
	 * Builds " IN (subselect)" for INFOLDER or INSUBFOLDER. It expects exactly three children: a
	 * property, the operator, and a literal folder path or id.
	 */
	private void processFolderPredicate(FolderPredicate node)
	{
		if (node.jjtGetNumChildren() != 3)
			throwBadChildCount("IN FOLDER");

		if (node.jjtGetChild(0).getNodeType() != 6)
			throwBadParseType(node.jjtGetChild(0));

		processPropertyExp((PropertyExp)node.jjtGetChild(0), 0, 25, 0);

		FolderOp folderOp = (FolderOp)node.jjtGetChild(1);
		String folderPath;
		if (!(node.jjtGetChild(2) instanceof Literal))
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_RHS_FOLDER_OPERAND, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

		Literal folderNode = (Literal)node.jjtGetChild(2);

		folderPath = folderNode.getText();

		Id folderId;

		FolderCache fc = FolderCache.getFolderCache(getDbContext());

		// A literal of type 7, or a type 1 string that parses as an Id, is used directly as the
		// folder id.
		if (folderNode.getType() == 7 || 
				(folderNode.getType() == 1 && Id.isId(folderPath))) // actually a GUID
		{
			folderId = new Id(folderPath);
		}
		else if (folderNode.getType() == 1)
		{
			folderId = fc.getFolderIdNoError(folderPath);
			if (folderId == null)
				folderId = ObjectStoreCache.zeroId;
		}
		else
		{
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_FOLDER_SYNTAX, folderPath, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}

		// lastColumnTable was set by processPropertyExp above, so that call must come first.
		boolean isFolder = objStoreCache.isKindOf(lastColumnTable.mergedClass, Constants.Class_Folder);
		stmt.appendWhere(" IN (");

		// Check call context for "Don't Return Recoverables" flag.
		// If it's set, don't return any object in a folder marked for deletion.
		boolean hideMarkForDeleted = CallState.getCallContext().hideRecoverableObjects(getDbContext().getObjectStoreId());

		if (folderOp.getText().compareToIgnoreCase("INSUBFOLDER") == 0)
		{
			useOracleOptimization = true;

			// The root folder needs no hierarchy join. Folders match everything except the root
			// itself, and other objects match anything filed anywhere.
			if (GUIDConstants.fnId_RootFolder.equals(folderId))
			{
				if (isFolder)
				{
					// Folders: everything in the Container table except the root folder itself
					stmt.appendWhere("select C.object_id from " + 
							stmt.getQualifiedDBObjectName("Container") + " C" +
							" where C.object_id <> ?");
					// Bound here, right after its placeholder, because only this root branch uses
					// one.
					stmt.addWhereInBinding(folderId);
					if (hideMarkForDeleted)
						stmt.appendWhereClause("C.recovery_item_id is null");
				}
				else
				{
					// Other objects: everything filed through the Relationship table
					stmt.appendWhere("select R.head_id from " + 
							stmt.getQualifiedDBObjectName("Relationship") + " R");
					if (hideMarkForDeleted)
					{
						stmt.appendWhere(" where R.recovery_item_id is null");
					}
				}
			}
			else
			{
				if (isFolder)
				{
					// Folders below the given folder, found through the hierarchy index
					stmt.appendWhere("select C.object_id from " +
							stmt.getQualifiedDBObjectName("Container") + " C inner join " +
							stmt.getQualifiedDBObjectName("HierarchyIndex") + " H on C.parent_container_id = H.child_id where H.parent_id = ?");
					if (hideMarkForDeleted)
						stmt.appendWhereClause("C.recovery_item_id is null");
				}
				else
				{
					// Objects filed in folders below the given folder
					stmt.appendWhere("select R.head_id from " + 
							stmt.getQualifiedDBObjectName("Relationship") + " R" +
							" inner join " +
							stmt.getQualifiedDBObjectName("HierarchyIndex") + " H ON R.tail_id = H.child_id where H.parent_id = ?");
					if (hideMarkForDeleted)
						stmt.appendWhereClause("R.recovery_item_id is null");
				}
				// The binding is added after the SQL that holds its "?", so bindings stay in
				// placeholder order. The extra recovery clause adds no placeholder.
				stmt.addWhereInBinding(folderId);
			}
		}
		else if (folderOp.getText().compareToIgnoreCase("INFOLDER") == 0)
		{
			if (isFolder)
				stmt.appendWhere("select object_id from " +
						stmt.getQualifiedDBObjectName("Container") + " where parent_container_id = ?");
			else
				stmt.appendWhere("select head_id from " + 
						stmt.getQualifiedDBObjectName("Relationship") + " where tail_id = ?");
			stmt.addWhereInBinding(folderId);
			if (hideMarkForDeleted)
				stmt.appendWhereClause("recovery_item_id is null");
		}
		else
		{
			throwUnexpectedNode("folderOp.getText()");
		}
		stmt.appendWhere(")");
	}

	/**
	 * Appends IS [NOT] NULL after the operand. It expects exactly one child.
	 */
	private void processNullTest(NullTest node)
	{
		if (node.jjtGetNumChildren() != 1)
			throwBadChildCount("IS NULL");
		// A NOT NULL test passes 12 and an IS NULL test passes 76.
		int nullTest = (node.isTestNotNull()) ? 0 : 64;

		processExpression(node.jjtGetChild(0), 12 + nullTest,
				operCache.getIsNullOper(), 29);

		// if last column was associated with a multi-valued property,
		// the "is null" test is not appended here
		if (lastColumnMergedProperty != null && lastColumnMergedProperty.getCardinality() == Cardinality.LIST)
			return;
		stmt.appendWhere(" IS");
		if (node.isTestNotNull())
			stmt.appendWhere(" NOT");
		stmt.appendWhere(" NULL");
	}

	/**
	 * Three forms are handled: IN with a subquery, IN with a value list, and a single value, which
	 * is written as an equality.
	 */
	private void processInTest(InTest node)
	{
		int numChildren = node.jjtGetNumChildren();
		if (numChildren != 2)
			throwBadChildCount("IN");

		SimpleNode n = (SimpleNode)node.jjtGetChild(1);

		// This node type is always a subquery, since it is cast to DaphneQuery.
		if (n.getNodeType() == 3)
		{
			processExpression(node.jjtGetChild(0), 1, operCache.getInOper(), 30);
			stmt.appendWhere(" IN (");
			processDaphneSubQuery((DaphneQuery)n);
		}
		else if ((n.getNodeType() == 51) || (n.getNodeType() == 52))
		{
			processExpression(node.jjtGetChild(0), 1, operCache.getInOper(), 30);
			stmt.appendWhere(" IN (");
			appendCommaSequence(n, 30);
		}
		else 
		{
			// a single value: "value IN (prop)" is built as "value = prop"
			processExpression(n, 3, operCache.getInOper(), 30);

			//record data type 
			int saveLastDataType = lastDataType;

			stmt.appendWhere(" = ");
			processExpression(node.jjtGetChild(0), 1, operCache.getInOper(), 30);

			// Only datatypes that can be converted to one another are valid
			if (lastDataType != saveLastDataType && !isValidNumberComparison(saveLastDataType, lastDataType))
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, n, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
		}
		stmt.appendWhere(")");
	}

	/**
	 * Builds the subquery as its own nested AdHocStatement and splices its SQL and bindings into
	 * this statement.
	 */
	private void processDaphneSubQuery(DaphneQuery node)
	{
		AdHocClassRetriever cr = new AdHocClassRetriever(metaCache,objStoreCache,null, 
				CallState.getCallContext().getDBContext(objStoreCache.getObjectStoreId()));
		cr.adHocStmt = new AdHocStatement(metaCache, objStoreCache, dbContext, connection, searchString, returnEngineObjects, false, objStoreIndex, 
				false, pageSize, false, false, null, mergedScopeRankOverrideRequired, true);
		cr.adHocStmt.nestedSelect = true;

		// The subquery shares the same filter map and array references as this statement.
		cr.adHocStmt.filterElementMap = filterElementMap;
		cr.adHocStmt.orderedFilterTypes = orderedFilterTypes;
		cr.adHocStmt.forceCaseInsensitiveSearch = forceCaseInsensitiveSearch;

		for (int i = 0; i < tableInfoList.size(); i++)
		{
			// copy each table in current query into the subquery
			AdHocTableInfo ahti = getTableInfo(i);
			// The outer tables are copied in so the subquery can correlate with them.
			// numOuterNestedTables records how many of its tables came from outside.
			cr.adHocStmt.addFromClass(ahti.mergedClass.getSymbolicClassName(), ahti.aliasClassName, ahti.contentTableName, !ahti.includeSubClasses, 0);
		}
		cr.adHocStmt.numOuterNestedTables = tableInfoList.size();

		// the nested statement should return the entire result set, so use a very large page size
		cr.adHocStmt.buildSQLStatement(node, null, 2000000000, 2000000000);

		// check if the oracle optimization was used
		if (cr.adHocStmt.useOracleOptimization)
			useOracleOptimization = true;

		if (!hasContentPropertyConditions)
			hasContentPropertyConditions = cr.adHocStmt.hasContentPropertyConditions;

		// Checked after the build, because contentTable is only set while the subquery is built.
		// Content search is not allowed inside a subquery.
		if (cr.adHocStmt.contentTable != null)
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_CBR_SUBQUERY, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

		// When no table remains to select from, an always-empty select keeps the surrounding SQL
		// valid.
		if (cr.adHocStmt.noTableCnt >= cr.adHocStmt.tableInfoList.size())
		{
			// no table to select from: the subquery yields no rows
			stmt.appendWhere("SELECT null WHERE (1=0)");
		}
		else
		{
			// Subquery bindings are copied before its SQL is appended, in their own order, so they
			// line up with the subquery's placeholders.
			int numBindings = cr.adHocStmt.stmt.getInBindingSize();
			for (int i = 0; i < numBindings; i++)
				stmt.addWhereInBinding(cr.adHocStmt.stmt.getInBinding(i));

			stmt.appendWhere(cr.adHocStmt.stmt.getNestedSQL());

			stmt.addCorrelatedSlicedTables(cr.adHocStmt.stmt.getCorrelatedSlicedTables());
			if (cr.adHocStmt.stmt.isSliced() || cr.adHocStmt.hasSlicedSubquery)
				hasSlicedSubquery = true;
		}

		// The caller type-checks against the first selected property that has scope property info.
		// If none has it, lastDataType is left unchanged.
		for (int i = 0; i < cr.adHocStmt.numSelectedProperties(); i++)
		{
			// take the data type of the first selected data property
			SearchSelectedProperty sp = (SearchSelectedProperty)cr.adHocStmt.getSelectedProperty(i);
			if (sp.propertyInfo != null)
			{
				lastDataType = sp.propertyInfo.getDataType();
				break;
			}
		}
	}


	/**
	 * Append a Comma Seperated list to the current instance of SQL statement
	 * @param n
	 */
	private void appendCommaSequence(SimpleNode n, int jjOpType)
	{
		// Each list element overwrites lastDataType and lastNodeType, so every element is checked
		// against the left operand's saved types rather than the previous element's.
		int saveLastDataType = lastDataType;
		int saveLastNodeType = lastNodeType;

		for (int i = 0; i < n.jjtGetNumChildren(); i++)
		{
			SimpleNode subn = (SimpleNode)n.jjtGetChild(i);
			if (subn.getNodeType() == 50)
				processExpression(subn, 1, operCache.getInOper(), jjOpType);
			else if (subn.getNodeType() == 40)
			{
				processObjectExp((ObjectExp)subn);
				// processObjectExp may change lastNodeType, so it is reset for
				// validateCompareDataType.
				lastNodeType = 40; // fix any changes made in processObjectExp()
			}
			else
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, getErrorLocation(subn), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

			validateCompareDataType(saveLastNodeType, saveLastDataType, subn);

			// An empty list appends nothing.
			if (i+1 < n.jjtGetNumChildren())
				stmt.appendWhere(",");
		}
	}

	/**
	 * Wraps the subquery in EXISTS. It expects exactly one child.
	 */
	private void processExistenceTest(ExistenceTest node)
	{
		if (node.jjtGetNumChildren() != 1)
			throwBadChildCount("EXISTS");

		stmt.appendWhere(" EXISTS (");
		processDaphneSubQuery((DaphneQuery)node.jjtGetChild(0));
		stmt.appendWhere(")");
	}


	/**
	 * ISCLASS compares the exact class id. ISOFCLASS uses the class and its subclasses through
	 * appendInClass, or 1=1 when that returns null.
	 */
	private void processIsClass(Node node, boolean isOfClass)
	{
		if (node.jjtGetNumChildren() != 2)
			throwBadChildCount(isOfClass ? "ISOFCLASS" : "ISCLASS");

		String aliasName = ((TestObject)node.jjtGetChild(0)).getText();
		AdHocTableInfo ahti = findTableInfo(aliasName.toLowerCase(), false); 
		String className = ((TestClass)node.jjtGetChild(1)).getText();

		ClassInfo ci = getMergedClassInfo(className).getScopeClassInfo(objStoreIndex);

		// The object_class_id=? predicate is written in every case except ISOFCLASS with a class
		// found in scope. Its binding is the class id, or the zero id when the class is not in
		// this object store's scope.
		if (!(ci != null && isOfClass))
			stmt.appendWhere(" " + getTabledColumn(ahti.isDependent, ahti.tableNum, "object_class_id=?"));
		if (ci != null)
		{
			if (isOfClass)
			{
				// table alias without its trailing separator
				String tableAlias = getTabledColumn(ahti.isDependent, ahti.tableNum, "");
				// The alias comes back with a trailing separator, which is stripped. An empty
				// alias becomes null.
				String inClassPredicate = appendInClass(ci, stmt, (tableAlias.length() > 0) ? tableAlias.substring(0, tableAlias.length() - 1) : null, true);
				if (inClassPredicate != null)
					stmt.appendWhere(" " + inClassPredicate);
				else
					stmt.appendWhere(" 1=1");
			}
			else
				stmt.addWhereInBinding(ci.getClassId());
		}
		else
			stmt.addWhereInBinding(Id.ZERO_ID);
	}

	/**
	 * Builds the order by clause, adding the selected properties for distinct queries
	 * and the object ids for continuable queries.
	 * @param orderClause
	 */
	private void processOrderClause(OrderClause orderClause)
	{
		// Holds the lowercase "class.property" names already in the ORDER BY clause.
		HashSet<String> hs = new HashSet<String>();
		int extraOrderFields = 0;

		// add additional column correlation fields to order by for "nondistinct"
		// order by statements, duplicate columns do not affect distinct results

		if (rootNode.isQueryDistinct())
			extraOrderFields += numSelectedProperties() + numSelectedOVPsAbstractOrAFO;
		if (continuable)
			extraOrderFields += tableInfoList.size();

		int orderByCount = 0;
		if (orderClause != null)
			orderByCount = orderClause.jjtGetNumChildren();

		// in content search, Rank order by removed, so allocate less space for order by columns
		int numRankPropsRemoved = 0;
		if (rankOverrideRequired && contentSearchString != null)
		{
			if (orderByCount > 0)
			{
				numRankPropsRemoved = getNumOrderByRankProps(orderClause, orderByCount);
			}
		}

		// Size the arrays for every column that may be added below. For example, 2 ORDER BY items,
		// a distinct query with 3 selected properties and 1 selected OVP, and a continuable query
		// over 2 tables gives 2 + 4 + 2 = 8. Rank items that are skipped are subtracted.
		orderByInfo.initArrays(orderByCount + extraOrderFields - numRankPropsRemoved);

		for (int i = 0; i < orderByCount; i++)
		{
			Node n = orderClause.jjtGetChild(i);
			if (!(n instanceof OrderProperty))
				throwUnexpectedNode("ORDER BY");
			if (orderByRankRemoved)
			{
				if (isOrderByRankProperty((OrderProperty)n))
					continue;
			}
			processOrderProperty((OrderProperty)n);
			if (rootNode.isQueryDistinct() && lastDataType == 7)
				processDistinctOVP(lastColumnProperty, lastColumnTable, orderByInfo.columnIndex[orderByInfo.numOrderColumns-1]);
			// Keys are lowercase "class.property" strings, so later steps can skip columns already
			// being sorted.
			hs.add(lastColumnTable.mergedClass.getSymbolicClassName().toLowerCase() + "." +
					lastColumnMergedProperty.getSymbolicPropertyName().toLowerCase());
		}

		// note whether Rank is one of the order by properties
		PropertyInfo[] props = orderByInfo.props;
		// Entries can be null, so each one is checked before its id is read.
		for (int i=0; i < props.length; i++)
		{
			PropertyInfo prop = props[i];
			if (prop != null && prop.getPrimaryId().equals(Constants.Prop_Rank))
			{
				orderByScore = true;
				break;
			}
		}

		if (rootNode.isQueryDistinct())
		{
			for (int i = 0; i < numSelectedProperties(); i++)
			{
				SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(i);
				AdHocTableInfo ahti = getTableInfo(sp.tableNum);
				String name = ahti.mergedClass.getSymbolicClassName() + "." + sp.mergedProperty.getSymbolicPropertyName();
				name = name.toLowerCase();
				if (!hs.contains(name))
				{
					// Id and This sort the same object id, so either one already in the list makes
					// the other redundant.
					if (sp.mergedProperty.getPrimaryId().equals(Constants.Prop_Id))
					{
						// if property is Id, check if This is per chance already in the sort list
						String thisName = ahti.mergedClass.getSymbolicClassName() + ".This";
						if (hs.contains(thisName.toLowerCase()))
							continue;
					}
					else if (sp.mergedProperty.getPrimaryId().equals(Constants.Prop_This))
					{
						// if property is This, check if Id is per chance already in the sort list
						String idName = ahti.mergedClass.getSymbolicClassName() + ".Id";
						if (hs.contains(idName.toLowerCase()))
							continue;
					}
					hs.add(name);

					if (sp.mergedProperty.isOrderable() && sp.mergedProperty.isSelectable() && sp.propertyInfo != null)
					{
						// A comma is needed only if a column was already written to the ORDER BY
						// clause.
						if (orderByInfo.nonNullCount > 0) 
							stmt.appendOrderBy(", ");
						appendColumnNameToStmt(sp.propertyInfo, false, sp.tableNum, 0);
						stmt.appendOrderBy(" ASC");
						int colIndex = sp.getColumnIndex();
						if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_This))
						{
							// if property is This, then we are ordering by generator object id
							colIndex = ahti.retriever.objectIdColumn;
						}
						orderByInfo.addOrderBy(sp.propertyInfo, sp.mergedProperty, true, colIndex, i, ahti);
						if (sp.propertyInfo.getDataType() == 7)
							processDistinctOVP(sp.propertyInfo, ahti, colIndex);
					}
				}
			}
		}
		// build order by clause for continuable query
		if (continuable)
		{
			int addedProps = 0;
			for (int i = 0; i < tableInfoList.size(); i++) 
			{
				AdHocTableInfo ahti = getTableInfo(i);
				String name = ahti.mergedClass.getSymbolicClassName() + ".Id";
				if (!hs.contains(name.toLowerCase()))
				{
					name = ahti.mergedClass.getSymbolicClassName() + ".This";
					if (!hs.contains(name.toLowerCase()))
					{
						PropertyInfo mpi = ahti.mergedClass.getPropertyInfoNoError(Constants.Prop_Id);
						PropertyInfo pi = null;
						if (mpi != null)
							pi = mpi.getScopePropertyInfo(objStoreIndex);

						if (pi != null)
						{
							if (orderByInfo.nonNullCount > 0)
								stmt.appendOrderBy(", ");
							appendColumnNameToStmt(pi, false, i, 0);
							stmt.appendOrderBy(" ASC");
						}
						// addOrderBy and the addedProps count run whenever the merged Id exists.
						// The column text is written only when a scope property exists.
						if (mpi != null)
						{
							orderByInfo.addOrderBy(pi, mpi, true, ahti.retriever.objectIdColumn, -1, ahti);
							addedProps++;
						}
					}
				}
			}

			// single object store content search with a required content table, ordered either
			// by Rank descending and then Id, or only by the added Id columns:
			// order by the content search sequence number instead

			if (!multipleOSQuery && contentTable != null && !contentTable.optionallyIncluded &&
					( (orderByInfo.numOrderColumns == 2 &&
					orderByInfo.props[0].getPrimaryId().equals(Constants.Prop_Rank) &&
					orderByInfo.tableInfo[0].isContentTable() &&
					!orderByInfo.ascending[0] &&
					orderByInfo.props[1].getPrimaryId().equals(Constants.Prop_Id))
					|| orderByInfo.numOrderColumns == addedProps) )
			{
				// The ORDER BY is replaced rather than appended, and seqnum must also be selected.
				stmt.setOrderBy("seqnum ASC");
				stmt.addToSelectList("seqnum");

				// Add columns for continuation
				if (CBRSearchType.TEXT_SEARCH == getCBRSearchType())
				{
					stmt.addToSelectList("index_id");
					stmt.addToSelectList("continue_from");
				}

				cbrContinuable = true;
			}
		}
	}

}
