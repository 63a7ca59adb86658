package com.fentanix.gcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The bootstrap configuration of the server: what it needs before it can read its domain (GCD),
 * given by the installation. It is a properties file, found as
 * <ol>
 * <li>the file named by the system property <code>com.fentanix.gcd.BootstrapConfigFile</code>, or
 * else</li>
 * <li>the resource <code>BootstrapConfig.properties</code> on the class path of this class (for
 * example packed into BootstrapConfig.jar).</li>
 * </ol>
 * See {@link BootstrapConfigProperties} for its entries.
 */
public class BootstrapConfig
{
    /** The system property naming the bootstrap configuration file. */
    public static final String FILE_PROPERTY = "com.fentanix.gcd.BootstrapConfigFile";

    /** The name of the bootstrap configuration resource. */
    public static final String RESOURCE_NAME = "BootstrapConfig.properties";

    private static BootstrapConfigProperties globalProperties = null;

    /**
     * Returns the bootstrap configuration of the server, read on first use.
     * @throws BootstrapConfigException if there is none or it cannot be read
     */
    public static synchronized BootstrapConfigProperties getGlobalProperties() throws BootstrapConfigException
    {
        if (globalProperties == null)
            globalProperties = new BootstrapConfigProperties(load());
        return globalProperties;
    }

    private static Properties load() throws BootstrapConfigException
    {
        String fileName = System.getProperty(FILE_PROPERTY);
        InputStream in = null;
        String source;
        try
        {
            if (fileName != null && fileName.trim().length() > 0)
            {
                File f = new File(fileName.trim());
                source = f.getAbsolutePath();
                in = new FileInputStream(f);
            }
            else
            {
                source = "class path resource " + RESOURCE_NAME;
                ClassLoader cl = BootstrapConfig.class.getClassLoader();
                in = (cl != null) ? cl.getResourceAsStream(RESOURCE_NAME)
                                  : ClassLoader.getSystemResourceAsStream(RESOURCE_NAME);
                if (in == null)
                    throw new BootstrapConfigException("No bootstrap configuration: set the system property "
                        + FILE_PROPERTY + " or put " + RESOURCE_NAME + " on the class path");
            }
            Properties props = new Properties();
            props.load(in);
            return props;
        }
        catch (IOException e)
        {
            throw new BootstrapConfigException("Cannot read the bootstrap configuration"
                + (fileName != null ? " " + fileName : ""), e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // already read
                }
            }
        }
    }
}
