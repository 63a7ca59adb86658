/*
 * Turns the XML of a stored search or search template into a SQL query string for one requested
 * from class. generateQuery drives the work in a fixed order: it checks the object's MIME type,
 * parses the XML into domDoc, checks the version element, loads a SearchCriteria tree (options,
 * version selection, folders, search clauses with select lists, subclasses, a binary where tree
 * and content search), merges the request's SearchTemplateParameters into that tree, and renders
 * the clause whose class matches. The instance fields domDoc, objectStoreCount and the
 * rank/summary flags are shared by the inner classes. The first result is cached in sql, so later
 * calls return that string unchanged.
 */
package com.fentanix.engine.util;

import com.fentanix.api.constants.ContentQueryOptimization;
import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.constants.VersionSelection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateFolder;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSelectProperty;
import com.fentanix.api.query.SearchTemplateSubclass;
import com.fentanix.api.query.SearchTemplateWhereProperty;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The StoredSearchQuery class is used to generate SQL from the XML of a StoredSearch
 * for the retrieveSearch API.
 */
public class StoredSearchQuery
{
    /**
     * generateQuery compares the stored search's MimeType with both of these constants, ignoring
     * case, and rejects any other value with RETRIEVE_SEARCH_INVALID_MIMETYPE before any XML is
     * parsed.
     */
    private static final String SEARCH_TEMPLATE_MIME_TYPE = "application/x-filenet-searchtemplate"; //$NON-NLS-1$
    private static final String STORED_SEARCH_MIME_TYPE = "application/x-filenet-search"; //$NON-NLS-1$

    // Define constants for the candidate additional class name properties needed to be returned from the database
    
    private static List<String> ADDITIONAL_PROPS_DOCUMENT = new ArrayList<String>();
    /**
     * These three lists name the default columns that addPropertiesPerClass picks by from class,
     * and generateSelectList appends them when the select list is not a plain select-all. They are
     * filled once in the static initializer and only read afterwards.
     */
    private static List<String> ADDITIONAL_PROPS_CUSTOM_OBJECT = new ArrayList<String>();
    private static List<String> ADDITIONAL_PROPS_FOLDER = new ArrayList<String>();
    /**
     * Passed as the allowed values for the searchspec versionselection attribute; "none" makes
     * generateVersionSelection add no version condition at all.
     */
    private static final String VALID_VERSION_SELECT_ATTR_VALUES[] = new String[]
         {"allversions", "currentversion", "releasedversion", "none"}; //$NON-NLS-1$
    /**
     * Checked on the objecttype attribute of whereprop and subclass elements; selectprop reads
     * objecttype without this list.
     */
    private static final String VALID_OBJECTTYPE_ATTR_VALUES[] = new String[]
         {"document", "folder", "customobject"};//$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Built from the SortOrder enum names in lower case, so the values match the lower-case NONE
     * default that SelectProp.load passes with this list.
     */
    private static final String VALID_SORTORDER_ATTR_VALUES[] = new String[]
         { SortOrder.ASCENDING.toString().toLowerCase(), 
           SortOrder.DESCENDING.toString().toLowerCase(), 
           SortOrder.NONE.toString().toLowerCase()};

    // Define constants for the where clause operators

    private static final String OPER_AND = "and"; //$NON-NLS-1$
    /**
     * The operator names equal the XML element names of where conditions, because
     * WhereProperty.condition is the condition element's node name and that name is the key looked
     * up in whereClauseOperators.
     */
    private static final String OPER_EQ = "eq";  //$NON-NLS-1$
    private static final String OPER_GT = "gt";  //$NON-NLS-1$
    private static final String OPER_GTE = "gte"; //$NON-NLS-1$
    private static final String OPER_IN = "in";  //$NON-NLS-1$
    private static final String OPER_ISNOTNULL = "isnotnull";  //$NON-NLS-1$
    private static final String OPER_ISNULL = "isnull";  //$NON-NLS-1$
    private static final String OPER_LIKE = "like"; //$NON-NLS-1$
    private static final String OPER_LT = "lt"; //$NON-NLS-1$
    private static final String OPER_LTE = "lte"; //$NON-NLS-1$
    private static final String OPER_NEQ = "neq"; //$NON-NLS-1$
    private static final String OPER_NOTLIKE = "notlike"; //$NON-NLS-1$
    private static final String OPER_OR = "or"; //$NON-NLS-1$
    /**
     * Compared against the propdesc datatype attribute: typestring literals are quoted and
     * escaped, typeobject literals become object('...'), typedate literals go through
     * DateConverter, and any other type is written into the SQL as given.
     */
    private static final String DATA_TYPE_OBJECT = "typeobject"; //$NON-NLS-1$
    private static final String DATA_TYPE_DATE = "typedate"; //$NON-NLS-1$
    private static final String DATA_TYPE_STRING = "typestring"; //$NON-NLS-1$
    private static final String EDITABLE="editable"; //$NON-NLS-1$
    /**
     * Used as the function name that formatLiteralString wraps around object literals, giving for
     * example object('abc') for the literal abc.
     */
    private static final String OPER_OBJECT="object"; //$NON-NLS-1$

    /**
     * Maps a condition name to the SQL text placed between the property and the literal. Word
     * operators carry their own spaces, so "like" with symname Title and literal 'a%' renders as
     * x.[Title] like 'a%'.
     */
    private static HashMap<String, String> whereClauseOperators = new HashMap<String, String>();
    /**
     * Only the key set matters; handleSpecialCaseOperator tests membership with containsKey to
     * decide whether a non-date condition needs its own layout.
     */
    private static HashMap<String, String> specialCaseWhereClauseOperators = new HashMap<String, String>();

    /**
     * Both maps are used as key sets with null values. The API map covers the classes a caller may
     * request, while the XML map also allows "common", the searchclause that carries where
     * conditions shared with the other clauses.
     */
    private static final HashMap<String, String> validAPIQueryFromClasses = new HashMap<String, String>();
    private static final HashMap<String, String> validXMLQueryFromClasses = new HashMap<String, String>();
    
    /**
     * Content search pseudo-columns; xIffyPropertyName leaves them unqualified and
     * generateSelectList neither counts nor lists them as ordinary properties.
     */
    private static final String MENTIONABLE_RANK = "cs.rank";
    private static final String MENTIONABLE_SUMMARY = "cs.contentsummary";

    /**
     * optimizeMap turns the lower-cased cbroptimization attribute into the enum, and
     * reverseOptimizeMap turns the enum into the OPTIONS keyword. NONE has no reverse entry, so it
     * never yields a keyword.
     */
    private static final Map<String, ContentQueryOptimization> optimizeMap = new HashMap<String, ContentQueryOptimization>();
    private static final Map<ContentQueryOptimization, String> reverseOptimizeMap = new HashMap<ContentQueryOptimization, String>();

// Define the instance class members

    private StoredSearch storedSearch = null;
    /**
     * Built during the first generateQuery call and reused by every later call on this instance.
     */
    private SearchCriteria searchCriteria = null;
    /**
     * Cached SQL text; once set, generateQuery skips parsing and merging and returns it regardless
     * of the request passed in.
     */
    private String sql = null;
    /**
     * Set during mergeSelectProps when a template select property names cs.rank, and read later by
     * generateSelectList and generateOrderBy; the flag is shared by every SearchClause of this
     * instance.
     */
    private boolean isRankExplicitlyMentioned = false;
	private boolean isSummaryExplicitlyMentioned = false;//contentsummary
	private Domain domain;
    private static final PropertyFilter SS_PF;
    /**
     * Set from the request's object store list on every generateQuery call; getFolderIdOrPath
     * switches from folder ids to folder paths when it exceeds one.
     */
    private int objectStoreCount = 0;
    /**
     * Parsed document of the stored search content, filled by initializeSearchXML and searched by
     * the loaders of all inner classes.
     */
    private Document domDoc = null;

    /**
     * initializeSearchXML joins these two strings into a parser feature name and sets it to false,
     * so the parser does not load an external DTD named in the document.
     */
    private static final String XERCES_FEATURE_PREFIX = "http://apache.org/xml/features/"; //$NON-NLS-1$
    private static final String LOAD_EXTERNAL_DTD_FEATURE = "nonvalidating/load-external-dtd"; //$NON-NLS-1$

    static {
        // Runs once at class load and fills every static lookup table and default-property list
        // used by the instances; nothing in the shown code changes them afterwards.
        SS_PF = new PropertyFilter();
        SS_PF.addIncludeProperty(1, null, null, "Id Name", null);
    	
        // Initialize the where clause defaults
        whereClauseOperators.put(OPER_AND, " and "); //$NON-NLS-1$
        whereClauseOperators.put(OPER_EQ, "="); //$NON-NLS-1$
        whereClauseOperators.put(OPER_GT, ">"); //$NON-NLS-1$
        whereClauseOperators.put(OPER_GTE, ">="); //$NON-NLS-1$
        whereClauseOperators.put(OPER_IN, " in ");
        whereClauseOperators.put(OPER_ISNOTNULL, " is not null ");
        whereClauseOperators.put(OPER_ISNULL, " is null ");
        whereClauseOperators.put(OPER_LIKE, " like ");
        whereClauseOperators.put(OPER_LT, "<"); //$NON-NLS-1$
        whereClauseOperators.put(OPER_LTE, "<="); //$NON-NLS-1$
        whereClauseOperators.put(OPER_NEQ, "<>"); //$NON-NLS-1$
        // Mapped to an empty string because notlike is always rendered by
        // handleSpecialCaseOperator as not (... like ...), so this value is never concatenated
        // into the SQL.
        whereClauseOperators.put(OPER_NOTLIKE, ""); // special case handled separately
        whereClauseOperators.put(OPER_OR, " or "); //$NON-NLS-1$

        // Initialize the special case operators for in, notlike, isnull and isnotnull
        specialCaseWhereClauseOperators.put(OPER_IN, OPER_IN);
        specialCaseWhereClauseOperators.put(OPER_NOTLIKE, OPER_NOTLIKE);
        specialCaseWhereClauseOperators.put(OPER_ISNULL, OPER_ISNULL);
        specialCaseWhereClauseOperators.put(OPER_ISNOTNULL, OPER_ISNOTNULL);

        // Initialize valid values for queryfromclass
        validAPIQueryFromClasses.put("document", null);
        validAPIQueryFromClasses.put("folder", null);
        validAPIQueryFromClasses.put("customobject", null);

        // Initialize valid XML values for queryfromclass
        validXMLQueryFromClasses.put("document", null);
        validXMLQueryFromClasses.put("folder", null);
        validXMLQueryFromClasses.put("customobject", null);
        validXMLQueryFromClasses.put("common", null);
        
        // Initialize the candidate additional properties based on class

        ADDITIONAL_PROPS_DOCUMENT.add("ClassDescription");
        ADDITIONAL_PROPS_DOCUMENT.add("IsCurrentVersion");
        ADDITIONAL_PROPS_DOCUMENT.add("IsReserved");
        ADDITIONAL_PROPS_DOCUMENT.add("MimeType");
        ADDITIONAL_PROPS_DOCUMENT.add("VersionStatus");
        ADDITIONAL_PROPS_DOCUMENT.add("MajorVersionNumber");
        ADDITIONAL_PROPS_DOCUMENT.add("MinorVersionNumber");
        ADDITIONAL_PROPS_DOCUMENT.add("VersionSeries");
        ADDITIONAL_PROPS_DOCUMENT.add("Id");

        ADDITIONAL_PROPS_CUSTOM_OBJECT.add("ClassDescription");
        ADDITIONAL_PROPS_CUSTOM_OBJECT.add("Id");

        ADDITIONAL_PROPS_FOLDER.add("ClassDescription");
        ADDITIONAL_PROPS_FOLDER.add("Id");

        // Initialize values for cbroptimization
        optimizeMap.put("none", ContentQueryOptimization.NONE);
        optimizeMap.put("contentfirst", ContentQueryOptimization.CONTENT_FIRST);
        optimizeMap.put("dbfirst", ContentQueryOptimization.DB_FIRST);
        optimizeMap.put("dynamicthreshold", ContentQueryOptimization.DYNAMIC_THRESHOLD);

        reverseOptimizeMap.put(ContentQueryOptimization.CONTENT_FIRST, "CBR_CONTENT_FIRST");
        reverseOptimizeMap.put(ContentQueryOptimization.DB_FIRST, "CBR_DB_FIRST");
        reverseOptimizeMap.put(ContentQueryOptimization.DYNAMIC_THRESHOLD, "CBR_DYNAMIC_THRESHOLD");

    }

