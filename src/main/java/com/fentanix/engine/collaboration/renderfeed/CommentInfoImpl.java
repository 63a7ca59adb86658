/*
 * Holds one comment on an activity stream object as an immutable snapshot: the constructor turns
 * the object id into a string and keeps the creation date and text, and the getters return them,
 * with the date copied on each read.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.activitystream.CommentInfo;

import java.util.Date;

/**
 * class implementing the CommentInfo interface
 */
public class CommentInfoImpl implements CommentInfo
   {
   private Date dateCreated;          
   private String value;
   private String id;
   
   // no-arg constructor
   private CommentInfoImpl()
      {
      }
   
   public CommentInfoImpl(Id asObjectId, Date createDate, String value)
      {
      this.dateCreated = createDate;
      // The id is stored as text, so a null asObjectId throws NullPointerException here.
      this.id = asObjectId.toString();
      this.value = value;
      }
   

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.CommentInfo#getDateCreated()
    */
   public Date getDateCreated()
      {
      // Cloning keeps callers from changing the stored date through the returned object.
      return (Date)dateCreated.clone();
      }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.CommentInfo#getId()
    */
   public String getId()
      {
      return id;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.CommentInfo#getValue()
    */
   public String getValue()
      {
      return value;
      }
   }
