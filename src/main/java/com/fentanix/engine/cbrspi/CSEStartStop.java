package com.fentanix.engine.cbrspi;

/**
 * Starts and stops the content search engine that the plug-in runs alongside
 * the server.
 */
public interface CSEStartStop {

    void start();

    void stop();
}
