package com.fentanix.api.engine;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.engine.HandlerCallContextTLS;

import java.util.HashMap;
import java.util.Map;

/**
 * The context a handler (event action, change preprocessor, sweep action, ...) runs in: tracing,
 * logging, the current user and transaction, and a map the handlers of one call share. The
 * engine creates one per thread while a handler runs; getInstance returns it.
 */
public abstract class HandlerCallContext {

    private final Map sharedMap = new HashMap();

    /**
     * Returns the context of the current thread, or null when no handler is running on it.
     */
    public static HandlerCallContext getInstance() {
        return HandlerCallContextTLS.getInstance();
    }

    /**
     * Returns the map that the handlers running in this context share.
     */
    public Map getSharedMap() {
        return sharedMap;
    }

    public abstract void logError(Object obj);

    public abstract void logWarning(Object obj);

    public abstract void traceDetail(Object obj);

    public abstract void traceModerate(Object obj);

    public abstract void traceSummary(Object obj);

    public abstract boolean isDetailTraceEnabled();

    public abstract boolean isModerateTraceEnabled();

    public abstract boolean isSummaryTraceEnabled();

    public abstract Object getTransactionKey();

    public abstract String getCurrentUserId();

    public abstract int getAccessAllowedFor(ObjectReference objref, String user);

    public abstract boolean isShuttingDown();

    public abstract ContentConversionServices getContentConversionServices();
}
