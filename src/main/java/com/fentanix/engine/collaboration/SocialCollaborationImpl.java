package com.fentanix.engine.collaboration;

import com.fentanix.api.admin.CodeModule;
import com.fentanix.api.admin.XMLPropertyMappingScript;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.CheckinEvent;
import com.fentanix.api.events.DeletionEvent;
import com.fentanix.api.events.DemoteVersionEvent;
import com.fentanix.api.events.GetContentEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.PromoteVersionEvent;
import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CreationEventImpl;
import com.fentanix.apiimpl.core.DeletionEventImpl;
import com.fentanix.engine.context.CallState;

import java.util.Date;
import java.util.Iterator;

/**
 *  Core logic for Social Collaboration handlers.
 * @exclude - For internal use only - No API documentation is provided.
 */
public class SocialCollaborationImpl {

    /** Properties fetched to read the comment count */
    private static String[] commentCountProps = { "ClbCommentCount" };
    
    /** Properties fetched to read the recommendation count */
    private static String[] recommendCountProps = { "ClbRecommendationCount" };
    
    /** Properties fetched to read the document version numbers */
    private static String[] versionProps = { "MajorVersionNumber", "MinorVersionNumber" };
    
    /** Properties fetched to read the current and released versions */
    private static String[] securingVersionProps = { "CurrentVersion", "ReleasedVersion" };
    