    /**
     * Protected method to prepend an 'x.' and enclose in brackets '[]' a symbolic name
     * unless the property is rank or summary.
     *
     * @param pName the symbolic name
     *
     * @return the updated name representing an 'x' qualified property name.  If null passed
     * as input return null as output.
     */
    protected static final String xIffyPropertyName(String pName)
    {
        // Qualifies a name with the query alias x and brackets it, so DocumentTitle becomes
        // x.[DocumentTitle]; cs.rank, cs.contentsummary and null come back unchanged.
        if ( (pName != null) && (!isRankOrSummary(pName)) ) {

            pName = "x.[" + pName + "]";
        }

        return pName;
    }

    /**
     * Protected method to check if the property name is the rank or summary property name.
     *
     * @param pName the symbolic name for the property
     *
     * @return true if this property is 'cs.rank' or 'cs.contentsummary'
     */
    protected static final boolean isRankOrSummary(String pName)
    {
        boolean val = false;
        // The comparison ignores case, so CS.Rank counts as the rank column as well.
        if ( (pName != null) && (MENTIONABLE_RANK.equalsIgnoreCase(pName) || MENTIONABLE_SUMMARY.equalsIgnoreCase(pName))) {
            val = true;
        }
        return val;
    }

    /**
     * Protected method to process String values with embedded quotes by appending a quote character 
     * for every single quote encountered, so the value can be used inside a SQL string literal.
     * @param sVal the String value to check for quotes
     *
     *
     * @return the updated value 
     */  
    protected static final String checkForQuotes(String sVal){
        // Doubles every single quote so the value can sit inside a SQL string literal, for example
        // O'Neil becomes O''Neil; other characters are copied unchanged, and a null argument fails
        // at toCharArray.
        StringBuffer buffNewVal = new StringBuffer();                                                                                                                                                                                           
        char[] charVals = sVal.toCharArray();
        for (int i=0;i<charVals.length;i++){
            buffNewVal.append(charVals[i]);
            if (charVals[i] == '\''){
                buffNewVal.append(charVals[i]);
            }   
        }
        return buffNewVal.toString();
    }   


    /**
     * Inner class to parse string representations of date values, rewriting a +05:00 style
     * timezone into GMT form.  Also handles creating an ISO formatted date string for the query.
     *
     */
    private static class DateConverter
    {
        /**
         * m_date holds the parsed instant; m_tz is "GMT" only when parseDate found a numeric
         * offset and rewrote it, and stays null otherwise.
         */
        private Date m_date=null;
        private Boolean m_bHasTime=null;
        private String m_tz=null;
        public DateConverter(String strDate)
        {
            // Parsing happens in the constructor, so a malformed value fails when the converter is
            // created, before any SQL text is appended.
            parseDate(strDate);
        }

        /**
         * @return Returns the bHasTime.
         */
        private boolean getHasTime() {
            // Reports false when parseDate has not set the flag; after construction the flag is
            // always set by one of the three format branches.
            return m_bHasTime==null ? false : m_bHasTime.booleanValue();
        }
        
        /**
         * Parses the date time value to be converted to ISO format.  
         * @param strDate
         */
        private void parseDate(String strDate) {
            // For values longer than 10 characters, the character six from the end is tested for a
            // sign. In a 25-character value ending in -05:00, index 19 holds '-', and the text is
            // rewritten to end in GMT-05:00, which the z pattern letter can parse.
            if (strDate.length() > 10) {
                //see if there is a +05:00 style timezone;  is so, change to GMT for parsing
                char plusminus = strDate.charAt(strDate.length() - 6);
                if (plusminus == '-' || plusminus == '+') {
                    String sDatePart1 = strDate.substring(0, strDate.length() - 6);
                    String sDatePart2 = strDate.substring(strDate.length() - 6);
                    strDate = sDatePart1 + "GMT" + sDatePart2; //$NON-NLS-1$
                    m_tz = "GMT";  //$NON-NLS-1$
                }
            }
            
            // A value ending in Z has a digit at that position, so it is not rewritten and m_tz
            // stays null.
            String sDateFormat = null;
            //check 2009-01-05T01:01:02Z (yyyy-MM-dd'T'HH:mm:ss'Z')
            //or  2009-01-05T01:01:02-05:00 (yyyy-MM-dd'T'HH:mm:ssz)
            if (strDate.length() <= 10) {
                // ISO date format yyyy-MM-dd
                m_bHasTime = Boolean.FALSE;
                // A plain 10-character date has no time part; m_bHasTime false later makes
                // handleSpecialCaseOperator turn the comparison into day-boundary ranges.
                sDateFormat = "yyyy-MM-dd";//$NON-NLS-1$
                m_tz = null;
            }
            else if (strDate.charAt(10) == 'T') {
                // ISO date format yyyy-MM-dd'T'HH:mm:ss'z'
                m_bHasTime = Boolean.TRUE;
        
                // The trailing Z is matched as a literal character, so with m_tz null the time is
                // read in the JVM default zone, and getISOFormat writes it back in that same zone,
                // keeping the digits unchanged.
                if (strDate.endsWith("Z")) { //$NON-NLS-1$
                    //if ends with Z, there is no timezone
                    sDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";//$NON-NLS-1$
                }
                else {
                    //there is a timezone assume the timezone is of the form -05:00, due to previous filter
                    sDateFormat = "yyyy-MM-dd'T'HH:mm:ssz";//$NON-NLS-1$
                }
            }
            else {
                // ISO date format yyyy-MM-ddz
                m_bHasTime = Boolean.FALSE;
                // Reached when the character at index 10 is not T, for example a date followed by
                // a GMT offset produced by the rewrite above.
                sDateFormat = "yyyy-MM-ddz"; //$NON-NLS-1$
            }
        
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat);
                // Parsing and formatting use the same zone. An input time of 01:01:02 with offset
                // -05:00 is parsed as 06:01:02 GMT and formatted by getISOFormat as T060102Z.
                if (m_tz != null) {
                    sdf.setTimeZone(TimeZone.getTimeZone(m_tz));
                }
                m_date = sdf.parse(strDate);
            }
            catch(ParseException e) {
                // A value that does not match the chosen pattern surfaces as an
                // EngineRuntimeException with E_UNEXPECTED_EXCEPTION wrapping the ParseException.
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        
        /**
         * Formats the date value as an ISO date string, in GMT if a timezone was given.
         * @return  yyyyMMdd'T'HHmmss'Z' format string
         */
        private String getISOFormat() {
            // Produces the compact form yyyyMMdd'T'HHmmss'Z' written unquoted into the where
            // clause, for example T000000Z at midnight for a date-only value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); //$NON-NLS-1$
            if (m_tz != null) {
                sdf.setTimeZone(TimeZone.getTimeZone(m_tz));
            }
            return sdf.format(m_date);
        }
        
        /**
         * Add iNumDays to the date value.
         */
        private void addDays(int iNumDays) {
            // The calendar is lenient by default, so pushing DAY_OF_MONTH past the end of the
            // month rolls over: day 31 plus one becomes day 1 of the next month.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(m_date);
            int iDay = cal.get(Calendar.DAY_OF_MONTH);
            iDay += iNumDays;
            cal.set(Calendar.DAY_OF_MONTH, iDay);
            m_date = cal.getTime();
        }
    }

    /**
     * The method that parses the search XML
     *
     */
    void initializeSearchXML(StoredSearch searchXML)
    {
        // Reads the first content element of the stored search; try-with-resources closes the
        // stream whether or not parsing succeeds.
        try (InputStream is = searchXML.accessContentStream(0)) {
    
            // A namespace-unaware, non-validating parser is enough because the loaders only look
            // up plain element and attribute names.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
    
            String feature = XERCES_FEATURE_PREFIX + LOAD_EXTERNAL_DTD_FEATURE;
            // Setting these features before newDocumentBuilder means the parser neither loads an
            // external DTD nor resolves external general or parameter entities.
            factory.setAttribute(feature, false);
            // keep external entities from being resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
    
            DocumentBuilder builder = factory.newDocumentBuilder();
            domDoc = builder.parse(is);
        }
        catch (Throwable t) {
            // Any failure, including I/O errors and malformed XML, is wrapped as
            // E_UNEXPECTED_EXCEPTION, so callers see a single exception type.
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Construct a StoredSearchQuery object.
     *
     * @param domain the domain to operate under
     * @param storedSearch the storedSearch to process
     */
    public StoredSearchQuery(Domain domain, StoredSearch storedSearch)
    {
        // Only stores references; the content is not read or parsed until generateQuery runs.
        this.storedSearch = storedSearch;
        this.domain = domain;
        this.searchCriteria = null;
        this.sql = null;
    }

    /**
     * Generate the SQL from the SearchRequest object passed as a parameter.
     *
     * @param searchReq the SearchRequest to process
     * @return a SQL string generated from the stored search definition
     */
    public String generateQuery(SearchRequest searchReq)
    {
        // The request's search must be a RepositoryStoredSearch, since the from class and template
        // data come from that type.
        RepositoryStoredSearch search = (RepositoryStoredSearch) searchReq.getSearch();
        Boolean isContinue = searchReq.getContinueable();

        // Filled by the request with the object stores being searched; getAllSubClasses later
        // casts each entry to GlobalIdentity.
        ArrayList objectStoreGlobalIdentityList = new ArrayList();
        searchReq.getObjectStoreReferences(objectStoreGlobalIdentityList);

        // Updated before the cache check, but getFolderIdOrPath only reads it while SQL is being
        // built, which happens on the first call.
        this.objectStoreCount = objectStoreGlobalIdentityList.size();
        String fromClass = search.getFromClass();

        SearchTemplateParameters parameters = search.getTemplateData();

        // A continuation request gets no TOP clause, so a paged continuation is not cut to the
        // first maxRecords rows.
        boolean setTop = true; // indicates whether TOP is added to the select
        if ( (isContinue != null) && (isContinue) ) { // on a continue, ignore the TOP
            setTop = false;
        }

        if (sql == null) {
            //refresh stored search object properties required for processing if not already there
            if (!storedSearch.getProperties().isPropertyPresent("ContentElements") ||  //$NON-NLS-1$
                    !storedSearch.getProperties().isPropertyPresent("MimeType")) { //$NON-NLS-1$
                // Both properties are fetched only when missing, because the MIME type check and
                // accessContentStream need them.
                storedSearch.refresh(new String[]{"ContentElements", "MimeType"});//$NON-NLS-1$ //$NON-NLS-2$
            }
            String mimetype = storedSearch.getProperties().getStringValue("MimeType");    //$NON-NLS-1$
            if (!(mimetype.equalsIgnoreCase(SEARCH_TEMPLATE_MIME_TYPE) || mimetype.equalsIgnoreCase(STORED_SEARCH_MIME_TYPE))) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_INVALID_MIMETYPE, new Object[] {mimetype});
            }
            initializeSearchXML(storedSearch);

            // The version check runs before loading so that unsupported XML layouts are rejected
            // before SearchCriteria reads them.
            verifyVersionData();

            searchCriteria = new SearchCriteria();
            searchCriteria.load();

            // Merging must come after load, since it looks up folders, select props, subclasses
            // and where items by the item ids that load registered.
            searchCriteria.mergeSearchTemplateParameters(fromClass, parameters);

            // Only the clause matching fromClass is rendered; the other clauses contribute nothing
            // except the common where clause.
            sql = searchCriteria.generateSQL(fromClass, setTop, objectStoreGlobalIdentityList);
        }

        return sql;
    }

