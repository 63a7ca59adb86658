package com.fentanix.engine.security;

import com.fentanix.api.engine.GroupInfo;

import java.util.List;

/**
 * AD group info
 */
public class ADGroupInfo extends GroupInfo
{
	/**
	 * Stays null until setSidHistory is called. The list passed there is kept as given, not
	 * copied.
	 */
	private List<byte[]> mSidHistory = null;

	/**
	 * True when the members are given as one list that holds users and groups together.
	 */
	private boolean mIsList = false;
	
	public ADGroupInfo(){
		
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
	 * @param isList true when setMemberList gets users and groups in one list
	 */
	public void setIsList(boolean isList) {
		this.mIsList = isList;
	}

	/**
	 * @param memberDNs the DNs of the members; as one list (see setIsList) they stand for both the
	 * member users and the member groups, and each is looked up as the kind asked for
	 */
	public void setMemberList(List memberDNs) {
		String[] members = (memberDNs == null) ? null : (String[]) memberDNs.toArray(new String[memberDNs.size()]);
		setUsers(members);
		if (mIsList)
			setGroups(members);
	}

	/**
	 * @param groupDNs the DNs of the groups the group is a member of, in list form
	 */
	public void setMemberOfGroupList(List groupDNs) {
		setMemberOfGroups(groupDNs == null ? null : (String[]) groupDNs.toArray(new String[groupDNs.size()]));
	}
}
