package com.fentanix.apiimpl.transport.comm;

import java.io.Serializable;

/**
 * The server communication requests sent to a site in one call.
 */
public class CommBatchRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private CommRequest[] batch;

    public CommBatchRequest(CommRequest[] batch)
    {
        this.batch = batch;
    }

    public CommRequest[] getBatch()
    {
        return batch;
    }

    public int getBatchSize()
    {
        return (batch == null) ? 0 : batch.length;
    }
}
