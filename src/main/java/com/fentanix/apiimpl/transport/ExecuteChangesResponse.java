package com.fentanix.apiimpl.transport;

import java.io.Serializable;

/**
 * The responses to an execute-changes batch, one per change request, in batch order.
 */
public class ExecuteChangesResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ChangeResponse[] batch;

    public ExecuteChangesResponse(ChangeResponse[] batch)
    {
        this.batch = batch;
    }

    public ChangeResponse[] getBatch()
    {
        return batch;
    }
}
