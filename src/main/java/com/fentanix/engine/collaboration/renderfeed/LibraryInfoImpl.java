package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.FolderInfo;
import com.fentanix.engine.collaboration.activitystream.LibraryInfo;

/**
 * Implements the {@link LibraryInfo} interface.
 */
public class LibraryInfoImpl implements LibraryInfo
{
   // Private members
   private String name;         // folder Name or Teamspace name, if this is a Community library.
   private String id;           // Id of the folder that represents the Library
   private String communityId;  // id of the community associated with this library. Valid (non-null) only for Community Libraries.
   private String folderName;   // object's folder name, e.g. Project Plans and Other Content
   private Folder folder;       // returned folder to check for permissions and set name if not a community library.
   private EventInfo event;     // class storing information about an activity event (e.g. "user X deleted document Y")
   private ObjectStore objectStore;

   /**
    * This null filter is passed to the version series and folder fetches below.
    */
   private static final PropertyFilter pf = null;
   
   private static final String COMMUNITY_ID_PROP = "ClbCommunityId";
   private static final String TEAMSPACE_NAME_PROP = "ClbTeamspaceName";
   private static final String FOLDER_SECURITY_COMBINER = "ClbFolderSecurityCombiner";
   private static final String [] FOLDER_PROPS = {"Id", "FolderName", COMMUNITY_ID_PROP, TEAMSPACE_NAME_PROP, FOLDER_SECURITY_COMBINER};
   
   /**
    * Used by the combiner refresh in communityHasAccess so that ClbTeamspaceMembersSID is loaded.
    */
   static private PropertyFilter securityCombinerFilter = new PropertyFilter();
   
   static
   {
      securityCombinerFilter.addIncludeProperty(2, null, Boolean.TRUE, "ClbTeamspaceMembersSID", null);
   }

   /**
    * Read once when the class loads, defaulting to true. When false, communityHasAccess always
    * returns false.
    */
   protected static boolean enableCommunityAccessCheck = ConfigValueLookup.getValueAsBoolean("enableCommunityAccessCheck", true);


   /**
    * Default constructor is disabled
    */
   private LibraryInfoImpl(){
   }

   /**
    * Initialize this object's ObjectStore, EventInfo and LibraryInfo
    * @param os ObjectStore that the object's folder belongs to.
    * @param event EventInfo object representing an object's event
    * @param folder Object's folder. Folders for create or update events
    * invariably exist so the input cannot be nulled.
    */
   public LibraryInfoImpl(ObjectStore os, EventInfo event, Folder folder)
   {
      this.event = event;
      this.objectStore = os;

      // On a folder-delete event the folder argument is not read. Id and name come from the event,
      // so folder, name and communityId stay null, and both access checks below return false.
      if (event.getEventType().isFolderDeleteEvent())
      {
         FolderInfo info = event.getFolder();
         this.id = info.getId();
         this.folderName = info.getName();
      }
      else
      {
         this.folder = folder;

         // If any of the five properties is missing, all are fetched in one call.
         // communityHasAccess later reads the security combiner from these cached properties
         // without fetching again.
         if (!folder.getProperties().isPropertyPresent("Id") ||
             !folder.getProperties().isPropertyPresent(FOLDER_SECURITY_COMBINER) ||
             !folder.getProperties().isPropertyPresent(COMMUNITY_ID_PROP) ||
             !folder.getProperties().isPropertyPresent("FolderName") ||
             !folder.getProperties().isPropertyPresent(TEAMSPACE_NAME_PROP))
         {
            folder.fetchProperties(FOLDER_PROPS);
         }

         this.id = folder.get_Id().toString();
         this.folderName = folder.get_FolderName();

         // If the teamspace name property is absent, name stays null and getName falls back to
         // folderName.
         if (folder.getProperties().isPropertyPresent(TEAMSPACE_NAME_PROP))
         {
            this.name = folder.getProperties().getStringValue(TEAMSPACE_NAME_PROP);
         }

         // A non-null communityId marks a community library, and only such libraries can pass
         // communityHasAccess.
         if (folder.getProperties().isPropertyPresent(COMMUNITY_ID_PROP))
         {
            this.communityId = folder.getProperties().getStringValue(COMMUNITY_ID_PROP);
         }
      }
   }


