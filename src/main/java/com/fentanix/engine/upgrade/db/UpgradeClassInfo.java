package com.fentanix.engine.upgrade.db;

import com.fentanix.api.util.Id;
import com.fentanix.engine.metadatacache.ClassInfo;

/**
 * ClassInfo with the additional data needed for the ClassDefinition table
 * during upgrade.
 *
 */
public class UpgradeClassInfo extends ClassInfo
{
	/**
	 * "sys_owned_bool" value of the class. Every class is either
	 * system owned or non-system owned.
	 */
	private boolean isSystemOwned = false;

	/**
	 * Creates the class info for the given class id.
	 */
	public UpgradeClassInfo(Id id)
	{
		// The flag starts false, so a class counts as not system owned until setSystemOwned(true)
		// is called on it.
		super(id);
    }

	/**
	 * @return the isSystemOwned
	 */
	public boolean isSystemOwned() {
		return isSystemOwned;
	}

	/**
	 * @param isSystemOwned the isSystemOwned to set
	 */
	public void setSystemOwned(boolean isSystemOwned) {
		this.isSystemOwned = isSystemOwned;
	}

}
