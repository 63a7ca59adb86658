/*
 * Wraps one stored activity stream event and answers questions about it, building the related
 * document, folder, tag, comment and container descriptions lazily from the event's properties and
 * caching each one after first use. The constructor reads the event type first, because most other
 * methods branch on whether the event concerns a folder, and then fetches the subject document so
 * that isReleasedDocumentPresent already knows whether a released version exists. Documents and
 * folders that the store reports as not found are treated as absent rather than as errors.
 * Required properties that are null raise ClbRuntimeException naming the property.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.FollowerCache;
import com.fentanix.engine.collaboration.P8Util;
import com.fentanix.engine.collaboration.TagCache;
import com.fentanix.engine.collaboration.activitystream.CommentInfo;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.FolderInfo;
import com.fentanix.engine.collaboration.activitystream.LibraryInfo;
import com.fentanix.engine.collaboration.activitystream.TagInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class implementing the EventInfo interface
 */
public class EventInfoImpl implements EventInfo
   {
   private IndependentObject data = null;
   private Document p8Document = null;
   private Folder p8Folder = null;
   private DocumentInfo documentInfo = null;
   private TagInfo tagInfo = null;
   private FolderInfo folderInfo = null;
   private CommentInfo commentInfo = null;
   private ObjectStore objectStore = null;
   /**
    * followerCache and tagCache are only passed on to DocumentInfoImpl.
    */
   private FollowerCache followerCache = null;
   private TagCache tagCache = null;
   private String objectStoreId = null;
   private EventType eventType = null;
   private ArrayList<LibraryInfo> libraryContainers = null;
   @SuppressWarnings("unchecked")
   private StringList additionalRecipients = null;
   @SuppressWarnings("unchecked")
   private StringList shareUsers = null;
   /**
    * Has three states: null until a released-version lookup completes, then TRUE or FALSE.
    */
   private Boolean isReleasedVersionAvailable = null;
   private Long eventTime = null;
   private Date dateCreated = null;
   /**
    * Shared by all instances and never assigned here, so every fetch passes a null property
    * filter.
    */
   private static PropertyFilter pf = null;
   
   public EventInfoImpl(IndependentObject data, ObjectStore objectStore, FollowerCache followerCache, TagCache tagCache)
      {
      this.data = data;
      this.objectStore = objectStore;
      this.followerCache = followerCache;
      this.tagCache = tagCache;
      // Must run before getP8Document below, which reads eventType to choose between document and
      // folder handling.
      this.eventType = this.getEventType();
      Double time = data.getProperties().getFloat64Value("ClbEventTime");
      // The stored time is a double truncated toward zero, so 1234.9 becomes 1234; a missing
      // ClbEventTime throws NullPointerException here.
      this.eventTime = time.longValue();
      this.dateCreated = data.getProperties().getDateTimeValue("DateCreated");
      
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      // Used for tracing only; it decodes the type again and needs DateCreated to be non-null,
      // since getTime is called on it.
      if (hcc.isDetailTraceEnabled())
         {
         Integer type = data.getProperties().getInteger32Value("ClbEventType");
         EventType et = EventType.fromString(type.toString());
         String s = et.getClientEventType();
         hcc.traceDetail("EventInfoImpl: event type = " + s + ", date created = " + this.dateCreated +
                         ", time = " + this.dateCreated.getTime());
         }
      
      // fetch the document up front for non-folder events
      this.getP8Document();
      }
   

   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getEventType()
    */
   public EventType getEventType()
      {
      Integer type = data.getProperties().getInteger32Value("ClbEventType");
      // Each call re-reads the ClbEventType property; the constructor keeps the result in
      // eventType for the other methods.
      return EventType.fromString(type.toString());
      }

   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getDocument()
    */
   synchronized public DocumentInfo getDocument()
      {
      // if the event is a folder event, then don't bother constructing the document info
      if (eventType.isFolderEvent() || (documentInfo != null))
         {
         // Folder events always get null here; for other events, the first DocumentInfoImpl built
         // is reused.
         return documentInfo;
         }
      
      p8Document = this.getP8Document();

      List<LibraryInfo> teamspaces = getLibraryContainers();
      // The document is attributed to the first distinct container; an event with no
      // ClbTeamspaceMembership ids makes get(0) throw IndexOutOfBoundsException.
      LibraryInfo teamspace = teamspaces.get(0);
      // p8Document may be null here when the object was not found, and DocumentInfoImpl then
      // reports no access and returns null for author, followers and tags.
      documentInfo = new DocumentInfoImpl(data, teamspace, p8Document, objectStore, followerCache, tagCache);
      return documentInfo;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getStoreId()
    */
   public String getStoreId()
      {
      if (objectStoreId == null)
         {
         // Resolved from the store's reference on the first call and cached for later calls.
         objectStoreId = objectStore.getObjectReference().getObjectIdentity(); 
         }
      
      return objectStoreId;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getTag()
    */
   @SuppressWarnings("deprecation")
   synchronized public TagInfo getTag()
      {
      // Built only once and only for non-folder tag events; for any other event this returns null.
      if (!eventType.isFolderEvent() && (tagInfo == null) && eventType.isTagEvent())
         {
         Id asObjectId = data.getProperties().getIdValue("ClbActivityStreamObjectId");
         if (asObjectId == null)
            {
            // A tag event missing any of its three required properties fails with
            // REQUIRED_PROPERTY_NULL carrying the property name, and nothing is cached, so a later
            // call checks again.
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectId"});
            }
   
         Date asCreateDate = data.getProperties().getDateTimeValue("ClbActivityStreamObjectDateCreated");
         if (asCreateDate == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectDateCreated"});
            }
         
         String tagValue = data.getProperties().getStringValue("ClbTagValue");
         if (tagValue == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbTagValue"});
            }

         tagInfo = new TagInfoImpl(asObjectId, asCreateDate, tagValue);
         
         }
      return tagInfo;
      }


   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getFolder()
    */
   public FolderInfo getFolder()
      {
      // Folder details come from the same ClbDocumentId, ClbDocumentDateCreated and
      // ClbDocumentName properties that documents use; non-folder events get null.
      if ((folderInfo == null) && eventType.isFolderEvent())
         {
         Id folderId = data.getProperties().getIdValue("ClbDocumentId");
         Date createDate = data.getProperties().getDateTimeValue("ClbDocumentDateCreated");
         String folderName = data.getProperties().getStringValue("ClbDocumentName");
         // FolderInfoImpl calls toString on the id, so a folder event without ClbDocumentId throws
         // NullPointerException here.
         folderInfo = new FolderInfoImpl(folderId, createDate, folderName);
         }
      return folderInfo;
      }


   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getComment()
    */
   @SuppressWarnings("deprecation")
   synchronized public CommentInfo getComment()
      {
      // Applies the same validation as getTag to comment events and the comment text property.
      if (!eventType.isFolderEvent() && commentInfo == null && eventType.isCommentEvent())
         {
         Id asObjectId = data.getProperties().getIdValue("ClbActivityStreamObjectId");
         if (asObjectId == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectId"});
            }
   
         Date asCreateDate = data.getProperties().getDateTimeValue("ClbActivityStreamObjectDateCreated");
         if (asCreateDate == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectDateCreated"});
            }
         
         String commentText = data.getProperties().getStringValue("ClbActivityStreamCommentText");
         if (commentText == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamCommentText"});
            }
         
         commentInfo = new CommentInfoImpl(asObjectId, asCreateDate, commentText);
         }
      return commentInfo;
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getReviewComment()
    */
   @SuppressWarnings("deprecation")
   synchronized public CommentInfo getReviewComment()
      {
      // Shares the commentInfo field with getComment, so whichever of the two builds it first
      // fixes the value that both return afterwards.
      if (!eventType.isFolderEvent() && commentInfo == null && eventType.isReviewCommentEvent())
         {
         Id asObjectId = data.getProperties().getIdValue("ClbActivityStreamObjectId");
         if (asObjectId == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectId"});
            }
   
         Date asCreateDate = data.getProperties().getDateTimeValue("ClbActivityStreamObjectDateCreated");
         if (asCreateDate == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamObjectDateCreated"});
            }
         
         String commentText = data.getProperties().getStringValue("ClbActivityStreamCommentText");
         if (commentText == null)
            {
            throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
               {"ClbActivityStreamCommentText"});
            }
         
         commentInfo = new CommentInfoImpl(asObjectId, asCreateDate, commentText);
         }
      return commentInfo;
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getLibraryContainers()
    */
   public List<LibraryInfo> getLibraryContainers()
      {
      if (libraryContainers == null)
         {
         Folder f;
         Map idmap = new HashMap();
         LibraryInfo lib;
         libraryContainers = new ArrayList<LibraryInfo>();
         // Container ids are deduplicated in first-seen order, so ids [A, B, A] yield two
         // LibraryInfoImpl entries, A then B, each built from this event and a Folder obtained by
         // id; the map serves as the set of ids already added.
         IdList containers = data.getProperties().getIdListValue("ClbTeamspaceMembership");
         int size = containers.size();
         for (int ix=0; ix<size; ix++)
            {
            Id id = (Id)containers.get(ix);
            // skip duplicate container ids
            if (idmap.get(id) == null)
               {
               f = Factory.Folder.getInstance(objectStore, null, id);
               lib = new LibraryInfoImpl(objectStore, this, f);
               libraryContainers.add(lib);
               idmap.put(id, id);
               }
            }
         }
      
      return libraryContainers;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getUserId()
    */
   public String getUserId()
      {
      // Returns the originator value as stored, unlike recipients and share users, which go
      // through P8Util.convertSID.
      return data.getProperties().getStringValue("ClbOriginator");
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getId()
    */
   public String getId()
      {
      return data.getObjectReference().getObjectIdentity();
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getTimestamp()
    */
   public Date getTimestamp()
      {
      // Reads DateCreated again on each call, while getDateCreated returns the same property as
      // read once in the constructor.
      return data.getProperties().getDateTimeValue("DateCreated");
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getStore()
    */
   public Object getStore()
      {
      return objectStore;
      }

   /**
    * get the event time as a long
    * @return the eventTime
    */
   public Long getEventTime()
      {
      // The truncated ClbEventTime value from the constructor, independent of DateCreated.
      return eventTime;
      }
   
   /**
    * get the time the event was recorded
    */
   public Date getDateCreated()
      {
      return dateCreated;
      }

   /**
    * return the document subject of this event
    */
   synchronized private Document getP8Document()
      {
      try
         {
         if (!eventType.isFolderEvent())
            {
            if (p8Document == null)
               {
               // The released-version lookup runs only while p8Document is still null; when it
               // finds nothing, isReleasedVersionAvailable records FALSE and the event's own
               // document is fetched instead.
               Id vsId = data.getProperties().getIdValue("ClbActivityStreamVersionSeriesId");
               if (vsId == null)
                  {
                  throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
                     {"ClbActivityStreamVersionSeriesId"});
                  }
               
               VersionSeries vs = Factory.VersionSeries.fetchInstance(objectStore, vsId, pf);
               // The cast requires the released version to be a Document.
               p8Document = (Document)vs.get_ReleasedVersion();
               // The flag is set only here, so it stays null for folder events and when the
               // version series lookup fails with E_OBJECT_NOT_FOUND.
               isReleasedVersionAvailable = p8Document != null ? Boolean.TRUE : Boolean.FALSE;
               }
            
            // no released version, or a review event: use the document the event refers to
            if (p8Document == null || eventType.isReviewEvent())
               {
               // Cleared first so that, if the fetch below throws E_OBJECT_NOT_FOUND, the method
               // returns null rather than the released version. Review events take this branch
               // even when p8Document is already set, so their document is fetched again on every
               // call.
               p8Document = null;
               Id docId = data.getProperties().getIdValue("ClbDocumentId");
               p8Document = Factory.Document.fetchInstance(objectStore, docId, pf);
               }
            
            }
         }
      catch (EngineRuntimeException ere)
         {
         // Only not-found is swallowed, and the method then returns whatever p8Document holds; any
         // other engine error propagates to the caller, including the constructor.
         if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
            throw ere;
         }
         }
      return p8Document;
      }

   /**
    * return the folder subject of this event
    */
   synchronized private Folder getP8Folder()
      {
      try
         {
         // Fetched only for folder events and then cached; a folder that is not found leaves
         // p8Folder null, so the next call tries again.
         if (eventType.isFolderEvent() && (p8Folder == null))
            {
            Id id = data.getProperties().getIdValue("ClbDocumentId");
            if (id == null)
               {
               throw new ClbRuntimeException(ClbReasonCode.REQUIRED_PROPERTY_NULL, new Object[]
                  {"ClbDocumentId"});
               }
            p8Folder = Factory.Folder.fetchInstance(objectStore, id, pf);
            }
         }
      catch (EngineRuntimeException ere)
         {
         if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
            throw ere;
         }
         }
      return p8Folder;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getAdditionalRecipients()
    */
   @SuppressWarnings("unchecked")
   public StringList getAdditionalRecipients()
      {
      if (additionalRecipients == null)
         {
         if (data.getProperties().isPropertyPresent("ClbAdditionalRecipientUserIds"))
            {
            // SIDs are replaced in place in the list read from the property, so the cached list
            // holds converted user ids. If the property is present but its value is null, the
            // field stays null, null is returned and the next call reads the property again.
            additionalRecipients = data.getProperties().getStringListValue("ClbAdditionalRecipientUserIds");
            if (additionalRecipients != null && !additionalRecipients.isEmpty())
               {
               String sid, realUserId;
               int size = additionalRecipients.size();
               for (int ix=0; ix<size; ix++)
                  {
                  sid = (String)additionalRecipients.get(ix);
                  realUserId = P8Util.convertSID(sid);
                  additionalRecipients.set(ix, realUserId);
                  }
               }
            }
         else
            {
            // An absent property yields an empty list, cached so later calls return the same list.
            additionalRecipients = Factory.StringList.createList();
            }
         }
      return additionalRecipients;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#getShareUsers()
    */
   @SuppressWarnings("unchecked")
   public StringList getShareUsers()
      {
      if (shareUsers == null)
         {
         if (data.getProperties().isPropertyPresent("ClbShareUserIds"))
            {
            // Applies the same in-place conversion as getAdditionalRecipients to ClbShareUserIds.
            shareUsers = data.getProperties().getStringListValue("ClbShareUserIds");
            if (shareUsers != null && !shareUsers.isEmpty())
               {
               String sid, realUserId;
               int size = shareUsers.size();
               for (int ix=0; ix<size; ix++)
                  {
                  sid = (String)shareUsers.get(ix);
                  realUserId = P8Util.convertSID(sid);
                  shareUsers.set(ix, realUserId);
                  }
               }
            }
         else
            {
            shareUsers = Factory.StringList.createList();
            }
         }
      return shareUsers;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#isEventPublic()
    */
   public boolean isEventPublic()
      {
      boolean isPublic = false;
      
      // The event is public when VerifyAccess.authenticatedUsersHaveAccess holds for its folder or
      // document subject; a subject that cannot be found makes the event non-public.
      if (getEventType().isFolderEvent())
         {
         Folder folder = getP8Folder();
         if (folder != null)
            {
            isPublic = VerifyAccess.authenticatedUsersHaveAccess(folder);
            }
         }
      else
         {
         Document doc = getP8Document();
         if (doc != null)
            {
            isPublic = VerifyAccess.authenticatedUsersHaveAccess(doc);
            }
         }
      
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      if (hcc.isDetailTraceEnabled())
         {
         hcc.traceDetail("EventInfo: event is public = " + Boolean.toString(isPublic));
         }
      return isPublic;
      }
 


   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.EventInfo#isReleasedDocumentPresent()
    */
   public boolean isReleasedDocumentPresent()
      {
      boolean isAvail = false;
      
      // The constructor normally sets the flag already, and this call covers the case where it is
      // still null; a folder event or a version series that is not found leaves it null, so the
      // method returns false.
      if (isReleasedVersionAvailable == null)
         {
         this.getP8Document();
         }

      if (isReleasedVersionAvailable != null) {
         isAvail = isReleasedVersionAvailable;
      }
      
      return isAvail;
      }

   }
