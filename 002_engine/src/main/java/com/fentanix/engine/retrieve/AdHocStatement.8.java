package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.CoalesceExp;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.OrderProperty;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

public class AdHocStatement extends RetrieverClassBase {
    /**
     * Each ORDER BY Rank requires a Rank property from the CBR class in the select list, or the
     * query fails. Finding any such Rank sets orderByRankRemoved, so no rank clause is built in
     * the ORDER BY. The return value is the number of Rank columns.
     */
    private int getNumOrderByRankProps(OrderClause orderClause, int orderByCount) {
        int i;

        int numRankProps = 0;
        for (i = 0; i < orderByCount; i++) {
            Node n = orderClause.jjtGetChild(i);
            if (!(n instanceof OrderProperty)) throwUnexpectedNode("ORDER BY");
            if (isOrderByRankProperty((OrderProperty)n)) {
                /* Need to make sure Rank is in select list, else error */
                int j;
                for (j=0; j<numSelectedProperties(); j++) {
                    SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(j);
                    if (sp.getPropName().equalsIgnoreCase("Rank") &&
                        isCBRClass(sp.requiredClass)) break;
                }
                if (j >= numSelectedProperties()) throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ORDER_BY_NOT_SELECTED, "Rank", ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                numRankProps++;
            }
        }

        if (numRankProps > 0) {
            if (logger.isDetailTraceEnabled()) {
                if (multipleOSQuery) {
                    logger.traceDetail("Rank order will not be requested for the search because the object store property CBRQueryRankOverride is set to Required on one or more object stores in the merged scope search.");
                }
                else {
                    logger.traceDetail("Rank order will not be requested for the search because the object store property CBRQueryRankOverride is set to Required.");
                }
            }

            // set flag to forgo the construction of rank clause in the order by
            orderByRankRemoved = true;
        }
        return numRankProps;
    }

