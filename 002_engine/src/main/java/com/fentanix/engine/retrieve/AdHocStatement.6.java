package com.fentanix.engine.retrieve;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ComparisonOp;
import com.fentanix.apiimpl.query.parser.LikePredicate;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.Not;
import com.fentanix.apiimpl.query.parser.NowExp;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.TimeSpanExp;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

/**
 * Builds the SQL text of an ad hoc query into stmt, appending clause text and the matching
 * in-bindings in the same order as their ? markers. The lastColumn* and lastDataType fields carry
 * state from one processed node to the next, so processing order matters.
 */
public class AdHocStatement extends RetrieverClassBase {

    private static Logger logger = Logger.getLogger(AdHocStatement.class, SubSystem.Search);
    private static String db2LongStringLowerFunc;

    private OperCache operCache = OperCache.getOperCache();
    private boolean forceCaseInsensitiveSearch = false;

    // Details of the most recently processed property column
    private AdHocTableInfo lastColumnTable = null;
    private PropertyInfo lastColumnProperty = null;
    private PropertyInfo lastColumnMergedProperty = null;
    private int lastDataType = 0;
    private AdHocTableInfo lastDependentTable = null;

    protected SelectStatementEx stmt = null;
    /**
     * Cleared by OR processing once the term that set it has been removed.
     */
    protected boolean foundUndefinedProperty = false;
    protected boolean hasContentPropertyConditions = false;

    /*
     * 1. Populate last property with property information. Fields affected:
     * lastColumnTable, lastColumnProperty, lastColumnMergedProperty, lastDataType.
     * 2. Call appendPropertyToStmt() with column information, or append null for a
     * property undefined in the merged scope.
     */
    private void processPropertySpec(PropertySpec node, int expFlags, int jjOpType,
            int jjPropFunc) {
        if (jjOpType == 39) {
            getDependentPropertyInfo(node);
        } else if (lastDependentTable != null) {
            getSatisfiesPropertySpecInfo(node);
        } else {
            getPropertySpecInfo(node);
        }
        // A property unknown to the merged class always fails. A property known to the merged
        // class but with no column in this table appends " null" instead, except in clause type 2.
        // It sets foundUndefinedProperty so an OR can drop the term.
        if (lastColumnMergedProperty == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, node.getPropertyName(),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        if (!lastColumnMergedProperty.isQueryable()) {
            throw new EngineRuntimeException(ExceptionCode.E_PROPERTY_NOT_SEARCHABLE,
                    lastColumnMergedProperty.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext());
        }
        // When lastColumnProperty is set, lastColumnTable is dereferenced too, so the get*Info
        // calls must set both together.
        if (lastColumnProperty != null) {
            appendPropertyToStmt(lastColumnProperty, lastColumnTable.mergedClass, lastColumnTable.isDependent,
                    lastColumnTable.tableNum, expFlags, jjOpType, jjPropFunc);
            // Only clause type 1 marks content-table conditions.
            if (stmt.activeClauseType == 1 && lastColumnTable.isContentTable()) {
                hasContentPropertyConditions = true;
            }
        } else if (stmt.activeClauseType != 2) {
            stmt.appendActiveClause(" null");
            foundUndefinedProperty = true;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(
                        "Undefined property found in merged scope: " + node.getClassName() + "." + node.getPropertyName());
            }
        }
    }

