/*
 * Builds and saves notification queue entries when a document, folder, version series or
 * containment relationship changes, but only when some stored interest covers the changed object.
 * Each public create method checks that the event class is supported for its object kind, maps it
 * to an event type, passes the work to a private builder, and saves the entry that comes back; a
 * null entry means nothing is saved. The builders top up missing properties, collect interest
 * pairs, copy a snapshot of the object onto the entry, and work out from its ACL who may see it.
 * Each interest pair is then narrowed to the grantees that its own object's ACL also allows, and
 * the whole list is serialized into the entry's ClbInterests bytes.
 */
package com.fentanix.engine.notification.persister;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.SecurityPrincipalType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.P8Util;
import com.fentanix.engine.collaboration.renderfeed.VerifyAccess;
import com.fentanix.engine.notification.impl.NotificationEvents;
import com.fentanix.engine.notification.impl.NotificationFolderContext;
import com.fentanix.engine.notification.impl.NotificationInterestPair;
import com.fentanix.engine.notification.impl.NotificationVersionSeriesContext;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates ClbNotificationQueueEntry objects for document, folder, version series and
 * DRCR events. Each entry holds snapshot properties of the changed object (id, version
 * numbers, name, class, actor, etc.) and the interest pairs that apply to it. The interest
 * pairs are serialized as NotificationInterestPair objects and stored on the ClbInterests
 * property.
 */
public class NotificationQueueEntryPersister
{
    /**
     * Kept as a constant because it is both fetched through DOCUMENT_PROPERTIES and read by name
     * when choosing the entry's object name.
     */
    private static final String DOCUMENT_TITLE = "DocumentTitle";
    /*
     * The following set of property names are needed to fetch persist,
     * and replicate the document or folder that was the subject of the event.
     */
    private static String[] DOCUMENT_PROPERTIES = new String[]
    { "Id", "MajorVersionNumber", "LastModifier", "VersionSeries", "ClassDescription", "Creator", "MinorVersionNumber", "DateLastModified", DOCUMENT_TITLE, "Permissions" };

    /**
     * Must list every property refreshIfNeeded(Folder) tests for; a name left out here would never
     * become present, so every call would fetch again.
     */
    private static String[] FOLDER_PROPERTIES = new String[]
    { "Id", "ClbTeamspace", "ClassDescription", "Permissions", "FolderName", "Parent", "DateLastModified" };

    /**
     * Fetched as a block when any of the four properties that
     * refreshIfNeeded(DynamicReferentialContainmentRelationship) checks is missing; Name is
     * fetched along with them but is not one of the checks.
     */
    private static String[] DRCR_PROPERTIES = new String[]
    { "ClbTeamspace", "Name", "Tail", "VersionSeries", "DateLastModified" };

    /**
     * Fetched only when a class description lacks its symbolic name, which becomes the entry's
     * ClbObjectClass.
     */
    private static String[] SYM_NAME = new String[]
    { "SymbolicName" };

    /**
     * Used as a full mask: a single ACL entry must carry every bit set here, not just one of them.
     */
    private static final int DOCUMENT_REQUIRED_VIEW_RIGHTS = 0x00000081; // VIEW CONTENT, VIEW META
    private static final int FOLDER_REQUIRED_VIEW_RIGHTS = 0x00000001; // VIEW META
    /**
     * Replaces the group name #AUTHENTICATED-USERS in getGroupSID before the group is fetched.
     */
    private static final String PRINCIPAL_ID_AUTHENTICATED_USERS = "S-1-5-11";

    /**
     * Handles a document change event. When the builder returns null (no current user, an ignored
     * update, or no matching interest), nothing is saved or traced.
     */
    public static void createDocumentNotificationQueueEntry(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        if (NotificationEvents.isSupportedEvent("Document", event.getClassName()))
        {
            Integer eventType = NotificationEvents.getEventType("Document", event.getClassName());
            Document doc = (Document) event.get_SourceObject();
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            CmAbstractQueueEntry entry = NotificationQueueEntryPersister.createDocumentQueueEntry(os, event, doc, eventType, null, false);
            if (entry != null)
            {
                // NO_REFRESH saves without reading the new entry's properties back, since nothing
                // here uses them after the save.
                entry.save(RefreshMode.NO_REFRESH);
                if (hcc.isDetailTraceEnabled())
                    hcc.traceDetail(" Notifications: Document activity stream entry created");
            }
        }
    }

