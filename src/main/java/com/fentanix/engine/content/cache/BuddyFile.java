package com.fentanix.engine.content.cache;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;

/**
 * Control file that tracks the population state of an element of content
 * being cached.
 */
final class BuddyFile extends ControlFile {
    private static final Logger logger = Logger.getLogger(BuddyFile.class, SubSystem.ContentCache);

    /**
     * Files saved with any other version are rejected on load, so the field order in
     * saveCustomFields and loadCustomFields is tied to this value.
     */
    static final short VERSION = 100;

    /** The buddy file information is all ready - population should start. */
    static final int STATE_STARTING_POPULATION = 1;
    /** This buddy file is populating this cached element. */
    static final int STATE_POPULATING_ELEMENT = 2;
    /** The element is now cached. */
    static final int STATE_POPULATION_COMPLETE = 3;
    /** The populating server is aborting its attempt to cache the element. */
    static final int STATE_ABORTING_POPULATION = 4;
    /** The element is in the process of moving to become cached. */
    static final int STATE_INBOUND_MOVING = 5;

    // The current state of this buddy file
    private int state;

    // The size of the element of content being cached, in bytes.
    // Only kept while populating, moving inbound or once population is complete.
    private long elementSize;

    /**
     * Object creation time in milliseconds. It is only kept in STATE_POPULATION_COMPLETE or
     * STATE_INBOUND_MOVING; prepareSave zeroes it otherwise.
     */
    private long objCreateDateMS;

    // The sweep period for this element of content.
    // Only kept once the state is STATE_POPULATION_COMPLETE.
    private long sweepPeriod;

    /**
     * May be null. A null name adds nothing to the checksum.
     */
    private String retrievalName;

    /**
     * A new file starts in STATE_STARTING_POPULATION with every numeric field 0 and no retrieval
     * name.
     */
    BuddyFile() {
        commonInit();
    }

    /**
     * Set the state of the buddy file for the element of content.
     * @param state  Value, such as STATE_POPULATION_COMPLETE.
     */
    void setState(int state) {
        // Only the five STATE_ constants (1 to 5) are accepted.
        if (!isValidState(state)) {
            throw new IllegalArgumentException();
        }
        this.state = state;
        modified();
    }

    /**
     * Get the state of the buddy file for the element of content.
     * @return Value, such as STATE_POPULATION_COMPLETE.
     */
    int getState() {
        return state;
    }

    /**
     * Set the size of the element of content being cached, in bytes.
     * @param size  Size of content, when known.
     */
    void setElementSize(long size) {
        elementSize = size;
        modified();
    }

    /**
     * Get the size of the element of content being cached, in bytes.
     * @return Size of element (in bytes), or 0 if not yet known.
     */
    long getElementSize() {
        return elementSize;
    }

    void setObjectCreateDateMillis(long createDateMS) {
        objCreateDateMS = createDateMS;
        modified();
    }
    
    long getObjectCreateDateMillis() {
        return objCreateDateMS;
    }

    /**
     * Set the sweep period for this element of content.
     * @param num  Value to set.
     */
    void setSweepPeriod(long num) {
        sweepPeriod = num;
        modified();
    }

    /**
     * Return the sweep period set for this element of content.
     * @return Sweep period, or 0 if not set.
     */
    long getSweepPeriod() {
        return sweepPeriod;
    }

    void setRetrievalName(String retrievalName) {
        this.retrievalName = retrievalName;
        modified();
    }

    String getRetrievalName() {
        return retrievalName;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected void loadCustomFields() throws IOException {
        // The read order must match the write order in saveCustomFields: int, three longs, then
        // the string.
        state = readFieldInt();
        elementSize = readFieldLong();
        objCreateDateMS = readFieldLong();
        sweepPeriod = readFieldLong();
        retrievalName = readFieldString();
    }

    protected boolean validateLoadedVersion(int ver) {
        return (ver == VERSION);
    }

    protected short getCurrentVersion() {
        return VERSION;
    }

    protected boolean validateLoadedCustomFields() {
        boolean valid = true;
        // Only the state is checked. An unknown value is reset to the starting state and the file
        // is reported invalid.
        if (!isValidState(state)) {
            // This can be recovered from...  Start over with this file from the beginning.
            valid = false;
            state = STATE_STARTING_POPULATION;
        }
        return valid;
    }

    protected void saveCustomFields() throws IOException {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    "Saving buddy file: timestamp=" + getTimestamp() +
                    "; state=" + state +
                    "; elementSize=" + elementSize +
                    "; objCreateDateMS=" + objCreateDateMS +
                    "; retrievalName=" + retrievalName +
                    "sweepPeriod=" + sweepPeriod +
                    "; checksum=" + getChecksumString());
        }
        writeFieldInt(state);
        writeFieldLong(elementSize);
        writeFieldLong(objCreateDateMS);
        writeFieldLong(sweepPeriod);
        writeFieldString(retrievalName);
    }

    protected void accumulateCustomChecksumFields() {
        accumChecksumInt(state);
        accumChecksumLong(elementSize);
        accumChecksumLong(objCreateDateMS);
        accumChecksumLong(sweepPeriod);
        if (retrievalName != null) {
            accumChecksumString(retrievalName);
        }
    }

    /**
     * Base fields are reset first, then this file's own fields.
     */
    protected void resetFields() {
        super.resetFields();
        commonInit();
    }

    private void commonInit() {
        state = STATE_STARTING_POPULATION;
        elementSize = 0L;
        objCreateDateMS = 0L;
        sweepPeriod = 0;
        retrievalName = null;
    }

    /**
     * Fields that have no meaning in the current state are zeroed before saving. For example,
     * STATE_POPULATING_ELEMENT keeps elementSize but zeroes objCreateDateMS and sweepPeriod. A
     * complete file whose sweep period is 0 or less throws before super.prepareSave runs.
     */
    protected void prepareSave() {
        // Fail at prepare save time, if inconsistency...
        // Only save objCreateDateMS if in STATE_POPULATION_COMPLETE or STATE_INBOUND_MOVING state.
        if ((state != STATE_POPULATION_COMPLETE) && (state != STATE_INBOUND_MOVING))
            objCreateDateMS = 0L;
        // Only save elementSize if in STATE_POPULATION_COMPLETE, STATE_INBOUND_MOVING or STATE_POPULATING_ELEMENT state.
        if ((state != STATE_POPULATION_COMPLETE) && (state != STATE_INBOUND_MOVING) && (state != STATE_POPULATING_ELEMENT))
            elementSize = 0L;
        // Only save sweepPeriod if in STATE_POPULATION_COMPLETE state.
        if (state != STATE_POPULATION_COMPLETE) {
            // force reset
            sweepPeriod = 0L;
        } else if (sweepPeriod <= 0L) {
            throw new IllegalStateException();
        }

        super.prepareSave();
    }

    private boolean isValidState(int chkState) {
        boolean valid = ((chkState == STATE_STARTING_POPULATION)
                || (chkState == STATE_POPULATING_ELEMENT)
                || (chkState == STATE_POPULATION_COMPLETE)
                || (chkState == STATE_ABORTING_POPULATION)
                || (chkState == STATE_INBOUND_MOVING));
        return valid;
    }

}
