/*
 * Stand-in for the archive server web client's configuration. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

import java.util.Properties;

/**
 * The client settings given to a server connection.
 */
public class ODConfig {
    /** The property that marks the calling application. */
    public static final String P8_APPLICATION = "P8_APPLICATION";

    final String afpViewer;
    final String lineViewer;
    final String metaViewer;
    final long maxHits;
    final String appletDir;
    final String language;
    final String tempDir;
    final String traceDir;
    final int traceLevel;
    final Properties properties;

    public ODConfig(String afpViewer, String lineViewer, String metaViewer, long maxHits, String appletDir,
            String language, String tempDir, String traceDir, int traceLevel, Properties properties) {
        this.afpViewer = afpViewer;
        this.lineViewer = lineViewer;
        this.metaViewer = metaViewer;
        this.maxHits = maxHits;
        this.appletDir = appletDir;
        this.language = language;
        this.tempDir = tempDir;
        this.traceDir = traceDir;
        this.traceLevel = traceLevel;
        this.properties = properties == null ? new Properties() : (Properties) properties.clone();
    }

    public String toString() {
        return "viewers " + afpViewer + "/" + lineViewer + "/" + metaViewer + ", maxHits " + maxHits
                + ", language " + language + ", temp " + tempDir + ", trace " + traceDir + " level " + traceLevel
                + ", " + properties;
    }
}
