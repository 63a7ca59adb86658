package com.fentanix.engine.security;

import com.fentanix.api.engine.UserInfo;

import java.util.List;

/**
 * AD user info
 */
public class ADUserInfo extends UserInfo
{
	/**
	 * Stays null until setSidHistory is called. The list passed there is kept as given, not
	 * copied.
	 */
	private List<byte[]> mSidHistory = null;
	
	public ADUserInfo(){
		
	}
	/**
	 * @return the mSidHistory
	 */
	public List<byte[]> getSidHistory() {
		return mSidHistory;
	}

	/**
	 * @param sidHistory the mSidHistory to set
	 */
	public void setSidHistory(List<byte[]> sidHistory) {
		this.mSidHistory = sidHistory;
	}

	/**
	 * @param groupDNs the DNs of the groups the user is a member of, in list form
	 */
	public void setMemberOfGroupList(List<String> groupDNs) {
		setMemberOfGroups(groupDNs == null ? null : groupDNs.toArray(new String[groupDNs.size()]));
	}
}
