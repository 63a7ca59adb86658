package com.fentanix.engine.cbr;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEDispatcherForSPI;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexRequester;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbr.spi.CSEQueryForSPI;
import com.fentanix.engine.cbr.spi.CSSCBRScalarQueryImpl;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers that choose the content-based retrieval engine for an object store (Verity, or
 * text search through CSE) from its GCD settings. They also build the matching indexer, query,
 * scalar query and dispatcher.
 */
public class CBRConfiguration
{

    private static final Logger logger = Logger.getLogger( CBRConfiguration.class, SubSystem.CBR );

    /**
     * Holds the result of isK2VerityJarInstalled. It is null until the first probe and then stays
     * fixed for the life of the class.
     */
    private static Boolean k2VerityInstalled = null;

    CBRConfiguration()
    {
    }

    /**
     * Returns the content search class id for the object store if text search is enabled on it.
     * 
     * @param osc
     * @return Class_VerityContentSearch if text search is enabled, otherwise null.
     */
    public static Id getContentSearchClassId( ObjectStoreCache osc )
    {
        Id contentClass = null;

        if ( isTextSearchEnabled( osc ) )
        {
            contentClass = Constants.Class_VerityContentSearch;
        }
        return contentClass;
    }

    /**
     * Returns class id according to search type
     * 
     * @param searchType
     * @return
     */
    public static Id getContentSearchClassId( CBRSearchType searchType )
    {
        // VERITY and TEXT_SEARCH map to the same class id. Any other type, including null, yields
        // null.
        if ( searchType == CBRSearchType.VERITY
                        || searchType == CBRSearchType.TEXT_SEARCH )
        {
            return Constants.Class_VerityContentSearch;
        }

        // use content for all other cases
        return null;
    }

    public static boolean isTextSearchEnabled( ObjectStoreCache osc )
    {
        // CSE enablement is checked first. Otherwise only a search type of 1 counts, so a type of
        // 2 without CSE enablement reports text search as disabled.
        if ( CSEManager.isObjectStoreEnabled( osc.getObjectStoreId() ) )
        {
            return true;
        }

        return getCBRSearchType( osc.getObjectStoreId() ) == 1;
    }

    public static boolean isCBREnabled( ObjectStoreCache osc )
    {
        return isTextSearchEnabled( osc );
    }

    public static CBREngineIndexer getCBREngineIndexer( ObjectStoreCache osc,
                    DBStatementList stmtList, boolean migrationDispatcher )
    {
        // The order matters. A migration dispatcher always gets a CSE requester, and dual mode is
        // tested before the CSE check, so the CSE branch is reached only when dual mode does not
        // hold.
        if ( migrationDispatcher )
        {
            return new CSEIndexRequester( stmtList );
        }
        else if ( CBRConfiguration.inDualIndexingMode( osc.getObjectStoreId() ) )
        {
            return new CBRDualIndexer( stmtList );
        }
        else if ( CSEManager.isObjectStoreEnabled( osc.getObjectStoreId() ) )
        {
            return new CSEIndexRequester( stmtList );
        }
        else if ( getCBRSearchType( osc.getObjectStoreId() ) == 1 )
        {
            return new VerityTextSearchIndexer( stmtList );
        }
        // Null when no engine applies, so callers must handle a missing indexer.
        return null;
    }

