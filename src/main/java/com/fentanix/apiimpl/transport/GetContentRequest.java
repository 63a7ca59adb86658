package com.fentanix.apiimpl.transport;

import java.util.List;

/**
 * A batch of content requests. The whole batch is either read or only validated.
 */
public class GetContentRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private ContentRequest[] batch;
    private boolean validateOnly;
    private boolean acceptCompressed;

    /**
     * @param batch The content requests.
     * @param validateOnly True to check that the content can be read, without reading it.
     * @param acceptCompressed True when the client takes compressed content as stored.
     */
    public GetContentRequest(ContentRequest[] batch, boolean validateOnly, boolean acceptCompressed)
    {
        this.batch = batch;
        this.validateOnly = validateOnly;
        this.acceptCompressed = acceptCompressed;
    }

    public ContentRequest[] getBatch()
    {
        return batch;
    }

    public boolean getValidateOnly()
    {
        return validateOnly;
    }

    public boolean getAcceptCompressed()
    {
        return acceptCompressed;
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