    /**
     *  Implements the logic for the summary data download count.
     * @param os from the event system
     * @param event from the event system
     * @param subId from the event system
     */
    public static void countDownloads(ObjectStore os, RetrievalEvent event, Id subId) {
        // Declared outside the try so the catch can still log when a later step fails; it stays
        // null only if getting the context itself throws.
        HandlerCallContext hcc = null;
        
        try {
            hcc = HandlerCallContext.getInstance();
            // Only GetContentEvent is counted; any other retrieval event leaves the summary data
            // untouched.
            if (!(event instanceof GetContentEvent)) {
                return;
            }
            if (hcc.isDetailTraceEnabled()) {
                hcc.traceDetail("GetContent event handler entry, event class = "
                        + event.getClassName());
            }
            CmAbstractPersistable summaryData = null;
            Document doc = null;
            CmAbstractPersistable dr;

            String userSID = P8Util.getUserSID(os);
            // An ignored user changes no counter at all, not even the anonymous one.
            if (CollaborationConfiguration.isDownloadCountUserIgnored(os, userSID)) {
                return;
            }
            
            // Fetch the document that is getting content.
            doc = (Document) os.fetchObject("Document", 
                    ((GetContentEvent) event).get_SourceObjectId(), null);
            
            // These Document subclasses are never counted and never get summary data from this
            // handler.
            if (doc instanceof CodeModule
                    || (doc instanceof XMLPropertyMappingScript)
                    || (doc instanceof WorkflowDefinition)
                    || (doc instanceof StoredSearch)) {
                return;
            } // end if
            Id vsid = doc.getProperties().get("VersionSeries").getIdValue();
            VersionSeries vs = Factory.VersionSeries.getInstance(os, vsid);
            
            // One retry only; if both attempts fail, summaryData stays null and the download goes
            // uncounted.
            try {
                summaryData = P8Util.getOrCreateSummaryDataSyncMethod(os, doc);
            } catch (Exception e) {
                try {
                    summaryData = P8Util.getOrCreateSummaryDataSyncMethod(os, doc);
                } catch (Exception f) {
                    // If don't get it on second try, give up
                }
            }
            if (summaryData == null) {
                return;
            }
            
            // If this user counts as anonymous, track the anonymous download.
            int dc = 0;
            if (CollaborationConfiguration.isDownloadCountUserAnonymous(os, userSID)) {
                try {
                    // A missing value surfaces as NullPointerException and leaves dc at 0, so the
                    // first anonymous download writes 1.
                    dc = summaryData.getProperties().getInteger32Value("ClbAnonymousDownloadCount");
                } catch (NullPointerException e) {
                    // If property wasn't set yet, this is the first anonymous download
                } // end try/catch
                summaryData.getProperties().putValue("ClbAnonymousDownloadCount", ++dc);
                // Without the reset, a missing ClbDownloadCount would start from the anonymous
                // total: with 4 earlier anonymous downloads, dc becomes 5 here and the total would
                // be written as 6 instead of 1.
                dc = 0;  // Don't let it change the next one too
            }

            // Update the summary data to increment the total download count
            try {
                dc = summaryData.getProperties().getInteger32Value("ClbDownloadCount");
            } catch (NullPointerException e) {
                // If property wasn't set yet, this is the first download
            } // end try/catch
            // An anonymous download is counted in both the anonymous and the total counter.
            summaryData.getProperties().putValue("ClbDownloadCount", ++dc);
            // Saved before the download record is touched, so the counts persist even if the
            // record work below fails into the outer catch.
            summaryData.save(RefreshMode.NO_REFRESH);
            
            // Don't need to keep the download record if user is anonymous
            if (CollaborationConfiguration.isDownloadCountUserAnonymous(os, userSID)) {
                return;
            }
            
            // See if there is a download record for this user.  If so,
            // update it.  If not, create it.
            dr = null;
            
            // The lookup runs only when ClbDownloads is present in the summary data properties;
            // otherwise a new record is always created.
            if (summaryData.getProperties().find("ClbDownloads") != null) { // only do the query if there are download records
                dr = getDownloadRecord(os, summaryData.get_Id(), userSID);
            } // end if
            boolean bUpdate = false;
            // Make sure the version numbers are present on the document.
            if (!doc.getProperties().isPropertyPresent("MajorVersionNumber") 
                    || !doc.getProperties().isPropertyPresent("MinorVersionNumber")) {
                // Not there?  Go get them then.
                doc.fetchProperties(versionProps);
            } // end if

            // A new record holds the same summary data and user SID pair that getDownloadRecord
            // searches on.
            if (dr == null) {
                dr = Factory.CmAbstractPersistable.createInstance(os, "ClbDownloadRecord");
                bUpdate = true;
                dr.getProperties().putObjectValue("ClbSummaryData", summaryData);
                dr.getProperties().putObjectValue("ClbDownloadVersionSeries", vs);
                dr.getProperties().putValue("ClbDocumentMajorVersion", doc.get_MajorVersionNumber());
                dr.getProperties().putValue("ClbDocumentMinorVersion", doc.get_MinorVersionNumber());
                dr.getProperties().putValue("ClbDownloadTime", new Date());
                dr.getProperties().putValue("ClbOriginator", userSID);
                dr.getProperties().putValue("ClbDocumentId", doc.get_Id());
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail("getcontent: New Download Record created, version series id = "
                                    + vsid.toString() + ", version " + doc.get_MajorVersionNumber() + "." +
                                    doc.get_MinorVersionNumber());
                }
            } else {  
                // Already there.  Update it only if the downloaded version
                // is newer than the recorded one.
                int v = dr.getProperties().getInteger32Value("ClbDocumentMajorVersion");
                // Worked cases for a record holding 2.3: a download of 3.0 stores 3.0, because the
                // minor is lowered once the major rose; 3.5 and 2.5 are stored as they are; 1.7
                // and 2.1 change nothing.
                if (doc.get_MajorVersionNumber() > v) {
                    dr.getProperties().putValue("ClbDocumentMajorVersion", doc.get_MajorVersionNumber());
                    bUpdate = true;
                }
                int mv = dr.getProperties().getInteger32Value("ClbDocumentMinorVersion");
                // The second clause depends on bUpdate having been set only by the major version
                // change just above.
                if (((doc.get_MinorVersionNumber() > mv) 
                        && doc.get_MajorVersionNumber().intValue() >= v)  // not lesser version
                        || ((doc.get_MinorVersionNumber() < mv) && bUpdate)) { // lower minor of a newer major
                    dr.getProperties().putValue("ClbDocumentMinorVersion",doc.get_MinorVersionNumber());
                    bUpdate = true;
                }
                if (bUpdate) {
                    dr.getProperties().putValue("ClbDocumentId", doc.get_Id());
                    dr.getProperties().putValue("ClbDownloadTime", new Date());
                    if (hcc.isDetailTraceEnabled()) {
                        hcc.traceDetail("getcontent: Update existing  Download Record created, version series id = "
                                + vsid.toString() + ", version " + doc.get_MajorVersionNumber() + "." + doc.get_MinorVersionNumber());
                    }
                }
            } // end if get download record was not null
            if (bUpdate) {
                // Downloading an already recorded version again saves nothing, so ClbDownloadTime
                // keeps the time that version was recorded.
                dr.save(RefreshMode.NO_REFRESH);
            }
            return;
        } catch (Exception e) {
            // Every failure is swallowed so a counting problem never blocks the content retrieval;
            // only a warning is logged.
            if (hcc != null) {
                hcc.logWarning("Download count event handler threw an exception that was ignored "
                        + "so that the content retrieval operation would proceed.  The exception was:  "
                        + e.getLocalizedMessage());
            } // end if
            return;
        } // end try/catch
    } // end countDownloads()
    
    /**
     *  Implements the logic for the summary data recommendation count in the event of a create or delete.
     * @param os from the event system
     * @param event from the event system
     * @param subId from the event system
     */
    public static void countRecommendations(ObjectStore os, ObjectChangeEvent event, Id subId) {
        // Only creation and deletion change the count; any other change to a recommendation is
        // ignored.
        if ((event instanceof CreationEventImpl)
                || (event instanceof DeletionEventImpl)) {
            com.fentanix.api.core.CmAbstractPersistable recommendation = 
                (com.fentanix.api.core.CmAbstractPersistable) event.get_SourceObject();
            CmAbstractPersistable summaryData = 
                (CmAbstractPersistable) recommendation.getProperties().getObjectValue("ClbSummaryData");
            // Loads ClbRecommendationCount only when the summary data does not already carry it.
            if (!summaryData.getProperties().isPropertyPresent("ClbRecommendationCount")) {
                summaryData.fetchProperties(recommendCountProps);
            } // end if
            if (event instanceof CreationEventImpl) {
                P8Util.incrementSummaryDataCounter(os, summaryData, "ClbRecommendationCount");
            } else if (event instanceof DeletionEventImpl) {
                P8Util.decrementSummaryDataCounter(os, summaryData, "ClbRecommendationCount");
            } // end if
        }
    } // end countRecommendations()
    
    /**
     *  Implements the logic for the summary data comment count in the event of a create or delete.
     * @param os from the event system
     * @param event from the event system
     * @param subId from the event system
     */
    public static void countComments(ObjectStore os, ObjectChangeEvent event, Id subId) {
        // Same rule as countRecommendations, applied to ClbCommentCount.
        if ((event instanceof CreationEventImpl) 
                || (event instanceof DeletionEventImpl)) {
            com.fentanix.api.core.CmAbstractPersistable comment = 
                (com.fentanix.api.core.CmAbstractPersistable) event.get_SourceObject();
            CmAbstractPersistable summaryData = 
                (CmAbstractPersistable) comment.getProperties().getObjectValue("ClbSummaryData");
            if (!summaryData.getProperties().isPropertyPresent("ClbCommentCount")) {
                summaryData.fetchProperties(commentCountProps);
            } // end if
            if (event instanceof CreationEventImpl) {
                P8Util.incrementSummaryDataCounter(os, summaryData, "ClbCommentCount");
            } else if (event instanceof DeletionEventImpl) {
                P8Util.decrementSummaryDataCounter(os, summaryData, "ClbCommentCount");
            } // end if
        }
    } // end countComments()

    /**
     *  Implements the logic to determine the securing version (the one
     *  that must be checked to enforce teamspace permissions) on the summary
     *  data object.
     * @param os from the event system
     * @param event from the event system
     * @param subId from the event system
     */
    public static void determineSecuringVersion(ObjectStore os, ObjectChangeEvent event, Id subId) {
        // Invoked for the events checkin, promote, demote and deletion.  In all cases manage
        // any summary data relationship to ensure it points to the right version for
        // security.
        Id relId = null;
        Document doc = (Document)event.get_SourceObject();
        // The version series id doubles as the summary data id: updateSecuringVersion fetches
        // ClbSummaryData by it.
        Id vsId = doc.getProperties().getIdValue("VersionSeries");
        Id docId = doc.get_Id();
        HandlerCallContext hcc;
        if (event instanceof CheckinEvent) {
            //  Checkin->updateSecuringVersion only if checking in with release
            refreshDocIfNeeded(doc, "VersionStatus");  // Needed as property may not be there
            // A released checkin always becomes the securing version.
            if (doc.get_VersionStatus() == VersionStatus.RELEASED) {
                hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail("Secure Summary Data: checkin release doc id = "
                            + docId + ", version series id = "
                            + vsId);
                } // end if
                updateSecuringVersion(os, vsId, docId);
            } else {
                // Not released on checkin.  If no pre-existing released version either, still need
                // to set securing version.
                getVersionProps(doc);
                // When an earlier released version exists, a checkin that is not released leaves
                // the securing version unchanged.
                if (doc.get_ReleasedVersion() == null) {
                    hcc = HandlerCallContext.getInstance();
                    if (hcc.isDetailTraceEnabled()) {
                        hcc.traceDetail("Secure Summary Data: checkin not release doc id = "
                                + docId + ", version series id = "
                                + vsId);
                    } // end if
                    updateSecuringVersion(os, vsId, docId);
                } // end if
            } // end if
        } else if (event instanceof PromoteVersionEvent) {
            // Promote always sets securing version
            hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled()) {
                hcc.traceDetail("Secure Summary Data: promote doc id = "
                        + docId + ", version series id = "
                        + vsId);
            } // end if
            updateSecuringVersion(os, vsId, docId);
        } else if (event instanceof DemoteVersionEvent) {
            // Demote sets securing version to either the pre-existing released version,
            // if there was one, or to the default current version.
            getVersionProps(doc);
            // The released version wins over the current one; when both are null, nothing is
            // updated.
            relId = P8Util.getNullIdValue(doc, "ReleasedVersion");
            if (relId == null) {
                relId = P8Util.getNullIdValue(doc, "CurrentVersion");
            } // end if
            if (relId != null) {
                // Use doc id from this version for logging.  Release version id
                // used by updateSecuringVersion
                docId = relId;
                hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail("Secure Summary Data: demote doc id = "
                            + docId + ", version series id = "
                            + vsId);
                } // end if
                updateSecuringVersion(os, vsId, relId);
            }
        }  else if (event instanceof DeletionEvent) {
            // Event is doc deletion.  Get the Id of another version and update the
            // summary data securing version to point to it.  The first query returns
            // the minor = 0 versions, latest major first, so if one of them is not
            // the deleted document, we don't need a second query.
            StringBuffer query = new StringBuffer("SELECT ");
            query.append("Id, MajorVersionNumber");
            query.append(" FROM Document WHERE ");
            query.append("VersionSeries");
            query.append(" = " + vsId + " AND ");
            query.append("MinorVersionNumber");
            query.append(" = 0 ORDER BY ");
            query.append("MajorVersionNumber");
            query.append(" DESC");
            // Up to two passes.  If no other minor 0 version is found, do the big query
            // and find the right version.
            SearchScope ss = new SearchScope(os);
            SearchSQL sql = new SearchSQL();
            boolean foundVer = false;
            // With versions 1.0, 2.0 and 2.1 and 2.0 deleted, the first pass returns 2.0 then 1.0,
            // skips 2.0 and secures 1.0. With only 0.1 and 0.2 and 0.2 deleted, the first pass is
            // empty and the second returns 0.2 then 0.1, securing 0.1.
            for (int i = 0; i < 2; i++) {
                sql.setQueryString(query.toString());
                RepositoryRowSet rs = ss.fetchRows(sql, null, null, null);
                if (!(rs.isEmpty())) {
                    Iterator it = rs.iterator();
                    while (it.hasNext()) {
                        RepositoryRow rr = (RepositoryRow) it.next();
                        Id secureId = rr.getProperties().getIdValue("Id");
                        // The deleted document can still appear in the results, so it is skipped
                        // by id.
                        if (!secureId.equals(event.get_SourceObjectId())) {
                            updateSecuringVersion(os, vsId, secureId);
                            foundVer = true;
                            break;
                        } // end if
                    }
                    // Also ends the outer loop, so the second query never runs once a version is
                    // chosen.
                    if (foundVer) {
                        break;
                    } // end if
                } // end if
                // If it gets here twice and didn't find it, no other version
                // remains, so don't make any attempt to sync the securing version.
                // In the second pass (only runs if not found), drop the minor = 0
                // restriction and order the result as major desc, minor desc.
                if (i == 0) {
                    // Built only after the first pass; after the second pass the loop simply ends.
                    query = new StringBuffer("SELECT ");
                    query.append("Id, MajorVersionNumber, MinorVersionNumber");
                    query.append(" FROM Document WHERE ");
                    query.append("VersionSeries");
                    query.append(" = " + vsId);
                    query.append(" ORDER BY ");
                    query.append("MajorVersionNumber DESC, MinorVersionNumber DESC");
                } // end if
            } // end for
        } // end if
    } // end determineSecuringVersion
    
    /**
     *  Some operations don't set all the version-related properties.
     *  Call this method to assure that the document object has the
     *  current and released version properties set.
     * @param doc to work with
     */
    private static void getVersionProps(Document doc) {
        // Fetches both properties in one call when either is missing.
        if (!doc.getProperties().isPropertyPresent("CurrentVersion")
                || !doc.getProperties().isPropertyPresent("ReleasedVersion")) {
            // Not there?  Go get them then.
            doc.fetchProperties(securingVersionProps);
        } // end if
    } // end getVersionProps
    
    /**
     *  Some operations don't set all the version-related properties.
     *  Call this method to assure that the document object has the
     *  given property set.
     * @param doc to work with
     * @param propertyName to assure proper state of
     */
    private static void refreshDocIfNeeded(Document doc, String propertyName) {
        if (!doc.getProperties().isPropertyPresent(propertyName)) {
            // Not there?  Go get it then.
            doc.fetchProperties(new String[]{propertyName});
        } // end if
    } // end refreshDocIfNeeded
    
    /**
     *  Updates the document pointed to by the securing version
     *  property on the summary data object referred to by sdId.
     * @param os to work with
     * @param sdId id of the CmAbstractPersistable that is the summary data object
     * @param docId id of the new securing version document
     */
    private static void updateSecuringVersion(ObjectStore os, Id sdId, Id docId) {
        // A failed fetch is treated the same as missing summary data: nothing is changed.
        CmAbstractPersistable summaryData = null;
        try {
            summaryData = 
                Factory.CmAbstractPersistable
                .fetchInstance(os, "ClbSummaryData", sdId, null);
        } catch (Exception e) {
            // Do nothing, handled below
        } // end try/catch
        if (summaryData == null) {
            return;
        } // end if
        // If we're pointing at the same securing version, don't do anything.
        Id currentSecuringVersion = summaryData.getProperties().getIdValue("ClbSecuringVersion");
        // Compared by string form; an equal id skips the save.
        String currentOVP = currentSecuringVersion.toString();
        String newOVP = docId.toString();
        if (!currentOVP.equals(newOVP)) {
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled()) {
                hcc.traceDetail("Secure Summary Data: Updating SecuringVersion on SummaryData to point to "
                         + docId);
            }
            // getInstance builds a reference without a server round trip, which is enough to set
            // an object-valued property.
            Document sv = Factory.Document.getInstance(os, "Document", docId);
            summaryData.getProperties().putObjectValue("ClbSecuringVersion", sv);
            summaryData.save(RefreshMode.NO_REFRESH);
        } // end if
    } // end updateSecuringVersion
    
    /**
     *  When a Version Series is deleted, also delete the corresponding summary data.
     * @param os to work with
     * @param event from the event system
     * @param subId from the event system
     */
    public static void handleVersionSeriesDelete(ObjectStore os, ObjectChangeEvent event, Id subId) {
        // If the event was not deletion, don't do anything.
        if (!(event instanceof DeletionEvent)) {
            return;
        } // end if
        CmAbstractPersistable summaryData = null;
        
        // When this event occurs, the Document object on which the event occurred
        // is still valid.  See if any other versions remain.
        Document doc = (Document)event.get_SourceObject();
        IndependentObjectSet ios = 
            doc.getProperties().get("Versions").getIndependentObjectSetValue();
        Iterator it = ios.iterator();
        // Skips one entry; the summary data is deleted only when the Versions set holds exactly
        // one document.
        it.next();
        if (!it.hasNext()) {
            Id vsId = doc.getProperties().getIdValue("VersionSeries");
            try {
                // Fetched from the event's object store, using the version series id as the
                // summary data id.
                summaryData = 
                    Factory.CmAbstractPersistable
                    .fetchInstance(event.getObjectStore(), "ClbSummaryData", vsId, null);
            } catch (EngineRuntimeException e) {
                // If none found, do nothing.
            } // end try/catch
            if (summaryData != null) {
                // Drop a message in the shared map identifying the deleted document
                // before deleting the summary data.
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                // Put before the delete so the id is already in the shared map while the summary
                // data deletion is processed.
                hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentObjectChangeEventHandler.DELETE", event.get_SourceObjectId());
                // delete() only marks the object; the save that follows commits the deletion.
                summaryData.delete();
                summaryData.save(RefreshMode.NO_REFRESH);
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail("socialcollaboration: version series deleted, summary data also deleted");
                } // end if
            } // end if
        } // end if
    } // end handleVersionSeriesDelete
    
    /**
     * Decides whether the current user may delete a social collaboration object
     * associated with a document.  Unless in a cascade delete, a user who is not
     * the creator of the object needs the modify right on the enclosing teamspace;
     * otherwise the deletion is disallowed.
     * @param scObject the social collaboration object
     * @param document the document thought to be associated with the scObject
     */
    public static void allowSCDelete(CmAbstractPersistable scObject, Document document) {
        // During a cascade delete, neither the creator check nor the teamspace check applies.
        if (P8Util.inCascadeDelete(document)) {
            return;
        } // end if
        // If the deleting user is not the one who created the social collaboration
        // object, the requirement is that the user has TEAMSPACE-MODIFY on the
        // enclosing teamspace.
        User user = P8Util.getCurrentUser(scObject.getObjectStore());
        // Without a resolvable user, the deletion is refused outright.
        if (user == null) {
            throw new ClbRuntimeException(ClbReasonCode.DELETE_NOT_ALLOWED, null);
        } // end if
        // The creator is compared with the user's short name; the creator may always delete.
        if (!scObject.get_Creator().equals(user.get_ShortName())) {
            // See if it's in a teamspace.  If it is, then get the teamspace and verify
            // whether the user has modify.
            Folder fldr = null;
            StringBuffer query = new StringBuffer("SELECT ");
            query.append("fl.Id, fl.ClassDescription, fl.ClbTeamspace");
            query.append(" FROM Folder fl INNER JOIN DynamicReferentialContainmentRelationship dr ON ");
            query.append("fl.Id = dr.Tail");
            query.append(" WHERE dr.VersionSeries = Object('" 
                    + scObject.getProperties().getIdValue("ClbSummaryData") + "')");
            SearchScope ss = new SearchScope(scObject.getObjectStore());
            SearchSQL sql = new SearchSQL();
            sql.setQueryString(query.toString());
            // Additional property filter as cannot guarantee custom class properties
            // are there for folders in general.
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(0, null, null, "ClbTeamspace", null);
            pf.addIncludeProperty(0, null, null, "ClassDescription", null);
            IndependentObjectSet ios = ss.fetchObjects(sql, null, pf, null);
            // Only the first folder returned is checked, even when the version series is filed in
            // several.
            if (!(ios.isEmpty())) {
                Iterator it = ios.iterator();
                fldr = (Folder) it.next();
            } // end if
            // If not found in a folder, the delete is allowed.
            if (fldr != null) {
                Folder ts = (Folder)fldr.getProperties().getObjectValue("ClbTeamspace");
                // If it was in a teamspace, this is either a child folder or
                // the teamspace folder itself.  In the latter case, the
                // ClbTeamspace property is null and we can do the access
                // check on the enclosing folder.
                if (ts == null && fldr.get_ClassDescription().describedIsOfClass("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}")) {
                    // The folder is the teamspace itself, so its own rights are checked.
                    ts = fldr;
                } // end if
                // A folder outside any teamspace allows the delete.
                if (ts != null) {
                    HandlerCallContext hcc = HandlerCallContext.getInstance();
                    ObjectReference objRef = ts.getObjectReference();
                    // The access mask is computed for the calling principal's name, not for the
                    // User fetched above.
                    Integer access = hcc.getAccessAllowedFor(objRef, CallState.getCallContext().getSecurityContext().getPrincipal().getName());
                    // See if the ClbModify right is granted.
                    if ((access & 0x10000) == 0) {
                        // No modify right, show error
                        throw new ClbRuntimeException(ClbReasonCode.DELETE_NOT_ALLOWED, null);
                    } // end if - no modify
                } // end if - we found the teamspace
            } // end if  - object was in folder
        } // end if - logged in user different than original creator
    } // end allowSCDelete
    
    /**
     *  Retrieves the summary data download record that has the specified summary data
     *  and the SID of the specified user.
     * @param os object store to search within
     * @param sdId to match against ClbSummaryData
     * @param userSID to match against ClbOriginator
     * @return the download record if found, null if not found
     */
    private static CmAbstractPersistable getDownloadRecord(ObjectStore os, Id sdId, String userSID) {
        // Returns the first match only; a second record for the same pair is not detected.
        CmAbstractPersistable dr = null;
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("Id, ClbDocumentMajorVersion, ClbDocumentMinorVersion");
        query.append(" FROM ClbDownloadRecord WHERE ");
        query.append("ClbSummaryData = Object('" + sdId + "') AND ");
        query.append("ClbOriginator = '" + userSID + "'");
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(query.toString());
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
        if (!(ios.isEmpty())) {
            Iterator it = ios.iterator();
            dr = (CmAbstractPersistable) it.next();
        } // end if
        return dr;
    } // end getDownloadRecord()
} // end class SocialCollaborationImpl