    /**
     * Same flow as the document handler but for folders; the folder builder looks up
     * delete-pending interests itself, so there is no event-type branching here.
     */
    public static void createFolderNotificationQueueEntry(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        if (NotificationEvents.isSupportedEvent("Folder", event.getClassName()))
        {
            Integer eventType = NotificationEvents.getEventType("Folder", event.getClassName());
            Folder folder = (Folder) event.get_SourceObject();
            CmAbstractQueueEntry entry = NotificationQueueEntryPersister.createFolderQueueEntry(os, event, folder, eventType);
            if (entry != null)
            {
                entry.save(RefreshMode.NO_REFRESH);
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                    hcc.traceDetail(" Notifications: Folder activity stream entry created");
            }
        }
    }

    /**
     * Builds a document-style entry for a version series event, first choosing which document
     * stands for the series.
     */
    public static void createVersionSeriesNotificationQueueEntry(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        if (NotificationEvents.isSupportedEvent("VersionSeries", event.getClassName()))
        {
            Integer eventType = NotificationEvents.getEventType("VersionSeries", event.getClassName());
            Document doc = null;
            // for event type 61 the source object is the document itself
            if (eventType.intValue() == 61)
            {
                doc = (Document) event.get_SourceObject();
            }
            else
            {
                // The released version is preferred, and a series without one falls back to its
                // current version. If both are null, the builder returns null and no entry is
                // saved.
                VersionSeries vs = (VersionSeries) event.get_SourceObject();
                doc = (Document) vs.get_ReleasedVersion();
                if (doc == null)
                    doc = (Document) vs.get_CurrentVersion();
            }

            CmAbstractQueueEntry entry = NotificationQueueEntryPersister.createDocumentQueueEntry(os, event, doc, eventType, null, false);
            if (entry != null)
            {
                entry.save(RefreshMode.NO_REFRESH);
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                    hcc.traceDetail(" Notifications: Version Series activity stream entry created");
            }
        }
    }

    /**
     * Handles a document being filed in or removed from a folder: the relationship's head is the
     * document and its tail is the folder, which becomes the entry's target.
     */
    public static void createDRCRNotificationQueueEntry(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        if (NotificationEvents.isSupportedEvent("DynamicReferentialContainmentRelationship", event.getClassName()))
        {
            Integer eventType = NotificationEvents.getEventType("DynamicReferentialContainmentRelationship", event.getClassName());
            DynamicReferentialContainmentRelationship drcr = (DynamicReferentialContainmentRelationship) event
                    .get_SourceObject();
            Document doc = (Document) drcr.get_Head();
            Folder folder = (Folder) drcr.get_Tail();
            CmAbstractQueueEntry entry = NotificationQueueEntryPersister.createDRCRQueueEntry(os, event, drcr, doc, eventType, folder, true);
            if (entry != null)
            {
                entry.getProperties().putValue("ClbTargetId", folder.get_Id());
                entry.getProperties().putValue("ClbTargetName", folder.get_FolderName());
                entry.save(RefreshMode.NO_REFRESH);
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                    hcc.traceDetail(" Notifications: DRCR activity stream entry created, folder name = "
                            + folder.get_FolderName());
            }
        }
    }

    /**
     * Fetches DOCUMENT_PROPERTIES in one round trip if any of the ten properties the builders read
     * is missing, so the later getters do not each need their own fetch. Nothing is fetched when
     * all ten are already present.
     */
    private static void refreshIfNeeded(Document doc)
    {
        if (!doc.getProperties().isPropertyPresent("MajorVersionNumber")
                || !doc.getProperties().isPropertyPresent("LastModifier")
                || !doc.getProperties().isPropertyPresent("VersionSeries")
                || !doc.getProperties().isPropertyPresent("MinorVersionNumber")
                || !doc.getProperties().isPropertyPresent("ClassDescription")
                || !doc.getProperties().isPropertyPresent("Id")
                || !doc.getProperties().isPropertyPresent("Creator")
                || !doc.getProperties().isPropertyPresent("Permissions")
                || !doc.getProperties().isPropertyPresent("DateLastModified") || !doc.getProperties().isPropertyPresent(DOCUMENT_TITLE))
        {
            doc.setUpdateSequenceNumber(null);
            doc.fetchProperties(DOCUMENT_PROPERTIES);
        }
    }

