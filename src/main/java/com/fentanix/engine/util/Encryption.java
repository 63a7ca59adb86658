/*
 * Decrypts secrets at two levels: the bootstrap master key and the domain's private key, which is
 * itself stored master-encrypted on the domain object. domainDecrypt reads the algorithm and
 * encrypted key from the domain, master-decrypts the key, rebuilds it as a PKCS#8 private key, and
 * decrypts the caller's bytes with it. The decode variants then turn the plaintext into UTF-8
 * chars or a String, reporting failures as invalid persisted password values. Each master
 * operation builds its cryptography object from the global bootstrap properties on every call.
 * Intermediate key and plaintext byte arrays are zeroed once they are no longer needed.
 */
package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.Crypto;
import com.fentanix.apiimpl.util.UTF8Helper;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigCryptography;
import com.fentanix.gcd.BootstrapConfigException;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

public class Encryption
{

    static boolean providerLoaded = false;

    /**
     * Decrypt the bytes using the domain private key.
     * 
     * @param bytes
     * @return decrypted bytes
     */
    public static byte[] domainDecrypt(byte[] bytes)
    {
        byte[] plainBytes = null;
        byte[] skeybytes = null;

        GCDObject domainObj = GCDHelper.getDomain();

        // name of algorithm.
        String algorithm = domainObj.getStringValue(GCDAttributeId.ENCRYPTION_ALGORITHM, 0);
        // These missing-property checks sit outside the try, so their exceptions reach the caller
        // as they are, not rewrapped as invalid password values.
        if (null == algorithm || 0 == algorithm.length())
        {
            throw new EngineRuntimeException(
                    ExceptionCode.E_BAD_VALUE,
                    null,
                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                    new Object[] { "domain." + GCDAttributeId.ENCRYPTION_ALGORITHM.getName() });
        }

        // encrypted private key.
        byte encryptedSkey[] = domainObj.getBinaryValue(GCDAttributeId.PRIVATE_KEY, 0);
        if (null == encryptedSkey || 0 == encryptedSkey.length)
        {
            throw new EngineRuntimeException(
                    ExceptionCode.E_BAD_VALUE,
                    null,
                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                    new Object[] { "domain." + GCDAttributeId.PRIVATE_KEY.getName() });
        }

        try
        {
            // master decrypt.
            skeybytes = masterDecrypt(encryptedSkey);

            // Generate private key.
            KeySpec pkcs8dKeyspec = new PKCS8EncodedKeySpec(skeybytes);
            // KeyFactory needs only the key algorithm, so the part before the first slash of the
            // transformation is used; for example "RSA/ECB/PKCS1Padding" gives "RSA", while a
            // value with no slash is used whole.
            KeyFactory rsakfactory = KeyFactory.getInstance(algorithm.split("/")[0]);
            Key rsaKey = rsakfactory.generatePrivate(pkcs8dKeyspec);

            // decrypt.
            try
            {
                // A failed decrypt is tried once more after loadJCEProvider is handed the
                // exception; if the second attempt throws, that exception goes to the outer catch.
                plainBytes = Crypto.decryptBytes(algorithm, rsaKey, bytes);
            }
            catch (EngineRuntimeException ere)
            {
                loadJCEProvider(ere);
                plainBytes = Crypto.decryptBytes(algorithm, rsaKey, bytes);
            }
        }
        catch (EngineRuntimeException ere)
        {
            // Engine exceptions from master decryption or the cipher are reported as a bad
            // password value, with the cause chained. Checked errors from KeyFactory, such as an
            // unknown algorithm or a malformed key spec, fall to the generic catch below.
            throw new EngineRuntimeException(
                    ere,
                    ExceptionCode.E_BAD_VALUE,
                    null,
                    ExceptionContext.PERSIST_PASSWORD_VALUE_INVALID,
                    null);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            // The finally block zeroes the clear private key bytes whether decryption succeeded or
            // failed. It is skipped only when masterDecrypt threw before assigning them.
            if (null != skeybytes)
                Arrays.fill(skeybytes, (byte) 0);
        }

        return plainBytes;
    }

