package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides global content data encryption methods.  These use AES symmetric
 * encryption in 128 or 256 key size and in CTR mode:
 *  
 * The counter for each 16-byte block is formed in the first 8 bytes from the
 * nonce, and in the second 8 bytes from the number of 16-byte blocks from the beginning of the
 * stream to that point.
 */
public class ContentEncryption
{
   /**
    * Encryption method values
    */
   public enum EncryptionMethod {
      /**
       * NONE has no key size; getKeySize, generateNewKey and checkSupported reject it.
       */
      NONE,
      AES_CTR_128,
      AES_CTR_256
   }
   
   /**
    * Get the content data encryption key size.
    * @param meth - encryption method
    * @return number of bytes in data encryption key
    */
   public static int getKeySize(EncryptionMethod meth) {
      // A null method throws NullPointerException here; NONE throws E_BAD_PARAMETER.
      if (meth.equals(EncryptionMethod.AES_CTR_128))
         return 16;
      else if (meth.equals(EncryptionMethod.AES_CTR_256))
         return 32;
      else
         throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER);
   }
   
   /**
    * The size of a nonce, in bytes.
    */
   public static final int NONCE_SIZE = 8;
   
   /**
    * The block size, in bytes.
    */
   public static final int BLOCK_SIZE = 16;
   
   // All-zero nonce used only to test cipher availability
   private static byte[] dummyNonce = new byte[NONCE_SIZE];

   /**
    * Construct and test a cipher for the given encryption method.  If an exception is thrown,
    * this indicates that the cipher service is not available.
    */
   public static void checkSupported(EncryptionMethod meth) {
      try {
         // Builds a real key of the requested length so init fails when the provider lacks that
         // key size. The cipher itself is discarded.
         Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
         byte[] keyBytes = generateNewKey(meth);
         SecretKeySpec key = new SecretKeySpec(keyBytes,"AES");
         cipher.init(Cipher.ENCRYPT_MODE,key,getInitializationVector(dummyNonce,0));
      }
      catch (Throwable t) {
         // Any Throwable, including errors, is reported as a missing cryptographic service.
         throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CRYPTOGRAPHIC_SERVICE_MISSING,
                                          null);
      }
   }

   /**
    * Generate a new data encryption key for the given encryption method.
    * @return new key value.
    */
   public static byte[] generateNewKey(EncryptionMethod meth)
   {
      try {
         KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
         // The key size in bytes becomes bits: 16 gives 128 and 32 gives 256.
         keyGenerator.init(getKeySize(meth) * 8);
         byte[] key = keyGenerator.generateKey().getEncoded();
         return key;
      }
      catch (Throwable t) {
         throw new EngineRuntimeException(t, ExceptionCode.CONTENT_KEY_GENERATION_FAILURE,null);
      }
   }

   /**
    * Get the nonce for the given upload.
    * @param uploadId upload ID
    * @return nonce[NONCE_SIZE] computed from first NONCE_SIZE bytes of the upload id.
    */
   public static byte[] getUploadNonce(Id uploadId) {
      byte[] nonce = new byte[NONCE_SIZE];
      // The upload id must have at least NONCE_SIZE bytes. Ids that share their first 8 bytes
      // produce the same nonce.
      System.arraycopy(uploadId.getBytes(),0,nonce,0,nonce.length);
      return nonce;
   }
   
   /**
    * Construct cipher for encrypting a content stream.
    * @param objStoreId Object store ID from object location.
    * @param keyIndex data encryption key index from object location.
    * @param nonce a nonce value, distinct for each encrypted element.
    * @param offset offset of byte stream within content element.
    * @return new cipher ready for encryption at given offset.
    */
   public static Cipher getEncryptionCipher(Id objStoreId,int keyIndex,
                                            byte[] nonce,long offset) {
      return getCipher(Cipher.ENCRYPT_MODE,objStoreId,keyIndex,nonce,offset);
   }

   /**
    * Construct cipher for decrypting content.
    * @param objStoreId Object store ID from object location.
    * @param keyIndex data encryption key index from object location.
    * @param nonce a nonce value, distinct for each encrypted element.
    * @param offset offset within content element.
    * @return a new cipher ready for decryption at given offset.
    */
   public static Cipher getDecryptionCipher(Id objStoreId,int keyIndex,
                                            byte[] nonce,long offset) {
      return getCipher(Cipher.DECRYPT_MODE,objStoreId,keyIndex,nonce,offset);
   }

   /**
    * Construct cipher for encrypting or decrypting a content element.
    * @param mode may be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
    * @param objStoreId Object store ID from object location.
    * @param keyIndex data encryption key index from object location.
    * @param nonce a nonce value, distinct for each encrypted element.
    * @param offset offset of byte stream within content element, a multiple of BLOCK_SIZE.
    * @return new cipher ready for use at the given offset.
    */
   public static Cipher getCipher(int mode,Id objStoreId,int keyIndex,
                                  byte[] nonce,long offset) {
      // The counter counts whole blocks, so only block-aligned offsets can be positioned. Offset
      // 32 is accepted (block 2); offset 40 is rejected.
      if ((offset % BLOCK_SIZE) != 0)
         throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
               new Object[] {"offset", offset}, ExceptionContext.CONTENT_INVALID_OFFSET, null);
      // The key lookup is outside the try, so its exceptions propagate without being wrapped as
      // CONTENT_CIPHER_FAILURE.
      SecretKeySpec key = KeyCache.getKey(objStoreId,keyIndex);
      try {
         Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
         cipher.init(mode,key,getInitializationVector(nonce,offset));
         return cipher;
      }
      catch (Throwable t) {
         throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CIPHER_FAILURE, null);
      }
   }

   /**
    * Construct an initialization vector specification for encryption or decryption
    * setup.
    * @param nonce 8-byte nonce
    * @param offset byte offset, a multiple of BLOCK_SIZE
    * @return IvParameterSpec for the given nonce and offset.
    */
   private static IvParameterSpec getInitializationVector(byte[] nonce,long offset) {
      // Bytes 0-7 hold the nonce and bytes 8-15 the big-endian block number. Offset 4096 is block
      // 256, giving byte 14 = 0x01 and byte 15 = 0x00. A long has at most 8 bytes, so the loop
      // never overwrites the nonce. nonce must have at least NONCE_SIZE bytes.
      byte[] ivBytes = new byte[BLOCK_SIZE];
      System.arraycopy(nonce,0,ivBytes,0,NONCE_SIZE);
      int ivIndex = BLOCK_SIZE-1;
      long block = offset / 16;
      while (block != 0) {
         ivBytes[ivIndex] = (byte)(block & 255);
         block = block >>> 8;
         ivIndex--;
      }
      return new IvParameterSpec(ivBytes);
   }
}
