/*
 * Carries a batch of object requests as one request, and reports the object stores it touches by
 * passing each request's object reference to the inherited addObjectStoreReference.
 */
package com.fentanix.apiimpl.transport;

import java.util.List;

/**
 * A batch of object requests.
 */
public class GetObjectRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private ObjectRequest[] batch;

    public GetObjectRequest(ObjectRequest[] batch)
    {
        this.batch = batch;
    }

    public ObjectRequest[] getBatch()
    {
        return batch;
    }

    /** {@inheritDoc} */
    public void getObjectStoreReferences(List refs)
    {
        // An empty batch adds nothing to refs; a null batch throws NullPointerException here.
        for (int i = 0; i < batch.length; i++)
        {
            addObjectStoreReference(batch[i].getObjectReference(), refs);
        }
    }
}
