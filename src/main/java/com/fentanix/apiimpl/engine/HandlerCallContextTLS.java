package com.fentanix.apiimpl.engine;

import com.fentanix.api.engine.HandlerCallContext;

/**
 * Holds the handler call context of each thread.
 */
public final class HandlerCallContextTLS {

    private static final ThreadLocal<HandlerCallContext> context = new ThreadLocal<HandlerCallContext>();

    private HandlerCallContextTLS() {
    }

    /** @return the context of the current thread, or null */
    public static HandlerCallContext getInstance() {
        return context.get();
    }

    /** Sets the context of the current thread. */
    public static void create(HandlerCallContext hcc) {
        context.set(hcc);
    }

    /** Drops the context of the current thread. */
    public static void destroy() {
        context.remove();
    }
}
