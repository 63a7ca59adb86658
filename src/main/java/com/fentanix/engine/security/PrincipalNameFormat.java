package com.fentanix.engine.security;

/**
 * Principal Name format type values.
 */
public class PrincipalNameFormat
{
	/**
	 * The private constructor limits instances to the four constants below, so instances can be
	 * compared by identity.
	 */
	private String mFormat;

	/**
	 * Constructor.
	 * @param format The format type.
	 */
	private PrincipalNameFormat(String format)
	{
		mFormat = format;
	}

	/**
	 * Get format.
	 * @return The format as a string.
	 */
	public String toString()
	{
		// Returns the format name, e.g. "UPN".
		return mFormat;
	}

	/**
	 * User/group name is a DN.
	 */
	public static final PrincipalNameFormat DN = new PrincipalNameFormat("DN");

	/**
	 * User/group name is a UPN.
	 */
	public static final PrincipalNameFormat UPN = new PrincipalNameFormat("UPN");

	/**
	 * User/group name is a short name.
	 */
	public static final PrincipalNameFormat ShortName = new PrincipalNameFormat("ShortName");

	/**
	 * User/group name is a SID.
	 */
	public static final PrincipalNameFormat SID = new PrincipalNameFormat("SID");
}
