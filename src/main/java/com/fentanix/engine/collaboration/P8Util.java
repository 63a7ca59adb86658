package com.fentanix.engine.collaboration;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.api.util.CmAbstractSequential;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.Iterator;

/**
 * Utility methods.
 */
public class P8Util
{

    //  prevent instantiation
    protected P8Util()
    {

    }

    /**
     * Properties fetched together whenever any one of them is missing on a document. The summary
     * data code reads all five, and inCascadeDelete reads VersionSeries.
     */
    private static String [] documentProperties =
    { "VersionSeries", "MajorVersionNumber", "MinorVersionNumber", "CurrentVersion", "ReleasedVersion" };

    private static String [] idProperty =
    { "Id" };

    /**
     * Shared by every user fetch in this class, so get_Id() and get_ShortName() can be read on the
     * results without another round trip.
     */
    private static PropertyFilter userPF = new PropertyFilter();

    /**
     * Cache of User Identity Mapping indexes, keyed by object store id and user SID.
     */
    private static HandlerTransactionSafeCache<String, Integer> userIdentityMappingCache = new HandlerTransactionSafeCache<String, Integer>();

    // allows disabling the conversion of user SIDs to Waltz 64-bit Object IDs
    protected static boolean enableWaltzIdConversion =
            ConfigValueLookup.getValueAsBoolean("enableWaltzIdConversion", true);

    /**
     * Filled once at class load so every fetch reuses the same filter instead of building a new
     * one.
     */
    static
    {
        // initialize these only once, to avoid frequently re-creating the objects
        userPF.addIncludeProperty(1, null, Boolean.TRUE, "DisplayName", null);
        userPF.addIncludeProperty(1, null, Boolean.TRUE, "Id", null);
        userPF.addIncludeProperty(1, null, Boolean.TRUE, "ShortName", null);
        userPF.addIncludeProperty(1, null, Boolean.TRUE, "Name", null);
    }

    /**
     * Fetch the document affected by the given delete event.
     *
     * The version series referenced by the given property is refreshed and the
     * first document object of the version series is returned.
     *
     * @param obj - object referencing the version series
     * @param propertyName - property name (symbolic name or "object")
     * @return Document
     */
    public static Document getDocumentOnDelete(CmAbstractPersistable obj,
                                               String propertyName)
    {
        // Stays null when the version series has no versions left.
        Document doc = null;
        VersionSeries vs = (VersionSeries) obj.getProperties().getObjectValue(propertyName);
        // Refresh so the versions collection reflects the repository now, not a state cached
        // before the delete. Only the first version returned is used.
        vs.refresh();
        Iterator it = vs.get_Versions().iterator();
        if (it.hasNext())
        {
            doc = (Document) it.next();
        }
        return doc;
    }

    /**
     * Get the User Identity Mapping Index for the current user.
     *
     * @param os - object store object
     * @return Integer - sequence number user identity mapping object index
     */
    public static Integer getOrCreateUserIdentityMappingIndex(ObjectStore os)
    {
        // A null short name means "the current user".
        return getOrCreateUserIdentityMappingIndex(os, null);
    }

