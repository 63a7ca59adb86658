package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.activitystream.TagInfo;

import java.util.Date;

/**
 * Defines class TagInfo's implentation.
 *
 */
public class TagInfoImpl implements TagInfo 
{
   private Date dateCreated;
   private String value;
   private String id;
   
   /**
    * Default constructor is disabled.
    */
   private TagInfoImpl()
   {     
   }

   /**
    * Creates tags object representing a tag on document.
    * @param objectId ID of the tag object
    * @param createDate Date the tag was created.
    * @param tagValue Value of the tag.
    */
   public TagInfoImpl(Id objectId, Date createDate, String tagValue)
   {
      this.dateCreated = createDate;
      // objectId must be non-null. It is kept only as its string form.
      this.id = objectId.toString();
      this.value = tagValue;
   }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.TagInfo#getDateCreated()
    */
   public Date getDateCreated() 
   {
      // The clone keeps callers from changing the stored date. A null createDate makes this throw
      // NullPointerException.
      return (Date) dateCreated.clone();
   }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.TagInfo#getId()
    */
   public String getId() 
   {
      return id;
   }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.TagInfo#getValue()
    */
   public String getValue()
   {
      return value;
   }

}
