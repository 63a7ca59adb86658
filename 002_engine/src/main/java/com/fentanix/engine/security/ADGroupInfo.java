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
}