   /**
    * Get object's library Id
    * @return library Id
    */
   public String getId()
   {
      return id;
   }

   /**
    * Get name of Library / Teamspace
    * @return librayr / Teamspace name
    */
   public String getName()
   {
      // The teamspace name takes precedence over the folder name.
      return name != null ? name : folderName;
   }
   
   /**
    * Get community id of the community with which this folder is associated.
    * @return community id
    */
   public String getCommunityId()
   {
      return communityId;
   }

   /**
    * Check if this activity's library belongs to a Community which has permission to view this activity.
    * For performance reasons, permission to a Teamspace need not be checked before invoking
    * the Service API to fetch JSON activity stream. Therefore, this method must be called to check
    * if a community has permission to view the activity and its Library before the resulting
    * JSON can be targeted to that community through associations.
    */
   public boolean communityHasAccess()
   {
      // Every path that is not granted ends in false, so JSON is targeted at a community only
      // after a positive check.
      if (enableCommunityAccessCheck)
      {
         // Library is associated with a Community. See if a Community has access by checking its Folder Security Combiner object
         // and the Teamspace Members SID property
         if (this.folder != null && this.communityId != null)
         {
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            CmAbstractPersistable folderSecurityCombiner = (CmAbstractPersistable) this.folder.getProperties().getEngineObjectValue(FOLDER_SECURITY_COMBINER);
            if (folderSecurityCombiner == null)
            {
               // It should not be a condition that the library does not have a Folder Security Combiner object set.
               // In that case, JSON will not be targeted to the Community
               hcc.traceDetail("Activity Stream: WARNING: Connections Lifecycle Library does not have Folder Security Combiner property set. Community cannot be targeted in the activity stream JSON. " +
                               "Community name = " + name + ", coummunity id = " + communityId);
               return false;
            }
            // The combiner came from a folder property value, so the membership SID property must
            // be loaded before it is read.
            folderSecurityCombiner.refresh(securityCombinerFilter);
            String membershipSID = folderSecurityCombiner.getProperties().getStringValue("ClbTeamspaceMembersSID");
            if (membershipSID == null)
            {
               // It should not be a condition that the Folder Security Combiner object does not have its membership sid property set.
               // In that case, JSON will not be targeted to the Community
               hcc.traceDetail("Activity Stream: WARNING: The Folder Security Combiner object associated with a Connections Lifecycle Library does not have the Teamspace Members SID property set. " + 
                               "Community cannot be targeted in the activity stream JSON. Community name = " + name + ", coummunity id = " + communityId);

               return false;
            }
            //
            // Create a Group object with the membership security principal
            //
            ObjectStore os = (ObjectStore) this.event.getStore();
            // This fetch is outside the try, so its failures propagate unchanged instead of
            // becoming false.
            Group group = Factory.Group.fetchInstance(os.getConnection(), membershipSID, null);
   
            try
            {
               // Folder events are checked against the folder named in the event, and all other
               // events against the event's document.
               if (this.event.getEventType().isFolderEvent())
               {
                  FolderInfo info = this.event.getFolder();
                  // The folder is fetched again. If it was deleted, getFolder returns null and the
                  // check yields false.
                  Id folderId = new Id(info.getId());
                  Folder folder = getFolder(folderId);
   
                  // Access requires the object to still exist and either the membership group (or
                  // a group it belongs to) or the authenticated-users group to hold the view
                  // rights.
                  if (folder != null && 
                      (VerifyAccess.groupHasAccess(group, folder) ||
                       VerifyAccess.authenticatedUsersHaveAccess(folder)) )
                  {
                     return true;
                  }
                  else
                  {
                     return false;
                  }
               }
               else
               {
                  DocumentInfo doc = this.event.getDocument();
   
                  // The event document's id is treated as a version series id, and its draft id is
                  // the fallback for getDocument.
                  Id vsId = new Id(doc.getId());
                  Id docId = new Id(doc.getDraftId());
                  Document document = getDocument(vsId, docId);

                  if (document != null &&
                      (VerifyAccess.groupHasAccess(group, document) ||
                       VerifyAccess.authenticatedUsersHaveAccess(document)) )
                  {
                     return true;
                  }
                  return false;
               }
            }
            catch (Exception e)
            {
               // Exceptions here could be associated with a lack of permission e.g. Groupy does not have View rights on a given ACL.
               // In this case return false.
               if (e instanceof SecurityException)
               {
                  // group does not have view permissions on objectId, documentId
                  return false;
               }
               else if (e instanceof EngineRuntimeException)
               {
                  EngineRuntimeException ere = (EngineRuntimeException) e;
                  // Not-found means the object disappeared after the event, which counts as no
                  // access. Other engine errors are rethrown unwrapped, while non-engine
                  // exceptions are wrapped below.
                  if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                  {
                     throw ere; // re-throw unexpected exception
                  }
                  // do not propagate this exception up the stack.
                  return false;
               }
               // Rethrow THE exception if it does not fall within the range of expected exceptions above.
               throw new ClbRuntimeException(ClbReasonCode.UNEXPECTED_EXCEPTION, null, e);
            }
         }
         // Reached for libraries without a community id and for folder-delete events, where folder
         // is null.
         return false;
      }
      return false;
   }

