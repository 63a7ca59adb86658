package com.fentanix.engine.jmx.mbean;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Runtime figures of the request broker for management: the number of
 * requests served since the server started.
 */
public class RequestBrokerRuntime
{
    private static final RequestBrokerRuntime instance = new RequestBrokerRuntime();

    private final AtomicLong requestCount = new AtomicLong(0);

    private RequestBrokerRuntime()
    {
    }

    public static RequestBrokerRuntime getInstance()
    {
        return instance;
    }

    /**
     * Counts one more request.
     */
    public void IncrementRequestCount()
    {
        requestCount.incrementAndGet();
    }

    /**
     * @return the number of requests counted
     */
    public long getRequestCount()
    {
        return requestCount.get();
    }
}
