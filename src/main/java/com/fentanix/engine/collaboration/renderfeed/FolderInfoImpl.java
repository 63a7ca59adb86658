/*
 * Immutable description of a folder that an activity stream event refers to, storing its id as a
 * string together with its name and creation date.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.activitystream.FolderInfo;

import java.util.Date;

/**
 * class implementing the FolderInfo interface
 */
public class FolderInfoImpl implements FolderInfo
   {
   private String name;
   private String id;
   private Date createTime;
   
   // no-arg constructor
   private FolderInfoImpl()
      {
      }
   
   public FolderInfoImpl(Id folderId, Date date, String name)
      {
      this.name = name;
      // A null folderId throws NullPointerException here.
      this.id = folderId.toString();
      this.createTime = date;
      }
   

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.FolderInfo#getId()
    */
   public String getId()
      {
      return id;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.FolderInfo#getName()
    */
   public String getName()
      {
      return name;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.FolderInfo#getDateCreated()
    */
   public Date getDateCreated()
      {
      // Returns a copy so callers cannot change the stored date; a null creation date throws
      // NullPointerException here.
      return (Date)createTime.clone();
      }
   }
