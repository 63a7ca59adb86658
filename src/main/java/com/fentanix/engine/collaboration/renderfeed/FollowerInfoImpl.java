/*
 * Records one follower's id and follow level and decides whether a given event should reach that
 * follower. The constructor maps a numeric follow type to a Following value, and isFollowed
 * compares that value with the event's type.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.FollowerInfo;

/**
 * class implementing the FollowerInfo interface
 */
public class FollowerInfoImpl implements FollowerInfo
   {
   private String id;         // sid of follower
   private Following following;
   
   // no-arg constructor
   private FollowerInfoImpl()
      {
      }
   
   public FollowerInfoImpl(String id, Integer followType)
      {
      this.id = id;
      
      // Stays the value for a null or unrecognised type, for example 0 or 3.
      following = Following.NONE;

      if (followType != null)
         {
         if (followType.intValue() == 1)
            {
            following = Following.ALL;
            }
         else if (followType.intValue() == 2)
            {
            following = Following.COMMENTS;
            }
         }
      }
   

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.FollowerInfo#isFollowed(com.fentanix.engine.collaboration.activitystream.EventInfo)
    */
   public boolean isFollowed(EventInfo event)
      {
      boolean followed = false;
      
      // With followType 2, a comment event returns true and a non-comment event returns false;
      // with followType 1 both return true, and with NONE neither does.
      if (following != null && following != Following.NONE)
         {
         // followed if following everything, otherwise only comment events are followed
         if (following == Following.ALL || event.getEventType().isCommentEvent())
            {
            followed = true;
            }
         }
      
      return followed;
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.FollowerInfo#getId()
    */
   public String getId()
      {
      return id;
      }
  
   public Following getFollowing()
      {
      return following;
      }
   }
