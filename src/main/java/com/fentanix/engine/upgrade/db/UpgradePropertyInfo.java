package com.fentanix.engine.upgrade.db;

import com.fentanix.api.util.Id;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * PropertyInfo with the additional data needed during upgrade.
 *
 */
public class UpgradePropertyInfo extends PropertyInfo
{
	/**
	 * Flag representing the logical property "allows-change" of a PropertyInfo.
	 */
	private boolean isAllowsDefaultChange = false;

	/**
	 * Creates the property info for the given primary id.
	 */
	public UpgradePropertyInfo(Id id)
	{
		// The allows-change flag starts false and is held only in this subclass. It is not passed
		// to the PropertyInfo constructor.
		super(id);
    }

	/**
	 * @return the isAllowsDefaultChange
	 */
	public boolean isAllowsDefaultChange() {
		return isAllowsDefaultChange;
	}

	/**
	 * @param isAllowsDefaultChange the isAllowsDefaultChange to set
	 */
	public void setAllowsDefaultChange(boolean isAllowsDefaultChange) {
		this.isAllowsDefaultChange = isAllowsDefaultChange;
	}

}
