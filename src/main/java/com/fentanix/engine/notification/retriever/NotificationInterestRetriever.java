/*
 * Looks up notification interest records in an object store by building query text and running it
 * through SearchScope. The public methods each assemble a query for one event, target object,
 * user, version series or folder. They then hand it to one of three private doQuery overloads,
 * which turn each returned row into a NotificationInterestInfoImpl, a NotificationInterestPair or
 * a bare Id and append it to a list the caller owns. Pair and Id results are kept unique by id, so
 * several queries can fill one list in sequence and a later query cannot add an id an earlier one
 * already supplied. Every method is static and no state is held between calls; the
 * HandlerCallContext is fetched per call only to write detail traces.
 */
package com.fentanix.engine.notification.retriever;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.NotificationDocumentInfo;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationFolderInfo;
import com.fentanix.engine.notification.NotificationInterestInfo;
import com.fentanix.engine.notification.constants.NotificationConstants;
import com.fentanix.engine.notification.impl.NotificationInterestInfoImpl;
import com.fentanix.engine.notification.impl.NotificationInterestPair;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collaboration Event store interest retrieval utilities.
 */
public class NotificationInterestRetriever {
    /**
     * Chooses the folder or document query by the event type, traces the count and every match
     * when detail tracing is on, then stores the result on the event before returning that same
     * list, so later steps can read it from the event as well as from the return value. Only the
     * document path uses the event's interest pair list; the folder path builds its targets from
     * the folder info alone.
     */
    public static ArrayList<NotificationInterestInfo> getImmediateEmailInterests(ObjectStore os,
            NotificationEventInfo eventInfo)
    {
        ArrayList<NotificationInterestInfo> list =
               new ArrayList<NotificationInterestInfo>();
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        Boolean isDeleteEvent = null;
        ArrayList<NotificationInterestPair> interestList = eventInfo.getInterestPairList();

        if (eventInfo.getEventType().isFolderEvent()) {
            isDeleteEvent = eventInfo.getEventType().isFolderDeleteEvent();
            NotificationFolderInfo folderInfo = eventInfo.getFolder();
            list = getImmediateEmailInterests(os, folderInfo, isDeleteEvent);
            if (hcc.isDetailTraceEnabled()) {
                Integer size = list.size();
                hcc.traceDetail(
                        " Notifications: NotificationInterestRetriever.getImmediateEmailInterests(): folders, count = " + size);
            }
        }
        else {  // document event
            isDeleteEvent = eventInfo.getEventType().isDocumentVersionDeleteEvent();
            NotificationDocumentInfo documentInfo = eventInfo.getDocument();
            // The document query is driven by the pairs already attached to the event, not by the
            // document's own id, so its results depend on how that pair list was filled.
            list = getImmediateEmailInterests(os, documentInfo, isDeleteEvent, interestList);
            if (hcc.isDetailTraceEnabled()) {
                Integer size = list.size();
                hcc.traceDetail(
                        " Notifications: NotificationInterestRetriever.getImmediateEmailInterests(): documents, count = " + size);
            }
        }

        if (hcc.isDetailTraceEnabled()) {
            if (list.isEmpty()) {
                hcc.traceDetail(" Notifications:      NONE");
            }
            else {
                // One trace line is written per interest, using each entry's toString, so a long
                // result list produces a long trace.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    NotificationInterestInfo interestInfo =
                           (NotificationInterestInfo)it.next();
                    hcc.traceDetail(" Notifications:     " + interestInfo.toString());
                }
            }
        }

