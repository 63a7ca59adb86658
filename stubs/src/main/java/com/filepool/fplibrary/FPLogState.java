/*
 * Stand-in for the content-addressed store client library's logging settings. Part of the small
 * working replacement in this package (see FPPool for the store folder and its setting).
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Logging settings read from a properties file. The key "level" names a java.util.logging level
 * (default INFO) at which the library's calls are logged while logging runs.
 */
public class FPLogState {
    private final String configFile;
    private final Properties settings = new Properties();

    public FPLogState(String configFile) throws FPLibraryException {
        this.configFile = configFile;
        if (configFile == null || !new File(configFile).isFile()) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "log configuration file not found: " + configFile);
        }
        try {
            InputStream in = new FileInputStream(configFile);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot read " + configFile, e);
        }
    }

    java.util.logging.Level getLevel() {
        try {
            return java.util.logging.Level.parse(settings.getProperty("level", "INFO").trim());
        } catch (IllegalArgumentException e) {
            return java.util.logging.Level.INFO;
        }
    }

    public String toString() {
        return configFile;
    }
}
