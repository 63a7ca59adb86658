package com.fentanix.apiimpl.transport;

import java.io.Serializable;

/**
 * The responses to a get-content batch, one per content request, in batch order.
 */
public class GetContentResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ContentResponse[] batch;

    public GetContentResponse(ContentResponse[] batch)
    {
        this.batch = batch;
    }

    public ContentResponse[] getBatch()
    {
        return batch;
    }
}
