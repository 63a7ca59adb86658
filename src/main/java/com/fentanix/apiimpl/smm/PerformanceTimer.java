package com.fentanix.apiimpl.smm;

/**
 * Measures the time an operation takes, in milliseconds with fractions.
 */
public class PerformanceTimer {

    private long startNanos;
    private long stopNanos;
    private boolean running;

    /**
     * @param start whether the timer starts now; otherwise it starts with {@link #start()}
     */
    public PerformanceTimer(boolean start) {
        if (start)
            start();
    }

    public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop() {
        if (running) {
            stopNanos = System.nanoTime();
            running = false;
        }
    }

    /**
     * @param stop whether the timer is stopped now
     * @return the milliseconds from the start to the stop, or to now while the timer runs
     */
    public double getElapsedTime(boolean stop) {
        if (stop)
            stop();
        long end = running ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1000000.0;
    }
}
