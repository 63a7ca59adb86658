package com.fentanix.engine.content.cache;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Holds and manages in memory the deltas of the cache counters since they were last reset,
 * together with the sweep period they belong to.
 */
final class CountersHolder {
	
	private static final Logger logger = Logger.getLogger(CountersHolder.class, SubSystem.ContentCache);
	
	private boolean updated; //if there were modifications since it was last reset
	private long elementsDelta; //added elements less removed elements
	private long sizeDelta; //added sizes less removed sizes
	private long addsDelta;
	private long deletesDelta;
	private long hitsDelta;
	private long missesDelta;
	/**
	 * Element and size changes recorded while in sweep for the current sweepPeriod; they become
	 * the element and size deltas when that same period completes.
	 */
	private long sweepElementsDeltaDelta;
	private long sweepSizeDeltaDelta;
	private boolean inSweep;
	private long sweepPeriod;
	
	boolean isUpdated() {
		return updated;
	}
	
	//records an element of a given size added for a specified sweep period value
	synchronized void elementAdded(long size, long periodNumber) {
		//include only if counter is for same period, or if we're already in sweep and counter is for next period
		if (sweepPeriod==periodNumber
				|| (inSweep && sweepPeriod==periodNumber+1)) {
			elementsDelta += 1;
			sizeDelta += size;
		}
		// Adds are counted whatever the period, unlike the element and size deltas.
		addsDelta += 1;
		// Example: with sweepPeriod 5 and inSweep set, an add tagged period 4 counts only in
		// elementsDelta, while period 5 also counts here.
		if (inSweep && periodNumber == sweepPeriod) {
			sweepElementsDeltaDelta += 1;
			sweepSizeDeltaDelta += size;
		}
		updated = true;
	}
	
	//records the removal of an element of a given size
	synchronized void elementRemoved(long size) {
		// Removals are not filtered by period, unlike additions.
		elementsDelta -= 1;
		sizeDelta -= size;
		deletesDelta += 1;
		updated = true;
	}
	
	long getElementsDelta() {
		return elementsDelta;
	}
	
	long getSizeDelta() {
		return sizeDelta;
	}
	
	long getAddsDelta() {
		return addsDelta;
	}
	
	long getDeletesDelta() {
		return deletesDelta;
	}
	
	synchronized void cacheHit() {
		hitsDelta += 1;
		updated = true;
	}

	long getHitsDelta() {
		return hitsDelta;
	}
	
	synchronized void cacheMiss() {
		missesDelta += 1;
		updated = true;
	}

	long getMissesDelta() {
		return missesDelta;
	}

	/**
	 * Aligns this holder's period and in-sweep flag with the file's. Element and size deltas that
	 * cannot belong to the new period are dropped or replaced; adds, deletes, hits and misses are
	 * always kept.
	 */
	synchronized void setFileSweepParams(long fileSweepPeriod, boolean fileInSweep) {
		if (fileSweepPeriod==sweepPeriod && fileInSweep==inSweep) {
			return; //nothing to do
		}
		
		// With no activity since the last reset there is nothing to reconcile, so the file's
		// values are simply adopted.
		if (!updated) {
			//nothing updated yet
			sweepPeriod = fileSweepPeriod;
			inSweep = fileInSweep;
			return;
		}
			
		if (logger.isWarnEnabled() && sweepPeriod==0) {
			logger.warn("Sweep period not set previously but there has already been counter activity.");
		}

		//so now we know the file sweep period or in-sweep flag differs from the counters'
		if (!inSweep) {
			//outside sweep so we know sweepPeriod is completed sweep period number
			if (!fileInSweep) {
				//both completed for different periods: the values can't be merged
				if (logger.isWarnEnabled()) {
					logger.warn("Missed merging values from sweep period number " + sweepPeriod + ", to the file completed number " + fileSweepPeriod);
				}
				// Only the element and size deltas are dropped; the other counters still merge.
				elementsDelta = 0; //discard current; don't merge any values
				sizeDelta = 0;
			} else {
				//file in progress: values were missed unless it is the next period
				if (fileSweepPeriod != sweepPeriod + 1) {
					if (logger.isWarnEnabled()) {
						logger.warn("Missed merging values from sweep period number " + sweepPeriod + ", to the file in-progress number " + fileSweepPeriod);
					}
					elementsDelta = 0; //discard current; don't merge any values
					sizeDelta = 0;
				}
			}
		} else {
			//counter expected to be in the middle of a sweep
			if (!fileInSweep) {
				//sweepPeriod will be the completed period and it has already been completed (at least)
				elementsDelta = 0; //discard current
				sizeDelta = 0;
				// Finishing the same period's sweep: only changes tagged with that period still
				// apply.
				if (fileSweepPeriod==sweepPeriod) {
					//it's moving from in-sweep to completed for same period number: it's all *Delta's
					elementsDelta = sweepElementsDeltaDelta;
					sizeDelta = sweepSizeDeltaDelta;
				} else {
					//moving to a completed period other than the one we're in
					if (logger.isWarnEnabled()) {
						logger.warn("Leaving sweep period " + sweepPeriod + ", skipped to number " + fileSweepPeriod);
					}
				}
			} else {
				if (logger.isWarnEnabled()) {
					logger.warn("Entered a new sweep period " + fileSweepPeriod + " but missed merging values from number " + sweepPeriod);
				}
			}
			//reset sweep deltas
			sweepElementsDeltaDelta = 0;
			sweepSizeDeltaDelta = 0;
		}
		// Every path that gets this far ends with the holder carrying the file's period and flag.
		sweepPeriod = fileSweepPeriod;
		inSweep = fileInSweep;
	}
	
