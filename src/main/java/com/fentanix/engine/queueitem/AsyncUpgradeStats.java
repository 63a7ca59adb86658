package com.fentanix.engine.queueitem;

/**
 * Statistics collected during async upgrade.
 */
class AsyncUpgradeStats {
	/**
	 * total time spent on event upgrade
	 */
	public long totalEventTime = 0L;
	/**
	 * total number of event rows upgraded
	 */
	public long totalEventRows = 0L;

	/**
	 * total time spent on mime upgrade
	 */
	public long totalMimeTime = 0L;
	/**
	 * total number of mime updates
	 */
	public long totalMimeUpdates = 0L;
}
