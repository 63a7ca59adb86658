package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.SelectProp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the SQL for an ad hoc query from the parsed tree. It resolves select-list properties
 * against the joined classes in tableInfoList and emits the WHERE clause, which may first get
 * content search partitioning.
 */
public class AdHocStatement extends RetrieverClassBase
{
    private static Logger logger = Logger.getLogger(AdHocStatement.class, SubSystem.Search);

    /**
     * Static, so one value is shared by every instance; while it is false the Verity partitioning
     * branch in processWhereClause is skipped.
     */
    private static boolean doVerityPartitioningQuery = false;
    /**
     * Last fallback in getFilterForProperty, so that method never returns null.
     */
    private static final FilterElement defaultFilterElement = new FilterElement(null, null, null, "*", null);
    private int objStoreIndex = 0;

    private OperCache operCache = OperCache.getOperCache();
    private boolean nestedSelect = false;
    private int numOuterNestedTables = 0;
    private int numSelectedOVPsAbstractOrAFO = 0; // count of select list OVPs with Abstract Required Class or Allows Foreign Objects = TRUE
	private String verityPartitionFieldName = "cemp_partition_date";

    protected SelectStatementEx stmt = null;
    protected DaphneQuery rootNode = null;


    protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();


    /**
     * Stays -1 until the first selected property fixes a table. With returnEngineObjects, every
     * later property must come from that same table or the query is rejected.
     */
    protected int selectedTableNum = -1;



    /**
     * Keys are lower-cased symbolic property names, matching the lookup in getFilterForProperty.
     */
    protected HashMap<String, FilterElement> filterElementMap = null;

    protected FilterElement[] orderedFilterTypes = null;

    protected AdHocTableInfo contentTable = null;

    protected String partitionPropertyName = null;

    protected boolean rankOverrideRequired = false;
    protected boolean selectedDistinctRank = false;


