package com.fentanix.apiimpl.util;

import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigException;

/**
 * Reads the account of the application server's security configuration from the bootstrap
 * configuration.
 */
public class CeBootstrapAdminUtil
{
    /**
     * Returns the configured user name, or the default if there is none or the bootstrap
     * configuration cannot be read.
     */
    public static String getSecurityConfigurationUsername(String defaultValue)
    {
        try
        {
            String v = BootstrapConfig.getGlobalProperties().getSecurityConfigurationUsername();
            return (v != null) ? v : defaultValue;
        }
        catch (BootstrapConfigException e)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the configured password, or the default if there is none or the bootstrap
     * configuration cannot be read.
     */
    public static String getSecurityConfigurationPassword(String defaultValue)
    {
        try
        {
            String v = BootstrapConfig.getGlobalProperties().getSecurityConfigurationPassword();
            return (v != null) ? v : defaultValue;
        }
        catch (BootstrapConfigException e)
        {
            return defaultValue;
        }
    }
}
