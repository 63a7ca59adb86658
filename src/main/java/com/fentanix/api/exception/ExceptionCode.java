/*
 * Defines the fixed set of failure codes an EngineRuntimeException carries, each built once during
 * class initialization with a key equal to its field name, a number and an English text. The
 * private constructor records every constant in a shared map by key; getExceptionCode reads that
 * map to find a code by name, and getCanonical uses it to map any instance back to its registered
 * constant. getErrorId pads the number behind a fixed prefix, and toString joins that id, the text
 * and any arguments into one message. Equality and hashing go by key alone, and deserialization
 * resolves to the registered constant.
 */
package com.fentanix.api.exception;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The code that identifies the kind of failure an {@link EngineRuntimeException} reports.
 * Each code has a key (its constant name), a number from which its error id is formed, and a
 * default English message. Codes are singletons: they may be compared with == or equals, and a
 * deserialized code resolves to the constant of the same key.
 */
public final class ExceptionCode implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Prefix of the error ids, followed by the four-digit number of the code. */
    private static final String ERROR_ID_PREFIX = "FNRCE";

    /** All codes by key, filled as the constants below are created. */
    private static final Map<String, ExceptionCode> codesByKey = new HashMap<String, ExceptionCode>();

    /**
     * Name of the constant and the sole basis of equals, hashCode, map lookup and canonical
     * resolution.
     */
    private final String key;
    /**
     * Read only by getErrorId, which turns it into the error id; 452, for example, becomes
     * FNRCE0452.
     */
    private final int number;
    /**
     * Transient, so it is not restored from a stream; getDefaultEnglishString therefore reads the
     * text from the registered constant through getCanonical instead of from this field.
     */
    private final transient String defaultText;

    /**
     * Runs once per constant during class initialization. codesByKey must already exist at that
     * point, which holds because its declaration comes before the constants; placed below them,
     * the first put would fail with a NullPointerException.
     */
    private ExceptionCode(String key, int number, String defaultText)
    {
        this.key = key;
        this.number = number;
        this.defaultText = defaultText;
        // Lookups in getExceptionCode lock the same map, so writes here and reads there never run
        // on the HashMap at the same time.
        synchronized (codesByKey)
        {
            // A repeated key would replace the earlier entry, so every key must be unique for
            // getCanonical to return the constant that registered it.
            codesByKey.put(key, this);
        }
    }

    /**
     * First constant, number 1: getErrorId pads it to FNRCE0001, so toString("x") gives
     * "FNRCE0001: API: Fetch merge property error. [x]".
     */
    public static final ExceptionCode API_FETCH_MERGE_PROPERTY_ERROR = new ExceptionCode("API_FETCH_MERGE_PROPERTY_ERROR", 1, "API: Fetch merge property error.");
    /**
     * Its messages start with error id FNRCE0002.
     */
    public static final ExceptionCode API_INVALID_CONFIGURATION_PARAMETER = new ExceptionCode("API_INVALID_CONFIGURATION_PARAMETER", 2, "API: Invalid configuration parameter.");
    /**
     * Its messages start with error id FNRCE0003.
     */
    public static final ExceptionCode API_INVALID_PROPERTY_TYPE = new ExceptionCode("API_INVALID_PROPERTY_TYPE", 3, "API: Invalid property type.");
    /**
     * Its messages start with error id FNRCE0004.
     */
    public static final ExceptionCode API_PROPERTY_NOT_IN_CACHE = new ExceptionCode("API_PROPERTY_NOT_IN_CACHE", 4, "API: Property not in cache.");
    /**
     * Its messages start with error id FNRCE0005.
     */
    public static final ExceptionCode API_UNABLE_TO_USE_CONNECTION = new ExceptionCode("API_UNABLE_TO_USE_CONNECTION", 5, "API: Unable to use connection.");
    /**
     * Its messages start with error id FNRCE0006.
     */
    public static final ExceptionCode API_UNSUPPORTED_API_CLASS = new ExceptionCode("API_UNSUPPORTED_API_CLASS", 6, "API: Unsupported API class.");
    /**
     * Starts the codes whose text begins "Content-based retrieval:"; toString() with no arguments
     * gives "FNRCE0007: Content-based retrieval: Cannot switch on verity."
     */
    public static final ExceptionCode CBR_CANNOT_SWITCH_ON_VERITY = new ExceptionCode("CBR_CANNOT_SWITCH_ON_VERITY", 7, "Content-based retrieval: Cannot switch on verity.");
    /**
     * Its messages start with error id FNRCE0008.
     */
    public static final ExceptionCode CBR_CANT_ATTACH_COLLECTION = new ExceptionCode("CBR_CANT_ATTACH_COLLECTION", 8, "Content-based retrieval: Cannot attach collection.");
    /**
     * Its messages start with error id FNRCE0009.
     */
    public static final ExceptionCode CBR_CANT_AUTHENTICATE_ON_SEARCH = new ExceptionCode("CBR_CANT_AUTHENTICATE_ON_SEARCH", 9, "Content-based retrieval: Cannot authenticate on search.");
    /**
     * Its messages start with error id FNRCE0010.
     */
    public static final ExceptionCode CBR_CANT_CREATE_COLLECTION = new ExceptionCode("CBR_CANT_CREATE_COLLECTION", 10, "Content-based retrieval: Cannot create collection.");
    /**
     * Its messages start with error id FNRCE0011.
     */
    public static final ExceptionCode CBR_CANT_CREATE_VERITY_WORKSPACE = new ExceptionCode("CBR_CANT_CREATE_VERITY_WORKSPACE", 11, "Content-based retrieval: Cannot create verity workspace.");
    /**
     * Its messages start with error id FNRCE0012.
     */
    public static final ExceptionCode CBR_CANT_DELETE_VERITY_WORKSPACE = new ExceptionCode("CBR_CANT_DELETE_VERITY_WORKSPACE", 12, "Content-based retrieval: Cannot delete verity workspace.");
    /**
     * Its messages start with error id FNRCE0013.
     */
    public static final ExceptionCode CBR_CANT_GET_ADMIN_CONFIG = new ExceptionCode("CBR_CANT_GET_ADMIN_CONFIG", 13, "Content-based retrieval: Cannot get admin config.");
    /**
     * Its messages start with error id FNRCE0014.
     */
    public static final ExceptionCode CBR_CANT_GET_INDEX_SERVER_CONFIG = new ExceptionCode("CBR_CANT_GET_INDEX_SERVER_CONFIG", 14, "Content-based retrieval: Cannot get index server config.");
    /**
     * Its messages start with error id FNRCE0015.
     */
    public static final ExceptionCode CBR_CANT_GET_SEARCH_CONFIG = new ExceptionCode("CBR_CANT_GET_SEARCH_CONFIG", 15, "Content-based retrieval: Cannot get search config.");
    /**
     * Its messages start with error id FNRCE0016.
     */
    public static final ExceptionCode CBR_CANT_LOGON_TO_INDEX_SERVER = new ExceptionCode("CBR_CANT_LOGON_TO_INDEX_SERVER", 16, "Content-based retrieval: Cannot logon to index server.");
    /**
     * Its messages start with error id FNRCE0017.
     */
    public static final ExceptionCode CBR_CANT_LOGON_TO_VERITY = new ExceptionCode("CBR_CANT_LOGON_TO_VERITY", 17, "Content-based retrieval: Cannot logon to verity.");
    /**
     * Its messages start with error id FNRCE0018.
     */
    public static final ExceptionCode CBR_CANT_SET_GROUP_ON_COLLECTION = new ExceptionCode("CBR_CANT_SET_GROUP_ON_COLLECTION", 18, "Content-based retrieval: Cannot set group on collection.");
    /**
     * Its messages start with error id FNRCE0019.
     */
    public static final ExceptionCode CBR_CANT_WRITE_CONTENT_FILE = new ExceptionCode("CBR_CANT_WRITE_CONTENT_FILE", 19, "Content-based retrieval: Cannot write content file.");
    /**
     * Its messages start with error id FNRCE0020.
     */
    public static final ExceptionCode CBR_DIALECT_NOT_SUPPORTED = new ExceptionCode("CBR_DIALECT_NOT_SUPPORTED", 20, "Content-based retrieval: Dialect not supported.");
    /**
     * Its messages start with error id FNRCE0021.
     */
    public static final ExceptionCode CBR_EMPTY_SEARCH_CRITERIA = new ExceptionCode("CBR_EMPTY_SEARCH_CRITERIA", 21, "Content-based retrieval: Empty search criteria.");
    /**
     * Its messages start with error id FNRCE0022.
     */
    public static final ExceptionCode CBR_ERROR_GETTING_CONTENT_FILE = new ExceptionCode("CBR_ERROR_GETTING_CONTENT_FILE", 22, "Content-based retrieval: Error getting content file.");
    /**
     * Its messages start with error id FNRCE0023.
     */
    public static final ExceptionCode CBR_FULLTEXTROWLIMIT_EXCEEDED = new ExceptionCode("CBR_FULLTEXTROWLIMIT_EXCEEDED", 23, "Content-based retrieval: Fulltextrowlimit exceeded.");
    /**
     * Its messages start with error id FNRCE0024.
     */
    public static final ExceptionCode CBR_INCOMPLETE_CONFIG = new ExceptionCode("CBR_INCOMPLETE_CONFIG", 24, "Content-based retrieval: Incomplete config.");
    /**
     * Its messages start with error id FNRCE0025.
     */
    public static final ExceptionCode CBR_INDEX_BAD_OBJECT_STORE = new ExceptionCode("CBR_INDEX_BAD_OBJECT_STORE", 25, "Content-based retrieval: Index bad object store.");
    /**
     * Its messages start with error id FNRCE0026.
     */
    public static final ExceptionCode CBR_INDEX_NON_REPOSITORY_OBJECT = new ExceptionCode("CBR_INDEX_NON_REPOSITORY_OBJECT", 26, "Content-based retrieval: Index non repository object.");
    /**
     * Its messages start with error id FNRCE0027.
     */
    public static final ExceptionCode CBR_INSO_INSTALL_BINARY_NOT_FOUND = new ExceptionCode("CBR_INSO_INSTALL_BINARY_NOT_FOUND", 27, "Content-based retrieval: INSO install binary not found.");
    /**
     * Its messages start with error id FNRCE0028.
     */
    public static final ExceptionCode CBR_INSO_INSTALL_ERROR = new ExceptionCode("CBR_INSO_INSTALL_ERROR", 28, "Content-based retrieval: INSO install error.");
    /**
     * Its messages start with error id FNRCE0029.
     */
    public static final ExceptionCode CBR_INVALID_SEARCH = new ExceptionCode("CBR_INVALID_SEARCH", 29, "Content-based retrieval: Invalid search.");
    /**
     * Its messages start with error id FNRCE0030.
     */
    public static final ExceptionCode CBR_INVALID_SEARCH_DIALECT = new ExceptionCode("CBR_INVALID_SEARCH_DIALECT", 30, "Content-based retrieval: Invalid search dialect.");
    /**
     * Its messages start with error id FNRCE0031.
     */
    public static final ExceptionCode CBR_MIGRATION_JOB_ABORT_NOT_ALLOWED = new ExceptionCode("CBR_MIGRATION_JOB_ABORT_NOT_ALLOWED", 31, "Content-based retrieval: Migration job abort not allowed.");
    /**
     * Its messages start with error id FNRCE0032.
     */
    public static final ExceptionCode CBR_MIGRATION_JOB_DELETE_NOT_ALLOWED = new ExceptionCode("CBR_MIGRATION_JOB_DELETE_NOT_ALLOWED", 32, "Content-based retrieval: Migration job delete not allowed.");
    /**
     * Its messages start with error id FNRCE0033.
     */
    public static final ExceptionCode CBR_NOT_INDEXABLE = new ExceptionCode("CBR_NOT_INDEXABLE", 33, "Content-based retrieval: Not indexable.");
    /**
     * Its messages start with error id FNRCE0034.
     */
    public static final ExceptionCode CBR_NOT_INDEXED = new ExceptionCode("CBR_NOT_INDEXED", 34, "Content-based retrieval: Not indexed.");
    /**
     * Its messages start with error id FNRCE0035.
     */
    public static final ExceptionCode CBR_NOT_MASTER_ADMIN_SERVER = new ExceptionCode("CBR_NOT_MASTER_ADMIN_SERVER", 35, "Content-based retrieval: Not master admin server.");
    /**
     * Its messages start with error id FNRCE0036.
     */
    public static final ExceptionCode CBR_NO_BROKERS = new ExceptionCode("CBR_NO_BROKERS", 36, "Content-based retrieval: No brokers.");
    /**
     * Its messages start with error id FNRCE0037.
     */
    public static final ExceptionCode CBR_NO_INDEX_AREA_AVAILABLE = new ExceptionCode("CBR_NO_INDEX_AREA_AVAILABLE", 37, "Content-based retrieval: No index area available.");
    /**
     * Its messages start with error id FNRCE0038.
     */
    public static final ExceptionCode CBR_NO_INDEX_SERVER_AVAILABLE = new ExceptionCode("CBR_NO_INDEX_SERVER_AVAILABLE", 38, "Content-based retrieval: No index server available.");
    /**
     * Its messages start with error id FNRCE0039.
     */
    public static final ExceptionCode CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH = new ExceptionCode("CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH", 39, "Content-based retrieval: No text search server for search.");
    /**
     * Its messages start with error id FNRCE0040.
     */
    public static final ExceptionCode CBR_NO_TICKET_SERVER_FOR_ADMIN_SERVER = new ExceptionCode("CBR_NO_TICKET_SERVER_FOR_ADMIN_SERVER", 40, "Content-based retrieval: No ticket server for admin server.");
    /**
     * Its messages start with error id FNRCE0041.
     */
    public static final ExceptionCode CBR_TEXT_PREPROCESSOR_DEF_ONE_XML_ALLOWED = new ExceptionCode("CBR_TEXT_PREPROCESSOR_DEF_ONE_XML_ALLOWED", 41, "Content-based retrieval: Text preprocessor definition one XML allowed.");
    /**
     * Its messages start with error id FNRCE0042.
     */
    public static final ExceptionCode CBR_TEXT_PREPROCESSOR_EXTRACT_RETRY = new ExceptionCode("CBR_TEXT_PREPROCESSOR_EXTRACT_RETRY", 42, "Content-based retrieval: Text preprocessor extract retry.");
    /**
     * Its messages start with error id FNRCE0043.
     */
    public static final ExceptionCode CBR_TEXT_PREPROCESSOR_INVALID_OUTPUT_TYPE = new ExceptionCode("CBR_TEXT_PREPROCESSOR_INVALID_OUTPUT_TYPE", 43, "Content-based retrieval: Text preprocessor invalid output type.");
    /**
     * Its messages start with error id FNRCE0044.
     */
    public static final ExceptionCode CBR_TS_ACCESSING_COLLECTION_FAILED = new ExceptionCode("CBR_TS_ACCESSING_COLLECTION_FAILED", 44, "Content-based retrieval: Text search accessing collection failed.");
    /**
     * Its messages start with error id FNRCE0045.
     */
    public static final ExceptionCode CBR_TS_ACCESSING_INDEX_FAILED = new ExceptionCode("CBR_TS_ACCESSING_INDEX_FAILED", 45, "Content-based retrieval: Text search accessing index failed.");
    /**
     * Its messages start with error id FNRCE0046.
     */
    public static final ExceptionCode CBR_TS_ACCESSING_TEXT_SEARCH_SERVER_FAILED = new ExceptionCode("CBR_TS_ACCESSING_TEXT_SEARCH_SERVER_FAILED", 46, "Content-based retrieval: Text search accessing text search server failed.");
    /**
     * Its messages start with error id FNRCE0047.
     */
    public static final ExceptionCode CBR_TS_CANNOT_CONNECT_TO_SERVER = new ExceptionCode("CBR_TS_CANNOT_CONNECT_TO_SERVER", 47, "Content-based retrieval: Text search cannot connect to server.");
    /**
     * Its messages start with error id FNRCE0048.
     */
    public static final ExceptionCode CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA = new ExceptionCode("CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA", 48, "Content-based retrieval: Text search cannot create index in index area.");
    /**
     * Its messages start with error id FNRCE0049.
     */
    public static final ExceptionCode CBR_TS_COST_ESTIMATION_QUERY_TIMEOUT = new ExceptionCode("CBR_TS_COST_ESTIMATION_QUERY_TIMEOUT", 49, "Content-based retrieval: Text search cost estimation query timeout.");
    /**
     * Its messages start with error id FNRCE0050.
     */
    public static final ExceptionCode CBR_TS_DEFER_INDEXING = new ExceptionCode("CBR_TS_DEFER_INDEXING", 50, "Content-based retrieval: Text search defer indexing.");
    /**
     * Its messages start with error id FNRCE0051.
     */
    public static final ExceptionCode CBR_TS_DEFER_INDEXING_REBALANCING = new ExceptionCode("CBR_TS_DEFER_INDEXING_REBALANCING", 51, "Content-based retrieval: Text search defer indexing rebalancing.");
    /**
     * Its messages start with error id FNRCE0052.
     */
    public static final ExceptionCode CBR_TS_INDEXING_ABORTED = new ExceptionCode("CBR_TS_INDEXING_ABORTED", 52, "Content-based retrieval: Text search indexing aborted.");
    /**
     * Its messages start with error id FNRCE0053.
     */
    public static final ExceptionCode CBR_TS_INDEXING_FAILED_EXCEPTION = new ExceptionCode("CBR_TS_INDEXING_FAILED_EXCEPTION", 53, "Content-based retrieval: Text search indexing failed exception.");
    /**
     * Its messages start with error id FNRCE0054.
     */
    public static final ExceptionCode CBR_TS_INDEXING_HAS_TIMEDOUT = new ExceptionCode("CBR_TS_INDEXING_HAS_TIMEDOUT", 54, "Content-based retrieval: Text search indexing has timedout.");
    /**
     * Its messages start with error id FNRCE0055.
     */
    public static final ExceptionCode CBR_TS_INDEXING_LANGUAGE_NOT_SET = new ExceptionCode("CBR_TS_INDEXING_LANGUAGE_NOT_SET", 55, "Content-based retrieval: Text search indexing language not set.");
    /**
     * Its messages start with error id FNRCE0056.
     */
    public static final ExceptionCode CBR_TS_INDEXING_LANGUAGE_NULL = new ExceptionCode("CBR_TS_INDEXING_LANGUAGE_NULL", 56, "Content-based retrieval: Text search indexing language null.");
    /**
     * Its messages start with error id FNRCE0057.
     */
    public static final ExceptionCode CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED = new ExceptionCode("CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED", 57, "Content-based retrieval: Text search indexing language validation failed.");
    /**
     * Its messages start with error id FNRCE0058.
     */
    public static final ExceptionCode CBR_TS_INDEXING_TIMEOUT = new ExceptionCode("CBR_TS_INDEXING_TIMEOUT", 58, "Content-based retrieval: Text search indexing timeout.");
    /**
     * Its messages start with error id FNRCE0059.
     */
    public static final ExceptionCode CBR_TS_INDEX_AREA_ROOT_DIRECTORY_VALIDATION_FAILED = new ExceptionCode("CBR_TS_INDEX_AREA_ROOT_DIRECTORY_VALIDATION_FAILED", 59, "Content-based retrieval: Text search index area root directory validation failed.");
    /**
     * Its messages start with error id FNRCE0060.
     */
    public static final ExceptionCode CBR_TS_INDEX_DATA_DELETE_FAILED = new ExceptionCode("CBR_TS_INDEX_DATA_DELETE_FAILED", 60, "Content-based retrieval: Text search index data delete failed.");
    /**
     * Its messages start with error id FNRCE0061.
     */
    public static final ExceptionCode CBR_TS_INDEX_EXCEEDS_MAX_INDEXED_OBJECTS = new ExceptionCode("CBR_TS_INDEX_EXCEEDS_MAX_INDEXED_OBJECTS", 61, "Content-based retrieval: Text search index exceeds maximum indexed objects.");
    /**
     * Its messages start with error id FNRCE0062.
     */
    public static final ExceptionCode CBR_TS_INDEX_EXCEEDS_MAX_SIZE = new ExceptionCode("CBR_TS_INDEX_EXCEEDS_MAX_SIZE", 62, "Content-based retrieval: Text search index exceeds maximum size.");
    /**
     * Its messages start with error id FNRCE0063.
     */
    public static final ExceptionCode CBR_TS_INSO_FILTER_MISSING_FOR_INDEXING = new ExceptionCode("CBR_TS_INSO_FILTER_MISSING_FOR_INDEXING", 63, "Content-based retrieval: Text search INSO filter missing for indexing.");
    /**
     * Its messages start with error id FNRCE0064.
     */
    public static final ExceptionCode CBR_TS_INSO_FILTER_MISSING_FOR_TEXT_EXTRACTION = new ExceptionCode("CBR_TS_INSO_FILTER_MISSING_FOR_TEXT_EXTRACTION", 64, "Content-based retrieval: Text search INSO filter missing for text extraction.");
    /**
     * Its messages start with error id FNRCE0065.
     */
    public static final ExceptionCode CBR_TS_INVALID_INDEX_AREA_SITE = new ExceptionCode("CBR_TS_INVALID_INDEX_AREA_SITE", 65, "Content-based retrieval: Text search invalid index area site.");
    /**
     * Its messages start with error id FNRCE0066.
     */
    public static final ExceptionCode CBR_TS_INVALID_INDEX_AREA_STATUS = new ExceptionCode("CBR_TS_INVALID_INDEX_AREA_STATUS", 66, "Content-based retrieval: Text search invalid index area status.");
    /**
     * Its messages start with error id FNRCE0067.
     */
    public static final ExceptionCode CBR_TS_INVALID_INDEX_STATUS = new ExceptionCode("CBR_TS_INVALID_INDEX_STATUS", 67, "Content-based retrieval: Text search invalid index status.");
    /**
     * Its messages start with error id FNRCE0068.
     */
    public static final ExceptionCode CBR_TS_INVALID_SERVER_CONN_PARAMS = new ExceptionCode("CBR_TS_INVALID_SERVER_CONN_PARAMS", 68, "Content-based retrieval: Text search invalid server connection parameters.");
    /**
     * Its messages start with error id FNRCE0069.
     */
    public static final ExceptionCode CBR_TS_INVALID_SERVER_CREDENTIAL = new ExceptionCode("CBR_TS_INVALID_SERVER_CREDENTIAL", 69, "Content-based retrieval: Text search invalid server credential.");
    /**
     * Its messages start with error id FNRCE0070.
     */
    public static final ExceptionCode CBR_TS_INVALID_SERVER_STATUS_CHANGE = new ExceptionCode("CBR_TS_INVALID_SERVER_STATUS_CHANGE", 70, "Content-based retrieval: Text search invalid server status change.");
    /**
     * Its messages start with error id FNRCE0071.
     */
    public static final ExceptionCode CBR_TS_JOB_PAUSE_NOT_ALLOWED = new ExceptionCode("CBR_TS_JOB_PAUSE_NOT_ALLOWED", 71, "Content-based retrieval: Text search job pause not allowed.");
    /**
     * Its messages start with error id FNRCE0072.
     */
    public static final ExceptionCode CBR_TS_JOB_RESUME_NOT_ALLOWED = new ExceptionCode("CBR_TS_JOB_RESUME_NOT_ALLOWED", 72, "Content-based retrieval: Text search job resume not allowed.");
    /**
     * Its messages start with error id FNRCE0073.
     */
    public static final ExceptionCode CBR_TS_MISSING_INDEX_LEASE_EXPIRY_TIME = new ExceptionCode("CBR_TS_MISSING_INDEX_LEASE_EXPIRY_TIME", 73, "Content-based retrieval: Text search missing index lease expiry time.");
    /**
     * Its messages start with error id FNRCE0074.
     */
    public static final ExceptionCode CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID = new ExceptionCode("CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID", 74, "Content-based retrieval: Text search no index area found for indexation ID.");
    /**
     * Its messages start with error id FNRCE0075.
     */
    public static final ExceptionCode CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID = new ExceptionCode("CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID", 75, "Content-based retrieval: Text search no index found for indexation ID.");
    /**
     * Its messages start with error id FNRCE0076.
     */
    public static final ExceptionCode CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_ICC_CHECK = new ExceptionCode("CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_ICC_CHECK", 76, "Content-based retrieval: Text search no text search server for ICC check.");
    /**
     * Its messages start with error id FNRCE0077.
     */
    public static final ExceptionCode CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_LANGUAGE_VALIDATION = new ExceptionCode("CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_LANGUAGE_VALIDATION", 77, "Content-based retrieval: Text search no text search server for language validation.");
    /**
     * Its messages start with error id FNRCE0078.
     */
    public static final ExceptionCode CBR_TS_PREPROCESSOR_TIMEOUT = new ExceptionCode("CBR_TS_PREPROCESSOR_TIMEOUT", 78, "Content-based retrieval: Text search preprocessor timeout.");
    /**
     * Its messages start with error id FNRCE0079.
     */
    public static final ExceptionCode CBR_TS_REISSUE_INDEX_REQUEST_FAILED = new ExceptionCode("CBR_TS_REISSUE_INDEX_REQUEST_FAILED", 79, "Content-based retrieval: Text search reissue index request failed.");
    /**
     * Its messages start with error id FNRCE0080.
     */
    public static final ExceptionCode CBR_TS_REPLACING_INDEX_STATUS_CHANGE = new ExceptionCode("CBR_TS_REPLACING_INDEX_STATUS_CHANGE", 80, "Content-based retrieval: Text search replacing index status change.");
    /**
     * Its messages start with error id FNRCE0081.
     */
    public static final ExceptionCode CBR_TS_STATIC_SUMMARY_INVALID_INDEXING_SIZE = new ExceptionCode("CBR_TS_STATIC_SUMMARY_INVALID_INDEXING_SIZE", 81, "Content-based retrieval: Text search static summary invalid indexing size.");
    /**
     * Its messages start with error id FNRCE0082.
     */
    public static final ExceptionCode CBR_TS_TEXT_SEARCH_ENABLING_FAILED = new ExceptionCode("CBR_TS_TEXT_SEARCH_ENABLING_FAILED", 82, "Content-based retrieval: Text search text search enabling failed.");
    /**
     * Its messages start with error id FNRCE0083.
     */
    public static final ExceptionCode CBR_TS_TEXT_SEARCH_NOT_ENABLED_LCSE_CONFIGURED = new ExceptionCode("CBR_TS_TEXT_SEARCH_NOT_ENABLED_LCSE_CONFIGURED", 83, "Content-based retrieval: Text search text search not enabled LCSE configured.");
    /**
     * Its messages start with error id FNRCE0084.
     */
    public static final ExceptionCode CBR_TS_UNAVAILABLE_INDEX_STATUS_CHANGE = new ExceptionCode("CBR_TS_UNAVAILABLE_INDEX_STATUS_CHANGE", 84, "Content-based retrieval: Text search unavailable index status change.");
    /**
     * Its messages start with error id FNRCE0085.
     */
    public static final ExceptionCode CBR_TS_UNAVAILABLE_INVALID_DURING_RESYNC = new ExceptionCode("CBR_TS_UNAVAILABLE_INVALID_DURING_RESYNC", 85, "Content-based retrieval: Text search unavailable invalid during resync.");
    /**
     * Its messages start with error id FNRCE0086.
     */
    public static final ExceptionCode CBR_TS_UNEXPECTED_SERVER_FOR_INDEX = new ExceptionCode("CBR_TS_UNEXPECTED_SERVER_FOR_INDEX", 86, "Content-based retrieval: Text search unexpected server for index.");
    /**
     * Its messages start with error id FNRCE0087.
     */
    public static final ExceptionCode CBR_UNSUPPORTED_KEY = new ExceptionCode("CBR_UNSUPPORTED_KEY", 87, "Content-based retrieval: Unsupported key.");
    /**
     * Its messages start with error id FNRCE0088.
     */
    public static final ExceptionCode CBR_VERITY_DOMAIN_CONFIG_NOT_ASSIGNED = new ExceptionCode("CBR_VERITY_DOMAIN_CONFIG_NOT_ASSIGNED", 88, "Content-based retrieval: Verity domain config not assigned.");
    /**
     * First of the classification codes; its two-digit number gets two leading zeros, giving error
     * id FNRCE0089.
     */
    public static final ExceptionCode CLASSIFY_ACTION_NOT_FOUND = new ExceptionCode("CLASSIFY_ACTION_NOT_FOUND", 89, "Classification: Action not found.");
    /**
     * Its messages start with error id FNRCE0090.
     */
    public static final ExceptionCode CLASSIFY_DITA_COMPONENT_FILED_IN_MULTIPLE_FOLDERS = new ExceptionCode("CLASSIFY_DITA_COMPONENT_FILED_IN_MULTIPLE_FOLDERS", 90, "Classification: DITA component filed in multiple folders.");
    /**
     * Its messages start with error id FNRCE0091.
     */
    public static final ExceptionCode CLASSIFY_DITA_COMPONENT_NOT_FILED_IN_ANY_FOLDER = new ExceptionCode("CLASSIFY_DITA_COMPONENT_NOT_FILED_IN_ANY_FOLDER", 91, "Classification: DITA component not filed in any folder.");
    /**
     * Its messages start with error id FNRCE0092.
     */
    public static final ExceptionCode CLASSIFY_DITA_INVALID_NODE_TEXT_FORMAT = new ExceptionCode("CLASSIFY_DITA_INVALID_NODE_TEXT_FORMAT", 92, "Classification: DITA invalid node text format.");
    /**
     * Its messages start with error id FNRCE0093.
     */
    public static final ExceptionCode CLASSIFY_DITA_UNSUPPORTED_TYPE = new ExceptionCode("CLASSIFY_DITA_UNSUPPORTED_TYPE", 93, "Classification: DITA unsupported type.");
    /**
     * Its messages start with error id FNRCE0094.
     */
    public static final ExceptionCode CLASSIFY_DOCUMENT_NOT_FOUND = new ExceptionCode("CLASSIFY_DOCUMENT_NOT_FOUND", 94, "Classification: Document not found.");
    /**
     * Its messages start with error id FNRCE0095.
     */
    public static final ExceptionCode CLASSIFY_HANDLER_THREW = new ExceptionCode("CLASSIFY_HANDLER_THREW", 95, "Classification: Handler threw.");
    /**
     * Its messages start with error id FNRCE0096.
     */
    public static final ExceptionCode CLASSIFY_NO_CONTENT_TO_CLASSIFY = new ExceptionCode("CLASSIFY_NO_CONTENT_TO_CLASSIFY", 96, "Classification: No content to classify.");
    /**
     * Its messages start with error id FNRCE0097.
     */
    public static final ExceptionCode CLASSIFY_STATUS_UPDATE_FAILURE = new ExceptionCode("CLASSIFY_STATUS_UPDATE_FAILURE", 97, "Classification: Status update failure.");
    /**
     * Its messages start with error id FNRCE0098.
     */
    public static final ExceptionCode CLASSIFY_UNKNOWN_MIME_TYPE = new ExceptionCode("CLASSIFY_UNKNOWN_MIME_TYPE", 98, "Classification: Unknown mime type.");
    /**
     * First server communication code; number 99 is padded to FNRCE0099 at the start of its
     * messages.
     */
    public static final ExceptionCode COMM_CREATE_CONTENT_HUNG_THREAD = new ExceptionCode("COMM_CREATE_CONTENT_HUNG_THREAD", 99, "Server communication: Create content hung thread.");
    /**
     * Its messages start with error id FNRCE0100.
     */
    public static final ExceptionCode COMM_NO_RESPONSE_RECEIVED = new ExceptionCode("COMM_NO_RESPONSE_RECEIVED", 100, "Server communication: No response received.");
    /**
     * Its messages start with error id FNRCE0101.
     */
    public static final ExceptionCode COMM_NO_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE = new ExceptionCode("COMM_NO_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE", 101, "Server communication: No response received for device content create.");
    /**
     * Its messages start with error id FNRCE0102.
     */
    public static final ExceptionCode COMM_PROBLEM_SENDING_REQUEST = new ExceptionCode("COMM_PROBLEM_SENDING_REQUEST", 102, "Server communication: Problem sending request.");
    /**
     * Its messages start with error id FNRCE0103.
     */
    public static final ExceptionCode COMM_RETRYABLE_AUTH_EXCEPTION = new ExceptionCode("COMM_RETRYABLE_AUTH_EXCEPTION", 103, "Server communication: Retryable authentication exception.");
    /**
     * Its messages start with error id FNRCE0104.
     */
    public static final ExceptionCode COMM_RETRYABLE_CONN_EXCEPTION = new ExceptionCode("COMM_RETRYABLE_CONN_EXCEPTION", 104, "Server communication: Retryable connection exception.");
    /**
     * Its messages start with error id FNRCE0105.
     */
    public static final ExceptionCode COMM_SERVER_URL_INVALID = new ExceptionCode("COMM_SERVER_URL_INVALID", 105, "Server communication: Server URL invalid.");
    /**
     * Its messages start with error id FNRCE0106.
     */
    public static final ExceptionCode COMM_UNEXPECTED_NUMBER_OF_RESPONSES_RECEIVED = new ExceptionCode("COMM_UNEXPECTED_NUMBER_OF_RESPONSES_RECEIVED", 106, "Server communication: Unexpected number of responses received.");
    /**
     * Its messages start with error id FNRCE0107.
     */
    public static final ExceptionCode COMM_UNKNOWN_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE = new ExceptionCode("COMM_UNKNOWN_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE", 107, "Server communication: Unknown response received for device content create.");
    /**
     * First of the codes whose text begins "Content:"; three digits need one zero, so its error id
     * is FNRCE0108.
     */
    public static final ExceptionCode CONTENT_ASA_CONTENT_EXISTS = new ExceptionCode("CONTENT_ASA_CONTENT_EXISTS", 108, "Content: Advanced storage area content exists.");
    /**
     * Its messages start with error id FNRCE0109.
     */
    public static final ExceptionCode CONTENT_ASA_CONTENT_NOT_FOUND = new ExceptionCode("CONTENT_ASA_CONTENT_NOT_FOUND", 109, "Content: Advanced storage area content not found.");
    /**
     * Its messages start with error id FNRCE0110.
     */
    public static final ExceptionCode CONTENT_ASA_CONVERT_TO_PROPERTIES = new ExceptionCode("CONTENT_ASA_CONVERT_TO_PROPERTIES", 110, "Content: Advanced storage area convert to properties.");
    /**
     * Its messages start with error id FNRCE0111.
     */
    public static final ExceptionCode CONTENT_ASA_DELETE_AREA_ELEMENT = new ExceptionCode("CONTENT_ASA_DELETE_AREA_ELEMENT", 111, "Content: Advanced storage area delete area element.");
    /**
     * Its messages start with error id FNRCE0112.
     */
    public static final ExceptionCode CONTENT_ASA_DEVICE_CONTENT_ID_NOT_SUPPORTED = new ExceptionCode("CONTENT_ASA_DEVICE_CONTENT_ID_NOT_SUPPORTED", 112, "Content: Advanced storage area device content ID not supported.");
    /**
     * Its messages start with error id FNRCE0113.
     */
    public static final ExceptionCode CONTENT_ASA_DOC_CREATE_FAILED_BAD_INPUT = new ExceptionCode("CONTENT_ASA_DOC_CREATE_FAILED_BAD_INPUT", 113, "Content: Advanced storage area document create failed bad input.");
    /**
     * Its messages start with error id FNRCE0114.
     */
    public static final ExceptionCode CONTENT_ASA_FAILURE_RESPONSE = new ExceptionCode("CONTENT_ASA_FAILURE_RESPONSE", 114, "Content: Advanced storage area failure response.");
    /**
     * Its messages start with error id FNRCE0115.
     */
    public static final ExceptionCode CONTENT_ASA_FILE_SYNC_FAILED = new ExceptionCode("CONTENT_ASA_FILE_SYNC_FAILED", 115, "Content: Advanced storage area file sync failed.");
    /**
     * Its messages start with error id FNRCE0116.
     */
    public static final ExceptionCode CONTENT_ASA_FILE_WRITE_FAILED = new ExceptionCode("CONTENT_ASA_FILE_WRITE_FAILED", 116, "Content: Advanced storage area file write failed.");
    /**
     * Its messages start with error id FNRCE0117.
     */
    public static final ExceptionCode CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT = new ExceptionCode("CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT", 117, "Content: Advanced storage area hadoop failed to redirect.");
    /**
     * Its messages start with error id FNRCE0118.
     */
    public static final ExceptionCode CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT_WRONG_SIZE = new ExceptionCode("CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT_WRONG_SIZE", 118, "Content: Advanced storage area hadoop failed to redirect wrong size.");
    /**
     * Its messages start with error id FNRCE0119.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_COUNTER_FILE = new ExceptionCode("CONTENT_ASA_INVALID_COUNTER_FILE", 119, "Content: Advanced storage area invalid counter file.");
    /**
     * Its messages start with error id FNRCE0120.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_COUNTER_FILE_DATA = new ExceptionCode("CONTENT_ASA_INVALID_COUNTER_FILE_DATA", 120, "Content: Advanced storage area invalid counter file data.");
    /**
     * Its messages start with error id FNRCE0121.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_COUNTER_FILE_VERSION = new ExceptionCode("CONTENT_ASA_INVALID_COUNTER_FILE_VERSION", 121, "Content: Advanced storage area invalid counter file version.");
    /**
     * Its messages start with error id FNRCE0122.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_DEVICE_DIRECTORIES = new ExceptionCode("CONTENT_ASA_INVALID_DEVICE_DIRECTORIES", 122, "Content: Advanced storage area invalid device directories.");
    /**
     * Its messages start with error id FNRCE0123.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_DEVICE_OBJECT_ID = new ExceptionCode("CONTENT_ASA_INVALID_DEVICE_OBJECT_ID", 123, "Content: Advanced storage area invalid device object ID.");
    /**
     * Its messages start with error id FNRCE0124.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_DEVICE_VERSION = new ExceptionCode("CONTENT_ASA_INVALID_DEVICE_VERSION", 124, "Content: Advanced storage area invalid device version.");
    /**
     * Its messages start with error id FNRCE0125.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_IDCACHE_FILE = new ExceptionCode("CONTENT_ASA_INVALID_IDCACHE_FILE", 125, "Content: Advanced storage area invalid idcache file.");
    /**
     * Its messages start with error id FNRCE0126.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_IDCACHE_FILE_DATA = new ExceptionCode("CONTENT_ASA_INVALID_IDCACHE_FILE_DATA", 126, "Content: Advanced storage area invalid idcache file data.");
    /**
     * Its messages start with error id FNRCE0127.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_IDCACHE_FILE_VERSION = new ExceptionCode("CONTENT_ASA_INVALID_IDCACHE_FILE_VERSION", 127, "Content: Advanced storage area invalid idcache file version.");
    /**
     * Its messages start with error id FNRCE0128.
     */
    public static final ExceptionCode CONTENT_ASA_INVALID_X_STORAGE_HEADER = new ExceptionCode("CONTENT_ASA_INVALID_X_STORAGE_HEADER", 128, "Content: Advanced storage area invalid X storage header.");
    /**
     * Its messages start with error id FNRCE0129.
     */
    public static final ExceptionCode CONTENT_ASA_LOAD_AREA_OBJECT = new ExceptionCode("CONTENT_ASA_LOAD_AREA_OBJECT", 129, "Content: Advanced storage area load area object.");
    /**
     * Its messages start with error id FNRCE0130.
     */
    public static final ExceptionCode CONTENT_ASA_LOOKUP_IDENTITY = new ExceptionCode("CONTENT_ASA_LOOKUP_IDENTITY", 130, "Content: Advanced storage area lookup identity.");
    /**
     * Its messages start with error id FNRCE0131.
     */
    public static final ExceptionCode CONTENT_ASA_MANIFEST_TOO_LARGE = new ExceptionCode("CONTENT_ASA_MANIFEST_TOO_LARGE", 131, "Content: Advanced storage area manifest too large.");
    /**
     * Its messages start with error id FNRCE0132.
     */
    public static final ExceptionCode CONTENT_ASA_MISSING_RESPONSE_HEADER = new ExceptionCode("CONTENT_ASA_MISSING_RESPONSE_HEADER", 132, "Content: Advanced storage area missing response header.");
    /**
     * Its messages start with error id FNRCE0133.
     */
    public static final ExceptionCode CONTENT_ASA_NON_HTTPS_AUTHENTICATION_ADDRESS = new ExceptionCode("CONTENT_ASA_NON_HTTPS_AUTHENTICATION_ADDRESS", 133, "Content: Advanced storage area non HTTPS authentication address.");
    /**
     * Its messages start with error id FNRCE0134.
     */
    public static final ExceptionCode CONTENT_ASA_NOT_ENOUGH_REPLICAS = new ExceptionCode("CONTENT_ASA_NOT_ENOUGH_REPLICAS", 134, "Content: Advanced storage area not enough replicas.");
    /**
     * Its messages start with error id FNRCE0135.
     */
    public static final ExceptionCode CONTENT_ASA_NOT_ENOUGH_REPLICAS_WRITTEN = new ExceptionCode("CONTENT_ASA_NOT_ENOUGH_REPLICAS_WRITTEN", 135, "Content: Advanced storage area not enough replicas written.");
    /**
     * Its messages start with error id FNRCE0136.
     */
    public static final ExceptionCode CONTENT_ASA_NO_DEVICE_CONNECTIVITY = new ExceptionCode("CONTENT_ASA_NO_DEVICE_CONNECTIVITY", 136, "Content: Advanced storage area no device connectivity.");
    /**
     * Its messages start with error id FNRCE0137.
     */
    public static final ExceptionCode CONTENT_ASA_NO_REPLICA_FOR_RETRIEVAL = new ExceptionCode("CONTENT_ASA_NO_REPLICA_FOR_RETRIEVAL", 137, "Content: Advanced storage area no replica for retrieval.");
    /**
     * Its messages start with error id FNRCE0138.
     */
    public static final ExceptionCode CONTENT_ASA_NULL_AUTHENTICATION_ADDRESS = new ExceptionCode("CONTENT_ASA_NULL_AUTHENTICATION_ADDRESS", 138, "Content: Advanced storage area null authentication address.");
    /**
     * Its messages start with error id FNRCE0139.
     */
    public static final ExceptionCode CONTENT_ASA_OBJECT_EXISTS = new ExceptionCode("CONTENT_ASA_OBJECT_EXISTS", 139, "Content: Advanced storage area object exists.");
    /**
     * Its messages start with error id FNRCE0140.
     */
    public static final ExceptionCode CONTENT_ASA_OPENSTACK_AUTHN_FAILED = new ExceptionCode("CONTENT_ASA_OPENSTACK_AUTHN_FAILED", 140, "Content: Advanced storage area openstack authentication failed.");
    /**
     * Its messages start with error id FNRCE0141.
     */
    public static final ExceptionCode CONTENT_ASA_QUERY_AREA_ELEMENT = new ExceptionCode("CONTENT_ASA_QUERY_AREA_ELEMENT", 141, "Content: Advanced storage area query area element.");
    /**
     * Its messages start with error id FNRCE0142.
     */
    public static final ExceptionCode CONTENT_ASA_REDIRECTOR_SEMAPHORE_FAILED = new ExceptionCode("CONTENT_ASA_REDIRECTOR_SEMAPHORE_FAILED", 142, "Content: Advanced storage area redirector semaphore failed.");
    /**
     * Its messages start with error id FNRCE0143.
     */
    public static final ExceptionCode CONTENT_ASA_REPLICATION_FAILED = new ExceptionCode("CONTENT_ASA_REPLICATION_FAILED", 143, "Content: Advanced storage area replication failed.");
    /**
     * Its messages start with error id FNRCE0144.
     */
    public static final ExceptionCode CONTENT_ASA_REPLICATION_INVALID_SIZE = new ExceptionCode("CONTENT_ASA_REPLICATION_INVALID_SIZE", 144, "Content: Advanced storage area replication invalid size.");
    /**
     * Its messages start with error id FNRCE0145.
     */
    public static final ExceptionCode CONTENT_ASA_REPLICATION_VALIDATION_FAILED = new ExceptionCode("CONTENT_ASA_REPLICATION_VALIDATION_FAILED", 145, "Content: Advanced storage area replication validation failed.");
    /**
     * Its messages start with error id FNRCE0146.
     */
    public static final ExceptionCode CONTENT_ASA_REPLICA_RETRIEVAL_ERROR = new ExceptionCode("CONTENT_ASA_REPLICA_RETRIEVAL_ERROR", 146, "Content: Advanced storage area replica retrieval error.");
    /**
     * Its messages start with error id FNRCE0147.
     */
    public static final ExceptionCode CONTENT_ASA_REST_CLOSE_STREAM = new ExceptionCode("CONTENT_ASA_REST_CLOSE_STREAM", 147, "Content: Advanced storage area REST close stream.");
    /**
     * Its messages start with error id FNRCE0148.
     */
    public static final ExceptionCode CONTENT_ASA_REST_CONSUME_CLOSE_STREAM = new ExceptionCode("CONTENT_ASA_REST_CONSUME_CLOSE_STREAM", 148, "Content: Advanced storage area REST consume close stream.");
    /**
     * Its messages start with error id FNRCE0149.
     */
    public static final ExceptionCode CONTENT_ASA_REST_OBTAIN_STREAM = new ExceptionCode("CONTENT_ASA_REST_OBTAIN_STREAM", 149, "Content: Advanced storage area REST obtain stream.");
    /**
     * Its messages start with error id FNRCE0150.
     */
    public static final ExceptionCode CONTENT_ASA_REST_OPEN_CONNECTION = new ExceptionCode("CONTENT_ASA_REST_OPEN_CONNECTION", 150, "Content: Advanced storage area REST open connection.");
    /**
     * Its messages start with error id FNRCE0151.
     */
    public static final ExceptionCode CONTENT_ASA_REST_REQUEST_METHOD = new ExceptionCode("CONTENT_ASA_REST_REQUEST_METHOD", 151, "Content: Advanced storage area REST request method.");
    /**
     * Its messages start with error id FNRCE0152.
     */
    public static final ExceptionCode CONTENT_ASA_REST_SET_64BIT_FIXED_LENGTH_STREAMING_MODE = new ExceptionCode("CONTENT_ASA_REST_SET_64BIT_FIXED_LENGTH_STREAMING_MODE", 152, "Content: Advanced storage area REST set 64-bit fixed length streaming mode.");
    /**
     * Its messages start with error id FNRCE0153.
     */
    public static final ExceptionCode CONTENT_ASA_REST_STREAM_NOT_SUPPORTED = new ExceptionCode("CONTENT_ASA_REST_STREAM_NOT_SUPPORTED", 153, "Content: Advanced storage area REST stream not supported.");
    /**
     * Its messages start with error id FNRCE0154.
     */
    public static final ExceptionCode CONTENT_ASA_SEGMENT_MISSING = new ExceptionCode("CONTENT_ASA_SEGMENT_MISSING", 154, "Content: Advanced storage area segment missing.");
    /**
     * Its messages start with error id FNRCE0155.
     */
    public static final ExceptionCode CONTENT_ASA_SERIALIZATION = new ExceptionCode("CONTENT_ASA_SERIALIZATION", 155, "Content: Advanced storage area serialization.");
    /**
     * Its messages start with error id FNRCE0156.
     */
    public static final ExceptionCode CONTENT_ASA_STORAGE_DEVICE_EXISTENCE = new ExceptionCode("CONTENT_ASA_STORAGE_DEVICE_EXISTENCE", 156, "Content: Advanced storage area storage device existence.");
    /**
     * Its messages start with error id FNRCE0157.
     */
    public static final ExceptionCode CONTENT_ASA_STORAGE_HANDLER_EXCEPTION = new ExceptionCode("CONTENT_ASA_STORAGE_HANDLER_EXCEPTION", 157, "Content: Advanced storage area storage handler exception.");
    /**
     * Its messages start with error id FNRCE0158.
     */
    public static final ExceptionCode CONTENT_ASA_STREAM_TO_BUFFER = new ExceptionCode("CONTENT_ASA_STREAM_TO_BUFFER", 158, "Content: Advanced storage area stream to buffer.");
    /**
     * Its messages start with error id FNRCE0159.
     */
    public static final ExceptionCode CONTENT_ASA_TEST_DEVICE_FAILED = new ExceptionCode("CONTENT_ASA_TEST_DEVICE_FAILED", 159, "Content: Advanced storage area test device failed.");
    /**
     * Its messages start with error id FNRCE0160.
     */
    public static final ExceptionCode CONTENT_ASA_UNEXPECTED_FILE_OR_DIRECTORY = new ExceptionCode("CONTENT_ASA_UNEXPECTED_FILE_OR_DIRECTORY", 160, "Content: Advanced storage area unexpected file or directory.");
    /**
     * Its messages start with error id FNRCE0161.
     */
    public static final ExceptionCode CONTENT_ASA_UPDATE_AREA_ELEMENT_COUNT = new ExceptionCode("CONTENT_ASA_UPDATE_AREA_ELEMENT_COUNT", 161, "Content: Advanced storage area update area element count.");
    /**
     * Its messages start with error id FNRCE0162.
     */
    public static final ExceptionCode CONTENT_ASA_UPDATE_AREA_ELEMENT_RETRY = new ExceptionCode("CONTENT_ASA_UPDATE_AREA_ELEMENT_RETRY", 162, "Content: Advanced storage area update area element retry.");
    /**
     * Its messages start with error id FNRCE0163.
     */
    public static final ExceptionCode CONTENT_ASA_UPLOAD_TIMEOUT = new ExceptionCode("CONTENT_ASA_UPLOAD_TIMEOUT", 163, "Content: Advanced storage area upload timeout.");
    /**
     * Its messages start with error id FNRCE0164.
     */
    public static final ExceptionCode CONTENT_ASA_WRITER_SEMAPHORE_FAILED = new ExceptionCode("CONTENT_ASA_WRITER_SEMAPHORE_FAILED", 164, "Content: Advanced storage area writer semaphore failed.");
    /**
     * Its messages start with error id FNRCE0165.
     */
    public static final ExceptionCode CONTENT_ASA_ZERO_REPLICAS = new ExceptionCode("CONTENT_ASA_ZERO_REPLICAS", 165, "Content: Advanced storage area zero replicas.");
    /**
     * Its messages start with error id FNRCE0166.
     */
    public static final ExceptionCode CONTENT_BMCJ_FAILED_NO_STORAGE_DEFINED = new ExceptionCode("CONTENT_BMCJ_FAILED_NO_STORAGE_DEFINED", 166, "Content: BMCJ failed no storage defined.");
    /**
     * Its messages start with error id FNRCE0167.
     */
    public static final ExceptionCode CONTENT_CACHE_AREA_ACCESS_FAILED = new ExceptionCode("CONTENT_CACHE_AREA_ACCESS_FAILED", 167, "Content: Cache area access failed.");
    /**
     * Its messages start with error id FNRCE0168.
     */
    public static final ExceptionCode CONTENT_CACHE_FILE_STREAM_ALREADY_CLOSED = new ExceptionCode("CONTENT_CACHE_FILE_STREAM_ALREADY_CLOSED", 168, "Content: Cache file stream already closed.");
    /**
     * Its messages start with error id FNRCE0169.
     */
    public static final ExceptionCode CONTENT_CACHE_INTERNAL_ERROR = new ExceptionCode("CONTENT_CACHE_INTERNAL_ERROR", 169, "Content: Cache internal error.");
    /**
     * Its messages start with error id FNRCE0170.
     */
    public static final ExceptionCode CONTENT_CACHE_INTERNAL_TIMEOUT = new ExceptionCode("CONTENT_CACHE_INTERNAL_TIMEOUT", 170, "Content: Cache internal timeout.");
    /**
     * Its messages start with error id FNRCE0171.
     */
    public static final ExceptionCode CONTENT_CACHE_MOVE_OLD_FORMAT_REQUIRES_DIRECT_ACCESS = new ExceptionCode("CONTENT_CACHE_MOVE_OLD_FORMAT_REQUIRES_DIRECT_ACCESS", 171, "Content: Cache move old format requires direct access.");
    /**
     * Its messages start with error id FNRCE0172.
     */
    public static final ExceptionCode CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED = new ExceptionCode("CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED", 172, "Content: Cache source storage area failed.");
    /**
     * Its messages start with error id FNRCE0173.
     */
    public static final ExceptionCode CONTENT_CACHE_VERSION_FILE_CREATION_FAILED = new ExceptionCode("CONTENT_CACHE_VERSION_FILE_CREATION_FAILED", 173, "Content: Cache version file creation failed.");
    /**
     * Its messages start with error id FNRCE0174.
     */
    public static final ExceptionCode CONTENT_CA_CLOSE_FAILED = new ExceptionCode("CONTENT_CA_CLOSE_FAILED", 174, "Content: Content area close failed.");
    /**
     * Its messages start with error id FNRCE0175.
     */
    public static final ExceptionCode CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED = new ExceptionCode("CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED", 175, "Content: Content area consolidating chunks failed.");
    /**
     * Its messages start with error id FNRCE0176.
     */
    public static final ExceptionCode CONTENT_CA_COOKIE_MISSING_PARAM = new ExceptionCode("CONTENT_CA_COOKIE_MISSING_PARAM", 176, "Content: Content area cookie missing parameter.");
    /**
     * Its messages start with error id FNRCE0177.
     */
    public static final ExceptionCode CONTENT_CA_DELETE_FAILED = new ExceptionCode("CONTENT_CA_DELETE_FAILED", 177, "Content: Content area delete failed.");
    /**
     * Its messages start with error id FNRCE0178.
     */
    public static final ExceptionCode CONTENT_CA_DELETE_FAILED_RETENTION_CHECK = new ExceptionCode("CONTENT_CA_DELETE_FAILED_RETENTION_CHECK", 178, "Content: Content area delete failed retention check.");
    /**
     * Its messages start with error id FNRCE0179.
     */
    public static final ExceptionCode CONTENT_CA_DELETE_SCRUB_FAILED = new ExceptionCode("CONTENT_CA_DELETE_SCRUB_FAILED", 179, "Content: Content area delete scrub failed.");
    /**
     * Its messages start with error id FNRCE0180.
     */
    public static final ExceptionCode CONTENT_CA_FAILED_TEMP_CREATION = new ExceptionCode("CONTENT_CA_FAILED_TEMP_CREATION", 180, "Content: Content area failed temporary creation.");
    /**
     * Its messages start with error id FNRCE0181.
     */
    public static final ExceptionCode CONTENT_CA_FEDERATED_REQUIRES_FIXED_SA = new ExceptionCode("CONTENT_CA_FEDERATED_REQUIRES_FIXED_SA", 181, "Content: Content area federated requires fixed storage area.");
    /**
     * Its messages start with error id FNRCE0182.
     */
    public static final ExceptionCode CONTENT_CA_FINALIZE_FAILED_SIZE = new ExceptionCode("CONTENT_CA_FINALIZE_FAILED_SIZE", 182, "Content: Content area finalize failed size.");
    /**
     * Its messages start with error id FNRCE0183.
     */
    public static final ExceptionCode CONTENT_CA_INTERNAL_ERROR = new ExceptionCode("CONTENT_CA_INTERNAL_ERROR", 183, "Content: Content area internal error.");
    /**
     * Its messages start with error id FNRCE0184.
     */
    public static final ExceptionCode CONTENT_CA_INVALID_COOKIE = new ExceptionCode("CONTENT_CA_INVALID_COOKIE", 184, "Content: Content area invalid cookie.");
    /**
     * Its messages start with error id FNRCE0185.
     */
    public static final ExceptionCode CONTENT_CA_MIXED_FEDERATED_CONTENT = new ExceptionCode("CONTENT_CA_MIXED_FEDERATED_CONTENT", 185, "Content: Content area mixed federated content.");
    /**
     * Its messages start with error id FNRCE0186.
     */
    public static final ExceptionCode CONTENT_CA_READ_FAILED = new ExceptionCode("CONTENT_CA_READ_FAILED", 186, "Content: Content area read failed.");
    /**
     * Its messages start with error id FNRCE0187.
     */
    public static final ExceptionCode CONTENT_CA_SKIP_FAILED = new ExceptionCode("CONTENT_CA_SKIP_FAILED", 187, "Content: Content area skip failed.");
    /**
     * Its messages start with error id FNRCE0188.
     */
    public static final ExceptionCode CONTENT_CA_START_UPLOAD_FAILED = new ExceptionCode("CONTENT_CA_START_UPLOAD_FAILED", 188, "Content: Content area start upload failed.");
    /**
     * Its messages start with error id FNRCE0189.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_HANDLER = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_HANDLER", 189, "Content: Content area validation failed handler.");
    /**
     * Its messages start with error id FNRCE0190.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_NOT_FOUND = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_NOT_FOUND", 190, "Content: Content area validation failed not found.");
    /**
     * Its messages start with error id FNRCE0191.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_PENDING_FINALIZATION = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_PENDING_FINALIZATION", 191, "Content: Content area validation failed pending finalization.");
    /**
     * Its messages start with error id FNRCE0192.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_SIGNATURE = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_SIGNATURE", 192, "Content: Content area validation failed signature.");
    /**
     * Its messages start with error id FNRCE0193.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_SIZE = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_SIZE", 193, "Content: Content area validation failed size.");
    /**
     * Its messages start with error id FNRCE0194.
     */
    public static final ExceptionCode CONTENT_CA_VALIDATION_FAILED_UNREACHABLE = new ExceptionCode("CONTENT_CA_VALIDATION_FAILED_UNREACHABLE", 194, "Content: Content area validation failed unreachable.");
    /**
     * Its messages start with error id FNRCE0195.
     */
    public static final ExceptionCode CONTENT_CFS_DB_ERROR = new ExceptionCode("CONTENT_CFS_DB_ERROR", 195, "Content: CFS database error.");
    /**
     * Its messages start with error id FNRCE0196.
     */
    public static final ExceptionCode CONTENT_CFS_INTERNAL_ERROR = new ExceptionCode("CONTENT_CFS_INTERNAL_ERROR", 196, "Content: CFS internal error.");
    /**
     * Its messages start with error id FNRCE0197.
     */
    public static final ExceptionCode CONTENT_CFS_METADATA_PARSE_ERROR = new ExceptionCode("CONTENT_CFS_METADATA_PARSE_ERROR", 197, "Content: CFS metadata parse error.");
    /**
     * Its messages start with error id FNRCE0198.
     */
    public static final ExceptionCode CONTENT_CIPHER_FAILURE = new ExceptionCode("CONTENT_CIPHER_FAILURE", 198, "Content: Cipher failure.");
    /**
     * Its messages start with error id FNRCE0199.
     */
    public static final ExceptionCode CONTENT_CONFIG_CREATE_TEMP_FOLDER_FAILED = new ExceptionCode("CONTENT_CONFIG_CREATE_TEMP_FOLDER_FAILED", 199, "Content: Config create temporary folder failed.");
    /**
     * Its messages start with error id FNRCE0200.
     */
    public static final ExceptionCode CONTENT_CONVERSION_CAN_NOT_RESUME = new ExceptionCode("CONTENT_CONVERSION_CAN_NOT_RESUME", 200, "Content: Conversion can not resume.");
    /**
     * Its messages start with error id FNRCE0201.
     */
    public static final ExceptionCode CONTENT_CONVERSION_SETTINGS_NOT_FOUND = new ExceptionCode("CONTENT_CONVERSION_SETTINGS_NOT_FOUND", 201, "Content: Conversion settings not found.");
    /**
     * Its messages start with error id FNRCE0202.
     */
    public static final ExceptionCode CONTENT_CRYPTOGRAPHIC_OP_FAILED = new ExceptionCode("CONTENT_CRYPTOGRAPHIC_OP_FAILED", 202, "Content: Cryptographic operation failed.");
    /**
     * Its messages start with error id FNRCE0203.
     */
    public static final ExceptionCode CONTENT_CRYPTOGRAPHIC_SERVICE_MISSING = new ExceptionCode("CONTENT_CRYPTOGRAPHIC_SERVICE_MISSING", 203, "Content: Cryptographic service missing.");
    /**
     * Its messages start with error id FNRCE0204.
     */
    public static final ExceptionCode CONTENT_DCA_CONTENT_ELEMENT_NOT_FOUND = new ExceptionCode("CONTENT_DCA_CONTENT_ELEMENT_NOT_FOUND", 204, "Content: DCA content element not found.");
    /**
     * Its messages start with error id FNRCE0205.
     */
    public static final ExceptionCode CONTENT_DCA_FAILED_INSERT = new ExceptionCode("CONTENT_DCA_FAILED_INSERT", 205, "Content: DCA failed insert.");
    /**
     * Its messages start with error id FNRCE0206.
     */
    public static final ExceptionCode CONTENT_ENCRYPTION_ERROR = new ExceptionCode("CONTENT_ENCRYPTION_ERROR", 206, "Content: Encryption error.");
    /**
     * Its messages start with error id FNRCE0207.
     */
    public static final ExceptionCode CONTENT_FCA_CACHE_STAKE_FILE_INVALID_ID = new ExceptionCode("CONTENT_FCA_CACHE_STAKE_FILE_INVALID_ID", 207, "Content: FCA cache stake file invalid ID.");
    /**
     * Its messages start with error id FNRCE0208.
     */
    public static final ExceptionCode CONTENT_FCA_CREATE_FAILED = new ExceptionCode("CONTENT_FCA_CREATE_FAILED", 208, "Content: FCA create failed.");
    /**
     * Its messages start with error id FNRCE0209.
     */
    public static final ExceptionCode CONTENT_FCA_DIR_CREATE_FAILED = new ExceptionCode("CONTENT_FCA_DIR_CREATE_FAILED", 209, "Content: FCA directory create failed.");
    /**
     * Its messages start with error id FNRCE0210.
     */
    public static final ExceptionCode CONTENT_FCA_FAILED_STAKEFILE_LOAD = new ExceptionCode("CONTENT_FCA_FAILED_STAKEFILE_LOAD", 210, "Content: FCA failed stakefile load.");
    /**
     * Its messages start with error id FNRCE0211.
     */
    public static final ExceptionCode CONTENT_FCA_FILE_ALREADY_EXISTS = new ExceptionCode("CONTENT_FCA_FILE_ALREADY_EXISTS", 211, "Content: FCA file already exists.");
    /**
     * Its messages start with error id FNRCE0212.
     */
    public static final ExceptionCode CONTENT_FCA_FILE_DOES_NOT_EXIST = new ExceptionCode("CONTENT_FCA_FILE_DOES_NOT_EXIST", 212, "Content: FCA file does not exist.");
    /**
     * Its messages start with error id FNRCE0213.
     */
    public static final ExceptionCode CONTENT_FCA_INIT_FAILED = new ExceptionCode("CONTENT_FCA_INIT_FAILED", 213, "Content: FCA initialization failed.");
    /**
     * Its messages start with error id FNRCE0214.
     */
    public static final ExceptionCode CONTENT_FCA_PARENT_OF_FILE_DOES_NOT_EXIST = new ExceptionCode("CONTENT_FCA_PARENT_OF_FILE_DOES_NOT_EXIST", 214, "Content: FCA parent of file does not exist.");
    /**
     * Its messages start with error id FNRCE0215.
     */
    public static final ExceptionCode CONTENT_FCA_READ_FAILED = new ExceptionCode("CONTENT_FCA_READ_FAILED", 215, "Content: FCA read failed.");
    /**
     * Its messages start with error id FNRCE0216.
     */
    public static final ExceptionCode CONTENT_FCA_ROOT_DOES_NOT_EXIST = new ExceptionCode("CONTENT_FCA_ROOT_DOES_NOT_EXIST", 216, "Content: FCA root does not exist.");
    /**
     * Its messages start with error id FNRCE0217.
     */
    public static final ExceptionCode CONTENT_FCA_ROOT_NOT_A_DIRECTORY = new ExceptionCode("CONTENT_FCA_ROOT_NOT_A_DIRECTORY", 217, "Content: FCA root not a directory.");
    /**
     * Its messages start with error id FNRCE0218.
     */
    public static final ExceptionCode CONTENT_FCA_SAVE_FAILED = new ExceptionCode("CONTENT_FCA_SAVE_FAILED", 218, "Content: FCA save failed.");
    /**
     * Its messages start with error id FNRCE0219.
     */
    public static final ExceptionCode CONTENT_FCA_STAKEFILE_CREATE_FAILED = new ExceptionCode("CONTENT_FCA_STAKEFILE_CREATE_FAILED", 219, "Content: FCA stakefile create failed.");
    /**
     * Its messages start with error id FNRCE0220.
     */
    public static final ExceptionCode CONTENT_FCA_STAKEFILE_INVALID_DATE_FORMAT = new ExceptionCode("CONTENT_FCA_STAKEFILE_INVALID_DATE_FORMAT", 220, "Content: FCA stakefile invalid date format.");
    /**
     * Its messages start with error id FNRCE0221.
     */
    public static final ExceptionCode CONTENT_FCA_UNABLE_TO_RENAME_FILE = new ExceptionCode("CONTENT_FCA_UNABLE_TO_RENAME_FILE", 221, "Content: FCA unable to rename file.");
    /**
     * Its messages start with error id FNRCE0222.
     */
    public static final ExceptionCode CONTENT_FCP_ADMIN_INVALID_COMMAND_CODE = new ExceptionCode("CONTENT_FCP_ADMIN_INVALID_COMMAND_CODE", 222, "Content: Fixed content provider admin invalid command code.");
    /**
     * Its messages start with error id FNRCE0223.
     */
    public static final ExceptionCode CONTENT_FCP_ADMIN_INVALID_FUNCTION = new ExceptionCode("CONTENT_FCP_ADMIN_INVALID_FUNCTION", 223, "Content: Fixed content provider admin invalid function.");
    /**
     * Its messages start with error id FNRCE0224.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_ALTER_RETENTION_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_ALTER_RETENTION_FAILED", 224, "Content: Fixed content provider atmos alter retention failed.");
    /**
     * Its messages start with error id FNRCE0225.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_CONNECT_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_CONNECT_FAILED", 225, "Content: Fixed content provider atmos connect failed.");
    /**
     * Its messages start with error id FNRCE0226.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_CREATE_FAILED_NO_OBJECT_ID = new ExceptionCode("CONTENT_FCP_ATMOS_CREATE_FAILED_NO_OBJECT_ID", 226, "Content: Fixed content provider atmos create failed no object ID.");
    /**
     * Its messages start with error id FNRCE0227.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_DELETE_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_DELETE_FAILED", 227, "Content: Fixed content provider atmos delete failed.");
    /**
     * Its messages start with error id FNRCE0228.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_EXISTS_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_EXISTS_FAILED", 228, "Content: Fixed content provider atmos exists failed.");
    /**
     * Its messages start with error id FNRCE0229.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_GET_RETENTION_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_GET_RETENTION_FAILED", 229, "Content: Fixed content provider atmos get retention failed.");
    /**
     * Its messages start with error id FNRCE0230.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_INVALID_RESPONSE = new ExceptionCode("CONTENT_FCP_ATMOS_INVALID_RESPONSE", 230, "Content: Fixed content provider atmos invalid response.");
    /**
     * Its messages start with error id FNRCE0231.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_READ_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_READ_FAILED", 231, "Content: Fixed content provider atmos read failed.");
    /**
     * Its messages start with error id FNRCE0232.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_SIGNATURE = new ExceptionCode("CONTENT_FCP_ATMOS_SIGNATURE", 232, "Content: Fixed content provider atmos signature.");
    /**
     * Its messages start with error id FNRCE0233.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_SIZE_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_SIZE_FAILED", 233, "Content: Fixed content provider atmos size failed.");
    /**
     * Its messages start with error id FNRCE0234.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_SKIP_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_SKIP_FAILED", 234, "Content: Fixed content provider atmos skip failed.");
    /**
     * Its messages start with error id FNRCE0235.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_UNEXPECTED_RESPONSE_CODE = new ExceptionCode("CONTENT_FCP_ATMOS_UNEXPECTED_RESPONSE_CODE", 235, "Content: Fixed content provider atmos unexpected response code.");
    /**
     * Its messages start with error id FNRCE0236.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_UNRECOGNIZED_DATE_FORMAT = new ExceptionCode("CONTENT_FCP_ATMOS_UNRECOGNIZED_DATE_FORMAT", 236, "Content: Fixed content provider atmos unrecognized date format.");
    /**
     * Its messages start with error id FNRCE0237.
     */
    public static final ExceptionCode CONTENT_FCP_ATMOS_VALIDATE_CONNECT_FAILED = new ExceptionCode("CONTENT_FCP_ATMOS_VALIDATE_CONNECT_FAILED", 237, "Content: Fixed content provider atmos validate connect failed.");
    /**
     * Its messages start with error id FNRCE0238.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_GET_CLIP_CREATION_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_GET_CLIP_CREATION_FAILED", 238, "Content: Fixed content provider centera get clip creation failed.");
    /**
     * Its messages start with error id FNRCE0239.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED", 239, "Content: Fixed content provider centera get clip retention failed.");
    /**
     * Its messages start with error id FNRCE0240.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_GET_CLUSTER_TIME_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_GET_CLUSTER_TIME_FAILED", 240, "Content: Fixed content provider centera get cluster time failed.");
    /**
     * Its messages start with error id FNRCE0241.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED", 241, "Content: Fixed content provider centera get pool setup value failed.");
    /**
     * Its messages start with error id FNRCE0242.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_LOAD_POOL_FILE_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_LOAD_POOL_FILE_FAILED", 242, "Content: Fixed content provider centera load pool file failed.");
    /**
     * Its messages start with error id FNRCE0243.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_OPEN_POOL_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_OPEN_POOL_FAILED", 243, "Content: Fixed content provider centera open pool failed.");
    /**
     * Its messages start with error id FNRCE0244.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED = new ExceptionCode("CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED", 244, "Content: Fixed content provider centera process sitemap failed.");
    /**
     * Its messages start with error id FNRCE0245.
     */
    public static final ExceptionCode CONTENT_FCP_CENTERA_REFERRAL_URLS_TAGNUM_MISMATCH = new ExceptionCode("CONTENT_FCP_CENTERA_REFERRAL_URLS_TAGNUM_MISMATCH", 245, "Content: Fixed content provider centera referral URLs tagnum mismatch.");
    /**
     * Its messages start with error id FNRCE0246.
     */
    public static final ExceptionCode CONTENT_FCP_CE_ALREADY_EXISTS = new ExceptionCode("CONTENT_FCP_CE_ALREADY_EXISTS", 246, "Content: Fixed content provider CE already exists.");
    /**
     * Its messages start with error id FNRCE0247.
     */
    public static final ExceptionCode CONTENT_FCP_CE_DELETE_FAILED = new ExceptionCode("CONTENT_FCP_CE_DELETE_FAILED", 247, "Content: Fixed content provider CE delete failed.");
    /**
     * Its messages start with error id FNRCE0248.
     */
    public static final ExceptionCode CONTENT_FCP_CE_DOES_NOT_EXIST = new ExceptionCode("CONTENT_FCP_CE_DOES_NOT_EXIST", 248, "Content: Fixed content provider CE does not exist.");
    /**
     * Its messages start with error id FNRCE0249.
     */
    public static final ExceptionCode CONTENT_FCP_CE_DUPLICATE_SEQ_NUM = new ExceptionCode("CONTENT_FCP_CE_DUPLICATE_SEQ_NUM", 249, "Content: Fixed content provider CE duplicate sequence number.");
    /**
     * Its messages start with error id FNRCE0250.
     */
    public static final ExceptionCode CONTENT_FCP_CE_EXISTS_FAILED = new ExceptionCode("CONTENT_FCP_CE_EXISTS_FAILED", 250, "Content: Fixed content provider CE exists failed.");
    /**
     * Its messages start with error id FNRCE0251.
     */
    public static final ExceptionCode CONTENT_FCP_CE_OPEN_FAILED = new ExceptionCode("CONTENT_FCP_CE_OPEN_FAILED", 251, "Content: Fixed content provider CE open failed.");
    /**
     * Its messages start with error id FNRCE0252.
     */
    public static final ExceptionCode CONTENT_FCP_CE_READ_FAILED = new ExceptionCode("CONTENT_FCP_CE_READ_FAILED", 252, "Content: Fixed content provider CE read failed.");
    /**
     * Its messages start with error id FNRCE0253.
     */
    public static final ExceptionCode CONTENT_FCP_CE_SEEK_FAILED = new ExceptionCode("CONTENT_FCP_CE_SEEK_FAILED", 253, "Content: Fixed content provider CE seek failed.");
    /**
     * Its messages start with error id FNRCE0254.
     */
    public static final ExceptionCode CONTENT_FCP_CE_TESTOPERATIONSUCCESS_FAILED = new ExceptionCode("CONTENT_FCP_CE_TESTOPERATIONSUCCESS_FAILED", 254, "Content: Fixed content provider CE testoperationsuccess failed.");
    /**
     * Its messages start with error id FNRCE0255.
     */
    public static final ExceptionCode CONTENT_FCP_CE_USESVERSIONS_FAILED = new ExceptionCode("CONTENT_FCP_CE_USESVERSIONS_FAILED", 255, "Content: Fixed content provider CE usesversions failed.");
    /**
     * Its messages start with error id FNRCE0256.
     */
    public static final ExceptionCode CONTENT_FCP_CLOSE_FAILED = new ExceptionCode("CONTENT_FCP_CLOSE_FAILED", 256, "Content: Fixed content provider close failed.");
    /**
     * Its messages start with error id FNRCE0257.
     */
    public static final ExceptionCode CONTENT_FCP_CONNECTION_FAILED = new ExceptionCode("CONTENT_FCP_CONNECTION_FAILED", 257, "Content: Fixed content provider connection failed.");
    /**
     * Its messages start with error id FNRCE0258.
     */
    public static final ExceptionCode CONTENT_FCP_CREATE_CE_FAILED = new ExceptionCode("CONTENT_FCP_CREATE_CE_FAILED", 258, "Content: Fixed content provider create CE failed.");
    /**
     * Its messages start with error id FNRCE0259.
     */
    public static final ExceptionCode CONTENT_FCP_DEVICE_QUERY_FAILED = new ExceptionCode("CONTENT_FCP_DEVICE_QUERY_FAILED", 259, "Content: Fixed content provider device query failed.");
    /**
     * Its messages start with error id FNRCE0260.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_CREATE_FAILED = new ExceptionCode("CONTENT_FCP_DOC_CREATE_FAILED", 260, "Content: Fixed content provider document create failed.");
    /**
     * Its messages start with error id FNRCE0261.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT = new ExceptionCode("CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT", 261, "Content: Fixed content provider document create failed bad input.");
    /**
     * Its messages start with error id FNRCE0262.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_DELETE_FAILED = new ExceptionCode("CONTENT_FCP_DOC_DELETE_FAILED", 262, "Content: Fixed content provider document delete failed.");
    /**
     * Its messages start with error id FNRCE0263.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_EXISTS_FAILED = new ExceptionCode("CONTENT_FCP_DOC_EXISTS_FAILED", 263, "Content: Fixed content provider document exists failed.");
    /**
     * Its messages start with error id FNRCE0264.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_FREEZE_FAILED = new ExceptionCode("CONTENT_FCP_DOC_FREEZE_FAILED", 264, "Content: Fixed content provider document freeze failed.");
    /**
     * Its messages start with error id FNRCE0265.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_FREEZE_NOT_SUPPORTED = new ExceptionCode("CONTENT_FCP_DOC_FREEZE_NOT_SUPPORTED", 265, "Content: Fixed content provider document freeze not supported.");
    /**
     * Its messages start with error id FNRCE0266.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_LOCKDOWN_FAILED = new ExceptionCode("CONTENT_FCP_DOC_LOCKDOWN_FAILED", 266, "Content: Fixed content provider document lockdown failed.");
    /**
     * Its messages start with error id FNRCE0267.
     */
    public static final ExceptionCode CONTENT_FCP_DOC_UNLOCK_FAILED = new ExceptionCode("CONTENT_FCP_DOC_UNLOCK_FAILED", 267, "Content: Fixed content provider document unlock failed.");
    /**
     * Its messages start with error id FNRCE0268.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_DIRECTORY_NOT_FOUND = new ExceptionCode("CONTENT_FCP_FSB_DIRECTORY_NOT_FOUND", 268, "Content: Fixed content provider FSB directory not found.");
    /**
     * Its messages start with error id FNRCE0269.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_EXISTS_FAILED = new ExceptionCode("CONTENT_FCP_FSB_EXISTS_FAILED", 269, "Content: Fixed content provider FSB exists failed.");
    /**
     * Its messages start with error id FNRCE0270.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_MKDIR_FAILED = new ExceptionCode("CONTENT_FCP_FSB_MKDIR_FAILED", 270, "Content: Fixed content provider FSB make directory failed.");
    /**
     * Its messages start with error id FNRCE0271.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_OPEN_FAILED = new ExceptionCode("CONTENT_FCP_FSB_OPEN_FAILED", 271, "Content: Fixed content provider FSB open failed.");
    /**
     * Its messages start with error id FNRCE0272.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_REFERRAL_NUM_SEQ_MISMATCH = new ExceptionCode("CONTENT_FCP_FSB_REFERRAL_NUM_SEQ_MISMATCH", 272, "Content: Fixed content provider FSB referral number sequence mismatch.");
    /**
     * Its messages start with error id FNRCE0273.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_SET_READ_ONLY_FAILED = new ExceptionCode("CONTENT_FCP_FSB_SET_READ_ONLY_FAILED", 273, "Content: Fixed content provider FSB set read only failed.");
    /**
     * Its messages start with error id FNRCE0274.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_TMP_DIRECTORY_CREATE_FAILURE = new ExceptionCode("CONTENT_FCP_FSB_TMP_DIRECTORY_CREATE_FAILURE", 274, "Content: Fixed content provider FSB temporary directory create failure.");
    /**
     * Its messages start with error id FNRCE0275.
     */
    public static final ExceptionCode CONTENT_FCP_FSB_TMP_DIRECTORY_NOT_ACCESSIBLE = new ExceptionCode("CONTENT_FCP_FSB_TMP_DIRECTORY_NOT_ACCESSIBLE", 275, "Content: Fixed content provider FSB temporary directory not accessible.");
    /**
     * Its messages start with error id FNRCE0276.
     */
    public static final ExceptionCode CONTENT_FCP_GET_RETENTION_PERIOD_FAILED = new ExceptionCode("CONTENT_FCP_GET_RETENTION_PERIOD_FAILED", 276, "Content: Fixed content provider get retention period failed.");
    /**
     * Its messages start with error id FNRCE0277.
     */
    public static final ExceptionCode CONTENT_FCP_HCP_INVALID_REFERRAL_BLOB = new ExceptionCode("CONTENT_FCP_HCP_INVALID_REFERRAL_BLOB", 277, "Content: Fixed content provider HCP invalid referral BLOB.");
    /**
     * Its messages start with error id FNRCE0278.
     */
    public static final ExceptionCode CONTENT_FCP_HTTP_REQUEST_FAILED = new ExceptionCode("CONTENT_FCP_HTTP_REQUEST_FAILED", 278, "Content: Fixed content provider HTTP request failed.");
    /**
     * Its messages start with error id FNRCE0279.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_CONFIGURATION = new ExceptionCode("CONTENT_FCP_INVALID_CONFIGURATION", 279, "Content: Fixed content provider invalid configuration.");
    /**
     * Its messages start with error id FNRCE0280.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_CONTENT_ELEMENT_SEQUENCE = new ExceptionCode("CONTENT_FCP_INVALID_CONTENT_ELEMENT_SEQUENCE", 280, "Content: Fixed content provider invalid content element sequence.");
    /**
     * Its messages start with error id FNRCE0281.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_REFERRALURL_COUNT = new ExceptionCode("CONTENT_FCP_INVALID_REFERRALURL_COUNT", 281, "Content: Fixed content provider invalid referralurl count.");
    /**
     * Its messages start with error id FNRCE0282.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_REFERRAL_URL = new ExceptionCode("CONTENT_FCP_INVALID_REFERRAL_URL", 282, "Content: Fixed content provider invalid referral URL.");
    /**
     * Its messages start with error id FNRCE0283.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_REFERRAL_VERSION = new ExceptionCode("CONTENT_FCP_INVALID_REFERRAL_VERSION", 283, "Content: Fixed content provider invalid referral version.");
    /**
     * Its messages start with error id FNRCE0284.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_RESOURCE_STRING = new ExceptionCode("CONTENT_FCP_INVALID_RESOURCE_STRING", 284, "Content: Fixed content provider invalid resource string.");
    /**
     * Its messages start with error id FNRCE0285.
     */
    public static final ExceptionCode CONTENT_FCP_INVALID_SEEK_ORIGIN = new ExceptionCode("CONTENT_FCP_INVALID_SEEK_ORIGIN", 285, "Content: Fixed content provider invalid seek origin.");
    /**
     * Its messages start with error id FNRCE0286.
     */
    public static final ExceptionCode CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED = new ExceptionCode("CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED", 286, "Content: Fixed content provider isilon adaptor device file operation failed.");
    /**
     * Its messages start with error id FNRCE0287.
     */
    public static final ExceptionCode CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED = new ExceptionCode("CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED", 287, "Content: Fixed content provider isilon adaptor precreate directories failed.");
    /**
     * Its messages start with error id FNRCE0288.
     */
    public static final ExceptionCode CONTENT_FCP_ISILON_ADAPTOR_SESSION_OP_FAILED = new ExceptionCode("CONTENT_FCP_ISILON_ADAPTOR_SESSION_OP_FAILED", 288, "Content: Fixed content provider isilon adaptor session operation failed.");
    /**
     * Its messages start with error id FNRCE0289.
     */
    public static final ExceptionCode CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED = new ExceptionCode("CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED", 289, "Content: Fixed content provider isilon adaptor validation failed.");
    /**
     * Its messages start with error id FNRCE0290.
     */
    public static final ExceptionCode CONTENT_FCP_ISILON_REST_METHOD_FAILED = new ExceptionCode("CONTENT_FCP_ISILON_REST_METHOD_FAILED", 290, "Content: Fixed content provider isilon REST method failed.");
    /**
     * Its messages start with error id FNRCE0291.
     */
    public static final ExceptionCode CONTENT_FCP_IS_FAILED_CONFIGURE_DOC_CLASSES = new ExceptionCode("CONTENT_FCP_IS_FAILED_CONFIGURE_DOC_CLASSES", 291, "Content: Fixed content provider is failed configure document classes.");
    /**
     * Its messages start with error id FNRCE0292.
     */
    public static final ExceptionCode CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_CLASSES = new ExceptionCode("CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_CLASSES", 292, "Content: Fixed content provider is failed retrieve document classes.");
    /**
     * Its messages start with error id FNRCE0293.
     */
    public static final ExceptionCode CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_PROPS = new ExceptionCode("CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_PROPS", 293, "Content: Fixed content provider is failed retrieve document properties.");
    /**
     * Its messages start with error id FNRCE0294.
     */
    public static final ExceptionCode CONTENT_FCP_IS_INVALID_CSM_CACHE_NAME = new ExceptionCode("CONTENT_FCP_IS_INVALID_CSM_CACHE_NAME", 294, "Content: Fixed content provider is invalid CSM cache name.");
    /**
     * Its messages start with error id FNRCE0295.
     */
    public static final ExceptionCode CONTENT_FCP_IS_INVALID_DOC_CLASS_NAME = new ExceptionCode("CONTENT_FCP_IS_INVALID_DOC_CLASS_NAME", 295, "Content: Fixed content provider is invalid document class name.");
    /**
     * Its messages start with error id FNRCE0296.
     */
    public static final ExceptionCode CONTENT_FCP_IS_MISMATCHED_PAGE_NUM = new ExceptionCode("CONTENT_FCP_IS_MISMATCHED_PAGE_NUM", 296, "Content: Fixed content provider is mismatched page number.");
    /**
     * Its messages start with error id FNRCE0297.
     */
    public static final ExceptionCode CONTENT_FCP_IS_UNABLE_TO_RETRIEVE_IS_CLASS_DESC = new ExceptionCode("CONTENT_FCP_IS_UNABLE_TO_RETRIEVE_IS_CLASS_DESC", 297, "Content: Fixed content provider is unable to retrieve is class description.");
    /**
     * Its messages start with error id FNRCE0298.
     */
    public static final ExceptionCode CONTENT_FCP_LOGOFF_FAILED = new ExceptionCode("CONTENT_FCP_LOGOFF_FAILED", 298, "Content: Fixed content provider logoff failed.");
    /**
     * Its messages start with error id FNRCE0299.
     */
    public static final ExceptionCode CONTENT_FCP_MISMATCHED_CHECKSUM = new ExceptionCode("CONTENT_FCP_MISMATCHED_CHECKSUM", 299, "Content: Fixed content provider mismatched checksum.");
    /**
     * Its messages start with error id FNRCE0300.
     */
    public static final ExceptionCode CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH = new ExceptionCode("CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH", 300, "Content: Fixed content provider mismatched referralurl length.");
    /**
     * Its messages start with error id FNRCE0301.
     */
    public static final ExceptionCode CONTENT_FCP_MISMATCHED_REFERRALURL_PARAM = new ExceptionCode("CONTENT_FCP_MISMATCHED_REFERRALURL_PARAM", 301, "Content: Fixed content provider mismatched referralurl parameter.");
    /**
     * Its messages start with error id FNRCE0302.
     */
    public static final ExceptionCode CONTENT_FCP_MISMATCHED_REF_VERSION = new ExceptionCode("CONTENT_FCP_MISMATCHED_REF_VERSION", 302, "Content: Fixed content provider mismatched reference version.");
    /**
     * Its messages start with error id FNRCE0303.
     */
    public static final ExceptionCode CONTENT_FCP_NEGATIVE_RETENTION_PERIOD = new ExceptionCode("CONTENT_FCP_NEGATIVE_RETENTION_PERIOD", 303, "Content: Fixed content provider negative retention period.");
    /**
     * Its messages start with error id FNRCE0304.
     */
    public static final ExceptionCode CONTENT_FCP_NO_CONTENT_ELEMENTS_EXIST = new ExceptionCode("CONTENT_FCP_NO_CONTENT_ELEMENTS_EXIST", 304, "Content: Fixed content provider no content elements exist.");
    /**
     * Its messages start with error id FNRCE0305.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_FAILED = new ExceptionCode("CONTENT_FCP_OPERATION_FAILED", 305, "Content: Fixed content provider operation failed.");
    /**
     * Its messages start with error id FNRCE0306.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_FAILED_ON_OPEN = new ExceptionCode("CONTENT_FCP_OPERATION_FAILED_ON_OPEN", 306, "Content: Fixed content provider operation failed on open.");
    /**
     * Its messages start with error id FNRCE0307.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT = new ExceptionCode("CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT", 307, "Content: Fixed content provider operation failed with content.");
    /**
     * Its messages start with error id FNRCE0308.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT = new ExceptionCode("CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT", 308, "Content: Fixed content provider operation failed with context.");
    /**
     * Its messages start with error id FNRCE0309.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL = new ExceptionCode("CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL", 309, "Content: Fixed content provider operation failed with referral.");
    /**
     * Its messages start with error id FNRCE0310.
     */
    public static final ExceptionCode CONTENT_FCP_OPERATION_NOT_SUPPORTED = new ExceptionCode("CONTENT_FCP_OPERATION_NOT_SUPPORTED", 310, "Content: Fixed content provider operation not supported.");
    /**
     * Its messages start with error id FNRCE0311.
     */
    public static final ExceptionCode CONTENT_FCP_POOL_MAX_REACHED = new ExceptionCode("CONTENT_FCP_POOL_MAX_REACHED", 311, "Content: Fixed content provider pool maximum reached.");
    /**
     * Its messages start with error id FNRCE0312.
     */
    public static final ExceptionCode CONTENT_FCP_READ_FAILED = new ExceptionCode("CONTENT_FCP_READ_FAILED", 312, "Content: Fixed content provider read failed.");
    /**
     * Its messages start with error id FNRCE0313.
     */
    public static final ExceptionCode CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED = new ExceptionCode("CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED", 313, "Content: Fixed content provider retention parameter not allowed.");
    /**
     * Its messages start with error id FNRCE0314.
     */
    public static final ExceptionCode CONTENT_FCP_SET_RETENTION_PERIOD_FAILED = new ExceptionCode("CONTENT_FCP_SET_RETENTION_PERIOD_FAILED", 314, "Content: Fixed content provider set retention period failed.");
    /**
     * Its messages start with error id FNRCE0315.
     */
    public static final ExceptionCode CONTENT_FCP_SIZE_FAILED = new ExceptionCode("CONTENT_FCP_SIZE_FAILED", 315, "Content: Fixed content provider size failed.");
    /**
     * Its messages start with error id FNRCE0316.
     */
    public static final ExceptionCode CONTENT_FCP_TEMP_FILE_OPERATION_FAILED = new ExceptionCode("CONTENT_FCP_TEMP_FILE_OPERATION_FAILED", 316, "Content: Fixed content provider temporary file operation failed.");
    /**
     * Its messages start with error id FNRCE0317.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_API_FAILURE = new ExceptionCode("CONTENT_FCP_TSM_API_FAILURE", 317, "Content: Fixed content provider TSM API failure.");
    /**
     * Its messages start with error id FNRCE0318.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_API_INITIALIZATION = new ExceptionCode("CONTENT_FCP_TSM_API_INITIALIZATION", 318, "Content: Fixed content provider TSM API initialization.");
    /**
     * Its messages start with error id FNRCE0319.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_CREATE_OPT_FILE = new ExceptionCode("CONTENT_FCP_TSM_CREATE_OPT_FILE", 319, "Content: Fixed content provider TSM create opt file.");
    /**
     * Its messages start with error id FNRCE0320.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_INVALID_REFERRAL_BLOB = new ExceptionCode("CONTENT_FCP_TSM_INVALID_REFERRAL_BLOB", 320, "Content: Fixed content provider TSM invalid referral BLOB.");
    /**
     * Its messages start with error id FNRCE0321.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_INVALID_RETENTION_INITIATED_STATE = new ExceptionCode("CONTENT_FCP_TSM_INVALID_RETENTION_INITIATED_STATE", 321, "Content: Fixed content provider TSM invalid retention initiated state.");
    /**
     * Its messages start with error id FNRCE0322.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_LOAD_OPT_FILE = new ExceptionCode("CONTENT_FCP_TSM_LOAD_OPT_FILE", 322, "Content: Fixed content provider TSM load opt file.");
    /**
     * Its messages start with error id FNRCE0323.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_NO_OBJECT = new ExceptionCode("CONTENT_FCP_TSM_NO_OBJECT", 323, "Content: Fixed content provider TSM no object.");
    /**
     * Its messages start with error id FNRCE0324.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_OBJECT_CREATE_FAILED = new ExceptionCode("CONTENT_FCP_TSM_OBJECT_CREATE_FAILED", 324, "Content: Fixed content provider TSM object create failed.");
    /**
     * Its messages start with error id FNRCE0325.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_OFFLINE_CONTENT = new ExceptionCode("CONTENT_FCP_TSM_OFFLINE_CONTENT", 325, "Content: Fixed content provider TSM offline content.");
    /**
     * Its messages start with error id FNRCE0326.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_RETENTION_EVENT = new ExceptionCode("CONTENT_FCP_TSM_RETENTION_EVENT", 326, "Content: Fixed content provider TSM retention event.");
    /**
     * Its messages start with error id FNRCE0327.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_RETRYABLE_API_FAILURE = new ExceptionCode("CONTENT_FCP_TSM_RETRYABLE_API_FAILURE", 327, "Content: Fixed content provider TSM retryable API failure.");
    /**
     * Its messages start with error id FNRCE0328.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_TOO_MANY_CONTENT_ELEMENTS = new ExceptionCode("CONTENT_FCP_TSM_TOO_MANY_CONTENT_ELEMENTS", 328, "Content: Fixed content provider TSM too many content elements.");
    /**
     * Its messages start with error id FNRCE0329.
     */
    public static final ExceptionCode CONTENT_FCP_TSM_WRITE_OPT_FILE = new ExceptionCode("CONTENT_FCP_TSM_WRITE_OPT_FILE", 329, "Content: Fixed content provider TSM write opt file.");
    /**
     * Its messages start with error id FNRCE0330.
     */
    public static final ExceptionCode CONTENT_FCP_UNEXPECTED_STATE = new ExceptionCode("CONTENT_FCP_UNEXPECTED_STATE", 330, "Content: Fixed content provider unexpected state.");
    /**
     * Its messages start with error id FNRCE0331.
     */
    public static final ExceptionCode CONTENT_FXCA_CANNOT_GET_PROVIDER = new ExceptionCode("CONTENT_FXCA_CANNOT_GET_PROVIDER", 331, "Content: FXCA cannot get provider.");
    /**
     * Its messages start with error id FNRCE0332.
     */
    public static final ExceptionCode CONTENT_FXCA_CONTENT_EXCEEDS_MAX_SIZE = new ExceptionCode("CONTENT_FXCA_CONTENT_EXCEEDS_MAX_SIZE", 332, "Content: FXCA content exceeds maximum size.");
    /**
     * Its messages start with error id FNRCE0333.
     */
    public static final ExceptionCode CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER = new ExceptionCode("CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER", 333, "Content: FXCA fixed content provider rejected retention alter.");
    /**
     * Its messages start with error id FNRCE0334.
     */
    public static final ExceptionCode CONTENT_FXCA_FCP_REJECTED_RETENTION_CREATE = new ExceptionCode("CONTENT_FXCA_FCP_REJECTED_RETENTION_CREATE", 334, "Content: FXCA fixed content provider rejected retention create.");
    /**
     * Its messages start with error id FNRCE0335.
     */
    public static final ExceptionCode CONTENT_FXCA_INVALID_CONFIGURATION = new ExceptionCode("CONTENT_FXCA_INVALID_CONFIGURATION", 335, "Content: FXCA invalid configuration.");
    /**
     * Its messages start with error id FNRCE0336.
     */
    public static final ExceptionCode CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING = new ExceptionCode("CONTENT_FXCA_OPERATION_FAILED_CONTENT_IS_MIGRATING", 336, "Content: FXCA operation failed content is migrating.");
    /**
     * Its messages start with error id FNRCE0337.
     */
    public static final ExceptionCode CONTENT_FXCA_OPERATION_FAILED_PENDING_RETENTION = new ExceptionCode("CONTENT_FXCA_OPERATION_FAILED_PENDING_RETENTION", 337, "Content: FXCA operation failed pending retention.");
    /**
     * Its messages start with error id FNRCE0338.
     */
    public static final ExceptionCode CONTENT_GC_CANNOT_FIND_INDEX_NUMBER = new ExceptionCode("CONTENT_GC_CANNOT_FIND_INDEX_NUMBER", 338, "Content: GC cannot find index number.");
    /**
     * Its messages start with error id FNRCE0339.
     */
    public static final ExceptionCode CONTENT_GC_CANNOT_FIND_SEQUENCE_NUMBER = new ExceptionCode("CONTENT_GC_CANNOT_FIND_SEQUENCE_NUMBER", 339, "Content: GC cannot find sequence number.");
    /**
     * Its messages start with error id FNRCE0340.
     */
    public static final ExceptionCode CONTENT_GC_INDEX_NOT_CONTENT_TRANSFER = new ExceptionCode("CONTENT_GC_INDEX_NOT_CONTENT_TRANSFER", 340, "Content: GC index not content transfer.");
    /**
     * Its messages start with error id FNRCE0341.
     */
    public static final ExceptionCode CONTENT_KEY_GENERATION_FAILURE = new ExceptionCode("CONTENT_KEY_GENERATION_FAILURE", 341, "Content: Key generation failure.");
    /**
     * Its messages start with error id FNRCE0342.
     */
    public static final ExceptionCode CONTENT_KEY_MISSING = new ExceptionCode("CONTENT_KEY_MISSING", 342, "Content: Key missing.");
    /**
     * Its messages start with error id FNRCE0343.
     */
    public static final ExceptionCode CONTENT_MC_UNSUPPORTED_VERSIONABLE_CLASS = new ExceptionCode("CONTENT_MC_UNSUPPORTED_VERSIONABLE_CLASS", 343, "Content: MC unsupported versionable class.");
    /**
     * Its messages start with error id FNRCE0344.
     */
    public static final ExceptionCode CONTENT_OPERATION_NON_RETRIABLE_FAILURE = new ExceptionCode("CONTENT_OPERATION_NON_RETRIABLE_FAILURE", 344, "Content: Operation non retriable failure.");
    /**
     * Its messages start with error id FNRCE0345.
     */
    public static final ExceptionCode CONTENT_PC_FAILED_NO_STORAGE_DEFINED = new ExceptionCode("CONTENT_PC_FAILED_NO_STORAGE_DEFINED", 345, "Content: PC failed no storage defined.");
    /**
     * Its messages start with error id FNRCE0346.
     */
    public static final ExceptionCode CONTENT_PC_UNEXPECTED_CONTENT_TYPE = new ExceptionCode("CONTENT_PC_UNEXPECTED_CONTENT_TYPE", 346, "Content: PC unexpected content type.");
    /**
     * Its messages start with error id FNRCE0347.
     */
    public static final ExceptionCode CONTENT_PC_UNKNOWN_STATE = new ExceptionCode("CONTENT_PC_UNKNOWN_STATE", 347, "Content: PC unknown state.");
    /**
     * Its messages start with error id FNRCE0348.
     */
    public static final ExceptionCode CONTENT_PC_WRITE_FAILED = new ExceptionCode("CONTENT_PC_WRITE_FAILED", 348, "Content: PC write failed.");
    /**
     * Its messages start with error id FNRCE0349.
     */
    public static final ExceptionCode CONTENT_PIPE_CLOSED = new ExceptionCode("CONTENT_PIPE_CLOSED", 349, "Content: Pipe closed.");
    /**
     * Its messages start with error id FNRCE0350.
     */
    public static final ExceptionCode CONTENT_PIPE_TIMEOUT = new ExceptionCode("CONTENT_PIPE_TIMEOUT", 350, "Content: Pipe timeout.");
    /**
     * Its messages start with error id FNRCE0351.
     */
    public static final ExceptionCode CONTENT_RETRYABLE_READ_FAILURE = new ExceptionCode("CONTENT_RETRYABLE_READ_FAILURE", 351, "Content: Retryable read failure.");
    /**
     * Its messages start with error id FNRCE0352.
     */
    public static final ExceptionCode CONTENT_SA_DELETES_NOT_ALLOWED = new ExceptionCode("CONTENT_SA_DELETES_NOT_ALLOWED", 352, "Content: Storage area deletes not allowed.");
    /**
     * Its messages start with error id FNRCE0353.
     */
    public static final ExceptionCode CONTENT_SA_EXCEEDED_CLOSURE_DATE = new ExceptionCode("CONTENT_SA_EXCEEDED_CLOSURE_DATE", 353, "Content: Storage area exceeded closure date.");
    /**
     * Its messages start with error id FNRCE0354.
     */
    public static final ExceptionCode CONTENT_SA_EXCEEDED_MAX_COUNT = new ExceptionCode("CONTENT_SA_EXCEEDED_MAX_COUNT", 354, "Content: Storage area exceeded maximum count.");
    /**
     * Its messages start with error id FNRCE0355.
     */
    public static final ExceptionCode CONTENT_SA_EXCEEDED_MAX_SIZE = new ExceptionCode("CONTENT_SA_EXCEEDED_MAX_SIZE", 355, "Content: Storage area exceeded maximum size.");
    /**
     * Its messages start with error id FNRCE0356.
     */
    public static final ExceptionCode CONTENT_SA_INVALID_DIRECTORY_STRUCTURE = new ExceptionCode("CONTENT_SA_INVALID_DIRECTORY_STRUCTURE", 356, "Content: Storage area invalid directory structure.");
    /**
     * Its messages start with error id FNRCE0357.
     */
    public static final ExceptionCode CONTENT_SA_INVALID_RETENTION_PERIOD = new ExceptionCode("CONTENT_SA_INVALID_RETENTION_PERIOD", 357, "Content: Storage area invalid retention period.");
    /**
     * Its messages start with error id FNRCE0358.
     */
    public static final ExceptionCode CONTENT_SA_INVALID_STATUS_CHANGE = new ExceptionCode("CONTENT_SA_INVALID_STATUS_CHANGE", 358, "Content: Storage area invalid status change.");
    /**
     * Its messages start with error id FNRCE0359.
     */
    public static final ExceptionCode CONTENT_SA_NO_OPEN_STORAGE_AREA_FOR_CFS = new ExceptionCode("CONTENT_SA_NO_OPEN_STORAGE_AREA_FOR_CFS", 359, "Content: Storage area no open storage area for CFS.");
    /**
     * Its messages start with error id FNRCE0360.
     */
    public static final ExceptionCode CONTENT_SA_NO_STORAGE_AREA_FOR_RESERVATION = new ExceptionCode("CONTENT_SA_NO_STORAGE_AREA_FOR_RESERVATION", 360, "Content: Storage area no storage area for reservation.");
    /**
     * Its messages start with error id FNRCE0361.
     */
    public static final ExceptionCode CONTENT_SA_STORAGE_AREA_NOT_OPEN = new ExceptionCode("CONTENT_SA_STORAGE_AREA_NOT_OPEN", 361, "Content: Storage area storage area not open.");
    /**
     * Its messages start with error id FNRCE0362.
     */
    public static final ExceptionCode CONTENT_SA_UNKNOWN_CLASS = new ExceptionCode("CONTENT_SA_UNKNOWN_CLASS", 362, "Content: Storage area unknown class.");
    /**
     * Its messages start with error id FNRCE0363.
     */
    public static final ExceptionCode CONTENT_SA_UNKNOWN_STORAGE_AREA = new ExceptionCode("CONTENT_SA_UNKNOWN_STORAGE_AREA", 363, "Content: Storage area unknown storage area.");
    /**
     * Its messages start with error id FNRCE0364.
     */
    public static final ExceptionCode CONTENT_STREAM_INIT_FAILED = new ExceptionCode("CONTENT_STREAM_INIT_FAILED", 364, "Content: Stream initialization failed.");
    /**
     * Its messages start with error id FNRCE0365.
     */
    public static final ExceptionCode CONTENT_STREAM_POSITION_FAILED = new ExceptionCode("CONTENT_STREAM_POSITION_FAILED", 365, "Content: Stream position failed.");
    /**
     * Its messages start with error id FNRCE0366.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FAILED_CREATE_CONTROL_FILE = new ExceptionCode("CONTENT_THUMBNAIL_FAILED_CREATE_CONTROL_FILE", 366, "Content: Thumbnail failed create control file.");
    /**
     * Its messages start with error id FNRCE0367.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FAILED_CREATE_OUTPUT_FOLDER = new ExceptionCode("CONTENT_THUMBNAIL_FAILED_CREATE_OUTPUT_FOLDER", 367, "Content: Thumbnail failed create output folder.");
    /**
     * Its messages start with error id FNRCE0368.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FAILED_LAUNCH_EXTERNAL_PROCESS = new ExceptionCode("CONTENT_THUMBNAIL_FAILED_LAUNCH_EXTERNAL_PROCESS", 368, "Content: Thumbnail failed launch external process.");
    /**
     * Its messages start with error id FNRCE0369.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FAILED_READ_RESULT_FILE = new ExceptionCode("CONTENT_THUMBNAIL_FAILED_READ_RESULT_FILE", 369, "Content: Thumbnail failed read result file.");
    /**
     * Its messages start with error id FNRCE0370.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FILETYPE_FILTERED = new ExceptionCode("CONTENT_THUMBNAIL_FILETYPE_FILTERED", 370, "Content: Thumbnail filetype filtered.");
    /**
     * Its messages start with error id FNRCE0371.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED = new ExceptionCode("CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED", 371, "Content: Thumbnail filetype not supported.");
    /**
     * Its messages start with error id FNRCE0372.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_GENERATION_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_GENERATION_FAILURE", 372, "Content: Thumbnail generation failure.");
    /**
     * Its messages start with error id FNRCE0373.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_GENERATION_FAILURE_NONRETRIABLE = new ExceptionCode("CONTENT_THUMBNAIL_GENERATION_FAILURE_NONRETRIABLE", 373, "Content: Thumbnail generation failure nonretriable.");
    /**
     * Its messages start with error id FNRCE0374.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_GET_SERVICE_FAILUER = new ExceptionCode("CONTENT_THUMBNAIL_GET_SERVICE_FAILUER", 374, "Content: Thumbnail get service failuer.");
    /**
     * Its messages start with error id FNRCE0375.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_IWORK_NO_NATIVE_THUMBNAIL = new ExceptionCode("CONTENT_THUMBNAIL_IWORK_NO_NATIVE_THUMBNAIL", 375, "Content: Thumbnail iwork no native thumbnail.");
    /**
     * Its messages start with error id FNRCE0376.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_IWORK_NO_QUICKLOOK_PREVIEW = new ExceptionCode("CONTENT_THUMBNAIL_IWORK_NO_QUICKLOOK_PREVIEW", 376, "Content: Thumbnail iwork no quicklook preview.");
    /**
     * Its messages start with error id FNRCE0377.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_IWORK_THUMB_GENERATION_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_IWORK_THUMB_GENERATION_FAILURE", 377, "Content: Thumbnail iwork thumb generation failure.");
    /**
     * Its messages start with error id FNRCE0378.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_LOAD_BINARY_RECOGNIZER_FAILURE", 378, "Content: Thumbnail load binary recognizer failure.");
    /**
     * Its messages start with error id FNRCE0379.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FAILURE", 379, "Content: Thumbnail load mimetype action failure.");
    /**
     * Its messages start with error id FNRCE0380.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FILURE_PLACEHOLDER_GUARD = new ExceptionCode("CONTENT_THUMBNAIL_LOAD_MIMETYPE_ACTION_FILURE_PLACEHOLDER_GUARD", 380, "Content: Thumbnail load mimetype action filure placeholder guard.");
    /**
     * Its messages start with error id FNRCE0381.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_NOT_PROCESSED = new ExceptionCode("CONTENT_THUMBNAIL_NOT_PROCESSED", 381, "Content: Thumbnail not processed.");
    /**
     * Its messages start with error id FNRCE0382.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_NOT_PROCESSED_PROCESS_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_NOT_PROCESSED_PROCESS_FAILURE", 382, "Content: Thumbnail not processed process failure.");
    /**
     * Its messages start with error id FNRCE0383.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_OUTPUT_FORMAT_NOT_SUPPORTED = new ExceptionCode("CONTENT_THUMBNAIL_OUTPUT_FORMAT_NOT_SUPPORTED", 383, "Content: Thumbnail output format not supported.");
    /**
     * Its messages start with error id FNRCE0384.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_OUTSIDEIN_SDK_NOT_DEPLOYED = new ExceptionCode("CONTENT_THUMBNAIL_OUTSIDEIN_SDK_NOT_DEPLOYED", 384, "Content: Thumbnail outsidein SDK not deployed.");
    /**
     * Its messages start with error id FNRCE0385.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_READ_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_READ_FAILURE", 385, "Content: Thumbnail read failure.");
    /**
     * Its messages start with error id FNRCE0386.
     */
    public static final ExceptionCode CONTENT_THUMBNAIL_WRONG_IWORK_FORMAT_FAILURE = new ExceptionCode("CONTENT_THUMBNAIL_WRONG_IWORK_FORMAT_FAILURE", 386, "Content: Thumbnail wrong iwork format failure.");
    /**
     * Its messages start with error id FNRCE0387.
     */
    public static final ExceptionCode CONTENT_TTL_STREAM_EXPIRED = new ExceptionCode("CONTENT_TTL_STREAM_EXPIRED", 387, "Content: TTL stream expired.");
    /**
     * The only content conversion code; its messages start with error id FNRCE0388.
     */
    public static final ExceptionCode CONVERSION_HANDLER_NOT_FOUND = new ExceptionCode("CONVERSION_HANDLER_NOT_FOUND", 388, "Content conversion: Handler not found.");
    /**
     * First database code; toString("batch") would give "FNRCE0389: Database: Bad batch result.
     * [batch]".
     */
    public static final ExceptionCode DB_BAD_BATCH_RESULT = new ExceptionCode("DB_BAD_BATCH_RESULT", 389, "Database: Bad batch result.");
    /**
     * Its messages start with error id FNRCE0390.
     */
    public static final ExceptionCode DB_BAD_DATABASE_VENDOR = new ExceptionCode("DB_BAD_DATABASE_VENDOR", 390, "Database: Bad database vendor.");
    /**
     * Its messages start with error id FNRCE0391.
     */
    public static final ExceptionCode DB_BAD_DATATYPE = new ExceptionCode("DB_BAD_DATATYPE", 391, "Database: Bad datatype.");
    /**
     * Its messages start with error id FNRCE0392.
     */
    public static final ExceptionCode DB_BAD_INPUT_BINDING_INDEX = new ExceptionCode("DB_BAD_INPUT_BINDING_INDEX", 392, "Database: Bad input binding index.");
    /**
     * Its messages start with error id FNRCE0393.
     */
    public static final ExceptionCode DB_BAD_OUTPUT_BINDING_TYPE = new ExceptionCode("DB_BAD_OUTPUT_BINDING_TYPE", 393, "Database: Bad output binding type.");
    /**
     * Its messages start with error id FNRCE0394.
     */
    public static final ExceptionCode DB_CANT_EXTRACT_CONNECTION_PARAMETERS = new ExceptionCode("DB_CANT_EXTRACT_CONNECTION_PARAMETERS", 394, "Database: Cannot extract connection parameters.");
    /**
     * Its messages start with error id FNRCE0395.
     */
    public static final ExceptionCode DB_COLUMN_DATATYPE_NOT_SUPPORTED = new ExceptionCode("DB_COLUMN_DATATYPE_NOT_SUPPORTED", 395, "Database: Column datatype not supported.");
    /**
     * Its messages start with error id FNRCE0396.
     */
    public static final ExceptionCode DB_COLUMN_DOES_NOT_EXIST = new ExceptionCode("DB_COLUMN_DOES_NOT_EXIST", 396, "Database: Column does not exist.");
    /**
     * Its messages start with error id FNRCE0397.
     */
    public static final ExceptionCode DB_CONNECTION_REESTABLISHED = new ExceptionCode("DB_CONNECTION_REESTABLISHED", 397, "Database: Connection reestablished.");
    /**
     * Its messages start with error id FNRCE0398.
     */
    public static final ExceptionCode DB_ERROR = new ExceptionCode("DB_ERROR", 398, "Database: Error.");
    /**
     * Its messages start with error id FNRCE0399.
     */
    public static final ExceptionCode DB_FINISH_EXECUTE = new ExceptionCode("DB_FINISH_EXECUTE", 399, "Database: Finish execute.");
    /**
     * Its messages start with error id FNRCE0400.
     */
    public static final ExceptionCode DB_INVALID_EXECUTION = new ExceptionCode("DB_INVALID_EXECUTION", 400, "Database: Invalid execution.");
    /**
     * Its messages start with error id FNRCE0401.
     */
    public static final ExceptionCode DB_INVALID_INDEX_CREATION = new ExceptionCode("DB_INVALID_INDEX_CREATION", 401, "Database: Invalid index creation.");
    /**
     * Its messages start with error id FNRCE0402.
     */
    public static final ExceptionCode DB_INVALID_STATEMENT = new ExceptionCode("DB_INVALID_STATEMENT", 402, "Database: Invalid statement.");
    /**
     * Its messages start with error id FNRCE0403.
     */
    public static final ExceptionCode DB_NOTHING_TO_INSERT = new ExceptionCode("DB_NOTHING_TO_INSERT", 403, "Database: Nothing to insert.");
    /**
     * Its messages start with error id FNRCE0404.
     */
    public static final ExceptionCode DB_NOT_UNIQUE = new ExceptionCode("DB_NOT_UNIQUE", 404, "Database: Not unique.");
    /**
     * Its messages start with error id FNRCE0405.
     */
    public static final ExceptionCode DB_NO_INSERT_TABLE = new ExceptionCode("DB_NO_INSERT_TABLE", 405, "Database: No insert table.");
    /**
     * Its messages start with error id FNRCE0406.
     */
    public static final ExceptionCode DB_NO_RESULT = new ExceptionCode("DB_NO_RESULT", 406, "Database: No result.");
    /**
     * Its messages start with error id FNRCE0407.
     */
    public static final ExceptionCode DB_NO_TABLESPACE_VERSIONS = new ExceptionCode("DB_NO_TABLESPACE_VERSIONS", 407, "Database: No tablespace versions.");
    /**
     * Its messages start with error id FNRCE0408.
     */
    public static final ExceptionCode DB_OBJECT_DOES_NOT_EXIST = new ExceptionCode("DB_OBJECT_DOES_NOT_EXIST", 408, "Database: Object does not exist.");
    /**
     * Its messages start with error id FNRCE0409.
     */
    public static final ExceptionCode DB_OUT_OF_MEMORY = new ExceptionCode("DB_OUT_OF_MEMORY", 409, "Database: Out of memory.");
    /**
     * Its messages start with error id FNRCE0410.
     */
    public static final ExceptionCode DB_QUERY_COLUMN_LENGTH_EXCEEDED = new ExceptionCode("DB_QUERY_COLUMN_LENGTH_EXCEEDED", 410, "Database: Query column length exceeded.");
    /**
     * Its messages start with error id FNRCE0411.
     */
    public static final ExceptionCode DB_ROWLENGTH_LIMIT_EXCEEDED = new ExceptionCode("DB_ROWLENGTH_LIMIT_EXCEEDED", 411, "Database: Rowlength limit exceeded.");
    /**
     * Its messages start with error id FNRCE0412.
     */
    public static final ExceptionCode DB_SEQUENCE_EXHAUSTED = new ExceptionCode("DB_SEQUENCE_EXHAUSTED", 412, "Database: Sequence exhausted.");
    /**
     * Its messages start with error id FNRCE0413.
     */
    public static final ExceptionCode DB_TABLE_DOES_NOT_EXIST = new ExceptionCode("DB_TABLE_DOES_NOT_EXIST", 413, "Database: Table does not exist.");
    /**
     * Its messages start with error id FNRCE0414.
     */
    public static final ExceptionCode DB_UNABLE_TO_ALTER_COLUMN = new ExceptionCode("DB_UNABLE_TO_ALTER_COLUMN", 414, "Database: Unable to alter column.");
    /**
     * Its messages start with error id FNRCE0415.
     */
    public static final ExceptionCode DB_UNEXPECTED_SQL_RESULT = new ExceptionCode("DB_UNEXPECTED_SQL_RESULT", 415, "Database: Unexpected SQL result.");
    /**
     * First events code; its messages start with error id FNRCE0416.
     */
    public static final ExceptionCode EVENT_ACTION_NO_HANDLER = new ExceptionCode("EVENT_ACTION_NO_HANDLER", 416, "Events: Action no handler.");
    /**
     * Its messages start with error id FNRCE0417.
     */
    public static final ExceptionCode EVENT_CM_CONTENTREFERENCE_NOT_ALLOWED = new ExceptionCode("EVENT_CM_CONTENTREFERENCE_NOT_ALLOWED", 417, "Events: CM contentreference not allowed.");
    /**
     * Its messages start with error id FNRCE0418.
     */
    public static final ExceptionCode EVENT_CM_INCOMPATIBLE_JAVA_VERSION = new ExceptionCode("EVENT_CM_INCOMPATIBLE_JAVA_VERSION", 418, "Events: CM incompatible java version.");
    /**
     * Its messages start with error id FNRCE0419.
     */
    public static final ExceptionCode EVENT_CM_RESERVATION_NOT_ALLOWED = new ExceptionCode("EVENT_CM_RESERVATION_NOT_ALLOWED", 419, "Events: CM reservation not allowed.");
    /**
     * Its messages start with error id FNRCE0420.
     */
    public static final ExceptionCode EVENT_EXTERNAL_FAILURE = new ExceptionCode("EVENT_EXTERNAL_FAILURE", 420, "Events: External failure.");
    /**
     * Its messages start with error id FNRCE0421.
     */
    public static final ExceptionCode EVENT_HANDLER_THREW = new ExceptionCode("EVENT_HANDLER_THREW", 421, "Events: Handler threw.");
    /**
     * Its messages start with error id FNRCE0422.
     */
    public static final ExceptionCode EVENT_HANDLER_VALIDATION_FAILED = new ExceptionCode("EVENT_HANDLER_VALIDATION_FAILED", 422, "Events: Handler validation failed.");
    /**
     * Its messages start with error id FNRCE0423.
     */
    public static final ExceptionCode EVENT_INFINITE_LOOP_DETECTED = new ExceptionCode("EVENT_INFINITE_LOOP_DETECTED", 423, "Events: Infinite loop detected.");
    /**
     * Its messages start with error id FNRCE0424.
     */
    public static final ExceptionCode EVENT_QUEUEITEM_NO_HANDLER = new ExceptionCode("EVENT_QUEUEITEM_NO_HANDLER", 424, "Events: Queueitem no handler.");
    /**
     * Its messages start with error id FNRCE0425.
     */
    public static final ExceptionCode EVENT_QUEUEITEM_UNKNOWN_CLASS = new ExceptionCode("EVENT_QUEUEITEM_UNKNOWN_CLASS", 425, "Events: Queueitem unknown class.");
    /**
     * Its messages start with error id FNRCE0426.
     */
    public static final ExceptionCode EVENT_USER_ABORT = new ExceptionCode("EVENT_USER_ABORT", 426, "Events: User abort.");
    /**
     * First of the general E_ codes, whose texts carry no area prefix; its messages start with
     * FNRCE0427.
     */
    public static final ExceptionCode E_ACCESS_DENIED = new ExceptionCode("E_ACCESS_DENIED", 427, "Access denied.");
    /**
     * Its messages start with error id FNRCE0428.
     */
    public static final ExceptionCode E_BACKGROUND_TASK_EXECUTOR_SHUTDOWN = new ExceptionCode("E_BACKGROUND_TASK_EXECUTOR_SHUTDOWN", 428, "Background task executor shutdown.");
    /**
     * Its messages start with error id FNRCE0429.
     */
    public static final ExceptionCode E_BACKGROUND_TASK_TERMINATED = new ExceptionCode("E_BACKGROUND_TASK_TERMINATED", 429, "Background task terminated.");
    /**
     * Its messages start with error id FNRCE0430.
     */
    public static final ExceptionCode E_BAD_CLASSID = new ExceptionCode("E_BAD_CLASSID", 430, "Bad class ID.");
    /**
     * Its messages start with error id FNRCE0431.
     */
    public static final ExceptionCode E_BAD_FILTER_EXPRESSION = new ExceptionCode("E_BAD_FILTER_EXPRESSION", 431, "Bad filter expression.");
    /**
     * Its messages start with error id FNRCE0432.
     */
    public static final ExceptionCode E_BAD_INDEX = new ExceptionCode("E_BAD_INDEX", 432, "Bad index.");
    /**
     * Its messages start with error id FNRCE0433.
     */
    public static final ExceptionCode E_BAD_OBJECT = new ExceptionCode("E_BAD_OBJECT", 433, "Bad object.");
    /**
     * Its messages start with error id FNRCE0434.
     */
    public static final ExceptionCode E_BAD_OPERATOR = new ExceptionCode("E_BAD_OPERATOR", 434, "Bad operator.");
    /**
     * Its messages start with error id FNRCE0435.
     */
    public static final ExceptionCode E_BAD_PARAMETER = new ExceptionCode("E_BAD_PARAMETER", 435, "Bad parameter.");
    /**
     * Its messages start with error id FNRCE0436.
     */
    public static final ExceptionCode E_BAD_PROPERTYID = new ExceptionCode("E_BAD_PROPERTYID", 436, "Bad propertyid.");
    /**
     * Its messages start with error id FNRCE0437.
     */
    public static final ExceptionCode E_BAD_VALUE = new ExceptionCode("E_BAD_VALUE", 437, "Bad value.");
    /**
     * Its messages start with error id FNRCE0438.
     */
    public static final ExceptionCode E_CLASS_LOADING_ERROR = new ExceptionCode("E_CLASS_LOADING_ERROR", 438, "Class loading error.");
    /**
     * Its messages start with error id FNRCE0439.
     */
    public static final ExceptionCode E_CLASS_NOT_SEARCHABLE = new ExceptionCode("E_CLASS_NOT_SEARCHABLE", 439, "Class not searchable.");
    /**
     * Its messages start with error id FNRCE0440.
     */
    public static final ExceptionCode E_CONFLICTING_OPERATION = new ExceptionCode("E_CONFLICTING_OPERATION", 440, "Conflicting operation.");
    /**
     * Its messages start with error id FNRCE0441.
     */
    public static final ExceptionCode E_CONSTRAINT_VIOLATED = new ExceptionCode("E_CONSTRAINT_VIOLATED", 441, "Constraint violated.");
    /**
     * Its messages start with error id FNRCE0442.
     */
    public static final ExceptionCode E_DATABASE_ERROR = new ExceptionCode("E_DATABASE_ERROR", 442, "Database error.");
    /**
     * Its messages start with error id FNRCE0443.
     */
    public static final ExceptionCode E_DATATYPE_MISMATCH = new ExceptionCode("E_DATATYPE_MISMATCH", 443, "Datatype mismatch.");
    /**
     * Its messages start with error id FNRCE0444.
     */
    public static final ExceptionCode E_DEADLOCK_ERROR = new ExceptionCode("E_DEADLOCK_ERROR", 444, "Deadlock error.");
    /**
     * Its messages start with error id FNRCE0445.
     */
    public static final ExceptionCode E_DOMAIN_UPGRADE_NOT_SUPPORTED = new ExceptionCode("E_DOMAIN_UPGRADE_NOT_SUPPORTED", 445, "Domain upgrade not supported.");
    /**
     * Its messages start with error id FNRCE0446.
     */
    public static final ExceptionCode E_DUPLICATE_LIST_UPDATE = new ExceptionCode("E_DUPLICATE_LIST_UPDATE", 446, "Duplicate list update.");
    /**
     * Its messages start with error id FNRCE0447.
     */
    public static final ExceptionCode E_FAILED = new ExceptionCode("E_FAILED", 447, "Failed.");
    /**
     * Its messages start with error id FNRCE0448.
     */
    public static final ExceptionCode E_FAILED_TO_GET_DATASOURCE = new ExceptionCode("E_FAILED_TO_GET_DATASOURCE", 448, "Failed to get datasource.");
    /**
     * Its messages start with error id FNRCE0449.
     */
    public static final ExceptionCode E_FOREIGN_OBJECT = new ExceptionCode("E_FOREIGN_OBJECT", 449, "Foreign object.");
    /**
     * Its messages start with error id FNRCE0450.
     */
    public static final ExceptionCode E_HEAP_FAILURE = new ExceptionCode("E_HEAP_FAILURE", 450, "Heap failure.");
    /**
     * Its messages start with error id FNRCE0451.
     */
    public static final ExceptionCode E_ILLEGAL_OPERATION = new ExceptionCode("E_ILLEGAL_OPERATION", 451, "Illegal operation.");
    /**
     * Its messages start with error id FNRCE0452.
     */
    public static final ExceptionCode E_INVALID_ARGUMENT = new ExceptionCode("E_INVALID_ARGUMENT", 452, "Invalid argument.");
    /**
     * Its messages start with error id FNRCE0453.
     */
    public static final ExceptionCode E_INVALID_CONTEXT = new ExceptionCode("E_INVALID_CONTEXT", 453, "Invalid context.");
    /**
     * Its messages start with error id FNRCE0454.
     */
    public static final ExceptionCode E_INVALID_OBJECT_ADDRESS = new ExceptionCode("E_INVALID_OBJECT_ADDRESS", 454, "Invalid object address.");
    /**
     * Its messages start with error id FNRCE0455.
     */
    public static final ExceptionCode E_INVALID_OBJECT_TYPE = new ExceptionCode("E_INVALID_OBJECT_TYPE", 455, "Invalid object type.");
    /**
     * Its messages start with error id FNRCE0456.
     */
    public static final ExceptionCode E_INVALID_OBJ_FOR_SERIALIZATION = new ExceptionCode("E_INVALID_OBJ_FOR_SERIALIZATION", 456, "Invalid object for serialization.");
    /**
     * Its messages start with error id FNRCE0457.
     */
    public static final ExceptionCode E_INVALID_PROPERTY_MERGE = new ExceptionCode("E_INVALID_PROPERTY_MERGE", 457, "Invalid property merge.");
    /**
     * Its messages start with error id FNRCE0458.
     */
    public static final ExceptionCode E_INVALID_REQUEST = new ExceptionCode("E_INVALID_REQUEST", 458, "Invalid request.");
    /**
     * Its messages start with error id FNRCE0459.
     */
    public static final ExceptionCode E_JBOSS_INVALID_CONFIGURATION = new ExceptionCode("E_JBOSS_INVALID_CONFIGURATION", 459, "JBoss invalid configuration.");
    /**
     * Its messages start with error id FNRCE0460.
     */
    public static final ExceptionCode E_LDAP_INVALID_CONFIGURATION = new ExceptionCode("E_LDAP_INVALID_CONFIGURATION", 460, "LDAP invalid configuration.");
    /**
     * Its messages start with error id FNRCE0461.
     */
    public static final ExceptionCode E_METHOD_NOT_IMPLEMENTED = new ExceptionCode("E_METHOD_NOT_IMPLEMENTED", 461, "Method not implemented.");
    /**
     * Its messages start with error id FNRCE0462.
     */
    public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED", 462, "Not authenticated.");
    /**
     * Its messages start with error id FNRCE0463.
     */
    public static final ExceptionCode E_NOT_CREATABLE = new ExceptionCode("E_NOT_CREATABLE", 463, "Not creatable.");
    /**
     * Its messages start with error id FNRCE0464.
     */
    public static final ExceptionCode E_NOT_IN_USER_TRANSACTION = new ExceptionCode("E_NOT_IN_USER_TRANSACTION", 464, "Not in user transaction.");
    /**
     * Its messages start with error id FNRCE0465.
     */
    public static final ExceptionCode E_NOT_SUPPORTED = new ExceptionCode("E_NOT_SUPPORTED", 465, "Not supported.");
    /**
     * Its messages start with error id FNRCE0466.
     */
    public static final ExceptionCode E_NOT_UNIQUE = new ExceptionCode("E_NOT_UNIQUE", 466, "Not unique.");
    /**
     * Its messages start with error id FNRCE0467.
     */
    public static final ExceptionCode E_NO_CURRENT_VERSION = new ExceptionCode("E_NO_CURRENT_VERSION", 467, "No current version.");
    /**
     * Its messages start with error id FNRCE0468.
     */
    public static final ExceptionCode E_NULL_ARGUMENT = new ExceptionCode("E_NULL_ARGUMENT", 468, "Null argument.");
    /**
     * Its messages start with error id FNRCE0469.
     */
    public static final ExceptionCode E_NULL_OR_INVALID_PARAM_VALUE = new ExceptionCode("E_NULL_OR_INVALID_PARAM_VALUE", 469, "Null or invalid parameter value.");
    /**
     * Its messages start with error id FNRCE0470.
     */
    public static final ExceptionCode E_OBJECT_CLONE_FAILED = new ExceptionCode("E_OBJECT_CLONE_FAILED", 470, "Object clone failed.");
    /**
     * Its messages start with error id FNRCE0471.
     */
    public static final ExceptionCode E_OBJECT_DELETED = new ExceptionCode("E_OBJECT_DELETED", 471, "Object deleted.");
    /**
     * Its messages start with error id FNRCE0472.
     */
    public static final ExceptionCode E_OBJECT_LOCKED = new ExceptionCode("E_OBJECT_LOCKED", 472, "Object locked.");
    /**
     * Its messages start with error id FNRCE0473.
     */
    public static final ExceptionCode E_OBJECT_MODIFIED = new ExceptionCode("E_OBJECT_MODIFIED", 473, "Object modified.");
    /**
     * Its messages start with error id FNRCE0474.
     */
    public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND", 474, "Object not found.");
    /**
     * Its messages start with error id FNRCE0475.
     */
    public static final ExceptionCode E_OBJECT_NOT_LOCKED = new ExceptionCode("E_OBJECT_NOT_LOCKED", 475, "Object not locked.");
    /**
     * Its messages start with error id FNRCE0476.
     */
    public static final ExceptionCode E_OBJECT_REFERENCED = new ExceptionCode("E_OBJECT_REFERENCED", 476, "Object referenced.");
    /**
     * Its messages start with error id FNRCE0477.
     */
    public static final ExceptionCode E_OBJECT_REFERENCES_OTHERS = new ExceptionCode("E_OBJECT_REFERENCES_OTHERS", 477, "Object references others.");
    /**
     * Its messages start with error id FNRCE0478.
     */
    public static final ExceptionCode E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED = new ExceptionCode("E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED", 478, "Object store upgrade not supported.");
    /**
     * Its messages start with error id FNRCE0479.
     */
    public static final ExceptionCode E_PROPERTY_NOT_SEARCHABLE = new ExceptionCode("E_PROPERTY_NOT_SEARCHABLE", 479, "Property not searchable.");
    /**
     * Its messages start with error id FNRCE0480.
     */
    public static final ExceptionCode E_READ_ONLY = new ExceptionCode("E_READ_ONLY", 480, "Read only.");
    /**
     * Its messages start with error id FNRCE0481.
     */
    public static final ExceptionCode E_REQUIRED_VALUE_ABSENT = new ExceptionCode("E_REQUIRED_VALUE_ABSENT", 481, "Required value absent.");
    /**
     * Its messages start with error id FNRCE0482.
     */
    public static final ExceptionCode E_RESERVATION_EXISTS = new ExceptionCode("E_RESERVATION_EXISTS", 482, "Reservation exists.");
    /**
     * Its messages start with error id FNRCE0483.
     */
    public static final ExceptionCode E_RESOURCE_LOADING_ERROR = new ExceptionCode("E_RESOURCE_LOADING_ERROR", 483, "Resource loading error.");
    /**
     * Its messages start with error id FNRCE0484.
     */
    public static final ExceptionCode E_RESOURCE_NOT_FOUND = new ExceptionCode("E_RESOURCE_NOT_FOUND", 484, "Resource not found.");
    /**
     * Its messages start with error id FNRCE0485.
     */
    public static final ExceptionCode E_SERVER_ERROR = new ExceptionCode("E_SERVER_ERROR", 485, "Server error.");
    /**
     * Its messages start with error id FNRCE0486.
     */
    public static final ExceptionCode E_SWEEP_QUERY_TIMEOUT = new ExceptionCode("E_SWEEP_QUERY_TIMEOUT", 486, "Sweep query timeout.");
    /**
     * Its messages start with error id FNRCE0487.
     */
    public static final ExceptionCode E_TASK_CHANGESTATE_POSTCONDITION = new ExceptionCode("E_TASK_CHANGESTATE_POSTCONDITION", 487, "Task changestate postcondition.");
    /**
     * Its messages start with error id FNRCE0488.
     */
    public static final ExceptionCode E_TASK_CHANGESTATE_PRECONDITION = new ExceptionCode("E_TASK_CHANGESTATE_PRECONDITION", 488, "Task changestate precondition.");
    /**
     * Its messages start with error id FNRCE0489.
     */
    public static final ExceptionCode E_TEMP_FILES_DIR_ERROR = new ExceptionCode("E_TEMP_FILES_DIR_ERROR", 489, "Temporary files directory error.");
    /**
     * One of the three fatalCodes entries, so isFatal() returns true; its messages start with
     * FNRCE0490.
     */
    public static final ExceptionCode E_TRANSACTION_FAILURE = new ExceptionCode("E_TRANSACTION_FAILURE", 490, "Transaction failure.");
    /**
     * Also listed in fatalCodes, so isFatal() returns true; its messages start with FNRCE0491.
     */
    public static final ExceptionCode E_TRANSACTION_STATE_UNKNOWN = new ExceptionCode("E_TRANSACTION_STATE_UNKNOWN", 491, "Transaction state unknown.");
    /**
     * The third fatalCodes entry, so isFatal() returns true; its messages start with FNRCE0492.
     */
    public static final ExceptionCode E_TRANSACTION_TIMEOUT = new ExceptionCode("E_TRANSACTION_TIMEOUT", 492, "Transaction timeout.");
    /**
     * Its messages start with error id FNRCE0493.
     */
    public static final ExceptionCode E_UNEXPECTED = new ExceptionCode("E_UNEXPECTED", 493, "Unexpected.");
    /**
     * Its messages start with error id FNRCE0494.
     */
    public static final ExceptionCode E_UNEXPECTED_EXCEPTION = new ExceptionCode("E_UNEXPECTED_EXCEPTION", 494, "Unexpected exception.");
    /**
     * Its messages start with error id FNRCE0495.
     */
    public static final ExceptionCode E_UNSUPPORTED_STREAM = new ExceptionCode("E_UNSUPPORTED_STREAM", 495, "Unsupported stream.");
    /**
     * Its messages start with error id FNRCE0496.
     */
    public static final ExceptionCode E_UPGRADE_REQUIRED = new ExceptionCode("E_UPGRADE_REQUIRED", 496, "Upgrade required.");
    /**
     * Its messages start with error id FNRCE0497.
     */
    public static final ExceptionCode E_UTIL_EXCEPTION_READING_OBJECT = new ExceptionCode("E_UTIL_EXCEPTION_READING_OBJECT", 497, "Utility exception reading object.");
    /**
     * Its messages start with error id FNRCE0498.
     */
    public static final ExceptionCode E_UTIL_EXCEPTION_WRITING_OBJECT = new ExceptionCode("E_UTIL_EXCEPTION_WRITING_OBJECT", 498, "Utility exception writing object.");
    /**
     * Its messages start with error id FNRCE0499.
     */
    public static final ExceptionCode E_VALUE_NOT_SET = new ExceptionCode("E_VALUE_NOT_SET", 499, "Value not set.");
    /**
     * Its messages start with error id FNRCE0500.
     */
    public static final ExceptionCode E_WEBLOGIC_INVALID_CONFIGURATION = new ExceptionCode("E_WEBLOGIC_INVALID_CONFIGURATION", 500, "WebLogic invalid configuration.");
    /**
     * Its messages start with error id FNRCE0501.
     */
    public static final ExceptionCode E_WEBSPHERE_INVALID_CONFIGURATION = new ExceptionCode("E_WEBSPHERE_INVALID_CONFIGURATION", 501, "WebSphere invalid configuration.");
    /**
     * First domain configuration code; its messages start with error id FNRCE0502.
     */
    public static final ExceptionCode GCD_CANNOT_LOAD = new ExceptionCode("GCD_CANNOT_LOAD", 502, "Domain configuration: Cannot load.");
    /**
     * Its messages start with error id FNRCE0503.
     */
    public static final ExceptionCode GCD_CANNOT_SAVE = new ExceptionCode("GCD_CANNOT_SAVE", 503, "Domain configuration: Cannot save.");
    /**
     * Its messages start with error id FNRCE0504.
     */
    public static final ExceptionCode GCD_DATABASE_UNAVAILABLE = new ExceptionCode("GCD_DATABASE_UNAVAILABLE", 504, "Domain configuration: Database unavailable.");
    /**
     * Its messages start with error id FNRCE0505.
     */
    public static final ExceptionCode GCD_DOMAIN_ALREADY_EXISTS = new ExceptionCode("GCD_DOMAIN_ALREADY_EXISTS", 505, "Domain configuration: Domain already exists.");
    /**
     * Its messages start with error id FNRCE0506.
     */
    public static final ExceptionCode GCD_DOMAIN_DOES_NOT_EXIST = new ExceptionCode("GCD_DOMAIN_DOES_NOT_EXIST", 506, "Domain configuration: Domain does not exist.");
    /**
     * Its messages start with error id FNRCE0507.
     */
    public static final ExceptionCode GCD_INVALID_CONFIGURATION = new ExceptionCode("GCD_INVALID_CONFIGURATION", 507, "Domain configuration: Invalid configuration.");
    /**
     * Its messages start with error id FNRCE0508.
     */
    public static final ExceptionCode GCD_MISSING_CONFIGURATION = new ExceptionCode("GCD_MISSING_CONFIGURATION", 508, "Domain configuration: Missing configuration.");
    /**
     * Its messages start with error id FNRCE0509.
     */
    public static final ExceptionCode GCD_NO_REPLACE_COLLECTION = new ExceptionCode("GCD_NO_REPLACE_COLLECTION", 509, "Domain configuration: No replace collection.");
    /**
     * Its messages start with error id FNRCE0510.
     */
    public static final ExceptionCode GCD_NO_SERVER_CALL_CONTEXT = new ExceptionCode("GCD_NO_SERVER_CALL_CONTEXT", 510, "Domain configuration: No server call context.");
    /**
     * Its messages start with error id FNRCE0511.
     */
    public static final ExceptionCode GCD_OBJECT_ALREADY_EXISTS = new ExceptionCode("GCD_OBJECT_ALREADY_EXISTS", 511, "Domain configuration: Object already exists.");
    /**
     * Its messages start with error id FNRCE0512.
     */
    public static final ExceptionCode GCD_UNEXPECTED_STATE = new ExceptionCode("GCD_UNEXPECTED_STATE", 512, "Domain configuration: Unexpected state.");
    /**
     * First Image Services code; its messages start with error id FNRCE0513.
     */
    public static final ExceptionCode IS_ALL_PUSH_WORKERS_BUSY = new ExceptionCode("IS_ALL_PUSH_WORKERS_BUSY", 513, "Image Services: All push workers busy.");
    /**
     * Its messages start with error id FNRCE0514.
     */
    public static final ExceptionCode IS_CLASS_DEFAULT_MAPPED = new ExceptionCode("IS_CLASS_DEFAULT_MAPPED", 514, "Image Services: Class default mapped.");
    /**
     * Its messages start with error id FNRCE0515.
     */
    public static final ExceptionCode IS_CLOSE_NOT_ALLOWED = new ExceptionCode("IS_CLOSE_NOT_ALLOWED", 515, "Image Services: Close not allowed.");
    /**
     * Its messages start with error id FNRCE0516.
     */
    public static final ExceptionCode IS_CONFIRM_CLASS_MAPPING_ERROR = new ExceptionCode("IS_CONFIRM_CLASS_MAPPING_ERROR", 516, "Image Services: Confirm class mapping error.");
    /**
     * Its messages start with error id FNRCE0517.
     */
    public static final ExceptionCode IS_CONNECT_ERROR = new ExceptionCode("IS_CONNECT_ERROR", 517, "Image Services: Connect error.");
    /**
     * Its messages start with error id FNRCE0518.
     */
    public static final ExceptionCode IS_DEREPL_NOT_ALLOWED_DURING_ASYNC_UPGRADE = new ExceptionCode("IS_DEREPL_NOT_ALLOWED_DURING_ASYNC_UPGRADE", 518, "Image Services: Derepl not allowed during async upgrade.");
    /**
     * Its messages start with error id FNRCE0519.
     */
    public static final ExceptionCode IS_DOC_DELETE_NOT_ALLOWED = new ExceptionCode("IS_DOC_DELETE_NOT_ALLOWED", 519, "Image Services: Document delete not allowed.");
    /**
     * Its messages start with error id FNRCE0520.
     */
    public static final ExceptionCode IS_OUTBOUND_REPL_ERROR = new ExceptionCode("IS_OUTBOUND_REPL_ERROR", 520, "Image Services: Outbound replication error.");
    /**
     * Its messages start with error id FNRCE0521.
     */
    public static final ExceptionCode IS_PD_DOC_ERROR = new ExceptionCode("IS_PD_DOC_ERROR", 521, "Image Services: PD document error.");
    /**
     * Its messages start with error id FNRCE0522.
     */
    public static final ExceptionCode IS_PULL_WORKER_CALLED_WHILE_BUSY = new ExceptionCode("IS_PULL_WORKER_CALLED_WHILE_BUSY", 522, "Image Services: Pull worker called while busy.");
    /**
     * Its messages start with error id FNRCE0523.
     */
    public static final ExceptionCode IS_REPLICATION_PROVIDER_ALREADY_INITIALIZED = new ExceptionCode("IS_REPLICATION_PROVIDER_ALREADY_INITIALIZED", 523, "Image Services: Replication provider already initialized.");
    /**
     * Its messages start with error id FNRCE0524.
     */
    public static final ExceptionCode IS_REPLICATION_PROVIDER_NOT_INITIALIZED = new ExceptionCode("IS_REPLICATION_PROVIDER_NOT_INITIALIZED", 524, "Image Services: Replication provider not initialized.");
    /**
     * Its messages start with error id FNRCE0525.
     */
    public static final ExceptionCode IS_REPL_GROUP_FUNCTION_ERROR = new ExceptionCode("IS_REPL_GROUP_FUNCTION_ERROR", 525, "Image Services: Replication group function error.");
    /**
     * Its messages start with error id FNRCE0526.
     */
    public static final ExceptionCode IS_REPL_GROUP_UNEXPECTED_EXCEPTION = new ExceptionCode("IS_REPL_GROUP_UNEXPECTED_EXCEPTION", 526, "Image Services: Replication group unexpected exception.");
    /**
     * Its messages start with error id FNRCE0527.
     */
    public static final ExceptionCode IS_REPL_LEAVE_GROUP_ERROR = new ExceptionCode("IS_REPL_LEAVE_GROUP_ERROR", 527, "Image Services: Replication leave group error.");
    /**
     * Its messages start with error id FNRCE0528.
     */
    public static final ExceptionCode IS_RG_ALREADY_EXIST = new ExceptionCode("IS_RG_ALREADY_EXIST", 528, "Image Services: RG already exist.");
    /**
     * Its messages start with error id FNRCE0529.
     */
    public static final ExceptionCode IS_SSI_LOGON_ERROR = new ExceptionCode("IS_SSI_LOGON_ERROR", 529, "Image Services: SSI logon error.");
    /**
     * Its messages start with error id FNRCE0530.
     */
    public static final ExceptionCode IS_UPDATE_DUP_ANNOT = new ExceptionCode("IS_UPDATE_DUP_ANNOT", 530, "Image Services: Update duplicate annotation.");
    /**
     * First metadata code; its messages start with error id FNRCE0531.
     */
    public static final ExceptionCode METADATA_BAD_AUDITDEF_PARENT = new ExceptionCode("METADATA_BAD_AUDITDEF_PARENT", 531, "Metadata: Bad auditdef parent.");
    /**
     * Its messages start with error id FNRCE0532.
     */
    public static final ExceptionCode METADATA_BAD_CARDINALITY_ON_MERGE = new ExceptionCode("METADATA_BAD_CARDINALITY_ON_MERGE", 532, "Metadata: Bad cardinality on merge.");
    /**
     * Its messages start with error id FNRCE0533.
     */
    public static final ExceptionCode METADATA_BAD_CHANGEPREPROCESSORDEF_PARENT = new ExceptionCode("METADATA_BAD_CHANGEPREPROCESSORDEF_PARENT", 533, "Metadata: Bad changepreprocessordef parent.");
    /**
     * Its messages start with error id FNRCE0534.
     */
    public static final ExceptionCode METADATA_BAD_MERGE_SCOPE = new ExceptionCode("METADATA_BAD_MERGE_SCOPE", 534, "Metadata: Bad merge scope.");
    /**
     * Its messages start with error id FNRCE0535.
     */
    public static final ExceptionCode METADATA_BAD_TYPES_ON_MERGE = new ExceptionCode("METADATA_BAD_TYPES_ON_MERGE", 535, "Metadata: Bad types on merge.");
    /**
     * Its messages start with error id FNRCE0536.
     */
    public static final ExceptionCode METADATA_DUP_CLASS_ALIAS = new ExceptionCode("METADATA_DUP_CLASS_ALIAS", 536, "Metadata: Duplicate class alias.");
    /**
     * Its messages start with error id FNRCE0537.
     */
    public static final ExceptionCode METADATA_DUP_OBJECT_STORE_IN_SCOPE = new ExceptionCode("METADATA_DUP_OBJECT_STORE_IN_SCOPE", 537, "Metadata: Duplicate object store in scope.");
    /**
     * Its messages start with error id FNRCE0538.
     */
    public static final ExceptionCode METADATA_DUP_PROP_ALIAS = new ExceptionCode("METADATA_DUP_PROP_ALIAS", 538, "Metadata: Duplicate property alias.");
    /**
     * Its messages start with error id FNRCE0539.
     */
    public static final ExceptionCode METADATA_INCOMPATIBLE_REVISIONS = new ExceptionCode("METADATA_INCOMPATIBLE_REVISIONS", 539, "Metadata: Incompatible revisions.");
    /**
     * Its messages start with error id FNRCE0540.
     */
    public static final ExceptionCode METADATA_INCOMPATIBLE_REVISION_ID_DB = new ExceptionCode("METADATA_INCOMPATIBLE_REVISION_ID_DB", 540, "Metadata: Incompatible revision ID database.");
    /**
     * Its messages start with error id FNRCE0541.
     */
    public static final ExceptionCode METADATA_INVALID_CVL = new ExceptionCode("METADATA_INVALID_CVL", 541, "Metadata: Invalid choice list.");
    /**
     * Its messages start with error id FNRCE0542.
     */
    public static final ExceptionCode METADATA_INVALID_DEFAULT = new ExceptionCode("METADATA_INVALID_DEFAULT", 542, "Metadata: Invalid default.");
    /**
     * Its messages start with error id FNRCE0543.
     */
    public static final ExceptionCode METADATA_NO_DDSTATE = new ExceptionCode("METADATA_NO_DDSTATE", 543, "Metadata: No DD state.");
    /**
     * Its messages start with error id FNRCE0544.
     */
    public static final ExceptionCode METADATA_OS_CACHE_LOAD_ERROR = new ExceptionCode("METADATA_OS_CACHE_LOAD_ERROR", 544, "Metadata: Object store cache load error.");
    /**
     * Its messages start with error id FNRCE0545.
     */
    public static final ExceptionCode METADATA_PRIMARY_ID_NULL = new ExceptionCode("METADATA_PRIMARY_ID_NULL", 545, "Metadata: Primary ID null.");
    /**
     * Its messages start with error id FNRCE0546.
     */
    public static final ExceptionCode METADATA_REFLECTIVE_PROPERTY_INVALID = new ExceptionCode("METADATA_REFLECTIVE_PROPERTY_INVALID", 546, "Metadata: Reflective property invalid.");
    /**
     * Its messages start with error id FNRCE0547.
     */
    public static final ExceptionCode METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL = new ExceptionCode("METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL", 547, "Metadata: Retriever metadata cache merge fail.");
    /**
     * Its messages start with error id FNRCE0548.
     */
    public static final ExceptionCode METADATA_RETRIEVER_NOT_DEFINED = new ExceptionCode("METADATA_RETRIEVER_NOT_DEFINED", 548, "Metadata: Retriever not defined.");
    /**
     * Its messages start with error id FNRCE0549.
     */
    public static final ExceptionCode METADATA_RETRIEVE_ABOVE_ROOT_IN_DB = new ExceptionCode("METADATA_RETRIEVE_ABOVE_ROOT_IN_DB", 549, "Metadata: Retrieve above root in database.");
    /**
     * Its messages start with error id FNRCE0550.
     */
    public static final ExceptionCode METADATA_STALE_CACHE = new ExceptionCode("METADATA_STALE_CACHE", 550, "Metadata: Stale cache.");
    /**
     * Its messages start with error id FNRCE0551.
     */
    public static final ExceptionCode METADATA_STATIC_LOAD_FAILED = new ExceptionCode("METADATA_STATIC_LOAD_FAILED", 551, "Metadata: Static load failed.");
    /**
     * Its messages start with error id FNRCE0552.
     */
    public static final ExceptionCode METADATA_TOO_MANY_ROOTS = new ExceptionCode("METADATA_TOO_MANY_ROOTS", 552, "Metadata: Too many roots.");
    /**
     * First persistence code; its messages start with error id FNRCE0553.
     */
    public static final ExceptionCode PERSIST_ADDON_CREATION_FAILED = new ExceptionCode("PERSIST_ADDON_CREATION_FAILED", 553, "Persistence: Addon creation failed.");
    /**
     * Its messages start with error id FNRCE0554.
     */
    public static final ExceptionCode PERSIST_ADDON_INSTALLATION_FAILED = new ExceptionCode("PERSIST_ADDON_INSTALLATION_FAILED", 554, "Persistence: Addon installation failed.");
    /**
     * Its messages start with error id FNRCE0555.
     */
    public static final ExceptionCode PERSIST_BAD_AUDIT_DISPOSITION_RULE = new ExceptionCode("PERSIST_BAD_AUDIT_DISPOSITION_RULE", 555, "Persistence: Bad audit disposition rule.");
    /**
     * Its messages start with error id FNRCE0556.
     */
    public static final ExceptionCode PERSIST_BAD_FILTERED_PROPERTY_ID = new ExceptionCode("PERSIST_BAD_FILTERED_PROPERTY_ID", 556, "Persistence: Bad filtered property ID.");
    /**
     * Its messages start with error id FNRCE0557.
     */
    public static final ExceptionCode PERSIST_CANT_CBR_ENABLE = new ExceptionCode("PERSIST_CANT_CBR_ENABLE", 557, "Persistence: Cannot content-based retrieval enable.");
    /**
     * Its messages start with error id FNRCE0558.
     */
    public static final ExceptionCode PERSIST_CANT_CHANGE_CBR_LOCALE = new ExceptionCode("PERSIST_CANT_CHANGE_CBR_LOCALE", 558, "Persistence: Cannot change content-based retrieval locale.");
    /**
     * Its messages start with error id FNRCE0559.
     */
    public static final ExceptionCode PERSIST_CANT_CHANGE_INDEX_REQUEST_STATUS = new ExceptionCode("PERSIST_CANT_CHANGE_INDEX_REQUEST_STATUS", 559, "Persistence: Cannot change index request status.");
    /**
     * Its messages start with error id FNRCE0560.
     */
    public static final ExceptionCode PERSIST_CANT_DELETE_INUSE_INDEX_AREA = new ExceptionCode("PERSIST_CANT_DELETE_INUSE_INDEX_AREA", 560, "Persistence: Cannot delete inuse index area.");
    /**
     * Its messages start with error id FNRCE0561.
     */
    public static final ExceptionCode PERSIST_CANT_DELETE_INUSE_TEXTSEARCH_INDEX_AREA = new ExceptionCode("PERSIST_CANT_DELETE_INUSE_TEXTSEARCH_INDEX_AREA", 561, "Persistence: Cannot delete inuse textsearch index area.");
    /**
     * Its messages start with error id FNRCE0562.
     */
    public static final ExceptionCode PERSIST_CANT_DELETE_TEXTSEARCH_INDEX = new ExceptionCode("PERSIST_CANT_DELETE_TEXTSEARCH_INDEX", 562, "Persistence: Cannot delete textsearch index.");
    /**
     * Its messages start with error id FNRCE0563.
     */
    public static final ExceptionCode PERSIST_CANT_DELETE_VERITY_COLLECTION = new ExceptionCode("PERSIST_CANT_DELETE_VERITY_COLLECTION", 563, "Persistence: Cannot delete verity collection.");
    /**
     * Its messages start with error id FNRCE0564.
     */
    public static final ExceptionCode PERSIST_CANT_SAVE_TEXTSEARCH_INDEX = new ExceptionCode("PERSIST_CANT_SAVE_TEXTSEARCH_INDEX", 564, "Persistence: Cannot save textsearch index.");
    /**
     * Its messages start with error id FNRCE0565.
     */
    public static final ExceptionCode PERSIST_CANT_USE_ZERO_GUID = new ExceptionCode("PERSIST_CANT_USE_ZERO_GUID", 565, "Persistence: Cannot use zero GUID.");
    /**
     * Its messages start with error id FNRCE0566.
     */
    public static final ExceptionCode PERSIST_CBR_LOCALE_NOT_SET = new ExceptionCode("PERSIST_CBR_LOCALE_NOT_SET", 566, "Persistence: Content-based retrieval locale not set.");
    /**
     * Its messages start with error id FNRCE0567.
     */
    public static final ExceptionCode PERSIST_COMPOUND_DOCUMENT_INTEGRITY = new ExceptionCode("PERSIST_COMPOUND_DOCUMENT_INTEGRITY", 567, "Persistence: Compound document integrity.");
    /**
     * Its messages start with error id FNRCE0568.
     */
    public static final ExceptionCode PERSIST_INVALID_AUDIT_FILTERING_FILTERED_PROPERTY = new ExceptionCode("PERSIST_INVALID_AUDIT_FILTERING_FILTERED_PROPERTY", 568, "Persistence: Invalid audit filtering filtered property.");
    /**
     * Its messages start with error id FNRCE0569.
     */
    public static final ExceptionCode PERSIST_INVALID_AUDIT_FILTERING_FILTER_EXPRESSION = new ExceptionCode("PERSIST_INVALID_AUDIT_FILTERING_FILTER_EXPRESSION", 569, "Persistence: Invalid audit filtering filter expression.");
    /**
     * Its messages start with error id FNRCE0570.
     */
    public static final ExceptionCode PERSIST_INVALID_DATABASE_CHARSET = new ExceptionCode("PERSIST_INVALID_DATABASE_CHARSET", 570, "Persistence: Invalid database charset.");
    /**
     * Its messages start with error id FNRCE0571.
     */
    public static final ExceptionCode PERSIST_INVALID_JOB_IDX_ID = new ExceptionCode("PERSIST_INVALID_JOB_IDX_ID", 571, "Persistence: Invalid job idx ID.");
    /**
     * Its messages start with error id FNRCE0572.
     */
    public static final ExceptionCode PERSIST_INVALID_PATH = new ExceptionCode("PERSIST_INVALID_PATH", 572, "Persistence: Invalid path.");
    /**
     * Its messages start with error id FNRCE0573.
     */
    public static final ExceptionCode PERSIST_INVALID_POSTCONDITION = new ExceptionCode("PERSIST_INVALID_POSTCONDITION", 573, "Persistence: Invalid postcondition.");
    /**
     * Its messages start with error id FNRCE0574.
     */
    public static final ExceptionCode PERSIST_INVALID_PRECONDITION = new ExceptionCode("PERSIST_INVALID_PRECONDITION", 574, "Persistence: Invalid precondition.");
    /**
     * Its messages start with error id FNRCE0575.
     */
    public static final ExceptionCode PERSIST_INVALID_SUBSCRIPTION_TARGET = new ExceptionCode("PERSIST_INVALID_SUBSCRIPTION_TARGET", 575, "Persistence: Invalid subscription target.");
    /**
     * Its messages start with error id FNRCE0576.
     */
    public static final ExceptionCode PERSIST_INVALID_TEMP_DIRECTORY_PATH = new ExceptionCode("PERSIST_INVALID_TEMP_DIRECTORY_PATH", 576, "Persistence: Invalid temporary directory path.");
    /**
     * Its messages start with error id FNRCE0577.
     */
    public static final ExceptionCode PERSIST_NOT_ALLOWED_CBR_ENABLE_CLASS_INDEX_REQUEST = new ExceptionCode("PERSIST_NOT_ALLOWED_CBR_ENABLE_CLASS_INDEX_REQUEST", 577, "Persistence: Not allowed content-based retrieval enable class index request.");
    /**
     * Its messages start with error id FNRCE0578.
     */
    public static final ExceptionCode PERSIST_NOT_ALLOWED_INDEX_REQUEST_OPERATION_CHANGE = new ExceptionCode("PERSIST_NOT_ALLOWED_INDEX_REQUEST_OPERATION_CHANGE", 578, "Persistence: Not allowed index request operation change.");
    /**
     * Its messages start with error id FNRCE0579.
     */
    public static final ExceptionCode PERSIST_NO_COLUMN = new ExceptionCode("PERSIST_NO_COLUMN", 579, "Persistence: No column.");
    /**
     * Its messages start with error id FNRCE0580.
     */
    public static final ExceptionCode PERSIST_OBJSTR_DATABASE_TABLES_EXIST = new ExceptionCode("PERSIST_OBJSTR_DATABASE_TABLES_EXIST", 580, "Persistence: Object string database tables exist.");
    /**
     * Its messages start with error id FNRCE0581.
     */
    public static final ExceptionCode PERSIST_RECOVERYITEM_NOT_SUPPORTED = new ExceptionCode("PERSIST_RECOVERYITEM_NOT_SUPPORTED", 581, "Persistence: Recoveryitem not supported.");
    /**
     * Its messages start with error id FNRCE0582.
     */
    public static final ExceptionCode PERSIST_RECOVERYITEM_OBJECT_SERIALIZATION_FAILED = new ExceptionCode("PERSIST_RECOVERYITEM_OBJECT_SERIALIZATION_FAILED", 582, "Persistence: Recoveryitem object serialization failed.");
    /**
     * Its messages start with error id FNRCE0583.
     */
    public static final ExceptionCode PERSIST_RETENTION_CLOCK_SKEW = new ExceptionCode("PERSIST_RETENTION_CLOCK_SKEW", 583, "Persistence: Retention clock skew.");
    /**
     * Its messages start with error id FNRCE0584.
     */
    public static final ExceptionCode PERSIST_RETENTION_CONSTRAINT_VIOLATED = new ExceptionCode("PERSIST_RETENTION_CONSTRAINT_VIOLATED", 584, "Persistence: Retention constraint violated.");
    /**
     * Its messages start with error id FNRCE0585.
     */
    public static final ExceptionCode PERSIST_RETENTION_DELETE_PREVENTED = new ExceptionCode("PERSIST_RETENTION_DELETE_PREVENTED", 585, "Persistence: Retention delete prevented.");
    /**
     * Its messages start with error id FNRCE0586.
     */
    public static final ExceptionCode PERSIST_RETENTION_NOT_SUPPORTED = new ExceptionCode("PERSIST_RETENTION_NOT_SUPPORTED", 586, "Persistence: Retention not supported.");
    /**
     * Its messages start with error id FNRCE0587.
     */
    public static final ExceptionCode PERSIST_RETENTION_PERIOD_PREVENTED = new ExceptionCode("PERSIST_RETENTION_PERIOD_PREVENTED", 587, "Persistence: Retention period prevented.");
    /**
     * Its messages start with error id FNRCE0588.
     */
    public static final ExceptionCode PERSIST_TASK_RELATIONSHIP_INTEGRITY = new ExceptionCode("PERSIST_TASK_RELATIONSHIP_INTEGRITY", 588, "Persistence: Task relationship integrity.");
    /**
     * Its messages start with error id FNRCE0589.
     */
    public static final ExceptionCode PERSIST_TS_CANT_CHANGE_INDEXING_LANGUAGE = new ExceptionCode("PERSIST_TS_CANT_CHANGE_INDEXING_LANGUAGE", 589, "Persistence: Text search cannot change indexing language.");
    /**
     * Its messages start with error id FNRCE0590.
     */
    public static final ExceptionCode PERSIST_TS_INVALID_INDEXING_LANGUAGE = new ExceptionCode("PERSIST_TS_INVALID_INDEXING_LANGUAGE", 590, "Persistence: Text search invalid indexing language.");
    /**
     * Its messages start with error id FNRCE0591.
     */
    public static final ExceptionCode PERSIST_TS_INVALID_MAX_INDEXES_CHANGE = new ExceptionCode("PERSIST_TS_INVALID_MAX_INDEXES_CHANGE", 591, "Persistence: Text search invalid maximum indexes change.");
    /**
     * Its messages start with error id FNRCE0592.
     */
    public static final ExceptionCode PERSIST_TS_INVALID_ROOT_DIRECTORY_PATH = new ExceptionCode("PERSIST_TS_INVALID_ROOT_DIRECTORY_PATH", 592, "Persistence: Text search invalid root directory path.");
    /**
     * Its messages start with error id FNRCE0593.
     */
    public static final ExceptionCode PERSIST_TS_ROOT_DIRECTORY_PATH_NOT_SET = new ExceptionCode("PERSIST_TS_ROOT_DIRECTORY_PATH_NOT_SET", 593, "Persistence: Text search root directory path not set.");
    /**
     * Its messages start with error id FNRCE0594.
     */
    public static final ExceptionCode PERSIST_UNSUPPORTED_DATABASE = new ExceptionCode("PERSIST_UNSUPPORTED_DATABASE", 594, "Persistence: Unsupported database.");
    /**
     * Its messages start with error id FNRCE0595.
     */
    public static final ExceptionCode PERSIST_UNSUPPORTED_FEDERATED_OP = new ExceptionCode("PERSIST_UNSUPPORTED_FEDERATED_OP", 595, "Persistence: Unsupported federated operation.");
    /**
     * Its messages start with error id FNRCE0596.
     */
    public static final ExceptionCode PERSIST_VERITY_MASTER_ADMIN_PORT_INCONSISTENT = new ExceptionCode("PERSIST_VERITY_MASTER_ADMIN_PORT_INCONSISTENT", 596, "Persistence: Verity master admin port inconsistent.");
    /**
     * First publishing code; its messages start with error id FNRCE0597.
     */
    public static final ExceptionCode PUBLISH_BAD_PUBLISH_REQUEST = new ExceptionCode("PUBLISH_BAD_PUBLISH_REQUEST", 597, "Publishing: Bad publish request.");
    /**
     * Its messages start with error id FNRCE0598.
     */
    public static final ExceptionCode PUBLISH_BAD_PUBLISH_TEMPLATE = new ExceptionCode("PUBLISH_BAD_PUBLISH_TEMPLATE", 598, "Publishing: Bad publish template.");
    /**
     * Its messages start with error id FNRCE0599.
     */
    public static final ExceptionCode PUBLISH_CONTENT_ELEMENT_NOT_FOUND = new ExceptionCode("PUBLISH_CONTENT_ELEMENT_NOT_FOUND", 599, "Publishing: Content element not found.");
    /**
     * Its messages start with error id FNRCE0600.
     */
    public static final ExceptionCode PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED = new ExceptionCode("PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED", 600, "Publishing: Content reference not supported.");
    /**
     * Its messages start with error id FNRCE0601.
     */
    public static final ExceptionCode PUBLISH_DITA_INVALID_DITAOT = new ExceptionCode("PUBLISH_DITA_INVALID_DITAOT", 601, "Publishing: DITA invalid DITA-OT.");
    /**
     * Its messages start with error id FNRCE0602.
     */
    public static final ExceptionCode PUBLISH_DITA_INVALID_DITAOT_LIB = new ExceptionCode("PUBLISH_DITA_INVALID_DITAOT_LIB", 602, "Publishing: DITA invalid DITA-OT lib.");
    /**
     * Its messages start with error id FNRCE0603.
     */
    public static final ExceptionCode PUBLISH_DITA_INVALID_DITAVAL = new ExceptionCode("PUBLISH_DITA_INVALID_DITAVAL", 603, "Publishing: DITA invalid DITAVAL.");
    /**
     * Its messages start with error id FNRCE0604.
     */
    public static final ExceptionCode PUBLISH_DITA_INVALID_WORKSPACE_FOLDER = new ExceptionCode("PUBLISH_DITA_INVALID_WORKSPACE_FOLDER", 604, "Publishing: DITA invalid workspace folder.");
    /**
     * Its messages start with error id FNRCE0605.
     */
    public static final ExceptionCode PUBLISH_DITA_JAVA_HOME_UNDEFINED = new ExceptionCode("PUBLISH_DITA_JAVA_HOME_UNDEFINED", 605, "Publishing: DITA java home undefined.");
    /**
     * Its messages start with error id FNRCE0606.
     */
    public static final ExceptionCode PUBLISH_DITA_PUBLICATION_NOT_FOUND = new ExceptionCode("PUBLISH_DITA_PUBLICATION_NOT_FOUND", 606, "Publishing: DITA publication not found.");
    /**
     * Its messages start with error id FNRCE0607.
     */
    public static final ExceptionCode PUBLISH_DITA_RENDER_FAILED = new ExceptionCode("PUBLISH_DITA_RENDER_FAILED", 607, "Publishing: DITA render failed.");
    /**
     * Its messages start with error id FNRCE0608.
     */
    public static final ExceptionCode PUBLISH_DITA_UNABLE_TO_CREATE = new ExceptionCode("PUBLISH_DITA_UNABLE_TO_CREATE", 608, "Publishing: DITA unable to create.");
    /**
     * Its messages start with error id FNRCE0609.
     */
    public static final ExceptionCode PUBLISH_DITA_UNABLE_TO_DELETE = new ExceptionCode("PUBLISH_DITA_UNABLE_TO_DELETE", 609, "Publishing: DITA unable to delete.");
    /**
     * Its messages start with error id FNRCE0610.
     */
    public static final ExceptionCode PUBLISH_HANDLER_THREW = new ExceptionCode("PUBLISH_HANDLER_THREW", 610, "Publishing: Handler threw.");
    /**
     * Its messages start with error id FNRCE0611.
     */
    public static final ExceptionCode PUBLISH_NO_HANDLER = new ExceptionCode("PUBLISH_NO_HANDLER", 611, "Publishing: No handler.");
    /**
     * Its messages start with error id FNRCE0612.
     */
    public static final ExceptionCode PUBLISH_READING_PR_PUBLISHINGSTATUS_THREW = new ExceptionCode("PUBLISH_READING_PR_PUBLISHINGSTATUS_THREW", 612, "Publishing: Reading publish request publishingstatus threw.");
    /**
     * Its messages start with error id FNRCE0613.
     */
    public static final ExceptionCode PUBLISH_READING_REC_THREW = new ExceptionCode("PUBLISH_READING_REC_THREW", 613, "Publishing: Reading record threw.");
    /**
     * First retrieval code; its messages start with error id FNRCE0614.
     */
    public static final ExceptionCode RETRIEVE_ALL_PROPS_FROM_SAME_CLASS = new ExceptionCode("RETRIEVE_ALL_PROPS_FROM_SAME_CLASS", 614, "Retrieval: All properties from same class.");
    /**
     * Its messages start with error id FNRCE0615.
     */
    public static final ExceptionCode RETRIEVE_AMBIGUOUS_PROPERTY = new ExceptionCode("RETRIEVE_AMBIGUOUS_PROPERTY", 615, "Retrieval: Ambiguous property.");
    /**
     * Its messages start with error id FNRCE0616.
     */
    public static final ExceptionCode RETRIEVE_BAD_APPEND_ACTIVE_CLAUSE = new ExceptionCode("RETRIEVE_BAD_APPEND_ACTIVE_CLAUSE", 616, "Retrieval: Bad append active clause.");
    /**
     * Its messages start with error id FNRCE0617.
     */
    public static final ExceptionCode RETRIEVE_BAD_CONTINUATION_STRING = new ExceptionCode("RETRIEVE_BAD_CONTINUATION_STRING", 617, "Retrieval: Bad continuation string.");
    /**
     * Its messages start with error id FNRCE0618.
     */
    public static final ExceptionCode RETRIEVE_BAD_GET_OBJECT_PARAMETERS = new ExceptionCode("RETRIEVE_BAD_GET_OBJECT_PARAMETERS", 618, "Retrieval: Bad get object parameters.");
    /**
     * Its messages start with error id FNRCE0619.
     */
    public static final ExceptionCode RETRIEVE_BAD_GLOBAL_IDENTITY = new ExceptionCode("RETRIEVE_BAD_GLOBAL_IDENTITY", 619, "Retrieval: Bad global identity.");
    /**
     * Its messages start with error id FNRCE0620.
     */
    public static final ExceptionCode RETRIEVE_BAD_MULTI_SELECT_DISTINCT = new ExceptionCode("RETRIEVE_BAD_MULTI_SELECT_DISTINCT", 620, "Retrieval: Bad multi select distinct.");
    /**
     * Its messages start with error id FNRCE0621.
     */
    public static final ExceptionCode RETRIEVE_BAD_NAME_PROPERTY = new ExceptionCode("RETRIEVE_BAD_NAME_PROPERTY", 621, "Retrieval: Bad name property.");
    /**
     * Its messages start with error id FNRCE0622.
     */
    public static final ExceptionCode RETRIEVE_BAD_OBJECT_ADDRESS = new ExceptionCode("RETRIEVE_BAD_OBJECT_ADDRESS", 622, "Retrieval: Bad object address.");
    /**
     * Its messages start with error id FNRCE0623.
     */
    public static final ExceptionCode RETRIEVE_BAD_ORDERBY_DATATYPE = new ExceptionCode("RETRIEVE_BAD_ORDERBY_DATATYPE", 623, "Retrieval: Bad orderby datatype.");
    /**
     * Its messages start with error id FNRCE0624.
     */
    public static final ExceptionCode RETRIEVE_BAD_PROPERTY_FILTER_TYPE = new ExceptionCode("RETRIEVE_BAD_PROPERTY_FILTER_TYPE", 624, "Retrieval: Bad property filter type.");
    /**
     * Its messages start with error id FNRCE0625.
     */
    public static final ExceptionCode RETRIEVE_BAD_REPOSITORY_SEARCH = new ExceptionCode("RETRIEVE_BAD_REPOSITORY_SEARCH", 625, "Retrieval: Bad repository search.");
    /**
     * Its messages start with error id FNRCE0626.
     */
    public static final ExceptionCode RETRIEVE_CANT_COMPARE_TYPES = new ExceptionCode("RETRIEVE_CANT_COMPARE_TYPES", 626, "Retrieval: Cannot compare types.");
    /**
     * Its messages start with error id FNRCE0627.
     */
    public static final ExceptionCode RETRIEVE_CANT_CREATE_RETRIEVER = new ExceptionCode("RETRIEVE_CANT_CREATE_RETRIEVER", 627, "Retrieval: Cannot create retriever.");
    /**
     * Its messages start with error id FNRCE0628.
     */
    public static final ExceptionCode RETRIEVE_CANT_CREATE_SEARCH_TEMP_DIR = new ExceptionCode("RETRIEVE_CANT_CREATE_SEARCH_TEMP_DIR", 628, "Retrieval: Cannot create search temporary directory.");
    /**
     * Its messages start with error id FNRCE0629.
     */
    public static final ExceptionCode RETRIEVE_CANT_GET_LOCAL_HOST = new ExceptionCode("RETRIEVE_CANT_GET_LOCAL_HOST", 629, "Retrieval: Cannot get local host.");
    /**
     * Its messages start with error id FNRCE0630.
     */
    public static final ExceptionCode RETRIEVE_CANT_MODIFY_ROOT_FOLDER = new ExceptionCode("RETRIEVE_CANT_MODIFY_ROOT_FOLDER", 630, "Retrieval: Cannot modify root folder.");
    /**
     * Its messages start with error id FNRCE0631.
     */
    public static final ExceptionCode RETRIEVE_CANT_OPEN_COLLECTION = new ExceptionCode("RETRIEVE_CANT_OPEN_COLLECTION", 631, "Retrieval: Cannot open collection.");
    /**
     * Its messages start with error id FNRCE0632.
     */
    public static final ExceptionCode RETRIEVE_CANT_SELECT_DISTINCT_PROP_WITH_NO_COLUMN = new ExceptionCode("RETRIEVE_CANT_SELECT_DISTINCT_PROP_WITH_NO_COLUMN", 632, "Retrieval: Cannot select distinct property with no column.");
    /**
     * Its messages start with error id FNRCE0633.
     */
    public static final ExceptionCode RETRIEVE_CANT_SELECT_DISTINCT_RANK_WITH_OVERRIDE_REQUIRED = new ExceptionCode("RETRIEVE_CANT_SELECT_DISTINCT_RANK_WITH_OVERRIDE_REQUIRED", 633, "Retrieval: Cannot select distinct rank with override required.");
    /**
     * Its messages start with error id FNRCE0634.
     */
    public static final ExceptionCode RETRIEVE_CANT_SELECT_WITH_DISTINCT = new ExceptionCode("RETRIEVE_CANT_SELECT_WITH_DISTINCT", 634, "Retrieval: Cannot select with distinct.");
    /**
     * Its messages start with error id FNRCE0635.
     */
    public static final ExceptionCode RETRIEVE_CONTENT_JOIN_INVALID = new ExceptionCode("RETRIEVE_CONTENT_JOIN_INVALID", 635, "Retrieval: Content join invalid.");
    /**
     * Its messages start with error id FNRCE0636.
     */
    public static final ExceptionCode RETRIEVE_CONTENT_SEARCH_AND = new ExceptionCode("RETRIEVE_CONTENT_SEARCH_AND", 636, "Retrieval: Content search and.");
    /**
     * Its messages start with error id FNRCE0637.
     */
    public static final ExceptionCode RETRIEVE_CONTENT_SEARCH_FAILED = new ExceptionCode("RETRIEVE_CONTENT_SEARCH_FAILED", 637, "Retrieval: Content search failed.");
    /**
     * Its messages start with error id FNRCE0638.
     */
    public static final ExceptionCode RETRIEVE_CONTENT_SEARCH_OR = new ExceptionCode("RETRIEVE_CONTENT_SEARCH_OR", 638, "Retrieval: Content search or.");
    /**
     * Its messages start with error id FNRCE0639.
     */
    public static final ExceptionCode RETRIEVE_DBCONTEXT_NULL = new ExceptionCode("RETRIEVE_DBCONTEXT_NULL", 639, "Retrieval: Dbcontext null.");
    /**
     * Its messages start with error id FNRCE0640.
     */
    public static final ExceptionCode RETRIEVE_EXCEEDED_BLOB_BUFFER = new ExceptionCode("RETRIEVE_EXCEEDED_BLOB_BUFFER", 640, "Retrieval: Exceeded BLOB buffer.");
    /**
     * Its messages start with error id FNRCE0641.
     */
    public static final ExceptionCode RETRIEVE_EXPECTED_ID = new ExceptionCode("RETRIEVE_EXPECTED_ID", 641, "Retrieval: Expected ID.");
    /**
     * Its messages start with error id FNRCE0642.
     */
    public static final ExceptionCode RETRIEVE_INVALID_CLASSID_FOR_PROP = new ExceptionCode("RETRIEVE_INVALID_CLASSID_FOR_PROP", 642, "Retrieval: Invalid class ID for property.");
    /**
     * Its messages start with error id FNRCE0643.
     */
    public static final ExceptionCode RETRIEVE_INVALID_DEPENDENT_FETCH = new ExceptionCode("RETRIEVE_INVALID_DEPENDENT_FETCH", 643, "Retrieval: Invalid dependent fetch.");
    /**
     * Its messages start with error id FNRCE0644.
     */
    public static final ExceptionCode RETRIEVE_INVALID_LIST_DATATYPE = new ExceptionCode("RETRIEVE_INVALID_LIST_DATATYPE", 644, "Retrieval: Invalid list datatype.");
    /**
     * Its messages start with error id FNRCE0645.
     */
    public static final ExceptionCode RETRIEVE_INVALID_OPERATOR_FOR_CONTAINS = new ExceptionCode("RETRIEVE_INVALID_OPERATOR_FOR_CONTAINS", 645, "Retrieval: Invalid operator for contains.");
    /**
     * Its messages start with error id FNRCE0646.
     */
    public static final ExceptionCode RETRIEVE_INVALID_PROPERTY_VALUE = new ExceptionCode("RETRIEVE_INVALID_PROPERTY_VALUE", 646, "Retrieval: Invalid property value.");
    /**
     * Its messages start with error id FNRCE0647.
     */
    public static final ExceptionCode RETRIEVE_INVALID_REFLECTIVE_PROP = new ExceptionCode("RETRIEVE_INVALID_REFLECTIVE_PROP", 647, "Retrieval: Invalid reflective property.");
    /**
     * Its messages start with error id FNRCE0648.
     */
    public static final ExceptionCode RETRIEVE_ITEM_INDEX_NEGATIVE = new ExceptionCode("RETRIEVE_ITEM_INDEX_NEGATIVE", 648, "Retrieval: Item index negative.");
    /**
     * Its messages start with error id FNRCE0649.
     */
    public static final ExceptionCode RETRIEVE_MISSING_CONTENTSEARCH_JOIN = new ExceptionCode("RETRIEVE_MISSING_CONTENTSEARCH_JOIN", 649, "Retrieval: Missing contentsearch join.");
    /**
     * Its messages start with error id FNRCE0650.
     */
    public static final ExceptionCode RETRIEVE_MORE_THAN_ONE_CONTENT_TABLE = new ExceptionCode("RETRIEVE_MORE_THAN_ONE_CONTENT_TABLE", 650, "Retrieval: More than one content table.");
    /**
     * Its messages start with error id FNRCE0651.
     */
    public static final ExceptionCode RETRIEVE_MULTIPLE_COLUMN_NAMES = new ExceptionCode("RETRIEVE_MULTIPLE_COLUMN_NAMES", 651, "Retrieval: Multiple column names.");
    /**
     * Its messages start with error id FNRCE0652.
     */
    public static final ExceptionCode RETRIEVE_MULTIPLE_CONTAINSORFREETEXT = new ExceptionCode("RETRIEVE_MULTIPLE_CONTAINSORFREETEXT", 652, "Retrieval: Multiple containsorfreetext.");
    /**
     * Its messages start with error id FNRCE0653.
     */
    public static final ExceptionCode RETRIEVE_MULTIPLE_DATATYPES = new ExceptionCode("RETRIEVE_MULTIPLE_DATATYPES", 653, "Retrieval: Multiple datatypes.");
    /**
     * Its messages start with error id FNRCE0654.
     */
    public static final ExceptionCode RETRIEVE_MULTIPLE_ON_CONTENT = new ExceptionCode("RETRIEVE_MULTIPLE_ON_CONTENT", 654, "Retrieval: Multiple on content.");
    /**
     * Its messages start with error id FNRCE0655.
     */
    public static final ExceptionCode RETRIEVE_MULTI_OBJECT_STORE_IN_TRAN = new ExceptionCode("RETRIEVE_MULTI_OBJECT_STORE_IN_TRAN", 655, "Retrieval: Multi object store in transaction.");
    /**
     * Its messages start with error id FNRCE0656.
     */
    public static final ExceptionCode RETRIEVE_NEED_MULTIPLE_OBJECT_STORES = new ExceptionCode("RETRIEVE_NEED_MULTIPLE_OBJECT_STORES", 656, "Retrieval: Need multiple object stores.");
    /**
     * Its messages start with error id FNRCE0657.
     */
    public static final ExceptionCode RETRIEVE_NEED_SEARCH_SERVER = new ExceptionCode("RETRIEVE_NEED_SEARCH_SERVER", 657, "Retrieval: Need search server.");
    /**
     * Its messages start with error id FNRCE0658.
     */
    public static final ExceptionCode RETRIEVE_NOT_IMPLEMENTED = new ExceptionCode("RETRIEVE_NOT_IMPLEMENTED", 658, "Retrieval: Not implemented.");
    /**
     * Its messages start with error id FNRCE0659.
     */
    public static final ExceptionCode RETRIEVE_NOT_OBJECT = new ExceptionCode("RETRIEVE_NOT_OBJECT", 659, "Retrieval: Not object.");
    /**
     * Its messages start with error id FNRCE0660.
     */
    public static final ExceptionCode RETRIEVE_NO_DISTINCT_MERGE = new ExceptionCode("RETRIEVE_NO_DISTINCT_MERGE", 660, "Retrieval: No distinct merge.");
    /**
     * Its messages start with error id FNRCE0661.
     */
    public static final ExceptionCode RETRIEVE_NO_INDEX_AREA_FOR_COLLECTION = new ExceptionCode("RETRIEVE_NO_INDEX_AREA_FOR_COLLECTION", 661, "Retrieval: No index area for collection.");
    /**
     * Its messages start with error id FNRCE0662.
     */
    public static final ExceptionCode RETRIEVE_NO_ITEM_INDEX = new ExceptionCode("RETRIEVE_NO_ITEM_INDEX", 662, "Retrieval: No item index.");
    /**
     * Its messages start with error id FNRCE0663.
     */
    public static final ExceptionCode RETRIEVE_NO_REQUIRED_CLASS = new ExceptionCode("RETRIEVE_NO_REQUIRED_CLASS", 663, "Retrieval: No required class.");
    /**
     * Its messages start with error id FNRCE0664.
     */
    public static final ExceptionCode RETRIEVE_NO_ROOT_FOLDER = new ExceptionCode("RETRIEVE_NO_ROOT_FOLDER", 664, "Retrieval: No root folder.");
    /**
     * Its messages start with error id FNRCE0665.
     */
    public static final ExceptionCode RETRIEVE_NO_SELECTED_PROPERTY = new ExceptionCode("RETRIEVE_NO_SELECTED_PROPERTY", 665, "Retrieval: No selected property.");
    /**
     * Its messages start with error id FNRCE0666.
     */
    public static final ExceptionCode RETRIEVE_NO_VERITY_COLLECTION = new ExceptionCode("RETRIEVE_NO_VERITY_COLLECTION", 666, "Retrieval: No verity collection.");
    /**
     * Its messages start with error id FNRCE0667.
     */
    public static final ExceptionCode RETRIEVE_NULL_CONTENTSEARCH_JOIN = new ExceptionCode("RETRIEVE_NULL_CONTENTSEARCH_JOIN", 667, "Retrieval: Null contentsearch join.");
    /**
     * Its messages start with error id FNRCE0668.
     */
    public static final ExceptionCode RETRIEVE_NULL_ENUM_COLUMN = new ExceptionCode("RETRIEVE_NULL_ENUM_COLUMN", 668, "Retrieval: Null enum column.");
    /**
     * Its messages start with error id FNRCE0669.
     */
    public static final ExceptionCode RETRIEVE_NULL_TABLE_LIST = new ExceptionCode("RETRIEVE_NULL_TABLE_LIST", 669, "Retrieval: Null table list.");
    /**
     * Its messages start with error id FNRCE0670.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_MERGED_SCOPE_RANK_ORDER = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_MERGED_SCOPE_RANK_ORDER", 670, "Retrieval: Optimized search invalid merged scope rank order.");
    /**
     * Its messages start with error id FNRCE0671.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_MULTIPLE_JOIN = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_MULTIPLE_JOIN", 671, "Retrieval: Optimized search invalid multiple join.");
    /**
     * Its messages start with error id FNRCE0672.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_OUTER_JOIN = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_OUTER_JOIN", 672, "Retrieval: Optimized search invalid outer join.");
    /**
     * Its messages start with error id FNRCE0673.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_PROPERTY_CONDITIONS = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_PROPERTY_CONDITIONS", 673, "Retrieval: Optimized search invalid property conditions.");
    /**
     * Its messages start with error id FNRCE0674.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_RANK_ORDER = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_RANK_ORDER", 674, "Retrieval: Optimized search invalid rank order.");
    /**
     * Its messages start with error id FNRCE0675.
     */
    public static final ExceptionCode RETRIEVE_OPTIMIZED_SEARCH_INVALID_SELECT_DISTINCT = new ExceptionCode("RETRIEVE_OPTIMIZED_SEARCH_INVALID_SELECT_DISTINCT", 675, "Retrieval: Optimized search invalid select distinct.");
    /**
     * Its messages start with error id FNRCE0676.
     */
    public static final ExceptionCode RETRIEVE_ORDER_BY_NOT_SELECTED = new ExceptionCode("RETRIEVE_ORDER_BY_NOT_SELECTED", 676, "Retrieval: Order by not selected.");
    /**
     * Its messages start with error id FNRCE0677.
     */
    public static final ExceptionCode RETRIEVE_ORDER_CLAUSE_PARSE_FAILURE = new ExceptionCode("RETRIEVE_ORDER_CLAUSE_PARSE_FAILURE", 677, "Retrieval: Order clause parse failure.");
    /**
     * Its messages start with error id FNRCE0678.
     */
    public static final ExceptionCode RETRIEVE_PARSE_BAD_CARDINALITY = new ExceptionCode("RETRIEVE_PARSE_BAD_CARDINALITY", 678, "Retrieval: Parse bad cardinality.");
    /**
     * Its messages start with error id FNRCE0679.
     */
    public static final ExceptionCode RETRIEVE_PARSE_BAD_CHILD_COUNT = new ExceptionCode("RETRIEVE_PARSE_BAD_CHILD_COUNT", 679, "Retrieval: Parse bad child count.");
    /**
     * Its messages start with error id FNRCE0680.
     */
    public static final ExceptionCode RETRIEVE_PARSE_BAD_LONG_STRING = new ExceptionCode("RETRIEVE_PARSE_BAD_LONG_STRING", 680, "Retrieval: Parse bad long string.");
    /**
     * Its messages start with error id FNRCE0681.
     */
    public static final ExceptionCode RETRIEVE_PARSE_BAD_ROOT_CHILD = new ExceptionCode("RETRIEVE_PARSE_BAD_ROOT_CHILD", 681, "Retrieval: Parse bad root child.");
    /**
     * Its messages start with error id FNRCE0682.
     */
    public static final ExceptionCode RETRIEVE_PARSE_CANT_COMPARE_CONSTANTS = new ExceptionCode("RETRIEVE_PARSE_CANT_COMPARE_CONSTANTS", 682, "Retrieval: Parse cannot compare constants.");
    /**
     * Its messages start with error id FNRCE0683.
     */
    public static final ExceptionCode RETRIEVE_PARSE_CONSTANT_NOT_ALLOWED = new ExceptionCode("RETRIEVE_PARSE_CONSTANT_NOT_ALLOWED", 683, "Retrieval: Parse constant not allowed.");
    /**
     * Its messages start with error id FNRCE0684.
     */
    public static final ExceptionCode RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED = new ExceptionCode("RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED", 684, "Retrieval: Parse expression not allowed.");
    /**
     * Its messages start with error id FNRCE0685.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_ACCESSGRANTED = new ExceptionCode("RETRIEVE_PARSE_INVALID_ACCESSGRANTED", 685, "Retrieval: Parse invalid accessgranted.");
    /**
     * Its messages start with error id FNRCE0686.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_CBR_SUBQUERY = new ExceptionCode("RETRIEVE_PARSE_INVALID_CBR_SUBQUERY", 686, "Retrieval: Parse invalid content-based retrieval subquery.");
    /**
     * Its messages start with error id FNRCE0687.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_FOLDER_SYNTAX = new ExceptionCode("RETRIEVE_PARSE_INVALID_FOLDER_SYNTAX", 687, "Retrieval: Parse invalid folder syntax.");
    /**
     * Its messages start with error id FNRCE0688.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_FREETEXT_PROPERTY = new ExceptionCode("RETRIEVE_PARSE_INVALID_FREETEXT_PROPERTY", 688, "Retrieval: Parse invalid freetext property.");
    /**
     * Its messages start with error id FNRCE0689.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_NODE_TYPE = new ExceptionCode("RETRIEVE_PARSE_INVALID_NODE_TYPE", 689, "Retrieval: Parse invalid node type.");
    /**
     * Its messages start with error id FNRCE0690.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_OBJECT_FUNCTION = new ExceptionCode("RETRIEVE_PARSE_INVALID_OBJECT_FUNCTION", 690, "Retrieval: Parse invalid object function.");
    /**
     * Its messages start with error id FNRCE0691.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_QUERY_PROPERTY = new ExceptionCode("RETRIEVE_PARSE_INVALID_QUERY_PROPERTY", 691, "Retrieval: Parse invalid query property.");
    /**
     * Its messages start with error id FNRCE0692.
     */
    public static final ExceptionCode RETRIEVE_PARSE_INVALID_RHS_FOLDER_OPERAND = new ExceptionCode("RETRIEVE_PARSE_INVALID_RHS_FOLDER_OPERAND", 692, "Retrieval: Parse invalid right-hand side folder operand.");
    /**
     * Its messages start with error id FNRCE0693.
     */
    public static final ExceptionCode RETRIEVE_PARSE_NO_COLUMN_DEFINED = new ExceptionCode("RETRIEVE_PARSE_NO_COLUMN_DEFINED", 693, "Retrieval: Parse no column defined.");
    /**
     * Its messages start with error id FNRCE0694.
     */
    public static final ExceptionCode RETRIEVE_PARSE_NO_FROM_CLAUSE = new ExceptionCode("RETRIEVE_PARSE_NO_FROM_CLAUSE", 694, "Retrieval: Parse no from clause.");
    /**
     * Its messages start with error id FNRCE0695.
     */
    public static final ExceptionCode RETRIEVE_PARSE_PROPERTY_NOT_ALLOWED = new ExceptionCode("RETRIEVE_PARSE_PROPERTY_NOT_ALLOWED", 695, "Retrieval: Parse property not allowed.");
    /**
     * Its messages start with error id FNRCE0696.
     */
    public static final ExceptionCode RETRIEVE_PARSE_UNEXPECTED_NODE = new ExceptionCode("RETRIEVE_PARSE_UNEXPECTED_NODE", 696, "Retrieval: Parse unexpected node.");
    /**
     * Its messages start with error id FNRCE0697.
     */
    public static final ExceptionCode RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE = new ExceptionCode("RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE", 697, "Retrieval: Parse unexpected operator datatype.");
    /**
     * Its messages start with error id FNRCE0698.
     */
    public static final ExceptionCode RETRIEVE_PATH_SLASH = new ExceptionCode("RETRIEVE_PATH_SLASH", 698, "Retrieval: Path slash.");
    /**
     * Its messages start with error id FNRCE0699.
     */
    public static final ExceptionCode RETRIEVE_PROPERTY_NOT_DEFINED = new ExceptionCode("RETRIEVE_PROPERTY_NOT_DEFINED", 699, "Retrieval: Property not defined.");
    /**
     * Its messages start with error id FNRCE0700.
     */
    public static final ExceptionCode RETRIEVE_PROPERTY_NOT_ORDERABLE = new ExceptionCode("RETRIEVE_PROPERTY_NOT_ORDERABLE", 700, "Retrieval: Property not orderable.");
    /**
     * Its messages start with error id FNRCE0701.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_ADD_ITEM_VALUES_NOT_SET = new ExceptionCode("RETRIEVE_SEARCH_ADD_ITEM_VALUES_NOT_SET", 701, "Retrieval: Search add item values not set.");
    /**
     * Its messages start with error id FNRCE0702.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM = new ExceptionCode("RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM", 702, "Retrieval: Search cannot modify nonexistent item.");
    /**
     * Its messages start with error id FNRCE0703.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_CLAUSE_NOT_FOUND = new ExceptionCode("RETRIEVE_SEARCH_CLAUSE_NOT_FOUND", 703, "Retrieval: Search clause not found.");
    /**
     * Its messages start with error id FNRCE0704.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT = new ExceptionCode("RETRIEVE_SEARCH_EXCLUDE_TARGET_NOT_PRESENT", 704, "Retrieval: Search exclude target not present.");
    /**
     * Its messages start with error id FNRCE0705.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_ATTRIBUTE = new ExceptionCode("RETRIEVE_SEARCH_INVALID_ATTRIBUTE", 705, "Retrieval: Search invalid attribute.");
    /**
     * Its messages start with error id FNRCE0706.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_GROUPING = new ExceptionCode("RETRIEVE_SEARCH_INVALID_GROUPING", 706, "Retrieval: Search invalid grouping.");
    /**
     * Its messages start with error id FNRCE0707.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_MIMETYPE = new ExceptionCode("RETRIEVE_SEARCH_INVALID_MIMETYPE", 707, "Retrieval: Search invalid mimetype.");
    /**
     * Its messages start with error id FNRCE0708.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_PARAMETER_QUERY_FROM_CLASS = new ExceptionCode("RETRIEVE_SEARCH_INVALID_PARAMETER_QUERY_FROM_CLASS", 708, "Retrieval: Search invalid parameter query from class.");
    /**
     * Its messages start with error id FNRCE0709.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_VERSION = new ExceptionCode("RETRIEVE_SEARCH_INVALID_VERSION", 709, "Retrieval: Search invalid version.");
    /**
     * Its messages start with error id FNRCE0710.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_XML = new ExceptionCode("RETRIEVE_SEARCH_INVALID_XML", 710, "Retrieval: Search invalid XML.");
    /**
     * Its messages start with error id FNRCE0711.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_INVALID_XML_QUERY_FROM_CLASS = new ExceptionCode("RETRIEVE_SEARCH_INVALID_XML_QUERY_FROM_CLASS", 711, "Retrieval: Search invalid XML query from class.");
    /**
     * Its messages start with error id FNRCE0712.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT = new ExceptionCode("RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT", 712, "Retrieval: Search required merge data not present.");
    /**
     * Its messages start with error id FNRCE0713.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE", 713, "Retrieval: Search XML invalid attribute value.");
    /**
     * Its messages start with error id FNRCE0714.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT", 714, "Retrieval: Search XML invalid child node count.");
    /**
     * Its messages start with error id FNRCE0715.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT", 715, "Retrieval: Search XML invalid content item count.");
    /**
     * Its messages start with error id FNRCE0716.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_FUZZY_MODIFIER = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_FUZZY_MODIFIER", 716, "Retrieval: Search XML invalid fuzzy modifier.");
    /**
     * Its messages start with error id FNRCE0717.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_GROUPACTION_ATTRIBUTE = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_GROUPACTION_ATTRIBUTE", 717, "Retrieval: Search XML invalid groupaction attribute.");
    /**
     * Its messages start with error id FNRCE0718.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_PROXIMITY_MODIFIER = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_PROXIMITY_MODIFIER", 718, "Retrieval: Search XML invalid proximity modifier.");
    /**
     * Its messages start with error id FNRCE0719.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM", 719, "Retrieval: Search XML invalid reset of content item.");
    /**
     * Its messages start with error id FNRCE0720.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_RETRIEVE_OF_CONTENT_ITEM = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_RETRIEVE_OF_CONTENT_ITEM", 720, "Retrieval: Search XML invalid retrieve of content item.");
    /**
     * Its messages start with error id FNRCE0721.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_INVALID_WORKVARIATION_ATTRIBUTE = new ExceptionCode("RETRIEVE_SEARCH_XML_INVALID_WORKVARIATION_ATTRIBUTE", 721, "Retrieval: Search XML invalid workvariation attribute.");
    /**
     * Its messages start with error id FNRCE0722.
     */
    public static final ExceptionCode RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT = new ExceptionCode("RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT", 722, "Retrieval: Search XML required element or attribute not present.");
    /**
     * Its messages start with error id FNRCE0723.
     */
    public static final ExceptionCode RETRIEVE_UNEXPECTED_PROP_CONSTRAINT = new ExceptionCode("RETRIEVE_UNEXPECTED_PROP_CONSTRAINT", 723, "Retrieval: Unexpected property constraint.");
    /**
     * Its messages start with error id FNRCE0724.
     */
    public static final ExceptionCode RETRIEVE_UNRECOGNIZED_QUERY_DATE = new ExceptionCode("RETRIEVE_UNRECOGNIZED_QUERY_DATE", 724, "Retrieval: Unrecognized query date.");
    /**
     * Its messages start with error id FNRCE0725.
     */
    public static final ExceptionCode RETRIEVE_UNSELECT_ORDER_BY = new ExceptionCode("RETRIEVE_UNSELECT_ORDER_BY", 725, "Retrieval: Unselect order by.");
    /**
     * Its messages start with error id FNRCE0726.
     */
    public static final ExceptionCode RETRIEVE_UNSUPPORTED_OBJECT_RETRIEVAL = new ExceptionCode("RETRIEVE_UNSUPPORTED_OBJECT_RETRIEVAL", 726, "Retrieval: Unsupported object retrieval.");
    /**
     * First script code; its messages start with error id FNRCE0727.
     */
    public static final ExceptionCode SCRIPT_ERROR = new ExceptionCode("SCRIPT_ERROR", 727, "Script: Error.");
    /**
     * Its messages start with error id FNRCE0728.
     */
    public static final ExceptionCode SCRIPT_NO_SUCH_METHOD = new ExceptionCode("SCRIPT_NO_SUCH_METHOD", 728, "Script: No such method.");
    /**
     * First security code; its messages start with error id FNRCE0729.
     */
    public static final ExceptionCode SECURITY_ANONYMOUS_DISALLOWED = new ExceptionCode("SECURITY_ANONYMOUS_DISALLOWED", 729, "Security: Anonymous disallowed.");
    /**
     * Its messages start with error id FNRCE0730.
     */
    public static final ExceptionCode SECURITY_EXCEPTION_READING_OBJECT = new ExceptionCode("SECURITY_EXCEPTION_READING_OBJECT", 730, "Security: Exception reading object.");
    /**
     * Its messages start with error id FNRCE0731.
     */
    public static final ExceptionCode SECURITY_EXCEPTION_WRITING_OBJECT = new ExceptionCode("SECURITY_EXCEPTION_WRITING_OBJECT", 731, "Security: Exception writing object.");
    /**
     * Its messages start with error id FNRCE0732.
     */
    public static final ExceptionCode SECURITY_INVALID_CONFIGURATION = new ExceptionCode("SECURITY_INVALID_CONFIGURATION", 732, "Security: Invalid configuration.");
    /**
     * Its messages start with error id FNRCE0733.
     */
    public static final ExceptionCode SECURITY_INVALID_CREDENTIALS = new ExceptionCode("SECURITY_INVALID_CREDENTIALS", 733, "Security: Invalid credentials.");
    /**
     * Its messages start with error id FNRCE0734.
     */
    public static final ExceptionCode SECURITY_INVALID_DN = new ExceptionCode("SECURITY_INVALID_DN", 734, "Security: Invalid DN.");
    /**
     * Its messages start with error id FNRCE0735.
     */
    public static final ExceptionCode SECURITY_INVALID_INHERITANCE = new ExceptionCode("SECURITY_INVALID_INHERITANCE", 735, "Security: Invalid inheritance.");
    /**
     * Its messages start with error id FNRCE0736.
     */
    public static final ExceptionCode SECURITY_INVALID_SECURITY_DESCRIPTOR = new ExceptionCode("SECURITY_INVALID_SECURITY_DESCRIPTOR", 736, "Security: Invalid security descriptor.");
    /**
     * Its messages start with error id FNRCE0737.
     */
    public static final ExceptionCode SECURITY_INVALID_SID_STRING = new ExceptionCode("SECURITY_INVALID_SID_STRING", 737, "Security: Invalid SID string.");
    /**
     * Its messages start with error id FNRCE0738.
     */
    public static final ExceptionCode SECURITY_LDAP_AUTHENTICATION_FAILED = new ExceptionCode("SECURITY_LDAP_AUTHENTICATION_FAILED", 738, "Security: LDAP authentication failed.");
    /**
     * Its messages start with error id FNRCE0739.
     */
    public static final ExceptionCode SECURITY_LDAP_PROVIDER_FAILED = new ExceptionCode("SECURITY_LDAP_PROVIDER_FAILED", 739, "Security: LDAP provider failed.");
    /**
     * Its messages start with error id FNRCE0740.
     */
    public static final ExceptionCode SECURITY_LDAP_UNSUPPORTED_OPERATION = new ExceptionCode("SECURITY_LDAP_UNSUPPORTED_OPERATION", 740, "Security: LDAP unsupported operation.");
    /**
     * Its messages start with error id FNRCE0741.
     */
    public static final ExceptionCode SECURITY_MISSING_DEFAULT_INSTANCE_SECURITY = new ExceptionCode("SECURITY_MISSING_DEFAULT_INSTANCE_SECURITY", 741, "Security: Missing default instance security.");
    /**
     * Its messages start with error id FNRCE0742.
     */
    public static final ExceptionCode SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE = new ExceptionCode("SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE", 742, "Security: Missing required LDAP attribute value.");
    /**
     * Its messages start with error id FNRCE0743.
     */
    public static final ExceptionCode SECURITY_MISSING_SECURITY_ID = new ExceptionCode("SECURITY_MISSING_SECURITY_ID", 743, "Security: Missing security ID.");
    /**
     * Its messages start with error id FNRCE0744.
     */
    public static final ExceptionCode SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED = new ExceptionCode("SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED", 744, "Security: SID attribute value sizelimit exceeded.");
    /**
     * Its messages start with error id FNRCE0745.
     */
    public static final ExceptionCode SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED = new ExceptionCode("SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED", 745, "Security: Sort type descending not supported.");
    /**
     * Its messages start with error id FNRCE0746.
     */
    public static final ExceptionCode SECURITY_TOO_MANY_MATCHES = new ExceptionCode("SECURITY_TOO_MANY_MATCHES", 746, "Security: Too many matches.");
    /**
     * Its messages start with error id FNRCE0747.
     */
    public static final ExceptionCode SECURITY_UNEXPECTED_ACE_TYPE = new ExceptionCode("SECURITY_UNEXPECTED_ACE_TYPE", 747, "Security: Unexpected ACE type.");
    /**
     * Its messages start with error id FNRCE0748.
     */
    public static final ExceptionCode SECURITY_UNEXPECTED_VERSION = new ExceptionCode("SECURITY_UNEXPECTED_VERSION", 748, "Security: Unexpected version.");
    /**
     * First transport code; its messages start with error id FNRCE0749.
     */
    public static final ExceptionCode TRANSPORT_CALL_CONTEXT_ALREADY_SETUP = new ExceptionCode("TRANSPORT_CALL_CONTEXT_ALREADY_SETUP", 749, "Transport: Call context already setup.");
    /**
     * Its messages start with error id FNRCE0750.
     */
    public static final ExceptionCode TRANSPORT_CALL_CONTEXT_NOT_SETUP = new ExceptionCode("TRANSPORT_CALL_CONTEXT_NOT_SETUP", 750, "Transport: Call context not setup.");
    /**
     * Its messages start with error id FNRCE0751.
     */
    public static final ExceptionCode TRANSPORT_EXPECTED_PROPERTY_RESPONSE = new ExceptionCode("TRANSPORT_EXPECTED_PROPERTY_RESPONSE", 751, "Transport: Expected property response.");
    /**
     * Its messages start with error id FNRCE0752.
     */
    public static final ExceptionCode TRANSPORT_FAILED_SERVER_CALL_CONTEXT_CREATE = new ExceptionCode("TRANSPORT_FAILED_SERVER_CALL_CONTEXT_CREATE", 752, "Transport: Failed server call context create.");
    /**
     * Its messages start with error id FNRCE0753.
     */
    public static final ExceptionCode TRANSPORT_INVALID_SEARCH_REQUEST = new ExceptionCode("TRANSPORT_INVALID_SEARCH_REQUEST", 753, "Transport: Invalid search request.");
    /**
     * Its messages start with error id FNRCE0754.
     */
    public static final ExceptionCode TRANSPORT_MUST_BE_SUBCLASS = new ExceptionCode("TRANSPORT_MUST_BE_SUBCLASS", 754, "Transport: Must be subclass.");
    /**
     * Its messages start with error id FNRCE0755.
     */
    public static final ExceptionCode TRANSPORT_NO_INITIAL_CONTEXT = new ExceptionCode("TRANSPORT_NO_INITIAL_CONTEXT", 755, "Transport: No initial context.");
    /**
     * Its messages start with error id FNRCE0756.
     */
    public static final ExceptionCode TRANSPORT_SCC_FAILED_REGISTER_SYNC = new ExceptionCode("TRANSPORT_SCC_FAILED_REGISTER_SYNC", 756, "Transport: SCC failed register sync.");
    /**
     * Its messages start with error id FNRCE0757.
     */
    public static final ExceptionCode TRANSPORT_SCC_NO_TRANSACTION = new ExceptionCode("TRANSPORT_SCC_NO_TRANSACTION", 757, "Transport: SCC no transaction.");
    /**
     * Last constant and highest number, giving error id FNRCE0758; fatalCodes is declared below
     * the constants, so the ones it lists are already assigned when that array is filled.
     */
    public static final ExceptionCode TRANSPORT_WSI_INVALID_DEPENDENT_OBJ_ACTION = new ExceptionCode("TRANSPORT_WSI_INVALID_DEPENDENT_OBJ_ACTION", 758, "Transport: WSI invalid dependent object action.");


    /**
     * Codes after which the request as a whole cannot go on: the transaction it runs in is lost.
     * A batch stops at such a code instead of recording it on the one item.
     */
    private static final ExceptionCode[] fatalCodes = {
        E_TRANSACTION_FAILURE, E_TRANSACTION_TIMEOUT, E_TRANSACTION_STATE_UNKNOWN
    };

    /**
     * Returns the code with the given key, or null if there is none.
     * @param key the key, as returned by {@link #getKey()}
     */
    public static ExceptionCode getExceptionCode(String key)
    {
        // A null key finds nothing and never reaches trim().
        if (key == null)
            return null;
        // Same lock the constructor holds while filling the map.
        synchronized (codesByKey)
        {
            // Surrounding whitespace is ignored, so " E_FAILED " finds E_FAILED, but matching is
            // case-sensitive and "e_failed" returns null.
            return codesByKey.get(key.trim());
        }
    }

    /** Returns the key of this code, which is the name of its constant. */
    public String getKey()
    {
        // The same string getExceptionCode accepts, and the value
        // EngineRuntimeException.getAsErrorStack stores under its exception code diagnostic key.
        return key;
    }

    /** Returns the error id of this code, the prefix followed by its four-digit number. */
    public String getErrorId()
    {
        // Plain decimal digits of the number, such as "37" for 37.
        String num = Integer.toString(number);
        StringBuilder sb = new StringBuilder(ERROR_ID_PREFIX);
        // Adds one zero per missing digit up to four: "37" gets two, giving FNRCE0037, while a
        // number of four or more digits gets none.
        for (int i = num.length(); i < 4; i++)
            sb.append('0');
        return sb.append(num).toString();
    }

    /** Returns the message text of this code, without arguments. */
    public String getDefaultEnglishString()
    {
        // Reads the text from the registered constant because the transient field is not restored
        // from a stream; for a key not registered in this runtime, getCanonical returns this
        // instance and the result is null.
        return getCanonical().defaultText;
    }

    /** Returns whether a failure with this code ends the whole request. */
    public boolean isFatal()
    {
        // Resolves to the registered constant first, so the identity test below also matches a
        // separate instance that has the same key.
        ExceptionCode canonical = getCanonical();
        // Scans the three-entry fatalCodes array by identity; only the three transaction codes
        // return true, while E_DEADLOCK_ERROR, for one, returns false.
        for (int i = 0; i < fatalCodes.length; i++)
        {
            if (fatalCodes[i] == canonical)
                return true;
        }
        return false;
    }

    /** Returns the message of this code with no arguments. */
    public String toString()
    {
        // The cast passes a null array, which formatText treats as no arguments, so E_BAD_VALUE
        // gives "FNRCE0437: Bad value."; passing (Object) null instead would add " [null]".
        return toString((Object[]) null);
    }

    /**
     * Returns the message of this code, the error id and text followed by the given arguments.
     * @param args the values the message reports; may be null
     */
    public String toString(Object... args)
    {
        // Example: E_BAD_PARAMETER with arguments "size" and 5 gives "FNRCE0435: Bad parameter.
        // [size, 5]"; EngineRuntimeException.getMessage begins with this string and appends its
        // contexts.
        return getErrorId() + ": " + formatText(getDefaultEnglishString(), args);
    }

    /**
     * Appends the arguments to a message text, separated by commas. Null entries print as "null";
     * a null or empty array leaves the text as it is.
     */
    static String formatText(String text, Object[] args)
    {
        // A null array and a zero-length array both leave the text without brackets.
        if (args == null || args.length == 0)
            return text;
        StringBuilder sb = new StringBuilder(text);
        sb.append(" [");
        // Arguments are joined in order with ", " inside one pair of brackets: {"a", null, 3}
        // appends " [a, null, 3]".
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            // String.valueOf prints a null entry as "null" and any other value through its own
            // toString.
            sb.append(String.valueOf(args[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Compares keys only, so a separate instance with the same key equals the constant; null fails
     * the instanceof test and gives false.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof ExceptionCode && ((ExceptionCode) obj).key.equals(key);
    }

    /**
     * Hash of the key, consistent with equals, so equal codes share a hash and behave as one key
     * in hash-based maps and sets.
     */
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * Returns the registered constant with this key, or this instance when no constant with that
     * key is registered.
     */
    private ExceptionCode getCanonical()
    {
        // Goes through getExceptionCode, which takes the map lock and trims the key before the
        // lookup.
        ExceptionCode code = getExceptionCode(key);
        return code != null ? code : this;
    }

    /** Keeps codes singletons across serialization. */
    private Object readResolve() throws ObjectStreamException
    {
        // Java serialization calls this after reading key and number, replacing the new object
        // with the registered constant so == comparisons hold and the text is available; an
        // unregistered key keeps the object that was read.
        return getCanonical();
    }
}
