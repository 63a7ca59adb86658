package com.fentanix.api.engine;

import java.io.InputStream;

/**
 * The result of a content conversion: a stream, a deferral, or no result.
 */
public interface ContentConversionResult {

    /**
     * Kinds of conversion results.
     */
    public enum ResultType {
        STREAM,
        DEFERRED,
        UNABLE,
        ABANDONED
    }

    ResultType getResultType();

    InputStream getStreamResult();

    byte[] getDeferralData();

    int getDeferralDelay();
}
