package com.fentanix.apiimpl.transport;

import java.util.List;

/**
 * A batch of change requests, run in order in one transaction.
 */
public class ExecuteChangesRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private ChangeRequest[] batch;
    private boolean refresh;

    /**
     * @param batch The change requests, in the order they are to run.
     * @param refresh True to return the changed objects.
     */
    public ExecuteChangesRequest(ChangeRequest[] batch, boolean refresh)
    {
        this.batch = batch;
        this.refresh = refresh;
    }

    public ChangeRequest[] getBatch()
    {
        return batch;
    }

    public boolean getRefresh()
    {
        return refresh;
    }

    /** {@inheritDoc} */
    public void getObjectStoreReferences(List refs)
    {
        for (int i = 0; i < batch.length; i++)
        {
            addObjectStoreReference(batch[i].getObjectReference(), refs);
        }
    }
}
