package com.fentanix.engine.collaboration;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.UpdateEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Creates activity stream queue entries for events on documents, version series, folders,<br/>
 * tags, comments, recommendations, followers, dynamic links and document reviews<br/>
 * that belong to a Teamspace.
 */
public class ActivityStreamImpl
{
  /*
   * Property names
   */
  private static final String DOCUMENT_TITLE = "DocumentTitle";

  /*
   *  Properties requiring refresh
   */
  private static String []refreshProps = 
    {
     "Id", "MajorVersionNumber", "LastModifier", "VersionSeries", "MinorVersionNumber", "DateCreated", DOCUMENT_TITLE
    };

  /*
   * Properties requiring fetch
   */
  private static String [] teamspaceProp = {"ClbTeamspace", "ClassDescription"};

  /**
   * Creates an activity stream queue entry for a tag event on a document
   * that belongs to a Teamspace.
   *
   * @param os An ObjectStore object
   * @param posce ObjectChangeEvent
   * @param laVsId Id
   */
  public static void createTagActivityStreamQueueEntry (ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    // Unsupported class and event combinations return without an entry or a trace.
    if(ActivityStreamEventType.isSupportedEvent("ClbTag", posce.getClassName()))
    {
      Integer eventType = ActivityStreamEventType.getEventType("ClbTag", posce.getClassName());

      Document doc = null;

      // The source object was deleted so we cannot get it, get the document through the ClbTaggedVersionSeries property
      CmAbstractPersistable tag = (CmAbstractPersistable)posce.get_SourceObject();
      // 11 is the type handled as a delete. Every other tag type reads ClbTaggedDocument from the
      // live tag.
      if(eventType.intValue() == 11)
      {
        doc = P8Util.getDocumentOnDelete(tag, "ClbTaggedVersionSeries");
      }
      else
      {
        doc = (Document)tag.getProperties().getObjectValue("ClbTaggedDocument");
      }

      // Get current event handler call context.
      HandlerCallContext hcc = HandlerCallContext.getInstance();

      // don't process if no document or if in the scope of a cascade delete
      if(doc == null || TeamspaceMembershipContext.inCascadeDelete(doc))
      {
        //Add trace information to indicate we dropped the event
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: drop event due to cascade delete");
        }

        return;
      }

      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, true);