    /**
     * Resolves one select-list property, registers it and appends its column, then applies the
     * DISTINCT rules. Returns null for "*", which instead adds every scalar property, and for
     * HighlightOffsets on Verity, which is dropped. Throws if colName is null, the property is
     * unknown, or it is defined in more than one searched table.
     */
    protected SearchSelectedProperty processSelectPropertySpec(Node selectProp,
    		PropertySpec propSpec, boolean isCustomFunctionParm)
    {
        ClassInfo mergeCi = null;
        PropertyInfo mergePi = null;
        IndependentClassRetriever icr = null;
        int tableNum = -1;

        String tableName = propSpec.getClassName();
        String colName = propSpec.getPropertyName();

        if (colName == null)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY,
                    getErrorLocation((SimpleNode)selectProp),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    this.getAdditionalContext());
        }

        if (tableName != null && tableName.length() > 0)
        {
            // Table lookup uses the lower-cased class name.
            AdHocTableInfo ahti = findTableInfo(tableName.toLowerCase(), true);
            tableNum = ahti.tableNum;
        }

        // With a single class, an unqualified property resolves to it without searching the
        // tables.
        if (tableNum < 0 && tableInfoList.size() == 1)
        {
            tableNum = 0;
        }

        if (colName.equals("*"))
        {
            // select *

            if (nestedSelect)
            {
                // In a nested select "*" goes into the statement unexpanded.
                stmt.addToSelectList("*");
            }
            else
            {
                if (tableNum < 0)
                {
                    // All properties from ALL classes needed

                    // When just * is specified, properties can be selected from
                    // any class, but ONLY one class at a time.
                    if (returnEngineObjects && tableInfoList.size() > 1)
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ALL_PROPS_FROM_SAME_CLASS,
                                null,
                                ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                this.getAdditionalContext());
                    }

                    // Adds every class's scalar properties, in table order.
                    for (tableNum = 0; tableNum < tableInfoList.size(); tableNum++)
                    {
                        selectScalarProperties(tableNum);
                    }
                }
                else
                {
                    // Single table selected
                    selectScalarProperties(tableNum);
                }
            }

            if (returnEngineObjects)
            {
                if (selectedTableNum < 0)
                {
                    selectedTableNum = tableNum;
                }
                else if (selectedTableNum != tableNum)
                {
                    // We do not support formatting properties from different classes at the same time
                    // for engine direct query
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ALL_PROPS_FROM_SAME_CLASS,
                            null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                            this.getAdditionalContext());
                }
            }
            return null;
        }

        if (tableNum >= 0)
        {
            AdHocTableInfo ahti = getTableInfo(tableNum);
            mergeCi = ahti.mergedClass;
            icr = ahti.retriever;
            mergePi = ahti.getMergedPropertyNoError(colName);

            // OIID and ObjectType are accepted as pseudo-columns even when the merged class does
            // not define them.
            if (mergePi == null)
            {
                if (colName.equalsIgnoreCase("OIID"))
                {
                    // it is valid to select OIID as a column.
                    mergePi = PropertyInfo.oiidProperty;
                }
                else if (colName.equalsIgnoreCase("ObjectType") ||
                        colName.equalsIgnoreCase("Object Type"))
                {
                    // it is valid to select ObjectType as a column.
                    mergePi = PropertyInfo.objectTypeProperty;
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED,
                            colName,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                            this.getAdditionalContext());
                }
            }
        }
        else
        {
            // Unqualified property with several tables: tables from numOuterNestedTables on are
            // searched, and earlier ones never are. Exactly one table may define the name.
            // ClassDescription on a ContentSearch class is skipped, so joining one does not make
            // ClassDescription ambiguous.
            for (int j = numOuterNestedTables; j < tableInfoList.size(); j++)
            {
                AdHocTableInfo ahti = getTableInfo(j);
                ClassInfo tmpCi = ahti.mergedClass;
                PropertyInfo tmpPi = ahti.getMergedPropertyNoError(colName);

                if (tmpPi != null)
                {
                    if (isCBRClass(tmpCi) &&
                            colName.equalsIgnoreCase("ClassDescription"))
                    {
                        // Skip ClassDescription property on joined ContentSearch classes.
                        continue;
                    }

                    if (mergePi != null)
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_AMBIGUOUS_PROPERTY,
                                colName,
                                ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                this.getAdditionalContext());
                    }
                    mergePi = tmpPi;
                    mergeCi = tmpCi;
                    icr = ahti.retriever;
                    tableNum = j;
                }
            }

            if (mergePi == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED,
                        colName,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        this.getAdditionalContext());
            }
        }

        // Same one-table rule as for "*": with returnEngineObjects, all selected properties must
        // resolve to one table.
        if (returnEngineObjects)
        {
            if (selectedTableNum < 0)
            {
                selectedTableNum = tableNum;
            }
            else if (selectedTableNum != tableNum)
            {
                // We do not support formatting properties from different classes at the same time
                // for engine direct query
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ALL_PROPS_FROM_SAME_CLASS,
                        null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        this.getAdditionalContext());
            }
        }

        // Returning null here means nothing is added to the select list, so the property is
        // silently absent from results.
        if (isCBRClass(mergeCi) && mergePi.getPrimaryId().equals(Constants.Prop_HighlightOffsets)
                && getCBRSearchType()==CBRSearchType.VERITY)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("HighlightOffsets property is not supported on Verity and will not be returned.");
            }

            return null;
        }

        SearchSelectedProperty sp = SearchSelectedProperty.create(mergeCi.getScopeClassInfo(objStoreIndex),
                mergePi.getScopePropertyInfo(objStoreIndex), mergePi, icr, getFilterForProperty(mergePi), tableNum);

        if (isCustomFunctionParm)
        {
            // When a property is referenced within a custom function select list
            // element, it should not be returned to the client as a column name or
            // included in the result set, so the alias is set to the empty string.
            sp.aliasName = "";
            sp.returnToClient = false;
        }
        else
        {
            sp.aliasName = ((SelectProp)selectProp).getAlias();
            // Only a user-supplied alias is trimmed; the custom function case above keeps the
            // empty alias.
            trimAlias(sp);
        }

        addSelectedProperty(sp);

        // Only properties with a required class get a column and the DISTINCT checks. Others are
        // returned after addSelectedProperty alone.
        if (sp.requiredClass != null)
        {
            if (sp.propertyInfo != null)
            {
                // In a nested select the column is appended directly and must be queryable.
                // Otherwise the owning table's retriever decides how the column is selected.
                if (nestedSelect)
                {
                    if (!sp.propertyInfo.isQueryable())
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_PROPERTY_NOT_SEARCHABLE,
                                sp.mergedProperty.getSymbolicPropertyName(),
                                ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                this.getAdditionalContext());
                    }

                    appendPropertyToStmt(sp.propertyInfo, mergeCi, false, sp.tableNum,
                            0, 11, 0);
                }
                else
                {
                    sp.retriever.selectScalarProperty(stmt, sp);
                }
            }

            // DISTINCT rules: propertyInfo must be set, the property must be orderable, and it
            // must have a column unless it is This. Rank is refused when rankOverrideRequired is
            // set and is otherwise recorded in selectedDistinctRank.
            if (rootNode.isQueryDistinct())
            {
                if (sp.propertyInfo == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_MULTI_SELECT_DISTINCT,
                            sp.mergedProperty.getSymbolicPropertyName(),
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                            this.getAdditionalContext());
                }

                if  (!sp.mergedProperty.isOrderable())
                {
                    // Not allowed if not returned in a unique form
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_SELECT_WITH_DISTINCT,
                            sp.propertyInfo.getSymbolicPropertyName(),
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                            this.getAdditionalContext());
                }
                if (sp.getColumnIndex() < 0 &&
                        !sp.mergedProperty.getPrimaryId().equals(Constants.Prop_This))
                {
                    // Only allowed for This (id) property even if orderable.
                    // No other property can be returned in a unique form with no column.
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_SELECT_DISTINCT_PROP_WITH_NO_COLUMN,
                            sp.mergedProperty.getSymbolicPropertyName(),
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                            this.getAdditionalContext());
                }

                if (sp.mergedProperty.getPrimaryId().equals(Constants.Prop_Rank) )
                {
                    if (rankOverrideRequired)
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_SELECT_DISTINCT_RANK_WITH_OVERRIDE_REQUIRED,
                                sp.mergedProperty.getSymbolicPropertyName(),
                                ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                                this.getAdditionalContext());
                    }

                    selectedDistinctRank = true;
                }

                // data type 7 is object
                if (sp.mergedProperty.getDataType() == 7 &&
                		(sp.mergedProperty.hasAbstractRequiredClass() ||
                			sp.mergedProperty.isAllowsForeignObject())
                		)
                {
                	// Counted only under DISTINCT, so the total stays 0 for non-DISTINCT queries.
                	numSelectedOVPsAbstractOrAFO++;
                }
            }
        }
        return sp;
    }

    /**
    *  Select ALL scalar properties from a class
    *
    *  @param tableNum the index of the class selected
    */
    private void selectScalarProperties(int tableNum)
    {
        AdHocTableInfo ahti = getTableInfo(tableNum);

        ClassInfo mergeCi = ahti.mergedClass;

        int numProps = mergeCi.getNumProperties();
        if (ahti.includeSubClasses)
        {
            numProps += mergeCi.getNumSubClassProperties();
        }

        for (int i = 0; i < numProps; i++)
        {
            PropertyInfo mergePi = mergeCi.getAnyProperty(i);

            // ContentSearch classes never return ClassDescription, and on Verity never return
            // HighlightOffsets; both are skipped with only a trace line.
            if (isCBRClass(mergeCi))
            {
                if (mergePi.getPrimaryId().equals(Constants.Prop_ClassDescription))
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("ClassDescription property is not returned on the ContentSearch classes.");
                    }

                    continue;
                }
                else if (mergePi.getPrimaryId().equals(Constants.Prop_HighlightOffsets)
                        && getCBRSearchType()==CBRSearchType.VERITY)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("HighlightOffsets property is not supported on Verity and will not be returned.");
                    }

                    continue;
                }
            }

            SearchSelectedProperty sp = SearchSelectedProperty.create(mergeCi.getScopeClassInfo(objStoreIndex),
                                            mergePi.getScopePropertyInfo(objStoreIndex),
                                            mergePi, ahti.retriever,
                                            getFilterForProperty(mergePi),
                                            tableNum);

            addSelectedProperty(sp);

            if (sp.propertyInfo != null)
            {
                ahti.retriever.selectScalarProperty(stmt, sp);
            }
        }
    }

    /**
     * Lookup order: the per-query map by lower-cased symbolic name, then orderedFilterTypes, then
     * the "*" default.
     */
    private FilterElement getFilterForProperty(PropertyInfo pi)
    {
        if (filterElementMap != null)
        {
            FilterElement fe = filterElementMap.get(pi.getSymbolicPropertyName().toLowerCase());

            if (fe != null)
            {
                return fe;
            }
        }

        FilterElement fe = RetrieverClassBase.getFilterElement(pi, this.orderedFilterTypes);

        if (fe != null)
        {
            return fe;
        }

        return defaultFilterElement;
    }

    /**
     * A null clause adds nothing to the statement. Otherwise the clause must have exactly one
     * child. Pruning and partitioning may change the tree before it is emitted.
     */
    private void processWhereClause(WhereClause whereClause)
    {
        if (whereClause == null)
        {
            return;
        }

        if (whereClause.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("WHERE");
        }

        if (CallState.getCallContext().getPruneQueryForPostFiltering())
        {
            // Pruning for post-filtering looks only at the first table.
            AdHocTableInfo ahti = tableInfoList.get(0);
            whereClause = QueryPruner.pruneWhereClause(whereClause, ahti);

            // Everything was pruned away, so no WHERE text, not even the parentheses, is appended.
            if (whereClause == null)
            {
                logger.traceDetail("Where clause removed completely by pruning");
                return;
            }
        }

        // Where clause was not completely optimized away, so process what remains
        if (doVerityPartitioningQuery && partitionPropertyName != null && partitionPropertyName.length() > 0
                && getCBRSearchType() == CBRSearchType.VERITY)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Query Partitioning Optimization enabled, doVerityPartitionQuery = "
                        + doVerityPartitioningQuery + ", partitionPropertyName = " + partitionPropertyName);
            }

            processContentSearchPatitioning(whereClause, partitionPropertyName);
        }
        else if (getCBRSearchType() == CBRSearchType.TEXT_SEARCH)
        {
            processTextSearchPatitioning(whereClause);
        }

        // Put parens around the whole where clause.
        stmt.appendWhereClause("AND", "(");

        processExpression(whereClause.jjtGetChild(0), 0, operCache.getAndOper(), 2);

        stmt.appendWhere(")");
    }

    /**
     * Runs only when at least one partition property object exists with its expected object type.
     * The name array always has two slots, [0] date and [1] string, and either may be null. Null
     * or empty names are skipped during matching.
     */
    private void processTextSearchPatitioning(WhereClause whereClause)
    {
        GCDObject datePartProp = GCDHelper.getTextSearchPartitionDateProperty(objStoreCache.getObjectStoreId());
        GCDObject stringPartProp = GCDHelper.getTextSearchPartitionStringProperty(objStoreCache.getObjectStoreId());

        if ((datePartProp == null || !GCDObjectType.TEXT_SEARCH_PARTITION_DATE_PROPERTY.equals(datePartProp.getObjectType()))
                && (stringPartProp == null
                        || !GCDObjectType.TEXT_SEARCH_PARTITION_STRING_PROPERTY.equals(stringPartProp.getObjectType())))
        {
            return;
        }

        String[] tsPartitionPropertyName = null;
        String datePartitionPropertyName = null;
        String stringPartitionPropertyName = null;

        if (datePartProp != null)
        {
            datePartitionPropertyName = datePartProp.getStringValue(GCDAttributeId.PARTITION_PROPERTY_NAME, 0);
        }

        if (stringPartProp != null)
        {
            stringPartitionPropertyName = stringPartProp.getStringValue(GCDAttributeId.PARTITION_PROPERTY_NAME, 0);
        }

        if (datePartitionPropertyName != null || stringPartitionPropertyName != null)
        {
            tsPartitionPropertyName = new String[2];
            tsPartitionPropertyName[0] = datePartitionPropertyName;
            tsPartitionPropertyName[1] = stringPartitionPropertyName;
        }

        // Process query on specified partition properties
        if (tsPartitionPropertyName != null && tsPartitionPropertyName.length > 0
                && getCBRSearchType() != CBRSearchType.NONE)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Query Partitioning Optimization enabled, "
                        + "tsPartitionPropertyName = " + Arrays.toString(tsPartitionPropertyName)
                        + ", isTextSearchEnabled = " + CBRConfiguration.isTextSearchEnabled(objStoreCache));
            }

            processContentSearchPatitioning(whereClause, tsPartitionPropertyName);
        }
    }

    /**
     * Wraps a single name in a one-element array.
     */
    private void processContentSearchPatitioning(WhereClause whereClause, String partitionProp)
    {
        processContentSearchPatitioning(whereClause, new String[]
        { partitionProp });
    }

    /**
     * Returns without changing anything unless the top node has type 18 and all its direct
     * children pass the checks below. Nested nodes are never inspected. There must be exactly one
     * content test child, and the content table must be joined by an inner join. At least one
     * comparison must set a property against a value, with the name matching a partition name
     * regardless of case. For example, with names {"DocDate", null} and children [content test,
     * DocDate > x, Title = y], contentTestNodeIndex is 0 and partitionPropNodes is [1].
     */
    private void processContentSearchPatitioning(WhereClause whereClause, String[] partitionProp)
    {
        if (partitionProp == null)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("No partitioning property defined, no optimization applied.");
            }
            return;
        }

        // This is a highly simplified heuristic and not a full query evaluator.

        // Need to find CONTAINS test and partition property test(s)

        // 1. Query must have an AND at the top level
        // 2. Find number of partitionProperty attribute tests in the immediate AND children
        // 3. Must find a single CONTAINS or FREETEXT in immediate AND children
        // 4. Ignore ORs and nested ANDs

        List<Integer> partitionPropNodes = new ArrayList<Integer>();
        int contentTestNodeIndex = -1;

        SimpleNode sn = (SimpleNode) whereClause.jjtGetChild(0);
        if (sn.getNodeType() != 18)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("The first level where clause is not AND operator, no optimization applied.");
            }
            return;
        }

        int childrenNum = sn.jjtGetNumChildren();
        int numOfContentTestNode = 0;

        for (int i = 0; i < childrenNum; i++)
        {
            SimpleNode childNode = (SimpleNode) sn.jjtGetChild(i);

            // Null children are skipped rather than aborting.
            if (childNode == null)
            {
                continue;
            }

            if (childNode.getNodeType() == 37)
            {
                if (numOfContentTestNode > 0)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Multiple CONTAINS/FREETEXT defined, invalid query, no optimization applied.");
                    }
                    return;
                }

                // The content search table must be included via an inner join.
                if (contentTable == null || !contentTable.includedViaInnerJoin)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("ContentSearch Joined with OUTER JOIN and used AND, invalid query, no optimization applied.");
                    }
                    return;
                }
                contentTestNodeIndex = i;
                numOfContentTestNode += 1;
            }
            else if (childNode.getNodeType() == 20)
            {
                // Children 0 and 2 are read as operands, so any count other than three abandons
                // the optimization.
                if (childNode.jjtGetNumChildren() != 3)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Bad child count for comparison predicate found in partitioning process, invalid query, no optimization applied.");
                    }
                    return;
                }

                // A property expression compared with a value, in either order
                if ((childNode.jjtGetChild(0).getNodeType() == 6 &&
                        childNode.jjtGetChild(2).getNodeType() == 50)
                        || (childNode.jjtGetChild(2).getNodeType() == 6 &&
                                childNode.jjtGetChild(0).getNodeType() == 50))
                {
                    // Either operand order is accepted; the property expression is whichever of
                    // child 0 and child 2 is type 6.
                    PropertyExp propExpNode = (childNode.jjtGetChild(0).getNodeType() == 6) ?
                        (PropertyExp) childNode.jjtGetChild(0) : (PropertyExp) childNode.jjtGetChild(2);
                    if (propExpNode.jjtGetNumChildren() != 1)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Bad child count for PROPRTY EXP found in partitioning process, invalid query, no optimization applied.");
                        }
                        return;
                    }

                    // Only a direct PropertySpec is matched; other property expression forms are
                    // ignored without aborting.
                    if (propExpNode.jjtGetChild(0).getNodeType() == 11)
                    {
                        PropertySpec propSpecNode = (PropertySpec) propExpNode.jjtGetChild(0);
                        for (int k = 0; k < partitionProp.length; k++)
                        {
                            if (partitionProp[k] == null || partitionProp[k].length() < 1)
                            {
                                continue;
                            }

                            String partProp = partitionProp[k];

                            // If the same name appears in both slots, index i is added twice.
                            if (propSpecNode.getPropertyName().equalsIgnoreCase(partProp))
                            {
                                partitionPropNodes.add(Integer.valueOf(i));
                            }
                        }
                    }
                }
            }
        }

        // Needs both a content test and at least one partition test; otherwise the tree is left as
        // it was.
        if (contentTestNodeIndex < 0 || partitionPropNodes.size() < 1)
        {
            // in order to get results, we need a content test and a partition test(s)
            return;
        }
        // The SimpleNode sn is the whereClause child.

        processingNodesForContentPartitioning(sn, contentTestNodeIndex, partitionPropNodes,verityPartitionFieldName);
    }

}