    /*
     * Verify that the version information in the XML represents something we support.
     *
     */
    private void verifyVersionData()
    {
        // Exactly one version element must exist anywhere in the document; none or several give
        // RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT.
        NodeList nodes = domDoc.getElementsByTagName("version");
        if (nodes.getLength() != 1) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, new Object[] {"version"});
        }

        Element version = (Element)nodes.item(0);
        final String dtdStr = DomHelper.getStringAttributeIfAvailable(version, "dtd", null, null);
        final String searchObjectStr = DomHelper.getStringAttributeIfAvailable(version, "searchobject", null, null);

        // A missing attribute is accepted; a present one must match exactly, so dtd="2.0" or
        // searchobject="4" raises RETRIEVE_SEARCH_INVALID_VERSION with both values.
        if ( (dtdStr != null && !dtdStr.equals("3.0")) || (searchObjectStr != null) && (!searchObjectStr.equals("3")) ) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_INVALID_VERSION, new Object[] {dtdStr, searchObjectStr});
        }
    }

    /**
     * Inner class SearchCriteria represents the top level column definition and from clauses
     * and contains references to the searchClauses ArrayList for all of its subclass searches.
     */
    private class SearchCriteria
    {
        /**
         * Holds the document-wide parts of the search: folders and options apply to whichever
         * clause is rendered, while searchClauses holds one entry per searchclause element,
         * including a possible "common" one.
         */
        ArrayList<SearchFolder> searchFolders;
        ArrayList<SearchClause> searchClauses;
        String versionSelection; // from the searchspec element
        Options options;
        /**
         * Lets template folders target XML folders by itemid; an excluded folder keeps its key
         * with a null value.
         */
        HashMap<String, SearchFolder> whereFoldersByItemId;

        public SearchCriteria()
        {
            searchFolders = new ArrayList<SearchFolder>();
            searchClauses = new ArrayList<SearchClause>();
            whereFoldersByItemId = new HashMap<String, SearchFolder>();
        }

        public String generateSQL(String searchClauseClass, boolean useTop, List objectStoreGlobalIdentityList)
        {
            // first check to make sure we do support this class
            if ( !validAPIQueryFromClasses.containsKey(searchClauseClass.toLowerCase()) ) {
                // The requested class is lower-cased before the lookup, so "Document" is accepted,
                // while "common" is rejected because only the XML table lists it.
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_INVALID_PARAMETER_QUERY_FROM_CLASS, new Object[] {searchClauseClass});
            }

            StringBuffer sql = new StringBuffer();

            SearchClause sc = getSearchClauseByClass(searchClauseClass);
            // May be null when there is no "common" clause or that clause has no where element;
            // WhereClause.generateWhereClause handles both cases.
            WhereClause commonWhereClause = getCommonWhereClause();
            sc.generateSQL(commonWhereClause, sql, searchFolders, options, versionSelection, useTop, objectStoreGlobalIdentityList);

            return sql.toString();
        }

        public void mergeSearchTemplateParameters(String searchClauseClass, SearchTemplateParameters templateData )
        {
            // Options, then folders, then the clause for the requested class; each step works on
            // separate state, and the clause step needs the common where clause already loaded.
            mergeOptions(templateData);
            mergeSearchFolderParameters(templateData, searchFolders);
            mergeSearchClauseParameters(searchClauseClass, templateData);
        }

        public SearchClause getSearchClauseByClass(String className)
        {
            SearchClause sc = null;

            int count = searchClauses.size();
            // sc is cleared at the end of each non-matching pass, so it is non-null after the loop
            // only when the break fired on a case-insensitive match.
            for (int ix = 0; ix < count; ix++) {
                sc = searchClauses.get(ix);
                if (sc.fromClassSymname.equalsIgnoreCase(className)) {
                    break;
                }
                sc = null;
            }

            if (sc == null) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_CLAUSE_NOT_FOUND, new Object[]{className});
            }

            return sc;
        }

        public WhereClause getCommonWhereClause()
        {
            // Returns the where clause of the first clause named "common", which is null when that
            // clause has no where element.
            WhereClause commonWhereClause = null;
            int count = searchClauses.size();
            for (int ix = 0; ix < count; ix++) {
                if ( searchClauses.get(ix).fromClassSymname.equalsIgnoreCase(SearchClause.COMMON_WHERECLAUSE_CLASS) ) {
                    commonWhereClause = searchClauses.get(ix).whereClause;
                    break;
                }
            }
            return commonWhereClause;
        }

        public void load()
        {
            // Options and version selection come first, then folders, then clauses; every failure,
            // including EngineRuntimeExceptions raised by the loaders, is rewrapped as
            // E_UNEXPECTED_EXCEPTION.
            try {
                options = loadOptions();
                versionSelection = loadVersionSelection();
                loadSearchFolders();
                loadSearchClauses();
            }
            catch (Throwable t) {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }

        /**
         * Find the options element in the XML and parse it.
         *
         * @return an Options object
         */
        private Options loadOptions()
        {
            Options opts = new Options();

            NodeList nodes = domDoc.getElementsByTagName("options");
            // With no options element, or more than one, every option stays null, so maxRecords is
            // null and generateSelectList adds no TOP.
            if (nodes.getLength() == 1) {
                Element options = (Element)nodes.item(0);
                opts.load(options);
            }

            return opts;
        }

        /**
         * Load the version selection information.
         *
         * @return the versionselection string from the searchspec element;
         * if no version selection is given, "currentversion" is returned
         */
        private String loadVersionSelection()
        {
            String version = null;

            // Exactly one searchspec element is required; its versionselection attribute defaults
            // to "currentversion" and is checked against the four allowed values.
            NodeList nodes = domDoc.getElementsByTagName("searchspec");
            if (nodes.getLength() != 1) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, new Object[] {"searchspec"});
            }

            Element searchspec = (Element)nodes.item(0);
            version = DomHelper.getStringAttributeIfAvailable(searchspec, "versionselection",
                                                               "currentversion", VALID_VERSION_SELECT_ATTR_VALUES);

            return version;
        }

        /**
         * Merge the search template data into the options element.
         *
         * @param templateData the search template data to merge
         */
        private void mergeOptions(SearchTemplateParameters templateData)
        {
            // Only non-null template values override what the XML supplied, so a template with
            // only a time limit leaves maxRecords from the XML in place.
            if (templateData != null) {
                if (templateData.getMaximumRecords() != null) {
                    options.maxRecords = templateData.getMaximumRecords();
                }
                if (templateData.getTimeLimit() != null) {
                    options.timeLimit = templateData.getTimeLimit();
                }
                if (templateData.getCountLimit() != null) {
                    options.countLimit = templateData.getCountLimit();
                }
                if (templateData.getContent() != null) {
                    SearchTemplateContent content = templateData.getContent();
                    if (content.getContentQueryMaximumRecords() != null) {
                        options.cbrMaxRecords = content.getContentQueryMaximumRecords();
                    }
                    if (content.getContentQueryOptimization() != null) {
                        options.cbrOptimization = content.getContentQueryOptimization();
                    }
                    // The threshold is taken only when the optimization in effect after the merge
                    // is DYNAMIC_THRESHOLD; generateOptions prints a threshold only in that case
                    // as well.
                    if (options.cbrOptimization == ContentQueryOptimization.DYNAMIC_THRESHOLD && content.getContentQueryDynamicThreshold() != null) {
                        options.dynamicThreshold = content.getContentQueryDynamicThreshold();
                    }
                }
            }
        }

        /**
         * Merge the search template data into the search folder list.  The folder list passed as a parameter
         * will be mutated as a result of this operation.
         *
         * @param templateData the search template data to merge
         * @param folders the array list of SearchFolders to merge into
         */
        private void mergeSearchFolderParameters(SearchTemplateParameters templateData, ArrayList<SearchFolder> folders )
        {
            if ( templateData != null ) {
                List<SearchTemplateFolder> mergeFolders = templateData.getFolders();
                if (mergeFolders != null) {
                    int size = mergeFolders.size();
                    for( int ix = 0; ix< size; ix++ ) {
                        SearchTemplateFolder stf = mergeFolders.get(ix);

                        String itemId = stf.getItemId();
                        // Every template folder needs an itemId, because it is the only key for
                        // matching, adding or excluding folders.
                        if (itemId == null) {
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT, 
                                                            new Object[] {"SearchTemplateFolder", "itemId"});
                        }

                        SearchFolder folder = whereFoldersByItemId.get(itemId);

                        Boolean exclude = stf.getExcludeFromQuery();
                        // Excluding needs a folder already registered under that itemId; it is
                        // removed from the list, and the key is kept with a null value, so a later
                        // entry with the same itemId must supply a full definition again.
                        if (exclude != null && exclude.booleanValue() == true) {
                            // This property should be excluded from the query
                            if (folder == null) {
                                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT, 
                                                                new Object[] {"SearchTemplateFolder", itemId});
                            }

                            searchFolders.remove(folder);
                            whereFoldersByItemId.put(itemId, null);
                        }
                        else {
                            // A new folder needs both the Folder object and the subfolder flag,
                            // because no XML values exist to fall back on.
                            if (folder == null) {
                                // Adding a new folder
                                Folder folderObj = stf.getFolder();
                                Boolean searchSubfolders = stf.getSearchSubFolders();
                                if (folderObj == null  || searchSubfolders == null ) {
                                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_ADD_ITEM_VALUES_NOT_SET, 
                                                                    new Object[] {"SearchTemplateFolder", itemId});
                                }

                                folder = new SearchFolder();
                                // Id and PathName are fetched only when missing; getFolderIdOrPath
                                // chooses between them depending on how many object stores are
                                // searched.
                                if(!folderObj.getProperties().isPropertyPresent("Id") || !folderObj.getProperties().isPropertyPresent("PathName")) {//$NON-NLS-1$;
                                    folderObj.refresh(new String[] {"Id", "PathName"}); //$NON-NLS-1$
                                }
                                folder.pathname = folderObj.get_PathName();
                                folder.id = folderObj.get_Id().toString();
                                folder.itemid = itemId;
                                folder.searchSubFolders = searchSubfolders.booleanValue();
                                searchFolders.add(folder);
                                whereFoldersByItemId.put(itemId, folder);
                            }
                            else {
                                Folder folderObj = stf.getFolder();
                                Boolean searchSubfolders = stf.getSearchSubFolders();

                                // An existing folder keeps its XML values for anything the
                                // template leaves null.
                                if (folderObj != null) {
                                    if(!folderObj.getProperties().isPropertyPresent("Id") || !folderObj.getProperties().isPropertyPresent("PathName")) {//$NON-NLS-1$;
                                        folderObj.refresh(new String[] {"Id", "PathName"}); //$NON-NLS-1$
                                    }
                                    folder.pathname = folderObj.get_PathName();
                                    folder.id = folderObj.get_Id().toString();
                                }

                                if (searchSubfolders != null) {
                                    folder.searchSubFolders = searchSubfolders.booleanValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Merge the search template data into the search clause for the given class.
         *
         * @param searchClauseClass the class of the search clause to merge into; nothing is merged if null
         * @param templateData the search template data to merge
         */
        private void mergeSearchClauseParameters(String searchClauseClass, SearchTemplateParameters templateData )
        {
            // With a null class nothing is merged into any clause, while options and folders have
            // already been merged by the caller.
            if (searchClauseClass != null) {
                WhereClause commonWhereClause = getCommonWhereClause();
                SearchClause sc = getSearchClauseByClass(searchClauseClass);
                sc.mergeSearchTemplateParameters(templateData, commonWhereClause);
            }
        }

        /**
         * Load folder information from the search XML representing the folders the user
         * selected to search for
         *
         */
        private void loadSearchFolders()
        {
            // getElementsByTagName searches the whole document, so every folder element at any
            // depth is loaded, in document order.
            NodeList nodes = domDoc.getElementsByTagName("folder");
            int count = nodes.getLength();
            for (int ix = 0; ix < count; ix++) {
                Element folderElement = (Element)nodes.item(ix);
                SearchFolder folder = new SearchFolder();
                folder.load(folderElement);

                searchFolders.add(folder);

                // Folders without an itemid are still searched but cannot be changed or excluded
                // by template data.
                if (folder.itemid != null) {
                    whereFoldersByItemId.put(folder.itemid, folder);
                }
            }
        }

        /**
         * Loads the searchclause elements of the search XML.
         *
         */
        private void loadSearchClauses()
        {
            // Each searchclause element in document order becomes one SearchClause; their class
            // names are matched later case-insensitively.
            NodeList nodes = domDoc.getElementsByTagName("searchclause");
            int count = nodes.getLength();
            for (int ix = 0; ix < count; ix++) {
                Element searchclause = (Element)nodes.item(ix);
                SearchClause clause = new SearchClause();
                clause.load(searchclause);

                searchClauses.add(clause);
            }
        }
    }

    /**
     * Inner class specifying information about a search folder.
     *
     */
    private class SearchFolder
    {
        String id;
        String itemid;
        String pathname;
        /**
         * Boxed so XML loading can supply a default of false; generateSearchFolders unboxes it
         * when choosing infolder or insubfolder.
         */
        Boolean searchSubFolders;

        /**
         * Load the folder information from the XML element passed as a parameter
         *
         * @param folder to folder Element to load
         */
        public void load(Element folder)
        {
            DomHelper.validateNodeName(folder, "folder");

            // id and itemid are optional, while pathname is read as a required attribute because
            // the path is always available as a fallback key.
            id = DomHelper.getStringAttributeIfAvailable(folder, "id", null, null);
            pathname = DomHelper.getStringAttribute(folder, "pathname");
            itemid = DomHelper.getStringAttributeIfAvailable(folder, "itemid", null, null);
            searchSubFolders = DomHelper.getBooleanAttributeIfAvailable(folder, "searchsubfolders", Boolean.FALSE);
        }

        /**
         * Determine if the folder identifier should be a folder path or folder Id.  The path is
         * used in a multi-ObjectStore search where the folder ID cannot be used as a key
         *
         * @return a folder pathname if multiple ObjectStore configuration or the folder Id
         */
        public String getFolderIdOrPath()
        {
            String idOrPath = null;

            // check for single quote chars that need to be escaped               
            String path = checkForQuotes(pathname);

            // with multiple object stores the path is used
            if( objectStoreCount > 1 ) {
                // Folder ids are not a shared key across several object stores, so the path is
                // used; with two stores a path /A'B is returned as /A''B.
                idOrPath = path;
            }
            else {
                // With one store or none, a non-empty id wins and is returned as read; only the
                // path fallback is quote-escaped.
                idOrPath = (id != null && id.length() > 0 ? id : path);
            }
            return idOrPath;
        }
    }

    /**
     * Inner class for WhereClause items
     *
     */
    private class WhereClauseItem
    {
        /**
         * One node of the binary where tree: and/or nodes keep up to two children, and condition
         * nodes keep a WhereProperty; parent links let loading climb back up.
         */
        ArrayList<WhereClauseItem> children;
        WhereProperty property;
        WhereClauseItem parent;

        /**
         * The two-child limit makes each and/or node a binary operator; a third child raises
         * RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT.
         */
        private int MAX_CHILDREN = 2;
        String nodeType;

        public WhereClauseItem()
        {
            nodeType = null;
            parent = null;
            children = null;
            property = null;
        }

        public void addChild(WhereClauseItem childWhereClauseItem)
        {
            // The child list is created on the first addChild, so condition nodes never hold one.
            if (children == null) {
                children = new ArrayList<WhereClauseItem>();
            }
            if (children.size() >= MAX_CHILDREN) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT, null);
            }
            children.add(childWhereClauseItem);
        }

        public WhereProperty setWhereProperty(Element whereprop)
        {
            // A node carries at most one condition; a second setWhereProperty raises
            // RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM.
            if (property != null) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM, null);
            }
            property = new WhereProperty();
            property.load(whereprop);
            return property;
        }

        public WhereClauseItem getChild(int index)
        {
            // An and/or node with fewer than two children fails here when rendered, for example an
            // and element holding a single condition when no common clause fills the second slot.
            if (children != null && children.size() > index) {
                return children.get(index);
            }
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RETRIEVE_OF_CONTENT_ITEM, null);
        }
    }

    /**
     * Inner class specifying information about a WhereProperty in the search XML.
     *
     */
    private class WhereProperty
    {
        /**
         * Values loaded from one condition element; literal and excluded can later be overwritten
         * by WhereClause.mergeTemplateData.
         */
        String itemId;
        String name;
        String objectType;
        String symname;
        String literal;
        String condition;
        String dataType;
        boolean hasChoices;
        boolean hasMarkings;
        boolean excluded;

        /**
         * Load the WhereProperty information from the XML element passed as a parameter
         *
         * @param wherecondition to WhereCondition Element to load
         */
        public void load(Element wherecondition)
        {
            // The condition is the element's own name, such as eq or like, and is used as the
            // operator key.
            condition = wherecondition.getNodeName();

            // Exactly one whereprop must exist beneath the condition element, at any depth.
            NodeList nodes = wherecondition.getElementsByTagName("whereprop");
            if (nodes.getLength() != 1) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, new Object[] {"whereprop"});
            }

            Element whereprop = (Element)nodes.item(0);

            itemId = DomHelper.getStringAttribute(whereprop, "itemid");
            name = DomHelper.getStringAttribute(whereprop, "name");
            objectType = DomHelper.getStringAttribute(whereprop, "objecttype", VALID_OBJECTTYPE_ATTR_VALUES);
            symname = DomHelper.getStringAttribute(whereprop, "symname");
            // isnull and isnotnull take no value, so their literal stays null; every other
            // condition needs exactly one literal element.
            if ( !condition.equalsIgnoreCase(OPER_ISNULL) && !condition.equalsIgnoreCase(OPER_ISNOTNULL)) {
                nodes = wherecondition.getElementsByTagName("literal");
                if (nodes.getLength() != 1) {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT, 
                                                    new Object[] {"literal", Integer.valueOf(1), Integer.valueOf(nodes.getLength())});
                }

                Element literalE = (Element)nodes.item(0);
                literal = DomHelper.getTextContent(literalE);
            }

            nodes = whereprop.getElementsByTagName("propdesc");
            if (nodes.getLength() != 1) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT, 
                                                new Object[] {"propdesc", Integer.valueOf(1), Integer.valueOf(nodes.getLength())});
            }

            Element propdesc = (Element)nodes.item(0);

            dataType = DomHelper.getStringAttribute(propdesc, "datatype");
            // hasChoices and hasMarkings default to false when absent and are not read by SQL
            // generation.
            hasChoices = DomHelper.getBooleanAttributeIfAvailable(propdesc, "haschoices", Boolean.FALSE).booleanValue();
            hasMarkings = DomHelper.getBooleanAttributeIfAvailable(propdesc, "hasmarkings", Boolean.FALSE).booleanValue();
        }
    }

    /**
     * Inner class specifying information about a select property in the search XML.
     *
     */
    private class SelectProp
    {
        /**
         * sortOrder holds either a lower-case name from XML or an enum toString value from a
         * template; generateOrderBy compares it ignoring case.
         */
        String itemId;
        String name;
        String objectType;
        Integer sortLevel = null;
        String sortOrder = null;
        String symname;

        /**
         * Load the SelectProp information from the XML element passed as a parameter
         *
         * @param selectprop the selectprop Element to load
         */
        public void load(Element selectprop)
        {
            DomHelper.validateNodeName(selectprop, "selectprop");

            // name is set only for props loaded from XML, not for props added by template merging.
            itemId = DomHelper.getStringAttribute(selectprop, "itemid");
            name = DomHelper.getStringAttribute(selectprop, "name");
            objectType = DomHelper.getStringAttribute(selectprop, "objecttype");
            symname = DomHelper.getStringAttribute(selectprop, "symname");

            // Missing sortorder defaults to the lower-case NONE value, which generateOrderBy
            // skips.
            sortOrder = DomHelper.getStringAttributeIfAvailable(selectprop, "sortorder",
                                                       SortOrder.NONE.toString().toLowerCase(), VALID_SORTORDER_ATTR_VALUES);

            if (sortOrder != null) {
                sortLevel = DomHelper.getIntAttributeIfAvailable(selectprop, "sortlevel", null);
            }
        }
    }

    /**
     * Inner class specifying information about the options element in the search XML.
     *
     */
    private class Options
    {
        /**
         * Null fields mean "not given"; generateOptions and generateSelectList emit only the
         * non-null ones.
         */
        Integer maxRecords;
        Integer cbrMaxRecords;
        Integer timeLimit;
        Integer countLimit;
        Integer dynamicThreshold;

        ContentQueryOptimization cbrOptimization;

        public Options()
        {
        }

        public void load(Element options)
        {
            DomHelper.validateNodeName(options, "options");

            int defaultV = 100;
            // DOM getAttribute returns an empty string for a missing attribute, so an options
            // element without maxrecords yields TOP 100, and a non-numeric value fails in
            // parseInt.
            String val = options.getAttribute("maxrecords");
            if (val != null && val.length() > 0) {
                defaultV = Integer.parseInt(val);
            }
            this.maxRecords = Integer.valueOf(defaultV);

            val = options.getAttribute("timelimit");
            if (val != null && val.length() > 0) {
                this.timeLimit = Integer.valueOf(Integer.parseInt(val));
            }

            val = options.getAttribute("countlimit");
            if (val != null && val.length() > 0) {
                this.countLimit = Integer.valueOf(Integer.parseInt(val));
            }

            val = options.getAttribute("cbrmaxrecords");
            if (val != null && val.length() > 0) {
                this.cbrMaxRecords = Integer.valueOf(Integer.parseInt(val));
            }

            val = options.getAttribute("cbroptimization");
            if (val != null && val.length() > 0) {
                // The lookup is lower-cased, so DBFirst matches "dbfirst"; an unknown value leaves
                // cbrOptimization null and no optimization keyword is emitted.
                cbrOptimization = optimizeMap.get(val.toLowerCase());
            }

            if (cbrOptimization != null) {
                // cbroptimizationthreshold is read only for the dynamic threshold optimization,
                // since it is meaningless for the others.
                if (cbrOptimization == ContentQueryOptimization.DYNAMIC_THRESHOLD) {
                    val = options.getAttribute("cbroptimizationthreshold");
                    if (val != null && val.length() > 0) {
                        this.dynamicThreshold = Integer.valueOf(Integer.parseInt(val));
                    }
                }
            }
        }
    }

    /**
     * Inner class specifying information about subclasses that a user selected,
     *
     */
    private class SubClass
    {
        Boolean includeSubClasses;
        String itemid;
        String name;
        String objecttype;
        String symname;

        public SubClass()
        {
        }

        public void load(Element subclass)
        {
            DomHelper.validateNodeName(subclass, "subclass");
            // includesubclasses defaults to false, so only the named class is matched unless the
            // XML or a template says otherwise.
            this.includeSubClasses = DomHelper.getBooleanAttributeIfAvailable(subclass, "includesubclasses", Boolean.FALSE);
            this.itemid = DomHelper.getStringAttribute(subclass, "itemid");
            this.name = DomHelper.getStringAttributeIfAvailable(subclass, "name", null, null);
            this.objecttype = DomHelper.getStringAttribute(subclass, "objecttype", VALID_OBJECTTYPE_ATTR_VALUES);
            this.symname = DomHelper.getStringAttribute(subclass, "symname");
        }
    }

    /**
     * Inner class to implement WhereClause for a SearchClause
     *
     */
    private class WhereClause
    {
        /**
         * baseItem is the root of the where tree, currentItem is the cursor used only while
         * loading, and wherePropsByItemId finds the node of each condition by itemid for template
         * merging.
         */
        boolean useCommonPlaceHolder;
        WhereClauseItem baseItem;
        WhereClauseItem currentItem;
        HashMap<String, WhereClauseItem> wherePropsByItemId;

        public WhereClause()
        {
            useCommonPlaceHolder = false;
            baseItem = null;
            currentItem = null;
            wherePropsByItemId = new HashMap<String, WhereClauseItem>();
        }

        public void mergeTemplateData(List<SearchTemplateWhereProperty> whereProps, WhereClause commonWhereClause)
        {
            // Each template where property must carry an itemId; it is looked up in this clause
            // first and then in the common clause, and unknown ids raise
            // RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM.
            if (whereProps != null) {
                int size = whereProps.size();
                for(int ix = 0; ix < size; ix++) {
                    SearchTemplateWhereProperty whereProp = whereProps.get(ix);

                    String itemId = whereProp.getItemId();
                    if (itemId == null) {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT, 
                                                        new Object[] {"SearchTemplateWhereProperty", "itemId"});
                    }

                    Boolean exclude = whereProp.getExcludeFromQuery();

                    // Items found in the common clause are changed in place, so the change also
                    // shows in the common tree that generateWhereClause attaches.
                    WhereClauseItem clauseItem = wherePropsByItemId.get(itemId);
                    if (clauseItem == null) {
                        if (commonWhereClause != null) {
                            clauseItem = commonWhereClause.wherePropsByItemId.get(itemId);
                        }

                        if (clauseItem == null) {
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM, 
                                                            new Object[] {"SearchTemplateWhereProperty", itemId});
                        }
                    }

                    String literal = null;
                    // A non-excluded entry always replaces the literal, even with null; a null
                    // literal then drops the condition at render time unless it is isnull or
                    // isnotnull.
                    if (exclude == null || exclude.booleanValue() == false) {
                        literal = whereProp.getLiteral();
                    }

                    // excluded makes generateWhereProperties skip the node, and the parent and/or
                    // then emits only its other child.
                    clauseItem.property.literal = literal;
                    clauseItem.property.excluded = (exclude != null && exclude.booleanValue());
                }
            }
        }

        public void load(Element whereE)
        {
            // Parsing errors, such as a condition with two literal elements, are rewrapped as
            // E_UNEXPECTED_EXCEPTION.
            try {
                processChildNodes(whereE);
            }
            catch (Throwable t) {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }

        public void generateWhereClause(WhereClause commonWhereClause, StringBuffer whereClause)
        {
            // A clause without conditions of its own renders the common tree alone, and without a
            // common clause it renders only its own tree.
            WhereClauseItem generateBaseItem = baseItem;
            if (commonWhereClause != null && baseItem == null) {
                generateBaseItem = commonWhereClause.baseItem;
            }

            // The common root is attached under this clause's root. A root loaded with one
            // condition next to a commonplaceholder has a free second slot for it; a root already
            // holding two children makes addChild throw.
            if (commonWhereClause != null && baseItem != null) {
                generateBaseItem.addChild(commonWhereClause.baseItem);                
            }

            generateWhereClauseItem(generateBaseItem, whereClause);
        }

        public boolean itemsAvailable()
        {
            return baseItem != null;
        }

        private void processChildNode(Element e)
        {
            String name = e.getNodeName();
            // A placeholder creates no tree node, which leaves the parent and/or with one free
            // child slot.
            if (name.equalsIgnoreCase("commonplaceholder")) {
                useCommonPlaceHolder = true;
            }
            else {
                // Every other element pushes a node whose nodeType is the element name, so and/or
                // nodes and condition nodes share one shape.
                pushClauseItem().nodeType = name;

                // and/or elements recurse into their element children, which attach below the node
                // just pushed.
                if (name.equalsIgnoreCase(OPER_OR) || name.equalsIgnoreCase(OPER_AND)) {
                    processChildNodes(e);
                }
                else {
                    WhereClauseItem item = getCurrentClauseItem();
                    WhereProperty itemProp = item.setWhereProperty(e);
                    String itemId = itemProp.itemId;
                    // Registers the condition node under its itemid so template data can reach it
                    // through mergeTemplateData.
                    wherePropsByItemId.put(itemId, item);
                }
                // Popping after each element restores the cursor to the parent, keeping the next
                // sibling at the same depth; popping the root leaves the cursor null.
                popClauseItem();
            }
        }

        private void processChildNodes(Element e)
        {
            NodeList nodes = e.getChildNodes();
            int count = nodes.getLength();
            for (int ix = 0; ix < count; ix++) {
                Node child = nodes.item(ix);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element childE = (Element)child;
                    processChildNode(childE);
                }
            }
        }

        private WhereClauseItem popClauseItem()
        {
            // The root has no parent, so popping it sets currentItem to null.
            WhereClauseItem parentItem = currentItem.parent;
            currentItem = parentItem;
            return parentItem;
        }

        private WhereClauseItem getCurrentClauseItem()
        {
            // Right after pushClauseItem the cursor is set, so this returns the node just pushed
            // for the condition.
            if (currentItem == null) {
                pushClauseItem();
            }
            return currentItem;
        }
        private WhereClauseItem pushClauseItem()
        {
            WhereClauseItem item = new WhereClauseItem();
            // The first pushed node becomes the root with no parent; every later node is added as
            // a child of the cursor.
            if (baseItem == null) {
                baseItem = item;
            }
            else {
                currentItem.addChild(item);
                item.parent = currentItem;
            }
            currentItem = item;
            return item;
        }

        private void generateWhereProperties(WhereClauseItem node, StringBuffer buffer)
        {
            // Nodes without a condition, or excluded by template data, add nothing, and the parent
            // and/or then drops its separator.
            if (node.property != null && !node.property.excluded) {
                WhereProperty whereProp = node.property;
                String literal = whereProp.literal;
                String symname = whereProp.symname;
                String condition = whereProp.condition;
                String dataType = whereProp.dataType;
                String itemId = whereProp.itemId;

                if (literal != null) {
                    literal = formatLiteralString(literal, dataType);
                }

                // With symname Title, condition like, datatype typestring and literal %a%, the
                // fallback writes x.[Title] like '%a%'; conditions with a null literal emit
                // nothing except the null tests.
                if(literal != null || condition.equalsIgnoreCase(OPER_ISNULL) || condition.equalsIgnoreCase(OPER_ISNOTNULL) ) {
                    if ( !handleSpecialCaseOperator(condition, symname, dataType, literal, buffer) ) {
                        String operator = whereClauseOperators.get(condition);
                        buffer.append(xIffyPropertyName(symname) + operator + literal);
                    }
                }
            }
        }

        private String formatLiteralString(String literal, String dataType)
        {
            // Date literals are left untouched here and converted later in
            // handleSpecialCaseOperator; numbers and booleans pass through unquoted.
            if (dataType.equalsIgnoreCase(DATA_TYPE_STRING) ) {
                    literal = "'" + checkForQuotes(literal) + "'";
            }
            else if (dataType.equalsIgnoreCase(DATA_TYPE_OBJECT)) {
                literal = OPER_OBJECT + "('" + checkForQuotes(literal) + "')";
            }

            return literal;
        }

        private boolean handleSpecialCaseOperator(String condition, String symname, String dataType, String literal, StringBuffer buffer)
        {
            boolean handled = true;
            if (dataType.equalsIgnoreCase(DATA_TYPE_DATE) && (literal != null) )
            { //special code to handle date time
                // The operator is looked up before branching, since only the time-bearing and
                // fallback branches use it.
                String operator = whereClauseOperators.get(condition);
                DateConverter dateConv = new DateConverter(literal);
                literal = dateConv.getISOFormat();

                // A value with a time compares directly against the converted instant.
                if (dateConv.getHasTime()) {
                    buffer.append(xIffyPropertyName(symname) + operator + literal);
                }
                else if (condition.equalsIgnoreCase(OPER_EQ) ) {
                    // Equality on a date-only value becomes a day range, such as
                    // (x.[P]>=20240101T000000Z and x.[P]<20240102T000000Z), so any time on that
                    // day matches.
                    buffer.append("(" + xIffyPropertyName(symname) + ">=" + literal + " and ");
                    dateConv.addDays(1);
                    buffer.append(xIffyPropertyName(symname) + "<" + dateConv.getISOFormat() + ")");
                }
                else if (condition.equalsIgnoreCase(OPER_NEQ) ) {
                    buffer.append("(" + xIffyPropertyName(symname) + "<" + literal + " or ");
                    dateConv.addDays(1);
                    buffer.append(xIffyPropertyName(symname) + ">=" + dateConv.getISOFormat() + ")");
                }
                else if (condition.equalsIgnoreCase(OPER_GT) ) {
                    // Greater-than on a date means from the next midnight onward, and
                    // less-or-equal means before the next midnight; lt and gte fall to the last
                    // branch because the given midnight is already the right bound.
                    dateConv.addDays(1);
                    buffer.append(xIffyPropertyName(symname) + ">=" + dateConv.getISOFormat());
                }
                else if (condition.equalsIgnoreCase(OPER_LTE) ) {
                    dateConv.addDays(1);
                    buffer.append(xIffyPropertyName(symname) + "<" + dateConv.getISOFormat());
                }
                else if(condition.equalsIgnoreCase(OPER_NOTLIKE) ) {
                    buffer.append("not (" + xIffyPropertyName(symname) + " like " + literal + ")" );
                }
                else if(condition.equalsIgnoreCase(OPER_IN) ) {
                    // For in, the literal comes first, testing whether the value is contained in
                    // the property, as in 'abc' in x.[Tags].
                    buffer.append(literal + " in " + xIffyPropertyName(symname));
                }
                else {
                    buffer.append(xIffyPropertyName(symname) + operator + literal);
                }
            }
            else if (specialCaseWhereClauseOperators.containsKey(condition)) {
                // special case operators are the ones that vary in format depending on the condition
                if(condition.equalsIgnoreCase(OPER_IN) ) {
                    // These operators do not fit the property-operator-literal layout; isnull and
                    // isnotnull also reach this branch for date properties, because their literal
                    // is null and the date branch is skipped.
                    buffer.append(literal + " in " + xIffyPropertyName(symname));
                }
                else if (condition.equalsIgnoreCase(OPER_ISNULL) ) {
                    buffer.append(xIffyPropertyName(symname) + whereClauseOperators.get(OPER_ISNULL));
                }
                else if (condition.equalsIgnoreCase(OPER_ISNOTNULL) ) {
                    buffer.append(xIffyPropertyName(symname) + whereClauseOperators.get(OPER_ISNOTNULL));
                }
                else if(condition.equalsIgnoreCase(OPER_NOTLIKE) ) {
                    buffer.append("not (" + xIffyPropertyName(symname) + " like " + literal + ")" );
                }
            }
            else {
                // Returning false tells generateWhereProperties to emit the plain property,
                // operator and literal text.
                handled = false; // case not dealt with
            }

            return handled;
        }

        private void generateWhereClauseItem(WhereClauseItem item, StringBuffer buffer)
        {
            if (item != null) {
                String nodeType = item.nodeType;

                // nodeType keeps the case of the XML element name and is copied into the SQL as
                // the joining word.
                if (nodeType != null && (nodeType.equalsIgnoreCase(OPER_OR) || nodeType.equalsIgnoreCase(OPER_AND))) {
                    WhereClauseItem child1 = item.getChild(0);
                    WhereClauseItem child2 = item.getChild(1);

                    StringBuffer buffer1 = new StringBuffer();
                    StringBuffer buffer2 = new StringBuffer();

                    generateWhereClauseItem(child1, buffer1);
                    generateWhereClauseItem(child2, buffer2);

                    boolean child1Exists = buffer1.length() > 0;
                    boolean child2Exists = buffer2.length() > 0;

                    // Only when both children produce text does the pair get parentheses and the
                    // joining word, as in (A and B); with one side empty the other is emitted
                    // bare, and with both empty nothing is written.
                    if (child1Exists && child2Exists) {
                        // encapsulate in parentheses
                        buffer.append("(");
                        buffer1.append(" " + nodeType + " ");
                        buffer2.append(")");
                    }

                    buffer.append(buffer1);
                    buffer.append(buffer2);
                }
                else {
                    generateWhereProperties(item, buffer);
                }
            }
        }
    }

    /**
     * Inner class to implement a SearchClause for a CBR search spec
     *
     */
    private class SearchClause
    {
        /**
         * One searchclause: the merge* fields hold template data captured during
         * mergeSearchTemplateParameters and read during generateSQL.
         */
        ArrayList<SelectProp> selectProps;
        ArrayList<SubClass> subClasses;
        WhereClause whereClause;
        ContentSearch contentSearch;
        boolean selectAllProps;
        String fromClassSymname;
        List<String> mergeSelectList;
        List<SearchTemplateSubclass> mergeSubclasses;
        List<SearchTemplateSelectProperty> mergeSelectProps;
        List<SearchTemplateWhereProperty> mergeWhereProps;
        /**
         * Only XML-loaded select props with their itemid are registered here, and only they can be
         * changed or excluded by template data.
         */
        HashMap<String, SelectProp> selectPropsByItemId;
        HashMap<String, SubClass> subclassesByItemId;

        SearchTemplateContent mergeContentSearch;
        String mergeVersionSelection;
        Integer mergeMaxRecords;
        /**
         * Set by generateContent inside generateSQL before generateSelectList and generateOrderBy
         * read it, so those two must run after it.
         */
        boolean contentSearchGenerated = false;

        /**
         * The class name that marks a clause whose where conditions are shared with the other
         * clauses.
         */
        static final String COMMON_WHERECLAUSE_CLASS = "common";

        public SearchClause()
        {
            selectProps = new ArrayList<SelectProp>();
            subClasses = new ArrayList<SubClass>();
            selectPropsByItemId = new HashMap<String, SelectProp>() ;
            subclassesByItemId = new HashMap<String, SubClass>() ;
            whereClause = null;
            contentSearch = null;
            fromClassSymname = null;
            mergeSelectList = null;
            mergeSubclasses = null;
            mergeSelectProps = null;
            mergeContentSearch = null;
            mergeWhereProps = null;
        }

        /**
         * Translate the version selection information into one of the valid values.
         *
         * @param vs the version selection information from the API
         *
         * @return a valid version selection String value or null if no
         * VersionSelection value was given
         */
        private String getVersionSelection(VersionSelection vs)
        {
            String version = null;

            if (vs != null) {
                // Any value other than ALL_VERSIONS and CURRENT_VERSION maps to releasedversion;
                // null means the XML's searchspec value stays in effect.
                if (vs == VersionSelection.ALL_VERSIONS) {
                    version = "allversions";
                }
                else if (vs == VersionSelection.CURRENT_VERSION) {
                    version = "currentversion";
                }
                else {
                    version = "releasedversion";
                }
            }

            return version;
        }

        public void mergeSearchTemplateParameters(SearchTemplateParameters templateData, WhereClause commonWhereClause)
        {
            // A null template leaves the merge lists as they were, so only the steps below run
            // with whatever they held.
            if (templateData != null) {
                mergeSelectList = templateData.getAugmentedSelectList();
                mergeWhereProps = templateData.getWhereProperties();
                mergeSubclasses = templateData.getSubclasses();
                mergeSelectProps = templateData.getSelectProperties();
                mergeContentSearch = templateData.getContent();
                mergeVersionSelection = getVersionSelection(templateData.getVersionSelection());
            }

            // Where data is applied at once, while the content and select-list data are only
            // captured and read during generateSQL.
            if (this.whereClause != null) {
                this.whereClause.mergeTemplateData(mergeWhereProps, commonWhereClause);
            }

            // Subclasses are merged before select props; neither depends on the other.
            mergeSubclasses();
            mergeSelectProps();
        }

        private void mergeSelectProps()
        {
            if (mergeSelectProps != null && mergeSelectProps.size() > 0) {
                int size = mergeSelectProps.size();
                for (int i = 0 ; i < size; i++) {
                    SearchTemplateSelectProperty stsp = mergeSelectProps.get(i);

                    String itemId = stsp.getItemId();
                    if (itemId == null) {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT, 
                                                        new Object[] {"SearchTemplateSelectProperty", "itemId"});
                    }

                    String symname = stsp.getSymbolicName();
                    // The flags are set for any template property that names rank or summary, even
                    // one that is later excluded.
                    if(MENTIONABLE_RANK.equalsIgnoreCase(symname)){
                    	isRankExplicitlyMentioned = true;
					}else if(MENTIONABLE_SUMMARY.equalsIgnoreCase(symname)){
						isSummaryExplicitlyMentioned = true;
					}

                    // An unknown itemId may only add a property, and then needs a symbolic name,
                    // sort order and sort level; asking to exclude it raises
                    // RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT.
                    Boolean exclude = stsp.getExcludeFromQuery();
                    SelectProp selectProp = selectPropsByItemId.get(itemId);
                    if (selectProp == null) {
                        // collect new symname and level information
                        if (exclude != null && exclude.booleanValue() == true) {
                            // This property should be excluded from the query
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT, 
                                                            new Object[] {"SearchTemplateSelectProperty", itemId});
                        }
                        else {
                            Integer sortLevel = stsp.getSortLevel();
                            SortOrder sortOrder = stsp.getSortOrder();

                            if (sortOrder == null || sortLevel == null || symname == null) {
                                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_ADD_ITEM_VALUES_NOT_SET, 
                                                                new Object[] {"SearchTemplateSelectProperty", itemId});
                            }

                            selectProp = new SelectProp();
                            selectProp.itemId = itemId;
                            selectProp.symname = symname;
                            selectProp.sortLevel = sortLevel;
                            selectProp.sortOrder = sortOrder.toString();

                            selectProps.add(selectProp);
                        }
                    }
                    else {
                        if (exclude != null && exclude.booleanValue() == true) {
                            // Exclusion removes the property from the select list and keeps its
                            // key with a null value.
                            selectProps.remove(selectProp);
                            selectPropsByItemId.put(itemId, null);
                        }
                        else {
                            Integer sortLevel = stsp.getSortLevel();
                            SortOrder sortOrder = stsp.getSortOrder();

                            if (symname != null) {
                                selectProp.symname = symname;
                            }
                            if (sortLevel != null) {
                                selectProp.sortLevel = sortLevel;
                            }
                            if (sortOrder != null) {
                                selectProp.sortOrder = sortOrder.toString();
                            }
                        }
                    }
                }
            }
        }

        private void mergeSubclasses()
        {
            if (mergeSubclasses != null) {
                int size = mergeSubclasses.size();
                for (int i = 0 ; i < size; i++) {
                    SearchTemplateSubclass stsc = mergeSubclasses.get(i);

                    String itemId = stsc.getItemId();
                    if (itemId == null) {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT, 
                                                        new Object[] {"SearchTemplateSubclass", "itemId"});
                    }

                    Boolean exclude = stsc.getExcludeFromQuery();
                    SubClass subClass = subclassesByItemId.get(itemId);
                    if (subClass == null) {
                        // An unknown itemId may only add a subclass, which needs both the symbolic
                        // name and the include-subclasses flag.
                        if (exclude != null && exclude.booleanValue() == true) {
                            // This property should be excluded from the query
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT, 
                                                            new Object[] {"SearchTemplateSubclass", itemId});
                        }
                        else {
                            Boolean includeSubclasses = stsc.getIncludeSubclasses();
                            String symname = stsc.getSymbolicName();

                            if (includeSubclasses == null || symname == null) {
                                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_ADD_ITEM_VALUES_NOT_SET, 
                                                                new Object[] {"SearchTemplateSubclass", itemId});
                            }

                            subClass = new SubClass();
                            subClass.itemid = itemId;
                            subClass.symname = symname;
                            subClass.includeSubClasses = includeSubclasses;

                            subClasses.add(subClass);
                        }
                    }
                    else {
                        if (exclude != null && exclude.booleanValue() == true) {
                            // Exclusion removes the subclass from the list that generateSubClasses
                            // renders.
                            subClasses.remove(subClass);
                        }
                        else {
                            Boolean includeSubclasses = stsc.getIncludeSubclasses();
                            String symname = stsc.getSymbolicName();

                            if (symname != null) {
                                subClass.symname = symname;
                            }
                            if (includeSubclasses != null) {
                                subClass.includeSubClasses = includeSubclasses;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Load information from the searchclause Element passed as a parameter
         *
         * @param searchclause the XML Element to process
         */
        public void load(Element searchclause)
        {
            DomHelper.validateNodeName(searchclause, "searchclause");

            loadSelectProps(searchclause);
            loadSubclasses(searchclause);
            loadWhereClause(searchclause);
            loadContentSearch(searchclause);

            // The load order has no dependencies between parts; exactly one class element must
            // exist beneath the searchclause.
            NodeList nodes = searchclause.getElementsByTagName("class");
            if (nodes.getLength() != 1) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, new Object[] {"class"});
            }

            Element classE = (Element)nodes.item(0);

            // The class must be document, folder, customobject or common, compared in lower case,
            // otherwise RETRIEVE_SEARCH_INVALID_XML_QUERY_FROM_CLASS is raised.
            this.fromClassSymname = DomHelper.getStringAttribute(classE, "symname");
            // check for valid value
            if ( (this.fromClassSymname == null) || !validXMLQueryFromClasses.containsKey(fromClassSymname.toLowerCase()) ) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_INVALID_XML_QUERY_FROM_CLASS, new Object[] {fromClassSymname});
            }
        }

        /**
         * Process a SearchClause creating the SQL to return to the user
         *
         * @param commonWhereClause the common where clause from the containing SearchCriteria
         * @param buffer a StringBuffer to place the SQL into
         * @param searchFolders an ArrayList of SearchFolder objects
         * @param options an options holder
         * @param versionSelection version selection from the searchspec element
         * @param useTop indicates if SELECT should use the TOP clause
         * @param objectStoreGlobalIdentityList the object stores searched
         */
        public void generateSQL(WhereClause commonWhereClause, StringBuffer buffer,
                                 ArrayList<SearchFolder> searchFolders, Options options, String versionSelection, boolean useTop, List objectStoreGlobalIdentityList)
        {
            // merge in operational search template parameters
            if (mergeVersionSelection != null) {
                // A version selection from the template overrides the searchspec value for this
                // rendering only.
                versionSelection = mergeVersionSelection;
            }

            // Each filter stage either starts the where text or adds "(" to whereBeginBuffer and
            // appends " and ... )". With x.[A]=1, one folder and current versions the result is ((
            // x.[A]=1 and x.this infolder 'id') and x.IsCurrentVersion = true).
            StringBuffer whereClauseBuffer = new StringBuffer();
            StringBuffer whereBeginBuffer = new StringBuffer();

            if (whereClause != null) {
                whereClause.generateWhereClause(commonWhereClause, whereClauseBuffer);
            }

            StringBuffer fromClassDecoration = new StringBuffer();
            // Content search runs before the select list so that contentSearchGenerated is known
            // when rank and summary columns are chosen.
            contentSearchGenerated = generateContent(fromClassDecoration, whereBeginBuffer, whereClauseBuffer, contentSearch);

            generateSelectList(buffer, options.maxRecords, useTop);

            generateFromClass(buffer);
            buffer.append(fromClassDecoration);

            generateSubClasses(whereBeginBuffer, whereClauseBuffer, this.subClasses, objectStoreGlobalIdentityList);
            generateSearchFolders(whereBeginBuffer, whereClauseBuffer, searchFolders);
            generateVersionSelection(whereBeginBuffer, whereClauseBuffer, versionSelection, fromClassSymname);

            // add the where clause
            if ( (whereBeginBuffer.length() > 0) || (whereClauseBuffer.length() > 0) ) {
                // whereBeginBuffer holds only opening parentheses, so writing it before the clause
                // text balances the closing ones added by each stage.
                buffer.append(" where ");
                buffer.append(whereBeginBuffer.toString());
                buffer.append(whereClauseBuffer.toString());
            }

            // order by clause
            generateOrderBy(buffer);

            // options
            generateOptions(buffer, options);
        }

        /**
         * create OPTIONS() clause string
         */
        private void generateOptions(StringBuffer buffer, Options options)
        {
            // Entries are joined by commas; with a time limit of 30 and a count limit of 500 the
            // text is OPTIONS ( TIMELIMIT 30, COUNT_LIMIT 500). maxRecords is not listed here
            // because it becomes TOP.
            if(options != null) {
                StringBuffer opt = new StringBuffer();
                if(options.timeLimit != null) {
                    opt.append(" TIMELIMIT ");
                    opt.append(options.timeLimit.toString());
                }
                if(options.countLimit != null) {
                    if(opt.length() > 0) {
                        opt.append(",");    //$NON-NLS-1$
                    }
                    opt.append(" COUNT_LIMIT ");    //$NON-NLS-1$
                    opt.append(options.countLimit.toString());
                }
                if(options.cbrMaxRecords != null) {
                    if(opt.length() > 0) {
                        opt.append(",");    //$NON-NLS-1$
                    }
                    opt.append(" FULLTEXTROWLIMIT ");    //$NON-NLS-1$
                    opt.append(options.cbrMaxRecords.toString());
                }
                if(options.cbrOptimization != null && options.cbrOptimization != ContentQueryOptimization.NONE) {
                    // NONE was skipped above and has no reverse entry; a dynamic threshold of 50
                    // renders as CBR_DYNAMIC_THRESHOLD 50.
                    String val = reverseOptimizeMap.get(options.cbrOptimization);
                    if(val != null) {
                        if(opt.length() > 0) {
                            opt.append(",");    //$NON-NLS-1$
                        }
                        opt.append(" ");    //$NON-NLS-1$
                        opt.append(val);
                        if(options.cbrOptimization == ContentQueryOptimization.DYNAMIC_THRESHOLD && options.dynamicThreshold != null) {
                            opt.append(" ");    //$NON-NLS-1$
                            opt.append(options.dynamicThreshold.toString());
                        }
                    }
                }
                if(opt.length() > 0) {
                    buffer.append(" OPTIONS ("); //$NON-NLS-1$
                    buffer.append(opt.toString());
                    buffer.append(")"); //$NON-NLS-1$
                }
            }
        }

        /**
         * Handle the from clauses from the XML
         *
         * @param buffer a StringBuffer to place the SQL into
         */
        private void generateFromClass(StringBuffer buffer)
        {
            // handle from x clause
            buffer.append( " from [" + fromClassSymname + "] x");
        }

        /**
         * Handle the version selection clauses from the XML
         *
         * @param whereBeginBuffer a StringBuffer to place code in the front of the where clause SQL into
         * @param whereClauseBuffer a StringBuffer to place the where clause SQL into
         * @param versionSelection the current version selection value
         * @param fromClass the from clause to handle
         */
        private void generateVersionSelection(StringBuffer whereBeginBuffer, StringBuffer whereClauseBuffer, 
                                               String versionSelection, String fromClass)
        {
            // Version filters apply only when the clause class is document, because only documents
            // carry version status.
            if (fromClass.equalsIgnoreCase("document")){
                if ( (versionSelection != null) && (versionSelection.length() > 0) && !(versionSelection.equalsIgnoreCase("none")) ) {

                    // Existing conditions are wrapped so the version test is and-ed with all of
                    // them, as in (( ... ) and x.IsCurrentVersion = true).
                    boolean whereClauseExists = whereClauseBuffer.length() > 0;
                    if (whereClauseExists) {
                        whereBeginBuffer.append("( ");
                        whereClauseBuffer.append(" and");
                    }
                    // Released versions are VersionStatus 1 and all versions exclude VersionStatus
                    // 3; any other value raises RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE.
                    if (versionSelection.equalsIgnoreCase("releasedversion")) {
                        whereClauseBuffer.append(" x.VersionStatus = 1");
                    }
                    else if (versionSelection.equalsIgnoreCase("currentversion")) {
                        whereClauseBuffer.append(" x.IsCurrentVersion = true");
                    }
                    else if (versionSelection.equalsIgnoreCase("allversions")) {
                        whereClauseBuffer.append(" x.VersionStatus <> 3");
                    }
                    else {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE,
                                                         new Object[]{"versionselection", versionSelection});
                    }

                    if (whereClauseExists) {
                        whereClauseBuffer.append(")");
                    }
                }
            }
        }

        /**
         * Handle the rank levels and sort order for and SQL order by statement
         *
         * @param buffer a StringBuffer to place the SQL into
         */
        private void generateOrderBy(StringBuffer buffer)
        {
            StringBuffer orderBy = new StringBuffer();

            // Ranking order is added first only when a content clause was emitted, supports
            // ranking and rank was not named by the template.
            if (  (!isRankExplicitlyMentioned) && (contentSearch != null && contentSearchGenerated && contentSearch.supportsRanking())) {
                contentSearch.decorateRankingOrderBy(orderBy);
            }

            TreeMap<Integer, SelectProp> map = null;

            Iterator<SelectProp> it = selectProps.iterator();
            while(it.hasNext()) {
                SelectProp prop = it.next();
                // Props with sort order NONE or a level of zero or less are skipped; the TreeMap
                // orders by level, and two props with the same level keep only the later one.
                if (  (prop.sortOrder != null) && !prop.sortOrder.equalsIgnoreCase(SortOrder.NONE.toString())
                       && (prop.sortLevel != null) && (prop.sortLevel.intValue() > 0) ) {
                    if(map == null) {
                        map = new TreeMap<Integer, SelectProp>();
                    }
                    map.put(prop.sortLevel, prop);
                }
            }

            if(map != null) {
                // With B at level 1 descending and A at level 2 ascending, the text is order by
                // x.[B] desc, x.[A] asc; if ranking text was written first, only ", " separators
                // are added after it.
                Iterator keyIt = map.keySet().iterator();
                while(keyIt.hasNext()) {
                    if(orderBy.length() > 0) {
                        orderBy.append(", ");    //$NON-NLS-1$
                    }

                    Integer key = (Integer)keyIt.next();
                    SelectProp prop = map.get(key);
                    // check for asc or desc
                    String order = "desc";    //$NON-NLS-1$
                    if ( (prop.sortOrder != null) && prop.sortOrder.equalsIgnoreCase(SortOrder.ASCENDING.toString()) ) {
                        order ="asc";    //$NON-NLS-1$
                    }
                    // build the stmt
                    if(orderBy.length() == 0) {
                        orderBy.append(" order by "); //$NON-NLS-1$
                    }
                    orderBy.append(xIffyPropertyName(prop.symname) + " " + order); //$NON-NLS-1$
                }
            }

            buffer.append(orderBy);
        }

        /**
         * Handle the content search portion of the SearchClause's SQL generation
         *
         * @param fromClassDecoration a StringBuffer to place the full text query path into
         * @param whereBeginBuffer a StringBuffer to place code in the front of the where clause SQL into
         * @param whereClauseBuffer a StringBuffer to place the where clause SQL into
         * @param contentSearch the ContentSearch currently in use
         *
         * @return true indicates a full text query path was generated.
         */
        private boolean generateContent(StringBuffer fromClassDecoration, StringBuffer whereBeginBuffer, 
                                            StringBuffer whereClauseBuffer, ContentSearch contentSearch)
        {
            boolean contentGenerated = false;

            if (contentSearch != null) {
                StringBuffer generatedWhereClause = new StringBuffer();

                // merge template data
                contentSearch.mergeTemplateData(mergeContentSearch);

                // generate, but only add if content elements
                boolean itemsAvailable = whereClauseBuffer.length() > 0;
                // Template content data is merged first; the content clause is added only when it
                // produces text, and itemsAvailable records whether other conditions already
                // exist.
                contentSearch.generateWhereClause(generatedWhereClause);

                if (generatedWhereClause.length() > 0) {
                    contentGenerated = true;

                    // The from decoration is told whether the content clause stands alone, which
                    // it does when no where conditions preceded it.
                    contentSearch.generateFromClassDecoration(fromClassDecoration, !itemsAvailable);

                    // The opening parenthesis goes into whereBeginBuffer and the closing one at
                    // the end of the clause, so the content condition and the connector join the
                    // existing where text in one group.
                    whereBeginBuffer.append("(");
                    if (itemsAvailable) {
                        String connector = contentSearch.getContentClauseConnector();
                        if (connector != null) {
                            whereClauseBuffer.append(connector);
                        }
                    }

                    whereClauseBuffer.append(generatedWhereClause);
                    whereClauseBuffer.append(")");
                }
            }
            else if ( mergeContentSearch != null ) {
                // Template content data for a clause without a content search element cannot be
                // applied, so it raises RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM.
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM, 
                                                new Object[] {"SearchTemplateContent", ""});
            }
            return contentGenerated;
        }

        /**
         * Handle the subclass portion of the SearchClause's SQL generation
         *
         * @param whereBeginBuffer a StringBuffer to place code in the front of the where clause SQL into
         * @param whereClauseBuffer a StringBuffer to place the where clause SQL into
         * @param subClasses the array of subclasses
         */
        private void generateSubClasses(StringBuffer whereBeginBuffer, StringBuffer whereClauseBuffer, 
                                           ArrayList<SubClass> subClasses, List objectStoreGlobalIdentityList)
        {
            if (subClasses != null && subClasses.size() > 0) {
                int count = subClasses.size();

                // Several subclasses are or-ed in one group, and the group is and-ed with earlier
                // conditions.
                boolean whereClauseStarted = startCondition(whereBeginBuffer, whereClauseBuffer, count);

                for (int ix = 0; ix < count; ix++) {
                    HashMap subclassMap = null;
                    SubClass sc = subClasses.get(ix);
                    // Descendants are gathered only when includeSubClasses is true, from the class
                    // metadata of every searched object store.
                    if (sc.includeSubClasses != null && sc.includeSubClasses.booleanValue()) {
                        subclassMap = new HashMap();
                        getAllSubClasses(objectStoreGlobalIdentityList, sc.symname, subclassMap);
                    }

                    if (ix > 0) {
                        whereClauseBuffer.append(" or ");
                    }

                    // With subclasses A, including its subclass C, and B, the text is ( (
                    // isClass(x,A) or isClass(x,C) )  or isClass(x,B)); descendant names follow
                    // HashMap order.
                    if(subclassMap != null && subclassMap.size() > 0) {
                        whereClauseBuffer.append(" ( ");
                    }

                    whereClauseBuffer.append("isClass(x," + sc.symname +")");              

                    if(subclassMap != null && subclassMap.size() > 0) {
                        Iterator it = subclassMap.keySet().iterator();
                        while(it.hasNext()) {
                            String name = (String)it.next();
                            whereClauseBuffer.append(" or isClass(x," + name + ")");              
                        } 

                        whereClauseBuffer.append(" ) ");
                    }
                }

                endCondition(whereClauseBuffer, whereClauseStarted, count);
            }
        }

        private void getAllSubClasses(List objectStoreGlobalIdentityList, String subclassName, HashMap subclassMap)
        {
            // A store whose metadata cache lacks the class is skipped, and the shared map removes
            // duplicate names found in several stores.
            if ( objectStoreGlobalIdentityList != null) {
                int size = objectStoreGlobalIdentityList.size();
                for (int i=0 ; i < size; i++) {
                    GlobalIdentity osGI = (GlobalIdentity)objectStoreGlobalIdentityList.get(i);
                    Id osId = osGI.getObjectId();
                    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
                    ClassInfo classInfo = osc.getClassInfoNoError(subclassName);
                    if (classInfo != null) {
                        ObjectStore os = Factory.ObjectStore.getInstance(domain, osId);
                        ClassDescription cd = Factory.ClassDescription.getInstance(os, subclassName);

                        getImmediateSubclasses(cd, subclassMap);
                    }
                }
            }
        }

        private void getImmediateSubclasses(ClassDescription cd, HashMap subclassMap)
        {
            // Missing properties are fetched before use, both for the class here and for each
            // subclass below.
            if (!cd.getProperties().isPropertyPresent("ImmediateSubclassDescriptions")) {
                cd.refresh(new String[]{"ImmediateSubclassDescriptions"});//$NON-NLS-1$;
            }

            Iterator it = cd.get_ImmediateSubclassDescriptions().iterator();
            while (it.hasNext()) {
                ClassDescription subclass = (ClassDescription)it.next();
                if (!subclass.getProperties().isPropertyPresent("SymbolicName")) {
                    subclass.refresh(new String[]{"SymbolicName"});//$NON-NLS-1$;
                }
                // The symbolic name is both key and value, so only the key set is used.
                subclassMap.put(subclass.get_SymbolicName(), subclass.get_SymbolicName());

                // Depth-first recursion collects every descendant level, not only direct children.
                getImmediateSubclasses(subclass, subclassMap);
            }
        }

        /**
         * Handle the search folder portion of the SearchClause's SQL generation
         *
         * @param whereBeginBuffer a StringBuffer to place code in the front of the where clause SQL into
         * @param whereClauseBuffer a StringBuffer to place the where clause SQL into
         * @param searchFolders the array of search folder definitions
         */
        private void generateSearchFolders(StringBuffer whereBeginBuffer, StringBuffer whereClauseBuffer, 
                                               ArrayList<SearchFolder> searchFolders)
        {
            if (searchFolders != null && searchFolders.size() > 0) {
                int count = searchFolders.size();

                boolean whereClauseStarted = startCondition(whereBeginBuffer, whereClauseBuffer, count);

                for (int ix = 0; ix < count; ix++) {
                    if (ix > 0) {
                        whereClauseBuffer.append(" or ");
                    }

                    SearchFolder sf = searchFolders.get(ix);

                    // x.this refers to the object itself; insubfolder also matches objects in
                    // nested folders, while infolder matches only direct members.
                    whereClauseBuffer.append("x.this");
                    String searchSubFolder = " insubfolder ";
                    if (!sf.searchSubFolders) {
                        searchSubFolder = " infolder ";
                    }

                    // The value is put inside single quotes; the path fallback was already
                    // quote-escaped by getFolderIdOrPath.
                    String idOrPath = sf.getFolderIdOrPath();

                    whereClauseBuffer.append(searchSubFolder + "'" + idOrPath + "'");
                }

                endCondition(whereClauseBuffer, whereClauseStarted, count);
            }
        }

        private boolean startCondition(StringBuffer whereBeginBuffer, StringBuffer whereClauseBuffer, int count)
        {
            // Returns whether earlier conditions existed, so endCondition knows to close the extra
            // group it opened in whereBeginBuffer.
            boolean whereClauseStarted = whereClauseBuffer.length() > 0;
            if (whereClauseStarted) {
                whereBeginBuffer.append("(");
                whereClauseBuffer.append(" and ");
            }

            // Several items need their own parentheses so the or-ed list binds before the
            // surrounding and.
            if (count > 1) whereClauseBuffer.append("(");
            return whereClauseStarted;
        }

        private void endCondition(StringBuffer whereClauseBuffer, boolean whereClauseStarted, int count)
        {
            // Closing happens in reverse order of opening, keeping the parentheses balanced.
            if (count > 1) whereClauseBuffer.append(")");
            if (whereClauseStarted) whereClauseBuffer.append(")");
        }

        /**
         * Return an ArrayList of default property symbolic names based on a class symbolic name
         *
         * @param className    the class name for determining what default properties are needed
         * @return an ArrayList of internal property names
         */
        private ArrayList<String> addPropertiesPerClass(String className)
        {
            ArrayList<String> props = new ArrayList<String>();

            // Unknown class names, including "common", get no defaults, only the template's
            // augmented select list.
            if (className != null && className.length() > 0) {
                if( className.equalsIgnoreCase("document") ) {
                    addAll(props, ADDITIONAL_PROPS_DOCUMENT);
                }
                else if( className.equalsIgnoreCase("folder") ) {
                    addAll(props, ADDITIONAL_PROPS_FOLDER);
                }
                else if( className.equalsIgnoreCase("customobject") ) {
                    addAll(props, ADDITIONAL_PROPS_CUSTOM_OBJECT);
                }
            }

            // The template's augmented list comes after the class defaults, skipping names the
            // defaults already hold.
            if (mergeSelectList != null && mergeSelectList.size() > 0) {
                addAll(props, mergeSelectList);
            }
            return props;
        }

        /**
         * Add all of the non-empty values from existing to newArray if they are new
         *
         * @param newArray the array that collects values that are in existing
         * @param existing the array with values to be added
         */
        private void addAll(ArrayList<String> newArray, List<String> existing)
        {
            // checkDups is fixed before the loop, so when newArray is empty on entry values are
            // added without a contains check.
            boolean checkDups = newArray.size() > 0;

            if (existing != null) {
                int count = existing.size();
                for (int ix = 0; ix < count; ix++) {
                    String value = existing.get(ix);
                    if (!checkDups || !newArray.contains(value)) {
                        // Empty names are skipped.
                        if (value.length() > 0) {
                            newArray.add(value);
                        }
                    }
                }
            }
        }

        /**
         * Handles the select list properties
         *
         * @param buffer the stringbuffer to process into
         * @param maxRecordsReturned    the maximum records from the options, null if none
         * @param useTop indicates if SELECT should use the TOP clause
         */
        private void generateSelectList(StringBuffer buffer, 
                                        Integer maxRecordsReturned,
                                        boolean useTop)
        {
            buffer.append("select ");

            // TOP needs both a maxRecords value and a non-continuation request.
            if (maxRecordsReturned != null && useTop) {
                buffer.append("TOP " + maxRecordsReturned.intValue() + " ");    //$NON-NLS-1$ //$NON-NLS-2$
            }

            // selectPropsAdded collects how many properties were added
            int selectPropsAdded = 0;

            // Counts real columns only, ignoring rank, summary and the "*" placeholder, to decide
            // whether select-all should give way to an explicit list.
            int selectPropCount = selectProps.size();
            for (int ix = 0; ix < selectPropCount; ix++) {
                SelectProp prop = selectProps.get(ix);
                // do not count special case properties
                if (!isRankOrSummary(prop.symname) && !prop.symname.equalsIgnoreCase("*")) {    //$NON-NLS-1$
                   selectPropsAdded++;
                }
            }

            // eliminate any *, if we have select props or select list
            if ( (selectPropsAdded > 0 || (mergeSelectList != null))
                  && selectAllProps ) {
                // The "*" placeholder is always at index 0 when select-all is on, since
                // loadSelectProps adds it first and merges append after it.
                if (selectProps.size() >= 1) {
                   SelectProp sp = selectProps.get(0);
                   if ( sp.name.equalsIgnoreCase("*")) { //$NON-NLS-1$
                      selectProps.remove(0);
                   }                
                }
                selectAllProps = false;
            }
            // now reset; we can use this variable below to verify whether we should clean up commas or not
            // as the case may be
            selectPropsAdded = 0;
            // The counter is reset so it now counts columns actually written and decides when ", "
            // separators are needed.
            selectPropCount = selectProps.size();

            for (int ix = 0; ix < selectPropCount; ix++) {
                SelectProp prop = selectProps.get(ix);
                if (!isRankOrSummary(prop.symname)) {
                    if (selectPropsAdded > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(xIffyPropertyName(prop.symname));
                    selectPropsAdded++;
                }
            }

            // if we did not retrieve all properties provide the default property list
            // based on the class of the search clause
            if (selectAllProps == false) {
                // Without select-all, the class defaults and the augmented list are added, so the
                // results carry columns such as Id and ClassDescription.
                ArrayList<String> addProps = addPropertiesPerClass(fromClassSymname);

                if (addProps.size() > 0) {                
                    int count = addProps.size();
                    int propsAdded = 0;
                    // The select text so far is searched for each bracketed name, and the brackets
                    // keep x.[Id] from matching x.[IdX], so a column already chosen is not
                    // repeated.
                    String currentSelect = buffer.toString();
                    for (int ix = 0; ix < count; ix++) {
                        String thisAddProp = addProps.get(ix);
                        String addSelectProp = xIffyPropertyName(thisAddProp);

                        // avoid adding duplicate properties
                        if (currentSelect.indexOf(addSelectProp) == -1) {
                            if (selectPropsAdded > 0 || propsAdded > 0) {
                                buffer.append(", ");
                            }
                            propsAdded++;
                            buffer.append(addSelectProp);
                        }
                    }
                }
            }

            // Rank and summary columns are added only when a content clause was emitted, and then
            // either by explicit mention or by what the content search supports.
            if (contentSearch != null && contentSearchGenerated) {
                if (isRankExplicitlyMentioned || (contentSearch.supportsRanking()) ) {
                    contentSearch.decorateRankingSelectList(buffer);
                }
                if (isSummaryExplicitlyMentioned || contentSearch.supportsContentSummary()) {
                    contentSearch.decorateContentSummarySelectList(buffer);
                }
            }
        }

        /**
         * Loads the select properties from the selectprop sections beneath
         * the searchclause element
         *
         */
        private void loadSelectProps(Element searchclause)
        {
            NodeList nodes = searchclause.getElementsByTagName("selectpropall");
            // A selectpropall element overrides any selectprop elements, which are then not read
            // at all.
            if  (nodes.getLength() != 0 ) {
                selectAllProps = true;

                SelectProp prop = new SelectProp();
                // The placeholder has an empty itemId and is not registered by itemid, so template
                // data cannot target it.
                prop.itemId = "";
                prop.name = "*";
                prop.symname = "*";

                selectProps.add(prop);
            } else {
                // Each selectprop anywhere beneath the clause is loaded in document order and
                // registered by itemid for template merging.
                nodes = searchclause.getElementsByTagName("selectprop");
                int count = nodes.getLength();
                for (int ix = 0; ix < count; ix++) {
                    Element selectprop = (Element)nodes.item(ix);
                    SelectProp prop = new SelectProp();
                    prop.load(selectprop);

                    selectProps.add(prop);
                    selectPropsByItemId.put(prop.itemId, prop);
                }
            }
        }

        /**
         * Loads the subclasses found beneath the searchclause element.
         *
         * @param searchclause the element to search beneath
         */
        private void loadSubclasses(Element searchclause)
        {
            NodeList nodes = searchclause.getElementsByTagName("subclass");
            int count = nodes.getLength();
            for (int ix = 0; ix < count; ix++) {
                Element subclass = (Element)nodes.item(ix);
                SubClass sc = new SubClass();
                sc.load(subclass);

                subClasses.add(sc);
                // Registered by itemid so mergeSubclasses can update or exclude it.
                subclassesByItemId.put(sc.itemid, sc);
            }
        }

        /**
         * Handles the where clause of the XML.
         *
         * @param searchclause the XML element to process
         */
        private void loadWhereClause(Element searchclause)
        {
            NodeList nodes = searchclause.getElementsByTagName("where");
            // Only a single where element is loaded; with none, or several, whereClause stays null
            // and the clause adds no conditions of its own.
            if (nodes.getLength() == 1) {
                Element whereE = (Element)nodes.item(0);
                whereClause = new WhereClause();
                whereClause.load(whereE);
            }
        }

        /**
         * Loads the contentsearch from the searchclause element
         *
         * @param searchclause the element to search through
         */
        private void loadContentSearch(Element searchclause)
        {
            // The factory gets both the whole document and the clause element; generateContent
            // treats a null result as no content search.
            contentSearch = ContentSearch.createContentSearch(domDoc, searchclause);
        }
    }
}
