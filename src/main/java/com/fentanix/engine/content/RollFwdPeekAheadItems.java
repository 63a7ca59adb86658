package com.fentanix.engine.content;

import com.fentanix.api.util.Id;

/**
 * An interface for access to the set of peek-ahead items, i.e. the items of a
 * roll-forward batch that belong to the same document as its current item.
 */
public interface RollFwdPeekAheadItems {
    /**
     * Item indexes for the getters below run from 0 to getSize() minus 1. The set may be empty.
     */
    public int getSize();
    public Id getObjectId(int item);
    public long getSeqno(int item);
    public Id getObjectClassId(int item);
    public Id getStorageAreaId(int item);
    public int getCommandType(int item);
    public int getCeseqno(int item);
    public Id getSourceObjectId(int item);
    public double getContentSize(int item);
    public byte[] getSerializedData(int item);
}