	boolean isInSweep() {
		return inSweep;
	}
	
	long getSweepPeriod() {
		return sweepPeriod;
	}

	long getSweepElementsDeltaDelta() {
		return sweepElementsDeltaDelta;
	}
	
	long getSweepSizeDeltaDelta() {
		return sweepSizeDeltaDelta;
	}
	
	//resets all counters to 0
	//if the counters hadn't been updated, this returns null, otherwise return a snapshot of the counters
	synchronized CountersHolder reset() {
		// Returns null when there was no activity, so callers must handle null. The snapshot is
		// taken inside the same lock before clearing, so no increment is lost; sweepPeriod and
		// inSweep are kept.
		if (!updated) {
			return null;
		}
		CountersHolder curVals = snapshot();
		elementsDelta = 0;
		sizeDelta = 0;
		addsDelta = 0;
		deletesDelta = 0;
		hitsDelta = 0;
		missesDelta = 0;
		sweepElementsDeltaDelta = 0;
		sweepSizeDeltaDelta = 0;
		updated = false;
		return curVals;
	}

	//returns a snapshot of the current counters
	synchronized CountersHolder snapshot() {
		// Returns a separate holder that is not affected by later updates to this one.
		CountersHolder curVals = new CountersHolder();
		curVals.elementsDelta = elementsDelta;
		curVals.sizeDelta = sizeDelta;
		curVals.addsDelta = addsDelta;
		curVals.deletesDelta = deletesDelta;
		curVals.hitsDelta = hitsDelta;
		curVals.missesDelta = missesDelta;
		curVals.sweepElementsDeltaDelta = sweepElementsDeltaDelta;
		curVals.sweepSizeDeltaDelta = sweepSizeDeltaDelta;
		curVals.inSweep = inSweep;
		curVals.sweepPeriod = sweepPeriod;
		curVals.updated = updated;
		return curVals;
	}
	
	/**
	 * Adds a snapshot's deltas back into this holder. Adds, deletes, hits and misses always merge;
	 * element and size deltas merge only when the two periods line up.
	 */
	synchronized void restoreCounters(CountersHolder holder) {
		if (!holder.updated) {
			return; //no-op
		}
		boolean mergeCounterDeltas = false;
		if (!inSweep) {
			//outside sweep but sweep-period matches, then can be *Delta's
			if (!holder.inSweep) {
				//both holders are completed: sweeps have to match
				if (sweepPeriod == holder.sweepPeriod) {
					//all deltas
					mergeCounterDeltas = true;
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Missed restoring counters from completed sweep period number " + holder.sweepPeriod + " to completed number " + sweepPeriod);
					}
				}
			} else {
				//snapshot was in-progress but current holder not in-sweep
				if (sweepPeriod == holder.sweepPeriod) {
					//merge the sweep deltas of that period
					elementsDelta += holder.sweepElementsDeltaDelta;
					sizeDelta += holder.sweepSizeDeltaDelta;
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Missed restoring counters from in-progress sweep period number " + holder.sweepPeriod + " to completed number " + sweepPeriod);
					}
				}
			}
		} else {
			//expected to be in-sweep and sweep numbers match: add up *Delta's for sweepPeriod
			if (holder.inSweep) {
				//both in sweep and sweep numbers matched so just use deltas for sweep period
				if (sweepPeriod == holder.sweepPeriod) {
					mergeCounterDeltas = true;
					sweepElementsDeltaDelta += holder.sweepElementsDeltaDelta;
					sweepSizeDeltaDelta += holder.sweepSizeDeltaDelta;
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Missed restoring counters from in-progress sweep period number " + holder.sweepPeriod + " to in-progress number " + sweepPeriod);
					}
				}
			} else {
				//snapshot had been completed but current holder in sweep
				//if we're in the next sweep period we can just use the deltas of cur period
				if (sweepPeriod == holder.sweepPeriod + 1) {
					mergeCounterDeltas = true;
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Missed restoring counters from completed sweep period number " + holder.sweepPeriod + " to in-progress number " + sweepPeriod);
					}
				}
			}
		}

		if (mergeCounterDeltas) {
			elementsDelta += holder.elementsDelta;
			sizeDelta += holder.sizeDelta;
		}
		addsDelta += holder.addsDelta;
		deletesDelta += holder.deletesDelta;
		hitsDelta += holder.hitsDelta;
		missesDelta += holder.missesDelta;
		// Marked updated so that the next reset returns the restored values instead of null.
		updated = true;
	}
}