      if (queueEntry != null)
      {
        queueEntry.getProperties().putValue("ClbTagValue", tag.getProperties().getStringValue("ClbTagValue"));

        // Set the activity stream object properties to the tag
        queueEntry.getProperties().putValue("ClbActivityStreamObjectId", tag.getProperties().getIdValue("Id") );
        queueEntry.getProperties().putValue("ClbActivityStreamObjectDateCreated", tag.getProperties().getDateTimeValue("DateCreated") );

        // Save the queue entry
        queueEntry.save(RefreshMode.NO_REFRESH);

        //Issue detail trace on queue entry save
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Tag activity stream entry created");
        }
      }
    }
  }

  /**
   * Creates an activity stream queue entry for a comment event on a document
   * that belongs to a Teamspace.
   *
   * @param os An ObjectStore object
   * @param posce ObjectChangeEvent
   * @param laVsId Id
   */
  public static void createCommentActivityStreamQueueEntry (ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if(ActivityStreamEventType.isSupportedEvent("ClbDocumentComment", posce.getClassName()))
    {
      // Get current event handler call context.
      HandlerCallContext hcc = HandlerCallContext.getInstance();

      // Determine the event type
      Integer eventType = ActivityStreamEventType.getEventType("ClbDocumentComment", posce.getClassName());
      CmAbstractPersistable comment = (CmAbstractPersistable)posce.get_SourceObject();

      // Determine the Document property of the comment, which is different on an Update or Delete
      Document doc = null;
      if(ActivityStreamEventType.isDocumentCommentUpdateEvent(eventType) && (comment.getProperties().get("ClbCommentText").isDirty() == false))
      {
        // force the event to be dropped (do not create a queue entry on an Update where the comment text did not change)

        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Ignore Document Comment UPDATE event, comment text not dirty.");
        }
        return;

      }
      else if(eventType.intValue() == 31)
      {
        // The source object was deleted so we cannot get it, get the document through the ClbCommentedVersionSeries property
        doc = P8Util.getDocumentOnDelete(comment, "ClbCommentedVersionSeries");
      }
      else
      {
        doc = (Document)comment.getProperties().getObjectValue("ClbCommentedDocument");
      }

      // don't process if no document or if in the scope of a cascade delete
      if(doc == null || TeamspaceMembershipContext.inCascadeDelete(doc))
      {
        //Add trace information to indicate we dropped the event
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: drop event due to cascade delete");
        }

        return;
      }

      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, true);

      if (queueEntry != null)
      {
        // Get the comment text.  The size is constrained by the max property size allowed.
        String text = comment.getProperties().getStringValue("ClbCommentText");
        if (text.length() > 255)
        {
          // Texts of up to 255 characters are stored whole, and longer ones are cut to their first
          // 254 characters. A 300-character comment is stored as characters 0 to 253.
          text = text.substring(0, 254);
        }
        queueEntry.getProperties().putValue("ClbActivityStreamCommentText", text);

        // Set the activity stream object properties to the document comment
        queueEntry.getProperties().putValue("ClbActivityStreamObjectId", comment.getProperties().getIdValue("Id") );
        queueEntry.getProperties().putValue("ClbActivityStreamObjectDateCreated", comment.getProperties().getDateTimeValue("DateCreated") );


        // Save the queue entry
        queueEntry.save(RefreshMode.NO_REFRESH);

        //Issue detail trace on queue entry save
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Comment activity stream entry created");
        }
      }
    }
  }

  /**
  *
  * This creates a queue entry for a recommendation.
  * @param os An ObjectStore object
  * @param posce ObjectChangeEvent
  * @param laVsId Id
  */
 public static void createRecommendationActivityStreamQueueEntry (ObjectStore os, ObjectChangeEvent posce, Id laVsId)
 {
   if(ActivityStreamEventType.isSupportedEvent("ClbRecommendation", posce.getClassName()))
   {
     Integer eventType = ActivityStreamEventType.getEventType("ClbRecommendation", posce.getClassName());
     CmAbstractPersistable recommendation = (CmAbstractPersistable)posce.get_SourceObject();

     // Determine the Document property of the recommendation, which is different on an Update or Delete
     Document doc = null;
     // 21 is the type handled as a delete. Every other recommendation type reads
     // ClbRecommendedDocument.
     if(eventType.intValue() == 21)
     {
       // The source object was deleted so we cannot get it, get the document through the ClbRecommendedVersionSeries property
       doc = P8Util.getDocumentOnDelete(recommendation, "ClbRecommendedVersionSeries");
     }
     else
     {
       doc = (Document)recommendation.getProperties().getObjectValue("ClbRecommendedDocument");
     }

     // Get current event handler call context.
     HandlerCallContext hcc = HandlerCallContext.getInstance();

     // don't process if no document or if in the scope of a cascade delete
     if(doc == null || TeamspaceMembershipContext.inCascadeDelete(doc))
     {
       //Add trace information to indicate we dropped the event
       if(hcc.isDetailTraceEnabled())
       {
         hcc.traceDetail("Activity Stream: drop event due to cascade delete");
       }

       return;
     }

     CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, true);

     // Save the queue entry
     if (queueEntry != null)
     {
       queueEntry.save(RefreshMode.NO_REFRESH);

       //Issue detail trace on queue entry save
       if(hcc.isDetailTraceEnabled())
       {
         hcc.traceDetail("Activity Stream: Recommendation activity stream entry created");
       }
     }
   }
 }

  /**
   * This creates an activity stream queue entry
   * for an event on a Document<br/>
   * object that is a member of a Teamspace at the<br/>
   * time of the change.
   *
   * @param os
   *          ObjectStore
   * @param posce
   *          ObjectChangeEvent
   * @param laVsId
   *          Id
   */
  public static void createDocumentActivityStreamQueueEntry (ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if(ActivityStreamEventType.isSupportedEvent("Document", posce.getClassName()))
    {
    Integer eventType = ActivityStreamEventType.getEventType("Document", posce.getClassName());

      Document doc = (Document)posce.get_SourceObject();

      // Get current event handler call context.
      HandlerCallContext hcc = HandlerCallContext.getInstance();

      // don't process if in the scope of a cascade delete
      if(TeamspaceMembershipContext.inCascadeDelete(doc))
      {
        //Add trace information to indicate we dropped the event
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: drop event due to cascade delete");
        }

        return;
      }

      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, false);

      if (queueEntry != null)
      {

        // Check-in entries are built first and saved only for major versions. All other document
        // types are saved unconditionally.
        if(ActivityStreamEventType.isCheckinEvent(eventType))
        {
          Integer minorVersion = queueEntry.getProperties().getInteger32Value("ClbDocumentMinorVersion");
          // A null or 0 minor version marks a major version. Checking in 2.0 saves an entry, while
          // 2.1 builds one and discards it.
          if(minorVersion == null || minorVersion.intValue() == 0)
          {
            // Only a check in of a major version creates an entry
            queueEntry.save(RefreshMode.NO_REFRESH);
            //Issue detail trace on queue entry save
            if(hcc.isDetailTraceEnabled())
            {
              hcc.traceDetail("Activity Stream: Document activity stream entry created");
            }
          }
        }
        else
        {
          // Save the queue entry
          queueEntry.save(RefreshMode.NO_REFRESH);
          //Issue detail trace on queue entry save
          if(hcc.isDetailTraceEnabled())
          {
            hcc.traceDetail("Activity Stream: Document activity stream entry created");
          }
        }
      }
    }
  }

  /**
   * This creates an activity stream queue entry for an event <br/>
   * on a referenced Folder object.
   *
   * @param os
   *            ObjectStore
   * @param posce
   *            ObjectChangeEvent
   * @param laVsId
   *            Id
   */
  public static void createFolderActivityStreamQueueEntry(ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if (ActivityStreamEventType.isSupportedEvent("Folder", posce.getClassName())) {

      Integer eventType = ActivityStreamEventType.getEventType("Folder", posce.getClassName());
      Folder folder = (Folder) posce.get_SourceObject();
      CmAbstractQueueEntry queueEntry = createFolderQueueEntry(os, posce, folder, eventType);

      if (queueEntry != null)
      {
        queueEntry.save(RefreshMode.NO_REFRESH);

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        // Issue detail trace on queue entry save
        if (hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Folder activity stream entry created");
        }
      }
    }
  }

  /**
   * This creates an activity stream queue entry <br/>
   * for an event on a referenced<br/>
   * VersionSeries object.
   *
   * @param os
   *            ObjectStore
   * @param posce
   *            ObjectChangeEvent
   * @param laVsId
   *            Id
   */
  public static void createVersionSeriesActivityStreamQueueEntry(ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if (ActivityStreamEventType.isSupportedEvent("VersionSeries", posce.getClassName())) {

      Integer eventType = ActivityStreamEventType.getEventType("VersionSeries", posce.getClassName());
      Document doc = null;
      // For type 61 the source object is a Document rather than a VersionSeries, so it is used
      // directly.
      if (eventType.intValue() == 61)
      {
        doc = (Document)posce.get_SourceObject();
      }
      else
      {
        // Use the released version, or the current version if none is released
        VersionSeries vs = (VersionSeries) posce.get_SourceObject();
        // For all other types the released version is preferred, and the current version is used
        // when none is released. doc can still end up null, in which case createQueueEntry returns
        // null and nothing is saved.
        doc = (Document)vs.get_ReleasedVersion();
        if(doc == null)
        {
          doc = (Document)vs.get_CurrentVersion();
        }
      }
      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, false);

      if (queueEntry != null)
      {
        queueEntry.save(RefreshMode.NO_REFRESH);

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        //Issue detail trace on queue entry save
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Version Series activity stream entry created");
        }

      }
    }
  }

  /**
   * Creates an activity stream queue entry when a user starts or stops<br/>
   * following a document that belongs to a Teamspace.
   *
   * @param os
   *            An ObjectStore object
   * @param posce
   *            ObjectChangeEvent
   * @param laVsId
   *            Id
   */
  public static void createFollowerActivityStreamQueueEntry(ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if (ActivityStreamEventType.isSupportedEvent("ClbFollower", posce.getClassName())) {
      Integer eventType = ActivityStreamEventType.getEventType("ClbFollower", posce.getClassName());
      CmAbstractPersistable follower = (CmAbstractPersistable) posce.get_SourceObject();

      // Determine the Document property of the follower, which is different on an Update or Delete
      Document doc = null;
      // 51 is the type handled as a delete. Every other follower type reads ClbFollowedDocument.
      if (eventType.intValue() == 51)
      {
        // The source object was deleted so we cannot get it, get the document through the ClbFollowedVersionSeries property
        doc = P8Util.getDocumentOnDelete(follower, "ClbFollowedVersionSeries");
      } else {

        doc = (Document) follower.getProperties().getObjectValue("ClbFollowedDocument");
      }

      // Get current event handler call context.
      HandlerCallContext hcc = HandlerCallContext.getInstance();

      // don't process if no document or if in the scope of a cascade delete
      if (doc == null || TeamspaceMembershipContext.inCascadeDelete(doc))
      {
        // Add trace information to indicate we dropped the event
        if (hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: drop event due to cascade delete");
        }

        return;
      }

      // Handle the condition where an Update can either represent a Follow or an Unfollow event
      if (ActivityStreamEventType.isFollowerUpdateEvent(eventType))
      {

        // Updates that leave ClbFollowing unchanged return without an entry and without a trace.
        if (follower.getProperties().get("ClbFollowing").isDirty() == false)
        {
          // force the event to be dropped since ClbFollowing did not change
          return;
        }

        // Get the current value and original value of the follower
        Integer newFollowing = follower.getProperties().getInteger32Value("ClbFollowing");
        // The pre-update follower supplies the old ClbFollowing value. The cast relies on follower
        // update types arriving as UpdateEvent.
        CmAbstractPersistable origFollower = (CmAbstractPersistable) ((UpdateEvent) posce).get_OriginalObject();
        Integer origFollowing = origFollower.getProperties().getInteger32Value("ClbFollowing");

        // Only a change between 0 and non-zero produces an entry. 0 to 1 or 2 becomes a create
        // (50) and 1 or 2 to 0 becomes a delete (51). 1 to 2, 2 to 1 and 0 to 0 return without
        // one, and any other new value falls to default and keeps the update event type.
        switch (newFollowing.intValue())
        {
          case 0:
            // Unfollowing
            if (origFollowing.intValue() == 0)
            {
              // Followers weren't following before the update took place, so do not send notification
              return;
            }

            // This is handled as a Delete event
            eventType = 51;

            break;
          case 1:
          case 2:
            // user (1) or group (2) following
            if (origFollowing.intValue() != 0)
            {
              // Followers were following before the update took place, so do not send notification
              return;
            }

            // This is handled as a Create event
            eventType = 50;
            break;
          default:
            break;
        }
      }


      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, false);

      // Save the queue entry
      if (queueEntry != null)
      {
        queueEntry.save(RefreshMode.NO_REFRESH);

        // Issue detail trace on queue entry save
        if (hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: Follower activity stream entry created");
        }
      }
    }
  }

  /**
   * Creates an activity stream queue entry when a document is linked
   * into a folder through a dynamic referential containment relationship.
   *
   * @param os An ObjectStore object
   * @param posce ObjectChangeEvent
   * @param laVsId Id
   */
  public static void createDRCRActivityStreamQueueEntry (ObjectStore os, ObjectChangeEvent posce, Id laVsId)
  {
    if(ActivityStreamEventType.isSupportedEvent("DynamicReferentialContainmentRelationship", posce.getClassName()))
    {
      Integer eventType = ActivityStreamEventType.getEventType("DynamicReferentialContainmentRelationship", posce.getClassName());

      // Create Dynamic Link queue entry
      ReferentialContainmentRelationship drcr = (ReferentialContainmentRelationship)posce.get_SourceObject();
      // The head of the relationship is the document
      Document doc = (Document)drcr.get_Head();

      // The entry is built before the filing check, because that check counts the entry's own
      // ClbTeamspaceMembership.
      CmAbstractQueueEntry queueEntry = createQueueEntry(os, posce, doc, eventType, true);

      // Do not save the queue entry if the Document is already filed in the Teamspace.
      if (queueEntry != null && !isAlreadyFiledInTeamspace(drcr, queueEntry))
      {
        queueEntry.save(RefreshMode.NO_REFRESH);

        // Get current event handler call context.
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        //Issue detail trace on queue entry save
        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: DRCR activity stream entry created");
        }
      }
    }
  }


  /**
   * This constructs a queue entry
   * for document review activity stream events.
   * The recipients are taken from the review or, for some task events,
   * from the reviewers stored on the CmTask.
   *
   * @param os An ObjectStore object
   * @param eventType the type of review-related event
   * @param sourceObject the review, task or review comment the event is about
   */
  public static void createDocumentReviewActivityStreamQueueEntry(ObjectStore os, int eventType, IndependentlyPersistableObject sourceObject)
  {

    // Get current event handler call context.
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    // ensure that the Social Collaboration Notifications add-on is installed in the ObjectStore,
    // if not installed, trace and return
    if(!P8Util.isAddOnInstalled(os, SystemAddOnId.SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS))
    {

      if(hcc.isDetailTraceEnabled())
      {
        hcc.traceDetail("Activity Stream: Social Collaboration Notifications Extensions are not installed - so notifications of '"
            + ActivityStreamEventType.getEventTypeStringRepresentation(eventType) + "' will not occur.");
      }
      return;
    }

    // This runs only after the add-on test, so an unsupported type is traced as such only when the
    // add-on is installed.
    if(ActivityStreamEventType.isSupportedDocumentReviewEvent(eventType)  == false)
    {
      if(hcc.isDetailTraceEnabled())
      {
        hcc.traceDetail("Activity Stream: The Document Review notification event '"
            + ActivityStreamEventType.getEventTypeStringRepresentation(eventType) + "' is currently not supported.");
      }
      return;
    }

    Id reviewId = null;
    String commentText = null;
    Id activityStreamObjectId = null;
    Date activityStreamObjectDateCreated = null;

    // the ClbDocumentReview the event belongs to
    CmAbstractPersistable review = null;

    //recipientsSource stores the object that is used to obtain the properties that
    //hold the reviewers.  This will be either a Review (which has the ClbAdditionalReviewers property)
    //or a CmTask (which contains the ClbReviewers property).
    IndependentlyPersistableObject recipientsSource = null;

    // Perform some basic validation.  The ClassName of the sourceObject should match the class
    // of the eventType
    ClassDescription cd = sourceObject.get_ClassDescription();
    // A source object whose class does not match the event type's class throws rather than being
    // dropped.
    if(cd.describedIsOfClass(ActivityStreamEventType.getDocumentReviewClassNameFromEventType(eventType)) == true)
    {

      // A type that passes the class check but is not listed in this switch leaves review null. It
      // then ends at the null check below without an entry.
      switch (eventType)
      {
        case 80:
        case 81:
        case 82:
        case 84:
        case 85:

          //These events have the review itself as source object
          review = (CmAbstractPersistable)sourceObject;

          //Set the reviewers source object to the Review
          //(as ClbAdditionalReviewers is set on the Review)
          recipientsSource = review;

          break;
        case 83:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 95:
          // Document Review Task events are based on a CmTask which contains the Review property
          CmTask task = (CmTask)sourceObject;
          activityStreamObjectId = task.get_Id();

          //Get the ClbDocumentReview Id and instantiate it
          reviewId = sourceObject.getProperties().getIdValue("ClbReview");
          // Task and comment events name their review only by Id in ClbReview, so the review is
          // fetched from the object store.
          review = Factory.CmAbstractPersistable.fetchInstance(os, "ClbDocumentReview", reviewId, null);

          //Set the reviewers source object to the Review by default
          recipientsSource = review;

          //Some events use the ClbReviewers property, which is set on the task.
          //If this is the case, set the reviewers source object to the task.
          switch(eventType)
          {
            // This list must match the task cases in getReviewRecipients. That method casts the
            // recipients source to CmTask for 91, 86 and 95 and to CmAbstractPersistable for every
            // other type.
            case 91:
            case 86:
            case 95:
              //These events all hold ClbReviewers on the CmTask 
              recipientsSource  = task;
              break;
              
            default:
              break;
          }

          break;
        case 92:
        case 93:
        case 94:

          //As these are all review-related comment events, the source object is a comment.
          CmAbstractPersistable reviewComment = (CmAbstractPersistable)sourceObject;
          activityStreamObjectId = reviewComment.get_Id();
          activityStreamObjectDateCreated = reviewComment.get_DateCreated();

          //Get the ClbDocumentReview Id and instantiate it
          reviewId = reviewComment.getProperties().getIdValue("ClbReview");
          review = Factory.CmAbstractPersistable.fetchInstance(os, "ClbDocumentReview", reviewId, null);

          //Get the comment text.  The size is constrained by the max property size allowed.
          commentText = reviewComment.getProperties().getStringValue("ClbCommentText");
          if (commentText != null && commentText.length() > 255)
          {
            // Same limit as for document comments: up to 255 characters are kept whole and longer
            // text is cut to 254 characters. A null text skips the cut and is simply not set on
            // the entry.
            commentText = commentText.substring(0, 254);
          }

          //Set the reviewers source object to the Review
          //(as ClbAdditionalReviewers is set on the Review)
          recipientsSource = review;

          break;
      }
    }
    else
    {
      // This shouldn't occur
      throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[]{eventType});
    }

    // Perform some basic validation on the review object
    if(review == null)
    {
      if(hcc.isDetailTraceEnabled())
      {
        hcc.traceDetail("Activity Stream: The review object is null for event '"
            + ActivityStreamEventType.getEventTypeStringRepresentation(eventType) + "'.  Notifications will not occur.");
      }
      return;
    }


    Id reviewDocId = review.getProperties().getIdValue("ClbReviewDocument");
    // getInstance only builds a reference to the document. createQueueEntry then fetches the
    // needed properties through refreshIfNeeded.
    Document reviewDoc = Factory.Document.getInstance(os, "Document", reviewDocId);

    StringList additionalRecipients = getReviewRecipients(recipientsSource, eventType);

    // Review events have no change event, so posce is null here. createQueueEntry reads posce only
    // for share and unshare types.
    CmAbstractQueueEntry entry = createQueueEntry(os, null, reviewDoc, eventType, true);

    if (entry != null)
    {
      if(commentText != null)
      {
        entry.getProperties().putValue("ClbActivityStreamCommentText", commentText);
      }

      //Set the ID of the event object (Task or Comment) into the queue entry 
      if(activityStreamObjectId != null)
      {
        entry.getProperties().putValue("ClbActivityStreamObjectId", activityStreamObjectId );
      }

      if(activityStreamObjectDateCreated != null)
      {
        entry.getProperties().putValue("ClbActivityStreamObjectDateCreated", activityStreamObjectDateCreated );
      }

      if(additionalRecipients != null && additionalRecipients.size() > 0)
      {
        // Set additional recipients in queue entry.
        entry.getProperties().putValue("ClbAdditionalRecipientUserIds", additionalRecipients);
      }
      //For this event, set the Originator property of the queue entry
      //to the originator of the review.
      if(eventType == 81)
      {
        entry.getProperties().putValue("ClbOriginator", review.getProperties().getStringValue("ClbOriginator") );
      }
      // Save the queue entry
      entry.save(RefreshMode.NO_REFRESH);

      //Issue detail trace on queue entry save
      if(hcc.isDetailTraceEnabled())
      {
        hcc.traceDetail("Activity Stream: DocumentReview activity stream entry created for event: "
            + ActivityStreamEventType.getEventTypeStringRepresentation(eventType));
      }
    }
  }

  /**
   * Construct a StringList containing the reviewer IDs to be notified for the
   * type of event.
   * Reviewers are stored on the task in the 'ClbReviewers' property, 
   * additional reviewers are put into the 'ClbAdditionalReviewers' 
   * property on the ClbDocumentReview.
   *  
   * @param sourceObject the Document Review-related object that is used to obtain the reviewers
   * @param eventType the type of review-related event
   * @return StringList containing reviewers who need to be notified, or null if there are none
   */
  private static StringList getReviewRecipients(IndependentlyPersistableObject sourceObject, int eventType)
  {
    StringList reviewRecipients = null;
    HashSet<String> reviewRecipientsSet = new HashSet<String>();

    // Note that reviewer(s) (ClbReviewers) are stored on the task, and additional
    // reviewer(s) (ClbAdditionalReviewers) are stored on the Document Review
    switch(eventType)
    {
      case 91:
      case 86:
      case 95:
        CmTask task = (CmTask)sourceObject;

        //Send notifications to all reviewers marked for this event
        reviewRecipientsSet.addAll(DocumentReviewHandler.getReviewers(task, "ClbReviewers"));

        break;
      // Review-sourced types 80, 84 and 85 notify only the originator. Types 81 and 82, like the
      // other review-sourced types, fall to default and reach the originator, the teamspace's
      // document reviewers and the review's additional reviewers.
      case 85:
      case 84:
      case 80:
        CmAbstractPersistable review = (CmAbstractPersistable)sourceObject;

        //Send notifications to the originator of the Review only
        reviewRecipientsSet.add(review.getProperties().getStringValue("ClbOriginator"));

        break;
      default: 
        review = (CmAbstractPersistable)sourceObject;

        //Send notifications to all current Teamspace Document Reviewers,
        //all additional reviewers on the review, and the originator of the review
        //First, set the originator of the Review
        reviewRecipientsSet.add(review.getProperties().getStringValue("ClbOriginator"));

        //Next, get the Reviewers in the Teamspace
        Folder teamspace = (Folder)review.getProperties().getEngineObjectValue("ClbReviewTeamspace");
        reviewRecipientsSet.addAll(DocumentReviewHandler.getReviewers(teamspace, "ClbDocumentReviewers"));

        //Next, get the Additional Reviewers that were added to the Document Review
        reviewRecipientsSet.addAll(DocumentReviewHandler.getReviewers(review, "ClbAdditionalReviewers"));
        break;
    }
    
    // The set drops duplicates, so someone who is both originator and reviewer is listed once. The
    // list order follows HashSet iteration and is not fixed. An empty set yields null rather than
    // an empty list, and the caller then leaves ClbAdditionalRecipientUserIds unset.
    if(reviewRecipientsSet != null && reviewRecipientsSet.size() > 0)
    {
      reviewRecipients = Factory.StringList.createList();
      for(String recipient : reviewRecipientsSet)
      {
        reviewRecipients.add(recipient);
      }
    }

    return reviewRecipients;
  }

  /**
   * Refreshes the document properties if necessary
   *
   * @param doc Document
   */
  private static void refreshIfNeeded(Document doc)
  {
    // This check must name the same properties as refreshProps. A property fetched but not checked
    // would never trigger a fetch, and one checked but not fetched would trigger a fetch on every
    // call.
    if(                                        
        doc.getProperties().isPropertyPresent("MajorVersionNumber") == false ||
        doc.getProperties().isPropertyPresent("LastModifier") == false ||
        doc.getProperties().isPropertyPresent("VersionSeries") == false ||
        doc.getProperties().isPropertyPresent("MinorVersionNumber") == false ||
        doc.getProperties().isPropertyPresent("Id") == false ||
        doc.getProperties().isPropertyPresent("DateCreated") == false ||
        doc.getProperties().isPropertyPresent("DocumentTitle") == false)
    {
      doc.setUpdateSequenceNumber(null);
      // The fetch runs only when at least one property is missing, and it then fetches the whole
      // refreshProps list.
      doc.fetchProperties(refreshProps);
    }
  }

  /**
   * Creates a queue entry for a document that belongs to a Teamspace.
   *
   * @param os ObjectStore
   * @param posce ObjectChangeEvent
   * @param doc Document
   * @param eventType the event type
   * @param refreshDoc the refresh document value
   * @return the queue entry, or null if the document is null or not in a Teamspace
   */
  private static CmAbstractQueueEntry createQueueEntry(ObjectStore os, ObjectChangeEvent posce, Document doc, Integer eventType, boolean refreshDoc)
  {
    // Create the queue entry and populate the properties
    CmAbstractQueueEntry entry = null;

    if(doc == null)
    {
      // Since we don't have a document, don't proceed
      return entry;
    }

    refreshIfNeeded(doc);

    // This is read after the refresh so that VersionSeries is present.
    Id vsId = doc.getProperties().getIdValue("VersionSeries");

    IdList teamspaceMembership = TeamspaceMembershipContext.get(os, doc);
    // A document in no teamspace yields null, and every caller then skips saving.
    if(teamspaceMembership.isEmpty() == false)
    {
      entry = Factory.CmAbstractQueueEntry.createInstance(os, "ClbActivityStreamQueueEntry");
      entry.getProperties().putObjectValue("ClbTeamspaceMembership", teamspaceMembership);
      // ClbEventTime holds the wall-clock time in milliseconds;
      // it is stored as a Double.
      long now = System.currentTimeMillis();
      Double time = new Double(now);

      entry.getProperties().putValue("ClbEventType", eventType );

      entry.getProperties().putValue("ClbEventTime", time );
      entry.getProperties().putValue("ClbDocumentId", doc.get_Id() );
      entry.getProperties().putValue("ClbActivityStreamVersionSeriesId", vsId );
      entry.getProperties().putValue("ClbDocumentMajorVersion", doc.get_MajorVersionNumber() );
      entry.getProperties().putValue("ClbDocumentMinorVersion", doc.get_MinorVersionNumber() );
      entry.getProperties().putValue("ClbDocumentDateCreated", doc.get_DateCreated() );

      if(doc.getProperties().isPropertyPresent("DocumentTitle"))
      {
        entry.getProperties().putValue("ClbDocumentName", doc.getProperties().getStringValue(DOCUMENT_TITLE));
      }
      else
      {
        // DocumentTitle can still be absent after the refresh; the document Id string then serves
        // as the name.
        entry.getProperties().putValue("ClbDocumentName", doc.get_Id().toString());
      }

      entry.getProperties().putValue("ClbOriginator", P8Util.getUserSID(os) );

      // Set the share user IDs into the queue entry, if necessary
      if(ActivityStreamEventType.isShareOrUnshareEvent(eventType))
      {
        StringList userIds = posce.getProperties().getStringListValue("ClbShareUserIds");
        if(userIds != null && userIds.size() > 0)
        {
          entry.getProperties().putValue("ClbShareUserIds", userIds );
        }
      }
    }

    return entry;
  }

  /**
   * Creates a queue entry for a folder that belongs to a Teamspace.
   *
   * @param os ObjectStore
   * @param posce ObjectChangeEvent
   * @param folder Folder
   * @param eventType the event type
   * @return the queue entry, or null if the folder is not in a Teamspace
   */
  private static CmAbstractQueueEntry createFolderQueueEntry(ObjectStore os, ObjectChangeEvent posce, Folder folder, Integer eventType)
  {
    // Create the queue entry and populate the properties
    CmAbstractQueueEntry entry = null;

    IdList teamspaceMembership = getFolderTeamspace(folder);
    if(teamspaceMembership.isEmpty() == false)
    {
      entry = Factory.CmAbstractQueueEntry.createInstance(os, "ClbActivityStreamQueueEntry");
      entry.getProperties().putObjectValue("ClbTeamspaceMembership", teamspaceMembership);
      long now = System.currentTimeMillis();
      Double time = new Double(now);

      entry.getProperties().putValue("ClbEventType", eventType );

      entry.getProperties().putValue("ClbEventTime", time );
      entry.getProperties().putValue("ClbDocumentId", folder.get_Id() );
      entry.getProperties().putValue("ClbActivityStreamVersionSeriesId", folder.get_Id() );
      // Folders have no version numbers, so -1 marks both. The folder Id fills both the document
      // Id and the version series Id.
      entry.getProperties().putValue("ClbDocumentMajorVersion", new Integer(-1) );
      entry.getProperties().putValue("ClbDocumentMinorVersion", new Integer(-1) );
      entry.getProperties().putValue("ClbDocumentDateCreated", folder.get_DateCreated() );
      entry.getProperties().putValue("ClbDocumentName", folder.get_FolderName());
      entry.getProperties().putValue("ClbOriginator", P8Util.getUserSID(os) );

      // Set the share user IDs into the queue entry, if necessary
      if(ActivityStreamEventType.isShareOrUnshareEvent(eventType))
      {
        StringList userIds = posce.getProperties().getStringListValue("ClbShareUserIds");
        if(userIds != null && userIds.size() > 0)
        {
          entry.getProperties().putValue("ClbShareUserIds", userIds );
        }
      }
    }

    return entry;
  }

  /**
   * Gets the teamspace for a given folder<br/>
   *
   * @param folder Folder
   *
   * @return an IdList containing the teamspace
   */
  private static IdList getFolderTeamspace(Folder folder)
  {
    IdList teamspaceMembership = Factory.IdList.createList();

    // Ensure that we have the ClbTeamspace property for all Folders
    if(folder.getProperties().isPropertyPresent("ClbTeamspace") == false||
        folder.getProperties().isPropertyPresent("ClassDescription") == false)
    {
      folder.fetchProperties(teamspaceProp);
    }

    //Determine if the Folder belongs to a Teamspace
    Folder teamspaceScope = (Folder)folder.getProperties().getObjectValue("ClbTeamspace");

    // If the ClbTeamspace property is NULL, see if the Folder itself is a Teamspace
    if(teamspaceScope == null && folder.get_ClassDescription().describedIsOfClass("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}"))
    {
      // this is a Teamspace
      teamspaceScope = folder;
    }

    if(teamspaceScope != null)
    {
      // The ClbTeamspace object value may lack its Id, so the Id is fetched on demand.
      if(teamspaceScope.getProperties().isPropertyPresent("Id") == false)
      {
        teamspaceScope.fetchProperty("Id", null);
      }
      Id id = teamspaceScope.get_Id();
      // A folder yields at most one teamspace Id, unlike the document membership list.
      teamspaceMembership.add(id);
    }

    return teamspaceMembership;
  }

  /**
   * Returns true if the Document is already filed in the Teamspace to which
   * a Teamspace's DRCR (Linked Document) was added.
   *
   * @param rcr ReferentialContainmentRelationship
   * @param queueEntry CmAbstractQueueEntry
   *
   * @return whether the Teamspace occurs more than once in the queue entry's Teamspace membership
   */
  private static boolean isAlreadyFiledInTeamspace(ReferentialContainmentRelationship rcr, CmAbstractQueueEntry queueEntry)
  {
    IndependentObject head = rcr.get_Head();
    IndependentObject tail = rcr.get_Tail();

    // Only links whose head is a Document can be suppressed. The tail is then taken to be a
    // Folder.
    if(head instanceof Document)
    {
      Id teamspaceId = null;

      Folder folder = (Folder)tail;

      PropertyFilter pf = null;
      // ClbTeamspace is read here as an Id, and the folder is refreshed only when that property is
      // absent.
      if(folder.getProperties().isPropertyPresent("ClbTeamspace") == false)
        folder.refresh(pf);

      teamspaceId = folder.getProperties().getIdValue("ClbTeamspace");

      // See if the Folder is a Teamspace
      if(teamspaceId == null)
      {
        // This is the same class test as in getFolderTeamspace. A folder outside any teamspace
        // never suppresses the entry.
        if(folder.get_ClassDescription().describedIsOfClass("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}"))
        {
          teamspaceId = folder.get_Id();
        }
        else
        {
          // Not a Teamspace and not a Folder inside a Teamspace
          return false;
        }
      }

      // This is the list createQueueEntry stored from TeamspaceMembershipContext.get.
      IdList teamspaces = (IdList)queueEntry.getProperties().getObjectValue("ClbTeamspaceMembership");

      Iterator iter = teamspaces.iterator();
      int count = 0;
      while(iter.hasNext())
      {
        Id id = (Id)iter.next();
        if(teamspaceId.equals(id))
          count++;
      }

      // The membership list is counted with repeats. One occurrence of this teamspace stands for
      // the new link itself, so only a second occurrence means the document was already filed
      // there and the entry is suppressed. A count of 0 or 1 lets the entry be saved.
      if(count > 1)
      {
        // Document is already in Teamspace

        // Get current event handler call context.
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        if(hcc.isDetailTraceEnabled())
        {
          hcc.traceDetail("Activity Stream: DRCR activity stream entry NOT created, document already filed once in Teamspace.");
        }
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // Filed object is not a Document
      return false;
    }
  }
}
