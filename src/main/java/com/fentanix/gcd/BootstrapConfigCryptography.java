package com.fentanix.gcd;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption with the master key of the bootstrap configuration (entry <code>MasterKey</code>).
 * Data is encrypted with AES in CBC mode with PKCS#5 padding; the output is the random 16-byte IV
 * followed by the cipher text. Server secrets are HMAC-SHA256 values of the ids they are derived
 * from. Without a configured master key nothing can be encrypted: there is no built-in key.
 */
public class BootstrapConfigCryptography
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec masterKey;

    /**
     * @param props the bootstrap configuration
     * @throws BootstrapConfigException if it has no valid master key
     */
    public BootstrapConfigCryptography(BootstrapConfigProperties props) throws BootstrapConfigException
    {
        String encoded = (props == null) ? null : props.getValue("MasterKey");
        if (encoded == null)
            throw new BootstrapConfigException("The bootstrap configuration has no MasterKey");
        byte[] key;
        try
        {
            key = Base64.getDecoder().decode(encoded);
        }
        catch (IllegalArgumentException e)
        {
            throw new BootstrapConfigException("The MasterKey of the bootstrap configuration is not base64", e);
        }
        if (key.length != 16 && key.length != 24 && key.length != 32)
            throw new BootstrapConfigException("The MasterKey of the bootstrap configuration must be 16, 24 or 32 bytes");
        masterKey = new SecretKeySpec(key, "AES");
        Arrays.fill(key, (byte) 0);
    }

    /**
     * Encrypts bytes with the master key.
     * @return the IV followed by the cipher text
     */
    public byte[] encrypt(byte[] plain) throws BootstrapConfigException
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, masterKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        }
        catch (GeneralSecurityException e)
        {
            throw new BootstrapConfigException("Encryption with the master key failed", e);
        }
    }

    /**
     * Decrypts bytes returned by {@link #encrypt(byte[])}.
     * @throws BootstrapConfigException if they were not encrypted with this master key
     */
    public byte[] decrypt(byte[] encrypted) throws BootstrapConfigException
    {
        if (encrypted == null || encrypted.length < IV_LENGTH + 16)
            throw new BootstrapConfigException("The data is not encrypted with the master key");
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, masterKey, new IvParameterSpec(encrypted, 0, IV_LENGTH));
            return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        }
        catch (GeneralSecurityException e)
        {
            throw new BootstrapConfigException("Decryption with the master key failed", e);
        }
    }

    /**
     * Returns the secret of a server instance of a domain: the HMAC-SHA256, keyed with the master
     * key, of the domain id followed by the server instance id. Every server of the domain
     * computes the same secret for an instance.
     * @param domainId the bytes of the domain id
     * @param serverInstanceId the bytes of the server instance id
     */
    public byte[] getServerSecret(byte[] domainId, byte[] serverInstanceId) throws BootstrapConfigException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(masterKey);
            mac.update(domainId);
            mac.update(serverInstanceId);
            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new BootstrapConfigException("Deriving the server secret failed", e);
        }
    }
}
