package com.fentanix.engine.security;

import com.fentanix.api.engine.PrincipalInfo;

import java.util.List;

/**
 * AD principal parents info, carrying the SID history of the user or group
 */
public class ADPrincipalParentsInfo extends ParentsInfo
{
	private List<byte[]> mSidHistory = null;
	
	public ADPrincipalParentsInfo(PrincipalInfo principalInfo){
		super(principalInfo);
		// Any principal that is not an ADUserInfo is cast to ADGroupInfo, so other PrincipalInfo
		// types fail here with ClassCastException.
		if(principalInfo instanceof ADUserInfo)
		{
			ADUserInfo userInfo = (ADUserInfo)principalInfo;
			// The history list is shared with the principal, not copied.
			setSidHistory(userInfo.getSidHistory());
		}
		else
		{
			ADGroupInfo groupInfo = (ADGroupInfo)principalInfo;
			setSidHistory(groupInfo.getSidHistory());
		}
		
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
