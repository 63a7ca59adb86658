// Stand-in for the start and stop control of the outside full-text search server client plug-in
// (see CSECascadeFactory): starting lets every server of this machine answer again, stopping
// closes the collections' open indexes.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.engine.cbrspi.CSELogger;
import com.fentanix.engine.cbrspi.CSEStartStop;

import java.io.IOException;

class CSSStartStop implements CSEStartStop {

    private final CSELogger logger;

    CSSStartStop(CSELogger logger) {
        this.logger = logger;
    }

    public void start() {
        CSSServer.start();
        logger.info("Text search servers of this machine started");
    }

    public void stop() {
        try {
            CSSServer.stop();
        } catch (IOException e) {
            logger.error("Closing the text search indexes failed", e);
        }
        logger.info("Text search servers of this machine stopped");
    }
}