        eventInfo.setImmediateEmailInterestInfoList(list);
        return list;
    }

    /**
     * Returns the ids of interest records that point at the given object and whose target delete
     * date is still null. For example, object X gives SELECT Id FROM ClbNotificationInterest WHERE
     * ClbInterestTargetObjectId = X AND ClbInterestTargetObjectDeleteDate IS NULL.
     */
    public static IdList getInterestTargetObjectDeleteCandidates(ObjectStore os, Id sourceObjectId)
    {
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("Id");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(sourceObjectId);
        query.append(" AND ");
        query.append("ClbInterestTargetObjectDeleteDate");
        query.append(" IS NULL");
        String sql = query.toString();

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: NotificationInterestRetriever: getInterestTargetObjectDeleteCandidates()");
            hcc.traceDetail(" Notifications: select query = " + sql);
        }

        IdList list = Factory.IdList.createList();
        // Passing Id as the id column collects the ids of the interest records themselves, unlike
        // the DISTINCT methods, which key their results by target object id; the IdList overload
        // skips ids it already holds.
        doQuery(os, sql, list, "Id");
        return list;
    }

    /**
     * Reads the locale from one interest record owned by the user; TOP 1 limits the fetch because
     * only the first row is read. Throws ClbRuntimeException when the user has no interest record
     * or that record has no locale, so a returned value is never null.
     */
    public static String getUserLocale(ObjectStore os, User user)
    {
        String locale = null;
        String userId = user.get_Id();
        StringBuffer query = new StringBuffer("SELECT TOP 1 ");
        query.append("ClbLocale");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbUser");
        query.append(" = SecurityPrincipal('");
        // quotes inside the id are doubled so they stay inside the string literal
        query.append(userId == null ? null : userId.replace("'", "''"));
        query.append("')");
        String searchString = query.toString();

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: NotificationInterestRetriever: getUserLocale(): query = " + searchString);
        }
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
        Iterator it = ios.iterator();
        // If the query returns no row, locale stays null and the check below throws rather than
        // returning a default.
        if (it.hasNext()) {
            IndependentObject io = (IndependentObject)it.next();
            locale = io.getProperties().getStringValue("ClbLocale");

            if (hcc.isDetailTraceEnabled() && locale != null) {
                hcc.traceDetail(" Notifications: user = " + user +
                        ", locale = " + locale);
            }
        }
        if (locale == null) {
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
        }

        return locale;
    }

    /**
     * Wraps each row in a NotificationInterestInfoImpl and appends it to the caller's list with no
     * duplicate check, so two records that both match the query give two entries.
     */
    private static void doQuery(ObjectStore os, String searchString,
            ArrayList<NotificationInterestInfo> list)
    {
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
        Iterator it = ios.iterator();
        while (it.hasNext()) {
            IndependentObject io = (IndependentObject)it.next();
            NotificationInterestInfo interest = new NotificationInterestInfoImpl(io);
            list.add(interest);
        }
    }

    /**
     * Turns each row into an interest pair and skips a row whose id is already in the list, so
     * pairs stay unique by id across repeated calls on the same list. The type comes from the
     * first of the document and folder columns that holds a value, else from the teamspace column.
     * A row with none of them throws ClbRuntimeException.
     */
    private static void doQuery(ObjectStore os, String searchString,
            ArrayList<NotificationInterestPair> list, String idPropertyName)
    {
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        Iterator it = ios.iterator();
        // Both are declared outside the loop, but each branch below sets both or throws, so no
        // value from an earlier row is carried into a later pair.
        Integer interestType = null;
        IndependentObject obj = null;
        while (it.hasNext()) {
            IndependentObject io = (IndependentObject)it.next();
            Id interestId = io.getProperties().getIdValue(idPropertyName);
            // A row whose id is already present is skipped, so the pair added first keeps its
            // type. The check scans the whole list, so filling a list of n pairs costs up to n
            // comparisons per row.
            if (!listContainsInterest(list, interestId)) {
                // The order of these checks matters. A row that carries the folder and the
                // teamspace column, as in the folder queries, is typed by the one that holds a value.
                if (io.getProperties().isPropertyPresent("ClbDocumentOfInterest")
                        && io.getProperties().getObjectValue("ClbDocumentOfInterest") != null) {
                    obj = (IndependentObject)io.getProperties().getObjectValue("ClbDocumentOfInterest");
                    interestType = NotificationInterestPair.DOCUMENT_INTEREST_TYPE;
                }
                else if (io.getProperties().isPropertyPresent("ClbFolderOfInterest")
                        && io.getProperties().getObjectValue("ClbFolderOfInterest") != null) {
                    obj = (IndependentObject)io.getProperties().getObjectValue("ClbFolderOfInterest");
                    interestType = NotificationInterestPair.FOLDER_INTEREST_TYPE;
                }
                else if (io.getProperties().isPropertyPresent("ClbTeamspaceOfInterest")) {
                    obj = (IndependentObject)io.getProperties().getObjectValue("ClbTeamspaceOfInterest");
                    interestType = NotificationInterestPair.TEAMSPACE_INTEREST_TYPE;
                }
                else {
                    throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
                }
                // Only the id of the referenced object is kept in the pair, not the fetched
                // object.
                Id objectOfInterestId = obj.getProperties().getIdValue("Id");

                NotificationInterestPair pair = new NotificationInterestPair(interestId,
                        objectOfInterestId, interestType);
                list.add(pair);
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail(" Notifications:     interest id: " + interestId);
                }
            }
        }
    }

    /**
     * Collects the idPropertyName column of each row into the IdList, skipping ids it already
     * holds, so an id returned by several rows, or already present from an earlier call, appears
     * once.
     */
    private static void doQuery(ObjectStore os, String searchString,
            IdList list, String idPropertyName)
    {
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        for(java.util.Iterator<?> it = ios.iterator(); it.hasNext();) {
            IndependentObject io = (IndependentObject)it.next();
            Id interestId = io.getProperties().getIdValue(idPropertyName);
            if (!list.contains(interestId)) {
                list.add(interestId);
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail(" Notifications:     interest id: " + interestId);
                }
            }
        }
    }

    /**
     * Finds immediate email interests on the folder, its teamspace or its parent folder; folderId
     * must be non-null because its toString is called. Example: folder F in teamspace T with
     * parent P gives AND (ClbInterestTargetObjectId = F OR ClbInterestTargetObjectId = T OR
     * ClbInterestTargetObjectId = P). With parent T the last term is dropped, and with no
     * teamspace only F and P remain.
     */
    private static ArrayList<NotificationInterestInfo> getImmediateEmailInterests(ObjectStore os,
            NotificationFolderInfo folderInfo, Boolean isDeleteEvent)
    {
        ArrayList<NotificationInterestInfo> list =
                new ArrayList<NotificationInterestInfo>();
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        Id folderId = folderInfo.getObjectId();
        Id teamspaceId = folderInfo.getTeamspaceId();
        Id parentFolderId = folderInfo.getTargetId();

        StringBuffer query = new StringBuffer("SELECT ");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbFolderOfInterest");
        query.append(", ");
        query.append("ClbTeamspaceOfInterest");
        query.append(", ");
        query.append("ClbNotificationMethod");
        query.append(", ");
        query.append("ClbUser");
        query.append(", ");
        query.append("ClbLocale");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbNotificationMethod");
        query.append(" = ");
        query.append(NotificationConstants.NOTIFICATION_METHOD_IMMEDIATE_EMAIL);
        // The parentheses keep the method filter on every target term; without them AND would bind
        // only to the first term, and records on the other targets would match whatever their
        // notification method.
        query.append(" AND (");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(folderId.toString());

        if (teamspaceId != null) {
            query.append(" OR ");
            query.append("ClbInterestTargetObjectId");
            query.append(" = ");
            query.append(teamspaceId.toString());

            // If the parent folder is the teamspace itself, only the
            // teamspace is used as the interest target

            if (parentFolderId != null &&
                teamspaceId.equals(parentFolderId)) {
                // Clearing the local copy changes only the query text, so the teamspace id is not
                // listed twice; folderInfo still holds its target id.
                parentFolderId = null;
            }
        }

        if (parentFolderId != null) {
            query.append(" OR ");
            query.append("ClbInterestTargetObjectId");
            query.append(" = ");
            query.append(parentFolderId.toString());
        }
        query.append(")");

        String s = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for immediate email interests (folders): " + s);
        }
        // Rows go through the NotificationInterestInfo overload, so every matching record is
        // returned, including several on the same target.
        doQuery(os, s, list);

        return list;
    }

    /**
     * Matches immediate email interests whose target is any interest id in the given pair list,
     * joined by OR inside one group. Pairs built by the DISTINCT methods here store the target
     * object id as their interest id, which is why it is compared with ClbInterestTargetObjectId.
     * Example: pairs with ids A and B give AND (ClbInterestTargetObjectId = A OR
     * ClbInterestTargetObjectId = B).
     */
    private static ArrayList<NotificationInterestInfo> getImmediateEmailInterests(ObjectStore os,
            NotificationDocumentInfo documentInfo,
            Boolean isDeleteEvent,
            ArrayList<NotificationInterestPair> interestList)
    {
        ArrayList<NotificationInterestInfo> list =
                new ArrayList<NotificationInterestInfo>();
        NotificationInterestPair interestPair = null;
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        int size = interestList.size();

        StringBuffer query = new StringBuffer("SELECT ");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbDocumentOfInterest");
        query.append(", ");
        query.append("ClbNotificationMethod");
        query.append(", ");
        query.append("ClbUser");
        query.append(", ");
        query.append("ClbLocale");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbNotificationMethod");
        query.append(" = ");
        query.append(NotificationConstants.NOTIFICATION_METHOD_IMMEDIATE_EMAIL);
        query.append(" AND (");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");

        String interestIdStr = null;
        // The single-pair branch writes the same text the loop would write for one element: just
        // the one id, with no OR.
        if (size == 1) {
            interestPair = interestList.get(0);
            interestIdStr = interestPair.getInterestId().toString();
            query.append(interestIdStr);
        }
        else {
            for (int ix = 0; ix < size; ix++) {
                if (ix > 0) {
                    query.append(" OR ");
                    query.append("ClbInterestTargetObjectId");
                    query.append(" = ");
                }
                interestPair = interestList.get(ix);
                interestIdStr = interestPair.getInterestId().toString();
                query.append(interestIdStr);
            }
        }
        query.append(")");
        String s = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for immediate email interests (docs): " + s);
        }
        doQuery(os, s, list);

        return list;
    }

   /*
     * Get the distinct interests targeting the version series, the folder
     * or the teamspace.
     */
    public static ArrayList<NotificationInterestPair> getDISTINCTDRCRInterests(ObjectStore os,
            Id versionSeriesId, Id folderId, Id teamspaceId)
    {
        // Matches interests whose target is the version series, the folder or, when given, the
        // teamspace; versionSeriesId and folderId must be non-null because their toString is
        // called. DISTINCT removes identical rows, and doQuery then keys pairs by target id, so
        // several records on one target collapse to the first row returned.
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        ArrayList<NotificationInterestPair> list =
                new ArrayList<NotificationInterestPair>();

        StringBuffer query = new StringBuffer("SELECT DISTINCT ");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbDocumentOfInterest");
        query.append(", ");
        query.append("ClbFolderOfInterest");
        query.append(", ");
        query.append("ClbTeamspaceOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(versionSeriesId.toString());
        // Every term is joined by OR, so the grouping does not change which rows match. Example:
        // series V, folder F, teamspace T give WHERE ClbInterestTargetObjectId = V OR (
        // ClbInterestTargetObjectId = F OR ClbInterestTargetObjectId = T ).
        query.append(" OR ( ");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(folderId.toString());

        if (teamspaceId != null) {
            query.append(" OR ");
            query.append("ClbInterestTargetObjectId");
            query.append(" = ");
            query.append(teamspaceId.toString());
        }
        query.append(" )");
        String searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for DISTINCT DRCR interests: " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        return list;
   }


   /*
     * Get the interest list for a version series.  Interests can
     * be direct (on the document) or indirect (on the teamspace or
     * folder containing the document).
     */
    public static ArrayList<NotificationInterestPair> getDISTINCTDocumentInterests(ObjectStore os,
            Id versionSeriesId)
    {
        // Runs three queries into one list: interests on the teamspace recorded on containment
        // rows for the version series, then on the Tail of those rows, then on the version series
        // itself. Each query selects only one of the object columns, so its rows are typed
        // teamspace, folder and document in turn. Because doQuery keeps the first pair for each
        // target id, this order decides which query a shared target is credited to.
        ArrayList<NotificationInterestPair> list =
               new ArrayList<NotificationInterestPair>();
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: NotificationInterestRetriever: getDocumentInterests()");
        }

        StringBuffer query = new StringBuffer("SELECT DISTINCT T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbTeamspaceOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" T1 INNER JOIN ");
        query.append("DynamicReferentialContainmentRelationship");
        query.append(" T2 ON T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(" = T2.ClbTeamspace");
        query.append(" WHERE T2.VersionSeries");
        query.append(" = ");
        query.append(versionSeriesId);
        String searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for document interests by indirect teamspace: " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        // The same list is passed to every query, so the duplicate check covers ids found by
        // earlier queries, not just repeats within one result.
        query = new StringBuffer("SELECT DISTINCT T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbFolderOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" T1 INNER JOIN ");
        query.append("DynamicReferentialContainmentRelationship");
        query.append(" T2 ON T1.");
        query.append("ClbInterestTargetObjectId");
        // Joins on Tail instead of ClbTeamspace; apart from that and the selected object column,
        // this query matches the first.
        query.append(" = T2.Tail");
        query.append(" WHERE T2.VersionSeries");
        query.append(" = ");
        query.append(versionSeriesId);
        searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for document interests by indirect folder: " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        // The direct query runs last, so a target already found through a teamspace or a Tail join
        // is not added again as a document interest.
        query = new StringBuffer("SELECT DISTINCT ");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbDocumentOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(versionSeriesId);
        searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for document interests by direct document: " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        return list;
   }

   /*
     * Get the interest list for a folder from its teamspace, the
     * folder itself and the possible parent folder.
     */
    public static ArrayList<NotificationInterestPair> getDISTINCTFolderInterests(ObjectStore os,
            Id folderId, Id parentFolderId)
    {
        // First collects interests on the folder's teamspace by joining Folder on its ClbTeamspace
        // column, then interests on the folder itself or, when given, its parent. Teamspace pairs
        // are added first, so a target found by both queries keeps the teamspace type. Example:
        // folder F with parent P in teamspace T, each with an interest record, gives pairs for T,
        // then F, then P.
        ArrayList<NotificationInterestPair> list =
              new ArrayList<NotificationInterestPair>();
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        hcc.traceDetail(" Notifications: NotificationInterestRetriever: getFolderInterests()");

        StringBuffer query = new StringBuffer("SELECT DISTINCT T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbTeamspaceOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" T1 INNER JOIN ");
        query.append("Folder");
        query.append(" T2 ON T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(" = T2.ClbTeamspace");
        query.append(" WHERE T2.");
        query.append("Id");
        query.append(" = ");
        query.append(folderId);
        String searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for folder interests by indirect teamspace: " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        query = new StringBuffer("SELECT DISTINCT ");
        query.append("ClbInterestTargetObjectId");
        query.append(", ");
        query.append("ClbFolderOfInterest");
        query.append(", ");
        query.append("ClbTeamspaceOfInterest");
        query.append(" FROM ");
        query.append("ClbNotificationInterest");
        query.append(" WHERE ");
        query.append("ClbInterestTargetObjectId");
        query.append(" = ");
        query.append(folderId);
        // Unlike the immediate email folder query, the parent is not compared with the teamspace
        // here; a parent that is the teamspace is still skipped in the list because its target id
        // is already present from the first query.
        if (parentFolderId != null) {
            query.append(" OR ");
            query.append("ClbInterestTargetObjectId");
            query.append(" = ");
            query.append(parentFolderId);
        }
        searchString = query.toString();

        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail(" Notifications: query for folder interests by direct folder (or parent folder): " + searchString);
        }
        doQuery(os, searchString, list, "ClbInterestTargetObjectId");

        return list;
    }

    /**
     * Compares each stored pair's interest id with the given one by equals and returns on the
     * first match; an empty list gives false. The scan is linear, and doQuery runs it once per
     * returned row.
     */
    private static boolean listContainsInterest(ArrayList<NotificationInterestPair> list, Id interestId)
    {
        for(Iterator<NotificationInterestPair> it = list.iterator(); it.hasNext();) {
            NotificationInterestPair obj = it.next();
            if (obj.getInterestId().equals(interestId)) {
                return true;
            }
        }
        return false;
    }
}
