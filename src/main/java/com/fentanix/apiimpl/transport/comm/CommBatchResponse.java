package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * The responses to a {@link CommBatchRequest}, one per request in batch order, or the exception
 * that failed the whole batch. The receiving server stamps it with its id, the time it finished
 * and how long it took, from which the sender works out round trip time and clock skew.
 */
public class CommBatchResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private CommResponse[] commBatchResponse;
    private EngineRuntimeException exception;
    private Id destServerId;
    private Long destServerEndTime;
    private Long destServerElapsedTime;

    public CommBatchResponse()
    {
    }

    public CommBatchResponse(CommResponse[] commBatchResponse)
    {
        this.commBatchResponse = commBatchResponse;
    }

    public CommResponse[] getCommBatchResponse()
    {
        return commBatchResponse;
    }

    public void setCommBatchResponse(CommResponse[] commBatchResponse)
    {
        this.commBatchResponse = commBatchResponse;
    }

    public int getBatchSize()
    {
        return (commBatchResponse == null) ? 0 : commBatchResponse.length;
    }

    /**
     * The exception that failed the whole batch, or <code>null</code>.
     */
    public EngineRuntimeException getException()
    {
        return exception;
    }

    public void setException(EngineRuntimeException exception)
    {
        this.exception = exception;
    }

    public Id getDestServerId()
    {
        return destServerId;
    }

    public void setDestServerId(Id destServerId)
    {
        this.destServerId = destServerId;
    }

    /**
     * When the receiving server finished the batch, in milliseconds since the epoch on its clock,
     * or <code>null</code> when not stamped.
     */
    public Long getDestServerEndTime()
    {
        return destServerEndTime;
    }

    public void setDestServerEndTime(long destServerEndTime)
    {
        this.destServerEndTime = Long.valueOf(destServerEndTime);
    }

    /**
     * How long the receiving server took, in milliseconds, or <code>null</code> when not stamped.
     */
    public Long getDestServerElapsedTime()
    {
        return destServerElapsedTime;
    }

    public void setDestServerElapsedTime(long destServerElapsedTime)
    {
        this.destServerElapsedTime = Long.valueOf(destServerElapsedTime);
    }
}
