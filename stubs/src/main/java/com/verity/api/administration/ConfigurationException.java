// Stand-in for the full-text engine client library's administration error: a configuration that
// cannot be read, found or written.
package com.verity.api.administration;

/**
 * Thrown when a service or collection configuration cannot be read, found or written.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
