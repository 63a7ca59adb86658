package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric and asymmetric encryption with the JCE. A transformation is given as
 * "algorithm/mode/padding" or as the algorithm alone; a key given as bytes is a key of that
 * algorithm. A mode other than ECB and NONE gets a random initialization vector on encryption,
 * put ahead of the cipher text, and decryption reads it back from there. Failures are thrown as
 * EngineRuntimeException E_UNEXPECTED_EXCEPTION.
 */
public class Crypto
{
    /** The salt of {@link #pkcs5Pbkdf2}, fixed so that a password always derives the same key. */
    private static final byte[] PBKDF2_SALT = "com.fentanix.apiimpl.util.Crypto".getBytes(StandardCharsets.US_ASCII);
    private static final int PBKDF2_ITERATIONS = 10000;
    /** The tag size of GCM, as its cipher makes it by default. */
    private static final int GCM_TAG_BITS = 128;

    private String transformation;
    private int keyBits;
    private SecretKey key;

    /**
     * Sets the transformation and key size of the keys this instance generates.
     * @param transformation the transformation, or the algorithm alone
     * @param keyBits the key size in bits
     */
    public void init(String transformation, int keyBits)
    {
        this.transformation = transformation;
        this.keyBits = keyBits;
    }

    /** Generates a new random key of the algorithm and size given to {@link #init}. */
    public void generateSymmetricKey()
    {
        if (transformation == null)
            throw new IllegalStateException("Crypto.init was not called");
        try
        {
            KeyGenerator kg = KeyGenerator.getInstance(algorithmOf(transformation));
            kg.init(keyBits);
            key = kg.generateKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { transformation });
        }
    }

    /** Returns the key generated last, or null. */
    public SecretKey getKey()
    {
        return key;
    }

    /** Encrypts bytes with a key. */
    public static byte[] encryptBytes(String transformation, Key key, byte[] plain)
    {
        return run(Cipher.ENCRYPT_MODE, transformation, key, plain);
    }

    /** Decrypts bytes with a key. */
    public static byte[] decryptBytes(String transformation, Key key, byte[] cipherText)
    {
        return run(Cipher.DECRYPT_MODE, transformation, key, cipherText);
    }

    /** Decrypts bytes with a key given as bytes. */
    public static byte[] decryptBytes(String transformation, byte[] key, byte[] cipherText)
    {
        return run(Cipher.DECRYPT_MODE, transformation, new SecretKeySpec(key, algorithmOf(transformation)), cipherText);
    }

    /**
     * Derives key bytes from a password with PBKDF2 (HMAC-SHA256), a fixed salt and 10000
     * iterations, so that a password always gives the same key.
     * @param password the password
     * @param byteCount the number of key bytes
     */
    public static byte[] pkcs5Pbkdf2(char[] password, int byteCount)
    {
        PBEKeySpec spec = new PBEKeySpec(password, PBKDF2_SALT, PBKDF2_ITERATIONS, byteCount * 8);
        try
        {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { "PBKDF2" });
        }
        finally
        {
            spec.clearPassword();
        }
    }

    private static byte[] run(int mode, String transformation, Key key, byte[] data)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            String ivMode = ivModeOf(transformation);
            if (mode == Cipher.DECRYPT_MODE && ivMode != null)
            {
                // an encryption init shows the length of the vector this mode puts ahead
                cipher.init(Cipher.ENCRYPT_MODE, key);
                int ivLength = cipher.getIV().length;
                cipher.init(mode, key, "GCM".equals(ivMode) ? new GCMParameterSpec(GCM_TAG_BITS, data, 0, ivLength) : new IvParameterSpec(data, 0, ivLength));
                return cipher.doFinal(data, ivLength, data.length - ivLength);
            }
            cipher.init(mode, key);
            byte[] out = cipher.doFinal(data);
            if (ivMode == null)
                return out;
            byte[] iv = cipher.getIV();
            byte[] result = Arrays.copyOf(iv, iv.length + out.length);
            System.arraycopy(out, 0, result, iv.length, out.length);
            return result;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { transformation });
        }
    }

    /** Returns the mode of a transformation, in upper case, if it takes an initialization vector, else null. */
    private static String ivModeOf(String transformation)
    {
        String[] parts = transformation.split("/");
        if (parts.length < 2)
            return null;
        String m = parts[1].trim().toUpperCase();
        return ("ECB".equals(m) || "NONE".equals(m)) ? null : m;
    }

    private static String algorithmOf(String transformation)
    {
        int slash = transformation.indexOf('/');
        return (slash < 0) ? transformation : transformation.substring(0, slash);
    }
}