    /**
     * @param osc
     *            current object store in context
     * @param toQueryType
     *            whether to try and get VERITY or TEXT_SEARCH(CSE)
     * @return
     */
    public static CBREngineQuery getCBREngineQuery( ObjectStoreCache osc,
                    CBRSearchType toQueryType )
    {
        // The LCSE check runs before the type test. While an invalid LCSE configuration exists,
        // every query type is refused, TEXT_SEARCH included.
        if ( isInvalidLCSEConfiguration( osc.getObjectStoreId() ) )
        {
            throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_SUPPORTED,
                            null,
                            ExceptionContext.CBR_VERITY_QUERY_INVALID,
                            null );
        }
        else if ( toQueryType == CBRSearchType.TEXT_SEARCH )
        {
            return new CSEQueryForSPI( osc.getObjectStoreId() );
        }
        else if ( toQueryType == CBRSearchType.VERITY )
        {
            return new VerityTextSearchQuery();
        }
        else
        {
            // Null or any other search type ends up here.
            throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_SUPPORTED,
                            null,
                            ExceptionContext.CBR_NOT_ENABLED,
                            null );
        }
    }

    /**
     * @param toQueryType
     *            whether to try and get VERITY or TEXT_SEARCH(CSE)
     * @return CBRScalarQuery based on query type
     */
    public static CBRScalarQuery getCBRScalarQuery( CBRSearchType toQueryType )
    {
        // Only TEXT_SEARCH has a scalar query. VERITY is refused with its own error context,
        // distinct from the not-enabled error used for every other type.
        if ( toQueryType == CBRSearchType.TEXT_SEARCH )
        {
            return new CSSCBRScalarQueryImpl();
        }
        else if ( toQueryType == CBRSearchType.VERITY )
        {
            throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_SUPPORTED,
                            null,
                            ExceptionContext.CBR_VERITY_SCALAR_NOT_SUPPORTED,
                            null );
        }
        else
        {
            throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_SUPPORTED,
                            null,
                            ExceptionContext.CBR_NOT_ENABLED,
                            null );
        }
    }

    public static CBRDispatcher getCBRDispatcher( ObjectStoreCache osc,
                    String objectStoreName, Id indexAreaId, String indexAreaName,
                    CBRSearchType cbrType )
    {
        CBRDispatcher cbrDisp = null;

        // Any other type, including null, leaves the dispatcher null.
        if ( cbrType == CBRSearchType.TEXT_SEARCH )
        {
            cbrDisp = new CSEDispatcherForSPI( osc.getObjectStoreId(),
                            objectStoreName, indexAreaId, indexAreaName );
        }
        else if ( cbrType == CBRSearchType.VERITY )
        {
            cbrDisp = new CBRDispatcherForVerity( osc.getObjectStoreId(),
                            objectStoreName, indexAreaId, indexAreaName );
        }

        return cbrDisp;
    }

    /**
     * @param osc
     * @param searchDialect
     * @return CBR_SEARCH_TYPE based on search dialect string
     */
    public static CBRSearchType getCBRSearchType( ObjectStoreCache osc,
                    String searchDialect )
    {
        if ( searchDialect != null )
        {
            // Dialect names are compared ignoring case. Any other non-null dialect throws instead
            // of falling back to the object store setting.
            if ( searchDialect.equalsIgnoreCase( "Lucene" ) )
            {
                return CBRSearchType.TEXT_SEARCH;
            }
            else if ( searchDialect.equalsIgnoreCase( CBRDialectTranslator.DIALECT_K2VQL ) )
            {
                return CBRSearchType.VERITY;
            }
            else
            {
                throw new EngineRuntimeException(
                                ExceptionCode.CBR_INVALID_SEARCH_DIALECT,
                                searchDialect );
            }
        }
        else
        {
            // Only a null dialect falls back to the type configured on the object store.
            int cbrSearchType = getCBRSearchType( osc.getObjectStoreId() );
            return CBRSearchType.getInstanceFromInt( cbrSearchType );
        }
    }

    public static boolean inDualIndexingMode( Id objectStoreId )
    {
        // perform configuration tests
        if ( !isK2VerityJarInstalled() )
        {
            return false;
        }
        IndexAreaCache indexAreaCache = IndexAreaCache
                        .getIndexAreaCacheForObjectStore( objectStoreId );
        if ( indexAreaCache.getNumVerityIndexAreas() <= 0 )
        {
            return false;
        }
        CSEIndexAreaCache cseIndexAreaCache = CSEIndexAreaCache
                        .getCSEIndexAreaCacheForObjectStore( objectStoreId );
        if ( cseIndexAreaCache.getNumIndexAreas() <= 0 )
        {
            return false;
        }
        GCDObject mapCabinet = GCDHelper.getObject( objectStoreId );
        Id vdc = mapCabinet.getIdValue( GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0 );
        // The VDC id must be set and must also resolve to an existing GCD object.
        if ( vdc == null || GCDHelper.getObject( vdc ) == null )
        {
            return false;
        }
        Boolean isTextSearchEnabled = mapCabinet.getBooleanValue( GCDAttributeId.TEXT_SEARCH_ENABLED, 0 );
        // A missing TEXT_SEARCH_ENABLED value counts as false.
        if ( !Boolean.TRUE.equals( isTextSearchEnabled ) )
        {
            return false;
        }
        List tsServers = GCDHelper.getTextSearchServers();
        // A null or empty text search server list means no dual indexing.
        if ( tsServers == null || tsServers.isEmpty() )
        {
            return false;
        }
        return true;
    }

    /**
     * Returns CbrSearchType of the object store; if the stored value is out of range,
     * it is derived from the Verity and text search configuration.
     * 
     * @param objectStoreId
     *            the object store id
     * @return CbrSearchType of the object store
     */
    public static int getCBRSearchType( Id objectStoreId )
    {
        GCDObject mapCabinet = GCDHelper.getObject( objectStoreId );
        int cbrSearchType = mapCabinet.getIntegerValue(
                        GCDAttributeId.CBR_SEARCH_TYPE,
                        0,
                        0 );
        // Values 1 and 2 are kept as stored; anything else is derived. Verity is tested first, so
        // an object store configured for both gets 1. If neither is configured, the out-of-range
        // value (for example 0 or 3) is returned unchanged.
        if ( cbrSearchType <= 0 || cbrSearchType >= 3 )
        {
            if ( isVerityConfiguredForSearch( objectStoreId, mapCabinet ) )
            {
                cbrSearchType = 1;
            }
            else if ( isTextSearchConfiguredForSearch( objectStoreId,
                            mapCabinet ) )
            {
                cbrSearchType = 2;
            }
        }
        return cbrSearchType;
    }

    public static boolean isTextSearchConfiguredForSearch( Id objectStoreId,
                    GCDObject mapCabinet )
    {
        Boolean isTextSearchEnabled = mapCabinet.getBooleanValue( GCDAttributeId.TEXT_SEARCH_ENABLED, 0 );
        // A missing value counts as false.
        boolean textSearchEnabled = isTextSearchEnabled != null ? isTextSearchEnabled.booleanValue() : false;
        return textSearchEnabled;
    }

    public static boolean isVerityConfiguredForSearch( Id objectStoreId,
                    GCDObject mapCabinet )
    {
        boolean configured = false;
        // Verity needs all three of these: a VDC, a CBR locale, and at least one Verity index
        // area.
        if ( GCDHelper.getVerityDomainConfiguration( objectStoreId ) != null )
        {
            String cbrLocale = mapCabinet.getStringValue( GCDAttributeId.CBRLOCALE, 0 );
            IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore( objectStoreId );
            int indexAreas = iac.getNumVerityIndexAreas();
            if ( cbrLocale != null && indexAreas > 0 )
            {
                configured = true;
            }
        }

        return configured;
    }

    /**
     * This method calculates the FromDate / ToDate of a given time interval, which the property date
     * falls into
     * The output values of from/to date are based on the calendar month and year, not value date.
     * Eg: if the period interval in month is 3, and the date value = February 28, 2005.
     * the from_date will be 01/01/2005 00:00:00 GMT,
     * to_date will be 04/01/2005
     * Notice the from/to date uses a calendar value. to_date will exclusive
     * 
     * @param intervalInMonth
     *            The interval used by the bucket grouping
     * @param propDate
     *            The property date
     * @param fromDate
     *            IN,OUT: the value used to populate result fromDate. This is passed from outside so
     *            we don't have to create it inside the utilities.
     * @param toDate
     *            IN,OUT: the result toDate
     */
    public static void getFromtoDate( int intervalInMonth, Date propDate,
                    Date fromDate, Date toDate )
    {
        // Bucket bounds are computed in GMT, whatever the server time zone is.
        Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        int startMonth, startYear, endYear, endMonth;
        // clear() before each set() zeroes the milliseconds, which set(year, month, day, h, m, s)
        // does not touch, so each bound falls exactly on a boundary.
        c.clear();

        c.setTime( propDate );
        int year = c.get( Calendar.YEAR );

        // intervalInMonth must be positive, because zero makes the divisions below throw
        // ArithmeticException.
        if ( intervalInMonth < 12 ) // if a month have been chosen
        {
            // Months are zero-based. With interval 3 and November 15, 2005 (month 10): 10 / 3 = 3,
            // so start is 9 (October). End is (9 + 3) % 12 = 0, which is below 9, so toDate is
            // January 1, 2006.
            int monthFactor = c.get( Calendar.MONTH ) / intervalInMonth;
            startMonth = intervalInMonth * monthFactor;
            endMonth = ( startMonth + intervalInMonth ) % 12;
            // turn to next year's quarter
            if ( endMonth < startMonth )
            {
                endYear = year + 1;
            }
            else
            {
                endYear = year;
            }

            // set Date
            c.clear();
            c.set( year, startMonth, 1, 0, 0, 0 );
            fromDate.setTime( c.getTimeInMillis() );

            c.clear();
            c.set( endYear, endMonth, 1, 0, 0, 0 );
            toDate.setTime( c.getTimeInMillis() );
        }
        else if ( intervalInMonth >= 12 )
        {
            // Integer division drops leftover months, so 18 behaves like 12. Buckets align to
            // multiples of the year count from year 0. With interval 24 and year 2005: 2005 / 2 =
            // 1002, giving 2004-01-01 to 2006-01-01.
            int intervalInYear = intervalInMonth / 12;
            int yearFactor = year / intervalInYear;
            startYear = intervalInYear * yearFactor;
            endYear = startYear + intervalInYear;
            // set Date
            c.clear();
            c.set( startYear, 0, 1, 0, 0, 0 );
            fromDate.setTime( c.getTimeInMillis() );

            c.clear();
            c.set( endYear, 0, 1, 0, 0, 0 );
            toDate.setTime( c.getTimeInMillis() );
        }
    }

    // Detects once whether the Verity K2 classes are on the class path
    public static boolean isK2VerityJarInstalled()
    {
        // The probe loads one Verity class, and the outcome is cached in the static field. Only
        // ClassNotFoundException is treated as not installed.
        if ( k2VerityInstalled == null )
        {
            try
            {
                CBRConfiguration.class.getClassLoader().loadClass( "com.verity.api.administration.ConfigurationException" );
                k2VerityInstalled = true;
                if ( logger.isSummaryTraceEnabled() )
                {
                    logger.traceSummary( "K2.jar deployed - verity installed" );
                }
            }
            catch ( ClassNotFoundException cnfe )
            {
                k2VerityInstalled = false;
                if ( logger.isSummaryTraceEnabled() )
                {
                    logger.traceSummary( "K2.jar not deployed - verity not installed" );
                }
            }
        }
        return k2VerityInstalled.booleanValue();
    }

    //
    // Detect invalid LCSE configuration and log a warning
    //
    public static void logLCSEConfigurationWarning( ObjectStoreCache osc )
    {
        if ( isInvalidLCSEConfiguration( osc.getObjectStoreId() ) )
        {
            // if configuration is invalid, log the warning
            logger.warn( "Legacy Content Engine (LCSE) objects are configured for object store "
                            + osc.getObjectStoreName()
                            + ". LCSE is not supported in this release. Please check the documentation for the procedure to decommission LCSE and delete the appropriate objects." );
        }
    }

    public static boolean isInvalidLCSEConfiguration( Id objectStoreId )
    {
        // the configuration is invalid if K2.jar is not installed
        // and a VDC is configured on the object store (implying LCSE is enabled on the object store)
        if ( !isK2VerityJarInstalled()
                        && GCDHelper.getVerityDomainConfiguration( objectStoreId ) != null )
        {
            return true;
        }
        return false;
    }

    public static boolean isVDCInvalidLCSEConfiguration()
    {
        // if K2.jar is not installed and a VDC exists somewhere configured on the domain, then
        // configuration is invalid
        if ( !isK2VerityJarInstalled() && GCDHelper.getRawVerityDomainConfigurations().size() > 0 )
        {
            return true;
        }
        return false;
    }

}
