package com.fentanix.engine.retrieve;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ContentTest;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.IntersectsPredicate;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.Option;
import com.fentanix.apiimpl.query.parser.Options;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SatisfiesPredicate;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AdHocStatement extends RetrieverClassBase
{
    // Search info

    private MetadataCacheBase        metaCache          = null;
    private HashMap<String, AdHocTableInfo>    classMap  = new HashMap<String, AdHocTableInfo>();
    private OperCache                operCache          = OperCache.getOperCache();

    // Parsing state info

    private boolean                  usesJoin           = false;
    private boolean                  nestedSelect       = false;
    private AdHocTableInfo           lastColumnTable       = null;
    private PropertyInfo             lastColumnProperty    = null;
    private PropertyInfo             lastColumnMergedProperty = null;
    private int                      lastDataType       = 0;
    private AdHocTableInfo           lastDependentTable = null;
    /**
     * Counts CONTAINS and FREETEXT tests, and only one is allowed per statement.
     */
    private int                      numContainsOrFreetext = 0;

    // Query state info

    protected SelectStatementEx      stmt               = null;
    protected String                 searchString       = null;
    protected int                    sqlTimeOut         = -1;

    protected ArrayList<AdHocTableInfo>    tableInfoList      = new ArrayList<AdHocTableInfo>();

    protected boolean                foundUndefinedProperty = false;

    protected AdHocTableInfo         contentTable       = null;
    protected CBREngineQuery         cbrQuery           = null;
    protected String                 contentSearchString    = null;
    protected int                    contentFullTextRowLimit = 0;
    protected boolean                returnSummary          = false;
    protected boolean                returnScore            = false;
    protected boolean                returnHighlightOffsets = false;

    // Content search state. Values are set in processContentTest:

    protected String                 contentSearchDialect = null;
    protected ClassInfo              contentRequiredClass = null;
    protected String                 contentPropName      = null;
    protected boolean                contentIsFreeText    = false;

    // Indicates when deferred Content Based Retrieval is done. -2 = not specified,
    // -1 = database first, 0 = content first, 1 = use dynamic threshold.

    protected int                    sqlCBROpt                = -2;
    protected int                    sqlCBRDynamicThreshold   = -1;
    protected int                    sqlCountLimit            = -1;

    // Process a ContentTest expression

    private void processContentTest(ContentTest contentTest)
    {
        // The counter spans the whole statement, so a second CONTAINS or FREETEXT anywhere fails,
        // even in another branch.
        if (numContainsOrFreetext > 0)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_CONTAINSORFREETEXT, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        numContainsOrFreetext++;

        int numChildren = contentTest.jjtGetNumChildren();
        if (numChildren != 1)
        {
            throwBadChildCount("CONTAINS/FREETEXT");
        }

        Node n = contentTest.jjtGetChild(0);
        if (!(n instanceof PropertySpec))
        {
            throwUnexpectedNode("CONTAINS/FREETEXT");
        }

        // Everything below reads the lastColumn fields and lastDataType as this call leaves them.
        getPropertySpecInfo((PropertySpec) n);

        boolean skipContent = false;
        String  propName    = null;

        // With no merged property, propName stays null and the search is not skipped.
        if (lastColumnMergedProperty != null)
        {
            if (lastColumnProperty == null)
            {
                // Skip the contains, but keep the join.

                skipContent = true;
            }
            else
            {
                // A named property must have data type 8 or be ContentElements. FREETEXT is never
                // accepted on a named property.
                if (lastDataType != 8 &&
                    lastColumnProperty.getPrimaryId().equals(Constants.Prop_ContentElements) == false)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                                                     new Object[] {"CONTAINS/FREETEXT", getErrorLocation((PropertySpec) n)}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                else if (contentTest.getIsFreeText())
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_FREETEXT_PROPERTY,
                                                     null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                propName = lastColumnProperty.getSymbolicPropertyName();
            }
        }

        AdHocTableInfo searchTable = null;

        // A non-content table named by the property wins. Otherwise the search falls back to the
        // table joined to the content table.
        if (lastColumnTable != null && lastColumnTable.isContentTable() == false)
        {
            searchTable = lastColumnTable;
        }

        if (searchTable == null && contentTable != null)
        {
            searchTable = contentTable.joinedContentTable;
        }

        if (contentTable == null || searchTable == null)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MISSING_CONTENTSEARCH_JOIN, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }

        // Without a required class the search is skipped, but the join is kept.

        if (searchTable.requiredClass == null)
        {
            skipContent = true;
        }

        // The type is reset to 2 after the property's own type has been checked, so whatever reads
        // lastDataType next sees 2.
        lastDataType = 2;

        // Only rows joined to the content table qualify.

        stmt.appendWhere("(NOT (T" + contentTable.tableNum + ".queried_object_id is null))");

        if (skipContent == false)
        {
            contentSearchString = contentTest.getText();
            contentSearchDialect = contentTest.getDialect();
            contentRequiredClass = searchTable.requiredClass;
            contentPropName      = propName;
            contentIsFreeText    = contentTest.getIsFreeText();
        }

        // Check the operator that holds the content test.

        n = contentTest;
        // Only the immediate parent operator is checked. A test with no parent passes unchecked.
        // Parent type 16 is accepted whatever the join kind, and any other type not handled here
        // is rejected.
        if ((n = n.jjtGetParent()) != null)
        {
            if (n.getNodeType() == 18)
            {
                // Only a content table included via INNER JOIN may be used here.

                if (!contentTable.includedViaInnerJoin)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_SEARCH_OR, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }
            else if (n.getNodeType() == 17)
            {
                // A content table included via INNER JOIN may not be used here.

                if (contentTable.includedViaInnerJoin)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_SEARCH_AND, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }
            else if (n.getNodeType() != 16)
            {
                // Invalid operator
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_OPERATOR_FOR_CONTAINS, QueryParserTreeConstants.jjtNodeName[n.getNodeType()], ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
        }
    }

    // Process an IntersectsPredicate expression

    private void processIntersectsPredicate(IntersectsPredicate node)
    {
        if (node.jjtGetNumChildren() != 2)
        {
            throwBadChildCount("INTERSECTS");
        }

        // Type 6 children are taken as list properties. Two lists give an EXISTS subquery, one
        // gives an IN test, and none is a cardinality error.
        boolean bListProp1 = ((SimpleNode)node.jjtGetChild(0)).getNodeType() == 6;
        boolean bListProp2 = ((SimpleNode)node.jjtGetChild(1)).getNodeType() == 6;

        if (bListProp1 && bListProp2)
        {
            processIntersectsListNodes((PropertyExp)node.jjtGetChild(0), (PropertyExp)node.jjtGetChild(1));
        }
        else if (bListProp1 || bListProp2)
        {
            // Process a simple in statement.

            processExpression(node.jjtGetChild(bListProp1 ? 0 : 1), 3, operCache.getInOper(), 38);
            stmt.appendWhere(" IN (");

            SimpleNode n = (SimpleNode) node.jjtGetChild(bListProp1 ? 1 : 0);
            // The non-list side must be node type 51 or 52, appended as a comma list, or type 3,
            // which is processed as a subquery.
            if (n.getNodeType() == 51 ||
                n.getNodeType() == 52)
            {
                appendCommaSequence(n, 38);
            }
            else if (n.getNodeType() == 3)
            {
                processDaphneSubQuery((DaphneQuery) n);
            }
            else
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                                 new Object[] {getErrorLocation(n)}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }

            // Closes the IN list
            stmt.appendWhere(")");
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                             new Object[] {getErrorLocation((SimpleNode)node.jjtGetChild(0))}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }

        // In the two-list case this parenthesis closes the "EXISTS (" that
        // processIntersectsListNodes opens but never closes. In the single-list case the IN list
        // is already closed above, so this closes an earlier opening.
        stmt.appendWhere(")");
    }

    // Process an IntersectsPredicate's PropertyExp children.
    //
    // Both list properties are compared in an EXISTS subquery that joins their
    // list tables, L for the first property and M for the second.

    private void processIntersectsListNodes(PropertyExp node1, PropertyExp node2)
    {
        // processExpression overwrites lastColumnTable, lastColumnProperty and lastDataType, so
        // the first side's values are copied before the second side is processed.
        processExpression(node1, 35, operCache.getInOper(), 38);
        // An undefined property ends processing here, so no SQL and no bindings are added for this
        // predicate.
        if (foundUndefinedProperty)
        {
            return;
        }

        if (lastColumnTable != null && lastColumnProperty != null)
        {
            AdHocTableInfo lastColumnTable1 = lastColumnTable;
            PropertyInfo lastColumnProperty1 = lastColumnProperty;

            int lastDataType1 = lastDataType;

            processExpression(node2, 35, operCache.getInOper(), 38);
            if (foundUndefinedProperty)
            {
                return;
            }

            if (lastColumnTable != null && lastColumnProperty != null)
            {
                // Both sides must have comparable types.

                if (lastDataType1 != lastDataType && isValidNumberComparison(lastDataType1, lastDataType) == false)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, getErrorLocation(node2), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }

                int nodeFunc1 = getPropertyFunction(node1);
                int nodeFunc2 = getPropertyFunction(node2);

                String tableName = lastColumnProperty.getTableName();
                // A null table name never counts as a list table. Otherwise a case-insensitive
                // LISTOF prefix or persistence type 2 qualifies. Only list tables get the
                // parent_id_class filter and its class-id binding.
                boolean isListTable = ((tableName != null) && (tableName.toUpperCase().startsWith("LISTOF") || (lastColumnProperty.persistenceType() == 2)));

                tableName = lastColumnProperty1.getTableName();
                boolean isListTable1 = ((tableName != null) && (tableName.toUpperCase().startsWith("LISTOF") || (lastColumnProperty1.persistenceType() == 2)));

                // Both sides are compared by merged class id. A matching class lets the list
                // tables join on parent_id directly. INTERSECTS of a property with itself is
                // rejected in that case.
                if (lastColumnTable1.mergedClass.getClassId().equals(lastColumnTable.mergedClass.getClassId()))
                {
                    // Both properties come from the same class: join the list tables on the parent.

                    if (lastColumnProperty1.getPrimaryId().equals(lastColumnProperty.getPrimaryId()))
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                                         new Object[] {"INTERSECTS", getErrorLocation(node1)}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                    }

                    stmt.appendActiveClause(" EXISTS (select 1 from " +
                                            dbContext.getQualifiedTableName(lastColumnProperty1) +
                                            " L inner join " +
                                            dbContext.getQualifiedTableName(lastColumnProperty) +
                                            " M on L.parent_id = M.parent_id where L.parent_id = " +
                                            getTabledColumn(lastColumnTable1.isDependent, lastColumnTable1.tableNum, "object_id"));
                    if (isListTable1)
                    {
                        stmt.appendActiveClause(" and (L.parent_id_class=? or L.parent_id_class is null) ");
                    }
                    if (isListTable)
                    {
                        stmt.appendActiveClause(" and (M.parent_id_class=? or M.parent_id_class is null) ");
                    }
                    stmt.appendActiveClause(" and L.parent_prop_id = ? and M.parent_prop_id = ? and ");

                    appendColumnNameToStmt("L." + lastColumnProperty1.getColumnName(), lastColumnProperty1.getDataType(), nodeFunc1);

                    stmt.appendActiveClause(" = ");

                    appendColumnNameToStmt("M." + lastColumnProperty.getColumnName(), lastColumnProperty.getDataType(), nodeFunc2);
                }
                else
                {
                    // Different classes: join the list tables on the values, each bound to its own parent.

                    stmt.appendActiveClause(" EXISTS (select 1 from " +
                                            dbContext.getQualifiedTableName(lastColumnProperty1) + " L inner join " +
                                            dbContext.getQualifiedTableName(lastColumnProperty) + " M on ");

                    appendColumnNameToStmt("L." + lastColumnProperty1.getColumnName(), lastColumnProperty1.getDataType(), nodeFunc1);

                    stmt.appendActiveClause(" = ");

                    appendColumnNameToStmt("M." + lastColumnProperty.getColumnName(), lastColumnProperty.getDataType(), nodeFunc2);

                    stmt.appendActiveClause(" where L.parent_id = " +
                                            getTabledColumn(lastColumnTable1.isDependent, lastColumnTable1.tableNum, "object_id") +
                                            " and M.parent_id = " +
                                            getTabledColumn(lastColumnTable.isDependent, lastColumnTable.tableNum, "object_id"));
                    if (isListTable1)
                    {
                        stmt.appendActiveClause(" and (L.parent_id_class=? or L.parent_id_class is null) ");
                    }
                    if (isListTable)
                    {
                        stmt.appendActiveClause(" and (M.parent_id_class=? or M.parent_id_class is null) ");
                    }
                    stmt.appendActiveClause(" and L.parent_prop_id = ? and M.parent_prop_id = ?");
                }

                // Bind the parameters in the order of their placeholders.
                if (isListTable1)
                    stmt.addWhereInBinding(objStoreCache.getClassChangeRootClass(lastColumnTable1.mergedClass).getClassId());
                if (isListTable)
                    stmt.addWhereInBinding(objStoreCache.getClassChangeRootClass(lastColumnTable.mergedClass).getClassId());

                // The property ids always come last, after any class ids, to match the placeholder
                // order in both SQL shapes. For example, if only M is a list table, three values
                // are bound: M's root class id, L's property id, M's property id.
                stmt.addWhereInBinding(lastColumnProperty1.getPrimaryId());
                stmt.addWhereInBinding(lastColumnProperty.getPrimaryId());
            }
            else
            {
                // A side that resolves to no table or no property cannot take part in INTERSECTS.
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY, getErrorLocation(node2), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY, getErrorLocation(node1), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    // Process a SatisfiesPredicate expression

    private void processSatisfiesPredicate(SatisfiesPredicate node)
    {
        if (node.jjtGetNumChildren() != 2)
        {
            throwBadChildCount("SATISFIES");
        }

        // Save off the last dependent table info; it is restored at the end.

        AdHocTableInfo lastDependentTableSave = lastDependentTable;

        processExpression(node.jjtGetChild(0), 3, operCache.getInOper(), 39);
        if (foundUndefinedProperty)
        {
            return;
        }

        String key = null;

        // Register the dependent table under its alias, or else its class name,
        // while the WHERE clause of the predicate is processed.

        String alias = node.getSatisfiesAlias();
		// An empty alias falls back to the class name. The key is lowercased, and the alias keeps
		// its original case.
		if (alias != null && alias.length() > 0)
        {
            key = alias.toLowerCase();

            lastDependentTable.aliasClassName = alias;
        }
        else
        {
            key = lastDependentTable.mergedClass.getSymbolicClassName().toLowerCase();
        }

        // The entry exists only while the predicate's WHERE clause is processed. The remove below
        // takes it out again.
        classMap.put(key, lastDependentTable);

        Node whereClause = node.jjtGetChild(1);
        // The WHERE node must have exactly one child, the condition itself.
        if (whereClause.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("WHERE");
        }

        processExpression(whereClause.jjtGetChild(0), 0, operCache.getAndOper(), 2);

        stmt.appendWhere(")");

        classMap.remove(key);

        lastDependentTable = lastDependentTableSave;
    }

    // Process Options within statement.

    private void processOptions(Options options)
    {
        // With no options, every setting keeps its default.
        if (options == null)
        {
            return;
        }

        int numChildren = options.jjtGetNumChildren();
        for (int i = 0; i < numChildren; i++)
        {
            Node n = options.jjtGetChild(i);
            if (n instanceof Option == false)
            {
                throwUnexpectedNode("OPTIONS");
            }

            Option opt     = (Option) n;
            String optName = opt.getOptionName();
            int optValue   = opt.getOptionValue();

            // Option names match case-insensitively. A later option overrides an earlier one. The
            // CBR options share sqlCBROpt, so the last one wins. Values are stored without range
            // checks.
            if (optName.equalsIgnoreCase("timelimit"))
            {
                sqlTimeOut = optValue;
            }
            else if (optName.equalsIgnoreCase("fulltextrowlimit"))
            {
                contentFullTextRowLimit = optValue;
            }
            else if (optName.equalsIgnoreCase("CBR_CONTENT_FIRST"))
            {
                sqlCBROpt = 0;
            }
            else if (optName.equalsIgnoreCase("CBR_DB_FIRST"))
            {
                sqlCBROpt = -1;
            }
            else if (optName.equalsIgnoreCase("CBR_DYNAMIC_THRESHOLD"))
            {
                // Only this option sets the threshold. The other CBR options leave any earlier
                // threshold in place.
                sqlCBROpt = 1;
                sqlCBRDynamicThreshold = optValue;
            }
            else if (optName.equalsIgnoreCase("COUNT_LIMIT"))
            {
                sqlCountLimit = optValue;
            }
            else if (optName.equalsIgnoreCase("batchsize"))
            {
                // accepted but ignored
                continue;
            }
            else
            {
                // Unknown option names are rejected rather than ignored.
                throwUnexpectedNode("OPTION");
            }
        }
    }

    protected AdHocTableInfo getTableInfo(int tableNum)
    {
        // tableNum is used as a list index. A negative or out-of-range number throws
        // IndexOutOfBoundsException.
        return tableInfoList.get(tableNum);
    }

    /**
     * An entry with a negative tableNum is returned only when getSelectable is false. The key is
     * matched exactly, and a miss throws E_BAD_CLASSID.
     */
    private AdHocTableInfo findTableInfo(String className, boolean getSelectable)
    {
        AdHocTableInfo ahti = classMap.get(className);
        if (ahti != null && (ahti.tableNum >= 0 || getSelectable == false))
        {
            return ahti;
        }
        throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, className, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }

    /**
     * Lookup goes by name or id, then by searchable display name, then through
     * determineBadClassRetry. It returns null if nothing is found, unless that call throws.
     */
    private ClassInfo getMergedClassInfo(String classNameOrId)
    {
        // Strip surrounding brackets or quotes from the class name.

        if (classNameOrId.charAt(0) == '[' || classNameOrId.charAt(0) == '"')
        {
            // For example, "[Document]" becomes "Document". The last character is always dropped.
            // An empty name throws at charAt(0).
            classNameOrId = classNameOrId.substring(1, classNameOrId.length() - 1);
        }

        ClassInfo ci = metaCache.getClassInfoNoError(classNameOrId);
        if (ci == null)
        {
            ci = metaCache.getSearchableClassInfoByDisplayName(classNameOrId);
        }

        if (ci == null)
        {
            metaCache.determineBadClassRetry(classNameOrId, true);
        }

        return ci;
    }

    private String getTabledColumn(boolean isDependent, int tableNum, String columnName)
    {
        return getTabledColumn(isDependent, tableNum, columnName, (PropertyInfo)null);
    }

    /**
     * For table 3 and column "c": a dependent table gives "L3.c". Otherwise, with no join, no
     * nested select and no dependent table, it gives "c". Persistence type 3 gives "X3.c" and
     * anything else gives "T3.c".
     */
    private String getTabledColumn(boolean isDependent, int tableNum, String columnName, PropertyInfo pi)
    {
        if (isDependent)
        {
            return "L" + tableNum + "." + columnName;
        }
        else
        {
            // Leave off the table prefix if no join, nested select or dependent table is used.

            if (usesJoin == false && nestedSelect == false && lastDependentTable == null)
            {
                return columnName;
            }
            else
            {
                String prefix = "T";
                if (pi != null && pi.persistenceType() == 3)
                    prefix = "X";
                return prefix + tableNum + "." + columnName;
            }
        }
    }

    /**
     * When the fast-N hint is applied: fastN 50 with maxRecs 20 gives 20, and maxRecs 100 gives
     * nothing. fastN -1 always gives maxRecs. fastN -10 with maxRecs 5 gives 1, and maxRecs 20
     * gives nothing. fastN 0 never sets it.
     */
    private static void setNonPagedFastN(SelectStatementEx stmt, int maxRecs, int fastN)
    {
        if (fastN > 0 && maxRecs <= fastN)
        {
            stmt.setNonPagedFastN(maxRecs);
        }
        else if (fastN == -1)
        {
            stmt.setNonPagedFastN(maxRecs);
        }
        else if (fastN < 0 && maxRecs <= -fastN)
        {
            // Other negative fastN values: fast N of 1 when maxRecs is within -fastN.

            stmt.setNonPagedFastN(1);
        }
    }

    @Override
    protected void addSelectedProperty(SelectedProperty sp)
    {
        super.addSelectedProperty(sp);
        AdHocTableInfo ahti = getTableInfo(sp.tableNum);
        // Computed columns stay only in the base selection list, not in the table's retriever.
        if (sp.propertyInfo != null) // Ignore computed columns
        {
            ahti.retriever.addSelectedProperty(sp);
            // The index is the count after the add minus one, which is the position of the
            // property just added. Every selected property with propertyInfo must be a
            // SearchSelectedProperty, or the cast fails.
            ahti.nameToPropIndexMap.put(((SearchSelectedProperty)sp).mergedProperty.getSymbolicPropertyName(), ahti.retriever.numSelectedProperties() - 1);
        }
    }

    /**
     * Null entries and non-CBR classes are skipped. Flags are only ever set to true here, never
     * cleared.
     */
    private void scoreSummaryNeeded(ArrayList selectionList)
    {
        Iterator   iterPropSelected = selectionList.iterator();

        while (iterPropSelected.hasNext() == true)
        {
            SelectedProperty prop = (SelectedProperty)iterPropSelected.next();

            if (prop != null)
            {
                if (isCBRClass(prop.requiredClass) == true && prop.propertyInfo != null)
                {
                    if (prop.propertyInfo.getPrimaryId().equals(Constants.Prop_ContentSummary) == true)
                    {
                        returnSummary = true;
                    }
                    else if (prop.propertyInfo.getPrimaryId().equals(Constants.Prop_Rank) == true)
                    {
                        returnScore = true;
                    }
                    else if (prop.propertyInfo.getPrimaryId().equals(Constants.Prop_HighlightOffsets) == true)
                    {
                        returnHighlightOffsets = true;
                    }
                }
            }
        }
    }

    // Create the additional context array for exception handling.

    protected Object[] getAdditionalContext()
    {
        return DBContext.getAdditionalContext(dbContext.getJdbcName(), dbContext.getObjectStoreId(), searchString);
    }

    // Get an instance of the CBR Query engine

    protected CBREngineQuery getCBRQuery()
    {
        // Created on first use and reused for the life of this statement.
        if (cbrQuery == null)
        {
            cbrQuery = CBRConfiguration.getCBREngineQuery(objStoreCache, getCBRSearchType());
        }
        return cbrQuery;
    }

    protected static boolean isCBRClass(ClassInfo ci)
    {
        // A null class is never a CBR class.
        if (ci != null)
        {
            if (ci.getClassId().equals(Constants.Class_ContentSearch) == true ||
                ci.getClassId().equals(Constants.Class_VerityContentSearch) == true)
            {
                return true;
            }
        }
        return false;
    }
}
