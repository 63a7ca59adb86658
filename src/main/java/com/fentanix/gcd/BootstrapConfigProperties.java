package com.fentanix.gcd;

import java.util.Properties;

/**
 * The entries of the bootstrap configuration:
 * <ul>
 * <li><code>GCDConnection</code>: JNDI name of the (non-XA) data source of the domain database</li>
 * <li><code>GCDXAConnection</code>: JNDI name of its XA data source</li>
 * <li><code>DomainType</code>: the kind of domain, as the int value of a DomainType (0, standalone,
 * if absent)</li>
 * <li><code>ApplicationServerUrl</code>: the URL of the application server's security configuration
 * (optional)</li>
 * <li><code>SecurityConfigurationUsername</code>, <code>SecurityConfigurationPassword</code>: the
 * account for that security configuration (optional)</li>
 * <li><code>MasterKey</code>: the base64 AES key (16, 24 or 32 bytes) the installation chose for
 * {@link BootstrapConfigCryptography}; there is no built-in key.</li>
 * </ul>
 */
public class BootstrapConfigProperties
{
    private final Properties props;

    BootstrapConfigProperties(Properties props)
    {
        this.props = props;
    }

    /** Returns the value of an entry, trimmed, or null if absent or empty. */
    String getValue(String name)
    {
        String v = props.getProperty(name);
        if (v == null)
            return null;
        v = v.trim();
        return (v.length() == 0) ? null : v;
    }

    /** Returns the JNDI name of the data source of the domain database, or null. */
    public String getConnectionName()
    {
        return getValue("GCDConnection");
    }

    /** Returns the JNDI name of the XA data source of the domain database, or null. */
    public String getXAConnectionName()
    {
        return getValue("GCDXAConnection");
    }

    /**
     * Returns the kind of domain as the int value of a DomainType; 0 (standalone) if absent.
     * @throws NumberFormatException if the entry is not an int
     */
    public int getDomainType()
    {
        String v = getValue("DomainType");
        return (v == null) ? 0 : Integer.parseInt(v);
    }

    /** Returns the URL of the application server's security configuration, or null. */
    public String getApplicationServerUrl()
    {
        return getValue("ApplicationServerUrl");
    }

    /** Returns the user name of the application server's security configuration, or null. */
    public String getSecurityConfigurationUsername()
    {
        return getValue("SecurityConfigurationUsername");
    }

    /** Returns the password of the application server's security configuration, or null. */
    public String getSecurityConfigurationPassword()
    {
        return getValue("SecurityConfigurationPassword");
    }
}