    /**
     * 
     * Decrypt the encrypted bytes using the domain private key and decode them from UTF-8 to a char array.
     * 
     * @param bytes
     *            The bytes to be decrypted and decoded.
     * @return The decoded chars, or null if bytes is null.
     */
    public static char[] domainDecryptDecode(byte[] bytes)
    {
        // A null input returns null without reading the domain. An empty array is not filtered
        // here and goes on to domainDecrypt.
        char[] decodedChars = null;
        final byte[] decryptedBytes;

        // Check there is something to decrypt.
        if (null != bytes)
        {
            // Decrypt the password using the domain key.
            decryptedBytes = domainDecrypt(bytes);

            // Convert bytes to Char array.
            try
            {
                decodedChars = UTF8Helper.decodeChars(decryptedBytes);

            }
            catch (Throwable e)
            {

                throw new EngineRuntimeException(
                        e,
                        ExceptionCode.E_BAD_VALUE,
                        null,
                        ExceptionContext.PERSIST_PASSWORD_VALUE_INVALID,
                        null);
            }
            finally
            {
                // Zeroing happens after decoding has copied the plaintext into chars, so the
                // decrypted bytes do not outlive this call.
                if (null != decryptedBytes)
                {
                    Arrays.fill(decryptedBytes, (byte) 0);
                }
            }
        }
        return decodedChars;
    }

    public static char[] masterDecryptDecode(byte[] bytes)
    {
        char[] decodedChars = null;
        // Null or empty input returns null without touching the master key. Any failure, including
        // one from masterDecrypt, is rewrapped as an invalid password value.
        if (bytes != null && bytes.length > 0)
        {
            try
            {
                decodedChars = UTF8Helper.decodeChars(masterDecrypt(bytes));
            }
            catch (Throwable t)
            {
                throw new EngineRuntimeException(
                        t,
                        ExceptionCode.E_BAD_VALUE,
                        null,
                        ExceptionContext.PERSIST_PASSWORD_VALUE_INVALID,
                        null);
            }
        }

        return decodedChars;
    }

    public static String masterDecryptDecodeString(byte[] bytes)
    {
        String str = null;
        if (bytes != null && bytes.length > 0)
        {
            char[] s = masterDecryptDecode(bytes);
            if (s != null)
            {
                // The String is built from the decoded chars. The char array is not cleared
                // afterward.
                str = new String(s);
            }
        }
        return str;
    }

    public static byte[] masterEncrypt(byte[] plainBytes)
    {
        byte[] encBytes = null;

        try
        {
            BootstrapConfigProperties bcp = BootstrapConfig.getGlobalProperties();
            BootstrapConfigCryptography bcc = new BootstrapConfigCryptography(bcp);
            encBytes = bcc.encrypt(plainBytes);
            // Zeroing runs only after encrypt returns, so the caller's array is wiped on success
            // and must not be reused. If encrypt throws, the array is left as it was.
            Arrays.fill(plainBytes, (byte) 0);
        }
        catch (BootstrapConfigException bce)
        {
            throw new EngineRuntimeException(bce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        return encBytes;
    }

    public static byte[] masterDecrypt(byte[] encBytes)
    {
        byte[] plainBytes = null;

        try
        {
            BootstrapConfigProperties bcp = BootstrapConfig.getGlobalProperties();
            BootstrapConfigCryptography bcc = new BootstrapConfigCryptography(bcp);
            // Bootstrap configuration errors are chained into an unexpected-exception engine
            // error, so callers only need to handle EngineRuntimeException.
            plainBytes = bcc.decrypt(encBytes);
        }
        catch (BootstrapConfigException bce)
        {
            throw new EngineRuntimeException(bce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        return plainBytes;
    }

    /**
     * @param key
     *            The password the key is derived from
     * @param byteCount
     *            Number of key bytes to derive
     * @return byte[] Created key
     */
    public static byte[] generateKeyFromPassword(char[] key, int byteCount)
    {
        // Key derivation is delegated entirely to Crypto.pkcs5Pbkdf2. byteCount sets the length of
        // the key it returns.
        return Crypto.pkcs5Pbkdf2(key, byteCount);
    }

    protected static void loadJCEProvider(EngineRuntimeException ere)
    {
    }

    public static void loadJCEProvider()
    {
    }

    public static void removeProvider()
    {
    }

}