    /**
     * Same all-or-nothing top-up for folders; it is also applied to the parent folder and to the
     * relationship's tail folder.
     */
    private static void refreshIfNeeded(Folder folder)
    {
        if (!folder.getProperties().isPropertyPresent("Id")
                || !folder.getProperties().isPropertyPresent("ClbTeamspace")
                || !folder.getProperties().isPropertyPresent("FolderName")
                || !folder.getProperties().isPropertyPresent("DateLastModified")
                || !folder.getProperties().isPropertyPresent("ClassDescription")
                || !folder.getProperties().isPropertyPresent("Parent")
                || !folder.getProperties().isPropertyPresent("Permissions"))
        {
            folder.fetchProperties(FOLDER_PROPERTIES);
        }
    }

    private static void refreshIfNeeded(DynamicReferentialContainmentRelationship drcr)
    {
        if (!drcr.getProperties().isPropertyPresent("Tail")
                || !drcr.getProperties().isPropertyPresent("ClbTeamspace")
                || !drcr.getProperties().isPropertyPresent("DateLastModified")
                || !drcr.getProperties().isPropertyPresent("VersionSeries"))
        {
            drcr.fetchProperties(DRCR_PROPERTIES);
        }
    }

    /**
     * Returns null without creating anything when the document is null, the current user cannot be
     * resolved, the update is flagged to be ignored, or no interest applies; otherwise it returns
     * an unsaved entry. Throws ClbRuntimeException if no principal in the document's ACL passes
     * the document view check.
     */
    private static CmAbstractQueueEntry createDocumentQueueEntry(ObjectStore os, ObjectChangeEvent event, Document doc,
            Integer eventType, Folder folder, boolean refreshDoc)
    {
        CmAbstractQueueEntry entry = null;

        if (doc == null)
            return entry;

        User actor = P8Util.getCurrentUser(os);
        if (actor == null)
            return entry;
        // Properties are topped up first. If any ACL entry still lacks a grantee name or type, a
        // full refresh reloads the document so that getGrantees can classify every entry.
        refreshIfNeeded(doc);
        if (!NotificationQueueEntryPersister.validatePermissions(doc))
            doc.refresh();

        // Interests are looked up by version series id rather than by this document's id.
        Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
        ClassDescription classDesc = doc.get_ClassDescription();
        if (!classDesc.getProperties().isPropertyPresent("SymbolicName"))
            classDesc.fetchProperties(SYM_NAME);
        String className = classDesc.get_SymbolicName();

        ArrayList<NotificationInterestPair> interestList = null;
        // For update events the version series context can mark the update as one to skip; in that
        // case no entry is built.
        if (NotificationEvents.isDocumentUpdate(eventType))
        {
            if (NotificationVersionSeriesContext.getIgnoreUpdate(os, doc))
                return entry;
        }

        // On a hard delete the interests come from the version series context's delete-pending
        // list instead of from a query.
        if (NotificationEvents.isVersionSeriesHardDelete(eventType))
        {
            interestList = NotificationVersionSeriesContext.getDeletePendingInterests(os, doc);
        }

        if (interestList == null) // not null only when handling a hard delete
            interestList = NotificationInterestRetriever.getDISTINCTDocumentInterests(os, versionSeriesId);
        if (!interestList.isEmpty())
        {
            // Created but not saved; the public caller saves it.
            entry = Factory.CmAbstractQueueEntry.createInstance(os, "ClbNotificationQueueEntry");
            entry.getProperties().putValue("ClbEventType", eventType);
            entry.getProperties().putValue("ClbEventDateTime", doc.get_DateLastModified());
            entry.getProperties().putValue("ClbObjectId", doc.get_Id());
            entry.getProperties().putValue("ClbActor", actor);
            entry.getProperties().putValue("ClbDocumentMajorVersion", doc.get_MajorVersionNumber());
            entry.getProperties().putValue("ClbDocumentMinorVersion", doc.get_MinorVersionNumber());
            entry.getProperties().putValue("ClbVersionSeriesId", versionSeriesId);
            entry.getProperties().putValue("ClbObjectClass", className);
            // Set the Object name of the queueentry object to the doc title, if null/empty then document id
            String objectName = doc.getProperties().getStringValue(DOCUMENT_TITLE);
            if (objectName == null || objectName.length() == 0)
            {
                objectName = doc.get_Id().toString();
            }
            entry.getProperties().putValue("ClbObjectName", objectName);
            // getDocumentGrantees fills both lists in place: principals that pass the view check
            // go into grantees, and DENY principals that fail it go into denied.
            StringList grantees = Factory.StringList.createList();
            StringList denied = Factory.StringList.createList();
            NotificationQueueEntryPersister.getDocumentGrantees(os, doc, grantees, denied);

            // An event that matches interests but that nobody may view is treated as an unexpected
            // state and aborts the event handling.
            if (grantees == null || grantees.size() == 0)
                throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);

            // setInterestGrantees fetches each pair's object of interest, so every pair costs one
            // extra fetch.
            int size = interestList.size();
            for (int ix = 0; ix < size; ix++)
            {
                NotificationInterestPair pair = interestList.get(ix);
                setInterestGrantees(os, pair, grantees, denied);
            }

            // Serialized only after every pair has its grantees and denied lists set, so the
            // stored bytes carry the filtered lists.
            byte[] data = serializeInterests(interestList);
            entry.getProperties().putValue("ClbInterests", data);
        }
        return entry;
    }

    /**
     * Like createDocumentQueueEntry, but interests are matched on the document's series, the
     * relationship's tail folder and its teamspace, and the entry also records the tail folder as
     * its target. Returns null when the head document is null, no current user is found, or no
     * interest matches.
     */
    private static CmAbstractQueueEntry createDRCRQueueEntry(ObjectStore os, ObjectChangeEvent event,
            DynamicReferentialContainmentRelationship drcr, Document doc, Integer eventType, Folder folder, boolean refreshDoc)
    {
        CmAbstractQueueEntry entry = null;

        if (doc == null)
            return entry;

        User actor = P8Util.getCurrentUser(os);
        if (actor == null)
            return entry;

        // The relationship is topped up before its teamspace and Tail ids are read below.
        refreshIfNeeded(drcr);
        refreshIfNeeded(doc);
        if (!NotificationQueueEntryPersister.validatePermissions(doc))
            doc.refresh();

        Id vsId = doc.getProperties().getIdValue("VersionSeries");
        Id teamspaceId = drcr.getProperties().getIdValue("ClbTeamspace");
        Id folderId = drcr.getProperties().getIdValue("Tail");
        ClassDescription classDesc = doc.get_ClassDescription();
        if (!classDesc.getProperties().isPropertyPresent("SymbolicName"))
            classDesc.fetchProperties(SYM_NAME);
        String className = classDesc.get_SymbolicName();
        // Interests can match on any of the three ids: the document's series, the tail folder, or
        // the teamspace.
        ArrayList<NotificationInterestPair> interestList = NotificationInterestRetriever.getDISTINCTDRCRInterests(os,
                vsId, folderId, teamspaceId);
        if (!interestList.isEmpty())
        {
            refreshIfNeeded(doc);
            Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
            entry = Factory.CmAbstractQueueEntry.createInstance(os, "ClbNotificationQueueEntry");
            entry.getProperties().putValue("ClbEventType", eventType);
            // The event time is the relationship's last modification, not the document's.
            entry.getProperties().putValue("ClbEventDateTime", drcr.get_DateLastModified());
            entry.getProperties().putValue("ClbObjectId", doc.get_Id());
            entry.getProperties().putValue("ClbActor", actor);
            entry.getProperties().putValue("ClbDocumentMajorVersion", doc.get_MajorVersionNumber());
            entry.getProperties().putValue("ClbDocumentMinorVersion", doc.get_MinorVersionNumber());
            entry.getProperties().putValue("ClbVersionSeriesId", versionSeriesId);
            entry.getProperties().putValue("ClbObjectClass", className);
            // Set the Object name of the queueentry object to the doc title, if null/empty then document id
            String objectName = doc.getProperties().getStringValue(DOCUMENT_TITLE);
            if (objectName == null || objectName.length() == 0)
            {
                objectName = doc.get_Id().toString();
            }
            entry.getProperties().putValue("ClbObjectName", objectName);
            // The passed folder is the relationship's tail. It is topped up so its name is loaded,
            // while the target id comes from the Tail property read earlier.
            refreshIfNeeded(folder);
            String folderName = folder.get_FolderName();
            entry.getProperties().putValue("ClbTargetId", folderId);
            entry.getProperties().putValue("ClbTargetName", folderName);
            StringList grantees = Factory.StringList.createList();
            StringList denied = Factory.StringList.createList();
            getDocumentGrantees(os, doc, grantees, denied);

            if (grantees == null || grantees.size() == 0)
                throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);

            int size = interestList.size();
            for (int ix = 0; ix < size; ix++)
            {
                NotificationInterestPair pair = interestList.get(ix);
                setInterestGrantees(os, pair, grantees, denied);
            }

            byte[] data = serializeInterests(interestList);
            entry.getProperties().putValue("ClbInterests", data);
        }
        return entry;
    }

    /**
     * Document ACL entries are tested against DOCUMENT_REQUIRED_VIEW_RIGHTS, and folder entries
     * below against FOLDER_REQUIRED_VIEW_RIGHTS.
     */
    private static void getDocumentGrantees(ObjectStore os, Document doc, StringList grantees, StringList denied)
    {
        AccessPermissionList apl = doc.get_Permissions();
        ObjectReference objRef = doc.getObjectReference();
        getGrantees(os, objRef, apl, DOCUMENT_REQUIRED_VIEW_RIGHTS, grantees, denied);
    }

    private static void getFolderGrantees(ObjectStore os, Folder f, StringList grantees, StringList denied)
    {
        AccessPermissionList apl = f.get_Permissions();
        ObjectReference objRef = f.getObjectReference();
        getGrantees(os, objRef, apl, FOLDER_REQUIRED_VIEW_RIGHTS, grantees, denied);
    }

    /**
     * Walks the ACL once and sorts principals. An allow entry for a user adds it to grantees when
     * the access check passes, and an allow entry for a group adds it when the group check records
     * any TRUE result. Principal types other than USER, GROUP and UNKNOWN are ignored, and UNKNOWN
     * aborts with a RuntimeException. A principal named in several entries can be added more than
     * once.
     */
    private static void getGrantees(ObjectStore os, ObjectReference objRef, AccessPermissionList apl, int requiredRights,
            StringList grantees, StringList denied)
    {
        Iterator<AccessPermission> it = apl.iterator();
        while (it.hasNext())
        {
            AccessPermission p = it.next();

            SecurityPrincipalType secType = p.get_GranteeType();
            String grantee = p.get_GranteeName();
            if (p.get_AccessType().equals(AccessType.DENY))
            {
                // A DENY principal is recorded only when the access check fails for it; otherwise
                // it goes into neither list.
                boolean hasAccess = VerifyAccess.userHasAccess(grantee, objRef, requiredRights);
                if (!hasAccess)
                {
                    denied.add(grantee);
                }
            }
            else
            {
                if (secType == SecurityPrincipalType.USER)
                {
                    boolean hasAccess = VerifyAccess.userHasAccess(grantee, objRef, requiredRights);
                    if (hasAccess)
                        grantees.add(grantee);
                }
                else if (secType == SecurityPrincipalType.GROUP)
                {
                    String origGrantee = grantee;
                    // The fetch uses the mapped name, but the ACL's own name is what gets stored,
                    // so setInterestGrantees can match it against GranteeName values in other
                    // ACLs.
                    grantee = getGroupSID(grantee);
                    Group group = Factory.Group.fetchInstance(os.getConnection(), grantee, null);
                    Map results = new HashMap();
                    VerifyAccess.checkGroupAccess(group, apl, results, requiredRights);
                    boolean hasAccess = results.containsValue(Boolean.TRUE);
                    if (hasAccess)
                        grantees.add(origGrantee);
                }
                else if (secType == SecurityPrincipalType.UNKNOWN)
                {
                    throw new RuntimeException("Invalid security principal type: UNKNOWN, grantee = " + grantee);
                }

            }
        }
    }

    /**
     * Narrows the changed object's grantees and denied principals to those that the interest's own
     * object also allows or denies, and stores the result on the pair. Document interests fetch
     * the document and test DOCUMENT_REQUIRED_VIEW_RIGHTS; every other interest type is treated as
     * a folder interest tested with FOLDER_REQUIRED_VIEW_RIGHTS.
     */
    private static void setInterestGrantees(ObjectStore os, NotificationInterestPair pair,
            StringList origGrantees, StringList origDenied)
    {
        int requiredRights = 0;
        AccessPermissionList acl = null;
        if (pair.getInterestType() == NotificationInterestPair.DOCUMENT_INTEREST_TYPE)
        {
            requiredRights = DOCUMENT_REQUIRED_VIEW_RIGHTS;
            Document d = NotificationQueueEntryPersister.getDocumentOfInterest(os, pair);
            acl = d.get_Permissions();
        }
        else
        {
            requiredRights = FOLDER_REQUIRED_VIEW_RIGHTS;
            Folder f = NotificationQueueEntryPersister.getFolderOfInterest(os, pair);
            acl = f.get_Permissions();
        }
        // A fresh list is built so the shared origGrantees stays intact for the next pair.
        ArrayList<String> grantees = new ArrayList<String>();
        HandlerCallContext.getInstance();
        Iterator<String> it = origGrantees.iterator();
        // A grantee survives only if one single ACL entry with a matching name (case ignored) is
        // an allow entry holding every required bit; rights spread over several entries are not
        // combined. For example, an entry with mask 0x01 gives 0x01 & 0x81 = 0x01, not 0x81, so it
        // fails for a document interest, while the same entry passes for a folder interest, where
        // the required value is 0x01.
        while (it.hasNext())
        {
            String origGrantee = it.next();
            Iterator<AccessPermission> ii = acl.iterator();
            while (ii.hasNext())
            {
                AccessPermission ap = ii.next();
                if (ap.get_GranteeName().equalsIgnoreCase(origGrantee))
                {
                    Integer mask = ap.get_AccessMask();
                    if ((mask.intValue() & requiredRights) == requiredRights)
                    {
                        if (!ap.get_AccessType().equals(AccessType.DENY))
                        {
                            grantees.add(origGrantee);
                            // The break stops a second matching allow entry from adding the same
                            // grantee again.
                            break;
                        }
                    }
                }
            }
        }
        // Always replaces the pair's grantees, even with an empty list.
        pair.setGrantees(grantees);
        // add in the denied list
        if (origDenied != null && origDenied.size() > 0)
        {
            // A denied principal is kept only when the interest object's ACL has a DENY entry for
            // it that carries every required bit. When the changed object had no denied
            // principals, setDenied is not called and the pair's denied list is left as it was.
            ArrayList<String> denied = new ArrayList<String>();
            it = origDenied.iterator();
            while (it.hasNext())
            {
                String origDeny = it.next();
                Iterator<AccessPermission> ii = acl.iterator();
                while (ii.hasNext())
                {
                    AccessPermission ap = ii.next();
                    if (ap.get_GranteeName().equalsIgnoreCase(origDeny))
                    {
                        Integer mask = ap.get_AccessMask();
                        if ((mask.intValue() & requiredRights) == requiredRights)
                        {
                            if (ap.get_AccessType().equals(AccessType.DENY))
                            {
                                denied.add(origDeny);
                                break;
                            }
                        }
                    }
                }
            }
            pair.setDenied(denied);
        }
    }

    /**
     * Returns null when no current user is found or no interest matches; otherwise it returns an
     * unsaved entry whose target is the folder's parent. Throws ClbRuntimeException if nobody in
     * the folder's ACL passes the folder view check.
     */
    private static CmAbstractQueueEntry createFolderQueueEntry(ObjectStore os, ObjectChangeEvent event, Folder folder,
            Integer eventType)
    {
        CmAbstractQueueEntry entry = null;

        User actor = P8Util.getCurrentUser(os);
        if (actor == null)
            return entry;

        refreshIfNeeded(folder);
        if (!NotificationQueueEntryPersister.validatePermissions(folder))
            folder.refresh();
        Id folderId = folder.get_Id();
        Id parentFolderId = folder.getProperties().getIdValue("Parent");

        ClassDescription classDesc = folder.get_ClassDescription();
        if (!classDesc.getProperties().isPropertyPresent("SymbolicName"))
            classDesc.fetchProperties(SYM_NAME);
        String className = classDesc.get_SymbolicName();

        // The delete-pending lookup runs for every folder event; a null result falls through to
        // the normal query of interests on the folder and its parent.
        ArrayList<NotificationInterestPair> interestList = NotificationFolderContext.getDeletePendingInterests(os, folder);
        if (interestList == null) // not null only when handling a hard delete
            interestList = NotificationInterestRetriever.getDISTINCTFolderInterests(os, folderId, parentFolderId);
        if (!interestList.isEmpty())
        {
            entry = Factory.CmAbstractQueueEntry.createInstance(os, "ClbNotificationQueueEntry");
            entry.getProperties().putValue("ClbEventType", eventType);
            entry.getProperties().putValue("ClbEventDateTime", folder.get_DateLastModified());
            entry.getProperties().putValue("ClbObjectId", folderId);
            entry.getProperties().putValue("ClbActor", actor);
            entry.getProperties().putValue("ClbObjectName", folder.get_FolderName());
            entry.getProperties().putValue("ClbObjectClass", className);
            // The parent comes from the folder's Parent property and is topped up with
            // FOLDER_PROPERTIES so its id and name are loaded.
            Folder parentFolder = (Folder) folder.getProperties().getObjectValue("Parent");
            refreshIfNeeded(parentFolder);
            Id parentId = parentFolder.getProperties().getIdValue("Id");
            String parentName = parentFolder.get_FolderName();
            entry.getProperties().putValue("ClbTargetId", parentId);
            entry.getProperties().putValue("ClbTargetName", parentName);
            // ClbTeamspace is copied only when the property is present on the folder.
            if (folder.getProperties().isPropertyPresent("ClbTeamspace"))
            {
                Folder teamspace = (Folder) folder.getProperties().getObjectValue("ClbTeamspace");
                entry.getProperties().putValue("ClbTeamspace", teamspace);
            }
            StringList grantees = Factory.StringList.createList();
            StringList denied = Factory.StringList.createList();
            getFolderGrantees(os, folder, grantees, denied);

            // Same rule as for documents, tested here with the folder view right only.
            if (grantees == null || grantees.size() == 0)
                throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);

            int size = interestList.size();
            for (int ix = 0; ix < size; ix++)
            {
                NotificationInterestPair pair = interestList.get(ix);
                setInterestGrantees(os, pair, grantees, denied);
            }

            byte[] data = serializeInterests(interestList);
            entry.getProperties().putValue("ClbInterests", data);
        }
        return entry;
    }

    /**
     * Writes the pair count as an int and then each pair through Java serialization, so a reader
     * must read the int first and then that many objects. Callers pass only non-empty lists. Any
     * Throwable, including one raised while building trace text, is wrapped in
     * ClbRuntimeException, and errors while closing the streams are ignored.
     */
    private static byte[] serializeInterests(ArrayList<NotificationInterestPair> interestList)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        byte[] data = null;
        int size = interestList.size();
        ObjectOutput out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            out = new ObjectOutputStream(bos);
            out.writeInt(size);
            for (int ix = 0; ix < size; ix++)
            {
                NotificationInterestPair pair = interestList.get(ix);
                out.writeObject(pair); // NotificationInterestPair is serializable
                // Only build the trace text when detail tracing is enabled
                if (hcc.isDetailTraceEnabled())
                {
                    StringBuffer sb = new StringBuffer(" Notifications: ");
                    sb.append("serialize interest pair: interest type = ").append(pair.getInterestTypeString());
                    sb.append(":interest id = ").append(pair.getInterestId().toString());
                    sb.append(":object of interest id = ").append(pair.getObjectOfInterestId().toString());
                    sb.append(":grantees = ");
                    // List the grantees
                    ArrayList<String> grantees = pair.getGrantees();
                    int count = grantees.size();
                    for (int ii = 0; ii < count; ii++)
                    {
                        if (ii > 0)
                            sb.append(", ");
                        String g = grantees.get(ii);
                        sb.append(g);
                    }
                    // List the deny
                    ArrayList<String> denied = pair.getDenied();
                    if (denied != null && denied.size() > 0)
                    {
                        sb.append(":denied = ");
                        count = denied.size();
                        for (int ii = 0; ii < count; ii++)
                        {
                            if (ii > 0)
                                sb.append(", ");
                            String g = denied.get(ii);
                            sb.append(g);
                        }
                    }
                    hcc.traceDetail(sb.toString());
                }
            }
            data = bos.toByteArray();
        }
        catch (Throwable t)
        {
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null, t);
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException io)
            {
            }
            try
            {
                bos.close();
            }
            catch (IOException io)
            {
            }
        }
        return data;
    }

    /**
     * Returns false as soon as any ACL entry lacks a GranteeName or GranteeType property or has a
     * null or empty name, which makes the caller do a full refresh; an empty ACL returns true.
     */
    private static boolean validatePermissions(Document doc)
    {
        AccessPermissionList apl = doc.get_Permissions();
        Iterator it = apl.iterator();
        while (it.hasNext())
        {
            AccessPermission ap = (AccessPermission) it.next();
            if (!ap.getProperties().isPropertyPresent("GranteeName"))
                return false;
            String name = ap.get_GranteeName();
            if (name == null || name.length() == 0)
                return false;

            if (!ap.getProperties().isPropertyPresent("GranteeType"))
                return false;
        }
        return true;
    }

    /**
     * Same check for folders, run before folder grantees are collected.
     */
    private static boolean validatePermissions(Folder folder)
    {
        AccessPermissionList apl = folder.get_Permissions();
        Iterator it = apl.iterator();
        while (it.hasNext())
        {
            AccessPermission ap = (AccessPermission) it.next();
            if (!ap.getProperties().isPropertyPresent("GranteeName"))
                return false;
            String name = ap.get_GranteeName();
            if (name == null || name.length() == 0)
                return false;

            if (!ap.getProperties().isPropertyPresent("GranteeType"))
                return false;
        }
        return true;
    }

    /**
     * Returns null when the pair carries no object-of-interest id.
     */
    private static Folder getFolderOfInterest(ObjectStore os, NotificationInterestPair pair)
    {
        // get the folder object for the interest object id
        Folder f = null;
        Id id = pair.getObjectOfInterestId();
        if (id != null)
        {
            f = Factory.Folder.fetchInstance(os, id, null);
        }
        return f;
    }

    /**
     * Returns null when the pair carries no object-of-interest id.
     */
    private static Document getDocumentOfInterest(ObjectStore os, NotificationInterestPair pair)
    {
        // get the document object for the interest object id
        Document d = null;
        Id id = pair.getObjectOfInterestId();
        if (id != null)
        {
            d = Factory.Document.fetchInstance(os, id, null);
        }
        return d;
    }

    /**
     * Only the exact, case-sensitive name #AUTHENTICATED-USERS is replaced; any other group name
     * is returned unchanged as the fetch key.
     */
    private static String getGroupSID(String groupName)
    {
        if (groupName.equals("#AUTHENTICATED-USERS"))
            groupName = PRINCIPAL_ID_AUTHENTICATED_USERS;
        return groupName;
    }

}
