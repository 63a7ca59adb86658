package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ComparisonPredicate;
import com.fentanix.apiimpl.query.parser.CustomFunction;
import com.fentanix.apiimpl.query.parser.FromClass;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.PropertyList;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QualifiedJoin;
import com.fentanix.apiimpl.query.parser.SelectProp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WithCondition;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the SQL for an ad hoc query from the parse tree. Every FROM class gets an AdHocTableInfo
 * whose tableNum gives its alias "T<n>".
 */
public class AdHocStatement extends RetrieverClassBase
{
	private static final FilterElement defaultFilterElement = new FilterElement(null, null, null, "*", null);
	
	private int objStoreIndex = 0;
	private boolean nestedSelect = false;
	private int numOuterNestedTables = 0;
	private int numSearchTables = 0;
    protected SelectStatementEx stmt = null;
    
	protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();
	
	protected int noTableCnt = 0;	// number of tables representing no real data
	protected boolean usesOuterJoin = false;	// indicates whether an outer join was found
	protected boolean hasSelectedCustomFunctions = false;	// indicates whether a custom function was selected
	protected PropertyFilter filter = null;
	protected AdHocTableInfo contentTable = null;
	protected boolean hasEmbeddedContentJoin = false;
	
	// When cbrDBFirst is set, the indexation_id of the joined table is added to the select list.
	protected boolean cbrDBFirst = false;
	protected int cbrJoinedTableNum = -1;
	protected String cbrJoinedTable = null;
	protected String cbrJoinedClassName = null;
	protected int cbrIndexationIdCol = -1;
	
	private HashMap<String, AdHocTableInfo> classMap = new HashMap<String, AdHocTableInfo>();

	/**
	 * Expects exactly three children: the left side, which is a class or nested join, the right
	 * class, and the ON predicate. The left side is emitted first, then the join keyword, then the
	 * right side.
	 */
	private void processQualifiedJoin(QualifiedJoin node)
	{
		// gather parameters
		if (node.jjtGetNumChildren() != 3)
			throwBadChildCount("JOIN");
	    
	    boolean useNullJoin = false;

	    // process the first child
	    AdHocTableInfo firstTable = null;
	    SimpleNode n = (SimpleNode) node.jjtGetChild(0);
	    switch (n.getNodeType())
	    {
	    case 13:
	    	processQualifiedJoin((QualifiedJoin)n);
	    	// contentTable may have been set by the nested join. The flag records that the content
	    	// search lies inside the nested join.
	    	if (contentTable != null)
	    	{
	    		hasEmbeddedContentJoin = true;
	    	}
	    	break;
	    	
	    case 14:
			firstTable = processFromClass((FromClass)n);
			if (firstTable.requiredClass == null)
				useNullJoin = true;
	    	break;
	    	
	    default:
	    	throwUnexpectedNode("JOIN");
	    }
	    
		// get join type
		String joinStr;
		switch (node.getJoinType())
		{
		case 0:
			joinStr = " INNER JOIN ";
			break;
		case 1:
			joinStr = " LEFT JOIN ";
			break;
		case 2:
			joinStr = " RIGHT JOIN ";
			break;
		case 3:
			joinStr = " FULL JOIN ";
			break;
		case 5:
			joinStr = " LEFT OUTER JOIN ";
			break;
		case 6:
			joinStr = " RIGHT OUTER JOIN ";
			break;
		case 7:
			joinStr = " FULL OUTER JOIN ";
			break;
		default:
			joinStr = " #" + node.getJoinType() + " BOGUS JOIN ";
		}
			
	    stmt.appendFromClause(joinStr);
	    
	    // process the second child
		AdHocTableInfo secondTable = processFromClass((FromClass)(node.jjtGetChild(1)));

		if (secondTable.requiredClass == null)
			useNullJoin = true;
		
	    stmt.appendFromClause(" ON");
	    
	    if (useNullJoin)
	    {
	    	// fake it -- we have a class which is mapped to null, which can never match any records
	    	
	    	// use a condition that never matches instead of what the predicate appends
	    	String fromClause = stmt.getFromClause() + " 1 = 0";
	    	
	    	// process the comparison predicate children
	    	processComparisonPredicate((ComparisonPredicate)node.jjtGetChild(2));
	    	
	    	// put fromClause back in
	    	stmt.setFromClause(fromClause);
	    }
	    else
	    {
	    	// get the comparison predicate
	    	processComparisonPredicate((ComparisonPredicate)node.jjtGetChild(2));
	    }
	    
	    // adjust optional inclusion flags if RIGHT JOIN
	    if ((node.getJoinType() & 2) != 0)
	    {
	    	//amongst all previous tables
	    	for (int i = numOuterNestedTables; i < tableInfoList.size()-1; i++)
	    		getTableInfo(i).optionallyIncluded = true;
	    }
	    
	    // adjust optional inclusion flags if LEFT JOIN
	    if ((node.getJoinType() & 1) != 0)
	    {
	    	AdHocTableInfo ahti = getTableInfo(tableInfoList.size()-1);
	    	ahti.optionallyIncluded = true;
	    }

	    // A content search table cannot be null-extended by an outer join. These checks run after
	    // the optional flags are set so they see the final state.
	    if (secondTable.isContentTable() && secondTable.joinedContentTable.optionallyIncluded)
	    {
	    	// we cannot support this
	    	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NULL_CONTENTSEARCH_JOIN, null,
	    		ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
	    }
	    if (firstTable != null && firstTable.isContentTable() && firstTable.joinedContentTable.optionallyIncluded)
	    {
	    	// we cannot support this
	    	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NULL_CONTENTSEARCH_JOIN, null,
	    		ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
	    }

	    
	    // mark both tables as included via an inner join
	    if ((node.getJoinType() & 3) == 0)
	    {
	    	if (firstTable != null)
	    		firstTable.includedViaInnerJoin = true;
	    	secondTable.includedViaInnerJoin = true;
	    }
	}

