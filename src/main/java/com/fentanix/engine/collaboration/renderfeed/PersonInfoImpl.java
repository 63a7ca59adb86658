package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.engine.collaboration.activitystream.PersonInfo;

/**
 * Defines class PersonInfo's implementation.
 *
 */
public class PersonInfoImpl implements PersonInfo 
{
   private String id;
   private String displayName;

   /**
    * Creates the person information of a user.
    * @param userId the user id
    * @param displayName the user's display name, may be null
    */
   public PersonInfoImpl(String userId, String displayName)
   {
      this.id = userId;
      this.displayName = displayName;
   }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.PersonInfo#getDisplayName()
    */
   public String getDisplayName() 
   {
      // The user id stands in for a missing display name.
      return (displayName != null && displayName.length() > 0) ? displayName : id;
   }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.PersonInfo#getId()
    */
   public String getId() 
   {
      return id;
   }
}
