/*
 * Implements the directory service provider contract by forwarding calls to one of two delegates.
 * The delegate is chosen once, in the constructor, from ProviderUtil.useWaltzImpl, and only the
 * chosen one is created, so the other field stays null for the object's lifetime. Every method
 * branches on mUseWaltzImpl to reach the live delegate. initialize hands the delegate both the
 * directory descriptions and this provider itself. Lookups and searches pass their arguments
 * through unchanged and let NamingException propagate to the caller.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import javax.naming.NamingException;

public class VMMProvider implements DirectoryServiceProvider
{
    /**
     * Copied from ProviderUtil.useWaltzImpl at construction, so a later change to that value does
     * not switch an existing instance to the other delegate.
     */
    private boolean mUseWaltzImpl;
    /**
     * Exactly one of these two fields is non-null, the one matching mUseWaltzImpl; calling the
     * other would fail with a NullPointerException.
     */
    private VMMProviderWaltzImpl mWaltzImpl = null;
    private VMMProviderVMMImpl mVMMImpl = null;
    
    public VMMProvider()
    {
        mUseWaltzImpl = ProviderUtil.useWaltzImpl;
        if (mUseWaltzImpl)
            mWaltzImpl = new VMMProviderWaltzImpl (true);
        else
            mVMMImpl = new VMMProviderVMMImpl ();
    }
    
    public void initialize(DirectoryInfo[] dirInfos)
    {
        
        // An EngineRuntimeException from the delegate is rethrown as is, so its code and context
        // survive. Any other Throwable, Errors included, is wrapped with E_UNEXPECTED_EXCEPTION
        // and no extra context.
        try
        {
            if (mUseWaltzImpl)
                mWaltzImpl.initialize(dirInfos, this);
            else
                mVMMImpl.initialize(dirInfos, this);
            return;
        }
        catch(EngineRuntimeException e)
        {
            throw e;
        }
        catch(Throwable t)
        { 
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public RealmInfo[] getRealmInfos()
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getRealmInfos ();
        else
            return mVMMImpl.getRealmInfos ();
    }
    
    public String getRealmByUniqueId(byte[] sid) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getRealmByUniqueId (sid);
        else
            return mVMMImpl.getRealmByUniqueId (sid);
    }

    /**
     * The byte array identifier and the requested property names reach the delegate as given; this
     * class neither copies nor checks them.
     */
    public UserInfo getUserByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getUserByUniqueId (sid, requestedProperties);
        else
            return mVMMImpl.getUserByUniqueId (sid, requestedProperties);
    }

    public UserInfo getUserByShortName(String userShortName, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getUserByShortName (userShortName, requestedProperties);
        else
            return mVMMImpl.getUserByShortName (userShortName, requestedProperties);
    }


    public UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getUserByDN (userDN, requestedProperties);
        else
            return mVMMImpl.getUserByDN (userDN, requestedProperties);
    }

    
    public UserInfo getUserByUPN(String upn, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getUserByUPN (upn, requestedProperties);
        else
            return mVMMImpl.getUserByUPN (upn, requestedProperties);
    }

    public GroupInfo getGroupByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
    {
         if (mUseWaltzImpl)
            return mWaltzImpl.getGroupByUniqueId (sid, requestedProperties);
        else
            return mVMMImpl.getGroupByUniqueId (sid, requestedProperties);
    }

    public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getGroupByShortName (groupShortName, requestedProperties);
        else
            return mVMMImpl.getGroupByShortName (groupShortName, requestedProperties);
   }

    
    public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getGroupByDN (groupDN, requestedProperties);
        else
            return mVMMImpl.getGroupByDN (groupDN, requestedProperties);
    }

    
    public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.getGroupByUPN (groupUPN, requestedProperties);
        else
            return mVMMImpl.getGroupByUPN (groupUPN, requestedProperties);
    }
        
 
    /**
     * Paging state, meaning pageSize and the continueFrom marker, is forwarded untouched, so
     * continuation depends entirely on the delegate's handling.
     */
    public PrincipalInfoSet searchUsers(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty, 
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.searchUsers (realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
        else
            return mVMMImpl.searchUsers (realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
    }
    
   
  
    public PrincipalInfoSet searchGroups(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty, 
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
    {
        if (mUseWaltzImpl)
            return mWaltzImpl.searchGroups (realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
        else
            return mVMMImpl.searchGroups (realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
    }
   
    /**
     * Only the Waltz delegate is asked for this. With the other delegate selected, the method
     * returns null without any lookup, so a null result does not by itself mean the principal is
     * absent.
     */
    public GroupInfo getGroupMembershipByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException 
    {
        if ( mUseWaltzImpl )
            return mWaltzImpl.getGroupMembershipByUniqueId (sid, requestedProperties);
        else
            return null;
    }

 
}