    /**
     * An unqualified Rank is always a rank order. A qualified Rank needs a content search join,
     * and its qualifier must match the table alias, or the class symbolic name when there is no
     * alias. The match ignores case.
     */
    protected boolean isOrderByRankProperty(OrderProperty orderProp) {
        String cbrClassAliasOrName;
        Node orderChild = orderProp.jjtGetChild(0);

        PropertySpec prop=null;
        if (orderChild instanceof PropertySpec) {
            prop = (PropertySpec) orderChild;
        }
        else if (orderChild instanceof CoalesceExp) {
            CoalesceExp coalesceExp = (CoalesceExp)orderChild;
            // Only the first argument of COALESCE is checked for Rank.
            prop = (PropertySpec)coalesceExp.jjtGetChild(0);
        }
        else throwUnexpectedNode("ORDER BY");

        String propClassName = prop.getClassName();
        if (prop.getPropertyName().equalsIgnoreCase("Rank")) {
            if (propClassName == null || propClassName.length() <= 0) {
                /* Prop leaf name is "Rank" and no class qualifier - is a rank order */
                return true;
            }
            else {
                /* Prop class qualifier name was specified, must be CBR class name. */
                if (contentTable == null) {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MISSING_CONTENTSEARCH_JOIN, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if (contentTable.aliasClassName != null  && contentTable.aliasClassName.length() > 0)
                    cbrClassAliasOrName = contentTable.aliasClassName;
                else
                    cbrClassAliasOrName = contentTable.mergedClass.getSymbolicClassName();

                if (propClassName.equalsIgnoreCase(cbrClassAliasOrName)) {
                    /* ClassName matches the found table's class/alias - is a rank order */
                    return true;
                }
            }
        }
        return false;
    }
    private void processOrderProperty(OrderProperty node) {
        int i;

        // The ", " delimiter is written before this column only when an earlier column was added.
        // If the column turns out to have no property, the two characters are removed again.
        if (orderByInfo.nonNullCount > 0) {
            stmt.appendOrderBy(", ");
        }
        int columnIndex = -1; // index of the ordering column in the select statement

        if (node.jjtGetNumChildren() != 1) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ORDER_CLAUSE_PARSE_FAILURE, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        Node subNode = node.jjtGetChild(0);
        if (subNode instanceof PropertySpec) {
            processPropertySpec((PropertySpec)subNode, 0, 48, 0);
        }
        else if(subNode instanceof CoalesceExp) {
            processCoalesce((CoalesceExp)subNode);
        }
        else throwUnexpectedNode("ORDER BY");

        if (!lastColumnMergedProperty.isOrderable()) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_ORDERABLE, lastColumnProperty.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        if (lastColumnProperty == null) {
            stmt.truncateOrderBy(2);            // don't include ", " delimiter
        }
        else {
            if (!node.isDirectionAscending())
                stmt.appendOrderBy(" DESC");
            else
                stmt.appendOrderBy(" ASC");
            // columnIndex stays -1 when there is no property to add to the select list.
            columnIndex = stmt.addToSelectList(lastColumnTable.tableNum, lastColumnProperty.getColumnName(), lastColumnProperty);
        }

        // An ORDER BY column must be in the select list. The position found here is stored with
        // the column and is later used to skip non-selected columns in the distinct optimization.
        for (i=0; i<numSelectedProperties(); i++) {
            SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(i);
            if (sp.mergedProperty == lastColumnMergedProperty) {
                break;
            }
        }
        if (i >= numSelectedProperties()) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_ORDER_BY_NOT_SELECTED, lastColumnMergedProperty.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        orderByInfo.addOrderBy(lastColumnProperty, lastColumnMergedProperty, node.isDirectionAscending(), columnIndex, i, lastColumnTable);
    }

    private void processCoalesce(CoalesceExp node) {
        // Only COALESCE(property, literal) is accepted, with exactly two children in that order.
        if (node.jjtGetNumChildren() != 2) throwBadChildCount("COALESCE");
        Node n1 = node.jjtGetChild(0);
        if (!(n1 instanceof PropertySpec)) throwUnexpectedNode("COALESCE");
        Node n2 = node.jjtGetChild(1);
        if (!(n2 instanceof Literal)) throwUnexpectedNode("COALESCE");

        stmt.appendActiveClause("COALESCE(");
        processPropertySpec((PropertySpec)n1, 0, 48, 4);
        // The property's data type is saved before the literal is processed, so the type check
        // below compares the property with the literal.
        int saveLastDataType = lastDataType;
        stmt.appendActiveClause(",");
        processLiteral((Literal)n2, true, false);

        lastNodeType = 50;
        validateCompareDataType(11, saveLastDataType, node);

        stmt.appendActiveClause(")");

        // The array is allocated lazily and sized to the props array. Slots stay null for columns
        // without COALESCE, and the continuation code checks for that null.
        if (orderByInfo.coalesceValues == null) {
            orderByInfo.coalesceValues = new Object[orderByInfo.props.length];
        }
        // numOrderColumns still indexes the slot for this column, because addOrderBy runs after
        // this in processOrderProperty.
        orderByInfo.coalesceValues[orderByInfo.numOrderColumns] = getLiteralValue((Literal)n2);
    }

    /**
     * An object-valued property whose required class is abstract gets a companion "_class" column.
     * One that allows foreign objects gets a "_home" column. The companion is ordered ascending
     * and is expected at the select position right after columnIndex. Null arguments or other
     * properties add nothing.
     */
    private void processDistinctOVP(PropertyInfo pi, AdHocTableInfo ahti, int columnIndex) {
        if (pi == null || ahti == null) {
            return;
        }

        String ext = null;
        if (pi.hasAbstractRequiredClass()) {
            ext = "_class";
        }
        else if (pi.isAllowsForeignObject()) {
            ext = "_home";
        }

        if (ext == null) {
            return;
        }

        PropertyInfo piFabricated = PropertyInfo.getFabricatedPropertyInfo(pi.getSymbolicPropertyName() + ext, 7, Cardinality.SINGLE);
        piFabricated.setFabricatedColumnInfo(pi.getColumnName() + ext, pi);

        // The delimiter is always added, so this must follow an ORDER BY column that has already
        // been written.
        stmt.appendOrderBy(", ");

        appendColumnNameToStmt(piFabricated, false, ahti.tableNum, 0);
        stmt.appendOrderBy(" ASC");
        orderByInfo.addOrderBy(piFabricated, piFabricated, true, columnIndex + 1, columnIndex + 1, ahti);

        return;
    }

    private void processContinueClause() {
        final int idxCount = 0;

        if (continueFrom == null || continueFrom.length() == 0) {
            return;
        }
        String cf = continueFrom;
        boolean equal = false;      // will be true if ">=" used as relational operator

        // If there is a leading '=',
        // delimit parse of continuation string edges using '>=' rather than '>'.
        if (cf.charAt(0) == '=') {
            equal = true;
            cf = cf.substring(1);
        }
        else if (cf.charAt(0) == '!') {
            equal = false;
            cf = cf.substring(1);       // discard char like '=', but don't set flag
        }

        // The "Count:n;" prefix, including its semicolon, is stored unchanged. Parsing then
        // continues after it.
        if (cf.startsWith("Count:")) {
            // If there is a leading 'Count:n;' (where n is an integer) item,
            // keep it in resultCountContinuation.
            int semipos = cf.indexOf(";");
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            resultCountContinuation = cf.substring(0, semipos+1);
            cf = cf.substring(semipos+1);
        }

        // If the query is distinct and the continuation string has a leading '+'
        // then only the columns in the select list are used to find the
        // continuation point.
        boolean optimizeDistinct = false;

        // '+' is honored only for distinct queries. Otherwise a leading '+' is left in cf and
        // reaches the ORDER BY value parser.
        if (rootNode.isQueryDistinct() && cf.charAt(0) == '+') {
            optimizeDistinct = true;
            cf = cf.substring(1);
        }
        else if (cf.charAt(0) == '&') {
            // '&' signifies a continuable CBR search
            continuedCBRDBFirst = true;

            // find the &n field
            int idx = 1;
            int semipos = cf.indexOf(";");
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            String tmpStr = cf.substring(idx, semipos);
            cbrHitRatio = Integer.valueOf(tmpStr);
            cf = cf.substring(semipos+1);

            // distinct values were saved in the [-d] and [strDistinctContValues] field.
            if (rootNode.isQueryDistinct()) {
                cf = getLastDistinctVals(cf);
            }

            // A DB-first CBR continuation ends with "recs;". The DB predicate is not built here,
            // and the method returns at once.
            if (contentTable != null) {
                // To generate an DB-first CBR query, take the recsAlreadyReturned from
                // the continuation value.
                idx = cf.indexOf(";");
                if (idx < 0) {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, cf);
                }
                recsAlreadyReturned = Integer.valueOf(cf.substring(0, idx));
                return;
            }
            // else leading '&' on prior query without CBR table in query.
        }
        // A CBR-only continuation has the form "recs;start;ratio;" and, for text search, one more
        // "value;" field. The check below rejects anything after the last field.
        if (cbrContinuable && !continuedCBRDBFirst) {
            cbrQuery = getCBRQuery();

            // distinct values were saved in the [-d] and [strDistinctContValues] field.
            if (rootNode.isQueryDistinct()) {
                cf = getLastDistinctVals(cf);
            }

            /* Scan for the count of records already returned */
            int idx = idxCount;
            int semipos = cf.indexOf(";");
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            String tmpStr = cf.substring(idx, semipos);
            recsAlreadyReturned = Integer.valueOf(tmpStr);

            /* Scan for the CBR start count */
            idx = semipos + 1;
            semipos = cf.indexOf(";", idx);
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            tmpStr = cf.substring(idx, semipos);

            // If "equal" true, indicates retrieval should be restarted with "the last record which is returned from previous page" in column order
            int cbrStartCount = Integer.valueOf(tmpStr);
            if (equal) {
                // A leading '=' restarts from the last record of the previous page, so the CBR
                // start count is moved back by one.
                cbrStartCount--;
            }
            cbrQuery.setCbrStartCount(cbrStartCount);

            /* Scan for the CBR hit ratio */
            idx=semipos + 1;
            semipos = cf.indexOf(";", idx);
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            tmpStr = cf.substring(idx, semipos);
            cbrHitRatio = Integer.valueOf(tmpStr);
            cbrQuery.setCbrHitRatio(cbrHitRatio);

            /* If text CBR query, scan for the CBR continuation value */
            if (CBRSearchType.TEXT_SEARCH == getCBRSearchType()) {
                idx=semipos + 1;
                semipos = cf.indexOf(";", idx);
                if (semipos < 0) {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                tmpStr = cf.substring(idx, semipos);
                cbrQuery.setContinueFrom(tmpStr);
            }

            // nothing may follow the last field
            if (semipos + 1 != cf.length()) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }

            // branch if this is CBR only, we are done
            return;
        }
        // branch if this is CBR DB-first query or no CBR query at all
        Object[] objAry = parseContinueString(orderByInfo.numOrderColumns, cf, orderByInfo.props, true);

        // The parsed array holds one value per ORDER BY column, followed by the count of records
        // already returned.
        if (objAry.length != orderByInfo.numOrderColumns + 1) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }

