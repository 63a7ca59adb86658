/*
 * Keeps the persisted counter values of the content cache: ten longs and one boolean, stored on
 * top of ControlFile's hooks for loading, saving and checksums. Each setter except setLastSweep
 * calls modified() after storing its value, so the base class knows the file has changed. Loading,
 * saving and the checksum all visit the fields in the same fixed order, and that order is the file
 * layout. The constructor and resetFields both start the fields from commonInit.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;

/**
 * Control file holding the persisted values of the cache counters. The stored fields are
 * also accumulated into the file checksum.
 */
final class CountersFile extends ControlFile {
	
	private static final Logger logger = Logger.getLogger(CountersFile.class, SubSystem.ContentCache);
	
	/**
	 * Saved as the current version, and a loaded file is accepted only when its version equals
	 * this value, so it must change whenever the field layout changes.
	 */
	static final short VERSION = 100;
	
	private long elements;
	private long size;
	private long adds;
	private long deletes;
	private long hits;
	private long misses;
	private long sweepPeriod;
	private boolean inSweep;
	private long lastSweep;
	private long sweepElementsDelta;
	private long sweepSizeDelta;

	CountersFile() {
		commonInit();
	}
	
	/**
	 * The field assignments here do not call modified(), so copying alone does not mark this file
	 * as changed.
	 */
	void copy(CountersFile that) {
		super.copyControlFile(that);
		this.elements = that.elements;
		this.size = that.size;
		this.adds = that.adds;
		this.deletes = that.deletes;
		this.hits = that.hits;
		this.misses = that.misses;
		this.sweepPeriod = that.sweepPeriod;
		this.inSweep = that.inSweep;
		this.lastSweep = that.lastSweep;
		this.sweepElementsDelta = that.sweepElementsDelta;
		this.sweepSizeDelta = that.sweepSizeDelta;
	}
	
	//set the counter value and mark the file modified
	void setElements(long elements) {
		this.elements = elements;
		modified();
	}
	
	//get counter's current value
	long getElements() {
		return elements;
	}

	void setSize(long size) {
		this.size = size;
		modified();
	}

	long getSize() {
		return size;
	}

	void setAdds(long adds) {
		this.adds = adds;
		modified();
	}

	long getAdds() {
		return adds;
	}

	void setDeletes(long deletes) {
		this.deletes = deletes;
		modified();
	}

	long getDeletes() {
		return deletes;
	}

	void setHits(long hits) {
		this.hits = hits;
		modified();
	}

	long getHits() {
		return hits;
	}

	void setMisses(long misses) {
		this.misses = misses;
		modified();
	}

	long getMisses() {
		return misses;
	}

	void setSweepPeriod(long periodNum) {
		this.sweepPeriod = periodNum;
		modified();
	}

	long getSweepPeriod() {
		return sweepPeriod;
	}

	void setInSweep(boolean inSweep) {
		this.inSweep = inSweep;
		modified();
	}

	boolean isInSweep() {
		return inSweep;
	}

	void setLastSweep(long lastSweep) {
		this.lastSweep = lastSweep;
		// does not mark the file modified
	}

	long getLastSweep() {
		return lastSweep;
	}

	void setSweepElementsDelta(long sweepElementsDelta) {
		this.sweepElementsDelta = sweepElementsDelta;
		modified();
	}

	long getSweepElementsDelta() {
		return sweepElementsDelta;
	}

	void setSweepSizeDelta(long sweepSizeDelta) {
		this.sweepSizeDelta = sweepSizeDelta;
		modified();
	}
	
	long getSweepSizeDelta() {
		return sweepSizeDelta;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	//fully resets the counter values
	@Override
	protected void resetFields() {
		super.resetFields();
		commonInit();
	}
	
	/**
	 * Every counter and delta starts at zero and inSweep at false, but sweepPeriod starts at the
	 * current wall-clock milliseconds rather than zero.
	 */
	private void commonInit() {
		elements = 0L;
		size = 0L;
		adds = 0L;
		deletes = 0L;
		hits = 0L;
		misses = 0L;
		sweepPeriod = System.currentTimeMillis();
		inSweep = false;
		lastSweep = 0L;
		sweepElementsDelta = 0L;
		sweepSizeDelta = 0L;
	}

	@Override
	protected void loadCustomFields() throws IOException {
		// Fields are positional, so this read order must match saveCustomFields exactly, or every
		// later value is read into the wrong field.
		elements = readFieldLong();
		size = readFieldLong();
		adds = readFieldLong();
		deletes = readFieldLong();
		hits = readFieldLong();
		misses = readFieldLong();
		sweepPeriod = readFieldLong();
		inSweep = readFieldBoolean();
		lastSweep = readFieldLong();
		sweepElementsDelta = readFieldLong();
		sweepSizeDelta = readFieldLong();
	}

	protected boolean validateLoadedVersion(int ver) {
		// An exact match is needed, so a file with version 99 or 101 is rejected while 100 is
		// accepted.
		return ver == VERSION;
	}

	@Override
	protected short getCurrentVersion() {
		return VERSION;
	}

	@Override
	protected boolean validateLoadedCustomFields() {
		// Any values that were read are accepted, with no range check on the counters.
		return true;
	}

	@Override
	protected void saveCustomFields() throws IOException {
		// The long trace string is only built when detail tracing is enabled, so it costs nothing
		// otherwise.
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Saving counters file: timestamp=" +  getTimestamp() +
					"elements=" +  elements +
					"; size=" +  size +
					"; adds=" +  adds +
					"; deletes=" +  deletes +
					"; hits=" +  hits +
					"; misses=" +  misses +
					"; " + "; sweepPeriod=" +  sweepPeriod +
					"; inSweep=" + inSweep +
					"; lastSweep=" + lastSweep +
					"; sweepElementsDelta=" + sweepElementsDelta +
					"; sweepSizeDelta=" + sweepSizeDelta);
		}
		// This write order defines the on-disk layout, and loadCustomFields and
		// accumulateCustomChecksumFields must follow the same order.
		writeFieldLong(elements);
		writeFieldLong(size);
		writeFieldLong(adds);
		writeFieldLong(deletes);
		writeFieldLong(hits);
		writeFieldLong(misses);
		writeFieldLong(sweepPeriod);
		writeFieldBoolean(inSweep);
		writeFieldLong(lastSweep);
		writeFieldLong(sweepElementsDelta);
		writeFieldLong(sweepSizeDelta);
	}

	@Override
	protected void accumulateCustomChecksumFields() {
		// All eleven persisted fields go into the checksum in save order, including lastSweep,
		// even though setting it does not mark the file modified.
		accumChecksumLong(elements);
		accumChecksumLong(size);
		accumChecksumLong(adds);
		accumChecksumLong(deletes);
		accumChecksumLong(hits);
		accumChecksumLong(misses);
		accumChecksumLong(sweepPeriod);
		accumChecksumBoolean(inSweep);
		accumChecksumLong(lastSweep);
		accumChecksumLong(sweepElementsDelta);
		accumChecksumLong(sweepSizeDelta);
	}
	
	@Override
	protected void prepareSave() {
		super.prepareSave();
	}
}
