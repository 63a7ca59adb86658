/*
 * Describes the document that an activity stream event refers to. The constructor copies the
 * creation date, name, document id and version series id from the event's properties. Access
 * checks, author lookup, followers and tags are resolved on demand from the live document, the
 * object store and the two shared caches. A null document, which EventInfoImpl passes when the
 * document was not found, makes each of those on-demand methods return false or null without
 * querying.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.FollowerCache;
import com.fentanix.engine.collaboration.TagCache;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.FollowerInfo;
import com.fentanix.engine.collaboration.activitystream.LibraryInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * class implementing the DocumentInfo interface
 */
public class DocumentInfoImpl implements DocumentInfo
   {
   private Date dateCreated;          
   private String title;
   private Document doc;
   private FollowerCache followerCache;
   private TagCache tagCache;
   private LibraryInfo teamspaceInfo;
   private Id vsId;
   private String draftId;
   ObjectStore os;
   PropertyFilter pf = null;
   /**
    * Rights value the user must hold on the document for userHasAccess to return true; it is
    * passed unchanged to VerifyAccess.
    */
   private static int DOCUMENT_REQUIRED_VIEW_RIGHTS = 129;

   
   // no-arg constructor
   private DocumentInfoImpl()
      {
      }
   
   public DocumentInfoImpl(IndependentObject data, LibraryInfo teamspace, Document doc, ObjectStore os,
                           FollowerCache cache, TagCache tagCache)
      {
      this.doc = doc;
      this.followerCache = cache;
      this.tagCache = tagCache;
      this.teamspaceInfo = teamspace;
      this.dateCreated = data.getProperties().getDateTimeValue("ClbDocumentDateCreated");
      // ClbDocumentId must be present, because toString on a null id throws here, whereas the
      // version series id is kept as an Id and only converted in getId.
      this.draftId = data.getProperties().getIdValue("ClbDocumentId").toString();
      this.title = data.getProperties().getStringValue("ClbDocumentName");
      this.vsId = data.getProperties().getIdValue("ClbActivityStreamVersionSeriesId");
      this.os = os;
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#userHasAccess(java.lang.String)
    */
   public boolean userHasAccess(String userId)
      {
      if (doc == null)
         {
         return false;
         }
      
      ObjectReference docRef = doc.getObjectReference();
      return VerifyAccess.userHasAccess(userId, docRef, DOCUMENT_REQUIRED_VIEW_RIGHTS);
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#getAuthorId()
    */
   public String getAuthorId()
      {
      String authorSID = null;
      
      if (doc != null)
         {
         String creator = doc.getProperties().getStringValue("Creator");
         // The Creator string is resolved to a User through the store's connection, and that
         // user's id is returned, so the result is an id rather than the raw Creator value.
         User user = Factory.User.fetchInstance(os.getConnection(), creator, pf);
         authorSID = user.get_Id();
         }
      
      return authorSID;
      }
   
   /**
    * get the set of followers for this document
    */
   public List<FollowerInfo> getFollowers()
      {
      List<FollowerInfo> followers = null;
      
      if (doc != null)
         {
         // Followers are looked up by version series id, and the cache also receives this object
         // and its teamspace; with no document the method returns null, not an empty list.
         followers = followerCache.get(os, teamspaceInfo, this, vsId);
         }
      
      return followers;
      }
   
   /**
    * get the tags for this document
    * @return hashmap of string tag name, Date createDate
    */
   public HashMap<String, Date> getTags()
      {
      HashMap<String, Date> tags = null;
      
      if (doc != null)
         {
         // Follows the same null-on-missing-document rule as getFollowers; the map pairs each tag
         // name with its creation date.
         tags = tagCache.get(os, vsId);
         }
      
      return tags;
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#getDateCreated()
    */
   public Date getDateCreated()
      {
      return (Date)dateCreated.clone();
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#getTitle()
    */
   public String getTitle()
      {
      return title;
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#getId()
    */
   public String getId()
      {
      // The id is the version series id from the event; getDraftId returns the separate
      // ClbDocumentId.
      return vsId.toString();
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.DocumentInfo#getDraftId()
    */
   public String getDraftId()
      {
      return draftId;
      }

   }