        recsAlreadyReturned = (Integer)objAry[orderByInfo.numOrderColumns];

        if (stmt.getWhereClauseLength() != 0) {
            stmt.appendWhere(" AND");
        }
        stmt.appendWhere(" (");
        int numParens = 1;      // number of parens needed to close out this
        // multipart predicate

        DatabaseType dbType = stmt.getDBContext().getDBType();

        // Scan back from the last ORDER BY column to find how many columns take part in the
        // predicate. A trailing column is dropped when its saved value is null and nulls sort
        // last, because no later row can differ there. Under the '+' distinct option, columns
        // outside the select list are skipped. maxIndex ends one past the chosen column, or 0 if
        // none qualifies.
        int maxIndex = orderByInfo.numOrderColumns;     // default
        while (maxIndex > 0) {
            maxIndex--;
            if (optimizeDistinct && orderByInfo.selectionListIndex[maxIndex] < 0) {
                continue;
            }
            // Either the distinct optimization is turned off or the column
            // value IS in the select list.
            if (objAry[maxIndex] != null) {
                maxIndex++;
                break;      // done (non-null found)
            }
            // else we have a null value.
            if (nullsComeFirst(dbType, orderByInfo.ascending[maxIndex])) {
                maxIndex++;     // the column position where null was found is needed
                break;
            }
            // Ok, the column value is null and nulls sort last.
            // This column can not be in the where clause, so keep
            // looking for the right column.
        }
        if (maxIndex == 0) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        // Previous row is contained in the object array, 0 through maxIndex-1.
        for (int i=0; i<maxIndex; i++) {
            PropertyInfo pi = orderByInfo.props[i];
            if (pi == null) {
                // A column with no property info adds nothing. When it is the deepest column, "1 =
                // 1" fills the parenthesis that the previous step left open.
                if (i + 1 == maxIndex) {
                    stmt.appendWhere("1 = 1");
                }
                continue;
            }
            boolean nullsFirst = nullsComeFirst(dbType, orderByInfo.ascending[i]);
            String operator = null;
            if (orderByInfo.ascending[i]) {
                if (i + 1 == maxIndex && equal) operator = " >= ";
                else                            operator = " > ";
            }
            else {
                if (i + 1 == maxIndex && equal) operator = " <= ";
                else                            operator = " < ";
            }
            // If coalesce was used on the ORDER BY property, then set isCoalesced.
            boolean isCoalesced = false;
            if (orderByInfo.coalesceValues != null && orderByInfo.coalesceValues[i] != null) {
                isCoalesced = true;
            }
            if (objAry[i] != null) {
                if (!isCoalesced) {
                    stmt.appendWhere("(");
                    appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, 0);
                    stmt.appendWhere(operator);
                    getCaseInsensitiveLiteral(objAry[i]);
                    // When nulls sort last, rows holding null in this column come after any
                    // non-null value, so they must also match. The extra term is left out only for
                    // the Id property when no join is used.
                    if (!nullsFirst) {
                        if (usesJoin || !pi.getPrimaryId().equals(Constants.Prop_Id)) {
                            stmt.appendWhere(" OR ");
                            appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, 0);
                            stmt.appendWhere(" IS NULL");
                        }
                    }
                    stmt.appendWhere(")");
                }
                else {
                    stmt.appendWhere("COALESCE(");
                    appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, 4);
                    stmt.appendWhere(",");
                    getCaseInsensitiveLiteral(orderByInfo.coalesceValues[i]);
                    stmt.appendWhere(")");
                    stmt.appendWhere(operator);
                    getCaseInsensitiveLiteral(objAry[i]);
                }
                if (i + 1 < maxIndex) {
                    stmt.appendWhere(" OR (");
                    numParens++;
                }
            }
            else {
                /*
                    If this row's order by value is NULL, and nulls sort
                    first, the predicate must require the column value to
                    be non-null.
                */
                if (nullsFirst) {
                    appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, -1);
                    stmt.appendWhere(" IS NOT NULL");
                    if (i + 1 < maxIndex) {
                        stmt.appendWhere(" OR (");
                        numParens++;
                    }
                }
            }
            if (i + 1 < maxIndex) {
                if (!isCoalesced) {
                    appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, objAry[i]==null ? -1 : 0);
                    if (objAry[i] != null) {
                        stmt.appendWhere(" = ");
                        getCaseInsensitiveLiteral(objAry[i]);
                    }
                    else {                          // a null value is matched with IS NULL
                        stmt.appendWhere(" IS NULL");
                    }
                }
                else {
                    stmt.appendWhere("COALESCE(");
                    appendColumnNameToStmt(pi, false, orderByInfo.tableInfo[i].tableNum, 4);
                    stmt.appendWhere(",");
                    getCaseInsensitiveLiteral(orderByInfo.coalesceValues[i]);
                    stmt.appendWhere(")");
                    stmt.appendWhere(" = ");
                    getCaseInsensitiveLiteral(objAry[i]);
                }
                stmt.appendWhere(" AND (");
                numParens++;
            }
        }
        // numParens counts the opening " (" plus every " OR (" and " AND (" appended above, so
        // every group gets closed.
        for (int i=0; i<numParens; i++) {
            stmt.appendWhere(")");
        }
    }

    /**
     * The field has the form "len;<len chars>;rest". For example, with "3;x,y;12;" the code reads
     * len 3, idx 2, and semipos 5, where cf has ';'. It stores the values parsed from "x,y" and
     * returns "12;". A len of 0 leaves lastDistinctVals unchanged.
     */
    private String getLastDistinctVals(String cf) {
        int semipos = cf.indexOf(";");
        if (semipos < 0) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }

        String tmpStr;
        int idx = 0;
        tmpStr = cf.substring(idx, semipos);

        int distinctStrLen = Integer.valueOf(tmpStr); // the length of the strLastDistinctVals field
        idx = semipos+1;

        semipos = idx + distinctStrLen;
        if (cf.charAt(semipos) != ';') {
            // the distinct values field must be followed by a semicolon
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }

        if (distinctStrLen != 0) {

            tmpStr = cf.substring(idx, semipos);

            // Only the first numOrderColumns parsed values are kept.
            lastDistinctVals = new Object[orderByInfo.numOrderColumns];
            Object[] objAry = parseContinueString(orderByInfo.numOrderColumns, tmpStr, orderByInfo.props, false);
            for (int i=0; i<orderByInfo.numOrderColumns; i++) {
                lastDistinctVals[i] = objAry[i];
            }
        }
        // cf is set to the substring after the [strDistinctContValues] field, if any.
        cf = cf.substring(semipos+1);
        return cf;
    }
    /**
     * Ascending order puts nulls first only on MSSQL, and descending order puts them first
     * everywhere else. For example, ascending on MSSQL gives true and descending on MSSQL gives
     * false.
     */
    private static boolean nullsComeFirst(DatabaseType dbType, boolean ascending) {
        if (ascending == true && dbType != DatabaseType.MSSQL ||
                ascending == false && dbType == DatabaseType.MSSQL) {
            return false;
        }
        return true;
    }

    private static Logger logger = Logger.getLogger(AdHocStatement.class, SubSystem.Search);

    private boolean usesJoin = false;
    private AdHocTableInfo lastColumnTable = null;
    private PropertyInfo lastColumnProperty = null;
    private PropertyInfo lastColumnMergedProperty = null;
    private int lastNodeType = 2;
    private int lastDataType = 0;

    protected SelectStatementEx stmt = null;
    protected DaphneQuery rootNode = null;
    protected boolean multipleOSQuery = false;  // true for a query on multiple OSes

    protected int recsAlreadyReturned = 0;
    protected Object[] lastDistinctVals = null; // distinct values of fieldValues.

    protected OrderByPropertyInfo orderByInfo = new OrderByPropertyInfo();
    protected String continueFrom = null;
    protected AdHocTableInfo contentTable = null;
    protected CBREngineQuery cbrQuery = null;
    protected boolean cbrContinuable = false;

    protected boolean orderByRankRemoved = false;  // true if an <order by Rank> is removed from the original search due to the override
    protected boolean continuedCBRDBFirst = false; // the query is a continued CBR query and the engine just performed the DB search
    protected int cbrHitRatio  = -1; // the hit ratio.
    protected String resultCountContinuation = null; //Used to store the continue Count string.
}