	/**
	 * Each child must be a WITH condition. Excluding subclasses defaults to false and the access
	 * value defaults to 0.
	 */
	private AdHocTableInfo processFromClass(FromClass fromClass)
	{
		Boolean withExcludeSubclasses = null;
		Integer allAccessRequired = null;
		
		// gather parameters
		for (int i = 0; i < fromClass.jjtGetNumChildren(); i++)
		{
			Node node = fromClass.jjtGetChild(i);
			if (!(node instanceof WithCondition))
				throwUnexpectedNode("WITH CONDITION");
			
			WithCondition wcNode = (WithCondition) node;
			if (wcNode.getExcludeSubclasses() != null)
			{
				// Each WITH condition kind may appear at most once per class.
				if (withExcludeSubclasses != null)
					throwBadChildCount("WITH CONDITION INCLUDE/EXCLUDESUBCLASSES");
				
				withExcludeSubclasses = wcNode.getExcludeSubclasses();
			}
			else if (wcNode.getAllAccessGranted() != null)
			{
				if (allAccessRequired != null)
					throwBadChildCount("WITH CONDITION ALLACCESSGRANTED");
				
				allAccessRequired = wcNode.getAllAccessGranted();
				
				// ALLACCESSGRANTED is not allowed in a subquery
				if (nestedSelect)
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_ACCESSGRANTED, "Subquery", 
							ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
				
				// nor on a content search class
				if (fromClass.getClassId().equalsIgnoreCase("ContentSearch") 
						|| fromClass.getClassId().equalsIgnoreCase("VerityContentSearch"))
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_ACCESSGRANTED, "Content Search From class", 
							ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
			else
			{
				throwUnexpectedNode("WITH CONDITION");
			}
		}
		
		AdHocTableInfo ahti = addFromClass(fromClass.getClassId(), fromClass.getClassAlias(),
				null, withExcludeSubclasses == null ? false : withExcludeSubclasses.booleanValue(), allAccessRequired == null ? 0 : allAccessRequired.intValue());
		
		if (ahti.requiredClass == null)
		{
			// we add a dummy table to get a NULL cursor
			noTableCnt++;
			// A class with no table of its own still needs a FROM entry so the table numbers stay
			// aligned. It uses a dummy DDState table, counted in noTableCnt.
			stmt.appendFromClause(stmt.getQualifiedDBObjectName("DDState") + " T" + ahti.tableNum);
		}
		else
		{
			if (objStoreCache.isKindOf(ahti.mergedClass, Constants.Class_ContentSearch))
			{
				ahti.contentTableName = createCBRTempTableName(dbContext, getCBRSearchType());
				
				// Only one content search table is allowed per statement. A second one is rejected
				// here.
				if (numSearchTables > 0)
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MORE_THAN_ONE_CONTENT_TABLE, null,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
				numSearchTables++;
				contentTable = ahti;
				stmt.appendFromClause(ahti.contentTableName + " T" + ahti.tableNum);				
			}
			else
			{
		    	ClassInfo ci = ahti.requiredClass;
				String qualifiedTableName = dbContext.getQualifiedTableName(ci);
                
				Id objectStoreId = stmt.getDBContext().getObjectStoreId();
                String recoveryItemIdWhereClause = "";
                boolean hideRecoverableObjects = CallState.getCallContext().hideRecoverableObjects(objectStoreId);
                if (ci.supportsIsMarkedForDeletion() && (hideRecoverableObjects))
                {
                 recoveryItemIdWhereClause = "recovery_item_id IS NULL";
                }
                
				// With outer joins, the class, home_id and recovery filters go into a derived
				// table used as the join source. Putting them in WHERE would drop the
				// null-extended rows.
				if (usesOuterJoin)
				{
					String fromFragment = appendInClass(ci, stmt, null, ahti.includeSubClasses);
					String alias = " T" + ahti.tableNum;
					
					// hide recovered rows if requested
                    recoveryItemIdWhereClause = recoveryItemIdWhereClause.equals("") ? "" : " AND " + recoveryItemIdWhereClause;
					String joinClause;
                    if (fromFragment == null)
                    {
						joinClause = "(SELECT * FROM " + qualifiedTableName + " WHERE home_id IS NULL " 
                                + recoveryItemIdWhereClause + ")" + alias;
					    }
                    else
                   {
						joinClause = "(SELECT * FROM " + qualifiedTableName + " WHERE (" + fromFragment + 
									" OR object_class_id IS NULL) AND home_id IS NULL " + recoveryItemIdWhereClause 
                                    + ")" + alias;
					}
										
					stmt.appendFromClause(qualifiedTableName + alias);
					stmt.addOuterJoinClause(qualifiedTableName + alias, joinClause);
				}
				else
				{
					String tableAlias = "T" + ahti.tableNum;
					String whereFragment = appendInClass(ci, stmt, tableAlias, ahti.includeSubClasses);
					if (whereFragment != null)
						stmt.appendWhereClause("(" + whereFragment + ")");

					// only rows without a home_id
					stmt.appendWhereClause(tableAlias + ".home_id IS NULL");
                    
                    // hide recovered rows if requested
                    if (!recoveryItemIdWhereClause.equals(""))
                    {
                        stmt.appendWhereClause(tableAlias + "." + recoveryItemIdWhereClause);
                 }

					stmt.appendFromClause(qualifiedTableName + " T" + ahti.tableNum);
				}
				
				// epoch_id is selected only for the outermost query, and only when engine objects
				// are built.
				if (returnEngineObjects && !nestedSelect)
				{
					ahti.epochIdColumn = stmt.addToSelectList(ahti.tableNum, "epoch_id");
				}
			}
		}
		
		return ahti;
	}

	private AdHocTableInfo addFromClass(String classNameOrId, String aliasName,
			String contentTableName, boolean withExcludeSubclasses, int allAccessRequired)
	{
		AdHocTableInfo ahti = new AdHocTableInfo();
		// tableNum stays -1 until the entry is appended. After that it always equals the entry's
		// index in tableInfoList.
		ahti.tableNum = -1;
		ahti.mergedClass = getMergedClassInfo(classNameOrId);
		ahti.requiredClass = ahti.mergedClass.getScopeClassInfo(objStoreIndex);
		
		if (!ahti.mergedClass.isSearchable())
		{
			// cannot select on non-searchable class
			throw new EngineRuntimeException(ExceptionCode.E_CLASS_NOT_SEARCHABLE,
					ahti.requiredClass.getSymbolicClassName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		
		ahti.aliasClassName = aliasName;
		ahti.includeSubClasses = !withExcludeSubclasses;
		ahti.contentTableName = contentTableName;
		ahti.allAccessRequired = allAccessRequired;

		// register the alias or class name
		if (aliasName != null && aliasName.length() > 0)
			classMap.put(aliasName.toLowerCase(), ahti);
		else // no alias, so use classNameOrId
			classMap.put(classNameOrId.toLowerCase(), ahti);
		
		if (ahti.requiredClass == null)
		{
			// cannot retrieve from correct retriever class if null
			ahti.retriever = new IndependentClassRetriever();
		}
		else
		{
			ahti.retriever = IndependentClassRetriever.getInstance(objStoreCache, ahti.requiredClass, getInternalValues, false);

			if (ahti.retriever == null)
				// cannot determine how to populate selected properties
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_IMPLEMENTED, null,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		
		ahti.retriever.selectionList = new ArrayList<SelectedProperty>();
		ahti.retriever.prepareForSearch(filter);

		ahti.tableNum = tableInfoList.size();
		tableInfoList.add(ahti);
		return ahti;
	}
	
	private static String createCBRTempTableName(DBContext dbContext, CBRSearchType type) 
	{
		String tableName;
		// Type 2 uses a fixed qualified name chosen by the search type. All other types get a
		// generated name.
		if (dbContext.getDBType().getValue() == 2)
		{
			// this database type uses a fixed, qualified table name
			if (type == CBRSearchType.TEXT_SEARCH)
				tableName = "CBRTempDataTextSearch";
			else
				tableName = "CBRTempData";
			tableName = dbContext.getQualifiedDBObjectName(tableName);
		}
		else
		{
			// other database types get a generated temp table name
			StringBuffer tblNameBuf = new StringBuffer();
			
			switch(dbContext.getDBType().getValue())
			{
			case 1:
				tblNameBuf.append("##TMP");
				break;
	
			case 3:
				tblNameBuf.append("SESSION.TMP");
				break;
			}	
			// The name is two hex strings of ids' hash codes. Each is 1–8 digits without leading
			// zeros, for example "##TMP" + "1a2b3c4d" + "9f" gives "##TMP1a2b3c4d9f". Types other
			// than 1 and 3 get no prefix.
			tblNameBuf.append(Integer.toHexString(Id.createId().hashCode()));
			tblNameBuf.append(Integer.toHexString(Id.createId().hashCode()));
			
			tableName = tblNameBuf.toString();
		}
		return tableName;
	}

	private void processSelectList(PropertyList propList)
	{
		int numChildren = propList.jjtGetNumChildren();
		for (int i=0; i < numChildren; i++)
		{
			Node n = propList.jjtGetChild(i);
			if (!(n instanceof SelectProp))
				throwUnexpectedNode("SELECT LIST");
			SelectProp selectProp = (SelectProp)n;
			
			Node child = selectProp.jjtGetChild(0);
			switch (child.getNodeType())
			{
			case 6:
				Node propExpChild = child.jjtGetChild(0);
				switch (propExpChild.getNodeType())
				{
				case 11:
					processSelectPropertySpec(selectProp, (PropertySpec)propExpChild, false);
					break;

				case 7:
					Node functionExpChild = propExpChild.jjtGetChild(0);
					switch (functionExpChild.getNodeType())
					{
					case 8:
						processCustomFunction(selectProp, (CustomFunction)functionExpChild);
						break;
						
					case 9:
						throwUnexpectedNode("SELECT PROPERTY BUILTINFUNCTION at " + getErrorLocation((SimpleNode)functionExpChild));

					case 10:
						throwUnexpectedNode("SELECT PROPERTY EXTENDEDFUNCTION at " + getErrorLocation((SimpleNode)functionExpChild));
						
					default:
						throwUnexpectedNode("SELECT PROPERTY at " + getErrorLocation((SimpleNode)functionExpChild));
					}
					break;
                    
				default:
					throwUnexpectedNode("SELECT PROPERTY at " + getErrorLocation((SimpleNode)propExpChild));
				}
				break;
				
			default:
				throwUnexpectedNode("SELECT PROPERTY at " + getErrorLocation((SimpleNode)child));
			}
		}
		
        // Get the indexation id for cbrData table 
        if (!nestedSelect) // skipped for subselects
        {
            if (cbrDBFirst)
            {
                // cbrJoinedTable must name an alias or class registered in classMap. Its table
                // number later decides where indexation_id is selected.
                AdHocTableInfo ahti = findTableInfo(cbrJoinedTable.toLowerCase(), false);
                cbrJoinedTableNum = ahti.tableNum;
                cbrJoinedClassName = ahti.mergedClass.getSymbolicClassName();
            }
            if (returnEngineObjects)
        {
                // Cannot return engine objects for a content search selection.
                SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(0);
				if (isCBRClass(sp.requiredClass))
			{
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNSUPPORTED_OBJECT_RETRIEVAL, new Object[]{"Content Search"}, 
							ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
				}
            }

		// now augment the selectList as required to get the other columns
		for (int tableNum = 0; tableNum < tableInfoList.size(); tableNum++)
		{
			AdHocTableInfo ahti = getTableInfo(tableNum);
			if (ahti.requiredClass != null && !ahti.isContentTable())
			{
				// Properties added by augmentScalarProperties are those from origSize on. They are
				// hidden from the client but still selected and appended to selectionList.
				int origSize = ahti.retriever.numSelectedProperties();
				ahti.retriever.augmentScalarProperties(stmt, ahti.requiredClass, ahti.tableNum, ahti.includeSubClasses, ahti.nameToPropIndexMap, filter);
                
                // indexation_id is added after the augmented columns of the joined table, and its
                // select-list position is kept in cbrIndexationIdCol.
                if (cbrDBFirst && (tableNum == cbrJoinedTableNum))
                {
                    cbrIndexationIdCol = stmt.addToSelectList(tableNum, "indexation_id");
                }

				// adjust returnToClient flag of augmented properties
				// and add them to the class's list
				for (int i = origSize; i < ahti.retriever.numSelectedProperties(); i++)
				{
					SearchSelectedProperty sp = (SearchSelectedProperty)ahti.retriever.getSelectedProperty(i);
					sp.returnToClient = false;
					selectionList.add(sp);
					ahti.retriever.selectScalarProperty(stmt, sp);
				}
			}
		}
        }
	}
	
	private void processCustomFunction(SelectProp selectProp, CustomFunction node)
	{	
		CustomFunctionProcessor cfp = new CustomFunctionProcessor(this);
		cfp.process(node);
		
		// The fabricated property takes its name, type and cardinality from the parsed function,
		// so it has no backing column.
		PropertyInfo pi = PropertyInfo.getFabricatedPropertyInfo(cfp.getFunctionName(),
				cfp.getDataType(), cfp.getCardinality());
		SearchSelectedProperty sp = SearchSelectedProperty.create(null, pi, pi, null, 
				defaultFilterElement, 0);
		
		sp.customFunction = cfp;

		String nodeAlias = selectProp.getAlias();
		if (nodeAlias == null || nodeAlias.length()  == 0)
		{
			sp.aliasName = "Expression" + getExpressionIndex();
		}
		else
		{
			sp.aliasName = nodeAlias;
			trimAlias(sp);
		}

		addSelectedProperty(sp);
		// Set once any custom function is selected, and never cleared here.
		hasSelectedCustomFunctions = true; // indicates that we have at least one custom function
	}

	private int getExpressionIndex()
	{
		// The count starts at 1, and only properties returned to the client raise it. Since this
		// runs before the new property is added, two earlier client properties give "Expression3".
		int index = 1;
		for (int i = 0; i < numSelectedProperties(); i++)
		{
			SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(i);
			if ( sp.returnToClient )
			{
				index++;
			}
		}

		return index;
	}

	/**
	 * When the alias starts with '[' or '"', the first and last characters are both removed,
	 * without checking that the last one is a matching delimiter.
	 */
	static void trimAlias(SearchSelectedProperty sp)
	{
		// Trim delimiting '[', ']' or '"'.
		if (sp.aliasName != null && sp.aliasName.length() != 0)
		{
		    if (sp.aliasName.charAt(0) == '[' || sp.aliasName.charAt(0) == '"')
			{
				// Remove the delimiters.
				sp.aliasName = sp.aliasName.substring(1, sp.aliasName.length() - 1);
			}
		}
	}
}