    /*
     * Coming into this method, lastColumnTable, lastColumnProperty, and
     * lastColumnMergedProperty have been populated
     */
    private void appendPropertyToStmt(PropertyInfo prop, ClassInfo classInfo,
            boolean isDependent, int tableNum, int expFlags, int jjOpType, int jjPropFunc) {
        if (prop.getColumnName() == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_NO_COLUMN_DEFINED,
                    prop.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext());
        }
        // With bit 0x20 set, the column check still runs but nothing is appended.
        if ((expFlags & 0x20) != 0) {
            return;
        }
        switch (prop.getCardinality().getValue()) {
            case 0: // single-valued
                appendColumnNameToStmt(prop, isDependent, tableNum, jjPropFunc);
                break;
            case 2: // LIST-valued
            {
                String tableName = prop.getTableName(); // old-style list tables are prefixed with LISTOF
                boolean isListTable = false;
                // A null table name never counts as a list table, even with persistence type 2.
                if (tableName != null
                        && (tableName.toUpperCase()
                                .startsWith("LISTOF")
                                || prop.persistenceType() == 2)) {
                    isListTable = true;
                }
                // Operator types 26, 30 and 38 leave this EXISTS subquery open, ending in "and "
                // plus the element column. The caller appends the comparison and the closing
                // parenthesis; the LIKE handling closes it for LIST properties.
                if (jjOpType == 26 || jjOpType == 30
                        || jjOpType == 38) // element compared with a value
                {
                    stmt.appendActiveClause(" EXISTS (select 1 from "
                            + dbContext.getQualifiedTableName(prop)
                            + " L where L.parent_id = "
                            + getTabledColumn(isDependent, tableNum, "object_id"));
                    if (isListTable) {
                        stmt.appendActiveClause(" and (L.parent_id_class=? or L.parent_id_class is null) ");
                    }
                    stmt.appendActiveClause(" and L.parent_prop_id = ? and ");
                    appendColumnNameToStmt("L." + prop.getColumnName(), prop.getDataType(), jjPropFunc);
                } else if (jjOpType == 29)
                {
                    // Bit 0x40 turns this into a NOT EXISTS test.
                    if ((expFlags & 0x40) != 0) {
                        stmt.appendActiveClause(" NOT");
                    }
                    stmt.appendActiveClause(" EXISTS (select 1 from "
                            + dbContext.getQualifiedTableName(prop)
                            + " L where L.parent_id = "
                            + getTabledColumn(isDependent, tableNum, "object_id"));
                    if (isListTable) {
                        stmt.appendActiveClause(" and (L.parent_id_class=? or L.parent_id_class is null) ");
                    }
                    stmt.appendActiveClause(" and L.parent_prop_id = ?)");
                } else if (jjOpType == 39) {
                    stmt.appendActiveClause(" EXISTS (select 1 from "
                            + dbContext.getQualifiedTableName(prop)
                            + " L"
                            + lastDependentTable.tableNum
                            + " where L"
                            + lastDependentTable.tableNum
                            + ".parent_id = "
                            + getTabledColumn(isDependent, tableNum, "object_id"));
                    if (isListTable) {
                        stmt.appendActiveClause(" and (L" + lastDependentTable.tableNum + ".parent_id_class=? or L"
                                + lastDependentTable.tableNum + ".parent_id_class is null )");
                    }
                    stmt.appendActiveClause(" and L" + lastDependentTable.tableNum + ".parent_prop_id = ? and ");
                } else {
                    stmt.appendActiveClause(" (select ");
                    appendColumnNameToStmt("L." + prop.getColumnName(), prop.getDataType(), jjPropFunc);
                    stmt.appendActiveClause(" from "
                            + dbContext.getQualifiedTableName(prop)
                            + " L where L.parent_id = "
                            + getTabledColumn(isDependent, tableNum, "object_id"));
                    if (isListTable) {
                        stmt.appendActiveClause(" and (L.parent_id_class=? or L.parent_id_class is null) ");
                    }
                    stmt.appendActiveClause(" and L.parent_prop_id = ?)");
                }
                // Bindings follow marker order: the parent_id_class ? always precedes the
                // parent_prop_id ?, so the class-change root class id must be added before the
                // property id. Any value marker appended later by the caller binds after both.
                if (isListTable) {
                    ClassInfo pci = objStoreCache.getClassChangeRootClass(classInfo);
                    stmt.addWhereInBinding(pci.getClassId());
                }
                stmt.addWhereInBinding(prop.getPrimaryId());
            }
                break;
            default:
                throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, prop.getCardinality(),
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    /**
     * 1 maps to LOWER, 2 to UPPER, anything else to null, meaning no wrapper. The DB2 long-column
     * choice reads lastColumnProperty, so that field must describe the current column first.
     */
    private String getPropFunc(int jjPropFunc) {
        if (jjPropFunc == 1) {
            if (lastColumnProperty != null && lastColumnProperty.isLongColumn()
                    && dbContext.getDBType() == DatabaseType.DB2) {
                return " " + db2LongStringLowerFunc + "(";
            } else {
                return " LOWER(";
            }
        } else if (jjPropFunc == 2) {
            return " UPPER(";
        } else {
            return null;
        }
    }

    private void appendColumnNameToStmt(PropertyInfo prop, boolean isDependentTable,
            int tableNum, int jjPropFunc) {
        String tableColName = getTabledColumn(isDependentTable, tableNum, prop.getColumnName(),
                prop);
        stmt.addStmtComponent(tableColName, prop, stmt.activeClauseType);
        appendColumnNameToStmt(tableColName, prop.getDataType(), jjPropFunc);
    }

    /**
     * With case-insensitive search forced, property functions 0 and 4 on data type 8 (the type
     * recorded for string literals) become LOWER.
     */
    private void appendColumnNameToStmt(String colName, int colDataType, int jjPropFunc) {
        if (forceCaseInsensitiveSearch) {
            if ((jjPropFunc == 0 ||
                    jjPropFunc == 4) &&
                    colDataType == 8) {
                jjPropFunc = 1;
            }
        }

        String pf = getPropFunc(jjPropFunc);
        if (pf != null) {
            stmt.appendActiveClause(pf + colName + ")");
        } else {
            stmt.appendActiveClause(" " + colName);
        }
    }

    /**
     * With one child, that child must be a property whose data type is 5, the type recorded for id
     * literals. Otherwise the literal is resolved to an Id and bound. Either way the result counts
     * as data type 7.
     */
    private void processObjectExp(ObjectExp node) {
        if (node.jjtGetNumChildren() == 1) {
            PropertySpec n = (PropertySpec) node.jjtGetChild(0);
            processPropertySpec(n, 0, 40, 0);
            if (lastDataType != 5) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_OBJECT_FUNCTION,
                        n.getPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
        } else {
            Id objectId = getObjectExpId(node);
            stmt.appendActiveClause(" ?");
            stmt.addWhereInBinding(objectId);
        }
        lastDataType = 7;
    }

    /**
     * Text that is not an Id is looked up as a folder path. If that also fails,
     * ObjectStoreCache.zeroId is bound instead of raising an error.
     */
    protected Id getObjectExpId(ObjectExp node) {
        String literalExp = node.getLiteralExpression();
        Id objectId = Id.asIdOrNull(literalExp);
        if (objectId == null) {
            FolderCache fc = FolderCache.getFolderCache(dbContext);
            objectId = fc.getFolderIdNoError(literalExp);
            if (objectId == null) {
                objectId = ObjectStoreCache.zeroId;
            }
        }
        return objectId;
    }

    /**
     * TimeSpan is only accepted with no parent or under node type 21. The unit is
     * case-insensitive, singular or plural. For example, TimeSpan(3, 'hours') appends
     * getTimeSpanHours(3). The result has data type 3, the same as date literals.
     */
    private void processTimeSpanExp(TimeSpanExp node) {
        Node parent = node.jjtGetParent();
        if (parent != null && parent.getNodeType() != 21) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                    new Object[] { "TIMESPAN" }, ExceptionContext.RETRIEVE_INVALID_TIMESPAN_EXPRESSION,
                    null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        // The initial 0 satisfies definite assignment; a parse failure always throws before the
        // value is used.
        long value = 0;
        String valueExp = node.getValueExpression();
        try {
            value = Long.parseLong(valueExp);
        } catch (NumberFormatException nfe) {
            throwBadTimeSpanParameter(node, valueExp);
        }
        String unitExp = node.getUnitExpression();
        if (unitExp.equalsIgnoreCase("second") || unitExp.equalsIgnoreCase("seconds") ) {
            stmt.appendActiveClause(dbContext.getTimeSpan(value));
        } else if (unitExp.equalsIgnoreCase("minute") || unitExp.equalsIgnoreCase("minutes") ) {
            stmt.appendActiveClause(dbContext.getTimeSpanMinutes(value));
        } else if (unitExp.equalsIgnoreCase("hour") || unitExp.equalsIgnoreCase("hours") ) {
            stmt.appendActiveClause(dbContext.getTimeSpanHours(value));
        } else if (unitExp.equalsIgnoreCase("day") || unitExp.equalsIgnoreCase("days") ) {
            stmt.appendActiveClause(dbContext.getTimeSpanDays(value));
        } else {
            throwBadTimeSpanParameter(node, unitExp);
        }
        lastDataType = 3;
    }

    /**
     * Always throws.
     */
    private void throwBadTimeSpanParameter(TimeSpanExp node, String badParam) {
        String timeSpanExp = "TimeSpan(" + node.getValueExpression() + ", " + "'" + node.getUnitExpression() + "')";
        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.RETRIEVE_INVALID_TIMESPAN_PARAMETER,
                new Object[] { badParam, timeSpanExp }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }

    private void processNowExp(NowExp node) {
        stmt.appendActiveClause(" " + dbContext.getCurrentUTCDateFunction());
        lastDataType = 3;
    }

    private void processComparisonOp(ComparisonOp node) {
        stmt.appendActiveClause(" ");
        stmt.appendActiveClause(node.getText());
    }

    /**
     * Returns the literal's value converted according to its type and records
     * the matching data type.
     */
    private Object getLiteralValue(Literal node) {
        Object value;
        switch (node.getType()) {
            case 1: // string
            {
                lastDataType = 8;
                String s = node.getText();
                return s;
            }
            case 2:
                lastDataType = 6;
                value = Integer.valueOf(node.getText());
                return value;
            case 3:
                lastDataType = 4;
                value = Double.valueOf(node.getText());
                return value;
            case 4:
                lastDataType = 3;
                value = QueryParserHelper.parseIsoDate(node.getText());
                return value;
            case 5:
                lastDataType = 3;
                value = QueryParserHelper.parseW3cDate(node.getText());
                return value;
            case 6:
                lastDataType = 2;

                if (node.getText().compareToIgnoreCase("UNKNOWN") == 0) {
                    value = null;
                } else if (node.getText().compareToIgnoreCase("TRUE") == 0) {
                    value = java.lang.Boolean.TRUE;
                } else {
                    value = java.lang.Boolean.FALSE;
                }
                return value;
            case 7:
                lastDataType = 5;
                value = new Id(node.getText());
                return value;
            default:
                throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    /**
     * With needsCast, date and id literals cannot be compared and are rejected. Booleans are
     * inlined as 1, 0 or NULL. Other values are bound and their marker cast.
     */
    private void processLiteral(Literal node, boolean inComparison, boolean needsCast) {
        if (needsCast) {
            switch (node.getType()) {
                case 4:
                case 5:
                case 7:
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_CANT_COMPARE_CONSTANTS, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                case 6:
                    if (node.getText().compareToIgnoreCase("UNKNOWN") == 0) {
                        stmt.appendActiveClause(" NULL");
                    } else if (node.getText().compareToIgnoreCase("TRUE") == 0) {
                        stmt.appendActiveClause(" 1");
                    } else {
                        stmt.appendActiveClause(" 0");
                    }
                    break;
                default:
                    stmt.appendActiveClause(" ");
                    stmt.addWhereInBinding(getLiteralValue(node));
                    appendMarkerWithCast(getLiteralValue(node), node.getType());
                    break;
            }
        } else if (forceCaseInsensitiveSearch && node.getType() == 1) {
            appendCaseInsensitiveString(node.getText());
        } else {
            switch (node.getType()) {
                case 6:
                    if (inComparison) {
                        // In a comparison, TRUE and FALSE are bound as values
                        if (node.getText().compareToIgnoreCase("UNKNOWN") == 0) {
                            stmt.appendActiveClause(" NULL");
                        } else {
                            if (node.getText().compareToIgnoreCase("TRUE") == 0) {
                                stmt.addWhereInBinding(Boolean.TRUE);
                            } else {
                                stmt.addWhereInBinding(Boolean.FALSE);
                            }
                            stmt.appendActiveClause(" ?");
                        }
                    } else {
                        // Standalone boolean: TRUE -> true, FALSE -> false, UNKNOWN -> unknown condition
                        if (node.getText().compareToIgnoreCase("UNKNOWN") == 0) {
                            // 1=NULL is neither true nor false in SQL, matching UNKNOWN.
                            stmt.appendActiveClause(" (1=NULL)");
                        } else if (node.getText().compareToIgnoreCase("TRUE") == 0) {
                            stmt.appendActiveClause(" (1=1)");
                        } else {
                            stmt.appendActiveClause(" (1=0)");
                        }
                    }
                    break;
                default:
                    stmt.addWhereInBinding(getLiteralValue(node));
                    stmt.appendActiveClause(" ?");
                    break;
            }
        }
        // Sets lastDataType for every path, including the inlined boolean paths that never call
        // getLiteralValue.
        switch (node.getType()) {
            case 1: // string
                lastDataType = 8;
                break;
            case 2:
                lastDataType = 6;
                break;
            case 3:
                lastDataType = 4;
                break;
            case 4:
            case 5:
                lastDataType = 3;
                break;
            case 6:
                lastDataType = 2;
                break;
            case 7:
                lastDataType = 5;
                break;
            default:
                lastDataType = 0;
                break;
        }
    }

    /**
     * Id strings are bound already lowercased with a bare marker. Other strings are bound as given
     * and lowered in the database, using the DB2 long-string function when the last column is a
     * long DB2 column.
     */
    private void appendCaseInsensitiveString(Object literalValue) {
        // An id string is bound in lower case
        if (Id.isId((String) literalValue)) {
            stmt.appendActiveClause(" ?");
            stmt.addWhereInBinding(((String) literalValue).toLowerCase());
            return;
        }
        // Lowercase the string literal in the database.
        if (lastColumnProperty != null && lastColumnProperty.isLongColumn()
                && dbContext.getDBType() == DatabaseType.DB2) {
            stmt.appendActiveClause(" " + db2LongStringLowerFunc + "(");
        } else {
            stmt.appendActiveClause(" LOWER(");
        }
        appendMarkerWithCast(literalValue, 1);
        stmt.appendActiveClause(")");
        stmt.addWhereInBinding(literalValue);
    }

    // Case insensitive search capability
    private void getCaseInsensitiveLiteral(Object literalValue) {
        if (literalValue instanceof String && forceCaseInsensitiveSearch) {
            appendCaseInsensitiveString(literalValue);
        } else {
            stmt.appendActiveClause(" ?");
            stmt.addWhereInBinding(literalValue);
        }
    }

    /**
     * Only DB2 gets explicit casts; other databases get a bare marker. No leading space is added,
     * so callers append one first.
     */
    private void appendMarkerWithCast(Object literalValue, int literalType) {
        if (dbContext.getDBType() != DatabaseType.DB2) {
            // all cast is restricted to db2
            stmt.appendActiveClause("?");
            return;
        }

        switch (literalType) {
            case 6:
                stmt.appendActiveClause("CAST(? AS SMALLINT)");
                break;
            case 3:
                stmt.appendActiveClause("CAST(? AS DOUBLE)");
                break;
            case 7:
                stmt.appendActiveClause("CAST(? AS VARCHAR(16) FOR BIT DATA)");
                break;
            case 4:
            case 5:
                stmt.appendActiveClause("CAST(? AS TIMESTAMP)");
                break;
            // Picks the smallest size that fits, e.g. 300 characters gives VARGRAPHIC(1024).
            // Anything over 16336 is rejected.
            case 1:
                // pick the smallest cast size that fits the string
                int strLength = ((String) literalValue).length();
                if (strLength > 16336) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null); // too long
                }

                int castSize = -1;
                if (strLength <= 256) {
                    castSize = 256;
                } else if (strLength <= 1024) {
                    castSize = 1024;
                } else if (strLength <= 4096) {
                    castSize = 4096;
                } else {
                    castSize = 16336;
                }
                stmt.appendActiveClause("CAST(? AS VARGRAPHIC(" + castSize + "))");
                break;
            case 2:
                stmt.appendActiveClause("CAST(? AS INTEGER)");
                break;
            default:
                throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    /**
     * Wraps the children in parentheses and joins them with AND for node type 18, otherwise with
     * OR. The clause length and binding count are recorded before each child, including before its
     * connector, so a rolled-back child leaves no dangling " OR" and no orphaned binding.
     */
    private void processBooleanOperator(Node node) {
        stmt.appendWhere(" (");
        int expCount = 0;
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
            int whereClauseLength = stmt.getWhereClauseLength();
            int whereClauseBindings = stmt.getInBindingSize();
            Node n = node.jjtGetChild(i);
            if (n != null) {
                if (expCount > 0) {
                    if (node.getNodeType() == 18) {
                        stmt.appendWhere(" AND");
                    } else {
                        stmt.appendWhere(" OR");
                    }
                }
                expCount++;
                processExpression(node.jjtGetChild(i), 0,
                        node.getNodeType() == 18 ? operCache.getAndOper() : operCache.getOrOper(),
                        node.getNodeType());
                // drop an OR term that refers to an undefined property
                if (foundUndefinedProperty && node.getNodeType() == 17) {
                    stmt.truncateInBindingToSize(whereClauseBindings);
                    stmt.truncateWhere(whereClauseLength);
                    foundUndefinedProperty = false;
                    expCount--;
                }
            }
        }
        // Every child dropped (or no children) leaves " ()"; setting the flag lets an enclosing OR
        // remove this group too.
        if (expCount == 0) {
            foundUndefinedProperty = true;
        }
        stmt.appendWhere(")");

    }

    private void processNot(Not node) {
        stmt.appendWhere(" NOT (");
        if (node.jjtGetNumChildren() != 1) {
            throwBadChildCount("NOT");
        }
        processExpression(node.jjtGetChild(0), 0, operCache.getNotOper(),
                19);
        stmt.appendWhere(")");
    }

    /**
     * The left operand is processed as operator type 26, so a LIST property opens an EXISTS
     * subquery that is closed below.
     */
    private void processLikePredicate(LikePredicate node) {
        if (node.jjtGetNumChildren() != 2) {
            throwBadChildCount("LIKE");
        }
        processPropertyExp((PropertyExp) node.jjtGetChild(0), 0, 26,
                0);
        validateOperand((PropertyExp) node.jjtGetChild(0), operCache.getLikeOper(),
                50, lastDataType, null, 4);
        // Saved before the pattern is processed so the closing parenthesis depends on the left
        // property.
        PropertyInfo expPi = lastColumnMergedProperty;
        stmt.appendWhere(" LIKE");
        SimpleNode subNode = (SimpleNode) node.jjtGetChild(1);
        int nodePropFunc = 0;
        // Node type 50 is a plain literal pattern; 41 and 42 wrap a single literal child in LOWER
        // and UPPER.
        switch (subNode.getNodeType()) {
            case 50:
                break;
            case 41:
                nodePropFunc = 1;
                break;
            case 42:
                nodePropFunc = 2;
                break;
            default:
                throwBadParseType(subNode);
        }
        if (nodePropFunc != 0) {
            if (subNode.jjtGetNumChildren() != 1) {
                throwBadChildCount("BUILTINFUNCTION CHILD");
            }
            SimpleNode child = (SimpleNode) subNode.jjtGetChild(0);
            if (child.getNodeType() != 50) {
                throwBadParseType(child);
            }
            processBuiltInFunction(subNode, 0, 26, nodePropFunc);
        } else {
            processLiteral((Literal) subNode, false, false);
        }
        if (expPi.getCardinality() == Cardinality.LIST) {
            stmt.appendWhere(")");
        }
        // Checked again now that lastDataType describes the pattern rather than the property.
        validateOperand((PropertyExp) node.jjtGetChild(0), operCache.getLikeOper(),
                50, lastDataType, null, 8);
    }
}
