/*
 * Turns a parsed query tree into one SQL select statement. buildSQLStatement works through the
 * FROM reference, select list, WHERE clause, ORDER BY, continuation string and options in a fixed
 * order, appending each part to one shared SelectStatementEx. activeClauseType tells the append
 * helpers which clause is being built, and bind values are added in the same order as their '?'
 * markers. Each class in the query is an AdHocTableInfo held both in tableInfoList, by table
 * number, and in classMap, by lower-cased alias or class name. Expression methods hand type
 * details to one another through the lastColumn*, lastDataType and lastNodeType fields, which
 * callers read right after processing a child. Sub-queries are built by a nested instance whose
 * SQL and bindings are copied in, and content-search details gathered along the way stay in
 * protected fields for the caller.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.AbsExp;
import com.fentanix.apiimpl.query.parser.ArithExp;
import com.fentanix.apiimpl.query.parser.ArithOp;
import com.fentanix.apiimpl.query.parser.BuiltInFunction;
import com.fentanix.apiimpl.query.parser.ClassReference;
import com.fentanix.apiimpl.query.parser.CoalesceExp;
import com.fentanix.apiimpl.query.parser.ComparisonOp;
import com.fentanix.apiimpl.query.parser.ComparisonPredicate;
import com.fentanix.apiimpl.query.parser.ContentTest;
import com.fentanix.apiimpl.query.parser.CustomFunction;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.ExistenceTest;
import com.fentanix.apiimpl.query.parser.ExtendedFunction;
import com.fentanix.apiimpl.query.parser.FolderOp;
import com.fentanix.apiimpl.query.parser.FolderPredicate;
import com.fentanix.apiimpl.query.parser.FromClass;
import com.fentanix.apiimpl.query.parser.FunctionExp;
import com.fentanix.apiimpl.query.parser.GroupClause;
import com.fentanix.apiimpl.query.parser.InTest;
import com.fentanix.apiimpl.query.parser.IntersectsPredicate;
import com.fentanix.apiimpl.query.parser.LikePredicate;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.LowerExp;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.Not;
import com.fentanix.apiimpl.query.parser.NowExp;
import com.fentanix.apiimpl.query.parser.NullTest;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.Option;
import com.fentanix.apiimpl.query.parser.Options;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.OrderProperty;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertyList;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QualifiedJoin;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SatisfiesPredicate;
import com.fentanix.apiimpl.query.parser.SelectProp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.TestClass;
import com.fentanix.apiimpl.query.parser.TestObject;
import com.fentanix.apiimpl.query.parser.TimeSpanExp;
import com.fentanix.apiimpl.query.parser.UnaryMinusExp;
import com.fentanix.apiimpl.query.parser.UpperExp;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.query.parser.WithCondition;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.cbr.CBRExecutorForVerity;
import com.fentanix.engine.cbr.DateRange;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.OperandInfo;
import com.fentanix.engine.metadatacache.OperatorInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SidToGuidCache;
import com.fentanix.engine.util.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the whole state of one translation. buildSQLStatement returns at once while stmt is set,
 * and reset() clears the per-query fields so the object can build again. Fields set by the
 * constructor, such as filter, pageSize, continuable and the partition and rank override settings,
 * are not touched by reset().
 */
@SuppressWarnings("unchecked")
public class AdHocStatement extends RetrieverClassBase
{
    /** class logger */
    private static Logger logger = Logger.getLogger(
            AdHocStatement.class, SubSystem.Search);
    /**
     * Share of the page size, in percent, sent to the database as TOP N for continuable queries.
     * It is read once from configuration with a default of 200 and raised to 1 if the setting is
     * lower.
     */
    private static int queryTopNPercent;
    /**
     * When true, continuable queries get only a fetch size and no TOP N limit; see the branch in
     * buildSQLStatement.
     */
    private static boolean queryTopNDisabled;

    /**
     * Read in the static block with a default of true. It enables partition detection in
     * processWhereClause only together with a non-empty partition property and the
     * CBRSearchType.VERITY search type.
     */
    private static boolean doVerityPartitioningQuery = false;

    /** When true, the Verity partitioning field is appended to the CBR search string */
    private static boolean useVerityFieldForQuery;
    /**
     * Fast-N threshold for non-paged queries on unsliced statements, default 2001 and clamped to
     * plus or minus BigNum. Its sign selects the rule used in setNonPagedFastN.
     */
    private static int nonPagedFastN;
    /**
     * Same threshold for sliced statements or ones with a sliced sub-query. Its default of -1
     * makes setNonPagedFastN always pass the full record count.
     */
    private static int nonPagedSlicedFastN;
    /**
     * Function name used in place of LOWER for long string columns on DatabaseType.DB2. Both
     * getPropFunc and appendCaseInsensitiveString read it. The default is LOWER.
     */
    private static String db2LongStringLowerFunc;
    /**
     * Fallback element whose value is "*". getFilterForProperty returns it when neither the name
     * map nor the ordered type list gives an element. processCustomFunction also uses it.
     */
    private static final FilterElement defaultFilterElement = new FilterElement(null, null, null, "*", null);
    /**
     * Record count treated as unlimited. buildSQLStatement and processDaphneSubQuery compare
     * against or pass the same number written as a literal.
     */
    public static final int BigNum = 2000000000;
    /**
     * Fixed temp table names that createCBRTempTableName uses for database type value 2. The
     * text-search name is used only for CBRSearchType.TEXT_SEARCH.
     */
    public static final String OracleCBRTempTable = "CBRTempData";
    public static final String OracleCBRTempTableForTextSearch = "CBRTempDataTextSearch";
    // Search info

    private MetadataCacheBase        metaCache          = null;
    /**
     * Position of this object store within a merged scope. Every getScopeClassInfo and
     * getScopePropertyInfo call passes it to turn merged metadata into this store's metadata,
     * which is null where the store lacks the class or property.
     */
    private int objStoreIndex = 0;
    /**
     * Maps a lower-cased alias, or the class name when there is no alias, to its table info.
     * findTableInfo resolves qualified names through it, and processSatisfiesPredicate adds and
     * removes a temporary entry.
     */
    private HashMap<String, AdHocTableInfo> classMap = new HashMap<String, AdHocTableInfo>();
    /**
     * Operator metadata. processExpression and validateOperand use it to check the operands of
     * AND, OR, NOT, IN, IS NULL, LIKE and comparison operators.
     */
    private OperCache operCache = OperCache.getOperCache();

    // Parsing state info

    private boolean                  usesJoin           = false;

	//
	// Instance variables
	//

	private boolean nestedSelect = false; // true for a nested select (sub-query)
	private boolean hasSlicedSubquery = false; // a nested select has a correlated, sliced table
	private boolean forceCaseInsensitiveSearch = false; // force all property searches to use case insensitive search
	/**
	 * Number of leading table infos that processDaphneSubQuery copies from the outer query.
	 * Unqualified property lookups start at this index so outer tables never make a name
	 * ambiguous.
	 */
	private int numOuterNestedTables = 0;
    /**
     * Number of content search tables seen in the FROM clause. processFromClass rejects a second
     * one.
     */
    private int numSearchTables = 0;
    private int numSelectedOVPsAbstractOrAFO = 0; // count of select list OVPs with Abstract Required Class or Allows Foreign Objects = TRUE

	//
	// Needed while constructing the where clause
	//

	// while processing "where" clause, keep track of the last column correlation info
	// parser needs this stuff for type checking

	private AdHocTableInfo lastColumnTable = null; // often needed together with mergedProp
    /**
     * This store's version of lastColumnMergedProperty. It is null when the merged property is not
     * defined in this store, which makes processPropertySpec emit null in place of a column.
     */
    private PropertyInfo lastColumnProperty = null;

    /** Merged property of the column found most recently while processing a property expression */
    private PropertyInfo lastColumnMergedProperty = null;

    /** Node type for last value processed in an expression */
    private int lastNodeType = 2;

    /** Data type for last value processed in an expression; it is useful to know
     *  this when handling arithmetic expressions */
    private int lastDataType = 0;
    /**
     * Table info of the class introduced by the innermost SATISFIES predicate. While it is
     * non-null, getTabledColumn always adds table prefixes and processPropertySpec resolves names
     * through getSatisfiesPropertySpecInfo.
     */
    private AdHocTableInfo lastDependentTable = null;
    /**
     * Field name written into the appended CBR search string for each date partition test built in
     * processingNodesForContentPartitioning.
     */
    private String verityPartitionFieldName = "cemp_partition_date";
    /**
     * Counts CONTAINS and FREETEXT tests; processContentTest allows only one per query.
     */
    private int                      numContainsOrFreetext = 0;
    /**
     * Cached result of getCBRSearchType. NONE means not yet computed, so a lookup that itself
     * returns NONE is repeated on every call.
     */
    private CBRSearchType cbrSearchType = CBRSearchType.NONE;

    /** The statement being produced */
    protected SelectStatementEx stmt = null;
	protected DaphneQuery rootNode = null;				// the parse tree
	protected String searchString = null;  				// the orginal query string
    /**
     * When true, ORDER BY receives each table's Id column, the continue clause is parsed, and
     * buildSQLStatement may send a TOP N based on the page size.
     */
    protected boolean continuable = false;
    /**
     * Page size used to derive topNPassedToDB for continuable queries. A sub-query inherits it.
     */
    protected int pageSize = 0;
    protected boolean multipleOSQuery = false;  // true for a query on multiple OSes
    /**
     * Value of the timelimit option; stays -1 when the option is absent.
     */
    protected int sqlTimeOut = -1;
    /**
     * Records returned by earlier pages, parsed from the continuation string. It is set before
     * buildSQLStatement subtracts it from topN.
     */
    protected int recsAlreadyReturned = 0;
    /**
     * TOP N actually sent to the database; 0 when only a fetch size or nothing was set.
     */
    protected int topNPassedToDB = 0;
    protected Object[] lastDistinctVals = null; // distinct values of fieldValues.
    /**
     * Set when an INSUBFOLDER test is built, either in this statement or in a nested sub-query.
     */
    protected boolean useOracleOptimization = false;

    /** List of classes referenced in the query ("tableInfos"), indexed by table number */
    protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();
    /**
     * Collects ORDER BY columns, directions, select column indexes, table infos and coalesce
     * values. processContinueClause reads them to decode the continuation values and rebuild the
     * resume predicate.
     */
    protected OrderByPropertyInfo orderByInfo = new OrderByPropertyInfo();


    /**
     * Table whose properties are returned as engine objects. It is -1 until the first selection,
     * and every later selection must use the same table.
     */
    protected int selectedTableNum = -1;
	
	protected int noTableCnt = 0;	// number of tables representing no real data
	protected boolean usesOuterJoin = false;	// indicates whether an outer join was found
    /**
     * Set when a property has no column in this store and ' null' was emitted. An OR term
     * containing such a property is dropped. If the flag is still set after the WHERE clause,
     * buildSQLStatement stops before ORDER BY.
     */
    protected boolean foundUndefinedProperty = false;
	protected boolean hasSelectedCustomFunctions = false;	// indicates whether a custom function was selected
    /**
     * Caller's property filter. It feeds filterElementMap, orderedFilterTypes and each retriever's
     * prepareForSearch, and is registered with the call context.
     */
    protected PropertyFilter filter = null;



    /**
     * Maps every lower-cased property name listed in an include element to that element. The
     * constructor builds it by splitting element values on spaces and tabs.
     */
    protected HashMap<String, FilterElement> filterElementMap = null;
    protected FilterElement[] orderedFilterTypes = null;
    /**
     * Records still to return in this call: topN minus recsAlreadyReturned, capped at the
     * remaining page size.
     */
    protected int maxRecsToReturn = 0;
    /**
     * True when the page-size cap did not apply, meaning this call can return everything still
     * requested.
     */
    protected boolean onLastPage = false;
    protected String continueFrom = null;

    /** The AdHocTableInfo object for the Content class; may be a joined or linked content class */
    protected AdHocTableInfo contentTable = null;
    /**
     * CBR engine query, created lazily by getCBRQuery and configured with counters from the
     * continuation string.
     */
    protected CBREngineQuery cbrQuery = null;
    /**
     * Set by processOrderClause when a continuable single-store content search is ordered by
     * seqnum rather than by property columns.
     */
    protected boolean cbrContinuable = false;
    /**
     * Text of the CONTAINS or FREETEXT test. It stays null when no content test was recorded,
     * which also turns off Rank removal in processOrderClause.
     */
    protected String contentSearchString = null;
    /**
     * Value of the fulltextrowlimit option; 0 when the option is absent.
     */
    protected int contentFullTextRowLimit = 0;
    /**
     * True when Rank is among the ORDER BY properties.
     */
    protected boolean orderByScore = false;
    /**
     * scoreSummaryNeeded sets these three flags when the select list holds the matching property
     * of a content search class.
     */
    protected boolean returnSummary = false;
    protected boolean returnScore = false;
    protected boolean returnHighlightOffsets = false;

    // Content search state. Values are set in processContentTest:

    protected String                 contentSearchDialect = null;

    /**
     * Search string appended to the CBR search string. This field stays null unless
     * date partitioning nodes were processed.
     */
    protected String appendedCBRSearchStr = null;
    /**
     * Required class of the table the content test searches, recorded by processContentTest
     * together with the property name and the FREETEXT flag.
     */
    protected ClassInfo contentRequiredClass = null;
    protected String contentPropName = null;
    protected boolean contentIsFreeText = false;

    /**
     * Date range built from the start and end dates of the partitioning nodes; null when
     * no date range was detected.
     */
    protected DateRange partitioningRange = null;

    /**
     * Symbolic name of the string partitioning property detected in the query.
     */
    protected String partitionPropertyName = null;

    /**
     * Value of the string partitioning property detected in the query.
     */
    protected String stringPartitionPropertyValue = null;
    /**
     * True when the store's rank override value is 2 or a merged scope requires an override. ORDER
     * BY Rank entries are then dropped, and DISTINCT Rank is rejected.
     */
    protected boolean rankOverrideRequired = false;

    protected boolean orderByRankRemoved = false;  // true if an <order by Rank> is removed from the original search due to the override

    // Indicates when deferred Content Based Retrieval is done. -2 = not specified,
    // -1 = database first, 0 = content first, 1 = use dynamic threshold.

    protected int                    sqlCBROpt                = -2;
    /**
     * Threshold given with the CBR_DYNAMIC_THRESHOLD option; otherwise -1.
     */
    protected int sqlCBRDynamicThreshold = -1;
    /**
     * Set when a WHERE clause property belongs to the content table, including one found inside a
     * sub-query.
     */
    protected boolean hasContentPropertyConditions = false;
    /**
     * Set when a nested join on the left side already produced a content table before the outer
     * join was processed.
     */
    protected boolean hasEmbeddedContentJoin = false;
	
	// When cbrDBFirst is set, the indexation_id of the joined table is added to the select list.
	protected boolean cbrDBFirst = false;
    /**
     * Table number, table name and class of the DB-first CBR join table. processSelectList
     * resolves the number and class from cbrJoinedTable, and cbrIndexationIdCol holds the select
     * column of its indexation_id.
     */
    protected int cbrJoinedTableNum = -1;
    protected String cbrJoinedTable = null;
    protected String cbrJoinedClassName = null;
    protected int cbrIndexationIdCol = -1;
    protected boolean continuedCBRDBFirst = false; // the query is a continued CBR query and the engine just performed the DB search
    protected int cbrHitRatio  = -1; // the hit ratio.
    /**
     * Set when Rank is selected in a DISTINCT query with no rank override.
     */
    protected boolean selectedDistinctRank = false;
    protected boolean mergedScopeRankOverrideRequired = false;
    /**
     * Value of the COUNT_LIMIT option; otherwise -1.
     */
    protected int sqlCountLimit = -1;
    protected String resultCountContinuation = null; //Used to store the continue Count string.
    /**
     * Bit flags for expFlags. The code passes the literal values: 1 is ExpInCompare, 2
     * ExpMultCard, 4 ExpAnyCard, 8 ExpLongString, 16 ExpNeedsCast, 32 ExpListIntersection and 64
     * ExpIsNullTest. validateOperand tests 2, 4 and 8, processExpression forwards 1 and 16 to
     * processLiteral, and appendPropertyToStmt tests 32 and 64.
     */
    private static final int ExpInCompare = 1;
    private static final int ExpMultCard = 2;
    private static final int ExpAnyCard = 4;
    private static final int ExpLongString = 8;
    private static final int ExpNeedsCast = 16;
    private static final int ExpListIntersection = 32;
    private static final int ExpIsNullTest = 64;

    @Override
    protected void reset() {
        // The base class is reset first. After that, every per-query collection is replaced rather
        // than cleared, so a reference a caller still holds keeps the old contents.
        super.reset();
        // A null stmt re-enables buildSQLStatement, which returns at once while a statement
        // exists.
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

    /**
     * Stores the call settings. For a top-level query it also reads store-wide search settings and
     * indexes the property filter. Sub-queries skip that block; processDaphneSubQuery copies the
     * filter maps and the case setting into them instead.
     */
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
        if (!isSubQuery) {
            // Store settings are read only here, for the top-level statement, so nested statements
            // keep the field defaults unless processDaphneSubQuery copies values in.
            final GCDObject objectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
            // Name of the store's partition property. processWhereClause uses it only when it is
            // non-empty.
            this.partitionPropertyName = objectStore.getStringValue(GCDAttributeId.VERITY_PARTITION_PROPERTY, 0);
            final boolean fcisValue = objectStore.getBooleanValue(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, 0, false);
            // Case-insensitive search is forced only when the store itself compares
            // case-sensitively. The flag then wraps string columns and string literals in LOWER.
            if (fcisValue && objStoreCache.isCaseSensitive()) {
                this.forceCaseInsensitiveSearch = true;
            }
            final int rankOverride = objectStore.getIntegerValue(GCDAttributeId.CBR_RANK_OVERRIDE, 0, 0);
            // A rank override value of 2, or a merged-scope requirement, makes processOrderClause
            // drop ORDER BY Rank entries.
            if (rankOverride == 2 || mergedScopeRankOverrideRequired) {
                this.rankOverrideRequired = true;
            }
            // The filter is registered with the call's execution values even when it is null.
            CallState.getCallContext().getExecutionValues().setDuplicateObjectFilter(filter);
            if (filter != null) {
                final FilterElement[] elems = filter.getIncludeProperties();
                if (elems != null) {
                    this.filterElementMap = new HashMap<String, FilterElement>(elems.length);
                    for (int i = 0; i < elems.length; ++i) {
                        // One element value may list several names. For example "DateCreated
                        // Creator" maps both lower-cased names to the same element. A later
                        // element overwrites an earlier one that lists the same name.
                        final String[] propNames = elems[i].getValue().split("[ \t]");
                        for (int j = 0; j < propNames.length; ++j) {
                            this.filterElementMap.put(propNames[j].toLowerCase(), elems[i]);
                        }
                    }
                }
                // The include types are ordered once here so getFilterForProperty can pass the
                // same array for every property.
                this.orderedFilterTypes = getOrderedFilterTypes(filter.getIncludeTypes());
            }
        }
    }