   /**
    * checks if user has access to object's Library folder. If the user does not
    * have access to the folder then the event can be ignored and not rendered in the stream.
    * @param principal User principal who trying to get access
    * @return true if user has access, false otherwise.
    */
   public boolean userHasAccess(String principal)
   {
      // folder is null only for folder-delete events, so those events never grant user access.
      if (this.folder == null)
      {
         return false; // Can't have access to a null folder. Can't get at its ObjectReference.
      }
      ObjectReference folderRef = this.folder.getObjectReference();

      // Requires bit 0x1 of the user's effective access mask.
      return VerifyAccess.userHasAccess(principal, folderRef, 1);
   }

   /**
    * Prefers the released version. If the version series or its released version is missing, the
    * draft id is fetched instead. Returns null when neither exists, and other engine errors
    * propagate.
    */
   private synchronized Document getDocument(Id vsId, Id docId)
   {
      /*
       * Fetch Document
       * 
       * We want to catch the document that is the released version when we are processing the
       * event.
       * Therefore we are fetching the version series and then fetch the released version
       * to the document object.
       * We need to handle the cases where there are not the latest or released versions available.
       * 
       */
      Document document = null;
      try
      {
         VersionSeries vs = Factory.VersionSeries.fetchInstance(objectStore, vsId, pf);
         // A null result here also falls through to the draft fetch below.
         document = (Document) vs.get_ReleasedVersion();
      }
      catch (EngineRuntimeException e)
      {
         if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            ; //just means there is no released version.
         else
            throw e;
      }
      if (document == null)
      {
         try
         {
            document = Factory.Document.fetchInstance(objectStore, docId, null);
         }
         catch (EngineRuntimeException e)
         {
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
               ; //Document must have been deleted.
            else
               throw e;
         }
      }
      return document;
   }

   /**
    * Returns null when the folder no longer exists. Any other engine error propagates.
    */
   private synchronized Folder getFolder(Id folderId)
   {
      Folder folder = null;

      try
      {
         folder = Factory.Folder.fetchInstance(objectStore, folderId, pf);
      }
      catch (EngineRuntimeException e)
      {
         if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
         {
            ; //just means the folder was deleted.
         }
         else
            throw e;
      }
      return folder;
   }
}
