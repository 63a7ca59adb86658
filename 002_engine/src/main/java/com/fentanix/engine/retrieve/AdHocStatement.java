package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ClassReference;
import com.fentanix.apiimpl.query.parser.ContentTest;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.FromClass;
import com.fentanix.apiimpl.query.parser.GroupClause;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.Options;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.PropertyList;
import com.fentanix.apiimpl.query.parser.QualifiedJoin;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.cbr.DateRange;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AdHocStatement extends RetrieverClassBase
{
    private static Logger logger = Logger.getLogger(AdHocStatement.class, SubSystem.Search);
    private static int queryTopNPercent;
    private static boolean queryTopNDisabled;
    private static boolean doVerityPartitioningQuery;
    private static boolean useVerityFieldForQuery;
    private static int nonPagedFastN;
    private static int nonPagedSlicedFastN;
    private static String db2LongStringLowerFunc;
    /**
     * This element includes every property ("*") and carries no other restrictions.
     */
    private static final FilterElement defaultFilterElement = new FilterElement(null, null, null, "*", null);
    public static final int BigNum = 2000000000;
    public static final String OracleCBRTempTable = "CBRTempData";
    public static final String OracleCBRTempTableForTextSearch = "CBRTempDataTextSearch";
    private MetadataCacheBase metaCache = null;
    private int objStoreIndex = 0;
    private HashMap<String, AdHocTableInfo> classMap = new HashMap<String, AdHocTableInfo>();
    private OperCache operCache = OperCache.getOperCache();
    private boolean usesJoin = false;
    private boolean nestedSelect = false;
    private boolean hasSlicedSubquery = false;
    private boolean forceCaseInsensitiveSearch = false;
    private int numOuterNestedTables = 0;
    private int numSearchTables = 0;
    private int numSelectedOVPsAbstractOrAFO = 0;
    private AdHocTableInfo lastColumnTable = null;
    private PropertyInfo lastColumnProperty = null;
    private PropertyInfo lastColumnMergedProperty = null;
    private int lastNodeType = 2;
    private int lastDataType = 0;
    private AdHocTableInfo lastDependentTable = null;
    private String verityPartitionFieldName = "cemp_partition_date";
    private int numContainsOrFreetext = 0;
    private CBRSearchType cbrSearchType = CBRSearchType.NONE;
    protected SelectStatementEx stmt = null;
    protected DaphneQuery rootNode = null;
    protected String searchString = null;
    protected boolean continuable = false;
    protected int pageSize = 0;
    protected boolean multipleOSQuery = false;
    protected int sqlTimeOut = -1;
    protected int recsAlreadyReturned = 0;
    protected int topNPassedToDB = 0;
    protected Object[] lastDistinctVals = null;
    protected boolean useOracleOptimization = false;
    protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();
    protected OrderByPropertyInfo orderByInfo = new OrderByPropertyInfo();
    protected int selectedTableNum = -1;
    protected int noTableCnt = 0;
    protected boolean usesOuterJoin = false;
    protected boolean foundUndefinedProperty = false;
    protected boolean hasSelectedCustomFunctions = false;
    protected PropertyFilter filter = null;
    protected HashMap<String, FilterElement> filterElementMap = null;
    protected FilterElement[] orderedFilterTypes = null;
    protected int maxRecsToReturn = 0;
    protected boolean onLastPage = false;
    protected String continueFrom = null;
    protected AdHocTableInfo contentTable = null;
    protected CBREngineQuery cbrQuery = null;
    protected boolean cbrContinuable = false;
    protected String contentSearchString = null;
    protected int contentFullTextRowLimit = 0;
    protected boolean orderByScore = false;
    protected boolean returnSummary = false;
    protected boolean returnScore = false;
    protected boolean returnHighlightOffsets = false;
    protected String contentSearchDialect = null;
    protected String appendedCBRSearchStr = null;
    protected ClassInfo contentRequiredClass = null;
    protected String contentPropName = null;
    protected boolean contentIsFreeText = false;
    protected DateRange partitioningRange = null;
    protected String partitionPropertyName = null;
    protected String stringPartitionPropertyValue = null;
    protected boolean rankOverrideRequired = false;
    protected boolean orderByRankRemoved = false;
    protected int sqlCBROpt = -2;
    protected int sqlCBRDynamicThreshold = -1;
    protected boolean hasContentPropertyConditions = false;
    protected boolean hasEmbeddedContentJoin = false;
    protected boolean cbrDBFirst = false;
    protected int cbrJoinedTableNum = -1;
    protected String cbrJoinedTable = null;
    protected String cbrJoinedClassName = null;
    protected int cbrIndexationIdCol = -1;
    protected boolean continuedCBRDBFirst = false;
    protected int cbrHitRatio = -1;
    protected boolean selectedDistinctRank = false;
    protected boolean mergedScopeRankOverrideRequired = false;
    protected int sqlCountLimit = -1;
    protected String resultCountContinuation = null;
    private static final int ExpInCompare = 1;
    private static final int ExpMultCard = 2;
    private static final int ExpAnyCard = 4;
    private static final int ExpLongString = 8;
    private static final int ExpNeedsCast = 16;
    private static final int ExpListIntersection = 32;
    private static final int ExpIsNullTest = 64;

    /**
     * Only the per-statement build state is cleared. Settings taken in the constructor, such as
     * filter maps, partition property, rank override and case-insensitivity, are kept for the next
     * build.
     */
    @Override
    protected void reset() {
        super.reset();
        this.stmt = null;
        this.rootNode = null;
        this.continueFrom = null;
        this.classMap = new HashMap<String, AdHocTableInfo>();
        this.tableInfoList = new ArrayList<AdHocTableInfo>();
        this.orderByInfo = new OrderByPropertyInfo();
        this.selectedTableNum = -1;
        this.noTableCnt = 0;
        this.recsAlreadyReturned = 0;
        this.sqlTimeOut = -1;
        this.numContainsOrFreetext = 0;
        this.numSearchTables = 0;
        this.numOuterNestedTables = 0;
        this.numSelectedOVPsAbstractOrAFO = 0;
        this.usesJoin = false;
        this.usesOuterJoin = false;
        this.nestedSelect = false;
        this.hasSlicedSubquery = false;
        this.foundUndefinedProperty = false;
        this.hasContentPropertyConditions = false;
        this.hasEmbeddedContentJoin = false;
        this.hasSelectedCustomFunctions = false;
        this.lastDistinctVals = null;
        this.lastColumnTable = null;
        this.lastColumnProperty = null;
        this.lastColumnMergedProperty = null;
        this.lastNodeType = 2;
        this.lastDataType = 0;
        this.lastDependentTable = null;
        this.contentTable = null;
        this.cbrContinuable = false;
        this.orderByRankRemoved = false;
        this.cbrSearchType = CBRSearchType.NONE;
        this.contentSearchString = null;
        this.orderByScore = false;
        this.contentRequiredClass = null;
        this.contentPropName = null;
        this.contentSearchDialect = null;
        this.contentIsFreeText = false;
        this.contentFullTextRowLimit = 0;
    }

    public AdHocStatement(final MetadataCacheBase metaCache, final ObjectStoreCache objStoreCache, final DBContext dbContext, final Connection connection, final String searchString, final boolean returnEngineObjects, final boolean multipleOSQuery, final int objStoreIndex, final boolean continuable, final int pageSize, final boolean getInternals, final boolean getWriteLock, final PropertyFilter filter, final boolean mergedScopeRankOverrideRequired, final boolean isSubQuery) {
        this.metaCache = metaCache;
        this.objStoreCache = objStoreCache;
        this.dbContext = dbContext;
        this.connection = connection;
        this.searchString = searchString;
        this.returnEngineObjects = returnEngineObjects;
        this.multipleOSQuery = multipleOSQuery;
        this.objStoreIndex = objStoreIndex;
        this.continuable = continuable;
        this.pageSize = pageSize;
        this.getInternalValues = getInternals;
        this.getWriteLock = getWriteLock;
        this.filter = filter;
        this.mergedScopeRankOverrideRequired = mergedScopeRankOverrideRequired;
        // Subqueries skip all object store settings. For them, forceCaseInsensitiveSearch and
        // rankOverrideRequired stay false and the filter maps stay null.
        if (!isSubQuery) {
            final GCDObject objectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
            this.partitionPropertyName = objectStore.getStringValue(GCDAttributeId.VERITY_PARTITION_PROPERTY, 0);
            final boolean fcisValue = objectStore.getBooleanValue(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, 0, false);
            // Forcing case-insensitive search applies only when the store itself is case
            // sensitive.
            if (fcisValue && objStoreCache.isCaseSensitive()) {
                this.forceCaseInsensitiveSearch = true;
            }
            final int rankOverride = objectStore.getIntegerValue(GCDAttributeId.CBR_RANK_OVERRIDE, 0, 0);
            // A CBR_RANK_OVERRIDE value of 2, or the caller's merged-scope flag, requires the rank
            // override.
            if (rankOverride == 2 || mergedScopeRankOverrideRequired) {
                this.rankOverrideRequired = true;
            }
            // The duplicate object filter is set for this call even when filter is null.
            CallState.getCallContext().getExecutionValues().setDuplicateObjectFilter(filter);
            if (filter != null) {
                final FilterElement[] elems = filter.getIncludeProperties();
                if (elems != null) {
                    this.filterElementMap = new HashMap<String, FilterElement>(elems.length);
                    for (int i = 0; i < elems.length; ++i) {
                        // Each include value may list several names separated by spaces or tabs.
                        // Keys are lower-cased, and a name listed in more than one element maps to
                        // the last one.
                        final String[] propNames = elems[i].getValue().split("[ \t]");
                        for (int j = 0; j < propNames.length; ++j) {
                            this.filterElementMap.put(propNames[j].toLowerCase(), elems[i]);
                        }
                    }
                }
                // orderedFilterTypes stays null when no filter is given.
                this.orderedFilterTypes = getOrderedFilterTypes(filter.getIncludeTypes());
            }
        }
    }

    public void buildSQLStatement(final DaphneQuery rootNode, final String continueFrom, final int topN, final int remainingPageSize) {
        // Building happens once. A second call returns without using its new arguments.
        if (this.stmt != null) {
            return;
        }
        this.rootNode = rootNode;
        this.continueFrom = continueFrom;
        this.selectionList = new ArrayList();
        final int numChildren = rootNode.jjtGetNumChildren();
        PropertyList propList = null;
        ClassReference classRef = null;
        WhereClause whereClause = null;
        GroupClause groupClause = null;
        OrderClause orderClause = null;
        Options options = null;
        for (int i = 0; i < numChildren; ++i) {
            final Node n = rootNode.jjtGetChild(i);
            if (n instanceof PropertyList) {
                propList = (PropertyList)n;
            }
            else if (n instanceof ClassReference) {
                classRef = (ClassReference)n;
            }
            else if (n instanceof WhereClause) {
                whereClause = (WhereClause)n;
            }
            else if (n instanceof GroupClause) {
                groupClause = (GroupClause)n;
            }
            else if (n instanceof OrderClause) {
                orderClause = (OrderClause)n;
            }
            else {
                if (!(n instanceof Options)) {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_ROOT_CHILD, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
                }
                options = (Options)n;
            }
        }
        this.stmt = new SelectStatementEx(this.dbContext);
        this.stmt.setAdhoc(true);
        if (rootNode.isQueryDistinct()) {
            // DISTINCT is dropped for a nested select. For a multi-store merge it is rejected
            // outright.
            if (this.nestedSelect) {
                rootNode.setQueryDistinct(false);
            }
            else if (this.multipleOSQuery) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_DISTINCT_MERGE, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
            }
        }
        // The dialect must be known before the FROM and WHERE processing, and the search
        // configuration is checked only when a content test exists.
        this.determineContentSearchDialect(whereClause);
        if (this.contentSearchDialect != null) {
            this.verifySearchConfiguration();
        }
        this.stmt.activeClauseType = 0;
        this.processClassReference(classRef);
        this.stmt.activeClauseType = 3;
        this.processSelectList(propList);
        this.scoreSummaryNeeded(this.selectionList);
        this.foundUndefinedProperty = false;
        this.stmt.activeClauseType = 1;
        this.processWhereClause(whereClause);
        // On an undefined property the method returns with stmt already assigned. ORDER BY,
        // continue, options and the row limits are then never applied, and later calls return at
        // the guard above.
        if (this.foundUndefinedProperty) {
            return;
        }
        this.stmt.activeClauseType = 2;
        // Binding counts are sampled around the ORDER BY step. The continue clause runs later but
        // writes WHERE conditions, so its positional bindings can land after the ORDER BY ones.
        final int whereClauseBindingSize = this.stmt.getInBindingSize();
        this.processOrderClause(orderClause);
        final int orderByBindingSize = this.stmt.getInBindingSize();
        this.stmt.activeClauseType = 1;
        this.processContinueClause();
        // Reordering is needed only when both ORDER BY and the continue clause added bindings.
        // Otherwise the existing order already matches.
        if (orderByBindingSize > whereClauseBindingSize && this.stmt.getInBindingSize() > orderByBindingSize) {
            this.reOrderBindValues(whereClauseBindingSize, orderByBindingSize);
        }
        this.stmt.activeClauseType = -1;
        this.processOptions(options);
        if (this.getWriteLock) {
            this.stmt.setUseUpdateLock(true);
        }
        this.onLastPage = true;
        // This is the row budget for this statement. For example, topN 500 with 200 already
        // returned and 100 left in the page gives 300, capped to 100, and onLastPage becomes
        // false.
        this.maxRecsToReturn = topN - this.recsAlreadyReturned;
        if (this.maxRecsToReturn > remainingPageSize) {
            this.onLastPage = false;
            this.maxRecsToReturn = remainingPageSize;
        }
        if (!this.continuable && !this.nestedSelect) {
            if (!this.stmt.isSliced() && !this.hasSlicedSubquery) {
                // Only non-continuable, top-level queries get the configured fast-N hint. Sliced
                // statements, or ones with a sliced subquery, use the separate overflow value.
                setNonPagedFastN(this.stmt, this.maxRecsToReturn, AdHocStatement.nonPagedFastN);
            }
            else {
                setNonPagedFastN(this.stmt, this.maxRecsToReturn, AdHocStatement.nonPagedSlicedFastN);
            }
        }
        this.topNPassedToDB = 0;
        // A value of 2000000000 (BigNum) or more means no limit, so neither a topN nor a fetch
        // size is set.
        if (this.maxRecsToReturn < 2000000000) {
            // With security checking disabled and no write lock, the exact row budget goes to the
            // database as topN.
            if (CallState.getCallContext().isSecurityCheckingDisabled() && !this.getWriteLock) {
                this.stmt.setTopN(this.maxRecsToReturn);
            }
            else if (!this.continuable || AdHocStatement.queryTopNDisabled || this.dbContext.getDBType() == DatabaseType.ORACLE && this.usesJoin) {
                if (this.dbContext.getDBType() == DatabaseType.ORACLE) {
                    // The Oracle fetch size is at least 10 and at most 60, otherwise a fifth more
                    // than needed. For example, 30 rows gives 36, and 5 rows gives 10.
                    this.stmt.setFetchSize((this.maxRecsToReturn < 10) ? 10 : ((this.maxRecsToReturn > 50) ? 60 : (this.maxRecsToReturn * 6 / 5)));
                }
                else {
                    // Other databases fetch at least 60 rows, otherwise a fifth more than needed.
                    // For example, 100 rows gives 120.
                    this.stmt.setFetchSize((this.maxRecsToReturn < 50) ? 60 : (this.maxRecsToReturn * 6 / 5));
                }
            }
            else {
                if (this.cbrDBFirst) {
                    // When the database part of a content search runs first, twice the page size
                    // is requested instead of the configured percentage.
                    this.topNPassedToDB = this.pageSize * 2;
                }
                else {
                    // The database limit is over-sized from the page size. With the default 200
                    // percent, a page of 30 gives 60, which is then raised to the floor of 100.
                    this.topNPassedToDB = this.pageSize * AdHocStatement.queryTopNPercent / 100;
                }
                if (this.topNPassedToDB < 100) {
                    this.topNPassedToDB = 100;
                }
                this.stmt.setTopN(this.topNPassedToDB);
            }
        }
        // A per-call fast-N override is applied last, so it replaces any hint set by
        // setNonPagedFastN above.
        if (CallState.getCallContext().getDbQueryOverrideFastNHint() > 0) {
            this.stmt.setFastNHint(CallState.getCallContext().getDbQueryOverrideFastNHint());
        }
    }

    // Moves the bindings added by the continue clause ahead of the ORDER BY bindings.
    private void reOrderBindValues(final int whereClauseBindingSize, final int orderByBindingSize) {
        // Everything past the WHERE bindings is rebuilt in the new order. For example, with 2
        // WHERE, 2 ORDER BY and 2 continue bindings, [w0,w1,o0,o1,c0,c1] becomes
        // [w0,w1,c0,c1,o0,o1], and totalBindings is 4.
        final int totalBindings = this.stmt.getInBindingSize() - whereClauseBindingSize;
        final ArrayList<Object> bindValues = new ArrayList<Object>(totalBindings);
        for (int i = orderByBindingSize; i < this.stmt.getInBindingSize(); ++i) {
            bindValues.add(this.stmt.getInBinding(i));
        }
        for (int i = whereClauseBindingSize; i < orderByBindingSize; ++i) {
            bindValues.add(this.stmt.getInBinding(i));
        }
        // The tail is cut back to the WHERE bindings and re-added in the collected order, so the
        // total count stays the same.
        this.stmt.truncateInBindingToSize(whereClauseBindingSize);
        for (int i = 0; i < totalBindings; ++i) {
            this.stmt.addWhereInBinding(bindValues.get(i));
        }
    }

    protected void setTopNPassedToDB(final int topNPassedToDB) {
        this.topNPassedToDB = topNPassedToDB;
        this.stmt.setTopN(topNPassedToDB);
    }

    /**
     * The search is depth first and the first content test found wins. The guard above stops the
     * remaining recursion once a dialect is set.
     */
    private void determineContentSearchDialect(final SimpleNode whereClause) {
        if (whereClause == null) {
            return;
        }
        if (this.contentSearchDialect != null) {
            return;
        }
        for (int children = whereClause.jjtGetNumChildren(), i = 0; i < children; ++i) {
            final Node node = whereClause.jjtGetChild(i);
            if (node != null) {
                final SimpleNode sn = (SimpleNode)node;
                if (sn.getNodeType() == 37) {
                    final ContentTest ct = (ContentTest)node;
                    this.contentSearchDialect = ct.getDialect();
                    return;
                }
                this.determineContentSearchDialect(sn);
            }
        }
    }

    protected CBRSearchType getCBRSearchType() {
        // Only a resolved type is cached. A NONE result is looked up again on every call.
        if (this.cbrSearchType != CBRSearchType.NONE) {
            return this.cbrSearchType;
        }
        this.cbrSearchType = CBRConfiguration.getCBRSearchType(this.objStoreCache, this.contentSearchDialect);
        return this.cbrSearchType;
    }

    private void verifySearchConfiguration() {
        final Id osId = this.objStoreCache.getObjectStoreId();
        final GCDObject objectStore = GCDHelper.getObject(osId);
        final Boolean textSearchEnabled = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
        // A missing TEXT_SEARCH_ENABLED value counts as disabled.
        final boolean isTextSearchEnabled = (textSearchEnabled != null) ? textSearchEnabled : false;
        // K2VQL is refused when text search is enabled and no Verity domain is configured.
        if (this.contentSearchDialect.equalsIgnoreCase("K2VQL") && GCDHelper.getVerityDomainConfiguration(osId) == null && isTextSearchEnabled) {
            throw new EngineRuntimeException(ExceptionCode.CBR_INVALID_SEARCH, new Object[] { "K2VQL", "IBM Content Search Services" }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
        // Lucene is refused when a Verity domain is configured and text search is disabled.
        if (this.contentSearchDialect.equalsIgnoreCase("Lucene") && GCDHelper.getVerityDomainConfiguration(osId) != null && !isTextSearchEnabled) {
            throw new EngineRuntimeException(ExceptionCode.CBR_INVALID_SEARCH, new Object[] { "Lucene", "IBM Legacy Content Search Engine" }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
    }

    private void processClassReference(final ClassReference classRef) {
        if (classRef == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_NO_FROM_CLAUSE, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
        // The FROM clause must have exactly one child, either a single class or a join tree.
        if (classRef.jjtGetNumChildren() != 1) {
            this.throwBadChildCount("FROM");
        }
        final SimpleNode n = (SimpleNode)classRef.jjtGetChild(0);
        switch (n.getNodeType()) {
            case 14: {
                this.processFromClass((FromClass)n);
                break;
            }
            case 13: {
                this.usesJoin = true;
                this.usesOuterJoin = this.checkForOuterJoin((QualifiedJoin)n);
                this.stmt.setUsesJoin(true);
                this.processQualifiedJoin((QualifiedJoin)n);
                break;
            }
            default: {
                this.throwUnexpectedNode("FROM");
                break;
            }
        }
    }

    /**
     * This walks down the chain of joins through the first child only. Any nonzero join type at
     * any level counts as an outer join.
     */
    private boolean checkForOuterJoin(QualifiedJoin node) {
        while (true) {
            final int joinType = node.getJoinType();
            if (joinType != 0) {
                return true;
            }
            // A join with no children, or whose first child is not a join, ends the walk with no
            // outer join found.
            if (node.jjtGetNumChildren() < 1) {
                return false;
            }
            final SimpleNode n = (SimpleNode)node.jjtGetChild(0);
            if (n.getNodeType() != 13) {
                return false;
            }
            node = (QualifiedJoin)n;
        }
    }

    static {
        // The percentage has a floor of 1, so the over-sized topN is never zero from this setting
        // alone.
        AdHocStatement.queryTopNPercent = ConfigValueLookup.getValueAsInt("QueryTopNPercent", 200);
        if (AdHocStatement.queryTopNPercent < 1) {
            AdHocStatement.queryTopNPercent = 1;
        }
        AdHocStatement.queryTopNDisabled = ConfigValueLookup.getValueAsBoolean("QueryTopNDisabled", false);
        AdHocStatement.doVerityPartitioningQuery = ConfigValueLookup.getValueAsBoolean("VerityPartitioningQuery", true);
        AdHocStatement.useVerityFieldForQuery = ConfigValueLookup.getValueAsBoolean("UseVerityFieldForQuery", true);
        // The fast-N settings are clamped to ±2000000000, the BigNum limit used for the row
        // budget.
        AdHocStatement.nonPagedFastN = ConfigValueLookup.getValueAsInt("com.fentanix.engine.NonPagedQueryFastN", 2001);
        if (AdHocStatement.nonPagedFastN > 2000000000) {
            AdHocStatement.nonPagedFastN = 2000000000;
        }
        else if (AdHocStatement.nonPagedFastN < -2000000000) {
            AdHocStatement.nonPagedFastN = -2000000000;
        }
        // The sliced fast-N defaults to -1, unlike the non-sliced default of 2001.
        AdHocStatement.nonPagedSlicedFastN = ConfigValueLookup.getValueAsInt("com.fentanix.engine.NonPagedQueryOverflowFastN", -1);
        if (AdHocStatement.nonPagedSlicedFastN > 2000000000) {
            AdHocStatement.nonPagedSlicedFastN = 2000000000;
        }
        else if (AdHocStatement.nonPagedSlicedFastN < -2000000000) {
            AdHocStatement.nonPagedSlicedFastN = -2000000000;
        }
        AdHocStatement.db2LongStringLowerFunc = ConfigValueLookup.getValue("com.fentanix.engine.DB2LongStringLowerFunc", "LOWER");
    }
}