    /**
     * Builds the whole statement once; a second call while stmt is set does nothing. topN is the
     * overall record limit and remainingPageSize is the room left on this page. Both feed
     * maxRecsToReturn, the TOP N and the fetch size chosen at the end.
     */
    public void buildSQLStatement(final DaphneQuery rootNode, final String continueFrom, final int topN, final int remainingPageSize) {
        if (this.stmt != null) {
            return;
        }
        this.rootNode = rootNode;
        this.continueFrom = continueFrom;
        // Selections are collected into a new list, so any from an earlier build are discarded.
        this.selectionList = new ArrayList();
        final int numChildren = rootNode.jjtGetNumChildren();
        PropertyList propList = null;
        ClassReference classRef = null;
        WhereClause whereClause = null;
        GroupClause groupClause = null;
        OrderClause orderClause = null;
        Options options = null;
        // Sorts the root's children by type. A later child of the same type replaces an earlier
        // one, and any type not listed is rejected.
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
        // The statement is created only after the children are sorted, so every process method
        // below appends to this one object.
        this.stmt = new SelectStatementEx(this.dbContext);
        this.stmt.setAdhoc(true);
        // DISTINCT is silently dropped in a sub-query because the outer IN or EXISTS ignores
        // duplicates. Across multiple stores it is rejected.
        if (rootNode.isQueryDistinct()) {
            if (this.nestedSelect) {
                rootNode.setQueryDistinct(false);
            }
            else if (this.multipleOSQuery) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_DISTINCT_MERGE, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
            }
        }
        // The dialect is found before the FROM clause is processed. getCBRSearchType, and through
        // it the temp table name for a content search class, depends on it.
        this.determineContentSearchDialect(whereClause);
        if (this.contentSearchDialect != null) {
            this.verifySearchConfiguration();
        }
        // activeClauseType is 0 while the FROM clause is built, 3 for the select list, 1 for WHERE
        // and 2 for ORDER BY. appendActiveClause, addStmtComponent, the content join test and
        // alias lookups all depend on it.
        this.stmt.activeClauseType = 0;
        this.processClassReference(classRef);
        this.stmt.activeClauseType = 3;
        // The select list must come before WHERE and ORDER BY. It records the selections that
        // ORDER BY requires and alias lookups search, and it resolves cbrJoinedTableNum.
        this.processSelectList(propList);
        // Score, summary and highlight flags are taken from the explicit selections only, before
        // any hidden columns are added.
        this.scoreSummaryNeeded(this.selectionList);
        // Cleared here so that only undefined properties met in the WHERE clause count.
        this.foundUndefinedProperty = false;
        this.stmt.activeClauseType = 1;
        this.processWhereClause(whereClause);
        // A flag still set, for example when every OR term was dropped or an AND term was
        // undefined, ends the build without ORDER BY, continuation or limits.
        if (this.foundUndefinedProperty) {
            return;
        }
        this.stmt.activeClauseType = 2;
        // Binding counts are taken before and after ORDER BY. The continue clause adds WHERE
        // bindings after ORDER BY has added its own, so the counts are needed to move them back
        // into SQL order.
        final int whereClauseBindingSize = this.stmt.getInBindingSize();
        this.processOrderClause(orderClause);
        final int orderByBindingSize = this.stmt.getInBindingSize();
        this.stmt.activeClauseType = 1;
        this.processContinueClause();
        // The reorder happens only when both ORDER BY and the continue clause added bindings.
        // Example: 3 WHERE bindings, ORDER BY raising the count to 5 and continuation to 8 becomes
        // WHERE(3), continuation(3), ORDER BY(2).
        if (orderByBindingSize > whereClauseBindingSize && this.stmt.getInBindingSize() > orderByBindingSize) {
            this.reOrderBindValues(whereClauseBindingSize, orderByBindingSize);
        }
        this.stmt.activeClauseType = -1;
        // Options run last. They only set fields, so they add no SQL.
        this.processOptions(options);
        if (this.getWriteLock) {
            this.stmt.setUseUpdateLock(true);
        }
        // Example: topN 500 with 0 already returned and remainingPageSize 100 gives
        // maxRecsToReturn 100 and onLastPage false. With topN 80, it stays 80 and onLastPage stays
        // true.
        this.onLastPage = true;
        this.maxRecsToReturn = topN - this.recsAlreadyReturned;
        if (this.maxRecsToReturn > remainingPageSize) {
            this.onLastPage = false;
            this.maxRecsToReturn = remainingPageSize;
        }
        // Only top-level, non-continuable queries get the non-paged fast N hint. Sliced
        // statements, or those with a sliced sub-query, use the separate threshold.
        if (!this.continuable && !this.nestedSelect) {
            if (!this.stmt.isSliced() && !this.hasSlicedSubquery) {
                setNonPagedFastN(this.stmt, this.maxRecsToReturn, AdHocStatement.nonPagedFastN);
            }
            else {
                setNonPagedFastN(this.stmt, this.maxRecsToReturn, AdHocStatement.nonPagedSlicedFastN);
            }
        }
        this.topNPassedToDB = 0;
        // A value below BigNum means a real limit exists. An unlimited query gets neither TOP N
        // nor fetch size here.
        if (this.maxRecsToReturn < 2000000000) {
            // With security checks off and no write lock, each fetched row is returned, so the
            // exact count can be sent as TOP N.
            if (CallState.getCallContext().isSecurityCheckingDisabled() && !this.getWriteLock) {
                this.stmt.setTopN(this.maxRecsToReturn);
            }
            else if (!this.continuable || AdHocStatement.queryTopNDisabled || this.dbContext.getDBType() == DatabaseType.ORACLE && this.usesJoin) {
                if (this.dbContext.getDBType() == DatabaseType.ORACLE) {
                    this.stmt.setFetchSize((this.maxRecsToReturn < 10) ? 10 : ((this.maxRecsToReturn > 50) ? 60 : (this.maxRecsToReturn * 6 / 5)));
                }
                else {
                    this.stmt.setFetchSize((this.maxRecsToReturn < 50) ? 60 : (this.maxRecsToReturn * 6 / 5));
                }
            }
            else {
                // Continuable queries over-fetch with TOP N: twice the page size for DB-first CBR,
                // otherwise pageSize times queryTopNPercent over 100, never below 100. A page of
                // 50 at 200 percent gives 100, and a page of 20 gives 40, raised to 100.
                if (this.cbrDBFirst) {
                    this.topNPassedToDB = this.pageSize * 2;
                }
                else {
                    this.topNPassedToDB = this.pageSize * AdHocStatement.queryTopNPercent / 100;
                }
                if (this.topNPassedToDB < 100) {
                    this.topNPassedToDB = 100;
                }
                this.stmt.setTopN(this.topNPassedToDB);
            }
        }
        // A positive call-level override replaces any fast N hint set above.
        if (CallState.getCallContext().getDbQueryOverrideFastNHint() > 0) {
            this.stmt.setFastNHint(CallState.getCallContext().getDbQueryOverrideFastNHint());
        }
    }

    // Moves the bindings added by the continue clause ahead of the ORDER BY bindings.
    private void reOrderBindValues(final int whereClauseBindingSize, final int orderByBindingSize) {
        // Copies the continuation bindings first, then the ORDER BY ones. It then truncates to the
        // WHERE bindings and appends both groups, so their order matches the SQL, where the
        // continuation predicate sits in WHERE before the ORDER BY text.
        final int totalBindings = this.stmt.getInBindingSize() - whereClauseBindingSize;
        final ArrayList<Object> bindValues = new ArrayList<Object>(totalBindings);
        for (int i = orderByBindingSize; i < this.stmt.getInBindingSize(); ++i) {
            bindValues.add(this.stmt.getInBinding(i));
        }
        for (int i = whereClauseBindingSize; i < orderByBindingSize; ++i) {
            bindValues.add(this.stmt.getInBinding(i));
        }
        this.stmt.truncateInBindingToSize(whereClauseBindingSize);
        for (int i = 0; i < totalBindings; ++i) {
            this.stmt.addWhereInBinding(bindValues.get(i));
        }
    }

    /**
     * Lets a caller replace the TOP N after the build; stmt must already exist.
     */
    protected void setTopNPassedToDB(final int topNPassedToDB) {
        this.topNPassedToDB = topNPassedToDB;
        this.stmt.setTopN(topNPassedToDB);
    }

    /**
     * Depth-first search of the WHERE tree for the first content test, whose dialect is kept. Once
     * the field is set, every later recursive call returns at once.
     */
    private void determineContentSearchDialect(final SimpleNode whereClause) {
        if (whereClause == null) {
            return;
        }
        if (this.contentSearchDialect != null) {
            return;
        }
        // The loop header caches the child count in children, so the tree is expected not to
        // change during the walk.
        for (int children = whereClause.jjtGetNumChildren(), i = 0; i < children; ++i) {
            final Node node = whereClause.jjtGetChild(i);
            if (node != null) {
                final SimpleNode sn = (SimpleNode)node;
                if (sn.getNodeType() == QueryParserTreeConstants.JJTCONTENTTEST) {
                    final ContentTest ct = (ContentTest)node;
                    this.contentSearchDialect = ct.getDialect();
                    return;
                }
                this.determineContentSearchDialect(sn);
            }
        }
    }

    /**
     * Caches the configured search type for this store and dialect. contentSearchDialect should be
     * set first so a dialect-specific type can be returned.
     */
    protected CBRSearchType getCBRSearchType() {
        if (this.cbrSearchType != CBRSearchType.NONE) {
            return this.cbrSearchType;
        }
        this.cbrSearchType = CBRConfiguration.getCBRSearchType(this.objStoreCache, this.contentSearchDialect);
        return this.cbrSearchType;
    }

    private void verifySearchConfiguration() {
        // Rejects a dialect that does not match the configured search engine. The first dialect is
        // refused when text search is enabled and no domain configuration exists; the second is
        // refused when a domain configuration exists and text search is off.
        final Id osId = this.objStoreCache.getObjectStoreId();
        final GCDObject objectStore = GCDHelper.getObject(osId);
        final Boolean textSearchEnabled = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
        // A missing text search setting counts as disabled.
        final boolean isTextSearchEnabled = (textSearchEnabled != null) ? textSearchEnabled : false;
        if (this.contentSearchDialect.equalsIgnoreCase("K2VQL") && GCDHelper.getVerityDomainConfiguration(osId) == null && isTextSearchEnabled) {
            throw new EngineRuntimeException(ExceptionCode.CBR_INVALID_SEARCH, new Object[] { "K2VQL", "IBM Content Search Services" }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
        if (this.contentSearchDialect.equalsIgnoreCase("Lucene") && GCDHelper.getVerityDomainConfiguration(osId) != null && !isTextSearchEnabled) {
            throw new EngineRuntimeException(ExceptionCode.CBR_INVALID_SEARCH, new Object[] { "Lucene", "IBM Legacy Content Search Engine" }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
    }

    private void processClassReference(final ClassReference classRef) {
        // The FROM clause is required and must have exactly one child: a single class or a chain
        // of joins.
        if (classRef == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_NO_FROM_CLAUSE, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, this.getAdditionalContext());
        }
        if (classRef.jjtGetNumChildren() != 1) {
            this.throwBadChildCount("FROM");
        }
        final SimpleNode n = (SimpleNode)classRef.jjtGetChild(0);
        switch (n.getNodeType()) {
            case QueryParserTreeConstants.JJTFROMCLASS: {
                this.processFromClass((FromClass)n);
                break;
            }
            case QueryParserTreeConstants.JJTQUALIFIEDJOIN: {
                // Outer joins are detected before any class is added, because processFromClass
                // reads usesOuterJoin to choose the derived-table form for every class in the
                // join.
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
     * Walks the chain of nested joins through child 0 and returns true at the first non-zero join
     * type; type 0 is the inner join in processQualifiedJoin. processQualifiedJoin expects a
     * nested join only in child 0, so this visits every join node.
     */
    private boolean checkForOuterJoin(QualifiedJoin node) {
        while (true) {
            final int joinType = node.getJoinType();
            if (joinType != 0) {
                return true;
            }
            if (node.jjtGetNumChildren() < 1) {
                return false;
            }
            final SimpleNode n = (SimpleNode)node.jjtGetChild(0);
            if (n.getNodeType() != QueryParserTreeConstants.JJTQUALIFIEDJOIN) {
                return false;
            }
            node = (QualifiedJoin)n;
        }
    }

    static {
        // Configuration is read once when the class loads, and values are clamped so later
        // arithmetic stays in range. For example, a QueryTopNPercent of 0 becomes 1.
        AdHocStatement.queryTopNPercent = ConfigValueLookup.getValueAsInt("QueryTopNPercent", 200);
        if (AdHocStatement.queryTopNPercent < 1) {
            AdHocStatement.queryTopNPercent = 1;
        }
        AdHocStatement.queryTopNDisabled = ConfigValueLookup.getValueAsBoolean("QueryTopNDisabled", false);
        AdHocStatement.doVerityPartitioningQuery = ConfigValueLookup.getValueAsBoolean("VerityPartitioningQuery", true);
        AdHocStatement.useVerityFieldForQuery = ConfigValueLookup.getValueAsBoolean("UseVerityFieldForQuery", true);
        // Clamped to plus or minus BigNum, so negating it in setNonPagedFastN cannot overflow.
        AdHocStatement.nonPagedFastN = ConfigValueLookup.getValueAsInt("com.fentanix.engine.NonPagedQueryFastN", 2001);
        if (AdHocStatement.nonPagedFastN > 2000000000) {
            AdHocStatement.nonPagedFastN = 2000000000;
        }
        else if (AdHocStatement.nonPagedFastN < -2000000000) {
            AdHocStatement.nonPagedFastN = -2000000000;
        }
        // Sliced variant with the same clamping; its default of -1 means always hint the full
        // record count.
        AdHocStatement.nonPagedSlicedFastN = ConfigValueLookup.getValueAsInt("com.fentanix.engine.NonPagedQueryOverflowFastN", -1);
        if (AdHocStatement.nonPagedSlicedFastN > 2000000000) {
            AdHocStatement.nonPagedSlicedFastN = 2000000000;
        }
        else if (AdHocStatement.nonPagedSlicedFastN < -2000000000) {
            AdHocStatement.nonPagedSlicedFastN = -2000000000;
        }
        AdHocStatement.db2LongStringLowerFunc = ConfigValueLookup.getValue("com.fentanix.engine.DB2LongStringLowerFunc", "LOWER");
    }

	/**
	 * Emits "left JOIN right ON condition" into the FROM clause, recursing into a nested join on
	 * the left first. It then sets the optional-inclusion and inner-join flags that content search
	 * checks and continuation ordering read later.
	 */
	private void processQualifiedJoin(QualifiedJoin node)
	{
		// gather parameters
		if (node.jjtGetNumChildren() != 3)
			throwBadChildCount("JOIN");
	    
	    // Set when either side's class does not exist in this store; such a table is a dummy that
	    // matches no records.
	    boolean useNullJoin = false;

	    // process the first child
	    AdHocTableInfo firstTable = null;
	    SimpleNode n = (SimpleNode) node.jjtGetChild(0);
	    switch (n.getNodeType())
	    {
	    // A nested join on the left is emitted first. If it produced a content table, the join is
	    // marked as embedded.
	    case QueryParserTreeConstants.JJTQUALIFIEDJOIN:
	    	processQualifiedJoin((QualifiedJoin)n);
	    	if (contentTable != null)
	    	{
	    		hasEmbeddedContentJoin = true;
	    	}
	    	break;
	    	
	    case QueryParserTreeConstants.JJTFROMCLASS:
			firstTable = processFromClass((FromClass)n);
			if (firstTable.requiredClass == null)
				useNullJoin = true;
	    	break;
	    	
	    default:
	    	throwUnexpectedNode("JOIN");
	    }
	    
		// get join type
		String joinStr;
		// Types 5 to 7 share their low two bits with 1 to 3 (for example 6 and 2 both have bit 2),
		// so the RIGHT, LEFT and inner tests below treat them alike.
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
			
	    // The left side's SQL is already in the FROM clause, so the join keyword is appended
	    // directly after it.
	    stmt.appendFromClause(joinStr);
	    
	    // process the second child
		AdHocTableInfo secondTable = processFromClass((FromClass)(node.jjtGetChild(1)));

		if (secondTable.requiredClass == null)
			useNullJoin = true;
		
	    // The ON condition is processed while activeClauseType is 0. Its SQL therefore lands in
	    // the FROM clause, and processComparisonPredicate applies its content join checks.
	    stmt.appendFromClause(" ON");
	    
	    // When a class is missing, the FROM text ending in " ON" is saved with " 1 = 0" appended.
	    // The predicate is still processed for validation and content links, and then the saved
	    // text replaces whatever it appended.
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
	    	// For LEFT or FULL joins (bit 1) the newest table, the right side, may have no match.
	    	// The RIGHT or FULL step above (bit 2) instead marks the earlier tables of this query,
	    	// from numOuterNestedTables on, leaving copied outer tables alone.
	    	AdHocTableInfo ahti = getTableInfo(tableInfoList.size()-1);
	    	ahti.optionallyIncluded = true;
	    }

	    // joinedContentTable was linked while the ON predicate was processed. A content table
	    // whose document table may be missing is rejected on either side.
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
	    	// Only join type 0 marks both sides as inner-joined. processContentTest and partition
	    	// detection require this for the content table. The left side is null when it was a
	    	// nested join.
	    	if (firstTable != null)
	    		firstTable.includedViaInnerJoin = true;
	    	secondTable.includedViaInnerJoin = true;
	    }
	}

	private AdHocTableInfo processFromClass(FromClass fromClass)
	{
		// Each WITH condition may appear at most once per class. Unset values default to including
		// subclasses and to an access requirement of 0.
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
		
		// The class is resolved and registered before any SQL is written, so the table number used
		// in the T<n> alias is known.
		AdHocTableInfo ahti = addFromClass(fromClass.getClassId(), fromClass.getClassAlias(),
				null, withExcludeSubclasses == null ? false : withExcludeSubclasses.booleanValue(), allAccessRequired == null ? 0 : allAccessRequired.intValue());
		
		// A class missing from this store is replaced by the DDState table under the same alias,
		// so the FROM clause stays valid. noTableCnt lets processDaphneSubQuery see that a
		// sub-query has no real table.
		if (ahti.requiredClass == null)
		{
			// we add a dummy table to get a NULL cursor
			noTableCnt++;
			stmt.appendFromClause(stmt.getQualifiedDBObjectName("DDState") + " T" + ahti.tableNum);
		}
		else
		{
			// Content search classes, subclasses included, read from a per-query temp table. A
			// second one in the same query is rejected.
			if (objStoreCache.isKindOf(ahti.mergedClass, Constants.Class_ContentSearch))
			{
				// The temp name depends on the search type, which comes from the dialect that
				// buildSQLStatement found earlier.
				ahti.contentTableName = createCBRTempTableName(dbContext, getCBRSearchType());
				
				if (numSearchTables > 0)
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MORE_THAN_ONE_CONTENT_TABLE, null,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
				numSearchTables++;
				contentTable = ahti;
				stmt.appendFromClause(ahti.contentTableName + " T" + ahti.tableNum);				
			}
			else
			{
		    	// Ordinary classes read their own table, with the class filter, home_id and
		    	// recovery conditions placed according to the join kind.
		    	ClassInfo ci = ahti.requiredClass;
				String qualifiedTableName = dbContext.getQualifiedTableName(ci);
                
				Id objectStoreId = stmt.getDBContext().getObjectStoreId();
                String recoveryItemIdWhereClause = "";
                // When the call hides recoverable objects, rows carrying a recovery item are
                // excluded, but only for classes that support marking for deletion.
                boolean hideRecoverableObjects = CallState.getCallContext().hideRecoverableObjects(objectStoreId);
                if (ci.supportsIsMarkedForDeletion() && (hideRecoverableObjects))
                {
                 recoveryItemIdWhereClause = "recovery_item_id IS NULL";
                }
                
				// Under an outer join, a WHERE filter on this table would remove the null-extended
				// rows. The filters therefore go into a derived-table text that addOuterJoinClause
				// registers under the same alias.
				if (usesOuterJoin)
				{
					// A null fragment means no class filter is needed; only the home_id and
					// recovery conditions remain.
					String fromFragment = appendInClass(ci, stmt, null, ahti.includeSubClasses);
					String alias = " T" + ahti.tableNum;
					
					// hide recovered rows if requested
                    recoveryItemIdWhereClause = recoveryItemIdWhereClause.equals("") ? "" : " AND " + recoveryItemIdWhereClause;
					// Example of the derived form: "(SELECT * FROM tbl WHERE (frag OR
					// object_class_id IS NULL) AND home_id IS NULL AND recovery_item_id IS NULL)
					// T1". The recovery part, prefixed with " AND ", is empty when not required.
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
					// Inner joins and single classes put the class filter, the home_id test and
					// the recovery test into WHERE, qualified with the T<n> alias.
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
				
				// Building engine objects needs each table's epoch_id column; sub-queries never
				// add it.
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
		// tableNum stays -1 until the class is resolved and checked, and is assigned only at the
		// end, after the table is appended.
		AdHocTableInfo ahti = new AdHocTableInfo();
		ahti.tableNum = -1;
		ahti.mergedClass = getMergedClassInfo(classNameOrId);
		// Null when the merged class does not exist in this store. Callers then emit a dummy
		// table.
		ahti.requiredClass = ahti.mergedClass.getScopeClassInfo(objStoreIndex);
		
		// Non-searchable classes are rejected even when the class exists in this store.
		if (!ahti.mergedClass.isSearchable())
		{
			// cannot select on non-searchable class
			throw new EngineRuntimeException(ExceptionCode.E_CLASS_NOT_SEARCHABLE,
					ahti.mergedClass.getSymbolicClassName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		
		// The alias, or otherwise the class name, is registered lower-cased in classMap. A
		// repeated name replaces the earlier entry, while both tables stay in tableInfoList.
		ahti.aliasClassName = aliasName;
		ahti.includeSubClasses = !withExcludeSubclasses;
		ahti.contentTableName = contentTableName;
		ahti.allAccessRequired = allAccessRequired;

		// register the alias or class name
		if (aliasName != null && aliasName.length() > 0)
			classMap.put(aliasName.toLowerCase(), ahti);
		else // no alias, so use classNameOrId
			classMap.put(classNameOrId.toLowerCase(), ahti);
		
		// A missing class still gets a plain retriever, so selection and augmentation code can
		// treat every table alike.
		if (ahti.requiredClass == null)
		{
			// cannot retrieve from correct retriever class if null
			ahti.retriever = new IndependentClassRetriever();
		}
		else
		{
			// A null retriever means no way to fill selected properties for this class, so the
			// query is rejected.
			ahti.retriever = IndependentClassRetriever.getInstance(objStoreCache, ahti.requiredClass, getInternalValues, false);

			if (ahti.retriever == null)
				// cannot determine how to populate selected properties
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_IMPLEMENTED, null,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		
		// Each table starts with its own empty selection list, prepared with the caller's filter.
		ahti.retriever.selectionList = new ArrayList<SelectedProperty>();
		ahti.retriever.prepareForSearch(filter);

		// The table number is the list position. It names the T<n> alias and indexes tableInfoList
		// everywhere.
		ahti.tableNum = tableInfoList.size();
		tableInfoList.add(ahti);
		return ahti;
	}
	
	/**
	 * Database type value 2 uses a fixed, schema-qualified table per search type. Other types get
	 * a generated name, prefixed for values 1 and 3, followed by two hex hash codes of newly
	 * created ids.
	 */
	private static String createCBRTempTableName(DBContext dbContext, CBRSearchType type) 
	{
		String tableName;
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
			// The two hex hash codes form the varying part of the name; for type 1 the result
			// looks like "##TMP" followed by two hex strings.
			tblNameBuf.append(Integer.toHexString(Id.createId().hashCode()));
			tblNameBuf.append(Integer.toHexString(Id.createId().hashCode()));
			
			tableName = tblNameBuf.toString();
		}
		return tableName;
	}

	private void processSelectList(PropertyList propList)
	{
		// Every child must be a SelectProp whose first child is a property expression holding
		// either a property spec or a function.
		int numChildren = propList.jjtGetNumChildren();
		for (int i=0; i < numChildren; i++)
		{
			Node n = propList.jjtGetChild(i);
			if (!(n instanceof SelectProp))
				throwUnexpectedNode("SELECT LIST");
			SelectProp selectProp = (SelectProp)n;
			
			// In the select list only property specs and custom functions are accepted. Built-in
			// and extended functions are rejected with their source location.
			Node child = selectProp.jjtGetChild(0);
			switch (child.getNodeType())
			{
			case QueryParserTreeConstants.JJTPROPERTYEXP:
				Node propExpChild = child.jjtGetChild(0);
				switch (propExpChild.getNodeType())
				{
				case QueryParserTreeConstants.JJTPROPERTYSPEC:
					processSelectPropertySpec(selectProp, (PropertySpec)propExpChild, false);
					break;

				case QueryParserTreeConstants.JJTFUNCTIONEXP:
					Node functionExpChild = propExpChild.jjtGetChild(0);
					switch (functionExpChild.getNodeType())
					{
					case QueryParserTreeConstants.JJTCUSTOMFUNCTION:
						processCustomFunction(selectProp, (CustomFunction)functionExpChild);
						break;
						
					case QueryParserTreeConstants.JJTBUILTINFUNCTION:
						throwUnexpectedNode("SELECT PROPERTY BUILTINFUNCTION at " + getErrorLocation((SimpleNode)functionExpChild));

					case QueryParserTreeConstants.JJTEXTENDEDFUNCTION:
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
            // For DB-first CBR, cbrJoinedTable must name a registered class or alias;
            // findTableInfo throws otherwise.
            if (cbrDBFirst)
            {
                AdHocTableInfo ahti = findTableInfo(cbrJoinedTable.toLowerCase(), false);
                cbrJoinedTableNum = ahti.tableNum;
                cbrJoinedClassName = ahti.mergedClass.getSymbolicClassName();
            }
            // Only the first selection is checked: engine objects cannot be built from a content
            // search class.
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
			// Augmentation runs after all explicit selections. Only the properties a retriever
			// adds, from origSize on, are marked hidden and copied to the statement's selection
			// list.
			AdHocTableInfo ahti = getTableInfo(tableNum);
			if (ahti.requiredClass != null && !ahti.isContentTable())
			{
				int origSize = ahti.retriever.numSelectedProperties();
				// Content search tables and missing classes are skipped, because they have no
				// retriever columns to add.
				ahti.retriever.augmentScalarProperties(stmt, ahti.requiredClass, ahti.tableNum, ahti.includeSubClasses, ahti.nameToPropIndexMap, filter);
                
                if (cbrDBFirst && (tableNum == cbrJoinedTableNum))
                {
                    // For DB-first CBR the joined table's indexation_id is selected, and its
                    // column index is kept for the caller.
                    cbrIndexationIdCol = stmt.addToSelectList(tableNum, "indexation_id");
                }

				// adjust returnToClient flag of augmented properties
				// and add them to the class's list
				for (int i = origSize; i < ahti.retriever.numSelectedProperties(); i++)
				{
					// Added properties are needed only to build results, so they are never
					// returned to the client.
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
		// CustomFunctionProcessor parses the function. Its name, data type and cardinality then
		// make a fabricated property selected against table 0 with the default filter element.
		CustomFunctionProcessor cfp = new CustomFunctionProcessor(this);
		cfp.process(node);
		
		PropertyInfo pi = PropertyInfo.getFabricatedPropertyInfo(cfp.getFunctionName(),
				cfp.getDataType(), cfp.getCardinality());
		SearchSelectedProperty sp = SearchSelectedProperty.create(null, pi, pi, null, 
				defaultFilterElement, 0);
		
		sp.customFunction = cfp;

		String nodeAlias = selectProp.getAlias();
		// A function without an alias is named Expression<n>, where n is one more than the number
		// of client-visible selections so far. After two visible properties, the name is
		// Expression3.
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
		hasSelectedCustomFunctions = true; // indicates that we have at least one custom function
	}

	private int getExpressionIndex()
	{
		// Hidden selections, such as custom function parameters and augmented columns, are not
		// counted.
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
	 * When the alias starts with '[' or '"', the first and last characters are removed without
	 * checking the last one; "[My Name]" becomes "My Name".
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


    /**
     * Resolves one select-list property to a table and merged property, creates its selection and
     * adds its column, checking the DISTINCT rules. '*' instead selects all scalar properties and
     * returns null, as does HighlightOffsets under CBRSearchType.VERITY. Custom function
     * parameters come through here with isCustomFunctionParm true so they stay hidden.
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

        // A missing property name is rejected with the source location of the select element.
        if (colName == null)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY,
                    getErrorLocation((SimpleNode)selectProp),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    this.getAdditionalContext());
        }

        // Qualified names must refer to a table with a table number; findTableInfo throws
        // otherwise.
        if (tableName != null && tableName.length() > 0)
        {
            AdHocTableInfo ahti = findTableInfo(tableName.toLowerCase(), true);
            tableNum = ahti.tableNum;
        }

        // With only one class, an unqualified name belongs to table 0.
        if (tableNum < 0 && tableInfoList.size() == 1)
        {
            tableNum = 0;
        }

        if (colName.equals("*"))
        {
            // select *

            if (nestedSelect)
            {
                // In a sub-query '*' stays literal SQL, since the nested select builds no result
                // objects.
                stmt.addToSelectList("*");
            }
            else
            {
                // An unqualified '*' across several classes selects every class's properties,
                // which engine objects cannot represent.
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

        // A known table resolves the name there; OIID and ObjectType are accepted even when the
        // class does not define them.
        if (tableNum >= 0)
        {
            AdHocTableInfo ahti = getTableInfo(tableNum);
            mergeCi = ahti.mergedClass;
            icr = ahti.retriever;
            mergePi = ahti.getMergedPropertyNoError(colName);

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
            // Unqualified names are searched in this query's own tables. A match in two tables is
            // ambiguous, except ClassDescription on content search classes, which is skipped.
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

        // Engine objects are built from one table only, so every selection must come from the
        // first selection's table.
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

        // Under CBRSearchType.VERITY, HighlightOffsets is dropped from the result instead of
        // failing the query.
        if (isCBRClass(mergeCi) && mergePi.getPrimaryId().equals(Constants.Prop_HighlightOffsets)
                && getCBRSearchType()==CBRSearchType.VERITY)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("HighlightOffsets property is not supported on Verity and will not be returned.");
            }

            return null;
        }

        // The scope class and property may be null when this store lacks them; the merged property
        // is always set.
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
            trimAlias(sp);
        }

        // The selection is registered first, so its retriever and name-to-index map exist before
        // any column is added.
        addSelectedProperty(sp);

        if (sp.requiredClass != null)
        {
            if (sp.propertyInfo != null)
            {
                // Sub-queries emit the column directly and require it to be queryable. Top-level
                // queries let the retriever add the column and remember its index.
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

            // DISTINCT needs a column that exists in this store, is orderable and has a select
            // column (This is the exception). Rank must also not be under a rank override.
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
                if (sp.mergedProperty.getDataType() == TypeID.OBJECT_AS_INT &&
                		(sp.mergedProperty.hasAbstractRequiredClass() ||
                			sp.mergedProperty.isAllowsForeignObject())
                		)
                {
                	// Object-valued properties with an abstract required class, or that allow
                	// foreign objects, get an extra ORDER BY column in processDistinctOVP. They
                	// are counted so processOrderClause can size its arrays.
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
        // Selects every property of the merged class, plus subclass properties unless subclasses
        // are excluded. Properties missing in this store are added without a column.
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

            // ClassDescription on content search classes, and HighlightOffsets under
            // CBRSearchType.VERITY, are skipped as in processSelectPropertySpec.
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

            // Only properties that exist in this store get a column; the rest stay as selections
            // without one.
            if (sp.propertyInfo != null)
            {
                ahti.retriever.selectScalarProperty(stmt, sp);
            }
        }
    }

    private FilterElement getFilterForProperty(PropertyInfo pi)
    {
        // Lookup order: the property's name in the include list, then the ordered type list
        // through getFilterElement, then the default element. A property that is both named and
        // typed therefore uses the named element.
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

    private void processWhereClause(WhereClause whereClause)
    {
        // Validates the single child, optionally prunes it, runs partition detection for the
        // configured search type, then emits the condition in parentheses.
        if (whereClause == null)
        {
            return;
        }

        if (whereClause.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("WHERE");
        }

        // Pruning looks only at table 0. If the whole clause is pruned, only the class filters
        // from processFromClass remain.
        if (CallState.getCallContext().getPruneQueryForPostFiltering())
        {
            AdHocTableInfo ahti = tableInfoList.get(0);
            whereClause = QueryPruner.pruneWhereClause(whereClause, ahti);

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
            // Partition detection only adds search text and a date range; it changes no SQL.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Query Partitioning Optimization enabled, doVerityPartitionQuery = "
                        + doVerityPartitioningQuery + ", partitionPropertyName = " + partitionPropertyName);
            }

            processContentSearchPatitioning(whereClause, partitionPropertyName);
        }
        else if (getCBRSearchType() == CBRSearchType.TEXT_SEARCH)
        {
            // Text search reads its own partition properties instead of the single store-wide
            // name.
            processTextSearchPatitioning(whereClause);
        }

        // Put parens around the whole where clause.
        stmt.appendWhereClause("AND", "(");

        // Outer parentheses keep OR terms from mixing with the class and home_id conditions
        // already in WHERE. The root is validated as an operand of AND.
        processExpression(whereClause.jjtGetChild(0), 0, operCache.getAndOper(), 2);

        stmt.appendWhere(")");
    }

    private void processTextSearchPatitioning(WhereClause whereClause)
    {
        // Either partition object may be missing; detection runs if at least one exists with its
        // expected object type.
        GCDObject datePartProp = GCDHelper.getTextSearchPartitionDateProperty(objStoreCache.getObjectStoreId());
        GCDObject stringPartProp = GCDHelper.getTextSearchPartitionStringProperty(objStoreCache.getObjectStoreId());

        if ((datePartProp == null || !GCDObjectType.TEXT_SEARCH_PARTITION_DATE_PROPERTY.equals(datePartProp.getObjectType()))
                && (stringPartProp == null
                        || !GCDObjectType.TEXT_SEARCH_PARTITION_STRING_PROPERTY.equals(stringPartProp.getObjectType())))
        {
            return;
        }

        // The names are passed as a two-element array, date first then string, with null for one
        // that is missing.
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

    private void processContentSearchPatitioning(WhereClause whereClause, String partitionProp)
    {
        // Wraps the single store-wide name in an array for the general method.
        processContentSearchPatitioning(whereClause, new String[]
        { partitionProp });
    }

    private void processContentSearchPatitioning(WhereClause whereClause, String[] partitionProp)
    {
        // Examines only the direct children of a top-level AND. It needs exactly one content test
        // on an inner-joined content table and at least one comparison between a partition
        // property and a literal; anything else leaves the query unchanged.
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

        // OR or NOT at the top can make a partition test optional, so only AND is considered.
        SimpleNode sn = (SimpleNode) whereClause.jjtGetChild(0);
        if (sn.getNodeType() != QueryParserTreeConstants.JJTAND)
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

            if (childNode == null)
            {
                continue;
            }

            if (childNode.getNodeType() == QueryParserTreeConstants.JJTCONTENTTEST)
            {
                // Two content tests, or one on a content table that is not inner-joined, end
                // detection at once.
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
            else if (childNode.getNodeType() == QueryParserTreeConstants.JJTCOMPARISONPREDICATE)
            {
                // Only property-versus-literal comparisons count; a property may be compared
                // either way round.
                if (childNode.jjtGetNumChildren() != 3)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Bad child count for comparison predicate found in partitioning process, invalid query, no optimization applied.");
                    }
                    return;
                }

                // A property expression compared with a value, in either order
                if ((childNode.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP &&
                        childNode.jjtGetChild(2).getNodeType() == QueryParserTreeConstants.JJTLITERAL)
                        || (childNode.jjtGetChild(2).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP &&
                                childNode.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTLITERAL))
                {
                    // The property may be qualified with a class, but only its name is compared
                    // with the partition names, ignoring case.
                    PropertyExp propExpNode = (childNode.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP) ?
                        (PropertyExp) childNode.jjtGetChild(0) : (PropertyExp) childNode.jjtGetChild(2);
                    if (propExpNode.jjtGetNumChildren() != 1)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Bad child count for PROPRTY EXP found in partitioning process, invalid query, no optimization applied.");
                        }
                        return;
                    }

                    if (propExpNode.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTPROPERTYSPEC)
                    {
                        PropertySpec propSpecNode = (PropertySpec) propExpNode.jjtGetChild(0);
                        // A child matching both array entries, for example when both names are
                        // equal, is added twice.
                        for (int k = 0; k < partitionProp.length; k++)
                        {
                            if (partitionProp[k] == null || partitionProp[k].length() < 1)
                            {
                                continue;
                            }

                            String partProp = partitionProp[k];

                            if (propSpecNode.getPropertyName().equalsIgnoreCase(partProp))
                            {
                                partitionPropNodes.add(Integer.valueOf(i));
                            }
                        }
                    }
                }
            }
        }

        // Without both a content test and a partition test nothing is recorded.
        if (contentTestNodeIndex < 0 || partitionPropNodes.size() < 1)
        {
            // in order to get results, we need a content test and a partition test(s)
            return;
        }
        // The SimpleNode sn is the whereClause child.

        processingNodesForContentPartitioning(sn, contentTestNodeIndex, partitionPropNodes,verityPartitionFieldName);
    }

    /**
     * Go through selected nodes to process additional CBR partitioning information (date range),
     * if possible. Under the given root node, an AND node of the WHERE clause, the specified
     * partitioning nodes should have partitioning information. Start and end date values
     * being detected are stored for later use to build the CBR Verity search string.
     *
     * @param rootAndNode Root AND node of WHERE clause
     */
	private void processingNodesForContentPartitioning(SimpleNode rootAndNode, int contentTestNodeIndex,
			List<Integer> partitioningNodesIndex,String verityPartitioningFieldName) {

        //Build CBR query search string to append to what gets sent in the WHERE clause
		StringBuffer veritySearchStrBf = new StringBuffer();

		// count is the number of date tests written so far; each one after the first is prefixed
		// with AND.
		int count = 0;
		boolean processedPartioningProp = false;
		// Reset so that a range from an earlier call does not carry over.
		partitioningRange = null;

		for (int i : partitioningNodesIndex) {

			// Each index was checked by the caller to be a three-child comparison of a property
			// with a literal.
			SimpleNode partitionNode = (SimpleNode) rootAndNode.jjtGetChild(i); //A comparison node with a property and a literal

			PropertyExp propExpNode = partitionNode.jjtGetChild(
					0).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP ? (PropertyExp) partitionNode.jjtGetChild(0) : (PropertyExp) partitionNode.jjtGetChild(2);

			Literal literal = partitionNode.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP ?
					                  (Literal) partitionNode.jjtGetChild(2) : (Literal) partitionNode.jjtGetChild(0);

			PropertySpec propSpecNode = (PropertySpec) propExpNode.jjtGetChild(0);

			ComparisonOp op = (ComparisonOp) partitionNode.jjtGetChild(1);

			// A date property of the joined document class with a date literal is a date partition
			// test. Anything else is tried as a string partition test, which only records fields
			// and returns a flag.
			boolean isValidPartitioning = validatePartitioningPropComparison(propSpecNode,literal,op);

			if (isValidPartitioning) {

				Date pDate = null;

				// Literal type 4 is parsed as ISO date text and type 5 as W3C date text, the same
				// as getLiteralValue.
				if (literal.getType() == 4) {
					pDate = QueryParserHelper.parseIsoDate(literal.getText());
				} else if (literal.getType() == 5) {
					pDate = QueryParserHelper.parseW3cDate(literal.getText());
				}

				// Unparseable date text is logged and skipped without incrementing count.
				if (pDate == null) {
					logger.traceDetail("Partitioning property value converts to NULL Date, ignored: "
							+ propSpecNode.getPropertyName() + op.getText() + literal.getText());
					continue;
				}

				// Example: "D >= d1 AND D < d2" yields "(cemp_partition_date>=v1) AND
				// (cemp_partition_date<v2) ", where each v is the converted date value.
				if (count > 0) { //When more patitioning nodes exist, append an AND operator.
					veritySearchStrBf.append("AND (");
				} else {
					veritySearchStrBf.append("(");
				}

				veritySearchStrBf.append(verityPartitioningFieldName);

				// '<>' is written as '!=' and does not narrow the range. Every other operator also
				// updates partitioningRange.
				if (op.getText().equals("<>")) {
					veritySearchStrBf.append("!=");
				} else { //Count for a range value
					veritySearchStrBf.append(op.getText());

					if (partitioningRange == null) { //Initialize
						partitioningRange = new DateRange();
					}

					processPartitioningRange(pDate,op.getText(),partitioningRange);
				}

				veritySearchStrBf.append(CBRExecutorForVerity.convertToVarityPartitionDateValue(pDate));

				veritySearchStrBf.append(") ");

				processedPartioningProp = true;

				count++;
			} else {
				isValidPartitioning = processStringPartitioningPropComparison(propSpecNode,literal,op);
			}
		}

		// The search text is kept only for CBRSearchType.VERITY with the field option on; the date
		// range is kept either way.
		if (processedPartioningProp && useVerityFieldForQuery && getCBRSearchType() == CBRSearchType.VERITY) {
			appendedCBRSearchStr = veritySearchStrBf.toString();

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Append to CBR query search string: "+ appendedCBRSearchStr);
			}
		}

		if ((partitioningRange!=null) && (logger.isDetailTraceEnabled()))
		{
			logger.traceDetail("CBR query partition date range : "+ partitioningRange);
		}
	}

	private boolean processStringPartitioningPropComparison(PropertySpec propSpecNode, Literal value, ComparisonOp op) {
		// Accepts a string property of the joined document class compared with a string literal,
		// and records its name and value. The operator is not checked, and a later match
		// overwrites an earlier one.
		String propName = propSpecNode.getPropertyName();
		PropertyInfo mergedProp = null;
		ClassInfo propClass = null;
		if (propSpecNode.getClassName() != null && propSpecNode.getClassName().length() > 0) {
			// specified class identifier to resolve ambiguity
			AdHocTableInfo tInfo =findTableInfo(propSpecNode.getClassName().toLowerCase(), false);// no error
			propClass = tInfo.mergedClass;
			mergedProp = tInfo.getMergedPropertyNoError(propName);
		}
		else {
			// Lookup property by name. Return if name is ambiguous.
			PropertyInfo tmpPi   = null;
			ClassInfo    tmpCi = null;
			// Unqualified names search this query's tables; two matches mean no optimization
			// rather than an error.
			for(int j=numOuterNestedTables; j<tableInfoList.size(); j++)
			{
				AdHocTableInfo ahti = getTableInfo(j);
				tmpCi = ahti.mergedClass;
				tmpPi = ahti.getMergedPropertyNoError(propName);
				if(tmpPi!=null)
				{
					if(mergedProp != null)
					{
						if(logger.isDetailTraceEnabled())
							logger.traceDetail("Ambigious property name: "+ propName + ", no optimization applied");

						return false; //Found two properties with the same name. Don't use patitioning.
					}
					mergedProp = tmpPi;
					propClass = tmpCi;
				}
			}

			if(mergedProp==null)
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Property name: " + propName +" is not defined, no optimization applied");
				}
				return false;
			}
		}

		int propDataType = -1;

		if (mergedProp != null) {
			propDataType = mergedProp.getDataType();
		}

		// contentTable and its document table are read without a null check. The caller only gets
		// here after finding a content test on an inner-joined content table.
		if (propDataType == TypeID.STRING_AS_INT && value.getType() == 1) { //CBR partitioning property found
			ClassInfo documentClass = contentTable.joinedContentTable.mergedClass;
			if (propClass.getSymbolicClassName().equals(
					documentClass.getSymbolicClassName())) //Property has the document type
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Verified one partitioning property: " + propClass.getSymbolicClassName()
							+ "." + propSpecNode.getPropertyName() + op.getText() + value.getText());
				}

				partitionPropertyName = propSpecNode.getPropertyName();

				stringPartitionPropertyValue = value.getText();

				return true;

			} else
				return false;

		} else {

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Wrong patitioning property type or literal type, no optimization applied ");
				}

				return false;
		}
	}

	private boolean validatePartitioningPropComparison(PropertySpec propSpecNode,Literal value,ComparisonOp op) {

		// Same name resolution as the string variant, but accepts a date property with a date
		// literal (types 4 or 5) and records nothing.
		String propName = propSpecNode.getPropertyName();
		PropertyInfo mergedProp = null;
		ClassInfo propClass = null;
		if (propSpecNode.getClassName() != null && propSpecNode.getClassName().length() > 0) {
			// specified class identifier to resolve ambiguity
			AdHocTableInfo tInfo =findTableInfo(propSpecNode.getClassName().toLowerCase(), false);// no error
			propClass = tInfo.mergedClass;
			mergedProp = tInfo.getMergedPropertyNoError(propName);
		}
		else {
			// Lookup property by name. Return if name is ambiguous.
			PropertyInfo tmpPi   = null;
			ClassInfo    tmpCi = null;
			for(int j=numOuterNestedTables; j<tableInfoList.size(); j++)
			{
				AdHocTableInfo ahti = getTableInfo(j);
				tmpCi = ahti.mergedClass;
				tmpPi = ahti.getMergedPropertyNoError(propName);
				if(tmpPi!=null)
				{
					if(mergedProp != null)
					{
						if(logger.isDetailTraceEnabled())
							logger.traceDetail("Ambigious property name: "+ propName + ", no optimization applied");
						return false; //Found two properties with the same name. Don't use patitioning.
					}
					mergedProp = tmpPi;
					propClass = tmpCi;
				}
			}

			if(mergedProp==null)
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Property name: " + propName +" is not defined, no optimization applied");
				}
				return false;
			}
		}

		int propDataType = -1;

		if (mergedProp != null) {
			propDataType = mergedProp.getDataType();
		}

		// The property must belong to the joined document class itself, compared by symbolic class
		// name.
		if (propDataType == TypeID.DATE_AS_INT
				&& (value.getType() == 5 || value.getType() == 4)) { //CBR partitioning property found

			ClassInfo documentClass = contentTable.joinedContentTable.mergedClass;
			if (propClass.getSymbolicClassName().equals(
					documentClass.getSymbolicClassName())) //Property has the document type
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Verified one partitioning property: " + propClass.getSymbolicClassName()
							+ "." + propSpecNode.getPropertyName() + op.getText() + value.getText());
				}

				return true;

			} else
				return false;

		} else {

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Wrong patitioning property type or literal type, no optimization applied");
				}

				return false;
		}
	}

	/**
	 * Narrows the range. A later start or an earlier end replaces the bound, and an exclusive
	 * bound wins over an inclusive one at the same date. For example, ">= d" then "> d" leaves an
	 * exclusive start at d, and "> d" then ">= d" keeps it exclusive because ">=" only replaces a
	 * strictly later date.
	 */
	private void processPartitioningRange(Date pDate,String op, DateRange currentRange) {
		if (op.equals(">=")) {
			if (currentRange.getStartDate() == null) {
				currentRange.setStartDate(pDate,true);
			} else if (pDate.after(currentRange.getStartDate())) {
				currentRange.setStartDate(pDate,true);
			}
		} else if (op.equals(">")) { //Don't include equals
			if (currentRange.getStartDate() == null) {
				currentRange.setStartDate(pDate,false);
			} else if (pDate.after(currentRange.getStartDate())) {
				//Keep >
				currentRange.setStartDate(pDate,false);

			} else if (pDate.equals(currentRange.getStartDate())) {
				//Force >
				currentRange.setStartDate(pDate,false);

			}
		} else if (op.equals("<=")) {
			if (currentRange.getEndDate() == null) {
				currentRange.setEndDate(pDate,true);
			} else if (pDate.before(currentRange.getEndDate())) {
				currentRange.setEndDate(pDate,true);
			}
		} else if (op.equals("<")) { //Don't include equals
			if (currentRange.getEndDate() == null) {
				currentRange.setEndDate(pDate,false);
			} else if (pDate.before(currentRange.getEndDate())) {
				//Keep <
				currentRange.setEndDate(pDate,false);
			} else if (pDate.equals(currentRange.getEndDate())) {
				//Force <
				currentRange.setEndDate(pDate,false);
			}
		} else if (op.equals("=")) { //An equality sets both ends of the range
			// "= d" becomes an inclusive start and end at d unless tighter bounds already exist.
			processPartitioningRange(pDate,">=",currentRange);
			processPartitioningRange(pDate,"<=",currentRange);
		}
	}

    /**
     * Process an expression node.  This method does all common processing, and calls
     * processXxx() methods for node-specific handling.
     *
     * @param node The subclass of Node to process.
     * @param expFlags One or more flags (or 0), used when descending down the parse tree.
     * @param opr OperatorInfo object for an operator whose operand is to be validated
     *            once the node is processed; may be null.
     * @param jjOpType Passed to processPropertyExp() for property expressions.
     */
    private void processExpression(Node node, int expFlags, OperatorInfo opr, int jjOpType)
    {
        // Null children are skipped without touching the type fields, so the previous values stay
        // in effect.
        if(node==null)
            return;

        // After the node-specific call, lastNodeType and lastDataType describe this node, and
        // validateOperand checks it against opr.
        final SimpleNode sn = (SimpleNode) node;

        // Process the specific type.  Unknown node types are rejected.
        switch( sn.getNodeType() )
        {
            case QueryParserTreeConstants.JJTPROPERTYEXP:
                // Property expressions set lastNodeType from their return value: PROPERTYSPEC for
                // a bare property, otherwise the function's type. validateOperand applies the
                // property rules only in the first case.
                lastNodeType = processPropertyExp((PropertyExp) node, expFlags, jjOpType, 0);
                break;

            // AND and OR share one method, which chooses its joining keyword and child operator
            // from the node type.
            case QueryParserTreeConstants.JJTOR:
            case QueryParserTreeConstants.JJTAND:
                processBooleanOperator( node );
                break;

            case QueryParserTreeConstants.JJTNOT:
                processNot( (Not) node );
                break;

            case QueryParserTreeConstants.JJTCOMPARISONPREDICATE:
                processComparisonPredicate( (ComparisonPredicate) node );
                break;

            case QueryParserTreeConstants.JJTARITHEXP:
                processArithExp( (ArithExp) node );
                break;
            
            case QueryParserTreeConstants.JJTUNARYMINUSEXP:
                processUnaryMinusExp( (UnaryMinusExp) node );
                break;
            
            case QueryParserTreeConstants.JJTFOLDERPREDICATE:
                processFolderPredicate( (FolderPredicate) node );
                break;

            case QueryParserTreeConstants.JJTLIKEPREDICATE:
                processLikePredicate( (LikePredicate) node );
                break;

            case QueryParserTreeConstants.JJTNULLTEST:
                processNullTest( (NullTest) node );
                break;

            case QueryParserTreeConstants.JJTINTEST:
                processInTest( (InTest) node );
                break;

            case QueryParserTreeConstants.JJTEXISTENCETEST:
                processExistenceTest( (ExistenceTest) node );
                break;

            // Both class tests share processIsClass; the flag chooses exact class or class with
            // subclasses.
            case QueryParserTreeConstants.JJTISCLASS:
                processIsClass( node, false );
                break;

            case QueryParserTreeConstants.JJTISOFCLASS:
                processIsClass( node, true );
                break;

            case QueryParserTreeConstants.JJTCONTENTTEST:
                processContentTest( (ContentTest) node );
                break;

            case QueryParserTreeConstants.JJTINTERSECTSPREDICATE:
                processIntersectsPredicate( (IntersectsPredicate) node );
                break;

            case QueryParserTreeConstants.JJTSATISFIESPREDICATE:
                processSatisfiesPredicate( (SatisfiesPredicate) node );
                break;

            case QueryParserTreeConstants.JJTTIMESPANEXP:
                processTimeSpanExp( (TimeSpanExp) node );
                break;
            
            case QueryParserTreeConstants.JJTNOWEXP:
                processNowExp( (NowExp) node );
                break;

            // Flag 1 (ExpInCompare) binds booleans as values, and flag 16 (ExpNeedsCast) requests
            // explicit casts.
            case QueryParserTreeConstants.JJTLITERAL:
                processLiteral( (Literal) node, (expFlags & 1) != 0,
                                    (expFlags & 0x10) != 0 );
                break;

            // Any other node type, such as a sub-query outside IN or EXISTS, is rejected.
            default:
                throwBadParseType( node );
                break;
        }

        // Track the last-used node type if anything but a property expression was
        // processed.
        if(sn.getNodeType()!=QueryParserTreeConstants.JJTPROPERTYEXP)
            lastNodeType = sn.getNodeType();
        // Reset the last-used data type unless the node produces its own value type
        if (sn.getNodeType()!=QueryParserTreeConstants.JJTPROPERTYEXP &&
            sn.getNodeType()!=QueryParserTreeConstants.JJTLITERAL &&
            sn.getNodeType()!=QueryParserTreeConstants.JJTARITHEXP &&
            sn.getNodeType()!=QueryParserTreeConstants.JJTTIMESPANEXP &&
            sn.getNodeType()!=QueryParserTreeConstants.JJTNOWEXP &&
            sn.getNodeType()!=QueryParserTreeConstants.JJTUNARYMINUSEXP
          )
            lastDataType = TypeID.BOOLEAN_AS_INT;

        // Validate the node if an operator was passed.
        if (opr != null)
            validateOperand(sn, opr, lastNodeType, lastDataType, lastColumnMergedProperty, expFlags);
    }


    /**
     * Checks whether the data type and node type of an operand are allowed for the
     * given operator.
     *
     * @param node SimpleNode object used only for error messages.
     * @param opr The OperatorInfo object corresponding to the associated filter predicate.
     * @param nodeType the node type of the child node input to the operator node.
     * @throws EngineRuntimeException if the operand is not allowed for the operator.
     */
    private void validateOperand(SimpleNode node, OperatorInfo opr, int nodeType, int dataType, PropertyInfo pi, int expFlags)
    {
        // Get the OperandInfo, which verifies the allowed data type.
        OperandInfo opd = opr.getOperand( dataType );
        // The operand's data type must be allowed by the operator first. Properties, literals and
        // other expressions then each have their own rules.
        if( opd==null )
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                                             new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

        switch( nodeType )
        {
        // For a property, flag 2 rejects single-valued properties, while multi-valued ones need
        // flag 2 or 4. Long string columns need flag 8 except on database type value 3.
        case QueryParserTreeConstants.JJTPROPERTYSPEC:
            // If the property is not allowed, that much is easy.
            if( !opd.isPropertyAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_PROPERTY_NOT_ALLOWED,
                                                 new Object[]{pi.getSymbolicPropertyName(), opr.getOperatorName()},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

            // Check whether the cardinality fits the flags.
            if( pi.getCardinality()==Cardinality.SINGLE )
            {
                // It's a single-valued property; is it ok?
                if( (expFlags&2) != 0 )
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                                     pi.getSymbolicPropertyName(),
                                                     ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            else
            {   // The property is multi-valued; one of the flags 2 or 4 is required.
                // Example: IS NULL passes 12 (flags 4 and 8), so a multi-valued long string
                // property passes there, while a comparison passing 1 rejects it.
                if( (expFlags&2) == 0 &&
                    (expFlags&4) == 0 )
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                                     pi.getSymbolicPropertyName(),
                                                     ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }

            // Long string columns need flag 8, except on database type 3.
            if ( ( pi.getDataType() == TypeID.STRING_AS_INT ) &&
            	 ( pi.isLongColumn() ) &&
            	 ( dbContext.getDBType().getValue() != 3 ) &&
            	 ( (expFlags&8) == 0) ) 
            {
            	// Throw a parser error
            	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_LONG_STRING,
            			pi.getSymbolicPropertyName(),
            			ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }

            break;

        // Literals need the operator to accept constants.
        case QueryParserTreeConstants.JJTLITERAL:
            // We already know (from above) that the data type is allowed.  Make sure that
            // LITERALS are supported for this input.
            if( !opd.isConstantAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_CONSTANT_NOT_ALLOWED,
                                                 new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            break;

        // Function results, arithmetic and sub-expressions need the operator to accept
        // expressions.
        default:
            // Check whether expressions are allowed for this data type
            if( !opd.isExpressionAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                                 new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            break;
        }
    }


    /**
     * These helpers always throw; callers that fall through after them never continue.
     */
    protected void throwBadParseType(Node node)
    {
        SimpleNode sn = (SimpleNode)node;
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                                         sn.getClass().getName(),
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }
    protected void throwBadChildCount(String msg)
    {
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                                         msg,
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }
    protected void throwUnexpectedNode(String msg)
    {
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_NODE,
                                         msg,
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }


    /**
    * Processes the unary minus expression node.
    *
    * @param node the unary minus node.
    */
    private void processUnaryMinusExp( UnaryMinusExp node)
    {
        // Emits " -(" and the operand, and closes only for a long or double result; any other type
        // throws.
        stmt.appendActiveClause(" -(");
        processExpression(node.jjtGetChild(0), 0, null, 23);
        if( lastDataType==TypeID.LONG_AS_INT || lastDataType==TypeID.DOUBLE_AS_INT )
        {
        	stmt.appendActiveClause(")"); 
        }
        else
        {
            throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                    new Object[]{"-",getErrorLocation(node)}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }
    }

    /**
     * Processes the arithmetic expression node.
     *
     * @param node the arithmetic node.
     */
    private void processArithExp( ArithExp node )
    {
        // Validate number of children: operands separated by operators, an odd count of at least 3.
        if( node.jjtGetNumChildren()<3 ||
            (node.jjtGetNumChildren()&1) != 1 )
            throwBadChildCount("ARITHMETIC EXPRESSION");

        // lastDataType is cleared before each operand, so each type check sees only that operand.
        lastDataType = -1;

        stmt.appendActiveClause( " (" );
        // Flag 16 makes literal operands carry explicit casts.
        processExpression( node.jjtGetChild(0), 16, null, 21 );
        if( lastDataType!=TypeID.LONG_AS_INT && lastDataType!=TypeID.DOUBLE_AS_INT && lastDataType!=TypeID.DATE_AS_INT)
            throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                    new Object[]{((ArithOp)node.jjtGetChild(1)).getText(),getErrorLocation((SimpleNode)node.jjtGetChild(0))},
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );

        // A date first operand switches to date arithmetic, where every later operand must be a
        // time span. "DateCreated + TimeSpan(2, 'days')" passes and "DateCreated + 2" fails.
        boolean isDateArithExp = false;
        if( lastDataType==TypeID.DATE_AS_INT )
        {
            isDateArithExp = true;
            // A time span may not be the first element of a date arithmetic expression.
            if( node.jjtGetChild(0).getNodeType()==QueryParserTreeConstants.JJTTIMESPANEXP )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                             new Object[]{ ((ArithOp)node.jjtGetChild(1)).getText(), getErrorLocation((SimpleNode)node.jjtGetChild(0))},
                                             ExceptionContext.RETRIEVE_INVALID_TIMESPAN_EXPRESSION, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }

        // Process each operator and the operand that follows it.
        for (int i=1; i<node.jjtGetNumChildren(); i += 2)
        {
            // Children alternate operand, operator, operand, so odd indexes hold operators; the
            // count check above guarantees a final operand.
            ArithOp     opNode = (ArithOp)node.jjtGetChild(i);
            String operator = opNode.getText();

            stmt.appendActiveClause(" "+operator+" ");

            lastDataType = -1;
            processExpression(node.jjtGetChild(i+1), 16, null, 21 );
            if( !isDateArithExp && lastDataType!=TypeID.LONG_AS_INT && lastDataType!=TypeID.DOUBLE_AS_INT )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                                                  new Object[]{operator, getErrorLocation((SimpleNode)node.jjtGetChild(i+1))},
                                                  ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );

            // In date arithmetic, every following operand must be a time span.
            if( isDateArithExp && node.jjtGetChild(i+1).getNodeType()!=QueryParserTreeConstants.JJTTIMESPANEXP )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                             new Object[]{ operator, getErrorLocation((SimpleNode)node.jjtGetChild(i+1))},
                                             ExceptionContext.RETRIEVE_INVALID_DATETIME_ARITHMETIC, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }

        // Clean up
        stmt.appendActiveClause(")");

    }


	private void processComparisonPredicate(ComparisonPredicate node)
	{
		if ( node.jjtGetNumChildren() != 3 )
		{
			throwBadChildCount("COMPARISON PREDICATE");
		}
		// The column fields are cleared so the content join check sees only this predicate's
		// columns.
		lastColumnTable = null;
		lastColumnProperty = null;

		// The operator text selects the metadata both operands are validated against.
		OperatorInfo operator = operCache.getOperatorInfo(((ComparisonOp) node.jjtGetChild(1)).getText());

		// both operands literals: request an explicit cast
		int needsCast = 0;
		// Two literals get flag 16 so processLiteral adds casts, for example " CAST(? AS INTEGER)
		// = CAST(? AS INTEGER)" on DatabaseType.DB2.
		if ( node.jjtGetChild(0).getNodeType() == QueryParserTreeConstants.JJTLITERAL && node.jjtGetChild(2).getNodeType() == QueryParserTreeConstants.JJTLITERAL )
		{
			needsCast = 16;
		}

		// Both sides pass flag 1, so boolean literals are bound as values.
		processExpression(node.jjtGetChild(0), 1 + needsCast, operator,
				20);

        // The left side's type details are saved, because processing the right side overwrites the
        // shared fields.
        AdHocTableInfo saveLastColumnTable = lastColumnTable;
        PropertyInfo saveLastColumnMergedProperty = lastColumnMergedProperty;
		int saveLastDataType = lastDataType;
		int saveLastNodeType = lastNodeType;

		ComparisonOp compareOp = (ComparisonOp) node.jjtGetChild(1);

		processComparisonOp(compareOp);
		// Cleared so nothing from the left side leaks into the right side's checks.
		lastColumnTable = null;
        lastColumnMergedProperty = null;
		lastDataType = -1;
		lastNodeType = -1;

		processExpression(node.jjtGetChild(2), 1 + needsCast, operator,
				20);

        // Content join rules apply only while activeClauseType is 0, that is, in a JOIN ... ON
        // condition.
        boolean isContentJoin = false;
        if (stmt.activeClauseType == 0)
        {
            // check if content join
            if ( (lastColumnTable != null && lastColumnTable.isContentTable() ) ||
                 (saveLastColumnTable != null && saveLastColumnTable.isContentTable() ))
            {
                isContentJoin = true;                
            }
        }
        
        // A content join must be "=" between the content table's QueriedObject and This or Id of
        // the other table. The two tables are then linked in both directions, and a content table
        // already linked to a different table is rejected.
        if (isContentJoin)
        {
            if ( !compareOp.getText().equals("=") )
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            if ( lastColumnTable == null || saveLastColumnTable == null ||
                 (lastColumnTable.requiredClass == null && saveLastColumnTable.requiredClass == null) )
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            if (lastColumnTable.isContentTable() )
            {
                if ( lastColumnMergedProperty != null && lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_QueriedObject) )
                {
                    // ok
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( saveLastColumnMergedProperty != null && 
                         (saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_This) ||
                         saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_Id)) )
                {
                    // ok;
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( lastColumnTable.joinedContentTable != null && lastColumnTable.joinedContentTable != saveLastColumnTable)
                {
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_ON_CONTENT, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                lastColumnTable.joinedContentTable = saveLastColumnTable;
                saveLastColumnTable.joinedContentTable = lastColumnTable;
            }
            else if ( saveLastColumnTable.isContentTable() )
            {
                if ( saveLastColumnMergedProperty != null && saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_QueriedObject) )
                {
                    // ok
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( lastColumnMergedProperty != null && 
                          (lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_This) ||
                          lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_Id)) )
                {
                    // ok;
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( saveLastColumnTable.joinedContentTable != null && saveLastColumnTable.joinedContentTable != lastColumnTable)
                {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_ON_CONTENT, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                lastColumnTable.joinedContentTable = saveLastColumnTable;
                saveLastColumnTable.joinedContentTable = lastColumnTable;
            }
        }

		// Runs last, when both sides' types are known; it may swap the last binding to an Id.
		validateCompareDataType(saveLastNodeType, saveLastDataType, node);
	}

	private void validateCompareDataType(int saveLastNodeType, int saveLastDataType, SimpleNode node)
    {
        // Allows equal types, number pairs, and GUID with object. A string literal compared with a
        // GUID or object property is allowed when it parses as an id, and then the last binding is
        // replaced by the Id.
        if (saveLastDataType != lastDataType)
        {
        		if ( saveLastDataType == TypeID.STRING_AS_INT && saveLastNodeType == QueryParserTreeConstants.JJTLITERAL && (lastDataType == TypeID.GUID_AS_INT || lastDataType == TypeID.OBJECT_AS_INT) && lastNodeType == QueryParserTreeConstants.JJTPROPERTYSPEC)
        		{
        			// validate string-formatted Guid in query
        			String str = (String)stmt.getInBinding(stmt.getInBindingSize() - 1);
        			Id id = Id.asIdOrNull(str);
        			if ( id != null )
        			{
        				stmt.changeInBinding(stmt.getInBindingSize() - 1, id);
        				return;
        			}
        		}
        		else if ( lastDataType == TypeID.STRING_AS_INT && lastNodeType == QueryParserTreeConstants.JJTLITERAL && (saveLastDataType == TypeID.GUID_AS_INT || saveLastDataType == TypeID.OBJECT_AS_INT) && saveLastNodeType == QueryParserTreeConstants.JJTPROPERTYSPEC)
        		{
        			// validate string-formatted Guid in query
        			String str = (String)stmt.getInBinding(stmt.getInBindingSize() - 1);
        			Id id = Id.asIdOrNull(str);
        			if ( id != null )
        			{
        				stmt.changeInBinding(stmt.getInBindingSize() - 1, id);
        				return;
        			}
        		}
				// A string that is not an id falls through to the number and GUID checks and then
				// fails.
				if ( isValidNumberComparison(saveLastDataType, lastDataType))
				{
					// numeric types may be compared with each other
					return;
				}
				else if ( (lastDataType == TypeID.GUID_AS_INT && saveLastDataType == TypeID.OBJECT_AS_INT) || 
						(lastDataType == TypeID.OBJECT_AS_INT && saveLastDataType == TypeID.GUID_AS_INT) )
				{
					return;
				}
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, getErrorLocation(node),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    protected static boolean isValidNumberComparison(int savedDataType, int dataType)
    {
        // Any mix of long and double is comparable; each must be one of the two.
        return (savedDataType == TypeID.DOUBLE_AS_INT || savedDataType == TypeID.LONG_AS_INT) &&
				(dataType == TypeID.DOUBLE_AS_INT || dataType == TypeID.LONG_AS_INT);
    }

	/**
	 * Quotes the first token and adds "...last" when the last token differs, for example
	 * "'a...b'".
	 */
	protected String getErrorLocation(SimpleNode olonode)
	{
		String retStr = "";
		if ( olonode.getFirstToken() != null )
			retStr = olonode.getFirstToken().image;
		if ( olonode.getLastToken() != null && ! retStr.equals(olonode.getLastToken().image))
		{
			retStr += "..." + olonode.getLastToken().image;
		}
		return "'" + retStr + "'";
	}


	/**
	 * Returns 1 for LOWER, 2 for UPPER or 3 for ABS wrapped around a property, otherwise 0. These
	 * are the codes getPropFunc and processBuiltInFunction use.
	 */
	private static int getPropertyFunction(PropertyExp propExp)
	{
		Node subNode = propExp.jjtGetChild(0);
		int propFunc = 0;
		if ( subNode instanceof FunctionExp )
		{
			Node functionNode = subNode.jjtGetChild(0);
			if ( functionNode instanceof BuiltInFunction )
			{
				Node child = functionNode.jjtGetChild(0);
				if ( child instanceof LowerExp )
				{
					propFunc = 1;
				}
				else if ( child instanceof UpperExp )
				{
					propFunc = 2;
				}
				else if ( child instanceof AbsExp )
				{
					propFunc = 3;
				}
			}
		}
		return propFunc;
	}


	/**
	 * A function code handed down from an outer function takes precedence over this node's own for
	 * string wrapping. ABS is written directly here and then cleared, so the operand inside
	 * "ABS(...)" is emitted without a wrapper.
	 */
	private int processBuiltInFunction(SimpleNode node, int expFlags, int jjOpType, int jjPropFunc)
	{
		// 1 = lower, 2 = upper, 3 = abs
		int nodePropFunc = 0;
		switch (node.getNodeType())
		{
		case QueryParserTreeConstants.JJTLOWEREXP:
			nodePropFunc = 1;
			break;
		case QueryParserTreeConstants.JJTUPPEREXP:
			nodePropFunc = 2;
			break;
		case QueryParserTreeConstants.JJTABSEXP:
			nodePropFunc = 3;
			break;
		default:
			throwBadParseType(node);
		}
		if ( jjPropFunc == 0 )
		{
			// use this function unless one is already passed down
			jjPropFunc = nodePropFunc;
			if ( jjPropFunc == 3 )
			{
				stmt.appendActiveClause(" ABS(");
				jjPropFunc = 0;
			}
		}
		int nodeType = QueryParserTreeConstants.JJTPROPERTYEXP;
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case QueryParserTreeConstants.JJTPROPERTYEXP:
			nodeType = processPropertyExp((PropertyExp) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		// A literal gets the wrapper around its marker directly, for example " LOWER( ?)" off
		// DatabaseType.DB2.
		case QueryParserTreeConstants.JJTLITERAL:		
			String pf = getPropFunc(jjPropFunc);
			if ( pf != null )
				stmt.appendActiveClause(pf);
			processLiteral((Literal) subNode, false, true);
			if ( pf != null )
				stmt.appendActiveClause(")");
			break;
		default:
			processExpression(subNode, expFlags, null, jjOpType);
			break;
		}
		// LOWER and UPPER need a string result and ABS needs a number, checked after the operand
		// set lastDataType.
		switch (nodePropFunc)
		{
		case 1:
		case 2:
			if (lastDataType != TypeID.STRING_AS_INT)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
						new Object[] { subNode.getText(), getErrorLocation(node) }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        getAdditionalContext());
			}
			break;
		case 3:
			if (lastDataType != TypeID.LONG_AS_INT && lastDataType != TypeID.DOUBLE_AS_INT)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
						new Object[] { subNode.getText(), getErrorLocation(node) }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        getAdditionalContext());
			}
			break;
		}
		
        if (nodePropFunc == 3)
        {
            stmt.appendActiveClause(")");
        }
		return nodeType;
	}

	private int processFunctionExp(FunctionExp node, int expFlags, int jjOpType, int jjPropFunc)
	{
		// Only built-in and extended functions are allowed in expressions. Custom functions belong
		// in the select list.
		if (node.jjtGetNumChildren() != 1)
		{
			throwBadChildCount("FUNCTION EXP");
		}
		int nodeType = QueryParserTreeConstants.JJTPROPERTYEXP;
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case QueryParserTreeConstants.JJTCUSTOMFUNCTION:
			throwBadParseType(subNode);
		default:
			throwUnexpectedNode("FUNCTION EXP");
			break;
		case QueryParserTreeConstants.JJTBUILTINFUNCTION:
			if ( subNode.jjtGetNumChildren() != 1 )
			{
				throwBadChildCount("BUILTINFUNCTION");
			}
			SimpleNode child = (SimpleNode) subNode.jjtGetChild(0);
			if ( child.jjtGetNumChildren() != 1 )
			{
				throwBadChildCount("BUILTINFUNCTION CHILD");
			}
			nodeType = processBuiltInFunction(child, expFlags, jjOpType, jjPropFunc);
			break;
		case QueryParserTreeConstants.JJTEXTENDEDFUNCTION:
			nodeType = processExtendedFunction((ExtendedFunction) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		}
		return nodeType;
	}


	private int processExtendedFunction(ExtendedFunction node, int expFlags, int jjOpType, int jjPropFunc)
	{
		// Function types 5 and 6 produce a security principal value; the returned 10 becomes the
		// node type given to validateOperand.
		int funcType = node.getFunctionType();
		switch (funcType)
		{
		case 5:
		case 6:
			processSecurityPrincipalValuedExp(node, funcType);
			break;
		default:
			throwUnexpectedNode(node.getFunctionName());			
		}
		return 10;
	}


	private void processSecurityPrincipalValuedExp(ExtendedFunction node, int spvType)
	{
		// Type 5 takes no argument and uses the current user's id. Type 6 needs a non-empty
		// literal SID and no child nodes.
		String sidString = node.getLiteralExpression();

		if ( spvType == 5 )
		{
			// CurrentUser
			if ( sidString != null || node.jjtGetNumChildren() > 0 )
			{
				String value = sidString != null ? sidString : node.jjtGetChild(0).toString();
				
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"No argument required", value},
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
			// The current user is fetched through the call's connection, not the one passed to the
			// constructor.
			Connection conn = CallState.getCallContext().getConnection();
        	User currentUser = Factory.User.fetchCurrent(conn,null);
        	sidString = currentUser.get_Id();
		}
		else if ( spvType == 6 )
		{
			// SID()
			if ( sidString == null || sidString.length() == 0 || node.jjtGetNumChildren() > 0)
			{
				String value = node.jjtGetNumChildren() > 0 ? node.jjtGetChild(0).toString() : "null";
				
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"SID", value},
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
		}
		
		// map the SID to its GUID, or the zero id if none is found
        SecurityId sid = SecurityProvider.preGetSecurityId(sidString, null);
        // The principal is mapped to its stored GUID, and the zero id is bound when no mapping
        // exists.
        Id sidGuid = SidToGuidCache.getGuidForSid(dbContext, sid);
		
		stmt.appendActiveClause(" ?");
		stmt.addWhereInBinding(sidGuid != null ? sidGuid : Id.ZERO_ID);
		// The bound value is a GUID, so the expression is typed as an object for comparison
		// checks.
		lastDataType = TypeID.OBJECT_AS_INT;
	}


	private int processPropertyExp(PropertyExp node, int expFlags, int jjOpType, int jjPropFunc)
	{
		int nodeType = QueryParserTreeConstants.JJTPROPERTYEXP;
        // Dispatches the single child and returns the node type for validateOperand: PROPERTYSPEC
        // only for a bare property with no function code.
        if (node.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("PROPERTY EXP");
        }
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case QueryParserTreeConstants.JJTFUNCTIONEXP:
			nodeType = processFunctionExp((FunctionExp) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		case QueryParserTreeConstants.JJTOBJECTEXP:
			processObjectExp((ObjectExp) subNode);
			break;
		case QueryParserTreeConstants.JJTPROPERTYSPEC:
			if (jjPropFunc != 0)
			{
				// a prop function is applied, so keep the default node type
			}
			else
			{
				nodeType = QueryParserTreeConstants.JJTPROPERTYSPEC;
			}
			processPropertySpec((PropertySpec) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		default:
			// Other node types are processed as plain expressions with no flags.
			processExpression(subNode, 0, null, jjOpType);
		}
		return nodeType;
	}
	
	private PropertyInfo getMergedPropertyFromAlias(AdHocTableInfo ahti, String propName)
	{
        PropertyInfo pi = null;
		// Used for ORDER BY. Finds client-visible selections of this table whose alias matches and
		// returns the underlying merged property. Custom function aliases and two matching
		// selections are rejected.
		for ( int i = 0; i < numSelectedProperties(); i++)
		{
			SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(i);
			if ( sp.aliasName != null && sp.returnToClient && sp.aliasName.equalsIgnoreCase(propName) && sp.tableNum == ahti.tableNum)
			{
                if ( sp.customFunction != null )
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_ORDERABLE, sp.aliasName, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                PropertyInfo tmpPi = ahti.getMergedPropertyNoError(sp.mergedProperty.getSymbolicPropertyName());
				if ( tmpPi != null )
				{
                    if ( pi != null )
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_AMBIGUOUS_PROPERTY, propName,
    							ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                    }
                    pi = tmpPi;
				}
			}
		}
        return pi;
	}
	
	private void getPropertySpecInfo(PropertySpec node)
	{
		String propName = node.getPropertyName();
		// Resolves a name to a table and merged property, setting the lastColumn fields and
		// lastDataType. '*' and Content leave the merged property null.
		lastColumnTable = null;
		lastColumnProperty = null;
		lastColumnMergedProperty = null;
		if ( propName == null )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"PropertyName", "null"},
					ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		if (node.getClassName() != null && node.getClassName().length() > 0)
		{
			lastColumnTable = findTableInfo(node.getClassName().toLowerCase(), false);
			if ( propName.equals("*") || propName.equalsIgnoreCase("Content") )
			{
				// "*" or Content: no merged property needed
			}
			else
			{
				lastColumnMergedProperty = lastColumnTable.getMergedProperty(propName);
			}
		}
		else if ( propName.equals("*") || propName.equalsIgnoreCase("Content") )
		{
			// "*" or Content without a class name: no further processing needed.
		}
		else
		{
			// Unqualified names search this query's tables and, in ORDER BY, also select aliases;
			// two matches are ambiguous.
			for (int j = numOuterNestedTables; j < tableInfoList.size(); j++)
			{						
				AdHocTableInfo ahti = getTableInfo(j);
				PropertyInfo tmpPi = ahti.getMergedPropertyNoError(propName);
                if ( tmpPi == null && stmt.activeClauseType == 2 )
                {
                    // try the name as an alias of a selected property
                    tmpPi = getMergedPropertyFromAlias(ahti, propName);
                }
				if ( tmpPi != null )
				{
					if (lastColumnMergedProperty != null)
					{
						throw new EngineRuntimeException(ExceptionCode.RETRIEVE_AMBIGUOUS_PROPERTY, propName,
								ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());						
					}
					lastColumnMergedProperty = tmpPi;
					lastColumnTable = ahti;
				}
			}
			if ( lastColumnMergedProperty == null )
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, propName,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());				
			}
		}
		// lastColumnProperty becomes null when the property is not in this store, and the caller
		// then emits null.
		if (lastColumnMergedProperty != null)
		{
			lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
			lastDataType = lastColumnMergedProperty.getDataType();
		}
	}

	private void getSatisfiesPropertySpecInfo(PropertySpec node)
	{
		// Inside a SATISFIES condition names resolve against the qualified class or the dependent
		// table. An unknown name leaves lastColumnMergedProperty null, which processPropertySpec
		// rejects.
		lastColumnTable = getDependentTableInfo(node);
		lastColumnMergedProperty = lastColumnTable.getMergedPropertyNoError(node.getPropertyName());
		if (lastColumnMergedProperty != null)
		{
			lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
			lastDataType = lastColumnMergedProperty.getDataType();
		}
	}

	private AdHocTableInfo getDependentTableInfo(PropertySpec node)
	{
		String className = node.getClassName();
		if ( className != null && className.length() > 0)
		{
			return findTableInfo(className.toLowerCase(), false);
		}
		else
			return lastDependentTable;
	}

	private void getDependentPropertyInfo(PropertySpec node)
	{
		// Resolves the SATISFIES left-hand property, then makes a dependent table for its required
		// class the new lastDependentTable. A nested SATISFIES gets a table number one above the
		// enclosing one, giving distinct L<n> aliases.
		if (lastDependentTable == null)
		{
			getPropertySpecInfo(node);
		}
		else
		{
			lastColumnTable = getDependentTableInfo(node);
			lastColumnMergedProperty = lastColumnTable.getMergedPropertyNoError(node.getPropertyName());
			if (lastColumnMergedProperty != null)
			{
				lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
				lastDataType = lastColumnMergedProperty.getDataType();
			}
		}
		if (lastColumnProperty != null)
		{
			// An object property without a required class cannot name the dependent class.
			if (lastColumnProperty.getRequiredClass() == null)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY, getErrorLocation(node),
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}

			AdHocTableInfo ahti = new AdHocTableInfo();

			ahti.isDependent = true;
			ahti.mergedClass = getMergedClassInfo(lastColumnProperty.getRequiredClass());
			ahti.requiredClass = ahti.mergedClass.getScopeClassInfo(objStoreIndex);

			if ( lastDependentTable != null )
			{
				ahti.tableNum = lastDependentTable.tableNum + 1;
			}
			lastDependentTable = ahti;
		}
	}

    /*
     * 1. Populate last property with property information. Fields affected:
     * lastColumnTable, lastColumnProperty, lastColumnMergedProperty, lastDataType.
     * 2. Call appendPropertyToStmt() with column information, or append null for a
     * property undefined in the merged scope.
     */
    private void processPropertySpec(PropertySpec node, int expFlags, int jjOpType,
            int jjPropFunc) {
        // jjOpType 39 resolves a SATISFIES left side; otherwise a dependent table in scope means
        // SATISFIES rules, and normal lookup applies otherwise.
        if (jjOpType == 39) {
            getDependentPropertyInfo(node);
        } else if (lastDependentTable != null) {
            getSatisfiesPropertySpecInfo(node);
        } else {
            getPropertySpecInfo(node);
        }
        if (lastColumnMergedProperty == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, node.getPropertyName(),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        // Defined properties must also be queryable before any SQL is written.
        if (!lastColumnMergedProperty.isQueryable()) {
            throw new EngineRuntimeException(ExceptionCode.E_PROPERTY_NOT_SEARCHABLE,
                    lastColumnMergedProperty.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext());
        }
        if (lastColumnProperty != null) {
            appendPropertyToStmt(lastColumnProperty, lastColumnTable.mergedClass, lastColumnTable.isDependent,
                    lastColumnTable.tableNum, expFlags, jjOpType, jjPropFunc);
            // A WHERE condition on the content table is noted for the caller's content search
            // handling.
            if (stmt.activeClauseType == 1 && lastColumnTable.isContentTable()) {
                hasContentPropertyConditions = true;
            }
        } else if (stmt.activeClauseType != 2) {
            // Outside ORDER BY an undefined property becomes " null" and sets
            // foundUndefinedProperty. In ORDER BY nothing is emitted, and processOrderProperty
            // removes the separator.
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
        // Single-valued properties emit their column. List properties emit a sub-query on the list
        // table whose shape depends on jjOpType, then bind the class-change root class id for list
        // tables and finally the property id.
        if (prop.getColumnName() == null) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_NO_COLUMN_DEFINED,
                    prop.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                    getAdditionalContext());
        }
        // Flag 32 (ExpListIntersection) only checks the column; processIntersectsListNodes writes
        // the SQL itself.
        if ((expFlags & 0x20) != 0) {
            return;
        }
        switch (prop.getCardinality().getValue()) {
            case 0: // single-valued
                appendColumnNameToStmt(prop, isDependent, tableNum, jjPropFunc);
                break;
            case 2: // LIST-valued
            {
                // A table named LISTOF..., or persistence type 2, has a parent_id_class column
                // that must match this class or be null.
                String tableName = prop.getTableName(); // old-style list tables are prefixed with LISTOF
                boolean isListTable = false;
                if (tableName != null
                        && (tableName.toUpperCase()
                                .startsWith("LISTOF")
                                || prop.persistenceType() == 2)) {
                    isListTable = true;
                }
                // These forms leave "EXISTS (... and L.col" open. The caller appends the
                // comparison or pattern and the closing parenthesis, as processLikePredicate,
                // processInTest and processIntersectsPredicate do.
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
                    // IS NULL form: flag 64 (ExpIsNullTest) adds NOT, so "IS NULL" on a list means
                    // it has no elements. processNullTest adds no IS NULL text for lists.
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
                    // SATISFIES form, aliased L<n> after the dependent table;
                    // processSatisfiesPredicate appends the inner condition and closes it.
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
                    // Any other use becomes a scalar sub-query that returns the list column.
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
                // Bindings are added after the SQL text, class id before property id, matching the
                // order of their markers.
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
     * Maps 1 to LOWER (or the configured function for long columns on DatabaseType.DB2) and 2 to
     * UPPER. Codes 0, 3, 4 and -1 give no wrapper.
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
        // The qualified column name is recorded as a statement component for the active clause
        // before it is appended.
        String tableColName = getTabledColumn(isDependentTable, tableNum, prop.getColumnName(),
                prop);
        stmt.addStmtComponent(tableColName, prop, stmt.activeClauseType);
        appendColumnNameToStmt(tableColName, prop.getDataType(), jjPropFunc);
    }

    private void appendColumnNameToStmt(String colName, int colDataType, int jjPropFunc) {
        // With forced case-insensitive search, string columns with code 0 or 4 are lowered.
        // Passing -1 keeps them raw, which the continue clause does for IS NULL tests.
        if (forceCaseInsensitiveSearch) {
            if ((jjPropFunc == 0 ||
                    jjPropFunc == 4) &&
                    colDataType == TypeID.STRING_AS_INT) {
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

    private void processObjectExp(ObjectExp node) {
        // Object(prop) requires a GUID property. Object('text') binds an id, the id of a folder
        // with that path, or the zero id.
        if (node.jjtGetNumChildren() == 1) {
            PropertySpec n = (PropertySpec) node.jjtGetChild(0);
            processPropertySpec(n, 0, 40, 0);
            if (lastDataType != TypeID.GUID_AS_INT) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_OBJECT_FUNCTION,
                        n.getPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
        } else {
            Id objectId = getObjectExpId(node);
            stmt.appendActiveClause(" ?");
            stmt.addWhereInBinding(objectId);
        }
        lastDataType = TypeID.OBJECT_AS_INT;
    }

    protected Id getObjectExpId(ObjectExp node) {
        // Tries the text as an id, then as a folder path, and falls back to the zero id so the
        // query still runs.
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

    private void processTimeSpanExp(TimeSpanExp node) {
        // Allowed only directly inside arithmetic. The value must parse as a long, and the unit is
        // second, minute, hour or day, singular or plural, in any case.
        Node parent = node.jjtGetParent();
        if (parent != null && parent.getNodeType() != QueryParserTreeConstants.JJTARITHEXP) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                    new Object[] { "TIMESPAN" }, ExceptionContext.RETRIEVE_INVALID_TIMESPAN_EXPRESSION,
                    null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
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
        // Typed as a date so processArithExp accepts it after a date operand.
        lastDataType = TypeID.DATE_AS_INT;
    }

    private void throwBadTimeSpanParameter(TimeSpanExp node, String badParam) {
        String timeSpanExp = "TimeSpan(" + node.getValueExpression() + ", " + "'" + node.getUnitExpression() + "')";
        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.RETRIEVE_INVALID_TIMESPAN_PARAMETER,
                new Object[] { badParam, timeSpanExp }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }

    private void processNowExp(NowExp node) {
        // The database's current UTC date expression is inlined, not bound.
        stmt.appendActiveClause(" " + dbContext.getCurrentUTCDateFunction());
        lastDataType = TypeID.DATE_AS_INT;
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
        // Literal types map as 1 string, 2 long, 3 double, 4 ISO date, 5 W3C date, 6 boolean
        // (UNKNOWN gives null) and 7 id; any other type throws.
        Object value;
        switch (node.getType()) {
            case 1: // string
            {
                lastDataType = TypeID.STRING_AS_INT;
                return node.getText();
            }
            case 2:
                lastDataType = TypeID.LONG_AS_INT;
                value = Integer.valueOf(node.getText());
                return value;
            case 3:
                lastDataType = TypeID.DOUBLE_AS_INT;
                value = Double.valueOf(node.getText());
                return value;
            case 4:
                lastDataType = TypeID.DATE_AS_INT;
                value = QueryParserHelper.parseIsoDate(node.getText());
                return value;
            case 5:
                lastDataType = TypeID.DATE_AS_INT;
                value = QueryParserHelper.parseW3cDate(node.getText());
                return value;
            case 6:
                lastDataType = TypeID.BOOLEAN_AS_INT;

                if (node.getText().compareToIgnoreCase("UNKNOWN") == 0) {
                    value = null;
                } else if (node.getText().compareToIgnoreCase("TRUE") == 0) {
                    value = java.lang.Boolean.TRUE;
                } else {
                    value = java.lang.Boolean.FALSE;
                }
                return value;
            case 7:
                lastDataType = TypeID.GUID_AS_INT;
                value = new Id(node.getText());
                return value;
            default:
                throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    /**
     * Three paths: cast mode, forced lower-case strings, or a plain "?" marker. Booleans outside a
     * comparison become a constant condition. lastDataType is set from the literal type at the end
     * in every path.
     */
    private void processLiteral(Literal node, boolean inComparison, boolean needsCast) {
        if (needsCast) {
            // In cast mode, date and id literals are rejected. Booleans become 1, 0 or NULL, and
            // other values are bound with a cast marker.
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
                    // The value is converted twice, once to bind and once to choose the cast size.
                    stmt.addWhereInBinding(getLiteralValue(node));
                    appendMarkerWithCast(getLiteralValue(node), node.getType());
                    break;
            }
        } else if (forceCaseInsensitiveSearch && node.getType() == 1) {
            // Case-insensitive strings are bound and lowered in SQL.
            appendCaseInsensitiveString(node.getText());
        } else {
            switch (node.getType()) {
                case 6:
                    // In a comparison, TRUE and FALSE are bound, and UNKNOWN becomes NULL.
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
        // Recorded for every path, including cast and case-insensitive ones, so comparison checks
        // see the literal's type.
        switch (node.getType()) {
            case 1: // string
                lastDataType = TypeID.STRING_AS_INT;
                break;
            case 2:
                lastDataType = TypeID.LONG_AS_INT;
                break;
            case 3:
                lastDataType = TypeID.DOUBLE_AS_INT;
                break;
            case 4:
            case 5:
                lastDataType = TypeID.DATE_AS_INT;
                break;
            case 6:
                lastDataType = TypeID.BOOLEAN_AS_INT;
                break;
            case 7:
                lastDataType = TypeID.GUID_AS_INT;
                break;
            default:
                lastDataType = 0;
                break;
        }
    }

    private void appendCaseInsensitiveString(Object literalValue) {
        // An id string is bound in lower case
        if (Id.isId((String) literalValue)) {
            // An id-shaped string is bound lower-cased without LOWER in SQL; other strings are
            // bound as written and lowered in SQL, for example " LOWER(?)".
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
        // Only strings under forced case-insensitive search are lowered; every other value is
        // bound plainly.
        if (literalValue instanceof String && forceCaseInsensitiveSearch) {
            appendCaseInsensitiveString(literalValue);
        } else {
            stmt.appendActiveClause(" ?");
            stmt.addWhereInBinding(literalValue);
        }
    }

    private void appendMarkerWithCast(Object literalValue, int literalType) {
        // Only DatabaseType.DB2 gets explicit casts. Strings take the smallest VARGRAPHIC size
        // that fits: 300 characters gives 1024, and more than 16336 throws.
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

    private void processBooleanOperator(Node node) {
        // Joins children with AND or OR. The WHERE length and binding count are taken before each
        // child, so an OR term that met an undefined property can be cut back, text and bindings
        // both.
        stmt.appendWhere(" (");
        int expCount = 0;
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
            int whereClauseLength = stmt.getWhereClauseLength();
            int whereClauseBindings = stmt.getInBindingSize();
            Node n = node.jjtGetChild(i);
            if (n != null) {
                // The keyword is written before processing each child after the first, so it is
                // cut back together with a dropped term.
                if (expCount > 0) {
                    if (node.getNodeType() == QueryParserTreeConstants.JJTAND) {
                        stmt.appendWhere(" AND");
                    } else {
                        stmt.appendWhere(" OR");
                    }
                }
                expCount++;
                // Each child is validated as an operand of the enclosing AND or OR.
                processExpression(node.jjtGetChild(i), 0,
                        node.getNodeType() == QueryParserTreeConstants.JJTAND ? operCache.getAndOper() : operCache.getOrOper(),
                        node.getNodeType());
                // drop an OR term that refers to an undefined property
                if (foundUndefinedProperty && node.getNodeType() == QueryParserTreeConstants.JJTOR) {
                    stmt.truncateInBindingToSize(whereClauseBindings);
                    stmt.truncateWhere(whereClauseLength);
                    foundUndefinedProperty = false;
                    expCount--;
                }
            }
        }
        // "A OR B" with B undefined leaves " (A)". With both undefined it leaves " ()" and sets
        // the flag, so the enclosing statement stops.
        if (expCount == 0) {
            foundUndefinedProperty = true;
        }
        stmt.appendWhere(")");

    }

    private void processNot(Not node) {
        stmt.appendWhere(" NOT (");
        // The child is validated as an operand of NOT inside " NOT (...)".
        if (node.jjtGetNumChildren() != 1) {
            throwBadChildCount("NOT");
        }
        processExpression(node.jjtGetChild(0), 0, operCache.getNotOper(),
                19);
        stmt.appendWhere(")");
    }

    private void processLikePredicate(LikePredicate node) {
        if (node.jjtGetNumChildren() != 2) {
            throwBadChildCount("LIKE");
        }
        // The pattern side is a literal or LOWER/UPPER of a literal. The property is validated
        // against the LIKE operator before and after the pattern.
        processPropertyExp((PropertyExp) node.jjtGetChild(0), 0, 26,
                0);
        validateOperand((PropertyExp) node.jjtGetChild(0), operCache.getLikeOper(),
                50, lastDataType, null, 4);
        // The merged property is kept because processing the pattern changes the shared fields.
        PropertyInfo expPi = lastColumnMergedProperty;
        stmt.appendWhere(" LIKE");
        SimpleNode subNode = (SimpleNode) node.jjtGetChild(1);
        int nodePropFunc = 0;
        switch (subNode.getNodeType()) {
            case QueryParserTreeConstants.JJTLITERAL:
                break;
            case QueryParserTreeConstants.JJTLOWEREXP:
                nodePropFunc = 1;
                break;
            case QueryParserTreeConstants.JJTUPPEREXP:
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
            if (child.getNodeType() != QueryParserTreeConstants.JJTLITERAL) {
                throwBadParseType(child);
            }
            processBuiltInFunction(subNode, 0, 26, nodePropFunc);
        } else {
            processLiteral((Literal) subNode, false, false);
        }
        // A list property left "EXISTS (... and L.col" open; it is closed here, after the pattern.
        if (expPi.getCardinality() == Cardinality.LIST) {
            stmt.appendWhere(")");
        }
        validateOperand((PropertyExp) node.jjtGetChild(0), operCache.getLikeOper(),
                50, lastDataType, null, 8);
    }

	private void processFolderPredicate(FolderPredicate node)
	{
		// Emits "column IN (sub-query)", using Container for folders and Relationship for other
		// objects. INFOLDER matches direct children. INSUBFOLDER matches any depth through
		// HierarchyIndex, or everything filed when the root folder is given.
		if (node.jjtGetNumChildren() != 3)
			throwBadChildCount("IN FOLDER");

		if (node.jjtGetChild(0).getNodeType() != QueryParserTreeConstants.JJTPROPERTYEXP)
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

		// A GUID literal, or a string shaped like one, is used directly. Other strings are looked
		// up as paths, with the zero id when the folder is not found.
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

		// The folder-or-not choice comes from the class of the property's table.
		boolean isFolder = objStoreCache.isKindOf(lastColumnTable.mergedClass, Constants.Class_Folder);
		stmt.appendWhere(" IN (");

		// Check call context for "Don't Return Recoverables" flag.
		// If it's set, don't return any object in a folder marked for deletion.
		boolean hideMarkForDeleted = CallState.getCallContext().hideRecoverableObjects(getDbContext().getObjectStoreId());

		if (folderOp.getText().compareToIgnoreCase("INSUBFOLDER") == 0)
		{
			useOracleOptimization = true;

			// For the root folder no hierarchy join is needed: every folder except the root, or
			// every filed object, qualifies.
			if (GUIDConstants.fnId_RootFolder.equals(folderId))
			{
				if (isFolder)
				{
					// Folders: everything in the Container table except the root folder itself
					stmt.appendWhere("select C.object_id from " + 
							stmt.getQualifiedDBObjectName("Container") + " C" +
							" where C.object_id <> ?");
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

	private void processNullTest(NullTest node)
	{
		if (node.jjtGetNumChildren() != 1)
			throwBadChildCount("IS NULL");
		// IS NULL adds flag 64. 12 is ExpAnyCard plus ExpLongString, so list and long string
		// properties are allowed.
		int nullTest = (node.isTestNotNull()) ? 0 : 64;

		processExpression(node.jjtGetChild(0), 12 + nullTest,
				operCache.getIsNullOper(), 29);

		// if last column was associated with a multi-valued property,
		// the "is null" test is not appended here
		if (lastColumnMergedProperty != null && lastColumnMergedProperty.getCardinality() == Cardinality.LIST)
			return;
		// Single-valued case; list properties were already handled by EXISTS or NOT EXISTS.
		stmt.appendWhere(" IS");
		if (node.isTestNotNull())
			stmt.appendWhere(" NOT");
		stmt.appendWhere(" NULL");
	}

	private void processInTest(InTest node)
	{
		int numChildren = node.jjtGetNumChildren();
		if (numChildren != 2)
			throwBadChildCount("IN");

		// Three forms: a sub-query, a literal or object list, or a single value whose second child
		// must be multi-valued.
		SimpleNode n = (SimpleNode)node.jjtGetChild(1);

		if (n.getNodeType() == QueryParserTreeConstants.JJTDAPHNEQUERY)
		{
			// The IN operand is validated, then followed by " IN (" and the sub-query; the final
			// parenthesis closes it.
			processExpression(node.jjtGetChild(0), 1, operCache.getInOper(), 30);
			stmt.appendWhere(" IN (");
			processDaphneSubQuery((DaphneQuery)n);
		}
		else if ((n.getNodeType() == QueryParserTreeConstants.JJTLITERALLIST) || (n.getNodeType() == QueryParserTreeConstants.JJTOBJECTLIST))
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

			// Single value: child 1 must be multi-valued (flags 3 include ExpMultCard). Its list
			// form leaves "EXISTS (... and L.col" open, the value follows " = ", and the final
			// parenthesis closes EXISTS.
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

	private void processDaphneSubQuery(DaphneQuery node)
	{
		// Builds the sub-query in a fresh nested statement that sees every outer table first.
		// Correlated names resolve, and numOuterNestedTables keeps unqualified names local. Its
		// bindings and SQL are then copied into this WHERE clause.
		AdHocClassRetriever cr = new AdHocClassRetriever(metaCache,objStoreCache,null, 
				CallState.getCallContext().getDBContext(objStoreCache.getObjectStoreId()));
		cr.adHocStmt = new AdHocStatement(metaCache, objStoreCache, dbContext, connection, searchString, returnEngineObjects, false, objStoreIndex, 
				false, pageSize, false, false, null, mergedScopeRankOverrideRequired, true);
		cr.adHocStmt.nestedSelect = true;

		// The nested statement inherits filter mappings and case behaviour because its constructor
		// skipped store settings.
		cr.adHocStmt.filterElementMap = filterElementMap;
		cr.adHocStmt.orderedFilterTypes = orderedFilterTypes;
		cr.adHocStmt.forceCaseInsensitiveSearch = forceCaseInsensitiveSearch;

		// Outer tables are re-added in the same order, so their table numbers and T<n> aliases
		// match the outer query.
		for (int i = 0; i < tableInfoList.size(); i++)
		{
			// copy each table in current query into the subquery
			AdHocTableInfo ahti = getTableInfo(i);
			cr.adHocStmt.addFromClass(ahti.mergedClass.getSymbolicClassName(), ahti.aliasClassName, ahti.contentTableName, !ahti.includeSubClasses, 0);
		}
		cr.adHocStmt.numOuterNestedTables = tableInfoList.size();

		// the nested statement should return the entire result set, so use a very large page size
		cr.adHocStmt.buildSQLStatement(node, null, 2000000000, 2000000000);

		// check if the oracle optimization was used
		if (cr.adHocStmt.useOracleOptimization)
			useOracleOptimization = true;

		// Content conditions inside the sub-query count for the outer query.
		if (!hasContentPropertyConditions)
			hasContentPropertyConditions = cr.adHocStmt.hasContentPropertyConditions;

		// Content search inside a sub-query is rejected.
		if (cr.adHocStmt.contentTable != null)
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_CBR_SUBQUERY, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

		// When every table is a dummy, the sub-query becomes an always-empty select.
		if (cr.adHocStmt.noTableCnt >= cr.adHocStmt.tableInfoList.size())
		{
			// no table to select from: the subquery yields no rows
			stmt.appendWhere("SELECT null WHERE (1=0)");
		}
		else
		{
			// Sub-query bindings are appended at this point because its SQL text is inserted here.
			int numBindings = cr.adHocStmt.stmt.getInBindingSize();
			for (int i = 0; i < numBindings; i++)
				stmt.addWhereInBinding(cr.adHocStmt.stmt.getInBinding(i));

			stmt.appendWhere(cr.adHocStmt.stmt.getNestedSQL());

			// Sliced tables and sliced sub-queries propagate, which later picks the sliced fast N
			// threshold.
			stmt.addCorrelatedSlicedTables(cr.adHocStmt.stmt.getCorrelatedSlicedTables());
			if (cr.adHocStmt.stmt.isSliced() || cr.adHocStmt.hasSlicedSubquery)
				hasSlicedSubquery = true;
		}

		// The first selection with a column gives lastDataType, which IN and comparison checks
		// use.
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
		// Every element must match the type saved on entry, which is the left-hand operand's;
		// string elements may convert to ids.
		int saveLastDataType = lastDataType;
		int saveLastNodeType = lastNodeType;

		for (int i = 0; i < n.jjtGetNumChildren(); i++)
		{
			SimpleNode subn = (SimpleNode)n.jjtGetChild(i);
			if (subn.getNodeType() == QueryParserTreeConstants.JJTLITERAL)
				processExpression(subn, 1, operCache.getInOper(), jjOpType);
			else if (subn.getNodeType() == QueryParserTreeConstants.JJTOBJECTEXP)
			{
				processObjectExp((ObjectExp)subn);
				lastNodeType = QueryParserTreeConstants.JJTOBJECTEXP; // fix any changes made in processObjectExp()
			}
			else
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, getErrorLocation(subn), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

			// Each element is checked against the saved left-hand type and node type.
			validateCompareDataType(saveLastNodeType, saveLastDataType, subn);

			if (i+1 < n.jjtGetNumChildren())
				stmt.appendWhere(",");
		}
	}

	private void processExistenceTest(ExistenceTest node)
	{
		if (node.jjtGetNumChildren() != 1)
			throwBadChildCount("EXISTS");

		stmt.appendWhere(" EXISTS (");
		processDaphneSubQuery((DaphneQuery)node.jjtGetChild(0));
		stmt.appendWhere(")");
	}


	private void processIsClass(Node node, boolean isOfClass)
	{
		// ISCLASS binds the exact class id against object_class_id. ISOFCLASS uses the
		// class-and-subclass predicate from appendInClass, or "1=1" when none is needed. A class
		// missing in this store binds the zero id.
		if (node.jjtGetNumChildren() != 2)
			throwBadChildCount(isOfClass ? "ISOFCLASS" : "ISCLASS");

		String aliasName = ((TestObject)node.jjtGetChild(0)).getText();
		AdHocTableInfo ahti = findTableInfo(aliasName.toLowerCase(), false); 
		String className = ((TestClass)node.jjtGetChild(1)).getText();

		ClassInfo ci = getMergedClassInfo(className).getScopeClassInfo(objStoreIndex);

		if (!(ci != null && isOfClass))
			stmt.appendWhere(" " + getTabledColumn(ahti.isDependent, ahti.tableNum, "object_class_id=?"));
		if (ci != null)
		{
			if (isOfClass)
			{
				// table alias without its trailing separator
				String tableAlias = getTabledColumn(ahti.isDependent, ahti.tableNum, "");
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
		// Names already in ORDER BY, as lower-case "class.property", so DISTINCT and continuation
		// columns are not added twice.
		HashSet<String> hs = new HashSet<String>();
		// The arrays are sized up front: explicit entries minus dropped Rank entries, plus every
		// selection and OVP for DISTINCT, plus one Id per table when continuable. Example: 2
		// entries, DISTINCT with 3 selections and 1 OVP, continuable with 2 tables gives 2 + 4 + 2
		// = 8.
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
		// Rank entries are counted, and orderByRankRemoved is set, only when a content test was
		// recorded under a rank override.
		if (rankOverrideRequired && contentSearchString != null)
		{
			if (orderByCount > 0)
			{
				numRankPropsRemoved = getNumOrderByRankProps(orderClause, orderByCount);
			}
		}

		orderByInfo.initArrays(orderByCount + extraOrderFields - numRankPropsRemoved);

		for (int i = 0; i < orderByCount; i++)
		{
			Node n = orderClause.jjtGetChild(i);
			if (!(n instanceof OrderProperty))
				throwUnexpectedNode("ORDER BY");
			// Dropped Rank entries are skipped; they were not allocated.
			if (orderByRankRemoved)
			{
				if (isOrderByRankProperty((OrderProperty)n))
					continue;
			}
			processOrderProperty((OrderProperty)n);
			// A DISTINCT object property gets its _class or _home companion column immediately
			// after.
			if (rootNode.isQueryDistinct() && lastDataType == TypeID.OBJECT_AS_INT)
				processDistinctOVP(lastColumnProperty, lastColumnTable, orderByInfo.columnIndex[orderByInfo.numOrderColumns-1]);
			hs.add(lastColumnTable.mergedClass.getSymbolicClassName().toLowerCase() + "." +
					lastColumnMergedProperty.getSymbolicPropertyName().toLowerCase());
		}

		// note whether Rank is one of the order by properties
		PropertyInfo[] props = orderByInfo.props;
		// Scans the whole props array; unused slots are null and skipped.
		for (int i=0; i < props.length; i++)
		{
			PropertyInfo prop = props[i];
			if (prop != null && prop.getPrimaryId().equals(Constants.Prop_Rank))
			{
				orderByScore = true;
				break;
			}
		}

		// DISTINCT adds each selection not yet ordered, in ascending order, so equal rows sort
		// together.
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
					// Id and This count as the same ordering, so one is skipped when the other is
					// present.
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

					// Only orderable, selectable properties that exist in this store are added.
					if (sp.mergedProperty.isOrderable() && sp.mergedProperty.isSelectable() && sp.propertyInfo != null)
					{
						if (orderByInfo.nonNullCount > 0) 
							stmt.appendOrderBy(", ");
						appendColumnNameToStmt(sp.propertyInfo, false, sp.tableNum, 0);
						stmt.appendOrderBy(" ASC");
						int colIndex = sp.getColumnIndex();
						// This is ordered through the retriever's object id column.
						if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_This))
						{
							// if property is This, then we are ordering by generator object id
							colIndex = ahti.retriever.objectIdColumn;
						}
						orderByInfo.addOrderBy(sp.propertyInfo, sp.mergedProperty, true, colIndex, i, ahti);
						if (sp.propertyInfo.getDataType() == TypeID.OBJECT_AS_INT)
							processDistinctOVP(sp.propertyInfo, ahti, colIndex);
					}
				}
			}
		}
		// build order by clause for continuable query
		if (continuable)
		{
			// Continuable queries end with each table's Id unless Id or This is already present,
			// which makes the order unique per row.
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
						// The Id is recorded even when absent in this store, with a null scope
						// property. processContinueClause writes "1 = 1" for such a column.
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
				// Single-store content search with a required content table, ordered "Rank DESC,
				// Id" or only by the added Id columns, sorts by seqnum instead. cbrContinuable
				// then makes the continue clause read CBR counters.
				stmt.setOrderBy("seqnum ASC");
				stmt.addToSelectList("seqnum");

				// Add columns for continuation
				if (CBRSearchType.TEXT_SEARCH == getCBRSearchType())
				{
					// Text search also returns the columns needed for its own continuation.
					stmt.addToSelectList("index_id");
					stmt.addToSelectList("continue_from");
				}

				cbrContinuable = true;
			}
		}
	}
    /**
     * Counts ORDER BY Rank entries. Each needs Rank of a content search class in the select list,
     * and any match sets orderByRankRemoved.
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
     * Rank counts when unqualified, or when qualified with the content table's alias (or its class
     * name when there is no alias). A qualified Rank without a content table throws.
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
    /**
     * Emits one ORDER BY entry and adds its column to the select list for continuation values. The
     * merged property must also be selected, compared by object identity.
     */
    private void processOrderProperty(OrderProperty node) {
        int i;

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
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_ORDERABLE, lastColumnMergedProperty.getSymbolicPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        // An undefined column emits nothing, so the ", " added above is removed. The entry is
        // still recorded, with a null property.
        if (lastColumnProperty == null) {
            if (orderByInfo.nonNullCount > 0) {
                stmt.truncateOrderBy(2);            // don't include ", " delimiter
            }
        }
        else {
            if (!node.isDirectionAscending())
                stmt.appendOrderBy(" DESC");
            else
                stmt.appendOrderBy(" ASC");
            // The returned select column index is where the continuation value for this entry is
            // read.
            columnIndex = stmt.addToSelectList(lastColumnTable.tableNum, lastColumnProperty.getColumnName(), lastColumnProperty);
        }

        // The same merged property object must appear among the selections; its index is stored
        // with the entry.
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

    /**
     * Writes "COALESCE(column,literal)" with function code 4. The literal is stored at the index
     * the next addOrderBy will use, so the continue clause can rebuild the same expression.
     */
    private void processCoalesce(CoalesceExp node) {
        if (node.jjtGetNumChildren() != 2) throwBadChildCount("COALESCE");
        Node n1 = node.jjtGetChild(0);
        if (!(n1 instanceof PropertySpec)) throwUnexpectedNode("COALESCE");
        Node n2 = node.jjtGetChild(1);
        if (!(n2 instanceof Literal)) throwUnexpectedNode("COALESCE");

        stmt.appendActiveClause("COALESCE(");
        processPropertySpec((PropertySpec)n1, 0, 48, 4);
        int saveLastDataType = lastDataType;
        stmt.appendActiveClause(",");
        processLiteral((Literal)n2, true, false);

        lastNodeType = QueryParserTreeConstants.JJTLITERAL;
        // The literal must have the column's type.
        validateCompareDataType(11, saveLastDataType, node);

        stmt.appendActiveClause(")");

        if (orderByInfo.coalesceValues == null) {
            orderByInfo.coalesceValues = new Object[orderByInfo.props.length];
        }
        orderByInfo.coalesceValues[orderByInfo.numOrderColumns] = getLiteralValue((Literal)n2);
    }

    /**
     * For an object property with an abstract required class (suffix _class) or foreign objects
     * (_home), also orders by the companion column, recorded at columnIndex + 1. A column named c
     * adds c_class.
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

        stmt.appendOrderBy(", ");

        appendColumnNameToStmt(piFabricated, false, ahti.tableNum, 0);
        stmt.appendOrderBy(" ASC");
        orderByInfo.addOrderBy(piFabricated, piFabricated, true, columnIndex + 1, columnIndex + 1, ahti);

        return;
    }

    /**
     * Parses the continuation string and adds a WHERE predicate that resumes after the last
     * returned row. Layout: optional '=' (resume inclusively) or '!', optional "Count:n;", then
     * '+' for DISTINCT, '&' for DB-first CBR, CBR counters for seqnum ordering, or encoded ORDER
     * BY values followed by the record count.
     */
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
            // '=' makes the last column compare with >= or <=, and lowers the CBR start count by
            // one.
            equal = true;
            cf = cf.substring(1);
        }
        else if (cf.charAt(0) == '!') {
            equal = false;
            cf = cf.substring(1);       // discard char like '=', but don't set flag
        }

        if (cf.startsWith("Count:")) {
            // If there is a leading 'Count:n;' (where n is an integer) item,
            // keep it in resultCountContinuation.
            int semipos = cf.indexOf(";");
            if (semipos < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            // "=Count:40;rest" keeps "Count:40;" in resultCountContinuation and continues with
            // "rest".
            resultCountContinuation = cf.substring(0, semipos+1);
            cf = cf.substring(semipos+1);
        }

        // If the query is distinct and the continuation string has a leading '+'
        // then only the columns in the select list are used to find the
        // continuation point.
        boolean optimizeDistinct = false;

        if (rootNode.isQueryDistinct() && cf.charAt(0) == '+') {
            // '+' limits the resume columns to those in the select list; it only applies to
            // DISTINCT.
            optimizeDistinct = true;
            cf = cf.substring(1);
        }
        else if (cf.charAt(0) == '&') {
            // '&' signifies a continuable CBR search
            continuedCBRDBFirst = true;

            // find the &n field
            int idx = 1;
            // "&75;..." sets cbrHitRatio to 75. With a content table, the next field up to ';' is
            // recsAlreadyReturned and no predicate is added.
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
        // Seqnum-ordered content search reads "returned;startCount;hitRatio;" plus "continue;" for
        // text search, and nothing may follow. "20;21;3;" gives 20 returned, start 21 (20 with
        // '=') and ratio 3.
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

        // parseContinueString returns one value per ORDER BY column plus the record count.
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

        // Finds the last usable column from the end. Trailing nulls that sort last are dropped,
        // and so are columns outside the select list under '+'. A null that sorts first is kept.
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
        // No usable column means the string cannot locate a row.
        if (maxIndex == 0) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
        // Previous row is contained in the object array, 0 through maxIndex-1.
        for (int i=0; i<maxIndex; i++) {
            // Builds the ordered "after" predicate. For ascending a, b it is "((a > ? OR a IS
            // NULL) OR (a = ? AND ((b > ? OR b IS NULL))))", with ">=" on the last column when '='
            // was given.
            PropertyInfo pi = orderByInfo.props[i];
            if (pi == null) {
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
                    // When nulls sort last, rows with a null here also come later, except Id in a
                    // single-table query.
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
                    // A null value where nulls sort first means any non-null value comes later.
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
                    // Equality on earlier columns uses IS NULL for null values, with function code
                    // -1 so the column is never lowered.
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
        // Closes the opening parenthesis and every " OR (" and " AND (" opened above.
        for (int i=0; i<numParens; i++) {
            stmt.appendWhere(")");
        }
    }

    private String getLastDistinctVals(String cf) {
        // Reads a length-prefixed field "len;values;". "5;abcde;rest" parses "abcde" as the
        // previous distinct row's ORDER BY values and returns "rest". A length of 0 stores
        // nothing.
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
    private static boolean nullsComeFirst(DatabaseType dbType, boolean ascending) {
        // Nulls sort first for ascending order only on DatabaseType.MSSQL, and for descending
        // order on every other type.
        if (ascending == true && dbType != DatabaseType.MSSQL ||
                ascending == false && dbType == DatabaseType.MSSQL) {
            return false;
        }
        return true;
    }

    // Process a ContentTest expression

    private void processContentTest(ContentTest contentTest)
    {
        // Only one CONTAINS or FREETEXT per query.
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

        // The tested property must be a string or ContentElements, and FREETEXT takes no property.
        // A property or searched class missing in this store keeps the join test but records no
        // search.
        getPropertySpecInfo((PropertySpec) n);

        boolean skipContent = false;
        String  propName    = null;

        if (lastColumnMergedProperty != null)
        {
            if (lastColumnProperty == null)
            {
                // Skip the contains, but keep the join.

                skipContent = true;
            }
            else
            {
                if (lastDataType != TypeID.STRING_AS_INT &&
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

        // The searched table is the property's own table, or the document table joined to the
        // content table.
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

        // The test is a boolean condition for validation by the enclosing operator.
        lastDataType = TypeID.BOOLEAN_AS_INT;

        // Only rows joined to the content table qualify.

        stmt.appendWhere("(NOT (T" + contentTable.tableNum + ".queried_object_id is null))");

        // The search details are recorded only when the content search can run in this store.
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
        // Under AND the content table must be inner-joined, and under OR it must not be; any other
        // parent except the WHERE clause is rejected.
        if ((n = n.jjtGetParent()) != null)
        {
            if (n.getNodeType() == QueryParserTreeConstants.JJTAND)
            {
                // Only a content table included via INNER JOIN may be used here.

                if (!contentTable.includedViaInnerJoin)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_SEARCH_OR, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }
            else if (n.getNodeType() == QueryParserTreeConstants.JJTOR)
            {
                // A content table included via INNER JOIN may not be used here.

                if (contentTable.includedViaInnerJoin)
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_SEARCH_AND, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }
            else if (n.getNodeType() != QueryParserTreeConstants.JJTWHERECLAUSE)
            {
                // Invalid operator
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_OPERATOR_FOR_CONTAINS, QueryParserTreeConstants.jjtNodeName[n.getNodeType()], ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
        }
    }

    // Process an IntersectsPredicate expression

    private void processIntersectsPredicate(IntersectsPredicate node)
    {
        // Two properties are compared through joined list tables. A property with a list or
        // sub-query becomes a multi-valued IN. The final ")" closes the EXISTS the list forms
        // leave open.
        if (node.jjtGetNumChildren() != 2)
        {
            throwBadChildCount("INTERSECTS");
        }

        boolean bListProp1 = ((SimpleNode)node.jjtGetChild(0)).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP;
        boolean bListProp2 = ((SimpleNode)node.jjtGetChild(1)).getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP;

        if (bListProp1 && bListProp2)
        {
            processIntersectsListNodes((PropertyExp)node.jjtGetChild(0), (PropertyExp)node.jjtGetChild(1));
        }
        else if (bListProp1 || bListProp2)
        {
            // Process a simple in statement.

            processExpression(node.jjtGetChild(bListProp1 ? 0 : 1), 3, operCache.getInOper(), 38);
            // The property's list form left "EXISTS (... and L.col" open before " IN (".
            stmt.appendWhere(" IN (");

            SimpleNode n = (SimpleNode) node.jjtGetChild(bListProp1 ? 1 : 0);
            if (n.getNodeType() == QueryParserTreeConstants.JJTLITERALLIST ||
                n.getNodeType() == QueryParserTreeConstants.JJTOBJECTLIST)
            {
                appendCommaSequence(n, 38);
            }
            else if (n.getNodeType() == QueryParserTreeConstants.JJTDAPHNEQUERY)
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

        stmt.appendWhere(")");
    }

    // Process an IntersectsPredicate's PropertyExp children.
    //
    // Both list properties are compared in an EXISTS subquery that joins their
    // list tables, L for the first property and M for the second.

    private void processIntersectsListNodes(PropertyExp node1, PropertyExp node2)
    {
        // Each property is first processed with flag 32, so it is only resolved and checked. The
        // first one's details are saved before the second overwrites them.
        processExpression(node1, 35, operCache.getInOper(), 38);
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

                // Wrapper functions on each side are applied to their list columns.
                int nodeFunc1 = getPropertyFunction(node1);
                int nodeFunc2 = getPropertyFunction(node2);

                String tableName = lastColumnProperty.getTableName();
                boolean isListTable = ((tableName != null) && (tableName.toUpperCase().startsWith("LISTOF") || (lastColumnProperty.persistenceType() == 2)));

                tableName = lastColumnProperty1.getTableName();
                boolean isListTable1 = ((tableName != null) && (tableName.toUpperCase().startsWith("LISTOF") || (lastColumnProperty1.persistenceType() == 2)));

                // Same class: both lists must belong to one object, so L and M join on parent_id
                // and the two properties must differ. Different classes: the values join, and each
                // list is tied to its own table.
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
                // Bindings follow marker order: L class, M class, L property id, M property id.
                if (isListTable)
                    stmt.addWhereInBinding(objStoreCache.getClassChangeRootClass(lastColumnTable.mergedClass).getClassId());

                stmt.addWhereInBinding(lastColumnProperty1.getPrimaryId());
                stmt.addWhereInBinding(lastColumnProperty.getPrimaryId());
            }
            else
            {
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
        // The left side creates a dependent table for the referenced class. It is registered in
        // classMap so the inner condition can use its alias, and both the entry and the previous
        // dependent table are restored afterwards, allowing nesting.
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
		if (alias != null && alias.length() > 0)
        {
            key = alias.toLowerCase();

            lastDependentTable.aliasClassName = alias;
        }
        else
        {
            key = lastDependentTable.mergedClass.getSymbolicClassName().toLowerCase();
        }

        // An existing entry under the same key is replaced and then removed at the end, not
        // restored.
        classMap.put(key, lastDependentTable);

        Node whereClause = node.jjtGetChild(1);
        if (whereClause.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("WHERE");
        }

        processExpression(whereClause.jjtGetChild(0), 0, operCache.getAndOper(), 2);

        // Closes the EXISTS left open by the list property form.
        stmt.appendWhere(")");

        classMap.remove(key);

        lastDependentTable = lastDependentTableSave;
    }

    // Process Options within statement.

    private void processOptions(Options options)
    {
        // Options set the SQL time limit, the full text row limit, the CBR strategy (0 content
        // first, -1 DB first, 1 dynamic threshold) and the count limit. batchsize is ignored and
        // unknown names throw.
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
                throwUnexpectedNode("OPTION");
            }
        }
    }

    protected AdHocTableInfo getTableInfo(int tableNum)
    {
        return tableInfoList.get(tableNum);
    }

    /**
     * With getSelectable true, the entry must also have a table number of at least 0; unknown
     * names throw.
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

    private ClassInfo getMergedClassInfo(String classNameOrId)
    {
        // Strip surrounding brackets or quotes from the class name.

        if (classNameOrId.charAt(0) == '[' || classNameOrId.charAt(0) == '"')
        {
            // Removes one delimiter pair without checking the last character, then looks up by
            // name or id and then by display name.
            classNameOrId = classNameOrId.substring(1, classNameOrId.length() - 1);
        }

        ClassInfo ci = metaCache.getClassInfoNoError(classNameOrId);
        if (ci == null)
        {
            ci = metaCache.getSearchableClassInfoByDisplayName(classNameOrId);
        }

        if (ci == null)
        {
            // When both lookups fail, determineBadClassRetry is asked to throw; null is returned
            // if it does not.
            metaCache.determineBadClassRetry(classNameOrId, true);
        }

        return ci;
    }

    private String getTabledColumn(boolean isDependent, int tableNum, String columnName)
    {
        return getTabledColumn(isDependent, tableNum, columnName, (PropertyInfo)null);
    }

    private String getTabledColumn(boolean isDependent, int tableNum, String columnName, PropertyInfo pi)
    {
        // Single-table top-level queries use bare columns. Joins, sub-queries and SATISFIES prefix
        // "T<n>.", or "X<n>." for persistence type 3, and dependent tables use "L<n>.". Table 2,
        // column c in a join gives "T2.c".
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

    private static void setNonPagedFastN(SelectStatementEx stmt, int maxRecs, int fastN)
    {
        // Positive fastN hints maxRecs when within it: with 2001, 500 records hint 500 and 5000
        // hint nothing. -1 always hints maxRecs. Other negatives hint 1 when maxRecs is within
        // -fastN. 0 gives no hint.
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
        // A selection that has a property is also registered with its table's retriever, and its
        // merged name is mapped to the retriever index; a later selection with the same name
        // overwrites the index.
        AdHocTableInfo ahti = getTableInfo(sp.tableNum);
        if (sp.propertyInfo != null) // Ignore computed columns
        {
            ahti.retriever.addSelectedProperty(sp);
            ahti.nameToPropIndexMap.put(((SearchSelectedProperty)sp).mergedProperty.getSymbolicPropertyName(), ahti.retriever.numSelectedProperties() - 1);
        }
    }

    private void scoreSummaryNeeded(ArrayList selectionList)
    {
        Iterator   iterPropSelected = selectionList.iterator();

        while (iterPropSelected.hasNext() == true)
        {
            SelectedProperty prop = (SelectedProperty)iterPropSelected.next();

            if (prop != null)
            {
                // Only properties of the two content search classes with a column in this store
                // set the flags.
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
        // Created once and reused, so continuation settings apply to the same engine query.
        if (cbrQuery == null)
        {
            cbrQuery = CBRConfiguration.getCBREngineQuery(objStoreCache, getCBRSearchType());
        }
        return cbrQuery;
    }

    /**
     * True only for the two content search class ids themselves. Subclasses do not match here,
     * unlike the isKindOf test in processFromClass.
     */
    protected static boolean isCBRClass(ClassInfo ci)
    {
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
