package com.fentanix.engine.replication.provider;

import java.io.Serializable;

/**
 * One replication journal entry handed to a provider's pushWork.
 */
public class ReplicationWorkItem
{
    /** Context of the group the entry belongs to; null for confirmation entries */
    public ReplicationGroupContext groupCtx;

    /**
     * Kind of entry: 0 initiate, 1 update, 2 dereplicate, 3 group change confirmation, 4 class
     * mapping confirmation.
     */
    public int operation;

    /** The data the provider returned when the entry was journaled */
    public Serializable journalData;

    /** How many times pushing this entry has failed before */
    public int retryCount;

    /** True when the entry was leased before without its outcome being recorded */
    public boolean leaseRetry;
}
