package com.fentanix.api.engine;

/**
 * Thrown by an event action handler when an outside system it depends on fails for a while. The
 * queue runs the event again after the given wait.
 */
public class EventExternalFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int waitTimeInSecond;

    public EventExternalFailureException(String message, int waitTimeInSecond) {
        super(message);
        this.waitTimeInSecond = waitTimeInSecond;
    }

    /**
     * Returns the number of seconds to wait before the event is run again.
     */
    public int getWaitTimeInSecond() {
        return waitTimeInSecond;
    }
}
