package com.fentanix.engine.cbrspi;

/**
 * The address of a content search engine server and how to connect to it:
 * host, port, credential and the SSL settings. Two connections with the same
 * settings are equal.
 */
public class CSEConnection {

    private String host;
    private int port;
    private String credential;
    private boolean isSSLEnabled;
    private boolean validateServerCertificate;
    private boolean validateCertificateHost;

    /**
     * @param host the server host
     * @param port the server port
     * @param credential the credential the server expects
     * @param isSSLEnabled whether SSL is used
     * @param validateServerCertificate whether the server certificate is validated
     * @param validateCertificateHost whether the certificate's host name is checked
     */
    public CSEConnection(String host, int port, String credential, boolean isSSLEnabled,
                         boolean validateServerCertificate, boolean validateCertificateHost) {
        this.host = host;
        this.port = port;
        this.credential = credential;
        this.isSSLEnabled = isSSLEnabled;
        this.validateServerCertificate = validateServerCertificate;
        this.validateCertificateHost = validateCertificateHost;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCredential() {
        return credential;
    }

    public boolean isSSLEnabled() {
        return isSSLEnabled;
    }

    public boolean isValidateServerCertificate() {
        return validateServerCertificate;
    }

    public boolean isValidateCertificateHost() {
        return validateCertificateHost;
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof CSEConnection))
            return false;
        CSEConnection other = (CSEConnection) object;
        return port == other.port
            && isSSLEnabled == other.isSSLEnabled
            && validateServerCertificate == other.validateServerCertificate
            && validateCertificateHost == other.validateCertificateHost
            && eql(host, other.host)
            && eql(credential, other.credential);
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + ((host != null) ? host.hashCode() : 0);
        result = 37 * result + port;
        result = 37 * result + (isSSLEnabled ? 1 : 0);
        return result;
    }

    private static boolean eql(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public String toString() {
        return host + ":" + port;
    }
}
