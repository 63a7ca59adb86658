/*
 * Implements the directory service provider contract by handing every lookup and search to a
 * single VMMProviderWaltzImpl created in the constructor. Callers call initialize with the
 * directory settings before using any lookup. initialize passes this provider to the delegate
 * along with the settings. Each realm, user and group method returns the delegate's result
 * unchanged and lets its NamingException pass through to the caller.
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
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import javax.naming.NamingException;

public class ConnectionsProvider implements DirectoryServiceProvider
{
	private static final Logger logger = Logger.getLogger(ConnectionsProvider.class,SubSystem.Security);
	private VMMProviderWaltzImpl mWaltzImpl = null;
	
	public ConnectionsProvider()
	{
		// The delegate exists from construction, but the lookup methods rely on initialize having
		// been called first.
		mWaltzImpl = new VMMProviderWaltzImpl(false);		
		if(logger.isInfoEnabled()){
			logger.info("ConnectionsProvider is created.");
		}
	}

	public void initialize(DirectoryInfo[] dirInfos)

	{
		
		try {
				// Passing this gives the delegate a reference back to the provider it serves.
				mWaltzImpl.initialize(dirInfos, this);

		} catch (EngineRuntimeException e) {
			// Engine exceptions keep their own code; any other failure, errors included, is
			// wrapped with E_UNEXPECTED_EXCEPTION.
			throw e;
		} catch (Throwable t) {
			throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		} 
	}

	public RealmInfo[] getRealmInfos()
		{
		return mWaltzImpl.getRealmInfos();
		}

	public String getRealmByUniqueId(byte[] principalSid) 
	throws NamingException 
		{
		return mWaltzImpl.getRealmByUniqueId(principalSid);
		}

	public UserInfo getUserByUniqueId(byte[] sid, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getUserByUniqueId(sid,requestedProperties);
	}

	public UserInfo getUserByShortName(String userShortName, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getUserByShortName(userShortName, requestedProperties);
	}

	public UserInfo getUserByDN(String userDN, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getUserByDN(userDN, requestedProperties);
	}

	public UserInfo getUserByUPN(String upn, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getUserByUPN(upn, requestedProperties);
	}

	public GroupInfo getGroupByUniqueId(byte[] sid, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getGroupByUniqueId(sid,requestedProperties);
	}

	public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getGroupByShortName(groupShortName,requestedProperties);
	}

	public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getGroupByDN(groupDN, requestedProperties);
	}

	public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getGroupByUPN(groupUPN, requestedProperties);
	}

	public PrincipalInfoSet searchUsers(String realmDN, String searchPattern,
			PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
			int pageSize, String[] requestedProperties, String continueFrom)
			throws NamingException {
		// The page size and continueFrom arguments go to the delegate unchanged, so paging
		// behaviour is whatever the delegate gives.
		return mWaltzImpl.searchUsers(realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
	}

	public PrincipalInfoSet searchGroups(String realmDN, String searchPattern,
			PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
			int pageSize, String[] requestedProperties, String continueFrom)
			throws NamingException {
		return mWaltzImpl.searchGroups(realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
	}

	/** Looks up the group membership of the given group through the underlying provider.
	 */
	public GroupInfo getGroupMembershipByUniqueId(byte[] sid, String[] requestedProperties)
			throws NamingException {
		return mWaltzImpl.getGroupMembershipByUniqueId(sid,requestedProperties);
	}
}
