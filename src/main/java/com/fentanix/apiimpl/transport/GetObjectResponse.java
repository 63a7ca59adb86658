package com.fentanix.apiimpl.transport;

import java.io.Serializable;

/**
 * The responses to a get-objects batch, one per object request, in batch order.
 */
public class GetObjectResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectResponse[] batch;

    public GetObjectResponse(ObjectResponse[] batch)
    {
        this.batch = batch;
    }

    public ObjectResponse[] getBatch()
    {
        return batch;
    }
}