    /**
     * Fetch the current user object.
     *
     * @param os - object store object
     * @return User - current User object
     */
    public static User getCurrentUser(ObjectStore os)
    {
        // Null is returned only for E_OBJECT_NOT_FOUND. Any other engine failure propagates.
        User user = null;
        try
        {
            user = Factory.User.fetchCurrent(os.getConnection(), userPF);
        }
        catch (EngineRuntimeException e)
        {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                // unexpected exception
                throw e;
            }
            // else: current user not found, return null
        }
        return user;
    }

    /**
     * Fetch the current user object, throwing exception on failure.
     *
     * @param os - object store object
     * @return User - current User object
     */
    public static User getCurrentUserThrows(ObjectStore os)
    {
        // Unlike getCurrentUser, a missing user surfaces as E_OBJECT_NOT_FOUND instead of null.
        return Factory.User.fetchCurrent(os.getConnection(), userPF);
    }

    /**
     * Return the SID for the current user.
     *
     * @param os - object store object
     * @return String - current user SID
     */
    public static String getUserSID(ObjectStore os)
    {
        // The SID comes from the handler call context. The object store argument is not consulted.
        return HandlerCallContext.getInstance().getCurrentUserId();
    }

    /**
     * Get the User Identity Mapping Index for a given user. If the mapping object does not
     * exist, the mapping object is created and an index value is assigned.
     *
     * @param os - object store object
     * @param userShortName - user short name for which to retrieve the index
     * @return Integer - sequence number user identity mapping object index or null
     * if the given user is invalid
     */
    public static Integer getOrCreateUserIdentityMappingIndex(ObjectStore os,
                                                              String userShortName)
    {
        User user = null;
        String userSID = null;
        if (userShortName == null)
        {
            // no user short name was specified, fetch the object for the current user
            user = getCurrentUser(os);
            // Null is returned when the current user no longer exists, instead of throwing.
            if (user == null)
            {
                return null; // current user has been removed from the repository...
            }
            userSID = user.get_Id();
            userShortName = user.get_ShortName();
        }
        else
        {
            // a specific user was supplied
            try
            {
                // The filtered fetch loads Id and ShortName, so get_Id() needs no further round
                // trip.
                user = Factory.User.fetchInstance(os.getConnection(), userShortName, userPF);
                userSID = user.get_Id();
            }
            catch (EngineRuntimeException e)
            {
                if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                {
                    // unexpected exception
                    throw e;
                }
                // An unknown short name gives null. Any other engine failure propagates.
                return null; // invalid user short name!?
            }
        }
        // getUserIdentityMapping ensures the object store Id property is loaded, which line 209
        // relies on when it calls os.get_Id() for the cache key.
        Integer mappingIndex = getUserIdentityMapping(os, userSID, userShortName);
        if (mappingIndex == null)
        {
            // mapping object not found, it must be created!
            CmAbstractSequential mapping = createUserIdentityMapping(os, userSID, userShortName);
            // SequenceNumber is read as a float64 and truncated to int, e.g. 42.0 gives 42.
            Double v = mapping.getProperties().getFloat64Value("SequenceNumber");
            mappingIndex = Integer.valueOf(v.intValue());
            // Only newly created mappings are added to the cache here. A mapping found by query is
            // returned without being cached.
            userIdentityMappingCache.add(os.get_Id(), userSID, mappingIndex);
        }
        return mappingIndex;
    }

    /**
     * Create a user identity mapping object for the given user SID and short name.
     * A DB_NOT_UNIQUE failure is rethrown as E_DEADLOCK_ERROR so the operation is retried.
     *
     * @param os - object store object
     * @param SID - string representation of User SID related to this mapping
     * @param shortName - for the benefit of knowing which user this mapping object applies to
     * @return CmAbstractSequential
     */
    private static CmAbstractSequential createUserIdentityMapping(ObjectStore os,
                                                                  String SID,
                                                                  String shortName)
    {
        // Captured before the try block so the catch block can trace with it.
        final HandlerCallContext hcc = HandlerCallContext.getInstance();

        CmAbstractSequential mapping = null;
        try
        {
            // first capture the user id and short name
            mapping = Factory.CmAbstractSequential.createInstance(os, "ClbUserIdentityMapping");
            mapping.getProperties().putValue("ClbUserSID", SID);
            mapping.getProperties().putValue("ClbOriginalShortName", shortName);
            // REFRESH is needed so the server-assigned SequenceNumber is present on the returned
            // object for the caller to read.
            mapping.save(RefreshMode.REFRESH);
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("User Identity Mapping object created for User: " + shortName + ", SID = " + SID);
            }
        }
        catch (EngineRuntimeException e)
        {
            // Two transactions can try to create a mapping for the same SID at the same time. The
            // loser gets DB_NOT_UNIQUE.
            if (e.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
            {
                // hope to get past this on repeat - there should only be one mapping object per user SID
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("DB_NOT_UNIQUE exception thrown, "
                            + "rethrow as E_DEADLOCK_ERROR to retry synch operation "
                            + "(User Identity Mapping fetch should work on retry)");
                }
                // Mapped to E_DEADLOCK_ERROR so the whole operation is retried. On the retry the
                // query finds the mapping the other transaction created. Any other error code is
                // rethrown unchanged.
                e = new EngineRuntimeException(ExceptionCode.E_DEADLOCK_ERROR);
            }
            throw e;
        }
        return mapping;
    }

    /**
     * Retrieve a mapping object for the given user.
     *
     * @param os - object store object
     * @param userSID - String representation of the User object SID (unique)
     * @param shortName - String representation of the user short name (unique)
     * @return Integer - mapping object index
     */
    private static Integer getUserIdentityMapping(ObjectStore os,
                                                  String userSID,
                                                  String shortName)
    {
        // The object store Id is the first half of the cache key, so it is fetched if the caller's
        // object does not have it yet.
        if (!os.getProperties().isPropertyPresent("Id"))
        {
            os.fetchProperties(idProperty);
        }

        Id osId = os.get_Id();
        // A cache hit skips the repository query entirely.
        Integer mappingIndex = userIdentityMappingCache.find(osId, userSID);
        if (mappingIndex == null)
        {
            // lookup user identity mapping object by SID, no index was found in cache
            StringBuffer query = new StringBuffer("SELECT ");
            query.append("SequenceNumber");
            query.append(" FROM ClbUserIdentityMapping WHERE ClbUserSID = '");
            // escape quotes so the SID cannot break out of the string literal
            query.append(userSID == null ? null : userSID.replace("'", "''"));
            query.append("'");

            SearchScope ss = new SearchScope(os);
            SearchSQL sql = new SearchSQL();
            String queryStr = query.toString();
            sql.setQueryString(queryStr);
            IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
            Iterator it = ios.iterator();
            // Only the first row is used. If no row exists, null is returned and the caller
            // creates the mapping.
            if (it.hasNext())
            {
                CmAbstractSequential mapping = (CmAbstractSequential) it.next();
                mappingIndex = Integer.valueOf(mapping.get_SequenceNumber().intValue());
                final HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("User Identity Mapping object found for User: " + shortName
                            + ", SID = " + userSID + ", index value = " + mappingIndex);
                }
            }
        }
        return mappingIndex;
    }

    /**
     * Convert a User object SID to a Waltz 64-bit object ID, if conversion is enabled.
     * On conversion failure the given SID is returned unchanged.
     *
     * @param sidString
     */
    public static String convertSID(String sidString)
    {
        // The input is returned unchanged when conversion is disabled or fails.
        String waltzId = sidString;
        if (enableWaltzIdConversion)
        {
            try
            {
                // Any Throwable from the conversion is swallowed and traced only, so conversion
                // can never fail the calling operation.
                waltzId = SIDConversion.sidToLdapId(sidString);
            }
            catch (Throwable t)
            {
                final HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Caught exception from Waltz Id conversion method call, ignore for now: "
                            + t.getLocalizedMessage());
                }
            }
        }
        return waltzId;
    }

    /**
     * Either fetch or create a summary data object.
     *
     * A DB_NOT_UNIQUE failure is rethrown as E_DEADLOCK_ERROR so that the synchronous
     * operation is retried.
     *
     * @param os - object store object
     * @param document - document object for which some action is being taken
     * @return CmAbstractPersistable - summary data object
     */
    public static CmAbstractPersistable getOrCreateSummaryDataSyncMethod(ObjectStore os,
                                                                         Document document)
    {
        CmAbstractPersistable sd = null;
        try
        {
            // The async variant does the work. This wrapper only remaps the DB_NOT_UNIQUE failure.
            sd = getOrCreateSummaryDataAsyncMethod(os, document);
        }
        catch (EngineRuntimeException eroe)
        {
            if (eroe.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
            {
                // hope to get past this on repeat - there should only be one summary data object per version series
                final HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("DB_NOT_UNIQUE exception thrown, "
                            + "rethrow as E_DEADLOCK_ERROR to retry synch operation "
                            + "(Summary Data fetch should work on retry)");
                }
                // Two handlers can race to create summary data for the same version series.
                // Rethrowing as E_DEADLOCK_ERROR makes the operation retry, and the retry fetches
                // the object the winner created.
                eroe = new EngineRuntimeException(ExceptionCode.E_DEADLOCK_ERROR);
            }
            throw eroe;
        }
        return sd;
    }

    /**
     * Either fetch or create a summary data object.
     *
     * The incoming document can be any version of the given document series.  When the
     * summary data object is created, it references the released version (or else the
     * current version, or else the given document) as its securing version.
     *
     * @param os - object store object
     * @param document - document object for which some action is being taken
     * @return CmAbstractPersistable - summary data object
     */
    public static CmAbstractPersistable getOrCreateSummaryDataAsyncMethod(ObjectStore os,
                                                                          Document document)
    {
        CmAbstractPersistable sd = null;
        // If any of the five properties is missing, all five are fetched in one call.
        if ((!document.getProperties().isPropertyPresent("VersionSeries"))
                || (!document.getProperties().isPropertyPresent("MajorVersionNumber"))
                || (!document.getProperties().isPropertyPresent("MinorVersionNumber"))
                || (!document.getProperties().isPropertyPresent("CurrentVersion"))
                || (!document.getProperties().isPropertyPresent("ReleasedVersion")))
        {
            document.fetchProperties(documentProperties);
        }
        Id vsid = document.getProperties().get("VersionSeries").getIdValue();
        // The summary data id is the version series id, so this lookup and the create below
        // address the same object. There is at most one summary data object per version series.
        sd = getSummaryData(os, document, vsid);
        if (sd == null)
        {
            final HandlerCallContext hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Fetch of Summary Data by document version series id failed, "
                        + "try creating Summary Data object (may throw DB_NOT_UNIQUE exception here)");
            }
            VersionSeries vs = Factory.VersionSeries.getInstance(os, vsid);
            // The version series id is used as the new object's id. A concurrent create with the
            // same id fails with DB_NOT_UNIQUE, which getOrCreateSummaryDataSyncMethod turns into
            // a retry.
            sd = Factory.CmAbstractPersistable.createInstance(os, "ClbSummaryData", vsid);
            sd.getProperties().putObjectValue("ClbSummaryVersionSeries", vs);

            // Securing version precedence: the given document if it is released, else its
            // ReleasedVersion, else its CurrentVersion, else the given document itself.
            if (document.get_VersionStatus().equals(VersionStatus.RELEASED))
            {
                sd.getProperties().putObjectValue("ClbSecuringVersion", document);
            }
            else
            {
                // getNullIdValue yields null instead of throwing when the Id property has no value
                Id secureId = null;
                secureId = getNullIdValue(document, "ReleasedVersion");
                if (secureId == null)
                {
                    secureId = getNullIdValue(document, "CurrentVersion");
                }
                Document obj = null;
                if (secureId != null)
                {
                    obj = Factory.Document.getInstance(os, "Document", secureId);
                }
                else
                {
                    obj = document; // fall back to the given document
                }
                sd.getProperties().putObjectValue("ClbSecuringVersion", obj);
            }
            // REFRESH returns the saved state to the caller, who may update counters on it next.
            sd.save(RefreshMode.REFRESH);
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Create of Summary Data ok");
            }
        }
        return sd;
    }

    /**
     * Retrieve or return null for a null property.
     *
     * Null Id properties are reported by an API_INVALID_PROPERTY_TYPE exception,
     * which is caught here and turned into a null return value.
     *
     * @param obj - object containing the property to retrieve
     * @param propName - property name (symbolic name)
     * @return null or an Id if the property exists in the object
     */
    public static Id getNullIdValue(IndependentlyPersistableObject obj,
                                    String propName)
    {
        Id nullId = null;
        try
        {
            // Only API_INVALID_PROPERTY_TYPE is treated as "no value" and yields null. Every other
            // engine exception propagates.
            nullId = obj.getProperties().getIdValue(propName);
        }
        catch (EngineRuntimeException ere)
        {
            if (!ere.getExceptionCode().equals(ExceptionCode.API_INVALID_PROPERTY_TYPE))
            {
                throw ere;
            }
        }
        return nullId;
    }

    /**
     * Fetch the summary data object related to the given version series.
     *
     * @param os - object store object
     * @param document - document object in the given version series
     * @param versionSeriesId - document version series ID for which to retrieve summary data
     * @return CmAbstractPersistable - summary data object or null
     */
    public static CmAbstractPersistable getSummaryData(ObjectStore os,
                                                       Document document,
                                                       Id versionSeriesId)
    {
        CmAbstractPersistable sd = null;
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("getSummaryData entry, fetch Summary Data by document version series id = "
                    + versionSeriesId);
        }
        try
        {
            // Fetched by version series id because summary data objects are created with that id
            // (see getOrCreateSummaryDataAsyncMethod).
            sd = Factory.CmAbstractPersistable.fetchInstance(os, "ClbSummaryData", versionSeriesId, null);
        }
        catch (EngineRuntimeException e)
        {
            // Only "not found" becomes a null return. Other failures propagate.
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                // unexpected exception
                throw e;
            }
            // else: no summary data object for this document version series
        }
        return sd;
    }

    /**
     * Increment a counter in a summary data object, safely.
     *
     * @param os - object store object
     * @param summaryData - summary data object being updated
     * @param counterSymname - symbolic name of the summary data property to increment
     */
    public static void incrementSummaryDataCounter(ObjectStore os,
                                                   CmAbstractPersistable summaryData,
                                                   String counterSymname)
    {
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("incrementSummaryDataCounter() entry, counter name = " + counterSymname);
        }
        // Optimistic update loop. Setting summaryData to null ends the loop after a successful
        // save. E_OBJECT_MODIFIED refreshes the object and retries with no retry limit. Any other
        // exception leaves the loop.
        do
        {
            try
            {
                Integer counter = summaryData.getProperties().getInteger32Value(counterSymname);
                // A counter with no value is treated as 0, so the first increment stores 1.
                if (counter == null)
                {
                    counter = Integer.valueOf(1);
                }
                else
                {
                    counter = Integer.valueOf(counter.intValue() + 1);
                }
                summaryData.getProperties().putValue(counterSymname, counter);
                // NO_REFRESH is enough because the loop ends here. On conflict the catch block
                // refreshes explicitly.
                summaryData.save(RefreshMode.NO_REFRESH);
                summaryData = null; // exit do-while loop
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("New counter value for " + counterSymname + " = " + counter.toString());
                }
            }
            catch (EngineRuntimeException e)
            {
                if (e.getExceptionCode() != ExceptionCode.E_OBJECT_MODIFIED)
                {
                    // unexpected exception
                    throw e;
                }
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Update for " + counterSymname + " resulted in E_OBJECT_MODIFIED exception, retry");
                }
                // Reloads the value another transaction saved, so the next pass increments from
                // that value and the other update is not lost.
                summaryData.refresh();
            }
        } while (summaryData != null);
    }

    /**
     * Determine if a delete event is part of a cascade delete step.
     *
     * The DELETE shared map entry holds the version series id being cascade deleted;
     * if it matches the version series of the given document, a cascade delete is
     * in process.
     *
     * @param document - document object impacted by the referential containment event
     * @return true if a cascade delete was in process
     */
    public static boolean inCascadeDelete(Document document)
    {
        boolean inCascadeDelete = false;
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        // The shared map entry under this key is the Id of the version series being cascade
        // deleted, or absent when no cascade delete is running.
        Id cascadeDeleteVersionSeriesId = (Id) hcc.getSharedMap().get(
                "com.fentanix.engine.collaboration.DocumentObjectChangeEventHandler.DELETE");
        if (cascadeDeleteVersionSeriesId != null)
        {
            // Only VersionSeries is checked here, but the full documentProperties set is fetched.
            if (!document.getProperties().isPropertyPresent("VersionSeries"))
            {
                document.fetchProperties(documentProperties);
            }
            Id currentVersionSeriesId = document.getProperties().get("VersionSeries").getIdValue();
            if (cascadeDeleteVersionSeriesId.equals(currentVersionSeriesId))
            {
                inCascadeDelete = true;
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("InCascadeDelete = TRUE, version series id = "
                            + cascadeDeleteVersionSeriesId.toString());
                }
            }
        }
        return inCascadeDelete;
    }

    /**
     * Decrement a counter to a minimum value of zero, safely.
     *
     * @param os - object store object
     * @param summaryData - summary data object being updated
     * @param counterSymname - symbolic name of the summary data property to decrement
     */
    public static void decrementSummaryDataCounter(ObjectStore os,
                                                   CmAbstractPersistable summaryData,
                                                   String counterSymname)
    {
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("decrementSummaryDataCounter() entry, counter name = " + counterSymname);
        }

        /*
         * While a cascade delete operation on this summary data's version series is underway, we prohibit
         * decrementing summary data.
         */
        Id vsId = (Id) hcc.getSharedMap().get("com.fentanix.engine.collaboration.DocumentObjectChangeEventHandler.DELETE");
        // Summary data ids equal their version series id, so comparing against the cascade delete
        // entry detects whether this object's series is being deleted. In that case the counter is
        // left untouched.
        if (vsId == null || !summaryData.get_Id().equals(vsId))
        //if "DELETE" is empty, or the summary data is not the one being deleted, decrement
        {
            // Same retry loop as incrementSummaryDataCounter. The object is nulled to exit, or
            // refreshed and retried on E_OBJECT_MODIFIED.
            do
            {
                try
                {
                    Integer counter = summaryData.getProperties().getInteger32Value(counterSymname);
                    // A counter with no value and a counter of 0 are both left as they are,
                    // without saving. The counter never drops below zero through this path.
                    if (counter != null)
                    {
                        if (counter.intValue() != 0)
                        {
                            counter = Integer.valueOf(counter.intValue() - 1);
                            // This only fails for a counter that is already negative, e.g. -3
                            // would become -4. That value is reported in the summary trace and not
                            // saved.
                            if (counter.intValue() >= 0)
                            {
                                summaryData.getProperties().putValue(counterSymname, counter);
                                summaryData.save(RefreshMode.NO_REFRESH);
                                if (hcc.isDetailTraceEnabled())
                                {
                                    hcc.traceDetail("New counter value for " + counterSymname + " = " + counter.toString());
                                }
                            }
                            else if (hcc.isSummaryTraceEnabled())
                            {
                                hcc.traceSummary(counterSymname + " went negative in decrementSummaryDataCounter()!");
                            }
                        }
                    }
                    // Reached after a save, or when there was nothing to decrement. Either way the
                    // loop ends.
                    summaryData = null; // exit do-while loop
                }
                catch (EngineRuntimeException e)
                {
                    if (e.getExceptionCode() != ExceptionCode.E_OBJECT_MODIFIED)
                    {
                        // unexpected exception
                        throw e;
                    }
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("Update for " + counterSymname + " resulted in E_OBJECT_MODIFIED exception, retry");
                    }
                    summaryData.refresh();
                }
            } while (summaryData != null);
        }
    }

    /**
     * Dump all the properties and values for a given object.
     *
     * @param obj - object whose properties must be dumped
     * @param header - text to identify what is being dumped
     */
    public static void dumpProps(CmAbstractPersistable obj,
                                 String header)
    {
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        // The whole dump is skipped unless detail tracing is on, so the properties are not walked
        // otherwise.
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("============ " + header + " ============");
            Iterator it = obj.getProperties().iterator();
            while (it.hasNext())
            {
                Property p = (Property) it.next();
                String name = p.getPropertyName();
                Object o = p.getObjectValue();
                String val = "NULL";
                if (o != null)
                {
                    val = o.toString();
                }
                hcc.traceDetail("property name = " + name + ", value = " + val);
            }
        }
    }

    /**
     * Determine if the given object is in the process of being created.
     *
     * @param ipo - object to examine for a pending create action
     * @return boolean
     */
    public static boolean isCreatePending(IndependentlyPersistableObject ipo)
    {
        // A null actions array is treated as "no pending actions". The first Create found returns
        // true.
        PendingAction[] actions = ipo.getPendingActions();
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                PendingAction action = actions[i];
                if (action instanceof Create)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("Object of class " + ipo.getClassName() + " is being created");
                    }
                    return true;
                }
            }
        }
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("Object of class " + ipo.getClassName() + ": no pending CREATE actions");
        }
        return false;
    }

    /**
     * Determine if the given object is in the process of being deleted.
     *
     * @param ipo - object to examine for a pending delete action
     * @return boolean
     */
    public static boolean isDeletePending(IndependentlyPersistableObject ipo)
    {
        // A null actions array is treated as "no pending actions". The first Delete found returns
        // true.
        PendingAction[] actions = ipo.getPendingActions();
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                PendingAction action = actions[i];
                if (action instanceof Delete)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("Object of class " + ipo.getClassName() + " is being deleted");
                    }
                    return true;
                }
            }
        }
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("Object of class " + ipo.getClassName() + ": no pending DELETE actions");
        }
        return false;
    }

    /**
     * Determine if the given object is in the process of being checked in.
     *
     * @param ipo - object to examine for a pending check-in action
     * @return boolean
     */
    public static boolean isCheckinPending(IndependentlyPersistableObject ipo)
    {
        // A null actions array is treated as "no pending actions". The first Checkin found returns
        // true.
        PendingAction[] actions = ipo.getPendingActions();
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                PendingAction action = actions[i];
                if (action instanceof Checkin)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("Object of class " + ipo.getClassName() + " is being checked in");
                    }
                    return true;
                }
            }
        }
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("Object of class " + ipo.getClassName() + ": no pending CHECKIN actions");
        }
        return false;
    }

    /**
     * Determine if the given object is in the process of being updated.
     *
     * @param ipo - object to examine for a pending update action
     * @return boolean
     */
    public static boolean isUpdatePending(IndependentlyPersistableObject ipo)
    {
        // A null actions array is treated as "no pending actions". The first Update found returns
        // true.
        PendingAction[] actions = ipo.getPendingActions();
        final HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                PendingAction action = actions[i];
                if (action instanceof Update)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("Object of class " + ipo.getClassName() + " is being updated");
                    }
                    return true;
                }
            }
        }
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("Object of class " + ipo.getClassName() + ": no pending UPDATE actions");
        }
        return false;
    }

    /**
     * Return a list of teamspace membership for the given document
     *
     * @param os - object store object
     * @param versionSeriesId - document version series id for which to return team membership
     * @return IdList - list of teamspaces a document version series is a member
     */
    public static IdList getTeamspaceMembership(ObjectStore os,
                                                Id versionSeriesId)
    {
        // Returns an empty list when no containment relationship of the series has a teamspace.
        // Relationships with a null ClbTeamspace are excluded by the query.
        IdList list = Factory.IdList.createList();
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("ClbTeamspace");
        query.append(" FROM DynamicReferentialContainmentRelationship WHERE VersionSeries = Object(");
        // The Id's string form goes inside Object(...) so the query compares object references.
        query.append(versionSeriesId.toString());
        query.append(") AND ");
        query.append("ClbTeamspace");
        query.append(" IS NOT NULL");

        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(query.toString());
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
        Iterator it = ios.iterator();

        while (it.hasNext())
        {
            DynamicReferentialContainmentRelationship drcr = (DynamicReferentialContainmentRelationship) it.next();
            Id teamspaceId = drcr.getProperties().getIdValue("ClbTeamspace");
            list.add(teamspaceId);
        }
        return list;
    }

    /**
     * Check the executing environment for installation of a specific ClbAddOn object.
     *
     * @param os - object store object
     * @param addOnId - object ID of the ClbAddOn object
     * @return boolean
     */
    public static boolean isAddOnInstalled(ObjectStore os,
                                           Id addOnId)
    {
        //get the ObjectStoreCache associated with this object store (may already exist)
        String osRef = os.getObjectReference().getObjectStoreIdentity();
        // The cache is looked up by the object store identity string, not by the ObjectStore
        // object.
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osRef);
        return osc.isAddOnInstalled(addOnId);
    }

    /**
     * Determine if a document has any followers.
     *
     * @param os
     * @param versionSeriesId
     * @return boolean true if the indicated document has followers, false otherwise
     */
    public static boolean hasFollowers(ObjectStore os,
                                       Id versionSeriesId)
    {
        StringBuffer where = new StringBuffer("ClbFollowedVersionSeries");
        where.append(" = Object(");
        where.append(versionSeriesId.toString());
        where.append(")");

        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setSelectList("ClbFollowing");
        sql.setFromClauseInitialValue("ClbFollower", null, false);
        sql.setWhereClause(where.toString());
        // Only existence matters, so at most one row is fetched.
        sql.setMaxRecords(1);

        RepositoryRowSet rs = ss.fetchRows(sql, null, null, false);
        return !rs.isEmpty();
    }
}
