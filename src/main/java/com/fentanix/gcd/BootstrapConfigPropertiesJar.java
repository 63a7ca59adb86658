package com.fentanix.gcd;

/**
 * Protects keys that are stored outside the bootstrap configuration (such as the master key of
 * an object store kept in its database) with the master key of the bootstrap configuration.
 */
public class BootstrapConfigPropertiesJar
{
    /**
     * Returns a key encrypted with the bootstrap master key.
     * @throws BootstrapConfigException if the bootstrap configuration or its master key is missing
     */
    public static byte[] encodeKey(byte[] key) throws BootstrapConfigException
    {
        return new BootstrapConfigCryptography(BootstrapConfig.getGlobalProperties()).encrypt(key);
    }

    /**
     * Returns a key encoded by {@link #encodeKey(byte[])}.
     * @throws BootstrapConfigException if the bootstrap configuration or its master key is missing,
     *         or the key was encoded with another master key
     */
    public static byte[] decodeKey(byte[] encoded) throws BootstrapConfigException
    {
        return new BootstrapConfigCryptography(BootstrapConfig.getGlobalProperties()).decrypt(encoded);
    }
}
