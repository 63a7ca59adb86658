package com.fentanix.engine.security;

import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.apiimpl.util.SIDConversion;

// Helper class to store credential parent info
public class ParentsInfo
{
    private PrincipalInfo mPrincipalInfo; // The principal object associated with the group or user

	/**
	 * Constructor.
	 * @param principalInfo PrincipalInfo.
	 */
	public ParentsInfo(PrincipalInfo principalInfo)
	{
		// Rejecting null here lets the getters use mPrincipalInfo without checks.
		if (principalInfo == null)
			throw new RuntimeException("principalInfo cannot be null.");

		mPrincipalInfo = principalInfo;
	}

    /**
     * @return PrincipalInfo The principal object associated with the group or user
     */
    public PrincipalInfo getPrincipal()
    {
        return mPrincipalInfo;
    }

    /**
     * @return String The principal SID String format
     */
    public String getPrincipalSid()
    {
        byte[] sidArr = mPrincipalInfo.getId();

        // Converts the principal's binary id into its SID string on every call.
        return SIDConversion.sidBinaryToSidString(sidArr);
    }
}
