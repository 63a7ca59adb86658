package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.engine.collaboration.activitystream.PersonInfo;
import com.fentanix.engine.collaboration.activitystream.UserService;

import java.util.HashMap;

/**
 *   Defines implementation of the class UserService.
 */

public class UserServiceImpl implements UserService {
    /**
     * Entries are never removed, so each userId is looked up at most once for the life of this
     * instance.
     */
    private HashMap<String,PersonInfo>userCache = new HashMap<String,PersonInfo>();
    private ObjectStore objStore = null;
    private static PropertyFilter pf =new PropertyFilter();
    
    static
    {
       // The user fetch loads only DisplayName.
       pf.addIncludeProperty(1, null, Boolean.TRUE, "DisplayName", null);
    }
    
    /**
     * Default constructor is disabled
     */
    @SuppressWarnings("unused")
    private UserServiceImpl()
    {}
    
    /**
     * Constructor with store 
     * @param os ObjectStore to be associated with this object
     */
    public UserServiceImpl(ObjectStore os)
    {
       this.objStore = os;
    }
    


   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.UserService#getUserInfo(java.lang.String)
    */
    public PersonInfo getUserInfo(String userId) 
    {
       PersonInfo info =null;

       info = userCache.get(userId);
       if(info == null)
       {
          // fetch user, get the display name and build PersonImpl object.
          User user = Factory.User.fetchInstance(objStore.getConnection(), userId, pf);           
          // If the fetch throws, nothing is cached and the next call tries again.
          info = new PersonInfoImpl(userId, user.get_DisplayName());
          userCache.put(userId,info);
       }

       return info;
    }
}
