/*
 * Orders user or group principals for sorting by short name or display name, ascending or
 * descending, ignoring case. The constructor fixes the attribute, sort direction and principal
 * kind. compare then casts both arguments to GroupInfo or UserInfo and hands the chosen pair of
 * names to compareString, swapping the pair to reverse the order. Nulls are handled only in
 * compareString.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.UserInfo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Utility class to compare two user/group objects.
 */
public class PrincipalComparator implements Comparator, Serializable
{
	/**
	 * Only SHORT_NAME and DISPLAY_NAME select a name; any other value leaves compare returning 0,
	 * so every pair counts as equal.
	 */
	private PrincipalSearchAttribute searchAttribute;
	private PrincipalSearchSortType searchSortType;
	/**
	 * Decides whether compare casts its arguments to GroupInfo or UserInfo; passing the other kind
	 * throws ClassCastException.
	 */
	private boolean isGroup;

	public PrincipalComparator(PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sortType, boolean isGroup)
	{
		searchAttribute = searchProperty;
		searchSortType = sortType;
		this.isGroup = isGroup;
	}

	// Compares two principals by the search attribute, in the requested sort order
	public int compare(Object obj1, Object obj2)
	{
		int ret = 0;

		if (isGroup)
		{
			GroupInfo groupInfo1 = (GroupInfo) obj1;
			GroupInfo groupInfo2 = (GroupInfo) obj2;

			// Any sort type other than DESCENDING takes the ascending branch. Descending passes
			// the second principal's name first: 'alice' vs 'Bob' gives compareString("Bob",
			// "alice") > 0, so Bob sorts ahead.
			if (searchSortType.equals(PrincipalSearchSortType.DESCENDING))
			{
				if (searchAttribute.equals(PrincipalSearchAttribute.SHORT_NAME))
				{
					String shortName1 = groupInfo1.getShortName();
					String shortName2 = groupInfo2.getShortName();
					ret = compareString(shortName2, shortName1);
				}

				if (searchAttribute.equals(PrincipalSearchAttribute.DISPLAY_NAME))
				{
					String dispName1 = groupInfo1.getDisplayName();
					String dispName2 = groupInfo2.getDisplayName();

					ret = compareString(dispName2, dispName1);
				}
			}
			else
			{
				if (searchAttribute.equals(PrincipalSearchAttribute.SHORT_NAME))
				{
					String shortName1 = groupInfo1.getShortName();
					String shortName2 = groupInfo2.getShortName();
					ret = compareString(shortName1, shortName2);
				}

				if (searchAttribute.equals(PrincipalSearchAttribute.DISPLAY_NAME))
				{
					String dispName1 = groupInfo1.getDisplayName();
					String dispName2 = groupInfo2.getDisplayName();

					ret = compareString(dispName1, dispName2);
				}
			}
		}
		else
		{
			UserInfo userInfo1 = (UserInfo) obj1;
			UserInfo userInfo2 = (UserInfo) obj2;

			if (searchSortType.equals(PrincipalSearchSortType.DESCENDING))
			{
				if (searchAttribute.equals(PrincipalSearchAttribute.SHORT_NAME))
				{
					String shortName1 = userInfo1.getShortName();
					String shortName2 = userInfo2.getShortName();
					ret = compareString(shortName2, shortName1);
				}

				if (searchAttribute.equals(PrincipalSearchAttribute.DISPLAY_NAME))
				{
					String dispName1 = userInfo1.getDisplayName();
					String dispName2 = userInfo2.getDisplayName();

					ret = compareString(dispName2, dispName1);
				}
			}
			else
			{
				if (searchAttribute.equals(PrincipalSearchAttribute.SHORT_NAME))
				{
					String shortName1 = userInfo1.getShortName();
					String shortName2 = userInfo2.getShortName();
					ret = compareString(shortName1, shortName2);
				}

				if (searchAttribute.equals(PrincipalSearchAttribute.DISPLAY_NAME))
				{
					String dispName1 = userInfo1.getDisplayName();
					String dispName2 = userInfo2.getDisplayName();

					ret = compareString(dispName1, dispName2);
				}
			}
		}

		return ret;
	}

	// A comparison function for strings, which takes care of comparing null strings
	private int compareString(String str1, String str2)
	{
		int ret = 0;

		// Case-insensitive order that puts null names after all non-null ones when ascending;
		// since descending swaps the arguments, nulls then come first.
		if ((str1 != null) && (str2 != null))
		{
			ret = str1.compareToIgnoreCase(str2);
		}
		else if ((str1 == null) && (str2 == null))
		{
			ret = 0;
		}
		else if ((str1 != null) && (str2 == null))
		{
			// A present name ranks before a missing one.
			ret = -1;
		}
		else if ((str1 == null) && (str2 != null))
		{
			ret = 1;
		}

		return ret;
	}
}
